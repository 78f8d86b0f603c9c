/*
 * Runs a J2ME canvas's scripted scene layer: short screen effects, choice menus, a scrolling
 * credits page and a sliding title banner, each drawn one frame per call. startScene stores an
 * effect id in cooldowns[0], sets busy and enters state 29. drawSceneEffect then replays
 * drawSceneStep every frame until that step clears busy. When chained is set, a finishing step
 * also bumps scriptIndex and zeroes aimTimer, which moves the script on. loadDialog fills logLines
 * and enters state 30. handleOptionInput2 moves the highlight kept in lastFrameTime and applies
 * the chosen reward or dialogue branch. The credits pair drawCredits/updateCredits2 scroll
 * storyLines and end through finishCredits.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The fields are shared state between the per-frame draw routines and the key handlers; the static
 * key flags are read here and reset through clearKeys so each press is handled once.
 */
public final class GameCanvas
        extends Canvas
        implements Runnable {
    public int screenWidth = 160;
    public int screenHeight = 128;
    public static boolean soundOn = false;
    public boolean hunIsOn = false;
    public int keyState = 0;
    public int cursor = 0;
    public int menuIndex = 0;
    public int timer;
    public static int gameState = -1;
    public int actorId;
    /**
     * Read as a pacing clock: the credits image steps when it is a multiple of 3, and the credits
     * hint blinks every 4 ticks.
     */
    public static int blinkTick = 0;
    private int actorFrame;
    public static boolean firePressed = false;
    public static boolean backPressed = false;
    public static boolean confirmPressed = false;
    public static boolean upHeld = false;
    public static boolean downHeld = false;
    public static boolean leftHeld = false;
    public Unit[] sprites;
    public static Image backgroundImage = null;
    public Image splashImage;
    /**
     * When true, a scene step that finishes also advances scriptIndex; the hold-screen steps 9, 12
     * and 13 can only end while it is true.
     */
    private boolean chained;
    private int scriptIndex;
    private int sceneStep;
    public String[] storyLines;
    public int cursorX2;
    public int cursorY;
    public int lastCursorY;
    public int cursor2X;
    public int cursor2Y;
    /**
     * Cleared after dialogs 11 and 12 are answered.
     */
    private boolean battleMode;
    public boolean soundOn2;
    public boolean canTradeIce;
    public int cameraX;
    public int cameraY2;
    private static int currentTrack;
    private int volume;
    public Assets data;
    private int flashFrames;
    private Image[] frameImages;
    private int flashState;
    public boolean actionPending;
    /**
     * Frame counter shared by the timed scene steps; it is reset only when a chained step ends, so
     * an unchained run leaves it at its last value.
     */
    private int aimTimer;
    /**
     * True while a scene step is running; drawSceneEffect draws nothing once it is false.
     */
    private boolean busy;
    public int progress;
    /**
     * Holds the 30 petal units of scene step 4; set to null by resetSceneState so the next run
     * rebuilds them.
     */
    private Unit[] enemies;
    private Effect petalSheet;
    /**
     * One-shot animation of steps 7, 10 and 11; it is dropped together with effectSheet when the
     * animation finishes, so each use reloads its sheet.
     */
    private Unit effectUnit;
    private Effect effectSheet;
    /**
     * Full-screen picture for steps 12 and 13 and for the credits page; set to null when those
     * end.
     */
    private Image cachedBackground;
    private boolean dirty2;
    /**
     * Index 0 holds the scene step id, and indexes 1 and 2 hold the x and y where steps 7, 10 and
     * 11 place their animation.
     */
    private int[] cooldowns;
    /**
     * Mode chosen by startScene: 1 makes the credits image animate in strips, and 4 makes
     * finishCredits end the script and leave for screen 2.
     */
    private int argX;
    public int scrollFrame;
    private int dialogIndex;
    /**
     * Used as the highlighted row of the option menu, kept within 0..logLines.length-1.
     */
    private int lastFrameTime;
    private String[] logLines;
    private int animTimer;
    /**
     * Banner captions picked by cursor in drawTitleAnim.
     */
    private static final String[] labelTexts;
    public int animPhase;
    public int animOffsetY;
    public static int fightCount;


    /**
     * Sets the menu id and puts the highlight on the first row before the labels are chosen. Ids 0
     * to 12 fill logLines with two or three labels; any other id leaves it null but still switches
     * state.
     */
    private void loadDialog(int dialogId) {
        this.dialogIndex = dialogId;
        this.lastFrameTime = 0;
        this.logLines = null;
        switch (dialogId) {
            case 0:
                this.logLines = new String[]{"精深内家功", "外刚才是霸道"};
                break;
            case 1:
                this.logLines = new String[]{"一寸长一寸强", "力量就是一切"};
                break;
            case 2:
                this.logLines = new String[]{"重情重义", "信守承诺"};
                break;
            case 3:
                this.logLines = new String[]{"奸商杨百万", "熟悉的人", "不知道"};
                break;
            case 4:
                this.logLines = new String[]{"是我帮你穿的", "谁会多管闲事", "看到了"};
                break;
            case 5:
                this.logLines = new String[]{"为什么要说", "不记的了"};
                break;
            case 6:
                this.logLines = new String[]{"也许吧", "太早下结论了"};
                break;
            case 7:
                this.logLines = new String[]{"带我们过", "再考虑下"};
                break;
            case 8:
                this.logLines = new String[]{"他已经死了", "这事有蹊跷"};
                break;
            case 9:
                this.logLines = new String[]{"喜欢这样", "以为你喜欢", "可以娶两个"};
                break;
            case 10:
                this.logLines = new String[]{"四下再找一找", "找个人打听"};
                break;
            // Dialogs 11 and 12 share the same two-entry yes/no pair; handleOptionInput2 tells
            // them apart by dialogIndex.
            case 11:
            case 12:
                this.logLines = new String[]{"是", "否"};
                break;
        }
        // The state is switched only after logLines is filled, because the option menu reads
        // logLines.length.
        setState(30);
    }

    /**
     * Draws only while busy is true; the step id comes from cooldowns[0] as set by startScene.
     */
    private void drawSceneEffect(Graphics graphics) {
        if (busy) {
            drawSceneStep(graphics, cooldowns[0]);
        }
    }

    /**
     * Draws one frame of the effect named by step. Each case ends the same way: busy goes false,
     * and only when chained is set does scriptIndex advance and aimTimer return to 0. The
     * full-screen fills use a fixed 240x320 area.
     */
    private void drawSceneStep(Graphics graphics, int step) {
        DrawUtil.resetClip(graphics);

        switch (step) {
            // aimTimer is raised before the test, so calls 1 to 9 paint black and the 10th ends
            // the step without painting.
            case 0:
                aimTimer++;
                if (aimTimer < 10) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                } else {
                    busy = false;
                    if (chained) {
                        scriptIndex++;
                        aimTimer = 0;
                    }
                }
                break;

            // Shakes the camera: even counts move it 5 left and odd counts 5 right. Twelve calls
            // (counts 0..11) make six of each, so cameraX ends where it started.
            case 1:
                if (aimTimer % 2 == 0) {
                    cameraX -= 5;
                } else {
                    cameraX += 5;
                }
                aimTimer++;
                if (aimTimer > 11) {
                    busy = false;
                    if (chained) {
                        scriptIndex++;
                        aimTimer = 0;
                    }
                }
                break;

            // Strobe: every frame is filled white and then black on even counts, so black and
            // white alternate for 12 frames. Case 5 below repeats the same steps.
            case 2:
            case 3:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 240, 320);
                if (aimTimer % 2 == 0) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                }
                aimTimer++;
                if (aimTimer > 11) {
                    busy = false;
                    if (chained) {
                        scriptIndex++;
                        aimTimer = 0;
                    }
                }
                break;

            case 4:
                // falling petals drifting sideways, wrapped back to the top
                if (petalSheet == null) {
                    // Built on the first frame only: 30 units start at y 0 with random x, action
                    // and sideways speed, all with zero fall speed.
                    petalSheet = new Effect("/ui/taohua.sprite", "/ui/taohua.png");
                    enemies = new Unit[30];
                    for (int i = 0; i < 30; i++) {
                        enemies[i] = new Unit(petalSheet, 0, Math.abs(DrawUtil.random(0, 240)), 0);
                        enemies[i].setAction(Math.abs(DrawUtil.random(0, 3)));
                        enemies[i].speedX = DrawUtil.random(-5, 5);
                        enemies[i].speedY = 0;
                    }
                    // Only the first petal falls at first; the others gain fall speed one by one
                    // when the petal before them redirects (the 30th passes it on to the first).
                    enemies[0].speedY = Math.abs(DrawUtil.random(1, 5));
                }
                for (int i = 0; i < 30; i++) {
                    enemies[i].draw(graphics, cameraX, cameraY2);
                }
                for (int i = 0; i < 30; i++) {
                    enemies[i].x += enemies[i].speedX;
                    enemies[i].y += enemies[i].speedY;
                    // tick is rerolled every frame rather than counted, so a redirect happens only
                    // on a roll above 15.
                    enemies[i].tick = Math.abs(DrawUtil.random(0, 16));
                    if (enemies[i].tick > 15) {
                        enemies[i].speedX = DrawUtil.random(-5, 5);
                        enemies[i].tick = 0;
                        if (i < 29) {
                            enemies[i + 1].speedY = Math.abs(DrawUtil.random(1, 5));
                        } else if (i == 29) {
                            enemies[0].speedY = Math.abs(DrawUtil.random(1, 5));
                        }
                    }
                    // A petal past y 320 goes back to the top with a new x and sideways speed but
                    // keeps its fall speed.
                    if (enemies[i].y > 320) {
                        enemies[i].y = 0;
                        enemies[i].x = Math.abs(DrawUtil.random(0, 240));
                        enemies[i].speedX = DrawUtil.random(-5, 5);
                        enemies[i].tick = 0;
                    }
                    enemies[i].update();
                }
                break;

            case 5:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 240, 320);
                if (aimTimer % 2 == 0) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                }
                aimTimer++;
                if (aimTimer > 11) {
                    busy = false;
                    if (chained) {
                        scriptIndex++;
                        aimTimer = 0;
                    }
                }
                break;

            case 6:
                // The step ends on the first frame the transition returns false; actionPending is
                // then set, and step 8 clears it.
                boolean ok = ScreenTransition.play(graphics, true, false, 6, 0, 0, 240, 320, 0, 2, 10);
                if (!ok) {
                    actionPending = true;
                    busy = false;
                    if (chained) {
                        scriptIndex++;
                        aimTimer = 0;
                    }
                }
                break;

            case 7:
                if (effectSheet == null) {
                    effectSheet = new Effect("/ui/shan.sprite", "/ui/shan.png");
                    effectUnit = new Unit(effectSheet, 0, cooldowns[1], cooldowns[2]);
                }

                effectUnit.draw(graphics, cameraX, cameraY2);
                effectUnit.update();
                if (effectUnit.anim.finished) {
                    busy = false;
                    if (chained) {
                        scriptIndex++;
                        aimTimer = 0;
                    }
                    effectUnit = null;
                    effectSheet = null;
                }
                break;

            case 8:
                // Runs the same transition as step 6 with its third flag set; on progress 1 it
                // also drops the static backgroundImage so it is not drawn again.
                dirty2 = true;
                if (progress == 1) {
                    backgroundImage = null;
                }
                actionPending = false;
                boolean transDone = ScreenTransition.play(graphics, true, true, 6, 0, 0, 240, 320, 0, 2, 10);
                if (!transDone) {
                    busy = false;
                    if (chained) {
                        scriptIndex++;
                        aimTimer = 0;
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
                soundOn = false;
                if (backPressed) {
                    clearKeys();
                    if (chained) {
                        cachedBackground = null;
                        busy = false;
                        soundOn = true;
                        scriptIndex++;
                        aimTimer = 0;
                    }
                }
                break;

            case 10:
                // Steps 10 and 11 load the same sheet and differ only in the action played, 0 here
                // and 1 in step 11; the unit is placed at cooldowns[1], cooldowns[2].
                if (effectSheet == null) {
                    effectSheet = new Effect("/ui/daogua.sprite", "/ui/daogua.png");
                    effectUnit = new Unit(effectSheet, 0, cooldowns[1], cooldowns[2]);
                    effectUnit.setAction(0);
                }

                effectUnit.draw(graphics, cameraX, cameraY2);
                effectUnit.update();
                if (effectUnit.anim.finished) {
                    busy = false;
                    if (chained) {
                        scriptIndex++;
                        aimTimer = 0;
                    }
                    effectUnit = null;
                    effectSheet = null;
                }
                break;

            case 11:
                if (effectSheet == null) {
                    effectSheet = new Effect("/ui/daogua.sprite", "/ui/daogua.png");
                    effectUnit = new Unit(effectSheet, 0, cooldowns[1], cooldowns[2]);
                    effectUnit.setAction(1);
                }

                effectUnit.draw(graphics, cameraX, cameraY2);
                effectUnit.update();
                if (effectUnit.anim.finished) {
                    busy = false;
                    if (chained) {
                        scriptIndex++;
                        aimTimer = 0;
                    }
                    effectUnit = null;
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
                graphics.drawImage(cachedBackground, 120, 160, 3);
                DrawUtil.drawOutlinedString(graphics, "按右键跳过", 235, 315, 0xD78A41, 0xffffff, Graphics.RIGHT | Graphics.BOTTOM);
                soundOn = false;
                if (backPressed) {
                    clearKeys();
                    if (chained) {
                        cachedBackground = null;
                        busy = false;
                        soundOn = true;
                        scriptIndex++;
                        aimTimer = 0;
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
                graphics.drawImage(cachedBackground, 120, 160, 3);
                DrawUtil.drawOutlinedString(graphics, "按右键跳过", 235, 315, 0xD78A41, 0xffffff, Graphics.RIGHT | Graphics.BOTTOM);
                soundOn = false;
                if (backPressed) {
                    clearKeys();
                    if (chained) {
                        cachedBackground = null;
                        busy = false;
                        soundOn = true;
                        scriptIndex++;
                        aimTimer = 0;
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
        enemies = null;
        aimTimer = 0;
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
            graphics.drawImage(cachedBackground, 5, 5 + -scrollFrame % 3 * 179, 20);
        } else {
            graphics.drawImage(cachedBackground, 120, 90, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Text is clipped to the band y 180..260; line i starts at 260+22i and rises as cursorX2
        // grows, so lines enter from the bottom of the band.
        graphics.setClip(0, 180, 240, 80);
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < storyLines.length; i++) {
            graphics.drawString(storyLines[i], 5, 260 + (i * 22) - cursorX2, 0);
        }
        DrawUtil.resetClip(graphics);
        graphics.setColor(0xFF0000);
        // The hint is drawn for 4 ticks and hidden for the next 4.
        if ((GameCanvas.blinkTick / 4) % 2 == 0) {
            graphics.drawString("按下键加速", 120, 298, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Scrolls 1 pixel per call, or 3 while down is held. The page ends once cursorX2 passes
     * lines*22+70 (180 for 5 lines), so the last line has cleared the band. The down bonus is
     * added after the reset, so the next run may start at 2.
     */
    private void updateCredits2() {
        cursorX2++;
        if (cursorX2 > storyLines.length * 22 + 70) {
            cursorX2 = 0;
            finishCredits();
            cachedBackground = null;
        }
        if (GameCanvas.downHeld) {
            cursorX2 += 2;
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
                soundOn = false;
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
        cooldowns[0] = value;
        cooldowns[1] = 0;
        cooldowns[2] = 0;

        setState(29);
    }


    private void drawOptions(Graphics graphics) {
        drawOptionList(graphics, logLines.length, lastFrameTime, logLines);

    }

    /**
     * Up and down each move the highlight one row and clamp it to the list. Each key handler calls
     * clearKeys, so a held key moves only one row per press.
     */
    private void handleOptionInput2() {
        boolean ok = false;
        if (upHeld) {
            clearKeys();
            lastFrameTime--;
            if (lastFrameTime < 0) {
                lastFrameTime = 0;
            }
        }
        if (downHeld) {
            clearKeys();
            lastFrameTime++;
            if (lastFrameTime > logLines.length - 1) {
                lastFrameTime = logLines.length - 1;
            }
        }
        // Confirm or fire applies the choice for dialogs 0, 1, 2, 11 and 12, which set ok. Dialogs
        // 3 to 10 only close the menu: the labels are dropped, the script advances and state 11
        // resumes.
        if (confirmPressed || firePressed) {
            clearKeys();
            switch (dialogIndex) {

                case 0:
                    if (lastFrameTime == 0) {
                        // For each of dialogs 0, 1 and 2, option 0 gives the first reward and
                        // option 1 the second; both add one piece of equipment, or items and
                        // money, and show a message.
                        data.inventory.addEquipment(0, 0, 1);
                        showMessage("得到青布衣");
                    } else if (lastFrameTime == 1) {
                        data.inventory.addEquipment(9, 0, 1);
                        showMessage("得到短布靴");
                    }
                    ok = true;
                    break;

                case 1:
                    if (lastFrameTime == 0) {
                        data.inventory.addEquipment(26, 0, 1);
                        showMessage("得到铁枪");
                    } else if (lastFrameTime == 1) {
                        data.inventory.addEquipment(27, 0, 1);
                        showMessage("得到银蛇枪");
                    }
                    ok = true;
                    break;

                case 2:
                    if (lastFrameTime == 0) {
                        data.inventory.addItem(0, 2);
                        data.money += 50;
                        showMessage("获得金疮药x2、金钱50");
                    } else if (lastFrameTime == 1) {
                        data.inventory.addItem(5, 2);
                        data.money += 60;
                        showMessage("凝神散x2、金钱60");
                    }
                    ok = true;
                    break;


                case 11:
                    if (lastFrameTime == 0) {
                        // Both answers continue dialogue 27, branch 1 or 2; only the first also
                        // sets soundOn2. Dialog 12 does the same with dialogue 25 and canTradeIce.
                        loadDialogue(27, 1, 0);
                        soundOn2 = true;
                    } else if (lastFrameTime == 1) {
                        loadDialogue(27, 2, 0);
                    }
                    battleMode = false;
                    ok = true;
                    break;
                case 12:
                    if (lastFrameTime == 0) {
                        loadDialogue(25, 1, 0);
                        canTradeIce = true;
                    } else if (lastFrameTime == 1) {
                        loadDialogue(25, 2, 0);
                    }
                    battleMode = false;
                    ok = true;
                    break;

            }
            if (!ok) {
                logLines = null;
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
        result = DrawUtil.splitLines(DrawUtil.loadText("/say/task.say", startIndex), 100);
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
     * only read here, not advanced.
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
        loadTeamIcons();
        DrawUtil.drawFrame(graphics, frameImages, 0x486D, 60, animOffsetY - 40, 120, 40);
        DrawUtil.resetClip(graphics);
        DrawUtil.drawOutlinedString(graphics, labelTexts[cursor], 120, 10 + animOffsetY - 40, 0x000000, 0xffffff, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Stores the page in the static fightCount before entering state 31, so the value is ready
     * when that state runs.
     */
    private void setPendingPage(int page) {
        fightCount = page;
        setState(31);
    }


}
