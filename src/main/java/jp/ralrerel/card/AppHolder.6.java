package jp.ralrerel.card;

import android.media.SoundPool;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class AppHolder extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
    private boolean cursorHidden;
    private int selectedSlot;
    private boolean stuckFlag;
    private int stockSize;
    private boolean confirmShown;
    private int frameCounter;
    private int lastScore;
    private int cardCount;
    private boolean animating;
    private boolean fastMode;
    private boolean flagged;
    private float scale;
    private boolean paused;
    private int drawCount;
    private int pairCount;
    private int score;
    private int rounds;
    private boolean dropInvalid;
    private boolean revealMode;
    private boolean hasUndo;
    private boolean clampToBounds;
    private boolean colChange;
    private boolean layoutReady;
    private boolean dragActive;
    private boolean dead;
    private boolean selectionMode;
    private SoundPool soundPool;
    private boolean surrendered;
    private int columnCount;
    private int roundsPlayed;
    private int colCount;
    private boolean extendedButtons;
    private boolean repaintNeeded;
    private boolean hintAvailable;
    private int totalRemaining;
    private boolean undoAvailable;
    private long lastTick;
    private boolean dragStartY;
    private int foundationX;
    private int cashOut;
    private int foundationY;
    private boolean showBack;
    private int foundationStep;
    private int betLevel;
    private int gameType;
    private int level;
    private int soundIndex;
    public int dropPosition;
    private boolean blinking;
    private boolean dealing;
    private long gameStartMillis;
    private boolean skipped;
    SpriteImage backImage;
    private int cursorCol;
    private SpriteImage overlayImage;
    private boolean canClear;
    private int selectedCol;
    private SpriteImage bannerImage;
    private int selectedRow;
    private int actionType;
    private boolean soundMode;
    private int actionSource;
    private int curLevel;
    private int prevX;
    private int lastKey;
    private int prevY;
    private long startTime;
    private int exchangeKey;
    private long timerStart;
    private boolean autoMode;
    private boolean showCursor;
    SpriteImage deckImage;
    private int halfWidth;
    private int spriteCount;
    private int maxStock;
    private int animStep;
    private boolean annotSelected;
    private SpriteImage deckImagePortrait;
    private int offsetX;
    private int hitColumn;
    SpriteImage backgroundImage;
    private long elapsed;
    private int hitRow;
    SpriteImage frontImage;
    private int activeColumn;
    private int offsetY;
    private int hitCardIndex;
    private int pageIndex;
    private int cardWidth3;
    private int stockCount;
    private boolean autoPlay7;
    private int cardHeight2;
    private int originY2;
    private boolean pausedState;
    private GameRenderer renderer;
    private boolean stepDone;
    private long clickTime;
    private int boardWidth;
    private Card host;
    private int dealIndex;
    private int gridRows;
    private boolean confirmed;
    private int dealCount;
    private int stockX;
    private int cardsLeft;
    private int drawY;
    private SpriteImage optionsSprite;
    private int stockY;
    private volatile boolean running2;
    private int soundKey;
    private boolean isAnimating2;
    final int betValues[];
    final String menuLabels[];
    private int scores[];
    SpriteImage backBuffer;
    SpriteImage backBuffer4;
    private int counters[];
    private int deckCounts3[];
    private int deckSeen[];
    private int board2[][];
    private int stockCards[];
    private int tableau[][];
    private int foundationTops[];
    private int handCards[][];
    private boolean[][] faceDown;
    final int cardMatrix[][];
    private int state;
    private int pinnedCards[];
    private int avgX[];
    private StringBuffer labels[];
    private int soundIds[];

    /**
     * Handles key 3 while the stuck flag is set.
     *
     * @param key key code
     */
    private void handleKeyThree(int key)
    {
        if ((key == 3) && (stuckFlag))
        {
            // The flag is cleared first, so a repeated key 3 does nothing until the flag is set
            // again.
            stuckFlag = false;
            playAutoMove(false);
            dealing = true;
            clearSlot(3);
        }
    }

    /**
     * Sets one menu item and redraws the buttons.
     *
     * @param slot menu slot
     * @param text Text to draw.
     */
    private void showMessage(int slot, String text)
    {
        drawMenuItem(slot, text);
        drawButtons();
    }

    /**
     * Bubble-sorts the first cards of an array using comesAfter.
     *
     * @param cards cards to sort
     * @param count number of cards to sort
     */
    private void sortCards(int cards[], int count)
    {
        // This is a bubble sort. Each pass carries the first card in comesAfter order back to
        // index i. Cards are swapped only when comesAfter is true, so equal cards keep their
        // order. A count of 0 or 1 returns at once.
        int i = 0;
        while (true)
        {
            int j = count - 1;
            if (i >= j)
            {
                return;
            }
            for (; j > i; j--)
            {
                int prev = j - 1;
                if (comesAfter(cards[prev], cards[j]))
                {
                    int tmp = cards[j];
                    cards[j] = cards[prev];
                    cards[prev] = tmp;
                }
            }
            i++;
        }
    }

    /**
     * Redraws the four foundation piles into the back buffer.
     */
    private void clearSelection()
    {
        // setMode draws through the renderer field, so the field is pointed at backBuffer4 for the
        // loop and must be restored afterwards, or later screen drawing would go to the back
        // buffer.
        GameRenderer saved = renderer;
        renderer = new GameRenderer(backBuffer4);
        for (int i = 0; i < 4; i++)
        {
            setMode(foundationX + foundationStep * i, foundationY, foundationTops[i], 1);
        }
        renderer = saved;
    }

    /**
     * Sets the soft button labels for the current state.
     */
    private void setButtonLabels()
    {
        // State 109 blanks the labels in the layout matching extendedButtons and switches the
        // button mode. Every other state turns that mode off.
        if (state == 109)
        {
            if (!extendedButtons)
            {
                setLabels4("", "", "", "");
            }
            else
            {
                setLabels6("", "", "", "", "", "");
            }
            setButtonMode(true);
        }
        else
        {
            setButtonMode(false);
        }
        String label1;
        String label2;
        String label3;
        String label4;
        String label5;
        String label6;
        if (state == 1 || state == 2)
        {
            label1 = "";
            label2 = "";
            label3 = " 前の\nページ";
            label4 = " 次の\nページ";
            label5 = "";
            label6 = "";
        }
        else if (state == 103)
        {
            // Games whose cardMatrix entry 4 is 1 always use the six-label layout, even when
            // extendedButtons is off.
            if (cardMatrix[gameType][4] == 1)
            {
                label1 = "";
                label2 = "記録\n見る";
                label3 = "最初\nから";
                label4 = "説明\n見る";
                label5 = "";
                label6 = "";
            }
            else if (!extendedButtons)
            {
                // The four-button layout is set here and the method returns early, skipping the
                // shared six-label call.
                setLabels4(hintAvailable ? "ヒント" : "", "説明\n見る", undoAvailable ? "ｱﾝﾄﾞｩ" : "",
                        "最初\nから");
                return;
            }
            else if (selectionMode && isSelectingCard())
            {
                label1 = "保存";
                label2 = "記録\n見る";
                label3 = "最初\nから";
                label4 = "説明\n見る";
                label5 = "上選択";
                label6 = "下選択";
            }
            else if (selectionMode && isConfirmingCard())
            {
                label1 = "保存";
                label2 = "記録\n見る";
                label3 = "最初\nから";
                label4 = "説明\n見る";
                label5 = "上確認";
                label6 = "下確認";
            }
            else
            {
                label5 = undoAvailable ? "ｱﾝﾄﾞｩ" : "";
                label6 = hintAvailable ? "ヒント" : "";
                label1 = "保存";
                label2 = "記録\n見る";
                label3 = "最初\nから";
                label4 = "説明\n見る";
            }
        }
        else
        {
            if (!extendedButtons)
            {
                setLabels4("", "", "", "");
                return;
            }
            label1 = "";
            label2 = "";
            label3 = "";
            label4 = "";
            label5 = "";
            label6 = "";
        }
        setLabels6(label1, label2, label3, label4, label5, label6);
    }

    /**
     * Handles a touch on a slot during play.
     *
     * @return true if handled
     */
    private boolean handleTouchSlot(int x, int y, boolean down)
    {
        // In state 103, every press is consumed, even one that hits no slot.
        if (state != 103 || !down)
        {
            return false;
        }

        int idx = findColumnAt(x, y);
        if (idx != -1)
        {
            cursorCol = idx;
            moveSelection(1);
            showCursor = false;
        }
        return true;
    }

    /**
     * Resets the current turn's selection state.
     */
    private void resetTurnState()
    {
        dragStartY = false;
        // -1 marks that no action, source or previous position is set.
        actionType = -1;
        actionSource = -1;
        prevX = -1;
        prevY = -1;
        lastTick = -1L;
        animStep = 0;
    }

    /**
     * Draws boxed text lines.
     *
     * @param lines text lines
     * @param x left coordinate
     * @param y top coordinate
     * @param lineHeight line height
     * @param margin box width
     */
    private void drawTextBox(String lines[], int x, int y, int lineHeight, int margin)
    {
        // The box height is one getCardHeight() per line plus 11; lineHeight affects only the text
        // spacing.
        drawPanel(x, y, margin, (lines.length * getCardHeight()) + 11);
        drawLines(lines, x, y, lineHeight, (boolean[]) null);
    }

    /**
     * Draws the deck slot, empty or with the first foundation card.
     */
    private void drawDeckSlot()
    {
        // The first foundation card is shown only while counters[15] is positive.
        if (counters[15] > 0)
        {
            drawCardImage(foundationX, foundationY, foundationTops[0]);
        }
        else
        {
            drawCardImage(foundationX, foundationY, 112);
        }
    }

    /**
     * Sets the footer buttons for the current state.
     */
    private void setFooterButtons()
    {
        switch (state)
        {
            case 101:
                showRules4();
                break;

            case 103:
                // "戻す" is offered only while counters[1] is below getStageRank()+1 and counters[0]
                // is positive; otherwise that label is blank.
                setMessage(
                        (counters[1] >= (getStageRank() + 1) || counters[0] <= 0) ? "" : "戻す", "ﾒﾆｭｰ");
                drawMainPanel();
                break;
        }
    }

    /**
     * Copies a region of the back buffer to the screen.
     */
    private void drawEmptySlot(int x, int y, int width, int height)
    {
        // Source and destination coordinates are the same, so this restores that area from the
        // back buffer.
        renderer.drawRegion(backBuffer, x, y, x, y, width, height);
    }

    /**
     * Draws the cursor over a column and, unless told otherwise, the whole column.
     *
     * @param col Column index.
     * @param row Row of the cursor.
     * @param skipEmpty True to draw the cursor only.
     */
    private void drawColumn(int col, int row, boolean skipEmpty)
    {
        int x = columnX(col);
        int y = columnX4(row);
        if (showCursor && !cursorHidden)
        {
            // The cursor sits 8 px below the row top, plus the card spacing capped at 30, minus
            // 15.
            renderer.drawImage(backImage, x + 2, (y + 8) + (computeSpacing() < 30 ? computeSpacing() : 30) - 15);
        }
        if (!skipEmpty)
        {
            x = columnX(col);
            // The whole column is restored from the back buffer from row 0 down to 240 before its
            // cells are redrawn; faceDown is indexed [row][col].
            y = columnX4(0);
            drawEmptySlot(x, y, cardWidth3, 240 - originY2);
            for (int i = 0; i < gridRows; i++)
            {
                drawCellAt2(col, i, faceDown[i][col]);
            }
        }
    }

    /**
     * Draw the remaining stack count display.
     */
    private void drawRemainingCount()
    {
        // The pile shows one layer per 5 cards, rounded up: 12 cards draw 3 layers and 0 cards
        // draw none.
        int count = (stockCount + 4) / 5;
        for (int i = 0; i < count; i++)
        {
            drawCellAt(stockX - (i * 1), stockY - (2 * i), 256);
        }
        if (stockCount >  0)
        {
            drawHighlightText("残" + formatCounter(stockCount, 2) + "枚", stockX, stockY + cardHeight2 + 4);
        }
    }

    /**
     * Moves cards from the stack into the stock for reuse.
     */
    private void collectPileCards()
    {

        // Columns are taken from last to first and each column from its top card down, all
        // appended after stockCount. stockCards must have room for the current stock plus every
        // tableau card.
        for (int i = columnCount - 1; i >= 0; i--)
        {
            for (int k = countRowCards(i) - 1; k >= 0; k--)
            {
                int[] arr = stockCards;
                int j = stockCount;
                arr[j] = tableau[i][k];
                stockCount = j + 1;
            }
        }

        // Every column is cleared over the full colCount rows, not only the rows that held cards.
        for (int i = 0; i < columnCount; i++)
        {
            for (int k = 0; k < colCount; k++)
            {
                tableau[i][k] = 0;
            }
        }
    }

    /**
     * Detects the column under a touch point.
     *
     * @param x coordinate
     * @param y coordinate
     * @return column index or -1
     */
    private int findColumnAt(int x, int y)
    {
        for (int i = 0; i < gridRows; i++)
        {
            // Only the x range is tested, with both edges inclusive. The first column found wins,
            // and the row affects the result only through cardX3.
            for (int k = 0; k < boardWidth; k++)
            {
                int tx = cardX3(k, i);
                if ((tx <= x) && (x <= (tx + cardWidth3)))
                {
                    return k;
                }
            }
        }
        return -1;
    }

    /**
     * Counts empty table columns.
     *
     * @return count
     */
    private int countEmptyColumns()
    {
        int count = 0;
        int i = 0;

        // Only row 0 is checked: a column counts as empty when its first cell is 0.
        for (i = 0; i < boardWidth; i++)
        {
            if (board2[0][i] == 0)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the index of the current card in the stock pile.
     *
     * @return card index
     */
    private int findLastPileIndex()
    {
        // Each page shows 2 stock cards for game type 35 and 3 otherwise. For example, with
        // pageIndex 2, 3 cards per page and stockCount 3, the index is 3+3-1=5.
        int cardsPerPage = gameType == 35 ? 2 : 3;
        int base = (pageIndex - 1) * cardsPerPage;
        int index = base + stockCount - 1;
        if (index < 0)
        {
            return 0;
        }

        // With nothing counted on the page, the search walks back to the last non-zero stock
        // entry. If every entry is zero, the computed index is returned unchanged.
        if (stockCount <= 0)
        {
            for (int j = index; j >= 0; j--)
            {
                if (stockCards[j] != 0)
                {
                    return j;
                }
            }
        }
        else
        {
            return index;
        }
        return index;
    }

    /**
     * Interpolates X positions along the animation path.
     *
     * @param t animation step
     * @return step minus the interpolated X
     */
    private int computeSlideOffset(int t)
    {
        int x;

        // This is a piecewise-linear path through avgX[0], avgX[1] and avgX[2]. It holds before
        // t=40, blends between t=40 and t=200, and holds after that. For example, with avgX[0]=0,
        // avgX[1]=80 and t=80, x=(80*40+0*40)/80=40 and the result is 40. The division truncates.
        if (t < 40)
        {
            x = avgX[0];
        }
        else if (t < 120)
        {
            int d = 120 - t;
            x = (avgX[1] * (t - 40)) + (avgX[0] * d);
            x /= 80;
        }
        else if (t < 200)
        {
            int d = 200 - t;
            x = (avgX[2] * (t - 120)) + (avgX[1] * d);
            x /= 80;
        }
        else
        {
            x = avgX[2];
        }
        return t - x;
    }

    /**
     * Draws a random card and updates deck totals.
     *
     * @param allowHearts true to draw only suits 16 or 32
     * @param rank rank to avoid for the first attempts
     * @return card index
     */
    private int drawRandomCard(boolean allowHearts, int rank)
    {
        int draw;
        int cardIndex = 0;
        int attempts = 0;
        boolean retry;
        do
        {
            cardIndex = randomBelow(52);
            int suit = cardCode(cardIndex);
            suit &= 240;
            // The suit is the high four bits (mask 240) and the rank is the low four bits (mask
            // 15). With allowHearts set, only suits 16 and 32 are kept; without it, those two
            // suits are rejected.
            retry = allowHearts ? ((suit != 16) && (suit != 32)) : ((suit == 16)
                    || (suit == 32));
            if (rank == (cardCode(cardIndex) & 15))
            {
                if (attempts < 10)
                {
                    retry = true;
                }
            }

            draw = deckCounts3[cardIndex];
            if (draw >= 1)
            {
                retry = true;
            }

            // A card index is accepted only while its deckCounts3 entry is still zero, so each
            // index is returned at most once until the counts are reset. The loop ends only if at
            // least one card of the wanted suit group is still undrawn. The avoided rank is
            // enforced for the first 10 attempts only; after that it is ignored.
            attempts++;
        } while (retry);
        deckCounts3[cardIndex] = draw + 1;
        return cardIndex;
    }

    /**
     * Checks if a value can sum to 10 with another card.
     *
     * @param col column index
     * @param row card index
     * @return true if combinable
     */
    private boolean canSumToTen(int col, int row)
    {
        int value;
        int value2;
        // Cards with a rank of 10 or more are excluded on both sides, and the card itself is
        // skipped, so only pairs such as 3 and 7 qualify. An empty cell (0) never pairs, since its
        // partner would need a rank of 10.
        value = board2[row][col] & 15;
        if (value >= 10)
        {
            return false;
        }
        for (int i = 0; i < gridRows; i++)
        {
            for (int k = 0; k < boardWidth; k++)
            {
                if (col == k && row == i)
                {
                    continue;
                }
                value2 = board2[i][k];
                if ((value2 & 15) >= 10)
                {
                    continue;
                }
                if (((value2 & 15) + value) == 10)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds a matching pair in the table.
     *
     * @param col column index
     * @param row card index
     * @param steal pair offset
     * @return true if a match is found
     */
    private boolean canMatchCard(int col, int row, int steal)
    {
        int stolen;
        int r;
        int i;
        int c;
        int val;
        if (gameType == 67)
        {
            return isMovableAt(col, row);
        }
        // The partner is the cell `steal` positions further on in row-major order. For example,
        // with boardWidth 13, row 1, col 2 and steal 1, the index is 16, which is row 1, col 3.
        // The scan stops after 52 cells, so a partner at index 52 or beyond, or a negative one,
        // gives false.
        stolen = boardWidth * row + col;
        boolean found = false;
        r = -1;
        c = -1;
        int idx = 0;
        search: for (i = 0; i < gridRows; i++)
        {
            for (int cx = 0; cx < boardWidth; cx++)
            {
                if (idx == stolen + steal)
                {
                    r = i;
                    c = cx;
                }
                idx++;
                if (idx >= 52)
                {
                    break search;
                }
            }
        }
        if (c == -1)
        {
            return false;
        }
        val = board2[r][c];
        // Cards match when their ranks (low four bits) or their suits (high four bits) are equal.
        if (((val & 15) == (board2[row][col] & 15))
                || ((val & 240) == (board2[row][col] & 240)))
        {
            found = true;
        }
        return found;
    }

    /**
     * Places an animating card onto a foundation.
     */
    private void placeCard()
    {
        animating = false;
        repaintNeeded = true;
        int card;
        if (1 <= actionType && actionType <= 4 && actionSource == 1)
        {
            card = getTopCard(actionType - 1);
        }
        else
        {
            card = computeScore();
        }
        // A card whose rank equals counters[18] may only start an empty foundation. Any other card
        // must be the top plus one, or the top minus 12 in the same suit, which wraps from rank 13
        // to rank 1: for example, top 29 (suit 16, rank 13) accepts 17.
        if ((card & 15) == counters[18])
        {
            if (foundationTops[cursorCol - 1] != 0)
            {
                return;
            }
        }
        else if ((card != (foundationTops[cursorCol - 1] + 1))
                && ((card != (foundationTops[cursorCol - 1] - 12))
                        || ((card & 240) != (foundationTops[cursorCol - 1] & 240))))
        {
            return;
        }
        // The foundation is updated before the source card is cleared, so refreshCounts and the
        // redraw already see the new top. cursorCol is 1-based here.
        foundationTops[cursorCol - 1] = card;
        clearSelection();
        cardsLeft--;
        refreshCounts();

        if ((actionType == 0) && (actionSource == 1))
        {
            int idx = findLastPileIndex();
            stockCards[idx] = 0;
            counters[17]++;
            if (stockCount > 0)
            {
                stockCount--;
            }
            drawBoard2();
        }
        else if ((actionType == 0) && (actionSource == 2))
        {
            // The reserve cards live in counters[0..counters[16]-1] with the count in
            // counters[16]. The reserve must stay below 15 entries, or it runs into counters[15]
            // and the entries above it.
            counters[counters[16] - 1] = 0;
            counters[16]--;
            drawBoard2();
        }
        else
        {
            int j = lastCardIndex(actionType - 1);
            tableau[actionType - 1][j] = 0;
            drawColumnCard(actionType - 1);
            // When a column has just been emptied and the reserve is not empty, the screen is
            // redrawn and paused for 100 ms. Then the reserve's top card refills row 0 of that
            // column.
            if ((counters[16] > 0)
                    && (j == 0))
            {
                autoPlay7 = false;

                renderer.beginFrame();
                drawSelectionHighlight();
                renderer.endFrame();

                sleepQuietly(100);
                tableau[actionType - 1][j] = counters[counters[16]
                        - 1];
                counters[16]--;
                drawBoard2();
                drawColumnCard(actionType - 1);
            }
        }
        // The round ends only when cardsLeft reaches zero; otherwise automatic collection
        // continues from the new position.
        if (cardsLeft == 0)
        {
            dealing = false;
            finishRound();
        }
        else
        {
            autoCollect();
        }
    }

    /**
     * Keys 1, 7 and 13 call playSound; any other key stops dealing.
     *
     * @param key key code
     */
    private void handleKeyAction(int key)
    {
        switch (key)
        {
            case 1:
            case 7:
            case 13:
                playSound();
                break;
            default:
                dealing = false;
                break;
        }
    }

    /**
     * Places a moving card.
     */
    private void autoPlaceCard()
    {
        animating = false;
        int top = lastCardValue(activeColumn);
        boolean placed = false;

        for (int set = 0; set < 2 && !placed; set++)
        {
            for (int slot = 0; slot < 4; slot++)
            {
                int cardValue = handCards[set][slot];
                // A card is accepted one above the column's top card, or wrapping so that an ace
                // (low bits 1) goes onto a slot whose value is 12 higher. Set 0 is searched before
                // set 1, and only the first matching slot takes the card.
                if ((cardValue + 1 == top) || ((cardValue - 12 == top) && ((top & 0x000f) == 1)))
                {
                    handCards[set][slot] = top;
                    placed = true;
                    break;
                }
            }
        }

        if (placed)
        {
            int row = lastCardIndex(activeColumn);
            tableau[activeColumn][row] = 0;

            refreshCounts();

            if (allCellsOfKindOne())
            {
                dealing = false;

                finishRound();
            }
        }
    }

    /**
     * Loads a sound and stores its ID.
     *
     * @param index sound index
     * @param resId resource id
     */
    private void loadSound(int index, int resId)
    {
        soundIds[index] = soundPool.load(host.getApplicationContext(), resId, 1);
    }

    /**
     * Switches to the paused state, remembering the current one.
     */
    private void pauseToMenu()
    {
        host.setBannerVisible(false);
        selectedSlot = 0;

        // The state being left is saved in dealIndex before state is overwritten; reversing these
        // two lines would lose it.
        dealIndex = state;

        isAnimating2 = false;
        state = -10340;
        dragActive = true;
    }

    /**
     * Draws the stock, waste and reserve piles into the back buffer.
     */
    private void drawBoard2()
    {
        // This uses the same swap as clearSelection: everything below is drawn into backBuffer4
        // until the renderer is restored at the end.
        GameRenderer saved = renderer;
        renderer = new GameRenderer(backBuffer4);

        if (stockCount < ((gameType == 35) ? 2 : 3))
        {
            drawEmptySlot(8, 66, foundationX - 8, cardHeight2 + 1);
        }
        setMode(8, 66, 112, -1);

        int prev = 0;
        if (pageIndex > 0)
        {
            for (int i = 0; i < stockCount; i++)
            {
                int index = ((pageIndex - 1) * ((gameType == 35) ? 2 : 3)) + i;
                if (index < stockSize)
                {
                    int cx = stockCards[index];
                    if (cx != 0)
                    {
                        int x = (8 + (i * 18));
                        int y = 66;
                        setMode(x, y, cx, 0);
                        prev++;
                    }
                }
            }
        }

        if (prev == 0)
        {
            int cx = currentStockCard();
            if (cx != 0)
            {
                setMode(8, 66, cx, 0);
            }
        }

        int remaining = counters[15]
                - (pageIndex * ((gameType == 35) ? 2 : 3));
        drawEmptySlot(stockX, stockY, cardWidth3 + 5, cardHeight2 + 9);
        if (remaining > 0)
        {
            // Stock depth is one layer per 8 remaining cards, plus one. For example, 20 remaining
            // cards draw 3 layers, each shifted 1 px right and 2 px down.
            int j = (remaining / 8) + 1;
            int pile;
            for (pile = 0; pile < j; pile++)
            {
                setMode(stockX + pile, stockY + (pile * 2), 256, -1);
            }
        }
        else
        {
            setMode(stockX, stockY, 112, -1);
        }
        drawEmptySlot(8, 118, cardWidth3 + 5, cardHeight2 + 32);
        if (counters[16] > 0)
        {
            // One layer is drawn for every 4 reserve cards, using every fourth entry, and then the
            // top card is drawn at the last layer's position. For example, 9 cards draw
            // counters[0] and counters[4], then counters[8] at (9, 120). With fewer than 4 cards,
            // the top card sits at (8, 118).
            int total = counters[16] / 4;
            selectedCol = 8;
            selectedRow = 118;
            for (int k = 0; k < total; k++)
            {
                selectedCol = 8 + k;
                selectedRow = 118 + (k * 2);
                setMode(selectedCol, selectedRow, counters[k * 4], 1);
            }
            setMode(selectedCol, selectedRow, counters[counters[16]
                    - 1], 1);
            drawHighlightText("残" + formatCounter(counters[16], 2), selectedCol + 4, selectedRow
                    + cardHeight2 + 4);
        }
        else
        {
            setMode(8, 118, 112, -1);
        }
        renderer = saved;
    }

    /**
     * Routes a touch during play to the handler of the current game type.
     *
     * @param x touch x
     * @param y touch y
     * @param down true if pressed
     * @return true if handled.
     */
    private boolean dispatchTouch(int x, int y, boolean down)
    {
        // Only presses reach a handler, and only in state 103. Game types not listed return false.
        if (!down)
        {
            return false;
        }

        // The hit results are reset before dispatch so that each handler starts from -1 (no hit).
        hitColumn = -1;
        hitRow = -1;
        hitCardIndex = -1;
        switch (state)
        {
            case 103:
                switch (gameType)
                {
                    case 0:
                    case 1:
                    case 2:
                        return handleTouchDown3(x, y, down);

                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        return onTableauTouchDown(x, y, down);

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
                        return selectCell(x, y, down);

                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                        return handleTouch(x, y, down);

                    case 29:
                        return onTouch2(x, y, down);

                    case 30:
                        return handleRelease(x, y, down);

                    case 31:
                    case 32:
                        return onTouch(x, y, down);

                    case 33:
                    case 56:
                    case 57:
                    case 58:
                    case 59:
                    case 60:
                    case 61:
                        return onTouchBoard(x, y, down);

                    case 34:
                        return touchDownBoard(x, y, down);

                    case 35:
                    case 36:
                        return handleTouchUp3(x, y, down);

                    case 37:
                    case 67:
                        return selectCellAt(x, y, down);

                    case 38:
                        return onTouchDown(x, y, down);

                    case 39:
                    case 72:
                    case 73:
                    case 74:
                        return handleTouchHit(x, y, down);

                    case 40:
                    case 65:
                    case 66:
                        return handleTouchPress(x, y, down);

                    case 41:
                    case 42:
                    case 54:
                    case 55:
                        return onGridTouchDown(x, y, down);

                    case 43:
                        return handleTouchSpecial(x, y, down);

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
                        return handleTapAlt(x, y, down);

                    case 71:
                        return handleTouch2(x, y, down);

                    case 75:
                    case 76:
                    case 77:
                        return trackMove(x, y, down);

                    case 81:
                    case 82:
                        return onTouchSelect(x, y, down);

                    case 83:
                        return handleTouchDown(x, y, down);

                    case 84:
                    case 85:
                    case 86:
                        return handleMoveAt(x, y, down);

                    case 87:
                    case 88:
                        return handleTouchDown2(x, y, down);

                    case 93:
                        return handleTap(x, y, down);

                    default:
                        return false;
                }

            default:
                return false;
        }
    }

    /**
     * Handles a touch on a card during play.
     *
     * @return true if handled
     */
    private boolean handleTouchFoundation(int x, int y, boolean down)
    {
        if (state != 103)
        {
            return false;
        }

        if (!down)
        {
            return false;
        }

        // As with slots, any press in state 103 returns true, whether or not a card was hit.
        int idx = findColumnAt(x, y);
        if (idx != -1)
        {
            cursorCol = idx;
            moveSelection(1);
            showCursor = false;
        }
        return true;
    }

    /**
     * Clears the current selection.
     */
    private void clearSelection2()
    {
        actionType = -1;
        actionSource = -1;
        clickTime = 0L;
    }

    /**
     * Draws boxed text lines with blink flags.
     *
     * @param lines text lines
     * @param x left coordinate
     * @param y top coordinate
     * @param lineHeight line height
     * @param margin box width
     * @param blink blink flags
     */
    private void drawTextBoxWithFlags(String lines[], int x, int y, int lineHeight, int margin,
            boolean blink[])
    {
        drawPanelAuto(x, y, margin, (lines.length * getCardHeight()) + 11);
        drawLines(lines, x, y, lineHeight, blink);
    }

    /**
     * Draws the center popup text.
     *
     * @param text text
     * @param blink true to blink
     */
    private void showDialog(String text, boolean blink)
    {
        drawCenteredText(text + "\n", 0, measureText2(text) + 16, blink);
    }

    /**
     * Draws initial menu buttons and status.
     */
    private void setMenuButtons()
    {
        switch (state)
        {
            case 103:
                drawMenuItem(1, "役一覧");
                drawMenuItem(2, "ﾒﾆｭｰ");
                drawButtons();
                updateFrameFlag();
                break;

            case 104:
                drawMenuItem(1, "");
                drawMenuItem(2, "戻る");
                drawButtons();
                drawScoreTable();
                break;


            case 101:
                drawTitle3();
                break;
        }
    }

    /**
     * Shows the restart confirmation.
     */
    private void showConfirmDialog()
    {
        setMessage("", "戻る");
        showDialog("別の配置で最初からプレー\nしなおしますか？", autoMode);
    }

    /**
     * Whether a card sorts after another: by rank, then by suit.
     *
     * @param card  first card
     * @param other second card
     * @return true if card goes after other
     */
    private boolean comesAfter(int card, int other)
    {
        if ((card & 15) != (other & 15))
        {
            return (card & 15) > (other & 15);
        }
        return (card & 240) > (other & 240);
    }

    /**
     * Height of one text line.
     *
     * @return line height in pixels
     */
    private int getCardHeight()
    {
        return renderer.getFontSize() + 4;
    }

    /**
     * True while no card is chosen yet.
     */
    private boolean isSelectingCard()
    {
        return actionType == -1;
    }

    /**
     * True while a chosen card waits for its confirmation.
     */
    private boolean isConfirmingCard()
    {
        return actionType != -1 && !confirmed;
    }

    /**
     * Locks the soft button labels while set (state 109 keeps them blank).
     *
     * @param locked true to lock
     */
    private void setButtonMode(boolean locked)
    {
        labelsLocked = locked;
    }

    /**
     * Touch on Accordion and Royal Marriage (37, 67): the touched card becomes the cursor and is
     * chosen as with key 1.
     *
     * @return true if handled
     */
    private boolean selectCellAt(int x, int y, boolean down)
    {
        if (state != 103 || !down)
        {
            return false;
        }
        if (findCardAt(x, y))
        {
            cursorCol = hitColumn;
            cursorRow = hitRow;
            moveSelection(1);
            showCursor = false;
        }
        return true;
    }

    /**
     * Touch on Concentration (39, 72 to 74): the touched card is turned as with key 1.
     *
     * @return true if handled
     */
    private boolean handleTouchHit(int x, int y, boolean down)
    {
        if (state != 103 || !down)
        {
            return false;
        }
        if (findBoardCell(x, y))
        {
            curX = hitColumn;
            curY = hitRow;
            moveSelection(1);
            showCursor = false;
        }
        return true;
    }

    /**
     * Touch on Poker Solitaire (43): the touched cell of the 5 x 5 board gets the hand card.
     *
     * @return true if handled
     */
    private boolean handleTouchSpecial(int x, int y, boolean down)
    {
        if (state != 103 || !down)
        {
            return false;
        }
        for (int row = 0; row < 5; row++)
        {
            for (int col = 0; col < 5; col++)
            {
                int left = cellX(col, row);
                int top = cellY(col, row);
                if (left <= x && x <= left + cellWidth && top <= y && y <= top + cellHeight)
                {
                    cursorCol = col;
                    cursorRow = row;
                    moveSelection(1);
                    showCursor = false;
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Touch on Amazon (83): the touched card becomes the cursor and is played as with key 1.
     *
     * @return true if handled
     */
    private boolean handleTouchDown(int x, int y, boolean down)
    {
        if (state != 103 || !down)
        {
            return false;
        }
        if (hitTestCard(x, y))
        {
            cursorCol = hitColumn;
            cursorRow = hitRow;
            moveSelection(1);
            showCursor = false;
        }
        return true;
    }

    /**
     * Touch on Quadrille (84 to 86): a foundation slot or a pile becomes the cursor and is chosen
     * as with key 1.
     *
     * @return true if handled
     */
    private boolean handleMoveAt(int x, int y, boolean down)
    {
        if (state != 103 || !down)
        {
            return false;
        }
        if (touchCard(x, y))
        {
            // Area 1 is the slot row, area 0 the piles.
            if (touchArea == 1)
            {
                counters[0] = 1;
                cursorRow2 = touchIndex;
            }
            else
            {
                counters[0] = 0;
                cursorCol4 = touchIndex;
            }
            moveSelection(1);
            showCursor = false;
        }
        return true;
    }

    /**
     * Draws text lines lineHeight apart, the marked ones highlighted.
     *
     * @param lines text lines
     * @param x left coordinate
     * @param y top coordinate
     * @param lineHeight line spacing
     * @param marks highlight flags, or null
     */
    private void drawLines(String lines[], int x, int y, int lineHeight, boolean marks[])
    {
        for (int i = 0; i < lines.length; i++)
        {
            drawLinesMarked(new String[] { lines[i] }, x, y + i * lineHeight,
                    marks == null ? null : new boolean[] { marks[i] });
        }
    }
}
