package jp.ralrerel.card;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class CardGameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static GameRenderer gameEngine;
    private int turnCount;
    private int calibrationStep;
    private int rightMargin;
    private boolean perfectClear;
    private int leftMargin;
    private int handSize;
    private boolean hasPlayed;
    private boolean streakAchieved;
    private int topMargin;
    private int handX;
    private boolean roundChanged;
    private boolean bonusAchieved;
    private int handY;
    private boolean paused;
    private int animationFrame;
    private int slotCount;
    private int lastTouchX;
    private int handSpacing;
    private boolean drawFlipped;
    private boolean portraitMode;
    private int lastTouchY;
    private int pileRowSpacing;
    private boolean drawRotated;
    private boolean needsRedraw;
    private int swipeVelocityX;
    private int dealCount;
    private boolean drawHighlighted;
    private boolean exitLocked;
    private boolean calibrationUpdated;
    private int swipeVelocityY;
    private boolean highlightCard;
    private boolean topBarVisible;
    private int pileCapacity;
    private boolean bottomBarVisible;
    private int pileCount;
    private boolean soundEnabled;
    private long lastSwipeTime;
    private int previousState;
    private int matchCount;
    private int pileGap;
    private int cellHighlight;
    private int missCount;
    private int pileMargin;
    private int menuIndex;
    private boolean matchPending;
    private int foundationX;
    private int foundationY;
    private int lastTakenCard;
    private int slotSpacing;
    private boolean autoPlayEnabled;
    private boolean undoAvailable;
    private int foundationStep;
    private int gameType;
    private int buttonCount;
    private long startTime;
    SpriteImage cursorImage;
    private long pauseTime;
    private int cursorCol;
    private int cursorRow;
    private int lastTakenCol;
    private String message;
    private int lastTakenRow;
    private int hoverCol;
    private int hoverRow;
    private int selectedCol;
    private int selectedRow;
    private boolean running;
    private int screenWidth;
    SpriteImage backgroundImage;
    private int screenHeight;
    private int scrollOffset;
    SpriteImage cardImage;
    private long lastFrameTime;
    private boolean surfaceReady;
    private SpriteImage buttonImage;
    private int frameInterval;
    private int fadeLevel;
    private int messageTimer;
    SpriteImage titleImage;
    private int selectedMenu;
    private int highlightTimer;
    private int dialogType;
    private int scoreDisplay;
    private int gridCol;
    private int bonusScore;
    private SpriteImage frameImage;
    private boolean dialogVisible;
    private boolean cursorVisible;
    private int hintTimer;
    SpriteImage numberImage;
    private int gridRow;
    private int dragOffsetX;
    private int dragOffsetY;
    private int dragCard;
    private boolean dragging;
    private SpriteImage markerImage;
    private int waitCounter;
    private int gameResult;
    private int rankIndex;
    private int nextState;
    private int hitCol;
    private int messageLine;
    SpriteImage panelImage;
    private int hitRow;
    private int drawnCount;
    private int handCount;
    private boolean stockEmpty;
    private SpriteImage iconImage;
    private int boardLeft;
    private int roundStartScore;
    private boolean boardChanged;
    private int boardTop;
    private int totalRounds;
    private boolean cellsDealt;
    private int columnSpacing;
    private int comboCount;
    private boolean touchDown;
    private int rowSpacing;
    private GameRenderer renderer;
    private boolean touchMoved;
    private boolean touchSelected;
    private boolean longPressed;
    private int gridColumns;
    private boolean gameOver;
    private Card host;
    private int gridRows;
    private boolean gameCleared;
    private int touchStartX;
    private int stockX;
    private int cardsRemaining;
    private int touchStartY;
    private boolean hintsEnabled;
    private int touchHoldCount;
    private int stockY;
    private int score;
    private int randomSeed;
    private boolean calibrationIdle;
    private String spacerText = "　　";
    final int[][] cardLayouts;
    final int[] suitOrder;
    final int[] rankOrder;
    private final int[][] buttonRects;
    private int[] scoreTable;
    private int[] highScores;
    private int[][] cellGrid;
    private int[] cardCounts;
    private int[] slots;
    SpriteImage offscreenImage;
    private int[] savedCards;
    private boolean[] cardFlipped;
    private int[] usedCards;
    private int[][] board;
    private int[] hand;
    private int[][] tableau;
    private int[] foundationTops;
    private int[] playCounts;
    private int[] winCounts;
    private int[] bestScores;
    private int[][] scoreHistory;
    private int state;
    private int[] timerValues;
    private long[] bestTimes;
    private int[] touchX;
    private int[] touchY;
    int[] rankThresholds;
    private int[] buttonX;
    private int[] buttonY;
    private int[] buttonWidths;
    private int[] buttonHeights;
    private int[] buttonIds;
    private int[] buttonColors;
    private String[] buttonLabels;
    private String[] buttonSubLabels;
    private int[] calibrationOffsetX;
    private int[] calibrationOffsetY;
    final int[][] calibrationPoints;

    private void handleTapCommand(int cmd) {
        // Commands are ignored outside state 103.
        if (this.state == 103) {
            dispatchTapCommand(cmd);
        }
    }

    private void handleCommand(int cmd) {
        switch (cmd) {
            case 1:
                if (canPlace(this.gridCol, this.gridRow) && this.handCount < this.handSize) {
                    layoutCards();
                    int i = 0;
                    int size;
                    while (true) {
                        size = this.handSize;
                        if (i >= size) {
                            break;
                        }
                        // The hand is copied before the taken card is inserted and the hand is
                        // sorted. Command 6 restores this snapshot.
                        this.savedCards[i] = this.hand[i];
                        i++;
                    }
                    int[] iArr = this.hand;
                    int count = this.handCount;
                    int[] row = this.board[this.gridRow];
                    int col = this.gridCol;
                    // The card goes into the first free hand slot. The board cell is set to 0,
                    // which marks it empty. The check on handCount above keeps this index inside
                    // the hand.
                    this.lastTakenCard = iArr[count] = row[col];
                    row[col] = 0;
                    this.handCount = count + 1;
                    sortHand(iArr, size);
                    drawFromStock();
                    this.hasPlayed = true;
                }
                break;
            case 2:
                int i7 = this.gridRow;
                // Cursor moves wrap around. For example, moving up from row 0 with 5 rows lands on
                // row 4, and moving down from row 4 lands on row 0.
                if (i7 <= 0) {
                    i7 = this.gridRows;
                }
                this.gridRow = i7 - 1;
                break;
            case 3:
                int i8 = this.gridRow;
                this.gridRow = i8 < this.gridRows - 1 ? i8 + 1 : 0;
                break;
            case 4:
                int i9 = this.gridCol;
                if (i9 <= 0) {
                    i9 = this.gridColumns;
                }
                this.gridCol = i9 - 1;
                break;
            case 5:
                int i10 = this.gridCol;
                this.gridCol = i10 < this.gridColumns - 1 ? i10 + 1 : 0;
                break;
            case 6:
                // Undo works only once: the flag is cleared below. It restores the saved hand,
                // puts lastTakenCard back at lastTakenRow/lastTakenCol, and shrinks the hand by
                // one.
                if (this.undoAvailable) {
                    for (int i11 = 0; i11 < this.handSize; i11++) {
                        this.hand[i11] = this.savedCards[i11];
                    }
                    this.board[this.lastTakenRow][this.lastTakenCol] = this.lastTakenCard;
                    this.undoAvailable = false;
                    this.handCount--;
                }
                break;
            default:
                break;
        }
    }

    private void setLayoutSmall() {
        setCursorType(8);
        this.stockX = 8;
        this.stockY = 14;
        this.handSize = 34;
        this.handX = 90;
        this.handY = 66;
        this.handSpacing = 36;
        this.pileMargin = 4;
        this.pileGap = 12;
        this.pileCount = 4;
        this.pileCapacity = 24;
        this.foundationX = 90;
        this.foundationY = 14;
        this.slotSpacing = 36;
    }

    private void resetGame6() {
        for (int i = 0; i < 52; i++) {
            this.usedCards[i] = 0;
        }
        for (int i2 = 0; i2 < this.gridRows; i2++) {
            for (int i3 = 0; i3 < this.gridColumns; i3++) {
                // Every board cell is dealt with flag 256 set.
                this.board[i2][i3] = dealBoardCard(-1) | 256;
            }
        }
        this.gridCol = 0;
        this.gridRow = 0;
        this.selectedCol = 0;
        this.selectedRow = 0;
        this.cardsRemaining = 28;
        this.hasPlayed = false;
        this.gameOver = false;
        this.gameCleared = false;
        this.turnCount = 0;
        this.score = 0;
        int i4 = this.gameType;
        // Only types 72, 73 and 74 set slotCount; any other type keeps the previous value.
        if (i4 == 72) {
            this.slotCount = 1;
        } else if (i4 == 73) {
            this.slotCount = 6;
        } else if (i4 == 74) {
            this.slotCount = 16;
        }
        for (int i5 = 0; i5 < this.slotCount; i5++) {
            this.slots[i5] = -1;
        }
        this.matchPending = false;
        this.matchCount = 0;
        this.missCount = 0;
        startNewGame();
        // The whole board is drawn once here, between a matched beginDraw and endDraw.
        this.renderer.beginFrame();
        drawBoard();
        this.renderer.endFrame();
    }

    private void hideDialog() {
        resetDragState(true);
    }

    private boolean handleTouchPress(int x, int y, boolean pressed) {
        if (!pressed) {
            return false;
        }
        // The hit cell is reset before hit testing so a stale hit is never reused. In state 103
        // the press is consumed even when no card is hit.
        this.hitCol = -1;
        this.hitRow = -1;
        if (this.state != 103) {
            return false;
        }
        if (hitTestCard4(x, y)) {
            this.gridCol = this.hitCol;
            this.gridRow = this.hitRow;
            this.touchSelected = true;
            this.needsRedraw = true;
        }
        return true;
    }

    private boolean handleTouchCalibration(int x, int y, boolean pressed) {
        if (!pressed) {
            return false;
        }
        int i = this.state;
        if (i == -10398 || i == 5) {
            // A press outside every region advances the selection, unless the state equals
            // previousState.
            if (findRegion(x, y) == -1 && this.state != this.previousState) {
                moveSelection(1);
                return true;
            }
            return false;
        } else if (i != -10340) {
            return false;
        } else {
            // This is cleared on every press in this state, including presses rejected below.
            this.calibrationIdle = false;
            // At most 9 calibration points are taken; further presses are rejected.
            int i2 = this.calibrationStep;
            if (i2 >= 9) {
                return false;
            }
            int[][] iArr = this.calibrationPoints;
            int dx = x - iArr[i2][0];
            int dy = y - iArr[i2][1];
            Log.i("MyTrace", "andSetTPosTimes = " + this.calibrationStep + " xzure = " + dx + " yzure = " + dy);
            // A touch counts only within 32 px of the target on both axes. For example, target
            // (120, 40) and touch (130, 35) store the offsets 10 and -5.
            int absDx = dx > 0 ? dx : -dx;
            if (absDx > 32) {
                return false;
            }
            int absDy = dy > 0 ? dy : -dy;
            if (absDy > 32) {
                return false;
            }
            int[] iArr2 = this.calibrationOffsetX;
            int i3 = this.calibrationStep;
            iArr2[i3] = dx;
            this.calibrationOffsetY[i3] = dy;
            this.calibrationStep = i3 + 1;
            this.calibrationUpdated = true;
            return true;
        }
    }

    private void renderBoardCells() {
        GameRenderer save = this.renderer;
        // The renderer is swapped to the offscreen image and restored at the end, so all drawing
        // here goes into that image.
        this.renderer = new GameRenderer(this.offscreenImage);
        drawBackground();
        for (int i = 0; i < this.pileCount; i++) {
            for (int j = 0; j < columnLength(i); j++) {
                if (this.hintsEnabled && isWinningTileSimple(this.tableau[i][j])) {
                    this.highlightCard = true;
                }
                drawCardSlot(computeCardY(i, j), pileX(i), this.tableau[i][j], i % 2 == 0 ? 2 : 1, false);
                // Cleared after every tile so that a hint highlight never carries over to the next
                // tile.
                this.highlightCard = false;
            }
        }
        // The four foundation tops are stacked vertically, foundationStep apart.
        for (int j2 = 0; j2 < 4; j2++) {
            drawCardSlot(this.foundationX, this.foundationY + (this.foundationStep * j2), this.foundationTops[j2], 0, false);
        }
        this.renderer = save;
    }

    private void drawCenteredText(String text, int y, boolean convertCodes) {
        int width = measureText2(text);
        // Centers the text within 240 px. For example, a width of 100 gives x = 70.
        drawLabel(text, (240 - width) / 2, y, convertCodes);
    }

    private void updateHighlightRow(int type, boolean select) {
        switch (type) {
            // Types 33 to 36 each combine two highlights (0 or 1 with 2 or 3). Every other type is
            // passed through unchanged.
            case 33:
                updateHighlight(0, select);
                updateHighlight(2, select);
                return;
            case 34:
                updateHighlight(0, select);
                updateHighlight(3, select);
                return;
            case 35:
                updateHighlight(1, select);
                updateHighlight(2, select);
                return;
            case 36:
                updateHighlight(1, select);
                updateHighlight(3, select);
                return;
            default:
                updateHighlight(type, select);
                return;
        }
    }

    private void drawCards() {
        drawBackground();
        drawHeader();
        int count = 0;
        outer:
        for (int row = 0; row < this.gridRows; row++) {
            for (int col = 0; col < this.gridColumns; col++) {
                int x = this.boardLeft + (this.columnSpacing * col);
                int y = this.boardTop + (this.rowSpacing * row);
                // A cell is highlighted when it is either the hovered cell or the selected cell.
                this.cellHighlight = this.hoverCol == col && this.hoverRow == row
                        || this.selectedCol == col && this.selectedRow == row ? 1 : 0;
                int card = this.board[row][col];
                beginDrag(x, y, card, this.hintsEnabled && (canMatchCard(col, row, -1) || canMatchCard(col, row, -3)));
                count++;
                // At most 52 cells are drawn, even if the grid is larger.
                if (count >= 52) {
                    break outer;
                }
            }
        }
        int i = this.cursorCol;
        if (i != -1 && this.cursorVisible) {
            // The cursor is drawn 12 px right of and 18 px below the cell origin, and only while
            // cursorCol is not -1.
            this.renderer.drawImage(this.cursorImage, this.boardLeft + (i * this.columnSpacing) + 12, this.boardTop + (this.cursorRow * this.rowSpacing) + 18);
        }
    }

    private void drawTitle3() {
        showRules("[目標]\n手札（画面左側の札）を場に25枚並べ、\nポーカーの役を縦5列、横5列に作る。\nより高い役点を目指してください。\n\n[注意点]\n通常のポーカーと異なり、ストレートが\nフラッシュより強く（役点が高い）\nなっています。\n", "");
    }

    private void showMessageBox2() {
        gameEngine.beginFrame();
        showMessageDialog(this.message);
        gameEngine.endFrame();
    }

    private void layoutCardDirection(int x, int y, int size, int orientation, boolean layoutOnly) {
        // All flags are reset on each call so the previous card's settings do not carry over. Only
        // orientation 1 rotates the card.
        this.drawFlipped = false;
        this.drawRotated = false;
        this.drawHighlighted = false;
        if (orientation == 1) {
            this.drawRotated = true;
        }
        drawCard(x, y, size, layoutOnly);
    }

    private String[] splitString(char separator, String text) {
        int index = 0;
        // Trailing separators make sure every expected field exists.
        for (int i = 0; i < 22; i++) {
            text = text + separator;
        }
        int pos = text.indexOf(separator);
        int count = 0;
        // Counts one part per separator, so text after the last separator never becomes a part.
        // For example, "a,b" plus 22 commas has 23 separators and yields 23 parts: "a", "b", then
        // 21 empty strings.
        for (; pos >= 0; pos++, pos = text.indexOf(separator, pos)) {
            count++;
        }
        String[] parts = new String[count];
        int end = text.indexOf(separator);
        int start = 0;
        while (end >= 0) {
            parts[index] = text.substring(start, end);
            start = end + 1;
            end = text.indexOf(separator, start);
            index++;
        }
        return parts;
    }

    private int pileX(int index) {
        // Piles are paired: index 2k and 2k + 1 get the same value. For example, piles 2 and 3
        // both give foundationY + pileRowSpacing.
        return this.foundationY + ((index / 2) * this.pileRowSpacing);
    }

    private int cardIndexOf(int code) {
        if (code == 80) {
            return 52;
        }
        // The high nibble is a suit from 1 to 4 and the low nibble a rank from 1 to 13, giving
        // indexes 0 to 51. For example, code 35 (0x23) gives (2 - 1) * 13 + 3 - 1 = 15. Code 80 is
        // mapped to 52, one past the standard cards.
        return ((code / 16) - 1) * 13 + (code % 16) - 1;
    }

    /**
     * Returns the first row in the column holding 0, or gridRows when the column is full.
     */
    private int findEmptyRow2(int col) {
        int r = 0;
        while (r < this.gridRows) {
            if (this.board[r][col] != 0) {
                r++;
            } else {
                return r;
            }
        }
        return r;
    }

    private int findCardPile() {
        return cardCode(pickRandomIndex(-1));
    }

    private int peekStack() {
        int[] iArr = this.savedCards;
        // savedCards[16] holds the stack depth, so its top is at depth - 1. An empty stack returns
        // 0.
        if (iArr[16] <= 0) {
            return 0;
        }
        return iArr[iArr[16] - 1];
    }

    private boolean canStack2(int baseCard, int neighbor) {
        // Only the suit nibble is compared, so rank bits and flags such as 256 are ignored. The
        // result is true only when one card is in {16, 32} and the other is in {48, 64}, in either
        // order.
        int baseSuit = baseCard & 240;
        int neighborSuit = neighbor & 240;
        if ((baseSuit == 16 || baseSuit == 32) && (neighborSuit == 48 || neighborSuit == 64)) {
            return true;
        }
        if ((baseSuit == 48 || baseSuit == 64) && (neighborSuit == 16 || neighborSuit == 32)) {
            return true;
        }
        return false;
    }

    private void handleMenuKey3(int key) {
        if (this.state == 103) {
            dispatchMenuKey(key);
        }
    }

    private void handleCommandAction(int cmd) {
        switch (cmd) {
            case 1:
                boolean hint = true;
                for (int i = 0; i < 4; i++) {
                    if (this.cellGrid[0][i] == 0) {
                        refreshCounts();
                        int[] iArr = this.cardCounts;
                        // The deck top is popped first, so afterwards cardCounts[0] indexes the
                        // card just dealt. The retry swap below exchanges that card with a random
                        // card beneath it.
                        int i2 = iArr[0] - 1;
                        iArr[0] = i2;
                        this.cellGrid[0][i] = this.tableau[0][i2];
                        // Only the first empty cell filled in a call gets the up to three retries.
                        // Later cells take whatever card comes off the deck.
                        if (hint) {
                            boolean again = false;
                            int tries = 0;
                            do {
                                int card = this.cellGrid[0][i] = this.tableau[0][this.cardCounts[0]];
                                // Retry a few times when the first dealt card cannot be played.
                                if (tries >= 3 || canStack(card, true) != -1) {
                                    again = false;
                                } else {
                                    int j = randomBelow(this.cardCounts[0]);
                                    int[] iArr2 = this.tableau[0];
                                    int top = this.cardCounts[0];
                                    int temp = iArr2[top];
                                    iArr2[top] = iArr2[j];
                                    iArr2[j] = temp;
                                    again = true;
                                }
                                tries++;
                            } while (again);
                            hint = false;
                        }
                        this.boardChanged = true;
                        this.cellsDealt = true;
                        // The deck is reshuffled once fewer than 10 cards remain.
                        if (this.cardCounts[0] < 10) {
                            refillDeck(true);
                        }
                    }
                }
                return;
            case 2:
                moveToFoundation(1);
                return;
            case 3:
                moveToFoundation(3);
                return;
            case 4:
                moveToFoundation(0);
                return;
            case 5:
                moveToFoundation(2);
                return;
            case 6:
                // Finishing starts only when canFinish(true) allows it.
                if (canFinish(true)) {
                    refreshCounts();
                    setActive(true);
                    return;
                }
                return;
            case 7:
                // Leaving to state 108 is blocked while exitLocked is set.
                if (!this.exitLocked) {
                    this.state = 108;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void drawBorders() {
        // Nothing is drawn in frameless portrait mode. In landscape, black bars cover both sides
        // of the 240 px area. In portrait, only the top bar is drawn, and only if a top or bottom
        // bar is visible.
        if (!this.portraitMode || !Card.adsDisabled) {
            this.host.setBannerVisible(true);
            drawMenuItem(1, "");
            drawMenuItem(2, "");
            drawButtons();
            if (this.portraitMode) {
                if (!this.topBarVisible && !this.bottomBarVisible) {
                    // This return happens before beginOverlay, so the overlay calls stay paired.
                    return;
                }
                this.renderer.beginFrame();
                fillRect(0, -this.topMargin, 240, this.topMargin, Color.rgb(0, 0, 0));
            } else {
                this.renderer.beginFrame();
                fillRect(-this.leftMargin, 0, this.leftMargin, 240, Color.rgb(0, 0, 0));
                fillRect(240, 0, this.rightMargin, 240, Color.rgb(0, 0, 0));
            }
            this.renderer.endFrame();
        }
    }

    private void setLayoutLarge() {
        setCursorType(8);
        this.foundationX = 106;
        this.foundationY = 118;
        this.boardTop = 174;
        this.boardLeft = 7;
        this.columnSpacing = 33;
        this.handSize = 52;
    }

    private void newGame(boolean clearScores) {
        if (this.hasPlayed && clearScores) {
            // The play count rises only when a round was actually played and cumulative scores are
            // being cleared.
            this.playCounts[this.gameType]++;
        }
        int skip = randomBelow2(this.dealCount);
        for (int i = 0; i < 52; i++) {
            this.usedCards[i] = 0;
        }
        for (int i2 = 0; i2 < this.pileCount; i2++) {
            for (int j = 0; j < this.pileCapacity; j++) {
                this.tableau[i2][j] = 0;
            }
        }
        for (int j2 = 0; j2 < this.handSize; j2++) {
            this.hand[j2] = 112;
        }
        int count = 0;
        for (int i3 = 0; i3 < this.pileCount; i3++) {
            for (int k = 0; k < this.pileCapacity; k++) {
                int[] iArr = this.tableau[i3];
                // Only the positions of the pyramid layout are filled.
                if (iArr[k] != 80 && !(i3 != 0 ? i3 != 1 ? i3 == 2 && k == 9 : k == 2 || k == 5 || k == 8 || k == 9
                        : k != 0 && k != 3 && k != 6)) {
                    // In game type 1, the position counted as number `skip` gets code 80 instead
                    // of a dealt card.
                    if (this.gameType == 1 && count == skip) {
                        iArr[k] = 80;
                    } else {
                        iArr[k] = dealNextCard(-1);
                    }
                    // Bit 256 is set only on cards in piles 0 to 2; the suit and rank bits are
                    // left unchanged.
                    if (i3 <= 2) {
                        int[] iArr2 = this.tableau[i3];
                        iArr2[k] = iArr2[k] | 256;
                    }
                    count++;
                }
            }
        }
        for (int j3 = 0; j3 < this.handSize; j3++) {
            int[] iArr3 = this.hand;
            if (iArr3[j3] != 80) {
                iArr3[j3] = dealNextCard(-1);
            }
        }
        this.stockEmpty = false;
        this.cursorCol = 0;
        this.cursorRow = 3;
        this.drawnCount = 0;
        this.comboCount = 0;
        this.cardsRemaining = this.dealCount;
        if (clearScores) {
            this.totalRounds = 0;
            this.score = 0;
            this.streakAchieved = false;
            this.bonusAchieved = false;
            this.perfectClear = false;
        }
        this.turnCount = 0;
        // This runs after the optional reset, so it holds either 0 or the score carried over from
        // earlier rounds.
        this.roundStartScore = this.score;
        clearSlot(1);
        startTimer(1);
        this.hasPlayed = false;
        this.roundChanged = false;
        startNewGame();
    }

    private void addCard(int x, int y, int w, int h, int color, String back, String front) {
        // The button id is color + 7. The button is drawn pressed when the first touch point
        // currently hits this id.
        int index = color + 7;
        int[] iArr = this.buttonX;
        int i = this.buttonCount;
        iArr[i] = x;
        this.buttonY[i] = y;
        this.buttonLabels[i] = back;
        this.buttonSubLabels[i] = front;
        this.buttonWidths[i] = w;
        // The engine's current color is captured when the button is registered.
        this.buttonColors[i] = gameEngine.getFontSize();
        this.buttonHeights[i] = h;
        this.buttonIds[i] = index;
        this.buttonCount++;
        drawMenuButton(index, findHitTarget(this.touchX[0], this.touchY[0], false) == index);
    }

    private boolean handleTouchDispatch(int x, int y, boolean pressed) {
        if (!pressed) {
            return false;
        }
        // Touches are handled only as presses in state 103. Game type -1 consumes nothing, and any
        // type not listed falls through to tryHold.
        if (this.state != 103) {
            return false;
        }
        switch (this.gameType) {
            case -1:
                return false;
            case 3:
            case 4:
            case 5:
            case 6:
                return onTableauTouchUp(x, y, pressed);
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
                return handleDrag(x, y, pressed);
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
                return tryPlace2(x, y, pressed);
            case 31:
            case 32:
                return handleRelease(x, y, pressed);
            case 33:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
                return tryPlace2(x, y, pressed);
            case 35:
            case 36:
                return tryPlace2(x, y, pressed);
            case 37:
            case 67:
                return handleTouchUp4(x, y, pressed);
            case 38:
                return onTouchUp(x, y, pressed);
            case 39:
            case 72:
            case 73:
            case 74:
                return tryPlace2(x, y, pressed);
            case 41:
            case 42:
            case 54:
            case 55:
                return tryAutoPlay(x, y, pressed);
            case 43:
                return tryPlace2(x, y, pressed);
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
                return handleTouchUp5(x, y, pressed);
            case 71:
                return isDisabledTap(x, y, pressed);
            case 81:
            case 82:
                return tryPlace2(x, y, pressed);
            case 83:
                return tryPlace2(x, y, pressed);
            case 84:
            case 85:
            case 86:
                return onTapRelease(x, y, pressed);
            case 87:
            case 88:
                return tryHandleTap(x, y, pressed);
            case 93:
                return handleTouchDown4(x, y, pressed);
            default:
                return tryPlace2(x, y, pressed);
        }
    }

    private void updateSwipe() {
        long elapsed = System.currentTimeMillis() - this.lastSwipeTime;
        // The duration is at least 1 ms. Velocity is the movement times (100 - duration). For
        // example, 10 px in 40 ms gives 600.
        long duration = 1L;
        if (1L <= elapsed) {
            duration = System.currentTimeMillis() - this.lastSwipeTime;
        }
        if (duration < 100L) {
            int x = this.touchX[0];
            int lastX = this.lastTouchX;
            int weight;
            // Velocity is updated only when the touch moved more than 2 px on some axis. Smaller
            // moves keep the previous velocity.
            if ((x - lastX > 0 ? x - lastX : -(x - lastX)) <= 2) {
                int y = this.touchY[0];
                int lastY = this.lastTouchY;
                int dy = y - lastY;
                if ((y - lastY <= 0 ? -dy : dy) > 2) {
                    weight = 100 - (int) duration;
                    this.swipeVelocityX = (x - lastX) * weight;
                    this.swipeVelocityY = (this.touchY[0] - this.lastTouchY) * weight;
                }
            } else {
                weight = 100 - (int) duration;
                this.swipeVelocityX = (x - lastX) * weight;
                this.swipeVelocityY = (this.touchY[0] - this.lastTouchY) * weight;
            }
        } else {
            // After 100 ms without an update, any swipe velocity is discarded.
            this.swipeVelocityX = 0;
            this.swipeVelocityY = 0;
        }
        // The last position and time are recorded on every call, whether or not the velocity
        // changed.
        this.lastTouchX = this.touchX[0];
        this.lastTouchY = this.touchY[0];
        this.lastSwipeTime = System.currentTimeMillis();
    }

    private void drawPlaceholders(int x, int y) {
        GameRenderer save = this.renderer;
        this.renderer = new GameRenderer(this.offscreenImage);
        drawBackground();
        for (int i = 0; i < this.pileCapacity; i++) {
            redrawTable(i);
        }
        int type = this.gameType;
        // The stock card is drawn only for game types 14 to 16 and 19 to 20. An empty stock, 0, is
        // shown as 112.
        if ((type >= 14 && type <= 16) || (type >= 19 && type <= 20)) {
            int sx = this.stockX;
            int sy = this.stockY;
            int top = this.savedCards[0];
            if (top == 0) {
                top = 112;
            }
            drawCardImage(sx, sy, top);
        }
        this.renderer = save;
    }

    private void drawTextLine(String text, int x, int y) {
        drawTextCentered(text, x, y, true);
    }

    /**
     * A card code not dealt yet in this deal (usedCards). With a rank given, that rank is
     * preferred for up to 100 draws.
     */
    private int dealBoardCard(int rank) {
        int index;
        int tries = 0;
        do {
            index = randomBelow2(52);
        } while (this.usedCards[index] >= 1 || rank != -1 && (cardCode(index) & 0xf) != rank && tries++ < 100);
        this.usedCards[index]++;
        return cardCode(index);
    }

    /** Sorts the first count cards by rank (ace low), then suit; empty entries (0) stay at the end. */
    private void sortHand(int[] cards, int count) {
        for (int i = 1; i < count; i++) {
            int card = cards[i];
            int key = card == 0 ? Integer.MAX_VALUE : (card & 0xf) << 8 | card & 0xf0;
            int j = i - 1;
            while (j >= 0 && (cards[j] == 0 ? Integer.MAX_VALUE : (cards[j] & 0xf) << 8 | cards[j] & 0xf0) > key) {
                cards[j + 1] = cards[j];
                j--;
            }
            cards[j + 1] = card;
        }
    }

    /** Records where the card taken into the hand came from, so command 6 can undo it, and redraws. */
    private void drawFromStock() {
        this.lastTakenRow = this.gridRow;
        this.lastTakenCol = this.gridCol;
        this.undoAvailable = true;
        this.boardChanged = true;
    }

    /** A card that the next foundation takes: an ace on an empty one, else the next rank of its suit. */
    private boolean isWinningTileSimple(int card) {
        if (card == 0 || (card & 0x100) != 0) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            int top = this.foundationTops[i];
            if (top == 0 ? (card & 0xf) == 1 : (card & 0xf0) == (top & 0xf0) && (card & 0xf) == (top & 0xf) + 1) {
                return true;
            }
        }
        return false;
    }

    /** Turns the finishing run (started once neither side can play) on or off. */
    private void setActive(boolean active) {
        this.autoPlayEnabled = active;
        this.boardChanged = true;
    }

    private void showMessageDialog(String text) {
        drawDialogBox(text, 0, measureText2(text) + 24);
    }

    private void dispatchMenuKey(int key) {
        handleGameKey(key);
    }

    private void dispatchTapCommand(int cmd) {
        handleGameKey(cmd);
    }
}
