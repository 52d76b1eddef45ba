package jp.ralrerel.card;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;
import jp.ralrerel.card.ranking.RankingServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start, not a test: runs Card under Robolectric the way Android would, with a screen, scripted
 * input and the ranking stand-in, and writes what the screen shows after each step as
 * step-NN.png (step-00 is the start) with the app's log in log.txt, where the activities the app
 * starts (action and address) and the requests the ranking stand-in answers show too. Run:
 * mvn -q test -Dtest=Launcher -Dlauncher.out=DIR -Dlauncher.script="wait 3000; tap 120 200"
 * launcher.script is a file (one step a line, # for comments) or steps separated by ';':
 * tap x y, drag x1 y1 x2 y2, key NAME (a KeyEvent.KEYCODE_ name without the prefix: DPAD_UP, BACK,
 * MENU, 0-9, STAR, POUND...), wait ms, type TEXT, ok, cancel (the open dialog), pause, resume,
 * restart, rotate (turns the device; an app that fixes its orientation is turned back, as Android
 * does). Optional: launcher.qualifiers (screen, e.g. w360dp-h640dp-hdpi), launcher.settle
 * (ms to run after each step, default 300).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class Launcher {
    ActivityController<Card> controller;
    private boolean visible;
    private int logged;

    /** Gives every SurfaceView a holder whose canvas draws into a bitmap. */
    @Implements(SurfaceView.class)
    public static class ScreenShadow extends ShadowSurfaceView {
        private final BitmapHolder holder = new BitmapHolder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** The surface: one bitmap, locked while the app draws into it. */
    static class BitmapHolder implements SurfaceHolder {
        final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        final ReentrantLock lock = new ReentrantLock();
        volatile ImageReader surfaceSource;
        volatile Bitmap bitmap;

        public void addCallback(Callback callback) { callbacks.add(callback); }
        public void removeCallback(Callback callback) { callbacks.remove(callback); }
        public boolean isCreating() { return false; }
        // The app sets none of these: the surface is always the view's size, in RGBA_8888.
        public void setType(int type) { }
        public void setFixedSize(int width, int height) { }
        public void setSizeFromLayout() { }
        public void setFormat(int format) { }
        public void setKeepScreenOn(boolean screenOn) { }
        public Surface getSurface() { return surfaceSource == null ? null : surfaceSource.getSurface(); }
        public Canvas lockCanvas() { return lockCanvas(null); }

        public void unlockCanvasAndPost(Canvas canvas) { lock.unlock(); }
        public Rect getSurfaceFrame() { return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }

        public Canvas lockCanvas(Rect dirty) {
            lock.lock();
            if (bitmap == null) {
                lock.unlock();
                return null;
            }
            Canvas canvas = new Canvas(bitmap);
            if (dirty != null) {
                canvas.clipRect(dirty);
            }
            return canvas;
        }

        void setBitmap(Bitmap screen) {
            lock.lock();
            bitmap = screen;
            lock.unlock();
        }
    }

    @Test
    public void run() throws Exception {
        File out = new File(System.getProperty("launcher.out", "target/launcher"));
        out.mkdirs();
        String script = System.getProperty("launcher.script", "");
        List<String> steps = new ArrayList<>();
        for (String line : new File(script).isFile() ? Files.readAllLines(new File(script).toPath())
                : Arrays.asList(script.split(";"))) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                steps.add(line.trim());
            }
        }
        long settle = Long.parseLong(System.getProperty("launcher.settle", "300"));
        RankingServer ranking = RankingServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(ranking.port()));
        // The player is told a length for the music files, as a device's decoder would; an hour, since
        // Robolectric's player loops a short track without end inside one step of the main looper.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> Log.e("Launcher", "uncaught in " + t.getName(), e));
        if (System.getProperty("launcher.qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("launcher.qualifiers"));
        }
        try (Writer log = Files.newBufferedWriter(new File(out, "log.txt").toPath())) {
            for (int n = 0; n <= steps.size(); n++) {
                String step = n == 0 ? "start" : steps.get(n - 1);
                log.write("== step " + n + ": " + step + "\n");
                System.out.println("step " + n + ": " + step);
                try {
                    perform(step);
                    followApp();
                } catch (Throwable e) {
                    Log.e("Launcher", "step failed: " + step, e);
                }
                run(settle);
                shoot(new File(out, String.format("step-%02d.png", n)));
                writeLog(log);
            }
        } finally {
            ranking.stop();
        }
        System.out.println("screens and log.txt in " + out.getAbsolutePath());
    }

    private void perform(String step) throws Exception {
        String[] w = step.split("\\s+");
        Card card = controller == null ? null : controller.get();
        switch (w[0]) {
            case "start":
                controller = Robolectric.buildActivity(Card.class).setup();
                visible = true;
                break;
            case "tap":
                touch(MotionEvent.ACTION_DOWN, num(w, 1), num(w, 2));
                run(50);
                touch(MotionEvent.ACTION_UP, num(w, 1), num(w, 2));
                break;
            case "drag":
                touch(MotionEvent.ACTION_DOWN, num(w, 1), num(w, 2));
                for (int i = 1; i <= 10; i++) {
                    run(20);
                    touch(MotionEvent.ACTION_MOVE, num(w, 1) + (num(w, 3) - num(w, 1)) * i / 10,
                            num(w, 2) + (num(w, 4) - num(w, 2)) * i / 10);
                }
                touch(MotionEvent.ACTION_UP, num(w, 3), num(w, 4));
                break;
            case "key":
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + w[1]);
                if (code == KeyEvent.KEYCODE_UNKNOWN) {
                    throw new IllegalArgumentException("no key " + w[1]);
                }
                card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                run(50);
                card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            case "wait":
                run(num(w, 1));
                break;
            case "type":
                find(dialog().getWindow().getDecorView(), EditText.class).setText(step.substring(4).trim());
                break;
            case "ok":
            case "cancel":
                Dialog dialog = dialog();
                Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog)
                        .getButton(w[0].equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE) : null;
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    button.performClick();
                } else {
                    dialog.cancel();
                }
                break;
            case "pause":
                leave(true);
                break;
            case "resume":
                if (!visible && !card.isFinishing()) {
                    controller.restart().resume();
                    visible = true;
                }
                break;
            case "restart":
                leave(true);
                if (!card.isDestroyed()) {
                    controller.destroy();
                }
                perform("start");
                break;
            case "rotate":
                rotate();
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    private static int num(String[] words, int index) { return Integer.parseInt(words[index]); }

    /** The activity stops, as when the user leaves the app (home): the surface goes away. */
    private void leave(boolean user) {
        if (visible) {
            visible = false;
            if (user) {
                controller.userLeaving();
            }
            controller.pause().stop();
            BitmapHolder holder = (BitmapHolder) surfaceView().getHolder();
            for (SurfaceHolder.Callback callback : holder.callbacks) { callback.surfaceDestroyed(holder); }
            holder.setBitmap(null);
            holder.surfaceSource.close();
        }
    }

    /** What Android does after the app acts: ends a finished activity, turns the screen as asked, sizes the surface. */
    private void followApp() {
        Card card = controller.get();
        if (card.isFinishing() && !card.isDestroyed()) {
            leave(false);
            controller.destroy();
            return;
        }
        int want = card.getRequestedOrientation();
        if (want == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && !landscape()
                || want == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && landscape()) {
            rotate();
        }
        if (visible) {
            run(20);
            showSurface();
        }
    }

    /** Gives the app its surface at the view's size: created once it is visible, changed when it is resized. */
    private void showSurface() {
        SurfaceView view = surfaceView();
        BitmapHolder holder = (BitmapHolder) view.getHolder();
        int w = view.getWidth(), h = view.getHeight();
        Bitmap old = holder.bitmap;
        if (w > 0 && h > 0 && (old == null || old.getWidth() != w || old.getHeight() != h)) {
            holder.setBitmap(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
            if (old == null) {
                holder.surfaceSource = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 1);
                view.requestFocus();
                for (SurfaceHolder.Callback callback : holder.callbacks) { callback.surfaceCreated(holder); }
            }
            for (SurfaceHolder.Callback callback : holder.callbacks) { callback.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h); }
        }
    }

    /** Turns the device between portrait and landscape. */
    private void rotate() {
        RuntimeEnvironment.setQualifiers(landscape() ? "+port" : "+land");
        controller.configurationChange();
        controller.get().getWindow().getDecorView().requestLayout();
    }

    private boolean landscape() {
        return controller.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private SurfaceView surfaceView() {
        return find(controller.get().getWindow().getDecorView(), SurfaceView.class);
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        controller.get().dispatchTouchEvent(event);
        event.recycle();
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new IllegalStateException("no dialog is open");
        }
        return dialog;
    }

    /** Runs the main looper and lets the game thread run for ms of real time, the clock moving with it. */
    private static void run(long ms) {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ms);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10));
        } while (System.nanoTime() < end);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The screen: the window, the surface in its place under the views above it, and an open dialog. */
    private void shoot(File file) throws IOException, InterruptedException {
        View decor = controller.get().getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        decor.draw(canvas);
        SurfaceView view = surfaceView();
        BitmapHolder holder = (BitmapHolder) view.getHolder();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (holder.lock.tryLock(500, TimeUnit.MILLISECONDS)) {
            try {
                if (holder.bitmap != null) {
                    canvas.drawBitmap(holder.bitmap, at[0], at[1], null);
                }
            } finally {
                holder.lock.unlock();
            }
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        for (int i = parent.indexOfChild(view) + 1; i < parent.getChildCount(); i++) {
            View above = parent.getChildAt(i);
            above.getLocationInWindow(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            above.draw(canvas);
            canvas.restore();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            canvas.drawColor(0x80000000);
            canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (OutputStream png = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    private void writeLog(Writer log) throws IOException {
        // What Android would do with an activity the app starts (a web page): the host shows it in the log.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            Log.i("Launcher", "startActivity " + intent.getAction() + " " + intent.getDataString());
        }
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        for (; logged < items.size(); logged++) {
            ShadowLog.LogItem item = items.get(logged);
            log.write("..VDIWEA".charAt(Math.min(item.type, 7)) + "/" + item.tag + ": " + item.msg + "\n");
            if (item.throwable != null) {
                log.write(Log.getStackTraceString(item.throwable));
            }
        }
        log.flush();
    }
}
