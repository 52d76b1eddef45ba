package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Portrait and landscape layouts with the on-screen pad, the back key and quitting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class LayoutTest {
    @Test
    public void aDeviceWithAKeyboardStartsInLandscapeWhereThePadButtonsReachTheGameAsKeys() {
        RuntimeEnvironment.setQualifiers("+land-qwerty");
        Running app = new Running().toTitleMenu();
        try {
            assertEquals("landscape", 1, app.get("orientation"));
            assertFalse("the landscape layout", (Boolean) app.get("clampToBounds"));
            // Down twice on the pad left of the board (AndYDown), then the select button right of
            // it: the third title entry, the records.
            app.tapAt(48 - 100, 200);
            app.tapAt(48 - 100, 200);
            assertEquals(2, app.get("mainMenuValue"));
            app.tapAt(372 - 100, 182);
            assertEquals("the records", 2, app.state());
        } finally {
            app.stop();
        }
    }

    /** The landscape pad sits on its own panel, and its arrows take taps on their wide strips too. */
    @Test
    public void theLandscapeLeftPanelIsDrawnAndTheRightArrowsStripTurnsTheListPage() {
        RuntimeEnvironment.setQualifiers("+land-qwerty");
        Running app = new Running().toTitleMenu();
        try {
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(1, 10000));
            Running.run(500);
            // Below the pad, on the panel left of the board (x 60 of the 100 px panel).
            float scale = (Float) app.get("scale");
            int sx = (int) ((Integer) app.get("camX") + 60 * scale);
            int sy = (int) ((Integer) app.get("camY") + 232 * scale);
            app.holder.lock.lock();
            try {
                assertTrue("the left panel", (app.holder.bitmap.getPixel(sx, sy) & 0xFFFFFF) != 0);
            } finally {
                app.holder.lock.unlock();
            }
            // Right of the right arrow (x 54 to 92 on the panel), within its strip to the panel's edge.
            assertEquals(0, app.get("menuPage"));
            app.tapAt(97 - 100, 183);
            assertEquals("the next page", 1, app.get("menuPage"));
        } finally {
            app.stop();
        }
    }

    /** The landscape pad draws its own (AndY) images at its buttons' places: ▼ shows where the portrait ◀ lay over it. */
    @Test
    public void theLandscapePadShowsItsDownArrowWhole() {
        RuntimeEnvironment.setQualifiers("+land-qwerty");
        Running app = new Running().toTitleMenu();
        try {
            SpriteImage down = (SpriteImage) app.get("altPartImage1");
            // 10 px into ▼ (slot 38,186 on the 400-px layout, 100 px left of the board), 4 px below its top.
            assertEquals(down.bitmap.getPixel(10 * down.scale, 4 * down.scale), app.pixel(48 - 100, 190));
        } finally {
            app.stop();
        }
    }

    /** On a ten-key device the layout button offers the ten-key layout and leads from it back to touch. */
    @Test
    public void onATenKeyDeviceTheLayoutButtonOffersTheTenKeyLayoutAndLeavesIt() {
        RuntimeEnvironment.setQualifiers("+12key");
        Running app = new Running().toTitleMenu();
        try {
            assertEquals("the touch layout first", 0x100, (Integer) app.get("flags2") & 0x300);
            // キー操作へ at the top of the touch layout: the pad layout, whose button offers the ten keys.
            app.tapAt(28, 22 - (Integer) app.get("offsetY"));
            Running.run(500);
            assertEquals(0, (Integer) app.get("flags2") & 0x300);
            int[] ids = (int[]) app.get("cardList");
            int i = 0;
            while (ids[i] != 20) {
                i++;
            }
            assertEquals("10キー\n操作へ", ((StringBuffer[]) app.get("labels"))[i].toString());
            // In the ten-key layout, タッチ操作へ leads to the touch layout.
            app.set("flags2", (Integer) app.get("flags2") | 0x200);
            app.set("autoPlay3", true);
            Running.run(500);
            assertTrue((Boolean) app.get("cheatAllowed"));
            boolean[] shown = (boolean[]) app.get("slotEnabled");
            for (int wait = 0; wait < 100 && !shown[i]; wait++) {
                Running.run(100);
            }
            app.tapAt(206, 306);
            Running.run(500);
            assertEquals("the touch layout", 0x100, (Integer) app.get("flags2") & 0x300);
        } finally {
            app.stop();
        }
    }

    @Test
    public void backLeadsToTheTitleWhereItAsksToQuitAndYesFinishesTheActivity() {
        Running app = new Running().toTitleMenu();
        try {
            // From the game list the back key returns to the title, where it asks to quit.
            app.key(KeyEvent.KEYCODE_1);
            assertTrue(app.until(1, 10000));
            app.key(KeyEvent.KEYCODE_BACK);
            assertTrue(app.until(0, 10000));
            app.key(KeyEvent.KEYCODE_BACK);
            Running.run(500);
            assertTrue("the quit question is open", (Boolean) app.get("animating"));
            // はい on the question (keys wait until the back request is served).
            app.tapAt(73, 132);
            assertTrue("the closing screen", app.until(-4, 10000));
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(300);
            assertTrue(app.card.isFinishing());
        } finally {
            app.stop();
        }
    }

    /** The pad's buttons and the ten-key send the game's key codes; the 向き button turns portrait and landscape. */
    @Test
    public void padButtonsSendTheGameKeysAndTheOrientationButtonTogglesTheOrientation() throws Exception {
        Running app = new Running();
        try {
            int[][] buttonKeys = {{0, 2}, {1, 3}, {2, 4}, {3, 5}, {4, 1}, {5, 6}, {6, 7}, {23, 8}, {24, 9}, {32, 17}};
            for (int[] pair : buttonKeys) {
                assertEquals("button " + pair[0], pair[1], call(app, "keyToCode", pair[0]));
            }
            assertEquals(1, call(app, "nextSpeed", 2));
            assertEquals(2, call(app, "nextSpeed", 1));
        } finally {
            app.stop();
        }
    }

    /** The soft keys' labels are drawn in portrait: on the title (ｻｲﾄ), in the game list (an empty left key is blanked, 戻る) and on the board (ﾒﾆｭｰ). */
    @Test
    public void portraitSoftKeysShowTheirLabelsOnTheMenusAndTheBoard() throws Exception {
        Running app = new Running().toTitleMenu();
        try {
            assertTrue("ｻｲﾄ", labelPixels(app, 5) > 0);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(1, 10000));
            Running.run(300);
            assertEquals("the empty left key", 0, labelPixels(app, 5));
            assertTrue("戻る", labelPixels(app, 6) > 0);
            app.key(KeyEvent.KEYCODE_1);
            assertTrue(app.until(101, 10000));
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(103, 10000));
            Running.run(300);
            assertTrue("ﾒﾆｭｰ", labelPixels(app, 6) > 0);
            assertEquals("the list's 前のページ is wiped from the empty key", 0, labelPixels(app, 9));
            // Wiped with the pad's own background (drawBackground), not a black block.
            int slot = (Integer) app.call("indexOfCard", 9);
            float scale = (Float) app.get("scale");
            int sx = (int) ((Integer) app.get("camX") + (((int[]) app.get("slotX"))[slot] + 10) * scale);
            int sy = (int) ((Integer) app.get("camY") + (((int[]) app.get("slotY"))[slot] + 10) * scale);
            assertTrue("the pad behind the empty key", app.holder.bitmap.getPixel(sx, sy) != 0xff000000);
        } finally {
            app.stop();
        }
    }

    /** The pad layout's title shows ボタン反転 where its tap lands; the tap flips flags2 0x80 and leaves ◀ whole. */
    @Test
    public void thePadLayoutShowsItsFlipButtonAndTheFlipLeavesThePadWhole() throws Exception {
        Running app = new Running().toTitleMenu();
        try {
            // キー操作へ at the top of the touch layout.
            app.tapAt(28, 22 - (Integer) app.get("offsetY"));
            Running.run(500);
            assertEquals("the pad layout", 0, (Integer) app.get("flags2") & 0x100);
            // ボタン反転's grey face (it has no image), 2 px into its slot.
            int flip = (Integer) app.call("indexOfCard", 18);
            int offsetY = (Integer) app.get("offsetY");
            assertEquals(0xff333333, app.pixel(((int[]) app.get("slotX"))[flip] + 2, ((int[]) app.get("slotY"))[flip] - offsetY + 2));
            touchSlot(app, MotionEvent.ACTION_DOWN, 18);
            touchSlot(app, MotionEvent.ACTION_UP, 18);
            Running.run(500);
            assertEquals(0x80, (Integer) app.get("flags2") & 0x80);
            // 10 px into ◀, 4 px below its top, where タッチ操作へ lay over it.
            SpriteImage left = (SpriteImage) app.call("getPartImage", 2);
            int slot = (Integer) app.call("indexOfCard", 2);
            int x = ((int[]) app.get("slotX"))[slot] + 10, y = ((int[]) app.get("slotY"))[slot] - offsetY + 4;
            assertEquals(left.bitmap.getPixel(10 * left.scale, 4 * left.scale), app.pixel(x, y));
        } finally {
            app.stop();
        }
    }

    /** In the key layout (ガラケー風操作, flags2 0x200) a deal shows the key cursor before any key in play. */
    @Test
    public void theKeyLayoutShowsTheKeyCursorFromTheDeal() throws Exception {
        Running app = new Running();
        try {
            assertTrue(app.until(0, 15000));
            app.set("flags2", ((Integer) app.get("flags2") | 0x200) & ~0x100);
            app.call("updateLayout");
            app.toBoard(3);
            assertEquals(true, app.get("showCursor"));
        } finally {
            app.stop();
        }
    }

    /** The game list's rating text is drawn as lines: 戦略性 starts its own line below 難易度, at the left. */
    @Test
    public void theGameListDrawsEachRatingOnItsOwnLine() {
        Running app = new Running().toTitleMenu();
        try {
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(1, 10000));
            Running.run(300);
            int lit = 0;
            for (int y = 178; y < 192; y++) {
                for (int x = 18; x < 60; x++) {
                    lit += (app.pixel(x, y) & 0xFF) > 200 ? 1 : 0;
                }
            }
            assertTrue("the second line's label", lit > 20);
        } finally {
            app.stop();
        }
    }

    /** A finger that slides from a pad button onto another presses that one instead; slid off every button, it lets go. */
    @Test
    public void aFingerSlidingOverThePadPressesTheButtonUnderIt() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(44);
            int[] held = (int[]) app.get("blockedTypes");
            touchSlot(app, MotionEvent.ACTION_DOWN, 5);
            assertEquals(5, held[0]);
            touchSlot(app, MotionEvent.ACTION_MOVE, 6);
            assertEquals(6, held[0]);
            assertTrue("ﾒﾆｭｰ opens the menu", app.until(106, 2000));
            touchSlot(app, MotionEvent.ACTION_MOVE, -1);
            assertEquals(-1, held[0]);
            assertEquals("no key held", 0, app.get("keyMask"));
            touchSlot(app, MotionEvent.ACTION_UP, -1);
        } finally {
            app.stop();
        }
    }

    /** The pad's page buttons keep to the band above the board: wiping them on the rules page leaves the page's black top. */
    @Test
    public void theRulesPageTopIsNotCoveredByTheWipedPageButtons() {
        Running app = new Running().toTitleMenu();
        try {
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(1, 10000));
            app.key(KeyEvent.KEYCODE_1);
            assertTrue(app.until(101, 10000));
            Running.run(500);
            assertEquals("the board's top left, beside the title", 0xff000000, app.pixel(30, 4));
        } finally {
            app.stop();
        }
    }

    /** On the last page of the game list the extra entries' DL marks sit on their rows, the fifth in the fifth row and none below the box. */
    @Test
    public void theExtraEntriesMarksFollowTheListRows() {
        Running app = new Running().toTitleMenu();
        try {
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(1, 10000));
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            Running.run(500);
            int rowTop = 52 - 46 + 6 + 7 + 4 * 16;
            assertTrue("the mark on the fifth row", greenPixels(app, rowTop, rowTop + 12) > 20);
            assertEquals("no mark below the box", 0, greenPixels(app, rowTop + 20, 150));
        } finally {
            app.stop();
        }
    }

    private static int greenPixels(Running app, int top, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < 240; x++) {
                n += app.pixel(x, y) == 0xff1e8c3c ? 1 : 0;
            }
        }
        return n;
    }

    /** A touch at the middle of the pad button with this id, or (id -1) in the middle of the board. */
    private static void touchSlot(Running app, int action, int id) throws Exception {
        int slot = id < 0 ? 0 : (Integer) app.call("indexOfCard", id);
        float x = id < 0 ? 120 : ((int[]) app.get("slotX"))[slot] + ((int[]) app.get("slotWidth"))[slot] / 2;
        float y = id < 0 ? 200 + (Integer) app.get("offsetY") : ((int[]) app.get("slotY"))[slot] + ((int[]) app.get("slotHeight"))[slot] / 2;
        float scale = (Float) app.get("scale");
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, (Integer) app.get("camX") + x * scale, (Integer) app.get("camY") + y * scale, 0);
        app.card.dispatchTouchEvent(event);
        event.recycle();
        Running.run(100);
    }

    /** White label pixels in the on-screen part of a pad button (drawn at its slot, the layout's offset taken off). */
    private static int labelPixels(Running app, int id) throws Exception {
        int slot = (Integer) app.call("indexOfCard", id);
        int left = ((int[]) app.get("slotX"))[slot], top = ((int[]) app.get("slotY"))[slot];
        float scale = (Float) app.get("scale");
        int count = 0;
        for (int y = top; y < top + ((int[]) app.get("slotHeight"))[slot]; y++) {
            for (int x = left; x < left + ((int[]) app.get("slotWidth"))[slot]; x++) {
                int sx = (int) ((Integer) app.get("camX") + x * scale), sy = (int) ((Integer) app.get("camY") + y * scale);
                if (sx < app.holder.bitmap.getWidth() && sy < app.holder.bitmap.getHeight() && isLabel(app.holder.bitmap.getPixel(sx, sy))) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The label's white, or its edge blended into the key's colour (every channel light). */
    private static boolean isLabel(int c) {
        return (c >> 16 & 0xFF) >= 200 && (c >> 8 & 0xFF) >= 200 && (c & 0xFF) >= 200;
    }

    private static Object call(Running app, String name, int arg) throws Exception {
        Method method = AppHolder.class.getDeclaredMethod(name, int.class);
        method.setAccessible(true);
        return method.invoke(app.view, arg);
    }
}
