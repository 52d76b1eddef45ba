package jp.ralrerel.card;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

//****************************************************************************
class AppHolder extends SurfaceView
  implements SurfaceHolder.Callback, Runnable
{
    private int adBaseY_;
    private int offsetX;
    private boolean needsRedraw;
    private int offsetY;
    private boolean autoPlay;
    private int boardLeft;
    private int boardTop;
    private float drawScale;
    private int cardFaceWidth;
    private boolean layoutReady;
    private boolean clampToBounds;
    private int cardFaceHeight;
    private boolean alignBottom;
    private boolean dragging;
    private boolean rightAligned;
    private boolean highlight;
    private boolean hasSelection;
    private int columnCount;
    private boolean selected;
    private int colCount;
    private boolean shortFaceLimit;
    private boolean menuOpen;
    private boolean connectionReady2;
    private int gameType;
    private int cursorType;
    private boolean compactSlots;
    private int frameCount;
    private int lastScore;
    private boolean hintShown;
    private boolean paused;
    private long startTime;
    private boolean timerRunning;
    SpriteImage overlayImage;
    SpriteImage backgroundImage;
    private int anchorX2;
    private int anchorY2;
    private String lastMessage;
    private boolean confirmed;
    private int actionType;
    private int actionSource;
    private SpriteImage cursorImage;
    private boolean cardsFlipped;
    private boolean cancelAllowed;
    SpriteImage iconImage;
    private int gameState;
    private int level;
    private int bonusScore;
    private int animStep;
    private boolean gameOver;
    private SpriteImage auxPile;
    private int cursorIndex;
    SpriteImage buttonImage;
    SpriteImage backImage2;
    private int boardHeight2;
    SpriteImage gameBoard;
    private int lastKey;
    private int cardWidth3;
    private int cardHeight2;
    private int cardWidth4;
    private boolean needsLayout;
    private SpriteImage frameImage;
    private int baseHeight;
    private GameRenderer renderer;
    private int boardWidth2;
    private int slotCount;
    private int gridRows;
    private int cardsLeft;
    private String statusText;
    private int bottomY;
    private int moveCount;
    private int undoCount;
    private int hintCount;
    private boolean touchActive;
    private byte fadeStep;
    private int[][] board;
    private int[][] tableau;
    private int[] foundationTops;
    private int[][] handCards;
    private int[] bestTimes_;
    private Thread gameThread;
    private int[] bonusValues;
    private boolean[] faceDown2;
    private boolean[] cancelled2;
    private int[] blockedTypes;
    private int[] slotX;
    private int[] slotY;
    private int[] slotWidth;
    private int[] slotHeight;
    private int[] counts;
    private boolean[] slotEnabled;
    private int[] scores;
    private long[] cardKeys;


//============================================================================
  private void drawCursor( int x, int y )
  {
    // Row 1 positions are computed one column to the right, and x is restored before handCards is
    // indexed.
    if ( y == 1  ){
      x += 1;
    }
    int xpos = slotX( x, y);
    int ypos = getLaneCenter( x, y);
    if ( y == 1 ){
      x -= 1;
    }
    // Any x of 4 is drawn from handCards row 1, column 3.
    if ( x == 4 ) {
      x -= 1;
      y =1;
    }
    drawEmptySlot( xpos, ypos, cardWidth3, cardHeight2 + 8);

    int currCard  = handCards[ y][ x];
    drawCardFrame( xpos, ypos, currCard, 0);

    if ( currCard != 112) return;

    // empty slot: overlay the marker cell for its position
    int optOff = 0;
    if ( y == 0){
      if ( x == 0) optOff = 37;
      else if ( x == 1) optOff = 38;
      else if ( x == 2) optOff = 69;
      else if ( x == 3) optOff = 70;
      else return;
    }
    else{
      if ( x == 0) optOff = 54;
      else if ( x == 1) optOff = 53;
      else if ( x == 2) optOff = 22;
      else if ( x == 3) optOff = 21;
      else return;
    }
    drawCell( xpos, ypos, optOff);
  }
  //============================================================================

  private void drawStatusBar2()
//----------------------------------------------------------------------------
  {
    // On a 240-wide screen: a black bar over rows 0 to 18, the play area over 19 to 220, and a
    // 16-row black bar from 221.
    fillRect( 0, 0, 240, 19, Color.rgb( 0,0,0));
    drawEmptySlot( 0, 19, 240, 202);

    fillRect( 0, 221, 240, 16, Color.rgb( 0,0,0));
    renderer.drawImage( backgroundImage, 4, 3);
    drawCenteredText2( "" + cardsLeft, 64, 2);
  }
  


//----------------------------------------------------------------------------
  private void showHelp2()
//****************************************************************************
  {
    String s1 =
        "[目標]\n" +
        "場札（画面下側の札）を全て台座（右上）\n" +
        "に移動させる。\n" +
        "\n" +
        "[ルール]\n" +
        "場札は黒赤交互数下がりになるように\n" +
        "移動可能です。台座へは同じスートで\n" +
        "Ａより数上がりになるように移動可能\n" +
        "です。\n" +
        "\n" +
        "左上の場所はフリーセル（自由な場所）\n" +
        "となり自由に札を移動可能です。\n" ;
    String s2 =
        "場札のなくなった列は自由な場所となり\n" +
        "任意の札を移動可能です。\n" +
        "\n" +
        "自由な場所の数次第で、場札への移動は、\n" +
        "複数枚同時に可能です。\n" +
        "ハードはフリーセルが少なくなります。\n" +
        "\n" +
        "[操作補足]\n" +
        "ダブルタップ（決定キーを2度押し）で、\n" +
        "その札が台座へ移動可能な場合は台座へ、\n" +
        "そうでない場合は、フリーセルへ移動\n" +
        "させます。\n";
    // The help text is passed to the popup as two parts.
    showRules( s1, s2);
  }
//============================================================================

  private void drawBestTime()
//****************************************************************************
  {
    int bestTime = bestTimes_[ gameType];

    // A best time of 0 means none is recorded yet and shows a placeholder.
    drawHelpText("最速タイム", bestTime==0 ? "-:--:--"
                        : formatTime( bestTime), 172, autoPlay);
  }
//============================================================================


/*****************************************************************************/
  private void drawCard(
       int xofs,
       int yofs,
       int card,
       boolean flipped)
// Draw a card: frame, rank number and suit icon
//****************************************************************************
  {
    // A card packs the rank in bits 0 to 3 and the suit in bits 4 to 7. For 0x23 the rank is 3,
    // faceTypeNo 32 and backNo 2, so the digit comes from row 30 of buttonImage and the icon from
    // row 15 of iconImage.
    int faceNo  = card & 0xf;
    int faceTypeNo = card & 0xf0;
    int backNo = faceTypeNo >> 4;

    // Bit 0x100 draws only the row 2 frame, with no rank or suit, whatever the other bits hold.
    if( (card & 0x100) != 0){
      renderer.drawRegion( gameBoard, xofs, yofs, 0, cardHeight2*2, cardWidth3, cardHeight2);
      return;
    }

    int cardType = card;
    switch( cardType){
    // Card 0 draws nothing.
    case 0:
      break;

    case 80:
      renderer.drawRegion( gameBoard, xofs, yofs, 0, cardHeight2*4, cardWidth3, cardHeight2);
      break;

    case 112:
      renderer.drawRegion( gameBoard, xofs, yofs, 0, cardHeight2 *3, cardWidth3, cardHeight2);
      break;

    case 256:
      return;
    
    default:
      // rank from which cursor type 7 uses its special frame
      int optAdd;
      if( shortFaceLimit){
        optAdd = 10;
      }else{
        optAdd = 11;
      }
      // Frame priority is selected, then highlight, then the plain or flipped frame. Row 6 is used
      // only for cursor type 7 on unflipped cards at or above optAdd.
      if( selected){
        renderer.drawRegion( gameBoard, xofs, yofs, 0, cardHeight2*2, cardWidth3, cardHeight2);
      }else if( highlight){
        renderer.drawRegion( gameBoard, xofs, yofs, 0, cardHeight2*5, cardWidth3, cardHeight2);
      }else if( cursorType != 7 || faceNo < optAdd || flipped){
        renderer.drawRegion( gameBoard, xofs, yofs, 0, cardHeight2*(flipped?1:0), cardWidth3, cardHeight2);
      }else{
        renderer.drawRegion( gameBoard, xofs, yofs, 0, cardHeight2*6, cardWidth3, cardHeight2);
      }

      // rank number position and width
      int tx = xofs;
      int ty = yofs;
      int sw = 10;
      switch( cursorType){
      case 0:
        sw = 9;
        break;
      case 3:
        if( alignBottom && !layoutReady){
          ty --;
        }
        break;
      case 6:
      case 8:
        ++tx;
        if( rightAligned){
          tx -=2;
        }
        sw = 12;
        break;
      case 7:
        sw = 12;
        ++tx;
        ++ty;
        break;
      }
      
      // Suits 16 and 32 take their rank digits from buttonImage, all others from backImage2.
      if( (faceTypeNo==16) || (faceTypeNo ==32)){
        if( rightAligned){
          tx += cardWidth3 - 13;
        }
        renderer.drawRegion( buttonImage, tx+1, ty+2, 0, (faceNo-1)*15, sw, 15);
      }else{
        if( rightAligned){
          tx += cardWidth3 - 13;
        }
        renderer.drawRegion( backImage2, tx+1, ty+2, 0, (faceNo-1)*15, sw, 15);
      }

      // suit icon position and width
      boolean cardflag2 = layoutReady;
      boolean cardflag3 = alignBottom;
      // With neither flag set, the icon goes to the bottom-right corner, the same as with both
      // set.
      if( !cardflag2 && !cardflag3){
        cardflag2 = true;
        cardflag3 = true;
      }
      int mx,my,mw;
      if( cardflag2){
        mx = xofs + cardWidth3 - 14;
      }else{
        mx = xofs+1;
      }

      if( cardflag3){
        my = yofs + cardHeight2-18;
      }else{
        my = yofs+1;
      }
      
      switch( cursorType){
      case 0:
        if( cardflag2){
          mx+=2;
        }
        if( cardflag3){
          my++;
        }
        mw=11;
        break;

      case 1:
        if( cardflag2){
          mx+=3;
        }
        if( cardflag3){
          my++;
        }
        mw=11;
        break;
      case 2:
        if( cardflag2){
          mx+=2;
        }
        mw=11;
        break;

      case 3:
        if( cardflag3 && !cardflag2){
          my++;
          mx++;
        }else if( cardflag2){
          mx++;
        }
        mw=11;
        break;

      case 6:
      case 8:
        if( cardflag2){
          mx-=2;
          my++;
        }
        if( cardflag3){
          my--;
        }
        mw=15;
        break;

      case 7:
        mx = xofs+12;
        my = layoutReady ? (yofs+4): (yofs+16);

        mw=15;
        break;

      default:
        mw=11;
        break;
      }
      if ( rightAligned) mx+=2;

      renderer.drawRegion( iconImage, mx, my, 0, (backNo-1)*15, mw, 15);
    }

  }
  
//****************************************************************************
  private void autoMoveAll()
// Repeat automatic moves until nothing more can be moved
//----------------------------------------------------------------------------
  {
    boolean bCond = true;
    boolean moved;
    // Full passes over board and tableau repeat until a pass moves nothing, so a move that frees
    // another card is caught on the next pass.
    do{
      moved = false;

      for( int j = 0; j < gridRows; j++){
        for( int i=0; i < boardWidth2; i++){
          if( board[ j][ i] != 0 && tryClaim( i, j, false, bCond)){
            // Each move pauses 100 ms and renders a frame so moves appear one at a time.
            sleepQuietly( 100);
            renderer.beginFrame();
            updateFrame();
            renderer.endFrame();
            // bCond is true only for the first successful claim of the whole call.
            bCond = false;
            moved = true;
          }
        }
      }

      for( int j = 0; j < colCount; j++){
        for( int i = 0; i < columnCount;i++){
          if( tableau[ j][ i] != 0 && tryClaim( i, j, true, bCond)){
            sleepQuietly( 100);
            renderer.beginFrame();
            updateFrame();
            renderer.endFrame();
            bCond = false;
            moved = true;
          }
        }
      }
    }while( moved);

    // all four foundations complete
    if( ( foundationTops[ 0] & 0xf) == 13
    &&  ( foundationTops[ 1] & 0xf) == 13
    &&  ( foundationTops[ 2] & 0xf) == 13
    &&  ( foundationTops[ 3] & 0xf) == 13){
      finishRound();
    }
  }

/*****************************************************************************/
  private int columnX3( int pos)
// X Offset of Game Field Pos
//----------------------------------------------------------------------------
  {
    // With cardWidth4 8 and baseHeight 30, column 2 starts at x 68.
    return cardWidth4 + pos * baseHeight;
  }


/*****************************************************************************/
  private int hitTest(
       int  cursorX,
       int  cursorY,
       int  targetSlot)
// Returns the slot hit at the given position, or -1
//****************************************************************************
  {
    // Checks run in priority order and the first hit wins, so moving a block changes which slot an
    // overlapping area resolves to.
    if ( dragging){
      if ( isInsideRect( boardLeft, boardLeft + cardFaceWidth,
                         boardTop, boardTop + cardFaceHeight,
                         cursorX, cursorY)){
        return 7;
      }
    }
    
    // Everything after the drag check uses offset-shifted coordinates. The drag box above uses the
    // raw cursor position.
    int curX = cursorX + offsetX;
    int curY = cursorY + offsetY;
    
    // Two boxes sit side by side right of anchorX2. The first, scaleValue(47) wide, is slot 2;
    // the second reaches to scaleValue(96) and is slot 3.
    if( cardsFlipped){
      int tpos1 = anchorX2 + scaleValue( 47);
      int d5 = anchorY2 - scaleValue( 20);
      int d7 = anchorY2 - scaleValue( 20);
      int d9 = scaleValue( 134) + d7;
      if( isInsideRect( anchorX2, tpos1, d5, d9, curX, curY)
        && slotEnabled[ 2]){
        return 2;
      }
      
      tpos1 = anchorX2 + scaleValue( 47);
      int tpos2 = anchorX2 + scaleValue( 96);
      d5 = anchorY2 - scaleValue( 20);
      d7 = anchorY2 - scaleValue( 20);
      d9 = scaleValue( 134) + d7;
      if( isInsideRect( tpos1, tpos2, d5, d9, curX, curY)
              && slotEnabled[ 3]){
        return 3;
      }
    }
    
    if( !hasSelection){
      for( int i=0; i<slotCount; i++){
        int type = counts[ i];
        int d6 = type == 0 ? -2 : 8;
        int d8 = type == 1 ? -2 : 0;

        if( !clampToBounds && 23 <= type && type <= 32){
          d6 = 2;
        }
        
        int d5;
        if( !clampToBounds){
          d5 = type == 13 ? 8 : 0;
          // Slots right of x 200 reach 24 further right, or 6 for types 5 and 6 when compactSlots
          // is set.
          if( 200 < curX){
            d5 = compactSlots && ( type == 5 || type == 6) ? 6 : 24;
          }
        }else{
          d5 = 0;
        }
         
        int left = slotX[ i];
        int d9 = slotWidth[ i] + left;
        if( isInsideRect( left, scaleValue( d5) + d9,
                          slotY[ i] + scaleValue( d8),
                          slotY[ i] + slotHeight[ i] + scaleValue( d6),
                          curX, curY)
                && slotEnabled[ i]){
          // The slot's type from counts is returned, not its index i.
          return counts[ i];
        }
      }
    }

    // wider hit areas for some slot types
    for( int i=0; i<slotCount; i++){
      int type = counts[ i];
      boolean bCond2;
      switch( type){
      case 4:
        bCond2 = !clampToBounds;
        break;
      case 7:
      case 8:
      case 9:
      case 10:
        bCond2 = !clampToBounds && slotY[ i] >= getSlotY( type) + 88;
        break;
      case 13:
      case 14:
        bCond2 = true;
        break;
      default :
        bCond2 = false;
        break;
      }

      // Extended areas apply only while targetSlot is not cancelled, or while it is face-down and
      // this slot's type equals its blocked type.
      if( bCond2
          && ( !cancelled2[ targetSlot]
               || faceDown2[ targetSlot] && type == blockedTypes[ targetSlot])){
        int tpos1 = slotX[ i];
        int d6 = slotWidth[ i] + tpos1;
        int d7 = slotY[ i];
        int d5 = slotHeight[ i] + d7;
        if( clampToBounds){
          tpos1 -= 32;
          d6 += 32;
          d7 -= 32;
          d5 += 32;
        }else if( tpos1 < 200){
          tpos1 = -scaleValue( 32);
          d6 = offsetX;
          d7 -= scaleValue( 16);
          d5 += scaleValue( 32);
        }else{
          d7 -= scaleValue( 16);
          d5 += scaleValue( 32);
          tpos1 = offsetX + 240;
          d6 = bottomY + scaleValue( 32);
        }
        
        if( isInsideRect( tpos1, d6, d7, d5, curX, curY)
              && slotEnabled[ i]){
          // Once an extended area hits, hasSelection stays set and later calls skip the
          // exact-rectangle loop above.
          hasSelection = true;
          return counts[ i];
        }
      }
    }
    
    if( connectionReady2){
      scaleValue( 32);
      int dY = scaleValue( 26);

      // Without clampToBounds on a phone, the side strips reach toward the screen edges. Otherwise
      // they are narrow strips around the slot's side edges.
      if( !clampToBounds && !Card.isTablet){
        int tpos1 = slotX[ 2] + 20;
        int d7 = slotY[ 2];
        if( isInsideRect( -8, tpos1,
                          d7 - 8, d7 + slotHeight[ 2] + 8,
                          curX, curY)
                && slotEnabled[ 2]){
          return 2;
        }

        tpos1 = slotX[ 3] + slotWidth[ 3] - 20;
        int d5 = slotY[ 3];
        if( isInsideRect( tpos1, adBaseY_,
                          d5 - 8, d5 + slotHeight[ 3] + 8,
                          curX, curY)
                && slotEnabled[ 3]){
          return 3;
        }
      }else{
        int tpos1 = slotX[ 2];
        int d5 = slotY[ 2];
        if( isInsideRect( tpos1 - 4, tpos1 + 20,
                d5 - 8, d5 + slotHeight[ 2]+8,
                                curX, curY)
                && slotEnabled[ 2]){
          return 2;
        }

        tpos1 = slotX[ 3] + slotWidth[ 3];
        d5 = slotY[ 3];
        if( isInsideRect( tpos1 - 20, tpos1 + 4,
                          d5 - 8, d5 + slotHeight[ 3]+8,
                          curX, curY)
                && slotEnabled[ 3]){
          return 3;
        }
      }

      int tpos1 = slotX[ 0];
      int d5 = tpos1 + slotWidth[ 0] + 8;
      int d7 = slotY[ 0];
      if( isInsideRect( tpos1 - 8, d5, d7, d7 + 20, curX, curY)
              && slotEnabled[ 0]){
        return 0;
      }

      tpos1 = slotX[ 1];
      d5 = tpos1 + slotWidth[ 1] + 8;
      d7 = slotY[ 1];
      int d9 = slotHeight[ 1];
      if( isInsideRect( tpos1 - 8, d5,
                        d7 + d9 - 20, d7 + d9, curX, curY)
              && slotEnabled[ 1]){
        return 1;
      }

      int topY;
      if( clampToBounds){
        topY = 240;
      }else{
        topY = slotY[ 0] - scaleValue( 26);
      }

      tpos1 = slotX[ 0];
      if( isInsideRect( tpos1 - 24
                     , tpos1 + slotWidth[ 0] + 24
                     , topY
                     , slotY[ 0] + dY, curX, curY)
              && slotEnabled[ 0]){
        return 0;
      }

      tpos1 = slotX[ 1];
      d5 = tpos1 + slotWidth[ 1] + 24;
      d7 = slotY[ 1];
      d9 = slotHeight[ 1];
      if( isInsideRect( tpos1 - 24, d5,
                        d7 + d9 - dY, d7 + d9 + 32, curX, curY)
              && slotEnabled[ 1]){
        return 1;
      }

      tpos1 = anchorX2 + scaleValue( 40);
      int d0 = anchorX2 + scaleValue( 96);
      d5 = anchorY2 - scaleValue( 20);
      
      int d3 = anchorY2 - scaleValue( 20);
      d9 = scaleValue( 134) + d3;
      if( isInsideRect( tpos1, d0, d5, d9, curX, curY)
              && slotEnabled[ 3]){
        return 3;
      }
    }
    
    // -1 means no slot was hit.
    return -1;
    
  }
//============================================================================

/*****************************************************************************/
  private int sequenceLength(
       int    column)
// Length of the same-suit descending run at the bottom of a column
//****************************************************************************
  {
    // A column with no playable cards gives 0, and a single playable card gives 1.
    if( countPlayableCards( column) <= 0){
      return 0;
    }
    int a = countPlayableCards( column);
    int seqLength = 1;
    if( a <= 1){
      return 1;
    }

    // endPos starts at the second-to-last card, and each step compares it with the card just after
    // it.
    int endPos = countStackCards( column) - 2;
    int[] cards = tableau[ column];
    int pos2 = cards[ endPos + 1] & 0xf0;
    int cardAddr = cards[ endPos] & 0xf;
      
    for( ; endPos >= 0; endPos--){
      int[] colCards = tableau[ column];
      int upper = colCards[ endPos + 1];
      int cardCode = colCards[ endPos];
        
      // The run stops at the first card whose suit differs from the bottom card, a card with bit
      // 0x100 set, or a rank gap. A column ending 9, 8, 7 of one suit gives 3.
      if( ( cardCode & 0xf0) != pos2
          || ( cardCode & 0x100) != 0
          || cardAddr - 1 != ( upper & 0xf)){
        break;
      }
      seqLength ++;

      int below = endPos - 1;
      if( below >= 0){
        cardAddr = colCards[ below] & 0xf;
      }
    }
    
    return seqLength;
  }
  

/*****************************************************************************/
  private int movableCount(
       int    column)
//----------------------------------------------------------------------------
  {
    return indexToCard( takeRandomCard( column));
  }



/*****************************************************************************/
  private boolean isMovable(int card, int targetCol)
//****************************************************************************
  {
    // A rank-1 card always qualifies.
    if( ( card & 0xf) == 1){
      return true;
    }
    for( int i=0; i<columnCount; i++){
      if( cardOfPile( i) == card+1){
        return true;
      }
    }
      
    for( int j=0; j < boardHeight2; j++){
      for( int i=0; i < 4; i++){
        if( handCards[ j][ i]+1 == targetCol){
          return true;
        }
      }
    }

    return false;
  }


/*****************************************************************************/
  private boolean tryMoveToFoundation()
// Move the last card of the selected column to a foundation
//****************************************************************************
  {
    if( countRowCards( actionType) > 0){
      boolean flag = false;
      boolean result = true;
      int a = tableau[ actionType][ countRowCards( actionType) - 1];

      if( canMatch( a, actionType)){
        int f = a & 0xf;
        // Only ranks 1, 7 to 11 and 12 set flag. Any other rank leaves it false, so the method
        // returns false and changes nothing.
        if( f == 1){
          for( int i = 0; i < 4; i++){
            if( foundationTops[ i] == 112){
              foundationTops[ i] = a;
              tableau[ actionType][ countRowCards( actionType) - 1] = 0;
              break;
            }
          }
          flag = true;
        }else if( 7 == f){
          // Ranks 7 to 11 go only to the foundation whose index equals the selected column. A rank
          // 7 lands directly on a rank 1: a top of 0x21 plus 6 gives 0x27.
          if( foundationTops[ actionType] + 6 == a){
            foundationTops[ actionType] = a;
            tableau[ actionType][ countRowCards( actionType) - 1] = 0;
          }
          flag = true;
        }else if( 8 <= f && f <= 11){
          if( foundationTops[ actionType] + 1 == a){
            foundationTops[ actionType] = a;
            tableau[ actionType][ countRowCards( actionType) - 1] = 0;
          }
          flag = true;
        }else if( 12 == f){
          for( int i = 0; i < 4; i++){
            if( foundationTops[ i] + 1 == a){
              foundationTops[ i] = a;
              tableau[ actionType][ countRowCards( actionType) - 1] = 0;
              break;
            }
          }
          flag = true;
        }
        // After a move the selection is cleared to -1 and one card comes off cardsLeft. Reaching
        // zero ends the round.
        if( flag){
          actionType = -1;
          actionSource = -1;
          cardsLeft--;
          needsRedraw = true;
          refreshCounts();
          if( cardsLeft == 0){
            finishRound();
          }
        }
        result = flag;
      }
      return result;
    }
    return false;
  }

  /** Face-up cards of a column: those without the 0x100 (face-down) bit. */
  private int countPlayableCards( int column)
  {
    int count = 0;
    for( int i = 0; i < colCount && tableau[ column][ i] != 0; i++){
      if( ( tableau[ column][ i] & 0x100) == 0){
        count++;
      }
    }
    return count;
  }

  /**
   * Moves the uncovered card at (col, row) of the board or the tableau onto a foundation that
   * takes it (an empty one takes an ace, else the next card of the same suit). Undo is saved
   * before the first claim of a pass.
   */
  private boolean tryClaim( int col, int row, boolean fromTableau, boolean first)
  {
    int[][] cells = fromTableau ? tableau : board;
    int card = cells[ row][ col] & 0xff;
    if( row + 1 < cells.length && cells[ row + 1][ col] != 0){
      return false;
    }
    for( int f = 0; f < 4; f++){
      int top = foundationTops[ f];
      if( top == 0 ? ( card & 0xf) == 1 : top + 1 == card){
        if( first){
          saveUndo();
        }
        foundationTops[ f] = card;
        cells[ row][ col] = 0;
        return true;
      }
    }
    return false;
  }
}
