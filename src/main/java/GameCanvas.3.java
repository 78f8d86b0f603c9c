/*
 * Draws and drives a game screen of 240 by 320 pixels. The run loop calls update and repaint every
 * 50 ms and counts a separate timer every 100 ms. The drawing methods render the logo, the paged
 * text screens, the settings, the two-option choice box and the game view with its map, objects,
 * actors, drifting clouds and overlay. Scene logic is a table of integer rows; runScript runs only
 * the row at scriptIndex, and each command handler advances scriptIndex itself once its work is
 * done, so an unfinished command simply runs again on a later frame. Scripted walking works by
 * setting the static direction key flags as if the player pressed them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public int baseHeight = 160;
    public int baseWidth = 128;
    /**
     * Static and set by the walking methods, so every instance and any other reader of it sees
     * whether the player is being moved by script rather than by the user.
     */
    public static boolean autoWalk = false;
    public String[] helpLines = null;
    public String[] aboutLines = null;
    public String[] storyLines = null;
    public int menuIndex = 0;
    public int menuTop = 0;
    public boolean soundOn = false;
    public int previousState = 0;
    public int nextMapId = 0;
    public int loadStep = 0;
    public int mapWidth;
    public int mapHeight;
    public int mapLayers;
    /**
     * Reset to -1 by backToMenu and by scene ending kind 0.
     */
    public static int menuSelection = -1;
    public int frameIndex;
    /**
     * Frame counter that run advances once per 50 ms frame, except while paused or blocked,
     * wrapping from 1000 back to 0; fixView and releaseView reset it to 0.
     */
    public static int tick = 0;
    /**
     * The key flags are static booleans that stay set until clearKeys runs, which lets stepToward
     * press them on the player's behalf.
     */
    public static boolean keyLeftSoft = false;
    public static boolean keyRightSoft = false;
    public static boolean keyUp = false;
    public static boolean keyDown = false;
    public static boolean keyLeft = false;
    public static boolean keyRight = false;
    public static boolean keyFire = false;
    private int actorCount;
    public static int objectCount;
    public Actor player;
    public Actor[] actors;
    public MapObject[] mapObjects;
    public static Image cloudImage = null;
    /**
     * Five clouds, each as an x offset in column 0 and a y offset in column 1, both added to the
     * camera position when drawn.
     */
    public static int[][] cloudPositions = new int[5][2];
    public Image logoImage;
    public Image sceneImage;
    public Image[] talkImages;
    public Dialog dialog;
    private boolean viewFixed;
    private int fixedViewX;
    private int fixedViewY;
    /**
     * Counts 100 ms steps in run and wraps from 1000 back to 0; startWait and updateWait reset it,
     * so a wait measures from its own start.
     */
    public int timer;
    /**
     * Each row holds a command code in column 0 and up to three arguments in columns 1 to 3, as
     * read by runScript and endScene.
     */
    public int[][] script;
    public boolean waiting;
    public int waitTime;
    private boolean scriptRunning;
    /**
     * Row of script to run next; only the command handlers move it forward.
     */
    private int scriptIndex;
    private boolean walking;
    /**
     * Target cell for scripted walking, compared by stepToward against the player position divided
     * by gridSize.
     */
    private int targetX;
    private int targetY;
    public String firstOption;
    public String secondOption;
    /**
     * 0 highlights the first option and 1 the second; any other value highlights neither.
     */
    public int selectedOption;
    private boolean eventFlag;
    private boolean previousEventFlag;
    public int linesPerPage;
    public boolean helpMorePages;
    public boolean aboutMorePages;
    public int aboutPage;
    public int helpPage;
    public int pageCount;
    public int cameraX;
    public int cameraY;
    public int scrollSpeed;
    public int gridSize;
    public int tileSize;
    public boolean mapChanged;
    private int volume;
    public Team team;
    public static boolean teamRestored;
    private boolean sceneActive;
    public int sceneType;
    private boolean sceneStarted;
    private boolean sceneOption;
    private int transitionTimer;
    public boolean silentWalk;
    public boolean transitionPending;
    public int stage;
    private boolean overlayVisible;
    private boolean overlayTextVisible;
    public boolean paused;
    public boolean blocked;
    /**
     * While blocked is set, endScene does nothing until this count is 0, and a scene end resets it
     * to 0.
     */
    public int blockCount;

    /**
     * Both options are first drawn in black, then the selected one is drawn again over itself in
     * red (0xFF0000), which is all the highlighting there is.
     */
    private void drawChoice(Graphics graphics, int x, int y) {
        drawPanel(graphics, x, y, 240, 64, 14134382);
        graphics.setColor(0);
        graphics.drawString(this.firstOption, x + 50 + 10, y + 10, 0);
        graphics.drawString(this.secondOption, x + 50 + 10, y + 10 + 22, 0);
        if (this.selectedOption == 0) {
            graphics.setColor(16711680);
            graphics.drawString(this.firstOption, x + 50 + 10, y + 10, 0);
        }
        if (this.selectedOption == 1) {
            graphics.setColor(16711680);
            graphics.drawString(this.secondOption, x + 50 + 10, y + 10 + 22, 0);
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
        graphics.drawString("关于", left + 240 / 2, top + 10, 17);
        if (this.aboutLines != null) {
            if (this.aboutPage < this.aboutLines.length / this.linesPerPage) {
                for (int line = left + (this.aboutPage * this.linesPerPage); line < left + (this.aboutPage * this.linesPerPage) + this.linesPerPage; line++) {
                    graphics.drawString(this.aboutLines[line], left + 240 / 2, top + 32 + ((line - (this.aboutPage * this.linesPerPage)) * 22), 17);
                }
            } else {
                // last page holds only the remaining lines
                for (int line = left + (this.aboutPage * this.linesPerPage); line < left + (this.aboutPage * this.linesPerPage) + (this.aboutLines.length % this.linesPerPage); line++) {
                    graphics.drawString(this.aboutLines[line], left + 240 / 2, top + 32 + ((line - (this.aboutPage * this.linesPerPage)) * 22), 17);
                }
            }
        }
        // The page-turn label is drawn only when aboutMorePages is set, which this method never
        // changes.
        if (this.aboutMorePages) {
            graphics.setColor(16777215);
            graphics.drawString("翻页", left + 0, top + 320 - 22, 0);
        }
    }

    /**
     * Uses the same paging arithmetic as drawAbout, driven by helpPage and helpMorePages.
     */
    private void drawHelp(Graphics graphics) {
        int left = 0;
        int top = 0;
        graphics.setColor(0);
        graphics.fillRect(left, top, left + 240, top + 320);
        drawFrame(graphics, 0, 0, 240, 320, 0);
        graphics.setColor(16777215);
        graphics.drawString("帮助", left + 240 / 2, top + 10, 17);
        if (this.helpLines != null) {
            if (this.helpPage < this.helpLines.length / this.linesPerPage) {
                for (int line = left + (this.helpPage * this.linesPerPage); line < left + (this.helpPage * this.linesPerPage) + this.linesPerPage; line++) {
                    graphics.drawString(this.helpLines[line], left + 240 / 2, top + 32 + ((line - (this.helpPage * this.linesPerPage)) * 22), 17);
                }
            } else {
                for (int line = left + (this.helpPage * this.linesPerPage); line < left + (this.helpPage * this.linesPerPage) + (this.helpLines.length % this.linesPerPage); line++) {
                    graphics.drawString(this.helpLines[line], left + 240 / 2, top + 32 + ((line - (this.helpPage * this.linesPerPage)) * 22), 17);
                }
            }
        }
        if (this.helpMorePages) {
            graphics.setColor(16777215);
            graphics.drawString("翻页", left + 0, top + 320 - 22, 0);
        }
    }

    /**
     * Pages through storyLines with the same arithmetic as drawHelp, and also reads helpPage and
     * helpMorePages for its page number and page-turn label.
     */
    private void drawStory(Graphics graphics) {
        int left = 0;
        int top = 0;
        graphics.setColor(0);
        graphics.fillRect(left, top, left + 240, top + 320);
        drawFrame(graphics, 0, 0, 240, 320, 0);
        graphics.setColor(16777215);
        graphics.drawString("故事简介", left + 240 / 2, top + 10, 17);
        if (this.storyLines != null) {
            if (this.helpPage < this.storyLines.length / this.linesPerPage) {
                for (int line = left + (this.helpPage * this.linesPerPage); line < left + (this.helpPage * this.linesPerPage) + this.linesPerPage; line++) {
                    graphics.drawString(this.storyLines[line], left + 240 / 2, top + 32 + ((line - (this.helpPage * this.linesPerPage)) * 22), 17);
                }
            } else {
                for (int line = left + (this.helpPage * this.linesPerPage); line < left + (this.helpPage * this.linesPerPage) + (this.storyLines.length % this.linesPerPage); line++) {
                    graphics.drawString(this.storyLines[line], left + 240 / 2, top + 32 + ((line - (this.helpPage * this.linesPerPage)) * 22), 17);
                }
            }
        }
        if (this.helpMorePages) {
            graphics.setColor(16777215);
            graphics.drawString("翻页", left + 0, top + 320 - 22, 0);
        }
    }

    /**
     * The first text row is the first entry of Texts.optionNames followed by an on or off suffix
     * chosen by soundOn.
     */
    private void drawSettings(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawFrame(graphics, 0, 0, 240, 320, 0);
        graphics.setColor(16777215);
        if (this.soundOn) {
            graphics.drawString(new StringBuffer().append(Texts.optionNames[0]).append("开").toString(), 240 / 2, 60, 17);
        } else {
            graphics.drawString(new StringBuffer().append(Texts.optionNames[0]).append("关").toString(), 240 / 2, 60, 17);
        }
        graphics.setColor(16777215);
        graphics.drawString("音量", 240 / 2, 138, 17);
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
        if (tick > 40) {
            graphics.setColor(0);
        } else {
            graphics.setColor(16777215);
        }
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(this.logoImage, 240 / 2, 320 / 2, 3);
    }

    /**
     * The order sets the layering: the camera is updated first so everything after it uses the
     * same cameraX and cameraY, then come the map, background, objects, actors, clouds and overlay
     * on top.
     */
    private void drawGame(Graphics graphics) {
        updateCamera();
        drawMap(graphics);
        Util.drawBackground(graphics);
        for (int i = 0; i < objectCount; i++) {
            // An object is drawn only when it exists, isOnScreen accepts it and its visible flag
            // is set.
            if (this.mapObjects[i] != null && isOnScreen(this.mapObjects[i]) && this.mapObjects[i].visible) {
                this.mapObjects[i].draw(graphics, this.cameraX, this.cameraY);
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
                    cloudPositions[index][1] = Math.abs(Util.random(20, 300));
                    cloudPositions[index][0] = Math.abs(Util.random(260 + Math.abs(this.cameraX), 720));
                }
            }
        }
        // In stage 1 or 2, once overlayTextVisible turns false, the overlay is drawn one last time
        // and overlayVisible is cleared, so it stays hidden until something sets it again.
        if ((this.stage == 1 || this.stage == 2) && this.overlayVisible) {
            drawOverlay(graphics);
            if (this.overlayTextVisible) {
                drawOverlayText(graphics, this.cameraX, this.cameraY);
            }
            if (!this.overlayTextVisible) {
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
                    this.timer++;
                    if (this.timer > 999) {
                        this.timer = 0;
                    }
                }
                // With a 50 ms period the game runs at most 20 frames per second, and timer counts
                // twice as slowly as the frame rate.
                if (System.currentTimeMillis() - lastFrame >= 50L) {
                    lastFrame = System.currentTimeMillis();
                    update();
                    repaint();
                    if (!this.paused && !this.blocked) {
                        tick++;
                    }
                    if (tick > 999) {
                        tick = 0;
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
        for (int i = 0; i < this.script.length; i++) {
            if (this.scriptIndex == i) {
                switch (this.script[i][0]) {
                    case 0:
                        showTalk(this.script[i][1], this.script[i][2], this.script[i][3]);
                        break;
                    case 1:
                        startActorRoute(this.script[i][1], this.script[i][2], true);
                        break;
                    case 2:
                        walkTo(this.script[i][1], this.script[i][2]);
                        break;
                    case 3:
                        startWait(this.script[i][1]);
                        break;
                    case 4:
                        setActorVisible(this.script[i][1], this.script[i][2]);
                        break;
                    case 5:
                        setActorAction(this.script[i][1], this.script[i][2]);
                        break;
                    case 6:
                        // The hint text is read from the say file, using the row's first argument
                        // as the entry number.
                        showHint(Util.readText("/say/tishi.say", this.script[i][1]));
                        break;
                    case 7:
                        moveActor(this.script[i][1], this.script[i][2], this.script[i][3], true);
                        break;
                    case 8:
                        faceActor(this.script[i][1], this.script[i][2]);
                        break;
                    case 9:
                        walkToActor(this.script[i][1]);
                        break;
                    case 10:
                        endScene(this.script[i][1]);
                        break;
                    case 11:
                        placeActor(this.script[i][1], this.script[i][2], this.script[i][3]);
                        break;
                    case 12:
                        changeTile(this.script[i][1], this.script[i][2], this.script[i][3]);
                        break;
                    case 13:
                        addItem(this.script[i][1]);
                        break;
                    case 14:
                        addMember(this.script[i][1]);
                        break;
                    case 15:
                        setFlag(this.script[i][1], this.script[i][2]);
                        break;
                    case 25:
                        waitForActors();
                        break;
                    case 30:
                        moveActor(this.script[i][1], this.script[i][2], this.script[i][3], false);
                        break;
                    case 31:
                        startActorRoute(this.script[i][1], this.script[i][2], false);
                        break;
                    case 32:
                        fixView(this.script[i][1], this.script[i][2]);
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
        this.viewFixed = true;
        this.fixedViewX = x;
        this.fixedViewY = y;
        if (this.scriptRunning) {
            this.scriptIndex++;
            tick = 0;
        }
    }

    private void releaseView() {
        this.viewFixed = false;
        if (this.scriptRunning) {
            this.scriptIndex++;
            tick = 0;
        }
    }

    // advances the script once no actor is busy any more
    private void waitForActors() {
        // Checks every actor up to actorCount; a single busy one keeps the script on this row, and
        // the check repeats on each call.
        boolean anyBusy = false;
        for (int i = 0; i < this.actorCount; i++) {
            if (this.actors[i].busy) {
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
            this.waitTime = duration;
            this.timer = 0;
        }
    }

    private void updateWait() {
        // Clears the wait even when no script is running, but advances scriptIndex only while one
        // is.
        if (this.waiting && this.timer > this.waitTime) {
            if (this.scriptRunning) {
                this.scriptIndex++;
            }
            this.timer = 0;
            this.waiting = false;
            this.waitTime = 0;
        }
    }

    /**
     * Sets the action on every actor with a matching id, and advances the script even if none
     * matched.
     */
    private void setActorAction(int actorId, int action) {
        for (int i = 0; i < this.actorCount; i++) {
            if (this.actors[i].id == actorId) {
                this.actors[i].setAction(action);
            }
        }
        if (this.scriptRunning) {
            this.scriptIndex++;
        }
    }

    // a blocking route keeps the script at this command until the actor is done
    private void startActorRoute(int actorId, int route, boolean blocking) {
        for (int i = 0; i < this.actorCount; i++) {
            // routeStarted keeps a command that runs again on later frames from restarting a route
            // that is already under way.
            if (this.actors[i] != null && this.actors[i].id == actorId && !this.actors[i].routeStarted) {
                this.actors[i].routeStarted = true;
                this.actors[i].blocking = blocking;
                this.actors[i].startRoute(route);
                if (!blocking && this.scriptRunning) {
                    this.scriptIndex++;
                }
            }
        }
    }

    /**
     * Resets the camera and player to the origin and sets mapChanged before placing the player.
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
        this.player.moveX = 0;
        this.player.moveY = 0;
        this.mapChanged = true;
        for (int i = 0; i < this.actorCount; i++) {
            if (this.actors[i] != null && this.actors[i].id == actorId) {
                x = this.actors[i].x;
                y = this.actors[i].y;
            }
        }
        placePlayer(x, y);
        autoWalk = false;
        this.player.facing = 1;
    }

    private void updateSoundToggle() {
        // Keys are cleared before the state changes so the same press is not read again by the
        // next screen; both soft keys lead to state 2.
        if (keyLeftSoft) {
            clearKeys();
            this.soundOn = true;
            setState(2);
        }
        if (keyRightSoft) {
            clearKeys();
            this.soundOn = false;
            setState(2);
        }
    }

    private void stopScript() {
        this.scriptRunning = false;
        this.scriptIndex = 0;
    }

    /**
     * Starts from row 0 and switches to state 48, the same state backToMenu and scene end kind 0
     * use.
     */
    private void startScript() {
        this.scriptRunning = true;
        this.scriptIndex = 0;
        setState(48);
    }

    public final void backToMenu() {
        menuSelection = -1;
        setState(48);
    }

    private void endScene(int kind) {
        boolean skip = false;
        // A zero blockCount lifts the block first. While blocked stays set, nothing happens and
        // scriptIndex is not advanced, so the command repeats until the block is gone.
        if (this.blockCount == 0) {
            this.blocked = false;
        }
        if (!this.blocked) {
            this.previousEventFlag = this.eventFlag;
            this.eventFlag = false;
        } else {
            skip = true;
        }
        if (!skip) {
            if (kind == 0) {
                menuSelection = -1;
                this.stage++;
                setState(48);
            } else if (kind == 1) {
                clearMap();
                // Kind 1 reads the next map id from column 2 of the current script row, so
                // scriptIndex must still point at this command; stage is advanced and state 7 is
                // entered.
                this.nextMapId = this.script[this.scriptIndex][2];
                this.scriptRunning = false;
                autoWalk = false;
                this.scriptIndex = 0;
                this.stage++;
                setState(7);
            } else if (kind == 2) {
                this.scriptRunning = false;
                autoWalk = false;
                this.sceneType = this.script[this.scriptIndex][2];
                // Column 3 selects sceneOption as 0 for false or 1 for true; any other value keeps
                // the previous setting.
                if (this.script[this.scriptIndex][3] == 0) {
                    this.sceneOption = false;
                } else if (this.script[this.scriptIndex][3] == 1) {
                    this.sceneOption = true;
                }
                this.sceneStarted = true;
                this.sceneActive = true;
                if (this.sceneType == 0 || this.sceneType == 2 || this.sceneType == 13) {
                    // these scene types refill every team member
                    for (int member = 0; member < this.team.members.length; member++) {
                        this.team.setHp(this.team.members[member], this.team.getMaxHp(this.team.members[member]));
                        this.team.setMp(this.team.members[member], this.team.getMaxMp(this.team.members[member]));
                    }
                    teamRestored = true;
                } else {
                    teamRestored = false;
                }
                this.scriptIndex = 0;
                this.stage++;
            }
            this.transitionPending = false;
            this.sceneImage = null;
            this.blockCount = 0;
        }
    }

    /**
     * Puts the player's speed back to 4 after scripted walking had raised it to 16.
     */
    private void stopWalking() {
        this.walking = false;
        this.targetX = 0;
        this.targetY = 0;
        this.player.speedX = 4;
        this.player.speedY = 4;
    }

    private void walkToActor(int actorId) {
        // Target cells come from the actor's position divided by tileSize. If no actor matches,
        // the previous target stays, which is 0, 0 after stopWalking.
        if (!this.walking) {
            for (int i = 0; i < this.actorCount; i++) {
                if (this.actors[i].id == actorId) {
                    this.targetX = this.actors[i].x / this.tileSize;
                    this.targetY = this.actors[i].y / this.tileSize;
                    break;
                }
            }
            this.walking = true;
            this.player.speedX = 16;
            this.player.speedY = 16;
            autoWalk = true;
        }
    }

    private void walkTo(int x, int y) {
        // A walk already in progress is not retargeted; the new target takes effect only after
        // stopWalking clears walking.
        if (!this.walking) {
            this.walking = true;
            this.targetX = x;
            this.targetY = y;
            this.player.speedX = 16;
            this.player.speedY = 16;
            autoWalk = true;
        }
    }

    /**
     * Takes a single step at once and leaves walking false, so updateWalk does not continue it;
     * each further step needs another call. silentWalk makes arrival skip advancing the script.
     */
    private void walkToActorSilently(int actorId) {
        int index = 0;
        while (true) {
            if (index >= this.actorCount) {
                break;
            } else if (this.actors[index].id == actorId) {
                this.targetX = this.actors[index].x / this.tileSize;
                this.targetY = this.actors[index].y / this.tileSize;
                break;
            } else {
                index++;
            }
        }
        this.player.speedX = 16;
        this.player.speedY = 16;
        autoWalk = true;
        this.silentWalk = true;
        stepToward(this.targetX, this.targetY);
    }

    private void updateWalk() {
        if (this.walking) {
            stepToward(this.targetX, this.targetY);
        }
    }

    // presses the direction keys that lead the player to the target cell
    private void stepToward(int x, int y) {
        if (this.player == null) {
            return;
        }
        // Moves horizontally first and returns after setting one key; the key stays pressed on
        // later frames until arrival. For example, a player at x 100 with gridSize 16 is in cell
        // 6, so a target of 8 presses right.
        if (x > this.player.x / this.gridSize) {
            keyRight = true;
            return;
        }
        if (x < this.player.x / this.gridSize) {
            keyLeft = true;
            return;
        }
        // The horizontal keys are released once the column matches, so vertical movement is never
        // mixed with a sideways press.
        keyRight = false;
        keyLeft = false;
        if (y > this.player.y / this.gridSize) {
            keyDown = true;
            return;
        }
        if (y < this.player.y / this.gridSize) {
            keyUp = true;
            return;
        }
        // On arrival every key is released and the speeds are restored. Only a non-silent walk
        // advances the script, while a silent one just clears its flag.
        clearKeys();
        stopWalking();
        if (!this.silentWalk) {
            if (this.scriptRunning) {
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
                    this.talkImages[i] = Util.loadImage(new StringBuffer().append("/ui/team2/talk").append(i).append(".png").toString());
                }
            }
            this.talkImages[3] = Util.loadImage("/ui/team2/k10.png");
            this.talkImages[4] = Util.loadImage("/ui/team2/k11.png");
        }
    }

    private void releaseTalkImages() {
        this.talkImages = null;
    }

    private void releaseDialog() {
        releaseTalkImages();
        this.dialog = null;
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

}
