package jp.ralrerel.card;

import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

class AppHolder extends SurfaceView implements SurfaceHolder.Callback,
		Runnable {
	public static GameRenderer metrics;
	private int animationStep;
	private int menuCursor;
	private int stockSize;
	private boolean needsRedraw;
	private int originX;
	private boolean canSwap;
	private boolean animating;
	private int originY;
	private boolean needRedraw;
	private float scaleFactor;
	private int columnSpacing;
	private boolean redraw;
	private int keyRepeat;
	private long lastKeyTime;
	private boolean touchActive;
	private int touchState;
	private int columnCount;
	private boolean messageVisible;
	private int lastState;
	private boolean scoreVisible;
	private boolean selectionVisible;
	private boolean undoAvailable;
	private SpriteImage wasteImage;
	private int boardHeight;
	private boolean autoPlay3;
	private int cardOverlap;
	private boolean hasPendingMove;
	private boolean exitPending;
	private long lastTick;
	private int cardWidth;
	private int foundationX;
	private int reserveY;
	private int foundationY;
	private int foundationStep;
	private int gameType;
	private boolean dealing;
	private boolean optionFlag;
	private int cursorCol;
	private int cursorRow;
	private SpriteImage modeImage;
	private boolean dealRequested;
	SpriteImage cardBack;
	private int selectedCol;
	private int selectedRow;
	private int actionType;
	private int actionSource;
	SpriteImage cardsImage;
	SpriteImage titleImage;
	private boolean autoMode;
	private boolean borderVisible;
	private boolean showCursor;
	SpriteImage iconImage;
	private int panelLeft;
	private int panelTop;
	private int panelWidth;
	private int panelHeight;
	private boolean effectsEnabled;
	private int hintCount;
	private int indexE;
	private SpriteImage faceImage;
	private int touchColumn;
	SpriteImage collectImage;
	private int highlightColor;
	private int hitColumn;
	private int activeColumn;
	private int activeCount;
	private int hitRow;
	private int pageIndex;
	private int isEnabled;
	private int narrowCardWidth;
	private int stockCount;
	private SpriteImage columnImage;
	private int cardHeight2;
	private int cardsDealt;
	private boolean canUndo;
	private int dragIndex;
	private int cardWidth4;
	private boolean canRedo;
	private boolean textCentered;
	private int settingIndex;
	private int columnTop;
	private boolean endingShown;
	private int scrollX;
	private int gridStepX;
	public int orientation;
	private int scrollY;
	private boolean columnDrawn;
	private GameRenderer renderer;
	public int bonusCount2;
	private long clickTime;
	private SpriteImage backgroundImage5;
	private int boardWidth2;
	private Card host;
	public int difficulty;
	private int gridRows;
	private String message;
	private int stockX;
	private int cardsLeft;
	private boolean highlightCard;
	private String statusText2;
	private boolean softKeyPressed;
	private SpriteImage backgroundImage6;
	private int stockY;
	private int scoreTotal;
	private volatile boolean running2;
	private boolean autoFinishEnabled;
	SpriteImage backBuffer4;
	private int[] counters;
	private int[] deckCounts;
	private int[][] board;
	private int[] stockCards;
	private int[][] tableau;
	private int[] foundationTops;
	private int[][] handCards;
	private boolean[][] faceDown;
	private int[] losses;
	private int[] messageLines;
	private int[] labelOffsets;
	private int[][] cellFlags3;
	final int[] layoutTable;
	private int state;
	private int[] scoreHistory;
	private int[] helpPages;
	private StringBuffer messageBuffer;
	private StringBuffer logBuffer;
	private int tapCount;
	private int[] placementData;
	private int[] cursorHistory;
	private int[] swapBuffer;
	private int[] snapshot;
	private String[] cardNames2;
	private int[] columnOffsets;

	private void resetBoard() {
		// A game that was still in progress counts as a loss for its game type before the deal
		// resets it.
		if (needsRedraw)
			losses[gameType]++;
		// dealNextCard counts dealt cards into deckCounts. It is cleared before any card is drawn
		// below.
		for (int i = 0; i < 52; i++)
			deckCounts[i] = 0;
		activeCount = 0;
		for (int i = 0; i <= 13; i++) {
			cellFlags3[0][i] = 0;
			cellFlags3[1][i] = 0;
		}
		for (int i = 0; i < 4; i++)
			foundationTops[i] = 0;
		for (int i = 0; i < boardHeight; i++)
			for (int j = 0; j < columnCount; j++)
				tableau[i][j] = 0;
		for (int i = 0; i < 13; i++) {
			int handNum = takeCardFromPile(-1);
			counters[i] = handNum;
		}
		foundationTops[0] = takeCardFromPile(-1);
		// Keeps only the low four bits of the foundation card.
		counters[18] = foundationTops[0] & 0xF;
		tableau[0][0] = takeCardFromPile(-1);
		tableau[1][0] = takeCardFromPile(-1);
		tableau[2][0] = takeCardFromPile(-1);
		tableau[3][0] = takeCardFromPile(-1);
		for (int i = 0; i < stockSize; i++)
			stockCards[i] = takeCardFromPile(-1);
		counters[15] = stockSize;
		pageIndex = 0;
		stockCount = 0;
		counters[16] = 13;
		cursorCol = 1;
		cursorRow = 1;
		// Counts down as cards reach handCards, and the round finishes when it reaches 0.
		cardsLeft = 51;
		counters[17] = 0;
		startNewGame();
		// The state must be 103 before autoCollect, because the touch and state handlers act only
		// in that state.
		state = 103;
		autoCollect();
	}

	private void drawColumnCard(int col) {
		// The drawing helpers use the renderer field, so it is pointed at backBuffer4 for this
		// call and restored afterwards.
		GameRenderer saved = renderer;
		renderer = new GameRenderer(backBuffer4);
		int x = originX + columnSpacing * col;
		int y = originY;
		// Clears from the column top down to the bottom of the 240-pixel area.
		drawEmptySlot(x, y, narrowCardWidth, 240 - y);
		setMode(x, originY, 112, -1);
		drawColumn(col, 0);
		renderer = saved;
	}

	/**
	 * Draws the cards of a tableau column, cardOverlap apart from originY; the last card is drawn
	 * with mode (setMode: 2 highlighted, 0 normal), the others with 0.
	 */
	private void drawColumn(int col, int mode) {
		int x = originX + columnSpacing * col;
		for (int row = 0; row < boardHeight && tableau[col][row] != 0; row++) {
			boolean last = row + 1 >= boardHeight || tableau[col][row + 1] == 0;
			setMode(x, originY + row * cardOverlap, tableau[col][row], last ? mode : 0);
		}
	}

	private boolean onTouchDown(int x, int y, boolean consumed) {
		if (!consumed)
			return false;
		// Reset first so that a stale column from an earlier touch is never copied to cursorCol.
		touchColumn = -1;
		if (state != 103)
			return false;
		if (hitTestSlot(x, y)) {
			cursorCol = touchColumn;
			redraw = true;
		}
		// The event is consumed in state 103 even when no slot was hit.
		return true;
	}

	private boolean onTouchUp(int x, int y, boolean consumed) {
		if (!consumed)
			return false;
		if (state != 103)
			return false;
		if (dragIndex != -1) {
			moveSelection(1);
			showCursor = false;
		}
		return true;
	}

	private void clearSelection3() {
		actionType = -1;
		actionSource = -1;
		clickTime = 0L;
	}

	private void drawCenteredMessage(String text, int height) {
		// The height parameter is used as the panel width. Example: 200 gives panelX 20 and a wrap
		// width of 176. Text with two newlines is 2*16+13 = 45 high, so panelY is 97.
		int panelX = (240 - height) / 2;
		int panelW = height - 24;
		int lines = countChar(wrapText(text, panelW), '\n') * 16 + 12 + 1;
		int panelY = (240 - lines) / 2;
		drawPanel(panelX, panelY, height, lines);
		drawLabel(wrapText(text, panelW), panelY + 8);
	}

	private boolean runGameLoop() {
		if (Card.isAlwaysAd)
			host.setBannerVisible(true);
		animating = true;
		autoMode = true;
		running2 = false;
		prepareOverlay();
		message = new String(messageBuffer);
		statusText2 = new String(logBuffer);
		if (exitPending)
			drawMenuItem(1, "OK");
		else
			drawMenuItem(1, "");
		drawMenuItem(2, "");
		drawButtons();
		// Snapshot of backgroundImage5. It is copied back afterwards unless running2 was set while
		// the dialog was open.
		backgroundImage6 = SpriteImage.create(getWidth(), getHeight());
		GameRenderer renderer = new GameRenderer(backgroundImage6);
		renderer.drawImage(backgroundImage5, 0, 0);
		drawButtons();
		metrics.resetState(12);
		drawMenuDialog();

		// Waits until every input bit is clear, so the press that opened the dialog is not read as
		// a choice.
		while (tickCounter() != 0)
			sleepQuietly(15L);

		if (exitPending) {
			while (!running2 && !dealRequested && (tickCounter() & 0x40) == 0) {
				if ((tickCounter() & 0x80000) != 0) {
					difficulty = difficulty ^ 1;
					cardNames2[2] = getSettingLabel();
					drawMenuDialog();

					while (tickCounter() != 0)
						sleepQuietly(15L);
				}
			}
			while ((tickCounter() & 0x40) != 0)
				sleepQuietly(15L);
		} else {
			while ((tickCounter() & 2) == 0) {
				if ((tickCounter() & 0x10) == 0 && (tickCounter() & 0x20) == 0) {
					sleepQuietly(15L);
					continue;
				}
				autoMode = !autoMode;
				drawMenuDialog();
				while (tickCounter() != 0)
					sleepQuietly(15L);
			}
		}

		tryFinish();
		clearFlags();
		isEnabled = 3;
		// Returns false on the exitPending path and autoMode otherwise.
		if (!running2) {
			GameRenderer renderer1 = new GameRenderer(backgroundImage5);
			renderer1.drawImage(backgroundImage6, 0, 0);
			metrics.resetState(3);
			drawMenuItem(1, message);
			drawMenuItem(2, statusText2);
			drawButtons();
		}
		animating = false;
		saveConfig();
		if (exitPending) {
			host.setBannerVisible(false);
			saveConfig();
			if (running2)
				pauseToMenu();
			return false;
		} else {
			if (!autoMode)
				host.setBannerVisible(false);
			saveConfig();
			return autoMode;
		}
	}

	private void handleState() {
		switch (state) {
		case 101:
			showScoreHelp();
			break;

		case 103:
			drawMenuItem(1, "");
			drawMenuItem(2, "\uff92\uff86\uff6d\uff70");
			drawButtons();
			markWon();
			break;
		}
	}

	private void drawScore() {
		int font = 0;
		// Values of four characters or more, such as 1000 or -100, are shifted 13 pixels left.
		if (scoreTotal >= 1000 || scoreTotal < -99)
			font = -13;
		fillRect(200, 2, 40, 13, Color.rgb(0, 0, 0));
		renderer.drawImage(cardBack, 136 + font, 3);
		String scoreStr = formatCounter(scoreTotal, 3);
		drawCenteredText2(scoreStr, 200 + font, 2);
	}

	private void drawCardAt(int col, int row, boolean selected) {
		int x = columnX3(col);
		int y = slotY(row);
		if (selected) {
			// A selected cell draws only the cursor, offset by (-14, -2), and skips the card face.
			x -= 14;
			y -= 2;
			drawCursorAt(x, y);
			return;
		}
		drawEmptySlot(x - 2, y - 2, narrowCardWidth + 4, cardHeight2 + 4);
		highlightCard = faceDown[row][col];
		drawCardFace(x, y, board[row][col]);
		// highlightCard is set only while drawCardFace runs.
		highlightCard = false;
	}

	private void undoMove() {
		// Nothing to restore when the stock is empty. Each stock entry holds a stride of 10 cards,
		// one per column, so columnCount must stay at 10 or below.
		if (stockCount == 0)
			return;
		for (int j = 0; j < columnCount; j++) {
			renderer.beginFrame();
			int displayRow = columnLength(j);
			tableau[j][displayRow] = stockCards[(stockCount - 1) * 10 + j];
			refreshColumn(j);
			renderer.endFrame();
			if (gameType < 17)
				refreshCounts();
			sleepQuietly(40);
		}
		// Clears the 0x8000 bit while keeping the column index.
		activeColumn = activeColumn & ~0x8000;
		for (int j = 0; j < columnCount; j++)
			redrawColumn(j);
		stockCount--;
		scrollX = 0;
		scrollY = 0;
	}

	private void placeFromWaste(int rank, int suit) {
		int card;
		// Source 0 takes the top stock card, and any other source takes the last card of tableau
		// row 0. The chosen pile must be non-empty.
		if (actionSource == 0) {
			card = stockCards[stockCount - 1];
			stockCards[stockCount - 1] = 0;
			stockCount--;
		} else {
			card = tableau[0][counters[1] - 1];
			tableau[0][counters[1] - 1] = 0;
			counters[1]--;
		}
		handCards[suit][rank] = card;
		actionType = -1;
		actionSource = -1;
		cardsLeft--;
		needsRedraw = true;
		refreshCounts();
		if (cardsLeft == 0)
			finishRound();
	}

	private int columnX(int col) {
		return cardWidth4 + col * gridStepX;
	}

	// The code carries its digit sum split over the first and the last digit.
	private String generateCode(int seed) {
		Random rnd = new Random();
		// After the sign flips and adjustments below, a is 1..9 and b is 10..99, so b always adds
		// exactly two digits. c and d are single digits 0..9.
		int a = (rnd.nextInt() / 10) % 9;
		int b = (rnd.nextInt() / 10) % 90;
		int c = (rnd.nextInt() / 10) % 10;
		int d = (rnd.nextInt() / 10) % 10;

		if (a < 0) a *= -1;
		if (b < 0) b *= -1;
		if (c < 0) c *= -1;
		if (d < 0) d *= -1;
		a++;
		b = b + 10;

		int product = (seed * 2 + b) * a;
		String digits = "" + c + a + product + b + d;
		int sumDigits = 0;
		for (int i = 0; i < digits.length(); i++)
			sumDigits += digits.charAt(i) - 48;

		return sumDigits % 10 + "DY" + digits + "XU" + (sumDigits / 10);
	}

	private int colorFor(int cardCode) {
		// highlightColor applies only to codes 8 and up in game types 14-16 and 19-20.
		if (cardCode >= 8) {
			if (14 <= gameType && gameType <= 16) {
				return highlightColor;
			}
			if (19 <= gameType && gameType <= 20)
				return highlightColor;
		}
		return indexE;
	}

	private int hitTest(int x, int y) {
		// Return values: 20 and 21 are the stock and reserve in game 81, 30-37 are the eight
		// foundation cells, 0 and up are tableau columns, and -1 is a miss.
		if (gameType == 81) {
			if (stockX - 12 <= x && x <= stockX + narrowCardWidth + 2
					&& stockY <= y && y <= stockY + cardHeight2 + 12)
				return 20;

			if (cardWidth - 2 <= x && x <= cardWidth + narrowCardWidth + 2
					&& reserveY <= y
					&& y <= reserveY + cardHeight2 + 12) {
				// An empty reserve is not a target.
				if (pileCount(21) != 0)
					return 21;
			}
		}

		// Test foundation/reserve columns (table cells).
		int foundCol = 0;
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 4; j++) {
				int x1 = foundationX + foundationStep * foundCol;
				int y1 = foundationY;
				if (x1 - 2 <= x && x <= x1 + narrowCardWidth + 12 && y1 <= y
						&& y <= y1 + cardHeight2 + 6) {
					cursorRow = 0;
					return foundCol + 30;
				}
				foundCol++;
			}
		}

		// Test tableau columns.
		for (int i = 0; i < columnCount; i++) {
			int colTop = originY;
			int colX = originX + columnSpacing * i;

			int k;
			for (k = 0; k < boardHeight && tableau[i][k] != 0; k++)
				colTop += cardOverlap;

			// Backs off one overlap so colTop is the top edge of the last card rather than one
			// step below it.
			if (k > 0)
				colTop -= cardOverlap;

			if (colX - 2 <= x && x <= colX + narrowCardWidth + 2 && originY <= y
					&& y <= colTop + cardHeight2 + 8) {
				return i;
			}
		}

		// Retry the tableau columns with a wider margin.
		for (int i = 0; i < columnCount; i++) {
			int colTop = originY;
			int colX = originX + columnSpacing * i;

			int k;
			for (k = 0; k < boardHeight && tableau[i][k] != 0; k++)
				colTop += cardOverlap;

			if (k > 0)
				colTop -= cardOverlap;

			if (colX - 12 <= x && x <= colX + narrowCardWidth + 12 && originY <= y
					&& y <= colTop + cardHeight2 + 24) {
				return i;
			}
		}

		return -1;
	}

	private int dealNextCard(int position) {
		position = pickRandomCard(position);
		deckCounts[position]++;
		return cardCode(position);
	}

	private boolean isMovableAt(int col, int row) {
		int idx = row * boardWidth2 + col;
		// Compares cells one and two places apart on each side in reading order, across row ends.
		return sameSuitOrRank(idx - 1, idx + 1)
				|| sameSuitOrRank(idx - 1, idx + 2)
				|| sameSuitOrRank(idx - 2, idx + 1);
	}

	private boolean findNextSelection(boolean[][] marks, int player) {
		// Passes the first two marked cells, in reading order, to canMoveTo.
		int x = -1;
		int y = -1;
		boolean found = false;
		for (int row = 0; row < gridRows; row++) {
			for (int col = 0; col < boardWidth2; col++) {
				if (faceDown[row][col]) {
					if (found)
						return canMoveTo(x, y, col, row);
					found = true;
					y = row;
					x = col;
				}
			}
		}
		// With one mark the second pair is (-1, -1), and with no marks all four values are -1.
		return canMoveTo(x, y, -1, -1);
	}

	private void moveCursor(boolean back) {
		// Moves the cursor through the tableau columns,
		// skipping empty and marked cells.
		int startCol = cursorCol;
		int startRow = cursorRow;
		// Each loop returns once it comes back to the starting cell, so it ends within columnCount
		// steps.
		if (back) {
			while (true) {
				int i = cursorCol;
				if (i <= 0)
					i = columnCount;
				i--;
				cursorCol = i;
				if (startCol == i && startRow == cursorRow)
					return;
				int card = tableau[cursorRow][i];
				if (card != 0 && (card & 0x100) == 0)
					return;
				// Rows are scanned from the bottom up, so the lowest usable card in the column is
				// chosen.
				for (int row = 3; row >= 0; row--) {
					int other = tableau[row][cursorCol];
					if (other != 0 && (other & 0x100) == 0) {
						cursorRow = row;
						return;
					}
				}
			}
		}
		while (true) {
			int i;
			if (cursorCol >= columnCount - 1)
				i = 0;
			else
				i = cursorCol + 1;
			cursorCol = i;
			if (startCol == i && startRow == cursorRow)
				return;
			int card = tableau[cursorRow][i];
			if (card != 0 && (card & 0x100) == 0)
				return;
			for (int row = 3; row >= 0; row--) {
				int other = tableau[row][cursorCol];
				if (other != 0 && (other & 0x100) == 0) {
					cursorRow = row;
					return;
				}
			}
		}
	}

	private void handleKey3(int keyCode) {
		if (keyCode != 1) {
			// Any key other than the centre key cancels a pending double tap, so two centre
			// presses must be consecutive and within 400 ms.
			lastTick = -1L;
		}
		boolean swapped = false;
		softKeyPressed = false;
		switch (keyCode) {
		case 8:
			restoreSnapshot();
			break;

		case 18:
			softKeyPressed = true;
			break;

		case 1: // Center key
			if (gameType == 67) {
				if (!isMovableAt(cursorCol, cursorRow))
					break;
				commitPlacement();
				if (state != 103 || canSwap || !hasNoMoves())
					break;
			} else {
				if (actionType == -1) {
					actionType = cursorCol;
					actionSource = cursorRow;
					lastTick = System.currentTimeMillis();
					layoutCards();
				} else if (lastTick != -1L
						&& System.currentTimeMillis() - lastTick <= 400L
						&& actionType == cursorCol
						&& actionSource == cursorRow) {
					// Double tap on the selected card.
					if (canMatchCard(actionType, actionSource, -1)
							&& !canMatchCard(actionType, actionSource, -3))
						moveCursorTo(-1);
					else if (!canMatchCard(actionType, actionSource, -1)
							&& canMatchCard(actionType, actionSource, -3))
						moveCursorTo(-3);
					else {
						actionType = -1;
						actionSource = -1;
					}
					lastTick = -1L;
				} else if (actionType != cursorCol || actionSource != cursorRow) {
					// The cell earlier in reading order is put into the cursor before
					// trySwapCells, and the swap is undone if trySwapCells fails.
					if (cursorRow * boardWidth2 + cursorCol
							> boardWidth2 * actionSource + actionType) {
						int tmp = cursorCol;
						cursorCol = actionType;
						actionType = tmp;
						tmp = cursorRow;
						cursorRow = actionSource;
						actionSource = tmp;
						swapped = true;
					}
					if (!trySwapCells(true)) {
						if (swapped) {
							int tmp = cursorCol;
							cursorCol = actionType;
							actionType = tmp;
							tmp = cursorRow;
							cursorRow = actionSource;
							actionSource = tmp;
						}
						actionType = -1;
						actionSource = -1;
					}
				} else {
					actionType = -1;
					actionSource = -1;
				}
				if (actionType != -1 || state != 103 || canSwap
						|| !hasNoMoves())
					break;
			}
			setMessage("", "");
			clearHighlights();
			drawCards();
			drawCentered("\u624b\u8a70\u307e\u308a\u3067\u3059\u2026");
			consumeRedraw();
			pauseAndSettle();
			// Setting canSwap stops the no-moves message from showing again.
			canSwap = true;
			break;

		case 2: // Up
			// Wraps from the top row to the last filled row.
			cursorRow = (cursorRow <= 0 ? countFilledInColumn() : cursorRow) - 1;
			break;

		case 3: // Down
			if (cursorRow < countFilledInColumn() - 1)
				cursorRow++;
			else
				cursorRow = 0;
			break;

		case 4: // Left
			if (actionType != -1 && cursorCol == 0 && cursorRow > 0)
				cursorRow--;
			cursorCol = (cursorCol <= 0 ? countRowCards() : cursorCol) - 1;
			break;

		case 5: // Right
			if (actionType != -1 && cursorCol == boardWidth2 - 1 && cursorRow
					< gridRows - 1 && board[cursorRow + 1][0] != 0)
				cursorRow++;
			if (cursorCol < countRowCards() - 1)
				cursorCol++;
			else
				cursorCol = 0;
			break;

		case 6: // Cancel the selection
			if (actionType != -1) {
				actionType = -1;
				actionSource = -1;
			}
			break;

		default:
			dealing = false;
			break;
		}
	}

	private void fillFoundation() {
		// Auto-collect the top card of the active column to the foundation.
		needRedraw = false;

		// Values of 10 or more, including a column with the 0x8000 bit set, mean that no column is
		// active.
		if (activeColumn >= 10)
			return;

		int topCard = lastCardValue(activeColumn);

		if (topCard == 0)
			return;

		boolean placed = false;

		// Tries the eight handCards slots in order, and the first slot that accepts the card takes
		// it.
		for (int i = 0; i < 8; i++) {
			if (canPlaceOnCard(handCards[i / 4][i % 4], topCard)) {
				handCards[i / 4][i % 4] = topCard;
				placed = true;
				cardsLeft--;
				break;
			}
		}

		if (placed) {
			int row = lastCardIndex(activeColumn);
			tableau[activeColumn][row] = 0;
			refreshCounts();
			if (cardsLeft == 0) {
				dealing = false;
				finishRound();
			} else {
				autoFinish();
			}
		}
	}

	private boolean findCardAt(int x, int y) {
		// Rows are searched from the bottom up, so a card drawn over another is hit first.
		for (int row = gridRows - 1; row >= 0; row--) {
			for (int col = 0; col < boardWidth2; col++) {
				int cx = columnX(col);
				int cy = columnX4(row);
				if (cx <= x && x <= cx + narrowCardWidth && cy <= y
						&& y <= cy + cardHeight2 + 4 && board[row][col] != 0) {
					hitColumn = col;
					hitRow = row;
					return true;
				}
			}
		}
		return false;
	}

	private void newGameDeal(int count) {
		// Deals a new game: assigns cards to the hand and the stock,
		// then swaps a few of them into fixed positions.
		if (needsRedraw && counters[16] == 0)
			losses[gameType]++;

		switch (count) {
		case 0:
			cardsDealt = 7;
			break;

		case 1:
			cardsDealt = 6;
			break;

		case 2:
			cardsDealt = 5;
			break;

		case 3:
			cardsDealt = 4;
			break;

		default:
			cardsDealt = 3;
			break;
		}

		for (int i = 0; i < 52; i++)
			deckCounts[i] = 0;

		for (int i = 0; i < 7; i++)
			counters[i] = 0;

		for (int i = 0; i < stockSize; i++)
			stockCards[i] = 0;

		for (int i = 0; i < cardsDealt; i++)
			counters[i] = findCardPile();

		for (int i = 0; i < stockSize - cardsDealt; i++)
			stockCards[i] = findCardPile();

		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 13; j++)
				faceDown[i][j] = false;

		// These swaps need stockSize - cardsDealt of at least 6 for every index to stay in range.
		int temp = stockCards[stockSize - cardsDealt - 1];
		stockCards[stockSize - cardsDealt - 1] = stockCards[1];
		stockCards[1] = temp;
		temp = stockCards[stockSize - cardsDealt - 3];
		stockCards[stockSize - cardsDealt - 3] = stockCards[3];
		stockCards[3] = temp;
		temp = stockCards[stockSize - cardsDealt - 2];
		stockCards[stockSize - cardsDealt - 2] = counters[0];
		counters[0] = temp;
		temp = stockCards[stockSize - cardsDealt - 5];
		stockCards[stockSize - cardsDealt - 5] = counters[2];
		counters[2] = temp;
		cursorCol = 0;
		counters[15] = 0;
		stockCount = 0;
		selectedCol = -1;
		selectedRow = -1;
		needsRedraw = false;
		canUndo = true;
		canRedo = false;
		endingShown = false;
		foundationTops[0] = 0;

		// The score is reset only for count 0, so later deals keep the running total.
		if (count == 0) {
			scoreTotal = 0;
			counters[16] = 0;
		}
		startNewGame();
		state = 103;
	}

	private void beginTurn() {
		sleepQuietly(150L);
		changeOrientation(orientation);
		bonusCount2 = orientation;
		if (!autoPlay3 && !hasPendingMove)
			hasPendingMove = true;
		saveConfig();
		tapCount = 0;
		redraw = true;
	}

	// Bit n is set while key n is held down.
	private int tickCounter() {
		return keyMask;
	}

	// Shows a message for up to 1.5 s. A key press cuts it short and is dropped.
	private void pauseAndSettle() {
		for (int i = 0; i < 100 && tickCounter() == 0; i++)
			sleepQuietly(15L);
		flushKeys();
	}

	// A touch or key still in progress belongs to the screen under the dialog.
	private void prepareOverlay() {
		flushKeys();
		clearInput();
	}

	// Clears the marks and the pending choice.
	private void clearHighlights() {
		for (int row = 0; row < gridRows; row++)
			for (int col = 0; col < boardWidth2; col++)
				faceDown[row][col] = false;
		actionType = -1;
		actionSource = -1;
		showCursor = false;
	}

	// Cards at two reading-order positions share a suit or a rank. Positions off the board or
	// empty cells never match.
	private boolean sameSuitOrRank(int first, int second) {
		int size = gridRows * boardWidth2;
		if (first < 0 || second < 0 || first >= size || second >= size)
			return false;
		int a = board[first / boardWidth2][first % boardWidth2];
		int b = board[second / boardWidth2][second % boardWidth2];
		if (a == 0 || b == 0)
			return false;
		return (a & 0xF) == (b & 0xF) || (a & 0xF0) == (b & 0xF0);
	}

	// No card on the board can be taken any more.
	private boolean hasNoMoves() {
		for (int row = 0; row < gridRows; row++) {
			for (int col = 0; col < boardWidth2; col++) {
				if (board[row][col] == 0)
					continue;
				if (gameType == 67 ? isMovableAt(col, row)
						: canMatchCard(col, row, -1) || canMatchCard(col, row, -3))
					return false;
			}
		}
		return true;
	}

	// Royal Marriage: takes away the card at the cursor, or the cursor card and its neighbour,
	// when they lie between two cards of one suit or rank, then closes the gap.
	private void commitPlacement() {
		int size = gridRows * boardWidth2;
		int idx = cursorRow * boardWidth2 + cursorCol;
		int from;
		int count;
		if (sameSuitOrRank(idx - 1, idx + 1)) {
			from = idx;
			count = 1;
		} else if (sameSuitOrRank(idx - 1, idx + 2)) {
			from = idx;
			count = 2;
		} else if (sameSuitOrRank(idx - 2, idx + 1)) {
			from = idx - 1;
			count = 2;
		} else {
			return;
		}
		int[] rest = new int[size];
		int kept = 0;
		for (int i = 0; i < size; i++) {
			int card = board[i / boardWidth2][i % boardWidth2];
			if (card != 0 && (i < from || i >= from + count))
				rest[kept++] = card;
		}
		for (int i = 0; i < size; i++)
			board[i / boardWidth2][i % boardWidth2] = i < kept ? rest[i] : 0;
		cardsLeft -= count;
		needsRedraw = true;
		// The cursor stays on the card that moved into the gap, or on the last card.
		if (kept > 0 && idx >= kept) {
			cursorRow = (kept - 1) / boardWidth2;
			cursorCol = (kept - 1) % boardWidth2;
		}
		// Only the two marriage cards left means the game is won.
		if (kept <= 2)
			finishRound();
	}

	// Cards in a pile: 20 is the stock, 21 the waste (tableau row 0), others a tableau column.
	private int pileCount(int pile) {
		if (pile == 20)
			return stockCount;
		if (pile == 21)
			return counters[1];
		int count = 0;
		while (count < boardHeight && tableau[pile][count] != 0)
			count++;
		return count;
	}

	// Redraws one column on the screen from the back buffer.
	private void refreshColumn(int col) {
		drawColumnCard(col);
		int x = originX + columnSpacing * col;
		renderer.drawRegion(backBuffer4, x, originY, x, originY, narrowCardWidth, 240 - originY);
	}
}
