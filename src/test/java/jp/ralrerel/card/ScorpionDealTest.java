package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Scorpion (78-80) deals seven piles of seven, the top rows of the first four face down by level, three left in the stock. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class ScorpionDealTest {
    @Test
    public void eachLevelHidesItsRowsOfTheFirstFourPiles() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(78);
            // Easy hides two rows, normal three, hard four.
            for (int type = 78; type <= 80; type++) {
                app.set("gameType", type);
                app.call("startGame3");
                int[][] piles = (int[][]) app.get("tableau");
                for (int pile = 0; pile < 7; pile++) {
                    for (int row = 0; row < 8; row++) {
                        boolean hidden = pile < 4 && row <= type - 77;
                        assertEquals(type + ": pile " + pile + " row " + row, row < 7, piles[pile][row] != 0);
                        assertEquals(type + ": pile " + pile + " row " + row, hidden, (piles[pile][row] & 0x100) != 0);
                    }
                }
                assertEquals(3, app.get("stockCount"));
            }
        } finally {
            app.stop();
        }
    }

    @Test
    public void noDealLaysACardOverTheOneItMustTake() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(78);
            for (int deal = 0; deal < 30; deal++) {
                String before = Arrays.deepToString((int[][]) app.get("tableau"));
                app.key(KeyEvent.KEYCODE_1);
                Running.run(300);
                int[][] piles = (int[][]) app.get("tableau");
                assertNotEquals("a new deal", before, Arrays.deepToString(piles));
                for (int pile = 0; pile < 7; pile++) {
                    for (int row = 2; row < 7; row++) {
                        assertNotEquals("deal " + deal + ", pile " + pile + " row " + row, piles[pile][row - 1] + 1, piles[pile][row]);
                    }
                }
            }
        } finally {
            app.stop();
        }
    }
}
