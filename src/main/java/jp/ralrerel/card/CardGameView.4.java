package jp.ralrerel.card;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class CardGameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private int focusState;
    private int menuOffset;
    private int elapsedMillis;
    private int reserveCount;
    private int eventCode;
    private int slotOriginX;
    private boolean animating;
    private int frameCount;
    private int slotDepthStep;
    private boolean selecting;
    private boolean paused;
    private int slotSpacing;
    private boolean clampToBounds;
    private boolean iconVisible;
    private int attemptLimit;
    private boolean altLayoutA;
    private boolean autoPlaying;
    private boolean hasSelection;
    private int columnCount;
    private int frameDelay;
    private boolean altLayoutB;
    private boolean animating4;
    private int colCount;
    private boolean isFirstRun;
    private boolean helpShown;
    private int menuSelection;
    private int firstRankCode;
    private int bounce;
    private int scoreD;
    private boolean redrawRequested;
    private boolean resumePending;
    private int repeatDelay;
    private int scrollOffset;
    private int animState;
    private boolean touchDown;
    private int gameType;
    private int comboCount;
    private boolean titleShown;
    private long touchTime;
    private int pageTop;
    private int cellHeight;
    private long updateTime;
    private int currentCardId;
    private int cursorCol;
    SpriteImage backgroundImage;
    private int cursorRow;
    private SpriteImage bannerImage;
    private int selectedCol;
    private int selectedRow;
    private int cardIndex;
    private int dealCount;
    SpriteImage frameImage;
    private int dialogCooldown;
    private boolean flagSaved;
    private boolean hintVisible;
    private int messageLine;
    private int messageTimer;
    private int scoreTimer;
    private int menuTop;
    private boolean inputLocked;
    private SpriteImage overlayImage;
    private int dragOffset;
    private int viewWidth;
    private long lastFrameTime;
    SpriteImage arrowImage;
    private boolean hasSavedState;
    private int pageCounter;
    private int sceneId;
    private int stockCount;
    private boolean autoPlay7;
    private int cardHeight2;
    private boolean soundEnabled;
    private boolean resultShown;
    private int scoreValue;
    private long startTime;
    private boolean shuffled;
    private boolean bestShown;
    private GameRenderer renderer;
    private boolean fadeState;
    private SpriteImage cardSheetImage;
    private int cachedRank;
    private boolean highlightedCard;
    private int bonusScore2;
    private boolean inDrag;
    private boolean droppedOnSlot;
    SpriteImage backBuffer4;
    private int[] counters;
    private int[][] board;
    private int[] stockCards;
    private int[][] tableau;
    private boolean[][] faceDown;
    private int[] deckOrder;
    final int[] cardCodes;
    final String[][] labels2;
    private final String[] menuLabels;
    private int state;
    private int[] rankScores;
    private int[] itemOffsets;
    private StringBuffer logBuffer;
    private boolean[] faceDown2;
    private boolean[] cancelled2;
    private boolean[] touchMoved;
    private boolean[] buttonEnabled;
    private int[] blockedTypes;
    private int[] startX;
    private int[] anchorX;
    private int[] anchorY;
    private int[] startY;
    private int[] rewindStock;

    /** 項目の一覧を枠付きで描画し、選択中の項目を強調する */
    private void drawItemList(String[] items, int x, int y, int focusIndex, boolean[] enable, int iconListBase) {
        int length = items.length;
        // All items share one label width, measured from the whole list, so the focus box in the
        // default layout is equally wide on every row.
        openDialog(x + 20, y + 7, maxTextWidth(items), getCardHeight(), length, true, state != 0 || paused, true);
        for (int count = 0; count < length; count++) {
            int offset = scaleFor(6);
            if (altLayoutA || altLayoutB) {
                fillRect(x + 6, y + 6, viewWidth - 12, 26, Color.rgb(51, 51, 51));
            }
            // A null enable array draws every item as enabled.
            if (enable != null && !enable[count]) {
                drawListItem(items[count], x + 36 - 12, y + offset + 7, false);
            } else {
                drawListItem(items[count], x + 36 - 12, y + offset + 7, true);
            }
            if (count == focusIndex) {
                drawIconAt(x + 10 + iconListBase, y + offset + 7);
            }

            if (getFocusIndex() == count) {
                int boxX;
                int boxY;
                int boxWidth;
                int boxHeight;
                // The default layout boxes only the label. The alternate layouts box a fixed
                // full-width band 26 pixels tall.
                if (!altLayoutA && !altLayoutB) {
                    boxX = x + 36 - 12 - 2;
                    boxY = y + offset + 7 - 1;
                    boxWidth = maxTextWidth(items) + 4;
                    boxHeight = renderer.getFontSize() + 2;
                } else {
                    boxX = x + 6;
                    boxY = y + 6;
                    boxWidth = viewWidth - 12;
                    boxHeight = 26;
                }
                // The focus box and its text are drawn after the item, so they cover the normal
                // rendering.
                fillRect(boxX, boxY, boxWidth, boxHeight, Color.rgb(255, 255, 0));
                drawTextAt(items[count], x + 36 - 12, offset + y + 7, Color.rgb(0, 0, 0));
            }
            // Each item advances by the card height, so offsets only line up while getCardHeight
            // stays constant during the loop.
            y += getCardHeight();
        }
        hasSavedState = false;
    }

    private void drawSettingsRow(int row, int col, boolean highlight) {
        GameRenderer g = renderer;
        // Drawing goes into backBuffer4 until the saved renderer is restored at the end. Any new
        // return in between would leave the swap in place.
        renderer = new GameRenderer(backBuffer4);
        if (row == 0 && col == 1) {
            // The highlight flag is on only for this one card draw and is cleared right after.
            highlightedCard = highlight;
            if (stockCount > 0) {
                // Stock is paged in groups of 3, or 2 for game type 35. For example, with
                // pageCounter 2 and stockCount 3 outside type 35, the index is 3 + 2 = 5 and x is
                // 2 * 18 + 8 = 44.
                setMode((stockCount - 1) * 18 + 8, 66, stockCards[(pageCounter - 1) * (gameType != 35 ? 3 : 2) + stockCount - 1], 0);
            } else if (currentStockCard() != 0) {
                setMode(8, 66, currentStockCard(), 0);
            }
            highlightedCard = false;
        } else if (row == 0 && col == 2) {
            highlightedCard = highlight;
            setMode(selectedCol, selectedRow, peekStack(), 1);
            drawHighlightText("\u6b8b" + formatCounter(counters[16], 2), selectedCol + 4, selectedRow + cardHeight2 + 4);
            highlightedCard = false;
        } else {
            drawColumn(row - 1, !highlight ? 1 : 2);
        }
        renderer = g;
    }

    /** Outlined text centred on x. */
    private void drawCenteredText(String text, int x, int y, int foreground, int background) {
        drawOutlinedText(text, x - measureText2(text) / 2, y, foreground, background);
    }

    private void drawOptionsScreen() {
        drawBackBuffer();
        drawTitle("\u30aa\u30d7\u30b7\u30e7\u30f3", 12);
        // The last argument is the row index 0 to 4. The rows must keep this order to stay aligned
        // with the focus.
        drawMenuRow("\u97f3\u697d\u97f3\u91cf", formatCounter(comboCount, 4),
                "\u97f3\u697d\u3092\u9cf4\u3089\u3059\u304b\u3068\u3001\u9cf4\u3089\u3059\u5834\u5408\u306e\u97f3\u91cf\u306e\u8a2d\u5b9a\u3067\u3059\u3002",
                0);
        drawMenuRow("\u52b9\u679c\u97f3\u97f3\u91cf", formatCounter(cellHeight, 4),
                "\u52b9\u679c\u97f3\u3092\u9cf4\u3089\u3059\u304b\u3068\u3001\u9cf4\u3089\u3059\u5834\u5408\u306e\u97f3\u91cf\u306e\u8a2d\u5b9a\u3067\u3059\u3002",
                1);
        drawMenuRow("\u66f2\u30bf\u30a4\u30d7", bgmTitle(),
                "\u97f3\u697d\u3092\u9cf4\u3089\u3059\u5834\u5408\u306b\u3069\u306e\u66f2\u3092\u9cf4\u3089\u3059\u304b\u306e\u8a2d\u5b9a\u3067\u3059\u3002",
                2);
        drawMenuRow("\u80cc\u666f\u30bf\u30a4\u30d7", backColorName(),
                "\u80cc\u666f\u306e\u30bf\u30a4\u30d7\u3067\u3059\u3002\u597d\u307f\u306b\u5fdc\u3058\u3066\u5909\u66f4\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
                3);
        drawMenuRow("\u30ad\u30fc\u30ea\u30d4\u30fc\u30c8\u901f\u5ea6", speedLabel(),
                "\u65b9\u5411\u30ad\u30fc\u3092\u62bc\u3057\u7d9a\u3051\u305f\u6642\u306e\u30ea\u30d4\u30fc\u30c8\u901f\u5ea6\u8a2d\u5b9a\u3067\u3059\u3002\u5927\u304d\u3044\u65b9\u304c\u65e9\u304f\u52d5\u304d\u307e\u3059\u3002\u521d\u671f\u5024\u306f\u300c5\u300d\u3067\u3059\u3002",
                4);
    }

    /** ルール説明の表示 */
    private void drawHelpScreen() {
        showRules("[\u76ee\u6a19]\n\u5168\u3066\u306e\u672d\u3092\u53f0\u5ea7\u306b\u79fb\u52d5\u3055\u305b\u308b\u3002\n\n[\u30eb\u30fc\u30eb]\n\u53f3\u5074\u306e\u672d\u3092\u5834\u672d\u3001\u5de6\u4e0a\u5074\u306e\u672d\u3092\u5c71\u672d\u3001\n\u5de6\u4e0b\u5074\u306e\u672d\u3092\u4e88\u5099\u672d\u3068\u547c\u3073\u307e\u3059\u3002\n\n\u305d\u308c\u305e\u308c\u306e\u672d\u306f\u3001\u53f0\u5ea7\u306b\u66f8\u304b\u308c\u3066\u3044\u308b\n\u6570\u5b57\u306e\u3082\u306e\u3001\u307e\u305f\u306f\u53f0\u5ea7\u3088\u308a\u540c\u3058\u30b9\u30fc\u30c8\n\u3067\u6570\u4e0a\u304c\u308a\u306b\u306a\u308b\u3088\u3046\u306b\u53f0\u5ea7\u306b\u79fb\u52d5\u53ef\u80fd\n\u3067\u3059\u3002K\u306b\u306fA\u304c\u7e4b\u304c\u308a\u307e\u3059\u3002\n\n",
                "\u5834\u672d\u3078\u306f\u3001\u9ed2\u8d64\u4ea4\u4e92\u304b\u3064\u6570\u4e0b\u304c\u308a\u306b\u306a\u308b\n\u3088\u3046\u306b\u3001\u4ed6\u306e\u5834\u672d\uff08\u5217\u4e38\u3054\u3068\uff09\u3001\u5c71\u672d\u3001\n\u4e88\u5099\u672d\u304b\u3089\u79fb\u52d5\u53ef\u80fd\u3067\u3059\u3002\n\n\u5834\u672d\u304c\u306a\u304f\u306a\u3063\u305f\u5834\u5408\u306f\u3001\u4e88\u5099\u672d\u3088\u308a\n\u81ea\u52d5\u7684\u306b\u672d\u304c\u79fb\u52d5\u3057\u307e\u3059\u3002\u4e88\u5099\u672d\u304c\u306a\u304f\n\u306a\u3063\u305f\u5834\u5408\u306f\u3001\u5c71\u672d\u3084\u5834\u672d\u304b\u3089\u306e\u79fb\u52d5\u3082\n\u53ef\u80fd\u3067\u3059\u3002\n\n\u5c71\u672d\u306f2\u679a\u307e\u305f\u306f3\u679a\u5358\u4f4d\u3067\u3081\u304f\u308b\u3053\u3068\u304c\n\u53ef\u80fd\u3067\u3059\u3002\n");
    }

    private void drawRankingScreen() {
        String title = labels2[cardCodes[cardIndex]][0];

        drawBackBuffer();

        boolean showMark = sceneId != 103;
        if (currentCardId < 105) {
            drawMessage(getCardCost(currentCardId) > 0 ? labels2[cardCodes[cardIndex]][0] + "\uff08\u901f\u3055\uff09" : labels2[cardCodes[cardIndex]][0], 12, showMark);
        } else {
            drawTitle(labels2[cardCodes[cardIndex]][0] + "\uff08\u30b9\u30b3\u30a2\uff09", 12);
        }

        renderer.setColor(Color.rgb(255, 255, 255));
        drawMultilineText("1\u4f4d", 40, 38);
        drawValueAt(lookupLabel(currentCardId, 0), 200, 38);
        drawMultilineText("2\u4f4d", 40, 54);
        drawValueAt(lookupLabel(currentCardId, 1), 200, 54);
        drawMultilineText("3\u4f4d", 40, 70);
        drawValueAt(lookupLabel(currentCardId, 2), 200, 70);
        drawMultilineText("4\u4f4d", 40, 86);
        drawValueAt(lookupLabel(currentCardId, 3), 200, 86);
        drawMultilineText("5\u4f4d", 40, 102);
        drawValueAt(lookupLabel(currentCardId, 4), 200, 102);

        // Ids of 105 and above are ranked by score and use bonusScore2. Lower ids use cachedRank.
        int highlight_score_or_time = currentCardId >= 105 ? bonusScore2 : cachedRank;
        switch (state) {
            case 5: {
                if (bestShown) {
                    int color_index;
                    int color_desc;
                    String message;

                    if (fadeState) {
                        color_index = Color.rgb(255, 255, 255);
                        color_desc = Color.rgb(0, 0, 0);
                        message = "\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0\u767b\u9332\u53ef\u80fd";
                    } else {
                        color_index = Color.rgb(255, 255, 255);
                        color_desc = Color.rgb(0, 0, 0);
                        message = "\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0\u898b\u308c\u307e\u3059";
                    }
                    drawCenteredLabel(message, 142, color_index, color_desc);

                    // 今回の記録が5位以内に入った場合はその行を強調する
                    int pos_index = highlight_score_or_time - 1;
                    // A row is highlighted only for ranks 1 to 5 and only when cardIndex equals
                    // dialogCooldown.
                    if (1 <= highlight_score_or_time && highlight_score_or_time <= 5 && cardIndex == dialogCooldown) {
                        String text = highlight_score_or_time + "\u4f4d";
                        int color_index2 = Color.rgb(255, 255, 0);
                        int color_desc2 = Color.rgb(0, 0, 0);
                        // Rows start at y 38 and are 16 apart, so rank 3 gives 2 * 16 + 38 = 70,
                        // which matches the list above.
                        int y = pos_index * 16 + 38;

                        drawOutlinedText(text, 40, y, color_index2, color_desc2);
                        drawCenteredText(lookupLabel(currentCardId, pos_index), 200, y, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                        drawCenteredColored("\u30e9\u30f3\u30ad\u30f3\u30b0IN!", 128, Color.rgb(255, 0, 0));
                    }
                }
                // This runs in state 5 whether or not bestShown is set.
                drawButtons();
                break;
            }

            case 7: {
                // 通信失敗
                if (animState == -1) {
                    drawCenteredColored("\u30a8\u30e9\u30fc", 138, Color.rgb(255, 0, 0));
                    drawWrappedText("\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\u96fb\u6ce2\u30fb\u901a\u4fe1\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u3066\u4e0b\u3055\u3044\u3002\uff8a\uff9e\uff70\uff7c\uff9e\uff6e\uff9d\uff71\uff6f\uff8c\uff9f\u304c\u5fc5\u8981\u306a\u53ef\u80fd\u6027\u304c\u3042\u308a\u307e\u3059\u3002\n",
                            160, Color.rgb(255, 255, 255), 196);
                    break;
                }

                // 取得情報表示
                if (animState == 1) {
                    drawCenteredColored("\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0", 118, Color.rgb(255, 255, 255));
                    drawCenteredText3(new StringBuilder().append(attemptLimit).append("\u4f4d").append(isFirstRun ? "\u4ee5\u4e0b" : "")
                            .append("\u3067\u3059").toString(), 136);
                    drawCenteredText3("\u6700\u65b0100\u4eba\u4e2d" + frameDelay + "\u4f4d", 220);
                } else {
                    drawCenteredColored("\u30cd\u30c3\u30c8\u30e9\u30f3\u30ad\u30f3\u30b0", 132, Color.rgb(255, 255, 255));
                }

                drawMultilineText("1\u4f4d", 40, 152);
                drawValueAt(formatScore(currentCardId, firstRankCode), 200, 152);
                drawMultilineText("2\u4f4d", 40, 168);
                drawValueAt(formatScore(currentCardId, bounce), 200, 168);
                drawMultilineText("3\u4f4d", 40, 184);
                drawValueAt(formatScore(currentCardId, scoreD), 200, 184);
                drawCenteredText3("\u767b\u9332\u8005\u6570 " + menuSelection + "\u4eba", 206);

                if (animState == 1 && bestShown) {
                    // Only ranks 1 to 3 have rows here. Any other attemptLimit leaves the rows
                    // unhighlighted.
                    switch (attemptLimit) {
                        case 1: {
                            drawOutlinedText("1\u4f4d", 40, 152, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                            drawCenteredText(formatScore(currentCardId, firstRankCode), 200, 152, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                            break;
                        }
                        case 2: {
                            drawOutlinedText("2\u4f4d", 40, 168, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                            drawCenteredText(formatScore(currentCardId, bounce), 200, 168, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                            break;
                        }
                        case 3: {
                            drawOutlinedText("3\u4f4d", 40, 184, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                            drawCenteredText(formatScore(currentCardId, scoreD), 200, 184, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
                            break;
                        }
                    }
                }

                break;
            }
        }
    }

    /** 経過時間の表示。ゲームの種類ごとに表示位置が異なる */
    private void drawStatusLine() {
        switch (gameType) {
            case 62:
            case 63:
                // Seconds are truncated, so 59999 ms shows as 59.
                drawCenteredText2(formatTime(elapsedMillis / 1000), 4, 4);
                break;

            case 68:
            case 69:
            case 70:
                drawCenteredText2(formatTime(elapsedMillis / 1000), 168, 4);
                break;

            default:
                if (51 <= gameType && gameType <= 53 || 89 <= gameType && gameType <= 92) {
                    drawCenteredText2(formatTime(elapsedMillis / 1000), 4, 222);
                } else {
                    drawCenteredText2(formatTime(elapsedMillis / 1000), 168, 3);
                }
                break;
        }

        // Game types 78 to 80 also show the stock count over the background image.
        if (gameType == 78 || gameType == 79 || gameType == 80) {
            renderer.drawImage(backgroundImage, 4, 4);
            drawCenteredText2("" + stockCount, 56, 3);
        }
    }

    /**
     * 盤面の札を全て集め、使われていた列に3枚ずつ、残りを4段目に1枚ずつ配り直す。
     */
    private void dealCards3() {
        // The pool holds at most 52 cards, so the tableau must never contain more than 52 nonzero
        // entries.
        int[] pool = new int[52];
        boolean[] used = new boolean[52];
        int columns_used = 0;
        int total_cards = 0;

        for (int r = 0; r < colCount; r++) {
            // Only entries whose first slot is filled count as used, and only those get cards
            // back.
            if (tableau[r][0] != 0) {
                columns_used++;
            }
            for (int c = 0; c < columnCount; c++) {
                int card = tableau[r][c];
                if (card != 0) {
                    pool[total_cards++] = card;
                }
            }
        }

        for (int r = 0; r < colCount; r++) {
            for (int c = 0; c < columnCount; c++) {
                tableau[r][c] = 0;
            }
        }

        autoPlay7 = false;

        int index = total_cards;
        outer_loop:
        for (int r = 0; r < columns_used; r++) {
            for (int c = 0; c < 3; c++) {
                int random_pick;
                // This retries until it hits an unused pool index. It always ends because index
                // still counts at least one unused card whenever a pick is made.
                do {
                    random_pick = randomBelow2(total_cards);
                } while (used[random_pick]);

                used[random_pick] = true;
                tableau[r][c] = pool[random_pick];

                // Redrawing after every placed card animates the deal one card at a time.
                drawAllCards2();
                tryFinish();
                drawBoard5();
                consumeRedraw();

                if (--index <= 0) {
                    break outer_loop;
                }
            }
        }

        // Leftover cards go one each into slot 3 in order. For example, 5 used entries and 17
        // cards give 15 cards in slots 0 to 2, then slot 3 of entries 0 and 1.
        for (int r = 0; r < columns_used; r++) {
            if (index <= 0) break;
            int random_pick;
            do {
                random_pick = randomBelow2(total_cards);
            } while (used[random_pick]);

            used[random_pick] = true;
            tableau[r][3] = pool[random_pick];

            drawAllCards2();
            tryFinish();
            drawBoard5();
            consumeRedraw();

            if (--index <= 0) {
                break;
            }
        }

        selecting = false;
        // This lowers counters[0] once per redeal. isSolved treats counters[0..3] all being -1 as
        // a special case.
        counters[0]--;
        drawAllCards2();
        autoCollectToFoundation();
    }

    private int computeSlotX(int slot, int depth) {
        if (gameType == 26) {
            // Game type 26 ignores slotOriginX and starts at 4. For example, with an origin of 10,
            // depth 2, step 3, slot 1 and spacing 30, x is 10 - 6 + 30 = 34.
            return 4 - depth * slotDepthStep + slot * slotSpacing;
        }
        return slotOriginX - depth * slotDepthStep + slot * slotSpacing;
    }

    /**
     * 盤面上のカード枚数を数える。
     */
    private int countPlacedCards() {
        int count = 0;
        for (int r = 0; r < colCount; r++) {
            for (int c = 0; c < columnCount; c++) {
                if (tableau[r][c] != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /** 通し番号を札の値に変換する（上位4ビットがスート、下位4ビットが数） */
    private int toCardCode(int position) {
        int suit;
        int rank;

        if (gameType != 65 && gameType != 66) {
            // Shift binds looser than addition, so this is (position / 12 + 1) << 4. With 12 ranks
            // per suit, position 25 gives suit 0x30 and rank 25 % 12 + 1 = 2, so the code is 0x32.
            // Game types 65 and 66 use 13 per suit, where position 25 gives 0x2D.
            suit = position / 12 + 1 << 4;
            rank = position % 12;
        } else {
            suit = position / 13 + 1 << 4;
            rank = position % 13;
        }
        rank++;

        return rank | suit;
    }

    private int pickNextCard() {
        return cardCode(drawRandomCard(-1));
    }

    /**
     * 指定の札を置ける台座の位置を探し、見つかればカーソル位置に設定する。
     */
    private boolean findRunSlot(int row, int depth) {
        // The card is read before depth and row are reused as loop counters below, so this line
        // must stay first.
        int value = board[depth][row];

        if (value == 0 || faceDown[depth][row]) {
            return false;
        }

        for (depth = 0; depth < 4; depth++) {
            // An empty foundation row only accepts a card whose low nibble is 2.
            if (board[depth][0] == 0
                    && (value & 0xF) == 2) {
                cursorCol = 0;
                cursorRow = depth;
                return true;
            }
        }

        for (depth = 0; depth < 4; depth++) {
            for (row = 1; row < 13; row++) {
                // Adding 1 to the previous code keeps the suit nibble and raises the rank by one,
                // so only the same suit in sequence matches.
                if (board[depth][row] == 0
                        && (board[depth][row - 1] + 1 == value)) {
                    cursorCol = row;
                    cursorRow = depth;
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isSolved() {
        // Any remaining stock means not solved, except in game type 59.
        if (stockCount > 0 && gameType != 59) return false;

        switch (gameType) {
            case 60:
            case 61:
                // 各列の一番上の札のスートが全て異なれば完成
                for (int i = 0; i < columnCount - 1; i++) {
                    if (countRowCards(i) == 0) return false;

                    for (int c = 1 + i; c < columnCount; c++) {
                        if (countRowCards(c) == 0) return false;

                        if ((tableau[i][countRowCards(i) - 1] & 0xF0) == (tableau[c][countRowCards(c) - 1] & 0xF0)) {
                            return false;
                        }
                    }
                }
                return true;
        }

        if (counters[0] == -1 && counters[1] == -1 && counters[2] == -1 && counters[3] == -1) {
            return false;
        }

        for (int i = 0; i < columnCount; i++) {
            // This returns false as soon as a top card satisfies hasCardValue.
            if (countRowCards(i) > 0 && hasCardValue(tableau[i][countRowCards(i) - 1])) {
                return false;
            }
        }

        if (gameType == 59) {
            if (gameType == 59) {
                for (int i = 0; i < reserveCount; i++) {
                    final int card = stockCards[i];
                    // An empty reserve slot returns false.
                    if (card == 0) return false;

                    if (hasCardValue(card)) return false;
                }
            }

            // 空いた列と2枚以上重なった列が両方あれば、まだ動かせる
            boolean hasSetByOnlyOne = false;
            boolean hasEmptyColumn = false;

            for (int i = 0; i < columnCount; i++) {
                if (countRowCards(i) >= 2) hasSetByOnlyOne = true;
                if (countRowCards(i) == 0) hasEmptyColumn = true;
            }

            // Only the combination of an empty entry and an entry holding two or more cards
            // returns false; either one alone does not.
            if (hasEmptyColumn && hasSetByOnlyOne) return false;
        }

        return true;
    }

    private void setSlotPosition(int x, int y, int index) {
        // Only x is clamped, to 0..239. y is stored as filtered.
        int w = computeSlideOffset(x);
        int h = computeOffset(y);

        if (clampToBounds) {
            if (w >= 239) {
                w = 239;
            }
            if (w <= 0) {
                w = 0;
            }
        }

        anchorX[index] = w;
        anchorY[index] = h;
        buttonEnabled[index] = false;
        flagSaved = false;

        // Only pointer 0 drives swipe tracking and tap dispatch.
        if (index == 0) {
            updateSwipe();
        }

        if (!(autoPlaying || animating4 || droppedOnSlot || animating) && index == 0
                && dispatchTap(anchorX[index], anchorY[index], inDrag)) {
            // A tap counts as consumed only when blockedTypes is -1. That path returns before
            // releaseCard and leaves cancelled2 and hasSelection unchanged.
            if (blockedTypes[index] == -1) {
                faceDown2[index] = false;
                return;
            }
        }

        // The anchors are stored before this call and before dispatchTap, because both read them.
        onTouchUp(anchorX[index], anchorY[index], index);
        cancelled2[index] = false;
        faceDown2[index] = false;
        hasSelection = false;
    }


    /** Shows the board drawn in backBuffer4, with the clock and counts over it. */
    private void drawBoard5() {
        renderer.drawImage(backBuffer4, 0, 0);
        drawStatusLine();
    }

    /** Text wrapped to width, each line centred on the 240-px screen, one line every 16 px. */
    private void drawCenteredLine(String text, int y, int color, int width) {
        String[] lines = wrapText(text, width).split("\n");
        for (int i = 0; i < lines.length; i++) {
            drawCenteredColored(lines[i], y + 16 * i, color);
        }
    }

    /** White outlined text centred on the screen. */
    private void drawCenteredText3(String text, int y) {
        drawCenteredOutlinedText(text, y, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
    }

    /** A list item: white when enabled, grey when not. */
    private void drawListItem(String text, int x, int y, boolean enabled) {
        drawTextAt(text, x, y, enabled ? Color.rgb(255, 255, 255) : Color.rgb(128, 128, 128));
    }

    /** A value of the records table, centred on x. */
    private void drawValueAt(String text, int x, int y) {
        drawOutlinedText(text, x - measureText2(text) / 2, y, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
    }

    /** The record at rank pos (0 = 1st) of the game's own ranking, "-" while empty. */
    private String lookupLabel(int id, int pos) {
        int value = cellIndex[id][pos];
        return value == 0 ? "-" : formatScore(id, value);
    }
}
