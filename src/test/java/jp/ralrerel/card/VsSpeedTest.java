package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** vs speed (game 71): from the list to the end, and its rules of play. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class VsSpeedTest {
    /** The exchange starts the piles and the computer, a key plays a card, taps refill and play, the computer plays on its timer, 20 behind ends it. */
    @Test
    public void vsSpeedIsPlayedFromTheList() {
        Running app = new Running().toTitleMenu();
        try {
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(1, 10000));
            app.set("menuPage", 15);
            app.key(KeyEvent.KEYCODE_2);
            assertTrue(app.until(101, 10000));
            assertEquals(71, app.get("gameType"));
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(103, 10000));
            int[][] hands = (int[][]) app.get("layouts");
            int[] piles = (int[]) app.get("pileTops");
            int[] played = (int[]) app.get("sideStates");
            // No ace in the player's hand, so no card fits the empty piles and the exchange is allowed.
            for (int i = 0; i < 4; i++) {
                hands[0][i] = 0x13 + 2 * i;
            }
            app.key(KeyEvent.KEYCODE_SOFT_LEFT);
            assertTrue("both piles turned", piles[0] != 0 && piles[1] != 0);
            assertEquals(21, ((int[]) app.get("stockCounts"))[0]);
            // Each side's stock card goes onto its own pile: the player's onto the right one.
            int[][] stocks = (int[][]) app.get("tableau");
            assertEquals(stocks[0][21], piles[1]);
            assertEquals(stocks[1][21], piles[0]);
            hands[0][0] = 0x10 | (piles[1] & 0xf) % 13 + 1;
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals(1, played[0]);
            assertEquals(0, hands[0][0]);
            int[] slot = ((int[][]) app.get("pileOrigins"))[0];
            assertEquals("the emptied slot shows the board", app.pixel(slot[0] - 8, slot[1] + 20), app.pixel(slot[0] + 10, slot[1] + 20));
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals("a miss is counted", 1, app.get("turnCount"));
            // A tap on the stock fills the empty hand slot.
            app.tapAt(215, 200);
            assertNotEquals(0, hands[0][0]);
            // A tap on a hand card plays it once (its key is let go, not pressed again).
            hands[0][1] = 0x20 | (piles[1] & 0xf) % 13 + 1;
            app.tapAt(80, 190);
            assertEquals(2, played[0]);
            assertEquals(1, app.get("turnCount"));
            hands[1][0] = 0x30 | (piles[0] & 0xf) % 13 + 1;
            long end = System.currentTimeMillis() + 5000;
            while (played[1] == 0 && System.currentTimeMillis() < end) {
                Running.run(50);
            }
            assertTrue("the computer played", played[1] >= 1);
            played[0] = 5;
            played[1] = 24;
            for (int i = 0; i < 4; i++) {
                hands[1][i] = 0x40 | (piles[i % 2] & 0xf) % 13 + 1;
            }
            end = System.currentTimeMillis() + 8000;
            while (played[1] == 24 && System.currentTimeMillis() < end) {
                Running.run(50);
            }
            Running.run(300);
            assertEquals(5, app.get("scoreTotal"));
            assertEquals(5, ((int[]) app.get("bestScores"))[71]);
            assertFalse("the computer stops", ((boolean[]) app.get("timerActive"))[4]);
            // The board's keys go to vs speed's handler (onMenuSelect): back (7) opens its menu.
            app.key(KeyEvent.KEYCODE_BACK);
            assertEquals(108, app.state());
        } finally {
            app.stop();
        }
    }

    /** A card fits a pile one rank up or down (K and A meet), the player's right pile first, the computer's left; the computer plays only a fitting card; a refill keeps the side's suits. */
    @Test
    public void cardsFitOneRankUpOrDown() throws Exception {
        Running app = new Running();
        app.until(0, 15000);
        app.stop();
        int[] piles = (int[]) app.get("pileTops");
        piles[0] = 0x15;
        piles[1] = 0x3D;
        assertEquals(0, canStack(app, 0x24, true));
        assertEquals(0, canStack(app, 0x46, false));
        assertEquals(1, canStack(app, 0x2C, true));
        assertEquals(1, canStack(app, 0x11, true));
        assertEquals(-1, canStack(app, 0x29, true));
        assertEquals(-1, canStack(app, 0x15, false));
        piles[1] = 0x13;
        assertEquals("right first for the player", 1, canStack(app, 0x24, true));
        assertEquals("left first for the computer", 0, canStack(app, 0x24, false));
        // The computer plays only a card that fits, when its timer for that pile runs out.
        int[][] hands = (int[][]) app.get("layouts");
        hands[1] = new int[] {0x39, 0x4B, 0x36, 0x31};
        int[] timers = (int[]) app.get("actionTimers");
        timers[0] = 1;
        timers[1] = 1;
        Method step = AppHolder.class.getDeclaredMethod("updateOpponent");
        step.setAccessible(true);
        step.invoke(app.view);
        assertEquals(0x36, piles[0]);
        assertEquals(0, hands[1][2]);
        assertEquals(0x39, hands[1][0]);
        assertEquals(1, ((int[]) app.get("sideStates"))[1]);
        assertNotEquals(0, timers[0]);
        // A stock run low is dealt a fresh deck of its side's two suits.
        Method refill = AppHolder.class.getDeclaredMethod("refillDeck", boolean.class);
        refill.setAccessible(true);
        refill.invoke(app.view, false);
        int[] stock = ((int[][]) app.get("tableau"))[1];
        java.util.Set<Integer> cards = new java.util.HashSet<>();
        for (int i = 0; i < 26; i++) {
            assertTrue("the computer's suits " + stock[i], stock[i] >> 4 == 3 || stock[i] >> 4 == 4);
            cards.add(stock[i]);
        }
        assertEquals(26, cards.size());
    }

    private static int canStack(Running app, int card, boolean player) throws Exception {
        Method method = AppHolder.class.getDeclaredMethod("canStack", int.class, boolean.class);
        method.setAccessible(true);
        return (Integer) method.invoke(app.view, card, player);
    }
}
