package jp.ralrerel.card;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class AppHolder extends SurfaceView implements SurfaceHolder.Callback,
		Runnable {

	public static GameRenderer gameEngine;
	private int leftPanelWidth;
	private int rightPanelWidth;
	private int offsetX;
	private int offsetY;
	private boolean flagged;
	private int originY;
	private boolean clampToBounds;
	private int cardGapX;
	private boolean hintShown;
	private boolean cheatAllowed;
	private boolean highlight;
	private boolean altLayoutA;
	private boolean altLayoutB;
	private int colCount;
	private boolean failedOnce;
	private boolean userFlag;
	private boolean connectionReady;
	private int gameType;
	private boolean busy;
	private boolean flipped;
	private int cardCount;
	private long startTime;
	private SpriteImage bannerImage;
	private boolean allowCancel;
	private boolean allowRange;
	private int curY;
	SpriteImage boxImage;
	private int lastKey;
	private boolean allowUndo;
	private SpriteImage backgroundImage;
	private boolean slideFlag;
	private boolean allowFlip;
	private boolean hintActive;
	private int activeIndex;
	private boolean allowPass;
	private int bannerY;
	private int activeMode;
	private boolean autoPlay6;
	private SpriteImage cardSheet;
	private boolean paused2;
	SpriteImage iconImage;
	private int level2;
	private int offsetY2;
	private int cardGapX2;
	private int animStep;
	private boolean gameStarted;
	private SpriteImage overlayImage;
	private int activeColumn;
	private int stockCount;
	private int originY2;
	private int score;
	public int orientation;
	private int statusCode;
	private int cardSpaceY;
	private boolean surfaceReady;
	private GameRenderer renderer;
	public int flags2;
	private int frameCount;
	private int discardCount;
	private int stockY;
	private int adTop;
	private int cardOffset;
	private int adScreenHeight;
	private int[] cardSlots = new int[72];
	private int[][] boardHistory;
	private int[] cellStates;
	private int[] counters;
	private int[] deckCounts;
	private int[][] tableau;
	private int[] cardSources;
	private int[] losses;
	private int[] bestScores;
	final String[][] labels2;
	private int state;
	private boolean[] slotEnabled;
	private int[] buttonStates;
	private String[] cardNames2;

	private void drawScreen3() {
		gameEngine.beginFrame();
		connectionReady = false;
		hintActive = true;
		if (cheatAllowed) {
			addSprite(5, 8, 248, -1, -1, false, "");
			addSprite(6, 168, 248, -1, -1, false, "");
			// The direction sprite is added only when gmsUnavailable is false and directionLabel
			// returns a label.
			if (!Card.gmsUnavailable && orientationLabel(orientation) != null) {
				addSprite(22, 8, 292, 46, 29, false, orientationLabel(orientation));
				addSprite(20, 186, 292, 46, 29, false, "\u30bf\u30c3\u30c1\n\u64cd\u4f5c\u3078");
			}
			addSprite(7, 74, 251, -1, -1, false, "");
			addSprite(8, 120, 251, -1, -1, false, "");
			addSprite(9, 74, 292, -1, -1, false, "");
			addSprite(10, 120, 292, -1, -1, false, "");
			gameEngine.drawRegion(bannerImage, 0, 240, 0, 0, 240, 128);
		}
		else {
			int j1;
			int l1;
			int j3;
			if (altLayoutA) {
				addSprite(7, 4, 6, -1, -1, false, "");
				addSprite(8, 54, 6, -1, -1, false, "");
				addSprite(9, 4, 44, -1, -1, false, "");
				addSprite(10, 54, 44, -1, -1, false, "");
				addSprite(11, 104, 6, -1, -1, false, "");
				addSprite(12, 104, 44, -1, -1, false, "");
				addSprite(20, 8, 8, 46, 29, false, " \u30ad\u30fc\n\u64cd\u4f5c\u3078");
				addSprite(16, 8, 46, 46, 29, false, getButtonLabel());
				addSprite(22, 62, 46, 46, 29, false, orientationLabel(orientation));
				// While busy, the right column moves from x 186 to 190 and sprite 6 sits at y 44.
				// Otherwise it sits beside sprite 5 above the ad area.
				if (busy)
					l1 = 190;
				else
					l1 = 186;
				if (busy) {
					addSprite(5, l1, 6, -1, -1, false, "");
					j1 = 44;
				} else {
					addSprite(17, 64, adTop + 248, 46, 29, false, getButtonLabel());
					addSprite(15, l1, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
					addSprite(5, 8, adTop + 246, -1, -1, false, "");
					j1 = adTop + 246;
				}
				addSprite(6, l1, j1, -1, -1, false, "");
				addSprite(24, 4, 16, -1, -1, false, "1");
				addSprite(25, 38, 16, -1, -1, false, "2");
				addSprite(26, 72, 16, -1, -1, false, "3");
				addSprite(27, 106, 16, -1, -1, false, "4");
				addSprite(28, 140, 16, -1, -1, false, "5");
				addSprite(29, 4, 46, -1, -1, false, "6");
				addSprite(30, 38, 46, -1, -1, false, "7");
				addSprite(31, 72, 46, -1, -1, false, "8");
				addSprite(32, 106, 46, -1, -1, false, "9");
				addSprite(23, 140, 46, -1, -1, false, "0");
				j1 = adTop;
				// Banner strips are drawn only when the ad area above (adTop) or below
				// (adScreenHeight) has a positive height.
				if (j1 > 0) gameEngine.drawRegion(bannerImage, 0, -offsetY, 0, 0, 240, j1);
				j1 = adScreenHeight;
				if (j1 > 0) gameEngine.drawRegion(bannerImage, 0, 240, 0, 0, 240, j1);
			} else if (altLayoutB) {
				addSprite(5, 2, adTop - 44, -1, -1, false, "");
				addSprite(8, 50, adTop - 44, -1, -1, false, "");
				addSprite(9, 98, adTop - 44, -1, -1, false, "");
				addSprite(10, 146, adTop - 44, -1, -1, false, "");
				addSprite(6, 194, adTop - 44, -1, -1, false, "");
				addSprite(24, 70, panelTop() + 4, -1, -1, false, "1");
				addSprite(25, 104, panelTop() + 4, -1, -1, false, "2");
				addSprite(26, 138, panelTop() + 4, -1, -1, false, "3");
				addSprite(27, 172, panelTop() + 4, -1, -1, false, "4");
				addSprite(28, 206, panelTop() + 4, -1, -1, false, "5");
				addSprite(29, 70, panelTop() + 34, -1, -1, false, "6");
				addSprite(30, 104, panelTop() + 34, -1, -1, false, "7");
				addSprite(31, 138, panelTop() + 34, -1, -1, false, "8");
				addSprite(32, 172, panelTop() + 34, -1, -1, false, "9");
				addSprite(23, 206, panelTop() + 34, -1, -1, false, "0");

				j1 = adTop;
				if (j1 > 0) gameEngine.drawRegion(bannerImage, 0, -offsetY, 0, 0, 240, j1);
				j1 = adScreenHeight;
				if (j1 > 0) gameEngine.drawRegion(bannerImage, 0, 240, 0, 0, 240, j1);
			} else if (!clampToBounds) {
				layoutDialog(4, 132);
				addSprite(22, 27, 90, 46, 29, false, orientationLabel(orientation));
				addSprite(7, 4, 4, -1, -1, false, "");
				addSprite(8, 52, 4, -1, -1, false, "");
				addSprite(9, 4, 42, -1, -1, false, "");
				addSprite(10, 52, 42, -1, -1, false, "");
				addSprite(11, 4, 80, -1, -1, false, "");
				addSprite(12, 52, 80, -1, -1, false, "");
				if (flipped) {
					addSprite(5, 348, 104, -1, -1, false, "");
					addSprite(6, 398, 104, -1, -1, false, "");
					addSprite(4, 372, 164, -1, -1, true, "");
					j1 = 348 + 22;
					l1 = 18;
					j3 = 15;
					String s1 = " Moco\n\u30b2\u30fc\u30e0";
					addSprite(j3, j1, l1, -1, -1, true, s1);
				} else {
					addSprite(5, 348, 54, -1, -1, false, "");
					addSprite(6, 348, 104, -1, -1, false, "");
					j1 = 348;
					l1 = 164;
					j3 = 4;
					String s1 = "";
					addSprite(j3, j1, l1, -1, -1, true, s1);
				}
				int l3;
				// Matches the x of sprite 6 in the flipped layout, so sprite 14 sits under it.
				if (flipped) l3 = 398;
				else
					l3 = 348;
				addSprite(13, 9, 164, -1, -1, false, "");
				addSprite(14, l3, 164, -1, -1, false, "");
				addSprite(24, 2, 14, -1, -1, false, "1");
				addSprite(25, 34, 14, -1, -1, false, "2");
				addSprite(26, 66, 14, -1, -1, false, "3");
				addSprite(27, 2, 42, -1, -1, false, "4");
				addSprite(28, 34, 42, -1, -1, false, "5");
				addSprite(29, 66, 42, -1, -1, false, "6");
				addSprite(30, 2, 70, -1, -1, false, "7");
				addSprite(31, 34, 70, -1, -1, false, "8");
				addSprite(32, 66, 70, -1, -1, false, "9");
				addSprite(23, 34, 98, -1, -1, false, "0");

				gameEngine.drawRegion(cardSheet, -offsetX, 0, 0, 0, leftPanelWidth, 240);
				gameEngine.drawRegion(overlayImage, 240, 0, 0, 0, rightPanelWidth, 240);
			} else {
				addSprite(0, 56, adTop + 248, -1, -1, true, "");
				addSprite(1, 56, adTop + 328, -1, -1, true, "");
				addSprite(2, 4, adTop + 288, -1, -1, true, "");
				addSprite(3, 108, adTop + 288, -1, -1, true, "");
				addSprite(4, 56, adTop + 288, -1, -1, true, "");
				addSprite(22, 5, adTop + 328, 46, 29, false, orientationLabel(orientation));
				addSprite(18, 109, adTop + 328, 46, 29, false, getButtonLabel());
				if (isReady()) addSprite(21, 109, adTop + 248, 46, 29, false, "\u30dc\u30bf\u30f3\n \u914d\u7f6e");
				if (flagged) {
					l1 = 109;
					j1 = adTop + 248;
					j3 = 20;
					String s1 = "10\u30ad\u30fc\n\u64cd\u4f5c\u3078";
					addSprite(j3, l1, j1, 46, 29, false, s1);
				} else {
					l1 = 5;
					// This branch is reached only when clampToBounds is true and both alt layouts
					// are false, so bit 0x400 of flags2 alone decides the shift of 3 px right and
					// 26 px down.
					if (clampToBounds && !altLayoutA && !altLayoutB && (flags2 & 0x400) == 0) l1 += 3;
					j1 = adTop + 248;
					if (clampToBounds && !altLayoutA && !altLayoutB && (flags2 & 0x400) == 0) j1 += 26;
					j3 = 20;
					String s1 = "\u30bf\u30c3\u30c1\n\u64cd\u4f5c\u3078";
					addSprite(j3, l1, j1, 46, 29, false, s1);
				}
				if (flipped && (flags2 & 4) == 0) {
					addSprite(7, 4, 6, -1, -1, false, "");
					addSprite(8, 54, 6, -1, -1, false, "");
					addSprite(9, 4, 44, -1, -1, false, "");
					addSprite(10, 54, 44, -1, -1, false, "");
					addSprite(11, 104, 6, -1, -1, false, "");
					addSprite(12, 104, 44, -1, -1, false, "");
					addSprite(16, 8, 8, 46, 29, false, getButtonLabel());
					addSprite(15, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
				} else {
					addSprite(7, 4, adTop + 248, -1, -1, false, "");
					addSprite(8, 108, adTop + 248, -1, -1, false, "");
					addSprite(9, 4, adTop + 328, -1, -1, false, "");
					addSprite(10, 108, adTop + 328, -1, -1, false, "");
					if (flipped) {
						addSprite(15, 186, 42, -1, -1, true, " Moco\n\u30b2\u30fc\u30e0");
					}
				}
				addSprite(13, 26, adTop + 284, -1, -1, false, "");
				addSprite(14, 108, adTop + 284, -1, -1, false, "");
				addSprite(5, 172, adTop + 258, -1, -1, false, "");
				addSprite(6, 172, adTop + 316, -1, -1, false, "");
				addSprite(24, 10, adTop + 248, -1, -1, false, "1");
				addSprite(25, 50, adTop + 248, -1, -1, false, "2");
				addSprite(26, 90, adTop + 248, -1, -1, false, "3");
				addSprite(27, 10, adTop + 288, -1, -1, false, "4");
				addSprite(28, 50, adTop + 288, -1, -1, false, "5");
				addSprite(29, 90, adTop + 288, -1, -1, false, "6");
				addSprite(30, 10, adTop + 328, -1, -1, false, "7");
				addSprite(31, 50, adTop + 328, -1, -1, false, "8");
				addSprite(32, 90, adTop + 328, -1, -1, false, "9");
				addSprite(23, 130, adTop + 328, -1, -1, false, "0");
				if ((flags2 & 0x400) == 0) drawButtons2();
				j1 = adTop;
				if (j1 > 0) gameEngine.drawRegion(bannerImage, 0, -offsetY, 0, 0, 240, j1);
				j1 = adScreenHeight;
				if (j1 > 0) gameEngine.drawRegion(bannerImage, 0, 240, 0, 0, 240, j1);
			}
		}
		redrawBoard2();
		// After any layout, the per-screen permissions are reset so that only cancel is allowed.
		allowCancel = true;
		allowRange = false;
		allowUndo = false;
		allowFlip = false;
		allowPass = false;
		bannerY = -1;
		paused2 = false;
		autoPlay6 = false;
		updateHighlight(0, false);
		updateHighlight(1, false);
		updateHighlight(2, false);
		updateHighlight(3, false);
		updateHighlight(4, false);
		// indexOfCard is checked for -1 first; the && keeps slotEnabled from being indexed with
		// -1.
		if (indexOfCard(15) != -1 && slotEnabled[indexOfCard(15)]) {
			updateHighlight(15, false);
		}
		hitTest(-1, -1, 0);
		// All sprites and button rows must be queued before the draw mode is set and the frame is
		// flushed.
		gameEngine.resetState(3);
		gameEngine.endFrame();
	}

	private void drawBackBar() {
		setMessage("", "\u623b\u308b");
		// The alt layouts draw their own 20 px black bar with the label at x 4 and text from y 30.
		// Other layouts center the label instead.
		if (altLayoutA || altLayoutB) {
			fillRect(0, 0, 240, 20, Color.rgb(0, 0, 0));
			// labels2 is indexed by gameType, so gameType must be within its bounds.
			drawLabel(labels2[gameType][0], 4);
			drawTextLines(buildNames(), 30, animStep);
		} else {
			drawCenteredText(labels2[gameType][0], getCardStep());
			showMessage(buildNames(), animStep);
		}
	}

	private void showHelp5() {
		String s = "[\u76ee\u6a19]\n\u5834\u672d\uff08\u753b\u9762\u4e0b\u5074\u306e\u672d\uff09\u3092\u5168\u3066\u4e0a\u90e8\u306e\n\u53f0\u5ea7\uff08A\u306e\u4e0a\uff09\u306b\u79fb\u52d5\u3055\u305b\u308b\u3002\n\n[\u30eb\u30fc\u30eb]\n\u5834\u672d\u306f\u624b\u524d\u306e1\u679a\u306e\u307f\u751f\u304d\u3066\u304a\u308a\u3001\n\u540c\u3058\u30b9\u30fc\u30c8\u3067\u6570\u4e0b\u304c\u308a\u306b\u306a\u308b\u3088\u3046\u306b\n\u4ed6\u306e\u5834\u672d\u306b\u79fb\u52d5\u53ef\u80fd\u3067\u3059\u3002\n\n\u53f0\u5ea7\u3078\u306f\u540c\u3058\u30b9\u30fc\u30c8\u3067\u6570\u4e0a\u304c\u308a\u306b\u306a\u308b\n\u3088\u3046\u306b\u79fb\u52d5\u53ef\u80fd\u3067\u3059\u3002\n";
		String s1;
		// Only game types 75, 76 and 77 have help; any other type returns without a popup. 76 and
		// 77 keep the default first page, while 75 replaces it.
		switch (gameType) {
		case 75:
			s = "[\u76ee\u6a19]\n\u5834\u672d\uff08\u753b\u9762\u4e0b\u5074\u306e\u672d\uff09\u3092\u5168\u3066\u4e0a\u90e8\u306e\n\u53f0\u5ea7\uff08A\u306e\u4e0a\uff09\u306b\u79fb\u52d5\u3055\u305b\u308b\u3002\n\n[\u30eb\u30fc\u30eb]\n\u5834\u672d\u306f\u624b\u524d\u306e1\u679a\u306e\u307f\u751f\u304d\u3066\u304a\u308a\u3001\n\u540c\u3058\u30b9\u30fc\u30c8\u3067\u6570\u4e0b\u304c\u308a\u306b\u306a\u308b\u3088\u3046\u306b\n\u4ed6\u306e\u5834\u672d\u306b\u79fb\u52d5\u53ef\u80fd\u3067\u3059\u3002\n\n\u53f0\u5ea7\u3078\u306f\u540c\u3058\u30b9\u30fc\u30c8\u3067\u6570\u4e0a\u304c\u308a\u306b\u306a\u308b\n\u3088\u3046\u306bA\u304b\u3089\u79fb\u52d5\u53ef\u80fd\u3067\u3059\u3002\n";
			s1 = "\u5834\u672d\u3067\u7a7a\u30b9\u30da\u30fc\u30b9\u3068\u306a\u3063\u305f\u5834\u6240\u306b\u306f\u3001\n\u672d\u306e\u79fb\u52d5\u306f\u4e0d\u53ef\u80fd\u3067\u3059\u3002\n\n\u305d\u306e\u305f\u3081\u3001\u7a7a\u30b9\u30da\u30fc\u30b9\u3092\u4f5c\u308b\u3088\u3046\u306a\n\u672d\u79fb\u52d5\u306f\u3067\u304d\u307e\u305b\u3093\u3002\n\n\u52d5\u304b\u305b\u308b\u672d\u304c\u306a\u304f\u306a\u3063\u305f\u5834\u5408\u306f\u3001\n\u30b7\u30e3\u30c3\u30d5\u30eb\u304c2\u56de\u307e\u3067\u53ef\u80fd\u3067\u3059\u3002\n\n\u30af\u30ea\u30a2\u306f\u96e3\u3057\u304f\u3001\u6226\u7565\u6027\u3082\u3042\u308a\u307e\u3059\u304c\n\u904b\u306e\u8981\u7d20\u3082\u5f37\u3044\u30b2\u30fc\u30e0\u3067\u3059\u3002\n";
			break;

		case 76:
			s1 = "\u5834\u672d\u3067\u7a7a\u30b9\u30da\u30fc\u30b9\u3068\u306a\u3063\u305f\u5834\u6240\u306b\u306f\u3001\nK\u306e\u672d\u3092\u79fb\u52d5\u53ef\u80fd\u3067\u3059\u3002\n\n\u3053\u306e\u30b2\u30fc\u30e0\u306f\u4e09\u3064\u8449\u306e\u30af\u30ed\u30fc\u30d0\u30fc\u3067\u306f\n\u7a7a\u30b9\u30da\u30fc\u30b9\u3092\u6d3b\u7528\u3067\u304d\u306a\u3044\u306e\u306b\u5bfe\u3057\u3001\n\u6d3b\u7528\u53ef\u80fd\u3067\u3059\u3002\u305d\u306e\u304b\u308f\u308a\u30b7\u30e3\u30c3\u30d5\u30eb\n\u304c\u3067\u304d\u307e\u305b\u3093\u3002\n";
			break;

		case 77:
			s1 = "\u5834\u672d\u3067\u7a7a\u30b9\u30da\u30fc\u30b9\u3068\u306a\u3063\u305f\u5834\u6240\u306b\u306f\u3001\n\u4efb\u610f\u306e\u672d\u3092\u79fb\u52d5\u53ef\u80fd\u3067\u3059\u3002\n\n\u7a7a\u30b9\u30da\u30fc\u30b9\u6570\u306b\u5fdc\u3058\u3066\u3001\u8907\u6570\u679a\u306e\n\u6570\u4e0b\u304c\u308a\u5834\u672d\u306e\u5217\u3092\u540c\u6642\u79fb\u52d5\u3059\u308b\u3053\u3068\u3082\n\u53ef\u80fd\u3067\u3059\u3002\n";
			break;

		default:
			return;
		}
		showRules(s, s1);
	}

	// Draws count rectangles, each one pixel larger on every side than the last.
	private void drawDiagonalStrip(int x, int y, int w, int h, int color, int count) {
		renderer.setColor(color);
		while (count-- > 0) {
			renderer.drawRect(x, y, w, h);
			x--;
			y--;
			w += 2;
			h += 2;
		}
	}

	private void startMove(int dst, int src, int ray, int drawType) {
		// drawType 2 sets highlight and drawType 1 asks drawCard for its alternate form. Any other
		// value clears highlight and passes false.
		highlight = drawType == 2;
		drawCard(dst, src, ray, drawType == 1);
	}

	private void undoMove2() {
		// With no recorded moves, only a message is shown and the selection is cleared. score,
		// statusCode and the board stay untouched.
		if (score <= 0) {
			setMessage("", "");
			tryFinish();
			drawCentered("\u4eca\u306f\u623b\u305b\u307e\u305b\u3093\uff01");
			consumeRedraw();
			clearSelection4();
			return;
		}
		if (score > 0) {
			// cellStates[score - 1] holds how many column snapshots the last move saved. Any value
			// other than 1 or 2 restores nothing and leaves score unchanged, but counters[2] is
			// still reset below.
			switch (cellStates[score - 1]) {
			case 1:
				// Snapshots are a stack: boardHistory[statusCode - 1] is the newest copy of a
				// column and cardSlots at the same index names that column.
				int slot = cardSlots[statusCode - 1];
				for (int i1 = 0; i1 < colCount; i1++)
					tableau[slot][i1] = boardHistory[statusCode - 1][i1];

				activeColumn = slot;
				statusCode--;
				score--;
				break;

			// A two-column move pops two snapshots (source at statusCode - 1, destination at
			// statusCode - 2) but counts as one move, so statusCode drops by 2 and score by 1.
			case 2:
				int src = cardSlots[statusCode - 1];
				int dst = cardSlots[statusCode - 2];
				for (int j1 = 0; j1 < colCount; j1++) {
					tableau[src][j1] = boardHistory[statusCode - 1][j1];
					tableau[dst][j1] = boardHistory[statusCode - 2][j1];

				}

				activeColumn = src;
				statusCode -= 2;
				score--;
				surfaceReady = false;
				counters[2] = 16384;
				drawPlaceholders(0, 0);
				discardCount++;
				break;
			}
			counters[2] = 16384;
		}
	}

	private int rowToY(int k) {
		int i1;
		if (gameType == 77) i1 = 3;
		else
			i1 = 4;

		// Type 77 lays out 3 per row, others 4. For example, k = 7 gives row 2 (originY + 2 *
		// cardGapX) for type 77 and row 1 otherwise.
		int j1 = k / i1;
		return originY + j1 * cardGapX;
	}

	private int indexOfCard2(int k) {
		// Only the first cardCount entries are searched. The first match wins, and -1 means not
		// found.
		for (int i1 = 0; i1 < cardCount; i1++)
			if (buttonStates[i1] == k) return i1;

		return -1;
	}

	private int slotPosition(int k, int l) {
		if (l == 1) {
			// The stock pile rises 2 px for every 5 cards. For example, stockCount 12 gives (16 /
			// 5) - 1 = 2, so y is stockY - 4. stockCount 0 gives -1, so y is stockY + 2.
			int j1 = (stockCount + 4) / 5 - 1;

			return stockY - j1 * 2;
		}


		// The count is clamped at 0, so a count of 0 or 1 both place the card at originY2.
		return originY2 +
				(countFaceUp2(k) - 1 > 0 ? countFaceUp2(k) - 1 : 0) *
						cardSpaceY;
	}

	private int randomCard() {
		int k;
		int l;
		do {
			int i1 = pickUnusedCard();
			deckCounts[i1]++;
			k = cardCode(i1);
			l = k & 0xf;
		} while (0x01 < l && l < 0x07 || l == 0x0d);
		return k;
	}

	private int countColumn(int k) {
		int i1 = 0;
		// Counts non-zero entries at position k across the first colCount rows of tableau. It is
		// the transpose of the row-wise scans elsewhere.
		for (int j1 = 0; j1 < colCount; j1++)
			if (tableau[j1][k] != 0) i1++;

		return i1;
	}

	private boolean hasFreeCard(int k) {
		boolean flag = false;
		for (int i1 = 0; i1 < colCount; i1++) {
			// A 0 entry ends the stack; cards past it are ignored. The result is true only if a
			// card before the first 0 lacks bit 0x100.
			if (tableau[k][i1] == 0) break;
			if ((tableau[k][i1] & 0x100) == 0) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	private int translateKey(int k) {
		// State -4 overrides keys 7 and 20. Every other key, in every state, goes through
		// mapKeyForMode.
		if (state == -4) {
			if (k == 7) return 1;
			if (k == 20) {
				return 6;
			}
		}
		return mapKeyForMode(k);
	}

	/**
	 * Registers (or moves) the on-screen button id at x, y. A width or height of -1 takes the size
	 * of the button's image (upper half normal, lower half pressed). enabled shows it at once; a
	 * button with a label is shown as well.
	 */
	private void addSprite(int id, int x, int y, int w, int h, boolean enabled, String label) {
		int i = indexOfCard(id);
		if (i < 0) {
			i = cardListCount++;
			cardList[i] = id;
		}
		SpriteImage image = getPartImage(id);
		if (w < 0) {
			w = image != null ? image.getWidth() : 0;
		}
		if (h < 0) {
			h = image != null ? image.getHeight() / 2 : 0;
		}
		slotX[i] = x;
		slotY[i] = y;
		slotWidth[i] = w;
		slotHeight[i] = h;
		labels[i] = new StringBuffer(label);
		slotEnabled[i] = enabled || label.length() > 0;
	}

	/** Background of the ten-key pad below the board in the portrait layout. */
	private void drawButtons2() {
		if (imgBase != null) {
			gameEngine.drawImage(imgBase, 0, adTop + 240 - offsetY);
		}
	}

	/** The lines in a centred panel, line selected highlighted. */
	private void showMessage(String[] lines, int selected) {
		showMessageList(lines, selected, null);
	}

	/** Draws lines from y, 16 px apart; line highlight is drawn in yellow. */
	private void drawTextLines(String[] lines, int y, int highlight) {
		for (int i = 0; i < lines.length; i++) {
			int color = i == highlight ? Color.rgb(255, 255, 0) : Color.rgb(255, 255, 255);
			drawText(lines[i], 12, y + i * 16, color);
		}
	}

	/** Title line 20 px above the centred box that lists one line per slot. */
	private int getCardStep() {
		return (240 - (slotCount() * 16 + 34)) / 2 - 20;
	}

	/** Game key code to its bit in the key mask, -1 when it has none. */
	private int mapKeyForMode(int k) {
		if (k < 0 || k >= 32) {
			return -1;
		}
		return k;
	}

	/** Top of the ten-key rows in layout B: two 30 px rows above the soft keys at adTop - 44. */
	private int panelTop() {
		return adTop - 44 - 64;
	}
}
