/*
 * Checks that a game and the player's data survive saving and loading. Stopping the app writes
 * 0.dat, and a second Running then offers 続きから and resumes the same game type, tableau and clock.
 * saveGame2 and loadData carry the records and settings, and a new game started over a save asks
 * first. A write that fails part way leaves the earlier save readable. The tests drive AppHolder
 * by keys, by fields set by name and by private methods reached through the call helper.
 */
package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.KeyEvent;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** 続きから: a game saved when the app stops is on the board again after a restart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class SaveContinueTest {
    @Test
    public void aGameSavedOnStopContinuesAfterARestart() throws Exception {
        // The first session is stopped in its own finally, so the second Running starts only after
        // it and sees 0.dat on disk.
        Running app = new Running().toTitleMenu();
        int game;
        String tableau;
        try {
            // activeMask slot 1 is the 続きから entry's enabled flag, read straight from the view.
            assertFalse("続きから is off without a save", ((boolean[]) app.get("activeMask"))[1]);
            app.key(KeyEvent.KEYCODE_1);
            assertTrue("the game list", app.until(1, 10000));
            // Setting menuPage and menuCursor directly picks a game without scrolling; its type is
            // read back afterwards rather than assumed.
            app.set("menuPage", 2);
            app.set("menuCursor", 2);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            // The rules screen's start, as AppHolder.25 does it (state 101 to the board).
            call(app, "handleAction", 1);
            // State 103 is the board, and the deal can take several frames, so this waits up to 8
            // s.
            assertTrue("the board", app.until(103, 8000));
            game = (Integer) app.get("gameType");
            // The tableau is kept as text so the later comparison is by value, since the second
            // session holds its own arrays.
            tableau = Arrays.deepToString((int[][]) app.get("tableau"));
            // Pausing and then stopping the activity is what writes the save; run(300) gives it
            // time before the file is measured.
            app.controller.pause().stop();
            Running.run(300);
            // The check only bounds 0.dat's length from below, at 32000 bytes.
            assertTrue(app.card.getFileStreamPath("0.dat").length() >= 32000);
        } finally {
            app.stop();
        }
        Running again = new Running().toTitleMenu();
        try {
            assertTrue("続きから is on with a save", ((boolean[]) again.get("activeMask"))[1]);
            again.key(KeyEvent.KEYCODE_2);
            // Key 2 lands on the board at once, with no wait, unlike the new-game path above.
            assertEquals(103, again.state());
            assertEquals(game, again.get("gameType"));
            assertEquals(tableau, Arrays.deepToString((int[][]) again.get("tableau")));
            // The clock runs on from the saved time: a tick later it shows seconds, not hundreds of hours.
            Running.run(2500);
            // After 2.5 s of running, a value under 1000 would mean the restored clock did not
            // advance.
            int clock = (Integer) again.get("elapsedMillis");
            assertTrue("clock " + clock, clock >= 1000 && clock < 60000);
        } finally {
            again.stop();
        }
    }

    /** A game saved to the title continues as itself after another game's records were looked at (which set gameType). */
    @Test
    public void continueAfterAnotherGamesRecordsTakesTheSavedGame() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(44);
            String tableau = Arrays.deepToString((int[][]) app.get("tableau"));
            // The in-game menu's save-and-title entry (two up from the first).
            app.key(KeyEvent.KEYCODE_BACK);
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue("the title", app.until(0, 10000));
            // Key 3 opens the records list (state 2); page 3 and key 1 open one game's records
            // (state 5), which writes that game's number into gameType.
            app.key(KeyEvent.KEYCODE_3);
            assertTrue("the records list", app.until(2, 10000));
            app.set("menuPage", 3);
            app.key(KeyEvent.KEYCODE_1);
            assertTrue("a game's records", app.until(5, 10000));
            // This guards the premise: were that game 44, the check after continuing would prove
            // nothing.
            assertTrue("another game's", 44 != (Integer) app.get("gameType"));
            app.key(KeyEvent.KEYCODE_BACK);
            app.key(KeyEvent.KEYCODE_BACK);
            assertTrue("the title", app.until(0, 10000));
            app.key(KeyEvent.KEYCODE_2);
            assertEquals(103, app.state());
            // Continue must take gameType from the save, not keep the value the records screen
            // left.
            assertEquals(44, app.get("gameType"));
            assertEquals(tableau, Arrays.deepToString((int[][]) app.get("tableau")));
        } finally {
            app.stop();
        }
    }

    /** saveGame2 and loadData keep the records, the settings and the saved game; a new game over it asks first. */
    @Test
    public void theSaveRecordRoundTripsAndANewGameOverItAsksFirst() throws Exception {
        Running app = new Running().toTitleMenu();
        try {
            ((int[]) app.get("wins"))[5] = 3;
            ((int[]) app.get("losses"))[5] = 2;
            ((int[]) app.get("bestTimes"))[5] = 77;
            app.set("baseIndex", 2);
            app.set("cellHeight", 3);
            // Each value differs from the one set after saving, so the checks after loadData can
            // only pass if the values came back from the file.
            app.set("paused", true);
            call(app, "saveGame2");
            ((int[]) app.get("wins"))[5] = 0;
            ((int[]) app.get("bestTimes"))[5] = 0;
            app.set("baseIndex", 0);
            app.set("cellHeight", 0);
            app.set("paused", false);
            call(app, "loadData");
            assertEquals(3, ((int[]) app.get("wins"))[5]);
            assertEquals(2, ((int[]) app.get("losses"))[5]);
            assertEquals(77, ((int[]) app.get("bestTimes"))[5]);
            assertEquals(2, app.get("baseIndex"));
            assertEquals(3, app.get("cellHeight"));
            assertEquals(true, app.get("paused"));
            assertNotNull(((String[]) app.get("labels4"))[19]);
            app.key(KeyEvent.KEYCODE_1);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            // With a save present, a new game goes to state 15 with menuIndex 2, the prompt,
            // instead of the game list.
            assertEquals(15, app.state());
            assertEquals(2, app.get("menuIndex"));
        } finally {
            app.stop();
        }
    }

    /** A save that the storage refuses part way, as when it is full, leaves the last whole save as it was. */
    @Test
    public void aSaveThatFailsPartWayLeavesTheLastSaveWhole() throws Exception {
        Running app = new Running().toTitleMenu();
        // AppHolder.appContext is static; the real context is kept so the finally block restores
        // it even when an assertion fails.
        Context context = AppHolder.appContext;
        try {
            ((int[]) app.get("wins"))[5] = 3;
            call(app, "saveGame2");
            ((int[]) app.get("wins"))[5] = 4;
            // The wrapped stream accepts 100 bytes in all, then throws IOException on the write
            // that goes past them, as a full disk would.
            AppHolder.appContext = new ContextWrapper(context) {
                @Override
                public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
                    return new FileOutputStream(getFileStreamPath(name)) {
                        private int room = 100;

                        @Override
                        public void write(byte[] b, int off, int len) throws IOException {
                            if ((room -= len) < 0) throw new IOException("No space left on device");
                            super.write(b, off, len);
                        }

                        // Whole-array writes are routed through the counting overload so they use
                        // up the same 100 bytes.
                        @Override
                        public void write(byte[] b) throws IOException { write(b, 0, b.length); }
                    };
                }
            };
            // saveGame2 must swallow the failure: an exception would reach the test as an
            // InvocationTargetException and fail it.
            call(app, "saveGame2");
            AppHolder.appContext = context;
            ((int[]) app.get("wins"))[5] = 0;
            call(app, "loadData");
            // 3 is the first save's value; 4 would mean the failed save replaced it.
            assertEquals(3, ((int[]) app.get("wins"))[5]);
        } finally {
            AppHolder.appContext = context;
            app.stop();
        }
    }

    /**
     * With no arguments this looks up the no-argument overload, otherwise the one taking a single
     * int, passing only args[0].
     */
    private static void call(Running app, String name, int... args) throws Exception {
        Method m = args.length == 0 ? AppHolder.class.getDeclaredMethod(name)
                : AppHolder.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        // The cast makes the array itself the varargs list, not one element of it.
        m.invoke(app.view, (Object[]) (args.length == 0 ? new Object[0] : new Object[] {args[0]}));
    }
}
