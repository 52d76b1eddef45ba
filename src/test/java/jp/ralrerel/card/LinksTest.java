package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The web pages: the extra entries of the game list, the privacy policy and the studio's addresses. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class LinksTest {
    @Test
    public void anExtraEntryOfTheGameListOpensItsPage() {
        Running app = new Running().toTitleMenu();
        try {
            app.tapAt(70, 125);
            assertTrue(app.until(1, 10000));
            // The last page of the list holds the last extra entries; the first of them is chosen.
            app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(15, app.state());
            assertEquals(3, app.get("menuIndex"));
            int extra = (Integer) app.get("itemIndex");
            assertEquals((Integer) app.get("menuPage") * 5 - (Integer) app.get("listEntryCount"), extra);
            if (!(Boolean) app.get("autoMode")) {
                app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            }
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Intent intent = shadowOf(app.card).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            String[][] extras = (String[][]) app.get("extraCardLabels");
            assertEquals("http://cardgames.example/app/" + extras[extra][1] + "/", intent.getDataString());
        } finally {
            app.stop();
        }
    }

    @Test
    public void thePrivacyRowAndTheStudioAddressesOpenTheirPages() throws Exception {
        Running app = new Running();
        try {
            assertTrue(app.until(0, 15000));
            // The settings' last row (option 7) is the privacy policy.
            int[] options = (int[]) app.get("levelValues");
            int row = 0;
            while (options[row] != 7) {
                row++;
            }
            call(app, "toggleOption", row);
            assertEquals("https://studio.example/privacy.phtml?app=Card", opened(app));
            // An address on the old host moves under the app folder; the bare site goes to the top page.
            call(app, "openLink", "http://pt.studio.example/card/");
            assertEquals("http://android.studio.example/app/card/", opened(app));
            call(app, "openLink", "https://android.studio.example/");
            assertEquals("https://studio.example/", opened(app));
        } finally {
            app.stop();
        }
    }

    /** The title's left soft key (ｻｲﾄ) opens the studio's site, at its top page. */
    @Test
    public void theTitlesSiteKeyOpensTheStudiosPage() {
        Running app = new Running().toTitleMenu();
        try {
            app.key(KeyEvent.KEYCODE_SOFT_LEFT);
            assertEquals("https://studio.example/", opened(app));
            assertEquals(0, app.state());
        } finally {
            app.stop();
        }
    }

    /** A run of the start command shows in its log the page the app opens (the title's ｻｲﾄ key), as the host that starts it. */
    @Test
    public void theStartCommandsLogShowsThePageOpened() throws Exception {
        File out = new File("target/links-run");
        System.setProperty("launcher.out", out.getPath());
        System.setProperty("launcher.script", "wait 3000; tap 160 300; wait 800; tap 40 455");
        Launcher launcher = new Launcher();
        try {
            launcher.run();
        } finally {
            System.clearProperty("launcher.out");
            System.clearProperty("launcher.script");
            Field thread = AppHolder.class.getDeclaredField("gameThread");
            thread.setAccessible(true);
            thread.set(((ViewGroup) launcher.controller.get().findViewById(android.R.id.content)).getChildAt(0), null);
        }
        assertTrue(new String(Files.readAllBytes(new File(out, "log.txt").toPath()), StandardCharsets.UTF_8)
                .contains("I/Launcher: startActivity android.intent.action.VIEW https://studio.example/\n"));
    }

    private static String opened(Running app) {
        Intent intent = shadowOf(app.card).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static void call(Running app, String name, Object argument) throws Exception {
        Method method = AppHolder.class.getDeclaredMethod(name, argument instanceof Integer ? int.class : argument.getClass());
        method.setAccessible(true);
        method.invoke(app.view, argument);
    }

}
