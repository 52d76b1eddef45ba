package jp.ralrerel.card;
import android.graphics.Color;
import android.view.KeyCharacterMap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class AppHolder extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private boolean cursorHidden;
    private int selectedItem;
    private int stockOffsetX;
    private int stockSpacing;
    private int tableauX;
    private int moveCount;
    private int tableauY;
    private boolean soundEnabled;
    private float displayScale;
    private int viewHeight;
    private int columnStep;
    private boolean layoutReady;
    private boolean paused;
    private boolean touchDown;
    private boolean markCard;
    private boolean altLayoutA;
    private int columnGap;
    private boolean altLayoutB;
    private int columnCount;
    private int faceUpStep;
    private int faceDownStep;
    private int foundationX;
    private int foundationY;
    private int wasteAreaX;
    private int listEntryCount;
    private boolean initialized;
    private int wasteAreaY;
    private int gameType;
    private long lastFrameTime;
    private int cursorCol;
    SpriteImage listBackground;
    SpriteImage clearedMark;
    private boolean dragging;
    private int prevCursorX;
    SpriteImage newMark;
    SpriteImage playableMark;
    private int prevCursorY;
    private int wasteX;
    private int cursorX;
    private boolean dealing;
    private boolean showCursor;
    private int wasteY;
    SpriteImage iconImage;
    private int cursorY;
    private int scrollOffset;
    private int scrollMax;
    private int pageIndex;
    private boolean gameStarted;
    private SpriteImage cancelImage;
    private int touchX;
    private int wasteStep;
    private long startTime;
    private int drawCount;
    private long elapsedTime;
    private int layoutType;
    SpriteImage frameImage;
    private int touchY;
    private int drawnCount;
    private boolean hasMultiplePages;
    private int cardWidth;
    private int dealtCount;
    private boolean partialRedraw;
    private int cardHeight;
    private int slotCount;
    private boolean autoComplete;
    private int bonusScore;
    private boolean gameWon;
    private SpriteImage cardSheet;
    private boolean hintShown;
    private int hintCount;
    private int slotRowX;
    private SpriteImage overlayImage;
    private int slotRowY;
    private int slotStep;
    private int sceneId;
    private GameRenderer renderer;
    public int statusCode;
    private boolean cursorMoved;
    private SpriteImage titleImage;
    public int optionFlags;
    private SpriteImage resultImage;
    private int gridColumns;
    private int gridRows;
    private int frameCount;
    private int stockX;
    private int cardsLeft;
    private boolean highlightSelected;
    private boolean checkOnly;
    private int stockY;
    private volatile boolean running;
    private int[] cardSlots = new int[72];
    private int[][] dealHistory;
    int[] scoreTable;
    private int[] pileSizes;
    private int[] slotCards;
    private int[] cardUseCounts;
    private int[][] cellGrid;
    private int[][] tableau;
    private int[] foundationTops;
    private int[] recordScores;
    private int[] recordTimes;
    private int[][] savedGrid;
    final int[] entryOrder;
    int[][] entryStates;
    final String[][] entryLabels;
    final String[][] extraEntryLabels;
    private int screenMode;
    private int[][] optionValues;
    private int animationFrame;
    private boolean[] timerActive;
    private int[] timerDurations;
    private int[] timerRemaining;
    private boolean[] columnDirty;
    private boolean[] touchStates;
    int[] buttonMapping;

    // Sets the board layout parameters for the current game type.
    private void setupLayout() {
        // These two are reset first so groups that do not assign them get 24 and 1. columnCount
        // becomes 52 only for 62–64 and 78–80, and drawCount stays 1 for those groups.
        columnCount = 24;
        drawCount = 1;
        int type = gameType;
        int defaultDrawCount = 2;
        int areaY;
        int areaX;
        // Groups leave in three ways. Most set every field and return. 51–53 (plain break) and
        // 89–92 (break layout) fall to the shared tail below, which sets layoutType 2 with
        // foundations at 120,4. 62–63 and the fallback use break common, which sets layoutType 1
        // with foundationRowY.
        layout: switch (type) {
            case 48:
            case 49:
            case 50:
                {
                    setCursorType(4);
                    stockX = 4;
                    stockY = 20;
                    stockSpacing = 52;
                    wasteX = 38;
                    wasteY = 20;
                    int currentType = gameType;
                    // Type 49 deals three cards at a tighter 21-pixel spread, while 48 and 50 deal
                    // two at 25.
                    wasteStep = currentType == 49 ? 21 : 25;
                    drawCount = currentType == 49 ? 3 : 2;
                    tableauX = 4;
                    tableauY = 66;
                    columnGap = 8;
                    columnStep = 29;
                    faceDownStep = 4;
                    faceUpStep = 14;
                    foundationX = 119;
                    foundationY = 22;
                    areaX = 29;
                    wasteAreaX = areaX;
                    layoutType = 1;
                    layoutReady = true;
                    return;
                }
            case 51:
            case 52:
            case 53:
                setCursorType(2);
                stockX = 6;
                stockY = 23;
                stockSpacing = 104;
                wasteX = 31;
                wasteY = 23;
                wasteStep = 20;
                drawCount = 3;
                tableauX = 1;
                tableauY = 72;
                columnStep = 24;
                faceDownStep = 3;
                faceUpStep = 12;
                columnGap = 10;
                break;
            // Any type not matched by a nested switch, including 45 and unknown values, ends in
            // the fallback group at the innermost default.
            default:
                {
                    int foundationRowY;
                    common: switch (type) {
                        case 62:
                        case 63:
                            setCursorType(8);
                            tableauX = 4;
                            tableauY = 56;
                            columnGap = 7;
                            columnStep = 34;
                            columnCount = 52;
                            faceDownStep = 4;
                            faceUpStep = 15;
                            foundationX = 106;
                            foundationRowY = 12;
                            break;
                        case 64:
                            setCursorType(3);
                            stockX = 4;
                            stockY = 24;
                            stockOffsetX = 16;
                            stockSpacing = 7;
                            tableauX = 4;
                            tableauY = 68;
                            columnGap = 9;
                            areaX = 26;
                            columnStep = 26;
                            columnCount = 52;
                            faceDownStep = 4;
                            faceUpStep = 15;
                            foundationX = 134;
                            foundationY = 24;
                            wasteAreaX = areaX;
                            layoutType = 1;
                            layoutReady = true;
                            return;
                        default:
                            // 68–70 use layoutType 2 like the shared tail, but return early with
                            // their own foundation position and a waste area at 26,0.
                            switch (type) {
                                case 68:
                                case 69:
                                case 70:
                                    setCursorType(2);
                                    stockX = 6;
                                    stockY = 23;
                                    stockSpacing = 104;
                                    wasteX = 36;
                                    wasteY = 23;
                                    wasteStep = 21;
                                    drawCount = 1;
                                    tableauX = 1;
                                    tableauY = 98;
                                    columnStep = 24;
                                    faceDownStep = 3;
                                    faceUpStep = 12;
                                    columnGap = 10;
                                    foundationX = 19;
                                    foundationY = 60;
                                    wasteAreaX = 26;
                                    areaY = 0;
                                    wasteAreaY = areaY;
                                    layoutType = 2;
                                    layoutReady = true;
                                    return;
                                default:
                                    switch (type) {
                                        case 78:
                                        case 79:
                                        case 80:
                                            setCursorType(8);
                                            // This group sets no waste or foundation position and
                                            // no layoutType, so those keep whatever an earlier
                                            // call left.
                                            stockSpacing = 52;
                                            tableauX = 4;
                                            tableauY = 24;
                                            columnGap = 7;
                                            columnStep = 34;
                                            columnCount = 52;
                                            faceDownStep = 4;
                                            faceUpStep = 15;
                                            layoutReady = true;
                                            return;
                                        default:
                                            switch (type) {
                                                case 89:
                                                case 90:
                                                case 91:
                                                case 92:
                                                    setCursorType(2);
                                                    stockX = 6;
                                                    stockY = 23;
                                                    stockSpacing = 104;
                                                    wasteX = 34;
                                                    wasteY = 23;
                                                    wasteStep = 20;
                                                    drawCount = 1;
                                                    tableauX = 10;
                                                    tableauY = 72;
                                                    columnStep = 28;
                                                    faceDownStep = 3;
                                                    faceUpStep = 12;
                                                    columnGap = 8;
                                                    break layout;
                                                default:
                                                    {
                                                        setCursorType(8);
                                                        stockX = 4;
                                                        stockY = 20;
                                                        stockSpacing = 52;
                                                        wasteX = 38;
                                                        wasteY = 20;
                                                        int currentType = gameType;
                                                        // Type 45 deals three cards with a 16-pixel spread,
                                                        // and every other type reaching here deals
                                                        // defaultDrawCount (2) at 25.
                                                        wasteStep = currentType == 45 ? 16 : 25;
                                                        drawCount = currentType == 45 ? 3 : defaultDrawCount;
                                                        tableauX = 4;
                                                        tableauY = 66;
                                                        columnGap = 7;
                                                        columnStep = 34;
                                                        faceDownStep = 4;
                                                        faceUpStep = 15;
                                                        foundationX = 106;
                                                        foundationRowY = 22;
                                                        break common;
                                                    }
                                            }
                                    }
                            }
                    }
                    // Both paths into this point (62–63 and the fallback) have assigned
                    // foundationRowY.
                    foundationY = foundationRowY;
                    wasteAreaX = 34;
                    layoutType = 1;
                    layoutReady = true;
                    return;
                }
        }
        // Shared tail for 51–53 and 89–92.
        foundationX = 120;
        foundationY = 4;
        wasteAreaX = 26;
        areaY = 32;
        wasteAreaY = areaY;
        layoutType = 2;
        layoutReady = true;
    }

    private void startTimer(int index) {
        // This arms the timer and restarts it from its full duration, even if it is already
        // running.
        timerActive[index] = true;
        timerRemaining[index] = timerDurations[index];
    }

    private void drawPlainPanel(int x, int y, int width, int height, int color) {
        drawPanel(x, y, width, height, color, 0);
    }

    /**
     * Only presses count, and only on screen 103. There the touch is consumed even when
     * touchStates[0] is off.
     */
    private boolean handleListTouch(int x, int y, boolean pressed) {
        if (!pressed) {
            return false;
        }
        if (screenMode != 103) {
            return false;
        }
        if (touchStates[0]) {
            handleTouch(x, y, pressed);
            showCursor = true;
        }
        return true;
    }

    // Keeps moving the top cards of the columns to the foundations until nothing more moves.
    private void autoMoveToFoundations() {
        int moved;
        do {
            moved = 0;
            for (int column = 0; column < columnCount; column++) {
                if (columnSize(column) > 0) {
                    int card = tableau[column][columnSize(column) - 1];
                    // An ace goes straight to the slot of its suit, whatever that slot held. The
                    // suit nibble must be 1 to 4 or the index falls outside the array.
                    if ((card & 0xf) == 1) {
                        foundationTops[((card & 0xf0) >> 4) - 1] = card;
                        tableau[column][columnSize(column) - 1] = 0;
                        cardsLeft--;
                        // Each move waits 100 ms and redraws the whole board on the calling
                        // thread, so the cascade is animated and blocks until it ends.
                        sleepQuietly(100);
                        renderer.beginFrame();
                        partialRedraw = false;
                        drawAllCards();
                        drawBoard();
                        renderer.endFrame();
                        refreshCounts();
                        moved = 1;
                    } else {
                        // All four slots are tested, but the suit bits in card mean tops[suit] + 1
                        // can equal it only in its own suit with the rank one lower. For example,
                        // a top of 0x24 accepts 0x25. So at most one card leaves a column per
                        // pass.
                        for (int suit = 0; suit < 4; suit++) {
                            int[] tops = foundationTops;
                            if (tops[suit] + 1 == card) {
                                tops[suit] = card;
                                tableau[column][columnSize(column) - 1] = 0;
                                cardsLeft--;
                                sleepQuietly(100);
                                renderer.beginFrame();
                                partialRedraw = false;
                                drawAllCards();
                                drawBoard();
                                renderer.endFrame();
                                refreshCounts();
                                moved = 1;
                            }
                        }
                    }
                }
            }
        } while (moved != 0);
        // Completion is checked once, after the cascade settles.
        if (isAllThirteen()) {
            finishRound();
        }
    }

    private void drawCenteredOutlinedText(String text, int y, int foreground, int background) {
        // Text is centred on a 240-pixel-wide screen, so text 100 pixels wide starts at x 70.
        drawOutlinedText(text, (240 - measureText(text)) / 2, y, foreground, background);
    }

    /** A framed box (the panel look) at x, y, width by height. */
    private void drawFrame(int x, int y, int width, int height) {
        drawPanel(x, y, width, height);
    }

    private void drawSlotRow() {
        int startX = this.slotRowX;
        // The frame starts 4 pixels left of the first slot. With slotRowX 10 and cardWidth 24, its
        // width is 240 − 20 − 8 + 24 = 236.
        drawFrame(startX - 4, slotRowY - 4, 240 - startX * 2 - 8 + cardWidth, cardHeight + 28);
        int x = this.slotRowX;
        // All seven slots are drawn regardless of slotCount.
        for (int slot = 0; slot < 7; slot++) {
            drawCard(x, slotRowY, slotCards[slot]);
            if (isPlayable(slotCards[slot])) {
                renderer.drawImage(playableMark, x + 9, slotRowY + cardHeight + 6);
            }
            x += slotStep;
        }
        int emptyX = this.slotRowX;
        // Only the first slotCount slots get the empty placeholder where they hold 0.
        for (int slot = 0; slot < slotCount; slot++) {
            if (slotCards[slot] == 0) {
                drawCard(emptyX, slotRowY, 112);
            }
            emptyX += slotStep;
        }
        // The cursor box sits one pixel outside the card at cursorCol, and is drawn only while the
        // cursor is shown and not hidden.
        int cursorLeft = this.slotRowX + cursorCol * slotStep;
        if (showCursor && !cursorHidden) {
            drawDiagonalStrip(cursorLeft - 1, slotRowY - 1, cardWidth + 1, cardHeight + 1, Color.rgb(255, 255, 0), 3);
        }
    }

    private void drawListPage(int cursorRow, int page, boolean primary) {
        this.renderer.drawImage(listBackground, 0, 0);
        // There are five entries per page, so six or more items need a second page.
        hasMultiplePages = getItemCount(primary) >= 6;
        drawTextBox(getPageLines(page, primary), 14, 52 - scaleFor(46), cursorRow, 212);
        setPageItemCount(getPageItemCount(page, primary));
        int index = page * 5;
        int cursorIndex = cursorRow + index;
        // The standard layout centres the page number and info text and shows the credit line. The
        // alternative layouts put both at y 162 without it.
        if (!altLayoutA && !altLayoutB) {
            drawCenteredLabel("(C)Example Studio Ver.2.8", 226, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            // The page count rounds up, so 11 items gives (10 / 5) + 1 = 3.
            drawCenteredText(page + 1 + "/" + ((getItemCount(primary) - 1) / 5 + 1), 24);
            // Info text appears only while the cursor is on a regular entry, not on an extra one.
            if (cursorIndex < listEntryCount) {
                drawCenteredText(buildInfoText(getEntryIndex(cursorIndex), ""), 146);
            }
        } else {
            drawText(page + 1 + "/" + ((getItemCount(primary) - 1) / 5 + 1), 176, 162);
            if (cursorIndex < listEntryCount) {
                drawText(buildInfoText(getEntryIndex(cursorIndex), ""), 18, 162);
            }
        }
        for (int row = 0; row < 5; row++) {
            int y = getLineHeight() * row + 59 - scaleFor(46);
            int x;
            GameRenderer target;
            SpriteImage mark;
            // Indices past listEntryCount are extra entries. Only the first 10 of them get the new
            // mark, and only on rows the page actually holds.
            if (index >= listEntryCount && row < getPageItemCount(page, primary)) {
                int entryCount = listEntryCount;
                if (index - entryCount < 10) {
                    x = measureText(extraEntryLabels[index - entryCount][0]) + 44;
                    target = this.renderer;
                    mark = this.newMark;
                    target.drawImage(mark, x, y + scaleFor(6));
                }
            } else if (index < listEntryCount) {
                int[][] states = entryStates;
                int entry = entryOrder[index];
                // Regular entries are looked up through entryOrder. The cleared mark appears when
                // the first state is 1, 44 pixels past the label's width.
                if (states[entry][0] == 1) {
                    x = measureText(entryLabels[entry][0]) + 44;
                    target = this.renderer;
                    mark = clearedMark;
                    target.drawImage(mark, x, y + scaleFor(6));
                }
            }
            index++;
        }
    }

    private void redraw() {
        // There are three modes in priority order: status bar only, cursor move only, then full
        // redraw. Each flag is one-shot, and a pending cursorMoved survives a partial redraw and
        // is handled on the next call.
        if (partialRedraw) {
            partialRedraw = false;
            drawStatusBar();
            return;
        }
        if (cursorMoved) {
            cursorMoved = false;
            drawCursor(prevCursorX, prevCursorY, false);
            drawCursor(cursorX, this.cursorY, true);
            // The drawn position is remembered so the next move erases exactly that cursor.
            prevCursorX = cursorX;
            prevCursorY = this.cursorY;
            return;
        }
        clearScreen();
        drawStatusBar();
        drawBackground();
        for (int row = 0; row < gridRows; row++) {
            for (int column = 0; column < gridColumns; column++) {
                drawCell(column, row);
            }
        }
        drawOverlay();
        if (!cursorHidden) {
            drawCursor(cursorX, this.cursorY, true);
        }
    }

    private void drawFoundationCounts() {
        int x = foundationX;
        int y = foundationY - 18;
        for (int slot = 0; slot < 4; slot++) {
            int textX = x + 11;
            int value = slotCards[slot];
            String text;
            int foreground;
            int background;
            // −1 marks a finished slot, which shows a fixed label 9 pixels further left instead of
            // a number.
            if (value == -1) {
                textX -= 9;
                text = "\u5b8c\u4e86";
                foreground = Color.rgb(255, 255, 255);
                background = Color.rgb(0, 0, 0);
            } else {
                // Numbers shift 1 pixel left, and 3 more for two digits, to stay centred over the
                // card. The backing strip is cleared only for numbers.
                textX--;
                if (value >= 10) {
                    textX -= 3;
                }
                fillRect(x, y - 2, cardWidth, 16, Color.rgb(0, 68, 0));
                text = "" + slotCards[slot];
                foreground = Color.rgb(255, 255, 255);
                background = Color.rgb(0, 0, 0);
            }
            drawShadowText(text, textX, y, foreground, background);
            x += columnStep;
        }
        int columnX = 168;
        int step;
        // These are four ladders at x 168, 185, 202 and 219. Ladder k (step k = 1..4) lists 12
        // ranks from y 178 upward. Each rank is the previous plus k taken mod 13, with 0 shown as
        // 13, starting at 2k. For step 2 this gives 4, 6, 8, 10, 12, 1, 3, 5, 7, 9, 11, 13.
        for (int slot = 0; slot < 4; slot = step) {
            fillRect(columnX, 20, 16, 172, Color.rgb(0, 68, 0));
            step = slot + 1;
            int rank = step * 2;
            int reached = 0;
            int rowY = 178;
            for (int row = 0; row < 12; row++) {
                int number = rank - rank / 13 * 13;
                if (number == 0) {
                    number = 13;
                }
                int numberX = columnX + 5;
                if (number >= 10) {
                    numberX -= 3;
                }
                // Rows below the slot's current value are grey, the matching row is yellow, and
                // rows above it are white.
                int color = reached != 0 ? Color.rgb(255, 255, 255) : Color.rgb(153, 153, 153);
                if (slotCards[slot] == number) {
                    color = Color.rgb(255, 255, 0);
                    reached = 1;
                }
                drawShadowText("" + number, numberX, rowY, color, Color.rgb(0, 0, 0));
                rank = number + step;
                rowY -= 14;
            }
            columnX += 17;
        }
    }

    private void drawColumn(int column, boolean highlight) {
        int x = tableauX + columnStep * column;
        int y = tableauY;
        // An empty column shows the placeholder card 112, except in game 81 where it is left
        // blank.
        if (gameType != 81 && tableau[column][0] == 0) {
            drawCard(x, y, 112);
            return;
        }
        // Cards run until the first 0. A column holding columnCount cards has no terminator and
        // stops at the bound.
        for (int position = 0; position < columnCount; position++) {
            int card = tableau[column][position];
            if (card == 0) {
                break;
            }
            // markCard and highlightSelected hold only for one drawCard call and are cleared right
            // after it. The highlighted card never carries the mark.
            if (isMarkedCard(card)) {
                markCard = true;
            }
            if (highlight && position == lastCardIndex(column)) {
                highlightSelected = true;
                markCard = false;
            }
            drawCard(x, y, tableau[column][position]);
            highlightSelected = false;
            markCard = false;
            y += getCardStep(column);
        }
    }

    private void selectItem(int index, int mode) {
        updateSelection(index, true, mode);
    }

    private int countGridCards() {
        int count = 0;
        for (int row = 0; row < gridRows; row++) {
            for (int column = 0; column < gridColumns; column++) {
                // cellGrid is indexed [row][column], and any nonzero cell counts as a card.
                if (cellGrid[row][column] != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    private String getDisplayOptionLabel() {
        // Bit 0x1000 of optionFlags picks between the two labels.
        return (optionFlags & 0x1000) != 0 ? "\u8868\u793a\u7121\u3057" : "\u6709\u308a";
    }

    // Maps an Android key code to a game button code, or -1 if it is not used.
    private int mapKeyCode(int keyCode) {
        int buttonCode = 24;
        // Volume keys (24, 25) always return −1, even over custom mappings, so the game never
        // takes them.
        if (keyCode != 24 && keyCode != 25) {
            // A custom mapping overrides every other rule below.
            int mapped = mapCustomKey(keyCode);
            if (mapped != -1) {
                return mapped;
            }
            // When the device has a Start button (108), Back (4) gives 1. Otherwise Back falls to
            // the 2, 4, 27 rule further down and gives 7.
            if (KeyCharacterMap.deviceHasKey(108) && keyCode == 4) {
                return 1;
            }
            // Gamepad A, B, X and Y take their codes from buttonMapping, and mapped is returned
            // only through the matching case further down.
            switch (keyCode) {
                case 96:
                    mapped = buttonMapping[0];
                    break;
                case 97:
                    mapped = buttonMapping[1];
                    break;
                case 99:
                    mapped = buttonMapping[2];
                    break;
                case 100:
                    mapped = buttonMapping[3];
                    break;
                default:
                    break;
            }
            // Fixed codes follow for soft keys and letters. Soft left gives 6; soft right, Back
            // and camera give 7. I, J, K/L and M act like D-pad up, left, right and down (2, 4, 5,
            // 3). Q and P act like left and right, and Space and Enter like D-pad center (1).
            if (keyCode != 1) {
                if (keyCode != 2 && keyCode != 4 && keyCode != 27) {
                    if (keyCode != 32) {
                        if (keyCode != 34) {
                            if (keyCode != 47) {
                                if (keyCode != 50) {
                                    if (keyCode != 52) {
                                        if (keyCode != 54) {
                                            if (keyCode != 62) {
                                                if (keyCode != 82 && keyCode != 29) {
                                                    if (keyCode != 30) {
                                                        if (keyCode != 44) {
                                                            if (keyCode != 45) {
                                                                if (keyCode != 65) {
                                                                    if (keyCode != 66) {
                                                                        // Digits 0–9 (7–16) map to 8–17, star to 18 and
                                                                        // pound to 19. D-pad down (20) leaves the switch and
                                                                        // returns 3 below.
                                                                        switch (keyCode) {
                                                                            case 7:
                                                                                return 8;
                                                                            case 8:
                                                                                return 9;
                                                                            case 9:
                                                                                return 10;
                                                                            case 10:
                                                                                return 11;
                                                                            case 11:
                                                                                return 12;
                                                                            case 12:
                                                                                return 13;
                                                                            case 13:
                                                                                return 14;
                                                                            case 14:
                                                                                return 15;
                                                                            case 15:
                                                                                return 16;
                                                                            case 16:
                                                                                return 17;
                                                                            case 17:
                                                                                return 18;
                                                                            case 18:
                                                                                return 19;
                                                                            case 19:
                                                                                return 2;
                                                                            case 20:
                                                                                break;
                                                                            case 21:
                                                                                return 4;
                                                                            case 22:
                                                                                return 5;
                                                                            case 23:
                                                                                return 1;
                                                                            default:
                                                                                switch (keyCode) {
                                                                                    case 37:
                                                                                        return 2;
                                                                                    case 38:
                                                                                        return 4;
                                                                                    case 39:
                                                                                    case 40:
                                                                                        return 5;
                                                                                    case 41:
                                                                                        return 3;
                                                                                    default:
                                                                                        switch (keyCode) {
                                                                                            case 94:
                                                                                                return 6;
                                                                                            case 95:
                                                                                                return 7;
                                                                                            case 96:
                                                                                            case 97:
                                                                                            case 99:
                                                                                            case 100:
                                                                                                return mapped;
                                                                                            case 98:
                                                                                            case 104:
                                                                                                return 22;
                                                                                            case 101:
                                                                                            case 105:
                                                                                                return 23;
                                                                                            case 102:
                                                                                                return 20;
                                                                                            case 103:
                                                                                                return 21;
                                                                                            case 106:
                                                                                                return buttonCode;
                                                                                            case 107:
                                                                                                return 25;
                                                                                            case 108:
                                                                                                // Start gives 19 and Select 18, the same codes as
                                                                                                // pound and star.
                                                                                                return 19;
                                                                                            case 109:
                                                                                                return 18;
                                                                                            default:
                                                                                                switch (keyCode) {
                                                                                                case 131:
                                                                                                case 133:
                                                                                                return 6;
                                                                                                case 132:
                                                                                                case 134:
                                                                                                return 7;
                                                                                                default:
                                                                                                return -1;
                                                                                                }
                                                                                        }
                                                                                }
                                                                        }
                                                                        return 3;
                                                                    }
                                                                    return 1;
                                                                }
                                                                return 6;
                                                            }
                                                            return 4;
                                                        }
                                                        return 5;
                                                    }
                                                    return 19;
                                                }
                                                return 6;
                                            }
                                            return 1;
                                        }
                                        return 22;
                                    }
                                    return 23;
                                }
                                return 18;
                            }
                            return 7;
                        }
                        return 21;
                    }
                    return 20;
                }
                return 7;
            }
            return 6;
        }
        return -1;
    }

    private String getOptionText(int option, int choice) {
        return formatOption(option, optionValues[option][choice]);
    }

    // Picks a random card that has not been used too often yet.
    private int drawRandomCard(int unused) {
        // The first 26 draws allow each card once, and later draws allow a second copy. For
        // example, draw 27 may repeat a card already used once.
        int maxUses = drawnCount < 26 ? 1 : 2;
        int card;
        // markCardUsed runs on every attempt, rejected ones included. The loop ends only when a
        // card under the limit comes up.
        do {
            card = randomBelow(52);
            markCardUsed(card);
        } while (cardUseCounts[card] >= maxUses);
        drawnCount++;
        return card;
    }

    private void refillDeck(boolean primary) {
        // The primary deck uses pile 0, otherwise pile 1.
        int pile = !primary ? 1 : 0;
        int index = 0;
        // Existing cards move up 26 places so the new batch goes in at the front. The row must
        // hold pileSizes[pile] + 26 entries.
        for (int position = 0; position < pileSizes[pile]; position++) {
            int[] cards = tableau[pile];
            cards[position + 26] = cards[position];
        }
        // Use counts are cleared so the new batch starts with fresh limits.
        for (int card = 0; card < 52; card++) {
            cardUseCounts[card] = 0;
        }
        int previousRank = -1;
        // Each new card is dealt knowing the rank of the one before it; the first gets −1.
        for (; index < 26; index++) {
            tableau[pile][index] = nextDealCard(primary, previousRank);
            previousRank = tableau[pile][index] & 0xf;
        }
        pileSizes[pile] += 22;
    }

    // Moves the card to its foundation if it fits; with checkOnly set it only tests.
    private boolean tryMoveToFoundation(int column, int row, boolean fromTableau) {
        int card;
        // tableau is read as [row][column] here, with row as the first index.
        if (fromTableau) {
            card = tableau[row][column];
        } else if (checkOnly) {
            card = cellGrid[row][column];
        } else if (countColumn(column) > 0) {
            card = cellGrid[countColumn(column) - 1][column];
        } else {
            card = 0;
        }
        if (card == 0) {
            return false;
        }
        boolean fits;
        // Aces always fit. With checkOnly set nothing is written, so the call only tests.
        if ((card & 0xf) == 1) {
            if (!checkOnly) {
                foundationTops[((card & 0xf0) >> 4) - 1] = card;
            }
            fits = true;
        } else {
            int[] tops = foundationTops;
            int suit = ((card & 0xf0) >> 4) - 1;
            if (tops[suit] + 1 != card) {
                fits = false;
            } else {
                if (!checkOnly) {
                    tops[suit] = card;
                }
                fits = true;
            }
        }
        // Removal from the source and the count refresh happen only after the foundation was
        // updated, and never in check mode.
        if (fits && !checkOnly) {
            if (fromTableau) {
                tableau[row][column] = 0;
            } else {
                cellGrid[countColumn(column) - 1][column] = 0;
            }
            refreshCounts();
        }
        return fits;
    }

    /** The result mark over a finished board. */
    private void drawOverlay() {
        if (gameWon) {
            renderer.drawImage(resultImage, 38, 100);
        }
    }

    /** Display text of an option value. */
    private String formatOption(int option, int value) {
        return String.valueOf(value);
    }

    private int getEntryIndex(int index) {
        return entryOrder[index];
    }

    /** Regular entries, followed by the extra ones in the primary list. */
    private int getItemCount(boolean primary) {
        return listEntryCount + (primary ? extraEntryLabels.length : 0);
    }

    /** Rows on a page of five. */
    private int getPageItemCount(int page, boolean primary) {
        int count = getItemCount(primary) - page * 5;
        return count < 5 ? count : 5;
    }

    private String[] getPageLines(int page, boolean primary) {
        String[] lines = new String[getPageItemCount(page, primary)];
        for (int row = 0; row < lines.length; row++) {
            int index = page * 5 + row;
            lines[row] = index < listEntryCount ? entryLabels[entryOrder[index]][0] : extraEntryLabels[index - listEntryCount][0];
        }
        return lines;
    }

    /** The cursor may not go below the last row of the page. */
    private void setPageItemCount(int count) {
        scrollMax = count;
    }

    private int getLineHeight() {
        return 18 + scaleFor(10);
    }

    /** A card that can go to its foundation now. */
    private boolean isPlayable(int card) {
        if (card == 0 || (card & 0x100) != 0) {
            return false;
        }
        int suit = ((card & 0xf0) >> 4) - 1;
        if ((card & 0xf) == 1) {
            return suit >= 0 && suit < 4;
        }
        return suit >= 0 && suit < 4 && foundationTops[suit] + 1 == card;
    }

    /** With the hint on, cards that can go to a foundation are marked. */
    private boolean isMarkedCard(int card) {
        return hintShown && isPlayable(card);
    }

    /** The player's gamepad button settings, -1 for a key they do not cover. */
    private int mapCustomKey(int keyCode) {
        switch (keyCode) {
            case 96:
                return buttonMapping[0];
            case 97:
                return buttonMapping[1];
            case 99:
                return buttonMapping[2];
            case 100:
                return buttonMapping[3];
            default:
                return -1;
        }
    }

    private void markCardUsed(int card) {
        cardUseCounts[card]++;
    }

    /** Next card of a refill, drawn again once when it repeats the rank before it. */
    private int nextDealCard(boolean primary, int previousRank) {
        int card = cardCode(drawRandomCard(0));
        if ((card & 0xf) == previousRank) {
            card = cardCode(drawRandomCard(0));
        }
        return card;
    }

    /** Step between the cards of a column, squeezed so the column ends above the bottom bar. */
    private int getCardStep(int column) {
        int count = columnSize(column);
        int step = faceUpStep;
        if (count > 1 && tableauY + (count - 1) * step + cardHeight > 236) {
            step = (236 - tableauY - cardHeight) / (count - 1);
        }
        return step;
    }
}
