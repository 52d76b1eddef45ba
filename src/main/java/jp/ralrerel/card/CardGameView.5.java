package jp.ralrerel.card;

import android.graphics.Color;
import android.media.SoundPool;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class CardGameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	public static GameRenderer gameEngine;
	private int elapsedMillis;
	private int stockSize;
	private boolean needsRedraw;
	private int originX;
	private int sceneId;
	private int displayScore;
	private int lastScore;
	private boolean selecting;
	private boolean failedOnce;
	private int columnSpacing;
	private int scrollY;
	private boolean needRedraw;
	private int maxAttempts;
	private boolean altLayoutA;
	private SoundPool soundPool;
	private boolean hasUndo;
	private int columnCount;
	private int frameDelay;
	private boolean altLayoutB;
	private int colCount;
	private boolean isFirstRun;
	private boolean exitRequested;
	private int menuSelection;
	private int firstRankCode;
	private int bounce;
	private int lastMove;
	private int scoreD;
	private boolean canUndo;
	private boolean hintShown;
	private int bannerY;
	private int bestRank;
	private int highlightState;
	private int turnFlag;
	private boolean allowCancel;
	private boolean gameOver;
	private boolean paused;
	private boolean dragging;
	private int foundationStep;
	private boolean canOpen;
	private int boardLeft;
	private int gameType;
	private int blinkPhase;
	private boolean dragging2;
	private int cursorCol;
	private int cursorRow;
	SoundEffect animator;
	private boolean highlightEnabled;
	private int actionType;
	private int actionSource;
	private int activeIndex;
	private boolean needCheckScore;
	private int prevX;
	private int activeMask;
	private int prevY;
	private boolean isNameSet;
	SpriteImage bgImage;
	private int selectX;
	private int curX;
	private boolean drawnOnce;
	private int counter;
	SpriteImage backBuffer;
	private int curY;
	private int selectY;
	private int boardTop;
	private int totalWins;
	private boolean drawDirty;
	private SpriteImage frameImage;
	private int totalPlays;
	private int frameB;
	private int dragColumn;
	private int cellSize;
	private int hitColumn;
	private int level;
	private int currentTimeMs;
	private int hitRow;
	private boolean hasSavedState;
	private int pageIndex;
	private int minGames;
	private int cardWidth3;
	private int stockCount;
	private boolean autoPlay7;
	private int focusIndex;
	private int cardHeight2;
	private boolean soundEnabled;
	private int windowHeight;
	private GameRenderer renderer;
	private long clickTime;
	private int boardWidth2;
	private Card host;
	private int gridRows;
	private int cardsLeft;
	private boolean highlightCard;
	private boolean inMenu;
	private String indent = "　　";
	SpriteImage iconImage;
	SpriteImage overlayImage;
	private int[] lineCounts;
	private int[] deckCounts;
	private int[][] board;
	private int[] stockCards;
	private int[][] tableau;
	private int[] foundationTops;
	private int[] wins;
	private int[] losses;
	private int[] bonusCounts;
	private int[][] cellFlags;
	final int[][] cardMatrix;
	private final String[] cardNames;
	private int state;
	private int[] gridSizes;
	private int[] bonusValues;
	private String bgName;
	private boolean[] handFlags;
	private int[] levelScores;
	private int[] rankValues;
	private boolean[] activeFlags;
	private int[] history;
	private int[] scores;

	private void handleCursor(int direction) {
		// CLEAR VALUES
		if(direction != 1){
			// Any key other than select resets the double-tap timer, so only two selects in a row
			// can count as a double tap.
			clickTime = 0;
		}
		switch (direction) {
		case 4: // LEFT
			if(cursorCol>0){
				cursorCol = cursorCol-1;
			}else{
				cursorCol = 5;
			}
			// Columns 0 and 4 have only row 0, so the row is reset when landing on them.
			if(cursorCol == 0 || cursorCol == 4){
				cursorRow = 0;
			}
			break;
		case 5: // RIGHT
			if(cursorCol>=5){
				cursorCol = 0;
			}else{
				cursorCol = cursorCol+1;
			}
			if(cursorCol == 0 || cursorCol == 4){
				cursorRow = 0;
			}
			break;

		case 2:
			if((cursorCol == 1) || (cursorCol == 2) || (cursorCol == 3) || (cursorCol == 5)){
				cursorRow ^= 1;
			}
			break;
		case 3:
			if((cursorCol == 1) || (cursorCol == 2) || (cursorCol == 3) || (cursorCol == 5)){
				cursorRow ^= 1;
			}
			break;
		case 1:
			if(actionType == -1){
				if( cursorCol==5 ){
					if((cursorRow == 0 && stockCount>0) || (cursorRow == 1 && lineCounts[1]>0)){
						//						池からかゴミ箱からとる操作へ移行
						actionType = cursorCol;
						actionSource = cursorRow;
						clickTime  = System.currentTimeMillis();
						layoutCards();
						break;
					}
				}
				//				池をゴミ箱へ
				if(cursorCol==5 && cursorRow==0 && ( stockCount == 0 )){
					if((lineCounts[0]<cardsPerSelection())) {
						moveWasteToStock();
					}
				}
				
			} else {
				if (actionType == cursorCol && actionSource == cursorRow && cursorCol==5) {
					long currentTime = System.currentTimeMillis();
					// Check if the click is within the threshold
					if (currentTime - clickTime < 400) {
						clickTime = 0;
						autoMove2();
					}
				}else if(cursorCol <= 4){
					if(cursorCol == 4 ){
						// Column 4 always targets column 3, row 1.
						placeIfValid(cursorCol-1, 1);
					}else{
						if( cursorRow==1 ){
							placeIfValid(cursorCol-1, 1);						
						} else {
							placeIfValid(cursorCol, cursorRow);
						}
					}
				}else if(cursorCol == 5 && cursorRow == 1){
					//					移動
					tableau[0][lineCounts[1]] = stockCards[stockCount-1];
					stockCount--;
					lineCounts[1]++;
					layoutCards();
				}
				actionType = -1;
				actionSource = -1;
			}
			break;
		default:
		}
	}

	private boolean submitScore(int scoreA, int gameIndex) {
		int gameId = gameIndex + 1;
		// Games 44, 48 and 51 send the score times ten; the returned ranks are divided by ten
		// below. A score of -1 is never scaled.
		if(( gameIndex == 44 || gameIndex == 48 || gameIndex == 51) &&  scoreA != -1 ){
			scoreA = scoreA*10;
		}else if((3<= gameIndex) && ( gameIndex <=6) && ( scoreA != -1 )){

		}else 	if(gameId < 105){
			if(cardMatrix[gameIndex][4] != -26000){
				
			}else{
				if( scoreA != -1 ){
					scoreA =  10000 - (10000 - scoreA)/10;
				}
			}
		}
		
		String params;
		params = "http://scores.example/app/Card/rankingreg.php?app=Card_"+gameId+"&score="+this.generateCode( scoreA )+"&id="+gridSizes[gameIndex];
		params += "&ver=3";
		// A score of -1 only fetches the rankings and does not register a score.
		if(scoreA == -1)
			params += "&getonly=on";
		

		boolean sucsess = false;
		this.checkUpdateInfo( false );

		String re = this.buildUrl(params);
		// The reply is '|'-separated: field 0 is the status and fields 1 to 8 are parsed below, so
		// at least nine fields are expected.
		String[] words = this.splitString('|', re );

		this.maxAttempts   = this.parseLeadingInt(words[1]);
		this.isFirstRun    = (this.parseLeadingInt(words[2]) == 1);

		this.menuSelection    = this.parseLeadingInt(words[3]);
		this.firstRankCode     = this.parseLeadingInt(words[4]);
		this.bounce     = this.parseLeadingInt(words[5]);
		this.scoreD     = this.parseLeadingInt(words[6]);

		this.gridSizes[gameIndex]      = this.parseLeadingInt(words[7]);
		this.frameDelay      = this.parseLeadingInt(words[8]);

		// A returned id of 0 is replaced by a negative random id, which is sent as "id" on the
		// next call.
		if( gridSizes[gameIndex] == 0 ){
			gridSizes[gameIndex] = -this.randomBelow(1073741823);
		}

		 if(( gameIndex == 44 || gameIndex == 48 || gameIndex == 51 )){
			this.firstRankCode = this.firstRankCode/10;
			this.bounce = this.bounce/10;
			this.scoreD = this.scoreD/10;

		}else if((3<= gameIndex) && ( gameIndex <=6)){
		}else 	if(gameId < 105){
			if(cardMatrix[gameIndex][4] != -26000){
				
			}else{
					// Inverse of the compression above, e.g. a returned 9900 becomes 10000 -
					// 100*10 = 9000.
					this.firstRankCode =  10000 - (10000 - this.firstRankCode)*10;
					this.bounce = 10000 - (10000 - this.bounce)*10;
					this.scoreD = 10000 - (10000 - this.scoreD)*10;
			}
		}
		 
		// The fields above are stored even when the status is not "OK"; only the return value
		// reflects it.
		if(words[0].equals("OK")){
			sucsess = true;
		}

			return sucsess;
	}

	private boolean findCardAt2(int x, int y) {
		for (int i = 0; i < colCount; i++) {
			int xStart = fanPosition(i, columnHeight(i)-1);
			int yStart = rowToY(i);

			// The first pass uses tight margins so that an exact hit wins. The second pass only
			// runs on a miss and pads by 20 pixels.
			if (x >= xStart-8 && x <= xStart + cardWidth3+8 && y >= yStart && y <= yStart + cardHeight2+2) {
				dragColumn = i;
				return true;
			}
		}
		for (int i = 0; i < colCount; i++) {
			int xStart = fanPosition(i, columnHeight(i)-1);
			int yStart = rowToY(i);

			if (x >= xStart-20 && x <= xStart + cardWidth3+20 && y >= yStart-8 && y <= yStart + cardHeight2+20) {
				dragColumn = i;
				return true;
			}
		}
		return false;
	}


	private void dealDeck() {
		int i, j;

		// needsRedraw is set by a move in the current deal, so dealing again before it is cleared
		// counts the deal as a loss.
		if(needsRedraw){
			losses[gameType]++;
		}

		// Redeal until the tableau holds 11 or 12 distinct ranks and the board's spread is 52..62
		for (;;) {
			for(i=0;i<52;i++){
				deckCounts[i] = 0;
			}

			for (i = 0; i < gridRows; i++) {
				for (j = 0; j < boardWidth2; j++) {
					board[i][j] = 0;
				}
			}

			int count = 0;
			int seen = 0;
			for (i = 0; i < colCount; i++) {
				for (j = 0; j < columnCount; j++) {
					tableau[i][j] = getPickedIndex();
					// The low nibble is the rank 1..13, so each rank sets one of 13 bits and count
					// ends up as the number of distinct ranks.
					int bit = 1 << ((tableau[i][j] & 0x0f) - 1);
					if ((seen & bit) == 0) {
						count++;
					}
					seen |= bit;
				}
			}

			if (count < 13 && count > 10) {
				int total = 0;
				for (i = 0; i < 6; i++) {
					for (j = 0; j < boardWidth2; j++) {
						board[i][j] = getPickedIndex();
						// Distance between the layer's target (6 - layer) and half the rank, e.g.
						// layer 0 with rank 13 gives 6 - 6 = 0; the sum over six layers must fall
						// in 52..62.
						int diff = (6 - i) - (board[i][j] & 0x0f) / 2;
						total += (diff > 0) ? diff : -diff;
					}
				}
				if (total >= 52 && total <= 62) {
					break;
				}
			}
		}

		for (i = 0; i < 4; i++) {
			foundationTops[i] = 0x70;
		}

		// init variables
		startNewGame(); 
		elapsedMillis = 0;
		needsRedraw = false;
		autoMoveAll();
	}

	private boolean handleTap(int tx, int ty, boolean down) {
		// In state 103 every down event is consumed, even when no slot is hit.
		if (state == 103 && down) {
			int i = hitTestColumn(tx, ty);
			if (i != -1) {
				// Moving to a different slot closes the open menu.
				if(cursorCol != i){
					inMenu = false;
				}
				cursorCol = i;
				this.needRedraw = true;
			}
			return true;
		}
		return false;
	}

	private boolean onPointerMove(int action, float x, float y, int pointer) {
		return false;
	}

	private	 void restart(){
		drawAllCards2();
	}


	private void drawPanel(int left, int top, int width, int height) {
		int othercolor = Color.rgb(32, 32, 32);

		this.drawFrame(left, top, width, height, othercolor);
		this.drawFrame(left + 1, top + 1, width - 2, height - 2, Color.rgb(255, 255, 255));
		this.drawFrame(left + 2, top + 2, width - 4, height - 4, othercolor);
		int innerWidth = width - 6;
		int height2 = height - 8;
		// The panel is split into bands of height t, e.g. height 100 gives height2 92, t = 3 and
		// 30 bands; the last band also fills the leftover rows.
		int t = height2 / 40 + 1;
		int colorR = height2 / t;	// 色の分割数
		int d2 = left + 3;
		int[] from = { 0, 0, 0 };
		int[] to = { 0, 0, 0 };
		int c = top + 3;
		for (int i = 0; i < colorR; i++) {
			int n = from[0] + (to[0] - from[0]) * i / colorR;
			int d = from[1] + (to[1] - from[1]) * i / colorR;
			int b = from[2] + (to[2] - from[2]) * i / colorR;
			int a = Color.rgb(n, d, b);
			if (i == 0) {
				this.fillRect(d2 + 1, c, innerWidth - 2, 1, a);
				c++;
			}
			this.fillRect(d2, c, innerWidth, t, a);
			c += t;
			if (i == colorR - 1) {
				int s = height - colorR * t-7;
				if (s > 1) {
					this.fillRect(d2, c, innerWidth, s - 1, a);
					c += s - 1;
				}
				this.fillRect(d2 + 1, c, innerWidth - 2, 1, a);
			}
		}
		// The corner image is drawn only once, then the flag is cleared.
		if(this.hasSavedState){
			this.hasSavedState = false;
			this.renderer.drawRegion(bgImage,  left + width - 28, top, 0, 0, 22, 5);
		}
		// Remembers the panel rectangle for later drawing.
		this.counter = left;
		this.frameB = top;
		this.cellSize = width;
		this.level = height;

	}

	private void drawOutlinedText(String text, int x, int y, int color, int shadow) {
		this.drawTextAt(text, x, y + 1, shadow);
		this.drawTextAt(text, x + 1, y, shadow);
		this.drawTextAt(text, x, y - 1, shadow);
		this.drawTextAt(text, x - 1, y, shadow);
		// The body is drawn last so it sits over the four one-pixel shadow copies.
		this.drawTextAt(text, x, y, color);
	}

	private void drawMenuRow(String label, String value, String help, int index) {
		// Row y is (18 + scale) * index + 32, e.g. index 2 in the normal layout gives 68.
		int h = (18 + this.scaleFor(10)) * index + 32;
		int color = Color.rgb(255, 255, 255);
		this.drawTextAt(label, 40, h, color);
		this.drawTextRight(value, 240 - 28, h, color);
		// The dialog is hidden once per redraw, when the first row is drawn.
		if (index == 0) {
			this.hideDialog();
		}
		this.addCard(36, h, 180, 16 + this.scaleFor(10), index, label, value);
		if (this.activeIndex == index) {
			h += 6;
			color = Color.rgb(255, 255, 0);
			this.drawIconBars(24, h+this.scaleFor( 5), color,1);
			int col = Color.rgb(255, 255, 255);
			this.drawCenteredLine(help, 184, col, 200);
		}
	}

	private void showGoalHelp() {
		this.showRules("[目標]\n7枚の場札及び手元の札45枚の合計52枚\nを上の台座に全て移動させる。\n\n[ルール]\n最初の7枚のうち好きなものを台座に\n移動させます。\n\n次からは台座と同じ数字の札、\nまたは同じスートの札を台座に移動可能\nです。\n\n", "なくなった場札には、手札から補充\nされます。\n\nクリアすると、場札の枚数を1枚減ら\nして、次のゲームに挑戦します。\n");
		this.lineCounts[16] = 0;
	}

	private	void drawWinRate(){
		this.drawHelpText("勝率", this.formatScore2(wins[this.gameType], this.losses[this.gameType]), 172, false);
	}

	private void drawHighlightText(String text, int x, int y) {
		this.drawShadowText(text, x, y, Color.rgb(170, 255, 255), Color.rgb(0, 0, 0));
	}

	private void loadVideo() {

		this.host.rewardLoaded = false;
		this.host.rewardFailed = false;
		this.host.needsRewardLoad = true;
		gameEngine.beginFrame();
		gameEngine.setFontSize(12);
		drawCenteredText("動画取得中…");

		gameEngine.endFrame();

		// These loops block this thread, polling every 30 ms, until other code sets the host
		// reward flags.
		while (this.host.rewardLoaded == false && this.host.rewardFailed == false) {
			sleepQuietly(30);
		}

		if (this.host.rewardLoaded && this.host.rewardFailed == false ) {


			gameEngine.beginFrame();
			drawCenteredText("動画準備ができました\nタッチで動画視聴開始");
			gameEngine.endFrame();
			// Waits until tickCounter returns 0 before starting the video.
			while (this.tickCounter() != 0) {
				sleepQuietly(15);
			}
		
			this.dragging2 = true;
			this.host.rewardShowing = true;


			while ((this.host.rewardShowing && this.host.rewardFailed == false )) {
				sleepQuietly(30);
			}

		} else {
			gameEngine.beginFrame();
			drawCenteredText("動画取得ができません\n通信環境等をご確認ください\nまたは表示できる広告がありません");
			gameEngine.endFrame();
			waitUntilIdle();

		}

	}
	private int computeCardY(int col, int row) {
		int count =  this.columnSize( col );
		// Negative rows are clamped to the first position.
		int r = (row < 0) ? 0 : row;

		// With more than 7 cards the spacing shrinks so the fan fits the 240-pixel width, e.g.
		// originX 10, width 30, 11 cards gives 200/10 = 20.
		int gap = ( count > 7 ) ? (240 - this.originX - this.cardWidth3)/(count-1) : this.columnSpacing;
		
		int cx = this.originX + (r * gap);

		// Odd columns fan from the left edge and even columns are mirrored from the right edge.
		return ( col%2==1 ) ? cx : (240 - cx - this.cardWidth3);
	}

	private String []buildNames(){
		String []re = new String[this.slotCount()];
		for( int i=0; i< this.slotCount(); i++ ){
			re[i]  =  this.cardNames[ this.menuItemAt(i) ];
		}
		return re;
	}

	private int countFaceUp(int column){
		int re=0;
		for( int i=0; i<colCount; i++ ){
			if(( this.tableau[column][i]&0x100 )!=0){
				re++;
			}else{
				break;
			}
		}
		return re;
	}

	private int drawAndCount( int min, int count, int range ){
		int p= pickRandomCard( min, count, range );
		this.deckCounts[p]++;
		return cardCode( p );
	}

	private boolean canPlace(int column, int layer) {
		int card = this.board[layer][column];
		// The card must be non-empty and not have both neighbours filled (edge columns are never
		// blocked), and the stock must not be full.
		return !((column > 0 && boardWidth2 - 1 > column)
			&& (this.board[layer][column - 1] != 0
			&&  this.board[layer][column + 1] != 0 ))
			&& (card != 0)
			&& (this.stockCount < this.stockSize);
	}
	private boolean isCleared(){
		if( this.pageIndex < this.stockSize-1 ){
			return false;
		}
		for( int i=0; i<colCount; i++ ){
			for( int i2=0; i2<columnCount; i2++ ){
				int card = this.tableau[i][i2];
				// Cards with bit 0x100 set are skipped. A card whose rank is one away from the
				// stock card (the 12 case is King to Ace) keeps the game going.
				if( card != 0 && (card&0x100) == 0 ){
					// a rank one away from the current stock card (King and Ace wrap) or 0x50 can still be played
					int d1 = (card & 0x0f) - (this.stockCards[this.pageIndex] & 0x0f);
					if( d1 < 0 ){
						d1 = -d1;
					}
					if( d1 == 1 || d1 == 12 || card == 0x50 ){
						return false;
					}
				}
			}
		}
		return true;

	}

	private void loadScene(int part) {

		if(this.animator != null){
			this.animator = null;
		}

		try{
			ResourceId audio = ImageLoader.createResourceId("Main" + (part+1) + ".mld");
			audio.reset();
			animator = SoundEffect.create(0);
			animator.load(audio);
			animator.setLooping(true);
		} catch (Exception e) {
		}
		this.startVibration(true);

	}


	private void moveCursor2(int direction) {

		// Cursor codes are 0..columnCount-1 for the columns, 20 and 21 for the lower pair, and
		// 30..37 for the upper row. Up adds 30 and down subtracts it.
		int mode = this.cursorCol;
		switch(direction){
		case 6:
			if(this.lineCounts[0]>0){
				this.lineCounts[0]--;
				this.pageIndex--;
			}
			break;
		case 5:  //RIGHT
			this.inMenu = false;
			if( mode <=11 ){
				if( mode == this.columnCount-1 ){
					mode = 0;
				}else{
					mode+=1;
				}
				this.cursorCol = mode;
			}else if( mode == 20 ){
				// Slot 21 is reachable only after the page index has moved past 0.
				if( this.pageIndex > 0 ){
					this.cursorCol = 21;
				}
			}else if( mode == 21 ){
				this.cursorCol = 20;
			}else{
				if( mode==37 ){
					mode=30;
				}else{
					mode+=1;
				}
				this.cursorCol = mode;
			}
			break;
		case 4: // LEFT
			this.inMenu = false;
			if( mode <=11 ){
				if( mode==0 ){
					mode = this.columnCount;
				}
				mode-=1;
				this.cursorCol = mode;
			}else if( mode == 20 ){
				if( this.pageIndex > 0 ){
					this.cursorCol = 21;
				}
			}else if( mode == 21 ){
				this.cursorCol = 20;
			}else{
				if( mode==30 ){
					mode=37;
				}else{
					mode-=1;
				}
				this.cursorCol = mode;
			}
			break;
		case 3: // DOWN
			this.inMenu = false;
			if( mode <=11 ){
				if( mode==0 || this.pageIndex == 0 ){
					this.cursorCol = 20;
				} else {
					this.cursorCol = 21;
				}
			}else if( mode == 20 ){
			}else if( mode == 21 ){
			}else if( mode >= 30 ){
				this.cursorCol = mode - 30;
			}
			break;
		case 2: // UP
			this.inMenu = false;
			if( mode <=11 ){
				mode+=30;
				this.cursorCol = mode;
			}else if( mode == 20 ){
				this.cursorCol = 0;
			}else if( mode == 21 ){
				this.cursorCol = 1;
			}else{
			}
			break;
		case 1: // enter or shot
			mode = this.cursorCol;
			// In the upper row with a selection active, select goes to the foundation instead of
			// the menu handling.
			if( (30 <= mode ) && ( mode < 38) && this.selecting){
				this.playToFoundationRow();
				break;
			}
			if( this.inMenu ){
				this.inMenu = false;
				this.moveFromWaste();
				this.needsRedraw = true;
				break;
			}
			if( mode != 20 ){
				this.clearSlot(2);
				this.startTimer(2);
				this.inMenu = true;
			}
			this.moveSelectedCard();
			break;
		default:
		}


	}


	private void releaseSound() {
		if(this.soundPool != null){
			this.soundPool.release();
		}
	}

	private boolean findBoardCell(int x, int y) {
		for (int layer = 3; layer >= 0; layer--) {
			for (int column = 0; column < 13; column++) {
				int px = cardX3(column, layer);
				int py = rowPosition(column, layer);
				if (x >= px && x <= px + cardWidth3 && y >= py && y <= py + cardHeight2+2) {
					if (board[layer][column] != 0) {
						hitColumn = column;
						hitRow = layer;
						return true;
					}
				}
			}
		}
		return false;
	}
	private	void initGame() {
		int index;

		// Same rule as in dealDeck: a deal left after a move counts as a loss.
		if(this.needsRedraw){
			losses[gameType]++;
		}
		index = this.resetDeck();

		this.cursorCol = 0;
		this.elapsedMillis = 0;
		
		this.cardsLeft = this.stockSize-8;
		this.pageIndex = 0;
		// resetDeck returns how many cards are already used, and the rest of stockSize goes to the
		// stock.
		this.stockCount = this.stockSize-index;

		for (int i = 0; i < stockCount; i++) {
			stockCards[i] = dealNextCard( -1 );
		}

		this.needsRedraw = false;

		this.highlightCard = false;
		this.autoPlay7 = false;
		this.inMenu = false;

		startNewGame(); 

		autoFinish();
	}

	private boolean handleTapAlt(int tx, int ty, boolean down) {
		if (state == 103 && down) {
			int i = hitTestColumn(tx, ty);
			if (i != -1) {
				if(cursorCol != i){
					inMenu = false;
				}
				cursorCol = i;
				this.needRedraw = true;
			}
			return true;
		}
		return false;
	}

	private int scaleFor(int baseValue) {
		// Extra spacing applies only in the alternate layouts; otherwise it is 0.
		return (this.altLayoutA || this.altLayoutB) ? baseValue : 0;
	}
	private	void saveState() {
		prevX = curX;
		prevY = curY;
		this.autoPlay7 = false;
		this.hasUndo = false;
	}
	private void drawPanelAuto(int p0, int p1, int p2, int p3) {
		if (this.altLayoutA || this.altLayoutB) {
			this.setRect(p0, p1, p2, p3);
		} else {
			this.drawPanel(p0, p1, p2, p3);
		}
	}


	private void drawCenteredLabel(String text, int y, int bodyColor, int shadowColor) {
		drawOutlinedText(text, (240 - this.measureText2(text)) / 2, y, bodyColor, shadowColor);
	}

	private void drawStatusLine2() {
		this.drawBackground();
			this.drawScoreBoard();
		this.drawDeckSlot();
		this.drawHand();
	}

	/** Double tap on the picked stock or waste card: it goes to the first slot that takes it. */
	private void autoMove2() {
		for (int row = 0; row < 2; row++) {
			for (int col = 0; col < 4; col++) {
				if (isLegalMove(col, row)) {
					placeIfValid(col, row);
					return;
				}
			}
		}
	}

	/**
	 * Select outside the foundation row: cursor 20 turns the next stock card (the whole waste goes
	 * back once the stock is through); any other place picks its card up as the source of a move.
	 */
	private void moveSelectedCard() {
		int mode = this.cursorCol;
		if (mode == 20) {
			this.inMenu = false;
			if (this.pageIndex < this.stockCount) {
				this.pageIndex++;
				this.lineCounts[0]++;
			} else {
				this.pageIndex = 0;
				this.lineCounts[0] = 0;
			}
			this.needsRedraw = true;
			return;
		}
		this.sourceSlot = mode;
		this.selecting = true;
	}

	/** True when card may lie on top: one rank lower in the other colour, or a king on an empty column. */
	private boolean fitsOnColumn(int card, int top) {
		if (top == 0) {
			return (card & 0xf) == 13;
		}
		return (top & 0x100) == 0 && (top & 0xf) == (card & 0xf) + 1 && canStackOn3(card, top);
	}

	/** Drops the picked card(s), from the waste (21) or a column, on the column under the cursor. */
	private void moveFromWaste() {
		int to = this.cursorCol;
		int from = this.sourceSlot;
		this.selecting = false;
		if (to > 11 || to == from) {
			return;
		}
		int dest = columnSize(to);
		int top = dest > 0 ? this.tableau[to][dest - 1] : 0;
		if (from == 21) {
			int card = this.pageIndex > 0 ? this.stockCards[this.pageIndex - 1] : 0;
			if (card == 0 || !fitsOnColumn(card, top)) {
				return;
			}
			this.tableau[to][dest] = card;
			for (int i = this.pageIndex - 1; i < this.stockCount - 1; i++) {
				this.stockCards[i] = this.stockCards[i + 1];
			}
			this.stockCount--;
			this.stockCards[this.stockCount] = 0;
			this.pageIndex--;
		} else if (from <= 11) {
			int size = columnSize(from);
			int start = findRunStart(from);
			while (start >= 0 && start < size && !fitsOnColumn(this.tableau[from][start], top)) {
				start++;
			}
			if (start < 0 || start >= size) {
				return;
			}
			for (int i = start; i < size; i++) {
				this.tableau[to][dest++] = this.tableau[from][i];
				this.tableau[from][i] = 0;
			}
			// The card left on top of the source is turned face up.
			if (start > 0) {
				this.tableau[from][start - 1] &= ~0x100;
			}
		} else {
			return;
		}
		layoutCards();
	}
}
