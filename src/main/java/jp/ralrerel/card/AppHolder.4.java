package jp.ralrerel.card;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.DataOutputStream;

class AppHolder extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private int pileSpacing;
    private boolean awaitingConfirm;
    private boolean bannerShown;
    private int stockSlots;
    private boolean boardChanged;
    private boolean resumed;
    private int bonusLevel;
    private int bonusStep;
    private boolean demoMode;
    private int elapsedFrames;
    private int elapsedSeconds;
    private boolean autoPlay;
    private boolean timeUp;
    private int foundationCount;
    private boolean moving;
    private boolean softKeysShown;
    private boolean useTableau;
    private boolean menuOpen;
    private int columnCount;
    private boolean dialogOpen;
    private int rowCount;
    private boolean sixLabels;
    private int dialogReturnState;
    private int dialogItemCount;
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogHeight;
    private boolean stuck;
    private int gameType;
    private boolean label1Changed;
    public int scoreValue;
    private boolean needsRedraw;
    private boolean label2Changed;
    private long lastTickTime;
    private int highScore;
    SpriteImage cursorImage;
    private int mainMenuValue;
    private int animFrame;
    private boolean label3Changed;
    private boolean recordShown;
    private int cursorX;
    private int optionsValue;
    private boolean label4Changed;
    private int cursorY;
    private int helpValue;
    private long startTime;
    private boolean label5Changed;
    private int stuckX;
    private boolean label6Changed;
    private int stuckY;
    private int selectValue;
    SpriteImage streakImage;
    private int selectedColumn;
    private int menuCursor;
    private int selectedRow;
    private int moveCount;
    private int targetColumn;
    private int markX;
    private boolean labelsLocked;
    private boolean cursorShown;
    SpriteImage backImage;
    private int markY;
    private int scrollX;
    private int scrollY;
    private int resultValue;
    private boolean hintShown;
    private SpriteImage frameImage;
    private int hintCount;
    private boolean dealt;
    private int recordValue;
    private SpriteImage numberImage;
    private int passCount;
    private int settingValue;
    private int selectedIndex;
    SpriteImage cardImage;
    private int sourceColumn;
    private int stockIndex;
    private int cardWidth;
    private int stockCount;
    private boolean skipBoardDraw;
    private int cardHeight;
    private int undoCount;
    private boolean undoAvailable;
    private int streak;
    private boolean gameOver;
    private long streakTime;
    private GameRenderer screen;
    private boolean holding;
    public int displayFlags;
    private int gridColumns;
    private int gridRows;
    private int stockX;
    private int remainingCount;
    private boolean highlightCard;
    private int pileX;
    private int stockY;
    private int bestTime;
    private int frameCount;
    private int roundCount;
    private boolean cleared;
    private boolean soundOn;
    private boolean[][] markedCells;
    final int[] handScores;
    final String[] handNames;
    private int[] countdowns;
    private int[] columnOffsets;
    private int[] rowOffsets;
    private int[] gameParams;
    private int[] drawnCounts;
    private int[][] grid;
    private int[] stock;
    private int[][] tableau;
    private int[] foundation;
    private boolean[][] gridLocked;
    private int[][] savedTableau;
    private int state;
    private final String[] menuLabels;
    private int[] scoreHistory;
    private int[] timeHistory;
    private boolean[] clearedGames;
    private int[] playCounts;
    private int[] winCounts;
    private int[] bestScores;
    private int[] undoStack;
    private boolean[] dialogItemEnabled;
    final int[][] layoutTable;

    /**
     * The first scan starts at index 2 and needs either a zero or a matching neighbour to stop.
     * Columns above 3 return that result directly.
     */
    private boolean isSequentialRun(int column) {
        int index = 2;
        boolean movable;
        boolean found;
        while (true) {
            int[] cards = tableau[column];
            int card = cards[index];
            movable = true;
            if (card == 0) {
                found = false;
                break;
            }
            if (card == cards[index - 1] + 1 || card == cards[index - 2] - 1) {
                found = true;
                break;
            }
            index++;
        }
        if (column > 3) {
            return found;
        }
        // For example, gameType 80 gives bound 4, so the pairs (0,1), (1,2) and (2,3) are
        // compared.
        int bound = gameType - 78 + 2;
        int pos = 0;
        while (true) {
            int next = pos + 1;
            if (next >= bound) {
                break;
            }
            int[] cards = tableau[column];
            // the 0x100 flag bit is ignored when comparing cards
            if ((cards[pos] & ~0x100) == (cards[next] & ~0x100) + 1) {
                found = true;
                break;
            }
            pos = next;
        }
        // Columns 0 to 2 are searched, including this column itself when it is below 3. Any hit
        // returns true whatever the earlier scans found.
        for (int other = 0; other < 3; other++) {
            for (int row = 0; row < bound; row++) {
                int[][] columns = tableau;
                if ((columns[other][row] & ~0x100) == columns[column][bound] + 1) {
                    return movable;
                }
            }
        }
        movable = found;
        return movable;
    }

    private void moveCards() {
        int target = this.targetColumn;
        int source = this.sourceColumn;
        if (target == source) {
            moving = false;
            return;
        }
        int movedCard = tableau[source][columnLength(source) - 1];
        int targetCard;
        if (columnLength(this.targetColumn) > 0) {
            int[][] columns = tableau;
            int targetCol = this.targetColumn;
            targetCard = columns[targetCol][columnLength(targetCol) - 1];
        } else {
            targetCard = -1;
        }
        moved: {
            if (targetCard != -1) {
                int movedRank = movedCard & 0xf;
                int targetRank = targetCard & 0xf;
                if (movedRank + 1 != targetRank) {
                    int free = freeCellCount();
                    if (free > 0) {
                        int maxRun = free + 1;
                        // A longer run is tried only when free cells exist and the rank gap is at
                        // most free + 1. Otherwise the move is refused without saving undo or
                        // changing the score.
                        if (targetRank - movedRank <= maxRun) {
                            // look for a run in the source column that ends on the target card
                            int from = columnLength(this.sourceColumn) - 1;
                            int runLength = 0;
                            int fits;
                            while (true) {
                                if (runLength < maxRun && from >= 0) {
                                    int[] cards = tableau[this.sourceColumn];
                                    int card = cards[from];
                                    if ((card & 0xf) + 1 == targetRank) {
                                        fits = 1;
                                        break;
                                    }
                                    if (from > 0 && (card & 0xf) + 1 == (cards[from - 1] & 0xf)) {
                                        runLength++;
                                        from--;
                                        continue;
                                    }
                                }
                                fits = 0;
                                break;
                            }
                            if (fits != 0) {
                                int to = columnLength(this.targetColumn);
                                // Copies the run in order onto the target and stops at the first
                                // zero above it in the source column, so the source column must
                                // end in a zero after its top card.
                                while (true) {
                                    int[][] columns = tableau;
                                    int[] targetCards = columns[this.targetColumn];
                                    int[] sourceCards = columns[this.sourceColumn];
                                    targetCards[to] = sourceCards[from];
                                    sourceCards[from] = 0;
                                    from++;
                                    if (sourceCards[from] == 0) {
                                        break moved;
                                    }
                                    to++;
                                }
                            }
                        }
                    }
                    moving = false;
                    repaintBoard();
                    return;
                }
            }
            // Direct move, used when the target column is empty or the ranks are consecutive. The
            // target slot is found before the source's top card is cleared.
            int[][] columns = tableau;
            int targetCol = this.targetColumn;
            columns[targetCol][columnLength(targetCol)] = movedCard;
            int[][] sourceColumns = tableau;
            int sourceCol = this.sourceColumn;
            sourceColumns[sourceCol][columnLength(sourceCol) - 1] = 0;
        }
        // Undo, score and the changed flag are updated only after a move has actually happened.
        saveUndo();
        updateScore();
        boardChanged = true;
        moving = false;
        repaintBoard();
    }

    private void pressKey(int key) {
        if (state == 103) {
            playKeyPressed(key);
        }
    }

    /**
     * The flag is cleared and the menu hidden before the state changes to 3.
     */
    private void onConfirmKey(int key) {
        if (key == 3 && awaitingConfirm) {
            boardChanged = true;
            awaitingConfirm = false;
            setMenuVisible(false);
            needsRedraw = true;
            changeState(3);
        }
    }

    /**
     * Skipped while labels are locked under an open menu or dialog, and in state -4. With soft
     * keys shown and display flag bit 2 set, only states -10399, -10398, 0 and 5 still update.
     */
    private void setLabels4(String label1, String label2, String label3, String label4) {
        if (labelsLocked && (menuOpen || dialogOpen)) {
            return;
        }
        int state = this.state;
        if (state == -4) {
            return;
        }
        if (!menuOpen && softKeysShown && (displayFlags & 2) != 0 && state != -10399 && state != -10398 && state != 0 && state != 5) {
            return;
        }
        label1Changed = setNoteIfChanged(7, label1);
        label2Changed = setNoteIfChanged(8, label2);
        label3Changed = setNoteIfChanged(9, label3);
        label4Changed = setNoteIfChanged(10, label4);
        flushHighlights();
    }

    /**
     * Does nothing once remainingCount is 0. Each reshuffle uses up one.
     */
    private void reshuffleGrid() {
        int remaining = this.remainingCount;
        if (remaining > 0) {
            this.remainingCount = remaining - 1;
            gameParams[0] = 0;
            if (gameType == 32) {
                // gather the unlocked cards of each row and refill the row from its right end
                int[] loose = new int[13];
                for (int row = 0; row < 4; row++) {
                    int count = 0;
                    for (int col = 0; col < 13; col++) {
                        if (!gridLocked[row][col]) {
                            int[] cells = grid[row];
                            int card = cells[col];
                            if (card != 0) {
                                loose[count] = card;
                                cells[col] = 0;
                                count++;
                            }
                        }
                    }
                    for (int col = 12; col >= 0 && !gridLocked[row][col] && count > 0; col--) {
                        int[] cells = grid[row];
                        count--;
                        cells[col] = loose[count];
                    }
                }
            } else {
                // Empty cells are shuffled along with cards. The whole deal is redone until
                // hasMovesLeft returns true.
                do {
                    int[] loose = new int[52];
                    boolean[] used = new boolean[52];
                    for (int i = 0; i < 52; i++) {
                        used[i] = false;
                    }
                    int count = 0;
                    for (int row = 0; row < 4; row++) {
                        for (int col = 0; col < 13; col++) {
                            if (!gridLocked[row][col]) {
                                loose[count] = grid[row][col];
                                count++;
                            }
                        }
                    }
                    for (int row = 0; row < 4; row++) {
                        for (int col = 0; col < 13; col++) {
                            if (!gridLocked[row][col]) {
                                int pick;
                                // Draws again until an unused index comes up, so every gathered
                                // value is placed exactly once.
                                do {
                                    pick = randomBelow2(count);
                                } while (used[pick]);
                                used[pick] = true;
                                grid[row][col] = loose[pick];
                            }
                        }
                    }
                } while (!hasMovesLeft());
            }
            refreshCounts();
            screen.beginFrame();
            drawAllCards();
            screen.endFrame();
        }
    }

    private void setModeValue(int value) {
        int state = this.state;
        if (state != 0) {
            if (state != 1) {
                if (state != 2) {
                    if (state != 3) {
                        switch (state) {
                            case 106:
                                this.resultValue = value;
                                break;
                            case 107:
                                recordValue = value;
                                break;
                            case 108:
                                settingValue = value;
                                break;
                            default:
                                break;
                        }
                    } else {
                        helpValue = value;
                    }
                } else {
                    optionsValue = value;
                }
            } else {
                selectValue = value;
            }
        } else {
            mainMenuValue = value;
        }
    }

    /**
     * In play state every press is consumed, even when hitTest finds nothing. cursorX is set
     * before the command so that the command sees the hit position.
     */
    private boolean onTouchBoard(int x, int y, boolean pressed) {
        if (state != 103 || !pressed) {
            return false;
        }
        int hit = hitTest(x, y);
        if (hit != -1) {
            cursorX = hit;
            handleCommand(1);
            cursorShown = false;
        }
        return true;
    }

    private void clearDialogItems() {
        for (int i = 0; i < 16; i++) {
            dialogItemEnabled[i] = false;
        }
    }

    /**
     * Expects the caller to have begun a frame, since it ends one first. It also leaves a new
     * frame begun for the caller to end.
     */
    private void drawAllCards() {
        drawBackground();
        drawGridFrame();
        drawGridHeader();
        screen.endFrame();
        screen.beginFrame();
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 13; col++) {
                if (gridLocked[row][col]) {
                    drawGridCell(col, row);
                }
            }
        }
        screen.endFrame();
        sleepQuietly(30);
        screen.beginFrame();
        int drawn = 0;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 13; col++) {
                if (!gridLocked[row][col]) {
                    drawGridCell(col, row);
                    int next = drawn + 1;
                    // show the cards a few at a time
                    if (drawn % 6 == 0) {
                        screen.endFrame();
                        sleepQuietly(30);
                        screen.beginFrame();
                    }
                    drawn = next;
                }
            }
        }
        screen.endFrame();
        sleepQuietly(30);
        screen.beginFrame();
    }

    /**
     * Cells outside the grid are silently skipped.
     */
    private void drawGridCell(int col, int row) {
        if (col >= 0 && gridColumns > col && row >= 0 && gridRows > row) {
            drawCard(gridCellX(col, row), gridCellY(col, row), grid[row][col]);
        }
    }

    private void updateSoftKeys() {
        int state = this.state;
        if (state != 101) {
            if (state == 103) {
                int type = gameType;
                // Label 1 has text only for gameType 56 and 60.
                setSoftKeyLabel(1, type != 56 && type != 60 ? "" : "\u914d\u308b");
                setSoftKeyLabel(2, "\uff92\uff86\uff6d\uff70");
                applySoftKeys();
                refreshView();
            }
        } else {
            updateMenuSoftKeys();
        }
    }

    /**
     * skipBoardDraw lasts for one call only. That call redraws just the header and clears the
     * flag.
     */
    private void drawBoard() {
        boolean skip = this.skipBoardDraw;
        int slot = 0;
        if (skip) {
            this.skipBoardDraw = false;
            drawHeader();
            return;
        }
        drawBackground();
        drawHeader();
        if (streak > 3 && hasStreakTime()) {
            screen.drawImage(streakImage, 8, 27);
            drawCenteredText2("" + streak, 68, 26);
        }
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                int x = tableauCellX(col, row);
                int y = tableauCellY(col, row);
                int card = tableau[row][col];
                // For gameType 2 the 0x100 bit is masked out before drawing.
                if (gameType == 2) {
                    card &= ~0x100;
                }
                drawCard(x, y, card);
                if (isHighlighted(col, row)) {
                    fillRect(x, y + cardHeight, cardWidth, 3, Color.rgb(255, 255, 0));
                }
            }
        }
        drawCard(stockX, stockY, stock[stockIndex]);
        // 256 draws a card back for each card still waiting in the stock
        for (; slot < stockSlots - stockIndex - 1; slot++) {
            drawCard(pileX + pileSpacing * slot, stockY, 256);
        }
        if (!cursorShown) {
            return;
        }
        // The cursor is hidden in state 113, during animation and while a menu is shown.
        if (state != 113 && !isAnimating() && !isMenuShown()) {
            int x = tableauCellX(cursorX, cursorY);
            int y = tableauCellY(cursorX, cursorY);
            screen.drawImage(cursorImage, x + 1, y + 18);
        }
    }

    private void drawScoreTable() {
        int row = 0;
        // Nine rows at 16 px from y 66, so the last row is at 194. Both arrays need at least nine
        // entries.
        fillRect(30, 30, 180, 190, Color.rgb(0, 0, 0));
        drawTextCentered("\u5f79\u306b\u3088\u308b\u5f97\u70b9\u4e00\u89a7", 42, Color.rgb(255, 255, 136));
        int y = 66;
        for (; row < 9; row++) {
            drawTextAt(handNames[row], 46, y, Color.rgb(255, 255, 255));
            drawTextRight("" + handScores[row], 194, y, Color.rgb(255, 255, 255));
            y += 16;
        }
    }

    /** Draws text in color, centred across the 240 px screen, its top at y. */
    private void drawTextCentered(String text, int y, int color) {
        drawTextAt(text, (240 - screen.stringWidth(text)) / 2, y, color);
    }

    private void drawTextColored(String text, int x, int y, int color, int anchor) {
        screen.setColor(color);
        drawText(text, x, y, anchor);
    }

    /**
     * Deals from the end of the stock, one card per column from the left, and stops early once the
     * stock is empty. stockCount must be above 0 on entry.
     */
    private void dealStockToColumns() {
        for (int col = 0; col < columnCount; col++) {
            int[] cards = tableau[col];
            int row = firstEmptyRow(col);
            int[] pile = stock;
            int count = this.stockCount;
            cards[row] = pile[count - 1];
            if ((this.stockCount = count - 1) <= 0) {
                break;
            }
        }
        // The selection is cleared before the redraw so that no stale highlight is drawn.
        selectedColumn = -1;
        selectedRow = -1;
        lockScreen();
        drawBoard();
        unlockScreen();
    }

    /**
     * Rank counted from the base in gameParams[18], wrapping past 13. For example, with base 5,
     * rank 5 gives 1, rank 13 gives 9 and rank 4 gives 13. An empty card gives 0.
     */
    private int rankFromBase(int card) {
        int rank;
        if (card != 0) {
            int value = card & 0xf;
            int base = gameParams[18];
            rank = (value < base ? value + 13 : value) - base + 1;
        } else {
            rank = 0;
        }
        return rank;
    }

    /**
     * Counts columns whose row 0 is empty, plus any of the first four stock slots holding 112.
     */
    private int countEmptySpaces() {
        int slot = 0;
        int count = 0;
        for (int col = 0; col < columnCount; col++) {
            if (tableau[col][0] == 0) {
                count++;
            }
        }
        for (; slot < 4; slot++) {
            if (stock[slot] == 112) {
                count++;
            }
        }
        return count;
    }

    /**
     * For example, padLeft(7, 3) gives "  7". Longer values are returned whole, without cutting.
     */
    private String padLeft(int value, int width) {
        String s = "" + value;
        int pad = width - s.length();
        while (true) {
            int left = pad - 1;
            if (pad <= 0) {
                return s;
            }
            s = " " + s;
            pad = left;
        }
    }

    /**
     * cursorX picks the source. Below 10 it is the top card of column index. 10 to 19, 20 to 29
     * and 30 to 39 read rows 20, 21 and 22 of column index minus 10, 20 or 30. From 40 up it
     * returns -1.
     */
    private int cardAtCursor(int index) {
        int pos = cursorX;
        return pos < 10 ? tableau[index][lastCardIndex(index)]
                : pos < 40 ? pos < 20 ? tableau[index - 10][20] : pos < 30 ? tableau[index - 20][21] : tableau[index - 30][22] : -1;
    }

    /**
     * Indices already drawn are always rejected, so at least one index must still have a zero
     * count.
     */
    private int pickCardIndex(int avoidRank) {
        int tries = 0;
        int pick;
        int retry;
        int[] counts;
        int count;
        // the avoided rank is skipped for the first ten tries only
        do {
            pick = randomBelow2(52);
            retry = avoidRank == (cardForIndex(pick) & 0xf) && tries < 10 ? 1 : 0;
            counts = drawnCounts;
            count = counts[pick];
            if (count >= 1) {
                retry = 1;
            }
            tries++;
        } while (retry != 0);
        counts[pick] = count + 1;
        return pick;
    }

    private boolean hasStreakTime() {
        return streakTime > 0L;
    }

    /**
     * Returns false when a locked cell is followed by an unlocked cell holding the next value, or
     * when a two sits unlocked in column 0. Either case makes the reshuffle run again.
     */
    private boolean hasMovesLeft() {
        for (int row = 0; row < 4; row++) {
            // Stops at 11 so that col + 1 stays within the 13 columns.
            for (int col = 0; col < 12; col++) {
                boolean[] locked = gridLocked[row];
                boolean isLocked = locked[col];
                if (isLocked) {
                    int next = col + 1;
                    if (!locked[next]) {
                        int[] cells = grid[row];
                        if (cells[col] + 1 == cells[next]) {
                            return false;
                        }
                    }
                }
                if (col == 0 && !isLocked && (grid[row][col] & 0xf) == 2) {
                    return false;
                }
            }
        }
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 13; col++) {
                if (canMoveCard(col, row)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void moveToFoundation() {
        int card;
        if (useTableau) {
            card = tableau[cursorY][cursorX];
        } else {
            card = grid[columnHeight(cursorX) - 1][cursorX];
        }
        // The whole card value has to be exactly one above the pile in gameParams[1]. Otherwise
        // nothing changes.
        int[] piles = foundation;
        int pile = gameParams[1];
        if (piles[pile] + 1 == card) {
            piles[pile] = card;
            if (useTableau) {
                tableau[cursorY][cursorX] = 0;
            } else {
                grid[columnHeight(cursorX) - 1][cursorX] = 0;
            }
            refreshCounts();
        }
    }

    private void dispatchRelease(int key) {
        if (state == 103) {
            playKeyReleased(key);
        }
    }

    /**
     * Counters stop at zero. A redraw is requested when a counter reaches 1, not 0; for example, 3
     * goes to 2, then to 1 with a redraw, then to 0.
     */
    private void onTimerTick(int event) {
        if (event == 4 && state == 103) {
            tickTimer();
            for (int i = 0; i < 4; i++) {
                int[] counters = this.countdowns;
                int value = counters[i];
                if (value > 0) {
                    value--;
                    counters[i] = value;
                    if (value == 1) {
                        needsRedraw = true;
                    }
                }
            }
        }
    }

    /**
     * Unlike setLabels4, this soft-key check has no state exceptions. Without six labels, only the
     * first four are passed on.
     */
    private void setLabels6(String label1, String label2, String label3, String label4, String label5, String label6) {
        if (labelsLocked && (menuOpen || dialogOpen) || !menuOpen && softKeysShown && (displayFlags & 2) != 0) {
            return;
        }
        if (state == -4) {
            return;
        }
        if (!sixLabels) {
            setLabels4(label1, label2, label3, label4);
            return;
        }
        label1Changed = setNoteIfChanged(7, label1);
        label2Changed = setNoteIfChanged(8, label2);
        label3Changed = setNoteIfChanged(9, label3);
        label4Changed = setNoteIfChanged(10, label4);
        label5Changed = setNoteIfChanged(11, label5);
        label6Changed = setNoteIfChanged(12, label6);
        flushAllLabels();
    }

    /**
     * An interrupt is swallowed, so the sleep may end early.
     */
    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {}
    }

    /**
     * A seven in the stock takes priority. When one is found, only that single card is removed and
     * the remaining count drops by one.
     */
    private void discardStockCards() {
        int first = 0;
        int second;
        int found;
        // look for a seven in the stock
        while (true) {
            int slots = stockSlots;
            second = -1;
            if (first >= slots) {
                first = -1;
                found = 0;
                break;
            }
            if ((stock[first] & 0xf) == 7) {
                remainingCount--;
                found = 1;
                break;
            }
            first++;
        }
        int type = gameType;
        int third;
        int fourth;
        search: {
            if (type != 87) {
                if (type == 88 && found == 0) {
                    // a rank whose four cards are all in the stock
                    int rank = 1;
                    while (true) {
                        if (rank <= 13) {
                            if (countRankInStock(rank) != 4) {
                                rank++;
                                continue;
                            }
                        } else {
                            rank = -1;
                        }
                        if (rank != -1) {
                            second = -1;
                            third = -1;
                            fourth = -1;
                            for (int slot = 0; slot < stockSlots; slot++) {
                                if ((stock[slot] & 0xf) == rank) {
                                    remainingCount--;
                                    if (first == -1) {
                                        first = slot;
                                    } else if (second == -1) {
                                        second = slot;
                                    } else if (third == -1) {
                                        third = slot;
                                    } else if (fourth == -1) {
                                        fourth = slot;
                                    }
                                    found = 1;
                                }
                            }
                            break search;
                        }
                        break;
                    }
                }
                third = -1;
            } else if (found == 0) {
                // three consecutive cards starting on 1, 4, 8 or 11
                second = -1;
                third = -1;
                // Compares whole card values, so the three cards must also match in the bits above
                // the rank. When several triples match, the slots of the last one are the ones
                // removed.
                for (int slot = 0; slot < stockSlots - 2; slot++) {
                    int[] cards = stock;
                    int card = cards[slot];
                    int rank = card & 0xf;
                    if (rank == 1 || rank == 4 || rank == 8 || rank == 11) {
                        card++;
                        int nextSlot = slot + 1;
                        int nextCard = cards[nextSlot];
                        if (card == nextCard) {
                            nextCard++;
                            int lastSlot = slot + 2;
                            if (nextCard == cards[lastSlot]) {
                                remainingCount -= 3;
                                first = slot;
                                third = lastSlot;
                                second = nextSlot;
                                found = 1;
                            }
                        }
                    }
                }
            } else {
                third = -1;
            }
            fourth = -1;
        }
        if (found != 0) {
            lockScreen();
            drawStockRow();
            unlockScreen();
            long currentTimeMillis = System.currentTimeMillis();
            playAnimation(250);
            animFrame = 0;
            // If the first animation returned in under 250 ms, the second redraw and animation are
            // skipped.
            int fast = System.currentTimeMillis() - currentTimeMillis < 250L ? 1 : 0;
            for (int slot = 0; slot < stockSlots; slot++) {
                if (slot == first || slot == second || slot == third || slot == fourth) {
                    stock[slot] = 0;
                    stockCount--;
                }
            }
            refreshCounts();
            if (fast != 0) {
                animFrame = 0;
            } else {
                lockScreen();
                drawStockRow();
                unlockScreen();
                playAnimation(50);
            }
            // The removed slots were zeroed, and compacting closes the gaps they left.
            compactCards(stock, stockSlots);
            stuck = false;
        } else {
            // With nothing to remove, the mark position is kept as the stuck position.
            stuckX = markX;
            stuckY = this.markY;
            stuck = true;
        }
        // Checked on both paths, so clearing is noticed even when nothing was removed on this
        // call.
        if (remainingCount == 0) {
            finishRound();
        }
    }

    /**
     * Remembers the current state so it can be returned to. Items past the third stay enabled.
     * itemCount must not exceed the 16 items that clearDialogItems covers.
     */
    private void openDialog(int x, int y, int width, int height, int itemCount, boolean firstEnabled, boolean secondEnabled, boolean thirdEnabled) {
        dialogReturnState = state;
        dialogX = x;
        dialogY = y;
        dialogWidth = width;
        dialogHeight = height;
        dialogItemCount = itemCount;
        for (int i = 0; i < itemCount; i++) {
            dialogItemEnabled[i] = true;
        }
        if (itemCount > 0) {
            dialogItemEnabled[0] = firstEnabled;
        }
        if (1 < itemCount) {
            dialogItemEnabled[1] = secondEnabled;
        }
        if (2 < itemCount) {
            dialogItemEnabled[2] = thirdEnabled;
        }
        showDialog();
    }

    /** Outlines the list that openDialog describes: itemCount rows of dialogHeight, label width plus margins. */
    private void showDialog() {
        screen.setColor(Color.rgb(255, 255, 255));
        screen.drawRect(dialogX, dialogY, dialogWidth + 8, dialogHeight * dialogItemCount);
    }

    /**
     * While a card is selected, any press sends command 1 wherever it lands. Otherwise the stock
     * hit box extends 6 px left, 4 px right, 12 px above and 8 px below the card.
     */
    private boolean onTouchStock(int x, int y, boolean pressed) {
        if (!pressed) {
            return false;
        }
        if (state != 103) {
            return false;
        }
        if (selectedIndex != -1) {
            handleCommand(1);
            holding = false;
            cursorShown = false;
        } else {
            int left = this.stockX;
            if (left - 6 <= x && x <= left + cardWidth + 4) {
                int top = this.stockY;
                if (top - 12 <= y && y <= top + cardHeight + 8) {
                    handleCommand(6);
                }
            }
        }
        // In play state the press is reported as handled even when it hits nothing.
        return true;
    }

    /**
     * Writes size zero bytes, and writes an empty record when size is 0 or less. The commit comes
     * only after the stream is closed. Failures are silently dropped.
     */
    private void writeEmptyRecord(int recordId, int size, int mode) {
        try {
            DataOutputStream stream = FileCache.beginWrite("" + recordId, mode);
            while (true) {
                int left = size - 1;
                if (size <= 0) {
                    break;
                }
                stream.writeByte(0);
                size = left;
            }
            stream.close();
            FileCache.flushBuffer();
            return;
        } catch (Exception e) {}
    }

    /**
     * Leaves a frame begun when it returns, just as drawAllCards does.
     */
    private void drawGrid() {
        drawBackground();
        drawBoardFrame();
        drawGridHeader();
        screen.beginFrame();
        int drawn = 0;
        for (int row = 0; row < gridRows; row++) {
            int col = 0;
            while (col < gridColumns) {
                drawGridCell(col, row);
                int next = drawn + 1;
                // show the cards a few at a time
                if (drawn % 6 == 0) {
                    screen.endFrame();
                    sleepQuietly(30);
                    screen.beginFrame();
                }
                col++;
                drawn = next;
            }
        }
        screen.endFrame();
        sleepQuietly(30);
        screen.beginFrame();
    }

    /**
     * The highlight flag is set only for this one draw, and reset afterwards.
     */
    private void drawGridCardHighlighted(int col, int row, boolean highlightCard) {
        this.highlightCard = highlightCard;
        drawCardFramed(gridColumnX(col), gridRowY(row), grid[row][col]);
        this.highlightCard = false;
    }

    /**
     * A gap can be filled when it is in column 0 (by a two from elsewhere) or when the card on its
     * left is below a king, since the next card of that suit then lies elsewhere in the grid.
     */
    private boolean canMoveCard(int col, int row) {
        if (grid[row][col] != 0) {
            return false;
        }
        if (col == 0) {
            for (int r = 0; r < 4; r++) {
                for (int c = 1; c < 13; c++) {
                    if ((grid[r][c] & 0xf) == 2) {
                        return true;
                    }
                }
            }
            return false;
        }
        int left = grid[row][col - 1];
        return left != 0 && (left & 0xf) < 13;
    }

    /** Index 0 to 51 to a card code: suit 1 to 4 in the high nibble, rank 1 to 13 in the low one. */
    private int cardForIndex(int index) {
        return (index / 13 + 1) << 4 | (index % 13 + 1);
    }

    /** Moves the non-zero cards of the first count slots to the front, keeping their order. */
    private void compactCards(int[] cards, int count) {
        int to = 0;
        for (int i = 0; i < count; i++) {
            if (cards[i] != 0) {
                cards[to++] = cards[i];
            }
        }
        while (to < count) {
            cards[to++] = 0;
        }
    }

    private int countRankInStock(int rank) {
        int count = 0;
        for (int slot = 0; slot < stockSlots; slot++) {
            if (stock[slot] != 0 && (stock[slot] & 0xf) == rank) {
                count++;
            }
        }
        return count;
    }

    /** The card with a yellow frame around it while highlightCard is set. */
    private void drawCardFramed(int x, int y, int card) {
        drawCard(x, y, card);
        if (highlightCard) {
            screen.setColor(Color.rgb(255, 255, 0));
            screen.drawRect(x - 1, y - 1, cardWidth + 1, cardHeight + 1);
        }
    }

    /** Empty slots for every cell of the 4 x 13 grid. */
    private void drawGridFrame() {
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 13; col++) {
                drawCard(gridCellX(col, row), gridCellY(col, row), 112);
            }
        }
    }

    /** Header bar: play time on the left, reshuffles left on the right. */
    private void drawGridHeader() {
        fillRect(0, 0, 240, 19, Color.rgb(0, 0, 0));
        drawTextAt(formatTime(elapsedSeconds), 4, 2, Color.rgb(255, 255, 255));
        drawTextRight("\u6b8b" + remainingCount, 236, 2, Color.rgb(255, 255, 255));
    }

    /** The stock as a row of face-up slots; empty slots show the empty frame. */
    private void drawStockRow() {
        for (int slot = 0; slot < stockSlots; slot++) {
            int card = stock[slot];
            drawCard(pileX + pileSpacing * slot, stockY, card != 0 ? card : 112);
        }
    }

    private int firstEmptyRow(int col) {
        int row = 0;
        while (tableau[col][row] != 0) {
            row++;
        }
        return row;
    }

    /** Redraws the soft-key buttons 7 to 12 whose labels changed, then clears the flags. */
    private void flushAllLabels() {
        boolean[] changed = {label1Changed, label2Changed, label3Changed, label4Changed, label5Changed, label6Changed};
        synchronized (LockHolder.lock) {
            gameEngine.beginFrame();
            for (int i = 0; i < changed.length; i++) {
                if (changed[i]) {
                    updateHighlight(7 + i, false);
                }
            }
            gameEngine.endFrame();
        }
        label1Changed = label2Changed = label3Changed = label4Changed = label5Changed = label6Changed = false;
    }

    /** Free cells are the first four stock slots; an empty one holds 112. */
    private int freeCellCount() {
        int count = 0;
        for (int slot = 0; slot < 4; slot++) {
            if (stock[slot] == 112) {
                count++;
            }
        }
        return count;
    }

    private int gridColumnX(int col) {
        return gridCellX(col, 0);
    }

    private int gridRowY(int row) {
        return gridCellY(0, row);
    }

    private boolean isAnimating() {
        return moving || animFrame != 0;
    }

    private boolean isMenuShown() {
        return menuOpen || dialogOpen;
    }

    private void lockScreen() {
        screen.beginFrame();
    }

    private void unlockScreen() {
        screen.endFrame();
    }

    /**
     * Lets the removed cards blink for up to millis ms. A key press ends it early, so the caller
     * can tell from the time taken whether it was skipped.
     */
    private void playAnimation(int millis) {
        long end = System.currentTimeMillis() + millis;
        animFrame = 1;
        while (System.currentTimeMillis() < end && pressedKeys() == 0) {
            sleepQuietly(50);
            animFrame++;
            needsRedraw = true;
        }
    }

    /** Keys of the play screen: 2 to 5 move the cursor, other keys go to the command handler. */
    private void playKeyPressed(int key) {
        switch (key) {
            case 2:
                cursorY = cursorY > 0 ? cursorY - 1 : rowCount - 1;
                break;
            case 3:
                cursorY = cursorY < rowCount - 1 ? cursorY + 1 : 0;
                break;
            case 4:
                cursorX = cursorX > 0 ? cursorX - 1 : columnCount - 1;
                break;
            case 5:
                cursorX = cursorX < columnCount - 1 ? cursorX + 1 : 0;
                break;
            default:
                handleCommand(key);
                holding = key == 1;
                break;
        }
        cursorShown = true;
        needsRedraw = true;
    }

    private void playKeyReleased(int key) {
        if (key == 1 && holding) {
            holding = false;
            needsRedraw = true;
        }
    }

    private void setMenuVisible(boolean visible) {
        menuOpen = visible;
        if (visible) {
            menuCursor = 0;
        }
        needsRedraw = true;
    }

    /** Cells of the tableau grid, centred across the 240 px board below the header. */
    private int tableauCellX(int col, int row) {
        int step = cardWidth + 2;
        return (240 - columnCount * step) / 2 + col * step;
    }

    private int tableauCellY(int col, int row) {
        return 24 + row * (cardHeight + 5);
    }

    /** Counts play time once per tick; the streak window runs out with it. */
    private void tickTimer() {
        long now = System.currentTimeMillis();
        int seconds = (int) ((now - startTime) / 1000L);
        if (seconds != elapsedSeconds) {
            elapsedSeconds = seconds;
            needsRedraw = true;
        }
        if (streakTime > 0L) {
            streakTime -= now - lastTickTime;
            if (streakTime <= 0L) {
                streakTime = 0L;
                needsRedraw = true;
            }
        }
        lastTickTime = now;
        elapsedFrames++;
    }

    private void updateMenuSoftKeys() {
        setSoftKeyLabel(1, "\u6c7a\u5b9a");
        setSoftKeyLabel(2, "\u623b\u308b");
        applySoftKeys();
        refreshView();
    }

    /** A move made soon after the last one extends the streak, and the streak adds to the score. */
    private void updateScore() {
        moveCount++;
        streak = hasStreakTime() ? streak + 1 : 1;
        streakTime = 3000L;
        lastTickTime = System.currentTimeMillis();
        scoreValue += streak;
        if (scoreValue > highScore) {
            highScore = scoreValue;
        }
    }
}
