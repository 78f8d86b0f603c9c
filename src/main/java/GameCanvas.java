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
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Default logical screen size of 160 by 128 pixels.
	 * Size of the centered text box used by subState 15; with 160x128 the box sits at (40, 96).
	 * The defaults give a 128 by 160 pixel screen until real dimensions are assigned.
	 * Initial dimensions only; the menu painting below uses its own literal coordinates (centre x
	 * 120, bottom y 320) rather than these fields.
	 */
	public int textBoxWidth = 160;
	public int textBoxHeight = 128;
	/**
	 * Static and set by the walking methods, so every instance and any other reader of it sees
	 * whether the player is being moved by script rather than by the user.
	 * Set to true when a dialogue opens and to false after the dialogue is painted or when several
	 * states are entered.
	 * Static, so it is shared by every instance; loadLevel clears it only after all loading steps
	 * succeed, and an exception leaves it as it was.
	 * When true, keyPressed ignores every key, but keyReleased still clears flags so that held
	 * keys do not stay stuck.
	 * Static and cleared at the end of loadLevel; in dialog state 10, updateScene advances the
	 * dialog only while this is false.
	 * Cleared together with inPurchase and returnCount when items 7 and 8 leave the purchase
	 * screen through setScreen(2).
	 */
	public static boolean inputLocked = false;
	public String[] labels = null;
	public String[] textLines = null;
	public String[] hintTexts = null;
	public int selectedIndex = 0;
	/**
	 * Added to the y of every text line in sub-states 15 and 13; negative values move the text up,
	 * and the scroll arrows in drawGame depend on its sign and size.
	 */
	public int scrollY = 0;
	public int startCellX = 0;
	public int startCellY = 0;
	/**
	 * Both arrays hold a single count of 12.
	 */
	public int[] colCounts = { 12 };
	public int[] counts = { 12 };
	public boolean musicOn = false;
	public int menuIndex = 0;
	/**
	 * Save dialog step: 0 shows the two-choice prompt, 1 and 2 show a one-line result;
	 * drawSaveDialog reads it and updateSaveDialog advances it.
	 * Step within the menuPage 2 screen: 0 waits for a choice, 1 follows a save, 2 follows a
	 * refusal; either 1 or 2 returns to 0 on the next confirm or action.
	 */
	private int saveStep = 0;
	public String[] choices = null;
	/**
	 * Saved as the first int of the scalar block that follows the visited marks.
	 */
	public int mapId = 0;
	public int menuCursor = 0;

	public boolean isBusy;
	/**
	 * Measured against 15 in drawLoading: the filled height is loadingImage height * loadProgress / 15,
	 * capped at the full height.
	 */
	public int loadProgress;
	public int dialogLine;
	public String[] dialogLines;
	public int speaker;
	/**
	 * Both static states start at -1, which is set before any screen has been chosen through
	 * setScreen.
	 * Selects the branch in paint; at -1 or any unlisted value only the soft-key images are drawn.
	 */
	public static int screenState = -1;
	/**
	 * Reset to -1 by backToMenu and by scene ending kind 0.
	 * Current state id, written only as the last step of setState; it starts at -1, and while it is
	 * 10 loadDialogue does nothing.
	 * Page selector shared by paintScreen and updateInput. The starting value -1 matches no branch
	 * in either, so until it is set, paintScreen only clears the screen.
	 * Current state code read by keyPressed: state 11 blocks input while actionPending is set, and
	 * states 29, 30 and 31 let some directions through chained.
	 * Sub-state read by updateScene, drawScene and updateBattle: 10 dialog, 11 free play or
	 * cutscene, 17 choice, 27 countdown, 28 idle, 29 credits, 30 naming, 31 ending; -1 is set when
	 * the post-battle cutscene sequence finishes.
	 */
	public static int subState = -1;
	/**
	 * Selects the menu sub-screen in handleMainMenuInput: 0 is the list, 1 acknowledges a musicOn
	 * toggle, 2 is save, 3 asks to load, and 4 is shown when loading is refused.
	 */
	public int menuPage = -1;
	/**
	 * Frame counter that run advances once per 50 ms frame, except while paused or blocked,
	 * wrapping from 1000 back to 0; fixView and releaseView reset it to 0.
	 * Reset to 0 by every setState call and whenever a dialogue opens or closes.
	 * Frame counter read by processTurn (thresholds 5 and 30) and updateMonster (value 1); both
	 * swipe-starting branches reset it to 0.
	 * paintScreen shows the title prompt when blinkTick % 8 is 0 to 4, so it is visible 5 ticks
	 * out of every 8; updateIntro loads the splash at tick 40 and leaves after tick 80.
	 * Read as a pacing clock: the credits image steps when it is a multiple of 3, and the credits
	 * hint blinks every 4 ticks.
	 */
	public static int blinkTick;
	/**
	 * Horizontal offset for the loading image, reduced modulo the image width before use.
	 */
	private int loadingScroll;
	private iApp app;
	private Thread gameThread;
	/**
	 * The key flags are static booleans that stay set until clearKeys runs, which lets stepToward
	 * press them on the player's behalf.
	 * Either this flag or actionPressed counts as a key press in advanceText, which calls clearKeys
	 * as soon as it sees one set.
	 * Key flags are static and shared by every handler; each handler calls clearKeys after acting so
	 * one press is not handled twice.
	 * The key flags are static and read by updateHero in a fixed priority order, so when several
	 * are set at once only the first matching branch acts.
	 * Key flags are static and shared. Each update method calls clearKeys before acting, so that
	 * one press triggers only one action.
	 * The static key flags below are set by keyPressed, cleared by keyReleased and reset together
	 * by clearKeys. Being static, they are shared with any code that polls input.
	 * Static key flags for the whole game; updateReward clears them through clearKeys once it
	 * accepts a press, so one press grants only one reward.
	 * Key states: left soft key, right soft key, fire, up, down, left, right, * and #, then 0, 1, 3, 7 and 9
	 */
	public static boolean confirmKey;
	public static boolean backPressed;
	public static boolean actionPressed;
	public static boolean upPressed;
	public static boolean downPressed;
	public static boolean leftPressed;
	public static boolean rightPressed;
	public static boolean starPressed;
	public static boolean poundPressed;

	public static boolean anyKeyHeld;
	public static boolean num0Pressed;
	public static boolean num1Pressed;
	public static boolean num3Pressed;
	public static boolean num7Pressed;
	public static boolean num9Pressed;
	/**
	 * hero holds the position, direction, trail and facing-target data, while actors[0] is the
	 * drawn sprite that updateHero keeps aligned with that position.
	 * Player, scene sprites and effects
	 */
	public Unit player;
	/**
	 * Length of the sort arrays in drawActors, which reads sprites[0..spriteCount-1], so it must not
	 * exceed sprites.length.
	 */
	private int spriteCount;
	/**
	 * Sprites and effects are kept in fixed pools of 150 slots, so adding more than 150 entries
	 * would go past the end of the array.
	 */
	public Unit[] sprites = new Unit[150];
	public MapObject[] effects = new MapObject[150];
	public static int effectCount;
	/**
	 * cachedImageNames and cachedImages are parallel arrays with the same capacity of 150, so the
	 * name and the image at one index belong together; cachedImageCount starts at 0.
	 */
	/**
	 * The two parallel arrays below hold a path and its image at the same index; only the first
	 * cachedImageCount entries are valid.
	 */
	public static int cachedImageCount = 0;
	public static String[] cachedImageNames = new String[150];
	/**
	 * Shared across all instances; holds up to 150 images.
	 */
	public static Image[] cachedImages = new Image[150];
	/**
	 * Shared by every instance and must be non-null before drawColoredText runs, which uses it
	 * both to set the font and to measure the fixed character width.
	 */
	public static Font font;
	public static Image[] uiImages = null;
	public static Image cloudImage = null;
	/**
	 * Five two-element entries, one pair of ints per background strip.
	 * Five clouds, each as an x offset in column 0 and a y offset in column 1, both added to the
	 * camera position when drawn.
	 */
	public static int[][] cloudPositions = new int[5][2];
	/**
	 * Three icons, loaded from /ui/k0.png to /ui/k2.png by loadIcons.
	 */
	public static Image[] iconImages = null;
	public Image splashImage = null;
	/**
	 * Five slots, but loadMenu never loads indexes 1 and 3, so those stay null; painting uses
	 * indexes 0, 2 and 4.
	 */
	public static Image[] menuImages = null;
	/**
	 * One label image per main-menu option, indexed by menuCursor.
	 */
	public Image[] buttonImages = null;
	public Image bottomLeftImage = null;
	public Image arrowImage = null;
	public Image confirmButtonImage = null;
	public Image backButtonImage = null;
	public Image cgImage = null;
	public Image[] arrowImages = null;
	public Image loadingImage = null;
	public Image[] bannerImages = new Image[4];
	public Image backImage = null;
	public Image movieImage = null;
	public Image[] talkImages = null;
	public Effect portrait = null;
	public Image glowImage = null;
	/**
	 * Frame index into the 25-pixel-wide strip in glowImage; drawGlow increments it before drawing
	 * and resets it to 0 once it passes 6.
	 */
	public int glowFrame = 0;
	/**
	 * When true, drawGlow also draws the first two spots; drawActors sets it and nothing shown
	 * here clears it.
	 */
	public boolean glowVisible = false;
	private boolean actionRunning = false;
	private int actionX = -1;
	private int actionY = -1;
	/**
	 * Counts 100 ms steps in run and wraps from 1000 back to 0; startWait and updateWait reset it,
	 * so a wait measures from its own start.
	 */
	public int animTick = 0;
	/**
	 * Each row holds a command code in column 0 and up to three arguments in columns 1 to 3, as
	 * read by runScript and endScene.
	 * Rows of four ints filled by loadCartoonData, one row per entry in the cutscene data
	 * resource.
	 */
	public int[][] cartoonFrames = null;
	public boolean waiting = false;
	public int waitDuration = 0;
	/**
	 * When true, scriptIndex is incremented each time a dialogue box is closed.
	 * When set, updateFrame runs the script path instead of free-roam checks, and each completed
	 * script action increments scriptIndex.
	 * Suppresses the four direction flags in keyPressed, except in the game states listed for each
	 * key.
	 * When true, a scene step that finishes also advances scriptIndex; the hold-screen steps 9, 12
	 * and 13 can only end while it is true.
	 * Set to false on the item 7 and 8 exits that go to setScreen(2).
	 */
	private boolean chained = false;
	/**
	 * Row of script to run next; only the command handlers move it forward.
	 * Row of cartoonFrames for the current script step; applyScriptEvent reads column 1 of this row.
	 * Incremented when items 0, 1, 7, 8 or 9 leave to state 11, and reset to zero on the item 7
	 * and 8 exits to scene 2.
	 */
	private int scriptIndex = 0;
	private boolean walking = false;
	/**
	 * Target cell for scripted walking, compared by stepToward against the player position divided
	 * by cellSize.
	 */
	private int walkTargetX = 0;
	private int walkTargetY = 0;
	/**
	 * Two counters: how many characters of the top and of the bottom visible dialogue line have
	 * been revealed so far.
	 */
	public int[] charCounts = null;
	/**
	 * Entries 30 to 33 are empty strings, and some names end in a space; both are used exactly as
	 * written wherever a name is looked up by index.
	 */
	public String[] characterNames = { "西门炎", "猛小虎 ", "赵琳", "董文玲", "李开仁", "陈司南", "残剑", "盗首", "东方夫人", "东方决 ",
			"段子羽", "看门僧", "老者 ", "魔教弟子", "气宗弟子", "擎天 ", "任我行 ", "弑天 ", "问天", "无名", "向天", "法不论", "岳不群", "岳樊", "曹掌柜", "法不伦",
			"黑衣人", "剑宗弟子", "韩岳峰", "大雕", "", "", "", "", "神秘人", "黑衣人", "独孤求败" };
	/**
	 * choiceTitle and choiceAnswer are filled from choiceKind when state 17 is entered.
	 */
	public String choiceTitle = null;
	public String choiceAnswer = null;
	public int choiceKind = 0;
	/**
	 * 0 highlights the first option and 1 the second; any other value highlights neither.
	 */
	public int choiceCursor = 0;
	public String menuOptions[] = null;
	public String rawText = null;
	public String[] storyLines = null;
	public int storyScroll = 0;
	public int chapter = 0;
	public int areaX = 0;
	public int areaY = 0;
	/**
	 * Four x,y pairs.
	 */
	public int[][] doorPositions = { { 24, 16 }, { 123, 85 }, { 29, 187 }, { 143, 91 } };
	public int heroAction = 0;
	public boolean gateBlocked = false;
	public int bobPhase = 0;
	public int bobOffset = 0;
	/**
	 * Marks a swipe in progress: startSwipe sets it and checkSwipeEnd or
	 * resetSwipe clears it; runCommand is skipped while it is set.
	 */
	public boolean swiping = false;
	/**
	 * swipeStartX and swipeStartY hold the player's x and y when a swipe starts, and swipeSteps holds the
	 * number of steps; checkSwipeEnd measures against them.
	 */
	public int swipeStartX = 0;
	public int swipeStartY = 0;
	public int swipeSteps = 0;
	public boolean altAnim = false;
	public boolean altMove = false;
	/**
	 * Counts walking steps recorded into the trail since the last reset; shiftHistory sets it back
	 * to 0 once it reaches 11.
	 */
	public int trailSteps = 0;
	private boolean isMusicPlaying = false;
	/**
	 * When true, actor 0 is skipped in the sorted pass and drawn once at the end, above all other
	 * actors and the name plate.
	 * True while the hero is in flight; flight moves at speed 8, skips follower movement and never
	 * records trail entries.
	 * Saved as a boolean right after progress, so it keeps its place in the record layout.
	 */
	private boolean flying = false;
	/**
	 * Indexed by follower slot minus one, so party slot 1 uses followIndices[0].
	 */
	private int[] followIndices = { 3, 7, 11 };
	/**
	 * Used only when dialogue speakers 25 and 27 close. Together with the quest
	 * flags it decides whether a one-time reward scene plays.
	 * Cleared after dialogs 11 and 12 are answered.
	 */
	private boolean battleMode = false;
	/**
	 * The two quest pairs follow one pattern: the quest flag means active, the done flag means
	 * finished, and completing a quest sets done and clears active together.
	 */
	public boolean pillQuestActive = false;
	public boolean pillQuestDone = false;
	public boolean iceQuestActive = false;
	public boolean iceQuestDone = false;
	public String mapName = null;
	/**
	 * sceneNames and sceneEntries are parallel: index i of one belongs with index i of the other,
	 * and both are recreated empty at the start of loadLevel.
	 * Message keys and row data read from scene scripts
	 */
	public Vector sceneNames;
	public Vector sceneEntries;
	/**
	 * A list page shows at most 11 items.
	 * Lines per page for the task text in state 31; it must be nonzero, because setState divides by
	 * it.
	 * Divisor for all paging: a page list has (length - 1) / itemsPerPage + 1 pages. For example,
	 * 10 lines at 4 per page gives 9 / 4 = 2, so pages 0 to 2.
	 * Number of prompt lines shown per page; must be positive, since drawSmsScreen and
	 * handleSmsInput both divide by it.
	 */
	public int itemsPerPage = 11;
	/**
	 * When true, the up and down keys change page and the arrow markers are drawn.
	 */
	public boolean hasMorePages;
	public boolean aboutHasMore;
	public int aboutPage;
	/**
	 * Zero-based page of promptLines; handleSmsInput keeps it within 0 to (promptLines.length - 1)
	 * / linesPerPage.
	 */
	public int pageIndex;
	
	public int introFrame;
	public int lastTile;
	/**
	 * -1 means no item is being hovered.
	 */
	public int triggerIndex = -1;
	
	public boolean onTrigger;
	public int heroTile;
	/**
	 * Gates the warning step at world-map entrances: when true, pressing action shows a warning
	 * scene instead of teleporting, and a refused entry sets it back to true.
	 */
	public boolean warnAtEntrance = true;
	/**
	 * Camera offset added to actor coordinates when drawing and placing markers.
	 * Camera offsets are zero or negative. scrollCamera keeps cameraX between 240 -
	 * mapCols*tileWidth and 0, and cameraY between 320 - mapRows*tileHeight and 0.
	 * Camera offsets in pixels, stored negated: the first visible cell column is -cameraX /
	 * cellSize, so scrolling right makes cameraX more negative.
	 */
	public int cameraX;
	public int cameraY;
	/**
	 * Tile sheet whose cells are cut out by index; its width divided by cellSize gives the number
	 * of tiles per sheet row.
	 */
	public Image mapImage;
	/**
	 * Number of map layers painted in order; zero makes both layer loops paint nothing.
	 */
	public int layerCount;
	/**
	 * Each entry is a two-letter prefix plus digits; triggerIndex picks the entry runCommand parses.
	 * Parallel to triggerTiles; indexOfId accepts an id only where the entry at the same index is
	 * non-null.
	 */
	public String[] triggerCommands;
	public int[] triggerTiles;
	public boolean hasTriggers;
	/**
	 * Map buffer that drawBuffer blits to the screen; drawMap sizes its clip from this image.
	 */
	public Image mapBuffer;
	/**
	 * One-row scratch strip used to copy a slice of mapBuffer to a shifted position.
	 */
	public Image stripImage;
	/**
	 * Context the tile code paints through; drawMap clips it to mapBuffer's size before shifting.
	 */
	public Graphics mapGraphics;
	/**
	 * Context for the stripImage strip: each shift fills it, copies one slice of mapBuffer into it,
	 * then draws it back.
	 */
	public Graphics stripGraphics;
	/**
	 * Map size in tiles and tile size in pixels; the pixel bounds used by the movement checks are
	 * mapCols * tileWidth by mapRows * tileHeight.
	 */
	public int mapCols;
	public int mapRows;
	/**
	 * Clip size for a single painted tile; positions are stepped by cellSize.
	 */
	public int tileWidth;
	public int tileHeight;
	public int mapNameCount;
	/**
	 * Indexed [layer][column][row]; filled by loadMap from every tile layer except the last.
	 * Tile index per [layer][column][row] into the mapImage sheet; a negative value leaves the
	 * cell unpainted.
	 */
	public byte[][][] layerData;
	/**
	 * Indexed like layerData; the tile code reads it as a transform code, where 1, 2 and 3 pick
	 * the mirrored offsets and any other value draws the tile plainly.
	 */
	public byte[][][] flipData;
	/**
	 * Indexed [column][row]; isWalkable treats 0 as blocked and any other value as walkable.
	 */
	public int[][] collision;
	/**
	 * Background pattern, loaded on first use by drawBackground and kept afterwards.
	 */
	public Image patternImage;
	/**
	 * Pixel stride of one map cell, used for both cell lookup and buffer positions.
	 */
	public int cellSize = 16;
	/**
	 * Setting this makes the next drawMap repaint every layer in full; drawMap clears it after
	 * that repaint.
	 */
	public boolean fullRepaint;
	/**
	 * Number of tile columns needed to cover the 240-pixel width, plus one; for example, 16-pixel
	 * tiles give 16.
	 * Visible cells minus one in each direction; the painters cover viewCols + 1 columns and
	 * viewRows + 1 rows.
	 */
	public int viewCols;
	public int viewRows;
	/**
	 * Cell column and row last painted at the buffer's origin, compared with the camera by drawMap
	 * to detect a one-cell scroll.
	 */
	public int bufferCol;
	public int bufferRow;
	/**
	 * Static, so one player and its current mode are shared by every instance; currentTrack is -1
	 * when nothing is playing.
	 */
	static private Player bgmPlayer;
	/**
	 * -1 means no background track has been started yet.
	 */
	static private int currentTrack = -1;
	public VolumeControl volumeControl;
	/**
	 * MIDP VolumeControl uses a 0 to 100 range, so playback starts at full volume.
	 * Level applied through volumeControl on every playTrack call while music is on.
	 */
	private int volume = 100;
	/**
	 * The three stage groups are sorted and do not overlap: no id appears in more than one
	 * group, so each progress value falls in at most one group.
	 * Lists of progress values checked by playTrack mode 1 to choose an in-game track.
	 */
	private static final int[] rareStages = { 1, 4, 15, 16, 23, 30, 46 };
	private static final int[] bossStages = { 2, 14, 26, 31, 32, 33, 36, 37, 39, 40, 48, 52, 54, 56 };
	private static final int[] normalStages = { 3, 9, 11, 12, 13, 19, 20, 22, 25, 28, 34, 43, 44, 47, 49, 50, 53 };
	/**
	 * Read from the save; the drug rows are in the save only when this is false, and the equipment
	 * rows only when hasNoEquipList is false.
	 * Set again at the start of every save from whether data.inventory.drugRows is null. It is then
	 * written ahead of the table so a reader knows whether the table bytes follow.
	 */
	public boolean hasNoDrugList;
	/**
	 * Same role as hasNoDrugList, but tracks data.inventory.equipRows.
	 */
	public boolean hasNoEquipList;
	/**
	 * Set only by hasSavedGame: true when the save store holds at least one record, false when it
	 * holds none, and left unchanged if the check throws.
	 */
	public boolean hasSave;
	public Assets data;
	public BattleScene battleScene;
	/**
	 * Static result flag: it picks the cartoon1 win table in loadCartoonData and the win or loss
	 * branch of the progress 7 post-battle cutscene.
	 */
	public static boolean battleWon = false;
	/**
	 * Marks a battle with no rewards; a won one restores the whole party's HP and MP in endBattle,
	 * and it is cleared after either result.
	 */
	public static boolean sparring = false;
	/**
	 * Read by loadBattle and reset to false right after the BattleScene is built, so the next
	 * battle uses map enemies unless this is set again.
	 */
	private boolean scriptedBattle;
	/**
	 * Id for getStagePairs; 0 also forces a one-member party made of member 0, and it is reset
	 * to 0 when the progress 7 post-battle cutscene ends.
	 */
	public int scriptedBattleId;
	/**
	 * Set when a monster reaches the player; while true, updateFrame returns at the first type-40
	 * sprite and skips the rest of the frame.
	 */
	private boolean battleStarting;
	private boolean canEscape = true;
	private boolean gainsRewards = true;
	/**
	 * State that item 5 goes back to, whether the player confirms a result screen or cancels the
	 * prompt.
	 */
	public int closeIndex;
	private boolean backToMap;
	public static boolean facingLeft;

	private int flashFrames;
	/**
	 * Each row is {sprite slot index, saved state}; addNpc hides any NPC whose slot index matches
	 * a row and restores that row's state.
	 * (id, value) pairs
	 */
	private int[][] npcStates;
	private ShopPanel shopPanel;
	/**
	 * Shared by the overlay and popup screens: 0 keeps the open one running, and 1 makes the next
	 * update release it and go back to sub-state 11.
	 */
	public static int panelState;
	private EnhanceScreen enhanceScreen;
	private EquipPanel equipPanel;
	/**
	 * The image arrays and splashImage are shared with the panels that setState creates, so they
	 * are loaded once and reused.
	 */
	private Image[] frameImages;
	private Image[] frameImagesAlt;
	private Image iconSheet;
	private Image textBackground;
	private RewardList rewardList;
	private int battleId;
	private int rewardIndex;
	/**
	 * Indexed by mapId and then by the running count of type-2 scene entries on that map, so the
	 * order of those entries in a scene script must stay fixed to match stored flags.
	 * Fixed 56 by 6 grid that loadState fills in row-major order from the save.
	 * Saved row by row as bare booleans with no length prefixes, so a reader must rebuild an array
	 * of exactly the same shape before reading them back.
	 */
	private boolean[][] visited;
	public boolean silentWalk;
	/**
	 * Once set, drawGame paints the whole screen black after all panels and fades, until something
	 * clears it.
	 * While set in state 11, keyPressed drops every key.
	 */
	public boolean actionPending = true;
	/**
	 * Frame counter shared by the timed scene steps; it is reset only when a chained step ends, so
	 * an unchained run leaves it at its last value.
	 */
	private int stepTimer;
	/**
	 * True while a scene step is running; drawSceneEffect draws nothing once it is false.
	 */
	private boolean busy;
	/**
	 * Story stage; applyScriptEvent acts only when this and the current frame value match a listed
	 * pair.
	 * Compared with the check argument of type-41 actors in addConditionalNpc to decide whether
	 * they are visible.
	 * Story progress compared against entrance thresholds and sprite requirements; higher values
	 * unlock more doors.
	 * Progress value restored by loadState and matched against the three id lists to pick in-game
	 * music.
	 */
	public int progress;
	/**
	 * Holds the 30 petal units of scene step 4; set to null by resetSceneState so the next run
	 * rebuilds them.
	 */
	private Unit[] petals;
	private Effect petalSheet;
	/**
	 * One-shot animation of steps 7, 10 and 11; it is dropped together with effectSheet when the
	 * animation finishes, so each use reloads its sheet.
	 */
	private Unit effectSprite;
	private Effect effectSheet;
	/**
	 * Loaded only while null, so once set it is kept, and later entries into state 29 do not reload
	 * it for a different argX.
	 * Full-screen picture for steps 12 and 13 and for the credits page; set to null when those
	 * end.
	 */
	private Image cachedBackground;
	private boolean overlayVisible;
	private boolean cartoonLoaded;
	public boolean fadeIn;

	public boolean isCartoonActive;
	/**
	 * While blocked is set, endScene does nothing until this count is 0, and a scene end resets it
	 * to 0.
	 * While this is 0, gate checks clear isCartoonActive, so touching a gate or script sprite acts at once.
	 */
	public int transitionTimer;
	/**
	 * Three ints, all starting at zero.
	 * Holds type, arg1 and arg2 in that order, so it must have at least three slots before
	 * setPendingEvent is called.
	 * Index 0 holds the scene step id, and indexes 1 and 2 hold the x and y where steps 7, 10 and
	 * 11 place their animation.
	 */
	private int[] eventArgs = { 0, 0, 0 };
	/**
	 * Mode chosen by startScene: 1 makes the credits image animate in strips, and 4 makes
	 * finishCredits end the script and leave for screen 2.
	 */
	private int argX;
	public int scrollFrame;
	private int optionDialogId;
	/**
	 * Used as the highlighted row of the option menu, kept within 0..optionLines.length-1.
	 */
	private int optionCursor;
	private String[] optionLines;
	private boolean[] unlockedFlags;
	/**
	 * Counts drawGame frames up to 50; the hint shows only while it is below 50, and it is never
	 * reset here.
	 */
	private int animTimer;

	/**
	 * 36 map names. This matches the length of unlockedFlags, which the constructor sets so that
	 * only index 0 starts unlocked.
	 * Banner captions picked by mapId in drawTitleAnim.
	 */
	private static final String[] mapTitles = { "鬼影门", "青云镇", "青云客栈", "镖局大殿", "青云小屋", "青云周边1", "青云周边2", "野尸野外1",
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
	/**
	 * Selects the seven-entry menu layout in handleMainMenuInput; counts2 and limits are compared by
	 * index to pick battleTurn.
	 * When chargeEnabled is set, purchased[0] must reach required[0] before flight and
	 * purchased[1] must reach required[1] before a type-1 battle; otherwise chargeItem records 0
	 * or 1 and state 31 is entered.
	 */
	public static boolean costCheck = true;
	public static boolean isTutorialDone = false;
	/**
	 * Prompt for the current smsItem, wrapped to width 208 by TextUtil.wrap; rebuilt after every
	 * successful send so that the sent and remaining numbers stay current.
	 */
	public String[] choiceLabels;
	/**
	 * battleTurn indexes counts2 and limits; battleTick becomes 1 in state 31 when that count has
	 * reached its limit.
	 * 0 = prompt, 1 = success, 2 = failure
	 */
	public static int battleTick = 0;
	/**
	 * Index 0 to 11 into sentCounts, requiredCounts and itemDescriptions; it also picks the result
	 * text and the reward.
	 */
	public static int battleTurn = 0;
	/**
	 * Set to 2 by item 2 and to 4 by item 4, while moneyMultiplier is set to 2 by item 3; both are
	 * stored in the record after sentCounts.
	 */
	public int bonusPoints = 1;
	public int coordB = 1;

	/**
	 * Persisted in the record; it is set when the success screen of item 9 is confirmed.
	 */
	public static boolean hasSkillUnlock = false;
	/**
	 * Set by items 10 and 11 on completion; neither of these flags nor reviveAll is part of the
	 * saved record.
	 */
	public static boolean hasSoulUnlock = false;
	public static boolean hasReviveAll = false;
	/**
	 * Holds the instance from SmsSender.getInstance for the current send; release is called on it
	 * only after a successful send.
	 */
	public SmsSender gameOverScene;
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
	 * An item i is complete when sentCounts[i] >= requiredCounts[i]. Items 5, 10 and 11 reset
	 * their count to zero on completion so they can be bought again.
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
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		confirmButtonImage = DrawUtil.loadImage("/ui/yes.png");
		backButtonImage = DrawUtil.loadImage("/ui/back.png");
		isBusy = false;
		heroAction = 1;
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
		mapBuffer = null;
		stripImage = null;
		loadingImage = null;
		cachedBackground = null;
		cgImage = null;
		arrowImages = null;
		menuImages = null;
		buttonImages = null;
		uiImages = null;
		movieImage = null;
	}


	/*
	 * Paints every screen of the game on a fixed 240x320 canvas, with all coordinates hard-coded
	 * rather than taken from getWidth/getHeight. paint() picks one drawing routine from the static
	 * screenState, and during play drawGame layers the map, then whichever panel subState selects,
	 * then a hint, fades and overlay effects. The static soft-key and fire flags are shared with
	 * update logic such as updateSaveDialog, which calls clearKeys after acting on a press so the same
	 * press is not handled on the next frame. Images are loaded on first use and kept in fields, so
	 * later frames reuse them. Actors are drawn sorted by y, with name plates, markers and an optional
	 * spotlight pass on top.
	 */
    public final void paint(Graphics graphics) {
        graphics.setFont(font);
        switch (screenState) {
            case 0:
                drawLogo(graphics);
                break;
            case 1:
                drawSoundPrompt(graphics);
                break;
            case 2:
            case 41:
            case 43:
            case 45:
            case 48:
                drawLoading(graphics);
                break;
            case 3:
                paintScreen(graphics);
                break;
            case 5:
                drawSplash(graphics);
                break;
            case 7:
                drawLoading(graphics);
                break;
            case 8:
                drawGame(graphics);
                break;
            case 42:
                drawHelp(graphics);
                break;
            case 44:
                drawAbout(graphics);
                break;
            case 46:
                drawBattle(graphics);
                break;
            case 49:
                drawScene(graphics);
                break;
            default:
                break;
        }
        // Branches can leave a clip set, so it is reset before the soft-key images are drawn into
        // the bottom corners on every screen, using anchor 0 (TOP|LEFT) and the image size to
        // align them.
        DrawUtil.resetClip(graphics);
        if (confirmButtonImage != null) {
            graphics.drawImage(confirmButtonImage, 0, 320 - confirmButtonImage.getHeight(), 0);
        }
        if (backButtonImage != null) {
            graphics.drawImage(backButtonImage, 240 - backButtonImage.getWidth(), 320 - backButtonImage.getHeight(), 0);
        }
    }
    /**
     * Uses no fields: a black screen, two centered lines (anchor 17 is HCENTER|TOP), and two
     * soft-key labels at the bottom corners (36 is BOTTOM|LEFT at x 0, 40 is BOTTOM|RIGHT at x
     * 240).
     */
    private static void drawSoundPrompt(Graphics graphics) {
        String question = "\u5f00\u542f\u97f3\u4e50\u5417\uff1f";
        String note = "\uff08\u5173\u95ed\u97f3\u4e50\u6e38\u620f\u66f4\u52a0\u6d41\u7545\uff09";
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString(question, 120, 149, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(note, 120, 171, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(16777215);
        graphics.drawString("\u662f", 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("\u5426", 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
    }
    private void drawSplash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // loadingImage is shared with drawLoading; whichever screen draws first fills it, and the
        // other reuses that image while the field stays non-null.
        if (loadingImage == null) {
            loadingImage = DrawUtil.loadImage("/other/load0.png");
        }
        // two copies side by side scroll horizontally
        graphics.drawImage(loadingImage, loadingScroll % loadingImage.getWidth(), 160, Graphics.LEFT | Graphics.VCENTER);
        graphics.drawImage(loadingImage, -loadingImage.getWidth() + loadingScroll % loadingImage.getWidth(), 160, Graphics.LEFT | Graphics.VCENTER);
        DrawUtil.resetClip(graphics);
    }
    private void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (loadingImage == null) {
            loadingImage = DrawUtil.loadImage("/load/loading.png");
        }
        if (loadingImage != null) {
            // left half is the empty bar, right half is revealed bottom-up by the progress
            graphics.setClip((240 - loadingImage.getWidth() / 2) / 2, (320 - loadingImage.getHeight()) / 2,
                    loadingImage.getWidth() / 2, loadingImage.getHeight());
            graphics.drawImage(loadingImage, (240 - loadingImage.getWidth() / 2) / 2,
                    (320 - loadingImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
            // With loadProgress above 15 the computed fill would exceed the image height, so the
            // window is kept at full height instead.
            if (loadingImage.getHeight() * loadProgress / 15 > loadingImage.getHeight()) {
                graphics.setClip((240 - loadingImage.getWidth() / 2) / 2, (320 - loadingImage.getHeight()) / 2,
                        loadingImage.getWidth() / 2, loadingImage.getHeight());
            } else {
                // The clip is narrowed to the bottom fill rows; for height 40 and progress 6 the
                // fill is 16 px, so the clip starts 24 px below the image top.
                graphics.setClip((240 - loadingImage.getWidth() / 2) / 2,
                        (320 - loadingImage.getHeight()) / 2 + loadingImage.getHeight()
                                - loadingImage.getHeight() * loadProgress / 15,
                        loadingImage.getWidth() / 2, loadingImage.getHeight());
            }
            // Shifting the image left by half its width puts its right half inside the same
            // window, so only the filled bottom rows of that half show over the left half.
            graphics.drawImage(loadingImage, (240 - loadingImage.getWidth() / 2) / 2 - loadingImage.getWidth() / 2,
                    (320 - loadingImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        }
        DrawUtil.resetClip(graphics);
    }
    /**
     * Spot positions are offset by the caller's values; each spot gets a 25x25 clip and the image
     * is shifted left by glowFrame*25 so one frame shows through. Because the increment comes
     * first, frames 1 to 7 cycle, and the clip is left set for the caller to reset.
     */
    private void drawGlow(Graphics graphics, int offsetX, int offsetY) {
        int[][] spots = {{89, 330}, {183, 330}, {113, 230}, {185, 230}};
        if (glowImage == null) {
            glowImage = DrawUtil.loadImage("/load/guang.png");
        }
        glowFrame++;
        for (int index = 0; index < spots.length; index++) {
            graphics.setClip(spots[index][0] + offsetX, spots[index][1] + offsetY, 25, 25);
            // Spots 0 and 1 are drawn only when glowVisible is set; spots 2 and 3 are always drawn.
            if (index != 0 && index != 1 || glowVisible) {
                graphics.drawImage(glowImage, spots[index][0] + offsetX - glowFrame * 25, spots[index][1] + offsetY, 0);
            }
        }
        if (glowFrame > 6) {
            glowFrame = 0;
        }
    }
    /**
     * Collects on-screen actors with their y values, sorts them so smaller y is drawn first and
     * larger y overlaps it, then draws bodies, markers, a name plate, the player if on top, and
     * finally the spotlight pass.
     */
    private void drawActors(Graphics graphics) {
        int count = 0;
        int[] order = new int[spriteCount];
        int[] depths = new int[spriteCount];
        for (int index = 0; index < depths.length; index++) {
            // Off-screen actors are left out of the sorted list, so they get no body, marker or
            // spotlight drawing in this frame.
            if (isOnScreen(sprites[index])) {
                depths[count] = sprites[index].y;
                order[count] = index;
                count++;
            }
        }
        // sort visible actors by y so nearer ones are drawn last
        for (int index = 0; index < count; index++) {
            // Exchange sort on the parallel arrays; depths and order are always swapped together,
            // so order[k] keeps naming the actor whose y is depths[k].
            for (int other = index + 1; other < count; other++) {
                if (depths[index] > depths[other]) {
                    int depth = depths[index];
                    depths[index] = depths[other];
                    depths[other] = depth;
                    int actorIndex = order[index];
                    order[index] = order[other];
                    order[other] = actorIndex;
                }
            }
        }
        for (int index = 0; index < count; index++) {
            // Kind 41 is never drawn in this pass, though it still takes part in sorting.
            if (sprites[order[index]] != null && sprites[order[index]].visible && sprites[order[index]].type != 41) {
                // Actor 0 is drawn here only when not on top. Another actor is drawn if its index
                // lies beyond scene.actorStates, or if its state there is non-zero and playerOnTop
                // is false. For example, with actorStates[3] == 0, actor 3 is skipped.
                if (order[index] == 0 ? !flying
                        : order[index] == 0 || order[index] > data.memberIds.length - 1
                                || data.memberIds[order[index]] != 0 && !flying) {
                    sprites[order[index]].draw(graphics, cameraX, cameraY);
                }
                // Seeing kind 13 or 14 in chapter 1 or 2 turns on all four glow spots for later
                // drawGlow calls.
                if ((sprites[order[index]].type == 13 || sprites[order[index]].type == 14) && (progress == 1 || progress == 2)) {
                    glowVisible = true;
                }
                // Kind 65 gets its focus marker 10 px above its position and other kinds 35 px
                // above; an actor that is both focused and hasMarker gets two marker draws.
                if (sprites[order[index]].type != 1 && sprites[order[index]].interacting) {
                    if (sprites[order[index]].type == 65) {
                        sprites[order[index]].drawMarker(graphics, sprites[order[index]].x + cameraX,
                                sprites[order[index]].y + cameraY - 10);
                    } else {
                        sprites[order[index]].drawMarker(graphics, sprites[order[index]].x + cameraX,
                                sprites[order[index]].y + cameraY - 35);
                    }
                }
                if (sprites[order[index]].hasMarker) {
                    sprites[order[index]].drawMarker(graphics, sprites[order[index]].x + cameraX,
                            sprites[order[index]].y + cameraY - 35);
                }
            }
        }
        // name plate of the focused actor
        for (int index = 0; index < sprites.length; index++) {
            if (sprites[index] != null && sprites[index].visible && sprites[index].type != 1 && sprites[index].interacting
                    && sprites[index].type != 65 && sprites[index].type != 0) {
                DrawUtil.resetClip(graphics);
                loadFrameImages();
                DrawUtil.drawFrame(graphics, frameImages, 18541, 80, 0, 80, 40);
                DrawUtil.resetClip(graphics);
                if (sprites[index].type == 28) {
                    // For kind 28 the label is chosen from currentActor's shopType, not from the
                    // actor in the loop; a shopType outside 0 to 2 leaves the plate empty.
                    if (player.shopType == 0) {
                        DrawUtil.drawOutlinedString(graphics, "\u6b66\u5668\u5546", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                    }
                    if (player.shopType == 1) {
                        DrawUtil.drawOutlinedString(graphics, "\u88c5\u5907\u5546", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                    }
                    if (player.shopType == 2) {
                        DrawUtil.drawOutlinedString(graphics, "\u836f\u54c1\u5546", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                    }
                } else if (sprites[index].type == 6) {
                    DrawUtil.drawOutlinedString(graphics, "\u94b1\u6b66", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                } else if (sprites[index].type == 7) {
                    DrawUtil.drawOutlinedString(graphics, "\u6768\u767e\u4e07", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                } else if (sprites[index].type == 8) {
                    DrawUtil.drawOutlinedString(graphics, "\u5b59\u5f81\u7537", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                } else if (sprites[index].type == 9) {
                    DrawUtil.drawOutlinedString(graphics, "\u91d1\u82b1\u59d1\u5a18", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                } else if (sprites[index].type == 10) {
                    DrawUtil.drawOutlinedString(graphics, "\u91d1\u67aa\u5f90", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                } else if (sprites[index].type == 11) {
                    DrawUtil.drawOutlinedString(graphics, "\u82b1\u8774\u8776", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                } else if (sprites[index].type == 12) {
                    DrawUtil.drawOutlinedString(graphics, "\u7537\u5b50\u7532", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                } else if (sprites[index].type == 13) {
                    DrawUtil.drawOutlinedString(graphics, "\u4f19\u8ba1\u7532", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                } else if (sprites[index].type == 14) {
                    DrawUtil.drawOutlinedString(graphics, "\u4f19\u8ba1\u4e59", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                } else if (sprites[index].type == 15) {
                    DrawUtil.drawOutlinedString(graphics, "\u795e\u79d8\u4eba", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                } else if (sprites[index].type == 16) {
                    DrawUtil.drawOutlinedString(graphics, "\u591a\u4e00\u624b", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                } else if (sprites[index].type == 17) {
                    DrawUtil.drawOutlinedString(graphics, "\u5e72\u5c38\u59b9", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                } else if (sprites[index].type == 18) {
                    DrawUtil.drawOutlinedString(graphics, "\u9ed1\u8863\u4eba", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                } else if (sprites[index].type == 19) {
                    DrawUtil.drawOutlinedString(graphics, "\u8d5b\u534e\u4f57", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                } else if (sprites[index].type == 20) {
                    DrawUtil.drawOutlinedString(graphics, "\u67f3\u53f6\u5200", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                } else if (sprites[index].type == 21) {
                    DrawUtil.drawOutlinedString(graphics, "\u4e07\u4e8b\u901a", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                } else if (sprites[index].type == 22) {
                    DrawUtil.drawOutlinedString(graphics, "\u7d20\u7d20", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                } else if (sprites[index].type == 23) {
                    DrawUtil.drawOutlinedString(graphics, "\u8001\u7237\u7237", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                } else if (sprites[index].type == 26) {
                    DrawUtil.drawOutlinedString(graphics, "\u5c0f\u5b69", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                } else if (sprites[index].type == 24) {
                    DrawUtil.drawOutlinedString(graphics, "\u5be1\u5987", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                } else if (sprites[index].type == 25) {
                    DrawUtil.drawOutlinedString(graphics, "\u4ea1\u547d\u5973", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                } else if (sprites[index].type == 27) {
                    DrawUtil.drawOutlinedString(graphics, "\u8001\u8005", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                } else if (sprites[index].type != 39 && sprites[index].type != 47 && sprites[index].type != 48
                        && sprites[index].type != 49) {
                    if (sprites[index].type == 37) {
                        DrawUtil.drawOutlinedString(graphics, "\u91d1\u94b1\u8c79", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                    } else if (sprites[index].type != 38 && sprites[index].type != 46) {
                        if (sprites[index].type == 42) {
                            DrawUtil.drawOutlinedString(graphics, "\u738b\u5927\u6237", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                        } else if (sprites[index].type == 43) {
                            DrawUtil.drawOutlinedString(graphics, "\u79c0\u624d", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                        } else if (sprites[index].type == 44) {
                            DrawUtil.drawOutlinedString(graphics, "\u9556\u5c40\u4f19\u8ba1", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                        } else if (sprites[index].type == 45) {
                            DrawUtil.drawOutlinedString(graphics, "\u5c0f\u4e8c\u54e5", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                        } else if (sprites[index].type == 29) {
                            DrawUtil.drawOutlinedString(graphics, "\u5f3a\u5316\u5546", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                        } else if (sprites[index].type == 59) {
                            DrawUtil.drawOutlinedString(graphics, "\u5b58\u6863\u70b9", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                        }
                    } else {
                        DrawUtil.drawOutlinedString(graphics, "\u5ba2\u4eba", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    DrawUtil.drawOutlinedString(graphics, "\u9556\u5c40\u4f19\u8ba1", 118, 9, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
        // Drawn after the name plate, so the player can cover it.
        if (flying) {
            sprites[0].draw(graphics, cameraX, cameraY);
        }
        // darkened screen: only the two highlighted kinds stay visible
        if (actionRunning) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            for (int index = 0; index < count; index++) {
                if (sprites[order[index]] != null && sprites[order[index]].visible) {
                    if (actionX > 0 && sprites[order[index]].type == actionX) {
                        sprites[order[index]].draw(graphics, cameraX, cameraY);
                    }
                    if (actionY > 0 && sprites[order[index]].type == actionY) {
                        sprites[order[index]].draw(graphics, cameraX, cameraY);
                    }
                    if (sprites[order[index]].hasMarker) {
                        sprites[order[index]].drawMarker(graphics, sprites[order[index]].x + cameraX,
                                sprites[order[index]].y + cameraY - 35);
                    }
                }
            }
        }
    }
    /**
     * Draws in a fixed order: clear, map, the subState panel, hint, fade in, fade out, black
     * cover, overlay effects. Each later step paints over the earlier ones. An exception stops the
     * rest of the frame but is caught here, so paint still draws the soft keys.
     */
    private void drawGame(Graphics graphics) {
        try {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            drawWorld(graphics);
            graphics.setClip(0, 0, 240, 320);
            if (subState == 10) {
                graphics.setClip(0, 0, 240, 320);
                paintDialogue(graphics, 0, 256);
            }
            if (subState == 17) {
                graphics.setClip(0, 0, 240, 320);
                drawChoice(graphics, 0, 256);
            }
            if (subState == 27) {
                DrawUtil.resetClip(graphics);
                drawMessageBox(graphics, 126, 230, 54);
            }
            // Each line is drawn twice, 22 px apart from the next line: black one pixel right and
            // down, then yellow on top, giving a drop shadow. The clip leaves 10 px margins at the
            // top and bottom of the box.
            if (subState == 15) {
                drawTextBox(graphics, (240 - textBoxWidth) / 2, (320 - textBoxHeight) / 2, textBoxWidth, textBoxHeight);
                graphics.setClip((240 - textBoxWidth) / 2, (320 - textBoxHeight) / 2 + 10, textBoxWidth, textBoxHeight - 20);
                for (int line = 0; line < choices.length; line++) {
                    graphics.setColor(0);
                    graphics.drawString(choices[line], 121,
                            (320 - textBoxHeight) / 2 + 10 + 22 * line + scrollY + 1, Graphics.HCENTER | Graphics.TOP);
                    graphics.setColor(16770048);
                    graphics.drawString(choices[line], 120, (320 - textBoxHeight) / 2 + 10 + 22 * line + scrollY,
                            Graphics.HCENTER | Graphics.TOP);
                }
                DrawUtil.resetClip(graphics);
                // arrowImages[0] goes near the box bottom whenever scrollY is negative.
                // arrowImages[1] goes near the top while the text is taller than the box and the
                // offset has not reached -(n-2)*22. For 8 lines with height 128: 154 > 108, and
                // the limit is -132.
                if (scrollY < 0) {
                    graphics.drawImage(arrowImages[0], 120, 320 - (320 - textBoxHeight) / 2 - 8, Graphics.HCENTER | Graphics.TOP);
                }
                if ((choices.length - 1) * 22 > textBoxHeight - 20 && scrollY > -((choices.length - 2) * 22)) {
                    graphics.drawImage(arrowImages[1], 120, (320 - textBoxHeight) / 2 + 5, Graphics.HCENTER | Graphics.TOP);
                }
            }
            // Full-screen variant: white, left-aligned text clipped to y 22..298, using the same
            // line spacing and scroll offset as subState 15.
            if (subState == 13) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setClip(0, 22, 240, 276);
                for (int line = 0; line < choices.length; line++) {
                    graphics.setColor(16777215);
                    graphics.drawString(choices[line], 0, (320 - textBoxHeight) / 2 + 10 + 22 * line + scrollY, 0);
                }
                DrawUtil.resetClip(graphics);
            }
            if (subState == 12) {
                equipPanel.render(graphics);
            }
            if (subState == 40) {
                drawOverlay(graphics);
            }
            if (subState == 42) {
                drawPopup(graphics);
            }
            if (subState == 28) {
                drawReward(graphics);
            }
            if (subState == 14) {
                drawPauseMenu(graphics);
            }
            if (subState == 32) {
                drawSaveDialog(graphics);
            }
            if (subState == 29) {
                drawCredits(graphics);
            }
            if (subState == 30) {
                drawOptions(graphics);
            }
            if (subState == 31) {
                drawSmsScreen(graphics);
            }
            // The hint appears during the first 50 drawGame frames, except in scene 50, where the
            // timer does not advance.
            if (mapId != 50) {
                if (animTimer < 50) {
                    drawTitleAnim(graphics);
                }
                if (animTimer < 50) {
                    animTimer++;
                }
            }
            // Transition.draw returns false once the fade has finished, which clears fadeIn; the two
            // fades differ only in the third argument.
            if (fadeIn) {
                DrawUtil.resetClip(graphics);
                int[] fadeArgs = {5, 0, 0, 240, 320, 0, 3, 10};
                boolean running;
                if (!(running = Transition.draw(graphics, true, true, fadeArgs[0], fadeArgs[1], fadeArgs[2], fadeArgs[3],
                        fadeArgs[4], fadeArgs[5], fadeArgs[6], fadeArgs[7]))) {
                    fadeIn = false;
                }
            }
            if (isCartoonActive) {
                DrawUtil.resetClip(graphics);
                // transitionTimer is reset to 10 on every fade-out frame. When the fade ends,
                // actionPending takes over so later frames stay black.
                transitionTimer = 10;
                int[] fadeArgs = {5, 0, 0, 240, 320, 0, 3, 10};
                boolean running;
                if (!(running = Transition.draw(graphics, true, false, fadeArgs[0], fadeArgs[1], fadeArgs[2], fadeArgs[3],
                        fadeArgs[4], fadeArgs[5], fadeArgs[6], fadeArgs[7]))) {
                    actionPending = true;
                    isCartoonActive = false;
                }
            }
            if (actionPending) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
            drawBattleFlash(graphics);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Relies on frameImages already being filled, for example by loadFrameImages. Step 0 uses a
     * 100-px frame with the prompt and soft-key labels at y 205, just inside its bottom; steps 1
     * and 2 use a 35-px frame with one line.
     */
    private void drawSaveDialog(Graphics graphics) {
        DrawUtil.resetClip(graphics);
        if (saveStep == 0) {
            DrawUtil.drawFrame(graphics, frameImages, 226217, 20, 110, 200, 100);
            graphics.setColor(16777215);
            graphics.drawString("\u662f\u5426\u5b58\u6863\uff1f", 120, 121, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("\u662f", 25, 205, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawString("\u5426", 215, 205, Graphics.RIGHT | Graphics.BOTTOM);
            return;
        }
        if (saveStep == 1) {
            DrawUtil.drawFrame(graphics, frameImages, 226217, 20, 143, 200, 35);
            graphics.setColor(16777215);
            graphics.drawString("\u5b58\u6863\u6210\u529f", 120, 154, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        if (saveStep == 2) {
            DrawUtil.drawFrame(graphics, frameImages, 226217, 20, 143, 200, 35);
            graphics.setColor(16777215);
            graphics.drawString("\u5b58\u6863\u5931\u8d25", 120, 154, Graphics.HCENTER | Graphics.TOP);
        }
    }
    /**
     * In step 0, left soft calls saveGame and moves to step 1, while right soft moves to step 2
     * without saving. In step 1 or 2, left soft or fire returns to step 0 and calls setState(11),
     * so the next save starts from the prompt.
     */
    private void updateSaveDialog() {
        if (saveStep == 0) {
            if (confirmKey) {
                clearKeys();
                saveGame();
                saveStep = 1;
                return;
            }
            if (backPressed) {
                clearKeys();
                saveStep = 2;
                return;
            }
        } else if (saveStep == 1) {
            if (confirmKey || actionPressed) {
                clearKeys();
                saveStep = 0;
                setState(11);
                return;
            }
        } else if (saveStep == 2 && (confirmKey || actionPressed)) {
            clearKeys();
            saveStep = 0;
            setState(11);
        }
    }
    /**
     * The box is 20 px plus 30 px per item, centered vertically; 4 items give height 140 and top
     * (320-140)>>1 = 90. All items are drawn in black, then the selected one is redrawn with a
     * white shadowed style.
     */
    private void drawPauseMenu(Graphics graphics) {
        int count = GameStrings.textGroupSix.length;
        int boxHeight = 20 + count * 30;
        DrawUtil.drawFrame(graphics, frameImages, 226217, 60, 320 - boxHeight >> 1, 120, boxHeight);
        for (int item = 0; item < count; item++) {
            graphics.setColor(0);
            graphics.drawString(GameStrings.textGroupSix[item], 120, (320 - boxHeight >> 1) + 10 + 30 * item, Graphics.HCENTER | Graphics.TOP);
        }
        DrawUtil.drawShadowedString(graphics, GameStrings.textGroupSix[menuIndex], 120,
                (320 - boxHeight >> 1) + 10 + 30 * menuIndex, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
        DrawUtil.resetClip(graphics);
        if (menuPage == 0) {
            // Since >> binds looser than + and -, this is (320 + h - 10) / 2, which is 5 px above
            // the box bottom; for h=140 it gives 225.
            graphics.drawString("\u8fd4\u56de", 175, 320 - boxHeight + 2 * boxHeight - 10 >> 1, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawString("\u786e\u5b9a", 65, 320 - boxHeight + 2 * boxHeight - 10 >> 1, Graphics.LEFT | Graphics.BOTTOM);
            return;
        }
        // Pages 1 to 4 draw a smaller box over the menu: 1 shows the music state from musicOn, 2
        // the save dialog, 3 a two-choice prompt, 4 a notice with only a right-hand label.
        if (menuPage == 1) {
            DrawUtil.drawFrame(graphics, frameImages, 226217, 20, 133, 200, 54);
            graphics.setColor(16777215);
            if (musicOn) {
                graphics.drawString("\u97f3\u4e50\u5f00\u542f", 120, 144, Graphics.HCENTER | Graphics.TOP);
                return;
            }
            graphics.drawString("\u97f3\u4e50\u5173\u95ed", 120, 144, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        if (menuPage == 2) {
            drawSaveDialog(graphics);
            return;
        }
        if (menuPage == 3) {
            DrawUtil.drawFrame(graphics, frameImages, 226217, 20, 133, 200, 54);
            graphics.setColor(16777215);
            graphics.drawString("\u662f\u5426\u8bfb\u6863\uff1f", 120, 144, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("\u662f", 25, 182, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawString("\u5426", 215, 182, Graphics.RIGHT | Graphics.BOTTOM);
            return;
        }
        if (menuPage == 4) {
            DrawUtil.drawFrame(graphics, frameImages, 226217, 20, 133, 200, 54);
            graphics.setColor(16777215);
            graphics.drawString("\u6ca1\u6709\u5b58\u6863", 120, 144, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("\u8fd4\u56de", 215, 182, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }
    /**
     * The frame is always centered on (120,160) at the given size; top moves only the text. Width
     * is estimated as the width of one CJK glyph times the count of non-'@' characters, so glyphs
     * are assumed to be the same width.
     */
    private void drawMessageBox(Graphics graphics, int top, int width, int height) {
        DrawUtil.drawFrame(graphics, frameImages, 1466771, 120 - width / 2, 160 - height / 2, width, height);
        // '@' marks a color code and takes no width when centering
        if (menuOptions.length == 1) {
            int visibleChars = 0;
            for (int pos = 0; pos < menuOptions[0].length(); pos++) {
                if (menuOptions[0].charAt(pos) != '@') {
                    visibleChars++;
                }
            }
            int textWidth = font.charWidth('\u7b11') * visibleChars;
            // A single line is placed at top+22, 11 px lower than the first line of a multi-line
            // box; drawGame's call with top 126 puts it at y 148 inside a frame spanning 133..187.
            drawColoredText(graphics, menuOptions[0], (240 - textWidth) / 2, top + 11 + 0 + 11, 16777215, 16711680,
                    menuOptions[0].length());
            return;
        }
        for (int line = 0; line < menuOptions.length; line++) {
            int visibleChars = 0;
            for (int pos = 0; pos < menuOptions[line].length(); pos++) {
                if (menuOptions[line].charAt(pos) != '@') {
                    visibleChars++;
                }
            }
            // Example: 10 characters with two '@' and 16-px glyphs give 128 px, so the line starts
            // at x 56; drawColoredText still receives the full length, including the '@' codes,
            // with white as base and red as accent.
            int textWidth = font.charWidth('\u7b11') * visibleChars;
            drawColoredText(graphics, menuOptions[line], (240 - textWidth) / 2, top + 11 + line * 22, 16777215,
                    16711680, menuOptions[line].length());
        }
    }

	/*
	 * Draws and drives a game screen of 240 by 320 pixels. The run loop calls update and repaint every
	 * 50 ms and counts a separate timer every 100 ms. The drawing methods render the logo, the paged
	 * text screens, the settings, the two-option choice box and the game view with its map, objects,
	 * actors, drifting clouds and overlay. Scene logic is a table of integer rows; runScript runs only
	 * the row at scriptIndex, and each command handler advances scriptIndex itself once its work is
	 * done, so an unfinished command simply runs again on a later frame. Scripted walking works by
	 * setting the static direction key flags as if the player pressed them.
	 */
    /**
     * Both options are first drawn in black, then the selected one is drawn again over itself in
     * red (0xFF0000), which is all the highlighting there is.
     */
    private void drawChoice(Graphics graphics, int x, int y) {
        drawPanel(graphics, x, y, 240, 64, 14134382);
        graphics.setColor(0);
        graphics.drawString(this.choiceTitle, x + 50 + 10, y + 10, 0);
        graphics.drawString(this.choiceAnswer, x + 50 + 10, y + 10 + 22, 0);
        if (this.choiceCursor == 0) {
            graphics.setColor(16711680);
            graphics.drawString(this.choiceTitle, x + 50 + 10, y + 10, 0);
        }
        if (this.choiceCursor == 1) {
            graphics.setColor(16711680);
            graphics.drawString(this.choiceAnswer, x + 50 + 10, y + 10 + 22, 0);
        }
    }
    private void drawAbout(Graphics graphics) {
        int left = 0;
        int top = 0;
        graphics.setColor(0);
        // Anchor 17 in the drawString calls below is HCENTER | TOP, so each line is centred on x
        // 120.
        graphics.fillRect(left, top, left + 240, top + 320);
        drawFrame(graphics, 0, 0, 240, 320, 0);
        graphics.setColor(16777215);
        graphics.drawString("关于", left + 240 / 2, top + 10, Graphics.HCENTER | Graphics.TOP);
        if (this.textLines != null) {
            if (this.aboutPage < this.textLines.length / this.itemsPerPage) {
                for (int line = left + (this.aboutPage * this.itemsPerPage); line < left + (this.aboutPage * this.itemsPerPage) + this.itemsPerPage; line++) {
                    graphics.drawString(this.textLines[line], left + 240 / 2, top + 32 + ((line - (this.aboutPage * this.itemsPerPage)) * 22), Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                // last page holds only the remaining lines
                for (int line = left + (this.aboutPage * this.itemsPerPage); line < left + (this.aboutPage * this.itemsPerPage) + (this.textLines.length % this.itemsPerPage); line++) {
                    graphics.drawString(this.textLines[line], left + 240 / 2, top + 32 + ((line - (this.aboutPage * this.itemsPerPage)) * 22), Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
        // The page-turn label is drawn only when aboutHasMore is set, which this method never
        // changes.
        if (this.aboutHasMore) {
            graphics.setColor(16777215);
            graphics.drawString("翻页", left + 0, top + 320 - 22, 0);
        }
    }
    /**
     * Uses the same paging arithmetic as drawAbout, driven by pageIndex and hasMorePages.
     */
    private void drawHelp(Graphics graphics) {
        int left = 0;
        int top = 0;
        graphics.setColor(0);
        graphics.fillRect(left, top, left + 240, top + 320);
        drawFrame(graphics, 0, 0, 240, 320, 0);
        graphics.setColor(16777215);
        graphics.drawString("帮助", left + 240 / 2, top + 10, Graphics.HCENTER | Graphics.TOP);
        if (this.labels != null) {
            if (this.pageIndex < this.labels.length / this.itemsPerPage) {
                for (int line = left + (this.pageIndex * this.itemsPerPage); line < left + (this.pageIndex * this.itemsPerPage) + this.itemsPerPage; line++) {
                    graphics.drawString(this.labels[line], left + 240 / 2, top + 32 + ((line - (this.pageIndex * this.itemsPerPage)) * 22), Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                for (int line = left + (this.pageIndex * this.itemsPerPage); line < left + (this.pageIndex * this.itemsPerPage) + (this.labels.length % this.itemsPerPage); line++) {
                    graphics.drawString(this.labels[line], left + 240 / 2, top + 32 + ((line - (this.pageIndex * this.itemsPerPage)) * 22), Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
        if (this.hasMorePages) {
            graphics.setColor(16777215);
            graphics.drawString("翻页", left + 0, top + 320 - 22, 0);
        }
    }
    /**
     * Pages through hintTexts with the same arithmetic as drawHelp, and also reads pageIndex and
     * hasMorePages for its page number and page-turn label.
     */
    private void drawStory(Graphics graphics) {
        int left = 0;
        int top = 0;
        graphics.setColor(0);
        graphics.fillRect(left, top, left + 240, top + 320);
        drawFrame(graphics, 0, 0, 240, 320, 0);
        graphics.setColor(16777215);
        graphics.drawString("故事简介", left + 240 / 2, top + 10, Graphics.HCENTER | Graphics.TOP);
        if (this.hintTexts != null) {
            if (this.pageIndex < this.hintTexts.length / this.itemsPerPage) {
                for (int line = left + (this.pageIndex * this.itemsPerPage); line < left + (this.pageIndex * this.itemsPerPage) + this.itemsPerPage; line++) {
                    graphics.drawString(this.hintTexts[line], left + 240 / 2, top + 32 + ((line - (this.pageIndex * this.itemsPerPage)) * 22), Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                for (int line = left + (this.pageIndex * this.itemsPerPage); line < left + (this.pageIndex * this.itemsPerPage) + (this.hintTexts.length % this.itemsPerPage); line++) {
                    graphics.drawString(this.hintTexts[line], left + 240 / 2, top + 32 + ((line - (this.pageIndex * this.itemsPerPage)) * 22), Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
        if (this.hasMorePages) {
            graphics.setColor(16777215);
            graphics.drawString("翻页", left + 0, top + 320 - 22, 0);
        }
    }
    /**
     * The first text row is the first entry of Texts.optionNames followed by an on or off suffix
     * chosen by musicOn.
     */
    private void drawSettings(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawFrame(graphics, 0, 0, 240, 320, 0);
        graphics.setColor(16777215);
        if (this.musicOn) {
            graphics.drawString(new StringBuffer().append(GameStrings.optionNames[0]).append("开").toString(), 240 / 2, 60, Graphics.HCENTER | Graphics.TOP);
        } else {
            graphics.drawString(new StringBuffer().append(GameStrings.optionNames[0]).append("关").toString(), 240 / 2, 60, Graphics.HCENTER | Graphics.TOP);
        }
        graphics.setColor(16777215);
        graphics.drawString("音量", 240 / 2, 138, Graphics.HCENTER | Graphics.TOP);
        // The bar outline is 80 by 20, leaving an inner area 78 pixels wide; at volume 50 the clip
        // is 78 * 50 / 100 = 39 pixels, so half of the red fill shows.
        graphics.drawRect(80, 160, 80, 20);
        graphics.setColor(16711680);
        // the clip width scales the filled bar to the volume percentage
        graphics.setClip(80 + 1, 160 + 1, (78 * this.volume) / 100, 20 - 2);
        graphics.fillRect(80 + 1, 160 + 1, 80 - 2, 20 - 2);
    }
    /**
     * The background is white while tick is at most 40 and black after that; anchor 3 is HCENTER |
     * VCENTER, so the logo sits at the screen centre.
     */
    private void drawLogo(Graphics graphics) {
        if (blinkTick > 40) {
            graphics.setColor(0);
        } else {
            graphics.setColor(16777215);
        }
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(this.splashImage, 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
    /**
     * The order sets the layering: the camera is updated first so everything after it uses the
     * same cameraX and cameraY, then come the map, background, objects, actors, clouds and overlay
     * on top.
     */
    private void drawWorld(Graphics graphics) {
        drawMap();
        drawBuffer(graphics);
        DrawUtil.drawBackground(graphics);
        for (int i = 0; i < effectCount; i++) {
            // An object is drawn only when it exists, isOnScreen accepts it and its visible flag
            // is set.
            if (this.effects[i] != null && isObjectVisible(this.effects[i]) && this.effects[i].visible) {
                this.effects[i].draw(graphics, this.cameraX, this.cameraY);
            }
        }
        drawActors(graphics);
        if (cloudImage != null) {
            for (int index = 0; index < cloudPositions.length; index++) {
                // The postfix decrement draws each cloud at its current x and then moves it one
                // pixel left, so clouds drift by one pixel per frame.
                graphics.drawImage(cloudImage, this.cameraX + cloudPositions[index][0]--, cloudPositions[index][1] + this.cameraY, 0);
                // a cloud that has drifted off the left edge is respawned to the right
                if (this.cameraX + cloudPositions[index][0] < (-cloudImage.getWidth())) {
                    // Math.abs keeps the new position positive; the new x starts at least 260 +
                    // |cameraX|, beyond the 240-pixel width when cameraX is 0.
                    cloudPositions[index][1] = Math.abs(DrawUtil.random(20, 300));
                    cloudPositions[index][0] = Math.abs(DrawUtil.random(260 + Math.abs(this.cameraX), 720));
                }
            }
        }
        // In stage 1 or 2, once cartoonLoaded turns false, the overlay is drawn one last time
        // and overlayVisible is cleared, so it stays hidden until something sets it again.
        if ((this.progress == 1 || this.progress == 2) && this.overlayVisible) {
            drawBackground(graphics);
            if (this.cartoonLoaded) {
                drawGlow(graphics, this.cameraX, this.cameraY);
            }
            if (!this.cartoonLoaded) {
                this.overlayVisible = false;
            }
        }
    }
    public final void run() {
        long lastFrame = 0L;
        long lastTimerTick = 0L;
        // The loop never ends. It yields each pass and swallows every exception, so a failure in
        // update or repaint only loses that frame and the loop carries on.
        while (true) {
            Thread.yield();
            try {
                if (System.currentTimeMillis() - lastTimerTick >= 100L) {
                    lastTimerTick = System.currentTimeMillis();
                    this.animTick++;
                    if (this.animTick > 999) {
                        this.animTick = 0;
                    }
                }
                // With a 50 ms period the game runs at most 20 frames per second, and timer counts
                // twice as slowly as the frame rate.
                if (System.currentTimeMillis() - lastFrame >= 50L) {
                    lastFrame = System.currentTimeMillis();
                    update();
                    repaint();
                    if (!this.fadeIn && !this.isCartoonActive) {
                        blinkTick++;
                    }
                    if (blinkTick > 999) {
                        blinkTick = 0;
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }
    // executes the script command at the current script index
    private void runScript() {
        // The loop runs over every row but acts only on the one equal to scriptIndex, and it reads
        // the row before any handler changes scriptIndex, so at most one command runs per call. A
        // code with no case does nothing and never advances the script, so such a row stops it.
        for (int i = 0; i < this.cartoonFrames.length; i++) {
            if (this.scriptIndex == i) {
                switch (this.cartoonFrames[i][0]) {
                    case 0:
                        loadDialogue(this.cartoonFrames[i][1], this.cartoonFrames[i][2], this.cartoonFrames[i][3]);
                        break;
                    case 1:
                        startActorRoute(this.cartoonFrames[i][1], this.cartoonFrames[i][2], true);
                        break;
                    case 2:
                        walkTo(this.cartoonFrames[i][1], this.cartoonFrames[i][2]);
                        break;
                    case 3:
                        startWait(this.cartoonFrames[i][1]);
                        break;
                    case 4:
                        setSpritesActive(this.cartoonFrames[i][1], this.cartoonFrames[i][2]);
                        break;
                    case 5:
                        setActorAction(this.cartoonFrames[i][1], this.cartoonFrames[i][2]);
                        break;
                    case 6:
                        // The hint text is read from the say file, using the row's first argument
                        // as the entry number.
                        startScene(DrawUtil.loadText("/say/tishi.say", this.cartoonFrames[i][1]));
                        break;
                    case 7:
                        activateSprites(this.cartoonFrames[i][1], this.cartoonFrames[i][2], this.cartoonFrames[i][3], true);
                        break;
                    case 8:
                        faceActor(this.cartoonFrames[i][1], this.cartoonFrames[i][2]);
                        break;
                    case 9:
                        walkToActor(this.cartoonFrames[i][1]);
                        break;
                    case 10:
                        endScene(this.cartoonFrames[i][1]);
                        break;
                    case 11:
                        placeSpritesOfType(this.cartoonFrames[i][1], this.cartoonFrames[i][2], this.cartoonFrames[i][3]);
                        break;
                    case 12:
                        setPendingEvent(this.cartoonFrames[i][1], this.cartoonFrames[i][2], this.cartoonFrames[i][3]);
                        break;
                    case 13:
                        addItem(this.cartoonFrames[i][1]);
                        break;
                    case 14:
                        addMember(this.cartoonFrames[i][1]);
                        break;
                    case 15:
                        setFlag(this.cartoonFrames[i][1], this.cartoonFrames[i][2]);
                        break;
                    case 16:
                        startScene(this.cartoonFrames[i][1], this.cartoonFrames[i][2]);
                        break;
                    case 25:
                        waitForActors();
                        break;
                    case 30:
                        activateSprites(this.cartoonFrames[i][1], this.cartoonFrames[i][2], this.cartoonFrames[i][3], false);
                        break;
                    case 31:
                        startActorRoute(this.cartoonFrames[i][1], this.cartoonFrames[i][2], false);
                        break;
                    case 32:
                        fixView(this.cartoonFrames[i][1], this.cartoonFrames[i][2]);
                        break;
                    case 33:
                        releaseView();
                        break;
                }
            }
        }
    }
    /**
     * Advances the script and restarts tick at once, so the next command runs on a later call.
     */
    private void fixView(int x, int y) {
        this.actionRunning = true;
        this.actionX = x;
        this.actionY = y;
        if (this.chained) {
            this.scriptIndex++;
            blinkTick = 0;
        }
    }
    private void releaseView() {
        this.actionRunning = false;
        if (this.chained) {
            this.scriptIndex++;
            blinkTick = 0;
        }
    }
    // advances the script once no actor is busy any more
    private void waitForActors() {
        // Checks every actor up to spriteCount; a single busy one keeps the script on this row, and
        // the check repeats on each call.
        boolean anyBusy = false;
        for (int i = 0; i < this.spriteCount; i++) {
            if (this.sprites[i].busy) {
                anyBusy = true;
            }
        }
        if (!anyBusy) {
            this.scriptIndex++;
        }
    }
    private void startWait(int duration) {
        // The guard keeps a repeated call from restarting a wait that is already running. For a
        // duration of 20, updateWait ends it once timer passes 20, after about 2.1 seconds.
        if (!this.waiting) {
            this.waiting = true;
            this.waitDuration = duration;
            this.animTick = 0;
        }
    }
    private void updateWait() {
        // Clears the wait even when no script is running, but advances scriptIndex only while one
        // is.
        if (this.waiting && this.animTick > this.waitDuration) {
            if (this.chained) {
                this.scriptIndex++;
            }
            this.animTick = 0;
            this.waiting = false;
            this.waitDuration = 0;
        }
    }
    /**
     * Sets the action on every actor with a matching id, and advances the script even if none
     * matched.
     */
    private void setActorAction(int actorId, int action) {
        for (int i = 0; i < this.spriteCount; i++) {
            if (this.sprites[i].type == actorId) {
                this.sprites[i].setAction(action);
            }
        }
        if (this.chained) {
            this.scriptIndex++;
        }
    }
    // a blocking route keeps the script at this command until the actor is done
    private void startActorRoute(int actorId, int route, boolean blocking) {
        for (int i = 0; i < this.spriteCount; i++) {
            // routeStarted keeps a command that runs again on later frames from restarting a route
            // that is already under way.
            if (this.sprites[i] != null && this.sprites[i].type == actorId && !this.sprites[i].routeStarted) {
                this.sprites[i].routeStarted = true;
                this.sprites[i].blocking = blocking;
                this.sprites[i].startRoute(route);
                if (!blocking && this.chained) {
                    this.scriptIndex++;
                }
            }
        }
    }
    /**
     * Resets the camera and player to the origin and sets fullRepaint before placing the player.
     * The loop has no break, so the last actor with a matching id gives the position, and if none
     * matches the player is placed at 0, 0.
     */
    private void jumpToActor(int actorId) {
        int x = 0;
        int y = 0;
        this.cameraY = 0;
        this.cameraX = 0;
        this.player.x = 0;
        this.player.y = 0;
        this.player.screenX = 0;
        this.player.screenY = 0;
        this.fullRepaint = true;
        for (int i = 0; i < this.spriteCount; i++) {
            if (this.sprites[i] != null && this.sprites[i].type == actorId) {
                x = this.sprites[i].x;
                y = this.sprites[i].y;
            }
        }
        spawnTilesBounds(x, y);
        inputLocked = false;
        this.player.direction = 1;
    }
    private void updateSoundToggle() {
        // Keys are cleared before the state changes so the same press is not read again by the
        // next screen; both soft keys lead to state 2.
        if (confirmKey) {
            clearKeys();
            this.musicOn = true;
            setScreen(2);
        }
        if (backPressed) {
            clearKeys();
            this.musicOn = false;
            setScreen(2);
        }
    }
    private void stopScript() {
        this.chained = false;
        this.scriptIndex = 0;
    }
    /**
     * Starts from row 0 and switches to state 48, the same state backToMenu and scene end kind 0
     * use.
     */
    private void startScript() {
        this.chained = true;
        this.scriptIndex = 0;
        setScreen(48);
    }
    public final void backToMenu() {
        subState = -1;
        setScreen(48);
    }
    private void endScene(int kind) {
        boolean skip = false;
        // A zero transitionTimer lifts the block first. While isCartoonActive stays set, nothing
        // happens and scriptIndex is not advanced, so the command repeats until the block is gone.
        if (this.transitionTimer == 0) {
            this.isCartoonActive = false;
        }
        if (!this.isCartoonActive) {
            this.flying = this.isMusicPlaying;
            this.isMusicPlaying = false;
        } else {
            skip = true;
        }
        if (!skip) {
            if (kind == 0) {
                subState = -1;
                this.progress++;
                setScreen(48);
            } else if (kind == 1) {
                copyPlayerPosition();
                releaseTiles();
                // Kind 1 reads the next map id from column 2 of the current script row, so
                // scriptIndex must still point at this command; stage is advanced and state 7 is
                // entered.
                this.mapId = this.cartoonFrames[this.scriptIndex][2];
                this.chained = false;
                inputLocked = false;
                this.scriptIndex = 0;
                this.progress++;
                setScreen(7);
            } else if (kind == 2) {
                this.chained = false;
                inputLocked = false;
                this.scriptedBattleId = this.cartoonFrames[this.scriptIndex][2];
                // Column 3 selects backToMap as 0 for false or 1 for true; any other value keeps
                // the previous setting.
                if (this.cartoonFrames[this.scriptIndex][3] == 0) {
                    this.backToMap = false;
                } else if (this.cartoonFrames[this.scriptIndex][3] == 1) {
                    this.backToMap = true;
                }
                this.battleStarting = true;
                this.scriptedBattle = true;
                if (this.scriptedBattleId == 0 || this.scriptedBattleId == 2 || this.scriptedBattleId == 13) {
                    // these scene types refill every team member
                    for (int member = 0; member < this.data.memberIds.length; member++) {
                        this.data.setHp(this.data.memberIds[member], this.data.getMaxHp(this.data.memberIds[member]));
                        this.data.setMp(this.data.memberIds[member], this.data.getMaxSpirit(this.data.memberIds[member]));
                    }
                    sparring = true;
                } else {
                    sparring = false;
                }
                this.scriptIndex = 0;
                this.progress++;
            }
            this.actionPending = false;
            this.cgImage = null;
            this.transitionTimer = 0;
        }
    }
    /**
     * Puts the player's speed back to 4 after scripted walking had raised it to 16.
     */
    private void stopWalking() {
        this.walking = false;
        this.walkTargetX = 0;
        this.walkTargetY = 0;
        this.player.speedX = 4;
        this.player.speedY = 4;
    }
    private void walkToActor(int actorId) {
        // Target cells come from the actor's position divided by cellSize. If no actor matches,
        // the previous target stays, which is 0, 0 after stopWalking.
        if (!this.walking) {
            for (int i = 0; i < this.spriteCount; i++) {
                if (this.sprites[i].type == actorId) {
                    this.walkTargetX = this.sprites[i].x / this.cellSize;
                    this.walkTargetY = this.sprites[i].y / this.cellSize;
                    break;
                }
            }
            this.walking = true;
            this.player.speedX = 16;
            this.player.speedY = 16;
            inputLocked = true;
        }
    }
    private void walkTo(int x, int y) {
        // A walk already in progress is not retargeted; the new target takes effect only after
        // stopWalking clears walking.
        if (!this.walking) {
            this.walking = true;
            this.walkTargetX = x;
            this.walkTargetY = y;
            this.player.speedX = 16;
            this.player.speedY = 16;
            inputLocked = true;
        }
    }
    /**
     * Takes a single step at once and leaves walking false, so updateWalk does not continue it;
     * each further step needs another call. silentWalk makes arrival skip advancing the script.
     */
    private void walkToActorSilently(int actorId) {
        int index = 0;
        while (true) {
            if (index >= this.spriteCount) {
                break;
            } else if (this.sprites[index].type == actorId) {
                this.walkTargetX = this.sprites[index].x / this.cellSize;
                this.walkTargetY = this.sprites[index].y / this.cellSize;
                break;
            } else {
                index++;
            }
        }
        this.player.speedX = 16;
        this.player.speedY = 16;
        inputLocked = true;
        this.silentWalk = true;
        stepToward(this.walkTargetX, this.walkTargetY);
    }
    private void updateWalk() {
        if (this.walking) {
            stepToward(this.walkTargetX, this.walkTargetY);
        }
    }
    // presses the direction keys that lead the player to the target cell
    private void stepToward(int x, int y) {
        if (this.player == null) {
            return;
        }
        // Moves horizontally first and returns after setting one key; the key stays pressed on
        // later frames until arrival. For example, a player at x 100 with cellSize 16 is in cell
        // 6, so a target of 8 presses right.
        if (x > this.player.x / this.tileWidth) {
            rightPressed = true;
            return;
        }
        if (x < this.player.x / this.tileWidth) {
            leftPressed = true;
            return;
        }
        // The horizontal keys are released once the column matches, so vertical movement is never
        // mixed with a sideways press.
        rightPressed = false;
        leftPressed = false;
        if (y > this.player.y / this.tileWidth) {
            downPressed = true;
            return;
        }
        if (y < this.player.y / this.tileWidth) {
            upPressed = true;
            return;
        }
        // On arrival every key is released and the speeds are restored. Only a non-silent walk
        // advances the script, while a silent one just clears its flag.
        clearKeys();
        stopWalking();
        if (!this.silentWalk) {
            if (this.chained) {
                this.scriptIndex++;
            }
        } else {
            this.silentWalk = false;
        }
    }
    private void loadTalkImages() {
        // Releasing first leaves talkImages null, so the images are always loaded again. Slots 0
        // to 2 come from talk0 to talk2, and slots 3 and 4 from the two k images.
        releaseTalkImages();
        if (this.talkImages == null) {
            this.talkImages = new Image[5];
            for (int i = 0; i < this.talkImages.length - 2; i++) {
                if (this.talkImages[i] == null) {
                    this.talkImages[i] = DrawUtil.loadImage(new StringBuffer().append("/ui/team2/talk").append(i).append(".png").toString());
                }
            }
            this.talkImages[3] = DrawUtil.loadImage("/ui/team2/k10.png");
            this.talkImages[4] = DrawUtil.loadImage("/ui/team2/k11.png");
        }
    }
    private void releaseTalkImages() {
        this.talkImages = null;
    }
    private void releaseDialog() {
        releaseTalkImages();
        this.portrait = null;
    }
    private static boolean isGameState(int state) {
        // Only states 6 to 22, inclusive, count as game states.
        if (state > 5 && state < 23) {
            return true;
        }
        return false;
    }
    private static boolean isSpecialState(int state) {
        // Exactly the listed states, 23 to 27, 38 and 42 to 49, count as special; any other value
        // is false.
        if (state == 23 || state == 24 || state == 25 || state == 26 || state == 27 || state == 42 || state == 43 || state == 44 || state == 45 || state == 38 || state == 46 || state == 47 || state == 48 || state == 49) {
            return true;
        }
        return false;
    }

	/*
	 * A Canvas that also implements Runnable; most fields are public because this instance is passed
	 * to EquipPanel, ShopPanel and EnhanceScreen when setState builds them.
	 */
   /**
    * Opens a dialogue for speaker id speaker. lineSet picks the entry in that speaker's text (or
    * the fixed string, or the task), and frame is the portrait's sprite action. Calls made while
    * already in state 10 are ignored, so an open box cannot be restarted over itself. Example:
    * speaker 25 with lineSet 3 shows GameStrings.textGroupOne[7].
    */
   private void loadDialogue(int speaker, int lineSet, int frame) {
      if (subState != 10) {
         // A new two-element counter array starts both visible lines empty, so the text types out
         // from its first character.
         this.charCounts = new int[2];
         this.charCounts[0] = 0;
         this.charCounts[1] = 0;
         this.loadTalkImages();
         this.dialogLine = 0;
         this.dialogLines = null;
         // The speaker id is stored in speaker, where advanceText and paintDialogue read it to
         // choose the follow-up state, the layout and the name label.
         this.speaker = speaker;
         this.portrait = null;
         // Only ids 1 to 5 get a portrait sprite; every other id leaves portrait null.
         if (this.speaker == 1) {
            this.portrait = new Effect("/spx/nan1.sprite", "/spx/nan1.png");
         } else if (this.speaker == 2) {
            this.portrait = new Effect("/spx/nan2.sprite", "/spx/nan2.png");
         } else if (this.speaker == 3) {
            this.portrait = new Effect("/spx/nv1.sprite", "/spx/nv1.png");
         } else if (this.speaker == 4) {
            this.portrait = new Effect("/spx/nv2.sprite", "/spx/nv2.png");
         } else if (this.speaker == 5) {
            this.portrait = new Effect("/spx/nan3.sprite", "/spx/nan3.png");
         }

         // Shop speakers 28 and 29, the task speaker 127 and any id accepted by either tile test
         // are always shown without a portrait.
         if (this.speaker == 28 || this.speaker == 29 || isGameState(this.speaker) || isSpecialState(this.speaker) || this.speaker == 127) {
            this.portrait = null;
         }

         // The null check is needed because most speakers have no sprite; frame selects which
         // action the portrait plays.
         if (this.portrait != null) {
            this.portrait.setAction(frame);
         }

         // For file-backed speakers, lineSet is passed to loadText as the entry to read, and the
         // result is wrapped into lines no wider than 192.
         if (this.speaker == 1) {
            this.dialogLines = DrawUtil.splitText(DrawUtil.loadText("/say/ximenyan.say", lineSet), 192);
         } else if (this.speaker == 2) {
            this.dialogLines = DrawUtil.splitText(DrawUtil.loadText("/say/xiaohu.say", lineSet), 192);
         } else if (this.speaker == 3) {
            this.dialogLines = DrawUtil.splitText(DrawUtil.loadText("/say/zhaolin.say", lineSet), 192);
         } else if (this.speaker == 4) {
            this.dialogLines = DrawUtil.splitText(DrawUtil.loadText("/say/dongwenling.say", lineSet), 192);
         } else if (this.speaker == 5) {
            this.dialogLines = DrawUtil.splitText(DrawUtil.loadText("/say/likairen.say", lineSet), 192);
         } else if (this.speaker == 6) {
            this.dialogLines = DrawUtil.splitText(DrawUtil.loadText("/say/qianwu.say", lineSet), 192);
         } else if (this.speaker == 7) {
            this.dialogLines = DrawUtil.splitText(DrawUtil.loadText("/say/yangbaiwan.say", lineSet), 192);
         } else if (this.speaker == 8) {
            this.dialogLines = DrawUtil.splitText(DrawUtil.loadText("/say/sunzhengnan.say", lineSet), 192);
         } else if (this.speaker == 9) {
            this.dialogLines = DrawUtil.splitText(DrawUtil.loadText("/say/jinhuaguniang.say", lineSet), 192);
         } else if (this.speaker == 10) {
            this.dialogLines = DrawUtil.splitText(DrawUtil.loadText("/say/jinqiangxu.say", lineSet), 192);
         } else if (this.speaker == 11) {
            this.dialogLines = DrawUtil.splitText(DrawUtil.loadText("/say/huahudie.say", lineSet), 192);
         } else if (this.speaker == 12) {
            this.dialogLines = DrawUtil.splitText(DrawUtil.loadText("/say/nanzi.say", lineSet), 192);
         } else if (this.speaker == 13) {
            this.dialogLines = DrawUtil.splitText(DrawUtil.loadText("/say/huojijia.say", lineSet), 192);
         } else if (this.speaker == 14) {
            this.dialogLines = DrawUtil.splitText(DrawUtil.loadText("/say/huojiyi.say", lineSet), 192);
         } else if (this.speaker == 15) {
            this.dialogLines = DrawUtil.splitText(DrawUtil.loadText("/say/shenmiren.say", lineSet), 192);
         } else if (this.speaker == 16) {
            this.dialogLines = DrawUtil.splitText(DrawUtil.loadText("/say/duoyishou.say", lineSet), 192);
         } else if (this.speaker == 17) {
            this.dialogLines = DrawUtil.splitText(DrawUtil.loadText("/say/ganshimei.say", lineSet), 192);
         } else if (this.speaker != 18 && this.speaker != 36) {
            if (this.speaker == 19) {
               // While the player's storyFlag is set, a fixed string from GameStrings replaces
               // this speaker's file text.
               if (player.storyFlag) {
                  this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[0], 192);
               } else {
                  this.dialogLines = DrawUtil.splitText(DrawUtil.loadText("/say/saihuatuo.say", lineSet), 192);
               }
            } else if (this.speaker == 20) {
               this.dialogLines = DrawUtil.splitText(DrawUtil.loadText("/say/liuyedao.say", lineSet), 192);
            } else if (this.speaker == 21) {
               if (player.storyFlag) {
                  this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[1], 192);
               } else {
                  this.dialogLines = DrawUtil.splitText(DrawUtil.loadText("/say/wanshitong.say", lineSet), 192);
               }
            } else if (this.speaker == 22) {
               this.dialogLines = DrawUtil.splitText(DrawUtil.loadText("/say/suosuo.say", lineSet), 192);
            } else if (this.speaker == 23) {
               this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[2], 192);
            } else if (this.speaker == 26) {
               this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[3], 192);
            } else if (this.speaker == 25) {
               // lineSet 0 to 4 pick textGroupOne[4] to [8] in order; any other value, including a
               // negative one, picks [9].
               if (lineSet == 0) {
                  this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[4], 192);
               } else if (lineSet == 1) {
                  this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[5], 192);
               } else if (lineSet == 2) {
                  this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[6], 192);
               } else if (lineSet == 3) {
                  this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[7], 192);
               } else if (lineSet == 4) {
                  this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[8], 192);
               } else {
                  this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[9], 192);
               }
            } else if (this.speaker == 27) {
               // Same scheme as speaker 25, shifted to strings 10 to 15: lineSet 2 gives [12], and
               // lineSet 9 gives [15].
               if (lineSet == 0) {
                  this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[10], 192);
               } else if (lineSet == 1) {
                  this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[11], 192);
               } else if (lineSet == 2) {
                  this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[12], 192);
               } else if (lineSet == 3) {
                  this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[13], 192);
               } else if (lineSet == 4) {
                  this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[14], 192);
               } else {
                  this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[15], 192);
               }
            } else if (this.speaker == 38) {
               this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[23], 192);
            } else if (this.speaker == 39) {
               this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[25], 192);
            } else if (this.speaker == 42) {
               this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[16], 192);
            } else if (this.speaker == 43) {
               this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[17], 192);
            } else if (this.speaker == 44) {
               this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[18], 192);
            } else if (this.speaker == 45) {
               this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[24], 192);
            } else if (this.speaker == 46) {
               this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[26], 192);
            } else if (this.speaker == 47) {
               this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[27], 192);
            } else if (this.speaker == 48) {
               this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[28], 192);
            } else if (this.speaker == 49) {
               this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[29], 192);
            } else if (this.speaker == 28) {
               // The three checks are independent; for shopType 0, 1 or 2 exactly one of them
               // assigns the text.
               if (player.shopType == 0) {
                  this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[19], 192);
               }

               if (player.shopType == 1) {
                  this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[20], 192);
               }

               if (player.shopType == 2) {
                  this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[21], 192);
               }
            } else if (this.speaker == 29) {
               this.dialogLines = DrawUtil.splitText(GameStrings.textGroupOne[22], 192);
            } else if (this.speaker == 127) {
               // Any exception while loading the task text is caught, and the box falls back to
               // one empty line, so it still has one line to show and close.
               try {
                  // maps the task number to its entry in task.say
                  int taskIndex = 0;
                  // lineSet is a task number mapped to an entry in the task file. Numbers not
                  // given their own case fall to entry 0, the same as task 4. Tasks 39 and 42
                  // share entry 19; 50 to 52 share 24, and 54 to 56 share 25.
                  switch(lineSet) {
                     case 0:
                     case 1:
                     case 2:
                     case 3:
                     case 5:
                     case 7:
                     case 12:
                     case 13:
                     case 14:
                     case 18:
                     case 20:
                     case 22:
                     case 24:
                     case 26:
                     case 27:
                     case 28:
                     case 31:
                     case 34:
                     default:
                        break;
                     case 4:
                        taskIndex = 0;
                        break;
                     case 6:
                        taskIndex = 1;
                        break;
                     case 8:
                        taskIndex = 2;
                        break;
                     case 9:
                        taskIndex = 3;
                        break;
                     case 10:
                        taskIndex = 4;
                        break;
                     case 11:
                        taskIndex = 5;
                        break;
                     case 15:
                        taskIndex = 6;
                        break;
                     case 16:
                        taskIndex = 7;
                        break;
                     case 17:
                        taskIndex = 8;
                        break;
                     case 19:
                        taskIndex = 9;
                        break;
                     case 21:
                        taskIndex = 10;
                        break;
                     case 23:
                        taskIndex = 11;
                        break;
                     case 25:
                        taskIndex = 12;
                        break;
                     case 29:
                        taskIndex = 13;
                        break;
                     case 30:
                        taskIndex = 14;
                        break;
                     case 32:
                        taskIndex = 15;
                        break;
                     case 33:
                        taskIndex = 16;
                        break;
                     case 35:
                        taskIndex = 17;
                        break;
                     case 36:
                        taskIndex = 18;
                        break;
                     case 39:
                     case 42:
                        taskIndex = 19;
                        break;
                     case 44:
                        taskIndex = 20;
                        break;
                     case 46:
                        taskIndex = 21;
                        break;
                     case 47:
                        taskIndex = 22;
                        break;
                     case 48:
                        taskIndex = 23;
                        break;
                     case 50:
                     case 51:
                     case 52:
                        taskIndex = 24;
                        break;
                     case 54:
                     case 55:
                     case 56:
                        taskIndex = 25;
                  }

                  this.dialogLines = DrawUtil.splitText(DrawUtil.loadText("/say/task.say", taskIndex), 192);
               } catch (Exception e) {
                  this.dialogLines = new String[1];
                  this.dialogLines[0] = "";
               }
            }
         } else {
            this.dialogLines = DrawUtil.splitText(DrawUtil.loadText("/say/heiyiren.say", lineSet), 192);
         }

         // Counters are reset after loading. setState(10) then makes subState 10, which blocks
         // further loadDialogue calls until the state changes.
         blinkTick = 0;
         this.dialogLine = 0;
         inputLocked = true;
         this.setState(10);
      }
   }
   // reveals the dialogue two lines at a time; a key press completes or advances the lines
   private void advanceText() {
      // Each call first grows the top line by one character; the bottom line grows only after the
      // top one is complete. Example with lines "abc" and "de": calls 1 to 3 bring the top count
      // to 3, and call 4 brings the bottom count to 1.
      try {
         if (this.charCounts[0] < this.dialogLines[this.dialogLine].length()) {
            ++this.charCounts[0];
         } else {
            this.charCounts[0] = this.dialogLines[this.dialogLine].length();
            if (this.dialogLines.length > this.dialogLine + 1 && this.charCounts[0] == this.dialogLines[this.dialogLine].length()) {
               if (this.charCounts[1] < this.dialogLines[this.dialogLine + 1].length()) {
                  ++this.charCounts[1];
               } else {
                  this.charCounts[1] = this.dialogLines[this.dialogLine + 1].length();
               }
            }
         }

         // True when dialogLine is on the last or second-to-last line, that is, on the final page.
         // With 5 lines, dialogLine 0 and 2 are not final (1>=4 and 3>=4 are false), but 4 is
         // (5>=4). With 4 lines, 2 is final (3>=3).
         if (this.dialogLine + 1 >= this.dialogLines.length - 1) {
            // With no key pressed, the call only advances the typing; nothing else changes.
            if (!actionPressed && !confirmKey) {
               return;
            }

            clearKeys();
            // A press closes the box only when both visible lines are fully revealed (or there is
            // no bottom line). Otherwise the press just completes the typing, in the else branch
            // below.
            if (this.charCounts[0] >= this.dialogLines[this.dialogLine].length() && (this.dialogLines.length <= this.dialogLine + 1 || this.charCounts[1] >= this.dialogLines[this.dialogLine + 1].length())) {
               blinkTick = 0;
               this.dialogLine = 0;
               this.charCounts[0] = 0;
               this.charCounts[1] = 0;
               releaseDialog();
               if (this.chained) {
                  ++this.scriptIndex;
               }

               // The speaker decides what follows. 29 opens the enhance state 42, and 28 opens the
               // shop state 40. Speakers 27 and 25 in battle mode try a one-time reward.
               // Everything else returns to state 11.
               if (this.speaker == 29) {
                  this.setState(42);
               } else if (this.speaker == 28) {
                  this.setState(40);
               } else if (this.speaker == 27 && this.battleMode && !this.pillQuestActive) {
                  // pillQuestActive is set after the scene starts, so the reward is given once.
                  // While pillQuestDone is false, the alternate dialogue is shown each time instead.
                  if (this.pillQuestDone) {
                     this.startScene("得到100金钱0");
                     this.pillQuestActive = true;
                  } else {
                     this.loadDialog(11);
                  }
               } else if (this.speaker == 25 && this.battleMode && !this.iceQuestActive) {
                  // Same pattern as the speaker 27 reward, using iceQuestDone and iceQuestActive,
                  // with dialogue 12 as the alternative.
                  if (this.iceQuestDone) {
                     this.startScene("得到800金钱");
                     this.iceQuestActive = true;
                  } else {
                     this.loadDialog(12);
                  }
               } else {
                  this.setState(11);
               }
            } else {
               this.charCounts[0] = this.dialogLines[this.dialogLine].length();
               if (this.dialogLines.length > this.dialogLine + 1) {
                  this.charCounts[1] = this.dialogLines[this.dialogLine + 1].length();
               }
            }
         } else {
            // On a middle page, a press likewise either completes the typing or turns the page.
            if (!actionPressed && !confirmKey) {
               return;
            }

            clearKeys();
            if (this.charCounts[0] >= this.dialogLines[this.dialogLine].length() && (this.dialogLines.length <= this.dialogLine + 1 || this.charCounts[1] >= this.dialogLines[this.dialogLine + 1].length())) {
               // The page moves by two because two lines are visible; the counters restart so the
               // next pair types out from the start.
               this.dialogLine += 2;
               this.charCounts[0] = 0;
               this.charCounts[1] = 0;
            } else {
               this.charCounts[0] = this.dialogLines[this.dialogLine].length();
               if (this.dialogLines.length > this.dialogLine + 1) {
                  this.charCounts[1] = this.dialogLines[this.dialogLine + 1].length();
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
   /**
    * Draws the dialogue box with its top-left corner at (x, y), 240 wide and 64 high. The order is
    * portrait, panel, name label, then text, so the panel is painted over the portrait where they
    * overlap.
    */
   private void paintDialogue(Graphics graphics, int x, int y) {
      try {
         if (this.portrait != null) {
            // Speakers 1, 2 and 5 have their portrait drawn at x 240; every other portrait is
            // drawn at x 0.
            if (this.speaker != 1 && this.speaker != 2 && this.speaker != 5) {
               this.portrait.paint(graphics, 0, y);
            } else {
               this.portrait.paint(graphics, 240, y);
            }
         }

         // Speakers 3 and 4 use drawRightPanel, and their fallback name label is moved 158 pixels
         // right to match.
         if (this.speaker != 3 && this.speaker != 4) {
            drawPanel(graphics, x, y, 240, 64, 1464967);
         } else {
            drawRightPanel(graphics, x, y, 240, 64, 1464967);
         }

         // The name label sits 21 pixels above the panel; shop speaker 28 gets one of three labels
         // depending on shopType.
         if (this.speaker == 28) {
            if (player.shopType == 0) {
               DrawUtil.drawText(graphics, "武器商", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
            }

            if (player.shopType == 1) {
               DrawUtil.drawText(graphics, "装备商", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
            }

            if (player.shopType == 2) {
               DrawUtil.drawText(graphics, "药品商", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
            }
         } else if (this.speaker == 6) {
            DrawUtil.drawText(graphics, "钱武", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
         } else if (this.speaker == 7) {
            DrawUtil.drawText(graphics, "杨百万", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
         } else if (this.speaker == 8) {
            DrawUtil.drawText(graphics, "孙征男", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
         } else if (this.speaker == 9) {
            DrawUtil.drawText(graphics, "金花姑娘", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
         } else if (this.speaker == 10) {
            DrawUtil.drawText(graphics, "金枪徐", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
         } else if (this.speaker == 11) {
            DrawUtil.drawText(graphics, "花蝴蝶", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
         } else if (this.speaker == 12) {
            DrawUtil.drawText(graphics, "男子甲", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
         } else if (this.speaker == 13) {
            DrawUtil.drawText(graphics, "伙计甲", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
         } else if (this.speaker == 14) {
            DrawUtil.drawText(graphics, "伙计乙", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
         } else if (this.speaker == 15) {
            DrawUtil.drawText(graphics, "神秘人", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
         } else if (this.speaker == 16) {
            DrawUtil.drawText(graphics, "多一手", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
         } else if (this.speaker == 17) {
            DrawUtil.drawText(graphics, "干尸妹", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
         } else if (this.speaker == 18) {
            DrawUtil.drawText(graphics, "黑衣人", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
         } else if (this.speaker == 19) {
            DrawUtil.drawText(graphics, "赛华佗", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
         } else if (this.speaker == 20) {
            DrawUtil.drawText(graphics, "柳叶刀", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
         } else if (this.speaker == 21) {
            DrawUtil.drawText(graphics, "万事通", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
         } else if (this.speaker == 22) {
            DrawUtil.drawText(graphics, "素素", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
         } else if (this.speaker == 23) {
            DrawUtil.drawText(graphics, "老爷爷", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
         } else if (this.speaker == 26) {
            DrawUtil.drawText(graphics, "小孩", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
         } else if (this.speaker == 24) {
            DrawUtil.drawText(graphics, "寡妇", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
         } else if (this.speaker == 25) {
            DrawUtil.drawText(graphics, "亡命女", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
         } else if (this.speaker == 27) {
            DrawUtil.drawText(graphics, "老者", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
         } else if (this.speaker != 39 && this.speaker != 47 && this.speaker != 48 && this.speaker != 49) {
            if (this.speaker == 37) {
               DrawUtil.drawText(graphics, "金钱豹", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
            } else if (this.speaker != 38 && this.speaker != 46) {
               if (this.speaker == 42) {
                  DrawUtil.drawText(graphics, "王大户", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
               } else if (this.speaker == 43) {
                  DrawUtil.drawText(graphics, "秀才", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
               } else if (this.speaker == 44) {
                  DrawUtil.drawText(graphics, "镖局伙计", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
               } else if (this.speaker == 45) {
                  DrawUtil.drawText(graphics, "小二哥", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
               } else if (this.speaker == 29) {
                  DrawUtil.drawText(graphics, "强化商", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
               } else if (this.speaker != 127) {
                  if (this.speaker != 3 && this.speaker != 4) {
                     DrawUtil.drawText(graphics, this.characterNames[this.speaker - 1], x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                  } else {
                     DrawUtil.drawText(graphics, this.characterNames[this.speaker - 1], 158 + x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
                  }
               }
            } else {
               DrawUtil.drawText(graphics, "客人", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
            }
         } else {
            DrawUtil.drawText(graphics, "镖局伙计", x + 38, y - 21, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
         }

         // Two lines are drawn while one exists after dialogLine; otherwise only the top line is
         // drawn. Example: with 3 lines and dialogLine at 2, 2 < 2 is false, so one line is drawn.
         if (this.dialogLine < this.dialogLines.length - 1) {
            // Each line is drawn twice: first one pixel lower in colour 0, then at its real
            // position in colour 16777215. The lower copy shows beneath the top one. The last
            // argument limits drawing to the characters revealed so far.
            drawColoredText(graphics, this.dialogLines[this.dialogLine], x + 20, y + 10 + 1, 0, 16711680, this.charCounts[0]);
            drawColoredText(graphics, this.dialogLines[this.dialogLine + 1], x + 20, y + 10 + 22 + 1, 0, 16711680, this.charCounts[1]);
            drawColoredText(graphics, this.dialogLines[this.dialogLine], x + 20, y + 10, 16777215, 16711680, this.charCounts[0]);
            drawColoredText(graphics, this.dialogLines[this.dialogLine + 1], x + 20, y + 10 + 22, 16777215, 16711680, this.charCounts[1]);
         } else {
            drawColoredText(graphics, this.dialogLines[this.dialogLine], x + 20, y + 10 + 1, 0, 16711680, this.charCounts[0]);
            drawColoredText(graphics, this.dialogLines[this.dialogLine], x + 20, y + 10, 16777215, 16711680, this.charCounts[0]);
         }

         // Cleared only after a paint that raised no exception; if painting throws, the flag stays
         // as it was.
         inputLocked = false;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
   /**
    * Does the setup for the entered state, then records the id in subState. Code inside the
    * cases still sees the previous state. States without a case, such as 10, only reset blinkTick
    * and record the id.
    */
   public final void setState(int state) {
      blinkTick = 0;
      switch(state) {
         case 11:
            this.actionPending = false;
            inputLocked = false;
            break;
         case 12:
            // State 12 builds a fresh EquipPanel on every entry, but splashImage is loaded only
            // the first time, and states 40 and 42 share it.
            loadFrameImages();
            if (this.iconSheet == null) {
               this.iconSheet = DrawUtil.loadImage("/u_0.png");
            }

            loadTeamImages();
            this.equipPanel = new EquipPanel(this, this.frameImages, this.frameImagesAlt, this.iconSheet);
            break;
         case 13:
            this.scrollY = 0;
            this.choices = null;
            break;
         case 14:
            // hasSavedGame is called for its effect; any return value is not used here.
            hasSavedGame();
            this.resetScroll();
            break;
         case 15:
            this.choices = null;
            this.scrollY = 0;
            break;
         case 17:
            this.choiceCursor = 0;
            // Only choiceKind values 0 and 1 set texts; any other value keeps the previous title and
            // answer.
            if (this.choiceKind == 0) {
               this.choiceTitle = "听听看";
               this.choiceAnswer = "我已经知道了";
            }

            if (this.choiceKind == 1) {
               this.choiceTitle = "雇佣（花费100金币）";
               this.choiceAnswer = "再考虑考虑";
            }
            break;
         case 27:
            this.menuOptions = null;
            // rawText is used once: it is wrapped at width 144 into menuOptions and then cleared.
            // Re-entering without new rawText therefore leaves menuOptions null.
            if (this.rawText != null) {
               this.menuOptions = DrawUtil.splitText(this.rawText, 144);
            }

            this.rawText = null;
            break;
         case 28:
            loadFrameImages();
            this.rewardIndex = 0;
            break;
         case 29:
            this.storyScroll = 0;
            if (this.cachedBackground == null) {
               // The background is chosen by argX only when none is cached: 2 gives cg1, 1 gives
               // cg3, 3 gives cg2, and anything else gives cg0.
               if (this.argX == 2) {
                  this.cachedBackground = DrawUtil.loadImage("/cg/cg1.png");
               } else if (this.argX == 1) {
                  this.cachedBackground = DrawUtil.loadImage("/cg/cg3.png");
               } else if (this.argX == 3) {
                  this.cachedBackground = DrawUtil.loadImage("/cg/cg2.png");
               } else {
                  this.cachedBackground = DrawUtil.loadImage("/cg/cg0.png");
               }
            }

            this.storyLines = null;
            // The story text is reloaded on every entry from the file numbered argX + 1; for
            // example, argX 2 reads story3.say, wrapped at width 220.
            this.storyLines = DrawUtil.splitText(DrawUtil.loadText("/say/story" + (this.argX + 1) + ".say", 0), 220);
            inputLocked = false;
            break;
         case 30:
            loadFrameImages();
            inputLocked = false;
            break;
         case 31:
            inputLocked = false;
            this.rawText = null;
            this.choiceLabels = null;
            // battleTurn must be a valid index into counts2 and limits; the task text is wrapped
            // at width 208.
            this.choiceLabels = DrawUtil.splitText(buildPrompt(battleTurn), 208);
            battleTick = 0;
            if (purchaseFlags[battleTurn] >= purchasePrices[battleTurn]) {
               battleTick = 1;
            }

            this.hasMorePages = false;
            this.pageIndex = 0;
            // Paging is needed when the lines beyond the first do not fit in one page. For
            // example, with itemsPerPage 6, 7 lines give (7-1)/6 = 1, so paging is on, while 6
            // lines give 5/6 = 0, so it is off.
            if ((this.choiceLabels.length - 1) / this.itemsPerPage > 0) {
               this.hasMorePages = true;
            } else {
               this.hasMorePages = false;
            }
            break;
         case 32:
            this.saveStep = 0;
            this.resetScroll();
            break;
         case 40:
            loadFrameImages();
            if (this.iconSheet == null) {
               this.iconSheet = DrawUtil.loadImage("/u_0.png");
            }

            if (this.textBackground == null) {
               this.textBackground = DrawUtil.loadImage("/ui/team2/cdl_sx.png");
            }

            // The shop panel gets the current mapId and the player's shopType; textBackground, like
            // splashImage, is loaded only once.
            this.shopPanel = new ShopPanel(this, this.frameImages, this.iconSheet, this.mapId, player.shopType, this.textBackground);
            break;
         case 42:
            loadFrameImages();
            if (this.iconSheet == null) {
               this.iconSheet = DrawUtil.loadImage("/u_0.png");
            }

            if (this.textBackground == null) {
               this.textBackground = DrawUtil.loadImage("/ui/team2/cdl_sx.png");
            }

            // As the last case, this falls straight through to recording the state.
            this.enhanceScreen = new EnhanceScreen(this, this.frameImages, this.iconSheet, this.textBackground);
      }

      subState = state;
   }
   /**
    * Resets the menu cursor and reloads the team icons; it is shared by states 14 and 32.
    */
   private void resetScroll() {
      this.menuIndex = 0;
      loadFrameImages();
   }

	/*
	 * Runs a MIDP Canvas game loop: each frame updateFrame updates effects and sprites, patrolling
	 * monsters, pending map commands and either a cutscene script or free-roam checks, then the
	 * camera. Input arrives through static key flags that handlers read and clear with clearKeys;
	 * startSwipe also sets those flags itself, so the player moves as if a key were held until
	 * checkSwipeEnd sees the distance covered. Cutscene steps are rows of cartoonFrames chosen by
	 * scriptIndex, and when chained is set each finished step advances scriptIndex. Menu screens are
	 * driven by menuPage, with saveStep as a nested step on the save screen.
	 */
  /**
   * Ends a wait step: past 30 ticks it proceeds on its own, and between 6 and 29 ticks an action
   * press proceeds early; at exactly 30, or during ticks 0 to 5, nothing happens.
   */
  private void processTurn() {
    if(blinkTick > 30) {
      // Without a pending action, the current script row's event is applied before scriptIndex
      // moves on, so applyScriptEvent sees the row just finished.
      if(!this.gateBlocked) {
        this.applyScriptEvent();
        this.releaseTeamImages();
        if(this.chained) {
          ++this.scriptIndex;
        }

        this.setState(11);
      } else {
        this.gateBlocked = false;
        blinkTick = 0;
        this.setState(11);
        // A pending action instead starts a one-step swipe opposite to the facing: facing 2 gives
        // direction 3 (right), facing 0 gives direction 1 (down).
        if(this.player.direction == 2) {
          this.startSwipe(3, 1);
        } else if(this.player.direction == 3) {
          this.startSwipe(2, 1);
        } else if(this.player.direction == 0) {
          this.startSwipe(1, 1);
        } else if(this.player.direction == 1) {
          this.startSwipe(0, 1);
        }
      }
    } else if(blinkTick > 5 && blinkTick < 30 && actionPressed) {
      this.clearKeys();
      if(this.gateBlocked) {
        this.gateBlocked = false;
        blinkTick = 0;
        this.setState(11);
        if(this.player.direction == 2) {
          this.startSwipe(3, 1);
        } else if(this.player.direction == 3) {
          this.startSwipe(2, 1);
        } else if(this.player.direction == 0) {
          this.startSwipe(1, 1);
        } else if(this.player.direction == 1) {
          this.startSwipe(0, 1);
        }
      } else {
        this.applyScriptEvent();
        this.releaseTeamImages();
        if(this.chained) {
          ++this.scriptIndex;
        }

        this.setState(11);
      }
    }

  }
  /**
   * Each check pairs a progress value with cartoonFrames[scriptIndex][1]; only an exact pair
   * applies. For example, progress 5 with value 13 adds 500 gold, and progress 6 with value 14
   * enables slot 4 with count 5.
   */
  private void applyScriptEvent() {
    if(this.progress == 1 && this.cartoonFrames[this.scriptIndex][1] == 176) {
      this.data.inventory.addItem(0, 2);
    }

    // Dropping these images and clearing cartoonLoaded makes the cutscene art be loaded again when
    // next needed.
    if(this.progress == 2 && this.cartoonFrames[this.scriptIndex][1] == 4) {
      this.patternImage = null;
      this.glowImage = null;
      this.cartoonLoaded = false;
    }

    if(this.progress == 5 && this.cartoonFrames[this.scriptIndex][1] == 13) {
      this.data.gold += 500;
    }

    if(this.progress == 6 && this.cartoonFrames[this.scriptIndex][1] == 14) {
      this.data.enableSlot(4);
      this.data.setSlotCount(4, 5);
    }

    if(this.progress == 14 && this.cartoonFrames[this.scriptIndex][1] == 41) {
      this.data.clearSlot(1);
    }

    if(this.progress == 20 && this.cartoonFrames[this.scriptIndex][1] == 64) {
      this.data.enableSlot(2);
      this.data.setSlotCount(2, 25);
    }

    if(this.progress == 24) {
      if(this.cartoonFrames[this.scriptIndex][1] == 81) {
        this.data.clearSlot(4);
      }

      if(this.cartoonFrames[this.scriptIndex][1] == 82) {
        this.data.enableSlot(1);
        this.data.setSlotCount(1, 30);
      }
    }

    // At progress 28, value 104 grants slot 3 with count 40, and value 105 sets the flag of slot
    // 2's position to -1 only when clearSlot(2) finds it.
    if(this.progress == 28) {
      if(this.cartoonFrames[this.scriptIndex][1] == 104) {
        this.data.enableSlot(3);
        this.data.setSlotCount(3, 40);
        if(this.data.getFormationIndex(3) == -1) {
          this.data.formation[this.data.getFormationIndex(2)] = 3;
        }
      }

      if(this.cartoonFrames[this.scriptIndex][1] == 105 && this.data.getFormationIndex(2) != -1) {
        this.data.formation[this.data.getFormationIndex(2)] = -1;
      }
    }

    if(this.progress == 35 && this.cartoonFrames[this.scriptIndex][1] == 119) {
      this.data.clearSlot(2);
    }

    if(this.progress == 38 && this.cartoonFrames[this.scriptIndex][1] == 123) {
      this.data.clearSlot(1);
    }

    if(this.progress == 40 && this.cartoonFrames[this.scriptIndex][1] == 127) {
      this.data.enableSlot(1);
      this.data.setSlotCount(1, 60);
    }

    if(this.progress == 45 && this.cartoonFrames[this.scriptIndex][1] == 147) {
      this.data.enableSlot(2);
      this.data.setSlotCount(2, 60);
    }

  }
  /**
   * Two-entry choice: up and down wrap choiceCursor between 0 and 1. Confirming entry 1 returns to
   * state 11, also incrementing selectedIndex when choiceKind is 0; confirming entry 0 only consumes
   * the keys.
   */
  private void handleChoiceInput() {
    if(upPressed) {
      this.clearKeys();
      --this.choiceCursor;
      if(this.choiceCursor < 0) {
        this.choiceCursor = 1;
      }
    }

    if(downPressed) {
      this.clearKeys();
      ++this.choiceCursor;
      if(this.choiceCursor > 1) {
        this.choiceCursor = 0;
      }
    }

    if(actionPressed || confirmKey) {
      this.clearKeys();
      if(this.choiceCursor == 1) {
        if(this.choiceKind == 0) {
          ++this.selectedIndex;
          this.setState(11);
        }

        if(this.choiceKind == 1) {
          this.setState(11);
        }
      }
    }

  }
  /**
   * Handles whichever sub-screen menuPage selects; every branch returns after acting, so at most
   * one key is handled per call.
   */
  private void handleMainMenuInput() {
    if(this.menuPage == 0) {
      if(upPressed) {
        this.clearKeys();
        --this.menuIndex;
        if(this.menuIndex < 0) {
          // The cursor wraps at both ends using the length of GameStrings.textGroupSix in either
          // layout.
          this.menuIndex = GameStrings.textGroupSix.length - 1;
        }
      }

      if(downPressed) {
        this.clearKeys();
        ++this.menuIndex;
        if(this.menuIndex > GameStrings.textGroupSix.length - 1) {
          this.menuIndex = 0;
        }
      }

      if(backPressed) {
        this.clearKeys();
        this.releaseTeamImages();
        this.setState(11);
      }

      if(confirmKey || actionPressed) {
        this.clearKeys();
        // With costCheck, seven entries map to save, load, three battleTurn values, the musicOn
        // toggle and quit; every case returns, so the later switch runs only without costCheck.
        if(costCheck) {
          switch(this.menuIndex) {
          case 0:
            this.menuPage = 2;
            return;
          case 1:
            this.menuPage = 3;
            return;
          case 2:
            // When counts2[2] has reached limits[2], battleTurn 4 is used in place of 2 before
            // entering state 31.
            if(purchaseFlags[2] >= purchasePrices[2]) {
              battleTurn = 4;
              this.setState(31);
              return;
            }

            battleTurn = 2;
            this.setState(31);
            return;
          case 3:
            battleTurn = 3;
            this.setState(31);
            return;
          case 4:
            this.closeIndex = 14;
            battleTurn = 5;
            this.setState(31);
            return;
          case 5:
            if(this.musicOn) {
              this.musicOn = false;
            } else {
              this.musicOn = true;
            }

            this.menuPage = 1;
            return;
          // Quitting drops the text arrays and player, zeroes the sprite and effect counts and
          // releases images before setScreen(2).
          case 6:
            this.labels = null;
            this.textLines = null;
            this.hintTexts = null;
            this.storyLines = null;
            this.player = null;
            this.spriteCount = 0;
            effectCount = 0;
            this.releaseResources();
            clearImageCache();
            this.setScreen(2);
            return;
          default:
            return;
          }
        }

        switch(this.menuIndex) {
        case 0:
          if(costCheck) {
            if(purchaseFlags[6] >= purchasePrices[6]) {
              this.menuPage = 2;
              return;
            }

            battleTurn = 6;
            this.setState(31);
            return;
          }

          this.menuPage = 2;
          return;
        case 1:
          this.menuPage = 3;
          return;
        case 2:
          if(this.musicOn) {
            this.musicOn = false;
          } else {
            this.musicOn = true;
          }

          this.menuPage = 1;
          return;
        case 3:
          this.labels = null;
          this.textLines = null;
          this.hintTexts = null;
          this.storyLines = null;
          this.player = null;
          this.spriteCount = 0;
          effectCount = 0;
          this.releaseResources();
          clearImageCache();
          this.setScreen(2);
          return;
        default:
          return;
        }
      }
    } else if(this.menuPage == 1) {
      if(actionPressed | confirmKey) {
        this.clearKeys();
        this.menuPage = 0;
        return;
      }
    } else if(this.menuPage == 2) {
      // Only confirmKey saves here; actionPressed is ignored until the result step.
      if(this.saveStep == 0) {
        if(confirmKey) {
          this.clearKeys();
          this.saveGame();
          this.saveStep = 1;
          return;
        }

        if(backPressed) {
          this.clearKeys();
          this.saveStep = 2;
          return;
        }
      } else if(this.saveStep == 1) {
        if(confirmKey || actionPressed) {
          this.clearKeys();
          this.saveStep = 0;
          this.menuPage = 0;
          return;
        }
      } else if(this.saveStep == 2 && (confirmKey || actionPressed)) {
        this.clearKeys();
        this.saveStep = 0;
        this.menuPage = 0;
        return;
      }
    } else if(this.menuPage == 3) {
      // With hasSave, confirming reinitialises the game, loads the saved state and roles, clears
      // the current map data and opens screen 7; without it, screen 4 is shown until back is
      // pressed.
      if(confirmKey) {
        this.clearKeys();
        if(this.hasSave) {
          this.initGame();
          this.loadState();
          this.loadRoles();
          this.labels = null;
          this.textLines = null;
          this.hintTexts = null;
          this.storyLines = null;
          this.player = null;
          this.spriteCount = 0;
          effectCount = 0;
          this.releaseResources();
          clearImageCache();
          this.menuPage = 0;
          this.setScreen(7);
          return;
        }

        this.menuPage = 4;
        return;
      }

      if(backPressed) {
        this.clearKeys();
        this.menuPage = 0;
        return;
      }
    } else if(this.menuPage == 4 && backPressed) {
      this.clearKeys();
      this.menuPage = 0;
    }

  }
  public final void hideNotify() {
  }
  public final void showNotify() {
  }
  // A command is a two-letter opcode followed by its packed numeric argument.
  private void runCommand() {
    // Example: "go0312" parses to 312 and calls resetLevel(3, 12); "to10203" parses to 10203 and
    // calls teleportPlayer(1, 2, 3).
    String prefix = this.triggerCommands[this.triggerIndex].substring(0, 2);
    // A non-numeric suffix throws NumberFormatException, which the catch in updateFrame absorbs,
    // ending that frame.
    int parseInt = Integer.parseInt(this.triggerCommands[this.triggerIndex].substring(2));
    if(prefix.equals("go")) {
      this.resetLevel(parseInt / 100, parseInt % 100);
      // Only "go" and "to" clear onTrigger; any other prefix leaves it set, so the same entry
      // is parsed again next frame.
      this.onTrigger = false;
    }

    if(prefix.equals("to")) {
      this.teleportPlayer(parseInt / 10000, parseInt % 10000 / 100, parseInt % 100);
      this.onTrigger = false;
    }

    prefix.equals("mm");
  }
  /**
   * Only the first effectCount slots are visited; null or inactive entries are skipped.
   */
  private void updateEffects() {
    for(int i = 0; i < effectCount; ++i) {
      if(this.effects[i] != null && this.effects[i].visible) {
        this.effects[i].update();
      }
    }

  }
  /**
   * Frame order matters: effects and sprites move first, then commands, then the script or
   * free-roam checks, and the camera and wait last, so the camera follows positions already
   * updated this frame.
   */
  private void updateFrame() {
    try {
      this.updateEffects();

      for(int i = 0; i < this.spriteCount; ++i) {
        if(this.sprites[i].visible) {
          if(!this.sprites[i].animating) {
            this.sprites[i].update();
          }

          if(this.sprites[i].moving) {
            if(!this.altMove) {
              this.stepSpriteSlow(this.sprites[i]);
            } else {
              this.stepSpriteFast(this.sprites[i]);
            }
          }

          // During a cutscene, slot 0 is excluded from the distance updates; other slots always
          // run them.
          if(i != 0 || !this.flying) {
            this.updateSpriteDistances(this.player);
          }

          if(this.sprites[i].type != 0) {
            if(i != 0) {
              this.updateActiveSpriteDistances(this.sprites[i]);
            } else if(!this.flying) {
              this.updateActiveSpriteDistances(this.sprites[i]);
            }
          }

          this.releaseTarget(this.sprites[i]);
        }

        // A type-40 sprite is updated even when inactive, because updateMonster counts down its
        // respawn then.
        if(this.sprites[i].type == 40) {
          if(this.battleStarting) {
            return;
          }

          this.updateMonster(this.sprites[i]);
        }

        if(this.sprites[i].type == 26) {
          this.bobSprite(i);
        }
      }

      // Map commands wait until any swipe has finished.
      if(this.onTrigger && !this.swiping) {
        this.runCommand();
      }

      // In script mode, hero movement comes only from the flags that startSwipe sets.
      if(this.chained) {
        this.applyHeroInput();
        this.runScript();
      } else {
        this.checkMonsterTriggers();
        if(this.player != null) {
          this.updateHero();
          this.checkSpriteInteraction();
          this.checkSpriteBlock();
        }
      }

      this.drawMap();
      this.updateWait();
    } catch (Exception e) {
      Exception err = e;
      e.printStackTrace();
    }

  }
  /**
   * Ping-pong motion: phase 0 moves 2 px left per frame until bobOffset exceeds 30 (16 frames from
   * 0 reach 32), then phase 1 moves back right until bobOffset drops below 0, swapping animation 0
   * and 1 at each turn.
   */
  private void bobSprite(int i) {
    switch(this.bobPhase) {
    case 0:
      this.bobOffset += 2;
      this.sprites[i].x -= 2;
      this.sprites[i].setAction(0);
      if(this.bobOffset > 30) {
        this.sprites[i].setAction(1);
        this.bobPhase = 1;
      }

      return;
    case 1:
      this.bobOffset -= 2;
      this.sprites[i].x += 2;
      this.sprites[i].setAction(1);
      if(this.bobOffset < 0) {
        this.sprites[i].setAction(0);
        this.bobPhase = 0;
        return;
      }
    default:
    }
  }
  /**
   * Once the unit's effect has finished, this frees the unit from animating and advances the
   * script once if the unit was counted for it.
   */
  private void releaseTarget(Unit unit) {
    if(unit.effect != null && unit.effect.finished) {
      unit.animating = false;
      if(unit.countPending && this.chained) {
        ++this.scriptIndex;
        unit.countPending = false;
      }

      unit.effect = null;
    }

  }
  /**
   * Type-40 monster: it chases within range, patrols near home otherwise and respawns after being
   * triggered. Reaching the player records the pair (id, state), deactivates the monster, sets
   * battleStarting and backToMap, and copies the player position.
   */
  private void updateMonster(Unit unit) {
    int distance = this.distanceSquared(unit);
    if(unit.type == 40) {
      if(unit.visible) {
        if(unit.collides(this.player.x - (this.player.width >> 1), this.player.y - (this.player.height >> 1), this.player, 0) && !this.flying) {
          this.addPair(unit.index, unit.state);
          unit.visible = false;
          this.battleStarting = true;
          this.backToMap = true;
          if(unit.action == 1) {
            facingLeft = true;
          } else {
            facingLeft = false;
          }

          this.copyPlayerPosition();
          return;
        }

        // 2500 is 50 squared, so the chase at speed 5 starts within 50 units by distanceSquared;
        // patrol uses speed 2.
        if(distance < 2500 && !this.flying) {
          unit.speedX = 5;
          unit.speedY = 5;
          unit.moveToward(this.player);
          if(this.isAreaFree(unit)) {
            unit.stop();
          }
        } else {
          unit.speedX = 2;
          unit.speedY = 2;
          // Behavior 1 patrols with facings 2 and 3 and behavior 2 with facings 0 and 1, reset
          // when blinkTick is 1; when isAreaFree reports false the facing flips, otherwise the
          // unit stops.
          if(unit.behavior == 1) {
            if(blinkTick == 1) {
              unit.direction = 2;
            }

            if(this.isAreaFree(unit)) {
              unit.stop();
            } else if(unit.direction == 2) {
              unit.direction = 3;
            } else if(unit.direction == 3) {
              unit.direction = 2;
            }
          } else if(unit.behavior == 2) {
            if(blinkTick == 1) {
              unit.direction = 0;
            }

            if(this.isAreaFree(unit)) {
              unit.stop();
            } else if(unit.direction == 0) {
              unit.direction = 1;
            } else if(unit.direction == 1) {
              unit.direction = 0;
            }
          }

          // Leash: beyond 30 px from homeX or homeY the facing is forced back toward home; the y
          // checks run last, so they win over the x checks.
          if(unit.x > unit.homeX + 30) {
            unit.direction = 2;
          }

          if(unit.x < unit.homeX - 30) {
            unit.direction = 3;
          }

          if(unit.y > unit.homeY + 30) {
            unit.direction = 0;
          }

          if(unit.y < unit.homeY - 30) {
            unit.direction = 1;
          }
        }
      } else {
        // While inactive, unit.state counts frames and is mirrored into the pair; after 500 frames
        // the monster returns home, reactivates and its pair is removed.
        ++unit.state;
        this.setPairValue(unit.index, unit.state);
        if(unit.state > 500) {
          unit.state = 0;
          unit.visible = true;
          unit.x = unit.homeX;
          unit.y = unit.homeY;
          this.removePair(unit.index);
        }
      }
    }

  }
  /**
   * Clears the swipe fields only; unlike checkSwipeEnd it leaves inputLocked and the key flags
   * untouched.
   */
  private void resetSwipe() {
    this.swiping = false;
    this.swipeStartX = 0;
    this.swipeStartY = 0;
    this.swipeSteps = 0;
  }
  /**
   * Starts a swipe by recording the start position and setting the matching key flag, so
   * applyHeroInput moves the player as if held. Example: steps 1, speedX 4, start x 100, right: it
   * ends once x reaches 104.
   */
  private void startSwipe(int direction, int steps) {
    this.swipeStartX = this.player.x;
    this.swipeStartY = this.player.y;
    this.swipeSteps = steps;
    inputLocked = true;
    this.swiping = true;
    if(direction == 0) {
      upPressed = true;
    }

    if(direction == 1) {
      downPressed = true;
    }

    if(direction == 2) {
      leftPressed = true;
    }

    if(direction == 3) {
      rightPressed = true;
    }

  }
  /**
   * The axis comes from the player's current facing, not from the swipe direction: facings 0 and 1
   * measure y from swipeStartY, facings 2 and 3 measure x from swipeStartX, each against swipeSteps
   * times the speed.
   */
  private void checkSwipeEnd() {
    if(this.swiping) {
      if(this.player.direction == 0 && Math.abs(this.player.y - this.swipeStartY) >= this.swipeSteps * this.player.speedY) {
        this.swiping = false;
        inputLocked = false;
        this.swipeStartX = 0;
        this.swipeStartY = 0;
        this.swipeSteps = 0;
        this.clearKeys();
      }

      if(this.player.direction == 1 && Math.abs(this.player.y - this.swipeStartY) >= this.swipeSteps * this.player.speedY) {
        this.swiping = false;
        inputLocked = false;
        this.swipeStartX = 0;
        this.swipeStartY = 0;
        this.swipeSteps = 0;
        this.clearKeys();
      }

      if(this.player.direction == 2 && Math.abs(this.player.x - this.swipeStartX) >= this.swipeSteps * this.player.speedX) {
        this.swiping = false;
        inputLocked = false;
        this.swipeStartX = 0;
        this.swipeStartY = 0;
        this.swipeSteps = 0;
        this.clearKeys();
      }

      if(this.player.direction == 3 && Math.abs(this.player.x - this.swipeStartX) >= this.swipeSteps * this.player.speedX) {
        this.swiping = false;
        inputLocked = false;
        this.swipeStartX = 0;
        this.swipeStartY = 0;
        this.swipeSteps = 0;
        this.clearKeys();
      }
    }

  }
  private void clearMoveFlags() {
    this.altAnim = false;
    this.altMove = false;
  }
  /**
   * Starts a scripted move for each idle sprite of this type. Each tile is 16 px, so 3 tiles set
   * moveDistance 48, which takes 12 slow steps of 4 px or 8 fast steps of 6 px. scriptIndex
   * advances once per matching sprite, so two matches advance it twice.
   */
  private void activateSprites(int type, int direction, int tiles, boolean silent) {
    this.altAnim = false;
    this.altMove = false;
    this.flying = false;

    for(int i = 0; i < this.spriteCount; ++i) {
      if(this.sprites[i] != null && this.sprites[i].type == type && !this.sprites[i].moving) {
        this.sprites[i].origX = this.sprites[i].x;
        this.sprites[i].origY = this.sprites[i].y;
        this.sprites[i].silent = silent;
        inputLocked = true;
        if(!silent) {
          this.jumpToActor(type);
        }

        this.sprites[i].moveDir = direction;
        this.sprites[i].moveDistance = tiles * 16;
        this.sprites[i].moving = true;
        if(this.chained) {
          ++this.scriptIndex;
        }
      }
    }

  }
  private void dispatchMove(Unit unit, int direction) {
    this.moveSpriteCamera(unit, direction);
  }
  /**
   * Moves every sprite of the type; scriptIndex advances once even when nothing matched.
   */
  private void placeSpritesOfType(int type, int x, int y) {
    for(int i = 0; i < this.spriteCount; ++i) {
      if(this.sprites[i].type == type) {
        this.sprites[i].x = x;
        this.sprites[i].y = y;
      }
    }

    if(this.chained) {
      ++this.scriptIndex;
    }

  }
  /**
   * Mode 0 activates and mode 1 deactivates; any other mode changes nothing, but scriptIndex still
   * advances once.
   */
  private void setSpritesActive(int type, int mode) {
    for(int i = 0; i < this.spriteCount; ++i) {
      if(this.sprites[i].type == type) {
        if(mode == 0) {
          this.sprites[i].visible = true;
        }

        if(mode == 1) {
          this.sprites[i].visible = false;
        }
      }
    }

    if(this.chained) {
      ++this.scriptIndex;
    }

  }
  /**
   * Moves 6 px per frame and always drags the camera with the player, whatever silent says. It
   * stops on the first frame at or past moveDistance, so a 16 px move ends at 18 px.
   */
  private void stepSpriteFast(Unit unit) {
    if(unit.moveDir == 0) {
      if(Math.abs(unit.y - unit.origY) >= unit.moveDistance) {
        unit.moving = false;
        inputLocked = false;
        unit.origX = 0;
        unit.origY = 0;
        unit.moveDistance = 0;
      } else {
        unit.y -= 6;
        this.dispatchMove(this.player, 0);
      }
    }

    if(unit.moveDir == 1) {
      if(Math.abs(unit.y - unit.origY) >= unit.moveDistance) {
        unit.moving = false;
        inputLocked = false;
        unit.origX = 0;
        unit.origY = 0;
        unit.moveDistance = 0;
      } else {
        unit.y += 6;
        this.dispatchMove(this.player, 1);
      }
    }

    if(unit.moveDir == 2) {
      if(Math.abs(unit.x - unit.origX) >= unit.moveDistance) {
        unit.moving = false;
        inputLocked = false;
        unit.origX = 0;
        unit.origY = 0;
        unit.moveDistance = 0;
      } else {
        unit.x -= 6;
        this.dispatchMove(this.player, 2);
      }
    }

    if(unit.moveDir == 3) {
      if(Math.abs(unit.x - unit.origX) >= unit.moveDistance) {
        unit.moving = false;
        inputLocked = false;
        unit.origX = 0;
        unit.origY = 0;
        unit.moveDistance = 0;
      } else {
        unit.x += 6;
        this.dispatchMove(this.player, 3);
      }
    }

  }
  /**
   * Moves 4 px per frame with walking or alternate animations, moving the camera only for
   * non-silent sprites; on arrival it resets the move fields and sets the idle or alternate pose
   * for the direction.
   */
  private void stepSpriteSlow(Unit unit) {
    if(unit.moveDir == 0) {
      if(Math.abs(unit.y - unit.origY) >= unit.moveDistance) {
        unit.moving = false;
        inputLocked = false;
        unit.origX = 0;
        unit.origY = 0;
        unit.moveDistance = 0;
        if(!this.altAnim) {
          unit.setAction(Unit.idleUp);
        } else {
          unit.setAction(Unit.altUp);
        }
      } else {
        unit.y -= 4;
        if(!this.altAnim) {
          unit.setAction(Unit.walkUp);
        } else {
          unit.setAction(Unit.altUp);
        }

        if(!unit.silent) {
          this.dispatchMove(this.player, 0);
        }
      }
    }

    if(unit.moveDir == 1) {
      if(Math.abs(unit.y - unit.origY) >= unit.moveDistance) {
        unit.moving = false;
        inputLocked = false;
        unit.origX = 0;
        unit.origY = 0;
        unit.moveDistance = 0;
        if(!this.altAnim) {
          unit.setAction(Unit.idleDown);
        } else {
          unit.setAction(Unit.altDown);
        }
      } else {
        unit.y += 4;
        if(!this.altAnim) {
          unit.setAction(Unit.walkDown);
        } else {
          unit.setAction(Unit.altDown);
        }

        if(!unit.silent) {
          this.dispatchMove(this.player, 1);
        }
      }
    }

    if(unit.moveDir == 2) {
      if(Math.abs(unit.x - unit.origX) >= unit.moveDistance) {
        unit.moving = false;
        inputLocked = false;
        unit.origX = 0;
        unit.origY = 0;
        unit.moveDistance = 0;
        if(!this.altAnim) {
          unit.setAction(Unit.idleLeft);
        } else {
          unit.setAction(Unit.altLeft);
        }
      } else {
        unit.x -= 4;
        if(!this.altAnim) {
          unit.setAction(Unit.walkLeft);
        } else {
          unit.setAction(Unit.altLeft);
        }

        if(!unit.silent) {
          this.dispatchMove(this.player, 2);
        }
      }
    }

    if(unit.moveDir == 3) {
      if(Math.abs(unit.x - unit.origX) >= unit.moveDistance) {
        unit.moving = false;
        inputLocked = false;
        unit.origX = 0;
        unit.origY = 0;
        unit.moveDistance = 0;
        if(!this.altAnim) {
          unit.setAction(Unit.idleRight);
          return;
        }

        unit.setAction(Unit.altRight);
        return;
      }

      unit.x += 4;
      if(!this.altAnim) {
        unit.setAction(Unit.walkRight);
      } else {
        unit.setAction(Unit.altRight);
      }

      if(!unit.silent) {
        this.dispatchMove(this.player, 3);
      }
    }

  }
  /**
   * Only the first held flag counts, in the order up, down, left, right, so diagonal input moves
   * vertically.
   */
  private void applyHeroInput() {
    if(upPressed) {
      this.player.direction = 0;
      this.followPlayer(0);
    } else if(downPressed) {
      this.player.direction = 1;
      this.followPlayer(1);
    } else if(leftPressed) {
      this.player.direction = 2;
      this.followPlayer(2);
    } else if(rightPressed) {
      this.player.direction = 3;
      this.followPlayer(3);
    }

  }
  /**
   * Turns a walking animation into the idle pose of the same direction; any other state is left as
   * it is.
   */
  private static void resetSpriteAnim(Unit unit) {
    if(unit.action == Unit.walkDown) {
      unit.setAction(Unit.idleDown);
    }

    if(unit.action == Unit.walkUp) {
      unit.setAction(Unit.idleUp);
    }

    if(unit.action == Unit.walkLeft) {
      unit.setAction(Unit.idleLeft);
    }

    if(unit.action == Unit.walkRight) {
      unit.setAction(Unit.idleRight);
    }

  }
  /**
   * Moves along x until it equals player.trailX[index], then along y, using the player's speeds.
   * Example: at (10, 5) with target (30, 5) it walks right (direction 3). When both match, walking
   * poses switch to idle as in resetSpriteAnim.
   */
  private void moveTowardTarget(Unit unit, int index) {
    if(unit.x > this.player.trailX[index]) {
      unit.setMovement(2, this.player.speedX, this.player.speedY);
      unit.setAction(Unit.walkLeft);
      if(unit.x <= this.player.trailX[index]) {
        unit.x = this.player.trailX[index];
      }
    } else if(unit.x < this.player.trailX[index]) {
      unit.setMovement(3, this.player.speedX, this.player.speedY);
      unit.setAction(Unit.walkRight);
      if(unit.x >= this.player.trailX[index]) {
        unit.x = this.player.trailX[index];
      }
    } else if(unit.y > this.player.trailY[index]) {
      unit.setMovement(0, this.player.speedX, this.player.speedY);
      unit.setAction(Unit.walkUp);
      if(unit.y <= this.player.trailY[index]) {
        unit.y = this.player.trailY[index];
      }
    } else if(unit.y < this.player.trailY[index]) {
      unit.setMovement(1, this.player.speedX, this.player.speedY);
      unit.setAction(Unit.walkDown);
      if(unit.y >= this.player.trailY[index]) {
        unit.y = this.player.trailY[index];
      }
    } else {
      if(unit.action == Unit.walkDown) {
        unit.setAction(Unit.idleDown);
      }

      if(unit.action == Unit.walkUp) {
        unit.setAction(Unit.idleUp);
      }

      if(unit.action == Unit.walkLeft) {
        unit.setAction(Unit.idleLeft);
      }

      if(unit.action == Unit.walkRight) {
        unit.setAction(Unit.idleRight);
      }
    }

  }

	/*
	 * Runs the overworld part of a small-screen role-playing game: it loads a map and its scene
	 * script, places the party, scene sprites, objects and NPCs, and turns the current key flags into
	 * hero movement, flight, dialogue, quests and battles each update. Static key flags are set
	 * outside this code and read by updateHero; the menu and action keys are consumed through
	 * clearKeys, while the direction keys stay set so holding one keeps moving the hero. Two parallel
	 * Vectors, sceneNames and sceneEntries, carry the parsed scene script from loading into
	 * placeObjects. The hero's recent positions live in its trail arrays, which walking appends to
	 * through shiftHistory and trailSteps, and which loading and landing refill with the hero's own
	 * position. Flying and the second battle type can be gated behind the purchase counters in
	 * purchased and required, sending the game to state 31 with chargeItem naming which one is
	 * missing.
	 * The canvas also implements Runnable, and the thread field holds the worker that drives it, but
	 * no loop body appears in this class. State changes go through setState and setScreen with plain
	 * integer codes, so a maintainer must keep those codes in step with whatever handles them.
	 */
    // Copies trail entries forward up to the current step count; the count restarts after the last slot.
    private void shiftHistory() {
        // The guarded copies run in ascending slot order, each one reading the slot the previous
        // step has just written, and a higher slot is touched only when trailSteps is at least
        // that slot number.
        if (this.trailSteps >= 1) {
            this.player.trailX[1] = this.player.trailX[0];
            this.player.trailY[1] = this.player.trailY[0];
        }
        if (this.trailSteps >= 2) {
            this.player.trailX[2] = this.player.trailX[1];
            this.player.trailY[2] = this.player.trailY[1];
        }
        if (this.trailSteps >= 3) {
            this.player.trailX[3] = this.player.trailX[2];
            this.player.trailY[3] = this.player.trailY[2];
        }
        if (this.trailSteps >= 4) {
            this.player.trailX[4] = this.player.trailX[3];
            this.player.trailY[4] = this.player.trailY[3];
        }
        if (this.trailSteps >= 5) {
            this.player.trailX[5] = this.player.trailX[4];
            this.player.trailY[5] = this.player.trailY[4];
        }
        if (this.trailSteps >= 6) {
            this.player.trailX[6] = this.player.trailX[5];
            this.player.trailY[6] = this.player.trailY[5];
        }
        if (this.trailSteps >= 7) {
            this.player.trailX[7] = this.player.trailX[6];
            this.player.trailY[7] = this.player.trailY[6];
        }
        if (this.trailSteps >= 8) {
            this.player.trailX[8] = this.player.trailX[7];
            this.player.trailY[8] = this.player.trailY[7];
        }
        if (this.trailSteps >= 9) {
            this.player.trailX[9] = this.player.trailX[8];
            this.player.trailY[9] = this.player.trailY[8];
        }
        if (this.trailSteps >= 10) {
            this.player.trailX[10] = this.player.trailX[9];
            this.player.trailY[10] = this.player.trailY[9];
        }
        if (this.trailSteps >= 11) {
            this.player.trailX[11] = this.player.trailX[10];
            this.player.trailY[11] = this.player.trailY[10];
            // Only the step for slot 11 resets the count, so the next walking step starts again
            // with trailSteps at 1 after the caller increments it.
            this.trailSteps = 0;
        }
    }
    // Reacts to the current key flags: menus, walking or flying, and talking to whatever the hero faces.
    private void updateHero() {
        // actors[0] is aligned with the hero before any checks, so swipe and trigger tests see the
        // current position.
        this.sprites[0].x = this.player.x;
        this.sprites[0].y = this.player.y;
        this.checkSwipeEnd();
        this.onTrigger = false;
        this.triggerIndex = -1;
        // Converts pixel position to a row-major tile index; with y=40, x=50, 16-pixel tiles and
        // 20 columns this gives 40/16*20 + 50/16 = 2*20 + 3 = 43.
        this.heroTile = this.player.y / this.tileHeight * this.mapCols + this.player.x / this.tileWidth;
        // lastTile is cleared before the test, so the inequality below fails only when heroTile is
        // itself 0.
        this.lastTile = 0;
        int trigger;
        // A trigger is looked up only when the map has triggers; when one is found, onTrigger and
        // triggerIndex are left set for the rest of this update.
        if (this.hasTriggers && (trigger = indexOfId(this.heroTile)) != -1 && this.lastTile != this.heroTile) {
            this.lastTile = this.heroTile;
            this.onTrigger = true;
            this.triggerIndex = trigger;
        }
        this.heroAction = this.sprites[0].action;
        // Menu-type keys are cleared as soon as they are consumed, so one press acts only once.
        if (confirmKey) {
            clearKeys();
            this.setState(14);
        } else if (backPressed) {
            clearKeys();
            this.setState(12);
        } else if (starPressed) {
            clearKeys();
        } else if (poundPressed) {
            clearKeys();
        } else if (num0Pressed) {
            clearKeys();
        } else if (num1Pressed) {
            clearKeys();
        } else if (num3Pressed) {
            clearKeys();
        } else if (num7Pressed) {
            clearKeys();
            // The help dialogue is chosen by progress, so its text follows story progress.
            loadDialogue(127, this.progress, 0);
        } else if (num9Pressed) {
            clearKeys();
            if (costCheck) {
                if (this.progress > 5) {
                    if (purchaseFlags[0] >= purchasePrices[0]) {
                        // Landing needs canHeroMove; before the flag drops, every trail slot and
                        // every present follower is moved onto the hero, so the party regroups at
                        // the landing spot.
                        if (this.flying && this.canHeroMove()) {
                            for (int i = 0; i < this.player.trailX.length; ++i) {
                                this.player.trailX[i] = this.player.x;
                                this.player.trailY[i] = this.player.y;
                            }
                            for (int i = 1; i < this.data.memberIds.length; ++i) {
                                if (this.data.memberIds[i] != 0) {
                                    this.sprites[i].x = this.player.x;
                                    this.sprites[i].y = this.player.y;
                                }
                            }
                            // Action direction+4 is the standing pose for that facing, and
                            // direction+8 is the flying pose used on take-off.
                            this.sprites[0].setAction(this.player.direction + 4);
                            this.flying = false;
                            return;
                        }
                        // Take-off needs no movement check; if the hero is flying but cannot move
                        // here, neither branch runs and the hero stays airborne.
                        if (!this.flying) {
                            this.sprites[0].setAction(this.player.direction + 8);
                            this.flying = true;
                            return;
                        }
                    } else {
                        // chargeItem 0 marks the flight purchase as the missing one for state 31.
                        battleTurn = 0;
                        this.setState(31);
                    }
                }
            } else if (this.progress > 5) {
                if (this.flying && this.canHeroMove()) {
                    for (int i = 0; i < this.player.trailX.length; ++i) {
                        this.player.trailX[i] = this.player.x;
                        this.player.trailY[i] = this.player.y;
                    }
                    for (int i = 1; i < this.data.memberIds.length; ++i) {
                        if (this.data.memberIds[i] != 0) {
                            this.sprites[i].x = this.player.x;
                            this.sprites[i].y = this.player.y;
                        }
                    }
                    this.sprites[0].setAction(this.player.direction + 4);
                    this.flying = false;
                    return;
                }
                if (!this.flying) {
                    this.sprites[0].setAction(this.player.direction + 8);
                    this.flying = true;
                    return;
                }
            }
        } else if (upPressed) {
            // Direction codes are 0 up, 1 down, 2 left and 3 right, matching the indices passed to
            // followPlayer.
            this.player.direction = 0;
            if (!this.flying) {
                this.sprites[0].setAction(Unit.walkUp);
                // Followers are stepped before the hero moves, so they act on the trail as it
                // stood before this step.
                for (int i = 1; i < this.data.memberIds.length; ++i) {
                    if (this.data.memberIds[i] != 0) {
                        this.moveTowardTarget(this.sprites[i], this.followIndices[i - 1]);
                    }
                }
                // Only a step that canHeroMove allows records a trail entry: older entries go
                // through shiftHistory, the new position goes into slot 0, and the step count is
                // increased.
                if (this.canHeroMove()) {
                    this.player.speedX = 4;
                    this.player.speedY = 4;
                    this.followPlayer(0);
                    this.shiftHistory();
                    this.player.trailX[0] = this.player.x;
                    this.player.trailY[0] = this.player.y;
                    ++this.trailSteps;
                }
            } else {
                this.sprites[0].setAction(Unit.altUp);
                // In flight only the map bounds are checked, not canHeroMove, and the speed
                // doubles to 8 with no trail update.
                if (this.isNextInBounds()) {
                    this.player.speedX = 8;
                    this.player.speedY = 8;
                    this.followPlayer(0);
                }
            }
        } else if (downPressed) {
            this.player.direction = 1;
            if (!this.flying) {
                this.sprites[0].setAction(Unit.walkDown);
                for (int i = 1; i < this.data.memberIds.length; ++i) {
                    if (this.data.memberIds[i] != 0) {
                        this.moveTowardTarget(this.sprites[i], this.followIndices[i - 1]);
                    }
                }
                if (this.canHeroMove()) {
                    this.player.speedX = 4;
                    this.player.speedY = 4;
                    this.followPlayer(1);
                    this.shiftHistory();
                    this.player.trailX[0] = this.player.x;
                    this.player.trailY[0] = this.player.y;
                    ++this.trailSteps;
                }
            } else {
                this.sprites[0].setAction(Unit.altDown);
                if (this.isNextInBounds()) {
                    this.player.speedX = 8;
                    this.player.speedY = 8;
                    this.followPlayer(1);
                }
            }
        } else if (leftPressed) {
            this.player.direction = 2;
            if (!this.flying) {
                this.sprites[0].setAction(Unit.walkLeft);
                for (int i = 1; i < this.data.memberIds.length; ++i) {
                    if (this.data.memberIds[i] != 0) {
                        this.moveTowardTarget(this.sprites[i], this.followIndices[i - 1]);
                    }
                }
                if (this.canHeroMove()) {
                    this.player.speedX = 4;
                    this.player.speedY = 4;
                    this.followPlayer(2);
                    this.shiftHistory();
                    this.player.trailX[0] = this.player.x;
                    this.player.trailY[0] = this.player.y;
                    ++this.trailSteps;
                }
            } else {
                this.sprites[0].setAction(Unit.altLeft);
                if (this.isNextInBounds()) {
                    this.player.speedX = 8;
                    this.player.speedY = 8;
                    this.followPlayer(2);
                }
            }
        } else if (rightPressed) {
            this.player.direction = 3;
            if (!this.flying) {
                this.sprites[0].setAction(Unit.walkRight);
                for (int i = 1; i < this.data.memberIds.length; ++i) {
                    if (this.data.memberIds[i] != 0) {
                        this.moveTowardTarget(this.sprites[i], this.followIndices[i - 1]);
                    }
                }
                if (this.canHeroMove()) {
                    this.player.speedX = 4;
                    this.player.speedY = 4;
                    this.followPlayer(3);
                    this.shiftHistory();
                    this.player.trailX[0] = this.player.x;
                    this.player.trailY[0] = this.player.y;
                    ++this.trailSteps;
                }
            } else {
                this.sprites[0].setAction(Unit.altRight);
                if (this.isNextInBounds()) {
                    this.player.speedX = 8;
                    this.player.speedY = 8;
                    this.followPlayer(3);
                }
            }
        } else if (actionPressed) {
            // The action key is cleared first, so one press opens at most one dialogue or event.
            clearKeys();
            // Nothing happens unless the hero is facing a target; the dialogue group is chosen by
            // targetKind and the entry within it by targetId.
            if (this.player.interacting) {
                if (this.player.targetKind == 28) {
                    this.loadDialogue(28, this.player.targetId, 0);
                } else if (this.player.targetKind == 29) {
                    this.loadDialogue(29, 6, 0);
                } else if (this.player.targetKind == 6) {
                    this.loadDialogue(6, this.player.targetId, 0);
                } else if (this.player.targetKind == 7) {
                    this.loadDialogue(7, this.player.targetId, 0);
                } else if (this.player.targetKind == 8) {
                    this.loadDialogue(8, this.player.targetId, 0);
                } else if (this.player.targetKind == 9) {
                    this.loadDialogue(9, this.player.targetId, 0);
                } else if (this.player.targetKind == 10) {
                    this.loadDialogue(10, this.player.targetId, 0);
                } else if (this.player.targetKind == 11) {
                    this.loadDialogue(11, this.player.targetId, 0);
                } else if (this.player.targetKind == 12) {
                    this.loadDialogue(12, this.player.targetId, 0);
                } else if (this.player.targetKind == 13) {
                    this.loadDialogue(13, this.player.targetId, 0);
                } else if (this.player.targetKind == 14) {
                    this.loadDialogue(14, this.player.targetId, 0);
                } else if (this.player.targetKind == 15) {
                    this.loadDialogue(15, this.player.targetId, 0);
                } else if (this.player.targetKind == 16) {
                    this.loadDialogue(16, this.player.targetId, 0);
                } else if (this.player.targetKind == 17) {
                    this.loadDialogue(17, this.player.targetId, 0);
                } else if (this.player.targetKind == 18) {
                    this.loadDialogue(18, this.player.targetId, 0);
                } else if (this.player.targetKind == 19) {
                    this.loadDialogue(19, this.player.targetId, 0);
                } else if (this.player.targetKind == 20) {
                    this.loadDialogue(20, this.player.targetId, 0);
                } else if (this.player.targetKind == 21) {
                    this.loadDialogue(21, this.player.targetId, 0);
                } else if (this.player.targetKind == 22) {
                    this.loadDialogue(22, this.player.targetId, 0);
                } else if (this.player.targetKind == 23) {
                    this.loadDialogue(23, this.player.targetId, 0);
                } else if (this.player.targetKind == 26) {
                    this.loadDialogue(26, this.player.targetId, 0);
                } else if (this.player.targetKind == 24) {
                    this.loadDialogue(22, this.player.targetId, 0);
                } else if (this.player.targetKind == 25) {
                    // battleMode is set whenever this quest giver is spoken to, whatever the
                    // quest state.
                    this.battleMode = true;
                    // The dialogue entry follows quest progress: 5 after completion, 3 while
                    // active without enough items, 4 on hand-in, and 0 before the quest starts.
                    if (this.iceQuestDone) {
                        this.loadDialogue(25, 5, 0);
                    } else if (this.iceQuestActive) {
                        if (this.data.inventory.consumables != null) {
                            // found is tracked separately because foundAt also defaults to 0,
                            // which is a valid slot.
                            int found = 0;
                            int foundAt = 0;
                            for (int idx = 0; idx < this.data.inventory.consumables.length; ++idx) {
                                if (this.data.inventory.consumables[idx].name.equals("冰香丸")) {
                                    foundAt = idx;
                                    found = 1;
                                    break;
                                }
                            }
                            if (found == 1) {
                                // Hand-in needs at least 5 of the item in one slot; 5 are removed,
                                // 1000 money is added, and the quest moves from active to done.
                                if (this.data.inventory.consumables[foundAt].slot >= 5) {
                                    this.loadDialogue(25, 4, 0);
                                    this.data.inventory.removeConsumable(foundAt, 5);
                                    this.iceQuestDone = true;
                                    this.data.gold += 1000;
                                    this.iceQuestActive = false;
                                } else {
                                    this.loadDialogue(25, 3, 0);
                                }
                            } else {
                                this.loadDialogue(25, 3, 0);
                            }
                        } else {
                            this.loadDialogue(25, 3, 0);
                        }
                    } else {
                        this.loadDialogue(25, 0, 0);
                    }
                } else if (this.player.targetKind == 27) {
                    this.battleMode = true;
                    if (this.pillQuestDone) {
                        this.loadDialogue(27, 5, 0);
                    } else if (this.pillQuestActive) {
                        // A null item array counts as not having the item.
                        if (this.data.inventory.consumables != null) {
                            int found = 0;
                            int foundAt = 0;
                            for (int idx = 0; idx < this.data.inventory.consumables.length; ++idx) {
                                if (this.data.inventory.consumables[idx].name.equals("老君丹")) {
                                    found = 1;
                                    foundAt = idx;
                                    break;
                                }
                            }
                            if (found == 1) {
                                if (this.data.inventory.consumables[foundAt].slot >= 5) {
                                    this.loadDialogue(27, 4, 0);
                                    this.data.inventory.removeConsumable(foundAt, 5);
                                    this.pillQuestDone = true;
                                    this.data.gold += 1000;
                                    this.pillQuestActive = false;
                                } else {
                                    this.loadDialogue(27, 3, 0);
                                }
                            } else {
                                this.loadDialogue(27, 3, 0);
                            }
                        } else {
                            this.loadDialogue(27, 3, 0);
                        }
                    } else {
                        this.loadDialogue(27, 0, 0);
                    }
                } else if (this.player.targetKind == 42) {
                    this.loadDialogue(42, this.player.targetId, 0);
                } else if (this.player.targetKind == 38) {
                    this.loadDialogue(38, this.player.targetId, 0);
                } else if (this.player.targetKind == 46) {
                    this.loadDialogue(46, this.player.targetId, 0);
                } else if (this.player.targetKind == 47) {
                    this.loadDialogue(47, this.player.targetId, 0);
                } else if (this.player.targetKind == 48) {
                    this.loadDialogue(48, this.player.targetId, 0);
                } else if (this.player.targetKind == 49) {
                    this.loadDialogue(49, this.player.targetId, 0);
                } else if (this.player.targetKind == 43) {
                    this.loadDialogue(43, this.player.targetId, 0);
                } else if (this.player.targetKind == 39) {
                    this.loadDialogue(39, this.player.targetId, 0);
                } else if (this.player.targetKind == 44) {
                    this.loadDialogue(44, this.player.targetId, 0);
                } else if (this.player.targetKind == 45) {
                    this.loadDialogue(45, this.player.targetId, 0);
                } else if (this.player.targetKind == 65) {
                    // An actor whose action is already 1 has been fought, so the battle starts
                    // only once per actor.
                    if (this.sprites[this.player.targetId].action != 1) {
                        this.rewardList = null;
                        // The battle kind comes from battleId, and the RewardList object built here
                        // decides through its type field whether the purchase check applies.
                        this.rewardList = new RewardList(this.battleId);
                        if (this.rewardList.type == 0) {
                            // Setting action 1 and marking the actor visited before entering state
                            // 28 stops the same actor from starting the battle again.
                            this.sprites[this.player.targetId].setAction(1);
                            this.markActorFlag(this.mapId, this.player.targetId);
                            this.setState(28);
                        } else if (this.rewardList.type == 1) {
                            if (costCheck) {
                                if (purchaseFlags[1] >= purchasePrices[1]) {
                                    this.sprites[this.player.targetId].setAction(1);
                                    this.markActorFlag(this.mapId, this.player.targetId);
                                    this.setState(28);
                                } else {
                                    // chargeItem 1 marks the battle purchase as the missing one.
                                    battleTurn = 1;
                                    this.setState(31);
                                }
                            } else {
                                this.sprites[this.player.targetId].setAction(1);
                                this.markActorFlag(this.mapId, this.player.targetId);
                                this.setState(28);
                            }
                        }
                    }
                } else if (this.player.targetKind == 59) {
                    this.setState(32);
                }
            }
        } else if (!this.flying) {
            this.sprites[0].setAction(this.player.direction + 4);
            for (int i = 1; i < this.data.memberIds.length; ++i) {
                if (this.data.memberIds[i] != 0) {
                    this.resetSpriteAnim(this.sprites[i]);
                }
            }
        } else {
            this.sprites[0].setAction(this.player.direction + 8);
        }
        // Written back after movement so the drawn sprite matches the position that followPlayer
        // just updated.
        this.sprites[0].x = this.player.x;
        this.sprites[0].y = this.player.y;
    }
    /**
     * Clears any previous scene lines and loads team icons before entering state 27, so that state
     * starts from the new scene name held in rawText.
     */
    private void startScene(final String sceneName) {
        this.optionLines = null;
        this.loadFrameImages();
        this.rawText = sceneName;
        this.setState(27);
    }
    /**
     * Returns the squared distance to the hero without a square root, so callers compare it
     * against squared radii; an offset of (3, 4) gives 9 + 16 = 25.
     */
    private int distanceSquared(final Unit actor) {
        return (actor.x - this.player.x) * (actor.x - this.player.x) + (actor.y - this.player.y) * (actor.y - this.player.y);
    }
    // Places the party at the map's start entry (or the saved position), then every scene entry.
    private void placeObjects(final boolean newGame) {
        // A new game starts at the first type-4 entry whose entry[6] is 1, combining coarse and
        // fine coordinates as value*128 + remainder; with entry[1]=2 and entry[2]=5, x is 261 and
        // tileX is 261/16 = 16.
        if (newGame) {
            int found = 0;
            for (int idx = 0; idx < this.sceneNames.size(); ++idx) {
                final String name = (String) this.sceneNames.elementAt(idx);
                int[] entry;
                if ((entry = (int[]) this.sceneEntries.elementAt(idx))[0] == 4 && entry[6] == 1) {
                    found = 1;
                    this.addConditionalNpc(name, entry[1] * 128 + entry[2], entry[3] * 128 + entry[4], entry[5], entry[6], entry[7]);
                    this.startCellX = (entry[1] * 128 + entry[2]) / 16;
                    this.startCellY = (entry[3] * 128 + entry[4]) / 16;
                }
            }
            // With no start entry in the script, a default character is added at the origin.
            if (found == 0) {
                this.addConditionalNpc("ximeny", 0, 0, 0, 0, 1);
            }
        } else {
            // A restored game places the hero from savedPosition, where index 0 is x and index 1
            // is y; followers use party id plus 1 and share the same spot.
            this.addCharacter(1, Assets.savedPosition[2], Assets.savedPosition[0], Assets.savedPosition[1]);
            for (int i = 1; i < this.data.memberIds.length; ++i) {
                if (this.data.memberIds[i] != 0) {
                    // In flight the followers get 0 as their second argument instead of
                    // savedPosition[2].
                    if (this.flying) {
                        this.addCharacter(this.data.memberIds[i] + 1, 0, Assets.savedPosition[0], Assets.savedPosition[1]);
                    } else {
                        this.addCharacter(this.data.memberIds[i] + 1, Assets.savedPosition[2], Assets.savedPosition[0], Assets.savedPosition[1]);
                    }
                }
            }
            this.startCellX = Assets.savedPosition[0] / 16;
            this.startCellY = Assets.savedPosition[1] / 16;
        }
        // visitIndex counts only type-2 entries and so lines up with the second index of
        // visited.
        int visitIndex = 0;
        for (int idx = 0; idx < this.sceneNames.size(); ++idx) {
            final String name = (String) this.sceneNames.elementAt(idx);
            final int[] entry = (int[]) this.sceneEntries.elementAt(idx);
            this.nextFrame();
            if (entry[0] == 0) {
                this.addSceneSprite(name, entry[1] * 128 + entry[2], entry[3] * 128 + entry[4], entry[5]);
            }
            if (entry[0] == 1) {
                this.addObject(name, entry[5], entry[1] * 128 + entry[2], entry[3] * 128 + entry[4]);
            }
            if (entry[0] == 2) {
                if (this.visited[this.mapId][visitIndex]) {
                    // The fourth argument is 1 when the flag for this entry is already set for the
                    // current map and 0 otherwise, and entry[6] is passed through unchanged.
                    this.addTaggedSceneSprite(name, entry[1] * 128 + entry[2], entry[3] * 128 + entry[4], 1, entry[6]);
                } else {
                    this.addTaggedSceneSprite(name, entry[1] * 128 + entry[2], entry[3] * 128 + entry[4], 0, entry[6]);
                }
                ++visitIndex;
            }
            if (entry[0] == 3) {
                // Type-3 entries carry a second coordinate pair in entries 8 to 11, built the same
                // way as the first.
                this.addMovingSceneSprite(name, entry[1] * 128 + entry[2], entry[3] * 128 + entry[4], entry[5], entry[7], entry[8] * 128 + entry[9], entry[10] * 128 + entry[11], entry[6]);
            }
            if (entry[0] != 4) {
                continue;
            }
            // Among type-4 entries, value 40 in entry[6] goes through addNpc; value 1 is skipped
            // because it is the start entry handled above, and the rest go through
            // addConditionalNpc.
            if (entry[6] == 40) {
                this.addNpc(name, entry[1] * 128 + entry[2], entry[3] * 128 + entry[4], entry[5], entry[6], entry[7]);
            } else {
                if (entry[6] == 1) {
                    continue;
                }
                this.addConditionalNpc(name, entry[1] * 128 + entry[2], entry[3] * 128 + entry[4], entry[5], entry[6], entry[7]);
            }
        }
    }
    // Loads the current map's images, scene script and map data, then places the actors.
    private void loadLevel() {
        // nextFrame is called between steps throughout loading, and everything runs inside one
        // try, so any failure skips all later steps.
        try {
            this.nextFrame();
            this.menuPage = 0;
            this.resetSwipe();
            this.nextFrame();
            this.clearMoveFlags();
            this.nextFrame();
            this.stopScript();
            this.nextFrame();
            this.nextFrame();
            // Actors, map objects and their counts are cleared before new content is added, so
            // nothing carries over from the previous map.
            for (int i = 0; i < this.sprites.length; ++i) {
                this.sprites[i] = null;
            }
            this.spriteCount = 0;
            for (int i = 0; i < this.effects.length; ++i) {
                this.effects[i] = null;
            }
            effectCount = 0;
            this.nextFrame();
            (GameCanvas.uiImages = new Image[3])[0] = DrawUtil.loadImage("/ui/b0.png");
            GameCanvas.uiImages[1] = DrawUtil.loadImage("/ui/b1.png");
            GameCanvas.uiImages[2] = DrawUtil.loadImage("/ui/bn.png");
            this.nextFrame();
            loadIcons();
            this.nextFrame();
            final String mapPrefix = "/map/";
            this.nextFrame();
            // mapName is cleared here, before loadScript runs, and read again when the .map path
            // is built below.
            this.clearMapName();
            this.nextFrame();
            this.sceneNames = null;
            this.sceneEntries = null;
            this.sceneEntries = new Vector();
            this.sceneNames = new Vector();
            GameCanvas.cloudImage = null;
            // Cloud strips are set up only for the listed map ids; maps 0 and 50 use cloud1.png
            // and the others cloud0.png, and any other map leaves cloudImage null.
            if (this.mapId == 1 || this.mapId == 0 || this.mapId == 5 || this.mapId == 6 || this.mapId == 7 || this.mapId == 8 || this.mapId == 9 || this.mapId == 15 || this.mapId == 16 || this.mapId == 17 || this.mapId == 19 || this.mapId == 20 || this.mapId == 21 || this.mapId == 22 || this.mapId == 24 || this.mapId == 25 || this.mapId == 28 || this.mapId == 29 || this.mapId == 35 || this.mapId == 31 || this.mapId == 32 || this.mapId == 50) {
                if (this.mapId == 0 || this.mapId == 50) {
                    GameCanvas.cloudImage = DrawUtil.loadImage("/load/cloud1.png");
                } else {
                    GameCanvas.cloudImage = DrawUtil.loadImage("/load/cloud0.png");
                }
                randomizeStrips();
            }
            // Map 50 loads the fixed world files; every other map loads map<id>.scene and then a
            // .map file named by mapName.
            if (this.mapId == 50) {
                this.loadScript(new StringBuffer().append(mapPrefix).append("world.scene").toString());
            } else {
                this.loadScript(new StringBuffer().append(mapPrefix).append("map").append(this.mapId).append(".scene").toString());
            }
            this.nextFrame();
            if (this.mapId == 50) {
                this.loadMap(new StringBuffer().append(mapPrefix).append("world.map").toString());
            } else {
                this.loadMap(new StringBuffer().append(mapPrefix).append(this.mapName).append(".map").toString());
            }
            this.nextFrame();
            this.nextFrame();
            // Loading always restores from savedPosition, so that position must be set before a
            // level loads.
            this.placeObjects(false);
            this.nextFrame();
            this.placeHero(this.startCellX, this.startCellY);
            this.animTimer = 0;
            this.animPhase = 0;
            this.animOffsetY = 0;
            // Every trail slot is filled with the hero's position so followers start on the hero
            // instead of on coordinates left from the previous map.
            for (int i = 0; i < this.player.trailX.length; ++i) {
                this.player.trailX[i] = this.player.x;
                this.player.trailY[i] = this.player.y;
            }
            this.nextFrame();
            this.clearMapName();
            this.nextFrame();
            this.resetCamera();
            this.nextFrame();
            // loading is cleared and screen 8 is shown only after the camera reset succeeds.
            GameCanvas.inputLocked = false;
            this.setScreen(8);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // Picks random cloud positions, retrying once when a cloud lands too close to the previous one.
    private static void randomizeStrips() {
        // Each cloud gets a y from Util.random(20, 300) and an x from Util.random(50, 480), both
        // taken as absolute values.
        for (int i = 0; i < GameCanvas.cloudPositions.length; ++i) {
            GameCanvas.cloudPositions[i][1] = Math.abs(DrawUtil.random(20, 300));
            GameCanvas.cloudPositions[i][0] = Math.abs(DrawUtil.random(50, 480));
            // A cloud is rerolled once when it lies within 80 pixels horizontally and 40
            // vertically of the previous cloud only; a previous cloud at (200, 100) and a new one
            // at (250, 120) trigger it, and the reroll is not checked again.
            if (i != 0 && GameCanvas.cloudPositions[i][0] < GameCanvas.cloudPositions[i - 1][0] + 80 && GameCanvas.cloudPositions[i][0] > GameCanvas.cloudPositions[i - 1][0] - 80 && GameCanvas.cloudPositions[i][1] < GameCanvas.cloudPositions[i - 1][1] + 40 && GameCanvas.cloudPositions[i][1] > GameCanvas.cloudPositions[i - 1][1] - 40) {
                GameCanvas.cloudPositions[i][1] = Math.abs(DrawUtil.random(20, 300));
                GameCanvas.cloudPositions[i][0] = Math.abs(DrawUtil.random(50, 480));
            }
        }
    }
    /**
     * Both loadLevel steps that touch mapName go through this method.
     */
    private void clearMapName() {
        this.mapName = null;
    }

	/*
	 * Runs a J2ME canvas that holds the title and main-menu state machine and builds game scenes.
	 * updateInput reads static key flags and moves the menu cursor, then switches subState among the
	 * title (0), help (1), credits (2), sound (3), main menu (4) and story (5) pages; paintScreen
	 * draws whichever page subState selects. loadScript parses a scene resource into mapName,
	 * sceneNames and sceneEntries. The add* builders append Unit actors to sprites and MapObject objects
	 * to effects, advancing spriteCount and effectCount. Images go through a static 150-slot name
	 * cache, and canHeroMove tests the player's next step against map bounds, walkable tiles and other
	 * sprites' hit boxes.
	 * Main game canvas: menu, scene loading and player movement.
	 */
    /**
     * Reads a scene script byte by byte. Text before the first '<' is the map name;
     * each '<' is followed by a 6-byte message key and 12 bytes of row data.
     */
    private void loadScript(String filePath) {
        // Walks the resource one byte at a time. Bytes before the first '<' build the map name,
        // and a '*' restarts it, so only the text after the last '*' is kept. Each '<' then
        // consumes a 6-byte key and 12 data bytes. For example, "ab<" followed by 18 bytes gives
        // mapName "ab", one key and one row.
        StringBuffer temp = new StringBuffer();
        Object obj = null;
        boolean firstSection = true;
        byte[] buffer1 = new byte[1];
        byte[] buffer6 = new byte[6];
        byte[] buffer12 = new byte[12];
        int[] intFields = new int[12];
        
        try {
            InputStream is = this.getClass().getResourceAsStream(filePath);
            // The loop bound is the byte count that available() reports when the stream is opened.
            int totalLength = is.available();
            
            for (int i = 0; i < totalLength; i++) {
                is.read(buffer1);
                
                // Start of a record
                String str1 = new String(buffer1);
                if (str1.equals("<")) {
                    // Text before the first record is the map name
                    if (firstSection)
                        mapName = temp.toString();
                    
                    is.read(buffer6);
                    // The counter advances by the bytes read in bulk, so that i keeps tracking the
                    // total bytes consumed.
                    i += 6;
                    this.addText(new String(buffer6));
                    firstSection = false;
                    temp = new StringBuffer();
                    
                    is.read(buffer12);
                    // Java bytes are signed, so data bytes 128 to 255 are stored as -128 to -1 in
                    // the row.
                    for (int j = 0; j < buffer12.length; j++)
                        intFields[j] = buffer12[j];
                    
                    i += 12;
                    this.addRow(intFields);
                    
                    // Fresh arrays are needed because addRow stores the array reference itself;
                    // reusing one array would make every stored row alias the last record.
                    buffer6 = new byte[6];
                    buffer12 = new byte[12];
                    intFields = new int[12];
                }
                
                // On the '<' byte itself firstSection has already turned false, so the marker is
                // never appended. All bytes between later records are ignored.
                if (firstSection) {
                    String str = new String(buffer1);
                    
                    if (str.equals("*"))
                        temp = new StringBuffer();
                    else
                        temp.append(new String(buffer1));
                }
            }
            
            is.close();
        } catch (Exception e) {
            // A missing resource makes getResourceAsStream return null, and the read then throws;
            // the exception is printed, and rows added before the failure stay queued.
            e.printStackTrace();
        }
    }
    private void addText(String text) {
        // sceneNames must already exist; a null Vector here throws out of loadScript's try,
        // which then swallows the exception.
        sceneNames.addElement(text);
    }
    private void addRow(int[] ints) {
        // The array is stored by reference, which is why loadScript allocates a new one per
        // record.
        sceneEntries.addElement(ints);
    }
    /**
     * Confirm advances the credits page only when prepareCredits found more than one page, and it
     * wraps to 0 after the last one; for example, with 10 lines at 4 per page, page 2 goes back to
     * 0. Back returns to the main menu.
     */
    private void updateCredits() {
        if (aboutHasMore && confirmKey) {
            clearKeys();
            aboutPage++;
            
            if (aboutPage > (textLines.length - 1) / itemsPerPage)
                aboutPage = 0;
        }
        
        if (backPressed) {
            clearKeys();
            subState = 4;
        }
    }
    /**
     * Same paging as the credits page, but over labels, using pageIndex and hasMorePages.
     */
    private void updateHelp() {
        if (hasMorePages && confirmKey) {
            clearKeys();
            pageIndex++;
            
            if (pageIndex > (labels.length - 1) / itemsPerPage)
                pageIndex = 0;
        }
        
        if (backPressed) {
            clearKeys();
            subState = 4;
        }
    }
    /**
     * Pages through hintTexts. It shares pageIndex and hasMorePages with the help page, so
     * entering either page resets the other's position.
     */
    private void updateStory() {
        if (hasMorePages && confirmKey) {
            clearKeys();
            pageIndex++;
            
            if (pageIndex > (hintTexts.length - 1) / itemsPerPage)
                pageIndex = 0;
        }
        
        if (backPressed) {
            clearKeys();
            subState = 4;
        }
    }
    /**
     * Converts tile coordinates to pixels at 16 per tile, so tile (3, 5) gives a spawn point of
     * (48, 80). The third slot stores the current heroAction, and mapId holds the target scene before
     * screen 7 loads it.
     */
    private void teleportPlayer(int scene, int tileX, int tileY) {
        warnAtEntrance = true;
        setScreen(7);
        this.mapId = scene;
        Assets.savedPosition[0] = tileX * 16;
        Assets.savedPosition[1] = tileY * 16;
        Assets.savedPosition[2] = this.heroAction;
    }
    private void paintScreen(Graphics g) {
        // Each page is tested with a separate if, so exactly one branch draws for any valid state.
        DrawUtil.clearScreen(g);
        
        if (subState == 0) {
            g.drawImage(menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            if (blinkTick % 8 <= 4) {
                g.setColor(0xffffff);
                g.drawString("按任意键继续", 120, 310,
                        Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        
        if (subState == 4) {
            final int y = 320;
            // Centres the menu bar on a 240-pixel width; a 200-pixel bar gives x = 20. The bar's
            // bottom edge sits at y 320.
            final int x = (240 - menuImages[2].getWidth()) >> 1;
            
            g.drawImage(menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(menuImages[2], x, y, Graphics.BOTTOM | Graphics.LEFT);
            // The selected option's label is centred at x 120, at the vertical middle of the menu
            // bar.
            g.drawImage(buttonImages[menuCursor], 120,
                    y - (menuImages[2].getHeight() / 2)
                            - (buttonImages[0].getHeight() / 2),
                    Graphics.HCENTER | Graphics.TOP);
            paintSlidingArrows(g);
        }
        
        if (subState == 1)
            drawHelp(g);
        if (subState == 2)
            drawAbout(g);
        if (subState == 3)
            drawSettings(g);

        if (subState == 5)
            drawStory(g);
    }
    private void paintSlidingArrows(Graphics g) {
        // introFrame cycles 0 to 5, moving both arrows outward by up to 5 pixels before snapping
        // back.
        this.introFrame++;
        if (introFrame == 6)
            introFrame = 0;
        
        // menuImages[4] holds both arrows side by side. The left copy is right-anchored, and its
        // clip starts at the image's left edge for half its width, so only the left half shows;
        // the right copy is clipped to start halfway in, so only its right half shows.
        g.setClip(120 - (buttonImages[0].getWidth() / 2)
                - menuImages[4].getWidth() + 10 - introFrame,
                320
                        - (buttonImages[0].getHeight() / 2)
                        - (menuImages[2].getHeight() / 2),
                menuImages[4].getWidth() / 2, menuImages[4].getHeight());
        g.drawImage(
                menuImages[4],
                120 - (buttonImages[0].getWidth() / 2)
                        + 10
                        - introFrame,
                320
                        - (buttonImages[0].getHeight() / 2)
                        - (menuImages[2].getHeight() / 2),
                Graphics.RIGHT | Graphics.TOP);
        g.setClip(120 + (buttonImages[0].getWidth() / 2)
                + (menuImages[4].getWidth() / 2) - 10 + introFrame,
                320
                        - (buttonImages[0].getHeight() / 2)
                        - (menuImages[2].getHeight() / 2),
                menuImages[4].getWidth() / 2, menuImages[4].getHeight());
        g.drawImage(menuImages[4], 120 + (buttonImages[0].getWidth() / 2)
                - 10 + introFrame, 320
                - (buttonImages[0].getHeight() / 2)
                - (menuImages[2].getHeight() / 2), Graphics.TOP
                | Graphics.LEFT);
    }
    private void updateInput() {
        // Called every update, so the menu track request is repeated each frame.
        this.playTrack(0);
        
        // isBusy keeps repeated key presses from re-entering the menu until loadMenu clears it
        // again.
        if (subState == 0 && !isBusy && anyKeyHeld) {
            clearKeys();
            
            isBusy = true;
            this.menuCursor = 0;
            subState = 4;
        }
        
        if (subState == 4) {
            // leftPressed moves the cursor up and rightPressed moves it down, both wrapping over
            // Texts.textGroupFour; with 7 entries, going up from 0 lands on 6.
            if (leftPressed) {
                clearKeys();
                menuCursor--;
                if (menuCursor < 0)
                    menuCursor = GameStrings.textGroupFour.length - 1;
            }
            if (rightPressed) {
                clearKeys();
                menuCursor++;
                if (menuCursor > GameStrings.textGroupFour.length - 1)
                    menuCursor = 0;
            }
            // Back on the main menu is consumed with no action.
            if (backPressed)
                clearKeys();
            
            if (actionPressed || confirmKey) {
                clearKeys();
                // Options in cursor order: 0 starts screen 43; 1 continues when hasSave is set and
                // otherwise falls back to screen 43; 2 sound; 3 story; 4 credits; 5 help; 6 stops
                // music and quits.
                switch (this.menuCursor) {
                case 0:
                    setScreen(43);
                    break;
                case 1:
                    if (hasSave) {
                        // The saved game and roles are restored before the menu texts, sprites and
                        // image cache are dropped, and screen 7 is entered last, after the
                        // cleanup.
                        initGame();

                        loadState();

                        loadRoles();

                        labels = null;
                        textLines = null;
                        hintTexts = null;
                        storyLines = null;
                        player = null;
                        spriteCount = 0;
                        effectCount = 0;
                        this.releaseResources();
                        clearImageCache();
                        menuPage = 0;

                        setScreen(7);
                    } else
                        setScreen(43);
                    break;
                case 2:
                    subState = 3;
                    break;
                case 3:
                    this.prepareStory();
                    
                    subState = 5;
                    break;
                case 4:
                    this.prepareCredits();
                    
                    subState = 2;
                    break;
                case 5:
                    this.prepareHelp();
                    
                    subState = 1;
                    break;
                case 6:
                    try {
                        // The player is stopped only when sound is on; any exception is ignored,
                        // so quitting proceeds regardless.
                        if (musicOn) {
                            bgmPlayer.stop();
                            bgmPlayer.deallocate();
                            bgmPlayer.close();
                        }
                        
                        app.destroyApp(false);
                    } catch (Exception e) {
                    }
                    break;
                default:
                    break;
                }
            }
        }
        
        // This is checked after the menu block, so a page entered above also gets its update in
        // the same call.
        if (subState == 1)
            updateHelp();
        if (subState == 2)
            updateCredits();
        if (subState == 3)
            this.handleSoundInput();

        if (subState == 5)
            updateStory();
    }
    /** Advances the loading progress counter and repaints immediately. */
    private int nextFrame() {
        // loadProgress is the loading-progress counter. serviceRepaints blocks until the queued
        // paint finishes, so each step is drawn before loading continues.
        loadProgress++;
        
        repaint();
        serviceRepaints();
        
        return loadProgress;
    }
    /**
     * There is more than one page when (length - 1) / itemsPerPage is above 0. Five labels at 4
     * per page gives 1, so there are more pages; four labels gives 0. An empty array gives -1 / n,
     * which Java truncates to 0, so there is one page.
     */
    private void prepareHelp() {
        this.hasMorePages = false;
        this.pageIndex = 0;
        
        if ((labels.length - 1) / itemsPerPage > 0)
            this.hasMorePages = true;
        else {
            this.hasMorePages = false;
        }
    }
    /**
     * Uses its own aboutHasMore and aboutPage, so the credits position is independent of help and
     * story; the page resets to 0 in both branches.
     */
    private void prepareCredits() {
        this.aboutHasMore = false;
        
        if ((textLines.length - 1) / itemsPerPage > 0) {
            this.aboutHasMore = true;
            this.aboutPage = 0;
        } else {
            this.aboutHasMore = false;
            aboutPage = 0;
        }
    }
    /**
     * Writes the same hasMorePages and pageIndex that prepareHelp writes.
     */
    private void prepareStory() {
        this.hasMorePages = false;
        this.pageIndex = 0;
        
        if ((hintTexts.length - 1) / itemsPerPage > 0)
            this.hasMorePages = true;
        else {
            this.hasMorePages = false;
        }
    }
    private static void loadIcons() {
        // The array is new, so every slot is null and all three icons always reload on each call.
        iconImages = new Image[3];
        for (int i = 0; i < iconImages.length; i++) {
            if (iconImages[i] == null)
                iconImages[i] = DrawUtil.loadImage("/ui/k" + i + ".png");
        }
    }
    private static void releaseIcons() {
        iconImages = null;
    }
    private void loadMenu() {
        // Clears the title-screen guard set by updateInput. nextFrame between steps advances the
        // progress counter and repaints.
        isBusy = false;
        
        nextFrame();
        for (int i = 0; i < effects.length; i++)
            effects[i] = null;
        
        nextFrame();
        for (int i = 0; i < sprites.length; i++)
            sprites[i] = null;
        
        // Only spriteCount is reset here; effectCount is left as it is.
        spriteCount = 0;
        
        nextFrame();
        menuImages = new Image[5];
        
        nextFrame();
        // Indexes 1 and 3 are skipped, so they stay null.
        for (int i = 0; i < menuImages.length; i++) {
            if (menuImages[i] == null
                    && (i != 1 && i != 3))
                menuImages[i] = DrawUtil.loadImage("/menu/m" + i + ".png");
        }
        
        // Resource names are 1-based, so buttonImages[0] comes from wenzi1.png.
        this.buttonImages = new Image[7];
        for (int i = 0; i < buttonImages.length; i++) {
            if (buttonImages[i] == null)
                buttonImages[i] = DrawUtil.loadImage("/menu/wenzi" + (i + 1)
                        + ".png");
        }
        
        nextFrame();
        
        loadIcons();
        
        nextFrame();
        
        // Story, help and credits texts are each split by GameUtil.splitText with the same second
        // argument, 220.
        this.hintTexts = DrawUtil
                .splitText("\u6c5f\u6e56\u5c11\u4fa0\n\u52ab\u5bcc\u6d4e\u8d2b\u5374\u5377\u5165\u9634\u8c0b\u7684\u6f29\u6da1\n\u51ed\u7740\u4e0d\u4fd7\u7684\u6b66\u529f\u548c\u673a\u667a\n\u4e00\u6b65\u6b65\u63a5\u8fd1\u9634\u8c0b\u7684\u6838\u5fc3\n\u53ef\u968f\u4e4b\u63ed\u5f00\u7684\n\u9664\u4e86\u9634\u8c0b\n\u8fd8\u6709\u81ea\u5df1\u7684\u8eab\u4e16\n\u7a76\u7adf\u662f\u4e24\u60c5\u76f8\u60a6\u7684\u631a\u7231\n\u8fd8\u662f\u8840\u6d53\u4e8e\u6c34\u7684\u4eb2\u60c5",
                        220);
        nextFrame();
        labels = DrawUtil
                .splitText("5\u952e\u5bf9\u8bdd\uff0c\u5de6\u8f6f\u952e\u7cfb\u7edf\u83dc\u5355\u3002\u6570\u5b57\u952e2\u30018\u30014\u30016\u6216\u4e0a\u4e0b\u5de6\u53f3\u5bfc\u822a\u952e\u5206\u522b\u4e3a\u5411\u4e0a\u3001\u4e0b\u3001\u5de6\u3001\u53f3\u79fb\u52a8\u3002",
                        220);
        nextFrame();
        
        this.textLines = DrawUtil.splitText("开发商:\n示例游戏工作室\n电话:\n000-00000000\n传真:\n000-00000001\n邮箱:\ncontact@studio.example",
                        220);
        nextFrame();
        // Loading finishes by switching to screen 3.
        setScreen(3);
    }
    private void updateIntro() {
        // The splash loads only on the tick where blinkTick is exactly 40.
        if (blinkTick == 40)
            splashImage = DrawUtil.loadImage("/l1.png");
        
        if (blinkTick > 80) {
            setScreen(1);
        }
    }
    private static void clearImageCache() {
        // Fresh arrays drop every reference to earlier images; lookups then start from an empty
        // cache.
        cachedImageNames = null;
        cachedImages = null;
        
        cachedImageNames = new String[150];
        cachedImages = new Image[150];
        cachedImageCount = 0;
    }
    /** Returns the cached image for the given resource path, loading it if needed. */
    public static Image getCachedImage(String path) {
        // A linear search compares paths with compareTo. On a miss the image is appended at
        // cachedImageCount; nothing checks the capacity, so a 151st distinct path throws
        // ArrayIndexOutOfBoundsException.
        int idx = -1;
        
        for (int i = 0; i < cachedImageCount; i++) {
            if (path.compareTo(cachedImageNames[i]) == 0) {
                idx = i;
                break;
            }
        }
        
        if (idx == -1) {
            cachedImageNames[cachedImageCount] = path;
            cachedImages[cachedImageCount] = DrawUtil.loadImage(path);
            cachedImageCount++;
            return cachedImages[cachedImageCount - 1];
        }
        return cachedImages[idx];
    }
    private void addSceneSprite(String name, int x, int y, int param) {
        Effect data = null;
        // The sprite data and image share the scene name, for example "/scene/x.sprite" and
        // "/scene/x.png".
        data = new Effect("/scene/" + name + ".sprite", "/scene/" + name + ".png");
        Unit actor = new Unit(data);
        
        actor.x = x;
        actor.y = y;
        
        actor.setAction(param);
        actor.visible = true;
        // index records the actor's slot in sprites; canHeroMove uses it to skip the player's own
        // entry.
        actor.index = this.spriteCount;
        
        sprites[spriteCount++] = actor;
    }
    private void addTaggedSceneSprite(String name, int x, int y, int param,
            int tag) {
        Effect data = new Effect("/scene/" + name + ".sprite", "/scene/" + name + ".png");
        Unit actor = new Unit(data);
        // Type 65 marks tagged scene sprites.
        actor.type = 65;
        actor.x = x;
        actor.y = y;
        actor.battleId = tag;
        actor.setAction(param);
        actor.visible = true;
        actor.index = this.spriteCount;
        
        sprites[spriteCount++] = actor;
    }
    private void addMovingSceneSprite(String name, int targetX, int targetY,
            int param, int speedX, int speedY, int startX, int startY) {
        Effect data = new Effect("/scene/" + name + ".sprite", "/scene/" + name + ".png");
        Unit actor = new Unit(data);
        // Type 64 marks moving sprites; canHeroMove lets the hero pass when it collides with this
        // type.
        actor.type = 64;
        actor.x = targetX;
        actor.y = targetY;
        actor.gateTargetMap = speedX;
        actor.gateTargetX = speedY;
        actor.gateTargetY = startX;
        
        actor.setAction(param);
        actor.visible = true;
        actor.gateRequiredProgress = startY;
        actor.index = spriteCount;
        
        sprites[spriteCount++] = actor;
    }
    private void placeHero(int startX, int startY) {
        // Builds a new player at its starting position and walks it to the spawn with
        // followPlayer: direction 3 runs once per stepX pixels, then direction 1 once per stepY
        // pixels. With start 2, tileWidth 16 and stepX 4, spawnTiles makes 10 calls (bound 40) and
        // spawnTilesExact makes 8 (bound 32).
        player = new Unit(0);
        
        if (chained)
            spawnTilesExact(startX, startY);
        else
            spawnTiles(startX, startY);
        
        // Slot 0 of sprites is given the player's final position.
        sprites[0].x = player.x;
        sprites[0].y = player.y;
        
        // The facing comes from heroAction % 4, so heroAction 6 faces direction 2; the listed scenes always
        // face direction 0.
        player.direction = heroAction % 4;
        
        if (mapId == 2 || mapId == 3 || mapId == 4 || mapId == 14
                || mapId == 18 || mapId == 30 || mapId == 23) {
            player.direction = 0;
        }
    }
    private void addNpc(String str, int x, int y, int action, int type,
            int id) {
        Effect data = new Effect("/npc/" + str + ".sprite", "/npc/" + str + ".png");
        Unit actor = new Unit(data);
        actor.type = type;
        
        actor.x = x;
        actor.y = y;
        // The home position is kept separately from x and y, which can change later.
        actor.homeX = x;
        actor.homeY = y;
        actor.behavior = id;
        
        actor.setAction(action);
        actor.index = this.spriteCount;
        
        sprites[spriteCount++] = actor;
        actor.visible = true;
        actor.state = 0;
        // Saved states match by slot index, not behavior, so an NPC must be added into the same slot
        // order each time for its saved state to apply.
        if (npcStates != null) {
            for (int i = 0; i < npcStates.length; i++) {
                if (npcStates[i][0] == actor.index) {
                    actor.visible = false;
                    actor.state = npcStates[i][1];
                    break;
                }
            }
        }
    }
    private void addConditionalNpc(String str, int rx, int ry, int dir, int type,
            int check) {
        Effect data = new Effect("/npc/" + str + ".sprite", "/npc/" + str + ".png");
        
        Unit actor = new Unit(data);
        
        actor.type = type;
        
        actor.x = rx;
        actor.y = ry;
        
        actor.homeX = rx;
        actor.homeY = ry;
        
        actor.setAction(dir);
        
        // Because && binds tighter than ||, this covers type 28, type 41, or a type that is both
        // special and blocking. Type 41 shows only when check equals progress (for example, 3 and
        // 3); the others always show and keep check in flagValue; every other type shows only when
        // check is 0.
        if (type == 28 || isGameState(type) && isSpecialState(type)
                || type == 41) {
            if (type == 41) {
                if (check == progress)
                    actor.visible = true;
                else {
                    actor.visible = false;
                }
            } else {
                actor.visible = true;
                actor.eventId = check;
            }
        } else if (check == 0)
            actor.visible = true;
        else {
            actor.visible = false;
        }
        actor.index = spriteCount;
        
        sprites[spriteCount++] = actor;
    }
    private void addCharacter(int type, int action, int rx, int ry) {
        Effect data = null;
        
        boolean newChar = false;
        // Only types 1 to 5 choose sprite data; any other type passes null data to the Unit
        // constructor.
        if (type == 1)
            data = new Effect("/npc/ximeny.sprite", "/npc/ximeny.png");
        else if (type == 2)
            data = new Effect("/npc/xiaohu.sprite", "/npc/xiaohu.png");
        else if (type == 3)
            data = new Effect("/npc/nv01tu.sprite", "/npc/nv01tu.png");
        else if (type == 4)
            data = new Effect("/npc/nv02tu.sprite", "/npc/nv02tu.png");
        else if (type == 5) {
            data = new Effect("/npc/likair.sprite", "/npc/likair.png");
        }
        
        Unit actor = new Unit(type, data);
        
        actor.x = rx;
        actor.y = ry;
        
        actor.homeX = rx;
        actor.homeY = ry;
        actor.setAction(action);
        actor.visible = true;
       
        // Reuse the slot of a hidden character of the same type
        for (int i = 0; i < spriteCount; i++) {
            if ((sprites[i].type == type)
                    && (!sprites[i].visible)) {
                newChar = true;
                sprites[i] = actor;
                sprites[i].index = i;
                break;
            }
        }
        
        if (!newChar) {
            actor.index = spriteCount;
            sprites[spriteCount++] = actor;
        }

    }
    private void addObject(String name, int part, int rx, int ry) {
        Effect data = null;
        Object n = null;

        data = new Effect("/scene/" + name + ".sprite", "/scene/" + name + ".png");

        // part is passed both to the MapObject constructor and to setAnimation; effects are appended
        // through the static effectCount.
        MapObject effect = new MapObject(data, part);
        effect.x = rx;
        effect.y = ry;
        effect.setAnimation(part);
        effect.visible = true;
       
        effects[effectCount++] = effect;
    }
    private void spawnTiles(int rows, int cols) {
        // The extra 8 pixels on each axis make this walk go further than spawnTilesExact's.
        for (int i = 0; i < rows * tileWidth + 8; i += player.speedX) {
            followPlayer(3);
        }
        
        for (int i = 0; i < cols * tileHeight + 8; i += player.speedY) {
            followPlayer(1);
        }
    }
    private void spawnTilesExact(int rows, int cols) {
        for (int i = 0; i < rows * tileWidth; i += player.speedX) {
            followPlayer(3);
        }
        for (int i = 0; i < cols * tileHeight; i += player.speedY) {
            followPlayer(1);
        }
    }
    private void spawnTilesBounds(int rows, int cols) {
        // Takes pixel distances directly, not tile counts.
        for (int i = 0; i < rows; i += player.speedX) {
            followPlayer(3);
        }
        for (int i = 0; i < cols; i += player.speedY) {
            followPlayer(1);
        }
    }
    private boolean isNextInBounds() {
        // Converts the player's centre to its top-left corner, then shifts it one step in the
        // facing direction: 0 up, 1 down, 2 left, 3 right.
        int rx = player.x - (player.width >> 1);
        int ry = player.y - (player.height >> 1);
        
        switch (player.direction) {
        case 0:
            ry -= player.speedY;
            break;
        case 1:
            ry += player.speedY;
            break;
        case 2:
            rx -= player.speedX;
            break;
        case 3:
            rx += player.speedX;
            break;
        }
        
        // The step is rejected if it leaves the map or enters the top 16 pixels. For example, with
        // 20 columns of 16 pixels, rx + width must stay below 320.
        if (rx < 0 || ry < 16 || rx + player.width >= mapCols
                * tileWidth || ry + player.height >= mapRows * tileHeight) {
            return false;
        }
        return true;
    }
    private boolean canHeroMove() {
        // Uses the same predicted top-left corner and bounds test as isNextInBounds.
        int rx = player.x - (player.width >> 1);
        int ry = player.y - (player.height >> 1);
        
        switch (player.direction) {
        case 0:
            ry -= player.speedY;
            break;
        case 1:
            ry += player.speedY;
            break;
        case 2:
            rx -= player.speedX;
            break;
        case 3:
            rx += player.speedX;
            break;
        }
        
        if (rx < 0 || ry < 16 || rx + player.width >= mapCols
                * tileWidth || ry + player.height >= mapRows * tileHeight) {
            return false;
        }
        
        // Nine points of the predicted box are tested in tile coordinates: the edge midpoints, the
        // four corners and the centre. Any unwalkable tile blocks the step.
        if (!isWalkable((rx + (player.width >> 1)) / tileWidth, ry / tileHeight))
            return false;
        if (!isWalkable((rx + (player.width >> 1)) / tileWidth, (ry + player.height)
                / tileHeight)) {
            return false;
        }
        if (!isWalkable(rx / tileWidth, (ry + (player.height >> 1)) / tileHeight))
            return false;
        if (!isWalkable((rx + player.width) / tileWidth, (ry + (player.height >> 1))
                / tileHeight)) {
            return false;
        }
        if (!isWalkable(rx / tileWidth, ry / tileHeight))
            return false;
        if (!isWalkable((rx + player.width) / tileWidth, ry / tileHeight))
            return false;
        if (!isWalkable((rx + player.width) / tileWidth, (ry + player.height) / tileHeight))
            return false;
        if (!isWalkable(rx / tileWidth, (ry + player.height) / tileHeight))
            return false;
        if (!isWalkable((rx + (player.width >> 1)) / tileWidth, (ry + (player.height >> 1))
                / tileHeight)) {
            return false;
        }
        
        boolean canMove = true;
        // Only visible, on-screen sprites are checked, and types 2 to 5 (the characters from
        // addCharacter) never block. A sprite is tested only if it is within 20 tiles on both axes
        // and is not the player's own entry.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].visible && isOnScreen(sprites[i])
                    && (sprites[i].type != 2 && sprites[i].type != 3
                    && sprites[i].type != 4 && sprites[i].type != 5)) {
                int nWidthDiff = Math
                        .abs(sprites[i].x
                                - player.x);
                int nHeightDiff = Math
                        .abs(sprites[i].y
                                - player.y);
                
                nWidthDiff /= tileWidth;
                nHeightDiff /= tileHeight;
                
                if (sprites[i].index != player.index && nWidthDiff < 20
                        && nHeightDiff < 20) {
                    // Loop all hit boxes
                    for (int j = 0; j < sprites[i].getHitBoxCount(); j++) {
                        // Hit box 1 is never used for blocking.
                        if (j != 1 && sprites[i].collides(rx, ry, player, j)) {
                            
                            canMove = false;
                            break;
                        }

                    }
                    
                    if (!canMove) {
                        // A collision with type 64, 41, 40 or 59 allows the step at once, without
                        // checking the remaining sprites; a collision with any other type blocks
                        // it.
                        if (sprites[i].type == 64 || sprites[i].type == 41
                                || sprites[i].type == 40 || sprites[i].type == 59) {
                            return true;
                        }
                        return false;
                    }
                }
            }
        }
        
        return canMove;
    }

	/*
	 * Handles part of the game screen: tile maps, camera scrolling, collision and the player's contact
	 * with sprites and world-map entrances. loadMap fills the map size, tile layers and the collision
	 * grid, and the other methods then read that state. isAreaFree and isWalkable test the player's
	 * next step against the grid. checkSpriteBlock and checkSpriteInteraction test it against sprites.
	 * followPlayer and scrollCamera move the player or the map. Camera offsets and tile sizes are
	 * shared by all of these, so a map must be loaded before any movement or collision check runs.
	 */
  // On the world map (mapId 50): checks which entrance the player touches and enters it on action
  private void checkMonsterTriggers(){
    int ix = 0;
    int iy = 0;

		// Cursor 50 marks the world map; on any other map no entrance is checked.
		if (this.mapId == 50)
		{
			if (this.player != null)
			{
				ix = this.player.x;
				iy = this.player.y;
			}
			
			// Only the first effectCount entries of effects are scanned, and each must be
			// non-null.
			for (int i = 0; i < effectCount; i++)
			{
				if (this.effects[i].visible)
				{
					// Boxes are tested in the order 0, 2, 3 … 8, and the first hit wins; box 1 is
					// never tested. The box index is also passed to setState, so the matching
					// entrance is highlighted.
					if ((this.effects[i]).collides(ix, iy, this.player, 0))
					{
						this.effects[i].setState(1);
						if (actionPressed)
						{
							clearKeys();

							// Each entrance has its own progress threshold. Box 0 needs progress
							// above 0, so with progress 1 the player goes to map 0 at tile (10,
							// 26).
							if (this.progress > 0)
							{
								teleportPlayer(0, 10, 26);
							}
							else
							{
								startScene("现在不是进去的时候!");
								this.warnAtEntrance = true;
							}
						}
					}
					else if ((this.effects[i]).collides(ix, iy, this.player, 2))
					{
						this.effects[i].setState(2);
						if (actionPressed)
						{
							clearKeys();

							if (this.progress > 2)
							{
								teleportPlayer(1, 4, 26);
							}
							else
							{
								startScene("现在不是进去的时候!");
								this.warnAtEntrance = true;
							}
						}
					}
					else if ((this.effects[i]).collides(ix, iy, this.player, 3))
					{
						this.effects[i].setState(3);
						if (actionPressed)
						{
							clearKeys();

							if (this.progress > 24)
							{
								// On the first press a warning scene shows and warnAtEntrance is
								// cleared; the second press teleports. The warning comes back only
								// after a refusal sets the flag again.
								if (this.warnAtEntrance)
								{
									startScene("敌物36级以上,注意保存战斗成果。");
									this.warnAtEntrance = false;
								}
								else
								{
									teleportPlayer(20, 5, 37);
								}
							}
							else
							{
								startScene("现在不是进去的时候!");
								this.warnAtEntrance = true;
							}
						}
					}
					else if ((this.effects[i]).collides(ix, iy, this.player, 4))
					{
						this.effects[i].setState(4);
						if (actionPressed)
						{
							clearKeys();

							if (this.progress > 10)
							{
								if (this.warnAtEntrance)
								{
									startScene("敌物10级以上,注意保存进度。");
									this.warnAtEntrance = false;
								}
								else
								{
									teleportPlayer(7, 5, 26);
								}
							}
							else
							{
								startScene("现在不是进去的时候!");
								this.warnAtEntrance = true;
							}
						}
					}
					else if ((this.effects[i]).collides(ix, iy, this.player, 5))
					{
						this.effects[i].setState(5);
						if (actionPressed)
						{
							clearKeys();

							if (this.progress > 15)
							{
								if (this.warnAtEntrance)
								{
									startScene("敌物26级以上,注意保存进度。");
									this.warnAtEntrance = false;
								}
								else
								{
									teleportPlayer(15, 2, 27);
								}
							}
							else
							{
								startScene("现在不是进去的时候!");
								this.warnAtEntrance = true;
							}
						}
					}
					else if ((this.effects[i]).collides(ix, iy, this.player, 6))
					{
						this.effects[i].setState(6);
						if (actionPressed)
						{
							clearKeys();

							if (this.progress > 34)
							{
								if (this.warnAtEntrance)
								{
									startScene("敌物61级以上,注意保存胜利果实。");
									this.warnAtEntrance = false;
								}
								else
								{
									teleportPlayer(28, 3, 24);
								}
							}
							else
							{
								startScene("现在不是进去的时候!");
								this.warnAtEntrance = true;
							}
						}
					}
					else if ((this.effects[i]).collides(ix, iy, this.player, 7))
					{
						this.effects[i].setState(7);
						if (actionPressed)
						{
							clearKeys();

							if (this.progress > 29)
							{
								if (this.warnAtEntrance)
								{
									startScene("敌物46级以上,不要冒然挑战。");
									this.warnAtEntrance = false;
								}
								else
								{
									teleportPlayer(24, 7, 3);
								}
							}
							else
							{
								startScene("现在不是进去的时候!");
								this.warnAtEntrance = true;
							}
						}
					}
					else if ((this.effects[i]).collides(ix, iy, this.player, 8))
					{
						this.effects[i].setState(8);
						if (actionPressed)
						{
							clearKeys();

							if (this.progress > 35)
							{
								if (this.warnAtEntrance)
								{
									startScene("敌物66级以上,注意保存进度。");
									this.warnAtEntrance = false;
								}
								else
								{
									teleportPlayer(31, 3, 17);
								}
							}
							else
							{
								startScene("现在不是进去的时候!");
								this.warnAtEntrance = true;
							}
						}
					}
					else
					{
						// No box touched, so the entrance highlight is reset.
						this.effects[i].setState(0);
					}
				}
			}
		}
  }
  // checks the player's next step against nearby sprites; doors and gates are triggered,
  // a plain sprite in the way returns false
  private boolean checkSpriteBlock(){
    int ix = 0;
    int iy = 0;
    
    // Top-left corner of the player's box, moved one step in the facing direction (0 up, 1 down, 2
    // left, 3 right), so the check is made where the player would be.
    ix = this.player.x - (this.player.width >> 1);
    iy = this.player.y - (this.player.height >> 1);
    switch (this.player.direction){
      case 0: 
        iy -= this.player.speedY; break;
      case 1: 
        iy += this.player.speedY; break;
      case 2: 
        ix -= this.player.speedX; break;
      case 3: 
        ix += this.player.speedX; break;
	  default:          
        break;
    }
   
    boolean flag = true;
    for (int i = 0; i < this.spriteCount; i++){
      if ((this.sprites[i].visible) && (isOnScreen(this.sprites[i])))
      {
        int distanceX = Math.abs(this.sprites[i].x - this.player.x) / this.tileWidth;
        int distanceY = Math.abs(this.sprites[i].y - this.player.y) / this.tileHeight;
        // Only sprites other than the player, and fewer than 20 tiles away on each axis, are
        // tested.
        if ((this.sprites[i].index != this.player.index) && (distanceX < 20) && (distanceY < 20)){
          for (int j = 0; j < this.sprites[i].getHitBoxCount(); j++){
            // Box 1 is skipped. flag is never reset, but the method returns as soon as a hit is
            // found.
            if (j != 1 && this.sprites[i].collides(ix, iy, this.player, j))
            {
              flag = false;
              break;
            }          
          }                  
            
          // Returns true (movement allowed) for any sprite with kind above 0, after handling gates
          // (64) and script sprites (41). A touched kind 0 sprite returns false and blocks the
          // step.
          if (!flag){
            if (this.sprites[i].type > 0)
            {
              if (this.sprites[i].type == 64)
              {

                // The gate opens only when progress is strictly greater than gateRequiredProgress; for
                // example, requirement 5 needs progress 6 or more.
                if (this.sprites[i].gateRequiredProgress < this.progress)
                {

                  // A zero transitionTimer clears isCartoonActive, so the teleport runs. With a running
                  // timer it runs only if isCartoonActive is already false.
                  if (this.transitionTimer == 0) {
                    this.isCartoonActive = false;
                  }
                  if (!this.isCartoonActive)
                  {
                    teleportPlayer(this.sprites[i].gateTargetMap, this.sprites[i].gateTargetX, this.sprites[i].gateTargetY);
                    this.transitionTimer = 0;

                    this.actionPending = false;
                  }
                  
                }
                else
                {
                  // Blocked gate: gateBlocked is set and, for target maps 10, 8, 50 and 17, a
                  // refusal scene is started.
                  this.gateBlocked = true;
                  if (this.sprites[i].gateTargetMap == 10) {
                    startScene("前方禁地，暂时无法进入。");
                  }
                  else if (this.sprites[i].gateTargetMap == 8) {
                    startScene("前方太危险!");
                  }
                  else if (this.sprites[i].gateTargetMap == 50) {
                    startScene("现在不是出去的时候!");
                  }
                  else if (this.sprites[i].gateTargetMap == 17) {
                    startScene("前方太危险!");
                  }

                }
			
                // Cleared on every touch of a gate, whether or not the player passes.
                this.npcStates = null;
              }

              else if (this.sprites[i].type == 41)
              {

                // At progress 8 the script needs data.points above 0; at any other progress it is
                // enabled without that check.
                if (this.progress == 8)
                {
                  if (this.data.points > 0) {
                    if (this.transitionTimer == 0) {
                      this.isCartoonActive = false;
                    }
                    if (!this.isCartoonActive)
                    {
                      startScript();
                      this.transitionTimer = 0;

                      this.actionPending = false;
                    }
                  }
                  else {
                    this.gateBlocked = true;
                    startScene("收集晶石任务未完成");
                  }

                }
                else
                {
                  if (this.transitionTimer == 0) {
                    this.isCartoonActive = false;
                  }
                  if (!this.isCartoonActive)
                  {
                    startScript();
                    this.transitionTimer = 0;

                    this.actionPending = false;
                  }
                }
              }
              return true;
            }
            return false;
          }
        }
      }
    }
    
    return true;
  }
  // marks the sprite the player touches for interaction; returns false when one is found
  private boolean checkSpriteInteraction(){
    int ix = 0;
    int iy = 0;
    
    ix = this.player.x - (this.player.width >> 1);
    iy = this.player.y - (this.player.height >> 1);
    switch (this.player.direction){
    case 0: 
      iy -= this.player.speedY; break;
    case 1: 
      iy += this.player.speedY; break;
    case 2: 
      ix -= this.player.speedX; break;
    case 3: 
      ix += this.player.speedX; break; 
	default:
        break;
    }
    
    boolean flag = true;
    for (int i = 0; i < this.spriteCount; i++){
      if ((this.sprites[i].visible) && (isOnScreen(this.sprites[i])))
      {
        int distanceX = Math.abs(this.sprites[i].x - this.player.x) / this.tileWidth;
        int distanceY = Math.abs(this.sprites[i].y - this.player.y) / this.tileHeight;
        // Only sprites of kind above 5 can be interacted with.
        if ((this.sprites[i].index != this.player.index) && (distanceX < 20) && (distanceY < 20) && (this.sprites[i].type > 5)) {
          
          for (int j = 0; j < this.sprites[i].getHitBoxCount(); j++)
          {
            if (j != 1 && this.sprites[i].collides(ix, iy, this.player, j))
            {
              flag = false;
              break;
            }
          }
          
          if (!flag)
          {
            // Kind 65 stores the sprite's index and its battleId. Kind 28, 37, 39, 59 and tiles
            // matching isSpecialTile or isBlockingTile store the sprite's eventId. Kind 29 keeps
            // the previous targetId.
            if (this.sprites[i].type == 65)
            {
              this.player.interacting = true;
              this.player.targetKind = this.sprites[i].type;
              this.player.targetId = i;
              this.battleId = this.sprites[i].battleId;
              this.sprites[i].interacting = true;
              this.sprites[i].setState(3);
            } else if (this.sprites[i].type == 28)
            {
              this.player.interacting = true;
              this.player.targetKind = this.sprites[i].type;
              this.player.targetId = this.sprites[i].eventId;
              this.player.shopType = this.sprites[i].eventId;
              this.sprites[i].interacting = true;
              this.sprites[i].setState(3);
            } else if (this.sprites[i].type == 29)
            {
              this.player.interacting = true;
              this.player.targetKind = this.sprites[i].type;
              this.sprites[i].interacting = true;
              this.sprites[i].setState(3);
            }
            else if ((isGameState(this.sprites[i].type)) || (isSpecialState(this.sprites[i].type))) {
              this.player.interacting = true;
              this.player.targetKind = this.sprites[i].type;
              this.player.targetId = this.sprites[i].eventId;
              this.sprites[i].interacting = true;
              this.sprites[i].setState(3);
            }
            else if ((this.sprites[i].type == 39) || (this.sprites[i].type == 37)) {
              this.player.interacting = true;
              this.player.targetKind = this.sprites[i].type;
              this.player.targetId = this.sprites[i].eventId;
              this.sprites[i].interacting = true;
              this.sprites[i].setState(3);
            }
            else if (this.sprites[i].type == 59) {
              this.player.interacting = true;
              this.player.targetKind = this.sprites[i].type;
              this.player.targetId = this.sprites[i].eventId;
              this.sprites[i].interacting = true;
              this.sprites[i].setState(3);
            }
            
            // Returns false whenever a sprite is touched, even if its kind matched none of the
            // branches.
            return false;
          }
        
          // Reached for every nearby eligible sprite that is not touched, so the player's target
          // is cleared before a later sprite in the list may set it again.
          this.player.interacting = false;
          this.sprites[i].interacting = false;
          this.player.targetId = 0;
          this.player.targetKind = 0;
        }
      }
    }
    
    return true;
  }
  private void updateSpriteDistances(Unit unit){
    for (int i = 0; i < this.spriteCount; i++)
    {
      if ((this.sprites[i].visible) && (isOnScreen(this.sprites[i])))
      {
        Math.abs(this.sprites[i].x - unit.x);
        Math.abs(this.sprites[i].y - unit.y);
      }
    }
  }
  private void updateActiveSpriteDistances(Unit unit){
    for (int i = 0; i < this.spriteCount; i++) {
      if ((this.sprites[i].visible) && (isOnScreen(this.sprites[i]))){
        if (this.sprites[i].type != 0) {
          Math.abs(this.sprites[i].x - unit.x);
          Math.abs(this.sprites[i].y - unit.y);
        }
      }
    }
  }
//checks whether the unit's next position lies inside the map on walkable tiles
  private boolean isAreaFree(Unit unit){
    // Works on the unit's box as a top-left corner plus width and height, moved one step the same
    // way as the sprite checks.
    int ix = unit.x - (unit.width >> 1);
    int iy = unit.y - (unit.height >> 1);
    int mapWidth = unit.width;
    int mapHeight = unit.height;
    
   //get position
	//change position based on direction
    switch (unit.direction) {
    case 0:
      iy -= unit.speedY; break;
    case 1: 
      iy += unit.speedY; break;
    case 2: 
      ix -= unit.speedX; break;
    case 3: 
      ix += unit.speedX; break;
	default: 
        break;
    }
    
    // The moved box must lie fully inside the map's pixel area, with right and bottom edges
    // strictly below the map size; otherwise the step is refused.
    if ((ix >= 0) && (iy >= 0) && (ix + mapWidth < this.mapCols * this.tileWidth) && (iy + mapHeight < this.mapRows * this.tileHeight)){
      // Nine points are probed: the four corners, the four edge midpoints and the centre. For a
      // 16×16 unit at (40, 40) moving right by 4, ix = 36, so columns 2 (x 36, 44) and 3 (x 52)
      // are tested.
      if (!isWalkable((ix + (mapWidth >> 1)) / this.tileWidth, iy / this.tileHeight))
        return false;
      if (!isWalkable((ix + (mapWidth >> 1)) / this.tileWidth, (iy + mapHeight) / this.tileHeight))
        return false;
      if (!isWalkable(ix / this.tileWidth, (iy + (mapHeight >> 1)) / this.tileHeight))
        return false;
      if (!isWalkable((ix + mapWidth) / this.tileWidth, (iy + (mapHeight >> 1)) / this.tileHeight))
        return false;
      if (!isWalkable(ix / this.tileWidth, iy / this.tileHeight))
        return false;
      if (!isWalkable((ix + mapWidth) / this.tileWidth, iy / this.tileHeight))
        return false;
      if (!isWalkable((ix + mapWidth) / this.tileWidth, (iy + mapHeight) / this.tileHeight))
        return false;
      if (!isWalkable(ix / this.tileWidth, (iy + mapHeight) / this.tileHeight))
        return false;
      if (!isWalkable((ix + (mapWidth >> 1)) / this.tileWidth, (iy + (mapHeight >> 1)) / this.tileHeight))
        return false;
    }
    else {
      return false;
    }
    
    return true;
  }
  //check if the sprite is on the screen
  private boolean isOnScreen(Unit unit){
    // The screen is taken as 240×320 at offset (-cameraX, -cameraY). bottomMargin widens only the
    // lower bound, so tall sprites just below the screen still count as visible.
    if ((unit.x + unit.halfWidth > -this.cameraX) && (unit.y + unit.height / 2 > -this.cameraY) && (unit.x - unit.halfWidth < -this.cameraX + 240) && (unit.y - unit.height / 2 < -this.cameraY + 320 + unit.bottomMargin))
      return true;
    return false;
  }
  /**
   * Every effect counts as visible on the world map (mapId 50); elsewhere its square of side size
   * must overlap the 240×320 view.
   */
  private boolean isObjectVisible(MapObject object){
    if (((this.mapId == 50) || ((object.x + object.size / 2 > -this.cameraX) && (object.y + object.size / 2 > -this.cameraY) && (object.x - object.size / 2 < -this.cameraX + 240) && (object.y - object.size / 2 < -this.cameraY + 320)) || (this.mapId == 50)))
    {
      return true;
    }
    return false;
  }
  private boolean isWalkable(int x, int y){
    if ((x >= 0) && (x < this.mapCols) && (y >= 0) && (y < this.mapRows))
    {
      // Coordinates are tile indices, not pixels; any cell outside the grid or holding 0 is not
      // walkable.
      if (this.collision[x][y] == 0) {
        return false;
      }
      
      if ((this.collision[x][y] != 0)) return true;
    }
    else {
      return false;
    }
    return true;
  }
// resets camera and player position and sets up the tiles of a new level
  private void resetLevel(int x, int y){
    this.cameraY = 0;
    this.cameraX = 0;
    
    this.player.x = 0;
    this.player.y = 0;
    this.player.screenX = 0;
    this.player.screenY = 0;
    
    this.fullRepaint = true;
    // Zeroing the camera and the player before spawnTilesBounds means the new level starts from
    // the map's top-left corner, with the player facing down.
    spawnTilesBounds(x, y);
    this.inputLocked = false;
    
    this.player.direction = 1;
    // When chained is set, each reset moves to the next scriptIndex.
    if (this.chained) {
      this.scriptIndex += 1;
    }
  }
  /**
   * Once the player has passed the screen centre in the moving direction, the map scrolls and the
   * player only animates in place. If the camera is at the map edge or the player has not reached
   * the centre, the player sprite moves within the 240×320 area instead.
   */
  private void followPlayer(int direction){
    if (isPlayerEdgeBlocked(direction)) {
      if (scrollCamera(direction, this.player.speedX, this.player.speedY)){
        this.player.animateStep(direction);
      }
      else {
        this.player.move(direction, 0, 0, 240, 320);
      }
      
    }
    else {
      this.player.move(direction, 0, 0, 240, 320);
    }
  }
  /**
   * Same centre test as isPlayerEdgeBlocked, but for any unit. screenY is shifted up by 30, so the
   * vertical centre line lies at screen y 190. Moving right from screenX 130 returns true, and the
   * camera should scroll.
   */
  private static boolean isClearOfEdge(Unit unit, int dir){
    int x = unit.screenX;
    int y = unit.screenY - 30 ;
    //for each compared direction
    if (dir == 3) {
      if (x < 120) {
        return false;
      }
      return true;
    }
    
    if (dir == 2) {
      if (x > 120) {
        return false;
      }
      return true;
    }
    
    if (dir == 1) {
      if (y < 160) {
        return false;
      }
      return true;
    }
    
    if (dir == 0) {
      if (y > 160) {
        return false;
      }
      return true;
    }
    
    return true;
  }
  /**
   * Forces the unit's speed to 4 on both axes before deciding between scrolling and moving, so any
   * earlier speed is overwritten.
   */
  private void moveSpriteCamera(Unit unit, int dir){
    unit.speedX = 4;
    unit.speedY = 4;
    
    if (isClearOfEdge(unit, dir)) {
      if (scrollCamera(dir, unit.speedX, unit.speedY)){
	    unit.animateStep(dir);
      }
      else {
        unit.move(dir, 0, 0, 240, 320);
      }
    } else {
      unit.move(dir, 0, 0, 240, 320);
    }
  }
  /**
   * Returns true when the player is on or past the centre line (x 120, shifted y 160) in the
   * moving direction; moving left at x 100, for example, returns true.
   */
  private boolean isPlayerEdgeBlocked(int dir)
  {
    int x = this.player.screenX;
    int y = this.player.screenY - 30;
    
    //dir  0 up, 1 down, 2 left, 3 right
    
    //右
	if (dir == 3)
    {
      if (x < 120) return false;
      return true;
    }
    // left
    if (dir == 2)
    {
      if (x > 120) return false;
      return true;
    }
    // down
    if (dir == 1)
    {
      if (y < 160) return false;
      return true;
    }
    // up
    if (dir == 0)
    {
      if (y > 160) return false;
      return true;
    }
   
    return true; 
  }
 // scrolls the camera in the given direction; false when it is already at the map edge
  private boolean scrollCamera(int dir, int as, int ad){
    switch (dir)
    {
    case 0: 
      if (this.cameraY < 0) {
        this.cameraY += ad;
        if (this.cameraY > 0) this.cameraY = 0;
        return true;
      }
      break;
    case 1: 
      // Same as cameraY > 320 - map height. With 30 rows of 16 pixels the limit is -160, so the
      // camera scrolls down until it reaches -160 and is clamped there.
      if (this.cameraY - ad > 320 - this.mapRows * this.tileHeight - ad) {
        this.cameraY -= ad;
        if (this.cameraY < 320 - this.mapRows * this.tileHeight) {
          this.cameraY = (320 - this.mapRows * this.tileHeight);
        }
        return true;
      }
      break;
    case 2: 
      if (this.cameraX < 0) {
        this.cameraX += as;
        if (this.cameraX > 0) this.cameraX = 0;
        return true;
      }
      break;
    case 3: 
      // Horizontal equivalent: with 40 columns of 16 pixels, cameraX stops at 240 - 640 = -400.
      if (this.cameraX - as > 240 - this.mapCols * this.tileWidth - as) {
        this.cameraX -= as;
        if (this.cameraX < 240 - this.mapCols * this.tileWidth) {
          this.cameraX = (240 - this.mapCols * this.tileWidth);
        }
        return true;
      }
      break;
    // An unknown direction reports a scroll without moving the camera, so callers animate the unit
    // in place.
    default:
      return true;
    }
    return false;
  }
//loads a map file: tile set names, map size, tile layers and the walkable grid
  private void loadMap(String path){
    try{
      this.fullRepaint = true;
      this.mapNameCount = 0;
      
      StringBuffer stringBuffer = new StringBuffer();
      byte[] oneByte = new byte[1];
      String[] names = new String[6];
      InputStream inputStream = getClass().getResourceAsStream(path);
      // Header bytes are read one at a time, up to half of available(). The header ends at '^'. A
      // '$' starts a name and '#' ends it, so only text between '$' and '#' is kept.
      int j = inputStream.available() / 2;
      int k = 0;
      for (int m = 0; m < j; m++){
        inputStream.read(oneByte);
        if (new String(oneByte).equals("^")){
          break;
        }
        if (new String(oneByte).equals("#")){
          k = 0;
          // At most six names fit in names. mapNameCount counts the stored names and,
          // later, the number of tile layers.
          names[(this.mapNameCount++)] = stringBuffer.toString();
          stringBuffer = new StringBuffer();
        }
        if (k == 1) stringBuffer.append(new String(oneByte));
        if (!new String(oneByte).equals("$")) continue; k = 1;
        stringBuffer = new StringBuffer();
      }
      
      // The last name is dropped; only the first mapNameCount - 1 names go to loadMapImage.
      String[] imageNames = new String[this.mapNameCount - 1];
      for (int n = 0; n < imageNames.length; n++) {
        imageNames[n] = names[n];
      }
      // Each size is one unsigned byte, so columns, rows and tile sizes range from 0 to 255.
      this.mapCols = inputStream.read();
      this.mapRows = inputStream.read();
      this.tileWidth = inputStream.read();
      this.tileHeight = inputStream.read();
      
      // The first block holds mapNameCount layers of mapCols*mapRows bytes in row-major order. Its
      // last layer becomes the collision grid.
      byte[][] tileBytes = new byte[this.mapNameCount][this.mapCols * this.mapRows];
      for (int layer = 0; layer < tileBytes.length; layer++) {
        inputStream.read(tileBytes[layer]);
      }
      
      // A second block of mapNameCount - 1 layers follows and fills flipData.
      byte[][] flipBytes = new byte[this.mapNameCount - 1][this.mapCols * this.mapRows];
      for (int layer = 0; layer < flipBytes.length; layer++) {
        inputStream.read(flipBytes[layer]);
      }
      
      inputStream.close();
      
      this.layerData = new byte[this.mapNameCount - 1][this.mapCols][this.mapRows];
      this.flipData = new byte[this.mapNameCount - 1][this.mapCols][this.mapRows];
      this.collision = new int[this.mapCols][this.mapRows];
      
      for (int layer = 0; layer < this.layerData.length; layer++) {
        for (int row = 0; row < this.mapRows; row++) {
          for (int col = 0; col < this.mapCols; col++) {
            // Row-major file order is turned into [column][row]: the byte at row r, column c comes
            // from index r*mapCols + c.
            this.layerData[layer][col][row] = tileBytes[layer][(row * this.mapCols + col)];
          }
        }
      }
      for (int layer = 0; layer < this.flipData.length; layer++) {
        for (int row = 0; row < this.mapRows; row++) {
          for (int col = 0; col < this.mapCols; col++) {
            this.flipData[layer][col][row] = flipBytes[layer][(row * this.mapCols + col)];
          }
        }
      }
      for (int row = 0; row < this.mapRows; row++) {
        for (int col = 0; col < this.mapCols; col++) {
          this.collision[col][row] = tileBytes[(this.mapNameCount - 1)][(row * this.mapCols + col)];
        }
      }
      
      this.cameraX = 0;
      this.cameraY = 0;
      
      // 240 / tileWidth is zero only for tiles wider than 240 pixels. Otherwise one extra column
      // is added to cover a partly visible tile, so 16-pixel tiles give 15 + 1 = 16.
      if (240 / this.tileWidth == 0) {
        this.viewCols = (240 / this.tileWidth); } else {
        this.viewCols = (240 / this.tileWidth + 1);
      }
      if (320 / this.tileHeight == 0) {
        this.viewRows = (320 / this.tileHeight); } else {
        this.viewRows = (320 / this.tileHeight + 1);
      }
      // The buffers are created only on the first load and sized with 16-pixel cells; later maps
      // reuse them unchanged.
      if (this.mapBuffer == null) {
        this.mapBuffer = Image.createImage((this.viewCols + 1) * 16, (this.viewRows + 1) * 16);
      }
      if (this.stripImage == null) {
        this.stripImage = Image.createImage((this.viewCols + 1) * 16, this.tileHeight);
      }
      this.mapGraphics = this.mapBuffer.getGraphics();
      this.stripGraphics = this.stripImage.getGraphics();
      
      // The tile-set images load only after the grid and buffers are ready.
      loadMapImage(imageNames);
    }
    catch (Exception e) 
    {
      e.printStackTrace();
    }
  }
  /**
   * Runs releaseTiles, records how many tile-set names were passed, and loads only the first one
   * as /map/<name>.png. A load failure is reported through DrawUtil.showError rather than thrown,
   * and the garbage collector is requested afterwards.
   */
  private void loadMapImage(String[] mapNames){
    String str = "";
    releaseTiles();
    this.layerCount = mapNames.length;
    try
    {
      str = "/map/" + mapNames[0] + ".png";
      this.mapImage = DrawUtil.loadImage(str);
    }
    catch (Exception ex)
    {
      DrawUtil.showError("地图碎片加载错误" + ex);
    }
    System.gc();
  }

	/*
	 * A map canvas that keeps the scrolling tile map in an off-screen buffer, turns key events into
	 * static flags that other code polls, runs one looping background MIDI player and restores saved
	 * progress from a record store. When fullRepaint is set, drawMap asks drawLayer to repaint the
	 * whole buffer. Otherwise it shifts the buffer by one cell through the stripImage strip and paints
	 * only the newly exposed column or row. drawBuffer then shows the buffer, offset by the part of
	 * the camera position that is smaller than a cell. bufferCol and bufferRow hold the cell origin last
	 * painted, and drawMap compares the camera against them to choose a scroll direction.
	 */
    /**
     * Linear search returning the first index whose id matches and whose command is non-null, or
     * -1. With triggerTiles {4, 7, 7} and triggerCommands {a, null, b}, id 7 gives 2. Requires
     * triggerCommands to be at least as long as triggerTiles.
     */
    private int indexOfId(int id) {
        for (int i2 = 0; i2 < this.triggerTiles.length; i2++) {
            if (id == this.triggerTiles[i2] && (this.triggerCommands[i2] != null)) {
                return i2;
            }
        }
        return -1;
    }
    /**
     * Drops the tile sheet and zeroes layerCount so that the layer loops paint nothing, then hints
     * the VM to collect the freed image.
     */
    private void releaseTiles() {
        this.mapImage = null;
        this.layerCount = 0;
        System.gc();
    }
    /**
     * Tiles patternImage across the fixed 240 by 320 area from the top-left corner.
     */
    private void drawBackground(Graphics g) {
        if (this.patternImage == null)
            this.patternImage = DrawUtil.loadImage("/load/abcd.png");
        // Adding one to each count covers the remainder: with an image 50 pixels wide, 240 / 50 +
        // 1 = 5 copies span 250 pixels.
        for (int x = 0; x < 240 / this.patternImage.getWidth() + 1; x++)
            for (int y = 0; y < 320 / this.patternImage.getHeight() + 1; y++)
                g.drawImage(this.patternImage, x * this.patternImage.getWidth(), y * this.patternImage.getHeight(), 0);
    }
    // Scrolls the tile buffer and draws only the newly exposed column or row
    private void drawMap() {
        // A full repaint sets bufferCol and bufferRow inside drawLayer, so the next call compares against
        // this origin and scrolls incrementally.
        if (this.fullRepaint) {
            for (int chunk = 0; chunk < this.layerCount; chunk++) {
                drawLayer(this.mapImage, chunk);
            }
            this.fullRepaint = false;
            return;
        }
        // Java division truncates, so cameraX = -37 with cellSize 16 gives column 2; the sub-cell
        // remainder is applied later by drawBuffer.
        int cellX1 = -this.cameraX / this.cellSize;
        int cellY1 = -this.cameraY / this.cellSize;
        int wgt = this.viewCols + 1;
        int hgt = this.viewRows + 1;
        int cellX2 = cellX1 + wgt - 1;
        int cellY2 = cellY1 + hgt - 1;
        int f1 = 0;
        int f2 = 0;
        int f3 = 0;
        int f4 = 0;
        // Tiles per sheet row, used to split a tile index into column and row within mapImage.
        int tv = this.mapImage.getWidth() / this.cellSize;
        int x = 0;
        int y = 0;
        this.mapGraphics.setClip(0, 0, this.mapBuffer.getWidth(), this.mapBuffer.getHeight());
        // The camera moved right by a cell: each row is moved left by one tile width through
        // stripImage, and then column cellX2 is painted at the right edge. Horizontal cases return
        // before the vertical ones are checked, so a diagonal move finishes its vertical part on a
        // later call.
        if (this.bufferCol < cellX1) {
            for (int cy = this.viewRows; cy >= 0; cy--) {
                int z = cy * this.tileWidth;
                this.stripGraphics.fillRect(0, 0, this.stripImage.getWidth(), this.stripImage.getHeight());
                this.stripGraphics.drawImage(this.mapBuffer, -this.tileWidth, -z, 0);
                this.mapGraphics.drawImage(this.stripImage, 0, z, 0);
            }
            for (int layer = 0; layer < this.layerCount; layer++) {
                // A column outside the map leaves the exposed strip as the shift left it.
                if (cellX2 < 0 || cellX2 >= this.mapCols) {
                    continue;
                }
                for (int cy = cellY1; cy < cellY1 + hgt; cy++) {
                    if (cy < 0 || cy >= this.mapRows) {
                        continue;
                    }
                    int drawY = (cy - cellY1) * this.cellSize;
                    int drawX = (cellX2 - cellX1) * this.cellSize;
                    byte backIdx = this.layerData[layer][cellX2][cy];
                    byte flip = this.flipData[layer][cellX2][cy];
                    // Negative indices mark empty cells, and nothing is drawn there.
                    if (backIdx < 0) {
                        continue;
                    }
                    this.mapGraphics.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
                    // Worked example: a sheet 128 wide with cellSize 16 gives tv = 8. Index 19
                    // becomes column 3 and row 2, so idx = 48 and row = 32. Drawing the whole
                    // sheet at (drawX - 48, drawY - 32) under the one-cell clip shows just that
                    // tile.
                    int idx = (backIdx % tv) * this.cellSize;
                    int row = (backIdx / tv) * this.cellSize;
                    // For code 1, the vertical offset is measured from the sheet's bottom edge;
                    // code 2 measures the horizontal offset from the right edge; code 3 does both.
                    // These offsets match the tile's place in a mirrored sheet.
                    if (flip == 1) {
                        DrawUtil.drawTile(this.mapGraphics, this.mapImage, (byte) 1, drawX - idx, drawY
                                - (this.mapImage.getHeight() - row - this.cellSize));
                    } else if (flip == 2) {
                        DrawUtil.drawTile(this.mapGraphics, this.mapImage, (byte) 2, drawX
                                - (this.mapImage.getWidth() - idx - this.cellSize), drawY - row);
                    } else if (flip == 3) {
                        DrawUtil.drawTile(this.mapGraphics, this.mapImage, (byte) 3, drawX
                                - (this.mapImage.getWidth() - idx - this.cellSize), drawY
                                - (this.mapImage.getHeight() - row - this.cellSize));
                    } else {
                        this.mapGraphics.drawImage(this.mapImage, drawX - idx, drawY - row, 0);
                    }
                }
            }
            // Recording the new origin keeps this shift from repeating on the next frame.
            this.bufferCol = cellX1;
            return;
        }
        // The camera moved left: each row is copied unshifted into the strip and drawn one tile
        // width to the right, and then column cellX1 is painted at x = 0.
        if (this.bufferCol > cellX1) {
            for (int cy = this.viewRows; cy >= 0; cy--) {
                this.stripGraphics.drawImage(this.mapBuffer, 0, -(cy * this.cellSize), 0);
                this.mapGraphics.drawImage(this.stripImage, this.tileWidth, cy * this.cellSize, 0);
            }
            for (int layer = 0; layer < this.layerCount; layer++) {
                if (cellX1 < 0 || cellX1 >= this.mapCols) {
                    continue;
                }
                for (int cy = cellY1; cy < cellY1 + hgt; cy++) {
                    if (cy < 0 || cy >= this.mapRows) {
                        continue;
                    }
                    int drawY = (cy - cellY1) * this.cellSize;
                    byte backIdx = this.layerData[layer][cellX1][cy];
                    byte flip = this.flipData[layer][cellX1][cy];
                    if (backIdx < 0) {
                        continue;
                    }
                    this.mapGraphics.setClip(0, drawY, this.tileWidth, this.tileHeight);
                    int idx = (backIdx % tv) * this.cellSize;
                    int row = (backIdx / tv) * this.cellSize;
                    if (flip == 1) {
                        DrawUtil.drawTile(this.mapGraphics, this.mapImage, (byte) 1, 0 - idx, drawY
                                - (this.mapImage.getHeight() - row - this.cellSize));
                    } else if (flip == 2) {
                        DrawUtil.drawTile(this.mapGraphics, this.mapImage, (byte) 2, 0
                                - (this.mapImage.getWidth() - idx - this.cellSize), drawY - row);
                    } else if (flip == 3) {
                        DrawUtil.drawTile(this.mapGraphics, this.mapImage, (byte) 3, 0
                                - (this.mapImage.getWidth() - idx - this.cellSize), drawY
                                - (this.mapImage.getHeight() - row - this.cellSize));
                    } else {
                        this.mapGraphics.drawImage(this.mapImage, 0 - idx, drawY - row, 0);
                    }
                }
            }
            this.bufferCol = cellX1;
            return;
        }
        // The camera moved down: row cy is copied to row cy - 1. Going from top to bottom reads
        // each source row before anything overwrites it, and then row cellY2 is painted at the
        // bottom.
        if (this.bufferRow < cellY1) {
            for (int cy = 1; cy <= this.viewRows; cy++) {
                this.stripGraphics.fillRect(0, 0, this.stripImage.getWidth(), this.stripImage.getHeight());
                this.stripGraphics.drawImage(this.mapBuffer, 0, -(cy * this.tileHeight), 0);
                this.mapGraphics.drawImage(this.stripImage, 0, (cy - 1) * this.tileHeight, 0);
            }
            for (int layer = 0; layer < this.layerCount; layer++) {
                if (cellY2 < 0 || cellY2 >= this.mapRows) {
                    continue;
                }
                for (int cx = cellX1; cx < cellX1 + wgt; cx++) {
                    if (cx < 0 || cx >= this.mapCols) {
                        continue;
                    }
                    int drawY = (cellY2 - cellY1) * this.cellSize;
                    int drawX = (cx - cellX1) * this.cellSize;
                    byte backIdx = this.layerData[layer][cx][cellY2];
                    byte flip = this.flipData[layer][cx][cellY2];
                    if (backIdx < 0) {
                        continue;
                    }
                    this.mapGraphics.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
                    int idx = (backIdx % tv) * this.cellSize;
                    int row = (backIdx / tv) * this.cellSize;
                    if (flip == 1) {
                        DrawUtil.drawTile(this.mapGraphics, this.mapImage, (byte) 1, drawX - idx, drawY
                                - (this.mapImage.getHeight() - row - this.cellSize));
                    } else if (flip == 2) {
                        DrawUtil.drawTile(this.mapGraphics, this.mapImage, (byte) 2, drawX
                                - (this.mapImage.getWidth() - idx - this.cellSize), drawY - row);
                    } else if (flip == 3) {
                        DrawUtil.drawTile(this.mapGraphics, this.mapImage, (byte) 3, drawX
                                - (this.mapImage.getWidth() - idx - this.cellSize), drawY
                                - (this.mapImage.getHeight() - row - this.cellSize));
                    } else {
                        this.mapGraphics.drawImage(this.mapImage, drawX - idx, drawY - row, 0);
                    }
                }
            }
            this.bufferRow = cellY1;
            return;
        }
        // The camera moved up: row cy is copied to row cy + 1. Going from bottom to top keeps each
        // source row intact until it has been read, and then row cellY1 is painted at y = 0.
        if (this.bufferRow > cellY1) {
            for (int cy = this.viewRows; cy >= 0; cy--) {
                this.stripGraphics.fillRect(0, 0, this.stripImage.getWidth(), this.stripImage.getHeight());
                this.stripGraphics.drawImage(this.mapBuffer, 0, -(cy * this.cellSize), 0);
                this.mapGraphics.drawImage(this.stripImage, 0, (cy + 1) * this.cellSize, 0);
            }
            for (int layer = 0; layer < this.layerCount; layer++) {
                if (cellY1 < 0 || cellY1 >= this.mapRows) {
                    continue;
                }
                for (int cx = cellX1; cx < cellX1 + wgt; cx++) {
                    if (cx < 0 || cx >= this.mapCols) {
                        continue;
                    }
                    int drawX = (cx - cellX1) * this.cellSize;
                    byte backIdx = this.layerData[layer][cx][cellY1];
                    byte flip = this.flipData[layer][cx][cellY1];
                    if (backIdx < 0) {
                        continue;
                    }
                    this.mapGraphics.setClip(drawX, 0, this.tileWidth, this.tileHeight);
                    int idx = (backIdx % tv) * this.cellSize;
                    int row = (backIdx / tv) * this.cellSize;
                    if (flip == 1) {
                        DrawUtil.drawTile(this.mapGraphics, this.mapImage, (byte) 1, drawX - idx, 0
                                - (this.mapImage.getHeight() - row - this.cellSize));
                    } else if (flip == 2) {
                        DrawUtil.drawTile(this.mapGraphics, this.mapImage, (byte) 2, drawX
                                - (this.mapImage.getWidth() - idx - this.cellSize), 0 - row);
                    } else if (flip == 3) {
                        DrawUtil.drawTile(this.mapGraphics, this.mapImage, (byte) 3, drawX
                                - (this.mapImage.getWidth() - idx - this.cellSize), 0
                                - (this.mapImage.getHeight() - row - this.cellSize));
                    } else {
                        this.mapGraphics.drawImage(this.mapImage, drawX - idx, 0 - row, 0);
                    }
                }
            }
            this.bufferRow = cellY1;
        }
    }
    /**
     * Paints every visible cell of one layer into the buffer, skipping cells outside the map or
     * with negative indices, using the same sheet offsets as drawMap.
     */
    private void drawLayer(Image img, int chunk) {
        int cellX1 = -this.cameraX / this.cellSize;
        int cellY1 = -this.cameraY / this.cellSize;
        // The bounds are exclusive, so viewCols + 1 columns and viewRows + 1 rows are covered.
        int cellX2 = cellX1 + this.viewCols + 1;
        int cellY2 = cellY1 + this.viewRows + 1;
        int f1 = 0;
        int f2 = 0;
        int f3 = 0;
        int f4 = 0;
        int x = 0;
        int y = 0;
        int tv = this.mapImage.getWidth() / this.cellSize;
        for (int j = cellY1; j < cellY2; j++) {
            int drawY = (j - cellY1) * this.cellSize;
            if (j < 0 || j >= this.mapRows) {
                continue;
            }
            for (int i = cellX1; i < cellX2; i++) {
                if (i < 0 || i >= this.mapCols) {
                    continue;
                }
                int drawX = (i - cellX1) * this.cellSize;
                byte backIdx = this.layerData[chunk][i][j];
                byte flip = this.flipData[chunk][i][j];
                if (backIdx < 0) {
                    continue;
                }
                this.mapGraphics.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
                int idx = (backIdx % tv) * this.cellSize;
                int row = (backIdx / tv) * this.cellSize;
                if (flip == 1) {
                    DrawUtil.drawTile(this.mapGraphics, img, (byte) 1, drawX - idx, drawY
                            - (img.getHeight() - row - this.cellSize));
                } else if (flip == 2) {
                    DrawUtil.drawTile(this.mapGraphics, img, (byte) 2, drawX
                            - (img.getWidth() - idx - this.cellSize), drawY - row);
                } else if (flip == 3) {
                    DrawUtil.drawTile(this.mapGraphics, img, (byte) 3, drawX
                            - (img.getWidth() - idx - this.cellSize), drawY
                            - (img.getHeight() - row - this.cellSize));
                } else {
                    this.mapGraphics.drawImage(img, drawX - idx, drawY - row, 0);
                }
            }
        }
        // Storing the origin just painted is what lets drawMap later tell which edge has been
        // exposed.
        this.bufferCol = cellX1;
        this.bufferRow = cellY1;
        // Restores the full 240 by 320 clip left narrowed by the per-tile clips.
        this.mapGraphics.setClip(0, 0, 240, 320);
    }
    /**
     * Blits the buffer shifted by the camera's position within its current cell.
     */
    private void drawBuffer(Graphics g) {
        // With cameraX = -37 and cellSize 16: 37 / 16 = 2, giving cellColsX = 32 and ix = -37 + 32
        // = -5, so the buffer is drawn 5 pixels left of the origin.
        int cellColsX = (-this.cameraX / this.cellSize) * this.cellSize;
        int ix = this.cameraX + cellColsX;
        int cellColsY = (-this.cameraY / this.cellSize) * this.cellSize;
        int iy = this.cameraY + cellColsY;
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.mapBuffer, ix, iy, 0);
    }
    /**
     * Maps key codes to the static flags. Positive codes 48 to 57, 42 and 35 are the Canvas
     * constants for digits 0 to 9, star and pound; negative codes are device-specific.
     */
    public final void keyPressed(int keyCode) {
        if (inputLocked) {
            return;
        }
        // Exits before anyKeyHeld is set, so a blocked press leaves no trace.
        if (this.actionPending && subState == 11) {
            return;
        }
        anyKeyHeld = true;
        switch (keyCode) {
            case 21:
            case -6:
            case -21:
                confirmKey = true;
                break;
            case -7:
            case -11:
            case -22:
            case 22:
                backPressed = true;
                break;
            case KEY_NUM5:
            case -5:
                actionPressed = true;
                break;
            // With chained set, this key is let through only in states 30 and 31; the next
            // key also allows 29, and the two after it allow only 30.
            case KEY_NUM2:
            case -1:
                if (this.chained && subState != 30 && subState != 31)
                    break;
                upPressed = true;
                break;
            case KEY_NUM8:
            case -2:
                if (this.chained && subState != 30 && subState != 29 && subState != 31)
                    break;
                downPressed = true;
                break;
            case KEY_NUM4:
            case -3:
                if (this.chained && subState != 30)
                    break;
                leftPressed = true;
                break;
            case KEY_NUM6:
            case -4:
                if (this.chained && subState != 30)
                    break;
                rightPressed = true;
                break;
            case KEY_STAR:
                starPressed = true;
                break;
            case KEY_POUND:
                poundPressed = true;
                break;
            case KEY_NUM0:
                num0Pressed = true;
                break;
            case KEY_NUM1:
                num1Pressed = true;
                break;
            case KEY_NUM3:
                num3Pressed = true;
                break;
            case KEY_NUM9:
                num9Pressed = true;
                break;
            case KEY_NUM7:
                num7Pressed = true;
                break;
        }
    }
    /**
     * Clears the flag of the released key and anyKeyHeld, with no lock checks, so a key pressed
     * before a lock is still released.
     */
    public final void keyReleased(int keyCode) {
        anyKeyHeld = false;
        switch (keyCode) {
            case 21:
            case -6:
            case -21:
                confirmKey = false;
                break;
            case -7:
            case -11:
            case -22:
            case 22:
                backPressed = false;
                break;
            case KEY_NUM5:
            case -5:
                actionPressed = false;
                break;
            case KEY_NUM2:
            case -1:
                upPressed = false;
                break;
            case KEY_NUM8:
            case -2:
                downPressed = false;
                break;
            case KEY_NUM4:
            case -3:
                leftPressed = false;
                break;
            case KEY_NUM6:
            case -4:
                rightPressed = false;
                break;
            case KEY_STAR:
                starPressed = false;
                break;
            case KEY_POUND:
                poundPressed = false;
                break;
            case KEY_NUM0:
                num0Pressed = false;
                break;
            case KEY_NUM1:
                num1Pressed = false;
                break;
            case KEY_NUM3:
                num3Pressed = false;
                break;
            case KEY_NUM9:
                num9Pressed = false;
                break;
            case KEY_NUM7:
                num7Pressed = false;
                break;
        }
    }
    /**
     * Resets every input flag at once, dropping any press not yet consumed.
     */
    public static void clearKeys() {
        confirmKey = false;
        backPressed = false;
        actionPressed = false;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        starPressed = false;
        poundPressed = false;
        anyKeyHeld = false;
        num0Pressed = false;
        num1Pressed = false;
        num3Pressed = false;
        num7Pressed = false;
        num9Pressed = false;
    }
    /**
     * Linear membership test; an empty array gives false.
     */
    private static boolean contains(int key, int[] bag) {
        for (int i1 = 0; i1 < bag.length; i1++) {
            if (bag[i1] == key)
                return true;
        }
        return false;
    }
    /**
     * Mode 111 stops the player; 0, 1 and 2 choose a track. Any other value reaches the shared
     * start code with whatever player is already stored. While musicOn is false, any call
     * stops and drops the player.
     */
    private void playTrack(int mode) {
        // Cleared on every call so the control is fetched again from the current player before the
        // volume is applied.
        this.volumeControl = null;

        if (this.musicOn) {
            try {
                // Stops and releases the player and marks nothing playing, but keeps the
                // reference.
                if (mode == 111 && bgmPlayer != null) {
                    if (bgmPlayer.getState() == Player.STARTED) {
                        bgmPlayer.stop();
                        bgmPlayer.close();
                    }
                    if (bgmPlayer.getState() == Player.PREFETCHED) {
                        bgmPlayer.deallocate();
                    }
                    currentTrack = -1;
                    return;
                }

                // Reapplies the volume even when the same mode is requested again.
                if (bgmPlayer != null) {
                    if (volumeControl == null)
                        volumeControl = (VolumeControl) bgmPlayer.getControl("VolumeControl");
                    if (volumeControl != null)
                        volumeControl.setLevel(this.volume);
                }
            } catch (Exception e) {
                DrawUtil.log("播放初始化音乐出错" + e);
                e.printStackTrace();
            }

            // Same mode as now playing: nothing restarts, so repeated calls each frame keep the
            // music continuous.
            if (currentTrack == mode)
                return;

            try {
                // The old player is stopped and closed before a new one is created, so only one is
                // ever playing.
                if (bgmPlayer != null && currentTrack != -1) {
                    if (bgmPlayer.getState() == Player.STARTED) {
                        bgmPlayer.stop();
                        bgmPlayer.close();
                    }
                    if (bgmPlayer.getState() == Player.PREFETCHED) {
                        bgmPlayer.deallocate();
                        bgmPlayer.close();
                    }
                }

                switch (mode) {
                    case 1:
                        // Lists are checked in order and the first match wins; a progress value in
                        // both rareStages and bossStages gets teding.mid.
                        if (contains(this.progress, rareStages)) {
                            bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/teding.mid"), "audio/midi");
                            break;
                        }
                        if (contains(this.progress, bossStages)) {
                            bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/teding.mid"), "audio/midi");
                            break;
                        }
                        if (contains(this.progress, normalStages)) {
                            bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/yiban.mid"), "audio/midi");
                            break;
                        }
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/game.mid"), "audio/midi");
                        break;
                    case 0:
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/menu.mid"), "audio/midi");
                        break;
                    case 2:
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/battle.mid"), "audio/midi");
                        break;
                }

                if (bgmPlayer != null) {
                    bgmPlayer.realize();
                    bgmPlayer.prefetch();
                    // A loop count of -1 repeats the track indefinitely.
                    bgmPlayer.setLoopCount(-1);
                    bgmPlayer.start();
                }
                // Recorded only after a successful start path; the catch resets it to -1 so the
                // next call tries again.
                currentTrack = mode;
            } catch (Exception e) {
                DrawUtil.log("播放加载音乐出错" + e);
                e.printStackTrace();
                currentTrack = -1;
            }
        } else {
            // Music off: any player is stopped and released and the reference set to null, so
            // re-enabling creates a fresh one.
            try {
                if (bgmPlayer != null) {
                    if (bgmPlayer.getState() == Player.STARTED) {
                        bgmPlayer.stop();
                        bgmPlayer.close();
                    }
                    if (bgmPlayer.getState() == Player.PREFETCHED) {
                        bgmPlayer.deallocate();
                    }
                    currentTrack = -1;
                    bgmPlayer = null;
                }
            } catch (Exception e) {
                DrawUtil.log("关闭音乐出错" + e);
                e.printStackTrace();
            }
        }
    }
    /**
     * Reads record 1 of the "wwtw" store in a fixed field order, which must match whatever wrote
     * it. data and data.inventory must already exist. Any exception ends the read silently, so fields
     * read before the failure keep their new values and the rest keep their old ones.
     */
    private void loadState() {
        try {
            RecordStore rs;
            // Opening with create set to true makes an empty store when none exists; with zero
            // records nothing is read.
            if ((rs = RecordStore.openRecordStore("wwtw", true)).getNumRecords() > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);

                // Each list is stored as a count followed by that many ints: a stored 2, 5, 9
                // gives memberIds {5, 9}.
                this.data.memberIds = new int[dis.readInt()];
                for (int i = 0; i < this.data.memberIds.length; i++)
                    this.data.memberIds[i] = dis.readInt();

                this.data.formation = new int[dis.readInt()];
                for (int i = 0; i < this.data.formation.length; i++)
                    this.data.formation[i] = dis.readInt();

                // Always exactly three ints, with no stored count.
                Assets.savedPosition = new int[3];
                for (int i = 0; i < Assets.savedPosition.length; i++) {
                    Assets.savedPosition[i] = dis.readInt();
                }

                // Nested tables store the row count, then for each row its length followed by its
                // values.
                this.data.stats = new int[dis.readInt()][];
                for (int i = 0; i < this.data.stats.length; i++) {
                    this.data.stats[i] = new int[dis.readInt()];
                    for (int j = 0; j < this.data.stats[i].length; j++) {
                        this.data.stats[i][j] = dis.readInt();
                    }
                }

                this.data.gear = new int[dis.readInt()][];
                for (int i = 0; i < this.data.gear.length; i++) {
                    this.data.gear[i] = new int[dis.readInt()];
                    for (int j = 0; j < this.data.gear[i].length; j++) {
                        this.data.gear[i][j] = dis.readInt();
                    }
                }

                // These two flags decide whether the drug and equipment rows follow in the record; skipping
                // them keeps the previous contents.
                this.hasNoDrugList = dis.readBoolean();
                this.hasNoEquipList = dis.readBoolean();

                if (!this.hasNoDrugList) {
                    this.data.inventory.drugRows = new int[dis.readInt()][];
                    for (int i = 0; i < this.data.inventory.drugRows.length; i++) {
                        this.data.inventory.drugRows[i] = new int[dis.readInt()];
                        for (int j = 0; j < this.data.inventory.drugRows[i].length; j++) {
                            this.data.inventory.drugRows[i][j] = dis.readInt();
                        }
                    }
                }
                if (!this.hasNoEquipList) {
                    this.data.inventory.equipRows = new int[dis.readInt()][];
                    for (int i = 0; i < this.data.inventory.equipRows.length; i++) {
                        this.data.inventory.equipRows[i] = new int[dis.readInt()];
                        for (int j = 0; j < this.data.inventory.equipRows[i].length; j++) {
                            this.data.inventory.equipRows[i][j] = dis.readInt();
                        }
                    }
                }
                // Exactly 336 booleans in row-major order, with no stored size.
                this.visited = new boolean[56][6];
                for (int i = 0; i < this.visited.length; i++) {
                    for (int j = 0; j < this.visited[i].length; j++) {
                        this.visited[i][j] = dis.readBoolean();
                    }
                }
                // Eight ints in this order: mapId, slot, mode, level, exp, gold, rank, progress.
                this.mapId = dis.readInt();
                this.data.points = dis.readInt();
                this.data.mode = dis.readInt();
                this.data.level = dis.readInt();
                this.data.exp = dis.readInt();
                this.data.gold = dis.readInt();
                this.data.rank = dis.readInt();
                this.progress = dis.readInt();
                // Five trailing booleans end the record.
                this.flying = dis.readBoolean();
                this.pillQuestActive = dis.readBoolean();
                this.pillQuestDone = dis.readBoolean();
                this.iceQuestActive = dis.readBoolean();
                this.iceQuestDone = dis.readBoolean();

                dis.close();
                bais.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // a missing or unreadable save is ignored
        }
    }

	/*
	 * Holds the state of a game screen on a MIDP canvas and writes it to storage. saveGame turns
	 * flags, level data, grids, optional layer tables, visited marks and scalar progress into one
	 * record in a record store. hasSavedGame only checks whether that store holds any record and
	 * stores the answer in hasSave. The npcStates table of (id, value) rows is changed only through
	 * setPairValue, addPair and removePair, which scan it or rebuild it in place. getStagePairs (fixed
	 * rows) and generateStageLayout (random rows) are static and return new arrays without touching
	 * the field. drawColoredText draws text on a fixed-width grid using the shared static font, which
	 * must be set before it is called.
	 */
    /**
     * Builds the whole snapshot in memory with a DataOutputStream and stores it as one record.
     * Each field is written in a fixed order, and any reader has to follow that same order, so
     * adding or reordering a write changes the layout of every later byte.
     */
    private void saveGame() {
        try {
        	// Runs before anything is serialized, so whatever it updates is already in place when
        	// the fields below are captured.
        	copyPlayerPosition();
            // The two null flags are recomputed on every save, so they always match the layer
            // tables at the moment of writing.
            if (this.data.inventory.drugRows == null) {
                this.hasNoDrugList = true;
            } else {
                this.hasNoDrugList = false;
            }
            if (this.data.inventory.equipRows == null) {
                this.hasNoEquipList = true;
            } else {
                this.hasNoEquipList = false;
            }
            // Passing true creates the store if it does not exist yet, so the first save does not
            // need a separate setup step.
            RecordStore store = RecordStore.openRecordStore("wwtw", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // One-dimensional arrays are written as a length followed by that many ints, so a
            // reader can size its array before filling it.
            dos.writeInt(data.memberIds.length);
            for (int i = 0; i < data.memberIds.length; i++) {
                dos.writeInt(data.memberIds[i]);
            }

            dos.writeInt(data.formation.length);
            for (int i = 0; i < data.formation.length; i++) {
                dos.writeInt(data.formation[i]);
            }
            // Unlike the arrays above, the resource ids get no length prefix, so the reader must
            // already know how many there are.
            for (int i = 0; i < Assets.savedPosition.length; i++) {
                dos.writeInt(Assets.savedPosition[i]);
            }

            // Each 2-D table is written as the row count, then for every row its own length and
            // values, so rows of different lengths survive a save. For example, {{4,5},{6}}
            // becomes 2, 2, 4, 5, 1, 6.
            dos.writeInt(data.stats.length);
            for (int i = 0; i < data.stats.length; i++) {
                dos.writeInt(data.stats[i].length);
                for (int j = 0; j < data.stats[i].length; j++) {
                    dos.writeInt(data.stats[i][j]);
                }
            }

            dos.writeInt(data.gear.length);
            for (int i = 0; i < data.gear.length; i++) {
                dos.writeInt(data.gear[i].length);
                for (int j = 0; j < data.gear[i].length; j++) {
                    dos.writeInt(data.gear[i][j]);
                }
            }

            // Both presence flags come before either table. A null table adds no bytes at all, so
            // a reader has to check these flags before trying to read a table.
            dos.writeBoolean(hasNoDrugList);
            dos.writeBoolean(hasNoEquipList);

            if (!hasNoDrugList) {
                dos.writeInt(data.inventory.drugRows.length);
                for (int i = 0; i < data.inventory.drugRows.length; i++) {
                    dos.writeInt(data.inventory.drugRows[i].length);
                    for (int j = 0; j < data.inventory.drugRows[i].length; j++) {
                        dos.writeInt(data.inventory.drugRows[i][j]);
                    }
                }
            }
            if (!hasNoEquipList) {
                dos.writeInt(data.inventory.equipRows.length);
                for (int i = 0; i < data.inventory.equipRows.length; i++) {
                    dos.writeInt(data.inventory.equipRows[i].length);
                    for (int j = 0; j < data.inventory.equipRows[i].length; j++) {
                        dos.writeInt(data.inventory.equipRows[i][j]);
                    }
                }
            }

            // The visited marks are written in row-major order, one boolean per cell.
            for (int i=0;i<visited.length;i++) {
            	for (int j=0;j<visited[i].length;j++) {
            		dos.writeBoolean(visited[i][j]);
            	}
            }

            // Scalar block: seven ints taken from mapId and the Assets object, then progress,
            // then five booleans. These have fixed widths, so their order alone defines where each
            // value lives.
            dos.writeInt(mapId);
            dos.writeInt(data.points);
            dos.writeInt(data.mode);
            dos.writeInt(data.level);
            dos.writeInt(data.exp);

            dos.writeInt(data.gold);
            dos.writeInt(data.rank);

            dos.writeInt(this.progress);
            dos.writeBoolean(flying);
            dos.writeBoolean(pillQuestActive);
            dos.writeBoolean(pillQuestDone);
            dos.writeBoolean(iceQuestActive);
            dos.writeBoolean(iceQuestDone);

            // This local array hides the field of the same name, so from here on data means the
            // serialized bytes, not the Assets object.
            byte[] data = baos.toByteArray();
            // the save always lives in the first record
            if (store.getNumRecords() > 0) {
                // Record IDs in a new record store start at 1. Overwriting ID 1 therefore targets
                // the record that the first save added.
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            dos.close();
            baos.close();
            store.closeRecordStore();
        } catch (Exception e) {
            // Any failure, such as opening the store or writing the record, ends the save
            // silently, and the caller is never told.
            return;
        }
    }
    /**
     * Opens the store with create set to true, so calling it also creates an empty store when none
     * exists. It treats any record count above zero as a saved game.
     */
    private void hasSavedGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("wwtw", true);
            if (store.getNumRecords() > 0) {
            	hasSave=true;
            } else {
            	hasSave=false;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // If an exception is thrown, hasSave keeps whatever value it had before the check.
            return;
        }
    }
    // Draws up to length characters; an '@' marks the next character to be overdrawn in color2.
    private static void drawColoredText(Graphics g, String text, int x, int y, int color1, int color2, int length) {
        // The length is clamped to the range 0 to text.length(). A negative value then draws
        // nothing, and an overlong one draws the whole string instead of making substring throw.
        if(length    < 0){
        	   length = 0;
        }
        if ( length > text.length()) {
        	   length = text.length();
        }
        g.setFont(font);
        int color = g.getColor();
        g.setColor(color1);

        // s2 collects only the characters actually drawn, not the '@' markers. Each character's x
        // is therefore x plus the fixed width times the number of characters drawn before it. For
        // example, with "a@bc" and length 4, 'a' is drawn at x, '@' is skipped, 'b' at x+w and 'c'
        // at x+2w.
        String s2 = "";
        String s = null;
        // flag stays set until the next non-'@' character is drawn, so two markers in a row affect
        // only one character.
        boolean flag = false;
        for (int i = 0; i < length; i++) {
            s = text.substring(i, i + 1);
            if (s.equals("@")) {
                flag = true;
                continue;
            }
            // In MIDP an anchor of 0 is treated as TOP|LEFT, so (x, y) is the top-left corner of
            // each character. Spacing uses one fixed character width rather than each glyph's own
            // width, which keeps columns aligned whatever font is in use.
            g.drawString(s, font.charWidth('\u9676') * s2.length() + x, y, 0);
            if (flag) {
                g.setColor(color2);
                // The marked character is drawn twice at the same spot: first in color1, then over
                // itself in color2.
                g.drawString(s, font.charWidth('\u9676') * s2.length() + x, y, 0);
                g.setColor(color1);
                flag = false;
            }
            s2 = s2 + s;
        }
        // The graphics color in effect on entry is restored, so callers see no side effect on the
        // color.
        g.setColor(color);
    }
    /**
     * Changes only the first row whose id equals index. It does nothing when the table is null or
     * the id is absent, so it never adds a row.
     */
    private void setPairValue(int index, int value) {

        if ( npcStates != null) {
            for (int i = 0; i < npcStates.length; i++) {
                if ( npcStates[i][0] == index) {
                    npcStates[i][1] = value;
                    return;
                }
            }

        }
    }
    /**
     * Appends a row at the end and never checks for an existing row with the same id, so
     * duplicates can build up. setPairValue and removePair then act only on the first match.
     */
    private void addPair(int index, int value) {

        if ( (npcStates == null)) {
        	 // A null table is the empty state, so the first insert makes a table of one row
        	 // instead of growing an existing one.
        	 npcStates = new int[1] [2];
                    npcStates[0][0] = index;
                    npcStates[0][1] = value;
                    return;

        }
    	int tempArray[][];

        // The rows are copied out, the table is made one row longer, and then the rows are copied
        // back. For example, a table of two rows becomes three, with the new row at position 2.
        tempArray = new int[npcStates.length][2];
        for (int i = 0; i < tempArray.length; i++) {
            System.arraycopy(npcStates[i], 0, tempArray[i], 0, 2);
        }
        npcStates = null;
        npcStates = new int[tempArray.length + 1][2];
        for (int i = 0; i < tempArray.length; i++) {
        	 System.arraycopy(tempArray[i], 0, npcStates[i], 0, 2);
        }
        npcStates[tempArray.length][0] = index;
        npcStates[tempArray.length][1] = value;

    }
    /**
     * Removes only the first row whose id matches. The table shrinks by one and later rows shift
     * down, keeping their order.
     */
    private void removePair(int index) {
    	if ((npcStates == null)) {

        	return;
        }
		int[][] tempArray;

        int offset = 0;
        boolean flag = false;
        // The search stops at the first match, and offset records its position for the copy below.
        for (int i = 0; i < npcStates.length; i++) {
            if (npcStates[i][0] == index) {
                flag = true;
                offset = i;
                break;
            }
        }

         if (flag) {
             // Removing the last remaining row puts the table back to null, the same empty state
             // that addPair checks for.
             if (npcStates.length == 1) {
            	 npcStates = null;
                 return;
               }

            // Rows before offset are copied straight across, and rows after it are read from one
            // position later. For example, removing id 21 from {{18,1},{21,3},{22,10}} gives
            // offset 1, so the result is {{18,1},{22,10}}.
            tempArray = new int[npcStates.length - 1][2];
            for (int i = 0; i < tempArray.length; i++) {
            	if (i < offset) {
            		System.arraycopy(npcStates[i], 0, tempArray[i], 0, 2);
            	}else if (i >= offset) {
            		System.arraycopy(npcStates[i + 1], 0, tempArray[i], 0, 2);
            	}
            }
          npcStates = null;
            npcStates = new int[tempArray.length][2];
            for (int i = 0; i < npcStates.length; i++) {
            	System.arraycopy(tempArray[i], 0, npcStates[i], 0, 2);
            }

        }
    }
    /**
     * Returns a new fixed table for each stage index from 0 to 21. Most stages have one row, while
     * stages 2 to 4 have two rows sharing the same value.
     */
    private static int[][] getStagePairs(int index) {
		int npcStates[][] = null;

		switch (index) {
        case 0:
        	npcStates = new int[1] [2];
            // The loop runs once and only ever writes row 0, so each of these cases produces a
            // single fixed row.
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 18;
                npcStates[0][1] = 1;
            }
            break;
        case 1:
        	npcStates = new int[1] [2];
        for (int i = 0; i < 1; i++) {
            npcStates[0][0] = 21;
            npcStates[0][1] = 3;
        }
            break;

        case 2:
		npcStates = new int[2] [2];
            npcStates[0][0] = 22;
            npcStates[0][1] = 10;
			npcStates[1][0] = 23;
            npcStates[1][1] = 10;

			break;
		case 3:
            npcStates = new int[2] [2];
            npcStates[0][0] = 24;
            npcStates[0][1] = 18;
            npcStates[1][0] = 25;
            npcStates[1][1] = 18;
			break;

		case 4:

            npcStates = new int[2] [2];
            npcStates[0][0] = 26;
            npcStates[0][1] = 18;
            npcStates[1][0] = 27;
            npcStates[1][1] = 18;
            break;

        case 5:
        	npcStates = new int[1] [2];
        for (int i = 0; i < 1; i++) {
            npcStates[0][0] = 28;
            npcStates[0][1] = 30;
        }
            break;
        case 6:
        	 npcStates = new int[ 1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 27;
                npcStates[0][1] = 35;
            }
            break;
        case 7:
        	npcStates = new int[1][2];
        for (int i = 0; i < 1; i++) {
            npcStates[0][0] = 29;
            npcStates[0][1] = 35;
        }
        break;
        case 8:
        	npcStates = new int[1][2];
        for (int i = 0; i < 1; i++) {
            npcStates[0][0] = 30;
            npcStates[0][1] = 45;
        }
        break;
        case 9:
        	npcStates = new int[1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 36;
                npcStates[0][1] = 18;
            }
            break;
        case 10:
        	npcStates = new int[1] [2];
        	for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 31;
                npcStates[0][1] = 50;
            }
			break;

		case 11:

            npcStates = new int[1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 31;
                npcStates[0][1] = 55;
            }
            break;
		case 12:
			npcStates = new int[1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 32;
                npcStates[0][1] = 63;
            }
            break;
		case 13:
			npcStates = new int[1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 33;
                npcStates[0][1] = 70;
            }
            break;
		case 14:
			npcStates = new int[1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 34;
                npcStates[0][1] = 70;
            }
            break;
		case 15:
			npcStates = new int[1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 35;
                npcStates[0][1] = 75;
            }
            break;

		case 16:
			npcStates = new int[1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 36;
                npcStates[0][1] = 65;
            }
            break;

		case 17:
            npcStates = new int[1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 37;
                npcStates[0][1] = 80;
            }
            break;

		case 18:
			npcStates = new int[1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 22;
                npcStates[0][1] = 8;
            }
            break;
		case 19:
			npcStates = new int[1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 36;
                npcStates[0][1] = 85;
            }
            break;
		case 20:
			npcStates = new int[1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 38;
                npcStates[0][1] = 45;
            }
            break;
		case 21:
            npcStates = new int[1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 38;
                npcStates[0][1] = 96;
            }
            break;
        }
        // Any index outside 0 to 21 falls through the switch, so the method returns null.
        return npcStates;
    }
    /**
     * For each listed index, picks a random row count and then fills every row with a random id
     * and value from that case's ranges. The local array shares its name with the field, but it is
     * separate from it and the field is left untouched.
     */
    private static int[][] generateStageLayout(int index) {
		 int npcStates[][] = null;

        switch (index) {
        case 0:
            // Math.abs turns any negative result from RandomUtil.between into a non-negative one
            // before it is used as an array size.
            int numEntries = DrawUtil.random(1, 2);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            // Each row is drawn on its own, so several rows can end up with the same id.
            for (int i = 0; i < numEntries; i++) {
                int npcId = DrawUtil.random(2, 4);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = DrawUtil.random(1, 5);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;

        case 5:
            numEntries = DrawUtil.random(2, 3);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = DrawUtil.random(0, 2);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = DrawUtil.random(4, 7);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 6:
            numEntries = DrawUtil.random(2, 3);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = DrawUtil.random(0, 2);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = DrawUtil.random(7, 10);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 7:
            numEntries = DrawUtil.random(2, 4);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = DrawUtil.random(3, 5);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = DrawUtil.random(10, 15);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 8:
        	numEntries = DrawUtil.random(2, 4);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = DrawUtil.random(3, 5);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = DrawUtil.random(15, 20);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 9:
        	numEntries = DrawUtil.random(2, 4);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = DrawUtil.random(3, 5);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = DrawUtil.random(20, 25);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 10:
            numEntries = DrawUtil.random(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = DrawUtil.random(16, 17);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = DrawUtil.random(82, 85);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 11:
            numEntries = DrawUtil.random(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = DrawUtil.random(16, 17);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = DrawUtil.random(86, 90);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 12:

        	 numEntries = DrawUtil.random(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = DrawUtil.random(16, 17);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = DrawUtil.random(91, 94);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
        	break;
        case 13:
            numEntries = DrawUtil.random(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = DrawUtil.random(16, 17);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = DrawUtil.random(95, 99);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 15:
            numEntries = DrawUtil.random(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = DrawUtil.random(5, 7);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = DrawUtil.random(26, 29);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 16:
            numEntries = DrawUtil.random(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = DrawUtil.random(5, 7);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = DrawUtil.random(30, 32);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 19:
            numEntries = DrawUtil.random(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = DrawUtil.random(5, 7);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = DrawUtil.random(33, 35);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 20:
            numEntries = DrawUtil.random(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = DrawUtil.random(7, 8);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = DrawUtil.random(36, 40);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 21:
            numEntries = DrawUtil.random(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = DrawUtil.random(7, 8);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = DrawUtil.random(41, 45);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 24:
            numEntries = DrawUtil.random(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = DrawUtil.random(0, 2);
                npcId = Math.abs(npcId);
                // In these cases the random number is used as an index into a three-entry list
                // instead of being stored as the id. It must therefore fall between 0 and 2 for
                // the lookup to succeed.
                int npcIds[] = (new int[] {
                    8, 10, 11
                });
                // For example, a random 1 picks id 10 and a random 2 picks id 11.
                npcStates[i][0] = npcIds[npcId];
                int value = DrawUtil.random(46, 49);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;

        case 25:
            numEntries = DrawUtil.random(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = DrawUtil.random(0, 2);
                npcId = Math.abs(npcId);
                int npcIds[] = (new int[] {
                    8, 10, 11
                });
                npcStates[i][0] = npcIds[npcId];
                int value = DrawUtil.random(50, 53);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;

        case 26:
            numEntries = DrawUtil.random(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = DrawUtil.random(0, 2);
                npcId = Math.abs(npcId);
                int npcIds[] = (new int[] {
                    8, 10, 11
                });
                npcStates[i][0] = npcIds[npcId];
                int value = DrawUtil.random(53, 56);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;

        case 27:
            numEntries = DrawUtil.random(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = DrawUtil.random(0, 2);
                npcId = Math.abs(npcId);
                int npcIds[] = (new int[] {
                    8, 10, 11
                });
                npcStates[i][0] = npcIds[npcId];
                int value = DrawUtil.random(57, 60);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 28:
        	numEntries = DrawUtil.random(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                // From here the ids are drawn directly from their range again, as in the earlier
                // cases.
                int npcId = DrawUtil.random(11, 13);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = DrawUtil.random(61, 63);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 29:
            numEntries = DrawUtil.random(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = DrawUtil.random(11, 13);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = DrawUtil.random(64, 65);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 31:
            numEntries = DrawUtil.random(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = DrawUtil.random(14, 15);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = DrawUtil.random(66, 69);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 32:
            numEntries = DrawUtil.random(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = DrawUtil.random(14, 15);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = DrawUtil.random(70, 73);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 33:
            numEntries = DrawUtil.random(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = DrawUtil.random(14, 15);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = DrawUtil.random(74, 77);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 34:
            numEntries = DrawUtil.random(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = DrawUtil.random(14, 15);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = DrawUtil.random(78, 81);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;

        }
        // Indices that have no case, such as 1 to 4, 14, 17, 18, 22, 23 and 30, return null, and
        // callers must handle that.
        return npcStates;
    }

	/*
	 * Runs the map, cutscene and battle screens of a game on a canvas painted at a fixed 240x320 size.
	 * loadLevel resets actors and objects and loads the level's script, map and cutscene table, then
	 * hands over to screen 49. From there updateScene and drawScene pick their work each frame from
	 * the static sub-state subState, with 11 as free play or cutscene playback. A battle starts with
	 * a white and black flash that leads to screen 45; loadBattle then builds a BattleScene and moves
	 * to screen 46, and endBattle tears it down and picks the next screen from the result. The overlay
	 * and popup screens share the static panelState, and the static key flags are shared with the
	 * rest of the game.
	 */
    /**
     * Builds a battle in fixed stages with nextFrame calls between them; any exception is logged
     * and the method returns without calling setScreen, so the current screen stays in place.
     */
    private void loadBattle() {
        try {
            nextFrame();
            if (loadingImage == null) {
                loadingImage = DrawUtil.loadImage("/load/loading.png");
            }
            nextFrame();
            // memberCount comes from a first pass over the formation, and the second pass below
            // fills the array with the same test, so filled ends equal to memberCount; for example
            // formation {2, -1, 0} gives members {2, 0}.
            int memberCount = 0;
            int filled = 0;
            nextFrame();
            if (scriptedBattle) {
                // Scripted battle 0 always fields only member 0, whatever the formation holds.
                if (scriptedBattleId == 0) {
                    memberCount = 1;
                } else {
                    for (int slot = 0; slot < data.formation.length; slot++) {
                        if (data.formation[slot] >= 0) {
                            memberCount++;
                        }
                    }
                }
            } else {
                for (int slot = 0; slot < data.formation.length; slot++) {
                    if (data.formation[slot] >= 0) {
                        memberCount++;
                    }
                }
            }
            nextFrame();
            int[] members = new int[memberCount];
            nextFrame();
            if (scriptedBattle) {
                if (scriptedBattleId == 0) {
                    members[0] = 0;
                } else {
                    for (int slot = 0; slot < data.formation.length; slot++) {
                        if (data.formation[slot] >= 0) {
                            members[filled++] = data.formation[slot];
                        }
                    }
                }
            } else {
                for (int slot = 0; slot < data.formation.length; slot++) {
                    if (data.formation[slot] >= 0) {
                        members[filled++] = data.formation[slot];
                    }
                }
            }
            nextFrame();
            int[][] enemyGroups;
            // Scripted battles take their enemies from the battle id; any other battle uses the
            // number of the current map in select.
            if (scriptedBattle) {
                enemyGroups = getStagePairs(scriptedBattleId);
            } else {
                enemyGroups = generateStageLayout(mapId);
            }
            nextFrame();
            if (scriptedBattle) {
                canEscape = false;
            } else {
                canEscape = true;
            }
            if (sparring) {
                gainsRewards = false;
            } else {
                gainsRewards = true;
            }
            battleScene = new BattleScene(this, members, enemyGroups, canEscape, gainsRewards, scriptedBattle);
            battleStarting = false;
            flashFrames = 0;
            // Cleared only after the constructor has read it, so this battle keeps its scripted
            // settings while the next one does not.
            scriptedBattle = false;
            nextFrame();
            battleScene.init(data, members.length, enemyGroups.length);
            nextFrame();
            // battle background depends on the current map
            int background = 1;
            // Example: select 3 falls in the second list and gives 2, select 12 passes both
            // exclusions and matches the last list for 3, and select 24 matches none of the lists
            // and keeps 1.
            if (mapId != 0 && mapId != 5 && mapId != 6 && mapId != 7 && mapId != 8 && mapId != 9 && mapId != 15
                    && mapId != 16 && mapId != 19 && mapId != 20 && mapId != 21 && mapId != 28 && mapId != 29
                    && mapId != 31 && mapId != 32) {
                if (mapId != 1 && mapId != 2 && mapId != 3 && mapId != 4 && mapId != 14 && mapId != 17
                        && mapId != 18 && mapId != 22 && mapId != 23 && mapId != 30 && mapId != 35) {
                    if (mapId == 10 || mapId == 11 || mapId == 12 || mapId == 13 || mapId == 26 || mapId == 27
                            || mapId == 33 || mapId == 34) {
                        background = 3;
                    }
                } else {
                    background = 2;
                }
            } else {
                background = 1;
            }
            // These progress checks run after the map choice and override it; progress 1 or 2 is
            // checked last, so it always ends at background 1.
            if (progress == 5) {
                background = 2;
            }
            if (progress == 1 || progress == 2) {
                background = 1;
            }
            battleScene.setBackground(background);
            nextFrame();
            battleScene.loadResources();
            nextFrame();
            battleScene.placeUnits();
            battleScene.resetTurn();
            nextFrame();
            // The turn search starts from index 0, so nextTurn picks the first unit to act from
            // turnOrder before screen 46 starts drawing the battle.
            battleScene.turnIndex = 0;
            battleScene.turnIndex = battleScene.nextTurn(battleScene.turnOrder, battleScene.turnIndex,
                    battleScene.unitCount);
            setScreen(46);
            return;
        } catch (Exception e) {
            DrawUtil.logError(new StringBuffer().append("\u52a0\u8f7d\u6218\u6597\u51fa\u9519").append(e).toString());
            return;
        }
    }
    /**
     * Called on every drawScene frame: while battleStarting is set, each call paints the screen white
     * and even counts paint it black again, so frames alternate white, black, white; on count 11
     * it moves to screen 45. While the flag is clear, the counter is held at 0, and loadBattle
     * also resets it.
     */
    private void drawBattleFlash(Graphics graphics) {
        DrawUtil.resetClip(graphics);
        if (battleStarting) {
            flashFrames++;
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            if (flashFrames % 2 == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
            if (flashFrames == 11) {
                setScreen(45);
                return;
            }
        } else {
            flashFrames = 0;
        }
    }
    /**
     * The ending panel is drawn over the battle only while the sub-state is 31.
     */
    private void drawBattle(Graphics graphics) {
        battleScene.draw(graphics);
        if (subState == 31) {
            drawSmsScreen(graphics);
        }
    }
    /**
     * Input is read on every tick, but battle logic runs only in sub-state 11; in state 31 the
     * ending updates instead.
     */
    private void updateBattle() {
        playTrack(2);
        if (subState == 11) {
            battleScene.update();
            return;
        }
        if (subState == 31) {
            handleSmsInput();
        }
    }
    private void endBattle() {
        int i = 0;
        // The result is read before dispose and clear, because battleScene is dropped right after.
        boolean won = battleScene.won;
        battleScene.dispose();
        battleScene.clear();
        battleScene = null;
        // Dropping the loading image makes the next loadBattle load it again.
        loadingImage = null;
        // Sparring loss: screen 7 if backToMap is set, otherwise 48. Sparring win: restore
        // the party, then 48. Normal win: screen 2. Normal loss: 7 if backToMap is set,
        // otherwise 48.
        if (sparring) {
            if (!won) {
                sparring = false;
                if (backToMap) {
                    setScreen(7);
                    return;
                }
                setScreen(48);
                return;
            }
            // a won sparring match restores the party
            for (int member = 0; member < data.memberIds.length; member++) {
                // Each party id gets its current HP and MP set to its maximums.
                data.setHp(data.memberIds[member], data.getMaxHp(data.memberIds[member]));
                data.setMp(data.memberIds[member], data.getMaxSpirit(data.memberIds[member]));
            }
            sparring = false;
        } else {
            if (won) {
                setScreen(2);
                return;
            }
            if (backToMap) {
                setScreen(7);
                return;
            }
        }
        setScreen(48);
    }
    private void drawOverlay(Graphics graphics) {
        if (panelState == 0) {
            shopPanel.paint(graphics);
        }
    }
    /**
     * The screen is released and its reference dropped on the tick that sees state 1, and
     * panelState goes back to 0 so that the next overlay or popup starts running.
     */
    private void updateOverlay() {
        if (panelState == 0) {
            shopPanel.update();
            return;
        }
        if (panelState == 1) {
            panelState = 0;
            shopPanel.release();
            shopPanel = null;
            setState(11);
        }
    }
    private void drawPopup(Graphics graphics) {
        if (panelState == 0) {
            enhanceScreen.paint(graphics);
        }
    }
    /**
     * Same close steps as updateOverlay, through the same static panelState.
     */
    private void updatePopup() {
        if (panelState == 0) {
            enhanceScreen.update();
            return;
        }
        if (panelState == 1) {
            panelState = 0;
            enhanceScreen.releaseResources();
            enhanceScreen = null;
            setState(11);
        }
    }
    /**
     * Loads the twelve frame images k0 to k11 once; drawMessageBox needs them, and
     * releaseTeamImages nulls them so they load again later.
     */
    private void loadFrameImages() {
        if (frameImages == null) {
            frameImages = new Image[12];
            for (int i = 0; i < frameImages.length; i++) {
                frameImages[i] = DrawUtil.loadImage(new StringBuffer().append("/ui/team2/k").append(i).append(".png").toString());
            }
        }
    }
    /**
     * Loaded once until releaseTeamImages is called; slot 11 is filled out of order, and slots 1
     * and 2 are loaded with alpha values 50 and 90.
     */
    private void loadTeamImages() {
        if (frameImagesAlt == null) {
            frameImagesAlt = new Image[13];
            frameImagesAlt[0] = DrawUtil.loadImage("/ui/team2/sxl_bt.png");
            frameImagesAlt[1] = DrawUtil.loadImageAlpha("/ui/team2/white.png", 50);
            frameImagesAlt[2] = DrawUtil.loadImageAlpha("/ui/team2/wenli.png", 90);
            frameImagesAlt[11] = DrawUtil.loadImage("/ui/team2/cdl_sx.png");
            frameImagesAlt[3] = DrawUtil.loadImage("/ui/team2/zi_rolem.png");
            frameImagesAlt[4] = DrawUtil.loadImage("/ui/team2/mid.png");
            frameImagesAlt[5] = DrawUtil.loadImage("/ui/team2/zi_ming.png");
            frameImagesAlt[6] = DrawUtil.loadImage("/ui/team2/ui_lv.png");
            frameImagesAlt[7] = DrawUtil.loadImage("/ui/team2/zi_hmn.png");
            frameImagesAlt[8] = DrawUtil.loadImage("/ui/team2/shu_hmn.png");
            frameImagesAlt[9] = DrawUtil.loadImage("/ui/team2/b_num.png");
            frameImagesAlt[10] = DrawUtil.loadImage("/ui/team2/zi_dui.png");
            frameImagesAlt[12] = DrawUtil.loadImage("/ui/team2/zi_rolem2.png");
        }
    }
    private void releaseTeamImages() {
        frameImages = null;
        frameImagesAlt = null;
    }
    /**
     * Returns the sprite definition path at 0 and its image path at 1; any hero number outside 0
     * to 4 leaves both entries as the empty strings they start with.
     */
    public static String[] heroSpritePaths(int hero) {
        String[] paths = {"", ""};
        switch (hero) {
            case 0:
                paths[0] = "/spx/nan1.sprite";
                paths[1] = "/spx/nan1.png";
                break;
            case 1:
                paths[0] = "/spx/nan2.sprite";
                paths[1] = "/spx/nan2.png";
                break;
            case 2:
                paths[0] = "/spx/nv1.sprite";
                paths[1] = "/spx/nv1.png";
                break;
            case 3:
                paths[0] = "/spx/nv2.sprite";
                paths[1] = "/spx/nv2.png";
                break;
            case 4:
                paths[0] = "/spx/nan3.sprite";
                paths[1] = "/spx/nan3.png";
                break;
            default:
                break;
        }
        return paths;
    }
    /**
     * Counts the actors from 0 through lastActor inclusive whose actionType is 65 and sets that
     * ordinal's flag in the group's row. Example: with type 65 at indexes 1 and 3 and lastActor 3,
     * count is 2 and actorFlags[group][1] is set; rows that are null are skipped, and actors up to
     * lastActor must be non-null.
     */
    private void markActorFlag(int group, int lastActor) {
        int count = 0;
        for (int idx = 0; idx < lastActor + 1; idx++) {
            if (sprites[idx].type == 65) {
                count++;
            }
        }
        if (visited[group] != null) {
            visited[group][count - 1] = true;
        }
    }
    private void drawMessageBox(Graphics graphics, String message) {
        DrawUtil.resetClip(graphics);
        // Frame at x 5, y 145, 230 wide and 35 high; the text is anchored at x 120 with
        // HCENTER|TOP (17), so it is centred across the 240-wide screen.
        DrawUtil.drawFrame(graphics, frameImages, 3176074, 5, 145, 230, 35);
        graphics.setColor(16777215);
        graphics.drawString(message, 120, 150, Graphics.HCENTER | Graphics.TOP);
    }
    private void drawReward(Graphics graphics) {
        drawMessageBox(graphics, rewardList.messages[rewardIndex]);
    }
    /**
     * Grants one reward per fire press: the reward's type row in Assets.rewardTypes gives the
     * category in [0] (0 money, 1 item, 2 equipment, 3 experience) and the item or equipment id in
     * [1], and rewards[i][1] is the amount. After the last message it returns to sub-state 11.
     */
    private void updateReward() {
        if (confirmKey) {
            clearKeys();
            if (Assets.rewardTypes[rewardList.rewards[rewardIndex][0]][0] == 0) {
                data.gold += rewardList.rewards[rewardIndex][1];
            } else if (Assets.rewardTypes[rewardList.rewards[rewardIndex][0]][0] == 1) {
                data.inventory.addItem(Assets.rewardTypes[rewardList.rewards[rewardIndex][0]][1],
                        rewardList.rewards[rewardIndex][1]);
            } else if (Assets.rewardTypes[rewardList.rewards[rewardIndex][0]][0] == 2) {
                data.inventory.addEquipment(Assets.rewardTypes[rewardList.rewards[rewardIndex][0]][1], 0,
                        rewardList.rewards[rewardIndex][1]);
            } else if (Assets.rewardTypes[rewardList.rewards[rewardIndex][0]][0] == 3) {
                data.exp += rewardList.rewards[rewardIndex][1];
            }
            rewardIndex++;
            if (rewardIndex > rewardList.messages.length - 1) {
                setState(11);
            }
        }
    }
    /**
     * Reads the cutscene table one byte at a time, using available() as its length. Decoded text
     * such as <2>~1,2,3,4|~5,6,7,8| gives rows {1,2,3,4} and {5,6,7,8}: '<' starts the row count,
     * '>' ends it and allocates the table, '~' starts a row, ',' stores a value and '|' stores the
     * last one and moves to the next row.
     */
    private void loadCartoonData(int id) {
        try {
            StringBuffer buffer = new StringBuffer();
            byte[] oneByte = new byte[1];
            int readingCount = 0;
            int readingValue = 0;
            int readingRows = 0;
            cartoonLoaded = true;
            InputStream resourceAsStream = getClass()
                    .getResourceAsStream(new StringBuffer().append("/cartoon/cartoon").append(id).append("_data")
                    .toString());
            // When the battle was won, cutscene 1 reads its win table in place of the normal one.
            if (id == 1 && battleWon) {
                resourceAsStream = getClass()
                        .getResourceAsStream(new StringBuffer().append("/cartoon/cartoon").append(id).append("_win")
                        .append("_data").toString());
            }
            int available = resourceAsStream.available();
            int row = 0;
            int col = 0;
            int rowCount = 0;
            for (int pos = 0; pos < available; pos++) {
                resourceAsStream.read(oneByte);
                // bytes are stored shifted by 10
                oneByte[0] -= 10;
                // Each marker byte is swapped for a fresh zero byte after it is handled, so later
                // tests in the same pass do not match it and it is never added to the buffer.
                if (new String(oneByte).equals(">")) {
                    readingCount = 0;
                    readingRows = 1;
                    try {
                        rowCount = Integer.parseInt(buffer.toString());
                    } catch (Exception e) {
                        DrawUtil.logError(new StringBuffer().append("\u7ed9\u503c\u51fa\u9519").append(e).toString());
                    }
                    cartoonFrames = new int[rowCount][4];
                    buffer = new StringBuffer();
                    oneByte = new byte[1];
                }
                // Only digits between '<' and '>' reach the buffer here, because '<' turns
                // counting on after this append and '>' turns it off before.
                if (readingCount != 0) {
                    buffer.append(new String(oneByte));
                    oneByte = new byte[1];
                }
                if (new String(oneByte).equals("<")) {
                    readingCount = 1;
                    buffer = new StringBuffer();
                    oneByte = new byte[1];
                }
                // Once the count is known, digits are collected only between '~' and '|'; anything
                // after a '|' and before the next '~' is ignored.
                if (readingRows != 0) {
                    if (new String(oneByte).equals("|")) {
                        readingValue = 0;
                        cartoonFrames[row][col] = Integer.parseInt(buffer.toString());
                        buffer = new StringBuffer();
                        col = 0;
                        // Parsing stops as soon as the last counted row is closed, so any bytes
                        // after it are never read.
                        if (row >= rowCount - 1) {
                            return;
                        }
                        row++;
                    }
                    if (readingValue != 0) {
                        if (new String(oneByte).equals(",")) {
                            cartoonFrames[row][col++] = Integer.parseInt(buffer.toString());
                            buffer = new StringBuffer();
                        } else {
                            buffer.append(new String(oneByte));
                        }
                    }
                    if (new String(oneByte).equals("~")) {
                        readingValue = 1;
                        col = 0;
                        buffer = new StringBuffer();
                    }
                    oneByte = new byte[1];
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Resets the scene and loads the level for the current progress value in stages, then starts
     * cutscene mode and moves to screen 49; an exception only prints its trace.
     */
    private void loadSceneLevel() {
        try {
            resetSwipe();
            nextFrame();
            clearMoveFlags();
            nextFrame();
            stopScript();
            nextFrame();
            nextFrame();
            // Every actor and object slot is nulled and both counts are zeroed, so updateScene
            // loops only over what this load adds.
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = null;
            }
            spriteCount = 0;
            for (int i = 0; i < effects.length; i++) {
                effects[i] = null;
            }
            effectCount = 0;
            nextFrame();
            // A new array is made on every load, so all three UI images are loaded again each
            // time.
            uiImages = new Image[3];
            if (uiImages[0] == null) {
                uiImages[0] = DrawUtil.loadImage("/ui/b0.png");
            }
            if (uiImages[1] == null) {
                uiImages[1] = DrawUtil.loadImage("/ui/b1.png");
            }
            if (uiImages[2] == null) {
                uiImages[2] = DrawUtil.loadImage("/ui/bn.png");
            }
            nextFrame();
            loadIcons();
            nextFrame();
            String path = "/map/";
            nextFrame();
            clearMapName();
            nextFrame();
            this.sceneNames = null;
            this.sceneEntries = null;
            this.sceneNames = new Vector();
            this.sceneEntries = new Vector();
            cloudImage = null;
            // Only these progress values get a cloud backdrop: 0, 1, 8, 10, 16 and 22 use cloud1,
            // the rest of the list use cloud0, and initClouds then sets up cloudPositions.
            if ((this.progress == 0) || (this.progress == 1) || (this.progress == 3) || (this.progress == 6) || (this.progress == 7) || (this.progress == 8) || (this.progress == 9) || (this.progress == 10) || (this.progress == 11) || (this.progress == 12) || (this.progress == 13) || (this.progress == 14) || (this.progress == 15) || (this.progress == 16) || (this.progress == 17) || (this.progress == 18) || (this.progress == 21) || (this.progress == 22) || (this.progress == 25)) {
                if ((this.progress != 0) && (this.progress != 1) && (this.progress != 8) && (this.progress != 10) && (this.progress != 16) && (this.progress != 22)) {
                    cloudImage = DrawUtil.loadImage("/load/cloud0.png");
                } else {
                    cloudImage = DrawUtil.loadImage("/load/cloud1.png");
                }
                randomizeStrips();
            }
            // Progress 59 skips the script, the map and the cutscene table.
            if (this.progress != 59) {
                loadScript(new StringBuffer().append("/cartoon/c").append(this.progress).append(".scene").toString());
            }
            nextFrame();
            if (this.progress != 59) {
                loadMap(new StringBuffer().append(path).append(this.mapName).append(".map").toString());
            }
            nextFrame();
            // select is the number after the first three characters of mapName, for example 12 for
            // a name ending in 12 after a three-character prefix. Progress 8, 22, 29, 50 and 59
            // force 50, and progress 140 keeps the old select and loads the CG image once.
            if ((this.progress != 8) && (this.progress != 22) && (this.progress != 29) && (this.progress != 50) && (this.progress != 59)) {
                if (this.progress != 140) {
                    mapId = Integer.parseInt(this.mapName.substring(3));
                } else if (cgImage == null) {
                    cgImage = DrawUtil.loadImage("/cg/cg1.png");
                }
            } else {
                mapId = 50;
            }
            nextFrame();
            if (this.progress != 59) {
                loadCartoonData(this.progress);
            }
            nextFrame();
            // Progress 140 places no map objects; it adds a single actor and uses a 16-pixel grid,
            // so 240/16 gives 15 visible columns and 320/16 gives 20 rows.
            if (this.progress != 140) {
                this.placeObjects(true);
            } else {
                addConditionalNpc("ximeny", 0, 0, 0, 1, 1);
                this.tileWidth = 16;
                this.tileHeight = 16;
                startCellX = 240 / this.tileWidth;
                startCellY = 320 / this.tileHeight;
            }
            nextFrame();
            this.placeHero(startCellX, startCellY);
            nextFrame();
            this.clearMapName();
            nextFrame();
            this.resetCamera();
            nextFrame();
            // Every level starts in cutscene playback from phase 0, and sceneBusy is cleared so
            // that dialog can advance.
            chained = true;
            scriptIndex = 0;
            nextFrame();
            inputLocked = false;
            setScreen(49);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
    /**
     * Ticks the map screen after handleInput(1). During a fade-in or fade-out nothing else runs
     * except the credits in state 29.
     */
    private void updateScene() {
        playTrack(1);
        if (subState != 29 && (fadeIn || isCartoonActive)) {
            return;
        }
        switch (subState) {
            case 10:
                // Dialog advances only while the scene is not busy, and a running cutscene
                // continues right after the dialog step.
                if (!inputLocked) {
                    advanceText();
                    if (chained) {
                        updateWalk();
                    }
                }
                break;
            case 11:
                try {
                    if (chained) {
                        applyHeroInput();
                        // After scripted battle 1 or 13 in progress 7, cartoonPhase picks the
                        // dialog, question or ending to start. Battle 1 won runs phases 0 to 5 and
                        // lost runs 0 to 2, battle 13 runs 0 to 1, and any later phase clears the
                        // id, sets the sub-state to -1 and moves to screen 48.
                        if (progress == 7 && scriptedBattleId == 1) {
                            if (battleWon) {
                                if (scriptIndex == 0) {
                                    setSpeaker(1);
                                    loadDialogue(1, 25, 0);
                                } else if (scriptIndex == 1) {
                                    setSpeaker(2);
                                    loadDialogue(3, 5, 0);
                                } else if (scriptIndex == 2) {
                                    startScene("\u662f\u5426\u8ddf\u5e08\u59b9\u518d\u6bd4\u4e00\u573a?");
                                } else if (scriptIndex == 3) {
                                    setPendingPage(7);
                                } else if (scriptIndex == 4) {
                                    setSpeaker(1);
                                    loadDialogue(1, 27, 0);
                                } else if (scriptIndex == 5) {
                                    setSpeaker(1);
                                    loadDialogue(3, 7, 0);
                                } else {
                                    scriptedBattleId = 0;
                                    subState = -1;
                                    setScreen(48);
                                }
                            } else if (scriptIndex == 0) {
                                setSpeaker(1);
                                loadDialogue(1, 28, 0);
                            } else if (scriptIndex == 1) {
                                setSpeaker(2);
                                loadDialogue(3, 8, 0);
                            } else if (scriptIndex == 2) {
                                setSpeaker(2);
                                loadDialogue(1, 29, 0);
                            } else {
                                scriptedBattleId = 0;
                                subState = -1;
                                setScreen(48);
                            }
                        } else if (progress == 7 && scriptedBattleId == 13) {
                            if (scriptIndex == 0) {
                                setSpeaker(1);
                                loadDialogue(3, 6, 0);
                            } else if (scriptIndex == 1) {
                                setSpeaker(2);
                                loadDialogue(1, 26, 0);
                            } else {
                                scriptedBattleId = 0;
                                subState = -1;
                                setScreen(48);
                            }
                        } else {
                            runScript();
                        }
                    } else if (player != null) {
                        updateHero();
                        checkSpriteInteraction();
                    }
                    updateEffects();
                    // Only the first spriteCount slots are visited, and inactive actors are
                    // skipped; contact with the player is checked once for each active actor.
                    for (int i = 0; i < spriteCount; i++) {
                        if (sprites[i].visible) {
                            if (sprites[i].moving) {
                                stepSpriteSlow(sprites[i]);
                            }
                            if (sprites[i].turning) {
                                releaseTarget(sprites[i]);
                            }
                            updateSpriteDistances(player);
                            if (sprites[i].type != 0) {
                                updateActiveSpriteDistances(sprites[i]);
                            }
                            sprites[i].update();
                        }
                    }
                    // The camera updates after all actors have moved, so it follows this tick's
                    // positions.
                    drawMap();
                    updateWait();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 17:
                handleChoiceInput();
                return;
            case 27:
                processTurn();
                return;
            case 28:
                return;
            case 29:
                scrollCredits();
                return;
            case 30:
                handleOptionInput();
                return;
            case 31:
                handleSmsInput();
                return;
            default:
                break;
        }
    }
    /**
     * Paints in layers, each over the last: a black clear, the map (or the centred CG image for
     * progress 140), the sub-state panel at y 256, the HUD, an optional black cover, the battle
     * flash and then the fade transitions.
     */
    private void drawScene(Graphics graphics) {
        try {
            DrawUtil.resetClip(graphics);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if (progress != 140) {
                drawWorld(graphics);
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(cgImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            }
            graphics.setClip(0, 0, 240, 320);
            if (subState == 10) {
                graphics.setClip(0, 0, 240, 320);
                paintDialogue(graphics, 0, 256);
            }
            if (subState == 17) {
                graphics.setClip(0, 0, 240, 320);
                drawChoice(graphics, 0, 256);
            }
            int i = 0;
            if (subState == 27) {
                DrawUtil.resetClip(graphics);
                drawMessageBox(graphics, 126, 230, 54);
            }
            // The credits clear actionPending on each frame and are also left out of both fades.
            if (subState == 29) {
                actionPending = false;
                drawCredits(graphics);
            }
            if (subState == 30) {
                drawOptions(graphics);
            }
            if (subState == 31) {
                drawSmsScreen(graphics);
            }
            drawSceneEffect(graphics);
            if (actionPending) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
            drawBattleFlash(graphics);
            if (subState != 29 && fadeIn) {
                DrawUtil.resetClip(graphics);
                int k = 0;
                int[] fade = {5, 0, 0, 240, 320, 0, 3, 10};
                boolean running;
                // The fade-in flag drops when Transition.draw returns false, which ends the freeze
                // in updateScene.
                if (!(running = Transition.draw(graphics, true, true, fade[0], fade[1], fade[2], fade[3], fade[4], fade[5], fade[6], fade[7]))) {
                    fadeIn = false;
                }
            }
            if (subState != 29 && isCartoonActive) {
                DrawUtil.resetClip(graphics);
                transitionTimer = 10;
                int[] fade = {5, 0, 0, 240, 320, 0, 3, 10};
                boolean running;
                // When the fade-out finishes, actionPending is set, so the screen stays covered in
                // black on later frames until something clears it.
                if (!(running = Transition.draw(graphics, true, false, fade[0], fade[1], fade[2], fade[3], fade[4], fade[5], fade[6], fade[7]))) {
                    isCartoonActive = false;
                    actionPending = true;
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
    /**
     * Stores the event type and two arguments and raises busy; the arguments array must
     * already hold three slots.
     */
    private void setPendingEvent(int type, int arg1, int arg2) {
        busy = true;
        eventArgs[0] = type;
        eventArgs[1] = arg1;
        eventArgs[2] = arg2;
    }

	/*
	 * Runs a J2ME canvas's scripted scene layer: short screen effects, choice menus, a scrolling
	 * credits page and a sliding title banner, each drawn one frame per call. startScene stores an
	 * effect id in eventArgs[0], sets busy and enters state 29. drawSceneEffect then replays
	 * drawSceneStep every frame until that step clears busy. When chained is set, a finishing step
	 * also bumps scriptIndex and zeroes stepTimer, which moves the script on. loadDialog fills optionLines
	 * and enters state 30. handleOptionInput moves the highlight kept in optionCursor and applies
	 * the chosen reward or dialogue branch. The credits pair drawCredits/scrollCredits scroll
	 * storyLines and end through finishCredits.
	 * The fields are shared state between the per-frame draw routines and the key handlers; the static
	 * key flags are read here and reset through clearKeys so each press is handled once.
	 */
    /**
     * Sets the menu id and puts the highlight on the first row before the labels are chosen. Ids 0
     * to 12 fill optionLines with two or three labels; any other id leaves it null but still switches
     * state.
     */
    private void loadDialog(int dialogId) {
        this.optionDialogId = dialogId;
        this.optionCursor = 0;
        this.optionLines = null;
        switch (dialogId) {
            case 0:
                this.optionLines = new String[]{"精深内家功", "外刚才是霸道"};
                break;
            case 1:
                this.optionLines = new String[]{"一寸长一寸强", "力量就是一切"};
                break;
            case 2:
                this.optionLines = new String[]{"重情重义", "信守承诺"};
                break;
            case 3:
                this.optionLines = new String[]{"奸商杨百万", "熟悉的人", "不知道"};
                break;
            case 4:
                this.optionLines = new String[]{"是我帮你穿的", "谁会多管闲事", "看到了"};
                break;
            case 5:
                this.optionLines = new String[]{"为什么要说", "不记的了"};
                break;
            case 6:
                this.optionLines = new String[]{"也许吧", "太早下结论了"};
                break;
            case 7:
                this.optionLines = new String[]{"带我们过", "再考虑下"};
                break;
            case 8:
                this.optionLines = new String[]{"他已经死了", "这事有蹊跷"};
                break;
            case 9:
                this.optionLines = new String[]{"喜欢这样", "以为你喜欢", "可以娶两个"};
                break;
            case 10:
                this.optionLines = new String[]{"四下再找一找", "找个人打听"};
                break;
            // Dialogs 11 and 12 share the same two-entry yes/no pair; handleOptionInput tells
            // them apart by optionDialogId.
            case 11:
            case 12:
                this.optionLines = new String[]{"是", "否"};
                break;
        }
        // The state is switched only after optionLines is filled, because the option menu reads
        // optionLines.length.
        setState(30);
    }
    /**
     * Draws only while busy is true; the step id comes from eventArgs[0] as set by startScene.
     */
    private void drawSceneEffect(Graphics graphics) {
        if (busy) {
            drawSceneStep(graphics, eventArgs[0]);
        }
    }
    /**
     * Draws one frame of the effect named by step. Each case ends the same way: busy goes false,
     * and only when chained is set does scriptIndex advance and stepTimer return to 0. The
     * full-screen fills use a fixed 240x320 area.
     */
    private void drawSceneStep(Graphics graphics, int step) {
        DrawUtil.resetClip(graphics);

        switch (step) {
            // stepTimer is raised before the test, so calls 1 to 9 paint black and the 10th ends
            // the step without painting.
            case 0:
                stepTimer++;
                if (stepTimer < 10) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                } else {
                    busy = false;
                    if (chained) {
                        scriptIndex++;
                        stepTimer = 0;
                    }
                }
                break;

            // Shakes the camera: even counts move it 5 left and odd counts 5 right. Twelve calls
            // (counts 0..11) make six of each, so cameraX ends where it started.
            case 1:
                if (stepTimer % 2 == 0) {
                    cameraX -= 5;
                } else {
                    cameraX += 5;
                }
                stepTimer++;
                if (stepTimer > 11) {
                    busy = false;
                    if (chained) {
                        scriptIndex++;
                        stepTimer = 0;
                    }
                }
                break;

            // Strobe: every frame is filled white and then black on even counts, so black and
            // white alternate for 12 frames. Case 5 below repeats the same steps.
            case 2:
            case 3:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 240, 320);
                if (stepTimer % 2 == 0) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                }
                stepTimer++;
                if (stepTimer > 11) {
                    busy = false;
                    if (chained) {
                        scriptIndex++;
                        stepTimer = 0;
                    }
                }
                break;

            case 4:
                // falling petals drifting sideways, wrapped back to the top
                if (petalSheet == null) {
                    // Built on the first frame only: 30 units start at y 0 with random x, action
                    // and sideways speed, all with zero fall speed.
                    petalSheet = new Effect("/ui/taohua.sprite", "/ui/taohua.png");
                    petals = new Unit[30];
                    for (int i = 0; i < 30; i++) {
                        petals[i] = new Unit(petalSheet, 0, Math.abs(DrawUtil.random(0, 240)), 0);
                        petals[i].setAction(Math.abs(DrawUtil.random(0, 3)));
                        petals[i].speedX = DrawUtil.random(-5, 5);
                        petals[i].speedY = 0;
                    }
                    // Only the first petal falls at first; the others gain fall speed one by one
                    // when the petal before them redirects (the 30th passes it on to the first).
                    petals[0].speedY = Math.abs(DrawUtil.random(1, 5));
                }
                for (int i = 0; i < 30; i++) {
                    petals[i].draw(graphics, cameraX, cameraY);
                }
                for (int i = 0; i < 30; i++) {
                    petals[i].x += petals[i].speedX;
                    petals[i].y += petals[i].speedY;
                    // tick is rerolled every frame rather than counted, so a redirect happens only
                    // on a roll above 15.
                    petals[i].tick = Math.abs(DrawUtil.random(0, 16));
                    if (petals[i].tick > 15) {
                        petals[i].speedX = DrawUtil.random(-5, 5);
                        petals[i].tick = 0;
                        if (i < 29) {
                            petals[i + 1].speedY = Math.abs(DrawUtil.random(1, 5));
                        } else if (i == 29) {
                            petals[0].speedY = Math.abs(DrawUtil.random(1, 5));
                        }
                    }
                    // A petal past y 320 goes back to the top with a new x and sideways speed but
                    // keeps its fall speed.
                    if (petals[i].y > 320) {
                        petals[i].y = 0;
                        petals[i].x = Math.abs(DrawUtil.random(0, 240));
                        petals[i].speedX = DrawUtil.random(-5, 5);
                        petals[i].tick = 0;
                    }
                    petals[i].update();
                }
                break;

            case 5:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 240, 320);
                if (stepTimer % 2 == 0) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                }
                stepTimer++;
                if (stepTimer > 11) {
                    busy = false;
                    if (chained) {
                        scriptIndex++;
                        stepTimer = 0;
                    }
                }
                break;

            case 6:
                // The step ends on the first frame the transition returns false; actionPending is
                // then set, and step 8 clears it.
                boolean ok = Transition.draw(graphics, true, false, 6, 0, 0, 240, 320, 0, 2, 10);
                if (!ok) {
                    actionPending = true;
                    busy = false;
                    if (chained) {
                        scriptIndex++;
                        stepTimer = 0;
                    }
                }
                break;

            case 7:
                if (effectSheet == null) {
                    effectSheet = new Effect("/ui/shan.sprite", "/ui/shan.png");
                    effectSprite = new Unit(effectSheet, 0, eventArgs[1], eventArgs[2]);
                }

                effectSprite.draw(graphics, cameraX, cameraY);
                effectSprite.update();
                if (effectSprite.anim.finished) {
                    busy = false;
                    if (chained) {
                        scriptIndex++;
                        stepTimer = 0;
                    }
                    effectSprite = null;
                    effectSheet = null;
                }
                break;

            case 8:
                // Runs the same transition as step 6 with its third flag set; on progress 1 it
                // also drops the static cloudImage so it is not drawn again.
                overlayVisible = true;
                if (progress == 1) {
                    cloudImage = null;
                }
                actionPending = false;
                boolean transDone = Transition.draw(graphics, true, true, 6, 0, 0, 240, 320, 0, 2, 10);
                if (!transDone) {
                    busy = false;
                    if (chained) {
                        scriptIndex++;
                        stepTimer = 0;
                    }
                }
                break;

            // Black hold screen with a skip hint; sound is forced off every frame. A back press
            // clears the keys, but the step ends only when chained is set; otherwise busy stays
            // true.
            case 9:
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 320);
                DrawUtil.resetClip(graphics);
                DrawUtil.drawOutlinedString(graphics, "按右键跳过", 235, 315, 0xD78A41, 0xffffff, Graphics.RIGHT | Graphics.BOTTOM);
                inputLocked = false;
                if (backPressed) {
                    clearKeys();
                    if (chained) {
                        cachedBackground = null;
                        busy = false;
                        inputLocked = true;
                        scriptIndex++;
                        stepTimer = 0;
                    }
                }
                break;

            case 10:
                // Steps 10 and 11 load the same sheet and differ only in the action played, 0 here
                // and 1 in step 11; the unit is placed at eventArgs[1], eventArgs[2].
                if (effectSheet == null) {
                    effectSheet = new Effect("/ui/daogua.sprite", "/ui/daogua.png");
                    effectSprite = new Unit(effectSheet, 0, eventArgs[1], eventArgs[2]);
                    effectSprite.setAction(0);
                }

                effectSprite.draw(graphics, cameraX, cameraY);
                effectSprite.update();
                if (effectSprite.anim.finished) {
                    busy = false;
                    if (chained) {
                        scriptIndex++;
                        stepTimer = 0;
                    }
                    effectSprite = null;
                    effectSheet = null;
                }
                break;

            case 11:
                if (effectSheet == null) {
                    effectSheet = new Effect("/ui/daogua.sprite", "/ui/daogua.png");
                    effectSprite = new Unit(effectSheet, 0, eventArgs[1], eventArgs[2]);
                    effectSprite.setAction(1);
                }

                effectSprite.draw(graphics, cameraX, cameraY);
                effectSprite.update();
                if (effectSprite.anim.finished) {
                    busy = false;
                    if (chained) {
                        scriptIndex++;
                        stepTimer = 0;
                    }
                    effectSprite = null;
                    effectSheet = null;
                }
                break;

            case 12:
                // The picture loads once and stays cached until skipped; anchor 3 is
                // HCENTER|VCENTER, so it is centred at 120,160. Step 13 does the same with a
                // second picture.
                if (cachedBackground == null) {
                    cachedBackground = DrawUtil.loadImage("/cg/cg1.png");
                }
                DrawUtil.resetClip(graphics);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(cachedBackground, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                DrawUtil.drawOutlinedString(graphics, "按右键跳过", 235, 315, 0xD78A41, 0xffffff, Graphics.RIGHT | Graphics.BOTTOM);
                inputLocked = false;
                if (backPressed) {
                    clearKeys();
                    if (chained) {
                        cachedBackground = null;
                        busy = false;
                        inputLocked = true;
                        scriptIndex++;
                        stepTimer = 0;
                    }
                }
                break;

            case 13:
                if (cachedBackground == null) {
                    cachedBackground = DrawUtil.loadImage("/cg/cg2.png");
                }
                DrawUtil.resetClip(graphics);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(cachedBackground, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                DrawUtil.drawOutlinedString(graphics, "按右键跳过", 235, 315, 0xD78A41, 0xffffff, Graphics.RIGHT | Graphics.BOTTOM);
                inputLocked = false;
                if (backPressed) {
                    clearKeys();
                    if (chained) {
                        cachedBackground = null;
                        busy = false;
                        inputLocked = true;
                        scriptIndex++;
                        stepTimer = 0;
                    }
                }
                break;
        }
    }
    /**
     * Clears only the petal state and the step flags; effectSheet and cachedBackground are left as
     * they are.
     */
    private void resetSceneState() {
        petalSheet = null;
        petals = null;
        stepTimer = 0;
        busy = false;
    }
    /**
     * Needs storyLines and cachedBackground in place and throws if the lines are missing. In mode
     * 1 the image holds three 179-pixel strips stacked vertically, shown inside a 175-pixel clip.
     * The expression -scrollFrame % 3 * 179 gives offsets 0, -179 and -358. For example
     * scrollFrame 4 gives -1*179, so y is -174 and the second strip shows.
     */
    private void drawCredits(Graphics graphics) {


        if (storyLines == null) {
            throw new NullPointerException("字幕没有加载进来");
        }
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 240, 320);
        if (GameCanvas.blinkTick % 3 == 0) {
            scrollFrame++;
        }
        if (argX == 1) {
            graphics.setClip(0, 0, 240, 175);
            graphics.drawImage(cachedBackground, 5, 5 + -scrollFrame % 3 * 179, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.drawImage(cachedBackground, 120, 90, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Text is clipped to the band y 180..260; line i starts at 260+22i and rises as storyScroll
        // grows, so lines enter from the bottom of the band.
        graphics.setClip(0, 180, 240, 80);
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < storyLines.length; i++) {
            graphics.drawString(storyLines[i], 5, 260 + (i * 22) - storyScroll, 0);
        }
        DrawUtil.resetClip(graphics);
        graphics.setColor(0xFF0000);
        // The hint is drawn for 4 ticks and hidden for the next 4.
        if ((GameCanvas.blinkTick / 4) % 2 == 0) {
            graphics.drawString("按下键加速", 120, 298, Graphics.HCENTER | Graphics.TOP);
        }
    }
    /**
     * Scrolls 1 pixel per call, or 3 while down is held. The page ends once storyScroll passes
     * lines*22+70 (180 for 5 lines), so the last line has cleared the band. The down bonus is
     * added after the reset, so the next run may start at 2.
     */
    private void scrollCredits() {
        storyScroll++;
        if (storyScroll > storyLines.length * 22 + 70) {
            storyScroll = 0;
            finishCredits();
            cachedBackground = null;
        }
        if (GameCanvas.downPressed) {
            storyScroll += 2;
        }
    }
    /**
     * Mode 4 ends the scripted run: it clears chained, turns sound off, rewinds scriptIndex to 0
     * and changes to screen 2. Every other mode, 0 included, advances the script by one and
     * returns to state 11.
     */
    private void finishCredits() {
        GameCanvas.clearKeys();
        switch (argX) {
            case 0:
                resetSceneState();

                scriptIndex++;
                setState(11);

                break;

            case 4:
                resetSceneState();
                chained = false;
                inputLocked = false;
                scriptIndex = 0;
                setScreen(2);
                break;

            default:
                resetSceneState();
                scriptIndex++;
                setState(11);

                break;
        }
    }
    /**
     * The parameter shadows the argX field and is copied into it. The effect position is zeroed,
     * so steps 7, 10 and 11 draw at 0,0 shifted only by the camera.
     */
    private void startScene(int argX, int value) {
        this.argX = argX;
        busy = true;
        eventArgs[0] = value;
        eventArgs[1] = 0;
        eventArgs[2] = 0;

        setState(29);
    }
    private void drawOptions(Graphics graphics) {
        drawOptionList(graphics, optionLines.length, optionCursor, optionLines);

    }
    /**
     * Up and down each move the highlight one row and clamp it to the list. Each key handler calls
     * clearKeys, so a held key moves only one row per press.
     */
    private void handleOptionInput() {
        boolean ok = false;
        if (upPressed) {
            clearKeys();
            optionCursor--;
            if (optionCursor < 0) {
                optionCursor = 0;
            }
        }
        if (downPressed) {
            clearKeys();
            optionCursor++;
            if (optionCursor > optionLines.length - 1) {
                optionCursor = optionLines.length - 1;
            }
        }
        // Confirm or fire applies the choice for dialogs 0, 1, 2, 11 and 12, which set ok. Dialogs
        // 3 to 10 only close the menu: the labels are dropped, the script advances and state 11
        // resumes.
        if (actionPressed || confirmKey) {
            clearKeys();
            switch (optionDialogId) {

                case 0:
                    if (optionCursor == 0) {
                        // For each of dialogs 0, 1 and 2, option 0 gives the first reward and
                        // option 1 the second; both add one piece of equipment, or items and
                        // money, and show a message.
                        data.inventory.addEquipment(0, 0, 1);
                        startScene("得到青布衣");
                    } else if (optionCursor == 1) {
                        data.inventory.addEquipment(9, 0, 1);
                        startScene("得到短布靴");
                    }
                    ok = true;
                    break;

                case 1:
                    if (optionCursor == 0) {
                        data.inventory.addEquipment(26, 0, 1);
                        startScene("得到铁枪");
                    } else if (optionCursor == 1) {
                        data.inventory.addEquipment(27, 0, 1);
                        startScene("得到银蛇枪");
                    }
                    ok = true;
                    break;

                case 2:
                    if (optionCursor == 0) {
                        data.inventory.addItem(0, 2);
                        data.gold += 50;
                        startScene("获得金疮药x2、金钱50");
                    } else if (optionCursor == 1) {
                        data.inventory.addItem(5, 2);
                        data.gold += 60;
                        startScene("凝神散x2、金钱60");
                    }
                    ok = true;
                    break;


                case 11:
                    if (optionCursor == 0) {
                        // Both answers continue dialogue 27, branch 1 or 2; only the first also
                        // sets pillQuestActive. Dialog 12 does the same with dialogue 25 and iceQuestActive.
                        loadDialogue(27, 1, 0);
                        pillQuestActive = true;
                    } else if (optionCursor == 1) {
                        loadDialogue(27, 2, 0);
                    }
                    battleMode = false;
                    ok = true;
                    break;
                case 12:
                    if (optionCursor == 0) {
                        loadDialogue(25, 1, 0);
                        iceQuestActive = true;
                    } else if (optionCursor == 1) {
                        loadDialogue(25, 2, 0);
                    }
                    battleMode = false;
                    ok = true;
                    break;

            }
            if (!ok) {
                optionLines = null;
                scriptIndex++;
                setState(11);
            }

        }
    }
    // maps a task id to its section in the task text file
    public static String[] loadTaskText(int taskId) {
        // Ids not listed keep startIndex 0, the same section as task 4; ids 39 and 42, 50 to 52,
        // and 54 to 56 share one section each. The loaded section is split into lines at width
        // 100.
        String[] result = null;
        int startIndex = 0;
        switch (taskId) {
            case 4:
                startIndex = 0;
                break;
            case 6:
                startIndex = 1;
                break;
            case 8:
                startIndex = 2;
                break;
            case 9:
                startIndex = 3;
                break;
            case 10:
                startIndex = 4;
                break;
            case 11:
                startIndex = 5;
                break;
            case 15:
                startIndex = 6;
                break;
            case 16:
                startIndex = 7;
                break;
            case 17:
                startIndex = 8;
                break;
            case 19:
                startIndex = 9;
                break;
            case 21:
                startIndex = 10;
                break;
            case 23:
                startIndex = 11;
                break;
            case 25:
                startIndex = 12;
                break;
            case 29:
                startIndex = 13;
                break;
            case 30:
                startIndex = 14;
                break;
            case 32:
                startIndex = 15;
                break;
            case 33:
                startIndex = 16;
                break;
            case 35:
                startIndex = 17;
                break;
            case 36:
                startIndex = 18;
                break;
            case 39:
            case 42:
                startIndex = 19;
                break;
            case 44:
                startIndex = 20;
                break;
            case 46:
                startIndex = 21;
                break;
            case 47:
                startIndex = 22;
                break;
            case 48:
                startIndex = 23;
                break;
            case 50:
            case 51:
            case 52:
                startIndex = 24;
                break;
            case 54:
            case 55:
            case 56:
                startIndex = 25;
                break;


        }
        result = DrawUtil.splitText(DrawUtil.loadText("/say/task.say", startIndex), 100);
        return result;
    }
    /**
     * The box is 25 pixels per row plus 15 and centred on y 160. With 3 options the height is 90,
     * boxY is 115 and textY is 120, so row 1 is highlighted at y 145. The selected row is drawn in
     * black on the highlight bar, the others in white, all centred on x 120.
     */
    private void drawOptionList(Graphics graphics, int optionCount, int selectedIndex, String[] options) {
        int boxHeight = (optionCount * 25) + 15;
        int boxY = 160 - (boxHeight / 2);
        int textY = boxY + 5;
        DrawUtil.drawFrame(graphics, frameImages, 0x165A87, 45, boxY, 150, boxHeight);
        final int boxWidth = 100;
        final int boxPadding = 5;
        DrawUtil.drawBox(graphics, 120 - (boxWidth / 2), textY + (selectedIndex * 25), boxWidth, 25, 0x4FDEFD, 0x4FDEFD, 0x4FDEFD, 0x4FDEFD);
        graphics.setColor(0x000000);
        graphics.drawString(options[selectedIndex], 120, textY + (selectedIndex * 25) + boxPadding, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < optionCount; i++) {
            if (selectedIndex != i) {
                graphics.setColor(0xffffff);
                graphics.drawString(options[i], 120, textY + (i * 25) + boxPadding, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }
    /**
     * Saves the x, y and direction of sprites[0], the first sprite, into the static
     * Assets.savedPosition array.
     */
    private void copyPlayerPosition() {
        Assets.savedPosition[0] = (sprites[0].x);
        Assets.savedPosition[1] = (sprites[0].y);
        Assets.savedPosition[2] = (sprites[0].direction);
    }
    /**
     * The banner slides down 2 pixels per frame until the offset reaches 40 (20 frames), then
     * waits until animTimer passes 34, then rises 4 pixels per frame with no lower limit. The
     * frame is drawn at offset-40, so at offset 0 it sits fully above the screen. animTimer is
     * only read here; drawGame advances it once a frame.
     */
    private void drawTitleAnim(Graphics graphics) {
        switch (animPhase) {
            case 0:
                animOffsetY += 2;
                if (animOffsetY >= 40) {
                    animPhase = 1;
                }
                break;
            case 1:
                if (animTimer > 34) {
                    animPhase = 2;
                }
                break;
            case 2:
                animOffsetY -= 4;
                break;
        }
        loadFrameImages();
        DrawUtil.drawFrame(graphics, frameImages, 0x486D, 60, animOffsetY - 40, 120, 40);
        DrawUtil.resetClip(graphics);
        DrawUtil.drawOutlinedString(graphics, mapTitles[mapId], 120, 10 + animOffsetY - 40, 0x000000, 0xffffff, Graphics.HCENTER | Graphics.TOP);
    }
    /**
     * Stores the page in the static fightCount before entering state 31, so the value is ready
     * when that state runs.
     */
    private void setPendingPage(int page) {
        battleTurn = page;
        setState(31);
    }

	/*
	 * Runs an SMS purchase screen inside the game canvas, for twelve items selected by smsItem.
	 * handleSmsInput reads the static key flags to page through the prompt, send a message through
	 * sendSms, or leave to another state or scene. sendSms counts each successful send in sentCounts
	 * and applies the item's reward once requiredCounts is reached. It then rebuilds promptLines with
	 * buildPrompt and persists the counts, multipliers and skillUnlocked to the "sms" record store.
	 * drawSmsScreen renders from smsState, smsItem, promptLines and page, so promptLines and a
	 * positive linesPerPage must be set before it is drawn, and initSms should run before any prompt
	 * is built.
	 * Key flags, menuOpen and the SMS fields are static, so they are shared by every instance and can
	 * be read by other classes without a reference to the canvas; the remaining fields belong to each
	 * canvas.
	 */
    /**
     * Fills the whole 240x320 area with black, then draws in white (16777215 is 0xFFFFFF). In
     * state 0 it draws the current page of promptLines, centred at x 120 with anchor 17
     * (HCENTER|TOP), and labels over both soft keys. States 1 and 2 draw one result line chosen by
     * smsItem, and only the left label.
     */
    private void drawSmsScreen(Graphics graphics) {
        DrawUtil.resetClip(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (battleTick == 0) {
            graphics.setColor(16777215);
            // Pages below promptLines.length / linesPerPage are full, and the last page draws the
            // remainder. Example: with 10 lines at 4 per page, pages 0 and 1 are full (10 / 4 = 2)
            // and page 2 draws 10 % 4 = 2 lines, indices 8 and 9. With 8 lines the remainder is 0,
            // but handleSmsInput never lets page go past (8 - 1) / 4 = 1.
            if (pageIndex < choiceLabels.length / itemsPerPage) {
                for (int i = 0 + pageIndex * itemsPerPage; i < 0 + pageIndex * itemsPerPage + itemsPerPage; i++) {
                    // The row index within the page sets y: the first row of a page sits at y 22,
                    // the next at 44, and so on.
                    graphics.drawString(choiceLabels[i], 120, 22 + (i - pageIndex * itemsPerPage) * 22, Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                for (int i = 0 + pageIndex * itemsPerPage; i < 0 + pageIndex * itemsPerPage + choiceLabels.length % itemsPerPage; i++) {
                    graphics.drawString(choiceLabels[i], 120, 22 + (i - pageIndex * itemsPerPage) * 22, Graphics.HCENTER | Graphics.TOP);
                }
            }
            graphics.setColor(16777215);
            // The arrows at y 4 and y 285 only signal that up and down paging is available, so
            // they are drawn on every page.
            if (hasMorePages) {
                graphics.drawString("^", 120, 4, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("v", 120, 285, Graphics.HCENTER | Graphics.TOP);
            }
            // MIDP treats anchor 0 as TOP|LEFT, so the left label starts at x 24 and the right one
            // at x 196, above the keys read as leftSoftPressed and rightSoftPressed.
            graphics.drawString("\u786e\u5b9a", 24, 284, 0);
            graphics.drawString("\u53d6\u6d88", 196, 284, 0);
        }
        // Each smsItem value has its own success line; a value outside 0 to 11 draws only the left
        // label.
        if (battleTick == 1) {
            if (battleTurn == 0) {
                graphics.setColor(16777215);
                graphics.drawString("\u5b66\u4e60\u98de\u5929\u7eb8\u9e22\u6210\u529f", 120, 140, Graphics.HCENTER | Graphics.TOP);
                // Item 0 adds a second line at y 180 under its result, in both the success and
                // failure screens.
                graphics.drawString("\u63099\u952e\u8c03\u7528", 120, 180, Graphics.HCENTER | Graphics.TOP);
            }
            if (battleTurn == 1) {
                graphics.setColor(16777215);
                graphics.drawString("\u8d2d\u4e70\u4e07\u80fd\u94a5\u5319\u6210\u529f", 120, 140, Graphics.HCENTER | Graphics.TOP);
            }
            if (battleTurn == 2) {
                graphics.setColor(16777215);
                graphics.drawString("\u5f00\u542f\u53cc\u500d\u7ecf\u9a8c\u6210\u529f", 120, 140, Graphics.HCENTER | Graphics.TOP);
            }
            if (battleTurn == 3) {
                graphics.setColor(16777215);
                graphics.drawString("\u5f00\u542f\u53cc\u500d\u91d1\u94b1\u6210\u529f", 120, 140, Graphics.HCENTER | Graphics.TOP);
            }
            if (battleTurn == 4) {
                graphics.setColor(16777215);
                graphics.drawString("\u5f00\u542f\u56db\u500d\u7ecf\u9a8c\u6210\u529f", 120, 140, Graphics.HCENTER | Graphics.TOP);
            }
            if (battleTurn == 5) {
                graphics.setColor(16777215);
                graphics.drawString("\u8d2d\u4e70\u91d1\u94b1\u6210\u529f", 120, 140, Graphics.HCENTER | Graphics.TOP);
            }
            if (battleTurn == 6) {
                graphics.setColor(16777215);
                graphics.drawString("\u5f00\u542f\u5373\u65f6\u5b58\u6863\u6210\u529f", 120, 140, Graphics.HCENTER | Graphics.TOP);
            }
            if (battleTurn == 7) {
                graphics.setColor(16777215);
                graphics.drawString("\u8463\u6587\u73b2\u590d\u6d3b\u6210\u529f", 120, 140, Graphics.HCENTER | Graphics.TOP);
            }
            if (battleTurn == 8) {
                graphics.setColor(16777215);
                graphics.drawString("\u674e\u5f00\u4ec1\u540c\u610f\u6446\u5e73\u6b64\u4e8b", 120, 140, Graphics.HCENTER | Graphics.TOP);
            }
            if (battleTurn == 9) {
                graphics.setColor(16777215);
                graphics.drawString("\u5b66\u4e60\u4e07\u5251\u5f52\u5fc3", 120, 140, Graphics.HCENTER | Graphics.TOP);
            }
            if (battleTurn == 10) {
                graphics.setColor(16777215);
                graphics.drawString("\u6210\u529f\u4f7f\u7528\u6444\u9b42", 120, 140, Graphics.HCENTER | Graphics.TOP);
            }
            if (battleTurn == 11) {
                graphics.setColor(16777215);
                graphics.drawString("\u6210\u529f\u590d\u6d3b\u6240\u6709\u4eba", 120, 140, Graphics.HCENTER | Graphics.TOP);
            }
            // Result screens show only the left label, matching handleSmsInput, where the left
            // soft key or fire leaves these screens. The right soft key leaves only from state 0,
            // except for item 1.
            graphics.setColor(16777215);
            graphics.drawString("\u786e\u5b9a", 24, 284, 0);
        }
        if (battleTick == 2) {
            graphics.setColor(16777215);
            if (battleTurn == 0) {
                graphics.drawString("\u53d6\u6d88\u5b66\u4e60\u98de\u5929\u7eb8\u9e22", 120, 140, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("\u63099\u952e\u53ef\u4ee5\u7ee7\u7eed\u5b66\u4e60", 120, 180, Graphics.HCENTER | Graphics.TOP);
            }
            if (battleTurn == 1) {
                graphics.drawString("\u8d2d\u4e70\u4e07\u80fd\u94a5\u5319\u5931\u8d25", 120, 140, Graphics.HCENTER | Graphics.TOP);
            }
            if (battleTurn == 2) {
                graphics.setColor(16777215);
                graphics.drawString("\u5f00\u542f\u53cc\u500d\u7ecf\u9a8c\u5931\u8d25", 120, 140, Graphics.HCENTER | Graphics.TOP);
            }
            if (battleTurn == 3) {
                graphics.setColor(16777215);
                graphics.drawString("\u5f00\u542f\u53cc\u500d\u91d1\u94b1\u5931\u8d25", 120, 140, Graphics.HCENTER | Graphics.TOP);
            }
            if (battleTurn == 4) {
                graphics.setColor(16777215);
                graphics.drawString("\u5f00\u542f\u56db\u500d\u7ecf\u9a8c\u5931\u8d25", 120, 140, Graphics.HCENTER | Graphics.TOP);
            }
            if (battleTurn == 5) {
                graphics.setColor(16777215);
                graphics.drawString("\u8d2d\u4e70\u91d1\u94b1\u5931\u8d25", 120, 140, Graphics.HCENTER | Graphics.TOP);
            }
            if (battleTurn == 6) {
                graphics.setColor(16777215);
                graphics.drawString("\u5f00\u542f\u5373\u65f6\u5b58\u6863\u5931\u8d25", 120, 140, Graphics.HCENTER | Graphics.TOP);
            }
            if (battleTurn == 7) {
                graphics.setColor(16777215);
                graphics.drawString("\u8463\u6587\u73b2\u590d\u6d3b\u5931\u8d25", 120, 140, Graphics.HCENTER | Graphics.TOP);
            }
            if (battleTurn == 8) {
                graphics.setColor(16777215);
                graphics.drawString("\u674e\u5f00\u4ec1\u6ca1\u6709\u6446\u5e73\u6b64\u4e8b", 120, 140, Graphics.HCENTER | Graphics.TOP);
            }
            if (battleTurn == 9) {
                graphics.setColor(16777215);
                graphics.drawString("\u5b66\u4e60\u4e07\u5251\u5f52\u5fc3\u5931\u8d25", 120, 140, Graphics.HCENTER | Graphics.TOP);
            }
            if (battleTurn == 10) {
                graphics.setColor(16777215);
                graphics.drawString("\u4f7f\u7528\u6444\u9b42\u5931\u8d25", 120, 140, Graphics.HCENTER | Graphics.TOP);
            }
            if (battleTurn == 11) {
                graphics.setColor(16777215);
                graphics.drawString("\u590d\u6d3b\u961f\u53cb\u5931\u8d25", 120, 140, Graphics.HCENTER | Graphics.TOP);
            }
            graphics.setColor(16777215);
            graphics.drawString("\u786e\u5b9a", 24, 284, 0);
        }
    }
    /**
     * Reads record 1 of store "sms", creating the store if it is absent. The layout is
     * sentCounts.length ints, then moneyMultiplier, expMultiplier and skillUnlocked, in the same
     * order saveSmsRecord writes them. There is no length prefix, so sentCounts must have the
     * length it had when the record was written. With no records, every field keeps its current
     * value.
     */
    private void loadSmsRecord() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("sms", true)).getNumRecords() > 0) {
                ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream input = new DataInputStream(stream);
                for (int i = 0; i < purchaseFlags.length; i++) {
                    purchaseFlags[i] = input.readInt();
                }
                coordB = input.readInt();
                bonusPoints = input.readInt();
                hasSkillUnlock = input.readBoolean();
                input.close();
                stream.close();
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            System.out.println("Can't load Role RMS");
            return;
        }
    }
    /**
     * Writes the same layout loadSmsRecord reads. It overwrites record 1 when a record exists, and
     * otherwise adds one, which in an empty store gets ID 1. Exceptions are swallowed, so the
     * caller gets no sign of a failed save.
     */
    private void saveSmsRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("sms", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            for (int i = 0; i < purchaseFlags.length; i++) {
                output.writeInt(purchaseFlags[i]);
            }
            output.writeInt(coordB);
            output.writeInt(bonusPoints);
            output.writeBoolean(hasSkillUnlock);
            byte[] data = stream.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            output.close();
            stream.close();
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }
    /**
     * Runs the branch for smsItem, but only while SmsSender.sent is false. It sends the message
     * set by setSmsParams, then reads SmsSender.sent for the result. Failure sets state 2. Success
     * increments the count and, once the count reaches requiredCounts, applies the reward and sets
     * state 1; otherwise the state stays 0. Example: with 3 required and 1 already sent, the count
     * becomes 2, the state stays 0 and the prompt shows 2 sent and 1 remaining.
     */
    private void sendSms() {
        if (battleTurn == 0 && !SmsSender.sent) {
            gameOverScene = SmsSender.getInstance();
            setSmsParams();
            gameOverScene.setMessage(messageText, titleText);
            gameOverScene.send();
            if (!SmsSender.sent) {
                battleTick = 2;
            }
            if (SmsSender.sent) {
                purchaseFlags[battleTurn]++;
                if (purchaseFlags[battleTurn] >= purchasePrices[battleTurn]) {
                    battleTick = 1;
                }
                // Rebuilding here means the next draw shows the updated sent and remaining numbers
                // without handleSmsInput doing anything.
                choiceLabels = null;
                choiceLabels = DrawUtil.splitText(buildPrompt(battleTurn), 208);
                // Saved after every successful send, so a partly paid item keeps its count across
                // restarts.
                saveSmsRecord();
                gameOverScene.release();
            }
        }
        if (battleTurn == 1 && !SmsSender.sent) {
            gameOverScene = SmsSender.getInstance();
            setSmsParams();
            gameOverScene.setMessage(messageText, titleText);
            gameOverScene.send();
            if (!SmsSender.sent) {
                battleTick = 2;
            }
            if (SmsSender.sent) {
                purchaseFlags[battleTurn]++;
                if (purchaseFlags[battleTurn] >= purchasePrices[battleTurn]) {
                    battleTick = 1;
                }
                choiceLabels = null;
                choiceLabels = DrawUtil.splitText(buildPrompt(battleTurn), 208);
                saveSmsRecord();
                gameOverScene.release();
            }
        }
        if (battleTurn == 2 && !SmsSender.sent) {
            gameOverScene = SmsSender.getInstance();
            setSmsParams();
            gameOverScene.setMessage(messageText, titleText);
            gameOverScene.send();
            if (!SmsSender.sent) {
                battleTick = 2;
            }
            if (SmsSender.sent) {
                purchaseFlags[battleTurn]++;
                if (purchaseFlags[battleTurn] >= purchasePrices[battleTurn]) {
                    // The multiplier is assigned only at completion, so it takes effect once every
                    // required message is sent; the save below then persists it.
                    bonusPoints = 2;
                    battleTick = 1;
                }
                choiceLabels = null;
                choiceLabels = DrawUtil.splitText(buildPrompt(battleTurn), 208);
                saveSmsRecord();
                gameOverScene.release();
            }
        }
        if (battleTurn == 3 && !SmsSender.sent) {
            gameOverScene = SmsSender.getInstance();
            setSmsParams();
            gameOverScene.setMessage(messageText, titleText);
            gameOverScene.send();
            if (!SmsSender.sent) {
                battleTick = 2;
            }
            if (SmsSender.sent) {
                purchaseFlags[battleTurn]++;
                if (purchaseFlags[battleTurn] >= purchasePrices[battleTurn]) {
                    coordB = 2;
                    battleTick = 1;
                }
                choiceLabels = null;
                choiceLabels = DrawUtil.splitText(buildPrompt(battleTurn), 208);
                saveSmsRecord();
                gameOverScene.release();
            }
        }
        if (battleTurn == 4 && !SmsSender.sent) {
            gameOverScene = SmsSender.getInstance();
            setSmsParams();
            gameOverScene.setMessage(messageText, titleText);
            gameOverScene.send();
            if (!SmsSender.sent) {
                battleTick = 2;
            }
            if (SmsSender.sent) {
                purchaseFlags[battleTurn]++;
                if (purchaseFlags[battleTurn] >= purchasePrices[battleTurn]) {
                    bonusPoints = 4;
                    battleTick = 1;
                }
                choiceLabels = null;
                choiceLabels = DrawUtil.splitText(buildPrompt(battleTurn), 208);
                saveSmsRecord();
                gameOverScene.release();
            }
        }
        if (battleTurn == 5 && !SmsSender.sent) {
            gameOverScene = SmsSender.getInstance();
            setSmsParams();
            gameOverScene.setMessage(messageText, titleText);
            gameOverScene.send();
            if (!SmsSender.sent) {
                battleTick = 2;
            }
            if (SmsSender.sent) {
                purchaseFlags[battleTurn]++;
                if (purchaseFlags[battleTurn] >= purchasePrices[battleTurn]) {
                    // Adds 5000 money and 10 points, then resets the count. buildPrompt then shows
                    // zero sent and the full count remaining, and the item can be bought again.
                    this.data.gold += 5000;
                    this.data.points += 10;
                    purchaseFlags[battleTurn] = 0;
                    battleTick = 1;
                }
                choiceLabels = null;
                choiceLabels = DrawUtil.splitText(buildPrompt(battleTurn), 208);
                saveSmsRecord();
                gameOverScene.release();
            }
        }
        if (battleTurn == 6 && !SmsSender.sent) {
            gameOverScene = SmsSender.getInstance();
            setSmsParams();
            gameOverScene.setMessage(messageText, titleText);
            gameOverScene.send();
            if (!SmsSender.sent) {
                battleTick = 2;
            }
            if (SmsSender.sent) {
                purchaseFlags[battleTurn]++;
                if (purchaseFlags[battleTurn] >= purchasePrices[battleTurn]) {
                    battleTick = 1;
                }
                choiceLabels = null;
                choiceLabels = DrawUtil.splitText(buildPrompt(battleTurn), 208);
                saveSmsRecord();
                gameOverScene.release();
            }
        }
        if (battleTurn == 7 && !SmsSender.sent) {
            gameOverScene = SmsSender.getInstance();
            setSmsParams();
            gameOverScene.setMessage(messageText, titleText);
            gameOverScene.send();
            if (!SmsSender.sent) {
                battleTick = 2;
            }
            if (SmsSender.sent) {
                purchaseFlags[battleTurn]++;
                if (purchaseFlags[battleTurn] >= purchasePrices[battleTurn]) {
                    battleTick = 1;
                }
                choiceLabels = null;
                choiceLabels = DrawUtil.splitText(buildPrompt(battleTurn), 208);
                saveSmsRecord();
                gameOverScene.release();
            }
        }
        if (battleTurn == 8 && !SmsSender.sent) {
            gameOverScene = SmsSender.getInstance();
            setSmsParams();
            gameOverScene.setMessage(messageText, titleText);
            gameOverScene.send();
            if (!SmsSender.sent) {
                battleTick = 2;
            }
            if (SmsSender.sent) {
                purchaseFlags[battleTurn]++;
                if (purchaseFlags[battleTurn] >= purchasePrices[battleTurn]) {
                    battleTick = 1;
                }
                choiceLabels = null;
                choiceLabels = DrawUtil.splitText(buildPrompt(battleTurn), 208);
                saveSmsRecord();
                gameOverScene.release();
            }
        }
        if (battleTurn == 9 && !SmsSender.sent) {
            gameOverScene = SmsSender.getInstance();
            setSmsParams();
            gameOverScene.setMessage(messageText, titleText);
            gameOverScene.send();
            if (!SmsSender.sent) {
                battleTick = 2;
            }
            if (SmsSender.sent) {
                purchaseFlags[battleTurn]++;
                if (purchaseFlags[battleTurn] >= purchasePrices[battleTurn]) {
                    battleTick = 1;
                }
                choiceLabels = null;
                choiceLabels = DrawUtil.splitText(buildPrompt(battleTurn), 208);
                saveSmsRecord();
                gameOverScene.release();
            }
        }
        if (battleTurn == 10 && !SmsSender.sent) {
            gameOverScene = SmsSender.getInstance();
            setSmsParams();
            gameOverScene.setMessage(messageText, titleText);
            gameOverScene.send();
            if (!SmsSender.sent) {
                battleTick = 2;
            }
            if (SmsSender.sent) {
                purchaseFlags[battleTurn]++;
                if (purchaseFlags[battleTurn] >= purchasePrices[battleTurn]) {
                    // The count is reset before the flag is set, so the completion check in
                    // handleSmsInput does not force state 1 on later visits; the item stays
                    // repeatable.
                    purchaseFlags[battleTurn] = 0;
                    hasSoulUnlock = true;
                    battleTick = 1;
                }
                choiceLabels = null;
                choiceLabels = DrawUtil.splitText(buildPrompt(battleTurn), 208);
                saveSmsRecord();
                gameOverScene.release();
            }
        }
        if (battleTurn == 11 && !SmsSender.sent) {
            gameOverScene = SmsSender.getInstance();
            setSmsParams();
            gameOverScene.setMessage(messageText, titleText);
            gameOverScene.send();
            if (!SmsSender.sent) {
                battleTick = 2;
            }
            if (SmsSender.sent) {
                purchaseFlags[battleTurn]++;
                if (purchaseFlags[battleTurn] >= purchasePrices[battleTurn]) {
                    purchaseFlags[battleTurn] = 0;
                    hasReviveAll = true;
                    battleTick = 1;
                    // Completion also rewraps textBox.texts[1] at width 192 into textBox.lines.
                    battleScene.lines = DrawUtil.splitText(battleScene.texts[1], 192);
                }
                choiceLabels = null;
                choiceLabels = DrawUtil.splitText(buildPrompt(battleTurn), 208);
                saveSmsRecord();
                gameOverScene.release();
            }
        }
    }
    /**
     * Handles paging first, when scrollable, and then the current item. Left soft or fire leaves
     * from state 1 or 2, and sends from state 0 while the item is incomplete; right soft cancels
     * from state 0. Items 0, 1, 9 and 10 go to state 11, items 2, 3, 4 and 6 go to state 14, and
     * item 5 goes to returnState. Items 7, 8 and 11 go to setScreen(2) on failure or cancel, and
     * to state 11 on success.
     */
    private void handleSmsInput() {
        if (hasMorePages) {
            if (upPressed) {
                clearKeys();
                pageIndex--;
                if (pageIndex < 0) {
                    // Paging wraps around. With 10 lines at 4 per page the last index is (10 - 1)
                    // / 4 = 2, so up from page 0 goes to 2 and down from page 2 goes to 0.
                    pageIndex = (choiceLabels.length - 1) / itemsPerPage;
                }
            }
            if (downPressed) {
                clearKeys();
                pageIndex++;
                if (pageIndex > (choiceLabels.length - 1) / itemsPerPage) {
                    pageIndex = 0;
                }
            }
        }
        if (battleTurn == 0) {
            // An item that is already complete is forced to the success state on every call, so
            // reopening it shows the success screen and confirming leaves without sending.
            if (purchaseFlags[battleTurn] >= purchasePrices[battleTurn]) {
                battleTick = 1;
            }
            if (confirmKey || actionPressed) {
                clearKeys();
                // The state 2 and 1 checks come before the send, so a state change made by sendSms
                // in this call is acted on only at the next press.
                if (battleTick == 2) {
                    clearKeys();
                    scriptIndex++;
                    setState(11);
                }
                if (battleTick == 1) {
                    scriptIndex++;
                    setState(11);
                }
                if (battleTick == 0 && purchaseFlags[battleTurn] < purchasePrices[battleTurn]) {
                    sendSms();
                }
            }
            if (backPressed) {
                clearKeys();
                if (battleTick == 0) {
                    scriptIndex++;
                    setState(11);
                }
            }
        }
        if (battleTurn == 1) {
            if (purchaseFlags[battleTurn] >= purchasePrices[battleTurn]) {
                battleTick = 1;
            }
            if (confirmKey || actionPressed) {
                clearKeys();
                if (battleTick == 2) {
                    clearKeys();
                    scriptIndex++;
                    setState(11);
                }
                if (battleTick == 1) {
                    scriptIndex++;
                    setState(11);
                }
                if (battleTick == 0 && purchaseFlags[battleTurn] < purchasePrices[battleTurn]) {
                    sendSms();
                }
            }
            // Unlike the other items, item 1's right soft key always goes to state 11, but it
            // counts returnCount only from state 0.
            if (backPressed) {
                clearKeys();
                if (battleTick == 0) {
                    scriptIndex++;
                }
                setState(11);
            }
        }
        if (battleTurn == 2) {
            if (purchaseFlags[battleTurn] >= purchasePrices[battleTurn]) {
                battleTick = 1;
            }
            if (confirmKey || actionPressed) {
                clearKeys();
                if (battleTick == 2) {
                    setState(14);
                }
                if (battleTick == 1) {
                    setState(14);
                }
                if (battleTick == 0 && purchaseFlags[battleTurn] < purchasePrices[battleTurn]) {
                    sendSms();
                }
            }
            if (backPressed) {
                clearKeys();
                if (battleTick == 0) {
                    setState(14);
                }
            }
        }
        if (battleTurn == 3) {
            if (purchaseFlags[battleTurn] >= purchasePrices[battleTurn]) {
                battleTick = 1;
            }
            if (confirmKey || actionPressed) {
                clearKeys();
                if (battleTick == 2) {
                    setState(14);
                }
                if (battleTick == 1) {
                    setState(14);
                }
                if (battleTick == 0 && purchaseFlags[battleTurn] < purchasePrices[battleTurn]) {
                    sendSms();
                }
            }
            if (backPressed) {
                clearKeys();
                if (battleTick == 0) {
                    setState(14);
                }
            }
        }
        if (battleTurn == 4) {
            if (purchaseFlags[battleTurn] >= purchasePrices[battleTurn]) {
                battleTick = 1;
            }
            if (confirmKey || actionPressed) {
                clearKeys();
                if (battleTick == 2) {
                    setState(14);
                }
                if (battleTick == 1) {
                    setState(14);
                }
                if (battleTick == 0 && purchaseFlags[battleTurn] < purchasePrices[battleTurn]) {
                    sendSms();
                }
            }
            if (backPressed) {
                clearKeys();
                if (battleTick == 0) {
                    setState(14);
                }
            }
        }
        // Item 5 has no completion check because sendSms resets its count on completion; it stays
        // purchasable every time.
        if (battleTurn == 5) {
            if (confirmKey || actionPressed) {
                clearKeys();
                if (battleTick == 2) {
                    setState(closeIndex);
                }
                if (battleTick == 1) {
                    setState(closeIndex);
                }
                if (battleTick == 0 && purchaseFlags[battleTurn] < purchasePrices[battleTurn]) {
                    sendSms();
                }
            }
            if (backPressed) {
                clearKeys();
                if (battleTick == 0) {
                    setState(closeIndex);
                }
            }
        }
        if (battleTurn == 6) {
            if (purchaseFlags[battleTurn] >= purchasePrices[battleTurn]) {
                battleTick = 1;
            }
            if (confirmKey || actionPressed) {
                clearKeys();
                if (battleTick == 2) {
                    setState(14);
                }
                if (battleTick == 1) {
                    setState(14);
                }
                if (battleTick == 0 && purchaseFlags[battleTurn] < purchasePrices[battleTurn]) {
                    sendSms();
                }
            }
            if (backPressed) {
                clearKeys();
                if (battleTick == 0) {
                    setState(14);
                }
            }
        }
        if (battleTurn == 7) {
            if (purchaseFlags[battleTurn] >= purchasePrices[battleTurn]) {
                battleTick = 1;
            }
            if (confirmKey || actionPressed) {
                clearKeys();
                if (battleTick == 2) {
                    // Failure and cancel for items 7 and 8 clear inPurchase, menuOpen and
                    // returnCount before enterScene(2), while success goes to state 11 instead.
                    chained = false;
                    inputLocked = false;
                    scriptIndex = 0;
                    setScreen(2);
                }
                if (battleTick == 1) {
                    scriptIndex++;
                    setState(11);
                }
                if (battleTick == 0 && purchaseFlags[battleTurn] < purchasePrices[battleTurn]) {
                    sendSms();
                }
            }
            if (backPressed) {
                clearKeys();
                if (battleTick == 0) {
                    chained = false;
                    inputLocked = false;
                    scriptIndex = 0;
                    setScreen(2);
                }
            }
        }
        if (battleTurn == 8) {
            if (purchaseFlags[battleTurn] >= purchasePrices[battleTurn]) {
                battleTick = 1;
            }
            if (confirmKey || actionPressed) {
                clearKeys();
                if (battleTick == 2) {
                    chained = false;
                    inputLocked = false;
                    scriptIndex = 0;
                    setScreen(2);
                }
                if (battleTick == 1) {
                    scriptIndex++;
                    setState(11);
                }
                if (battleTick == 0 && purchaseFlags[battleTurn] < purchasePrices[battleTurn]) {
                    sendSms();
                }
            }
            if (backPressed) {
                clearKeys();
                if (battleTick == 0) {
                    chained = false;
                    inputLocked = false;
                    scriptIndex = 0;
                    setScreen(2);
                }
            }
        }
        if (battleTurn == 9) {
            if (purchaseFlags[battleTurn] >= purchasePrices[battleTurn]) {
                battleTick = 1;
            }
            if (confirmKey || actionPressed) {
                clearKeys();
                if (battleTick == 2) {
                    scriptIndex++;
                    setState(11);
                }
                if (battleTick == 1) {
                    // The reward is applied on confirming the success screen, after sendSms has
                    // already saved. skillUnlocked therefore reaches the record at the next
                    // saveSmsRecord.
                    hasSkillUnlock = true;
                    data.learnSkill(0);
                    scriptIndex++;
                    setState(11);
                }
                if (battleTick == 0 && purchaseFlags[battleTurn] < purchasePrices[battleTurn]) {
                    sendSms();
                }
            }
            if (backPressed) {
                clearKeys();
                if (battleTick == 0) {
                    scriptIndex++;
                    setState(11);
                }
            }
        }
        if (battleTurn == 10) {
            if (purchaseFlags[battleTurn] >= purchasePrices[battleTurn]) {
                battleTick = 1;
            }
            if (confirmKey || actionPressed) {
                clearKeys();
                // Item 10 goes to state 11 without changing returnCount.
                if (battleTick == 2) {
                    setState(11);
                }
                if (battleTick == 1) {
                    setState(11);
                }
                if (battleTick == 0 && purchaseFlags[battleTurn] < purchasePrices[battleTurn]) {
                    sendSms();
                }
            }
            if (backPressed) {
                clearKeys();
                if (battleTick == 0) {
                    setState(11);
                }
            }
        }
        if (battleTurn == 11) {
            if (purchaseFlags[battleTurn] >= purchasePrices[battleTurn]) {
                battleTick = 1;
            }
            if (confirmKey || actionPressed) {
                clearKeys();
                // Item 11's failure and cancel go to enterScene(2) without resetting inPurchase,
                // menuOpen or returnCount.
                if (battleTick == 2) {
                    setScreen(2);
                }
                if (battleTick == 1) {
                    setState(11);
                }
                if (battleTick == 0 && purchaseFlags[battleTurn] < purchasePrices[battleTurn]) {
                    sendSms();
                }
            }
            if (backPressed) {
                clearKeys();
                if (battleTick == 0) {
                    setScreen(2);
                }
            }
        }
    }
    /**
     * Loads only the saved counts, multipliers and skill flag; it should run before any prompt is
     * built, so that the numbers it shows come from the record.
     */
    private void initSms() {
        loadSmsRecord();
    }
    /**
     * Sets the same number and content for every item; sendSms calls it before each setMessage.
     */
    private void setSmsParams() {
        titleText = "SERVICE_CODE_PLACEHOLDER";
        messageText = "000000000";
    }
    /**
     * Appends the numbers in the order total, sent, remaining, not in parameter order. Example:
     * arguments (1, 3, 2) put 3 first, then 1, then 2.
     */
    private static String buildCountText(int sent, int total, int remaining) {
        return new StringBuffer().append("1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5171\u53d1")
                .append(total).append("\u6761\u77ed\u4fe1\uff0c").append("\u60a8\u5df2\u7ecf\u53d1\u9001").append(sent)
                .append("\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001").append(remaining)
                .append("\u6761\u77ed\u4fe1\u3002").toString();
    }
    /**
     * Concatenates itemDescriptions[i], the count text, promptSuffix and a fixed closing text.
     * Remaining is computed as required minus sent: with 2 required and 0 sent, it passes (0, 2,
     * 2). An item just reset to zero therefore shows its full required count again.
     */
    private String buildPrompt(int i) {
        String prompt;
        return prompt = new StringBuffer().append(purchasePrompts[i]).append(buildCountText(purchaseFlags[i], purchasePrices[i], purchasePrices[i] - purchaseFlags[i])).append(serviceHotline)
                .append("\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002")
                .toString();
    }

	/*
	 * The per-frame update of each screen, the screen switch, the start of a new or saved game,
	 * and the frames, panels, camera and script commands that the screens above call.
	 */
	/**
	 * Runs the update of the current screen. A loading screen runs its loader, which ends by
	 * choosing the next screen, so it runs once; the battle ends once its scene says it is over.
	 */
	private void update() {
		switch (screenState) {
		case 0:
			updateIntro();
			break;
		case 1:
			updateSoundToggle();
			break;
		case 2:
			loadMenu();
			break;
		case 3:
			updateInput();
			break;
		case 7:
			loadLevel();
			break;
		case 8:
			updateGame();
			break;
		case 43:
			loadNewGame();
			break;
		case 45:
			loadBattle();
			break;
		case 46:
			updateBattle();
			if (battleScene.over) {
				endBattle();
			}
			break;
		case 48:
			loadSceneLevel();
			break;
		case 49:
			updateScene();
			break;
		default:
			break;
		}
	}
	/**
	 * Screen 8, the map: the music of the map, then the routine of the sub-state. Nothing runs
	 * while a fade is drawn.
	 */
	private void updateGame() {
		playTrack(1);
		if (subState != 29 && (fadeIn || isCartoonActive)) {
			return;
		}
		switch (subState) {
		case 10:
			advanceText();
			break;
		case 11:
			updateFrame();
			break;
		case 12:
			equipPanel.update();
			break;
		case 14:
			handleMainMenuInput();
			break;
		case 17:
			handleChoiceInput();
			break;
		case 27:
			processTurn();
			break;
		case 28:
			updateReward();
			break;
		case 29:
			scrollCredits();
			break;
		case 30:
			handleOptionInput();
			break;
		case 31:
			handleSmsInput();
			break;
		case 32:
			updateSaveDialog();
			break;
		case 40:
			updateOverlay();
			break;
		case 42:
			updatePopup();
			break;
		default:
			break;
		}
	}
	/**
	 * Chooses the screen that paint and update work on. A loading screen starts its bar at 0, the
	 * main menu opens on its title page, and the map and the story scenes start in free play
	 * behind a fade-in.
	 */
	private void setScreen(int screen) {
		blinkTick = 0;
		loadProgress = 0;
		if (screen == 3) {
			subState = 0;
		}
		if (screen == 8 || screen == 49) {
			setState(11);
			fadeIn = true;
		}
		screenState = screen;
	}
	/** The constructor's last step: the purchase record, and whether a saved game exists. */
	private void init() {
		initSms();
		hasSavedGame();
	}
	/** A fresh party, bag and story, before a new game or before a saved one is read over it. */
	private void initGame() {
		data = new Assets();
		if (hasSkillUnlock) {
			data.learnSkill(0);
		}
		// the hero starts with a spear, a robe and an ornament on, and three wound drugs
		data.inventory.addEquipment(26, 0, 1);
		data.inventory.addEquipment(0, 0, 1);
		data.inventory.addEquipment(18, 0, 1);
		data.equip(0, 0, 26, 0);
		data.equip(0, 1, 0, 0);
		data.equip(0, 3, 18, 0);
		data.inventory.addItem(0, 3);
		visited = new boolean[56][6];
		npcStates = null;
		progress = 0;
		mapId = 0;
		flying = false;
		pillQuestActive = false;
		pillQuestDone = false;
		iceQuestActive = false;
		iceQuestDone = false;
	}
	/** Screen 43: a new game, which starts with the first story scene. */
	private void loadNewGame() {
		nextFrame();
		initGame();
		nextFrame();
		labels = null;
		textLines = null;
		hintTexts = null;
		storyLines = null;
		releaseResources();
		clearImageCache();
		nextFrame();
		setScreen(48);
	}
	/** After loadState: the equipment and the bag are rebuilt from the rows read. */
	private void loadRoles() {
		data.refresh();
	}
	/** The sound page of the main menu: fire turns the music on or off, left and right the volume. */
	private void handleSoundInput() {
		if (actionPressed || confirmKey) {
			clearKeys();
			musicOn = !musicOn;
		}
		if (leftPressed) {
			clearKeys();
			volume = Math.max(0, volume - 10);
		}
		if (rightPressed) {
			clearKeys();
			volume = Math.min(100, volume + 10);
		}
		if (backPressed) {
			clearKeys();
			subState = 4;
		}
	}
	/** After the hero is placed: the fixed view ends and the tile buffer is drawn anew. */
	private void resetCamera() {
		actionRunning = false;
		fullRepaint = true;
	}
	/** A frame of the k images filled with color. */
	private void drawFrame(Graphics g, int x, int y, int w, int h, int color) {
		loadFrameImages();
		DrawUtil.drawFrame(g, frameImages, color, x, y, w, h);
	}
	/** The centred text box of sub-state 15. */
	private void drawTextBox(Graphics g, int x, int y, int w, int h) {
		drawFrame(g, x, y, w, h, 0x0373A9);
	}
	/** The dialogue and choice panel, with its name tab on the left. */
	private void drawPanel(Graphics g, int x, int y, int w, int h, int color) {
		drawPanelWithTab(g, x, y, w, h, color, x);
	}
	/** The dialogue panel of speakers 3 and 4, with its name tab 158 pixels to the right. */
	private void drawRightPanel(Graphics g, int x, int y, int w, int h, int color) {
		drawPanelWithTab(g, x, y, w, h, color, x + 158);
	}
	private void drawPanelWithTab(Graphics g, int x, int y, int w, int h, int color, int tabX) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, w - 1, h - 1);
		if (talkImages != null && talkImages[0] != null) {
			g.drawImage(talkImages[0], tabX, y, Graphics.BOTTOM | Graphics.LEFT);
		}
	}
	/** Marks the sprites of type speaker as the one who talks next. */
	private void setSpeaker(int speaker) {
		for (int i = 0; i < spriteCount; i++) {
			sprites[i].hasMarker = sprites[i].type == speaker;
		}
	}
	/** Script command 8: the sprites of a type turn to a direction and stand. */
	private void faceActor(int type, int direction) {
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i].type == type) {
				sprites[i].direction = direction;
				sprites[i].setAction(direction + 4);
			}
		}
		if (chained) {
			scriptIndex++;
		}
	}
	/** Script command 15: sets one of the saved quest flags (0 to 3) to value != 0. */
	private void setFlag(int flag, int value) {
		boolean on = value != 0;
		if (flag == 0) {
			pillQuestActive = on;
		} else if (flag == 1) {
			pillQuestDone = on;
		} else if (flag == 2) {
			iceQuestActive = on;
		} else if (flag == 3) {
			iceQuestDone = on;
		}
		if (chained) {
			scriptIndex++;
		}
	}
	/** Script command 13: one of a drug into the bag. */
	private void addItem(int drugId) {
		data.inventory.addItem(drugId, 1);
		if (chained) {
			scriptIndex++;
		}
	}
	/** Script command 14: a member joins the party. */
	private void addMember(int id) {
		data.enableSlot(id);
		if (chained) {
			scriptIndex++;
		}
	}
}
