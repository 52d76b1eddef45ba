package jp.ralrerel.card;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

class CardGameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static GameRenderer gameEngine;
    private int pileCount;
    private boolean bestChanged;
    private boolean bestTimeChanged;
    private int frameCounter;
    private boolean cardHighlighted;
    private boolean cardNormal;
    private boolean needRedraw;
    private SoundPool soundPool;
    private int gapA;
    private boolean soundEnabled;
    private boolean paused;
    private int menuIndex;
    private int winCount;
    private int lossCount;
    private int submitResult;
    private int gameType;
    private int currentCardId;
    private long startTime;
    private boolean gameOver;
    private int cursorCol;
    private boolean rewardPending;
    SpriteImage backgroundImage;
    private int cursorRow;
    private int scrollOffset;
    private boolean dialogOpen;
    private SpriteImage cursorImage;
    private boolean loaded;
    private int elapsedSeconds;
    private int helpPage;
    Random random;
    private boolean autoPlay;
    private String rewardText;
    private int actionType;
    SpriteImage homeButton;
    private int actionSource;
    SpriteImage aiImage;
    private int savedColumn;
    private int cursorCol4;
    private int cursorRow2;
    private boolean hintShown;
    SpriteImage cardBackImage;
    private int screenWidth;
    private int screenHeight;
    private int offsetX;
    private int offsetY;
    private boolean running;
    private SpriteImage frameImage;
    private int animationStep;
    private int dragColumn;
    private int hitColumn;
    SpriteImage titleImage;
    private int messageTimer;
    private int hitRow;
    private int cardWidth3;
    private int stockCount;
    private int cardHeight2;
    private int offsetY2;
    private int score;
    private boolean touchDown;
    private int touchedSlot;
    private int originY2;
    private boolean surfaceReady;
    private GameRenderer renderer;
    private long lastTapTime;
    private boolean hasAnimation;
    private int columnCount;
    private int cardsDealt;
    private int moveCount;
    private int cardsLeft;
    private int curY;
    private boolean inMenu;
    private int[] cellOwners;
    private int[] blockedCards;
    private int[] counters;
    private boolean[] slotUsed;
    private int[] drawCounts;
    private int[][] board;
    private int[] hitSlot;
    private int[][] tableau;
    private int[] wins;
    private int[] losses;
    private int[] bestScores;
    private int[] bestTimes;
    private int[][] hintMoves;
    private int curState;
    private int[][] cellIndex;
    private int[] chosenCards;
    private int[] columnHeights;
    private int[] slotX;
    private int[] slotY;
    private boolean[] soundLoaded;
    private int[] soundIds;
    private int[] streamIds;

    private void showHelp3() {
        showRules("[\u76ee\u6a19]\n\u5834\u672d\uff08\u753b\u9762\u5de6\u306e\u672d\uff09\u304a\u3088\u3073\u4e88\u5099\u672d\n\uff08\u753b\u9762\u53f3\u306e\u672d\uff09\u3092\u5168\u3066\u753b\u9762\u4e0a\u90e8\u306e\u53f0\u5ea7\u306b\n\u79fb\u52d5\u3055\u305b\u308b\u3002\n\n[\u30eb\u30fc\u30eb]\n\u5834\u672d\u306f\u624b\u524d\u306e1\u679a\u306e\u307f\u751f\u304d\u3066\u304a\u308a\u3001\n\u6570\u4e0b\u304c\u308a\u306b\u306a\u308b\u3088\u3046\u306b\u4ed6\u306e\u5834\u672d\u306b\u79fb\u52d5\n\u53ef\u80fd\u3067\u3059\u3002\n\n\u307e\u305f\u3001A\u304b\u3089\u306e\u6570\u4e0a\u304c\u308a\u306b\u306a\u308b\u3088\u3046\u306b\n\u53f0\u5ea7\u3078\u79fb\u52d5\u53ef\u80fd\u3067\u3059\u3002\n\n", "\u4e88\u5099\u672d\u3082\u5834\u672d\u304a\u3088\u3073\u53f0\u5ea7\u3078\u306e\u79fb\u52d5\u304c\u53ef\u80fd\n\u3067\u3059\u3002\u5834\u672d\u3067\u7a7a\u30b9\u30da\u30fc\u30b9\u3068\u306a\u3063\u305f\u5834\u6240\n\u306b\u306f\u3001\u4efb\u610f\u306e\u672d\u3092\u79fb\u52d5\u53ef\u80fd\u3067\u3059\u3002\n\n\u7a7a\u30b9\u30da\u30fc\u30b9\u6570\u306b\u5fdc\u3058\u3066\u3001\u8907\u6570\u679a\u306e\u6570\u4e0b\n\u304c\u308a\u5834\u672d\u306e\u5217\u3092\u540c\u6642\u79fb\u52d5\u3059\u308b\u3053\u3068\u3082\n\u53ef\u80fd\u3067\u3059\u3002\n\n[\u64cd\u4f5c\u88dc\u8db3]\n\u30c0\u30d6\u30eb\u30bf\u30c3\u30d7\uff08\u6c7a\u5b9a\u30ad\u30fc\u30922\u5ea6\u62bc\u3057\uff09\u3067\u3001\n\u305d\u306e\u672d\u304c\u53f0\u5ea7\u3078\u79fb\u52d5\u53ef\u80fd\u306a\u5834\u5408\u306f\u79fb\u52d5\n\u3055\u305b\u307e\u3059\u3002\n");
    }

    private void drawStats2() {
        // A stored 0 means no record yet and is shown as a dash. The three rows are 16 px apart.
        drawHelpText("1\u30b2\u30fc\u30e0\u6700\u9ad8\u30b9\u30b3\u30a2", this.bestScores[this.gameType] == 0 ? "-" : "" + this.bestScores[this.gameType], 172, this.bestChanged);
        int bestTime = this.bestTimes[this.gameType];
        drawHelpText("1\u30b2\u30fc\u30e0\u6700\u901f\u30bf\u30a4\u30e0", bestTime == 0 ? "-:--:--" : formatTime(bestTime), 188, this.bestTimeChanged);
        drawHelpText("\u52dd\u7387", formatScore2(this.wins[this.gameType], this.losses[this.gameType]), 204, false);
    }

    private void setMode(int startup, int isDarkMode, int capacity, int baseHeight) {
        // 2 marks the card as highlighted and 0 as normal. Any other value sets neither flag.
        this.cardHighlighted = baseHeight == 2;
        this.cardNormal = baseHeight == 0;
        drawCardImage(startup, isDarkMode, capacity);
    }

    private void moveCursorTo(int currentAnswer) {
        int i = 0;
        // This is a row-major index. For example, with 5 columns, actionSource 2, actionType 1 and
        // currentAnswer 0 the index is 11, which is row 2, column 1.
        int index = ((this.actionSource * this.columnCount) + this.actionType) + currentAnswer;
        int count = 0;
        int targetCol = -1;
        int targetRow = -1;
        // Walk the grid in row order until the linear index is reached (at most 52 cells)
        while (i < this.cardsDealt) {
            int col = 0;
            boolean found = false;
            while (col < this.columnCount) {
                // The match is tested before counting, so index 51 is still found. Any index of 52
                // or more, or past the dealt rows, leaves the target at -1 and the cursor stays
                // where it is.
                if (count == index) {
                    targetRow = i;
                    targetCol = col;
                }
                count++;
                if (count >= 52) {
                    found = true;
                    break;
                }
                col++;
            }
            if (found) {
                break;
            }
            i++;
        }
        if (targetCol != -1) {
            this.cursorCol = targetCol;
            this.cursorRow = targetRow;
            trySwapCells(false);
        }
    }

    private int columnX4(int currentX) {
        // For example, an origin of 10 and a spacing of 30 put column 2 at x = 70.
        return this.originY2 + (currentX * computeSpacing());
    }

    private int getSlotY(int element) {
        int index = indexOfCard(element);
        // Element 1 of the offsets is the y coordinate.
        return cardOffsets(element, this.slotX[index], this.slotY[index])[1];
    }

    // Returns which of the two cells (0 or 1) the card can go on, one rank up or down with wrap-around, or -1
    private int canStack(int i, boolean isEmpty) {
        if (i == 0) {
            return -1;
        }
        int a = i & 15;
        int b = this.cellOwners[0] & 15;
        int c = this.cellOwners[1] & 15;
        boolean position = !isEmpty;
        boolean d = this.blockedCards[0] > 0;
        boolean g = this.blockedCards[1] > 0;
        // A blocked cell is replaced by -99, which no rank from 0 to 15 plus or minus one can
        // equal, so it never matches.
        int e = d ? -99 : b;
        int f = g ? -99 : c;
        // The flag only decides which cell is tried first; both cells are always checked. Ranks
        // wrap, so a King (13) sits on an Ace (1) and an Ace on a King.
        if (position) {
            if (a + 1 == e || a - 1 == e || (a == 1 && e == 13)) {
                return 0;
            }
            if (a == 13 && e == 1) {
                return 0;
            }
            if (a + 1 != f) {
                if (a - 1 != f && (a != 1 || f != 13)) {
                    if (a != 13 || f != 1) {
                        return -1;
                    }
                }
            }
            return 1;
        } else {
            if (a + 1 == f || a - 1 == f || (a == 1 && f == 13)) {
                return 1;
            }
            if (a == 13 && f == 1) {
                return 1;
            }
            if (a + 1 != e) {
                if (a - 1 != e && (a != 1 || e != 13)) {
                    if (a != 13 || e != 1) {
                        return -1;
                    }
                }
            }
            return 0;
        }
    }

    private int drawCard(int i) {
        int drawRandomCard = drawRandomCard2(i);
        // This keeps a per-card tally of how often each of the 52 cards is drawn. newGame2 resets
        // it.
        this.drawCounts[drawRandomCard] = this.drawCounts[drawRandomCard] + 1;
        return cardCode(drawRandomCard);
    }

    private boolean hasCard(int oldSelector) {
        for (int row = 0; row < this.cardsDealt; row++) {
            for (int col = 0; col < this.columnCount; col++) {
                // Only the rank is compared, so a card of any suit counts.
                if ((this.board[row][col] & 15) == oldSelector) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean autoMove() {
        int card;
        if (this.actionType == this.gapA) {
            if (this.gameType == 59) {
                card = this.hitSlot[this.actionSource];
            } else if (this.stockCount > 0) {
                card = this.hitSlot[this.stockCount - 1];
            } else {
                card = -1;
            }
        } else if (countRowCards(this.actionType) <= 0) {
            return false;
        } else {
            int countRowCards = countRowCards(this.actionType);
            card = this.tableau[this.actionType][countRowCards - 1];
        }
        // Game type 58 matches the whole card code against a foundation. The other types match the
        // rank only, which is the low 4 bits.
        int card2 = this.gameType == 58 ? card : card & 15;
        int dest = -1;
        int num = 0;
        int i = 0;
        while (i < 4) {
            if (this.counters[i] == card2) {
                if (dest == -1) {
                    dest = i;
                }
                num++;
            }
            i++;
        }
        if (num == 0) {
            return false;
        }
        // When more than one foundation takes the card, these game types still move it at once to
        // the first one.
        if (num == 1 || this.gameType == 56 || this.gameType == 57 || this.gameType == 58 || this.gameType == 59) {
            applyMove(dest, card);
            if (this.actionType == this.gapA) {
                if (this.stockCount == 0) {
                    // An empty stock column cannot hold the cursor, since navigation skips it. The
                    // cursor is moved to column 0 so it does not rest there.
                    this.cursorCol = 0;
                }
            }
            return true;
        }
        // Several foundations accept the card: put the cursor on the first one
        this.cursorCol = dest;
        this.cursorRow = 0;
        return true;
    }

    private void handleInput(int input) {
        // Any non-tap input clears the tap time, so a double tap only counts when two taps come in
        // a row with nothing between them.
        if (input != 1) {
            this.lastTapTime = 0;
        }
        switch (input) {
            case 1:
                tap:
                {
                    if (this.gameType == 56) {
                        if (this.cursorCol != this.gapA && this.actionType != this.gapA) {
                            // actionType is set for a moment only because autoMove reads the
                            // source column from it. Both selection fields are cleared right
                            // after, so in this game a tap never leaves a card selected.
                            this.actionType = this.cursorCol;
                            autoMove();
                            this.actionType = -1;
                            this.actionSource = -1;
                            break tap;
                        }
                    }
                    if (this.actionType == -1) {
                        // Nothing selected yet: pick up the card under the cursor
                        if (this.cursorCol == this.gapA) {
                            if (this.gameType == 59) {
                                // In game 59 the stock column has several slots, chosen by
                                // cursorRow. A value of 0 marks an empty slot, and an empty slot
                                // cannot be picked up.
                                if (this.hitSlot[this.cursorRow] == 0) {
                                    break;
                                }
                                this.actionType = this.gapA;
                                this.actionSource = this.cursorRow;
                            } else {
                                this.actionType = this.gapA;
                            }
                        } else {
                            // In the tableau only row 1 can be picked up, and only when the column
                            // has cards.
                            if (this.cursorRow != 1 || countRowCards(this.cursorCol) <= 0) {
                                break;
                            }
                            this.actionType = this.cursorCol;
                        }
                        this.lastTapTime = System.currentTimeMillis();
                        layoutCards();
                        break;
                    }
                    if (this.actionType == this.cursorCol) {
                        if ((this.cursorCol == this.gapA && (this.gameType != 59 || this.cursorRow == this.actionSource)) || (this.cursorCol != this.gapA && this.cursorRow == 1)) {
                            // Same card tapped again; a quick second tap sends it to a foundation
                            if (System.currentTimeMillis() - this.lastTapTime < 400) {
                                this.lastTapTime = 0;
                                if (this.gameType != 60 && this.gameType != 61) {
                                    if (autoMove() || (this.gameType == 59 && this.cursorCol < this.gapA && placePiece())) {
                                        break;
                                    }
                                } else {
                                    handleTileSelection(this.cursorCol);
                                }
                            }
                            if (this.cursorCol == this.gapA && this.stockCount == 0) {
                                this.cursorCol = 0;
                            }
                            this.actionType = -1;
                            this.actionSource = -1;
                            break;
                        }
                    }
                    // Dropping onto the stock column moves a card only in game 59, and only into
                    // an empty slot. In every other case the selection is simply cancelled.
                    if (this.cursorCol == this.gapA) {
                        if (this.gameType == 59) {
                            if (this.hitSlot[this.cursorRow] == 0) {
                                if (this.actionType == this.gapA) {
                                    int t1 = this.hitSlot[this.actionSource];
                                    this.hitSlot[this.actionSource] = 0;
                                    this.hitSlot[this.cursorRow] = t1;
                                } else {
                                    int t1 = this.tableau[this.actionType][countRowCards(this.actionType) - 1];
                                    this.tableau[this.actionType][countRowCards(this.actionType) - 1] = 0;
                                    this.hitSlot[this.cursorRow] = t1;
                                }
                                layoutCards();
                            }
                        }
                        this.actionType = -1;
                        this.actionSource = -1;
                    } else {
                        // An empty column takes a card from another column only. A card from the
                        // stock goes through the branch below, which also lowers stockCount.
                        if ((this.gameType == 59 || this.gameType == 60 || this.gameType == 61) && countRowCards(this.cursorCol) == 0 && this.actionType != this.gapA) {
                            // Any card may go to an empty column
                            int t1 = this.tableau[this.actionType][countRowCards(this.actionType) - 1];
                            this.tableau[this.actionType][countRowCards(this.actionType) - 1] = 0;
                            this.tableau[this.cursorCol][0] = t1;
                        } else {
                            if (this.gameType != 60 && this.gameType != 61) {
                                int t1;
                                int rank;
                                if (this.actionType == this.gapA) {
                                    if (this.gameType == 59) {
                                        t1 = this.hitSlot[this.actionSource];
                                        rank = t1 & 15;
                                    } else if (this.stockCount > 0) {
                                        rank = this.hitSlot[this.stockCount - 1] & 15;
                                        t1 = this.hitSlot[this.stockCount - 1];
                                    } else {
                                        t1 = -1;
                                        rank = -1;
                                    }
                                } else if (countRowCards(this.actionType) > 0) {
                                    rank = this.tableau[this.actionType][countRowCards(this.actionType) - 1] & 15;
                                    t1 = this.tableau[this.actionType][countRowCards(this.actionType) - 1];
                                } else {
                                    t1 = -1;
                                    rank = -1;
                                }
                                // Row 0 holds the foundations. A card goes there when its rank
                                // equals what that foundation expects, or in game 58 when its full
                                // code does. Otherwise the selection is dropped.
                                if (this.cursorRow == 0) {
                                    int dest = this.cursorCol;
                                    if (dest < this.gapA && rank != -1) {
                                        int t2 = this.counters[dest];
                                        if (t2 != rank && (this.gameType != 58 || t1 != t2)) {
                                            this.actionType = -1;
                                            this.actionSource = -1;
                                            break;
                                        }
                                        applyMove(dest, t1);
                                        break;
                                    }
                                }
                                if (this.cursorRow != 1) {
                                    this.actionType = -1;
                                    this.actionSource = -1;
                                    break;
                                }
                                int dest = this.cursorCol;
                                // In these games row 1 takes a card only from the stock, never in
                                // game 59. The card is added after the column's last card.
                                if (dest >= this.gapA || this.actionType != this.gapA || rank == -1 || this.gameType == 59) {
                                    this.actionType = -1;
                                    this.actionSource = -1;
                                    break;
                                }
                                this.tableau[dest][countRowCards(dest)] = t1;
                            } else {
                                int dest = this.cursorCol;
                                if (dest >= this.gapA || this.actionType != this.gapA) {
                                    handleTileSelection(-1);
                                    break;
                                }
                                int t1 = this.hitSlot[this.stockCount - 1];
                                this.tableau[dest][countRowCards(dest)] = t1;
                            }
                            // The card placed came from the top of the stock, so the stock shrinks
                            // by one.
                            this.stockCount--;
                        }
                        this.actionType = -1;
                        this.actionSource = -1;
                        layoutCards();
                    }
                }
                // Only falling out of the tap block or the labelled break reaches this check. The
                // plain breaks above leave the whole switch, so those taps skip refreshing the
                // solved state.
                setPlayable(isSolved());
                break;
            case 2:
            case 3:
            case 4:
            case 5: {
                int type = this.gameType;
                int last;
                // last is the rightmost column the cursor may reach. Types 56 and 60 stop at
                // column 3. Type 58 on row 1 stops just before the stock column.
                if (type != 56 && type != 60) {
                    last = this.gapA;
                } else {
                    last = 3;
                }
                if (type == 58 && this.cursorRow == 1) {
                    last = this.gapA - 1;
                }
                int nextRow;
                if (input == 2 || input == 3) {
                    // Games 60 and 61 have no vertical movement.
                    if (type == 60 || type == 61) {
                        break;
                    }
                    if (type == 58) {
                        // In game 58, up and down jump to and from the stock column. The column
                        // left behind is stored in savedColumn. With a card selected, they toggle
                        // between rows 0 and 1 and cap the column at 3.
                        if (this.cursorCol == this.gapA) {
                            this.cursorCol = this.savedColumn;
                        } else if (this.actionType == -1) {
                            this.savedColumn = this.cursorCol;
                            this.cursorCol = this.gapA;
                        } else {
                            this.cursorRow ^= 1;
                            this.cursorCol = this.cursorCol < 3 ? this.cursorCol : 3;
                        }
                        break;
                    }
                    if (type == 59 && this.cursorCol == this.gapA) {
                        if (input == 3) {
                            this.cursorRow = this.cursorRow < this.pileCount - 1 ? this.cursorRow + 1 : 0;
                            break;
                        }
                        // Moving up through the stock slots wraps. With 6 slots, row 0 goes to row
                        // 5, and moving down from row 5 goes back to row 0.
                        nextRow = (this.cursorRow <= 0 ? this.pileCount : this.cursorRow) - 1;
                    } else {
                        if (this.cursorCol >= this.gapA) {
                            break;
                        }
                        nextRow = this.cursorRow ^ 1;
                    }
                } else if (input == 4) {
                    // Leaving the stock column in game 59 puts the cursor back on row 1.
                    if (type == 59 && this.cursorCol == this.gapA) {
                        this.cursorRow = 1;
                    }
                    if (type == 58 && this.cursorRow == 0 && this.cursorCol == 0) {
                        this.cursorRow = 1;
                        this.cursorCol = this.gapA;
                        break;
                    }
                    if (type == 58 && this.cursorRow == 1 && this.cursorCol == this.gapA && this.actionType != -1) {
                        this.cursorRow = 0;
                        this.cursorCol = 3;
                        break;
                    }
                    // From column 0 last keeps the rightmost column, so moving left wraps around.
                    // An empty stock column is skipped.
                    if (this.cursorCol > 0) {
                        last = this.cursorCol - 1;
                    }
                    this.cursorCol = last;
                    if (this.stockCount == 0 && last == this.gapA) {
                        this.cursorCol = this.gapA - 1;
                    }
                    if (type != 59 || this.cursorCol != this.gapA) {
                        break;
                    }
                    // Entering the stock column in game 59 lands on the first empty stock slot.
                    nextRow = findFirstEmptyStock();
                } else {
                    if (type == 59 && this.cursorCol == this.gapA) {
                        this.cursorRow = 1;
                    }
                    if (type == 58 && this.cursorRow == 0 && this.cursorCol == 3) {
                        this.cursorRow = 1;
                        this.cursorCol = this.gapA;
                        break;
                    }
                    if (type == 58 && this.cursorRow == 1 && this.cursorCol == this.gapA && this.actionType != -1) {
                        this.cursorRow = 0;
                        this.cursorCol = 0;
                        break;
                    }
                    // Moving right past last wraps to column 0. An empty stock column is skipped
                    // in the same way.
                    this.cursorCol = this.cursorCol >= last ? 0 : this.cursorCol + 1;
                    if (this.stockCount == 0 && this.cursorCol == this.gapA) {
                        this.cursorCol = 0;
                    }
                    if (type != 59 || this.cursorCol != this.gapA) {
                        break;
                    }
                    nextRow = findFirstEmptyStock();
                }
                this.cursorRow = nextRow;
                break;
            }
            case 6:
                // This only works in game types 56 and 60, and only while at least 4 cards remain
                // in the stock.
                if (this.stockCount >= 4) {
                    if (this.gameType == 56 || this.gameType == 60) {
                        resetSlotFlags();
                        refreshCounts();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void initSoundPool() {
        // Usage 1 is USAGE_MEDIA and content type 2 is CONTENT_TYPE_MUSIC. SoundPool plays at most
        // 25 streams at once.
        this.soundPool = new SoundPool.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(2).build()).setMaxStreams(25).build();
        loadSounds();
    }

    private boolean hitTestCard4(int isDarkMode, int capacity) {
        for (int row = 0; row < this.cardsDealt; row++) {
            for (int col = 0; col < this.columnCount; col++) {
                int x0 = columnX3(col);
                int y0 = columnX4(row);
                // The hit box reaches 4 px below the card. Cells are scanned in row order, so
                // where boxes overlap the first one found wins.
                if (x0 <= isDarkMode && isDarkMode <= this.cardWidth3 + x0 && y0 <= capacity && capacity <= (this.cardHeight2 + y0) + 4) {
                    this.hitColumn = col;
                    this.hitRow = row;
                    return true;
                }
            }
        }
        return false;
    }

    private void newGame2() {
        int i;
        for (i = 0; i < 52; i++) {
            this.drawCounts[i] = 0;
        }
        for (i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                this.board[i][j] = 112;
            }
        }
        for (i = 0; i < this.pileCount; i++) {
            this.hitSlot[i] = pickNextCard();
        }
        for (i = 0; i < 10; i++) {
            this.slotUsed[i] = false;
        }
        // These four swaps move cards dealt near the end into slots 5, 16, 9 and 2. hitSlot must
        // hold at least 17 entries, and pileCount must be at least 5.
        int bi = this.pileCount - 1;
        int tmp = this.hitSlot[bi];
        this.hitSlot[bi] = this.hitSlot[5];
        this.hitSlot[5] = tmp;
        bi = this.pileCount - 3;
        tmp = this.hitSlot[bi];
        this.hitSlot[bi] = this.hitSlot[16];
        this.hitSlot[16] = tmp;
        bi = this.pileCount - 2;
        tmp = this.hitSlot[bi];
        this.hitSlot[bi] = this.hitSlot[9];
        this.hitSlot[9] = tmp;
        bi = this.pileCount - 5;
        tmp = this.hitSlot[bi];
        this.hitSlot[bi] = this.hitSlot[2];
        this.hitSlot[2] = tmp;
        this.cursorCol = 2;
        this.cursorRow = 2;
        this.stockCount = 52;
        this.offsetY2 = 0;
        this.curY = 0;
        this.curState = 103;
        startNewGame();
        clearSlot(0);
        finishGame();
        startTimer(0);
    }

    private boolean onTouch2(int buttonY, int startX, boolean layoutInitialized) {
        if (layoutInitialized) {
            // Both fields are reset before hit testing, so values from an earlier touch cannot be
            // read as a new hit.
            this.dragColumn = -1;
            this.touchedSlot = -1;
            if (this.curState == 103) {
                if (hitTest3(buttonY, startX)) {
                    // Touching a different column while the menu is open closes the menu.
                    if (this.cursorRow2 != this.dragColumn && this.inMenu) {
                        this.inMenu = false;
                        clearSlot(3);
                    }
                    if (this.touchedSlot != -1) {
                        this.cursorCol4 = this.touchedSlot;
                    } else {
                        this.cursorCol4 = -1;
                        this.cursorRow2 = this.dragColumn;
                    }
                    this.needRedraw = true;
                }
            } else {
                // Outside state 103 the touch is reported as not handled.
                layoutInitialized = false;
            }
        }
        return layoutInitialized;
    }

    private void finishAnimation() {
        // -1 means nothing was submitted. 1 means the chosen cell was stored and saved. 0 means a
        // submit succeeded with no cell.
        this.submitResult = -1;
        clearSlot(0);
        if (this.hasAnimation) {
            if (submitScore(this.cellIndex[this.currentCardId][0], this.currentCardId)) {
                // The choice is recorded and saved only when the submit succeeds.
                this.chosenCards[this.currentCardId] = this.cellIndex[this.currentCardId][0];
                saveGame2();
                this.submitResult = 1;
            }
        } else if (submitScore(-1, this.currentCardId)) {
            this.submitResult = 0;
        }
        clearSlot(0);
        startTimer(0);
        finishGame();
    }

    private void drawCentered(String message) {
        // The box is 24 px wider than the measured text.
        drawCenteredMessage(message, measureText2(message) + 24);
    }

    private void drawReward() {
        if (this.rewardPending) {
            Log.i("MyTrace", "drawGetReward!");
            // The flag is cleared before drawing, so the reward text is shown only once per
            // request.
            this.rewardPending = false;
            this.needRedraw = true;
            // save and restore keep the 12-point font from affecting later drawing.
            gameEngine.beginFrame();
            gameEngine.setFontSize(12);
            drawCenteredText(this.rewardText);
            gameEngine.endFrame();
            if (this.curState != -4) {
                waitUntilIdle();
            }
        }
    }

    private void drawFrame() {
        drawBackground();
        // These are 19 px bars along the top and bottom of the 240 px tall screen, at y 0 and y
        // 221.
        fillRect(0, 0, 240, 19, Color.rgb(0, 0, 0));
        fillRect(0, 221, 240, 19, Color.rgb(0, 0, 0));
        this.renderer.drawImage(this.backgroundImage, 4, 3);
        drawCenteredText2("" + this.cardsLeft, 64, 2);
        this.renderer.drawImage(this.homeButton, 4, 224);
        drawCenteredText2(formatCounter(this.winCount, 2), 42, 222);
        this.renderer.drawImage(this.aiImage, 190, 224);
        drawCenteredText2(formatCounter(this.lossCount, 2), 213, 222);
    }


    /**
     * Moves the selected card (the top of column actionType, or the stock) onto foundation dest,
     * which then waits for the next rank (A after K), or in game 58 for the next card code.
     */
    private void applyMove(int dest, int card) {
        if (this.actionType == this.gapA) {
            if (this.gameType == 59) {
                this.hitSlot[this.actionSource] = 0;
            } else {
                this.stockCount--;
                this.hitSlot[this.stockCount] = 0;
            }
        } else {
            this.tableau[this.actionType][countRowCards(this.actionType) - 1] = 0;
        }
        this.counters[dest] = this.gameType == 58 ? card + 1 : (card & 15) % 13 + 1;
        this.cardsLeft--;
        this.moveCount++;
        this.actionType = -1;
        this.actionSource = -1;
        layoutCards();
    }

    /** A random index of a card not drawn yet whose rank is above minRank (-1: any rank). */
    private int drawRandomCard2(int minRank) {
        int index;
        do {
            index = this.random.nextInt(52);
        } while (this.drawCounts[index] >= 1 || minRank != -1 && (indexToCard(index) & 15) <= minRank);
        return index;
    }

    /** First empty slot of the stock column (game 59), or slot 0 when all are filled. */
    private int findFirstEmptyStock() {
        for (int i = 0; i < stockSize; i++) {
            if (this.hitSlot[i] == 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Games 60 and 61: the top card of column col is discarded when another column shows a higher
     * card of its suit (the ace is high). Any call drops the selection; -1 only does that.
     */
    private void handleTileSelection(int col) {
        if (col >= 0 && col < this.gapA && countRowCards(col) > 0) {
            int card = this.tableau[col][countRowCards(col) - 1];
            int rank = (card & 15) == 1 ? 14 : card & 15;
            for (int other = 0; other < this.gapA; other++) {
                int depth = countRowCards(other);
                if (other == col || depth == 0) {
                    continue;
                }
                int top = this.tableau[other][depth - 1];
                int topRank = (top & 15) == 1 ? 14 : top & 15;
                if ((top & 0xf0) == (card & 0xf0) && topRank > rank) {
                    this.tableau[col][countRowCards(col) - 1] = 0;
                    this.cardsLeft--;
                    this.moveCount++;
                    break;
                }
            }
        }
        this.actionType = -1;
        this.actionSource = -1;
        layoutCards();
    }

    /** Touch on one of the four foundation slots (touchedSlot) or on a column (dragColumn). */
    private boolean hitTest3(int x, int y) {
        for (int i = 0; i < 4; i++) {
            if (this.slotX[i] <= x && x <= this.slotX[i] + this.cardWidth3 && this.slotY[i] <= y && y <= this.slotY[i] + this.cardHeight2) {
                this.touchedSlot = i;
                return true;
            }
        }
        for (int col = 0; col < this.columnCount; col++) {
            int left = columnX3(col);
            if (left <= x && x <= left + this.cardWidth3 && this.originY2 <= y) {
                this.dragColumn = col;
                return true;
            }
        }
        return false;
    }

    /** Loads the effect sounds se0, se1, ... found among the raw resources into the sound pool. */
    private void loadSounds() {
        Context context = AppHolder.appContext;
        for (int i = 0; i < this.soundIds.length; i++) {
            int resId = context.getResources().getIdentifier("se" + i, "raw", context.getPackageName());
            if (resId != 0) {
                this.soundIds[i] = this.soundPool.load(context, resId, 1);
            }
        }
    }

    /** Deals the next stock card onto each column and clears the slot flags. */
    private void resetSlotFlags() {
        for (int col = 0; col < this.gapA && this.stockCount > 0; col++) {
            this.stockCount--;
            this.tableau[col][countRowCards(col)] = this.hitSlot[this.stockCount];
            this.hitSlot[this.stockCount] = 0;
        }
        for (int i = 0; i < this.slotUsed.length; i++) {
            this.slotUsed[i] = false;
        }
        this.actionType = -1;
        this.actionSource = -1;
    }


    /** Number of cards in a column of the tableau, counted from row 0. */
    private int countRowCards(int column) {
        int count = 0;
        while (count < this.tableau[column].length && this.tableau[column][count] != 0) {
            count++;
        }
        return count;
    }
}
