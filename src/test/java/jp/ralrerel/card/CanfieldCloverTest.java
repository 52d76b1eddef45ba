package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Canfield (35, 36) and the four-leaf clover / Ten family (40, 65, 66). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class CanfieldCloverTest {
    @Test
    public void canfieldIsDealtPlayedByKeysAndTapsAndCleared() throws Exception {
        Running app = new Running();
        try {
            // キャンフィールド（イージー）.
            app.toBoard(35);
            int[][] tableau = (int[][]) app.get("tableau");
            int[] counters = (int[]) app.get("counters");
            int[] tops = (int[]) app.get("foundationTops");
            // 13 in the reserve, 34 in the stock, one on each of four piles and the first
            // foundation; a card of the base rank already went up in place of a reserve card.
            assertEquals(13 - (51 - (Integer) app.get("cardsLeft")), counters[16]);
            assertEquals(34, counters[15]);
            assertTrue(tops[0] != 0 && tableau[0][0] != 0 && tableau[3][0] != 0);
            int base = counters[18];
            int suit = (tops[0] & 0xf0) == 0x10 ? 0x20 : 0x10;
            lay(tableau, tops, counters, base);
            tableau[0][0] = suit | base;
            int reserve = counters[16];
            // The first foundation already holds a card of the base rank: the card stays.
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(suit | base, tableau[0][0]);
            // By taps: the card onto the empty second foundation; the reserve fills its pile.
            app.tapAt(100, 90);
            for (int wait = 0; wait < 100 && !(Boolean) app.get("selecting"); wait++) {
                Running.run(100);
            }
            app.tapAt(130, 20);
            for (int wait = 0; wait < 100 && tops[1] != (suit | base); wait++) {
                Running.run(100);
            }
            assertEquals(suit | base, tops[1]);
            assertEquals(reserve - 1, counters[16]);
            assertTrue(tableau[0][0] != 0);
            // The last card by keys: the game is cleared and counted.
            int wins = ((int[]) app.get("wins"))[35];
            app.set("cardsLeft", 1);
            tableau[1][0] = suit | (base % 13 + 1);
            tableau[1][1] = 0;
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(1500);
            assertEquals(wins + 1, ((int[]) app.get("wins"))[35]);
        } finally {
            app.stop();
        }
    }

    /**
     * Only the first foundation filled, and the piles and the reserve hold cards six above the
     * base rank, which nothing sends up by itself.
     */
    private static void lay(int[][] tableau, int[] tops, int[] counters, int base) {
        java.util.Arrays.fill(tops, 1, 4, 0);
        for (int pile = 0; pile < 4; pile++) {
            java.util.Arrays.fill(tableau[pile], 0);
            tableau[pile][0] = (pile + 1) << 4 | (base + 5) % 13 + 1;
        }
        java.util.Arrays.fill(counters, 0, counters[16], 0x30 | (base + 5) % 13 + 1);
    }

    @Test
    public void canfieldMarksAPickHitsPileTopsAndSendsCardsUp() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(35);
            int[][] tableau = (int[][]) app.get("tableau");
            int[] counters = (int[]) app.get("counters");
            int[] tops = (int[]) app.get("foundationTops");
            int base = counters[18];
            int suit = (tops[0] & 0xf0) == 0x10 ? 0x20 : 0x10;
            lay(tableau, tops, counters, base);
            // The picked card of the first pile is drawn in another frame.
            int before = app.pixel(90 + 4, 66 + 32);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            for (int wait = 0; wait < 100 && before == app.pixel(90 + 4, 66 + 32); wait++) {
                Running.run(100);
            }
            assertTrue(before != app.pixel(90 + 4, 66 + 32));
            // A tap on the top of the second pile (under the foundations) drops the pick there;
            // the reserve fills the emptied pile, and the base card on the third pile goes up by
            // itself.
            tableau[1][0] = 0x30 | (base + 6) % 13 + 1;
            tableau[2][0] = suit | base;
            app.tapAt(90 + 36 + 10, 66 + 4);
            for (int wait = 0; wait < 100 && tops[1] != (suit | base); wait++) {
                Running.run(100);
            }
            assertEquals(1, app.get("cursorRow"));
            assertEquals(0x10 | (base + 5) % 13 + 1, tableau[1][1]);
            assertEquals(0x30 | (base + 5) % 13 + 1, tableau[0][0]);
            assertEquals(suit | base, tops[1]);
            // The turned card of the waste can be picked.
            app.tapAt(20, 30);
            for (int wait = 0; wait < 100 && (Integer) app.get("pageIndex") == 0; wait++) {
                Running.run(100);
            }
            app.tapAt(20, 80);
            for (int wait = 0; wait < 100 && !(Boolean) app.get("selecting"); wait++) {
                Running.run(100);
            }
            assertEquals(true, app.get("selecting"));
            assertEquals(1, app.get("actionSource"));
        } finally {
            app.stop();
        }
    }

    @Test
    public void canfieldKeysWalkItsPlacesAndMoveAReserveCard() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(35);
            int[][] tableau = (int[][]) app.get("tableau");
            int[] counters = (int[]) app.get("counters");
            int[] tops = (int[]) app.get("foundationTops");
            int base = counters[18];
            lay(tableau, tops, counters, base);
            int card = counters[counters[16] - 1];
            tableau[0][0] = 0x10 | (card & 0xf) % 13 + 1;
            int reserve = counters[16];
            // Down from the first pile leads to the reserve, whose top card is picked.
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            assertEquals(0, app.get("cursorCol"));
            assertEquals(2, app.get("cursorRow"));
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(2, app.get("actionSource"));
            // Right lands on the first pile (no third row there): the card goes onto it.
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(1, app.get("cursorRow"));
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(card, tableau[0][1]);
            assertEquals(reserve - 1, counters[16]);
            // The left soft key brings the cursor back to the stock; up from there wraps to the reserve.
            app.key(KeyEvent.KEYCODE_SOFT_LEFT);
            assertEquals(0, app.get("cursorCol"));
            assertEquals(0, app.get("cursorRow"));
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            assertEquals(2, app.get("cursorRow"));
        } finally {
            app.stop();
        }
    }

    @Test
    public void canfieldKeyCursorPointsAtTheWastesTopCard() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(35);
            app.set("cursorCol", 0);
            app.set("cursorRow", 0);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            // Two cards turned: the top one lies 18 px right of the first; the cursor marks it.
            assertEquals(2, app.get("stockCount"));
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            int x = 8 + 18 + (Integer) app.get("cardWidth3") - 14;
            int y = 66 + (Integer) app.get("cardHeight2") - 14;
            int shown = spot(app, x, y);
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            assertTrue(shown != spot(app, x, y));
        } finally {
            app.stop();
        }
    }

    @Test
    public void canfieldStockGoesRoundAgainWithoutThePlayedCard() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(35);
            app.set("cursorCol", 0);
            app.set("cursorRow", 0);
            int[] counters = (int[]) app.get("counters");
            int[] stock = (int[]) app.get("stockCards");
            int[] before = java.util.Arrays.copyOf(stock, 34);
            // Two cards a turn: 17 turns show the whole stock; a card of it went up meanwhile.
            for (int turn = 0; turn < 17; turn++) {
                app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            }
            assertEquals(17, app.get("pageIndex"));
            stock[5] = 0;
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0, app.get("pageIndex"));
            assertEquals(33, counters[15]);
            for (int i = 0; i < 33; i++) {
                assertEquals("card " + i, before[i < 5 ? i : i + 1], stock[i]);
            }
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(1, app.get("pageIndex"));
            assertEquals(before[1], app.call("currentStockCard"));
        } finally {
            app.stop();
        }
    }

    /** A Canfield game saved on stop is continued (続きから) after a restart with its board drawn. */
    @Test
    public void canfieldContinuedAfterARestartDrawsItsBoard() throws Exception {
        Running app = new Running();
        int x, y;
        try {
            app.toBoard(36);
            x = (Integer) app.get("originX");
            y = (Integer) app.get("originY");
            assertTrue("the first pile's card", app.isCardFace(x, y));
            app.controller.pause().stop();
            Running.run(300);
        } finally {
            app.stop();
        }
        Running again = new Running().toTitleMenu();
        try {
            again.key(KeyEvent.KEYCODE_2);
            assertEquals(103, again.state());
            Running.run(1000);
            assertTrue("the first pile's card again", again.isCardFace(x, y));
        } finally {
            again.stop();
        }
    }

    /** The screen's pixels summed over 8 x 8 board points from (x, y). */
    private static int spot(Running app, int x, int y) {
        int sum = 0;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                sum = sum * 31 + app.pixel(x + i, y + j);
            }
        }
        return sum;
    }

    @Test
    public void cloverShowsItsKeyCursor() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(40);
            // The key cursor is drawn on the second card, and no longer once it moves on.
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            int shown = app.cursorSpot(1, 0);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertTrue(shown != app.cursorSpot(1, 0));
        } finally {
            app.stop();
        }
    }

    /** A tap on the clover grid's cell (col, row), where the board draws it. */
    private static void tapCell(Running app, int col, int row) throws Exception {
        app.tapAt((Integer) app.call("columnX", col) + 8, (Integer) app.call("columnX4", row) + 8);
    }

    @Test
    public void cloverIsDealtPlayedByKeysAndTapsAndCleared() throws Exception {
        Running app = new Running();
        try {
            // 四葉のクローバー.
            app.toBoard(40);
            int[][] board = (int[][]) app.get("board");
            int[] counters = (int[]) app.get("counters");
            // 48 cards (no kings): 16 on the four rows of four, 32 in the stock.
            assertEquals(16, Running.count(board));
            assertEquals(32, app.get("stockCount"));
            // 7 and 8 of one suit make 15: picked by keys, they leave and the stock refills them.
            board[0][0] = 0x17;
            board[0][1] = 0x18;
            board[1][0] = 0x12;
            board[1][1] = 0x23;
            board[3][1] = 0x44;
            board[3][2] = 0x45;
            board[3][3] = 0x46;
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(1500);
            assertEquals(30, app.get("stockCount"));
            assertEquals(16, Running.count(board));
            // By taps: a 2 and a 3 of another suit do not go together; 全解除 (soft left) drops the pick.
            tapCell(app, 0, 1);
            assertEquals(1, counters[0]);
            tapCell(app, 1, 1);
            assertEquals(1, counters[0]);
            app.key(KeyEvent.KEYCODE_SOFT_LEFT);
            assertEquals(0, counters[0]);
            // The last two cards with the stock out: the game is cleared and counted.
            int wins = ((int[]) app.get("wins"))[40];
            for (int[] line : board) {
                java.util.Arrays.fill(line, 0);
            }
            board[2][2] = 0x36;
            board[2][3] = 0x39;
            app.set("stockCount", 0);
            tapCell(app, 2, 2);
            tapCell(app, 3, 2);
            Running.run(1500);
            assertEquals(wins + 1, ((int[]) app.get("wins"))[40]);
        } finally {
            app.stop();
        }
    }

    @Test
    public void tenLeavesTheBottomCornersEmptyAndRefillsAroundThem() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(65);
            int[][] board = (int[][]) app.get("board");
            // Thirteen cards: rows of five, five and three in the middle; 39 in the stock.
            assertEquals(13, Running.count(board));
            assertEquals(0, board[2][0] | board[2][4]);
            assertEquals(39, app.get("stockCount"));
            // Down from the second row skips the empty corner back to the first.
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            assertEquals(0, app.get("curY"));
            // A 3 and a 7 make ten: taken by keys, the stock fills their places, not the corners.
            board[0][0] = 0x13;
            board[0][1] = 0x27;
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(1500);
            assertEquals(37, app.get("stockCount"));
            assertEquals(13, Running.count(board));
            assertEquals(0, board[2][0] | board[2][4]);
        } finally {
            app.stop();
        }
    }

    @Test
    public void cloverAndTenTakeTheirSetsAndSeeWhenStuck() throws Exception {
        Running app = new Running();
        try {
            app.until(0, 15000);
            app.set("gridRows", 4);
            app.set("boardWidth2", 4);
            app.set("boardRows", 4);
            app.set("boardColumns", 4);
            int[][] board = (int[][]) app.get("board");
            app.set("gameType", 40);
            // Clover: 15 of any count, or 10, J and Q (33) as three.
            assertTrue((Boolean) app.call("isValidSum", new int[] {0x17, 0x18}, 2));
            assertTrue((Boolean) app.call("isValidSum", new int[] {0x12, 0x16, 0x17}, 3));
            assertTrue((Boolean) app.call("isValidSum", new int[] {0x1a, 0x1b, 0x1c}, 3));
            assertTrue(!(Boolean) app.call("isValidSum", new int[] {0x17, 0x19}, 2));
            // Stuck while no same-suit set is left; a marked pair is checked on the grid.
            for (int[] line : board) {
                java.util.Arrays.fill(line, 0);
            }
            board[0][0] = 0x17;
            board[2][3] = 0x28;
            assertTrue((Boolean) app.call("canStillWin"));
            board[3][3] = 0x18;
            assertTrue(!(Boolean) app.call("canStillWin"));
            boolean[][] marked = new boolean[8][8];
            marked[0][0] = marked[3][3] = true;
            assertTrue((Boolean) app.call("checkSelected", marked, 2));
            // Canfield piles take the next lower card of the other colour.
            assertTrue((Boolean) app.call("canStackOn3", 0x15, 0x36));
            assertTrue(!(Boolean) app.call("canStackOn3", 0x15, 0x26));
            // Ten: 10 as a pair only, or 10, J, Q and K; the 7 and 3 of two suits still go.
            app.set("gameType", 65);
            assertTrue((Boolean) app.call("isValidSum", new int[] {0x13, 0x17}, 2));
            assertTrue(!(Boolean) app.call("isValidSum", new int[] {0x12, 0x13, 0x15}, 3));
            assertTrue((Boolean) app.call("isValidSum", new int[] {0x1a, 0x1b, 0x1c, 0x1d}, 4));
            board[3][3] = 0x23;
            assertTrue(!(Boolean) app.call("canStillWin"));
        } finally {
            app.stop();
        }
    }
}
