/*
 * Checks, under Robolectric, that a GIF passed through ImageLoader.decodeGif, ImageHolder.decode
 * and toSprite keeps its red pixel and gives the pixel in its transparent colour zero alpha.
 */
package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Bitmap hold real pixels, so getPixel returns decoded colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {
    /** A 2 x 1 GIF: a red pixel, then one in the colour its graphic control extension marks transparent. */
    private static final int[] GIF = {
        'G', 'I', 'F', '8', '9', 'a', 2, 0, 1, 0, 0x90, 0, 0,
        0xFF, 0, 0, 0xFF, 0, 0xFF,
        0x21, 0xF9, 4, 1, 0, 0, 1, 0,
        0x2C, 0, 0, 0, 0, 2, 0, 1, 0, 0,
        2, 2, 0x44, 0x0A, 0, 0x3B };

    @Test
    public void theTransparentColourOfAGifBecomesTransparent() {
        byte[] data = new byte[GIF.length];
        for (int i = 0; i < data.length; i++) {
            // The narrowing cast keeps the low eight bits, so entries above 127, such as 0xFF,
            // become negative bytes with the same bit pattern.
            data[i] = (byte) GIF[i];
        }
        ImageHolder holder = ImageLoader.decodeGif(data);
        holder.decode();
        Bitmap bitmap = holder.toSprite().bitmap;
        assertEquals(Color.RED, bitmap.getPixel(0, 0));
        // Only alpha is compared, so any RGB left in the transparent pixel does not matter.
        assertEquals(0, Color.alpha(bitmap.getPixel(1, 0)));
    }
}
