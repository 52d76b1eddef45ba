package jp.ralrerel.card;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;

/********************************************************
 * カード・ゲーム全体のイベントハンドラ
 ********************************************************/
class CardGameView extends SurfaceView
        implements SurfaceHolder.Callback, Runnable {
    private int wasteX;
    private int moveCounter;
    private int deckSize;
    private boolean gameStarted;
    private int layoutState;
    private boolean inputLocked;
    private boolean holding;
    private int pileSpacing;
    private boolean boardTouched;
    private boolean simpleMenu;
    private int pileCount;
    private boolean compactMenu;
    private int maxPileDepth;
    private boolean soundOn;
    private boolean menuItem2Enabled;
    private boolean menuItem3Enabled;
    private boolean touchEnabled;
    private int gameType;
    private boolean paused;
    private boolean menuVisible;
    private long startTime;
    private int elapsedSeconds;
    private int score;
    private int lineHeight;
    private boolean dialogVisible;
    private long pausedTime;
    private boolean autoPlay;
    private boolean hintEnabled;
    private int selectedColumn;
    private boolean easyMode;
    private int selectedRow;
    private boolean vibrationEnabled;
    private int viewOffset;
    private int lastCursorColumn;
    private int lastCursorRow;
    private int frameCount;
    private int selectedPile;
    private int targetSlot;
    private int cursorColumn;
    SpriteImage cardImage;
    private int cursorRow;
    private int hintColumn;
    private int hintRow;
    private int hintTimer;
    private int animationStep;
    private int touchedColumn;
    private int sourcePile;
    private int touchedRow;
    private int stockIndex;
    private int touchedPile;
    private int cardWidth;
    private int stockCount;
    private boolean cleared;
    private int cardHeight;
    private int touchedArea;
    private int boardX;
    private int columnPitch;
    private GameRenderer canvas;
    private int boardColumns;
    private int boardRows;
    private int deckX;
    private int cardsRemaining;
    private boolean hintUsed;
    private String message;
    private int cursorX;
    private boolean scrolling;
    private int deckY;
    private int speed;
    private int difficulty;
    private boolean confirmPending;
    private int[] cardDeck = new int[72];
    SpriteImage backImage;
    private int[] state;
    private int[][] board;
    private int[] stock;
    private int[][] piles;
    private boolean[][] marked;
    private int[] playCounts;
    private int touchMode;
    private int[] scores;
    private long[] bestTimes;

    /**
     * Game types 54 and 55 get their own rules and easy-mode texts; every other type shares the
     * first pair.
     */
    private void showPairRules() {
        int type = gameType;
        String rules;
        String easyRules;
        if (type != 54 && type != 55) {
            rules = "[\u76ee\u6a19]\n\u5834\u672d\uff08\u753b\u9762\u53f3\u5074\u306e\u672d\uff09\u3068\u624b\u672d\uff08\u753b\u9762\u5de6\u5074\n\u306e\u672d\uff09\u3092\u5168\u3066\u53d6\u308a\u53bb\u308b\u3002\n\n[\u30eb\u30fc\u30eb]\n\u5834\u672d\u306f\u4e0a\u4e0b\u5de6\u53f3\u304b\u659c\u3081\u3067\u540c\u3058\u6570\u5b57\u306b\u306a\u308b\n\u3082\u306e2\u3064\u3092\u9078\u629e\u3059\u308b\u3068\u3001\u53d6\u308a\u53bb\u308b\u3053\u3068\u304c\n\u53ef\u80fd\u3067\u3059\u3002\n\n\u624b\u672d\u3092\u30bf\u30c3\u30d7\u307e\u305f\u306f\uff92\uff78\uff99\u30ad\u30fc\u3067\u3001\u624b\u672d\u3092\n\u5834\u306b1\u679a\u305a\u3064\u3081\u304f\u308b\u3053\u3068\u304c\u53ef\u80fd\u3067\u3059\u3002\n\n";
            easyRules = "\u30a4\u30fc\u30b8\u30fc\u30e2\u30fc\u30c9\u3067\u306f\u3001\u7d75\u672d\u306f\u5168\u3066\u540c\u3058\n\u6570\u5b57\u3068\u898b\u306a\u3057\u3066\u3001\u53d6\u308a\u53bb\u308b\u3053\u3068\u304c\u53ef\u80fd\n\u3067\u3059\u3002\n\u30d2\u30f3\u30c8\u8868\u793a\u3092\u884c\u3046\u3068\u53d6\u308a\u53bb\u308b\u3053\u3068\u304c\u53ef\u80fd\u306a\u672d\n\u3092\u8868\u793a\u3057\u307e\u3059\u3002\n\n\u305f\u3060\u3057\u3001\u30d2\u30f3\u30c8\u3092\u4f7f\u3046\u3068\u6642\u9593\u304c10\u79d2\u52a0\u7b97\n\u3055\u308c\u307e\u3059\u3002\n\n\n";
        } else {
            rules = "[\u76ee\u6a19]\n\u5834\u672d\uff08\u753b\u9762\u53f3\u5074\u306e\u672d\uff09\u3068\u624b\u672d\uff08\u753b\u9762\u5de6\u5074\n\u306e\u672d\uff09\u3092\u5168\u3066\u53d6\u308a\u53bb\u308b\u3002\n\n[\u30eb\u30fc\u30eb]\n\u5834\u672d\u306f\u4e0a\u4e0b\u5de6\u53f3\u304b\u659c\u3081\u3067\u540c\u3058\u6570\u5b57\u306b\u306a\u308b\n\u3082\u306e2\u3064\u3092\u9078\u629e\u3059\u308b\u3068\u3001\u53d6\u308a\u53bb\u308b\u3053\u3068\u304c\n\u53ef\u80fd\u3067\u3059\u3002\n\n\u5834\u672d\u304c\u306a\u304f\u306a\u308b\u3068\u3001\u7a7a\u5834\u6240\u304c\u8a70\u3081\u3066\u4e26\u3079\n\u3089\u308c\u3001\u6700\u5f8c\u306b\u81ea\u52d5\u7684\u306b\u624b\u672d\u3088\u308a\u672d\u304c\u88dc\u5145\n\u3055\u308c\u307e\u3059\u3002\n";
            easyRules = "\u30a4\u30fc\u30b8\u30fc\u30e2\u30fc\u30c9\u3067\u306f\u3001\u7d75\u672d\u306f\u5168\u3066\u540c\u3058\n\u6570\u5b57\u3068\u898b\u306a\u3057\u3066\u3001\u53d6\u308a\u53bb\u308b\u3053\u3068\u304c\u53ef\u80fd\n\u3067\u3059\u3002\n\n\u30d2\u30f3\u30c8\u8868\u793a\u3092\u884c\u3046\u3068\u53d6\u308a\u53bb\u308b\u3053\u3068\u304c\u53ef\u80fd\u306a\u672d\n\u3092\u8868\u793a\u3057\u307e\u3059\u3002\n\n\u305f\u3060\u3057\u3001\u30d2\u30f3\u30c8\u3092\u4f7f\u3046\u3068\u6642\u9593\u304c10\u79d2\u52a0\u7b97\n\u3055\u308c\u307e\u3059\u3002\n\n\n";
        }
        showRules(rules, easyRules);
    }

    /**
     * Types 38 and 39 have their own rules screens, and types 43 and 71 to 74 show none. Types
     * 0–2, 3–6 and 7–20 share a screen per group, and every other type falls back to the default
     * rules.
     */
    private void showGameRules() {
        int type = gameType;
        if (type != 38) {
            if (type != 39) {
                if (type != 43) {
                    switch (type) {
                        case 0:
                        case 1:
                        case 2:
                            showHelpText6();
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            showHelp2();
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
                            showRulesTypes7To20();
                            break;
                        default:
                            switch (type) {
                                case 71:
                                case 72:
                                case 73:
                                case 74:
                                    break;
                                default:
                                    showRules3();
                                    break;
                            }
                            break;
                    }
                }
            } else {
                showScoreHelp();
            }
        } else {
            showScoreHelp();
        }
    }

    /**
     * The arrows are drawn in yellow 5 px below the text, at x = 20 (direction 0) and x = 220
     * (direction 1). The paint is reset first so the message's paint settings do not carry over.
     */
    private void drawMessageWithArrows(String text, int y, boolean withArrows) {
        drawTitle(text, y);
        if (withArrows) {
            resetPaint();
            int arrowY = y + 5;
            drawArrow(20, arrowY, Color.rgb(255, 255, 0), 0, 0);
            drawArrow(220, arrowY, Color.rgb(255, 255, 0), 1, 0);
        }
    }

    /**
     * Removing cards counts as the game having started, which startGame later uses to bump the
     * play count. The focus is saved in state[0] while the removal is animated and set back to -1
     * afterwards.
     */
    private void removeMarkedCards() {
        gameStarted = true;
        state[0] = currentFocus();
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardColumns; col++) {
                if (marked[row][col]) {
                    board[row][col] = 0;
                }
            }
        }
        refreshBoard();
        canvas.beginFrame();
        drawBoard();
        canvas.endFrame();
        sleepQuietly(150);
        animateRemoval();
        state[0] = -1;
        // 残りの札を詰めて並べ直す
        int[] remaining = new int[52];
        int count = 0;
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardColumns; col++) {
                int card = board[row][col];
                if (card != 0) {
                    remaining[count] = card;
                    count++;
                }
            }
        }
        int next = 0;
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardColumns; col++) {
                int[] line = board[row];
                line[col] = 0;
                if (next < count) {
                    line[col] = remaining[next];
                    next++;
                }
            }
        }
        // The cursor row is clamped to the last card of its column, and to 0 if the column is
        // empty.
        if (this.cursorRow > columnDepth(cursorColumn) - 1) {
            this.cursorRow = columnDepth(cursorColumn) - 1 > 0 ? columnDepth(cursorColumn) - 1 : 0;
        }
        // If the cursor cell is still empty, the cursor moves to the rightmost filled column on
        // the same row. If that row is empty it stays where it is.
        if (board[this.cursorRow][cursorColumn] == 0) {
            int col;
            for (col = boardColumns - 1; col >= 0 && board[this.cursorRow][col] == 0; col--) {}
            if (col >= 0) {
                cursorColumn = col;
            }
        }
        lastCursorColumn = cursorColumn;
        lastCursorRow = this.cursorRow;
        canvas.beginFrame();
        drawBoard();
        canvas.endFrame();
        // The game is cleared only when the stock is empty and column 0 holds nothing, which after
        // packing means the whole board is empty.
        if (stockCount == 0 && columnDepth(0) == 0) {
            onCleared();
            return;
        }
        int type = gameType;
        // For types 54 and 55, the hand refills the board twice after a removal, and then the
        // remaining moves are checked.
        if (type == 54 || type == 55) {
            sleepQuietly(150);
            refillFromHand();
            refillFromHand();
            checkMoves();
        }
    }

    /**
     * The row is not used; every row of a column shares the same x.
     */
    private int columnX(int column, int row) {
        return boardX + column * columnPitch;
    }

    /**
     * At most 65535 bytes are returned. Once the buffer is full, read is asked for 0 bytes and
     * returns 0, which ends the loop as if the end of the stream had been reached.
     */
    private byte[] readAllBytes(InputStream stream) throws IOException {
        byte[] buffer = new byte[65535];
        int total = 0;
        while (true) {
            int read = stream.read(buffer, total, 65535 - total);
            if (read <= 0) {
                byte[] result = new byte[total];
                System.arraycopy(buffer, 0, result, 0, total);
                return result;
            }
            total += read;
        }
    }

    /**
     * Maps a visible menu position to one of the item ids 0 to 7, skipping hidden items. Item 2 is
     * hidden unless menuItem2Enabled, and item 3 unless menuItem3Enabled. Both are hidden in the
     * simple or compact menu. Example: with 2 and 3 hidden, position 2 gives item 4. A position
     * past the end gives -1.
     */
    private int menuItemAt(int index) {
        int visible = 0;
        for (int item = 0; item < 8; item++) {
            if ((menuItem2Enabled || item != 2) && (menuItem3Enabled || item != 3) && (!simpleMenu && !compactMenu || item != 2 && item != 3)) {
                if (index == visible) {
                    return item;
                }
                visible++;
            }
        }
        return -1;
    }

    /**
     * Cards in a pile are contiguous from depth 0, so counting stops at the first 0 or at
     * maxPileDepth.
     */
    private int pileCardCount(int pile) {
        int count = 0;
        for (int depth = 0; depth < maxPileDepth && piles[pile][depth] != 0; depth++) {
            count++;
        }
        return count;
    }

    private int topRankOf(int pile) {
        return cardRank(topCardOf(pile));
    }

    /**
     * A card with bit 0x100 set never moves, and a card whose low nibble is 13 at position 0 gets
     * false. The whole value must equal the target top minus 1, so the high bits must match as
     * well. An empty pile (top 0) accepts only a low nibble of 13. The source pile is never a
     * target.
     */
    private boolean canMoveToAnotherPile(int card, int position, int excludedPile) {
        if ((card & 0x100) != 0) {
            return false;
        }
        for (int pile = 0; pile < pileCount; pile++) {
            if (pile != excludedPile) {
                int top = getTopCard(pile);
                if (position == 0 && (card & 0xf) == 13) {
                    return false;
                }
                if (top - 1 == card || top == 0 && (card & 0xf) == 13) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isStuck() {
        // This holds up to 9 cards per suit, with suit = high nibble − 1. The board must therefore
        // hold only high nibbles 1 to 4 and at most 9 cards below 10 per suit.
        int[][] cardsBySuit = (int[][]) Array.newInstance(int.class, 4, 9);
        int[] suitCounts = new int[4];
        int type = gameType;
        if (type != 65 && type != 66) {
            // 26, 27 and 28 are 0x1A to 0x1C, which is high nibble 1 with low nibbles 10 to 12.
            // The four checks cover high nibbles 1 to 4, and any complete triple means a move
            // exists.
            if (isCardOnBoard(26) && isCardOnBoard(27) && isCardOnBoard(28)) {
                return false;
            }
            if (isCardOnBoard(42) && isCardOnBoard(43) && isCardOnBoard(44)) {
                return false;
            }
            if (isCardOnBoard(58) && isCardOnBoard(59) && isCardOnBoard(60)) {
                return false;
            }
            if (isCardOnBoard(74) && isCardOnBoard(75) && isCardOnBoard(76)) {
                return false;
            }
            for (int row = 0; row < boardRows; row++) {
                for (int col = 0; col < boardColumns; col++) {
                    int card = board[row][col];
                    int suit = (card & 0xf0) >> 4;
                    if ((card & 0xf) < 10 && card != 0) {
                        suit--;
                        cardsBySuit[suit][suitCounts[suit]] = card;
                        suitCounts[suit]++;
                    }
                }
            }
            // 合計15になる数字の組み合わせ
            int[][] sumSets = {{1, 2, 3, 4, 5}, {1, 2, 3, 9}, {1, 2, 4, 8}, {1, 2, 5, 7}, {1, 3, 4, 7}, {1, 3, 5, 6},
                    {2, 3, 4, 6}, {1, 5, 9}, {1, 6, 8}, {2, 4, 9}, {2, 5, 8}, {2, 6, 7}, {3, 4, 8}, {3, 5, 7},
                    {4, 5, 6}, {7, 8}, {6, 9}};
            for (int suit = 0; suit < 4; suit++) {
                for (int set = 0; set < 17; set++) {
                    int matched = 0;
                    while (true) {
                        int[] values = sumSets[set];
                        if (matched >= values.length || !containsValue(values[matched], cardsBySuit[suit], suitCounts[suit])) {
                            break;
                        }
                        matched++;
                    }
                    if (matched == sumSets[set].length) {
                        return false;
                    }
                }
            }
            return true;
        }
        if (type == 65) {
            // Type 65 also needs low nibble 13 (0x1D) to complete the group of the same suit. Type
            // 66 accepts ranks 10 to 13 from any suits.
            if (isCardOnBoard(26) && isCardOnBoard(27) && isCardOnBoard(28) && isCardOnBoard(29)) {
                return false;
            }
            if (isCardOnBoard(42) && isCardOnBoard(43) && isCardOnBoard(44) && isCardOnBoard(45)) {
                return false;
            }
            if (isCardOnBoard(58) && isCardOnBoard(59) && isCardOnBoard(60) && isCardOnBoard(61)) {
                return false;
            }
            if (isCardOnBoard(74) && isCardOnBoard(75) && isCardOnBoard(76) && isCardOnBoard(77)) {
                return false;
            }
        } else if (hasRankOnBoard(10) && hasRankOnBoard(11) && hasRankOnBoard(12) && hasRankOnBoard(13)) {
            return false;
        }
        // If no group is complete, the board is stuck only when no remaining cell has a pair.
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardColumns; col++) {
                if (!isRemovedAt(col, row) && canSumToTen(col, row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private void scrollToMiddle() {
        // This scrolls down by seven lines. Example: lineHeight 20 gives 20 * 14 / 2 = 140.
        setViewOffset(0, lineHeight * 14 / 2);
    }

    private void handleKey(int key) {
        // Any key first ends scrolling and resets the view offset, so key 6 always restarts
        // scrolling from offset 0.
        boolean wasScrolling = this.scrolling;
        int value = 0;
        if (wasScrolling) {
            this.scrolling = false;
            setViewOffset(0, 0);
        }
        // These are the wrap-around values for key 4: slot 7 while holding, slot 3 otherwise. The
        // targetSlot set inside the branch is overwritten right after.
        int wideSlot = 7;
        int narrowSlot = 3;
        switch (key) {
            case 1:
                {
                    int[] st = state;
                    int focus = st[0];
                    // state[0] is the focus (0 = piles, 1 = slots). state[1] is the pick-up source
                    // (0 = pile, 1 = slot), and state[2] is the number of cards held.
                    if (focus == 1 && 4 <= this.targetSlot) {
                        if (holding) {
                            placeOnFoundation();
                        }
                        break;
                    }
                    // A second key 1 right after a pick-up confirms it and moves the card
                    // automatically instead of dropping it.
                    if (confirmPending) {
                        confirmPending = false;
                        playSound(2);
                        autoMoveCard();
                        break;
                    }
                    if (holding) {
                        dropHeldCards();
                    } else if (focus != 1) {
                        if (pileCardCount(this.selectedPile) > 0) {
                            state[2] = movableCount(this.selectedPile);
                            holding = true;
                            state[1] = 0;
                            this.sourcePile = this.selectedPile;
                            scrollToMiddle();
                            value = 1;
                        }
                    } else {
                        int[] stockCards = stock;
                        int slot = this.targetSlot;
                        // A slot holding 112 is not picked up. While holding, key 2 looks for such
                        // a slot as a free target.
                        if (stockCards[slot] != 112) {
                            st[2] = 1;
                            holding = true;
                            st[1] = 1;
                            this.sourcePile = slot;
                            scrollToMiddle();
                            value = 1;
                        }
                    }
                    if (value != 0) {
                        playSound(2);
                        startEffect(2);
                        confirmPending = true;
                    }
                    break;
                }
            case 2:
                {
                    confirmPending = false;
                    if (holding) {
                        int[] st = state;
                        if (st[0] == 0) {
                            int source = this.sourcePile;
                            int selected = this.selectedPile;
                            // While holding from the selected pile, key 2 first grows the held
                            // count up to movableCount. Only after that does it move the focus to
                            // the slots.
                            if (source == selected && st[2] < movableCount(selected)) {
                                state[2]++;
                                break;
                            }
                        }
                    }
                    int[] st = state;
                    if (st[0] == 1) {
                        break;
                    }
                    st[0] = 1;
                    boolean wasHolding = holding;
                    int selected;
                    if (wasHolding) {
                        selected = this.selectedPile;
                        this.targetSlot = selected;
                    } else {
                        this.targetSlot = 3;
                        selected = this.selectedPile;
                        if (selected < 4) {
                            this.targetSlot = selected;
                        }
                    }
                    if (wasHolding) {
                        int slot = this.targetSlot;
                        // While holding, an occupied target among slots 0 to 3 is replaced by the
                        // first slot holding 112. `value` is still 0 here.
                        if (slot <= 3 && stock[slot] != 112 && this.selectedPile <= 3) {
                            for (; value < 4; value++) {
                                if (stock[value] == 112) {
                                    this.targetSlot = value;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
            case 3:
                {
                    confirmPending = false;
                    if (holding) {
                        int[] st = state;
                        if (st[0] == 0) {
                            // While holding in the piles, key 3 shrinks the held count but never
                            // below 1.
                            int count = st[2];
                            if (count > 1) {
                                st[2] = count - 1;
                            }
                            break;
                        }
                    }
                    // selectedPile follows targetSlot even when the focus is already on the piles.
                    this.selectedPile = this.targetSlot;
                    int[] st = state;
                    if (st[0] == 0) {
                        break;
                    }
                    st[0] = 0;
                    break;
                }
            case 4:
                {
                    confirmPending = false;
                    if (state[0] != 1) {
                        int selected = this.selectedPile;
                        int previous;
                        if (selected <= 0) {
                            previous = pileCount - 1;
                            this.selectedPile = previous;
                        } else {
                            previous = selected - 1;
                        }
                        this.selectedPile = previous;
                        break;
                    }
                    if (holding) {
                        int slot = this.targetSlot;
                        if (slot <= 0) {
                            this.targetSlot = 7;
                        } else {
                            wideSlot = slot - 1;
                        }
                        this.targetSlot = wideSlot;
                        break;
                    }
                    int slot = this.targetSlot;
                    if (slot <= 0) {
                        this.targetSlot = 3;
                    } else {
                        narrowSlot = slot - 1;
                    }
                    this.targetSlot = narrowSlot;
                    break;
                }
            case 5:
                confirmPending = false;
                if (state[0] != 1) {
                    int selected = this.selectedPile;
                    // `value` is still 0 here, so moving right from the last pile wraps to pile 0.
                    if (selected >= pileCount - 1) {
                        this.selectedPile = 0;
                    } else {
                        value = selected + 1;
                    }
                    this.selectedPile = value;
                    break;
                }
                // Slots wrap over 0 to 7 while holding and 0 to 3 otherwise. Game type 4 never
                // stops on slot 3.
                do {
                    int slot;
                    if (holding) {
                        slot = this.targetSlot;
                        if (slot < 7) {
                            slot++;
                        } else {
                            this.targetSlot = 0;
                            slot = 0;
                        }
                    } else {
                        slot = this.targetSlot;
                        if (slot < 3) {
                            slot++;
                        } else {
                            this.targetSlot = 0;
                            slot = 0;
                        }
                    }
                    this.targetSlot = slot;
                } while (gameType == 4 && this.targetSlot == 3);
                break;
            case 6:
                this.scrolling = true;
                setViewOffset(0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Removes zero entries from the first state[15] stock cards, keeping the order of the rest.
     * state[15] drops by one for each zero. Afterwards stockIndex and stockCount are both 0.
     */
    private void compactStock() {
        int total = state[15];
        int kept = 0;
        for (int index = 0; index < total; index++) {
            int[] cards = stock;
            int card = cards[index];
            if (card == 0) {
                state[15]--;
            } else {
                cards[kept] = card;
                kept++;
            }
        }
        stockIndex = 0;
        stockCount = 0;
    }

    /** The top of the card at depth row of a pile, as drawPiles places it. */
    private int cardY(int row) {
        return layoutTop + row * cardOverlap;
    }

    private boolean hitTestPiles(int x, int y) {
        // Rows are tried from the shallowest, so where cards overlap, the lowest row index under
        // the point wins.
        for (int row = 0; row < maxPileDepth; row++) {
            for (int pile = 0; pile < pileCount; pile++) {
                int left = cardX(pile, row);
                int top = cardY(row);
                if (left <= x && x <= left + cardWidth && top <= y && y <= top + cardHeight && hasCardAt(pile, row)) {
                    touchedColumn = pile;
                    touchedRow = row;
                    touchedArea = 0;
                    return true;
                }
            }
        }
        int deckLeft = this.deckX;
        // The deck's hit box reaches 8 px further left and down than the card. The waste box
        // reaches 8 px further right and down. touchedPile is 0 for the deck, 1 for the waste and
        // 2 for the extra area.
        if (deckLeft - 8 <= x && x <= deckLeft + cardWidth) {
            int deckTop = this.deckY;
            if (deckTop <= y && y <= deckTop + cardHeight + 8) {
                touchedPile = 0;
                touchedArea = 1;
                return true;
            }
        }
        int wasteLeft = wasteX;
        if (wasteLeft <= x && x <= cardWidth + wasteLeft + 8) {
            int deckTop = this.deckY;
            if (deckTop <= y && y <= deckTop + cardHeight + 8) {
                touchedPile = 1;
                touchedArea = 1;
                return true;
            }
        }
        int extraLeft = wasteLeft + pileSpacing;
        // The third area, one pileSpacing right of the waste, exists only in game type 24.
        if (gameType == 24 && extraLeft <= x && x <= extraLeft + cardWidth + 8) {
            int deckTop = this.deckY;
            if (deckTop <= y && y <= deckTop + cardHeight + 8) {
                touchedPile = 2;
                touchedArea = 1;
                return true;
            }
        }
        return false;
    }

    private void startGame() {
        // The previous game counts as played only if a removal happened (gameStarted). gameStarted
        // is cleared again at the end.
        if (gameStarted) {
            playCounts[gameType]++;
        }
        int dealt;
        int type;
        // Types 78 to 80 are redealt until isUnsolvableDeal returns false, so this loop has no
        // bound of its own.
        do {
            int current = gameType;
            if (current != 78 && current != 79 && current != 80) {
                dealt = dealCards();
            } else {
                dealt = dealCardsAlt();
            }
            type = gameType;
        } while ((type == 78 || type == 79 || type == 80) && isUnsolvableDeal());
        int[] st = state;
        stockIndex = 0;
        st[0] = 0;
        selectedColumn = 0;
        moveCounter = 0;
        st[1] = 99999;
        int current = gameType;
        // Types 89 and 91 count 8 cards fewer than deckSize as remaining.
        cardsRemaining = current != 89 && current != 91 ? deckSize : deckSize - 8;
        if (current != 68 && current != 69 && current != 70) {
            if (current == 64) {
                stockCount = deckSize;
                for (int index = 0; index < deckSize; index++) {
                    stock[index] = takeCardFromPile(-1);
                }
                cardsRemaining = 52;
            } else {
                int firstRow = 4;
                if (current == 62) {
                    // Type 62 adds four cards to every pile from 1 upward, at depths pile + 1 to
                    // pile + 4.
                    for (int row = 0; row < 4; row++) {
                        for (int pile = 1; pile < pileCount; pile++) {
                            piles[pile][row + pile + 1] = takeCardFromPile(-1);
                        }
                    }
                    cardsRemaining = 52;
                } else if (current != 63) {
                    stockCount = deckSize - dealt;
                    for (int index = 0; index < stockCount; index++) {
                        stock[index] = takeCardFromPile(-1);
                    }
                } else {
                    // Type 63 fills depths 4 to 6 of every pile, then depth 7 of piles 0 to 2.
                    // That is 3 * pileCount + 3 cards.
                    for (; firstRow < 7; firstRow++) {
                        for (int pile = 0; pile < pileCount; pile++) {
                            piles[pile][firstRow] = takeCardFromPile(-1);
                        }
                    }
                    piles[0][7] = takeCardFromPile(-1);
                    piles[1][7] = takeCardFromPile(-1);
                    piles[2][7] = takeCardFromPile(-1);
                    cardsRemaining = 52;
                }
            }
        } else {
            // Types 68 to 70 put the undealt cards in the stock, and state[1] starts as 1 only for
            // type 69.
            st[1] = current == 69 ? 1 : 0;
            stockCount = deckSize - dealt;
            for (int index = 0; index < stockCount; index++) {
                stock[index] = takeCardFromPile(-1);
            }
        }
        gameStarted = false;
        hintUsed = false;
        cleared = false;
        confirmPending = false;
        resetSelection();
        startTimer();
    }

    /**
     * Only touchMode 103 handles presses, and there every press returns true even if nothing was
     * hit. Releases and locked input return false.
     */
    private boolean handleTouch(int x, int y, boolean pressed) {
        boolean handled = false;
        if (pressed && !inputLocked) {
            touchedColumn = -1;
            touchedRow = -1;
            if (touchMode != 103) {
                return false;
            }
            boolean hit = hitTestBoard(x, y);
            handled = true;
            if (hit) {
                selectedColumn = touchedColumn;
                selectedRow = touchedRow;
                boardTouched = true;
            } else {
                int type = gameType;
                // In types 56 and 60, a touch near the deck that misses the board is passed on as
                // key code 6.
                if (type == 56 || type == 60) {
                    int deckLeft = this.deckX;
                    if (deckLeft - 6 <= x && x <= deckLeft + cardWidth + 4) {
                        int deckTop = this.deckY;
                        if (deckTop - 12 <= y && y <= deckTop + cardHeight + 8) {
                            moveSelection(6);
                        }
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Types 84 and 85 select one card at a time; every other type selects two.
     */
    private int cardsPerSelection() {
        int type = gameType;
        if (type != 84 && type != 85) {
            return 2;
        }
        return 1;
    }

    /** Whether a cell has been taken off the board (empty or marked for removal). */
    private boolean isRemovedAt(int col, int row) {
        return board[row][col] == 0 || marked[row][col];
    }

    /** Whether this exact card code lies on the board. */
    private boolean isCardOnBoard(int card) {
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardColumns; col++) {
                if (board[row][col] == card) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a card of this rank lies on the board. */
    private boolean hasRankOnBoard(int rank) {
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardColumns; col++) {
                int card = board[row][col];
                if (card != 0 && (card & 0xf) == rank) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Cards in a board column, counted from row 0 to the first empty cell. */
    private int columnDepth(int col) {
        int depth = 0;
        while (depth < boardRows && board[depth][col] != 0) {
            depth++;
        }
        return depth;
    }

    /** The cursor cell as one number in reading order. */
    private int currentFocus() {
        return cursorRow * boardColumns + cursorColumn;
    }

    private boolean hasCardAt(int pile, int row) {
        return piles[pile][row] != 0;
    }

    /** The removed cards' marks go, and the emptied board is shown for a moment. */
    private void animateRemoval() {
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardColumns; col++) {
                marked[row][col] = false;
            }
        }
        canvas.beginFrame();
        drawBoard();
        canvas.endFrame();
        sleepQuietly(150);
    }

    /** One hand card fills the first empty cell of the board. */
    private void refillFromHand() {
        if (stockCount <= 0) {
            return;
        }
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardColumns; col++) {
                if (board[row][col] == 0) {
                    stockCount--;
                    board[row][col] = stock[stockCount];
                    stock[stockCount] = 0;
                    canvas.beginFrame();
                    drawBoard();
                    canvas.endFrame();
                    sleepQuietly(150);
                    return;
                }
            }
        }
    }

    /**
     * The first cards of the piles: none for 64 (all go to the stock), four rows for 63, else pile
     * n gets n + 1 cards with all but its last face down (bit 0x100).
     *
     * @return the number of cards dealt
     */
    private int dealCards() {
        for (int i = 0; i < 52; i++) {
            deckCounts[i] = 0;
        }
        for (int pile = 0; pile < pileCount; pile++) {
            for (int depth = 0; depth < maxPileDepth; depth++) {
                piles[pile][depth] = 0;
            }
        }
        if (gameType == 64) {
            return 0;
        }
        int dealt = 0;
        for (int pile = 0; pile < pileCount; pile++) {
            int count = gameType == 63 ? 4 : pile + 1;
            for (int depth = 0; depth < count; depth++) {
                int card = takeCardFromPile(-1);
                piles[pile][depth] = gameType != 63 && depth < count - 1 ? card | 0x100 : card;
                dealt++;
            }
        }
        return dealt;
    }

    /**
     * Scorpion (78 to 80): seven piles of seven. Normal hides the first three cards of piles 0 to
     * 3, hard those of every pile, easy none.
     *
     * @return the number of cards dealt
     */
    private int dealCardsAlt() {
        for (int i = 0; i < 52; i++) {
            deckCounts[i] = 0;
        }
        for (int pile = 0; pile < pileCount; pile++) {
            for (int depth = 0; depth < maxPileDepth; depth++) {
                piles[pile][depth] = 0;
            }
        }
        int hiddenRows = gameType == 78 ? 0 : 3;
        int hiddenPiles = gameType == 80 ? 7 : 4;
        for (int pile = 0; pile < 7; pile++) {
            for (int depth = 0; depth < 7; depth++) {
                int card = takeCardFromPile(-1);
                piles[pile][depth] = pile < hiddenPiles && depth < hiddenRows ? card | 0x100 : card;
            }
        }
        return 49;
    }

    /** A deal is thrown back when no face-up card can move to another pile at the start. */
    private boolean isUnsolvableDeal() {
        for (int pile = 0; pile < pileCount; pile++) {
            int count = pileCardCount(pile);
            for (int depth = 0; depth < count; depth++) {
                if (canMoveToAnotherPile(piles[pile][depth], depth, pile)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Puts the held cards down at the focus: a free cell (slots 0 to 3, one card), a foundation
     * (slots 4 to 7, one card one rank up in the same suit, an ace on an empty one) or the
     * selected pile (one rank down in the other colour, anything on an empty pile). A drop that
     * does not fit is cancelled.
     */
    private void dropHeldCards() {
        int count = state[2];
        int from = this.sourcePile;
        boolean fromPile = state[1] == 0;
        int depth = fromPile ? pileCardCount(from) : 1;
        holding = false;
        if (count <= 0 || count > depth) {
            return;
        }
        int first = fromPile ? piles[from][depth - count] : stock[from];
        boolean placed = false;
        if (state[0] == 1) {
            int slot = this.targetSlot;
            int top = stock[slot];
            if (count == 1 && (fromPile || slot != from)) {
                if (slot < 4) {
                    placed = top == 112;
                } else {
                    placed = top == 112 ? (first & 0xf) == 1 : top + 1 == first;
                }
                if (placed) {
                    stock[slot] = first;
                }
            }
        } else {
            int to = this.selectedPile;
            int size = pileCardCount(to);
            int top = size > 0 ? piles[to][size - 1] : 0;
            if ((!fromPile || to != from) && (top == 0 || (top & 0xf) == (first & 0xf) + 1 && canStack3(first, top))) {
                for (int i = 0; i < count; i++) {
                    piles[to][size + i] = fromPile ? piles[from][depth - count + i] : first;
                }
                placed = true;
            }
        }
        if (!placed) {
            return;
        }
        if (fromPile) {
            for (int i = depth - count; i < depth; i++) {
                piles[from][i] = 0;
            }
        } else {
            stock[from] = 112;
        }
        moveCounter++;
        gameStarted = true;
        for (int slot = 4; slot < 8; slot++) {
            if ((stock[slot] & 0xf) != 13) {
                return;
            }
        }
        onCleared();
    }

    /**
     * A second key 1 right after a pick-up: the top card goes to a foundation if one takes it,
     * otherwise from a pile to the first free cell.
     */
    private void autoMoveCard() {
        if (!holding) {
            return;
        }
        int from = this.sourcePile;
        int card = state[1] == 0 ? piles[from][pileCardCount(from) - 1] : stock[from];
        state[2] = 1;
        state[0] = 1;
        for (int slot = 4; slot < 8; slot++) {
            int top = stock[slot];
            if (top == 112 ? (card & 0xf) == 1 : top + 1 == card) {
                this.targetSlot = slot;
                dropHeldCards();
                return;
            }
        }
        if (state[1] == 0) {
            for (int slot = 0; slot < 4; slot++) {
                // Game type 4 has no fourth free cell.
                if (stock[slot] == 112 && (gameType != 4 || slot != 3)) {
                    this.targetSlot = slot;
                    dropHeldCards();
                    return;
                }
            }
        }
        holding = false;
    }

    /** Back to the default text size and colour. */
    private void resetPaint() {
        canvas.setFontSize(12);
        canvas.setColor(Color.rgb(255, 255, 255));
    }

    /**
     * A small filled triangle pointing left (direction 0) or right (1), its tip at (x, y), moved
     * outwards by offset.
     */
    private void drawArrow(int x, int y, int color, int direction, int offset) {
        canvas.setColor(color);
        int tip = direction == 0 ? x - offset : x + offset;
        for (int i = 0; i < 6; i++) {
            int column = direction == 0 ? tip + i : tip - i;
            canvas.drawLine(column, y - i, column, y + i);
        }
    }

    /** The board scrolls only vertically; x is not used. */
    private void setViewOffset(int x, int y) {
        viewOffset = y;
    }

    /** Rules of Spider (7 to 16) and Sente (17 to 20). */
    private void showRulesTypes7To20() {
        String rules = "[目標]\n場札を K から A まで同じスートで\n揃えて取り除き、全ての札をなくす。\n\n[ルール]\n場札は数下がりに重ねることができ\nます。同じスートで数下がりに並んだ\n札はまとめて移動可能です。\n\n空いた列へは任意の札を移動可能です。\n";
        String more = gameType < 17
                ? "配るキーで、山札から各列に1枚ずつ\n配ります。\n"
                : "同じスートの A の上には K を重ねる\nことも可能です。\n";
        showRules(rules, more);
    }

    /** Whether one of the first count cards has this rank. */
    private boolean containsValue(int rank, int[] cards, int count) {
        for (int i = 0; i < count; i++) {
            if ((cards[i] & 0xf) == rank) {
                return true;
            }
        }
        return false;
    }

    /** Starts the play clock from zero. */
    private void startTimer() {
        startTime = System.currentTimeMillis();
        elapsedSeconds = 0;
        paused = false;
    }
}
