/*
 * Runs the map, cutscene and battle screens of a game on a canvas painted at a fixed 240x320 size.
 * loadLevel resets actors and objects and loads the level's script, map and cutscene table, then
 * hands over to screen 49. From there updateScene and drawScene pick their work each frame from
 * the static sub-state gameState2, with 11 as free play or cutscene playback. A battle starts with
 * a white and black flash that leads to screen 45; loadBattle then builds a BattleScene and moves
 * to screen 46, and endBattle tears it down and picks the next screen from the result. The overlay
 * and popup screens share the static overlayState, and the static key flags are shared with the
 * rest of the game.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public int logicWidth = 160;
    public int logicHeight = 128;
    /**
     * Static and cleared at the end of loadLevel; in dialog state 10, updateScene advances the
     * dialog only while this is false.
     */
    public static boolean sceneBusy = false;
    public int frameCounter = 0;
    public int scrollOffset = 0;
    public int visibleCols = 0;
    public int visibleRows = 0;
    public int[] colCounts = {12};
    public boolean inputLocked = false;
    public int menuCursor = 0;
    private int menuTimer = 0;
    public String[] textLines = null;
    public int select = 0;
    public int lineIndex = 0;
    public int lineCount;
    public String[] messageLines;
    public int messageIndex;
    /**
     * Sub-state read by updateScene, drawScene and updateBattle: 10 dialog, 11 free play or
     * cutscene, 17 choice, 27 countdown, 28 idle, 29 credits, 30 naming, 31 ending; -1 is set when
     * the post-battle cutscene sequence finishes.
     */
    public static int gameState2 = -1;
    private int subTimer;
    /**
     * Static key flags for the whole game; updateReward clears them through clearKeys once it
     * accepts a press, so one press grants only one reward.
     */
    public static boolean firePressed = false;
    public static boolean cancelPressed = false;
    public static boolean anyKeyPressed = false;
    private int actorCount;
    public static int objectCount;
    public Actor player;
    public Actor[] actors;
    public SceneObject[] objects;
    public static Image[] uiImages = null;
    public static Image backgroundImage = null;
    public static int[][] cloudPositions = new int[5][2];
    public Image cgImage;
    public Image loadingImage;
    private int targetX;
    private int targetY;
    /**
     * Rows of four ints filled by loadCartoonData, one row per entry in the cutscene data
     * resource.
     */
    public int[][] cartoonData;
    public int cartoonStep;
    private boolean cartoonPlaying;
    private int cartoonPhase;
    private int shakeTimer;
    public int mapWidth;
    public int mapHeight;
    public int originX;
    public int originY;
    public int offsetX;
    public int offsetY;
    public int moveStep;
    public int facing;
    public int walkFrame;
    private boolean mapLoaded;
    public String mapName;
    public Vector messageQueue;
    public Vector dataRows;
    public int mapCols;
    public int mapRows;
    public int layerCount;
    public int tileCount;
    public int startX;
    public int startY;
    public int startDir;
    public int disX;
    public int disY;
    private static int lastInput;
    public Assets assets;
    public BattleScene battleScene;
    /**
     * Static result flag: it picks the cartoon1 win table in loadCartoonData and the win or loss
     * branch of the progress 7 post-battle cutscene.
     */
    public static boolean battleWon;
    /**
     * Marks a battle with no rewards; a won one restores the whole party's HP and MP in endBattle,
     * and it is cleared after either result.
     */
    public static boolean sparringBattle;
    /**
     * Read by loadBattle and reset to false right after the BattleScene is built, so the next
     * battle uses map enemies unless this is set again.
     */
    private boolean scriptedBattle;
    /**
     * Id for scriptedEnemies; 0 also forces a one-member party made of member 0, and it is reset
     * to 0 when the progress 7 post-battle cutscene ends.
     */
    public int scriptedBattleId;
    private boolean battleFlash;
    private boolean canEscape;
    private boolean gainsRewards;
    private boolean endAfterBattle;
    private int flashCounter;
    private OverlayScreen overlayScreen;
    /**
     * Shared by the overlay and popup screens: 0 keeps the open one running, and 1 makes the next
     * update release it and go back to sub-state 11.
     */
    public static int overlayState;
    private PopupScreen popupScreen;
    private Image[] frameImages;
    private Image[] teamImages;
    private RewardList rewardList;
    private int rewardIndex;
    private boolean[][] actorFlags;
    public boolean screenBlack;
    private boolean pendingEvent;
    public int progress;
    private boolean cartoonLoaded;
    public boolean fadingIn;
    public boolean fadingOut;
    public int fadeStep;
    /**
     * Holds type, arg1 and arg2 in that order, so it must have at least three slots before
     * setPendingEvent is called.
     */
    private int[] pendingEventArgs;
    private int endingStep;
    public static int bonusCount;
    public static int bonusTotal;
    public int pointerX;
    public int pointerY;

    /**
     * Builds a battle in fixed stages with loadStep calls between them; any exception is logged
     * and the method returns without calling setScreen, so the current screen stays in place.
     */
    private void loadBattle() {
        try {
            loadStep();
            if (loadingImage == null) {
                loadingImage = DrawUtil.loadImage("/load/loading.png");
            }
            loadStep();
            // memberCount comes from a first pass over the formation, and the second pass below
            // fills the array with the same test, so filled ends equal to memberCount; for example
            // formation {2, -1, 0} gives members {2, 0}.
            int memberCount = 0;
            int filled = 0;
            loadStep();
            if (scriptedBattle) {
                // Scripted battle 0 always fields only member 0, whatever the formation holds.
                if (scriptedBattleId == 0) {
                    memberCount = 1;
                } else {
                    for (int slot = 0; slot < assets.formation.length; slot++) {
                        if (assets.formation[slot] >= 0) {
                            memberCount++;
                        }
                    }
                }
            } else {
                for (int slot = 0; slot < assets.formation.length; slot++) {
                    if (assets.formation[slot] >= 0) {
                        memberCount++;
                    }
                }
            }
            loadStep();
            int[] members = new int[memberCount];
            loadStep();
            if (scriptedBattle) {
                if (scriptedBattleId == 0) {
                    members[0] = 0;
                } else {
                    for (int slot = 0; slot < assets.formation.length; slot++) {
                        if (assets.formation[slot] >= 0) {
                            members[filled++] = assets.formation[slot];
                        }
                    }
                }
            } else {
                for (int slot = 0; slot < assets.formation.length; slot++) {
                    if (assets.formation[slot] >= 0) {
                        members[filled++] = assets.formation[slot];
                    }
                }
            }
            loadStep();
            int[][] enemyGroups;
            // Scripted battles take their enemies from the battle id; any other battle uses the
            // number of the current map in select.
            if (scriptedBattle) {
                enemyGroups = scriptedEnemies(scriptedBattleId);
            } else {
                enemyGroups = mapEnemies(select);
            }
            loadStep();
            if (scriptedBattle) {
                canEscape = false;
            } else {
                canEscape = true;
            }
            if (sparringBattle) {
                gainsRewards = false;
            } else {
                gainsRewards = true;
            }
            battleScene = new BattleScene(this, members, enemyGroups, canEscape, gainsRewards, scriptedBattle);
            battleFlash = false;
            flashCounter = 0;
            // Cleared only after the constructor has read it, so this battle keeps its scripted
            // settings while the next one does not.
            scriptedBattle = false;
            loadStep();
            battleScene.init(assets, members.length, enemyGroups.length);
            loadStep();
            // battle background depends on the current map
            int background = 1;
            // Example: select 3 falls in the second list and gives 2, select 12 passes both
            // exclusions and matches the last list for 3, and select 24 matches none of the lists
            // and keeps 1.
            if (select != 0 && select != 5 && select != 6 && select != 7 && select != 8 && select != 9 && select != 15
                    && select != 16 && select != 19 && select != 20 && select != 21 && select != 28 && select != 29
                    && select != 31 && select != 32) {
                if (select != 1 && select != 2 && select != 3 && select != 4 && select != 14 && select != 17
                        && select != 18 && select != 22 && select != 23 && select != 30 && select != 35) {
                    if (select == 10 || select == 11 || select == 12 || select == 13 || select == 26 || select == 27
                            || select == 33 || select == 34) {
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
            loadStep();
            battleScene.loadResources();
            loadStep();
            battleScene.placeUnits();
            battleScene.resetTurn();
            loadStep();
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
     * Called on every drawScene frame: while battleFlash is set, each call paints the screen white
     * and even counts paint it black again, so frames alternate white, black, white; on count 11
     * it moves to screen 45. While the flag is clear, the counter is held at 0, and loadBattle
     * also resets it.
     */
    private void drawBattleFlash(Graphics graphics) {
        DrawUtil.resetGraphics(graphics);
        if (battleFlash) {
            flashCounter++;
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            if (flashCounter % 2 == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
            if (flashCounter == 11) {
                setScreen(45);
                return;
            }
        } else {
            flashCounter = 0;
        }
    }

    /**
     * The ending panel is drawn over the battle only while the sub-state is 31.
     */
    private void drawBattle(Graphics graphics) {
        battleScene.draw(graphics);
        if (gameState2 == 31) {
            drawEnding(graphics);
        }
    }

    /**
     * Input is read on every tick, but battle logic runs only in sub-state 11; in state 31 the
     * ending updates instead.
     */
    private void updateBattle() {
        handleInput(2);
        if (gameState2 == 11) {
            battleScene.update();
            return;
        }
        if (gameState2 == 31) {
            updateEnding();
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
        // Sparring loss: screen 7 if endAfterBattle is set, otherwise 48. Sparring win: restore
        // the party, then 48. Normal win: screen 2. Normal loss: 7 if endAfterBattle is set,
        // otherwise 48.
        if (sparringBattle) {
            if (!won) {
                sparringBattle = false;
                if (endAfterBattle) {
                    setScreen(7);
                    return;
                }
                setScreen(48);
                return;
            }
            // a won sparring match restores the party
            for (int member = 0; member < assets.partyIds.length; member++) {
                // Each party id gets its current HP and MP set to its maximums.
                assets.setHp(assets.partyIds[member], assets.getMaxHp(assets.partyIds[member]));
                assets.setMp(assets.partyIds[member], assets.getMaxMp(assets.partyIds[member]));
            }
            sparringBattle = false;
        } else {
            if (won) {
                setScreen(2);
                return;
            }
            if (endAfterBattle) {
                setScreen(7);
                return;
            }
        }
        setScreen(48);
    }

    private void drawOverlay(Graphics graphics) {
        if (overlayState == 0) {
            overlayScreen.draw(graphics);
        }
    }

    /**
     * The screen is released and its reference dropped on the tick that sees state 1, and
     * overlayState goes back to 0 so that the next overlay or popup starts running.
     */
    private void updateOverlay() {
        if (overlayState == 0) {
            overlayScreen.update();
            return;
        }
        if (overlayState == 1) {
            overlayState = 0;
            overlayScreen.release();
            overlayScreen = null;
            setState(11);
        }
    }

    private void drawPopup(Graphics graphics) {
        if (overlayState == 0) {
            popupScreen.draw(graphics);
        }
    }

    /**
     * Same close steps as updateOverlay, through the same static overlayState.
     */
    private void updatePopup() {
        if (overlayState == 0) {
            popupScreen.update();
            return;
        }
        if (overlayState == 1) {
            overlayState = 0;
            popupScreen.release();
            popupScreen = null;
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
        if (teamImages == null) {
            teamImages = new Image[13];
            teamImages[0] = DrawUtil.loadImage("/ui/team2/sxl_bt.png");
            teamImages[1] = DrawUtil.loadImageAlpha("/ui/team2/white.png", 50);
            teamImages[2] = DrawUtil.loadImageAlpha("/ui/team2/wenli.png", 90);
            teamImages[11] = DrawUtil.loadImage("/ui/team2/cdl_sx.png");
            teamImages[3] = DrawUtil.loadImage("/ui/team2/zi_rolem.png");
            teamImages[4] = DrawUtil.loadImage("/ui/team2/mid.png");
            teamImages[5] = DrawUtil.loadImage("/ui/team2/zi_ming.png");
            teamImages[6] = DrawUtil.loadImage("/ui/team2/ui_lv.png");
            teamImages[7] = DrawUtil.loadImage("/ui/team2/zi_hmn.png");
            teamImages[8] = DrawUtil.loadImage("/ui/team2/shu_hmn.png");
            teamImages[9] = DrawUtil.loadImage("/ui/team2/b_num.png");
            teamImages[10] = DrawUtil.loadImage("/ui/team2/zi_dui.png");
            teamImages[12] = DrawUtil.loadImage("/ui/team2/zi_rolem2.png");
        }
    }

    private void releaseTeamImages() {
        frameImages = null;
        teamImages = null;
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
            if (actors[idx].actionType == 65) {
                count++;
            }
        }
        if (actorFlags[group] != null) {
            actorFlags[group][count - 1] = true;
        }
    }

    private void drawMessageBox(Graphics graphics, String message) {
        DrawUtil.resetGraphics(graphics);
        // Frame at x 5, y 145, 230 wide and 35 high; the text is anchored at x 120 with
        // HCENTER|TOP (17), so it is centred across the 240-wide screen.
        DrawUtil.drawFrame(graphics, frameImages, 3176074, 5, 145, 230, 35);
        graphics.setColor(16777215);
        graphics.drawString(message, 120, 150, 17);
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
        if (firePressed) {
            clearKeys();
            if (Assets.rewardTypes[rewardList.rewards[rewardIndex][0]][0] == 0) {
                assets.money += rewardList.rewards[rewardIndex][1];
            } else if (Assets.rewardTypes[rewardList.rewards[rewardIndex][0]][0] == 1) {
                assets.inventory.addItem(Assets.rewardTypes[rewardList.rewards[rewardIndex][0]][1],
                        rewardList.rewards[rewardIndex][1]);
            } else if (Assets.rewardTypes[rewardList.rewards[rewardIndex][0]][0] == 2) {
                assets.inventory.addEquipment(Assets.rewardTypes[rewardList.rewards[rewardIndex][0]][1], 0,
                        rewardList.rewards[rewardIndex][1]);
            } else if (Assets.rewardTypes[rewardList.rewards[rewardIndex][0]][0] == 3) {
                assets.exp += rewardList.rewards[rewardIndex][1];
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
                    cartoonData = new int[rowCount][4];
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
                        cartoonData[row][col] = Integer.parseInt(buffer.toString());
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
                            cartoonData[row][col++] = Integer.parseInt(buffer.toString());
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
    private void loadLevel() {
        try {
            clearScreen();
            loadStep();
            clearRowState();
            loadStep();
            releaseSprites();
            loadStep();
            loadStep();
            // Every actor and object slot is nulled and both counts are zeroed, so updateScene
            // loops only over what this load adds.
            for (int i = 0; i < actors.length; i++) {
                actors[i] = null;
            }
            actorCount = 0;
            for (int i = 0; i < objects.length; i++) {
                objects[i] = null;
            }
            objectCount = 0;
            loadStep();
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
            loadStep();
            loadIcons();
            loadStep();
            String path = "/map/";
            loadStep();
            clearMapName();
            loadStep();
            this.messageQueue = null;
            this.dataRows = null;
            this.messageQueue = new Vector();
            this.dataRows = new Vector();
            backgroundImage = null;
            // Only these progress values get a cloud backdrop: 0, 1, 8, 10, 16 and 22 use cloud1,
            // the rest of the list use cloud0, and initClouds then sets up cloudPositions.
            if ((this.progress == 0) || (this.progress == 1) || (this.progress == 3) || (this.progress == 6) || (this.progress == 7) || (this.progress == 8) || (this.progress == 9) || (this.progress == 10) || (this.progress == 11) || (this.progress == 12) || (this.progress == 13) || (this.progress == 14) || (this.progress == 15) || (this.progress == 16) || (this.progress == 17) || (this.progress == 18) || (this.progress == 21) || (this.progress == 22) || (this.progress == 25)) {
                if ((this.progress != 0) && (this.progress != 1) && (this.progress != 8) && (this.progress != 10) && (this.progress != 16) && (this.progress != 22)) {
                    backgroundImage = DrawUtil.loadImage("/load/cloud0.png");
                } else {
                    backgroundImage = DrawUtil.loadImage("/load/cloud1.png");
                }
                initClouds();
            }
            // Progress 59 skips the script, the map and the cutscene table.
            if (this.progress != 59) {
                loadScript(new StringBuffer().append("/cartoon/c").append(this.progress).append(".scene").toString());
            }
            loadStep();
            if (this.progress != 59) {
                loadMap(new StringBuffer().append(path).append(this.mapName).append(".map").toString());
            }
            loadStep();
            // select is the number after the first three characters of mapName, for example 12 for
            // a name ending in 12 after a three-character prefix. Progress 8, 22, 29, 50 and 59
            // force 50, and progress 140 keeps the old select and loads the CG image once.
            if ((this.progress != 8) && (this.progress != 22) && (this.progress != 29) && (this.progress != 50) && (this.progress != 59)) {
                if (this.progress != 140) {
                    select = Integer.parseInt(this.mapName.substring(3));
                } else if (cgImage == null) {
                    cgImage = DrawUtil.loadImage("/cg/cg1.png");
                }
            } else {
                select = 50;
            }
            loadStep();
            if (this.progress != 59) {
                loadCartoonData(this.progress);
            }
            loadStep();
            // Progress 140 places no map objects; it adds a single actor and uses a 16-pixel grid,
            // so 240/16 gives 15 visible columns and 320/16 gives 20 rows.
            if (this.progress != 140) {
                this.placeObjects(true);
            } else {
                addActor("ximeny", 0, 0, 0, 1, 1);
                this.disX = 16;
                this.disY = 16;
                visibleCols = 240 / this.disX;
                visibleRows = 320 / this.disY;
            }
            loadStep();
            this.placeHero(visibleCols, visibleRows);
            loadStep();
            this.clearMapName();
            loadStep();
            this.resetCamera();
            loadStep();
            // Every level starts in cutscene playback from phase 0, and sceneBusy is cleared so
            // that dialog can advance.
            cartoonPlaying = true;
            cartoonPhase = 0;
            loadStep();
            sceneBusy = false;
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
        handleInput(1);
        if (gameState2 != 29 && (fadingIn || fadingOut)) {
            return;
        }
        switch (gameState2) {
            case 10:
                // Dialog advances only while the scene is not busy, and a running cutscene
                // continues right after the dialog step.
                if (!sceneBusy) {
                    updateDialog();
                    if (cartoonPlaying) {
                        continueCartoon();
                    }
                }
                break;
            case 11:
                try {
                    if (cartoonPlaying) {
                        updateCartoon();
                        // After scripted battle 1 or 13 in progress 7, cartoonPhase picks the
                        // dialog, question or ending to start. Battle 1 won runs phases 0 to 5 and
                        // lost runs 0 to 2, battle 13 runs 0 to 1, and any later phase clears the
                        // id, sets the sub-state to -1 and moves to screen 48.
                        if (progress == 7 && scriptedBattleId == 1) {
                            if (battleWon) {
                                if (cartoonPhase == 0) {
                                    setSpeaker(1);
                                    startDialog(1, 25, 0);
                                } else if (cartoonPhase == 1) {
                                    setSpeaker(2);
                                    startDialog(3, 5, 0);
                                } else if (cartoonPhase == 2) {
                                    showQuestion("\u662f\u5426\u8ddf\u5e08\u59b9\u518d\u6bd4\u4e00\u573a?");
                                } else if (cartoonPhase == 3) {
                                    startEnding(7);
                                } else if (cartoonPhase == 4) {
                                    setSpeaker(1);
                                    startDialog(1, 27, 0);
                                } else if (cartoonPhase == 5) {
                                    setSpeaker(1);
                                    startDialog(3, 7, 0);
                                } else {
                                    scriptedBattleId = 0;
                                    gameState2 = -1;
                                    setScreen(48);
                                }
                            } else if (cartoonPhase == 0) {
                                setSpeaker(1);
                                startDialog(1, 28, 0);
                            } else if (cartoonPhase == 1) {
                                setSpeaker(2);
                                startDialog(3, 8, 0);
                            } else if (cartoonPhase == 2) {
                                setSpeaker(2);
                                startDialog(1, 29, 0);
                            } else {
                                scriptedBattleId = 0;
                                gameState2 = -1;
                                setScreen(48);
                            }
                        } else if (progress == 7 && scriptedBattleId == 13) {
                            if (cartoonPhase == 0) {
                                setSpeaker(1);
                                startDialog(3, 6, 0);
                            } else if (cartoonPhase == 1) {
                                setSpeaker(2);
                                startDialog(1, 26, 0);
                            } else {
                                scriptedBattleId = 0;
                                gameState2 = -1;
                                setScreen(48);
                            }
                        } else {
                            runScript();
                        }
                    } else if (player != null) {
                        movePlayer();
                        checkTriggers();
                    }
                    updateObjects();
                    // Only the first actorCount slots are visited, and inactive actors are
                    // skipped; contact with the player is checked once for each active actor.
                    for (int i = 0; i < actorCount; i++) {
                        if (actors[i].active) {
                            if (actors[i].moving) {
                                moveActor(actors[i]);
                            }
                            if (actors[i].turning) {
                                turnActor(actors[i]);
                            }
                            checkContact(player);
                            if (actors[i].actionType != 0) {
                                runActorAction(actors[i]);
                            }
                            actors[i].update();
                        }
                    }
                    // The camera updates after all actors have moved, so it follows this tick's
                    // positions.
                    updateCamera();
                    updateEffects();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 17:
                updateChoice();
                return;
            case 27:
                updateCountdown();
                return;
            case 28:
                return;
            case 29:
                updateCredits();
                return;
            case 30:
                updateNaming();
                return;
            case 31:
                updateEnding();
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
            DrawUtil.resetGraphics(graphics);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if (progress != 140) {
                drawMap(graphics);
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(cgImage, 120, 160, 3);
            }
            graphics.setClip(0, 0, 240, 320);
            if (gameState2 == 10) {
                graphics.setClip(0, 0, 240, 320);
                drawDialog(graphics, 0, 256);
            }
            if (gameState2 == 17) {
                graphics.setClip(0, 0, 240, 320);
                drawChoice(graphics, 0, 256);
            }
            int i = 0;
            if (gameState2 == 27) {
                DrawUtil.resetGraphics(graphics);
                drawCountdown(graphics, 126, 230, 54);
            }
            // The credits clear screenBlack on each frame and are also left out of both fades.
            if (gameState2 == 29) {
                screenBlack = false;
                drawCredits(graphics);
            }
            if (gameState2 == 30) {
                drawNaming(graphics);
            }
            if (gameState2 == 31) {
                drawEnding(graphics);
            }
            drawHud(graphics);
            if (screenBlack) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
            drawBattleFlash(graphics);
            if (gameState2 != 29 && fadingIn) {
                DrawUtil.resetGraphics(graphics);
                int k = 0;
                int[] fade = {5, 0, 0, 240, 320, 0, 3, 10};
                boolean running;
                // The fade-in flag drops when Transition.draw returns false, which ends the freeze
                // in updateScene.
                if (!(running = Transition.draw(graphics, true, true, fade[0], fade[1], fade[2], fade[3], fade[4], fade[5], fade[6], fade[7]))) {
                    fadingIn = false;
                }
            }
            if (gameState2 != 29 && fadingOut) {
                DrawUtil.resetGraphics(graphics);
                fadeStep = 10;
                int[] fade = {5, 0, 0, 240, 320, 0, 3, 10};
                boolean running;
                // When the fade-out finishes, screenBlack is set, so the screen stays covered in
                // black on later frames until something clears it.
                if (!(running = Transition.draw(graphics, true, false, fade[0], fade[1], fade[2], fade[3], fade[4], fade[5], fade[6], fade[7]))) {
                    fadingOut = false;
                    screenBlack = true;
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Stores the event type and two arguments and raises pendingEvent; the arguments array must
     * already hold three slots.
     */
    private void setPendingEvent(int type, int arg1, int arg2) {
        pendingEvent = true;
        pendingEventArgs[0] = type;
        pendingEventArgs[1] = arg1;
        pendingEventArgs[2] = arg2;
    }
}
