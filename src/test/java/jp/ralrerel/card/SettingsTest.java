package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The settings dialog: reached from the title's soft key by a tap, its rows changed by a tap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class SettingsTest {
    /** The title menu shows メニュー; a tap on it opens the settings, and a tap on 画面スリープ changes what the row shows and Card reads. */
    @Test
    public void theTitleSoftKeyOpensTheSettingsAndATapChangesTheSleepRow() {
        Running app = new Running().toTitleMenu();
        try {
            assertEquals("\u30e1\u30cb\u30e5\u30fc", app.get("rightLabel").toString());
            int[] ids = (int[]) app.get("cardList");
            int key = 0;
            while (ids[key] != 6) {
                key++;
            }
            int[] x = (int[]) app.get("slotX"), y = (int[]) app.get("slotY");
            int[] w = (int[]) app.get("slotWidth"), h = (int[]) app.get("slotHeight");
            app.tapAt(x[key] + w[key] / 2 - (Integer) app.get("offsetX"), y[key] + h[key] / 2 - (Integer) app.get("offsetY"));
            assertEquals(Boolean.TRUE, app.get("exitPending"));
            assertEquals(Boolean.TRUE, app.get("animating"));
            int[] rows = (int[]) app.get("levelValues");
            int row = 0;
            while (rows[row] != 3) {
                row++;
            }
            int button = 0;
            while (((int[]) app.get("buttonStates"))[button] != 7 + row) {
                button++;
            }
            assertEquals(0, app.get("difficulty"));
            app.tapAt(((int[]) app.get("bonusValues"))[button] + 10, ((int[]) app.get("buttonY2"))[button] + 8);
            assertEquals(1, app.get("difficulty"));
            assertEquals("\u3057\u306a\u3044", ((String[]) app.get("cardNames2"))[button]);
            app.key(KeyEvent.KEYCODE_SOFT_LEFT);
            Running.run(300);
            assertEquals(Boolean.FALSE, app.get("animating"));
        } finally {
            app.stop();
        }
    }
}
