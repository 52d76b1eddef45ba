package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Card started as Android starts it: the splash, the title screen, and a tap on its first entry. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class StartTest {
    @Test
    public void theStartShowsTheTitleWhoseFirstEntryOpensTheGameList() {
        Running app = new Running();
        try {
            assertTrue("the title screen", app.until(0, 15000));
            Running.run(500);
            // The title is drawn on the surface: the middle of the screen is no longer black.
            assertNotEquals(Color.BLACK, app.holder.bitmap.getPixel(app.view.getWidth() / 2, app.view.getHeight() / 3));
            // A tap on the prompt shows the menu; a tap on ゲーム開始 (its first row) the game list.
            app.tapAt(120, 140);
            assertEquals(Boolean.TRUE, app.get("titleInfoShown"));
            app.tapAt(70, 125);
            assertTrue("the game list", app.until(1, 10000));
        } finally {
            app.stop();
        }
    }

    /** BACK on the title asks 本当にアプリを終了しますか？; right picks いいえ and the confirm key answers it. */
    @Test
    public void theQuitQuestionIsAnsweredByKeys() {
        Running app = new Running();
        try {
            assertTrue("the title screen", app.until(0, 15000));
            Running.run(500);
            app.key(KeyEvent.KEYCODE_BACK);
            Running.run(300);
            assertEquals("the question is up", Boolean.TRUE, app.get("animating"));
            assertEquals("はい first", Boolean.TRUE, app.get("autoMode"));
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals("いいえ", Boolean.FALSE, app.get("autoMode"));
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(300);
            assertFalse("answered", (Boolean) app.get("animating"));
            assertEquals("still the title", 0, app.state());
        } finally {
            app.stop();
        }
    }

    /** The wipe that closes the list as a game is chosen blanks both soft keys on the screen (戻る goes). */
    @Test
    public void theWipeBlanksTheSoftKeys() throws Exception {
        Running app = new Running().toTitleMenu();
        try {
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue("the game list", app.until(1, 10000));
            Running.run(500);
            int x = app.view.getWidth() * 275 / 320, y = app.view.getHeight() * 442 / 470;
            assertTrue("戻る shows", Color.red(app.holder.bitmap.getPixel(x, y)) > 0x80);
            app.call("playWipeAnimation");
            Running.run(300);
            assertTrue("戻る is blanked", Color.red(app.holder.bitmap.getPixel(x, y)) < 0x60);
        } finally {
            app.stop();
        }
    }
}
