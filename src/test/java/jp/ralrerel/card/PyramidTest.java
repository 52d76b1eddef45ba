package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Pyramid, Monte Carlo, Couples and Connect from the list: deal, play and rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class PyramidTest {
    @Test
    public void pyramidFromTheListIsDealtDrawnAndPlayedByKeysAndTaps() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(21);
            int[][] pyramid = (int[][]) app.get("tableau");
            int[] stock = (int[]) app.get("stockCards");
            Set<Integer> cards = new HashSet<>();
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col <= row; col++) {
                    cards.add(pyramid[row][col]);
                }
            }
            for (int i = 0; i < 24; i++) {
                cards.add(stock[i]);
            }
            cards.remove(0);
            assertEquals("28 cards in the pyramid and 24 in the stock, all different", 52, cards.size());
            assertEquals(24, app.get("stockCount"));
            Running.run(300);
            assertTrue("the bottom row is drawn", app.isCardFace((Integer) app.call("computeSlotX", 0, 6),
                    (Integer) app.call("columnX6", 6)));
            // The key down goes to the stock row; select turns a card.
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(1, app.get("pageIndex"));
            // A tap on the stock turns the next one.
            app.tapAt((Integer) app.get("stockX") + 8, (Integer) app.get("stockY") + 8);
            assertEquals(2, app.get("pageIndex"));
            // Two open cards left whose ranks add up to 13, no stock: a key pair then a tap pair.
            for (int[] row : pyramid) {
                Arrays.fill(row, 0);
            }
            pyramid[6][0] = 0x15;
            pyramid[6][1] = 0x31;
            pyramid[6][2] = 0x28;
            pyramid[6][5] = 0x3C;
            app.set("stockCount", 0);
            app.set("pageIndex", 0);
            ((int[]) app.get("counters"))[1] = 3;
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            app.set("cursorCol4", 0);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals("5 and ace make no pair", 0x15, pyramid[6][0]);
            assertEquals(0x31, pyramid[6][1]);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals("5 and 8 are taken", 0, pyramid[6][0] | pyramid[6][2]);
            tapCell(app, 1, 6);
            tapCell(app, 5, 6);
            Running.run(500);
            assertEquals("ace and queen are taken", 0, pyramid[6][1] | pyramid[6][5]);
            assertEquals("cleared", 1, ((int[]) app.get("wins"))[21]);
            assertTrue("score from the time", (Integer) app.get("scoreTotal") > 9000);
        } finally {
            app.stop();
        }
    }

    @Test
    public void doublePyramidFromTheListIsDealtFromTwoDecksAndCleared() {
        Running app = new Running();
        try {
            app.toBoard(27);
            int[][] pyramid = (int[][]) app.get("tableau");
            int[] stock = (int[]) app.get("stockCards");
            assertEquals(76, app.get("stockCount"));
            int[] seen = new int[0x50];
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col <= row; col++) {
                    seen[pyramid[row][col]]++;
                }
            }
            for (int i = 0; i < 76; i++) {
                seen[stock[i]]++;
            }
            for (int suit = 1; suit <= 4; suit++) {
                for (int rank = 1; rank <= 13; rank++) {
                    assertEquals("every card twice", 2, seen[suit << 4 | rank]);
                }
            }
            // A king left alone is taken by the key and clears the pyramid.
            for (int[] row : pyramid) {
                Arrays.fill(row, 0);
            }
            pyramid[6][0] = 0x2D;
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(500);
            assertEquals(0, pyramid[6][0]);
            assertEquals("cleared", 1, ((int[]) app.get("wins"))[27]);
        } finally {
            app.stop();
        }
    }

    /** The double pyramid dealt by number twice, a new deal between: the same pyramid and stock (its two-deck picker draws from the seeded generator). */
    @Test
    public void doublePyramidDealsTheSameCardsForTheSameNumber() {
        Running app = new Running();
        try {
            app.toBoard(27);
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
    public void monteCarloFromTheListIsDealtAndPlayedByKeysAndTaps() {
        Running app = new Running();
        try {
            app.toBoard(54);
            int[][] board = (int[][]) app.get("board");
            int dealt = 0;
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 5; col++) {
                    dealt += board[row][col] != 0 ? 1 : 0;
                }
            }
            assertEquals(25, dealt);
            assertEquals(27, app.get("stockCount"));
            Running.run(300);
            assertTrue("the first card is drawn", app.isCardFace((Integer) app.get("cardWidth4"),
                    (Integer) app.get("originY2")));
            // Two fives side by side and no stock: the first by key, the second by a tap.
            for (int[] row : board) {
                Arrays.fill(row, 0);
            }
            board[0][0] = 0x15;
            board[0][1] = 0x25;
            app.set("stockCount", 0);
            app.set("cursorColumn", 0);
            app.set("cursorRow", 0);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.tapAt((Integer) app.get("cardWidth4") + (Integer) app.get("baseHeight") + 8,
                    (Integer) app.get("originY2") + 10);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(800);
            assertEquals(0, board[0][0] | board[0][1]);
            assertEquals("cleared", 1, ((int[]) app.get("wins"))[54]);
        } finally {
            app.stop();
        }
    }

    /** Monte Carlo: a pair of other ranks is refused and its marks go; two neighbouring sixes are then taken off. */
    @Test
    public void monteCarloRefusesAMismatchAndTakesOffAPair() {
        Running app = new Running();
        try {
            app.toBoard(54);
            int[][] board = (int[][]) app.get("board");
            boolean[][] marks = (boolean[][]) app.get("faceDown");
            board[0][0] = 0x15;
            board[0][1] = 0x26;
            board[0][2] = 0x36;
            app.set("stockCount", 0);
            app.set("cursorColumn", 0);
            app.set("cursorRow", 0);
            int cards = Running.count(board);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertFalse("the five and the six are unmarked", marks[0][0] || marks[0][1]);
            assertEquals(0, app.get("selectedCount"));
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(800);
            assertEquals("the two sixes are off", cards - 2, Running.count(board));
            assertEquals(0x15, board[0][0]);
        } finally {
            app.stop();
        }
    }

    @Test
    public void couplesTurnsARowFromTheStock() {
        Running app = new Running();
        try {
            app.toBoard(41);
            int[][] board = (int[][]) app.get("board");
            assertEquals(48, app.get("stockCount"));
            // The left soft key (ﾒｸﾙ) deals the next four cards below the first row.
            app.key(KeyEvent.KEYCODE_SOFT_LEFT);
            Running.run(1000);
            assertEquals(44, app.get("stockCount"));
            for (int col = 0; col < 4; col++) {
                assertTrue(board[1][col] != 0);
            }
        } finally {
            app.stop();
        }
    }

    /** Couples' deal draws its own board: no other game's frame at the left edge beside the board. */
    @Test
    public void couplesDealDrawsNoFrameBesideTheBoard() {
        Running app = new Running();
        try {
            app.toBoard(41);
            assertEquals("left of the board", 0, android.graphics.Color.red(app.pixel(-2, 100)));
        } finally {
            app.stop();
        }
    }

    /** Ten turns of the stock put the cards in Couples' own rows: nothing is drawn below the board, over the ﾒｸﾙ key. */
    @Test
    public void couplesTurnsDrawNothingOverTheSoftKeys() {
        Running app = new Running();
        try {
            app.toBoard(41);
            app.key(KeyEvent.KEYCODE_SOFT_LEFT);
            Running.run(1000);
            int before = belowTheBoard(app);
            for (int i = 0; i < 9; i++) {
                app.key(KeyEvent.KEYCODE_SOFT_LEFT);
                Running.run(1000);
            }
            assertEquals(8, app.get("stockCount"));
            assertEquals("the screen's left quarter below the board", before, belowTheBoard(app));
        } finally {
            app.stop();
        }
    }

    private static int belowTheBoard(Running app) {
        float scale = (Float) app.get("scale");
        int top = (int) ((Integer) app.get("camY") + ((Integer) app.get("offsetY") + 241) * scale);
        int sum = 0;
        app.holder.lock.lock();
        try {
            for (int y = top; y < app.holder.bitmap.getHeight(); y++) {
                for (int x = 0; x < app.holder.bitmap.getWidth() / 4; x++) {
                    sum = sum * 31 + app.holder.bitmap.getPixel(x, y);
                }
            }
        } finally {
            app.holder.lock.unlock();
        }
        return sum;
    }

    @Test
    public void connectFromTheListIsDealtDrawnAndPlayedByKeys() {
        Running app = new Running();
        try {
            app.toBoard(38);
            int[] hand = (int[]) app.get("counters");
            int[] stock = (int[]) app.get("stockCards");
            Set<Integer> cards = new HashSet<>();
            for (int i = 0; i < 7; i++) {
                cards.add(hand[i]);
            }
            for (int i = 0; i < 45; i++) {
                cards.add(stock[i]);
            }
            cards.remove(0);
            assertEquals("7 in the hand and 45 in the stock, all different", 52, cards.size());
            Running.run(300);
            assertTrue("the hand is drawn", app.isCardFace((Integer) app.get("boardLeft"),
                    (Integer) app.get("boardTop")));
            // A card goes on the field card of its suit or its rank (not one rank apart); its slot
            // is refilled from the stock; the 52nd card clears the stage.
            int[] field = (int[]) app.get("foundationTops");
            hand[0] = 0x14;
            hand[1] = 0x34;
            app.set("cursorCol", 0);
            field[0] = 0x33;
            hand[15] = 1;
            app.set("stockCount", 0);
            stock[0] = 0x36;
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals("4 of another suit is refused on a 3", 0x14, hand[0]);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0x34, field[0]);
            assertEquals("the emptied slot is refilled", 0x36, hand[1]);
            assertEquals(2, hand[15]);
            assertEquals(103, app.get("state"));
            hand[15] = 51;
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue("the stage ends", app.until(105, 2000));
            assertEquals(1, ((int[]) app.get("wins"))[38]);
        } finally {
            app.stop();
        }
    }

    @Test
    public void connectWithNoCardToPlayIsStuckCountsOneLossAndStaysOnTheBoard() {
        Running app = new Running();
        try {
            app.toBoard(38);
            int[] hand = (int[]) app.get("counters");
            int[] stock = (int[]) app.get("stockCards");
            int[] field = (int[]) app.get("foundationTops");
            int losses = ((int[]) app.get("losses"))[38];
            // 0x34 goes on 0x33 (its suit); the refill from the stock (0x21) leaves no card of the
            // field card's suit or rank in the hand.
            int[] cards = {0x34, 0x11, 0x22, 0x15, 0x16, 0x17, 0x18};
            System.arraycopy(cards, 0, hand, 0, 7);
            app.set("cardsDealt", 7);
            app.set("cursorCol", 0);
            field[0] = 0x33;
            hand[15] = 1;
            app.set("stockCount", 0);
            stock[0] = 0x21;
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0x21, hand[0]);
            assertEquals("one loss", losses + 1, ((int[]) app.get("losses"))[38]);
            assertEquals("the board stays, its menu open to keys", 103, app.get("state"));
            assertEquals("nothing left for the next deal to count", Boolean.FALSE, app.get("needsRedraw"));
            // 手詰まりです… in its panel over the field: dark, not the green cloth.
            int panel = app.pixel(88, 136);
            assertTrue(Integer.toHexString(panel), (panel >> 8 & 0xff) < 0x40);
        } finally {
            app.stop();
        }
    }

    @Test
    public void connectChosenFromTheListShowsItsRulesAndStartsAtTheFirstStage() {
        Running app = new Running();
        try {
            app.until(0, 15000);
            // Two stages finished before: Connect's rules page (showGoalHelp) starts the count again.
            ((int[]) app.get("counters"))[16] = 2;
            app.toBoard(38);
            assertEquals(0, ((int[]) app.get("counters"))[16]);
            assertEquals("seven field cards", 7, app.get("cardsDealt"));
        } finally {
            app.stop();
        }
    }

    /** From its rules page Connect's board shows its own soft keys: none left, ﾒﾆｭｰ right, which opens the menu. */
    @Test
    public void connectBoardShowsItsOwnSoftKeysAfterTheRules() {
        Running app = new Running();
        try {
            app.toBoard(38);
            assertEquals("", app.get("leftLabel").toString());
            assertEquals("\uff92\uff86\uff6d\uff70", app.get("rightLabel").toString());
            app.key(KeyEvent.KEYCODE_SOFT_RIGHT);
            Running.run(800);
            assertEquals("the in-game menu", 106, app.get("state"));
        } finally {
            app.stop();
        }
    }

    @Test
    public void pyramidRules() throws Exception {
        Running app = new Running();
        try {
            app.until(0, 15000);
            int[][] pyramid = (int[][]) app.get("tableau");
            int[] stock = (int[]) app.get("stockCards");
            app.set("gameType", 21);
            app.set("colCount", 7);
            app.set("columnCount", 7);
            for (int[] row : pyramid) {
                Arrays.fill(row, 0);
            }
            pyramid[5][0] = 0x1A;
            pyramid[6][0] = 0x23;
            // Open: nothing below; covered: a card below it.
            assertTrue((Boolean) app.call("hasEmptyBelow", 0, 6));
            assertFalse((Boolean) app.call("hasEmptyBelow", 0, 5));
            // A pair adds up to 13 (14 in game 25): the cursor card and the card taken before it.
            app.set("actionMode2", 0);
            app.set("cursorCol4", 0);
            app.set("cursorRow2", 6);
            app.set("cursorFlagA", 0);
            app.set("actionMode", 0);
            app.set("level2", 5);
            assertTrue((Boolean) app.call("checkAllMatched"));
            app.set("gameType", 25);
            assertFalse((Boolean) app.call("checkAllMatched"));
            pyramid[5][0] = 0x1B;
            assertTrue((Boolean) app.call("checkAllMatched"));
            // Stuck: no stock turn or pass left and no open pair; a waste card can still make one.
            app.set("gameType", 21);
            app.set("stockCount", 1);
            app.set("pageIndex", 1);
            ((int[]) app.get("counters"))[1] = 3;
            stock[0] = 0x32;
            assertTrue((Boolean) app.call("noPyramidMove"));
            stock[0] = 0x3A;
            assertFalse((Boolean) app.call("noPyramidMove"));
            ((int[]) app.get("counters"))[1] = 2;
            stock[0] = 0x32;
            assertFalse("a pass is left", (Boolean) app.call("noPyramidMove"));
            // The board is cleared when the pyramid is empty; game 24 also needs the stock used up.
            Arrays.fill(pyramid[5], 0);
            Arrays.fill(pyramid[6], 0);
            assertTrue((Boolean) app.call("isBoardEmpty2"));
            app.set("gameType", 24);
            assertFalse((Boolean) app.call("isBoardEmpty2"));
        } finally {
            app.stop();
        }
    }

    @Test
    public void monteCarloAndCouplesRules() throws Exception {
        Running app = new Running();
        try {
            app.until(0, 15000);
            int[][] board = (int[][]) app.get("board");
            boolean[][] marks = (boolean[][]) app.get("faceDown");
            app.set("gridRows", 5);
            app.set("boardWidth2", 5);
            for (int[] row : board) {
                Arrays.fill(row, 0);
            }
            board[0][0] = 0x15;
            board[2][2] = 0x25;
            marks[0][0] = true;
            marks[2][2] = true;
            // Both games take two touching cards of one rank (diagonals too).
            app.set("gameType", 54);
            assertFalse((Boolean) app.call("findNextSelection", marks, 1));
            assertTrue("stuck: no touching pair", (Boolean) app.call("canStillWin"));
            app.set("gameType", 41);
            assertFalse((Boolean) app.call("findNextSelection", marks, 1));
            marks[2][2] = false;
            board[2][2] = 0;
            board[1][1] = 0x25;
            marks[1][1] = true;
            assertTrue((Boolean) app.call("findNextSelection", marks, 1));
            assertFalse((Boolean) app.call("canStillWin"));
            board[1][1] = 0x26;
            assertFalse("ranks differ", (Boolean) app.call("findNextSelection", marks, 1));
            // Game 55 counts the face cards as one rank, 54 does not.
            board[0][0] = 0x1B;
            board[1][1] = 0x2D;
            app.set("gameType", 54);
            assertTrue((Boolean) app.call("canStillWin"));
            app.set("gameType", 55);
            assertFalse((Boolean) app.call("canStillWin"));
        } finally {
            app.stop();
        }
    }

    @Test
    public void monteCarloShowsItsKeyCursorAndWrapsUp() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(54);
            // The key cursor is drawn on the second card; up from the first row it goes to the last.
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            int shown = app.cursorSpot(1, 0);
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            assertEquals(4, app.get("cursorRow"));
            assertTrue(shown != app.cursorSpot(1, 0));
        } finally {
            app.stop();
        }
    }

    /** The pass count (1/3) at the right of the pyramid's footer stays drawn after a clock tick, which redraws the time alone. */
    @Test
    public void pyramidPassCountStaysThroughTheClockTicks() {
        Running app = new Running();
        try {
            app.toBoard(21);
            int ticked = (Integer) app.get("elapsedMillis") + 1000;
            for (int wait = 0; wait < 50 && (Integer) app.get("elapsedMillis") <= ticked; wait++) {
                Running.run(100);
            }
            Running.run(300);
            boolean drawn = false;
            for (int x = 206; x < 236; x++) {
                for (int y = 223; y < 233; y++) {
                    drawn |= android.graphics.Color.green(app.pixel(x, y)) > 200;
                }
            }
            assertTrue("1/3 at the lower right", drawn);
        } finally {
            app.stop();
        }
    }

    /** A new deal after stock turns shows the full stock and an empty waste from the first frame. */
    @Test
    public void pyramidNewDealShowsNoWasteCard() {
        Running app = new Running();
        try {
            app.toBoard(21);
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            for (int i = 0; i < 4; i++) {
                app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            }
            Running.run(300);
            assertTrue(app.isCardFace((Integer) app.get("wasteX"), (Integer) app.get("stockY")));
            app.key(KeyEvent.KEYCODE_1);
            assertTrue(app.until(103, 10000));
            Running.run(1000);
            assertEquals(0, app.get("pageIndex"));
            assertFalse("no waste card", app.isCardFace((Integer) app.get("wasteX"), (Integer) app.get("stockY")));
        } finally {
            app.stop();
        }
    }

    /** ピラミッド（十四）: its rules page gives three redeals, so after the third pass the stock turns over once more. */
    @Test
    public void pyramidFourteenRedealsThreeTimes() {
        Running app = new Running();
        try {
            app.toBoard(25);
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            app.set("pageIndex", 24);
            ((int[]) app.get("counters"))[1] = 3;
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(4, ((int[]) app.get("counters"))[1]);
            assertEquals(0, app.get("pageIndex"));
        } finally {
            app.stop();
        }
    }

    /** 戻す takes back the stock turns made on the stock row (the pyramids' rules page), and is gone once a waste card is taken. */
    @Test
    public void pyramidTakesBackAStockTurn() {
        Running app = new Running();
        try {
            app.toBoard(21);
            int[] stock = (int[]) app.get("stockCards");
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(300);
            assertEquals("\u623b\u3059", app.get("leftLabel").toString());
            app.key(KeyEvent.KEYCODE_SOFT_LEFT);
            assertEquals(1, app.get("pageIndex"));
            // The waste's king is taken alone: nothing to take back after that.
            stock[0] = 0x1D;
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0, app.get("pageIndex"));
            assertEquals(23, app.get("stockCount"));
            Running.run(300);
            assertEquals("", app.get("leftLabel").toString());
            app.key(KeyEvent.KEYCODE_SOFT_LEFT);
            assertEquals(0, app.get("pageIndex"));
        } finally {
            app.stop();
        }
    }

    /** A tap on the middle of a pyramid cell as the layout places it. */
    private static void tapCell(Running app, int col, int row) throws Exception {
        int x = (Integer) app.call("computeSlotX", col, row) + (Integer) app.get("cardWidth3") / 2;
        int y = (Integer) app.call("columnX6", row) + (Integer) app.get("cardHeight2") / 2;
        app.tapAt(x, y);
    }

}
