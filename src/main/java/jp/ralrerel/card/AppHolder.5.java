package jp.ralrerel.card;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

class AppHolder extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private boolean cursorHidden;
    private boolean stockEmptied;
    private boolean needsRedraw;
    private boolean dropEnabled;
    private int originX;
    private boolean edgeHighlight;
    private int menuScroll;
    private float scaleX;
    private boolean soundEnabled;
    private int frameCount;
    private int cursorType;
    private int originY;
    private boolean touchActive;
    private boolean vibrationEnabled;
    private int touchX;
    private float scaleY;
    private boolean musicEnabled;
    private int tickCount;
    private int focusCol;
    private int pairCount;
    private int touchY;
    private boolean selecting;
    private boolean gameLoaded;
    private boolean paused;
    private float scale;
    private int focusRow;
    private int releaseX;
    private boolean transitionDone;
    private int releaseY;
    private boolean cardSelected;
    private int dragStartX;
    private boolean layoutReady;
    private boolean cursorEnabled;
    private boolean dragging;
    private int dragStartY;
    private long startTime;
    private boolean clearedOnce;
    private int columnCount;
    private boolean keyRepeat;
    private boolean hintEnabled;
    private int dragOffsetX;
    private int dragOffsetY;
    private int screenWidth;
    private int screenHeight;
    private int offsetX;
    private boolean rankingSent;
    private int foundationY;
    private int offsetY;
    private int gameCount;
    private boolean leftLabelChanged;
    private int stockX;
    private int gameType;
    private boolean rightLabelChanged;
    private int stockY;
    private int wasteX;
    private int lastGameType;
    private boolean gameOverShown;
    private int transitionStep;
    private int selectedPile;
    private int savedMenuCursor;
    private int wasteY;
    private int savedMenuPage;
    Random random;
    private int menuCursor;
    private int actionType;
    private int menuPage;
    private SpriteImage faceImage;
    private int actionSource;
    private int bestTime;
    private int selectedRow;
    private int prevX;
    private int selectedGame;
    private String statusText;
    private int prevY;
    private int extraIndex;
    private int cursorCol;
    private int cursorRow;
    private int lastGame;
    private int curX;
    private boolean extraSelected;
    private boolean showCursor;
    SpriteImage iconImage;
    private int curY;
    private int messageY;
    private int messageX;
    private int blinkCounter;
    private boolean blinkOn;
    private SpriteImage overlayImage;
    private int animFrame;
    SpriteImage buttonImage;
    private int dragColumn;
    private int dealCols;
    SpriteImage backImage;
    private int hitColumn;
    SpriteImage frameImage;
    private int activeColumn;
    private boolean running;
    private int pageIndex;
    private int nextState;
    private long lastFrameTime;
    private int cardWidth;
    private int stockCount;
    private boolean redrawPending;
    private int cardHeight;
    private boolean autoMoving;
    private int dialogType;
    private boolean hintShown;
    private int hitSlot;
    private int tableauTop;
    private boolean undoAvailable;
    private boolean moveCheckPending;
    private SpriteImage deckImage;
    private boolean surfaceReady;
    private long elapsedMillis;
    private boolean resetPending;
    private GameRenderer renderer;
    private boolean cursorMoved;
    private SpriteImage backgroundImage;
    private int gridCols;
    private boolean dealAnimating;
    private Card host;
    private int gridRows;
    private boolean flipAnimating;
    private int score;
    private int columnGap;
    private int cardsLeft;
    private boolean bonusActive;
    private int moveCount;
    private String inputText;
    private boolean roundLocked;
    private int menuTop;
    private boolean pileTouched;
    private int[] pileOrder;
    private int[] markerCols;
    private int[] markerRows;
    private int[] markerIds;
    int[][] layoutTable;
    private int[] selectionInfo;
    private int[] deckCounts;
    private int[][] board;
    private int[] stockCards;
    private int[][] tableau;
    private int[] foundationTops;
    private int[][] foundationRows;
    private boolean[][] cellFlags;
    private int[] bestScores;
    private int[] gameNumbers;
    private int[] playCounts;
    private int[][] scoreHistory;
    final int[][] colorTable;
    private int state;
    private int[] keyCodes;
    private boolean menuOpen;
    private StringBuffer leftLabel;
    private StringBuffer rightLabel;
    private boolean[] unlocked;
    private boolean[] cleared;
    private int[] clearCounts;
    private int[] clearTimes;
    private boolean[] slotEnabled;
    private boolean[] slotVisible;

    private void drawStateMenu() {
        switch (this.state) {
            default:
                return;
            case 101:
                showHelp5();
                return;
            case 103:
                drawMenuItem(1, selectionInfo[0] == 0 ? "" : "\uff7c\uff6c\uff6f\uff8c\uff99");
                drawMenuItem(2, "\uff92\uff86\uff6d\uff70");
                drawButtons();
                drawBoard5();
                return;
        }
    }

    /**
     * There are three paths. A pending redraw repaints only the top bar. A cursor move repaints
     * just the old and new cells. Otherwise the whole board is repainted.
     */
    private void redrawBoard() {
        if (redrawPending) {
            redrawPending = false;
            drawTopBar2();
            return;
        }
        if (cursorMoved) {
            cursorMoved = false;
            drawCardAt(prevX, prevY, false);
            if (showCursor) {
                drawCardAt(curX, curY, true);
            }
            // The previous position is updated only after drawing, so the next move erases this
            // cursor.
            prevX = curX;
            prevY = curY;
            return;
        }
        drawBackground();
        drawTopBar2();
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                drawHoverCard(col, row, cellFlags[row][col]);
            }
        }
        drawRemainingCount2();
        if (!cursorHidden && showCursor) {
            drawCardAt(curX, curY, true);
        }
    }

    /**
     * area 0 is the board, 1 a tableau column and 2 a foundation slot; other values draw nothing.
     * Without useFocus the position comes from the cursor or the selection. withCursor only places
     * the cursor; otherwise the area is repainted.
     */
    private void drawFocus(int area, boolean withCursor, boolean useFocus) {
        int col = focusCol;
        int row = focusRow;
        int cursorX = 0;
        int cursorY;
        if (area != 0) {
            if (area != 1) {
                if (area == 2) {
                    if (!useFocus) {
                        col = selectionInfo[1];
                    }
                    if (withCursor) {
                        cursorX = slotX(col);
                        cursorY = foundationY;
                    } else {
                        drawEmptySlot(slotX(col), foundationY, cardWidth + 1, cardHeight + 4);
                        drawCard(slotX(col), foundationY, foundationTops[col]);
                        cursorY = 0;
                    }
                } else {
                    cursorY = 0;
                }
            } else {
                if (!useFocus) {
                    col = curX;
                }
                if (withCursor) {
                    cursorX = columnX7(col);
                    cursorY = stackOffsetX(col, findEmptyRow3(col) - 1);
                } else {
                    drawEmptySlot(columnX7(col), stackOffsetX(col, 0), cardWidth, 240 - tableauTop);
                    for (int cellRow = 0; cellRow < gridRows; cellRow++) {
                        drawCellAt(col, cellRow, cardSelected && !dragging && selectedPile == col && findEmptyRow3(col) - 1 == cellRow);
                    }
                    cursorY = 0;
                }
            }
        } else {
            if (!useFocus) {
                col = cursorCol;
                row = cursorRow;
            }
            if (withCursor) {
                cursorX = cellLeft(col);
                cursorY = cellTop(row) - 8;
            } else {
                drawEmptySlot(originX, originY, cardWidth * 2 + 4, 240 - tableauTop);
                drawBoardCards();
                cursorY = 0;
            }
        }
        if (withCursor && showCursor) {
            drawCursor(cursorX, cursorY);
        }
    }

    private void drawRightText(String text, int right, int y) {
        drawMultilineText(text, right - renderer.stringWidth(text), y);
    }

    /**
     * Moves one card from the stock top onto the first free row of each column, in column order.
     * The stock must hold at least columnCount cards.
     */
    private void dealStock() {
        for (int col = 0; col < columnCount; col++) {
            int[] pile = tableau[col];
            int row = countRowCards(col);
            int[] stock = stockCards;
            int count = stockCount;
            pile[row] = stock[count - 1];
            stockCount = count - 1;
        }
        actionType = -1;
        actionSource = -1;
        tryFinish();
        drawFrame2();
        consumeRedraw();
        setPlayable(isSolved());
    }

    /**
     * Counts only up to the first empty cell, capped at columnCount, so cards after a gap are not
     * counted.
     */
    private int countFilledCells(int col) {
        int count = 0;
        for (int row = 0; row < columnCount && tableau[col][row] != 0; row++) {
            count++;
        }
        return count;
    }

    /**
     * Retries until the cell is not the excluded one, holds a card, and is not claimed by a marker
     * with a non-negative id. At least one such cell must exist or the loop never ends.
     */
    private int[] pickRandomCell(int excludeX, int excludeY) {
        int[] cell = new int[2];
        int x;
        int y;
        boolean taken;
        do {
            x = randomBelow(gridCols);
            y = randomBelow(gridRows);
            taken = false;
            for (int marker = 0; marker < pairCount; marker++) {
                if (markerIds[marker] >= 0 && markerCols[marker] == x && markerRows[marker] == y) {
                    taken = true;
                }
            }
        } while (x == excludeX && y == excludeY || board[y][x] == 0 || taken);
        cell[0] = x;
        cell[1] = y;
        return cell;
    }

    /**
     * Values already at least width digits long are returned unchanged. A minus sign counts toward
     * the width, e.g. -5 with width 4 gives "00-5".
     */
    private String formatCounter(int value, int width) {
        String text = "" + value;
        int padding = width - text.length();
        while (padding > 0) {
            text = "0" + text;
            padding--;
        }
        return text;
    }

    /**
     * Positions 40 and up index the stock from zero, e.g. position 45 reads stockCards[5].
     * Position 21 for types 68-70 and 89-92 is the card before pageIndex, or 0 on page 0. Position
     * 20 reads the stock only for types 68-70. Any other position reads a tableau column at
     * selectedRow, or at row 0 when selectedRow is -1.
     */
    private int cardAtPosition(int position) {
        return position >= 40 ? stockCards[position - 40] : position == 21 ? (gameType == 68 || gameType == 69 || gameType == 70 || (89 <= gameType && gameType <= 92)) ? pageIndex == 0 ? 0 : stockCards[pageIndex - 1] : ((pageIndex - 1) * dealCols) + selectionInfo[0] + (-1) < 0 ? 0 : stockCards[findStockIndex()] : position == 20 ? (gameType == 68 || gameType == 69 || gameType == 70) ? stockCards[pageIndex] : 0 : tableau[position][this.selectedRow != -1 ? this.selectedRow : 0];
    }

    /**
     * A draw already counted in deckCounts is always redrawn. A draw rejected by rank is redrawn
     * only until the tenth rejection; after that a rejected but unused card is returned. At least
     * one unused card must exist or the loop never ends. This method does not increment deckCounts
     * itself.
     */
    private int pickDeckCard(int maxRank, int rankA, int rankB) {
        int tries = 0;
        int card;
        boolean reject;
        do {
            card = randomBelow2(52);
            int rank = cardCode(card) & 15;
            reject = maxRank > 0 && rank <= maxRank;
            if (rankA > 0 && rank == rankA) {
                reject = true;
            }
            if (rankB > 0 && rank == rankB) {
                reject = true;
            }
        } while (deckCounts[card] >= 1 || reject && ++tries < 10);
        return card;
    }

    /**
     * True only when the cell holds a card and both cells below it, at col and col + 1, are empty.
     * row + 1 and col + 1 must be within the array.
     */
    private boolean hasEmptyBelow(int col, int row) {
        if (tableau[row][col] == 0) {
            return false;
        }
        return tableau[row + 1][col] == 0 && tableau[row + 1][col + 1] == 0;
    }

    /**
     * Moves only when cursorType is 1; any other cursor type returns false and leaves both grids
     * untouched. Ranks are the low four bits of a card value.
     */
    private boolean isValidDrop(int col, int row, boolean fromTableau) {
        int card;
        if (fromTableau) {
            card = tableau[row][col];
        } else {
            card = board[findEmptyRow3(col) - 1][col];
        }
        boolean moved;
        if (cursorType == 1) {
            int targetRow = findEmptyRow3(this.curX);
            // An empty destination column (first free row 0) accepts any card.
            if (targetRow == 0) {
                board[targetRow][this.curX] = card;
                moved = true;
            } else {
                int targetCol = this.curX;
                int targetCard = board[targetRow - 1][targetCol];
                int rank = card & 15;
                // A direct move needs the card to be exactly one rank below the destination's top
                // card, e.g. rank 8 onto rank 9. Otherwise the code tries a multi-card run.
                if ((targetCard & 15) - 1 != rank) {
                    int freeColumns = countEmptyColumns();
                    if (freeColumns > 0) {
                        int targetRank = targetCard & 15;
                        // The longest run that may move is one more than the number of empty
                        // columns, e.g. two empty columns allow a run of three.
                        int maxRun = freeColumns + 1;
                        // The rank gap must fit that limit, e.g. moving rank 7 under rank 10 is a
                        // gap of 3 and needs at least two empty columns.
                        if (targetRank - rank <= maxRun) {
                            // Look for a descending run in the source column that fits the target.
                            int sourceRow = findEmptyRow3(col) - 1;
                            int runLength = 0;
                            boolean found;
                            while (true) {
                                // The walk goes up from the source column's top card while each
                                // card is one rank below the card above it. It stops with success
                                // at the card that fits under the target.
                                if (runLength < maxRun && sourceRow >= 0) {
                                    int sourceCard = board[sourceRow][col];
                                    if ((sourceCard & 15) + 1 == targetRank) {
                                        found = true;
                                        break;
                                    }
                                    if (sourceRow > 0 && (sourceCard & 15) + 1 == (board[sourceRow - 1][col] & 15)) {
                                        runLength++;
                                        sourceRow--;
                                        continue;
                                    }
                                }
                                found = false;
                                break;
                            }
                            if (found) {
                                int destRow = findEmptyRow3(this.curX);
                                // Copies the run top-down into consecutive free rows and clears
                                // each source cell. The copy stops at the first zero below the
                                // moved cards, so the column needs a zero cell after its last
                                // card.
                                while (true) {
                                    board[destRow][this.curX] = board[sourceRow][col];
                                    board[sourceRow][col] = 0;
                                    sourceRow++;
                                    if (board[sourceRow][col] == 0) {
                                        needsRedraw = true;
                                        layoutCards();
                                        // This returns directly because the source cells are
                                        // already cleared, so the clearing step after "moved" must
                                        // not run again.
                                        return true;
                                    }
                                    destRow++;
                                }
                            }
                        }
                    }
                    moved = false;
                } else {
                    board[targetRow][targetCol] = card;
                    moved = true;
                }
            }
        } else {
            moved = false;
        }
        if (moved) {
            if (fromTableau) {
                tableau[row][col] = 0;
            } else {
                board[findEmptyRow3(col) - 1][col] = 0;
            }
            layoutCards();
        }
        return moved;
    }

    /**
     * selectionInfo[1] selects the source: 0 is a tableau column, 1 is a stock slot, and anything
     * else does nothing. The foundation index is cursorRow - 4, so cursorRow must be at least 4.
     */
    private void autoFoundationMove() {
        int source = selectionInfo[1];
        if (source != 0) {
            if (source != 1) {
                return;
            }
            // Selection is cleared before the rank check, so even a rejected move ends the
            // selection.
            selecting = false;
            int card = stockCards[activeColumn];
            if (foundationTops[cursorRow - 4] + 1 != card) {
                return;
            }
            stockCards[activeColumn] = 112;
            foundationTops[cursorRow - 4] = card;
        } else {
            selecting = false;
            int card = tableau[activeColumn][countStackCards(activeColumn) - 1];
            if (foundationTops[cursorRow - 4] + 1 != card) {
                return;
            }
            tableau[activeColumn][countStackCards(activeColumn) - 1] = 0;
            foundationTops[cursorRow - 4] = card;
        }
        refreshCounts();
        drawPlaceholders(0, 0);
        resolveMatches();
    }

    /**
     * Menu items are paged five at a time, and the flat index is menuCursor + menuPage * 5.
     * Indices at or past gameCount are extra entries rather than games.
     */
    private void handleMenuKey(int key) {
        switch (key) {
            case 1:
                if (menuCursor + (menuPage * 5) >= gameCount) {
                    extraIndex = (menuCursor + (menuPage * 5)) - gameCount;
                    extraSelected = true;
                    state = 15;
                    dialogType = 3;
                    return;
                }
                if (paused) {
                    state = 15;
                    dialogType = 2;
                    return;
                } else {
                    selectedGame = menuCursor + (menuPage * 5);
                    gameType = ruleFor(selectedGame);
                    playWipeAnimation();
                    saveGame2();
                    state = 101;
                    nextState = 1;
                    gameLoaded = false;
                    return;
                }
            case 2:
                // Up and down wrap within the items on the current page.
                menuCursor = (menuCursor > 0 ? menuCursor : itemsOnPage(menuPage, false)) - 1;
                return;
            case 3:
                menuCursor = menuCursor >= itemsOnPage(menuPage, false) + (-1) ? 0 : menuCursor + 1;
                return;
            case 4:
                // The last page is (total - 1) / 5, e.g. 12 items give pages 0 to 2, and paging
                // wraps at both ends.
                menuPage = menuPage > 0 ? menuPage - 1 : (getTotalPages(false) - 1) / 5;
                return;
            case 5:
                menuPage = menuPage >= (getTotalPages(false) - 1) / 5 ? 0 : menuPage + 1;
                return;
            case 6:
            default:
                return;
            case 7:
                state = 0;
                return;
        }
    }

    /**
     * Acts only for key 0 with a pending move check and no time left, and then marks the game
     * over.
     */
    private void clearRedrawIfIdle(int key) {
        if (key != 0 || !moveCheckPending || hasTimeLeft()) {
            return;
        }
        moveCheckPending = false;
        gameOverShown = true;
    }

    /**
     * An unchanged label returns early, so the key slot is updated only on a real change. An empty
     * label disables slot 4 + slot instead of showing blank text.
     */
    private void drawMenuItem(int slot, String text) {
        String label = softKeyLabel(slot, passString(slot, text));
        if (label == null) {
            return;
        }
        switch (slot) {
            case 1:
                if (leftLabel.toString().equals(label)) {
                    return;
                }
                leftLabel = new StringBuffer(label);
                leftLabelChanged = true;
                break;
            case 2:
                if (rightLabel.toString().equals(label)) {
                    return;
                }
                rightLabel = new StringBuffer(label);
                rightLabelChanged = true;
                break;
            default:
                return;
        }
        // Labels 1 and 2 live in key slots 5 and 6.
        int keySlot = 4 + slot;
        if (indexOfCard(keySlot) < 0) {
            return;
        }
        if (label.equals("")) {
            setSlotEnabled(keySlot, false);
            return;
        }
        setSlotEnabled(keySlot, true);
        setLabel(keySlot, label);
    }

    /**
     * Bubble sort over the first count entries. It swaps only when strictly greater, so equal
     * cards keep their order.
     */
    private void sortCards(int[] cards, int count) {
        for (int start = 0; start < count - 1; start++) {
            for (int index = count - 1; index > start; index--) {
                if (isGreaterCard(cards[index - 1], cards[index])) {
                    int swap = cards[index];
                    cards[index] = cards[index - 1];
                    cards[index - 1] = swap;
                }
            }
        }
    }

    private void recycleImages() {
        this.iconImage.recycle();
        this.buttonImage.recycle();
        this.backImage.recycle();
        this.frameImage.recycle();
    }

    /**
     * An empty array gives 0.
     */
    private int maxTextWidth(String[] texts) {
        int maxWidth = 0;
        for (int index = 0; index < texts.length; index++) {
            if (maxWidth <= renderer.stringWidth(texts[index])) {
                maxWidth = renderer.stringWidth(texts[index]);
            }
        }
        return maxWidth;
    }

    /**
     * Any press in state 103 is consumed and reports true, even when nothing is selected.
     */
    private boolean consumeHoldTap(int x, int y, boolean pressed) {
        if (!pressed) {
            return false;
        }
        if (state != 103) {
            return false;
        }
        if (dragColumn != -1 || hitSlot != -1 || hitColumn != -1) {
            moveSelection(1);
            showCursor = false;
        }
        return true;
    }

    /**
     * The shared state is reset and the timer started before the per-type setup. Types not listed
     * get only this shared reset.
     */
    private void startNewGame() {
        paused = false;
        saveGame2();
        if (cursorEnabled) {
            showCursor = true;
        }
        elapsedMillis = 0L;
        score = 0;
        moveCount = 0;
        redrawPending = false;
        autoMoving = false;
        hintShown = false;
        undoAvailable = false;
        moveCheckPending = false;
        resetPending = false;
        cursorMoved = false;
        dealAnimating = false;
        flipAnimating = false;
        bonusActive = false;
        roundLocked = false;
        selecting = false;
        pileTouched = false;
        stockEmptied = false;
        clearSlot(2);
        startTime = System.currentTimeMillis();
        switch (gameType) {
            case 3:
            case 4:
            case 5:
            case 6:
                clearBoardArea();
                return;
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
                resetState2();
                return;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
                resetCursorStyle();
                return;
            case 29:
                drawAllCards2();
                return;
            case 30:
                resetState();
                return;
            case 31:
            case 32:
                saveState();
                return;
            case 33:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
                resetCursor();
                return;
            case 35:
            case 36:
                stopDrag();
                return;
            case 37:
            case 67:
                resetTurnState();
                return;
            case 38:
                markWon();
                return;
            case 39:
                clearCursorCol();
                return;
            case 43:
                resetWon();
                return;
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
                resetSelection();
                return;
            case 75:
            case 76:
            case 77:
                restart();
                return;
            case 81:
                resetFlags2();
                return;
            case 82:
                resetFlags();
                return;
            case 83:
                clearSelection2();
                return;
            case 84:
            case 85:
            case 86:
                clearSelection3();
                return;
            case 87:
            case 88:
                updateMenuText();
                return;
            case 93:
                cancelSelection();
                return;
            default:
                return;
        }
    }

    /**
     * The check uses the count before incrementing, so frames are flushed with a 30 ms pause after
     * cells 1, 7, 13 and so on, which paints the board progressively.
     */
    private void redrawBoardCells() {
        drawFrame();
        renderer.beginFrame();
        int drawn = 0;
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                drawHoverCard(col, row, false);
                int next = drawn + 1;
                if (drawn % 6 == 0) {
                    renderer.endFrame();
                    sleepQuietly(30);
                    renderer.beginFrame();
                }
                drawn = next;
            }
        }
        renderer.endFrame();
        sleepQuietly(30);
        renderer.beginFrame();
    }

    private void showConnectingMessage() {
        drawCentered("通信中…");
        renderer.endFrame();
        renderer.beginFrame();
    }

    private void drawStateMenu2() {
        switch (this.state) {
            case 101:
                showHelp6();
                return;
            case 103:
                drawMenuItem(1, cardsLeft > 0 ? gameType == 32 ? "\uff7c\uff8c\uff84" : "\uff7c\uff6c\uff6f\uff8c\uff99" : "");
                drawMenuItem(2, "\uff92\uff86\uff6d\uff70");
                drawButtons();
                drawFrame3();
                return;
            default:
                return;
        }
    }

    private void showNumberPrompt() {
        setMessage("", "戻る");
        drawCenteredText2("番号を入力してください。\n※記録は残りません。", 28);
        drawLabel(formatCounter(gameNumbers[gameType], 5), 122);
    }

    /** A message, lines split at '\n', centred on the 240-px width in white with a shadow. */
    private void drawCenteredText2(String text, int y) {
        drawCenteredText(text, y, true);
    }

    private void drawSelectionCursor(int col, int row) {
        int x = cardX3(col, row);
        int y = rowPosition(col, row);
        if (!showCursor) {
            return;
        }
        drawCursor(x + (-4), y + 2);
    }

    private void drawTextRight(String text, int right, int y, int color) {
        drawTextAt(text, right - renderer.stringWidth(text), y, color);
    }

    private void resetAndRedraw() {
        this.resetPending = false;
        this.selectionInfo[2] = 16384;
        undoMove();
        drawPlaceholders(0, 0);
    }

    private int countOccupiedCells(int col) {
        int count = 0;
        for (int row = 0; row < columnCount && tableau[col][row] != 0; row++) {
            count++;
        }
        return count;
    }

    private int countEmptyStacks() {
        int count = 0;
        for (int pile = 0; pile < columnCount; pile++) {
            if (cardOfPile(pile) == 0) {
                count++;
            }
        }
        return count;
    }

    private int defaultIndex() {
        return 0;
    }

    /**
     * With rank -1 any unused card is taken. Otherwise up to 100 wrong-rank draws are retried
     * before any unused card is accepted. The chosen card is counted in deckCounts before
     * returning.
     */
    private int pickDeckCardExcluding(int rank) {
        int tries = 0;
        int card;
        boolean retry;
        int used;
        do {
            card = randomBelow2(52);
            int code = cardCode(card);
            if (rank != -1 && (code & 15) != rank) {
                retry = tries < 100;
                tries++;
            } else {
                retry = false;
            }
            used = deckCounts[card];
        } while (used >= 1 || retry);
        deckCounts[card] = used + 1;
        return card;
    }

    /**
     * lowestRank is the smallest top rank among the four foundations and is only used in strict
     * mode.
     */
    private boolean tryPlaceOnFoundation(int card, boolean strict) {
        int lowestRank = 9999;
        for (int pile = 0; pile < 4; pile++) {
            if ((foundationTops[pile] & 15) < lowestRank) {
                lowestRank = foundationTops[pile] & 15;
            }
        }
        int rank = card & 15;
        // An ace goes to the pile given by its suit bits minus one, e.g. card 0x21 goes to pile 1,
        // whatever that pile held.
        if (rank == 1) {
            foundationTops[((card & 240) >> 4) - 1] = card;
        } else {
            int pile = 0;
            while (true) {
                if (pile >= 4) {
                    return false;
                }
                // top + 1 == card matches suit and next rank together. In strict mode a card may
                // be at most one rank above the lowest pile, e.g. tops of ranks 3, 5, 2 and 4
                // allow only rank 3 or lower.
                if (foundationTops[pile] + 1 == card && (!strict || rank <= lowestRank + 1)) {
                    foundationTops[pile] = card;
                    break;
                }
                pile++;
            }
        }
        // cardsLeft drops only on a successful placement.
        cardsLeft--;
        refreshCounts();
        return true;
    }

    /**
     * Piles 30-33 map to foundation row 0 and piles 34-37 to row 1, shifted back by 4, e.g.
     * selectedPile 35 gives row 1, index 1.
     */
    private void tryPlaceHandCard() {
        selecting = false;
        int pile = selectedPile - (selectedPile - 30 >= 4 ? 4 : 0);
        int foundationRow = selectedPile - 30 >= 4 ? 1 : 0;
        int card = lastCardValue(activeColumn);
        // Accepts the next card of the same suit, or an ace on a king of its suit: top 0x1D minus
        // 12 is 0x11, which has rank 1.
        if (foundationRows[foundationRow][pile - 30] + 1 != card && (foundationRows[foundationRow][pile - 30] + (-12) != card || (card & 15) != 1)) {
            return;
        }
        foundationRows[foundationRow][pile - 30] = card;
        refreshCounts();
        int cardIndex = lastCardIndex(activeColumn);
        tableau[activeColumn][cardIndex] = 0;
        if (allCellsOfKindOne()) {
            gameOverShown = false;
            finishRound();
        }
    }

    private void applyMenuAction(int action) {
        switch (action) {
            case 7:
                // Stores the menu position of the game being left, e.g. game 12 is page 2, cursor
                // 2, so the menu reopens on it.
                menuCursor = selectedGame % 5;
                menuPage = selectedGame / 5;
                savedMenuCursor = menuCursor;
                savedMenuPage = menuPage;
                lastGameType = gameType;
                recycleImages();
                lastGame = selectedGame;
                transitionStep = 0;
                saveGame2();
                nextState = 2;
                state = 5;
                transitionDone = false;
                return;
            default:
                gameOverShown = false;
                return;
        }
    }

    /** True once every card has left the stock and the tableau columns. */
    private boolean allCellsOfKindOne() {
        if (stockCount > 0) {
            return false;
        }
        for (int col = 0; col < columnCount; col++) {
            if (tableau[col][0] != 0) {
                return false;
            }
        }
        return true;
    }

    /** x of a column of the two-column board at originX. */
    private int cellLeft(int col) {
        return originX + col * (cardWidth + 4);
    }

    /** y of a row of the two-column board at originY. */
    private int cellTop(int row) {
        return originY + row * (cardHeight + 4);
    }

    /** x of a tableau column. */
    private int columnX7(int col) {
        return originX + col * columnGap;
    }

    /** First empty row of a board column, so the column's top card sits one row above it. */
    private int findEmptyRow3(int col) {
        int row = 0;
        while (row < board.length && board[row][col] != 0) {
            row++;
        }
        return row;
    }

    /** Index in stockCards of the waste's top card: the last one shown on the current page. */
    private int findStockIndex() {
        return (pageIndex - 1) * dealCols + selectionInfo[0] - 1;
    }

    /** Draws the board card of a grid cell, highlighted when flagged; an empty cell shows 112. */
    private void drawHoverCard(int col, int row, boolean flagged) {
        int card = board[row][col];
        highlightCard = flagged;
        drawCardImage(cardX3(col, row), cardY2(col, row), card == 0 ? 112 : card);
        highlightCard = false;
    }

    /** The black bar at the top with the play time on the left and the score on the right. */
    private void drawTopBar2() {
        renderer.setColor(0xff000000);
        renderer.fillRect(0, 0, 240, 19);
        drawCenteredText2(formatTime((int) (elapsedMillis / 1000)), 4, 2);
        drawCenteredText2(formatCounter(score, 3), 200, 2);
    }

    /** The whole board after a deal: background, top bar and every tableau column. */
    private void drawFrame2() {
        drawBackground();
        drawTopBar2();
        for (int col = 0; col < columnCount; col++) {
            for (int row = 0; row < tableau[col].length && tableau[col][row] != 0; row++) {
                drawCardImage(columnX7(col), stackOffsetX(col, row), tableau[col][row]);
            }
        }
    }

    /** The whole grid board: background, top bar, every cell and the cursor. */
    private void drawFrame3() {
        drawBackground();
        drawTopBar2();
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                drawHoverCard(col, row, false);
            }
        }
        drawSelectionCursor(curX, curY);
    }

    /** True while timer 0 still runs with time remaining. */
    private boolean hasTimeLeft() {
        return flags[0] && dealOrder[0] >= 15;
    }

    /** Order for sorting: by rank, then by suit. */
    private boolean isGreaterCard(int a, int b) {
        if ((a & 15) != (b & 15)) {
            return (a & 15) > (b & 15);
        }
        return (a & 240) > (b & 240);
    }

    /** Entries on a page of five in the games list. */
    private int itemsOnPage(int page, boolean flag) {
        return Math.min(5, getTotalPages(flag) - page * 5);
    }

    /** The label to put on a soft key, or null to leave the keys alone while the app quits (state -4). */
    private String passString(int slot, String text) {
        return state == -4 ? null : text;
    }

    /** Shows or hides the button of an id; ids without a button are ignored. */
    private void setSlotEnabled(int id, boolean enabled) {
        int index = indexOfCard(id);
        if (index >= 0) {
            slotEnabled[index] = enabled;
        }
    }

    /** New FreeCell deal: nothing picked, the cursor on the first column. */
    private void clearBoardArea() {
        actionType = -1;
        actionSource = -1;
        curX = 0;
        curY = 0;
    }

    /** New concentration deal: no card turned, the cursor on the first card. */
    private void clearCursorCol() {
        actionType = -1;
        actionSource = -1;
        cursorCol = 0;
        cursorRow = 0;
    }

    /** New deal of the calculation games: nothing picked, the cursor on the first column. */
    private void resetCursor() {
        activeColumn = -1;
        curX = 0;
        curY = 0;
    }

    /** New pyramid deal: first pass of the stock, nothing turned. */
    private void resetCursorStyle() {
        counters[1] = 1;
        pageIndex = 0;
    }

    /** New flower garden deal: nothing picked. */
    private void resetState() {
        actionType = -1;
        actionSource = -1;
        activeColumn = -1;
    }

    /** New Canfield deal: no drag and no picked pile. */
    private void stopDrag() {
        dragging = false;
        cardSelected = false;
        selectedPile = -1;
        dragColumn = -1;
        hitColumn = -1;
    }

    /** New deal of the Klondike family: no picked pile or card. */
    private void resetSelection() {
        cardSelected = false;
        selectedPile = -1;
        selectedRow = -1;
        activeColumn = -1;
    }

    /** New Diplomat deal: no drag and no picked card. */
    private void resetFlags2() {
        dragging = false;
        cardSelected = false;
        actionType = -1;
        actionSource = -1;
    }

    /** New seven bridge deal: no picked card, and the soft keys show only the menu. */
    private void updateMenuText() {
        actionType = -1;
        actionSource = -1;
        drawMenuItem(1, "");
        drawMenuItem(2, "\uff92\uff86\uff6d\uff70");
    }
}
