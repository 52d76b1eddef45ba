package jp.ralrerel.card;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class CardGameView extends SurfaceView implements SurfaceHolder.Callback, Runnable{

	public static GameRenderer gameEngine;
	private int elapsedMillis;
	private boolean redrawPending;
	private int offsetX;
	private int stockSize;
	private boolean boardDirty;
	private int offsetY2;
	private boolean hasTenKey;
	private boolean animating;
	private boolean backRequested;
	private float scale;
	private boolean clampToBounds;
	private int focusIndex;
	private boolean needRedraw;
	private boolean resumeNext;
	private boolean altLayout;
	private boolean blinking3;
	private boolean isFading;
	private boolean backHeld;
	private long deadlineMillis;
	private int subState;
	private int WIDTH;
	private int gameType;
	private int comboCount;
	private int frameCounter2;
	public int dropPosition;
	private boolean pendingMove;
	private boolean dealing;
	private int pointerState;
	private int boardWidth;
	private boolean dragging2;
	private int targetX;
	private boolean autoMove;
	private int targetY;
	SoundEffect animator;
	private boolean autoContinue;
	private long gameStartMillis;
	private boolean busy;
	SpriteImage backgroundImage;
	private int frameCount;
	private long endTime;
	private int sourceX;
	private boolean drawPending;
	SpriteImage spriteAtlas;
	private int sourceY;
	private int rowCount;
	private int columnCount;
	private int cellSize;
	private boolean flipping;
	private SpriteImage spriteIcon;
	private int counter;
	private int lapCount;
	private long startTime5;
	private int attemptCount;
	private int keyMask;
	private int cycleLength;
	private boolean backDown;
	private int cardWidth3;
	private int pendingCount;
	private int bounceOffset;
	private boolean fadeIn;
	private int cardHeight2;
	private boolean highlight2;
	private int cardWidth4;
	private boolean confirmed3;
	private boolean dirtyFlag;
	private int originY2;
	private String statusText;
	private long hintTimeMillis;
	private float speedFactor;
	private int baseHeight;
	public int orientation;
	private float dragScale;
	private int step;
	private int cardSpaceY;
	private GameRenderer renderer;
	private boolean cancelled;
	public int flags2;
	private int boardWidth2;
	private Card host;
	private int gridRows;
	private int camX;
	private int stockX;
	private int bonusSteps;
	private int camY;
	private int stockY;
	private int score;
	private int[] chainCounts;
	private int[] deckCounts;
	private int[][] board;
	private int state;
	private int animStep2;
	private boolean[] cardFlags;
	private int[] slotOffsets;
	private int lastAlert;
	private boolean[] cardFlipped;
	private boolean[] cardInPile;
	private long[] cardTimestamps;
	private int[] slotValues;
	private int[] savedConfig;
	private long[] timestamps;
	private TouchTracker soundPlayer;

	private int pickShuffledCard() {
		// Only indices whose deckCounts entry is still below 1 are returned, and each is marked as
		// used. Once all 52 are marked, this loop never returns.
		while (true) {
			int index = randomBelow2(52);
			cardCode(index);
			if (deckCounts[index] < 1) {
				deckCounts[index] += 1;
				return index;
			}
		}
	}

	// cards hold the rank in the low nibble and the suit in the next one
	private boolean isHigherCard(int card1, int card2) {
		int rank1 = card1 & 0xf;
		int rank2 = card2 & 0xf;
		if (rank1 > rank2) {
			return true;
		}
		// When ranks are equal the suit nibble breaks the tie. Identical cards give false.
		return rank1 == rank2 && (card1 & 0xf0) > (card2 & 0xf0);
	}

	private void endMove() {
		pendingMove = false;
		boardDirty = true;
		if (pendingCount > 0) {
			flushPendingEvents();
		}
	}

	private void handleMenuAction(int deltaRaw) {

		if (state == 103){
			handleNavigation(deltaRaw);
		}
	}

	private void releaseButton(int i) {

		if (i == 3) {
			redrawPending = false;
			clearSlot(3);
		}
	}

	private void configureLayout() {

		int type = gameType;

		setCursorType(7);
		if (type == 40) {
			WIDTH = 48;
			cardWidth4 = 80;
			originY2 = 46;
			// cardWidth3 and cardHeight2 must already be set, because the spacing is derived from
			// them.
			baseHeight = cardWidth3 + 4;
			cardSpaceY = cardHeight2 + 4;
			boardWidth2 = 4;
			gridRows = 4;
			stockX = 30;
			stockY = 92;

			stockSize = WIDTH - 16;
		} else {
			altLayout = true;
			WIDTH = 52;
			cardWidth4 = 36;
			originY2 = 102;
			baseHeight = cardWidth3 + 4;
			cardSpaceY = cardHeight2 + 4;
			boardWidth2 = 5;
			gridRows = 3;
			// Centres the stock on x = 120. For example, cardWidth3 = 30 gives 105.
			stockX = 120 - cardWidth3 / 2;
			stockY = 46;

			stockSize = WIDTH - 13;
		}
	}

	private void moveCard() {
		if (isMovable(sourceX, sourceY)) {
			board[targetY][targetX] = board[sourceY][sourceX];
			board[sourceY][sourceX] = 0;
			boardDirty = true;
			updateBoard();
			int before = chainCounts[1];
			boolean completed = checkCompleted();
			int after = chainCounts[1];
			if (before < after) {
				int gained = after - before;
				for (int i = 0; i < gained; i++) {
					// each new chain adds its running chain number to the score
					score += ++chainCounts[0];
				}
			}
			if (completed) {
				int bonus = 0;
				// The bonus grows with the step number. With bonusSteps = 3 outside game type 31
				// it is 30 * (1 + 2 + 3) = 180.
				for (int i = 1; i <= bonusSteps; i++) {
					bonus += (gameType == 31 ? 20 : 30) * i;
				}
				score += bonus;
				finishRound();
			}
		}
	}

	public void waitUntilReady() {
		int i = 0;
		while (Card.stopped) {
			i++;
			// Polls every 500 ms, so 172800 polls is about 24 hours of being stopped before the
			// game is ended. Interrupted sleeps are ignored.
			if (i > 172800){
				stopGame();
				break;
			} else {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
			}
			
		}
	}
	
	int scoreHighCard(int[] hand) {
		int pairIndex, base = 0;
		if (isSameRankFrom(hand, 2, 0)) {
            pairIndex = hand[0] & 0xf;
            if (pairIndex == 1){
            	pairIndex = 14;
            }
			base += 15 - ((hand[0] & 0xf0) >> 4);
		} else if (isSameRankFrom(hand, 2, 1)) {
            pairIndex = hand[1] & 0xf;
            if (pairIndex == 1){
            	pairIndex = 14;
            }
			base += 15 - ((hand[1] & 0xf0) >> 4);
		} else if (isSameRankFrom(hand, 2, 2)) {
            pairIndex = hand[2] & 0xf;
            if (pairIndex == 1){
            	pairIndex = 14;
            }
			base += 15 - ((hand[2] & 0xf0) >> 4);
	    }else if (isSameRankFrom(hand, 2, 3)) {
	        pairIndex = hand[3] & 0xf;
	        if (pairIndex == 1){
	        	pairIndex = 14;
	        }
			base += 15 - ((hand[3] & 0xf0) >> 4);
	    }else {
	        return 0;
	    }
	    
        // Only the first matching position (0 to 3) counts, and an ace ranks as 14. For example, a
        // match at hand[1] with rank 1 and suit nibble 2 gives (14 << 8) + 13 = 3597.
        return base + ((pairIndex & 0xf) << 8);
	}

	public boolean isInputEnabled() {
		return Card.isTablet && clampToBounds == false;
	}

	int scoreStraight(int[] hand) {
	    if (!isFlush(hand)) {
	        return 0;
	    }
		// Bits 16 and up hold the hand category (3 << 16 here), bits 8-11 a rank and bits 0-7 a
		// tiebreak. Because the lower part never reaches 65536, any higher category outranks every
		// value of a lower one.
		return maxRankNibble(hand) + 196608 + (15 - ((hand[0] & 0xf0) >> 4));
	}

	public void endTurnUpdate() {
		if (cardFlags[0]) {
			gameEngine.resetState(3);
			// In state -4 this returns early, so afterTurn does not run and keyMask is left as it
			// was.
			if (state == -4) {
				return;
			}
			finishTurn();
		}
		afterTurn();
		keyMask = 0;
		resumeNext = state != -4 && autoContinue;
	}

	public boolean isIdleState() {
		// State -4 always counts as idle. Other states count only when not animating and in state
		// -10399 or 0.
		if (state != -4) {
			if (animating) {
				return false;
			}
			if (state != -10399 && state != 0) {
				return false;
			}
		}
		return true;
	}

	public void stopEffects() {
		if (animator != null) {
			animator.pause();
		}
		pauseGame();
	}

	int scoreThreeOfKind(int[] hand) {
		int pairIndex;
		if (isSameRank(hand,4)) {
            pairIndex = hand[0] & 0xf;
		} else {
            if (isSameRankFrom(hand, 4, 1)) {
                pairIndex = hand[1] & 0xf;
            }else {
                return 0;
            }                
        }    
        if (pairIndex == 1){
        	pairIndex = 14;
        }
        int pairVal = ((pairIndex & 0xf) << 8) ;
        
        return pairVal + 393216;
	}

	int scoreFullHouse(int[] hand) {
		int rank;
		if (isSameRank(hand, 3)) {
			if (!isSameRankFrom(hand, 2, 3)) {
				return 0;
			}
			rank = hand[0] & 0xf;
		} else {
			if (!isSameRank(hand, 2) || !isSameRankFrom(hand, 3, 2)) {
				return 0;
			}
			rank = hand[2] & 0xf;
		}
		if (rank == 1) {
			rank = 14;
		}
		return ((rank & 0xf) << 8) + 327680;
	}

	public void startVibration(boolean isStop) {

		if (comboCount > 0 && isStop == true){
			// Integer volume: a comboCount of 3 gives 22.
			animator.setVolume(comboCount*15/2);
			animator.play();			
		}else {
			if (animator != null)
				animator.pause();
		}
	}

	// ranks a sorted five-card hand, -1 when nothing matches
	int evaluateHand(int[] hand) {
		// The checks below read fixed positions, so they only give meaningful results after this
		// sort. The first non-zero check wins, so a hand matching several is reported as the
		// earliest one listed.
		sortHand(hand, 5);
		if (scoreRoyalFlush(hand) != 0) {
			return 8;
		}
		if (scoreStraightFlush(hand) != 0) {
			return 7;
		}
		if (scoreThreeOfKind(hand) != 0) {
			return 6;
		}
		if (scoreFullHouse(hand) != 0) {
			return 5;
		}
		if (scoreStraight(hand) != 0) {
			return 3;
		}
		if (scoreStraight2(hand) != 0) {
			return 4;
		}
		if (scoreTwoPair(hand) != 0) {
			return 2;
		}
		if (scorePair(hand) != 0) {
			return 1;
		}
		if (scoreHighCard(hand) != 0) {
			return 0;
		}
		return -1;
	}

	public void finishTurn() {
		clearSlot(0);
		startTimer(0);
		clearSlot(1);
		startTimer(1);
		if (state >= 100 && gameType == 71){
			clearSlot(4);
			startTimer(4);
		}
		if ((state == 103 || state == 106) ){
			// States 103 and 106 add 10000 ms per finished turn.
			elapsedMillis += 10000;
		}
		startVibration(true);
	}

	int scoreTwoPair(int[] hand) {
		int lowPair;
		if (isSameRankFrom(hand, 3, 0)) {
            lowPair = hand[0] & 0xf;
		}else if (isSameRankFrom(hand, 3, 1)) {
            lowPair = hand[1] & 0xf;
        }else if (isSameRankFrom(hand, 3, 2)) {
            lowPair = hand[2] & 0xf;
        } else {
            return 0;
        }
        if (lowPair == 1){
        	lowPair = 14;
        }
        return ((lowPair & 0xf) << 8) + 131072;
	}

	public void saveScroll(int even, int deltaRaw) {
		dealing = false;
		switch (even) {
		case 2:
			tick(deltaRaw);
			break;
		case 1:
			if (confirmed3 == true) {
				confirmed3 = false;
				showMessage("", 0);
			}
			break;
		case 0:
			dealing = true;
			attemptCount = 0;
			lapCount = deltaRaw;
			handleInput2(deltaRaw);
			break;
		case 3:
			dealing = true;
			break;
		}
		// Only cases 0 and 3 redraw immediately.
		if (dealing) {
			drawState();
			needRedraw = false;
		}
	}

	int scorePair(int[] hand) {
		int bestScore = 0;
		if (isSameRankFrom(hand, 2, 0) && isSameRankFrom(hand, 2, 2)) {
                int pairVal = hand[2] & 0xf;
                if (pairVal == 1){
                	pairVal = 14;
                }
                int pairHigh = (pairVal & 0xf) << 4;
                pairVal = hand[0] & 0xf;
                if (pairVal == 1){
                	pairVal = 14;
                }
				pairHigh += (pairVal& 0xf) << 8;
                // Two ranks are packed, the earlier pair's rank in bits 8-11 and the later one's
                // in bits 4-7. For example, aces at 0-1 and kings at 2-3 with suit nibble 1 on
                // hand[2] gives 65536 + (14 << 8) + (13 << 4) + 14 = 69344.
                bestScore = 65536 + pairHigh + (15 - ((hand[2] & 0xf0) >> 4));

		}else if (isSameRankFrom(hand, 2, 0) && isSameRankFrom(hand, 2, 3)) {
				int pairVal = hand[3] & 0xf;
				if (pairVal == 1){
					pairVal = 14;
				}
		        int pairHigh = (pairVal & 0xf) << 4;
				pairVal = hand[0] & 0xf;
				if (pairVal == 1){
					pairVal = 14;
				}
        		pairHigh += (pairVal& 0xf) << 8;
                bestScore = 65536 + pairHigh + (15 - ((hand[3] & 0xf0) >> 4));
		}else if (isSameRankFrom(hand, 2, 1) && isSameRankFrom(hand, 2, 3)) {
				int pairVal = hand[3] & 0xf;
				if (pairVal == 1){
					pairVal = 14;
				}
		        int pairHigh = (pairVal & 0xf) << 4;
				pairVal = hand[1] & 0xf;
				if (pairVal == 1){
					pairVal = 14;
				}
        		pairHigh += (pairVal& 0xf) << 8;
                bestScore = 65536 + pairHigh + (15 - ((hand[3] & 0xf0) >> 4));
		}
		return bestScore;
	}

	public void setPlayerName(int even, String name){
		if (even == 2 || even == 1){
			statusText = name;
			// A non-empty name moves to state 8. An empty one moves to state 10 and restarts
			// bounceOffset.
			if (!"".equals(name))
				state = 8;
			else {
				state = 10;
				bounceOffset = 0;
			}
			drawState();
		}
	}

	void resetTimer() {
		int nextCount = counter + 1;
		boolean toDisplay;
		
		// Only calls 2, 6, 10 and so on may show an interstitial, and they must also be at least
		// 600000 ms after the last shown one. An early return skips the increment below, so the
		// same count is tried again on the next call.
		if (nextCount == 2 || (nextCount - 2) % 4 == 0) {
			Log.i("MyTrace", "System.currentTimeMillis() - andInterTimePrev = " + (System.currentTimeMillis() - startTime5));
			if (System.currentTimeMillis() - startTime5 < 600000L) {
				return;
			}
			startTime5 = System.currentTimeMillis();
			toDisplay = true;
		} else {
			toDisplay = false;
		}

		if (toDisplay) {
			host.requestInterstitial();
			renderer.lock();
			fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
			renderer.unlock();

			// This blocks the calling thread, polling every 30 ms, until the host clears the flag.
			while (Card.interstitialShowing == true){
				sleepQuietly(30);
			}
		}

		counter = counter + 1;
		Log.i("MyTrace", "adInterCnt = " + counter + " todisp = " + toDisplay);
	}

	public void playSound(int key) {
		int direction = translateKey(key);
		hintTimeMillis = 0;
		if (direction == -1)
			return;
		// Each direction owns one bit of keyMask. An untranslatable key (-1) is ignored.
		keyMask |= 1 << direction;
		cardFlipped[direction] = true;

	}

	public void releaseKey(int key) {
		int direction = translateKey(key);
		if (direction == -1)
			return;
		keyMask &= ~(1 << direction);

		cardInPile[direction] = true;
	}

	public void startCooldown() {

		autoMove = true;
		// The deadline lies boardWidth hours ahead. In state -4 a negative hour count is stored
		// instead of a time.
		if (state != -4)
			timestamps[dropPosition] = System.currentTimeMillis()
					+ boardWidth * 3600000L;
		else
			timestamps[dropPosition] = boardWidth * -3600000L;

		// Slot 0 also turns off ads and records flag 0x10, which saveConfig then persists.
		if (dropPosition == 0) {
			flags2 |= 0x10;
			host.setAdsDisabled(true);
		}
		saveConfig();
	}

	public void moveSelection(int key) {

		playSound(key);
		armKeyRepeat(key);

	}

	public void armKeyRepeat(int key) {
		int direction = translateKey(key);
		// Repeat is armed 100 ms after the press.
		cardTimestamps[direction] = System.currentTimeMillis() + 100;
	}

	int scoreRoyalFlush(int[] hand) {
	    if (isFlush(hand) && isStraight(hand)) {
	        if ((hand[0] & 0x0f) == 1 && (hand[4] & 0x0f) == 13) {
	            int suitBonus = 15 - ((hand[0] & 0xf0) >> 4);
	            return suitBonus + 524288;
	        }
	    }
	    return 0;
	}

	public void setCard(Card card) {
		host = card;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
			backDown = true;
		if (keyCode == KeyEvent.KEYCODE_MENU)
			fadeIn = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			highlight2 = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			dirtyFlag = true;
		if ((state == -10399 || state == 0)
				&& (event.getSource() & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
				&& (event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
				&& keyCode == KeyEvent.KEYCODE_BACK && !animating) {
			backRequested = true;
		}
		// cycleLength holds the key last pressed and is reset to -1 in onKeyUp, so auto-repeated
		// downs of a held key are ignored.
		if (!backRequested && cycleLength != keyCode){
			if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD 
				|| (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) 
			{
				Log.i("MyTrace", "onKeyDown by Joystick key=" + keyCode+ ",isPrevFire="+isFading);
				if (keyCode == KeyEvent.KEYCODE_BACK)
					backHeld = true;
				if (backHeld && keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				// A gamepad DPAD_CENTER is swallowed unless the previous gamepad key was mapped to
				// BUTTON_B.
				if (!isFading && keyCode == KeyEvent.KEYCODE_DPAD_CENTER
						&& (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
					return true;
				}
	
				// Gamepad BACK and gamepad DPAD_CENTER are both treated as BUTTON_B from here on,
				// matching onKeyUp.
				if (keyCode == KeyEvent.KEYCODE_BACK || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)){
					keyCode = KeyEvent.KEYCODE_BUTTON_B;
				}
				switch (keyCode) {
				case KeyEvent.KEYCODE_BUTTON_A:
				case KeyEvent.KEYCODE_BUTTON_B:
				case KeyEvent.KEYCODE_BUTTON_X:
				case KeyEvent.KEYCODE_BUTTON_Y:
					blinking3 = true;
				default:
					break;
				}
	
				isFading = keyCode == KeyEvent.KEYCODE_BUTTON_B;
	
				// once a gamepad button was seen, only buttons, d-pad and shoulder keys pass
				if (blinking3 && keyCode != KeyEvent.KEYCODE_BUTTON_A
						&& keyCode != KeyEvent.KEYCODE_BUTTON_B
						&& keyCode != KeyEvent.KEYCODE_BUTTON_X
						&& keyCode != KeyEvent.KEYCODE_BUTTON_Y) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_DPAD_DOWN:
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_RIGHT:
					case KeyEvent.KEYCODE_BUTTON_L1:
					case KeyEvent.KEYCODE_BUTTON_R1:
					case KeyEvent.KEYCODE_BUTTON_L2:
					case KeyEvent.KEYCODE_BUTTON_R2:
					case KeyEvent.KEYCODE_BUTTON_THUMBL:
					case KeyEvent.KEYCODE_BUTTON_THUMBR:
						break;
					default:
						return true;
					}
				}
			}
			cycleLength = keyCode;
			playSound(mapKeyCode(keyCode));
		}
		// BACK and MENU are always consumed. Other keys still reach the default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU)
			return super.onKeyDown(keyCode, event);

		return true;

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
			backDown = false;
		if (keyCode == KeyEvent.KEYCODE_MENU)
			fadeIn = false;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			highlight2 = false;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			dirtyFlag = false;
		}
		cycleLength = -1;
		if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD 
			|| (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) 
		{
			Log.i("MyTrace", "onKeyUp by Joystick key=" + keyCode);
			if (keyCode == KeyEvent.KEYCODE_BACK)
				backHeld = false;
			if (keyCode == KeyEvent.KEYCODE_BACK || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)){
				keyCode = KeyEvent.KEYCODE_BUTTON_B;
			}
			releaseKey(mapKeyCode(keyCode));
		}
		focusIndex = -1;
		frameCounter2 = -1;
		if (keyCode == KeyEvent.KEYCODE_BACK)
			keyMask = 0;
		
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// While a reward ad is showing, or when any non-UP event arrives during dragging2, the
		// touch is consumed to show the reward ad instead of reaching the board.
		if ((event.getAction() != MotionEvent.ACTION_UP && dragging2)
				|| host.rewardShowing) {
			dragging2 = false;
			stopEffects();
			host.displayRewardAd();
			return true;
		}
		if (gameEngine == null) {
			return true;
		}
		if (deadlineMillis != 0) {
			deadlineMillis = System.currentTimeMillis();
		}
		float[] tracks = new float[4];
		float[] pointerY = new float[4];
		int action = event.getAction();
		tracks[0] = event.getX();
		pointerY[0] = event.getY();
		int pointerCount;
		int pointerIndex;
		if (animStep2 >= 5) {
			// Action 3 from the tracker ends handling before any coordinate conversion.
			action = soundPlayer.update(event);
			if (action == 3)
				return true;
			pointerCount = soundPlayer.getPointerCount();
			pointerIndex = soundPlayer.findSlot();
			soundPlayer.fillCoordinates(tracks, pointerY);
		} else {
			pointerCount = 1;
			pointerIndex = 0;
		}
		// convert screen coordinates to board coordinates
		for (int i = 0; i < pointerCount; i++) {
			// Example: x = 300, camX = 20, offsetX = 10 and scale = 2 give (300 - 20 - 20) / 2 =
			// 130.
			tracks[i] = (tracks[i] - camX - offsetX * scale) / scale;
			pointerY[i] = (pointerY[i] - camY - offsetY2 * scale) / scale - 2.0F;
			if (state != -10340) {
				tracks[i] = computeSlideOffset((int) tracks[i]);
				pointerY[i] = computeOffset((int) pointerY[i]);
			}
		}
		int waitCount = 0;
		while (gameEngine.isLocked()) {
			sleepQuietly(5);
			// After about 180 polls of 5 ms the lock is forced open on each further pass, so a
			// stuck lock cannot hang touch handling.
			if (waitCount++ > 180) {
				Log.i("MyTrace", "Force unlock!!!");
				gameEngine.unlock();
			}
		}
		int retryCount = 0;
		while (!applyTouchPoints(action, pointerIndex, pointerCount,
				tracks, pointerY)) {
			sleepQuietly(25);
			// applyTouchPoints is called at most four times, 25 ms apart, and after that the event
			// is dropped.
			if (retryCount++ > 2) {
				break;
			}
		}
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		speedFactor = event.getX();
		dragScale = event.getY();
		int d = 0;
		long currTime;
		switch (event.getAction())
		{
		case MotionEvent.ACTION_MOVE:
			// The dominant axis decides: x gives 5 or 4, y gives 3 or 2. With no motion d stays 0.
			if ((speedFactor > 0 ? speedFactor : -speedFactor) > (dragScale > 0 ? dragScale
							: -dragScale)) {
				if (speedFactor > 0) {
					d = 5;
				} else if (speedFactor < -0) {
					d = 4;
				}
			} else {
				if (dragScale > 0) {
					d = 3;
				} else if (dragScale < -0) {
					d = 2;
				}
			}

			currTime = System.currentTimeMillis();
			int span;
			if (d == lastAlert) {
				// Repeating a direction uses the time since the last move. Span is clamped at 25
				// ms, so the step is 5 at 25 ms, 3 at 50 ms and 2 at 100 ms. A new direction
				// counts as 1000 ms and gives a step of 1.
				span = (int) (currTime - endTime);
			} else {
				span = 1000;
			}
			if (span <= 25){
				span = 25;
			}
			span = 100 / span + 1;
			if (onPointerMove(d, speedFactor, dragScale, span)) {
				lastAlert = d;
				endTime = currTime;
			} else {
				endTime = currTime;
				// When onPointerMove declines, a selection move happens at most once per 100 ms.
				if (currTime - gameStartMillis > 100) {
					moveSelection(d);
					lastAlert = d;
					gameStartMillis = currTime;
				}
			}
			break;

		case MotionEvent.ACTION_DOWN:
			cancelled = true;
			playSound(1);
			break;
		case MotionEvent.ACTION_UP:
			cancelled = false;
			releaseKey(1);
			break;
		}

		return true;
	}

	// highest rank in the hand shifted into bits 8-11, ace counted as 14
	int maxRankNibble(int[] hand) {
		int best = 0;
		for (int i = 0; i < 5; i++) {
			int rank = hand[i] & 0xf;
			if (rank == 1) {
				rank = 14;
			}
			if (best < (rank & 0xf) << 8) {
				best = (rank & 0xf) << 8;
			}
		}
		return best;
	}

	/** Re-applies the layout flags that flags2 selects, for the current orientation and view size. */
	private void updateLayout() {
		applyOrientation(orientation, (int) viewWidth, (int) viewHeight);
	}

	public int detectOrientation() {
		loadConfig();
		int previous = orientation;
		Configuration configuration = getResources().getConfiguration();
		boolean firstTime = orientation == 0;
		if (configuration.keyboard == Configuration.KEYBOARD_QWERTY && !Card.isEmulator
				|| KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BUTTON_START)) {
			// Orientation is set only while it is still 0, so the first value detected sticks for
			// later calls.
			if (orientation == 0) {
				Log.i("MyTrace", "Orient: ORIENT_YOKO (Key)");
				orientation = 1;
			}
		} else if (configuration.keyboard == Configuration.KEYBOARD_12KEY) {
			hasTenKey = true;
			if (orientation == 0) {
				orientation = 2;
				if (configuration.navigation == Configuration.NAVIGATION_DPAD) {
					flags2 |= 0x200;
					orientation = 2;
				}
				Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (10-Key)");
			}
		} else if (orientation == 0) {
			orientation = 2;
			Log.i("MyTrace", "Orient: ANDROID_SCREEN_MUKI (Default)");
		}
		if (previous == 0 && (orientation == 2 || orientation == 6)) {
			flags2 |= 0x100;
		}
		if ((flags2 & 0x200) != 0 && !hasTenKey) {
			flags2 &= ~0x200;
		}
		// When 0x100 is set, 0x200 is always dropped, even on a ten-key device.
		if ((flags2 & 0x100) != 0) {
			flags2 &= ~0x200;
		}
		updateLayout();
		if (firstTime) {
			initLayout();
		}
		// Bits are only ORed in here: flags2 bits 5-11 and the orientation from bit 16. Bits
		// already in savedConfig[0] are never cleared by this method.
		savedConfig[0] = savedConfig[0] | (flags2 & 0xfe0) | orientation << 16;
		Log.i("MyTrace",
				"andConfigSts = " + flags2 + " andConfigOrient = " + orientation + " conteConfigOrient[0] = " + savedConfig[0]);
		saveConfig();
		return orientation;
	}

	/**
	 * Counts in chainCounts[1] the cards already in place on the 4 x 13 board: from the left end of
	 * each row, a 2 and then its suit upward. True once every row runs from 2 to the king.
	 */
	private boolean checkCompleted() {
		int placed = 0;
		boolean complete = true;
		for (int row = 0; row < 4; row++) {
			int run = 0;
			while (run < 12 && board[row][run] != 0
					&& (run == 0 ? (board[row][0] & 0xf) == 2 : board[row][run] == board[row][run - 1] + 1)) {
				run++;
			}
			placed += run;
			if (run < 12) {
				complete = false;
			}
		}
		chainCounts[1] = placed;
		return complete;
	}

	/** The finished turn shows on the next redraw. */
	private void afterTurn() {
		needRedraw = true;
	}

	/**
	 * Hands one touch event to the pointer handlers: a press to onTouchDown, a lift to onTouchUp
	 * and a move to handleTouchMove for every pointer held. Returns false while the game thread is
	 * drawing a frame, so the caller tries again a little later.
	 */
	private boolean applyTouchPoints(int action, int pointer, int count, float[] xs, float[] ys) {
		if (gameEngine.isInFrame()) {
			return false;
		}
		synchronized (LockHolder.lock) {
			int x = (int) xs[pointer];
			int y = (int) ys[pointer];
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				onTouchDown(x, y, pointer);
				break;
			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < count; i++) {
					handleTouchMove((int) xs[i], (int) ys[i], i);
				}
				break;
			default:
				onTouchUp(x, y, pointer);
				break;
			}
		}
		return true;
	}
}
