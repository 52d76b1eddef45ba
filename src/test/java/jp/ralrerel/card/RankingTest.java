package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import jp.ralrerel.card.ranking.RankingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The net ranking: a cleared game's score registered with a comment, the speed and score rankings seen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class RankingTest {
    @Test
    public void aClearedGameIsRegisteredWithACommentAndBothRankingsShow() throws Exception {
        RankingServer server = RankingServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Running app = new Running().toTitleMenu();
        try {
            // A game with a speed and a score ranking whose best time beats the one registered.
            int[] codes = (int[]) app.get("cardCodes");
            int[][] rules = (int[][]) app.get("cardMatrix");
            int index = 0;
            while (rules[codes[index]][5] <= 0) {
                index++;
            }
            int game = codes[index];
            int score = ((int[]) app.get("chosenCards"))[game] + 1000;
            ((int[][]) app.get("cellIndex"))[game][0] = score;
            app.set("cardIndex", index);
            app.set("currentCardId", game);
            app.set("state", 5);
            app.set("needRedraw", true);
            Running.run(300);
            // 登録 (soft key), はい, and the speed ranking is registered: rank 1 of the latest 100.
            app.key(KeyEvent.KEYCODE_SOFT_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(7, 10000));
            assertEquals(1, app.get("submitResult"));
            assertEquals(1, app.get("attemptLimit"));
            int id = ((int[]) app.get("gridSizes"))[game];
            // A time game (rule 4 is -26000) sends its score squeezed into ten times less room.
            assertEquals(10000 - (10000 - score) / 10, server.best("Card_" + (game + 1), id));
            // The run's log shows the request the stand-in answered and its reply.
            assertTrue(ShadowLog.getLogsForTag("RankingServer").stream().anyMatch(l -> l.msg.startsWith("/app/Card/rankingreg.php?app=Card_" + (game + 1) + "&") && l.msg.endsWith(" -> OK|1|0|1|" + (10000 - (10000 - score) / 10) + "|0|0|" + id + "|1")));
            // A top rank may leave a comment: はい, then the name in the no-emoji field.
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(1, app.get("menuIndex"));
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
            ((NoEmojiEditText) app.get("inputField")).setText("Taro");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(app.until(10, 10000));
            assertEquals(1, app.get("bounceOffset"));
            assertEquals("Taro", server.comment("Card_" + (game + 1), id));
            // Back on the ranking screen, select turns to the score ranking, which is fetched to be seen.
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(5, 1000));
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(rules[game][5], app.get("currentCardId"));
            app.key(KeyEvent.KEYCODE_SOFT_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(7, 10000));
            assertEquals(0, app.get("submitResult"));
        } finally {
            app.stop();
            server.stop();
        }
    }

    /** Out of reach, the ranking says so in white under エラー, wrapped within its 196 px. */
    @Test
    public void aFailedConnectionShowsItsMessageWrappedUnderTheError() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1");
        Running app = new Running().toTitleMenu();
        try {
            app.set("state", 5);
            app.set("needRedraw", true);
            Running.run(300);
            app.key(KeyEvent.KEYCODE_SOFT_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(7, 10000));
            assertEquals(-1, app.get("submitResult"));
            Running.run(300);
            int white = 0;
            for (int y = 150; y < 240; y++) {
                for (int x = 0; x < 240; x++) {
                    if (app.pixel(x, y) == 0xffffffff) {
                        assertTrue("inside 196 px: " + x, x >= 22 && x < 218);
                        white++;
                    }
                }
            }
            assertTrue(white > 100);
        } finally {
            app.stop();
        }
    }

    /** A cleared Montana enters its points (score) in its score ranking, marked there, and registers them from it. */
    @Test
    public void aClearedGamesPointsEnterItsScoreRanking() throws Exception {
        RankingServer server = RankingServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Running app = new Running();
        try {
            app.toBoard(31);
            int id = ((int[][]) app.get("cardMatrix"))[31][5];
            app.set("score", 500);
            app.call("finishRound");
            assertEquals(500, ((int[][]) app.get("cellIndex"))[id][0]);
            assertEquals(1, app.get("bonusScore2"));
            // 記録を見る (2), select turns to the score ranking, 登録 and はい send the points.
            app.key(KeyEvent.KEYCODE_2);
            assertTrue(app.until(5, 10000));
            // Seen from the board (back to 103), the title has no paging arrows: it does not page.
            float scale = (Float) app.get("scale");
            for (int y = 10; y < 26; y++) {
                for (int x = 12; x < 30; x++) {
                    int colour = app.holder.bitmap.getPixel((int) ((Integer) app.get("camX") + ((Integer) app.get("offsetX") + x) * scale),
                            (int) ((Integer) app.get("camY") + ((Integer) app.get("offsetY") + y) * scale));
                    assertFalse("no yellow arrow", (colour >> 16 & 0xff) > 0xa0 && (colour >> 8 & 0xff) > 0xa0 && (colour & 0xff) < 0x60);
                }
            }
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(id, app.get("currentCardId"));
            app.key(KeyEvent.KEYCODE_SOFT_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(7, 10000));
            assertEquals(500, server.best("Card_" + (id + 1), ((int[]) app.get("gridSizes"))[id]));
        } finally {
            app.stop();
            server.stop();
        }
    }

    @Test
    public void theRankingAnswerIsReadFieldByField() throws Exception {
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] body = "NG|3|1|120|9900|9800|9700|0|7".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        RankingServer server = RankingServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(refusing.getAddress().getPort()));
        Running app = new Running();
        try {
            assertTrue(app.until(0, 15000));
            Method submit = AppHolder.class.getDeclaredMethod("submitScore", int.class, int.class);
            submit.setAccessible(true);
            // A time game (rule 4 is -26000): the fields are kept though the status is not OK, the
            // top three widened back tenfold, and the id 0 replaced by a negative one of the app's own.
            int[][] rules = (int[][]) app.get("cardMatrix");
            int time = 7; // past games 3 to 6, which send their time as it is
            while (rules[time][4] != -26000) {
                time++;
            }
            assertFalse((Boolean) submit.invoke(app.view, -1, time));
            assertEquals(3, app.get("attemptLimit"));
            assertEquals(true, app.get("isFirstRun"));
            assertEquals(120, app.get("menuSelection"));
            assertEquals(9000, app.get("firstRankCode"));
            assertEquals(7000, app.get("scoreD"));
            assertEquals(7, app.get("frameDelay"));
            assertTrue(((int[]) app.get("gridSizes"))[time] < 0);
            // Game 44 sends ten times its score and reads the ranks back a tenth.
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            assertTrue((Boolean) submit.invoke(app.view, 1234, 44));
            assertEquals(12340, server.best("Card_45", ((int[]) app.get("gridSizes"))[44]));
            assertEquals(1234, app.get("firstRankCode"));
        } finally {
            app.stop();
            server.stop();
            refusing.stop(0);
        }
    }
}
