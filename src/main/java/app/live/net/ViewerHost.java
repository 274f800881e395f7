/*
 * Empty marker type; ViewerHandler casts the referenced host to VodViewer before use.
 */
package app.live.net;

public interface ViewerHost {
}
