package jp.ralrerel.card;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.DataOutputStream;

class AppHolder extends SurfaceView implements SurfaceHolder.Callback,Runnable {

	private int menuIndex;
	private int elapsedMillis;
	private boolean cursorHidden;
	private boolean selectionDone;
	private int reserveSpacing;
	private int reserveSize;
	private boolean countPlay;
	private int tableauX;
	private boolean dialogShown;
	private int focusArea;
	private int tableauY;
	private boolean dragging;
	private int columnSpacing;
	private boolean clampTouchX;
	private boolean titleInfoShown;
	private boolean touchHandled;
	private boolean soundOn;
	private boolean waitingKey;
	private int columnCount;
	private boolean menuShown;
	private int pickCard;
	private int rowCount;
	private boolean vibrationOn;
	private int cardOffset;
	private int flaggedCardOffset;
	private boolean paused;
	private int screenWidth;
	private int foundationX;
	private int screenHeight;
	private long lastFrameTime;
	private boolean autoMove;
	private int frameCount;
	private boolean running;
	private int menuCount;
	private int menuTop;
	private int foundationY;
	private int foundationSpacing;
	private boolean landscape;
	private int gameType;
	private int level;
	private int selectedCount;
	public int bonusItem;
	private boolean timeSkipped;
	private int bonusHours;
	SpriteImage cursorImage;
	private int titleTextY;
	private int cursorX;
	private int panelX;
	private int cursorY;
	private int panelTextY;
	private boolean bonusReady;
	private int panelY;
	private String bonusMessage;
	private String bonusDetail;
	private int pickX;
	SpriteImage backgroundImage;
	private int pickY;
	private int pickCount;
	private int dragX;
	private int comboCount;
	private int dragY;
	private int selectedX;
	private int hintCount;
	private int hintIndex;
	SpriteImage buttonImage;
	private int selectedY;
	private int cursorColumn;
	private boolean cursorShown;
	SpriteImage iconImage;
	private int cursorRow;
	private int scrollY;
	private int scrollMax;
	private int messageTimer;
	private boolean messageShown;
	private SpriteImage overlayImage;
	SpriteImage backImage;
	private int hitColumn;
	private int hitX;
	private int moveCount;
	private boolean hintShown;
	private int hitY;
	private long startTime;
	private int cardWidth;
	private int reserveCount;
	private boolean cleared;
	private int hitArea;
	private int cardHeight;
	private int cardsPlaced;
	private int menuCursor;
	private int gridX;
	private boolean rankingSent;
	private int hitFoundation;
	private int gridStep;
	private boolean tapPromptShown;
	private GameRenderer graphics;
	private long pickTime;
	private boolean cursorMoved;
	private int gridColumns;
	private int gridRows;
	private int undoCount;
	private int stockX;
	private int cardsLeft;
	private int stockIndex;
	private int dealIndex;
	private int stockY;
	private boolean dragMoved;
	private boolean touchDown;
	private boolean stuck;
	private int[] heldCards;
	private int[] usedCards;
	private int[] columnCounts;
	private int[][] gridCards;
	private int[] foundationCards;
	private int[][] boardCards;
	private int[] foundationBases;
	private int[][] foundationTops;
	private boolean[][] gridSelected;
	private int[] playCounts;
	private final String[] menuLabels;
	private int state;
	private int[] rankingIds;
	private final String[] titleLines;
	private final String[] panelLines;
	private int[] bestScores;
	private StringBuffer textBuffer;
	private boolean[] touchMoved;
	private boolean[] touchDragged;
	private int[] touchTargets;
	private int[] touchX;
	private int[] touchY;
	private int[] touchStartX;
	private int[] touchStartY;
	private int[] clearCounts;
	private int[] bestTimes;

	// hitArea: 0 = cell, 1 = tableau column, 2 = foundation
	private boolean hitTestTableau(int x, int y) {
		// Columns are tried first, each against its last card only, with the box reaching 12
		// pixels below the card.
		for (int col = 0; col < 6; col++) {
			int left = columnX(col);
			int top = cardY(col, cardCount(col) - 1);
			if (left <= x && x <= left + cardWidth && top <= y && y <= top + cardHeight + 12) {
				hitColumn = col;
				hitArea = 1;
				return true;
			}
		}
		// Rows are scanned from 7 upward so the lowest overlapping card in a cell column wins;
		// empty cells are never a hit.
		for (int cx = 0; cx < 2; cx++) {
			for (int cy = 7; cy >= 0; cy--) {
				int left = cellX(cx);
				int top = cellY(cy);
				if (left <= x && x <= left + cardWidth && top <= y && y <= top + cardHeight + 12 && boardCards[cy][cx] != 0) {
					hitX = cx;
					hitY = cy;
					hitArea = 0;
					return true;
				}
			}
		}
		for (int f = 0; f < 4; f++) {
			int left = foundationXAt(f);
			int top = foundationY;
			if (left <= x && x <= left + cardWidth && top <= y && y <= top + cardHeight + 8) {
				hitFoundation = f;
				hitArea = 2;
				return true;
			}
		}
		// second pass with a wider margin around the columns
		for (int col = 0; col < 6; col++) {
			int left = columnX(col);
			int top = cardY(col, cardCount(col) - 1);
			// Reached only when no cell or foundation matched, so this wider box (8 pixels each
			// side, 28 below) cannot take those hits.
			if (left - 8 <= x && x <= left + cardWidth + 8 && top <= y && y <= top + cardHeight + 28) {
				hitColumn = col;
				hitArea = 1;
				return true;
			}
		}
		return false;
	}

	private void dealCards() {
		if (countPlay) {
			playCounts[gameType]++;
		}
		for (int i = 0; i < 52; i++) {
			usedCards[i] = 0;
		}
		for (int col = 0; col < columnCount; col++) {
			for (int row = 0; row < rowCount; row++) {
				boardCards[col][row] = 0;
			}
		}
		for (int i = 0; i < 4; i++) {
			// Foundation 3 starts at 0 in game type 4; every other foundation starts at 112.
			foundationCards[i] = (i == 3 && gameType == 4) ? 0 : 112;
		}
		for (int i = 0; i < 4; i++) {
			foundationBases[i] = 112;
		}
		int dealt = 0;
		if (gameType == 5) {
			for (int col = 0; col < columnCount; col++) {
				// Column col gets col + 3 cards: 3, 4, 5 and so on.
				for (int row = 0; row < col + 3; row++) {
					// Once 52 cards are out, every later inner loop breaks on its first pass,
					// since dealt keeps rising.
					if (dealt++ >= 52) {
						break;
					}
					boardCards[col][row] = dealRandomCard(-1);
				}
			}
		} else if (gameType == 6) {
			for (int col = 0; col < columnCount; col++) {
				// Columns with col % 4 of 0 or 1 get 10 cards, the others 3; columns 0 to 3 hold
				// 10 + 10 + 3 + 3 = 26.
				int height = col % 4 < 2 ? 10 : 3;
				for (int row = 0; row < height; row++) {
					if (dealt++ >= 52) {
						break;
					}
					boardCards[col][row] = dealRandomCard(-1);
				}
			}
		} else {
			// Dealt row by row, so cards spread across all columns before stacking.
			for (int row = 0; row < rowCount; row++) {
				for (int col = 0; col < columnCount; col++) {
					if (dealt++ >= 52) {
						break;
					}
					boardCards[col][row] = dealRandomCard(-1);
				}
			}
		}
		cleared = false;
		dragging = false;
		stuck = false;
		setMenuMode(2);
		selectedX = 0;
		selectedY = 0;
		heldCards[0] = 0;
		moveCount = 0;
		heldCards[1] = 0;
		cardsLeft = 52;
		dealIndex = 0;
		elapsedMillis = 0;
		// Cleared so that a later deal is not counted unless countPlay is set again.
		countPlay = false;
		updateBoard();
		startNewGame();
	}

	private void waitUntilIdle() {
		waitingKey = true;
		waitForKey(-1);
		clearInput();
		waitingKey = false;
	}

	private boolean onGridTouchDown(int x, int y, boolean pressed) {
		if (!pressed) {
			return false;
		}
		// Cleared on every press, so a release only sends a key when the press landed on a cell.
		hitX = -1;
		hitY = -1;
		if (state != 103) {
			return false;
		}
		if (hitTestGrid(x, y)) {
			cursorColumn = hitX;
			cursorRow = hitY;
			cursorMoved = true;
			touchHandled = true;
		}
		// Returns true in state 103 whether or not a cell was hit.
		return true;
	}

	private boolean onGridTouchUp(int x, int y, boolean released) {
		if (!released) {
			return false;
		}
		if (state != 103) {
			return false;
		}
		if (hitX != -1) {
			// A release after a hit acts as key 1 at the cell chosen on press.
			pressKey(1);
			cursorShown = false;
		}
		return true;
	}

	private void clearDrag() {
		dragging = false;
		dragX = -1;
		dragY = -1;
		dragMoved = false;
	}

	private void drawMenuItems(String[] lines, int x, int y, int selected, boolean[] enabled) {
		drawItemList(lines, x, y, selected, enabled, 0);
	}

	private void drawCursor() {
		if (cursorShown && !cursorHidden) {
			int area = cursorX;
			// cursorX 1 to 4 with cursorY 1 is a tableau column; the cursor goes on its last card.
			if (1 <= area && area <= 4 && cursorY == 1) {
				int x = tableauX + columnSpacing * (area - 1);
				int y = tableauY;
				int row;
				for (row = 0; row < columnCount; row++) {
					int[] column = boardCards[cursorX - 1];
					if (column[row] == 0) {
						break;
					}
					// Cards with bit 0x100 set advance by flaggedCardOffset, the rest by
					// cardOffset.
					y += (column[row] & 0x100) != 0 ? flaggedCardOffset : cardOffset;
				}
				if (row > 0) {
					// Steps back one offset so y is the top of the last card rather than below it.
					y -= lastCardOpen(cursorX - 1) ? cardOffset : flaggedCardOffset;
				}
				graphics.drawImage(cursorImage, x + 18, y + 28);
				return;
			}
			if (area == 0 && cursorY == 0) {
				graphics.drawImage(cursorImage, stockX + 18, stockY + 28);
			} else if (area == 0 && cursorY == 1) {
				if (reserveCount > 0) {
					// Reserve cards are 18 pixels apart from x = 8; with 3 cards the cursor is at
					// 2 * 18 + 8 + 18 = 62.
					graphics.drawImage(cursorImage, (reserveCount - 1) * 18 + 8 + 18, 94);
				} else {
					graphics.drawImage(cursorImage, 26, 94);
				}
			} else if (1 <= area && area <= 4 && cursorY == 0) {
				graphics.drawImage(cursorImage, foundationX + (area - 1) * foundationSpacing + 4, foundationY + 28);
			} else {
				graphics.drawImage(cursorImage, 12, 146);
			}
		}
	}

	private void drawTitle() {
		graphics.drawImage(backgroundImage, 0, 0);
		if (titleInfoShown) {
			drawLines(titleLines, 68 - textHeight(12), titleTextY);
			drawCenteredText("(C)Sample-Soft Ver.2.8", 226, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		} else if (tapPromptShown) {
			drawCenteredText("TAP SCREEN!", 140, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
		}
		drawBorder(4, 4);
	}

	private void showRules() {
		showRules("[\u76ee\u6a19]\n\u5168\u3066\u306e\u672d\u3092\u53f0\u5ea7\u306b\u540c\u3058\u30b9\u30fc\u30c8\u3067\uff19\u3088\u308a\u306e\n\u6570\u4e0a\u304c\u308a\u306b\u306a\u308b\u3088\u3046\u306b\u79fb\u52d5\u3055\u305b\u308b\u3002\n\n[\u30eb\u30fc\u30eb]\n\u5834\u672d\u306f\u624b\u524d\u306e1\u679a\u306e\u307f\u751f\u304d\u3066\u304a\u308a\u3001\u53f0\u5ea7\u3001\n\u307e\u305f\u306f\u5834\u672d\u306e\u7a7a\u30b9\u30da\u30fc\u30b9\u306b\u79fb\u52d5\u53ef\u80fd\u3067\u3059\u3002\n\n[\u64cd\u4f5c\u88dc\u8db3]\n\u30c0\u30d6\u30eb\u30bf\u30c3\u30d7\uff08\u6c7a\u5b9a\u30ad\u30fc\u30922\u5ea6\u62bc\u3057\uff09\u3067\u3001\n\u305d\u306e\u672d\u304c\u53f0\u5ea7\u3078\u79fb\u52d5\u53ef\u80fd\u306a\u5834\u5408\u306f\u79fb\u52d5\n\u3055\u305b\u307e\u3059\u3002\n\n",
				"");
	}

	private void drawPanelScreen() {
		drawPanel(panelX, panelY, true);
		drawLines(panelLines, 74, panelTextY);
	}

	/** A panel centred on the 240 px screen with its top-left corner at (x, y). */
	private void drawPanel(int x, int y, boolean selected) {
		drawPanel(x, y, 240 - x * 2, 240 - y * 2, selected);
	}

	/** A plain panel filled with color inside a one-pixel frame of frameColor. */
	private void drawPanel(int x, int y, int width, int height, int color, int frameColor) {
		fillRect(x, y, width, height, frameColor);
		fillRect(x + 1, y + 1, width - 2, height - 2, color);
	}

	private void drawElapsedTime() {
		drawText(formatTime(elapsedMillis / 1000), 4, 222);
	}

	private void setupBonus(int item, int hours, String message, String detail) {
		int total;
		// In state -4, saved strings 1 and 2 are cleared and the total is just hours. Otherwise
		// hours are added to the current count when the item is held with a count of at most 3.
		if (state != -4) {
			if (isTimerActive(item) && remainingHours(item) <= 3) {
				total = remainingHours(item) + hours;
			} else {
				total = hours;
			}
		} else {
			saveString(1, "");
			saveString(2, "");
			saveConfig();
			total = hours;
		}
		bonusItem = item;
		bonusHours = total;
		// The hours figure in the text is replaced by the total; hours 2 added to a count of 3
		// shows 5.
		bonusMessage = replaceText(message, hours + "\u6642\u9593", total + "\u6642\u9593");
		bonusDetail = replaceText(detail, hours + "\u6642\u9593", total + "\u6642\u9593");
		bonusReady = true;
	}

	private int gridCellX(int col, int row) {
		return gridX + col * gridStep;
	}

	private int score() {
		return scoreFor(moveCount);
	}

	private String orientationLabel(int mode) {
		if (mode != 1) {
			if (mode != 2) {
				if (mode != 6) {
					return "\u753b\u9762\n\u56de\u8ee2";
				}
				return " \u5411\u304d\n(\u81ea\u52d5)";
			}
			return "\u5411\u304d\n(\u7e26)";
		}
		return "\u5411\u304d\n(\u6a2a)";
	}

	// 26 and 27 are the jokers
	private int cardCode(int index) {
		if (index != 26 && index != 27) {
			// Low 4 bits hold rank 1 to 13, the bits above hold (index / 13 * 2 + 1). Index 14
			// gives rank 2 and 3 << 4 = 48, so code 50. Jokers get 80, with rank bits 0.
			int suit = index / 13 * 2 + 1 << 4;
			return index % 13 + 1 | suit;
		}
		return 80;
	}

	private int cardRankAt(int x, int y, int dx, int dy) {
		return cardRank(findCard(x, y, dx, dy));
	}

	private boolean canPlayCard(int card) {
		if (gameType == 81) {
			// In game type 81 a card with rank 1 always plays; any other card must be exactly one
			// above a top in either foundation row.
			if ((card & 0xf) == 1) {
				return true;
			}
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 4; j++) {
					if (foundationTops[i][j] + 1 == card) {
						return true;
					}
				}
			}
			return false;
		}
		return canPlay(card);
	}

	private boolean isStockEmpty() {
		return reserveCount == 0 && !canPlayCard(heldCards[0]);
	}

	private void handleTouchMove(int rawX, int rawY, int pointer) {
		int x = toViewX(rawX);
		int y = toViewY(rawY);
		if (clampTouchX) {
			// x is held within 0 to 239.
			if (x >= 239) {
				x = 239;
			}
			if (x <= 0) {
				x = 0;
			}
		}
		touchX[pointer] = x;
		touchY[pointer] = y;
		// a move of more than 12 pixels from the start counts as a drag
		if (Math.abs(touchStartX[pointer] - touchX[pointer]) <= 12) {
			if (Math.abs(touchStartY[pointer] - y) > 12) {
				touchDragged[pointer] = true;
			}
		} else {
			touchDragged[pointer] = true;
		}
		if (pointer == 0) {
			onPrimaryMove();
		}
		// A primary-pointer drag that handleDrag takes, outside menus, dialogs and key waits and
		// with no touch target, ends here; anything else is passed on as a move.
		if (!waitingKey && !menuShown && !dialogShown && pointer == 0 && handleDrag(touchX[pointer], touchY[pointer], touchDown) && touchTargets[pointer] == -1) {
			return;
		}
		touchMoved[pointer] = true;
		onTouchMove(touchX[pointer], touchY[pointer], pointer);
	}

	private void handleKey(int key) {
		// After a finished pair, the next key only removes the selection.
		if (selectionDone) {
			removeSelected();
			repaintBoard();
			selectionDone = false;
			setMenuMode(3);
			return;
		}
		timeSkipped = false;
		switch (key) {
			case 1:
				{
					int[] row = gridCards[cursorRow];
					if (row[cursorColumn] == 0) {
						break;
					}
					boolean[] selectedRow = gridSelected[cursorRow];
					if (selectedRow[cursorColumn]) {
						selectedCount--;
						selectedRow[cursorColumn] = false;
						break;
					}
					// With one card already chosen, this one completes the pair; an invalid pair
					// is cancelled.
					if (selectedCount == 1) {
						selectedRow[cursorColumn] = true;
						if (!isValidSelection(gridSelected, selectedCount)) {
							cancelSelection();
							break;
						}
						selectionDone = true;
						setMenuMode(3);
						setSoftKeys(3);
					} else {
						selectedCount++;
						selectedRow[cursorColumn] = true;
					}
					refreshGrid();
					break;
				}
			case 2:
			case 3:
			case 4:
			case 5:
				{
					int startColumn = cursorColumn;
					// Row wrap-around uses the height of the starting column.
					int rows = columnHeight(startColumn);
					// move with wrap-around, skipping empty cells
					do {
						if (key == 2) {
							cursorRow = cursorRow <= 0 ? rows - 1 : cursorRow - 1;
						} else if (key == 3) {
							cursorRow = cursorRow >= rows - 1 ? 0 : cursorRow + 1;
						} else if (key == 4) {
							cursorColumn = cursorColumn <= 0 ? gridColumns - 1 : cursorColumn - 1;
						} else if (key == 5) {
							cursorColumn = cursorColumn >= gridColumns - 1 ? 0 : cursorColumn + 1;
						}
					} while (gridCards[cursorRow][cursorColumn] == 0 && cursorColumn != startColumn);
					cursorMoved = true;
					break;
				}
			case 6:
				if (gameType != 54 && gameType != 55) {
					resetGrid();
					refreshGrid();
					repaintBoard();
				}
				break;
			case 18:
				timeSkipped = true;
				// Key 18 adds 10 seconds and sets timeSkipped, which any other key clears.
				elapsedMillis += 10000;
				break;
			default:
				break;
		}
	}

	// create URL string for Ranking.
	private boolean registerScore(int score, int mode, String comment, int game) {
		String text = comment.length() > 20 ? comment.substring(0, 20) : comment;
		// game is 0-based: the ranking app number is game + 1, and rankingIds is indexed by game.
		int gameNo = game + 1;
		String url = "http://ranking.example/app/Card/rankingreg.php?app=Card_" + gameNo + "&score=" + generateCode(score) + "&id=" + rankingIds[gameNo - 1]
				+ "&comment=" + urlEncode(text);
		// Success only when the first '|'-separated field of the reply is OK.
		return splitString('|', buildUrl(url + "&ver=3"))[0].equals("OK");
	}

	private boolean hitTestBoard(int x, int y) {
		// Game types 60 and 61 have no foundation hit boxes.
		if (gameType != 60 && gameType != 61) {
			for (int f = 0; f < 4; f++) {
				int left = columnSpacing * f + foundationX;
				int top = foundationY;
				if (left <= x && x <= left + cardWidth && top <= y && y <= top + cardHeight + 12) {
					hitX = f;
					hitY = 0;
					return true;
				}
			}
		}
		for (int col = 0; col < columnCount; col++) {
			int left = columnSpacing * col + tableauX;
			int top = columnBottomY(col, 1);
			if (left <= x && x <= left + cardWidth && top <= y && y <= top + cardHeight + 24) {
				hitX = col;
				hitY = 1;
				return true;
			}
		}
		if (gameType != 56 && gameType != 60 && gameType != 59) {
			if (stockX <= x && x <= stockX + cardWidth + 12 && stockY <= y && y <= stockY + cardHeight + 24) {
				// hitX = columnCount marks the stock, one past the last column.
				hitX = columnCount;
				hitY = cursorY;
				return true;
			}
		}
		// Game type 59 has reserve slots instead of the stock; hitY is the slot index.
		if (gameType == 59) {
			for (int i = 0; i < reserveSize; i++) {
				int top = stockY + reserveSpacing * i;
				if (stockX <= x && x <= stockX + cardWidth + 12 && top <= y && y <= top + cardHeight + 12) {
					hitX = columnCount;
					hitY = i;
					return true;
				}
			}
		}
		return false;
	}

	private void dealGrid() {
		if (countPlay) {
			playCounts[gameType]++;
		}
		for (int i = 0; i < 52; i++) {
			usedCards[i] = 0;
		}
		cardsPlaced = 0;
		int usedOnce = 0;
		int usedTwice = 0;
		int previous = -1;
		// each rank at most twice, never the same rank twice in a row
		for (int i = 0; i < reserveSize; i++) {
			int rank;
			int bit;
			int once;
			do {
				rank = randomBelow(13) + 1;
				bit = 1 << rank;
				once = usedOnce & bit;
			} while (once != 0 && (usedTwice & bit) != 0 || rank == previous);
			// A rank is first marked in usedOnce, and on its second use in usedTwice. Rank 5 drawn
			// twice sets bit 32 in both masks, so it is never drawn again.
			if (once == 0) {
				usedOnce |= bit;
			} else if ((usedTwice & bit) == 0) {
				usedTwice |= bit;
			}
			foundationCards[i] = drawRandomCard(rank);
			previous = rank;
		}
		// Rows are filled from the bottom up.
		for (int row = gridRows - 1; row >= 0; row--) {
			for (int col = 0; col < gridColumns; col++) {
				gridCards[row][col] = drawRandomCard(-1);
				cardsPlaced++;
			}
		}
		heldCards[0] = drawRandomCard(-1);
		cursorColumn = 0;
		pickCount = 0;
		cursorRow = 0;
		comboCount = 0;
		reserveCount = reserveSize;
		heldCards[1] = 0;
		updateBoard();
	}

	// timeout in milliseconds, -1 waits without limit
	private void waitForKey(int timeout) {
		waitingKey = true;
		// One tick per 15 ms wait; a 3000 ms timeout gives 200 ticks.
		int ticks = timeout / 15;
		setMenuMode(0);
		// First waits until bits 2, 0x4000000 and 0x8000000 are all released, so a key still held
		// is not taken as the answer.
		while ((tickCounter() & 0x4000000) != 0 || (tickCounter() & 0x8000000) != 0 || (tickCounter() & 2) != 0) {
			sleepQuietly(15);
		}
		while ((tickCounter() & 2) == 0 && (tickCounter() & 0x4000000) == 0 && (tickCounter() & 0x8000000) == 0) {
			sleepQuietly(15);
			// A timeout of -1 never counts down.
			if (timeout != -1 && --ticks == 0) {
				break;
			}
		}
		flushKeys();
		setMenuMode(0);
		setSoftKeys(0);
		clearInput();
		waitingKey = false;
	}

	private boolean onTableauTouchDown(int x, int y, boolean pressed) {
		if (!pressed) {
			return false;
		}
		// All hit results are cleared on every press.
		hitColumn = -1;
		hitFoundation = -1;
		hitX = -1;
		hitY = -1;
		if (state != 103) {
			return false;
		}
		if (hitTestTableau(x, y)) {
			int area = hitArea;
			if (area == 0) {
				selectedX = hitX;
				selectedY = hitY;
			} else if (area == 1) {
				cursorColumn = hitColumn;
			} else if (area == 2) {
				heldCards[1] = hitFoundation;
			}
			// Only a cell hit sets hitX, so only cell hits send key 1 on release.
			focusArea = area;
			touchHandled = true;
		}
		return true;
	}

	private boolean onTableauTouchUp(int x, int y, boolean released) {
		if (!released) {
			return false;
		}
		if (state != 103) {
			return false;
		}
		if (hitX != -1) {
			pressKey(1);
			cursorMoved = false;
			cursorShown = false;
		}
		return true;
	}

	private void clearSelection4() {
		pickCount = 0;
		pickX = -1;
		pickY = -1;
		pickCard = -1;
		pickTime = 0L;
	}

	/** Number of cards in a column of boardCards, up to the first empty entry. */
	private int cardCount(int col) {
		int count = 0;
		while (count < boardCards[col].length && boardCards[col][count] != 0) {
			count++;
		}
		return count;
	}

	private int cardRank(int card) {
		return card & 0xf;
	}

	/** The card at grid cell (x + dx, y + dy), or 0 outside the grid. */
	private int findCard(int x, int y, int dx, int dy) {
		int col = x + dx;
		int row = y + dy;
		if (col < 0 || col >= gridColumns || row < 0 || row >= gridRows) {
			return 0;
		}
		return gridCards[row][col];
	}

	/** Whether the last card of a column is face up (bit 0x100 marks a face-down card). */
	private boolean lastCardOpen(int col) {
		int count = cardCount(col);
		return count > 0 && (boardCards[col][count - 1] & 0x100) == 0;
	}

	/** An ace plays on an empty foundation (112), any other card on the card one below it. */
	private boolean canPlay(int card) {
		for (int i = 0; i < 4; i++) {
			int top = foundationCards[i];
			if ((card & 0xf) == 1 ? top == 112 || top == 0 : top != 112 && top + 1 == card) {
				return true;
			}
		}
		return false;
	}

	/** A new random card code; rank -1 takes any rank. */
	private int dealRandomCard(int rank) {
		return cardCode(drawRandomCard(rank));
	}

	private int dealRandomCard() {
		return dealRandomCard(-1);
	}

	// reserve cells: two columns, rows overlapping downwards
	private int cellX(int col) {
		return gridX + col * gridStep;
	}

	private int cellY(int row) {
		return tableauY + row * cardOffset;
	}

	private int cellX(int col, int row) {
		return gridLeft + col * cellWidth;
	}

	private int cellY(int col, int row) {
		return gridTop + row * cellHeight;
	}

	private int foundationXAt(int index) {
		return foundationX + index * foundationSpacing;
	}

	/** Top of the last card of a column; area 0 is the foundation row. */
	private int columnBottomY(int col, int area) {
		if (area == 0) {
			return foundationY;
		}
		int count = cardCount(col);
		return tableauY + (count > 0 ? count - 1 : 0) * cardOffset;
	}

	/** Drops every key press and release still waiting to be handled. */
	private void flushKeys() {
		for (int i = 0; i < pressedKeys.length; i++) {
			pressedKeys[i] = false;
			releasedKeys[i] = false;
		}
		keyMask = 0;
	}

	/** Forgets the touches in progress, so a held finger does not turn into a drag. */
	private void clearInput() {
		for (int i = 0; i < touchTargets.length; i++) {
			touchTargets[i] = -1;
			touchMoved[i] = false;
			touchDragged[i] = false;
		}
		touchDown = false;
		dragMoved = false;
	}

	/** Cursor mode: 0 hides the cursor, 2 shows it on the board, 3 on a chosen pair. */
	private void setMenuMode(int mode) {
		cursorShown = mode != 0;
		cursorMoved = true;
	}

	/** Pointer 0 moving while a card is dragged carries the card along. */
	private void onPrimaryMove() {
		if (dragging) {
			dragX = touchX[0];
			dragY = touchY[0];
			dragMoved = true;
		}
	}

	/** A pointer that slides off the button it pressed lets go of that button. */
	private void onTouchMove(int x, int y, int pointer) {
		int target = touchTargets[pointer];
		if (target != -1 && findHitTarget(x, y, false) != target) {
			touchTargets[pointer] = -1;
			needRedraw = true;
		}
	}

	private int toViewX(int rawX) {
		return (int) ((rawX - camX - offsetX * scale) / scale);
	}

	private int toViewY(int rawY) {
		return (int) ((rawY - camY - offsetY * scale) / scale);
	}

	/** Two marked cells of the same rank make a pair; Monte Carlo (54, 55) also wants them adjacent. */
	private boolean isValidSelection(boolean[][] marks, int count) {
		int found = 0;
		int[] rows = new int[2];
		int[] cols = new int[2];
		for (int row = 0; row < gridRows; row++) {
			for (int col = 0; col < gridColumns; col++) {
				if (marks[row][col]) {
					if (found == 2) {
						return false;
					}
					rows[found] = row;
					cols[found] = col;
					found++;
				}
			}
		}
		if (found != 2 || (gridCards[rows[0]][cols[0]] & 0xf) != (gridCards[rows[1]][cols[1]] & 0xf)) {
			return false;
		}
		if (gameType == 54 || gameType == 55) {
			return Math.abs(rows[0] - rows[1]) <= 1 && Math.abs(cols[0] - cols[1]) <= 1;
		}
		return true;
	}

	/** Takes the marked cards off the grid. */
	private void removeSelected() {
		for (int row = 0; row < gridRows; row++) {
			for (int col = 0; col < gridColumns; col++) {
				if (gridSelected[row][col]) {
					gridSelected[row][col] = false;
					gridCards[row][col] = 0;
					cardsLeft--;
				}
			}
		}
		selectedCount = 0;
		moveCount++;
		if (cardsLeft <= 0) {
			cleared = true;
		}
	}

	/** Clears every mark on the grid. */
	private void resetGrid() {
		for (int row = 0; row < gridRows; row++) {
			for (int col = 0; col < gridColumns; col++) {
				gridSelected[row][col] = false;
			}
		}
		selectedCount = 0;
	}

	/** Redraws the grid cards, marked ones framed, and the cursor. */
	private void refreshGrid() {
		graphics.beginFrame();
		for (int row = 0; row < gridRows; row++) {
			for (int col = 0; col < gridColumns; col++) {
				if (gridCards[row][col] != 0) {
					drawGridCardHighlighted(col, row, gridSelected[row][col]);
				}
			}
		}
		drawCursor();
		graphics.endFrame();
	}

	/** Redraws the whole screen now. */
	private void repaintBoard() {
		handleTouch(3, 0);
	}

	/** Asks the game loop for a redraw on its next pass. */
	private void updateBoard() {
		needRedraw = true;
	}

	/** Fewer moves score higher: 10 points off per move. */
	private int scoreFor(int moves) {
		return Math.max(0, 10000 - moves * 10);
	}

	/** Line height of text at the given size. */
	private int textHeight(int size) {
		int saved = graphics.getFontSize();
		graphics.setFontSize(size);
		int height = graphics.getFontSize() + graphics.getDescent();
		graphics.setFontSize(saved);
		return height;
	}

	/** Keeps a string setting in its own file. */
	private void saveString(int index, String text) {
		try {
			FileCache.createFile("string" + index, 256);
			DataOutputStream out = FileCache.beginWrite("string" + index, 0);
			out.writeUTF(text);
			out.close();
			FileCache.flushBuffer();
		} catch (Exception e) {
		}
	}
}
