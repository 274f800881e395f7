/*
 * Lazily created shared gate that calls its listener's onReady once per arming. fire calls through
 * only when pending is set and a listener exists, and clears pending every time, so a second fire
 * does nothing.
 */
package app.live.net;

public class SingleShotGate {

    public GateCallback listener = null;
    public boolean pending = false;

    public static SingleShotGate instance = null;

    public SingleShotGate() {
        listener = null;
    }

    public static SingleShotGate getInstance() {
        if (instance == null) {
            instance = new SingleShotGate();
        }
        return instance;
    }

    public interface GateCallback {
        void onReady();
        void onCancel();
    }

    public void fire() {
        if (pending && listener != null) {
            listener.onReady();
        }

        pending = false;
    }

}
