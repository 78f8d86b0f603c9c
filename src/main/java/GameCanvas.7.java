/*
 * Runs a J2ME canvas that holds the title and main-menu state machine and builds game scenes.
 * updateInput reads static key flags and moves the menu cursor, then switches gameState2 among the
 * title (0), help (1), credits (2), sound (3), main menu (4) and story (5) pages; paintScreen
 * draws whichever page gameState2 selects. loadScript parses a scene resource into mapName,
 * messageQueue and dataRows. The add* builders append Unit actors to sprites and Effect2 objects
 * to effects, advancing spriteCount and effectCount. Images go through a static 150-slot name
 * cache, and canHeroMove tests the player's next step against map bounds, walkable tiles and other
 * sprites' hit boxes.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Main game canvas: menu, scene loading and player movement.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Initial dimensions only; the menu painting below uses its own literal coordinates (centre x
     * 120, bottom y 320) rather than these fields.
     */
    public int screenWidth = 160;
    public int screenHeight = 128;
    
    public String[] labels = null;
    public String[] textLines = null;
    public String[] hintTexts = null;
    
    public int offsetY = 0;
    public int cellWidth = 0;
    public int[] colCounts = { 12 };
    public int[] counts = { 12 };

    public boolean soundOn2 = false;
    public int menuIndex = 0;
    public int cursor = 0;
    public int cursor2 = 0;
    
    public boolean isBusy;
    public int actorId;
    public int scrollY2;

    /**
     * Page selector shared by paintScreen and updateInput. The starting value -1 matches no branch
     * in either, so until it is set, paintScreen only clears the screen.
     */
    public static int gameState2 = -1;
    public int frameCount;
    /**
     * paintScreen shows the title prompt when blinkTick % 8 is 0 to 4, so it is visible 5 ticks
     * out of every 8; updateIntro loads the splash at tick 40 and leaves after tick 80.
     */
    public static int blinkTick = 0;

    private iApp app;
    private Thread thread;
    
    /**
     * Key flags are static and shared. Each update method calls clearKeys before acting, so that
     * one press triggers only one action.
     */
    public static boolean confirmKey = false, backPressed = false, actionPressed = false,
            backHeld = false, downPressed = false, anyKeyHeld = false;
    public static boolean debugEnabled = false;

    private int spriteCount;
    public static int effectCount;

    /**
     * The two parallel arrays below hold a path and its image at the same index; only the first
     * cachedImageCount entries are valid.
     */
    public static int cachedImageCount = 0;
    public static String[] cachedImageNames = new String[150];
    public static Image[] cachedImages = new Image[150];

    // Player, scene sprites and effects
    public Unit player;
    public Unit[] sprites;
    public Effect2[] effects;


    /**
     * Three icons, loaded from /ui/k0.png to /ui/k2.png by loadIcons.
     */
    public static Image[] iconImages = null;
    public Image splashImage;

    /**
     * Five slots, but loadMenu never loads indexes 1 and 3, so those stay null; painting uses
     * indexes 0, 2 and 4.
     */
    public static Image[] menuImages = null;
    /**
     * One label image per main-menu option, indexed by cursor2.
     */
    public Image[] buttonImages;

    private boolean actionRunning;
    public int cameraX2;
   
    private boolean chained;
    private boolean cameraMoving;
    
    public int cameraY3;
    public String[] storyLines;
    
    public int boxX;

    private boolean isMusicPlaying;
    private boolean inCutscene;
    private boolean battleMode;

    public String mapName;

    // Message keys and row data read from scene scripts
    public Vector messageQueue;
    public Vector dataRows;
   
    /**
     * Divisor for all paging: a page list has (length - 1) / itemsPerPage + 1 pages. For example,
     * 10 lines at 4 per page gives 9 / 4 = 2, so pages 0 to 2.
     */
    public int itemsPerPage;
    public boolean hasMorePages;
    public boolean aboutHasMore;
    public int aboutPage;
    public int pageIndex;
    public int introFrame;
    public boolean isFirstRun;
      
    /**
     * Map size in tiles and tile size in pixels; the pixel bounds used by the movement checks are
     * mapCols * tileWidth by mapRows * tileHeight.
     */
    public int mapCols;
    public int mapRows;
    public int tileWidth;
    public int tileHeight;
    
    public int loopCounter;


    private static Player bgmPlayer;

    public boolean canExit;
    
    private boolean flagD;
   
   
    private boolean dirty;
    /**
     * Each row is {sprite slot index, saved state}; addNpc hides any NPC whose slot index matches
     * a row and restores that row's state.
     */
    private int[][] npcStates;
    private boolean busy;
    /**
     * Compared with the check argument of type-41 actors in addConditionalNpc to decide whether
     * they are visible.
     */
    public int progress;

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
        // messageQueue must already exist; a null Vector here throws out of loadScript's try,
        // which then swallows the exception.
        messageQueue.addElement(text);
    }

    private void addRow(int[] ints) {
        // The array is stored by reference, which is why loadScript allocates a new one per
        // record.
        dataRows.addElement(ints);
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
            gameState2 = 4;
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
            gameState2 = 4;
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
            gameState2 = 4;
        }
    }

    /**
     * Converts tile coordinates to pixels at 16 per tile, so tile (3, 5) gives a spawn point of
     * (48, 80). The third slot stores the current boxX, and cursor holds the target scene before
     * screen 7 loads it.
     */
    private void teleportPlayer(int scene, int tileX, int tileY) {
        isFirstRun = true;
        setScreen(7);
        this.cursor = scene;
        GameData.spawnPoint[0] = tileX * 16;
        GameData.spawnPoint[1] = tileY * 16;
        GameData.spawnPoint[2] = this.boxX;
    }

    private void paintScreen(Graphics g) {
        // Each page is tested with a separate if, so exactly one branch draws for any valid state.
        GameUtil.clearScreen(g);
        
        if (gameState2 == 0) {
            g.drawImage(menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            if (blinkTick % 8 <= 4) {
                g.setColor(0xffffff);
                g.drawString("按任意键继续", 120, 310,
                        Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        
        if (gameState2 == 4) {
            final int y = 320;
            // Centres the menu bar on a 240-pixel width; a 200-pixel bar gives x = 20. The bar's
            // bottom edge sits at y 320.
            final int x = (240 - menuImages[2].getWidth()) >> 1;
            
            g.drawImage(menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(menuImages[2], x, y, Graphics.BOTTOM | Graphics.LEFT);
            // The selected option's label is centred at x 120, at the vertical middle of the menu
            // bar.
            g.drawImage(buttonImages[cursor2], 120,
                    y - (menuImages[2].getHeight() / 2)
                            - (buttonImages[0].getHeight() / 2),
                    Graphics.HCENTER | Graphics.VCENTER);
            paintSlidingArrows(g);
        }
        
        if (gameState2 == 1)
            drawHelpPage(g);
        if (gameState2 == 2)
            drawAboutPage(g);
        if (gameState2 == 3)
            drawSoundSettings(g);

        if (gameState2 == 5)
            drawStoryPage(g);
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
        if (gameState2 == 0 && !isBusy && anyKeyHeld) {
            clearKeys();
            
            isBusy = true;
            this.cursor2 = 0;
            gameState2 = 4;
        }
        
        if (gameState2 == 4) {
            // backHeld moves the cursor up and downPressed moves it down, both wrapping over
            // Texts.textGroupFour; with 7 entries, going up from 0 lands on 6.
            if (backHeld) {
                clearKeys();
                cursor2--;
                if (cursor2 < 0)
                    cursor2 = Texts.textGroupFour.length - 1;
            }
            if (downPressed) {
                clearKeys();
                cursor2++;
                if (cursor2 > Texts.textGroupFour.length - 1)
                    cursor2 = 0;
            }
            // Back on the main menu is consumed with no action.
            if (backPressed)
                clearKeys();
            
            if (actionPressed || confirmKey) {
                clearKeys();
                // Options in cursor order: 0 starts screen 43; 1 continues when canExit is set and
                // otherwise falls back to screen 43; 2 sound; 3 story; 4 credits; 5 help; 6 stops
                // music and quits.
                switch (this.cursor2) {
                case 0:
                    setScreen(43);
                    break;
                case 1:
                    if (canExit) {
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
                        frameCount = 0;

                        setScreen(7);
                    } else
                        setScreen(43);
                    break;
                case 2:
                    gameState2 = 3;
                    break;
                case 3:
                    this.prepareStory();
                    
                    gameState2 = 5;
                    break;
                case 4:
                    this.prepareCredits();
                    
                    gameState2 = 2;
                    break;
                case 5:
                    this.prepareHelp();
                    
                    gameState2 = 1;
                    break;
                case 6:
                    try {
                        // The player is stopped only when sound is on; any exception is ignored,
                        // so quitting proceeds regardless.
                        if (soundOn2) {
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
        if (gameState2 == 1)
            updateHelp();
        if (gameState2 == 2)
            updateCredits();
        if (gameState2 == 3)
            this.handleInput2();

        if (gameState2 == 5)
            updateStory();
    }

    /** Advances the loading progress counter and repaints immediately. */
    private int nextFrame() {
        // actorId doubles as the loading-progress counter. serviceRepaints blocks until the queued
        // paint finishes, so each step is drawn before loading continues.
        actorId++;
        
        repaint();
        serviceRepaints();
        
        return actorId;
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
                iconImages[i] = GameUtil.loadImage("/ui/k" + i + ".png");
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
                menuImages[i] = GameUtil.loadImage("/menu/m" + i + ".png");
        }
        
        // Resource names are 1-based, so buttonImages[0] comes from wenzi1.png.
        this.buttonImages = new Image[7];
        for (int i = 0; i < buttonImages.length; i++) {
            if (buttonImages[i] == null)
                buttonImages[i] = GameUtil.loadImage("/menu/wenzi" + (i + 1)
                        + ".png");
        }
        
        nextFrame();
        
        loadIcons();
        
        nextFrame();
        
        // Story, help and credits texts are each split by GameUtil.splitText with the same second
        // argument, 220.
        this.hintTexts = GameUtil
                .splitText("\u6c5f\u6e56\u5c11\u4fa0\n\u52ab\u5bcc\u6d4e\u8d2b\u5374\u5377\u5165\u9634\u8c0b\u7684\u6f29\u6da1\n\u51ed\u7740\u4e0d\u4fd7\u7684\u6b66\u529f\u548c\u673a\u667a\n\u4e00\u6b65\u6b65\u63a5\u8fd1\u9634\u8c0b\u7684\u6838\u5fc3\n\u53ef\u968f\u4e4b\u63ed\u5f00\u7684\n\u9664\u4e86\u9634\u8c0b\n\u8fd8\u6709\u81ea\u5df1\u7684\u8eab\u4e16\n\u7a76\u7adf\u662f\u4e24\u60c5\u76f8\u60a6\u7684\u631a\u7231\n\u8fd8\u662f\u8840\u6d53\u4e8e\u6c34\u7684\u4eb2\u60c5",
                        220);
        nextFrame();
        labels = GameUtil
                .splitText("5\u952e\u5bf9\u8bdd\uff0c\u5de6\u8f6f\u952e\u7cfb\u7edf\u83dc\u5355\u3002\u6570\u5b57\u952e2\u30018\u30014\u30016\u6216\u4e0a\u4e0b\u5de6\u53f3\u5bfc\u822a\u952e\u5206\u522b\u4e3a\u5411\u4e0a\u3001\u4e0b\u3001\u5de6\u3001\u53f3\u79fb\u52a8\u3002",
                        220);
        nextFrame();
        
        this.textLines = GameUtil.splitText("开发商:\n示例游戏工作室\n电话:\n000-00000000\n传真:\n000-00000001\n邮箱:\ncontact@studio.example",
                        220);
        nextFrame();
        // Loading finishes by switching to screen 3.
        setScreen(3);
    }

    private void updateIntro() {
        // The splash loads only on the tick where blinkTick is exactly 40.
        if (blinkTick == 40)
            splashImage = GameUtil.loadImage("/l1.png");
        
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
            cachedImages[cachedImageCount] = GameUtil.loadImage(path);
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
        
        actor.setAnimation(param);
        actor.visible = true;
        // index records the actor's slot in sprites; canHeroMove uses it to skip the player's own
        // entry.
        actor.index = this.spriteCount;
        
        sprites[spriteCount++] = actor;
    }

    private void addTaggedSceneSprite(String name, int x, int y, int param,
            int tag) {
        Effect data = null;
        data = new Effect("/scene/" + name + ".sprite", "/scene/" + name + ".png");
        Unit actor = new Unit(data);
        // Type 65 marks tagged scene sprites.
        actor.type = 65;
        actor.x = x;
        actor.y = y;
        actor.tag = tag;
        actor.setAnimation(param);
        actor.visible = true;
        actor.index = this.spriteCount;
        
        sprites[spriteCount++] = actor;
    }

    private void addMovingSceneSprite(String name, int targetX, int targetY,
            int param, int speedX, int speedY, int startX, int startY) {
        Effect data = null;
        data = new Effect("/scene/" + name + ".sprite", "/scene/" + name + ".png");
        Unit actor = new Unit(data);
        // Type 64 marks moving sprites; canHeroMove lets the hero pass when it collides with this
        // type.
        actor.type = 64;
        actor.x = targetX;
        actor.y = targetY;
        actor.speedX = speedX;
        actor.speedY = speedY;
        actor.startX = startX;
        
        actor.setAnimation(param);
        actor.visible = true;
        actor.startY = startY;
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
        
        // The facing comes from boxX % 4, so boxX 6 faces direction 2; the listed scenes always
        // face direction 0.
        player.direction = boxX % 4;
        
        if (cursor == 2 || cursor == 3 || cursor == 4 || cursor == 14
                || cursor == 18 || cursor == 30 || cursor == 23) {
            player.direction = 0;
        }
    }

    private void addNpc(String str, int param1, int param2, int param3, int type,
            int id) {
        Effect data = null;
        data = new Effect("/npc/" + str + ".sprite", "/npc/" + str + ".png");
        Unit actor = new Unit(data);
        actor.type = type;
        
        actor.x = param1;
        actor.y = param2;
        // The home position is kept separately from x and y, which can change later.
        actor.homeX = param1;
        actor.homeY = param2;
        actor.npcId = id;
        
        actor.setAnimation(param3);
        actor.index = this.spriteCount;
        
        sprites[spriteCount++] = actor;
        actor.visible = true;
        actor.state = 0;
        // Saved states match by slot index, not npcId, so an NPC must be added into the same slot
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
        Effect data = null;
        data = new Effect("/npc/" + str + ".sprite", "/npc/" + str + ".png");
        
        Unit actor = new Unit(data);
        
        actor.type = type;
        
        actor.x = rx;
        actor.y = ry;
        
        actor.homeX = rx;
        actor.homeY = ry;
        
        actor.setAnimation(dir);
        
        // Because && binds tighter than ||, this covers type 28, type 41, or a type that is both
        // special and blocking. Type 41 shows only when check equals progress (for example, 3 and
        // 3); the others always show and keep check in flagValue; every other type shows only when
        // check is 0.
        if (type == 28 || isSpecialTile(type) && isBlockingTile(type)
                || type == 41) {
            if (type == 41) {
                if (check == progress)
                    actor.visible = true;
                else {
                    actor.visible = false;
                }
            } else {
                actor.visible = true;
                actor.flagValue = check;
            }
        } else if (check == 0)
            actor.visible = true;
        else {
            actor.visible = false;
        }
        actor.index = spriteCount;
        
        sprites[spriteCount++] = actor;
    }

    private void addCharacter(int type, int param2, int rx, int ry) {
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
        actor.setAnimation(param2);
        actor.visible = true;
       
        // Reuse the slot of a hidden character of the same type
        for (int i = 0; i < spriteCount; i++) {
            if ((sprites[i].type == type)
                    && (!sprites[i].visible)) {
                newChar = true;
                sprites[i] = actor;
                sprites[i].index = spriteCount;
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

        // part is passed both to the Effect2 constructor and to setAnimation; effects are appended
        // through the static effectCount.
        Effect2 effect = new Effect2(data, part);
        effect.x = rx;
        effect.y = ry;
        effect.setAnimation(part);
        effect.visible = true;
       
        effects[effectCount++] = effect;
    }

    private void spawnTiles(int rows, int cols) {
        // The extra 8 pixels on each axis make this walk go further than spawnTilesExact's.
        for (int i = 0; i < rows * tileWidth + 8; i += player.stepX) {
            followPlayer(3);
        }
        
        for (int i = 0; i < cols * tileHeight + 8; i += player.stepY) {
            followPlayer(1);
        }
    }

    private void spawnTilesExact(int rows, int cols) {
        for (int i = 0; i < rows * tileWidth; i += player.stepX) {
            followPlayer(3);
        }
        for (int i = 0; i < cols * tileHeight; i += player.stepY) {
            followPlayer(1);
        }
    }

    private void spawnTilesBounds(int rows, int cols) {
        // Takes pixel distances directly, not tile counts.
        for (int i = 0; i < rows; i += player.stepX) {
            followPlayer(3);
        }
        for (int i = 0; i < cols; i += player.stepY) {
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
            ry -= player.stepY;
            break;
        case 1:
            ry += player.stepY;
            break;
        case 2:
            rx -= player.stepX;
            break;
        case 3:
            rx += player.stepX;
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
            ry -= player.stepY;
            break;
        case 1:
            ry += player.stepY;
            break;
        case 2:
            rx -= player.stepX;
            break;
        case 3:
            rx += player.stepX;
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

    

}
