package jp.ralrerel.card;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class CardGameView
        extends SurfaceView
        implements SurfaceHolder.Callback, Runnable {
    public static GameRenderer gameEngine;
    private int elapsedMillis;
    private boolean selecting;
    private int selectedSlot;
    private int extraWidth;
    private int stockSize;
    private boolean needsRedraw;
    private int originX;
    private int originY;
    private boolean checkOnly;
    private boolean selectionVisible;
    private boolean hintShown;
    private int offsetX;
    private int columnSpacing;
    private boolean layoutReady;
    private int cardGapX;
    private boolean needRedraw;
    private boolean confirmed;
    private long lastFrameTime;
    private int columnCount;
    private int colCount;
    private boolean isFading;
    private boolean selectionDirty;
    private int winCount;
    private int narrowCardWidth;
    private boolean cursorHidden;
    private int cardWidth;
    private int foundationX;
    private long deadlineMillis;
    private int boardHeight;
    private int foundationY;
    private int foundationStep;
    private int gameType;
    private int offsetY2;
    private int cardCount;
    SpriteImage spriteSheet;
    private boolean dealing;
    private long startTime;
    private long pausedAt;
    private int cursorCol;
    private int actionType;
    private int actionSource;
    private int curX;
    private boolean repaintNeeded;
    private boolean showCursor;
    SpriteImage overlayImage;
    private int curY;
    private int originY2;
    private int lastKey;
    private int detailValue;
    private boolean confirmShown;
    private SpriteImage iconImage;
    private int comboCount;
    private boolean paused;
    private int bodyY;
    private int lapCount;
    SpriteImage buttonImage;
    private int animStep;
    private int nextState;
    private int attemptCount;
    private int buttonIndex;
    private SpriteImage buttonSprite;
    private long lastInputTime;
    private int hintIndex;
    private int menuIndex;
    private int hitColumn;
    private int drawCount;
    private int frameCount;
    private int stockCount;
    private boolean autoPlay7;
    private boolean autoPlay8;
    private boolean canUndo;
    private boolean canRedo;
    private int stackOriginY;
    private boolean endingShown;
    private volatile boolean running;
    private int cardSpaceY;
    private GameRenderer renderer;
    private boolean dragConfirmed;
    private int boardWidth2;
    private boolean dragActive2;
    private int gridRows;
    private int stockX;
    private int cardsLeft;
    private int turnCount;
    private int discardCount;
    private int level;
    private int stockY;
    private int scoreTotal;
    private int[] cellFlags2;
    SpriteImage backgroundImage;
    private int[] counters;
    private int[] deckCounts;
    private int[][] board;
    private int[] stockCards;
    private int[][] tableau;
    private int[] foundationTops;
    private int[][] handCards;
    private int[] wins;
    private int[] scores;
    private int[] bestHands;
    private int[] bestScores;
    private int[][] cellFlags3;
    final int[][] cardMatrix;
    private final String[] helpItemsB;
    private final String[] menuLabels;
    private int state;
    private int[] slotX;
    private int[] buttonY;
    private boolean[] cardFlipped;
    private boolean[] cardInPile;
    private String messageText;
    private boolean[] enabledFlags;
    private int[] anchorX;
    private int[] anchorY;
    private int[] dealOrder;
    private int[] cardSources;
    private int[] bonusValues;
    private int[] buttonY2;
    private int[] buttonWidths;
    private int[] buttonHeights;
    private int[] buttonStates;
    private int[] buttonIds;
    private String[] cardNames2;
    private String[] labels3;

    private void redrawBoard() {
        if (autoPlay7) {
            drawStatus();
            autoPlay7 = false;
            return;
        }
        if (selectionDirty) {
            drawSelection(actionType, actionSource, selectionVisible);
            selectionDirty = false;
        }
        renderer.drawImage(backgroundImage, 0, 0);
        drawBoard();
        drawStatus();
        int reserved = counters[15];
    }

    private void showGoalHelp2() {
        showRules("[目標]\nこのモードは一人ではなくAIと対戦\nするトランプのスピードです。場札の\n数字に連番になるように手札を出します。\n\n[補足]\n手札が左右両方の場札に出せる場合、\n右側に出します。\n\nCPUと20枚差になった時点で、ゲーム\n終了、出した枚数が記録になります。\n",
        "[操作方法]\nキーまたはタップ操作が可能です。\n・ｶｰﾄﾞﾀｯﾌﾟ/十字ｷｰ   … カードを出す\n・山札ﾀｯﾌﾟ/決定ｷｰ   … カードを補充\n・右場札ﾀｯﾌﾟ/交換ｷｰ … 右場札の交換\n\n場札の交換は出せる札がない時のみ可能\nです。\n");
    }

    private void drawSpeedStatus() {
        fillRect(196, 83, 36, 18, Color.rgb(0, 160, 160));
        fillRect(196, 103, 36, 18, Color.rgb(0, 160, 160));
        fillRect(196, 123, 36, 18, Color.rgb(0, 160, 160));
        fillRect(196, 143, 36, 18, Color.rgb(0, 160, 160));
        int white = Color.rgb(255, 255, 255);
        int[] counts = cellFlags2;
        int countColor = counts[1] < counts[0] ? Color.rgb(255, 255, 0) : white;
        int[] counts2 = cellFlags2;
        // Red replaces the yellow colour once cellFlags2[1] exceeds cellFlags2[0] by more than 15.
        int warnColor = counts2[1] > counts2[0] + 15 ? Color.rgb(255, 0, 0) : countColor;
        drawShadowText(" LV" + formatCounter(level, 2), 198, 86, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        drawShadowText(formatCounter(cellFlags2[1], 3) + "枚", 198, 106, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        drawShadowText(formatCounter(cellFlags2[0], 3) + "枚", 198, 126, warnColor, Color.rgb(0, 0, 0));
        drawShadowText(formatCounter(turnCount, 3) + "回", 198, 146, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
    }

    private void drawPlainCard(int x, int y, int code, int flags) {
        drawCard(x, y, code, false);
    }

    private void drawText(String s, int x, int y, int color) {
        renderer.setColor(color);
        renderer.fillRect(x, y, measureText2(s), renderer.getFontSize());
    }

    private int slotX2(int col, int row) {
        // Row 999 is a sentinel that selects stockY instead of a tableau row position.
        if (row != 999) {
            return originY + cardGapX * row;
        }
        return stockY;
    }

    private int findFirstFlaggedA() {
        int i = 1;
        // Index 0 is never tested, and -1 means no flag is set in indices 1 to 27.
        while (i < 28) {
            if (cardFlipped[i]) {
                return i;
            }
            i++;
        }
        return -1;
    }

    private int computeSpacing() {
        int fixedSpacing = counters[0];
        // counters[0] overrides the spacing unless it is -1.
        if (fixedSpacing != -1) {
            return fixedSpacing;
        }
        int rows = findEmptyRow2(0);
        if (rows <= 5) {
            return cardSpaceY;
        }
        // Above five rows the spacing shrinks to fit 182 px. Seven rows give 26.
        return 182 / rows;
    }

    private int takeCardFromPool(int slot) {
        int freeSlot = pickRandomCard(slot);
        // Every card handed out is counted in deckCounts by index. takeRandomCard keeps the same
        // count.
        deckCounts[freeSlot]++;
        return cardCode(freeSlot);
    }

    private void finishRound() {
        selecting = true;
        switch (gameType) {
            case 71:
                // Mode 71 records cellFlags2[0] and modes 72 to 74 record winCount. Neither path
                // adds to wins.
                scoreTotal = cellFlags2[0];
                tryFinish();
                updateByState();
                drawCentered("20枚差がつきました…\n記録は、" + scoreTotal + " でした。");
                consumeRedraw();
                break;
            case 72:
            case 73:
            case 74:
                scoreTotal = winCount;
                tryFinish();
                updateByState();
                drawCentered("勝負終わりです。\n記録は、" + scoreTotal + " でした。");
                consumeRedraw();
                break;
            default:
                tryFinish();
                updateByState();
                renderer.drawImage(spriteSheet, 38, 100);
                consumeRedraw();
                // This divides the elapsedMillis field itself, not a copy, so the reduced time is
                // what remains afterwards.
                if (cardMatrix[gameType][4] == 6400) {
                    elapsedMillis /= 10;
                }
                // For example, 95,000 ms elapsed gives 10000 - 950 = 9050. Times over 1,000,000 ms
                // give a negative score.
                scoreTotal = 10000 - (elapsedMillis / 100);
                // The win count only goes up when autoPlay8 is off.
                if (!autoPlay8) {
                    wins[gameType]++;
                    break;
                }
                break;
        }
        endGame();
        selecting = false;
    }

    private boolean isWinningTile(int i) {
        for (int j = 0; j < 4; j++) {
            // Any card whose low nibble is 1 passes, whatever the foundation tops hold.
            if (foundationTops[j] + 1 == i || (i & 15) == 1) {
                return true;
            }
        }
        return false;
    }

    private void moveStackToSlot() {
        if (stockCount <= 0) {
            return;
        }
        // The top stock card goes to row 20 of a column found by findEmptyRow(10), otherwise to
        // row 21 of one found by findEmptyRow(20). If neither exists, only the cursor moves.
        int col1 = findEmptyRow(10);
        int row1 = 20;
        if (col1 == -1) {
            col1 = findEmptyRow(20);
            row1 = 21;
        }
        if (col1 != -1) {
            tableau[col1][row1] = stockCards[stockCount - 1];
            stockCount--;
            refreshCounts();
            return;
        }
        cursorCol = findTopRowInColumn(0);
    }

    private void handleKeyForScreen(int key) {
        switch (state) {
            case 103:
                handleKeyAction2(key);
                return;
            case 105:
                // In state 105, key 7 deals a new game from counters[16]. Any other key only
                // clears dealing.
                if (key != 7) {
                    dealing = false;
                    return;
                } else {
                    newGameDeal(counters[16]);
                    return;
                }
            default:
                return;
        }
    }

    private void handleInput3(int key)
    {
        switch(key)
        {
        default:
            break;

        case 1:
            if(dragActive2)   {
                // Choosing the first cell again does nothing, so a card can never be paired with
                // itself.
                if(actionType != curX || actionSource != curY)
                {
                    int row[] = board[curY];
                    int card = row[curX];
                    // Bit 0x100 is cleared on the chosen cell before redrawing. A mismatch sets it
                    // again on both cells, so only a matched pair stays clear.
                    if(card != 0)
                    {
                        row[curX] = card & -257;
                        layoutCards();
                        renderer.beginFrame();
                        drawBoardFrame();
                        renderer.endFrame();
                        waitForKey(1500);
                        // The cell is read again after the pause, so the comparison uses the board
                        // as it stands once the wait ends.
                        row = board[curY];
                        card = row[curX];
                        int firstRow[] = board[actionSource];
                        int firstCard = firstRow[actionType];
                        // Only the low four bits are compared, so two cards match on that nibble
                        // whatever their higher bits hold.
                        if((card & 0xf) == (firstCard & 0xf))
                        {
                            row[curX] = 0;
                            firstRow[actionType] = 0;
                            // Each match removes two cards and counts one in winCount. The round
                            // ends once no cards are left.
                            cardsLeft -= 2;
                            winCount++;
                            refreshCounts();
                            if(cardsLeft <= 0)
                                finishRound();
                        } else
                        {
                            row[curX] = card | 0x100;
                            firstRow[actionType] |= 0x100;
                            enqueueSlot(curX, curY);
                            enqueueSlot(actionType, actionSource);
                            playAiTurn();
                        }
                        dragActive2 = false;
                    }
                }
            } else
            {
                actionType = curX;
                actionSource = curY;
                int selectedRow[] = board[actionSource];
                int selectedCard = selectedRow[curX];
                if(selectedCard != 0)
                {
                    selectedRow[curX] = selectedCard & -257;
                    dragActive2 = true;
                    layoutCards();
                }
                needsRedraw = true;
            }
            break;

        case 2:
            // The cursor wraps at both ends. With gridRows 4, moving up from row 0 lands on row 3.
            curY = (curY <= 0 ? gridRows : curY) - 1;
            dragConfirmed = true;
            break;

        case 3:
            curY = curY >= gridRows - 1 ? 0 : curY + 1;
            dragConfirmed = true;
            break;

        case 4:
            curX = (curX <= 0 ? boardWidth2 : curX) - 1;
            dragConfirmed = true;
            break;

        case 5:
            curX = curX >= boardWidth2 - 1 ? 0 : curX + 1;
            dragConfirmed = true;
            break;

        case 7:
            if(!confirmed)
                state = 108;
            break;

        case 8:
            updateHighlight();
            break;
        }
    }

    private void checkTimer() {
        // A deadline of 0 means none is set. Clearing it after it fires makes it trigger once.
        if (System.currentTimeMillis() >= deadlineMillis && deadlineMillis != 0) {
            deadlineMillis = 0;
            needRedraw = true;
        }
    }

    private void initLayout3()
    {
        setCursorType(4);
        boardHeight = 204;
        stockY = 204;
        stockSize = 104;
        stockX = 6;
        cardWidth = 36;
        columnCount = 8;
        originX = 4;
        originY = 42;
        columnSpacing = 29;
        colCount = columnCount * 3;
        narrowCardWidth = 14;
        foundationStep = 29;
        foundationX = originX;
        foundationY = 4;
        layoutReady = true;
    }

    private int resetDeck()
    {
        for(int i = 0; i < 52; i++)
            deckCounts[i] = 0;

        drawCount = 0;
        for(int j = 0; j <= 13; j++)
        {
            cellFlags3[0][j] = 0;
            cellFlags3[1][j] = 0;
        }

        int dealt = 0;
        for(int slot = 0; slot < 8; slot++)
            handCards[slot / 4][slot % 4] = 0;

        for(int col = 0; col < columnCount; col++)
        {
            for(int row = 0; row < colCount; row++)
                tableau[col][row] = 0;

        }

        // Both hands get the same four codes, and each is counted in deckCounts every time it is
        // placed, so those counts reach 2.
        handCards[0][0] = 17;
        deckCounts[cardIndexOf(17)]++;
        handCards[0][1] = 33;
        deckCounts[cardIndexOf(33)]++;
        handCards[0][2] = 49;
        deckCounts[cardIndexOf(49)]++;
        handCards[0][3] = 65;
        deckCounts[cardIndexOf(65)]++;
        dealt += 4;
        handCards[1][0] = 17;
        deckCounts[cardIndexOf(17)]++;
        handCards[1][1] = 33;
        deckCounts[cardIndexOf(33)]++;
        handCards[1][2] = 49;
        deckCounts[cardIndexOf(49)]++;
        handCards[1][3] = 65;
        deckCounts[cardIndexOf(65)]++;
        dealt += 4;
        // Each column gets one card at row 0 and two at rows 20 and 21. These rows fit inside
        // colCount, which initLayout3 sets to 24 for eight columns.
        for(int col = 0; col < columnCount; col++)
        {
            int index = pickRandomCard(-1);
            int code = cardCode(index);
            deckCounts[index]++;
            tableau[col][0] = code;
            dealt++;
            for(int extra = 0; extra < 2; extra++)
            {
                index = pickRandomCard(-1);
                code = cardCode(index);
                deckCounts[index]++;
                tableau[col][extra + 20] = code;
                dealt++;
            }

        }

        // The total is 8 + 3 × columnCount, so eight columns give 32.
        return dealt;
    }

    private void addQueuedAction(int value, int y, int w, int h, int kind, String label)
    {
        // The entry's state is kind + 7. It is drawn highlighted when the first anchor point
        // already hits it.
        int entryState =  kind + 7;
        bonusValues[cardCount] = value;
        buttonY2[cardCount] = y;
        cardNames2[cardCount] = label;
        labels3[cardCount] = null;
        buttonWidths[cardCount] = w;
        buttonIds[cardCount] = gameEngine.getFontSize();
        buttonHeights[cardCount] = h;
        buttonStates[cardCount] = entryState;
        cardCount++;
        boolean flag = findHitTarget(anchorX[0], anchorY[0], false) == entryState;
        drawEntry(entryState, flag);
    }

    private boolean tryPlace2(int x, int y, boolean pressed) {
        if (!pressed) {
            return false;
        }
        if (state != 103) {
            return false;
        }
        // Any press in state 103 returns true even when enabledFlags[0] is off, so the touch is
        // treated as handled.
        if (enabledFlags[0]) {
            dispatchTouch(x, y, pressed);
            if (hitColumn != -1) {
                showCursor = true;
            }
        }
        return true;
    }

    private void resolveMatches() {
        renderer.beginFrame();
        drawSelectionHighlight();
        renderer.endFrame();
        boolean action;
        // Each pass makes at most one move, trying the four stock slots before the tableau
        // columns. It repeats until a full pass finds nothing. The value 112 marks a stock slot
        // that has been emptied.
        do {
            action = false;
            for (int i = 0; i < 4; i++) {
                int j = stockCards[i];
                if (j != 112 && tryPlaceOnFoundation(j, true)) {
                    stockCards[i] = 112;
                    action = true;
                    break;
                }
            }
            if (!action) {
                int k = 0;
                while (k < columnCount) {
                    int l = countStackCards(k);
                    if (l <= 0 || !tryPlaceOnFoundation(tableau[k][l - 1], true)) {
                        k++;
                    } else {
                        tableau[k][l - 1] = 0;
                        action = true;
                        break;
                    }
                }
            }
            if (action) {
                resetCursorAt(0, 0);
                renderer.beginFrame();
                drawSelectionHighlight();
                renderer.endFrame();
                sleepQuietly(20);
            }
        } while (action);
        if (isAllThirteen()) {
            // A lower discardCount is the better record, and 0 means nothing is stored yet.
            // checkOnly is set only when a new record is written.
            if (bestHands[gameType] == 0 || bestHands[gameType] > discardCount) {
                bestHands[gameType] = discardCount;
                checkOnly = true;
            }
            finishRound();
        }
    }

    private void addElapsedTime()
    {
        elapsedMillis += 1000;
        long now = System.currentTimeMillis();
        // Each tick adds 1000 ms plus any lateness, so slow frames still count in full. With 1250
        // ms since the last tick, 1250 ms is added. An early tick still adds exactly 1000.
        long overshoot = (now - lastFrameTime) - 1000L;
        if(overshoot > 0L)
            elapsedMillis += overshoot;
        lastFrameTime = now;
        // autoPlay7 makes the next redrawBoard draw only the status, not the whole board.
        autoPlay7 = true;
        dealing = true;
    }

    private int drawDialogBox(String text, int extraY, int w)
    {
        int lines = countChar(text, '\n');
        // The height grows by 16 px per newline, and the box is centred in a 240×240 area. Two
        // newlines with extraY 0 give h = 80 and y = 80.
        int h = 48 + lines * 16 + extraY;
        int x = (240 - w) / 2;
        int y = (240 - h) / 2;
        drawConfirmButton(x, y, w, h);
        int textY = y + 8;
        drawLabel(text, textY);
        // The return value is the y just below the text, or y + 12 when there is no text.
        if(text.equals(""))
            return y + 12;
        else
            return textY + 16 * (countChar(text, '\n') + 1) + 4;
    }

    private void drawButton(String label, String sub, int x, int y, int w, int h, int size, boolean selected) {
        // The caller's font size is restored at the end, so other text is not affected.
        int oldFontSize = gameEngine.getFontSize();
        gameEngine.setFontSize(size);
        int mainWidth = measureText(label);
        drawBorderBox(x, y, w, h, selected);
        if (sub == null) {
            int tx = x + (w - mainWidth) / 2;
            int ty = y + (h - size) / 2;
            if (selected) {
                drawTextAt(label, tx, ty, Color.rgb(0, 0, 0));
            } else {
                drawOutlinedText(label, tx, ty, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }
        } else {
            int subWidth = measureText(sub);
            if (selected) {
                int ty = y + (h - size) / 2;
                drawTextAt(label, x + 8, ty, Color.rgb(0, 0, 0));
                drawTextAt(sub, x + w - subWidth - 8, ty, Color.rgb(0, 0, 0));
            } else {
                int ty = y + (h - size) / 2;
                drawOutlinedText(label, x + 8, ty, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
                drawOutlinedText(sub, x + w - subWidth - 8, ty, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }
        }
        gameEngine.setFontSize(oldFontSize);
    }

    private void processPendingActions() {
        if (canUndo) {
            canUndo = false;
            drawStatusLine2();
            return;
        }
        // When both flags are set, the score board is drawn only once. canUndo pre-empts the other
        // two for this call.
        boolean action = false;
        if (canRedo) {
            canRedo = false;
            drawScoreBoard();
            drawDeckSlot();
            action = true;
        }
        if (endingShown) {
            endingShown = false;
            if (!action) {
                drawScoreBoard();
            }
            drawHand();
        }
    }

    private void showScoreHelp() {
        showRules("[目標]\n場札を全て取り去る。\n\n[ルール]\n場札を2枚開けて、神経衰弱の要領で\n取り去っていきます。\n\nこのゲームでは、A〜Kとジョーカーの\n14種類の札を用いています。\n\n同じ数字の札が、4枚存在することは\nありません。\n", "[スコア計算]\nスコアは、1回合わせるごとに、\n\n　(30 − その時のお手つき回数)\n\nが入ります。\n");
    }

    private void drawShadowText(String s, int x, int y, int color, int shadow) {
        // The shadow is drawn first, one pixel down and right, so the main text covers it.
        drawTextAt(s, x + 1, y + 1, shadow);
        drawTextAt(s, x, y, color);
    }

    private void drawCardFace(int x, int y, int code) {
        // Code 256 is drawn unchanged. Other codes use the low nibble as rank and the next nibble
        // as suit.
        if (code == 256) {
            drawCardImage(x, y, 256);
            return;
        }
        int col = code & 0xf;
        int suit = (code & 0xf0) >> 4;
        boolean isJoker = gameType == 40;
        // in game type 40 the ranks from 10 up are shifted by one
        if (isJoker && col >= 10) {
            col++;
        }
        drawCardImage(x, y, (suit << 4) | col);
    }

    private int measureText(String s) {
        if (s == null) {
            return 0;
        }
        int width = 0;
        int start = 0;
        while (true) {
            // Code 10 is '\n'. The result is the width of the widest line, so "ab\ncdef" measures
            // as "cdef". Null measures 0.
            int idx = s.indexOf(10, start);
            if (idx < 0) {
                int tail = gameEngine.stringWidth(s.substring(start));
                return tail < width ? width : tail;
            }
            int lineWidth = gameEngine.stringWidth(s.substring(start, idx));
            if (lineWidth < width) {
                lineWidth = width;
            }
            width = lineWidth;
            start = idx + 1;
        }
    }

    private int stackY(int index) {
        return stackOriginY + index * cardSpaceY;
    }

    private int findFirstFlaggedB() {
        for (int i = 1; i < 28; i++) {
            if (cardInPile[i]) {
                return i;
            }
        }
        return -1;
    }

    private int computeColumnSpacing(int col) {
        int count = columnCardCount(col);
        // Ten or more cards shrink the spacing to fit 175 px. Twelve cards give 14, and ten give
        // 17, just under the default 18.
        if (count >= 10) {
            return 175 / count;
        }
        return 18;
    }

    private int takeRandomCard(int slot) {
        int index = pickRandomCard(slot);
        deckCounts[index]++;
        return cardCode(index);
    }

    private void finishPlainRound() {
        selecting = true;
        tryFinish();
        updateByState();
        renderer.drawImage(spriteSheet, 38, 100);
        consumeRedraw();
        endGame();
        selecting = false;
    }

    private boolean isNextOnFoundation(int card) {
        for (int i = 0; i < 4; i++) {
            if (foundationTops[i] + 1 == card) {
                return true;
            }
        }
        return false;
    }

    private void dealFromStock() {
        // One card is dealt per column from the top of the stock, stopping early if the stock runs
        // out. Redrawing and pausing 50 ms per card makes each placement visible.
        for (int col = 0; col < columnCount && stockCount > 0; col++) {
            tableau[col][lastCardIndex(col) + 1] = stockCards[stockCount - 1];
            stockCount--;
            tryFinish();
            flushScreen();
            sleepQuietly(50);
            refreshCounts();
        }
        finishDeal();
    }

    private void handleKeyForPlay(int key) {
        if (state == 103) {
            handlePlayKey(key);
        }
    }

    private int countChar(String text, char c) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    /** A button's frame: filled white when selected, dark grey otherwise, with a white border. */
    private void drawBorderBox(int x, int y, int w, int h, boolean selected) {
        gameEngine.setColor(selected ? Color.rgb(255, 255, 255) : Color.rgb(51, 51, 51));
        gameEngine.fillRect(x, y, w, h);
        gameEngine.setColor(Color.rgb(255, 255, 255));
        gameEngine.drawRect(x, y, w - 1, h - 1);
    }

    /** The hand (counters[0] onward, cardsDealt cards) in a row; the card under the cursor is highlighted. */
    private void drawHand() {
        for (int i = 0; i < cardsDealt; i++) {
            highlightCard = i == cursorCol;
            drawCardImage(boardLeft + i * columnSpacing, boardTop, counters[i] == 0 ? 112 : counters[i]);
        }
        highlightCard = false;
    }

    /** Redraws the board card at (col, row) with or without the selection highlight; -1 means none. */
    private void drawSelection(int col, int row, boolean visible) {
        if (col < 0 || row < 0) {
            return;
        }
        int card = board[row][col];
        highlightCard = visible;
        drawCardFace(originX + col * columnSpacing, originY + row * cardSpaceY, (card & 0x100) != 0 ? 256 : card);
        highlightCard = false;
    }

    /** The black top bar: play time on the left, pairs taken on the right. */
    private void drawStatus() {
        fillRect(0, 0, 240, 19, Color.rgb(0, 0, 0));
        drawCenteredText2(formatTime(elapsedMillis / 1000), 4, 2);
        drawCenteredText2(formatCounter(winCount, 2), 212, 2);
    }

    /**
     * Ends a finished game: it no longer counts as abandoned (needsRedraw), a better score is kept
     * and the records are saved.
     */
    private void endGame() {
        needsRedraw = false;
        if (bestScores[gameType] < scoreTotal) {
            bestScores[gameType] = scoreTotal;
        }
        saveGame2();
    }

    /** After the stock was dealt out: nothing picked, the board shown, and a stuck game reported. */
    private void finishDeal() {
        actionType = -1;
        actionSource = -1;
        needsRedraw = true;
        tryFinish();
        updateByState();
        consumeRedraw();
        setPlayable(isSolved());
    }

    /** Draws the current screen into the frame opened by tryFinish and shows it. */
    private void flushScreen() {
        updateByState();
        consumeRedraw();
    }

    /**
     * Keys of the connect game: 4 and 5 move the cursor over the hand, 1 plays the hand card under
     * it onto the field card (foundationTops[0]) when the field is empty or the card has its suit or
     * a rank one apart (K and A connect), 6 turns the next stock card onto the field, 7 opens the
     * menu. Played cards are hidden in the score board (faceDown); an empty hand clears the stage.
     */
    private void handleKeyAction2(int key) {
        switch (key) {
            case 1: {
                int card = counters[cursorCol];
                int field = foundationTops[0];
                int gap = Math.abs((card & 0xf) - (field & 0xf));
                if (card == 0 || counters[15] > 0 && (card & 0xf0) != (field & 0xf0) && gap != 1 && gap != 12) {
                    return;
                }
                foundationTops[0] = card;
                counters[15]++;
                faceDown[((card & 0xf0) >> 4) - 1][(card & 0xf) - 1] = true;
                for (int i = cursorCol; i < cardsDealt - 1; i++) {
                    counters[i] = counters[i + 1];
                }
                counters[--cardsDealt] = 0;
                scoreTotal += counters[15];
                needsRedraw = true;
                if (cursorCol >= cardsDealt && cursorCol > 0) {
                    cursorCol--;
                }
                if (cardsDealt == 0) {
                    recordStageResult();
                }
                return;
            }
            case 4:
                cursorCol = (cursorCol <= 0 ? cardsDealt : cursorCol) - 1;
                return;
            case 5:
                cursorCol = cursorCol >= cardsDealt - 1 ? 0 : cursorCol + 1;
                return;
            case 6: {
                if (stockCount >= stockSize) {
                    return;
                }
                int card = stockCards[stockCount++];
                foundationTops[0] = card;
                counters[15] = 1;
                faceDown[((card & 0xf0) >> 4) - 1][(card & 0xf) - 1] = true;
                needsRedraw = true;
                return;
            }
            case 7:
                if (!confirmed) {
                    state = 108;
                }
                return;
            default:
                return;
        }
    }

    /** Puts the cursor on a cell. */
    private void resetCursorAt(int col, int row) {
        curX = col;
        curY = row;
    }

    /** Opens a frame for drawing; consumeRedraw shows it. */
    private void tryFinish() {
        renderer.beginFrame();
        dirty4 = true;
    }
}
