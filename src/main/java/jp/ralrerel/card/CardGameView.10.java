package jp.ralrerel.card;

import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Game view that is both the callback for its own SurfaceHolder and a Runnable.
 */
class CardGameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private boolean highlight;
    private boolean pendingAction;
    // Set after the help for rule types 68 to 70 has been shown
    private boolean extraHelpShown;
    private int selectedIndex;
    private int gameType;
    private int cursorIndex;
    private long lastTouchTime;
    private int frameCount;
    private boolean running;
    private long startTime;
    private boolean surfaceReady;
    private boolean bestShown;
    private GameRenderer renderer;
    private boolean[] columnFlags;
    private int[] columnValues;

    /**
     * Shows two pages of rule help chosen by gameType. Types 68, 69 and 70 show their pages
     * themselves and set extraHelpShown. Every other type, including those reaching default,
     * breaks out to the single showHelpPopup call at the end.
     */
    private void showRules3()
    {
        String rule1 = "";
        String rule2 = "";

        switch(gameType)
        {
            case(64):
                rule1 = "[目標]\n"
                        + "全ての札を台座にＡよりの数上がりに\n"
                        + "なるように移動させる。\n\n"
                        + "[ルール]\n"
                        + "場札は黒赤交互数下がりになるように\n"
                        + "移動可能です。条件を満たしていれば、\n"
                        + "複数枚の同時移動も可能です。\n\n"
                        + "札がなくなった場所へは、任意の札が\n"
                        + "移動可能です。\n\n";
                rule2 = "予備札（画面左上）はいつでも自由に台座\n"
                        + "または場札へ移動可能です。\n\n"
                        + "[操作補足]\n"
                        + "ダブルタップ（決定キーを2度押し）で、\n"
                        + "その札が台座へ移動可能な場合は移動\n"
                        + "させます。\n";
                break;

            case(68):
                rule1 = "[目標]\n"
                        + "全ての札を台座にＡよりの数上がりに\n"
                        + "なるように移動させる。\n\n"
                        + "[ルール]\n"
                        + "場札は同じスートで数下がりになるよう\n"
                        + "に移動可能です。条件を満たしていても、\n"
                        + "1枚しか移動できません。\n\n"
                        + "手札（画面左上）は「捨てる」で1枚づつ\n"
                        + "めくり捨て札とすることが可能です。\n"
                        + "場札の札がなくなった場所へは、任意の\n"
                        + "札が移動可能です。\n\n";
                rule2 = "手札や捨て札の一番上は、場札や台座へ\n"
                        +"の移動が可能です。ただし、手札がなく\n"
                        +"なった場合にリディールは出来ません。\n\n"
                        +"[操作補足]\n"
                        +"ダブルタップ（決定キーを2度押し）で、\n"
                        +"その札が台座へ移動可能な場合は移動、\n"
                        + "また、手札で台座に移動不可能な場合は\n"
                        + "捨て札に移動します。\n\n";
                // Returns right after showing so the shared showHelpPopup call at the end of the
                // method does not run a second time. Types 69 and 70 return the same way.
                showRules(rule1, rule2);
                extraHelpShown = true;
                return;

            case(69):
                rule1 = "[目標]\n"
                        + "全ての札を台座にＡよりの数上がりに\n"
                        + "なるように移動させる。\n\n"
                        + "[ルール]\n"
                        + "場札は黒赤交互数下がりになるように\n"
                        + "移動可能です。条件を満たしていれば、\n"
                        + "複数枚の同時移動も可能です。札がなく\n"
                        + "なった場所へは、Ｋのみ移動可能です。\n\n"
                        + "手札（画面左上）はで1枚づつめくり\n"
                        + "捨て札とすることが可能です。\n\n";
                rule2 = "捨て札の一番上は、場札や台座への移動\n"
                        + "が可能です。手札がなくなった場合の\n"
                        + "リディールは1回のみ可能です。\n\n"
                        + "[操作補足]\n"
                        + "ダブルタップ（決定キーを2度押し）で、\n"
                        + "その札が台座へ移動可能な場合は移動\n"
                        + "します。\n\n";
                showRules(rule1, rule2);
                extraHelpShown = true;
                return;

            case(70):
                rule1 = "[目標]\n"
                        + "全ての札を台座にＡよりの数上がりに\n"
                        + "なるように移動させる。\n\n"
                        + "[ルール]\n"
                        + "40人の盗賊とエジプトの盗賊が合体した\n"
                        + "ルールです。\n\n"
                        + "場札は同じスートで数下がりになるよう\n"
                        + "に移動可能です。条件を満たしていれば、\n"
                        + "複数枚の同時移動も可能です。札がなく\n"
                        + "なった場所へは、任意の札が移動可能\n"
                        + "です。\n\n";
                rule2 = "手札（画面左上）のリディールは不可能\n"
                        + "です。\n";
                showRules(rule1, rule2);
                extraHelpShown = true;
                return;

            // 62 has no text of its own and falls through to use the same pages as 63.
            case(62):

            case(63):
                rule1 = "[目標]\n"
                        + "全ての札を台座にＡよりの数上がりに\n"
                        + "なるように移動させる。\n\n"
                        + "[ルール]\n"
                        + "場札は黒赤交互数下がりになるように\n"
                        + "移動可能です。\n\n"
                        + "先頭の場札だけ条件を満たせば、移動元\n"
                        + "の場札は赤黒交互数下がりでなくても\n"
                        + "複数枚の同時移動が可能です。\n\n";
                rule2 = "札がなくなった場所へは、移動元場札の\n"
                        + "先頭がＫの場合のみ移動可能です。\n\n"
                        + "[操作補足]\n"
                        + "場札の移動候補札が2つ以上ある場合は、\n"
                        + "上下選択で札を確定させてください。\n\n"
                        + "ダブルタップ（決定キーを2度押し）で、\n"
                        + "その札が台座へ移動可能な場合は移動\n"
                        + "させます。\n";
                break;

            // 78 and 79 fall through to use the same pages as 80.
            case(78):

            case(79):

            case(80):
                rule1 = "[目標]\n"
                        + "全ての札をＫよりの数下がりになるよう\n"
                        + "に移動させる。\n\n"
                        + "[ルール]\n"
                        + "場札は同じスートで数下がりになる\n"
                        + "ように移動可能です。\n\n"
                        + "先頭の場札だけ条件を満たせば、移動元\n"
                        + "の場札は無条件に複数枚の同時移動が\n"
                        + "可能です。\n\n";
                rule2 = "札がなくなった場所へは、移動元場札の\n"
                        + "先頭がＫの場合のみ移動可能です。\n\n"
                        + "一度だけ手札3枚を場札の左側より1枚\n"
                        + "ずつ配ることが可能です。\n\n"
                        + "[操作補足]\n"
                        + "ダブルタップで、その列が他の列に移動\n"
                        + "可能な場合、移動させます。\n"
                        + "（候補が1つの場合）\n\n";
                break;

            // 89 falls through to share the pages of 90, and 91 likewise shares 92's pages below.
            case(89):

            case(90):
                rule1 = "[目標]\n"
                        + "全ての札を台座に赤黒交互でＡよりの\n"
                        + "数上がりになるように移動させる。\n\n"
                        + "[ルール]\n"
                        + "・台座への移動ルール\n"
                        + "・場札の空きへはＫ以外も移動可能\n"
                        + "・手札のリディールは不可能\n\n"
                        + "この3点以外は初期配置が異なる\n"
                        + "クロンダイクです。\n\n";
                rule2 = "ただし、クロンダイクとは戦略性は\n"
                        + "異なります。\n\n"
                        + "ノーマルは最初に台座にＡが置かれ\n"
                        + "ています。\n";
                break;

            case(91):
            case(92):
                rule1 = "[目標]\n"
                        + "全ての札を台座に同じスートでＡよりの\n"
                        + "数上がりになるように移動させる。\n\n"
                        + "[ルール]\n"
                        + "・場札の空きへはＫ以外も移動可能\n"
                        + "・手札のリディールは不可能\n\n"
                        + "この2点以外は初期配置が異なる\n"
                        + "クロンダイクです。\n\n\n";

                rule2 = "レッド＆ブラックと異なり台座への\n"
                        + "移動ルールもクロンダイクと同じ\n"
                        + "です。\n\n"
                        + "ただし、クロンダイクとは戦略性は\n"
                        + "異なります。\n\n"
                        + "ノーマルは最初に台座にＡが置かれ\n"
                        + "ています。\n";
                break;

            // Any gameType not listed above gets these pages, so a type without its own case still
            // shows help.
            default:
                rule1 = "[目標]\n"
                        + "全ての札を台座にＡよりの数上がりに\n"
                        + "なるように移動させる。\n\n"
                        + "[ルール]\n"
                        + "場札は黒赤交互数下がりになるように\n"
                        + "移動可能です。条件を満たしていれば、\n"
                        + "複数枚の同時移動も可能です。札がなく\n"
                        + "なった場所へは、Ｋのみ移動可能です。\n\n";
                rule2 = "手札（画面左上）は2枚毎にめくることが\n"
                        + "可能で、そのうち最も手前の札は、場札や\n"
                        + "台座への移動が可能です。\n\n"
                        + "ハード及びダブルは、手札のめるく枚数\n"
                        + "が3枚になります。\n\n"
                        + "[操作補足]\n"
                        + "ダブルタップ（決定キーを2度押し）で、\n"
                        + "その札が台座へ移動可能な場合は移動\n"
                        + "させます。\n";
                break;
        }

        showRules(rule1, rule2);
    }
    /**
     * Draws one help row, with the left text at x 40 and the right text at x 200, both at the
     * given y.
     */
    private void drawHelpText(String leftText, String rightText, int y, boolean yellow)
    {
        // The yellow outlined style needs both the caller's flag and bestShown. If either is
        // false, both texts are drawn plain in white.
        if(yellow && bestShown) {
            drawOutlinedText(leftText, 40, y, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
            drawCenteredText(rightText, 200, y, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
        }else {
            // The plain branch sets white on the renderer before both draws, while the outlined
            // branch passes its colors with each call.
            renderer.setColor(Color.rgb(255, 255, 255));
            drawMultilineText(leftText, 40, y);
            drawText(rightText, 200, y);
        }
    }

    private void updateLayout(int x, int y, int columnWidth, int mode) {
        // highlight is a field, so each call replaces what the previous call left. Mode 2 sets it
        // and any other mode clears it.
        highlight = (mode == 2);
        // Modes 1 and 2 exclude each other, so a card drawn as selected never has highlight set.
        // Any other mode gives neither.
        boolean isSelected = (mode == 1);
        drawCard(x, y, columnWidth, isSelected);
    }
}
