package jp.ralrerel.card;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Calendar;

class AppHolder extends SurfaceView implements SurfaceHolder.Callback, Runnable {
  static Context appContext;
  public static GameRenderer renderer;
  private int layoutWidth;
  private int layoutHeight;
  private int dragStartX;
  private int elapsedMillis;
  private boolean cursorHidden;
  private byte inputMode;
  private int animFrame;
  private int animState;
  private int textIndex;
  private int dragStartY;
  private int dragOffsetX;
  private boolean dragging;
  private byte inputState;
  private int rightPanelWidth;
  private boolean paused;
  private int dragOffsetY;
  private boolean dirtyBoard;
  private boolean autoMoveEnabled;
  private int hintIndex;
  private int hintCount;
  private boolean moveBlocked;
  private boolean labelMode;
  private int columnWidth;
  private boolean clockHidden;
  private int focusIndex;
  private boolean soundEnabled;
  private int menuIndex;
  private int menuCount;
  private int tableauColumnCount;
  private boolean menuVisible;
  private int scrollOffset;
  private int maxStackDepth;
  private boolean messageVisible;
  private int messageTimer;
  private int openCardStep;
  private NoEmojiEditText inputField;
  private int selectedMenuItem;
  private int closedCardStep;
  private boolean gameOver;
  private int gameResult;
  private int foundationX;
  private boolean dialogShowing;
  private int undoCount;
  private int foundationStep;
  private boolean undoAvailable;
  private int gameType;
  private int visitedCount;
  private long startTime;
  SpriteImage handCursor;
  SpriteImage stockIcon;
  private long lastTickMillis;
  private int frameCounter;
  SpriteImage clockIcon;
  private int redrawTimer;
  private int touchX;
  private int dialogResult;
  private boolean touchActive;
  private int prevCursorX;
  private String inputText;
  private int touchY;
  private int prevCursorY;
  private int targetColumn;
  private int pressX;
  private int targetCell;
  private int movingCard;
  private SpriteImage cardSheet;
  private int cursorX;
  private int currentColumn;
  private SpriteImage cardBackImage;
  private boolean highlightEnabled;
  private boolean handVisible;
  SpriteImage buttonImage;
  private int cursorY;
  private int pressY;
  private int releaseX;
  private int releaseY;
  private boolean longPress;
  private SpriteImage overlayImage;
  SpriteImage iconImage;
  private int stackStep;
  private int stackStepTight;
  private int touchedIndex;
  private int activeColumn;
  private int cardWidth;
  private int reserveCount;
  private boolean redrawBoardDone;
  private int cardHeight;
  private SpriteImage cardFaces;
  private boolean redrawPending;
  private boolean pileChanged;
  private boolean swapMode;
  private boolean showMoveTarget;
  private GameRenderer screen;
  private int swapFrom;
  private boolean cursorMoved;
  public int flags2;
  private int swapTo;
  private boolean needsRepaint;
  private int columnCount;
  private Card host;
  private int rowCount;
  private int stockX;
  private int cardsLeft;
  private int clearedCount;
  private int moveCount;
  private int stockY;
  private int score;
  private boolean dragPreview;
  private boolean inputPending;
  private int dealCount;
  private boolean initialized;
  private int[] handStates;
  private int[] pileTimes;
  private int[][] hands;
  private int[] handCounts;
  private int[] pileTops;
  private int[] pileCounts;
  private int[] pileMoveCounts;
  private int[] columnHeights;
  private int[] columnOffsets;
  private int[] columnLimits;
  SpriteImage backgroundImage;
  private int[] counters;
  private int[] dealtCounts;
  private int[][] grid;
  private int[] reserveCards;
  private int[][] tableau;
  private int[][] foundations;
  private boolean[][] visited;
  private int gameState;
  private Thread thread;
  private int[] delayTimers;
  private int lastClockMinute;
  private boolean[] focusFlags;
  private boolean[] slotFlags;
  private int[] slotValues;
  private int[] slotTimers;
  private boolean[] dirtySlots;
  private SurfaceHolder surfaceHolder;

  private int getFocusIndex() {
    if (focusFlags[0] == false) {
      return -1;
    }
    return focusIndex;
  }

  private boolean dispatchTap(int x, int y, boolean pressed) {
    if (pressed == false) {
      return false;
    }
    if (gameState == 103) {
      int type = gameType;
      // Type -1 ignores taps. Types 0–2 and the case lists that break fall through to
      // touchTypeBasic, and unlisted types go to touchTypeOther.
      if (type != -1) {
        if (type != 0 && type != 1 && type != 2) {
          switch (type) {
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
              return touchUpBoard(x, y, pressed);
            case 29:
              return handleTapOnPanel(x, y, pressed);
            case 30:
              return touchUpGrid(x, y, pressed);
            case 31:
            case 32:
              return touchUpBoard(x, y, pressed);
            case 33:
            case 35:
            case 36:
            case 37:
              break;
            case 34:
              return touchUpBoard(x, y, pressed);
            default:
              switch (type) {
                case 39:
                case 72:
                case 73:
                case 74:
                  return touchUpBoard(x, y, pressed);
                case 40:
                case 65:
                case 66:
                  return touchUpBoard(x, y, pressed);
                case 41:
                case 42:
                case 54:
                case 55:
                  return touchUpBoard(x, y, pressed);
                case 43:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 67:
                case 84:
                case 85:
                case 86:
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
                  return touchUpBoard(x, y, pressed);
                case 71:
                  return onTouchInactive(x, y, pressed);
                case 75:
                case 76:
                case 77:
                  return handleTapOnPanel(x, y, pressed);
                case 81:
                case 82:
                  return touchUpBoard(x, y, pressed);
                case 83:
                  return touchType83(x, y, pressed);
                case 87:
                case 88:
                  return touchUpBoard(x, y, pressed);
                case 93:
                  return touchUpBoard(x, y, pressed);
                default:
                  return touchUpBoard(x, y, pressed);
              }
              break;
          }
        }
        return touchUpBoard(x, y, pressed);
      }
    }
    return false;
  }

  private void clearVisited() {
    for (int row = 0; row < rowCount; row++) {
      for (int col = 0; col < columnCount; col++) {
        visited[row][col] = false;
      }
    }
    visitedCount = 0;
  }

  private void refreshClock() {
    boolean showTime = true;
    // The time is shown when bit 0 of flags2 is set or labelMode is on.
    if ((flags2 & 1) == 0 && !labelMode) {
      showTime = false;
    }
    // A lastClockMinute of 0 forces a draw even while the clock is hidden. Otherwise a draw
    // happens only when the minute changes.
    if ((!clockHidden && showTime || lastClockMinute == 0) && gameState != -4) {
      // Fields 11 and 12 are HOUR_OF_DAY and MINUTE.
      Calendar localCalendar = Calendar.getInstance();
      // minutes since midnight
      int minutes = localCalendar.get(11) * 60 + localCalendar.get(12);
      if ((minutes != lastClockMinute) || (lastClockMinute == 0)) {
        lastClockMinute = minutes;
        drawClock(showTime);
      }
    }
  }

  private void drawColumnTop(int column) {
    int top = columnLength(column) - 1;
    if (top < 0) {
      return;
    }
    // Even columns are drawn with state 2 and odd columns with state 1.
    drawColumnCard(columnCardX(column, top), columnTopY(column), tableau[column][top], column % 2 == 0 ? 2 : 1, true);
  }

  /** One card at (x, y) in a drawing state of startMove; faceUp false draws its back. */
  private void drawColumnCard(int x, int y, int card, int state, boolean faceUp) {
    startMove(x, y, faceUp ? card : card | 0x100, state);
  }

  /** Redraws the top count cards of a column, highlighted. */
  private void drawStack(int column, int count) {
    int top = visibleTopIndex(column);
    int step = stackStepOf(column);
    for (int i = Math.max(0, top - count + 1); i <= top; i++) {
      startMove(columnCardX(column, i), 22 + i * step, tableau[column][i], 2);
    }
  }

  private void showSearchMenu() {
    if (gameState == 101) {
      showListSearchMenu();
    } else {
      if (gameState != 103) {
        return;
      }
      drawMenuItem(1, "検索");
      drawMenuItem(2, "ﾒﾆｭｰ");
      drawButtons();
      showGameSearchMenu();
    }
  }

  private void redrawBoard() {
    // Two quick paths: one redraws only the info panel, the other moves only the cursor. Both skip
    // the full board.
    if (redrawBoardDone) {
      redrawBoardDone = false;
      drawInfoPanel();
      return;
    }
    if (cursorMoved) {
      cursorMoved = false;
      // The old cursor is erased before the new one is drawn, and its position is recorded only
      // afterwards.
      drawCursor(prevCursorX, prevCursorY, false);
      drawCursor(cursorX, cursorY, true);
      prevCursorX = cursorX;
      prevCursorY = cursorY;
      return;
    }
    drawBackground();
    drawInfoPanel();
    drawBoardFrame();
    for (int row = 0; row < rowCount; row++) {
      for (int col = 0; col < columnCount; col++) {
        drawGridCell(col, row);
      }
    }
    if (!cursorHidden) {
      drawCursor(cursorX, cursorY, true);
    }
  }

  /** Redraws grid cell (column, row); a shown cursor sits 14 px inside the card's lower right corner. */
  private void drawCursor(int column, int row, boolean visible) {
    drawCell(column, row);
    if (visible) {
      screen.drawImage(cursorImage, gridCellX(column, row) + cardWidth - 14, gridCellY(column, row) + cardHeight - 14);
    }
  }

  /** Text with its top left at (x, y), in the renderer's current colour. */
  private void drawText(String text, int x, int y) {
    screen.drawString(text, x, y + screen.getFontSize() - screen.getDescent());
  }

  private void drawStatusBar() {
    fillRect(0, 221, 240, 19, Color.rgb(0, 0, 0));
    fillRect(0, 222, 100, 13, Color.rgb(0, 0, 0));
    screen.setColor(Color.rgb(255, 255, 255));
    drawText("" + formatTime(elapsedMillis / 1000), 4, 223);
    drawText("" + formatCounter(moveCount, 3), 84, 223);
    drawText(counters[3] + "/" + counters[4], 136, 223);
    // Game types 17 and above show no stock counter.
    if (gameType >= 17) {
      return;
    }
    screen.drawImage(stockIcon, 176, 224);
    drawText("" + reserveCount, 224, 223);
  }

  private void drawCenteredText(String text, int y, int foreground, int background) {
    drawShadowText(text, (240 - measureText2(text)) / 2, y, foreground, background);
  }

  // Puts the moving card on the first foundation that accepts it
  private boolean tryPlaceCard() {
    boolean placed = false;
    int i;
    // The 8 foundations form 2 rows of 4: i = 5 is row 1, column 1.
    for (i = 0; i < 8; i++) {
      int row = i / 4;
      int col = i % 4;
      if (canPlaceOnFoundation(foundations[row][col], movingCard)) {
        foundations[row][col] = movingCard;
        // Setting i to 99 marks success after the break. With 8 slots, i ends at 8 when no
        // foundation accepts the card.
        i = 99;
        break;
      }
    }
    if (i >= 99) {
      placed = true;
      cardsLeft -= 1;
      tableau[currentColumn][topCardIndex(currentColumn)] = 0;
    }
    // Returns false both when nothing was placed and when the last card was placed.
    return cardsLeft != 0 && placed;
  }

  private int findTopCardIndex(int column) {
    int i = 0;
    for (; ; ) {
      if ((i < maxStackDepth) && (tableau[column][i] != 0)) {
        i += 1;
      } else {
        // Returns -1 for an empty column and at most maxStackDepth - 1 for a full one.
        return i - 1;
      }
    }
  }

  private int foundationSlotX(int index, int row) {
    // Types 68–70 lay two rows of 4 foundations in one line, so row 1, index 2 is slot 6.
    if ((gameType == 68) || (gameType == 69) || (gameType == 70)) {
      return foundationX + (index + row * 4) * foundationStep;
    }
    return foundationX + index * foundationStep;
  }

  private void fillEmptyGridCell() {
    for (int row = 0; row < rowCount; row++) {
      for (int col = 0; col < columnCount; col++) {
        if (grid[row][col] == 0) {
          // Fills only the first empty cell in row-major order, taking the last reserve card.
          // reserveCount must be above zero, or the index is -1 and the access throws.
          grid[row][col] = reserveCards[reserveCount - 1];
          reserveCount -= 1;
          return;
        }
      }
    }
  }

  private String formatTime(int seconds) {
    // For example, 3725 s gives "1:02:05". Hours are not wrapped.
    int minutes = seconds / 60 % 60;
    String text = "" + seconds / 3600 + ":";
    if (minutes < 10) {
      text = text + "0";
    }
    text = text + minutes + ":";
    int secs = seconds % 60;
    if (secs < 10) {
      text = text + "0";
    }
    return text + secs;
  }

  // Picks an undealt card, retrying up to 10 times to avoid the given ranks
  private int pickRandomCard(int maxRank, int avoidRank1, int avoidRank2) {
    int tries = 0;
    int index;
    boolean unwanted;
    do {
      index = randomBelow(52);
      int rank = cardAt(index) & 0xf;
      // Passing 0 for maxRank or an avoid rank turns that filter off. The rank is the low 4 bits
      // of the card.
      unwanted = maxRank > 0 && rank <= maxRank;
      if (avoidRank1 > 0 && rank == avoidRank1) {
        unwanted = true;
      }
      if (avoidRank2 > 0 && rank == avoidRank2) {
        unwanted = true;
      }
    } while (dealtCounts[index] >= 1 || unwanted && ++tries < 10);
    return index;
  }

  private boolean isStrongerCard(int card, int other) {
    // An empty card counts as stronger than anything, even another empty one. Type 87 compares
    // whole card values, type 88 compares ranks only, and every other type returns false.
    if (card == 0) {
      return true;
    }
    if (other == 0) {
      return false;
    }
    if (gameType != 87) {
      if (gameType == 88 && (card & 0xf) > (other & 0xf)) {
        return true;
      }
    } else if (card > other) {
      return true;
    }
    return false;
  }

  // True when every non-empty column runs from king down without gaps
  private boolean isTableauOrdered() {
    for (int col = 0; col < tableauColumnCount; col++) {
      if (tableau[col][0] != 0) {
        int depth = 0;
        while (true) {
          int card = tableau[col][depth];
          if (card == 0) {
            break;
          }
          // The card at depth 0 must be a king, and each deeper card one rank lower. Empty columns
          // pass.
          if ((card & 0xf) != 13 - depth) {
            return false;
          }
          depth++;
        }
      }
    }
    return true;
  }

  // counters[0]/[1]: kind of destination/source (0 = column, 1 = reserve cell), counters[2]: card count
  private boolean tryMoveCards() {
    moveBlocked = false;
    int destKind = counters[0];
    if (destKind == counters[1]) {
      if (destKind != 0) {
        if (destKind == 1 && targetCell == activeColumn) {
          return false;
        }
      } else if (targetColumn == activeColumn) {
        return false;
      }
    }
    int count = counters[2];
    int destCard;
    if (destKind != 0) {
      if (destKind == 1) {
        // A reserve cell holding 112 is the only one that accepts a card, and a cell emptied by a
        // move is set back to 112.
        if (reserveCards[targetCell] != 112) {
          return false;
        }
        count = 1;
      }
      destCard = 0;
    } else if (stackSize(targetColumn) > 0) {
      destCard = tableau[targetColumn][stackSize(targetColumn) - 1];
    } else {
      destCard = 0;
    }
    int sourceKind = counters[1];
    int sourceCard;
    if (sourceKind != 0) {
      if (sourceKind != 1) {
        sourceCard = 0;
      } else {
        sourceCard = reserveCards[activeColumn];
      }
    } else {
      sourceCard = tableau[activeColumn][stackSize(activeColumn) - count];
    }
    int sourceRank = sourceCard & 0xf;
    int destRank = destCard & 0xf;
    // When both ends are columns and the destination rank falls inside the dragged run, count
    // shrinks so the run starts one rank below the destination. For example, dragging 5 cards
    // headed by a 9 (9..5) onto a 7: 7 <= 9 and 7 > 4, so count drops by 3 to 2 and the source
    // becomes the 6.
    if (counters[1] == 0 && counters[0] == 0 && destRank <= sourceRank && destRank > sourceRank - count) {
      count -= sourceRank - destRank + 1;
      sourceCard = tableau[activeColumn][stackSize(activeColumn) - count];
    }
    int movable;
    int movedCard;
    boolean limited;
    // Onto an empty column at most maxMovableCards() cards move; onto a card one more is allowed.
    // When the run is cut, movedCard is the head of the shorter run, so the rank and colour test
    // below applies to that card.
    if (counters[1] == 0) {
      movable = maxMovableCards();
      if (destCard == 0) {
        if (movable < count) {
          movedCard = tableau[activeColumn][stackSize(activeColumn) - movable];
          limited = true;
        } else {
          movable = count;
          movedCard = sourceCard;
          limited = false;
        }
      } else if (movable < count - 1) {
        movable++;
        movedCard = tableau[activeColumn][stackSize(activeColumn) - movable];
        limited = true;
      } else {
        movable = count;
        movedCard = sourceCard;
        limited = false;
      }
    } else {
      movable = count;
      movedCard = sourceCard;
      limited = false;
    }
    int neededRank = destRank - 1;
    // An empty destination accepts any card. This includes a reserve cell, whose destCard is
    // always 0, so a reserve move needs only the 112 check above.
    if ((movedCard & 0xf) == neededRank && isRedCard(movedCard) != isRedCard(destCard) || destCard == 0) {
      int toKind = counters[0];
      if (toKind != 0) {
        if (toKind == 1) {
          int fromKind = counters[1];
          if (fromKind != 0) {
            if (fromKind == 1) {
              reserveCards[activeColumn] = 112;
              reserveCards[targetCell] = movedCard;
              saveUndo();
            }
          } else {
            // A move into a reserve cell takes only the top card, matching count being forced to
            // 1.
            int card = tableau[activeColumn][stackSize(activeColumn) - 1];
            tableau[activeColumn][stackSize(activeColumn) - 1] = 0;
            reserveCards[targetCell] = card;
            saveUndo();
          }
        }
      } else {
        int fromKind = counters[1];
        if (fromKind != 0) {
          if (fromKind == 1) {
            reserveCards[activeColumn] = 112;
            tableau[targetColumn][stackSize(targetColumn)] = movedCard;
            saveUndo();
          }
        } else {
          // Both heights are read once before the loops, so the indices stay fixed while cards are
          // copied and then cleared.
          int sourceTop = stackSize(activeColumn);
          int destTop = stackSize(targetColumn);
          for (int i = 0; i < movable; i++) {
            tableau[targetColumn][destTop + i] = tableau[activeColumn][sourceTop - movable + i];
          }
          for (int i = 0; i < movable; i++) {
            tableau[activeColumn][sourceTop - movable + i] = 0;
          }
          saveUndo();
        }
      }
      moveCount++;
      updateCounters(0, 0);
      afterMove();
      dirtyBoard = true;
      return true;
    }
    // The message appears only when the whole run would have fitted by rank and colour but the
    // free-space limit cut it short.
    if (limited && (sourceCard & 0xf) == neededRank && isRedCard(sourceCard) != isRedCard(destCard)) {
      prepareMessage();
      showMessage("空スペース数が足りません…");
      waitForMessage();
      resumeAfterMessage();
    }
    return false;
  }

  private void onGameKey(int key) {
    if (gameState == 103) {
      handleGameKey(key);
    }
  }

  private void releaseInput(int button) {
    if (button == 2) {
      inputPending = false;
      clearSlot(2);
    }
  }

  private void computeStackSteps(int cardCount, int closedCount) {
    int closedHeight = closedCount * closedCardStep;
    int space = 176 - closedHeight;
    int spaceTight = 176 - cardHeight - closedHeight;
    // With no cards, both steps take the whole 176 px.
    if (cardCount == 0) {
      stackStep = 176;
      stackStepTight = 176;
      return;
    }
    int gaps = cardCount - 1;
    // For example, 10 open cards with openCardStep 20 and no closed cards give 9 gaps; 180 > 176,
    // so stackStep = 176 / 9 = 19.
    if (openCardStep * gaps <= space) {
      stackStep = openCardStep;
    } else {
      stackStep = space / gaps;
    }
    if (openCardStep * gaps <= spaceTight) {
      stackStepTight = openCardStep;
    } else {
      stackStepTight = spaceTight / gaps;
    }
    // Only game types 14–16 and 19–20 keep a separate tight step, which also leaves room for a
    // full card height.
    if ((14 > gameType || gameType > 16) && (19 > gameType || gameType > 20)) {
      stackStepTight = stackStep;
    }
  }

  private void showTextInputDialog(String text) {
    // Blocks a second dialog. Only the button listeners clear the flag, and the dialog cannot be
    // dismissed any other way, so one of them always runs.
    if (dialogShowing) {
      return;
    }
    dialogShowing = true;
    inputField = new NoEmojiEditText(appContext);
    inputField.setText(text);
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(host);
    localBuilder.setTitle("内容を入力してください");
    localBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        AppHolder.this.dialogShowing = false;
        // dialogResult is 2 for OK and 1 for Cancel, and inputText is empty after Cancel.
        AppHolder.this.dialogResult = 2;
        AppHolder.this.inputText = AppHolder.this.inputField.getText().toString();
      }
    });
    localBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        AppHolder.this.dialogShowing = false;
        AppHolder.this.dialogResult = 1;
        AppHolder.this.inputText = "";
      }
    });
    localBuilder.setCancelable(false);
    localBuilder.setView(inputField);
    localBuilder.create();
    localBuilder.show();
  }

  private void moveToFoundation(int fromCol) {
    if (cursorHidden) {
      return;
    }
    // A result of 0 or 1 moves the card to that pile. A result of -1 moves nothing and instead
    // sets the column state to 6 and counts it in clearedCount.
    int pile = findPileFor(hands[0][fromCol], true);
    if (pile != 0) {
      if (pile == 1) {
        // Unlike tryMoveCards, undo is saved here before the card leaves the hand.
        saveUndo();
        // 0行目のカードを pileTops[1] に移動
        pileTops[1] = hands[0][fromCol];
        hands[0][fromCol] = 0;
        pileChanged = true;
        needsRepaint = true;
        pileMoveCounts[0]++;
        dirtyBoard = true;
      }
    } else {
      saveUndo();
      // 0行目のカードを pileTops[0] に移動
      pileTops[0] = hands[0][fromCol];
      hands[0][fromCol] = 0;
      pileChanged = true;
      needsRepaint = true;
      pileMoveCounts[0]++;
      dirtyBoard = true;
    }
    if (pile != -1) {
      pileTimes[pile] = currentTime();
    } else {
      handStates[fromCol] = 6;
      clearedCount += 1;
      needsRepaint = true;
      clearSlot(0);
      startTimer(0);
    }
  }

  private void markCellsDirty(int count) {
    clearChoices();
    // count must not exceed the length of dirtySlots.
    for (int i = 0; i < count; i++) {
      dirtySlots[i] = true;
    }
  }

  private boolean touchType83(int x, int y, boolean pressed) {
    if (pressed == false) {
      return false;
    }

    if (gameState != 103) {
      return false;
    }

    if (touchedIndex != -1)
    {
      moveSelection(1);
      handVisible = false;
    }

    // The stock hit box extends 12 px right of and 24 px below the card. A touch on a selected
    // index and a stock hit can both act on one tap.
    if ((stockX <= x) && (x <= stockX + cardWidth + 12) && (stockY <= y) && (y <= stockY + cardHeight + 24))
    {
      moveSelection(6);
      handVisible = false;
    }

    return true;
  }

  private void clearVisitedAndReset() {
    for (int row = 0; row < rowCount; row++) {
      for (int col = 0; col < columnCount; col++) {
        visited[row][col] = false;
      }
    }
    // Unlike clearVisited, this resets counters[0] and leaves visitedCount unchanged.
    counters[0] = 0;
  }

  private void drawClock(boolean showTime) {
    if (clockHidden) {
      return;
    }

    Calendar localCalendar = Calendar.getInstance();

    int hour = localCalendar.get(11);
    int minute = localCalendar.get(12);


    String str = "";
    // Hours are padded with a space and minutes with a zero, so 9:05 becomes " 9:05".
    if (hour < 10) {
      str = str + " ";
    }
    String str2 = str + hour + ":";

    str = "";
    if (minute < 10) {
      str = str + "0";
    }
    str2 = str2 + str + minute;


    synchronized (LockHolder.lock) {
      renderer.beginFrame();
      // Clears the 14 px strip of the right panel before writing the new time.
      renderer.drawRegion(overlayImage, 240, 0, 0, 0, rightPanelWidth, 14);

      if (showTime == true) {

        str = labelMode ? "*LMW*" : str2;

        // Centres a 30 px wide label in the right panel.
        int x = 240 + (rightPanelWidth - 30) / 2;

        int i3 = Color.rgb(255, 255, 255);
        int i2 = Color.rgb(0, 0, 0);

        drawOutlinedText(str, x, 1, i3, i2);
      }

      renderer.endFrame();
    }
  }

  private void drawCell(int column, int row)
  {
    int cardState;
    // Only 13 columns by 4 rows are drawn, and anything outside is ignored. A visited cell shows
    // state 2 even when highlighted.
    if ((column < 0) || (13 <= column) || (row < 0) || (4 <= row)) {
      return;
    }

    cardState = visited[row][column] ? 2 : isHighlighted(column, row) ? 1 : 0;

    startMove(gridCellX(column, row), gridCellY(column, row), grid[row][column], cardState);
  }

  private void onCancelMenu() {
    if (gameState == 101) {
      showListCancelMenu();
      return;
    }

    if (gameState != 103) {
      return;
    }
    drawMenuItem(1, "");
    drawMenuItem(2, "ﾒﾆｭｰ");
    drawButtons();
    showGameCancelMenu();
  }

  private void drawGameBoard() {
    if (redrawBoardDone) {
      redrawBoardDone = false;
      drawStatusBar();
      return;
    }
    screen.drawImage(backgroundImage, 0, 0);
    drawStatusBar();
    // Swap mode draws both columns with a frame around each and skips the rest of the board.
    if (swapMode) {
      drawStack(swapFrom, stackSize(swapFrom));
      drawStack(swapTo, 1);
      int i2 = columnTopY(swapFrom);
      int i3 = 1 + swapFrom * columnWidth;
      int i1 = cardWidth - 1;
      int i4 = cardHeight - 1;
      int i5 = Color.rgb(51, 51, 170);
      drawFrameRect(i3, i2, i1, i4, i5, 2);
      i2 = columnTopY(swapTo);
      i3 = 1 + swapTo * columnWidth;
      i1 = cardWidth - 1;
      i4 = cardHeight - 1;
      i5 = Color.rgb(51, 51, 170);
      drawFrameRect(i3, i2, i1, i4, i5, 2);
      return;
    }

    if (showMoveTarget) {
      drawStack(counters[2], counters[1]);
    }
    int x, y;
    // bit 0x8000 marks a drag that started from the stock
    if ((0x8000 & activeColumn) != 0) {
      y = stockY + 12;
      x = stockX + 8;
    } else {
      y = columnTopY(activeColumn);
      int i7 = columnWidth * activeColumn;
      if (dragPreview == true) {
        int tmp;
        // The preview panel sits right of the column when it starts left of x = 180, otherwise to
        // its left, so it stays on the 240 px screen.
        if (i7 < 180) {
          tmp = cardWidth + i7 + 2;
        } else {
          tmp = i7 - cardWidth - 14;
        }

        int i4 = y - (counters[1] - 1) * stackStepOf(activeColumn);
        int i6 = visibleTopIndex(activeColumn);
        int panelY = i4 - 6;

        drawPanel(tmp, panelY, cardWidth + 12, cardHeight + 12);

        int faceDownCount = counters[1];
        // The preview card is drawn only when its index is not negative.
        if (i6 - faceDownCount >= 0) {
          tmp += 7;
          panelY += 6;
          drawCardImage(tmp, panelY, tableau[activeColumn][i6 - faceDownCount]);
        }
      }
      y += 20;
      x = i7 + 8;
    }

    if (cursorHidden == false) {
      if (handVisible == true) {
        screen.drawImage(handCursor, x, y);
      }
    }
  }

  private void drawTopBar() {
    fillRect(0, 0, 240, 19, Color.rgb(0, 0, 0));
    screen.setColor(Color.rgb(255, 255, 255));
    drawText(formatTime(elapsedMillis / 1000), 168, 2);
    screen.drawImage(clockIcon, 4, 3);
    drawText("" + score, 64, 2);

  }

  /** Clears the choice flags of the slots. */
  private void clearChoices() {
    for (int i = 0; i < slotFlags.length; i++) {
      slotFlags[i] = false;
    }
  }

  /** Number of cards in a column. */
  private int stackSize(int column) {
    return findTopCardIndex(column) + 1;
  }

  /** Index of the top card of a column, -1 when empty. */
  private int visibleTopIndex(int column) {
    return stackSize(column) - 1;
  }

  /** Step between the cards of a column, fitted to its card count. */
  private int stackStepOf(int column) {
    computeStackSteps(stackSize(column), 0);
    return stackStep;
  }

  private int columnCardX(int column, int index) {
    return 1 + column * columnWidth;
  }

  /** Y of the top card of a column; the column starts below the 19 px top bar. */
  private int columnTopY(int column) {
    int top = visibleTopIndex(column);
    return 22 + (top > 0 ? top * stackStepOf(column) : 0);
  }

  /** Game clock in milliseconds. */
  private int currentTime() {
    return elapsedMillis;
  }

  /** Frame around the card grid. */
  private void drawBoardFrame() {
    int x = gridCellX(0, 0) - 2;
    int y = gridCellY(0, 0) - 2;
    int width = gridCellX(columnCount - 1, 0) + cardWidth + 2 - x;
    int height = gridCellY(0, rowCount - 1) + cardHeight + 2 - y;
    drawFrameRect(x, y, width, height, Color.rgb(255, 255, 255), 1);
  }

  /** Outline of a rectangle, thickness px wide. */
  private void drawFrameRect(int x, int y, int width, int height, int color, int thickness) {
    fillRect(x, y, width, thickness, color);
    fillRect(x, y + height - thickness, width, thickness, color);
    fillRect(x, y, thickness, height, color);
    fillRect(x + width - thickness, y, thickness, height, color);
  }

  /** Pile (0 or 1) whose top is one rank from the card (K and A meet when wrap is set), or -1. */
  private int findPileFor(int card, boolean wrap) {
    for (int pile = 0; pile < 2; pile++) {
      int top = pileTops[pile];
      if (top == 0) {
        return pile;
      }
      int diff = Math.abs((top & 0xf) - (card & 0xf));
      if (diff == 1 || wrap && diff == 12) {
        return pile;
      }
    }
    return -1;
  }

  private int gridCellY(int column, int row) {
    return gridTop + row * (cardHeight + 2);
  }

  /** The grid cell under the cursor is highlighted while highlighting is on. */
  private boolean isHighlighted(int column, int row) {
    return highlightEnabled && column == cursorX && row == cursorY;
  }

  /** Suits 0x30 and 0x40 are red, 0x10 and 0x20 black. */
  private boolean isRedCard(int card) {
    int suit = card & 0xf0;
    return suit == 0x30 || suit == 0x40;
  }

  /** Cards that may move at once: (free cells + 1) doubled per empty column, less one. */
  private int maxMovableCards() {
    int free = 0;
    for (int i = 0; i < reserveCards.length; i++) {
      if (reserveCards[i] == 112) {
        free++;
      }
    }
    int empty = 0;
    for (int col = 0; col < tableauColumnCount; col++) {
      if (stackSize(col) == 0) {
        empty++;
      }
    }
    return ((free + 1) << empty) - 1;
  }

  private void prepareMessage() {
    renderer.beginFrame();
  }

  private void waitForMessage() {
    renderer.endFrame();
    waitForKey(1000);
  }

  /** Redraws the board over the message. */
  private void resumeAfterMessage() {
    renderer.beginFrame();
    drawGameBoard();
    renderer.endFrame();
  }

  private void showListSearchMenu() {
    drawMenuItem(1, "検索");
    drawMenuItem(2, "戻る");
    drawButtons();
  }

  private void showListCancelMenu() {
    drawMenuItem(1, "");
    drawMenuItem(2, "戻る");
    drawButtons();
  }

  /** Turns the search mode of the board on; the board is redrawn. */
  private void showGameSearchMenu() {
    inputMode = 1;
    redrawPending = true;
  }

  private void showGameCancelMenu() {
    inputMode = 0;
    redrawPending = true;
  }

  /** Recounts the cards on the foundations into counters[3] for the status bar. */
  private void updateCounters() {
    int count = 0;
    for (int row = 0; row < foundations.length; row++) {
      for (int col = 0; col < foundations[row].length; col++) {
        count += foundations[row][col] & 0xf;
      }
    }
    counters[3] = count;
  }

  /** Sets the move kinds (counters[0] destination, counters[1] source) and recounts. */
  private void updateCounters(int destKind, int sourceKind) {
    counters[0] = destKind;
    counters[1] = sourceKind;
    updateCounters();
  }
}
