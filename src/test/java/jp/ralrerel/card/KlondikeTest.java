package jp.ralrerel.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The Klondike group and FreeCell: played by keys and taps from the list, the group's move rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class KlondikeTest {
    /** クロンダイク's clock, at the top right of its board, runs while the board stands. */
    @Test
    public void klondikeClockRuns() {
        Running app = new Running();
        try {
            app.toBoard(44);
            int before = clock(app);
            Running.run(2200);
            assertTrue(before != clock(app));
        } finally {
            app.stop();
        }
    }

    /** The pixels of the clock's digits (0:00:00) at the top right of the board. */
    private static int clock(Running app) {
        int sum = 0;
        for (int i = 0; i < 70; i++) {
            for (int j = 0; j < 12; j++) {
                sum = sum * 31 + app.pixel(168 + i, 3 + j);
            }
        }
        return sum;
    }

    @Test
    public void klondikeFromTheListIsDrawnPlayedByKeysAndTapsAndCleared() {
        Running app = new Running();
        try {
            app.toTitleMenu();
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue("the game list", app.until(1, 10000));
            // クロンダイク（ノーマル） is the first row of the first page.
            app.set("menuPage", 0);
            app.key(KeyEvent.KEYCODE_1);
            assertTrue("its rules", app.until(101, 10000));
            assertEquals(44, app.get("gameType"));
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue("the board", app.until(103, 10000));
            // Three cards left: a black queen on a pile of its own, two kings.
            int[][] tableau = (int[][]) app.get("tableau");
            int[][] foundations = (int[][]) app.get("foundations");
            for (int[] pile : tableau) {
                java.util.Arrays.fill(pile, 0);
            }
            foundations[0] = new int[] {0x1C, 0x2D, 0x3B, 0x4D};
            tableau[0][0] = 0x1D;
            tableau[1][0] = 0x3C;
            tableau[2][0] = 0x3D;
            app.set("stockCount", 0);
            app.set("cardsRemaining", 3);
            app.set("cursorCol", 1);
            // Keys: pick up the queen, step left, put it on the red king.
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertArrayEquals(new int[] {0x1D, 0x3C, 0}, java.util.Arrays.copyOf(tableau[0], 3));
            assertEquals(0, tableau[1][0]);
            // A double tap on the queen (within the 300 ms window timer 2 keeps) sends it home.
            int x = (Integer) app.get("tableauX") + 8;
            int y = (Integer) app.get("tableauY") + (Integer) app.get("faceUpStep") + 10;
            doubleTap(app, x, y);
            assertEquals(0x3C, foundations[0][2]);
            // A double press sends each king home.
            app.set("cursorCol", 0);
            doublePress(app);
            app.set("cursorCol", 2);
            doublePress(app);
            Running.run(500);
            assertEquals(0x3D, foundations[0][2]);
            assertEquals(1, ((int[]) app.get("wins"))[44]);
            int score = (Integer) app.get("scoreTotal");
            assertTrue("score from the time " + score, 9000 < score && score <= 10000);
        } finally {
            app.stop();
        }
    }

    /** The key cursor (the yellow mark) stands at the lower right of the second pile's open card after a key. */
    @Test
    public void klondikeKeyCursorStandsOnThePilesTopCard() {
        Running app = new Running();
        try {
            app.toBoard(44);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            Running.run(300);
            assertEquals(1, app.get("cursorCol"));
            int x = (Integer) app.get("tableauX") + (Integer) app.get("columnStep") + (Integer) app.get("cardWidth3") - 7;
            int y = (Integer) app.get("tableauY") + (Integer) app.get("faceDownStep") + (Integer) app.get("cardHeight2") - 7;
            int c = app.pixel(x, y);
            assertTrue("yellow at " + x + "," + y, android.graphics.Color.red(c) > 200 && android.graphics.Color.green(c) > 200 && android.graphics.Color.blue(c) < 100);
        } finally {
            app.stop();
        }
    }

    @Test
    public void game64KeysStepOverTheEmptiedReserveSlotsOntoTheFoundations() {
        Running app = new Running();
        try {
            app.toBoard(64);
            // The first reserve card is played away: left from the second goes on to the last
            // foundation (33), and right from there back to the second card (41).
            ((int[]) app.get("stockCards"))[0] = 0;
            app.set("cursorCol", 41);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals(33, app.get("cursorCol"));
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(41, app.get("cursorCol"));
        } finally {
            app.stop();
        }
    }

    @Test
    public void klondikeWasteShowsPicksAndPlaysItsTopCardAndTheStockRecycles() throws Exception {
        Running app = new Running();
        try {
            // クロンダイク（ハード） turns three cards a page.
            app.toBoard(45);
            int[] stock = (int[]) app.get("stockCards");
            int[][] foundations = (int[][]) app.get("foundations");
            int[] page = {0x13, 0x12, 0x11, 0x21, 0x31, 0x41};
            System.arraycopy(page, 0, stock, 0, 6);
            int seventh = stock[6];
            app.set("cursorCol", 20);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.set("cursorCol", 21);
            doublePress(app);
            app.set("cursorCol", 20);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.set("cursorCol", 21);
            for (int i = 0; i < 3; i++) {
                doublePress(app);
            }
            // The second page is gone: the waste's top is the first page's 2 left under it.
            assertEquals(0x12, app.call("cardAtPosition", 21));
            doublePress(app);
            assertEquals(0x12, foundations[0][0]);
            // The 3 under it is shown picked, then goes up.
            int x = (Integer) app.get("wasteX") + 3;
            int y = (Integer) app.get("wasteY") + 30;
            int before = app.pixel(x, y);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(true, app.get("selecting"));
            assertTrue("the pick is marked", before != app.pixel(x, y));
            app.set("cursorCol", 30);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0x13, foundations[0][0]);
            // The stock turns through its 24 cards and is turned over without the played ones.
            app.set("cursorCol", 20);
            for (int i = 2; i <= 8; i++) {
                app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            }
            assertEquals(0, app.get("pageIndex"));
            assertEquals(18, app.get("stockCount"));
            assertEquals(seventh, stock[0]);
        } finally {
            app.stop();
        }
    }

    @Test
    public void klondikeCardPickedByTapIsDraggedOntoAnotherPile() {
        Running app = new Running();
        try {
            app.toBoard(44);
            int[][] tableau = (int[][]) app.get("tableau");
            for (int[] pile : tableau) {
                java.util.Arrays.fill(pile, 0);
            }
            // A red king on pile 0, a black queen on pile 1.
            tableau[0][0] = 0x1D;
            tableau[1][0] = 0x3C;
            int y = (Integer) app.get("tableauY") + 10;
            int x0 = (Integer) app.get("tableauX") + 8;
            int x1 = x0 + (Integer) app.get("columnStep");
            // A tap picks the queen up; dragged from there, she goes where the finger lets go.
            app.tapAt(x1, y);
            assertEquals(true, app.get("selecting"));
            app.drag(x1, y, x0, y);
            assertEquals(0x1D, tableau[0][0]);
            assertEquals(0x3C, tableau[0][1]);
            assertEquals(0, tableau[1][0]);
        } finally {
            app.stop();
        }
    }

    private static void doublePress(Running app) {
        for (int i = 0; i < 2; i++) {
            app.card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            Running.run(30);
            app.card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            Running.run(60);
        }
        Running.run(300);
    }

    @Test
    public void game68PlaysItsStockAndWasteByKeysToTheClear() {
        Running app = new Running();
        try {
            app.toBoard(68);
            int[][] tableau = (int[][]) app.get("tableau");
            int[] stock = (int[]) app.get("stockCards");
            int[][] foundations = (int[][]) app.get("foundations");
            assertEquals(49, app.get("stockCount"));
            // The stock's card is picked and dropped on the waste (right): one card turns.
            app.set("cursorCol", 20);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(1, app.get("pageIndex"));
            // The waste's 4 goes up onto the 5 of its suit in pile 1, the stock's 4 onto pile 2.
            stock[0] = 0x24;
            stock[1] = 0x34;
            tableau[1][1] = 0x25;
            tableau[2][2] = 0x35;
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0x24, tableau[1][2]);
            app.set("cursorCol", 20);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0x34, tableau[2][3]);
            assertEquals(47, app.get("stockCount"));
            // A double press sends the stock's ace home; the last card home clears the game.
            stock[0] = 0x11;
            app.set("cardsRemaining", 1);
            app.set("cursorCol", 20);
            doublePress(app);
            assertEquals(0x11, foundations[0][0]);
            assertEquals(1, ((int[]) app.get("wins"))[68]);
        } finally {
            app.stop();
        }
    }

    /** 40人の盗賊: * marks a card that goes onto the top of any of the ten piles, the last one too. */
    @Test
    public void game68HintMarksACardForItsLastPile() {
        Running app = new Running();
        try {
            app.toBoard(68);
            int[][] tableau = (int[][]) app.get("tableau");
            for (int pile = 0; pile < 10; pile++) {
                java.util.Arrays.fill(tableau[pile], 0);
                tableau[pile][0] = 0x1D;
            }
            // A five whose only place is on the six of its suit in pile 9; kings go nowhere.
            tableau[0][0] = 0x25;
            tableau[9][0] = 0x26;
            app.key(KeyEvent.KEYCODE_STAR);
            int x = (Integer) app.get("tableauX") + 3;
            int y = (Integer) app.get("tableauY") + (Integer) app.get("cardHeight2") - 4;
            int step = (Integer) app.get("columnStep");
            assertTrue("the five marked", app.pixel(x, y) != app.pixel(x + step, y));
            assertEquals("a king not", app.pixel(x + step, y), app.pixel(x + 9 * step, y));
        } finally {
            app.stop();
        }
    }

    /** 40人の盗賊: * marks a card that goes onto a foundation of either row, the second row too. */
    @Test
    public void game68HintMarksACardForAFoundation() {
        Running app = new Running();
        try {
            app.toBoard(68);
            int[][] tableau = (int[][]) app.get("tableau");
            for (int pile = 0; pile < 10; pile++) {
                java.util.Arrays.fill(tableau[pile], 0);
                tableau[pile][0] = 0x1D;
            }
            // A two whose only place is on its ace, the last foundation of the second row.
            tableau[0][0] = 0x22;
            ((int[][]) app.get("foundations"))[1][3] = 0x21;
            app.key(KeyEvent.KEYCODE_STAR);
            int x = (Integer) app.get("tableauX") + 3;
            int y = (Integer) app.get("tableauY") + (Integer) app.get("cardHeight2") - 4;
            int step = (Integer) app.get("columnStep");
            assertTrue("the two marked", app.pixel(x, y) != app.pixel(x + step, y));
        } finally {
            app.stop();
        }
    }

    /** Two taps at a board point, as tapAt places them, close enough to count as a double tap. */
    private static void doubleTap(Running app, int x, int y) {
        float scale = (Float) app.get("scale");
        float sx = (Integer) app.get("camX") + ((Integer) app.get("offsetX") + x) * scale;
        float sy = (Integer) app.get("camY") + ((Integer) app.get("offsetY") + y + 2) * scale;
        for (int i = 0; i < 2; i++) {
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                long now = SystemClock.uptimeMillis();
                MotionEvent event = MotionEvent.obtain(now, now, action, sx, sy, 0);
                app.card.dispatchTouchEvent(event);
                event.recycle();
                Running.run(40);
            }
        }
        Running.run(300);
    }

    @Test
    public void freeCellTakesTapsOnItsPilesAndCells() {
        Running app = new Running();
        try {
            app.toTitleMenu();
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(1, 10000));
            app.set("menuPage", 5);
            app.key(KeyEvent.KEYCODE_2);
            assertTrue(app.until(101, 10000));
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(103, 10000));
            int[][] tableau = (int[][]) app.get("tableau");
            int[] cells = (int[]) app.get("stockCards");
            // A tap on pile 2 picks its last card up, a tap on free cell 1 puts it there.
            int top = tableau[2][6];
            int pileX = (Integer) app.get("originX") + (Integer) app.get("columnSpacing") * 2 + 8;
            app.tapAt(pileX, (Integer) app.get("originY2") + 8);
            assertEquals(true, app.get("holding"));
            app.tapAt((Integer) app.get("originX") + (Integer) app.get("columnSpacing") + 8, (Integer) app.get("originY") + 8);
            assertEquals(top, cells[1]);
            assertEquals(0, tableau[2][6]);
        } finally {
            app.stop();
        }
    }

    /** FreeCell: a run longer than the free spaces allow stays where it is under the message; with room it moves. */
    @Test
    public void freeCellMovesARunOnlyAsLongAsTheFreeSpacesAllow() {
        Running app = new Running();
        try {
            app.toBoard(3);
            int[][] tableau = (int[][]) app.get("tableau");
            int[] cells = (int[]) app.get("stockCards");
            for (int pile = 0; pile < 8; pile++) {
                java.util.Arrays.fill(tableau[pile], 0);
                tableau[pile][0] = 0x21 + pile;
            }
            // A black 8, red 7, black 6 run onto a red 9, every cell taken: only one card may go.
            tableau[0][0] = 0x18;
            tableau[0][1] = 0x37;
            tableau[0][2] = 0x26;
            tableau[1][0] = 0x39;
            for (int cell = 0; cell < 4; cell++) {
                cells[cell] = 0x41 + cell;
            }
            int y = (Integer) app.get("originY2") + 8;
            int x0 = (Integer) app.get("originX") + 8;
            int x1 = x0 + (Integer) app.get("columnSpacing");
            app.tapAt(x0, y);
            int felt = app.pixel(100, 118);
            app.tapAt(x1, y);
            assertTrue("空スペース数が足りません over the board", felt != app.pixel(100, 118));
            assertEquals(0x26, tableau[0][2]);
            assertEquals(0, tableau[1][1]);
            Running.run(1200);
            // Two free cells let the three cards go.
            cells[0] = 112;
            cells[1] = 112;
            app.tapAt(x0, y);
            app.tapAt(x1, y);
            assertEquals(0, tableau[0][0]);
            assertArrayEquals(new int[] {0x39, 0x18, 0x37, 0x26}, java.util.Arrays.copyOf(tableau[1], 4));
            // A two picked up goes onto its ace by keys: up to the cells, right to the foundation.
            int[] foundations = (int[]) app.get("foundationTops");
            foundations[1] = 0x21;
            tableau[2][0] = 0x22;
            app.tapAt(x0 + 2 * (Integer) app.get("columnSpacing"), y);
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            for (int i = 0; i < 8 && (Integer) app.get("targetSlot") != 5; i++) {
                app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            }
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0x22, foundations[1]);
            assertEquals(0, tableau[2][0]);
        } finally {
            app.stop();
        }
    }

    /** FreeCell: onto an empty pile a run moves as many cards as there are free spaces, that pile counted. */
    @Test
    public void freeCellMovesOntoAnEmptyPileAsManyCardsAsFreeSpaces() {
        Running app = new Running();
        try {
            app.toBoard(3);
            int[][] tableau = (int[][]) app.get("tableau");
            int[] cells = (int[]) app.get("stockCards");
            for (int pile = 0; pile < 8; pile++) {
                java.util.Arrays.fill(tableau[pile], 0);
                tableau[pile][0] = pile < 7 ? 0x21 + pile : 0;
            }
            // A black 8, red 7, black 6 run; one free cell and the empty pile 7: two cards go.
            tableau[0][0] = 0x18;
            tableau[0][1] = 0x37;
            tableau[0][2] = 0x26;
            for (int cell = 0; cell < 3; cell++) {
                cells[cell] = 0x41 + cell;
            }
            cells[3] = 112;
            int y = (Integer) app.get("originY2") + 8;
            int x0 = (Integer) app.get("originX") + 8;
            app.tapAt(x0, y);
            app.tapAt(x0 + 7 * (Integer) app.get("columnSpacing"), y);
            assertArrayEquals(new int[] {0x18, 0}, java.util.Arrays.copyOf(tableau[0], 2));
            assertArrayEquals(new int[] {0x37, 0x26, 0}, java.util.Arrays.copyOf(tableau[7], 3));
        } finally {
            app.stop();
        }
    }

    private static Object call(AppHolder view, String name, Object... args) throws Exception {
        for (Method method : AppHolder.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(view, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object field(AppHolder view, String name, Object value) throws Exception {
        Field field = AppHolder.class.getDeclaredField(name);
        field.setAccessible(true);
        if (value != null) {
            field.set(view, value);
        }
        return field.get(view);
    }

    /** Picks up pile from (its run marked from index) and presses select on pile to; returns pile to. */
    private static int[] move(AppHolder view, int from, int index, int to) throws Exception {
        field(view, "cursorCol", from);
        field(view, "selecting", false);
        call(view, "handleSelect", false);
        field(view, "dragging33", index);
        field(view, "cursorCol", to);
        call(view, "handleSelect", false);
        return java.util.Arrays.copyOf(((int[][]) field(view, "tableau", null))[to], 3);
    }

    @Test(timeout = 20000)
    public void klondikeGroupMovesOntoPilesAndFoundationsByTheGamesRule() throws Exception {
        AppHolder view = new AppHolder(RuntimeEnvironment.getApplication());
        field(view, "gameType", 44);
        call(view, "setupLayout2");
        int[][] tableau = (int[][]) field(view, "tableau", null);
        int[][] foundations = (int[][]) field(view, "foundations", null);
        field(view, "cardsRemaining", 52);
        // Klondike: a black 9 (suit 3) goes on a red 10 (suit 1), a red 9 (suit 2) does not; an
        // empty pile takes a king only; a face-down card under the run is turned up.
        tableau[0] = new int[] {0x11A, 0x39, 0, 0};
        tableau[1] = new int[] {0x1A, 0, 0, 0};
        tableau[2] = new int[] {0x29, 0, 0, 0};
        tableau[3] = new int[] {0x2C, 0, 0, 0};
        tableau[4] = new int[] {0x4D, 0, 0, 0};
        tableau[5] = new int[] {0, 0, 0, 0};
        assertArrayEquals(new int[] {0x1A, 0, 0}, move(view, 2, 0, 1));
        assertArrayEquals(new int[] {0x1A, 0x39, 0}, move(view, 0, 1, 1));
        assertEquals(0x1A, tableau[0][0]);
        assertArrayEquals(new int[] {0, 0, 0}, move(view, 3, 0, 5));
        assertArrayEquals(new int[] {0x4D, 0, 0}, move(view, 4, 0, 5));
        // Foundations: an ace on an empty one, then the two of its suit; not a two of another suit.
        tableau[6] = new int[] {0x31, 0, 0, 0};
        tableau[7] = new int[] {0x32, 0x22, 0, 0};
        field(view, "activeColumn", 6);
        field(view, "cursorCol", 6);
        call(view, "autoPlaceCard2");
        field(view, "activeColumn", 7);
        call(view, "autoPlaceCard2");
        assertEquals(0x22, tableau[7][1]);
        tableau[7][1] = 0;
        call(view, "autoPlaceCard2");
        assertEquals(0, tableau[7][0]);
        assertTrue(java.util.Arrays.stream(foundations[0]).anyMatch(card -> card == 0x32));
        assertEquals(50, field(view, "cardsRemaining", null));
        // Scorpion: the same suit only, and any face-up card moves with the cards on it.
        field(view, "gameType", 78);
        call(view, "setupLayout2");
        tableau[0] = new int[] {0x25, 0x37, 0x12, 0};
        tableau[1] = new int[] {0x38, 0, 0, 0};
        tableau[2] = new int[] {0x26, 0, 0, 0};
        assertArrayEquals(new int[] {0x38, 0x37, 0x12}, move(view, 0, 1, 1));
        assertArrayEquals(new int[] {0x26, 0x25, 0}, move(view, 0, 0, 2));
        // Its clear: the four suits each in one run from the king down.
        for (int pile = 0; pile < 7; pile++) {
            tableau[pile] = new int[60];
        }
        for (int suit = 1; suit <= 4; suit++) {
            for (int rank = 13; rank >= 1; rank--) {
                tableau[suit - 1][13 - rank] = suit << 4 | rank;
            }
        }
        assertEquals(4, call(view, "suitRuns44"));
        tableau[3][12] = 0x11;
        assertEquals(3, call(view, "suitRuns44"));
    }

    /** スコーピオン: a double tap on a pile sends it onto the one pile whose top takes its card. */
    @Test
    public void scorpionDoubleTapMovesThePileOntoTheOnePileThatTakesIt() {
        Running app = new Running();
        try {
            app.toBoard(78);
            int[][] tableau = (int[][]) app.get("tableau");
            for (int[] pile : tableau) {
                java.util.Arrays.fill(pile, 0);
            }
            tableau[0][0] = 0x19;
            tableau[0][1] = 0x27;
            tableau[3][0] = 0x1A;
            doubleTap(app, (Integer) app.get("tableauX") + 8, (Integer) app.get("tableauY") + 10);
            assertArrayEquals(new int[] {0x1A, 0x19, 0x27}, java.util.Arrays.copyOf(tableau[3], 3));
            assertEquals(0, tableau[0][0]);
        } finally {
            app.stop();
        }
    }

    /** 40人の盗賊: a double press on a stock card that no foundation takes sends it to the waste. */
    @Test
    public void game68DoublePressDiscardsAStockCardNoFoundationTakes() {
        Running app = new Running();
        try {
            app.toBoard(68);
            ((int[]) app.get("stockCards"))[0] = 0x28;
            app.set("cursorCol", 20);
            doublePress(app);
            assertEquals(1, app.get("pageIndex"));
        } finally {
            app.stop();
        }
    }
}
