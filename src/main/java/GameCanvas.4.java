import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that also implements Runnable; most fields are public because this instance is passed
 * to EquipPanel, ShopPanel and EnhanceScreen when setState builds them.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public int screenWidth = 160;
   public int screenHeight = 128;
   /**
    * Set to true when a dialogue opens and to false after the dialogue is painted or when several
    * states are entered.
    */
   public static boolean soundOn = false;
   public String[] infoLines = null;
   public int scrollY = 0;
   public int listIndex = 0;
   public boolean busy = false;
   public int menuIndex = 0;
   private int pendingAction = 0;
   public String[] choices = null;
   public int cursor = 0;
   public int itemIndex;
   public int scrollY2;
   public String[] dialogLines;
   public int animFrame2;
   /**
    * Current state id, written only as the last step of setState; it starts at -1, and while it is
    * 10 loadDialogue does nothing.
    */
   public static int gameState2 = -1;
   /**
    * Reset to 0 by every setState call and whenever a dialogue opens or closes.
    */
   public static int blinkTick = 0;
   private int iconIndex;
   /**
    * Either this flag or actionPressed counts as a key press in advanceText, which calls clearKeys
    * as soon as it sees one set.
    */
   public static boolean confirmKey = false;
   public static boolean actionPressed = false;
   public static boolean debugEnabled = false;
   public static boolean isExiting = false;
   private int tickCount;
   public Unit player;
   public Effect talkImg;
   /**
    * When true, scriptIndex is incremented each time a dialogue box is closed.
    */
   private boolean chained;
   private int scriptIndex;
   /**
    * Two counters: how many characters of the top and of the bottom visible dialogue line have
    * been revealed so far.
    */
   public int[] charCounts;
   public String[] namesName;
   /**
    * choiceTitle and choiceAnswer are filled from cameraY3 when state 17 is entered.
    */
   public String choiceTitle;
   public String choiceAnswer;
   public int cameraY3;
   public int choiceCursor;
   public String[] hintLines;
   public String rawText;
   public String[] cartoonLines;
   public int cursorX2;
   /**
    * Used only when dialogue speakers 25 and 27 close. Together with the unlocked and canGive
    * flags it decides whether a one-time reward scene plays.
    */
   private boolean battleMode;
   public boolean bonusUnlocked;
   public boolean canGive100;
   public boolean bonus800Unlocked;
   public boolean canGive800;
   /**
    * Lines per page for the task text in state 31; it must be nonzero, because setState divides by
    * it.
    */
   public int itemsPerPage;
   public boolean selectedChoice;
   public int cameraY;
   private ShopPanel shop2;
   private EnhanceScreen enhanceScreen;
   private EquipPanel animationPanel;
   /**
    * The image arrays and splashImage are shared with the panels that setState creates, so they
    * are loaded once and reused.
    */
   private Image[] imgs;
   private Image[] imgs2;
   private Image splashImage;
   private Image fontImage;
   private int cursorX;
   public boolean actionPending;
   /**
    * Loaded only while null, so once set it is kept, and later entries into state 29 do not reload
    * it for a different argX.
    */
   private Image cachedBackground;
   private boolean dataReady;
   private int argX;
   public String[] taskLines;
   /**
    * battleTurn indexes counts2 and limits; battleTick becomes 1 in state 31 when that count has
    * reached its limit.
    */
   public static int battleTick;
   public static int battleTurn;
   public static int[] counts2;
   public static int[] limits;


   /**
    * Opens a dialogue for speaker id speaker. lineSet picks the entry in that speaker's text (or
    * the fixed string, or the task), and frame is the portrait's sprite action. Calls made while
    * already in state 10 are ignored, so an open box cannot be restarted over itself. Example:
    * speaker 25 with lineSet 3 shows GameStrings.textGroupOne[7].
    */
   private void loadDialogue(int speaker, int lineSet, int frame) {
      if (gameState2 != 10) {
         // A new two-element counter array starts both visible lines empty, so the text types out
         // from its first character.
         this.charCounts = new int[2];
         this.charCounts[0] = 0;
         this.charCounts[1] = 0;
         this.loadTalkImages();
         this.scrollY2 = 0;
         this.dialogLines = null;
         // The speaker id is stored in animFrame2, where advanceText and paintDialogue read it to
         // choose the follow-up state, the layout and the name label.
         this.animFrame2 = speaker;
         this.talkImg = null;
         // Only ids 1 to 5 get a portrait sprite; every other id leaves talkImg null.
         if (this.animFrame2 == 1) {
            this.talkImg = new Effect("/spx/nan1.sprite", "/spx/nan1.png");
         } else if (this.animFrame2 == 2) {
            this.talkImg = new Effect("/spx/nan2.sprite", "/spx/nan2.png");
         } else if (this.animFrame2 == 3) {
            this.talkImg = new Effect("/spx/nv1.sprite", "/spx/nv1.png");
         } else if (this.animFrame2 == 4) {
            this.talkImg = new Effect("/spx/nv2.sprite", "/spx/nv2.png");
         } else if (this.animFrame2 == 5) {
            this.talkImg = new Effect("/spx/nan3.sprite", "/spx/nan3.png");
         }

         // Shop speakers 28 and 29, the task speaker 127 and any id accepted by either tile test
         // are always shown without a portrait.
         if (this.animFrame2 == 28 || this.animFrame2 == 29 || isSpecialTile(this.animFrame2) || isBlockingTile(this.animFrame2) || this.animFrame2 == 127) {
            this.talkImg = null;
         }

         // The null check is needed because most speakers have no sprite; frame selects which
         // action the portrait plays.
         if (this.talkImg != null) {
            this.talkImg.setAction(frame);
         }

         // For file-backed speakers, lineSet is passed to loadText as the entry to read, and the
         // result is wrapped into lines no wider than 192.
         if (this.animFrame2 == 1) {
            this.dialogLines = DrawUtil.splitLines(DrawUtil.loadText("/say/ximenyan.say", lineSet), 192);
         } else if (this.animFrame2 == 2) {
            this.dialogLines = DrawUtil.splitLines(DrawUtil.loadText("/say/xiaohu.say", lineSet), 192);
         } else if (this.animFrame2 == 3) {
            this.dialogLines = DrawUtil.splitLines(DrawUtil.loadText("/say/zhaolin.say", lineSet), 192);
         } else if (this.animFrame2 == 4) {
            this.dialogLines = DrawUtil.splitLines(DrawUtil.loadText("/say/dongwenling.say", lineSet), 192);
         } else if (this.animFrame2 == 5) {
            this.dialogLines = DrawUtil.splitLines(DrawUtil.loadText("/say/likairen.say", lineSet), 192);
         } else if (this.animFrame2 == 6) {
            this.dialogLines = DrawUtil.splitLines(DrawUtil.loadText("/say/qianwu.say", lineSet), 192);
         } else if (this.animFrame2 == 7) {
            this.dialogLines = DrawUtil.splitLines(DrawUtil.loadText("/say/yangbaiwan.say", lineSet), 192);
         } else if (this.animFrame2 == 8) {
            this.dialogLines = DrawUtil.splitLines(DrawUtil.loadText("/say/sunzhengnan.say", lineSet), 192);
         } else if (this.animFrame2 == 9) {
            this.dialogLines = DrawUtil.splitLines(DrawUtil.loadText("/say/jinhuaguniang.say", lineSet), 192);
         } else if (this.animFrame2 == 10) {
            this.dialogLines = DrawUtil.splitLines(DrawUtil.loadText("/say/jinqiangxu.say", lineSet), 192);
         } else if (this.animFrame2 == 11) {
            this.dialogLines = DrawUtil.splitLines(DrawUtil.loadText("/say/huahudie.say", lineSet), 192);
         } else if (this.animFrame2 == 12) {
            this.dialogLines = DrawUtil.splitLines(DrawUtil.loadText("/say/nanzi.say", lineSet), 192);
         } else if (this.animFrame2 == 13) {
            this.dialogLines = DrawUtil.splitLines(DrawUtil.loadText("/say/huojijia.say", lineSet), 192);
         } else if (this.animFrame2 == 14) {
            this.dialogLines = DrawUtil.splitLines(DrawUtil.loadText("/say/huojiyi.say", lineSet), 192);
         } else if (this.animFrame2 == 15) {
            this.dialogLines = DrawUtil.splitLines(DrawUtil.loadText("/say/shenmiren.say", lineSet), 192);
         } else if (this.animFrame2 == 16) {
            this.dialogLines = DrawUtil.splitLines(DrawUtil.loadText("/say/duoyishou.say", lineSet), 192);
         } else if (this.animFrame2 == 17) {
            this.dialogLines = DrawUtil.splitLines(DrawUtil.loadText("/say/ganshimei.say", lineSet), 192);
         } else if (this.animFrame2 != 18 && this.animFrame2 != 36) {
            if (this.animFrame2 == 19) {
               // While the player's storyFlag is set, a fixed string from GameStrings replaces
               // this speaker's file text.
               if (player.storyFlag) {
                  this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[0], 192);
               } else {
                  this.dialogLines = DrawUtil.splitLines(DrawUtil.loadText("/say/saihuatuo.say", lineSet), 192);
               }
            } else if (this.animFrame2 == 20) {
               this.dialogLines = DrawUtil.splitLines(DrawUtil.loadText("/say/liuyedao.say", lineSet), 192);
            } else if (this.animFrame2 == 21) {
               if (player.storyFlag) {
                  this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[1], 192);
               } else {
                  this.dialogLines = DrawUtil.splitLines(DrawUtil.loadText("/say/wanshitong.say", lineSet), 192);
               }
            } else if (this.animFrame2 == 22) {
               this.dialogLines = DrawUtil.splitLines(DrawUtil.loadText("/say/suosuo.say", lineSet), 192);
            } else if (this.animFrame2 == 23) {
               this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[2], 192);
            } else if (this.animFrame2 == 26) {
               this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[3], 192);
            } else if (this.animFrame2 == 25) {
               // lineSet 0 to 4 pick textGroupOne[4] to [8] in order; any other value, including a
               // negative one, picks [9].
               if (lineSet == 0) {
                  this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[4], 192);
               } else if (lineSet == 1) {
                  this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[5], 192);
               } else if (lineSet == 2) {
                  this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[6], 192);
               } else if (lineSet == 3) {
                  this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[7], 192);
               } else if (lineSet == 4) {
                  this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[8], 192);
               } else {
                  this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[9], 192);
               }
            } else if (this.animFrame2 == 27) {
               // Same scheme as speaker 25, shifted to strings 10 to 15: lineSet 2 gives [12], and
               // lineSet 9 gives [15].
               if (lineSet == 0) {
                  this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[10], 192);
               } else if (lineSet == 1) {
                  this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[11], 192);
               } else if (lineSet == 2) {
                  this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[12], 192);
               } else if (lineSet == 3) {
                  this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[13], 192);
               } else if (lineSet == 4) {
                  this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[14], 192);
               } else {
                  this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[15], 192);
               }
            } else if (this.animFrame2 == 38) {
               this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[23], 192);
            } else if (this.animFrame2 == 39) {
               this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[25], 192);
            } else if (this.animFrame2 == 42) {
               this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[16], 192);
            } else if (this.animFrame2 == 43) {
               this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[17], 192);
            } else if (this.animFrame2 == 44) {
               this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[18], 192);
            } else if (this.animFrame2 == 45) {
               this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[24], 192);
            } else if (this.animFrame2 == 46) {
               this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[26], 192);
            } else if (this.animFrame2 == 47) {
               this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[27], 192);
            } else if (this.animFrame2 == 48) {
               this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[28], 192);
            } else if (this.animFrame2 == 49) {
               this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[29], 192);
            } else if (this.animFrame2 == 28) {
               // The three checks are independent; for shopType 0, 1 or 2 exactly one of them
               // assigns the text.
               if (player.shopType == 0) {
                  this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[19], 192);
               }

               if (player.shopType == 1) {
                  this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[20], 192);
               }

               if (player.shopType == 2) {
                  this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[21], 192);
               }
            } else if (this.animFrame2 == 29) {
               this.dialogLines = DrawUtil.splitLines(GameStrings.textGroupOne[22], 192);
            } else if (this.animFrame2 == 127) {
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

                  this.dialogLines = DrawUtil.splitLines(DrawUtil.loadText("/say/task.say", taskIndex), 192);
               } catch (Exception e) {
                  this.dialogLines = new String[1];
                  this.dialogLines[0] = "";
               }
            }
         } else {
            this.dialogLines = DrawUtil.splitLines(DrawUtil.loadText("/say/heiyiren.say", lineSet), 192);
         }

         // Counters are reset after loading. setState(10) then makes gameState2 10, which blocks
         // further loadDialogue calls until the state changes.
         blinkTick = 0;
         this.scrollY2 = 0;
         soundOn = true;
         this.setState(10);
      }
   }

   // reveals the dialogue two lines at a time; a key press completes or advances the lines
   private void advanceText() {
      // Each call first grows the top line by one character; the bottom line grows only after the
      // top one is complete. Example with lines "abc" and "de": calls 1 to 3 bring the top count
      // to 3, and call 4 brings the bottom count to 1.
      try {
         if (this.charCounts[0] < this.dialogLines[this.scrollY2].length()) {
            ++this.charCounts[0];
         } else {
            this.charCounts[0] = this.dialogLines[this.scrollY2].length();
            if (this.dialogLines.length > this.scrollY2 + 1 && this.charCounts[0] == this.dialogLines[this.scrollY2].length()) {
               if (this.charCounts[1] < this.dialogLines[this.scrollY2 + 1].length()) {
                  ++this.charCounts[1];
               } else {
                  this.charCounts[1] = this.dialogLines[this.scrollY2 + 1].length();
               }
            }
         }

         // True when scrollY2 is on the last or second-to-last line, that is, on the final page.
         // With 5 lines, scrollY2 0 and 2 are not final (1>=4 and 3>=4 are false), but 4 is
         // (5>=4). With 4 lines, 2 is final (3>=3).
         if (this.scrollY2 + 1 >= this.dialogLines.length - 1) {
            // With no key pressed, the call only advances the typing; nothing else changes.
            if (!actionPressed && !confirmKey) {
               return;
            }

            clearKeys();
            // A press closes the box only when both visible lines are fully revealed (or there is
            // no bottom line). Otherwise the press just completes the typing, in the else branch
            // below.
            if (this.charCounts[0] >= this.dialogLines[this.scrollY2].length() && (this.dialogLines.length <= this.scrollY2 + 1 || this.charCounts[1] >= this.dialogLines[this.scrollY2 + 1].length())) {
               blinkTick = 0;
               this.scrollY2 = 0;
               this.charCounts[0] = 0;
               this.charCounts[1] = 0;
               releaseDialog();
               if (this.chained) {
                  ++this.scriptIndex;
               }

               // The speaker decides what follows. 29 opens the enhance state 42, and 28 opens the
               // shop state 40. Speakers 27 and 25 in battle mode try a one-time reward.
               // Everything else returns to state 11.
               if (this.animFrame2 == 29) {
                  this.setState(42);
               } else if (this.animFrame2 == 28) {
                  this.setState(40);
               } else if (this.animFrame2 == 27 && this.battleMode && !this.bonusUnlocked) {
                  // The unlocked flag is set after the scene starts, so the reward is given once.
                  // While canGive100 is false, the alternate dialogue is shown each time instead.
                  if (this.canGive100) {
                     this.startScene("得到100金钱0");
                     this.bonusUnlocked = true;
                  } else {
                     this.loadDialog(11);
                  }
               } else if (this.animFrame2 == 25 && this.battleMode && !this.bonus800Unlocked) {
                  // Same pattern as the speaker 27 reward, using canGive800 and bonus800Unlocked,
                  // with dialogue 12 as the alternative.
                  if (this.canGive800) {
                     this.startScene("得到800金钱");
                     this.bonus800Unlocked = true;
                  } else {
                     this.loadDialog(12);
                  }
               } else {
                  this.setState(11);
               }
            } else {
               this.charCounts[0] = this.dialogLines[this.scrollY2].length();
               if (this.dialogLines.length > this.scrollY2 + 1) {
                  this.charCounts[1] = this.dialogLines[this.scrollY2 + 1].length();
               }
            }
         } else {
            // On a middle page, a press likewise either completes the typing or turns the page.
            if (!actionPressed && !confirmKey) {
               return;
            }

            clearKeys();
            if (this.charCounts[0] >= this.dialogLines[this.scrollY2].length() && (this.dialogLines.length <= this.scrollY2 + 1 || this.charCounts[1] >= this.dialogLines[this.scrollY2 + 1].length())) {
               // The page moves by two because two lines are visible; the counters restart so the
               // next pair types out from the start.
               this.scrollY2 += 2;
               this.charCounts[0] = 0;
               this.charCounts[1] = 0;
            } else {
               this.charCounts[0] = this.dialogLines[this.scrollY2].length();
               if (this.dialogLines.length > this.scrollY2 + 1) {
                  this.charCounts[1] = this.dialogLines[this.scrollY2 + 1].length();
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
         if (this.talkImg != null) {
            // Speakers 1, 2 and 5 have their portrait drawn at x 240; every other portrait is
            // drawn at x 0.
            if (this.animFrame2 != 1 && this.animFrame2 != 2 && this.animFrame2 != 5) {
               this.talkImg.paint(graphics, 0, y);
            } else {
               this.talkImg.paint(graphics, 240, y);
            }
         }

         // Speakers 3 and 4 use drawRightPanel, and their fallback name label is moved 158 pixels
         // right to match.
         if (this.animFrame2 != 3 && this.animFrame2 != 4) {
            drawPanel(graphics, x, y, 240, 64, 1464967);
         } else {
            drawRightPanel(graphics, x, y, 240, 64, 1464967);
         }

         // The name label sits 21 pixels above the panel; shop speaker 28 gets one of three labels
         // depending on shopType.
         if (this.animFrame2 == 28) {
            if (player.shopType == 0) {
               DrawUtil.drawText(graphics, "武器商", x + 38, y - 21, 0, 16777215, 17);
            }

            if (player.shopType == 1) {
               DrawUtil.drawText(graphics, "装备商", x + 38, y - 21, 0, 16777215, 17);
            }

            if (player.shopType == 2) {
               DrawUtil.drawText(graphics, "药品商", x + 38, y - 21, 0, 16777215, 17);
            }
         } else if (this.animFrame2 == 6) {
            DrawUtil.drawText(graphics, "钱武", x + 38, y - 21, 0, 16777215, 17);
         } else if (this.animFrame2 == 7) {
            DrawUtil.drawText(graphics, "杨百万", x + 38, y - 21, 0, 16777215, 17);
         } else if (this.animFrame2 == 8) {
            DrawUtil.drawText(graphics, "孙征男", x + 38, y - 21, 0, 16777215, 17);
         } else if (this.animFrame2 == 9) {
            DrawUtil.drawText(graphics, "金花姑娘", x + 38, y - 21, 0, 16777215, 17);
         } else if (this.animFrame2 == 10) {
            DrawUtil.drawText(graphics, "金枪徐", x + 38, y - 21, 0, 16777215, 17);
         } else if (this.animFrame2 == 11) {
            DrawUtil.drawText(graphics, "花蝴蝶", x + 38, y - 21, 0, 16777215, 17);
         } else if (this.animFrame2 == 12) {
            DrawUtil.drawText(graphics, "男子甲", x + 38, y - 21, 0, 16777215, 17);
         } else if (this.animFrame2 == 13) {
            DrawUtil.drawText(graphics, "伙计甲", x + 38, y - 21, 0, 16777215, 17);
         } else if (this.animFrame2 == 14) {
            DrawUtil.drawText(graphics, "伙计乙", x + 38, y - 21, 0, 16777215, 17);
         } else if (this.animFrame2 == 15) {
            DrawUtil.drawText(graphics, "神秘人", x + 38, y - 21, 0, 16777215, 17);
         } else if (this.animFrame2 == 16) {
            DrawUtil.drawText(graphics, "多一手", x + 38, y - 21, 0, 16777215, 17);
         } else if (this.animFrame2 == 17) {
            DrawUtil.drawText(graphics, "干尸妹", x + 38, y - 21, 0, 16777215, 17);
         } else if (this.animFrame2 == 18) {
            DrawUtil.drawText(graphics, "黑衣人", x + 38, y - 21, 0, 16777215, 17);
         } else if (this.animFrame2 == 19) {
            DrawUtil.drawText(graphics, "赛华佗", x + 38, y - 21, 0, 16777215, 17);
         } else if (this.animFrame2 == 20) {
            DrawUtil.drawText(graphics, "柳叶刀", x + 38, y - 21, 0, 16777215, 17);
         } else if (this.animFrame2 == 21) {
            DrawUtil.drawText(graphics, "万事通", x + 38, y - 21, 0, 16777215, 17);
         } else if (this.animFrame2 == 22) {
            DrawUtil.drawText(graphics, "素素", x + 38, y - 21, 0, 16777215, 17);
         } else if (this.animFrame2 == 23) {
            DrawUtil.drawText(graphics, "老爷爷", x + 38, y - 21, 0, 16777215, 17);
         } else if (this.animFrame2 == 26) {
            DrawUtil.drawText(graphics, "小孩", x + 38, y - 21, 0, 16777215, 17);
         } else if (this.animFrame2 == 24) {
            DrawUtil.drawText(graphics, "寡妇", x + 38, y - 21, 0, 16777215, 17);
         } else if (this.animFrame2 == 25) {
            DrawUtil.drawText(graphics, "亡命女", x + 38, y - 21, 0, 16777215, 17);
         } else if (this.animFrame2 == 27) {
            DrawUtil.drawText(graphics, "老者", x + 38, y - 21, 0, 16777215, 17);
         } else if (this.animFrame2 != 39 && this.animFrame2 != 47 && this.animFrame2 != 48 && this.animFrame2 != 49) {
            if (this.animFrame2 == 37) {
               DrawUtil.drawText(graphics, "金钱豹", x + 38, y - 21, 0, 16777215, 17);
            } else if (this.animFrame2 != 38 && this.animFrame2 != 46) {
               if (this.animFrame2 == 42) {
                  DrawUtil.drawText(graphics, "王大户", x + 38, y - 21, 0, 16777215, 17);
               } else if (this.animFrame2 == 43) {
                  DrawUtil.drawText(graphics, "秀才", x + 38, y - 21, 0, 16777215, 17);
               } else if (this.animFrame2 == 44) {
                  DrawUtil.drawText(graphics, "镖局伙计", x + 38, y - 21, 0, 16777215, 17);
               } else if (this.animFrame2 == 45) {
                  DrawUtil.drawText(graphics, "小二哥", x + 38, y - 21, 0, 16777215, 17);
               } else if (this.animFrame2 == 29) {
                  DrawUtil.drawText(graphics, "强化商", x + 38, y - 21, 0, 16777215, 17);
               } else if (this.animFrame2 != 127) {
                  if (this.animFrame2 != 3 && this.animFrame2 != 4) {
                     DrawUtil.drawText(graphics, this.namesName[this.animFrame2 - 1], x + 38, y - 21, 0, 16777215, 17);
                  } else {
                     DrawUtil.drawText(graphics, this.namesName[this.animFrame2 - 1], 158 + x + 38, y - 21, 0, 16777215, 17);
                  }
               }
            } else {
               DrawUtil.drawText(graphics, "客人", x + 38, y - 21, 0, 16777215, 17);
            }
         } else {
            DrawUtil.drawText(graphics, "镖局伙计", x + 38, y - 21, 0, 16777215, 17);
         }

         // Two lines are drawn while one exists after scrollY2; otherwise only the top line is
         // drawn. Example: with 3 lines and scrollY2 at 2, 2 < 2 is false, so one line is drawn.
         if (this.scrollY2 < this.dialogLines.length - 1) {
            // Each line is drawn twice: first one pixel lower in colour 0, then at its real
            // position in colour 16777215. The lower copy shows beneath the top one. The last
            // argument limits drawing to the characters revealed so far.
            drawColoredText(graphics, this.dialogLines[this.scrollY2], x + 20, y + 10 + 1, 0, 16711680, this.charCounts[0]);
            drawColoredText(graphics, this.dialogLines[this.scrollY2 + 1], x + 20, y + 10 + 22 + 1, 0, 16711680, this.charCounts[1]);
            drawColoredText(graphics, this.dialogLines[this.scrollY2], x + 20, y + 10, 16777215, 16711680, this.charCounts[0]);
            drawColoredText(graphics, this.dialogLines[this.scrollY2 + 1], x + 20, y + 10 + 22, 16777215, 16711680, this.charCounts[1]);
         } else {
            drawColoredText(graphics, this.dialogLines[this.scrollY2], x + 20, y + 10 + 1, 0, 16711680, this.charCounts[0]);
            drawColoredText(graphics, this.dialogLines[this.scrollY2], x + 20, y + 10, 16777215, 16711680, this.charCounts[0]);
         }

         // Cleared only after a paint that raised no exception; if painting throws, the flag stays
         // as it was.
         soundOn = false;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Does the setup for the entered state, then records the id in gameState2. Code inside the
    * cases still sees the previous state. States without a case, such as 10, only reset blinkTick
    * and record the id.
    */
   public final void setState(int state) {
      blinkTick = 0;
      switch(state) {
         case 11:
            this.actionPending = false;
            soundOn = false;
            break;
         case 12:
            // State 12 builds a fresh EquipPanel on every entry, but splashImage is loaded only
            // the first time, and states 40 and 42 share it.
            loadTeamIcons();
            if (this.splashImage == null) {
               this.splashImage = DrawUtil.loadImage("/u_0.png");
            }

            loadTeamImages();
            this.animationPanel = new EquipPanel(this, this.imgs, this.imgs2, this.splashImage);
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
            // Only cameraY3 values 0 and 1 set texts; any other value keeps the previous title and
            // answer.
            if (this.cameraY3 == 0) {
               this.choiceTitle = "听听看";
               this.choiceAnswer = "我已经知道了";
            }

            if (this.cameraY3 == 1) {
               this.choiceTitle = "雇佣（花费100金币）";
               this.choiceAnswer = "再考虑考虑";
            }
            break;
         case 27:
            this.hintLines = null;
            // rawText is used once: it is wrapped at width 144 into hintLines and then cleared.
            // Re-entering without new rawText therefore leaves hintLines null.
            if (this.rawText != null) {
               this.hintLines = DrawUtil.splitLines(this.rawText, 144);
            }

            this.rawText = null;
            break;
         case 28:
            loadTeamIcons();
            this.cursorX = 0;
            break;
         case 29:
            this.cursorX2 = 0;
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

            this.cartoonLines = null;
            // The story text is reloaded on every entry from the file numbered argX + 1; for
            // example, argX 2 reads story3.say, wrapped at width 220.
            this.cartoonLines = DrawUtil.splitLines(DrawUtil.loadText("/say/story" + (this.argX + 1) + ".say", 0), 220);
            soundOn = false;
            break;
         case 30:
            loadTeamIcons();
            soundOn = false;
            break;
         case 31:
            soundOn = false;
            this.rawText = null;
            this.taskLines = null;
            // battleTurn must be a valid index into counts2 and limits; the task text is wrapped
            // at width 208.
            this.taskLines = DrawUtil.splitLines(taskDescription(battleTurn), 208);
            battleTick = 0;
            if (counts2[battleTurn] >= limits[battleTurn]) {
               battleTick = 1;
            }

            this.selectedChoice = false;
            this.cameraY = 0;
            // Paging is needed when the lines beyond the first do not fit in one page. For
            // example, with itemsPerPage 6, 7 lines give (7-1)/6 = 1, so paging is on, while 6
            // lines give 5/6 = 0, so it is off.
            if ((this.taskLines.length - 1) / this.itemsPerPage > 0) {
               this.selectedChoice = true;
            } else {
               this.selectedChoice = false;
            }
            break;
         case 32:
            this.pendingAction = 0;
            this.resetScroll();
            break;
         case 40:
            loadTeamIcons();
            if (this.splashImage == null) {
               this.splashImage = DrawUtil.loadImage("/u_0.png");
            }

            if (this.fontImage == null) {
               this.fontImage = DrawUtil.loadImage("/ui/team2/cdl_sx.png");
            }

            // The shop panel gets the current cursor and the player's shopType; fontImage, like
            // splashImage, is loaded only once.
            this.shop2 = new ShopPanel(this, this.imgs, this.splashImage, this.cursor, player.shopType, this.fontImage);
            break;
         case 42:
            loadTeamIcons();
            if (this.splashImage == null) {
               this.splashImage = DrawUtil.loadImage("/u_0.png");
            }

            if (this.fontImage == null) {
               this.fontImage = DrawUtil.loadImage("/ui/team2/cdl_sx.png");
            }

            // As the last case, this falls straight through to recording the state.
            this.enhanceScreen = new EnhanceScreen(this, this.imgs, this.splashImage, this.fontImage);
      }

      gameState2 = state;
   }

   /**
    * Resets the menu cursor and reloads the team icons; it is shared by states 14 and 32.
    */
   private void resetScroll() {
      this.menuIndex = 0;
      loadTeamIcons();
   }

}
