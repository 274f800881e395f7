/*
 * Loads the KGLoader native library on first use and exposes two native getters.
 */
package kr.co.zalnevik.libanchorlive.sbstrings;

public class KGLoader {
    static {
        System.loadLibrary("KGLoader");
    }

    public native String getHM();
    public native int getPI();

}
