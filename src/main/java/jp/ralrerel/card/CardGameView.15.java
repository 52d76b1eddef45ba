package jp.ralrerel.card;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** カード描画ビュー（ゲームループ兼用）。 */
class CardGameView extends SurfaceView
        implements SurfaceHolder.Callback, Runnable {
    public static GameRenderer renderer;
    private int refillTimer;
    private int stockSize;
    private boolean moveMade;
    private boolean animating6;
    private int bonusScore;
    private boolean selecting;
    private int phase;
    private boolean layoutReady;
    private boolean alignBottom;
    private int pressedValue;
    private boolean markedStyle;
    private boolean menuLocked;
    private boolean buttonPressed;
    private boolean hintGoal;
    private int columnCount;
    private int columnDepth;
    private boolean soundOn;
    private int dealerIndex;
    private int lastScore;
    private int foundationX;
    private int foundationStep;
    private boolean paused;
    private int gameType;                // 種目
    private int buttonCount;
    private boolean redraw;
    private long startTime;
    private boolean grayscale;
    private boolean paintStarted;
    private SpriteImage cardImage;
    private int cursorX;
    private int cursorY;
    private boolean gameOver;
    private SpriteImage backImage;
    private boolean cleared;
    private boolean dropPending;
    private int frame;
    private int winner;
    SpriteImage iconImage;
    private int dragStartX;
    private int dragStartY;
    private int dragOffsetX;
    private int dragOffsetY;
    private boolean autoPlay;
    private SpriteImage fontImage;
    private int hintIndex;
    private int hintTarget;
    private int menuIndex;
    private int activeTimerMask;
    private int dropTarget;
    SpriteImage frameImage;
    private int activeColumn;            // カーソル位置（0x8000 は上段側）
    private int drawnCount;
    private int boardTop;
    private int scrollOffsetX;
    private boolean keyRepeat;
    private int scrollOffsetY;
    private boolean stockRefilled;
    private int rowSpacing;
    private boolean holding;
    private GameRenderer boardRenderer;
    private boolean handChanged;
    private int dummyCardCount;
    private boolean statusChanged;
    private int gridColumns;
    private int hitBoxCol;
    private int gridRows;
    private int hitBoxRow;
    private int tickCount;
    private int stockX;
    private int moveCount;
    private int stockY;
    private boolean adjustingCount;
    private int boardTop2;
    private int[] actionTimers;
    private int[][] layouts;
    private int[] stockCounts;
    private int[] pileTops;
    private int[] stallTimers;
    private int[] playCounts;
    /**
     * [2] is 16384 when nothing is picked, or 32768 (0x8000) when the card in [0] is the source.
     */
    private int[] selection;             // [0]=手持ちカード [1]=枚数 [2]=取り出し元列
    private int[] deckCounts;
    private int[][] tableau;             // [row][col] 0=空
    private int[][] board;
    private int[][] foundations;
    private int state;                   // 画面状態
    private Thread gameThread;
    private boolean[] cardVisible;
    private int[] cardOrder;
    private boolean[] timerFired;
    private long[] timerDeadlines;
    private StringBuffer messageBuffer;
    private StringBuffer logBuffer;
    private boolean[] draggable;
    private int[] touchX;
    private int[] touchY;
    private boolean[] buttonState;
    private boolean[] buttonVisible;
    private int[] buttonX;
    private int[] buttonY;
    private int[] buttonWidth;
    private int[] buttonHeight;
    private int[] buttonStyle;
    private int[] buttonTextHeight;
    private String[] buttonLabels;
    private String[] buttonSubLabels;

    private static final int STATE_MENU = -10399;
    private static final int STATE_TITLE = 0;

    private void openMenu() {
        String rule = "";
        String caution = "";
        // Only types 87 and 88 have help text. Other types return without a popup.
        if (gameType == 87) {
            rule = "[\u76ee\u6a19]\n"
                + "\u5834\u672d\uff08\u753b\u9762\u4e0a\u672d\uff09\u624b\u672d\u3092\u5168\u3066\u306a\u304f\u3059\u3002\n\n"
                + "[\u30eb\u30fc\u30eb]\n"
                + "\u4ee5\u4e0b\u306e\u6761\u4ef6\u306b\u3042\u3046\u3082\u306e\u3092\u5834\u304b\u3089\u306a\u304f\u305b\n"
                + "\u307e\u3059\uff08\u624b\u672d\u306b\u3067\u304d\u307e\u3059\uff09\u3002\n"
                + "\u30fb\uff17\uff08\u5358\u72ec\u3067\u53ef\u80fd\uff09\u3002\n"
                + "\u30fb\u540c\u3058\u30b9\u30fc\u30c8\u3067\u6570\u5b57\u304c\u9023\u7d9a\u306b\u4e26\u3093\u3060\n"
                + "\u3000\uff13\u679a\u306e\u7d44\u672d\u3002\u305f\u3060\u3057\u6700\u521d\u306e\u6570\u5b57\u306f\n"
                + "\u30001, 4, 8, 11 \u306e\u3044\u305a\u308c\u304b\u3002\n\n";
            caution = "[\u624b\u672d]\n"
                + "\uff17\u4ee5\u5916\u306e\u672d\u306f\u53d6\u308a\u53bb\u308b\u3068\u4e00\u65e6\u4e0b\u306e\u624b\u672d\u3068\n"
                + "\u306a\u308a\u307e\u3059\u3002\u624b\u672d\u306b\u3066\u3001\u524d\u8ff0\u30eb\u30fc\u30eb\u3092\u6e80\u305f\n"
                + "\u305b\u3070\u624b\u672d\u304b\u3089\u53d6\u308a\u53bb\u3089\u308c\u307e\u3059\u3002\u624b\u672d\u306f\n"
                + "\u6700\u5927\uff17\u679a\u307e\u3067\u6301\u3066\u307e\u3059\u3002\n\n";
        } else if (gameType == 88) {
            rule = "[\u76ee\u6a19]\n"
                + "\u5834\u672d\uff08\u753b\u9762\u4e0a\u672d\uff09\u624b\u672d\u3092\u5168\u3066\u306a\u304f\u3059\u3002\n\n"
                + "[\u30eb\u30fc\u30eb]\n"
                + "\u4ee5\u4e0b\u306e\u6761\u4ef6\u306b\u3042\u3046\u3082\u306e\u3092\u5834\u304b\u3089\u306a\u304f\u305b\n"
                + "\u307e\u3059\uff08\u624b\u672d\u306b\u3067\u304d\u307e\u3059\uff09\u3002\n"
                + "\u30fb\uff17\uff08\u5358\u72ec\u3067\u53ef\u80fd\uff09\u3002\n"
                + "\u30fb\uff14\u679a\u306e\u540c\u3058\u6570\u5b57\u306e\u7d44\u672d\u3002\n\n";
            caution = "[\u624b\u672d]\n"
                + "\uff17\u4ee5\u5916\u306e\u672d\u306f\u53d6\u308a\u53bb\u308b\u3068\u4e00\u65e6\u4e0b\u306e\u624b\u672d\u3068\n"
                + "\u306a\u308a\u307e\u3059\u3002\u624b\u672d\u306b\u3066\u3001\u524d\u8ff0\u30eb\u30fc\u30eb\u3092\u6e80\u305f\n"
                + "\u305b\u3070\u624b\u672d\u304b\u3089\u53d6\u308a\u53bb\u3089\u308c\u307e\u3059\u3002\u624b\u672d\u306f\n"
                + "\u6700\u5927\uff18\u679a\u307e\u3067\u6301\u3066\u307e\u3059\u3002\n\n";
        } else {
            return;
        }
        showRules(rule, caution);
    }

    private void drawTileRow(int col) {
        int rowY = rowToY(col);
        int startX = fanPosition(col, 0);
        // When a column with more than 3 cards (4 for type 77) would start right of x 140, it is
        // shifted left. The last card stays at its fan position and the rest sit 12 px apart
        // before it. For example, with 5 cards, start = fanPosition(col, 4) - 48.
        if (startX > 140 && columnSize(col) > (gameType == 77 ? 4 : 3)) {
            int count = columnSize(col);
            startX = fanPosition(col, count - 1) - (count - 1) * 12;
        }
        int spacing = startX;
        for (int i = 0; i < columnSize(col); i++) {
            // hintGoal holds only for the one drawCardSlot call and is cleared after it.
            if (isWinningTile(board[col][i])) hintGoal = true;
            int x = spacing + i * 12;
            int rc = 1;
            boolean wantDim = false;
            // 選択中の列の末尾カード
            if (i == columnSize(col) - 1 && selecting
                  && col == activeColumn) {
                wantDim = true;
            }
            drawCardSlot(x, rowY, board[col][i], rc, wantDim);
            // After the loop, the hit box holds the position of the last card drawn.
            hitBoxCol = x;
            hitBoxRow = rowY;
            hintGoal = false;
        }
    }

    private void drawCardSlot(int x, int y, int face,
                                int style, boolean wantDim) {
        // All style flags are reset each call so a previous style never carries over. Styles other
        // than 1 and 2 draw plain.
        layoutReady = false;
        alignBottom = false;
        markedStyle = false;
        switch (style) {
        case 1: alignBottom = true; break;
        case 2: markedStyle = true; break;
        }
        drawCard(x, y, face, wantDim);
    }

    private void fillRect(int x, int y, int width, int height, int color) {
        boardRenderer.setColor(color);
        boardRenderer.fillRect(x, y, width, height);
    }

    /**
     * The row alone sets the height; col is not used.
     */
    private int cardY(int col, int row) {
        return boardTop + row * rowSpacing;
    }

    /** キーコード 8..17 を 0..9 に対応させる。該当なしは -1。 */
    private int keyIndex(int key) {
        int index;
        switch (key) {
            case 8:
                index = 0;
                break;
            case 9:
                index = 1;
                break;
            case 10:
                index = 2;
                break;
            case 11:
                index = 3;
                break;
            case 12:
                index = 4;
                break;
            case 13:
                index = 5;
                break;
            case 14:
                index = 6;
                break;
            case 15:
                index = 7;
                break;
            case 16:
                index = 8;
                break;
            case 17:
                index = 9;
                break;
            default:
                index = -1;
                break;
        }
        return index;
    }

    /** 列の最初の空き行（空きがなければ行数）。 */
    private int columnHeight(int col) {
        int row = 0;
        while (true) {
            int rows = this.gridRows;
            if (row >= rows) {
                return rows;
            }
            if (tableau[row][col] == 0) {
                return row;
            }
            row++;
        }
    }

    /** ランク 12 以外のカードが出るまで引く。 */
    private int drawCardSkippingRank12() {
        int code;
        do {
            int index = randomCardIndex();
            // The count rises even for rejected rank-12 cards, so every card looked at is recorded
            // as drawn.
            deckCounts[index]++;
            code = cardCode(index);
        } while ((code & 0xf) == 12);
        return code;
    }

    /**
     * Returns true only on the first call until paintStarted is cleared, so startFrame runs once
     * per frame.
     */
    private boolean beginPaint() {
        if (!paintStarted) {
            paintStarted = true;
            boardRenderer.beginFrame();
            return true;
        }
        return false;
    }

    /** 場の最小ランク以下のカードなら組札へ移す。 */
    private boolean tryMoveLowest(int col, int row, boolean fromBoard, boolean redrawNow) {
        // 99 is above any 4-bit rank, so with no cards found any rank passes.
        int lowest = 99;
        for (int r = 0; r < gridRows; r++) {
            for (int c = 0; c < gridColumns; c++) {
                int card = tableau[r][c];
                if (card != 0 && lowest >= (card & 0xf)) {
                    lowest = card & 0xf;
                }
            }
        }
        for (int outer = 0; outer < columnDepth; outer++) {
            for (int inner = 0; inner < columnCount; inner++) {
                int card = board[outer][inner];
                if (card != 0 && lowest >= (card & 0xf)) {
                    lowest = card & 0xf;
                }
            }
        }
        // The card's rank must be no higher than the lowest rank on the tableau and the board.
        // Because that minimum includes the card itself, in practice it must equal it. With
        // fromBoard false, the card tested is the top of tableau column col.
        if (((fromBoard ? board[row][col] : tableau[columnHeight(col) - 1][col]) & 0xf) <= lowest) {
            if (redrawNow) {
                boardRenderer.beginFrame();
                drawBoard();
                boardRenderer.endFrame();
            }
            return moveToFoundation(col, row, fromBoard);
        }
        return false;
    }

    /** Puts board[row][col] (fromBoard) or the top of tableau column col on the first foundation that takes it. */
    private boolean moveToFoundation(int col, int row, boolean fromBoard) {
        int top = columnHeight(col) - 1;
        int card = fromBoard ? board[row][col] : tableau[top][col];
        for (int i = 0; i < 8; i++) {
            if (canPlaceOnFoundation(foundations[i / 4][i % 4], card)) {
                foundations[i / 4][i % 4] = card;
                if (fromBoard) {
                    board[row][col] = 0;
                } else {
                    tableau[top][col] = 0;
                }
                redraw = true;
                return true;
            }
        }
        return false;
    }

    /** 期限切れのタイマーを 1 つ発火させる。 */
    private void expireTimers(long now) {
        // Slot 0 is never checked. Only the first expired timer fires per call; later ones wait
        // for following calls. Bit i of activeTimerMask is cleared along with the deadline.
        for (int i = 1; i < 28; i++) {
            long[] deadlines = this.timerDeadlines;
            long deadline = deadlines[i];
            if (deadline != 0L && deadline <= now) {
                timerFired[i] = true;
                deadlines[i] = 0L;
                activeTimerMask &= ~(1 << i);
                break;
            }
        }
    }

    private void onPlayInput(int key) {
        if (state == 103) {
            handleKey(key);
        }
    }

    private void handleKey(int key) {
        int column = 0;
        keyRepeat = false;
        int nextState;
        if (key != 18) {
            int newColumn;
            switch (key) {
                case 1:
                    {
                        clearMessage();
                        int[] sel = selection;
                        int source = sel[2];
                        int current = this.activeColumn;
                        if (source == current) {
                            holding = false;
                            // 16384 marks "nothing picked"; every cancel path resets to it.
                            sel[2] = 16384;
                            return;
                        }
                        if ((source & 0x8000) != 0 && (current & 0x8000) != 0) {
                            holding = false;
                            sel[2] = 16384;
                            return;
                        }
                        if ((current & 0x8000) != 0) {
                            // The cursor is in the upper row. If a source is picked and the hand
                            // holds a card, this cancels. If nothing is picked and the hand holds
                            // a card, the hand becomes the source. If nothing is picked and the
                            // hand is empty, nothing happens. A picked source with an empty hand
                            // falls through and takes its top card.
                            if (source == 16384 || sel[0] != 0) {
                                if (source != 16384 && sel[0] != 0) {
                                    holding = false;
                                    sel[2] = 16384;
                                    refreshBoard();
                                    return;
                                }
                                if (source == 16384 && sel[0] != 0) {
                                    holding = true;
                                    // 32768 equals the 0x8000 upper-row flag, so the held card in
                                    // sel[0] is treated as a one-card source.
                                    sel[2] = 32768;
                                    sel[1] = 1;
                                    refreshBoard();
                                    return;
                                }
                                return;
                            }
                            // 取り出し元の末尾カードを手に持つ
                            int length = pileLength(source);
                            int[] held = selection;
                            int[][] piles = board;
                            int[] pile = piles[held[2]];
                            int top = length - 1;
                            held[0] = pile[top];
                            pile[top] = 0;
                            int below = length - 1;
                            if (below >= 1) {
                                int[] sourcePile = piles[held[2]];
                                int index = below - 1;
                                int card = sourcePile[index];
                                // Bit 0x100 is cleared on the card that becomes the new top of the
                                // source pile.
                                if ((card & 0x100) != 0) {
                                    sourcePile[index] = card & ~0x100;
                                }
                            }
                            holding = false;
                            held[2] = 16384;
                        } else {
                            // The source is a column. If one is picked, sel[1] cards move from it
                            // to the cursor column. With nothing picked, a non-empty cursor column
                            // is picked with the count from pickCount.
                            if ((0x8000 & source) == 0) {
                                if (source != 16384) {
                                    moveCards(source, current, sel[1]);
                                    return;
                                }
                                if (pileLength(current) > 0) {
                                    holding = true;
                                    int[] held = selection;
                                    held[1] = pickCount(held[2] = this.activeColumn);
                                    refreshBoard();
                                    return;
                                }
                                return;
                            }
                            // 手持ちカードを列に置く
                            holding = false;
                            sel[2] = 16384;
                            int length = pileLength(current);
                            if (length == 0) {
                                // An empty column accepts any held card.
                                board[this.activeColumn][length] = selection[0];
                            } else {
                                int card = selection[0];
                                int[] pile = board[this.activeColumn];
                                int top = pile[length - 1];
                                int rank = card & 0xf;
                                int topRank = top & 0xf;
                                // A card may go only on a top card exactly one rank higher. When
                                // gameType is 17 or more, a rank 13 may also go on a rank 1 of the
                                // same suit (bits 0xf0). For example, a 6 goes on a 7, and a 13
                                // goes on a 1 only in those types.
                                if (rank != topRank - 1 && (17 > gameType || rank != 13 || topRank != 1 || (card & 0xf0) != (top & 0xf0))) {
                                    return;
                                }
                                pile[length] = card;
                            }
                            selection[0] = 0;
                        }
                        // Only a completed take or place reaches here. The moveCards path returns
                        // before the scroll reset and the move count.
                        scrollOffsetY = 0;
                        scrollOffsetX = 0;
                        setScroll(0, 0);
                        moveMade = true;
                        moveCount++;
                        refreshBoard();
                        return;
                    }
                case 2:
                    {
                        int current = this.activeColumn;
                        if ((current & 0x8000) != 0) {
                            newColumn = current & ~0x8000;
                            this.activeColumn = newColumn;
                            return;
                        }
                        int[] sel = selection;
                        if (sel[2] == current) {
                            // The first up-press on the picked column only enters count
                            // adjustment. Later presses raise the count, up to movableCount.
                            if (!this.adjustingCount) {
                                this.adjustingCount = true;
                                return;
                            }
                            if (sel[1] < movableCount(current)) {
                                selection[1]++;
                                return;
                            }
                        }
                        return;
                    }
                case 3:
                    {
                        boolean adjusting = this.adjustingCount;
                        if (!adjusting) {
                            int type = gameType;
                            // For types 14–16 and 19–20, down moves to the upper row unless a
                            // count is being adjusted. In those types, adjustment can therefore
                            // only begin with an up-press.
                            if (14 <= type && type <= 16 || 19 <= type && type <= 20) {
                                newColumn = this.activeColumn | 0x8000;
                                this.activeColumn = newColumn;
                                return;
                            }
                        }
                        int[] sel = selection;
                        if (sel[2] == this.activeColumn) {
                            if (!adjusting) {
                                this.adjustingCount = true;
                                return;
                            }
                            int count = sel[1];
                            // The count never drops below 1.
                            if (count > 1) {
                                sel[1] = count - 1;
                                return;
                            }
                        }
                        return;
                    }
                case 4:
                    {
                        clearMessage();
                        int current = this.activeColumn;
                        if ((current & 0x8000) == 0) {
                            // Left from column 0 wraps to the last column. Left from the upper row
                            // goes to column 8.
                            if (current <= 0) {
                                newColumn = columnCount - 1;
                                this.activeColumn = newColumn;
                                this.activeColumn = newColumn;
                                return;
                            }
                            newColumn = current - 1;
                            this.activeColumn = newColumn;
                            return;
                        }
                        newColumn = 8;
                        this.activeColumn = newColumn;
                        return;
                    }
                case 5:
                    {
                        clearMessage();
                        int current = this.activeColumn;
                        // Right from the last column wraps to 0. Right from the upper row also
                        // lands on column 0, since column stays 0.
                        if ((current & 0x8000) == 0) {
                            if (current >= columnCount - 1) {
                                this.activeColumn = 0;
                            } else {
                                column = current + 1;
                            }
                        }
                        this.activeColumn = column;
                        return;
                    }
                case 6:
                    // Dealing from the stock is ignored when gameType is 17 or more.
                    if (17 <= gameType) {
                        return;
                    }
                    clearMessage();
                    dealFromStock();
                    return;
                case 7:
                    if (!menuLocked) {
                        clearMessage();
                        selection[2] = 16384;
                        holding = false;
                        nextState = 106;
                        break;
                    }
                    return;
                case 8:
                    pauseGame();
                    return;
                default:
                    return;
            }
        } else {
            clearMessage();
            resumePlay();
            nextState = 103;
        }
        // Only keys 7 and 18 change the screen state, to 106 or 103.
        state = nextState;
    }

    private void updateButtonStates() {
        // Only ids 16–22 are acted on.
        for (int btnId = -1; btnId < 33; btnId++) {
            if (16 <= btnId && btnId <= 22) {
                int ix = indexOfCard2(btnId);
                if (ix < 0) {
                    continue;
                }
                // These buttons are turned off outside the menu and title screens, or while
                // animating6 is set. They are turned on only when the message or log buffer holds
                // text. Redrawing under LockHolder.lock happens only when the state changes.
                if ((state != STATE_MENU && state != STATE_TITLE) || animating6) {
                    if (buttonState[ix]) {
                        buttonState[ix] = false;
                        synchronized (LockHolder.lock) {
                            renderer.lock();
                            drawMenuButton(btnId, false);
                            renderer.unlock();
                        }
                    }
                } else if (!buttonState[ix] && (!messageBuffer.toString().equals("")
                                            || !logBuffer.toString().equals(""))) {
                    buttonState[ix] = true;
                    synchronized (LockHolder.lock) {
                        renderer.lock();
                        drawMenuButton(btnId, false);
                        renderer.unlock();
                    }
                }
            }
        }
    }

    private void initLayout2() {
        setCursorType(8);
        foundationX = 12;
        foundationStep = 32;
        stockX = 190;
        stockY = 72;
        boardTop2 = 152;
        if (gameType == 85 || gameType == 86) {
            // The stock starts at 48 cards for types 85 and 86, and at 40 otherwise.
            dummyCardCount = 48;
        } else {
            dummyCardCount = 40;
        }
        stockSize = dummyCardCount;
    }

    /** 盤面を初期化して配り、配った枚数を返す。 */
    private int dealBoard() {
        for (int i = 0; i < 52; i++) {
            deckCounts[i] = 0;
        }
        drawnCount = 0;
        for (int i = 0; i < 4; i++) {
            int[][] piles = foundations;
            piles[0][i] = 0;
            piles[1][i] = 0;
        }
        for (int col = 0; col < columnCount; col++) {
            for (int depth = 0; depth < columnDepth; depth++) {
                board[col][depth] = 0;
            }
        }
        int dealt = 0;
        for (int col = 0; col < columnCount; col++) {
            // Type 81 deals 4 cards per column and the others deal 5. For example, 8 columns of 5
            // return 40.
            int perColumn = gameType == 81 ? 4 : 5;
            for (int depth = 0; depth < perColumn; depth++) {
                int index = pickCardIndex(-1);
                int code = cardCode(index);
                deckCounts[index]++;
                board[col][depth] = code;
                dealt++;
            }
        }
        return dealt;
    }

    /** 「了解」ボタンを中央に追加する。 */
    private void addOkButton(int y, int width) {
        int[] ys = buttonY;
        int slot = buttonCount;
        // The box starts 4 px above y. Its height is the font height plus 4 plus scaleValue(4).
        ys[slot] = y - 4;
        buttonLabels[slot] = "\u4e86\u89e3";
        buttonSubLabels[slot] = null;
        buttonWidth[slot] = width;
        buttonTextHeight[slot] = renderer.getFontSize();
        int[] heights = buttonHeight;
        int index = buttonCount;
        heights[index] = buttonTextHeight[index] + 4 + scaleValue(4);
        int[] xs = buttonX;
        int last = buttonCount;
        // The button is centred on a 240-wide screen. For example, a width of 80 gives x = 80.
        xs[last] = (240 - buttonWidth[last]) / 2;
        buttonStyle[last] = 2;
        buttonCount = last + 1;
        // Button 2 is shown pressed at once if the first touch point already lies on it.
        drawMenuButton(2, findHitTarget(touchX[0], touchY[0], false) == 2);
    }

    private boolean handleDrag(int x, int y, boolean pressed) {
        if (!pressed) {
            return false;
        }
        if (state != 103) {
            return false;
        }
        // Any press in state 103 is reported as consumed, even when no card can be dragged.
        if (draggable[0]) {
            dragCard(x, y, pressed);
            if (dropTarget != -1) {
                dropPending = true;
            }
        }
        return true;
    }

    private void setButtonPress(int button, int value, boolean pressed) {
        if (pressed) {
            // Presses are recorded only for buttons 0–3 and 33–36. A release clears the press for
            // any button.
            if (button != 0 && button != 1 && button != 2 && button != 3) {
                switch (button) {
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                        break;
                    default:
                        return;
                }
            }
            buttonPressed = true;
            pressedValue = value;
        } else {
            buttonPressed = false;
        }
    }

    /** 相手側の 1 ティック分の処理。 */
    private void updateOpponent() {
        tickCount++;
        int[] stalls = stallTimers;
        int firstStall = stalls[0];
        // A stall counting down to 0 raises that action timer to at least one actionDelay.
        if (firstStall > 0) {
            if ((stalls[0] = firstStall - 1) == 0) {
                int[] timers = this.actionTimers;
                int delay = speedDelay();
                int current = this.actionTimers[0];
                timers[0] = delay > current ? speedDelay() : current;
            }
            statusChanged = true;
            redraw = true;
        }
        int[] stalls2 = stallTimers;
        int secondStall = stalls2[1];
        if (secondStall > 0) {
            if ((stalls2[1] = secondStall - 1) == 0) {
                int[] timers = this.actionTimers;
                int delay = speedDelay();
                int current = this.actionTimers[1];
                timers[1] = delay > current ? speedDelay() : current;
            }
            statusChanged = true;
            redraw = true;
        }
        int[] timers = this.actionTimers;
        int first = timers[0];
        boolean firstReady;
        // A timer at 0 stays idle. One that reaches 0 reloads to actionDelay and marks that side
        // ready for this tick.
        if (first > 0 && (timers[0] = first - 1) == 0) {
            timers[0] = speedDelay();
            firstReady = true;
        } else {
            firstReady = false;
        }
        int[] timers2 = this.actionTimers;
        int second = timers2[1];
        boolean secondReady;
        if (second > 0 && (timers2[1] = second - 1) == 0) {
            timers2[1] = speedDelay();
            secondReady = true;
        } else {
            secondReady = false;
        }
        for (int slot = 0; slot < 4; slot++) {
            int pile = canStack(layouts[1][slot], false);
            // A matchPile result of 0 plays to pile 0 when the first side is ready. A result of 1
            // plays to pile 1 when the second is ready. Other results are skipped. At most one
            // card is played per tick.
            if (pile != 0) {
                if (pile == 1 && secondReady) {
                    int[] tops = pileTops;
                    int[] row = layouts[1];
                    tops[1] = row[slot];
                    row[slot] = 0;
                    handChanged = true;
                    statusChanged = true;
                    redraw = true;
                    playCounts[1]++;
                    this.actionTimers[0] = speedDelay();
                    // The timer for the pile just used restarts at two-thirds of the delay. For
                    // example, a delay of 30 gives the other timer 30 and this one 20.
                    this.actionTimers[1] = speedDelay() * 2 / 3;
                    refillTimer = speedDelay();
                    int[] counts = playCounts;
                    // The result is set to 4 once playCounts[1] leads playCounts[0] by 20 or more.
                    if (counts[1] >= counts[0] + 20) {
                        setGameResult(4);
                        finishGame();
                    }
                    return;
                }
            } else if (firstReady) {
                int[] tops = pileTops;
                int[] row = layouts[1];
                tops[0] = row[slot];
                row[slot] = 0;
                handChanged = true;
                statusChanged = true;
                redraw = true;
                playCounts[1]++;
                this.actionTimers[0] = speedDelay() * 2 / 3;
                this.actionTimers[1] = speedDelay();
                refillTimer = speedDelay();
                int[] counts = playCounts;
                if (counts[1] >= counts[0] + 20) {
                    setGameResult(4);
                    finishGame();
                }
                return;
            }
        }
        int refill = refillTimer;
        boolean refilled;
        // When the refill countdown ends, each empty slot takes the next card down from board[1].
        // The stock display is updated only below 10 cards.
        if (refill > 0 && (refillTimer = refill - 1) == 0) {
            refilled = false;
            for (int slot = 0; slot < 4; slot++) {
                int[] row = layouts[1];
                if (row[slot] == 0) {
                    int[] stocks = stockCounts;
                    int remaining = stocks[1];
                    if (remaining > 0) {
                        remaining--;
                        stocks[1] = remaining;
                        row[slot] = board[1][remaining];
                        stockRefilled = true;
                        handChanged = true;
                        if (stocks[1] < 10) {
                            updateStockDisplay(false);
                        }
                        refilled = true;
                    }
                }
            }
        } else {
            refilled = false;
        }
        if (refilled) {
            redraw = true;
            return;
        }
        // This runs only when nothing was played or refilled this tick.
        if (firstReady && noMovesLeft(false)) {
            endRound(false);
        }
    }

    private int addFittedButton(String label, int y) {
        // Adds 24 px of padding to the label's text width.
        return addButton(label, y, measureText2(label) + 24);
    }

    /** グラデーションの枠を描く。選択中は黄色で塗る。 */
    private void drawPanel(int x, int y, int width, int height, boolean selected) {
        // Rows are width - 1 wide and stop one line short, leaving a one-pixel black edge on the
        // right and bottom.
        boolean gray = this.grayscale;
        int line = 0;
        if (gray) {
            if (!selected) {
                fillRect(x, y, width, height, Color.rgb(0, 0, 0));
                int innerWidth = width - 1;
                int innerHeight = height - 1;
                for (; line < innerHeight; line++) {
                    // This is a grey ramp from level 238 on the top line (11900/50) down to 183 on
                    // the last (11900/65). innerHeight - 1 is a divisor, so height must be at
                    // least 3.
                    int level = 11900 / (line * 15 / (innerHeight - 1) + 50);
                    fillRect(x, y + line, innerWidth, 1, Color.rgb(level, level, level));
                }
                return;
            }
        } else if (!selected) {
            fillRect(x, y, width, height, Color.rgb(0, 0, 0));
            int innerWidth = width - 1;
            int innerHeight = height - 1;
            for (; line < innerHeight; line++) {
                // The divisor runs from 50 to 85, fading from rgb(80,160,255) at the top to
                // rgb(47,94,150) at the bottom. As in the grey branch, height must be at least 3.
                int divisor = line * 35 / (innerHeight - 1) + 50;
                fillRect(x, y + line, innerWidth, 1, Color.rgb(4000 / divisor, 8000 / divisor, 12750 / divisor));
            }
            return;
        }
        fillRect(x, y, width, height, Color.rgb(255, 255, 0));
    }

    /** Adds a centred button with the label at y; returns its index. */
    private int addButton(String label, int y, int width) {
        int slot = buttonCount;
        buttonY[slot] = y - 4;
        buttonLabels[slot] = label;
        buttonSubLabels[slot] = null;
        buttonWidth[slot] = width;
        buttonTextHeight[slot] = renderer.getFontSize();
        buttonHeight[slot] = buttonTextHeight[slot] + 4 + scaleValue(4);
        buttonX[slot] = (240 - width) / 2;
        buttonStyle[slot] = 2;
        buttonCount = slot + 1;
        return slot;
    }

    private void clearMessage() {
        messageBuffer.setLength(0);
    }

    /** Follows a drag: the row of cards under the finger becomes the drop target (-1: none). */
    private void dragCard(int x, int y, boolean pressed) {
        dragOffsetX = x - dragStartX;
        dragOffsetY = y - dragStartY;
        dropTarget = -1;
        for (int col = 0; col < columnCount; col++) {
            int top = rowToY(col);
            if (top <= y && y < top + rowSpacing) {
                dropTarget = col;
                break;
            }
        }
        redraw = true;
    }

    /**
     * A side cannot play. Unless forced, nothing happens while the player can still play;
     * otherwise each side turns its next stock card onto its field pile.
     */
    private void endRound(boolean force) {
        if (!force && !noMovesLeft(true)) {
            return;
        }
        for (int side = 0; side < 2; side++) {
            if (stockCounts[side] > 0) {
                stockCounts[side]--;
                pileTops[side] = board[side][stockCounts[side]];
            }
        }
        handChanged = true;
        statusChanged = true;
        redraw = true;
    }

    /** True when no hand card of the side (true: player, false: opponent) fits a field pile. */
    private boolean noMovesLeft(boolean player) {
        int[] hand = layouts[player ? 0 : 1];
        for (int slot = 0; slot < 4; slot++) {
            if (hand[slot] != 0 && canStack(hand[slot], player) != -1) {
                return false;
            }
        }
        return true;
    }

    /** Suspends the game in play: it is marked suspended and saved, so it can be continued. */
    private void pauseGame() {
        if (state != 103) {
            return;
        }
        paused = true;
        saveGame2();
    }

    private void resumePlay() {
        paused = false;
        redraw = true;
    }

    /** Cards picked at first from a column: the run at its end where each card is one rank below the card it lies on. */
    private int pickCount(int column) {
        int length = pileLength(column);
        int count = length > 0 ? 1 : 0;
        while (count < length) {
            int upper = board[column][length - count - 1];
            int lower = board[column][length - count];
            if ((upper & 0x100) != 0 || (upper & 0xf) != (lower & 0xf) + 1) {
                break;
            }
            count++;
        }
        return count;
    }

    /**
     * Moves the last count cards of column from onto column to, by the rule for a held card (its
     * first card one rank below the top; any card on an empty column), and ends the pick.
     */
    private void moveCards(int from, int to, int count) {
        holding = false;
        adjustingCount = false;
        selection[2] = 16384;
        int start = pileLength(from) - count;
        int length = pileLength(to);
        int card = board[from][start];
        if (length > 0) {
            int top = board[to][length - 1];
            int rank = card & 0xf;
            int topRank = top & 0xf;
            if (rank != topRank - 1 && (17 > gameType || rank != 13 || topRank != 1 || (card & 0xf0) != (top & 0xf0))) {
                refreshBoard();
                return;
            }
        }
        for (int i = 0; i < count; i++) {
            board[to][length + i] = board[from][start + i];
            board[from][start + i] = 0;
        }
        if (start > 0) {
            board[from][start - 1] &= ~0x100;
        }
        moveMade = true;
        moveCount++;
        refreshBoard();
    }

    /** Number of cards in a column of the board. */
    private int pileLength(int column) {
        int length = 0;
        while (length < columnDepth && board[column][length] != 0) {
            length++;
        }
        return length;
    }

    /** Index of a card not dealt yet. */
    private int randomCardIndex() {
        return pickFreeIndex(-1);
    }

    private void refreshBoard() {
        redraw = true;
        boardRenderer.beginFrame();
        drawBoard();
        boardRenderer.endFrame();
    }

    /** Records the result of the round (4: the opponent led by 20 cards). */
    private void setGameResult(int result) {
        winner = result;
        gameOver = true;
    }

    private void setScroll(int x, int y) {
        scrollOffsetX = x;
        scrollOffsetY = y;
        redraw = true;
    }

    /** The stock count is shown once it falls under 10; marks the status for a redraw. */
    private void updateStockDisplay(boolean player) {
        stockRefilled = true;
        statusChanged = true;
        redraw = true;
    }
}
