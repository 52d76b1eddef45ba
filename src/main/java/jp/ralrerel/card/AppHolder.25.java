package jp.ralrerel.card;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Card values keep the rank in the low four bits (value & 15) and the suit group in bits 4 to 7
 * (value & 240). A value of 0 marks an empty place.
 */
class AppHolder extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static GameRenderer gameEngine;
    private int elapsedMillis;
    private int tickCount;
    private int bannerHeight;
    private int stockSize;
    private boolean needsRedraw;
    private int elapsedTicks;
    private int originX;
    private boolean pausedState;
    private int lineHeight;
    private int originY;
    private int baseIndex;
    private int scoreValue;
    private int gameMode;
    private int pairCount;
    private boolean pileSelected;
    private boolean confirmShown;
    private int hintIndex;
    private int columnSpacing;
    private boolean layoutReady;
    private boolean backEnabled;
    private boolean hasSpecial;
    private boolean animating;
    private int cardGapX;
    private boolean needRedraw;
    private boolean cursorVisible;
    private boolean cheatAllowed;
    private boolean cursorSuppressed;
    private boolean highlight;
    private boolean altLayoutA;
    private int columnCount;
    private boolean altLayoutB;
    private int indexA;
    private int colCount;
    private boolean confirmed2;
    private int compactGap;
    private boolean allowSlot3;
    private String labelNames;
    private int bonusA;
    private int foundationX;
    private int foundationY;
    private int foundationStep;
    private boolean exitRequested2;
    private int gameType;
    private boolean actionPending;
    private boolean controlsReady;
    private long lastFrameTime;
    private boolean controlsShown;
    SpriteImage backBuffer2;
    private int cursorCol;
    private boolean controlsDirty;
    SpriteImage bannerImage;
    private SpriteImage imgBase;
    private SpriteImage imgUp;
    private SpriteImage imgDown;
    private boolean allowRange;
    private SpriteImage imgLeft;
    private SpriteImage imgRight;
    private SpriteImage imgLabel2;
    private int menuIndex;
    private SpriteImage imgLabel3;
    private int cursorCol4;
    private SpriteImage imgLabel4;
    private int cursorRow2;
    private SpriteImage imgEnter;
    private int curX;
    private boolean exitRequested3;
    private SpriteImage imgYBase1;
    private boolean soundOn;
    private boolean selecting;
    private int frameIndex;
    SpriteImage titleImage;
    private int dragStartX;
    private int dragStartY;
    private int touchX;
    private int touchY;
    private boolean touchActive;
    private SpriteImage imgYBase2;
    private int moveCount;
    private SpriteImage imgYUp;
    private SpriteImage imgYDown;
    private int activeColumn;
    private int drawCount;
    private SpriteImage imgYLeft;
    private boolean vibrationOn;
    private int hitSlot;
    private int nextState;
    private SpriteImage imgYRight;
    private long startTime;
    private int cardWidth3;
    private boolean dealing;
    private boolean autoPlay8;
    private SpriteImage imgYLabel2;
    private boolean canUndo;
    private SpriteImage imgYEnter;
    private int screenWidth;
    private int screenHeight;
    private boolean gameOver;
    private boolean gameCleared;
    private boolean menuVisible;
    private SpriteImage imgMiniGames;
    private boolean hintVisible;
    private int hintCount;
    private boolean surfaceReady;
    private int undoCount;
    private SpriteImage imgYMini;
    public int screenMode;
    private SpriteImage faceImage;
    private GameRenderer renderer;
    private SpriteImage imgType22;
    public int flags2;
    private SpriteImage imgType23;
    private int gridCols;
    private Card host;
    public int difficulty;
    private int bestTime;
    private int gridRows;
    private int stockX;
    private int cardsLeft;
    private boolean highlightCard;
    private boolean markingEnabled;
    private int dealCount;
    private int stockY;
    private volatile boolean running;
    private boolean dragHighlight;
    private boolean autoMoveOn;
    private int[][] layoutTable;
    private int[] cardOrder;
    private boolean[][] cellFlags;
    private int[][] offsetTable;
    private int[] cellCols2;
    private int[] cellCounts2;
    private int[] cellOrder;
    SpriteImage baseImage;
    private int[] counters;
    private int[] deckCounts;
    private int[][] board;
    private int[] stockCards;
    private int[][] tableau;
    private int[] foundationTops;
    private int[][] cellFlags3;
    private int state;
    private Thread gameThread;
    private boolean[] flags;
    private int[] slotValues;
    private long[] slotTimes;
    private String bgName;
    private boolean[] enabledFlags;
    private boolean[] buttonEnabled;

    private void loadPadImages() {
        if (!hasSpecial) {
            int screenMode = this.screenMode;
        }
        ImageHolder image = ImageLoader.loadImage("AndBase.png");
        image.decode();
        imgBase = image.toSprite();
        image = ImageLoader.loadImage("AndUp.png");
        image.decode();
        imgUp = image.toSprite();
        image = ImageLoader.loadImage("AndDown.png");
        image.decode();
        imgDown = image.toSprite();
        image = ImageLoader.loadImage("AndLeft.png");
        image.decode();
        imgLeft = image.toSprite();
        image = ImageLoader.loadImage("AndRight.png");
        image.decode();
        imgRight = image.toSprite();
        image = ImageLoader.loadImage("AndType21.png");
        image.decode();
        faceImage = image.toSprite();
        image = ImageLoader.loadImage("AndType22.png");
        image.decode();
        imgType22 = image.toSprite();
        image = ImageLoader.loadImage("AndType23.png");
        image.decode();
        imgType23 = image.toSprite();
        image = ImageLoader.loadImage("AndLabel2.png");
        image.decode();
        imgLabel2 = image.toSprite();
        image = ImageLoader.loadImage("AndLabel3.png");
        image.decode();
        imgLabel3 = image.toSprite();
        image = ImageLoader.loadImage("AndLabel4.png");
        image.decode();
        imgLabel4 = image.toSprite();
        image = ImageLoader.loadImage("AndEnter.png");
        image.decode();
        imgEnter = image.toSprite();
        if (hasSpecial) {
            int screenMode = this.screenMode;
        }
        image = ImageLoader.loadImage("AndYBase1.png");
        image.decode();
        imgYBase1 = image.toSprite();
        image = ImageLoader.loadImage("AndYBase2.png");
        image.decode();
        imgYBase2 = image.toSprite();
        image = ImageLoader.loadImage("AndYUp.png");
        image.decode();
        imgYUp = image.toSprite();
        image = ImageLoader.loadImage("AndYDown.png");
        image.decode();
        imgYDown = image.toSprite();
        image = ImageLoader.loadImage("AndYLeft.png");
        image.decode();
        imgYLeft = image.toSprite();
        image = ImageLoader.loadImage("AndYRight.png");
        image.decode();
        imgYRight = image.toSprite();
        image = ImageLoader.loadImage("AndYEnter.png");
        image.decode();
        imgYEnter = image.toSprite();
        image = ImageLoader.loadImage("AndYLabel2.png");
        image.decode();
        imgYLabel2 = image.toSprite();
        image = ImageLoader.loadImage("AndMGames.png");
        image.decode();
        imgMiniGames = image.toSprite();
        image = ImageLoader.loadImage("AndYMini.png");
        image.decode();
        imgYMini = image.toSprite();
        // These flags are set only after every image has been assigned.
        controlsReady = true;
        controlsShown = true;
        controlsDirty = false;
    }

    /**
     * Key releases are handled only in state 103.
     */
    private void dispatchKeyUp(int keyCode) {
        if (state == 103) {
            releaseInput(keyCode);
        }
    }

    /**
     * Action 1 starts a new game unless nextState is 103, which enters state 103 instead. Actions
     * 2, 3 and 6 toggle the confirm box only while backEnabled is set. Action 7 always switches to
     * nextState, while 11 does so only when nextState is 103. Every other action just clears
     * actionPending.
     */
    private void handleAction(int action) {
        if (action == 1) {
            if (nextState != 103) {
                needsRedraw = false;
                confirmed2 = false;
                allowSlot3 = false;
                updateByPhase();
                loadImages4();
                startGame(-1);
                autoPlay8 = false;
                return;
            }
            state = 103;
            return;
        }
        if (action == 2 || action == 3 || action == 6) {
            if (backEnabled) {
                confirmShown = !confirmShown;
                return;
            }
            return;
        }
        if (action != 7) {
            if (action != 11) {
                actionPending = false;
                return;
            } else if (nextState != 103) {
                return;
            }
        }
        dealing = false;
        canUndo = true;
        state = nextState;
    }

    private void setMuted(boolean muted) {
        applyMode(muted, "");
    }

    /**
     * The layout is set only for game types 33 and 56 to 61, though layoutReady is set for any
     * type. Types 60 and 61 keep the foundation position already in place. cardWidth3 must be set
     * first, because column spacing is cardWidth3 + 4.
     */
    private void applyLayout() {
        int i = gameType;
        if (i != 33) {
            switch (i) {
                case 56:
                case 57:
                    setCursorType(8);
                    foundationX = 24;
                    foundationY = 24;
                    originX = 24;
                    originY = 68;
                    columnSpacing = cardWidth3 + 4;
                    cardGapX = 20;
                    columnCount = 4;
                    colCount = 54;
                    stockX = 190;
                    stockY = 66;
                    stockSize = gameType == 56 ? 44 : 48;
                    break;
                case 58:
                    setCursorType(8);
                    foundationX = 24;
                    foundationY = 24;
                    originX = 3;
                    originY = 78;
                    columnSpacing = cardWidth3 + 4;
                    cardGapX = 20;
                    columnCount = 7;
                    colCount = 54;
                    stockX = 190;
                    stockY = 24;
                    stockSize = 48;
                    break;
                case 59:
                    setCursorType(8);
                    foundationX = 18;
                    foundationY = 12;
                    originX = 18;
                    originY = 56;
                    columnSpacing = cardWidth3 + 4;
                    cardGapX = 20;
                    columnCount = 4;
                    colCount = 12;
                    stockX = 182;
                    stockY = 56;
                    bannerHeight = 44;
                    stockSize = 4;
                    break;
                case 60:
                case 61:
                    setCursorType(8);
                    originX = 24;
                    originY = 36;
                    columnSpacing = cardWidth3 + 4;
                    cardGapX = 20;
                    columnCount = 4;
                    colCount = 13;
                    stockX = 182;
                    stockY = 46;
                    stockSize = gameType == 61 ? 26 : 48;
                    break;
            }
        } else {
            setCursorType(4);
            foundationX = 6;
            foundationY = 24;
            originX = 6;
            originY = 66;
            columnSpacing = cardWidth3 + 4;
            cardGapX = 20;
            columnCount = 4;
            colCount = 54;
            stockX = 130;
            stockY = 66;
            stockSize = 48;
        }
        layoutReady = true;
    }

    private void clearSlot(int slot) {
        flags[slot] = false;
    }

    /**
     * Cells are read-only in states -10398, 5 and 13, or while any of those three flags is set. A
     * flags value other than 0 or 1 draws nothing.
     */
    private void drawCell(int x, int y, int suit, int flags, int dx, int dy) {
        boolean readOnly = exitRequested2 || altLayoutA || altLayoutB;
        int i = this.state;
        if (i == -10398 || i == 5 || i == 13) {
            readOnly = true;
        }
        if (flags == 0) {
            drawCellSprite(x - 20 + dx, (y + dy) - 7, 3, readOnly);
        } else if (flags == 1) {
            drawCellSprite(x + dx, (y + dy) - 7, 4, readOnly);
        }
    }

    /**
     * The touch is consumed in state 103 while pressed, even when no slot is hit. The cursor moves
     * only if enabledFlags[0] is set.
     */
    private boolean handleTouchDown4(int touchX, int touchY, boolean pressed) {
        if (state != 103 || !pressed) {
            return false;
        }
        int slot = hitTestColumn(touchX, touchY);
        if (slot != -1 && enabledFlags[0]) {
            selecting = true;
            needRedraw = true;
            cursorCol = slot;
        }
        return true;
    }

    /**
     * Moves every tableau top card that can extend a foundation, pausing 70 ms and redrawing after
     * each move, until a full pass moves nothing. Each pass first lowers base to the lowest rank
     * among the four foundation tops. For example, tops of rank 3, 5, 4 and 6 give base 3, so only
     * column tops of rank 4 are tried.
     */
    private void resolveChains() {
        int base = 14;
        while (true) {
            for (int i = 0; i < 4; i++) {
                if ((foundationTops[i] & 15) < base) {
                    base = foundationTops[i] & 15;
                }
            }
            boolean moved = false;
            int target = base + 1;
            for (int f = 0; f < colCount; f++) {
                if (columnSize(f) > 0 && (tableau[f][columnSize(f) - 1] & 15) == target) {
                    int h = tableau[f][columnSize(f) - 1];
                    for (int i2 = 0; i2 < 4; i2++) {
                        // A card fits a foundation only when its whole value is that top plus one,
                        // so suit bits must match and the rank must be exactly one higher.
                        if (foundationTops[i2] + 1 == h) {
                            foundationTops[i2] = h;
                            tableau[f][columnSize(f) - 1] = 0;
                            cardsLeft--;
                            sleepQuietly(70);
                            renderer.beginFrame();
                            dealing = false;
                            needsRedraw2();
                            updateFrame();
                            renderer.endFrame();
                            refreshCounts();
                            moved = true;
                        }
                    }
                }
            }
            // After a move, the next pass looks one rank higher, but the minimum scan can lower
            // base again if another foundation is further behind.
            if (moved) {
                base = target;
            } else {
                // The round is finished only when a pass moves nothing and allPilesDone reports
                // completion.
                if (isComplete()) {
                    finishRound();
                    return;
                }
                return;
            }
        }
    }

    /**
     * Each newline adds a 16 px line to a box of 28 px. The box is centred on a 240 px height, so
     * one newline gives y = (240 - 44) / 2 = 98.
     */
    private void drawCenteredText(String text) {
        int extraLines = 0;
        for (int idx = 0; idx < text.length(); idx++) {
            if (text.charAt(idx) == '\n') {
                extraLines++;
            }
        }
        showMessageBox(text, (240 - ((extraLines * 16) + 12 + 16)) / 2);
    }

    private void drawCellAt(int col, int row, boolean highlight) {
        int card = board[row][col];
        // An empty cell in row 0 is drawn as code 112, the same base that drawColumn puts under
        // each column.
        if (row == 0 && card == 0) {
            card = 112;
        }
        // Marking overrides highlight: a marked cell draws with flags 2, a highlighted one with 1,
        // and any other with 0.
        int flags = markingEnabled && cellFlags[row][col] ? 2 : highlight ? 1 : 0;
        drawBoardCell(cellCol(col), cellRow(col, row), card, flags);
    }

    /**
     * Draws digit glyphs from backBuffer2. Digit n sits at x = n * 13, is 12 px wide and advances
     * 10 px. Glyphs for '-', ':' and '/' sit at 130, 143 and 156. For example, "1:05" is 10 + 8 +
     * 10 + 10 = 38 px wide.
     */
    private void drawCenteredText2(String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ':') {
                renderer.drawRegion(backBuffer2, x - 1, y, 143, 0, 12, 13);
                x += 8;
            } else if (text.charAt(i) == '-') {
                renderer.drawRegion(backBuffer2, x, y, 130, 0, 12, 13);
                x += 10;
            } else if (text.charAt(i) == '/') {
                renderer.drawRegion(backBuffer2, x, y, 156, 0, 9, 13);
                x += 9;
            } else {
                renderer.drawRegion(backBuffer2, x, y, (text.charAt(i) - '0') * 13, 0, 12, 13);
                x += 10;
            }
        }
    }

    /**
     * Only one of three redraws runs per call. A deal redraws just the timer, an animation redraws
     * just the old and new focus, and otherwise the whole board is drawn.
     */
    private void updateFrame() {
        if (dealing) {
            dealing = false;
            drawHeader();
            return;
        }
        if (animating) {
            animating = false;
            drawFocus(elapsedTicks, false, true);
            drawFocus(lineHeight, true, false);
            // lineHeight picks the focus source: 0 uses the cursor column and row, 1 uses curX,
            // and 2 uses counters[1]. Any other value keeps the previous focus. elapsedTicks keeps
            // it so the next animation can clear the old focus.
            int i = lineHeight;
            if (i != 0) {
                if (i != 1) {
                    if (i == 2) {
                        gameMode = counters[1];
                        hintIndex = -1;
                    }
                } else {
                    gameMode = curX;
                    hintIndex = -1;
                }
            } else {
                gameMode = cursorCol4;
                hintIndex = cursorRow2;
            }
            elapsedTicks = lineHeight;
            return;
        }
        int i2 = lineHeight;
        if (i2 != 0) {
            if (i2 != 1) {
                if (i2 == 2) {
                    gameMode = counters[1];
                    hintIndex = -1;
                }
            } else {
                gameMode = curX;
                hintIndex = -1;
            }
        } else {
            gameMode = cursorCol4;
            hintIndex = cursorRow2;
        }
        elapsedTicks = lineHeight;
        drawBackground();
        drawHeader();
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                // The cursor highlights only the top card of the cursor column.
                drawCellAt(col, row, cursorVisible && !cursorSuppressed && cursorCol == col && columnHeight(col) - 1 == row);
            }
        }
        drawBoardCards();
        for (int f = 0; f < 4; f++) {
            drawCard(slotX(f), foundationY, foundationTops[f]);
        }
        drawFocus(lineHeight, true, false);
    }

    private void drawHeader() {
        fillRect(0, 0, 240, 19, Color.rgb(0, 0, 0));
        drawCenteredText2(formatTime(elapsedMillis / 1000), 4, 2);
        renderer.drawImage(bannerImage, 158, 3);
        drawCenteredText2(formatCounter(cardsLeft, 2), 212, 2);
    }

    private void drawColumn(int col, boolean selected) {
        int x = originX + (columnSpacing * col);
        int y = originY;
        drawCardImage(x, y, 112);
        // Drawing stops at the first empty entry or after colCount cards. highlightCard is reset
        // each time, so only the top row index is marked.
        for (int r = 0; r < colCount && tableau[col][r] != 0; r++) {
            highlightCard = selected && r == lastCardIndex(col);
            drawCardImage(x, y, tableau[col][r]);
            highlightCard = false;
            highlight = false;
            y += computeColumnSpacing(col);
        }
    }

    /**
     * Bit 32768 in col selects the stock pile. Otherwise the low four bits give the column, 0 to
     * 15.
     */
    private void drawSlot(int col, boolean selected, int p3) {
        if ((32768 & col) != 0) {
            highlightCard = p3 >= 1;
            int i = this.stockX;
            int i2 = this.stockY;
            int[] iArr = this.counters;
            drawCardImage(i, i2, iArr[0] != 0 ? iArr[0] : 112);
            highlightCard = false;
            return;
        }
        int slotRow = col & 15;
        int stackCount = countStackCards(slotRow);
        int topCount = countFaceUp(slotRow);
        computeStackSteps(countPlayableCards(slotRow), topCount);
        int x = originX + (columnSpacing * slotRow);
        int y = originY;
        if (stackCount == 0) {
            drawCardImage(x, y, 112);
        }
        int i3 = 0;
        while (true) {
            if (i3 >= colCount) {
                break;
            }
            int cardVal = tableau[slotRow][i3];
            if (cardVal == 0) {
                break;
            }
            // When the column is selected, only its last p3 cards are drawn, and they are drawn
            // highlighted.
            if (selected) {
                if (i3 >= stackCount - p3) {
                    highlightCard = true;
                    drawCardImage(x, y, cardVal);
                }
                highlightCard = false;
            } else {
                drawCardImage(x, y, cardVal);
            }
            // The first topCount cards are packed at compactGap. The rest use the column's own
            // stack spacing.
            y += i3 < topCount ? compactGap : computeStackSpacing(slotRow);
            i3++;
        }
    }

    /**
     * Deep piles are squeezed to fit 140 px. Depth 10 gives 14 px per card, and depth 7 gives 20,
     * which equals a cardGapX of 20.
     */
    private int getCellSpacing(int col) {
        int spacing = cardGapX;
        int depth = countRowCards(col);
        if (depth > 6) {
            return 140 / depth;
        }
        return spacing;
    }

    private String getSettingLabel() {
        return difficulty == 0 ? "端末設定" : "しない";
    }

    /**
     * Draws a random card index below 52 that deckCounts marks as not yet dealt, and returns it.
     * deckCounts is not changed here. If every index is already counted, the loop never ends.
     */
    private int dealTile(int minRank) {
        int counter = 0;
        while (true) {
            int index = randomBelow2(52);
            // A card is only avoided when its rank is at or below minRank; -1 turns this check
            // off.
            boolean flag = minRank != -1 && (cardCode(index) & 15) <= minRank;
            int value = cardCode(index);
            int suit = value & 240;
            // ranks already dealt are counted separately for the two suit groups
            if (suit != 16 && suit != 32
                    ? cellFlags3[1][value & 15] >= 1 && drawCount <= 24
                    : cellFlags3[0][value & 15] >= 1 && drawCount <= 24) {
                flag = true;
            }
            if (deckCounts[index] < 1) {
                // Up to 30 avoided picks are retried. After that, the next card not yet dealt is
                // taken even if it is avoided, so dealing cannot stall on the rank rules alone.
                if (flag && counter < 30) {
                    counter++;
                    continue;
                }
                // Suits 16 and 32 share rank counters in group 0, and all other suits share group
                // 1. drawCount then ends the repeat check once it passes 24.
                if (suit != 16 && suit != 32) {
                    cellFlags3[1][value & 15]++;
                } else {
                    cellFlags3[0][value & 15]++;
                }
                drawCount++;
                return index;
            }
        }
    }

    /**
     * The text and x are kept in fields because the dialog is shown later on the main thread. A
     * second call before the posted Runnable runs replaces the text it shows.
     */
    private void showMessage(String message, int x) {
        gameEngine.beginFrame();
        gameEngine.resetState(12);
        labelNames = message;
        bonusA = x;
        host.handler.post(new Runnable() {
            @Override
            public void run() {
                showTextInputDialog(labelNames);
            }
        });
    }

    /**
     * Empty cells and cards with bit 256 set never match. Value 80 on either side matches
     * anything.
     */
    private boolean isMatchable(int col, int row) {
        int cand = tableau[row][col];
        if (cand == 0 || (cand & 256) != 0) {
            return false;
        }
        int candRank = cand & 15;
        int topVal = stockCards[hitSlot];
        int topRank = topVal & 15;
        if (topVal == 80 || cand == 80) {
            return true;
        }
        int diff = candRank - topRank;
        if (diff <= 0) {
            diff = -diff;
        }
        // Ranks match when they differ by one or by 12, so the lowest and highest ranks join. For
        // example, rank 1 on rank 13 gives a difference of 12.
        if (diff != 1) {
            int d = candRank - topRank;
            if ((d <= 0 ? -d : d) != 12) {
                return false;
            }
        }
        return true;
    }

    private void reloadBase() {
        try {
            SpriteImage sprite = baseImage;
            if (sprite != null) {
                sprite.recycle();
            }
            // baseIndex 0 loads Base_1.gif. Any exception while loading is ignored.
            ImageHolder image = ImageLoader.loadImage("Base_" + (baseIndex + 1) + ".gif");
            image.decode();
            baseImage = image.toSprite();
        } catch (Exception e) {
        }
    }

    private void dispatchKeyDown(int keyCode) {
        if (state == 103) {
            moveCursor(keyCode);
        }
    }

    /**
     * The first call picks up the cursor column when it holds a card. The second call drops that
     * card only into an empty column, and choosing the same column again cancels.
     */
    private void toggleSelection() {
        if (pileSelected) {
            dragHighlight = false;
            pileSelected = false;
            if (cursorCol == activeColumn) {
                pileSelected = false;
                return;
            }
            int topTarget = columnSize(cursorCol);
            activeX();
            if (topTarget == 0) {
                layoutCards();
                tableau[cursorCol][0] = tableau[activeColumn][lastCardIndex(activeColumn)];
                tableau[this.activeColumn][lastCardIndex(this.activeColumn)] = 0;
                needsRedraw = true;
                return;
            }
            return;
        }
        if (lastCardIndex(cursorCol) >= 0) {
            this.activeColumn = cursorCol;
            pileSelected = true;
            layoutCards();
        }
    }

    /**
     * This does nothing unless the mode or the label differs from the last applied pair. bgName
     * must not be null.
     */
    private void applyMode(boolean main, String label) {
        if (this.allowRange != main || !this.bgName.equals(label)) {
            // This returns without recording the new pair, so a later call with the same arguments
            // tries again.
            if (cheatAllowed) {
                return;
            }
            exitRequested3 = buttonEnabled[0];
            for (int i = 23; i <= 32; i++) {
                setSlotEnabled(i, main);
            }
            // Drawing happens under LockHolder.lock. When the engine is pending, only the game
            // thread draws, and other threads skip the drawing but still record the new state
            // below.
            synchronized (LockHolder.lock) {
                if (gameEngine.isInFrame()) {
                    drawMessage(main, label);
                } else if (gameEngine.hasSurface()) {
                    if (Thread.currentThread().getId() == gameThread.getId()) {
                        if (!gameEngine.isLocked()) {
                            gameEngine.lock();
                        }
                        drawMessage(main, label);
                        if (!gameEngine.isLocked()) {
                            gameEngine.unlock();
                        }
                    }
                } else {
                    gameEngine.beginFrame();
                    drawMessage(main, label);
                    gameEngine.endFrame();
                }
            }
            this.bgName = label;
            this.allowRange = main;
        }
    }

    private void applySizeLayout() {
        setCursorType(6);
        foundationX = 20;
        foundationY = 10;
        foundationStep = 56;
        // Game type 77 uses 12 columns at 76 px apart. Every other type uses 16 columns at 58 px
        // apart.
        if (gameType != 77) {
            originX = 8;
            originY = 56;
            columnCount = 16;
            colCount = 16;
            columnSpacing = 58;
        } else {
            originX = 10;
            originY = 56;
            columnCount = 16;
            colCount = 12;
            columnSpacing = 76;
        }
        cardGapX = 40;
    }

    /**
     * Queues a board cell in the ring of pairCount entries, storing only its rank. A cell that
     * already has a live entry (cellOrder at least 0) is not added twice.
     */
    private void enqueueSlot(int col, int row) {
        int card = board[row][col];
        for (int i = 0; i < pairCount; i++) {
            if (cellOrder[i] >= 0 && cellCols2[i] == col && cellCounts2[i] == row) {
                return;
            }
        }
        // look for a free entry in the ring buffer; after a full turn the current one is overwritten
        int start = indexA;
        do {
            if (board[cellCounts2[indexA]][cellCols2[indexA]] == 0 || cellOrder[indexA] < 0) {
                break;
            }
            indexA++;
            if (indexA >= pairCount) {
                indexA = 0;
            }
        } while (start != indexA);
        // indexA is advanced past the written entry, so the next search starts after it.
        cellOrder[indexA] = card & 15;
        cellCols2[indexA] = col;
        cellCounts2[indexA] = row;
        indexA++;
        if (indexA >= pairCount) {
            indexA = 0;
        }
    }

    /**
     * Images are swapped only with hasSpecial set, neither alternative layout on, bit 1024 of
     * flags2 clear, and isReady true. Otherwise the fallback is returned.
     */
    private SpriteImage pickImage(int typeIndex, SpriteImage fallback) {
        if (hasSpecial && !altLayoutA && !altLayoutB && (flags2 & 1024) == 0 && isReady()) {
            if (typeIndex == 4) {
                return imgYEnter;
            }
            if (typeIndex == 5 || typeIndex == 6) {
                return faceImage;
            }
            switch (typeIndex) {
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    return imgType22;
            }
        }
        return fallback;
    }

    private boolean handleTouchUp5(int touchX, int touchY, boolean pressed) {
        if (state != 103 || !pressed) {
            return false;
        }
        int slot = hitTestColumn(touchX, touchY);
        if (slot != -1 && enabledFlags[0]) {
            selecting = true;
            needRedraw = true;
            cursorCol = slot;
        }
        return true;
    }

    /** x of the selected column; its area is redrawn. */
    private int activeX() {
        needsRedraw = true;
        return originX + columnSpacing * activeColumn;
    }

    private int cellCol(int col) {
        return originX + columnSpacing * col;
    }

    private int cellRow(int col, int row) {
        return originY + getCellSpacing(col) * row;
    }

    /** Step of the open cards, as computeStackSteps left it for the column being drawn. */
    private int computeStackSpacing(int col) {
        return stackStep;
    }

    /** The stock pile. */
    private void drawBoardCards() {
        drawSlot(32768, false, 0);
    }

    /** flags: 0 plain, 1 highlighted, 2 marked. */
    private void drawBoardCell(int x, int y, int card, int flags) {
        highlightCard = flags == 1;
        highlight = flags == 2;
        drawCardImage(x, y, card);
        highlightCard = false;
        highlight = false;
    }

    /** Pad image 3 (right) or 4 (enter); readOnly shows its lower, pressed half. */
    private void drawCellSprite(int x, int y, int type, boolean readOnly) {
        SpriteImage image = pickImage(type, type == 3 ? imgRight : imgEnter);
        int h = image.getHeight() / 2;
        gameEngine.drawRegion(image, x, y, 0, readOnly ? h : 0, image.getWidth(), h);
    }

    /** The next updateFrame redraws the whole board. */
    private void needsRedraw2() {
        animating = false;
    }
}
