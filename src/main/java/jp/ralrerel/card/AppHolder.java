package jp.ralrerel.card;

import android.content.Context;
import android.media.SoundPool;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

/**
 * メインゲームビュークラス。
 * SurfaceView を継承して描画更新を管理します。
 */
class AppHolder extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    // インスタンスごとではなく共通して使う状態
    static Context appContext;
    /**
     * Static, so one renderer is shared by every AppHolder instance. Assigning it from any view
     * replaces it for all of them, and the reference stays set after that view is gone until
     * something overwrites it.
     */
    public static GameRenderer sharedRenderer;
    /**
     * Also static and shared across instances. It reads false until some code assigns it.
     */
    public static boolean sharedFlag;
    /**
     * Fields without an initializer start as 0, false or null. Code that reads them before setup
     * sees those defaults, not a meaningful position or state.
     */
    private int touchX;
    private int touchY;
    private int tapX;
    private int tapY;
    private boolean layoutReady;
    /**
     * A byte holds only -128 to 127. Arithmetic on it yields an int, so storing a result back
     * needs a cast, and values above 127 wrap to negative.
     */
    private byte configMode;
    private int cursorRow;
    private int cursorCol;
    private int selectedCol;
    private int selectedRow;
    private int cellWidth;
    private boolean busy;
    private byte animState;
    private int cellHeight;
    private boolean cancelled;
    private int boardLeft;
    private boolean connectionReady;
    private int boardTop;
    private int stockX;
    private boolean boardDirty;
    private boolean autoPlay;
    private int stockY;
    private int foundationX;
    private boolean backRequested;
    private int foundationY;
    private int layoutMode;
    private boolean failedOnce;
    private boolean nameSet;
    private int handPile;
    private float scale;
    private boolean checkOnly;
    private int wastePile;
    private int lastMove;
    private int activeCardCount;
    private boolean clampToBounds;
    private boolean consumed;
    private int hintCard;
    private float viewWidth;
    private boolean cursorVisible;
    private int hintFrame;
    private int columnCount;
    private int menuIndex;
    private int menuWidth;
    private boolean autoPlayNext;
    private boolean cheatAllowed;
    private boolean leftSide;
    private float viewHeight;
    private boolean fastMode;
    private int menuHeight;
    private int menuSeparator;
    private int cursorPile;
    private int cellRows;
    private boolean altLayout;
    private boolean paused;
    private boolean moving;
    private boolean helpShown;
    /**
     * This field is separate from needRedraw. Setting one leaves the other unchanged.
     */
    private boolean needsRedraw;
    private int cellCols;
    private int curX;
    private int curY;
    private boolean aiTurn;
    private int charWidth;
    private boolean lastMoveUndone;
    private boolean dragging;
    private boolean animating;
    /**
     * This field is separate from needsRedraw. Setting one leaves the other unchanged.
     */
    private boolean needRedraw;
    private boolean dirty;
    private int slotHeight;
    private int slotWidth;
    private boolean pressed;
    private boolean canScroll;
    private int lastTouchY;
    private boolean autoMoving;
    private boolean dealing;
    private boolean shuffling;
    private boolean gameCleared;
    private boolean gameOver;
    private int matchFirst;
    private boolean soundOn;
    private boolean vibrationOn;
    private boolean hintShown;
    private int difficulty;
    private int effectStep;
    private boolean menuOpen;
    private long startTime;
    private int effectFrame;
    private boolean dialogOpen;
    private boolean scoreSaved;
    private boolean timerRunning;
    private boolean undoAvailable;
    /**
     * This is null until assigned, so any use before then throws NullPointerException.
     */
    private SoundPool soundPool;
    private boolean touchDown;
    private int damageCounter;
    private int backBufferIndex;
    private boolean longPress;
    private int leftKeyMap;
    private boolean keyLeftPressed;
    private boolean keyRightPressed;
    private boolean keyUpPressed;
    private SpriteImage cardSheet;
    private int bottomY;
    private int sortValue;
    private int cardType;
    private boolean keyDownPressed;
    private boolean keySelectPressed;
    private boolean keyBackPressed;
    private boolean keyMenuPressed;
    private long lastFrameTime;
    private int cardNumber;
    private boolean redrawAll;
    private int orderFlag;
    private int orderTimes;
    private boolean drawBoard;
    private int preferredRank;
    private boolean drawHand;
    private boolean drawWaste;
    private boolean drawFoundation;
    private int preferredSuit;
    private NoEmojiEditText inputField;
    private int subStatus;
    private int burnLocation;
    private int blindTurnsLeft;
    private boolean drawStock;
    private int paralyzeTime;
    private boolean drawCursor;
    private boolean drawMenu;
    private boolean drawDialog;
    private int wasteCount;
    private String playerName;
    private long elapsedTime;
    private boolean drawScore;
    private int stockCount;
    private int damage;
    private boolean drawTimer;
    private boolean drawHint;
    private boolean drawEffect;
    private int heldCardCount;
    private int damageLevel;
    private boolean started;
    private int exploreDepth;
    private int lastMessage;
    private int opCount;
    private long playStartTime;
    private boolean resumed;
    private int playTime;
    private boolean saving;
    private int score;
    private int bestScore;
    private int lastScore;
    private boolean scoreChanged;
    private boolean timeChanged;
    private int moveCount;
    private boolean loaded;
    private int worstHit;
    private int lastHitTurn;
    private int timeLevel;
    private int moveSpeedLevel;
    private boolean fastForward;
    private boolean showHelp;
    private boolean showRanking;
    private boolean showSettings;
    private int specialCardCount;
    private boolean burning;
    private int burnTurn;
    private int freezeLeft;
    private int bestTime;
    private boolean frozen;
    private boolean blinded;
    private long lastTouchTime;
    private int bestMatch;
    private int boardRows;
    private int configValue;
    private int frameWidth;
    private int frameHeight;
    private boolean paralyzed;
    private boolean poisoned;
    private long pressStartTime;
    private int clickTime;
    public int dropPosition;
    private boolean rankingLoaded;
    SpriteImage boardSheet;
    private int colCount;
    private int labelSprite;
    private boolean flipped;
    private boolean showCardFace;
    private boolean showCardBack;
    private long animStartTime;
    private int labelDisplaySprite;
    private int dragIndex;
    private boolean dragStarted;
    SpriteImage cursorImage;
    private int dragColumn;
    private int movingCard;
    private boolean moveValid;
    private boolean moveDone;
    private long moveStartTime;
    private boolean inputActive;
    SpriteImage backgroundImage;
    private int prevX;
    private int prevY;
    private long lastUpdate;
    private boolean dropValid;
    private boolean highlight;
    private boolean nameEntered;
    SpriteImage titleImage;
    private int originY;
    private int originX;
    private long lastBlink;
    private int stageRun;
    private boolean blink;
    private SpriteImage menuImage;
    private boolean rankingSent;
    SpriteImage buttonImage;
    private int stageCount;
    private int lastKey;
    Random random;
    private int dialogOffset;
    private boolean dialogVisible;
    private SpriteImage dialogImage;
    private String messageText;
    SpriteImage numberImage;
    private int scoreX;
    private int scoreY;
    SoundEffect animator;
    private int timerX;
    private boolean timerVisible;
    private SpriteImage digitImage;
    private String statusText;
    SpriteImage suitImage;
    private int timerY;
    private int messageX;
    SpriteImage frameImage;
    private int messageY;
    private boolean messageVisible;
    private SpriteImage messageImage;
    private boolean initialized;
    SpriteImage iconImage;
    private int iconX;
    private int iconY;
    SpriteImage effectImage;
    private int effectX;
    private boolean effectVisible;
    private SpriteImage sparkImage;
    private boolean surfaceReady;
    private int effectY;
    SpriteImage arrowImage;
    private int arrowX;
    private int arrowY;
    SpriteImage hintImage;
    private String timeText;
    private boolean arrowVisible;
    private SpriteImage clearImage;
    private int clearX;
    private int clearY;
    SpriteImage gameOverImage;
    private int gameOverX;
    private int gameOverY;
    SpriteImage rankImage;
    private long clearTime;
    private boolean clearVisible;
    private SpriteImage levelImage;
    private boolean gameOverVisible;
    private int rankX;
    private boolean active;
    private int rankY;
    SpriteImage panelImage;
    private int panelX;
    private int panelY;
    SpriteImage logoImage;
    private long gameOverTime;
    private boolean panelVisible;
    private SpriteImage starImage;
    private int levelX;
    private int levelY;
    private int scrollX;
    SpriteImage pileImage;
    private int scrollY;
    private int scrollMax;
    private int scrollStep;
    private boolean scrolling;
    private SpriteImage foundationImage;
    private boolean logoVisible;
    private int handX;
    SpriteImage stockImage;
    private int handY;
    private int wasteX;
    private boolean handVisible;
    private boolean stockVisible;
    private SpriteImage wasteImage;
    private boolean wasteVisible;
    private boolean foundationVisible;
    private int width;
    private int wasteY;
    SpriteImage shadowImage;
    private int stockOffset;
    private int wasteOffset;
    private int foundationOffset;
    private int handOffset;
    private boolean shadowVisible;
    private SpriteImage selectImage;
    private int selectX;
    private boolean selectVisible;
    private int height;
    private int selectY;
    SpriteImage markImage;
    private int markX;
    private int markY;
    private int cardWidth;
    private int cardHeight;
    private SpriteImage cardBackImage;
    private long blinkTime;
    private int cardGap;
    private int frameCount;
    private int frameStep;
    SpriteImage helpImage;
    private int helpPage;
    private int helpPageCount;
    private int helpX;
    private int helpY;
    private int rankingIndex;
    private SpriteImage rankingImage;
    private long rankingTime;
    private int rankingCount;
    private int gameState;
    private int nextState;
    SpriteImage settingImage;
    private int settingIndex;
    private int settingCount;
    private int prevState;
    private int menuCursor;
    private SpriteImage optionImage;
    private boolean settingChanged;
    private int soundVolume;
    private boolean visible;
    private int dealIndex;
    private int dealCount;
    private int dealSuit;
    private int dealRank;
    private boolean dealDone;
    private SpriteImage deckImage;
    private long dealTime;
    private int undoCount;
    long frameTime;
    private int hintCount;
    private int hintIndex;
    private boolean hintAvailable;
    private int comboCount;
    private boolean comboActive;
    private boolean bonusActive;
    private SpriteImage comboImage;
    private boolean bonusShown;
    private int bonusScore;
    private int myHp;
    private int myAlpha;
    private boolean fading;
    private int fadeAlpha;
    private boolean fadeIn;
    private SpriteImage overlayImage;
    private boolean fadeOut;
    private int fadeStep;
    private int cursorStyle;
    private int cursorFrame;
    private boolean cursorMoved;
    private boolean cursorLocked;
    private boolean selectionActive;
    private SpriteImage highlightImage;
    private boolean selectionLocked;
    private int selectionIndex;
    private boolean soundLoaded;
    private int soundIndex;
    private int soundCount;
    private boolean soundPlaying;
    private String titleText;
    private long soundTime;
    private float touchScale;
    private SpriteImage titleBackImage;
    private boolean titleShown;
    private int titleStep;
    private boolean titleDone;
    private int titleFrame;
    private int titleCount;
    private boolean demoMode;
    /**
     * Volatile, so a write made on one thread is seen by another thread that reads it, such as the
     * thread running this Runnable, without a lock. The guarantee covers single reads and writes
     * only. A check followed by a set is not atomic.
     */
    private volatile boolean running;
    public int resultScore;
    private float touchOffset;
    private SpriteImage resultImage;
    private boolean resultShown;
    private int resultIndex;
    private boolean resultSaved;
    private int resultFrame;
    private long resultTime;
    private boolean newRecord;
    private boolean recordShown;
    private GameRenderer renderer;
    public int resultMoves;
    private boolean recordSaved;
    private SpriteImage recordImage;
    private int recordRank;
    private boolean recordLoaded;
    private int recordIndex;
    private long recordTime;
    private boolean pauseRequested;
    private boolean resumeRequested;
    private SpriteImage pauseImage;
    public int resultLevel;
    private SpriteImage continueImage;
    private int continueCount;
    private int stepCount;
    private boolean stepDone;
    private int stepIndex;
    private int stepMax;
    private boolean stepping;
    private byte buttonState;
    private Card host;
    public int resultRank;
    private int buttonIndex;
    private int buttonCount;
    private int buttonX;
    private int buttonY;
    private int buttonWidth;
    private boolean buttonPressed;
    private int buttonHeight;
    private int tabIndex;
    private String rankingText;
    private int tabCount;
    private int tabX;
    private int tabY;
    private int tabWidth;
    private boolean tabChanged;
    private int tabHeight;
    private int pageIndex;
    private String helpText;
    private int pageCount;
    private int pageX;
    private int pageY;
    private int listIndex;
    private boolean listScrolling;
    private int listCount;
    private int listTop;
    public int resultBonus;
    private SpriteImage listImage;
    private int listBottom;
    private int itemHeight;
    private int itemWidth;
    private int itemIndex;
    private boolean itemSelected;
    private byte cursorType;
    private int itemCount;
    private int animCounter;
    private boolean animLoop;
    /**
     * Volatile for the same cross-thread visibility as running, with the same limit on compound
     * check-then-set.
     */
    private volatile boolean threadStopped;
    private int animFrame;
    private int animStep;
    private int animMax;
    private boolean animFinished;
    private byte inputMode;
    private int inputIndex;
    private int inputLength;
    private boolean inputChanged;
    private boolean inputDone;
    /**
     * Each spacer is two U+3000 ideographic spaces. These are full-width, so each is about as wide
     * as one CJK character. String.trim() removes only characters up to U+0020, so it leaves them
     * in place.
     */
    private String spacerLeft = "\u3000\u3000";
    private String spacerRight = "\u3000\u3000";
    /**
     * The length is fixed at 72, so valid indexes are 0 to 71. Reading or writing index 72 or
     * above throws ArrayIndexOutOfBoundsException, and the array cannot grow.
     */
    private int[] cardIds = new int[72];
    /**
     * This stays null until allocated. As a Java 2-D array, each row is its own array and rows may
     * differ in length.
     */
    private int[][] pileCards;
    private int[] pileSizes;
    /**
     * This is null until allocated. Its inner arrays may have different lengths, so bounds must be
     * checked per row.
     */
    private boolean[][] faceUp;
    private boolean[][] movable;
    /**
     * Final fixes only the reference, which must be assigned exactly once in every constructor.
     * The elements can still be changed through it.
     */
    int[] rankValues;
    String[] rankLabels;
    /**
     * As with the other final tables, each inner row can still be replaced or edited. Only the
     * outer reference is fixed.
     */
    int[][] suitTable;
    int[] suitColors;
    int[] suitOrder;
    /**
     * The reference is private and final, but the rows and their contents remain writable from
     * inside this class.
     */
    private int[][] layoutTable;
    private int[] columnHeights;
    private int[] columnTops;
    private int[][] columnCards;
    private int[] stockCards;
    private int[] wasteCards;
    private int[] foundationCards;
    private int[] handCards;
    private int[] hintCards;
    private int[] hintTargets;
    private int[] undoCards;
    SpriteImage fontImage;
    SpriteImage labelImage;
    /**
     * The reference is fixed, yet any code holding the array can change its entries.
     */
    int[][] moveTable;
    private int[] cardStates;
    private boolean[] cardVisible;
    private int[] cardX;
    private int[] cardY;
    private int[][] cardPositions;
    private int[] targetX;
    private int[][] targetPositions;
    private int[] targetY;
    private int[][] slotTable;
    private boolean[][] slotUsed;
    private int[] slotX;
    private int[] slotY;
    private int[] slotWidths;
    private int[] slotHeights;
    private int[] fontSprites;
    private int[] labelSprites;
    private int[] iconSprites;
    private int[] cellTypes;
    private int[] cellFlags;
    private int[][] cellTable;
    int[] levelThresholds;
    int[][] levelTable;
    String[][] levelNames;
    String[][] levelDescriptions;
    private final String[] menuLabels;
    private String[] settingLabels;
    private String[] messageLabels;
    private int messageIndex;
    private int[][] rankingTable;
    private int[] rankingScores;
    private int[] rankingTimes;
    private String[] helpLines;
    private String[] resultLines;
    private int lineCount;
    /**
     * This holds the thread object, not the thread's state. Whether that thread is alive must be
     * checked on the thread itself.
     */
    private Thread mainThread;
    private boolean[] keyStates;
    private boolean[] prevKeyStates;
    private int[] keyCodes;
    private int[] keyRepeat;
    private int keyCount;
    private boolean[] touchStates;
    private boolean[] prevTouchStates;
    private long[] touchTimes;
    private int[] touchXs;
    private int[] touchYs;
    private boolean multiTouch;
    /**
     * StringBuffer methods are synchronized, so a single call is atomic across threads. A sequence
     * of appends is not atomic as a whole.
     */
    private StringBuffer scoreBuffer;
    /**
     * This is synchronized like scoreBuffer, with the same limit on multi-call sequences.
     */
    private StringBuffer timeBuffer;
    private String footerText;
    private int footerX;
    private boolean[] effectFlags;
    private boolean[] bonusFlags;
    private boolean[] clearFlags;
    private boolean[] unlockFlags;
    private int[] effectXs;
    private int[] effectYs;
    private int[] effectFrames;
    private int[] effectTimes;
    private int[] bonusValues;
    private int[] unlockValues;
    int[] statValues;
    private int[] recordScores;
    private int[] recordTimes;
    private int[] recordMoves;
    private int[] recordLevels;
    private int[] recordRanks;
    private int[] recordDates;
    private int[] historyScores;
    private int[] historyTimes;
    private int[] historyMoves;
    private boolean[] historyCleared;
    private boolean[] historySaved;
    private StringBuffer[] lineBuffers;
    private boolean[] soundEnabled;
    private int[] soundIds;
    private int[] soundStreams;
    private int[] soundVolumes;
    private int[] soundPriorities;
    private int[] soundLoops;
    private int[] soundRates;
    private String[] soundNames;
    private String[] messageTexts;
    private int[] messageColors;
    private int[] colorTable;
    private int[] alphaTable;
    int[][] pointTable;
    private int[] timerValues;
    private long[] timerStarts;
    private int[] counterValues;
    private long[] counterTimes;
    private int[] rankOrder;
    private String[] rankNames;
    private SurfaceHolder surfaceHolder;        // サーフェスの制御オブジェクト
}
