/*
 * Holds one static int, starting at 0, shared by all code in the process.
 */
package app.live.net;

public class SharedState {
    public static int value;
}
