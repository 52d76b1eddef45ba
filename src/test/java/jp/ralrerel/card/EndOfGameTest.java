package jp.ralrerel.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import java.util.Arrays;

import jp.ralrerel.card.ranking.RankingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The ends of a game and the dialogs: a clear recorded and registered, the settings, a yes/no by tap, undo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class EndOfGameTest {
    /** FreeCell cleared: its score heads the game's ranking, and 2 on the board registers it. */
    @Test
    public void aClearIsRecordedAndRegisteredInTheRanking() throws Exception {
        RankingServer server = RankingServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Running app = new Running().toTitleMenu();
        try {
            toGame(app, 5, 1);
            int[][] tableau = (int[][]) app.get("tableau");
            int[] cells = (int[]) app.get("foundationTops");
            for (int[] pile : tableau) {
                Arrays.fill(pile, 0);
            }
            cells[0] = 0x1D;
            cells[1] = 0x2D;
            cells[2] = 0x3D;
            cells[3] = 0x4C;
            tableau[0][0] = 0x4D;
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Running.run(500);
            int score = (Integer) app.get("scoreTotal");
            assertEquals(1, ((int[]) app.get("wins"))[3]);
            assertEquals(score, ((int[][]) app.get("cellIndex"))[3][0]);
            assertEquals(1, app.get("cachedRank"));
            assertEquals(app.get("cardIndex"), app.get("dialogCooldown"));
            // 2 on the board: the game's ranking; 登録, はい: registered as rank 1.
            app.key(KeyEvent.KEYCODE_2);
            assertEquals(5, app.state());
            assertEquals(3, app.get("currentCardId"));
            app.key(KeyEvent.KEYCODE_SOFT_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(7, 10000));
            assertEquals(1, app.get("submitResult"));
            assertEquals(1, app.get("attemptLimit"));
            assertEquals(score, ((int[]) app.get("chosenCards"))[3]);
        } finally {
            app.stop();
            server.stop();
        }
    }

    /** A game's ranking: best first, a new score below the ones it does not beat, none from a replayed deal. */
    @Test
    public void theRankingKeepsTheBestFirstAndNoReplayedDeal() throws Exception {
        Running app = new Running();
        try {
            assertTrue(app.until(0, 15000));
            app.stop();
            app.set("gameType", 3);
            int[] ranks = ((int[][]) app.get("cellIndex"))[3];
            int[] scores = {9000, 9500, 9200};
            for (int score : scores) {
                app.set("scoreTotal", score);
                GameMenuTest.call(app, "endGame");
            }
            assertEquals(2, app.get("cachedRank"));
            assertArrayEquals(new int[] {9500, 9200, 9000}, Arrays.copyOf(ranks, 3));
            app.set("autoPlay8", true);
            app.set("scoreTotal", 9900);
            GameMenuTest.call(app, "endGame");
            assertEquals(9500, ranks[0]);
        } finally {
            app.stop();
        }
    }

    /** The title's right soft key opens the settings; a tap on the privacy row opens its page, OK closes. */
    @Test
    public void theSettingsDialogOpensThePrivacyPageByATap() {
        Running app = new Running().toTitleMenu();
        try {
            app.key(KeyEvent.KEYCODE_SOFT_RIGHT);
            assertEquals(Boolean.TRUE, app.get("exitPending"));
            assertEquals(Boolean.TRUE, app.get("animating"));
            int rows = (Integer) app.get("fpsCount");
            assertEquals(7, ((int[]) app.get("levelValues"))[rows - 1]);
            int button = button(app, 7 + rows - 1);
            app.tapAt(((int[]) app.get("bonusValues"))[button] + 10, ((int[]) app.get("buttonY2"))[button] + 8);
            Intent page = shadowOf(app.card).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertTrue(page.getDataString().contains("privacy"));
            app.key(KeyEvent.KEYCODE_SOFT_LEFT);
            Running.run(300);
            assertEquals(Boolean.FALSE, app.get("animating"));
            assertEquals(0, app.state());
        } finally {
            app.stop();
        }
    }

    /** Poker's same-deal-again question shows はい and いいえ; a tap on はい replays the deal. */
    @Test
    public void aYesNoIsAnsweredByATap() {
        Running app = new Running().toTitleMenu();
        try {
            toGame(app, 15, 0);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_4);
            assertEquals(112, app.state());
            int yes = button(app, 0);
            assertEquals("はい", ((String[]) app.get("cardNames2"))[yes]);
            assertEquals("いいえ", ((String[]) app.get("cardNames2"))[button(app, 1)]);
            app.tapAt(((int[]) app.get("bonusValues"))[yes] + 10, ((int[]) app.get("buttonY2"))[yes] + 8);
            assertEquals(103, app.state());
            assertEquals(Boolean.TRUE, app.get("autoPlay8"));
        } finally {
            app.stop();
        }
    }

    /** Spider: a run moved by keys, then 0 (the key the menu's undo entry sends) puts both columns back. */
    @Test
    public void undoRestoresASpiderMove() {
        Running app = new Running().toTitleMenu();
        try {
            toGame(app, 2, 3);
            assertEquals(8, app.get("gameType"));
            // The deal lays its cards out one by one and ends with a fresh undo history (finishGame).
            for (int i = 0; i < 500 && (Integer) app.get("gameState") != 3; i++) {
                Running.run(10);
            }
            int[][] tableau = (int[][]) app.get("tableau");
            for (int[] column : tableau) {
                Arrays.fill(column, 0);
            }
            tableau[0][0] = 0x1A;
            tableau[0][1] = 0x15;
            tableau[1][0] = 0x16;
            int[] from = tableau[0].clone();
            int[] to = tableau[1].clone();
            app.set("activeColumn", 0);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0x15, tableau[1][1]);
            assertEquals(0, tableau[0][1]);
            app.key(KeyEvent.KEYCODE_0);
            assertEquals(103, app.state());
            assertArrayEquals(from, tableau[0]);
            assertArrayEquals(to, tableau[1]);
        } finally {
            app.stop();
        }
    }

    /** From the title to the board of the game on the given row of the given list page. */
    private static void toGame(Running app, int page, int row) {
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("the game list", app.until(1, 10000));
        app.set("menuPage", page);
        app.key(KeyEvent.KEYCODE_1 + row);
        assertTrue("its rules", app.until(101, 10000));
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("the board", app.until(103, 10000));
    }

    /** The index of the registered button that answers with the given value. */
    private static int button(Running app, int value) {
        int[] values = (int[]) app.get("buttonStates");
        int count = (Integer) app.get("cardCount");
        for (int i = 0; i < count; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        throw new AssertionError("no button " + value);
    }
}
