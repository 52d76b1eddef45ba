package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The end of a game stays on the screen: no redraw of the same event or of the clock paints over it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class EndScreenTest {
    @Test
    public void theClearPictureOfFreeCellStays() {
        Running app = new Running().toTitleMenu();
        try {
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(1, 10000));
            app.set("menuPage", 5);
            app.key(KeyEvent.KEYCODE_2);
            assertTrue(app.until(101, 10000));
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(103, 10000));
            // One king left, as in PlayGameTest: picked up, then sent home by the select key.
            for (int[] pile : (int[][]) app.get("tableau")) {
                Arrays.fill(pile, 0);
            }
            int[] cells = (int[]) app.get("foundationTops");
            cells[0] = 0x1D;
            cells[1] = 0x2D;
            cells[2] = 0x3D;
            cells[3] = 0x4C;
            ((int[][]) app.get("tableau"))[0][0] = 0x4D;
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            int felt = app.pixel(100, 118);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(2500);
            assertEquals(1, ((int[]) app.get("wins"))[3]);
            assertNotEquals("the clear picture (at 38, 100) still over the felt", felt, app.pixel(100, 118));
        } finally {
            app.stop();
        }
    }
}
