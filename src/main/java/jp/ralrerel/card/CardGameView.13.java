package jp.ralrerel.card;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class CardGameView extends SurfaceView
        implements SurfaceHolder.Callback, Runnable {
    private int originX;
    private int originY;
    private int originY2;
    private boolean backRequested;
    private int boardTop;
    private boolean selecting;
    private int columnSpacing;
    private boolean layoutReady;
    private boolean exitRequested;
    private boolean confirmed;
    private boolean highlight;
    private int columnCount;
    private int colCount;
    private boolean hintShown;
    private int narrowCardWidth;
    private boolean exitPending;
    private int cardWidth;
    private int foundationX;
    private int boardHeight;
    private int foundationY;
    private int foundationStep;
    private int gameType;
    private int cardCount;
    private boolean dealing;
    private long lastTick;
    private int defaultState;
    private String inputText;
    private boolean allowFlip;
    private SpriteImage cardSprite2;
    private int animFrame;
    private SpriteImage auxPile;
    private int cursorCol4;
    private int textIndex;
    private int cursorRow2;
    private boolean autoMode;
    private boolean paused2;
    private int offsetY2;
    private int lastKey;
    private int animStep;
    private int activeColumn;
    private int pageIndex;
    private boolean backDown;
    private int stockCount;
    private int gridOffset;
    private int boardLeft;
    private int cardSpaceY;
    private long startMillis;
    private GameRenderer renderer;
    private int stockX;
    private int cardsLeft;
    private boolean highlightCard;
    private boolean consumed;
    private int stockY;
    private int level2;
    private boolean inMenu;
    private int bestMoves2;
    private boolean droppedOnSlot;
    private int[] cardCounts;
    private int[] stockCards;
    private int[][] tableau;
    final int[] cardTable;
    private int state;
    private int[] scores;
    private boolean[] faceDown2;
    private int[] bonusValues;
    private int[] buttonY2;
    private int[] buttonWidths;
    private int[] buttonHeights;
    private int[] buttonStates;
    private String[] labels3;
    private long[] timestamps;
    private String[] labels4;

    /** ヘルプ画面を表示する */
    private void showHelp6() {
        String line1;
        String line2;
        // Game type 31 uses the first pair of help texts, and every other type uses the second
        // pair.
        if (gameType == 31) {
            line1 = "[\u76ee\u6a19]\n\u5834\u672d\uff08\u753b\u9762\u306e\u672d\uff09\u3092\u30b9\u30fc\u30c8\u6bce\u306b2\u304b\u3089\n\u6570\u4e0a\u304c\u308a\u9806\u306b\u5de6\u304b\u3089\u53f3\u306b\u4e26\u3079\u308b\u3002\n\n[\u30eb\u30fc\u30eb]\n\u5834\u672d\u306b\u306f4\u3064\u306e\u7a7a\u304d\u304c\u3042\u308a\u3001\u305d\u306e\u7a7a\u304d\u306e\n\u5de6\u5074\u306e\u672d\u306b\u5bfe\u3057\u3066\u3001\u540c\u30b9\u30fc\u30c8\u6570\u4e0a\u304c\u308a\u306b\n\u306a\u308b\u3088\u3046\u306b\u5834\u672d\u3092\u79fb\u52d5\u53ef\u80fd\u3067\u3059\u3002\n\n\u79fb\u52d5\u53ef\u80fd\u306a\u5834\u672d\u304c\u306a\u304f\u306a\u3063\u305f\u5834\u5408\u306f\u3001\n\u30b7\u30e3\u30c3\u30d5\u30eb\u30925\u56de\u307e\u3067\u53ef\u80fd\u3067\u3059\u3002\n";
            line2 = "\u30b9\u30b3\u30a2\u306f\u4ee5\u4e0b\u306e\u4e21\u8005\u306e\u5408\u8a08\u3068\u306a\u308a\u307e\u3059\u3002\n\n\u25cf\u30b7\u30d5\u30c8\u3092\u631f\u3080\u3053\u3068\u306a\u304f\u5834\u672d\u306e\u4e26\u3073\u78ba\u5b9a\n\u3055\u305b\u308b\u3054\u3068\u3001\u305d\u308c\u305e\u308c\u306e\u78ba\u5b9a\u56de\u6570\u5206\u3002\n\u4f8b) 16\u56de\u78ba\u5b9a\u3055\u305b\u305f\u5834\u5408\n\u3000\u30001+2+3+4+,...,+16 = 136\u70b9\n\n\u25cf\u30af\u30ea\u30a2\u6642\u306b\u4f59\u3063\u305f\u30b7\u30d5\u30c8\u56de\u6570\u307e\u3067\u306e\u3001\n\u81ea\u7136\u6570\u306e\u5408\u8a08\u00d720\u306e\u5024\u3002\n\n\u4f8b) 2\u56de\u30b7\u30d5\u30c8\u304c\u4f59\u3063\u305f\u5834\u5408\n\u3000\u3000(1+2)x20 = 60\u70b9\n\n";
        } else {
            line1 = "[\u76ee\u6a19]\n\u5834\u672d\uff08\u753b\u9762\u306e\u672d\uff09\u3092\u30b9\u30fc\u30c8\u6bce\u306b2\u304b\u3089\n\u6570\u4e0a\u304c\u308a\u9806\u306b\u5de6\u304b\u3089\u53f3\u306b\u4e26\u3079\u308b\u3002\n\n\u30c0\u30b3\u30bf\u306f\u30e2\u30f3\u30bf\u30ca\u306e\u6d3e\u751f\u3067\u3001\u5834\u672d\u306e\n\u52d5\u304b\u3057\u65b9\u306f\u30e2\u30f3\u30bf\u30ca\u3068\u540c\u3058\u3067\u3059\u3002\n\n[\u30eb\u30fc\u30eb]\n\u30e2\u30f3\u30bf\u30ca\u3068\u306e\u9055\u3044\u3068\u3057\u3066\u3001\u79fb\u52d5\u53ef\u80fd\u306a\n\u5834\u672d\u304c\u306a\u304f\u306a\u3063\u305f\u5834\u5408\u306f\u3001\uff7c\uff6c\uff6f\uff8c\uff99\u30923\u56de\n\u307e\u3067\u53ef\u80fd\u3067\u3059\u3002\uff7c\uff6c\uff6f\uff8c\uff99\u306f\u3001\u78ba\u5b9a\u3057\u305f\u5834\u672d\n\u4ee5\u5916\u3092\u53f3\u306b\u8a70\u3081\u307e\u3059\u3002\n";
            line2 = "\u30b9\u30b3\u30a2\u306f\u4ee5\u4e0b\u306e\u4e21\u8005\u306e\u5408\u8a08\u3068\u306a\u308a\u307e\u3059\u3002\n\n\u25cf\u30b7\u30d5\u30c8\u3092\u631f\u3080\u3053\u3068\u306a\u304f\u5834\u672d\u306e\u4e26\u3073\u78ba\u5b9a\n\u3055\u305b\u308b\u3054\u3068\u3001\u305d\u308c\u305e\u308c\u306e\u78ba\u5b9a\u56de\u6570\u5206\u3002\n\u4f8b) 16\u56de\u78ba\u5b9a\u3055\u305b\u305f\u5834\u5408\n\u3000\u30001+2+3+4+,...,+16 = 136\u70b9\n\n\u25cf\u30af\u30ea\u30a2\u6642\u306b\u4f59\u3063\u305f\u30b7\u30d5\u30c8\u56de\u6570\u307e\u3067\u306e\u3001\n\u81ea\u7136\u6570\u306e\u5408\u8a08\u00d730\u306e\u5024\u3002\n\n\u4f8b) 2\u56de\u30b7\u30d5\u30c8\u304c\u4f59\u3063\u305f\u5834\u5408\n\u3000\u3000(1+2)x30 = 90\u70b9\n";
        }
        showRules(line1, line2);
    }

    /** スタックを描画する */
    private void drawStack() {
        // A value of 0 means no card is showing, and the placeholder image 112 is drawn instead.
        int top = pageIndex > 0
                ? stockCards[pageIndex - 1] : 0;
        if (top != 0) {
            boolean hl;
            // A selected waste card takes the selection highlight, and isPlayable is checked only
            // when it is not selected.
            if (selecting && activeColumn == 21) {
                hl = true;
            } else {
                hl = false;
            }
            highlightCard = hl;
            if (!hl) {
                highlight = isPlayable(top);
            }
            drawCardImage(cardWidth, boardHeight, top);
            // Both flags are reset right after the draw, so they affect only this card.
            highlightCard = false;
            highlight = false;
        } else {
            drawCardImage(cardWidth, boardHeight, 112);
        }
        int remaining = stockCount - pageIndex;
        if (remaining > 0) {
            int xx = stockX;
            int yy = stockY;
            // Worked example: 30 cards left gives 30 / 24 + 1 = 2 backs, each drawn 1 px left and
            // 2 px higher than the one before.
            int n = remaining / 24 + 1;
            for (int i = 0; i < n; i++) {
                int imgIdx = pageIndex >= stockCount
                        ? 112 : 256;
                drawCardImage(xx, yy, imgIdx);
                xx--;
                yy -= 2;
            }
        } else {
            drawCardImage(stockX, stockY, 112);
        }
    }

    /** 第4引数を0としてカードを描画する */
    private void drawSprite(int x, int y, int packed) {
        drawCardFrame(x, y, packed, 0);
    }

    /** ゲームを終了する */
    private void exitGame() {
        autoMode = false;
        exitPending = false;
        int s = state;
        // In states 0, 1 and -1 the game loop must finish first. If runGameLoop returns false, the
        // method returns before saving or changing the state.
        boolean wait = s == 0 || s == 1 || s == -1;
        if (wait && !backRequested) {
            exitPending = true;
        }
        if (wait && !runGameLoop()) {
            return;
        }
        startVibration(false);
        renderer.beginFrame();
        fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
        drawCenteredColored("終了処理中...", 80,
                Color.rgb(255, 255, 255));
        renderer.endFrame();
        // The short pause lets the progress screen show before the save. An interrupt during the
        // sleep is ignored.
        try { Thread.sleep(100); }
        catch (Exception e) { }
        saveGame2();
        renderer.beginFrame();
        renderer.setFontSize(12);
        // Worked example: bestMoves2 = 7 gives (12 % 10) * 2 = 4. The index is always even, 0 to
        // 18 when bestMoves2 + 5 is non-negative, so labels4 needs at least 19 entries. A negative
        // sum gives a negative index.
        textIndex = (bestMoves2 + 5) % 10 * 2;
        drawMenuItem(1, "ｱｸｾｽ");
        drawMenuItem(2, "");
        drawButtons();
        fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
        drawCenteredColored("アプリを終了しました", 80,
                Color.rgb(255, 255, 255));
        drawCenteredColored("ミニお知らせ", 120,
                Color.rgb(255, 255, 255));
        showDialog(labels4[textIndex], 150,
                Color.rgb(255, 255, 255));
        renderer.endFrame();
        // -4 is set only after the save and the final screen are drawn.
        state = -4;
        drawBorders();
    }

    /** 行位置を返す */
    private int rowPosition(int index, int total) {
        // Worked example: boardLeft = 10, cardSpaceY = 12 and total = 3 gives 46.
        return boardLeft + total * cardSpaceY;
    }

    /** タッチ位置にあるボタンの値を返す。なければ-1 */
    private int findHitTarget(int tx, int ty,
            boolean wide) {
        // Buttons react only in the default state with faceDown2[0] set. The arrays must hold at
        // least cardCount entries.
        if (state == defaultState && faceDown2[0]) {
            int i;
            for (i = 0; i < cardCount; i++) {
                // The tight pass runs over all buttons first, so a direct hit wins over a
                // neighbour's widened area. Within a pass the lowest index wins.
                if (bonusValues[i] - 4 <= tx
                        && tx <= bonusValues[i] + buttonWidths[i] + 4
                        && buttonY2[i] <= ty
                        && ty <= buttonY2[i]
                                + buttonHeights[i] + 2) {
                    return buttonStates[i];
                }
            }
            // The wide margins are 12 px on each side, 4 above and 6 below, against 4 px sideways
            // and 0 above and 2 below in the tight pass.
            if (wide) {
                for (i = 0; i < cardCount; i++) {
                    if (bonusValues[i] - 12 <= tx
                            && tx <= bonusValues[i]
                                    + buttonWidths[i] + 12
                            && buttonY2[i] - 4 <= ty
                            && ty <= buttonY2[i]
                                    + buttonHeights[i] + 6) {
                        return buttonStates[i];
                    }
                }
            }
        }
        return -1;
    }

    /** 残り時間を文字列に変換します */
    private String formatTimeLeft(int idx) {
        // A zero timestamp means no time is set and returns before any clock arithmetic.
        if (timestamps[idx] == 0) {
            return "0分";
        }
        // Adding one minute makes a partly elapsed minute count as a full one. With 3,720,000 ms
        // left, 3,780,000 / 60000 = 63 minutes, shown as 1 hour plus formatCounter(3, 2) minutes.
        long diff = timestamps[idx]
                - System.currentTimeMillis()
                + 60000L;
        // 負の値はその絶対値をそのまま時間として使う
        if (timestamps[idx] < 0) {
            // This value is used as it is, without the subtraction of the current time or the
            // extra minute.
            diff = -timestamps[idx];
        }
        long mins = diff / 60000L;
        long hours = mins / 60;
        if (hours >= 1) {
            return hours + "時間"
                    + formatCounter((int) (mins % 60), 2)
                    + "分";
        }
        return formatCounter((int) (mins % 60), 2) + "分";
    }

    /** ランクが2〜8以外の札が出るまで引き直す */
    private int buildRandomDeal(int deckIdx) {
        int packed;
        do {
            // Every draw is counted in cardCounts, including draws that are thrown away. The loop
            // ends only once pickRandomCard2 yields a card whose low four bits are outside 2 to 8.
            int idx = pickRandomCard(deckIdx);
            cardCounts[idx]++;
            packed = cardCode(idx);
        } while (1 < (packed & 0xF)
                && (packed & 0xF) < 9);
        return packed;
    }

    /** 指定列で目標行に最も近い札のある行を返す */
    private int findNearestRow(int col, int targetRow) {
        // An occupied target row is returned at once. Otherwise the nearest occupied row is
        // chosen, and ties go to the lower row because the comparison is strict. A column with no
        // cards returns 0.
        if (tableau[targetRow][col] != 0) {
            return targetRow;
        }
        int best = 0;
        int bestDist = 99;
        // colCount bounds the scan, so tableau needs at least colCount rows. initDefaults sets
        // this to 24.
        for (int r = 0; r < colCount; r++) {
            if (tableau[r][col] != 0) {
                int d = r - targetRow;
                if ((d > 0 ? d : -d) < bestDist) {
                    best = r;
                    bestDist = d > 0 ? d : -d;
                }
            }
        }
        return best;
    }

    /** 残り札がないかを判定する */
    private boolean isBoardEmpty2() {
        // In game type 24 the stock must also be used up before the board counts as empty.
        if (gameType == 24) {
            return countPlacedCards() == 0
                    && stockCount == 0;
        }
        return countPlacedCards() == 0;
    }

    /** キー入力を現在の状態とゲーム種別に応じて振り分ける */
    private void updateState(int keyCode) {
        // Both flags are cleared before dispatch, so only the handlers in this call can set them.
        exitRequested = false;
        confirmed = false;
        int s = state;
        // States 109 to 112 return without the per-game handler. State 106 returns only when
        // handleKey consumes the key. States 103, 107 and 108 also go on to the game-type
        // dispatch.
        if (s != 103) {
            switch (s) {
            case 106:
                if (handleGameMenuKey(keyCode)) {
                    return;
                }
                break;
            case 107:
                handleMenuKey(keyCode);
                break;
            case 108:
                applyCommand(keyCode);
                break;
            case 109:
                handleNumberInput(keyCode);
                return;
            case 110:
                handleKeyAction(keyCode);
                return;
            case 111:
                handleMenuKey4(keyCode);
                return;
            case 112:
                handleKeyAction4(keyCode);
                return;
            }
        } else {
            handleKey2(keyCode);
        }
        // Game types not listed here get no per-game handling.
        switch (gameType) {
        case 0:
        case 1:
        case 2:
            onSelectAction(keyCode);
            break;
        case 3:
        case 4:
        case 5:
        case 6:
            handleKeyAction3(keyCode);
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
            onBackAction(keyCode);
            break;
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
            handleKeyInGame(keyCode);
            break;
        case 29:
            handlePress(keyCode);
            break;
        case 30:
            dispatchKeyUp(keyCode);
            break;
        case 31:
        case 32:
            dispatchDirection(keyCode);
            break;
        case 33:
        case 56:
        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
            handleSelection(keyCode);
            break;
        case 34:
            handleInputMode(keyCode);
            break;
        case 35:
        case 36:
            handlePlayKey(keyCode);
            break;
        case 37:
        case 67:
            handleTapCommand(keyCode);
            break;
        case 38:
            handleKeyForScreen(keyCode);
            break;
        case 39:
            handleMenuAction(keyCode);
            break;
        case 40:
        case 65:
        case 66:
            onMenuKey(keyCode);
            break;
        case 41:
        case 42:
        case 54:
        case 55:
            handleKeyIfActive(keyCode);
            break;
        case 43:
            handleSelectKey(keyCode);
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
            handleKey14(keyCode);
            break;
        case 71:
            onKey(keyCode);
            break;
        case 72:
        case 73:
        case 74:
            onSelectKey(keyCode);
            break;
        case 75:
        case 76:
        case 77:
            dispatchChoice(keyCode);
            break;
        case 81:
            onTapRight(keyCode);
            break;
        case 82:
            handleCommand2(keyCode);
            break;
        case 83:
            handleMenuKey3(keyCode);
            break;
        case 84:
        case 85:
        case 86:
            onTapLeft(keyCode);
            break;
        case 87:
        case 88:
            pressKey(keyCode);
            break;
        case 93:
            dispatchKeyDown(keyCode);
            break;
        }
        if (keyCode == 9) {
            dealing = true;
        }
        // A game-type handler can ask for an exit. This restarts the 106 sequence from step 0
        // unless the state is already 106 or 108.
        if (exitRequested) {
            int s2 = state;
            if (s2 != 106 && s2 != 108) {
                animStep = 0;
                startMillis = 0;
                dealing = true;
                state = 106;
            }
        }
        // The state is read after the handlers run, so a handler's change of state counts here.
        if (confirmed && state == 103) {
            dealing = true;
        }
    }

    /** 盤面カーソルのキー操作を処理する */
    private void handleKey12(int keyCode) {
        // Key 6 sets consumed, and the next key redraws the tableau once before it is handled.
        if (consumed) {
            consumed = false;
            drawTableau();
        }
        switch (keyCode) {
        case 1: {
            boolean action = false;
            if (inMenu) {
                inMenu = false;
                selecting = false;
                clearSlot(3);
                if (tryAdvanceStack()) {
                    cardsLeft--;
                    drawTableau();
                    resolveChains();
                }
            } else if (cursorCol4 != -1) {
                // A foundation column is targeted, so this case breaks to the redraw at the end
                // instead of returning.
                if (selecting && tryFoundationMoveAlt()) {
                    cardsLeft--;
                    resolveChains();
                }
                break;
            } else {
                if (selecting) {
                    commitMoveToTableau();
                } else if (columnSize(cursorRow2) > 0) {
                    activeColumn = cursorRow2;
                    selecting = true;
                    layoutCards();
                    action = true;
                } else {
                    action = false;
                }
                if (action) {
                    clearSlot(2);
                    startTimer(2);
                    inMenu = true;
                }
            }
            return;
        }
        case 2: {
            int col;
            if (cursorCol4 != -1) {
                col = cursorCol4;
                cursorCol4 = col > 0 ? col - 1 : 3;
            } else {
                col = cursorRow2;
                // Rows 0 to 7 move in steps of 2 and wrap: 0 goes to 6 and 1 goes to 7, which
                // keeps the row's even or odd parity.
                cursorRow2 = col < 2 ? col + 6 : col - 2;
                inMenu = false;
            }
            return;
        }
        case 3: {
            int col;
            if (cursorCol4 != -1) {
                col = cursorCol4;
                cursorCol4 = col < 3 ? col + 1 : 0;
            } else {
                col = cursorRow2;
                // The wrap keeps parity the other way: 6 goes to 0 and 7 goes to 1.
                cursorRow2 = col >= 6 ? col - 6 : col + 2;
                inMenu = false;
            }
            return;
        }
        case 4:
            // While a card is held, an odd row jumps to foundation column row / 2. From a
            // foundation column the cursor returns to row column * 2. Otherwise the key toggles
            // between the paired rows.
            if (selecting && cursorCol4 == -1
                    && cursorRow2 % 2 == 1) {
                cursorCol4 = cursorRow2 / 2;
                return;
            }
            if (cursorCol4 != -1) {
                cursorRow2 = cursorCol4 * 2;
                cursorCol4 = -1;
                return;
            }
            if (cursorRow2 % 2 == 0) {
                cursorRow2++;
            } else {
                cursorRow2--;
            }
            inMenu = false;
            return;
        case 5:
            // This mirrors key 4 for even rows, and the cursor returns to row column * 2 + 1.
            if (selecting && cursorCol4 == -1
                    && cursorRow2 % 2 == 0) {
                cursorCol4 = cursorRow2 / 2;
                return;
            }
            if (cursorCol4 != -1) {
                cursorRow2 = cursorCol4 * 2 + 1;
                cursorCol4 = -1;
                return;
            }
            if (cursorRow2 % 2 == 0) {
                cursorRow2++;
            } else {
                cursorRow2--;
            }
            inMenu = false;
            return;
        case 6:
            consumed = true;
            break;
        default:
            return;
        }
        drawTableau();
    }

    /** タッチ処理を行う */
    private void handleTouch(int x, int y) {
        // checkGameOver takes priority, and handleNetworkEvent runs only when checkGameOver
        // returns false.
        if (checkGameOver(x, y)) {
            return;
        }
        handleNetworkEvent(x, y);
    }

    /** 盤面レイアウトの初期値を設定する */
    private void initDefaults() {
        setCursorType(4);
        originX = 104;
        originY = 4;
        originY2 = 42;
        columnCount = 8;
        colCount = 24;
        columnSpacing = 29;
        narrowCardWidth = 14;
        foundationX = 4;
        foundationY = 4;
        foundationStep = 29;
        // layoutReady is set only after every layout value is assigned.
        layoutReady = true;
    }

    /** 終了画面（-4）ではタイマーと離したキーの通知を捨てる。押したキーと再描画は通す。 */
    private boolean checkGameOver(int kind, int param) {
        return state == -4 && (kind == 1 || kind == 2);
    }

    /** 選択中の列の一番手前の札を、カーソル位置の列へ移す。数が1つ下なら色・スートを問わない */
    private void commitMoveToTableau() {
        selecting = false;
        int target = cursorRow2;
        if (target != activeColumn) {
            int card = topCardIn(activeColumn);
            int top = topCardIn(target);
            if (card != 0 && (top == 0 || (top & 0xf) == (card & 0xf) + 1)) {
                tableau[target][columnSize(target)] = card;
                tableau[activeColumn][columnSize(activeColumn) - 1] = 0;
                resolveChains();
            }
        }
        drawTableau();
    }

    /** 三葉のクローバー・砦のキー操作（プレー中のみ） */
    private void dispatchChoice(int keyCode) {
        if (state == 103) {
            handleKey12(keyCode);
        }
    }

    /** モンタナ・ダコタのキー操作（プレー中のみ） */
    private void dispatchDirection(int keyCode) {
        if (state == 103) {
            handleMenuKey2(keyCode);
        }
    }

    /** 場札を描き直して画面に出す */
    private void drawTableau() {
        drawAllCards2();
        renderer.beginFrame();
        renderer.drawImage(backBuffer4, 0, 0);
        renderer.endFrame();
    }

    /** カップル・モンテカルロのキー操作（プレー中のみ） */
    private void handleKeyIfActive(int keyCode) {
        if (state == 103) {
            handleKey(keyCode);
        }
    }

    /** ゲームスレッドの通知：0 キーを押した、1 キーを離した、2 タイマー、3 再描画 */
    private void handleNetworkEvent(int kind, int param) {
        switch (kind) {
        case 0:
            handleInput2(param);
            break;
        case 1:
            releaseInput(param);
            dispatchRelease(param);
            break;
        case 2:
            tick(param);
            break;
        case 3:
            drawState();
            break;
        }
    }

    /** キャンフィールドのキー操作 */
    private void handlePlayKey(int keyCode) {
        onPlayInput(keyCode);
    }

    /** 篭城のキー操作（プレー中のみ） */
    private void handlePress(int keyCode) {
        if (state == 103) {
            handleKey11(keyCode);
        }
    }

    /** 計算・蛍の光・仰げば尊し・大地讃頌・自然淘汰のキー操作（プレー中のみ） */
    private void handleSelection(int keyCode) {
        if (state == 103) {
            handleInput(keyCode);
        }
    }

    /** スパイダー・センテのキー操作（プレー中のみ） */
    private void onBackAction(int keyCode) {
        if (state == 103) {
            handleKey(keyCode);
        }
    }

    /** vs スピードのキー操作（プレー中のみ） */
    private void onKey(int keyCode) {
        if (state == 103) {
            handleCommandAction(keyCode);
        }
    }

    /** 四葉のクローバー・テンのキー操作（プレー中のみ） */
    private void onMenuKey(int keyCode) {
        if (state == 103) {
            handleCommand4(keyCode);
        }
    }

    /** トライピークスのキー操作（プレー中のみ） */
    private void onSelectAction(int keyCode) {
        if (state == 103) {
            handleKey(keyCode);
        }
    }

    /** vs 神経衰弱のキー操作（プレー中のみ） */
    private void onSelectKey(int keyCode) {
        if (state == 103) {
            handleInput3(keyCode);
        }
    }

    /** 選択中の列の一番手前の札を、同じスートで1つ上になる台座へ移す */
    private boolean tryAdvanceStack() {
        int card = topCardIn(activeColumn);
        for (int f = 0; f < 4; f++) {
            if (fitsFoundation(f, card)) {
                foundationTops[f] = card;
                tableau[activeColumn][columnSize(activeColumn) - 1] = 0;
                return true;
            }
        }
        return false;
    }

    /** 選択中の列の一番手前の札を、カーソルのある台座（cursorCol4）へ移す */
    private boolean tryFoundationMoveAlt() {
        int card = topCardIn(activeColumn);
        selecting = false;
        if (!fitsFoundation(cursorCol4, card)) {
            return false;
        }
        foundationTops[cursorCol4] = card;
        tableau[activeColumn][columnSize(activeColumn) - 1] = 0;
        return true;
    }

    /** 列の一番手前の札。空なら0 */
    private int topCardIn(int column) {
        int count = columnSize(column);
        return count > 0 ? tableau[column][count - 1] : 0;
    }

    /** 台座fに札を置けるか：空（0か112）ならA、そうでなければ同じスートで1つ上 */
    private boolean fitsFoundation(int f, int card) {
        if (card == 0 || (card & 0x100) != 0) {
            return false;
        }
        int top = foundationTops[f];
        if (top == 0 || top == 112) {
            return (card & 0xf) == 1;
        }
        return top + 1 == card;
    }
}
