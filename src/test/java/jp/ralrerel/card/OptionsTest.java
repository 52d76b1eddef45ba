/*
 * Drives the options screen through a Running app. The first test changes rows by tap and keys,
 * then starts a second Running app and reads the same fields back, so the values have to survive a
 * restart. The second test sets fields directly and calls AppHolder's private changeOption,
 * speedLabel and backColorName by reflection to show each row wrapping back to zero. The helper at
 * the end picks the no-argument method or the one-int overload from the number of arguments.
 */
package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** オプション: a row is picked by a tap or by keys, changed, and kept (with the tune and key repeat) across a restart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class OptionsTest {
    @Test
    public void optionsChangedByTapAndKeysAreKeptAfterARestart() {
        Running app = new Running().toTitleMenu();
        try {
            // Key 5 on the title menu opens the options screen, state 14.
            app.key(KeyEvent.KEYCODE_5);
            assertEquals(14, app.state());
            // A tap on the background row (the fourth) focuses it and steps it to the next background.
            app.tapAt(120, ((int[]) app.get("buttonY2"))[3] + 8);
            assertEquals(3, app.get("activeIndex"));
            assertEquals(1, app.get("baseIndex"));
            // Three ups move the focus from row 3 to row 0; left then changes that row, whose
            // value the assert reads as comboCount.
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals(6, app.get("comboCount"));
            // These two rows are written straight into the fields rather than by keys, so the
            // restart check also covers values not set through the screen.
            app.set("currentScene", 4);
            app.set("cursorIndex", 2);
            app.key(KeyEvent.KEYCODE_BACK);
            assertEquals(0, app.state());
        } finally {
            app.stop();
        }
        // A fresh run: each field read here was set in the first run, so a match shows it was
        // kept.
        Running again = new Running().toTitleMenu();
        try {
            assertEquals(1, again.get("baseIndex"));
            assertEquals(6, again.get("comboCount"));
            assertEquals(4, again.get("currentScene"));
            assertEquals(2, again.get("cursorIndex"));
        } finally {
            again.stop();
        }
    }

    /** Each row steps round its range, and the row shows the value the sound, background and key repeat read. */
    @Test
    public void rowsWrapRoundTheirRangeAndShowTheValuesInUse() throws Exception {
        Running app = new Running();
        try {
            // Row 4 holds cursorIndex: from 9, changeOption(5) gives 0, and speedLabel then
            // returns the label for 0.
            app.set("activeIndex", 4);
            app.set("cursorIndex", 9);
            call(app, "changeOption", 5);
            assertEquals(0, app.get("cursorIndex"));
            assertEquals("\u5207", call(app, "speedLabel"));
            // Row 3 holds baseIndex: from 0, changeOption(4) gives 4, which backColorName names.
            app.set("activeIndex", 3);
            app.set("baseIndex", 0);
            call(app, "changeOption", 4);
            assertEquals(4, app.get("baseIndex"));
            assertEquals("\u7070", call(app, "backColorName"));
            // Row 2 holds currentScene and wraps from 8 to 0.
            app.set("activeIndex", 2);
            app.set("currentScene", 8);
            call(app, "changeOption", 5);
            assertEquals(0, app.get("currentScene"));
            // Row 1 holds cellHeight and wraps from 10 to 0.
            app.set("activeIndex", 1);
            app.set("cellHeight", 10);
            call(app, "changeOption", 5);
            assertEquals(0, app.get("cellHeight"));
        } finally {
            app.stop();
        }
    }

    /**
     * Only args[0] is passed; the return value is what getters like speedLabel give, and null for
     * void methods such as changeOption.
     */
    private static Object call(Running app, String name, int... args) throws Exception {
        Method m = args.length == 0 ? AppHolder.class.getDeclaredMethod(name)
                : AppHolder.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        return args.length == 0 ? m.invoke(app.view) : m.invoke(app.view, args[0]);
    }
}
