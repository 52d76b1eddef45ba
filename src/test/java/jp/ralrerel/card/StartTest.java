package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Card started as Android starts it: the splash, the title screen, and its menu by keys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class StartTest {
    @Test
    public void theStartShowsTheTitleWhoseFirstEntryOpensTheGameList() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        Card card = Robolectric.buildActivity(Card.class).setup().get();
        AppHolder view = find(card.getWindow().getDecorView());
        Launcher.BitmapHolder holder = (Launcher.BitmapHolder) view.getHolder();
        int w = view.getWidth(), h = view.getHeight();
        holder.setBitmap(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        holder.surfaceSource = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 1);
        view.requestFocus();
        for (SurfaceHolder.Callback callback : holder.callbacks) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
        }
        Field state = AppHolder.class.getDeclaredField("state");
        state.setAccessible(true);
        Field thread = AppHolder.class.getDeclaredField("gameThread");
        thread.setAccessible(true);
        try {
            run(view, state, 0, 15000);
            Thread.sleep(500);
            assertEquals("the title screen", 0, state.getInt(view));
            // The title is drawn on the surface: the middle of the screen is no longer black.
            assertNotEquals(Color.BLACK, holder.bitmap.getPixel(w / 2, h / 3));
            // The first key shows the menu, the second picks its first entry: the list of games.
            press(card);
            run(view, state, -1, 800);
            press(card);
            run(view, state, 1, 3000);
            assertEquals("the game list", 1, state.getInt(view));
        } finally {
            thread.set(view, null);
        }
    }

    private static void press(Card card) {
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    }

    /** Lets the main looper and the game thread run until the state is reached or the time is up. */
    private static void run(AppHolder view, Field state, int until, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state.getInt(view) != until && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private static AppHolder find(android.view.View view) {
        if (view instanceof AppHolder) {
            return (AppHolder) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                AppHolder found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
