/*
 * Runs the overworld part of a small-screen role-playing game: it loads a map and its scene
 * script, places the party, scene sprites, objects and NPCs, and turns the current key flags into
 * hero movement, flight, dialogue, quests and battles each update. Static key flags are set
 * outside this code and read by updateHero; the menu and action keys are consumed through
 * clearKeys, while the direction keys stay set so holding one keeps moving the hero. Two parallel
 * Vectors, sceneNames and sceneEntries, carry the parsed scene script from loading into
 * placeObjects. The hero's recent positions live in its trail arrays, which walking appends to
 * through shiftHistory and historyCount, and which loading and landing refill with the hero's own
 * position. Flying and the second battle type can be gated behind the purchase counters in
 * purchased and required, sending the game to state 31 with chargeItem naming which one is
 * missing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The canvas also implements Runnable, and the thread field holds the worker that drives it, but
 * no loop body appears in this class. State changes go through setState and setScreen with plain
 * integer codes, so a maintainer must keep those codes in step with whatever handles them.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * The defaults give a 128 by 160 pixel screen until real dimensions are assigned.
     */
    public int canvasHeight = 160;
    public int canvasWidth = 128;
    /**
     * Static, so it is shared by every instance; loadLevel clears it only after all loading steps
     * succeed, and an exception leaves it as it was.
     */
    public static boolean loading = false;
    public String[] textLines = null;
    public int menuIndex = 0;
    public int tileX = 0;
    public int tileY = 0;
    public int[] fontHeights = { 12 };
    public boolean paused = false;
    public int gameState = 0;
    public int mapId = 0;
    public int subState = 0;
    public int timer;
    public int frameCount;
    public int animFrame;
    public static int nextMap = -1;
    public int scriptPos;
    private int tickCount;
    private Thread thread;
    /**
     * The key flags are static and read by updateHero in a fixed priority order, so when several
     * are set at once only the first matching branch acts.
     */
    public static boolean keyMenu = false;
    public static boolean keyStatus = false;
    public static boolean keyFire = false;
    public static boolean keyUp = false;
    public static boolean keyDown = false;
    public static boolean keyLeft = false;
    public static boolean keyRight = false;
    public static boolean keyNum1 = false;
    public static boolean keyNum3 = false;
    public static boolean keyNum7 = false;
    public static boolean keyNum9 = false;
    public static boolean keyStar = false;
    public static boolean keyHelp = false;
    public static boolean keyFly = false;
    private int objectCount;
    public static int effectCount;
    /**
     * hero holds the position, direction, trail and facing-target data, while actors[0] is the
     * drawn sprite that updateHero keeps aligned with that position.
     */
    public Actor hero;
    public Actor[] actors;
    public MapObject[] mapObjects;
    public static Font font;
    public static Image[] buttonImages = null;
    public static Image cloudImage = null;
    public static int[][] cloudPositions = new int[5][2];
    public String rawText;
    public int heroAction;
    /**
     * Counts walking steps recorded into the trail since the last reset; shiftHistory sets it back
     * to 0 once it reaches 11.
     */
    public int historyCount;
    private boolean ready;
    /**
     * True while the hero is in flight; flight moves at speed 8, skips follower movement and never
     * records trail entries.
     */
    private boolean flying;
    /**
     * Indexed by follower slot minus one, so party slot 1 uses followDistances[0].
     */
    private int[] followDistances;
    private boolean questTalked;
    /**
     * The two quest pairs follow one pattern: the quest flag means active, the done flag means
     * finished, and completing a quest sets done and clears active together.
     */
    public boolean elixirQuest;
    public boolean elixirDone;
    public boolean icePillQuest;
    public boolean icePillDone;
    public String mapName;
    /**
     * sceneNames and sceneEntries are parallel: index i of one belongs with index i of the other,
     * and both are recreated empty at the start of loadLevel.
     */
    public Vector sceneNames;
    public Vector sceneEntries;
    public int cameraX;
    public int cameraY;
    public int lastTile;
    public int triggerIndex;
    public boolean onTrigger;
    public int heroTile;
    public int mapRows;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public boolean hasTriggers;
    public int mapColumns;
    public int tileWidth;
    public int tileHeight;
    public GameData gameData;
    private Battle battle;
    private int battleType;
    /**
     * Indexed by mapId and then by the running count of type-2 scene entries on that map, so the
     * order of those entries in a scene script must stay fixed to match stored flags.
     */
    private boolean[][] chestOpened;
    public int storyStage;
    private String[] sceneLines;
    private int scrollOffset;
    public int offsetX;
    public int offsetY;
    /**
     * When chargeEnabled is set, purchased[0] must reach required[0] before flight and
     * purchased[1] must reach required[1] before a type-1 battle; otherwise chargeItem records 0
     * or 1 and state 31 is entered.
     */
    public static boolean chargeEnabled;
    public static int chargeItem;
    public static int[] purchased;
    public static int[] required;

    // Copies trail entries forward up to the current step count; the count restarts after the last slot.
    private void shiftHistory() {
        // The guarded copies run in ascending slot order, each one reading the slot the previous
        // step has just written, and a higher slot is touched only when historyCount is at least
        // that slot number.
        if (this.historyCount >= 1) {
            this.hero.trailX[1] = this.hero.trailX[0];
            this.hero.trailY[1] = this.hero.trailY[0];
        }
        if (this.historyCount >= 2) {
            this.hero.trailX[2] = this.hero.trailX[1];
            this.hero.trailY[2] = this.hero.trailY[1];
        }
        if (this.historyCount >= 3) {
            this.hero.trailX[3] = this.hero.trailX[2];
            this.hero.trailY[3] = this.hero.trailY[2];
        }
        if (this.historyCount >= 4) {
            this.hero.trailX[4] = this.hero.trailX[3];
            this.hero.trailY[4] = this.hero.trailY[3];
        }
        if (this.historyCount >= 5) {
            this.hero.trailX[5] = this.hero.trailX[4];
            this.hero.trailY[5] = this.hero.trailY[4];
        }
        if (this.historyCount >= 6) {
            this.hero.trailX[6] = this.hero.trailX[5];
            this.hero.trailY[6] = this.hero.trailY[5];
        }
        if (this.historyCount >= 7) {
            this.hero.trailX[7] = this.hero.trailX[6];
            this.hero.trailY[7] = this.hero.trailY[6];
        }
        if (this.historyCount >= 8) {
            this.hero.trailX[8] = this.hero.trailX[7];
            this.hero.trailY[8] = this.hero.trailY[7];
        }
        if (this.historyCount >= 9) {
            this.hero.trailX[9] = this.hero.trailX[8];
            this.hero.trailY[9] = this.hero.trailY[8];
        }
        if (this.historyCount >= 10) {
            this.hero.trailX[10] = this.hero.trailX[9];
            this.hero.trailY[10] = this.hero.trailY[9];
        }
        if (this.historyCount >= 11) {
            this.hero.trailX[11] = this.hero.trailX[10];
            this.hero.trailY[11] = this.hero.trailY[10];
            // Only the step for slot 11 resets the count, so the next walking step starts again
            // with historyCount at 1 after the caller increments it.
            this.historyCount = 0;
        }
    }

    // Reacts to the current key flags: menus, walking or flying, and talking to whatever the hero faces.
    private void updateHero() {
        // actors[0] is aligned with the hero before any checks, so swipe and trigger tests see the
        // current position.
        this.actors[0].x = this.hero.x;
        this.actors[0].y = this.hero.y;
        this.checkSwipeEnd();
        this.onTrigger = false;
        this.triggerIndex = -1;
        // Converts pixel position to a row-major tile index; with y=40, x=50, 16-pixel tiles and
        // 20 columns this gives 40/16*20 + 50/16 = 2*20 + 3 = 43.
        this.heroTile = this.hero.y / this.tileHeight * this.mapColumns + this.hero.x / this.tileWidth;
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
        this.heroAction = this.actors[0].action;
        // Menu-type keys are cleared as soon as they are consumed, so one press acts only once.
        if (keyMenu) {
            clearKeys();
            this.setState(14);
        } else if (keyStatus) {
            clearKeys();
            this.setState(12);
        } else if (keyNum1) {
            clearKeys();
        } else if (keyNum3) {
            clearKeys();
        } else if (keyNum7) {
            clearKeys();
        } else if (keyNum9) {
            clearKeys();
        } else if (keyStar) {
            clearKeys();
        } else if (keyHelp) {
            clearKeys();
            // The help dialogue is chosen by storyStage, so its text follows story progress.
            loadDialogue(127, this.storyStage, 0);
        } else if (keyFly) {
            clearKeys();
            if (chargeEnabled) {
                if (this.storyStage > 5) {
                    if (purchased[0] >= required[0]) {
                        // Landing needs canHeroMove; before the flag drops, every trail slot and
                        // every present follower is moved onto the hero, so the party regroups at
                        // the landing spot.
                        if (this.flying && this.canHeroMove()) {
                            for (int i = 0; i < this.hero.trailX.length; ++i) {
                                this.hero.trailX[i] = this.hero.x;
                                this.hero.trailY[i] = this.hero.y;
                            }
                            for (int i = 1; i < this.gameData.party.length; ++i) {
                                if (this.gameData.party[i] != 0) {
                                    this.actors[i].x = this.hero.x;
                                    this.actors[i].y = this.hero.y;
                                }
                            }
                            // Action direction+4 is the standing pose for that facing, and
                            // direction+8 is the flying pose used on take-off.
                            this.actors[0].setAction(this.hero.direction + 4);
                            this.flying = false;
                            return;
                        }
                        // Take-off needs no movement check; if the hero is flying but cannot move
                        // here, neither branch runs and the hero stays airborne.
                        if (!this.flying) {
                            this.actors[0].setAction(this.hero.direction + 8);
                            this.flying = true;
                            return;
                        }
                    } else {
                        // chargeItem 0 marks the flight purchase as the missing one for state 31.
                        chargeItem = 0;
                        this.setState(31);
                    }
                }
            } else if (this.storyStage > 5) {
                if (this.flying && this.canHeroMove()) {
                    for (int i = 0; i < this.hero.trailX.length; ++i) {
                        this.hero.trailX[i] = this.hero.x;
                        this.hero.trailY[i] = this.hero.y;
                    }
                    for (int i = 1; i < this.gameData.party.length; ++i) {
                        if (this.gameData.party[i] != 0) {
                            this.actors[i].x = this.hero.x;
                            this.actors[i].y = this.hero.y;
                        }
                    }
                    this.actors[0].setAction(this.hero.direction + 4);
                    this.flying = false;
                    return;
                }
                if (!this.flying) {
                    this.actors[0].setAction(this.hero.direction + 8);
                    this.flying = true;
                    return;
                }
            }
        } else if (keyUp) {
            // Direction codes are 0 up, 1 down, 2 left and 3 right, matching the indices passed to
            // followPlayer.
            this.hero.direction = 0;
            if (!this.flying) {
                this.actors[0].setAction(Actor.WALK_UP);
                // Followers are stepped before the hero moves, so they act on the trail as it
                // stood before this step.
                for (int i = 1; i < this.gameData.party.length; ++i) {
                    if (this.gameData.party[i] != 0) {
                        this.moveTowardTarget(this.actors[i], this.followDistances[i - 1]);
                    }
                }
                // Only a step that canHeroMove allows records a trail entry: older entries go
                // through shiftHistory, the new position goes into slot 0, and the step count is
                // increased.
                if (this.canHeroMove()) {
                    this.hero.speedX = 4;
                    this.hero.speedY = 4;
                    this.followPlayer(0);
                    this.shiftHistory();
                    this.hero.trailX[0] = this.hero.x;
                    this.hero.trailY[0] = this.hero.y;
                    ++this.historyCount;
                }
            } else {
                this.actors[0].setAction(Actor.FLY_UP);
                // In flight only the map bounds are checked, not canHeroMove, and the speed
                // doubles to 8 with no trail update.
                if (this.isNextInBounds()) {
                    this.hero.speedX = 8;
                    this.hero.speedY = 8;
                    this.followPlayer(0);
                }
            }
        } else if (keyDown) {
            this.hero.direction = 1;
            if (!this.flying) {
                this.actors[0].setAction(Actor.WALK_DOWN);
                for (int i = 1; i < this.gameData.party.length; ++i) {
                    if (this.gameData.party[i] != 0) {
                        this.moveTowardTarget(this.actors[i], this.followDistances[i - 1]);
                    }
                }
                if (this.canHeroMove()) {
                    this.hero.speedX = 4;
                    this.hero.speedY = 4;
                    this.followPlayer(1);
                    this.shiftHistory();
                    this.hero.trailX[0] = this.hero.x;
                    this.hero.trailY[0] = this.hero.y;
                    ++this.historyCount;
                }
            } else {
                this.actors[0].setAction(Actor.FLY_DOWN);
                if (this.isNextInBounds()) {
                    this.hero.speedX = 8;
                    this.hero.speedY = 8;
                    this.followPlayer(1);
                }
            }
        } else if (keyLeft) {
            this.hero.direction = 2;
            if (!this.flying) {
                this.actors[0].setAction(Actor.WALK_LEFT);
                for (int i = 1; i < this.gameData.party.length; ++i) {
                    if (this.gameData.party[i] != 0) {
                        this.moveTowardTarget(this.actors[i], this.followDistances[i - 1]);
                    }
                }
                if (this.canHeroMove()) {
                    this.hero.speedX = 4;
                    this.hero.speedY = 4;
                    this.followPlayer(2);
                    this.shiftHistory();
                    this.hero.trailX[0] = this.hero.x;
                    this.hero.trailY[0] = this.hero.y;
                    ++this.historyCount;
                }
            } else {
                this.actors[0].setAction(Actor.FLY_LEFT);
                if (this.isNextInBounds()) {
                    this.hero.speedX = 8;
                    this.hero.speedY = 8;
                    this.followPlayer(2);
                }
            }
        } else if (keyRight) {
            this.hero.direction = 3;
            if (!this.flying) {
                this.actors[0].setAction(Actor.WALK_RIGHT);
                for (int i = 1; i < this.gameData.party.length; ++i) {
                    if (this.gameData.party[i] != 0) {
                        this.moveTowardTarget(this.actors[i], this.followDistances[i - 1]);
                    }
                }
                if (this.canHeroMove()) {
                    this.hero.speedX = 4;
                    this.hero.speedY = 4;
                    this.followPlayer(3);
                    this.shiftHistory();
                    this.hero.trailX[0] = this.hero.x;
                    this.hero.trailY[0] = this.hero.y;
                    ++this.historyCount;
                }
            } else {
                this.actors[0].setAction(Actor.FLY_RIGHT);
                if (this.isNextInBounds()) {
                    this.hero.speedX = 8;
                    this.hero.speedY = 8;
                    this.followPlayer(3);
                }
            }
        } else if (keyFire) {
            // The action key is cleared first, so one press opens at most one dialogue or event.
            clearKeys();
            // Nothing happens unless the hero is facing a target; the dialogue group is chosen by
            // targetType and the entry within it by targetIndex.
            if (this.hero.facingTarget) {
                if (this.hero.targetType == 28) {
                    this.loadDialogue(28, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 29) {
                    this.loadDialogue(29, 6, 0);
                } else if (this.hero.targetType == 6) {
                    this.loadDialogue(6, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 7) {
                    this.loadDialogue(7, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 8) {
                    this.loadDialogue(8, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 9) {
                    this.loadDialogue(9, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 10) {
                    this.loadDialogue(10, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 11) {
                    this.loadDialogue(11, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 12) {
                    this.loadDialogue(12, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 13) {
                    this.loadDialogue(13, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 14) {
                    this.loadDialogue(14, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 15) {
                    this.loadDialogue(15, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 16) {
                    this.loadDialogue(16, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 17) {
                    this.loadDialogue(17, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 18) {
                    this.loadDialogue(18, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 19) {
                    this.loadDialogue(19, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 20) {
                    this.loadDialogue(20, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 21) {
                    this.loadDialogue(21, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 22) {
                    this.loadDialogue(22, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 23) {
                    this.loadDialogue(23, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 26) {
                    this.loadDialogue(26, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 24) {
                    this.loadDialogue(22, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 25) {
                    // questTalked is set whenever this quest giver is spoken to, whatever the
                    // quest state.
                    this.questTalked = true;
                    // The dialogue entry follows quest progress: 5 after completion, 3 while
                    // active without enough items, 4 on hand-in, and 0 before the quest starts.
                    if (this.icePillDone) {
                        this.loadDialogue(25, 5, 0);
                    } else if (this.icePillQuest) {
                        if (this.gameData.inventory.items != null) {
                            // found is tracked separately because foundAt also defaults to 0,
                            // which is a valid slot.
                            int found = 0;
                            int foundAt = 0;
                            for (int idx = 0; idx < this.gameData.inventory.items.length; ++idx) {
                                if (this.gameData.inventory.items[idx].name.equals("冰香丸")) {
                                    foundAt = idx;
                                    found = 1;
                                    break;
                                }
                            }
                            if (found == 1) {
                                // Hand-in needs at least 5 of the item in one slot; 5 are removed,
                                // 1000 money is added, and the quest moves from active to done.
                                if (this.gameData.inventory.items[foundAt].count >= 5) {
                                    this.loadDialogue(25, 4, 0);
                                    this.gameData.inventory.removeItem(foundAt, 5);
                                    this.icePillDone = true;
                                    this.gameData.money += 1000;
                                    this.icePillQuest = false;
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
                } else if (this.hero.targetType == 27) {
                    this.questTalked = true;
                    if (this.elixirDone) {
                        this.loadDialogue(27, 5, 0);
                    } else if (this.elixirQuest) {
                        // A null item array counts as not having the item.
                        if (this.gameData.inventory.items != null) {
                            int found = 0;
                            int foundAt = 0;
                            for (int idx = 0; idx < this.gameData.inventory.items.length; ++idx) {
                                if (this.gameData.inventory.items[idx].name.equals("老君丹")) {
                                    found = 1;
                                    foundAt = idx;
                                    break;
                                }
                            }
                            if (found == 1) {
                                if (this.gameData.inventory.items[foundAt].count >= 5) {
                                    this.loadDialogue(27, 4, 0);
                                    this.gameData.inventory.removeItem(foundAt, 5);
                                    this.elixirDone = true;
                                    this.gameData.money += 1000;
                                    this.elixirQuest = false;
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
                } else if (this.hero.targetType == 42) {
                    this.loadDialogue(42, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 38) {
                    this.loadDialogue(38, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 46) {
                    this.loadDialogue(46, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 47) {
                    this.loadDialogue(47, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 48) {
                    this.loadDialogue(48, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 49) {
                    this.loadDialogue(49, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 43) {
                    this.loadDialogue(43, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 39) {
                    this.loadDialogue(39, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 44) {
                    this.loadDialogue(44, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 45) {
                    this.loadDialogue(45, this.hero.targetIndex, 0);
                } else if (this.hero.targetType == 65) {
                    // An actor whose action is already 1 has been fought, so the battle starts
                    // only once per actor.
                    if (this.actors[this.hero.targetIndex].action != 1) {
                        this.battle = null;
                        // The battle kind comes from battleType, and the Battle object built here
                        // decides through its type field whether the purchase check applies.
                        this.battle = new Battle(this.battleType);
                        if (this.battle.type == 0) {
                            // Setting action 1 and marking the actor visited before entering state
                            // 28 stops the same actor from starting the battle again.
                            this.actors[this.hero.targetIndex].setAction(1);
                            this.markVisited(this.mapId, this.hero.targetIndex);
                            this.setState(28);
                        } else if (this.battle.type == 1) {
                            if (chargeEnabled) {
                                if (purchased[1] >= required[1]) {
                                    this.actors[this.hero.targetIndex].setAction(1);
                                    this.markVisited(this.mapId, this.hero.targetIndex);
                                    this.setState(28);
                                } else {
                                    // chargeItem 1 marks the battle purchase as the missing one.
                                    chargeItem = 1;
                                    this.setState(31);
                                }
                            } else {
                                this.actors[this.hero.targetIndex].setAction(1);
                                this.markVisited(this.mapId, this.hero.targetIndex);
                                this.setState(28);
                            }
                        }
                    }
                } else if (this.hero.targetType == 59) {
                    this.setState(32);
                }
            }
        } else if (!this.flying) {
            this.actors[0].setAction(this.hero.direction + 4);
            for (int i = 1; i < this.gameData.party.length; ++i) {
                if (this.gameData.party[i] != 0) {
                    this.resetSpriteAnim(this.actors[i]);
                }
            }
        } else {
            this.actors[0].setAction(this.hero.direction + 8);
        }
        // Written back after movement so the drawn sprite matches the position that followPlayer
        // just updated.
        this.actors[0].x = this.hero.x;
        this.actors[0].y = this.hero.y;
    }

    /**
     * Clears any previous scene lines and loads team icons before entering state 27, so that state
     * starts from the new scene name held in rawText.
     */
    private void startScene(final String sceneName) {
        this.sceneLines = null;
        this.loadTeamIcons();
        this.rawText = sceneName;
        this.setState(27);
    }

    /**
     * Returns the squared distance to the hero without a square root, so callers compare it
     * against squared radii; an offset of (3, 4) gives 9 + 16 = 25.
     */
    private int distanceSquared(final Actor actor) {
        return (actor.x - this.hero.x) * (actor.x - this.hero.x) + (actor.y - this.hero.y) * (actor.y - this.hero.y);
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
                    this.tileX = (entry[1] * 128 + entry[2]) / 16;
                    this.tileY = (entry[3] * 128 + entry[4]) / 16;
                }
            }
            // With no start entry in the script, a default character is added at the origin.
            if (found == 0) {
                this.addConditionalNpc("ximeny", 0, 0, 0, 0, 1);
            }
        } else {
            // A restored game places the hero from savedPosition, where index 0 is x and index 1
            // is y; followers use party id plus 1 and share the same spot.
            this.addCharacter(1, GameData.savedPosition[2], GameData.savedPosition[0], GameData.savedPosition[1]);
            for (int i = 1; i < this.gameData.party.length; ++i) {
                if (this.gameData.party[i] != 0) {
                    // In flight the followers get 0 as their second argument instead of
                    // savedPosition[2].
                    if (this.flying) {
                        this.addCharacter(this.gameData.party[i] + 1, 0, GameData.savedPosition[0], GameData.savedPosition[1]);
                    } else {
                        this.addCharacter(this.gameData.party[i] + 1, GameData.savedPosition[2], GameData.savedPosition[0], GameData.savedPosition[1]);
                    }
                }
            }
            this.tileX = GameData.savedPosition[0] / 16;
            this.tileY = GameData.savedPosition[1] / 16;
        }
        // visitIndex counts only type-2 entries and so lines up with the second index of
        // chestOpened.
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
                if (this.chestOpened[this.mapId][visitIndex]) {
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
            this.scriptPos = 0;
            this.resetSwipe();
            this.nextFrame();
            this.clearMoveFlags();
            this.nextFrame();
            this.disableScript();
            this.nextFrame();
            this.nextFrame();
            // Actors, map objects and their counts are cleared before new content is added, so
            // nothing carries over from the previous map.
            for (int i = 0; i < this.actors.length; ++i) {
                this.actors[i] = null;
            }
            this.objectCount = 0;
            for (int i = 0; i < this.mapObjects.length; ++i) {
                this.mapObjects[i] = null;
            }
            effectCount = 0;
            this.nextFrame();
            (GameCanvas.buttonImages = new Image[3])[0] = Util.loadImage("/ui/b0.png");
            GameCanvas.buttonImages[1] = Util.loadImage("/ui/b1.png");
            GameCanvas.buttonImages[2] = Util.loadImage("/ui/bn.png");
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
                    GameCanvas.cloudImage = Util.loadImage("/load/cloud1.png");
                } else {
                    GameCanvas.cloudImage = Util.loadImage("/load/cloud0.png");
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
            this.placeHero(this.tileX, this.tileY);
            this.scrollOffset = 0;
            this.offsetX = 0;
            this.offsetY = 0;
            // Every trail slot is filled with the hero's position so followers start on the hero
            // instead of on coordinates left from the previous map.
            for (int i = 0; i < this.hero.trailX.length; ++i) {
                this.hero.trailX[i] = this.hero.x;
                this.hero.trailY[i] = this.hero.y;
            }
            this.nextFrame();
            this.clearMapName();
            this.nextFrame();
            this.resetCamera();
            this.nextFrame();
            // loading is cleared and screen 8 is shown only after the camera reset succeeds.
            GameCanvas.loading = false;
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
            GameCanvas.cloudPositions[i][1] = Math.abs(Util.random(20, 300));
            GameCanvas.cloudPositions[i][0] = Math.abs(Util.random(50, 480));
            // A cloud is rerolled once when it lies within 80 pixels horizontally and 40
            // vertically of the previous cloud only; a previous cloud at (200, 100) and a new one
            // at (250, 120) trigger it, and the reroll is not checked again.
            if (i != 0 && GameCanvas.cloudPositions[i][0] < GameCanvas.cloudPositions[i - 1][0] + 80 && GameCanvas.cloudPositions[i][0] > GameCanvas.cloudPositions[i - 1][0] - 80 && GameCanvas.cloudPositions[i][1] < GameCanvas.cloudPositions[i - 1][1] + 40 && GameCanvas.cloudPositions[i][1] > GameCanvas.cloudPositions[i - 1][1] - 40) {
                GameCanvas.cloudPositions[i][1] = Math.abs(Util.random(20, 300));
                GameCanvas.cloudPositions[i][0] = Math.abs(Util.random(50, 480));
            }
        }
    }

    /**
     * Both loadLevel steps that touch mapName go through this method.
     */
    private void clearMapName() {
        this.mapName = null;
    }
}
