package jp.ralrerel.card;
import android.graphics.Color;
import android.media.SoundPool;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class AppHolder extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	////////////////////////////////////
	// ===== constant ===== //

	private static final long SE_MIN_INTERVAL = 50L;

	private static final int TYPE_56 = 56;
	private static final int TYPE_60 = 60;

	private static final int SX4 = 16;

	private static final int ACSIZE_HOME = 0;

	////////////////////////////////////
	// ===== variable ===== //

	private int elapsedMillis;
	private boolean redrawPending;
	private int bannerHeight;
	private int stockSize;
	private boolean gameStarted;
	private int originY;
	private boolean checkOnly;
	private boolean stockRowEnabled;
	private float scale;
	private boolean clampToBounds;
	private boolean needRedraw;
	private boolean highlight;
	private SoundPool soundPool;
	private int columnCount;
	private SpriteImage bgImage;
	private int cardTotal;
	private boolean busy2;
	private int dragStartX;
	private String labelNames;
	private boolean redealt;
	private int foundationY;
	private int gameType;
	private long startTime2;
	SpriteImage frameImage;
	private int cursorCol;
	private int lastScore;
	private long startTime4;
	private boolean confirmed3;
	private boolean hintShown;
	private boolean hintOn;
	SpriteImage backgroundImage;
	private int cursorRow;
	private boolean done;
	private int actionType;
	private int actionSource;
	private int prevX;
	private SpriteImage boardSheet;
	private int prevY;
	private SpriteImage cardSprite2;
	private int cursorCol4;
	SpriteImage backBuffer2;
	private int cursorRow2;
	private int curX;
	private boolean animating6;
	private boolean showCursor;
	SpriteImage overlayImage;
	private int curY;
	private int drawCount;
	private int bonusScore3;
	private int scoreTotal;
	private boolean allowCancel;
	private SpriteImage auxPile;
	private int animStep;
	private boolean dragging4;
	private int configValueJ2;
	private int actionMode2;
	private int hitColumn;
	SpriteImage iconImage;
	private int activeColumn;
	private int snapCol;
	private int hitRow;
	private int hitPart;
	private int cardWidth3;
	private int stockCount;
	private int cardHeight2;
	private int dragIndex;
	private boolean inMenu;
	private boolean cursorUpdated;
	private boolean autoPlay9;
	private boolean bestShown;
	private GameRenderer renderer;
	private long clickTime;
	private int boardWidth2;
	private int gridRows;
	private int stockX;
	private int cardsLeft;
	private boolean highlightCard;
	private int stockY;
	private int autoPlayCount;
	private boolean countPending;
	private int autoPlayColor;
	private boolean selecting;

	//////////////////////////////////////
	// ===== field ===== //

	private int[] counters;
	private int[] deckCounts;
	private int[][] board;
	private int[] stockCards;
	private int[][] tableau;
	private int[] foundationTops;
	private boolean[][] faceDown;
	private int[] wins;
	private int[] losses;
	private int[] bestHands;
	private int[] cardIds;
	private int[][] cellFlags3;
	private int state;
	private int[] buttonY2;
	int[] dragInfo;
	private int[] cardLevels;
	private int[] soundIds;
	private long[] cardKeys;
	private long[] timestamps;
	private int[] scoreValues;
	private String[] labels;

	//////////////////////////////////////
	// ===== method ===== //

	private void playSound(int Type, int sound) {
		if (sound == 0) return;

		// Volume rises with the square of the level. Level 50 gives 2500 / 100 = 25, played at
		// 0.25. Integer division makes levels below 10 play at volume 0.
		int volume = (sound * sound) / 100;
		long currentDate = System.currentTimeMillis();
		// Repeats of the same sound type within 50 ms are dropped. The timestamp is stored only
		// when the sound actually plays.
		if ((currentDate - cardKeys[Type]) < SE_MIN_INTERVAL) {
			return;
		}

		soundPool.play(soundIds[Type], (float)volume / 100.0f, (float)volume / 100.0f, 0, 0, 1.0f);

		cardKeys[Type] = currentDate;
	}

	// The cursor index is row * 10 + column; 40 and above is the stock row.
	private void handleKey(int key) {
		if (key == 1) {
			int cursor = cursorCol;
			if (40 <= cursor && stockRowEnabled) {
				selectStockCard();
			} else if (selecting) {
				selecting = false;
				dropCard();
				gameStarted = true;
			} else {
				if (cursor < 10) {
					clearSlot(2);
					startEffect(2);
					selecting = true;
				}
				updateSelection(false);
			}
			return;
		}

		int next;
		if (key == 2) {
			selecting = false;
			// Up from the first row goes to the stock row when it is enabled, otherwise the key is
			// ignored.
			if (stockRowEnabled && cursorCol < 10) {
				next = cursorCol + 40;
			} else {
				int cursor = cursorCol;
				if (cursor < 10) {
					return;
				}
				next = cursor - 10;
			}
		} else if (key == 3) {
			selecting = false;
			int cursor = cursorCol;
			// Down from the stock row returns to the first row at the same column.
			if (cursor >= 40) {
				next = cursor - 40;
			} else if (cursor < 10) {
				next = cursor + 10;
			} else {
				// Moving down from the second row is allowed only when findTopRowInColumn(21)
				// finds a row.
				if (cursor >= 20 || findTopRowInColumn(21) == -1) {
					return;
				}
				next = cursorCol + 10;
			}
		} else if (key == 4) {
			selecting = false;
			int cursor = cursorCol;
			// Left wraps within the row. With columnCount 8, cursor 10 moves to 10 + 8 - 1 = 17,
			// and cursor 13 moves to 12.
			next = (cursor % 10 == 0 ? cursor + columnCount : cursor) - 1;
		} else if (key == 5) {
			selecting = false;
			int cursor = cursorCol;
			// Right wraps to the row's first column. With columnCount 8, cursor 17 has 17 % 10 ==
			// 7, so it moves to 10.
			next = cursor % 10 == columnCount - 1 ? cursor - cursor % 10 : cursor + 1;
		} else {
			return;
		}
		cursorCol = next;
	}

	private void refreshCounter() {
		if (countPending) {
			// The count is recomputed once per request, then the flag is cleared.
			countPending = false;
			counters[1] = countSequence(activeColumn);
		}
	}

	private boolean hitTestCard(int x, int y) {
		int column = 0;
		int row = 0;

		// Scans from the last row back so cards drawn later, which lie on top, are hit first. The
		// box is 2 px taller than a card, and empty cells are never hit.
		for (row = gridRows - 1; row >= 0; row--) {
			for (column = 0; column < boardWidth2; column++) {
				int left = cardX3(column, row);
				int top = rowPixel(column, row);
				if ((left <= x) && (x <= left + cardWidth3) &&
						(top <= y) && (y <= top + cardHeight2 + 2)) {
					if (board[row][column] != 0) {
						hitColumn = column;
						hitRow = row;
						return true;
					}
				}
			}
		}
		return false;
	}

	private void newGame() {
		if (gameStarted) {
			// A game that was started and is abandoned by a new deal counts as a loss.
			losses[gameType]++;
		}
		// Deals again from an empty deck count until no two lands in the first column. Every
		// attempt resets deckCounts, so cards from a rejected deal are not counted.
		while (true) {
			for (int i = 0; i < 52; i++) {
				deckCounts[i] = 0;
			}

			boolean redo = false;
			deal:
			for (int row = 0; row < 4; row++) {
				for (int col = 0; col < 13; col++) {
					board[row][col] = nextRandomPiece(-1);
					faceDown[row][col] = false;
					// aces leave their place empty
					if ((board[row][col] & 0xf) == 1) {
						board[row][col] = 0;
					}
					// deal again when a two lands in the first column
					if (col == 0 && (board[row][col] & 0xf) == 2) {
						redo = true;
						break deal;
					}
				}
			}

			if (!redo) {
				curX = 0;
				curY = 0;
				// Game type 32 gets 3 deals, all others get 5.
				cardsLeft = gameType == 32 ? 3 : 5;
				gameStarted = false;
				elapsedMillis = 0;
				autoPlayCount = 0;
				autoPlayColor = 0;
				counters[0] = 0;
				counters[1] = 0;
				layoutBoard();
				renderer.beginFrame();
				drawBoard();
				renderer.endFrame();
				return;
			}
		}
	}

	private boolean handleTouch(int mx, int my, boolean hold) {
		if (hold == false) {
			return false;
		}
		// The drag state is reset on every held touch, even when the touch is then ignored because
		// state is not 103.
		dragIndex = -1;
		dragging4 = false;
		if (state != 103) {
			return false;
		}
		if (redrawPending) {
			setMenuVisible(false);
			redrawPending = false;
			clearSlot(3);
			dragging4 = true;
			needRedraw = true;
			// A touch inside the stock row band only dismisses the pending popup and goes no
			// further.
			if ((stockY <= my) && (my <= stockY + cardHeight2)) {
				return true;
			}	
		}
		if (hitTestTarget(mx, my)) {
			if (dragIndex == 0) {
				// Switching between card mode (0) and part mode (1) resets counters[0].
				if (actionMode2 == 1) {
					counters[0] = 0;	
				}
				cursorCol4 = hitColumn;
				cursorRow2 = hitRow;
				actionMode2 = 0;
			}
			else {
				if (actionMode2 == 0) {
					counters[0] = 0;	
				}
				configValueJ2 = hitPart;
				actionMode2 = 1;
			}
			needRedraw = true;
		}
		
		// Once in state 103, a held touch is consumed even if no target was hit.
		return true;
	}

	private int percentOf(int percent) {
		// Truncates. At a delay of 40, 50 percent is 20.
		return percent * getFrameDelay() / 100;
	}

	private void savePrevPosition() {
		prevX = curX;
		prevY = curY;
	}

	private void drawLabelBox(String label, int x, int y) {
		// Height grows 16 px per line break. Two lines (one '\n') give 16 + 26 = 42.
		drawPanel(x, y, measureText2(label) + 20,
				countChar(label, '\n') * 16 + 26);
		drawCenteredCaption(label, 10 + x, y + 7);
	}

	private void drawColumn(int column, int area, boolean selectFlag) {
		boolean hlFlag = ((((column == actionType) || (column == cardTotal)) &&
				((column >= columnCount) || (area == 1)))) ? true : false;
		boolean curFlag = (selectFlag && showCursor);

		// The column just past the last tableau column is the stock pile.
		if (column == columnCount) {
			int X = stockX;
			int Y = stockY;
			if (gameType == 59) {
				int I = 0;
				for (I = 0; I < stockSize; I++) {
					if (hasCardValue(stockCards[I])) {
						highlight = true;
					}

					// An empty stock slot is drawn with sprite 112.
					drawCardFrame(X, Y, !((stockCards[I] == 0)) ? (stockCards[I]) : (112),
							(actionSource == I) ? (1) : (0));
					// highlight is set only for the single draw call above and must be cleared
					// after it.
					highlight = false;

					Y += bannerHeight;
				}
				if (curFlag) {
					drawCursorAt(X, stockY + area * bannerHeight);
				}
				return;
			} else if (gameType != 58) {
				drawEmptySlot(X - 2, Y - 24, 36, 20 + 58);
			}

			if (stockCount > 0) {
				int loopNum = 0;

				if (gameType == 58) {
					drawHighlightText("\u6b8b\n" + formatCounter(stockCount, 2), X - SX4, Y + 2);
				} else {
					drawHighlightText("\u6b8b" + formatCounter(stockCount, 2), X + 2, Y - 18);
				}
				// Stock depth is drawn as one layer per eleven cards, rounded up plus one. Twelve
				// cards give 23 / 11 = 2 layers, each offset 1 px right and 2 px down.
				loopNum = (stockCount + 11) / 11;
				for (int i = 0; i < loopNum; i++) {
					drawSprite(X, Y, 256);
					X++;
					Y += 2;
				}
				// Steps back onto the last drawn layer so the top card covers it.
				X--;
				Y -= 2;

				int num = stockCards[stockCount - 1];
				if (hasCardValue(num) && (gameType != TYPE_56)) {
					highlight = true;
				}

				switch (gameType) {
					case TYPE_56:
					// These types show the card back (256) instead of the top stock card.
					case TYPE_60:
						num = 256;
						break;
				}

				drawCardFrame(X, Y, num, hlFlag ? 1 : 0);
				highlight = false;

				if (curFlag) {
					drawCursorAt(X, Y);
				}
			} else {
				drawCardFrame(stockX, stockY, 112, 0);
			}
			return;
		}

		if (area == 1) {
			int X = cellPosition(column, area);
			int Y = originY;
			int maxRowNum = countRowCards(column);
			int interval = calcDropDelay(column);
			int i = 0;

			drawEmptySlot(X, Y, cardWidth3, 16 + cardHeight2 + interval * maxRowNum);

			if (maxRowNum <= 0) {
				drawSprite(X, Y, 112);
			} else {
				for (i = 0; i < maxRowNum; i++) {
					if (hasCardValue(tableau[column][i])) {
						highlight = true;
						drawCardFrame(X, Y, tableau[column][i],
								(i == maxRowNum - 1) ? (hlFlag ? 1 : 0) : (0));
						highlight = false;
					} else {
						drawCardFrame(X, Y, tableau[column][i],
								(i == maxRowNum - 1) ? (hlFlag ? 1 : 0) : (0));
					}
					Y += interval;
				}
			}

			if (curFlag) {
				drawCursorAt(X, cardY(column, area));
			}

			return;
		}

		int X = cellPosition(column, 0);
		int Y = foundationY;

		drawEmptySlot(X, Y, cardWidth3, 8 + cardHeight2);
		drawSprite(X, Y, foundationTops[column]);
		if (curFlag) {
			drawCursorAt(X, Y);
		}
	}

	private void drawHeader() {
		drawBackground();
		fillRect(0, 0, 240, 19, Color.rgb(0, 0, 0));
		drawEmptySlot(0, 19, 240, 202);

		renderer.drawImage(backgroundImage, 4, 3);
		drawCenteredText2("" + cardsLeft, 52, 2);
		// Shows whole seconds.
		drawCenteredText2(formatTime(elapsedMillis / 1000), 170, 2);
	}

	private void showRules() {
		showRules("[\u76ee\u6a19]\n\u5834\u672d\uff08\u753b\u9762\u4e0a\u5074\uff09\u3092\u53f0\u5ea7\uff08\u753b\u9762\u4e0b\u53f3\u5074\uff09\n\u306b\u5168\u3066\u79fb\u52d5\u3055\u305b\u308b\u3002\n\n[\u30eb\u30fc\u30eb]\n\u5834\u672d\u306f\u3001\u6570\u304c\u9023\u7d9a\u3068\u306a\u308b\u3088\u3046\u306b\u53f0\u5ea7\u306b\n\u79fb\u52d5\u53ef\u80fd\u3067\u3059\u3002\uff08A\u21d4K\u3082\u9023\u7d9a\u3068\u307f\u306a\u3059\uff09\n\n\uff92\uff78\uff99\u30ad\u30fc\u3067\u3001\u5c71\u672d\uff08\u753b\u9762\u4e0b\u5de6\u5074\uff09\u304b\u3089\n\u4e00\u679a\u3081\u304f\u308a\u3001\u53f0\u5ea7\u306b\u7f6e\u304f\u3053\u3068\u304c\u53ef\u80fd\u3067\u3059\u3002\n\n",
				"");
	}

	private void drawStats() {
		int G = gameType;

		drawHelpText("\u6700\u77ed\u30af\u30ea\u30a2\u624b\u6570", (bestHands[G] == 0) ? ("-") : (bestHands[G] + ""),
				172, (checkOnly && bestShown));
		drawHelpText("\u52dd\u7387", formatScore2(wins[G], losses[G]),
				188, false);
	}

	private void beginDrag(int mx, int my, int num, boolean isUse) {

		highlightCard = false;
		highlight = isUse;
		switch (dragStartX) {
			case 2:
				highlight = true;
				break;
			case 1:
				highlightCard = true;
				break;
			default:
				break;
		}

		drawCardImage(mx, my, num);
	}

	private void redeal() {
		int[] cards = new int[52];
		int total = 0;
		int kept = 0;
		copy:
		for (int row = 0; row < gridRows; row++) {
			for (int col = 0; col < boardWidth2; col++) {
				// Only the first 52 cells are copied. The cursor cell is left out of cards, so
				// cards ends with at least one 0 entry, and the refill below leaves a gap in the
				// last filled cell.
				tableau[row][col] = board[row][col];
				if (col != cursorCol || row != cursorRow) {
					cards[kept++] = board[row][col];
				}
				if (++total >= 52) {
					break copy;
				}
			}
		}
		// Clears the chosen cell before the board is scored and before it is rebuilt from the
		// copied list.
		board[cursorRow][cursorCol] = 0;
		redealt = true;
		collectCards();
		checkMoves();
		updateStock();
		checkCleared();
		for (int row = 0; row < gridRows; row++) {
			for (int col = 0; col < boardWidth2; col++) {
				board[row][col] = 0;
			}
		}
		cardsLeft--;
		int index = 0;
		refill:
		for (int row = 0; row < gridRows; row++) {
			for (int col = 0; col < boardWidth2; col++) {
				board[row][col] = cards[index];
				if (++index >= 52) {
					break refill;
				}
			}
		}
		gameStarted = true;
		// When no deals remain, the cursor is parked at -1 before the game ends.
		if (cardsLeft <= 0) {
			cursorCol = -1;
			cursorRow = -1;
			endGame();
		}
	}

	private int columnTop(int column, int area) {
		if (area == ACSIZE_HOME) {
			return foundationY;
		}

		int depth = countRowCards(column);
		int margin = getCellSpacing(column);
		// Zero or one card both give originY, so the position never goes above the column origin.
		return (originY + margin * ((depth - 1 <= 0) ? 0 : (depth - 1)));
	}

	private int[] cardOffsets(int cardDataNum, int num1, int num2) {
		int[] cardRect = new int[2];

		// -1 yields a zero offset pair.
		if (cardDataNum == -1) {
			return cardRect;
		}

		if (Card.isAlwaysAd && (clampToBounds == false)) {
			switch (cardDataNum) {
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
					if ((num1 == 4) || (num1 == 52)) {
						cardRect[1] = 6;
					}
					break;
				default:
					break;
			}
		}

		return cardRect;
	}

	private int nextStockIndex(int index, boolean forward) {
		int slot = index - 40;
		if (forward) {
			while (stockCards[slot] == 0) {
				slot++;
				if (slot == stockSize) {
					// Running past the last stock slot returns 30, and running before the first
					// returns 33. Other results are stock cursor values of 40 and above.
					return 30;
				}
			}
		} else {
			while (stockCards[slot] == 0) {
				if (--slot < 0) {
					return 33;
				}
			}
		}
		slot += 40;
		return slot;
	}

	private int countSequence(int ID_SUIT_NUM) {
		int count = 0;
		int front = -1;
		boolean frontColor = false;

		int xNum;
		// Counts the run from the top card down. Each deeper card must be one rank higher and in
		// the other colour group. A black 6 under a red 5 gives 2.
		for (xNum = countStackCards(ID_SUIT_NUM) - 1; xNum >= 0; xNum--) {
			if (front != -1) {
				if (((front & 0xf) + 1 != (tableau[ID_SUIT_NUM][xNum] & 0xf)) ||
						(frontColor == isColorGroup(tableau[ID_SUIT_NUM][xNum]))) {
					break;
				}
			}

			count++;
			front = tableau[ID_SUIT_NUM][xNum];

			frontColor = isColorGroup(tableau[ID_SUIT_NUM][xNum]);
		}

		return count;
	}

	/**
	 * Index of a card not dealt yet; up to 30 draws are thrown back while its rank is that of card
	 * a or card b (-1: none).
	 */
	private int pickRandomCard(int a, int b) {
		int tries = 0;
		while (true) {
			int index = randomBelow2(52);
			int rank = cardCode(index) & 0xf;
			boolean unwanted = a != -1 && rank == (a & 0xf) || b != -1 && rank == (b & 0xf);
			if (deckCounts[index] < 1 && (!unwanted || tries++ >= 30)) {
				return index;
			}
		}
	}

	private int dealCard(int depth, int random_seed) {
		int index = pickRandomCard(depth, random_seed);
		deckCounts[index]++;
		return cardCode(index);
	}

	private boolean isSkippedCell(int col, int row) {
		if (gameType != 65 && gameType != 66) {
			return false;
		}
		// Only game types 65 and 66 have skipped cells.
		return (col == 0 && row == 2) || (col == 4 && row == 2);
	}

	private void tryAutoMove() {
		if (actionSource == 0) {
			int card = stockCards[stockCount - 1];
		} else {
			int card = tableau[0][counters[1] - 1];
		}
		// The foundation area (0) is tried before area 1, and the first legal column wins.
		for (int area = 0; area < 2; area++) {
			for (int col = 0; col < 4; col++) {
				if (canMoveTo(col, area)) {
					moveCardTo(col, area);
					return;
				}
			}
		}
	}

	private boolean handleDialogKey(int key, int value) {
		boolean handled = true;
		boolean changed = false;
		if (key != 0) {
			if (key == 3 && state == -10340) {
				renderer.beginFrame();
				drawScreen();
				renderer.endFrame();
				return true;
			}
			handled = false;
		} else {
			// Confirming (key 0) applies the choice only in state -10340, and the screen is
			// redrawn only while that state remains.
			if (state == -10340) {
				applyChoice(value);
				changed = true;
			}
			if (state == -10340) {
				renderer.beginFrame();
				drawScreen();
				renderer.endFrame();
			} else {
				handled = changed;
			}
		}
		return handled;
	}

	/** Confirms the pause menu: choice 0 goes back to the screen the menu was opened from. */
	private void applyChoice(int choice) {
		selectedSlot = choice;
		if (choice == 0) {
			state = dealIndex;
			host.setBannerVisible(true);
		}
	}

	/** The game is cleared once every foundation reaches the king. */
	private void checkCleared() {
		if (isAllThirteen()) {
			finishRound();
		}
	}

	/** Shows the stuck message when no move is left on the board. */
	private void checkMoves() {
		setPlayable(isStuck());
	}

	/**
	 * Counts the cards already in place: in each row the run from column 0 that starts with a two
	 * and climbs one rank at a time in the suit of that two. The total goes to counters[0].
	 */
	private void collectCards() {
		int total = 0;
		for (int row = 0; row < gridRows; row++) {
			int first = board[row][0];
			if ((first & 0xf) != 2) {
				continue;
			}
			int col = 0;
			while (col < boardWidth2 && board[row][col] == first + col) {
				col++;
			}
			total += col;
		}
		counters[0] = total;
	}

	/** Draws each line of the text centred on the widest line, from (x, y) down. */
	private void drawCenteredCaption(String text, int x, int y) {
		String[] lines = text.split("\n");
		int width = measureText2(text);
		renderer.setColor(Color.rgb(255, 255, 255));
		for (int i = 0; i < lines.length; i++) {
			int lineX = x + (width - renderer.stringWidth(lines[i])) / 2;
			renderer.drawString(lines[i], lineX, y + 16 * i + renderer.getFontSize() - renderer.getDescent());
		}
	}

	/** First cursor position from start to the end of its row (row * 10 + column) whose column holds a card, or -1. */
	private int findTopRowInColumn(int start) {
		int rowStart = start - start % 10;
		for (int pos = start; pos < rowStart + columnCount; pos++) {
			if (tableau[pos % 10][0] != 0) {
				return pos;
			}
		}
		return -1;
	}

	/** A card goes on a foundation whose top is one rank away (A and K meet). */
	private boolean hasCardValue(int card) {
		if (card == 0) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			if (canStackOn(foundationTops[i], card)) {
				return true;
			}
		}
		return false;
	}

	/** Hit test for a touch: a board card (dragIndex 0) or a stock slot (dragIndex 1, hitPart the slot). */
	private boolean hitTestTarget(int x, int y) {
		if (hitTestCard(x, y)) {
			dragIndex = 0;
			return true;
		}
		if (stockY <= y && y <= stockY + cardHeight2) {
			for (int i = 0; i < stockSize; i++) {
				int left = stockX + i * (cardWidth3 + 2);
				if (left <= x && x <= left + cardWidth3 && stockCards[i] != 0) {
					dragIndex = 1;
					hitPart = i;
					return true;
				}
			}
		}
		return false;
	}

	/** Moves the chosen card (stock top, or the top of column 0) to a foundation (area 0) or a column (area 1). */
	private void moveCardTo(int col, int area) {
		int card;
		if (actionSource == 0) {
			stockCount--;
			card = stockCards[stockCount];
			stockCards[stockCount] = 0;
		} else {
			card = tableau[0][counters[1] - 1];
			tableau[0][counters[1] - 1] = 0;
			counters[1]--;
		}
		if (area == 0) {
			foundationTops[col] = card;
		} else {
			tableau[col][countRowCards(col)] = card;
		}
		gameStarted = true;
		needRedraw = true;
	}

	/** Picks the stock slot under the cursor (cursor 40 and up), or drops it when picked again. */
	private void selectStockCard() {
		int slot = cursorCol - 40;
		if (slot >= stockSize || stockCards[slot] == 0) {
			return;
		}
		actionSource = actionSource == slot ? -1 : slot;
		needRedraw = true;
	}

	/** The cursor column becomes the active one; its movable count is refreshed and the board redrawn. */
	private void updateSelection(boolean keepHint) {
		activeColumn = cursorCol % 10;
		countPending = true;
		refreshCounter();
		if (!keepHint) {
			hintShown = false;
		}
		needRedraw = true;
	}

	/** Selects list item index in the given mode. */
	private void updateSelection(int index, boolean keepHint, int mode) {
		cursorCol = index;
		actionMode2 = mode;
		updateSelection(keepHint);
	}

	/** Counts the cards left in the stock. */
	private void updateStock() {
		int count = 0;
		for (int i = 0; i < stockSize; i++) {
			if (stockCards[i] != 0) {
				count++;
			}
		}
		stockCount = count;
		needRedraw = true;
	}
}
