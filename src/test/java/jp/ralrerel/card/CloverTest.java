/*
 * Drives the card app through a Running helper: toBoard opens a game by its number, fields are
 * read and overwritten by name, and moves come from key events, taps or direct calls such as
 * dropCard and startGame. Each test writes cards into the arrays that get returns and checks those
 * same arrays after a move. Cards are ints with the suit in the high nibble and the rank in the
 * low one, so 0x1D is the king of suit 1 and 0 is an empty slot. Every test stops the app in its
 * finally block. The helpers put, drop and tapFan lay out a pile, run one drop between piles, and
 * tap a pile's last filled slot.
 */
package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;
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

/** Three-leaf clover (75, 76) and fortress (77): deal, play and the pile rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class CloverTest {
    /**
     * Checks the clover deal, waits for the first fan to be drawn, then lays out a nearly finished
     * game and plays it by keys and taps until game 75's win counter reads 1.
     */
    @Test
    public void cloverFromTheListIsDealtDrawnAndPlayedToItsClear() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(75);
            int[][] piles = (int[][]) app.get("tableau");
            Set<Integer> cards = new HashSet<>();
            for (int pile = 0; pile < 16; pile++) {
                // Slot 3 of every fan must stay empty, so no fan is dealt more than three cards.
                assertEquals(0, piles[pile][3]);
                for (int i = 0; i < 3; i++) {
                    cards.add(piles[pile][i]);
                }
            }
            // Dropping the zero of empty slots leaves only real cards; 48 distinct values over 16
            // × 3 slots means no card was dealt twice.
            cards.remove(0);
            assertEquals("16 fans of 3 different cards, the aces out", 48, cards.size());
            int x = (Integer) app.call("fanPosition", 0, 0);
            int y = (Integer) app.call("rowToY", 0);
            // Polls at most 100 times with 100 ms runs, so a board that is never drawn fails the
            // assertion instead of hanging.
            for (int wait = 0; wait < 100 && !app.isCardFace(x, y); wait++) {
                Running.run(100);
            }
            assertTrue("the first fan is drawn", app.isCardFace(x, y));
            // Fan 0 holds 2 to 5 of spades (5 on top), fan 1 8 over 7, fan 2 6 over 9, fan 3 10 to K;
            // the other foundations are done.
            for (int[] pile : piles) {
                Arrays.fill(pile, 0);
            }
            put(piles[0], 0x15, 0x14, 0x13, 0x12);
            put(piles[1], 0x18, 0x17);
            put(piles[2], 0x19, 0x16);
            put(piles[3], 0x1D, 0x1C, 0x1B, 0x1A);
            app.set("cardsLeft", 12);
            app.set("cursorRow2", 0);
            // Suit 1's foundation stands at its ace and the other three at their kings, so only
            // the twelve suit-1 cards from 2 to K are left to play.
            int[] tops = (int[]) app.get("foundationTops");
            tops[0] = 0x11;
            tops[1] = 0x2D;
            tops[2] = 0x3D;
            tops[3] = 0x4D;
            // Picks one fan and tries to drop it onto the next; the refused drop leaves the 7 in
            // fan 1's second slot.
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals("7 does not go on 6", 0x17, piles[1][1]);
            // A tap picks fan 2, a tap on fan 1 drops its 6 on the 7: the foundations take all.
            tapFan(app, 2);
            tapFan(app, 1);
             Running.run(2500);
            assertEquals(0x1D, tops[0]);
            assertEquals(1, ((int[]) app.get("wins"))[75]);
        } finally {
            app.stop();
        }
    }

    /**
     * Game 38: a tap on the second hand slot plays its 4 onto the foundation's 3 of the same suit,
     * and the test waits until that slot is filled again with the stock's first card.
     */
    @Test
    public void connectPlaysATappedCard() {
        Running app = new Running();
        try {
            app.toBoard(38);
            int[] hand = (int[]) app.get("counters");
            hand[0] = 0x15;
            hand[1] = 0x34;
            // Slots 2 to 6 are cleared so the hand holds just the two cards that cardsDealt
            // reports.
            Arrays.fill(hand, 2, 7, 0);
            app.set("cardsDealt", 2);
            ((int[]) app.get("foundationTops"))[0] = 0x33;
            app.set("stockCount", 0);
            ((int[]) app.get("stockCards"))[0] = 0x36;
            // One columnSpacing right of boardLeft is the second slot; the small offsets land the
            // tap inside the card.
            int left = (Integer) app.get("boardLeft") + (Integer) app.get("columnSpacing");
            app.tapAt(left + 6, (Integer) app.get("boardTop") + 10);
            for (int wait = 0; wait < 100 && hand[1] == 0; wait++) {
                Running.run(100);
            }
            assertEquals(0x34, ((int[]) app.get("foundationTops"))[0]);
            assertEquals("refilled from the stock", 0x36, hand[1]);
        } finally {
            app.stop();
        }
    }

    /**
     * Game 93 uses two decks: every one of the 52 codes in deckCounts must read exactly 2, and
     * column 7's slot 21 must hold a card.
     */
    @Test
    public void frigateIsDealtFromTwoDecks() {
        Running app = new Running();
        try {
            app.toBoard(93);
            // The eight aces, 24 cards by the columns and a stock of 72: every card twice.
            int[] dealt = (int[]) app.get("deckCounts");
            for (int card = 0; card < 52; card++) {
                assertEquals(2, dealt[card]);
            }
            assertTrue(((int[][]) app.get("tableau"))[7][21] != 0);
        } finally {
            app.stop();
        }
    }

    @Test
    public void frigateIsDrawnAndPlayedByKeysAndTapsToItsClear() {
        Running app = new Running();
        try {
            app.toBoard(93);
            int[][] tableau = (int[][]) app.get("tableau");
            int[][] foundations = (int[][]) app.get("foundations");
            // The first column's top card sits at originX/originY; the draw check and the later
            // taps both start from this point.
            int x = (Integer) app.get("originX"), y = (Integer) app.get("originY");
            // Kings everywhere but a five (0x35) in the first column, fours (0x14, 0x24) in the
            // second column and its reserve, threes on two foundations, and no stock.
            for (int col = 0; col < 8; col++) {
                Arrays.fill(tableau[col], 0);
                // Kings fill slot 0 and the reserve slots 20 and 21 of every column, so only the
                // cards planted next take part in the moves.
                tableau[col][0] = tableau[col][20] = tableau[col][21] = 0x1D;
            }
            tableau[0][0] = 0x35;
            tableau[1][0] = 0x14;
            tableau[1][20] = 0x24;
            foundations[0][0] = 0x13;
            foundations[0][1] = 0x23;
            app.set("stockCount", 0);
            // needRedraw is set on every pass so the board is drawn again while the test polls for
            // the first card face.
            for (int wait = 0; wait < 100 && !app.isCardFace(x, y); wait++) {
                app.set("needRedraw", true);
                Running.run(100);
            }
            assertTrue("the first column is drawn", app.isCardFace(x, y));
            // Keys (handleKey6): the reserve's four is picked and put on the five of the other
            // colour; a second press there sends it up to its foundation.
            app.set("cursorCol", 0);
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0x24, tableau[0][1]);
            assertEquals(0, tableau[1][20]);
            // A second press with the cursor on the four sends it to foundations[0][1], where its
            // suit's three stands.
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0x24, foundations[0][1]);
            assertEquals(0, tableau[0][1]);
            // Taps: the second column's four goes up on the three; the last card clears the game.
            app.set("cardsLeft", 1);
            app.tapAt(x + (Integer) app.get("columnSpacing") + 8, y + 8);
            app.tapAt((Integer) app.get("foundationX") + 8, (Integer) app.get("foundationY") + 8);
            Running.run(1500);
            assertEquals(0x14, foundations[0][0]);
            assertEquals(1, ((int[]) app.get("wins"))[93]);
        } finally {
            app.stop();
        }
    }

    @Test
    public void frigateSendsTheNextRankUpByItselfAfterAMove() {
        Running app = new Running();
        try {
            app.toBoard(93);
            int[][] tableau = (int[][]) app.get("tableau");
            int[][] foundations = (int[][]) app.get("foundations");
            // Every foundation up to its three; the reserve's four (0x24) goes onto the five of the
            // other colour.
            for (int col = 0; col < 8; col++) {
                Arrays.fill(tableau[col], 0);
                tableau[col][0] = tableau[col][20] = tableau[col][21] = 0x1D;
                // col / 4 and col % 4 spread the eight foundations over two rows of four, and (col
                // % 4 + 1) << 4 | 3 is the three of that suit; for example col 5 gives
                // foundations[1][1] = 0x23.
                foundations[col / 4][col % 4] = (col % 4 + 1) << 4 | 3;
            }
            tableau[0][0] = 0x35;
            tableau[1][0] = 0x14;
            tableau[1][20] = 0x24;
            app.set("stockCount", 0);
            // cardsLeft goes from 10 to 8 only if both fours go up after the single manual move.
            app.set("cardsLeft", 10);
            app.set("cursorCol", 0);
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_UP);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(1000);
            // Both fours go up: the one just moved and the first column's neighbour.
            assertEquals(0x24, foundations[0][1]);
            assertEquals(0x14, foundations[0][0]);
            assertEquals(0, tableau[0][1]);
            assertEquals(0, tableau[1][0]);
            assertEquals(8, app.get("cardsLeft"));
        } finally {
            app.stop();
        }
    }

    @Test
    public void upsideDownPyramidIsDealtOnScreenAndPlayed() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(26);
            int[][] pyramid = (int[][]) app.get("tableau");
            Set<Integer> cards = new HashSet<>();
            // Row r holds columns r to 6, so the rows hold 7 + 6 + … + 1 = 28 cards; the zero of
            // the empty slots makes the set's size 29.
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 7; col++) {
                    assertEquals("row " + row + " holds columns " + row + " to 6", col >= row, pyramid[row][col] != 0);
                    cards.add(pyramid[row][col]);
                }
            }
            assertEquals(29, cards.size());
            // The point of row 0, column 0, the widest row, must have x >= 0 and show a card face.
            int x = (Integer) app.call("computeSlotX", 0, 0);
            int y = (Integer) app.call("columnX6", 0);
            for (int wait = 0; wait < 100 && !app.isCardFace(x, y); wait++) {
                Running.run(100);
            }
            assertTrue("the widest row is on the screen", x >= 0 && app.isCardFace(x, y));
            // The single card at the bottom is open: a king there goes alone.
            pyramid[6][6] = 0x1D;
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0, pyramid[6][6]);
        } finally {
            app.stop();
        }
    }

    @Test
    public void pileRules() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(76);
            int[][] piles = (int[][]) app.get("tableau");
            // dropCard is run directly for games 75 to 77, and result[game - 75] records what an
            // empty fan accepted from fan 0.
            app.set("colCount", 12);
            // 75: no card to an empty fan, no fan's last card moves; 76 takes a king there, 77 any.
            int[] result = new int[3];
            for (int game = 75; game <= 77; game++) {
                app.set("gameType", game);
                for (int[] pile : piles) {
                    Arrays.fill(pile, 0);
                }
                piles[0][0] = 0x2D;
                drop(app, 0, 1);
                result[game - 75] = piles[1][0];
            }
            assertEquals(0, result[0]);
            assertEquals(0x2D, result[1]);
            assertEquals(0x2D, result[2]);
            // Under game 76, a five dropped on an empty fan is refused.
            piles[0][0] = 0x25;
            piles[1][0] = 0;
            app.set("gameType", 76);
            drop(app, 0, 1);
            assertEquals("76: only a king to an empty fan", 0, piles[1][0]);
            // Same suit, one rank down; 77 moves a run of up to one card more than the empty fans.
            put(piles[0], 0x29, 0x28, 0x27);
            put(piles[1], 0x3A);
            put(piles[2], 0x2A);
            // Fans 3 to 11 get filler cards 0x14 to 0x1C, so no fan is empty and a run may move
            // only one card.
            for (int pile = 3; pile < 12; pile++) {
                piles[pile][0] = 0x11 + pile;
            }
            app.set("gameType", 77);
            drop(app, 0, 1);
            assertEquals("another suit", 0, piles[1][1]);
            drop(app, 0, 2);
            assertEquals("a run of three with no empty fan", 0, piles[2][1]);
            // Two empty fans let a run of three move: 9, 8, 7 of suit 2 land in slots 1 to 3 of
            // fan 2 on its ten, and fan 0 is left empty.
            piles[3][0] = 0;
            piles[4][0] = 0;
            drop(app, 0, 2);
            assertEquals(0x29, piles[2][1]);
            assertEquals(0x27, piles[2][3]);
            assertEquals(0, piles[0][0]);
            // Fortress deals twelve fans of four after the aces, again and again.
            app.set("gameType", 77);
            // After applySizeLayout, startGame(-1) deals twice; each deal must fill exactly four
            // slots of all twelve fans with 48 distinct cards.
            app.call("applySizeLayout");
            for (int deal = 0; deal < 2; deal++) {
                app.call("startGame", -1);
                Set<Integer> cards = new HashSet<>();
                for (int pile = 0; pile < 12; pile++) {
                    assertEquals(0, piles[pile][4]);
                    for (int i = 0; i < 4; i++) {
                        cards.add(piles[pile][i]);
                    }
                }
                cards.remove(0);
                assertEquals(48, cards.size());
            }
        } finally {
            app.stop();
        }
    }

    @Test
    public void cloverFanOfSixStaysInItsPlace() throws Exception {
        Running app = new Running();
        try {
            app.toBoard(75);
            int[][] piles = (int[][]) app.get("tableau");
            put(piles[0], 0x2D, 0x2C, 0x2B, 0x2A, 0x29, 0x28);
            // Six cards close up to fit their place: a tap on the next fan's top card picks that fan.
            assertTrue((Integer) app.call("fanPosition", 0, 5) + (Integer) app.get("cardWidth3") <= (Integer) app.call("fanPosition", 1, 0));
            tapFan(app, 1);
            assertEquals(1, app.get("cursorRow2"));
        } finally {
            app.stop();
        }
    }

    /**
     * Clears the whole pile first so no earlier card stays past the new ones, then copies the
     * cards from slot 0.
     */
    private static void put(int[] pile, int... cards) {
        Arrays.fill(pile, 0);
        System.arraycopy(cards, 0, pile, 0, cards.length);
    }

    /**
     * Sets the source and target piles that dropCard reads, so a drop runs without any tap or key.
     */
    private static void drop(Running app, int from, int to) throws Exception {
        app.set("dragPile", from);
        app.set("dropPile", to);
        app.call("dropCard");
    }

    /**
     * Counts the filled slots up to the first zero; the pile must hold a card, since size - 1
     * picks the last filled slot that is tapped.
     */
    private static void tapFan(Running app, int pile) throws Exception {
        int[][] piles = (int[][]) app.get("tableau");
        int size = 0;
        while (piles[pile][size] != 0) {
            size++;
        }
        app.tapAt((Integer) app.call("fanPosition", pile, size - 1) + 6, (Integer) app.call("rowToY", pile) + 10);
    }

}
