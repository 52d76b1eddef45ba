package jp.ralrerel.card;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class AppHolder extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    public static GameRenderer gameEngine;
    public static boolean soundEnabled = false;
    private int curX;
    private int prevState;
    private int cursorIndex;
    private float viewWidth;
    private boolean paused2;
    private float viewHeight;
    private boolean backRequested;
    private int gameMode;
    private boolean backEnabled;
    private boolean clampToBounds;
    private boolean animating2;
    private boolean animating6;
    private boolean needRedraw;
    private boolean cheatAllowed;
    private boolean dragActive;
    private int attemptLimit;
    private boolean altLayoutA;
    private boolean drawPending;
    private boolean altLayoutB;
    private boolean hasUndo2;
    private boolean hintShown;
    private boolean autoPlay3;
    private boolean hasPendingMove;
    private boolean animating5;
    private boolean boardFull;
    private int level;
    public int dropPosition;
    private int currentCardId;
    private boolean dealing;
    private int gameState;
    private long startTime4;
    private int curY;
    private long lastTickMillis;
    private boolean dealRequested;
    private int cardsLeft;
    private int bestScore;
    private int scoreD;
    private int selectedCol;
    private int cardOffset;
    private boolean failedOnce;
    private String inputText;
    private int itemIndex;
    private int buttonY3;
    private int bannerY;
    private boolean autoPlay2;
    private boolean autoPlay6;
    private int activeIndex;
    private boolean autoMode;
    private boolean cardsFlipped;
    SpriteImage iconImage;
    private int statusCode;
    private int animStep;
    private int screenState2;
    private int animStep3;
    private boolean autoPlay4;
    private int lapCount;
    private int attemptCount;
    private int offsetY2;
    SpriteImage frameImage;
    private int isEnabled;
    private int bounceOffset;
    private int menuIndex;
    private String statusText;
    private volatile boolean running;
    private int statusCode2;
    private boolean bestShown;
    private GameRenderer renderer;
    private boolean hasAnimation;
    public int flags2;
    private boolean flushPending;
    private Card host;
    private int curCount;
    private int activeMode;
    private int[] gridSizes;
    final String[][] extraCardLabels;
    private int screenState;
    private int[][] cellIndex;
    private int[] levelScores;
    private int[] slotWidth;
    private Thread gameThread;
    private boolean[] flags;
    private boolean[] cardFlags;
    private int[] scores;
    private int[] dealOrder;
    private boolean[] pressedKeys;
    private boolean[] releasedKeys;
    private StringBuffer messageBuffer;
    private StringBuffer logBuffer;
    private boolean[] faceDown2;
    private boolean[] cardFlipped;
    private int[] highlightTarget;
    private String[] labels3;


    /**
     * Inclusive range: a=3, b=5 gives 3, 4 or 5. If b < a the result is always a.
     */
    int randomInRange2(int a, int b) {
        return randomBelow2(b - a + 1) + a;
    }


    @Override
    public void run() {
        int threadInterval = 35;
        int idleCheckCtr;

        // スレッドが設定されるまで待つ。
        while (gameThread == null) {
            sleepQuietly(50);
        }

        showSplash();
        FileCache.createFile("0", 32000);
        initGame2();
        fillMenuItems();
        if ((flags2 & 0x10) != 0) {
            host.setAdsDisabled(true);
        }
        loadPadImages();
        loadImages();
        initSoundPool();
        idle();
        drawScreen3();
        drawState();

        while (gameThread != null) {
            int r;
            long time = System.currentTimeMillis();
            sleepQuietly(threadInterval);
            waitUntilReady();

            // resetState(1) runs once per screen change, not on every pass.
            if (prevState != screenState) {
                prevState = screenState;
                gameEngine.resetState(1);
            }
            refreshClock();
            updateTimer();
            checkTimer();

            drawReward();

            // Screens 0 and -10399 update button states after the labels and nav buttons. Every
            // other screen does it before. Each pass makes exactly one call either way.
            if (screenState != 0 && screenState != -10399) {
                updateButtonStates();
            }
            setButtonLabels();
            updateNavButtons();
            if (screenState == 0 || screenState == -10399) {
                updateButtonStates();
            }
            // While isEnabled is above zero, key presses are dropped but releases are still
            // handled. It counts down once per pass.
            if (isEnabled > 0) {
                isEnabled--;
            }
            int fb;
            if (cardOffset != 0) {
                gameEngine.resetState(3);
                setPlayerName(cardOffset, inputText);
                cardOffset = 0;
            }

            // キー判定（タッチ）
            fb = findFirstFlaggedA();
            if (fb != -1) {// タッチ処理
                pressedKeys[fb] = false;
                // On this screen with autoPlay6 set, keys 22 and 23 act as keys 4 and 5.
                if (bannerY == screenState && autoPlay6) {
                    switch (fb) {
                        case 22:
                            fb = 4;
                            break;
                        case 23:
                            fb = 5;
                            break;
                        default:
                            break;
                    }
                }
                r = mapKeyCode(fb);
                if (r != -1 && isEnabled == 0) {
                    // animating5 is true only while an input handler runs.
                    animating5 = true;
                    handleTouch(0, r);
                    animating5 = false;
                }
            }
            fb = findFirstFlaggedB();
            if (fb != -1) {
                releasedKeys[fb] = false;
                animating5 = true;
                handleTouch(1, fb);
                animating5 = false;
            }

            if (backRequested) {
                handleTouch(3, 0);
                exitGame();
                backRequested = false;
                needRedraw = true;
            }

            if (dealRequested) {
                // The redraw before runGame happens only when dropPosition is 0.
                if (dropPosition == 0) {
                    handleTouch(3, 0);
                }
                runGame();
                dealRequested = false;
                needRedraw = true;
            }

            // 再描画要求
            if (needRedraw || dragActive) {
                needRedraw = false;
                dragActive = false;
                handleTouch(3, 0);
            }

            // ボタン再描画
            if (drawPending) {
                drawPending = false;
                drawButtons();
                flushHighlights();
            }

            hasPendingMove = false;
            if (autoPlay3) {
                autoPlay3 = false;
                beginTurn();
            }

            if (hasUndo2) {
                hasUndo2 = false;
                // This row redraw is done under the shared lock, between beginDraw and endDraw.
                synchronized (LockHolder.lock) {
                    gameEngine.beginFrame();
                    updateHighlight(4, false);
                    updateHighlight(5, false);
                    updateHighlight(6, false);
                    gameEngine.endFrame();
                }
            }


            /* タイマー処理 */
            long time1 = System.currentTimeMillis();
            long time2 = time1 - time;// ミリ秒経過時間
            threadInterval = 35;
            int tmpInterval;
            // Seven software timers: flags[i] marks a timer as active, dealOrder[i] holds its
            // remaining milliseconds, cardFlags[i] makes it repeat and scores[i] is its period.
            // Each fires through handleTouch(2, i).
            for (idleCheckCtr = 0; idleCheckCtr < 7; idleCheckCtr++) {
                if (flags[idleCheckCtr]) {
                    dealOrder[idleCheckCtr] -= time2;    // カウントダウンする
                    // A timer fires once fewer than 15 ms remain, because 15 ms is the shortest
                    // sleep the loop allows and waiting another pass would make it late.
                    if (dealOrder[idleCheckCtr] < 15) {
                        if (cardFlags[idleCheckCtr]) {
                            // 繰り返しタイマーは遅れを-100までに抑えて周期を足し直す
                            if (dealOrder[idleCheckCtr] < -100) {
                                dealOrder[idleCheckCtr] = -100;
                            }
                            dealOrder[idleCheckCtr] += scores[idleCheckCtr];
                        } else {
                            flags[idleCheckCtr] = false;    // 停止する
                        }
                        boardFull = true;
                        handleTouch(2, idleCheckCtr);
                        boardFull = false;
                    }
                    // The next sleep is the smallest remaining time among active timers, at most
                    // 35 and at least 15 ms. Remaining times of 40, 22 and -5 give 22.
                    tmpInterval = dealOrder[idleCheckCtr];
                    if (threadInterval > tmpInterval) {
                        threadInterval = tmpInterval;
                    }
                }
            }
            if (threadInterval < 15) {
                threadInterval = 15;
            }

            // タイマー処理中の経過時間を差し引く
            long time3 = System.currentTimeMillis();

            // Time spent inside the timer handlers falls outside the next pass's measurement,
            // which starts at the top of the loop, so it is taken off here. Without this, timers
            // would drift later by the handlers' running time.
            long elapsed3 = time3 - time1;
            for (int i = 0; i < 7; i++) {
                if (flags[i]) {
                    dealOrder[i] -= elapsed3;    // カウントダウンする
                }
            }

            expireTimers(time3);

        }
    }


    public void applyOrientation(int rot, int w, int h) {
        Log.i("MyTrace", "orient = " + rot + " width = " + w + " height = " + h);
        // Any orientation other than portrait counts as landscape. In landscape, flag 0x200 takes
        // priority over 0x100, and 0x100 over 0x80.
        clampToBounds = rot != Configuration.ORIENTATION_PORTRAIT;
        cheatAllowed = clampToBounds && (flags2 & 0x200) != 0;
        altLayoutA = !cheatAllowed && clampToBounds && (flags2 & 0x100) != 0;
        animating6 = clampToBounds && !altLayoutA && (flags2 & 0x80) != 0;
        hintShown = !cheatAllowed
                && (rot == Configuration.ORIENTATION_PORTRAIT || altLayoutA
                || clampToBounds && !altLayoutA && !altLayoutB && (flags2 & 0x400) == 0);
        viewWidth = w;
        viewHeight = h;
    }


    /**
     * Returns 0 for max <= 0 instead of dividing by zero. Otherwise the result is in 0..max-1.
     */
    int randomBelow2(int max) {
        if (max <= 0) {
            return 0;
        } else {
            return nextRandom() % max;
        }
    }

    int scoreStraight2(int[] src) {
        int res = 0;
        if (!isStraight(src)) {
            return res;
        }
        // Score layout: hand category in bits 16 and up, high card in bits 8-11. Ranks 5 to 9 give
        // 0x40000 + 0x900 = 0x40900.
        int resCt = src[4] & 0xF;
        if (resCt == 1) {
            // Aは14として扱う
            resCt = 14;
        }
        return (0x04 << 16) + ((resCt & 0xF) << 8);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder,
                               int format,
                               int width, int height) {
        Log.i("MyTrace", "surfaceChanged is called!");
        // The surface is rebuilt on a size change only while running is false.
        if (!running) {
            createSurface(width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("MyTrace", "surfaceCreated is called!");
        soundEnabled = false;
        // The first call starts the game thread with a 1 MB stack. Later calls only resume the
        // engine.
        if (gameThread == null) {
            int w = getWidth(), h = getHeight();
            createSurface(w, h);
            ThreadGroup tg = new ThreadGroup("main");
            // スタックサイズ1MBでスレッドを起動する
            gameThread = new Thread(tg, this, "name", 1024 * 1024);
            gameThread.start();
        } else {
            gameEngine.resume();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("MyTrace", "surfaceDestroyed is called!");
        soundEnabled = true;
    }

    int scoreStraightFlush(int[] src) {
        int res = 0;
        if (!isFlush(src) || !isStraight(src)) {
            return res;
        }
        int resCt = src[4] & 0xF;
        if (resCt == 1) {
            // Aは14として扱う
            resCt = 14;
        }
        // 0x70000 + 最強カード*0x100 + (0xF - スート)
        return (0x07 << 16) + ((resCt & 0xF) << 8) + (0xF - ((src[0] & 0xF0) >> 4));
    }

    boolean isFlush(int[] src) {
        // The suit is taken from bits 4-7 of each card.
        int last = src[0] & 0xF0;
        return ((src[1] & 0xF0) == last)
                && ((src[2] & 0xF0) == last)
                && ((src[3] & 0xF0) == last)
                && ((src[4] & 0xF0) == last)
                ;
    }

    /**
     * 先頭からlen枚の数字がすべて同じかを判定する。
     *
     * @param src 配列
     * @return すべて同じ数字の場合true
     */
    boolean isSameRank(int[] src, int len) {
        return isSameRankFrom(src, len, 0);
    }

    /**
     * Expects five cards sorted by ascending rank, with rank in the low 4 bits (1 = A, 13 = K).
     * Accepts five consecutive ranks or A,10,J,Q,K. In the second case the break must occur at the
     * first pair.
     */
    boolean isStraight(int[] src) {
        boolean res = true;
        // 連番か判定
        int i, j;
        for (i = 0; i < 4; i++) {
            if (((src[i] & 0xF) + 1) != (src[i + 1] & 0xF)) {
                break;
            }
        }
        if (i == 4) {
            return res;// 全部揃った
        }
        // i != 0 makes sure the only gap is between the ace and the second card.
        if ((src[0] & 0xF) != 1
                || (src[4] & 0xF) != 13
                || i != 0) {
            return false;// A,10～Kの並びでもない
        }
        for (j = i + 1; j < 4; j++) {
            if (((src[j] & 0xF) + 1) != (src[j + 1] & 0xF)) {
                break;
            }
        }
        // 2枚目以降が連番か判定
        if (j == 4) {
            return res;// 全部揃った
        } else {
            return false;
        }
    }

    boolean isSameRankFrom(int[] src, int len, int srcStart) {
        boolean res = true;
        // Compares len cards starting at srcStart. A len of 1 or less always returns true.
        for (int i = 0; --len > 0; i++) {
            if ((src[srcStart + i] & 0xF) != (src[srcStart + i + 1] & 0xF)) {
                return false;
            }
        }
        return res;
    }

    public void tick(int param) {
        if (param == 0) {
            if (gameState > 0) {
                gameState--;
            }
            if (isNotTitleScreen()) {
                if (lapCount == 2
                        || lapCount == 3 || lapCount == 4
                        || lapCount == 5 || lapCount == 24 || lapCount == 25) {
                    // Key repeat: while the bit for lapCount stays set, the action fires on the
                    // 3rd tick and then on every tick from the 5th. Once the bit clears, the count
                    // starts again.
                    if ((tickCounter() & (1 << lapCount)) != 0 && cursorIndex != 0) {
                        // 3回目と5回目以降に実行する
                        if (++attemptCount == 3 || attemptCount >= 5) {
                            dealing = true;
                            handleInput2(lapCount);
                        }
                    } else {
                        attemptCount = 0;
                    }
                }
            }
            startTime4++;
            // Blink phase: bestShown toggles at most every 500 ms, and screens 0, 5 and 7 are
            // marked for redraw.
            if (System.currentTimeMillis() - lastTickMillis >= 500) {
                lastTickMillis = System.currentTimeMillis();
                bestShown = !bestShown;
                if (screenState == 0 || screenState == 5 || screenState == 7) {
                    dealing = true;
                }
            }
        }
        handleKeyEvent(param);
    }

    int nextRandom() {
        // Linear congruential generator on a long seed that wraps modulo 2^64. The cast to int
        // happens before the shift, so the result is never negative and is below 2^27.
        return (int) ((startTime6 = startTime6 * 1103515245 + 12345) & 0x7FFFFFFF) >> 4;
    }


    public void drawState() {
        renderer.beginFrame();
        renderer.setFontSize(12);

        switch (screenState) {
            case -2: {
                // 更新情報の取得
                fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
                // If the check fails and failedOnce is set, the screen moves to -3 with a message.
                // Otherwise the black frame is shown and control falls through to the title
                // screen.
                if (!checkUpdateInfo(true) && failedOnce) {
                    fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
                    drawTextAt(
                            "通信に失敗しました。\n更新情報取得の為、通信を許可して\n下さい。この通信は数ヶ月に1回のみ\n発生します。",
                            15, 76, Color.rgb(255, 255, 255));
                    screenState = -3;
                    break;
                }
                fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
                onIdle3();
                startTime4 = 0;
                lastTickMillis = System.currentTimeMillis();
                // Ending and restarting the frame shows the cleared screen before the title is
                // drawn.
                renderer.endFrame();
                renderer.beginFrame();
                screenState = 0;
            }
            // fall through

            case 0: {
                if (animating2) {
                    setMessage("ｻｲﾄ", "終了");
                } else {
                    setMessage("", "");
                }
                drawTitle();
            }
            break;

            case 1: {
                setMessage("", "戻る");
                refreshSelection();
            }
            break;

            case 2: {
                drawMenuItem(1, "");
                drawMenuItem(2, "戻る");
                drawButtons();
                reselectLast();
            }
            break;

            case 3: {
                drawMenuItem(1, "");
                drawMenuItem(2, "戻る");
                drawButtons();
                drawInfoPage();
            }
            break;

            case 5: {
                // hasAnimation picks the register or view label here, and the confirmation text in
                // screen 15.
                hasAnimation = levelScores[currentCardId] < cellIndex[currentCardId][0];
                drawMenuItem(1, hasAnimation ? "登録" : "表示");
                drawMenuItem(2, "戻る");
                drawRankingScreen();
            }
            break;

            case 6: {
                // The ranking is fetched once. Switching to 7 makes later redraws skip the
                // network.
                showConnectingMessage();
                fetchRanking();
                screenState = 7;
            }
            // fall through

            case 7: {
                setMessage("", "戻る");
                drawRankingScreen();
            }
            break;

            case 8: {
                drawMenuItem(1, "");
                drawMenuItem(2, "");
                drawButtons();
                showConnectingMessage();
                // bounceOffset becomes 1 on success and -1 on failure. Screen 10 shows 0 as not
                // registered and draws nothing for other values.
                bounceOffset = registerScore(cellIndex[currentCardId][0], attemptLimit, statusText,
                        currentCardId) ? 1 : -1;
                screenState = 10;
            }
            // fall through

            case 10: {
                // 登録完了画面
                drawMenuItem(1, "");
                drawMenuItem(2, "");
                drawButtons();
                String check;
                switch (bounceOffset) {
                    case 1:
                        check = "登録しました";
                        break;
                    case 0:
                        check = "登録しませんでした";
                        break;
                    case -1:
                        check = "登録できませんでした";
                        break;
                    default:
                        check = null;
                        break;
                }
                if (check != null) {
                    drawCentered(check);
                }
            }
            break;

            case 13: {
                drawHelpPage();
            }
            break;

            case 14: {
                setMessage("", "戻る");
                drawOptionsScreen();
            }
            break;

            case 15: {
                setMessage("", "戻る");
                String message;
                switch (menuIndex) {
                    case 0:
                        message = (hasAnimation ? "ネットランキングに登録しますか？" : "ネットランキングを表示しますか？");
                        break;
                    case 1:
                        message = ("上位なのでコメント残せます。\nコメント残しますか？\n(20文字以内 絵文字不可)");
                        break;
                    case 2:
                        message = ("セーブ中データが消えますが\n本当に良いですか？");
                        break;
                    case 3:
                        message = ("「" + extraCardLabels[itemIndex][0] + "」は\n別アプリで公開中です。関連ページを\n開きますか？");
                        break;
                    default:
                        message = null;
                        break;
                }
                if (message != null) {
                    showDialog(message, autoMode);
                }
            }
            break;

            default:
                updateByState();
                break;

        }
        // Every state, including fall-through ones, ends in this single endFrame.
        renderer.endFrame();
    }

    void setSeed(long l) {
        // Seeds from the absolute value of l.
        startTime6 = (l < 0 ? l * -1 : l);
    }

    long startTime6;

    /**
     * Fetches the news (message and log texts) when it is due, that is once per 90 days or when
     * force is set. A failed fetch returns false only if an earlier one had failed too;
     * failedOnce remembers the failure. Without force a failure changes nothing.
     */
    boolean checkUpdateInfo(boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now - lastUpdate < 90L * 24 * 60 * 60 * 1000) {
            return true;
        }
        String[] words = splitString('|', buildUrl("http://ranking.example/app/Card/info.php?ver=3"));
        if (words.length >= 3 && words[0].equals("OK")) {
            messageBuffer = new StringBuffer(words[1]);
            logBuffer = new StringBuffer(words[2]);
            lastUpdate = now;
            failedOnce = false;
            return true;
        }
        if (!force) {
            return false;
        }
        boolean again = failedOnce;
        failedOnce = true;
        return !again;
    }

    /** Screen 3: the play information of the chosen game. */
    private void drawInfoPage() {
        fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
        drawTextAt(labels2[currentCardId][0] + "\n\n" + buildInfoText(currentCardId, ""), 15, 40,
                Color.rgb(255, 255, 255));
    }

    /** Fetches the net ranking of the chosen game without registering a score. */
    private void fetchRanking() {
        submitScore(-1, currentCardId);
    }

    /** Redraws the soft-key buttons 7 to 10 whose labels changed, then clears the flags. */
    private void flushHighlights() {
        boolean[] changed = {label1Changed, label2Changed, label3Changed, label4Changed};
        synchronized (LockHolder.lock) {
            gameEngine.beginFrame();
            for (int i = 0; i < changed.length; i++) {
                if (changed[i]) {
                    updateHighlight(7 + i, false);
                }
            }
            gameEngine.endFrame();
        }
        label1Changed = label2Changed = label3Changed = label4Changed = false;
    }

    /** Screen 2: the list of games again, with the cursor back on the game chosen last. */
    private void reselectLast() {
        menuCursor = savedMenuCursor;
        menuPage = savedMenuPage;
        drawListPage(menuCursor, menuPage, true);
    }
}
