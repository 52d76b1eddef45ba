package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test helper: Card started the way the launcher starts it (needs @Config(shadows =
 * Launcher.ScreenShadow.class) and native graphics), with keys, taps at board points and the
 * view's fields.
 */
class Running {
    final ActivityController<Card> controller;
    final Card card;
    final AppHolder view;
    final Launcher.BitmapHolder holder;

    Running() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        controller = Robolectric.buildActivity(Card.class).setup();
        card = controller.get();
        view = find(card.getWindow().getDecorView());
        holder = (Launcher.BitmapHolder) view.getHolder();
        int w = view.getWidth(), h = view.getHeight();
        holder.setBitmap(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        holder.surfaceSource = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 1);
        view.requestFocus();
        for (SurfaceHolder.Callback callback : holder.callbacks) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
        }
    }

    /** Waits for the title, then taps its prompt so that the menu shows. */
    Running toTitleMenu() {
        until(0, 15000);
        run(500);
        tapAt(120, 140);
        run(500);
        return this;
    }

    /** Opens a game from the list by its place in cardCodes (a digit key picks the row), deals it and lets it settle. */
    void toBoard(int gameType) {
        toTitleMenu();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("the game list", until(1, 10000));
        int[] codes = (int[]) get("cardCodes");
        int index = 0;
        while (codes[index] != gameType) {
            index++;
        }
        set("menuPage", index / 5);
        key(KeyEvent.KEYCODE_1 + index % 5);
        assertTrue("its rules", until(101, 10000));
        assertEquals(gameType, get("gameType"));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("the board", until(103, 10000));
        run(1000);
    }

    /** The cards (non-zero cells) of a board. */
    static int count(int[][] cells) {
        int n = 0;
        for (int[] line : cells) {
            for (int card : line) {
                n += card != 0 ? 1 : 0;
            }
        }
        return n;
    }

    /** True when the screen shows a light card face near the lower left of the card placed here. */
    boolean isCardFace(int left, int top) {
        int pixel = pixel(left + 3, top + (Integer) get("cardHeight2") - 4);
        return android.graphics.Color.red(pixel) > 200 && android.graphics.Color.green(pixel) > 200;
    }

    /** Calls the view's method of that name and number of arguments, as the game thread would. */
    Object call(String name, Object... args) throws Exception {
        for (Method method : AppHolder.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                synchronized (LockHolder.lock) {
                    return method.invoke(view, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    int state() {
        return (Integer) get("state");
    }

    Object get(String name) {
        try {
            return field(name).get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value) {
        try {
            field(name).set(view, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void key(int code) {
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        run(100);
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        run(300);
    }

    /** A tap at a point of the 240 px board, placed on the screen as onTouchEvent reads it back. */
    void tapAt(int x, int y) {
        float scale = (Float) get("scale");
        float sx = (Integer) get("camX") + ((Integer) get("offsetX") + x) * scale;
        float sy = (Integer) get("camY") + ((Integer) get("offsetY") + y + 2) * scale;
        touch(MotionEvent.ACTION_DOWN, sx, sy);
        run(60);
        touch(MotionEvent.ACTION_UP, sx, sy);
        run(300);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        card.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Lets the main looper and the game thread run until the state is reached or the time is up. */
    boolean until(int state, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (state() != state && System.currentTimeMillis() < end) {
            run(10);
        }
        return state() == state;
    }

    static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The screen's pixel at a point of the 240 px board, read while the app does not draw. */
    int pixel(int x, int y) {
        float scale = (Float) get("scale");
        holder.lock.lock();
        try {
            return holder.bitmap.getPixel((int) ((Integer) get("camX") + ((Integer) get("offsetX") + x) * scale),
                    (int) ((Integer) get("camY") + ((Integer) get("offsetY") + y) * scale));
        } finally {
            holder.lock.unlock();
        }
    }

    /** The screen's pixels summed over the corner where drawColumn puts the key cursor on a grid cell. */
    int cursorSpot(int col, int row) throws Exception {
        int x = (Integer) call("columnX", col) + 2;
        int y = (Integer) call("columnX4", row) + 8 + Math.min((Integer) call("computeSpacing"), 30) - 15;
        int sum = 0;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                sum = sum * 31 + pixel(x + i, y + j);
            }
        }
        return sum;
    }

    /** Ends the game thread as the view does when its surface goes. */
    void stop() {
        set("gameThread", null);
        run(100);
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = AppHolder.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static AppHolder find(View view) {
        if (view instanceof AppHolder) {
            return (AppHolder) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AppHolder found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A press at one board point, a slide in ten moves and the release at the other, as a finger drags. */
    void drag(int x1, int y1, int x2, int y2) {
        float scale = (Float) get("scale");
        float left = (Integer) get("camX") + (Integer) get("offsetX") * scale;
        float top = (Integer) get("camY") + ((Integer) get("offsetY") + 2) * scale;
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int step = Math.min(i, 10);
            touch(action, left + (x1 + (x2 - x1) * step / 10) * scale, top + (y1 + (y2 - y1) * step / 10) * scale);
            run(30);
        }
        run(300);
    }

    /** Deals by number from the board as the menu offers it: 7, 6, five digits, confirm; then lets the deal settle. */
    void dealByNumber(int... digits) {
        key(KeyEvent.KEYCODE_7);
        assertTrue("more functions", until(107, 10000));
        key(KeyEvent.KEYCODE_6);
        assertTrue("the number prompt", until(109, 10000));
        for (int digit : digits) {
            key(KeyEvent.KEYCODE_0 + digit);
        }
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("dealt", until(103, 10000));
        run(1000);
    }
}
