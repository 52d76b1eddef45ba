package jp.ralrerel.card;

import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

class AppHolder extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    /**
     * Idle state value. Touch input is accepted only while state holds it.
     */
    private static final int MODE_NONE = 103;

    private int stockSize;
    private boolean needsRedraw;
    private int drawCount;
    private int frameTimer;
    private int pairCount;
    private boolean selecting;
    private boolean paused;
    private float scale;
    private boolean clampToBounds;
    private boolean needRedraw;
    private int matchFirst;
    private long lastFrameTime;
    private boolean altLayoutA;
    private int columnCount;
    private boolean altLayoutB;
    private int colCount;
    private boolean hasMove;
    private boolean dragStartY;
    private int baseY;
    private int gameType;
    private boolean busy;
    private int cursorType;
    private int cellWidth;
    private long lastUpdateTime;
    private int cursorStyle;
    private int cursorCol;
    private int cursorRow;
    Random random;
    private int layoutMode;
    private boolean gameComplete;
    private SpriteImage bgImage;
    private String lastMessage;
    private int startTime;
    private int cellCount;
    SoundEffect animator;
    private SpriteImage iconImage;
    private int actionType;
    SpriteImage backgroundImage2;
    private int actionSource;
    private int prevX;
    private int cardIndex;
    private int prevY;
    private int cursorCol4;
    private int activeMode;
    SpriteImage deckImageA;
    private int cursorRow2;
    private int curX;
    private boolean hintShown;
    private int counter;
    SpriteImage overlayImage;
    private int curY;
    private int selectionState;
    private int quotaTarget;
    private int bonusPoints;
    private boolean prevPlayable;
    private SpriteImage frameImage;
    private int frameB;
    private int cellSize;
    private int hitColumn;
    private int level;
    SpriteImage brush;
    private int activeColumn;
    private int replayCount;
    private int scanLimit;
    private int hitRow;
    private int lifeLimit;
    private int cardWidth3;
    private boolean autoPlay7;
    private boolean autoPlay8;
    private int cardHeight2;
    private boolean canUndo;
    private int replayLimit;
    private boolean done;
    private GameRenderer renderer;
    public int flags2;
    private int boardWidth2;
    private int gridRows;
    private int soundCounter;
    private int cardsLeft;
    private boolean consumed;
    private int stockY;
    private int adTop;
    private int boardTop2;
    private boolean inMenu;
    final int[] betValues;
    private int[] cellCols;
    private int[] cellCounts;
    private int[] cellOrder;
    SpriteImage backBuffer4;
    final int[][] cardValues;
    private int[] counters;
    private int[] deckCounts;
    private int[][] board;
    private int[] stockCards;
    private int[][] tableau;
    private int[] foundationTops;
    private int[] losses;
    private int[] stockValues;
    private int[] animationTargets;
    final String[][] labels2;
    private int state;
    private int[] scores;
    private int[] deckStorage;

    private void showHelpText3() {
        showRules("[目標]\n全ての札を台座にＡよりの数上がりに\nなるように移動させる。Ａは初期状態\nで台座に出ています。\n\n[ルール]\n場札（台座の下）は手前の1枚のみ生き\nており、台座または他の場札へ黒赤交互\n数下がりになるように移動可能です。\n\n場札の空き場所へは、他の場札または\n予備札（場札の下の16枚）を移動可能\nです。\n",
                "予備札の移動の際、赤黒交互の数下がり\nが作れる列があれば、そちらへ移動\nします。\n\n[補足]\n成功率はそこそこ高く、速く操作する\nことがメインの目標になります。\n");
    }

    private void animateFlip(boolean flip, int delay) {
        int width;
        int height;
        int x;
        if (flip) {
            width = this.cardWidth3;
            height = this.cardHeight2;
            x = 130;
        } else {
            width = this.cardWidth3;
            height = this.cardHeight2;
            x = 50;
        }
        drawEmptySlot(x, 85, width, height);
    }

    private void drawCellAt(int x, int y, int width) {
        updateLayout(x, y, width, 0);
    }

    private boolean trySwapCells(boolean refresh) {
        int fallback = 0;
        int index = 0;
        int count = 0;
        int cursorIndex = 0;
        int otherIndex = 0;
        rowLoop: while (index < gridRows) {
            int col = 0;
            while (true) {
                if (col >= boardWidth2) {
                    index++;
                    continue rowLoop;
                }
                if (index == cursorRow && col == cursorCol) {
                    cursorIndex = count;
                }
                if (index == actionSource && col == actionType) {
                    otherIndex = count;
                }
                if (++count >= 52) {
                    break;
                }
                col++;
            }
            break;
        }
        // Row-major scan that turns the cursor cell and the action cell into linear positions. It
        // visits at most 52 cells even if gridRows * boardWidth2 is larger.
        int diff = cursorIndex - otherIndex;
        // The move is allowed only when the two positions are 1 or 3 apart, in either direction.
        // For example, positions 7 and 4 pass and 7 and 5 fail.
        if ((diff > 0 ? diff : -diff) != 1 && (diff <= 0 ? -diff : diff) != 3) {
            return false;
        }
        int[][] grid = board;
        int gridRow = cursorRow;
        int[] rowCells = grid[gridRow];
        int gridCol = cursorCol;
        int card = rowCells[gridCol];
        int other = grid[actionSource][actionType];
        // The two cards must agree in their low four bits or in bits 4 to 7. Otherwise nothing
        // changes.
        if ((card & 0xf) != (other & 0xf) && (card & 0xf0) != (other & 0xf0)) {
            return false;
        }
        // saved is a compacted copy of the board without the source cell. When it is written back,
        // every later card moves one cell earlier and the final cell gets 0.
        int[] saved = new int[52];
        prevX = gridCol;
        prevY = gridRow;
        int copyRow = 0;
        int copyCount = 0;
        int savedCount = 0;
        copyLoop: while (copyRow < gridRows) {
            int copyCol = 0;
            while (true) {
                if (copyCol >= boardWidth2) {
                    copyRow++;
                    continue copyLoop;
                }
                int[] dstRow = tableau[copyRow];
                int[] srcRow = board[copyRow];
                // tableau holds an unmodified snapshot of the board from before the move, taken in
                // the same pass.
                dstRow[copyCol] = srcRow[copyCol];
                if (copyCount != otherIndex) {
                    saved[savedCount] = srcRow[copyCol];
                    savedCount++;
                }
                if (++copyCount >= 52) {
                    break;
                }
                copyCol++;
            }
            break;
        }
        if (refresh) {
            layoutCards();
        }
        int savedCol = cursorCol;
        int savedRow = cursorRow;
        int[][] boardRef = board;
        int movedCard = boardRef[actionSource][actionType];
        // The cursor cell is emptied, and the cursor is set to -1, before the draw and auto-deal
        // calls below. Those calls therefore run against this intermediate board.
        boardRef[savedRow][savedCol] = 0;
        cursorCol = -1;
        cursorRow = -1;
        dragStartY = true;
        tryFinish();
        drawCards();
        consumeRedraw();
        resumeFromPause(30);
        refreshCounts();
        // Both loops must finish before the moved card is placed, or the shifted refill would
        // overwrite it.
        for (int r = 0; r < gridRows; r++) {
            for (int c = 0; c < boardWidth2; c++) {
                board[r][c] = 0;
            }
        }
        int restoreRow = 0;
        int restoreIdx = 0;
        restoreLoop: while (restoreRow < gridRows) {
            int restoreCol = 0;
            while (true) {
                if (restoreCol >= boardWidth2) {
                    restoreRow++;
                    continue restoreLoop;
                }
                board[restoreRow][restoreCol] = saved[restoreIdx];
                if (++restoreIdx >= 52) {
                    break;
                }
                restoreCol++;
            }
            break;
        }
        cursorCol = savedCol;
        cursorRow = savedRow;
        actionType = -1;
        actionSource = -1;
        prevX = -1;
        prevY = -1;
        // Each accepted move removes one card. At one card or fewer the round ends and the cursor
        // stays at -1.
        int remaining = --cardsLeft;
        board[savedRow][savedCol] = movedCard;
        needsRedraw = true;
        if (remaining <= 1) {
            cursorCol = -1;
            cursorRow = -1;
            finishRound();
            return false;
        }
        int newCol;
        // The cursor is clamped into the new row length and column height, never below 0.
        if (savedCol < countRowCards() - 1) {
            newCol = cursorCol;
        } else {
            newCol = countRowCards() - 1;
        }
        cursorCol = newCol;
        cursorCol = newCol <= 0 ? 0 : newCol;
        int newRow;
        if (cursorRow < countFilledInColumn() - 1) {
            newRow = cursorRow;
        } else {
            newRow = countFilledInColumn() - 1;
        }
        cursorRow = newRow;
        cursorRow = newRow > 0 ? newRow : fallback;
        return true;
    }

    private int getLaneCenter(int lane, int side) {
        if (lane == 5) {
            // Lanes 1, 3 and 5 sit at stockY or boardTop2, and lane 2 sits 40 pixels further out.
            // Lanes 0 and 4 use the midpoint, so 100 and 300 give 200. Any other lane gives -1.
            return side == 0 ? stockY : boardTop2;
        }
        if (lane != 0) {
            if (lane == 1) {
                return side == 0 ? stockY : boardTop2;
            }
            if (lane == 2) {
                return side == 0 ? stockY - 40 : boardTop2 + 40;
            }
            if (lane == 3) {
                return side == 0 ? stockY : boardTop2;
            }
            if (lane != 4) {
                return -1;
            }
        }
        return (stockY + boardTop2) / 2;
    }

    /**
     * Returns a possibly shifted x for drawing element type. flags[0] is set true whenever any
     * adjustment applies.
     */
    private int adjustDrawX(int type, int x, int depth, boolean[] flags) {
        if (clampToBounds && !altLayoutA && !altLayoutB && (flags2 & 0x400) == 0 && isReady()) {
            switch (type) {
                case 5:
                case 6:
                    flags[0] = true;
                    return (flags2 & 0x80) != 0 ? x - 168 : x;
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    flags[0] = true;
                    return (flags2 & 0x80) != 0 ? x + 72 : x;
                default:
                    switch (type) {
                        case 18:
                        case 19:
                        case 21:
                        case 22:
                            flags[0] = true;
                            if ((flags2 & 0x80) != 0) {
                                // Net shift is +102. For example, x 40 becomes 142.
                                x += 240;
                                x -= 138;
                            }
                            return x;
                        default:
                            return x;
                    }
            }
        }
        int top = this.adTop;
        int fallbackX = 8;
        // Applies only while depth is within the top inset adTop. Types 5, 6, 15, 16, 20 and 22
        // get fixed positions, and 23 to 32 shift right by 64.
        if (top > 0 && depth <= top && (flags2 & 0x20) == 0 && !altLayoutB) {
            if (type != 5 && type != 6) {
                if (type != 15) {
                    if (type != 16 && type != 20) {
                        if (type != 22) {
                            if (7 <= type && type <= 12) {
                                x = keyOffset(type, x);
                            } else if (23 <= type && type <= 32) {
                                x += 64;
                            }
                        } else {
                            x = 132;
                        }
                    } else {
                        x = 186;
                    }
                } else {
                    x = 8;
                }
            } else {
                x = 4;
            }
            flags[0] = true;
        }
        // This overrides the result above for types 5 and 6. fallbackX is still 8 at this point.
        if (!busy && altLayoutA && (flags2 & 0x40) != 0) {
            if (type == 5) {
                flags[0] = true;
                return 186;
            }
            if (type == 6) {
                flags[0] = true;
                return fallbackX;
            }
        }
        fallbackX = x;
        return fallbackX;
    }

    private int randomBelow(int bound) {
        if (bound <= 0) {
            return 0;
        }
        // Dividing by 100 first keeps the value away from Integer.MIN_VALUE, so the negation
        // cannot overflow. The result is in 0 to bound-1, and a bound of 0 or less gives 0.
        int value = random.nextInt() / 100;
        return (value < 0 ? value * -1 : value) % bound;
    }

    private int pickRandomPiece() {
        return toCardCode(nextUnusedCard());
    }

    /**
     * Returns the first of pairCount entries whose board cell is non-empty and whose cellOrder
     * equals the low four bits of suit, storing its index in matchFirst. Negative orders never
     * match.
     */
    private boolean findMatchingCell(int row, int col, int suit) {
        for (int i = 0; i < pairCount; i++) {
            if (board[cellCounts[i]][cellCols[i]] != 0) {
                int order = cellOrder[i];
                if (order >= 0 && order == (suit & 0xf)) {
                    matchFirst = i;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves the top card of column actionType into the first empty column. If no column is empty,
     * game type 59 alone falls back to the first empty stock slot, and otherwise the call returns
     * false with nothing moved. Column actionType must be non-empty.
     */
    private boolean placePiece() {
        int index = 0;
        placeLoop: while (true) {
            if (index >= columnCount) {
                if (gameType == 59) {
                    for (int slot = 0; slot < stockSize; slot++) {
                        int[] stock = stockCards;
                        if (stock[slot] == 0) {
                            int[][] table = tableau;
                            int source = this.actionType;
                            stock[slot] = table[source][columnHeight(source) - 1];
                            int[][] tableAgain = tableau;
                            int source2 = this.actionType;
                            tableAgain[source2][columnHeight(source2) - 1] = 0;
                            break placeLoop;
                        }
                    }
                    return false;
                }
                return false;
            }
            if (columnHeight(index) != 0) {
                index++;
                continue;
            }
            int[][] table = tableau;
            int[] column = table[index];
            int source = this.actionType;
            // The card is copied before the source cell is cleared. Swapping the two steps would
            // move a 0.
            column[0] = table[source][columnHeight(source) - 1];
            int[][] tableAgain = tableau;
            int source2 = this.actionType;
            tableAgain[source2][columnHeight(source2) - 1] = 0;
            break;
        }
        this.actionType = -1;
        actionSource = -1;
        needsRedraw = true;
        layoutCards();
        setPlayable(isSolved());
        return true;
    }

    private void handleKey11(int key) {
        if (consumed) {
            consumed = false;
            drawAllCards2();
        }
        switch (key) {
            case 1:
                {
                    int row = this.cursorRow2;
                    // Position -1 is the foundation target. A successful move there removes one
                    // card before the auto-collect runs.
                    if (row == -1) {
                        if (selecting && tryFoundationMove()) {
                            cardsLeft--;
                            autoCollectToFoundation();
                        }
                        drawAllCards2();
                        break;
                    }
                    if (selecting) {
                        resolveStackMove();
                        break;
                    }
                    if (pileSize(row) > 0) {
                        activeColumn = this.cursorRow2;
                        selecting = true;
                        layoutCards();
                    }
                    break;
                }
            case 2:
            case 3:
            case 4:
            case 5:
                {
                    int type = gameType;
                    int span;
                    int row;
                    int next;
                    int row2;
                    if (type != 75 && type != 76) {
                        span = 9;
                        // A grid of 12 positions, 3 per row. Moves past an edge wrap around. For
                        // example, key 2 from position 1 gives 10, and key 5 from 2 gives 0.
                        if (key != 2) {
                            if (key != 3) {
                                if (key != 4) {
                                    if (key != 5) {
                                        break;
                                    }
                                    row = this.cursorRow2;
                                    if (row % 3 == 2) {
                                        next = row - 2;
                                    } else {
                                        next = row + 1;
                                    }
                                } else {
                                    row2 = this.cursorRow2;
                                    if (row2 % 3 == 0) {
                                        next = row2 + 2;
                                    } else {
                                        next = row2 - 1;
                                    }
                                }
                            } else {
                                row2 = this.cursorRow2;
                                if (row2 >= 9) {
                                    next = row2 - span;
                                } else {
                                    next = row2 + 3;
                                }
                            }
                        } else {
                            row = this.cursorRow2;
                            if (row < 3) {
                                next = row + span;
                            } else {
                                next = row - 3;
                            }
                        }
                    } else {
                        // Game types 75 and 76 use 16 positions, 4 per row, with the same wrapping
                        // rule.
                        span = 12;
                        if (key == 2) {
                            row = this.cursorRow2;
                            if (row < 4) {
                                next = row + span;
                            } else {
                                next = row - 4;
                            }
                        } else if (key == 3) {
                            row2 = this.cursorRow2;
                            if (row2 >= 12) {
                                next = row2 - span;
                            } else {
                                next = row2 + 4;
                            }
                        } else if (key == 4) {
                            row2 = this.cursorRow2;
                            if (row2 % 4 == 0) {
                                next = row2 + 3;
                            } else {
                                next = row2 - 1;
                            }
                        } else {
                            if (key != 5) {
                                break;
                            }
                            row = this.cursorRow2;
                            if (row % 4 != 3) {
                                next = row + 1;
                            } else {
                                next = row - 3;
                            }
                        }
                    }
                    this.cursorRow2 = next;
                    break;
                }
            case 6:
                if (counters[0] > 0) {
                    dealCards3();
                }
                break;
            default:
                break;
        }
    }

    private void playSound() {
        canUndo = true;
        autoPlay7 = false;
        state = MODE_NONE;
    }

    private void setCursorType(int type) {
        cursorType = type;
        int[] size = cardValues[type];
        cardWidth3 = size[0];
        cardHeight2 = size[1];
        // Type 0 uses style 0, types 6 and 8 use style 2, and all others use style 1. type must be
        // a valid index into cardValues.
        if (type != 0) {
            if (type != 6 && type != 8) {
                cursorStyle = 1;
            } else {
                cursorStyle = 2;
            }
        } else {
            cursorStyle = 0;
        }
    }

    private void resetBoard2() {
        // needsRedraw is set by moves. An abandoned deal is therefore counted as a loss only if it
        // was played.
        if (needsRedraw) {
            losses[gameType]++;
        }
        for (int i = 0; i < 52; i++) {
            deckCounts[i] = 0;
        }
        for (int row = 0; row < colCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                tableau[row][col] = 0;
            }
        }
        // The four foundation tops are preset. The deckCounts entries 0, 13, 26 and 39 are set
        // alongside them, leaving 48 cards for the tableau.
        int[] foundation = foundationTops;
        foundation[0] = 17;
        int[] deck = deckCounts;
        deck[0] = 1;
        foundation[1] = 33;
        deck[13] = 1;
        foundation[2] = 49;
        deck[26] = 1;
        foundation[3] = 65;
        deck[39] = 1;
        for (int row = 0; row < colCount; row++) {
            for (int col = 0; col < 6; col++) {
                int up = row > 0 ? tableau[row - 1][col] & 0xf : 0;
                int left = col > 0 ? tableau[row][col - 1] & 0xf : 0;
                // Each card is drawn with 4 - col and with the low four bits of the card above and
                // of the card to the left, using 0 at the top row and left edge.
                tableau[row][col] = drawAndCount(4 - col, up, left);
            }
        }
        cursorRow2 = 0;
        cursorCol4 = -1;
        cardsLeft = 48;
        inMenu = false;
        autoPlay7 = false;
        paused = false;
        selecting = false;
        clearSlot(3);
        drawAllCards2();
        state = MODE_NONE;
        renderer.beginFrame();
        renderer.drawImage(backBuffer4, 0, 0);
        renderer.endFrame();
        resolveChains();
        lastFrameTime = System.currentTimeMillis();
        // This is cleared last so that the drawing and chain resolution above do not mark the new
        // deal as played.
        needsRedraw = false;
    }

    private boolean handleTouchDown2(int x, int y, boolean pressed) {
        if (!pressed) {
            return false;
        }
        // The hit cell is reset even when the touch is then refused.
        hitColumn = -1;
        hitRow = -1;
        // Touches are refused unless the state is idle. The return value is true for any accepted
        // press, whether or not a card was hit.
        if (state != MODE_NONE) {
            return false;
        }
        if (hitTestCard(x, y)) {
            curX = hitColumn;
            this.curY = hitRow;
            needRedraw = true;
        }
        return true;
    }

    private void startGame() {
        clearSlot(1);
        startTimer(1);
        // The selected game type and card index must be set before images are loaded and the game
        // is started.
        gameType = cellWidth;
        cardIndex = activeMode;
        updateByPhase();
        loadImages4();
        startNewGame();
        state = MODE_NONE;
    }

    private void setRect(int x, int y, int w, int h) {
        fillRect(x, y, w, h, Color.rgb(0, 0, 0));
        counter = x;
        frameB = y;
        this.cellSize = w;
        this.level = h;
    }

    private void drawGradientBar(int x, int y, int w, int h) {
        int step;
        // The bar is drawn in bands of 4, 2 or 1 pixels depending on h. For example, h 80 gives
        // 4-pixel bands with shade falling from 32 to 1, from rgb(32,144,32) at the top to
        // rgb(1,113,1) at the bottom.
        if (h >= 80 && h % 4 == 0) {
            step = 4;
        } else if (h >= 40 && h % 2 == 0) {
            step = 2;
        } else {
            step = 1;
        }
        for (int offset = 0; offset < h; offset += step) {
            int shade = (h - offset) * 32 / h;
            int shade2 = shade + 0;
            fillRect(x, y, w, step, Color.rgb(shade2, shade + 112, shade2));
            y += step;
        }
    }

    private void drawInfoPanel() {
        setMessage("", "戻る");
        drawPanel(30, 50, 180, 140);
        drawTitle(labels2[gameType][0], 58);
        drawHelpText("配置ID", lifeLimit + "/" + scanLimit, 86, false);
        // The record line shows the not-kept text when autoPlay8 is set.
        drawHelpText("記録", autoPlay8 ? "残らない" : "残る", 102, false);
        drawLabel(buildInfoText(gameType, "   "), 118);
    }
    /** Rows filled from the top of the cursor column, up to the first empty cell. */
    private int countFilledInColumn() {
        int row = 0;
        while (row < gridRows && board[row][cursorCol] != 0) {
            row++;
        }
        return row;
    }

    /** x of on-screen key 7 to 12 in the compact layout under a top ad; other types keep x. */
    private int keyOffset(int type, int x) {
        switch (type) {
            case 7:
            case 9:
                return 4;
            case 8:
            case 10:
                return 54;
            case 11:
            case 12:
                return 104;
            default:
                return x;
        }
    }

    /**
     * Moves the top card of the selected column (activeColumn) to its suit's foundation when it is an
     * ace or the next rank there. The selection ends either way.
     */
    private boolean tryFoundationMove() {
        selecting = false;
        int height = columnHeight(activeColumn);
        if (height == 0) {
            return false;
        }
        int card = tableau[activeColumn][height - 1];
        int slot = ((card & 0xf0) >> 4) - 1;
        if ((card & 0xf) != 1 && foundationTops[slot] + 1 != card) {
            return false;
        }
        foundationTops[slot] = card;
        tableau[activeColumn][height - 1] = 0;
        needsRedraw = true;
        return true;
    }

    /**
     * Moves every top card that fits its foundation there, one at a time with a redraw, until none
     * fits. Each card moved lowers cardsLeft.
     */
    private void autoCollectToFoundation() {
        boolean moved = true;
        while (moved) {
            moved = false;
            for (int col = 0; col < colCount; col++) {
                int height = columnHeight(col);
                if (height == 0) {
                    continue;
                }
                int card = tableau[col][height - 1];
                int slot = ((card & 0xf0) >> 4) - 1;
                if ((card & 0xf) == 1 || foundationTops[slot] + 1 == card) {
                    foundationTops[slot] = card;
                    tableau[col][height - 1] = 0;
                    cardsLeft--;
                    moved = true;
                    drawAllCards2();
                    renderer.beginFrame();
                    renderer.drawImage(backBuffer4, 0, 0);
                    renderer.endFrame();
                    sleepQuietly(100);
                }
            }
        }
    }

    /**
     * Second key press of a move: the top card of activeColumn goes onto the column under the cursor
     * when it is one rank below that column's top card in the same suit. An empty column takes a
     * king, or any card in type 77; type 75 fills no empty column and never moves a column's last
     * card. The selection ends either way.
     */
    private void resolveStackMove() {
        int from = activeColumn;
        int to = cursorRow2;
        selecting = false;
        int height = columnHeight(from);
        int dest = columnHeight(to);
        if (from != to && height > 0) {
            int card = tableau[from][height - 1];
            int top = dest > 0 ? tableau[to][dest - 1] : 0;
            boolean fits;
            if (gameType == 75 && (top == 0 || height <= 1)) {
                fits = false;
            } else if (top == 0) {
                fits = gameType == 77 || (card & 0xf) == 13;
            } else {
                fits = card + 1 == top;
            }
            if (fits) {
                tableau[to][dest] = card;
                tableau[from][height - 1] = 0;
                needsRedraw = true;
                autoCollectToFoundation();
            }
        }
        drawAllCards2();
    }
}
