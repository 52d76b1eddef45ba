package jp.ralrerel.card;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

class CardGameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private int playTimeMs;
    private boolean turnMessageHidden;
    private int moveCount;
    private int dealCount;
    private boolean soundEnabled;
    private int selectedMenu;
    private boolean boardChanged;
    private boolean gameOver;
    private int bestTime;
    private boolean resolving;
    private boolean menuDisabled;
    private boolean dragActive;
    private boolean useAltImages;
    private int knownPairFirst;
    private boolean altBackStyle;
    private boolean hintShown;
    private int knownPairSecond;
    private int pileCount;
    private boolean plainBackStyle;
    private int highlightPile;
    private int slotCount;
    private int matchedPairs;
    private boolean aiTurn;
    private int layoutOrigin;
    private boolean forceBasicImages;
    private int layoutStep;
    private int gameType;
    SpriteImage backgroundImage;
    private int targetPile;
    SpriteImage cardCountIcon;
    Random random;
    private SpriteImage altPartImage0;
    private int frameCounter;
    private SpriteImage altPartImage1;
    private int sourcePile;
    private SpriteImage altPartImage2;
    private int sourceSlot;
    private SpriteImage altPartImage3;
    private int prevCursorX;
    private SpriteImage altPartImage5;
    private int prevCursorY;
    private SpriteImage altPartImage5Variant;
    private SpriteImage sharedPartImage7;
    private int dropPile;
    private int heldCard;
    private SpriteImage altPartImage4;
    private int cursorX;
    private int heldPile;
    private boolean autoMoveEnabled;
    private boolean touchPending;
    SpriteImage cardBackImage;
    private int cursorY;
    private int touchX;
    private int touchY;
    private int dragOffsetX;
    private boolean vibrationEnabled;
    private SpriteImage titleImage;
    private SpriteImage partImage0;
    private long startTime;
    private SpriteImage partImage1;
    private int popupId;
    private int foundationRowCount;
    SpriteImage numberImage;
    private int dragPile;
    private SpriteImage partImage2;
    private int stockCursor;
    private SpriteImage partImage3;
    long lastTick;
    private int buttonWidth;
    private int stockCount;
    private SpriteImage partImage5;
    private int buttonHeight;
    private SpriteImage sharedPartImage13;
    private boolean resumeRequested;
    private boolean undoAvailable;
    private SpriteImage sharedPartImage15;
    private SpriteImage sharedPartImage23;
    private int dragOffsetY;
    private volatile boolean running;
    private boolean cleared;
    private int level;
    private GameRenderer graphics;
    private boolean cursorOnlyRedraw;
    private int gridColumns;
    private int gridRows;
    private int buttonX;
    private int remainingCards;
    private int buttonY;
    private int scrollOffset;
    private volatile boolean paused;
    private boolean choiceOpen;
    private int[] scores;
    private boolean[][] openedCells;
    private int[] deck;
    private int[] knownX;
    private int[] knownY;
    private boolean[] pileLocked;
    private int[] drawTally;
    private int[] cardDrawTally;
    private int[][] grid;
    private int[] stock;
    private int[][] piles;
    private int[][] foundations;
    private int screenState;
    private int[] records;
    private int[] settings;
    private boolean[] highlighted;
    private boolean[] selected;
    private boolean recordUpdated;
    private int messageTimer;
    private boolean[] unlocked;
    private int[] effectX;
    private int[] effectY;
    private int[] effectTimer;
    private int[] scaledPartWidths;
    private int[] scaledPartHalfHeights;
    private int[] partWidths;
    private int[] partHalfHeights;
    private int[] undoFrom;
    private int[] undoTo;
    private long[] bestTimes;
    private String[] menuLabels;

    /**
     * Centers on a 240-pixel-wide screen: a width of 100 starts at x 70. A width over 240 gives a
     * negative x.
     */
    private void drawCenteredText(String text, int y, int color, int width) {
        drawText(text, (240 - width) / 2, y, color, width);
    }

    // Aces go to the empty slot of their suit; other cards stack on a foundation card that accepts them.
    private boolean placeOnFoundation() {
        // Card values use the low four bits for the rank (1 is the ace, 13 the king), bits 4 to 7
        // for the suit counted from 1, and 0x100 as a flag; 0 marks an empty slot. Each foundation
        // slot keeps only its top card, so a placement overwrites it.
        boolean result = false;
        int row = 0;
        boolean placed;
        while (true) {
            int rowCount = this.foundationRowCount;
            placed = true;
            if (row >= rowCount) {
                break;
            }
            for (int slot = 0; slot < 4; slot++) {
                int card = this.heldCard;
                // An ace goes only to the slot of its own suit, in the first row where that slot
                // is empty; suit 1 maps to slot 0.
                if ((card & 0xf) == 1) {
                    int suitSlot = ((card & 0xf0) >> 4) - 1;
                    int[] foundationRow = foundations[row];
                    if (foundationRow[suitSlot] != 0) {
                        continue;
                    }
                    foundationRow[suitSlot] = card;
                } else {
                    if (!canStack(foundations[row][slot], card)) {
                        continue;
                    }
                    foundations[row][slot] = this.heldCard;
                }
                // 99 stops the row scan and, after the increment below, tells the check after the
                // loop that the card was placed.
                row = 99;
                break;
            }
            row++;
        }
        if (row >= 99) {
            remainingCards--;
            int[][] pileCards = piles;
            int pile = this.heldPile;
            pileCards[pile][lastIndex(pile)] = 0;
            // The pile is read again after the held card is zeroed, so this index names the card
            // now exposed; a negative index means the pile emptied and nothing is revealed.
            if (lastIndex(this.heldPile) >= 0) {
                int[][] pileCards2 = piles;
                int pile2 = this.heldPile;
                pileCards2[pile2][lastIndex(pile2)] &= ~0x100;
            }
        } else {
            placed = false;
        }
        // When this placement takes the last card, false is returned even though the card moved.
        return remainingCards != 0 ? placed : result;
    }

    // Picks the image of a screen part; the alternate set and the basic-image override change the choice.
    private SpriteImage getPartImage(int part) {
        // For parts 5 and 6, plainBackStyle wins over altBackStyle. Parts 16 to 22 and those above
        // 32 have no image and return null.
        boolean alt = useAltImages;
        SpriteImage image = null;
        if (alt) {
            switch (part) {
                case 0:
                    image = altPartImage0;
                    break;
                case 1:
                    image = altPartImage1;
                    break;
                case 2:
                    image = altPartImage2;
                    break;
                case 3:
                    image = altPartImage3;
                    break;
                case 4:
                    image = altPartImage4;
                    break;
                case 5:
                case 6:
                    image = altBackStyle ? altPartImage5Variant : altPartImage5;
                    if (plainBackStyle) {
                        image = sharedPartImage7;
                    }
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    image = sharedPartImage7;
                    break;
                case 13:
                case 14:
                    image = sharedPartImage13;
                    break;
                case 15:
                    image = sharedPartImage15;
                    break;
                default:
                    switch (part) {
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                            image = sharedPartImage23;
                            break;
                        default:
                            break;
                    }
                    break;
            }
        } else {
            switch (part) {
                case 0:
                    image = partImage0;
                    break;
                case 1:
                    image = partImage1;
                    break;
                case 2:
                    image = partImage2;
                    break;
                case 3:
                    image = partImage3;
                    break;
                case 4:
                case 13:
                case 14:
                    image = sharedPartImage13;
                    break;
                case 5:
                case 6:
                    image = partImage5;
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    image = sharedPartImage7;
                    break;
                case 15:
                    image = sharedPartImage15;
                    break;
                default:
                    switch (part) {
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                            image = sharedPartImage23;
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
        // The override replaces only parts 0 to 4, and it takes them from the basic set whichever
        // set is active.
        if (forceBasicImages) {
            if (part != 0) {
                if (part != 1) {
                    if (part != 2) {
                        if (part != 3) {
                            if (part == 4) {
                                image = sharedPartImage13;
                            }
                        } else {
                            image = partImage3;
                        }
                    } else {
                        image = partImage2;
                    }
                } else {
                    image = partImage1;
                }
            } else {
                image = partImage0;
            }
        }
        if (image != null) {
            SpriteImage scaled = scaleImage(part, image);
            // Parts 0 to 3 come back unscaled and record no size. Other parts take the scaled
            // image and store its width and half height at partSizeIndex, both raw and passed
            // through scaleValue.
            if (scaled != null && (part < 0 || part > 3)) {
                int sizeIndex = partSizeIndex(part);
                if (sizeIndex >= 0) {
                    partWidths[sizeIndex] = scaled.getWidth();
                    partHalfHeights[sizeIndex] = scaled.getHeight() / 2;
                    scaledPartWidths[sizeIndex] = scaleValue(partWidths[sizeIndex]);
                    scaledPartHalfHeights[sizeIndex] = scaleValue(partHalfHeights[sizeIndex]);
                }
                image = scaled;
            }
        }
        return image;
    }

    private int getLayoutOrigin() {
        return layoutOrigin;
    }

    /**
     * Fills only the first empty, unblocked cell in row-major order, using the top card of the
     * stock. The stock must not be empty: with stockCount 0 the read of index -1 throws.
     */
    private void fillEmptyCell() {
        for (int row = 0; row < gridRows; row++) {
            for (int column = 0; column < gridColumns; column++) {
                if (!isSkippedCell(column, row)) {
                    int[] cells = grid[row];
                    if (cells[column] == 0) {
                        int[] stockCards = stock;
                        int count = this.stockCount;
                        cells[column] = stockCards[count - 1];
                        this.stockCount = count - 1;
                        return;
                    }
                }
            }
        }
    }

    private String softKeyLabel(int key, String label) {
        String empty = "";
        if (label == null) {
            return "";
        }
        int state = this.screenState;
        // This one label is swapped only in screen states 0, 1 and -1, and it becomes empty while
        // the menu is disabled. A null label gives an empty string.
        if (state != 0 && state != 1 && state != -1 || !label.equals("\u7d42\u4e86")) {
            return label;
        }
        return !menuDisabled ? "\u30e1\u30cb\u30e5\u30fc" : empty;
    }

    /**
     * Returns an index from 0 to 51 that drawTally shows as unused, then marks it. With a rank
     * given, up to 100 misses are retried and the 101st miss is kept, so the rank is preferred but
     * not guaranteed. The loop never ends once all 52 entries are at least 1.
     */
    private int drawRandomCard(int rank) {
        int attempts = 0;
        int card;
        int retry;
        int[] tally;
        int count;
        do {
            card = randomBelow(52);
            int value = indexToCard(card);
            if (rank != -1 && (value & 0xf) != rank) {
                int next = attempts + 1;
                if (attempts < 100) {
                    attempts = next;
                    retry = 1;
                } else {
                    attempts = next;
                    retry = 0;
                }
            } else {
                retry = 0;
            }
            tally = drawTally;
            count = tally[card];
        } while (count >= 1 || retry != 0);
        tally[card] = count + 1;
        return card;
    }

    private boolean allAcesPlaced() {
        // Only rows 0 and 1 are checked, whatever foundationRowCount is. The result is true only
        // when all eight slots have an ace as their top card.
        for (int row = 0; row < 2; row++) {
            for (int slot = 0; slot < 4; slot++) {
                if ((foundations[row][slot] & 0xf) != 1) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean anyMovablePile() {
        for (int pile = 0; pile < pileCount; pile++) {
            if (canMoveFromPile(pile)) {
                return true;
            }
        }
        return false;
    }

    private void dropCard() {
        int target = this.dropPile;
        int source = this.dragPile;
        // Dropping on the pile the drag began from cancels the drag, and no move is counted.
        if (target == source) {
            dragActive = false;
            return;
        }
        int moving = piles[source][pileSize(source) - 1];
        int targetTop;
        if (pileSize(this.dropPile) > 0) {
            int[][] pileCards = piles;
            int target1 = this.dropPile;
            targetTop = pileCards[target1][pileSize(target1) - 1];
        } else {
            targetTop = -1;
        }
        // In type 75 a card may not go to an empty pile, and the last card of a pile may not move.
        // This returns with the drag still active.
        if (gameType == 75 && (targetTop == -1 || pileSize(this.dragPile) <= 1)) {
            return;
        }
        moved: {
            // A single card moves when its whole value plus one equals the target top. The suit
            // and the 0x100 flag must therefore match and the target must be one rank higher: 0x25
            // goes on 0x26. An empty target takes only a king, or any card in type 77.
            if ((targetTop != -1 || (moving & 0xf) != 13 && gameType != 77) && moving + 1 != targetTop) {
                if (gameType == 77) {
                    // A run of cards may move when there are enough free slots.
                    int free = freeSlotCount();
                    if (free > 0) {
                        // Example: with 2 free slots up to 3 cards move. Onto a rank 9 with a 6 on
                        // top, the source may end 8, 7, 6 of one suit, and the 8 is found two
                        // cards down.
                        int maxRun = free + 1;
                        if ((targetTop & 0xf) - (moving & 0xf) <= maxRun) {
                            int index = pileSize(this.dragPile) - 1;
                            int length = 0;
                            int found;
                            while (true) {
                                if (length < maxRun && index >= 0) {
                                    int[] sourceCards = piles[this.dragPile];
                                    int card = sourceCards[index];
                                    if (card + 1 == targetTop) {
                                        found = 1;
                                        break;
                                    }
                                    if (index > 0) {
                                        card++;
                                        if (card == sourceCards[index - 1]) {
                                            length++;
                                            index--;
                                            continue;
                                        }
                                    }
                                }
                                found = 0;
                                break;
                            }
                            if (found != 0) {
                                int dest = pileSize(this.dropPile);
                                // Copying stops at the first 0 above the run, so each pile array
                                // needs a 0 after its last card.
                                while (true) {
                                    int[][] pileCards = piles;
                                    int[] targetCards = pileCards[this.dropPile];
                                    int[] sourceCards = pileCards[this.dragPile];
                                    targetCards[dest] = sourceCards[index];
                                    sourceCards[index] = 0;
                                    index++;
                                    if (sourceCards[index] == 0) {
                                        break moved;
                                    }
                                    dest++;
                                }
                            }
                        }
                    }
                }
                // A refused move ends the drag without counting a move or saving undo.
                dragActive = false;
                finishDrag();
                return;
            }
            int[][] pileCards = piles;
            int target2 = this.dropPile;
            pileCards[target2][pileSize(target2)] = moving;
            int[][] pileCards2 = piles;
            int source2 = this.dragPile;
            pileCards2[source2][pileSize(source2) - 1] = 0;
        }
        // The undo record is saved after the piles change.
        countMove();
        saveUndo();
        boardChanged = true;
        dragActive = false;
        finishDrag();
    }

    private void forwardKey(int key) {
        // Keys reach the game only in state 103.
        if (screenState == 103) {
            handleGameKey(key);
        }
    }

    private void handleChoiceKey(int key) {
        // Only key 2 closes the choice and switches to mode 2.
        if (key == 2) {
            choiceOpen = false;
            changeMode(2);
        }
    }

    private void idle() {}

    private void sleepQuietly(int millis) {
        // An interrupt only ends the sleep early; it is not passed on.
        try {
            Thread.sleep(millis);
        } catch (Exception e) {}
    }

    /**
     * A pile equal to pileCount stands for the stock top, -1 stands for the pair at sourcePile and
     * targetPile, and any other value stands for that pile's top. A card is removed when another
     * pile's top has the same suit and a higher order. The chosen pile, or the stock, must not be
     * empty.
     */
    private void discardLowerCard(int pile) {
        // Rank order with the ace highest.
        int[] rankOrder = {-1, 12, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        // In rankOrder an ace has order 12 and a king 11, so an ace beats a king. Index 0 gives -1
        // for an empty value.
        resolving = true;
        noDiscard: {
            discarded: {
                if (pile != -1) {
                    if (pile == pileCount) {
                        int stockTop = stock[this.stockCount - 1];
                        for (int other = 0; other < pileCount; other++) {
                            if (columnLength(other) != 0) {
                                int top = piles[other][columnLength(other) - 1];
                                if ((stockTop & 0xf0) == (top & 0xf0) && rankOrder[stockTop & 0xf] < rankOrder[top & 0xf]) {
                                    int[] stockCards = stock;
                                    int count = this.stockCount;
                                    stockCards[count - 1] = 0;
                                    this.stockCount = count - 1;
                                    break discarded;
                                }
                            }
                        }
                        break noDiscard;
                    }
                    int pileTop = piles[pile][columnLength(pile) - 1];
                    for (int other = 0; other < pileCount; other++) {
                        if (other != pile && columnLength(other) != 0) {
                            int top = piles[other][columnLength(other) - 1];
                            if ((pileTop & 0xf0) == (top & 0xf0) && rankOrder[pileTop & 0xf] < rankOrder[top & 0xf]) {
                                piles[pile][columnLength(pile) - 1] = 0;
                                break discarded;
                            }
                        }
                    }
                    break noDiscard;
                }
                int[][] pileCards = piles;
                int first = this.sourcePile;
                int firstTop = pileCards[first][columnLength(first) - 1];
                int[][] pileCards2 = piles;
                int second = targetPile;
                int secondTop = pileCards2[second][columnLength(second) - 1];
                // A pair of different suits removes nothing, but the selection below is still
                // cleared.
                if ((firstTop & 0xf0) != (secondTop & 0xf0)) {
                    break noDiscard;
                }
                // The target pile is lit for 150 ms before the lower card goes. When the orders
                // are equal, the source card is removed.
                saveUndo();
                highlightPile = targetPile;
                prepareHighlight();
                drawState();
                sleepQuietly(150);
                highlightPile = -1;
                if (rankOrder[firstTop & 0xf] > rankOrder[secondTop & 0xf]) {
                    int[][] pileCards3 = piles;
                    int lower = targetPile;
                    pileCards3[lower][columnLength(lower) - 1] = 0;
                } else {
                    int[][] pileCards3 = piles;
                    int lower = this.sourcePile;
                    pileCards3[lower][columnLength(lower) - 1] = 0;
                }
            }
            remainingCards--;
            boardChanged = true;
            onCardsRemoved();
        }
        // These resets run on every path, so the selection and the resolving flag never outlive
        // the call.
        this.sourcePile = -1;
        sourceSlot = -1;
        resolving = false;
        if (remainingCards == 0) {
            finishRound();
        } else {
            updateMoveState(hasMoves());
        }
    }

    private int getMultiplier(int value) {
        return 1;
    }

    private boolean handleTouch(int x, int y, boolean active) {
        if (!active) {
            return false;
        }
        if (screenState != 103) {
            return false;
        }
        // While a popup is open, any touch sends command 1 instead of pressing a button.
        if (popupId != -1) {
            handleCommand(1);
            cursorOnlyRedraw = false;
        } else {
            int type = gameType;
            if (type != 54 && type != 55) {
                int left = this.buttonX;
                // The button's hit box reaches 6 pixels left, 4 right, 12 above and 8 below the
                // drawn button. Types 54 and 55 have no such button.
                if (left - 6 <= x && x <= left + buttonWidth + 4) {
                    int top = this.buttonY;
                    if (top - 12 <= y && y <= top + buttonHeight + 8) {
                        handleCommand(6);
                    }
                }
            }
        }
        touchPending = false;
        return true;
    }

    private void clearMarks() {
        // Index 0 is left as it is.
        for (int index = 1; index < 28; index++) {
            highlighted[index] = false;
            selected[index] = false;
        }
    }

    private void showConfirmDialog(String message) {
        int lines = 0;
        for (int index = 0; index < message.length(); index++) {
            if (message.charAt(index) == '\n') {
                lines++;
            }
        }
        int width = measureText2(message) + 32;
        // lines counts line breaks, so a two-line message has 1 and is 16 + 68 = 84 pixels high.
        // The dialog is centered on a 240 by 240 area, and its buttons sit 36 pixels above its
        // bottom at fixed x 40 and 130.
        int height = lines * 16 + 12 + 56;
        int x = (240 - width) / 2;
        int y = (240 - height) / 2;
        drawFrame(x, y, width, height);
        drawTextAt(message, x + 16, y + 8, Color.rgb(255, 255, 255));
        commitDraw();
        int buttonTop;
        int buttonTop2 = buttonTop = y + height - 36;
        addMarker(40, buttonTop, 70, 26, 0);
        addMarker(130, buttonTop2, 70, 26, 1);
    }

    private void drawGridCell(int column, int row) {
        // Cells outside the grid are ignored.
        if (column >= 0 && gridColumns > column && row >= 0 && gridRows > row) {
            drawCard(cellX(column, row), cellY(column, row), grid[row][column], false);
        }
    }

    private void updateSoftKeys() {
        int state = this.screenState;
        // Soft keys change only in states 101 and 103.
        if (state != 101) {
            if (state == 103) {
                int type = gameType;
                String label = "";
                // The first key stays blank when it has no action: in type 68 once the cursor
                // reaches the last stock card, and in types 78 to 80 once the stock is empty.
                if (type != 78 && type != 79 && type != 80) {
                    if (type == 68) {
                        if (stockCursor < stockCount - 1) {
                            label = "\u6368\u3066\u308b";
                        }
                    } else if (44 <= type && type <= 53) {
                        label = "\u5c71\u623b";
                    }
                } else if (stockCount > 0) {
                    label = "\u914d\u308b";
                }
                drawMenuItem(1, label);
                drawMenuItem(2, "\uff92\uff86\uff6d\uff70");
                layoutSoftKeys();
                drawSoftKeys();
            }
        } else {
            updateMenuKeys();
        }
    }

    private void drawBoard() {
        // A cursor-only redraw is one-shot. It erases the cursor at its old position, draws it at
        // the new one and clears the flag, so the next call redraws the whole board.
        if (cursorOnlyRedraw) {
            cursorOnlyRedraw = false;
            drawCursor(prevCursorX, prevCursorY, false);
            drawCursor(cursorX, this.cursorY, true);
            prevCursorX = cursorX;
            prevCursorY = this.cursorY;
            return;
        }
        clearScreen();
        for (int row = 0; row < gridRows; row++) {
            for (int column = 0; column < gridColumns; column++) {
                drawCell(column, row);
            }
        }
        if (!turnMessageHidden) {
            drawCursor(cursorX, this.cursorY, true);
            drawCenteredOutlinedText(aiTurn ? "AI\u306e\u756a\u3067\u3059\u3002" : "\u3042\u306a\u305f\u306e\u756a\u3067\u3059\u3002", 26,
                    Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        }
    }

    private void drawHeader() {
        fillRect(0, 0, 240, 19, Color.rgb(0, 0, 0));
        // Play time is kept in milliseconds and shown in whole seconds.
        drawSmallText(formatTime(playTimeMs / 1000), 4, 2);
        graphics.drawImage(cardCountIcon, 162, 3);
        drawSmallText(formatCounter(stockCount + extraStockCount(), 2), 214, 2);
    }

    private void drawFittedText(String text, int x, int y, int width) {
        drawString(fitText(text, width), x, y);
    }

    /** Text in the colour, cut to fit the width. */
    private void drawText(String text, int x, int y, int color, int width) {
        graphics.setColor(color);
        drawFittedText(text, x, y, width);
    }

    // The flag 0x100 is cleared to show a card and set again to hide it.
    private void playAiTurn() {
        // The AI keeps its turn while each pair it opens matches by rank. It tries a known pair
        // first; otherwise it opens a random cell and matches it against a remembered card when it
        // can. The first draw only moves the cursor, because drawBoard clears cursorOnlyRedraw;
        // later draws are full. The waits keep each opened card on screen before the next step.
        aiTurn = true;
        cursorOnlyRedraw = true;
        graphics.beginFrame();
        drawBoard();
        graphics.endFrame();
        int firstX;
        int firstY;
        int secondX;
        int secondY;
        int again;
        do {
            graphics.beginFrame();
            drawBoard();
            graphics.endFrame();
            sleepQuietly(500);
            if (findMatchingPair()) {
                int[] xs = knownX;
                int first = knownPairFirst;
                firstX = xs[first];
                int[] ys = knownY;
                firstY = ys[first];
                int second = knownPairSecond;
                secondX = xs[second];
                secondY = ys[second];
            } else {
                int[] cell = pickRandomCell(-1, -1);
                firstX = cell[0];
                firstY = cell[1];
                if (findMatchingCell(firstX, firstY, grid[firstY][firstX])) {
                    int[] xs = knownX;
                    int first = knownPairFirst;
                    secondX = xs[first];
                    secondY = knownY[first];
                    enqueueSlot(firstX, firstY);
                } else {
                    int[] otherCell = pickRandomCell(firstX, firstY);
                    secondX = otherCell[0];
                    secondY = otherCell[1];
                    enqueueSlot(firstX, firstY);
                    enqueueSlot(secondX, secondY);
                }
            }
            // Each card is shown by clearing 0x100 and drawing, so the player sees both cards
            // before they are compared.
            grid[firstY][firstX] &= ~0x100;
            graphics.beginFrame();
            drawBoard();
            graphics.endFrame();
            sleepQuietly(1000);
            grid[secondY][secondX] &= ~0x100;
            graphics.beginFrame();
            drawBoard();
            graphics.endFrame();
            sleepQuietly(1000);
            int[][] cells = grid;
            int[] firstRow = cells[firstY];
            int firstRank = firstRow[firstX] & 0xf;
            int[] secondRow = cells[secondY];
            if (firstRank == (secondRow[secondX] & 0xf)) {
                firstRow[firstX] = 0;
                secondRow[secondX] = 0;
                onCardsRemoved();
                graphics.beginFrame();
                drawBoard();
                graphics.endFrame();
                sleepQuietly(500);
                matchedPairs++;
                // Each pair takes 2 from remainingCards, and the game ends at 0 or below.
                if ((remainingCards -= 2) <= 0) {
                    break;
                }
                again = 1;
            } else {
                again = 0;
            }
        } while (again != 0);
        if (remainingCards <= 0) {
            finishRound();
        } else {
            int[][] cells = grid;
            // A miss hides both cards again and hands the turn back.
            cells[firstY][firstX] |= 0x100;
            cells[secondY][secondX] |= 0x100;
            aiTurn = false;
            graphics.beginFrame();
            drawBoard();
            graphics.endFrame();
        }
        endAiTurn();
    }

    private byte[] fetchBytes(String address) {
        String url = replaceText(replaceText(address, "http://android.card-app.example/", "https://card-app.example/sp/android/"), "http://card-app.example/",
                "https://card-app.example/");
        // The android parameter is added only when the address already has a query. nvl is added
        // only when a query exists and does not already contain it.
        if (url.indexOf("?") >= 0) {
            url = url + "&android=on";
        }
        String requestUrl = url.indexOf("?") >= 0 && url.indexOf("nvl=") < 0 ? url + "&nvl=" + nvlValue() : url;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            byte[] bytes = readAllBytes(inputStream);
            inputStream.close();
            connection.disconnect();
            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

    private int rowY(int column, int row) {
        int type = gameType;
        // Types 68 to 70 place every row at the origin; other types step down by layoutStep per
        // row.
        if (type != 68 && type != 69 && type != 70) {
            return layoutOrigin + row * layoutStep;
        }
        return layoutOrigin;
    }

    private int findPileWithCardAt(int index) {
        for (int pile = 0; pile < pileCount; pile++) {
            // Returns the first pile that holds a card at this depth, or -1 if none does.
            if (piles[pile][index] != 0) {
                return pile;
            }
        }
        return -1;
    }

    private int topCardOf(int pile) {
        // Pile 21 is the stock, and its top is the card just before stockCursor, or 0 when the
        // cursor is at 0. Pile 20 and empty piles give 0.
        if (pile == 21) {
            int position = this.stockCursor;
            if (position > 0) {
                int[] stockCards = stock;
                position--;
                return stockCards[position];
            }
        } else if (pile != 20 && topCardIndex(pile) >= 0) {
            return piles[pile][topCardIndex(pile)];
        }
        return 0;
    }

    // Game types 27 and 28 allow each card twice and up to eight cards of a rank.
    private int drawRandomCardExcluding(int skipA, int skipB, int skipC, int maxPerRank) {
        // Other types draw each card once and at most 4 of a rank. In types 27 and 28, after 30
        // attempts any rejection from the skip ranks or maxPerRank is ignored, while the limits of
        // 2 per card and 8 per rank still hold. The loop does not end when no card can pass.
        int attempts = 0;
        int card;
        int rank;
        int reject;
        int[] tally;
        int rankCount;
        int type;
        do {
            card = randomBelow(52);
            rank = indexToCard(card) & 0xf;
            if (skipA != -1 && rank == skipA) {
                reject = 1;
            } else {
                reject = 0;
            }
            if (skipB != -1 && rank == skipB) {
                reject = 1;
            }
            if (skipC != -1 && rank == skipC) {
                reject = 1;
            }
            // Here drawTally is counted per rank and cardDrawTally per card.
            tally = drawTally;
            rankCount = tally[rank];
            if (rankCount >= maxPerRank) {
                reject = 1;
            }
            attempts++;
            type = gameType;
        } while (((type != 27 && type != 28 ? cardDrawTally[card] < 1 && rankCount < 4 && reject == 0
                : cardDrawTally[card] < 2 && rankCount < 8 && (reject == 0 || attempts >= 30)) ? 0 : 1) != 0);
        cardDrawTally[card]++;
        tally[rank]++;
        return card;
    }

    private boolean allPilesEmpty() {
        for (int slot = 0; slot < slotCount; slot++) {
            for (int pile = 0; pile < pileCount; pile++) {
                if (piles[slot][pile] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Cards in a pile, counted up to its first empty entry. Pile 21 is the waste: the cards before stockCursor. */
    private int pileSize(int pile) {
        if (pile == 21) {
            return stockCursor;
        }
        int count = 0;
        int[] cards = piles[pile];
        while (count < cards.length && cards[count] != 0) {
            count++;
        }
        return count;
    }

    private int columnLength(int column) {
        return pileSize(column);
    }

    /** Index of the pile's top card, -1 when the pile is empty. */
    private int lastIndex(int pile) {
        return pileSize(pile) - 1;
    }

    /**
     * The top card can go to a foundation (an ace to an empty slot), onto the card of its suit one
     * rank higher on another pile, or a king (any card in type 77) to an empty pile.
     */
    private boolean canMoveFromPile(int pile) {
        int size = pileSize(pile);
        if (size == 0) {
            return false;
        }
        int card = piles[pile][size - 1];
        for (int row = 0; row < foundationRowCount; row++) {
            for (int slot = 0; slot < 4; slot++) {
                if ((card & 0xf) == 1 ? foundations[row][slot] == 0 : canStack(foundations[row][slot], card)) {
                    return true;
                }
            }
        }
        for (int other = 0; other < pileCount; other++) {
            if (other == pile) {
                continue;
            }
            int otherSize = pileSize(other);
            if (otherSize == 0 ? size > 1 && ((card & 0xf) == 13 || gameType == 77) : piles[other][otherSize - 1] == card + 1) {
                return true;
            }
        }
        return false;
    }

    /** A foundation top takes the next rank of its suit; an empty one (0) takes nothing but an ace, placed elsewhere. */
    private boolean canStack(int top, int card) {
        return top != 0 && top + 1 == card;
    }

    private boolean hasMoves() {
        return stockCount > 0 || anyMovablePile();
    }

    /** Shows the stuck notice once no move is left. */
    private void updateMoveState(boolean movable) {
        setPlayable(!movable);
    }

    /** Empty piles, each able to hold one card of a moving run. */
    private int freeSlotCount() {
        int free = 0;
        for (int pile = 0; pile < pileCount; pile++) {
            if (pileSize(pile) == 0) {
                free++;
            }
        }
        return free;
    }

    private void countMove() {
        moveCount++;
    }

    private void finishDrag() {
        dragPile = -1;
        dropPile = -1;
        boardChanged = true;
    }

    private void onCardsRemoved() {
        boardChanged = true;
    }

    /** The next draw is a full one, so the lit pile shows. */
    private void prepareHighlight() {
        cursorOnlyRedraw = false;
        boardChanged = true;
    }

    private void endAiTurn() {
        aiTurn = false;
        turnMessageHidden = false;
        boardChanged = true;
    }

    private void changeMode(int mode) {
        screenState = mode;
        boardChanged = true;
    }

    /** A card lifted off the waste still counts as left in the stock. */
    private int extraStockCount() {
        return heldPile == 21 && heldCard != 0 ? 1 : 0;
    }

    /** Shows what is drawn so far and goes on drawing in a new frame. */
    private void commitDraw() {
        graphics.endFrame();
        graphics.beginFrame();
    }

    /** Text with its top-left corner at (x, y). */
    private void drawString(String text, int x, int y) {
        graphics.drawString(text, x, y + graphics.getFontSize() - graphics.getDescent());
    }

    /** Drops characters from the end until the text fits the width. */
    private String fitText(String text, int width) {
        String fitted = text;
        while (fitted.length() > 0 && measureText2(fitted) > width) {
            fitted = fitted.substring(0, fitted.length() - 1);
        }
        return fitted;
    }

    private void layoutSoftKeys() {
        applySoftKeys();
    }

    private void updateMenuKeys() {
        drawTitleSoftKeys();
    }

    /** The app's version code, sent with every query. */
    private String nvlValue() {
        try {
            return String.valueOf(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode);
        } catch (Exception e) {
            return "0";
        }
    }

    /** Size slot of a part image: parts that share an image share a slot; -1 for parts without one. */
    private int partSizeIndex(int part) {
        if (part == 4) {
            return 0;
        }
        if (part == 5 || part == 6) {
            return 1;
        }
        if (7 <= part && part <= 12) {
            return 2;
        }
        if (part == 13 || part == 14) {
            return 3;
        }
        if (part == 15) {
            return 4;
        }
        return 23 <= part && part <= 32 ? 5 : -1;
    }

    /** Pad parts are drawn at 3/2 size in the alternate layouts. */
    private int scaleValue(int value) {
        return altLayoutA || altLayoutB ? value * 3 / 2 : value;
    }

    private SpriteImage scaleImage(int part, SpriteImage image) {
        if (part <= 3 || !(altLayoutA || altLayoutB)) {
            return image;
        }
        SpriteImage scaled = SpriteImage.create(scaleValue(image.getWidth()), scaleValue(image.getHeight()), true);
        new GameRenderer(scaled).drawRegion(image, 0, 0, 0, 0, image.getWidth(), image.getHeight(), 150);
        return scaled;
    }
}
