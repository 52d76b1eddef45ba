package jp.ralrerel.card;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class AppHolder
            extends SurfaceView
            implements SurfaceHolder.Callback, Runnable {

        private int stateFrame;
        private int elapsedTime;
        private boolean cursorHidden;
        private int stockStepX;
        private int menuIndex;
        private int stockSize;
        private boolean gameStarted;
        private int menuCount;
        private int turnNumber;
        private int tableauX;
        private int bannerX;
        private int roundNumber;
        private int tableauY;
        private int backColorIndex;
        private int bannerY;
        private int passCount;
        private boolean autoMoveEnabled;
        private float scaleFactor;
        private int bannerWidth;
        private int missCount;
        private int tableauStepX;
        private int bannerHeight;
        private boolean passed;
        private boolean touchSelected;
        private boolean bannerVisible;
        private boolean finished;
        private boolean forceAccept;
        private int columnCount;
        private boolean inputLocked;
        private int maxColumnCards;
        private boolean rulesShown;
        private int waitState;
        private int cardStepY;
        private int dialogState;
        private boolean soundOn;
        private boolean vibrationOn;
        private boolean autoSaveOn;
        private int waitTimer;
        private NoEmojiEditText nameInput;
        private int frameCount;
        private int screenWidth;
        private int hiddenCardStepY;
        private boolean paused;
        private int messageIndex;
        private boolean dragging;
        private boolean dropped;
        private boolean redrawRequired;
        private int messageCount;
        private int foundationX;
        private int foundationY;
        private int foundationStepX;
        private int foundationStepY;
        private int gameType;
        private long lastFrameTime;
        private int lockTimer;
        private boolean boardReady;
        private long startTime;
        private int lockState;
        SpriteImage cursorImage;
        private int cursor;
        private int selectedRow;
        private int phase;
        private int activeSide;
        private SpriteImage panelImage;
        private SpriteImage frameImage;
        private int drawCount;
        private int sourceColumn;
        private int wasteX;
        private int undoCount;
        private boolean showCursor;
        private int wasteY;
        SpriteImage cardsImage;
        private int scrollX;
        private int scrollY;
        private int scrollMax;
        private int pageIndex;
        private boolean hintShown;
        private SpriteImage iconImage;
        private int bannerState;
        private int wasteStepX;
        private int touchIndex;
        private int foundationRows;
        SpriteImage backImage;
        private int stockIndex;
        private int settingIndex;
        private int cardWidth;
        private int stockCount;
        private int touchArea;
        private int cardHeight;
        private int gridLeft;
        private boolean inputActive;
        private boolean titleBannerVisible;
        private int gridStep;
        private GameRenderer graphics;
        private int tableauSlots;
        private int gridCols;
        private int gridRows;
        private int stockX;
        private int initialStockCount;
        private int waitCounter;
        private boolean cleared;
        private int stockY;
        private int discardY;
        private boolean selecting;
        private int[] thresholds;
        SpriteImage titleImage;
        private int[] roundInfo;
        private int[] deckFlags;
        private int[][] gridCards;
        private int[] stockCards;
        private int[][] columns;
        private int[] foundations;
        private int[][] slotCards;
        private boolean[][] gridSelected;
        private int[] playCounts;
        private int[][] undoStack;
        String[][] messageTable;
        private int state;
        private int[] hintCards;
        private int settingCount;
        private int hintIndex;
        private int[] moveHistory;
        private int[] scoreHistory;

        /**
         * ソフトキーの設定と画面描画
         */
        private void initSoftKeys() {
            int state = this.state;
            // State 101 is the settings screen and 103 is play. Any other state draws nothing
            // here.
            if (state != 101) {
                if (state == 103) {
                    setSoftKeyLabel(1, "");
                    setSoftKeyLabel(2, "\uff92\uff86\uff6d\uff70");
                    drawButtons();
                    drawMainScreen();
                }
            } else {
                showRuleText();
            }
        }

        /**
         * 表示説明画面の描画
         */
        private void drawDisplayHelp() {
            setMessage("", "\u623b\u308b");
            clearScreen();
            drawTitle("\u8868\u793a\u8aac\u660e", 8);
            drawFrame();
            drawText("CPU\u306e\u5f37\u3055 \u2192", 188, 85, Color.rgb(255, 255, 255));
            drawText("CPU\u306e\u51fa\u3057\u305f\u679a\u6570 \u2192", 188, 105, Color.rgb(255, 255, 255));
            drawText("\u81ea\u5206\u306e\u51fa\u3057\u305f\u679a\u6570 \u2192", 188, 125, Color.rgb(255, 255, 255));
            drawText("\u304a\u624b\u3064\u304d\u56de\u6570 \u2192", 188, 145, Color.rgb(255, 255, 255));
            drawCenteredText("\u304a\u624b\u3064\u304d\u56de\u6570\u304c\u591a\u304f\u306a\u308b\u3068\u3001\nCPU\u304c\u65e9\u304f\u5f37\u304f\u306a\u308b\u306e\u3067\u6ce8\u610f\uff01",
                    184, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        }

        /**
         * 8 枠の札を描画（空き枠は 112 の画像）
         */
        private void drawSlotCards() {
            for (int slot = 0; slot < 8; slot++) {
                int x = slotColumnX(slot);
                int y = slotRowY();
                // Slots 0 to 3 are row 0 and slots 4 to 7 are row 1, so slot 5 is row 1, column 1.
                int card = slotCards[slot / 4][slot % 4];
                // An empty slot (0) is drawn with image 112.
                if (card == 0) {
                    card = 112;
                }
                drawCard(x, y, card);
            }
        }

        /**
         * 山札（0）または捨て札側の描画
         *
         * @param side 0: 山札 それ以外: 捨て札
         */
        private void drawPile(int side) {
            int phase = this.phase;
            int drawn = 0;
            int highlight;
            // The highlight appears only in phase 5 and only on the side equal to activeSide.
            if (phase == 5 && side == activeSide) {
                highlight = 1;
            } else {
                highlight = 0;
            }
            if (side == 0) {
                int x = this.stockX;
                int y = this.stockY;
                drawEmptySlot(x - 2, y - 24, 36, 72);
                if (stockCount > 0) {
                    drawSmallText("\u6b8b" + formatCounter(stockCount, 2), this.stockX + 2, this.stockY - 18);
                    // 残り枚数に応じて札の厚みを重ねて描く
                    int layers = (stockCount + 11) / 11;
                    for (; drawn < layers; drawn++) {
                        drawCardEdge(x, y, stockCards[stockCount - 1]);
                        x++;
                        y += 2;
                    }
                    // Step back to the last edge drawn so the highlighted top card sits exactly on
                    // it.
                    x--;
                    y -= 2;
                    drawCardHighlighted(x, y, stockCards[stockCount - 1], highlight);
                } else {
                    drawCardHighlighted(this.stockX, this.stockY, 112, highlight);
                }
            } else {
                drawEmptySlot(this.stockX - 2, discardY - 4, 36, 72);
                int count = roundInfo[1];
                if (count > 0) {
                    // The top discard is columns[0][roundInfo[1] - 1]. The round label below is
                    // shown 1-based, as roundInfo[0] + 1 out of lastRound() + 1.
                    drawCardHighlighted(this.stockX, discardY, columns[0][count - 1], highlight);
                } else {
                    drawCardHighlighted(this.stockX, discardY, 112, highlight);
                }
                drawSmallText(roundInfo[0] + 1 + "/" + (lastRound() + 1) + "\u56de\u76ee", this.stockX + 2, discardY + cardHeight + 8);
            }
        }

        /**
         * ゲーム開始
         */
        private void startGame() {
            // Both sides are reset before the board is built and the screen repainted.
            resetSide(false);
            resetSide(true);
            graphics.beginFrame();
            initBoard();
            graphics.endFrame();
            state = 103;
            // Both thresholds scale with difficulty. For example, difficulty 3 gives 6 and 16.
            thresholds[0] = difficulty() * 2;
            thresholds[1] = difficulty() * 2 + 10;
            // Frame and wait counters restart so the play state times from zero.
            stateFrame = 0;
            waitCounter = 0;
        }

        private int columnX(int column, int row) {
            return gridLeft + column * gridStep;
        }

        private int phaseValue() {
            int phase = this.phase;
            if (phase == 0 && activeSide == 1) {
                return firstPhaseValue();
            }
            // Phases 1 to 4 of side 1 map to roundValue(0) through roundValue(3).
            if (1 <= phase && phase <= 4 && activeSide == 1) {
                return roundValue(phase - 1);
            }
            return defaultPhaseValue();
        }

        /**
         * 背景色の名前
         */
        private String backColorName() {
            // Indexes 0 to 4 have names, and any other value returns an empty string.
            int index = backColorIndex;
            if (index != 0) {
                if (index != 1) {
                    if (index != 2) {
                        if (index != 3) {
                            if (index != 4) {
                                return "";
                            }
                            return "\u7070";
                        }
                        return "\u8d64";
                    }
                    return "\u9752";
                }
                return "\u6fc3\u7dd1";
            }
            return "\u7dd1";
        }

        /**
         * タッチ位置の判定
         *
         * @return 40〜: 山札の札 30〜: 組札 21: 捨て札 20: 山札 0〜: 場札の列 -1: なし
         */
        private int hitTest(int x, int y) {
            if (gameType == 64) {
                // Scanned from the last index down, so where stock cards overlap the one drawn
                // later wins. Entries of 0 are skipped.
                for (int index = stockSize - 1; index >= 0; index--) {
                    int left = this.stockX + stockStepX * index;
                    int top = this.stockY;
                    if (left <= x && x <= left + cardWidth && stockCards[index] != 0 && top <= y && y <= top + cardHeight + 6) {
                        index += 40;
                        return index;
                    }
                }
            }
            int type = gameType;
            // Types 78, 79 and 80 skip the stock, foundation, waste and narrow column checks and
            // use only the widened column pass.
            if (type != 78 && type != 79 && type != 80) {
                int stockLeft = this.stockX;
                if (stockLeft - 12 <= x && x <= stockLeft + cardWidth + 2) {
                    int stockTop = this.stockY;
                    if (stockTop <= y && y <= stockTop + cardHeight + 12) {
                        return 20;
                    }
                }
                for (int row = 0; row < foundationRows; row++) {
                    for (int col = 0; col < 4; col++) {
                        int left = foundationX + foundationStepX * col;
                        int top = foundationY + foundationStepY * row;
                        // Hitting a foundation also stores its row in selectedRow as a side
                        // effect.
                        if (left - 2 <= x && x <= left + cardWidth + 12 && top <= y && y <= top + cardHeight + 6) {
                            selectedRow = row;
                            col += 30;
                            return col;
                        }
                    }
                }
                int stockCount = this.stockCount;
                // When the stock is empty but pile 21 still holds cards, the waste is treated as
                // one card wide. The width is cardWidth + wasteStepX * (visible - 1).
                int visible = stockCount == 0 && pileSize(21) != 0 ? 1 : stockCount;
                int wasteLeft = this.wasteX;
                if (wasteLeft - 2 <= x && x <= wasteLeft + cardWidth + wasteStepX * (visible - 1) + 2) {
                    int wasteTop = this.wasteY;
                    if (wasteTop <= y && y <= wasteTop + cardHeight + 12 && pileSize(21) != 0) {
                        return 21;
                    }
                }
                for (int column = 0; column < columnCount; column++) {
                    int bottom = tableauY;
                    int left = tableauX + tableauStepX * column;
                    int count;
                    for (count = 0; count < maxColumnCards; count++) {
                        int card = columns[column][count];
                        if (card == 0) {
                            break;
                        }
                        // Bit 0x100 marks a card drawn with the shorter hidden step. The sum ends
                        // one step past the last card, so the step of the last card is taken back
                        // below, leaving bottom at that card's top edge.
                        bottom += (card & 0x100) != 0 ? hiddenCardStepY : cardStepY;
                    }
                    if (count > 0) {
                        bottom -= topCardFaceUp(column) ? cardStepY : hiddenCardStepY;
                    }
                    // The hit area runs from the column top down to cardHeight + 8 below the last
                    // card's top edge.
                    if (left - 2 <= x && x <= left + cardWidth + 2 && tableauY <= y && y <= bottom + cardHeight + 8) {
                        return column;
                    }
                }
            }
            // 判定範囲を広げて再判定
            for (int column = 0; column < columnCount; column++) {
                int bottom = tableauY;
                int left = tableauX + tableauStepX * column;
                int count;
                for (count = 0; count < maxColumnCards; count++) {
                    int card = columns[column][count];
                    if (card == 0) {
                        break;
                    }
                    bottom += (card & 0x100) != 0 ? hiddenCardStepY : cardStepY;
                }
                if (count > 0) {
                    bottom -= topCardFaceUp(column) ? cardStepY : hiddenCardStepY;
                }
                if (left - 12 <= x && x <= left + cardWidth + 12 && tableauY <= y && y <= bottom + cardHeight + 24) {
                    return column;
                }
            }
            return -1;
        }

        private int resolvedIndex() {
            return toIndex(currentSelection());
        }

        /**
         * タッチを受け付けるか
         */
        private boolean acceptsTouch(int x, int y) {
            // inputLocked wins even over forceAccept. forceAccept bypasses the timers and banner
            // checks.
            if (inputLocked) {
                return false;
            }
            if (forceAccept) {
                return true;
            }
            // A timer blocks input only while the state it was set for is still current.
            if (waitTimer > 0 && waitState == this.state) {
                return false;
            }
            if (lockTimer > 0 && lockState == this.state) {
                return false;
            }
            // バナー領域へのタッチは無視
            int state = this.state;
            // The title banner blocks touches only in states -10399 and 0, while the regular
            // banner blocks them in any state.
            if ((state == -10399 || state == 0) && titleBannerVisible) {
                int left = bannerX;
                int right = left + bannerWidth;
                int top = bannerY;
                if (inRect(left, right, top, top + bannerHeight, x, y)) {
                    return false;
                }
            }
            if (bannerVisible) {
                int left = bannerX;
                int right = left + bannerWidth;
                int top = bannerY;
                if (inRect(left, right, top, top + bannerHeight, x, y)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * 選択中の札の判定
         */
        private boolean checkSelected(boolean[][] selected, int target) {
            int[] picked = new int[5];
            int count = 0;
            for (int row = 0; row < gridRows; row++) {
                for (int col = 0; col < gridCols; col++) {
                    if (gridSelected[row][col]) {
                        picked[count] = gridCards[row][col];
                        count++;
                    }
                }
            }
            return matchesCards(picked, target);
        }

        /**
         * キー入力処理
         *
         * @param key 1: 決定 2〜5: カーソル移動
         */
        private void handleKey(int key) {
            // Cursor codes: 0 to 11 are tableau columns and 30 to 37 are foundation slots. Keys 2
            // and 3 jump between a column and its foundation by adding or subtracting 30. Keys 4
            // and 5 wrap within the current group. For example, with 7 columns, key 4 on column 0
            // gives 6 and key 5 on 37 gives 30.
            int firstFoundation = 30;
            int firstColumn = 0;
            if (key != 1) {
                int next;
                if (key != 2) {
                    if (key != 3) {
                        int lastFoundation = 37;
                        if (key != 4) {
                            if (key != 5) {
                                return;
                            }
                            selecting = false;
                            int current = cursor;
                            if (current <= 11) {
                                cursor = current != columnCount - 1 ? current + 1 : firstColumn;
                                return;
                            }
                            cursor = current != 37 ? current + 1 : firstFoundation;
                            return;
                        }
                        selecting = false;
                        int current = cursor;
                        if (current > 11) {
                            cursor = current != 30 ? current - 1 : lastFoundation;
                            return;
                        }
                        next = (current == 0 ? columnCount : current) - 1;
                    } else {
                        selecting = false;
                        int current = cursor;
                        if (current <= 11) {
                            return;
                        }
                        next = current - 30;
                    }
                } else {
                    selecting = false;
                    int current = cursor;
                    if (current > 11) {
                        return;
                    }
                    next = current + 30;
                }
                cursor = next;
            } else {
                int current = cursor;
                // On a foundation cursor with auto move still enabled, the decision key runs
                // autoMove instead of select or confirm. moveToFoundation clears autoMoveEnabled
                // once no card fits.
                if (30 <= current && current < 38 && autoMoveEnabled) {
                    autoMove();
                } else if (selecting) {
                    selecting = false;
                    confirmSelection();
                    // Only a confirmed selection sets gameStarted, so newDeal counts a play only
                    // after at least one move was confirmed.
                    gameStarted = true;
                } else {
                    // Cursor 20 selects without the effect and without entering the selecting
                    // state.
                    if (current != 20) {
                        startEffect(2);
                        playEffect(2);
                        selecting = true;
                    }
                    selectCard();
                }
            }
        }

        /**
         * 列の一番下の札を組札へ移動
         *
         * @return 移動できた場合は true
         */
        private boolean moveToFoundation() {
            if (columnCardCount(this.sourceColumn) <= 0) {
                return false;
            }
            int[][] tableau = columns;
            int column = this.sourceColumn;
            int card = tableau[column][columnCardCount(column) - 1];
            for (int suit = 0; suit < 4; suit++) {
                int[] tops = foundations;
                // The card goes to the first foundation whose top value is exactly one below it.
                // The foundation is updated before the source card is cleared.
                if (tops[suit] + 1 == card) {
                    tops[suit] = card;
                    int[][] tableauAfter = columns;
                    int columnAfter = this.sourceColumn;
                    tableauAfter[columnAfter][columnCardCount(columnAfter) - 1] = 0;
                    onCardMoved();
                    return true;
                }
            }
            // With no fit, auto move stays off until something sets it again, and handleKey falls
            // back to normal selection.
            autoMoveEnabled = false;
            return false;
        }

        /**
         * タッチされた札の判定
         */
        private boolean touchCard(int x, int y) {
            for (int index = 0; index < 4; index++) {
                // The first row has four targets at x = index * 28 + 1, that is 1, 29, 57 and 85.
                int left = index * 28 + 1;
                if (left - 2 <= x && x <= left + cardWidth + 2 && 22 <= y && y <= cardHeight + 24 + 4) {
                    touchIndex = index;
                    touchArea = 1;
                    return true;
                }
            }
            for (int column = 0; column < columnCount; column++) {
                int left = tableauX + tableauStepX * column;
                int top = columnY(column);
                if (left - 2 <= x && x <= left + cardWidth + 2 && top - 2 <= y && y <= top + cardHeight + 14) {
                    touchIndex = column;
                    touchArea = 0;
                    return true;
                }
            }
            // 判定範囲を広げて再判定
            for (int index = 0; index < 4; index++) {
                int left = index * 28 + 1;
                if (left - 12 <= x && x <= left + cardWidth + 12 && 12 <= y && y <= cardHeight + 24 + 4) {
                    touchIndex = index;
                    touchArea = 1;
                    return true;
                }
            }
            // The second row at x = index * 28 + 130 is reachable only in the widened pass, and it
            // reports touchIndex 4 to 7.
            for (int index = 0; index < 4; index++) {
                int left = index * 28 + 130;
                if (left - 12 <= x && x <= left + cardWidth + 12 && 12 <= y && y <= cardHeight + 24 + 4) {
                    touchIndex = index + 4;
                    touchArea = 1;
                    return true;
                }
            }
            for (int column = 0; column < columnCount; column++) {
                int left = tableauX + tableauStepX * column;
                int top = columnY(column);
                if (left - 12 <= x && x <= left + cardWidth + 12 && top - 12 <= y && y <= top + cardHeight + 24) {
                    touchIndex = column;
                    touchArea = 0;
                    return true;
                }
            }
            return false;
        }

        /** Takes the card with this code out of the deck (counts it as dealt) and returns the code. */
        private int pickCard(int card) {
            deckFlags[cardIndexOf(card)]++;
            return card;
        }

        /**
         * 札を配り直す
         */
        private void initBoard() {
            if (gameStarted) {
                playCounts[gameType]++;
            }
            int retry;
            // The whole deal is repeated from scratch, including deck flags and slots, until it
            // passes the check. retry is set before the labeled continue so the loop condition
            // sees it.
            deal: do {
                for (int card = 0; card < 52; card++) {
                    deckFlags[card] = 0;
                }
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 4; col++) {
                        slotCards[row][col] = 112;
                    }
                }
                int type = gameType;
                // Types 85 and 86 leave all eight slots at 112. The others take fixed cards
                // through pickCard after the deck flags are cleared.
                if (type != 85 && type != 86) {
                    slotCards[0][0] = pickCard(37);
                    slotCards[0][1] = pickCard(38);
                    slotCards[0][2] = pickCard(69);
                    slotCards[0][3] = pickCard(70);
                    slotCards[1][0] = pickCard(54);
                    slotCards[1][1] = pickCard(53);
                    slotCards[1][2] = pickCard(22);
                    slotCards[1][3] = pickCard(21);
                }
                for (int index = 0; index < tableauSlots; index++) {
                    // Row 0 of columns holds the discard pile that drawPile reads, with
                    // roundInfo[1] as its count; both are reset here.
                    columns[0][index] = 0;
                }
                for (int index = 0; index < stockSize; index++) {
                    stockCards[index] = dealRandomCard();
                }
                int dealType = gameType;
                if (dealType == 85 || dealType == 86) {
                    // 先頭 12 枚に 5 または 6 が含まれる場合は配り直し
                    for (int index = 0; index < 12; index++) {
                        int card = stockCards[index];
                        if ((card & 0xf) == 5 || (card & 0xf) == 6) {
                            retry = 1;
                            continue deal;
                        }
                    }
                }
                retry = 0;
            } while (retry != 0);
            cursor = 5;
            selectedRow = 0;
            // stockCount and initialStockCount both start at stockSize. Round and discard counters
            // in roundInfo restart at 0.
            int count = stockCount = stockSize;
            int[] info = roundInfo;
            info[1] = 0;
            initialStockCount = count;
            info[0] = 0;
            startDeal();
        }

        private void processForcedInput() {
            // acceptsTouch returns true while this flag is set, unless inputLocked is on. It is
            // reset right after so later real touches are filtered again.
            forceAccept = true;
            processInput(-1);
            update();
            forceAccept = false;
        }

        /**
         * タッチ処理
         */
        private boolean onTouch(int x, int y, boolean down) {
            // Only touch-down in state 103 is handled. The touch is consumed even when nothing was
            // hit.
            if (state != 103 || !down) {
                return false;
            }
            int index = hitTest(x, y);
            if (index != -1) {
                // Moving to a different target cancels a pending selection, and touching the same
                // target keeps it.
                if (cursor != index) {
                    selecting = false;
                }
                cursor = index;
                touchSelected = true;
            }
            return true;
        }

        private boolean onTouchInactive(int x, int y, boolean down) {
            return false;
        }

        /**
         * プレイ状態の初期化
         */
        private void resetPlay() {
            roundNumber = 1;
            turnNumber = 1;
            undoCount = 0;
            roundInfo[1] = 0;
            drawCount = 0;
            sourceColumn = 5;
            passCount = 0;
            missCount = 0;
            passed = false;
            finished = false;
            cleared = false;
        }

        private void showMessages(String[] lines, int index) {
            showMessageList(lines, index, null);
        }

        /**
         * カーソルの描画
         */
        private void drawCursor() {
            boolean show = this.showCursor;
            if (!cursorHidden && show) {
                int position = cursor;
                if (position != -1) {
                    // Cursor ranges: below 10 is a tableau column, 10 to 39 are three fixed rows
                    // at y 150, 186 and 222, and 40 and above are slots.
                    if (position < 10) {
                        int x = tableauX + tableauStepX * position;
                        int y = tableauY;
                        int count;
                        for (count = 0; count < maxColumnCards; count++) {
                            int[][] tableau = columns;
                            int column = cursor;
                            if (tableau[column][count] == 0) {
                                break;
                            }
                            y += columnStepY(column);
                        }
                        // The cursor marks the last card's top, or the column top when the column
                        // is empty. It is inset 14 from the card's bottom-right corner.
                        int top = count > 0 ? y - columnStepY(cursor) : y;
                        graphics.drawImage(cursorImage, x + cardWidth - 14, top + cardHeight - 14);
                        return;
                    }
                    if (position < 40) {
                        int x;
                        int y;
                        if (position < 20) {
                            x = tableauX + tableauStepX * (position - 10);
                            y = 150;
                        } else if (position < 30) {
                            x = tableauX + tableauStepX * (position - 20);
                            y = 186;
                        } else {
                            x = tableauX + tableauStepX * (position - 30);
                            y = 222;
                        }
                        graphics.drawImage(cursorImage, x + cardWidth - 14, y + cardHeight - 14);
                    } else {
                        graphics.drawImage(cursorImage, slotColumnX(position - 40) + cardWidth - 14, slotRowY() + cardHeight - 14);
                    }
                }
            }
        }

        /**
         * ソフトキーの更新と画面描画
         */
        private void refreshSoftKeys() {
            int state = this.state;
            // In play, the first soft key label appears only while stockIndex is not yet on the
            // last stock card.
            if (state != 101) {
                if (state == 103) {
                    setMessage(stockIndex < stockSize - 1 ? "\uff92\uff78\uff99" : "", "\uff92\uff86\uff6d\uff70");
                    drawSubScreen();
                }
            } else {
                showRuleText();
            }
        }

        /**
         * ルール説明の表示
         */
        private void showRuleText() {
            String rules;
            String notes;
            if (gameType == 67) {
                rules = "[\u76ee\u6a19]\n\u5834\u672d\u306e\u5de6\u4e0a\u306b\u3042\u308b\u30cf\u30fc\u30c8\u306e\uff31\u3068\u53f3\u4e0b\u306b\n\u3042\u308b\u30cf\u30fc\u30c8\u306e\uff2b\u306e2\u679a\u306e\u307f\u306b\u3059\u308b\u3002\n\n[\u30eb\u30fc\u30eb]\n\u5834\u672d1\u679a\u307e\u305f\u306f\u9023\u7d9a\u3059\u308b2\u679a\u306e\u5834\u672d\u304c\u3001\n\u5de6\u53f3\u306b\u540c\u3058\u30b9\u30fc\u30c8\u307e\u305f\u306f\u540c\u3058\u6570\u5b57\u3067\n\u631f\u307e\u308c\u3066\u3044\u308b\u5834\u5408\u6d88\u53bb\u53ef\u80fd\u3067\u3059\u3002\n\n\u6d88\u53bb\u3055\u308c\u308b\u3068\u672d\u306f\u8a70\u307e\u308a\u307e\u3059\u3002\n\n";
                notes = "";
            } else {
                rules = "[\u76ee\u6a19]\n\u5834\u672d\u3092\uff11\u679a\u306b\u3059\u308b\u3002\n\n[\u30eb\u30fc\u30eb]\n\u5834\u672d\u306f\u3001\u5de6\u96a3\u307e\u305f\u306f3\u3064\u5de6\u306b\u3042\u308b\u3082\u306e\u3068\n\u540c\u3058\u6570\u5b57\u307e\u305f\u306f\u30b9\u30fc\u30c8\u306b\u306a\u308b\u672d\u306f\u3001\n\u305d\u306e\u672d\u306e\u4f4d\u7f6e\u306b\u79fb\u52d5\u53ef\u80fd\u3067\u3059\u3002\n\u79fb\u52d5\u5148\u3068\u306a\u3063\u305f\u672d\u306f\u6d88\u3048\u307e\u3059\u3002\n\n\u30af\u30ea\u30a2\u7387\u306f1\uff05\u7a0b\u5ea6\u3068\u975e\u5e38\u306b\u4f4e\u3044\u3067\u3059\u304c\u3001\n\u6226\u7565\u306f\u5b58\u5728\u3057\u307e\u3059\uff08\u7279\u5b9a\u306e\u30b9\u30fc\u30c8\u304b\u3089\n\u6d88\u53bb\u3059\u308b\u306a\u3069\uff09\n";
                notes = "[\u64cd\u4f5c\u88dc\u8db3]\n\u30c0\u30d6\u30eb\u30bf\u30c3\u30d7\uff08\u6c7a\u5b9a\u30ad\u30fc\u30922\u5ea6\u62bc\u3057\uff09\u3067\u3001\n\u305d\u306e\u672d\u304c\u79fb\u52d5\u53ef\u80fd\u306a\u5834\u5408\u306f\u79fb\u52d5\u3055\u305b\u307e\u3059\u3002\n\uff081\u7b87\u6240\u306b\u9650\u5b9a\u3055\u308c\u308b\u5834\u5408\u306e\u307f\uff09\n";
            }
            showRules(rules, notes);
        }

        /**
         * 組札の枠を描画（空き枠は 112 の画像）
         */
        private void drawFoundationSlots() {
            int type = gameType;
            if (type != 78 && type != 79 && type != 80) {
                for (int row = 0; row < foundationRows; row++) {
                    for (int col = 0; col < 4; col++) {
                        int x = slotX(col, row);
                        int y = slotY(col, row);
                        int card = slotCards[row][col];
                        if (card == 0) {
                            card = 112;
                        }
                        drawCard(x, y, card);
                    }
                }
            }
        }

        /**
         * 経過時間の描画
         */
        private void drawElapsedTime() {
            drawEmptySlot(0, 220, tableauX - 4, 20);
            // elapsedTime is in milliseconds and is shown in whole seconds. The strip left of the
            // tableau is cleared first so the old digits do not remain.
            drawCenteredText2(formatTime(elapsedTime / 1000), 4, 222);
        }

        /**
         * 点が矩形の中にあるか（端を含む）
         */
        private boolean inRect(int left, int right, int top, int bottom, int x, int y) {
            return left <= x && x <= right && top <= y && y <= bottom;
        }

        /**
         * 列の札の枚数（最初の 0 まで）
         */
        private int columnCardCount(int column) {
            int count = 0;
            while (count < maxColumnCards && columns[column][count] != 0) {
                count++;
            }
            return count;
        }

        /**
         * 列の札の縦間隔。長い列は画面下端 220 に収まるよう詰める
         */
        private int columnStepY(int column) {
            int count = columnCardCount(column);
            int room = 220 - tableauY - cardHeight;
            if (count > 1 && (count - 1) * cardStepY > room) {
                return Math.max(4, room / (count - 1));
            }
            return cardStepY;
        }

        /**
         * 列の一番下の札が表向きか（0x100 は裏向き）
         */
        private boolean topCardFaceUp(int column) {
            int count = columnCardCount(column);
            return count > 0 && (columns[column][count - 1] & 0x100) == 0;
        }

        /**
         * カーソル位置の札を選ぶ。山札（20）は選択せずに 1 枚めくる
         */
        private void selectCard() {
            if (cursor != 20) {
                sourceColumn = cursor;
                redrawRequired = true;
                return;
            }
            if (stockCount > 0) {
                // The top stock card goes onto the discard pile, row 0 of columns.
                stockCount--;
                columns[0][roundInfo[1]] = stockCards[stockCount];
                stockCards[stockCount] = 0;
                roundInfo[1]++;
            } else if (roundInfo[0] < lastRound() && roundInfo[1] > 0) {
                // The discard pile turns over into the stock for the next round.
                while (roundInfo[1] > 0) {
                    roundInfo[1]--;
                    stockCards[stockCount] = columns[0][roundInfo[1]];
                    columns[0][roundInfo[1]] = 0;
                    stockCount++;
                }
                roundInfo[0]++;
            }
            redrawRequired = true;
        }

        /**
         * 選択中の札をカーソル位置へ移す
         */
        private void confirmSelection() {
            int target = cursor;
            if (30 <= target && target < 38) {
                moveToFoundation();
                return;
            }
            int from = sourceColumn;
            if (target == from || target < 0 || target >= columnCount || from < 0 || from >= columnCount) {
                return;
            }
            int count = columnCardCount(from);
            if (count == 0) {
                return;
            }
            int card = columns[from][count - 1];
            int depth = columnCardCount(target);
            // A card goes onto an empty column or onto a card one rank higher.
            if (depth == 0 || (columns[target][depth - 1] & 0xf) == (card & 0xf) + 1) {
                columns[target][depth] = card;
                columns[from][count - 1] = 0;
                onCardMoved();
            }
        }

        /**
         * 札が動いた後の処理：手数を数え、全ての組札が K まで揃えばクリア
         */
        private void onCardMoved() {
            drawCount++;
            boolean complete = true;
            for (int suit = 0; suit < 4; suit++) {
                if ((foundations[suit] & 0xf) != 13) {
                    complete = false;
                }
            }
            if (complete) {
                cleared = true;
                finished = true;
            }
            redrawRequired = true;
        }

        /**
         * 選ばれた札の数の合計が target になるか
         */
        private boolean matchesCards(int[] picked, int target) {
            int sum = 0;
            for (int i = 0; i < picked.length; i++) {
                sum += picked[i] & 0xf;
            }
            return sum == target;
        }

        private int currentSelection() {
            return selecting ? sourceColumn : cursor;
        }

        /**
         * カーソル番号を枠の番号に直す（40〜: 枠 0〜、それ以外は下一桁）
         */
        private int toIndex(int position) {
            return position >= 40 ? position - 40 : position % 10;
        }

        /**
         * 山札をめくり直せる最後の回（0 から数える）。囚われの女王は 2 回、他は 1 回リディールできる
         */
        private int lastRound() {
            return gameType == 86 ? 2 : 1;
        }

        /**
         * CPU の強さ
         */
        private int difficulty() {
            return level;
        }

        /**
         * CPU の待ち時間。お手つきが増えるほど短くなる
         */
        private int firstPhaseValue() {
            return Math.max(1, thresholds[1] - missCount);
        }

        private int roundValue(int round) {
            return Math.max(1, thresholds[0] + round - missCount);
        }

        private int defaultPhaseValue() {
            return Math.max(1, thresholds[0] - missCount);
        }

        /**
         * 片側（false: 自分、true: CPU）の出した枚数を 0 に戻す。自分側はお手つき回数も戻す
         */
        private void resetSide(boolean cpu) {
            scoreHistory[cpu ? 1 : 0] = 0;
            if (!cpu) {
                missCount = 0;
            }
        }

        private void playEffect(int sound) {
            playSound(sound, soundVolume);
        }

        private int slotColumnX(int slot) {
            return foundationX + foundationStepX * slot;
        }

        private int slotRowY() {
            return foundationY;
        }

        /**
         * 山札の札の裏（厚みの 1 枚分）を描く
         */
        private void drawCardEdge(int x, int y, int card) {
            drawCard(x, y, card | 0x100);
        }

        private void drawCardHighlighted(int x, int y, int card, int highlight) {
            // drawType 2 is the highlighted frame.
            startMove(x, y, card, highlight != 0 ? 2 : 0);
        }

        /**
         * 小さい文字を白（黒の縁取り付き）で描く
         */
        private void drawSmallText(String text, int x, int y) {
            int size = graphics.getFontSize();
            graphics.setFontSize(10);
            drawOutlinedText(text, x, y, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            graphics.setFontSize(size);
        }

        /**
         * 枠 8 つ・山札・捨て札の画面
         */
        private void drawMainScreen() {
            drawSlotCards();
            drawPile(0);
            drawPile(1);
            drawElapsedTime();
            drawCursor();
        }

        /**
         * 組札・場札・山札の画面
         */
        private void drawSubScreen() {
            drawFoundationSlots();
            for (int column = 0; column < columnCount; column++) {
                int x = tableauX + tableauStepX * column;
                int y = tableauY;
                int step = columnStepY(column);
                for (int row = 0; row < maxColumnCards && columns[column][row] != 0; row++) {
                    drawCard(x, y, columns[column][row]);
                    y += step;
                }
            }
            if (gameType == 64) {
                for (int index = 0; index < stockSize; index++) {
                    if (stockCards[index] != 0) {
                        drawCard(stockX + stockStepX * index, stockY, stockCards[index]);
                    }
                }
            } else if (stockCount > 0) {
                drawCardEdge(stockX, stockY, stockCards[stockCount - 1]);
            } else {
                drawCard(stockX, stockY, 112);
            }
            drawElapsedTime();
            drawCursor();
        }

        /**
         * 行の一覧を中央の枠に描く
         *
         * @param selected 強調する行（-1: なし）
         * @param enabled  行ごとの有効フラグ（null: 全て有効）
         */
        private void showMessageList(String[] lines, int selected, boolean[] enabled) {
            int width = maxTextWidth(lines) + 24;
            int height = lines.length * 16 + 12;
            int x = (240 - width) / 2;
            int y = (240 - height) / 2;
            drawPanel(x, y, width, height);
            drawMenuItems(lines, x + 12, y + 6, selected, enabled);
        }

        /**
         * 再描画が要るときだけ画面を描き直す
         */
        private void update() {
            if (!redrawRequired) {
                return;
            }
            redrawRequired = false;
            graphics.beginFrame();
            if (gameType == 84 || gameType == 85 || gameType == 86) {
                drawMainScreen();
            } else {
                drawSubScreen();
            }
            graphics.endFrame();
        }

        /**
         * モード別のソフトキー（0: なし、それ以外: メニュー）
         */
        private void setSoftKeys(int mode) {
            setMessage("", mode == 0 ? "" : "\uff92\uff86\uff6d\uff70");
        }

        /**
         * setSoftKeyLabel で決めたソフトキーを描く
         */
        private void applySoftKeys() {
            drawButtons();
        }
}
