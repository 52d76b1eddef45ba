/*
 * Runs the game's single activity: it builds the AppHolder view, picks orientation and status and
 * navigation bar visibility from the screen shape, and drives banner, interstitial and rewarded
 * ads through the Google Mobile Ads library. Ad work goes through a main-looper poll that ticks
 * every 500 ms while the activity is resumed: other code sets flags such as bannerVisible,
 * pendingInterstitial or needsRewardLoad, and the next tick acts on them. onPause ends the poll
 * chain and onResume starts a new one. Bits in cardView.flags2 switch off ads (0x10), enable the
 * Play services check (0x200) and hide navigation bars (0x1000).
 */
package jp.ralrerel.card;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Map;

public class Card extends Activity {
    /**
     * Filled once in onCreate from the settings provider and only logged here; being public and
     * static, it can be read without the activity instance.
     */
    public static String androidId;
    /**
     * True only when the device model, build type and QWERTY keyboard all match in onCreate;
     * applyOrientation then never turns on the always-shown banner.
     */
    public static boolean isEmulator = false;
    /**
     * Set true in onCreate when flag 0x10 is set or Play services are missing, or later through
     * setAdsDisabled; while true, every poll hides the banner and requestInterstitial returns at
     * once.
     */
    public static boolean adsDisabled = false;
    /**
     * Requested visibility from setBannerVisible; it takes effect on the next poll tick, and
     * isAlwaysAd overrides it to visible.
     */
    private boolean bannerVisible = false;
    /**
     * Set by requestInterstitial and cleared by the next poll tick whether or not the interstitial
     * could be shown.
     */
    private boolean pendingInterstitial = false;
    /**
     * Counts poll ticks with the banner visible, capped at 5.
     */
    private int bannerCounter = 0;
    /**
     * Set by requestInterstitial before the ad is actually on screen and cleared on every
     * onResume; onUserLeaveHint uses it so leaving during an interstitial does not end the game.
     */
    public static volatile boolean interstitialShowing = false;
    /**
     * Becomes null between onPause and onResume; because handleMessage reschedules only through
     * this field, nulling it stops the 500 ms chain. The instance made here never ticks until
     * onResume replaces it and calls schedule.
     */
    private ExecutionHandler pollHandler = new ExecutionHandler(Looper.getMainLooper());
    /**
     * True from onStop until the next onResume; SoundEffect.play checks it so no sound starts
     * while the activity is not visible.
     */
    public static volatile boolean stopped = false;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pixel size of the most recently created banner, recomputed by every createBanner call.
     */
    public static int adWidth, adHeight;
    /**
     * Recomputed on every applyOrientation: true only in portrait on a tall phone screen with ads
     * enabled, and then the poll shows the banner even if bannerVisible is false.
     */
    public static boolean isAlwaysAd = false;
    private AppHolder cardView;
    /**
     * Same object as this, kept so the anonymous ad callbacks and the inner handler can reach the
     * activity.
     */
    private Card activity;
    /**
     * Set in onStop and just before an interstitial is shown; onResume consumes it to call
     * cardView.endTurnUpdate exactly once after coming back.
     */
    private boolean wasStopped;
    /**
     * Set only by finishAndKill; onDestroy then kills the whole process, so all static fields here
     * start fresh on the next launch.
     */
    private boolean killOnDestroy;
    /**
     * Orientation value last passed to applyOrientation; onConfigurationChanged rebuilds the
     * layout only when cardView.orientation differs from it.
     */
    private int orientation;
    private int screenWidth, screenHeight;
    private AdView banner = null;
    /**
     * Both interstitial flags are written by the load callback; interstitialLoaded is also cleared
     * the moment the poll shows the ad.
     */
    public boolean interstitialChecked = false;
    public boolean interstitialLoaded = false;
    private InterstitialAd interstitialAd;
    /**
     * reward
     */
    /**
     * flag
     */
    public boolean rewardShowing = false;
    /**
     * Set by a successful rewarded load and cleared as soon as displayRewardAd shows the ad;
     * displayRewardAd does nothing while it is false.
     */
    public boolean rewardLoaded = false;
    /**
     * Set true on a failed rewarded load; nothing in this class resets it.
     */
    public boolean rewardFailed = false;
    /**
     * Request flag consumed by the next poll tick, which then calls loadRewardedAd, so rewarded
     * loads always start on the main looper.
     */
    public boolean needsRewardLoad = false;
    /**
     * Holds a loaded rewarded ad from onAdLoaded until it is dismissed or fails to show; while it
     * is non-null, loadRewardedAd starts no new load.
     */
    private RewardedAd rewardAd;

    /**
     * Only evaluated when flag 0x200 is set; when true, onCreate creates no banner and disables
     * ads, and applyOrientation may keep the status bar visible.
     */
    public static boolean gmsUnavailable = false;
    /**
     * Smallest screen width of at least 600 dp, e.g. a 411 dp phone gives false and an 800 dp
     * tablet true.
     */
    public static boolean isTablet = false;
    /**
     * Cleared at the end of every applyOrientation; this class never sets it.
     */
    public static boolean layoutPending = false;

    /**
     * Empty hook, called as the last step of onCreate.
     */
    private void initOptional() {
    }

    /**
     * Picks one of three ad unit ids from cardView.dropPosition: 0 takes the first, 10 or more the
     * second, anything else (1 to 9 or negative, e.g. 3) the third; each branch uses a fresh
     * default request and rewardLoadCallback. Nothing is loaded while rewardAd still holds an ad,
     * so at most one ad is kept.
     */
    private void loadRewardedAd() {
        Log.i("MyTrace", "loadRewardedVideoAd rid=" + cardView.dropPosition);
        if (rewardAd == null) {
            int slot = cardView.dropPosition;
            String adUnitId;
            AdRequest request;
            RewardedAdLoadCallback callback;
            if (slot == 0) {
                adUnitId = "YOUR_REWARDED_AD_UNIT_ID_1";
                request = new AdRequest.Builder().build();
                callback = rewardLoadCallback;
            } else if (slot >= 10) {
                adUnitId = "YOUR_REWARDED_AD_UNIT_ID_2";
                request = new AdRequest.Builder().build();
                callback = rewardLoadCallback;
            } else {
                adUnitId = "YOUR_REWARDED_AD_UNIT_ID_3";
                request = new AdRequest.Builder().build();
                callback = rewardLoadCallback;
            }
            RewardedAd.load(this, adUnitId, request, callback);
        }
    }

    RewardedAdLoadCallback noopRewardCallback = new RewardedAdLoadCallback() { };
    /**
     * Load result handler: failure drops any ad and sets rewardFailed, success stores the ad and
     * sets rewardLoaded, which displayRewardAd needs before it shows anything.
     */
    RewardedAdLoadCallback rewardLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdFailedToLoad(LoadAdError errorCode) {
            // Ad failed to load.
            rewardAd = null;
            rewardFailed = true;
            Log.i("MyTrace","onAdFailedToLoad!");
        }
        @Override
        public void onAdLoaded(RewardedAd ad) {
            // Ad successfully loaded.
            rewardAd = ad;
            rewardLoaded = true;
            Log.i("MyTrace", "onAdLoaded!");
        }
    };
    /**
     * Called by the ads library once the user has earned the reward; it starts the cooldown in
     * cardView.
     */
    OnUserEarnedRewardListener rewardEarnedCallback = new OnUserEarnedRewardListener() {
        @Override
        public void onUserEarnedReward(RewardItem item) {
            // Handle the reward.
            cardView.startCooldown();
            Log.i("MyTrace", "onUserEarnedReward!");
        }
    };
    /**
     * Both dismissal and failure to show clear rewardShowing, let cardView finish its turn update
     * and drop the ad, so a later loadRewardedAd can load a new one; the shown event only logs.
     */
    FullScreenContentCallback rewardShowCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            // Called when the ad is dismissed.
            rewardShowing = false;
            Log.i("MyTrace", "onAdDismissedFullScreenContent!");
            cardView.endTurnUpdate();
            rewardAd = null;
        }
        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Called when ad failed to show full screen content.
            rewardShowing = false;
            Log.i("MyTrace", "onAdFailedToShowFullScreenContent!");
            cardView.endTurnUpdate();
            rewardAd = null;
        }
        @Override
        public void onAdShowedFullScreenContent() {
            // Called when ad showed the full screen content.
            Log.i("MyTrace", "onAdShowedFullScreenContent!");
        }
    };
    /**
     * Attaches rewardShowCallback before show so dismissal is reported; clearing rewardLoaded
     * right away makes a second call before dismissal do nothing.
     */
    public void displayRewardAd() {
        Log.i("MyTrace", "displayRewardAd!");
        if (rewardLoaded) {
            rewardAd.setFullScreenContentCallback(rewardShowCallback);
            rewardAd.show(this, rewardEarnedCallback);
            rewardShowing = true;
            rewardLoaded = false;
        }
    }
    /**
     * Main-looper handler using only message 0; each tick acts on the ad flags and then queues the
     * next tick.
     */
    public class ExecutionHandler extends Handler {
        ExecutionHandler(Looper looper) {
            super(looper);
        }
        public void schedule(long delayMillis) {
            // Removing the pending message first keeps at most one tick queued, so calls from
            // onResume and from handleMessage never double the chain.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
        @Override
        public void handleMessage(Message msg) {
            // Only one branch runs per tick, by priority: disabled ads, then a pending
            // interstitial, then banner visibility; a tick that handles an interstitial leaves the
            // banner as it was.
            if(adsDisabled) {
                if(bannerVisible || isAlwaysAd) {
                    bannerVisible = false;
                    isAlwaysAd = false;
                }
                // A banner can still exist here when ads were disabled after creation through
                // setAdsDisabled.
                if (banner != null) banner.setVisibility(View.GONE);
            } else if (pendingInterstitial) {
                // If the ad is not loaded, the request is still dropped by the line below, so the
                // caller must request again.
                if (interstitialLoaded) {
                    Log.i("MyTrace", "interstitial now isLoaded! ANDROID_ADMOB_INTER=2");
                    cardView.stopEffects();
                    // Makes onResume call cardView.endTurnUpdate once the interstitial closes.
                    wasStopped = true;
                    interstitialAd.show(activity);
                    interstitialLoaded = false;
                    // Loading the next interstitial right after showing one keeps one ready for
                    // the following request.
                    loadInterstitial();
                }
                pendingInterstitial = false;
            } else if(banner != null ) {
                if(bannerVisible || isAlwaysAd) {
                    banner.setVisibility(View.VISIBLE);
                    if(bannerCounter < 5) bannerCounter++;
                }else{
                    banner.setVisibility(View.GONE);
                }
            }
            // Runs on every tick regardless of which branch ran above.
            if(needsRewardLoad) {
                needsRewardLoad = false;
                loadRewardedAd();
            }
            // Checks the outer field, so the tick already queued when onPause ran still executes
            // once but queues no successor.
            if(pollHandler != null) pollHandler.schedule(500);
        }
    }

    public void setAdsDisabled(boolean b) {
        adsDisabled = b;
    }

    /**
     * Takes effect on the next poll tick, up to 500 ms later.
     */
    public void setBannerVisible(boolean b) {
        bannerVisible = b;
    }

    public void exit() {
        finishAndKill();
    }
    /**
     * The flag is checked later in onDestroy, which then kills the process after a 500 ms pause.
     */
    public void finishAndKill() {
        finish();
        killOnDestroy = true;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("MyTrace", "onConfigurationChanged is called!");
        // Rebuilds only on an actual orientation change: applyOrientation recomputes sizes and
        // bars, then createBanner replaces the banner with one sized for the new width.
        if(this.orientation != cardView.orientation) {
            applyOrientation(cardView.orientation);
            createBanner(cardView.orientation);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("MyTrace", "--------- onCreate is called! ---------");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        androidId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        cardView = new AppHolder(this);
        activity = this;
        // All three checks must match, so a device of another model or a user build always gives
        // false.
        isEmulator = Build.MODEL.equals("Android SDK built for x86_64") &&
                Build.TYPE.equals("userdebug") &&
                getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
        int dpi = getApplicationContext().getResources().getConfiguration().smallestScreenWidthDp;
        isTablet = dpi >= 600;
        Log.i("MyTrace","googleId = "+androidId+" isEmulator = "+isEmulator+" dpi = "+dpi);
        // Each file is created with 100 zero bytes only if it does not exist yet; existing
        // contents are kept.
        FileCache.createFile("config", 100);
        FileCache.createFile("soft", 100);
        int orient1;
        orient1 = cardView.detectOrientation();
        // Check whether Google Play services are available
        if((cardView.flags2 & 0x200) != 0) {
            int result = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(this);
            // The library returns 0 when services are usable, so any other result code marks them
            // unavailable.
            gmsUnavailable = result != 0;
        }
        applyOrientation(orient1);
        cardView.bonusCount2 = cardView.orientation;
        // Keep-screen-on is only added for difficulty 1, and onDestroy clears it.
        if (cardView.difficulty == 1) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int version = Build.VERSION.SDK_INT;
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, android
                .view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        Log.i("MyTrace", "Build.VERSION.SDK_INT = "+version+" view.isTabletAts() = "+cardView.isInputEnabled());
        // The view is installed before setCard hands it the activity.
        setContentView(cardView);
        cardView.setCard(this);
        OnInitializationCompleteListener initializationListener = new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // Get map of adapter status.
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    Log.i("MyTrace",String.format(
                            "Adapter name: %s, Description: %s, Latency: %d",
                            adapterClass,
                            status.getDescription(),
                            status.getLatency()));
                }
            }
        };
        // Adapter statuses are only logged when initialization completes.
        MobileAds.initialize(this, initializationListener);
        // Create ad if not disabled
        if((cardView.flags2 & 0x10) == 0 && !gmsUnavailable) {
            createBanner(orient1);
        }else{
            // No ads in DX version or when GMS is unavailable
            Log.i("MyTrace", "No ads. DX Version.");
            adsDisabled = true;
            interstitialChecked = true;
            interstitialLoaded = false;
        }
        if (!adsDisabled) loadInterstitial();
        initOptional();
    }
    @Override
    public void onDestroy() {
        // The banner is destroyed before super.onDestroy.
        if (banner != null) banner.destroy();
        super.onDestroy();
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (killOnDestroy) {
            // After a 500 ms pause the process kills itself.
            try { Thread.sleep(500); } catch (Exception ignored) { }
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { if (android.os.Build.VERSION.SDK_INT >= 28 && keyCode == KeyEvent.KEYCODE_BACK) return cardView.onKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) { if (android.os.Build.VERSION.SDK_INT >= 28 && keyCode == KeyEvent.KEYCODE_BACK) return cardView.onKeyUp(keyCode, event);
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Does nothing when flag 0x10 is set or Play services are missing. Otherwise it hides and
     * destroys any previous banner, then adds a new one inside a full-size LinearLayout on top of
     * the content view.
     */
    private void createBanner(int or) {
        // No ads in DX version or when GMS is unavailable
        if ((cardView.flags2 & 0x10) == 0 && !gmsUnavailable) {
            if (banner != null) {
                banner.setVisibility(View.GONE);
                banner.destroy();
            }
            AdSize adSize = getAdSize();
            adWidth = adSize.getWidthInPixels(this);
            adHeight = adSize.getHeightInPixels(this);
            Log.i("MyTrace", "adWidth = " + adWidth + " adHeight = " + adHeight+" isAlwaysAd = "+isAlwaysAd);
            banner = new AdView(this);
            banner.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            banner.setAdSize(adSize);
            banner.setBackgroundColor(0xff000000);
            // Start loading the ad in the background.
            AdRequest adRequest = new AdRequest.Builder().build();
            banner.loadAd(adRequest);
            banner.setBackgroundColor(Color.TRANSPARENT);
            LinearLayout b = new LinearLayout(this);
            b.setPadding(0, 0, 0, 0);
            b.addView(banner);
            addContentView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT));
        }
    }
    /**
     * Converts the display width to dp for the adaptive banner, e.g. 1080 px at density 2.625
     * gives 411 dp, and asks for the anchored size in the current orientation.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    /**
     * Below API 30 the window flags toggle full screen; from 30 on only the status bars are hidden
     * or shown, and hidden bars come back briefly on a swipe.
     */
    private void setFullScreen(boolean set) {
        if(Build.VERSION.SDK_INT < 30) {
            if(set) {
                getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().clearFlags(android.view.WindowManager.LayoutParams
                        .FLAG_FORCE_NOT_FULLSCREEN);
            }else {
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(android.view.WindowManager.LayoutParams
                        .FLAG_FORCE_NOT_FULLSCREEN);
            }
        }else {
            Log.i("MyTrace", "setFullScreen set="+set);
            if(set){
                getWindow().getDecorView().getWindowInsetsController().hide(WindowInsets.Type
                        .statusBars());
                getWindow().getDecorView().getWindowInsetsController().setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }else{
                getWindow().getDecorView().getWindowInsetsController().show(WindowInsets.Type
                        .statusBars());
            }
        }
    }
    /**
     * API 30 and later use the insets controller, API 19 to 29 use sticky immersive flags, and
     * older versions keep their navigation bar.
     */
    private void hideNavigationBars() {
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().getDecorView().getWindowInsetsController()
                    .hide(WindowInsets.Type.navigationBars());
            getWindow().getDecorView().getWindowInsetsController().setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }else if (Build.VERSION.SDK_INT >= 19) {
            int uiOptions = android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    android.view.View.SYSTEM_UI_FLAG_IMMERSIVE |
                    android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(uiOptions);
        }
    }
    @Override
    public void onPause() {
        Log.i("MyTrace","onPause is called!");
        // The banner is paused before the activity itself.
        if (banner != null) banner.pause();
        super.onPause();
        pollHandler = null;
    }

    @Override
    public void onRestart() {
        Log.i("MyTrace","onRestart is called!");
        super.onRestart();
    }

    @Override
    public void onResume() {
        Log.i("MyTrace","onResume is called!");
        super.onResume();
        if (banner != null) banner.resume();
        // Returning here means any interstitial has closed, so the flag is reset unconditionally.
        interstitialShowing = false;
        stopped = false;
        // Set by onStop or before an interstitial, so the view finishes its turn update once after
        // either.
        if (wasStopped) {
            wasStopped = false;
            cardView.endTurnUpdate();
        }
        if ((cardView.flags2 & 0x1000) != 0) {
            hideNavigationBars();
        }
        // A new handler replaces the one nulled in onPause; its first tick comes 500 ms later.
        pollHandler = new ExecutionHandler(Looper.getMainLooper());
        pollHandler.schedule(500);
    }
    @Override
    public void onStop() {
        Log.i("MyTrace","onStop is called!");
        super.onStop();
        stopped = true;
        // Effects stop and the stop is recorded so onResume can resume the turn update.
        cardView.stopEffects();
        wasStopped = true;
    }
    @Override
    public void onUserLeaveHint() {
        Log.i("MyTrace", "onUserLeaveHint is called!");
        // While an interstitial or rewarded ad is on screen, leaving never ends the game;
        // otherwise it ends only when cardView reports the idle state.
        if (interstitialShowing) return;
        if (rewardShowing) return;
        if (cardView.isIdleState()) finishAndKill();
    }
    /**
     * Orientation 1 means landscape, always full screen; any other value means portrait, where the
     * height-to-width ratio picks the status bar and banner layout. Examples for a phone with ads
     * on: 1080x2400 (2.22) sets isAlwaysAd and shows the status bar; 1080x1920 (1.78) sets
     * isAlwaysAd and goes full screen; a 1600x2560 tablet (1.6) goes full screen.
     */
    public void applyOrientation(int orient) {
        Log.i("MyTrace","createScreenView orient="+orient);
        int w, h;
        isAlwaysAd = false;
        // Decide whether or not to show a banner.
        if(orient == 1){
            setFullScreen(true);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            w = getScreenWidth();
            h = getScreenHeight();
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            w = getScreenWidth();
            h = getScreenHeight();
            // This test fails only when flag 0x200 is set, the ratio is at least 1.42 and Play
            // services are missing, and then the status bar stays visible.
            if (!((cardView.flags2 & 0x200) != 0 && (float) h / (float) w >= 1.42f) || !gmsUnavailable) {
                if(((float)h/(float)w>=1.64f && !isTablet && !isEmulator)) {
                    // Check if banner displayed
                    if ((cardView.flags2 & 0x10) == 0) isAlwaysAd = true;
                    // The status bar is shown from ratio 1.84 up, or from 1.64 up when no
                    // always-shown banner takes space.
                    if((float)h/(float)w>=1.84f || ((!isAlwaysAd) && (float) h / (float) w >= 1.64f)) {
                        setFullScreen(false);
                    } else{
                        setFullScreen(true);
                    }
                }else if((float) h / (float) w >= 1.64f) {
                    setFullScreen(false);
                }else {
                    setFullScreen(true);
                }
            } else {
                setFullScreen(false);
            }
            // Height is read again after the status bar choice, and this value is the one passed
            // to cardView and saved.
            h = getScreenHeight();
        }
        Log.i("MyTrace", "width = " + w + " height = " + h+" isTablet = "+isTablet);
        // The view gets the new size before the fields below record it.
        cardView.applyOrientation(orient, w, h);
        // Save size
        this.orientation= orient;
        screenWidth = w;
        screenHeight = h;
        layoutPending = false;
    }
    /**
     * Display.getSize gives the app-usable size, which both size getters read from the same call.
     */
    private int getScreenHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        // Determine the screen size.
        Point pt = new Point();
        display.getSize(pt);
        return pt.y;
    }
    private int getScreenWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        //Determine the screen size.
        Point pt = new Point();
        display.getSize(pt);
        return pt.x;
    }
    /**
     * Each finished load, success or failure, sets interstitialChecked; only success stores the ad
     * and sets interstitialLoaded, which the poll needs before it shows anything.
     */
    private void loadInterstitial() {
        InterstitialAd.load(
                this,
                "YOUR_INTERSTITIAL_AD_UNIT_ID",
                new AdRequest
                        .Builder()
                        .build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i("MyTrace", "Intastitlal unload!");
                        interstitialChecked = true;
                        interstitialLoaded = false;
                        super.onAdFailedToLoad(loadAdError);
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        Log.i("MyTrace", "Intastitlal load!");
                        interstitialChecked = true;
                        interstitialLoaded = true;
                        super.onAdLoaded(ad);
                        activity.interstitialAd = ad;
                    }
                });
    }

    /**
     * Requests an interstitial ad to be shown on the next poll.
     */
    public void requestInterstitial() {
        // When no interstitial is loaded, nothing is queued; marking interstitialShowing right
        // away guards onUserLeaveHint even before the poll shows the ad.
        if (adsDisabled) return;
        if(interstitialLoaded) {
            Log.i("MyTrace", "isAdInterNow = " + interstitialShowing);
            // The poll handler shows the interstitial.
            pendingInterstitial = true;
            interstitialShowing = true;
        }
    }
}
