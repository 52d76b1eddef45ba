package jp.ralrerel.card;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class CardGameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	private int touchX;
	private int stockSize;		// 手札として配る枚数
	private boolean needsRedraw;	// このゲームで操作したか
	private boolean autoPlay;
	private float scale;
	private int touchY;
	private boolean selectionChanged;
	private int frameCounter;
	private boolean altLayoutA;
	private boolean altLayoutB;
	private int columnCount;	// 場札の列数
	private int colCount;		// 1列に積める最大枚数
	private boolean dialogOpen;
	private boolean extraSlot;
	private boolean allowSlot3;
	private int elapsedTime;
	private boolean helpShown;
	private int gameType;		// ゲームの種類
	private int screenWidth;
	private int screenHeight;
	private int menuIndex;
	private boolean soundEnabled;
	private boolean paused;
	private long startTime;
	private int timerCount;
	public int resultCode;
	private boolean running;
	SpriteImage iconImage;
	private int dragStartX;
	private boolean selecting;
	private boolean won;
	private int cursorCol;
	SpriteImage backgroundImage;
	private int cursorRow;
	SpriteImage cardBack;
	private boolean hintShown;
	private int actionType;
	private int dragStartY;
	private int selectedColumn;
	private int curX;		// カーソルのある列
	private boolean menuOpen;
	SpriteImage frameImage;
	private int selectMode;
	private int prevX;
	private int prevY;
	private int lastKey;
	private boolean keyHeld;
	private SpriteImage overlayImage;
	private int menuCount;
	private int dragColumn;
	private int hitColumn;		// 選択されたカードのカラム
	SpriteImage panelImage;
	private int moveCount;
	private int hitRow;		// 選択されたカードの行
	private int pageIndex;
	private int cellWidth;
	private int stockCount;	// 手札の残り枚数
	private int cellHeight;
	private int cardsDealt;	// 盤面に残っているカード枚数
	private int gridLeft;
	private boolean demoMode;
	private int gridTop;
	private boolean gameOver;
	private int columnPitch;
	private int rowPitch;
	private GameRenderer renderer;		// 描画補助オブジェクト
	private boolean dragConfirmed;
	private int boardColumns;
	private int cardListCount;
	private int boardRows;
	private int scrollY;
	private int cardsLeft;
	private int scoreTotal;
	private int comboScore;	// 連続して取ったカードの得点
	private String blankText = "\u3000\u3000";
	private int[] counters;
	private int[] deckCounts;
	private int[][] board;
	private int[] stockCards;   // 山の配列
	private int[][] tableau;
	private int[] foundationTops;
	private boolean[][] faceDown;
	private int[] wins;
	private int[] losses;
	private int[] bestTimes;	// ベストタイム
	private int[][] layout;
	private int state;		// ゲームの状態
	private int[] scoreTable;
	private int[] rankTable;
	private int[] cardList;

	private void refreshStatusPanel() {
		drawStatusPanel();
	}

	private void drawConfirmButton(int x, int y, int w, int h) {
		drawPanel(x, y, w, h);

		int btnY = y+h-20;
		drawButtonLabel("了解", btnY, Color.rgb(0,0,0), Color.rgb(255,255,0));

		redraw();
		showNotice(btnY);
	}

	// 右端を指定して文字列を描く
	private void drawRightAlignedText(String s, int right, int y, int textColor, int outlineColor) {
		// The text ends at right, so its start moves left by its measured width.
		drawOutlinedText(s, right - measureText(s), y, textColor, outlineColor);
	}

	// タイトルバーを表す
	private void drawStatusBar(boolean redraw) {
		// 背景をえがく
		drawBackground();
		fillRect(0, 0, 240, 19, Color.rgb(0,0,0));
		renderer.drawImage(cardBack, 4, 3);
		renderer.drawImage(backgroundImage, 158, 3);
		drawCenteredText2(""+scoreTotal, 72, 2);
		// Shows 25 minus the cards dealt as two digits (7 dealt shows 18).
		drawCenteredText2(formatCounter(25 - cardsDealt, 2), 212, 2);
		
		// カード
		drawStackCards();

		// グリッド
		drawGrid(redraw);
	}

	private void showStageHelp(){
		String title;
		String help;
		switch(gameType){
			case 84:
				title = "[\u76ee\u6a19]\n\u5168\u3066\u306e\u672d\u3092\u53f0\u5ea7\u306b\u30b9\u30fc\u30c8\u95a2\u4fc2\u306a\u304f 6\u301cJ\n\u306e\u6570\u4e0a\u304c\u308a\u3001\u307e\u305f\u306f 5\u301cA, K \u306e\u6570\u4e0b\u304c\u308a\n\u3067\u79fb\u52d5\u53ef\u80fd\u3067\u3059\u3002\n\n[\u30eb\u30fc\u30eb]\n\u624b\u672d\uff08\u53f3\u5074\u306e\u672d\uff09\u306f\u3001\u4e00\u679a\u3065\u3064\u3081\u304f\u308b\n\u3053\u3068\u304c\u53ef\u80fd\u3067\u3001\u4e00\u756a\u624b\u524d\u306e\u672d\u3068\u3081\u304f\u3063\u305f\n\u672d\u304c\u751f\u304d\u3066\u3044\u3066\u53f0\u5ea7\u306b\u79fb\u52d5\u53ef\u80fd\u3067\u3059\u3002\n\n\u624b\u672d\u306f\u306a\u304f\u306a\u308b\u30681\u56de\u3060\u3051\u30ea\u30c7\u30a3\u30fc\u30eb\u53ef\u80fd\n\u3067\u3059\u3002\n\n";
				help =
					"[\u64cd\u4f5c\u88dc\u8db3]\n\u30c0\u30d6\u30eb\u30bf\u30c3\u30d7\uff08\u6c7a\u5b9a\u30ad\u30fc\u30922\u5ea6\u62bc\u3057\uff09\u3067\u3001\n\u305d\u306e\u672d\u304c\u53f0\u5ea7\u3078\u79fb\u52d5\u53ef\u80fd\u306a\u5834\u5408\u306f\u79fb\u52d5\n\u3055\u305b\u307e\u3059\u3002\n";
				break;
			case 85:
				title = "[\u76ee\u6a19]\n\u5168\u3066\u306e\u672d\u3092\u53f0\u5ea7\u306b\u540c\u3058\u30b9\u30fc\u30c8\u3067 6\u301cJ\n\u306e\u6570\u4e0a\u304c\u308a\u3001\u307e\u305f\u306f 5\u301cA, K \u306e\u6570\u4e0b\u304c\u308a\n\u3067\u79fb\u52d5\u53ef\u80fd\u3067\u3059\u3002\n\n[\u30eb\u30fc\u30eb]\n\u624b\u672d\uff08\u53f3\u5074\u306e\u672d\uff09\u306f\u3001\u4e00\u679a\u3065\u3064\u3081\u304f\u308b\n\u3053\u3068\u304c\u53ef\u80fd\u3067\u3001\u4e00\u756a\u624b\u524d\u306e\u672d\u3068\u3081\u304f\u3063\u305f\n\u672d\u304c\u751f\u304d\u3066\u3044\u3066\u53f0\u5ea7\u306b\u79fb\u52d5\u53ef\u80fd\u3067\u3059\u3002\n\n\u624b\u672d\u306e\u3046\u3061 5, 6 \u306f\u53f0\u5ea7\u306e\u521d\u671f\u672d\u3068\u3057\u3066\n\u79fb\u52d5\u53ef\u80fd\u3067\u3059\u3002\n\n";
				help =
					"\u624b\u672d\u306f\u306a\u304f\u306a\u308b\u30681\u56de\u3060\u3051\u30ea\u30c7\u30a3\u30fc\u30eb\u53ef\u80fd\n\u3067\u3059\u3002\n\n\u3053\u306e\u30b2\u30fc\u30e0\u306f\u3001\u30ab\u30c9\u30ea\u30fc\u30eb\u3067\u306f\u53f0\u5ea7\u3078\u306e\n\u79fb\u52d5\u304c\u30b9\u30fc\u30c8\u7121\u95a2\u4fc2\u3060\u3063\u305f\u306e\u304c\u540c\u30b9\u30fc\u30c8\n\u306e\u307f\u3068\u306a\u3063\u305f\u4ee3\u308f\u308a\u306b\u3001\u624b\u672d\u306e\u30ea\u30c7\u30a3\u30fc\u30eb\n\u56de\u6570\u304c\u5897\u3048\u305f\u3082\u306e\u3067\u3059\u3002\n\n[\u64cd\u4f5c\u88dc\u8db3]\n\u30c0\u30d6\u30eb\u30bf\u30c3\u30d7\uff08\u6c7a\u5b9a\u30ad\u30fc\u30922\u5ea6\u62bc\u3057\uff09\u3067\u3001\n\u305d\u306e\u672d\u304c\u53f0\u5ea7\u3078\u79fb\u52d5\u53ef\u80fd\u306a\u5834\u5408\u306f\u79fb\u52d5\n\u3055\u305b\u307e\u3059\u3002\n";
				break;
			case 86:
				title = "[\u76ee\u6a19]\n\u5168\u3066\u306e\u672d\u3092\u53f0\u5ea7\u306b\u540c\u3058\u30b9\u30fc\u30c8\u3067 6\u301cJ\n\u306e\u6570\u4e0a\u304c\u308a\u3001\u307e\u305f\u306f 5\u301cA, K \u306e\u6570\u4e0b\u304c\u308a\n\u3067\u79fb\u52d5\u53ef\u80fd\u3067\u3059\u3002\n\n[\u30eb\u30fc\u30eb]\n\u624b\u672d\uff08\u53f3\u5074\u306e\u672d\uff09\u306f\u3001\u4e00\u679a\u3065\u3064\u3081\u304f\u308b\n\u3053\u3068\u304c\u53ef\u80fd\u3067\u3001\u4e00\u756a\u624b\u524d\u306e\u672d\u3068\u3081\u304f\u3063\u305f\n\u672d\u304c\u751f\u304d\u3066\u3044\u3066\u53f0\u5ea7\u306b\u79fb\u52d5\u53ef\u80fd\u3067\u3059\u3002\n\n\u624b\u672d\u306e\u3046\u3061 5, 6 \u306f\u53f0\u5ea7\u306e\u6700\u521d\u672d\u3068\u3057\u3066\n\u79fb\u52d5\u53ef\u80fd\u3067\u3059\u3002\n\n";
				help =
					"\u624b\u672d\u306f\u306a\u304f\u306a\u308b\u30682\u56de\u30ea\u30c7\u30a3\u30fc\u30eb\u53ef\u80fd\n\u3067\u3059\u3002\n\n\u3053\u306e\u30b2\u30fc\u30e0\u306f\u3001\u30ab\u30c9\u30ea\u30fc\u30eb\u6539\u3067\u306f\u53f0\u5ea7\n\u3078\u306e\u79fb\u52d5\u304c\u30b9\u30fc\u30c8\u7121\u95a2\u4fc2\u3060\u3063\u305f\u306e\u304c\u540c\n\u30b9\u30fc\u30c8\u306e\u307f\u3068\u306a\u3063\u305f\u4ee3\u308f\u308a\u306b\u3001\u624b\u672d\u306e\n\u30ea\u30c7\u30a3\u30fc\u30eb\u56de\u6570\u304c\u5897\u3048\u305f\u3082\u306e\u3067\u3059\u3002\n\n[\u64cd\u4f5c\u88dc\u8db3]\n\u30c0\u30d6\u30eb\u30bf\u30c3\u30d7\uff08\u6c7a\u5b9a\u30ad\u30fc\u30922\u5ea6\u62bc\u3057\uff09\u3067\u3001\n\u305d\u306e\u672d\u304c\u53f0\u5ea7\u3078\u79fb\u52d5\u53ef\u80fd\u306a\u5834\u5408\u306f\u79fb\u52d5\n\u3055\u305b\u307e\u3059\u3002\n";
				break;
			default:
				// Other game types have no help and show no popup.
				return;
		}
		
		showRules(title, help);
	}

	private void drawStats() {
		// 最速
		int bestTime = bestTimes[gameType];
		// A best time of 0 means no record yet and shows dashes.
		drawHelpText("最速タイム", bestTime==0 ? "-:--:--" : formatTime(bestTime), 172, autoPlay);

		// 勝率
		drawHelpText("勝率", formatScore2(wins[gameType], losses[gameType]), 188, false);
	}

	private void drawTitle(String title, int y) {
		// Centres the text in the 240 pixel width.
		int mx = (240-measureText(title)) / 2;
		drawTextAt(title, mx, y);
	}

	/** Text in white, lines split at '\n', the first line's top at y. */
	private void drawTextAt(String text, int x, int y) {
		drawTextAt(text, x, y, Color.rgb(255, 255, 255));
	}

	/** A free card from the deck with no rank limit, counted as dealt. */
	private int dealNextCard() {
		return dealNextCard(-1);
	}

	private void playAutoMove(boolean animate) {
		needsRedraw = true;
		boolean hasCards = false;
		for (int y = 0; y < boardRows; y++) {
			for (int x = 0; x < boardColumns; x++) {
				// Face-down cells are emptied first, so hasCards counts only face-up cards.
				if (faceDown[y][x]) {
					board[y][x] = 0;
				}
				
				if (board[y][x] != 0) {
					hasCards = true;
				}
			}
		}

		refreshCounts();
		// 残りカードがなければやめる！
		if (!hasCards && stockCount == 0) {
			finishRound();
			return;
		}
		// The refill count is read before clearVisitedAndReset runs and is zeroed after the loop.
		int left = counters[0];
		clearVisitedAndReset();
		
		renderer.beginFrame();
		paintScene();
		renderer.endFrame();
		// カードめくり遅延
		sleepQuietly(animate ? 30 : 150);

		// Each refill takes one stock card; once the stock runs out the remaining iterations do
		// nothing.
		for (int i = 0; i < left; i++) {
			if (stockCount > 0) {
				refillTileFromStack();
				renderer.beginFrame();
				paintScene();
				renderer.endFrame();
				// カードめくり遅延
				if (!animate) {
					// The per-card delay is used only when not animating.
					sleepQuietly(100);
				}
			}
		}
		counters[0] = 0;
		
		setPlayable(canStillWin());
	}

	private int cardX(int col, int row) {
		return gridLeft + col * columnPitch;
	}

	private int indexOfCard(int card) {
		for (int i = 0; i < cardListCount; i++) {
			if (cardList[i] == card) return i;
		}
		return -1;
	}

	private int slotCount() {
		// The ternary binds looser than + and -, so either alternate layout gives 6; otherwise it
		// is 7, plus 1 with extraSlot, minus 1 without allowSlot3 (extraSlot set and allowSlot3
		// clear gives 7).
		return (altLayoutA || altLayoutB) ? 6 : 7 + (extraSlot ? 1 : 0) - (allowSlot3 ? 0 : 1);
	}

	private int columnSize(int col) { // 指定列の重なった枚数をかぞえる
		int count = 0;
		for (int z = 0; z < colCount; z++) {
			// Counting stops at the first 0, so cards above a gap are not counted.
			if (tableau[col][z] == 0) break;
			count++;
		}
		return count;
	}

	private int countCardsLeft(boolean use2) {
		return cardCode(drawRandomCard(use2, -1));
	}

	// 選択中の列の一番上の札を台座に置けるなら true
	private boolean canPlaceOnFoundation(int slot, int col) {
		// The row index is one below countRowCards(col), so that column must hold a card; a count
		// of 0 gives index -1 and throws ArrayIndexOutOfBoundsException.
		int card = tableau[actionType][countRowCards(col)-1];
		// The low four bits hold the rank, matching the (suit << 4) | rank codes built when
		// dealing.
		int rank = card & 0xf;
		if ((rank == 1) && ((slot == 0) || (foundationTops[slot-1] != 112))) {
			return true;
		}
		if (rank == 12 && (foundationTops[col]+1 == card)) {
			return true;
		}
		// A rank 7 only goes on a top exactly six below it, never one below like other ranks.
		if (rank == 7) {
			return (foundationTops[col]+6) == card;
		}
		return (foundationTops[col]+1) == card;
	}

	// ボードの配列に指定IDが存在しているか判定する
	private boolean containsValue(int id) {
		for (int y = 0; y < boardRows; y++) {
			for (int x = 0; x < boardColumns; x++) {
				if (board[y][x] == id) {
					return true;
				}
			}
		}

		return false;
	}

	private void handleKey(int k) {
		if (k == 1) {
			int row = countColumnCards(curX);
			// On an empty column row stays 0 instead of going to -1.
			if (row >= 1) row--;
			if (canStackOn(counters[0], board[row][curX])) {
				counters[1]++;
				// counters[1] is the length of the current chain, so takes in a row add 1, 2, 3
				// and so on (three takes add 6).
				comboScore += counters[1];
				counters[0] = board[row][curX];
				board[row][curX] = 0;
				cardsDealt--;
				needsRedraw = true;
				layoutCards();
			}

			// Checked even when nothing was taken, so a board that is already empty also ends the
			// round.
			if (cardsDealt == 0) {
				finishRound();
			}
		} else if (k == 4 || k == 5) {
			if (selectMode == 1) {
				selecting = false;
			} else {
				// 札のある列までカーソルを動かす
				do {
					if (k == 4) {
						curX = (curX <= 0) ? boardColumns-1 : curX-1;
					} else {
						curX = (curX >= (boardColumns-1)) ? 0 : curX+1;
					}
				} while (countColumnCards(curX) == 0);
				dragConfirmed = true;
			}
		} else if (k == 6 && stockCount > 0) {
			needsRedraw = true;
			layoutCards();
			int rank = counters[0] & 0xf;
			// The swap needs two cards, so with one card left it is drawn as it is.
			if (stockCount >= 2) {
				int top = stockCards[stockCount-1];
				// 同じ数字か置けない札なら、ひとつ下の札と入れ替える
				if (rank == (top & 0xf) || !hasMoveTo(top)) {
					stockCards[stockCount-1] = stockCards[stockCount-2];
					stockCards[stockCount-2] = top;
				}
			}
			counters[0] = stockCards[stockCount-1];
			stockCards[stockCount-1] = 0;
			stockCount--;
			// Drawing from the stock breaks the chain, so the next take scores 1 again.
			counters[1] = 0;
		}
		setPlayable(canDrawStock());
	}

	private void cleanupStack() { // 山の残りの整理
		if (counters[1] > 0) {
			if (gameType < 89 || gameType > 92) {
				// 抜けた札を詰める
				int count = stockCount;
				int dest = 0;
				// Non-zero cards keep their order and move to the front; each 0 lowers stockCount
				// by one, and slots past the new count are not cleared.
				for (int k = 0; k < count; k++) {
					int card = stockCards[k];
					if (card == 0) {
						stockCount--;
					} else {
						stockCards[dest] = card;
						dest++;
					}
				}
				pageIndex = 0;
				counters[0] = 0;
				// Each compaction uses up one from counters[1], and only when it was above 0.
				counters[1]--;
			}
		}
	}

	private boolean hitTestCell(int x, int y) {
		// Always a fixed 5 by 5 grid, whatever columnCount is.
		for (int rr = 0; rr < 5; rr++) {
			for (int qx = 0; qx < 5; qx++) {
				int v = columnPitch * qx + gridLeft;
				int w = rowPitch * rr + gridTop;
				if ((v <= x) && (x <= (v + cellWidth))) {
					// Each cell takes 6 extra pixels below its height; the first matching cell
					// wins.
					if ((w <= y) && (y <= (w + cellHeight + 6))) {
						hitColumn = qx;
						hitRow = rr;
						return true;
					}
				}
			}
		}
		return false;
	}

	// ゲーム別のカード配り
	private void dealStage() {
		int i, j, k, tmp;
		if (needsRedraw) {
			// Redealing a game that was already played counts it as a loss.
			losses[gameType]++;
		}
		// 全て０クリア
		for (i = 0; i < 52; i++) {
			deckCounts[i] = 0;
		}
		for (i = 0; i < columnCount; i++) {
			for (j = 0; j < colCount; j++) {
				tableau[i][j] = 0;
			}
		}

		deal: {
			if (gameType == 60) {
				for (i = 0; i < columnCount; i++) {
					tableau[i][0] = dealNextCard();
				}
				counters[0] = -2;
				counters[1] = -2;
				counters[2] = -2;
				counters[3] = -2;
			} else if (gameType == 61) {
				// 手札の分を残して場札に配る
				int dealt = 0;
				fill:
				for (k = 0; k < colCount; k++) {
					for (i = 0; i < columnCount; i++) {
						tableau[i][k] = dealNextCard();
						dealt++;
						// Stops once 52 - stockSize cards are on the board (stockSize 24 leaves
						// 28), filling row by row across the columns.
						if (dealt >= (52 - stockSize)) {
							break fill;
						}
					}
				}
				counters[0] = -2;
				counters[1] = -2;
				counters[2] = -2;
				counters[3] = -2;
			} else if (gameType != 56 && gameType != 57 && gameType != 58 && gameType != 59) {
				deckCounts[cardIndexOf(17)]++;
				deckCounts[cardIndexOf(50)]++;
				deckCounts[cardIndexOf(67)]++;
				deckCounts[cardIndexOf(36)]++;
				foundationTops[0] = 17;
				foundationTops[1] = 50;
				foundationTops[2] = 67;
				foundationTops[3] = 36;
				counters[0] = 2;
				counters[1] = 4;
				counters[2] = 6;
				counters[3] = 8;
			} else {
				deckCounts[cardIndexOf(17)]++;
				deckCounts[cardIndexOf(49)]++;
				deckCounts[cardIndexOf(65)]++;
				deckCounts[cardIndexOf(33)]++;
				foundationTops[0] = 17;
				foundationTops[1] = 49;
				foundationTops[2] = 65;
				foundationTops[3] = 33;
				// Game 58 seeds counters with card codes; 56, 57 and 59 use 2 for every
				// foundation.
				if (gameType == 58) {
					counters[0] = 18;
					counters[1] = 50;
					counters[2] = 66;
					counters[3] = 34;
				} else {
					counters[0] = 2;
					counters[1] = 2;
					counters[2] = 2;
					counters[3] = 2;
				}
				if (gameType == 59) {
					// 2〜K をランダムな空き場所に置く
					for (k = 2; k <= 13; k++) {
						for (int suit = 1; suit <= 4; suit++) {
							int card = (suit << 4) | k;
							int tries = 0;
							int row;
							int col;
							boolean retry;
							// 条件に合わなければ100回まで引き直す
							do {
								row = randomInRange(0, 3);
								col = randomInRange(0, 11);
								retry = true;
								if (tableau[row][col] == 0) {
									// After 100 tries on empty cells the card is placed even if
									// hasConflict objects; hits on taken cells are not counted.
									if (tries >= 100 || !hasConflict(card, row, col)) {
										retry = false;
									}
									tries++;
								}
							} while (retry);
							tableau[row][col] = card;
						}
					}
					// 山
					for (k = 0; k < stockSize; k++) {
						stockCards[k] = 0;
					}
					break deal;
				}
			}
			for (k = 0; k < stockSize; k++) {
				stockCards[k] = dealNextCard();
			}
			if (gameType == 56) {
				for (i = 0; i < columnCount; i++) {
					tableau[i][0] = dealNextCard();
				}
			}
			// Games 56 to 59 keep slot 2 where it was dealt; only the other seven swaps apply to
			// them.
			if (gameType != 56 && gameType != 57 && gameType != 58 && gameType != 59) {
				// Each swap pairs slot i with slot 47-i (2/45, 4/43 ... 20/27) and is skipped
				// while the far slot is 0, so a short stock keeps its dealt order; stockCards
				// needs at least 46 entries.
				if (stockCards[45] != 0) {
					tmp = stockCards[2];
					stockCards[2] = stockCards[45];
					stockCards[45] = tmp;
				}
			}
			if (stockCards[43] != 0) {
				tmp = stockCards[4];
				stockCards[4] = stockCards[43];
				stockCards[43] = tmp;
			}
			if (stockCards[41] != 0) {
				tmp = stockCards[6];
				stockCards[6] = stockCards[41];
				stockCards[41] = tmp;
			}
			if (stockCards[39] != 0) {
				tmp = stockCards[8];
				stockCards[8] = stockCards[39];
				stockCards[39] = tmp;
			}
			if (stockCards[37] != 0) {
				tmp = stockCards[10];
				stockCards[10] = stockCards[37];
				stockCards[37] = tmp;
			}
			if (stockCards[34] != 0) {
				tmp = stockCards[13];
				stockCards[13] = stockCards[34];
				stockCards[34] = tmp;
			}
			if (stockCards[31] != 0) {
				tmp = stockCards[16];
				stockCards[16] = stockCards[31];
				stockCards[31] = tmp;
			}
			if (stockCards[27] != 0) {
				tmp = stockCards[20];
				stockCards[20] = stockCards[27];
				stockCards[27] = tmp;
			}
		}
		
		cursorCol = 0;
		cursorRow = 1;
		switch (gameType) {
		case 33:
			stockCount = stockSize;
			cardsLeft = 48;
			cursorCol = columnCount;
			break;
		case 56:
		case 61:
			stockCount = stockSize;
			cardsLeft = 48;
			break;
		case 57:
		case 58:
			stockCount = stockSize;
			cardsLeft = 48;
			cursorCol = columnCount;
			break;
		case 59:
			stockCount = 4;
			cardsLeft = 48;
			break;
		case 60:
			// In game 60 the whole deal is stock, so cardsLeft starts equal to stockCount.
			cardsLeft = stockCount = stockSize;
			break;
		default:
			break;
		}
		
		startNewGame();
	}

	private boolean trackMove(int x, int y, boolean pressed) {
		if (!pressed) {
			return false;
		}
		// Cleared before the state check, so an earlier column never survives a new press.
		dragColumn = -1;
		if (state != 103) {
			return false;
		}
		if (findCardAt(x, y)) {
			selectedColumn = dragColumn;
			selectionChanged = true;
		}
		// Returns true in state 103 even when no card was hit; selection changes only on a hit.
		return true;
	}

	private int getMode() {
		return 1;
	}

	private void resetWon() {
		won = false;
	}

	/** Cards in a board column, counted from row 0 up to the first empty row. */
	private int countColumnCards(int col) {
		int count = 0;
		while (count < boardRows && board[count][col] != 0) {
			count++;
		}
		return count;
	}

	/** Whether some column's top card can be taken onto this card. */
	private boolean hasMoveTo(int card) {
		for (int col = 0; col < boardColumns; col++) {
			int count = countColumnCards(col);
			if (count > 0 && canStackOn(card, board[count - 1][col])) {
				return true;
			}
		}
		return false;
	}

	/** True when the game is stuck: cards remain, the stock is empty and no top card can be taken. */
	private boolean canDrawStock() {
		return cardsDealt > 0 && stockCount == 0 && !hasMoveTo(counters[0]);
	}

	/** A card of this rank already dealt in the same row or the same column. */
	private boolean hasConflict(int card, int row, int col) {
		for (int i = 0; i < colCount; i++) {
			if ((tableau[row][i] & 0xf) == (card & 0xf)) {
				return true;
			}
		}
		for (int i = 0; i < columnCount; i++) {
			if ((tableau[i][col] & 0xf) == (card & 0xf)) {
				return true;
			}
		}
		return false;
	}

	/** Puts the top stock card on the first empty cell of the board, in reading order. */
	private void refillTileFromStack() {
		for (int y = 0; y < boardRows; y++) {
			for (int x = 0; x < boardColumns; x++) {
				if (board[y][x] == 0) {
					board[y][x] = stockCards[stockCount - 1];
					stockCards[stockCount - 1] = 0;
					stockCount--;
					cardsDealt++;
					return;
				}
			}
		}
	}

	/** The whole play screen, without the cursor. */
	private void paintScene() {
		drawStatusBar(false);
	}

	/** The next stock card, left of the grid; an empty stock shows the empty mark (112). */
	private void drawStackCards() {
		drawCardImage(4, originY2, stockCount > 0 ? stockCards[stockCount - 1] : 112);
	}

	/** A centred box in boxColor with the text in textColor, its top at y. */
	private void drawButtonLabel(String text, int y, int textColor, int boxColor) {
		int width = measureText(text) + 16;
		int x = (240 - width) / 2;
		renderer.setColor(boxColor);
		renderer.fillRect(x, y, width, 16);
		renderer.setColor(textColor);
		renderer.drawString(text, x + 8, y + renderer.getFontSize() - renderer.getDescent());
	}

}
