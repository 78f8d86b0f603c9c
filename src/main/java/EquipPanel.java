/*
 * Draws and drives a five-screen party menu on a 240×320 canvas: one member's stats and equipment,
 * an equipment bag with three tabs, a consumable bag, the party formation list and a three-entry
 * action list. update reads the static key flags on GameCanvas and render draws the current state,
 * and both switch on screenState. On the top level of each screen, left and right move round the
 * ring 0→1→2→3→4→0. Most state is shared across screens. cursorRow and pageStart page a list of at
 * most four rows, and cursorIndex marks the row the row drawers highlight. descLines, textIndex,
 * textOffset and animTimer drive the two-line scrolling description at the bottom. The input
 * handlers change gameCanvas.data by equipping, selling, using items or editing the formation,
 * then rebuild lists and descriptions so the next render reads the new state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One object holds the cursor and mode fields of all five screens. Any switch to another screen
 * therefore has to reset the fields that screen reads; resetCursor and resetList do most of that
 * work, and the callers set cursorIndex themselves.
 */
public final class EquipPanel {
    /**
     * The popup panel is 160×152. panelX and panelY centre it on the 240×320 screen, and the list
     * and description positions below are offsets from it.
     */
    private int panelWidth = 160;
    private int panelHeight = 152;
    /**
     * Subtraction binds tighter than the shift, so this is (240 - 160) >> 1 = 40. panelY likewise
     * works out to (320 - 152) >> 1 = 84.
     */
    private int panelX = 240 - panelWidth >> 1;
    private int panelY = 320 - panelHeight >> 1;
    /**
     * List rows are based at (50, 104) and spaced 22 pixels apart. Each screen adds its own extra
     * offset: +18 on the equipment bag, +7 on the consumable bag and none on the equipment-change
     * overlay.
     */
    private int listX = panelX + 10;
    private int listY = panelY + 20;
    private int rowHeight = 22;
    /**
     * Resolves to 84 + 128 = 212. Each screen's 20-pixel description clip starts here, or a few
     * pixels lower.
     */
    private int textY = panelY + 128; // 说明文字Y
    /**
     * In both bag screens, entry 0 of this menu opens target selection (subState 2) and entry 1
     * opens the sell dialog (subState 3). Only the index matters to the handlers.
     */
    private static final String[] itemMenuLabels = new String[]{"装备使用", "淘汰出售"};
    /**
     * On screen 0, entry 0 of this menu opens equipment change (menuState 2) and entry 1 the skill
     * view (menuState 3). The menu cursor wraps over its length.
     */
    private static final String[] mainMenuLabels = new String[]{"更换装备", "查看技能"};
    /**
     * These flags are set during an equip attempt in updateEquip and read by drawTabBar's result
     * popup. The attempt only ever sets them to true. Dismissing that popup, or the consumable
     * result, sets them back to false, so every attempt starts from false.
     */
    private boolean canUseItem = false;
    private boolean levelMet = false;
    /**
     * cursorRow is the highlighted row within the visible page and pageStart is the list index of
     * the first row shown. The selected entry is therefore cursorRow + pageStart, less one in the
     * candidate list, whose row 0 is the unequip row.
     */
    private int cursorRow = 0;
    private int pageStart = 0;
    /**
     * Sprite sheets are indexed by fixed slot numbers throughout the class. Many are cut into
     * halves, thirds, quarters or fifths through getWidth and getHeight, so each image has to keep
     * the grid those divisions assume.
     */
    private Image[] panelImages = null;
    private Image[] uiImages = null;
    /**
     * A strip of 15-pixel-wide icons. Column n is shown by shifting the whole sheet left by 15·n
     * under a 15-pixel-wide clip.
     */
    private Image iconSheet = null;
    /**
     * drawIconRow, drawIconRowAlt and the screen drawers compare this field against each row's
     * index to pick the highlighted row. Depending on the screen it holds an equipment slot (0–3),
     * a visible list row, a party row or an action entry. The list handlers keep it equal to
     * cursorRow.
     */
    public int cursorIndex = 0;
    /**
     * Index into gameCanvas.data.memberIds of the member shown on screen 0. Every handler that
     * changes it wraps it round memberIds.length.
     */
    public int characterIndex = 0;
    /**
     * This field has two uses. It counts frames before the description starts to scroll, and
     * inside result popups it is the growing part of the box width (40 + animTimer). Resetting it
     * affects whichever use is active.
     */
    private int animTimer = 0;
    /**
     * Counts 0 to 10 and wraps, advancing once per frame in which switching arrows are drawn. It
     * pushes the left and right arrows outward by that many pixels, so they bob.
     */
    private int bobTick = 0;
    /**
     * The descLines entry currently on top of the ticker.
     */
    private int textIndex = 0;
    /**
     * The top line's vertical shift. It runs from 0 down past -20 while the line scrolls out of
     * the 20-pixel clip.
     */
    private int textOffset = 0;
    /**
     * Mode of screen 0: 0 browses members, 1 shows the two-entry menu, 2 is equipment change, 3 is
     * the skill view and 4 is the full attribute panel.
     */
    public int menuState = 0;
    /**
     * Mode shared by the two bag screens (1 and 2): 0 is the list, 1 the option menu, 2 target
     * selection, 3 the sell dialog and 4 the result or apply step. It is a separate field from the
     * static GameCanvas.subState that some handlers set to 11.
     */
    public int subState = 0;
    /**
     * Selected entry of whichever option menu is open. Screen 0's menu wraps it; the bag menus
     * clamp it to 0..1.
     */
    private int menuCursor = 0;
    /**
     * The target picker shows a two-row window of member names. targetIndex is the highlighted
     * member's index into memberIds, and targetSide says whether that member sits in the top row
     * (0) or the bottom row (1).
     */
    private int targetSide = 0;
    private int targetIndex = 0;
    /**
     * Step inside equipment change (menuState 2): 0 chooses a slot, 1 chooses a candidate, 2
     * previews the stat changes and 3 applies the choice on the next update.
     */
    private int subMode = 0;
    /**
     * Holds the value evaluateSlot returned on the party screen. 0 shows no popup; 1, 2 and 3 each
     * show one refusal message until it is confirmed.
     */
    private int confirmMode = 0;
    /**
     * Used only in the consumable screen's subState 4. Stage 0 waits for the confirm that applies
     * the item; stage 1 waits for the confirm that returns to the list.
     */
    private int stage = 0;
    /**
     * Which of the five screens is active. render and update both switch on it, and the header tab
     * at the same index is drawn selected.
     */
    public int screenState = 0;
    /**
     * tabIndex picks which slot types resetList keeps: 0 keeps slotType 0, 1 keeps slotTypes 1 and
     * 2, and 2 keeps slotType 3. tabActive becomes true once the player enters the tab row; before
     * that, left and right switch screens instead of tabs.
     */
    public int tabIndex = 0;
    public boolean tabActive = false;
    /**
     * Number of units chosen in a sell dialog. Its range is 1 up to the stack size that countStack
     * or countStackInBag returns.
     */
    private int quantity = 0;
    /**
     * Lines of the description ticker, split by DrawUtil.splitText at width 100 or loaded from
     * GameCanvas.loadTaskText. null means no ticker is drawn on the screens that check for it.
     */
    private String[] descLines = null;
    public GameCanvas gameCanvas;
    /**
     * Set at the top of every render by centring uiImages[2], before any screen drawer reads them.
     * Almost everything those drawers place is relative to this origin.
     */
    public int originY = 0;
    public int originX = 0;
    /**
     * Width of the target picker. Its labels sit at 120 ± popupWidth/2 and its highlight bar is
     * two thirds of it wide, so with 150 the popup spans x 45 to 195.
     */
    public int popupWidth = 150;
    /**
     * The current tab's view of inventory.equipment, rebuilt by resetList; it stays null when
     * nothing matches. It is its own array, so it has to be rebuilt after the inventory changes,
     * and the sell and equip paths end with resetList for that reason.
     */
    public Item[] items = null;

    /**
     * Only stores the canvas and the three image sources. Every other field starts at its default,
     * so descLines is null and no description shows until a handler assigns one.
     */
    public EquipPanel(GameCanvas gameCanvas, Image[] panelImages, Image[] uiImages, Image iconSheet) {
        this.gameCanvas = gameCanvas;
        this.cursorRow = 0;
        this.pageStart = 0;
        this.cursorIndex = 0;
        this.panelImages = panelImages;
        this.iconSheet = iconSheet;
        this.uiImages = uiImages;
    }

    /**
     * Draws one stat card: a filled box with a white outer border, a black inner border and a
     * lighter 39-pixel block starting at x + 34. Four base-colour dots then go onto that block at
     * fixed offsets. The offsets assume the 75×16 cards that drawEquipInfo passes in; with w = 75
     * the right-hand dots land at x + 71, inside the block that spans x + 34 to x + 72.
     */
    private static void drawCard(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x99CC); // 主色底
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF); // 白色边框
        g.drawRect(x, y, w, h);
        g.setColor(0); // 黑色内边框
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0x33CCCC); // 中间色块
        g.fillRect(x + 34, y + 3, 39, h - 5);
        g.setColor(0x99CC); // 填入主色底
        g.fillRect(x + 35, y + 4, 1, 1);
        g.fillRect(x + 35, y + 12, 1, 1);
        g.fillRect(x + w - 4, y + 4, 1, 1);
        g.fillRect(x + w - 4, y + 12, 1, 1);
    }

    /**
     * Draws the parts every screen shares: the background, the five-tab header and the gold and
     * points bar. The current screen's contents go last so its popups cover them. render has to
     * run before any screen drawer because it sets originX and originY, which those drawers read.
     */
    public final void render(Graphics g) {
        // Centres the background image. A 200×280 image, for example, gives originX = (240 - 200)
        // / 2 = 20 and originY = (320 - 280) / 2 = 20.
        originY = (320 - uiImages[2].getHeight()) / 2;
        originX = (240 - uiImages[2].getWidth()) / 2;
        g.drawImage(uiImages[2], originX, originY, 0);
        // 装备界面标头
        for (int i = 0; i < 5; i++) {
            // Each tab image holds two states stacked vertically, and the clip shows half its
            // height. Drawing at originY + 16 exposes the upper half; drawing half a height higher
            // exposes the lower half. The current screen's tab takes the upper half and the others
            // the lower.
            g.setClip(originX + 5 + i * uiImages[0].getWidth(), originY + 16, uiImages[0].getWidth(),
                    uiImages[0].getHeight() / 2);
            if (i == screenState) {
                g.drawImage(uiImages[0], originX + 5 + i * uiImages[0].getWidth(), originY + 16, 0);
            } else {
                g.drawImage(uiImages[0], originX + 5 + i * uiImages[0].getWidth(),
                        originY + 16 - uiImages[0].getHeight() / 2, 0);
            }
        }
        // The header loop leaves the clip on the last tab, so it is cleared before the labels are
        // drawn.
        DrawUtil.resetClip(g);
        // uiImages[3] is cut into five label columns, one per screen. The current screen's label
        // is taken from the lower half-row and the others from the upper half-row, the opposite of
        // the tab backgrounds.
        for (int i = 0; i < 5; i++) {
            if (i == screenState) {
                DrawUtil.drawRegion(g, uiImages[3], originX + 5 + i * uiImages[3].getWidth() / 5, originY + 16,
                        i * uiImages[3].getWidth() / 5, uiImages[3].getHeight() / 2, uiImages[3].getWidth() / 5,
                        uiImages[3].getHeight() / 2, Graphics.LEFT | Graphics.TOP);
            } else {
                DrawUtil.drawRegion(g, uiImages[3], originX + 5 + i * uiImages[3].getWidth() / 5, originY + 16, i * uiImages[3].getWidth() / 5,
                        0, uiImages[3].getWidth() / 5, uiImages[3].getHeight() / 2, Graphics.LEFT | Graphics.TOP);
            }
        }
        DrawUtil.resetClip(g);
        // 底部栏
        g.drawImage(panelImages[6], panelX - 5 + 2, panelY - 35 + panelHeight + 60 - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(panelImages[7], panelX - 15 + panelWidth + 20 - 2, panelY - 35 + panelHeight + 60 - 2, Graphics.RIGHT | Graphics.BOTTOM);
        g.drawImage(panelImages[8], panelX - 10 + 5 + panelImages[6].getWidth() + 5, panelY - 35 + panelHeight + 60 - 5, Graphics.LEFT | Graphics.BOTTOM);
        DrawUtil.drawImageText(g, "" + gameCanvas.data.gold, uiImages[9], panelX - panelImages[7].getWidth() + 45,
                panelY - 37 + panelHeight + 50, Graphics.LEFT | Graphics.TOP);
        // Clips a 15×15 window and shifts iconSheet left by 15·12, so only icon column 12 shows,
        // between the gold and points values.
        g.setClip(panelX - panelImages[7].getWidth() + 120, panelY - 37 + panelHeight + 45, 15, 15);
        g.drawImage(iconSheet, panelX - panelImages[7].getWidth() + 120 - 15 * 12,
                panelY - 37 + panelHeight + 45, Graphics.LEFT | Graphics.TOP);
        DrawUtil.drawImageText(g, "" + gameCanvas.data.points, uiImages[9],
                panelX - panelImages[7].getWidth() + 140, panelY - 37 + panelHeight + 50, Graphics.LEFT | Graphics.TOP);
        DrawUtil.resetClip(g);

        // Each case returns straight after its drawer. Nothing follows the switch, so a
        // screenState outside 0–4 draws only the shared frame.
        switch (this.screenState) {
            case 0:
                this.drawEquipInfo(g);
                return;
            case 1:
                this.drawTabBar(g);
                return;
            case 2:
                this.drawItemList(g);
                return;
            case 3:
                this.drawCharacterList(g);
                return;
            case 4:
                this.drawActionMenu(g);
        }
    }

    /**
     * Screen 0 shows the portrait, the HP, spirit, energy and experience bars, the level and the
     * four combat stats of memberIds[characterIndex], then an overlay chosen by menuState. Every
     * value is fetched from gameCanvas.data by member id on each frame, so the screen follows
     * equips and item use without any separate refresh.
     */
    private void drawEquipInfo(Graphics g) {
        DrawUtil.resetClip(g);
        g.setColor(0xFFFFFF);
        g.drawRect(originX + 5, originY + 38, 73, 86);
        g.drawRect(originX + 5, originY + 38, 164, 86);
        g.drawRect(originX + 5, originY + 38, 164, 144);
        // Four stat cards in a 2×2 grid, 79 pixels apart across and 22 pixels apart down. The stat
        // labels and values drawn further down use the same steps so that they land on these
        // cards.
        drawCard(g, originX + 5+5, originY + 38+96, 75, 16);
        drawCard(g, originX + 5+84, originY + 38+96, 75, 16);
        drawCard(g, originX + 5+5, originY + 38+96+22, 75, 16);
        drawCard(g, originX + 5+84, originY + 38+96+22, 75, 16);
        DrawUtil.resetClip(g);
        // The portrait is loaded by member id from /head/<id>.png and anchored at its bottom-right
        // corner, at the edge of the left box.
        g.drawImage(DrawUtil.loadImage("/head/" + gameCanvas.data.memberIds[this.characterIndex] + ".png"),
                originX + 78, originY + 124, Graphics.RIGHT | Graphics.BOTTOM);
        DrawUtil.resetClip(g);
        // uiImages[5] has five columns and column memberId is drawn; member 2, for example, uses
        // source x = width·2/5. Because the multiplication comes first, no rounding happens before
        // the division.
        DrawUtil.drawRegion(g, uiImages[5], originX + 12 + 0, originY + 80,
                uiImages[5].getWidth() * gameCanvas.data.memberIds[this.characterIndex] / 5, 0, uiImages[5].getWidth() / 5,
                uiImages[5].getHeight(), Graphics.HCENTER | Graphics.VCENTER);
        // panelImages[5] is a 2×2 sheet. The upper arrow takes the right column unless
        // characterIndex is 0, and the lower arrow takes the right column only when there is more
        // than one member.
        if (this.characterIndex != 0) {
            DrawUtil.drawRegion(g, panelImages[5], originX + 7 + 0, originY + 40, panelImages[5].getWidth() / 2, 0, panelImages[5].getWidth() / 2,
                    panelImages[5].getHeight() / 2, Graphics.LEFT | Graphics.TOP);
        } else {
            DrawUtil.drawRegion(g, panelImages[5], originX + 7 + 0, originY + 40, 0, 0, panelImages[5].getWidth() / 2, panelImages[5].getHeight() / 2, Graphics.LEFT | Graphics.TOP);
        }
        if (gameCanvas.data.memberIds.length > 1) {
            DrawUtil.drawRegion(g, panelImages[5], originX + 7 + 0, originY + 123, panelImages[5].getWidth() / 2,
                    panelImages[5].getHeight() / 2, panelImages[5].getWidth() / 2, panelImages[5].getHeight() / 2, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            DrawUtil.drawRegion(g, panelImages[5], originX + 7 + 0, originY + 123, 0, panelImages[5].getHeight() / 2,
                    panelImages[5].getWidth() / 2, panelImages[5].getHeight() / 2, Graphics.LEFT | Graphics.BOTTOM);
        }
        // Attribute frame; the level is written right-aligned inside it with the digit font.
        g.drawImage(uiImages[6], panelX + 90 - 5, panelY + 14, 0);    // 属性栏
        DrawUtil.drawImageText(g, "" + gameCanvas.data.getLevel(gameCanvas.data.memberIds[this.characterIndex]), uiImages[9], panelX + 145 - 5, panelY + 24, Graphics.RIGHT | Graphics.TOP);
        DrawUtil.resetClip(g);
        // uiImages[7] is a 4×2 grid of stat labels. This loop shows column i of the top row in a
        // vertical list beside the bars, moving the image left by i quarter-widths under a clip
        // that stays fixed at originX + 80.
        for (int i = 0; i < 4; i++) {
            g.setClip(originX + 80, originY + 38 + 25 + i * uiImages[7].getHeight() / 2 + i * 2,
                    uiImages[7].getWidth() / 4, uiImages[7].getHeight() / 2);
            g.drawImage(uiImages[7], originX + 80 - i * uiImages[7].getWidth() / 4,
                    originY + 38 + 25 + i * uiImages[7].getHeight() / 2 + i * 2, 0);
        }
        // Column i of the bottom row of the same grid is placed on card i: i % 2 picks the card
        // column (+79) and i / 2 the card row (+22). The image is raised by half its height so
        // that the bottom row shows.
        for (int i = 0; i < 4; i++) {
            g.setClip(originX + 15 + i % 2 * 79, originY + 136 + i / 2 * 22,
                    uiImages[7].getWidth() / 4, uiImages[7].getHeight() / 2);
            g.drawImage(uiImages[7], originX + 15 - i * uiImages[7].getWidth() / 4 + i % 2 * 79,
                    originY + 136 - uiImages[7].getHeight() / 2 + i / 2 * 22, 0);
        }
        DrawUtil.resetClip(g);
        // The stat values are right-aligned against the inner edges of the cards. The top row
        // shows attack as min/max, then crit; the second row shows defense, then dodge.
        DrawUtil.drawImageText(g, "" + gameCanvas.data.getAttackMin(gameCanvas.data.memberIds[this.characterIndex]) + "/" + gameCanvas.data.getAttackMax(gameCanvas.data.memberIds[this.characterIndex]), uiImages[9],
                originX + 79, originY + 139, Graphics.RIGHT | Graphics.TOP);
        DrawUtil.drawImageText(g, "" + gameCanvas.data.getCrit(gameCanvas.data.memberIds[this.characterIndex]), uiImages[9],
                originX + 157, originY + 139, Graphics.RIGHT | Graphics.TOP);
        DrawUtil.drawImageText(g, "" + gameCanvas.data.getDefense(gameCanvas.data.memberIds[this.characterIndex]), uiImages[9],
                originX + 79, originY + 139 + 22, Graphics.RIGHT | Graphics.TOP);
        DrawUtil.drawImageText(g, "" + gameCanvas.data.getDodge(gameCanvas.data.memberIds[this.characterIndex]), uiImages[9],
                originX + 157, originY + 139 + 22, Graphics.RIGHT | Graphics.TOP);
        DrawUtil.resetClip(g);
        // Each bar uses uiImages[8], five strips stacked vertically. Strip 4 is first drawn across
        // the full width as the empty track. The clip is then narrowed to width·value/max and the
        // value's own strip drawn over it. With a 60-pixel bar and HP 30 of 120 the clip is
        // 60·30/120 = 15 pixels; multiplying before dividing keeps small ratios from rounding to
        // 0.
        g.setClip(originX + 106, originY + 63, uiImages[8].getWidth(), uiImages[8].getHeight() / 5);
        g.drawImage(uiImages[8], originX + 106, originY + 63 - ((uiImages[8].getHeight() / 5) * 4), 0);
        g.setClip(originX + 106, originY + 63, uiImages[8].getWidth()
                * gameCanvas.data.getHp(gameCanvas.data.memberIds[this.characterIndex]) / gameCanvas.data.getMaxHp(gameCanvas.data.memberIds[this.characterIndex]), uiImages[8].getHeight() / 5);
        // Strip 0 holds the HP fill; the spirit, energy and experience bars below use strips 1, 2
        // and 3.
        g.drawImage(uiImages[8], originX + 106, originY + 63, 0);
        // The current value is right-aligned and the maximum left-aligned at the same x, so the
        // two meet at the slash.
        DrawUtil.drawImageText(g, "" + gameCanvas.data.getHp(gameCanvas.data.memberIds[this.characterIndex]) + "/",
                uiImages[9], originX + 108 + 30, originY + 65, Graphics.RIGHT | Graphics.TOP);
        DrawUtil.drawImageText(g, "" + gameCanvas.data.getMaxHp(gameCanvas.data.memberIds[this.characterIndex]), uiImages[9],
                originX + 108 + 30, originY + 65, Graphics.LEFT | Graphics.TOP);
        g.setClip(originX + 106, originY + 63 + 16, uiImages[8].getWidth(), uiImages[8].getHeight() / 5);
        g.drawImage(uiImages[8], originX + 106, originY + 63 + 16
                - ((uiImages[8].getHeight() / 5) * 4), 0);
        g.setClip(originX + 106, originY + 63 + 16, uiImages[8].getWidth()
                * gameCanvas.data.getSpirit(gameCanvas.data.memberIds[this.characterIndex]) / gameCanvas.data.getMaxSpirit(gameCanvas.data.memberIds[this.characterIndex]), uiImages[8].getHeight() / 5);
        g.drawImage(uiImages[8], originX + 106, originY + 63 + 16 - uiImages[8].getHeight() / 5, 0);
        DrawUtil.drawImageText(g, "" + gameCanvas.data.getSpirit(gameCanvas.data.memberIds[this.characterIndex]) + "/",
                uiImages[9], originX + 108 + 30, originY + 65 + 16, Graphics.RIGHT | Graphics.TOP);
        DrawUtil.drawImageText(g, "" + gameCanvas.data.getMaxSpirit(gameCanvas.data.memberIds[this.characterIndex]), uiImages[9],
                originX + 108 + 30, originY + 65 + 16, Graphics.LEFT | Graphics.TOP);
        g.setClip(originX + 106, originY + 63 + 16 + 16, uiImages[8].getWidth(), uiImages[8].getHeight() / 5);
        g.drawImage(uiImages[8], originX + 106, originY + 63 + 16 + 16
                - ((uiImages[8].getHeight() / 5) * 4), 0);
        // Energy is measured against a fixed 100 here, both for the fill width and for the printed
        // maximum.
        g.setClip(originX + 106, originY + 63 + 16 + 16, uiImages[8].getWidth()
                * gameCanvas.data.getEnergy(gameCanvas.data.memberIds[this.characterIndex]) / 100, uiImages[8].getHeight() / 5);
        g.drawImage(uiImages[8], originX + 106, originY + 63 + 16 + 16 - 2 * uiImages[8].getHeight() / 5, 0);
        DrawUtil.drawImageText(g, "" + gameCanvas.data.getEnergy(gameCanvas.data.memberIds[this.characterIndex]) + "/",
                uiImages[9], originX + 108 + 30, originY + 65 + 16 + 16, Graphics.RIGHT | Graphics.TOP);
        DrawUtil.drawImageText(g, "100", uiImages[9],
                originX + 108 + 30, originY + 65 + 16 + 16, Graphics.LEFT | Graphics.TOP);
        g.setClip(originX + 106, originY + 63 + 16 + 16 + 16, uiImages[8].getWidth(), uiImages[8].getHeight() / 5);
        g.drawImage(uiImages[8], originX + 106, originY + 63 + 16 + 16 + 16
                - ((uiImages[8].getHeight() / 5) * 4), 0);
        // The experience fill is exp / getNextExp of the bar width. getNextExp must be non-zero for
        // this to draw.
        g.setClip(originX + 106, originY + 63 + 16 + 16 + 16, uiImages[8].getWidth()
                * gameCanvas.data.getExp(gameCanvas.data.memberIds[this.characterIndex]) / gameCanvas.data.getNextExp(gameCanvas.data.memberIds[this.characterIndex]), uiImages[8].getHeight() / 5);
        g.drawImage(uiImages[8], originX + 106, originY + 63 + 16 + 16 + 16
                - 3 * uiImages[8].getHeight() / 5, 0);
        DrawUtil.drawImageText(g, "" + gameCanvas.data.getExp(gameCanvas.data.memberIds[this.characterIndex]) + "/",
                uiImages[9], originX + 108 + 30, originY + 65 + 16 + 16 + 16, Graphics.RIGHT | Graphics.TOP);
        DrawUtil.drawImageText(g, "" + gameCanvas.data.getNextExp(gameCanvas.data.memberIds[this.characterIndex]), uiImages[9],
                originX + 108 + 30, originY + 65 + 16 + 16 + 16, Graphics.LEFT | Graphics.TOP);
        // Overlays for the screen-0 modes. menuState 0 draws none, so the stats screen alone shows
        // while browsing members.
        switch (this.menuState) {
            case 1:
                this.drawOptionList(g, mainMenuLabels.length, this.menuCursor, mainMenuLabels);
                return;
            case 2:
                // Equipment-change overlay: a panel covering the body of the screen, the member's
                // name strip from uiImages[10] (five rows, row memberId) and bobbing arrows when
                // there is another member to switch to.
                DrawUtil.drawBox(g, panelX - 1, panelY - 20, panelWidth + 1, panelHeight + 1 + 20,
                        226217, 226217, 226217, 0);
                DrawUtil.drawRegion(g, uiImages[10], 120, panelY - 10, 0,
                        uiImages[10].getHeight() * gameCanvas.data.memberIds[this.characterIndex] / 5, uiImages[10].getWidth(),
                        uiImages[10].getHeight() / 5, Graphics.HCENTER | Graphics.TOP);
                if (gameCanvas.data.memberIds.length > 1) {
                    this.bobTick++;
                    if (this.bobTick > 10) {
                        this.bobTick = 0;
                    }
                    DrawUtil.drawRegion(g, panelImages[9], (240 - uiImages[10].getWidth()) / 2 - 2 - this.bobTick, panelY - 5,
                            0, 0, panelImages[9].getWidth() / 2, panelImages[9].getHeight(), Graphics.RIGHT | Graphics.TOP);
                    DrawUtil.drawRegion(g, panelImages[9], (240 + uiImages[10].getWidth()) / 2 + 2 + this.bobTick, panelY - 5,
                            panelImages[9].getWidth() / 2, 0, panelImages[9].getWidth() / 2, panelImages[9].getHeight(), Graphics.LEFT | Graphics.TOP);
                }
                // Empty frames for the four slots. drawIconRowAlt redraws each one with its item
                // and highlights row i when cursorIndex equals i, which on this overlay is the
                // selected slot.
                for (int i = 0; i < 4; i++) {
                    DrawUtil.drawBox(g, listX + 25, this.listY + i * this.rowHeight, 20, 20,1125445,3756386,44541,0);
                    DrawUtil.drawBox(g, listX + 25 + 16 + 4 + 2, this.listY + i * this.rowHeight, 79, 20,1125445,3756386,44541,0);
                }

                // Slot row i reads gameCanvas.data.equipped[getEquipRow(memberId)][i]. Whatever
                // the itemId or special value, slot 0 takes icon column getJob(memberId), since i
                // is 0, and slots 1–3 take column i + 2. The name is drawn even when itemId is -1.
                for (int i = 0; i < 4; i++) {
                    if (gameCanvas.data.equipped != null) {
                        if (i == 0) {
                            if (gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][i].itemId != -1) {
                                if (gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][i].special != 1) {
                                    drawIconRowAlt(g, listX + 25, this.listY + i * this.rowHeight, i,
                                            gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][i].name, this.iconSheet, i + gameCanvas.data.getJob(gameCanvas.data.memberIds[this.characterIndex]),
                                            null);
                                } else {
                                    drawIconRowAlt(g, listX + 25, this.listY + i * this.rowHeight, i,
                                            gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][i].name, this.iconSheet, i + gameCanvas.data.getJob(gameCanvas.data.memberIds[this.characterIndex]),
                                            null);
                                }
                            } else {
                                drawIconRowAlt(g, listX + 25, this.listY + i * this.rowHeight, i,
                                        gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][i].name, this.iconSheet, i + gameCanvas.data.getJob(gameCanvas.data.memberIds[this.characterIndex]),
                                        null);
                            }
                        } else if (gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][i].itemId != -1 && gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][i].special == 1) {
                            drawIconRowAlt(g, listX + 25, this.listY + i * this.rowHeight, i,
                                    gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][i].name, this.iconSheet, i + 2,
                                    null);
                        } else {
                            drawIconRowAlt(g, listX + 25, this.listY + i * this.rowHeight, i,
                                    gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][i].name, this.iconSheet, i + 2,
                                    null);
                        }
                    }
                }

                // The description ticker is drawn only while a slot is being chosen (subMode 0).
                // The top line is descLines[textIndex]; the next line, wrapping to entry 0 after
                // the last, sits 20 pixels below. Both lines move up with textOffset inside a
                // 20-pixel clip.
                int tickerY = this.textY;
                g.setColor(11906737);
                g.drawImage(uiImages[11], originX + 8, originY + 153, 0);
                if (this.subMode == 0 && this.descLines != null) {
                    g.setClip(panelX, tickerY, panelWidth, 20);
                    g.setColor(16777215);
                    g.drawString(this.descLines[this.textIndex], 240 / 2, tickerY + this.textOffset, Graphics.HCENTER | Graphics.TOP);
                    if (this.textIndex < this.descLines.length - 1) {
                        g.drawString(this.descLines[this.textIndex + 1], 240 / 2, tickerY + 20 + this.textOffset, Graphics.HCENTER | Graphics.TOP);
                    } else if (this.textIndex == this.descLines.length - 1) {
                        g.drawString(this.descLines[0], 240 / 2, tickerY + 20 + this.textOffset, Graphics.HCENTER | Graphics.TOP);
                    }
                    // After about 20 still frames, textOffset falls by one per frame. Once it
                    // passes -20, the next line becomes the top line at offset 0 and the pause
                    // starts again. Three lines therefore cycle 0, 1, 2, 0 and so on.
                    this.animTimer++;
                    if (this.animTimer > 20) {
                        this.textOffset--;
                        if (this.textOffset < -20) {
                            this.textIndex++;
                            this.animTimer = 0;
                            this.textOffset = 0;
                            if (this.textIndex > this.descLines.length - 1) {
                                this.textIndex = 0;
                            }
                        }
                    }
                }

                // Candidate popup for subMode 1. The list comes from candidates and candidateIds,
                // which loadCandidates filled when the slot was confirmed.
                if (this.subMode == 1) {
                    try {
                        // Shows min(4, candidates.length) candidates plus the unequip row. With 6
                        // candidates that is 5 rows, a box height of 5·25 + 15 = 140, a frame top
                        // at 160 - 70 = 90 and the first row at 95.
                        int visibleRows = 0;
                        if (gameCanvas.data.candidateIds != null) {
                            visibleRows = gameCanvas.data.candidates.length > 4 ? 4 : gameCanvas.data.candidates.length;
                        }
                        // 第一行为“卸下”
                        ++visibleRows;
                        DrawUtil.resetClip(g);
                        int boxHeight = visibleRows * 25;
                        boxHeight += 15;
                        int listTop = 160 - boxHeight / 2 + 5;
                        DrawUtil.drawFrame(g, panelImages, 226217, 45, 160 - boxHeight / 2, 150, boxHeight);
                        // The highlight bar moves in 25-pixel steps with cursorRow, the same step
                        // the row text uses.
                        DrawUtil.drawBox(g, 75, listTop + 25 * this.cursorRow, 90, 25, 226217, 544115, 544115, 544115);
                        for (int row = 0; row < visibleRows; ++row) {
                            if (row == 0) {
                                if (this.cursorRow != row) {
                                    g.setColor(0);
                                    g.drawString("卸下", 240 / 2, listTop + 25 * row + 5, Graphics.HCENTER | Graphics.TOP);
                                } else {
                                    DrawUtil.drawOutlinedText(g, "卸下", 120, listTop + 25 * row + 5, 7546642, 16777215, Graphics.HCENTER | Graphics.TOP);
                                }
                            } else {
                                // Row r > 0 shows candidates[r - 1 + pageStart]; the -1 skips the
                                // unequip row. The special flag does not change how a candidate
                                // name is drawn.
                                if (gameCanvas.data.candidates[row - 1 + pageStart].special != 1) {
                                    if (this.cursorRow != row) {
                                        g.setColor(0);
                                        g.drawString(gameCanvas.data.candidates[row - 1 + pageStart].name, 240 / 2, listTop + 25 * row + 5, Graphics.HCENTER | Graphics.TOP);
                                    } else {
                                        DrawUtil.drawOutlinedText(g, gameCanvas.data.candidates[row - 1 + pageStart].name, 120, listTop + 25 * row + 5, 7546642, 16777215, Graphics.HCENTER | Graphics.TOP);
                                    }
                                } else if (this.cursorRow != row) {
                                    g.setColor(0);
                                    g.drawString(gameCanvas.data.candidates[row - 1 + pageStart].name, 240 / 2, listTop + 25 * row + 5, Graphics.HCENTER | Graphics.TOP);
                                } else {
                                    DrawUtil.drawOutlinedText(g, gameCanvas.data.candidates[row - 1 + pageStart].name, 120, listTop + 25 * row + 5, 7546642, 16777215, Graphics.HCENTER | Graphics.TOP);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while the list is drawn is logged and the rest of the
                        // popup is skipped for that frame, so it does not propagate out of render.
                        DrawUtil.log("展开装备出错" + e);
                    }
                } else if (this.subMode == 2) {
                    try {
                        if (gameCanvas.data.candidateIds != null) {
                            // Each delta is the stat the member would have with the candidate
                            // (candidateIds[row][0], candidateIds[row][1]) in slot cursorIndex,
                            // minus the current stat. row is cursorRow + pageStart - 1 because row
                            // 0 is the unequip row. A previewDefense of 18 against a current 12,
                            // for example, shows +6.
                            int attackMinDelta = gameCanvas.data.previewAttackMin(gameCanvas.data.memberIds[this.characterIndex], this.cursorIndex, gameCanvas.data.candidateIds[this.cursorRow + this.pageStart - 1][0],
                                    gameCanvas.data.candidateIds[this.cursorRow + this.pageStart - 1][1]) - gameCanvas.data.getAttackMin(gameCanvas.data.memberIds[this.characterIndex]);
                            int attackMaxDelta = gameCanvas.data.previewAttackMax(gameCanvas.data.memberIds[this.characterIndex], this.cursorIndex, gameCanvas.data.candidateIds[this.cursorRow + this.pageStart - 1][0],
                                    gameCanvas.data.candidateIds[this.cursorRow + this.pageStart - 1][1]) - gameCanvas.data.getAttackMax(gameCanvas.data.memberIds[this.characterIndex]);
                            int hpDelta = gameCanvas.data.previewMaxHp(gameCanvas.data.memberIds[this.characterIndex], this.cursorIndex, gameCanvas.data.candidateIds[this.cursorRow + this.pageStart - 1][0],
                                    gameCanvas.data.candidateIds[this.cursorRow + this.pageStart - 1][1]) - gameCanvas.data.getMaxHp(gameCanvas.data.memberIds[this.characterIndex]);
                            int spiritDelta = gameCanvas.data.previewMaxSpirit(gameCanvas.data.memberIds[this.characterIndex], this.cursorIndex, gameCanvas.data.candidateIds[this.cursorRow + this.pageStart - 1][0],
                                    gameCanvas.data.candidateIds[this.cursorRow + this.pageStart - 1][1]) - gameCanvas.data.getMaxSpirit(gameCanvas.data.memberIds[this.characterIndex]);
                            int defenseDelta = gameCanvas.data.previewDefense(gameCanvas.data.memberIds[this.characterIndex], this.cursorIndex, gameCanvas.data.candidateIds[this.cursorRow + this.pageStart - 1][0],
                                    gameCanvas.data.candidateIds[this.cursorRow + this.pageStart - 1][1]) - gameCanvas.data.getDefense(gameCanvas.data.memberIds[this.characterIndex]);
                            int critDelta = gameCanvas.data.previewCrit(gameCanvas.data.memberIds[this.characterIndex], this.cursorIndex, gameCanvas.data.candidateIds[this.cursorRow + this.pageStart - 1][0],
                                    gameCanvas.data.candidateIds[this.cursorRow + this.pageStart - 1][1]) - gameCanvas.data.getCrit(gameCanvas.data.memberIds[this.characterIndex]);
                            int dodgeDelta = gameCanvas.data.previewDodge(gameCanvas.data.memberIds[this.characterIndex], this.cursorIndex, gameCanvas.data.candidateIds[this.cursorRow + this.pageStart - 1][0],
                                    gameCanvas.data.candidateIds[this.cursorRow + this.pageStart - 1][1]) - gameCanvas.data.getDodge(gameCanvas.data.memberIds[this.characterIndex]);
                            // Passed as signed text, and without switching arrows, since left and
                            // right are not handled during a comparison.
                            this.drawAttributeList(g, gameCanvas.data.memberIds[this.characterIndex], false,
                                    formatSigned(attackMinDelta) + "/"
                                            + formatSigned(attackMaxDelta), formatSigned(hpDelta),
                                    formatSigned(spiritDelta),
                                    formatSigned(defenseDelta),
                                    formatSigned(critDelta),
                                    formatSigned(dodgeDelta));
                        }
                    } catch (Exception e) {
                        DrawUtil.log("装备属性变化出错" + e);
                    }
                }
                return;
            // Skill view. It uses the same panel and arrows as equipment change, but lists the
            // member's skills with paging and a ticker that advances in every sub-step.
            case 3:
                try {
                    // skills is indexed by member id rather than by characterIndex. At most four
                    // rows show, starting at pageStart.
                    int skillCount = gameCanvas.data.skills[gameCanvas.data.memberIds[this.characterIndex]].length;
                    int visibleRows = skillCount > 4 ? 4 : skillCount;
                    DrawUtil.drawBox(g, panelX - 1, panelY - 20, panelWidth + 1, panelHeight + 1 + 20,
                            226217, 226217, 226217, 0);
                    DrawUtil.drawRegion(g, uiImages[10], 120, panelY - 10, 0,
                            uiImages[10].getHeight() * gameCanvas.data.memberIds[this.characterIndex] / 5, uiImages[10].getWidth(),
                            uiImages[10].getHeight() / 5, Graphics.HCENTER | Graphics.TOP);
                    if (gameCanvas.data.memberIds.length > 1) {
                        this.bobTick++;
                        if (this.bobTick > 10) {
                            this.bobTick = 0;
                        }
                        DrawUtil.drawRegion(g, panelImages[9], (240 - uiImages[10].getWidth()) / 2 - 2 - this.bobTick, panelY - 5, 0,
                                0, panelImages[9].getWidth() / 2, panelImages[9].getHeight(), Graphics.RIGHT | Graphics.TOP);
                        DrawUtil.drawRegion(g, panelImages[9], (240 + uiImages[10].getWidth()) / 2 + 2 + this.bobTick, panelY - 5,
                                panelImages[9].getWidth() / 2, 0, panelImages[9].getWidth() / 2, panelImages[9].getHeight(), Graphics.LEFT | Graphics.TOP);
                    }
                    for (int i = 0; i < 4; i++) {
                        DrawUtil.drawBox(g, listX + 25, this.listY + i * this.rowHeight, 20, 20,1125445,3756386,44541,0);
                        DrawUtil.drawBox(g, listX + 25 + 16 + 4 + 2, this.listY + i * this.rowHeight, 79, 20,1125445,3756386,44541,0);
                    }

                    // Skills of kind 1 share icon column 10; every other skill takes column
                    // iconIndex + 7 of iconSheet.
                    for (int i = 0; i < visibleRows; i++) {
                        if (gameCanvas.data.skills[gameCanvas.data.memberIds[this.characterIndex]][i + pageStart].kind == 1) {
                            drawIconRowAlt(g, listX + 25, this.listY + i * this.rowHeight, i,
                                    gameCanvas.data.skills[gameCanvas.data.memberIds[this.characterIndex]][i + pageStart].name, this.iconSheet, 10,
                                    null);
                        } else {
                            drawIconRowAlt(g, listX + 25, this.listY + i * this.rowHeight, i,
                                    gameCanvas.data.skills[gameCanvas.data.memberIds[this.characterIndex]][i + pageStart].name, this.iconSheet, gameCanvas.data.skills[gameCanvas.data.memberIds[this.characterIndex]][i + pageStart].iconIndex + 7,
                                    null);
                        }
                    }
                    // Same ticker as in equipment change, but it advances whenever descLines is
                    // set, since the skill view has no sub-steps.
                    tickerY = this.textY;
                    {
                        g.setColor(11906737);
                        g.drawImage(uiImages[11], originX + 8, originY + 153, 0);
                        if (this.descLines != null) {
                            g.setClip(panelX, tickerY, panelWidth, 20);
                            g.setColor(0xFFFFFF);
                            g.drawString(this.descLines[this.textIndex], 240 / 2, tickerY + this.textOffset, Graphics.HCENTER | Graphics.TOP);
                            if (this.textIndex < this.descLines.length - 1) {
                                g.drawString(this.descLines[this.textIndex + 1], 240 / 2, tickerY + 20 + this.textOffset, Graphics.HCENTER | Graphics.TOP);
                            } else if (this.textIndex == this.descLines.length - 1) {
                                g.drawString(this.descLines[0], 240 / 2, tickerY + 20 + this.textOffset, Graphics.HCENTER | Graphics.TOP);
                            }
                            this.animTimer++;
                            if (this.animTimer > 20) {
                                this.textOffset--;
                                if (this.textOffset < -20) {
                                    ++this.textIndex;
                                    this.animTimer = 0;
                                    this.textOffset = 0;
                                    if (this.textIndex > this.descLines.length - 1) {
                                        this.textIndex = 0;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Exceptions from the skill lookups are logged, and the rest of the overlay is
                    // skipped for the frame.
                    DrawUtil.log("查看技能出错" + e);
                }
                return;
            case 4:
                // Full attribute panel: the current totals as plain text, with the bobbing arrows
                // since left and right switch members in this mode.
                this.drawAttributeList(g, gameCanvas.data.memberIds[this.characterIndex], true,
                        "" + gameCanvas.data.getAttackMin(gameCanvas.data.memberIds[this.characterIndex]) + "/" + gameCanvas.data.getAttackMax(gameCanvas.data.memberIds[this.characterIndex]), "" + gameCanvas.data.getMaxHp(gameCanvas.data.memberIds[this.characterIndex]),
                        "" + gameCanvas.data.getMaxSpirit(gameCanvas.data.memberIds[this.characterIndex]), "" + gameCanvas.data.getDefense(gameCanvas.data.memberIds[this.characterIndex]), "" + gameCanvas.data.getCrit(gameCanvas.data.memberIds[this.characterIndex]), "" + gameCanvas.data.getDodge(gameCanvas.data.memberIds[this.characterIndex]));

        }

    }

    /**
     * Adds a plus sign to zero and positive values so that stat changes always show a sign: 5
     * gives "+5", 0 gives "+0" and -3 stays "-3".
     */
    private static String formatSigned(int value) {
        String text;
        if (value >= 0) {
            text = "+" + value;
        } else {
            text = "" + value;
        }

        return text;
    }

    /**
     * Draws a centred 120-pixel-wide panel holding the member's name strip, six label and value
     * rows in the order of the parameters (attack, hp, spirit, defense, crit, dodge) and two
     * button labels in the bottom corners. The values arrive as strings, so callers can pass
     * either totals or signed differences.
     */
    private void drawAttributeList(Graphics g, int memberId, boolean showArrows, String attack, String hp, String spirit, String defense, String crit, String dodge) {
        // Uses the width of one CJK glyph as the row height. With a 12-pixel glyph, lineHeight is
        // 15, boxHeight is 15·7 + 35 = 140, titleY is 160 - 70 + 5 = 95 and buttonY is 160 + 70 -
        // 3 = 227.
        int lineHeight = GameCanvas.font.stringWidth("笑") + 3;

        int boxHeight = lineHeight * 7 + 35;
        int titleY = 160 - boxHeight / 2 + 5;
        int arrowY = titleY + 5;
        int buttonY = 160 + boxHeight / 2 - 3;
        DrawUtil.resetClip(g);
        DrawUtil.drawFrame(g, panelImages, 226217, 60, 160 - boxHeight / 2, 120, boxHeight);
        DrawUtil.drawRegion(g, uiImages[10], 120, titleY, 0, uiImages[10].getHeight() * memberId / 5,
                uiImages[10].getWidth(), uiImages[10].getHeight() / 5, Graphics.HCENTER | Graphics.TOP);
        // Only the attribute mode asks for arrows. Each call advances bobTick, so the arrows bob
        // while the panel stays open.
        if (showArrows) {
            this.bobTick++;
            if (this.bobTick > 10) {
                this.bobTick = 0;
            }
            DrawUtil.drawRegion(g, panelImages[9], (240 - uiImages[10].getWidth())
                    / 2 - 2 - this.bobTick, arrowY, 0, 0,
                    panelImages[9].getWidth() / 2, panelImages[9].getHeight(), Graphics.RIGHT | Graphics.TOP);
            DrawUtil.drawRegion(g, panelImages[9], (240 + uiImages[10].getWidth())
                            / 2 + 2 + this.bobTick, arrowY,
                    panelImages[9].getWidth() / 2, 0, panelImages[9].getWidth() / 2,
                    panelImages[9].getHeight(), Graphics.LEFT | Graphics.TOP);
        }
        // Labels start at titleY + 21 and values at titleY + 27, both stepping by lineHeight. The
        // values are right-aligned at x = 170 in the digit image font.
        DrawUtil.drawOutlinedText(g, "\u653b\u51fb", 70, titleY + 18 + 3 + lineHeight * 0, 7546642, 16777215, Graphics.LEFT | Graphics.TOP);
        DrawUtil.drawImageText(g, attack, uiImages[9], 170, titleY + 18 + 9 + lineHeight * 0, Graphics.RIGHT | Graphics.TOP);
        DrawUtil.drawOutlinedText(g, "\u751f\u547d", 70, titleY + 18 + 3 + lineHeight, 7546642, 16777215, Graphics.LEFT | Graphics.TOP);
        DrawUtil.drawImageText(g, hp, uiImages[9], 170, titleY + 18 + 9 + lineHeight, Graphics.RIGHT | Graphics.TOP);
        DrawUtil.drawOutlinedText(g, "\u9738\u6c14", 70, titleY + 18 + 3 + lineHeight * 2, 7546642, 16777215, Graphics.LEFT | Graphics.TOP);
        DrawUtil.drawImageText(g, spirit, uiImages[9], 170, titleY + 18 + 9 + lineHeight * 2, Graphics.RIGHT | Graphics.TOP);
        DrawUtil.drawOutlinedText(g, "\u9632\u5fa1", 70, titleY + 18 + 3 + lineHeight * 3, 7546642, 16777215, Graphics.LEFT | Graphics.TOP);
        DrawUtil.drawImageText(g, defense, uiImages[9], 170, titleY + 18 + 9 + lineHeight * 3, Graphics.RIGHT | Graphics.TOP);
        DrawUtil.drawOutlinedText(g, "\u66b4\u51fb", 70, titleY + 18 + 3 + lineHeight * 4, 7546642, 16777215, Graphics.LEFT | Graphics.TOP);
        DrawUtil.drawImageText(g, crit, uiImages[9], 170, titleY + 18 + 9 + lineHeight * 4, Graphics.RIGHT | Graphics.TOP);
        DrawUtil.drawOutlinedText(g, "\u95ea\u907f", 70, titleY + 18 + 3 + lineHeight * 5, 7546642, 16777215, Graphics.LEFT | Graphics.TOP);
        DrawUtil.drawImageText(g, dodge, uiImages[9], 170, titleY + 18 + 9 + lineHeight * 5, Graphics.RIGHT | Graphics.TOP);
        // The two button labels are anchored by their bottom edge at buttonY, 3 pixels above the
        // panel's lower border.
        DrawUtil.drawOutlinedText(g, "\u786e\u5b9a", 70, buttonY, 16242696, 7546642, Graphics.LEFT | Graphics.BOTTOM);
        DrawUtil.drawOutlinedText(g, "\u53d6\u6d88", 170, buttonY, 16242696, 7546642, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Screen 1 draws three tab buttons, the current tab's items, four rows at a time, and a
     * description ticker. By subState it then adds the option menu, the sell dialog, the target
     * picker or the equip result popup.
     */
    private void drawTabBar(Graphics g) {
        // 标签
        g.setColor(0xFFFFFF);
        g.drawRect(originX + 5, originY + 38, 164, 25);
        g.drawRect(originX + 5, originY + 38, 164, 117);
        g.drawRect(originX + 5, originY + 38, 164, 147);
        // A tab button shows its selected half only when tabActive is true and it is the current
        // tab. Before the tab row is entered, all three look unselected.
        for (int i = 0; i < 3; i++) {
            g.setClip(originX + 21 + i * 50,
                    originY + 41, uiImages[0].getWidth(),
                    uiImages[0].getHeight() / 2);
            if (i == tabIndex && tabActive) {
                g.drawImage(uiImages[0], originX + 21 + i * 50, originY + 41, 0);
            } else {
                g.drawImage(uiImages[0], originX + 21 + i * 50,
                        originY + 41 - uiImages[0].getHeight() / 2, 0);
            }
        }
        // uiImages[12] holds three tab labels across and two states down. Shifting the image left
        // by i thirds picks label i, and raising it by half its height picks the selected state.
        for (int i = 0; i < 3; i++) {
            g.setClip(originX + 22 + i * 50,
                    originY + 45, uiImages[12].getWidth() / 3,
                    uiImages[12].getHeight() / 2);
            if (i == tabIndex && tabActive) {// 页签
                g.drawImage(uiImages[12], originX + 22 + i * 50
                                - i * uiImages[12].getWidth() / 3, originY + 45
                                - uiImages[12].getHeight() / 2, 0);
            } else {
                g.drawImage(uiImages[12], originX + 22 + i * 50
                        - i * uiImages[12].getWidth() / 3, originY + 45, 0);
            }
        }
        DrawUtil.resetClip(g);
        g.drawImage(uiImages[11], originX + 8, originY + 158, 0);
        // Empty frames for four rows at listY + 18 + 22·i: the icon box, a name box at +22 and a
        // count box at +103.
        for (int i = 0; i < 4; i++) {
            // 图标与名字底框
            DrawUtil.drawBox(g, listX, listY + i * rowHeight + 18, 20, 20, 1125445, 3756386, 44541,0);
            DrawUtil.drawBox(g, listX + 16 + 4 + 2, listY + i * rowHeight + 18, 79, 20, 1125445, 3756386, 44541,0);
            // 数量底框
            DrawUtil.drawBox(g, listX + 16 + 4 + 2 + 75 + 4 + 2, listY + i * rowHeight + 18, 38, 20, 1125445, 3756386, 44541,0);
        }
        int textY = this.textY;
        // With more than four items, four rows are drawn starting at pageStart; otherwise every
        // item is drawn. In that second case pageStart is 0, because the handlers only raise it
        // when items.length > 4.
        if (this.items != null) {
            if (this.items.length > 4) {
                for (int i = 0; i < 4; i++) {
                    // Grade 0 items use drawIconRowAlt, with white or black text, and other grades
                    // use drawIconRow, with red text. The icon column is slotType + jobType, and
                    // the value column shows the item's count.
                    if (this.items[this.pageStart+ i].grade == 0) {
                        drawIconRowAlt(g, listX, listY + i * this.rowHeight + 18, i, this.items[this.pageStart + i].name,
                                this.iconSheet, this.items[this.pageStart + i].slotType+this.items[this.pageStart + i].jobType, ""
                                        + this.items[this.pageStart + i].count);
                    } else {
                        drawIconRow(g, listX, listY + i * this.rowHeight + 18, i, this.items[this.pageStart + i].name,
                                this.iconSheet, this.items[this.pageStart + i].slotType+this.items[this.pageStart + i].jobType, ""
                                        + this.items[this.pageStart + i].count);
                    }
                }
            } else {
                for (int i = 0; i < this.items.length; i++) {
                    if (this.items[this.pageStart + i].grade == 0) {
                        drawIconRowAlt(g, listX, listY + i * this.rowHeight + 18, i, this.items[this.pageStart + i].name,
                                this.iconSheet, this.items[this.pageStart + i].slotType+this.items[this.pageStart + i].jobType, ""
                                        + this.items[this.pageStart + i].count);
                    } else {
                        drawIconRow(g, listX, listY + i * this.rowHeight + 18, i, this.items[this.pageStart + i].name,
                                this.iconSheet, this.items[this.pageStart + i].slotType+this.items[this.pageStart + i].jobType, ""
                                        + this.items[this.pageStart + i].count);
                    }
                }
            }
            // The up arrow appears only when the list is scrolled; the down arrow is always drawn.
            if (this.pageStart > 0) {
                DrawUtil.drawRegion(g, panelImages[5], originX + 159, originY + 65,
                        panelImages[5].getWidth() / 2, 0, panelImages[5].getWidth() / 2, panelImages[5].getHeight() / 2, Graphics.LEFT | Graphics.TOP);
            }
            DrawUtil.drawRegion(g, panelImages[5], originX + 159, originY + 154, panelImages[5].getWidth() / 2,
                    panelImages[5].getHeight() / 2, panelImages[5].getWidth() / 2, panelImages[5].getHeight() / 2, Graphics.LEFT | Graphics.BOTTOM);
            // The ticker on this screen sits 4 pixels below textY. It only draws when the tab has
            // items.
            g.setClip(panelX, textY + 4, panelWidth, 20);
            g.setColor(16777215);
            g.drawString(this.descLines[this.textIndex], 240 / 2, textY
                    + this.textOffset + 4, Graphics.HCENTER | Graphics.TOP);
            // 在绘制文本时考虑效果区域的Y坐标调整
            if (this.textIndex < this.descLines.length - 1) {
                g.drawString(this.descLines[this.textIndex + 1], 240 / 2,
                        textY + 20 + this.textOffset + 4, Graphics.HCENTER | Graphics.TOP);
            } else if (this.textIndex == this.descLines.length - 1) {
                g.drawString(this.descLines[0], 240 / 2, textY + 20
                        + this.textOffset + 4, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // Advances only in subState 0 and only while the equipment bag exists, so the ticker
        // freezes while a popup is open.
        if (this.subState == 0) {
            if (gameCanvas.data.inventory.equipment != null) {
                this.animTimer++;
                if (this.animTimer > 20) {
                    this.textOffset--;
                    if (this.textOffset < -20) {
                        ++this.textIndex;
                        this.animTimer = 0;
                        this.textOffset = 0;
                        if (this.textIndex > this.descLines.length - 1) {
                            this.textIndex = 0;
                        }
                    }
                }
            }
        }
        DrawUtil.resetClip(g);
        // Drawing order sets the layering: the option menu stays visible beneath the target picker
        // in subStates 2 and 4, and the result popup in subState 4 covers both.
        if (this.subState == 1 || this.subState == 2 || this.subState == 4) {
            this.drawOptionList(g, itemMenuLabels.length, this.menuCursor, itemMenuLabels);
        }
        if (this.subState == 3) {
            this.drawConfirmDialog(g);
        }
        if (this.subState == 2 || this.subState == 4) {
            this.drawTargetSelect(g);
        }
        // The message is chosen from canUseItem first and levelMet second: a wrong job fails
        // before a low level, and success needs both. The box widens by 10 pixels per frame from
        // 50 and settles at 176 once animTimer is pinned at 136.
        if (this.subState == 4) {
            // 装备后提示
            if (!canUseItem) {
                if (this.animTimer >= 136) {
                    this.animTimer = 136;
                } else {
                    this.animTimer += 10;
                }

                int boxWidth = 40 + this.animTimer;
                DrawUtil.resetClip(g);
                DrawUtil.drawFrame(g, panelImages, 226217, 120 - boxWidth / 2, 145, boxWidth, 30);
                g.setColor(0);
                g.drawString("\u4e0d\u80fd\u4f7f\u7528",
                        240 / 2, 150, Graphics.HCENTER | Graphics.TOP);
            } else if (!levelMet) {
                if (this.animTimer >= 136) {
                    this.animTimer = 136;
                } else {
                    this.animTimer += 10;
                }

                int boxWidth = 40 + this.animTimer;
                DrawUtil.resetClip(g);
                DrawUtil.drawFrame(g, panelImages, 226217, 120 - boxWidth / 2, 145, boxWidth, 30);
                g.setColor(0);
                g.drawString("\u4f7f\u7528\u7ea7\u522b\u4e0d\u591f",
                        240 / 2, 150, Graphics.HCENTER | Graphics.TOP);
            } else if (canUseItem && levelMet) {
                if (this.animTimer >= 136) {
                    this.animTimer = 136;
                } else {
                    this.animTimer += 10;
                }

                int boxWidth = 40 + this.animTimer;
                DrawUtil.resetClip(g);
                DrawUtil.drawFrame(g, panelImages, 226217, 120 - boxWidth / 2, 145, boxWidth, 30);
                g.setColor(0);
                g.drawString("\u88c5\u5907\u6210\u529f",
                        240 / 2, 150, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Screen 2 lists consumables from inventory.consumables, four rows at a time, with a ticker
     * and the same popup layering as screen 1. In subState 4 it adds either a cannot-use message
     * or the targets' HP, spirit and energy bars.
     */
    private void drawItemList(Graphics g) {
        g.setColor(0xFFFFFF);
        g.drawRect(originX + 5, originY + 38, 164, 117);
        g.drawRect(originX + 5, originY + 38, 164, 147);
        for (int i = 0; i < 4; i++) {
            // 图标与名字底框
            DrawUtil.drawBox(g, listX, listY + i * rowHeight + 7, 20, 20, 1125445, 3756386, 44541,0);
            DrawUtil.drawBox(g, listX + 16 + 4 + 2, listY + i * rowHeight + 7, 79, 20, 1125445, 3756386, 44541,0);
            // 数量底框
            DrawUtil.drawBox(g, listX + 16 + 4 + 2 + 75 + 4 + 2, listY + i * rowHeight + 7, 38, 20, 1125445, 3756386, 44541,0);
        }
        int textY = this.textY;
        g.setColor(11906737);
        g.drawImage(uiImages[11], originX + 8, originY + 158, 0);
        // With no consumables, only the empty frames are drawn. The return comes before the
        // popups, so no overlay shows either.
        if (gameCanvas.data.inventory.consumables == null) {
            return;
        }
        if (gameCanvas.data.inventory.consumables.length > 4) {
            for (int i = 0; i < 4; i++) {
                // Every consumable uses icon column 6. The value column shows the slot field, the
                // same field countStackInBag returns as a stack size.
                drawIconRowAlt(g, listX, listY + i * this.rowHeight + 7, i, gameCanvas.data.inventory.consumables[this.pageStart + i].name,
                        this.iconSheet, 6,
                        "" + gameCanvas.data.inventory.consumables[this.pageStart + i].slot);
            }
        } else {
            for (int i = 0; i < gameCanvas.data.inventory.consumables.length; i++) {
                drawIconRowAlt(g, listX, listY + i * this.rowHeight + 7, i, gameCanvas.data.inventory.consumables[this.pageStart + i].name,
                        this.iconSheet, 6,
                        "" + gameCanvas.data.inventory.consumables[this.pageStart + i].slot);
            }
        }
        // Page arrows are centred at x = 120. The up arrow needs pageStart > 0; the down arrow is
        // always drawn just below the fourth row.
        if (this.pageStart > 0) {
            DrawUtil.drawRegion(g, panelImages[5], 120, panelY + 5 + 6 + 4, panelImages[5].getWidth() / 2, 0, panelImages[5].getWidth() / 2, panelImages[5].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
        }
        DrawUtil.drawRegion(g, panelImages[5], 120, listY + 4 * this.rowHeight + 8, panelImages[5].getWidth() / 2,
                panelImages[5].getHeight() >> 1, panelImages[5].getWidth() / 2, panelImages[5].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
        if (this.descLines != null) {
            g.setClip(panelX, textY + 4, panelWidth, 20);
            g.setColor(0xFFFFFF);
            g.drawString(this.descLines[this.textIndex], 240 / 2,
                    textY + this.textOffset + 4, Graphics.HCENTER | Graphics.TOP);
            // 在绘制文本时考虑效果区域的Y坐标调整
            if (this.textIndex < this.descLines.length - 1) {
                g.drawString(this.descLines[this.textIndex + 1], 240 / 2,
                        textY + 20 + this.textOffset + 4, Graphics.HCENTER | Graphics.TOP);
            } else if (this.textIndex == this.descLines.length - 1) {
                g.drawString(this.descLines[0], 240 / 2, textY + 20
                        + this.textOffset + 4, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // The ticker advances only in subState 0, so it pauses while a popup is open.
        if (this.subState == 0) {
            this.animTimer++;
            if (this.animTimer > 20) {
                this.textOffset--;
                if (this.textOffset < -20) {
                    ++this.textIndex;
                    this.animTimer = 0;
                    this.textOffset = 0;
                    if (this.textIndex > this.descLines.length - 1) {
                        this.textIndex = 0;
                    }
                }
            }
        }
        // Full-screen clip, equivalent to DrawUtil.resetClip as the other drawers use it, so the
        // popups are not cut by the ticker's clip.
        g.setClip(0, 0, 240, 320);
        if (this.subState == 1 || this.subState == 2 || this.subState == 4) {
            this.drawOptionList(g, itemMenuLabels.length, this.menuCursor, itemMenuLabels);
        }
        if (this.subState == 2 || this.subState == 4) {
            this.drawTargetSelect(g);
        }
        if (this.subState == 3) {
            this.drawConfirmDialog(g);
        }
        // Consumables of mode 2 or 3 show the cannot-use popup. Otherwise the bars are shown for
        // the picked target when wholeTeam is 0, or for every member. The same view appears before
        // and after use, because both stages of subState 4 draw it.
        if (this.subState == 4) {
            if (gameCanvas.data.inventory.consumables[this.pageStart + this.cursorRow].mode == 2
                    || gameCanvas.data.inventory.consumables[this.pageStart + this.cursorRow].mode == 3) {
                if (this.animTimer >= 136) {
                    this.animTimer = 136;
                } else {
                    this.animTimer += 10;
                }
                int boxWidth = 40 + this.animTimer;
                DrawUtil.resetClip(g);
                DrawUtil.drawFrame(g, panelImages, 226217, 120 - boxWidth / 2, 145, boxWidth, 30);
                g.setColor(0);
                g.drawString("\u4e0d\u80fd\u4f7f\u7528",
                        240 / 2, 150, Graphics.HCENTER | Graphics.TOP);
            } else {
                try {
                    if (gameCanvas.data.inventory.consumables[this.pageStart + this.cursorRow].wholeTeam == 0) {
                        this.drawAttributeBars(g, 1, this.targetIndex);
                    } else {
                        this.drawAttributeBars(g, gameCanvas.data.memberIds.length, 0);
                    }
                } catch (Exception e) {
                    // Exceptions from drawing the bars are printed and the frame carries on.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Screen 4 draws three boxes labelled from GameStrings.textGroupTwo, with the cursorIndex box
     * highlighted, over the description ticker. The ticker advances on every frame that descLines
     * is set, since this screen has no popups.
     */
    private void drawActionMenu(Graphics g) {
        int textY = this.textY;
        g.setColor(0xFFFFFF);
        g.drawRect(originX + 5, originY + 38, 164, 117);
        g.drawRect(originX + 5, originY + 38, 164, 147);
        DrawUtil.resetClip(g);
        g.drawImage(uiImages[11], originX + 8, originY + 158, 0);
        for (int i = 0; i < 3; i++) {
            // The boxes are 120×22, centred at x = 120 and 35 pixels apart starting at originY +
            // 51. The selected box switches to a brighter fill with black text.
            if (i == cursorIndex) {
                drawColorBox(g, 120, originY + 51 + i * 35, 120, 22, 44541, 44541, 1125445, i, 0);
            } else {
                drawColorBox(g, 120, originY + 51 + i * 35, 120, 22, 1125445, 0, 44541, i, 0xFFFFFF);
            }
        }
        if (this.descLines != null) {
            g.setClip(panelX, textY + 5, panelWidth, 20);
            g.setColor(0xFFFFFF);
            g.drawString(this.descLines[this.textIndex], 240 / 2,
                    textY + this.textOffset + 5, Graphics.HCENTER | Graphics.TOP);
            if (this.textIndex < this.descLines.length - 1) {
                g.drawString(this.descLines[this.textIndex + 1], 240 / 2,
                        textY + 20 + this.textOffset + 5, Graphics.HCENTER | Graphics.TOP);
            } else if (this.textIndex == this.descLines.length - 1) {
                g.drawString(this.descLines[0], 240 / 2, textY + 20
                        + this.textOffset + 5, Graphics.HCENTER | Graphics.TOP);
            }
            this.animTimer++;
            if (this.animTimer > 20) {
                this.textOffset--;
                if (this.textOffset < -20) {
                    ++this.textIndex;
                    this.animTimer = 0;
                    this.textOffset = 0;
                    if (this.textIndex > this.descLines.length - 1) {
                        this.textIndex = 0;
                    }
                }
            }
        }
    }

    /**
     * The outer rectangle is drawn at width - 1 by height - 1 because drawRect covers one pixel
     * more than its size, so it lines up with the filled area. The inner rectangle sits one pixel
     * inside it. labelIndex picks the text from GameStrings.textGroupTwo.
     */
    private static void drawColorBox(Graphics g, int centerX, int y, int width, int height, int fillColor, int outerColor, int innerColor, int labelIndex, int textColor) {
        g.setColor(fillColor);
        g.fillRect(centerX - width / 2, y, width, height);
        g.setColor(outerColor);
        g.drawRect(centerX - width / 2, y, width - 1, height - 1);
        g.setColor(innerColor);
        g.drawRect(centerX - width / 2 + 1, y + 1, width - 3, height - 3);
        g.setColor(textColor);
        g.drawString(GameStrings.textGroupTwo[labelIndex], centerX, y + 2, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Screen 3 draws one row per party member: a formation badge, a name plate, a portrait strip,
     * the name and a status word. A refusal popup is added when confirmMode is non-zero. There is
     * no paging, so every member in memberIds is drawn, 35 to 36 pixels apart.
     */
    private void drawCharacterList(Graphics g) {
        g.setColor(0xFFFFFF);
        g.drawRect(originX + 5, originY + 38, 164, 147);
        DrawUtil.resetClip(g);
        for (int i = 0; i < gameCanvas.data.memberIds.length; i++) {
            // panelImages[3] has two halves side by side. Members in the formation
            // (getFormationIndex not -1) show the left half and the others the right half.
            g.setClip(originX + 10, originY + 47 + i * 36, panelImages[3].getWidth() / 2,
                    panelImages[3].getHeight());
            if (gameCanvas.data.getFormationIndex(gameCanvas.data.memberIds[i]) != -1) {
                g.drawImage(panelImages[3], originX + 10, originY + 47 + i * 36, 0);
            } else {
                g.drawImage(panelImages[3], originX + 10 - panelImages[3].getWidth() / 2, originY + 47 + i * 36, 0);
            }
        }
        // panelImages[4] has two states stacked vertically. Only the cursorIndex row shows the
        // upper state, which is how this screen marks the selection.
        for (int i = 0; i < gameCanvas.data.memberIds.length; i++) {
            g.setClip(originX + 30, originY + 9 + 36 + i
                    * 35, panelImages[4].getWidth(),
                    panelImages[4].getHeight() / 2);
            if (i == this.cursorIndex) {
                g.drawImage(panelImages[4], originX + 30, originY + 45 + i * 35, 0);
            } else {
                g.drawImage(panelImages[4], originX + 30, originY + 45 + i * 35
                        - panelImages[4].getHeight() / 2, 0);
            }
        }
        // uiImages[4] has five rows, one per member id. pageStart is 0 on this screen, because
        // every way in and every cursor move calls resetCursor.
        for (int i = 0; i < gameCanvas.data.memberIds.length; i++) {
            g.setClip(originX + 123, originY + 9 + 36 + 3
                    + i * 35, uiImages[4].getWidth(),
                    uiImages[4].getHeight() / 5);
            g.drawImage(uiImages[4], originX + 123, originY + 48 + i
                    * 35 - gameCanvas.data.memberIds[this.pageStart + i]
                    * uiImages[4].getHeight() / 5, 0);
        }
        DrawUtil.resetClip(g);
        // The status word is one of two fixed strings, chosen by whether the member is currently
        // in the formation.
        for (int i = 0; i < gameCanvas.data.memberIds.length; ++i) {
            if (gameCanvas.data.getFormationIndex(gameCanvas.data.memberIds[i]) != -1) {
                this.drawLabelRow(
                        g,
                        listX - 18, listY + i * (this.rowHeight + 13), i,
                        gameCanvas.data.memberNames[gameCanvas.data.memberIds[this.pageStart + i]],
                        "\u6218\u6597");
            } else {
                this.drawLabelRow(
                        g,
                        listX - 18,
                        listY + i * (this.rowHeight + 13),
                        i,
                        gameCanvas.data.memberNames[gameCanvas.data.memberIds[this.pageStart + i]],
                        "\u5f85\u547d");
            }
        }
        // confirmMode 1 is the refusal when the formation is full, 2 the refusal for the member in
        // slot 0, and 3 the refusal for the only living member, all as evaluateSlot returns them.
        // animTimer is not cleared when the popup opens, so the box starts from whatever width the
        // last resetCursor or popup left.
        int boxWidth;
        if (this.confirmMode == 1) {
            if (this.animTimer >= 136) {
                this.animTimer = 136;
            } else {
                this.animTimer += 10;
            }
            boxWidth = 40 + this.animTimer;
            DrawUtil.resetClip(g);
            DrawUtil.drawFrame(g, panelImages, 226217, 120 - boxWidth / 2, 145, boxWidth, 30);
            g.setColor(0xFFFFFF);
            g.drawString("\u961f\u4f0d\u4e0d\u80fd\u8d85\u8fc7\u4e09\u4eba",
                    240 / 2, 150, Graphics.HCENTER | Graphics.TOP);
        } else if (this.confirmMode == 2) {
            if (this.animTimer >= 136) {
                this.animTimer = 136;
            } else {
                this.animTimer += 10;
            }

            boxWidth = 40 + this.animTimer;
            DrawUtil.resetClip(g);
            DrawUtil.drawFrame(g, panelImages, 226217, 120 - boxWidth / 2, 145, boxWidth, 30);
            g.setColor(0xFFFFFF);
            g.drawString("\u4e3b\u89d2\u4e0d\u80fd\u79bb\u961f",
                    240 / 2, 150, Graphics.HCENTER | Graphics.TOP);
        } else if (this.confirmMode == 3) {
            if (this.animTimer >= 136) {
                this.animTimer = 136;
            } else {
                this.animTimer += 10;
            }
            boxWidth = 40 + this.animTimer;
            DrawUtil.resetClip(g);
            DrawUtil.drawFrame(g, panelImages, 226217, 120 - boxWidth / 2, 145, boxWidth, 30);
            g.setColor(0xFFFFFF);
            g.drawString("\u961f\u4f0d\u6700\u5c11\u7559\u4e00\u4eba",
                    240 / 2, 150, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws a 150-pixel-wide panel listing count members. Each has a name strip and three 52×4
     * bars: red for HP, blue for spirit and green for energy. With count 1 the member is
     * memberIds[memberIndex]; otherwise members 0 to count - 1 are drawn in order.
     */
    private void drawAttributeBars(Graphics g, int count, int memberIndex) {
        // Each row is one name-strip height plus 3 pixels. With 16-pixel strips and 3 members, the
        // box is 3·19 + 20 = 77 high, the frame top is 160 - 38 = 122 and the first row is at 132.
        int boxHeight = count * (uiImages[10].getHeight() / 5 + 3) + 20;
        int boxTop = 160 - boxHeight / 2 + 10;
        DrawUtil.drawFrame(g, panelImages, 226217, 45, 160 - boxHeight / 2, 150, boxHeight);
        int labelX = 60;
        if (count == 1) {
            DrawUtil.drawRegion(g, uiImages[10], labelX, boxTop, 0, uiImages[10].getHeight() * gameCanvas.data.memberIds[memberIndex] / 5, uiImages[10].getWidth(), uiImages[10].getHeight() / 5, Graphics.LEFT | Graphics.TOP);
            g.setColor(0);
            g.drawRect(labelX + uiImages[10].getWidth() + 10, boxTop, 52, 4);
            g.drawRect(labelX + uiImages[10].getWidth() + 10, boxTop + 7, 52, 4);
            g.drawRect(labelX + uiImages[10].getWidth() + 10, boxTop + 14, 52, 4);
            g.setColor(0xFF0000);
            // The fill width is 51·value/max inside the 52-pixel outline, so HP 40 of 80 fills 25
            // pixels. Energy is measured against CharacterData.maxEnergy() here, not against 100.
            g.fillRect(labelX + 1 + uiImages[10].getWidth() + 10, boxTop + 1, 51 * gameCanvas.data.getHp(gameCanvas.data.memberIds[memberIndex]) / (gameCanvas.data.getMaxHp(gameCanvas.data.memberIds[memberIndex])), 3);
            g.setColor(0xFF);
            g.fillRect(labelX + 1 + uiImages[10].getWidth() + 10, boxTop + 1 + 7, 51 * gameCanvas.data.getSpirit(gameCanvas.data.memberIds[memberIndex]) / (gameCanvas.data.getMaxSpirit(gameCanvas.data.memberIds[memberIndex])), 3);
            g.setColor(0xFF00);
            g.fillRect(labelX + 1 + uiImages[10].getWidth() + 10, boxTop + 1 + 14, 51 * gameCanvas.data.getEnergy(gameCanvas.data.memberIds[memberIndex]) / (CharacterData.maxEnergy()), 3);
            return;
        }
        for (int i = 0; i < count; i++) {
            DrawUtil.drawRegion(g, uiImages[10], labelX, boxTop + (uiImages[10].getHeight() / 5 + 3) * i, 0, uiImages[10].getHeight() * gameCanvas.data.memberIds[i] / 5, uiImages[10].getWidth(), uiImages[10].getHeight() / 5, Graphics.LEFT | Graphics.TOP);
            g.setColor(0);
            g.drawRect(labelX + uiImages[10].getWidth() + 10, boxTop + (uiImages[10].getHeight() / 5 + 3) * i, 52, 4);
            g.drawRect(labelX + uiImages[10].getWidth() + 10, boxTop + 7 + (uiImages[10].getHeight() / 5 + 3) * i, 52, 4);
            g.drawRect(labelX + uiImages[10].getWidth() + 10, boxTop + 14 + (uiImages[10].getHeight() / 5 + 3) * i, 52, 4);
            g.setColor(0xFF0000);
            g.fillRect(labelX + 1 + uiImages[10].getWidth() + 10, boxTop + 1 + (uiImages[10].getHeight() / 5 + 3) * i, 51 * gameCanvas.data.getHp(gameCanvas.data.memberIds[i]) / (gameCanvas.data.getMaxHp(gameCanvas.data.memberIds[i])), 3);
            g.setColor(0xFF);
            g.fillRect(labelX + 1 + uiImages[10].getWidth() + 10, boxTop + 1 + 7 + (uiImages[10].getHeight() / 5 + 3) * i, 51 * gameCanvas.data.getSpirit(gameCanvas.data.memberIds[i]) / (gameCanvas.data.getMaxSpirit(gameCanvas.data.memberIds[i])), 3);
            g.setColor(0xFF00);
            g.fillRect(labelX + 1 + uiImages[10].getWidth() + 10, boxTop + 1 + 14 + (uiImages[10].getHeight() / 5 + 3) * i, 51 * gameCanvas.data.getEnergy(gameCanvas.data.memberIds[i]) / (CharacterData.maxEnergy()), 3);
        }

    }

    /**
     * Shows a two-row window of member names in a 150×110 popup. On side 0, targetIndex is the
     * highlighted top row with targetIndex + 1 below it. On side 1, targetIndex is the highlighted
     * bottom row with targetIndex - 1 above it.
     */
    private void drawTargetSelect(Graphics g) {
        DrawUtil.drawFrame(g, panelImages, 226217, 120 - this.popupWidth / 2, 105, this.popupWidth, 110);
        g.setColor(0);
        g.drawString("\u9009\u62e9\u4eba\u7269",
                240 / 2, 110, Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u786e\u5b9a",
                120 - this.popupWidth / 2 + 5,
                216 - 6, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("\u53d6\u6d88",
                120 + this.popupWidth / 2 - 5,
                216 - 6, Graphics.RIGHT | Graphics.BOTTOM);
        int labelX = 120 - this.popupWidth / 3;
        // Only the up key sets side 0, and it lowers the index at the same time. So whenever there
        // are several members, side 0 comes with targetIndex at most length - 2 and the row below
        // stays in range. With 3 members: down, down gives side 1 at index 2 (rows 1 and 2); up
        // then gives side 0 at index 1 (rows 1 and 2, with the top row highlighted).
        if (this.targetSide == 0) {
            DrawUtil.drawBox(g, labelX, 133, this.popupWidth * 2 / 3, 25, 544115, 544115, 544115, 544115);
            DrawUtil.drawOutlinedText(g, gameCanvas.data.memberNames[gameCanvas.data.memberIds[this.targetIndex]], 120, 138, 7546642, 16777215, Graphics.HCENTER | Graphics.TOP);
            if (gameCanvas.data.memberIds.length > 1) {
               g.setColor(0);
               g.drawString(gameCanvas.data.memberNames[gameCanvas.data.memberIds[this.targetIndex + 1]], 240 / 2,
                        165, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (this.targetSide == 1) {
            DrawUtil.drawBox(g, labelX, 160, this.popupWidth * 2 / 3, 25, 544115, 544115, 544115, 544115);
            g.setColor(0);
            g.drawString(gameCanvas.data.memberNames[gameCanvas.data.memberIds[this.targetIndex - 1]], 240 / 2,
                    138, Graphics.HCENTER | Graphics.TOP);
            DrawUtil.drawOutlinedText(g, gameCanvas.data.memberNames[gameCanvas.data.memberIds[this.targetIndex]], 120, 165, 7546642, 16777215, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Sell dialog for the selected entry: its name, the quantity out of the stack size, the unit
     * price and the total. The unit price is a quarter of the stored price, and the total divides
     * only after multiplying. Price 130 at quantity 3 therefore shows 32 each but 97 in all, the
     * same amount the sell handler adds to gold.
     */
    private void drawConfirmDialog(Graphics g) {
        DrawUtil.resetClip(g);
        DrawUtil.drawFrame(g, panelImages, 226217, 60, 93, 120, 125);
        if (this.screenState == 2) {
                DrawUtil.drawBox(g, 70, 110, 100, 27, 1125445,3756386,44541,0);
                DrawUtil.drawOutlinedText(g, gameCanvas.data.inventory.consumables[this.cursorRow + this.pageStart].name, 120, 113, 7546642, 16777215, Graphics.HCENTER | Graphics.TOP);
                DrawUtil.drawBox(g, 70, 137, 100, 27, 1125445,3756386,44541,0);
                DrawUtil.drawOutlinedText(g, ""+quantity+"/"+countStackInBag(this.cursorRow + this.pageStart), 117, 140, 7546642, 16777215, Graphics.RIGHT | Graphics.TOP);
                // The upper-row arrow appears only when quantity is above 1, because down never
                // takes it below 1. The lower-row arrow is always drawn.
                if (this.quantity > 1){
                   DrawUtil.drawRegion(g, panelImages[5], 77, 143, panelImages[5].getWidth() / 2, 0,
                           panelImages[5].getWidth(), panelImages[5].getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
                }
                DrawUtil.drawRegion(g, panelImages[5], 120, 143, panelImages[5].getWidth() / 2,
                        panelImages[5].getHeight() >> 1, panelImages[5].getWidth(), panelImages[5].getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
                DrawUtil.drawBox(g, 130, 140, 35, 20, 226217, 3756386, 44541, 0);
                DrawUtil.drawOutlinedText(g, ""+gameCanvas.data.inventory.consumables[this.cursorRow + this.pageStart].target/4, 160, 142, 7546642, 16777215, Graphics.RIGHT | Graphics.TOP);
                DrawUtil.drawBox(g, 70, 164, 100, 27, 1125445,3756386,44541,0);
                DrawUtil.drawOutlinedText(g, "总价：", 77, 167, 7546642, 16777215, Graphics.LEFT | Graphics.TOP);
            DrawUtil.drawOutlinedText(g, ""+ gameCanvas.data.inventory.consumables[this.cursorRow + this.pageStart].target *
                    quantity/4, 165, 167, 7546642, 16777215, Graphics.RIGHT | Graphics.TOP);
                DrawUtil.drawOutlinedText(g, "确定", 70,195, 7546642, 16777215, Graphics.LEFT | Graphics.TOP);
                DrawUtil.drawOutlinedText(g, "取消", 170,195, 7546642, 16777215, Graphics.RIGHT | Graphics.TOP);
            } else if (this.screenState == 1)  {
            // Screen 1's version reads the items array, countStack and the price field. Screen 2's
            // version, above, reads consumables, countStackInBag and the target field.
            DrawUtil.drawBox(g, 70, 110, 100, 27, 1125445,3756386,44541,0);
            DrawUtil.drawOutlinedText(g, items[this.cursorRow + this.pageStart].name, 120, 113, 7546642, 16777215, Graphics.HCENTER | Graphics.TOP);
            DrawUtil.drawBox(g, 70, 137, 100, 27, 1125445,3756386,44541,0);
            DrawUtil.drawOutlinedText(g, ""+quantity+"/"+countStack(this.cursorRow + this.pageStart), 117, 140, 7546642, 16777215, Graphics.RIGHT | Graphics.TOP);
            if (this.quantity > 1){
            DrawUtil.drawRegion(g, panelImages[5], 77, 143, panelImages[5].getWidth() / 2, 0,
                    panelImages[5].getWidth(), panelImages[5].getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
            }
            DrawUtil.drawRegion(g, panelImages[5], 120, 143, panelImages[5].getWidth() / 2,
                            panelImages[5].getHeight() >> 1, panelImages[5].getWidth(), panelImages[5].getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
            DrawUtil.drawBox(g, 130, 140, 35, 20, 226217, 3756386, 44541, 0);
            DrawUtil.drawOutlinedText(g, ""+items[this.cursorRow + this.pageStart].price/4, 160, 142, 7546642, 16777215, Graphics.RIGHT | Graphics.TOP);
            DrawUtil.drawBox(g, 70, 164, 100, 27, 1125445,3756386,44541,0);
            DrawUtil.drawOutlinedText(g, "总价：", 77, 167, 7546642, 16777215, Graphics.LEFT | Graphics.TOP);
            DrawUtil.drawOutlinedText(g, ""+items[this.cursorRow+this.pageStart].price * quantity/4, 165, 167, 7546642, 16777215, Graphics.RIGHT | Graphics.TOP);
            DrawUtil.drawOutlinedText(g, "确定", 70,195, 7546642, 16777215, Graphics.LEFT | Graphics.TOP);
            DrawUtil.drawOutlinedText(g, "取消", 170,195, 7546642, 16777215, Graphics.RIGHT | Graphics.TOP);
            }
    }

    /**
     * Returns the count of the first entry in items with the same itemId and grade as
     * items[index]. With no earlier duplicate, that entry is items[index] itself. index has to be
     * a valid position in items.
     */
    private int countStack(int index) {
        int itemId = this.items[index].itemId;
        int grade = this.items[index].grade;
        int result = 0;
        if (this.items != null) {
            for (int i = 0; i < this.items.length; ++i) {
                if (this.items[i].itemId == itemId
                        && this.items[i].grade == grade) {
                    result = this.items[i].count;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the slot field of the first consumable with the same drugId as consumables[index];
     * the bag screen shows that field as the stack size. index has to be a valid position in
     * consumables.
     */
    private int countStackInBag(int index) {
        int kindId = gameCanvas.data.inventory.consumables[index].drugId;
        int result = 0;
        if (gameCanvas.data.inventory.consumables != null) {
            for (int i = 0; i < gameCanvas.data.inventory.consumables.length; ++i) {
                if (gameCanvas.data.inventory.consumables[i].drugId == kindId) {
                    result = gameCanvas.data.inventory.consumables[i].slot;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * The name is centred at x + 60 and the status word at x + 101; with x = listX - 18 = 32 these
     * are 92 and 133. Both cursor branches draw the same way, because on this screen the highlight
     * comes from the name plate drawn in drawCharacterList.
     */
    private void drawLabelRow(Graphics g, int x, int y, int index, String name, String status) {
        if (this.cursorIndex != index) {
            DrawUtil.resetClip(g);
            g.setColor(0);
            g.drawString(name, x + 15 + 4 + 2 + 39, y + 2, Graphics.HCENTER | Graphics.TOP);
            if (status != null) {
                DrawUtil.resetClip(g);
                g.setColor(0);
                g.drawString("" + status,
                        x + 15 + 4 + 2 + 75 + 4 + 2 + 19 - 20, y + 2, Graphics.HCENTER | Graphics.TOP);
                g.setClip(0, 0, 240, 320);
            }
        } else {
            g.setColor(0);
            g.drawString(name, x + 15 + 4 + 2 + 39, y + 2, Graphics.HCENTER | Graphics.TOP);

            if (status != null) {
                DrawUtil.resetClip(g);
                g.setColor(0);
                g.drawString("" + status, x + 15 + 4 + 2 + 75 + 4 + 2 + 19 - 20,
                        y + 2, Graphics.HCENTER | Graphics.TOP);
                g.setClip(0, 0, 240, 320);
            }
        }
    }

    /**
     * Draws one list row: a 19×20 icon box with icon iconX clipped to 15×16, and a 79-wide name
     * box at x + 21 with the name centred at x + 60. When value is non-null, a 38-wide box at x +
     * 102 holds the value centred at x + 121. The row whose index equals cursorIndex gets the
     * highlight colours, and the text is red either way.
     */
    private void drawIconRow(Graphics g, int x, int y, int index, String text, Image iconSheet, int iconX, String value) {
        if (this.cursorIndex != index) {
            DrawUtil.resetClip(g);
            DrawUtil.drawBox(g, x, y, 19, 20, 1125445, 3756386, 44541,0);

            // Shifting the sheet by 15·iconX under the clip exposes a single icon; column 6, for
            // example, draws the sheet at x + 2 - 90.
            g.setClip(x + 2, y + 2, 15, 16);
            g.drawImage(iconSheet, x + 2 - 15 * iconX, y + 2, 0);
            DrawUtil.resetClip(g);

            DrawUtil.drawBox(g, x + 15 + 4 + 2, y, 79, 20, 1125445, 3756386, 44541,0);

            g.setColor(0xFF0000);
            g.drawString(text, x + 15 + 4 + 2 + 39, y + 2, Graphics.HCENTER | Graphics.TOP);
            if (value != null) {
                DrawUtil.resetClip(g);

                DrawUtil.drawBox(g, x + 15 + 4 + 2 + 75 + 4 + 2, y, 38, 20, 1125445, 3756386, 44541,0);

                g.setColor(0xFF0000);
                g.drawString("" + value, x + 15 + 4 + 2 + 75 + 4 + 2
                        + 19, y + 2, Graphics.HCENTER | Graphics.TOP);
                // Leaves the clip at full screen so the next row and any popup draw unclipped.
                g.setClip(0, 0, 240, 320);
            }
        } else {
            DrawUtil.resetClip(g);
            DrawUtil.drawBox(g, x, y, 19, 20, 8509695,5924713,10005659,11450269);

            g.setClip(x + 2, y + 2, 15, 16);
            g.drawImage(iconSheet, x + 2 - 15 * iconX, y + 2, 0);
            DrawUtil.resetClip(g);

            DrawUtil.drawBox(g, x + 15 + 4 + 2, y, 79, 20, 8509695,5924713,10005659,11450269);
            g.setColor(0xFF0000);
            g.drawString(text, x + 15 + 4 + 2 + 39, y + 2, Graphics.HCENTER | Graphics.TOP);
            if (value != null) {
                DrawUtil.resetClip(g);
                DrawUtil.drawBox(g, x + 15 + 4 + 2 + 75 + 4 + 2, y, 38, 20,  8509695,5924713,10005659,11450269);

                g.setColor(0xFF0000);
                g.drawString("" + value,
                        x + 15 + 4 + 2 + 75 + 4 + 2 + 19, y + 2, Graphics.HCENTER | Graphics.TOP);
                g.setClip(0, 0, 240, 320);
            }
        }
    }

    /**
     * Same layout and highlight colours as drawIconRow. Only the text colour differs: white on
     * normal rows and black on the highlighted row.
     */
    private void drawIconRowAlt(Graphics graphics, int x, int y, int index, String text, Image iconSheet, int iconX, String value) {
        if (this.cursorIndex != index) {
            DrawUtil.resetClip(graphics);
                DrawUtil.drawBox(graphics, x, y, 19, 20, 1125445,3756386,44541,0);

            graphics.setClip(x + 2, y + 2, 15, 16);
            graphics.drawImage(iconSheet, x + 2 - 15 * iconX, y + 2, 0);
            DrawUtil.resetClip(graphics);

            DrawUtil.drawBox(graphics, x + 15 + 4 + 2, y, 79, 20, 1125445,3756386,44541,0);

            graphics.setColor(0xFFFFFF);
            graphics.drawString(text, x + 15 + 4 + 2 + 39, y + 2, Graphics.HCENTER | Graphics.TOP);
            if (value != null) {
                DrawUtil.resetClip(graphics);
                DrawUtil.drawBox(graphics, x + 15 + 4 + 2 + 75 + 4 + 2, y, 38, 20, 1125445,3756386,44541,0);

                graphics.setColor(0xFFFFFF);
                graphics.drawString("" + value, x + 15 + 4 + 2 + 75 + 4 + 2
                        + 19, y + 2, Graphics.HCENTER | Graphics.TOP);
                graphics.setClip(0, 0, 240, 320);
            }
        } else {
            DrawUtil.resetClip(graphics);
            DrawUtil.drawBox(graphics, x, y, 19, 20, 8509695,5924713,10005659,11450269);

            graphics.setClip(x + 2, y + 2, 15, 16);
            graphics.drawImage(iconSheet, x + 2 - 15 * iconX, y + 2, 0);
            DrawUtil.resetClip(graphics);

            DrawUtil.drawBox(graphics, x + 15 + 4 + 2, y, 79, 20, 8509695,5924713,10005659,11450269);

            graphics.setColor(0);
            graphics.drawString(text, x + 15 + 4 + 2 + 39, y + 2, Graphics.HCENTER | Graphics.TOP);
            if (value != null) {
                DrawUtil.resetClip(graphics);
                DrawUtil.drawBox(graphics, x + 15 + 4 + 2 + 75 + 4 + 2, y, 38, 20, 8509695,5924713,10005659,11450269);

                graphics.setColor(0);
                graphics.drawString("" + value, x + 15 + 4 + 2 + 75 + 4 + 2
                        + 19, y + 2, Graphics.HCENTER | Graphics.TOP);
                graphics.setClip(0, 0, 240, 320);
            }
        }
    }

    /**
     * Centred menu 150 pixels wide. With 2 labels, boxHeight is 65, the frame top is 128 and the
     * rows are at 133 and 158. The selected label is drawn outlined over the highlight bar and
     * skipped in the plain loop, so it is not drawn twice.
     */
    private void drawOptionList(Graphics g, int count, int selected, String[] labels) {
        int boxHeight = 25 * count + 15;
        int top = 160 - boxHeight / 2 + 5;
        DrawUtil.drawFrame(g, panelImages, 226217, 45, 160 - boxHeight / 2, 150, boxHeight);
        DrawUtil.drawBox(g, 70, top + 25 * selected, 100, 25, 544115, 544115, 544115, 544115);
        DrawUtil.drawOutlinedText(g, labels[selected], 120, top + 25 * selected + 5, 7546642, 16777215, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < count; ++i) {
            if (selected != i) {
                g.setColor(0);
                g.drawString(labels[i], 240 / 2, top + 25 * i + 5, Graphics.HCENTER | Graphics.TOP);
            }
        }

    }

    /**
     * Hands input for the frame to the active screen's handler. Each handler reads and clears the
     * GameCanvas key flags itself.
     */
    public final void update() {
        switch (this.screenState) {
            case 0:
                this.updateMenu();
                return;
            case 1:
                this.updateEquip();
                return;
            case 2:
                this.updateEquipSlots();
                return;
            case 3:
                this.updateCharacterList();
                return;
            case 4:
                this.updateActionMenu();
        }
    }

    /**
     * Rebuilds items from inventory.equipment for the current tab, then returns the list cursor
     * and ticker to the top. Callers run it after anything that can change the bag or the tab,
     * since items does not follow the inventory on its own.
     */
    private void resetList() {
        this.items = null;
        // With no equipment at all the list stays null.
        for (int i = 0; gameCanvas.data.inventory.equipment != null && i < gameCanvas.data.inventory.equipment.length; i++) {
            // Tab 0 keeps slotType 0, tab 1 merges slotTypes 1 and 2, and tab 2 keeps slotType 3;
            // any other tabIndex keeps nothing.
            switch(tabIndex) {
                case 0:
                    if (gameCanvas.data.inventory.equipment[i].slotType == 0) {
                        this.addItem(gameCanvas.data.inventory.equipment[i]);
                    }
                    break;
                case 1:
                    if (gameCanvas.data.inventory.equipment[i].slotType == 1 || gameCanvas.data.inventory.equipment[i].slotType == 2) {
                        this.addItem(gameCanvas.data.inventory.equipment[i]);
                    }
                    break;
                case 2:
                    if (gameCanvas.data.inventory.equipment[i].slotType == 3) {
                        this.addItem(gameCanvas.data.inventory.equipment[i]);
                    }
                    break;
                default:
                    break;
            }
        }
        // Resets the ticker and cursor without calling resetCursor, so the old descLines stays
        // unless the rebuilt list supplies a new one.
        this.textIndex = 0;
        this.textOffset = 0;
        this.animTimer = 0;
        this.cursorRow = 0;
        this.pageStart = 0;
        this.cursorIndex = 0;
        // When no item matched the tab, items stays null and the description is left as it was.
        if (this.items != null) {
            // cursorRow and pageStart are both 0 here, so this is the description of the tab's
            // first item.
            this.descLines = DrawUtil.splitText(this.items[this.cursorRow + this.pageStart].description, 100);
        }
        this.cursorIndex = this.cursorRow;
    }

    /**
     * Appends by copying into an array one entry longer. items therefore stays null until the
     * first match and keeps the order of inventory.equipment.
     */
    private void addItem(Item item) {
        Item[] grown;
        int i;
        if (this.items == null) {
            this.items = new Item[1];
            this.items[0] = item;
        } else {
            grown = new Item[this.items.length + 1];

            for (i = 0; i < grown.length; ++i) {
                if (i != grown.length - 1) {
                    grown[i] = this.items[i];
                } else {
                    grown[i] = item;
                }
            }

            this.items = grown;
        }
    }

    /**
     * Input for screen 0, by menuState. Only menuState 0 leaves the screen; the other modes step
     * back one level at a time.
     */
    private void updateMenu() {
        switch (this.menuState) {
            case 0:
                // Declared here but also assigned in later cases, because a switch body shares one
                // scope.
                int visibleRows;
                if (GameCanvas.upPressed) {
                    // clearKeys is used here, as in the other handlers; it
                    // clears every direction and soft key flag directly.
                    GameCanvas.clearKeys();
                    // Wraps: from the first member, up goes to the last.
                    --this.characterIndex;
                    if (this.characterIndex < 0) {
                        this.characterIndex = gameCanvas.data.memberIds.length - 1;
                    }
                }
                if (GameCanvas.downPressed) {
                    GameCanvas.clearKeys();
                    ++this.characterIndex;
                    if (this.characterIndex > gameCanvas.data.memberIds.length - 1) {
                        this.characterIndex = 0;
                    }
                }

                if (GameCanvas.leftPressed) {
                    GameCanvas.clearKeys();
                    // resetCursor clears descLines, so any description has to be assigned after
                    // it. The CharacterData.descriptions lines set last are the ones that remain.
                    this.resetCursor();
                    this.descLines = DrawUtil.splitText(CharacterData.descriptions[0], 100);
                    this.cursorIndex = 0;
                    // Left leads to screen 4, the action list. Its first entry's hint is the task
                    // text assigned below.
                    this.screenState = 4;
                    this.descLines = GameCanvas.loadTaskText(gameCanvas.progress);
                }
                if (GameCanvas.rightPressed) {
                    GameCanvas.clearKeys();
                    this.resetCursor();
                    if (gameCanvas.data.inventory.equipment != null) {
                        this.descLines = DrawUtil.splitText(gameCanvas.data.inventory.equipment[0].description, 100);
                    }
                    this.cursorIndex = 0;
                    // Right leads to screen 1. resetList replaces the bag description set above
                    // when the first tab has items; otherwise that description stays.
                    this.screenState = 1;
                    this.resetList();
                }
                // Opens the two-entry menu without touching menuCursor, which keeps its last value
                // unless back reset it.
                if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
                    GameCanvas.clearKeys();
                    this.menuState = 1;
                }
                if (GameCanvas.backPressed) {
                    clearKeys();
                    this.resetCursor();
                    // GameCanvas.subState 11 leaves this panel; the cursor is reset first so it reopens at
                    // the top.
                    GameCanvas.subState = 11;
                }
                break;
            case 1:
                if (GameCanvas.upPressed) {
                    GameCanvas.clearKeys();
                    --this.menuCursor;
                    if (this.menuCursor < 0) {
                        this.menuCursor = mainMenuLabels.length - 1;
                    }
                }

                if (GameCanvas.downPressed) {
                    GameCanvas.clearKeys();
                    ++this.menuCursor;
                    if (this.menuCursor > mainMenuLabels.length - 1) {
                        this.menuCursor = 0;
                    }
                }

                if (GameCanvas.backPressed) {
                    clearKeys();
                    this.resetCursor();
                    this.menuCursor = 0;
                    this.menuState = 0;
                }

                if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
                    clearKeys();
                    // Equipment change starts at slot 0. Its description is shown only if
                    // something is equipped there; otherwise descLines stays null from resetCursor
                    // and no ticker is drawn.
                    if (this.menuCursor == 0) {
                        this.menuState = 2;
                        this.resetCursor();
                        this.cursorIndex = 0;
                        this.subMode = 0;
                        if (gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][this.cursorIndex].itemId != -1) {
                            this.descLines = DrawUtil.splitText(gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][this.cursorIndex].description, 100);
                        }
                    } else if (this.menuCursor == 1) {
                        // The skill view opens on the member's first skill. Its description is
                        // loaded straight away, so the ticker runs at once.
                        this.menuState = 3;
                        this.resetCursor();
                        this.cursorIndex = 0;
                        this.descLines = null;
                        this.descLines = DrawUtil.splitText(gameCanvas.data.skills[gameCanvas.data.memberIds[this.characterIndex]][this.cursorRow + this.pageStart].description, 100);
                    } else if (this.menuCursor == 2) {
                        return;
                    }
                }
                break;
            case 2:
                switch (this.subMode) {
                    case 0:
                        // Switching members keeps the selected slot, because resetCursor does not
                        // touch cursorIndex. The description is then reloaded for that slot on the
                        // new member.
                        if (GameCanvas.leftPressed) {
                            GameCanvas.clearKeys();
                            --this.characterIndex;
                            if (this.characterIndex < 0) {
                                this.characterIndex = gameCanvas.data.memberIds.length - 1;
                            }
                            this.resetCursor();
                            if (gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][this.cursorIndex].itemId != -1) {
                                this.descLines = DrawUtil.splitText(gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][this.cursorIndex].description, 100);
                            }
                        }
                        if (GameCanvas.rightPressed) {
                            GameCanvas.clearKeys();
                            ++this.characterIndex;
                            if (this.characterIndex > gameCanvas.data.memberIds.length - 1) {
                                this.characterIndex = 0;
                            }
                            this.resetCursor();
                            if (gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][this.cursorIndex].itemId != -1) {
                                this.descLines = DrawUtil.splitText(gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][this.cursorIndex].description, 100);
                            }
                        }
                        // The slot cursor wraps over the four slots 0 to 3. Each move reloads the
                        // description, or leaves it null for an empty slot.
                        if (GameCanvas.upPressed) {
                            GameCanvas.clearKeys();
                            --this.cursorIndex;
                            if (this.cursorIndex < 0) {
                                this.cursorIndex = 3;
                            }
                            this.resetCursor();
                            if (gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][this.cursorIndex].itemId != -1) {
                                this.descLines = DrawUtil.splitText(gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][this.cursorIndex].description, 100);
                            }
                        }

                        if (GameCanvas.downPressed) {
                            GameCanvas.clearKeys();
                            ++this.cursorIndex;
                            if (this.cursorIndex > 3) {
                                this.cursorIndex = 0;
                            }

                            this.resetCursor();
                            if (gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][this.cursorIndex].itemId != -1) {
                                this.descLines = DrawUtil.splitText(gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][this.cursorIndex].description, 100);
                            }
                        }

                        if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
                            clearKeys();
                            // loadCandidates fills candidates and candidateIds for this slot and
                            // member, and the list opens with the unequip row selected.
                            gameCanvas.data.loadCandidates(this.cursorIndex, gameCanvas.data.memberIds[this.characterIndex]);
                            this.cursorRow = 0;
                            this.pageStart = 0;
                            this.subMode = 1;
                        }

                        if (GameCanvas.backPressed) {
                            clearKeys();
                            this.resetCursor();
                            this.menuState = 1;
                        }
                        break;
                    case 1:
                        if (GameCanvas.upPressed) {
                            clearKeys();
                            // Row 0 is the unequip row, so the candidates page back from row 1,
                            // and row 0 is reached only on the first page.
                            if (this.cursorRow <= 1) {
                                if (this.pageStart == 0) {
                                    this.cursorRow = 0;
                                } else {
                                    --this.pageStart;
                                }
                            } else {
                                --this.cursorRow;
                            }
                        }

                        if (GameCanvas.downPressed) {
                            clearKeys();
                            visibleRows = 0;
                            if (gameCanvas.data.candidateIds != null) {
                                visibleRows = gameCanvas.data.candidates.length > 4 ? 4 : gameCanvas.data.candidates.length;
                            }
                            // cursorRow can reach visibleRows rather than visibleRows - 1, because
                            // row 0 is the extra unequip row. Further presses page the candidates
                            // until row visibleRows shows the last one, candidates[length - 1].
                            if (this.cursorRow >= visibleRows) {
                                this.cursorRow = visibleRows;
                                if (gameCanvas.data.candidateIds != null) {
                                    if (this.cursorRow + this.pageStart < gameCanvas.data.candidateIds.length) {
                                        ++this.pageStart;
                                    }
                                }
                            } else {
                                ++this.cursorRow;
                            }
                        }

                        if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
                            clearKeys();
                            // Row 0 on the first page is the unequip row. equip is called with -1
                            // for both item and grade, and the view returns to slot choice at slot
                            // 0 with that slot's description.
                            if (this.cursorRow == 0 && this.pageStart == 0) {
                                this.subMode = 0;
                                gameCanvas.data.equip(gameCanvas.data.memberIds[this.characterIndex], this.cursorIndex, -1, -1);
                                this.cursorIndex = 0;
                                this.cursorRow = 0;
                                this.pageStart = 0;
                                this.descLines = null;
                                if (gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][this.cursorIndex].itemId != -1) {
                                    this.descLines = DrawUtil.splitText(gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][this.cursorIndex].description, 100);
                                }
                            } else {
                                // Any other row opens the stat preview; the candidate stays
                                // selected through cursorRow and pageStart.
                                this.subMode = 2;
                            }
                        }

                        if (GameCanvas.backPressed) {
                            clearKeys();
                            // Back returns to slot choice without equipping and reloads the
                            // current slot's description.
                            this.subMode = 0;
                            this.descLines = null;
                            if (gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][this.cursorIndex].itemId != -1) {
                                this.descLines = DrawUtil.splitText(gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][this.cursorIndex].description, 100);
                            }
                        }

                        return;
                    case 2:
                        if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
                            clearKeys();
                            // Confirming the preview goes to subMode 3, which applies the
                            // candidate on the next update.
                            this.subMode = 3;
                        }

                        if (GameCanvas.backPressed) {
                            clearKeys();
                            this.subMode = 0;
                            this.resetCursor();
                            if (gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][this.cursorIndex].itemId != -1) {
                                this.descLines = DrawUtil.splitText(gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][this.cursorIndex].description, 100);
                            }
                        }
                        break;
                    case 3:
                        // Applies the chosen candidate without waiting for a key. The candidate
                        // index is read before resetCursor zeroes cursorRow and pageStart, so the
                        // order of these calls matters.
                        gameCanvas.data.equip(gameCanvas.data.memberIds[this.characterIndex], this.cursorIndex, gameCanvas.data.candidateIds[this.cursorRow + this.pageStart - 1][0],
                                gameCanvas.data.candidateIds[this.cursorRow + this.pageStart - 1][1]);
                        this.resetCursor();
                        if (gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][this.cursorIndex].itemId != -1) {
                            this.descLines = DrawUtil.splitText(gameCanvas.data.equipped[gameCanvas.data.getEquipRow(gameCanvas.data.memberIds[this.characterIndex])][this.cursorIndex].description, 100);
                        }
                        this.subMode = 0;
                        break;
                    default:
                        return;
                }

                return;
            case 3:
                try {
                    if (GameCanvas.upPressed) {
                        clearKeys();
                        // In the skill view the cursor starts at row 0 with no unequip row. At the
                        // top of a page, up scrolls back one skill instead of moving the cursor.
                        if (this.cursorRow == 0) {
                            if (this.pageStart == 0) {
                                this.cursorRow = 0;
                            } else {
                                --this.pageStart;
                            }
                        } else {
                            --this.cursorRow;
                        }
                        this.cursorIndex = this.cursorRow;
                        this.descLines = null;
                        this.textIndex = 0;
                        this.textOffset = 0;
                        this.animTimer = 0;
                        this.descLines = DrawUtil.splitText(gameCanvas.data.skills[gameCanvas.data.memberIds[this.characterIndex]][this.cursorRow + this.pageStart].description, 100);
                    }
                    if (GameCanvas.downPressed) {
                        clearKeys();
                        // Clamps to the last visible row, then pages while a skill remains below.
                        // With 6 skills, cursorRow stops at 3 and pageStart rises to 2, so the
                        // last row shows skill 5.
                        int skillCount = gameCanvas.data.skills[gameCanvas.data.memberIds[this.characterIndex]].length;
                        visibleRows = skillCount > 4 ? 4 : skillCount;
                        if (this.cursorRow >= visibleRows - 1) {
                            this.cursorRow = visibleRows - 1;
                            if (this.cursorRow + this.pageStart < skillCount - 1) {
                                ++this.pageStart;
                            }
                        } else {
                            ++this.cursorRow;
                        }
                        this.cursorIndex = this.cursorRow;
                        this.descLines = null;
                        this.textIndex = 0;
                        this.textOffset = 0;
                        this.animTimer = 0;
                        this.descLines = DrawUtil.splitText(gameCanvas.data.skills[gameCanvas.data.memberIds[this.characterIndex]][this.cursorRow + this.pageStart].description, 100);
                    }
                    // Switching members restarts at that member's first skill.
                    if (GameCanvas.leftPressed) {
                        GameCanvas.clearKeys();
                        --this.characterIndex;
                        if (this.characterIndex < 0) {
                            this.characterIndex = gameCanvas.data.memberIds.length - 1;
                        }
                        this.resetCursor();
                        this.cursorIndex = 0;
                        this.descLines = null;
                        this.descLines = DrawUtil.splitText(gameCanvas.data.skills[gameCanvas.data.memberIds[this.characterIndex]][this.cursorRow + this.pageStart].description, 100);
                    }
                    if (GameCanvas.rightPressed) {
                        GameCanvas.clearKeys();
                        ++this.characterIndex;
                        if (this.characterIndex > gameCanvas.data.memberIds.length - 1) {
                            this.characterIndex = 0;
                        }
                        this.resetCursor();
                        this.cursorIndex = 0;
                        this.descLines = null;
                        this.descLines = DrawUtil.splitText(gameCanvas.data.skills[gameCanvas.data.memberIds[this.characterIndex]][this.cursorRow + this.pageStart].description, 100);
                    }
                    if (GameCanvas.backPressed) {
                        clearKeys();
                        this.resetCursor();
                        this.menuState = 1;
                    }
                    return;
                } catch (Exception e) {
                    // An exception in the skill lookups is logged and ends this frame's input
                    // handling; break leaves the switch.
                    DrawUtil.log("运行技能出错" + e);
                    break;
                }
            case 4:
                // Attribute mode: left and right wrap through members, and the panel redraws their
                // totals on the next render.
                if (GameCanvas.leftPressed) {
                    GameCanvas.clearKeys();
                    --this.characterIndex;
                    if (this.characterIndex < 0) {
                        this.characterIndex = gameCanvas.data.memberIds.length - 1;
                    }
                }
                if (GameCanvas.rightPressed) {
                    GameCanvas.clearKeys();
                    ++this.characterIndex;
                    if (this.characterIndex > gameCanvas.data.memberIds.length - 1) {
                        this.characterIndex = 0;
                    }
                }
                // Any of the three keys closes the attribute panel and returns to the menu with
                // its first entry selected.
                if (GameCanvas.actionPressed || GameCanvas.confirmKey || GameCanvas.backPressed) {
                    clearKeys();
                    this.menuCursor = 0;
                    this.menuState = 1;
                }
        }

    }

    /**
     * Input for screen 1 works on two levels. Before tabActive, keys move between screens or enter
     * the tab row. After that, they drive the item list and its popups, with a reduced set when
     * inventory.equipment is null.
     */
    private void updateEquip() {
        if (!this.tabActive) {
            if (GameCanvas.leftPressed) {
                clearKeys();
                resetCursor();
                this.cursorIndex = 0;
                this.screenState = 0;
                this.tabActive = false;
                this.tabIndex = 0;
            }
            if (GameCanvas.rightPressed) {
                clearKeys();
                resetCursor();
                if (gameCanvas.data.inventory.consumables != null) {
                    this.descLines = DrawUtil.splitText(gameCanvas.data.inventory.consumables[0].description, 100);
                }
                this.cursorIndex = 0;
                this.screenState = 2;
                this.tabActive = false;
                this.tabIndex = 0;
            }
            // Only the action key enters the tab row, starting on tab 0 with its list rebuilt.
            if (GameCanvas.actionPressed) {
                clearKeys();
                this.tabActive = true;// 这里点击后页签固定
                this.tabIndex = 0;
                this.resetList();
            }
            if (GameCanvas.backPressed) {
                clearKeys();
                this.resetCursor();
                GameCanvas.subState = 11;
                this.tabActive = false;
            }
        } else {
            // With no equipment at all, only tab switching, leaving the tab row and dismissing a
            // result popup are handled.
            if (gameCanvas.data.inventory.equipment == null) {
                switch (this.subState) {
                    case 0:
                        if (GameCanvas.leftPressed) {
                            clearKeys();
                            --this.tabIndex;
                            if (this.tabIndex < 0) {
                                this.tabIndex = 2;
                            }
                            this.resetList();
                        }
                        // An empty tab cannot take a cursor, so up leaves the tab row instead.
                        if (GameCanvas.upPressed && this.items == null) {
                            this.tabActive = false;
                        }
                        if (GameCanvas.rightPressed) {
                            clearKeys();
                            ++this.tabIndex;
                            if (this.tabIndex > 2) {
                                this.tabIndex = 0;
                            }
                            this.resetList();
                        }
                        if (GameCanvas.backPressed) {
                            clearKeys();
                            this.tabActive = false;
                        }
                        break;
                    case 4:
                        // Dismissing a result popup resets the cursor and rebuilds the current
                        // tab.
                        if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
                            clearKeys();
                            this.resetCursor();
                            subState = 0;
                            this.resetList();
                        }
                        break;
                }
            } else {
                switch (this.subState) {
                    case 0:
                        // At the top of the first page, up leaves the tab row instead of
                        // scrolling. At the top of a later page it scrolls back one item.
                        if (GameCanvas.upPressed) {
                            clearKeys();
                            --this.cursorRow;
                            if (this.cursorRow < 0) {
                                this.cursorRow = 0;
                                if (this.pageStart > 0) {
                                    --this.pageStart;
                                } else {
                                    this.tabActive = false;
                                }
                            }

                            if (this.items == null) {
                                this.tabActive = false;
                            }

                            this.textIndex = 0;
                            this.textOffset = 0;
                            this.animTimer = 0;
                            if (this.items != null) {
                                this.descLines = DrawUtil.splitText(this.items[this.cursorRow
                                        + this.pageStart].description, 100);
                            }
                            this.cursorIndex = this.cursorRow;
                        }

                        // An empty tab has no rows to move down to.
                        if (GameCanvas.downPressed && this.items != null) {
                            clearKeys();
                            ++this.cursorRow;
                            // Clamps to the last visible row, then pages while pageStart < length
                            // - 4. With 6 items, pageStart can reach 2, so the last row shows
                            // items[5].
                            int visibleRows = 4 >= this.items.length ? this.items.length : 4;
                            if (this.cursorRow > visibleRows - 1) {
                                this.cursorRow = visibleRows - 1;
                                if (this.items.length > 4 && this.pageStart < this.items.length - 4) {
                                    ++this.pageStart;
                                }
                            }

                            this.textIndex = 0;
                            this.textOffset = 0;
                            this.animTimer = 0;
                            this.descLines = DrawUtil.splitText(this.items[this.cursorRow
                                    + this.pageStart].description, 100);
                            this.cursorIndex = this.cursorRow;
                        }

                        // Opens the option menu only when the tab has items, and pauses the ticker
                        // at its start.
                        if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
                            clearKeys();
                            if (this.items != null) {
                                this.subState = 1;
                                this.menuCursor = 0;
                                this.textIndex = 0;
                                this.textOffset = 0;
                                this.animTimer = 0;
                            }
                        }

                        if (GameCanvas.leftPressed) {
                            clearKeys();
                            --this.tabIndex;
                            if (this.tabIndex < 0) {
                                this.tabIndex = 2;
                            }
                            this.resetList();
                        }
                        if (GameCanvas.rightPressed) {
                            clearKeys();
                            ++this.tabIndex;
                            if (this.tabIndex > 2) {
                                this.tabIndex = 0;
                            }
                            this.resetList();
                        }
                        if (GameCanvas.backPressed) {
                            clearKeys();
                            this.tabActive = false;
                        }
                        break;
                    case 1:
                        if (GameCanvas.upPressed) {
                            clearKeys();
                            --this.menuCursor;
                            // The bag menu clamps its cursor to 0..1 instead of wrapping like the
                            // screen-0 menu.
                            if (this.menuCursor <= 0) {
                                this.menuCursor = 0;
                            }
                        }
                        if (GameCanvas.downPressed) {
                            clearKeys();
                            ++this.menuCursor;
                            if (this.menuCursor >= itemMenuLabels.length - 1) {
                                this.menuCursor = itemMenuLabels.length - 1;
                            }
                        }
                        if (GameCanvas.backPressed) {
                            clearKeys();
                            this.subState = 0;
                        }
                        // Entry 0 starts target selection at the first member; entry 1 opens the
                        // sell dialog at quantity 1.
                        if (this.menuCursor == 0) {
                            if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
                                clearKeys();
                                this.subState = 2;
                                this.targetSide = 0;
                                this.targetIndex = 0;
                            }
                        } else if (this.menuCursor == 1 && (GameCanvas.actionPressed || GameCanvas.confirmKey)) {
                            clearKeys();
                            this.quantity = 1;
                            this.subState = 3;
                        }
                        break;
                    case 2:
                        if (GameCanvas.upPressed) {
                            clearKeys();
                            this.targetSide = 0;
                            --this.targetIndex;
                            if (this.targetIndex <= 0) {
                                this.targetIndex = 0;
                            }
                        }

                        if (GameCanvas.downPressed) {
                            clearKeys();
                            if (gameCanvas.data.memberIds.length > 1) {
                                this.targetSide = 1;
                                ++this.targetIndex;
                                if (this.targetIndex > gameCanvas.data.memberIds.length - 1) {
                                    this.targetIndex = gameCanvas.data.memberIds.length - 1;
                                }
                            }
                        }

                        if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
                            clearKeys();
                                // The equip attempt needs the target's level to be at least
                                // requiredLevel. Items with slotType other than 0 fit any job;
                                // slotType 0 also needs the target's job to equal the item's
                                // jobType. Only when both hold is equip called, with the item's
                                // slotType as the slot.
                                if (gameCanvas.data.getLevel(gameCanvas.data.memberIds[this.targetIndex]) >= this.items[this.cursorRow + this.pageStart].requiredLevel) {
                                    this.levelMet = true;
                                }

                                if (this.items[this.cursorRow + this.pageStart].slotType != 0) {
                                    this.canUseItem = true;
                                } else if (gameCanvas.data.getJob(gameCanvas.data.memberIds[this.targetIndex]) == this.items[this.cursorRow + this.pageStart].jobType) {
                                    this.canUseItem = true;
                                }

                                if (this.levelMet && this.canUseItem) {
                                    gameCanvas.data.equip(gameCanvas.data.memberIds[this.targetIndex], this.items[this.cursorRow + this.pageStart].slotType, this.items[this.cursorRow + this.pageStart].itemId, this.items[this.cursorRow + this.pageStart].grade);
                                }

                                // The cursor is reset and items rebuilt from the inventory after
                                // the attempt, so the list shows the bag as equip left it.
                                // animTimer is zeroed so the result popup grows from 50 pixels.
                                this.cursorIndex = 0;
                                this.resetCursor();
                                if (this.items != null) {
                                    this.descLines = DrawUtil.splitText(this.items[0].description, 100);
                                }
                                this.subState = 4;
                                animTimer = 0;
                                this.resetList();
                        }

                        if (GameCanvas.backPressed) {
                            clearKeys();
                                this.subState = 0;
                        }
                        break;
                    case 3:
                        // Up raises the quantity only for stacks larger than 1 and caps it at the
                        // stack size; a stack of 5 allows 1 to 5.
                        if (GameCanvas.upPressed && this.countStack(this.cursorRow + this.pageStart) > 1) {
                            ++this.quantity;
                            if (this.quantity > this.countStack(this.cursorRow + this.pageStart)) {
                                this.quantity = this.countStack(this.cursorRow + this.pageStart);
                            }
                        }

                        // Down lowers the quantity but never below 1.
                        if (GameCanvas.downPressed) {
                            --this.quantity;
                            if (this.quantity <= 1) {
                                this.quantity = 1;
                            }
                        }

                        if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
                            clearKeys();
                            this.subState = 0;
                            // Gold rises by price·quantity/4 in integer arithmetic, matching the
                            // dialog's total, before sellEquipment removes quantity units of that
                            // itemId and grade. descLines is set from the old list and then
                            // replaced by resetList whenever the rebuilt tab is non-empty.
                            gameCanvas.data.gold = gameCanvas.data.gold + (this.items[this.cursorRow + this.pageStart].price * this.quantity / 4);
                            gameCanvas.data.inventory.sellEquipment(this.items[this.cursorRow + this.pageStart].itemId, this.items[this.cursorRow + this.pageStart].grade, this.quantity);
                            this.cursorIndex = 0;
                            this.resetCursor();
                            this.descLines = DrawUtil.splitText(this.items[this.cursorRow + this.pageStart].description, 100);
                            this.resetList();
                        }

                        if (GameCanvas.backPressed) {
                            clearKeys();
                            this.subState = 0;
                        }
                        break;
                    case 4:
                        // Dismissing the equip result clears both flags, so the next attempt
                        // starts from false, and rebuilds the tab.
                        if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
                            clearKeys();
                            this.cursorIndex = 0;
                            this.resetCursor();
                            this.descLines = DrawUtil.splitText(gameCanvas.data.inventory.equipment[0].description, 100);

                            this.levelMet = false;
                            this.canUseItem = false;
                            this.subState = 0;
                            this.resetList();
                        }
                }
            }
        }

    }

    /**
     * Input for screen 4. Up and down wrap over every entry of GameStrings.textGroupTwo and reload
     * the hint; left, right and back leave the screen.
     */
    private void updateActionMenu() {
        if (GameCanvas.upPressed) {
            GameCanvas.clearKeys();
            this.cursorIndex--;
            if (this.cursorIndex < 0) {
                this.cursorIndex = GameStrings.textGroupTwo.length - 1;
            }

            this.setLabelHint(this.cursorIndex);
        }
        if (GameCanvas.downPressed) {
            GameCanvas.clearKeys();
            this.cursorIndex++;
            if (this.cursorIndex > GameStrings.textGroupTwo.length - 1) {
                this.cursorIndex = 0;
            }
            this.setLabelHint(this.cursorIndex);
        }
        if (GameCanvas.leftPressed) {
            clearKeys();
            this.resetCursor();
            // Left leads to screen 3 with the first member's description.
            this.descLines = DrawUtil.splitText(CharacterData.descriptions[0], 100);
            this.cursorIndex = 0;
            this.screenState = 3;
        }
        if (GameCanvas.rightPressed) {
            clearKeys();
            this.resetCursor();
            this.cursorIndex = 0;
            this.screenState = 0;
        }
        if (GameCanvas.backPressed) {
            clearKeys();
            this.resetCursor();
            GameCanvas.subState = 11;
        }
    }

    /**
     * Resets the ticker and picks the description for action entry index. For entries 1 and 2 the
     * done flag is checked before the active flag, so a quest marked both shows textGroupThree[1].
     * With neither flag set, textGroupThree[0] is shown.
     */
    private void setLabelHint(int index) {
        this.descLines = null;
        this.textIndex = 0;
        this.textOffset = 0;
        this.animTimer = 0;
        switch (index) {
            case 0:
                this.descLines = GameCanvas.loadTaskText(gameCanvas.progress);
                break;
            case 1:
                if (gameCanvas.pillQuestDone) {
                    this.descLines = DrawUtil.splitText(GameStrings.textGroupThree[1], 100);
                } else if (gameCanvas.pillQuestActive) {
                    this.descLines = DrawUtil.splitText(GameStrings.textGroupThree[3], 100);
                } else {
                    this.descLines = DrawUtil.splitText(GameStrings.textGroupThree[0], 100);
                }
                break;
            case 2:
                if (gameCanvas.iceQuestDone) {
                    this.descLines = DrawUtil.splitText(GameStrings.textGroupThree[1], 100);
                } else if (gameCanvas.iceQuestActive) {
                    this.descLines = DrawUtil.splitText(GameStrings.textGroupThree[2], 100);
                } else {
                    this.descLines = DrawUtil.splitText(GameStrings.textGroupThree[0], 100);
                }
                break;
        }
    }

    /**
     * Input for screen 2, the consumable bag, by subState. With no consumables, only screen
     * switches and leaving are handled.
     */
    private void updateEquipSlots() {
        if (gameCanvas.data.inventory.consumables == null) {
            switch (this.subState) {
                case 0:
                    if (GameCanvas.leftPressed) {
                        clearKeys();
                        this.resetCursor();
                        if (gameCanvas.data.inventory.equipment != null) {
                            this.descLines = DrawUtil.splitText(gameCanvas.data.inventory.equipment[0].description, 100);
                        }
                        this.cursorIndex = 0;
                        this.screenState = 1;
                        this.resetList();
                    }
                    if (GameCanvas.rightPressed) {
                        clearKeys();
                        this.resetCursor();
                        this.descLines = DrawUtil.splitText(CharacterData.descriptions[0], 100);
                        this.cursorIndex = 0;
                        this.screenState = 3;
                    }
                    if (GameCanvas.backPressed) {
                        clearKeys();
                        this.resetCursor();
                        GameCanvas.subState = 11;
                    }
                    break;
                // A result step left open when the bag has emptied is closed straight away.
                case 4:
                    this.resetCursor();
                    this.subState = 0;
                    break;
            }
        } else {
            switch (this.subState) {
                case 0:
                    if (GameCanvas.upPressed) {
                        clearKeys();
                        --this.cursorRow;
                        if (this.cursorRow < 0) {
                            this.cursorRow = 0;
                            if (this.pageStart > 0) {
                                --this.pageStart;
                            }
                        }

                        this.textIndex = 0;
                        this.textOffset = 0;
                        this.animTimer = 0;
                        this.descLines = DrawUtil.splitText(gameCanvas.data.inventory.consumables[this.cursorRow + this.pageStart].description, 100);
                        this.cursorIndex = this.cursorRow;
                    }

                    if (GameCanvas.downPressed) {
                        clearKeys();
                        ++this.cursorRow;
                        // The same paging as the equipment bag: clamp to the last visible row,
                        // then scroll while pageStart < length - 4.
                        int visibleRows = 4 >= gameCanvas.data.inventory.consumables.length ? gameCanvas.data.inventory.consumables.length : 4;
                        if (this.cursorRow > visibleRows - 1) {
                            this.cursorRow = visibleRows - 1;
                            if (gameCanvas.data.inventory.consumables.length > 4 && this.pageStart < gameCanvas.data.inventory.consumables.length - 4) {
                                ++this.pageStart;
                            }
                        }

                        this.textIndex = 0;
                        this.textOffset = 0;
                        this.animTimer = 0;
                        this.descLines = DrawUtil.splitText(gameCanvas.data.inventory.consumables[this.cursorRow + this.pageStart].description, 100);
                        this.cursorIndex = this.cursorRow;
                    }
                    // Opens the option menu. Unlike the equipment bag, nothing checks for an empty
                    // list here, because this branch runs only when consumables is non-null.
                    if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
                        clearKeys();
                        this.subState = 1;
                        this.menuCursor = 0;
                        this.textIndex = 0;
                        this.textOffset = 0;
                        this.animTimer = 0;
                    }

                    if (GameCanvas.leftPressed) {
                        clearKeys();
                        this.resetCursor();
                        if (gameCanvas.data.inventory.equipment != null) {
                            this.descLines = DrawUtil.splitText(gameCanvas.data.inventory.equipment[0].description, 100);
                        }
                        this.screenState = 1;
                        this.resetList();
                    }

                    if (GameCanvas.rightPressed) {
                        clearKeys();
                        this.resetCursor();
                        this.descLines = DrawUtil.splitText(CharacterData.descriptions[0], 100);
                        this.screenState = 3;
                    }

                    if (GameCanvas.backPressed) {
                        clearKeys();
                        this.resetCursor();
                        GameCanvas.subState = 11;
                    }
                    break;
                case 1:
                    if (GameCanvas.upPressed) {
                        clearKeys();
                        --this.menuCursor;
                        if (this.menuCursor <= 0) {
                            this.menuCursor = 0;
                        }
                    }

                    if (GameCanvas.downPressed) {
                        clearKeys();
                        ++this.menuCursor;
                        if (this.menuCursor >= itemMenuLabels.length - 1) {
                            this.menuCursor = itemMenuLabels.length - 1;
                        }
                    }

                    if (GameCanvas.backPressed) {
                        clearKeys();
                        this.subState = 0;
                    }

                    if (this.menuCursor == 0) {
                        if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
                            clearKeys();
                            // Modes 3 and 2 go to subState 4 at stage 1, where drawItemList shows
                            // the cannot-use popup and the next confirm simply returns. wholeTeam
                            // 0 first asks for a target. Anything else goes to subState 4 to apply
                            // to the whole party; that path leaves stage as it was.
                            if (gameCanvas.data.inventory.consumables[this.cursorRow + this.pageStart].mode == 3) {
                                this.subState = 4;
                                this.stage = 1;
                            } else if (gameCanvas.data.inventory.consumables[this.cursorRow + this.pageStart].mode == 2) {
                                this.subState = 4;
                                this.stage = 1;
                            } else if (gameCanvas.data.inventory.consumables[this.cursorRow + this.pageStart].wholeTeam == 0) {
                                this.subState = 2;
                            } else {
                                this.subState = 4;
                            }
                            this.targetSide = 0;
                            this.targetIndex = 0;
                        }
                    } else if (this.menuCursor == 1 && (GameCanvas.actionPressed || GameCanvas.confirmKey)) {
                        clearKeys();
                        this.quantity = 1;
                        this.subState = 3;
                    }
                    break;
                case 2:
                    if (GameCanvas.upPressed) {
                        clearKeys();
                        this.targetSide = 0;
                        --this.targetIndex;
                        if (this.targetIndex <= 0) {
                            this.targetIndex = 0;
                        }
                    }
                    if (GameCanvas.downPressed) {
                        clearKeys();
                        if (gameCanvas.data.memberIds.length > 1) {
                            this.targetSide = 1;
                            ++this.targetIndex;
                            if (this.targetIndex > gameCanvas.data.memberIds.length - 1) {
                                this.targetIndex = gameCanvas.data.memberIds.length - 1;
                            }
                        }
                    }
                    if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
                        clearKeys();
                        // Confirming a target moves to stage 0 of subState 4. There the bars
                        // preview the target, and the next confirm applies the item.
                        this.stage = 0;
                        this.subState = 4;
                    }
                    if (GameCanvas.backPressed) {
                        clearKeys();
                        this.subState = 0;
                    }
                    break;
                case 3:
                    // Same quantity rules as the equipment sell dialog, measured against the
                    // consumable's stack size.
                    if (GameCanvas.upPressed && this.countStackInBag(this.cursorRow + this.pageStart) > 1) {
                        ++this.quantity;
                        if (this.quantity > this.countStackInBag(this.cursorRow + this.pageStart)) {
                            this.quantity = this.countStackInBag(this.cursorRow + this.pageStart);
                        }
                    }

                    if (GameCanvas.downPressed) {
                        --this.quantity;
                        if (this.quantity <= 1) {
                            this.quantity = 1;
                        }
                    }

                    if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
                        clearKeys();
                        this.subState = 0;
                        // Gold rises by target·quantity/4, the amount the dialog showed, before
                        // removeConsumable takes quantity units from that index.
                        gameCanvas.data.gold = gameCanvas.data.gold + (gameCanvas.data.inventory.consumables[this.cursorRow + this.pageStart].target * this.quantity / 4);
                        gameCanvas.data.inventory.removeConsumable(this.cursorRow + this.pageStart, this.quantity);
                        this.resetCursor();
                        this.cursorIndex = 0;
                        // Selling the whole last stack leaves no consumables to describe.
                        if (gameCanvas.data.inventory.consumables != null) {
                            this.descLines = DrawUtil.splitText(gameCanvas.data.inventory.consumables[this.cursorRow + this.pageStart].description, 100);
                        }
                    }

                    if (GameCanvas.backPressed) {
                        clearKeys();
                        this.subState = 0;
                    }
                    break;
                case 4:
                    if (this.stage == 0) {
                        if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
                            GameCanvas.clearKeys();
                            // A single target receives the item only while alive, or while dead if
                            // the item has both amount and ragePercent above 0; either way one
                            // unit is removed. A dead target with any other item gets nothing, but
                            // the screen still moves to stage 1.
                            if (gameCanvas.data.inventory.consumables[this.cursorRow + this.pageStart].wholeTeam == 0) {
                                if (gameCanvas.data.getHp(gameCanvas.data.memberIds[this.targetIndex]) > 0) {
                                    gameCanvas.data.useItem(this.targetIndex, this.cursorRow, this.pageStart);
                                    gameCanvas.data.inventory.removeConsumable(this.cursorRow + this.pageStart, 1);
                                }
                                else if (gameCanvas.data.inventory.consumables[this.cursorRow + this.pageStart].amount > 0 && gameCanvas.data.inventory.consumables[this.cursorRow + this.pageStart].ragePercent > 0){
                                    gameCanvas.data.useItem(this.targetIndex, this.cursorRow, this.pageStart);
                                    gameCanvas.data.inventory.removeConsumable(this.cursorRow + this.pageStart, 1);
                                }
                            } else {
                                // Party-wide items call useItem once per member index and then
                                // remove one unit. When removeConsumable returns true, the cursor
                                // is reset and the description reloaded.
                                for(int i = 0; i < gameCanvas.data.memberIds.length; i++){
                                    gameCanvas.data.useItem(i, this.cursorRow, this.pageStart);
                                }
                                if (gameCanvas.data.inventory.removeConsumable(this.cursorRow + this.pageStart, 1)) {
                                    this.resetCursor();
                                    if (gameCanvas.data.inventory.consumables != null) {
                                        this.descLines = DrawUtil.splitText(gameCanvas.data.inventory.consumables[this.cursorRow + this.pageStart].description, 100);
                                    }
                                }
                            }

                            // resetList sets the equipment bag's description, so it runs before
                            // the drug's description is set.
                            this.resetList();
                            this.resetCursor();
                            if (gameCanvas.data.inventory.consumables != null) {
                                this.descLines = DrawUtil.splitText(gameCanvas.data.inventory.consumables[0].description, 100);
                            }
                            this.stage = 1;
                        } else if (GameCanvas.backPressed) {
                            clearKeys();
                            if (gameCanvas.data.inventory.consumables[this.cursorRow + this.pageStart].wholeTeam == 0) {
                                this.subState = 2;
                            } else {
                                this.subState = 1;
                            }
                        }
                    } else {
                        // Stage 1 waits for a confirm, then returns to the list at the first
                        // consumable and clears the equip flags.
                        if (this.stage != 1) {
                            break;
                        }
                        if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
                            clearKeys();
                            this.stage = 0;
                            this.resetCursor();
                            this.cursorIndex = 0;
                            if (gameCanvas.data.inventory.consumables != null) {
                                this.descLines = DrawUtil.splitText(gameCanvas.data.inventory.consumables[0].description, 100);
                            }
                            this.levelMet = false;
                            this.canUseItem = false;
                            this.subState = 0;
                        }
                    }
            }
        }

    }

    /**
     * Input for screen 3. While a refusal popup is open (confirmMode 1 to 3), only confirm is
     * handled, and it closes the popup.
     */
    private void updateCharacterList() {
        switch (this.confirmMode) {
            case 0:
                // The party cursor is clamped rather than wrapped, and each move loads that
                // member's description.
                if (GameCanvas.upPressed) {
                    GameCanvas.clearKeys();
                    --this.cursorIndex;
                    if (this.cursorIndex < 0) {
                        this.cursorIndex = 0;
                    }

                    this.resetCursor();
                    this.descLines = DrawUtil.splitText(CharacterData.descriptions[gameCanvas.data.memberIds[this.cursorIndex]], 100);
                }

                if (GameCanvas.downPressed) {
                    GameCanvas.clearKeys();
                    ++this.cursorIndex;
                    if (this.cursorIndex > gameCanvas.data.memberIds.length - 1) {
                        this.cursorIndex = gameCanvas.data.memberIds.length - 1;
                    }

                    this.resetCursor();
                    this.descLines = DrawUtil.splitText(CharacterData.descriptions[gameCanvas.data.memberIds[this.cursorIndex]], 100);
                }

                // Left leads to screen 2 and right to screen 4, each starting at its first row.
                if (GameCanvas.leftPressed) {
                    GameCanvas.clearKeys();
                    this.resetCursor();
                    if (gameCanvas.data.inventory.consumables != null) {
                        this.descLines = DrawUtil.splitText(gameCanvas.data.inventory.consumables[0].description, 100);
                    }

                    this.cursorIndex = 0;
                    this.screenState = 2;
                }

                if (GameCanvas.rightPressed) {
                    GameCanvas.clearKeys();
                    this.resetCursor();
                    this.cursorIndex = 0;
                    this.screenState = 4;
                    this.descLines = GameCanvas.loadTaskText(gameCanvas.progress);
                }

                if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
                    GameCanvas.clearKeys();
                    // Confirm toggles the member in or out of the formation. Any non-zero result
                    // opens the matching popup.
                    this.confirmMode = this.evaluateSlot(this.cursorIndex);
                }

                if (GameCanvas.backPressed) {
                    clearKeys();
                    this.resetCursor();
                    GameCanvas.subState = 11;
                }
                break;
            case 1:
                if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
                    GameCanvas.clearKeys();
                    this.confirmMode = 0;
                }
                break;
            case 2:
                if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
                    GameCanvas.clearKeys();
                    this.confirmMode = 0;
                }
                break;
            case 3:
                if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
                    GameCanvas.clearKeys();
                    this.confirmMode = 0;
                }
        }

    }

    // 切换成员出战/待命，返回提示类型
    private int evaluateSlot(int index) {
        // Toggles memberIds[index] in or out of gameCanvas.data.formation, which holds member ids
        // and marks empty slots with negative values. Returns 0 when the formation changed, 1 when
        // adding to three filled slots, 2 for the member in slot 0, and 3 when removing the only
        // living formation member. It returns -1 when no empty slot is found.
        int result = -1;
        int formationIndex = -1;
        if (gameCanvas.data.getFormationIndex(gameCanvas.data.memberIds[index]) != -1) {
            formationIndex = gameCanvas.data.getFormationIndex(gameCanvas.data.memberIds[index]);
        }

        // Counts slots holding a member id, so 3 means the formation is full whatever its length.
        int filledSlots = 0;

        for (int i = 0; i < gameCanvas.data.formation.length; ++i) {
            if (gameCanvas.data.formation[i] >= 0) {
                ++filledSlots;
            }
        }

        // Counts formation members with HP above 0; this decides whether a living member may
        // leave.
        int aliveInParty = 0;

        for (int i = 0; i < gameCanvas.data.memberIds.length; ++i) {
            if (gameCanvas.data.getFormationIndex(gameCanvas.data.memberIds[i]) != -1 && gameCanvas.data.getHp(gameCanvas.data.memberIds[i]) > 0) {
                ++aliveInParty;
            }
        }

        // Example: with formation {4, 1, -1} and reserve member 2, filledSlots is 2, so slot 2
        // becomes 2 and 0 is returned. The slot-0 member can never be removed, whatever its HP.
        if (formationIndex == -1) {
            if (filledSlots < 3) {
                for (int slot = 0; slot < gameCanvas.data.formation.length; ++slot) {
                    if (gameCanvas.data.formation[slot] < 0) {
                        gameCanvas.data.formation[slot] = gameCanvas.data.memberIds[index];
                        result = 0;
                        break;
                    }
                }
            } else {
                result = 1;
            }
        } else if (formationIndex == 0) {
            result = 2;
        } else if (aliveInParty == 1) {
            // When only one formation member is alive, that member is refused, but a dead member
            // may still leave because the living one stays.
            if (gameCanvas.data.getHp(gameCanvas.data.memberIds[index]) > 0) {
                result = 3;
            } else {
                gameCanvas.data.formation[formationIndex] = -1;
                result = 0;
            }
        } else {
            gameCanvas.data.formation[formationIndex] = -1;
            result = 0;
        }

        return result;
    }

    /**
     * Clears all seven key flags. A press is therefore handled once, and only by the first branch
     * that consumes it in a frame; the later checks in the same handler see false.
     */
    private static void clearKeys() {
        GameCanvas.actionPressed = false;
        GameCanvas.upPressed = false;
        GameCanvas.downPressed = false;
        GameCanvas.confirmKey = false;
        GameCanvas.backPressed = false;
        GameCanvas.leftPressed = false;
        GameCanvas.rightPressed = false;
    }

    /**
     * Returns the shared list cursor and ticker to their start and drops descLines. cursorIndex is
     * left alone, so callers set it themselves when the target screen needs it.
     */
    private void resetCursor() {
        this.textIndex = 0;
        this.textOffset = 0;
        this.animTimer = 0;
        this.cursorRow = 0;
        this.pageStart = 0;
        this.descLines = null;
    }
}
