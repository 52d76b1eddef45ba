package jp.ralrerel.card;

import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

// One part of the CardGameView class; its other members are declared in the other parts.
class CardGameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static GameRenderer gameEngine;
    private int animStep3;
    private int wasteX;
    private int elapsedMillis;
    private boolean cursorHidden;
    private int cursorFlagA;
    private int stockStep;
    private boolean redrawPending;
    private int stockSize;
    private boolean canSwap;
    private int boardLeft;
    private boolean backRequested;
    private int boardTop;
    private int noteCount;
    private boolean selecting;
    private float scale;
    private int cardFaceWidth;
    private int offsetY2;
    private int columnStep;
    private boolean clampToBounds;
    private int focusIndex;
    private int cardFaceHeight;
    private boolean autoPlay2;
    private boolean needRedraw;
    private boolean altLayoutA;
    private int columnCount;
    private boolean altLayoutB;
    private int colCount;
    private int foundationX;
    private boolean connectionReady;
    private int foundationStep;
    private int blinkPhase;
    private int gameType;
    private boolean busy;
    private int frameCounter2;
    private int animStep;
    private boolean flipped;
    private boolean allowHighlight;
    private boolean dealing;
    private boolean dirty3;
    SpriteImage backImage;
    SpriteImage backBuffer2;
    SpriteImage backgroundImage;
    private int anchorX2;
    private boolean dealRequested;
    private int anchorY2;
    private int buttonAX;
    private SpriteImage cursorImage;
    private int bannerTimer;
    private int cursorCol4;
    private int bonusScore2;
    private int textIndex;
    private int cursorRow2;
    private boolean confirmed3;
    private boolean showCursor;
    SpriteImage cardImage;
    private int level;
    private int musicScore;
    private int musicScore2;
    private int scoreTotal;
    private int cursorIndex;
    private int actionMode2;
    private int dragStartX;
    private int dragStartY;
    private int hitColumn;
    private int touchX;
    SpriteImage frameImage;
    private int touchY;
    private int lastTouchX;
    private int lastTouchY;
    private int pressedKey;
    private long animStartMs;
    private int cardWidth3;
    private int stockCount;
    private boolean autoPlay7;
    private int cardHeight2;
    private int pileWidth;
    private boolean soundOn;
    private boolean exitRequested3;
    private int pileHeight;
    private boolean paused;
    private boolean hintOn;
    private int slotWidth;
    private boolean done;
    private int screenWidth;
    private int slotHeight;
    private long startMillis;
    private GameRenderer renderer;
    public int flags2;
    private int fpsCount;
    private int boardWidth2;
    private boolean gameOver;
    private int screenHeight;
    private int gridRows;
    private int scrollOffset;
    private boolean touchDown;
    private int pageIndex;
    private int pageCount;
    private String statusText;
    private int moveCount;
    private int undoCount;
    private int stockX;
    private int cardsLeft;
    private boolean dragging;
    private int hintCount;
    private int dealCount;
    private String statusText2;
    private boolean consumed;
    public int bestScore2;
    private int actionMode;
    private int stockY;
    private int roundCount;
    private int level2;
    private int winCount;
    private boolean inMenu;
    private int bestMoves2;
    private boolean[][] cellFlags;
    private boolean[][] cellMarked;
    private int[] scores;
    private int[] noteLengths;
    private int[] noteStarts;
    private int[] cellIndex;
    SpriteImage backBuffer4;
    private int[] counters;
    private int[] deckCounts;
    private int[][] board;
    private int[][] tableau;
    private int[] foundationTops;
    private int[] pileCounts;
    final int[] cardTable;
    final int[][] gameRatings;
    private int state;
    private int[][] bestRecords;
    private int[] rankCounts;
    private int[] columnHeights;
    private int[] columnOffsets;
    private boolean[] faceDown2;
    private boolean[] slotVisible;
    private boolean[] enabledFlags2;
    private int[] blockedTypes;
    private int[] boardIds;
    private int[] undoStack;
    private int[] undoPositions;
    private boolean[] slotEnabled;
    private StringBuffer[] labels;
    private int[] levelValues;
    private int[] stageScores;
    private int[] stageTimes;
    private long[] timestamps;
    private int[] cardLevels;
    private String[] labels4;
    private SurfaceHolder surfaceHolder;

    private String buildInfoText(int game, String separator) {
        String text = "難易度　" + separator;
        int[] record = bestRecords[game];
        int pad = 0;
        int best = record[0];
        String bestText;
        // A record equal to entry 4 of the game's ratings is shown as dashes instead of a
        // formatted score.
        if (best == gameRatings[game][4]) {
            bestText = "-----";
        } else {
            bestText = formatScore(game, best);
        }

        // 評価の星を右寄せで並べる
        int star;
        // Each row is always 7 cells wide: 7 - rating full-width spaces, then stars. Rating 3
        // gives 4 spaces and 3 stars, and a rating above 7 still prints only 7 stars.
        for (star = 0; star < 7 - gameRatings[game][1]; star++) {
            text += "　";
        }
        for (; star < 7; star++) {
            text += "★";
        }
        text += "\n戦略性　" + separator;
        for (star = 0; star < 7 - gameRatings[game][2]; star++) {
            text += "　";
        }
        for (; star < 7; star++) {
            text += "★";
        }
        text += "\nｸﾘｱ時間 " + separator;
        for (star = 0; star < 7 - gameRatings[game][3]; star++) {
            text += "　";
        }
        for (; star < 7; star++) {
            text += "★";
        }
        text += "\nﾍﾞｽﾄ記録" + separator;
        // Pixel width is divided by 6 to count padding spaces, so a 30-pixel record gets 14 - 5 =
        // 9 spaces and ends right-aligned.
        for (; pad < 14 - measureText2(bestText) / 6; pad++) {
            text += " ";
        }
        return text + bestText;
    }

    /**
     * Pages hold 5 items and the last page takes the remainder. With 12 items, pages 0 and 1 get 5
     * each and page 2 gets 11 % 5 + 1 = 2. With 0 items, Java's -1 / 5 is 0, so page 0 gets -1 % 5
     * + 1 = 0.
     */
    private int getPageSlot(int index, boolean flag) {
        if (index < (getTotalPages(flag) - 1) / 5) {
            return 5;
        }
        return (getTotalPages(flag) - 1) % 5 + 1;
    }

    private int measureText2(String text) {
        // Markup tags are stripped first so they add no width; the result is the width of the
        // widest line.
        String plain = replaceText(replaceText(replaceText(text, "<G>", ""), "<Y>", ""), "</>", "");
        int start = 0;
        int maxWidth = 0;
        while (true) {
            int newline = plain.indexOf('\n', start);
            if (newline == -1) {
                break;
            }
            int width = renderer.stringWidth(plain.substring(start, newline));
            if (width >= maxWidth) {
                maxWidth = width;
            }
            start = newline + 1;
        }
        int width = renderer.stringWidth(plain.substring(start));
        return width >= maxWidth ? width : maxWidth;
    }

    /**
     * Returns an unused card whose low nibble is greater than index, or any unused card when index
     * is -1. The card is not recorded in deckCounts, and at least one card must qualify or the
     * loop never returns.
     */
    private int pickFreeIndex(int index) {
        int card;
        int limit;
        do {
            card = randomBelow2(52);
            if (index != -1 && (cardCode(card) & 0xF) <= index) {
                limit = 1;
            } else {
                limit = 0;
            }
        } while (deckCounts[card] >= 1 || limit != 0);
        return card;
    }

    /**
     * Only bits 4-7 are tested, so 0x1D and 0x11D give true while 0x3D gives false.
     */
    private boolean isColorGroup(int index) {
        int iand = index & 0xF0;

        return iand == 16 || iand == 32;
    }

    private boolean isTimerActive(int index) {
        // The timer counts as active when its timestamp lies ahead of now by less than
        // cardLevels[index] hours (3,600,000 ms each), or when the timestamp is negative. For
        // example, level 2 gives a window of 7,200,000 ms. The clock is read separately for each
        // comparison.
        return (this.timestamps[index] - System.currentTimeMillis() >= 0 && this.timestamps[index] - System.currentTimeMillis() < this.cardLevels[index] * 3600000L && System.currentTimeMillis() != 0) || this.timestamps[index] < 0;
    }

    private void fillMenuItems() {
        // fpsCount doubles as the item count. Entries 0, 1 and 2 are mutually exclusive, since 0
        // needs !clampToBounds and 1 and 2 need it set with differing flipped, so the list holds 5
        // or 6 items.
        fpsCount = 0;

        if (!clampToBounds) {
            levelValues[fpsCount++] = 0;
        }

        if (clampToBounds && !flipped && !altLayoutA && !altLayoutB) {
            if ((flags2 & 0x400) != 0) {
                levelValues[fpsCount++] = 1;
            }
        }

        if (clampToBounds && flipped && (flags2 & 0x400) != 0) {
            levelValues[fpsCount++] = 2;
        }
        levelValues[fpsCount++] = 3;
        levelValues[fpsCount++] = 4;
        levelValues[fpsCount++] = 5;
        levelValues[fpsCount++] = 6;
        levelValues[fpsCount++] = 7;
    }

    private void handleKeyInGame(int key) {
        if (state == 103) {
            handleGameKey(key);
        }
    }

    /**
     * Each pass draws, then pauses 120 ms so the steps are visible. The loop ends only when
     * neither row search finds an empty row or stockCount reaches 0.
     */
    private void playUntilDone() {
        while ((findEmptyRow(10) != -1
                || findEmptyRow(20) != -1)
                && stockCount > 0) {
            tryFinish();
            drawScreen4();
            consumeRedraw();
            sleepQuietly(120);
            moveStackToSlot();
        }
    }

    private void initLayoutSizes() {
        setCursorType(1);
        pileWidth = 20;
        pileHeight = 28;
        slotWidth = 20;
        slotHeight = 28;
        boardWidth2 = 10;
        gridRows = 6;
        stockX = 20;
        stockY = 206;
        stockStep = 20;
        switch (gameType) {
            case 87:
                stockSize = 7;
                break;

            case 88:
                stockSize = 8;
                break;

            default:
                break;
        }
    }

    private void updateSlot(int x, int y, int index) {
        int i;

        if (faceDown2[index]) {
            if (!refreshPile(x, y, index)) {
                i = hitTest(x, y, index);
                if (i != -1) {
                    // When the hit target changes, the old highlight is redrawn unlit and its
                    // effect and key are released before the new tap is handled.
                    if (i != blockedTypes[index]) {
                        if (blockedTypes[index] != -1) {
                            // 前の強調表示を消す
                            gameEngine.beginFrame();
                            updateHighlight(blockedTypes[index], false);
                            gameEngine.endFrame();

                            releaseSlotEffect(blockedTypes[index]);
                            releaseKey(boardIds[index]);
                        }

                        handleTap(x, y, index);
                    }
                } else {
                    // Nothing is under the point, so the old highlight is cleared and -1 marks
                    // that none is active.
                    if (blockedTypes[index] != -1) {
                        // 前の強調表示を消す
                        gameEngine.beginFrame();
                        updateHighlight(blockedTypes[index], false);
                        gameEngine.endFrame();

                        releaseSlotEffect(blockedTypes[index]);
                        releaseKey(boardIds[index]);
                        blockedTypes[index] = -1;
                    }
                }
            }

            if (index == 0) {
                i = findHitSlot(x, y);
                if (i != -1) {
                    if (i != focusIndex) {
                        handleTap(x, y, 0);
                    }
                } else {
                    if (focusIndex != -1) {
                        needRedraw = true;
                        focusIndex = -1;
                    }
                }

                i = findHitTarget(x, y, true);
                if (i != -1) {
                    if (i != frameCounter2) {
                        if (frameCounter2 != -1) {
                            // 前の強調表示を消す
                            gameEngine.beginFrame();
                            drawEntry(frameCounter2, false);
                            gameEngine.endFrame();
                        }

                        handleTap(x, y, 0);
                    }
                } else {
                    if (frameCounter2 != -1) {
                        // 前の強調表示を消す
                        gameEngine.beginFrame();
                        drawEntry(frameCounter2, false);
                        gameEngine.endFrame();
                        frameCounter2 = -1;
                    }
                }
            }

        }
    }

    private boolean isDisabledFlag(int x) {
        return false;
    }

    private boolean tryHandleTap(int x, int y, boolean flag) {
        if (!flag) {
            return false;
        }

        if (state != 103) {
            return false;
        }

        if (enabledFlags2[0]) {
            dispatchTouch(x, y, flag);
            if (hitColumn != -1) {
                showCursor = true;
            }
        }

        return true;
    }

    private void refreshBoardCells() {
        consumed = true;

        // Flags are rebuilt from scratch on every call, and an empty cell is never flagged.
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < boardWidth2; col++) {
                cellFlags[row][col] = false;
                if ((board[row][col] != 0)
                        && (tryMoveToFoundation(col, row, false))) {
                    cellFlags[row][col] = true;
                }
            }

        }

        for (int row = 0; row < colCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                cellMarked[row][col] = false;
                if ((tableau[row][col] != 0)
                        && (tryMoveToFoundation(col, row, true))) {
                    cellMarked[row][col] = true;
                }
            }

        }

    }

    private void drawWarningPopup(int x, int y) {
        drawHelpBanner();

        if ((done) || (bestScore2 < 3))
            return;
        if ((backRequested) || (dealRequested))
            return;
        if (!exitRequested3) {
            exitRequested3 = true;
            // The last decimal digit of bestMoves2 is taken as an absolute value, because Java's %
            // keeps the sign (-13 gives 3), then doubled. textIndex is therefore even and in
            // 0..18, so labels4 needs at least 19 entries. It is picked only once, while
            // exitRequested3 is still false.
            textIndex = (bestMoves2 % 10 > 0 ? bestMoves2 % 10 : -(bestMoves2 % 10)) * 2;
            animStartMs = System.currentTimeMillis();
        }

        // The caller's font size is saved here and restored at the end, so no return may be placed
        // between these two points.
        int oldFontRatio = this.gameEngine.getFontSize();
        this.gameEngine.setFontSize(12);
        String bufDrawText = labels4[textIndex];

        int dx = x;
        int dy = y;
        // The popup is the text width plus 24 px wide, and 16 px per line plus 32 px tall; two
        // newlines mean 3 lines and a height of 80.
        int dw = measureText2(bufDrawText) + 24;

        int dlines = 0;
        for (int i = 0; i < bufDrawText.length(); i++) {
            if (bufDrawText.charAt(i) == '\n') {
                dlines++;
            }
        }
        int dh = (dlines + 1) * 16 + 32;

        fillRect(dx, dy, dw, dh, Color.argb(176, 0, 0, 0));
        // The popup bounds are kept in these fields after drawing.
        boardLeft = dx;
        boardTop = dy;
        cardFaceWidth = dw;
        cardFaceHeight = dh;
        drawTextColored("ミニお知らせ", dx + 8, dy + 6, Color.rgb(255, 255, 0));
        drawTextColored(this.labels4[textIndex], dx + 12, dy + 24, Color.rgb(255, 255, 255));

        this.gameEngine.setFontSize(oldFontRatio);
        hintOn = true;
    }

    private void drawCellAt2(int x, int y, boolean flag) {
        int i = 0;
        // The move highlight (2) takes priority over the plain flag highlight (1).
        if ((allowHighlight) && (hasAnyMove(x, y))) {
            i = 2;
        } else if (flag)
            i = 1;
        updateLayout(columnX(x), columnX4(y), board[y][x], i);
    }

    private void handleRenderState() {
        switch (this.state) {
            case 103:
                drawMenuItem(1, (this.gameType == 54) || (this.gameType == 55) ? "" : "ﾒｸﾙ");

                drawMenuItem(2, "ﾒﾆｭｰ");

                drawButtons();
                drawBoard3();
                break;
            case 101:
                showPairRules();
                break;
        }
    }

    private void drawMainPanel() {
        if (autoPlay7) {
            autoPlay7 = false;
            drawHeaderBar();

            return;
        }

        // 背景を描く
        renderer.drawImage(backBuffer4, 0, 0);

        drawHeaderBar();

        if (selecting) {
            this.drawPreview(cursorFlagA, actionMode, level2, animStep3);
        }

        if (redrawPending) {
            this.drawPreview(actionMode2, cursorCol4, cursorRow2, cursorIndex);
        }

        int drawX;
        int drawY;
        if (actionMode2 != 1) {
            drawX = computeSlotX(cursorCol4, cursorRow2);
            drawY = columnX6(cursorRow2);
        } else {
            if (cursorIndex != 0) {
                // cursorIndex 0 means the stock; index n sits at wasteX + (n - 1) * columnStep, so
                // 3 lands two steps right of wasteX.
                drawX = wasteX + (cursorIndex - 1) * columnStep;
            } else {
                drawX = stockX;
            }
            drawY = stockY;
        }

        drawCenteredText2(counters[1] + "/" + getStageRank(), 206, 220);
        renderer.drawImage(backgroundImage, 162, gameType == 26 ? 165 : 5);
        // In game 24 the stock count is added to the placed-card count; game 26 moves this counter
        // and its image down by 160 px.
        drawCenteredText2(formatCounter(countPlacedCards() + (gameType == 24 ? stockCount : 0), 2), 214, gameType == 26 ? 164 : 4);

        if ((!cursorHidden) && (showCursor)) {
            drawCursorAt(drawX, drawY);
        }
    }

    private void drawFooterBar() {
        fillRect(0, 221, 240, 19, Color.rgb(0, 0, 0));
        drawCenteredText2(formatTime(elapsedMillis / 1000), 4, 224);
        renderer.drawImage(backgroundImage, 168, 225);
        drawCenteredText2(formatCounter(cardsLeft, 2), 216, 224);
        if (gameType == 75) {
            drawCenteredText2(formatCounter(counters[0], 2), 136, 224);
        }
    }

    private void drawMultilineText(String text, int x, int y) {
        // The first baseline sits font size minus descent below y; later lines step a fixed 16 px
        // whatever the font size, matching the popup height rule.
        int oldLineHeight = renderer.getFontSize() - renderer.getDescent();
        int dy = y + oldLineHeight;
        int lastIndex = 0;
        int index;
        while ((index = text.indexOf('\n', lastIndex)) != -1) {
            renderer.drawString(text.substring(lastIndex, index), x, dy);
            lastIndex = index + 1;
            dy += 16;
        }
        renderer.drawString(text.substring(lastIndex), x, dy);
    }

    private void updateHighlight() {
        for (int row = 0; row < noteCount; row++) {
            if (board[noteStarts[row]][noteLengths[row]] != 0) {
                int index = cellIndex[row];
            }
        }

    }

    /**
     * Walks the column until the first empty (0) cell; returns the last card before it, or 0 for
     * an empty column.
     */
    private int lastCardValue(int col) {
        int value = 0;
        for (int row = 0; row < colCount; row++) {
            int cell = tableau[col][row];
            if (cell == 0) {
                break;
            }

            value = cell;
        }
        return value;
    }

    private int cardFromDeck(int index) {
        int card = cardTable[index];

        return card;
    }

    private int getTotalPages(boolean flag) {
        return flag ? blinkPhase : blinkPhase + 10;
    }

    /**
     * 83 ms versus 100 ms per frame is roughly 12 versus 10 frames a second.
     */
    private int getFrameDelay() {
        return isInputEnabled() ? 83 : 100;
    }

    /**
     * Prefers a card whose low nibble equals index. After 100 mismatches any unused card is
     * accepted, and the chosen card is counted in deckCounts. At least one of the 52 must still be
     * unused, or the loop never ends.
     */
    private int pickRandomFreeCard(int index) {
        int card;
        int limit;
        int retries = 0;
        for (;;) {
            card = randomBelow2(52);
            int code = cardCode(card);
            if ((index != -1) && ((code & 0xF) != index)) {
                if (retries < 100)
                    limit = 1;
                else
                    limit = 0;
                // retries grows only on a rank mismatch; a card rejected for being already used
                // does not count toward the 100.
                retries++;
            } else {
                limit = 0;
            }
            if ((deckCounts[card] >= 1) || (limit != 0)) {
                continue;
            }
            deckCounts[card] += 1;

            return card;
        }

    }

    private boolean isInsideRect(int left, int right, int top, int bottom, int x, int y) {
        // Both edges are inclusive on each axis.
        return (left <= x) && (x <= right) && (top <= y) && (y <= bottom);
    }

    /**
     * True only when all four foundation tops have 13 in their low nibble.
     */
    private boolean isAllThirteen() {
        return ((foundationTops[0] & 0xF) == 13) && ((foundationTops[1] & 0xF) == 13) && ((foundationTops[2] & 0xF) == 13) && ((foundationTops[3] & 0xF) == 13);
    }

    private void layoutDialog(int x, int y) {
        int dx = x;
        int dy = y + 4;
        int[] offsets = cardOffsets(-1, x, y);
        dx += offsets[0];
        dy += offsets[1];
        anchorX2 = dx;
        anchorY2 = dy;
        connectionReady = true;

        buttonAX = scaleValue(88);
        bannerTimer = scaleValue(88);
        if ((this.clampToBounds) && (this.autoPlay2)) {
            // Mirrors the 94-px-wide anchor across the 240-px width, so 30 becomes 240 - 124 =
            // 116.
            anchorX2 = (240 - (anchorX2 + 94));
        }
        addSprite(0, x + 34, y + 4, 20, 38, true, "");
        addSprite(1, x + 34, y + 54, 20, 38, true, "");
        addSprite(2, x, y + 38, 38, 26, true, "");
        addSprite(3, x + 50, y + 38, 38, 26, true, "");
    }

    private void handleSelectKey(int key) {
        switch (state) {
            case 104:
                if ((key == 1) || (key == 7)) {
                    state = 103;
                    return;
                }
                break;
            case 103:
                handleKeyInput(key);
                break;
        }

    }

    private void handleKeyEvent(int key) {
        if (state < 100) {
            return;
        }
        switch (key) {
            case 0:
                // A startMillis of 0 means nothing is pending; once the time has passed it is
                // cleared, so later key-0 presses still set dealing only while startMillis stays
                // nonzero.
                if (startMillis > 0) {
                    dealing = true;
                    if (startMillis <= System.currentTimeMillis()) {
                        startMillis = 0;
                    }
                }
                break;
            case 1:
                if ((state == 103) || (state == 106)) {
                    addElapsedTime();
                    dealing = true;
                }
                break;
            case 2:
                inMenu = false;
                clearSlot(2);
                break;
        }

        switch (gameType) {
            case 30:
                releaseButton(key);
                break;

            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                handleCardKey(key);
                break;

            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
                onCancelKey2(key);
                break;

            case 40:
            case 65:
            case 66:
                handleKeyThree(key);
                break;

            case 41:
            case 42:
            case 54:
            case 55:
                handleCancel(key);
                break;

            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 62:
            case 63:
            case 64:
            case 68:
            case 69:
            case 70:
            case 78:
            case 79:
            case 80:
            case 89:
            case 90:
            case 91:
            case 92:
                onCancelKey(key);
                break;

            case 71:
                onBackKey(key);
                break;

            case 81:
                releaseInput(key);
                break;

            case 82:
                releaseInput(key);
                break;

            case 93:
                onDialogClosed(key);
                break;

            default:
                break;
        }
    }

    /**
     * Returns true when the slot becomes visible or its text changes. Empty text hides the slot
     * and returns whether it had been visible. A null text or an unknown id changes nothing and
     * returns false.
     */
    private boolean setNoteIfChanged(int id, String text) {
        boolean flag = false;

        if (text == null) return flag;
        int index = indexOfCard(id);
        if (index < 0) return flag;

        if (!text.equals("")) {
            if ((!slotEnabled[index]) || (!text.equals(this.labels[index].toString()))) {
                flag = true;
            }
            setSlotEnabled(id, true);
            setLabel(id, text);
        } else {
            flag = this.slotEnabled[index];
            setSlotEnabled(id, false);
        }

        return flag;
    }

    private void openMenu2() {
        setCursorType(8);
    }

    private void releaseSlotEffect(int key) {
        switch (key) {
            case 33:
            case 35:
                releaseKey(4);
                break;

            case 34:
            case 36:
                releaseKey(5);
                break;

            default:
                break;
        }
    }

    private int getNoneIndex(int index) {
        return -1;
    }

    private boolean isDisabledTap(int x, int y, boolean flag) {
        return false;
    }

    private void setPlayable(boolean flag) {
        // Runs only while canSwap is false and sets it true, so the message shows once until
        // canSwap is reset elsewhere.
        if ((state == 103) && (!canSwap) && (flag)) {
            clearSlot(1);
            tryFinish();
            updateByState();
            setMessage("", "");

            drawCentered("手詰まりです…");
            consumeRedraw();
            pauseAndSettle();

            canSwap = true;
            clearSlot(1);
            startTimer(1);
        }
    }

    private void onIdle3() {
    }

    private void drawCursorAt(int x, int y) {
        if (cursorHidden) {
            return;
        }
        // The cursor image is placed 14 px in from the card's bottom-right corner.
        renderer.drawImage(this.backImage, x + cardWidth3 - 14, y + cardHeight2 - 14);
    }

    private void renderInState() {
        switch (state) {
            case 101:
                showStageHelp();
                break;

            case 103:
                drawMenuItem(1, "");
                drawMenuItem(2, "ﾒﾆｭｰ");

                drawButtons();
                drawBoard4();
                break;
        }

    }

    private void updateFrameFlag() {
        if (dirty3) {
            dirty3 = false;
            drawEmptySlot(53, 25, 180, 210);
            drawGrid(true);
        } else {
            drawStatusBar(true);
        }
    }

    private void drawHeaderBar() {
        fillRect(0, 222, 240, 18, Color.rgb(0, 0, 0));
        drawCenteredText2(formatTime(elapsedMillis / 1000), 4, 223);
    }

    private void drawTextAt(String text, int x, int y, int color) {
        renderer.setColor(color);
        drawMultilineText(text, x, y);
    }

    /**
     * Every byte is percent-encoded, letters and digits included, using lowercase hex. The bytes
     * come from the platform default charset, and an empty string yields "".
     */
    private String urlEncode(String StrData) {
        byte[] byStrData = StrData.getBytes();

        String StrRet = "";
        for (int nCnt = 0; nCnt < byStrData.length; nCnt++) {
            // Java bytes are signed, so adding 256 maps -1 to 255, which is written as "%ff".
            int nByte = byStrData[nCnt] < 0 ? byStrData[nCnt] + 256 : byStrData[nCnt];

            // Values below 16 get a leading zero so each byte is always two hex digits, for
            // example 10 becomes "%0a".
            if (nByte >= 16) {
                StrRet += "%" + Integer.toHexString(nByte);
            } else {
                StrRet += "%" + "0" + Integer.toHexString(nByte);
            }
        }
        return StrRet;
    }

    private int cardOfPile(int col) {
        int value = 0;

        for (int row = 0; row < colCount; row++) {
            int cell = tableau[col][row];
            if (cell == 0) {
                break;
            }
            // Any cell with bit 0x100 set is reported as exactly 256, dropping its other bits.
            value = (cell & 0x100) == 0 ? cell : 256;
        }

        return value;
    }

    private int slotX(int slot) {
        int x = foundationX + (slot * foundationStep);

        return x;
    }

    /** The couples / Monte Carlo board: background, every cell (flagged cells lit) and the stock. */
    private void drawBoard3() {
        drawBackground();
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < boardWidth2; col++) {
                drawCellAt2(col, row, cellFlags[row][col]);
            }
        }
        drawRemainingCount2();
    }

    /** Draws the queued button whose state is id, lit when highlighted. */
    private void drawEntry(int id, boolean highlighted) {
        for (int i = 0; i < cardCount; i++) {
            if (buttonStates[i] == id) {
                drawButton(cardNames2[i], labels3[i], bonusValues[i], buttonY2[i], buttonWidths[i], buttonHeights[i],
                        buttonIds[i], highlighted);
                return;
            }
        }
    }

    /**
     * Draws a picked pyramid card highlighted: mode 1 is the stock (index 0) or the waste card
     * index places from its top; any other mode is the pyramid cell (col, row).
     */
    private void drawPreview(int mode, int col, int row, int index) {
        int x;
        int y;
        int card;
        if (mode != 1) {
            x = computeSlotX(col, row);
            y = columnX6(row);
            card = tableau[row][col];
        } else {
            x = index != 0 ? wasteX + (index - 1) * columnStep : stockX;
            y = stockY;
            card = stockCards[pageIndex - index];
        }
        highlightCard = true;
        drawCardImage(x, y, card);
        highlightCard = false;
    }

    /**
     * True when the card at (col, row) has a card of the same rank beside it, diagonals included.
     * The easy modes (42, 55) count all face cards as one rank.
     */
    private boolean hasAnyMove(int col, int row) {
        int card = board[row][col] & 0xf;
        if (card == 0) {
            return false;
        }
        boolean easy = gameType == 42 || gameType == 55;
        for (int r = row - 1; r <= row + 1; r++) {
            for (int c = col - 1; c <= col + 1; c++) {
                if ((r != row || c != col) && r >= 0 && r < gridRows && c >= 0 && c < boardWidth2) {
                    int other = board[r][c] & 0xf;
                    if (other != 0 && (other == card || easy && other >= 11 && card >= 11)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** True while pointer index drags a card, so the on-screen buttons are not tracked for it. */
    private boolean refreshPile(int x, int y, int index) {
        return index == 0 && dragging;
    }

    /** Timer handler of spider and sente: timer 3 takes off finished runs and redraws. */
    private void handleCardKey(int key) {
        if (key == 3) {
            clearSlot(3);
            for (int col = 0; col < columnCount; col++) {
                removeCompletedRun(col);
            }
            dealing = true;
        }
    }

    /** Timer handler of the pyramids: timer 3 ends the display of a picked pair. */
    private void onCancelKey2(int key) {
        if (key == 3 && redrawPending) {
            redrawPending = false;
            selecting = false;
            clearSlot(3);
            dealing = true;
        }
    }

    /** Timer handler of couples and Monte Carlo: timer 3 takes off the picked cards. */
    private void handleCancel(int key) {
        if (key == 3 && redrawPending) {
            redrawPending = false;
            playAutoMove(true);
            clearSlot(3);
            dealing = true;
        }
    }

    /** Timer handler of the Klondike family: timer 3 ends a pending move display and redraws. */
    private void onCancelKey(int key) {
        if (key == 3) {
            clearSlot(3);
            selecting = false;
            dealing = true;
        }
    }

    /** Timer handler of vs speed: each tick of timer 4 runs the opponent. */
    private void onBackKey(int key) {
        if (key == 4) {
            updateOpponent();
        }
    }
}
