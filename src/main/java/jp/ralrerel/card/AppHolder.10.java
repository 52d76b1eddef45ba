package jp.ralrerel.card;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class AppHolder extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private boolean cursorHidden;
    private int frameCount;
    private boolean roundOver;
    private int selectedGame;
    private int stockSize;
    private boolean moved;
    private int tableauX;
    private int tableauY;
    private boolean selectionShown;
    private boolean showingSecondPage;
    private float scale;
    private int columnSpacing;
    private boolean hasSecondPage;
    private boolean touchSelected;
    private boolean waitingForKey;
    private boolean paused;
    private int columnCount;
    private int screenWidth;
    private int screenHeight;
    private int maxColumnDepth;
    private boolean soundOn;
    private boolean running;
    private boolean surfaceReady;
    private boolean redrawNeeded;
    private long startTime;
    private int menuIndex;
    private boolean initialized;
    private int menuTop;
    private int messageTimer;
    private boolean newDeal;
    private int discardX;
    private int foundationLeft;
    private int discardY;
    private int foundationY;
    private int foundationStep;
    private int gameType;
    private int redealCount;
    private long lastFrameTime;
    private boolean gameOver;
    private boolean autoMoving;
    private long elapsedTime;
    SpriteImage cursorImage;
    private int cursorCol;
    private int cursorRow;
    private String message;
    private int selectedColumn;
    private int selectedStockIndex;
    private int anchorCol;
    private SpriteImage cardsImage;
    private int anchorRow;
    private SpriteImage backImage;
    private int helpPage;
    private int touchCol;
    private boolean confirmShown;
    private boolean keyMode;
    SpriteImage buttonImage;
    private int touchRow;
    private int pointerX;
    private int pointerY;
    private int pointerState;
    private boolean redrawPending;
    private SpriteImage frameImage;
    private int dealStep;
    private int pendingCol;
    private int animStep;
    private int hitColumn;
    private int foundationRows;
    SpriteImage backgroundImage;
    private int sourceSlot;
    private int hitRow;
    private int stockPos;
    private int cardWidth;
    private int stockRemaining;
    private boolean autoStep;
    private int cardHeight;
    private int pendingRow;
    private int keyCode;
    private int undoCount;
    private boolean autoPlay;
    private int undoPos;
    private int listTop;
    private boolean dragPending;
    private GameRenderer renderer;
    private long lastTapTime;
    private boolean touchPicked;
    private int gridCols;
    private int gridRows;
    private int stockX;
    private int cardsLeft;
    private boolean hintMode;
    private String title;
    private int moveCount;
    private int stockY;
    private int wasteY;
    private boolean menuOpen;
    // Undo stack: pairs of column indices, with snapshots of both columns
    private int[] undoColumns = new int[72];
    private int[][] undoSnapshots;
    private int[] undoSizes;
    private int[] slotValues;
    private int[] dealtCounts;
    private int[][] grid;
    private int[] stock;
    private int[][] columns;
    private int[] slotOwners;
    private int[][] foundations;
    private boolean[][] gridRemoved;
    private int[] playCounts;
    private int[] winCounts;
    int[][] gameParams;
    final String[][] gameTexts;
    private int scene;
    private int[] options;
    private boolean[] keyStates;
    private boolean[] touchState;
    private int[] records;
    private StringBuffer[] lineBuffers;
    private long[] bestTimes;

    private boolean handleRelease(int x, int y, boolean down) {
        if (!down) {
            return false;
        }
        // Cleared before the scene check so a later release never reuses an old hit.
        hitColumn = -1;
        hitRow = -1;
        // Returns true whenever scene is 103, even when no cell was hit.
        if (scene != 103) {
            return false;
        }
        if (hitTestGrid(x, y)) {
            touchCol = hitColumn;
            touchRow = hitRow;
            touchPicked = true;
            touchSelected = true;
        }
        return true;
    }

    private boolean touchUpGrid(int x, int y, boolean up) {
        if (!up) {
            return false;
        }
        if (scene != 103) {
            return false;
        }
        // Release acts as key 1 only when a cell is pending.
        if (pendingCol != -1 || pendingRow != -1) {
            pressKey(1);
            keyMode = false;
        }
        return true;
    }

    private void clearModes() {
        hintMode = false;
        autoStep = false;
        menuOpen = false;
        selectionShown = false;
    }

    private void showMessage(String text) {
        // Adds 24 to the text width, so the 12-pixel margins in showMessageBox leave exactly the
        // text width for wrapping.
        showMessageBox(text, measureText2(text) + 24);
    }

    // Closing shutter effect: black bands grow from every side toward the centre
    private void playWipeAnimation() {
        setSoftKeyLabel(1, "");
        setSoftKeyLabel(2, "");
        updateSoftKeys();
        int frame = 0;
        int step = 0;
        // Eight frames about 25 ms apart. step runs 0 to 14, so the outermost band grows to 28
        // pixels.
        while (frame < 32) {
            renderer.beginFrame();
            int pos = 5;
            int band = 0;
            // Twelve bands sit at 5, 15, ..., 115 and are mirrored at 240 - pos on both axes. Each
            // later pair of bands starts one step later. At step 4, band 3 (pos 35) is 6 wide,
            // spanning 32 to 38 and 202 to 208.
            while (pos < 120) {
                int size = (step - band / 2) * 2;
                int half = size / 2;
                int near = pos - half;
                int far = 240 - pos - half;
                if (size > 0) {
                    fillRect(near, 0, size, 240, Color.rgb(0, 0, 0));
                    fillRect(far, 0, size, 240, Color.rgb(0, 0, 0));
                    fillRect(0, near, 240, size, Color.rgb(0, 0, 0));
                    fillRect(0, far, 240, size, Color.rgb(0, 0, 0));
                }
                pos += 10;
                band++;
            }
            renderer.endFrame();
            sleepQuietly(25);
            frame += 4;
            step += 2;
        }
    }

    private void refreshScreen() {
        int scene = this.scene;
        if (scene != 101) {
            if (scene == 103) {
                // Label 1 shows only while stock remains and gameType is below 17.
                setSoftKeyLabel(1, stockRemaining > 0 && 17 > gameType ? "\u914d\u308b" : "");
                setSoftKeyLabel(2, "\uff92\uff86\uff6d\uff70");
                updateSoftKeys();
                drawBoard();
            }
        } else {
            startGame();
        }
    }

    private void showRules(String rules, String rulesMore) {
        // An empty second page removes the paging button. Otherwise the button label follows
        // showingSecondPage.
        if (rulesMore.equals("")) {
            setButtons("", "\u623b\u308b");
            hasSecondPage = false;
        } else {
            setButtons(showingSecondPage ? "\uff99\uff70\uff99\n\u6700\u521d" : "\uff99\uff70\uff99\n\u7d9a\u304d", "\u623b\u308b");
            hasSecondPage = true;
        }
        clearScreen();
        drawTitle(gameTexts[gameType][0] + "\u8aac\u660e", 8);
        drawWrappedText(showingSecondPage ? rulesMore : rules, 12, 30, Color.rgb(255, 255, 255));
    }

    private void drawFoundations() {
        for (int slot = 0; slot < 8; slot++) {
            int x = foundationSlotX(slot);
            int y = foundationY;
            // Eight slots form two rows of four. An empty slot (0) is drawn with card code 112, as
            // for an empty stock.
            int card = foundations[slot / 4][slot % 4];
            if (card == 0) {
                card = 112;
            }
            drawCard(x, y, card);
        }
    }

    private void drawStock() {
        clearRect(stockX - 2, stockY - 24, 36, 78);
        int x = stockX;
        int y = stockY;
        if (stockRemaining > 0) {
            renderer.setColor(Color.rgb(255, 255, 255));
            drawText("\u6b8b" + formatCounter(stockRemaining, 2), stockX + 2, stockY - 18);
            // One back is drawn per 11 cards, rounded up plus one: 1 to 10 cards give 1 layer, 11
            // to 21 give 2.
            int layers = (stockRemaining + 11) / 11;
            for (int layer = 0; layer < layers; layer++) {
                drawCardImage(x, y, 256);
                x++;
                y += 2;
            }
            // Steps back to the last drawn layer so the frame sits on the top card.
            x--;
            y -= 2;
            drawCardFrame(x, y, 256, 0);
        } else {
            drawCardFrame(x, y, 112, 0);
        }
    }

    private void placeOnSlot(int slot, int owner) {
        int[] values = slotValues;
        int card = values[slot];
        // A slot whose value reaches rank 13 is closed with -1. Once all four slots are -1 the
        // game is won.
        if ((card & 0xf) == 13) {
            values[slot] = -1;
        } else {
            int type = gameType;
            // Slot n advances by n + 1, wrapping modulo 13 with 0 shown as 13. Slot 2 at 12
            // becomes 12 + 3 = 15, then 2. Game types 56 to 59 advance every slot by one.
            if (type != 56 && type != 57 && type != 58 && type != 59) {
                int next = card + (slot + 1);
                values[slot] = next;
                if ((values[slot] = next - next / 13 * 13) == 0) {
                    values[slot] = 13;
                }
            } else {
                values[slot] = card + 1;
            }
        }
        slotOwners[slot] = owner;
        int source = selectedColumn;
        // selectedColumn equal to columnCount means the card came from the stock. Type 59 clears
        // that stock entry in place, while the other types shrink the stock count.
        if (source == columnCount) {
            if (gameType == 59) {
                stock[selectedStockIndex] = 0;
            } else {
                stockRemaining--;
            }
        } else {
            columns[source][columnSize(source) - 1] = 0;
        }
        selectedColumn = -1;
        selectedStockIndex = -1;
        cardsLeft--;
        moved = true;
        redrawBoard();
        setAutoEnabled(canAutoMove());
        int[] after = slotValues;
        if (after[0] == -1 && after[1] == -1 && after[2] == -1 && after[3] == -1) {
            finishRound();
        }
    }

    /** X of foundation slot 0 to 7, one row left to right. */
    private int foundationSlotX(int slot) {
        return foundationLeft + slot * foundationStep;
    }

    private int slotX(int col, int row) {
        if (col == 5) {
            return stockX;
        }
        return foundationLeft + col * foundationStep;
    }

    private int currentStockCard() {
        // The step is 2 for game type 35 and 3 otherwise. A negative position means no card, so 0
        // is returned. For example, stockPos 1 with stockRemaining 0 gives -1.
        if ((stockPos - 1) * (gameType == 35 ? 2 : 3) + stockRemaining - 1 < 0) {
            return 0;
        }
        return stock[wasteTopIndex()];
    }

    // Returns 40+slot for a foundation, the column, 10+column or 20+column for the lower rows, or -1
    private int hitTestColumns(int x, int y) {
        for (int slot = 0; slot < 8; slot++) {
            int left = foundationLeft + foundationStep * slot;
            int top = foundationY;
            if (left - 2 <= x && x <= left + cardWidth + 12 && top <= y && y <= top + cardHeight + 6) {
                return slot + 40;
            }
        }
        // A tight pass is checked first, so exact hits win over the wider margins of the second
        // pass below. Foundations are tested before any column.
        for (int col = 0; col < columnCount; col++) {
            int bottom = tableauY;
            int left = tableauX + columnSpacing * col;
            int depth;
            // Steps down once per non-empty card, then backs off one step so bottom is the top of
            // the last card.
            for (depth = 0; depth < maxColumnDepth && columns[col][depth] != 0; depth++) {
                bottom += pileSpacing(col);
            }
            if (depth > 0) {
                bottom -= pileSpacing(col);
            }
            int edge = left - 2;
            if (edge <= x && x <= cardWidth + left + 2 && tableauY <= y && y <= bottom + cardHeight + 8) {
                return col;
            }
            // Rows at fixed y 150 and 186 are reported as 10 + column and 20 + column.
            if (edge <= x && x <= cardWidth + left + 2 && 150 <= y && y <= cardHeight + 150 + 8) {
                return col + 10;
            }
            if (edge <= x && x <= left + cardWidth + 2 && 186 <= y && y <= cardHeight + 186 + 8) {
                return col + 20;
            }
        }
        for (int col = 0; col < columnCount; col++) {
            int bottom = tableauY;
            int left = tableauX + columnSpacing * col;
            int depth;
            for (depth = 0; depth < maxColumnDepth && columns[col][depth] != 0; depth++) {
                bottom += pileSpacing(col);
            }
            if (depth > 0) {
                bottom -= pileSpacing(col);
            }
            if (left - 12 <= x && x <= left + cardWidth + 12 && tableauY <= y && y <= bottom + cardHeight + 24) {
                return col;
            }
        }
        return -1;
    }

    private int takeCard(int n) {
        int index = pickRandomCard(n);
        dealtCounts[index]++;
        return indexToCard(index);
    }

    // Two grid positions match when their cards share rank or suit
    private boolean cardsMatch(int first, int second) {
        boolean match = false;
        int count = 0;
        int firstCol = -1;
        int firstRow = -1;
        int secondCol = -1;
        int secondRow = -1;
        search:
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                if (count == first) {
                    firstRow = row;
                    firstCol = col;
                }
                if (count == second) {
                    secondRow = row;
                    secondCol = col;
                }
                if (++count >= 52) {
                    break search;
                }
            }
        }
        if (firstCol != -1 && secondCol != -1) {
            int firstCard = grid[firstRow][firstCol];
            int secondCard = grid[secondRow][secondCol];
            // Low nibble is the rank, bits 0xf0 the suit.
            if ((firstCard & 0xf) == (secondCard & 0xf) || (firstCard & 0xf0) == (secondCard & 0xf0)) {
                match = true;
            }
        }
        return match;
    }

    private boolean isValidSum(int[] cards, int count) {
        int sum = 0;
        for (int k = 0; k < count; k++) {
            sum += 0xf & cards[k];
        }
        int type = gameType;
        // Ranks are summed. Game types 65 and 66 accept 10 with exactly two cards or 46 with
        // exactly four. Other types accept 15 with any count or 33 with exactly three.
        if (type != 65 && type != 66) {
            if (sum == 33 && count == 3) {
                return true;
            }
            return sum == 15;
        }
        if (sum == 46 && count == 4) {
            return true;
        }
        return sum == 10 && count == 2;
    }

    private void moveRun(int from, int to, int count) {
        int toSize = columnSize(to);
        int fromSuit = columns[from][columnSize(from) - count] & 0xf0;
        int fromRank;
        int toRank;
        int toSuit;
        if (toSize != 0) {
            fromRank = columns[from][columnSize(from) - count] & 0xf;
            int target = columns[to][toSize - 1];
            toRank = target & 0xf;
            toSuit = target & 0xf0;
            if ((fromRank & 0x100) != 0) {
                return;
            }
        } else {
            toSuit = -1;
            fromRank = 0;
            toRank = 0;
        }
        // Target rank not above the run's first card: drop lower cards so the run starts one below
        // the target. Moving 4 cards from a 9 onto a 7 gives excess 9 - 6 = 3, leaving the single
        // 6 with count 1. Runs too short to trim are left for the check below.
        if (toSize != 0 && fromRank >= toRank) {
            int excess = fromRank - (toRank - 1);
            if (count >= excess + 1) {
                fromRank -= excess;
                count -= excess;
            }
        }
        if (toSize != 0) {
            int rank = fromRank & 0xf;
            int targetRank = toRank & 0xf;
            // A run must end one rank below the target. From game type 17 up, a king may also go
            // on an ace of the same suit. An empty target accepts any run.
            if (rank != targetRank - 1 && (17 > gameType || rank != 13 || targetRank != 1 || fromSuit != toSuit)) {
                dragPending = false;
                slotValues[2] = 16384;
                return;
            }
        }
        int start = columnSize(from) - count;
        int dest = columnSize(to);
        // Each entry takes two undoColumns slots, so resetting at 35 entries keeps undoPos + 1 at
        // most 69, inside the 72-slot array.
        if (undoCount >= 35) {
            undoPos = 0;
            undoCount = 0;
        }
        undoColumns[undoPos + 0] = from;
        undoColumns[undoPos + 1] = to;
        // Both columns are copied in full before any card moves, so an undo can restore them
        // exactly.
        for (int k = 0; k < maxColumnDepth; k++) {
            undoSnapshots[undoPos + 0][k] = columns[from][k];
            undoSnapshots[undoPos + 1][k] = columns[to][k];
        }
        undoSizes[undoCount] = 2;
        undoPos += 2;
        undoCount++;
        // Cards leave the source from its bottom-most moved position upward, keeping their order
        // on the target.
        int src = start;
        while (count-- > 0) {
            columns[to][dest] = columns[from][src];
            columns[from][src] = 0;
            src++;
            dest++;
        }
        if (start > 0) {
            int[] column = columns[from];
            int below = start - 1;
            int card = column[below];
            // Turning over a hidden card cannot be undone
            if ((card & 0x100) != 0) {
                undoPos = 0;
                undoCount = 0;
            }
            // The 0x100 bit marks a face-down card; clearing it turns the newly exposed card face
            // up.
            column[below] = card & ~0x100;
        }
        afterMove(from, to);
        dragPending = false;
        slotValues[2] = 16384;
        int before = slotValues[3];
        removeCompletedRun(to);
        moved = true;
        moveCount++;
        // Beeps when checkColumn left slotValues[3] unchanged.
        if (before == slotValues[3]) {
            layoutCards();
        }
        dragPending = false;
        slotValues[2] = 16384;
    }

    private void handleKey(int key) {
        // Any other key cancels a pending double tap, so only two consecutive presses of key 1
        // count.
        if (key != 1) {
            lastTapTime = 0L;
        }
        switch (key) {
            case 1:
                {
                    int source = selectedColumn;
                    if (source == -1) {
                        if (cursorRow == 1 && columnSize(cursorCol) > 0) {
                            selectedColumn = cursorCol;
                            lastTapTime = System.currentTimeMillis();
                            layoutCards();
                        }
                        break;
                    }
                    int target = cursorCol;
                    if (source == target && cursorRow == 1) {
                        // Double tap on the selected column
                        if (System.currentTimeMillis() - lastTapTime < 400L) {
                            lastTapTime = 0L;
                            if (autoMoveSelected()) {
                                break;
                            }
                        }
                    } else if (cursorRow == 0) {
                        moveColumn(target, source);
                    }
                    selectedColumn = -1;
                    selectedStockIndex = -1;
                    break;
                }
            case 2:
            case 3:
                // Toggles between rows 0 and 1.
                cursorRow ^= 1;
                break;
            case 4:
                // Column cursor wraps within 0 to 3.
                cursorCol = cursorCol > 0 ? cursorCol - 1 : 3;
                break;
            case 5:
                cursorCol = cursorCol >= 3 ? 0 : cursorCol + 1;
                break;
            case 6:
                // Deals while stock remains, otherwise recycles it.
                if (stockRemaining >= 1) {
                    dealFromStock();
                    redrawBoard();
                    break;
                }
                recycleStock();
                break;
            default:
                break;
        }
    }

    private void moveToFoundation() {
        int type = gameType;
        if (type != 78 && type != 79 && type != 80) {
            selectionShown = false;
            int source = sourceSlot;
            int card;
            // sourceSlot encodes the source: 40 + index for a stock entry, 0 to 11 for a column,
            // otherwise the waste.
            if (source >= 40) {
                card = stock[source - 40];
            } else if (source <= 11) {
                card = getTopCard(source);
            } else {
                card = currentStockCard();
            }
            boolean placed;
            // Suit index is the high nibble minus one, so suits are 1 to 4. An ace takes the
            // first-row foundation of its suit if empty, else the second row.
            if ((card & 0xf) == 1) {
                int suit = ((card & 0xf0) >> 4) - 1;
                int[] firstRow = foundations[0];
                if (firstRow[suit] == 0) {
                    firstRow[suit] = card;
                } else {
                    foundations[1][suit] = card;
                }
                cardsLeft--;
                placed = true;
            } else {
                placed = false;
                for (int row = 0; row < foundationRows && !placed; row++) {
                    for (int suit = 0; suit < 4; suit++) {
                        if (canStack(foundations[row][suit], card)) {
                            foundations[row][suit] = card;
                            cardsLeft--;
                            placed = true;
                            break;
                        }
                    }
                }
            }
            if (placed) {
                int from = sourceSlot;
                if (from >= 40) {
                    stock[from - 40] = 0;
                } else if (from == 21) {
                    int variant = gameType;
                    // These types take the card at stockPos - 1 out of the stock and shift the
                    // later cards down. The cursor moves to 20 when no waste card is left.
                    if (variant == 68 || variant == 69 || variant == 70 || 89 <= variant && variant <= 92) {
                        int pos = stockPos - 1;
                        while (pos < stockRemaining) {
                            stock[pos] = stock[pos + 1];
                            pos++;
                        }
                        stockPos--;
                        stockRemaining--;
                        stock[pos] = 0;
                        if (currentStockCard() == 0) {
                            cursorCol = 20;
                        }
                    } else {
                        int index = wasteTopIndex();
                        stock[index] = 0;
                        int[] values = slotValues;
                        int pending = values[0];
                        if (pending > 0) {
                            values[0] = pending - 1;
                        }
                        // values[0] never drops below 0 here. The cursor only leaves the waste
                        // once it is empty.
                        if (values[0] <= 0 && currentStockCard() == 0) {
                            cursorCol = 20;
                        }
                    }
                } else if (from == 20) {
                    int pos = stockPos;
                    while (pos < stockRemaining) {
                        stock[pos] = stock[pos + 1];
                        pos++;
                    }
                    stockRemaining--;
                    stock[pos] = 0;
                } else {
                    int top = lastCardIndex(from);
                    int[] column = columns[sourceSlot];
                    column[top] = 0;
                    // Turns up the card now exposed in the column.
                    if (top > 0) {
                        column[top - 1] &= ~0x100;
                    }
                }
                redrawBoard();
                if (cardsLeft == 0) {
                    autoMoving = false;
                    finishRound();
                } else {
                    continueAutoMove();
                }
            } else if (sourceSlot == 20) {
                if (stockPos < stockRemaining - 1) {
                    stockPos++;
                }
            }
            return;
        }
        moveToFoundationSpecial();
    }

    private boolean hitTestBoard(int x, int y) {
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 5; col++) {
                // Row 1 has no slots at columns 0 and 4.
                if (row != 1 || col != 0 && col != 4) {
                    int left = slotX(col, row);
                    int top = slotY(col, row);
                    if (left <= x && x <= left + cardWidth && top <= y && y <= top + cardHeight + 12) {
                        hitColumn = col;
                        hitRow = row;
                        return true;
                    }
                }
            }
        }
        // The stock has wider margins than other slots. The waste shares stockX and is reported as
        // column 5, row 1.
        int left = stockX;
        int top = stockY;
        if (left <= x && x <= cardWidth + left + 12 && top <= y && y <= top + cardHeight + 24) {
            hitColumn = 5;
            hitRow = 0;
            return true;
        }
        int wasteTop = wasteY;
        if (left <= x && x <= left + cardWidth && wasteTop <= y && y <= wasteTop + cardHeight + 12) {
            hitColumn = 5;
            hitRow = 1;
            return true;
        }
        return false;
    }

    private void dealNewGame() {
        // A deal counts as played only if a move was made since the last deal.
        if (moved) {
            playCounts[gameType]++;
        }
        // takeCard increments these counts, so they are cleared before any card is dealt.
        for (int k = 0; k < 52; k++) {
            dealtCounts[k] = 0;
        }
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                gridRemoved[row][col] = false;
                grid[row][col] = 0;
            }
        }
        int type = gameType;
        // Types 54 and 55 fill the whole grid; the others deal only the first row.
        if (type != 54 && type != 55) {
            for (int col = 0; col < gridCols; col++) {
                grid[0][col] = takeCard(-1);
            }
            for (int k = 0; k < stockSize; k++) {
                stock[k] = takeCard(-1);
            }
        } else {
            for (int row = 0; row < gridRows; row++) {
                for (int col = 0; col < gridCols; col++) {
                    grid[row][col] = takeCard(-1);
                }
            }
            for (int k = 0; k < stockSize; k++) {
                stock[k] = takeCard(-1);
            }
        }
        touchCol = 0;
        anchorCol = 0;
        touchRow = 0;
        anchorRow = 0;
        stockRemaining = stockSize;
        moved = false;
        roundOver = false;
        autoStep = false;
        touchPicked = false;
        gameOver = false;
        redealCount = 0;
        slotValues[0] = -1;
        newDeal = true;
        initRound();
    }

    // Waits for all keys to be released, then for a new press
    private void waitForKey() {
        waitingForKey = true;
        // Polls every 15 ms and blocks the calling thread until a press arrives.
        while (pressedKeys() != 0 || touchState[0]) {
            sleepQuietly(15L);
        }
        while (pressedKeys() == 0 && !touchState[0]) {
            sleepQuietly(15L);
        }
        waitingForKey = false;
    }

    private boolean touchDownBoard(int x, int y, boolean down) {
        if (!down) {
            return false;
        }
        hitColumn = -1;
        hitRow = -1;
        if (scene != 103) {
            return false;
        }
        if (hitTestBoard(x, y)) {
            cursorCol = hitColumn;
            cursorRow = hitRow;
            touchSelected = true;
        }
        return true;
    }

    private boolean touchUpBoard(int x, int y, boolean up) {
        if (!up) {
            return false;
        }
        if (scene != 103) {
            return false;
        }
        // hitColumn was reset on press, so a release counts as key 1 only when the press hit a
        // slot.
        if (hitColumn != -1) {
            pressKey(1);
        }
        // drawCursor needs keyMode, so touch input hides the key cursor.
        keyMode = false;
        return true;
    }

    private void fadeOut() {
        fade(255, 0);
    }

    private void showMessageBox(String text, int width) {
        int left = (240 - width) / 2;
        int lineWidth = width - 24;
        // Lines are 16 pixels apart plus 34 pixels of frame. Text wrapping to three lines (two
        // newlines) gives 66, centred at top 87.
        int height = countChar(wrapText(text, lineWidth), '\n') * 16 + 34;
        int top = (240 - height) / 2;
        drawPanel(left, top, width, height);
        drawCenteredText(wrapText(text, lineWidth), top + 8);
    }

    private void drawCursor() {
        if (!cursorHidden && keyMode) {
            int col = cursorCol;
            // Columns 0 to 11 are tableau columns, 20 the stock, 21 the discard, and 30 + n
            // foundation slot n. The cursor sits 14 pixels inside the card's lower right corner.
            if (col <= 11) {
                int x = tableauX + columnSpacing * col;
                int y = tableauY;
                int depth;
                for (depth = 0; depth < maxColumnDepth; depth++) {
                    if (columns[cursorCol][depth] == 0) {
                        break;
                    }
                    y += columnSpacing(cursorCol);
                }
                int top = depth > 0 ? y - columnSpacing(cursorCol) : y;
                renderer.drawImage(cursorImage, x + cardWidth - 14, top + cardHeight - 14);
                return;
            }
            if (col == 20) {
                renderer.drawImage(cursorImage, stockX + cardWidth - 14, stockY + cardHeight - 14);
            } else if (col == 21) {
                renderer.drawImage(cursorImage, discardX + cardWidth - 14, discardY + cardHeight - 14);
            } else {
                col -= 30;
                renderer.drawImage(cursorImage, foundationSlotX(col) + cardWidth - 14, foundationY + cardHeight - 14);
            }
        }
    }

    /** True when slot still builds and card has the rank it needs next. */
    private boolean slotAccepts(int slot, int card) {
        int value = slotValues[slot];
        if (value == -1 || card == 0) {
            return false;
        }
        int type = gameType;
        int next = type >= 56 && type <= 59 ? value + 1 : (value + slot + 1) % 13;
        if (next == 0) {
            next = 13;
        }
        return (card & 0xf) == next;
    }

    /** Moves the top card of column source onto slot when the slot takes it. */
    private void moveColumn(int slot, int source) {
        int card = getTopCard(source);
        if (slotAccepts(slot, card)) {
            selectedColumn = source;
            placeOnSlot(slot, card);
        }
    }

    /** Double tap: sends the selected column's top card to the first slot that takes it. */
    private boolean autoMoveSelected() {
        int source = selectedColumn;
        int card = getTopCard(source);
        for (int slot = 0; slot < 4; slot++) {
            if (slotAccepts(slot, card)) {
                placeOnSlot(slot, card);
                return true;
            }
        }
        return false;
    }

    /** True when a column top or the stock top can go onto a slot. */
    private boolean canAutoMove() {
        for (int slot = 0; slot < 4; slot++) {
            for (int col = 0; col < columnCount; col++) {
                if (slotAccepts(slot, getTopCard(col))) {
                    return true;
                }
            }
            if (stockRemaining > 0 && slotAccepts(slot, stock[stockRemaining - 1])) {
                return true;
            }
        }
        return false;
    }

    private void setAutoEnabled(boolean enabled) {
        autoPlay = enabled;
    }

    private void clearScreen() {
        renderer.setColor(Color.rgb(0, 0, 0));
        renderer.fillRect(0, 0, 240, 240);
    }

    /** True when a foundation takes card: an ace needs a free suit slot, others their next rank. */
    private boolean foundationTakes(int card) {
        if (card == 0 || (card & 0x100) != 0) {
            return false;
        }
        if ((card & 0xf) == 1) {
            int suit = ((card & 0xf0) >> 4) - 1;
            return foundations[0][suit] == 0 || foundationRows > 1 && foundations[1][suit] == 0;
        }
        for (int row = 0; row < foundationRows; row++) {
            for (int suit = 0; suit < 4; suit++) {
                int top = foundations[row][suit];
                if (top != 0 && (top & 0xf0) == (card & 0xf0) && (top & 0xf) + 1 == (card & 0xf)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** While auto-moving, sends the next column or waste card that fits to a foundation. */
    private void continueAutoMove() {
        if (!autoMoving) {
            return;
        }
        for (int col = 0; col < columnCount; col++) {
            if (foundationTakes(getTopCard(col))) {
                sourceSlot = col;
                moveToFoundation();
                return;
            }
        }
        if (foundationTakes(currentStockCard())) {
            sourceSlot = 21;
            moveToFoundation();
            return;
        }
        autoMoving = false;
    }

    /** Scorpion types have no foundations: a finished run in the source column is taken off. */
    private void moveToFoundationSpecial() {
        if (sourceSlot <= 11) {
            removeCompletedRun(sourceSlot);
        }
    }

    private void drawWrappedText(String text, int x, int y, int color) {
        drawWrappedText(text, x, y, color, 240 - x * 2);
    }

    /** Draws text wrapped to width, one line every 16 pixels. */
    private void drawWrappedText(String text, int x, int y, int color, int width) {
        String[] lines = wrapText(text, width).split("\n", -1);
        for (String line : lines) {
            drawText(line, x, y, color);
            y += 16;
        }
    }

    /** Inserts line breaks so that no line is wider than width. */
    private String wrapText(String text, int width) {
        StringBuilder out = new StringBuilder();
        int lineStart = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\n' && out.length() > lineStart && measureText2(out.substring(lineStart) + c) > width) {
                out.append('\n');
                lineStart = out.length();
            }
            out.append(c);
            if (c == '\n') {
                lineStart = out.length();
            }
        }
        return out.toString();
    }

    /** Darkens (or lightens) the screen in eight steps from brightness from to brightness to. */
    private void fade(int from, int to) {
        for (int step = 0; step <= 8; step++) {
            int level = from + (to - from) * step / 8;
            renderer.beginFrame();
            renderer.setColor(Color.argb(255 - level, 0, 0, 0));
            renderer.fillRect(0, 0, 240, 240);
            renderer.endFrame();
            sleepQuietly(25);
        }
    }

    /** Resets play state after a deal and draws the new board. */
    private void initRound() {
        int count = stockRemaining;
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                if (grid[row][col] != 0) {
                    count++;
                }
            }
        }
        cardsLeft = count;
        selectedColumn = -1;
        selectedStockIndex = -1;
        cursorCol = 0;
        cursorRow = 0;
        moveCount = 0;
        startTime = System.currentTimeMillis();
        redrawBoard();
    }

    /** Bit mask of the keys held down. */
    private int pressedKeys() {
        return keyMask;
    }

    /** Soft key 1 (left) and 2 (right) are the label slots 7 and 8. */
    private void setSoftKeyLabel(int key, String label) {
        setNoteIfChanged(6 + key, label);
    }

    /** Sets both soft key labels and shows them. */
    private void setButtons(String left, String right) {
        setSoftKeyLabel(1, left);
        setSoftKeyLabel(2, right);
        drawSoftKeys();
    }

    private int slotY(int col, int row) {
        return foundationY + row * (cardHeight + 12);
    }

    private int slotY(int row) {
        return marginY + row * cardPitchY;
    }
}
