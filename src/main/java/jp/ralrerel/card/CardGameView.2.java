package jp.ralrerel.card;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class CardGameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	public static GameRenderer screen;
	private int moveCount;
	private int backgroundOffsetX;
	private int deckSize;
	private boolean gameInProgress;
	private int backgroundOffsetY;
	private int columnLeft;
	private int turnCount;
	private boolean moveArmed;
	private boolean submenuOpen;
	private float scale;
	private int columnPitch;
	private boolean verticalLayout;
	private boolean touchSelected;
	private boolean soundEnabled;
	private int lastKey;
	private boolean autoMove;
	private boolean backRequested;
	private boolean showTimer;
	private boolean showScore;
	private boolean showMoves;
	private int frameCounter;
	private boolean paused;
	private boolean clearShown;
	private boolean keySelect;
	private boolean dealing;
	private boolean flushDeferred;
	private boolean touchMoved;
	private int columnCount;
	private int pileDepth;
	private boolean layoutPending;
	private int cardOverlap;
	private int foundationLeft;
	private int foundationTop;
	private boolean undoAvailable;
	private int gameType;
	private int stageNumber;
	private boolean dirtyPart7;
	public int highScore;
	private int selectedRule;
	private boolean active;
	private boolean dirtyPart8;
	private long startTime;
	private boolean dirtyPart9;
	private int cursorX;
	private boolean dirtyPart10;
	private boolean timerRunning;
	private int cursorY;
	private boolean dirtyPart11;
	private SpriteImage tallBackground;
	SpriteImage scoreLabel;
	private boolean dirtyPart12;
	private int bestTime;
	private boolean showHints;
	private int gameIndex;
	private boolean initialized;
	private boolean flushing;
	private boolean soundPlaying;
	private SpriteImage leftBackground;
	private boolean menuVisible;
	private boolean touchHeld;
	SpriteImage cardFaces;
	private int screenWidth;
	private int screenHeight;
	private int offsetX;
	private int offsetY;
	private boolean adVisible;
	private SpriteImage rightBackground;
	private int elapsedSeconds;
	private int menuIndex;
	private int heldColumn;
	private int touchColumn;
	SpriteImage cardBack;
	private int sourcePile;
	private int touchRow;
	private int wasteIndex;
	private int returnState;
	private int cardWidth;
	private int stockPos;
	private boolean menuDrawn;
	private boolean lossRecorded;
	private int cardHeight;
	private int slotCount;
	private boolean hintShown;
	private GameRenderer renderer;
	private int gridColumns;
	private int gridRows;
	private int scrollX;
	private int dealLimit;
	private int stockX;
	private int cardsLeft;
	private int scrollY;
	private String message;
	private int drawCount;
	private int stockY;
	private boolean preciseTouch;
	private int topBandHeight;
	private volatile boolean running;
	private int score;
	private int bottomBandHeight;
	private final int[][] foundationPositions;
	private int[][] freeCells;
	private int[] cardOrder;
	SpriteImage iconImage;
	private int[] slots;
	private int[] dealtCards;
	private int[][] grid;
	private int[] stock;
	private int[][] tableau;
	private int[] foundationTops;
	private int[][] foundations;
	private int[] lossCounts;
	private final String[] menuItems;
	private int screenState;
	private Thread gameThread;
	private boolean[] cardFlags;
	private int[] counters;

	/**
	 * Returns the column index, 32768 for the stock area in game types 14-16 and 19-20, or -1.
	 * columnAt tests that same 0x8000 bit.
	 */
	private int hitTestColumn(int x, int y) {
		if (stockX <= x && stockY <= y) {
			int type = gameType;
			if (14 <= type && type <= 16 || 19 <= type && type <= 20) {
				// 山札エリア
				return 32768;
			}
		}
		int column = 0;
		for (int i = 0; i < columnCount; i++) {
			int left = columnLeft + columnPitch * i;
			int top = columnTopY(i);
			if (left <= x && x <= left + cardWidth && top <= y && y <= top + cardHeight + 12) {
				return i;
			}
		}
		if (preciseTouch) {
			return -1;
		}
		// 余白を広げて再判定
		for (; column < columnCount; column++) {
			int left = columnLeft + columnPitch * column;
			int top = columnTopY(column);
			if (left - 12 <= x && x <= left + cardWidth + 12 && top - 12 <= y && y <= top + cardHeight + 36) {
				return column;
			}
		}
		return -1;
	}

	/**
	 * Rejection-samples a card index from 52 until its copy count is under maxCopies and no rule
	 * rejects it. The rank is the low nibble of cardValue and the suit the 0xf0 bits. avoidRank
	 * and avoidRank2 are honoured only for the first 20 tries; -1 disables each.
	 */
	private int pickCard(int avoidRank, int avoidRank2) {
		int tries = 0;
		int card;
		int rejected;
		int maxCopies;
		do {
			card = randomBelow(52);
			rejected = (avoidRank != -1 && avoidRank == (indexToCard(card) & 0xf) || avoidRank2 != -1 && avoidRank2 == (indexToCard(card) & 0xf)) && tries < 20 ? 1 : 0;
			int limit = this.dealLimit;
			int quarter = (limit - 1) / 4;
			int type = gameType;
			maxCopies = 2;
			if (type != 7) {
				// Copy limit for these types: dealLimit 5 gives (5 - 1) / 2 + 1 = 3. Suits 32 and
				// 64 are always rejected here.
				if (type != 8 && type != 10 && type != 12 && type != 17 && type != 19) {
					// Default copy limit: dealLimit 5 gives (5 - 1) / 4 + 1 = 2. After 60 tries it
					// drops to 2.
					limit--;
					limit = limit / 4 + 1;
					if (tries >= 60) {
						limit = 2;
					}
				} else {
					limit--;
					limit = limit / 2 + 1;
					int suit = indexToCard(card) & 0xf0;
					if (suit == 32 || suit == 64) {
						rejected = 1;
					}
				}
			} else {
				// Type 7 rejects suits 32, 48 and 64 on every try, whatever the copy count.
				int suit = indexToCard(card) & 0xf0;
				if (suit == 32 || suit == 48 || suit == 64) {
					rejected = 1;
				}
			}
			int currentType = gameType;
			// Type 18 allows one copy of each card. Type 17 keeps two copies once dealLimit
			// reaches 2.
			if (currentType != 17) {
				if (currentType == 18) {
					maxCopies = 1;
				} else {
					maxCopies = limit;
				}
			} else if (this.dealLimit < 2) {
				maxCopies = limit;
			}
			tries++;
		} while (dealtCards[card] >= maxCopies || rejected != 0);
		// Every 13th draw raises dealLimit, so later picks allow more copies.
		if (++drawCount % 13 == 0) {
			this.dealLimit++;
		}
		return card;
	}

	private boolean isSelectionValid() {
		return isSelectable(cursorX, cursorY, keySelect);
	}

	private boolean canStackOnGrid(int card) {
		for (int column = 0; column < gridColumns; column++) {
			int depth = gridDepth(column);
			if (depth >= 1) {
				depth--;
				if (canStack(card, grid[depth][column])) {
					return true;
				}
			}
		}
		return false;
	}

	private void moveToFreeCell() {
		moveArmed = false;
		int source = this.sourcePile;
		if (source >= 10) {
			return;
		}
		int card = lastCard(source);
		int target = cursorX;
		// A cursorX of 40 and up addresses foundations four per row: 45 is row 1, column 1.
		if (!canPlaceInCell(foundations[(target - 40) / 4][(target - 40) % 4], card)) {
			return;
		}
		foundations[(cursorX - 40) / 4][(cursorX - 40) % 4] = card;
		cardsLeft--;
		updateCounts();
		int index = lastIndex(this.sourcePile);
		// The source slot is cleared only after the card is placed and counted.
		tableau[this.sourcePile][index] = 0;
		if (cardsLeft == 0) {
			active = false;
			onCleared();
		} else {
			checkNextCellMove();
		}
	}

	private void handleMenuKey(int key) {
		int firstIndex = 0;
		// Keys 10, 11, 13 and 14 jump to a menu item and then act as confirm (key 1).
		switch (key) {
			case 10:
				scrollX = 0;
				scrollY = 0;
				this.menuIndex = 1;
				key = 1;
				break;
			case 11:
				this.menuIndex = 2;
				key = 1;
				break;
			case 13:
				this.menuIndex = 3;
				key = 1;
				break;
			case 14:
				this.menuIndex = 0;
				key = 1;
				break;
			default:
				break;
		}
		if (key != 1) {
			if (key != 2) {
				if (key != 3) {
					// Any key other than 1, 2, 3 and 7 ends the loop by clearing active.
					if (key != 7) {
						active = false;
					} else {
						closeMenu();
						backRequested = true;
					}
				} else {
					int index = this.menuIndex;
					// Keys 2 and 3 move the selection and wrap at both ends.
					this.menuIndex = index < menuItems.length - 1 ? index + 1 : firstIndex;
				}
			} else {
				int index = this.menuIndex;
				this.menuIndex = (index <= 0 ? menuItems.length : index) - 1;
			}
		} else {
			int index = this.menuIndex;
			int nextState;
			if (index != 0) {
				if (index == 1) {
					selectedRule = ruleFor(gameIndex);
					// Sub-screens record 103 as the state to return to.
					returnState = 103;
					screenState = 5;
					menuDrawn = false;
					return;
				}
				if (index == 2) {
					screenState = 101;
					returnState = 103;
					menuDrawn = false;
					submenuOpen = false;
					return;
				}
				if (index != 3) {
					return;
				}
				nextState = 110;
			} else {
				nextState = 109;
			}
			screenState = nextState;
		}
	}

	private void moveToFoundation() {
		moveArmed = false;
		int source = this.sourcePile;
		int card;
		if (source <= 11) {
			card = movableCard(source);
		} else {
			card = wasteTop();
		}
		int moved;
		// Cards encode rank in the low nibble and suit in bits 4-7. Card 0x21 is the ace of suit
		// index 1.
		if ((card & 0xf) == 1) {
			// エースは空いている組札へ
			int suit = ((card & 0xf0) >> 4) - 1;
			int[][] piles = foundations;
			int[] firstRow = piles[0];
			// Row 0 of foundations fills first and row 1 takes a second ace of the same suit.
			if (firstRow[suit] == 0) {
				firstRow[suit] = card;
			} else {
				piles[1][suit] = card;
			}
			cardsLeft--;
			moved = 1;
		} else {
			moved = 0;
			for (int row = 0; row < 2 && moved == 0; row++) {
				for (int col = 0; col < 4; col++) {
					int[] pileRow = foundations[row];
					// Builds on the pile whose top is one lower in the same suit: 0x25 goes on
					// 0x24. An empty pile holds 0, so it can match only an ace, which is handled
					// above.
					if (pileRow[col] + 1 == card) {
						pileRow[col] = card;
						cardsLeft--;
						moved = 1;
						break;
					}
				}
			}
		}
		if (moved != 0) {
			int from = this.sourcePile;
			// Source 21 is the waste. Entries from wasteIndex - 1 up to stockPos shift down one,
			// then both counters shrink.
			if (from == 21) {
				int i = wasteIndex - 1;
				int end;
				while (true) {
					end = this.stockPos;
					if (i >= end) {
						break;
					}
					int next = i + 1;
					stock[i] = stock[next];
					i = next;
				}
				wasteIndex--;
				this.stockPos = end - 1;
				stock[i] = 0;
				if (wasteTop() == 0) {
					// Moves the cursor to 20 once the waste is empty.
					cursorX = 20;
				}
				slots[0] = 0;
			} else {
				int index = movableIndex(from);
				tableau[this.sourcePile][index] = 0;
			}
			updateCounts();
			// Clearing the last card ends the game instead of looking for another automatic move.
			if (cardsLeft == 0) {
				active = false;
				onCleared();
			} else {
				checkNextMove();
			}
		}
	}

	private boolean hitTestTouch(int x, int y) {
		for (int i = 0; i < 4; i++) {
			int left = columnPitch * i + foundationLeft;
			int top = foundationTop;
			if (left <= x && x <= left + cardWidth && top <= y && y <= top + cardHeight + 12) {
				touchColumn = i;
				touchRow = 0;
				return true;
			}
		}
		for (int i = 0; i < columnCount; i++) {
			int left = columnPitch * i + columnLeft;
			int top = columnY(i, 1);
			if (left <= x && x <= left + cardWidth && top <= y && y <= top + cardHeight + 24) {
				touchColumn = i;
				touchRow = 1;
				return true;
			}
		}
		return false;
	}

	private void dealNewGame() {
		// Dealing over an unfinished game counts as a loss for that game type.
		if (gameInProgress) {
			lossCounts[gameType]++;
		}
		for (int i = 0; i < 52; i++) {
			dealtCards[i] = 0;
		}
		for (int i = 0; i < columnCount; i++) {
			for (int j = 0; j < pileDepth; j++) {
				tableau[i][j] = 0;
			}
		}
		for (int i = 0; i < columnCount; i++) {
			tableau[i][0] = dealRandomCard();
		}
		for (int i = 0; i < 4; i++) {
			// 112 has a low nibble of 0, so isComplete stays false until each top reaches rank 13.
			foundationTops[i] = 112;
		}
		int i = 0;
		int size;
		while (true) {
			size = deckSize;
			if (i >= size - 4) {
				break;
			}
			stock[i] = dealRandomCard();
			i++;
		}
		cursorX = 0;
		cursorY = 1;
		// The stock holds deckSize - 4 cards and cardsLeft starts at deckSize.
		stockPos = size - 4;
		cardsLeft = size;
		layoutCards();
	}

	/**
	 * Draws only the flagged parts, holding LockHolder.lock. Flags are cleared after drawing, inside
	 * the lock.
	 */
	private void flushDirtyParts() {
		if (!dirtyPart7 && !dirtyPart8 && !dirtyPart9 && !dirtyPart10 && !dirtyPart11 && !dirtyPart12) {
			return;
		}
		flushing = true;
		synchronized (LockHolder.lock) {
			if (screen.isInFrame()) {
				if (dirtyPart7) {
					drawPart(7);
				}
				if (dirtyPart8) {
					drawPart(8);
				}
				if (dirtyPart9) {
					drawPart(9);
				}
				if (dirtyPart10) {
					drawPart(10);
				}
				if (dirtyPart11) {
					drawPart(11);
				}
				if (dirtyPart12) {
					drawPart(12);
				}
			} else if (screen.hasSurface()) {
				// 描画スレッド以外からは後回しにする
				if (Thread.currentThread().getId() != gameThread.getId()) {
					flushDeferred = true;
					return;
				}
				if (!screen.isLocked()) {
					screen.lock();
				}
				if (dirtyPart7) {
					drawPart(7);
				}
				if (dirtyPart8) {
					drawPart(8);
				}
				if (dirtyPart9) {
					drawPart(9);
				}
				if (dirtyPart10) {
					drawPart(10);
				}
				if (dirtyPart11) {
					drawPart(11);
				}
				if (dirtyPart12) {
					drawPart(12);
				}
				if (!screen.isLocked()) {
					screen.unlock();
				}
			} else {
				// No canvas yet, so the parts are drawn inside a beginDraw/endDraw pair.
				screen.beginFrame();
				if (dirtyPart7) {
					drawPart(7);
				}
				if (dirtyPart8) {
					drawPart(8);
				}
				if (dirtyPart9) {
					drawPart(9);
				}
				if (dirtyPart10) {
					drawPart(10);
				}
				if (dirtyPart11) {
					drawPart(11);
				}
				if (dirtyPart12) {
					drawPart(12);
				}
				screen.endFrame();
			}
			dirtyPart7 = false;
			dirtyPart8 = false;
			dirtyPart9 = false;
			dirtyPart10 = false;
			dirtyPart11 = false;
			dirtyPart12 = false;
		}
		flushing = false;
	}

	private boolean onTouchDown(int x, int y, boolean enabled) {
		if (!enabled) {
			return false;
		}
		// Cleared first so that a miss leaves -1 and the matching onTouchUp does nothing.
		touchColumn = -1;
		touchRow = -1;
		if (screenState != 103) {
			return false;
		}
		if (hitTestTouch(x, y)) {
			cursorX = touchColumn;
			cursorY = touchRow;
			touchSelected = true;
		}
		// The touch is consumed in state 103 even when nothing was hit.
		return true;
	}

	private boolean onTouchUp(int x, int y, boolean enabled) {
		if (!enabled) {
			return false;
		}
		if (screenState != 103) {
			return false;
		}
		if (touchColumn != -1) {
			// Releasing on a hit target acts as the confirm key.
			handleKey(1);
			touchMoved = false;
		}
		touchHeld = false;
		return true;
	}

	private void resetLayout() {
		layoutPending = false;
		clearSelection();
		resetCounters();
		resetTimer();
	}

	private void drawLines(String[] lines, int x, int y) {
		drawLinesMarked(lines, x, y, null);
	}

	private void drawBackground(int x, int y, int width, int height) {
		GameRenderer target;
		int imageY;
		SpriteImage image;
		int drawX;
		int drawY;
		int imageX;
		if (verticalLayout) {
			// Vertical layout splits at y = 240 and horizontal layout at x = 240. With x 300 and
			// offset 20, the region is drawn at 280 from x 40 of rightBackground.
			if (y >= 240) {
				if (bottomBandHeight <= 0) {
					return;
				}
				target = CardGameView.screen;
				image = tallBackground;
				int offset = backgroundOffsetY;
				imageY = y - offset - 240;
				drawX = x;
				drawY = y - offset;
				imageX = x;
			} else {
				if (topBandHeight <= 0) {
					return;
				}
				target = CardGameView.screen;
				image = tallBackground;
				drawY = y - backgroundOffsetY;
				drawX = x;
				imageX = x;
				imageY = y;
			}
		} else {
			target = CardGameView.screen;
			if (x >= 240) {
				image = this.rightBackground;
				int offset = backgroundOffsetX;
				imageX = x - offset - 240;
				drawX = x - offset;
				drawY = y;
			} else {
				image = leftBackground;
				drawX = x - backgroundOffsetX;
				drawY = y;
				imageX = x;
			}
			imageY = y;
		}
		target.drawRegion(image, drawX, drawY, imageX, imageY, width, height);
	}

	private void updateSoftKeys() {
		int state = this.screenState;
		if (state != 101) {
			if (state == 103) {
				drawMenuItem(1, undoAvailable ? "\u623b\u3059" : "");
				drawMenuItem(2, "\uff92\uff86\uff6d\uff70");
				drawStatusBar();
				drawCursor();
			}
		} else {
			drawHelpPage();
		}
	}

	private void drawScore() {
		// Clears the band so a shorter number leaves no old digits.
		fillRect(120, 0, 120, 19, Color.rgb(0, 0, 0));
		renderer.drawImage(scoreLabel, 136, 3);
		renderer.setColor(Color.rgb(255, 255, 255));
		drawText(formatCounter(score, 3), 200, 2);
	}

	private void drawGridCard(int column, int row, boolean highlight) {
		int x = gridCellX(column, row);
		int y = gridCellY(column, row);
		if (highlight) {
			drawFrameRect(x - 1, y - 1, cardWidth + 1, cardHeight + 1, Color.rgb(255, 255, 0), 3);
		} else {
			// Without a highlight, a 3 px margin is blanked to erase any old frame, then the card
			// is redrawn.
			x -= 3;
			y -= 3;
			drawBackground(x, y, cardWidth + 6, cardHeight + 6);
			drawCardImage(gridCellX(column, row), gridCellY(column, row), grid[row][column]);
		}
	}

	private void drawCells(int row) {
		int slot = 0;
		if (row != 0) {
			if (row == 1) {
				for (; slot < 4; slot++) {
					int x = slot * 40 + 30;
					int card = freeCells[1][slot];
					if (card == 0) {
						drawBackground(x, 20, cardWidth, cardHeight);
					} else {
						drawCardImage(x, 20, card);
					}
				}
			}
		} else {
			// Row 0 draws at foundationPositions and row 1 at x = 30 + 40 * slot. A value of 0
			// draws an empty blank.
			for (int i = 0; i < 4; i++) {
				int[] position = foundationPositions[i];
				int x = position[0];
				int y = position[1];
				int card = freeCells[0][i];
				if (card == 0) {
					drawBackground(x, y, cardWidth, cardHeight);
				} else {
					drawCardImage(x, y, card);
				}
			}
		}
	}

	/**
	 * Fills only the first empty slot per call, taking the card at stockPos.
	 */
	private void dealToSlot() {
		int index = 0;
		int slot = 0;
		while (slot < slotCount) {
			if (slots[slot] != 0) {
				slot++;
				continue;
			}
			int pos = this.stockPos;
			slots[slot] = stock[pos];
			this.stockPos = pos + 1;
			renderer.beginFrame();
			paintScreen();
			renderer.endFrame();
			break;
		}
		// slots[15] holding 52 means every card has been dealt.
		if (slots[15] == 52) {
			changeState(100);
			onAllDealt();
			return;
		}
		// The game is stuck when none of the first seven slots is playable.
		for (; index < 7; index++) {
			if (isPlayable(slots[index])) {
				return;
			}
		}
		changeState(100);
		// A loss is recorded only if slots[16] is empty and no loss was already recorded.
		if (slots[16] == 0 && !lossRecorded) {
			lossCounts[gameType]++;
		}
		renderer.beginFrame();
		paintScreen();
		showMessage("\u624b\u8a70\u307e\u308a\u3067\u3059\u2026", 80);
		renderer.endFrame();
		onStuck();
	}

	private int rankAt(int source, int column, int position, int depth) {
		int card;
		if (source != 0) {
			if (source != 1) {
				return 0;
			}
			// Depth 0 gives -1, and a depth past the waste gives rank 0.
			if (depth == 0) {
				return -1;
			}
			int waste = this.wasteIndex;
			if (waste < depth) {
				return 0;
			}
			card = stock[waste - depth];
		} else {
			card = tableau[position][column];
		}
		return card & 0xf;
	}

	private int countEmptyColumns() {
		int count = 0;
		for (int i = 0; i < pileDepth; i++) {
			if (tableau[i][0] == 0) {
				count++;
			}
		}
		return count;
	}

	private int pileSpacing(int column) {
		int spacing = cardOverlap;
		int height;
		// Shrinks the overlap until the pile fits in 98 px, never below 5. With cardHeight 30,
		// overlap 12 and 8 cards, 114 px falls to 93 px at spacing 9.
		do {
			height = 0;
			for (int i = 0; i < pileDepth && tableau[column][i] != 0; i++) {
				if (i == 0) {
					height += cardHeight;
				} else {
					height += spacing;
				}
			}
		} while (height > 98 && --spacing > 5);
		return spacing;
	}

	private int columnAt(int x) {
		int held = this.heldColumn;
		// A held column without the 0x8000 stock bit always wins. Without a hold, the touched
		// column gets 24 px of slack.
		if (held != -1 && (0x8000 & held) == 0) {
			return held;
		}
		if (held == -1) {
			int touched = this.touchColumn;
			if (touched != -1) {
				int left = columnLeft + columnPitch * touched;
				if (left - 24 <= x && x <= left + cardWidth + 24) {
					return touched;
				}
			}
		}
		int column = 0;
		for (int i = 0; i < columnCount; i++) {
			int left = columnLeft + columnPitch * i;
			if (left <= x && x <= left + cardWidth) {
				return i;
			}
		}
		for (; column < columnCount; column++) {
			int left = columnLeft + columnPitch * column;
			if (left - 12 <= x && x <= left + cardWidth + 12) {
				return column;
			}
		}
		return -1;
	}

	private int pickCardAbove(int maxRank) {
		int card;
		int rejected;
		do {
			card = randomBelow(52);
			rejected = maxRank != -1 && (indexToCard(card) & 0xf) <= maxRank ? 1 : 0;
		} while (dealtCards[card] >= 1 || rejected != 0);
		return card;
	}

	private boolean isComplete() {
		for (int i = 0; i < 4; i++) {
			if ((foundationTops[i] & 0xf) != 13) {
				return false;
			}
		}
		return true;
	}

	private boolean hasGridMove(int targetColumn, int targetRow) {
		for (int row = 0; row < gridRows; row++) {
			for (int column = 0; column < gridColumns; column++) {
				if (grid[row][column] != 0 && canMoveBetween(column, row, targetColumn, targetRow)) {
					return true;
				}
			}
		}
		return false;
	}

	private void moveToFoundationGrid() {
		moveArmed = false;
		int source = this.sourcePile;
		int card;
		if (source >= 40) {
			card = stock[source - 40];
		} else if (source <= 11) {
			card = exposedCard(source);
		} else {
			card = reserveTop();
		}
		// An ace picks its own target: row 0 if empty, else row 1. If both hold that suit, nothing
		// moves. cursorX becomes 30 + suit.
		if ((card & 0xf) == 1) {
			int suit = ((card & 0xf0) >> 4) - 1;
			int[][] piles = foundations;
			if (piles[0][suit] == 0) {
				cursorY = 0;
			} else {
				if (piles[1][suit] != 0) {
					return;
				}
				cursorY = 1;
			}
			suit += 30;
			cursorX = suit;
		} else if (!canBuild(foundations[cursorY][cursorX - 30], card)) {
			return;
		}
		foundations[cursorY][cursorX - 30] = card;
		cardsLeft--;
		updateCounts();
		int from = this.sourcePile;
		// Sources of 40 and up are stock slots, indexed by source - 40.
		if (from >= 40) {
			stock[from - 40] = 0;
		} else if (from == 21) {
			int type = gameType;
			if (type == 68 || type == 69 || type == 70 || 89 <= type && type <= 92) {
				int i = this.wasteIndex - 1;
				int end;
				while (true) {
					end = this.stockPos;
					if (i >= end) {
						break;
					}
					int next = i + 1;
					stock[i] = stock[next];
					i = next;
				}
				this.wasteIndex--;
				this.stockPos = end - 1;
				stock[i] = 0;
			} else {
				int index = wasteTopIndex();
				stock[index] = 0;
				// The slots[0] count is decremented but never taken below 0.
				int count = slots[0];
				if (count > 0) {
					slots[0] = count - 1;
				}
			}
		} else if (from == 20) {
			int i = this.wasteIndex;
			int end;
			while (true) {
				end = this.stockPos;
				if (i >= end) {
					break;
				}
				int next = i + 1;
				stock[i] = stock[next];
				i = next;
			}
			this.stockPos = end - 1;
			stock[i] = 0;
		} else {
			int index = topIndexOf(from);
			int[] pile = tableau[this.sourcePile];
			pile[index] = 0;
			if (index > 0) {
				// 下のカードの重なりフラグを外す
				pile[index - 1] &= ~0x100;
			}
		}
		if (cardsLeft == 0) {
			active = false;
			onCleared();
		} else {
			checkNextHomeMove();
		}
	}

	/** Foundation build: the card one rank above the top in the same suit. */
	private boolean canBuild(int top, int card) {
		return top != 0 && top + 1 == card;
	}

	/** A grid card moves onto an empty cell or onto a card one rank higher of the other colour. */
	private boolean canMoveBetween(int column, int row, int targetColumn, int targetRow) {
		if (column == targetColumn && row == targetRow) {
			return false;
		}
		int target = grid[targetRow][targetColumn];
		int card = grid[row][column];
		return target == 0 || (card & 0xf) + 1 == (target & 0xf) && canStackOn3(card, target);
	}

	/** An empty cell takes an ace, a filled one the next rank of its suit. */
	private boolean canPlaceInCell(int cell, int card) {
		if (cell == 0) {
			return (card & 0xf) == 1;
		}
		return cell + 1 == card;
	}

	/** Sets the screen state and has the next frame redraw the menu. */
	private void changeState(int state) {
		screenState = state;
		menuDrawn = false;
	}

	/**
	 * Row * 4 + column of the foundation (two rows of four) that takes the card, or -1. An ace
	 * takes the column of its suit in the first empty row.
	 */
	private int foundationSlotFor(int card) {
		if (card == 0) {
			return -1;
		}
		if ((card & 0xf) == 1) {
			int suit = ((card & 0xf0) >> 4) - 1;
			for (int row = 0; row < 2; row++) {
				if (foundations[row][suit] == 0) {
					return row * 4 + suit;
				}
			}
			return -1;
		}
		for (int row = 0; row < 2; row++) {
			for (int col = 0; col < 4; col++) {
				if (foundations[row][col] != 0 && foundations[row][col] + 1 == card) {
					return row * 4 + col;
				}
			}
		}
		return -1;
	}

	/** With auto move on, moves the next column card that fits a cell. */
	private void checkNextCellMove() {
		if (!autoMove) {
			return;
		}
		for (int i = 0; i < columnCount && i < 10; i++) {
			int index = topIndexOf(i);
			int slot = index < 0 ? -1 : foundationSlotFor(tableau[i][index]);
			if (slot >= 0) {
				sourcePile = i;
				cursorX = 40 + slot;
				moveToFreeCell();
				return;
			}
		}
	}

	/** With auto move on, moves the next column card that fits a foundation (grid layout). */
	private void checkNextHomeMove() {
		if (!autoMove) {
			return;
		}
		for (int i = 0; i < columnCount; i++) {
			int slot = foundationSlotFor(exposedCard(i));
			if (slot >= 0) {
				sourcePile = i;
				cursorY = slot / 4;
				cursorX = 30 + slot % 4;
				moveToFoundationGrid();
				return;
			}
		}
	}

	/** With auto move on, moves the next column or waste card that fits a foundation. */
	private void checkNextMove() {
		if (!autoMove) {
			return;
		}
		for (int i = 0; i < columnCount; i++) {
			if (foundationSlotFor(movableCard(i)) >= 0) {
				sourcePile = i;
				moveToFoundation();
				return;
			}
		}
		if (foundationSlotFor(wasteTop()) >= 0) {
			sourcePile = 21;
			moveToFoundation();
		}
	}

	/** Draws lines of text; a marked line is drawn in yellow. */
	private void drawLinesMarked(String[] lines, int x, int y, boolean[] marks) {
		for (int i = 0; i < lines.length; i++) {
			boolean marked = marks != null && i < marks.length && marks[i];
			renderer.setColor(marked ? Color.rgb(255, 255, 0) : Color.rgb(255, 255, 255));
			renderer.drawString(lines[i], x, y + 16 * (i + 1));
		}
	}

	/** Draws one part of the board: 7 score, 8 and 9 the cell rows, 10 columns, 11 status, 12 keys. */
	private void drawPart(int part) {
		switch (part) {
			case 7:
				drawScore();
				break;
			case 8:
				drawCells(0);
				break;
			case 9:
				drawCells(1);
				break;
			case 10:
				for (int i = 0; i < columnCount; i++) {
					int x = columnLeft + columnPitch * i;
					int top = topIndexOf(i);
					// columnTopY is the y of the top card; the cards below it step up by the overlap.
					for (int j = 0; j <= top; j++) {
						drawCardImage(x, columnTopY(i) - cardOverlap * (top - j), tableau[i][j] & 0xff);
					}
				}
				break;
			case 11:
				drawStatusBar();
				break;
			case 12:
				updateSoftKeys();
				break;
			default:
				break;
		}
	}

	/** Index of the top card of a column, -1 when empty. */
	private int topIndexOf(int pile) {
		int index = -1;
		for (int i = 0; i < pileDepth && tableau[pile][i] != 0; i++) {
			index = i;
		}
		return index;
	}

	/** Top card of a column without its flag bits, 0 when empty. */
	private int exposedCard(int pile) {
		int index = topIndexOf(pile);
		return index < 0 ? 0 : tableau[pile][index] & 0xff;
	}

	private int lastCard(int pile) {
		int index = topIndexOf(pile);
		return index < 0 ? 0 : tableau[pile][index];
	}

	private int movableIndex(int pile) {
		return topIndexOf(pile);
	}

	private int movableCard(int pile) {
		int index = movableIndex(pile);
		return index < 0 ? 0 : tableau[pile][index];
	}

	/** Top of the waste (the card below wasteIndex), 0 when the waste is empty. */
	private int wasteTop() {
		return wasteIndex > 0 ? stock[wasteIndex - 1] : 0;
	}

	/** Card of source 20 (the next stock card) or else the waste top. */
	private int reserveTop() {
		if (sourcePile == 20) {
			return wasteIndex < stockPos ? stock[wasteIndex] : 0;
		}
		return wasteTop();
	}

	/** Number of cards in a grid column, counted from row 0. */
	private int gridDepth(int column) {
		int depth = 0;
		while (depth < gridRows && grid[depth][column] != 0) {
			depth++;
		}
		return depth;
	}

	/** Whether the cursor position holds something to pick; keys may also rest on empty places. */
	private boolean isSelectable(int x, int y, boolean byKey) {
		if (x == 20) {
			return stockPos > 0;
		}
		if (x == 21) {
			return wasteTop() != 0;
		}
		if (y == 1 && x < columnCount) {
			return byKey || topIndexOf(x) >= 0;
		}
		return byKey;
	}

	/** Every card dealt into the slots: the game is won. */
	private void onAllDealt() {
		if (!lossRecorded) {
			onCleared();
		}
	}

	/** Ends a cleared game: stops the clock and hands over to finishRound (record, score, end). */
	private void onCleared() {
		gameInProgress = false;
		timerRunning = false;
		clearShown = true;
		finishRound();
	}

	/** Ends a game with no moves left (the loss is counted by the caller). */
	private void onStuck() {
		gameInProgress = false;
		timerRunning = false;
		lossRecorded = true;
	}

	/** Redraws the whole board. */
	private void paintScreen() {
		drawBackground(0, 0, 240, 240);
		for (int part = 7; part <= 12; part++) {
			drawPart(part);
		}
	}

	private void resetCounters() {
		moveCount = 0;
		turnCount = 0;
		score = 0;
		drawCount = 0;
		if (counters != null) {
			for (int i = 0; i < counters.length; i++) {
				counters[i] = 0;
			}
		}
	}

	/** Game type shown by the rules screen for a position in the game list. */
	private int ruleFor(int index) {
		return index >= 0 && index < cardCodes.length ? cardCodes[index] : gameType;
	}

	/** After a card left play: the score follows the cards played, and the score band is redrawn. */
	private void updateCounts() {
		moveCount++;
		score = deckSize - cardsLeft;
		dirtyPart7 = true;
		flushDirtyParts();
	}
}
