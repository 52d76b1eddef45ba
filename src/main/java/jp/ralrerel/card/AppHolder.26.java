package jp.ralrerel.card;
import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.DataInputStream;
import java.util.Random;

/**
 * Cards are ints: the low 4 bits hold the rank 1 to 13, bits 4 to 7 hold the suit starting at 1,
 * bit 0x100 marks a face-down card and 0 marks an empty slot. For example, 0x1D is a king of suit
 * 1.
 */
class AppHolder extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    static Context appContext;
    private int elapsedMillis;
    private byte animState;
    private int lastScore;
    private byte buttonState;
    private int fpsCount;
    private boolean allowUndo;
    private int originX;
    private int cursorIndex;
    private int originY;
    private boolean checkOnly;
    private boolean selecting;
    private boolean paused;
    private float scale;
    private int columnSpacing;
    private boolean layoutReady;
    private boolean fastMode;
    private int cardGapX;
    private boolean alignBottom;
    private boolean animating3;
    private boolean flagJ2;
    private boolean highlight;
    private int columnCount;
    private int rowCount;
    private boolean repaintNeeded;
    private boolean done;
    private int bottomMargin;
    private boolean cancelled;
    private boolean needsRedraw;
    private int blinkPhase;
    private int gameType;
    private int comboCount;
    private int cursorType;
    private int cellHeight;
    private long startMillis;
    private int cellHeight2;
    private int cursorCol;
    private int cursorCol3;
    SpriteImage cardBg;
    private int cursorRow;
    private int cursorRow2;
    Random random;
    private int cursorY;
    private int actionType;
    private int bestScore;
    private int actionSource;
    private boolean hintOn;
    private int dragging3;
    private int cardIndex;
    private int firstSlot;
    private int dealCount;
    SpriteImage cardBack;
    private int dealOffset;
    SpriteImage arrowImage;
    private int activeColumn;
    SpriteImage numberImage;
    private boolean exitPending;
    private boolean showCursor;
    SpriteImage iconImage;
    private int hitRow;
    private int undoCount;
    private int selectedSlot;
    private int blinkCount;
    private boolean animating6;
    private SpriteImage maskImage;
    private int lastKey;
    SpriteImage buttonImage;
    private long hintTimeMillis;
    SpriteImage backImage2;
    SpriteImage frame;
    private int animStep;
    private int animWaitFrames;
    private int pageIndex;
    private int cardWidth;
    private int stockCount;
    private boolean autoPlay7;
    private boolean hasPendingMove;
    private int cardHeight;
    private int cardWidth4;
    private boolean confirmed3;
    private int originY2;
    private int curY;
    private boolean autoPlay4;
    private String statusText;
    private long startTime2;
    private float speedFactor;
    private SpriteImage suitImage;
    private boolean paused2;
    private int score;
    private int baseHeight;
    private int offsetY2;
    private boolean redraw;
    private boolean needsRedraw2;
    private int statusCode;
    private int cardSpaceY;
    private long startTime5;
    private GameRenderer gameRenderer;
    private boolean gameOver5x;
    public int flags2;
    private int colCount2;
    private byte dragAlpha;
    private boolean highlightCard;
    private String statusText2;
    private int discardCount;
    private SpriteImage numberImageR;
    private int cellWidth;
    private byte difficulty;
    private boolean inMenu;
    private byte dragAlphaF;
    SpriteImage backBuffer;
    private int[] counters;
    private int[] deckCounts;
    private int[][] board;
    private int[] stockCards;
    private int[][] tableau;
    private int[] foundationTops;
    private int[] bestHands;
    private int[][] cellFlags3;
    final int[] cardCodes;
    final int[][] cardMatrix;
    final String[][] extraCardLabels;
    private int state;
    private int[][] rankingTable;
    private int[] chosenCards;
    private int[] gridCards;
    private SurfaceHolder surfaceHolder;

    /**
     * This removes a finished king-to-ace run of one suit. The 13 cards from countStackCards(col)
     * - 13 upward must all be face up, start with a king and drop one rank at a time in that
     * king's suit. Anything else leaves the column unchanged.
     */
    private void removeCompletedRun(int col) {
        int top = countStackCards(col);
        int i = top - 13;
        if (i < 0) {
        	return;
        }
        int suit = tableau[col][i] & 240;
        int target = 13;
        for( ; i<rowCount; ++i) {
        	int n = tableau[col][i];
        	if ((n & 256) != 0) {
        		return;
        	}
        	if ((n & 15) != target || (n & 240) != suit) {
        		return;
        	}
        	--target;
        	if (target == 0) {
        	 	break;
        	}
        }
        // The loop can also end by reaching rowCount before the ace. Then target is still above 0
        // and nothing is removed.
        if (target != 0) {
        	return;
        }
        statusCode = 0;
        score = 0;
        gameRenderer.beginFrame();
        drawGameBoard();
        gameRenderer.endFrame();
        computeStackSteps(countPlayableCards(col), countFaceUp(col));
        int j = 13;
        int top2 = columnY(col);
        int index = countStackCards(col) - 1;
        // This takes 13 frames, and each frame clears one slot from the top down. index stays one
        // below the cleared slot, so after the last frame the card beneath the run also loses its
        // face-down bit.
        while (--j >= 0) {
            gameRenderer.beginFrame();
            if (top2 == originY) {
                drawCardImage(originX + columnSpacing * col - 1, top2, 112);
            } else{
                drawEmptySlot(originX + columnSpacing * col - 1, top2, cardWidth + 2, cardHeight + 8);
            }
            top2 -= this.colorFor(col);
            if (--index >= 0) {
                drawCardImage(originX + columnSpacing * col, top2, tableau[col][index]);
            }
            tableau[col][index + 1] = 0;
            if (index >= 0) {
                int[] tableau_row = tableau[col];
                tableau_row[index] &= ~256;
            }
            gameRenderer.endFrame();
            refreshCounts();
            sleepQuietly(40);
        }
        // counters[3] counts removed runs. Once it reaches counters[4] the round ends. bestHands
        // keeps the smallest discardCount + 1 seen for this gameType, and 0 there means nothing
        // has been recorded yet.
        counters[3]++;
        drawPlaceholders(col, 0);
        if (counters[3] >= counters[4]) {
        	if (bestHands[gameType] == 0 || bestHands[gameType] > discardCount + 1) {
        		bestHands[gameType] = discardCount + 1;
        		checkOnly = true;
        	}
        	finishRound();
        }
    }

    /**
     * The box is centred on a 240-pixel width, with 12 pixels of padding on each side and 16
     * pixels per extra line. For example, text 100 wide with one newline gives a box of 124 by 44
     * at x = 58.
     */
    private void showMessageBox(String statusText, int posY) {
    	int lineCount = 0;
    	for(int i=0; i<statusText.length(); ++i) {
    		if (statusText.charAt(i) == '\n') lineCount++;
    	}
    	int wi = measureText(statusText) + 12 * 2;
    	int hi = 8 + 4 + 16 + 16 * lineCount;
    	int posX = (240 - wi) / 2;
    	drawGradientBox(posX, posY, wi, hi);
    	fillRect(posX, posY, wi, hi, Color.rgb(255, 255, 0));
    	drawTextColored(statusText, posX + 12, posY + 8, Color.rgb(0xff, 0xff, 0xff));
    }

    private void drawGrid(boolean mode) {
        int x;
        int y;
        for(int j=0; j<5; ++j) {
        	for(int i=0; i<5; ++i) {
        		x = cardWidth4 + baseHeight * i;
        		y = originY2 + cardSpaceY * j;
                drawCardImage(x, y, board[j][i]);
                // The cursor frame is drawn only when mode and showCursor are both set. It starts
                // one pixel outside the card.
                if (i == cursorCol && j == cursorRow && showCursor && mode) {
                    drawDiagonalStrip(x - 1, y - 1, cardWidth + 1, cardHeight + 1, Color.rgb(255, 255, 0), 3);
                }
        	}
        }
    }

    private void handleState2() {
        if (state == 101) {
            showRules();
        } else if (state == 103) {
            // The left label is blank when actionType is -1.
            setMessage(actionType == -1 ? "" : "解除", "ﾒﾆｭｰ");
            drawCards();
        }
    }

    private void drawScreen4() {
        // autoPlay7 is a one-shot flag. For one frame it redraws only the 88 by 24 strip at y 216
        // from backBuffer, plus the cursor and time, instead of the whole screen.
        if (autoPlay7) {
            gameRenderer.drawRegion(backBuffer, 0, 216, 0, 216, 88, 24);
            drawCursor2();
            drawElapsedTime();
            autoPlay7 = false;
            return;
        }
        drawBackground();
        drawHandSlots();
        drawReserveSlots();
        drawCursor2();
        drawElapsedTime();
        drawOutlinedText("残" + formatCounter(stockCount, 2), 212, 224, Color.rgb(0xe2, 0xff, 0xa2), Color.rgb(0, 0, 0));
    }

    private void drawHeader2() {
        fillRect(0, 0, 240, 19, Color.rgb(0, 0, 0));
        drawCenteredText2(formatTime(elapsedMillis / 1000), 4, 2);
        gameRenderer.drawImage(cardBg, 162, 3);
        // The count shows stock cards plus filled cells, padded to 2 digits.
        drawCenteredText2(formatCounter(stockCount + countFilledCells(), 2), 214, 2);
    }

    /**
     * firstSlot == -1 means the drag range has not been worked out yet. It is computed once and
     * then reused. dragging3 is the later of moveFrom and firstSlot.
     */
    private void drawColumn2(int mode, boolean draggable) {
    	int x = originX + columnSpacing * mode;
    	int y = originY;
    	int moveFrom;
        moveFrom = findRunStart(mode);
        if (draggable && moveFrom != -1) {
        	if (firstSlot == -1) {
    			firstSlot = (gameType == 68) ? findTopCardIndex(mode) : 
    				(gameType == 64 || gameType == 69 || gameType == 70) ? findRunStart(mode) : 
    					countHiddenCards(mode);
    			dealCount = findTopCardIndex(mode);
                dragging3 = moveFrom <= firstSlot ? firstSlot : moveFrom;
    			dealOffset = findRunStart(mode);
        	}
        }
        if (89 <= gameType && gameType <= 92 && columnSize(mode) == 0) {
        	drawCardImage(x, y, 0x70);
        }
        // Drawing stops at the first empty slot. Face-down cards advance by bottomMargin and
        // face-up cards by calcColumnSpacing.
        for(int i=0; i<rowCount; ++i) {
            int card = tableau[mode][i];
            if (card == 0) {
            	break;
            }
        	if ((card & 0x100) != 0) {
                drawCardImage(x, y, 0x100);
                y += bottomMargin;
            } else {
                if (draggable && dragging3 <= i) {highlightCard=true;}
                else if (draggable && (gameType == 62 || gameType == 63 || gameType == 78 || gameType == 79 || gameType == 80)) {highlight=true;}
                if (redraw) {
                	if (gameType != 68) {
                		switch(gameType) {
                		case 78:
                		case 79:
                		case 80:
                			if (this.canMoveToAnotherPile(card, i, mode)) {
                				highlight = true;
                			}
                			break;
                		default:
                			if (i >= findRunStart(mode) && isMovable(tableau[mode][findRunStart(mode)], tableau[mode][findTopCardIndex(mode)])) {
                				highlight = true;
                			}
                			break;
                		}
                	} else if (i == this.findTopCardIndex(mode)) {
                        final int topCard = tableau[mode][i];
                        if (this.isMovable(topCard, topCard)) {
                            highlight = true;
                        }
                	}
                }
                drawCardImage(x, y, tableau[mode][i]);
                // Both highlight flags are reset after every card, so each flag applies to one
                // card only.
                highlightCard = highlight = false;
                y += calcColumnSpacing(mode);
            }
        }
    }

    private void drawCell(int x, int y, int mask) {
        final int suit = (mask & 0xF0) >> 4;
        final int rank = (mask & 0xF) - 1;
        gameRenderer.drawRegion(numberImage, x + 4, y + 4, 0, rank * 15, 10, 15);
        boolean base = layoutReady;
        boolean base2 = alignBottom;
        // If neither flag is set, both are treated as set, so the suit mark goes in the
        // bottom-right corner.
        if (!base && !base2) {
        	base = true;
        	base2 = true;
        }
        int xx = base ? (x + cardWidth - 14) : x + 1;
        int yy = base2 ? (y + cardHeight - 18) : y + 1;
        if (base) {
        	xx -= 2;
        	yy += 1;
        }
        if (base2) {
            yy -= 2;
        }
        if (flagJ2) {
        	xx += 2;
        }
        gameRenderer.drawRegion(arrowImage, xx, yy, 0, (suit - 1) * 15, 11, 15);
    }

    /**
     * column == columnCount stands for the stock. Up to the per-game count, cardGapX is returned.
     * Beyond it, a fixed span is shared out: for example, gameType 58 with 8 cards gives 128 / 8 =
     * 16. The division only runs when the count is above 6, so it is never by 0.
     */
    private int calcDropDelay(int column) {
        int sz = cardGapX;
        int col;
        if (column == columnCount) { col = stockCount; }
        else{ col = countRowCards(column); }
        switch (gameType) {
            case 58: {
            	if (col <= 6) { return sz; }
            	sz = 128; break;
            }
            case 59: {
            	if (col <= 8) { return sz; }
            	sz = 152; break;
            }
            case 60:
            case 61: {
            	if (col <= 8) { return sz; }
            	sz = 168; break;
            }
            default: {
            	if (col <= 6) { return sz; }
            	sz = 140; break;
            }
        }
        sz /= col;
        return sz;
    }

    private String getSideLabel() {
    	return (flags2 & 4) != 0 ? "下側" : "上側";
    }

    private String formatScore2(int winHalf, int loseHalf) {
        final int total = winHalf + loseHalf;
        if (total == 0) {
            return "-.---";
        }
        if (loseHalf == 0) {
            return String.valueOf(winHalf) + "勝無敗 1.000";
        }
        // The rate is in thousandths with integer division. For example, 3 wins and 1 loss gives
        // 3000 / 4 = 750, shown as "3勝1敗 0.750".
        return String.valueOf(winHalf) + "勝" + loseHalf + "敗 0." + formatCounter(winHalf * 1000 / total, 3);
    }

    /**
     * Every index returned is counted in deckCounts. At least one of the 52 counts must still be
     * 0, or the loop never ends.
     */
    private int pickRandomIndex(int kindFilter) {
        int tries = 0;
        int rnd;
        boolean retry;
        int count;
        // Up to 10 redraws avoid the given rank; a card already dealt is always redrawn
        do {
            rnd = randomBelow2(52);
            retry = kindFilter == (cardCode(rnd) & 0xf) && tries < 10;
            count = deckCounts[rnd];
            if (count >= 1) {
                retry = true;
            }
            tries++;
        } while (retry);
        deckCounts[rnd] = count + 1;
        return rnd;
    }

    /**
     * If difficulty is not 1, saved settings are reset to fixed defaults, but the stored dragAlpha
     * is kept.
     */
    private void initGame2() {
        loadData();
        byte ba = dragAlpha;
        if (difficulty != 1) {
        	writeEmptyRecord(0, 32000, 0);
            loadData();
            comboCount = 7;
            cellHeight = 7;
            cursorIndex = 5;
        	fastMode = true;
        	dragAlpha = ba;
        	saveGame2();
        	dragAlphaF = -1;
        }
        // Only zero entries are filled, so stored rankings and choices are kept. A positive
        // getCardCost(i) names a second entry, which is filled from cardMatrix[i][6].
        for(int i=0; i<94; ++i) {
            for(int j=0; j<10; ++j) {
                if (rankingTable[i][j] == 0) rankingTable[i][j] = cardMatrix[i][4];
            }
            if (chosenCards[i] == 0) chosenCards[i] = cardMatrix[i][4];
            int cost = getCardCost(i);
            if (cost > 0) {
	            for(int j=0; j<10; ++j) {
	                if (rankingTable[cost][j] == 0) rankingTable[cost][j] = cardMatrix[i][6];
	            }
	            if (chosenCards[cost] == 0) chosenCards[cost] = cardMatrix[i][6];
            }
        }
        saveGame2();
        if (animState != 4) {
        	if (animating3) flags2 |= 0x2;
        	cellHeight = 7;
        }
        if (buttonState != 1) {
        	paused = false;
        	saveGame2();
        }
        if (paused) {
        	cellHeight2 = 1;
        }
        // With the default cursorIndex of 5, slot 0 gets 140 - 40 = 100.
        setSlot(0, 140 - cursorIndex * 8, true);
        setSlot(1, 1000, true);
        setSlot(2, 300, true);
        setSlot(3, 700, true);
        setSlot(4, 30, true);
        random = new Random();
        state = -2;
        blinkPhase = cardCodes.length;
        // cardIndex is a position in a 5-wide grid. For example, 12 gives column 2, row 2.
        cursorCol3 = cursorY = cardIndex % 5;
        cursorRow2 = bestScore = cardIndex / 5;
	}

    /**
     * An ace always fits. A 7 needs the foundation's top to be 6 below it, so it follows the ace
     * of its suit directly; for example, 0x17 needs a top of 0x11. A queen may go on any
     * foundation whose top is one below it.
     */
    private boolean canMatch(int card, int foundation) {
        int rank = card & 0xF;
        if (rank == 1) {
            return true;
        }
        if (rank == 12) {
            for (int i = 0; i < 4; i++) {
                if (foundationTops[i] + 1 == card) {
                    return true;
                }
            }
        }
        if (rank == 7) {
            return foundationTops[foundation] + 6 == card;
        }
        return foundationTops[foundation] + 1 == card;
    }

    /**
     * Each cursorType picks one image set. frame takes the last image decoded. An unknown type
     * returns without changing anything. A failed load is swallowed, so sprites assigned before
     * the failure keep their new images and the rest keep their old ones.
     */
    private void loadImages4() {
        try{
        	ImageHolder imgLoader5;
            switch (cursorType) {
                case 0: {
                	imgLoader5 = ImageLoader.loadImage("TrampMarkTN.gif"); imgLoader5.decode();
                    iconImage = imgLoader5.toSprite();
                    imgLoader5 = ImageLoader.loadImage("TrampNumberTN.gif"); imgLoader5.decode();
                    buttonImage = imgLoader5.toSprite();
                    imgLoader5 = ImageLoader.loadImage("TrampNumberRTN.gif"); imgLoader5.decode();
                    backImage2 = imgLoader5.toSprite();
                    imgLoader5 = ImageLoader.loadImage("TrampFrameMN.gif"); imgLoader5.decode();
                    break;
                }
                case 1: {
                	imgLoader5 = ImageLoader.loadImage("TrampMarkTN.gif"); imgLoader5.decode();
                    iconImage = imgLoader5.toSprite();
                    imgLoader5 = ImageLoader.loadImage("TrampNumberTN.gif"); imgLoader5.decode();
                    buttonImage = imgLoader5.toSprite();
                    imgLoader5 = ImageLoader.loadImage("TrampNumberRTN.gif"); imgLoader5.decode();
                    backImage2 = imgLoader5.toSprite();
                    imgLoader5 = ImageLoader.loadImage("TrampFrameTN.gif"); imgLoader5.decode();
                    break;
                }
                case 2: {
                	imgLoader5 = ImageLoader.loadImage("TrampMarkNM.gif"); imgLoader5.decode();
                    iconImage = imgLoader5.toSprite();
                    imgLoader5 = ImageLoader.loadImage("TrampNumberNM.gif"); imgLoader5.decode();
                    buttonImage = imgLoader5.toSprite();
                    imgLoader5 = ImageLoader.loadImage("TrampNumberRNM.gif"); imgLoader5.decode();
                    backImage2 = imgLoader5.toSprite();
                    imgLoader5 = ImageLoader.loadImage("TrampFrameSP.gif"); imgLoader5.decode();
                    break;
                }
                case 3: {
                	imgLoader5 = ImageLoader.loadImage("TrampMarkNM.gif"); imgLoader5.decode();
                    iconImage = imgLoader5.toSprite();
                    imgLoader5 = ImageLoader.loadImage("TrampNumberNM.gif"); imgLoader5.decode();
                    buttonImage = imgLoader5.toSprite();
                    imgLoader5 = ImageLoader.loadImage("TrampNumberRNM.gif"); imgLoader5.decode();
                    backImage2 = imgLoader5.toSprite();
                    imgLoader5 = ImageLoader.loadImage("TrampFrameSM.gif"); imgLoader5.decode();
                    break;
                }
                case 4: {
                	imgLoader5 = ImageLoader.loadImage("TrampMarkNM.gif"); imgLoader5.decode();
                    iconImage = imgLoader5.toSprite();
                    imgLoader5 = ImageLoader.loadImage("TrampNumberNM.gif"); imgLoader5.decode();
                    buttonImage = imgLoader5.toSprite();
                    imgLoader5 = ImageLoader.loadImage("TrampNumberRNM.gif"); imgLoader5.decode();
                    backImage2 = imgLoader5.toSprite();
                    imgLoader5 = ImageLoader.loadImage("TrampFrameNM.gif"); imgLoader5.decode();
                    break;
                }
                case 5: {
                	imgLoader5 = ImageLoader.loadImage("TrampMarkNM.gif"); imgLoader5.decode();
                    iconImage = imgLoader5.toSprite();
                    imgLoader5 = ImageLoader.loadImage("TrampNumberNM.gif"); imgLoader5.decode();
                    buttonImage = imgLoader5.toSprite();
                    imgLoader5 = ImageLoader.loadImage("TrampNumberRNM.gif"); imgLoader5.decode();
                    backImage2 = imgLoader5.toSprite();
                    imgLoader5 = ImageLoader.loadImage("TrampFramePT.gif"); imgLoader5.decode();
                    break;
                }
                case 6: {
                	imgLoader5 = ImageLoader.loadImage("TrampMarkLG.gif"); imgLoader5.decode();
                    iconImage = imgLoader5.toSprite();
                    imgLoader5 = ImageLoader.loadImage("TrampNumberLG.gif"); imgLoader5.decode();
                    buttonImage = imgLoader5.toSprite();
                    imgLoader5 = ImageLoader.loadImage("TrampNumberRLG.gif"); imgLoader5.decode();
                    backImage2 = imgLoader5.toSprite();
                    imgLoader5 = ImageLoader.loadImage("TrampFrameCN.gif"); imgLoader5.decode();
                    break;
                }
                case 7:
                case 8: {
                	imgLoader5 = ImageLoader.loadImage("TrampMarkLG.gif"); imgLoader5.decode();
                    iconImage = imgLoader5.toSprite();
                    imgLoader5 = ImageLoader.loadImage("TrampNumberLG.gif"); imgLoader5.decode();
                    buttonImage = imgLoader5.toSprite();
                    imgLoader5 = ImageLoader.loadImage("TrampNumberRLG.gif"); imgLoader5.decode();
                    backImage2 = imgLoader5.toSprite();
                    imgLoader5 = ImageLoader.loadImage("TrampFrameLG.gif"); imgLoader5.decode();
                    break;
                }
                default: {
                    return;
                }
            }
            frame = imgLoader5.toSprite();
        } catch (Exception ex) {}
    }

    private void handleKey14(int n) {
        if (state == 103) {
            handleKey10(n);
        }
    }

    private void handleTouch() {
    	// A touch while selecting is the second half of a move. actionType and actionSource, set
    	// by the first touch, name the source. 1 to 4 with source 1 means a tableau column. 0 with
    	// source 1 means the current stock card. 0 with source 2 means the reserve held in
    	// counters.
    	if (selecting) {
    		// Second touch: drop the selected card(s) on the touched column
    		inMenu = false;
    		selecting = false;
    		repaintNeeded = true;
    		if (1 <= cursorCol && cursorCol <= 4 && cursorRow == 1) {
    			int card1 = getTopCard(cursorCol - 1);
    			if (cursorCol == actionType) return;
    			if (card1 == 0) {
    				if (actionType == 0 && actionSource == 1) {
    					int card2 = computeScore();
    					int len = findLastPileIndex();
    					int l = lastCardIndex(cursorCol - 1) + 1;
    					stockCards[len] = 0;
    					counters[17]++;
    					if (stockCount > 0) {
    						stockCount--;
    					}
    					tableau[cursorCol - 1][l] = card2;
    					drawBoard2();
    					drawColumnCard(cursorCol - 1);
    					layoutCards();
    				}
    				return;
    			}
    			int card2 = computeScore();
    			int topRank = card1 & 0xf;
    			int rank = card2 & 0xf;
    			// A card moves onto a non-empty column only when that column's top rank is one
    			// above it (an ace on top also takes a king) and canStackOn accepts the pair. For
    			// example, a top card of rank 5 takes rank 4.
    			if (topRank != rank + 1 && (topRank != 1 || rank != 13) ? card1 == 0 && actionType == 0 && actionSource == 1 : canStackOn3(card2, card1)) {
    				int dest = lastCardIndex(cursorCol - 1) + 1;
    				// The whole source column moves, from row 0 up to the first empty slot. If the
    				// reserve still has cards, its top card then refills row 0 of the emptied
    				// column.
    				if (1 <= actionType && actionType <= 4 && actionSource == 1) {
    					int i = 0;
    					while (i < columnCount) {
    						if (tableau[actionType - 1][i] == 0) {
    							break;
    						}
    						tableau[cursorCol - 1][dest] = tableau[actionType - 1][i];
    						tableau[actionType - 1][i] = 0;
    						i++;
    						dest++;
    					}
    					drawColumnCard(actionType - 1);
    					drawColumnCard(cursorCol - 1);
    					if (counters[16] > 0) {
    						gameRenderer.beginFrame();
    						drawStock();
    						gameRenderer.endFrame();
    						sleepQuietly(100);
    						// counters[0] to counters[counters[16] - 1] act as a stack of reserve
    						// cards, and counters[16] is its size. Popping clears nothing here,
    						// unlike the drop from the reserve below.
    						int[] source = tableau[actionType - 1];
    						int count = counters[16];
    						source[0] = counters[count - 1];
    						counters[16] = count - 1;
    						drawBoard2();
    						drawColumnCard(actionType - 1);
    					}
    				} else if (actionType == 0 && actionSource == 1) {
    					int len = findLastPileIndex();
    					stockCards[len] = 0;
    					counters[17]++;
    					if (stockCount > 0) {
    						stockCount--;
    					}
    					tableau[cursorCol - 1][dest] = card2;
    					drawBoard2();
    					drawColumnCard(cursorCol - 1);
    				} else if (actionType == 0 && actionSource == 2) {
    					counters[counters[16] - 1] = 0;
    					counters[16]--;
    					tableau[cursorCol - 1][dest] = card2;
    					drawBoard2();
    					drawColumnCard(cursorCol - 1);
    				}
    				allowUndo = true;
    				layoutCards();
    			}
    		}
    		autoCollect();
    		return;
    	}
        if (1 <= cursorCol && cursorCol <= 4 && cursorRow == 1) {
        	// While hasHiddenCard is false, a touch only clears the face-down bit of the last card
        	// and auto-collects. Selection starts only when it returns true. len below 0 means the
        	// column is empty.
        	if (!hasHiddenCard(cursorCol - 1)) {
	        	int len = lastCardIndex(cursorCol - 1);
	        	if (len < 0) {
	        		return;
	        	}
		        tableau[cursorCol - 1][len] &= ~256;
			    drawColumnCard(cursorCol - 1);
			    autoCollect();
			    layoutCards();
			    return;
        	}
        	selecting = true;
        	repaintNeeded = true;
        	actionType = cursorCol;
        	actionSource = cursorRow;
        } else if (cursorCol == 0 && cursorRow == 0) {
        	// The stock is dealt in pages of 3 cards, or 2 for gameType 35. For example, with 7
        	// cards ps is 3 and the pages show 3, 3 and then 7 % 3 = 1 card. With 0 cards, -1 / 3
        	// truncates to 0, so one empty page is still counted. After the last page, the next
        	// touch calls removeEmptyCards.
        	int stack = counters[15];
        	int c1 = gameType == 35 ? 2 : 3;
        	int ps = ((stack - 1) / c1) + 1;
        	if (ps > pageIndex) {
        		pageIndex += 1;
        		int c = 0;
        		if (stack >= pageIndex * (gameType == 35 ? 2 : 3)) {
        			c = gameType == 35 ? 2 : 3;
        		} else {
        			c = stack % (gameType == 35 ? 2 : 3);
        		}
        		stockCount = c;
        		layoutCards();
        	} else {
        		if (pageIndex > 0) {
        			removeEmptyCards();
        		}
        	}
	        drawBoard2();
        	return;
        } else if (cursorCol == 0 && cursorRow == 2) {
        	// The reserve and the stock card can only be picked up when they hold a card.
        	// Otherwise the touch is ignored and the layout is left as is.
        	if (counters[16] > 0) {
        		selecting = true;
        		repaintNeeded = true;
        		actionType = cursorCol;
        		actionSource = cursorRow;
        	} else {
        		return;
        	}
        } else if (cursorCol == 0 && cursorRow == 1) {
        	int card = currentStockCard();
        	if (card != 0) {
        		selecting = true;
        		repaintNeeded = true;
        		actionType = cursorCol;
        		actionSource = cursorRow;
        	} else {
        		return;
        	}
        } else {
        	return;
        }
        layoutCards();
    }

    /**
     * The grid step is cardWidth - 1 across and cardHeight + 2 down, so neighbouring cards in a
     * row overlap by one pixel.
     */
    private void setupLayout3() {
    	setCursorType(0);
    	cardWidth4 = 2 + 1;
    	originY2 = 25 + 21 + 6;
    	baseHeight = cardWidth - 1;
    	cardSpaceY = cardHeight + 2;
    }

    /**
     * Replacements go left to right, and only the text after each match is searched again, so
     * inserted text is never rescanned. For example, ("a-b-c", "-", "+") gives "a+b+c". second
     * must not be empty, because indexOf then returns 0 and the same string recurses again.
     */
    private String replaceText(String first, String second, String replacement) {
        int idx = first.indexOf(second);
        if (idx == -1) return first;
        StringBuffer buffer = new StringBuffer();
        buffer.append(first.substring(0, idx) + replacement);
        if (second.length() + idx < first.length()) {
        	String tail = first.substring(idx + second.length(), first.length());
        	buffer.append(replaceText(tail, second, replacement));
        }
        return buffer.toString();
    }

    /** Card sound after a pick, a move or a turn. */
    private void layoutCards() {
        playSound(0, soundVolume);
    }

    /** The card picked up: the stock card, the reserve top, or the base of a whole column. */
    private int computeScore() {
        if (actionType == 0) {
            return actionSource == 1 ? currentStockCard() : counters[counters[16] - 1];
        }
        return tableau[actionType - 1][0];
    }

    /** First index of the face-up run that ends on the column's top card, -1 for an empty column. */
    private int findRunStart(int col) {
        int size = columnSize(col);
        if (size == 0) {
            return -1;
        }
        int start = size - countSequence(col);
        while (start < size - 1 && (tableau[col][start] & 0x100) != 0) {
            start++;
        }
        return start;
    }

    /** Turns the waste back into the stock: played cards (0) are squeezed out. */
    private void removeEmptyCards() {
        int total = counters[15];
        int kept = 0;
        for (int i = 0; i < total; i++) {
            if (stockCards[i] != 0) {
                stockCards[kept++] = stockCards[i];
            }
        }
        for (int i = kept; i < total; i++) {
            stockCards[i] = 0;
        }
        counters[15] = kept;
        pageIndex = 0;
        stockCount = 0;
        layoutCards();
    }

    /** The eight foundation slots, two rows of four side by side. */
    private void drawHandSlots() {
        for (int slot = 0; slot < 8; slot++) {
            int card = handCards[slot / 4][slot % 4];
            drawCardImage(foundationLeft + foundationStep * slot, foundationY, card == 0 ? 112 : card);
        }
    }

    /** The columns and, under them, the reserve cards kept in rows 20 and 21 (y 150 and 186). */
    private void drawReserveSlots() {
        for (int col = 0; col < columnCount; col++) {
            drawColumn2(col, selecting && activeColumn == col);
            int x = originX + columnSpacing * col;
            drawCardImage(x, 150, tableau[col][20] == 0 ? 112 : tableau[col][20]);
            drawCardImage(x, 186, tableau[col][21] == 0 ? 112 : tableau[col][21]);
        }
    }

    /**
     * Cursor frame. cursorCol 0-9 is a column's top card, 10-19 and 20-29 its reserve cards in rows
     * 20 and 21, 40 and up a foundation slot.
     */
    private void drawCursor2() {
        if (!showCursor) {
            return;
        }
        int pos = cursorCol;
        int x;
        int y;
        if (pos >= 40) {
            x = foundationLeft + foundationStep * (pos - 40);
            y = foundationY;
        } else {
            int col = pos % 10;
            x = originX + columnSpacing * col;
            if (pos >= 20) {
                y = 186;
            } else if (pos >= 10) {
                y = 150;
            } else {
                y = originY;
                for (int i = 0; i < lastCardIndex(col); i++) {
                    y += (tableau[col][i] & 0x100) != 0 ? bottomMargin : calcColumnSpacing(col);
                }
            }
        }
        drawDiagonalStrip(x - 1, y - 1, cardWidth + 1, cardHeight + 1, Color.rgb(255, 255, 0), 3);
    }

    /** Reads back what saveGame2 wrote to record 0; an unreadable record leaves the values as they are. */
    private void loadData() {
        try {
            DataInputStream in = FileCache.readStream("0", 0);
            difficulty = in.readByte();
            dragAlpha = in.readByte();
            animState = in.readByte();
            buttonState = in.readByte();
            comboCount = in.readInt();
            for (int x = 0; x < 150; x++) {
                for (int y = 0; y < 10; y++) {
                    rankingTable[x][y] = in.readInt();
                }
                chosenCards[x] = in.readInt();
                gridSizes[x] = in.readInt();
            }
            for (int i = 0; i < 150; i++) {
                wins[i] = in.readInt();
                losses[i] = in.readInt();
                bestScores[i] = in.readInt();
                bestTimes[i] = in.readInt();
                bestHands[i] = in.readInt();
                cardIds[i] = in.readInt();
                cardCounts2[i] = in.readInt();
                cardSources[i] = in.readInt();
                cardAngles[i] = in.readInt();
            }
            cursorCol = in.readInt();
            cursorRow = in.readInt();
            selectedCol = in.readInt();
            selectedRow = in.readInt();
            actionType = in.readInt();
            actionSource = in.readInt();
            cardIndex = in.readInt();
            prevX = in.readInt();
            prevY = in.readInt();
            cursorCol2 = in.readInt();
            cursorRow2 = in.readInt();
            cursorStep = in.readInt();
            actionMode = in.readInt();
            configValue = in.readInt();
            activeColumn = in.readInt();
            pageIndex = in.readInt();
            stockCount = in.readInt();
            cardsDealt = in.readInt();
            undoCount = in.readInt();
            frameTimer = in.readInt();
            lifeLimit = in.readInt();
            bestScoreOffset = in.readInt();
            blinkCount = in.readInt();
            boardPad = in.readInt();
            boardPad = in.readInt();
            cardsLeft = in.readInt();
            scoreTotal = in.readInt();
            bonusTotal = in.readInt();
            elapsedMillis = in.readInt();
            discardCount = in.readInt();
            boardPad = in.readInt();
            boardPad = in.readInt();
            needsRedraw = in.readBoolean();
            canSwap = in.readBoolean();
            layoutReady = in.readBoolean();
            alignBottom = in.readBoolean();
            selecting = in.readBoolean();
            autoPlay = in.readBoolean();
            bestChanged = in.readBoolean();
            checkOnly = in.readBoolean();
            confirmed2 = in.readBoolean();
            allowSlot3 = in.readBoolean();
            autoDeal = in.readBoolean();
            dropping = in.readBoolean();
            for (int i = 0; i < 50; i++) {
                for (int j = 0; j < 16; j++) {
                    board[i][j] = in.readShort();
                }
            }
            for (int i = 0; i < 104; i++) {
                stockCards[i] = in.readShort();
            }
            for (int i = 0; i < 50; i++) {
                for (int j = 0; j < 80; j++) {
                    tableau[i][j] = in.readShort();
                }
            }
            for (int i = 0; i < 4; i++) {
                foundationTops[i] = in.readShort();
                foundationHand[0][i] = in.readShort();
                foundationHand[1][i] = in.readShort();
            }
            for (int i = 0; i < 20; i++) {
                counters[i] = in.readInt();
            }
            for (int i = 0; i < 13; i++) {
                for (int j = 0; j < 13; j++) {
                    faceDown[i][j] = in.readBoolean();
                }
            }
            paused = in.readBoolean();
            dropping = in.readBoolean();
            dropping = in.readBoolean();
            dropping = in.readBoolean();
            blinking = in.readBoolean();
            animating3 = in.readBoolean();
            for (int i = 0; i < 6; i++) {
                dropping = in.readBoolean();
            }
            handIndex = in.readInt();
            gameType = in.readInt();
            cellWidth = in.readInt();
            activeMode = in.readInt();
            cellHeight = in.readInt();
            baseIndex = in.readInt();
            bonusCount = in.readInt();
            tick = in.readInt();
            animFrame = in.readInt();
            bonusScore = in.readInt();
            for (int i = 0; i < 20; i++) {
                labels4[i] = in.readUTF();
            }
            in.close();
        } catch (Exception e) {
        }
    }
}
