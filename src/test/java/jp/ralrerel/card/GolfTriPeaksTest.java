package jp.ralrerel.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Golf, Tri-peaks and Calculation from the game list: drawn, played by keys and taps, cleared, stuck; rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class GolfTriPeaksTest {
    @Test
    public void golfIsDrawnPlayedByKeysAndTapsClearedAndStuck() {
        Running app = new Running();
        try {
            // ゴルフ.
            app.toBoard(34);
            assertEquals(34, app.get("gameType"));
            int[][] board = (int[][]) app.get("board");
            int[] waste = (int[]) app.get("heldCards");
            int cardWidth = (Integer) app.get("cardWidth3");
            // The seven columns are drawn: a card face (near white, not the green cloth) where
            // column 6's last card lies.
            int face = app.pixel(4 + (cardWidth + 4) * 6 + cardWidth / 2, 32 + 22 * 4 + 2);
            assertTrue(Integer.toHexString(face), (face & 0xff) > 0xe0 && (face >> 16 & 0xff) > 0xe0);
            // Key 1 on a column takes its last card when it is one rank from the waste card.
            waste[0] = 0x15;
            board[4][0] = 0x26;
            board[4][1] = 0x39;
            app.set("cursorColumn", 0);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0x26, waste[0]);
            assertEquals(0, board[4][0]);
            assertEquals(1, app.get("chainCount"));
            // A nine is refused on the six; a tap on column 1's last card plays a seven.
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0x39, board[4][1]);
            board[4][1] = 0x47;
            app.tapAt(4 + cardWidth + 4 + cardWidth / 2, 32 + 22 * 4 + 10);
            assertEquals(0x47, waste[0]);
            assertEquals(2, app.get("chainCount"));
            // The soft key ﾒｸﾙ turns the next stock card onto the waste and ends the chain.
            app.key(KeyEvent.KEYCODE_SOFT_LEFT);
            assertEquals(15, app.get("reserveCount"));
            assertEquals(0, app.get("chainCount"));
            // With the stock out and no open card one rank from the waste, the game is stuck.
            for (int[] row : board) {
                Arrays.fill(row, 0);
            }
            board[0][2] = 0x13;
            board[0][3] = 0x11;
            waste[0] = 0x24;
            app.set("reserveCount", 0);
            app.set("cursorColumn", 2);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            stuckMessageShows(app);
            // The last card played clears the game and counts a win.
            board[0][3] = 0x12;
            app.set("cursorColumn", 3);
            app.set("cardsPlaced", 1);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(1500);
            assertEquals(1, ((int[]) app.get("wins"))[34]);
        } finally {
            app.stop();
        }
    }

    @Test
    public void triPeaksIsDealtPlayedByKeysAndTapsClearedAndStuck() {
        Running app = new Running();
        try {
            // トライピークス（ノーマル）.
            app.toBoard(0);
            assertEquals(0, app.get("gameType"));
            int[][] tableau = (int[][]) app.get("tableau");
            int[] stock = (int[]) app.get("stockCards");
            int cards = 0;
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 10; col++) {
                    cards += tableau[row][col] != 0 ? 1 : 0;
                }
            }
            // 3 + 6 + 9 + 10 cards in the peaks, the upper three rows face down; 24 in the stock.
            assertEquals(28, cards);
            assertTrue((tableau[0][0] & 0x100) != 0 && (tableau[3][0] & 0x100) == 0);
            assertEquals(24, app.get("stockSize"));
            // The header's clock counts seconds from the deal.
            Running.run(1500);
            int time = (Integer) app.get("elapsedMillis");
            assertTrue("time " + time, 1000 <= time && time < 10000);
            // Key 1 plays a bottom card one rank from the waste; a nine is refused on the six.
            stock[0] = 0x15;
            tableau[3][0] = 0x26;
            tableau[3][1] = 0x39;
            app.set("cursorX", 0);
            app.set("cursorY", 3);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0x26, stock[0]);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0x39, tableau[3][1]);
            // A tap plays a seven; the card both of them covered turns face up.
            tableau[3][1] = 0x47;
            app.tapAt(5 + 23 + 8, 50 + 25 * 3 + 15);
            assertEquals(0x47, stock[0]);
            assertEquals(0, tableau[2][0] & 0x100);
            // The soft key ﾒｸﾙ turns the next stock card.
            app.key(KeyEvent.KEYCODE_SOFT_LEFT);
            assertEquals(1, app.get("stockIndex"));
            // Stock out, the last card left is a king on a five: stuck.
            for (int[] row : Arrays.copyOf(tableau, 4)) {
                Arrays.fill(row, 0);
            }
            tableau[3][4] = 0x16;
            tableau[3][5] = 0x1d;
            stock[23] = 0x25;
            app.set("stockIndex", 23);
            app.set("cursorX", 4);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            stuckMessageShows(app);
            // The last card played clears the game and counts a win.
            tableau[3][5] = 0x17;
            app.set("cursorX", 5);
            app.set("cardsLeft", 1);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(1500);
            assertEquals(1, ((int[]) app.get("wins"))[0]);
        } finally {
            app.stop();
        }
    }

    /** 手詰まりです… stands in its dark box over the board until a key or 1.5 s have passed; then the game is marked stuck. */
    private static void stuckMessageShows(Running app) {
        int box = app.pixel(72, 110);
        assertTrue(Integer.toHexString(box), (box >> 8 & 0xff) < 0x40);
        for (int wait = 0; wait < 100 && !(Boolean) app.get("canSwap"); wait++) {
            Running.run(100);
        }
        assertTrue("stuck", (Boolean) app.get("canSwap"));
    }

    @Test
    public void calculationIsDrawnPlayedByKeysAndTapsAndCleared() {
        Running app = new Running();
        try {
            // 計算: A, 2, 3 and 4 on the foundations.
            app.toBoard(33);
            assertEquals(33, app.get("gameType"));
            int[] tops = (int[]) app.get("foundationTops");
            int[] stock = (int[]) app.get("stockCards");
            int[][] tableau = (int[][]) app.get("tableau");
            assertArrayEquals(new int[] {0x11, 0x32, 0x43, 0x24}, Arrays.copyOf(tops, 4));
            int left = (Integer) app.get("stockCount");
            assertEquals(48, left);
            int face = app.pixel((Integer) app.get("foundationX") + 10, (Integer) app.get("foundationY") + 2);
            assertTrue(Integer.toHexString(face), (face & 0xff) > 0xe0 && (face >> 16 & 0xff) > 0xe0);
            // Keys: the stock's two goes onto the ace (foundation 0 counts by one).
            stock[left - 1] = 0x22;
            app.set("cursorCol", 4);
            app.set("cursorRow", 1);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.set("cursorCol", 0);
            app.set("cursorRow", 0);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0x22, tops[0]);
            assertEquals(left - 1, app.get("stockCount"));
            // Taps: a king is refused there, then laid on waste pile 1.
            stock[left - 2] = 0x1d;
            int stockX = (Integer) app.get("stockX") + 8, stockY = (Integer) app.get("stockY") + 12;
            app.tapAt(stockX, stockY);
            app.tapAt((Integer) app.get("foundationX") + 8, (Integer) app.get("foundationY") + 8);
            assertEquals(0x22, tops[0]);
            app.tapAt(stockX, stockY);
            app.tapAt((Integer) app.get("originX") + (Integer) app.get("columnSpacing") + 8, (Integer) app.get("originY") + 8);
            assertEquals(0x1d, tableau[1][0]);
            // The last card onto its foundation clears the game and counts a win.
            stock[left - 3] = 0x34;
            app.set("cardsLeft", 1);
            app.set("cursorCol", 4);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.set("cursorCol", 1);
            app.set("cursorRow", 0);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(1500);
            assertEquals(1, ((int[]) app.get("wins"))[33]);
        } finally {
            app.stop();
        }
    }

    /** 計算: the rank each foundation wants stands over it, the four ladders of ranks at the right of the stock; a card laid on one steps it by its own step. */
    @Test
    public void calculationShowsTheWantedRanks() {
        Running app = new Running();
        try {
            app.toBoard(33);
            // The ladders' dark green backing, left of their digits.
            int ladder = app.pixel(169, 22);
            assertEquals(Integer.toHexString(ladder), 0x004400, ladder & 0xffffff);
            // The backing strip of the count over foundation 0.
            int count = app.pixel((Integer) app.get("foundationX") + 1, (Integer) app.get("foundationY") - 19);
            assertEquals(Integer.toHexString(count), 0x004400, count & 0xffffff);
            // A four on the two of foundation 1 (by twos): it then wants a six.
            int[] stock = (int[]) app.get("stockCards");
            int[] counters = (int[]) app.get("counters");
            int left = (Integer) app.get("stockCount");
            stock[left - 1] = 0x14;
            app.set("cursorCol", 4);
            app.set("cursorRow", 1);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.set("cursorCol", 1);
            app.set("cursorRow", 0);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0x14, ((int[]) app.get("foundationTops"))[1]);
            assertEquals(6, counters[1]);
        } finally {
            app.stop();
        }
    }

    /** トライピークス（イージー）: one joker (80) among the 28 cards of the peaks, 25 in the stock; it takes any card. */
    @Test
    public void triPeaksEasyDealsTheJoker() {
        Running app = new Running();
        try {
            app.toBoard(1);
            int[][] tableau = (int[][]) app.get("tableau");
            int[] stock = (int[]) app.get("stockCards");
            int cards = 0;
            int jokers = 0;
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 10; col++) {
                    cards += tableau[row][col] != 0 ? 1 : 0;
                    jokers += (tableau[row][col] & 0xff) == 80 ? 1 : 0;
                }
            }
            assertEquals(28, cards);
            assertEquals(1, jokers);
            assertEquals(25, app.get("stockSize"));
            assertTrue(stock[24] != 0 && stock[24] != 112);
            // Played from the bottom row, the joker goes onto a five and a nine onto it.
            stock[0] = 0x15;
            tableau[3][0] = 80;
            tableau[3][1] = 0x39;
            app.set("stockIndex", 0);
            app.set("cursorX", 0);
            app.set("cursorY", 3);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(80, stock[0]);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0x39, stock[0]);
        } finally {
            app.stop();
        }
    }

    /** Tri-peaks: a king goes onto an ace on the waste (the ranks wrap), by the select key. */
    @Test
    public void triPeaksPlaysAKingOntoAnAce() {
        Running app = new Running();
        try {
            app.toBoard(0);
            int[][] tableau = (int[][]) app.get("tableau");
            int[] stock = (int[]) app.get("stockCards");
            app.set("stockIndex", 0);
            stock[0] = 0x21;
            tableau[3][0] = 0x3d;
            app.set("cursorX", 0);
            app.set("cursorY", 3);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0x3d, stock[0]);
            assertEquals(0, tableau[3][0]);
        } finally {
            app.stop();
        }
    }

    @Test
    public void golfAndTriPeaksPlayOpenCardsOneRankUpOrDownOntoTheWaste() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(34);
            int[][] board = (int[][]) app.get("board");
            int[] waste = (int[]) app.get("heldCards");
            for (int[] row : board) {
                Arrays.fill(row, 0);
            }
            // Only a column's last card is open: the six under the king does not count.
            board[0][0] = 0x26;
            board[1][0] = 0x1d;
            board[0][1] = 0x3a;
            assertFalse((Boolean) app.call("canStackOnGrid", 0x45));
            assertTrue((Boolean) app.call("canStackOnGrid", 0x4c));
            assertTrue((Boolean) app.call("canStackOnGrid", 0x49));
            assertTrue((Boolean) app.call("canStackOnGrid", 0x4b));
            // An ace and a king are one apart (the rules: A⇔K); stuck only with the stock out and nothing to play.
            assertTrue((Boolean) app.call("canStackOnGrid", 0x41));
            assertFalse((Boolean) app.call("canStackOnGrid", 0x42));
            waste[0] = 0x45;
            app.set("reserveCount", 1);
            assertFalse((Boolean) app.call("isStockEmpty"));
            app.set("reserveCount", 0);
            assertTrue((Boolean) app.call("isStockEmpty"));
            waste[0] = 0x4c;
            assertFalse((Boolean) app.call("isStockEmpty"));
            // Tri-peaks: a card is open when both cards on it are gone; face down it is not played.
            int[][] tableau = (int[][]) app.get("tableau");
            int[] stock = (int[]) app.get("stockCards");
            app.set("stockIndex", 0);
            stock[0] = 0x27;
            tableau[2][0] = 0x38;
            tableau[3][0] = 0x15;
            tableau[3][1] = 0;
            assertFalse((Boolean) app.call("canPlayPeak", 0, 2));
            tableau[3][0] = 0;
            assertTrue((Boolean) app.call("canPlayPeak", 0, 2));
            tableau[2][0] = 0x138;
            assertFalse((Boolean) app.call("canPlayPeak", 0, 2));
            tableau[2][0] = 0x39;
            assertFalse((Boolean) app.call("canPlayPeak", 0, 2));
        } finally {
            app.stop();
        }
    }
}
