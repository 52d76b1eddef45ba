package jp.ralrerel.card;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class CardGameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private int elapsedMillis;
    private boolean cursorHidden;
    private int slotSpacing;
    private int deckSize;
    private boolean moved;
    private int bgmIndex;
    private int columnLeft;
    private int speedSetting;
    private float touchScale;
    private boolean animating;
    private int frameCount;
    private int columnTop;
    private boolean selecting;
    private boolean saved;
    private int lastDownX;
    private int boardHeight;
    private int columnSpacing;
    private boolean clampToBounds;
    private int lastDownY;
    private boolean selectionChanged;
    private int dragX;
    private int dragY;
    private boolean soundEnabled;
    private boolean hintEnabled;
    private boolean waitingForKey;
    private int columnCount;
    private boolean dialogOpen;
    private int maxCardsPerColumn;
    private boolean helpShown;
    private long lastDownTime;
    private int stackedOffset;
    private boolean menuLocked;
    private int menuIndex;
    private String statusText;
    private long startTime;
    private boolean paused;
    private int selectedMenu;
    private int drawCount;
    private boolean gameOver;
    private boolean cleared;
    private boolean autoPlay;
    private int waitTicks;
    private int messageLine;
    private int firstRowLeft;
    private boolean menuEnabled;
    private int gameType;
    SpriteImage cursorImage;
    private int cursorCol;
    private int pointerX;
    private int cursorRow;
    private int selectedRank;
    private int pointerY;
    private int selectedSuit;
    private int redealCount;
    SpriteImage cardImage;
    private int selectedColumn;
    private int selectedCell;
    private int cellLeft;
    private boolean cursorVisible;
    private int cellTop;
    SpriteImage backImage;
    private int handCount;
    private int discardCount;
    private int wasteCount;
    private int remainCount;
    private int cellSpacing;
    SpriteImage frameImage;
    private int moveCount;
    private int touchedCell;
    private long lastTime;
    private int touchedIndex;
    SpriteImage buttonImage;
    private int activeColumn;
    private int touchedRow;
    private int stockIndex;
    private int cardWidth;
    private int stockCount;
    private int touchedArea;
    private int cardHeight;
    private int slotCount;
    private int scrollY;
    private boolean canUndo;
    private boolean redrawAll;
    private boolean cursorMoved;
    private GameRenderer renderer;
    private int gridColumns;
    private int gridRows;
    private int stockLeft;
    private int cardsRemaining;
    private String titleText;
    private int freeCellMoves;
    private int stockTop;
    private int foundationCount;
    private boolean touchStartedInside;
    private boolean pickedUp;
    private boolean tapConsumed;
    private int[] pileSizes;
    private int[] drawnCards;
    private int[] drawTimers;
    private int[] slots;
    private int[] usedCounts;
    private int[][] grid;
    private int[] reserve;
    private int[][] columns;
    private int[] movedCards;
    private int[][] foundations;
    private boolean[][] placed;
    private int[] playCounts;
    private int[] winCounts;
    private final String[] menuLabels;
    private int screenState;
    private int[] scores;
    private boolean[] keyStates;
    private boolean[] touchActive;
    private boolean[] touchMoved;
    private boolean[] touchLongPressed;
    private boolean[] touchDown;
    private int[] touchX;
    private int[] touchY;
    private int[] touchStartX;
    private int[] touchStartY;

    // Draws the next card from the opposite pile, reshuffling up to three times when asked to.
    private void drawCard(boolean player) {
        // The pile drawn from is the opposite of the side drawing: player true draws from pile 0
        // into slot 1, and player false draws from pile 1 into slot 0.
        int pile = !player ? 1 : 0;
        // The size is decremented first, so it becomes the index of the top card read below.
        pileSizes[pile]--;
        int tries = 0;
        boolean swapped;
        do {
            drawnCards[player ? 1 : 0] = columns[pile][pileSizes[pile]];
            // At most three swaps are made; on the fourth pass the card just read is kept even if
            // it still needs a reshuffle.
            if (tries < 3 && needsReshuffle(player)) {
                // The top card is swapped with a random card lower in the same pile, and the new
                // top card is read on the next pass.
                int other = randomBelow(pileSizes[pile]);
                int[] cards = columns[pile];
                int top = pileSizes[pile];
                int tmp = cards[top];
                cards[top] = cards[other];
                cards[other] = tmp;
                swapped = true;
            } else {
                swapped = false;
            }
            tries++;
        } while (swapped);
        drawTimers[player ? 1 : 0] = 10;
        // The pile is refilled once fewer than 10 cards remain.
        if (pileSizes[pile] < 10) {
            refillPile(player);
        }
    }

    private int cardX(int column, int row) {
        int offset;
        int left;
        // A column equal to columnCount means the stock. Its offset is (stockCount + 11) / 11: 0
        // cards gives 1, 11 gives 2, 22 gives 3.
        if (column == columnCount) {
            offset = (stockCount + 11) / 11;
            left = this.stockLeft;
        } else {
            left = row == 0 ? firstRowLeft : columnLeft;
            offset = column * columnSpacing;
        }
        return left + offset;
    }

    private int activeColumnX() {
        return columnBaseX(activeColumn);
    }

    private String speedLabel() {
        // A setting of 0 shows a fixed label instead of the number.
        if (speedSetting == 0) {
            return "\u5207";
        }
        return "" + speedSetting;
    }

    private int countCard(int card) {
        // usedCounts is tallied by deck index, so the card code is converted back to an index
        // first.
        usedCounts[cardToIndex(card)]++;
        return card;
    }

    private int takeCard(int a, int b, int c) {
        int index = pickRandomCard(a, b, c);
        usedCounts[index]++;
        return indexToCard(index);
    }

    private boolean isReady() {
        return true;
    }

    private void handleKey(int key) {
        // The cursor grid has columns 0 to 4. Column 0 has rows 0 to 2, and the other columns have
        // rows 0 and 1. row defaults to 2 for the paths that break to the final assignment.
        int lastCol = 4;
        int row = 2;
        int first = 0;
        switch (key) {
            case 1:
                {
                    int col = cursorCol;
                    // On row 0 of columns 1 to 4, an active selection is placed instead of picking
                    // up or dropping a card.
                    if (1 <= col && col <= 4 && cursorRow == 0 && selecting) {
                        placeSelected();
                        return;
                    }
                    if (pickedUp) {
                        pickedUp = false;
                        dropPickedCard();
                        moved = true;
                        return;
                    }
                    // Picking up at column 0 row 0 does not enter pick-up mode, but pickUpCard
                    // still runs.
                    if (col != 0 || cursorRow != 0) {
                        setInputMode(2);
                        setHighlightMode(2);
                        pickedUp = true;
                    }
                    pickUpCard();
                    return;
                }
            case 2:
                {
                    pickedUp = false;
                    if (cursorCol != 0) {
                        // Outside column 0 there are only two rows, so this key toggles between
                        // them.
                        cursorRow ^= 1;
                        return;
                    }
                    int current = cursorRow;
                    if (current <= 0) {
                        // On column 0, moving back from row 0 wraps to row 2 through the default
                        // value of row.
                        break;
                    }
                    row = current - 1;
                    break;
                }
            case 3:
                {
                    pickedUp = false;
                    if (cursorCol != 0) {
                        if (cursorRow == 1) {
                            // From row 1 of another column, this key jumps to column 0, and the
                            // break sets row 2.
                            cursorCol = 0;
                            break;
                        }
                        cursorRow = 1;
                        return;
                    }
                    int current = cursorRow;
                    // Column 0 cycles 0, 1, 2 and back to 0.
                    cursorRow = current < 2 ? current + 1 : first;
                    return;
                }
            case 4:
            case 5:
                pickedUp = false;
                if (key != 4) {
                    if (key == 5) {
                        int col = cursorCol;
                        cursorCol = col < 4 ? col + 1 : first;
                    }
                } else {
                    int col = cursorCol;
                    cursorCol = col > 0 ? col - 1 : lastCol;
                }
                // Columns 1 to 4 have no row 2, so arriving there from column 0 lands on row 1.
                if (cursorCol > 0 && cursorRow == 2) {
                    cursorRow = 1;
                    return;
                }
                return;
            case 6:
                cursorCol = 0;
                cursorRow = 0;
                clearSelection();
                redrawBoard();
                return;
            default:
                return;
        }
        cursorRow = row;
    }

    // Moves a card of the active column when exactly one target column fits it.
    private void autoMoveFromColumn() {
        int target = -1;
        int candidates = 0;
        for (int col = 0; col < columnCount; col++) {
            if (col != activeColumn) {
                int top = topCardOf(col);
                int i = 0;
                while (true) {
                    int card = columns[activeColumn][i];
                    if (card == 0) {
                        break;
                    }
                    // Cards with bit 0x100 set are skipped, and so is a 13 already at the bottom
                    // of its column. A card fits on a target whose top card is exactly one higher
                    // in the same suit code, or it is a 13 and the target is empty.
                    if ((i != 0 || (card & 0xf) != 13) && (card & 0x100) == 0
                            && (top - 1 == card || (card & 0xf) == 13 && top == 0)) {
                        // Every fitting card and column pair is counted, so two cards that fit the
                        // same column also count as two candidates.
                        candidates++;
                        target = col;
                    }
                    i++;
                }
            }
        }
        // With two or more candidates nothing moves; a message is shown for up to one second
        // instead.
        if (candidates >= 2) {
            beginPaint();
            showMessage("\u79fb\u52d5\u5019\u88dc\u304c2\u3064\u4ee5\u4e0a\u3042\u308a\u307e\u3059\uff01");
            endPaint();
            waitForKey(1000);
        } else if (candidates == 1) {
            cursorCol = target;
            moveToColumn(true);
        }
    }

    // Tries an exact hit first, then a looser area around each card.
    private boolean hitTestGrid(int x, int y) {
        int cell = 0;
        while (true) {
            if (cell >= gridColumns) {
                cell = 0;
                while (true) {
                    if (cell >= gridColumns) {
                        return false;
                    }
                    int left = gridX(cell, 0);
                    int top = gridY(cell, 0);
                    // The looser pass adds 6 px on each side. Vertically it accepts from 12 px
                    // below the card top to 20 px below the card bottom. Only non-empty cells in
                    // row 0 are tested.
                    if (left - 6 <= x && x <= left + cardWidth + 6 && top <= y - 12 && y <= top + cardHeight + 20 && grid[0][cell] != 0) {
                        break;
                    }
                    cell++;
                }
                break;
            }
            int left = gridX(cell, 0);
            int top = gridY(cell, 0);
            // The exact pass allows 4 px below the card.
            if (left <= x && x <= left + cardWidth && top <= y && y <= top + cardHeight + 4 && grid[0][cell] != 0) {
                break;
            }
            cell++;
        }
        touchedIndex = cell;
        touchedRow = 0;
        return true;
    }

    private void startDeal() {
        // A game is counted as played only if a move was made since the last deal. This must run
        // before moved is cleared below.
        if (moved) {
            playCounts[gameType]++;
        }
        int dealt = dealtCount();
        stockIndex = 0;
        int total = deckSize;
        // The stock holds whatever the deal leaves: deckSize minus the dealt count.
        stockCount = total - dealt;
        cursorCol = 0;
        elapsedMillis = 0;
        cardsRemaining = total;
        for (int i = 0; i < stockCount; i++) {
            reserve[i] = nextCard(-1);
        }
        moved = false;
        int[] values = slots;
        values[0] = 0;
        values[1] = 1;
        resetBoard();
        drawAll();
    }

    // Waits for all keys to be released, then for a key press or until the time runs out (-1: no limit).
    private void waitForKey(int millis) {
        waitingForKey = true;
        // One tick is 15 ms, so 1000 ms gives 66 ticks, about 990 ms. A limit from 1 to 14 ms
        // gives 0 ticks, which --ticks never reaches again, so it waits until a key is pressed.
        int ticks = millis / 15;
        setInputMode(0);
        // Keys still held from an earlier press must be released first, or they would end the wait
        // at once.
        while (pressedKeys() != 0) {
            sleepQuietly(15);
        }
        while (pressedKeys() == 0) {
            sleepQuietly(15);
            if (millis != -1 && --ticks == 0) {
                break;
            }
        }
        flushKeys();
        setInputMode(0);
        setHighlightMode(0);
        drawAll();
        waitingForKey = false;
    }

    private boolean onTouchCell(int x, int y, boolean inside) {
        if (!inside) {
            return false;
        }
        this.touchedCell = -1;
        // Only screen 103 accepts cell touches. Any inside touch on that screen returns true even
        // if no cell was hit.
        if (screenState != 103) {
            return false;
        }
        if (hitTestCells(x, y)) {
            int[] values = slots;
            int mode = values[0];
            int area = this.touchedArea;
            // slots[0] records the touched area: 1 for the cells and 0 for the columns. Changing
            // area or target drops a picked-up card.
            boolean changed = mode != area;
            if (area == 1) {
                int cell = this.selectedCell;
                int touched = this.touchedCell;
                if (cell != touched) {
                    changed = true;
                }
                this.selectedCell = touched;
                values[0] = 1;
            } else {
                int column = this.selectedColumn;
                int touched = this.touchedCell;
                if (column != touched) {
                    changed = true;
                }
                this.selectedColumn = touched;
                values[0] = 0;
            }
            if (changed && pickedUp) {
                pickedUp = false;
                setInputMode(2);
            }
            selectionChanged = true;
        }
        return true;
    }

    private boolean onTouchMenu(int x, int y, boolean inside) {
        if (screenState != 103 || menuLocked || !menuEnabled) {
            return false;
        }
        // The coordinates are ignored; any touch passing the checks presses soft key 1.
        pressSoftKey(1);
        return true;
    }

    private void cancelSelection() {
        selecting = false;
        refreshSelection();
    }

    private void drawCenteredMenu(String[] items, int y, boolean[] enabled) {
        // Centers within a width of 240. For example, 3 items with a line height of 16 give (240 -
        // 59) / 2 = 90.
        drawMenu(items, (240 - (items.length * lineHeight() + 11)) / 2, y, enabled);
    }

    private void drawCursor() {
        boolean visible = this.cursorVisible;
        if (!cursorHidden && visible) {
            int col = cursorCol;
            int count = 0;
            // Cursor columns 0 to 11 are tableau columns. 20 is the stock, 21 is the cell area, 30
            // to 39 index the slot grid, and 40 and up step along the stock row.
            if (col <= 11) {
                int x = columnLeft + columnSpacing * col;
                int y = columnTop;
                for (; count < maxCardsPerColumn; count++) {
                    int current = cursorCol;
                    int card = columns[current][count];
                    if (card == 0) {
                        break;
                    }
                    // Cards with bit 0x100 use the stacked offset, and the others use the column's
                    // spacing.
                    y += (card & 0x100) != 0 ? stackedOffset : cardSpacing(current);
                }
                // The loop leaves y one step past the last card, so that step is taken back to put
                // the cursor on the last card.
                int cardY = count > 0 ? y - (topCardFaceUp(cursorCol) ? cardSpacing(cursorCol) : stackedOffset) : y;
                this.renderer.drawImage(cursorImage, x + cardWidth - 14, cardY + cardHeight - 14);
                return;
            }
            GameRenderer target;
            SpriteImage image;
            int x;
            int y;
            if (col == 20) {
                target = this.renderer;
                image = cursorImage;
                x = stockLeft + cardWidth - 14;
                y = this.stockTop;
            } else {
                if (col != 21) {
                    if (col >= 40) {
                        // This mark sits 22 px in from the card's right edge rather than 14 px.
                        this.renderer.drawImage(cursorImage, stockLeft + slotSpacing * (col - 40) + cardWidth - 22, this.stockTop + cardHeight - 14);
                        return;
                    }
                    GameRenderer slotRenderer = this.renderer;
                    SpriteImage slotImage = cursorImage;
                    col -= 30;
                    slotRenderer.drawImage(slotImage, slotX(col, cursorRow) + cardWidth - 14, slotY(cursorCol - 30, cursorRow) + cardHeight - 14);
                    return;
                }
                int cell = slots[0];
                // slots[0] is a 1-based cell number here, and 0 means no cell.
                if (cell > 0) {
                    GameRenderer cellRenderer = this.renderer;
                    SpriteImage cellImage = cursorImage;
                    int left = this.cellLeft;
                    int spacing = this.cellSpacing;
                    cell--;
                    cellRenderer.drawImage(cellImage, left + spacing * cell + cardWidth - 14, cellTop + cardHeight - 14);
                    return;
                }
                if (countInSlot(21) == 0) {
                    int type = gameType;
                    // With no cards in slot 21, the cursor is drawn only for game types 68, 69 and
                    // 70.
                    if (type != 68 && type != 69 && type != 70) {
                        return;
                    }
                }
                target = this.renderer;
                image = cursorImage;
                x = this.cellLeft + cardWidth - 14;
                y = cellTop;
            }
            target.drawImage(image, x, y + cardHeight - 14);
        }
    }

    private void updateSoftKeys() {
        int screen = this.screenState;
        if (screen != 101) {
            if (screen == 103) {
                // Soft key 1 gets an empty label when slots[0] is 0.
                setSoftKeyLabel(1, slots[0] > 0 ? "\u5168\u89e3\u9664" : "");
                setSoftKeyLabel(2, "\uff92\uff86\uff6d\uff70");
                drawSoftKeys();
                presentFrame();
            }
        } else {
            updateMenuSoftKeys();
        }
    }

    private void showRules() {
        showRules("[\u76ee\u6a19]\n\u5168\u3066\u306e\u672d\u3092\u53f0\u5ea7\u306b\u79fb\u52d5\u3055\u305b\u308b\u3002\n\n[\u30eb\u30fc\u30eb]\n\u5834\u672d\uff08\u5de6\u5074\u306e\u672d\uff09\u306f\u3001\u4e00\u756a\u624b\u524d\u306e\u672d\u306e\u307f\n\u751f\u304d\u3066\u304a\u308a\u3001\u53f0\u5ea7\u306b\u540c\u3058\u30b9\u30fc\u30c8\u3067 A, 7,\n8, ... ,Q \u3068\u79fb\u52d5\u53ef\u80fd\u3067\u3059\u3002\n\nA \u306f\u5fc5\u305a\u5de6\u5074\u304b\u3089\u57cb\u3081\u3066\u3044\u304f\u3088\u3046\u306b\u79fb\u52d5\n\u3055\u305b\u308b\u5fc5\u8981\u304c\u3042\u308a\u307e\u3059\u3002\n\n",
                "\u307e\u305f\u30017\u301cJ \u306f\u3001\u305d\u306e\u5217\u306e\u771f\u4e0a\u306e\u307f\u306b\u79fb\u52d5\n\u53ef\u80fd\u3067\u3059\u3002Q \u306f\u3069\u3053\u3078\u3067\u3082\u79fb\u52d5\u53ef\u80fd\u3067\u3059\u3002\n\n\u914d\u308b\u30ad\u30fc\u306b\u3088\u308a\u3001\u624b\u672d\uff08\u53f3\u5074\u306e\u672d\uff09\u30924\u679a\n\u5834\u672d\u306b\u914d\u308a\u307e\u3059\u3002\u624b\u672d\u306f\u306a\u304f\u306a\u308b\u3068\u623b\u3059\n\u30ad\u30fc\u3067\u30ea\u30c7\u30a3\u30fc\u30eb\u53ef\u80fd\u3067\u3059\u3002\n\n\u305d\u306e\u969b\u3001\u53f3\u5074\u306e\u5217\u306e\u672d\u3092\u5de6\u5074\u306e\u672d\u306b\u91cd\u306d\n\u3066\u3044\u304f\u3088\u3046\u306b\u672d\u304c\u4e26\u3079\u76f4\u3055\u308c\u308b\u306e\u3067\u3001\n\u305d\u308c\u3092\u8003\u616e\u3057\u3066\u653b\u7565\u3057\u3066\u304f\u3060\u3055\u3044\u3002\n");
    }

    private void touchPointer() {
        touchAt(pointerX, pointerY, true);
    }

    private void drawElapsedTime() {
        // elapsedMillis is shown in whole seconds.
        drawText(formatTime(elapsedMillis / 1000), 164, 222);
    }

    private void saveGame() {
        // The flag is set before writeSave runs.
        saved = true;
        saveGame2();
        beginPaint();
        showMessage("\u4fdd\u5b58\u5b8c\u4e86\uff01");
        endPaint();
        closeDialog();
    }

    // X position of a card fanned out in a cell; the step shrinks as the cell fills.
    private int fanPosition(int index, int position) {
        int column = index % (gameType == 77 ? 3 : 4);
        int count = cardCountAt(index);
        // Negative positions are clamped to the first card.
        if (position < 0) {
            position = 0;
        }
        int width;
        int step;
        // Type 77 fans up to 48 px over 3 columns: fewer than 4 cards step 12 px, and 6 cards step
        // 8 px. Other types use 36 px over 4 columns: 3 cards step 12 px, and 4 cards step 9 px.
        // Small counts never reach the division, so 0 cards is safe.
        if (gameType == 77) {
            if (count < 4) {
                step = 12;
            } else {
                width = 48;
                step = width / count;
            }
        } else if (count < 3) {
            step = 12;
        } else {
            width = 36;
            step = width / count;
        }
        return columnLeft + column * columnSpacing + position * step;
    }

    private int activeColumnY() {
        return columnBaseY(activeColumn);
    }

    private String bgmTitle() {
        switch (bgmIndex) {
            case 0:
                return "\u30c8\u30eb\u30b3\u30de\u30fc\u30c1";
            case 1:
                return "\u30ac\u30dc\u30c3\u30c8";
            case 2:
                return "\u304f\u308b\u307f\u5272\u308a\u4eba\u5f62";
            case 3:
                return "\u30ab\u30ce\u30f3";
            case 4:
                return "\u30af\u30b7\u30b3\u30b9\u30dd\u30b9\u30c8";
            case 5:
                return "\u5927\u304d\u306a\u53e4\u6642\u8a08";
            case 6:
                return "\u6210\u91d1\u5927\u4f5c\u6226";
            case 7:
                return "\u30ac\u30a4\u30e9\u30eb\u30c7\u30a3\u30a2";
            case 8:
                return "\u304a\u3070\u3061\u3083\u3093\u304c\u8df3\u3076";
            default:
                return "";
        }
    }

    // Card code: suit in the high nibble, rank in the low nibble; indices 52 and 53 are jokers.
    private int indexToCard(int index) {
        if (index != 52 && index != 53) {
            // The shift applies after the addition, so suit = (index / 13 + 1) << 4. For example,
            // index 14 becomes 0x20 | 2 = 0x22.
            int suit = index / 13 + 1 << 4;
            return index % 13 + 1 | suit;
        }
        // Both jokers map to the same code, 80 (0x50).
        return 80;
    }

    private int cardAt(int position) {
        return indexToCard(deckIndexAt(position));
    }

    private boolean canPlaceOnFoundation(int card) {
        for (int side = 0; side < 2; side++) {
            for (int pile = 0; pile < 4; pile++) {
                int top = foundations[side][pile];
                // A card fits directly above a foundation top in either of the 2 sides by 4 piles.
                if (top + 1 == card) {
                    return true;
                }
                // Subtracting 12 turns a top of rank 13 into the ace of the same suit. For
                // example, 0x1D becomes 0x11, so an ace may go on a 13.
                top -= 12;
                if (top == card && (card & 0xf) == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean noPairsLeft() {
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridColumns; col++) {
                // An empty grid position ends the scan with true. Otherwise only the pairings at
                // offsets -1 and -3 are checked.
                if (grid[row][col] == 0) {
                    return true;
                }
                if (canPair(col, row, -1) || canPair(col, row, -3)) {
                    return false;
                }
            }
        }
        return true;
    }

    private void onTouchDown(int rawX, int rawY, int pointer) {
        int x = toScreenX(rawX);
        int y = toScreenY(rawY);
        boolean clamp = clampToBounds;
        if (clamp) {
            // Clamping keeps x within 0 to 239. y is then checked only when clamping is on.
            if (x >= 239) {
                x = 239;
            }
            if (x <= 0) {
                x = 0;
            }
        }
        int[] xs = touchX;
        xs[pointer] = x;
        int[] ys = touchY;
        ys[pointer] = y;
        boolean inside;
        if (x >= 0 && x <= 240 && (!clamp || y >= 0 && y <= 240)) {
            inside = true;
        } else {
            inside = false;
        }
        boolean[] down = this.touchDown;
        // A repeated down on a pointer that is already down only updates its position.
        if (down[pointer]) {
            return;
        }
        down[pointer] = true;
        touchStartX[pointer] = xs[pointer];
        touchStartY[pointer] = ys[pointer];
        touchLongPressed[pointer] = false;
        touchStartedInside = false;
        tapConsumed = false;
        // Only pointer 0 records the tap origin, the time and whether it started inside.
        if (pointer == 0) {
            lastDownX = xs[pointer];
            lastDownY = ys[pointer];
            lastDownTime = System.currentTimeMillis();
            dragX = 0;
            dragY = 0;
            touchStartedInside = inside;
        }
        if (onTouchMenu(touchX[pointer], touchY[pointer], inside)) {
            return;
        }
        // The board gets the touch only for pointer 0 and only while no key wait, dialog or
        // animation is running. Overlays are checked first.
        if (!waitingForKey && !dialogOpen && !animating && pointer == 0 && onTouchCell(touchX[pointer], touchY[pointer], inside)) {
            return;
        }
        if (isMenuButtonHit(x, y) && inside) {
            pressSoftKey(1);
            tapConsumed = true;
        } else if (screenState != -4 || clampToBounds || x >= 0 && 240 > x) {
            touchMoved[pointer] = false;
            touchActive[pointer] = true;
            handleTap(touchX[pointer], touchY[pointer], pointer);
        }
    }

    private void handleSlotKey(int key) {
        int first = 0;
        if (key != 1) {
            if (key != 4) {
                if (key != 5) {
                    return;
                }
                int col = cursorCol;
                cursorCol = col < slotCount - 1 ? col + 1 : first;
            } else {
                int col = cursorCol;
                // Left and right wrap through 0 to slotCount - 1.
                cursorCol = (col <= 0 ? slotCount : col) - 1;
            }
            cursorMoved = true;
        } else if (canMoveToFoundation(slots[cursorCol])) {
            int[] taken = movedCards;
            int[] values = slots;
            int col = cursorCol;
            taken[0] = values[col];
            values[col] = 0;
            int card = taken[0];
            // Rank and suit are stored 0-based, so 0x23 gives suit 1 and rank 2.
            int rank = selectedRank = (card & 0xf) - 1;
            int suit = selectedSuit = ((card & 0xf0) >> 4) - 1;
            placed[suit][rank] = true;
            // slots[15] counts cards moved to the foundation from here.
            values[15]++;
            foundationCount++;
            canUndo = true;
            cursorMoved = true;
            moved = true;
            updateCounters();
            beginPaint();
            drawFoundations();
            endPaint();
            waitForKey(200);
            checkCleared();
        }
    }

    /**
     * Puts card on the foundation of its suit when it is the next one there (the caller takes it
     * from where it was); show redraws the foundations at once. False when it cannot go.
     */
    private boolean moveToFoundation(int card, boolean show) {
        if (!canMoveToFoundation(card)) {
            return false;
        }
        int suit = ((card & 0xf0) >> 4) - 1;
        placed[suit][(card & 0xf) - 1] = true;
        foundations[0][suit] = card;
        foundationCount++;
        if (show) {
            beginPaint();
            drawFoundations();
            endPaint();
        }
        return true;
    }

    // 112 marks an empty free cell.
    private void autoPlaySelected() {
        int mode = slots[0];
        if (mode != 0) {
            if (mode != 1) {
                return;
            }
            int card = reserve[selectedCell];
            // Selecting an empty free cell does nothing.
            if (card == 112) {
                return;
            }
            selecting = false;
            if (!moveToFoundation(card, false)) {
                return;
            }
            reserve[selectedCell] = 112;
        } else {
            if (columnSize(this.selectedColumn) <= 0) {
                return;
            }
            selecting = false;
            // moved is set before the move is tried, so it stays set even if the card can go
            // neither to a foundation nor to a free cell.
            moved = true;
            if (!moveToFoundation(columns[this.selectedColumn][columnSize(this.selectedColumn) - 1], false)) {
                int card = columns[this.selectedColumn][columnSize(this.selectedColumn) - 1];
                // A card that cannot go to a foundation is parked in the first of the 4 free cells
                // that is empty. With none empty, nothing moves.
                for (int cell = 0; cell < 4; cell++) {
                    if (reserve[cell] == 112) {
                        columns[this.selectedColumn][columnSize(this.selectedColumn) - 1] = 0;
                        reserve[cell] = card;
                        playSound(0, 0);
                        afterMove();
                        freeCellMoves++;
                        return;
                    }
                }
                return;
            }
            columns[this.selectedColumn][columnSize(this.selectedColumn) - 1] = 0;
        }
        playSound(0, 0);
        afterMove();
    }

    /** Common end of a move: the game counts as played, undo is allowed and clearing is checked. */
    private void afterMove() {
        moved = true;
        canUndo = true;
        redrawAll = true;
        checkCleared();
    }

    /** After a run moved between two columns the cursor follows it to the target column. */
    private void afterMove(int from, int to) {
        activeColumn = to;
        cursorCol = to;
        afterMove();
    }

    /**
     * The foundations are built per suit from the ace; placed[suit][rank - 1] marks a card already
     * there. With the 32-card deck the seven follows the ace.
     */
    private boolean canMoveToFoundation(int card) {
        if (card == 0 || card == 112) {
            return false;
        }
        int rank = card & 0xf;
        int suit = ((card & 0xf0) >> 4) - 1;
        if (placed[suit][rank - 1]) {
            return false;
        }
        if (rank == 1) {
            return true;
        }
        int below = deckSize == 32 && rank == 7 ? 1 : rank - 1;
        return placed[suit][below - 1];
    }

    /**
     * The grid is read as one row of cards, left to right and top to bottom. A card pairs with the
     * card offset places before it when both are there and share suit or rank.
     */
    private boolean canPair(int col, int row, int offset) {
        int index = row * gridColumns + col + offset;
        if (index < 0) {
            return false;
        }
        int card = grid[row][col];
        int other = grid[index / gridColumns][index % gridColumns];
        return card != 0 && other != 0 && ((card & 0xf) == (other & 0xf) || (card & 0xf0) == (other & 0xf0));
    }

    /** Cards in column index, counted up to the first empty entry. */
    private int cardCountAt(int index) {
        int count = 0;
        while (count < maxCardsPerColumn && columns[index][count] != 0) {
            count++;
        }
        return count;
    }

    /** Step between face-up cards of a column; it shrinks so that a long column still fits. */
    private int cardSpacing(int column) {
        int faceUp = 0;
        int faceDown = 0;
        for (int i = 0; i < cardCountAt(column); i++) {
            if ((columns[column][i] & 0x100) != 0) {
                faceDown++;
            } else {
                faceUp++;
            }
        }
        int step = 16;
        int room = 222 - columnTop - cardHeight - faceDown * stackedOffset;
        if (faceUp > 1 && (faceUp - 1) * step > room) {
            step = Math.max(room / (faceUp - 1), 4);
        }
        return step;
    }

    /** Inverse of indexToCard; the face-down bit is ignored and the joker gives 52. */
    private int cardToIndex(int card) {
        card &= 0xff;
        if (card == 80) {
            return 52;
        }
        return (((card & 0xf0) >> 4) - 1) * 13 + (card & 0xf) - 1;
    }

    private int columnBaseX(int column) {
        return columnLeft + columnSpacing * column;
    }

    /** Y of the top card of a column, below the face-down and face-up cards under it. */
    private int columnBaseY(int column) {
        int y = columnTop;
        int count = cardCountAt(column);
        for (int i = 0; i < count - 1; i++) {
            y += (columns[column][i] & 0x100) != 0 ? stackedOffset : cardSpacing(column);
        }
        return y;
    }

    /** Slot 20 is the stock, 21 the cards turned from it, lower numbers the tableau columns. */
    private int countInSlot(int slot) {
        if (slot == 20) {
            return stockCount - stockIndex;
        }
        if (slot == 21) {
            return stockIndex;
        }
        return cardCountAt(slot);
    }

    /** Cards the deal puts on the board: the whole grid in grid games, else one per column. */
    private int dealtCount() {
        return gridColumns * gridRows > 0 ? gridColumns * gridRows : columnCount;
    }

    /**
     * Deck position to deck index. The 32-card deck holds A and 7 to K of each suit, eight cards a
     * suit; the other decks use the positions as they are.
     */
    private int deckIndexAt(int position) {
        if (deckSize != 32 || position >= 32) {
            return position;
        }
        int rank = position % 8;
        return position / 8 * 13 + (rank == 0 ? 0 : rank + 5);
    }

    /** Redraws the whole board in one frame. */
    private void drawAll() {
        beginPaint();
        redrawBoard();
        endPaint();
    }

    /** A boxed list of items; disabled items are grey and the item at menuIndex is marked. */
    private void drawMenu(String[] items, int x, int y, boolean[] enabled) {
        int line = lineHeight();
        int width = 0;
        for (String item : items) {
            width = Math.max(width, renderer.stringWidth(item));
        }
        width += 24;
        int height = items.length * line + 11;
        renderer.setColor(Color.rgb(0, 0, 0));
        renderer.fillRect(x, y, width, height);
        renderer.setColor(Color.rgb(255, 255, 255));
        renderer.drawRect(x, y, width, height);
        for (int i = 0; i < items.length; i++) {
            int top = y + 6 + i * line;
            if (i == menuIndex) {
                renderer.setColor(Color.rgb(0, 0, 160));
                renderer.fillRect(x + 2, top, width - 3, line);
            }
            renderer.setColor(enabled == null || enabled[i] ? Color.rgb(255, 255, 255) : Color.rgb(128, 128, 128));
            renderer.drawString(items[i], x + 12, top + renderer.getFontSize() - renderer.getDescent() + 2);
        }
    }

    /** Puts the picked card on the tableau column under the cursor when it fits there. */
    private void dropPickedCard() {
        int card = movedCards[0];
        int target = cursorCol - 1;
        if (card == 0 || target < 0 || cursorRow != 1 || target == selectedColumn - 1) {
            return;
        }
        int size = cardCountAt(target);
        int top = size > 0 ? columns[target][size - 1] : 0;
        if (top != 0 && (top & 0xf) != (card & 0xf) + 1) {
            return;
        }
        takePickedCard();
        columns[target][size] = card;
        moveCount++;
        afterMove();
    }

    /** Ends the frame begun by beginPaint and shows it. */
    private void endPaint() {
        if (paintStarted) {
            paintStarted = false;
            renderer.endFrame();
        }
    }

    private int gridX(int col, int row) {
        return columnLeft + col * columnSpacing;
    }

    private int gridY(int col, int row) {
        return columnTop + row * (cardHeight + 4);
    }

    /**
     * Finds the free cell (area 1) or the column (area 0) under the point and keeps it in
     * touchedArea and touchedCell.
     */
    private boolean hitTestCells(int x, int y) {
        for (int cell = 0; cell < 4; cell++) {
            int left = cellLeft + cellSpacing * cell;
            if (left <= x && x < left + cardWidth && cellTop <= y && y < cellTop + cardHeight) {
                touchedArea = 1;
                touchedCell = cell;
                return true;
            }
        }
        if (y >= columnTop) {
            for (int col = 0; col < columnCount; col++) {
                int left = columnBaseX(col);
                if (left <= x && x < left + cardWidth) {
                    touchedArea = 0;
                    touchedCell = col;
                    return true;
                }
            }
        }
        return false;
    }

    /** The menu soft key (label slot 8) holds the point. */
    private boolean isMenuButtonHit(int x, int y) {
        int slot = indexOfCard(8);
        if (slot < 0 || !slotEnabled[slot]) {
            return false;
        }
        int left = slotX[slot] - offsetX;
        int top = slotY[slot] - offsetY;
        return left <= x && x < left + slotWidth[slot] && top <= y && y < top + slotHeight[slot];
    }

    private int lineHeight() {
        return renderer.getFontSize() + 4;
    }

    /**
     * Moves the first face-up card of the active column that fits the cursor column, with the
     * cards on it: one rank below the target's top card in the same suit, or a king to an empty
     * column. The card it uncovers is turned face up.
     */
    private void moveToColumn(boolean redraw) {
        int target = cursorCol;
        int targetSize = cardCountAt(target);
        int top = targetSize > 0 ? columns[target][targetSize - 1] : 0;
        int size = cardCountAt(activeColumn);
        for (int i = 0; i < size; i++) {
            int card = columns[activeColumn][i];
            if ((card & 0x100) == 0 && (top - 1 == card || (card & 0xf) == 13 && top == 0)) {
                for (int j = i; j < size; j++) {
                    columns[target][targetSize++] = columns[activeColumn][j];
                    columns[activeColumn][j] = 0;
                }
                if (i > 0) {
                    columns[activeColumn][i - 1] &= ~0x100;
                }
                moveCount++;
                afterMove();
                if (redraw) {
                    drawAll();
                }
                return;
            }
        }
    }

    /** The card just drawn is drawn again when it ties with the other side's card. */
    private boolean needsReshuffle(boolean player) {
        int mine = drawnCards[player ? 1 : 0];
        int other = drawnCards[player ? 0 : 1];
        return other != 0 && (mine & 0xf) == (other & 0xf);
    }

    /** A new random card, avoiding avoidRank for a few tries (-1: no rank avoided). */
    private int nextCard(int avoidRank) {
        return takeCard(0, avoidRank, 0);
    }

    /**
     * Key 1 on the stock turns its next card; elsewhere the top card under the cursor is picked
     * up and remembered with its place.
     */
    private void pickUpCard() {
        if (cursorCol == 0 && cursorRow == 0) {
            if (stockIndex < stockCount) {
                stockIndex++;
                moved = true;
                cursorMoved = true;
            }
            return;
        }
        movedCards[0] = cursorTopCard();
        selectedColumn = cursorCol;
        selectedCell = cursorRow;
        if (movedCards[0] == 0) {
            pickedUp = false;
            selecting = false;
        }
        cursorMoved = true;
    }

    /** Puts the picked card on the foundation of its suit when it is the next one there. */
    private void placeSelected() {
        int card = movedCards[0];
        if (!canMoveToFoundation(card)) {
            return;
        }
        takePickedCard();
        int rank = selectedRank = (card & 0xf) - 1;
        int suit = selectedSuit = ((card & 0xf0) >> 4) - 1;
        placed[suit][rank] = true;
        foundations[0][suit] = card;
        foundationCount++;
        moveCount++;
        afterMove();
    }

    /** Shows the back buffer with what was drawn since the last frame. */
    private void presentFrame() {
        renderer.endFrame();
    }

    /** A tap on soft key index (0 left, 1 right): label slots 7 and 8 are pressed and released. */
    private void pressSoftKey(int index) {
        pressedKeys[7 + index] = true;
        releasedKeys[7 + index] = true;
    }

    /** Tops the pile the given side draws from back up to 26 cards. */
    private void refillPile(boolean player) {
        int pile = !player ? 1 : 0;
        int limit = Math.min(26, columns[pile].length);
        while (pileSizes[pile] < limit) {
            columns[pile][pileSizes[pile]] = nextCard(-1);
            pileSizes[pile]++;
        }
    }

    /** Mode 2 marks the picked card as carried; 0 drops the mark. */
    private void setHighlightMode(int mode) {
        selecting = mode == 2;
        redrawAll = true;
    }

    /** The cursor is shown in input mode 2 and hidden in mode 0 (while a message waits). */
    private void setInputMode(int mode) {
        cursorVisible = mode != 0;
        cursorMoved = true;
    }

    private int toScreenX(int rawX) {
        return (int) ((rawX - camX) / scale) - offsetX;
    }

    private int toScreenY(int rawY) {
        return (int) ((rawY - camY) / scale) - offsetY;
    }

    /** A tap at a board point, as from the trackball pointer. */
    private void touchAt(int x, int y, boolean pressed) {
        if (!onTouchMenu(x, y, pressed)) {
            onTouchCell(x, y, pressed);
        }
    }

    /** Top card at the cursor: column 0 row 1 the last turned stock card, row 0 the foundations, row 1 the columns. */
    private int cursorTopCard() {
        if (cursorCol == 0) {
            return cursorRow == 1 && stockIndex > 0 ? reserve[stockIndex - 1] : 0;
        }
        if (cursorRow == 0) {
            return foundations[0][cursorCol - 1];
        }
        int size = cardCountAt(cursorCol - 1);
        return size > 0 ? columns[cursorCol - 1][size - 1] : 0;
    }

    /** Removes the picked card from the place it was picked up from. */
    private void takePickedCard() {
        int col = selectedColumn;
        if (col == 0) {
            reserve[--stockIndex] = 0;
            stockCount--;
            for (int i = stockIndex; i < stockCount; i++) {
                reserve[i] = reserve[i + 1];
            }
        } else if (selectedCell == 1) {
            columns[col - 1][cardCountAt(col - 1) - 1] = 0;
        }
        movedCards[0] = 0;
        pickedUp = false;
        selecting = false;
    }
}
