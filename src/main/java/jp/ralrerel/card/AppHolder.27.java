package jp.ralrerel.card;
import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Game view that draws to a SurfaceView and runs as a Runnable. Fields written on one thread and
 * read on another are declared volatile.
 */
class AppHolder
  extends SurfaceView
  implements SurfaceHolder.Callback, Runnable
{
  static Context appContext;
  public static GameRenderer gameEngine;
  public static boolean soundEnabled;
  private int elapsedMillis;
  private boolean cursorHidden;
  private byte animStep;
  private int menuCursor;
  private int reserveSpacing;
  private boolean dialogOpen;
  private byte animPhase;
  private int originX;
  private int reserveCount;
  private boolean boardChanged;
  private int scoreBase;
  private int originY;
  private int layoutLower;
  private int bonusPoints;
  private float surfaceWidth;
  private int layoutStepX;
  private int lastScore;
  private float surfaceHeight;
  private boolean holding;
  private boolean autoMoveOn;
  private float scale;
  private int frameCount;
  private int cardOverlap;
  private boolean normalDraw;
  private boolean hintShown;
  private boolean hintPending;
  private int rowGap;
  private boolean drawingReserve;
  private boolean clearShown;
  private boolean timerRunning;
  private boolean needsSave;
  private boolean menuOpen;
  private int menuIndex;
  private boolean loaded;
  private boolean cursorMoved;
  private int layoutStepY;
  private int menuCount;
  private SpriteImage splashImage;
  private int maxPileDepth;
  private boolean confirmShown;
  private int pageIndex;
  private int pageCount;
  private int scrollY;
  private int layoutLeft;
  private int dialogId;
  private int layoutTop;
  private boolean vibrate;
  private int layoutGapX;
  private int gameType;
  private boolean playing;
  private long startTime;
  private int retryCount;
  private int cursorPile;
  SpriteImage movesIcon;
  GameRenderer screen;
  SpriteImage backImage;
  private int sourceIndex;
  private int prevCursorX;
  SpriteImage faceImage;
  private int scanStart;
  private int prevCursorY;
  SpriteImage fontImage;
  private int minSourceIndex;
  private int cursorX;
  private boolean demoMode;
  private boolean touchHandled;
  SpriteImage panelImage;
  private int cursorY;
  private int dealCount;
  private int undoCount;
  private int hintIndex;
  private boolean soundOn;
  private SpriteImage buttonImage;
  private int bestTime;
  private boolean touchLocked;
  private int stockIndex;
  private int drawSize;
  private int sourcePile;
  private int reservePos;
  private int boardWidth;
  private int reserveSize;
  private boolean partialRedraw;
  private int optionIndex;
  private boolean keyRepeat;
  private int optionCount;
  private String statusText;
  /**
   * Volatile, so a change made on one thread is seen by the loop running on another.
   */
  private volatile boolean running;
  private int tick;
  private boolean pauseRequested;
  private GameRenderer renderer;
  private int lineCount;
  private boolean bonusActive;
  public int optionFlags;
  private int subTick;
  private boolean initialized;
  private int comboCount;
  private int turnCount;
  private boolean gameOver;
  private byte resultCode;
  private Card activity;
  public int extraFlags;
  private int messageTimer;
  private int hintTimer;
  private int winCount;
  private int insetX;
  private int reserveX;
  private int moveCount;
  private boolean highlightCard;
  private int playCount;
  private int insetY;
  private String titleText;
  private int streak;
  private int reserveY;
  private int bestStreak;
  private boolean sourceFixed;
  private byte soundLevel;
  private volatile boolean quitRequested;
  private boolean dragging;
  private byte bgmLevel;
  private int[] stockState;
  private int[][] grid;
  private int[] reserve;
  private int[][] piles;
  private int[] history;
  private int state;
  private int[][] undoPiles;
  private int[] foundation;
  private Thread thread;
  private int[] scores;
  private int[] records;
  private int idleCount;
  private boolean[] optionsEnabled;
  private boolean[] dialogButtons;
  private String[] optionLabels;
  private int[] optionIds;

  // Card values: low 4 bits hold the rank, 0x100 marks a face-down card.
  private void handleSelect(boolean confirm) {
    if (!holding) {
      int pile = cursorPile;
      if (pile <= 11) {
        // A column that cannot be picked up only has its last card turned face up. Nothing is held
        // in that case.
        if (!canPickUp(pile)) {
          int last = lastCardIndex(cursorPile);
          if (last >= 0) {
            piles[cursorPile][last] &= ~0x100;
            requestRedraw();
          }
        } else {
          holding = true;
          pile = cursorPile;
          this.sourcePile = pile;
          saveUndo();
        }
      } else if (pile == 20) {
        int type = gameType;
        if (type != 69 && type != 70) {
          if (type == 68) {
            if (this.reserveSize > this.reservePos) {
              holding = true;
              this.sourcePile = pile;
              saveUndo();
            }
          } else {
            int size = this.reserveSize;
            int per = this.drawSize;
            // The page count is a ceiling division, with drawSize counted as at least 1. For
            // example, 10 cards at 3 per page gives 9 / 3 + 1 = 4 pages.
            int pages = (size - 1) / (per > 1 ? per : 1) + 1;
            int pos = this.reservePos;
            if (pages > pos) {
              // Advances one page and stores in stockState[0] how many cards it shows. Using the
              // example above, the fourth page has 10 < 4 * 3, so it shows 10 % 3 = 1 card.
              if (size >= (this.reservePos = pos + 1) * per) {
                stockState[0] = per;
              } else {
                stockState[0] = size % per;
              }
              saveUndo();
              requestRedraw();
            } else if (pos > 0) {
              recycleStock();
            }
          }
        } else {
          int pos = this.reservePos;
          int size = this.reserveSize;
          // Types 69 and 70 turn over one card per press. Once the stock is used up, it is
          // recycled only while stockState[1] is above 0.
          if (pos < size || stockState[1] <= 0) {
            if (pos < size) {
              this.reservePos = pos + 1;
              saveUndo();
            }
          } else {
            recycleStock();
          }
        }
      } else if (pile == 21) {
        if (countCards(21) != 0) {
          holding = true;
          this.sourcePile = 21;
          saveUndo();
        }
      } else if (pile >= 40 && reserve[pile - 40] != 0) {
        holding = true;
        this.sourcePile = pile;
        saveUndo();
      }
    } else {
      dragging = false;
      holding = false;
      int pile = cursorPile;
      if (pile <= 11) {
        int target = getTopCard(pile);
        // A drop onto a non-empty pile is ignored when that pile cannot be picked up or is the
        // source pile. This returns without updateView, and holding is already false.
        if ((!canPickUp(cursorPile) || cursorPile == this.sourcePile) && target != 0) {
          return;
        }
        int card = heldCard();
        int type = gameType;
        boolean ok;
        // The direct case is a target whose rank is one above the held card. Types 62, 63 and
        // 78-80 skip it and search the source pile instead.
        if (type != 62 && type != 63 && type != 78 && type != 79 && type != 80 && (target & 0xf) == (card & 0xf) + 1) {
          ok = canStack(card, target);
        } else {
          int found = -1;
          // An empty column takes only a king (rank 13), except for types 64, 68, 70 and 89-92,
          // which take any card. Types 62 and 63 take a king only once sourceFixed is set.
          if (target == 0 && type != 78 && type != 79 && type != 80) {
            if ((card & 0xf) == 13 && (type != 62 && type != 63 || sourceFixed) || type == 64 || type == 68 || type == 70
                || 89 <= type && type <= 92) {
              ok = true;
            } else {
              ok = false;
            }
            // When no source is fixed, the source pile is searched for a king. The search starts
            // at scanStart but never below index 1.
            if ((type == 62 || type == 63) && !ok && !sourceFixed) {
              int idx = this.scanStart;
              if (idx <= 1) {
                idx = 1;
              }
              int matches = 0;
              int matchIndex = -1;
              // Piles are zero-terminated rows of maxPileDepth slots, so the first 0 ends the
              // scan.
              for (; idx < maxPileDepth; idx++) {
                int c = piles[this.sourcePile][idx];
                if (c == 0) {
                  break;
                }
                if ((c & 0xf) == 13) {
                  matches++;
                  matchIndex = idx;
                  card = c;
                  ok = true;
                }
              }
              // More than one candidate is ambiguous. A message is shown for a second and no move
              // is made.
              if (matches >= 2) {
                refresh();
                showMessage("\u79fb\u52d5\u5019\u88dc\u304c2\u3064\u4ee5\u4e0a\u3042\u308a\u307e\u3059\uff01");
                present();
                sleepQuietly(1000);
                ok = false;
              }
              // The held card is animated from the matched index. holding is set only for the
              // duration of the animation.
              if (ok) {
                this.sourceIndex = matchIndex;
                holding = true;
                refresh();
                animateMove();
                sleepQuietly(150);
                holding = false;
              }
            }
          } else {
            int source = this.sourcePile;
            if (source != 21) {
              if (type != 62 && type != 63) {
                if (type != 78 && type != 79 && type != 80) {
                  if (type == 68) {
                    // Type 68 starts the search runLength() cards earlier, but never before
                    // minSourceIndex.
                    int start = this.sourceIndex - runLength();
                    this.sourceIndex = start;
                    int min = this.minSourceIndex;
                    this.sourceIndex = start <= min ? min : start;
                  }
                  int idx = this.sourceIndex;
                  ok = false;
                  for (; idx < maxPileDepth; idx++) {
                    int c = piles[this.sourcePile][idx];
                    if (c == 0) {
                      break;
                    }
                    // Only face-up cards one rank below the target count. The last such card in
                    // the pile wins, and its canStack result decides the move.
                    if ((c & 0x100) == 0 && (c & 0xf) == (target & 0xf) - 1) {
                      ok = canStack(c, target);
                      this.sourceIndex = idx;
                      card = c;
                    }
                  }
                } else {
                  int[][] table = piles;
                  int c = table[source][this.sourceIndex];
                  // Types 78-80 compare whole card values (c == target - 1), so every bit must
                  // match, not just the rank.
                  if (((c & 0xf) == 13 && table[cursorPile][0] == 0 || c == target - 1) && sourceFixed) {
                    card = c;
                    ok = true;
                  } else {
                    ok = false;
                  }
                  if (!ok && !sourceFixed) {
                    int idx = this.scanStart;
                    int matches = 0;
                    int baseKings = 0;
                    for (; idx < maxPileDepth; idx++) {
                      int next = piles[this.sourcePile][idx];
                      if (next == 0) {
                        break;
                      }
                      // A king at index 0 is counted apart from the others. It is used only when
                      // it is the sole candidate and nothing else matched.
                      if (idx == 0 && (next & 0xf) == 13) {
                        baseKings++;
                      } else if (next == target - 1 || (next & 0xf) == 13 && target == 0) {
                        matches++;
                        found = idx;
                        card = next;
                        ok = true;
                      }
                    }
                    if (matches == 0 && baseKings == 1) {
                      found = 0;
                      ok = true;
                      matches = 1;
                    }
                    if (matches >= 2) {
                      refresh();
                      showMessage("\u79fb\u52d5\u5019\u88dc\u304c2\u3064\u4ee5\u4e0a\u3042\u308a\u307e\u3059\uff01");
                      present();
                      sleepQuietly(1000);
                      ok = false;
                    }
                    // The animation runs only when the found card differs from the one already
                    // selected.
                    if (ok && this.sourceIndex != found) {
                      this.sourceIndex = found;
                      holding = true;
                      refresh();
                      animateMove();
                      present();
                      holding = false;
                    }
                  }
                }
              } else {
                int c = piles[source][this.sourceIndex];
                int wanted = (target & 0xf) - 1;
                // For types 62 and 63, the fixed source card must be one rank below the target and
                // pass canStack. Otherwise the pile is searched as above.
                if ((c & 0xf) == wanted && sourceFixed) {
                  ok = canStack(c, target);
                } else {
                  c = card;
                  ok = false;
                }
                if (!ok && !sourceFixed) {
                  int idx = this.scanStart;
                  int matches = 0;
                  int matchIndex = -1;
                  for (; idx < maxPileDepth; idx++) {
                    int next = piles[this.sourcePile][idx];
                    if (next == 0) {
                      break;
                    }
                    if ((next & 0xf) == wanted) {
                      if (canStack(next, target)) {
                        matches++;
                        matchIndex = idx;
                        c = next;
                        ok = true;
                      } else {
                        // A rank match that fails canStack still replaces c, so c ends up as the
                        // last rank match whether or not it is legal.
                        c = next;
                      }
                    }
                  }
                  if (matches >= 2) {
                    refresh();
                    showMessage("\u79fb\u52d5\u5019\u88dc\u304c2\u3064\u4ee5\u4e0a\u3042\u308a\u307e\u3059\uff01");
                    present();
                    sleepQuietly(1000);
                    ok = false;
                  }
                  if (ok && this.sourceIndex != matchIndex) {
                    this.sourceIndex = matchIndex;
                    holding = true;
                    refresh();
                    animateMove();
                    present();
                    holding = false;
                  }
                }
                card = c;
              }
            } else {
              ok = false;
            }
          }
        }
        if (ok) {
          saveUndo();
          // The card goes into the slot after the target's last card. That is slot 0 when
          // lastCardIndex returns -1 for an empty pile, as the check above relies on.
          int dest = lastCardIndex(cursorPile) + 1;
          int source = this.sourcePile;
          if (source >= 40) {
            reserve[source - 40] = 0;
            piles[cursorPile][dest] = card;
          } else if (source != 21) {
            if (source == 20) {
              // Taking from the stock shifts reserve left from reservePos to close the gap. This
              // reads reserve[reserveSize], so the array needs at least reserveSize + 1 entries.
              int pos = this.reservePos;
              int size;
              while (true) {
                size = this.reserveSize;
                if (pos >= size) {
                  break;
                }
                int[] cells = reserve;
                int next = pos + 1;
                cells[pos] = cells[next];
                pos = next;
              }
              this.reserveSize = size - 1;
              reserve[pos] = 0;
              piles[cursorPile][dest] = card;
            } else {
              // Moves the whole run from sourceIndex to the end of the source pile. It then turns
              // the source's new last card face up.
              int idx = this.sourceIndex;
              while (idx < maxPileDepth) {
                int[][] table = piles;
                int[] from = table[this.sourcePile];
                int c = from[idx];
                if (c == 0) {
                  break;
                }
                table[cursorPile][dest] = c;
                from[idx] = 0;
                idx++;
                dest++;
              }
              if (lastCardIndex(this.sourcePile) >= 0) {
                int[][] table = piles;
                int from = this.sourcePile;
                table[from][lastCardIndex(from)] &= ~0x100;
              }
            }
          } else {
            int kind = gameType;
            // For these types the waste card sits at reservePos - 1 inside reserve. Removing it
            // shifts the later cells down, and both reservePos and reserveSize drop by one.
            if (kind == 68 || kind == 69 || kind == 70 || 89 <= kind && kind <= 92) {
              int pos = this.reservePos - 1;
              int size;
              while (true) {
                size = this.reserveSize;
                if (pos >= size) {
                  break;
                }
                int[] cells = reserve;
                int next = pos + 1;
                cells[pos] = cells[next];
                pos = next;
              }
              this.reservePos--;
              this.reserveSize = size - 1;
              reserve[pos] = 0;
            } else {
              int slot = reserveIndex();
              reserve[slot] = 0;
              int[] stock = stockState;
              // The count of visible stock cards is lowered but never goes below 0.
              int available = stock[0];
              if (available > 0) {
                stock[0] = available - 1;
              }
            }
            piles[cursorPile][dest] = card;
          }
          boardChanged = true;
          int kind = gameType;
          // Types 78-80 test for a clear after every move. On a clear this returns early and skips
          // the redraw and updateView.
          if ((kind == 78 || kind == 79 || kind == 80) && isCleared()) {
            playing = false;
            onCleared();
            return;
          }
        }
      } else if (pile == 21 && this.sourcePile == 20) {
        saveUndo();
        this.reservePos++;
      }
      requestRedraw();
    }
    updateView();
  }

  /**
   * Each case flips one bit with XOR, so selecting an option twice restores it. Case 3 flips a bit
   * in extraFlags instead of optionFlags.
   */
  private void toggleOption(int index) {
    int option = optionIds[index];
    boolean fallback = false;
    switch (option) {
      case 0:
        optionFlags ^= 1;
        // Turning this option either way resets idleCount. The clock is shown exactly when bit 1
        // ends up set.
        idleCount = 0;
        optionLabels[index] = optionLabel0();
        setClockShown((optionFlags & 1) != 0 ? true : fallback);
        break;
      case 1:
        optionFlags ^= 2;
        optionLabels[index] = optionLabel1();
        break;
      case 2:
        optionFlags ^= 4;
        optionLabels[index] = optionLabel2();
        break;
      case 3:
        extraFlags ^= 1;
        optionLabels[index] = optionLabel3();
        break;
      case 4:
        optionFlags ^= 0x1000;
        optionLabels[index] = optionLabel4();
        break;
      case 5:
        // Only raises a volatile flag. The quit itself happens wherever that flag is read.
        quitRequested = true;
        break;
      case 6:
        showConfirm(0, 24,
            "\u5e83\u544a\u52d5\u753b\u3092\u6700\u5f8c\u307e\u3067\u8996\u8074\u3057\u3001\u4eca\u304b\u3089\n\u901a\u5e38\u5e83\u544a\u309224\u6642\u9593\u975e\u8868\u793a\u306b\u3057\u307e\u3059\u304b\uff1f\n\u975e\u8868\u793a\u4e2d\u306f\u5e83\u544a\u901a\u4fe1\u3082\u884c\u3044\u307e\u305b\u3093\u3002\n\uff08\u975e\u8868\u793a\u4e2d\u306e\u5834\u5408\u6642\u9593\u5ef6\u9577\uff09",
            "\u4eca\u304b\u308924\u6642\u9593\u5e83\u544a\u304c\n\u975e\u8868\u793a\u3068\u306a\u308a\u307e\u3059");
        break;
      case 7:
        openLink("https://studio.example/privacy.phtml?app=Card");
        break;
      default:
        break;
    }
  }

  /**
   * layoutLeft centres a board of boardWidth on x = 120, so boardWidth must hold the width for
   * this layout when this runs. For example, a width of 200 gives layoutLeft 20.
   */
  private void layoutBoard() {
    configureColumns(8);
    layoutLeft = 120 - boardWidth / 2;
    layoutTop = 20;
    layoutGapX = 48;
    layoutLower = 140;
    layoutStepX = 20;
    layoutStepY = 20;
    maxPileDepth = 8;
    cardOverlap = 12;
    rowGap = 48;
  }

  private void stopGame() {
    // The state is changed before the activity exits, and the thread reference is dropped
    // afterwards.
    state = -4;
    activity.exit();
    thread = null;
  }

  private int findHint(int pile) {
    return -1;
  }

  /**
   * Only presses in state 103 while touch is not locked are consumed. It returns true even when
   * dialog button 0 is off and the touch goes unhandled.
   */
  private boolean handleDialogTouch(int x, int y, boolean pressed) {
    if (!pressed) {
      return false;
    }
    if (state != 103 || touchLocked) {
      return false;
    }
    if (dialogButtons[0]) {
      handleTouch(x, y, pressed);
      touchHandled = true;
    }
    return true;
  }

  // Checks each row, then each column of the 5x5 grid.
  private void checkLines() {
    int[] line = new int[5];
    int lineIndex = 0;
    for (int row = 0; row < 5; row++) {
      int[] cells = grid[row];
      line[0] = cells[0];
      line[1] = cells[1];
      line[2] = cells[2];
      line[3] = cells[3];
      line[4] = cells[4];
      checkLine(line, lineIndex);
      lineIndex++;
    }
    for (int col = 0; col < 5; col++) {
      int[][] cells = grid;
      line[0] = cells[0][col];
      line[1] = cells[1][col];
      line[2] = cells[2][col];
      line[3] = cells[3][col];
      line[4] = cells[4][col];
      checkLine(line, lineIndex);
      lineIndex++;
    }
  }

  private void drawShadowText(String text, int x, int y, int color, int shadowColor) {
    // The shadow is drawn first, offset by 1 pixel, so the main text lands on top of it.
    drawColoredText(text, x + 1, y + 1, shadowColor);
    drawColoredText(text, x, y, color);
  }

  /**
   * The per-state handler runs before the per-game-type update. States and types not listed do
   * nothing.
   */
  private void updateByState() {
    switch (state) {
      case 106:
        drawBackBar();
        break;
      case 107:
        drawMenu2();
        break;
      case 108:
        drawBackButton();
        break;
      case 109:
        showNumberPrompt();
        break;
      case 110:
        drawInfoPanel();
        break;
      case 111:
        showConfirmDialog();
        break;
      case 112:
        showRetryDialog();
        break;
      default:
        break;
    }
    switch (gameType) {
      case 0:
      case 1:
      case 2:
        updatePlayScreen();
        break;
      case 3:
      case 4:
      case 5:
      case 6:
        updatePlayScreen();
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
        refreshScreen();
        break;
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
        setFooterButtons();
        break;
      case 29:
        updatePlayScreen();
        break;
      case 30:
        updatePlayScreen();
        break;
      case 31:
      case 32:
        drawStateMenu2();
        break;
      case 33:
      case 56:
      case 57:
      case 58:
      case 59:
      case 60:
      case 61:
        updateSoftKeys();
        break;
      case 34:
        updatePlayScreen();
        break;
      case 35:
      case 36:
        updatePlayScreen();
        break;
      case 37:
      case 67:
        refreshSoftKeys();
        break;
      case 38:
        updateType38();
        break;
      case 39:
        handleState();
        break;
      case 40:
      case 65:
      case 66:
        updatePlayScreen();
        break;
      case 41:
      case 42:
      case 54:
      case 55:
        handleRenderState();
        break;
      case 43:
        setMenuButtons();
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
        updateSoftKeys();
        break;
      case 71:
        drawScreen();
        break;
      case 72:
      case 73:
      case 74:
        updatePlayScreen();
        break;
      case 75:
      case 76:
      case 77:
        drawStateMenu();
        break;
      case 81:
        updatePlayScreen();
        break;
      case 82:
        updatePlayScreen();
        break;
      case 83:
        handleState2();
        break;
      case 84:
      case 85:
      case 86:
        renderInState();
        break;
      case 87:
      case 88:
        updatePlayScreen();
        break;
      case 93:
        updatePlayScreen();
        break;
      default:
        break;
    }
  }

  private void updateType38() {
    int current = this.state;
    // State 101 starts the intro. State 103 sets the labels, shows the menu bar and starts the
    // game.
    if (current != 101) {
      if (current == 103) {
        setLabel(1, "");
        setLabel(2, "\uff92\uff86\uff6d\uff70");
        drawButtons();
        startGame();
      }
    } else {
      showGameRules();
    }
  }

  private void redrawBoard() {
    // Only one kind of redraw runs per call: piles only, then cursor only, then a full redraw.
    // Each flag clears itself, so the next call falls through to the full redraw.
    if (partialRedraw) {
      partialRedraw = false;
      drawPiles();
      return;
    }
    if (cursorMoved) {
      cursorMoved = false;
      // The old cursor position is erased before the new one is drawn, and the new position is
      // then remembered for the next erase.
      drawCursor(prevCursorX, prevCursorY, false);
      drawCursor(cursorX, this.cursorY, true);
      prevCursorX = cursorX;
      prevCursorY = this.cursorY;
      return;
    }
    drawBackground();
    drawPiles();
    drawFoundations();
    for (int suit = 0; suit < 4; suit++) {
      for (int rank = 0; rank < 13; rank++) {
        drawCardCell(rank, suit);
      }
    }
    if (!cursorHidden) {
      drawCursor(cursorX, this.cursorY, true);
    }
  }

  private void drawStatusBar() {
    int type = gameType;
    int textY = 2;
    if (type == 59) {
      clearRect(160, 0, 80, 20);
      // Time is shown in whole seconds. For example, 61500 ms shows as 61.
      drawText(formatTime(elapsedMillis / 1000), 166, 3);
      this.renderer.drawImage(movesIcon, 164, 20);
      drawText(formatCounter(moveCount, 2), 212, 19);
    } else {
      String text;
      int textX;
      if (type == 33) {
        clearRect(140, 220, 100, 20);
        drawText(formatTime(elapsedMillis / 1000), 144, 222);
        GameRenderer target = this.renderer;
        SpriteImage icon = movesIcon;
        textY = 206;
        target.drawImage(icon, 144, 206);
        text = "" + moveCount;
        textX = 208;
      } else {
        // The default layout clears a full-width black strip 19 pixels tall across the top.
        fillRect(0, 0, 240, 19, Color.rgb(0, 0, 0));
        drawText(formatTime(elapsedMillis / 1000), 4, 2);
        this.renderer.drawImage(movesIcon, 168, 3);
        text = "" + moveCount;
        textX = 216;
      }
      drawText(text, textX, textY);
    }
  }

  private void showSplash() {
    ImageHolder asset = ImageLoader.loadImage("AndSplash.png");
    asset.decode();
    splashImage = asset.toSprite();
    gameEngine.beginFrame();
    float width = surfaceWidth;
    float factor = scale;
    // Converts surface pixels to logical units. With a width of 480 and a scale of 2 that is 240,
    // so the 200-pixel splash is placed at (240 - 200) / 2 = 20, less the insets and origin.
    int height = (int) (surfaceHeight / factor);
    int offsetX = (int) (insetX / factor);
    int offsetY = (int) (insetY / factor);
    gameEngine.drawImage(splashImage, ((int) (width / factor) - 200) / 2 - offsetX - originX, (height - 33) / 2 - offsetY - originY);
    gameEngine.endFrame();
    // The splash is drawn for a single frame, then released before the 250 ms pause.
    splashImage.recycle();
    splashImage = null;
    sleepQuietly(250L);
  }

  private void drawReserve() {
    // Only type 64 draws reserve cells. The held cell is highlighted, and the draw flags are
    // restored afterwards.
    if (gameType == 64) {
      drawingReserve = true;
      normalDraw = false;
      for (int slot = 0; slot < reserveCount; slot++) {
        highlightCard = holding && sourcePile == slot + 40;
        drawCard(reserveX + reserveSpacing * slot, reserveY, reserve[slot]);
      }
      highlightCard = false;
      drawingReserve = false;
      normalDraw = true;
    }
  }

  /**
   * Returns the last non-zero card before the first 0. An empty pile returns 0.
   */
  private int getTopCard(int pile) {
    int idx = 0;
    int top = 0;
    while (idx < maxPileDepth) {
      int card = piles[pile][idx];
      if (card == 0) {
        break;
      }
      idx++;
      top = card;
    }
    return top;
  }

  /**
   * Redraw of the play screen for game types that have no screen handler of their own: the rules
   * in state 101, the soft keys and the board in state 103.
   */
  private void updatePlayScreen() {
    if (state == 101) {
      showGameRules();
    } else if (state == 103) {
      setMessage("", "\uff92\uff86\uff6d\uff70");
      redrawBoard();
    }
  }

  /** True while a frame opened by refresh() still waits for present(). */
  private boolean framePending;

  /** Opens a frame and draws the whole board into it. */
  private void refresh() {
    renderer.beginFrame();
    framePending = true;
    partialRedraw = false;
    cursorMoved = false;
    redrawBoard();
  }

  /** Shows the frame opened by refresh(); does nothing when none is open. */
  private void present() {
    if (framePending) {
      framePending = false;
      renderer.endFrame();
    }
  }

  /** Asks the game loop for a redraw on its next pass. */
  private void requestRedraw() {
    needRedraw = true;
  }

  /** After a key action: ends the game when it is cleared, otherwise schedules the redraw. */
  private void updateView() {
    if (playing && isCleared()) {
      playing = false;
      onCleared();
      return;
    }
    requestRedraw();
  }

  /** Slides the held card from sourceIndex of its pile onto the end of the cursor pile. */
  private void animateMove() {
    int card = heldCard();
    int fromX = layoutLeft + sourcePile * layoutStepX;
    int fromY = layoutTop + sourceIndex * cardOverlap;
    int toX = layoutLeft + cursorPile * layoutStepX;
    int toY = layoutTop + (lastCardIndex(cursorPile) + 1) * cardOverlap;
    present();
    for (int step = 1; step <= 4; step++) {
      refresh();
      drawCard(fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4, card);
      present();
      sleepQuietly(30);
    }
  }

  /** A pile can be picked up when its last card is face up. */
  private boolean canPickUp(int pile) {
    int last = lastCardIndex(pile);
    return last >= 0 && (piles[pile][last] & 0x100) == 0;
  }

  /**
   * The card taken from sourcePile: a reserve cell (40 and up), the stock card at reservePos (20),
   * the waste's top card (21) or the first card of the run at sourceIndex of a tableau pile.
   */
  private int heldCard() {
    int source = sourcePile;
    if (source >= 40) {
      return reserve[source - 40];
    }
    if (source == 20) {
      return reserve[reservePos];
    }
    if (source == 21) {
      int kind = gameType;
      if (kind == 68 || kind == 69 || kind == 70 || 89 <= kind && kind <= 92) {
        return reserve[reservePos - 1];
      }
      return reserve[reserveIndex()];
    }
    return piles[source][sourceIndex];
  }

  /** Cards one more than the empty tableau piles may move together in type 68. */
  private int runLength() {
    int empty = 0;
    for (int pile = 0; pile < columnCount; pile++) {
      if (piles[pile][0] == 0) {
        empty++;
      }
    }
    return empty;
  }

  /**
   * Index in reserve of the waste's top card in the paged stock: the last card still there on the
   * turned pages. Taken cards leave 0 in reserve.
   */
  private int reserveIndex() {
    int per = drawSize > 1 ? drawSize : 1;
    int idx = Math.min(reservePos * per, reserveSize) - 1;
    while (idx > 0 && reserve[idx] == 0) {
      idx--;
    }
    return idx;
  }

  /** Cards in pile 21 (the turned-up waste) or in a tableau pile. */
  private int countCards(int pile) {
    if (pile != 21) {
      return lastCardIndex(pile) + 1;
    }
    int kind = gameType;
    int end;
    if (kind == 68 || kind == 69 || kind == 70 || 89 <= kind && kind <= 92) {
      end = reservePos;
    } else {
      end = Math.min(reservePos * (drawSize > 1 ? drawSize : 1), reserveSize);
    }
    int count = 0;
    for (int i = 0; i < end; i++) {
      if (reserve[i] != 0) {
        count++;
      }
    }
    return count;
  }

  /**
   * Turns the waste back into the stock: the cards left in reserve close up in order, nothing is
   * turned, and one recycle is used up (stockState[1]).
   */
  private void recycleStock() {
    saveUndo();
    int size = 0;
    for (int i = 0; i < reserveSize; i++) {
      if (reserve[i] != 0) {
        reserve[size++] = reserve[i];
      }
    }
    for (int i = size; i < reserveSize; i++) {
      reserve[i] = 0;
    }
    reserveSize = size;
    reservePos = 0;
    stockState[0] = 0;
    stockState[1]--;
    requestRedraw();
  }

  /**
   * Pushes a snapshot for undo onto undoPiles: every pile, reserve, then reservePos, reserveSize,
   * stockState[0] and stockState[1]. Past 32 snapshots the oldest is dropped.
   */
  private void saveUndo() {
    if (undoPiles == null) {
      undoPiles = new int[32][];
    }
    if (undoCount >= undoPiles.length) {
      System.arraycopy(undoPiles, 1, undoPiles, 0, undoPiles.length - 1);
      undoCount = undoPiles.length - 1;
    }
    int size = reserve.length + 4;
    for (int[] pile : piles) {
      size += pile.length;
    }
    int[] snap = new int[size];
    int n = 0;
    for (int[] pile : piles) {
      System.arraycopy(pile, 0, snap, n, pile.length);
      n += pile.length;
    }
    System.arraycopy(reserve, 0, snap, n, reserve.length);
    n += reserve.length;
    snap[n] = reservePos;
    snap[n + 1] = reserveSize;
    snap[n + 2] = stockState[0];
    snap[n + 3] = stockState[1];
    undoPiles[undoCount++] = snap;
  }

  /** Sets the board width for count columns of 25 pixels. */
  private void configureColumns(int count) {
    columnCount = count;
    boardWidth = count * 25;
  }

  /** Draws the tableau piles (face-down cards as backs, the held run highlighted) and the reserve. */
  private void drawPiles() {
    for (int pile = 0; pile < columnCount; pile++) {
      int x = layoutLeft + pile * layoutStepX;
      if (piles[pile][0] == 0) {
        drawCard(x, layoutTop, 112);
        continue;
      }
      for (int idx = 0; idx < maxPileDepth && piles[pile][idx] != 0; idx++) {
        int card = piles[pile][idx];
        highlightCard = holding && pile == sourcePile && idx >= sourceIndex;
        drawCard(x, layoutTop + idx * cardOverlap, (card & 0x100) != 0 ? 256 : card);
      }
    }
    highlightCard = false;
    drawReserve();
  }

  /** One cell of the 13 x 4 chart below the board: the card once its foundation has passed it. */
  private void drawCardCell(int rank, int suit) {
    int card = (foundation[suit] & 0xf) > rank ? (suit + 1) << 4 | rank + 1 : 112;
    drawCard(layoutLeft + rank * layoutStepX, layoutLower + suit * layoutStepY, card);
  }

  /**
   * Scores one row or column of the 5 x 5 poker grid into lineScores: the payout of its hand
   * (handPayouts, straights above flushes), 0 for none; scoreTotal becomes the sum of all lines.
   * Empty cells (0 or 112) count as no card.
   */
  private void checkLine(int[] line, int lineIndex) {
    int[] ranks = new int[14];
    int suit = -1;
    boolean flush = true;
    int cards = 0;
    int low = 14;
    int high = 0;
    for (int card : line) {
      if (card == 0 || card == 112) {
        continue;
      }
      int rank = card & 0xf;
      ranks[rank]++;
      cards++;
      low = Math.min(low, rank);
      high = Math.max(high, rank);
      if (suit == -1) {
        suit = card & 0xf0;
      } else if (suit != (card & 0xf0)) {
        flush = false;
      }
    }
    int pairs = 0;
    int threes = 0;
    int fours = 0;
    for (int count : ranks) {
      if (count == 2) {
        pairs++;
      } else if (count == 3) {
        threes++;
      } else if (count == 4) {
        fours++;
      }
    }
    flush = flush && cards == 5;
    boolean royal = cards == 5 && ranks[1] == 1 && ranks[10] == 1 && ranks[11] == 1 && ranks[12] == 1 && ranks[13] == 1;
    boolean straight = royal || cards == 5 && pairs + threes + fours == 0 && high - low == 4;
    int hand;
    if (straight && flush) {
      hand = royal ? 8 : 7;
    } else if (fours > 0) {
      hand = 6;
    } else if (threes > 0 && pairs > 0) {
      hand = 5;
    } else if (straight) {
      hand = 4;
    } else if (flush) {
      hand = 3;
    } else if (threes > 0) {
      hand = 2;
    } else if (pairs == 2) {
      hand = 1;
    } else if (pairs == 1) {
      hand = 0;
    } else {
      hand = -1;
    }
    lineScores[lineIndex] = hand >= 0 ? handPayouts[hand] : 0;
    int total = 0;
    for (int score : lineScores) {
      total += score;
    }
    scoreTotal = total;
  }

  /** Payout of each poker line, rows 0 to 4 then columns 5 to 9, as checkLine scores them. */
  private final int[] lineScores = new int[10];

  /** Restores the table background over a rectangle. */
  private void clearRect(int x, int y, int width, int height) {
    renderer.drawRegion(backBuffer, x, y, x, y, width, height);
  }

  private void drawColoredText(String text, int x, int y, int color) {
    renderer.setColor(color);
    renderer.drawString(text, x, y);
  }

  /** Redraws the clock at once, showing the time or leaving it blank. */
  private void setClockShown(boolean shown) {
    lastClockMinute = 0;
    drawClock(shown);
  }

  /** Value shown for option 0, the clock (optionFlags bit 0x1). */
  private String optionLabel0() {
    return (optionFlags & 1) != 0 ? "\u8868\u793a\u3059\u308b" : "\u8868\u793a\u3057\u306a\u3044";
  }

  /** Value shown for option 1, the sub keys (optionFlags bit 0x2). */
  private String optionLabel1() {
    return (optionFlags & 2) != 0 ? "\u4f7f\u7528\u3059\u308b" : "\u4f7f\u7528\u3057\u306a\u3044";
  }

  /** Value shown for option 2, the sub key side (optionFlags bit 0x4). */
  private String optionLabel2() {
    return (optionFlags & 4) != 0 ? "\u5de6" : "\u53f3";
  }

  /** Value shown for option 3, screen sleep (extraFlags bit 0x1 keeps the screen on). */
  private String optionLabel3() {
    return (extraFlags & 1) != 0 ? "\u3057\u306a\u3044" : "\u3059\u308b";
  }

  /** Value shown for option 4, the navigation bar (optionFlags bit 0x1000 hides it). */
  private String optionLabel4() {
    return (optionFlags & 0x1000) != 0 ? "\u96a0\u3059" : "\u8868\u793a\u3059\u308b";
  }

  /**
   * Offers the rewarded ad of slot: the question in a yes/no dialog (dialogOpen, dialogId). The
   * reward, hours of no ads, and the text shown once it is granted are kept until the answer.
   */
  private void showConfirm(int slot, int hours, String question, String granted) {
    dialogId = slot;
    rewardHours = hours;
    statusText = granted;
    dialogOpen = true;
    setMessage("\u306f\u3044", "\u3044\u3044\u3048");
    showDialog(question, true);
  }

  /** Hours of no ads that the pending rewarded-ad offer grants. */
  private int rewardHours;
}
