/*
 * Declares native calls into the BitmapBuffer library, loaded on first use. createBuffer sizes a
 * buffer from a capacity and maximum dimensions, append feeds it packets tagged with a media type
 * and room, and getPartialBitmap reads it into a Bitmap.
 */
package kr.co.zalnevik.libanchorlive.screenCore;

import android.graphics.Bitmap;

public class NdkBitmapBuffer {
    static {
        System.loadLibrary("BitmapBuffer");
    }

    public native int createBuffer(int nBufferSize, int mMaximumWidth, int mMaximumHeight);


    public native int append(byte[] packet, int packet_len, int mediaType, int roomID);
    public native int clearBuffer();

    public native int getPartialBitmap(Bitmap bmp, int offset, int seqNo);

    public native int patchTheMap(byte[] packet, byte[] patch, int packet_len, int patch_len);

}
