/*
 * Checks music and sound-effect playback against Robolectric shadows. The music is a SoundEffect
 * in the view's animator field, whose MediaPlayer shadow reports the data source and volume.
 * Effects go through a SoundPool shadow that records each playback. The first test moves the
 * option levels by keys; the second sets comboCount and cellHeight directly and calls private
 * AppHolder methods by reflection. The DataSource transform is global, so it is reset in finally.
 */
package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.view.KeyEvent;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

/** Music (Main1.mld .. Main9.mld through SoundEffect) and effects (SoundPool), set in the options. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class SoundTest {
    @Test
    public void musicPlaysFromTheStartAndTheOptionsSwitchItOffAndChangeTheTune() throws Exception {
        // A raw sound is known by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        Running app = new Running().toTitleMenu();
        try {
            assertTrue("music at the default volume 7", playing(app));
            app.key(KeyEvent.KEYCODE_5);
            assertEquals("the options", 14, app.state());
            // Seven presses of left take the music level from its default of 7 down to 0.
            for (int i = 0; i < 7; i++) {
                app.key(KeyEvent.KEYCODE_DPAD_LEFT);
            }
            app.key(KeyEvent.KEYCODE_BACK);
            assertEquals(0, app.state());
            assertFalse("music volume 0 switches the music off", playing(app));
            // Volume back up and the third tune: leaving the options plays Main3.
            app.key(KeyEvent.KEYCODE_5);
            // Right raises the level to 1, two downs reach the tune row, and the two rights there
            // select the third tune.
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_BACK);
            assertTrue(playing(app));
            assertEquals(source(R.raw.main3), shadowOf(music(app).player).getDataSource());
        } finally {
            app.stop();
            DataSource.reset();
        }
    }

    /** Music: comboCount 0..10 is played at (v * v / 100) / 100 with v = comboCount * 15 / 2. Effects alike from cellHeight. */
    @Test
    public void volumesFollowTheOptionLevels() throws Exception {
        Running app = new Running();
        try {
            app.until(0, 15000);
            app.set("comboCount", 10);
            call(app, "startVibration", true);
            // At level 10, v = 10 * 15 / 2 = 75 and 75 * 75 / 100 = 56 in integers, so the volume
            // is 56 / 100 = 0.56.
            assertEquals(0.56f, shadowOf(music(app).player).getLeftVolume(), 0.001f);
            app.set("comboCount", 0);
            call(app, "startVibration", true);
            assertFalse(playing(app));

            // Effect 2, loaded at the start under its kept id; effect level 10 plays at 0.56, level 0
            // not at all, and a repeat within 50 ms is dropped.
            assertEquals(0x7f050013, R.raw.se2);
            ShadowSoundPool pool = shadowOf((SoundPool) app.get("soundPool"));
            app.set("cellHeight", 10);
            call(app, "playEffect", 2);
            // This call comes within 50 ms of the first, so the pool records only one playback.
            call(app, "playEffect", 2);
            assertEquals(1, pool.getResourcePlaybacks(R.raw.se2).size());
            assertEquals(0.56f, pool.getResourcePlaybacks(R.raw.se2).get(0).leftVolume, 0.001f);
            pool.clearPlayed();
            // Waiting 60 ms clears the 50 ms window, so the level-0 call below is dropped for its
            // level, not as a repeat.
            Thread.sleep(60);
            app.set("cellHeight", 0);
            call(app, "playEffect", 2);
            assertFalse(pool.wasResourcePlayed(R.raw.se2));
        } finally {
            app.stop();
        }
    }

    private static SoundEffect music(Running app) {
        return (SoundEffect) app.get("animator");
    }

    private static boolean playing(Running app) {
        SoundEffect music = music(app);
        // A SoundEffect or player that is still null counts as not playing, rather than throwing.
        return music != null && music.player != null && music.player.isPlaying();
    }

    /**
     * Builds the DataSource the shadow player would record for this raw resource, from the same
     * raw@offset text as the transform.
     */
    private static DataSource source(int rawId) throws Exception {
        try (AssetFileDescriptor afd = AppHolder.appContext.getResources().openRawResourceFd(rawId)) {
            return DataSource.toDataSource("raw@" + afd.getStartOffset());
        }
    }

    /**
     * Matches on name and argument count only and invokes the first declared method that fits, so
     * boolean and int arguments both pass through.
     */
    private static void call(Running app, String name, Object... args) throws Exception {
        for (Method m : AppHolder.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(app.view, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
