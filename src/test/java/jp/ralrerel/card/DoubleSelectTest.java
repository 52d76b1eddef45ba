package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** 計算, 仰げば尊し, 大地讃頌 and 自然淘汰: the keys that reach a card to select twice. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class DoubleSelectTest {
    /** 大地讃頌 (59): up from the first of the four free spaces goes to the last. */
    @Test
    public void earthUpFromTheFirstFreeSpaceGoesToTheLast() {
        Running app = new Running();
        try {
            app.toBoard(59);
            app.set("cursorCol", 4);
            app.set("cursorRow", 0);
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            Running.run(300);
            assertEquals(3, app.get("cursorRow"));
        } finally {
            app.stop();
        }
    }
}
