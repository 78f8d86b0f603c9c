/*
 * Runs a shop screen for upgrading items, driven by the game loop through update for input and
 * paint for drawing. A menu leads to a weapon list or an equipment list, each loaded from
 * game.data.inventory into Item arrays. Choosing an item opens a panel that shows the cost and the
 * chance, and confirming spends gold and one point and rolls for the upgrade. mode picks the
 * screen and state the step within a list, and update changes both. tickCounter is shared: it
 * times the scrolling description and also the width of the result box.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EnhanceScreen {
   /**
    * Row of the cursor within the visible window, from 0 to 3. The item it points at is always
    * read at cursorIndex + scrollOffset.
    */
   private int cursorIndex;
   /**
    * Index of the item drawn in the top row. It only rises above 0 when the list holds more than
    * four items.
    */
   private int scrollOffset;
   /**
    * Frame counter shared by two uses. While browsing and in state 1 it times the pause before the
    * description scrolls. In state 2 showResultMessage reuses it as the growing width of the
    * result box.
    */
   private int tickCounter;
   /**
    * Index into textLines of the description line currently at the top of the text strip.
    */
   private int textIndex;
   /**
    * Vertical shift of the description, running from 0 down to -20. Two lines drawn 20 pixels
    * apart slide up together.
    */
   private int textOffset;
   private Image[] images;
   private Image iconImage;
   private Image textBackground;
   /**
    * Visible row that drawWeaponRow highlights. The key handlers copy cursorIndex into it after
    * each move.
    */
   private int lastSelected;
   /**
    * Screen that paint and update drive: 0 is the shop menu, 1 the weapon list and 2 the equipment
    * list. Any other value draws nothing and reads no keys.
    */
   private int mode;
   private int menuIndex;
   /**
    * Step inside a list mode: 0 is browsing, 1 is the upgrade panel for the chosen item, and 2 is
    * that panel with a result message drawn over it.
    */
   private int state;
   /**
    * Index into the message table in showResultMessage, set by an upgrade attempt: 0 success, 1
    * failed roll, 2 too little gold, 3 points at zero, 4 grade already at its cap.
    */
   private int resultCode;
   /**
    * Base chance in percent from successChance. It is fixed when the panel opens for the selected
    * item's grade.
    */
   private int successRate;
   /**
    * Percent added to successRate with the left and right keys. Each point also adds 100 gold to
    * the cost.
    */
   private int extraBoost;
   /**
    * Description of the item under the cursor, split by DrawUtil.splitText at width 100. It is
    * read by every frame of the list and the panel.
    */
   private String[] textLines;
   private Item[] weapons;
   private Item[] equipments;
   private int panelWidth;
   private int panelHeight;
   private int panelX;
   private int panelY;
   private int listX;
   private int listY;
   private int rowHeight;
   private int textY;
   /**
    * The index chosen in updateMenu decides the action: 0 opens the weapon list, 1 the equipment
    * list and 2 leaves.
    */
   private static final String[] menuLabels = new String[]{"武器强化", "装备强化", "退出商店"};
   private GameCanvas game;
   /**
    * A successful roll sets this only while game.progress is 10, and a failed roll clears it. A
    * back press from either list does not clear it.
    */
   public boolean autoReturn;

   /**
    * Every field is zeroed first and the geometry is computed before the images are stored. Both
    * item arrays stay null until the menu opens a mode.
    */
   public EnhanceScreen(GameCanvas game, Image[] images, Image iconImage, Image textBackground) {
      this.cursorIndex = 0;
      this.scrollOffset = 0;
      this.tickCounter = 0;
      this.textIndex = 0;
      this.textOffset = 0;
      this.images = null;
      this.iconImage = null;
      this.textBackground = null;
      this.lastSelected = 0;
      this.mode = 0;
      this.menuIndex = 0;
      this.state = 0;
      this.resultCode = 0;
      this.successRate = 0;
      this.extraBoost = 0;
      this.textLines = null;
      this.weapons = null;
      this.equipments = null;
      this.panelWidth = 160;
      this.panelHeight = 152;
      // Panel geometry is centred on the point (120, 160). With width 160 and height 152 the panel
      // sits at (40, 84), and the list then starts at (50, 104).
      this.panelX = 120 - (this.panelWidth >> 1);
      this.panelY = 160 - (this.panelHeight >> 1);
      this.listX = this.panelX + 10;
      this.listY = this.panelY + 20;
      this.rowHeight = 24;
      // textY works out to 84 + 128 = 212, the top of the 20 pixel strip that shows the scrolling
      // description.
      this.textY = this.panelY + 128;
      this.autoReturn = false;
      this.game = game;
      this.images = images;
      this.iconImage = iconImage;
      this.textBackground = textBackground;
      this.textIndex = 0;
      this.textOffset = 0;
      this.tickCounter = 0;
      this.lastSelected = 0;
   }

   /**
    * Called once per frame. Only modes 0 to 2 draw anything.
    */
   public final void paint(Graphics g) {
      switch(this.mode) {
      case 0:
         this.paintMenu(g);
         break;
      case 1:
         this.paintWeaponUpgrade(g);
         break;
      case 2:
         this.paintEquipmentUpgrade(g);
      }

   }

   private void paintMenu(Graphics g) {
      // The whole menu is one dialog, and menuIndex picks the highlighted entry.
      this.drawDialog(g, menuLabels.length, this.menuIndex, menuLabels);
   }

   /**
    * In state 0 this draws the frame, title and footer, four slot boxes, the item rows, the scroll
    * arrows and the moving description. States 1 and 2 draw paintUpgradePanel instead.
    */
   private void paintWeaponUpgrade(Graphics g) {
      if (this.state == 0) {
         // The outer frame sits at (30, 49) and is 180 by 212, so its bottom edge is at y 261. The
         // footer images and numbers anchor to just above that edge.
         DrawUtil.drawFrame(g, this.images, 18541, this.panelX - 10, this.panelY - 35, this.panelWidth + 20, this.panelHeight + 60);
         this.drawRepeatBar(g, this.panelX, this.panelY - 25, this.panelWidth);
         DrawUtil.drawLabel(g, "强化武器", 120, this.panelY - 25 + 2, 7546642, 16777215, Graphics.HCENTER | Graphics.TOP);
         g.drawImage(this.images[6], this.panelX - 10 + 5, this.panelY - 35 + this.panelHeight + 60 - 2, Graphics.LEFT | Graphics.BOTTOM);
         g.drawImage(this.images[7], this.panelX - 10 + 1 + this.panelWidth + 15, this.panelY - 35 + this.panelHeight + 60 - 2, Graphics.RIGHT | Graphics.BOTTOM);
         g.drawImage(this.images[8], this.panelX - 10 + 5 + this.images[6].getWidth() + 5, this.panelY - 35 + this.panelHeight + 60 - 5, Graphics.LEFT | Graphics.BOTTOM);
         g.setColor(16777215);
         // Gold and points are drawn in the footer. Between them a 15 by 15 clip shows a single
         // cell of iconImage, the one 180 pixels in.
         g.drawString("" + this.game.data.gold, this.panelX + 35, this.panelY - 35 + this.panelHeight + 60, Graphics.LEFT | Graphics.BOTTOM);
         g.setClip(this.panelX - this.images[7].getWidth() + 120, this.panelY - 37 + this.panelHeight + 45, 15, 15);
         g.drawImage(this.iconImage, this.panelX - this.images[7].getWidth() + 120 - 3 * 60, this.panelY - 37 + this.panelHeight + 45, Graphics.LEFT | Graphics.TOP);
         DrawUtil.resetClip(g);
         g.drawString("" + this.game.data.points, this.panelX + 25 + 100, this.panelY - 35 + this.panelHeight + 60, Graphics.LEFT | Graphics.BOTTOM);
         g.setColor(0);
         g.drawLine(this.panelX, this.panelY - 3, this.panelX + this.panelWidth, this.panelY - 3);
         DrawUtil.drawBox(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 18541, 18541, 0, 0);

         int i;
         // Empty slot boxes are drawn for all four rows first, so rows without an item still show
         // a frame. drawWeaponRow then paints over the rows that hold items.
         for(i = 0; i < 4; ++i) {
            DrawUtil.drawBox(g, this.listX, this.listY + i * this.rowHeight, 20, 20, 3756386, 3756386, 11450269, 3756386);
            DrawUtil.drawBox(g, this.listX + 16 + 4 + 2, this.listY + i * this.rowHeight, 79, 20, 3756386, 3756386, 11450269, 3756386);
            DrawUtil.drawBox(g, this.listX + 16 + 4 + 2 + 75 + 4 + 2, this.listY + i * this.rowHeight, 38, 20, 3756386, 3756386, 11450269, 3756386);
         }

         // With no list loaded, drawing stops here. The rows and the description, which needs
         // textLines from a load, are skipped.
         if (this.weapons == null) {
            return;
         }

         // Only four rows fit. Longer lists show the window that starts at scrollOffset. Shorter
         // lists show every item, and in that case the down handler never moves scrollOffset off
         // 0.
         if (this.weapons.length > 4) {
            for(i = 0; i < 4; ++i) {
               // The icon cell index is slotType + jobType, and drawWeaponRow turns it into a 15
               // pixel shift in iconImage.
               this.drawWeaponRow(g, this.listX, this.listY + i * this.rowHeight, i, this.weapons[this.scrollOffset + i].name, this.iconImage, this.weapons[this.scrollOffset + i].slotType + this.weapons[this.scrollOffset + i].jobType, this.weapons[this.scrollOffset + i].count);
            }
         } else {
            for(i = 0; i < this.weapons.length; ++i) {
               this.drawWeaponRow(g, this.listX, this.listY + i * this.rowHeight, i, this.weapons[this.scrollOffset + i].name, this.iconImage, this.weapons[this.scrollOffset + i].slotType + this.weapons[this.scrollOffset + i].jobType, this.weapons[this.scrollOffset + i].count);
            }
         }

         // One half of images[5] is drawn as an upper marker only once the list has scrolled. The
         // other half is always drawn below the fourth row, at y 200.
         if (this.scrollOffset > 0) {
            DrawUtil.drawRegion(g, this.images[5], 120, this.panelY + 5, this.images[5].getWidth() / 2, 0, this.images[5].getWidth(), this.images[5].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
         }

         DrawUtil.drawRegion(g, this.images[5], 120, this.listY + 4 * this.rowHeight, this.images[5].getWidth() / 2, this.images[5].getHeight() >> 1, this.images[5].getWidth(), this.images[5].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
         g.setColor(12169909);
         // The strip first paints textBackground inside a 30 pixel high clip. It then narrows the
         // clip to 20 pixels, so any text sliding outside that line is cut off.
         g.setClip(this.panelX + 2, this.textY - 2, this.panelWidth - 4, 30);
         g.drawImage(this.textBackground, this.panelX, this.textY - 2, 0);
         g.setClip(this.panelX, this.textY, this.panelWidth, 20);
         g.setColor(16777215);
         // The lower line is drawn 20 pixels below and shifts by the same textOffset. Past the
         // last line it wraps to textLines[0], so a single-line text scrolls into itself.
         g.drawString(this.textLines[this.textIndex], 120, this.textY + this.textOffset, Graphics.HCENTER | Graphics.TOP);
         if (this.textIndex < this.textLines.length - 1) {
            g.drawString(this.textLines[this.textIndex + 1], 120, this.textY + 20 + this.textOffset, Graphics.HCENTER | Graphics.TOP);
         } else if (this.textIndex == this.textLines.length - 1) {
            g.drawString(this.textLines[0], 120, this.textY + 20 + this.textOffset, Graphics.HCENTER | Graphics.TOP);
         }

         // after a short pause, scroll the description up by one line
         ++this.tickCounter;
         // Timing works out as 20 idle frames, then textOffset falls one per frame. At -21 the
         // next line takes the top and the counter restarts, so each line lasts 41 frames.
         if (this.tickCounter > 20) {
            --this.textOffset;
            if (this.textOffset < -20) {
               ++this.textIndex;
               this.tickCounter = 0;
               this.textOffset = 0;
               if (this.textIndex > this.textLines.length - 1) {
                  this.textIndex = 0;
               }
            }
         }
      }

      // States 1 and 2 replace the list with the panel. State 2 also lays the result box on top.
      if (this.state == 1) {
         this.paintUpgradePanel(g);
      }

      if (this.state == 2) {
         this.paintUpgradePanel(g);
         this.showResultMessage(g, this.resultCode);
      }

   }

   /**
    * Same layout and timing as the weapon list, fed from equipments under its own title.
    */
   private void paintEquipmentUpgrade(Graphics g) {
      if (this.state == 0) {
         DrawUtil.drawFrame(g, this.images, 18541, this.panelX - 10, this.panelY - 35, this.panelWidth + 20, this.panelHeight + 60);
         this.drawRepeatBar(g, this.panelX, this.panelY - 25, this.panelWidth);
         DrawUtil.drawLabel(g, "强化装备", 120, this.panelY - 25 + 2, 7546642, 16777215, Graphics.HCENTER | Graphics.TOP);
         g.drawImage(this.images[6], this.panelX - 10 + 5, this.panelY - 35 + this.panelHeight + 60 - 2, Graphics.LEFT | Graphics.BOTTOM);
         g.drawImage(this.images[7], this.panelX - 10 + 1 + this.panelWidth + 15, this.panelY - 35 + this.panelHeight + 60 - 2, Graphics.RIGHT | Graphics.BOTTOM);
         g.drawImage(this.images[8], this.panelX - 10 + 5 + this.images[6].getWidth() + 5, this.panelY - 35 + this.panelHeight + 60 - 5, Graphics.LEFT | Graphics.BOTTOM);
         g.setColor(16777215);
         g.drawString("" + this.game.data.gold, this.panelX + 35, this.panelY - 35 + this.panelHeight + 60, Graphics.LEFT | Graphics.BOTTOM);
         g.setClip(this.panelX - this.images[7].getWidth() + 120, this.panelY - 37 + this.panelHeight + 45, 15, 15);
         g.drawImage(this.iconImage, this.panelX - this.images[7].getWidth() + 120 - 3 * 60, this.panelY - 37 + this.panelHeight + 45, Graphics.LEFT | Graphics.TOP);
         DrawUtil.resetClip(g);
         g.drawString("" + this.game.data.points, this.panelX + 25 + 100, this.panelY - 35 + this.panelHeight + 60, Graphics.LEFT | Graphics.BOTTOM);
         g.setColor(0);
         g.drawLine(this.panelX, this.panelY - 3, this.panelX + this.panelWidth, this.panelY - 3);
         DrawUtil.drawBox(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 18541, 18541, 0, 0);

         int i;
         for(i = 0; i < 4; ++i) {
            DrawUtil.drawBox(g, this.listX, this.listY + i * this.rowHeight, 20, 20, 3756386, 3756386, 11450269, 3756386);
            DrawUtil.drawBox(g, this.listX + 16 + 4 + 2, this.listY + i * this.rowHeight, 79, 20, 3756386, 3756386, 11450269, 3756386);
            DrawUtil.drawBox(g, this.listX + 16 + 4 + 2 + 75 + 4 + 2, this.listY + i * this.rowHeight, 38, 20, 3756386, 3756386, 11450269, 3756386);
         }

         // With no list loaded, the rows and the description are skipped, as in the weapon list.
         if (this.equipments == null) {
            return;
         }

         if (this.equipments.length > 4) {
            for(i = 0; i < 4; ++i) {
               this.drawWeaponRow(g, this.listX, this.listY + i * this.rowHeight, i, this.equipments[this.scrollOffset + i].name, this.iconImage, this.equipments[this.scrollOffset + i].slotType + this.equipments[this.scrollOffset + i].jobType, this.equipments[this.scrollOffset + i].count);
            }
         } else {
            for(i = 0; i < this.equipments.length; ++i) {
               this.drawWeaponRow(g, this.listX, this.listY + i * this.rowHeight, i, this.equipments[this.scrollOffset + i].name, this.iconImage, this.equipments[this.scrollOffset + i].slotType + this.equipments[this.scrollOffset + i].jobType, this.equipments[this.scrollOffset + i].count);
            }
         }

         if (this.scrollOffset > 0) {
            DrawUtil.drawRegion(g, this.images[5], 120, this.panelY + 5, this.images[5].getWidth() / 2, 0, this.images[5].getWidth(), this.images[5].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
         }

         DrawUtil.drawRegion(g, this.images[5], 120, this.listY + 4 * this.rowHeight, this.images[5].getWidth() / 2, this.images[5].getHeight() >> 1, this.images[5].getWidth(), this.images[5].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
         g.setColor(12169909);
         g.setClip(this.panelX + 2, this.textY - 2, this.panelWidth - 4, 30);
         g.drawImage(this.textBackground, this.panelX, this.textY - 2, 0);
         g.setClip(this.panelX, this.textY, this.panelWidth, 20);
         g.setColor(16777215);
         g.drawString(this.textLines[this.textIndex], 120, this.textY + this.textOffset, Graphics.HCENTER | Graphics.TOP);
         if (this.textIndex < this.textLines.length - 1) {
            g.drawString(this.textLines[this.textIndex + 1], 120, this.textY + 20 + this.textOffset, Graphics.HCENTER | Graphics.TOP);
         } else if (this.textIndex == this.textLines.length - 1) {
            g.drawString(this.textLines[0], 120, this.textY + 20 + this.textOffset, Graphics.HCENTER | Graphics.TOP);
         }

         // Uses the same 41-frame line timing as the weapon list.
         ++this.tickCounter;
         if (this.tickCounter > 20) {
            --this.textOffset;
            if (this.textOffset < -20) {
               ++this.textIndex;
               this.tickCounter = 0;
               this.textOffset = 0;
               if (this.textIndex > this.textLines.length - 1) {
                  this.textIndex = 0;
               }
            }
         }
      }

      if (this.state == 1) {
         this.paintUpgradePanel(g);
      }

      if (this.state == 2) {
         this.paintUpgradePanel(g);
         this.showResultMessage(g, this.resultCode);
      }

   }

   /**
    * Draws the confirmation panel for the item at cursorIndex + scrollOffset in the current mode's
    * array. It shows a header row, a cost and chance row, the item with its grade and the material
    * row, followed by the description.
    */
   private void paintUpgradePanel(Graphics g) {
      DrawUtil.drawFrame(g, this.images, 18541, this.panelX - 10, this.panelY - 35, this.panelWidth + 20, this.panelHeight + 60);
      this.drawRepeatBar(g, this.panelX, this.panelY - 25, this.panelWidth);
      DrawUtil.drawLabel(g, "强化", 120, this.panelY - 25 + 2, 7546642, 16777215, Graphics.HCENTER | Graphics.TOP);
      g.drawImage(this.images[6], this.panelX - 10 + 5, this.panelY - 35 + this.panelHeight + 60 - 2, Graphics.LEFT | Graphics.BOTTOM);
      g.drawImage(this.images[7], this.panelX - 10 + 1 + this.panelWidth + 15, this.panelY - 35 + this.panelHeight + 60 - 2, Graphics.RIGHT | Graphics.BOTTOM);
      g.drawImage(this.images[8], this.panelX - 10 + 5 + this.images[6].getWidth() + 5, this.panelY - 35 + this.panelHeight + 60 - 5, Graphics.LEFT | Graphics.BOTTOM);
      g.setColor(16777215);
      g.drawString("" + this.game.data.gold, this.panelX + 35, this.panelY - 35 + this.panelHeight + 60, Graphics.LEFT | Graphics.BOTTOM);
      g.setClip(this.panelX - this.images[7].getWidth() + 120, this.panelY - 37 + this.panelHeight + 45, 15, 15);
      g.drawImage(this.iconImage, this.panelX - this.images[7].getWidth() + 120 - 3 * 60, this.panelY - 37 + this.panelHeight + 45, Graphics.LEFT | Graphics.TOP);
      DrawUtil.resetClip(g);
      g.drawString("" + this.game.data.points, this.panelX + 25 + 100, this.panelY - 35 + this.panelHeight + 60, Graphics.LEFT | Graphics.BOTTOM);
      g.setColor(0);
      g.drawLine(this.panelX, this.panelY - 3, this.panelX + this.panelWidth, this.panelY - 3);
      DrawUtil.drawBox(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 18541, 18541, 0, 0);

      // Row positions with listY 104: the header at 94, the values at 128 in the highlight
      // colours, the item at 162 and the material at 186.
      DrawUtil.drawBox(g, this.listX, this.listY + 0 * this.rowHeight - 10, 85, 20, 3756386, 3756386, 11450269, 3756386);
      DrawUtil.drawBox(g, this.listX + 85 + 2, this.listY + 0 * this.rowHeight - 10, 56, 20, 3756386, 3756386, 11450269, 3756386);
      DrawUtil.drawBox(g, this.listX, this.listY + 1 * this.rowHeight, 85, 20, 44541, 12484957, 3756386, 11450269);
      DrawUtil.drawBox(g, this.listX + 85 + 2, this.listY + 1 * this.rowHeight, 56, 20, 44541, 12484957, 3756386, 11450269);
      DrawUtil.drawBox(g, this.listX, this.listY + 2 * this.rowHeight + 10, 20, 20, 3756386, 3756386, 11450269, 3756386);
      DrawUtil.drawBox(g, this.listX + 20 + 2, this.listY + 2 * this.rowHeight + 10, 113, 20, 3756386, 3756386, 11450269, 3756386);
      DrawUtil.drawBox(g, this.listX, this.listY + 3 * this.rowHeight + 10, 20, 20, 3756386, 3756386, 11450269, 3756386);
      DrawUtil.drawBox(g, this.listX + 20 + 2, this.listY + 3 * this.rowHeight + 10, 113, 20, 3756386, 3756386, 11450269, 3756386);

      g.setColor(16173168);
      if (this.mode == 1) {
         g.drawString("强化金钱", this.listX + 42, this.listY + 0 * this.rowHeight + 2 - 10, Graphics.HCENTER | Graphics.TOP);
         g.drawString("几率", this.listX + 85 + 2 + 28, this.listY + 0 * this.rowHeight + 2 - 10, Graphics.HCENTER | Graphics.TOP);
         // The cost shown is the amount the confirm handler charges: calcCost plus 100 per boost
         // point. For example, price 500, grade 2 and boost 3 give 300 + 300 = 600.
         g.drawString("" + (calcCost(this.weapons[this.cursorIndex + this.scrollOffset].price, this.weapons[this.cursorIndex + this.scrollOffset].grade) + this.extraBoost * 100), this.listX + 42, this.listY + 1 * this.rowHeight + 2, Graphics.HCENTER | Graphics.TOP);
         g.drawString(new StringBuffer(String.valueOf(this.successRate + this.extraBoost)).append("%").toString(), this.listX + 85 + 2 + 28, this.listY + 1 * this.rowHeight + 2, Graphics.HCENTER | Graphics.TOP);
         // Each marker matches a key. One shows while the boost can still be lowered, the other
         // while the total chance is under 100 and can still be raised.
         if (this.extraBoost > 0) {
            DrawUtil.drawRegion(g, this.images[5], 120, this.listY + 0 * this.rowHeight + 12, 0, 0, this.images[5].getWidth(), this.images[5].getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
         }

         if (this.successRate + this.extraBoost < 100) {
            DrawUtil.drawRegion(g, this.images[5], 120, this.listY + 1 * this.rowHeight + 22, 0, this.images[5].getHeight() >> 1, this.images[5].getWidth(), this.images[5].getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
         }

         g.setClip(this.listX + 2, this.listY + 2 * this.rowHeight + 10 + 2, 15, 16);
         // The item icon uses the same cell formula as the list rows, so it matches the row just
         // chosen.
         g.drawImage(this.iconImage, this.listX + 2 - (this.weapons[this.cursorIndex + this.scrollOffset].slotType + this.weapons[this.cursorIndex + this.scrollOffset].jobType) * 15, this.listY + 2 * this.rowHeight + 10 + 2, 0);
         DrawUtil.resetClip(g);
         // The name is followed by "+" and the current grade, the grade the cost and chance were
         // computed from.
         g.drawString(new StringBuffer(String.valueOf(this.weapons[this.cursorIndex + this.scrollOffset].name)).append("+").append(this.weapons[this.cursorIndex + this.scrollOffset].grade).toString(), this.listX + 20 + 2 + 56, this.listY + 2 * this.rowHeight + 10 + 2, Graphics.HCENTER | Graphics.TOP);
         g.setClip(this.listX + 2, this.listY + 3 * this.rowHeight + 10 + 2, 15, 16);
         // The material row shows the same iconImage cell as the footer, next to the points count
         // that each attempt spends.
         g.drawImage(this.iconImage, this.listX + 2 - 3 * 60, this.listY + 3 * this.rowHeight + 10 + 2, 0);
         DrawUtil.resetClip(g);
         g.drawString("强化晶石X1", this.listX + 20 + 2 + 56, this.listY + 3 * this.rowHeight + 10 + 2, Graphics.HCENTER | Graphics.TOP);
         g.setColor(12169909);
         g.setClip(this.panelX + 2, this.textY - 2, this.panelWidth - 4, 30);
         g.drawImage(this.textBackground, this.panelX, this.textY - 2, 0);
         g.setClip(this.panelX, this.textY, this.panelWidth, 20);
         g.setColor(16777215);
         g.drawString(this.textLines[this.textIndex], 120, this.textY + this.textOffset, Graphics.HCENTER | Graphics.TOP);
         if (this.textIndex < this.textLines.length - 1) {
            g.drawString(this.textLines[this.textIndex + 1], 120, this.textY + 20 + this.textOffset, Graphics.HCENTER | Graphics.TOP);
         } else if (this.textIndex == this.textLines.length - 1) {
            g.drawString(this.textLines[0], 120, this.textY + 20 + this.textOffset, Graphics.HCENTER | Graphics.TOP);
         }

         // The description advances only in state 1. In state 2 tickCounter belongs to the result
         // box, so the text holds still.
         if (this.state == 1) {
            ++this.tickCounter;
            if (this.tickCounter > 20) {
               --this.textOffset;
               if (this.textOffset < -20) {
                  ++this.textIndex;
                  this.tickCounter = 0;
                  this.textOffset = 0;
                  if (this.textIndex > this.textLines.length - 1) {
                     this.textIndex = 0;
                  }
               }
            }
         }
      } else if (this.mode == 2) {
         // Mirrors the mode 1 branch but reads equipments, and it takes the markers from the other
         // half of images[5].
         g.drawString("强化金钱", this.listX + 42, this.listY + 0 * this.rowHeight + 2 - 10, Graphics.HCENTER | Graphics.TOP);
         g.drawString("几率", this.listX + 85 + 2 + 28, this.listY + 0 * this.rowHeight + 2 - 10, Graphics.HCENTER | Graphics.TOP);
         g.drawString("" + (calcCost(this.equipments[this.cursorIndex + this.scrollOffset].price, this.equipments[this.cursorIndex + this.scrollOffset].grade) + this.extraBoost * 100), this.listX + 42, this.listY + 1 * this.rowHeight + 2, Graphics.HCENTER | Graphics.TOP);
         g.drawString(new StringBuffer(String.valueOf(this.successRate + this.extraBoost)).append("%").toString(), this.listX + 85 + 2 + 28, this.listY + 1 * this.rowHeight + 2, Graphics.HCENTER | Graphics.TOP);
         if (this.extraBoost > 0) {
            DrawUtil.drawRegion(g, this.images[5], 120, this.listY + 0 * this.rowHeight + 12, this.images[5].getWidth() / 2, 0, this.images[5].getWidth(), this.images[5].getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
         }

         if (this.successRate + this.extraBoost < 100) {
            DrawUtil.drawRegion(g, this.images[5], 120, this.listY + 1 * this.rowHeight + 22, this.images[5].getWidth() / 2, this.images[5].getHeight() >> 1, this.images[5].getWidth(), this.images[5].getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
         }

         g.setClip(this.listX + 2, this.listY + 2 * this.rowHeight + 10 + 2, 15, 16);
         g.drawImage(this.iconImage, this.listX + 2 - (this.equipments[this.cursorIndex + this.scrollOffset].slotType + this.equipments[this.cursorIndex + this.scrollOffset].jobType) * 15, this.listY + 2 * this.rowHeight + 10 + 2, 0);
         DrawUtil.resetClip(g);
         g.drawString(new StringBuffer(String.valueOf(this.equipments[this.cursorIndex + this.scrollOffset].name)).append("+").append(this.equipments[this.cursorIndex + this.scrollOffset].grade).toString(), this.listX + 20 + 2 + 56, this.listY + 2 * this.rowHeight + 10 + 2, Graphics.HCENTER | Graphics.TOP);
         g.setClip(this.listX + 2, this.listY + 3 * this.rowHeight + 10 + 2, 15, 16);
         g.drawImage(this.iconImage, this.listX + 2 - 3 * 60, this.listY + 3 * this.rowHeight + 10 + 2, 0);
         DrawUtil.resetClip(g);
         g.drawString("强化晶石X1", this.listX + 20 + 2 + 56, this.listY + 3 * this.rowHeight + 10 + 2, Graphics.HCENTER | Graphics.TOP);
         g.setColor(12169909);
         g.setClip(this.panelX + 2, this.textY - 2, this.panelWidth - 4, 30);
         g.drawImage(this.textBackground, this.panelX, this.textY - 2, 0);
         g.setClip(this.panelX, this.textY, this.panelWidth, 20);
         g.setColor(16777215);
         g.drawString(this.textLines[this.textIndex], 120, this.textY + this.textOffset, Graphics.HCENTER | Graphics.TOP);
         if (this.textIndex < this.textLines.length - 1) {
            g.drawString(this.textLines[this.textIndex + 1], 120, this.textY + 20 + this.textOffset, Graphics.HCENTER | Graphics.TOP);
         } else if (this.textIndex == this.textLines.length - 1) {
            g.drawString(this.textLines[0], 120, this.textY + 20 + this.textOffset, Graphics.HCENTER | Graphics.TOP);
         }

         if (this.state == 1) {
            ++this.tickCounter;
            if (this.tickCounter > 20) {
               --this.textOffset;
               if (this.textOffset < -20) {
                  ++this.textIndex;
                  this.tickCounter = 0;
                  this.textOffset = 0;
                  if (this.textIndex > this.textLines.length - 1) {
                     this.textIndex = 0;
                  }
               }
            }
         }
      }

   }

   /**
    * code must be 0 to 4, because it indexes strs directly.
    */
   private void showResultMessage(Graphics g, int code) {
      DrawUtil.resetClip(g);
      String[] strs = new String[]{"强化成功", "强化失败", "金钱不足", "强化晶石不够", "达到最大等级"};
      // the message box grows wider each frame up to a fixed size
      if (this.tickCounter >= 136) {
         this.tickCounter = 136;
      } else {
         this.tickCounter += 10;
      }

      // Width is tickCounter + 40, and the counter rises 10 per frame from wherever the text timer
      // left it. It may reach 140 for one frame before being held at 136, so the box settles at
      // 176 wide. Its x of 120 - width / 2 keeps it centred.
      int i = this.tickCounter + 40;
      DrawUtil.drawFrame(g, this.images, 18541, 120 - i / 2, 145, i, 30);
      g.setColor(16777215);
      g.drawString(strs[code], 120, 150, Graphics.HCENTER | Graphics.TOP);
   }

   /**
    * Tiles images[11] n / width times starting at x. It then caps the left end with images[10] and
    * the right end with images[10] passed transform code 2. For example, n 160 with a 16 pixel
    * tile gives 10 tiles, and any remainder of the division is left to the caps.
    */
   private void drawRepeatBar(Graphics g, int x, int y, int n) {
      DrawUtil.resetClip(g);
      int i = n / this.images[11].getWidth();

      for(int j = 0; j < i; ++j) {
         g.drawImage(this.images[11], x + this.images[11].getWidth() * j, y, 0);
      }

      g.drawImage(this.images[10], x, y, 0);
      DrawUtil.drawTile(g, this.images[10], (byte)2, x + n - this.images[10].getWidth(), y);
      DrawUtil.resetClip(g);
   }

   /**
    * The multiplier grows with the grade: (grade + 1) × 20% for grades up to 3, × 40% for grades 4
    * and 5, and × 60% for grade 6. Any other grade costs 0. Multiplying before dividing truncates
    * only once, so price 500 at grade 4 gives 500 × 5 × 40 / 100 = 1000.
    */
   private static int calcCost(int baseCost, int nextLevel) {
      int cost = 0;
      if (nextLevel <= 3) {
         // Example: price 500 at grade 2 gives 500 × 3 × 20 / 100 = 300.
         cost = baseCost * (nextLevel + 1) * 20 / 100;
      } else if (nextLevel == 4 || nextLevel == 5) {
         cost = baseCost * (nextLevel + 1) * 40 / 100;
      } else if (nextLevel == 6) {
         cost = baseCost * (nextLevel + 1) * 60 / 100;
      }

      return cost;
   }

   /**
    * Called once per frame. Each handler calls GameCanvas.clearKeys as it consumes a key, so a
    * single press acts only once.
    */
   public final void update() {
      switch(this.mode) {
      case 0:
         this.updateMenu();
         break;
      case 1:
         this.updateWeapons();
         break;
      case 2:
         this.updateEquipments();
      }

   }

   /**
    * Menu selection is clamped at both ends and does not wrap. Exit and back both report
    * GameCanvas.panelState 1 to the canvas.
    */
   private void updateMenu() {
      if (GameCanvas.upPressed) {
         GameCanvas.clearKeys();
         --this.menuIndex;
         if (this.menuIndex < 0) {
            this.menuIndex = 0;
         }
      }

      if (GameCanvas.downPressed) {
         GameCanvas.clearKeys();
         ++this.menuIndex;
         if (this.menuIndex > menuLabels.length - 1) {
            this.menuIndex = menuLabels.length - 1;
         }
      }

      // Entering a list loads it, then sets the window to the top. loadWeapons reads the
      // description at cursorIndex + scrollOffset before that reset. Both are already 0 there,
      // because leaving a list through back sets them to 0.
      if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
         GameCanvas.clearKeys();
         switch(this.menuIndex) {
         case 0:
            this.mode = 1;
            this.loadWeapons();
            this.cursorIndex = 0;
            this.scrollOffset = 0;
            this.menuIndex = 0;
            this.lastSelected = 0;
            break;
         case 1:
            this.mode = 2;
            this.loadEquipments();
            this.cursorIndex = 0;
            this.scrollOffset = 0;
            this.menuIndex = 0;
            this.lastSelected = 0;
            break;
         case 2:
            GameCanvas.panelState = 1;
         }
      }

      if (GameCanvas.backPressed) {
         GameCanvas.clearKeys();
         GameCanvas.panelState = 1;
      }

   }

   /**
    * In state 0 keys move the cursor or open the panel. In state 1 they adjust the boost or
    * attempt the upgrade. In state 2 a confirm closes the result and reloads the list.
    */
   private void updateWeapons() {
      if (this.state == 0) {
         if (this.weapons != null) {
            // Confirm opens the panel and fixes the base chance from the grade of the selected
            // item.
            if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
               GameCanvas.clearKeys();
               this.state = 1;
               this.successRate = successChance(this.weapons[this.cursorIndex + this.scrollOffset].grade);
            }

            // Up moves the cursor within the window, and it scrolls only when the cursor is
            // already on the top row. At the very first item nothing moves.
            if (GameCanvas.upPressed) {
               GameCanvas.clearKeys();
               if (this.cursorIndex == 0) {
                  if (this.scrollOffset == 0) {
                     this.cursorIndex = 0;
                  } else {
                     --this.scrollOffset;
                  }
               } else {
                  --this.cursorIndex;
               }

               // Any move restarts the description from its first line and splits the new item's
               // text.
               this.textIndex = 0;
               this.textOffset = 0;
               this.tickCounter = 0;
               this.textLines = DrawUtil.splitText(this.weapons[this.cursorIndex + this.scrollOffset].description, 100);
               this.lastSelected = this.cursorIndex;
            }

            if (GameCanvas.downPressed) {
               GameCanvas.clearKeys();
               // n is the number of visible rows. With 6 items, pressing down on row 3 raises
               // scrollOffset to 1 and then to 2, where 3 + 2 equals the last index 5 and
               // scrolling stops.
               int n = this.weapons.length > 4 ? 4 : this.weapons.length;
               if (this.cursorIndex >= n - 1) {
                  this.cursorIndex = n - 1;
                  if (this.cursorIndex + this.scrollOffset < this.weapons.length - 1) {
                     ++this.scrollOffset;
                  }
               } else {
                  ++this.cursorIndex;
               }

               this.textIndex = 0;
               this.textOffset = 0;
               this.tickCounter = 0;
               this.textLines = DrawUtil.splitText(this.weapons[this.cursorIndex + this.scrollOffset].description, 100);
               this.lastSelected = this.cursorIndex;
            }
         }

         // Back is checked even when no list is loaded, so an empty mode can still be left.
         if (GameCanvas.backPressed) {
            GameCanvas.clearKeys();
            this.cursorIndex = 0;
            this.scrollOffset = 0;
            this.mode = 0;
            // Back from the list returns to the shop menu. After a success on screen 10, it also
            // leaves through backToMenu.
            if (this.autoReturn && this.game.progress == 10) {
               this.game.backToMenu();
            }
         }
      } else if (this.state == 1) {
         int i;
         if (GameCanvas.backPressed) {
            GameCanvas.clearKeys();
            this.state = 0;
         }

         if (GameCanvas.leftPressed) {
            GameCanvas.clearKeys();
            --this.extraBoost;
            if (this.extraBoost <= 0) {
               this.extraBoost = 0;
            }
         }

         if (GameCanvas.rightPressed) {
            GameCanvas.clearKeys();
            ++this.extraBoost;
            // The boost stops where the total reaches 100. At grade 4 or lower the base is already
            // 100, so the boost stays 0.
            if (this.successRate + this.extraBoost >= 100) {
               this.extraBoost = 100 - this.successRate;
            }
         }

         if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
            boolean isOK = false;
            GameCanvas.clearKeys();
            // Checks run in order, and the first one that fails picks the message: the grade cap,
            // then gold, then points. The cap is maxLevel / 10 with integer division, so a
            // maxLevel of 75 allows grades below 7.
            if (this.weapons[this.cursorIndex + this.scrollOffset].grade < this.weapons[this.cursorIndex + this.scrollOffset].maxLevel / 10) {
               if (this.game.data.gold >= calcCost(this.weapons[this.cursorIndex + this.scrollOffset].price, this.weapons[this.cursorIndex + this.scrollOffset].grade) + 100 * this.extraBoost) {
                  if (this.game.data.points > 0) {
                     i = calcCost(this.weapons[this.cursorIndex + this.scrollOffset].price, this.weapons[this.cursorIndex + this.scrollOffset].grade);
                     // Gold and one point are spent before the roll, so a failed roll still costs
                     // them.
                     this.game.data.gold -= i + 100 * this.extraBoost;
                     --this.game.data.points;
                     // The roll uses the combined chance, base plus boost, out of 100.
                     isOK = DrawUtil.rollChance(this.successRate + this.extraBoost, 100);
                     if (isOK) {
                        // The inventory is upgraded with the item id and its current grade. The
                        // Item arrays themselves are rebuilt only when the result is confirmed.
                        this.game.data.inventory.upgradeItem(this.weapons[this.cursorIndex + this.scrollOffset].itemId, this.weapons[this.cursorIndex + this.scrollOffset].grade);
                        this.state = 2;
                        this.resultCode = 0;
                        // On success from screen 10 the flag is set, so the next back press from
                        // the item list leaves through backToMenu instead of the shop menu.
                        if (this.game.progress == 10) {
                           this.autoReturn = true;
                        }
                     } else {
                        this.resultCode = 1;
                        this.state = 2;
                        this.autoReturn = false;
                     }

                     return;
                  }

                  // Too few points: nothing is spent and the boost is dropped before the message
                  // shows.
                  this.resultCode = 3;
                  this.extraBoost = 0;
                  this.state = 2;
                  return;
               }

               // Too little gold for the cost plus boost: nothing is spent and the boost is
               // dropped.
               this.resultCode = 2;
               this.extraBoost = 0;
               this.state = 2;
               return;
            }

            // The grade is already at maxLevel / 10 or above, so no cost is checked.
            this.resultCode = 4;
            this.extraBoost = 0;
            this.state = 2;
            return;
         }
      } else if (this.state == 2 && (GameCanvas.actionPressed || GameCanvas.confirmKey)) {
         GameCanvas.clearKeys();
         this.state = 0;
         this.resultCode = 0;
         this.extraBoost = 0;
         this.cursorIndex = 0;
         this.scrollOffset = 0;
         // The list reloads after the cursor is back on its first row, whose text it shows.
         this.loadWeapons();
         this.menuIndex = 0;
         this.lastSelected = 0;
      }

   }

   /**
    * Equipment counterpart of updateWeapons. Here failure codes 2 to 4 leave extraBoost for the
    * confirm to clear, and confirming code 2 also calls into the game.
    */
   private void updateEquipments() {
      if (this.state == 0) {
         if (this.equipments != null) {
            if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
               GameCanvas.clearKeys();
               this.state = 1;
               this.successRate = successChance(this.equipments[this.cursorIndex + this.scrollOffset].grade);
            }

            if (GameCanvas.upPressed) {
               GameCanvas.clearKeys();
               if (this.cursorIndex == 0) {
                  if (this.scrollOffset == 0) {
                     this.cursorIndex = 0;
                  } else {
                     --this.scrollOffset;
                  }
               } else {
                  --this.cursorIndex;
               }

               this.textIndex = 0;
               this.textOffset = 0;
               this.tickCounter = 0;
               this.textLines = DrawUtil.splitText(this.equipments[this.cursorIndex + this.scrollOffset].description, 100);
               this.lastSelected = this.cursorIndex;
            }

            if (GameCanvas.downPressed) {
               GameCanvas.clearKeys();
               int n = this.equipments.length > 4 ? 4 : this.equipments.length;
               if (this.cursorIndex >= n - 1) {
                  this.cursorIndex = n - 1;
                  if (this.cursorIndex + this.scrollOffset < this.equipments.length - 1) {
                     ++this.scrollOffset;
                  }
               } else {
                  ++this.cursorIndex;
               }

               this.textIndex = 0;
               this.textOffset = 0;
               this.tickCounter = 0;
               this.textLines = DrawUtil.splitText(this.equipments[this.cursorIndex + this.scrollOffset].description, 100);
               this.lastSelected = this.cursorIndex;
            }
         }

         if (GameCanvas.backPressed) {
            GameCanvas.clearKeys();
            this.cursorIndex = 0;
            this.scrollOffset = 0;
            this.mode = 0;
            if (this.autoReturn && this.game.progress == 10) {
               this.game.backToMenu();
            }
         }
      } else if (this.state == 1) {
         int i;
         if (GameCanvas.backPressed) {
            GameCanvas.clearKeys();
            this.state = 0;
         }

         if (GameCanvas.leftPressed) {
            GameCanvas.clearKeys();
            --this.extraBoost;
            if (this.extraBoost <= 0) {
               this.extraBoost = 0;
            }
         }

         if (GameCanvas.rightPressed) {
            GameCanvas.clearKeys();
            ++this.extraBoost;
            if (this.successRate + this.extraBoost >= 100) {
               this.extraBoost = 100 - this.successRate;
            }
         }

         if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
            boolean isOK = false;
            GameCanvas.clearKeys();
            // Checks the grade cap first, then gold against cost plus boost, then points, as in
            // the weapon handler.
            if (this.equipments[this.cursorIndex + this.scrollOffset].grade < this.equipments[this.cursorIndex + this.scrollOffset].maxLevel / 10) {
               if (this.game.data.gold >= calcCost(this.equipments[this.cursorIndex + this.scrollOffset].price, this.equipments[this.cursorIndex + this.scrollOffset].grade) + 100 * this.extraBoost) {
                  if (this.game.data.points > 0) {
                     i = calcCost(this.equipments[this.cursorIndex + this.scrollOffset].price, this.equipments[this.cursorIndex + this.scrollOffset].grade);
                     // Gold and one point are charged before the roll, whatever its outcome.
                     this.game.data.gold -= i + 100 * this.extraBoost;
                     --this.game.data.points;
                     isOK = DrawUtil.rollChance(this.successRate + this.extraBoost, 100);
                     if (isOK) {
                        this.game.data.inventory.upgradeItem(this.equipments[this.cursorIndex + this.scrollOffset].itemId, this.equipments[this.cursorIndex + this.scrollOffset].grade);
                        this.resultCode = 0;
                        this.state = 2;
                        if (this.game.progress == 10) {
                           this.autoReturn = true;
                        }
                     } else {
                        this.resultCode = 1;
                        this.state = 2;
                        this.autoReturn = false;
                     }

                     return;
                  }

                  this.resultCode = 3;
                  this.state = 2;
                  return;
               }

               this.resultCode = 2;
               this.state = 2;
               return;
            }

            this.resultCode = 4;
            this.state = 2;
            return;
         }
      } else if (this.state == 2 && (GameCanvas.actionPressed || GameCanvas.confirmKey)) {
         GameCanvas.clearKeys();
         // For code 2 only, the confirm sets game.closeIndex to 42 and GameCanvas.battleTurn to 5
         // and calls game.setState(31) before the list resets.
         if (this.resultCode == 2) {
            this.game.closeIndex = 42;
            GameCanvas.battleTurn = 5;
            this.game.setState(31);
         }

         this.state = 0;
         this.resultCode = 0;
         this.extraBoost = 0;
         this.cursorIndex = 0;
         this.scrollOffset = 0;
         this.loadEquipments();
         this.menuIndex = 0;
         this.lastSelected = 0;
      }

   }

   /**
    * inventory.loadItems(0) fills inventory.rawItems, and the first three values of each row build
    * an Item. A null rawItems leaves weapons null, so the list shows empty slots and only back
    * responds.
    */
   private void loadWeapons() {
      try {
         this.game.data.inventory.loadItems(0);
         this.weapons = null;
         if (this.game.data.inventory.rawItems != null) {
            this.weapons = new Item[this.game.data.inventory.rawItems.length];

            for(int i = 0; i < this.game.data.inventory.rawItems.length; ++i) {
               this.weapons[i] = new Item(this.game.data.inventory.rawItems[i][0], this.game.data.inventory.rawItems[i][1], this.game.data.inventory.rawItems[i][2]);
            }

            this.textLines = null;
            this.textIndex = 0;
            this.textOffset = 0;
            this.tickCounter = 0;
            // The first description is read at the current window position, so callers must have
            // cursorIndex + scrollOffset inside the new array.
            this.textLines = DrawUtil.splitText(this.weapons[this.cursorIndex + this.scrollOffset].description, 100);
         }
      } catch (Exception e) {
         // Any exception during the load is logged with its text. The fields keep whatever was
         // assigned before the throw.
         DrawUtil.logError(new StringBuffer("创建所有武器出错").append(e).toString());
      }

   }

   private void loadEquipments() {
      try {
         // Same as loadWeapons, with category 4 passed to loadItems.
         this.game.data.inventory.loadItems(4);
         this.equipments = null;
         if (this.game.data.inventory.rawItems != null) {
            this.equipments = new Item[this.game.data.inventory.rawItems.length];

            for(int i = 0; i < this.game.data.inventory.rawItems.length; ++i) {
               this.equipments[i] = new Item(this.game.data.inventory.rawItems[i][0], this.game.data.inventory.rawItems[i][1], this.game.data.inventory.rawItems[i][2]);
            }

            this.textLines = null;
            this.textIndex = 0;
            this.textOffset = 0;
            this.tickCounter = 0;
            this.textLines = DrawUtil.splitText(this.equipments[this.cursorIndex + this.scrollOffset].description, 100);
         }
      } catch (Exception e) {
         DrawUtil.logError(new StringBuffer("创建所有装备出错").append(e).toString());
      }

   }

   /**
    * Grades 0 to 4 give 100, grade 5 gives 80, grade 6 gives 70 and grade 7 gives 60. Any other
    * grade gives 0, which leaves only the boost, and the right key allows the boost up to 100.
    */
   private static int successChance(int curLevel) {
      int rate = 0;
      if (curLevel <= 4) {
         rate = 100;
      } else if (curLevel == 5) {
         rate = 80;
      } else if (curLevel == 6) {
         rate = 70;
      } else if (curLevel == 7) {
         rate = 60;
      }

      return rate;
   }

   /**
    * Draws one list row as three boxes: icon, name and count. The row whose index equals
    * lastSelected gets the highlight box colours and text colour 0. The clip is set back to the
    * full 240 by 320 at the end.
    */
   private void drawWeaponRow(Graphics g, int x, int y, int indexNow, String name, Image img, int offset, int count) {
      if (this.lastSelected != indexNow) {
         DrawUtil.resetClip(g);
         DrawUtil.drawBox(g, x, y, 19, 20, 3756386, 3756386, 11450269, 3756386);
         g.setClip(x + 2, y + 2, 15, 16);
         // A 15 by 16 clip with the image shifted left by offset × 15 shows one icon cell. Offset
         // 3, for example, shows image columns 45 to 59.
         g.drawImage(img, x + 2 - offset * 15, y + 2, 0);
         DrawUtil.resetClip(g);
         DrawUtil.drawBox(g, x + 15 + 4 + 2, y, 79, 20, 3756386, 3756386, 11450269, 3756386);
         g.setColor(16777215);
         g.drawString(name, x + 15 + 4 + 2 + 39, y + 2, Graphics.HCENTER | Graphics.TOP);
         DrawUtil.resetClip(g);
         DrawUtil.drawBox(g, x + 15 + 4 + 2 + 75 + 4 + 2, y, 38, 20, 3756386, 3756386, 11450269, 3756386);
         g.setColor(16777215);
         g.drawString("" + count, x + 15 + 4 + 2 + 75 + 4 + 2 + 19, y + 2, Graphics.HCENTER | Graphics.TOP);
         g.setClip(0, 0, 240, 320);
      } else {
         DrawUtil.resetClip(g);
         DrawUtil.drawBox(g, x, y, 19, 20, 44541, 12484957, 3756386, 11450269);
         g.setClip(x + 2, y + 2, 15, 16);
         g.drawImage(img, x + 2 - offset * 15, y + 2, 0);
         DrawUtil.resetClip(g);
         DrawUtil.drawBox(g, x + 15 + 4 + 2, y, 79, 20, 44541, 12484957, 3756386, 11450269);
         g.setColor(0);
         g.drawString(name, x + 15 + 4 + 2 + 39, y + 2, Graphics.HCENTER | Graphics.TOP);
         DrawUtil.resetClip(g);
         DrawUtil.drawBox(g, x + 15 + 4 + 2 + 75 + 4 + 2, y, 38, 20, 44541, 12484957, 3756386, 11450269);
         g.setColor(0);
         g.drawString("" + count, x + 15 + 4 + 2 + 75 + 4 + 2 + 19, y + 2, Graphics.HCENTER | Graphics.TOP);
         g.setClip(0, 0, 240, 320);
      }

   }

   /**
    * Height is 25 × (n + 2) + 15, so the 3 menu entries give 140. The frame then starts at y 90,
    * the title at 100 and the rows at 130, 155 and 180.
    */
   private void drawDialog(Graphics g, int n, int indexNow, String[] strs) {
      int totalHeight = 25 * (n + 2) + 15;
      int top = 160 - totalHeight / 2 + 10;
      DrawUtil.drawFrame(g, this.images, 18541, 45, 160 - totalHeight / 2, 150, totalHeight);
      g.setColor(16777215);
      g.drawString("欢迎光临", 120, top, Graphics.HCENTER | Graphics.TOP);
      g.drawLine(55, top + 27, 185, top + 27);
      // The selected entry gets a box and a label. The loop below draws only the other entries, so
      // the label isn't drawn twice.
      DrawUtil.drawBox(g, 70, top + 30 + 25 * indexNow, 100, 25, 44541, 3756386, 11450269, 3756386);
      DrawUtil.drawLabel(g, strs[indexNow], 120, top + 30 + 25 * indexNow + 5, 7546642, 16777215, Graphics.HCENTER | Graphics.TOP);

      for(int i = 0; i < n; ++i) {
         if (indexNow != i) {
            g.setColor(0);
            g.drawString(strs[i], 120, top + 30 + 25 * i + 5, Graphics.HCENTER | Graphics.TOP);
         }
      }

   }

   /**
    * Drops the references to both lists, the images and the text, then asks the VM to collect
    * garbage.
    */
   public final void releaseResources() {
      this.weapons = null;
      this.equipments = null;
      this.images = null;
      this.iconImage = null;
      this.textLines = null;
      this.textBackground = null;
      System.gc();
   }
}
