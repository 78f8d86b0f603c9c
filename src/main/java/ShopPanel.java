/*
 * Runs a shop screen for a 240 by 320 canvas as a five-state machine: update() reads the
 * GameCanvas key flags and changes state, and paint() draws whatever the current state shows.
 * Entries come from a ShopData built from the kind and shop id; kind 2 reads its drugs array and
 * every other kind reads its items array. The entry in use is always scrollOffset + selectedRow,
 * and the list, preview, buy dialog and purchase all share it. A successful purchase takes gold
 * from owner.data and adds to its inventory. The frame counter drives both the description ticker
 * and the growing result popup.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns its panel images until release(); afterwards shopData and the image references are null, so
 * paint() and update() must not be called again.
 */
public final class ShopPanel {

    /**
     * Cursor row within the visible page, 0 to 3; add scrollOffset to get the index of the entry
     * in the shop arrays.
     */
    public int selectedRow;
    /**
     * Index of the first entry shown on the page; the list never shows more than four rows at
     * once.
     */
    public int scrollOffset;
    /**
     * Units to buy in the buy dialog. It is reset to 1 on each entry to that dialog and stays
     * within 1 to 99 minus the count already owned.
     */
    public int quantity;
    /**
     * Paint-driven counter shared by two animations: the description ticker in states 1 and 4, and
     * the width of the result popup in state 3.
     */
    public int frame;
    /**
     * Row drawn with the highlighted colours; updateList keeps it equal to selectedRow.
     */
    public int highlightRow;
    /**
     * Cursor in the two-entry welcome menu, clamped to 0 and 1.
     */
    private int menuIndex;
    /**
     * Description of the current entry split by DrawUtil.splitText at width 100; the ticker reads
     * it one line at a time.
     */
    private String[] scrollLines;
    private int width;
    private int height;
    /**
     * With the 240 by 320 screen the constructor centres the panel: originX = (240 - 160) >> 1 =
     * 40, originY = (320 - 152) >> 1 = 84.
     */
    private int originX;
    private int originY;
    private int itemX;
    private int itemY;
    private int rowHeight;
    /**
     * Top of the 20-pixel ticker strip, originY + 128 = 212.
     */
    private int textY;
    /**
     * Ticker position: textIndex is the line at the top of the strip, and textOffset is how many
     * pixels it has scrolled up, 0 down to -21.
     */
    private int textIndex;
    private int textOffset;
    private static final String[] menuLabels = {"\u8D2D\u4E70\u5546\u54C1", "\u9000\u51FA\u5546\u5E97"};
    /**
     * Panel artwork indexed by position. This class reads entries 5 (arrow sheet, top half up,
     * bottom half down), 6, 7, 8, 10 and 11.
     */
    private Image[] images;
    /**
     * Strip of 15-pixel-wide icon frames; drawItemRow shows frame n by shifting the strip left by
     * n * 15.
     */
    private Image iconSheet;
    /**
     * Preview picture cached by drawIcon. The cache ignores the index, so it is set to null when
     * leaving state 4 to force a reload next time.
     */
    private Image iconImage;
    private ShopData shopData;
    private Image background;
    private GameCanvas owner;
    // 0 菜单 1 商品列表 2 购买 3 购买结果 4 大图预览
    private int state;
    /**
     * Set by updateBuy: 0 when the total fit within owner.data.gold and was paid, 1 when it did
     * not and nothing changed.
     */
    private int purchaseResult;

    static {
        String[] itemActions = {"\u88C5\u5907\u4F7F\u7528", "\u6DD8\u6C70\u51FA\u552E", "\u795E\u5175\u9274\u8D4F"};
    }

    public ShopPanel(GameCanvas gameCanvas, Image[] panelImages, Image theImage, int kind,
                     int shopId, Image background) {
        // Every field is set to a default first and then overwritten from the arguments, so the
        // assignments below decide the final values.
        this.quantity = 1;
        this.menuIndex = 0;
        this.scrollLines = null;
        this.width = 160;
        this.height = 152;
        // Derives all row, text and icon positions from these constants, so moving the panel means
        // changing only width, height or the 240 and 320 screen sizes.
        this.originX = (240 - this.width) >> 1;
        this.originY = (320 - this.height) >> 1;
        this.itemX = this.originX + 10;
        this.itemY = this.originY + 20;
        this.rowHeight = 24;
        this.textY = this.originY + 128;
        this.textIndex = 0;
        this.textOffset = 0;
        this.images = null;
        this.iconSheet = null;
        this.iconImage = null;
        this.shopData = null;
        this.background = null;
        this.owner = null;
        this.state = 0;
        this.images = panelImages;
        this.iconSheet = theImage;
        this.background = background;
        // ShopData decides which array is filled; at least one entry must exist, because index 0
        // is read for the first description.
        this.shopData = new ShopData(kind, shopId);
        if (this.shopData.kind == 2) {
            this.scrollLines = DrawUtil.splitText(this.shopData.drugs[0].description, 100);
        } else {
            this.scrollLines = DrawUtil.splitText(this.shopData.items[0].description, 100);
        }
        this.textIndex = 0;
        this.textOffset = 0;
        this.frame = 0;
        this.highlightRow = 0;
        this.owner = gameCanvas;
    }

    /**
     * Draws by state, in layers: state 0 shows only the menu; every other state draws the list
     * panel first, then the ticker or preview, then the buy dialog and result popup on top. It
     * also advances the ticker and popup counters, so the paint rate sets their speed.
     */
    public final void paint(Graphics g) {
        if (this.state == 0) {
            this.drawWelcomeMenu(g, menuLabels.length, this.menuIndex,
                    menuLabels);
            return;
        }
        // 弹出框
        DrawUtil.drawFrame(g, this.images, 18541, this.originX - 10,
                this.originY - 35, this.width + 20, this.height + 60);
        // Gold bar sits at y = 59, just above the list area, and spans the panel width.
        this.drawGoldBar(g, this.originX, this.originY - 25, this.width);
        DrawUtil.drawText(g, "\u5546\u5E97", 120, this.originY - 25 + 2, 7546642,
                0x00FFFFFF, Graphics.HCENTER | Graphics.TOP);
        // Images 6 and 7 are pinned to the bottom corners of the frame at y = 49 + 212 - 2 = 259;
        // image 8 sits just right of image 6.
        g.drawImage(this.images[6], this.originX - 10 + 5,
                this.originY - 35 + this.height + 60 - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(this.images[7], this.originX - 10 + this.width + 15 + 1,
                this.originY - 35 + this.height + 60 - 2, Graphics.RIGHT | Graphics.BOTTOM);
        g.drawImage(this.images[8], this.originX - 10 + 5
                        + this.images[6].getWidth() + 5,
                this.originY - 35 + this.height + 60 - 5, Graphics.LEFT | Graphics.BOTTOM);

        g.setColor(0x00FFFFFF);
        // Draws the owner's current gold at the bottom edge of the frame, so a purchase shows on
        // the next paint.
        g.drawString(owner.data.gold + "", originX + 35, originY - 35 + height + 60, Graphics.LEFT | Graphics.BOTTOM);

        g.setColor(0);
        g.drawLine(this.originX, this.originY - 3, this.originX + this.width,
                this.originY - 3);
        int x;
        // Draws the empty grid of four rows first: icon cell 20 wide, name cell 79 wide and price
        // cell 38 wide. Pages with fewer than four entries still show four empty rows.
        for (x = 0; x < 4; ++x) {
            DrawUtil.drawBox(g, this.itemX, this.itemY + x * this.rowHeight,
                    20, 20, 3756386, 3756386, 11450269, 3756386);
            DrawUtil.drawBox(g, this.itemX + 16 + 4 + 2, this.itemY + x
                            * this.rowHeight, 79, 20, 3756386, 3756386,
                    11450269, 3756386);
            DrawUtil.drawBox(g, this.itemX + 16 + 4 + 2 + 75 + 4
                            + 2, this.itemY + x * this.rowHeight, 38, 20,
                    3756386, 3756386, 11450269, 3756386);
        }
        // Draws at most four rows starting at scrollOffset. The short-list branches loop over the
        // whole array, so scrollOffset must be 0 there or the index runs past the end.
        if (this.shopData.kind == 2) {
            // 药水卖家
            if (this.shopData.drugs.length > 4) {
                for (x = 0; x < 4; ++x) {
                    // Drug rows use icon frame 6 and show the target field as the price.
                    this.drawItemRow(
                            g,
                            this.itemX,
                            this.itemY + x * this.rowHeight,
                            x,
                            this.shopData.drugs[this.scrollOffset
                                    + x].title,
                            this.iconSheet,
                            6,
                            this.shopData.drugs[this.scrollOffset
                                    + x].target);
                }
            } else {
                for (x = 0; x < this.shopData.drugs.length; ++x) {
                    this.drawItemRow(
                            g,
                            this.itemX,
                            this.itemY + x * this.rowHeight,
                            x,
                            this.shopData.drugs[this.scrollOffset
                                    + x].title,
                            this.iconSheet,
                            6,
                            this.shopData.drugs[this.scrollOffset
                                    + x].target);
                }
            }
        } else if (this.shopData.items.length > 4) {
            for (x = 0; x < 4; ++x) {
                // Item rows choose the icon frame as slotType + jobType and show price.
                this.drawItemRow(
                        g,
                        this.itemX,
                        this.itemY + x * this.rowHeight,
                        x,
                        this.shopData.items[this.scrollOffset
                                + x].name,
                        this.iconSheet,
                        this.shopData.items[this.scrollOffset
                                + x].slotType
                                + this.shopData.items[this.scrollOffset
                                + x].jobType,
                        this.shopData.items[this.scrollOffset
                                + x].price);
            }
        } else {
            for (x = 0; x < this.shopData.items.length; ++x) {
                this.drawItemRow(
                        g,
                        this.itemX,
                        this.itemY + x * this.rowHeight,
                        x,
                        this.shopData.items[this.scrollOffset
                                + x].name,
                        this.iconSheet,
                        this.shopData.items[this.scrollOffset
                                + x].slotType
                                + this.shopData.items[this.scrollOffset
                                + x].jobType,
                        this.shopData.items[this.scrollOffset
                                + x].price);
            }
        }
        // The up arrow (top half of image 5) appears only when entries are hidden above, at y =
        // 89. The down arrow below is always drawn at itemY + 4 * rowHeight = 200.
        if (this.scrollOffset > 0) {
            DrawUtil.drawRegion(g, this.images[5], 120,
                    this.originY + 5,
                    this.images[5].getWidth() / 2, 0,
                    this.images[5].getWidth() / 2,
                    this.images[5].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
        }
        DrawUtil.drawRegion(g, this.images[5], 120, this.itemY + 4
                        * this.rowHeight, this.images[5].getWidth() / 2,
                this.images[5].getHeight() >> 1,
                this.images[5].getWidth() / 2,
                this.images[5].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
        // Outside state 4 the ticker is drawn here over the background image, clipped to a 160 by
        // 20 strip so lines scrolled above textY stay hidden.
        if (this.state != 4) {
            g.setColor(12169909);
            g.drawImage(this.background, this.originX, this.textY - 2, 0);
            g.setClip(this.originX, this.textY, this.width, 20);
            g.setColor(0x00FFFFFF);
            g.drawString(this.scrollLines[this.textIndex], 120,
                    this.textY + this.textOffset, Graphics.HCENTER | Graphics.TOP);
            if (this.textIndex < this.scrollLines.length - 1) {
                g.drawString(this.scrollLines[this.textIndex + 1], 120,
                        this.textY + 20 + this.textOffset, Graphics.HCENTER | Graphics.TOP);
            } else if (this.textIndex == this.scrollLines.length - 1) {
                g.drawString(this.scrollLines[0], 120, this.textY + 20
                        + this.textOffset, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // Only the list state advances the ticker. Each line holds for 20 paints, then moves up
        // one pixel per paint. At textOffset -21 it advances, about 41 paints per line, and wraps
        // to 0 past the end.
        if (this.state == 1) {
            ++this.frame;
            if (this.frame > 20) {
                --this.textOffset;
                if (this.textOffset < -20) {
                    ++this.textIndex;
                    this.frame = 0;
                    this.textOffset = 0;
                    if (this.textIndex > this.scrollLines.length - 1) {
                        this.textIndex = 0;
                    }
                }
            }
        }
        // Clears the ticker clip so the preview and dialogs below are not cut to the text strip.
        DrawUtil.resetClip(g);
        // State 4 covers the list with a black panel, shows the preview picture of the current
        // entry at the top centre, and runs its own copy of the ticker with the same timing.
        if (this.state == 4) {
            x = 3493370;
            int x2 = 525576;
            g.setColor(0);
            g.fillRect(this.originX, this.originY, this.width, this.height);
            DrawUtil.drawFrame(g, this.originX, this.originY, this.width,
                    this.height, x, x2, 5);
            this.drawIcon(g, this.selectedRow + this.scrollOffset, this.originX
                    + this.width / 2, this.originY + 5);
            g.setClip(this.originX, this.textY, this.width, 20);
            DrawUtil.drawText(g, this.scrollLines[this.textIndex],
                    120, this.textY + this.textOffset, x, x2, Graphics.HCENTER | Graphics.TOP);
            if (this.textIndex < this.scrollLines.length - 1) {
                DrawUtil.drawText(g,
                        this.scrollLines[this.textIndex + 1], 120, this.textY
                                + 20 + this.textOffset, x, x2, Graphics.HCENTER | Graphics.TOP);
            } else if (this.textIndex == this.scrollLines.length - 1) {
                DrawUtil.drawText(g, this.scrollLines[0], 120,
                        this.textY + 20 + this.textOffset, x, x2, Graphics.HCENTER | Graphics.TOP);
            }
            ++this.frame;
            if (this.frame > 20) {
                --this.textOffset;
                if (this.textOffset < -20) {
                    ++this.textIndex;
                    this.frame = 0;
                    this.textOffset = 0;
                    if (this.textIndex > this.scrollLines.length - 1) {
                        this.textIndex = 0;
                    }
                }
            }
        }
        DrawUtil.resetClip(g);
        // The buy dialog stays visible under the result popup in state 3.
        if (this.state == 2 || this.state == 3) {
            this.drawDetailDialog(g);
        }
        // The result popup grows by 10 per paint from whatever value frame holds, capped at 136.
        // Its width frame + 40 tops out at 176 and is centred on x = 120 by offsetting left by
        // half. Case 0 and case 1 differ only in their message.
        if (this.state == 3) {
            switch (this.purchaseResult) {
                case 0 : {
                    if (this.frame >= 136) {
                        this.frame = 136;
                    } else {
                        this.frame += 10;
                    }
                    x = this.frame + 40;
                    DrawUtil.drawFrame(g, this.images, 18541, 120 - x / 2,
                            145, x, 30);
                    g.setColor(0x00FFFFFF);
                    g.drawString("\u8D2D\u4E70\u6210\u529F", 120, 150, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
                case 1 : {
                    if (this.frame >= 136) {
                        this.frame = 136;
                    } else {
                        this.frame += 10;
                    }
                    x = this.frame + 40;
                    DrawUtil.drawFrame(g, this.images, 18541, 120 - x / 2,
                            145, x, 30);
                    g.setColor(0x00FFFFFF);
                    g.drawString("\u91D1\u94B1\u4E0D\u8DB3", 120, 150, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
            }
        }
    }

    // 购买弹出框
    private void drawDetailDialog(final Graphics g) {
        // Draws a 120 by 125 dialog at (60, 93) with four bands: entry name at y 110, quantity
        // with unit price at y 137, total at y 164, and two labels at y 195. Kind 2 reads drugs
        // and other kinds read items.
        DrawUtil.resetClip(g);
        DrawUtil.drawFrame(g, this.images, 18541, 60, 93, 120, 125);

        if (shopData.kind == 2) {
            DrawUtil.drawBox(g, 70, 110, 100, 27,
                    3756386, 3756386, 11450269, 3756386);
            DrawUtil.drawText(g, shopData.drugs[scrollOffset + selectedRow].title, 120,
                    113, 7546642, 0x00FFFFFF, Graphics.HCENTER | Graphics.TOP);

            DrawUtil.drawBox(g, 70, 137, 100, 27,
                    3756386, 3756386, 11450269, 3756386);
            // Shows the quantity over the most that can still be bought, 99 minus the count
            // already held. For example, holding 95 shows 3/4 when quantity is 3.
            DrawUtil.drawText(g, quantity + "/"
                            + (99 - getOwnedCountById(scrollOffset + selectedRow)), 117, 140,
                    7546642, 0x00FFFFFF, Graphics.RIGHT | Graphics.TOP);

            // The decrease arrow appears only when quantity can go lower. The increase arrow is
            // always drawn, even at the limit.
            if (this.quantity > 1) {
                DrawUtil.drawRegion(g, this.images[5], 72, 143,
                        this.images[5].getWidth() / 2, 0,
                        this.images[5].getWidth(),
                        this.images[5].getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
            }
            DrawUtil.drawRegion(g, this.images[5], 120, 143,
                    this.images[5].getWidth() / 2,
                    this.images[5].getHeight() >> 1,
                    this.images[5].getWidth(),
                    this.images[5].getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
            DrawUtil.drawBox(g, 130, 140, 35, 20, 18541, 3756386, 11450269,
                    3756386);
            DrawUtil.drawText(g, shopData.drugs[scrollOffset + selectedRow].target + "",
                    160, 142, 7546642, 0x00FFFFFF, Graphics.RIGHT | Graphics.TOP);

            DrawUtil.drawBox(g, 70, 164, 100, 27, 3756386, 3756386, 11450269,
                    3756386);
            DrawUtil.drawText(g, "\u603B\u4EF7\uFF1A", 77, 167, 7546642,
                    0x00FFFFFF, Graphics.LEFT | Graphics.TOP);
            // Total is unit price times quantity, for example target 30 with quantity 3 shows 90;
            // updateBuy checks the same product against gold.
            DrawUtil.drawText(g, (shopData.drugs[scrollOffset + selectedRow].target * quantity)
                    + "", 165, 167, 7546642, 0x00FFFFFF, Graphics.RIGHT | Graphics.TOP);

            DrawUtil.drawText(g, "\u786E\u5B9A", 70, 195, 7546642,
                    0x00FFFFFF, Graphics.LEFT | Graphics.TOP);
            DrawUtil.drawText(g, "\u53D6\u6D88", 170, 195, 7546642,
                    0x00FFFFFF, Graphics.RIGHT | Graphics.TOP);
        } else {
            DrawUtil.drawBox(g, 70, 110, 100, 27,
                    3756386, 3756386, 11450269, 3756386);
            DrawUtil.drawText(g, shopData.items[scrollOffset + selectedRow].name, 120,
                    113, 7546642, 0x00FFFFFF, Graphics.HCENTER | Graphics.TOP);

            DrawUtil.drawBox(g, 70, 137, 100, 27,
                    3756386, 3756386, 11450269, 3756386);
            DrawUtil.drawText(g, quantity + "/"
                            + (99 - getOwnedQuantity(scrollOffset + selectedRow)), 117, 140,
                    7546642, 0x00FFFFFF, Graphics.RIGHT | Graphics.TOP);

            if (this.quantity > 1) {
                DrawUtil.drawRegion(g, this.images[5], 72, 143,
                        this.images[5].getWidth() / 2, 0,
                        this.images[5].getWidth(),
                        this.images[5].getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
            }
            DrawUtil.drawRegion(g, this.images[5], 120, 143,
                    this.images[5].getWidth() / 2,
                    this.images[5].getHeight() >> 1,
                    this.images[5].getWidth(),
                    this.images[5].getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
            DrawUtil.drawBox(g, 130, 140, 35, 20, 18541, 3756386, 11450269,
                    3756386);
            DrawUtil.drawText(g, shopData.items[scrollOffset + selectedRow].price + "",
                    160, 142, 7546642, 0x00FFFFFF, Graphics.RIGHT | Graphics.TOP);

            DrawUtil.drawBox(g, 70, 164, 100, 27, 3756386, 3756386, 11450269,
                    3756386);
            DrawUtil.drawText(g, "\u603B\u4EF7\uFF1A", 77, 167, 7546642,
                    0x00FFFFFF, Graphics.LEFT | Graphics.TOP);
            DrawUtil.drawText(g, (shopData.items[scrollOffset + selectedRow].price * quantity)
                    + "", 165, 167, 7546642, 0x00FFFFFF, Graphics.RIGHT | Graphics.TOP);

            DrawUtil.drawText(g, "\u786E\u5B9A", 70, 195, 7546642,
                    0x00FFFFFF, Graphics.LEFT | Graphics.TOP);
            DrawUtil.drawText(g, "\u53D6\u6D88", 170, 195, 7546642,
                    0x00FFFFFF, Graphics.RIGHT | Graphics.TOP);
        }
    }

    /**
     * Takes a shop index, not an inventory id, and reads that entry's itemId and grade. It returns
     * the count of the first equipment record matching both, or 0 when none matches or equipment
     * is null.
     */
    private int getOwnedQuantity(int itemId) {
        final int category = shopData.items[itemId].itemId;
        final int itemIndex = shopData.items[itemId].grade;
        if (owner.data.inventory.equipment != null) {
            for (int i = 0; i < owner.data.inventory.equipment.length; ++i) {
                if (owner.data.inventory.equipment[i].itemId == category
                        && owner.data.inventory.equipment[i].grade == itemIndex) {
                    return owner.data.inventory.equipment[i].count;
                }
            }
        }
        return 0;
    }

    /**
     * Takes a shop index and finds the first consumable with the same drugId. It returns that
     * record's slot field as the owned count, or 0 when none matches or consumables is null.
     */
    private int getOwnedCountById(int itemId) {
        final int drugId = shopData.drugs[itemId].drugId;
        if (owner.data.inventory.consumables != null) {
            for (int i = 0; i < owner.data.inventory.consumables.length; ++i) {
                if (owner.data.inventory.consumables[i].drugId == drugId) {
                    return owner.data.inventory.consumables[i].slot;
                }
            }
        }
        return 0;
    }

    /**
     * Parameters are named oddly: originY is the row's x, x is its y, and y is the row index
     * compared with highlightRow. Both branches draw the same layout and differ only in box
     * colours and text colour.
     */
    private void drawItemRow(final Graphics g, final int originY,
                             final int x, final int y, final String name,
                             final Image background, final int iconFrame, final int price) {
        if (this.highlightRow != y) {
            DrawUtil.resetClip(g);
            DrawUtil.drawBox(g, originY, x, 19, 20, 3756386, 3756386,
                    11450269, 3756386);
            // Clips to a 15 by 16 window and shifts the icon strip left by iconFrame * 15, so
            // iconFrame 6 shows the strip from pixel 90.
            g.setClip(originY + 2, x + 2, 15, 16);
            g.drawImage(background, originY + 2 - iconFrame * 15, x + 2, 0);
            DrawUtil.resetClip(g);
            DrawUtil.drawBox(g, originY + 15 + 4 + 2, x, 79, 20,
                    3756386, 3756386, 11450269, 3756386);
            g.setColor(0x00FFFFFF);
            // Name is centred at x + 60, the middle of the 79-pixel name cell starting at x + 21.
            g.drawString(name, originY + 15 + 4 + 2 + 39, x + 2, Graphics.HCENTER | Graphics.TOP);
            DrawUtil.resetClip(g);
            DrawUtil.drawBox(g, originY + 15 + 4 + 2 + 75 + 4
                    + 2, x, 38, 20, 3756386, 3756386, 11450269, 3756386);
            g.setColor(0x00FFFFFF);
            // Price is centred at x + 121, the middle of the 38-pixel cell starting at x + 102.
            g.drawString(price + "", originY + 15 + 4 + 2 + 75 + 4 + 2
                    + 19, x + 2, Graphics.HCENTER | Graphics.TOP);
            // Restores a full-screen clip so later drawing in paint is not limited to the last
            // cell.
            g.setClip(0, 0, 240, 320);
            return;
        }
        DrawUtil.resetClip(g);
        DrawUtil.drawBox(g, originY, x, 19, 20, 44541, 12484957,
                3756386, 11450269);
        g.setClip(originY + 2, x + 2, 15, 16);
        g.drawImage(background, originY + 2 - iconFrame * 15, x + 2, 0);
        DrawUtil.resetClip(g);
        DrawUtil.drawBox(g, originY + 15 + 4 + 2, x, 79, 20,
                44541, 12484957, 3756386, 11450269);
        g.setColor(0);
        g.drawString(name, originY + 15 + 4 + 2 + 39, x + 2, Graphics.HCENTER | Graphics.TOP);
        DrawUtil.resetClip(g);
        DrawUtil.drawBox(g, originY + 15 + 4 + 2 + 75 + 4 + 2, x, 38, 20,
                44541, 12484957, 3756386, 11450269);
        g.setColor(0);
        g.drawString(price + "", originY + 15 + 4 + 2 + 75 + 4 + 2 + 19,
                x + 2, Graphics.HCENTER | Graphics.TOP);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Sizes the frame to the entry count and centres it vertically around y = 160. With two
     * entries, height = 25 * 4 + 15 = 115, top = 160 - 57 = 103 and the title sits at 113. The
     * divider is at 140 and the entries start at 143, 25 apart.
     */
    private void drawWelcomeMenu(Graphics g, int count, int selected, String[] menu) {
        int height = 25 * (count + 2) + 15;
        int height2 = 160 - height / 2 + 10;
        DrawUtil.drawFrame(g, this.images, 18541, 45, 160 - height / 2, 150,
                height);
        g.setColor(0x00FFFFFF);
        g.drawString("\u6B22\u8FCE\u5149\u4E34", 120, height2, Graphics.HCENTER | Graphics.TOP);
        g.drawLine(55, height2 + 27, 185, height2 + 27);
        // Only the selected entry gets a filled box and outlined text; the loop below draws the
        // others in plain black.
        DrawUtil.drawBox(g, 70, height2 + 30 + 25 * selected, 100, 25,
                44541, 3756386, 11450269, 3756386);
        DrawUtil.drawText(g, menu[selected], 120,
                height2 + 30 + 25 * selected + 5, 7546642, 0x00FFFFFF, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < count; ++i) {
            if (selected != i) {
                g.setColor(0);
                g.drawString(menu[i], 120, height2 + 30 + 25 * i + 5, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Loads the preview for index n only when nothing is cached; a cached image is reused
     * regardless of n. Only indices 0 to 7 load a picture.
     */
    private void drawIcon(Graphics g, int n, int x, int y) {
        DrawUtil.resetClip(g);
        if (this.iconImage == null) {
            switch (n) {
                case 0: {
                    this.iconImage = DrawUtil
                            .loadImage("/goldpic/zixiayi.png");
                    break;
                }
                case 1: {
                    this.iconImage = DrawUtil
                            .loadImage("/goldpic/xingyunxue.png");
                    break;
                }
                case 2: {
                    this.iconImage = DrawUtil
                            .loadImage("/goldpic/shixuejie.png");
                    break;
                }
                case 3: {
                    this.iconImage = DrawUtil
                            .loadImage("/goldpic/chengying.png");
                    break;
                }
                case 4: {
                    this.iconImage = DrawUtil
                            .loadImage("/goldpic/qixinglongyuan.png");
                    break;
                }
                case 5: {
                    this.iconImage = DrawUtil
                            .loadImage("/goldpic/moxie.png");
                    break;
                }
                case 6: {
                    this.iconImage = DrawUtil
                            .loadImage("/goldpic/qicaifengyubian.png");
                    break;
                }
                case 7: {
                    this.iconImage = DrawUtil
                            .loadImage("/goldpic/taishanbaohuandao.png");
                    break;
                }
            }
        }
        g.drawImage(this.iconImage, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    private void drawGoldBar(Graphics g, int x, int y, int width) {
        DrawUtil.resetClip(g);
        // Tiles image 11 width / tileWidth times using integer division, so a width that is not a
        // multiple leaves a gap that the end caps must cover. For example, 160 with a 16-pixel
        // tile draws 10 tiles.
        for (int width2 = width / this.images[11].getWidth(), i = 0; i < width2; ++i) {
            g.drawImage(this.images[11], x
                    + this.images[11].getWidth() * i, y, 0);
        }
        // Caps the bar with image 10 at the left and a transformed copy from DrawUtil.drawTile at
        // the right edge.
        g.drawImage(this.images[10], x, y, 0);
        DrawUtil.drawTile(g, this.images[10], (byte) 2, x
                + width - this.images[10].getWidth(), y);
        DrawUtil.resetClip(g);
    }

    /**
     * Runs one input step for the current state. Each handler clears the key flags once it acts on
     * a key, so a single press is not handled again on the next call.
     */
    public final void update() {
        switch (this.state) {
            case 0:
                this.updateMenu();
                break;
            case 1:
                this.updateList();
                break;
            case 2:
                this.updateBuy();
                break;
            case 3:
                this.updateResult();
                break;
            case 4:
                this.updateConfirm();
                break;
        }
    }

    /**
     * Up and down are clamped to the menu range. Back, or confirming the second entry, resets the
     * cursor and quantity and sets GameCanvas.panelState to 1.
     */
    private void updateMenu() {
        if (GameCanvas.upPressed) {
            GameCanvas.clearKeys();
            this.menuIndex--;
            if (this.menuIndex <= 0) {
                this.menuIndex = 0;
            }
        }
        if (GameCanvas.downPressed) {
            GameCanvas.clearKeys();
            this.menuIndex++;
            if (this.menuIndex >= menuLabels.length - 1) {
                this.menuIndex = menuLabels.length - 1;
            }
        }
        if (GameCanvas.backPressed) {
            GameCanvas.clearKeys();
            this.selectedRow = 0;
            this.scrollOffset = 0;
            this.quantity = 1;
            GameCanvas.panelState = 1;
        }
        // Entry 0 opens the list at the top with the ticker row and quantity reset. Entry 1 leaves
        // the shop the same way the back key does.
        if (GameCanvas.confirmKey || GameCanvas.actionPressed) {
            GameCanvas.clearKeys();
            if (this.menuIndex == 0) {
                this.state = 1;
                this.selectedRow = 0;
                this.scrollOffset = 0;
                this.highlightRow = 0;
                this.quantity = 1;
            } else if (this.menuIndex == 1) {
                this.selectedRow = 0;
                this.scrollOffset = 0;
                this.quantity = 1;
                GameCanvas.panelState = 1;
            }
        }
    }

    /**
     * Confirm opens the buy dialog at quantity 1. Shops of kind 5 go first to the large preview in
     * state 4, which then leads to the same dialog.
     */
    private void updateList() {
        if (GameCanvas.confirmKey || GameCanvas.actionPressed) {
            GameCanvas.clearKeys();
            if (this.shopData.kind != 5) {
                if (this.shopData.kind == 2) {
                }
                this.quantity = 1;
                this.state = 2;
            } else {
                this.state = 4;
            }
        }
        if (GameCanvas.upPressed) {
            GameCanvas.clearKeys();
            // At the top row the page scrolls up instead, and it stops once both selectedRow and
            // scrollOffset are 0.
            if (this.selectedRow == 0) {
                if (this.scrollOffset == 0) {
                    this.selectedRow = 0;
                } else {
                    --this.scrollOffset;
                }
            } else {
                --this.selectedRow;
            }
            // Any cursor move restarts the ticker and reloads the description for the new entry,
            // so the text always matches the highlighted row.
            this.textIndex = 0;
            this.textOffset = 0;
            this.frame = 0;
            if (this.shopData.kind == 2) {
                this.scrollLines = DrawUtil.splitText(
                        this.shopData.drugs[this.selectedRow
                                + this.scrollOffset].description, 100);
            } else {
                this.scrollLines = DrawUtil.splitText(
                        this.shopData.items[this.selectedRow
                                + this.scrollOffset].description, 100);
            }
            this.highlightRow = this.selectedRow;
        }
        if (GameCanvas.downPressed) {
            GameCanvas.clearKeys();
            // The page holds min(4, slots.length) rows. At its last row the cursor stays put and
            // the page scrolls while entries remain below. With 6 entries, row 3 and offset 2 give
            // 3 + 2 = 5, which is not below 5, so it stops.
            final int n = (this.shopData.slots.length > 4) ? 4
                    : this.shopData.slots.length;
            if (this.selectedRow >= n - 1) {
                this.selectedRow = n - 1;
                if (this.selectedRow + this.scrollOffset < this.shopData.slots.length - 1) {
                    this.scrollOffset++;
                }
            } else {
                this.selectedRow++;
            }
            this.textIndex = 0;
            this.textOffset = 0;
            this.frame = 0;
            if (this.shopData.kind == 2) {
                this.scrollLines = DrawUtil.splitText(
                        this.shopData.drugs[this.selectedRow
                                + this.scrollOffset].description, 100);
            } else {
                this.scrollLines = DrawUtil.splitText(
                        this.shopData.items[this.selectedRow
                                + this.scrollOffset].description, 100);
            }
            this.highlightRow = this.selectedRow;
        }
        // Back returns to the welcome menu, not out of the shop, and rewinds the list to its first
        // entry.
        if (GameCanvas.backPressed) {
            GameCanvas.clearKeys();
            this.selectedRow = 0;
            this.scrollOffset = 0;
            this.quantity = 1;
            this.state = 0;
        }
    }

    /**
     * Confirm always moves to the result state. Gold and inventory change only when unit price
     * times quantity is no more than owner.data.gold. For example, 50 * 4 = 200 against 150 gold
     * sets purchaseResult to 1 and changes nothing.
     */
    private void updateBuy() {
        if (GameCanvas.confirmKey || GameCanvas.actionPressed) {
            GameCanvas.clearKeys();
            if (this.shopData.kind == 2) {
                if (this.shopData.drugs[this.scrollOffset + this.selectedRow].target
                        * this.quantity <= this.owner.data.gold) {
                    this.owner.data.inventory
                            .addItem(
                                    this.shopData.drugs[this.scrollOffset
                                            + this.selectedRow].drugId,
                                    this.quantity);
                    this.owner.data.gold -= this.shopData.drugs[this.scrollOffset
                            + this.selectedRow].target * this.quantity;
                    this.purchaseResult = 0;
                } else {
                    this.purchaseResult = 1;
                }
            } else if (this.shopData.items[this.scrollOffset + this.selectedRow].price
                    * this.quantity <= this.owner.data.gold) {
                this.owner.data.inventory
                        .addEquipment(
                                this.shopData.items[this.scrollOffset
                                        + this.selectedRow].itemId,
                                this.shopData.items[this.scrollOffset
                                        + this.selectedRow].grade, this.quantity);
                this.owner.data.gold -= this.shopData.items[this.scrollOffset
                        + this.selectedRow].price * this.quantity;
                this.purchaseResult = 0;
            } else {
                this.purchaseResult = 1;
            }
            this.state = 3;
        }
        // The increase stops once quantity reaches 99 minus the count owned. Holding 95 allows at
        // most 4; holding 98 or more leaves quantity at 1.
        if (GameCanvas.upPressed) {
            GameCanvas.clearKeys();
            if (this.shopData.kind == 2) {
                if (this.quantity < 99 - this.getOwnedCountById(this.scrollOffset
                        + this.selectedRow)) {
                    ++this.quantity;
                }
            } else if (this.quantity < 99 - this
                    .getOwnedQuantity(this.scrollOffset + this.selectedRow)) {
                ++this.quantity;
            }
        }
        if (GameCanvas.downPressed) {
            GameCanvas.clearKeys();
            if (this.shopData.kind == 2) {
                if (this.quantity > 1) {
                    --this.quantity;
                }
            } else if (this.quantity > 1) {
                --this.quantity;
            }
        }
        // Back returns to the list and keeps the cursor and page, so the same entry stays
        // selected.
        if (GameCanvas.backPressed) {
            GameCanvas.clearKeys();
            this.state = 1;
        }
    }

    /**
     * Waits on the popup until confirm, then returns to the list; purchaseResult chooses the extra
     * step below.
     */
    private void updateResult() {
        if (GameCanvas.confirmKey || GameCanvas.actionPressed) {
            GameCanvas.clearKeys();
            // After a failed purchase, confirming sets the owner's closeIndex to 40. If
            // GameCanvas.costCheck is set, it also switches to state 31 with battleTurn 5. In every
            // case, the panel returns to the list.
            if (this.purchaseResult == 1) {
                owner.closeIndex = 40;
                if(GameCanvas.costCheck) {
                    GameCanvas.battleTurn = 5;
                    owner.setState(31);
                }
            }
            this.state = 1;
        }
    }

    /**
     * Confirm in the preview goes to the buy dialog with quantity 1. Back skips the list and
     * returns to the welcome menu with the cursor rewound. Both paths clear iconImage so the next
     * preview loads its own picture.
     */
    private void updateConfirm() {
        if (GameCanvas.confirmKey || GameCanvas.actionPressed) {
            GameCanvas.clearKeys();
            if (this.shopData.kind == 2) {
            }
            this.quantity = 1;
            this.iconImage = null;
            this.state = 2;
        }
        if (GameCanvas.backPressed) {
            GameCanvas.clearKeys();
            this.iconImage = null;
            this.selectedRow = 0;
            this.scrollOffset = 0;
            this.quantity = 1;
            this.state = 0;
        }
    }

    /**
     * Drops the image, text and shop references and asks the VM to collect; the panel cannot be
     * drawn or updated after this.
     */
    public final void release() {
        this.images = null;
        this.iconSheet = null;
        this.scrollLines = null;
        this.shopData = null;
        this.background = null;
        System.gc();
    }
}
