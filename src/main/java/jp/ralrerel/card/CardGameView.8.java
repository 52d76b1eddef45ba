package jp.ralrerel.card;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

// View de jeu de cartes
// Surface + Runnable
class CardGameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private GameRenderer renderer;

    private String statusText2;

    private int[] counters;

    private int configValueJ2;

    private int columnCount;

    private int colCount;

    private int boardWidth;

    private int stockSize;

    private int dealCount;

    private int cycleLength;

    private int[] scores;

    private boolean selecting;

    private int level2;

    private int firstSlot;

    private int cardsLeft;

    private int score;

    private int boardX;

    private int stockY;

    private int cursorCol;

    private int cursorRow;

    private int cursorCol4;

    private int cursorRow2;

    private int cardWidth3;

    private int cardHeight2;

    private int offsetY2;

    private int totalWidth;

    private int prevX;

    private int cursorY;

    private int dragging3;

    private int activeColumn;

    private boolean inMenu;

    private int menuIndex;

    private boolean dragging4;

    private boolean animating6;

    private int animStep;

    private boolean confirmed3;

    private int[] wins;

    private int[] losses;

    private int frameTimer;

    private boolean paused2;

    private boolean redraw;

    private boolean autoPlay7;

    private boolean autoPlay9;

    private boolean blinkOn;

    private int moves;

    private SpriteImage cardSprite3;

    SpriteImage backgroundImage;

    SpriteImage backgroundImage4;

    private SpriteImage overlayImage;

    SpriteImage frameImage;

    private int hitRow;

    private int hitColumn;

    private int statusCode;

    private int drawCount;

    private boolean needRedraw;

    private int pageIndex;

    private boolean needsRedraw;

    private boolean surfaceReady;

    private int actionMode2;

    private int bestScore;

    private int[][] tableau;

    private int[][] cellFlags3;

    private int state;

    private int lastKey;

    private int originY;

    private int lastScore;

    private long lastTickMillis;

    private int gameType;

    private int stockCount;

    final int[] leftKeyMap;

    final int[] rightKeyMap;

    // Moves the cursor or runs the action bound to the given command
    private void handleKey10(int key) {
        // Key 18 skips the switch; for game types 68 to 70 it ends selection, and the tail then
        // resets dealCount and firstSlot to -1.
        if (key != 18) {
            switch (key) {
                case 1: {
                    int col = cursorCol;
                    if (30 <= col && col < 40 && selecting) {
                        autoPlaceCard2();
                        break;
                    }
                    if (inMenu) {
                        inMenu = false;
                        autoPlaceCard2();
                        needsRedraw = true;
                        break;
                    }
                    if (gameType == 68 || col != 20) {
                        clearSlot(2);
                        startTimer(2);
                        inMenu = true;
                    }
                    updateSelection(false);
                    break;
                }
                case 2: {
                    inMenu = false;
                    int t2 = gameType;
                    if (t2 == 68 || t2 == 69 || t2 == 70) {
                        if (selecting) {
                            int col = cursorCol;
                            if (col <= 11) {
                                // While firstSlot is past dealCount, this key first steps
                                // dragging3 down one at a time and leaves the cursor alone; the
                                // cursor moves only once dragging3 has come back to dealCount.
                                if (firstSlot > dealCount) {
                                    autoPlay9 = true;
                                    if (dragging3 > dealCount) {
                                        dragging3--;
                                        break;
                                    }
                                }
                                if (col <= 4) {
                                    // Columns 0 to 4 map to row 0 of the 30 block: 0 and 1 give
                                    // 30, 3 gives 32, 4 gives 33. Columns 5 and up go to row 1,
                                    // capped at 33: 5 gives 30, 8 or more gives 33.
                                    cursorCol = (col <= 1 ? 1 : col) + 30 - 1;
                                    cursorRow = 0;
                                } else {
                                    cursorCol = (col - 5 < 3 ? col - 5 : 3) + 30;
                                    cursorRow = 1;
                                }
                                break;
                            }
                        }
                        int col = cursorCol;
                        if (col <= 11) {
                            cursorCol = col == 0 ? 20 : 21;
                        } else if (col == 20) {
                            cursorCol = 0;
                        } else if (col == 21) {
                            cursorCol = 1;
                        } else if (col >= 30) {
                            cursorCol = (col == 30 && cursorRow == 0) ? 20 : 21;
                        }
                        break;
                    }
                    // In these side-move types, left and right first shift dragging3 inside the
                    // range dealCount to firstSlot before the cursor itself moves.
                    boolean sideMove = t2 == 62 || t2 == 63 || t2 == 78 || t2 == 79 || t2 == 80
                            || (selecting && t2 == 64)
                            || (selecting && 89 <= t2 && t2 <= 92 && dragging3 > dealCount);
                    if (sideMove) {
                        if (selecting && cursorCol < 30) {
                            if (firstSlot > dealCount) {
                                autoPlay9 = true;
                            }
                            if (dragging3 > dealCount) {
                                dragging3--;
                                break;
                            }
                        }
                        if (t2 != 78 && t2 != 79 && t2 != 80 && selecting) {
                            int col = cursorCol;
                            if (col < 30) {
                                // Column plus 27, clamped into 30 to 33: columns 0 to 3 give 30, 4
                                // gives 31, 6 and up give 33.
                                int next = col + 30 - 3;
                                next = next > 30 ? next : 30;
                                cursorCol = next < 33 ? next : 33;
                                cursorRow = 0;
                            }
                        }
                        break;
                    }
                    if (selecting && 89 <= t2 && t2 <= 92) {
                        int col = cursorCol;
                        if (4 <= col && col <= 7) {
                            // Columns 4 to 7 map to 30 to 33 on row 1 (4 gives 30, 7 gives 33).
                            int next = col + 30 - 3 - 1;
                            cursorCol = next > 30 ? next : 30;
                            cursorRow = 1;
                            break;
                        }
                    }
                    if (selecting) {
                        boolean special = (51 <= t2 && t2 <= 53) || t2 == 68 || t2 == 69 || t2 == 70
                                || (89 <= t2 && t2 <= 92);
                        int col = cursorCol;
                        // Special types leave the tableau only from column 5 upward, the others
                        // from column 3; column 5 maps to 32.
                        if (special ? (5 <= col && col <= 11) : (3 <= col && col <= 11)) {
                            int next = cursorCol + 30 - 3;
                            cursorCol = next;
                            // Types 48 to 50 land one slot further left, never below 30; case 3
                            // adds the one back for the same types.
                            if (48 <= t2 && t2 <= 50) {
                                next--;
                                cursorCol = next > 30 ? next : 30;
                            }
                            cursorRow = special ? 1 : 0;
                            break;
                        }
                    }
                    if (t2 == 64) {
                        int col = cursorCol;
                        if (col < 5) {
                            // leftKeyMap is indexed by the tableau column, so it needs at least
                            // five entries; the result is a 40-range code found by findFaceUp.
                            cursorCol = findFaceUp(leftKeyMap[col] + 40, false);
                        } else if (col < 30) {
                            cursorCol = col + 25;
                        }
                        cursorRow = 0;
                        break;
                    }
                    if (cursorRow > 0 && 30 <= cursorCol) {
                        cursorRow--;
                        break;
                    }
                    if (cursorCol <= 0) {
                        cursorCol = 20;
                        break;
                    }
                    if (cardAtPosition(21) != 0) {
                        cursorCol = 21;
                        break;
                    }
                    if (cursorCol < 30) {
                        cursorCol = 20;
                    }
                    break;
                }
                case 3: {
                    inMenu = false;
                    int t3 = gameType;
                    if (t3 == 68 || t3 == 69 || t3 == 70) {
                        if (selecting) {
                            int col = cursorCol;
                            if (col == 20) {
                                cursorCol = 30;
                                cursorRow = 0;
                                break;
                            }
                            if (col == 21) {
                                cursorCol = 31;
                                // Sends column 21 to 31 on row 0, as column 20 goes to 30.
                                cursorRow = 0;
                                break;
                            }
                            if (col <= 11) {
                                if (firstSlot > dealCount) {
                                    autoPlay9 = true;
                                    if (dragging3 < firstSlot) {
                                        dragging3++;
                                    }
                                }
                                break;
                            }
                        }
                        int col = cursorCol;
                        if (col <= 11) {
                            cursorCol = col == 0 ? 20 : 21;
                        } else if (col == 20) {
                            cursorCol = 0;
                        } else if (col == 21) {
                            cursorCol = 1;
                        } else if (col >= 30) {
                            int off = col - 30;
                            // Row 0 slot n maps back to column n+1 and row 1 to column n+5,
                            // reversing the mapping used by key 2.
                            cursorCol = cursorRow == 0 ? off + 1 : off + 5;
                        }
                        break;
                    }
                    boolean sideMove = t3 == 62 || t3 == 63 || t3 == 78 || t3 == 79 || t3 == 80
                            || (selecting && t3 == 64)
                            || (selecting && 89 <= t3 && t3 <= 92 && dragging3 < firstSlot);
                    if (sideMove && selecting && cursorCol < 30) {
                        if (firstSlot > dealCount) {
                            autoPlay9 = true;
                        }
                        if (dragging3 < firstSlot) {
                            dragging3++;
                            break;
                        }
                    }
                    if (t3 == 64) {
                        int col = cursorCol;
                        if (col >= 40) {
                            // rightKeyMap is indexed from 40, so every 40-range cursor code must
                            // lie inside its length.
                            cursorCol = rightKeyMap[col - 40];
                        } else if (col >= 30) {
                            cursorCol = col - 25;
                        }
                        cursorRow = 0;
                        break;
                    }
                    int col = cursorCol;
                    if (30 <= col) {
                        if (t3 != 62 && t3 != 63
                            && (51 <= t3 && t3 <= 53
                            || t3 == 68
                            || t3 == 69
                            || t3 == 70
                            || (89 <= t3 && t3 <= 92))) {
                            // For these types the first press only drops from row 0 to row 1; the
                            // second press leaves the 30 block.
                            if (cursorRow == 0) {
                                cursorRow = 1;
                            } else if (89 <= t3 && t3 <= 92) {
                                cursorCol = col - 26;
                            } else {
                                cursorCol = col - 25;
                            }
                        } else {
                            cursorCol = col - 27;
                        }
                        if (48 <= t3 && t3 <= 50) {
                            cursorCol = cursorCol + 1;
                        }
                        break;
                    }
                    if (col == 21) {
                        // The column remembered in counters[0] is used as at least 1.
                        int coln = counters[0];
                        if (coln <= 1) {
                            coln = 1;
                        }
                        // When the low four bits of the stage value are 13, the cursor prefers an
                        // empty pile: the remembered one if empty, else the first empty pile
                        // found.
                        if (selecting && (getStageValue() & 15) == 13) {
                            if (cardOfPile(coln) == 0) {
                                cursorCol = coln;
                            } else {
                                for (int i = 0; i < columnCount; i++) {
                                    if (cardOfPile(i) == 0) {
                                        cursorCol = i;
                                        // Returns instead of breaking, so the page check, the
                                        // counters[0] update and the dealCount reset after the
                                        // switch are skipped for this move.
                                        return;
                                    }
                                }
                            }
                        }
                        cursorCol = coln;
                        break;
                    }
                    if (col == 20) {
                        cursorCol = 0;
                    }
                    break;
                }
                case 4: {
                    inMenu = false;
                    int t4 = gameType;
                    int col = cursorCol;
                    if (t4 != 68 && t4 != 69 && t4 != 70) {
                        if (col > 11) {
                            if (col >= 40) {
                                if (col != 40) {
                                    cursorCol = findFaceUp(col - 1, false);
                                    break;
                                }
                            } else {
                                if (col == 20) {
                                    if (selecting) {
                                        cursorCol = 33;
                                        break;
                                    }
                                    if (cardAtPosition(21) != 0) {
                                        cursorCol = 21;
                                    }
                                    break;
                                }
                                if (col == 21) {
                                    cursorCol = 20;
                                    break;
                                }
                                if (col != 30) {
                                    cursorCol = col - 1;
                                    break;
                                }
                                if (t4 == 64) {
                                    // From slot 30 in type 64 the cursor jumps to the last
                                    // 40-range slot, stockSize+39, searched backward by
                                    // findFaceUp.
                                    cursorCol = findFaceUp(stockSize + 40 - 1, false);
                                    break;
                                }
                                if (t4 != 62 && t4 != 63) {
                                    if (cardAtPosition(21) != 0) {
                                        cursorCol = 21;
                                        break;
                                    }
                                    cursorCol = 20;
                                    break;
                                }
                            }
                            cursorCol = 33;
                            break;
                        }
                        if (col != 0) {
                            cursorCol = col - 1;
                            break;
                        }
                        // Left from column 0 wraps to the last column.
                        cursorCol = columnCount - 1;
                        break;
                    }
                    if (col > 11) {
                        if (col == 21) {
                            cursorCol = 20;
                            break;
                        }
                        if (col == 20) {
                            cursorCol = 21;
                            break;
                        }
                        if (col == 30) {
                            cursorCol = 33;
                            if (cursorRow == 0) {
                                cursorRow = 1;
                            } else {
                                cursorRow = 0;
                            }
                            break;
                        }
                    } else if (col == 0) {
                        // Same wrap as above for types 68 to 70: column 0 becomes columnCount-1.
                        col = columnCount;
                    }
                    cursorCol = col - 1;
                    break;
                }
                case 5: {
                    inMenu = false;
                    int t5 = gameType;
                    int col = cursorCol;
                    if (t5 != 68 && t5 != 69 && t5 != 70) {
                        if (col > 11) {
                            if (col >= 40) {
                                // stockSize+39 is the last 40-range slot; moving right from it
                                // goes to 30.
                                if (col != stockSize + 40 - 1) {
                                    cursorCol = findFaceUp(col + 1, true);
                                } else {
                                    cursorCol = 30;
                                }
                                break;
                            }
                            if (col == 20) {
                                if (cardAtPosition(21) != 0) {
                                    cursorCol = 21;
                                } else if (selecting) {
                                    cursorCol = 30;
                                }
                                break;
                            }
                            if (col == 21) {
                                cursorCol = selecting ? 30 : 20;
                                break;
                            }
                            if (col == 33) {
                                if (t5 == 64) {
                                    cursorCol = findFaceUp(40, true);
                                } else if (t5 != 62 && t5 != 63) {
                                    cursorCol = 20;
                                } else {
                                    cursorCol = 30;
                                }
                                break;
                            }
                        } else if (col >= columnCount - 1) {
                            cursorCol = 0;
                            break;
                        }
                        cursorCol = col + 1;
                        break;
                    }
                    if (col <= 11) {
                        cursorCol = col >= columnCount - 1 ? 0 : col + 1;
                        break;
                    }
                    if (col == 21) {
                        cursorCol = 20;
                        break;
                    }
                    if (col == 20) {
                        cursorCol = 21;
                        break;
                    }
                    if (col == 33) {
                        cursorCol = 30;
                        if (cursorRow == 0) {
                            cursorRow = 1;
                        } else {
                            cursorRow = 0;
                        }
                        break;
                    }
                    cursorCol = col + 1;
                    break;
                }
                case 6: {
                    int t6 = gameType;
                    if (t6 == 68 || t6 == 69 || t6 == 70) {
                        // Pages run from 0 to stockCount-1; on the last page the key falls through
                        // to the checks below.
                        if (pageIndex < stockCount - 1) {
                            pageIndex++;
                            refreshCounts();
                            break;
                        }
                    }
                    if (t6 == 78 || t6 == 79 || t6 == 80) {
                        dealFromStock();
                        break;
                    }
                    if (44 <= t6 && t6 <= 53) {
                        cursorCol = 20;
                        cleanupStack();
                    }
                    break;
                }
                default:
                    break;
            }
        } else {
            int t18 = gameType;
            if (t18 == 68 || t18 == 69 || t18 == 70) {
                selecting = false;
                redraw = true;
                autoPlay7 = false;
            }
        }
        int t6 = gameType;
        // For types 68 to 70, slot 21 is unreachable on page 0 unless selecting with level2 at 20.
        if ((t6 == 68 || t6 == 69 || t6 == 70) && cursorCol == 21 && pageIndex == 0) {
            if (!selecting || level2 != 20) {
                cursorCol = 20;
            }
        }
        if (89 <= t6 && t6 <= 92) {
            // counters[0] holds the visible stock count capped at 3.
            counters[0] = countVisibleStock() < 3 ? countVisibleStock() : 3;
        }
        if (!selecting) {
            // With both set to -1 the firstSlot > dealCount checks stay false until a new
            // selection sets them.
            dealCount = firstSlot = -1;
            autoPlay9 = false;
        }
    }

    // タッチ座標の該当位置を調べる
    private boolean hitTestCard3(int x, int y) {
        // Rows are scanned from 3 down to 0, so where cards overlap the highest row index
        // containing the point wins.
        for (int i = 3; i >= 0; i--) {
            for (int j = 0; j < columnCount; j++) {
                int x0 = getCardX(j, i);
                int y0 = slotX2(j, i);
                // The hit box extends 16 pixels below the card height.
                if (x0 <= x && x <= x0 + cardWidth3 && y0 <= y && y <= y0 + cardHeight2 + 16) {
                    int code = tableau[i][j];
                    // Empty cells (code 0) and codes with bit 256 set are not hit targets.
                    if (code == 0 || (code & 256) != 0) {
                        continue;
                    }
                    hitColumn = j;
                    hitRow = i;
                    return true;
                }
            }
        }
        // The strip from stockY down, inside boardX of both edges of the 240-pixel width, counts
        // as a hit; it keeps the current cursor column and uses row 999 as its marker.
        if (boardX <= x && x <= 240 - boardX && stockY <= y) {
            hitColumn = cursorCol;
            hitRow = 999;
            return true;
        }
        return false;
    }

    private void restartRound() {
        if (needsRedraw) {
            // A restart while needsRedraw is set counts as a loss; losses is indexed by gameType,
            // so it must be long enough for every type.
            losses[gameType]++;
        }

        initBoard();
        // Game type 26 starts cursorCol4 at the rightmost column, all others at column 0.
        cursorCol4 = (gameType == 26) ? columnCount - 1 : 0;
        cursorRow2 = colCount - 1;
        configValueJ2 = 0;
        actionMode2 = 0;
        counters[0] = 0;
        drawStatusPanel();
        // state 103 is set before startNewGame; handleTouch ignores touches in any other state.
        state = 103;
        startNewGame();
    }

    private boolean handleTouch(int x, int y, boolean dragging) {
        if (!dragging) {
            return false;
        }
        // Cleared first so an earlier hit is not reused when this touch hits nothing.
        hitColumn = hitRow = -1;
        if (state != 103) {
            return false;
        }
        if (hitTestCell(x, y)) {
            cursorCol = hitColumn;
            cursorRow = hitRow;
            needRedraw = true;
        }
        // Returns true for any drag in state 103, even when no cell was hit.
        return true;
    }

    // 状態変数のリセット
    private void resetState2() {
        // counters must have at least three entries.
        counters[2] = 16384;
        score = 0;
        statusCode = 0;
        autoPlay7 = redraw = surfaceReady = autoPlay9 = false;
        drawPlaceholders(255, 0);
    }

    private void drawCenteredText(String text, int y) {
        int tw = measureText2(text);
        // Centers the text width plus 20 on the 240-pixel screen: a width of 100 starts at x 60.
        drawTextAt(text, (240 - (tw + 20)) / 2, y);
    }

    private void refreshSelection() {
        drawListPage(cursorY, bestScore, false);
    }

    // Draws the black top and bottom bars with their counters
    private void drawScreen2() {
        drawBackground();
        // The bars cover rows 0 to 18 and 221 to 239 of the 240-pixel screen.
        fillRect(0, 0, 240, 19, Color.rgb(0, 0, 0));
        fillRect(0, 221, 240, 19, Color.rgb(0, 0, 0));
        renderer.drawImage(backgroundImage, 4, 3);

        drawCenteredText2("" + cardsLeft, 64, 2);
        // moves is shown as two digits, capped at 99.
        drawCenteredText2(formatCounter(moves >= 99 ? 99 : moves, 2), 213, 223);

        renderer.drawImage(backgroundImage4, 196, 224);
    }

    /** The selected card: the card at the selection's source position (level2). */
    private int getStageValue() {
        return cardAtPosition(level2);
    }

    /**
     * Moves the selected card to the foundation that takes it. Only a column's last card, the
     * waste top or a stock slot card (40 + n) can go; it then leaves its place.
     */
    private void autoPlaceCard2() {
        selecting = false;
        int source = level2;
        int card = getStageValue();
        int depth = -1;
        if (source < 20) {
            depth = 0;
            while (depth + 1 < colCount && tableau[source][depth + 1] != 0) {
                depth++;
            }
            if (tableau[source][depth] != card) {
                return;
            }
        }
        if (card == 0 || (card & 0x100) != 0 || !tryPlaceOnFoundation(card, false)) {
            return;
        }
        if (source < 20) {
            tableau[source][depth] = 0;
            if (depth > 0) {
                tableau[source][depth - 1] &= ~0x100;
            }
        } else if (source >= 40) {
            stockCards[source - 40] = 0;
        } else if (source == 21) {
            int t = gameType;
            stockCards[t == 68 || t == 69 || t == 70 || 89 <= t && t <= 92 ? pageIndex - 1 : findStockIndex()] = 0;
            // the emptied waste entry is packed away by cleanupStack
            counters[1]++;
        }
        needsRedraw = true;
    }

    /**
     * From the stock slot given (40 + n), the nearest slot upward (forward) or downward whose card
     * is present and face up; the slot given when none is.
     */
    private int findFaceUp(int slot, boolean forward) {
        for (int s = slot; s >= 40 && s < 40 + stockSize; s += forward ? 1 : -1) {
            int card = stockCards[s - 40];
            if (card != 0 && (card & 0x100) == 0) {
                return s;
            }
        }
        return slot;
    }

    /** Columns spread evenly between the side margins (boardX). */
    private int getCardX(int col, int row) {
        int span = 240 - 2 * boardX - cardWidth3;
        return boardX + (columnCount > 1 ? col * span / (columnCount - 1) : 0);
    }
}
