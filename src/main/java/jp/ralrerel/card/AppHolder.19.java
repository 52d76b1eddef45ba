package jp.ralrerel.card;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class AppHolder extends SurfaceView
		implements SurfaceHolder.Callback, Runnable {
	private boolean layoutReady;
	private int columnCount;
	private int colCount;
	private int dealRound;
	private int animStep;
	private int bonusScore;
	private int frameK;
	private int defaultState;
	SpriteImage iconImage;
	SpriteImage auxPile;
	private final String[] menuLabels;
	private int menuIndex;
	private int dealCols;
	private int moveCount;
	private boolean alignBottom;
	private boolean isDrawing;
	private int discardCount;
	private int hintCount;
	private boolean needRedraw;
	private int stockSize;
	private boolean needsRedraw;
	SpriteImage backButtonImage;
	private SpriteImage cardBackImage2;
	private SpriteImage frameImage;
	private SpriteImage overlayImage;
	SpriteImage backBuffer4;
	static public GameRenderer gameEngine;
	private GameRenderer renderer;
	private boolean autoPlay6;
	private int[] losses;
	private int[] scores;
	private int gameType;
	private int tick;
	private int frameH;
	private int flagCount;
	private int cardCount;
	private boolean hintActive;
	private int adTop;
	private boolean autoPlay7;
	private boolean surfaceReady;
	private boolean autoPlay9;
	final String[][] labels2;
	private int dealSpacing;
	private int stockX;
	private int stockY;
	private int hintIndex2;
	private int lastKey;
	private int state;
	private int score;
	private int pageIndex;
	private boolean highlightCard;
	private int itemIndex;
	private boolean failedOnce;
	private int[] slotX;
	private int[] slotY;
	private int[] slotWidth;
	private int[] slotHeight;
	private boolean[] faceDown2;
	private boolean[] activeMask;
	private int dragIndex;
	private long gameStartMillis;
	private boolean altLayoutA;
	private boolean altLayoutB;
	private int historyLimit;
	private int elapsedMillis;
	private int bannerY;
	private int bodyY;
	private int cursorCol;
	private boolean allowSlot3;
	private int dealIndex;
	private int lastAction;
	private int cursorRow;
	private boolean redraw;
	private int level2;
	private int clearCount;
	private boolean dragging4;
	private int[] lineCounts;
	private int prevY;
	private int[][] tableau;
	private int[] cardSources;
	private int[][] cellGrid;
	private int foundationY;
	private int stockCount;
	private int freeCells;
	private int columnSpacing;
	private int hitColumn;
	private int hitRow;
	private int[] stockCards;
	private long auxTimer;
	private boolean autoMode;
	private int statusCode;
	private int activeColumn;
	private int[] deckCounts;
	private boolean highlight;
	private int[] foundationTops;
	private boolean autoEnabled;
	private boolean autoPlay8;
	private int centerX;
	private int lastPile;
	private int originY;
	private int offsetX;
	private long[] timestamps;
	private int hitTop;
	private int hitStepY;
	private int curY;
	private boolean selecting;
	private boolean clampToBounds;
	private int foundationX;
	private int foundationStep;
	private int availableHeight;
	private int cardSpacing;
	private int cardGapX;
	private int offsetY;
	private int itemCount;
	private int[] slotAngles;
	private boolean confirmed2;
	private boolean paused;
	private long startTime;

	private void resetGame5(){
		int i, j, n, n2;
		int currentCard = -1;

		// A game still flagged by needsRedraw counts as a loss when a new one is dealt. The flag
		// is cleared further down.
		if(needsRedraw) losses[gameType]++;
		animStep = 0;
		dealRound = 1;
		frameK = 0;
		for(j = 0; j < 52; j++)
			deckCounts[j] = 0;
		for(i = 0; i < columnCount; i++)
			for(j = 0; j < colCount; j++)
				tableau[i][j] = 0;
		for(j = 0; j < stockSize; j++)
			stockCards[j] = 0;
		lineCounts[0] = 0;
		// deal the stock
		if(gameType < 17)
			for(j = 0; j < stockSize; j++){
				stockCards[j] = dealCard(currentCard, -1);
				currentCard = stockCards[j];
			}
		// dealing stops for the whole switch once cardSpacing cards are laid out
		deal:
		switch(gameType){
		case 18:
		case 17:
		case 19:
		case 20:
			tryFinish();
			drawBackground();
			consumeRedraw();
			n = 0;
			for(j = 0; j < colCount; j++){
				for(i = 0; i < columnCount; i++){
					n2 = n;
					n++;
					// The counter n2 is checked before the deal, so at most cardSpacing cards are
					// laid out; the labelled break then skips the rest of the whole switch, not
					// just the inner loop.
					if(n2 >= cardSpacing) break deal;
					// In these game types the card two rows up, masked to its low 4 bits, is
					// passed when j > 1. Otherwise the masked card directly above is passed, or -1
					// for the first row. Unlike the other cases, bit 8 is not set here.
					currentCard = j > 0? tableau[i][j-1] & 15 : -1;
					if(j > 1) currentCard = tableau[i][j-2] & 15;
					tableau[i][j] = dealCard(currentCard, -1);
					tryFinish();
					redrawTable(i);
					resumeFromPause(15);
					refreshCounts();
				}
			}
			break;
		case 10:
		case 11:
		case 15:
			// Each pair is the row range [start, end) dealt in column j, so column 0 gets rows
			// 0..8 and the last column gets rows 0..9. Only nine ranges exist, so colCount above 9
			// would index past the table.
			int zd[][] = {
					{0, 9},
					{0, 8},
					{0, 7},
					{0, 6},
					{0, 5},
					{0, 4},
					{0, 3},
					{0, 2},
					{0, 10}
			};
			for(j = n = 0; j < colCount; j++)
				for(i = zd[j][0]; i < zd[j][1]; i++){
					n2 = n;
					n++;
					if(n2 >= cardSpacing) break deal;
					int prevCard = j > 0? tableau[i][j-1] : -1;
					tableau[i][j] = dealCard(prevCard, -1);
					tableau[i][j] |= 1<<8;
				}
			break;
		case 12:
		case 13:
		case 16:
			n = 0;
			int k1 = 3;
			for(j = 0; j < colCount; j++)
				for(i = k1; i < columnCount-k1; i++){
					n2 = n;
					n++;
					if(n2 >= cardSpacing) break deal;
					int prevCard = j > 0? tableau[i][j-1] : -1;
					tableau[i][j] = dealCard(prevCard, -1);
					tableau[i][j] |= 1<<8;
				}
			break;
		default:
			n = 0;
			for(j = 0; j < colCount; j++)
				for(i = 0; i < columnCount; i++){
					n2 = n;
					n++;
					if(n2 >= cardSpacing) break deal;
					int prevCard = j > 0? tableau[i][j-1] : -1;
					tableau[i][j] = dealCard(prevCard, -1);
					tableau[i][j] |= 1<<8;
				}
			break;
		}
		activeColumn = 0;
		lineCounts[2] = 0x4000;
		state = 103;
		stockCount = 6;
		lineCounts[3] = 0;
		// Game types 17 and 18 get 4, all others 8.
		lineCounts[4] = (gameType == 17 || gameType == 18)? 4 : 8;
		score = 0;
		statusCode = 0;
		discardCount = 0;
		tick = 0;
		frameH = 0;
		flagCount = 0;
		drawPlaceholders(255, 0);
		// After the placeholders are drawn, the back buffer is copied to the screen.
		renderer.beginFrame();
		renderer.drawImage(backBuffer4, 0, 0);
		renderer.endFrame();
		undoMove();
		autoPlay7 = false;
		redraw = false;
		surfaceReady = false;
		autoPlay9 = false;
		clearSlot(1);
		startTimer(1);
		elapsedMillis = 0;
		needsRedraw = false;
		confirmed2 = true;
		allowSlot3 = true;
		startNewGame();
		finishGame();
	}

	private void resetDragState(boolean an){
		historyLimit = 0;
		moveCount = -1;
		cardCount = 0;
		defaultState = state;
		isDrawing = an;
		bannerY = -1;
		autoPlay6 = false;
	}

	private boolean handleTouchDown3(int x, int y, boolean pressed){
		if(!pressed)
			return false;
		lastAction = -1;
		dragging4 = false;
		switch(state){
		case 103:
			if(hitTestCard3(x, y)){
				cursorCol = hitColumn;
				cursorRow = hitRow;
				needRedraw = true;
			}
			// In state 103 the touch is always consumed, even when no card is hit.
			return true;
		}
		return false;
	}

	private void drawAllCards2(){
		GameRenderer pf = renderer;
		// Drawing goes into backBuffer4 through a temporary renderer. The previous renderer is
		// restored at the end.
		renderer = new GameRenderer(backBuffer4);
		drawBackground();
		int i0, j0, j;
		for(i0 = 0; i0 < colCount; i0++){
			// An empty column gets the empty-slot image 112, except in game type 75, where nothing
			// is drawn.
			if(columnHeight(i0) == 0 && gameType != 75)
				drawCardSlot(fanPosition(i0, 0), rowToY(i0), 112, -1, false);
			else
				for(j = 0; j < columnHeight(i0); j++){
					if(isWinningTile(tableau[i0][j]))
						highlight = true;
					drawCardSlot(fanPosition(i0, j), rowToY(i0), tableau[i0][j], 1, false);
					highlight = false;
				}
		}
		for(j0 = 0; j0 < 4; j0++)
			drawCardSlot(foundationX + foundationStep*j0, foundationY, foundationTops[j0], 0, false);
		renderer = pf;
	}

	private void drawLabel(String label, int x){
		drawCenteredText(label, x, true);
	}

	private void showRules4(){
		int l = gameType;
		String title = "[目標]"+"\n"
				+"場札（画面上側の札）を全てなくす。\n"
				+"\n"
				+"[ルール]"+"\n"
				+"場札は合計が13になる2枚を選択、\n"
				+"または単独でK(13)を選択すると取り\n"
				+"去られます。\n"
				+"\n"
				+"手札（画面左下の札）も1枚ずつめくる\n"
				+"（ディール）ことができ、組み合わせの\n"
				+"カードとして使用可能です。リディール\n"
				+"は2回または3回可能です。\n"
				+"\n"
				+"";
		String rule = "戻すキーで、手札から札を取り去って\n"
				+"いない限り、ディールを戻すことが可能\n"
				+"です。\n"
				;
		// Game types other than 22 to 25 use the default texts. Only case 24 also replaces the
		// rule text.
		switch(l){

		case 22:
			title = "[目標]"+"\n"
					+"場札（画面上側の札）を全てなくす。\n"
					+"\n"
					+"[ルール]"+"\n"
					+"場札は合計が13になる2枚を選択、\n"
					+"または単独でK(13)を選択すると取り\n"
					+"去られます。\n"
					+"\n"
					+"手札（画面左下の札）も1枚ずつめくる\n"
					+"（ディール）ことができ、組み合わせの\n"
					+"カードとして使用可能です。ハードでは\n"
					+"リディール不可です。\n"
					+"\n"
					+"";
			break;
		case 23:
			title = "[目標]"+"\n"
					+"場札（画面上側の札）を全てなくす。\n"
					+"\n"
					+"[ルール]"+"\n"
					+"場札は合計が13になる2枚を選択、\n"
					+"または単独でK(13)を選択すると取り\n"
					+"去られます。\n"
					+"\n"
					+"手札（画面左下の札）も1枚ずつめくる\n"
					+"（ディール）ことができ、組み合わせの\n"
					+"カードとして使用可能です。リディール\n"
					+"は1回可能です。\n"
					+"\n"
					+"";
			break;
		case 24:
			title = "[目標]"+"\n"
					+"場札（画面上側の札）と手札（画面左下）を\n"
					+"を全てなくす。\n"
					+"\n"
					+"[ルール]"+"\n"
					+"場札及び手札は合計が13になる2枚を\n"
					+"選択、または単独でK(13)を選択すると取り\n"
					+"去られます。\n"
					+"\n"
					+"手札（画面左下の札）も1枚ずつめくる\n"
					+"（ディール）ことができ、最大2枚を\n"
					+"さらした状態に出来ます。リディール\n"
					+"は2回可能です。\n"
					+"\n"
					+"";
			rule = ""
					+"リディールした2枚同士で取り去ることも\n"
					+"可能です。\n"
					+"\n"
					+"戻すキーで、手札から札を取り去って\n"
					+"いない限り、ディールを戻すことが可能\n"
					+"です。\n"
					+"";
			break;
		case 24+1:
			title = "[目標]"+"\n"
					+"場札（画面上側の札）を全てなくす。\n"
					+"\n"
					+"[ルール]"+"\n"
					+"場札及び手札は合計が14になる2枚を\n"
					+"選択を選択すると取り去られます。\n"
					+"\n"
					+"\n"
					+"手札（画面左下の札）も1枚ずつめくる\n"
					+"（ディール）ことができ、組み合わせの\n"
					+"カードとして使用可能です。リディール\n"
					+"は3回可能です。\n"
					+"\n"
					+"";
			break;
		default:
			break;
		}
		showRules(title, rule);
	}

	private void drawStockPile2(){
		int game = gameType;
		if(game == 62 || game == 63 || game == 78 || game == 79 || game == 80 || game == 64)
			;
		else{
			int n1 = 0;
			if(pageIndex > 0){
				if(game == 68 || game == 69 || game == 70){
					int i;
					int n = 8;
					// At most 8 earlier stock cards are shown, ending just before pageIndex-1. For
					// example, pageIndex 5 gives n = 4 and cards 0..3. The x offset shrinks as i
					// grows, so the newest card lands nearest hintIndex2.
					if(pageIndex-1 < 8) n = pageIndex-1;
					for(i=0; i<n; i++){
						drawCardImage(hintIndex2+bodyY*(n-i), dealSpacing, stockCards[pageIndex-n-1+i]);
					}
				}else if(89 <= game && game <= 92){
					int i;
					int n = countVisibleStock()<3?countVisibleStock():3;

					for(i=0; i<n; i++){
						highlightCard = selecting && (activeColumn == 21) && (i == n - 1);
						drawCardImage(hintIndex2+bodyY*i, dealSpacing, stockCards[pageIndex-n+i]);
						highlightCard = false;
						n1++;
					}
				}else{
					int n, i;
					for(i=0; i<lineCounts[0]; i++){
						// This is the i-th card of the current page. Empty entries (0) are skipped
						// and not counted in n1.
						n = (pageIndex-1)*dealCols+i;
						if(n<stockSize && stockCards[n] != 0){
							// These flags are read while drawing and are restored after each card,
							// so they must not leak into later draws.
							alignBottom = gameType <= 47;
							if(alignBottom) layoutReady = false;
							highlightCard = selecting && (activeColumn == 21) && (i == lineCounts[0]-1);
							drawCardImage(hintIndex2+bodyY*i, dealSpacing, stockCards[n]);
							alignBottom = false;
							layoutReady = true;
							highlightCard = false;
							n1++;
						}
					}
				}
			}
			// When no page card was drawn, the card found for slot 21 is shown instead, unless
			// that lookup returns 0.
			if(n1 == 0){
				int n2 =cardAtPosition(21);
				if(n2 != 0){
					alignBottom = gameType <= 47;
					if(alignBottom) layoutReady = false;
					highlightCard = selecting && (activeColumn == 21) && (lineCounts[0] == 0) ;
					if (redraw && isMovable(n2, n2))
						highlight = true;
					drawCardImage(hintIndex2, dealSpacing, n2);
					alignBottom = false;
					layoutReady = true;
					highlightCard = false;
					highlight = false;
				}
			}
			// A positive nst means stock remains. Otherwise the empty-slot image 112 is drawn.
			int nst = stockCount - dealCols * pageIndex;
			if(game == 68 || game == 69 || game == 70){
				if(0 < nst){
					highlightCard = selecting && activeColumn == 20;
					if (redraw && isMovable(stockCards[pageIndex], stockCards[pageIndex]))
						highlight = true;
					drawCardImage(stockX, stockY, (game==68)?stockCards[pageIndex]:256);
					highlightCard = false;
					highlight = false;
				}else{
					drawCardImage(stockX, stockY, 112);
					if(lineCounts[1] == 0){
						drawHighlightText("終", stockX+6, stockY+10);
					}
				}
				if(pageIndex > 0){
					drawHighlightText("捨"+formatCounter(pageIndex, 2), hintIndex2, dealSpacing-15);
				}
			}else if(0 < nst){
				drawCardImage(stockX, stockY, 256);
			}else
				drawCardImage(stockX, stockY, 112);
		}
	}

	private void drawCardFrame(int x, int y, int card, int face){
		boolean faceDown = false;
		// Face 1 draws the card face down with highlighting cleared. Any other value draws it face
		// up and keeps the current highlight.
		if(face == 1)
			highlight = false;
		if(face == 1)
			faceDown = true;
		drawCard(x, y, card, faceDown);
	}

	private void drawMessage(boolean animate, String msg){
		int slot;
		int endTime;
		int endTime2;
		int y;
		if(msg == null)
			return;
		if(!clampToBounds){
			slot = indexOfCard(31);
			endTime2 = slotX[slot] + slotWidth[slot] / 2;
			y = slotY[slot] + slotHeight[slot] + 4;
			if(animate && !msg.equals("")){
				drawOutlinedText(msg,
						endTime2 - gameEngine.stringWidth(msg)/2 - offsetX,
						y + 2,
						Color.rgb(255, 255, 255),
						Color.rgb(0, 0, 0));
			}
		}else if(clampToBounds && indexOfCard(24) != -1 && slotY[indexOfCard(24)] < adTop){
			int n1 = indexOfCard(28);
			endTime = indexOfCard(32);
			int msgW = slotX[n1];
			endTime2 = slotY[endTime];
			if(animate && !msg.equals("")){
				endTime2 += 7;
				drawOutlinedText(msg,
						msgW + 2,
						endTime2 - offsetY,
						Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			}else{
				endTime2 += 7;
				drawBackground(msgW, endTime2-2, 40, 16);
			}
		}
		for(int i = 23; i <= 32; i++)
			updateHighlight(i, false);
	}

	private void drawBackButton(){
		setMessage("", "戻る");
		if (!altLayoutA && !altLayoutB){
			drawTitleText(labels2[gameType][0], 44);
		}
		showMessage(menuLabels, menuIndex);
	}

	private void refreshView(){
		stopGame();
	}

	private int columnX6(int slot){
		return originY + slot * cardGapX;
	}

	private int findHitSlot(int x, int y){
		boolean touched = state == moveCount && faceDown2[0]
				&& hintCount <= x && x <= hintCount + clearCount
				&& hitTop <= y && y < hitTop + historyLimit * hitStepY;
		if(touched){
			// The bounds check above keeps slot within 0..historyLimit-1. For example, hitTop 100,
			// hitStepY 40 and y 185 give slot 2. This needs hitStepY > 0.
			int slot = (y - hitTop) / hitStepY;
			if(activeMask[slot])
				return slot;
		}
		return -1;
	}

	private int remainingHours(int i){
		if(!isTimerActive(i))
			return 0;
		long hours = timestamps[i];
		long now = System.currentTimeMillis();
		// One minute (60000 ms) is added before truncating to hours. For example, 59 min 30 s left
		// gives (3570000 + 60000) / 3600000 = 1. A time up to a minute past gives 0.
		return (int)((hours - now + 60000L) / 3600000L);
	}

	private int takeCardFromPile(int src){
		int dst = dealTile(src);
		deckCounts[dst]++;
		return cardCode(dst);
	}

	private int cardHeightFor(int col){
		int cardCount = countStackCards(col);
		if(cardCount >= 10)
			return availableHeight / cardCount;
		else
			return cardGapX;
	}

	private boolean canStackOn3(int card1, int card2){
		// This is true only when one card's bits 4-7 are 0x10 or 0x20 and the other's are 0x30 or
		// 0x40, in either order. Two cards from the same pair, or a card with those bits 0, never
		// match.
		return(((card2 & 0xF0) == 0x20 || (card2 & 0xF0) == 0x10) && ((card1 & 0xF0) == 0x40 || (card1 & 0xF0) == 0x30)
				|| ((card2 & 0xF0) == 0x40 || (card2 & 0xF0) == 0x30) && ((card1 & 0xF0) == 0x20 || (card1 & 0xF0) == 0x10));
	}

	/** Cards turned from the stock that still lie face up just before pageIndex. */
	private int countVisibleStock(){
		int n = 0;
		while(n < pageIndex && stockCards[pageIndex - 1 - n] != 0)
			n++;
		return n;
	}

	/** A card at (x, y), face up, in the frame that the selection and highlight flags ask for. */
	private void drawCardImage(int x, int y, int card){
		drawCard(x, y, card, false);
	}

	/** A title line centred on the 240 px screen. */
	private void drawTitleText(String text, int y){
		drawOutlinedText(text, (240 - gameEngine.stringWidth(text)) / 2, y,
				Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
	}
}
