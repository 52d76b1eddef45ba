package jp.ralrerel.card;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class CardGameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private long startTime;
    private int selectedIndex;
    private int scrollOffset;
    private int helpPage;
    private boolean running;
    private long lastUpdateTime;
    private boolean surfaceReady;
    private boolean needsRedraw;
    private int[] cardIds;
    private int[] cardPositions;

    // Draws the current page (1 to 7) of the "how to play" screen.
    private void drawHelpPage() {
        // Stays empty if helpPage is outside 1 to 7, so the default case draws the title and
        // background with no body text.
        String text = "";
        // The first soft-key label is empty, so only the second one is shown on this screen.
        setMessage("", "\u623b\u308b");
        // The background must be drawn first, because the title and body are painted over it.
        drawBackground();
        // The page count 7 is fixed here. Adding or removing a page means changing this "/7" and
        // the switch cases together.
        drawMessageWithArrows("\u904a\u3073\u65b9 " + helpPage + "/7", 12, true);
        // These are declared outside the switch and shared by every case. Each case assigns them
        // fresh before use, so no value carries over between pages.
        StringBuilder builder;
        String lastPart;
        switch (helpPage) {
            case 1:
                {
                    // Appending "" adds nothing, so firstPart is just the heading line followed by
                    // the first paragraph. Each page is built in the same order: heading line,
                    // then paragraphs, with "\n\n" after most of them.
                    String firstPart = new StringBuilder().append("").append("\u25a0\u30b2\u30fc\u30e0\u8aac\u660e\n")
                            .toString()
                            + "\u3053\u306e\u30a2\u30d7\u30ea\u306f\u30c8\u30e9\u30f3\u30d7\u306e\u30bd\u30ea\u30c6\u30a3\u30a2\u3092\u96c6\u3081\u305f\u30a2\u30d7\u30ea\u3067\u3059\u3002\n\n";
                    String secondPart = firstPart
                            + "\u5f93\u6765\u3001\u500b\u5225\u3067\u51fa\u3057\u3066\u3044\u305f\u3082\u306e\u3092\u4e00\u3064\u306b\u307e\u3068\u3081\u305f\u3082\u306e\u3067\u3001\u4eca\u5f8c\u3082\u30bd\u30ea\u30c6\u30a3\u30a2\u306f\u968f\u6642\u8ffd\u52a0\u4e88\u5b9a\u3057\u307e\u3059\u3002\n\n";
                    builder = new StringBuilder();
                    builder.append(secondPart);
                    lastPart = "\u591a\u5f69\u306a\u96e3\u6613\u5ea6\u3001\u6226\u7565\u6027\u306e\u30bd\u30ea\u30c6\u30a3\u30a2\u304c\u697d\u3057\u3081\u307e\u3059\u3002\n\n";
                    text = builder.append(lastPart).toString();
                    break;
                }
            case 2:
                {
                    String firstPart = new StringBuilder().append("")
                            .append("\u25a0\u5171\u901a\u64cd\u4f5c\u65b9\u6cd5\uff06\u4ed5\u69d8\n").toString()
                            + "\u5404\u30bd\u30ea\u30c6\u30a3\u30a2\u306b\u304a\u3044\u3066\u3001\u76f4\u63a5\u672d\u3092\u30bf\u30c3\u30c1\u3059\u308b\u4ee5\u5916\u306b\u3001\u5341\u5b57\u30ad\u30fc\uff0b\u6c7a\u5b9a\u30ad\u30fc\u3067\u3082\u64cd\u4f5c\u53ef\u80fd\u3067\u3059\u3002\u307e\u305f\u3001\u672d\u3092\u53f0\u5ea7\u306a\u3069\u306b\u79fb\u52d5\u3055\u305b\u308b\u30bd\u30ea\u30c6\u30a3\u30a2\u306e\u5834\u5408\u3001\u53f0\u5ea7\u306b\u30bf\u30c3\u30c1\u3059\u308b\u4ee5\u5916\u306b\u3001\u79fb\u52d5\u53ef\u80fd\u672d\u3092\u7d20\u65e9\u304f2\u56de\u30bf\u30c3\u30d7\u3059\u308b\u3053\u3068\u3067\u3082\u79fb\u52d5\u53ef\u80fd\u3067\u3059\u3002\n\n";
                    builder = new StringBuilder();
                    builder.append(firstPart);
                    lastPart = "\u724c\u304c\u914d\u3089\u308c\u305f\u76f4\u5f8c\u306b\u914d\u308a\u306a\u304a\u3059\u5834\u5408\u306b\u306f\u3001\u305d\u306e\u30bd\u30ea\u30c6\u30a3\u30a2\u306b\u8ca0\u3051\u306f\u4ed8\u304d\u307e\u305b\u3093\u3002\n\n";
                    text = builder.append(lastPart).toString();
                    break;
                }
            case 3:
                {
                    String firstPart = new StringBuilder().append("")
                            .append("\u25a0\u96e3\u6613\u5ea6\u306b\u95a2\u3057\u3066\n").toString()
                            + "\u96e3\u6613\u5ea6\u306f\u3053\u306e\u30bd\u30ea\u30c6\u30a3\u30a2\u306b\u3088\u3063\u3066\u306f\u3001\u8457\u3057\u304f\u4e0d\u5229\u306a\u914d\u7f6e\uff08\u30d4\u30e9\u30df\u30c3\u30c9\u3067A\u3068Q\u304c\u5965\u304b\u3089\u9023\u7d9a\u3057\u3066\u914d\u7f6e\u3055\u308c\u308b\u306a\u3069\uff09\u306f\u51fa\u306a\u3044\u3088\u3046\u306b\u3057\u3066\u3044\u308b\u305f\u3081\u3001\u4e00\u822c\u7684\u306a\u3082\u306e\u3068\u306f\u7570\u306a\u308b\u3053\u3068\u304c\u3042\u308a\u307e\u3059\u3002\n\n";
                    // On this page, a second heading line follows the first paragraph. It ends in
                    // a single "\n" so the paragraph under it starts on the next line.
                    String secondPart = firstPart + "\u25a0\u30af\u30ea\u30a2\u6642\u9593\u306b\u95a2\u3057\u3066\n";
                    builder = new StringBuilder();
                    builder.append(secondPart);
                    lastPart = "\u30af\u30ea\u30a2\u6642\u9593\u306f\u3001\u305d\u306e\u30bd\u30ea\u30c6\u30a3\u30a2\u3092\u30af\u30ea\u30a2\u3059\u308b\u306e\u306b\u8981\u3059\u308b\u6642\u9593\u306e\u76ee\u5b89\u3067\u3059\u3002\n\n";
                    text = builder.append(lastPart).toString();
                    break;
                }
            case 4:
                {
                    String firstPart = new StringBuilder().append("")
                            .append("\u25a0\u756a\u53f7\u6307\u5b9a\u306b\u95a2\u3057\u3066\n").toString()
                            + "\u30e1\u30cb\u30e5\u30fc\u306e\u300c\u756a\u53f7\u3092\u6307\u5b9a\u3057\u3066\u958b\u59cb\u300d\u3088\u308a\u756a\u53f7\u3092\u6307\u5b9a\u3057\u3066\u958b\u59cb\u53ef\u80fd\u3067\u3059\u3002\n\n";
                    String secondPart = firstPart
                            + "\u540c\u3058\u756a\u53f7\u3067\u3042\u308c\u3070\u3001\u9055\u3046\u7aef\u672b\u9593\uff08\u7570\u306a\u308b\u30d7\u30e9\u30c3\u30c8\u30d5\u30a9\u30fc\u30e0\u3067\u3082\uff09\u3067\u540c\u3058\u914d\u7f6e\u3068\u306a\u308b\u306e\u3067\u3001\u53cb\u4eba\u306a\u3069\u3068\u306e\u7af6\u3044\u5408\u3044\u306b\u4fbf\u5229\u3067\u3059\u3002\n\n";
                    builder = new StringBuilder();
                    builder.append(secondPart);
                    lastPart = "\u3053\u306e\u5834\u5408\u3001\u8a18\u9332\u306f\u6b8b\u3089\u305a\u52dd\u6557\u3082\u3064\u304d\u307e\u305b\u3093\u3002\n\n";
                    text = builder.append(lastPart).toString();
                    break;
                }
            case 5:
                {
                    String firstPart = new StringBuilder().append("")
                            .append("\u25a0\u5225\u9014\u516c\u958b\u30a2\u30d7\u30ea\u306b\u3064\u3044\u3066\n")
                            .toString()
                            + "\u4ee5\u4e0b\u306e\u5c02\u7528\u30a2\u30d7\u30ea\u3082\u516c\u958b\u3057\u3066\u3044\u307e\u3059\u3002\n\n";
                    // This line is a sub-heading ending in a single "\n", so the paragraph that
                    // follows sits directly beneath it.
                    String secondPart = firstPart + "\u25cf\u30e2\u30d0\u30a4\u30eb\u30d5\u30ea\u30fc\u30bb\u30eb\n";
                    builder = new StringBuilder();
                    builder.append(secondPart);
                    lastPart = "\u56fa\u5b9a\u554f\u984c\u30925\u4e07\u554f\u7528\u610f\u3057\u305f\u30d0\u30fc\u30b8\u30e7\u30f3\u3067\u3059\u3002\n\n";
                    text = builder.append(lastPart).toString();
                    break;
                }
            case 6:
                {
                    String firstPart = new StringBuilder().append("").append("\u25a0\u4ed6\u306e\u30b2\u30fc\u30e0\n")
                            .toString()
                            + "Example\u30b2\u30fc\u30e0\u3067\u306f\u3001\u4ed6\u306b\u3082\u30da\u30fc\u30b8\u30ef\u30f3\u3084\u30ca\u30dd\u30ec\u30aa\u30f3\u3001\u30bb\u30d6\u30f3\u30d6\u30ea\u30c3\u30b8\u3001\u5927\u5bcc\u8c6a\u306a\u3069\u8907\u6570\u4eba\uff08\u5bfeCPU\uff09\u3067\u884c\u3046\u30ab\u30fc\u30c9\u30b2\u30fc\u30e0\u3092\u591a\u6570\u516c\u958b\u4e2d\u3067\u3059\u3002\n\n";
                    String secondPart = firstPart
                            + "\u3055\u3089\u306b\u306f\u975e\u5e38\u306b\u591a\u304f\u306e\u30b2\u30fc\u30e0\u3082\u516c\u958b\u4e2d\u3067\u3059\u3002\n\n";
                    builder = new StringBuilder();
                    builder.append(secondPart);
                    // The last paragraph on this page has no trailing "\n\n", so nothing is
                    // appended after the final text.
                    lastPart = "\u8208\u5473\u306e\u3042\u308b\u65b9\u306f\u3001\u30b2\u30fc\u30e0\u9078\u629e\u30e1\u30cb\u30e5\u30fc\u3088\u308a\u30b5\u30a4\u30c8\u306b\u30a2\u30af\u30bb\u30b9\u3057\u3066\u4e0b\u3055\u3044\u3002";
                    text = builder.append(lastPart).toString();
                    break;
                }
            case 7:
                {
                    String firstPart = new StringBuilder().append("").append("\u25a0\u66f2\u306b\u95a2\u3057\u3066\n")
                            .toString()
                            + "\u300c\u6210\u91d1\u5927\u4f5c\u6226\u300d\u306f\u3001\u521d\u4ee3\u6210\u91d1\u5927\u4f5c\u6226\u3067\u4f7f\u308f\u308c\u3066\u3044\u308b\u66f2\u3067\u3059\u3002";
                    // The parts on this page are appended with no line break between them. Only
                    // the third part ends with "\n\n", before the closing paragraph.
                    String secondPart = firstPart
                            + "\u300c\u30ac\u30a4\u30e9\u30eb\u30c7\u30a3\u30a2\u300d\u306f\u3001\u300c\u9b54\u738b\u9b42\u300d\u3055\u3093\u63d0\u4f9b\u3067\u3001\u30d5\u30a3\u30fc\u30eb\u30c9\u3067\u4f7f\u308f\u308c\u3066\u3044\u308b\u66f2\u3067\u3059\u3002";
                    String thirdPart = secondPart
                            + "\u300c\u304a\u3070\u3061\u3083\u3093\u304c\u8df3\u3076\u300d\u306f\u3001\u30ac\u30e9\u30b1\u30fc\u6642\u4ee3\u306b\u975e\u5e38\u306b\u4eba\u6c17\u304c\u51fa\u305f\u30ef\u30f3\u30ad\u30fc\u30b2\u30fc\u30e0\u3067\u306e\u66f2\u3067\u3059\u3002\n\n";
                    builder = new StringBuilder();
                    builder.append(thirdPart);
                    lastPart = "\u3044\u305a\u308c\u3082\u8208\u5473\u306e\u3042\u308b\u65b9\u306f\u3001\u30bf\u30a4\u30c8\u30eb\u753b\u9762\u3088\u308a\u30b5\u30a4\u30c8\u306b\u30a2\u30af\u30bb\u30b9\u3057\u3066\u4e0b\u3055\u3044\u3002";
                    text = builder.append(lastPart).toString();
                    break;
                }
            default:
                break;
        }
        // All pages share one call, so the body's position, white colour and width are the same on
        // every page. Only the text changes with helpPage.
        drawWrappedText(text, 12, 36, Color.rgb(255, 255, 255), 216);
    }

    // Draws a label at x = 46 and its value at x = 194 on the row y.
    private void drawLabelValueRow(String label, String value, int y) {
        // The label starts at x = 46, and the value is right-aligned to end at x = 194. Values of
        // different widths in stacked rows therefore share the same right edge, and labels and
        // values share a 148-pixel span.
        drawText(label, 46, y);
        drawRightText(value, 194, y);
    }
}
