package jp.ralrerel.card;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class AppHolder extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static GameRenderer gameEngine;
    private int elapsedMillis;
    private boolean cursorHidden;
    private int adBaseY;
    private boolean redrawPending;
    private int rightPanelWidth;
    private int bannerHeight;
    private int offsetX;
    private int stockSize;
    private boolean needsRedraw;
    private int offsetY;
    private boolean canSwap;
    private boolean autoPlay;
    private float viewWidth;
    private boolean animating;
    private int originY;
    private float viewHeight;
    private float scale;
    private int hintIndex;
    private boolean clampToBounds;
    private boolean confirmed;
    private boolean cursorVisible;
    private boolean altLayoutA;
    private int columnCount;
    private boolean flagL2;
    private boolean altLayoutB;
    private boolean hintShown;
    private boolean autoPlay3;
    private long lastFrameTime2;
    private boolean confirming;
    private boolean backHeld;
    private int mismatches;
    private boolean isNameSet;
    private int randomSeed;
    private boolean gameOver4;
    private int gameType;
    private int currentCardId;
    private boolean dealing;
    private long startTime3;
    private int cursorCol;
    private int cursorRow;
    private boolean allowCancel;
    private int actionType;
    private boolean allowRange;
    private int actionSource;
    private int activeIndex;
    private boolean allowUndo;
    private int prevX;
    private int cardIndex;
    private boolean allowFlip;
    private int prevY;
    private boolean allowPass;
    private int dialogOffset;
    private boolean cardsFlipped;
    private SpriteImage backBuffer3;
    private boolean autoPlay6;
    private int hintIndex2;
    SpriteImage handPile;
    private int curX;
    private int currentColumn;
    private boolean autoMode;
    private boolean showCursor;
    private int counter;
    SpriteImage iconImage;
    private int curY;
    private int offsetY2;
    private int lastKey;
    private int animStep;
    private SpriteImage overlayImage;
    private int lastScore;
    private int keyMask;
    private long charWidth;
    private int hitColumn;
    private boolean blinkOn;
    private int lifeLimit;
    private int isEnabled;
    private long animStartMs;
    private int cardWidth3;
    private int stockCount;
    private boolean autoPlay7;
    private boolean gameOver5;
    private int cardHeight2;
    private boolean isClearing;
    private int cardWidth4;
    private int originY2;
    private boolean hintOn;
    private int score;
    private int baseHeight;
    private volatile boolean running;
    public int orientation;
    private float dragScale;
    private int cardSpaceY;
    private GameRenderer renderer;
    private boolean dragConfirmed;
    private SpriteImage backgroundImage5;
    public int flags2;
    private int boardWidth2;
    private boolean dragActive2;
    private Card host;
    public int difficulty;
    private int cancelCount;
    private int gridRows;
    private boolean confirmed4;
    private int camX;
    private String message;
    private int stockX;
    private int cardsLeft;
    private int camY;
    private String statusText2;
    private int bottomY;
    public int bestScore2;
    private SpriteImage backgroundImage6;
    private int stockY;
    private int scoreTotal;
    private int adTop;
    private int boardTop2;
    private int adScreenHeight;
    private String blankText = "　　";
    private int[] lineCounts;
    private int[] deckCounts;
    private int[][] board;
    private int[] stockCards;
    private boolean[][] faceDown;
    private int[] losses;
    private int[] bestTimes;
    private int[] cardCounts2;
    private int[][] cellFlags3;
    final String[][] labels2;
    private int screenState;
    private final String[] buttonLabels2;
    private final String[] helpTexts;
    private boolean[] flags;
    private int[] scores;
    private StringBuffer messageBuffer;
    private StringBuffer logBuffer;
    private boolean[] faceDown2;
    private boolean[] enabledFlags;
    private boolean[] buttonEnabled;
    private int[] slotX;
    private int[] slotY;
    private int[] slotWidth;
    private int[] slotHeight;
    private int[] counts;
    private boolean[] slotEnabled;
    private boolean[] buttonReady;
    private StringBuffer[] labels;
    private boolean[] activeMask;
    private String[] labels4;
    private SurfaceHolder surfaceHolder;

    private void updateHighlight(int cardId, boolean selected) {
        int slot = indexOfCard(cardId);
        if (slot >= 0) {
            if (this.slotEnabled[slot]) {
                drawButton(cardId, new String(this.labels[slot]), this.slotX[slot] - this.offsetX, this.slotY[slot] - this.offsetY, this.slotWidth[slot], this.slotHeight[slot], selected);
                this.buttonReady[slot] = selected;
                return;
            }
            // While confirming, or when the matching allow flag is clear, a disabled button is
            // left as drawn rather than erased.
            if (this.confirming) {
                return;
            }
            if (cardId == 4 && !this.allowCancel) {
                return;
            }
            if (23 <= cardId && cardId <= 32 && !this.allowRange) {
                return;
            }
            if (13 <= cardId && cardId <= 14 && !this.allowFlip && !this.allowUndo) {
                return;
            }
            if (cardId == 14 && !this.allowUndo && !this.allowFlip) {
                return;
            }
            if (7 <= cardId && cardId <= 12 && !this.allowPass) {
                return;
            }
            // Outside the clamped layout, and for ids 16 to 22, the erased rectangle is grown by 1
            // pixel on every side. Example: a 10,20,40,16 slot is cleared as 9,19,42,18, which
            // also removes the frame drawn around it.
            int x = (!this.clampToBounds || this.altLayoutA || this.altLayoutB || (this.flags2 & 1024) != 0 || (16 <= cardId && cardId <= 22)) ? this.slotX[slot] - 1 : this.slotX[slot];
            int y = (!this.clampToBounds || this.altLayoutA || this.altLayoutB || (this.flags2 & 1024) != 0 || (16 <= cardId && cardId <= 22)) ? this.slotY[slot] - 1 : this.slotY[slot];
            int w = (!this.clampToBounds || this.altLayoutA || this.altLayoutB || (this.flags2 & 1024) != 0 || (16 <= cardId && cardId <= 22)) ? this.slotWidth[slot] + 2 : this.slotWidth[slot];
            int h = (!this.clampToBounds || this.altLayoutA || this.altLayoutB || (this.flags2 & 1024) != 0 || (16 <= cardId && cardId <= 22)) ? this.slotHeight[slot] + 2 : this.slotHeight[slot];
            eraseButton(x, y, w, h);
            this.buttonReady[slot] = false;
        }
    }

    private void redrawBoard2() {
        if (this.autoPlay7) {
            this.autoPlay7 = false;
            drawStatusBar3();
            return;
        }
        drawBackground();
        drawStatusBar3();
        for (int column = 0; column < 4; column++) {
            drawPlayerCards(column, 0, false);
        }
        for (int column = 0; column < this.columnCount; column++) {
            drawPlayerCards(column, 1, false);
        }
        drawStockPile();
        if (!this.cursorHidden) {
            drawPlayerCards(this.cursorCol, this.cursorRow, true);
        }
    }

    private void showHelp7() {
        showRules("[目標]\n場札（画面左右の札）を全て中央の\n台座（Aの上）に移動させる。\n\n[ルール]\n場札は手前の1枚のみ生きており、\n数下がりになるように他の場札に移動\n可能です。\n\n台座へは同じスートで数上がりになる\nように移動可能です。\n", "場札で空スペースとなった場所には、\n任意の札を移動可能です。\n\n空スペース数に応じて、複数枚の数下\nがり場札の列を同時移動することも\n可能です。\n\n[操作補足]\nダブルタップ（決定キーを2度押し）で、\nその札が台座へ移動可能な場合は移動\nさせます。\n");
    }

    private boolean runGame() {
        this.animating = true;
        this.autoMode = false;
        this.message = new String(this.messageBuffer);
        this.statusText2 = new String(this.logBuffer);
        this.backgroundImage6 = SpriteImage.create(getWidth(), getHeight());
        new GameRenderer(this.backgroundImage6).drawImage(this.backgroundImage5, 0, 0);
        drawMenuItem(1, "");
        drawMenuItem(2, "");
        drawButtons();
        updateButtonStates();
        gameEngine.resetState(12);
        drawTitle3();
        // Wait for every key to be released so the key that opened this prompt is not read as an
        // answer.
        while (tickCounter() != 0) {
            sleepQuietly(15L);
        }
        // Toggle the choice until the confirm key is pressed
        while ((tickCounter() & 2) == 0) {
            // Bits 16 and 32 toggle the choice. Each toggle waits for release, so a held key flips
            // it only once.
            if ((tickCounter() & 16) != 0 || (tickCounter() & 32) != 0) {
                this.autoMode = !this.autoMode;
                drawTitle3();
                while (tickCounter() != 0) {
                    sleepQuietly(15L);
                }
            } else {
                sleepQuietly(15L);
            }
        }
        resetCursor2();
        clearFlags();
        this.isEnabled = 3;
        // Restore the screen saved into backgroundImage6 before the prompt was drawn.
        new GameRenderer(this.backgroundImage5).drawImage(this.backgroundImage6, 0, 0);
        gameEngine.resetState(3);
        if (this.screenState != -4) {
            drawMenuItem(1, this.message);
            drawMenuItem(2, this.statusText2);
            drawButtons();
        } else if (!this.autoMode) {
            stopGame();
        }
        this.animating = false;
        if (this.autoMode) {
            loadVideo();
            saveConfig();
        }
        // The return value is the choice made. When it is true, loadVideo and saveConfig have
        // already run.
        return this.autoMode;
    }

    private void onTouch(int index, int x, int y, int mode) {
        this.flagL2 = mode == 2;
        drawCard(index, x, y, mode == 1);
    }

    private void drawSprite(int x, int y, int width, int height, int layer) {
        gameEngine.setColor(layer);
        gameEngine.fillRect(x, y, width, height);
    }

    /**
     * The column is not used; the y position depends only on the row.
     */
    private int rowPixel(int column, int row) {
        return this.originY2 + (this.cardSpaceY * row);
    }

    /**
     * Maps a key index to a command code. Indexes 15 to 22, and any value outside 0 to 32, give
     * -1.
     */
    private int keyToCode(int key) {
        switch (key) {
            case 0:
                return 2;
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 5;
            case 4:
                return 1;
            case 5:
                return 6;
            case 6:
                return 7;
            case 7:
                return 20;
            case 8:
                return 21;
            case 9:
                return 22;
            case 10:
                return 23;
            case 11:
                return 24;
            case 12:
                return 25;
            case 13:
                return 26;
            case 14:
                return 27;
            case 23:
                return 8;
            case 24:
                return 9;
            case 25:
                return 10;
            case 26:
                return 11;
            case 27:
                return 12;
            case 28:
                return 13;
            case 29:
                return 14;
            case 30:
                return 15;
            case 31:
                return 16;
            case 32:
                return 17;
            default:
                return -1;
        }
    }

    /**
     * Counts cards from row 0 down to the first empty cell. Cards below a gap are not counted.
     */
    private int countFaceUp2(int column) {
        int i = 0;
        while (i < this.gridRows && this.board[i][column] != 0) {
            i++;
        }
        return i;
    }

    private int nextCardIndex() {
        return cardCode(drawRandomCard());
    }

    /**
     * Counts cards along the cursor row from column 0 to the first empty cell.
     */
    private int countRowCards() {
        int i = 0;
        while (i < this.boardWidth2 && this.board[this.cursorRow][i] != 0) {
            i++;
        }
        return i;
    }

    private boolean canStack3(int cardA, int cardB) {
        // Games 68 and 70 stack by same suit, the others by alternating colour
        if (this.gameType == 68 || this.gameType == 70) {
            // Bits 4 to 7 of a card hold the suit. 16 and 32 form one group and 48 and 64 the
            // other, and any other suit value never stacks.
            return (cardA & 240) == (cardB & 240);
        }
        int upper = cardB & 240;
        if (upper == 16 || upper == 32) {
            return (cardA & 240) == 48 || (cardA & 240) == 64;
        }
        if (upper == 48 || upper == 64) {
            return (cardA & 240) == 16 || (cardA & 240) == 32;
        }
        return false;
    }

    private void handleCommand2(int key) {
        if (this.screenState == 103) {
            handleGameKey(key);
        }
    }

    private void handleNavigation(int direction) {
        if (direction != 1) {
            if (direction == 2 || direction == 3 || direction == 4 || direction == 5) {
                if (direction == 2) {
                    // Cursor movement wraps around. Up from row 0 goes to the last row, and right
                    // from the last column goes to column 0.
                    this.curY = this.curY > 0 ? this.curY : this.gridRows;
                    this.curY--;
                } else if (direction == 3) {
                    this.curY = this.curY < this.gridRows - 1 ? this.curY + 1 : 0;
                } else if (direction == 4) {
                    this.curX = this.curX > 0 ? this.curX : this.boardWidth2;
                    this.curX--;
                } else if (direction == 5) {
                    this.curX = this.curX < this.boardWidth2 - 1 ? this.curX + 1 : 0;
                }
                this.dragConfirmed = true;
                return;
            }
            return;
        }
        if (!this.confirmed4) {
            if (!this.dragActive2) {
                this.actionType = this.curX;
                this.actionSource = this.curY;
                if (this.board[this.curY][this.curX] != 0) {
                    // -257 clears bit 256, which a mismatch sets on both cards. Selecting a card
                    // removes that mark before the board is laid out.
                    this.board[this.curY][this.curX] &= -257;
                    this.dragActive2 = true;
                    layoutCards();
                }
                this.needsRedraw = true;
                return;
            }
            // Picking the first card again is ignored, and the selection stays active.
            if (this.actionType == this.curX && this.actionSource == this.curY) {
                return;
            }
            if (this.board[this.curY][this.curX] != 0) {
                this.board[this.curY][this.curX] &= -257;
                layoutCards();
                renderer.beginFrame();
                redrawBoard();
                renderer.endFrame();
                clearSelection4();
                finishGame();
                // A pair is removed when both cards have the same rank
                if ((this.board[this.curY][this.curX] & 15) == (this.board[this.actionSource][this.actionType] & 15)) {
                    this.board[this.curY][this.curX] = 0;
                    this.board[this.actionSource][this.actionType] = 0;
                    this.cardsLeft -= 2;
                    this.scoreTotal += 30 - this.mismatches;
                    refreshCounts();
                    if (this.cardsLeft <= 0) {
                        // Best times are whole seconds per game type, and 0 means no time yet.
                        // Only a new best sets autoPlay.
                        if (this.bestTimes[this.gameType] == 0 || this.bestTimes[this.gameType] > this.elapsedMillis / 1000) {
                            this.bestTimes[this.gameType] = this.elapsedMillis / 1000;
                            this.autoPlay = true;
                        }
                        finishRound();
                    }
                } else {
                    this.mismatches++;
                    this.board[this.curY][this.curX] |= 256;
                    this.board[this.actionSource][this.actionType] |= 256;
                }
                this.dragActive2 = false;
                return;
            }
            return;
        }
        this.dragActive2 = false;
        this.confirmed4 = false;
    }

    private void updateTimer() {
        if (indexOfCard(15) != -1 && this.screenState != -4) {
            // charWidth holds a timestamp here, and 0 means not started. The label's blink state
            // flips once every 60 s.
            if (this.charWidth == 0) {
                this.charWidth = System.currentTimeMillis();
            }
            long current = System.currentTimeMillis();
            if (current - this.charWidth >= 60000) {
                this.blinkOn = !this.blinkOn;
                this.charWidth = System.currentTimeMillis();
                setNoteIfChanged(15, " Moco\nゲーム");
            }
        }
        if (this.screenState != -4 && !this.hintOn && this.bestScore2 >= 3) {
            if (isSpecialKey(this.screenState)) {
                if (!this.isClearing) {
                    this.isClearing = true;
                    this.animStartMs = System.currentTimeMillis();
                }
            } else {
                this.isClearing = false;
                this.gameOver5 = false;
            }
            if (this.faceDown2[0]) {
                this.isClearing = false;
                this.gameOver5 = false;
            }
            // gameOver5 becomes true once isClearing has lasted at least 1000 ms. It is cleared
            // whenever the state stops qualifying or faceDown2[0] is set.
            if (this.isClearing) {
                long current = System.currentTimeMillis();
                this.gameOver5 = current - this.animStartMs >= 1000;
            } else {
                this.gameOver5 = false;
            }
            if (Card.isAlwaysAd) {
                this.host.setAdsDisabled(this.gameOver5);
            }
        }
    }

    private void setupLayout() {
        setCursorType(7);
        // Game types 54 and 55 use a 5x5 grid with 27 stock cards; all others use 4 columns by 13
        // rows with 48.
        if (this.gameType == 54 || this.gameType == 55) {
            this.cardWidth4 = 66;
            this.originY2 = 32;
            this.baseHeight = this.cardWidth3 + 3;
            this.cardSpaceY = this.cardHeight2 + 3;
            this.boardWidth2 = 5;
            this.gridRows = 5;
            this.stockX = 14;
            this.stockY = 92;
            this.stockSize = 27;
            return;
        }
        this.cardWidth4 = 80;
        this.originY2 = 28;
        this.baseHeight = this.cardWidth3 + 3;
        this.cardSpaceY = this.cardHeight2 + 3;
        this.boardWidth2 = 4;
        this.gridRows = 13;
        this.stockX = 30;
        this.stockY = 92;
        this.stockSize = 48;
    }

    private void dealNewGame() {
        // needsRedraw is set by selecting a card in handleNavigation. If it is still set when a
        // new deal starts, a loss is counted for this game type.
        if (this.needsRedraw) {
            this.losses[this.gameType]++;
        }
        do {
            for (int i = 0; i < this.randomSeed; i++) {
                this.deckCounts[i] = 0;
            }
            for (int row = 0; row < this.gridRows; row++) {
                for (int column = 0; column < this.boardWidth2; column++) {
                    this.board[row][column] = 0;
                    // Cells reported by isSpecialCell stay 0, the value that means empty.
                    if (!isSpecialCell(column, row)) {
                        this.board[row][column] = pickRandomPiece();
                        this.faceDown[row][column] = false;
                    }
                }
            }
            for (int i = 0; i < this.stockSize; i++) {
                this.stockCards[i] = pickRandomPiece();
            }
            this.curX = 0;
            this.prevX = 0;
            this.curY = 0;
            this.prevY = 0;
            this.stockCount = this.stockSize;
            this.needsRedraw = false;
            this.redrawPending = false;
            this.autoPlay7 = false;
            this.dragConfirmed = false;
            this.lineCounts[0] = 0;
        } while (this.canSwap = canStillWin());
        this.screenState = 103;
        startNewGame();
    }

    private void showNotice(int page) {
        addOkButton(page, gameEngine.stringWidth("了解") + 8 + scaleFor(36));
    }

    /**
     * In state 103 a multi-touch is reported as handled even when enabledFlags[0] is clear and
     * nothing is dispatched.
     */
    private boolean handleTouchUp4(int screenX, int screenY, boolean multiTouch) {
        if (!multiTouch) {
            return false;
        }
        if (this.screenState != 103) {
            return false;
        }
        if (this.enabledFlags[0]) {
            dispatchTouch(screenX, screenY, multiTouch);
            if (this.hitColumn != -1) {
                this.showCursor = true;
            }
        }
        return true;
    }

    private void changeOrientation(int newOrientation) {
        Log.i("MyTrace", "orient = " + newOrientation + " andConfigOrient = " + this.orientation);
        Configuration config = getResources().getConfiguration();
        this.orientation = newOrientation;
        // Cleared here and set again only by createSurface. The loop below blocks until a new
        // surface and renderer exist.
        this.running = false;
        if (!this.isNameSet) {
            sleepQuietly(250L);
        }
        int counter2 = 0;
        // Wait up to 50 x 50 ms (2.5 s) for all keys to be released, so a held key is not read
        // after the switch.
        while (tickCounter() != 0 && counter2 < 50) {
            counter2++;
            sleepQuietly(50L);
        }
        sleepQuietly(50L);
        // If the requested orientation disagrees with the current configuration (2 is landscape),
        // ask the activity to rotate. 1 and -1 map to request 0; every other value maps to request
        // 1.
        if ((this.orientation == 1 || this.orientation == -1) && config.orientation != 2) {
            this.orientation = newOrientation;
            if (this.orientation == -1 || this.orientation == 1) {
                this.host.setRequestedOrientation(0);
            } else {
                this.host.setRequestedOrientation(1);
            }
            applyOrientation(this.orientation, (int) this.viewWidth, (int) this.viewHeight);
        } else if (this.orientation != 1 && this.orientation != -1 && config.orientation == 2) {
            this.orientation = newOrientation;
            if (this.orientation == -1 || this.orientation == 1) {
                this.host.setRequestedOrientation(0);
            } else {
                this.host.setRequestedOrientation(1);
            }
            applyOrientation(this.orientation, (int) this.viewWidth, (int) this.viewHeight);
        } else {
            applyOrientation(this.orientation, (int) this.viewWidth, (int) this.viewHeight);
            if (this.isNameSet) {
                // The rotation runs on the UI thread through the host's handler. This thread polls
                // layoutPending until that work clears it.
                Card.layoutPending = true;
                this.host.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        host.applyOrientation(orientation);
                    }
                });
                while (Card.layoutPending) {
                    sleepQuietly(50L);
                }
            }
            createSurface(getWidth(), getHeight());
        }
        while (!this.running) {
            sleepQuietly(50L);
        }
        this.dealing = true;
        this.messageBuffer = null;
        this.logBuffer = null;
        this.messageBuffer = new StringBuffer("");
        this.logBuffer = new StringBuffer("");
        this.cancelCount = 0;
        this.keyMask = 0;
        this.buttonEnabled[0] = false;
        this.isNameSet = false;
        fillMenuItems();
        // Clears the per-button state for all 33 ids (0 to 32) that indexOfCard and the slot
        // arrays are indexed by.
        for (int i = 0; i < 33; i++) {
            this.counts[i] = 0;
            this.slotEnabled[i] = false;
            this.buttonReady[i] = false;
        }
        drawScreen3();
    }

    private void createSurface(int surfaceWidth, int surfaceHeight) {
        Log.i("MyTrace", "createSurface is called!");
        Log.i("MyTrace", "width = " + surfaceWidth + " height = " + surfaceHeight + " Card.isAlwaysAd = " + Card.isAlwaysAd + " Card.isAdNoVisible = " + Card.adsDisabled);
        this.adTop = 0;
        this.adScreenHeight = 128;
        this.adBaseY = 100;
        this.rightPanelWidth = 60;
        String model = Build.MODEL;
        // On this model the passed size is replaced with the stored view size, and the landscape
        // path also removes 20 pixels of height.
        if (model.indexOf("Kindle Fire") >= 0) {
            surfaceWidth = (int) this.viewWidth;
            surfaceHeight = (int) this.viewHeight;
        }
        // Normalise the size to the layout the game expects: swap width and height when
        // clampToBounds is set and the surface is wider than tall, or when it is clear and the
        // surface is taller than wide.
        if ((this.clampToBounds && surfaceWidth > surfaceHeight) || (!this.clampToBounds && surfaceWidth < surfaceHeight)) {
            int temp = surfaceHeight;
            surfaceHeight = surfaceWidth;
            surfaceWidth = temp;
        }
        int top;
        float screenScale;
        int left;
        int height;
        if (surfaceWidth < surfaceHeight) {
            // Height as a percentage of width, e.g. 1080x1920 gives 177. At 178 and above (about
            // 16:9 or taller), the ad band grows in proportion to the extra height.
            int ratio = (surfaceHeight * 100) / surfaceWidth;
            int adHeight;
            // Reserve room for the banner ad at the top
            if (Card.isAlwaysAd && (this.flags2 & 16) == 0 && !Card.adsDisabled) {
                adHeight = Card.adHeight + surfaceHeight / 100;
                if (ratio >= 178) {
                    adHeight += ((ratio - 178) * surfaceHeight) / 320;
                }
                surfaceHeight -= adHeight;
                top = adHeight;
            } else {
                top = 0;
                adHeight = 0;
            }
            // The portrait logical screen is 240x368. If the scaled height fits, width sets the
            // scale; otherwise height does and the picture is centred horizontally.
            int scaledHeight = (surfaceWidth * 368) / 240;
            if (scaledHeight <= surfaceHeight) {
                screenScale = surfaceWidth / 240.0f;
                boolean noAd = (this.flags2 & 16) != 0 || Card.adsDisabled;
                // With no ad, a tall screen is letterboxed evenly. Example: 1080x1920 gives
                // scaledHeight 1656, scale 4.5, adHeight (1920-1656)/2 = 132, top 132. height is
                // then 1788 + 132 = 1920 again.
                if ((surfaceHeight * 100) / surfaceWidth >= 168 && noAd) {
                    adHeight = (surfaceHeight - scaledHeight) / 2;
                    surfaceHeight -= adHeight;
                    top += adHeight;
                }
                left = 0;
            } else {
                int scaledWidth = (surfaceHeight * 240) / 368;
                left = (surfaceWidth - scaledWidth) / 2;
                screenScale = scaledWidth / 240.0f;
            }
            // height adds the ad band or top margin back, so the back buffer covers everything
            // below the camera origin.
            height = surfaceHeight + adHeight;
            if (this.altLayoutA) {
                this.adTop = 86;
                this.adScreenHeight = 42;
            } else if (this.altLayoutB) {
                this.adTop = 64;
                this.adScreenHeight = 64;
            }
            Log.i("MyTrace", "y = " + top + " adheight = " + adHeight + " height = " + height);
            this.offsetX = 0;
            this.offsetY = this.adTop;
            this.bottomY = 240;
        } else {
            if (model.indexOf("Kindle Fire") >= 0) {
                surfaceHeight -= 20;
            }
            // The landscape logical screen is 400x240. Example: 1920x1080 gives scaledWidth 1800,
            // which fits, so left = 60 and scale = 4.5. A narrower screen is scaled by width and
            // gets equal top and bottom margins instead.
            int scaledWidth = (surfaceHeight * 400) / 240;
            int margin;
            if (scaledWidth <= surfaceWidth) {
                left = (surfaceWidth - scaledWidth) / 2;
                screenScale = surfaceHeight / 240.0f;
                margin = 0;
            } else {
                int scaledHeight = (surfaceWidth * 240) / 400;
                margin = (surfaceHeight - scaledHeight) / 2;
                screenScale = scaledHeight / 240.0f;
                left = 0;
            }
            top = margin;
            height = surfaceHeight;
            this.offsetX = 100;
            this.offsetY = 0;
            this.bottomY = 400;
        }
        Log.i("MyTrace", "Card.adWidth = " + Card.adWidth + " Card.adHeight = " + Card.adHeight);
        Log.i("MyTrace", "x = " + left + " y = " + top + " width = " + surfaceWidth + " height = " + height);
        this.camX = left;
        this.camY = top;
        this.scale = screenScale;
        this.viewWidth = surfaceWidth;
        this.viewHeight = height;
        // The old buffer and both renderer references are dropped before the new ones are built.
        // gameEngine is static, so other code reads the replacement through it.
        this.backgroundImage5 = null;
        this.renderer = null;
        gameEngine = null;
        this.backgroundImage5 = SpriteImage.create(surfaceWidth, height);
        this.backgroundImage5.bitmap.eraseColor(-16777216);
        GameRenderer newRenderer = new GameRenderer(this.backgroundImage5, this.surfaceHolder, this.host);
        gameEngine = newRenderer;
        this.renderer = newRenderer;
        newRenderer.setViewport(this.camX, this.camY, this.offsetX, this.offsetY, this.scale);
        Log.i("MyTrace", "andOrigX = " + this.camX + " andOrigY = " + this.camY + " andScreenX = " + this.offsetX + " andScreenY = " + this.offsetY);
        // Set last. changeOrientation waits on this flag before it resets the menus and redraws.
        this.running = true;
    }

    /**
     * The full measured width is subtracted, so the text ends at x instead of being centred on it.
     */
    private void drawTextCentered(String text, int x, int y, boolean secondLine) {
        int width = measureText2(text);
        drawLabel(text, x - width, y, secondLine);
    }

    private void queueEffect(int cardId) {
        int slot = indexOfCard(cardId);
        if (slot >= 0) {
            updateHighlight(cardId, this.buttonReady[slot]);
        }
    }

    private void renderScreen() {
        if (this.autoPlay7) {
            drawGameScreen();
            return;
        }
        drawBackground();
        drawFoundationPiles();
        drawSlots();
        drawCursor();
        drawTimer2();
    }

    /**
     * True when no pair can be taken from the board: no two cards of one rank, and for Monte
     * Carlo (54, 55) none that touch, diagonals included. A deal like that is dealt again.
     */
    private boolean canStillWin() {
        for (int row = 0; row < this.gridRows; row++) {
            for (int column = 0; column < this.boardWidth2; column++) {
                int card = this.board[row][column];
                if (card == 0) {
                    continue;
                }
                for (int row2 = 0; row2 < this.gridRows; row2++) {
                    for (int column2 = 0; column2 < this.boardWidth2; column2++) {
                        if (row2 * this.boardWidth2 + column2 <= row * this.boardWidth2 + column) {
                            continue;
                        }
                        int other = this.board[row2][column2];
                        if (other == 0 || (other & 15) != (card & 15)) {
                            continue;
                        }
                        if ((this.gameType != 54 && this.gameType != 55) || (Math.abs(row2 - row) <= 1 && Math.abs(column2 - column) <= 1)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Cells that hold no card in this layout: outside the grid, or past the 52 cards of a deck.
     */
    private boolean isSpecialCell(int column, int row) {
        return column < 0 || row < 0 || column >= this.boardWidth2 || row >= this.gridRows || row * this.boardWidth2 + column >= 52;
    }

    /**
     * The screen states in which the banner is put away after a while: play (103).
     */
    private boolean isSpecialKey(int state) {
        return state == 103;
    }

    /**
     * The game's own key handling in state 103: Xerxes (82) on the card grid, the pyramids on
     * the tableau.
     */
    private void handleGameKey(int key) {
        if (this.gameType == 82) {
            handleNavigation(key);
        } else {
            handleKey12(key);
        }
    }

    /** A random unused card index from the whole deck. */
    private int drawRandomCard() {
        return drawRandomCard(-1);
    }

    /** Blanks a button's area. */
    private void eraseButton(int x, int y, int width, int height) {
        fillRect(x, y, width, height, Color.rgb(0, 0, 0));
    }

    /** Time on the left and the cards left on the right of the top bar. */
    private void drawStatusBar3() {
        fillRect(0, 0, 240, 19, Color.rgb(0, 0, 0));
        drawOutlinedText(formatTime(this.elapsedMillis / 1000), 4, 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        drawOutlinedText("\u6b8b" + formatCounter(this.cardsLeft, 2), 190, 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
    }

    /** The four foundation tops; an empty one shows the empty frame (112). */
    private void drawFoundationPiles() {
        for (int i = 0; i < 4; i++) {
            int card = foundationTops[i];
            drawCard(foundationX + foundationStep * i, foundationY, card != 0 ? card : 112);
        }
    }

    /** Every card of the board grid; a face-down card shows its back. */
    private void drawSlots() {
        for (int row = 0; row < this.gridRows; row++) {
            for (int column = 0; column < this.boardWidth2; column++) {
                int card = this.board[row][column];
                if (card != 0) {
                    drawCard(this.cardWidth4 + this.baseHeight * column, rowPixel(column, row), this.faceDown[row][column] ? card | 0x100 : card);
                }
            }
        }
    }

    /**
     * One pile: row 0 is foundation column, row 1 a board column. With cursor set only the cursor
     * is drawn, on the pile's last card.
     */
    private void drawPlayerCards(int column, int row, boolean cursor) {
        int x;
        int y;
        if (row == 0) {
            x = foundationX + foundationStep * column;
            y = foundationY;
        } else {
            int count = countFaceUp2(column);
            x = this.cardWidth4 + this.baseHeight * column;
            y = rowPixel(column, count > 0 ? count - 1 : 0);
            if (!cursor) {
                for (int i = 0; i < count; i++) {
                    drawCard(x, rowPixel(column, i), this.board[i][column]);
                }
                if (count == 0) {
                    drawCard(x, y, 112);
                }
                return;
            }
        }
        if (cursor) {
            this.renderer.drawImage(cursorImage, x + this.cardWidth3 - 14, y + this.cardHeight2 - 14);
        } else {
            int card = foundationTops[column];
            drawCard(x, y, card != 0 ? card : 112);
        }
    }

    /** The stock: one back per 8 cards left, or the empty frame. */
    private void drawStockPile() {
        if (this.stockCount <= 0) {
            drawCard(this.stockX, this.stockY, 112);
            return;
        }
        int layers = (this.stockCount + 7) / 8;
        for (int i = 0; i < layers; i++) {
            drawCard(this.stockX + i, this.stockY + i * 2, this.stockCards[this.stockCount - 1] | 0x100);
        }
        drawOutlinedText("\u6b8b" + formatCounter(this.stockCount, 2), this.stockX + 2, this.stockY + this.cardHeight2 + 4, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
    }
}
