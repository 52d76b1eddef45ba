package jp.ralrerel.card;
import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Game view that is a SurfaceView, receives its surface callbacks and is also the Runnable for its
 * own thread. Cards are ints where 0 means an empty slot, the low four bits hold the rank and bits
 * 4 to 7 hold the suit, as isAdjacentRank and playToFoundationRow read them.
 */
class AppHolder extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
  static Context appContext;
  public static GameRenderer screenRenderer;
  public static boolean soundEnabled;
  private int selectionState;
  private boolean boardDirty;
  private boolean gameStarted;
  private boolean gameFinished;
  private int frameCount;
  private boolean cardPicked;
  private boolean resumeRequested;
  private float scaleX;
  private boolean hintShown;
  private boolean menuOpen;
  private int menuIndex;
  private int menuTop;
  private int menuCount;
  private boolean showHelp;
  private int helpPage;
  private boolean helpVisible;
  private boolean confirmVisible;
  private boolean alertVisible;
  private boolean dialogVisible;
  private boolean cardSelected;
  private int dialogResult;
  private int dialogTimer;
  private boolean autoMoveEnabled;
  private boolean exitRequested;
  private boolean screenSleepLocked;
  private boolean cursorOnStock;
  private boolean eventsDeferred;
  private int pileCount;
  private int columnCount;
  private boolean moved;
  private int cardOverlap;
  private boolean dealFresh;
  private boolean firstMove;
  private int pauseTicks;
  private boolean quickMode;
  private int gameType;
  private int savedGameType;
  private boolean pendingEvent7;
  private int displayedGameType;
  private boolean inputActive;
  private boolean pendingEvent8;
  private long lastTime;
  private int startMode;
  private boolean pendingEvent9;
  private int cursorCol;
  private int menuCol;
  private boolean pendingEvent10;
  private int cursorRow;
  private int menuRow;
  private int savedMenuCol;
  private int sourcePile;
  private int savedMenuRow;
  private int sourceKind;
  private int menuSelection;
  SpriteImage iconImage;
  private int savedMenuSelection;
  private boolean eventsBusy;
  private boolean dialogChoice;
  private boolean hintMode;
  private boolean cursorVisible;
  SpriteImage backgroundImage;
  private int scoreValue;
  private int bestScore;
  private int timeValue;
  private int menuCursor;
  private boolean soundOn;
  private SpriteImage frameImage;
  private int waitCount;
  private int frameIndex;
  private int pageIndex;
  private int pendingAction;
  private int stockPageSize;
  SpriteImage cardSheet1;
  private int hitColumn;
  SpriteImage cardSheet2;
  private int sourceSlot;
  private int hitRow;
  private int stockPosition;
  private int cardWidth;
  private int stockCount;
  private boolean animating;
  private boolean resumed;
  private int cardHeight;
  private int stockAnim;
  private int scrollOffset;
  private int gridLeft;
  private int scrollLimit;
  private int gridTop;
  private int cellWidth;
  private int cellHeight;
  private GameRenderer renderer;
  private SpriteImage backImage;
  private int gridColumns;
  private int gridRows;
  private int stockX;
  private int cardsLeft;
  private boolean dragging;
  private String statusText;
  private boolean dropPending;
  private int animFrame;
  private SpriteImage rootImage;
  private int stockY;
  private volatile boolean running;
  private boolean moving;
  private int[][] pileOrigins;
  private int[] historyValues;
  private int[] lineCounts;
  private int[] deckCounts;
  private int[][] board;
  private int[] stockCards;
  private int[][] tableau;
  private int[] foundations;
  private int[][] foundationRows;
  private int[] playCounts;
  private int screenState;
  private Thread gameThread;
  private boolean[] optionFlags;
  private int[] optionValues;
  private int optionCount;
  private int[] animOffsets;
  private boolean[] enabledFlags;
  private String[] captions;
  private int[] settingIds;

  private void drawColumn(int column, int row, boolean cursorOnly)
  {
    int x = columnX(column, row);
    int y = columnY(column, row);
    if (cursorVisible)
    {
      drawCursorAt(x, y);
    }
    if (!cursorOnly)
    {
      // Row 1 is the stock slot. Any other row clears the column down to 12 px above the stock and
      // redraws all its cards.
      if (row == 1)
      {
        drawStock();
      } else
      {
        drawEmptySlot(x - 1, y,
                        cardWidth + 2, stockY - y - 12);
        for (int k = 0; k < gridRows; k++)
        {
          drawTableauCard(column, k);
        }
      }
    }
  }

  /** Y of row row at a column: row 0 is the foundation row, any other the column's top card. */
  private int columnY(int column, int row)
  {
    return row == 0 ? foundationTop : columnTopY(column);
  }

  private void highlightPosition(int index, boolean flag)
  {
    int[] pos = pileOrigins[index];
    int x = pos[0];
    int y = pos[1];

    if (flag)
    {
      fillRect(x - 2, y - 2, cardWidth + 4, cardHeight + 4,
              Color.rgb(255, 0, 0)); // red highlight
    } else
    {
      // The erased area is 3 px wider on each side, so it also covers the 2 px red border.
      x -= 3;
      y -= 3;
      drawEmptySlot(x, y, cardWidth + 6, cardHeight + 6);
    }
  }

  private void moveWasteToStock()
  {
    // Cards come off the top of the source line one by one, so the order is reversed: the old top
    // card ends at stockCards[0].
    for (int k = 0; k < cardsLeft; k++)
    {
      stockCards[k] = tableau[0][lineCounts[1] - 1];
      stockCount++;
      lineCounts[1]--;
    }
    lineCounts[0]++;
  }

  private int findRowAt(int x, int y)
  {
    // Only y is tested. The first row whose card span contains y wins, and -1 means none does.
    for (int row = 0; row < gridRows; row++)
    {
      for (int col = 0; col < gridColumns; col++)
      {
        int top = cellY(col, row);
        if (top <= y && y <= top + cardHeight)
        {
          return row;
        }
      }
    }
    return -1;
  }

  private int countEmptyPiles()
  {
    int count = 0;
    for (int i = 0; i < pileCount; i++)
    {
      if (getTopCard(i) == 0)
      {
        count++;
      }
    }
    return count;
  }

  private int wasteTopIndex()
  {
    // The index is base plus the turned count, minus one. For stockPosition 3, stockPageSize 3 and
    // 2 turned cards it is 6 + 2 - 1 = 7. Negative results become 0.
    int base = (stockPosition - 1) * stockPageSize;
    int page = lineCounts[0];
    int index = base + page - 1;
    if (index < 0)
    {
      return 0;
    }
    if (page <= 0)
    {
      // Nothing turned yet: step back to the last card still in the stock
      for (int i = index; i >= 0; i--)
      {
        if (stockCards[i] != 0)
        {
          return i;
        }
      }
      return index;
    }
    return index;
  }

  /**
   * Blends t through three anchors: animOffsets[0] before 40, a linear mix of [0] and [1] from 40
   * to 119, a mix of [1] and [2] from 120 to 199, and [2] from 200 on. At t = 80 the offset is
   * ([1]*40 + [0]*40) / 80, the average of the two. Integer division truncates.
   */
  private int computeOffset(int t)
  {
    int offset;
    if (t < 40) offset = animOffsets[0];
    else if (t < 120)
      offset = (animOffsets[1] * (t - 40) + animOffsets[0] * (120 - t)) / 80;
    else if (t >= 200)
      offset = animOffsets[2];
    else
      offset = (animOffsets[1] * (200 - t) + animOffsets[2] * (t - 120)) / 80;
    return t - offset;
  }

  /**
   * Returns a card index in 0..27 that deckCounts shows as unused, then marks it used. Each index
   * comes out at most once until deckCounts is cleared.
   */
  private int drawRandomCard(int rank)
  {
    int attempts = 0;
    int card;
    boolean retry;
    int[] counts;
    int used;
    do
    {
      card = randomBelow(28);
      int value = cardCode(card);
      // A rank of -1 takes any card. Otherwise, after 100 misses, retry turns false and the next
      // unused card is taken whatever its rank.
      if (rank != -1 && (value & 0xf) != rank)
      {
        // Keep looking for the wanted rank, but give up after 100 tries
        retry = attempts < 100;
        attempts++;
      } else
      {
        retry = false;
      }
      counts = deckCounts;
      used = counts[card];
    } while (used >= 1 || retry);
    counts[card] = used + 1;
    return card;
  }

  private boolean isCursorValid()
  {
    return isValidCursor(cursorCol, cursorRow, cursorOnStock);
  }

  private boolean canStackOn(int first, int second)
  {
    if (first != 0 && second != 0)
    {
      int rankA = first & 0xf;
      int rankB = second & 0xf;
      if (rankA + 1 == rankB)
      {
        return true;
      }
      if (rankB + 1 == rankA)
      {
        return true;
      }
      // Ace and King wrap around
      if (rankA == 1 && rankB == 13)
      {
        return true;
      }
      if (rankB == 1 && rankA == 13)
      {
        return true;
      }
    }
    return false;
  }

  private void playToFoundationRow()
  {
    cardPicked = false;
    int col = cursorCol;
    int index;
    // Cursor columns from 30 up are foundation slots, and 34 and above are the second row. For
    // cursorCol 35, index becomes 31 and row 1, so the card lands in foundationRows[1][1].
    if (col - 30 >= 4)
    {
      index = col - 4;
    } else
    {
      index = col;
    }
    col -= 30;
    int row;
    if (col >= 4)
    {
      row = 1;
    } else
    {
      row = 0;
    }
    int source = this.sourceSlot;
    int card;
    if (source <= 11)
    {
      card = getTopCard(source);
    } else
    {
      card = currentStockCard();
    }
    // An ace may start any free foundation of its suit: the first row if empty, else the second.
    // If both are taken, nothing moves. The cursor then jumps to that slot.
    if ((card & 0xf) == 1)
    {
      int slot = ((card & 0xf0) >> 4) - 1;
      int[][] rows = foundationRows;
      if (rows[0][slot] == 0)
      {
        cursorRow = 0;
      } else
      {
        if (rows[1][slot] != 0)
        {
          return;
        }
        cursorRow = 1;
      }
      slot += 30;
      cursorCol = slot;
    } else if (foundationRows[row][index - 30] + 1 != card)
    {
      return;
    }
    int[] target = foundationRows[row];
    index -= 30;
    target[index] = card;
    cardsLeft--;
    onCardPlayed();
    int from = this.sourceSlot;
    // Source 21 is the stock. Later cards shift left by one to close the gap, and the stock
    // position and count both drop by one.
    if (from == 21)
    {
      // Taken from the stock: close the gap
      int i = stockPosition - 1;
      int count;
      while (true)
      {
        count = this.stockCount;
        if (i >= count)
        {
          break;
        }
        int next = i + 1;
        stockCards[i] = stockCards[next];
        i = next;
      }
      stockPosition--;
      this.stockCount = count - 1;
      stockCards[i] = 0;
      lineCounts[0] = 0;
    } else
    {
      int last = lastCardIndex(from);
      tableau[this.sourceSlot][last] = 0;
    }
    // Input stops once no cards remain. Otherwise the normal post-move handling runs.
    if (cardsLeft == 0)
    {
      inputActive = false;
      finishRound();
    } else
    {
      endMove();
    }
  }

  private boolean handleMenuKey(int key)
  {
    int item = menuItemAt(this.menuCursor);
    // Keys 9, 12 and 15 are shortcuts that act as select (key 1) on items 0, 1 and 4, whatever
    // item the cursor is on.
    if (key != 9)
    {
      if (key != 12)
      {
        if (key == 15)
        {
          item = 4;
          key = 1;
        }
      } else
      {
        key = 1;
        item = 1;
      }
    } else
    {
      key = 1;
      item = 0;
    }
    if (key != 1)
    {
      int next;
      if (key != 2)
      {
        if (key != 3)
        {
          // Key 7 closes the menu and asks to exit. Any other unhandled key turns input off.
          if (key != 7)
          {
            inputActive = false;
            return false;
          }
          closeMenu();
          exitRequested = true;
          return false;
        }
        // Keys 2 and 3 move the cursor with wraparound. With 8 items, moving up from 0 goes to 7
        // and moving down from 7 goes to 0.
        next = this.menuCursor >= menuItemCount() - 1 ? 0 : this.menuCursor + 1;
      } else
      {
        int current = this.menuCursor;
        next = (current <= 0 ? menuItemCount() : current) - 1;
      }
      this.menuCursor = next;
    } else
    {
      int nextState;
      switch (item)
      {
        case 0:
          // A running game asks for confirmation first. Without one, a new deal starts at once.
          if (gameStarted)
          {
            dialogChoice = false;
            nextState = 111;
            break;
          }
          startGame(-1);
          resumed = false;
          screenState = 103;
          return true;
        case 1:
          dialogChoice = false;
          nextState = 112;
          break;
        case 2:
          closeMenu();
          changeState(18);
          return true;
        case 3:
          closeMenu();
          changeState(8);
          return true;
        case 4:
          pageIndex = 0;
          nextState = 107;
          break;
        case 5:
          saveCursorState();
          openRecords();
          return false;
        case 6:
          saveCursorState();
          resumeRequested = true;
          saveGame2();
          startMode = 1;
          screenState = 0;
          startGame();
          return false;
        case 7:
          saveCursorState();
          resumeRequested = true;
          showHelpScreen();
          return false;
        default:
          return false;
      }
      screenState = nextState;
    }
    return false;
  }

  private void playToFoundation()
  {
    cardPicked = false;
    moved = true;
    int source = this.sourcePile;
    int card;
    if (1 <= source && source <= 4 && sourceKind == 1)
    {
      card = getTopCard(source - 1);
    } else
    {
      card = currentStockCard();
    }
    int slot;
    search:
    {
      // A card whose rank equals lineCounts[18] opens the first empty foundation. Any other card
      // needs a foundation it can follow.
      if ((card & 0xf) == lineCounts[18])
      {
        for (slot = 0; slot < 4; slot++)
        {
          if (foundations[slot] == 0)
          {
            break search;
          }
        }
      } else
      {
        for (slot = 0; slot < 4; slot++)
        {
          int top = foundations[slot];
          // The card follows either as top + 1, or as top - 12 with the same suit bits. That is
          // the wrap from rank 13 to rank 1, e.g. top 0x2D takes 0x21. The suit check stops the
          // subtraction from matching a card of another suit.
          if (card == top + 1 || card == top - 12 && (card & 0xf0) == (top & 0xf0))
          {
            break search;
          }
        }
      }
      // Reached only when neither search broke out, so -1 means no foundation accepts the card.
      slot = -1;
    }
    if (slot != -1)
    {
      int from = this.sourcePile;
      if (from == 0 && sourceKind == 1)
      {
        int stockIndex = wasteTopIndex();
        foundations[slot] = card;
        stockCards[stockIndex] = 0;
        lineCounts[17]++;
        int count = this.stockCount;
        if (count > 0)
        {
          this.stockCount = count - 1;
        }
        refreshStock();
        if (this.stockCount <= 0 && currentStockCard() == 0)
        {
          cursorRow = 0;
        }
      } else if (from == 0 && sourceKind == 2)
      {
        foundations[slot] = card;
        int[] counts = lineCounts;
        // The reserve is kept in lineCounts itself. Its count is at [16], and its top card sits at
        // lineCounts[lineCounts[16] - 1].
        counts[counts[16] - 1] = 0;
        counts[16]--;
        refreshStock();
        if (lineCounts[16] <= 0)
        {
          cursorRow = 1;
        }
      } else
      {
        int last = lastCardIndex(from - 1);
        foundations[slot] = card;
        int pile = this.sourcePile;
        tableau[pile - 1][last] = 0;
        compactColumn(pile - 1);
        // last == 0 means the card removed was the column's only one.
        if (lineCounts[16] > 0 && last == 0)
        {
          // Column emptied: show it, then refill it from the reserve
          animating = false;
          // The empty column is drawn and held for 100 ms before the refill, so the emptied state
          // is seen.
          renderer.beginFrame();
          redrawBoard();
          renderer.endFrame();
          sleepQuietly(100);
          int[] column = tableau[this.sourcePile - 1];
          int[] counts = lineCounts;
          column[last] = counts[counts[16] - 1];
          counts[16]--;
          refreshStock();
          compactColumn(this.sourcePile - 1);
        }
      }
      cardsLeft--;
      onFoundationChanged();
      onCardPlayed();
      if (cardsLeft == 0)
      {
        inputActive = false;
        finishRound();
      } else
      {
        endMove();
      }
    }
  }

  /**
   * Searches the grid cell by cell. On a hit, hitColumn and hitRow are set and true is returned.
   * An exact pass runs first, so a cell's loose margins cannot take a point that lies inside its
   * neighbour.
   */
  private boolean findCellAt(int x, int y)
  {
    boolean wide = enabledFlags[0];
    int row = 0;
    int col;
    exact:
    while (true)
    {
      if (row >= gridRows)
      {
        // No exact hit: retry with a looser margin around each cell
        row = 0;
        loose:
        while (true)
        {
          if (row >= gridRows)
          {
            return false;
          }
          for (col = 0; col < gridColumns; col++)
          {
            int width = this.cellWidth;
            int left = col * width + gridLeft;
            int height = this.cellHeight;
            int top = row * height + gridTop;
            // The loose pass widens each cell by 8 px on each side and by 24 px below.
            if (left - 8 <= x && x <= left + width + 8 && top <= y && y <= top + height + 24)
            {
              break loose;
            }
          }
          row++;
        }
        break;
      }
      col = 0;
      while (true)
      {
        if (col >= gridColumns)
        {
          row++;
          continue exact;
        }
        int width = this.cellWidth;
        int left = col * width + gridLeft;
        int height = this.cellHeight;
        int top = row * height + gridTop;
        if (left <= x && x <= left + width && top <= y && y <= top + height)
        {
          break;
        }
        col++;
      }
      break;
    }
    hitColumn = col;
    hitRow = row;
    return true;
  }

  private void initDeal()
  {
    // The play counter only goes up when the deal replaces a game that had started.
    if (gameStarted)
    {
      playCounts[gameType]++;
    }
    int i = 0;
    int total;
    while (true)
    {
      total = 52;
      if (i >= 52)
      {
        break;
      }
      deckCounts[i] = 0;
      i++;
    }

    // clear board
    for (int r = 0; r < gridRows; r++)
    {
      for (int c = 0; c < gridColumns; c++)
      {
        board[r][c] = 0;
      }
    }

    // deal cards
    int row = 0;
    int dealt = 0;
    // Cards are dealt row by row until 52 are placed. Cells after the 52nd stay 0.
    deal:
    while (row < gridRows)
    {
      int col = 0;
      while (true)
      {
        if (col >= gridColumns)
        {
          row++;
          continue deal;
        }
        board[row][col] = dealCard(-1);
        if (++dealt >= 52)
        {
          break;
        }
        col++;
      }
      break;
    }

    // special handling
    if (gameType == 67)
    {
      int r = 0;
      first:
      while (r < gridRows)
      {
        int c = 0;
        while (true)
        {
          if (c >= gridColumns)
          {
            r++;
            continue first;
          }
          int[] line = board[r];
          int card = line[c];
          if (card == 60)
          {
            int[] target = board[0];
            int swapped = target[0];
            target[0] = card;
            line[c] = swapped;
            break;
          }
          c++;
        }
        break;
      }
      second:
      for (int r2 = 0; r2 < gridRows; r2++)
      {
        for (int c2 = 0; c2 < gridColumns; c2++)
        {
          int[] line = board[r2];
          int card = line[c2];
          if (card == 61)
          {
            int[] target = board[6];
            int swapped = target[3];
            target[3] = card;
            line[c2] = swapped;
            break second;
          }
        }
      }
    }

    // For type 67 the count starts at 50 instead of 52.
    cardsLeft = gameType == 67 ? 50 : total;
    cursorCol = 0;
    cursorRow = 0;
    selectionState = 0;
    gameStarted = false;
    gameFinished = false;
    dealFresh = true;
    firstMove = true;
    startNewGame();
  }

  private void flushPendingEvents()
  {
    if (!pendingEvent7 && !pendingEvent8 && !pendingEvent9 && !pendingEvent10)
    {
      return;
    }
    eventsBusy = true;
    // Three paths. Inside a frame, events are recorded directly. With a surface but no open frame,
    // the surface is locked first. Without a surface, a frame is opened and closed around the
    // recording. Events are always recorded in the order 7, 8, 9, 10.
    synchronized (LockHolder.lock)
    {
      if (screenRenderer.isInFrame())
      {
        if (pendingEvent7)
        {
          queueEffect(7);
        }
        if (pendingEvent8)
        {
          queueEffect(8);
        }
        if (pendingEvent9)
        {
          queueEffect(9);
        }
        if (pendingEvent10)
        {
          queueEffect(10);
        }
      } else if (screenRenderer.hasSurface())
      {
        // Only the game thread may draw; others leave it for later
        if (Thread.currentThread().getId() != gameThread.getId())
        {
          eventsDeferred = true;
          return;
        }
        if (!screenRenderer.isLocked())
        {
          screenRenderer.lock();
        }
        if (pendingEvent7)
        {
          queueEffect(7);
        }
        if (pendingEvent8)
        {
          queueEffect(8);
        }
        if (pendingEvent9)
        {
          queueEffect(9);
        }
        if (pendingEvent10)
        {
          queueEffect(10);
        }
        if (!screenRenderer.isLocked())
        {
          screenRenderer.unlock();
        }
      } else
      {
        screenRenderer.beginFrame();
        if (pendingEvent7)
        {
          queueEffect(7);
        }
        if (pendingEvent8)
        {
          queueEffect(8);
        }
        if (pendingEvent9)
        {
          queueEffect(9);
        }
        if (pendingEvent10)
        {
          queueEffect(10);
        }
        screenRenderer.endFrame();
      }
      // The flags are cleared inside the lock and only after recording, so no event is lost
      // between the two.
      pendingEvent7 = false;
      pendingEvent8 = false;
      pendingEvent9 = false;
      pendingEvent10 = false;
    }
    eventsBusy = false;
  }

  private boolean onTouchSelect(int x, int y, boolean pressed)
  {
    if (!pressed)
    {
      return false;
    }
    this.hitColumn = -1;
    this.hitRow = -1;
    // On the play screen any press is consumed, even one that misses every cell. A hit on an empty
    // cell returns false and leaves the cursor where it was.
    if (screenState == 103)
    {
      if (findCellAt(x, y))
      {
        int col = this.hitColumn;
        int row = this.hitRow;
        // With enabledFlags[0] set, a hit maps to the row above it, except on row 0.
        if (enabledFlags[0] && row > 0)
        {
          row--;
        }
        if (board[row][col] == 0)
        {
          return false;
        }
        cursorCol = col;
        cursorRow = row;
        cardSelected = true;
      }
      return true;
    }
    return false;
  }

  private boolean onTouchCancel(int x, int y, boolean pressed)
  {
    if (!pressed)
    {
      return false;
    }
    if (screenState != 103)
    {
      return false;
    }
    // -1 means no action is pending, so the press is consumed without running one.
    if (pendingAction != -1)
    {
      pressKey(1);
      cursorVisible = false;
    }
    return true;
  }

  private void resetFlags()
  {
    dragging = false;
    animating = false;
    moving = false;
    cardPicked = false;
  }

  private void drawIconAt(int x, int y)
  {
    renderer.drawRegion(iconImage, x, y, 0, 0, 11, 11);
  }

  private void drawSettingRow(int index, int y)
  {
    int setting = settingIds[index];
    String empty = "";
    String label;
    String value;
    switch (setting)
    {
      case 0:
        value = optionLabel0();
        label = "\u6642\u8a08\u8868\u793a";
        break;
      case 1:
        value = optionLabel1();
        label = "\u30b5\u30d6\u30ad\u30fc\u4f7f\u7528";
        break;
      case 2:
        value = getSideLabel();
        label = "\u30b5\u30d6\u30ad\u30fc\u4f4d\u7f6e";
        break;
      case 3:
        label = new StringBuilder().append("\u753b\u9762\u30b9\u30ea\u30fc\u30d7").append(screenSleepLocked ? "(#)" : empty)
                .toString();
        value = getSettingLabel();
        break;
      case 4:
        value = getDisplayOptionLabel();
        label = "\uff85\uff8b\uff9e\uff79\uff9e\uff70\uff7c\uff6e\uff9d\uff8a\uff9e\uff70";
        break;
      case 5:
        label = "\u30bf\u30c3\u30c1\u4f4d\u7f6e";
        value = "\u8abf\u6574\u3059\u308b";
        break;
      case 6:
        label = remainingHours(0) <= 20 ? "\u5e83\u544a\u975e\u8868\u793a" : "\u5e83\u544a\u975e\u8868\u793a\u4e2d";
        value = isTimerActive(0) ? "\u5f8c" + formatTimeLeft(0) : "\u3059\u308b";
        break;
      case 7:
        label = "\uff8c\uff9f\uff97\uff72\uff8a\uff9e\uff7c\uff70\uff8e\uff9f\uff98\uff7c\uff70";
        value = "\u78ba\u8a8d\u3059\u308b";
        break;
      default:
        label = "";
        value = "";
        break;
    }
    drawOutlinedText(label, 28, y + 6, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
    drawButton(128, y, 80, 22, index, value);
  }

  private void updateSoftKeys()
  {
    int state = this.screenState;
    if (state != 101)
    {
      if (state == 103)
      {
        setSoftKeyLabel(1, "\u691c\u7d22");
        setSoftKeyLabel(2, "\uff92\uff86\uff6d\uff70");
        drawSoftKeys();
        drawMenuHint();
      }
    } else
    {
      drawTitleSoftKeys();
    }
  }

  private void showRetryDialog()
  {
    setMessage("", "\u623b\u308b");
    showDialog("\u540c\u3058\u914d\u7f6e\u3092\u6700\u521d\u304b\u3089\u30d7\u30ec\u30fc\n\u3057\u306a\u304a\u3057\u307e\u3059\u304b\uff1f\n\u203b\u3053\u306e\u5f8c\u3001\u8a18\u9332/\u52dd\u6557\u306f\u6b8b\u308a\u307e\u305b\u3093\u3002",
            dialogChoice);
  }

  private void drawFoundationSlot(int col, int row, boolean cursorOnly)
  {
    int x = cellX(col, row);
    int y = cellY(col, row);
    // When only the cursor is wanted, it is drawn 2 px lower and the cards are left untouched.
    // Otherwise the slot is cleared and every foundation card is redrawn, clipped to the slot plus
    // a 12 px margin.
    if (cursorVisible && cursorOnly)
    {
      y += 2;
      drawCursorAt(x - 4, y);
    } else
    {
      drawEmptySlot(x - 4, y - 4, cardWidth + 8, cardHeight + 12);
    }
    if (!cursorVisible || !cursorOnly)
    {
      renderer.setClip(cellX(col, row) - 12, cellY(col, row) - 12, cardWidth + 24, cardHeight + 28);
      for (int r = 0; r < 4; r++)
      {
        for (int c = 0; c < 13; c++)
        {
          drawTableauCard(c, r);
        }
      }
      renderer.clearClip();
    }
  }

  private void drawStock()
  {
    // One card back per ten cards, stacked diagonally
    int layers = stockCount / 10;
    int x = -1;
    int y = -1;
    for (int i = 0; i < layers; i++)
    {
      x = stockX - i * 1;
      y = stockY - i * 2;
      drawCardImage(x, y, 256);
    }
    if (stockAnim < 25)
    {
      drawCardImage(x, y, stockCards[stockCount - 1]);
    }
  }

  private void saveCursorState()
  {
    int type = savedGameType = gameType;
    int selection = this.menuSelection;
    savedMenuSelection = selection;
    // The menu is a five-column grid. Selection 12 gives column 2, row 2.
    int col = savedMenuCol = selection % 5;
    int row = savedMenuRow = selection / 5;
    menuCol = col;
    menuRow = row;
    displayedGameType = type;
  }

  private int rankCount()
  {
    return gameType == 25 ? 14 : 13;
  }

  private int countEmptyColumns()
  {
    int count = 0;
    for (int i = 0; i < columnCount; i++)
    {
      if (tableau[i][0] == 0)
      {
        count++;
      }
    }
    return count;
  }

  private int columnSpacing(int column)
  {
    // Shrink the overlap until the column fits in 160 pixels
    int spacing = cardOverlap;
    int height;
    do
    {
      height = 0;
      // Height counts the full first card plus one overlap for each card after it, stopping at the
      // first empty slot.
      for (int i = 0; i < columnCount && tableau[column][i] != 0; i++)
      {
        if (i == 0)
        {
          height += cardHeight;
        } else
        {
          height += spacing;
        }
      }
    } while (height > 160 && --spacing > 5);
    return spacing;
  }

  /** Hides the in-game menu; the board is drawn again. */
  private void closeMenu()
  {
    menuOpen = false;
    boardDirty = true;
  }

  /** Closes the gaps left in a column, keeping the order of its cards. */
  private void compactColumn(int column)
  {
    int[] cards = tableau[column];
    int kept = 0;
    for (int i = 0; i < cards.length; i++)
    {
      if (cards[i] != 0)
      {
        cards[kept++] = cards[i];
      }
    }
    while (kept < cards.length)
    {
      cards[kept++] = 0;
    }
  }

  /** Cards still in play, bottom right. */
  private void drawMenuHint()
  {
    drawOutlinedText("\u6b8b" + cardsLeft, 196, 224, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
  }

  /** Redraws both soft keys (label slots 7 and 8). */
  private void drawSoftKeys()
  {
    pendingEvent7 = true;
    pendingEvent8 = true;
    flushPendingEvents();
  }

  /** Soft keys of the rules screen shown before a game. */
  private void drawTitleSoftKeys()
  {
    setButtons("", "\u623b\u308b");
  }

  /** The card of the board grid at column col, row row. */
  private void drawTableauCard(int col, int row)
  {
    int card = board[row][col];
    if (card != 0)
    {
      drawCardImage(cellX(col, row), cellY(col, row), card);
    }
  }

  /** The stock slot while it has cards, otherwise a cell that holds a card. */
  private boolean isValidCursor(int col, int row, boolean onStock)
  {
    if (onStock)
    {
      return stockCount > 0;
    }
    return row >= 0 && row < gridRows && col >= 0 && col < gridColumns && board[row][col] != 0;
  }

  /** Menu items shown, as menuItemAt numbers them. */
  private int menuItemCount()
  {
    int count = 0;
    while (count < 8 && menuItemAt(count) != -1)
    {
      count++;
    }
    return count;
  }

  /** A played card makes the deal count as started. */
  private void onCardPlayed()
  {
    gameStarted = true;
    firstMove = false;
  }

  private void onFoundationChanged()
  {
    boardDirty = true;
  }

  /** Menu item "save and continue". */
  private void openRecords()
  {
    saveGame2();
    closeMenu();
  }

  /** The stock or the reserve changed: the board is drawn again. */
  private void refreshStock()
  {
    boardDirty = true;
  }

  /** Menu item "save and quit". */
  private void showHelpScreen()
  {
    saveGame2();
    stopGame();
  }
}
