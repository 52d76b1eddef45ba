/*
 * Builds an AppHolder on the Robolectric application and reaches its private fields and methods by
 * reflection to test deals, run picking and the Klondike layout. Its random field is replaced with
 * Random(7) before each test, so every run deals the same cards. Cards are ints with the suit (1
 * to 4) above the low four bits and the rank (1 to 13) in them; 0x100 marks a face-down card and 0
 * an empty slot. deal counts the codes drawn by repeated calls, so a count above the allowed
 * number shows a repeated card.
 */
package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the one-player games through AppHolder's own methods. */
@RunWith(RobolectricTestRunner.class)
public class PatienceRulesTest {
    private AppHolder view;

    @Before
    public void create() throws Exception {
        // A fresh view for each test, so field changes never carry from one test to the next.
        view = new AppHolder(RuntimeEnvironment.getApplication());
        set("random", new Random(7));
    }

    /**
     * Matches by name and argument count only, taking the first such method getDeclaredMethods
     * yields; boxed arguments are unboxed by invoke.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : AppHolder.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(view, args);
            }
        }
        // No method of that name and arity exists: the test fails here.
        throw new NoSuchMethodException(name);
    }

    private Object get(String name) throws Exception {
        Field field = AppHolder.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(view);
    }

    private void set(String name, Object value) throws Exception {
        Field field = AppHolder.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(view, value);
    }

    /** Counts of each card code dealt by n calls, rejecting codes outside the 52-card deck. */
    private int[] deal(String method, Object arg, int n) throws Exception {
        // 0x50 slots cover every code up to 0x4F; the highest valid card, the king of suit 4, is
        // 0x4D.
        int[] seen = new int[0x50];
        for (int i = 0; i < n; i++) {
            int card = (Integer) call(method, arg);
            // Example: 0x2B gives suit 2 and rank 11.
            int suit = card >> 4;
            int rank = card & 0xf;
            assertTrue("card " + Integer.toHexString(card), 1 <= suit && suit <= 4 && 1 <= rank && rank <= 13);
            seen[card]++;
        }
        return seen;
    }

    @Test(timeout = 20000)
    public void freeCellDealsTheWhole52CardDeckOnce() throws Exception {
        set("gameType", 3);
        // 52 draws with no count above one can only be all 52 cards, each once.
        for (int count : deal("dealRandomCard", -1, 52)) {
            assertTrue(count <= 1);
        }
    }

    @Test(timeout = 20000)
    public void klondikeDealsOneDeckOrTwoDecksForTheDoubleGames() throws Exception {
        set("gameType", 44);
        for (int count : deal("takeCardFromPile", -1, 52)) {
            assertTrue(count <= 1);
        }
        set("deckCounts", new int[52]);
        set("gameType", 51);
        // With deckCounts reset, 104 draws with every count at most 2 and exactly 52 codes seen
        // twice means two full decks.
        int twice = 0;
        for (int count : deal("takeCardFromPile", -1, 104)) {
            assertTrue(count <= 2);
            twice += count == 2 ? 1 : 0;
        }
        assertEquals(52, twice);
    }

    @Test(timeout = 20000)
    public void freeCellPicksUpTheAlternatingRun() throws Exception {
        set("gameType", 3);
        set("maxPileDepth", 20);
        set("colCount", 20);
        // The array is the view's own, so a row written here is the game's tableau.
        int[][] tableau = (int[][]) get("tableau");
        // A 7 of suit 2 on an 8 of suit 3 on a 9 of suit 2 (suits 1 and 2 share a colour): a run
        // of three; the 9 of suit 1 below does not follow.
        tableau[0] = new int[] {0x19, 0x29, 0x38, 0x27, 0};
        // 0x27 on 0x38 on 0x29 alternate colour and step down by one; 0x29 on 0x19 is the same
        // colour, so the count stops at 3.
        assertEquals(3, call("countSequence", 0));
        // The picked run is the run the select key takes up.
        set("selectedPile", 0);
        set("pileCount", 8);
        // handleKey13(1) acts as the select key on selectedPile: holding turns true and
        // counters[2] equals the three-card run.
        call("handleKey13", 1);
        assertEquals(true, get("holding"));
        assertEquals(3, ((int[]) get("counters"))[2]);
    }

    @Test(timeout = 20000)
    public void klondikeLayoutDealsSevenPilesOverTheStock() throws Exception {
        set("gameType", 44);
        // The layout is set up before the deal, the order this test relies on.
        call("setupLayout2");
        call("startGame3");
        int[][] tableau = (int[][]) get("tableau");
        // Pile p holds p+1 cards at depths 0 to p, only the top one face up, with 0 just past it.
        for (int pile = 0; pile < 7; pile++) {
            for (int depth = 0; depth <= pile; depth++) {
                int card = tableau[pile][depth];
                assertTrue(card != 0);
                assertEquals("face down below the top", depth < pile, (card & 0x100) != 0);
            }
            assertEquals(0, tableau[pile][pile + 1]);
        }
        // Pile 7 stays empty, and 52 less the 28 dealt (1+2+…+7) leaves 24 in the stock.
        assertEquals(0, tableau[7][0]);
        assertEquals(24, get("stockCount"));
    }
}
