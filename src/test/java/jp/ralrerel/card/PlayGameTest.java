package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A game chosen from the game list by keys, dealt, and played to its clear. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class PlayGameTest {
    @Test
    public void freeCellFromTheListIsDealtAndClearedByKeys() {
        Running app = new Running();
        try {
            app.toTitleMenu();
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue("the game list", app.until(1, 10000));
            // フリーセル（ノーマル） is the second row of the sixth page; the digit key picks a row.
            app.set("menuPage", 5);
            app.key(KeyEvent.KEYCODE_2);
            assertTrue("its rules", app.until(101, 10000));
            assertEquals(3, app.get("gameType"));
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue("the board", app.until(103, 10000));
            int[][] tableau = (int[][]) app.get("tableau");
            int[] cells = (int[]) app.get("foundationTops");
            int dealt = 0;
            for (int[] pile : tableau) {
                for (int card : pile) {
                    dealt += card != 0 ? 1 : 0;
                }
            }
            assertEquals(52, dealt);
            // One king left: the select key picks it up, a second select sends it home.
            for (int[] pile : tableau) {
                java.util.Arrays.fill(pile, 0);
            }
            cells[0] = 0x1D;
            cells[1] = 0x2D;
            cells[2] = 0x3D;
            cells[3] = 0x4C;
            tableau[0][0] = 0x4D;
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(500);
            assertEquals(0x4D, cells[3]);
            assertEquals(1, ((int[]) app.get("wins"))[3]);
            int score = (Integer) app.get("scoreTotal");
            assertTrue("score from the time " + score, 9000 < score && score <= 10000);
        } finally {
            app.stop();
        }
    }
}
