package jp.ralrerel.card;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class AppHolder extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static GameRenderer gameEngine;
    private int panelHeight;
    private int currentScene;
    private boolean flagged;
    private int originX;
    private int boardLeft;
    private int originY;
    private int boardTop;
    private boolean roundEnded;
    private int cardFaceWidth;
    private int screenHeight;
    private int columnSpacing;
    private boolean layoutReady;
    private int cardFaceHeight;
    private boolean dragging3;
    private boolean gameOver3;
    private boolean highlight;
    private int columnCount;
    private int colCount;
    private boolean messageVisible;
    private boolean menuOpen;
    private int narrowCardWidth;
    private int bottomMargin;
    private boolean dragOut;
    private boolean pendingRedraw;
    private int foundationX;
    private long deadlineMillis;
    private int foundationY;
    private int foundationStep;
    private int selectedIndex;
    private boolean touchActive;
    private int gameType;
    private int bonusCount;
    private boolean dealing;
    private long lastTickMillis;
    private int cursorCol;
    private int selectedCol;
    private int selectedRow;
    private int animFrame;
    SpriteImage backgroundImage2;
    private boolean blinkOn;
    SpriteImage backgroundImage3;
    SpriteImage boardSprite;
    private boolean dragActive;
    SpriteImage backButtonImage;
    private boolean dirty4;
    SpriteImage bgImage;
    private int movingCard;
    private boolean gameCleared;
    private int currentColumn;
    private boolean autoMode;
    private boolean hintVisible;
    private boolean showCursor;
    SpriteImage iconImage;
    private int cursorX;
    private int cursorY;
    private int touchX;
    private int touchY;
    private boolean touchDown;
    private SpriteImage cardImage;
    private int menuIndex;
    private int keyCode;
    private int hitColumn;
    private int frameCount;
    private int boardHeight2;
    private int discardCount;
    private boolean running;
    private int pageIndex;
    private int moveCount;
    private int menuCursor;
    private int menuCount;
    private boolean menuDirty;
    private SpriteImage menuImage;
    private long menuTimestamp;
    private int messageTimer;
    private int stockCount;
    private boolean autoPlay7;
    private boolean autoPlay8X;
    private boolean needLayout;
    private int cardHeight2;
    private boolean armed;
    private int originY2;
    private boolean dragging5;
    public int orientation;
    private float scale;
    private int step;
    private boolean canScroll;
    private long frameStartMillis;
    private GameRenderer renderer;
    private boolean hasDiscard;
    public int flags2;
    private boolean isFinished;
    private String statusText;
    private int deckIndex;
    private int stockX;
    private int cardsLeft;
    private boolean highlightCard;
    private boolean consumed;
    private int stockY;
    private int scoreTotal;
    private int scrollOffset;
    private boolean scrollLocked;
    int[][] cardTable;
    private int[] columnHeights;
    private int[][] cellGrid;
    private int[] cardCounts;
    private int[] cellOwners;
    private int[] cellFlags2;
    SpriteImage backBuffer;
    SpriteImage overlayImage;
    private int[] counters;
    private int[] deckCounts;
    private int[][] tableau;
    private int[] foundationTops;
    private int[][] handCards;
    private boolean[][] faceDown;
    private int[][] cellFlags3Grid;
    final String[][] labels2;
    private int state;
    private int[] slotValues;
    private boolean[] enabledFlags;
    private int[] anchorX;
    private int[] anchorY;
    private int[] scores;
    private int[] bonusValues;
    private int[] buttonY2;
    private int[] buttonWidths;
    private int[] buttonHeights;
    private int[] buttonStates;
    private int[] buttonIds;
    private String[] cardNames2;
    private String[] labels3;
    private SurfaceHolder surfaceHolder;

    private int dealCards4() {
        for (int i = 0; i < 52; i++) {
            this.deckCounts[i] = 0;
        }
        this.discardCount = 0;
        for (int i = 0; i <= 13; i++) {
            this.cellFlags3Grid[0][i] = 0;
            this.cellFlags3Grid[1][i] = 0;
        }
        for (int col = 0; col < this.columnCount; col++) {
            for (int row = 0; row < this.colCount; row++) {
                this.tableau[col][row] = 0;
            }
        }
        int dealt = 0;
        for (int row = 6; row >= 0; row--) {
            for (int col = 0; col < this.columnCount; col++) {
                int cardIndex = -1;
                // Rows are dealt bottom-up, so row+1 is already filled here, and the row < 6 bound
                // keeps row+1 inside the seven dealt rows. The lower limit is gameType-78+3: type
                // 78 chains rows 3-5, type 79 rows 4-5 and type 80 only row 5.
                if (row >= (this.gameType - 78) + 3 && row < 6) {
                    // prefer the next rank after the card dealt below, if it is still free
                    int below = this.tableau[col][row + 1] & -257;
                    if ((below & 15) != 13) {
                        int next = below + 1;
                        cardIndex = cardIndexOf(next);
                        // A deck count of 1 or more means that card is already out, so the chained
                        // pick is dropped.
                        if (this.deckCounts[cardIndex] >= 1) {
                            cardIndex = -1;
                        }
                    }
                }
                if (cardIndex == -1) {
                    cardIndex = pickRandomCard(-1);
                }
                int cardCode = cardCode(cardIndex);
                this.deckCounts[cardIndex]++;
                int[] column = this.tableau[col];
                column[row] = cardCode;
                dealt++;
                // depending on the game type, the first rows of the first four columns get bit 0x100
                int type = this.gameType;
                // Type 78 flags rows 0-1, type 79 rows 0-2 and type 80 rows 0-3. Other types flag
                // nothing.
                if (type == 78) {
                    if (col <= 3 && row <= 1) {
                        column[row] = cardCode | 256;
                    }
                } else if (type == 79) {
                    if (col <= 3 && row <= 2) {
                        column[row] = cardCode | 256;
                    }
                } else if (type == 80 && col <= 3 && row <= 3) {
                    column[row] = cardCode | 256;
                }
            }
        }
        // Every column gets seven cards, so the result is always 7 × columnCount.
        return dealt;
    }

    private void showAnswerBubble(int x, int y, int choice) {
        String str = choice == 0 ? "はい" : "いいえ";
        int index = this.bonusCount;
        // Each call fills the next slot at bonusCount, 4 px up and left of (x, y). The button
        // arrays must have room for it.
        this.bonusValues[index] = x - 4;
        this.buttonY2[index] = y - 4;
        this.cardNames2[index] = str;
        this.labels3[index] = null;
        this.buttonWidths[index] = gameEngine.stringWidth(str) + 8 + scaledSize(8);
        this.buttonIds[index] = gameEngine.getFontSize();
        this.buttonHeights[index] = this.buttonIds[index] + 4 + scaledSize(4);
        this.buttonStates[index] = choice;
        // the answer matching autoMode gets a yellow double frame
        if ((this.autoMode && choice == 0) || (!this.autoMode && choice == 1)) {
            int rgb = Color.rgb(255, 255, 0);
            // The two frames sit 1 and 2 px outside the button box.
            drawCardAt(x - 5, y - 5, this.buttonWidths[index] + 1, this.buttonHeights[index] + 1, rgb);
            drawCardAt(x - 6, y - 6, this.buttonWidths[index] + 3, this.buttonHeights[index] + 3, rgb);
        }
        this.bonusCount++;
        // The entry is drawn highlighted when the button under anchor 0 is this one.
        drawEntry(choice, findButtonAt(this.anchorX[0], this.anchorY[0], false) == choice);
    }

    private boolean onTapRelease(int x, int y, boolean active) {
        // A release while inactive or outside state 103 is left unhandled. In state 103 it counts
        // as handled even when enabledFlags[0] is false.
        if (!active || this.state != 103) {
            return false;
        }
        if (this.enabledFlags[0]) {
            dispatchTouch(x, y, active);
            if (this.hitColumn != -1) {
                this.showCursor = true;
            }
        }
        return true;
    }

    private boolean autoFinish() {
        // With no cards left there is nothing to finish, and nothing is drawn.
        if (this.cardsLeft == 0) {
            return false;
        }
        this.autoPlay7 = false;
        this.renderer.beginFrame();
        drawScreen4();
        this.renderer.endFrame();
        sleepQuietly(120);
        // rank is set once, outside the loop, so each pass takes the lowest of the hand ranks and
        // the previous target, then adds one. For example, a lowest hand rank of 3 gives a target
        // of 4.
        int rank = 14;
        boolean movedAny = false;
        boolean moved;
        do {
            for (int i = 0; i < 8; i++) {
                int card = this.handCards[i / 4][i % 4];
                if ((card & 15) < rank) {
                    rank = card & 15;
                }
            }
            rank++;
            int column = 0;
            // Only the first column whose last card has the target rank is tried in this pass.
            while (true) {
                if (column >= this.columnCount) {
                    moved = false;
                    break;
                }
                int lastCard = lastCardValue(column);
                if ((lastCard & 15) != rank) {
                    column++;
                    continue;
                }
                this.movingCard = lastCard;
                this.currentColumn = column;
                moved = tryMoveToHand();
                refreshCounts();
                break;
            }
            if (findEmptyRow(0) != -1) {
                for (int col = 0; col < this.columnCount; col++) {
                    int card = this.tableau[col][20];
                    if ((card & 15) == rank) {
                        // The break leaves only the slot loop, so more than one column can give up
                        // a card in one pass. Empty cells (0) never match, since the target is at
                        // least 1.
                        for (int slot = 0; slot < 8; slot++) {
                            if (canPlaceOnCard(this.handCards[slot / 4][slot % 4], card)) {
                                this.handCards[slot / 4][slot % 4] = card;
                                this.cardsLeft--;
                                this.tableau[col][20] = 0;
                                refreshCounts();
                                moved = true;
                                break;
                            }
                        }
                    }
                }
            }
            // Rows 21 and 22 are drawn from only when both findEmptyRow(0) and findEmptyRow(10)
            // report a free row.
            if (findEmptyRow(0) != -1 && findEmptyRow(10) != -1) {
                for (int col = 0; col < this.columnCount; col++) {
                    int card = this.tableau[col][21];
                    if ((card & 15) == rank) {
                        for (int slot = 0; slot < 8; slot++) {
                            if (canPlaceOnCard(this.handCards[slot / 4][slot % 4], card)) {
                                this.handCards[slot / 4][slot % 4] = card;
                                this.cardsLeft--;
                                this.tableau[col][21] = 0;
                                refreshCounts();
                                moved = true;
                                break;
                            }
                        }
                    }
                }
                for (int col = 0; col < this.columnCount; col++) {
                    int card = this.tableau[col][22];
                    if ((card & 15) == rank) {
                        for (int slot = 0; slot < 8; slot++) {
                            if (canPlaceOnCard(this.handCards[slot / 4][slot % 4], card)) {
                                this.handCards[slot / 4][slot % 4] = card;
                                this.cardsLeft--;
                                this.tableau[col][22] = 0;
                                refreshCounts();
                                moved = true;
                                break;
                            }
                        }
                    }
                }
            }
            // Each step is shown with a 120 ms pause; the redraw is skipped once no cards remain.
            if (moved && this.cardsLeft > 0) {
                this.renderer.beginFrame();
                drawScreen4();
                this.renderer.endFrame();
                sleepQuietly(120);
            }
            if (moved) {
                movedAny = true;
            }
        } while (moved);
        if (this.cardsLeft == 0) {
            this.dealing = false;
            finishRound();
        } else {
            playUntilDone();
        }
        return movedAny;
    }

    private void drawHelpBanner() {
        // Nothing is shown while deadlineMillis is 0.
        if (this.deadlineMillis != 0L) {
            int fontSize = gameEngine.getFontSize();
            gameEngine.setFontSize(12);
            String modeText = getModeText(this.dragOut);
            int width = measureText2(modeText) + 36;
            // The extra 36 leaves 18 px on either side of the text, and the box is centred on a
            // 240 px width: a 120 px text gives width 156 at x 42.
            int x = (240 - width) / 2;
            drawSprite(x, 108, width, 24, Color.rgb(51, 51, 51));
            fillRect(x, 108, width, 24, Color.rgb(255, 255, 0));
            drawTextColored(modeText, x + 18, 114, Color.rgb(255, 255, 255));
            // The caller's font size is restored after drawing.
            gameEngine.setFontSize(fontSize);
        }
    }

    private void drawBackground() {
        this.renderer.drawImage(this.backBuffer, 0, 0);
    }

    private void drawScoreBoard() {
        int y = 4;
        // Four suit rows 18 px apart start at y 4, 22, 40 and 58. Thirteen ranks 13 px apart from
        // x 50 put the king at 206.
        for (int suit = 0; suit < 4; suit++) {
            drawGradientBar(24, y, 194, 18);
            this.renderer.drawRegion(this.iconImage, 28, y + 1, 0, suit * 15, 15, 15);
            int x = 50;
            for (int rank = 0; rank < 13; rank++) {
                int rgb = Color.rgb(255, 255, 255);
                boolean selected = this.selectedCol == rank && this.selectedRow == suit;
                boolean hidden = this.faceDown[suit][rank];
                String str = "";
                int offset = 0;
                // The selected cell shows its rank even when face down, drawn in grey.
                if (!hidden || selected) {
                    int number = rank + 1;
                    if (number == 1) {
                        str = "A";
                    } else if (number == 10) {
                        str = "10";
                        // "10" is two characters, so it shifts 3 px left to stay in its 13 px
                        // cell.
                        offset = -3;
                    } else if (number == 11) {
                        str = "J";
                    } else if (number == 12) {
                        str = "Q";
                    } else if (number == 13) {
                        str = "K";
                    } else {
                        str = "" + number;
                    }
                    // a card code holds the rank in bits 0-3 and the suit (from 1) in bits 4-7
                    int current = this.counters[this.cursorCol];
                    if (number == (current & 15) && suit + 1 == (current & 240) >> 4) {
                        rgb = Color.rgb(255, 255, 0);
                    }
                }
                if (selected) {
                    drawTextAt(str, offset + x, y + 4, Color.rgb(170, 170, 170));
                } else {
                    drawOutlinedText(str, x + offset, y + 4, rgb, Color.rgb(0, 0, 0));
                }
                x += 13;
            }
            y += 18;
        }
        fillRect(20, 80, 60, 18, Color.rgb(0, 68, 0));
        fillRect(84, 80, 70, 18, Color.rgb(0, 68, 0));
        fillRect(158, 80, 60, 18, Color.rgb(0, 68, 0));
        drawOutlinedText("移動：" + formatCounter(this.counters[15], 2), 27, 83, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        drawOutlinedText("得点：" + formatCounter(this.scoreTotal, 4), 89, 83, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
        // counters[16] is shown plus one, so the first attempt reads 1.
        drawOutlinedText("挑戦：" + formatCounter(this.counters[16] + 1, 2), 165, 83, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
    }

    private void drawGameScreen() {
        if (this.autoPlay7) {
            // Only the 110×26 area at (130, 214) is restored from the back buffer before the
            // cursor and timer are redrawn. Clearing the flag makes the next call draw in full.
            this.renderer.drawRegion(this.backBuffer, 130, 214, 130, 214, 110, 26);
            drawCursor();
            drawTimer2();
            this.autoPlay7 = false;
            return;
        }
        drawBackground();
        drawFoundationPiles();
        drawSlots();
        drawStack();
        drawCursor();
        drawTimer2();
        // Remaining stock is stockCount - pageIndex: 24 cards with 10 turned shows 14 of 24.
        drawOutlinedText("山残" + formatCounter(this.stockCount - this.pageIndex, 2) + "/" + formatCounter(this.stockCount, 2), 68, (this.stockY + this.cardHeight2) - 14, Color.rgb(226, 255, 162), Color.rgb(0, 0, 0));
    }

    private void showHelpText6() {
        showRules("[目標]\n場札（画面上側の札）を全てなくす。\n\n[ルール]\n場札は手札（画面下側の札）にスート\n関係なく数上がり・下がりとなるように\n移動可能です。\n\n移動できなくなった場合は、手札を\nメクることが可能です。\n\n", "イージーはジョーカーが登場し、オール\nマイティとして使用可能なモードです。\n\nオープンは場札が全て開いており、\n先読みしやすく戦略性が高いモードです。\n");
    }

    private void showDialog(String str, int x, int y) {
        this.dragging3 = true;
        if (!this.gameOver3) {
            drawMenuItem(2, "終了");
            drawButtons();
        }
        int lines = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '\n') {
                lines++;
            }
        }
        int left = (240 - measureText2(str)) / 2 - 12;
        this.boardLeft = left;
        this.boardTop = 142;
        // left is the text's centred x less 12 px, and the width mirrors it on both sides: a 160
        // px text gives left 28 and width 184.
        this.cardFaceWidth = 240 - (left * 2);
        // Each line takes 16 px, plus 14 px of padding: a two-line text (one '\n') gives 46.
        this.cardFaceHeight = ((lines + 1) * 16) + 14;
        drawVerticalLines(left, 142, this.cardFaceWidth, this.cardFaceHeight);
        drawCenteredColored(str, 150, Color.rgb(255, 255, 255));
    }

    private void drawColumn(int column, boolean topOnly, int count) {
        int stackCount = countStackCards(column);
        int x = this.originX + (column * this.columnSpacing);
        int y = this.originY;
        for (int row = 0; row < this.colCount; row++) {
            int card = this.tableau[column][row];
            // A zero code ends the column, so cards are kept contiguous from row 0.
            if (card == 0) {
                return;
            }
            if (topOnly) {
                // Only the last count cards are drawn: 5 cards with count 2 draws rows 3 and 4.
                if (row >= stackCount - count) {
                    this.highlightCard = true;
                    drawCardImage(x, y, card);
                }
                this.highlightCard = false;
            } else {
                if (this.consumed && isFoundationCard(card)) {
                    this.highlight = true;
                }
                drawCardImage(x, y, this.tableau[column][row]);
                this.highlight = false;
            }
            y += cardHeightFor(column);
        }
    }

    private int stackOffsetX(int column, int index) {
        // A negative index is clamped to the first position.
        if (index < 0) {
            index = 0;
        }
        return this.originY2 + (index * computeCardWidth(column));
    }

    private String getModeText(boolean orientationText) {
        // Without orientationText, the result depends only on flags2 bits 256 and 512 and on
        // flagged.
        String str = (this.flags2 & 256) != 0 && !this.flagged ? "タッチ操作（推奨）" : (this.flags2 & 512) != 0 && this.flagged ? "ガラケー風操作（推奨）" : "キー/タッチ操作併用";
        if (orientationText) {
            int mode = this.orientation;
            if (mode == 1) {
                return "横向き表示でプレイ";
            }
            if (mode == 2) {
                return (this.flags2 & 256) != 0 ? "縦向き表示でプレイ（推奨）" : (this.flags2 & 512) == 0 ? "縦向き表示でプレイ" : "縦向き表示（ガラケー風操作）";
            }
            if (mode == 4) {
                return "縦向き表示（ガラケー風操作）";
            }
            // Orientations other than 1, 2, 4 and 6 give an empty string.
            if (mode != 6) {
                return "";
            }
            return this.flagged ? "場面に応じて自動回転表示" : "場面に応じて自動回転表示（推奨）";
        }
        return str;
    }

    private int getTopCardY(int column) {
        int stackCount = countStackCards(column);
        // An empty column returns originY, where its first card would go.
        if (stackCount <= 0) {
            return this.originY;
        }
        return this.originY + ((stackCount - 1) * cardHeightFor(column));
    }

    private int parseLeadingInt(String str) {
        if (str.length() == 0) {
            return 0;
        }
        int length = 0;
        // Digits and signs anywhere in the leading run are kept: "12ab" gives 12 and "abc" gives
        // 0. A run such as "-" alone or "1-2", or a value beyond int range, makes Integer.parseInt
        // throw NumberFormatException.
        while (length < str.length() && (('0' <= str.charAt(length) && str.charAt(length) <= '9') || str.charAt(length) == '-' || str.charAt(length) == '+')) {
            length++;
        }
        return length > 0 ? Integer.parseInt(str.substring(0, length)) : 0;
    }

    // picks a free card; cards of rank maxRank or lower are skipped for up to 30 retries
    private int pickRandomCard(int maxRank) {
        int retries = 0;
        while (true) {
            int index = randomBelow2(52);
            boolean tooLow = maxRank != -1 && (cardCode(index) & 15) <= maxRank;
            // Only free cards (count below 1) are ever returned, so at least one of the 52 must be
            // free for the loop to end. retries counts only free picks that were too low.
            if (this.deckCounts[index] < 1) {
                if (!tooLow || retries >= 30) {
                    return index;
                }
                retries++;
            }
        }
    }

    private boolean consumeRedraw() {
        // Each setting of the flag ends the draw at most once.
        if (!this.dirty4) {
            return false;
        }
        this.dirty4 = false;
        this.renderer.endFrame();
        return true;
    }

    private boolean isFoundationCard(int card) {
        // Aces always qualify.
        if ((card & 15) == 1) {
            return true;
        }
        for (int i = 0; i < 4; i++) {
            // Codes carry the suit, so only the next rank of the same suit matches: a top of 0x23
            // accepts 0x24.
            if (this.foundationTops[i] + 1 == card) {
                return true;
            }
        }
        return false;
    }

    private void loadImages() {
        try {
            ImageHolder loadImage = ImageLoader.loadImage("Title.gif");
            loadImage.decode();
            this.backgroundImage2 = loadImage.toSprite();
            ImageHolder loadImage2 = ImageLoader.loadImage("NewC.gif");
            loadImage2.decode();
            this.backgroundImage3 = loadImage2.toSprite();
            ImageHolder loadImage3 = ImageLoader.loadImage("DlC.gif");
            loadImage3.decode();
            this.boardSprite = loadImage3.toSprite();
            ImageHolder loadImage4 = ImageLoader.loadImage("MenuArrow.gif");
            loadImage4.decode();
            this.backButtonImage = loadImage4.toSprite();
            ImageHolder loadImage5 = ImageLoader.loadImage("RightArrow.gif");
            loadImage5.decode();
            this.bgImage = loadImage5.toSprite();
            loadImages2();
            reloadBase();
            loadScene(this.currentScene);
        } catch (Exception e) {
            // load failures are ignored
        }
        // An exception skips the remaining loads, but slots 0 and 1 are marked done either way.
        startTimer(0);
        startTimer(1);
    }

    private void handleKeyAction3(int key) {
        if (this.state == 103) {
            handleKey7(key);
        }
    }

    private void handleMenuKey4(int key) {
        if (key == 1) {
            // With autoMode on, key 1 starts a game with -1 instead of playing the sound.
            if (this.autoMode) {
                startGame(-1);
                this.autoPlay8X = false;
                return;
            }
            playSound();
        } else if (key != 7 && key != 9) {
            // Keys 4 and 5 toggle autoMode. Keys other than 1, 4, 5, 7 and 9 stop dealing.
            if (key != 4 && key != 5) {
                this.dealing = false;
            } else {
                this.autoMode = !this.autoMode;
            }
        } else {
            playSound();
        }
    }

    private void initLayout5() {
        this.colCount = 24;
        this.setCursorType(4);
        this.stockX = 4;
        this.stockY = 20;
        this.panelHeight = 104;
        this.originX = 4;
        this.originY = 48;
        this.columnCount = 8;
        // Eight columns 29 px apart from x 4 place the last column at x 207.
        this.columnSpacing = 29;
        this.bottomMargin = 4;
        this.narrowCardWidth = 14;
        this.foundationX = 4;
        this.foundationY = 4;
        this.foundationStep = 29;
        this.boardHeight2 = 2;
        this.layoutReady = true;
    }

    private void startNewGame2() {
        this.roundEnded = false;
        saveGame2();
        for (int i = 0; i < 52; i++) {
            this.deckCounts[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            this.cellGrid[0][i] = countCardsLeft(true);
            // Adding 32 raises the suit field (bits 4-7) by two and keeps the rank. On even slots,
            // if that partner card is still free it goes into row 1; otherwise a fresh card does.
            if (i % 2 != 0 || this.deckCounts[cardIndexOf(this.cellGrid[0][i] + 32)] != 0) {
                this.cellGrid[1][i] = countCardsLeft(false);
            } else {
                int[][] grid = this.cellGrid;
                grid[1][i] = countPlayed(grid[0][i] + 32);
            }
        }
        for (int i = 0; i < 22; i++) {
            this.tableau[0][i] = countCardsLeft(true);
            // The same pairing is used for the 22 tableau rows, tried on every third row (1, 4, 7,
            // ...).
            if (i % 3 != 1 || this.deckCounts[cardIndexOf(this.tableau[0][i] + 32)] != 0) {
                this.tableau[1][i] = countCardsLeft(false);
            } else {
                int[][] grid = this.tableau;
                grid[1][i] = countPlayed(grid[0][i] + 32);
            }
        }
        this.cardCounts[1] = 22;
        this.cardCounts[0] = 22;
        this.cellOwners[0] = 0;
        this.cellOwners[1] = 0;
        this.cellFlags2[0] = 0;
        this.cellFlags2[1] = 0;
        this.deckIndex = 0;
        this.armed = false;
        this.dragging5 = false;
        this.canScroll = false;
        this.hasDiscard = false;
        this.isFinished = false;
        for (int i = 0; i < 4; i++) {
            this.columnHeights[i] = 0;
        }
        clearSlot(4);
        startTimer(4);
        // 103 is the only state in which onTapRelease and handleKeyAction3 act.
        this.state = 103;
    }

    /** Step between the fanned cards of a row; it shrinks so that a long row stays on screen. */
    private int computeCardWidth(int column) {
        int count = countStackCards(column);
        int room = 236 - this.originY2 - 32;
        if (count > 1 && (count - 1) * this.narrowCardWidth > room) {
            return room / (count - 1);
        }
        return this.narrowCardWidth;
    }

    /** Takes this very card out of the deck and returns it. */
    private int countPlayed(int card) {
        this.deckCounts[cardIndexOf(card)]++;
        return card;
    }

    /** Cards in a tableau column, counted up to the first empty entry. */
    private int countStackCards(int column) {
        int count = 0;
        while (count < this.colCount && this.tableau[column][count] != 0) {
            count++;
        }
        return count;
    }

    /** Play time at the bottom right, in the digit glyphs. */
    private void drawTimer2() {
        drawCenteredText2(formatTime(elapsedMillis / 1000), 168, 223);
    }

    /**
     * The answer (buttonStates) of the bubble under the point, or -1. With pressed set, the bubble
     * found is drawn highlighted.
     */
    private int findButtonAt(int x, int y, boolean pressed) {
        for (int i = 0; i < this.bonusCount; i++) {
            if (this.bonusValues[i] <= x && x < this.bonusValues[i] + this.buttonWidths[i]
                    && this.buttonY2[i] <= y && y < this.buttonY2[i] + this.buttonHeights[i]) {
                if (pressed) {
                    drawEntry(this.buttonStates[i], true);
                }
                return this.buttonStates[i];
            }
        }
        return -1;
    }

    /** Play keys: 4 and 5 move between the columns, 1 moves the column's last card to the hand. */
    private void handleKey7(int key) {
        switch (key) {
            case 1:
                this.movingCard = lastCardValue(this.cursorCol);
                this.currentColumn = this.cursorCol;
                if (this.movingCard != 0 && tryMoveToHand()) {
                    refreshCounts();
                    if (this.cardsLeft == 0) {
                        finishRound();
                    }
                }
                break;
            case 4:
                this.cursorCol = this.cursorCol > 0 ? this.cursorCol - 1 : this.columnCount - 1;
                break;
            case 5:
                this.cursorCol = this.cursorCol < this.columnCount - 1 ? this.cursorCol + 1 : 0;
                break;
            default:
                return;
        }
        this.showCursor = true;
        this.pendingRedraw = true;
    }

    /** Shows the changed card count at once: the counter at the right of the header. */
    private void refreshCounts() {
        this.renderer.beginFrame();
        fillRect(200, 0, 40, 19, Color.rgb(0, 0, 0));
        drawCenteredText2(formatCounter(this.cardsLeft, 2), 212, 2);
        this.renderer.endFrame();
    }

    /** A size in design pixels, grown with the text size (12 is the base size). */
    private int scaledSize(int size) {
        return size * gameEngine.getFontSize() / 12;
    }

    /**
     * Puts movingCard, the last card of currentColumn, on the first hand pile that takes it.
     * Returns false when none does.
     */
    private boolean tryMoveToHand() {
        for (int slot = 0; slot < 8; slot++) {
            if (canPlaceOnCard(this.handCards[slot / 4][slot % 4], this.movingCard)) {
                this.handCards[slot / 4][slot % 4] = this.movingCard;
                this.tableau[this.currentColumn][countStackCards(this.currentColumn) - 1] = 0;
                this.cardsLeft--;
                this.moveCount++;
                return true;
            }
        }
        return false;
    }
}
