package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Flower garden (30) and Diplomat (81). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class FlowerGardenDiplomatTest {
    private static int count(int[][] cells, int rows, int cols) {
        int n = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                n += cells[row][col] != 0 ? 1 : 0;
            }
        }
        return n;
    }

    private static void clear(int[][] cells) {
        for (int[] line : cells) {
            Arrays.fill(line, 0);
        }
    }

    @Test
    public void flowerGardenIsDealtPlayedByKeysAndTapsAndCleared() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(30);
            Running.run(1000);
            int[][] board = (int[][]) app.get("board");
            int[][] bouquet = (int[][]) app.get("tableau");
            int[] tops = (int[]) app.get("foundationTops");
            // Six columns of six and a bouquet of sixteen; the free aces (and what then is lowest)
            // went up at once.
            int up = 0;
            for (int top : tops) {
                up += top != 112 ? top & 0xf : 0;
            }
            assertTrue(board[3][5] != 0 && board[6][0] == 0 && count(bouquet, 8, 2) > 8);
            assertEquals(52 - up, count(board, 20, 6) + count(bouquet, 8, 2));
            assertEquals(52 - up, app.get("cardsLeft"));
            // Three spades left to 10, 9 on the spade pile: the 10 under the J, the K alone, Q in
            // the bouquet.
            clear(board);
            clear(bouquet);
            board[0][0] = 0x1A;
            board[1][0] = 0x1B;
            board[0][1] = 0x1D;
            bouquet[0][0] = 0x1C;
            tops[0] = 0x19;
            tops[1] = 0x2D;
            tops[2] = 0x3D;
            tops[3] = 0x4D;
            app.set("cardsLeft", 4);
            app.set("lineHeight", 0);
            app.set("cursorCol", 0);
            app.set("cursorRow", 0);
            // By keys: the Q of the bouquet onto the K of the second column.
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0x1C, board[1][1]);
            assertEquals(0, bouquet[0][0]);
            assertEquals(0x19, tops[0]);
            // By taps: the J onto the Q; the 10 it uncovers, then J, Q and K go up: cleared.
            int wins = ((int[]) app.get("wins"))[30];
            app.tapAt(4 + 10, 48 + 18 + 10);
            app.tapAt(4 + 28 + 10, 48 + 18 + 10);
            Running.run(1500);
            assertEquals(0x1D, tops[0]);
            assertEquals(0, count(board, 20, 6));
            assertEquals(wins + 1, ((int[]) app.get("wins"))[30]);
        } finally {
            app.stop();
        }
    }

    @Test
    public void flowerGardenShowsItsFoundationsWholeAndItsClockAtTheBottom() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(30);
            Running.run(1500);
            // The foundations' tops (y 8) are not under a black band, and the clock's band is at
            // the lower left, right of its digits.
            int top = (Integer) app.get("foundationY") + 4;
            for (int f = 0; f < 4; f++) {
                assertTrue(app.pixel((Integer) app.call("slotX", f) + 4, top) != Color.BLACK);
            }
            assertEquals(Color.BLACK, app.pixel(96, 236));
        } finally {
            app.stop();
        }
    }

    @Test
    public void flowerGardenMovesRunsAndClaimsOnlyFreeCards() throws Exception {
        Running app = new Running();
        try {
            app.until(0, 15000);
            app.call("setupWideLayout");
            int[][] board = (int[][]) app.get("board");
            int[][] bouquet = (int[][]) app.get("tableau");
            clear(board);
            clear(bouquet);
            // Column 0: 9, 8, 7 of mixed suits; column 1 ends in a 10; columns 2 to 5 hold a card.
            board[0][0] = 0x19;
            board[1][0] = 0x28;
            board[2][0] = 0x37;
            board[0][1] = 0x4A;
            for (int col = 2; col < 6; col++) {
                board[0][col] = 0x12;
            }
            app.set("cursorType2", 1);
            app.set("curX", 1);
            // No empty column: only the top card moves, and the 7 does not fit a 10.
            assertTrue(!(Boolean) app.call("isValidDrop", 0, 2, false));
            // One empty column lets a run of two move: the 8 and 7 do not reach the 10, the 9 does
            // with three cards only when two columns are empty.
            board[0][5] = 0;
            assertTrue(!(Boolean) app.call("isValidDrop", 0, 2, false));
            board[0][4] = 0;
            assertTrue((Boolean) app.call("isValidDrop", 0, 2, false));
            assertEquals(0x19, board[1][1]);
            assertEquals(0x37, board[3][1]);
            assertEquals(0, board[0][0]);
            // A bouquet card is always free, a board card only on top, and a card goes up by
            // itself only while no lower rank is left on the table.
            clear(board);
            int[] tops = (int[]) app.get("foundationTops");
            Arrays.fill(tops, 112);
            bouquet[3][1] = 0x21;
            board[0][2] = 0x22;
            assertTrue(!(Boolean) app.call("tryMoveLowest", 2, 0, false, false));
            assertTrue((Boolean) app.call("tryMoveLowest", 1, 3, true, false));
            assertEquals(0x21, tops[1]);
            board[1][2] = 0x35;
            assertTrue(!(Boolean) app.call("tryMoveLowest", 2, 0, false, false));
            board[1][2] = 0;
            assertTrue((Boolean) app.call("tryMoveLowest", 2, 0, false, false));
            assertEquals(0x22, tops[1]);
            board[0][3] = 0x23;
            board[0][4] = 0x14;
            tops[0] = 0x13;
            assertTrue(!(Boolean) app.call("tryMoveLowest", 4, 0, false, false));
            assertTrue((Boolean) app.call("tryMoveLowest", 3, 0, false, false));
            assertEquals(0x23, tops[1]);
        } finally {
            app.stop();
        }
    }

    @Test
    public void diplomatIsDealtPlayedByKeysAndTapsAndCleared() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(81);
            Running.run(1000);
            int[][] columns = (int[][]) app.get("tableau");
            int[][] piles = (int[][]) app.get("foundations");
            int[] stock = (int[]) app.get("stockCards");
            // Eight columns of four, a stock of 72, every card of the two decks dealt twice.
            assertEquals(32, count(columns, 8, 24));
            assertEquals(72, app.get("stockCount"));
            for (int dealt : (int[]) app.get("deckCounts")) {
                assertEquals(2, dealt);
            }
            // Two cards left, a Q on the waste and a K of the other colour alone in the first
            // column; the J of the Q's suit and the Q of the K's suit up, the other six piles full.
            clear(columns);
            clear(piles);
            Arrays.fill(stock, 0);
            piles[0][0] = 0x1C;
            piles[0][1] = piles[1][1] = 0x2D;
            piles[0][2] = 0x3B;
            piles[1][2] = 0x3D;
            piles[0][3] = piles[1][3] = 0x4D;
            piles[1][0] = 0x1D;
            columns[0][0] = 0x1D;
            stock[0] = 0x3C;
            app.set("stockCount", 1);
            app.set("pageIndex", 1);
            app.set("cardsLeft", 2);
            app.set("cursorCol", 0);
            // By keys: down to the stock, right to the waste, pick the Q, up and left to the K.
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0x3C, columns[0][1]);
            assertEquals(0, app.get("stockCount"));
            // By taps: the Q, then the K, onto the first foundation: cleared and counted.
            int wins = ((int[]) app.get("wins"))[81];
            app.tapAt(14, 42 + 14 + 10);
            app.tapAt(14 + 2 * 29, 14);
            assertEquals(0x3C, piles[0][2]);
            app.tapAt(14, 42 + 10);
            app.tapAt(14, 14);
            Running.run(1500);
            assertEquals(0x1D, piles[0][0]);
            assertEquals(wins + 1, ((int[]) app.get("wins"))[81]);
        } finally {
            app.stop();
        }
    }

    @Test
    public void diplomatTakesTheWasteByTapAndPutsItOnADeepColumnByDrag() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(81);
            int[][] columns = (int[][]) app.get("tableau");
            int[] stock = (int[]) app.get("stockCards");
            clear(columns);
            Arrays.fill(stock, 0);
            // Column 3 seven cards deep, an 8 on top; a 7 on the waste.
            for (int row = 0; row < 7; row++) {
                columns[3][row] = 0x3D - row;
            }
            columns[3][6] = 0x38;
            stock[0] = 0x27;
            app.set("stockCount", 1);
            app.set("pageIndex", 1);
            // A tap on the waste picks its card; a drag from column 0 to column 3's top card puts it there.
            app.tapAt(49, 214);
            assertEquals(21, app.get("cursorCol"));
            app.drag(17, 50, 104, 42 + 6 * 14 + 10);
            assertEquals(0x27, columns[3][7]);
            assertEquals(0, app.get("stockCount"));
        } finally {
            app.stop();
        }
    }

    @Test
    public void diplomatSendsACardUpOnASecondSelect() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(81);
            int[][] columns = (int[][]) app.get("tableau");
            int[][] piles = (int[][]) app.get("foundations");
            clear(columns);
            clear(piles);
            columns[0][0] = 0x25;
            columns[0][1] = 0x21;
            app.set("cursorCol", 0);
            int left = (int) app.get("cardsLeft");
            // Select twice within the double-select time on the ace: it goes to its suit's first
            // free pile.
            for (int i = 0; i < 2; i++) {
                app.card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
                Running.run(30);
                app.card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
                Running.run(30);
            }
            Running.run(300);
            assertEquals(0x21, piles[0][1]);
            assertEquals(0, columns[0][1]);
            assertEquals(left - 1, app.get("cardsLeft"));
        } finally {
            app.stop();
        }
    }

    @Test
    public void diplomatBuildsDownInAlternateColoursAndStartsPilesWithAces() throws Exception {
        Running app = new Running();
        try {
            app.until(0, 15000);
            app.set("gameType", 81);
            app.call("initLayout3");
            int[][] columns = (int[][]) app.get("tableau");
            int[][] piles = (int[][]) app.get("foundations");
            clear(columns);
            clear(piles);
            columns[0][0] = 0x25;
            columns[1][0] = 0x36;
            columns[2][0] = 0x47;
            columns[3][0] = 0x31;
            columns[4][0] = 0x31;
            // A 5 goes on a 6 of another suit; the 5 not on an ace.
            app.set("sourceSlot", 0);
            app.set("selecting", true);
            app.set("cursorCol", 1);
            app.call("moveSelectedCard");
            assertEquals(0x25, columns[1][1]);
            assertEquals(0, columns[0][0]);
            app.set("sourceSlot", 1);
            app.set("selecting", true);
            app.set("cursorCol", 3);
            app.call("moveSelectedCard");
            assertEquals(0x25, columns[1][1]);
            // A 4 not on a 5 of its colour, nor on an empty column.
            columns[5][0] = 0x14;
            for (int to = 1; to >= 0; to--) {
                app.set("sourceSlot", 5);
                app.set("selecting", true);
                app.set("cursorCol", to);
                app.call("moveSelectedCard");
                assertEquals(0x14, columns[5][0]);
            }
            assertEquals(0, columns[1][2] + columns[0][0]);
            // An ace goes to its suit's first free pile, wherever the cursor is in the row.
            app.set("cardsLeft", 104);
            for (int col = 3; col <= 4; col++) {
                app.set("sourceSlot", col);
                app.set("cursorCol", 35);
                app.call("playToFoundationRow");
            }
            assertEquals(0x31, piles[0][2]);
            assertEquals(0x31, piles[1][2]);
            assertEquals(0, piles[1][1]);
            assertEquals(102, app.get("cardsLeft"));
        } finally {
            app.stop();
        }
    }
}
