package jp.ralrerel.card;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.DataOutputStream;

class AppHolder extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	private int rankLimit2;
	private int elapsedMillis;
	private int actionMode;
	private boolean redrawPending;
	private int stockSize;
	private boolean needsRedraw;
	private int originX;
	private int rowOrigin;
	private int pairCount;
	private boolean paused;
	private int columnSpacing;
	private boolean layoutReady;
	private boolean alignBottom;
	private boolean inputLocked;
	private boolean compactRows;
	private boolean saveRequested;
	private int matchFirst;
	private boolean highlight;
	private int attemptLimit;
	private boolean hasUndo;
	private int cursorIndex2;
	private boolean showHints;
	private SpriteImage bannerImage;
	private int colCount;
	private boolean autoMove;
	private boolean isFirstRun;
	private int historyPos;
	private int menuSelection;
	private int historyLimit;
	private int foundationX;
	private int foundationY;
	private int foundationStep;
	private int animFrame2;
	private int gameType;
	private int frameCounter2;
	private int cellWidth;
	private int cardCount;
	private int currentCardId;
	private int defaultState;
	private int cursorCol3;
	private SpriteImage frameImage;
	private int cursorRow3;
	private int cursorX2;
	private String statusMessage;
	private int drawCount;
	private int cursorY2;
	private int cardIndex;
	private int itemIndex;
	private boolean gameFinished;
	private int cursorCol4;
	private int bannerY;
	private int textIndex;
	private int cursorRow2;
	private boolean autoPlay6;
	SpriteImage handPile;
	private int curX;
	private boolean autoMode;
	private boolean hintShown;
	SpriteImage iconImage;
	private int curY;
	private int selectedPile;
	private int lastKey;
	private int frameCount;
	private int rankLimit;
	private int cellSize;
	private int actionMode2;
	SpriteImage boardSheet;
	private int foundationCount;
	private int moveCount;
	long lastFrameTime;
	private int cardWidth3;
	private int stockCount;
	private boolean dragConfirmed;
	private int pageCount;
	private int cardHeight2;
	private int menuIndex;
	private boolean confirmed3;
	private int originY2;
	public int bonusCount2;
	private int cardSpaceY;
	private GameRenderer renderer;
	public int orientation;
	private boolean touchActive;
	public int flags2;
	private int boardWidth2;
	public int difficulty;
	private int gridRows;
	private int cachedRank;
	private int cardsLeft;
	private int bonusScore2;
	public int bestScore2;
	private int animStep3;
	private int bestTime;
	private int level2;
	private int bestMoves2;
	final String[] buttonLabels;
	private final int[][] pileOrigins;
	private int[] cellCols;
	private int[] cellCounts;
	private int[] cellOrder;
	SpriteImage backBuffer4;
	private int[] counters;
	private int[] deckCounts;
	private int[][] board;
	private int[] stockCards;
	private int[] losses;
	private int[] pileSizes;
	private int[] pileTops;
	private int[][] pileCards;
	final String[][] extraCardLabels;
	private int state;
	private int[] recordScores;
	private int[] avgX;
	private int[] animOffsets;
	private boolean[] unlockedGames;
	private int[] wasteCards;
	private int[] dealOrder;
	private int[] columnXs;
	private long[] timestamps;
	private String[] labels4;

	private void placeIfValid(int cardId, int exclude) {
		if (isLegalMove(cardId, exclude)) {
			placeFromWaste(cardId, exclude);
		}
	}

	private int screenX(int modePile, int modeA) {
		return originY2 + modeA * cardSpaceY;
	}

	// Negative offsets from noIndex select one of the fixed placements.
	private int cardOffset(int pile, int base) {
		int offset = noIndex(pile);
		int result;
		if (offset != -3) {
			if (offset != -2) {
				if (offset != -1) {
					result = base + noIndex(pile);
				} else {
					switch (pile) {
						case 7:
						case 8:
						case 9:
						case 10:
							result = base + 136;
							break;
						default:
							result = base - 14;
							break;
					}
				}
			} else {
				result = base + 86;
			}
		} else {
			// Counts back from 190, so the position mirrors base instead of following it.
			result = 240 - base - 50;
		}
		return result;
	}

	/**
	 * Both ends are included because the span is max - min + 1; for 3..5 this is randomBelow(3) +
	 * 3.
	 */
	private int randomInRange(int min, int max) {
		return randomBelow(max - min + 1) + min;
	}

	private String buildUrl(String base) {
		// The android flag is joined with '&' only when the URL already has a query part;
		// otherwise the URL is fetched unchanged.
		byte[] data = fetchBytes(base.indexOf("?") >= 0 ? base + "&android=on" : base);
		try {
			// The reply is decoded as Shift_JIS with carriage returns removed; any failure yields
			// an empty string.
			return replaceText(new String(data, 0, data.length, "SJIS"), "\r", "");
		} catch (Exception e) {
			return "";
		}
	}

	private int screenY(int index) {
		return originX + index * columnSpacing;
	}

	/**
	 * Scans pairs with i < j and stops at the first match, recording it in matchFirst and
	 * cursorIndex2. A negative cellOrder value never matches.
	 */
	private boolean findMatchingPair() {
		for (int i = 0; i < pairCount; i++) {
			for (int j = i + 1; j < pairCount; j++) {
				if (board[cellCounts[j]][cellCols[j]] != 0
						&& cellOrder[i] >= 0
						&& cellOrder[i] == cellOrder[j]) {
					matchFirst = i;
					cursorIndex2 = j;
					return true;
				}
			}
		}
		return false;
	}


	private boolean checkAllMatched() {
		// The two ranks must add up exactly to rankCount(). Slot 3 is cleared before it is
		// marked done.
		if (cardRankAt(actionMode2, cursorCol4, cursorRow2, rankLimit)
				+ cardRankAt(actionMode, animStep3, level2, rankLimit2) == rankCount()) {
			redrawPending = true;
			needsRedraw = true;
			clearSlot(3);
			startTimer(3);
			return true;
		}
		return false;
	}

	private void handleInput2(int key) {
		String urlA;
		switch (state) {

			case -4:
				if (key == 6) {
					openLink(labels4[textIndex + 1]);
				} else if (key != 1) {
					break;
				} else {
					refreshView();
				}
				break;

			case -3:
				stopGame();
				return;

			default:
				handleOtherKey(key);
				return;

			case 5:
				switch (key) {
					case 10:
					case 7:
						if (moveCount == 103) {
							playSound();
						} else if ((currentCardId < 105) && (getCardCost(currentCardId) <= 0)) {
							// -99 marks the timer as already reset, so resetTimer runs once
							// however many exits follow.
							if (cachedRank != -99) {
								resetTimer();
							}
							bonusScore2 = -99;
							cachedRank = -99;
							state = 2;
						} else {
							state = 3;
						}
						break;

					case 1:
						if (!((currentCardId >= 105) || (getCardCost(currentCardId) <= 0))) {
							currentCardId = getCardCost(currentCardId);
						} else if (moveCount == 103) {
							state = 103;
						} else {
							if (cachedRank != -99) {
								resetTimer();
							}
							bonusScore2 = -99;
							cachedRank = -99;
							state = 0;
						}
						break;

					case 4:
						if (moveCount == 103) {
							break;
						}
						if (!(currentCardId >= 105)) {
							// Steps back through the pages and wraps from 0 to the last one; with
							// 10 pages, 0 becomes 9.
							cardIndex = (cardIndex > 0 ? cardIndex
									: getTotalPages(true)) - 1;
							currentCardId = gameType = cardFromDeck(cardIndex);
							cachedRank = -1;
						}
						break;

					case 5:
						if (moveCount == 103) {
							break;
						}
						if (currentCardId >= 105) {
							break;
						}
						// Steps forward and wraps from the last page back to 0.
						cardIndex = cardIndex < getTotalPages(true) - 1 ? cardIndex + 1
								: 0;
						currentCardId = gameType = cardFromDeck(cardIndex);
						cachedRank = -1;
						break;

					case 6:
						state = 15;
						menuIndex = 0;
						break;
				}

				if (currentCardId < 105) {
					// The grid is 5 wide, so cardIndex 7 puts the cursor at column 2, row 1.
					cursorX2 = (cardIndex % 5);
					cursorY2 = (cardIndex / 5);
					cursorCol3 = cursorX2;
					cursorRow3 = cursorY2;
					currentCardId = cardFromDeck(cardIndex);
				}
				break;

			case 7:
				if ((key != 7) && (key != 1)) {
					break;
				}
				// The limit grows with menuSelection; 120 allows attemptLimit values 1 to 4. It
				// also never goes past 100.
				if ((animFrame2 == 1) && ((1 <= attemptLimit) && (attemptLimit <= 100)
						&& (attemptLimit < ((menuSelection / 50) + 3)) && !isFirstRun)) {
					state = 15;
					menuIndex = 1;
					break;
				}
				state = 5;
				break;

			case 10:
				if ((key == 7) || (key == 1)) {
					state = 5;
				}
				break;

			case 13:

				if (key == 1) {

				} else if (key == 7) {
					state = 0;
					return;
				} else if (key == 4) {

					// lastKey cycles through 1..7 in both directions.
					if (lastKey > 1) {
						lastKey--;
					} else {
						lastKey = 7;
					}
					return;
				} else if (!(key == 5)) {
					return;
				}

				if (lastKey < 7) {
					lastKey++;
				} else {
					lastKey = 1;
				}
				return;

			case 15:

				if (key == 7) {
					if ((menuIndex == 0) || (menuIndex == 1)) {
						state = 5;
						break;
					} else if ((menuIndex == 2) || (menuIndex == 3)) {
						state = 1;
						break;
					} else {
						return;
					}
				}

				if (!(key == 1)) {
					// Left and right only toggle autoMode; the choice is acted on when key 1 is
					// pressed.
					if ((key == 4) || (key == 5)) {
						autoMode = !autoMode;
					}
					break;
				}

				switch (menuIndex) {
					case 0:
						state = (autoMode ? 6 : 5);
						return;

					case 1:
						if (autoMode) {
							state = 9;
							confirmed3 = true;
						} else {
							state = 5;
						}
						return;

					case 2:
						if (autoMode) {
							// A loss is counted only for a game in progress that has not been
							// confirmed.
							if (needsRedraw && !dragConfirmed) {
								losses[cellWidth]++;
							}
							paused = false;
							advanceTurn(1);
							return;
						} else {
							state = 1;
							return;
						}

					case 3:
						if (autoMode) {
							urlA = "http://cardgames.example/app/" + extraCardLabels[itemIndex][1] + "/";
							openLink(urlA);
						} else {
							state = 1;
						}
						return;
				}
				return;
		}
	}

	private void handleMenuKey2(int key) {
		switch (key) {
			case 1:
				moveSelectedCard2();
				break;


			case 2:
				// curY wraps through 4 rows (0..3) and curX through 13 columns (0..12), 52
				// positions in all.
				curY = (curY > 0 ? curY - 1 : 3);
				hasUndo = true;
				break;


			case 3:
				curY = (curY < 3 ? curY + 1 : 0);
				hasUndo = true;
				break;

			case 4:
				curX = (curX > 0 ? curX - 1 : 12);
				hasUndo = true;
				break;

			case 5:
				curX = (curX < 12 ? curX + 1 : 0);
				hasUndo = true;
				break;


			case 6:
				dealCards();
				break;

		}

	}

	private void saveConfig() {
		try {
			// The fields are written in a fixed order with fixed counts (3 pairs, 15 longs, 50
			// ints), and reading them back depends on the same layout. Errors are ignored, so a
			// failed write leaves nothing reported.
			DataOutputStream dos = FileCache.beginWrite("config", 0);
			dos.writeInt(orientation == bonusCount2 ? bonusCount2 : orientation);
			dos.writeInt(flags2);
			dos.writeInt(difficulty);
			dos.writeInt(bestScore2);
			dos.writeInt(bestTime);
			dos.writeInt(bestMoves2);
			int i;
			for (i = 0; i < 3; i++) {
				dos.writeInt(avgX[i]);
				dos.writeInt(animOffsets[i]);
			}
			dos.writeUTF(getDeviceName());
			for (i = 0; i < 15; i++) {
				dos.writeLong(timestamps[i]);
			}
			for (i = 0; i < 50; i++) {
				dos.writeInt(columnXs[i]);
			}
			dos.close();
			FileCache.flushBuffer();
		} catch (Exception e) {
		}
	}

	private void updateByPhase() {
		// All layout flags are cleared first so each layout sets only its own. A gameType not
		// listed below leaves them all false.
		layoutReady = false;
		alignBottom = false;
		compactRows = false;
		highlight = false;
		showHints = false;
		autoMove = false;
		switch (gameType) {
			case 0:
			case 1:
			case 2:
				initLayout9();
				break;

			case 3:
			case 4:
			case 5:
			case 6:
				initLayout4();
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
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				initGameType();
				break;

			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
				setupLayout4();
				break;

			case 29:
				initLayout7();
				break;

			case 30:
				setupWideLayout();
				break;

			case 31:
			case 32:
				setupLayout3();
				break;

			case 33:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
				applyLayout();
				break;

			case 34:
				setupDefaultLayout();
				break;

			case 35:
			case 36:
				setLayoutSmall();
				break;

			case 37:
			case 67:
				initFlags();
				break;

			case 38:
				setLayoutLarge();
				break;

			case 39:
			case 72:
			case 73:
			case 74:
				initLayout8();
				break;

			case 40:
			case 65:
			case 66:
				configureLayout();
				break;

			case 41:
			case 42:
			case 54:
			case 55:
				setupLayout();
				break;

			case 43:
				initLayout6();
				break;

			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 62:
			case 63:
			case 64:
			case 68:
			case 69:
			case 70:
			case 78:
			case 79:
			case 80:
			case 89:
			case 90:
			case 91:
			case 92:
				setupLayout2();
				break;

			case 71:
				openMenu2();
				break;

			case 75:
			case 76:
			case 77:
				applySizeLayout();
				break;

			case 81:
				initLayout3();
				break;

			case 82:
				initDefaults();
				break;

			case 83:
				initLayout();
				break;

			case 84:
			case 85:
			case 86:
				initLayout2();
				break;

			case 87:
			case 88:
				initLayoutSizes();
				break;

			case 93:
				initLayout5();
				break;

			default:
				break;
		}
	}

	private void resetBoard3() {
		int k, i, j;
		boolean[] is;
		// An unfinished game counts as a loss. needsRedraw is cleared further down so the same
		// game is not counted twice.
		if (needsRedraw) {
			losses[gameType]++;
		}
		for (k = 0; k < 52; k++) {
			deckCounts[k] = 0;
		}
		// The end columns of rows 0, 2, 3 and 5 stay empty; every other slot gets a card.
		for (i = 0; i < gridRows; i++) {
			for (j = 0; j < boardWidth2; j++) {
				is = new boolean[]{(i == 0 || i == 5)
						&& (j == 0 || j == 9), (i == 2 || i == 3) && (j == 0 || j == 9)};
				board[i][j] = (is[0]
						| is[1] ? 0 :
						addCardToPile(- 1));
			}
		}
		for (k = 0; k < stockSize; k++) {
			stockCards[k] = 0;
		}
		curX = 0;
		curY = 1;
		needsRedraw = false;
		elapsedMillis = 0;
		// Matches the 52 deck counts cleared above.
		cardsLeft = 52;
		stockCount = 0;
		startNewGame();
	}

	private void resetCursor2() {
        historyPos = -1;
        historyLimit = 0;
        cardCount = 0;
        defaultState = -1;
        frameCounter2 = -1;
        bannerY = -1;
        autoPlay6 = false;
    }

	private boolean handleTouch2(int x, int y, boolean idle) {
		if (!idle) {
			return false;
		}
		// Touches are handled only when idle and in state 103. Once both hold, true is returned
		// even if nothing was hit.
		if (state != 103) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			int[] sc = pileOrigins[i];
			int x2 = sc[0], y2 = sc[1];
			// The hit box reaches 12 pixels below the card so a touch just under it still counts.
			if (x2 <= x && x <= x2 + cardWidth3 && y2 <= y && y <= y2
					+ cardHeight2 + 12) {

				switch (i) {

					case 0:
						moveSelection(4);
						break;


					case 1:
						moveSelection(2);
						break;


					case 2:
						moveSelection(5);
						break;

					case 3:
						moveSelection(3);
						break;
				}

			}
		}
		// The regions are checked independently, so one touch could trigger more than one move.
		if (122 <= x && x <= cardWidth3 + 130 + 8
				&& 77 <= y && y <= cardHeight2 + 85 + 16) {
			moveSelection(6);
		}
		if (196 <= x && x <= 196 + 20 + 20
				&& 166 <= y && y <= 236) {
			moveSelection(1);
		}
		return true;
	}

	private void drawIcons() {
		GameRenderer previous = this.renderer;
		// Drawing goes into backBuffer4 until the previous renderer is restored at the end.
		this.renderer = new GameRenderer(this.backBuffer4);
		drawBackground();
		int j;
		for (j = 0; j < colCount; j++) {
			drawTileRow(j);
		}
		for (j = 0; j < 4; j++) {
			setMode(foundationX + foundationStep * j, foundationY, 112, - 1);
			// The source row is picked from counters[18], 15 pixels per step; a value of 2 reads
			// from y 15.
			this.renderer.drawRegion(this.handPile, foundationX + foundationStep * j + 10,
					foundationY + 10, 0, (counters[18] - 1) * 15, 12, 15);
		}
		this.renderer = previous;
	}

	private void drawYesNoDialog(int modeA, int drawFlag2B, int drawFlag2BB, int textIndex, boolean boolFlag) {
        setRect(modeA, drawFlag2B, drawFlag2BB, textIndex);

		int cm = modeA + 6;
		int cn = modeA + cellSize / 2 + 2;
		// Each button is half the cell minus 8 pixels wide and sits 32 pixels above the bottom
		// edge.
		int cp = cellSize / 2 - 8;
		int cq = drawFlag2B + textIndex - 32;
		fillRect(cm, cq, cp, 26, Color.rgb(51,51,51));
		fillRect(cn, cq, cp, 26,Color.rgb(51,51,51));
		// cp becomes the left padding that centres the label; a 42-pixel button gives (42 - 24) /
		// 2 = 9.
		cp = (cp - 12 * 2) / 2;
		cm = cm + cp;
		cn = cn + cp;
		cq = cq + 7;
		String yesText2 = "は" + "い";
		String noText2 = "い" + "い" + "え";
		drawTextAt(yesText2, cm, cq, Color.rgb(255,255,255));
		drawTextAt(noText2, cn, cq, Color.rgb(255,255,255));
		redraw();
		// Hit markers 0 and 1 use the unshifted button rectangles, because cm, cn and cq were
		// moved for the text.
		addMarker(modeA + 6, drawFlag2B + textIndex - 32, cellSize / 2 - 8, 26, 0);
		addMarker(modeA + cellSize / 2 + 2, drawFlag2B + textIndex - 32, cellSize / 2 - 8, 26,
				1);
	}

	/**
	 * Starts the game chosen in the list, as the list's own select does: the state moves to 100 +
	 * step (101 shows the game's title and rules first).
	 */
	private void advanceTurn(int step) {
		selectedGame = menuCursor + menuPage * 5;
		gameType = ruleFor(selectedGame);
		state = 100 + step;
		nextState = step;
		gameLoaded = false;
	}

	/** The id of the game's second (score) ranking, 0 when it has none (cardMatrix column 5). */
	private int getCardCost(int game) {
		return cardMatrix[game][5];
	}

	/** A stored x offset of a pile; -1 to -3 ask cardOffset for a fixed placement. */
	private int noIndex(int pile) {
		return columnXs[pile];
	}

	/**
	 * Keys in the screens handleInput2 leaves: the title menu (0: the items by cursor or digit keys
	 * 1 to 5), the game list (1), the records list (2) and a game's play information (3), the
	 * options (14), and from 100 on the game screens.
	 */
	private void handleOtherKey(int key) {
		switch (state) {
			case 0: {
				if (key == 2 || key == 3) {
					mainMenuValue = (mainMenuValue + (key == 2 ? 4 : 1)) % 5;
					break;
				}
				int item = 9 <= key && key <= 13 ? key - 9 : key == 1 ? mainMenuValue : -1;
				switch (item) {
					case 0:
						state = 1;
						break;
					case 1:
						// continue the game kept from the last session
						if (paused) {
							state = 103;
						}
						break;
					case 2:
						state = 2;
						break;
					case 3:
						state = 13;
						break;
					case 4:
						state = 14;
						break;
					default:
						break;
				}
				break;
			}
			case 1:
				handleMenuKey(key);
				break;
			case 2:
				if (key == 1) {
					savedMenuCursor = menuCursor;
					savedMenuPage = menuPage;
					currentCardId = ruleFor(menuCursor + menuPage * 5);
					state = 3;
				} else {
					handleMenuKey(key);
				}
				break;
			case 3:
				if (key == 1 || key == 7) {
					state = 2;
				}
				break;
			case 14:
				changeOption(key);
				break;
			default:
				if (state >= 100) {
					updateState(key);
				}
				break;
		}
	}

	/**
	 * Options screen: up and down pick a row (music volume, effect volume, tune, background, key
	 * repeat), left and right change it, back saves and returns to the title.
	 */
	private void changeOption(int key) {
		if (key == 7) {
			saveGame2();
			state = 0;
			return;
		}
		if (key == 2 || key == 3) {
			activeIndex = (activeIndex + (key == 2 ? 4 : 1)) % 5;
			return;
		}
		if (key != 4 && key != 5) {
			return;
		}
		int step = key == 5 ? 1 : -1;
		switch (activeIndex) {
			case 0:
				comboCount = Math.max(0, Math.min(10, comboCount + step));
				break;
			case 1:
				cellHeight = Math.max(0, Math.min(10, cellHeight + step));
				break;
			case 2:
				bgmIndex = (bgmIndex + step + 9) % 9;
				break;
			case 3:
				backColorIndex = (backColorIndex + step + 5) % 5;
				break;
			default:
				speedSetting = Math.max(0, Math.min(9, speedSetting + step));
				break;
		}
	}

	/**
	 * Whether the picked card (the stock top for source 0, else the last card of row 0) goes on
	 * the foundation at col, row: an ace on an empty one or on the king of its suit, else the next
	 * rank of its suit.
	 */
	private boolean isLegalMove(int col, int row) {
		int card = actionSource == 0 ? (stockCount > 0 ? stockCards[stockCount - 1] : 0)
				: (counters[1] > 0 ? tableau[0][counters[1] - 1] : 0);
		if (card == 0) {
			return false;
		}
		int top = foundationRows[row][col];
		if ((card & 0xf) == 1) {
			return top == 0 || top - 12 == card;
		}
		return top != 0 && top + 1 == card;
	}

	/**
	 * Key 1 on the 4 x 13 board: the card under the cursor moves into the first gap it fits, right
	 * of the card of its suit one rank lower, or a 2 into the first column.
	 */
	private void moveSelectedCard2() {
		int card = board[curY][curX];
		if (card == 0) {
			return;
		}
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 13; x++) {
				if (board[y][x] == 0 && (x == 0 ? (card & 0xf) == 2 && curX != 0
						: board[y][x - 1] != 0 && board[y][x - 1] + 1 == card)) {
					board[y][x] = card;
					board[curY][curX] = 0;
					curX = x;
					curY = y;
					needsRedraw = true;
					if (checkCompleted()) {
						finishRound();
					}
					return;
				}
			}
		}
	}

	/** FreeCell (3 to 6): free cells and foundations on the top row, eight columns below. */
	private void initLayout4() {
		setCursorType(4);
		originX = 4;
		originY = 4;
		originY2 = 42;
		columnCount = 8;
		colCount = 20;
		columnSpacing = 29;
		foundationX = 124;
		foundationY = 4;
		foundationStep = 29;
		layoutReady = true;
	}

	/** Spider and Sente (7 to 20): ten narrow columns, the stock at the upper right. */
	private void initGameType() {
		setCursorType(3);
		columnCount = 10;
		colCount = 30;
		columnLeft = 1;
		columnPitch = 24;
		originY = 30;
		stockX = 214;
		stockY = 4;
		foundationX = 4;
		foundationY = 4;
		foundationStep = 18;
		layoutReady = true;
	}

	/** Pyramid (21 to 28): seven rows from the apex at the top centre, stock and waste below. */
	private void setupLayout4() {
		setCursorType(4);
		columnSpacing = cardWidth3 + 2;
		cardSpaceY = 16;
		originX = 120 - cardWidth3 / 2;
		originY = 4;
		stockX = 4;
		stockY = 176;
		wasteX = 40;
		wasteY = 176;
		layoutReady = true;
	}

	/** Beleaguered castle (29): the foundations in the centre column, four rows fanned on each side. */
	private void initLayout7() {
		setCursorType(8);
		foundationX = 106;
		foundationY = 24;
		foundationStep = cardHeight2 + 4;
		originX = 4;
		originY = 24;
		columnSpacing = 12;
		cardSpaceY = cardHeight2 + 4;
		layoutReady = true;
	}

	/** Accordion and its variant (37, 67): the cards in reading order, eight to a row. */
	private void initFlags() {
		setCursorType(8);
		boardWidth2 = 8;
		gridRows = 7;
		cardWidth4 = 4;
		gridStepX = 29;
		originY2 = 24;
		cardSpaceY = 28;
		layoutReady = true;
	}

	/** Concentration (39, 72 to 74): all 52 cards face down, 13 by 4. */
	private void initLayout8() {
		setCursorType(0);
		gridColumns = 13;
		gridRows = 4;
		boardLeft = 3;
		boardTop = 30;
		columnSpacing = 18;
		rowSpacing = 44;
		layoutReady = true;
	}

	/** Poker solitaire (43): the 5 x 5 grid right of the stock card. */
	private void initLayout6() {
		setCursorType(4);
		cardWidth4 = 52;
		baseHeight = 37;
		originY2 = 24;
		cardSpaceY = 39;
		gridLeft = 52;
		gridTop = 24;
		columnPitch = 37;
		rowPitch = 39;
		cellWidth = cardWidth3;
		cellHeight = cardHeight2;
		layoutReady = true;
	}

}
