package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Beleaguered castle and the other families of the list: the deal, moves by keys, the clear. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class CastleCanfieldTest {
    /** Clears the castle's eight rows and sets each given row to the given cards. */
    private static void lay(int[][] tableau, int[]... rows) {
        for (int[] line : tableau) {
            java.util.Arrays.fill(line, 0);
        }
        for (int r = 0; r < rows.length; r++) {
            System.arraycopy(rows[r], 0, tableau[r], 0, rows[r].length);
        }
    }

    @Test
    public void castleIsDealtPlayedByKeysAndCleared() throws Exception {
        Running app = new Running();
        try {
            // 篭城.
            app.toBoard(29);
            assertEquals(29, app.get("gameType"));
            int[][] tableau = (int[][]) app.get("tableau");
            int[] tops = (int[]) app.get("foundationTops");
            // The four aces start on the foundations, the other 48 cards in eight rows of six (the
            // deal may already have sent up the twos and so on that lay free).
            int up = (tops[0] & 0xf) + (tops[1] & 0xf) + (tops[2] & 0xf) + (tops[3] & 0xf);
            assertEquals(52, Running.count(tableau) + up);
            assertEquals(Running.count(tableau), app.get("cardsLeft"));
            assertEquals(0x40, tops[3] & 0xf0);
            // A foundation takes only the next card of its own suit.
            tops[0] = 0x14;
            assertEquals(true, app.call("fitsFoundation", 0, 0x15));
            assertEquals(false, app.call("fitsFoundation", 0, 0x25));
            assertEquals(false, app.call("fitsFoundation", 0, 0x16));
            // A five goes onto a six of another suit by keys, from the right row 0 left to the
            // foundations in the middle and on to the left row 1; a seven is refused on the five.
            lay(tableau, new int[] {0x15}, new int[] {0x26}, new int[] {0x37});
            int x = (Integer) app.call("computeCardY", 0, 0) + 3;
            int y = (Integer) app.call("pileX", 0) + (Integer) app.get("cardHeight2") - 4;
            int plain = app.pixel(x, y);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue("the picked card is marked", plain != app.pixel(x, y));
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals(0, app.get("cursorCol4"));
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(500);
            assertEquals(0x15, tableau[1][1]);
            assertEquals(0, tableau[0][0]);
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(500);
            assertEquals(0x37, tableau[2][0]);
            assertEquals(0, tableau[1][2]);
            // By taps: the six on a right row (even), then the left row (odd) with the seven.
            lay(tableau, new int[] {0x26}, new int[] {0x37});
            app.tapAt(200, 30);
            app.tapAt(40, 30);
            Running.run(500);
            assertEquals(0x26, tableau[1][1]);
            // The last four kings: one moved to an empty row, then all go up; the win counts.
            int wins = ((int[]) app.get("wins"))[29];
            tops[0] = 0x1c;
            tops[1] = 0x2c;
            tops[2] = 0x3c;
            tops[3] = 0x4c;
            lay(tableau, new int[] {0x1d}, new int[] {0x2d}, new int[] {0x3d}, new int[] {0x4d});
            app.set("cardsLeft", 4);
            app.set("cursorRow2", 0);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(3000);
            assertEquals(0, Running.count(tableau));
            assertEquals(wins + 1, ((int[]) app.get("wins"))[29]);
        } finally {
            app.stop();
        }
    }

    /** 篭城 dealt by number twice, a new deal between: the same rows (the deal's picker draws from the seeded generator). */
    @Test
    public void castleDealsTheSameRowsForTheSameNumber() {
        Running app = new Running();
        try {
            app.toBoard(29);
            app.dealByNumber(0, 0, 7, 8, 9);
            String first = java.util.Arrays.deepToString((int[][]) app.get("tableau"));
            app.key(KeyEvent.KEYCODE_1);
            assertTrue(app.until(103, 10000));
            app.dealByNumber(0, 0, 7, 8, 9);
            assertEquals(first, java.util.Arrays.deepToString((int[][]) app.get("tableau")));
        } finally {
            app.stop();
        }
    }

    @Test
    public void castleSendsThePickedCardToTheFoundationUnderTheCursor() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(29);
            int[][] tableau = (int[][]) app.get("tableau");
            int[] tops = (int[]) app.get("foundationTops");
            tops[0] = 0x14;
            tops[1] = 0x21;
            tops[2] = 0x31;
            tops[3] = 0x41;
            lay(tableau, new int[] {0x37, 0x15}, new int[] {0x26});
            app.set("cardsLeft", 3);
            app.set("cursorRow2", 0);
            // The five is picked on the right row 0, the cursor goes left to the first foundation.
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals(0, app.get("cursorCol4"));
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(500);
            assertEquals(0x15, tops[0]);
            assertEquals(0, tableau[0][1]);
            assertEquals(2, app.get("cardsLeft"));
            assertEquals(false, app.get("selecting"));
        } finally {
            app.stop();
        }
    }

    @Test
    public void castleSendsATappedCardToTheTappedFoundation() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(29);
            int[][] tableau = (int[][]) app.get("tableau");
            int[] tops = (int[]) app.get("foundationTops");
            tops[0] = 0x14;
            tops[1] = 0x21;
            tops[2] = 0x31;
            tops[3] = 0x41;
            lay(tableau, new int[] {0x37, 0x15}, new int[] {0x26});
            app.set("cardsLeft", 3);
            // The five on the right row 0, then the first foundation.
            app.tapAt(200, 30);
            app.tapAt((Integer) app.get("foundationX") + 5, (Integer) app.get("foundationY") + 5);
            Running.run(500);
            assertEquals(0x15, tops[0]);
            assertEquals(0, tableau[0][1]);
        } finally {
            app.stop();
        }
    }

    @Test
    public void calculationMarksOnlyThePickedPile() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(33);
            // A nine on the first waste pile, which no foundation takes: drawn as a plain card.
            ((int[][]) app.get("tableau"))[0][0] = 0x19;
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            int pixel = app.pixel((Integer) app.call("cellPosition", 0, 1) + 3,
                    (Integer) app.get("originY") + (Integer) app.get("cardHeight2") - 4);
            assertTrue(Integer.toHexString(pixel), (pixel >> 16 & 0xff) > 200 && (pixel >> 8 & 0xff) > 200);
        } finally {
            app.stop();
        }
    }

    @Test
    public void montanaIsPlayedByKeysAndCleared() {
        Running app = new Running();
        try {
            // モンタナ.
            app.toBoard(31);
            assertEquals(31, app.get("gameType"));
            // Each row two to king of one suit, the last gap after the queen of the first row and
            // its king at the row's end.
            int[][] board = (int[][]) app.get("board");
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 13; col++) {
                    board[row][col] = col < 12 ? (row + 1) << 4 | (col + 2) : 0;
                }
            }
            board[0][11] = 0;
            board[0][12] = 0x1d;
            int wins = ((int[]) app.get("wins"))[31];
            // A two of the second row has no gap to go to.
            app.set("curX", 0);
            app.set("curY", 1);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(300);
            assertEquals(0x22, board[1][0]);
            // The king goes into the gap after its queen, and the deal is cleared.
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(2000);
            assertEquals(0x1d, board[0][11]);
            assertEquals(wins + 1, ((int[]) app.get("wins"))[31]);
        } finally {
            app.stop();
        }
    }

    /** モンタナ: a card that lengthens a run from the first column scores the run's new cards. */
    @Test
    public void montanaRunScores() {
        Running app = new Running();
        try {
            app.toBoard(31);
            int[][] board = (int[][]) app.get("board");
            // Row 0 starts 2, 3 of one suit and a gap; its 4 lies at the end of row 3.
            board[0][0] = 0x12;
            board[0][1] = 0x13;
            board[0][2] = 0;
            board[3][12] = 0x14;
            assertEquals(0, app.get("score"));
            app.set("curX", 12);
            app.set("curY", 3);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0x14, board[0][2]);
            assertTrue("scored", (Integer) app.get("score") > 0);
        } finally {
            app.stop();
        }
    }

    /** A tapped モンタナ card goes to its gap: the two of a row to the row's empty start. */
    @Test
    public void montanaCardMovesByTap() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(31);
            int[][] board = (int[][]) app.get("board");
            // Only row 1 starts with a gap.
            for (int row = 0; row < 4; row++) {
                board[row][0] = row == 1 ? 0 : 0x2d;
            }
            board[2][5] = 0x32;
            app.tapAt((Integer) app.call("screenY", 5) + 6, (Integer) app.call("rowPixel", 5, 2) + 10);
            assertEquals(0x32, board[1][0]);
            assertEquals(0, board[2][5]);
        } finally {
            app.stop();
        }
    }

    /** モンタナ opened after a 計算 game shows no stock count: its board's stock drawer has no stock to show. */
    @Test
    public void montanaAfterCalculationShowsNoStock() {
        Running app = new Running();
        try {
            app.toBoard(33);
            assertTrue((Integer) app.get("stockCount") > 0);
            // The menu's 保存してタイトル (up twice from its first row), then the list again.
            app.key(KeyEvent.KEYCODE_BACK);
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue("the title", app.until(0, 10000));
            Running.run(500);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue("the game list", app.until(1, 10000));
            int[] codes = (int[]) app.get("cardCodes");
            int index = 0;
            while (codes[index] != 31) {
                index++;
            }
            app.set("menuPage", index / 5);
            app.key(KeyEvent.KEYCODE_1 + index % 5);
            // The saved 計算 game is given up: はい.
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue("its rules", app.until(101, 10000));
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue("the board", app.until(103, 10000));
            assertEquals(31, app.get("gameType"));
            assertEquals(0, app.get("stockCount"));
        } finally {
            app.stop();
        }
    }

    /** 計算's clock, under its stock (drawStatusBar4), runs while the board stands. */
    @Test
    public void calculationClockRuns() {
        clockRuns(33, 144, 222);
    }

    /** モンタナ's clock, in its top bar, runs while the board stands. */
    @Test
    public void montanaClockRuns() {
        clockRuns(31, 4, 2);
    }

    private static void clockRuns(int gameType, int x, int y) {
        Running app = new Running();
        try {
            app.toBoard(gameType);
            int before = clock(app, x, y);
            Running.run(2200);
            assertTrue(before != clock(app, x, y));
        } finally {
            app.stop();
        }
    }

    /** The pixels of a clock's digits (0:00:00, 70 x 12) at a point of the board. */
    private static int clock(Running app, int x, int y) {
        int sum = 0;
        for (int i = 0; i < 70; i++) {
            for (int j = 0; j < 12; j++) {
                sum = sum * 31 + app.pixel(x + i, y + j);
            }
        }
        return sum;
    }

    @Test
    public void accordionIsDealtPlayedByKeysAndCleared() {
        Running app = new Running();
        try {
            // アコーディオン.
            app.toBoard(37);
            int[][] board = (int[][]) app.get("board");
            assertEquals(52, Running.count(board));
            // The second card goes onto the first of the same rank; a third of another rank and
            // suit is refused on it.
            board[0][0] = 0x15;
            board[0][1] = 0x25;
            board[0][2] = 0x36;
            app.set("cursorCol", 1);
            app.set("cursorRow", 0);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(500);
            assertEquals(0x25, board[0][0]);
            assertEquals(0x36, board[0][1]);
            assertEquals(51, Running.count(board));
            app.set("cursorCol", 1);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(500);
            assertEquals(51, Running.count(board));
            // By taps: the second card (a six of another suit) onto the first (a six).
            board[0][0] = 0x46;
            app.tapAt(43, 34);
            app.tapAt(14, 34);
            Running.run(500);
            assertEquals(0x36, board[0][0]);
            assertEquals(50, Running.count(board));
            // Two cards of one suit left: the move leaves one, and the win counts.
            int wins = ((int[]) app.get("wins"))[37];
            for (int[] line : board) {
                java.util.Arrays.fill(line, 0);
            }
            board[0][0] = 0x11;
            board[0][1] = 0x19;
            app.set("cardsLeft", 2);
            app.set("cursorCol", 1);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(2000);
            assertEquals(1, Running.count(board));
            assertEquals(wins + 1, ((int[]) app.get("wins"))[37]);
        } finally {
            app.stop();
        }
    }

    /** Accordion's undo (0) puts the last move back: the moved card returns to its place and the covered one shows again. */
    @Test
    public void accordionUndoesTheLastMove() {
        Running app = new Running();
        try {
            app.toBoard(37);
            int[][] board = (int[][]) app.get("board");
            board[0][0] = 0x15;
            board[0][1] = 0x25;
            board[0][2] = 0x36;
            app.set("cursorCol", 1);
            app.set("cursorRow", 0);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(500);
            assertEquals(0x25, board[0][0]);
            assertEquals(51, Running.count(board));
            app.key(KeyEvent.KEYCODE_0);
            Running.run(500);
            assertEquals(0x15, board[0][0]);
            assertEquals(0x25, board[0][1]);
            assertEquals(0x36, board[0][2]);
            assertEquals(52, Running.count(board));
        } finally {
            app.stop();
        }
    }

    /** Accordion's double tap or double 決定 (two key 1s within 400 ms) on a card with one place to go moves it there. */
    @Test
    public void accordionDoublePressMovesTheCard() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(37);
            int[][] board = (int[][]) app.get("board");
            board[0][0] = 0x15;
            board[0][1] = 0x25;
            app.set("cursorCol", 1);
            app.set("cursorRow", 0);
            app.call("handleKey3", 1);
            app.call("handleKey3", 1);
            assertEquals(0x25, board[0][0]);
            assertEquals(51, Running.count(board));
        } finally {
            app.stop();
        }
    }

    /** Accordion with no card of one suit or rank one or three places back: a refused move shows 手詰まりです… and the game is stuck. */
    @Test
    public void accordionWithNoPairLeftIsStuck() {
        Running app = new Running();
        try {
            app.toBoard(37);
            int[][] board = (int[][]) app.get("board");
            for (int[] line : board) {
                java.util.Arrays.fill(line, 0);
            }
            board[0][0] = 0x11;
            board[0][1] = 0x22;
            board[0][2] = 0x33;
            app.set("cardsLeft", 3);
            app.set("cursorCol", 1);
            app.set("cursorRow", 0);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            for (int wait = 0; wait < 100 && !(Boolean) app.get("canSwap"); wait++) {
                Running.run(100);
            }
            assertTrue("stuck", (Boolean) app.get("canSwap"));
            assertEquals(3, Running.count(board));
        } finally {
            app.stop();
        }
    }

    /** Royal Marriage (67, not in the list; Accordion's layout): the card between two of one suit goes and the row closes up; between two of neither suit nor rank it stays. */
    @Test
    public void royalMarriageTakesTheCardBetweenTwoOfOneSuit() {
        Running app = new Running();
        try {
            app.toBoard(37);
            app.set("gameType", 67);
            int[][] board = (int[][]) app.get("board");
            board[0][0] = 0x15;
            board[0][1] = 0x26;
            board[0][2] = 0x17;
            board[0][3] = 0x38;
            board[0][4] = 0x4a;
            app.set("cursorCol", 2);
            app.set("cursorRow", 0);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(500);
            assertEquals(0x17, board[0][2]);
            app.set("cursorCol", 1);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(500);
            assertEquals(0x17, board[0][1]);
            assertEquals(51, Running.count(board));
        } finally {
            app.stop();
        }
    }

    /** A card going up to a foundation by itself redraws 篭城's board: nothing is drawn past its right edge. */
    @Test
    public void castlesAutomaticMovesRedrawItsOwnBoard() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(29);
            int[] tops = (int[]) app.get("foundationTops");
            for (int i = 0; i < 4; i++) {
                tops[i] = (i + 1) << 4 | 4;
            }
            lay((int[][]) app.get("tableau"), new int[] {0x15}, new int[] {0x26});
            app.call("resolveChains");
            assertEquals(0x15, tops[0]);
            int top = (Integer) app.get("foundationY");
            assertEquals("right of the board", 0xff000000, app.pixel(244, top + 20));
        } finally {
            app.stop();
        }
    }

    /** Montana's key cursor is drawn on the grid, at the row it is on, not in the strip above the grid. */
    @Test
    public void montanasKeyCursorIsDrawnOnItsRow() {
        Running app = new Running();
        try {
            app.toBoard(31);
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            Running.run(300);
            int gridTop = (Integer) app.get("originY2");
            int rowTop = gridTop + (Integer) app.get("curY") * (Integer) app.get("cardSpaceY");
            assertEquals("above the grid", 0, cursorPixels(app, 19, gridTop - 3));
            assertTrue("on its row", cursorPixels(app, rowTop - 2, rowTop + (Integer) app.get("cardSpaceY")) > 0);
        } finally {
            app.stop();
        }
    }

    /** 大地讃頌 (59): a card put into a free cell with three still empty leaves the game going, not 手詰まりです…. */
    @Test
    public void earthFreeCellLeftEmptyIsNotStuck() {
        Running app = new Running();
        try {
            app.toBoard(59);
            int[][] tableau = (int[][]) app.get("tableau");
            int[] cells = (int[]) app.get("stockCards");
            for (int[] line : tableau) {
                java.util.Arrays.fill(line, 0);
            }
            java.util.Arrays.fill(cells, 0);
            for (int col = 0; col < 4; col++) {
                tableau[col][0] = (col + 1) << 4 | 9;
                tableau[col][1] = (col + 1) << 4 | (5 + col);
            }
            app.set("cursorCol", 0);
            app.set("cursorRow", 1);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.set("cursorCol", 4);
            app.set("cursorRow", 0);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(1500);
            assertEquals(0x15, cells[0]);
            assertEquals(false, app.get("canSwap"));
        } finally {
            app.stop();
        }
    }

    /** 大地讃頌 (59): with the free cells full and only Ks on top, a K does not go on an A (it takes a 2): 手詰まりです…. */
    @Test
    public void earthKingOnTopOfAnAceFoundationIsStuck() {
        Running app = new Running();
        try {
            app.toBoard(59);
            int[][] tableau = (int[][]) app.get("tableau");
            int[] cells = (int[]) app.get("stockCards");
            for (int[] line : tableau) {
                java.util.Arrays.fill(line, 0);
            }
            int[] full = {0, 0x35, 0x36, 0x37};
            System.arraycopy(full, 0, cells, 0, 4);
            for (int col = 0; col < 4; col++) {
                tableau[col][0] = (col + 1) << 4 | 9;
                tableau[col][1] = (col + 1) << 4 | 13;
            }
            app.set("cursorCol", 0);
            app.set("cursorRow", 1);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.set("cursorCol", 4);
            app.set("cursorRow", 0);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(1500);
            assertEquals(0x1D, cells[0]);
            assertEquals(true, app.get("canSwap"));
        } finally {
            app.stop();
        }
    }

    /** 大地讃頌 (59): a top card chosen twice that no foundation takes goes to the first free cell. */
    @Test
    public void earthDoubleSelectPutsACardInAFreeCell() {
        Running app = new Running();
        try {
            app.toBoard(59);
            int[][] tableau = (int[][]) app.get("tableau");
            int[] cells = (int[]) app.get("stockCards");
            int depth = 0;
            while (tableau[0][depth] != 0) {
                depth++;
            }
            // Every foundation wants a two: a king on top of column 0 goes to no foundation.
            tableau[0][depth - 1] = 0x1d;
            app.set("cursorCol", 0);
            app.set("cursorRow", 1);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            // The second press comes within the double-press time.
            app.set("lastTapTime", System.currentTimeMillis());
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(500);
            assertEquals(0x1d, cells[0]);
            assertEquals(0, tableau[0][depth - 1]);
        } finally {
            app.stop();
        }
    }

    /** 自然淘汰改: a column's top chosen, then another top of its suit: the lower of the two goes. */
    @Test
    public void naturalSelectionPairDropsTheLowerCard() {
        Running app = new Running();
        try {
            app.toBoard(61);
            int[][] tableau = (int[][]) app.get("tableau");
            for (int[] line : tableau) {
                java.util.Arrays.fill(line, 0);
            }
            // An ace and a three of one suit on columns 0 and 2.
            tableau[0][0] = 0x21;
            tableau[1][0] = 0x1c;
            tableau[2][0] = 0x23;
            tableau[3][0] = 0x36;
            int left = (Integer) app.get("cardsLeft");
            app.set("cursorCol", 0);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(500);
            assertEquals(0, tableau[2][0]);
            assertEquals(0x21, tableau[0][0]);
            assertEquals(left - 1, app.get("cardsLeft"));
        } finally {
            app.stop();
        }
    }

    /** 自然淘汰: a tap on the face-down deck deals a card onto each of the four columns (the deal key). */
    @Test
    public void naturalSelectionDeckTapDeals() {
        Running app = new Running();
        try {
            app.toBoard(60);
            int[][] tableau = (int[][]) app.get("tableau");
            assertEquals(48, app.get("stockCount"));
            app.tapAt((Integer) app.get("stockX") + 8, (Integer) app.get("stockY") + 12);
            Running.run(500);
            assertEquals(44, app.get("stockCount"));
            assertEquals(8, Running.count(tableau));
        } finally {
            app.stop();
        }
    }

    /** 仰げば尊し: the top strip shows the play time in white left of the moves icon. */
    @Test
    public void stripShowsTheTime() {
        Running app = new Running();
        try {
            app.toBoard(57);
            int light = 0;
            for (int y = 2; y < 17; y++) {
                for (int x = 4; x < 60; x++) {
                    light += android.graphics.Color.red(app.pixel(x, y)) > 200 ? 1 : 0;
                }
            }
            assertTrue("time digits drawn", light > 20);
        } finally {
            app.stop();
        }
    }

    /** 蛍の光: a last deal that leaves no card for the foundations tells at once that the game is stuck. */
    @Test
    public void lastDealThatLeavesNoMoveIsStuck() {
        Running app = new Running();
        try {
            app.toBoard(56);
            int[][] tableau = (int[][]) app.get("tableau");
            int[] stock = (int[]) app.get("stockCards");
            for (int[] line : tableau) {
                java.util.Arrays.fill(line, 0);
            }
            // Every foundation wants a two; no two on the columns or in the last four stock cards.
            int[] tops = {0x15, 0x26, 0x37, 0x18};
            int[] last = {0x19, 0x2a, 0x3b, 0x1c};
            for (int col = 0; col < 4; col++) {
                tableau[col][0] = tops[col];
                stock[col] = last[col];
            }
            app.set("stockCount", 4);
            app.tapAt((Integer) app.get("stockX") + 8, (Integer) app.get("stockY") + 12);
            Running.run(2500);
            assertEquals(0, app.get("stockCount"));
            assertTrue("stuck told", (Boolean) app.get("canSwap"));
        } finally {
            app.stop();
        }
    }

    private static int cursorPixels(Running app, int top, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < 240; x++) {
                n += app.pixel(x, y) == 0xffffdc3c ? 1 : 0;
            }
        }
        return n;
    }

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
