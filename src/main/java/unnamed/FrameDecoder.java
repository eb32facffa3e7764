/*
 * Declares a decoder that yields Bitmap frames one at a time and reports delay, loop count, frame
 * count and position, plus a nested provider that hands out and takes back bitmaps and byte and
 * int arrays.
 */
package unnamed;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public interface FrameDecoder
{
    Bitmap getNextFrame();
    ByteBuffer getData();
    void advance();
    int getDelay();
    int getLoopCount();
    int getFrameCount();
    int getCurrentIndex();
    void clear();
    void resetDecoder();
    void setBitmapConfig(Bitmap.Config config);
    /**
     * Each obtain method is paired with a release method for the same buffer type.
     */
    interface FrameBufferProvider
    {
        Bitmap obtainBitmap(int w, int h, Bitmap.Config config);
        byte[] obtainByteArray(int size);
        int[] obtainIntArray(int size);
        void releaseBitmap(Bitmap bitmap);
        void releaseByteArray(byte[] bytes);
        void releaseIntArray(int[] array);
    }
}
