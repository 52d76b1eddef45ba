package jp.ralrerel.card;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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

    /** With the stock out, a board with a move left is not stuck; the move that leaves none shows the stuck notice. */
    @Test
    public void stuckOnlyWhenNoCardCanMove() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(78);
            int[][] piles = (int[][]) app.get("tableau");
            int[] stock = (int[]) app.get("stockCards");
            synchronized (LockHolder.lock) {
                for (int[] pile : piles) {
                    java.util.Arrays.fill(pile, 0);
                }
                piles[3][0] = 0x15;
                piles[4][0] = 0x29;
                stock[0] = 0x42;
                stock[1] = 0x31;
                stock[2] = 0x14;
            }
            // The stock goes one card a pile onto piles 0 to 2; the 4 can still go onto the 5.
            app.key(KeyEvent.KEYCODE_SOFT_LEFT);
            Running.run(1500);
            assertEquals(0, app.get("stockCount"));
            assertEquals(0x14, piles[0][0]);
            assertFalse((Boolean) app.get("canSwap"));
            app.set("cursorCol", 0);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            // Past timer 2 (300 ms), so the second select drops the card rather than sending it up.
            Running.run(500);
            app.set("cursorCol", 3);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            for (int wait = 0; wait < 100 && !(Boolean) app.get("canSwap"); wait++) {
                Running.run(100);
            }
            assertEquals(0x14, piles[3][1]);
            assertTrue((Boolean) app.get("canSwap"));
        } finally {
            app.stop();
        }
    }

    /** The left soft key deals the three stock cards onto the ends of the first three piles, every card kept. */
    @Test
    public void theStockGoesOntoTheEndsOfTheFirstThreePiles() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(78);
            int[][] piles = (int[][]) app.get("tableau");
            int[] stock = ((int[]) app.get("stockCards")).clone();
            int[][] before = new int[3][];
            for (int pile = 0; pile < 3; pile++) {
                before[pile] = piles[pile].clone();
            }
            app.key(KeyEvent.KEYCODE_SOFT_LEFT);
            Running.run(1500);
            assertEquals(0, app.get("stockCount"));
            for (int pile = 0; pile < 3; pile++) {
                for (int row = 0; row < 7; row++) {
                    assertEquals("pile " + pile + " row " + row, before[pile][row], piles[pile][row]);
                }
                assertEquals("pile " + pile, stock[2 - pile], piles[pile][7]);
            }
        } finally {
            app.stop();
        }
    }
}
