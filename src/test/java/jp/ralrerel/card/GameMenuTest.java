package jp.ralrerel.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.KeyEvent;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The in-game menu on the board: its entries and the board keys that reach them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class GameMenuTest {
    /** Poker solitaire from the list by keys; the menu's save-and-title entry saves and shows the title, which continues it. */
    @Test
    public void theMenuSavesTheGameAndTheTitleContinuesIt() throws Exception {
        Running app = new Running().toTitleMenu();
        try {
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue("the game list", app.until(1, 10000));
            // Left from the first page wraps to the last (page 17); two more reach page 15, whose first row is poker.
            for (int i = 0; i < 3; i++) {
                app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            }
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue("the rules", app.until(101, 10000));
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue("the board", app.until(103, 10000));
            assertEquals(43, app.get("gameType"));
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(1, app.get("cardsDealt"));

            // 7 on the board opens the more-functions list; back returns to the board, drawn again where the list stood.
            app.key(KeyEvent.KEYCODE_7);
            assertEquals(107, app.state());
            int listLeft = (Integer) app.get("counter"), listTop = (Integer) app.get("frameB");
            assertEquals("the list's row band", Color.rgb(51, 51, 51), app.pixel(listLeft + 8, listTop + 8));
            app.key(KeyEvent.KEYCODE_BACK);
            assertEquals("back to the board", 103, app.state());
            assertFalse("no list left on the board", app.pixel(listLeft + 8, listTop + 8) == Color.rgb(51, 51, 51));

            File save = new File(app.card.getFilesDir(), "0.dat");
            byte[] before = Files.readAllBytes(save.toPath());
            app.key(KeyEvent.KEYCODE_BACK);
            // The menu stands in its box: a black panel (the rectangle setRect keeps) with a grey band behind each row.
            int left = (Integer) app.get("counter"), top = (Integer) app.get("frameB");
            assertEquals("the panel", Color.BLACK, app.pixel(left + 2, top + 8));
            assertEquals("a row's band", Color.rgb(51, 51, 51), app.pixel(left + 8, top + 8));
            // Six rows (hint and undo hidden): up twice from the first reaches 保存してタイトル.
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            assertEquals(4, app.get("animStep"));
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals("the title", 0, app.state());
            assertFalse("saved as suspended", Arrays.equals(before, Files.readAllBytes(save.toPath())));
            assertEquals(Boolean.TRUE, app.get("paused"));

            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals("continued", 103, app.state());
            assertEquals(1, app.get("cardsDealt"));
        } finally {
            app.stop();
        }
    }

    /** Menu keys: rows wrap, 1 and 4 on the board reach the new-deal entries, # saves and goes on. */
    @Test
    public void menuKeysAndBoardShortcuts() throws Exception {
        Running app = new Running();
        try {
            app.until(0, 15000);
            app.stop();
            app.set("gameType", 43);
            app.set("state", 106);
            app.set("animStep", 0);
            call(app, "updateState", 2);
            assertEquals("up from the first row wraps to the last", 5, app.get("animStep"));
            call(app, "updateState", 7);
            assertEquals(103, app.state());

            // 4 (same deal again) asks first, with no as the answer; yes deals the same cards again.
            call(app, "initLayout6");
            call(app, "startGame", -1);
            int[] deal = ((int[]) app.get("stockCards")).clone();
            app.set("gameStarted", true);
            app.set("autoMode", true);
            call(app, "updateState", 12);
            assertEquals(112, app.state());
            assertEquals(Boolean.FALSE, app.get("autoMode"));
            call(app, "updateState", 5);
            call(app, "updateState", 1);
            assertEquals(103, app.state());
            assertArrayEquals(deal, (int[]) app.get("stockCards"));

            // A deal by number (more functions, 6) starts the game with that number as its seed.
            call(app, "updateState", 14);
            assertEquals(109, app.state());
            call(app, "updateState", 1);
            assertEquals(103, app.state());
            assertEquals(((int[]) app.get("cardIds"))[43], app.get("frameTimer"));

            app.set("state", 103);
            app.set("paused", false);
            call(app, "updateState", 19);
            assertEquals(103, app.state());
            assertEquals(Boolean.TRUE, app.get("paused"));

            // Back in the more-functions list leaves it; its rules entry returns to the board.
            app.set("state", 107);
            app.set("menuIndex", 2);
            call(app, "updateState", 1);
            assertEquals(101, app.state());
            assertEquals(103, app.get("nextState"));
        } finally {
            app.stop();
        }
    }

    /** Deal by number in the touch layout: the more-functions row fits its box, 109 shows the ten-key buttons, a tap on 5 or 1 enters its digit, and they go with the prompt. */
    @Test
    public void theNumberPromptShowsTheTenKeyAndATapEntersADigit() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(43);
            app.key(KeyEvent.KEYCODE_7);
            assertTrue(app.until(107, 10000));
            Running.run(300);
            // The more-functions list: the first row (番号を指定して開始する(6), right of the ▶) ends inside its box.
            int ax = 0, ay = 0;
            for (int i = 0; i < 240 * 240 && ax == 0; i++) {
                int c = app.pixel(i % 240, i / 240);
                if (Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) < 100) {
                    ax = i % 240;
                    ay = i / 240 + 3;
                }
            }
            int end = ax + 12;
            while (end < 239 && isGrey(app.pixel(end + 1, ay))) {
                end++;
            }
            assertTrue("the box closes after the row's text", Color.red(app.pixel(end, ay)) < 48);
            app.key(KeyEvent.KEYCODE_6);
            assertTrue(app.until(109, 10000));
            int slot = 0;
            // 5, and 1, which lies under the layout buttons (20 at the top left) that 109 turns off.
            for (int digit : new int[] {5, 1}) {
                slot = (Integer) app.call("indexOfCard", 23 + digit);
                assertTrue("the ten-key's " + digit, ((boolean[]) app.get("slotEnabled"))[slot]);
                int x = ((int[]) app.get("slotX"))[slot] + ((int[]) app.get("slotWidth"))[slot] / 2;
                int y = ((int[]) app.get("slotY"))[slot] + ((int[]) app.get("slotHeight"))[slot] / 2;
                int before = ((int[]) app.get("cardIds"))[43];
                app.tapAt(x - (Integer) app.get("offsetX"), y - (Integer) app.get("offsetY") - 2);
                assertEquals((before * 10 + digit) % 100000, ((int[]) app.get("cardIds"))[43]);
            }
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(103, 10000));
            assertFalse("hidden on the board", ((boolean[]) app.get("slotEnabled"))[slot]);
        } finally {
            app.stop();
        }
    }

    /** プレー情報を見る (7, then 5): the deal's id and the record line end inside the panel (30 to 210), right-aligned. */
    @Test
    public void thePlayInformationValuesEndInsideItsPanel() {
        Running app = new Running();
        try {
            app.toBoard(44);
            app.key(KeyEvent.KEYCODE_7);
            app.key(KeyEvent.KEYCODE_5);
            assertTrue(app.until(110, 10000));
            Running.run(300);
            for (int row : new int[] {86, 102}) {
                boolean text = false;
                for (int x = 150; x < 195 && !text; x++) {
                    for (int y = row; y < row + 14 && !text; y++) {
                        int c = app.pixel(x, y);
                        text = Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200;
                    }
                }
                assertTrue("the value of the row at " + row + " ends at 194", text);
            }
        } finally {
            app.stop();
        }
    }

    /** Klondike: 4 on the board, はい (left) and confirm deal the same cards again. */
    @Test
    public void theSameDealComesBack() {
        Running app = new Running();
        try {
            app.toBoard(44);
            int[][] dealt = deepCopy((int[][]) app.get("tableau"));
            int[] stock = ((int[]) app.get("stockCards")).clone();
            app.key(KeyEvent.KEYCODE_4);
            assertTrue("the same-deal question", app.until(112, 10000));
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue("the board", app.until(103, 10000));
            assertArrayEquals(dealt, (int[][]) app.get("tableau"));
            assertArrayEquals(stock, (int[]) app.get("stockCards"));
        } finally {
            app.stop();
        }
    }

    /** Klondike: a number typed after 7, 6 deals on the confirm key, on a page of its own; the same number deals the same cards. */
    @Test
    public void aNumberDealsTheSameCardsTwice() {
        Running app = new Running();
        try {
            app.toBoard(44);
            int[][] first = null;
            for (int round = 0; round < 2; round++) {
                app.key(KeyEvent.KEYCODE_7);
                assertTrue("more functions", app.until(107, 10000));
                app.key(KeyEvent.KEYCODE_6);
                assertTrue("the number prompt", app.until(109, 10000));
                for (int digit = 1; digit <= 5; digit++) {
                    app.key(KeyEvent.KEYCODE_0 + digit);
                }
                assertEquals(12345, ((int[]) app.get("cardIds"))[44]);
                // Neither the board nor the list stays under the prompt.
                assertEquals(Color.BLACK, app.pixel(45, 150));
                assertEquals(Color.BLACK, app.pixel(45, 200));
                app.key(KeyEvent.KEYCODE_DPAD_CENTER);
                assertTrue("dealt", app.until(103, 10000));
                assertEquals(12345, app.get("frameTimer"));
                int[][] dealt = deepCopy((int[][]) app.get("tableau"));
                if (first == null) {
                    first = dealt;
                    app.key(KeyEvent.KEYCODE_1);
                    assertTrue(app.until(103, 10000));
                } else {
                    assertArrayEquals(first, dealt);
                }
            }
        } finally {
            app.stop();
        }
    }

    private static int[][] deepCopy(int[][] cells) {
        int[][] copy = new int[cells.length][];
        for (int i = 0; i < cells.length; i++) {
            copy[i] = cells[i].clone();
        }
        return copy;
    }

    /** Spider in the key layout (キー操作へ on the title): the menu offers ヒント(*), which frames a run and the card one rank higher it goes on, until timer 3 runs out. */
    @Test
    public void theHintFramesAMoveOnTheBoard() throws Exception {
        Running app = new Running().toTitleMenu();
        try {
            float scale = (Float) app.get("scale");
            // キー操作へ, the button at the screen's top left (45, 30); the layout changes on the next pass.
            app.tapAt(Math.round((45 - (Integer) app.get("camX")) / scale) - (Integer) app.get("offsetX"),
                    Math.round((30 - (Integer) app.get("camY")) / scale) - (Integer) app.get("offsetY") - 2);
            Running.run(1500);
            assertEquals(Boolean.FALSE, app.get("altLayoutA"));
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(1, 10000));
            // Spider (easy), the third game of the list's third page.
            app.set("menuPage", 2);
            app.key(KeyEvent.KEYCODE_3);
            assertTrue(app.until(101, 10000));
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(103, 10000));
            Running.run(1000);
            // A move for the hint to find: column 1 ends one rank below column 0.
            int[][] tableau = (int[][]) app.get("tableau");
            int top0 = (Integer) app.call("countStackCards", 0) - 1;
            int top1 = (Integer) app.call("countStackCards", 1) - 1;
            tableau[0][top0] = tableau[0][top0] & 0xf0 | 6;
            tableau[1][top1] = tableau[1][top1] & 0xf0 | 5;

            app.key(KeyEvent.KEYCODE_BACK);
            assertEquals(106, app.state());
            assertEquals("\u30d2\u30f3\u30c8(*)", ((String[]) app.call("buildNames"))[2]);
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(103, app.state());
            int from = (Integer) app.get("swapFrom"), to = (Integer) app.get("swapTo");
            int run = (Integer) app.call("sequenceLength", from);
            int first = tableau[from][(Integer) app.call("countStackCards", from) - run];
            int onto = tableau[to][(Integer) app.call("countStackCards", to) - 1];
            assertEquals((first & 0xf) + 1, onto & 0xf);
            // The board as drawn while the hint shows (its 700 ms may be over by now): a frame on each column's top card.
            app.set("swapMode", true);
            app.call("drawState");
            int columnWidth = (Integer) app.get("columnWidth");
            assertEquals("the frame on the run", Color.rgb(51, 51, 170), app.pixel(2 + from * columnWidth, (Integer) app.call("columnY", from) + 8));
            assertEquals("the frame on the card", Color.rgb(51, 51, 170), app.pixel(2 + to * columnWidth, (Integer) app.call("columnY", to) + 8));
            app.set("swapMode", false);
            app.key(KeyEvent.KEYCODE_STAR);
            Running.run(1000);
            assertEquals(Boolean.FALSE, app.get("swapMode"));
        } finally {
            app.stop();
        }
    }

    /** Spider in the touch layout: the pad's ヒント (button 7, the * key) shows the hint. */
    @Test
    public void theHintSoftButtonShowsTheHint() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(7);
            int slot = (Integer) app.call("indexOfCard", 7);
            assertEquals("\u30d2\u30f3\u30c8", ((StringBuffer[]) app.get("labels"))[slot].toString());
            // A move for the hint to find: column 1 ends one rank below column 0.
            int[][] tableau = (int[][]) app.get("tableau");
            int top0 = (Integer) app.call("countStackCards", 0) - 1;
            int top1 = (Integer) app.call("countStackCards", 1) - 1;
            tableau[0][top0] = tableau[0][top0] & 0xf0 | 6;
            tableau[1][top1] = tableau[1][top1] & 0xf0 | 5;
            int x = ((int[]) app.get("slotX"))[slot] + ((int[]) app.get("slotWidth"))[slot] / 2;
            int y = ((int[]) app.get("slotY"))[slot] + ((int[]) app.get("slotHeight"))[slot] / 2;
            app.tapAt(x - (Integer) app.get("offsetX"), y - (Integer) app.get("offsetY") - 2);
            int from = (Integer) app.get("swapFrom"), to = (Integer) app.get("swapTo");
            int first = tableau[from][(Integer) app.call("countStackCards", from) - (Integer) app.call("sequenceLength", from)];
            assertEquals((first & 0xf) + 1, tableau[to][(Integer) app.call("countStackCards", to) - 1] & 0xf);
        } finally {
            app.stop();
        }
    }

    /** Accordion: * marks each card that can go onto the card before it or the third before it (drawCards reads both); the next key clears the marks. */
    @Test
    public void theStarMarksTheAccordionCardsThatCanMove() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(37);
            int[][] board = (int[][]) app.get("board");
            // A five after a five goes onto it; a six of a third suit after them does not.
            board[0][0] = 0x15;
            board[0][1] = 0x25;
            board[0][2] = 0x36;
            app.key(KeyEvent.KEYCODE_STAR);
            assertEquals(Boolean.TRUE, app.get("hintsEnabled"));
            assertEquals("the five", Boolean.TRUE, app.call("canMatchCard", 1, 0, -1));
            assertEquals("the six", Boolean.FALSE, app.call("canMatchCard", 2, 0, -1));
            assertEquals("the six", Boolean.FALSE, app.call("canMatchCard", 2, 0, -3));
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals("cleared", Boolean.FALSE, app.get("hintsEnabled"));
        } finally {
            app.stop();
        }
    }

    /** Undo pops what a run move pushed: both columns come back as they were. */
    @Test
    public void undoRestoresTheColumnsOfAMove() throws Exception {
        Running app = new Running();
        try {
            app.until(0, 15000);
            app.stop();
            app.set("gameType", 8);
            app.set("colCount", 54);
            // No Spider layout or card images at the title: the undo's column redraw draws none.
            app.set("columnCount", 0);
            int[][] tableau = (int[][]) app.get("tableau");
            tableau[0][0] = 0x1A;
            tableau[0][1] = 0x15;
            tableau[1][0] = 0x16;
            int[] from = tableau[0].clone();
            int[] to = tableau[1].clone();
            call(app, "moveRun", 0, 1, 1);
            assertEquals(0x15, tableau[1][1]);
            assertEquals(1, app.get("undoCount"));
            call(app, "undoMove2");
            assertArrayEquals(from, tableau[0]);
            assertArrayEquals(to, tableau[1]);
            assertEquals(0, app.get("undoCount"));
            assertEquals(0, app.get("undoPos"));
        } finally {
            app.stop();
        }
    }

    /** White, grey or black: text on the list's box. */
    private static boolean isGrey(int c) {
        return Math.abs(Color.red(c) - Color.green(c)) < 24 && Math.abs(Color.green(c) - Color.blue(c)) < 24;
    }

    static Object call(Running app, String name, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        Method method = AppHolder.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(app.view, values);
    }

    /** The board's soft buttons send the keys their labels name: 説明見る (button 8) shows the game's rules. */
    @Test
    public void theRulesSoftButtonShowsTheRules() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(44);
            int slot = (Integer) app.call("indexOfCard", 8);
            assertTrue("説明見る", ((StringBuffer[]) app.get("labels"))[slot].toString().startsWith("説明"));
            int x = ((int[]) app.get("slotX"))[slot] + ((int[]) app.get("slotWidth"))[slot] / 2;
            int y = ((int[]) app.get("slotY"))[slot] + ((int[]) app.get("slotHeight"))[slot] / 2;
            app.tapAt(x - (Integer) app.get("offsetX"), y - (Integer) app.get("offsetY") - 2);
            assertTrue("the rules", app.until(101, 5000));
        } finally {
            app.stop();
        }
    }

    /** A tapped row of the in-game menu and of its more-functions list is that row's entry, not the digit key of its place. */
    @Test
    public void aTappedMenuRowIsItsEntry() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(0);
            app.key(KeyEvent.KEYCODE_BACK);
            assertEquals(106, app.state());
            tapRow(app, 2);
            assertTrue("さらなる機能 opens the list", app.until(107, 3000));
            tapRow(app, 0);
            assertTrue("番号を指定して開始する asks for the number", app.until(109, 3000));
        } finally {
            app.stop();
        }
    }

    /** 番号を指定して開始する asks for the number in two white lines centred on the board above it. */
    @Test
    public void theNumberPromptIsCentred() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(0);
            app.key(KeyEvent.KEYCODE_7);
            assertTrue("more functions", app.until(107, 10000));
            app.key(KeyEvent.KEYCODE_6);
            assertTrue("the number prompt", app.until(109, 10000));
            Running.run(500);
            int left = 240;
            int right = -1;
            for (int y = 28; y < 64; y++) {
                for (int x = 0; x < 240; x++) {
                    if (app.pixel(x, y) == Color.WHITE) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
                }
            }
            int width = (Integer) app.call("measureText2", "番号を入力してください。\n※記録は残りません。");
            assertTrue("the prompt is drawn", right - left > 100);
            assertTrue("centred by its width: " + left, Math.abs(left - (240 - width) / 2) <= 2);
        } finally {
            app.stop();
        }
    }

    /** Taps the middle of a row of the list the screen shows, where openDialog put it. */
    private static void tapRow(Running app, int row) {
        int x = (Integer) app.get("dialogX") + 10;
        int y = (Integer) app.get("dialogY") + row * (Integer) app.get("dialogHeight") + (Integer) app.get("dialogHeight") / 2;
        app.tapAt(x, y);
    }
}
