package jp.ralrerel.card;
import android.graphics.Color;
import android.media.SoundPool;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

// Card game screen drawn on a SurfaceView.
class AppHolder extends SurfaceView
		implements SurfaceHolder.Callback, Runnable {
	public static GameRenderer gameEngine;
	private int elapsedMillis;
	private boolean needsRedraw;
	private int originX;
	private int curY;
	private int originY;
	private int undoCount;
	private boolean hasSelection;
	private boolean confirmShown;
	private boolean paused;
	private float scaleFactor;
	private int columnSpacing;
	private boolean allowUndo;
	private boolean exitRequested;
	private boolean needRedraw;
	private int lastKey;
	private boolean confirmed;
	private boolean autoMode;
	private int boardTop;
	private int boardLeft;
	private boolean layoutReady;
	private long lastFrameTime;
	private int dropPosition;
	private boolean lastAutoPlay;
	private boolean drawPending;
	private boolean paused2;
	private boolean layoutDirty;
	private SoundPool soundPool;
	private int columnCount;
	private int colCount;
	private int narrowCardWidth;
	private boolean allowAnimation;
	private int bottomMargin;
	private boolean exitPending;
	private boolean aiTurn;
	private int cardWidth;
	private int foundationX;
	private int foundationY;
	private int foundationStep;
	private boolean drawnOnce;
	private int randomSeed;
	private int gameType;
	private boolean effectPending;
	public int cardIndex;
	private int currentCardId;
	private boolean dealing;
	private long previousFrameTime;
	private int cellHeight2;
	private int cursorCol;
	private int cursorRow;
	SpriteImage scoreLabelImage;
	private int selectedColumn;
	private int selectedRow;
	private boolean autoPlaying;
	private int deckPosition;
	private int cursorCol4;
	private int cursorRow2;
	private boolean restartConfirmed;
	private boolean cursorVisible;
	private boolean showCursor;
	SpriteImage iconImage;
	private int adScreenHeight;
	private int actionSource;
	private int matchFirst;
	private int availableHeight;
	private boolean done;
	private SpriteImage overlayImage;
	private int hitTop;
	private int optionValue;
	private SpriteImage buttonSprite;
	private int dragColumn;
	private int actionMode2;
	private int lastAction;
	private int hitColumn;
	private int activeColumn;
	private int drawCount;
	private int hitRow;
	private int nextState;
	long startTime6;
	private int cardWidth3;
	private int stockCount;
	private boolean autoPlay7;
	private boolean autoPlay8;
	private int cardHeight2;
	private int cardsDealt;
	private boolean canUndo;
	private int cardWidth4;
	private boolean confirming;
	private int originY2;
	private int baseHeight;
	private int statusCode;
	private boolean animating;
	private int actionType;
	private GameRenderer renderer;
	private int fpsCount;
	private int stockX;
	private int cardsRemaining;
	private int stockY;
	private int score;
	private boolean inMenu;
	private int animStep;
	private int[] deckCounts;
	private int[][] board;
	private int[][] tableau;
	private int[] foundationTops;
	private int[][] handCards;
	private int[] losses;
	final int[][] cardMatrix;
	private final String[] menuLabels;
	private int state;
	private Thread gameThread;
	private int[] scores;
	private String[] labels;

	// State management

	private void applyCommand(int cmd) {
		// Commands 10 and 11 preselect menu entry 1 or 2 and then act as a confirm.
		switch (cmd) {
		case 10: lastAction = 1; cmd = 1; break;
		case 11: lastAction = 2; cmd = 1; break;
		}

		switch (cmd) {
		case 1:
			switch (lastAction) {
			case 0:
				// While a game is in progress, restarting asks for confirmation (state 111)
				// instead of starting at once.
				if (needsRedraw) {
					restartConfirmed = false;
					state = 111;
				} else {
					startGame(-1);
					autoPlay8 = false;
				}
				break;
			case 1: currentCardId = cardFromDeck(deckPosition); nextState = 103; state = 5; autoPlay7 = false; break;
			case 2: state = 101; nextState = 103; autoPlay7 = false; confirmShown = false; break;
			case 3: 
				saveCursorState();
				clearSlot(4);
				paused = false;
				saveGame2();
				cellHeight2 = 0;
				state = 0;
				resetSession();
				break;
			case 4: 
				saveCursorState();
				clearSlot(4);
				paused = false;
				exitGame();
				break;
			}
			break;
		case 2:
			// Moves up with wrap. With five labels, entry 0 goes to 4, and moving down from 4
			// returns to 0.
			lastAction = ((lastAction > 0) ? lastAction : menuLabels.length) - 1;
			break;
		case 3:
			lastAction = lastAction < (menuLabels.length - 1) ? lastAction + 1 : 0;
			break;
		case 7: 
			playSound();
			confirmed = true;
			break;
		default:
			dealing = false;
		}
	}

	private boolean tryAutoMove() {
		hasSelection = false;
		if (countInColumn(cursorRow2) > 0 && cursorCol4 != -1) {
			int top = tableau[activeColumn][countInColumn(activeColumn) - 1];
			if (foundationTops[cursorCol4] + 1 == top) {
				foundationTops[cursorCol4] = top;
				tableau[activeColumn][countInColumn(activeColumn) - 1] = 0;
				refreshCounts();
				return true;
			}
		}
		return false;
	}

	private boolean hitTestButton(int fingerX, int fingerY) {
		int count = stockCount;
		// An empty stock is treated as one card so the hand region keeps a usable width.
		count = (count != 0 ? count : 1);
		int bounds2 = stockX + cardWidth3 + 24;
		// The hand region widens by 18 px per card after the first. With 3 cards and cardWidth3
		// 40, that is 40 + 8 + 36 + 24 = 108.
		int bounds3 = cardWidth3 + 8 + (count - 1) * 18 + 24;
		if (stockX - 2 <= fingerX && fingerX <= bounds2) {
			if (stockY <= fingerY && fingerY <= stockY + cardHeight2 + 12) {
				hitColumn = 0;
				hitRow = 0;
				return true;
			}
		}
		if (6 <= fingerX && fingerX <= bounds3) {
			if (66 <= fingerY && fingerY <= 66 + cardHeight2 + 12) {
				hitColumn = 0;
				hitRow = 1;
				return true;
			}
		}
		if (6 <= fingerX && fingerX <= 8 + cardWidth3 + 24) {
			if (118 <= fingerY && fingerY <= 118 + cardHeight2 + 24) {
				hitColumn = 0;
				hitRow = 2;
				return true;
			}
		}
		int i = 0;
		 while (true) {
			if (i >= 4) {
				return false;
			}
			// Regions are tested in order and the first hit wins. Column 0 holds the stock and
			// hand areas. Columns 1 to 4 map to i, with the foundation as row 0 and the tableau
			// pile as row 1.
			final int base = i * foundationStep;
			if (
					foundationX + base - 2 <= fingerX &&
					fingerX <= base + foundationX + cardWidth3 + 2
			) {
				int top = foundationY;
				int bottom = top + cardHeight2;
				if (top <= fingerY && fingerY <= bottom + 24) {
					hitColumn = 1 + i;
					hitRow = 0;
					return true;
				}
			}
			int cardCount = 0;
			for (int j = 0; j < columnCount && tableau[i][j] != 0; j++) {
				cardCount++;
			}
			int left = base + originX;
			int right = base + originX + cardWidth3;
			if (left - 2 <= fingerX && fingerX <= right + 2) {
				int top = originY;
				int bottom = originY + (cardCount * narrowCardWidth) + cardHeight2;
				if (top <= fingerY && fingerY <= bottom + 24) {
					Log.i("MyTrace", "touchPosX = " + hitColumn + " touchPosY = " + hitRow);
					hitColumn = 1 + i;
					hitRow = 1;
					return true;
				}
			}
			i++;
		}
	}

	// Deals a new layout, retrying until it has no immediate runs or sequences.
	private void shuffleDeck() {
		// Abandoning a deal while needsRedraw is still set counts as a loss for the current
		// gameType.
		if (needsRedraw) {
			losses[gameType] += 1;
		}

		boolean failed;
		// Retries with no limit until a deal passes every check, so the rules below must always be
		// satisfiable.
		do {
			failed = true;

			for (int k = 0; k < 52; k++) {
				deckCounts[k] = 0;
			}
			drawCount = 0;

			for (int f = 0; f < 4; f++) {
				handCards[0][f] = 0;
				handCards[1][f] = 0;
			}

			for (int c = 0; c < columnCount; c++) {
				for (int s = 0; s < colCount; s++) {
					tableau[c][s] = 0;
				}
			}

			// The fixed card 25 always goes in the first hand slot and is counted in deckCounts
			// before any random draw.
			handCards[0][0] = 25;
			deckCounts[cardIndexOf(25)] += 1;

			int pos = 0;
			int warehouseNum = 0;
			int slot = 0;
			int cachID = 0;
			boolean restart = false;

			// Draws 47 more pieces. A piece whose low nibble is 9 goes to the next hand slot
			// (cachID 1, 2, ...) and starts a new column; any other piece fills the current
			// column. A column reaching 13 cards forces a redeal.
			while (pos < 47) {
				int piece = nextRandomPiece(-1);
				if ((piece & 0xf) == 9) {
					warehouseNum += 1;
					cachID += 1;
					handCards[cachID / 4][cachID % 4] = piece;
					slot = 0;
				} else {
					tableau[warehouseNum][slot] = piece;
					slot += 1;
					if (slot >= 13) {
						restart = true;
						break;
					}
				}
				pos += 1;
			}

			// A deal is kept only when exactly two columns end up empty.
			if (countEmptyColumns() != 2) {
				restart = true;
			}

			if (!restart) {
				failed = false;
				
				for (int c = 0; c < columnCount; c++) {
					for (int s = 0; s < colCount - 3; s++) {
						// Rejects three equal nonzero low nibbles in a row. With s < colCount - 3,
						// this checks windows starting at 0 through colCount - 4.
						if (
								(tableau[c][s] & 0xf) == (tableau[c][s + 1] & 0xf)
								&&
								(tableau[c][s + 1] & 0xf) == (tableau[c][s + 2] & 0xf)
								&&
								(tableau[c][s + 2] & 0xf) >= 1
						) {
							failed = true;
						}

						// Also rejects a next value one higher, or twelve lower (e.g. 29 followed
						// by 17), among the first seven positions of a column.
						if (s <= 5) {
							int card = tableau[c][s];
							int next = tableau[c][s + 1];
							if (card + 1 == next || card - 12 == next) {
								failed = true;
							}
						}
					}
				}
			}
		} while (failed);

		cursorCol = 0;
		elapsedMillis = 0;
		needsRedraw = false;

		startNewGame();
	}

	// Drawing helpers

	private void drawButtons() {
		if (!drawnOnce && !effectPending) {
			return;
		}

		synchronized (LockHolder.lock) {
			boolean iAmCurrentThread;

			if (gameEngine.isInFrame()) {
				if (effectPending) {
					queueEffect(6);
				}
				if (drawnOnce) {
					queueEffect(5);
				}
			} else if (gameEngine.hasSurface()) {
				// While the engine is busy, only the game thread may queue effects. Other threads
				// set drawPending and leave both flags set so the effects are queued later.
				iAmCurrentThread = (Thread.currentThread().getId() == gameThread.getId());
				if (!iAmCurrentThread) {
					drawPending = true;
					return;
				}
				if (!gameEngine.isLocked()) {
					gameEngine.lock();
				}
				if (effectPending) {
					queueEffect(6);
				}
				if (drawnOnce) {
					queueEffect(5);
				}
				if (!gameEngine.isLocked()) {
					gameEngine.unlock();
				}
			} else {
				gameEngine.beginFrame();
				if (effectPending) {
					queueEffect(6);
				}
				if (drawnOnce) {
					queueEffect(5);
				}
				gameEngine.endFrame();
			}

			// Flags are cleared only after queuing, so the early return above keeps them for the
			// next attempt.
			drawnOnce = false;
			effectPending = false;
		}
	}

	private boolean handleTouchUp3(int x, int y, boolean eventHandled) {
		if (!eventHandled) return false;

		// Clearing the hit first keeps a stale hit from being reused when nothing is touched.
		hitColumn = -1;
		hitRow = -1;
		if (state != 103) return false;
		if (hitTestButton(x, y)) {
			// Moving the cursor to a different cell closes the open menu.
			if (cursorCol != hitColumn || cursorRow != hitRow) {
				inMenu = false;
			}
			cursorCol = hitColumn;
			cursorRow = hitRow;
			needRedraw = true;
		}

		return true;
	}
	
	private boolean handleTapOnPanel(int dx, int dy, boolean eventHandled) {
		if (!eventHandled) return false;
		if (state != 103) return false;
		if (dragColumn != -1) {
			moveSelection(1);
			showCursor = false;
		}

		return true;
	}

	private void markWon() {
		canUndo = true;
	}

	private void drawCenteredMessage(String[] lines, int startY, int lineHeight, boolean[] highlights) {
		int maxWidth = 0;
		int count = lines.length;
		for (int i = 0; i < count; i++) {
			if (maxWidth <= renderer.stringWidth(lines[i])) {
				maxWidth = renderer.stringWidth(lines[i]);
			}
		}
		maxWidth += 36;
		// Centres on a 240 px width after 36 px of padding. A widest line of 100 px gives x = 52.
		int centerX = (240 - maxWidth) / 2;
		drawTextBoxWithFlags(lines, centerX, startY, lineHeight, maxWidth, highlights);
	}

	private void drawMenuDialog() {
		int black;
		int white;
		if (exitPending) {
			// Each item takes 26 px plus 44 px of frame. With 3 items the box is 122 px high, and
			// its top is at 59.
			int height = (26 * fpsCount + 44);
			int boxTop = (240 - height) / 2;

			gameEngine.beginFrame();
			drawGradientBox(10, boxTop, 220, height);
			redraw();

			int itemY = boxTop + 12 + 2;
			for (int i = 0; i < fpsCount; i++) {
				drawSettingRow(i, itemY);
				itemY += 26;
			}

			itemY += 6 + 2;
			white = Color.rgb(255, 255, 255);
			black = Color.rgb(0, 0, 0);
			drawCenteredOutlinedText("\u203b\uff7d\uff98\uff70\uff8c\uff9f/\uff85\uff8b\uff9e\uff8a\uff9e\uff70\u306f\u518d\u8d77\u52d5\u5f8c\u6709\u52b9", itemY, white, black);
		} else {
			gameEngine.beginFrame();
			drawGradientBox(10, 80, 220, 80);
			white = Color.rgb(255, 255, 255);
			black = Color.rgb(0, 0, 0);
			drawCenteredOutlinedText("本当にアプリを終了しますか？", 90, white, black);
			redraw();
			addMarker(40, 120, 70, 26, 0);
			addMarker(130, 120, 70, 26, 1);
		}
		gameEngine.endFrame();
	}

	private void drawScreen() {
		switch (state) {
		default:
			return;
		case 101:
			showGoalHelp2();
			break;
		case 103:
			drawMenuItem(1, (canFinish(true)) ? "\u4ea4\u63db" : "");
			drawMenuItem(2, "\uFF92\uFF86\uFF6D\uFF70");
			drawButtons();
			drawSpeedStatus();
			break;
		case 102:
			showHelpScreen();
			break;
		}
	}

	private void drawScore() {
		int offset;
		// Scores of 1000 or more shift both the label and the digits 13 px left.
		if (score >= 1000) {
			offset = -13;
		} else {
			offset = 0;
		}
		fillRect(200, 2, 40, 13, Color.rgb(0, 0, 0));
		renderer.drawImage(scoreLabelImage, offset + 136, 3);
		String text = formatCounter(score, 3);
		offset += 200;
		drawCenteredText2(text, offset, 2);
	}

	private void drawCard(int col, int row, boolean isHighlight) {
		int x = cardX3(col, row);
		int y = cardY2(col, row);
		if (aiTurn && isHighlight) { return; }
		if (isHighlight) {
			drawDiagonalStrip(x - 1, y - 1, cardWidth3 + 1, cardHeight2 + 1, Color.rgb(255, 255, 0), 3);
		} else {
			// The slot outline extends 3 px beyond the card on every side.
			x -= 3;
			y -= 3;
			drawEmptySlot(x, y, cardWidth3 + 6, cardHeight2 + 6);
			drawCardImage(cardX3(col, row), cardY2(col, row), board[row][col]);
		}
	}

	private void drawRemainingCount2() {
		// Draws one card back per 5 cards, rounded up, each 1 px left and 2 px up. For example, 6
		// cards give 2 backs and 0 cards give none.
		int layers = (stockCount + 4) / 5;
		for (int i = 0; i < layers; i++) {
			drawCardFace(this.stockX - (i * 1), stockY - (i * 2), 256);
		}
		if (stockCount > 0) {
			if (gameType == 65 || gameType == 66) {
				String leftText = "残" + formatCounter(stockCount, 2) + "枚";
				int textX = stockX + cardWidth3 + 8;
				int textY = stockY;
				drawHighlightText(leftText, textX, textY);
			} else {
				String bottomText = "残" + formatCounter(stockCount, 2) + "枚";
				int textX = stockX;
				int textY = stockY + cardHeight2 + 4;
				drawHighlightText(bottomText, textX, textY);
			}
		}
	}

	/** The top card of the column goes on the foundation: same suit, one rank up. */
	private boolean canStackOn2(int foundation, int column) {
		int count = countInColumn(column);
		return count > 0 && foundationTops[foundation] + 1 == tableau[column][count - 1];
	}

	private void moveToFoundation(int foundation, int column) {
		if (canStackOn2(foundation, column)) {
			foundationTops[foundation] = tableau[column][countRowCards(column) - 1];
			tableau[column][countRowCards(column) - 1] = 0;
			selectedColumn = -1;
			selectedRow = -1;
			cardsRemaining--;
			needsRedraw = true;
			refreshCounts();
			// Moving the last remaining card ends the round.
			if (cardsRemaining == 0) {
				finishRound();
			}
		}
	}

	private int cellPosition(int index, int type) {
		if (type == 0) {
			return foundationX + (index * columnSpacing);
		} else {
			return originX + (index * columnSpacing);
		}
	}

	private int findEmptyRow(int type) {
		int col = 0;
		// Types 10, 20 and 30 search columns 20, 21 and 22. Any other type searches column 0.
		// Returns -1 when every row is occupied.
		switch (type) {
		case 10: col = 20; break;
		case 20: col = 21; break;
		case 30: col = 22; break;
		}
		int row = 0;
		while (row < columnCount) {
			if (tableau[row][col] == 0) {
				return row;
			}
			row++;
		}
		return -1;
	}

	// Shrinks the card overlap until the column fits on screen.
	private int calcColumnSpacing(int column) {
		int height = 240 - originY;
		int spacing = narrowCardWidth;
		switch (gameType) {
		case 89:
		case 90:
		case 91:
		case 92:
			// These game types reserve 22 px at the bottom of their leftmost columns.
			if (column <= 2) { height -= 22; }
			break;
		case 51:
		case 52:
		case 53:
			if (column <= 3) { height -= 22; }
			break;
		}
		int sum;
		// The first card counts its full height, face-up cards (bit 0x100 clear) add spacing, and
		// face-down cards add bottomMargin. The overlap shrinks one pixel at a time but stops at 5
		// even if the column still overflows.
		do {
			sum = 0;
			for (int i = 0; i < colCount; i++) {
				int card = tableau[column][i];
				if (card == 0) {
					break;
				}
				if (i == 0) {
					sum += cardHeight2;
				} else {
					int faceDown = card & 0x100;
					if (faceDown == 0) {
						sum += spacing;
					} else {
						sum += bottomMargin;
					}
				}
			}
		} while (sum > height && --spacing > 5);
		return spacing;
	}

	private int cardIndexAt(int posY) {
		// Bit 0x8000 in dragColumn means no card can be picked.
		int adjusted = dragColumn & 0x8000;
		int index = -1;
		if (adjusted != 0) {
			return -1;
		}
		// Touch Y is offset by 18 on tablets and by 54 otherwise before it is compared with the
		// layout.
		int touchPos = posY - (Card.isTablet ? 18 : 54);
		int touchPos2 = hitColumn & 0xf;
		int count = countPlayableCards(touchPos2);
		int count2 = countFaceUp(touchPos2);
		computeStackSteps(count, count2);
		if (count > 0) {
			count--;
			count2++;
		}
		int rows = count2 <= 0 ? 1 : count2;
		int cardY = originY + (rows - 1) * bottomMargin;
		int bottom = colorFor(touchPos2) * count + cardY;
		// Accepts 24 px above the first card and cardHeight2 + 36 below the last. The returned
		// index never exceeds count.
		if (touchPos < cardY - 24) {
			return -1;
		}
		if (touchPos > bottom + cardHeight2 + 36) {
			return -1;
		}
		int slot = (touchPos - cardY) / colorFor(touchPos2);
		if (slot > -1) {
			index = slot;
		}
		return index < count ? index : count;
	}

	private int nextUnusedCard() {
		while (true) {
			// Keeps drawing until it finds a card with a zero count, then marks it as used. This
			// never returns once every card has a nonzero count.
			int candidate = randomBelow2(randomSeed);
			int count = deckCounts[candidate];
			int result = candidate;
			if (!(count < 1)) { continue; }
			int count2 = deckCounts[candidate] + 1;
			deckCounts[result] = count2; 
			return result;
		}
	}

	private boolean isNotTitleScreen() {
		if (state != 101) { return true; } else { return false; }
	}

	// Two neighbouring cells match when their ranks are equal.
	private boolean canMoveTo(int fromCol, int fromRow, int toCol, int toRow) {
		// Only cells at most one step apart in each direction can match, diagonals included. A
		// cell never matches itself.
		if (fromCol == toCol && fromRow == toRow) { return false; }
		final int deltaX = fromCol - toCol;
		if ((deltaX <= 0 ? -deltaX : deltaX) < 2) {
			final int deltaY = fromRow - toRow;
			if ((deltaY <= 0 ? -deltaY : deltaY) < 2) {
				final int fromVal = board[fromRow][fromCol];
				final int toVal = board[toRow][toCol];
				final int fromNum = fromVal & 0xf;
				final int toNum = toVal & 0xf;
				if (fromNum == toNum) { return true; }
				// In game types 42 and 55, any two ranks of 11 or higher also match.
				if ((gameType == 42 || gameType == 55) && fromNum >= 11 && toNum >= 11) { return true; }
			}
		}
		return false;
	}

	private void moveCursor(int direction) {
		int emptyBelow;
		switch (direction) {
		case 4: // previous
			if (actionMode2 == 0) { // play
				// Steps to the next column with wrap, then moves the row onto the last card of
				// that column. It repeats until isCellOpen accepts the cell, restoring the row
				// after each rejected try.
				do {
					int prevRow = cursorRow2;
					if (cursorCol4 <= 0) {
						cursorCol4 = columnCount - 1;
					} else {
						cursorCol4--;
					}
					emptyBelow = (tableau[prevRow + 1][cursorCol4] == 0) ? 0 : (-1);
					if (emptyBelow != 0) {
						// 次のカードの位置
						do {
							cursorRow2++;
						} while (tableau[cursorRow2 + 1][cursorCol4] != 0);
					} else if (tableau[prevRow][cursorCol4] == 0 && prevRow > 0) {
						// 一番上だったら、空いてる位置一番上に移動
						do {
							cursorRow2--;
						} while (tableau[cursorRow2][cursorCol4] == 0 && cursorRow2 > 0);
						if (tableau[cursorRow2][cursorCol4] == 0 && cursorRow2 == 0) {
							// 空の場合は一番下
							do {
								cursorRow2++;
							} while (tableau[cursorRow2][cursorCol4] == 0 && cursorRow2 < colCount - 1);
						}
						// 上を空けておく。
						if (tableau[cursorRow2 + 1][cursorCol4] != 0) {
							do { 
								cursorRow2++;
							} while (tableau[cursorRow2 + 1][cursorCol4] != 0);
						}
					}
					emptyBelow = (isCellOpen(cursorCol4, cursorRow2)) ? 0 : (-1);
					if (emptyBelow != 0) {
						cursorRow2 = prevRow;
					}
				} while (emptyBelow != 0);
				return;
			} else if (actionMode2 == 1) {
				if (gameType == 24) {
					// Game type 24 cycles the option through 0, 1, 2. Other types toggle between 0
					// and 1.
					optionValue = optionValue > 0 ? optionValue - 1 : 2;
					return;
				}
				optionValue ^= 1;
			}
			return;
		case 5: // next
			if (actionMode2 == 0) { // play
				do {
					int prevRow = cursorRow2;
					if (cursorCol4 >= columnCount - 1) {
						cursorCol4 = 0;
					} else {
						cursorCol4++;
					}
					emptyBelow = (tableau[prevRow + 1][cursorCol4] == 0) ? 0 : (-1);
					if (emptyBelow != 0) {
						// 次のカードの位置
						do {
							cursorRow2++;
						} while (tableau[cursorRow2 + 1][cursorCol4] != 0);
					} else if (tableau[prevRow][cursorCol4] == 0 && prevRow > 0) {
						// 一番上だったら、空いてる位置一番上に移動
						do {
							cursorRow2--;
						} while (tableau[cursorRow2][cursorCol4] == 0 && cursorRow2 > 0);
						if (tableau[cursorRow2][cursorCol4] == 0 && cursorRow2 == 0) {
							// 空の場合は一番下
							do {
								cursorRow2++;
							} while (tableau[cursorRow2][cursorCol4] == 0 && cursorRow2 < colCount - 1);
						}
						// 上を空けておく。
						if (tableau[cursorRow2 + 1][cursorCol4] != 0) {
							do { 
								cursorRow2++;
							} while (tableau[cursorRow2 + 1][cursorCol4] != 0);
						}
					}
					emptyBelow = (isCellOpen(cursorCol4, cursorRow2)) ? 0 : (-1);
					if (emptyBelow != 0) {
						cursorRow2 = prevRow;
					}
				} while (emptyBelow != 0);
				return;
			} else if (actionMode2 == 1) {
				if (gameType == 24) {
					optionValue = optionValue < 2 ? optionValue + 1 : 0;
					return;
				}
				optionValue ^= 1;
			}
			return;
		default: return;
		}
	}

	private void handleKey2(int keyCode) {
		switch (keyCode) {
		case 7:
			exitRequested = true;
			break;
		case 10:
		case 11:
		case 13:
		case 14:
			handleMenuKey(keyCode);
			break;
		case 15:
			// Keys 15 and 19 do nothing when cardMatrix[gameType][4] is 1.
			if (cardMatrix[gameType][4] == 1) { }
			else { handleKey(keyCode); }
			break;
		case 19:
			if (cardMatrix[gameType][4] == 1) { }
			else {
				saveCursorState();
				saveGame();
			}
			break;
		case 9:
		case 12:
			handleKey(keyCode);
			break;
		}
	}

	private boolean tryAutoMoveAlt() {
		hasSelection = false;
		if (countInColumn(cursorRow2) > 0 && cursorCol4 != -1) {
			int top = tableau[activeColumn][countInColumn(activeColumn) - 1];
			if (foundationTops[cursorCol4] + 1 == top) {
				foundationTops[cursorCol4] = top;
				tableau[activeColumn][countInColumn(activeColumn) - 1] = 0;
				refreshCounts();
				return true;
			}
		}
		return false;
	}

	private boolean hitTestSlot(int touchX, int touchY) {
		for (int i = 0; i < cardsDealt; i++) {
			// Slots are baseHeight apart, starting at cardWidth4, and accept 30 px below the card.
			// The first matching slot wins.
			final int columnX = cardWidth4 + (baseHeight * i);
			if (columnX <= touchX && touchX <= columnX + cardWidth3) {
				if (originY2 <= touchY && touchY <= originY2 + cardHeight2 + 30) {
					dragColumn = i;
					return true;
				}
			}
		}
		return false;
	}

	/** Exchange of the field cards is allowed only when no hand card of that side can be played. */
	private boolean canFinish(boolean player) {
		int[] hand = cellGrid[player ? 0 : 1];
		for (int i = 0; i < 4; i++) {
			if (hand[i] != 0 && canStack(hand[i], player) != -1) {
				return false;
			}
		}
		return true;
	}

	private int cardX3(int col, int row) {
		return originX + col * columnSpacing;
	}

	private int cardY2(int col, int row) {
		return originY + row * cardSpaceY;
	}

	/** Number of cards in a tableau column. */
	private int countInColumn(int col) {
		int count = 0;
		while (count < colCount && tableau[col][count] != 0) {
			count++;
		}
		return count;
	}

	/** Dialog box with the blue gradient (drawPanel, not selected). */
	private void drawGradientBox(int x, int y, int width, int height) {
		drawPanel(x, y, width, height, false);
	}

	/** The cursor may rest on the last card of a column, or on row 0 of an empty column. */
	private boolean isCellOpen(int col, int row) {
		if (tableau[row][col] == 0) {
			return row == 0;
		}
		return row + 1 >= tableau.length || tableau[row + 1][col] == 0;
	}

	/** Draws an unused card of the given rank (-1: any) and returns its code. */
	private int nextRandomPiece(int rank) {
		return indexToCard(pickDeckCardExcluding(rank));
	}

	/** Back at the title after saving: nothing of the saved game stays in play. */
	private void resetSession() {
		needsRedraw = false;
		hasSelection = false;
		autoPlaying = false;
		canUndo = false;
		undoCount = 0;
		lastAction = 0;
	}
}
