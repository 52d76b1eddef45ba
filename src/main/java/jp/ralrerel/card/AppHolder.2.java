package jp.ralrerel.card;
import android.content.Context;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class AppHolder extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	private boolean[][] faceDown = new boolean[13][13];

	private boolean[] faceDown2 = new boolean[4];

	private boolean[] cancelled2 = new boolean[4];

	private boolean[] enabledFlags = new boolean[4];

	private boolean[] buttonEnabled = new boolean[4];

	private int[] blockedTypes = new int[4];

	private int[] boardIds = new int[4];

	private int[] anchorX = new int[4];

	private int[] anchorY = new int[4];

	private int[] cardPositions = new int[4];

	private int[] bonusCounts = new int[4];

	int[] beginDrag = { 7, 1, 6, 20 };

	/**
	 * The twelve arrays below are all sized by this one constant, so they keep the same length.
	 * The labels entries start as null.
	 */
	private static final int SPRITE_GENERATED = 33;
	private int[] slotX = new int[SPRITE_GENERATED];
	private int[] slotY = new int[SPRITE_GENERATED];
	private int[] slotWidth = new int[SPRITE_GENERATED];
	private int[] slotHeight = new int[SPRITE_GENERATED];
	private int[] historyCards = new int[SPRITE_GENERATED];
	private int[] cellX = new int[SPRITE_GENERATED];
	private int[] buttonX = new int[SPRITE_GENERATED];
	private int[] buttonY = new int[SPRITE_GENERATED];
	private int[] counts = new int[SPRITE_GENERATED];
	private boolean[] slotEnabled = new boolean[SPRITE_GENERATED];
	private boolean[] buttonReady = new boolean[SPRITE_GENERATED];
	private StringBuffer[] labels = new StringBuffer[SPRITE_GENERATED];

	/**
	 * Sizes the nine arrays below, so they keep the same length. The String entries start as null.
	 */
	private static final int SOLID_SPRITE_SIZE = 16;
	private boolean[] activeMask = new boolean[SOLID_SPRITE_SIZE];
	private int[] bonusValues = new int[SOLID_SPRITE_SIZE];
	private int[] buttonY2 = new int[SOLID_SPRITE_SIZE];
	private int[] buttonWidths = new int[SOLID_SPRITE_SIZE];
	private int[] buttonHeights = new int[SOLID_SPRITE_SIZE];
	private int[] buttonStates = new int[SOLID_SPRITE_SIZE];
	private int[] buttonIds = new int[SOLID_SPRITE_SIZE];
	private String[] cardNames2 = new String[SOLID_SPRITE_SIZE];
	private String[] labels3 = new String[SOLID_SPRITE_SIZE];

	private int[] levelValues = new int[8];

	private int[] cardsInPile = new int[9];

	private int[] flashColors = new int[9];

	/**
	 * Nine points on a 3 by 3 grid spaced 80 apart, from 40 to 200. This stays inside the 240 by
	 * 240 backBuffer4.
	 */
	final int[][] cardRanks = { { 40, 40 }, { 120, 40 }, { 200, 40 }, { 40, 120 }, { 120, 120}, { 200, 120 }, { 40, 200 }, { 120, 200 },  { 200, 200 } };

	private int[] soundIds = new int[25];
	
	private long[] cardKeys = new long[25];

	private int[] columnXs = new int[50];

	private long[] timestamps = new long[15];

	/**
	 * Fifteen entries, one for each row of stepPatterns. All start at 24.
	 */
	private int[] cardLevels = new int[] { 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24 };

	private String[] labels4 = new String[20];

	private TouchTracker soundPlayer;

	private int activeCount = 0;

	/**
	 * Nine payouts, the same count as the nine hand names in buttonLabels.
	 */
	final int[] handPayouts = { 2, 5, 10, 20, 25, 30, 45, 75, 100 };

	/**
	 * Each of the 15 rows is 11 wide and padded with -1 after its last step. The last column is
	 * always -1, so a scan that stops at -1 ends inside the row. A new pattern can use at most 10
	 * steps.
	 */
	final int[][] stepPatterns = {
		{ 1, 2, 3, 4, 5, 6, 7, -1, -1, -1, -1 }, { 1, 2, 3, 4, 5, 6, 7, -1, -1, -1, -1 },
		{ 2, 4, 6, 8, 6, 4, 2, -1, -1, -1, -1 }, { 5, 5, 5, 5, 5, 5, 5, -1, -1, -1, -1 },
		{ 1, 2, 3, 4, 5, 6, 7, 8, -1, -1, -1 }, { 1, 2, 3, 4, 5, 6, 7, 8, -1, -1, -1 },
		{ 4, 5, 6, 7, 7, 6, 5, 4, -1, -1, -1 }, { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, -1 },
		{ 2, 4, 6, 8, 10, 10, 8, 6, 4, 2, -1 }, { 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, -1 },
		{ 4, 4, 4, 4, 4, 4, 4, -1, -1, -1, -1 }, { 1, 2, 3, 4, 5, 6, 7, 8, 9, -1, -1 },
		{ 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, -1 }, { 1, 3, 5, 7, 9, 10, 8, 6, 4, 2, -1 },
		{ 1, 1, 1, 1, 1, 1, 1, 1, -1, -1, -1 } };

	/**
	 * First index of each of the five groups; the two tables must be edited together.
	 */
	final int[] groupIndexes = { 0, 1, 3, 4, 6 };

	/**
	 * Works as the reverse of groupIndexes: indexGroups[groupIndexes[g]] == g for every g. For
	 * example, groupIndexes[2] is 3 and indexGroups[3] is 2. Index 2 also falls in group 2, so
	 * only the first index of each group round-trips.
	 */
	final int[] indexGroups = { 0, 1, 2, 2, 3, 3, 4 };

	/**
	 * The x values are not in index order: entry 2 sits at x=150, to the right of entry 3 at
	 * x=110, so left-to-right order is 0, 1, 3, 2.
	 */
	private final int[][] buttonPositions = { { 30, 175 }, { 70, 175 }, { 150, 175 }, { 110, 175 } };

	private int[] sideIndexes = new int[2];
	private int[][] sideSlots = new int[2][4];
	private int[] sideScores = new int[2];
	private int[] sideCounts = new int[2];
	private int[] sideTotals = new int[2];
	private int[] sideStates = new int[2];

	private int[] itemX = new int[20];
	private int[] itemY = new int[20];
	private int[] itemTypes = new int[20];

	/**
	 * Nine width/height pairs with widths that never decrease; entries 7 and 8 are equal.
	 */
	final int[][] layoutSizes = { { 19, 32 }, { 20, 28 }, { 23, 30 }, { 24, 31 }, { 26, 30 }, { 26, 34 }, { 28, 35 }, { 30, 36 }, { 30, 36 } };

	private int[] itemValues = new int[20];
	private boolean[] itemActive = new boolean[20];

	private int[] deckCards = new int[52];
	private int[] deckOrder = new int[52];
	/**
	 * columnSlots, pileSlots and boardHistory share an inner width of 80 only between pileSlots
	 * and boardHistory; columnSlots rows hold 16.
	 */
	private int[][] columnSlots = new int[50][16];
	private int[][] pileSlots = new int[50][80];
	private int[] foundationCounts = new int[4];
	private int[][] slotPairs = new int[2][4];

	private final String[] rankingTitles = new String[] { "速度ランキング", "スコアランキング" };

	private int sdkVersion = Build.VERSION.SDK_INT;

	private boolean[] rowActive = new boolean[7];
	private boolean[] rowDone = new boolean[7];
	private int[] rowValues = new int[7];
	private int[] rowCounts = new int[7];

	private boolean[] eventActive = new boolean[28];
	private boolean[] eventFired = new boolean[28];
	private long[] eventTimes = new long[28];

	private int[] modeValues = new int[3];
	private int[] modeCounts = new int[3];

	private boolean busy = false;

	private StringBuffer textBuffer = new StringBuffer("");
	private StringBuffer lineBuffer = new StringBuffer("");

	private String currentText = "";
	private int textIndex = 0;

	SpriteImage backBuffer = null;
	SpriteImage backBuffer4 = SpriteImage.create(240, 240, true);
	private Thread gameThread = null;

	private SurfaceHolder surfaceHolder;
	/**
	 * Starts at -10341, set by an instance initializer further down that runs before the
	 * constructor body.
	 */
	private int state;

	static Context appContext;

	public AppHolder(Context aContext) {
		super(aContext);
		// Static, so each new AppHolder replaces the context seen by every other instance.
		appContext = aContext;
		surfaceHolder = getHolder();
		// Registers this view to get surfaceCreated, surfaceChanged and surfaceDestroyed.
		surfaceHolder.addCallback(this);
		// Both focus flags are needed for the view to receive key events, including after touch
		// input.
		setFocusable(true);
		setFocusableInTouchMode(true);
		// Below SDK 5 soundPlayer stays null, so every use has to check for null. sdkVersion is a
		// field initializer, so it is already set when this runs.
		if (sdkVersion >= 5) {
			soundPlayer = new TouchTracker();
		}
	}
	
	private int[][] boardHistory = new int[72][80];
	/**
	 * 104 slots, room for two full 52-card decks.
	 */
	private int[] stockCards = new int[104];
	private int[] cellStates = new int[36];
	private int[] foundationTops = new int[4];

	private boolean[][] cellFlags = new boolean[20][6];
	private boolean[][] cellMarked = new boolean[8][2];
	
	private final String[] buttonLabels2 = new String[] { "ゲーム開始", "続きから", "成績表示", "遊び方", "オプション" };

	/**
	 * Sizes every per-game array to 150, which leaves room beyond the 94 named games plus the 10
	 * extra ones. An index of 150 or more overflows these arrays.
	 */
	private static final int GAMES = 150;
	/**
	 * 80 entries, 10 per row.
	 */
	final int[] cardCodes = {
		44, 45, 46, 47, 48, 49, 50, 51, 52, 53,
		89, 90, 7, 8, 9, 10, 11, 12, 13, 14,
		15, 16, 17, 18, 19, 20, 3, 4, 5, 6,
		21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
		93, 62, 63, 78, 79, 80, 81, 64, 68, 31,
		32, 33, 34, 0, 1, 2, 35, 36, 37, 38,
		39, 54, 55, 41, 42, 57, 56, 59, 60, 61,
		75, 76, 40, 65, 66, 43, 71, 72, 73, 74 };

	private int[] wins = new int[GAMES];
	private int[] losses = new int[GAMES];
	private int[] bestScores = new int[GAMES];
	private int[] bestTimes = new int[GAMES];
	private int[] bestHands = new int[GAMES];
	private int[] cardIds = new int[GAMES];
	private int[] cardCounts2 = new int[GAMES];
	private int[] cardSources = new int[GAMES];
	private int[] cardAngles = new int[GAMES];
	private int[][] cellFlags3 = new int[2][14];
	/**
	 * Holds 94 rows, the same number as the names in labels2, so adding or removing a game means
	 * changing both tables. Every row has seven columns; the fifth is 500, 6400, -26000 or a small
	 * number, and only a few rows have non-zero sixth or seventh columns.
	 */
	final int[][] cardMatrix = {
		{0, 3, 2, 1, 500, 0, 0},
		{0, 2, 2, 1, 500, 0, 0},
		{0, 2, 4, 1, 500, 0, 0},
		{0, 3, 6, 3, -26000, 0, 0},
		{0, 5, 5, 4, -26000, 0, 0},
		{0, 3, 6, 3, -26000, 0, 0},
		{0, 3, 6, 3, -26000, 0, 0},
		{0, 1, 1, 3, 6400, 0, 0},
		{0, 3, 4, 4, 6400, 0, 0},
		{0, 6, 4, 6, 6400, 0, 0},
		{0, 3, 4, 4, 6400, 0, 0},
		{0, 6, 4, 6, 6400, 0, 0},
		{0, 3, 4, 4, 6400, 0, 0},
		{0, 6, 4, 6, 6400, 0, 0},
		{0, 5, 4, 5, 6400, 0, 0},
		{0, 5, 4, 5, 6400, 0, 0},
		{0, 5, 4, 5, 6400, 0, 0},
		{0, 2, 5, 3, 6400, 0, 0},
		{0, 4, 5, 4, 6400, 0, 0},
		{0, 3, 5, 5, 6400, 0, 0},
		{0, 5, 5, 6, 6400, 0, 0},
		{0, 2, 2, 1, -26000, 0, 0},
		{0, 6, 3, 1, -26000, 0, 0},
		{0, 3, 4, 2, -26000, 0, 0},
		{0, 3, 3, 2, -26000, 0, 0},
		{0, 2, 3, 2, -26000, 0, 0},
		{0, 2, 3, 1, -26000, 0, 0},
		{0, 2, 3, 3, -26000, 0, 0},
		{0, 2, 4, 3, -26000, 0, 0},
		{0, 4, 6, 4, -26000, 0, 0},
		{0, 3, 5, 4, -26000, 0, 0},
		{0, 4, 5, 4, -26000, 105, 50},
		{0, 4, 5, 3, -26000, 106, 50},
		{0, 6, 7, 4, -26000, 0, 0},
		{0, 3, 4, 1, -26000, 107, 0},
		{0, 4, 4, 4, -26000, 0, 0},
		{0, 5, 4, 4, -26000, 0, 0},
		{0, 7, 6, 7, -26000, 0, 0},
		{0, 4, 5, 4, 5, 0, 0},
		{0, 1, 1, 2, 50, 0, 0},
		{0, 4, 3, 2, -26000, 0, 0},
		{0, 4, 3, 3, -26000, 0, 0},
		{0, 3, 3, 3, -26000, 0, 0},
		{0, 1, 4, 2, 30, 0, 0},
		{0, 3, 4, 3, 6400, 0, 0},
		{0, 4, 3, 3, 6400, 0, 0},
		{0, 4, 4, 3, 6400, 0, 0},
		{0, 5, 4, 3, 6400, 0, 0},
		{0, 3, 4, 3, 6400, 0, 0},
		{0, 5, 3, 3, 6400, 0, 0},
		{0, 4, 4, 3, 6400, 0, 0},
		{0, 3, 4, 5, 6400, 0, 0},
		{0, 4, 4, 5, 6400, 0, 0},
		{0, 5, 4, 5, 6400, 0, 0},
		{0, 4, 3, 3, -26000, 0, 0},
		{0, 3, 3, 3, -26000, 0, 0},
		{0, 7, 1, 3, -26000, 0, 0},
		{0, 5, 6, 3, -26000, 0, 0},
		{1, 4, 6, 4, -26000, 0, 0},
		{1, 6, 4, 2, -26000, 0, 0},
		{0, 7, 3, 3, -26000, 0, 0},
		{0, 5, 4, 3, -26000, 0, 0},
		{0, 5, 5, 4, -26000, 0, 0},
		{0, 5, 5, 4, -26000, 0, 0},
		{0, 4, 6, 4, -26000, 0, 0},
		{0, 5, 1, 1, -26000, 0, 0},
		{0, 2, 1, 1, -26000, 0, 0},
		{1, 4, 5, 2, -26000, 0, 0},
		{0, 6, 5, 7, -26000, 0, 0},
		{1, 3, 4, 6, -26000, 0, 0},
		{0, 5, 5, 6, -26000, 0, 0},
		{0, 3, 3, 3, 1, 0, 0},
		{0, 1, 3, 3, 1, 0, 0},
		{0, 4, 3, 3, 1, 0, 0},
		{0, 7, 3, 3, 1, 0, 0},
		{0, 5, 3, 2, -26000, 0, 0},
		{0, 4, 4, 2, -26000, 0, 0},
		{1, 5, 4, 3, -26000, 0, 0},
		{0, 2, 3, 2, -26000, 0, 0},
		{0, 5, 3, 2, -26000, 0, 0},
		{0, 7, 3, 3, -26000, 0, 0},
		{0, 5, 4, 7, -26000, 0, 0},
		{1, 4, 3, 2, -26000, 0, 0},
		{1, 4, 5, 5, -26000, 0, 0},
		{1, 3, 2, 1, -26000, 0, 0},
		{1, 6, 2, 1, -26000, 0, 0},
		{1, 5, 2, 2, -26000, 0, 0},
		{1, 3, 4, 3, -26000, 0, 0},
		{1, 4, 4, 3, -26000, 0, 0},
		{1, 1, 2, 6, -26000, 0, 0},
		{1, 2, 3, 6, -26000, 0, 0},
		{1, 4, 4, 7, -26000, 0, 0},
		{1, 5, 4, 7, -26000, 0, 0},
		{0, 2, 4, 5, -26000, 0, 0}};
	/** ゲーム名の一覧 **/
	final String[][] labels2 = new String[][] { { "トライピークス（ノーマル）" }, { "トライピークス（イージー）" }, { "トライピークス（オープン）" },
			{ "フリーセル（ノーマル）" }, { "フリーセル（ハード）" }, { "フリーセル（階段）" }, { "フリーセル（凸凹）" }, { "スパイダー（イージー）" },
			{ "スパイダー（ノーマル）" }, { "スパイダー（ハード）" }, { "スパイダー（階段ノーマル）" }, { "スパイダー（階段ハード）" },
			{ "スパイダー（凸凹ノーマル）" }, { "スパイダー（凸凹ハード）" }, { "スパイダー＋（ノーマル）" }, { "スパイダー＋（階段）" },
			{ "スパイダー＋（凸凹）" }, { "センテ（ノーマル）" }, { "センテ（ハード）" }, { "センテ＋（ノーマル）" },
			{ "センテ＋（ハード）" }, { "ピラミッド（ノーマル）" }, { "ピラミッド（ハード）" }, { "ピラミッド（オープン）" },
			{ "ピラミッド（完全）" }, { "ピラミッド（十四）" }, { "ピラミッド（逆）" }, { "ピラミッド（ダブル）" }, { "ピラミッド（ダブルオープン）" },
			{ "篭城" }, { "花園" }, { "モンタナ" }, { "ダコタ" }, { "計算" }, { "ゴルフ" }, { "キャンフィールド（イージー）" },
			{ "キャンフィールド（ノーマル）" }, { "アコーディオン" }, { "コネクト" }, { "神経衰弱" }, { "四葉のクローバー" }, { "カップル（ノーマル）" },
			{ "カップル（イージー）" }, { "ポーカーソリティア" }, { "クロンダイク（ノーマル）" }, { "クロンダイク（ハード）" }, { "クロンダイク（山）" },
			{ "クロンダイク（フラット）" }, { "クロンダイク（8列）" }, { "クロンダイク（8列ハード）" }, { "クロンダイク（8列山）" },
			{ "クロンダイク（ダブル）" }, { "クロンダイク（ダブル山）" }, { "クロンダイク（ダブルフラット）" }, { "モンテカルロ（ノーマル）" },
			{ "モンテカルロ（イージー）" }, { "蛍の光" }, { "仰げば尊し" }, { "仰げば尊し改" }, { "大地讃頌" }, { "自然淘汰" }, { "自然淘汰改" },
			{ "ユーコン（ノーマル）" }, { "ユーコン（フラット）" }, { "アルバート王" }, { "テン（ノーマル）" },
			{ "テン（イージー）" }, { "王様の結婚" }, { "40人の盗賊" }, { "エジプトの盗賊" }, { "エジプトと40人の盗賊" }, { "vs スピード" },
			{ "vs 神経衰弱（イージー）" }, { "vs 神経衰弱（ノーマル）" }, { "vs 神経衰弱（ハード）" }, { "三葉のクローバー" },
			{ "三葉のクローバー改" }, { "砦" }, { "スコーピオン（イージー）" }, { "スコーピオン（ノーマル）" },
			{ "スコーピオン（ハード）" }, { "ディプロマット" }, { "クセルクセス" }, { "アマゾン" }, { "カドリール" }, { "カドリール改" }, { "囚われの女王" },
			{ "一人セブンブリッジ" }, { "一人セブンブリッジ改" }, { "レッド＆ブラック（ノーマル）" }, { "レッド＆ブラック（ハード）" },
			{ "レッド＆レッド（ノーマル）" }, { "レッド＆レッド（ハード）" }, { "フリゲート" } };
	/** 追加ゲームの表示名と内部名 **/
	final String[][] extraCardLabels = new String[][] { { "フリーセル（固定問題）", "FreeCell" },
											{ "大富豪", "Daifugo" }, { "セブンブリッジ", "SevenBridge" }, { "七並べ", "NanaNarabe" }, { "殺しの七並べ", "NanaKoro" }, { "ページワン", "PageOne" }, { "コントラクトブリッジ", "CBridge" }, { "ナポレオン", "Napoleon" }, { "ハーツ", "Hearts" }, { "ポーカー", "Poker" } };

	private final String[] cardNames = new String[8];
	{ cardNames[0] = ("別の配置で最初から(1)"); cardNames[1] = ("同じ配置で最初から(4)");
	  cardNames[2] = ("ヒント(*)"); cardNames[3] = ("アンドゥ(0)");
	  cardNames[4] = ("さらなる機能(7)"); cardNames[5] = ("保存して継続(#)");
	  cardNames[6] = ("保存してタイトル"); cardNames[7] = ("保存して終了"); }
	private final String[] helpItemsB = new String[4];
	{ helpItemsB[0] = ("番号を指定して開始する(6)"); helpItemsB[1] = ("記録を見る(2)");
	  helpItemsB[2] = ("説明を見る(3)"); helpItemsB[3] = ("プレー情報を見る(5)"); }
	private final String[] menuLabels = new String[5];
	{ menuLabels[0] = ("別の配置で最初から(1)"); menuLabels[1] = ("記録を見る(2)");
	  menuLabels[2] = ("説明を見る(3)"); menuLabels[3] = ("タイトルに戻る"); menuLabels[4] = ("ゲーム終了"); }

	private int[][] rankingTable = new int[150][10];
	private int[] chosenCards = new int[150];
	private int[] gridSizes = new int[150];
	{ state = -10341; }
	/** ポーカーの役名 **/
	final String[] buttonLabels = new String[9];
	{ buttonLabels[0] = ("ワンペア"); buttonLabels[1] = ("ツーペア");
	  buttonLabels[2] = ("スリーカード"); buttonLabels[3] = ("フラッシュ");
	  buttonLabels[4] = ("ストレート"); buttonLabels[5] = ("フルハウス");
	  buttonLabels[6] = ("フォーカード"); buttonLabels[7] = ("ストレートフラッシュ");
	  buttonLabels[8] = ("ﾛｲﾔﾙｽﾄﾚｰﾄﾌﾗｯｼｭ"); }
}
