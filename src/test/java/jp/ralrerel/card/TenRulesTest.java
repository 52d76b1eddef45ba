package jp.ralrerel.card;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** 説明を見る of the four-leaf clover / Ten family (40, 65, 66), Canfield, 花園, Golf and Frigate: their own rules, not Klondike's. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class TenRulesTest {
    @Test
    public void theTenFamilyShowsItsOwnRules() {
        Running app = new Running();
        try {
            app.toTitleMenu();
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue("the game list", app.until(1, 10000));
            int[] clover = rulesBody(app, 40);
            int[] ten = rulesBody(app, 65);
            int[] klondike = rulesBody(app, 44);
            int[] canfield = rulesBody(app, 35);
            int[] flowerGarden = rulesBody(app, 30);
            int[] golf = rulesBody(app, 34);
            int[] frigate = rulesBody(app, 93);
            // 40 takes same-suit cards summing to 15, 65 two cards summing to 10; neither is
            // the Klondike text every type without a rules case of its own shows.
            assertFalse(Arrays.equals(clover, ten));
            assertFalse(Arrays.equals(ten, klondike));
            assertFalse("Canfield's own (drawHelpScreen)", Arrays.equals(canfield, klondike));
            // 花園 (showHelp3), Golf (showRules5, part 14's showRules) and Frigate (showHelpText3).
            assertFalse(Arrays.equals(flowerGarden, klondike));
            assertFalse(Arrays.equals(golf, klondike));
            assertFalse(Arrays.equals(frigate, klondike));
            assertFalse(Arrays.equals(golf, flowerGarden));
            assertFalse(Arrays.equals(frigate, flowerGarden));
        } finally {
            app.stop();
        }
    }

    /** The text area of the rules page of a game opened from the list, back on the list after. */
    private static int[] rulesBody(Running app, int gameType) {
        int[] codes = (int[]) app.get("cardCodes");
        int index = 0;
        while (codes[index] != gameType) {
            index++;
        }
        app.set("menuPage", index / 5);
        app.key(KeyEvent.KEYCODE_1 + index % 5);
        assertTrue("its rules", app.until(101, 10000));
        Running.run(500);
        float scale = (Float) app.get("scale");
        int[] body = new int[108 * 85];
        for (int i = 0; i < body.length; i++) {
            int x = 12 + i % 108 * 2;
            int y = 30 + i / 108 * 2;
            body[i] = app.holder.bitmap.getPixel((int) ((Integer) app.get("camX") + ((Integer) app.get("offsetX") + x) * scale),
                    (int) ((Integer) app.get("camY") + ((Integer) app.get("offsetY") + y) * scale));
        }
        app.key(KeyEvent.KEYCODE_BACK);
        assertTrue("back on the list", app.until(1, 10000));
        return body;
    }
}
