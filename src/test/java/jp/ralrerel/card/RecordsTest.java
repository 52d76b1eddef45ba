package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.KeyEvent;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** 成績表示: the title's records list, the records of the game picked, paging and going back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class RecordsTest {
    @Test
    public void theRecordsListOpensTheRecordsOfTheGamePicked() {
        Running app = new Running().toTitleMenu();
        try {
            int[] games = (int[]) app.get("cardCodes");
            app.key(KeyEvent.KEYCODE_3);
            assertEquals(2, app.state());
            // Left from the first page wraps to the last page of games, not to the extra entries.
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals((games.length - 1) / 5, app.get("menuPage"));
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(5, app.state());
            assertEquals(games[2], app.get("currentCardId"));
            // Right shows the next game's records; back returns to the list on that game.
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(games[3], app.get("currentCardId"));
            app.key(KeyEvent.KEYCODE_BACK);
            assertEquals(2, app.state());
            assertEquals(3, app.get("menuCursor"));
            // A game ranked by time and by score: select shows the score records, back its play information.
            int game = 0;
            while (games[game] != 31) {
                game++;
            }
            app.set("menuPage", game / 5);
            app.set("menuCursor", game % 5);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(105, app.get("currentCardId"));
            app.key(KeyEvent.KEYCODE_BACK);
            assertEquals(3, app.state());
            app.key(KeyEvent.KEYCODE_BACK);
            assertEquals(2, app.state());
        } finally {
            app.stop();
        }
    }

    /** Spider's records (picked from the list) show its fewest moves and its win rate under the ranking, inside the screen. */
    @Test
    public void theRecordsShowTheGamesWinRate() {
        Running app = new Running().toTitleMenu();
        try {
            ((int[]) app.get("wins"))[7] = 3;
            ((int[]) app.get("losses"))[7] = 1;
            app.key(KeyEvent.KEYCODE_3);
            // Spider (easy), the third game of the list's third page.
            app.set("menuPage", 2);
            app.set("menuCursor", 2);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(5, app.state());
            assertEquals(7, app.get("gameType"));
            Running.run(300);
            assertTrue("最短クリア手数", white(app, 40, 70, 172));
            assertTrue("勝率", white(app, 40, 70, 188));
            // 3勝1敗 0.750, centred on 200 as the ranking's values: it starts left of 170.
            assertTrue("the win rate's value", white(app, 140, 170, 188));
        } finally {
            app.stop();
        }
    }

    private static boolean white(Running app, int left, int right, int top) {
        for (int x = left; x < right; x++) {
            for (int y = top; y < top + 14; y++) {
                int c = app.pixel(x, y);
                if (Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theWinRateIsInThousandthsOfTheGamesPlayed() throws Exception {
        Running app = new Running();
        try {
            Method rate = AppHolder.class.getDeclaredMethod("formatScore2", int.class, int.class);
            rate.setAccessible(true);
            assertEquals("-.---", rate.invoke(app.view, 0, 0));
            assertEquals("3\u52dd\u7121\u6557 1.000", rate.invoke(app.view, 3, 0));
            assertEquals("3\u52dd1\u6557 0.750", rate.invoke(app.view, 3, 1));
            assertEquals("1\u52dd2\u6557 0.333", rate.invoke(app.view, 1, 2));
            assertEquals("0\u52dd4\u6557 0.000", rate.invoke(app.view, 0, 4));
        } finally {
            app.stop();
        }
    }
}
