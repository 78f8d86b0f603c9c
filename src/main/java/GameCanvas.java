/*
 * Holds the game's full-screen MIDP canvas and almost all of its shared state: screen size, menu
 * and dialog text, sprite and effect pools, an image cache, map and collision data, music
 * playback, and the paid-item prompts. The constructor turns on full-screen mode, loads the
 * confirm and back button images, selects screen 0 and starts a thread running this object's run
 * method. It then marks only the first of 36 map entries as unlocked and calls init. Many fields
 * are static, so their values outlive any one instance and are read from other classes.
 * releaseResources drops the large image references when they are no longer needed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Default logical screen size of 160 by 128 pixels.
	 */
	public int screenWidth = 160;
	public int screenHeight = 128;
	public static boolean soundOn = false;
	public String[] labels = null;
	public String[] textLines = null;
	public String[] hintTexts = null;
	public int selectedIndex = 0;
	public int scrollY = 0;
	public int cellWidth = 0;
	public int cellHeight = 0;
	/**
	 * Both arrays hold a single count of 12.
	 */
	public int[] colCounts = { 12 };
	public int[] counts = { 12 };
	public boolean soundOn2 = false;
	public int menuIndex = 0;
	private int pendingAction = 0;
	public String[] choices = null;
	public int cursor = 0;
	public int cursor2 = 0;

	public boolean isBusy;
	public int actorId;
	public int scrollY2;
	public String[] dialogLines;
	public int animFrame2;
	/**
	 * Both static states start at -1, which is set before any screen has been chosen through
	 * setScreen.
	 */
	public static int screenState = -1;
	public static int gameState2 = -1;
	public int frameCount = -1;
	public static int blinkTick;
	private int animFrame;
	private iApp app;
	private Thread gameThread;
	public static boolean confirmKey;
	public static boolean backPressed;
	public static boolean actionPressed;
	public static boolean isShopOpen;
	public static boolean isGridVisible;
	public static boolean backHeld;
	public static boolean downPressed;
	public static boolean canExit;
	public static boolean hasWon;

	public static boolean anyKeyHeld;
	public static boolean isSoundMuted;
	public static boolean isVibrating;
	public static boolean isHelpShown;
	public static boolean debugEnabled;
	public static boolean isExiting;
	public Unit player;
	private int spriteCount;
	/**
	 * Sprites and effects are kept in fixed pools of 150 slots, so adding more than 150 entries
	 * would go past the end of the array.
	 */
	public Unit[] sprites = new Unit[150];
	public Effect2[] effects = new Effect2[150];
	public static int effectCount;
	/**
	 * cachedImageNames and cachedImages are parallel arrays with the same capacity of 150, so the
	 * name and the image at one index belong together; cachedImageCount starts at 0.
	 */
	public static int cachedImageCount = 0;
	public static String[] cachedImageNames = new String[150];
	public static Image[] cachedImages = new Image[150];
	public static Font font;
	public static Image[] uiImages = null;
	public static Image backgroundImage = null;
	/**
	 * Five two-element entries, one pair of ints per background strip.
	 */
	public static int[][] bgStripPositions = new int[5][2];
	public static Image[] iconImages = null;
	public Image splashImage = null;
	public static Image[] menuImages = null;
	public Image[] buttonImages = null;
	public Image bottomLeftImage = null;
	public Image arrowImage = null;
	public Image iconA = null;
	public Image backButtonImage = null;
	public Image cgImage = null;
	public Image[] arrowImages = null;
	public Image loadingImage = null;
	public Image[] bannerImages = new Image[4];
	public Image backImage = null;
	public Image movieImage = null;
	public Image[] effectImages = null;
	public Effect dialogBox = null;
	public Image backgroundImage2 = null;
	public int fadeLevel = 0;
	public boolean glowVisible = false;
	private boolean actionRunning = false;
	private int actionX = -1;
	private int actionY = -1;
	public int animTick = 0;
	public int[][] cartoonFrames = (int[][]) null;
	public boolean isTalking = false;
	public int cameraX2 = 0;
	private boolean chained = false;
	private int scriptIndex = 0;
	private boolean cameraMoving = false;
	private int cameraTargetX = 0;
	private int cameraTargetY = 0;
	public int[] charCounts = null;
	/**
	 * Entries 30 to 33 are empty strings, and some names end in a space; both are used exactly as
	 * written wherever a name is looked up by index.
	 */
	public String[] characterNames = { "西门炎", "猛小虎 ", "赵琳", "董文玲", "李开仁", "陈司南", "残剑", "盗首", "东方夫人", "东方决 ",
			"段子羽", "看门僧", "老者 ", "魔教弟子", "气宗弟子", "擎天 ", "任我行 ", "弑天 ", "问天", "无名", "向天", "法不论", "岳不群", "岳樊", "曹掌柜", "法不伦",
			"黑衣人", "剑宗弟子", "韩岳峰", "大雕", "", "", "", "", "神秘人", "黑衣人", "独孤求败" };
	public String choiceTitle = null;
	public String choiceAnswer = null;
	public int cameraY3 = 0;
	public int choiceCursor = 0;
	public String menuOptions[] = null;
	public String rawText = null;
	public String[] storyLines = null;
	public int cursorX2 = 0;
	public int chapter = 0;
	public int animTimer2 = 0;
	public int cameraY = 0;
	/**
	 * Four x,y pairs.
	 */
	public int[][] doorPositions = { { 24, 16 }, { 123, 85 }, { 29, 187 }, { 143, 91 } };
	public int boxX = 0;
	public boolean canGive100 = false;
	public int bobPhase = 0;
	public int bobOffset = 0;
	public boolean isDefeated = false;
	public int hpValue = 0;
	public int boxWidth = 0;
	public int attackPower = 0;
	public boolean altAnim = false;
	public boolean altMove = false;
	public int defense = 0;
	private boolean isMusicPlaying = false;
	private boolean inCutscene = false;
	private int[] followIndices = { 3, 7, 11 };
	private boolean battleMode = false;
	public boolean bonusUnlocked = false;
	public boolean canGive800 = false;
	public boolean canTradeIce = false;
	public boolean wide = false;
	public String mapName = null;
	public Vector messageQueue;
	public Vector dataRows;
	/**
	 * A list page shows at most 11 items.
	 */
	public int itemsPerPage = 11;
	public boolean hasMorePages;
	public boolean aboutHasMore;
	public int aboutPage;
	public int pageIndex;
	
	public int introFrame;
	public int gridHeight;
	/**
	 * -1 means no item is being hovered.
	 */
	public int hoverIndex = -1;
	
	public boolean isFirstRun;
	public int cameraX;
	public boolean enabled = true;
	public int cameraY2;
	public int scrollOffset;
	public Image mapImage;
	public int scriptStep;
	public String[] commands;
	public int[] ids;
	public boolean isRefreshing;
	public Image backImage2;
	public Image qrImage;
	public Graphics screenGraphics;
	public Graphics bufferGraphics;
	public int mapCols;
	public int mapRows;
	public int tileWidth;
	public int tileHeight;
	public int loopCounter;
	public byte[][][] layerData;
	public byte[][][] collisionData;
	public int[][] collision;
	public Image hudImage;
	public int cellSize = 16;
	public boolean isGridVisible2;
	public int barWidth;
	public int barHeight;
	public int barX;
	public int barY;
	static private Player bgmPlayer;
	/**
	 * -1 means no background track has been started yet.
	 */
	static private int currentTrack = -1;
	public VolumeControl volumeControl;
	/**
	 * MIDP VolumeControl uses a 0 to 100 range, so playback starts at full volume.
	 */
	private int volume = 100;
	/**
	 * The three tile-id groups are sorted and do not overlap: no id appears in more than one
	 * group, so each tile id falls in at most one group.
	 */
	private static final int[] tileGroupA = { 1, 4, 15, 16, 23, 30, 46 };
	private static final int[] tileGroupB = { 2, 14, 26, 31, 32, 33, 36, 37, 39, 40, 48, 52, 54, 56 };
	private static final int[] tileGroupC = { 3, 9, 11, 12, 13, 19, 20, 22, 25, 28, 34, 43, 44, 47, 49, 50, 53 };
	public boolean isCutscene2;
	public boolean hasNoSecondList;
	public boolean canExit2;
	public Assets data;
	public BattleScene battleScene;
	public static boolean hasWon2 = false;
	public static boolean inWorld = false;
	private boolean flagD;
	public int chapterFlag;
	private boolean dirty;
	private boolean allowAttack = true;
	private boolean allowDefend = true;
	public int closeIndex;
	private boolean exitReached;
	public static boolean facingLeft;

	private int flashFrames;
	private int[][] npcStates;
	private ShopPanel introScreen;
	public static int gameState;
	private EnhanceScreen inventoryDialog;
	private EquipPanel animator;
	private Image[] frameImages;
	private Image[] frameImagesAlt;
	private Image splashImage2;
	private Image fontImage;
	private DialogScript battle;
	private int battleId;
	private int cursorX;
	private boolean[][] visited;
	public boolean isDirty;
	public boolean actionPending = true;
	private int aimTimer;
	private boolean busy;
	public int progress;
	private Unit[] enemies;
	private Effect petalSheet;
	private Unit effectSprite;
	private Effect effectSheet;
	private Image cachedBackground;
	private boolean dirty2;
	private boolean cartoonLoaded;
	public boolean fadeIn;

	public boolean isCartoonActive;
	public int transitionTimer;
	/**
	 * Three cooldown counters, all starting at zero.
	 */
	private int[] cooldowns = { 0, 0, 0 };
	private int argX;
	public int scrollFrame;
	private int argY;
	private int lastFrameTime;
	private String[] logLines;
	private boolean[] unlockedFlags;
	private int animTimer;

	/**
	 * 36 map names. This matches the length of unlockedFlags, which the constructor sets so that
	 * only index 0 starts unlocked.
	 */
	private static final String[] labelTexts = { "鬼影门", "青云镇", "青云客栈", "镖局大殿", "青云小屋", "青云周边1", "青云周边2", "野尸野外1",
			"野尸野外2", "野尸野外3", "青龙洞1", "青龙洞2", "青龙洞3", "青龙会场", "青龙大殿", "凤舞周边1", "凤舞周边2", "凤舞庭院", "凤舞闺房", "凤舞后山",
			"五毒周边1", "五毒周边2", "五毒庭院", "五毒大殿", "荆棘周边1", "荆棘周边2", "荆棘山洞1", "荆棘山洞2", "七彩谷1", "七彩谷2", "七彩小屋",
			"柳叶周边1", "柳叶周边2", "潭底1", "潭底2", "柳叶镇" };
	public int animPhase;
	public int animOffsetY;
	/**
	 * Static fields are initialised in the order they appear, and this one comes before
	 * purchasePrompts. Each prompt therefore embeds the value 2. Changing priceUnit at runtime
	 * does not change prompts that were already built.
	 */
	public static int priceUnit = 2;
	public static boolean costCheck = true;
	public static boolean isTutorialDone = false;
	public String[] choiceLabels;
	public static int battleTick = 0;
	public static int battleTurn = 0;
	public int bonusPoints = 1;
	public int coordB = 1;

	public static boolean hasSkillUnlock = false;
	public static boolean hasSoulUnlock = false;
	public static boolean hasReviveAll = false;
	public GameOverScene gameOverScene;
	private String messageText = "";
	private String titleText = "";
	// Confirmation prompts for the paid items; the price shown is priceUnit
	private static final String[] purchasePrompts = {
			"您将使用由示例服务商提供的助理业务,点击“确定”，学习飞天纸鸢。需支付信息费" + priceUnit + "元，",
			"您将使用由示例服务商提供的助理业务,点击“确定”，购买万能钥匙。需支付信息费" + priceUnit + "元，",
			"您将使用由示例服务商提供的助理业务,点击“确定”，开启双倍经验。需支付信息费" + priceUnit + "元，",
			"您将使用由示例服务商提供的助理业务,点击“确定”，开启双倍金钱。需支付信息费" + priceUnit + "元，",
			"您将使用由示例服务商提供的助理业务,点击“确定”，开启四倍经验。需支付信息费" + priceUnit + "元，",
			"您将使用由示例服务商提供的助理业务,点击“确定”，购买5000金钱,10晶石。需支付信息费" + priceUnit + "元，",
			"您将使用由示例服务商提供的助理业务,点击“确定”，开启即时存档。需支付信息费" + priceUnit + "元，",
			"您将使用由示例服务商提供的助理业务,点击“确定”，董文玲复活。需支付信息费" + priceUnit + "元，",
			"您将使用由示例服务商提供的助理业务,点击“确定”，是否让李开仁摆平此事。需支付信息费" + priceUnit + "元，",
			"您将使用由示例服务商提供的助理业务,点击“确定”，学习万剑归心。需支付信息费" + priceUnit + "元，",
			"您将使用由示例服务商提供的助理业务,点击“确定”，使用摄魂，消灭所有敌人。需支付信息费" + priceUnit + "元，",
			"您将使用由示例服务商提供的助理业务,点击“确定”，复活所有人。需支付信息费" + priceUnit + "元，" };
	private static String serviceHotline = "客服电话：010-00000000。";
	/**
	 * purchaseFlags and purchasePrices each have 12 entries, one for each purchase prompt at the
	 * same index. Every flag starts at 0, and every price is 2, which equals priceUnit.
	 */
	public static int[] purchaseFlags = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static int[] purchasePrices = { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };

	static {
		int[][] points = { { 24, 44 }, { 43, 23 }, { 75, 13 }, { 102, 7 }, { 120, 8 }, { 136, 19 }, { 151, 36 } };
	}

	public GameCanvas(iApp midlet) {
		int[] indices = { 0, 1, 2, 3, 4, 6 };
		int[] widths = { 40, 50, 30, 90, 80 };
		int[] heights = { 145, 110, 180, 125, 165 };
		int[] xs = { 145, 155, 165, 135 };
		int[] ys = { 145, 180, 215, 110 };
		// Full-screen mode is switched on before anything else, so later size queries and drawing
		// cover the whole display and not an area shrunk by softkey bars.
		setFullScreenMode(true);
		app = midlet;
		// MIDP font constants: face system (0), style plain (0), size small (8).
		font = Font.getFont(0, 0, 8);
		iconA = DrawUtil.loadImage("/ui/yes.png");
		backButtonImage = DrawUtil.loadImage("/ui/back.png");
		isBusy = false;
		boxX = 1;
		// Screen 0 is selected before the game thread starts, so the first loop pass already has a
		// screen to work with.
		setScreen(0);
		// The thread runs this canvas's run method alongside the rest of the constructor.
		// Everything set after start may not yet be assigned when the thread first runs.
		gameThread = new Thread(this);
		gameThread.start();
		unlockedFlags = new boolean[36];
		// Index 0 becomes true and all others false, so a fresh game starts with only the first
		// map entry unlocked.
		for (int i = 0; i < unlockedFlags.length; i++) {
			if (i == 0) {
				unlockedFlags[i] = true;
			} else {
				unlockedFlags[i] = false;

			}
		}
		init();
	}

	/**
	 * Releases the dialog and icon resources and then sets the image fields to null, so the images
	 * can be garbage-collected once nothing else refers to them. menuImages and uiImages are
	 * static, so clearing them affects every user of those arrays, and each one must be loaded
	 * again before it is drawn.
	 */
	private void releaseResources() {
		releaseDialog();
		releaseIcons();
		backImage2 = null;
		qrImage = null;
		loadingImage = null;
		cachedBackground = null;
		cgImage = null;
		arrowImages = null;
		menuImages = null;
		buttonImages = null;
		uiImages = null;
		movieImage = null;
	}

}
