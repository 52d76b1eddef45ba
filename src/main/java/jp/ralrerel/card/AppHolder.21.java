package jp.ralrerel.card;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.util.Random;

class AppHolder extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	private int elapsedMillis;   	// 経過時間(ミリ秒単位)
	private boolean cursorHidden;
	private int activeColumn;
	private boolean redrawPending;
	private int stockSize;
	private boolean needsRedraw;
	private int originX;
	private boolean canSwap;
	private boolean autoPlay;
	private int originY;
	private boolean dragLocked;
	private int hitRow;
	private int columnSpacing;
	private boolean layoutReady;
	private int cardGapX;
	private boolean altLayoutA;
	private int columnCount;
	private boolean altLayoutB;
	private int colCount;
	private boolean blinking;
	private boolean blinkOn;
	private int foundationX;
	private int foundationY;
	private int foundationStep;
	private int statusCode;
	private int cardWidth2;
	private int gameType;
	private int lastAlert;
	private int bonusScore;
	SpriteImage spriteSheet;
	private boolean dealing;
	private int highlightColor;
	private int cursorCol;
	private int cursorRow;
	Random random;
	private String statusMessage;
	private int bannerY;
	private int movingCard;
	private boolean hasSavedState;
	private int curX;
	private int currentColumn;
	private boolean paused2;
	private boolean showCursor;
	SpriteImage frameImage;
	private int curY;
	private int dealIndex;
	private int cursorPile;
	private int hintIndex;
	private boolean hintShown;
	private int level;
	private int hitColumn;
	private int blinkPhase;
	private int cellHeight;
	SpriteImage fontImage;
	private int lastKey;
	private int lastMessage;
	private int frameTimer;
	private int elapsedMoves;
	private SpriteImage cardImage;
	private boolean highlightCard;
	private int comboCount;
	private boolean holdState;
	private int lifeLimit;
	private SpriteImage iconImage;
	private int cardWidth3;
	private boolean autoPlay7;
	private boolean autoPlay8;
	private int cardCount;
	private int cardWidth4;
	private int originY2;
	private int baseHeight;
	private boolean redraw;
	public  int orientation;   // 向き
	private int columnStep;
	private int cardSpaceY;
	private GameRenderer renderer;
	private int tick;
	private boolean dragConfirmed;
	public  int flags2;   // フラグ
	private int cellHeight2;
	private int boardWidth2;
	private Card host;
	public  int difficulty;
	private int offsetY;
	private int cycleLength;
	private int gridRows;
	private int stockX;
	private int cardsLeft;
	private boolean animating;
	public  int bestScore2;
	private int stockY;
	private int scoreTotal;   // 得点
	private int bestTime;
	private int cursorIdx;
	private int bestMoves2;
	private int[] counters;
	private boolean[] cardRevealed;
	private int[][] board;
	private int[] stockCards;
	private int[][] tableau;
	private int[][] handCards;
	private boolean[][] faceDown;
	private int[] wins;
	private int[] bestTimes;
	private int[][] cellFlags;
	private int[] cardIds;
	private int state;
	private int[] scores;
	private int scoreIndex;
	private int[] avgX;
	private int[] animOffsets;
	private boolean[] enabledFlags;
	private int[] historyCards;
	private boolean[] slotEnabled;
	private StringBuffer[] labels;
	private long[] cardKeys;
	private int[] columnXs;
	private long[] timestamps;

	/**
	 * For game types 89 and 90 the low four bits are the rank and the upper bits form suit groups
	 * of two, so src must be one rank below dst and in another group. For example, 0x15 onto 0x36
	 * passes: groups (1-1)/2=0 and (3-1)/2=1. Other types compare whole codes, so the suit bits
	 * must match too.
	 */
	private boolean canPlaceOnFoundation(int src, int dst) {
		if (89 <= gameType && gameType <= 90) {
			int kindMask = 0xf;    // kindビット数:4
			if ((src & kindMask) + 1 != (dst & kindMask)) {
				return false;
			}

			// the upper bits form colour groups of two; the groups must differ
			return ((src >> 4) - 1) / 2 != ((dst >> 4) - 1) / 2;
		}
		return src + 1 == dst;
	}

	private void openLink(String url) {
		if( url.length() <= 0 ) return;
		url = replaceText(url, "//pt.studio.example/", "//android.studio.example/app/");

		// the bare site root goes to the top page
		if (url.equals("http://android.studio.example/") || url.equals("https://android.studio.example/")
			) {
			url = "https://studio.example/";
		}
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		host.startActivity(intent);
	}

	private void onTapLeft(int keyCode) {
		switch(state) {
	    case 103:
			handleCursor(keyCode);
			break;
	    }
	}

	private void onTapRight(int keyCode) {
		switch(state) {
	    case 103:
	        moveCursor2(keyCode);
			break;
	    }
	}

	/**
	 * Command 1 toggles the card under the cursor, 2 to 5 move the cursor with wraparound, and 6
	 * resets. counters[0] counts the selected cards, counters[1] keeps the suit bits of the first
	 * one, and cardRevealed[0] records whether its rank is 10 or more.
	 */
	private void handleCommand4(int command) {
		// A match left from the previous confirm is played out before any new input is handled.
		if (redrawPending) {
			playAutoMove(true);
			redrawPending = false;
			clearSlot(3);
			// a pending result consumes the confirm key
			if (command == 1 && showCursor) {
				return;
			}
		}
		switch (command) {
		case 1: // 決定
			if( board[curY][curX] == 0 ) break;

			if( faceDown[curY][curX] ) {
				counters[0]--;
				faceDown[curY][curX] = false;
				break;
			}

			// No more than five cards can be selected at once.
			if( counters[0] >= 5 ) break;
			if( counters[0] >= 1 ) {
				if( gameType == 40 || cardRevealed[0] && gameType == 65 ) {
					if( counters[1] != (board[curY][curX]&0xf0) ) {
						break;
					}
				}
				// Every later card must fall on the same side of rank 10 as the first card.
				if( cardRevealed[0] != ((board[curY][curX]&0xf) >= 10) ) break;
			}

			counters[0]++;
			faceDown[curY][curX] = true;
			if( counters[0] == 1 ) {
				counters[1] = board[curY][curX] & 0xf0;
				cardRevealed[0] = (board[curY][curX]&0xf) >= 10;
			} else if( isMatchingSet(faceDown, counters[0]) ) {
				layoutCards();
				redrawPending = true;
				clearSlot(3);
				startTimer(3);
				break;
			} else if( counters[0] == 2 && !cardRevealed[0] && (gameType==65 || gameType==66) ) {
				counters[0]--;
				faceDown[curY][curX] = false;
				break;
			}
			layoutCards();
			break;

		case 2: //上
		case 3: //下
		case 4: //左
		case 5: //右
			// At least one cell must not be special, or this loop never ends.
			do {
				if(command == 2) {
					curY = (curY > 0)? curY -1: gridRows-1;
				} else if(command == 3) {
					curY = (curY < gridRows -1)? curY +1: 0;
				} else if(command == 4) {
					curX = (curX > 0)? curX -1: boardWidth2-1;
				} else if(command == 5) {
					curX = (curX < boardWidth2 -1)? curX +1: 0;
				}
				//ゲームセルでなければスキップ
			} while(isSpecialCell(curX, curY));
			dragConfirmed = true;
			break;
	    case 6:
			clearVisitedAndReset();
 			break;

		}
	}

	private void updateNavButtons() {
		if (!altLayoutA && !altLayoutB) {
			return;
		}

		int i0 = indexOfCard(7);
		int i1 = indexOfCard(8);
		int i2 = indexOfCard(9);
		int i3 = indexOfCard(10);
		// The labels appear only when the saved state is active again and all four slots are
		// disabled.
		if (bannerY == state && hasSavedState) {
			if (i0 >= 0 && slotEnabled[i0] == false
				&& i1 >= 0 && slotEnabled[i1] == false
				&& i2 >= 0 && slotEnabled[i2] == false
				&& i3 >= 0 && slotEnabled[i3] == false) {

				setLabels4("", "", "前へ", "次へ");
				paused2 = true;
			}
		} else if (paused2) {
			// Labels are cleared only if they are still the ones set above. The saved state is
			// dropped either way.
			if (i0 >= 0 && slotEnabled[i0] == false
				&& i1 >= 0 && slotEnabled[i1] == false
				&& i2 >= 0 && slotEnabled[i2] == true
				&& labels[i2].toString().equals("前へ")
				&& i3 >= 0 && slotEnabled[i3] == true
				&& labels[i3].toString().equals("次へ")
			) {
				paused2 = false;
				setLabels4("", "", "", "");
			}
			bannerY = -1;
			hasSavedState = false;
			paused2 = false;
		}
	}

	private void setupDefaultLayout() {
		setCursorType(8);
		cardWidth4 = 4;
		originY2 = 32;
		// cardWidth3 must be set before this, because the spacing is derived from it.
		baseHeight = cardWidth3 + 4; // カードスペース
		cardSpaceY = 22;
		boardWidth2 = 7;
		gridRows = 5;
		foundationX = 140;
		foundationY = 180;
		stockX = 72;
		stockY = 180;
		stockSize = 16;
		layoutReady = true;
	}

	/**
	 * A seed of -1 picks a random seed and a random skip count of 1 to 99999. A seed in 0 to 99999
	 * uses no skip. Any other value keeps the current skip count.
	 */
	private void startGame(int seed) {
		if (seed == -1) {
			frameTimer = random.nextInt();
			lifeLimit = randomInRange(1, 99999);
		} else if( seed < 0 || seed > 99999 ) {
			frameTimer = seed;
		} else {
			frameTimer = seed;
			lifeLimit = 0;
		}

		setSeed(frameTimer);
		// advance the generator so the deal depends on the skip count
		for( int i = 0; i < lifeLimit; i++ ) nextRandom();

		clearSlot(1);
		startTimer(1);
		elapsedMillis = 0;
		scoreTotal = 0;

		canSwap = false;
		dragLocked = false;
		autoPlay7 = false;

		// The clears assume tableau is at least 50 by 80, board at least 50 by 16, and stockCards
		// at least 104 long.
		for( int i = 0; i < 50; i++ ) {
			for( int j = 0; j < 80; j++ ) {
				tableau[i][j] = 0;
			}
		}
		for( int i = 0; i < 50; i++ ) {
			for( int j = 0; j < 16; j++ ) {
				board[i][j] = 0;
			}
		}
		for( int i = 0; i < 104; i++ ) {
			stockCards[i] = 0;
		}

		switch (gameType) {
		case 0:
		case 1:
		case 2:
			initBasicGame(true);
			break;

		case 3:
		case 4:
		case 5:
		case 6:
			dealCards();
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
			resetGame5();
			break;

		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
			restartRound();
			break;

		case 29:
			resetBoard2();
			break;

		case 30:
			dealDeck();
			break;

		case 31:
		case 32:
			newGame();
			break;

		case 33:
		case 56:
		case 57:
		case 58:
		case 59:
		case 60:
		case 61:
			dealStage();
			break;

		case 34:
			dealGrid();
			break;

		case 35:
		case 36:
			resetBoard();
			break;

		case 37:
		case 67:
			initDeal();
			break;

		case 38:
			// counters[16] counts finished stages, so this deal depends on how many stages came
			// before.
			newGameDeal(counters[16]);
			break;

		case 39:
			resetGame4();
			break;

		case 40:
		case 65:
		case 66:
			dealNewGame();
			break;

		case 41:
		case 42:
		case 54:
		case 55:
			resetGame2();
			break;

		case 43:
			newGame2();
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
			prepareMove();
			break;

		case 71:
			resetGame5();
			break;

		case 72:
		case 73:
		case 74:
			resetGame6();
			break;

		case 75:
		case 76:
		case 77:
			startRound();
			break;

		case 81:
			newGame();
			break;

		case 82:
			shuffleDeck();
			break;

		case 83:
			resetGame();
			break;

		case 84:
		case 85:
		case 86:
			dealBoard();
			break;

		case 87:
		case 88:
			resetBoard3();
			break;
		case 93: //神経衰弱
			initGame();
			break;
		}

		needsRedraw = false;
		// These start states hand over to play state 103 once the deal is done.
		if (state == 101 || state == 111
				|| state == 112) {
			state = 103;
		}
	}

	private void onStageEvent(int event) {
	}

	private boolean tryAutoPlay(int x, int y, boolean autoFlag) {

		if (autoFlag == false) {
			return false;
		}

		if (state != 103) {
			return false;
		}

		if (enabledFlags[0] == true) {
			dispatchTouch(x, y, autoFlag);
			if (hitColumn != -1) {
				showCursor = true;
			}
		}

		return true;
	}

	/**
	 * next only drops to the lowest hand rank plus one, so each pass climbs by one unless the hand
	 * holds a lower card. With a lowest rank of 3, cards of rank 4 or 5 are tried. Passes repeat
	 * while any move succeeds.
	 */
	private void autoSolve() {
		int next;
		boolean success;

		autoPlay7 = false;
		renderer.beginFrame();
		drawGameScreen();
		renderer.endFrame();
		sleepQuietly(120);

		next = 13+1;
		do {
			// 次の同じ絵柄を置く
			for( int k = 0; k < 2; k++ )
				for( int j = 0; j < 4; j++ ) if( (handCards[k][j]&0xf) < next ) next = handCards[k][j]&0xf;
			next += 1;

			success = false;
			for( int j = 0; j < columnCount; j++ ) {
				// 同じ絵柄のカードがあれば場に置く
				int ai = lastCardValue(j);
				if( (ai&0xf) != next && (ai&0xf) != next+1 ) continue;
				movingCard = ai;
				currentColumn = j;
				success = checkRowMatch();
				if( success ) {
					refreshCounts();
					break;
				}
			}

			int ai = cardAtPosition(21);
			if( (ai&0xf) == next || (ai&0xf) == next+1 ) {
				movingCard = ai;
				currentColumn = 21;
				success = checkRowMatch();
				if( success ) {
					refreshCounts();
				}
			}

		} while( success );

		if( cardsLeft == 0 ) {
			dealing = false;
			finishRound();
		}
	}

	/**
	 * Hints a move of the run at the bottom of column k onto column j when the top card of j is
	 * one rank higher. tick, cellHeight2 and cycleLength hold the last hint so it is not given
	 * again.
	 */
	private void findLoop() {
		int a, b;
		int n1, n2;

		for( int j = 0; j < columnCount; j++ ) {
			a = countStackCards(j);
			if( a <= 0 ) {
				// -1 has 15 in its low four bits, so an empty column accepts only a run starting
				// at rank 14.
				n1 = -1;
			} else if( (tableau[j][a-1]&0x100) != 0 ) {
				continue;	// 逆位置対応の場合、上向きのカードのみ対象とする
			} else {
				n1 = tableau[j][a-1]&0xf;
			}
			for( int k = 0; k < columnCount; k++ ) {
				b = countStackCards(k);
				n2 = sequenceLength(k);
				if( b <= 0 ) continue;
				if( (tableau[k][b-1]&0x100) != 0 )
					continue;	// 逆位置対応の場合、上向きのカードのみ対象とする
				// 直前の操作結果を戻さない
				if( cycleLength != n2 || cellHeight2 != k || tick != j) {
					if( n2 <= 0 ) continue;
					int n3;
					n3 = tableau[k][b-n2]&0xf;
					if( (n1&0xf) == (n3&0xf)+1 ) {
						tick = k;
						cellHeight2 = j;
						cycleLength = n2;
						redraw = true;
						setTimer(700);
						return;
					}
				}
			}
		}
	}

	private int drawCenteredText(String s, int y, int lineHeight, boolean highlightFirstLine) {
		// With one newline and y=40, the second argument is (240-(16+48+40))/2 = 52.
		return drawTextBox(s, (240 - (countChar(s, '\n') * 16 + 48 + y)) / 2, y, lineHeight, highlightFirstLine);
	}

	/**
	 * A panel of width w centred across the screen from top, 16 px per line of s plus 48 and
	 * extra; the lines are drawn inside, the first marked when markFirst. Returns the y below the text.
	 */
	private int drawTextBox(String s, int top, int extra, int w, boolean markFirst) {
		int x = (240 - w) / 2;
		drawPanel(x, top, w, countChar(s, '\n') * 16 + 48 + extra);
		String[] lines = s.split("\n");
		drawLinesMarked(lines, x + 8, top + 8, markFirst ? new boolean[] { true } : null);
		return top + 8 + lines.length * 16;
	}

	private void drawHighlightText(String s, int x, int y) {
		drawOutlinedText(s, x, y, Color.rgb(0xe2, 0xff, 0xa2), Color.rgb(0x00, 0x00, 0x00));
	}

	private void drawBoard4() {
		if( autoPlay7 ) {
			autoPlay7 = false;
			drawFooterBar();
			return;
		}
		drawBackground();
		drawFooterBar();

		// カード場
		for( int i = 0; i < 2; i++ )
			for( int j = 0; j < 4; j++ ) drawCursor(j, i);

		drawStackRow(0);
		drawStackRow(1);

		// カーソル表示
		if( !cursorHidden && showCursor ) {
			drawCursorAt(slotX(cursorCol, cursorRow), getLaneCenter(cursorCol, cursorRow));
		}
	}

	private void showHelpText5() {
		String baseCoreHelpText =
"[目標]\n"+
"このモードは一人ではなくAIと対戦\n"+
"するトランプの神経衰弱です。\n\n"+
"[補足]\n" +
"このゲームでは、A\u301cKとジョーカーの\n" +
"14種類の札を用いています。\n\n"+
"同じ数字の札が、4枚存在することは\n" +
"ありません。\n";

		showRules(baseCoreHelpText, "");
	}

	/**
	 * The top and bottom rows are inset one pixel, which leaves the four corners unpainted.
	 */
	private void drawFrame(int x, int y, int w, int h, int color) {
		fillRect(x+1, y, w-2, 1, color);
		fillRect(x, y+1, w-2+2, h-2, color);
		fillRect(x+1, y+h-1, w-2, 1, color);
	}

	private void drawCardFace(int index, int y) {
		drawColumn(index, true, y);
	}

	private int colX(int index) {
		return cardWidth4 + (index * baseHeight);
	}

	/**
	 * Counting stops at the first empty slot (0). Only cards carrying the 0x100 bit are counted.
	 */
	private int countHiddenCards(int index) {
		int n = 0;
		for( int j = 0; j < colCount; j++ ) {
			if( tableau[index][j] == 0 ) break;
			if( (tableau[index][j]&0x100) != 0 ) n++;
		}
		return n;
	}

	private String getButtonLabel() {
		return "ボタン\n 反転";
	}

	private int getPickedIndex() {
		return cardCode(takeRandomCard());
	}

	/** Takes a card not yet dealt out of the deck (counted in deckCounts) and returns its index. */
	private int takeRandomCard() {
		int index = pickRandomCard(-1);
		deckCounts[index]++;
		return index;
	}

	private void recordStageResult() {
		drawMenuItem(1, "");
		drawMenuItem(2, "次へ");
		drawButtons();
		state = 105;

		renderer.beginFrame();
		drawStatusLine2();
		renderer.drawImage(spriteSheet, 38, 110);
		renderer.endFrame();

		// A win counts only on the first stage, and not when the game was started from a chosen
		// number.
		if( counters[16] == 0 && !autoPlay8 ) {
			wins[gameType]++;
		}
		// Times are stored in whole seconds and 0 means no record. For example, 125400 ms is
		// stored as 125.
		if( bestTimes[gameType] == 0
				|| bestTimes[gameType] > elapsedMillis/1000 ) {
			// 最短記録
			bestTimes[gameType] = elapsedMillis/1000;
			autoPlay = true;
		}
		counters[16]++;
	}

	private boolean canPlaceOnCard(int src, int dst) {
		return src+1 == dst;
	}

	/**
	 * Fields must be read in the order they were written. If reading fails, fields read so far
	 * keep their new values and the rest keep their old ones.
	 */
	private void loadConfig() {
		try {
			DataInputStream dis = FileCache.readStream("config", 0);
			orientation = dis.readInt();
			flags2 = dis.readInt();
			difficulty = dis.readInt();
			bestScore2 = dis.readInt();
			bestTime = dis.readInt();
			bestMoves2 = dis.readInt();
			for (int i = 0; i < 3; i++) {
				avgX[i] = dis.readInt();
				animOffsets[i] = dis.readInt();
			}
			String sKishu = dis.readUTF();
			for (int k = 0; k < 15; k++) {
				timestamps[k] = dis.readLong();
			}
			for (int k = 0; k < 50; k++) {
				columnXs[k] = dis.readInt();
			}
			dis.close();

			Log.i("MyTrace", "andConfigOrient = " + orientation + " kishu = " + sKishu + " getConfigKishu() = " + getDeviceName());
			boolean canWrite = Build.VERSION.SDK_INT >= 23;
			// On API 23 and later, a config written on another device model loses its orientation
			// and offsets.
			if (canWrite && !sKishu.equals("") && !sKishu.equals(getDeviceName())) {
				Log.i("MyTrace", "Init Config!");
				orientation = 0;
				for (int i = 0; i < 3; i++) {
					avgX[i] = 0;
					animOffsets[i] = 0;
				}
			}
		} catch (Exception e) {
		}

		// older orientation values are folded into flag bits
		if (orientation == 3) {
			flags2 |= 0x80;
			orientation = 2;
		} else if (orientation == 4) {
			flags2 |= 0x200;
			orientation = 2;
		} else if (orientation == 5) {
			flags2 |= 0x100;
			orientation = 2;
		} else if (orientation == 7) {
			flags2 |= 0x80;
			orientation = 6;
		}

		orientation = (orientation >= 8) ? (8) : orientation;
		orientation = (orientation <= 0) ? (0) : orientation;

		// Clamps difficulty to 0 or 1.
		difficulty = (difficulty < 1) ? difficulty : (1);
		difficulty = (difficulty <= 0) ? (0) : difficulty;

		// out-of-range offsets are reset
		for (int i = 0; i < 3; i++) {
			// Offsets more than 16 away from zero are reset to 0.
			int ax = (avgX[i] <= 0) ? (-avgX[i]) : (avgX[i]);
			if (ax > 16) {
				avgX[i] = 0;
			}
			int ao = (animOffsets[i] <= 0) ? (-animOffsets[i]) : (animOffsets[i]);
			if (ao > 16) {
				animOffsets[i] = 0;
			}
		}
	}

	private void handleNumberInput(int key) {
		switch(key) {
			case 1:
				// cardIds stays within 0 to 99999, so the game starts on the fixed-seed path with
				// no skip.
				startGame(cardIds[gameType]);
				autoPlay8 = true;
				break;
			case 2:
				cardIds[gameType] = (cardIds[gameType] >= 99999) ? (0) : (cardIds[gameType] + 1);  // 0 - 99999
				break;
			case 3:
				cardIds[gameType] = (cardIds[gameType] > 0) ? (cardIds[gameType] - 1) : (99999);  // 0 - 99999
				break;
			case 7:
				playSound();
				break;
			default:
				{
				int n = digitIndex(key);
				if (n != -1) {
					// Appending a digit keeps the last five digits. For example, 12345 followed by
					// 6 becomes 23456. The largest value before the modulo is 999999, which fits
					// in an int.
					cardIds[gameType] *= 10;
					cardIds[gameType] += n;
					cardIds[gameType] %= 100000;  // 0 - 99999
				}
				}
			break;
		}
	}

	private void saveHeldState() {
		// updateNavButtons compares against the state kept here.
		if (holdState) {
			bannerY = state;
			hasSavedState = true;
		} else {
			bannerY = -1;
			hasSavedState = false;
		}
	}

	private void setupWideLayout() {
		setCursorType(5);
		cardWidth2 = 36;
		foundationX = 20;
		foundationY = 8;
		foundationStep = 36;
		cardWidth4 = 4;
		originY2 = 48;
		baseHeight = cardWidth3 + 2; // カードスペース
		boardWidth2 = 6;
		gridRows = 20;
		originX = 182;
		originY = 48;
		// This copies baseHeight, so it must come after that line.
		columnSpacing = baseHeight;
		cardGapX = 18;
		columnCount = 2;
		colCount = 8;
		layoutReady = true;
	}

	/**
	 * Puts movingCard, the last card of column currentColumn (21: the waste), on the first of
	 * the eight hand piles that it follows. Returns false when none takes it.
	 */
	private boolean checkRowMatch() {
		for( int slot = 0; slot < 8; slot++ ) {
			if( canPlaceOnCard(handCards[slot/4][slot%4], movingCard) ) {
				handCards[slot/4][slot%4] = movingCard;
				if( currentColumn == 21 ) {
					for( int i = 0; i < stockCards.length; i++ ) {
						if( stockCards[i] == movingCard ) {
							stockCards[i] = 0;
							break;
						}
					}
				} else {
					tableau[currentColumn][countStackCards(currentColumn)-1] = 0;
				}
				cardsLeft--;
				return true;
			}
		}
		return false;
	}

	/** Digit keys come as codes 8 to 17 for 0 to 9; any other key gives -1. */
	private int digitIndex(int key) {
		return (8 <= key && key <= 17) ? key - 8 : -1;
	}

	/** One row of the four hand piles; an empty pile shows the empty frame. */
	private void drawStackRow(int row) {
		for( int j = 0; j < 4; j++ ) {
			int card = handCards[row][j];
			drawCardImage(slotX(j, row), getLaneCenter(j, row), card != 0 ? card : 112);
		}
	}

	/**
	 * Tri-peaks deal. board rows 0 to 3 hold the three peaks: 3, 6, 9 and 10 cards on a grid of
	 * ten columns. With hideUpper the three upper rows are dealt face down (bit 0x100), except in
	 * the open game (2). The other 24 cards form the stock; its first card is turned up.
	 */
	private void initBasicGame(boolean hideUpper) {
		int[][] peaks = {
				{0, 3, 6},
				{0, 1, 3, 4, 6, 7},
				{0, 1, 2, 3, 4, 5, 6, 7, 8},
				{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}
		};
		for( int row = 0; row < 4; row++ ) {
			for( int i = 0; i < peaks[row].length; i++ ) {
				int card = getPickedIndex();
				if( hideUpper && row < 3 && gameType != 2 ) card |= 0x100;
				board[row][peaks[row][i]] = card;
			}
		}
		stockSize = 24;
		for( int i = 0; i < stockSize; i++ ) stockCards[i] = getPickedIndex();
		dealIndex = 1;
		cardsLeft = 28;
		curX = 0;
		curY = 3;
	}

	/**
	 * True when the marked cards form a set that leaves the board: face cards 10, J, Q and K
	 * (all four), or lower cards adding up to 15 in game 40 and to 10 in the other games.
	 */
	private boolean isMatchingSet(boolean[][] marked, int count) {
		int sum = 0;
		int faceBits = 0;
		int found = 0;
		for( int y = 0; y < gridRows; y++ ) {
			for( int x = 0; x < boardWidth2; x++ ) {
				if( !marked[y][x] || board[y][x] == 0 ) continue;
				int rank = board[y][x] & 0xf;
				found++;
				if( rank >= 10 ) faceBits |= 1 << (rank - 10);
				else sum += rank;
			}
		}
		if( found != count ) return false;
		if( faceBits != 0 ) return sum == 0 && count == 4 && faceBits == 0xf;
		return sum == (gameType == 40 ? 15 : 10);
	}

	/**
	 * Deal of the Klondike family. Scorpion (78 to 80) has its own deal; 40 thieves (68 to 70)
	 * lays four face-up cards a column; Yukon (62, 63) puts five face-up cards on c face-down
	 * ones; the others put one face-up card on c face-down ones in column c. The flat games show
	 * every card. The cards left over form the stock.
	 */
	private void prepareMove() {
		boolean twoDecks = (51 <= gameType && gameType <= 53) || (68 <= gameType && gameType <= 70)
				|| (89 <= gameType && gameType <= 92);
		boolean flat = gameType == 47 || gameType == 53 || gameType == 63 || (68 <= gameType && gameType <= 70);
		int dealt = 0;
		if( 78 <= gameType && gameType <= 80 ) {
			dealt = dealCards4();
		} else {
			for( int col = 0; col < columnCount; col++ ) {
				int hidden = (68 <= gameType && gameType <= 70) ? 0 : col;
				int shown = (68 <= gameType && gameType <= 70) ? 4 : (gameType == 62 || gameType == 63) && col > 0 ? 5 : 1;
				for( int row = 0; row < hidden + shown; row++ ) {
					int card = getPickedIndex();
					if( row < hidden && !flat ) card |= 0x100;
					tableau[col][row] = card;
					dealt++;
				}
			}
		}
		int total = twoDecks ? 104 : 52;
		stockSize = total - dealt;
		for( int i = 0; i < stockSize; i++ ) stockCards[i] = getPickedIndex();
		cardsLeft = total;
		dealIndex = 0;
		cursorCol = 0;
		cursorRow = 0;
	}

	/** Clears the play state for a fresh deal: counters, marks, cursor and the hand piles. */
	private void resetGame() {
		for( int i = 0; i < counters.length; i++ ) counters[i] = 0;
		for( int y = 0; y < faceDown.length; y++ )
			for( int x = 0; x < faceDown[y].length; x++ ) faceDown[y][x] = false;
		for( int k = 0; k < 2; k++ )
			for( int j = 0; j < 4; j++ ) handCards[k][j] = 0;
		curX = 0;
		curY = 0;
		cursorCol = 0;
		cursorRow = 0;
		dealIndex = 0;
		cardsLeft = 52;
		redrawPending = false;
		showCursor = false;
	}

	/** Couples and Monte Carlo: a 5 x 5 grid, the other 27 cards in the stock. */
	private void resetGame2() {
		for( int y = 0; y < 5; y++ )
			for( int x = 0; x < 5; x++ ) board[y][x] = getPickedIndex();
		stockSize = 27;
		for( int i = 0; i < stockSize; i++ ) stockCards[i] = getPickedIndex();
		dealIndex = 0;
		cardsLeft = 52;
		curX = 0;
		curY = 0;
	}

	/** Shows the hint for the given time: timer 3 is armed with it. */
	private void setTimer(int millis) {
		timerDurations[3] = millis;
		startTimer(3);
	}

	/**
	 * Fans of three cards (games 75 and 76) after the four aces go to the foundations, or the
	 * fortress (77): ten fans, the first two of six cards, the others of five, no aces out.
	 */
	private void startRound() {
		int piles;
		if( gameType == 77 ) {
			piles = 10;
			for( int s = 0; s < 4; s++ ) foundationTops[s] = 0;
		} else {
			piles = 16;
			for( int s = 0; s < 4; s++ ) {
				foundationTops[s] = (s + 1) << 4 | 1;
				deckCounts[s * 13]++;
			}
		}
		for( int p = 0; p < piles; p++ ) {
			int size = gameType == 77 ? (p < 2 ? 6 : 5) : 3;
			for( int i = 0; i < size; i++ ) tableau[p][i] = getPickedIndex();
		}
		colCount = piles;
		cardsLeft = gameType == 77 ? 52 : 48;
		cursorCol = 0;
		cursorRow = 0;
	}
}
