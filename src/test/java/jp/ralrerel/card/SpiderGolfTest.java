package jp.ralrerel.card;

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

/** Spider, Sente and Golf chosen from the game list: the deal, moves by keys and taps, the clear. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class SpiderGolfTest {
    /** Spider's hand cursor (showCursor, the flag the other games' cursors read) shows after a key. */
    @Test
    public void spiderDrawsItsKeyCursor() {
        Running app = new Running();
        try {
            app.toBoard(8);
            int[] plain = middle(app);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            assertFalse("the hand over the cards", Arrays.equals(plain, middle(app)));
        } finally {
            app.stop();
        }
    }

    /** スパイダー＋: the key hand sits on a column's last card (columnY), on a long column and on column 8's tight one. */
    @Test
    public void spiderPlusHandSitsOnTheLastCard() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(14);
            int[][] tableau = (int[][]) app.get("tableau");
            for (int i = 5; i < 16; i++) {
                tableau[1][i] = 0x21 + i % 13;
                tableau[8][i] = 0x31 + i % 13;
            }
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(1, app.get("activeColumn"));
            assertTrue("the hand on column 1's last card", isHand(app, 1));
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals(8, app.get("activeColumn"));
            assertTrue("the hand on column 8's last card", isHand(app, 8));
        } finally {
            app.stop();
        }
    }

    /** True when the 16 px hand (Finger.gif, yellow) is drawn 20 px into the column's last card. */
    private static boolean isHand(Running app, int column) throws Exception {
        int pixel = app.pixel(column * (Integer) app.get("columnWidth") + 16, (Integer) app.call("columnY", column) + 28);
        return android.graphics.Color.red(pixel) > 200 && android.graphics.Color.blue(pixel) < 100;
    }

    /** The middle half of the screen: the columns, without the clock. */
    private static int[] middle(Running app) {
        android.graphics.Bitmap screen = app.holder.bitmap;
        int w = screen.getWidth(), h = screen.getHeight();
        int[] pixels = new int[w * (h / 2)];
        app.holder.lock.lock();
        try {
            screen.getPixels(pixels, 0, w, 0, h / 4, w, h / 2);
        } finally {
            app.holder.lock.unlock();
        }
        return pixels;
    }

    /** Spider dealt by number twice, a new deal between: the same columns and stock (its picker draws from the seeded generator). */
    @Test
    public void spiderDealsTheSameCardsForTheSameNumber() {
        Running app = new Running();
        try {
            app.toBoard(7);
            app.dealByNumber(0, 0, 7, 8, 9);
            String first = Arrays.deepToString((int[][]) app.get("tableau")) + Arrays.toString((int[]) app.get("stockCards"));
            app.key(KeyEvent.KEYCODE_1);
            assertTrue(app.until(103, 10000));
            app.dealByNumber(0, 0, 7, 8, 9);
            assertEquals(first, Arrays.deepToString((int[][]) app.get("tableau")) + Arrays.toString((int[]) app.get("stockCards")));
        } finally {
            app.stop();
        }
    }

    @Test
    public void spiderIsDealtPlayedByKeysAndTapsAndCleared() {
        Running app = new Running();
        try {
            // スパイダー（ノーマル）.
            app.toBoard(8);
            assertEquals(8, app.get("gameType"));
            int[][] tableau = (int[][]) app.get("tableau");
            int[] counters = (int[]) app.get("counters");
            // 44 face-down cards and a first row of ten from the stock, five rows of ten left.
            assertEquals(54, Running.count(tableau));
            assertEquals(5, app.get("stockCount"));
            assertEquals(60, Running.count(new int[][] {(int[]) app.get("stockCards")}));
            // The soft key 配る deals the next row of ten.
            app.key(KeyEvent.KEYCODE_SOFT_LEFT);
            Running.run(800);
            assertEquals(4, app.get("stockCount"));
            assertEquals(64, Running.count(tableau));
            // A nine goes onto a ten by keys; a two is refused on the nine; then by taps.
            tableau[0][6] = 0x39;
            tableau[1][6] = 0x3a;
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0x39, tableau[1][7]);
            assertEquals(0, tableau[0][6]);
            tableau[2][6] = 0x12;
            app.tapAt(58, 60);
            app.tapAt(34, 84);
            assertEquals(0x12, tableau[2][6]);
            assertEquals(0, tableau[1][8]);
            tableau[2][6] = 0x38;
            app.tapAt(58, 60);
            app.tapAt(34, 84);
            assertEquals(0x38, tableau[1][8]);
            // Seven runs home: the ace onto K..2 of one suit finishes the eighth and clears.
            for (int[] column : tableau) {
                Arrays.fill(column, 0);
            }
            for (int i = 0; i < 12; i++) {
                tableau[0][i] = 0x1d - i;
            }
            tableau[1][0] = 0x11;
            counters[3] = 7;
            app.set("stockCount", 0);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(1500);
            assertEquals(8, counters[3]);
            assertEquals(0, Running.count(tableau));
            assertEquals(1, ((int[]) app.get("wins"))[8]);
        } finally {
            app.stop();
        }
    }

    /** スパイダー＋: a tap on column 9 picks the column; the stock cell below columns 8 and 9 takes a card by tap. */
    @Test
    public void spiderPlusTellsColumnNineFromItsCell() {
        Running app = new Running();
        try {
            app.toBoard(14);
            int[][] tableau = (int[][]) app.get("tableau");
            tableau[9][4] = 0x25;
            tableau[8][4] = 0x36;
            app.tapAt(229, 50);
            app.tapAt(205, 50);
            assertEquals(0x25, tableau[8][5]);
            assertEquals(0, tableau[9][4]);
            int card = tableau[0][5];
            app.tapAt(13, 55);
            app.tapAt(226, 206);
            assertEquals(card, ((int[]) app.get("counters"))[0]);
            assertEquals(0, tableau[0][5]);
        } finally {
            app.stop();
        }
    }

    /** Spider's hint (*) keeps the move it last showed: after that move is made, * does not offer it back. */
    @Test
    public void spiderHintDoesNotOfferTheLastHintedMoveBack() {
        Running app = new Running();
        try {
            app.toBoard(7);
            int[][] tableau = (int[][]) app.get("tableau");
            for (int col = 0; col < 10; col++) {
                Arrays.fill(tableau[col], 0);
                tableau[col][0] = 0x1D;
            }
            // A five of one suit under a six of another in column 1; a six alone in column 0.
            tableau[0][0] = 0x36;
            tableau[1][0] = 0x16;
            tableau[1][1] = 0x25;
            app.key(KeyEvent.KEYCODE_STAR);
            assertEquals(1, app.get("swapFrom"));
            assertEquals(0, app.get("swapTo"));
            Running.run(1000);
            // The five moved as hinted: back onto column 1's six is the only move left.
            tableau[0][1] = 0x25;
            tableau[1][1] = 0;
            app.key(KeyEvent.KEYCODE_STAR);
            assertEquals(1, app.get("swapFrom"));
            assertEquals(0, app.get("swapTo"));
        } finally {
            app.stop();
        }
    }

    @Test
    public void senteRunsMoveDownByRankKingOnAceAndLeaveWhenComplete() throws Exception {
        Running app = new Running();
        try {
            // センテ（ノーマル）: 52 cards, no stock.
            app.toBoard(17);
            assertEquals(17, app.get("gameType"));
            int[][] tableau = (int[][]) app.get("tableau");
            int[] counters = (int[]) app.get("counters");
            assertEquals(52, Running.count(tableau));
            for (int[] column : tableau) {
                Arrays.fill(column, 0);
            }
            // A face-down card under a seven turns up when the seven moves onto an eight.
            tableau[0][0] = 0x105;
            tableau[0][1] = 0x17;
            tableau[1][0] = 0x28;
            app.call("moveRun", 0, 1, 1);
            assertEquals(0x17, tableau[1][1]);
            assertEquals(0x05, tableau[0][0]);
            // Not onto a six; a king goes onto an ace of its own suit only.
            tableau[2][0] = 0x16;
            app.call("moveRun", 1, 2, 1);
            assertEquals(0x17, tableau[1][1]);
            tableau[3][0] = 0x21;
            tableau[4][0] = 0x1d;
            app.call("moveRun", 4, 3, 1);
            assertEquals(0x1d, tableau[4][0]);
            tableau[5][0] = 0x11;
            app.call("moveRun", 4, 5, 1);
            assertEquals(0x1d, tableau[5][1]);
            // K..A of one suit leaves and counts a run; a mixed-suit one stays.
            for (int i = 0; i < 13; i++) {
                tableau[6][i] = 0x3d - i;
                tableau[7][i] = (i == 5 ? 0x40 : 0x30) + 13 - i;
            }
            int runs = counters[3];
            app.call("removeCompletedRun", 7);
            assertEquals(13, Arrays.stream(tableau[7]).filter(c -> c != 0).count());
            app.call("removeCompletedRun", 6);
            assertEquals(0, tableau[6][0]);
            assertEquals(runs + 1, counters[3]);
        } finally {
            app.stop();
        }
    }

    @Test
    public void golfDealsItsSevenColumnsStockAndWaste() {
        Running app = new Running();
        try {
            // ゴルフ.
            app.toBoard(34);
            assertEquals(34, app.get("gameType"));
            assertEquals(35, Running.count((int[][]) app.get("board")));
            int[] stock = (int[]) app.get("stockCards");
            assertEquals(16, Running.count(new int[][] {stock}));
            int waste = ((int[]) app.get("heldCards"))[0];
            assertTrue(Integer.toHexString(waste), (waste & 0xf) >= 1 && (waste & 0xf) <= 13 && waste >> 4 >= 1);
        } finally {
            app.stop();
        }
    }

    @Test
    public void montanaDealsFourRowsOfThirteenWithoutItsAces() {
        Running app = new Running();
        try {
            // モンタナ; its deal draws the board and goes on.
            app.toBoard(31);
            assertEquals(31, app.get("gameType"));
            int[][] board = (int[][]) app.get("board");
            assertEquals(48, Running.count(Arrays.copyOf(board, 4)));
            for (int row = 0; row < 4; row++) {
                assertTrue((board[row][0] & 0xf) != 2);
            }
        } finally {
            app.stop();
        }
    }

    /**
     * モンタナ's key 6 redeals its board (reshuffleGrid): one deal less, the same 48 cards elsewhere,
     * but a run built from the first column (2, 3, then a 4 moved in by the select key) stays.
     */
    @Test
    public void montanaRedealsByItsKey() {
        Running app = new Running();
        try {
            app.toBoard(31);
            int[][] cells = (int[][]) app.get("board");
            place(cells, 0x12, 0, 0);
            place(cells, 0x13, 0, 1);
            place(cells, 0, 0, 2);
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 13; col++) {
                    if (cells[row][col] == 0x14) {
                        app.set("curY", row);
                        app.set("curX", col);
                    }
                }
            }
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0x14, cells[0][2]);
            int[][] before = deepCopy((int[][]) app.get("board"));
            int deals = (int) app.get("cardsLeft");
            app.key(KeyEvent.KEYCODE_SOFT_LEFT);
            Running.run(1000);
            int[][] board = (int[][]) app.get("board");
            assertEquals(deals - 1, app.get("cardsLeft"));
            assertEquals(48, Running.count(Arrays.copyOf(board, 4)));
            assertFalse(Arrays.deepEquals(before, Arrays.copyOf(board, 4)));
            assertEquals(0x12, board[0][0]);
            assertEquals(0x13, board[0][1]);
            assertEquals(0x14, board[0][2]);
        } finally {
            app.stop();
        }
    }

    /** Swaps the cell holding this card (or the first gap, for 0) with the cell at row, col. */
    private static void place(int[][] cells, int card, int row, int col) {
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 13; c++) {
                if (cells[r][c] == card) {
                    cells[r][c] = cells[row][col];
                    cells[row][col] = card;
                    return;
                }
            }
        }
    }

    private static int[][] deepCopy(int[][] cells) {
        int[][] copy = new int[4][];
        for (int row = 0; row < 4; row++) {
            copy[row] = cells[row].clone();
        }
        return copy;
    }
}
