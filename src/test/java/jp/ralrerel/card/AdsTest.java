package jp.ralrerel.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** Ads through the stand-in: the banner, the interstitial between games, the rewarded ad. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Launcher.ScreenShadow.class)
public class AdsTest {
    @Test
    public void theBannerShowsAndAnInterstitialComesBetweenGames() {
        Running app = new Running().toTitleMenu();
        try {
            AdView banner = find(app.card.getWindow().getDecorView());
            assertTrue(banner.getWidth() > 0 && banner.getHeight() >= 50);
            // Leaving the ranking screen of a played game twice: the second time an interstitial
            // covers the app, and the game goes on once it is dismissed.
            for (int played = 1; played <= 2; played++) {
                app.set("cachedRank", -1);
                app.set("state", 5);
                app.key(KeyEvent.KEYCODE_SOFT_RIGHT);
                assertTrue(app.until(2, 10000));
                assertEquals(played, app.get("adInterCount"));
            }
            assertFalse(Card.interstitialShowing);
            assertTrue(ShadowLog.getLogsForTag("AdsStandIn").stream().anyMatch(l -> l.msg.contains("dismissed")));
        } finally {
            app.stop();
        }
    }

    /** On a tall phone the banner is always on: it shows its grey in the window over the game's screen. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void theBannerDrawsWhereCardPlacesIt() {
        Running app = new Running().toTitleMenu();
        try {
            AdView banner = find(app.card.getWindow().getDecorView());
            assertEquals(View.VISIBLE, banner.getVisibility());
            View window = app.card.getWindow().getDecorView();
            Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(screen));
            int[] at = new int[2];
            banner.getLocationInWindow(at);
            assertEquals(0xff808080, screen.getPixel(at[0] + banner.getWidth() / 2, at[1] + banner.getHeight() / 2));
        } finally {
            app.stop();
        }
    }

    @Test
    public void aRewardedAdWatchedGrantsADayWithoutAds() throws Exception {
        Running app = new Running().toTitleMenu();
        try {
            // The settings' ad row offers the ad; はい, then a touch starts it.
            acceptRewardOffer(app);
            assertTrue(rewardShowing(app, true));
            app.tapAt(120, 120);
            assertTrue(rewardShowing(app, false));
            // A day without ads: the deadline, the flag kept in the settings, and the banner gone.
            long left = ((long[]) app.get("timestamps"))[0] - System.currentTimeMillis();
            assertTrue(left > 23 * 3600000L && left <= 24 * 3600000L);
            // The granted text stands centred in a box as wide as its longest line (x 54 to 186).
            Running.run(800);
            assertEquals(0xffffff00, app.pixel(60, 100));
            assertEquals(0xffffff00, app.pixel(180, 100));
            assertEquals(0x10, (Integer) app.get("flags2") & 0x10);
            assertTrue(Card.adsDisabled);
            assertEquals(View.GONE, find(app.card.getWindow().getDecorView()).getVisibility());
            // A tap on a soft key closes the text.
            int slot = (Integer) app.call("indexOfCard", 5);
            app.tapAt(((int[]) app.get("slotX"))[slot] + 8 - (Integer) app.get("offsetX"), ((int[]) app.get("slotY"))[slot] + 8 - (Integer) app.get("offsetY") - 2);
            Running.run(500);
            assertFalse(0xffffff00 == app.pixel(60, 100));
        } finally {
            app.stop();
            Card.adsDisabled = false; // static: the next test's app starts with ads
        }
    }

    /** With at most 3 hours of the day left, the offer adds a day to them: 2 hours left give 26. */
    @Test
    public void aRewardWatchedNearTheEndOfTheDayAddsADay() throws Exception {
        Running app = new Running().toTitleMenu();
        try {
            int[] options = (int[]) app.get("levelValues");
            int row = 0;
            while (options[row] != 6) {
                row++;
            }
            long[] deadlines = (long[]) app.get("timestamps");
            deadlines[0] = System.currentTimeMillis() + 150 * 60000L;
            Method offer = AppHolder.class.getDeclaredMethod("toggleOption", int.class);
            offer.setAccessible(true);
            offer.invoke(app.view, row);
            Running.run(500);
            assertTrue(((String) app.get("bonusMessage")).contains("26\u6642\u9593"));
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(rewardShowing(app, true));
            app.tapAt(120, 120);
            assertTrue(rewardShowing(app, false));
            long left = deadlines[0] - System.currentTimeMillis();
            assertTrue(left > 25 * 3600000L && left <= 26 * 3600000L);
            assertTrue(((String) app.get("rewardText")).contains("26\u6642\u9593"));
        } finally {
            app.stop();
            Card.adsDisabled = false;
        }
    }

    @Test
    public void aRewardOfAnotherSlotOrOnTheLastScreenKeepsItsOwnDeadline() throws Exception {
        Running app = new Running();
        try {
            assertTrue(app.until(0, 15000));
            Method active = AppHolder.class.getDeclaredMethod("isTimerActive", int.class);
            active.setAccessible(true);
            long[] deadlines = (long[]) app.get("timestamps");
            // Slot 1: its own 24 hours; the ads stay on.
            app.set("bonusHours", 24);
            app.set("rewardText", "granted");
            app.set("dropPosition", 1);
            app.card.rewardEarnedCallback.onUserEarnedReward(new RewardItem());
            // The window is open below a full 24 hours: let the clock move past the grant.
            Thread.sleep(2);
            assertTrue((Boolean) active.invoke(app.view, 1));
            assertFalse(Card.adsDisabled);
            // On the last screen (-4) the hours are kept as a negative count, active until used.
            app.set("state", -4);
            app.set("dropPosition", 2);
            app.card.rewardEarnedCallback.onUserEarnedReward(new RewardItem());
            assertEquals(-24 * 3600000L, deadlines[2]);
            assertTrue((Boolean) active.invoke(app.view, 2));
            assertFalse((Boolean) active.invoke(app.view, 3));
        } finally {
            app.stop();
        }
    }

    /** An ad that fails to show ends the game's wait for it, with no reward. */
    @Test
    public void aRewardedAdThatFailsToShowEndsTheWait() throws Exception {
        Running app = new Running().toTitleMenu();
        try {
            acceptRewardOffer(app);
            assertTrue(rewardShowing(app, true));
            app.card.rewardShowCallback.onAdFailedToShowFullScreenContent(new AdError());
            assertTrue(rewardShowing(app, false));
            assertFalse(Card.adsDisabled);
        } finally {
            app.stop();
        }
    }

    /** Opens the settings' ad row's offer and answers はい. */
    private static void acceptRewardOffer(Running app) throws Exception {
        int[] options = (int[]) app.get("levelValues");
        int row = 0;
        while (options[row] != 6) {
            row++;
        }
        Method offer = AppHolder.class.getDeclaredMethod("toggleOption", int.class);
        offer.setAccessible(true);
        offer.invoke(app.view, row);
        Running.run(500);
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Waits up to 5 s for the rewarded ad to be (or no longer be) on show. */
    private static boolean rewardShowing(Running app, boolean showing) {
        for (int i = 0; i < 50 && app.card.rewardShowing != showing; i++) {
            Running.run(100);
        }
        return app.card.rewardShowing == showing;
    }



    private static AdView find(View view) {
        if (view instanceof AdView) {
            return (AdView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            AdView found = find(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
