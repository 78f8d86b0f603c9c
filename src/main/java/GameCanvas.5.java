/*
 * Runs a MIDP Canvas game loop: each frame updateFrame updates effects and sprites, patrolling
 * monsters, pending map commands and either a cutscene script or free-roam checks, then the
 * camera. Input arrives through static key flags that handlers read and clear with clearKeys;
 * startSwipe also sets those flags itself, so the player moves as if a key were held until
 * checkSwipeEnd sees the distance covered. Cutscene steps are rows of cartoonFrames chosen by
 * scriptIndex, and when chained is set each finished step advances scriptIndex. Menu screens are
 * driven by frameCount, with pendingAction as a nested step on the save screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas
   extends Canvas
   implements Runnable {
  public int screenWidth = 160;
  public int screenHeight = 128;
  public static boolean soundOn = false;
  public String[] labels = null;
  public String[] textLines = null;
  public String[] hintTexts = null;
  public int selectedIndex = 0;
  public int scrollY = 0;
  public int itemListY = 0;
  public boolean soundOn2 = false;
  public int menuIndex = 0;
  /**
   * Step within the frameCount 2 screen: 0 waits for a choice, 1 follows a save, 2 follows a
   * refusal; either 1 or 2 returns to 0 on the next confirm or action.
   */
  private int pendingAction = 0;
  public String[] choices = null;
  public int cursor = 0;
  public int cursor2 = 0;
  public int actorId;
  public int scrollY2;
  public int animFrame2;
  /**
   * Selects the menu sub-screen in handleMainMenuInput: 0 is the list, 1 acknowledges a soundOn2
   * toggle, 2 is save, 3 asks to load, and 4 is shown when loading is refused.
   */
  public int frameCount;
  /**
   * Frame counter read by processTurn (thresholds 5 and 30) and updateMonster (value 1); both
   * swipe-starting branches reset it to 0.
   */
  public static int blinkTick = 0;
  /**
   * Key flags are static and shared by every handler; each handler calls clearKeys after acting so
   * one press is not handled twice.
   */
  public static boolean confirmKey = false;
  public static boolean backPressed = false;
  public static boolean actionPressed = false;
  public static boolean upHeld = false;
  public static boolean downHeld = false;
  public static boolean leftHeld = false;
  public static boolean rightHeld = false;
  private int spriteCount;
  public static int effectCount;
  public static Image[] cachedImages = new Image[150];
  public Unit player;
  public Unit[] sprites;
  public Effect2[] effects;
  public Image backgroundImage2;
  private int actionX;
  public int[][] cartoonFrames;
  public int cameraX2;
  /**
   * When set, updateFrame runs the script path instead of free-roam checks, and each completed
   * script action increments scriptIndex.
   */
  private boolean chained;
  /**
   * Row of cartoonFrames for the current script step; applyScriptEvent reads column 1 of this row.
   */
  private int scriptIndex;
  public int cameraY3;
  public int choiceCursor;
  public String[] storyLines;
  public boolean actionReady;
  public int bobPhase;
  public int bobOffset;
  /**
   * Despite its name, this marks a swipe in progress: startSwipe sets it and checkSwipeEnd or
   * resetSwipe clears it; runCommand is skipped while it is set.
   */
  public boolean isDefeated;
  /**
   * hpValue and boxWidth hold the player's x and y when a swipe starts, and attackPower holds the
   * number of steps; checkSwipeEnd measures against them.
   */
  public int hpValue;
  public int boxWidth;
  public int attackPower;
  public boolean altAnim;
  public boolean altMove;
  public int defense;
  private boolean inCutscene;
  public int itemsPerPage;
  public int aboutPage;
  public int pageIndex;
  public int introFrame;
  public int gridWidth;
  public int gridHeight;
  public boolean commandPending;
  public int cameraX;
  /**
   * Each entry is a two-letter prefix plus digits; gridHeight picks the entry runCommand parses.
   */
  public String[] commands;
  public Image hudImage;
  public boolean canExit;
  public Assets data;
  /**
   * Set when a monster reaches the player; while true, updateFrame returns at the first type-40
   * sprite and skips the rest of the frame.
   */
  private boolean dirty;
  private boolean allowAttack;
  public int closeIndex;
  private boolean exitReached;
  public static boolean facingLeft;
  private int battleId;
  private boolean busy;
  /**
   * Story stage; applyScriptEvent acts only when this and the current frame value match a listed
   * pair.
   */
  public int progress;
  private boolean dirty2;
  private boolean cartoonLoaded;
  /**
   * Selects the seven-entry menu layout in handleMainMenuInput; counts2 and limits are compared by
   * index to pick battleTurn.
   */
  public static boolean costCheck;
  public static int battleTurn;
  public static int[] counts2;
  public static int[] limits;

  /**
   * Ends a wait step: past 30 ticks it proceeds on its own, and between 6 and 29 ticks an action
   * press proceeds early; at exactly 30, or during ticks 0 to 5, nothing happens.
   */
  private void processTurn() {
    if(blinkTick > 30) {
      // Without a pending action, the current script row's event is applied before scriptIndex
      // moves on, so applyScriptEvent sees the row just finished.
      if(!this.actionReady) {
        this.applyScriptEvent();
        this.releaseTeamImages();
        if(this.chained) {
          ++this.scriptIndex;
        }

        this.setState(11);
      } else {
        this.actionReady = false;
        blinkTick = 0;
        this.setState(11);
        // A pending action instead starts a one-step swipe opposite to the facing: facing 2 gives
        // direction 3 (rightHeld), facing 0 gives direction 1 (downHeld).
        if(this.player.facing == 2) {
          this.startSwipe(3, 1);
        } else if(this.player.facing == 3) {
          this.startSwipe(2, 1);
        } else if(this.player.facing == 0) {
          this.startSwipe(1, 1);
        } else if(this.player.facing == 1) {
          this.startSwipe(0, 1);
        }
      }
    } else if(blinkTick > 5 && blinkTick < 30 && actionPressed) {
      this.clearKeys();
      if(this.actionReady) {
        this.actionReady = false;
        blinkTick = 0;
        this.setState(11);
        if(this.player.facing == 2) {
          this.startSwipe(3, 1);
        } else if(this.player.facing == 3) {
          this.startSwipe(2, 1);
        } else if(this.player.facing == 0) {
          this.startSwipe(1, 1);
        } else if(this.player.facing == 1) {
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
      this.data.events.fire(0, 2);
    }

    // Dropping these images and clearing cartoonLoaded makes the cutscene art be loaded again when
    // next needed.
    if(this.progress == 2 && this.cartoonFrames[this.scriptIndex][1] == 4) {
      this.hudImage = null;
      this.backgroundImage2 = null;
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
    // 2's position to -1 only when findSlot(2) finds it.
    if(this.progress == 28) {
      if(this.cartoonFrames[this.scriptIndex][1] == 104) {
        this.data.enableSlot(3);
        this.data.setSlotCount(3, 40);
        if(this.data.findSlot(3) == -1) {
          this.data.slotFlags[this.data.findSlot(2)] = 3;
        }
      }

      if(this.cartoonFrames[this.scriptIndex][1] == 105 && this.data.findSlot(2) != -1) {
        this.data.slotFlags[this.data.findSlot(2)] = -1;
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
   * state 11, also incrementing selectedIndex when cameraY3 is 0; confirming entry 0 only consumes
   * the keys.
   */
  private void handleOptionInput() {
    if(upHeld) {
      this.clearKeys();
      --this.choiceCursor;
      if(this.choiceCursor < 0) {
        this.choiceCursor = 1;
      }
    }

    if(downHeld) {
      this.clearKeys();
      ++this.choiceCursor;
      if(this.choiceCursor > 1) {
        this.choiceCursor = 0;
      }
    }

    if(actionPressed || confirmKey) {
      this.clearKeys();
      if(this.choiceCursor == 1) {
        if(this.cameraY3 == 0) {
          ++this.selectedIndex;
          this.setState(11);
        }

        if(this.cameraY3 == 1) {
          this.setState(11);
        }
      }
    }

  }

  /**
   * Handles whichever sub-screen frameCount selects; every branch returns after acting, so at most
   * one key is handled per call.
   */
  private void handleMainMenuInput() {
    if(this.frameCount == 0) {
      if(upHeld) {
        this.clearKeys();
        --this.menuIndex;
        if(this.menuIndex < 0) {
          // The cursor wraps at both ends using the length of GameStrings.textGroupSix in either
          // layout.
          this.menuIndex = GameStrings.textGroupSix.length - 1;
        }
      }

      if(downHeld) {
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
        // With costCheck, seven entries map to save, load, three battleTurn values, the soundOn2
        // toggle and quit; every case returns, so the later switch runs only without costCheck.
        if(costCheck) {
          switch(this.menuIndex) {
          case 0:
            this.frameCount = 2;
            return;
          case 1:
            this.frameCount = 3;
            return;
          case 2:
            // When counts2[2] has reached limits[2], battleTurn 4 is used in place of 2 before
            // entering state 31.
            if(counts2[2] >= limits[2]) {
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
            if(this.soundOn2) {
              this.soundOn2 = false;
            } else {
              this.soundOn2 = true;
            }

            this.frameCount = 1;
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
            if(counts2[6] >= limits[6]) {
              this.frameCount = 2;
              return;
            }

            battleTurn = 6;
            this.setState(31);
            return;
          }

          this.frameCount = 2;
          return;
        case 1:
          this.frameCount = 3;
          return;
        case 2:
          if(this.soundOn2) {
            this.soundOn2 = false;
          } else {
            this.soundOn2 = true;
          }

          this.frameCount = 1;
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
    } else if(this.frameCount == 1) {
      if(actionPressed | confirmKey) {
        this.clearKeys();
        this.frameCount = 0;
        return;
      }
    } else if(this.frameCount == 2) {
      // Only confirmKey saves here; actionPressed is ignored until the result step.
      if(this.pendingAction == 0) {
        if(confirmKey) {
          this.clearKeys();
          this.saveGame();
          this.pendingAction = 1;
          return;
        }

        if(backPressed) {
          this.clearKeys();
          this.pendingAction = 2;
          return;
        }
      } else if(this.pendingAction == 1) {
        if(confirmKey || actionPressed) {
          this.clearKeys();
          this.pendingAction = 0;
          this.frameCount = 0;
          return;
        }
      } else if(this.pendingAction == 2 && (confirmKey || actionPressed)) {
        this.clearKeys();
        this.pendingAction = 0;
        this.frameCount = 0;
        return;
      }
    } else if(this.frameCount == 3) {
      // With canExit, confirming reinitialises the game, loads the saved state and roles, clears
      // the current map data and opens screen 7; without it, screen 4 is shown until back is
      // pressed.
      if(confirmKey) {
        this.clearKeys();
        if(this.canExit) {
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
          this.frameCount = 0;
          this.setScreen(7);
          return;
        }

        this.frameCount = 4;
        return;
      }

      if(backPressed) {
        this.clearKeys();
        this.frameCount = 0;
        return;
      }
    } else if(this.frameCount == 4 && backPressed) {
      this.clearKeys();
      this.frameCount = 0;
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
    String prefix = this.commands[this.gridHeight].substring(0, 2);
    // A non-numeric suffix throws NumberFormatException, which the catch in updateFrame absorbs,
    // ending that frame.
    int parseInt = Integer.parseInt(this.commands[this.gridHeight].substring(2));
    if(prefix.equals("go")) {
      this.resetLevel(parseInt / 100, parseInt % 100);
      // Only "go" and "to" clear commandPending; any other prefix leaves it set, so the same entry
      // is parsed again next frame.
      this.commandPending = false;
    }

    if(prefix.equals("to")) {
      this.teleportPlayer(parseInt / 10000, parseInt % 10000 / 100, parseInt % 100);
      this.commandPending = false;
    }

    prefix.equals("mm");
  }

  /**
   * Only the first effectCount slots are visited; null or inactive entries are skipped.
   */
  private void updateEffects() {
    for(int i = 0; i < effectCount; ++i) {
      if(this.effects[i] != null && this.effects[i].active) {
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
        if(this.sprites[i].active) {
          if(!this.sprites[i].animating) {
            this.sprites[i].advance();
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
          if(i != 0 || !this.inCutscene) {
            this.updateSpriteDistances(this.player);
          }

          if(this.sprites[i].type != 0) {
            if(i != 0) {
              this.updateActiveSpriteDistances(this.sprites[i]);
            } else if(!this.inCutscene) {
              this.updateActiveSpriteDistances(this.sprites[i]);
            }
          }

          this.sprites[i].advance();
        }

        // A type-40 sprite is updated even when inactive, because updateMonster counts down its
        // respawn then.
        if(this.sprites[i].type == 40) {
          if(this.dirty) {
            return;
          }

          this.updateMonster(this.sprites[i]);
        }

        if(this.sprites[i].type == 26) {
          this.bobSprite(i);
        }
      }

      // Map commands wait until any swipe has finished.
      if(this.commandPending && !this.isDefeated) {
        this.runCommand();
      }

      // In script mode, hero movement comes only from the flags that startSwipe sets.
      if(this.chained) {
        this.applyHeroInput();
        this.runScript();
      } else {
        this.checkMonsterTriggers();
        if(this.player != null) {
          this.updateFrame2();
          this.checkSpriteInteraction();
          this.checkSpriteBlock();
        }
      }

      this.updateCamera();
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
      this.sprites[i].setAnim(0);
      if(this.bobOffset > 30) {
        this.sprites[i].setAnim(1);
        this.bobPhase = 1;
      }

      return;
    case 1:
      this.bobOffset -= 2;
      this.sprites[i].x += 2;
      this.sprites[i].setAnim(1);
      if(this.bobOffset < 0) {
        this.sprites[i].setAnim(0);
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
   * triggered. Reaching the player records the pair (id, idleTimer), deactivates the monster, sets
   * dirty and exitReached, and copies the player position.
   */
  private void updateMonster(Unit unit) {
    int distance = this.distanceSquared(unit);
    if(unit.type == 40) {
      if(unit.active) {
        if(unit.isReachable(this.player.x - (this.player.width >> 1), this.player.y - (this.player.height >> 1), this.player, 0) && !this.inCutscene) {
          this.addPair(unit.id, unit.idleTimer);
          unit.active = false;
          this.dirty = true;
          this.exitReached = true;
          if(unit.animState == 1) {
            facingLeft = true;
          } else {
            facingLeft = false;
          }

          this.copyPlayerPosition();
          return;
        }

        // 2500 is 50 squared, so the chase at speed 5 starts within 50 units by distanceSquared;
        // patrol uses speed 2.
        if(distance < 2500 && !this.inCutscene) {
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
              unit.facing = 2;
            }

            if(this.isAreaFree(unit)) {
              unit.stop();
            } else if(unit.facing == 2) {
              unit.facing = 3;
            } else if(unit.facing == 3) {
              unit.facing = 2;
            }
          } else if(unit.behavior == 2) {
            if(blinkTick == 1) {
              unit.facing = 0;
            }

            if(this.isAreaFree(unit)) {
              unit.stop();
            } else if(unit.facing == 0) {
              unit.facing = 1;
            } else if(unit.facing == 1) {
              unit.facing = 0;
            }
          }

          // Leash: beyond 30 px from homeX or homeY the facing is forced back toward home; the y
          // checks run last, so they win over the x checks.
          if(unit.x > unit.homeX + 30) {
            unit.facing = 2;
          }

          if(unit.x < unit.homeX - 30) {
            unit.facing = 3;
          }

          if(unit.y > unit.homeY + 30) {
            unit.facing = 0;
          }

          if(unit.y < unit.homeY - 30) {
            unit.facing = 1;
          }
        }
      } else {
        // While inactive, idleTimer counts frames and is mirrored into the pair; after 500 frames
        // the monster returns home, reactivates and its pair is removed.
        ++unit.idleTimer;
        this.setPairValue(unit.id, unit.idleTimer);
        if(unit.idleTimer > 500) {
          unit.idleTimer = 0;
          unit.active = true;
          unit.x = unit.homeX;
          unit.y = unit.homeY;
          this.removePair(unit.id);
        }
      }
    }

  }

  /**
   * Clears the swipe fields only; unlike checkSwipeEnd it leaves soundOn and the key flags
   * untouched.
   */
  private void resetSwipe() {
    this.isDefeated = false;
    this.hpValue = 0;
    this.boxWidth = 0;
    this.attackPower = 0;
  }

  /**
   * Starts a swipe by recording the start position and setting the matching key flag, so
   * applyHeroInput moves the player as if held. Example: steps 1, speedX 4, start x 100, right: it
   * ends once x reaches 104.
   */
  private void startSwipe(int direction, int steps) {
    this.hpValue = this.player.x;
    this.boxWidth = this.player.y;
    this.attackPower = steps;
    soundOn = true;
    this.isDefeated = true;
    if(direction == 0) {
      upHeld = true;
    }

    if(direction == 1) {
      downHeld = true;
    }

    if(direction == 2) {
      leftHeld = true;
    }

    if(direction == 3) {
      rightHeld = true;
    }

  }

  /**
   * The axis comes from the player's current facing, not from the swipe direction: facings 0 and 1
   * measure y from boxWidth, facings 2 and 3 measure x from hpValue, each against attackPower
   * times the speed.
   */
  private void checkSwipeEnd() {
    if(this.isDefeated) {
      if(this.player.facing == 0 && Math.abs(this.player.y - this.boxWidth) >= this.attackPower * this.player.speedY) {
        this.isDefeated = false;
        soundOn = false;
        this.hpValue = 0;
        this.boxWidth = 0;
        this.attackPower = 0;
        this.clearKeys();
      }

      if(this.player.facing == 1 && Math.abs(this.player.y - this.boxWidth) >= this.attackPower * this.player.speedY) {
        this.isDefeated = false;
        soundOn = false;
        this.hpValue = 0;
        this.boxWidth = 0;
        this.attackPower = 0;
        this.clearKeys();
      }

      if(this.player.facing == 2 && Math.abs(this.player.x - this.hpValue) >= this.attackPower * this.player.speedX) {
        this.isDefeated = false;
        soundOn = false;
        this.hpValue = 0;
        this.boxWidth = 0;
        this.attackPower = 0;
        this.clearKeys();
      }

      if(this.player.facing == 3 && Math.abs(this.player.x - this.hpValue) >= this.attackPower * this.player.speedX) {
        this.isDefeated = false;
        soundOn = false;
        this.hpValue = 0;
        this.boxWidth = 0;
        this.attackPower = 0;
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
    this.inCutscene = false;

    for(int i = 0; i < this.spriteCount; ++i) {
      if(this.sprites[i] != null && this.sprites[i].type == type && !this.sprites[i].moving) {
        this.sprites[i].origX = this.sprites[i].x;
        this.sprites[i].origY = this.sprites[i].y;
        this.sprites[i].silent = silent;
        soundOn = true;
        if(!silent) {
          this.enterMapAt(type);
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
          this.sprites[i].active = true;
        }

        if(mode == 1) {
          this.sprites[i].active = false;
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
        soundOn = false;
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
        soundOn = false;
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
        soundOn = false;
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
        soundOn = false;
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
        soundOn = false;
        unit.origX = 0;
        unit.origY = 0;
        unit.moveDistance = 0;
        if(!this.altAnim) {
          unit.setAnim(Unit.idleUp);
        } else {
          unit.setAnim(Unit.altUp);
        }
      } else {
        unit.y -= 4;
        if(!this.altAnim) {
          unit.setAnim(Unit.walkUp);
        } else {
          unit.setAnim(Unit.altUp);
        }

        if(!unit.silent) {
          this.dispatchMove(this.player, 0);
        }
      }
    }

    if(unit.moveDir == 1) {
      if(Math.abs(unit.y - unit.origY) >= unit.moveDistance) {
        unit.moving = false;
        soundOn = false;
        unit.origX = 0;
        unit.origY = 0;
        unit.moveDistance = 0;
        if(!this.altAnim) {
          unit.setAnim(Unit.idleDown);
        } else {
          unit.setAnim(Unit.altDown);
        }
      } else {
        unit.y += 4;
        if(!this.altAnim) {
          unit.setAnim(Unit.walkDown);
        } else {
          unit.setAnim(Unit.altDown);
        }

        if(!unit.silent) {
          this.dispatchMove(this.player, 1);
        }
      }
    }

    if(unit.moveDir == 2) {
      if(Math.abs(unit.x - unit.origX) >= unit.moveDistance) {
        unit.moving = false;
        soundOn = false;
        unit.origX = 0;
        unit.origY = 0;
        unit.moveDistance = 0;
        if(!this.altAnim) {
          unit.setAnim(Unit.idleLeft);
        } else {
          unit.setAnim(Unit.altLeft);
        }
      } else {
        unit.x -= 4;
        if(!this.altAnim) {
          unit.setAnim(Unit.walkLeft);
        } else {
          unit.setAnim(Unit.altLeft);
        }

        if(!unit.silent) {
          this.dispatchMove(this.player, 2);
        }
      }
    }

    if(unit.moveDir == 3) {
      if(Math.abs(unit.x - unit.origX) >= unit.moveDistance) {
        unit.moving = false;
        soundOn = false;
        unit.origX = 0;
        unit.origY = 0;
        unit.moveDistance = 0;
        if(!this.altAnim) {
          unit.setAnim(Unit.idleRight);
          return;
        }

        unit.setAnim(Unit.altRight);
        return;
      }

      unit.x += 4;
      if(!this.altAnim) {
        unit.setAnim(Unit.walkRight);
      } else {
        unit.setAnim(Unit.altRight);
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
    if(upHeld) {
      this.player.facing = 0;
      this.followPlayer(0);
    } else if(downHeld) {
      this.player.facing = 1;
      this.followPlayer(1);
    } else if(leftHeld) {
      this.player.facing = 2;
      this.followPlayer(2);
    } else if(rightHeld) {
      this.player.facing = 3;
      this.followPlayer(3);
    }

  }

  /**
   * Turns a walking animation into the idle pose of the same direction; any other state is left as
   * it is.
   */
  private static void resetSpriteAnim(Unit unit) {
    if(unit.animState == Unit.walkDown) {
      unit.setAnim(Unit.idleDown);
    }

    if(unit.animState == Unit.walkUp) {
      unit.setAnim(Unit.idleUp);
    }

    if(unit.animState == Unit.walkLeft) {
      unit.setAnim(Unit.idleLeft);
    }

    if(unit.animState == Unit.walkRight) {
      unit.setAnim(Unit.idleRight);
    }

  }

  /**
   * Moves along x until it equals targetXs[index], then along y, using the player's speeds.
   * Example: at (10, 5) with target (30, 5) it walks right (direction 3). When both match, walking
   * poses switch to idle as in resetSpriteAnim.
   */
  private void moveTowardTarget(Unit unit, int index) {
    if(unit.x > this.player.targetXs[index]) {
      unit.setMovement(2, this.player.speedX, this.player.speedY);
      unit.setAnim(Unit.walkLeft);
      if(unit.x <= this.player.targetXs[index]) {
        unit.x = this.player.targetXs[index];
      }
    } else if(unit.x < this.player.targetXs[index]) {
      unit.setMovement(3, this.player.speedX, this.player.speedY);
      unit.setAnim(Unit.walkRight);
      if(unit.x >= this.player.targetXs[index]) {
        unit.x = this.player.targetXs[index];
      }
    } else if(unit.y > this.player.targetYs[index]) {
      unit.setMovement(0, this.player.speedX, this.player.speedY);
      unit.setAnim(Unit.walkUp);
      if(unit.y <= this.player.targetYs[index]) {
        unit.y = this.player.targetYs[index];
      }
    } else if(unit.y < this.player.targetYs[index]) {
      unit.setMovement(1, this.player.speedX, this.player.speedY);
      unit.setAnim(Unit.walkDown);
      if(unit.y >= this.player.targetYs[index]) {
        unit.y = this.player.targetYs[index];
      }
    } else {
      if(unit.animState == Unit.walkDown) {
        unit.setAnim(Unit.idleDown);
      }

      if(unit.animState == Unit.walkUp) {
        unit.setAnim(Unit.idleUp);
      }

      if(unit.animState == Unit.walkLeft) {
        unit.setAnim(Unit.idleLeft);
      }

      if(unit.animState == Unit.walkRight) {
        unit.setAnim(Unit.idleRight);
      }
    }

  }
}
