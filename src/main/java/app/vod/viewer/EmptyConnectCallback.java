package app.vod.viewer;

/**
 * Does nothing; replaces the callback of a connect task being cancelled, so a late result reaches
 * no viewer.
 */
public class EmptyConnectCallback implements ConnectTaskManager.ConnectCallback {
    @Override
    public boolean attemptConnect() {
        return false;
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onFailed() {
    }

    @Override
    public void onStarted() {
    }
}
