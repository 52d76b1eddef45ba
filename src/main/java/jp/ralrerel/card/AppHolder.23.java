package jp.ralrerel.card;
import android.graphics.Color;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class AppHolder extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static GameRenderer gameEngine;
    private boolean cursorHidden;
    private int extraCount;
    private int stockSize;
    private boolean needsRedraw;
    private int originX;
    private int originY;
    private boolean selecting;
    private int columnSpacing;
    private boolean selectionActive;
    private int columnCount;
    private boolean menuOpen;
    private int bottomMargin;
    private int gameType;
    private int cardCount;
    SpriteImage spriteSheet;
    private int currentCardId;
    private boolean dealing;
    private long lastFrameTime;
    SpriteImage backImage;
    SpriteImage backBuffer2;
    private int selectedIndex;
    SpriteImage backgroundImage;
    SpriteImage cardBack;
    SpriteImage moveImage;
    SpriteImage cardSprite;
    private boolean paused;
    SpriteImage homeButton;
    SpriteImage aiImage;
    SpriteImage cardBackImage;
    private boolean dirty4;
    SpriteImage backgroundImage4;
    private int cursorCol4;
    SpriteImage arrowImage;
    private int cursorRow2;
    private int movingCard;
    SpriteImage handPile;
    private int currentColumn;
    private boolean autoMode;
    private boolean gameOver;
    private boolean showCursor;
    private int offsetX;
    private int offsetY;
    private int touchX;
    private int touchY;
    private boolean touching;
    private SpriteImage titleImage;
    private int level;
    private int moveCount;
    private int handRowCount;
    private int activeColumn;
    private int frameTimer;
    private SpriteImage panelImage;
    private int pageIndex;
    long startTime;
    private int score;
    private int stockCount;
    private boolean autoPlay7;
    private int comboCount;
    private boolean autoPlay8;
    private boolean hintShown;
    private SpriteImage boardImage;
    private boolean soundOn;
    private int elapsedSeconds;
    private SpriteImage cursorImage;
    private volatile boolean running;
    public int displayMode;
    private GameRenderer renderer;
    private int boardWidth2;
    private int gridRows;
    private int cardsLeft;
    private boolean highlightCard;
    private String statusText;
    private int selectedRow;
    private int frameCount;
    private int roundCount;
    private String indent = "\u3000\u3000";
    private String blankText = "\u3000\u3000";
    int[] layoutValues;
    SpriteImage backBuffer;
    SpriteImage backBuffer4;
    private int[] counters;
    private int[] deckCounts;
    private int[][] board;
    private int[] stockCards;
    private int[][] tableau;
    private int[] foundationTops;
    private int[][] handCards;
    final int[][] cardMatrix;
    private int state;
    private int[] cardOrder;
    private boolean[] columnFlags;
    private boolean[] selectableFlags;
    private int[] anchorX;
    private int[] anchorY;
    private int[] pileSizes;
    private int[] bonusValues;
    private int[] buttonY2;
    private int[] buttonWidths;
    private int[] buttonHeights;
    private int[] buttonStates;
    private int[] buttonIds;
    private String[] cardNames2;
    private String[] labels3;

    private void addMarker(int x, int y, int width, int height, int kind) {
        String label = kind == 0 ? "はい" : "いいえ";
        // The button's hit rectangle is inset by 2 px on each side, so a width of 40 is stored as
        // 36.
        bonusValues[cardCount] = x + 2;
        buttonY2[cardCount] = y + 2;
        cardNames2[cardCount] = label;
        labels3[cardCount] = null;
        buttonWidths[cardCount] = width - 4;
        buttonIds[cardCount] = gameEngine.getFontSize();
        buttonHeights[cardCount] = height - 4;
        buttonStates[cardCount] = kind;

        // Kind 0 is highlighted when autoMode is on, and kind 1 when it is off, so exactly one
        // button of the pair is marked.
        boolean highlight = (autoMode && kind == 0) || (!autoMode && kind == 1);
        if (highlight) {
            drawCardAt(x + 1, y + 1, buttonWidths[cardCount] + 1, buttonHeights[cardCount] + 1, Color.rgb(255, 255, 0));
            drawCardAt(x, y, buttonWidths[cardCount] + 3, buttonHeights[cardCount] + 3, Color.rgb(255, 255, 0));
        }
        // cardCount is the next free slot in every button array, so each array needs room for one
        // more entry per call.
        cardCount++;
        drawEntry(kind, findHitTarget(anchorX[0], anchorY[0], false) == kind);
    }

    private boolean trySelectAt(int x, int y, boolean pressed) {
        if (state != 103 || !pressed) {
            return false;
        }
        int hit = hitTest(x, y);
        // Any press while state is 103 returns true, even on a miss, so the press is consumed. A
        // selection is only made when selectableFlags[0] is set.
        if (hit != -1 && selectableFlags[0]) {
            showCursor = true;
            selectionActive = true;
            selectedIndex = hit;
        }
        return true;
    }

    // 移せる札がなくなるまで、札を順に自動で移す。
    private void autoCollect() {

        // These game types never auto-collect.
        if (gameType == 78 || gameType == 79 || gameType == 80) {
            return;
        }
        // This draws the current board and waits 120 ms so the player sees it before any automatic
        // move.
        autoPlay7 = false;
        renderer.beginFrame();
        drawSelectionHighlight();
        renderer.endFrame();
        sleepQuietly(120);

        // 前回の値を引き継いで、次に移すランクを求める。
        int targetRank = 14;
        while (true) {
            // 手札の最小ランクを取得する。
            for (int i = 0; i < handRowCount; i++) {
                for (int j = 0; j < 4; j++) {
                    if ((handCards[i][j] & 15) < targetRank) {
                        targetRank = handCards[i][j] & 15;
                    }
                }
            }
            targetRank++;

            boolean moved = false;

            // 「場札」を手札に移動する。
            for (int j = 0; j < columnCount; j++) {
                // Only the first column whose top card has the target rank is tried. The loop
                // breaks whether or not checkAndClearMatch succeeds.
                int pileCard = cardOfPile(j);
                if ((pileCard & 15) != targetRank) {
                    continue;
                }
                movingCard = pileCard;
                currentColumn = j;
                boolean ok = checkAndClearMatch();
                moved = ok;
                refreshCounts();
                break;
            }
            // gameType 64 で「場札」から移動ができなければ、「めくり」を回収する。
            if (!moved && gameType == 64) {
                // めくりから手札への移動
                outer:
                for (int s = 0; s < stockSize; s++) {
                    int stk = stockCards[s];
                    for (int a = 0; a < 4; a++) {
                        int rank = stk & 15;
                        // An ace goes straight to its suit's slot. Any other card needs the target
                        // rank and must equal the slot-0 card plus one, meaning the same suit and
                        // the next rank.
                        if (rank == 1 || (rank == targetRank && handCards[0][a] + 1 == stk)) {
                            // The suit sits in the bits above the low four, so suit 1 to 4 maps to
                            // slot 0 to 3.
                            int slot = (stk >> 4) - 1;
                            handCards[0][slot] = stk;
                            stockCards[s] = 0;
                            refreshCounts();
                            cardsLeft--;
                            moved = true;
                            break outer;
                        }
                    }
                }
            }
            if (!moved && 89 <= gameType && gameType <= 92) {
                // 配布札を手札に移動する。
                if (pageIndex > 0) {
                    int dealCard = stockCards[pageIndex - 1];
                    outer:
                    for (int i = 0; i < handRowCount; i++) {
                        for (int j = 0; j < 4; j++) {
                            int rank = dealCard & 15;
                            if (rank == 1 || (rank == targetRank && canPlaceOnFoundation(handCards[i][j], dealCard))) {
                                if (rank == 1) {
                                    // An ace goes to the slot chosen by its suit. If that slot is
                                    // filled, the search moves on to the next position.
                                    int slot = ((dealCard & 0xf0) >> 4) - 1;
                                    if (handCards[i][slot] != 0) {
                                        continue;
                                    }
                                    handCards[i][slot] = dealCard;
                                } else {
                                    handCards[i][j] = dealCard;
                                }
                                stockCards[pageIndex - 1] = 0;
                                // This shifts later stock entries down by one to close the gap.
                                // Index s+1 is read up to stockCount, so the array needs at least
                                // stockCount+1 entries.
                                int s = pageIndex - 1;
                                for (; s < stockCount; s++) {
                                    stockCards[s] = stockCards[s + 1];
                                }
                                pageIndex--;
                                stockCount--;
                                // After the loop, s equals the stockCount from before the
                                // decrement, so the old last entry is cleared.
                                stockCards[s] = 0;
                                refreshCounts();
                                cardsLeft--;
                                moved = true;
                                break outer;
                            }
                        }
                    }
                }
                if (89 <= gameType && gameType <= 90) {
                    // 場札を手札に移動する。
                    outer:
                    for (int i = 0; i < handRowCount; i++) {
                        for (int j = 0; j < 4; j++) {
                            for (int c = 0; c < columnCount; c++) {
                                int columnCard = cardOfPile(c);
                                // Every column is tried for every hand slot, and the first card
                                // that canPlaceOnFoundation accepts is taken. Then the pass
                                // restarts with a new target rank.
                                if (canPlaceOnFoundation(handCards[i][j], columnCard)) {
                                    handCards[i][j] = cardOfPile(c);
                                    tableau[c][findTopCardIndex(c)] = 0;
                                    refreshCounts();
                                    cardsLeft--;
                                    moved = true;
                                    break outer;
                                }
                            }
                        }
                    }
                }
            }
            // The board is redrawn after each move only while cards remain. The last move is shown
            // by finishRound instead.
            if (moved && cardsLeft > 0) {
                renderer.beginFrame();
                drawSelectionHighlight();
                renderer.endFrame();
                sleepQuietly(120);
            }
            if (!moved) {
                break;
            }
        }

        if (cardsLeft == 0) {
            dealing = false;
            finishRound();
        }
    }

    // 文字を縁取り付きで描く。
    private void drawOutlinedText(String text, int x, int y, int color, int outlineColor) {
        // The four one-pixel offsets in the outline colour come first, and the text itself is
        // drawn last so it sits on top.
        drawTextColored(text, x, y + 1, outlineColor);
        drawTextColored(text, x + 1, y, outlineColor);
        drawTextColored(text, x, y - 1, outlineColor);
        drawTextColored(text, x - 1, y, outlineColor);
        drawTextColored(text, x, y, color);
    }

    private void drawBackBuffer() {
        renderer.drawImage(backBuffer, 0, 0);
    }

    private void drawIconBars(int x, int y, int color, int enabled) {
        // With enabled 0 the bars step 2 px left, with 1 they step 2 px right, and with any other
        // value they stack at x. The five bars are 10, 8, 6, 4 and 2 px tall and centred on y.
        int step = 0;
        if (enabled != 0) {
            step = enabled == 1 ? 2 : 0;
        } else {
            step = -2;
        }
        fillRect(x, y - 5, 2, 10, color);
        x += step;
        fillRect(x, y - 4, 2, 8, color);
        x += step;
        fillRect(x, y - 3, 2, 6, color);
        x += step;
        fillRect(x, y - 2, 2, 4, color);
        x += step;
        fillRect(x, y - 1, 2, 2, color);
    }

    private void drawSelectionHighlight() {
        // autoPlay7 is a one-shot flag: that call clears it and only redraws the header.
        if (autoPlay7) {
            autoPlay7 = false;
            drawHeader3();
            return;
        }
        renderer.drawImage(backBuffer4, 0, 0);
        drawHeader3();
        int sx = 1;
        int sy = 24;

        if (selecting) {
            if (counters[1] != 1) {
                drawCardFace(activeColumn, counters[2]);
            } else {
                highlightCard = true;
                drawCardImage(activeColumn * 28 + 1, 24, stockCards[activeColumn]);
                highlightCard = false;
            }
        }
        if (counters[0] != 1) {
            sx = originX + cursorCol4 * columnSpacing + 1;
            sy = getTopCardY(cursorCol4);
        } else {
            // Row positions are 28 px apart. Rows 4 and up start again at x 131, so row 5 gives
            // 159.
            sx = cursorRow2 * 28 + 1 + 1;
            if (cursorRow2 >= 4) {
                sx = (cursorRow2 - 4) * 28 + 130 + 1;
            }
        }
        if (!showCursor) {
            return;
        } else if (!cursorHidden) {
            // The pointer image is drawn 6 px right of and 16 px below the cursor point.
            renderer.drawImage(backImage, sx + 6, sy + 16);
        }
    }

    // ルール表示ポップアップ
    private void showRuleDialog() {
        String note;
        String header;

        if (gameType == 40) {
            header = "[目標]\n" +
                     "場札（画面右側の札）と手札（画面左側\n" +
                     "の札）を全て取り去る。\n" +
                     "\n" +
                     "[ルール]\n" +
                     "場札は以下の条件で取り去り可能です。\n" +
                     "\n" +
                     "9以下の数字の同じスートのカードを複数\n" +
                     "選択して、合計が15になった場合。\n" +
                     "\n" +
                     "同じスートの J,Q,K 3枚を選択した場合。\n" +
                     "\n";
            note = "なくなった場札の場所には、手札から\n" +
                   "自動的に札が補充されます。\n";
        } else {
            header = "[目標]\n" +
                     "場札（画面下の札）と手札（画面上側\n" +
                     "の札）を全て取り去る。\n" +
                     "\n" +
                     "[ルール]\n" +
                     "場札は以下の条件で取り去り可能です。\n" +
                     "\n" +
                     "スート関係なく合計が10になる2枚の\n" +
                     "札を選択した場合。\n" +
                     "\n" +
                     "同じスートの 10,J,Q,K 4枚を選択した\n" +
                     "場合（ノーマルモードの場合）。\n" +
                     "\n";
            note = "スート関係なく 10,J,Q,K の4枚を選択\n" +
                   "した場合（イージーモードの場合）。\n" +
                   "\n" +
                   "なくなった場札の場所には、手札から\n" +
                   "自動的に札が補充されます。\n" +
                   "\n" +
                   "このソリティアは運の要素が強いです。\n" +
                   "運試しのような間隔でお楽しみください。\n";
        }
        showRules(header, note);
    }

    private void drawVerticalLines(int x, int y, int height, int y2) {
        // This fills y2 one-pixel rows, each of width height, in dark grey.
        for (int i = 0; i < y2; i++) {
            fillRect(x, y + i, height, 1, Color.rgb(48, 48, 48));
        }
    }

    private void redrawTable(int index) {
        drawSlot(index, false, 0);
    }

    private int countFilledCells() {
        int sum = 0;
        for (int i = 0; i < gridRows; i++) {
            for (int j = 0; j < boardWidth2; j++) {
                if (board[i][j] != 0) {
                    sum++;
                }
            }
        }
        return sum;
    }

    private String getDeviceName() {
        return (Build.PRODUCT + " " + Build.MODEL);
    }

    private int columnY(int x) {
        int cnt = countPlayableCards(x);
        int faceUp = countFaceUp(x);
        computeStackSteps(cnt, faceUp);
        // One card moves from the count to the face-up total, and face-up never drops below 1. For
        // example, cnt 3 and faceUp 2 become 2 and 3, giving originY + 2*bottomMargin + 2*step.
        if (cnt > 0) {
            cnt--;
            faceUp++;
        }
        if (faceUp <= 0) {
            faceUp = 1;
        }
        int step = colorFor(x);
        return originY + (faceUp - 1) * bottomMargin
                + cnt * step;
    }

    private String formatScore(int x, int y) {
        if (currentCardId >= 105) {
            return String.valueOf(y);
        }
        // cardMatrix[x] is read before the x < 105 checks, so x must be a valid row.
        int mode = cardMatrix[x][4];
        if (mode == 1) {
            return String.valueOf(y);
        } else if (x < 105 && mode == -26000) {
            // For y = 2500 this shows 750 in mode -26000, and 7500 in mode 6400.
            return formatTime((10000 - y) / 10);
        } else if (x < 105 && mode == 6400) {
            return formatTime(10000 - y);
        }
        return String.valueOf(y);
    }

    private int pickUnusedCard() {
        // This retries random indices until one has a count below 1. If all 52 have a count of 1
        // or more, it never returns.
        while (true) {
            int x = randomBelow2(52);
            cardCode(x);
            if (deckCounts[x] < 1) {
                return x;
            }
        }
    }

    private boolean resumeFromPause(int x) {
        // A pending frame is ended before the pause. The result tells whether that happened, and
        // the pause of x ms always runs.
        if (dirty4) {
            dirty4 = false;
            renderer.endFrame();
            sleepQuietly(x);
            return true;
        }
        sleepQuietly(x);
        return false;
    }

    private boolean canStackOn2(int card) {
        // 0 never stacks. When counters[15] is 0 or less, any card does. Otherwise the card must
        // share its rank (low four bits) or its suit (bits 4 to 7) with foundationTops[0].
        if (card == 0) {
            return false;
        } else if (counters[15] <= 0) {
            return true;
        } else if ((card & 15) == (foundationTops[0] & 15)) {
            return true;
        } else if ((card & 240) == (foundationTops[0] &
                240)) {
            return true;
        }
        return false;
    }
    private void loadImages2() {
        // If a load fails, the images after it are skipped and keep their previous values.
        try {
            ImageHolder image;
            image = ImageLoader.loadImage("Congra.gif");
            image.decode();
            spriteSheet = image.toSprite();
            image = ImageLoader.loadImage("Time.gif");
            image.decode();
            backBuffer2 = image.toSprite();
            image = ImageLoader.loadImage("Left.gif");
            image.decode();
            backgroundImage = image.toSprite();
            image = ImageLoader.loadImage("Score.gif");
            image.decode();
            cardBack = image.toSprite();
            image = ImageLoader.loadImage("Move.gif");
            image.decode();
            moveImage = image.toSprite();
            image = ImageLoader.loadImage("Combo.gif");
            image.decode();
            cardSprite = image.toSprite();
            image = ImageLoader.loadImage("You.gif");
            image.decode();
            homeButton = image.toSprite();
            image = ImageLoader.loadImage("Ai.gif");
            image.decode();
            aiImage = image.toSprite();
            image = ImageLoader.loadImage("Maru.gif");
            image.decode();
            cardBackImage = image.toSprite();
            image = ImageLoader.loadImage("Batsu.gif");
            image.decode();
            backgroundImage4 = image.toSprite();
            image = ImageLoader.loadImage("Finger.gif");
            image.decode();
            backImage = image.toSprite();
            image = ImageLoader.loadImage("TrampNumberD.gif");
            image.decode();
            handPile = image.toSprite();
            image = ImageLoader.loadImage("TrampMarkD.gif");
            image.decode();
            arrowImage = image.toSprite();
        } catch (Exception e) {
        }
    }

    private void handleInputMode(int key) {
        if (state == 103) {
            handleKey8(key);
        }
    }

    private void handleKeyAction4(int key) {
        switch (key) {
            case 1 -> {
                if (autoMode) {
                    // The first press in autoMode only sets autoPlay8. Later presses also clear
                    // needsRedraw before the game starts.
                    if (autoPlay8) {
                        needsRedraw = false;
                    }
                    startGame(frameTimer);
                    autoPlay8 = true;
                    return;
                }
                playSound();
            }
            case 7, 12 -> playSound();
            // Keys 4 and 5 flip autoMode.
            case 4, 5 -> autoMode ^= true;
            default -> dealing = false;
        }
    }

    private void setMessage(String m1, String m2) {
        // Both texts are kept in fields before menu items 1 and 2 and the buttons are redrawn.
        indent = m1;
        blankText = m2;

        drawMenuItem(1, m1);
        drawMenuItem(2, m2);
        drawButtons();
    }

    // 移動中の札（movingCard）を手札の台座へ置き、列から取り除く。置けなければ false。
    private boolean checkAndClearMatch() {
        int card = movingCard;
        for (int i = 0; i < handRowCount; i++) {
            for (int j = 0; j < 4; j++) {
                // An ace takes the empty slot of its suit; any other card goes on the card one
                // rank below it.
                boolean fits = (card & 15) == 1
                        ? j == (card >> 4) - 1 && handCards[i][j] == 0
                        : canPlaceOnFoundation(handCards[i][j], card);
                if (fits) {
                    handCards[i][j] = card;
                    tableau[currentColumn][findTopCardIndex(currentColumn)] = 0;
                    cardsLeft--;
                    return true;
                }
            }
        }
        return false;
    }

    // 画面の縁から x, y 内側に白い枠線を引く。
    private void drawBorder(int x, int y) {
        renderer.setColor(Color.rgb(255, 255, 255));
        renderer.drawRect(x, y, 240 - x * 2 - 1, 240 - y * 2 - 1);
    }

    // 上の帯：経過時間と残り枚数。
    private void drawHeader3() {
        fillRect(0, 0, 240, 19, Color.rgb(0, 0, 0));
        drawOutlinedText(formatTime(elapsedSeconds), 4, 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        drawOutlinedText("残" + formatCounter(cardsLeft, 2), 190, 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
    }

    // ゴルフのキー操作。4, 5: 列の移動、2, 3: 場札と山札の切り替え、1: 台座へ移す／山札をめくる。
    private void handleKey8(int key) {
        switch (key) {
            case 1 -> {
                int top = foundationTops[0];
                if (counters[0] == 1) {
                    // The next stock card becomes the foundation top.
                    if (stockCount > 0) {
                        stockCount--;
                        foundationTops[0] = stockCards[stockCount];
                        stockCards[stockCount] = 0;
                    }
                } else {
                    int column = cursorCol4;
                    int row = findTopCardIndex(column);
                    if (row < 0) {
                        return;
                    }
                    int card = tableau[column][row];
                    // A column's last card goes up when it is one rank above or below the top.
                    if (Math.abs((card & 15) - (top & 15)) == 1) {
                        foundationTops[0] = card;
                        tableau[column][row] = 0;
                        cardsLeft--;
                        moveCount++;
                        if (cardsLeft == 0) {
                            dealing = false;
                            finishRound();
                        }
                    }
                }
            }
            case 2, 3 -> counters[0] ^= 1;
            case 4 -> cursorCol4 = (cursorCol4 <= 0 ? columnCount : cursorCol4) - 1;
            case 5 -> cursorCol4 = cursorCol4 >= columnCount - 1 ? 0 : cursorCol4 + 1;
            default -> {
                return;
            }
        }
        needsRedraw = true;
    }
}
