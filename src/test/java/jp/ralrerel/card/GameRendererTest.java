/*
 * Checks that GameRenderer draws image regions, filled rectangles, high-res images and coloured
 * text into a SpriteImage's bitmap, and that a frame reaches a SurfaceHolder's canvas through the
 * viewport mapping. Each test draws on small bitmaps and then reads single pixels; untouched
 * pixels are expected to read as black. The surface tests go through BitmapHolder, whose post
 * counter shows whether endFrame handed a canvas back.
 */
package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRendererTest {
    /** A surface whose canvas draws into a bitmap, or that gives no canvas when screen is null. */
    private static class BitmapHolder implements SurfaceHolder {
        /**
         * When null, lockCanvas gives no canvas, which the skipped-frame test relies on.
         */
        final Bitmap screen;
        /**
         * Counts unlockCanvasAndPost calls, so a test can tell whether a frame was posted.
         */
        int posted;

        BitmapHolder(Bitmap screen) {
            this.screen = screen;
        }

        /**
         * Each lock wraps the same bitmap in a new Canvas, so whatever the renderer draws lands in
         * screen for later pixel reads.
         */
        @Override public Canvas lockCanvas() { return screen == null ? null : new Canvas(screen); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { posted++; }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Rect getSurfaceFrame() { return null; }
        @Override public Surface getSurface() { return null; }
    }

    @Test
    public void drawsImageRegionAndFilledRectangle() {
        SpriteImage sheet = SpriteImage.create(4, 4, true);
        sheet.bitmap.setPixel(2, 1, Color.RED);
        sheet.bitmap.setPixel(3, 2, Color.BLUE);
        SpriteImage target = SpriteImage.create(10, 10);
        GameRenderer g = new GameRenderer(target);

        // As the assertions read it, the 2x2 region at sheet (2, 1) goes to target (5, 6): red
        // from (2, 1) lands on (5, 6), blue from (3, 2) on (6, 7), and (7, 6), past the region's
        // width, stays black.
        g.drawRegion(sheet, 5, 6, 2, 1, 2, 2);
        // The colour is given without an alpha byte, yet the fill is expected to come out fully
        // opaque green.
        g.setColor(0x00FF00);
        // Width 3 and height 2 cover x 0 to 2 and y 0 to 1, so (2, 1) is filled while (3, 0) and
        // (0, 2) are not.
        g.fillRect(0, 0, 3, 2);

        assertEquals(Color.RED, target.bitmap.getPixel(5, 6));
        assertEquals(Color.BLUE, target.bitmap.getPixel(6, 7));
        assertEquals(Color.BLACK, target.bitmap.getPixel(7, 6));
        assertEquals(Color.GREEN, target.bitmap.getPixel(2, 1));
        assertEquals(Color.BLACK, target.bitmap.getPixel(3, 0));
        assertEquals(Color.BLACK, target.bitmap.getPixel(0, 2));
    }

    @Test
    public void highResImageIsDrawnAtDesignSize() {
        Bitmap pixels = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        pixels.eraseColor(Color.WHITE);
        ImageHolder holder = new ImageHolder();
        holder.setBitmap(pixels);
        // With highRes set, the 8x8 pixels are expected to decode to a 4x4 sprite, so drawn at (1,
        // 1) it covers up to (4, 4) and leaves (5, 5) black.
        holder.info.highRes = true;
        holder.decode();
        SpriteImage image = holder.toSprite();
        SpriteImage target = SpriteImage.create(10, 10);

        new GameRenderer(target).drawImage(image, 1, 1);

        assertEquals(4, image.getWidth());
        assertEquals(Color.WHITE, target.bitmap.getPixel(4, 4));
        assertEquals(Color.BLACK, target.bitmap.getPixel(5, 5));
    }

    @Test
    public void measuresAndDrawsTextInTheSetColour() {
        SpriteImage target = SpriteImage.create(80, 40);
        GameRenderer g = new GameRenderer(target);
        g.setFontSize(20);
        g.setColor(Color.rgb(255, 255, 0));

        int one = g.stringWidth("ああ");
        assertTrue(one > 0);
        assertTrue(g.stringWidth("ああああ") > one);

        g.drawString("ああ", 2, 30);
        int yellow = 0;
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 80; x++) {
                int c = target.bitmap.getPixel(x, y);
                if (c == Color.YELLOW) {
                    yellow++;
                }
                // Red equal to green with no blue allows only darker shades of yellow at
                // antialiased edges, so no other colour has leaked into the text.
                assertEquals("only yellow shades at " + x + "," + y, Color.red(c), Color.green(c));
                assertEquals(0, Color.blue(c));
            }
        }
        assertTrue(yellow > 0);
    }

    @Test
    public void frameReachesTheSurfaceCanvasThroughTheViewport() {
        Bitmap screen = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        BitmapHolder holder = new BitmapHolder(screen);
        GameRenderer g = new GameRenderer(SpriteImage.create(20, 20), holder, null);
        g.setViewport(2, 4, 1, 0, 2f);

        g.beginFrame();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 1, 1);
        g.endFrame();

        assertEquals(1, holder.posted);
        // Design (0, 0) goes to pixel (2 + (0 + 1) * 2, 4 + 0 * 2) = (4, 4), two pixels square.
        assertEquals(Color.RED, screen.getPixel(4, 4));
        // The 2f scale turns one design pixel into a 2x2 block, (4, 4) to (5, 5); (3, 4) and (6,
        // 6) lie just outside it.
        assertEquals(Color.RED, screen.getPixel(5, 5));
        assertEquals(Color.BLACK, screen.getPixel(3, 4));
        assertEquals(Color.BLACK, screen.getPixel(6, 6));
    }

    @Test
    public void frameIsSkippedWhenTheSurfaceGivesNoCanvas() {
        BitmapHolder holder = new BitmapHolder(null);
        GameRenderer g = new GameRenderer(SpriteImage.create(20, 20), holder, null);

        g.beginFrame();
        g.fillRect(0, 0, 5, 5);
        g.endFrame();

        // With no canvas to draw on, endFrame must not post anything.
        assertEquals(0, holder.posted);
    }
}
