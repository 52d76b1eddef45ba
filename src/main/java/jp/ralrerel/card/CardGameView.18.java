package jp.ralrerel.card;
import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class CardGameView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
	public static GameRenderer gameEngine;
	private int wasteBaseX;
	private int elapsedMillis;
	private boolean heldCardHidden;
	private int stockStepX;
	private boolean layoutLocked;
	private int stockCount;
	private boolean tripleToggleEnabled;
	private int marginX;
	private boolean levelPreviewMode;
	private int pileCount;
	private int marginY;
	private boolean dealing;
	private int hoverIndex;
	private int cardPitchX;
	private int highlightedCard;
	private int pressedPanel;
	private int cardPitchY;
	private boolean needsRedraw;
	private int rowPitch;
	private int animationStep;
	private int columnCount;
	private int columnDepth;
	private boolean altKeyLayout;
	private boolean settingsChanged;
	private int focusedPanel;
	private boolean speedNoticeShown;
	private int tapCount;
	private int gridOriginX;
	private long noticeDeadline;
	private int gridPitch;
	private int gameType;
	private int pressedButton;
	private boolean gameRunning;
	private long lastTickTime;
	private boolean menuOpen;
	private long startTime;
	private boolean resumePending;
	SpriteImage statusImage;
	private boolean soundOn;
	private int level;
	private boolean cardsLocked;
	private int scoreValue;
	private int focusIndex;
	private SpriteImage cardImage;
	private int heldCard;
	private int hintCount;
	private int heldX;
	private int heldFrom;
	private boolean autoMode;
	private boolean inputLocked;
	private boolean gameOver;
	private boolean focusChanged;
	SpriteImage frameImage;
	private int heldY;
	private int targetColumn;
	private int moveCount;
	private int undoCount;
	private boolean buttonHeld;
	private SpriteImage iconImage;
	private long pauseTime;
	private int focusPos;
	private int redealLimit;
	private int redealCount;
	private int touchCount;
	private int focusCol;
	private int roundCount;
	SpriteImage buttonImage;
	private int cursorPos;
	private int dealtCount;
	private int focusRow;
	private int wasteCount;
	private int bonusCount;
	private int wasteEnd;
	private boolean cheatMode;
	private boolean clearPending;
	private boolean redrawLeftCounter;
	private boolean redrawLeftPanel;
	private boolean recordSaved;
	public int gameSpeed;
	private boolean redrawRightCounter;
	private GameRenderer renderer;
	private SpriteImage overlayImage;
	private boolean redrawRightPanel;
	public int flags2;
	private boolean redrawAll;
	private int gridColumns;
	private int scrollOffset;
	private int gridRows;
	private int playTicks;
	private int stockX;
	private int cardsLeft;
	private boolean drawingSingle;
	private int levelBonus;
	private int stockWidth;
	private int dragOffsetX;
	private SpriteImage backgroundImage;
	private int cursorY;
	private int speedLevel;
	private int stockY;
	private int dragOffsetY;
	private boolean scrolling;
	private byte keyState;
	private int repeatDelay;
	private int lastKeyCode;
	private boolean vibrate;
	private volatile boolean running;
	private int cursorX;
	private int baseY;
	private int dragStartX;
	private boolean dialogShown;
	private byte keyRepeat;
	private int touchX;
	private int touchY;
	private boolean longPress;
	private boolean threadStarted;
	private boolean[][] blockedCells;
	private boolean[][] markedCells;
	private int[] panelStates;
	private int[] scores;
	private int[] pendingCounts;
	private int[] stateValues;
	private int[] dealtPerCard;
	private int[] stockCards;
	private int[][] tableau;
	private int[] lastMoved;
	private int[][] foundations;
	private int[][] rankCounts;
	private int state;
	private int menuIndex;
	private boolean[] slotFlags;
	private int[] slotValues;
	private boolean[] touchActive;
	private boolean[] touchMoved;
	private boolean[] focusTracking;
	private boolean[] keyHeld;
	private int[] pressedKey;
	private int[] pressedKeyCode;
	private int[] pointerX;
	private int[] pointerY;
	private boolean[] labelVisible;
	private StringBuffer[] labels;
	private int[] columnOffsets;

	private void onTouchDown(int x, int y, int pointer) {
		if (inputLocked) {
			return;
		}
		int[] keys = pressedKey;
		keys[pointer] = -1;
		pressedPanel = -1;
		pressedButton = -1;
		if ((keys[pointer] = hitTest(x, y, pointer)) != -1) {
			setButtonPress(pressedKey[pointer], pointer, true);
			buttonHeld = true;
			gameEngine.beginFrame();
			updateHighlight(pressedKey[pointer], true);
			gameEngine.endFrame();
			int button = pressedKey[pointer];
			int sendKey;
			// Buttons 15 to 18, 20 and 22 only record code 8 and send no key down here. Their work
			// is done on release.
			if (button != 20 && button != 22) {
				switch (button) {
				case 15:
				case 16:
				case 17:
				case 18:
					pressedKeyCode[pointer] = 8;
					sendKey = 0;
					break;
				default:
					switch (button) {
					// Buttons 33 to 36 send two keys: 4 or 5 now, then 2 or 3 as the recorded code
					// below.
					case 33:
						keyDown(4);
						pressedKeyCode[pointer] = 2;
						break;
					case 34:
						keyDown(5);
						pressedKeyCode[pointer] = 2;
						break;
					case 35:
						keyDown(4);
						pressedKeyCode[pointer] = 3;
						break;
					case 36:
						keyDown(5);
						pressedKeyCode[pointer] = 3;
						break;
					default:
						pressedKeyCode[pointer] = softKeyCode(button);
						break;
					}
					sendKey = 1;
					break;
				}
			} else {
				pressedKeyCode[pointer] = 8;
				sendKey = 0;
			}
			if (sendKey != 0) {
				keyDown(pressedKeyCode[pointer]);
			}
		}
		// Panels and menu buttons respond only to the first pointer. Other pointers can press only
		// soft buttons.
		if (pointer != 0) {
			return;
		}
		int panel = hitPanel(x, y);
		pressedPanel = panel;
		if (panel != -1) {
			pressPanel(panel);
			needsRedraw = true;
		}
		if ((pressedButton = findHitTarget(x, y, true)) != -1) {
			gameEngine.beginFrame();
			drawMenuButton(pressedButton, true);
			gameEngine.endFrame();
			int button = pressedButton;
			switch (button) {
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				// level buttons
				if (state == 14) {
					button -= 7;
					level = button;
					needsRedraw = true;
					break;
				}
				selectLevel(button);
				break;
			default:
				break;
			}
		}
	}

	private int mapKeyCode(int key) {
		int state = this.state;
		// In states 1 and 2, keys 22 and 23 become 4 and 5 before the layout mapping below.
		if (state != 1 && state != 2) {
			// In state 103, arrow-like keys 2 to 5, or key 1 while keyHeld[0] is set, mark the
			// focus as changed.
			if (state == 103 && (key != 1 ? key == 2 || key == 3 || key == 4 || key == 5 : keyHeld[0])) {
				focusChanged = true;
			}
		} else {
			if (key == 22) {
				return 4;
			}
			if (key == 23) {
				return 5;
			}
		}
		if (!altKeyLayout) {
			switch (key) {
			case 20:
				key = 18;
				return key;
			case 21:
				key = 11;
				return key;
			case 22:
				key = 8;
				return key;
			case 23:
				break;
			default:
				return key;
			}
		} else {
			switch (key) {
			case 20:
				key = 19;
				return key;
			case 21:
				key = 10;
				return key;
			case 22:
				break;
			case 23:
				key = 11;
				return key;
			case 24:
				key = 8;
				return key;
			case 25:
				key = 18;
				return key;
			default:
				return key;
			}
		}
		// Reached by 23 in the normal layout and by 22 in the alternate one.
		key = 9;
		return key;
	}

	private boolean onFocusMove(int x, int y, boolean active) {
		if (!active) {
			return false;
		}
		if (state != 103) {
			return false;
		}
		if (focusTracking[0]) {
			int pos = positionAt(x, y);
			int col = columnAt(x);
			int row = rowAt(y);
			Log.i("MyTrace", "posSelFocus = " + stateValues[2] + " newpos = " + pos + " newposx = " + col + " newposy = " + row);
			int[] values = stateValues;
			int focused = values[2];
			// Scrolling starts only when the pointer stays in the focused column and moves to
			// another valid row. A focus value of 16384 never scrolls.
			if (focused != 16384 && focused == col && focusRow != row && row != -1) {
				scrolling = true;
				values[1] = rowOffset(focusCol & 0xf) - row;
				focusChanged = false;
				needsRedraw = true;
				return true;
			}
			// Leaving a scroll puts the offset back to the cursor's position before focus moves
			// on.
			if (scrolling) {
				scrolling = false;
				values[1] = cursorOffset(cursorPos);
				needsRedraw = true;
			}
			focusPos = pos;
			focusCol = col;
			focusRow = row;
			if (pos != -1) {
				cursorPos = (pos & 0x8000) != 0 ? pos | 0x8000 : pos;
				focusChanged = true;
				needsRedraw = true;
			}
		}
		return true;
	}

	private void checkMovesLeft() {
		int type = gameType;
		if ((type == 78 || type == 79 || type == 80) && wasteEnd == 0) {
			boolean found = false;
			int column = 0;
			// Only types 78 to 80 are checked, and only when wasteEnd is 0. The scan stops at the
			// first movable card, and a 0 ends a column because cards fill from row 0.
			columns: while (column < columnCount) {
				int row = 0;
				while (true) {
					if (row < columnDepth) {
						int card = tableau[column][row];
						if (card != 0) {
							if (canMove(card, row, column)) {
								found = true;
								break;
							}
							row++;
							continue;
						}
					}
					column++;
					continue columns;
				}
				break;
			}
			setPlayable(!found);
			return;
		}
	}

	private void drawTextColored(String text, int x, int y, int color) {
		gameEngine.setColor(color);
		drawText(text, x, y);
	}

	private void drawColumnTop(int column) {
		int row = columnLength(column) - 1;
		if (row < 0) {
			return;
		}
		drawCardSlot(computeCardY(column, row), pileY(column), tableau[column][row], 1, true);
	}

	private void showMenuLabels() {
		int state = this.state;
		if (state != 101) {
			if (state == 103) {
				setMessage("\u691c\u7d22", "\uff92\uff86\uff6d\uff70");
				showMenuKeys();
			}
		} else {
			showMainMenu();
		}
	}

	private void drawBoard() {
		drawBackground();
		for (int row = 0; row < gridRows; row++) {
			for (int col = 0; col < gridColumns; col++) {
				drawGridCell(col, row);
			}
		}
		for (int i = 0; i < stockCount; i++) {
			// Image 112 is drawn under every stock card.
			drawCardFrame(stockX + stockStepX * i, stockY, 112, 0);
			drawCardFrame(stockX + stockStepX * i, stockY, stockCards[i], 0);
		}
		if (!heldCardHidden) {
			drawHeldCard(heldX, this.heldY);
		}
	}

	private void drawStatusBar() {
		// This strip covers y 221 to 239 at the bottom of the 240-pixel-wide screen. The time is
		// shown in whole seconds and the card count in two digits.
		fillRect(0, 221, 240, 19, Color.rgb(0, 0, 0));
		drawCenteredText2(formatTime(elapsedMillis / 1000), 4, 224);
		renderer.drawImage(statusImage, 168, 225);
		drawCenteredText2(formatCounter(cardsLeft, 2), 216, 224);
	}

	private void drawCentered(String text, int y) {
		// For example, text 100 pixels wide starts at x = 70.
		drawTextAt(text, (240 - measureText2(text)) / 2, y);
	}

	/**
	 * The undo record is saved while the moved card is still in its column.
	 */
	private void completeMove() {
		lastMoved[heldFrom] = heldCard;
		saveUndo();
		recordMove();
		cardsLeft--;
		int[][] columns = tableau;
		int column = this.targetColumn;
		columns[column][lastCardIndex(column)] = 0;
		redrawColumn(this.targetColumn);
		// an emptied column is refilled from the reserve
		if (stateValues[16] > 0 && lastCardIndex(this.targetColumn) < 0) {
			int[] target = tableau[this.targetColumn];
			int[] values = stateValues;
			// The reserve is taken from the end. With stateValues[16] = 3, stateValues[2] fills
			// row 0 and the count becomes 2.
			int count = values[16];
			target[0] = values[count - 1];
			values[16] = count - 1;
			updateReserve();
			redrawColumn(this.targetColumn);
		}
		renderer.beginFrame();
		redrawAfterMove();
		renderer.endFrame();
		startEffect(70);
		// Clearing the last card ends the run before onCleared is called.
		if (cardsLeft == 0) {
			gameRunning = false;
			onCleared();
		}
	}

	/**
	 * Returns -1 for an empty column and columnDepth - 1 for a full one. This relies on the column
	 * having no gaps.
	 */
	private int topCardIndex(int column) {
		int row;
		for (row = 0; row < columnDepth && tableau[column][row] != 0; row++) {}
		row--;
		return row;
	}

	private int columnLeft(int index) {
		return gridOriginX + index * gridPitch;
	}

	private String buildKeyString() {
		String key = Card.androidId;
		if (key == null) key = "62bw245v46";
		// No replacement writes a character that a later one searches for, so each character is
		// mapped once and the order of these calls does not change the result.
		key = replaceText(key, "1", "4");
		key = replaceText(key, "3", "0");
		key = replaceText(key, "5", "2");
		key = replaceText(key, "7", "8");
		key = replaceText(key, "9", "6");
		key = replaceText(key, "a", "z");
		key = replaceText(key, "c", "u");
		key = replaceText(key, "e", "f");
		key = replaceText(key, "g", "k");
		key = replaceText(key, "j", "b");
		key = replaceText(key, "l", "d");
		key = replaceText(key, "o", "r");
		key = replaceText(key, "q", "h");
		key = replaceText(key, "t", "i");
		key = replaceText(key, "v", "m");
		key = replaceText(key, "w", "n");

		return key;
	}

	/**
	 * Level = (playTicks / 40 + levelBonus) / 15 + 1, clamped to 1..15. For example, playTicks
	 * 1200 with bonus 0 gives 30 / 15 + 1 = 3, which returns 39. Because of the clamp the default
	 * branch cannot be reached.
	 */
	private int speedDelay() {
		int ticks = playTicks / 40 + levelBonus;
		int maxLevel = 15;
		int stage = ticks / 15;
		int minLevel = 1;
		int raw = stage + 1;
		speedLevel = raw;
		if (raw > 1) {
			minLevel = raw;
		}
		speedLevel = minLevel;
		if (minLevel < 15) {
			maxLevel = minLevel;
		}
		// Only this last write to speedLevel lasts; the two before it are overwritten.
		speedLevel = maxLevel;
		switch (maxLevel) {
		case 1:
			return 50;
		case 2:
			return 45;
		case 3:
			return 39;
		case 4:
			return 32;
		case 5:
			return 26;
		case 6:
			return 21;
		case 7:
			return 17;
		case 8:
			return 13;
		case 9:
			return 10;
		case 10:
			return 8;
		case 11:
			return 6;
		case 12:
			return 5;
		case 13:
			return 4;
		case 14:
			return 3;
		case 15:
			return 2;
		default:
			return 0;
		}
	}

	/**
	 * Returns a deck index from 0 to 51. Each index may be dealt `limit` times: twice for the
	 * listed game types, once for the rest.
	 */
	private int drawRandomCard(int maxRank) {
		int type = gameType;
		int limit = 51 <= type && type <= 53 || type == 68 || type == 69 || type == 70 || 89 <= type && type <= 92 ? 2 : 1;
		int retries = 0;
		while (true) {
			int index = randomBelow(52);
			// A rank at or below maxRank is rejected; a maxRank of -1 turns this check off.
			int reject = maxRank != -1 && (cardAt(index) & 0xf) <= maxRank ? 1 : 0;
			int card = cardAt(index);
			int suit = card & 0xf0;
			// Suits 16 and 32 share rankCounts[0] and all other suits share rankCounts[1]. While
			// dealtCount is 24 or less, a rank already dealt in the same group is rejected, except
			// in types 78 to 80.
			if (suit != 16 && suit != 32) {
				if (rankCounts[1][card & 0xf] >= 1 && dealtCount <= 24) {
					int current = gameType;
					if (current != 78 && current != 79 && current != 80) {
						reject = 1;
					}
				}
			} else if (rankCounts[0][card & 0xf] >= 1 && dealtCount <= 24) {
				int current = gameType;
				if (current != 78 && current != 79 && current != 80) {
					reject = 1;
				}
			}
			// Only draws of an index still under its limit count toward the 30 retries. After 30
			// rejected draws the next such draw is taken, so the rank rules give way rather than
			// stall the deal.
			if (dealtPerCard[index] < limit) {
				if (reject != 0) {
					int next = retries + 1;
					if (retries < 30) {
						retries = next;
						continue;
					}
				}
				// rankCounts and dealtCount change only when a card is accepted; dealtPerCard is
				// not updated here.
				if (suit != 16 && suit != 32) {
					rankCounts[1][card & 0xf]++;
				} else {
					rankCounts[0][card & 0xf]++;
				}
				dealtCount++;
				return index;
			}
		}
	}

	/**
	 * Ranks are compared on the low four bits. The first loop checks the same row in every column,
	 * the second checks every row of the given column.
	 */
	private boolean sharesRank(int card, int column, int row) {
		for (int i = 0; i < columnCount; i++) {
			if ((card & 0xf) == (tableau[i][row] & 0xf)) {
				return true;
			}
		}
		for (int i = 0; i < columnDepth; i++) {
			if ((card & 0xf) == (tableau[column][i] & 0xf)) {
				return true;
			}
		}
		return false;
	}

	private void setSlot(int index, int value, boolean flag) {
		slotValues[index] = value;
		slotFlags[index] = flag;
	}

	private void onMenuSelect(int item) {
		int state = this.state;
		if (state != 102) {
			if (state == 103) {
				onSearchMenu(item);
			}
		} else if (item != 1) {
			if (item != 7) {
				gameRunning = false;
			} else {
				this.state = 101;
			}
		} else {
			resetGame();
			startNewGame();
		}
	}

	private void onDialogClosed(int result) {
		if (result == 2) {
			dialogShown = false;
			clearSlot(2);
		}
	}

	private void setLabel(int id, String text) {
		int slot = indexOfCard(id);
		// Ids without a slot are ignored.
		if (slot >= 0) {
			labels[slot] = new StringBuffer(text);
		}
	}

	/** Tri-peaks (types 0 to 2): four rows of peaks over ten columns, the stock at the lower right. */
	private void initLayout9() {
		setCursorType(3);
		columnCount = 10;
		columnDepth = 4;
		marginX = 5;
		marginY = 50;
		cardPitchX = 23;
		cardPitchY = 25;
		rowPitch = 28;
		stockX = 192;
		stockWidth = 24;
		stockY = 182;
		stockStepX = 6;
		// Type 1 uses 25 stock cards and all other types use 24.
		stockCount = gameType != 1 ? 24 : 25;
	}

	private void onTouchUp(int x, int y, int pointer) {
		if (!touchActive[pointer]) {
			return;
		}
		int button = pressedKey[pointer];
		int keyCode = 0;
		if (button != -1) {
			setButtonPress(button, pointer, false);
			gameEngine.beginFrame();
			updateHighlight(pressedKey[pointer], false);
			gameEngine.endFrame();
			onSoftButton(pressedKey[pointer]);
			if (pressedKey[pointer] == 15) {
				openLink("https://vendor.example/");
			}
			// Buttons 16, 17, 18 and 21 each flip one bit of flags2: 0x20, 0x40, 0x80 and 0x400.
			int released = pressedKey[pointer];
			if (released == 16) {
				settingsChanged = true;
				this.flags2 ^= 0x20;
			}
			if (released == 17) {
				settingsChanged = true;
				this.flags2 ^= 0x40;
			}
			if (released == 18) {
				settingsChanged = true;
				this.flags2 ^= 0x80;
			}
			if (released == 21) {
				settingsChanged = true;
				this.flags2 ^= 0x400;
			}
			if (released == 20) {
				settingsChanged = true;
				int newFlags;
				if (tripleToggleEnabled) {
					// cycles 0x200 -> 0x100 -> none -> 0x200
					int flags = this.flags2;
					// When the triple toggle is on, button 20 steps 0x200 to 0x100, 0x100 to
					// neither, and neither to 0x200; otherwise it only flips 0x100.
					newFlags = (flags & 0x200) != 0 ? (flags | 0x100) & ~0x200 : (flags & 0x100) != 0 ? flags & ~0x100 : flags | 0x200;
				} else {
					newFlags = this.flags2 ^ 0x100;
				}
				this.flags2 = newFlags;
				speedNoticeShown = false;
				noticeDeadline = System.currentTimeMillis() + 2500L;
			}
			if (pressedKey[pointer] == 22) {
				settingsChanged = true;
				gameSpeed = nextSpeed(gameSpeed);
				speedNoticeShown = true;
				// A speed change shows its notice for 4 s; a button 20 change shows it for 2.5 s.
				noticeDeadline = System.currentTimeMillis() + 4000L;
			}
			pressedKey[pointer] = -1;
			// The recorded code is released only if no other source still holds it down.
			if (!isKeyDown(pressedKeyCode[pointer])) {
				keyUp(pressedKeyCode[pointer]);
			}
			// buttonHeld stays set while any touch remains.
			if (touchCount == 0) {
				this.buttonHeld = false;
			}
		}
		if (pointer != 0) {
			return;
		}
		int panel = pressedPanel;
		if (panel != -1) {
			int action = panelAction(panel);
			if (action != 0) {
				pressedPanel = -1;
				focusedPanel = -1;
				keyPress(action);
			}
		}
		int menuButton = pressedButton;
		if (menuButton != -1) {
			if (levelPreviewMode) {
				switch (menuButton) {
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
					menuButton -= 7;
					previewLevel(menuButton);
					break;
				default:
					break;
				}
			}
			gameEngine.beginFrame();
			drawMenuButton(pressedButton, false);
			gameEngine.endFrame();
			// Buttons 0 and 1 both send key 1 and differ only in autoMode. Unlisted buttons also
			// send 1, and a keyCode of 0 sends nothing.
			switch (pressedButton) {
			case 0:
				autoMode = true;
				keyCode = 1;
				break;
			case 1:
				autoMode = false;
				keyCode = 1;
				break;
			case 3:
				keyCode = 4;
				break;
			case 4:
				keyCode = 5;
				break;
			case 5:
				keyCode = 2;
				break;
			case 6:
				keyCode = 3;
				break;
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				if (levelPreviewMode) {
					break;
				}
				if (state == 14) {
					keyCode = 5;
					break;
				}
				keyCode = levelKey();
				break;
			default:
				keyCode = 1;
				break;
			}
			pressedButton = -1;
			if (keyCode != 0) {
				keyPress(keyCode);
			}
		}
	}

	private String localize(int id, String text) {
		return text;
	}

	private boolean onFocusDrag(int x, int y, boolean active) {
		if (!active) {
			return false;
		}
		if (state != 103) {
			return false;
		}
		if (focusTracking[0]) {
			updateFocus(x, y, active);
			if (focusCol != -1) {
				focusChanged = true;
			}
		}
		return true;
	}

	private void updateLabel(int id, String text) {
		int slot = indexOfCard(id);
		if (slot >= 0) {
			// Redraws only when the text actually changed and the label is visible. Holding the
			// lock keeps this draw from interleaving with others that use it.
			boolean changed = !labels[slot].toString().equals(text);
			labels[slot] = new StringBuffer(text);
			if (changed && labelVisible[slot]) {
				synchronized (LockHolder.lock) {
					gameEngine.beginFrame();
					updateHighlight(id, false);
					gameEngine.endFrame();
				}
			}
		}
	}

	private void drawCenteredColored(String text, int y, int color) {
		gameEngine.setColor(color);
		drawText(text, (240 - measureText(text)) / 2, y);
	}

	private void drawSingleCard(int source, int depth, int column, int index) {
		drawingSingle = true;
		if (source != 0) {
			if (source == 1) {
				int count = this.wasteCount;
				if (count > 0) {
					// Index 1 is the newest waste card, stockCards[count - 1], drawn at
					// wasteBaseX. Each higher index is one pitch right and one card older.
					drawCard(wasteBaseX + (index - 1) * cardPitchX, stockY, stockCards[count - index]);
				}
			}
		} else {
			drawCard(slotX(depth, column), slotY(column), tableau[column][depth]);
		}
		drawingSingle = false;
	}

	private void showFlipLabels() {
		int state = this.state;
		if (state != 101) {
			if (state == 103) {
				setSoftKeyLabel(1, "\uff92\uff78\uff99");
				setSoftKeyLabel(2, "\uff92\uff86\uff6d\uff70");
				refreshSoftKeys();
				showFlipKeys();
			}
		} else {
			showMainSoftKeys();
		}
	}

	private void refreshPanels() {
		beginPanelRefresh();
		for (int i = 0; i < 4; i++) {
			int panelState = panelStates[i];
			// Only panel states 1 and 6 are drawn, and either one also forces the left side panel
			// to redraw.
			if (panelState != 1) {
				if (panelState != 6) {
					continue;
				}
				drawPanel(i, true);
			} else {
				drawPanel(i, false);
			}
			redrawLeftPanel = true;
		}
		if (redrawAll) {
			drawBackground();
			drawFullScreen();
		}
		if (redrawLeftPanel) {
			drawSidePanel(0);
		}
		if (redrawRightPanel) {
			drawSidePanel(1);
		}
		if (redrawLeftCounter) {
			drawSideCounter(0);
		}
		if (redrawRightCounter) {
			drawSideCounter(1);
		}
		int rightCount = pendingCounts[1];
		if (rightCount > 0) {
			drawCounter(true, rightCount);
		}
		int leftCount = pendingCounts[0];
		if (leftCount > 0) {
			drawCounter(false, leftCount);
		}
		// The redraw flags are cleared here so each request is drawn once. The pending counts are
		// left as they are.
		redrawLeftCounter = false;
		redrawLeftPanel = false;
		redrawRightCounter = false;
		redrawRightPanel = false;
		redrawAll = false;
	}

	private void drawTimeBar() {
		fillRect(0, 222, 100, 18, Color.rgb(0, 0, 0));
		drawCenteredText2(formatTime(elapsedMillis / 1000), 4, 223);
	}

	private void drawCenteredText(String text, int y, int color) {
		drawTextColored(text, (240 - measureText2(text)) / 2, y, color);
	}

	/**
	 * Tries both foundation rows, four slots each. Setting pile to 99 ends both loops once a slot
	 * takes the card.
	 */
	private boolean tryMoveToFoundation() {
		boolean result = false;
		int pile = 0;
		boolean moved;
		while (true) {
			moved = true;
			if (pile >= 2) {
				break;
			}
			for (int slot = 0; slot < 4; slot++) {
				int card = this.heldCard;
				if ((card & 0xf) == 1) {
					// an ace goes to the slot of its suit
					int suitSlot = ((card & 0xf0) >> 4) - 1;
					int[] row = foundations[pile];
					if (row[suitSlot] != 0) {
						continue;
					}
					row[suitSlot] = card;
				} else {
					int[] row = foundations[pile];
					if (row[slot] + 1 != card) {
						continue;
					}
					row[slot] = card;
				}
				pile = 99;
				break;
			}
			pile++;
		}
		if (pile >= 99) {
			cardsLeft--;
			int from = this.heldFrom;
			// A heldFrom above 11 means the waste. Entries from wasteCount - 1 up to wasteEnd
			// shift down by one to close the gap.
			if (from > 11) {
				int i = wasteCount - 1;
				int end;
				while (true) {
					end = this.wasteEnd;
					if (i >= end) {
						break;
					}
					int[] cards = stockCards;
					int next = i + 1;
					cards[i] = cards[next];
					i = next;
				}
				wasteCount--;
				this.wasteEnd = end - 1;
				stateValues[0] = 0;
			} else {
				tableau[from][topCardIndex(from)] = 0;
			}
			renderer.beginFrame();
			redrawFoundations();
			renderer.endFrame();
			startEffect(120);
		} else {
			moved = false;
		}
		// Returns false when no slot takes the card, and also when the card placed was the last
		// one.
		return cardsLeft != 0 ? moved : result;
	}

	private int lastCardIndex(int column) {
		int row;
		for (row = 0; row < columnDepth && tableau[column][row] != 0; row++) {}
		row--;
		return row;
	}

	private int columnStart(int index) {
		return gridOriginX + index * gridPitch;
	}

	// Steps to the next value of {1, 2, 4, 6}, skipping 4 and 6.
	private int nextSpeed(int current) {
		int[] speeds = {1, 2, 4, 6};
		int index = 0;
		while (true) {
			if (index >= 4) {
				index = -1;
				break;
			}
			if (speeds[index] == current) {
				break;
			}
			index++;
		}
		int skip;
		int value;
		do {
			// Any value of 4 or 6 is skipped, so speeds alternate 1 and 2. From 2 the loop passes
			// 4 and 6 and wraps to 1. A value not in the list also gives 1.
			skip = 1;
			if (++index >= 4) {
				index = 0;
			}
			value = speeds[index];
			int isFour = value == 4 ? 1 : 0;
			if (value != 6) {
				skip = isFour;
			}
		} while (skip != 0);
		return value;
	}

	private int countStockRank(int rank) {
		int count = 0;
		for (int i = 0; i < stockCount; i++) {
			if ((stockCards[i] & 0xf) == rank) {
				count++;
			}
		}
		return count;
	}

	/** A full redraw also takes in both side panels and counters. */
	private void beginPanelRefresh() {
		if (redrawAll) {
			redrawLeftPanel = true;
			redrawRightPanel = true;
			redrawLeftCounter = true;
			redrawRightCounter = true;
		}
	}

	/**
	 * A face-up card moves (with the cards above it) onto the card of its suit one rank higher at
	 * the end of another column, or a king to an empty column when it does not already lie at row 0.
	 */
	private boolean canMove(int card, int row, int column) {
		if ((card & 0x100) != 0) {
			return false;
		}
		for (int other = 0; other < columnCount; other++) {
			if (other == column) {
				continue;
			}
			int top = lastCardIndex(other);
			if (top < 0 ? (card & 0xf) == 13 && row > 0 : (tableau[other][top] & 0xff) == (card & 0xff) + 1) {
				return true;
			}
		}
		return false;
	}

	private void closeDialog() {
		dialogShown = false;
		dialogOpen = false;
		menuOpen = false;
		needsRedraw = true;
	}

	/** The scroll offset that keeps the cursor's row in view: rows from it to its column's last card. */
	private int cursorOffset(int position) {
		return rowOffset(position & 0xf) - ((position >> 4) & 0xff);
	}

	/** Cards waiting on one side, shown beside its pile. */
	private void drawCounter(boolean right, int count) {
		drawCenteredText2("" + count, right ? wasteBaseX : stockX, stockY - 14);
	}

	private void drawFullScreen() {
		drawBoard();
		drawStatusBar();
	}

	private void drawHeldCard(int x, int y) {
		if (heldCard != 0) {
			drawCard(x, y, heldCard);
		}
	}

	/** Draws the dialog button whose id is given, pressed or not. Unknown ids are ignored. */
	private void drawMenuButton(int id, boolean pressed) {
		int i = indexOfCard2(id);
		if (i >= 0) {
			drawButton(cardNames2[i], labels3[i], bonusValues[i], buttonY2[i], buttonWidths[i], buttonHeights[i],
					gameEngine.getFontSize(), pressed);
		}
	}

	/** Side 0 counts the stock, side 1 the waste. */
	private void drawSideCounter(int side) {
		drawCenteredText2(formatCounter(side == 0 ? stockCount : wasteCount, 2), side == 0 ? stockX : wasteBaseX, stockY - 14);
	}

	/** Side 0 is the stock, drawn as a back; side 1 the newest three waste cards. */
	private void drawSidePanel(int side) {
		if (side == 0) {
			if (stockCount > 0) {
				drawCardFrame(stockX, stockY, 112, 0);
			}
			return;
		}
		for (int i = Math.min(3, wasteCount); i >= 1; i--) {
			drawSingleCard(1, 0, 0, i);
		}
	}

	/** Panel i: a card-sized box in the row under the board, lit while pressed (state 6). */
	private void drawPanel(int panel, boolean pressed) {
		fillRect(12 + panel * 56, 160, 48, 58, pressed ? Color.rgb(255, 255, 0) : Color.rgb(255, 255, 255));
	}

	/** Only panels that are shown (a state other than 0) take touches. */
	private int hitPanel(int x, int y) {
		for (int i = 0; i < 4; i++) {
			int left = 12 + i * 56;
			if (panelStates[i] != 0 && left <= x && x <= left + 48 && 160 <= y && y <= 218) {
				return i;
			}
		}
		return -1;
	}

	private void pressPanel(int panel) {
		panelStates[panel] = 6;
		focusedPanel = panel;
	}

	/** Releases the panel and returns its key: panels 0 to 3 are the digit keys 1 to 4. */
	private int panelAction(int panel) {
		panelStates[panel] = 1;
		return 9 + panel;
	}

	/** Whether another touch still holds a soft button that sends this key. */
	private boolean isKeyDown(int code) {
		for (int i = 0; i < pressedKey.length; i++) {
			if (touchActive[i] && pressedKey[i] != -1 && pressedKeyCode[i] == code) {
				return true;
			}
		}
		return false;
	}

	private void keyDown(int code) {
		playSound(code);
	}

	private void keyUp(int code) {
		releaseKey(code);
	}

	private void keyPress(int code) {
		playSound(code);
		releaseKey(code);
	}

	/** Level buttons 7 to 15 send the digit keys 1 to 9. */
	private int levelKey() {
		return pressedButton + 2;
	}

	private void selectLevel(int button) {
		hoverIndex = button - 7;
		needsRedraw = true;
	}

	private void previewLevel(int value) {
		level = value;
		needsRedraw = true;
	}

	/** Item 1 searches for a move; any other item just closes the menu. */
	private void onSearchMenu(int item) {
		menuOpen = false;
		if (item == 1) {
			checkMovesLeft();
		}
		needsRedraw = true;
	}

	/** Any other pad button dismisses the speed or layout notice. */
	private void onSoftButton(int button) {
		if (button != 20 && button != 22 && noticeDeadline != 0) {
			noticeDeadline = 0;
			needsRedraw = true;
		}
	}

	private int pileY(int column) {
		return marginY + column * rowPitch;
	}

	/** Column in the low nibble, row in the next byte; -1 off the board. */
	private int positionAt(int x, int y) {
		int column = columnAt(x);
		int row = rowAt(y);
		if (column < 0 || row < 0) {
			return -1;
		}
		return column | row << 4;
	}

	private int rowAt(int y) {
		if (y < marginY) {
			return -1;
		}
		int row = (y - marginY) / cardPitchY;
		return row < columnDepth ? row : -1;
	}

	private int rowOffset(int column) {
		return lastCardIndex(column);
	}

	private void updateFocus(int x, int y, boolean active) {
		int position = active ? positionAt(x, y) : -1;
		focusPos = position;
		focusCol = position == -1 ? -1 : position & 0xf;
		focusRow = position == -1 ? -1 : (position >> 4) & 0xff;
		if (position != -1) {
			cursorPos = position;
		}
		needsRedraw = true;
	}

	private void recordMove() {
		moveCount++;
	}

	private void redrawAfterMove() {
		redrawFoundations();
		drawStatusBar();
	}

	/** Clears the column's strip and draws its cards from the first one up. */
	private void redrawColumn(int column) {
		int top = slotY(column);
		renderer.drawRegion(backBuffer, 0, top, 0, top, 240, rowPitch);
		for (int depth = 0; depth <= lastCardIndex(column); depth++) {
			drawSingleCard(0, depth, column, 0);
		}
	}

	/** The two foundation rows of four, side by side on the grid line. */
	private void redrawFoundations() {
		for (int pile = 0; pile < 2; pile++) {
			for (int slot = 0; slot < 4; slot++) {
				int card = foundations[pile][slot];
				if (card != 0) {
					drawCard(columnLeft(pile * 4 + slot), baseY, card);
				}
			}
		}
	}

	private void showFlipKeys() {
		drawSoftKeys();
	}

	private void showMenuKeys() {
		drawSoftKeys();
	}

	private void showMainMenu() {
		drawTitleSoftKeys();
	}

	private void showMainSoftKeys() {
		drawTitleSoftKeys();
	}

	/**
	 * Pad buttons: 0 to 3 the arrows, 4 enter, 5 and 6 the soft keys, 7 to 12 the digit keys 1, 4,
	 * star, 0, 7 and pound, 13 and 14 star and pound, 23 to 32 the digits 0 to 9. Others send none.
	 */
	private int softKeyCode(int button) {
		switch (button) {
		case 0:
			return 2;
		case 1:
			return 3;
		case 2:
			return 4;
		case 3:
			return 5;
		case 4:
			return 1;
		case 5:
			return 6;
		case 6:
			return 7;
		case 7:
			return 9;
		case 8:
			return 12;
		case 9:
		case 13:
			return 18;
		case 10:
			return 8;
		case 11:
			return 15;
		case 12:
		case 14:
			return 19;
		default:
			return 23 <= button && button <= 32 ? button - 15 : 0;
		}
	}

	/** Restarts timer n (0 to 6); a larger value is a pause in ms that lets a move be seen. */
	private void startEffect(int n) {
		if (n < 7) {
			clearSlot(n);
			startTimer(n);
		} else {
			sleepQuietly(n);
		}
	}

	/** The reserve count shows on the next redraw. */
	private void updateReserve() {
		needsRedraw = true;
	}
}
