/*
 * Drives the rules screens through Running. From the title menu, key 4 opens state 13 on page 1,
 * and right and left turn the pages, with left from page 1 wrapping to page 7. Back from there
 * returns to the title, state 0. From a FreeCell board (game type 3), keys 7 then 3 reach the
 * rules state 101, a tap turns to the second page, and select returns to the board state 103.
 */
package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** 遊び方: the title's rules open on their first page, page round seven pages and go back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class RulesTest {
    @Test
    public void theRulesPageRoundTheirSevenPages() {
        Running app = new Running().toTitleMenu();
        try {
            app.key(KeyEvent.KEYCODE_4);
            assertEquals(13, app.state());
            assertEquals(1, app.get("helpPage"));
            // The body is text: its first line is not one white bar.
            int white = 0;
            // Row 43 from x 14 to 99 spans 86 pixels: a solid white bar would light nearly all of
            // them, so fewer than 60 means text.
            for (int x = 14; x < 100; x++) {
                white += app.pixel(x, 43) == Color.WHITE ? 1 : 0;
            }
            assertTrue("text, not a bar", white < 60);
            // A copy, so that the later comparison sees this page as drawn and not the bitmap the
            // app keeps drawing into.
            Bitmap first = app.holder.bitmap.copy(Bitmap.Config.ARGB_8888, false);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(2, app.get("helpPage"));
            assertFalse("the next page is drawn", first.sameAs(app.holder.bitmap));
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals(7, app.get("helpPage"));
            app.key(KeyEvent.KEYCODE_BACK);
            assertEquals(0, app.state());
        } finally {
            app.stop();
        }
    }

    /** FreeCell's second rules page, then the board: no line of the page stays under the board. */
    @Test
    public void theRulesPageLeavesNoLineUnderTheBoard() {
        Running app = new Running();
        try {
            app.toBoard(3);
            app.key(KeyEvent.KEYCODE_7);
            app.key(KeyEvent.KEYCODE_3);
            assertTrue(app.until(101, 10000));
            // Board point (26, 260) lies below the 240 px board, and the next check shows it turns
            // to the second page.
            app.tapAt(26, 260);
            assertEquals(true, app.get("showingSecondPage"));
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(app.until(103, 10000));
            int lit = 0;
            // Walks the six rows just below the board, y 240 to 245, with i % 240 as x; any pixel
            // with green above 128 counts as a leftover line.
            for (int i = 0; i < 240 * 6; i++) {
                lit += Color.green(app.pixel(i % 240, 240 + i / 240)) > 128 ? 1 : 0;
            }
            assertEquals(0, lit);
        } finally {
            app.stop();
        }
    }
}
