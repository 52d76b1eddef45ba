package jp.ralrerel.card;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.DataOutputStream;

class AppHolder extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static GameRenderer gameEngine;
    private int wasteX;
    private int elapsedMillis;
    private int selectedSlot;
    private int lastKey;
    private int hitX;
    private int offsetX;
    private int stockSize;
    private boolean needsRedraw;
    private boolean bestChanged;
    private int bonusCount;
    private int offsetY;
    private int originX;
    private boolean canSwap;
    private boolean autoPlay;
    private int baseIndex;
    private int originY;
    private boolean checkOnly;
    private int tick;
    private boolean selecting;
    private boolean paused;
    private int columnSpacing;
    private boolean layoutReady;
    private int cardSpaceY;
    private boolean alignBottom;
    private boolean animating3;
    private boolean dragActive;
    private boolean dropping;
    private int columnCount;
    private int rowCount;
    private boolean confirmed2;
    private boolean allowSlot3;
    private int foundationX;
    private int dealIndex;
    private int foundationY;
    private boolean slotLayout;
    private int stageNumber;
    private int gameType;
    private int comboCount;
    private int cellWidth;
    private int cellHeight;
    private long startMillis;
    private boolean dirty;
    SpriteImage overlayImage;
    SpriteImage iconImage;
    private int cursorCol;
    private int cursorRow;
    private int baseX;
    private int selectedCol;
    private int baseY;
    private int selectedRow;
    private int actionType;
    private boolean blinking;
    private int actionSource;
    private int lastScore;
    private int cardIndex;
    private int handIndex;
    SpriteImage arrowImage;
    private int animFrame;
    private int prevX;
    private int bonusScore;
    private int prevY;
    private int activeMode;
    private int cursorCol2;
    private boolean showHints;
    private int cursorRow2;
    SpriteImage frameImage;
    private int cursorStep;
    private int frameCount;
    private int bonusStep;
    private int menuIndex;
    private boolean isDrawing;
    private SpriteImage boardSprite;
    private int pageIndex2;
    private int configValue;
    private int detailValue;
    private long lastTime;
    private int dragColumn;
    private int actionMode;
    private int hitColumn;
    private int level;
    private int activeColumn;
    private int frameTimer;
    private int hitRow;
    private int pageIndex;
    private int lifeLimit;
    private int drawPhase;
    private int cardWidth;
    private int stockCount;
    private boolean autoDeal;
    private int cardHeight;
    private int cardsDealt;
    private int bestScoreOffset;
    private int blinkCount;
    private int undoCount;
    private int borderWidth;
    private long startTime;
    private GameRenderer renderer;
    private int timer;
    private SpriteImage backgroundImage;
    private int boardColumns;
    private boolean dragging;
    private int previousState;
    private int boardRows;
    private boolean moving;
    private String message;
    private int stockX;
    private int cardsLeft;
    private String statusText;
    private int discardCount;
    private int boardPad;
    private SpriteImage backgroundOverlay;
    private int stockY;
    private int scoreTotal;
    private int bonusTotal;
    private boolean cleared;
    private String indent = "\u3000\u3000";
    SpriteImage backBuffer;
    private int counters[];
    private int columnFlags[];
    private int board[][];
    private int stockCards[];
    private int tableau[][];
    private int foundationTops[];
    private int foundationHand[][];
    private boolean faceDown[][];
    private int wins[];
    private int losses[];
    private int bestScores[];
    private int bestTimes[];
    private int bestHands[];
    private int cardIds[];
    private int cardCounts2[];
    private int cardSources[];
    private int cardAngles[];
    private int history[][];
    private final String helpItems[];
    private int state;
    private int cellIndex[][];
    private int chosenCards[];
    private int gridSizes[];
    private int slotValues[];
    private int averageX[];
    private int averageY[];
    private String title;
    private int samplesX[];
    private int samplesY[];
    private int ranks[];
    private String labels[];

    private void processInput(int key) {
        int returnCode;
        cleared = false;
        switch (key) {
        case 6:
            if (selectedSlot == 0) {
                cleared = true;
                for (int i = 0; i < 3; i++) {
                    averageX[i] = 0;
                    averageY[i] = 0;
                }
                saveConfig();
                // A reset zeroes and saves the averages but returns 0, so the screen stays in this
                // state instead of going back to previousState.
                returnCode = 0;
            } else if (selectedSlot >= 9) {
                // average the 3x3 samples per axis and clamp them to [-16, 16]
                averageX[0] = (samplesX[0] + samplesX[3] + samplesX[6]) / 3;
                // Each X average takes one column of the 3x3 samples (indices 0,3,6 and so on) and
                // each Y average takes one row (0,1,2 and so on). For example, X samples 10, 20
                // and 30 average to 20, and three samples of 60 average to 60, which is then
                // clamped to 16. Integer division truncates toward zero.
                averageY[0] = (samplesY[0] + samplesY[1] + samplesY[2]) / 3;
                averageX[1] = (samplesX[1] + samplesX[4] + samplesX[7]) / 3;
                averageY[1] = (samplesY[3] + samplesY[4] + samplesY[5]) / 3;
                averageX[2] = (samplesX[2] + samplesX[5] + samplesX[8]) / 3;
                averageY[2] = (samplesY[6] + samplesY[7] + samplesY[8]) / 3;
                for (int i = 0; i < 3; i++) {
                    averageX[i] = averageX[i] < 16 ? averageX[i] : 16;
                    averageY[i] = averageY[i] < 16 ? averageY[i] : 16;
                    averageX[i] = averageX[i] > -16 ? averageX[i] : -16;
                    averageY[i] = averageY[i] > -16 ? averageY[i] : -16;
                }
                saveConfig();
                returnCode = 1;
            } else {
                // Slots 1 to 8 ignore this key entirely: nothing is saved and the state is left as
                // it is.
                return;
            }
            break;
        case 7:
            returnCode = 1;
            break;
        default:
            returnCode = 0;
            break;
        }
        // Only a nonzero code leaves this screen. It restores previousState and redraws the menu
        // background and the two message lines.
        if (returnCode != 0) {
            state = previousState;
            clearFlags();
            drawPhase = 3;
            GameRenderer tempFourByTwo = new GameRenderer(backgroundImage);
            tempFourByTwo.drawImage(backgroundOverlay, 0, 0);
            gameEngine.resetState(3);
            drawMenuItem(1, message);
            drawMenuItem(2, statusText);
            drawButtons();
        }
    }

private void handleKeyInput(int keyCode) {
    switch (keyCode) {
        case 1:
            // 112 marks an empty cell
            if (board[cursorRow][cursorCol] == 112) {
                // This takes the top of the stock, so stockCount must be above 0 whenever an empty
                // cell can still be chosen.
                board[cursorRow][cursorCol] = stockCards[stockCount - 1];
                cardsDealt++;
                stockCount--;
                layoutCards();
                checkLines();
                // 25 placements fill the 5x5 board, so the game ends exactly when the last empty
                // cell is taken.
                if (cardsDealt == 25) {
                    endGame();
                }
            }
            return;
        case 6:
            // Switching state returns before dirty is set, as does a placement. Only cursor moves
            // ask for a redraw here.
            state = 104;
            return;
        case 2:
            // The cursor wraps on a 5x5 grid. Moving up from row 0 goes to row 4, and moving down
            // from row 4 goes to row 0.
            cursorRow = cursorRow > 0 ? cursorRow - 1 : 4;
            break;
        case 3:
            cursorRow = cursorRow < 4 ? cursorRow + 1 : 0;
            break;
        case 4:
            cursorCol = cursorCol > 0 ? cursorCol - 1 : 4;
            break;
        case 5:
            cursorCol = cursorCol < 4 ? cursorCol + 1 : 0;
            break;
        default:
            return;
    }

    dirty = true;
}

/**
 * The record layout is fixed. Each write takes a set position, so reordering, adding or removing
 * any field shifts every later field for whatever reads this file back.
 */
private void saveGame2() {
    DataOutputStream out = null;

    try {
        out = FileCache.beginWrite("0", 0);

        // header
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(4);
        out.writeByte(1);

        out.writeInt(comboCount);

        // The loop bounds are fixed, so every array written below must be at least this large (150
        // rows of 10 cells here) or the write fails partway.
        for (int x = 0; x < 150; x++) {
            for (int y = 0; y < 10; y++) {
                out.writeInt(cellIndex[x][y]);
            }
            out.writeInt(chosenCards[x]);
            out.writeInt(gridSizes[x]);
        }

        for (int i = 0; i < 150; i++) {
            out.writeInt(wins[i]);
            out.writeInt(losses[i]);
            out.writeInt(bestScores[i]);
            out.writeInt(bestTimes[i]);
            out.writeInt(bestHands[i]);
            out.writeInt(cardIds[i]);
            out.writeInt(cardCounts2[i]);
            out.writeInt(cardSources[i]);
            out.writeInt(cardAngles[i]);
        }

        out.writeInt(cursorCol);
        out.writeInt(cursorRow);
        out.writeInt(selectedCol);
        out.writeInt(selectedRow);

        out.writeInt(actionType);
        out.writeInt(actionSource);
        out.writeInt(cardIndex);
        out.writeInt(prevX);
        out.writeInt(prevY);

        out.writeInt(cursorCol2);
        out.writeInt(cursorRow2);
        out.writeInt(cursorStep);
        out.writeInt(actionMode);

        out.writeInt(configValue);
        out.writeInt(activeColumn);
        out.writeInt(pageIndex);
        out.writeInt(stockCount);
        out.writeInt(cardsDealt);
        out.writeInt(undoCount);
        out.writeInt(frameTimer);
        out.writeInt(lifeLimit);
        out.writeInt(bestScoreOffset);
        out.writeInt(blinkCount);

        out.writeInt(boardPad);
        out.writeInt(boardPad);
        out.writeInt(cardsLeft);

        out.writeInt(scoreTotal);
        out.writeInt(bonusTotal);
        out.writeInt(elapsedMillis);
        out.writeInt(discardCount);

        out.writeInt(boardPad);
        out.writeInt(boardPad);

        out.writeBoolean(needsRedraw);
        out.writeBoolean(canSwap);
        out.writeBoolean(layoutReady);
        out.writeBoolean(alignBottom);
        out.writeBoolean(selecting);
        out.writeBoolean(autoPlay);
        out.writeBoolean(bestChanged);
        out.writeBoolean(checkOnly);
        out.writeBoolean(confirmed2);
        out.writeBoolean(allowSlot3);
        out.writeBoolean(autoDeal);
        out.writeBoolean(dropping);

        // The board, the stock, the tableau and the foundations are stored as 16-bit shorts, so
        // any card value outside the short range is truncated in the file.
        for (int i = 0; i < 50; i++) {
            for (int j = 0; j < 16; j++) {
                out.writeShort((short) board[i][j]);
            }
        }

        for (int i = 0; i < 104; i++) {
            out.writeShort((short) stockCards[i]);
        }

        for (int i = 0; i < 50; i++) {
            for (int j = 0; j < 80; j++) {
                out.writeShort((short) tableau[i][j]);
            }
        }

        for (int i = 0; i < 4; i++) {
            out.writeShort((short) foundationTops[i]);
            out.writeShort((short) foundationHand[0][i]);
            out.writeShort((short) foundationHand[1][i]);
        }

        for (int i = 0; i < 20; i++) {
            out.writeInt(counters[i]);
        }

        for (int i = 0; i < 13; i++) {
            for (int j = 0; j < 13; j++) {
                out.writeBoolean(faceDown[i][j]);
            }
        }

        out.writeBoolean(paused);
        out.writeBoolean(dropping);
        out.writeBoolean(dropping);
        out.writeBoolean(dropping);
        out.writeBoolean(blinking);
        out.writeBoolean(animating3);
        out.writeBoolean(dropping);
        out.writeBoolean(dropping);
        out.writeBoolean(dropping);
        out.writeBoolean(dropping);
        out.writeBoolean(dropping);
        out.writeBoolean(dropping);

        out.writeInt(handIndex);
        out.writeInt(gameType);
        out.writeInt(cellWidth);
        out.writeInt(activeMode);
        out.writeInt(cellHeight);
        out.writeInt(baseIndex);
        out.writeInt(bonusCount);
        out.writeInt(tick);
        out.writeInt(animFrame);
        out.writeInt(bonusScore);

        for (int i = 0; i < 20; i++) {
            // writeUTF needs a non-null string, so all 20 labels must be set before saving.
            out.writeUTF(labels[i]);
        }

        out.close();
        FileCache.flushBuffer();
    } catch (Exception e) {
        try {
            out.close();
            FileCache.flushBuffer();
        } catch (Exception ignored) {
        }
    }
}

    private void initLayout() {
    	setCursorType(8);

        foundationX = 24;
        foundationY = 24;

        originX = 24;
        originY = 68;

        // columnSpacing is derived from cardWidth, so cardWidth must already be set when this
        // runs. A cardWidth of 40 gives a spacing of 44.
        columnSpacing = cardWidth + 4;
        cardSpaceY = 20;

        columnCount = 4;
        rowCount = 54;

        stockX = 190;
        stockY = 66;
        stockSize = 28;

        layoutReady = true;
    }
    
    
    private void resetGame4() {
        // Only the first 28 flags are cleared, which matches the 28 cards counted in cardsLeft
        // below.
        for (int i = 0; i < 4 * 7; i++) {
            columnFlags[i] = 0;
        }

        for (int x = 0; x < boardRows; x++) {
            for (int y = 0; y < boardColumns; y++) {
                // Every board cell gets the same value with bit 0x100 set.
                board[x][y] = movableCount(-1) | 0x100;
            }
        }

        cursorRow2 = 0;
        cursorStep = 0;
        cardsLeft = 28;

        dealIndex = 0;
        needsRedraw = false;
        dragging = false;
        moving = false;
        elapsedMillis = 0;

        scoreTotal = 0;

        resetTableau();
        // The start screen is drawn between beginDraw and endDraw so that it goes out as one
        // frame.
        renderer.beginFrame();
        drawStartScreen();
        renderer.endFrame();
    }
    
    
    private void redraw() {
        resetDragState(false);
    }
    
    
    
    private boolean selectCell(int x, int y, boolean pressed) {
        if (!pressed) {
            return false;
        }

        // Presses count only in state 103. A press that hits no column (-1) still returns true, so
        // the press is consumed without starting a drag.
        if (state != 103) {
            return false;
        }

        dragColumn = findColumnAt3(x, y);
        hitColumn = columnAt(x);
        hitRow = cardIndexAt(y);

        if (dragColumn != -1) {
            activeColumn = (dragColumn & 0x8000) != 0 ? (dragColumn | 0x8000) : dragColumn;
            dragActive = true;
        }

        return true;
    }
    
    
    private void drawStatusPanel() {
        GameRenderer previous = renderer;
        // Drawing is redirected into backBuffer through the shared renderer field, which is
        // restored at the end. Any early exit in between would leave renderer pointing at the back
        // buffer.
        GameRenderer panelRenderer = new GameRenderer(backBuffer);
        renderer = panelRenderer;

        drawBackground();

        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                int x = computeSlotX(col, row);
                int y = columnX6(row);
                drawCardImage(x, y, tableau[row][col]);
            }
        }

        int currentX = stockX;
        int currentY = stockY;
        // One back is drawn per 12 remaining cards, plus one. With stockCount 52 and pageIndex 4
        // this gives 48 / 12 + 1 = 5 backs. Once the stock is used up, a single empty marker
        // (0x70) is drawn instead.
        int pileCount = (stockCount - pageIndex) / 12 + 1;

        // stock pile: one card back per 12 cards left, each shifted up-left
        for (int i = 0; i < pileCount; i++) {
            int drawn = pageIndex < stockCount ? 256 : 0x70;
            drawCardImage(currentX, currentY, drawn);
            currentX = currentX - 1;
            currentY = currentY - 2;
        }

        String s;
        int labelX;
        if (gameType == 24) {
            // two open cards side by side
            drawCardImage(wasteX, stockY, pageIndex <= 0 ? 0x70 : stockCards[pageIndex - 1]);
            drawCardImage(wasteX + columnSpacing, stockY, pageIndex > 1 ? stockCards[pageIndex - 2] : 0x70);
            drawOutlinedText(counters[1] + "/" + getStageRank() + "\u56de\u76ee", wasteX + columnSpacing + cardWidth + 8,
                    stockY + cardHeight - 28, Color.rgb(226, 255, 162), Color.rgb(0, 0, 0));
            s = "\u5c71\u6b8b" + (stockCount - pageIndex);
            labelX = wasteX + columnSpacing;
        } else {
            drawCardImage(wasteX, stockY, pageIndex > 0 ? stockCards[pageIndex - 1] : 0x70);
            drawOutlinedText(counters[1] + "/" + getStageRank() + "\u56de\u76ee", wasteX + cardWidth + 8,
                    stockY + cardHeight - 28, Color.rgb(226, 255, 162), Color.rgb(0, 0, 0));
            s = "\u5c71\u6b8b" + (stockCount - pageIndex);
            labelX = wasteX;
        }
        drawGaugeLabel2(s, labelX + cardWidth + 8, stockY + cardHeight - 14);

        renderer = previous;
    }
    
    
    private void drawLabel(String text, int x, int y, boolean highlight) {
        // A highlighted label is drawn in pure white and a normal one in grey (170). Both get a
        // black shadow.
        int shade = highlight ? 255 : 170;
        int color = Color.rgb(shade, shade, shade);
        drawShadowText(text, x, y, color, Color.rgb(0, 0, 0));
    }
    
    private void drawButton(int slot, String label, int x, int y, int width, int height,
            boolean pressed) {
        if (label == null) {
            return;
        }

        if (isInputEnabled()) {
            AppHolder.gameEngine.setFontSize(10);
        }

        measureText(label);
        AppHolder.gameEngine.getFontSize();

        SpriteImage buttonImage = getPartImage(slot);

        int drawY;
        // With slotLayout on, slots 0 to 3 replace the passed x and y with fixed scaled offsets
        // from baseX and baseY, forming a top, bottom, left and right cluster.
        if (slotLayout) {
            if (slot == 0) {
                x = baseX + scaleValue(14) - offsetX;
                drawY = baseY + scaleValue(4) - offsetY;
            } else if (slot == 1) {
                x = baseX + scaleValue(14) - offsetX;
                drawY = baseY + scaleValue(51) - offsetY;
            } else if (slot == 2) {
                x = baseX + scaleValue(4) - offsetX;
                drawY = baseY + scaleValue(13) - offsetY;
            } else if (slot == 3) {
                x = baseX + scaleValue(51) - offsetX;
                drawY = baseY + scaleValue(13) - offsetY;
            } else {
                drawY = y;
            }
        } else {
            drawY = y;
        }

        if (buttonImage != null) {
            // upper half of the image is the normal state, lower half the pressed one
            int frame = pressed ? buttonImage.getHeight() / 2 : 0;
            AppHolder.gameEngine.drawRegion(buttonImage, x, drawY, 0,
                    frame, buttonImage.getWidth(), buttonImage.getHeight() / 2, getFrameDelay());
        } else {
            int topColor = pressed ? Color.rgb(102, 102, 102) : Color.rgb(51, 51, 51);
            drawSprite(x, drawY, width, height, topColor);
        }

        drawY++;

        // Slots 16 to 22 use a font 2 smaller and are drawn in grey without an outline. Their text
        // is placed from the original y, so the drawY++ above does not apply to them.
        if (slot >= 16 && slot <= 22) {
            AppHolder.gameEngine.setFontSize(AppHolder.gameEngine.getFontSize() - 2);
            measureText(label);
            AppHolder.gameEngine.getFontSize();
        }

        // getSlotWeight is a percentage of the current size. A 12-point font at 80 becomes 12 * 80
        // / 100 = 9, because integer division drops the .6.
        AppHolder.gameEngine.setFontSize(AppHolder.gameEngine.getFontSize() * getSlotWeight(slot) / 100);
        int labelWidth = measureText(label);
        int fontHeight = AppHolder.gameEngine.getFontSize();

        // shrink the font until the label fits the button
        int paddedWidth = labelWidth + 2;
        if (paddedWidth > width) {
            // The scale factor is width over padded width. A 60-pixel button with an 80-pixel
            // padded label turns a 12-point font into 9. Only one shrink pass is made.
            AppHolder.gameEngine.setFontSize(AppHolder.gameEngine.getFontSize() * width / paddedWidth);
            labelWidth = measureText(label);
            fontHeight = AppHolder.gameEngine.getFontSize();
        }

        if (label.indexOf("\n") >= 0) {
            int newlineIndex = label.indexOf("\n");
            // The height of the two lines is one font height plus the next line's font height plus
            // a 1-pixel gap, and the pair is centred vertically as a block.
            int textHeight = fontHeight + (AppHolder.gameEngine.getFontSize() + 1);
            String upperLine = label.substring(0, newlineIndex);
            String lowerLine = label.substring(newlineIndex + 1);

            if (slot >= 16 && slot <= 22) {
                int textX = x + (width - labelWidth) / 2;
                int textY = y + (height - textHeight) / 2;
                drawTextColored(upperLine, textX, textY + 0, Color.rgb(170, 170, 170));
                drawTextColored(lowerLine, textX, textY + AppHolder.gameEngine.getFontSize() + 0, Color.rgb(170, 170, 170));
            } else {
                int textX = x + (width - labelWidth) / 2;
                int textY = drawY + (height - textHeight) / 2;
                drawOutlinedText(upperLine, textX, textY - 1 + 0, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
                drawOutlinedText(lowerLine, textX, textY + AppHolder.gameEngine.getFontSize() + 0, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }
        } else {
            if (slot >= 16 && slot <= 22) {
                int textX = x + (width - labelWidth) / 2;
                int textY = y + (height - fontHeight) / 2;
                drawTextColored(label, textX, textY - 1 + 0, Color.rgb(170, 170, 170));
            } else {
                int textX = x + (width - labelWidth) / 2;
                int textY = drawY + (height - fontHeight) / 2;
                drawOutlinedText(label, textX, textY - 2 + 0, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
            }
        }

        // The font is put back to 12 so that text drawn after a button is not left at the scaled
        // size.
        AppHolder.gameEngine.setFontSize(12);
    }


    private void drawMenu2() {
        setMessage("", "\u623b\u308b");
        showMessage(helpItems, detailValue);
    }

    /** Drops every pending key press and release, so keys of the closed screen do not reach the next one. */
    private void clearFlags() {
        java.util.Arrays.fill(pressedKeys, false);
        java.util.Arrays.fill(releasedKeys, false);
    }

    /** The stock count label beside the stock, white with a black outline. */
    private void drawGaugeLabel2(String text, int x, int y) {
        drawOutlinedText(text, x, y, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
    }

    /** Draws the freshly dealt board: the background, then every cell, face-down cards as backs. */
    private void drawStartScreen() {
        drawBackground();
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardColumns; col++) {
                int card = board[row][col];
                drawCardImage(originX + col * columnSpacing, originY + row * cardSpaceY, (card & 0x100) != 0 ? 256 : card);
            }
        }
    }

    /** Where a drag starts: 0x8000 on the stock, the tableau column at x below originY, else -1. */
    private int findColumnAt3(int x, int y) {
        if (stockX <= x && x < stockX + cardWidth && stockY <= y && y < stockY + cardHeight) {
            return 0x8000;
        }
        if (y < originY) {
            return -1;
        }
        return columnAt(x);
    }

    /** Font size of a button label in percent: the two-line labels of buttons 16 to 22 are smaller. */
    private int getSlotWeight(int slot) {
        return 16 <= slot && slot <= 22 ? 80 : 100;
    }

    /**
     * Deals of the stock a pyramid game allows, the first one included: none again in type 22, one
     * redeal in 23, two in 24 and the double pyramids three.
     */
    private int getStageRank() {
        switch (gameType) {
            case 22:
                return 1;
            case 23:
                return 2;
            case 27:
            case 28:
                return 4;
            default:
                return 3;
        }
    }

    /** Clears the selection and puts the cursor on the first cell before a new deal is shown. */
    private void resetTableau() {
        actionType = -1;
        actionSource = -1;
        selectedCol = -1;
        selectedRow = -1;
        cursorCol = 0;
        cursorRow = 0;
    }
}
