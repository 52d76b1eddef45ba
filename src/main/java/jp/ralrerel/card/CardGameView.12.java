package jp.ralrerel.card;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class CardGameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private int        gameType;              // 現在のゲーム種別
    private int        gameState;             // 現在のゲーム状態
    private static final int STATE_ENDING     = 3;

    //--- ゲーム盤要素 ---
    private int        columnCount;
    private int        cardCount;             // ボタン数
    private int        gridRows;
    private int        boardWidth2;
    private int        cardsLeft;
    private int[][]    board;                 // ゲーム盤配列
    private int[][]    tableau;               // 復元用に保存した盤面
    private int[]      deckCounts;

    //--- 座標 ---
    private int        originY;
    private int        cardGapX;
    private int        foundationY;
    private int        stockCount;
    private int        stockX;
    private int        stockY;
    private int        cardWidth4;
    private int        baseHeight;

    private int        offsetY;
    private int        offsetY2;
    private int        curY;
    private int        animStep;
    private int        bannerTimer;

    private boolean    hintShown;
    private boolean    allowRange;
    private boolean    dragStartY;            // 盤面の復元待ちフラグ
    private int        actionType;
    private int        actionSource;

    private GameRenderer renderer;
    private SpriteImage  imageBuffer;
    private SpriteImage  cardSheet;
    SpriteImage          sharedImage;

    //--- ボタン座標リスト ---
    private int[] bonusValues;     // ボタンX座標
    private int[] buttonY2;        // ボタンY座標
    private int[] buttonWidths;    // ボタン幅
    private int[] buttonHeights;   // ボタン高
    private int[] buttonStates;    // 当たり判定で返す値
    private int[] buttonIds;
    private int[] buttonKeys;

    // ゲーム種別ごとのルール説明を表示する
    private void showHelp4() {
    // Each listed game type passes two texts; any other type shows no popup.
    switch (gameType) {
      case 33:
       showRules(
            "[目標]\n" +
            "全ての札を台座に移動させる。\n\n" +
            "[ルール]\n" +
            "手札（右側の札）は、それぞれの台座\nにおいて、スート関係なく以下のような\n順番で移動可能です。\n\n" +
            "\u3000Aの台札には、A,2,3,...,K\n" +
            "\u30002の台札には、2,4,6,...,K\n" +
            "\u30003の台札には、3,6,9,...,K\n" +
            "\u30004の台札には、4,8,Q,...,K\n\n",
            "手札は、左側の場札エリアに自由に移動\n可能で、場札からも台座に移動可能です。\n\n" +
            "ただし、場札から台座に出せるのは、\n一番手前の札のみとなります。\n\n" +
            "[操作補足]\n" +
            "ダブルタップ（決定キーを2度押し）で、\nその札が台座へ移動可能な場合は移動\nさせます（1箇所に限定される場合のみ）。\n"
            );
        break;
      case 56:
       showRules(
            "[目標]\n" +
            "全ての札を台座に移動させる。\n\n" +
            "[ルール]\n" +
            "場札（左側の札）は、台座にスート関係\nなく数上がりになるように移動可能です。\n\n" +
            "配るキーにより、手札（右側の札）を4枚\n場札に配ります。\n\n" +
            "このソリティアは非常に運の要素が強く、\nまた戦略性が低いのが特徴です。\n" +
            "さらに、クリア率は非常に低いです。\n\n",
            ""
            );
        break;
        case 57:
         showRules(
              "[目標]\n" +
              "全ての札を台座に移動させる。\n\n" +
              "[ルール]\n" +
              "手札（右側の札）は、台座にスート関係\nなく数上がりになるように移動可能です。\n\n" +
              "手札は、左側の場札エリアに自由に移動\n可能で、手札からも台座に移動可能です。\n\n",
              "ただし、場札から台座に出せるのは、\n一番手前の札のみとなります。\n\n" +
              "ダブルタップ（決定キーを2度押し）で、\nその札が台座へ移動可能な場合は移動\nさせます。\n"
              );
          break;
          case 58:
           showRules(
              "[目標]\n" +
              "全ての札を台座に移動させる。\n\n" +
              "[ルール]\n" +
              "仰げば尊しと異なり、台座には同じ\nスートかつ数上がりになるように移動\n可能です。\n\n" +
              "変わりに場札が７列あります。\n\n" +
              "手札は、手前の場札エリアに自由に移動\n可能で、手札からも台座に移動可能です。\n\n",
              "ただし、場札から台座に出せるのは、\n一番手前の札のみとなります。\n\n" +
              "ダブルタップ（決定キーを2度押し）で、\nその札が台座へ移動可能な場合は移動\nさせます。\n"
              );
          break;
          case 59:
           showRules(
             "[目標]\n" +
             "全ての札を台座に移動させる。\n\n" +
             "[ルール]\n" +
             "場札（左側の札）は、台座にスート関係\nなく数上がりになるように移動可能です。\n\n" +
             "場札で一番手前の札は、右側のフリー\nスペースにも可能です（計4枚まで）。\n\n" +
             "フリースペースの札も台座に移動可能\nですが、場札に戻すことは出来ません。\n\n",
             "場札で札がなくなった列は、フリー\nスペースとして使用可能です。\n\n" +
             "手札でダブルタップ（決定キーを2度押し）\nすると、その札が台座に移動可能な場合は\n台座へ、そうでない場合はフリースペース\nへ移動させます。\n\n" +
             "フリースペースでダブルタップ（決定\nキーを2度押し）すると、その札が台座に\n移動可能な場合は台座へ移動させます。\n"
             );
          break;
          case 60:
           showRules(
              "[目標]\n" +
              "Ａの札のみ4枚を場に残す。\n\n" +
              "[ルール]\n" +
              "場札（左側の札）で一番手前の4枚の\nうち、同じスートの札がある場合、その\nうち弱い方の札を消去可能です。\n\n" +
              "札の強さは、最も強いものから\n\n A, K, Q, J, ..., 3, 2\n\nとなります。\n",
              "場札で札がなくなった列には、他の列の\n手前の札を移動可能です。\n\n" +
              "配るキーにより、手札（右側の札）を4枚\n場札に配ります。\n\n" +
              "[操作補足]\n" +
              "ダブルタップ（決定キーを2度押し）で、\nその札が消去可能な場合、消去します。\n"
              );
          break;
          case 61:
           showRules(
              "[目標]\n" +
              "Ａの札のみ4枚を場に残す。\n\n" +
              "[ルール]\n" +
              "自然淘汰と、場札の消去ルールは同じ\nです。\n\n" +
              "異なるのは初期場札の枚数と手札です。\n自然淘汰改では手前の手札は開かれて\nおり、場札の好きな箇所に移動可能\nです。\n\n",
              "[操作補足]\n" +
              "手札でダブルタップ（決定キーを2度\n押し）で、その札が場札移動後に消去\n可能な場合、消去します。\n"
              );
          break;
      default:
    }
  }

    //----------------------------------------------------------
    // 色を設定して矩形を塗りつぶす
    //----------------------------------------------------------
    private void drawCardAt(int x,int y,int w,int h,int level) {
        renderer.setColor(level);
        renderer.fillRect(x,y,w,h);
    }

    private void drawCard(int x, int y, int w) {
        startMove(x,y,w,0);
    }

    // ----------------------------------------------------------------------------
    // 保存しておいた盤面を復元する
    // ----------------------------------------------------------------------------
    private void restoreSnapshot() {
            // The flag is cleared before copying, so one saved snapshot is restored at most once;
            // calling again without a new snapshot does nothing.
            if ( dragStartY ) {
                dragStartY = false;
                // Copies the full gridRows by boardWidth2 area from tableau into board,
                // overwriting every cell in that range.
                for ( int i = 0; i < gridRows; i++ ) {
                    for ( int j = 0; j < boardWidth2; j++ ) {
                        board[i][j] = tableau[i][j];
                    }
                }
                // Both action fields are reset to -1, so no pending action survives the restore.
                actionType = -1;
                actionSource = -1;
                cardsLeft++;
            }
    }

    private int cardY(int rowIndex, int groupIndex) {
        // 山札の行
        if (rowIndex == columnCount) {
            // Integer division steps the stock offset every 11 cards: stockCount 0 gives spacing 1
            // (stockY + 2), and stockCount 11 gives 2 (stockY + 4).
            int spacing = (stockCount + 11) / 11;
            return stockY + spacing * 2;
        }
        
        if (groupIndex == 0) {
            return foundationY;
        }
        int count = countRowCards(rowIndex);
        int interval = calcDropDelay(rowIndex);
        // An empty or one-card row is clamped to 0, so its card sits at originY instead of above
        // it.
        int adjustedCount = (count - 1 <= 0) ? 0 : (count - 1);
        return originY + adjustedCount * interval;
    }

    private int findRegion(int xX, int yY) {
        // ボタンの当たり判定（周囲12の余白を含む）
        for (int index = 0; index < cardCount; index++) {
            // Each button is widened by 12 on every side, with inclusive edges; a 40-wide button
            // at x 100 accepts x from 88 to 152.
            int left = bonusValues[index] - 12;
            int right = bonusValues[index] + buttonWidths[index] + 12;

            if (left <= xX && xX <= right) {
                int top = buttonY2[index] - 12;
                int bottom = buttonY2[index] + buttonHeights[index] + 12;
                if (top <= yY && yY <= bottom) {
                    return buttonStates[index];
                }
            }
        }
        // -1 means the point hit no button.
        return -1;
    }

      private int cardX4(int xpX, int yxY) {
          if (yxY != 1) {
              return cardWidth4 + xpX * baseHeight;
          }
          // This rounds stockCount / 5 up, moving one step left per started group of five: 0 cards
          // gives stockX + 1, 5 gives stockX, 10 gives stockX - 1.
          int count = ( stockCount + 4 ) / 5;
          int offset = - ( count - 1 ) * 1;
          return stockX + offset;
      }

      private int addCardToPile(int columnIndex) {
          int newCard = pickRandomCard(columnIndex);
          // The picked index is counted in deckCounts before it is converted to a card code.
          deckCounts[newCard]++;
          return cardCode(newCard);
      }

    private int columnX5(int columnIndex) {
        return originY + columnIndex * cardGapX;
    }

    private boolean hasHiddenCard(int groupIndex) {
        boolean hasHidden = false;
        for (int k = 0; k < columnCount; k++) {
            // This reads the saved tableau, not the live board, and scans at most columnCount
            // entries in row groupIndex.
            int entry = tableau[groupIndex][k];
            // A 0 entry ends the pile, so an empty pile reports no hidden card.
            if (entry == 0) {
                break;
            }
            // The first entry with bit 0x100 clear counts as hidden and stops the scan.
            if ((entry & 0x100) == 0) {
                hasHidden = true;
                break;
            }
        }
        return hasHidden;
    }

    private void finishGame() {
        gameState = STATE_ENDING;
    }
}
