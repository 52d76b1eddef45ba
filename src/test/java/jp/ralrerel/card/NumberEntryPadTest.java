package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** 番号を指定して開始する (state 109) puts up the on-screen digit keys, which type the number. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class NumberEntryPadTest {
    @Test
    public void theDigitKeysAreUpWhileTheNumberIsEntered() {
        Running app = new Running();
        try {
            app.toBoard(3);
            assertFalse("no digit keys on the board", (Boolean) app.get("allowRange"));
            // The menu, more functions (7), a deal by number (6).
            app.key(KeyEvent.KEYCODE_MENU);
            app.key(KeyEvent.KEYCODE_7);
            app.key(KeyEvent.KEYCODE_6);
            assertEquals(109, app.state());
            Running.run(300);
            assertTrue("the digit keys are drawn", (Boolean) app.get("allowRange"));
            // The key "1" of the top pad (left of "2", below the buttons it covers).
            app.tapAt(56, -46);
            assertEquals(1, ((int[]) app.get("cardIds"))[3]);
        } finally {
            app.stop();
        }
    }
}
