package jp.ralrerel.card;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Poker solitaire and the vs games: from the game list to the end of a deal, and their rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class PokerVsGamesTest {
    /** A drag across Poker solitaire's grid plays one card, on the cell it starts from. */
    @Test
    public void pokerDragPlaysOneCard() {
        Running app = new Running();
        try {
            app.toBoard(43);
            app.drag(60, 60, 200, 60);
            assertEquals(1, app.get("cardsDealt"));
        } finally {
            app.stop();
        }
    }

    /** A row whose pair lies apart (5, 9, K, 9, 2) is scored as the pair once its last card is played. */
    @Test
    public void pokerRowIsScoredSorted() {
        Running app = new Running();
        try {
            app.toBoard(43);
            int[][] board = (int[][]) app.get("board");
            int[] stock = (int[]) app.get("stockCards");
            board[2][0] = 0x15;
            board[2][1] = 0x29;
            board[2][3] = 0x39;
            board[2][4] = 0x22;
            stock[(Integer) app.get("stockCount") - 1] = 0x4D;
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0x4D, board[2][2]);
            assertEquals(((int[]) app.get("handPayouts"))[0], ((int[]) app.get("lineScores"))[2]);
        } finally {
            app.stop();
        }
    }

    /** Poker solitaire chosen in the list, played by keys until the 25 cells are full, and scored. */
    @Test
    public void pokerIsPlayedToItsScore() {
        Running app = new Running().toTitleMenu();
        try {
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(1, 10000));
            for (int i = 0; i < 3; i++) {
                app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            }
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(101, 10000));
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(103, 10000));
            assertEquals(43, app.get("gameType"));
            // The cursor starts in the middle cell; each row is filled left to right with wrap, then down.
            for (int row = 0; row < 5; row++) {
                app.key(KeyEvent.KEYCODE_DPAD_CENTER);
                for (int col = 0; col < 4; col++) {
                    app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
                    app.key(KeyEvent.KEYCODE_DPAD_CENTER);
                }
                app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            }
            assertEquals(25, app.get("cardsDealt"));
            Set<Integer> cards = new HashSet<>();
            int[][] board = (int[][]) app.get("board");
            for (int[] row : java.util.Arrays.copyOf(board, 5)) {
                for (int col = 0; col < 5; col++) {
                    assertTrue("a card of the 52: " + row[col], 1 <= (row[col] & 0xf) && (row[col] & 0xf) <= 13 && 1 <= row[col] >> 4 && row[col] >> 4 <= 4);
                    cards.add(row[col]);
                }
            }
            assertEquals(25, cards.size());
            int sum = 0;
            for (int score : (int[]) app.get("lineScores")) {
                sum += score;
            }
            assertEquals(sum, app.get("scoreTotal"));
            assertEquals(sum, ((int[]) app.get("bestScores"))[43]);
        } finally {
            app.stop();
        }
    }

    /** Each line of five is paid by its hand as the hand table lists it. */
    @Test
    public void pokerHandsArePaidByTheTable() throws Exception {
        Running app = stopped();
        try {
            int[][] hands = {
                {0x12, 0x22, 0x35, 0x47, 0x19}, {0x12, 0x22, 0x35, 0x45, 0x19}, {0x12, 0x22, 0x32, 0x45, 0x19},
                {0x12, 0x15, 0x17, 0x19, 0x1B}, {0x15, 0x26, 0x37, 0x48, 0x19}, {0x11, 0x2A, 0x3B, 0x4C, 0x1D},
                {0x12, 0x22, 0x32, 0x45, 0x15}, {0x12, 0x22, 0x32, 0x42, 0x15}, {0x35, 0x36, 0x37, 0x38, 0x39},
                {0x21, 0x2A, 0x2B, 0x2C, 0x2D}, {0x11, 0x23, 0x35, 0x47, 0x19}};
            int[] paid = {2, 5, 10, 20, 25, 25, 30, 45, 75, 100, 0};
            for (int i = 0; i < hands.length; i++) {
                call(app, "checkLine", new Class<?>[] {int[].class, int.class}, hands[i].clone(), 0);
                assertEquals("hand " + i, paid[i], ((int[]) app.get("lineScores"))[0]);
            }
        } finally {
            app.stop();
        }
    }

    /** The deals draw from the 52 cards: poker's stock holds each once, vs speed gives red to the player and black to the computer. */
    @Test
    public void dealsUseTheFiftyTwoCards() throws Exception {
        Running app = stopped();
        try {
            app.set("gameType", 43);
            call(app, "initLayout6", new Class<?>[0]);
            call(app, "newGame2", new Class<?>[0]);
            int[] stock = (int[]) app.get("stockCards");
            Set<Integer> cards = new HashSet<>();
            for (int i = 0; i < 52; i++) {
                assertTrue(1 <= (stock[i] & 0xf) && (stock[i] & 0xf) <= 13 && 1 <= stock[i] >> 4 && stock[i] >> 4 <= 4);
                cards.add(stock[i]);
            }
            assertEquals(52, cards.size());
            assertEquals(0, app.get("cardsDealt"));

            app.set("gameType", 71);
            call(app, "startNewGame2", new Class<?>[0]);
            int[][] hands = (int[][]) app.get("layouts");
            int[][] piles = (int[][]) app.get("tableau");
            cards.clear();
            for (int side = 0; side < 2; side++) {
                for (int i = 0; i < 26; i++) {
                    int card = i < 4 ? hands[side][i] : piles[side][i - 4];
                    int suit = card >> 4;
                    assertTrue("side " + side + " card " + card, side == 0 ? suit == 1 || suit == 2 : suit == 3 || suit == 4);
                    cards.add(card);
                }
            }
            assertEquals(52, cards.size());
            assertEquals(22, ((int[]) app.get("stockCounts"))[1]);
        } finally {
            app.stop();
        }
    }

    /** vs Concentration deals 14 pairs face down; the computer takes a pair it remembers and hides what it missed. */
    @Test
    public void theComputerTakesARememberedPair() throws Exception {
        Running app = stopped();
        try {
            app.set("gameType", 73);
            call(app, "initLayout8", new Class<?>[0]);
            call(app, "loadImages4", new Class<?>[0]);
            call(app, "resetGame6", new Class<?>[0]);
            int[][] board = (int[][]) app.get("board");
            int[] ranks = new int[16];
            int firstX = -1, firstY = -1, secondX = -1, secondY = -1;
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 7; x++) {
                    assertTrue("face down", (board[y][x] & 0x100) != 0);
                    ranks[board[y][x] & 0xf]++;
                    if (firstX == -1 && (board[y][x] & 0xf) == 1) {
                        firstX = x;
                        firstY = y;
                    } else if ((board[y][x] & 0xf) == 1) {
                        secondX = x;
                        secondY = y;
                    }
                }
            }
            for (int rank = 0; rank <= 13; rank++) {
                assertEquals("rank " + rank, 2, ranks[rank]);
            }
            assertEquals(28, app.get("cardsLeft"));
            call(app, "enqueueSlot", new Class<?>[] {int.class, int.class}, firstX, firstY);
            call(app, "enqueueSlot", new Class<?>[] {int.class, int.class}, secondX, secondY);
            call(app, "playAiTurn", new Class<?>[0]);
            assertEquals(0, board[firstY][firstX]);
            assertEquals(0, board[secondY][secondX]);
            int lost = (Integer) app.get("lossCount");
            assertTrue(lost >= 1);
            assertEquals(28 - 2 * lost, app.get("cardsLeft"));
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 7; x++) {
                    assertTrue("hidden again or taken", board[y][x] == 0 || (board[y][x] & 0x100) != 0);
                }
            }
            assertEquals(Boolean.FALSE, app.get("aiTurn"));
        } finally {
            app.stop();
        }
    }

    /** Concentration chosen in the list: a tap on a face-down card of its 7 by 4 grid turns it up. */
    @Test
    public void concentrationTurnsATappedCard() {
        Running app = new Running().toTitleMenu();
        try {
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(1, 10000));
            app.set("menuPage", 12);
            app.key(KeyEvent.KEYCODE_1);
            assertTrue(app.until(101, 10000));
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(103, 10000));
            assertEquals(39, app.get("gameType"));
            int[][] board = (int[][]) app.get("board");
            assertTrue("face down", (board[1][3] & 0x100) != 0);
            int step = (Integer) app.get("gridStep");
            app.tapAt((Integer) app.get("gridX") + 3 * step + 10, (Integer) app.get("gridTop") + (Integer) app.get("cardHeight") + 12);
            assertEquals(3, app.get("curX"));
            assertEquals(1, app.get("curY"));
            assertEquals("turned up", 0, board[1][3] & 0x100);
        } finally {
            app.stop();
        }
    }

    /** Concentration takes a pair of equal ranks (30 points less the misses) and turns a miss face down again. */
    @Test
    public void concentrationTakesPairsAndHidesMisses() throws Exception {
        Running app = stopped();
        try {
            app.set("gameType", 39);
            call(app, "initLayout8", new Class<?>[0]);
            call(app, "loadImages4", new Class<?>[0]);
            call(app, "resetGame4", new Class<?>[0]);
            int[][] board = (int[][]) app.get("board");
            int other = 1;
            while ((board[0][other] & 0xf) == (board[0][0] & 0xf)) {
                other++;
            }
            pick(app, 0, 0);
            pick(app, other, 0);
            assertTrue("a miss is face down again", (board[0][0] & 0x100) != 0 && (board[0][other] & 0x100) != 0);
            assertEquals(1, app.get("mismatches"));
            int pairX = -1, pairY = -1;
            for (int i = 1; i < 28 && pairX == -1; i++) {
                if ((board[i / 7][i % 7] & 0xf) == (board[0][0] & 0xf)) {
                    pairX = i % 7;
                    pairY = i / 7;
                }
            }
            pick(app, 0, 0);
            pick(app, pairX, pairY);
            assertEquals(0, board[0][0]);
            assertEquals(0, board[pairY][pairX]);
            assertEquals(26, app.get("cardsLeft"));
            assertEquals(29, app.get("scoreTotal"));
        } finally {
            app.stop();
        }
    }

    /** Turning Concentration's second card redraws its own board: no other screen's text (配置ID's value) is left past its right edge. */
    @Test
    public void concentrationsSecondCardRedrawsItsOwnBoard() {
        Running app = new Running();
        try {
            app.toBoard(39);
            app.set("lifeLimit", 99999);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            int lit = 0;
            for (int y = 84; y < 110; y++) {
                for (int x = 241; x < 246; x++) {
                    lit += (app.pixel(x, y) & 0xff) > 128 ? 1 : 0;
                }
            }
            assertEquals("right of the board", 0, lit);
        } finally {
            app.stop();
        }
    }

    /** vs Concentration's end message stands on its two lines inside its box, whose frame leaves room for both. */
    @Test
    public void theEndMessageOfVsConcentrationHoldsItsTwoLines() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(72);
            app.call("finishRound");
            Running.run(300);
            String message = "勝負終わりです。\n記録は、0 でした。";
            int left = (240 - ((Integer) app.call("measureText2", message) + 24)) / 2;
            // The box's top and bottom frame rows, in a column of the box where no text stands.
            int top = -1, bottom = -1;
            for (int y = 60; y < 180; y++) {
                if (grey(app.pixel(left + 6, y)) >= 0xc0) {
                    top = top == -1 ? y : top;
                    bottom = y;
                }
            }
            assertTrue("box " + top + ".." + bottom, bottom - top >= 2 * 16 + 8);
            // White text on the second line (16 px below the first, which starts 8 px into the box).
            boolean second = false;
            for (int y = top + 8 + 16; y < top + 8 + 28; y++) {
                for (int x = left + 12; x < 240 - left - 12; x++) {
                    second |= grey(app.pixel(x, y)) >= 0xe0;
                }
            }
            assertTrue("the second line", second);
        } finally {
            app.stop();
        }
    }

    /** The grey level of a screen pixel (0 for any colour that is not grey). */
    private static int grey(int colour) {
        int r = colour >> 16 & 0xff;
        return r == (colour >> 8 & 0xff) && r == (colour & 0xff) ? r : 0;
    }

    private static void pick(Running app, int x, int y) throws Exception {
        app.set("curX", x);
        app.set("curY", y);
        call(app, "handleNavigation", new Class<?>[] {int.class}, 1);
    }

    private static Running stopped() {
        Running app = new Running();
        app.until(0, 15000);
        app.stop();
        return app;
    }

    private static void call(Running app, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = AppHolder.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(app.view, args);
    }

    /**
     * Concentration shows a miss's second card face up before both turn down again, and takes a
     * pair of equal ranks for 30 points less the misses, which its score shows.
     */
    @Test
    public void concentrationShowsAMissTakesPairsAndScores() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(39);
            int[][] board = (int[][]) app.get("board");
            int other = 1;
            while ((board[0][other] & 0xf) == (board[0][0] & 0xf)) {
                other++;
            }
            int score = scoreDigits(app);
            pickByKey(app, 0, 0);
            pickByKey(app, other, 0);
            assertTrue("the second card shown", isFaceUp(app, other, 0));
            for (int wait = 0; wait < 100 && ((board[0][0] & board[0][other] & 0x100) == 0 || isFaceUp(app, other, 0)); wait++) {
                Running.run(100);
            }
            assertTrue("a miss is face down again", (board[0][0] & 0x100) != 0 && (board[0][other] & 0x100) != 0);
            assertFalse(isFaceUp(app, other, 0));
            assertEquals(1, app.get("mismatches"));
            int pairX = -1, pairY = -1;
            for (int i = 1; i < 28 && pairX == -1; i++) {
                if ((board[i / 7][i % 7] & 0xf) == (board[0][0] & 0xf)) {
                    pairX = i % 7;
                    pairY = i / 7;
                }
            }
            pickByKey(app, 0, 0);
            pickByKey(app, pairX, pairY);
            for (int wait = 0; wait < 100 && (board[pairY][pairX] != 0 || score == scoreDigits(app)); wait++) {
                Running.run(100);
            }
            assertEquals(0, board[0][0]);
            assertEquals(0, board[pairY][pairX]);
            assertEquals(26, app.get("cardsLeft"));
            assertEquals(29, app.get("scoreTotal"));
            assertTrue("the score shown", score != scoreDigits(app));
        } finally {
            app.stop();
        }
    }

    /** vs Concentration shows the player's missed second card face up, and its top bar (the clock and the pairs) stands through the computer's turn. */
    @Test
    public void vsConcentrationShowsAMissAndKeepsItsTopBarOnTheComputersTurn() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(72);
            int[][] board = (int[][]) app.get("board");
            int other = 1;
            while ((board[0][other] & 0xf) == (board[0][0] & 0xf)) {
                other++;
            }
            pickByKey(app, 0, 0);
            pickByKey(app, other, 0);
            assertTrue("the second card shown", isFaceUp(app, other, 0));
            long end = System.currentTimeMillis() + 5000;
            while (!(Boolean) app.get("aiTurn") && System.currentTimeMillis() < end) {
                Running.run(10);
            }
            Running.run(800);
            assertEquals(Boolean.TRUE, app.get("aiTurn"));
            int lit = 0;
            for (int x = 4; x < 64; x++) {
                for (int y = 2; y < 16; y++) {
                    lit += grey(app.pixel(x, y)) >= 0xc0 ? 1 : 0;
                }
            }
            assertTrue("the clock shown", lit > 0);
        } finally {
            app.stop();
        }
    }

    private static void pickByKey(Running app, int x, int y) {
        app.set("curX", x);
        app.set("curY", y);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** A card face (white, or peach under the cursor; a back is yellow) near the lower left of a Concentration cell. */
    private static boolean isFaceUp(Running app, int x, int y) throws Exception {
        int pixel = app.pixel((Integer) app.call("gridCellX", x, y) + 3,
                (Integer) app.call("gridCellY", x, y) + (Integer) app.get("cardHeight") - 4);
        return (pixel & 0xff) > 140;
    }

    /** The pixels of the score's digits at the right of the top bar. */
    private static int scoreDigits(Running app) {
        int sum = 0;
        for (int x = 200; x < 240; x++) {
            for (int y = 2; y < 15; y++) {
                sum = sum * 31 + app.pixel(x, y);
            }
        }
        return sum;
    }

    /** The 25th card shows on its cell with the key (or tap) that plays it, not a key later. */
    @Test
    public void pokerShowsTheLastCardPlayed() {
        Running app = new Running();
        try {
            app.toBoard(43);
            int[][] board = (int[][]) app.get("board");
            for (int i = 0; i < 24; i++) {
                board[i / 5][i % 5] = 0x11 + (i / 13) * 0x10 + i % 13;
            }
            app.set("cardsDealt", 24);
            app.set("cursorCol", 4);
            app.set("cursorRow", 4);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.isCardFace((Integer) app.get("gridLeft") + 4 * (Integer) app.get("columnPitch"),
                    (Integer) app.get("gridTop") + 4 * (Integer) app.get("rowPitch")));
        } finally {
            app.stop();
        }
    }

    /** A tap on Poker solitaire's last cell plays the card there. */
    @Test
    public void pokerTapPlaysOnTheTappedCell() {
        Running app = new Running();
        try {
            app.toBoard(43);
            app.tapAt((Integer) app.get("gridLeft") + 4 * (Integer) app.get("columnPitch") + 10,
                    (Integer) app.get("gridTop") + 4 * (Integer) app.get("rowPitch") + 10);
            assertEquals(1, app.get("cardsDealt"));
            assertTrue(((int[][]) app.get("board"))[4][4] != 0);
        } finally {
            app.stop();
        }
    }
}
