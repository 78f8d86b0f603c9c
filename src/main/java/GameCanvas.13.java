/*
 * Runs an SMS purchase screen inside the game canvas, for twelve items selected by smsItem.
 * handleSmsInput reads the static key flags to page through the prompt, send a message through
 * sendSms, or leave to another state or scene. sendSms counts each successful send in sentCounts
 * and applies the item's reward once requiredCounts is reached. It then rebuilds promptLines with
 * buildPrompt and persists the counts, multipliers and skillUnlocked to the "sms" record store.
 * drawSmsScreen renders from smsState, smsItem, promptLines and page, so promptLines and a
 * positive linesPerPage must be set before it is drawn, and initSms should run before any prompt
 * is built.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Key flags, menuOpen and the SMS fields are static, so they are shared by every instance and can
 * be read by other classes without a reference to the canvas; the remaining fields belong to each
 * canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Cleared together with inPurchase and returnCount when items 7 and 8 leave the purchase
     * screen through enterScene(2).
     */
    public static boolean menuOpen = false;
    public boolean ready = false;
    public int frame = 0;
    public int step = 0;
    public int timer;
    // Key states: left soft key, right soft key, fire, up, down
    public static boolean leftSoftPressed = false;
    public static boolean rightSoftPressed = false;
    public static boolean firePressed = false;
    public static boolean upPressed = false;
    public static boolean downPressed = false;
    public GameState gameState;
    /**
     * Set to false on the item 7 and 8 exits that go to enterScene(2).
     */
    private boolean inPurchase;
    /**
     * Incremented when items 0, 1, 7, 8 or 9 leave to state 11, and reset to zero on the item 7
     * and 8 exits to scene 2.
     */
    private int returnCount;
    public String message;
    public int mode;
    /**
     * Number of prompt lines shown per page; must be positive, since drawSmsScreen and
     * handleSmsInput both divide by it.
     */
    public int linesPerPage;
    /**
     * When true, the up and down keys change page and the arrow markers are drawn.
     */
    public boolean scrollable;
    /**
     * Zero-based page of promptLines; handleSmsInput keeps it within 0 to (promptLines.length - 1)
     * / linesPerPage.
     */
    public int page;
    public Player player;
    public TextBox textBox;
    /**
     * State that item 5 goes back to, whether the player confirms a result screen or cancels the
     * prompt.
     */
    public int returnState;
    private int layoutX;
    private int layoutY;
    private int layoutWidth;
    private int layoutHeight;
    private int layoutStep;
    private int layoutTimer;
    /**
     * Prompt for the current smsItem, wrapped to width 208 by TextUtil.wrap; rebuilt after every
     * successful send so that the sent and remaining numbers stay current.
     */
    public String[] promptLines;
    // 0 = prompt, 1 = success, 2 = failure
    public static int smsState;
    /**
     * Index 0 to 11 into sentCounts, requiredCounts and itemDescriptions; it also picks the result
     * text and the reward.
     */
    public static int smsItem;
    /**
     * Set to 2 by item 2 and to 4 by item 4, while moneyMultiplier is set to 2 by item 3; both are
     * stored in the record after sentCounts.
     */
    public int expMultiplier;
    public int moneyMultiplier;
    /**
     * Persisted in the record; it is set when the success screen of item 9 is confirmed.
     */
    public static boolean skillUnlocked;
    /**
     * Set by items 10 and 11 on completion; neither of these flags nor reviveAll is part of the
     * saved record.
     */
    public static boolean soulCaptureEnabled;
    public static boolean reviveAll;
    /**
     * Holds the instance from SmsSender.getInstance for the current send; release is called on it
     * only after a successful send.
     */
    public SmsSender smsSender;
    private String smsNumber;
    private String smsContent;
    private static final String[] itemDescriptions;
    private static String promptSuffix;
    /**
     * An item i is complete when sentCounts[i] >= requiredCounts[i]. Items 5, 10 and 11 reset
     * their count to zero on completion so they can be bought again.
     */
    public static int[] sentCounts;
    public static int[] requiredCounts;

    /**
     * Fills the whole 240x320 area with black, then draws in white (16777215 is 0xFFFFFF). In
     * state 0 it draws the current page of promptLines, centred at x 120 with anchor 17
     * (HCENTER|TOP), and labels over both soft keys. States 1 and 2 draw one result line chosen by
     * smsItem, and only the left label.
     */
    private void drawSmsScreen(Graphics graphics) {
        TextUtil.resetClip(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (smsState == 0) {
            graphics.setColor(16777215);
            // Pages below promptLines.length / linesPerPage are full, and the last page draws the
            // remainder. Example: with 10 lines at 4 per page, pages 0 and 1 are full (10 / 4 = 2)
            // and page 2 draws 10 % 4 = 2 lines, indices 8 and 9. With 8 lines the remainder is 0,
            // but handleSmsInput never lets page go past (8 - 1) / 4 = 1.
            if (page < promptLines.length / linesPerPage) {
                for (int i = 0 + page * linesPerPage; i < 0 + page * linesPerPage + linesPerPage; i++) {
                    // The row index within the page sets y: the first row of a page sits at y 22,
                    // the next at 44, and so on.
                    graphics.drawString(promptLines[i], 120, 22 + (i - page * linesPerPage) * 22, 17);
                }
            } else {
                for (int i = 0 + page * linesPerPage; i < 0 + page * linesPerPage + promptLines.length % linesPerPage; i++) {
                    graphics.drawString(promptLines[i], 120, 22 + (i - page * linesPerPage) * 22, 17);
                }
            }
            graphics.setColor(16777215);
            // The arrows at y 4 and y 285 only signal that up and down paging is available, so
            // they are drawn on every page.
            if (scrollable) {
                graphics.drawString("^", 120, 4, 17);
                graphics.drawString("v", 120, 285, 17);
            }
            // MIDP treats anchor 0 as TOP|LEFT, so the left label starts at x 24 and the right one
            // at x 196, above the keys read as leftSoftPressed and rightSoftPressed.
            graphics.drawString("\u786e\u5b9a", 24, 284, 0);
            graphics.drawString("\u53d6\u6d88", 196, 284, 0);
        }
        // Each smsItem value has its own success line; a value outside 0 to 11 draws only the left
        // label.
        if (smsState == 1) {
            if (smsItem == 0) {
                graphics.setColor(16777215);
                graphics.drawString("\u5b66\u4e60\u98de\u5929\u7eb8\u9e22\u6210\u529f", 120, 140, 17);
                // Item 0 adds a second line at y 180 under its result, in both the success and
                // failure screens.
                graphics.drawString("\u63099\u952e\u8c03\u7528", 120, 180, 17);
            }
            if (smsItem == 1) {
                graphics.setColor(16777215);
                graphics.drawString("\u8d2d\u4e70\u4e07\u80fd\u94a5\u5319\u6210\u529f", 120, 140, 17);
            }
            if (smsItem == 2) {
                graphics.setColor(16777215);
                graphics.drawString("\u5f00\u542f\u53cc\u500d\u7ecf\u9a8c\u6210\u529f", 120, 140, 17);
            }
            if (smsItem == 3) {
                graphics.setColor(16777215);
                graphics.drawString("\u5f00\u542f\u53cc\u500d\u91d1\u94b1\u6210\u529f", 120, 140, 17);
            }
            if (smsItem == 4) {
                graphics.setColor(16777215);
                graphics.drawString("\u5f00\u542f\u56db\u500d\u7ecf\u9a8c\u6210\u529f", 120, 140, 17);
            }
            if (smsItem == 5) {
                graphics.setColor(16777215);
                graphics.drawString("\u8d2d\u4e70\u91d1\u94b1\u6210\u529f", 120, 140, 17);
            }
            if (smsItem == 6) {
                graphics.setColor(16777215);
                graphics.drawString("\u5f00\u542f\u5373\u65f6\u5b58\u6863\u6210\u529f", 120, 140, 17);
            }
            if (smsItem == 7) {
                graphics.setColor(16777215);
                graphics.drawString("\u8463\u6587\u73b2\u590d\u6d3b\u6210\u529f", 120, 140, 17);
            }
            if (smsItem == 8) {
                graphics.setColor(16777215);
                graphics.drawString("\u674e\u5f00\u4ec1\u540c\u610f\u6446\u5e73\u6b64\u4e8b", 120, 140, 17);
            }
            if (smsItem == 9) {
                graphics.setColor(16777215);
                graphics.drawString("\u5b66\u4e60\u4e07\u5251\u5f52\u5fc3", 120, 140, 17);
            }
            if (smsItem == 10) {
                graphics.setColor(16777215);
                graphics.drawString("\u6210\u529f\u4f7f\u7528\u6444\u9b42", 120, 140, 17);
            }
            if (smsItem == 11) {
                graphics.setColor(16777215);
                graphics.drawString("\u6210\u529f\u590d\u6d3b\u6240\u6709\u4eba", 120, 140, 17);
            }
            // Result screens show only the left label, matching handleSmsInput, where the left
            // soft key or fire leaves these screens. The right soft key leaves only from state 0,
            // except for item 1.
            graphics.setColor(16777215);
            graphics.drawString("\u786e\u5b9a", 24, 284, 0);
        }
        if (smsState == 2) {
            graphics.setColor(16777215);
            if (smsItem == 0) {
                graphics.drawString("\u53d6\u6d88\u5b66\u4e60\u98de\u5929\u7eb8\u9e22", 120, 140, 17);
                graphics.drawString("\u63099\u952e\u53ef\u4ee5\u7ee7\u7eed\u5b66\u4e60", 120, 180, 17);
            }
            if (smsItem == 1) {
                graphics.drawString("\u8d2d\u4e70\u4e07\u80fd\u94a5\u5319\u5931\u8d25", 120, 140, 17);
            }
            if (smsItem == 2) {
                graphics.setColor(16777215);
                graphics.drawString("\u5f00\u542f\u53cc\u500d\u7ecf\u9a8c\u5931\u8d25", 120, 140, 17);
            }
            if (smsItem == 3) {
                graphics.setColor(16777215);
                graphics.drawString("\u5f00\u542f\u53cc\u500d\u91d1\u94b1\u5931\u8d25", 120, 140, 17);
            }
            if (smsItem == 4) {
                graphics.setColor(16777215);
                graphics.drawString("\u5f00\u542f\u56db\u500d\u7ecf\u9a8c\u5931\u8d25", 120, 140, 17);
            }
            if (smsItem == 5) {
                graphics.setColor(16777215);
                graphics.drawString("\u8d2d\u4e70\u91d1\u94b1\u5931\u8d25", 120, 140, 17);
            }
            if (smsItem == 6) {
                graphics.setColor(16777215);
                graphics.drawString("\u5f00\u542f\u5373\u65f6\u5b58\u6863\u5931\u8d25", 120, 140, 17);
            }
            if (smsItem == 7) {
                graphics.setColor(16777215);
                graphics.drawString("\u8463\u6587\u73b2\u590d\u6d3b\u5931\u8d25", 120, 140, 17);
            }
            if (smsItem == 8) {
                graphics.setColor(16777215);
                graphics.drawString("\u674e\u5f00\u4ec1\u6ca1\u6709\u6446\u5e73\u6b64\u4e8b", 120, 140, 17);
            }
            if (smsItem == 9) {
                graphics.setColor(16777215);
                graphics.drawString("\u5b66\u4e60\u4e07\u5251\u5f52\u5fc3\u5931\u8d25", 120, 140, 17);
            }
            if (smsItem == 10) {
                graphics.setColor(16777215);
                graphics.drawString("\u4f7f\u7528\u6444\u9b42\u5931\u8d25", 120, 140, 17);
            }
            if (smsItem == 11) {
                graphics.setColor(16777215);
                graphics.drawString("\u590d\u6d3b\u961f\u53cb\u5931\u8d25", 120, 140, 17);
            }
            graphics.setColor(16777215);
            graphics.drawString("\u786e\u5b9a", 24, 284, 0);
        }
    }

    /**
     * Reads record 1 of store "sms", creating the store if it is absent. The layout is
     * sentCounts.length ints, then moneyMultiplier, expMultiplier and skillUnlocked, in the same
     * order saveSmsRecord writes them. There is no length prefix, so sentCounts must have the
     * length it had when the record was written. With no records, every field keeps its current
     * value.
     */
    private void loadSmsRecord() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("sms", true)).getNumRecords() > 0) {
                ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream input = new DataInputStream(stream);
                for (int i = 0; i < sentCounts.length; i++) {
                    sentCounts[i] = input.readInt();
                }
                moneyMultiplier = input.readInt();
                expMultiplier = input.readInt();
                skillUnlocked = input.readBoolean();
                input.close();
                stream.close();
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            System.out.println("Can't load Role RMS");
            return;
        }
    }

    /**
     * Writes the same layout loadSmsRecord reads. It overwrites record 1 when a record exists, and
     * otherwise adds one, which in an empty store gets ID 1. Exceptions are swallowed, so the
     * caller gets no sign of a failed save.
     */
    private void saveSmsRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("sms", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            for (int i = 0; i < sentCounts.length; i++) {
                output.writeInt(sentCounts[i]);
            }
            output.writeInt(moneyMultiplier);
            output.writeInt(expMultiplier);
            output.writeBoolean(skillUnlocked);
            byte[] data = stream.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            output.close();
            stream.close();
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Runs the branch for smsItem, but only while SmsSender.sent is false. It sends the message
     * set by setSmsParams, then reads SmsSender.sent for the result. Failure sets state 2. Success
     * increments the count and, once the count reaches requiredCounts, applies the reward and sets
     * state 1; otherwise the state stays 0. Example: with 3 required and 1 already sent, the count
     * becomes 2, the state stays 0 and the prompt shows 2 sent and 1 remaining.
     */
    private void sendSms() {
        if (smsItem == 0 && !SmsSender.sent) {
            smsSender = SmsSender.getInstance();
            setSmsParams();
            smsSender.setMessage(smsNumber, smsContent);
            smsSender.send();
            if (!SmsSender.sent) {
                smsState = 2;
            }
            if (SmsSender.sent) {
                sentCounts[smsItem]++;
                if (sentCounts[smsItem] >= requiredCounts[smsItem]) {
                    smsState = 1;
                }
                // Rebuilding here means the next draw shows the updated sent and remaining numbers
                // without handleSmsInput doing anything.
                promptLines = null;
                promptLines = TextUtil.wrap(buildPrompt(smsItem), 208);
                // Saved after every successful send, so a partly paid item keeps its count across
                // restarts.
                saveSmsRecord();
                smsSender.release();
            }
        }
        if (smsItem == 1 && !SmsSender.sent) {
            smsSender = SmsSender.getInstance();
            setSmsParams();
            smsSender.setMessage(smsNumber, smsContent);
            smsSender.send();
            if (!SmsSender.sent) {
                smsState = 2;
            }
            if (SmsSender.sent) {
                sentCounts[smsItem]++;
                if (sentCounts[smsItem] >= requiredCounts[smsItem]) {
                    smsState = 1;
                }
                promptLines = null;
                promptLines = TextUtil.wrap(buildPrompt(smsItem), 208);
                saveSmsRecord();
                smsSender.release();
            }
        }
        if (smsItem == 2 && !SmsSender.sent) {
            smsSender = SmsSender.getInstance();
            setSmsParams();
            smsSender.setMessage(smsNumber, smsContent);
            smsSender.send();
            if (!SmsSender.sent) {
                smsState = 2;
            }
            if (SmsSender.sent) {
                sentCounts[smsItem]++;
                if (sentCounts[smsItem] >= requiredCounts[smsItem]) {
                    // The multiplier is assigned only at completion, so it takes effect once every
                    // required message is sent; the save below then persists it.
                    expMultiplier = 2;
                    smsState = 1;
                }
                promptLines = null;
                promptLines = TextUtil.wrap(buildPrompt(smsItem), 208);
                saveSmsRecord();
                smsSender.release();
            }
        }
        if (smsItem == 3 && !SmsSender.sent) {
            smsSender = SmsSender.getInstance();
            setSmsParams();
            smsSender.setMessage(smsNumber, smsContent);
            smsSender.send();
            if (!SmsSender.sent) {
                smsState = 2;
            }
            if (SmsSender.sent) {
                sentCounts[smsItem]++;
                if (sentCounts[smsItem] >= requiredCounts[smsItem]) {
                    moneyMultiplier = 2;
                    smsState = 1;
                }
                promptLines = null;
                promptLines = TextUtil.wrap(buildPrompt(smsItem), 208);
                saveSmsRecord();
                smsSender.release();
            }
        }
        if (smsItem == 4 && !SmsSender.sent) {
            smsSender = SmsSender.getInstance();
            setSmsParams();
            smsSender.setMessage(smsNumber, smsContent);
            smsSender.send();
            if (!SmsSender.sent) {
                smsState = 2;
            }
            if (SmsSender.sent) {
                sentCounts[smsItem]++;
                if (sentCounts[smsItem] >= requiredCounts[smsItem]) {
                    expMultiplier = 4;
                    smsState = 1;
                }
                promptLines = null;
                promptLines = TextUtil.wrap(buildPrompt(smsItem), 208);
                saveSmsRecord();
                smsSender.release();
            }
        }
        if (smsItem == 5 && !SmsSender.sent) {
            smsSender = SmsSender.getInstance();
            setSmsParams();
            smsSender.setMessage(smsNumber, smsContent);
            smsSender.send();
            if (!SmsSender.sent) {
                smsState = 2;
            }
            if (SmsSender.sent) {
                sentCounts[smsItem]++;
                if (sentCounts[smsItem] >= requiredCounts[smsItem]) {
                    // Adds 5000 money and 10 points, then resets the count. buildPrompt then shows
                    // zero sent and the full count remaining, and the item can be bought again.
                    this.player.money += 5000;
                    this.player.points += 10;
                    sentCounts[smsItem] = 0;
                    smsState = 1;
                }
                promptLines = null;
                promptLines = TextUtil.wrap(buildPrompt(smsItem), 208);
                saveSmsRecord();
                smsSender.release();
            }
        }
        if (smsItem == 6 && !SmsSender.sent) {
            smsSender = SmsSender.getInstance();
            setSmsParams();
            smsSender.setMessage(smsNumber, smsContent);
            smsSender.send();
            if (!SmsSender.sent) {
                smsState = 2;
            }
            if (SmsSender.sent) {
                sentCounts[smsItem]++;
                if (sentCounts[smsItem] >= requiredCounts[smsItem]) {
                    smsState = 1;
                }
                promptLines = null;
                promptLines = TextUtil.wrap(buildPrompt(smsItem), 208);
                saveSmsRecord();
                smsSender.release();
            }
        }
        if (smsItem == 7 && !SmsSender.sent) {
            smsSender = SmsSender.getInstance();
            setSmsParams();
            smsSender.setMessage(smsNumber, smsContent);
            smsSender.send();
            if (!SmsSender.sent) {
                smsState = 2;
            }
            if (SmsSender.sent) {
                sentCounts[smsItem]++;
                if (sentCounts[smsItem] >= requiredCounts[smsItem]) {
                    smsState = 1;
                }
                promptLines = null;
                promptLines = TextUtil.wrap(buildPrompt(smsItem), 208);
                saveSmsRecord();
                smsSender.release();
            }
        }
        if (smsItem == 8 && !SmsSender.sent) {
            smsSender = SmsSender.getInstance();
            setSmsParams();
            smsSender.setMessage(smsNumber, smsContent);
            smsSender.send();
            if (!SmsSender.sent) {
                smsState = 2;
            }
            if (SmsSender.sent) {
                sentCounts[smsItem]++;
                if (sentCounts[smsItem] >= requiredCounts[smsItem]) {
                    smsState = 1;
                }
                promptLines = null;
                promptLines = TextUtil.wrap(buildPrompt(smsItem), 208);
                saveSmsRecord();
                smsSender.release();
            }
        }
        if (smsItem == 9 && !SmsSender.sent) {
            smsSender = SmsSender.getInstance();
            setSmsParams();
            smsSender.setMessage(smsNumber, smsContent);
            smsSender.send();
            if (!SmsSender.sent) {
                smsState = 2;
            }
            if (SmsSender.sent) {
                sentCounts[smsItem]++;
                if (sentCounts[smsItem] >= requiredCounts[smsItem]) {
                    smsState = 1;
                }
                promptLines = null;
                promptLines = TextUtil.wrap(buildPrompt(smsItem), 208);
                saveSmsRecord();
                smsSender.release();
            }
        }
        if (smsItem == 10 && !SmsSender.sent) {
            smsSender = SmsSender.getInstance();
            setSmsParams();
            smsSender.setMessage(smsNumber, smsContent);
            smsSender.send();
            if (!SmsSender.sent) {
                smsState = 2;
            }
            if (SmsSender.sent) {
                sentCounts[smsItem]++;
                if (sentCounts[smsItem] >= requiredCounts[smsItem]) {
                    // The count is reset before the flag is set, so the completion check in
                    // handleSmsInput does not force state 1 on later visits; the item stays
                    // repeatable.
                    sentCounts[smsItem] = 0;
                    soulCaptureEnabled = true;
                    smsState = 1;
                }
                promptLines = null;
                promptLines = TextUtil.wrap(buildPrompt(smsItem), 208);
                saveSmsRecord();
                smsSender.release();
            }
        }
        if (smsItem == 11 && !SmsSender.sent) {
            smsSender = SmsSender.getInstance();
            setSmsParams();
            smsSender.setMessage(smsNumber, smsContent);
            smsSender.send();
            if (!SmsSender.sent) {
                smsState = 2;
            }
            if (SmsSender.sent) {
                sentCounts[smsItem]++;
                if (sentCounts[smsItem] >= requiredCounts[smsItem]) {
                    sentCounts[smsItem] = 0;
                    reviveAll = true;
                    smsState = 1;
                    // Completion also rewraps textBox.texts[1] at width 192 into textBox.lines.
                    textBox.lines = TextUtil.wrap(textBox.texts[1], 192);
                }
                promptLines = null;
                promptLines = TextUtil.wrap(buildPrompt(smsItem), 208);
                saveSmsRecord();
                smsSender.release();
            }
        }
    }

    /**
     * Handles paging first, when scrollable, and then the current item. Left soft or fire leaves
     * from state 1 or 2, and sends from state 0 while the item is incomplete; right soft cancels
     * from state 0. Items 0, 1, 9 and 10 go to state 11, items 2, 3, 4 and 6 go to state 14, and
     * item 5 goes to returnState. Items 7, 8 and 11 go to enterScene(2) on failure or cancel, and
     * to state 11 on success.
     */
    private void handleSmsInput() {
        if (scrollable) {
            if (upPressed) {
                clearKeys();
                page--;
                if (page < 0) {
                    // Paging wraps around. With 10 lines at 4 per page the last index is (10 - 1)
                    // / 4 = 2, so up from page 0 goes to 2 and down from page 2 goes to 0.
                    page = (promptLines.length - 1) / linesPerPage;
                }
            }
            if (downPressed) {
                clearKeys();
                page++;
                if (page > (promptLines.length - 1) / linesPerPage) {
                    page = 0;
                }
            }
        }
        if (smsItem == 0) {
            // An item that is already complete is forced to the success state on every call, so
            // reopening it shows the success screen and confirming leaves without sending.
            if (sentCounts[smsItem] >= requiredCounts[smsItem]) {
                smsState = 1;
            }
            if (leftSoftPressed || firePressed) {
                clearKeys();
                // The state 2 and 1 checks come before the send, so a state change made by sendSms
                // in this call is acted on only at the next press.
                if (smsState == 2) {
                    clearKeys();
                    returnCount++;
                    setState(11);
                }
                if (smsState == 1) {
                    returnCount++;
                    setState(11);
                }
                if (smsState == 0 && sentCounts[smsItem] < requiredCounts[smsItem]) {
                    sendSms();
                }
            }
            if (rightSoftPressed) {
                clearKeys();
                if (smsState == 0) {
                    returnCount++;
                    setState(11);
                }
            }
        }
        if (smsItem == 1) {
            if (sentCounts[smsItem] >= requiredCounts[smsItem]) {
                smsState = 1;
            }
            if (leftSoftPressed || firePressed) {
                clearKeys();
                if (smsState == 2) {
                    clearKeys();
                    returnCount++;
                    setState(11);
                }
                if (smsState == 1) {
                    returnCount++;
                    setState(11);
                }
                if (smsState == 0 && sentCounts[smsItem] < requiredCounts[smsItem]) {
                    sendSms();
                }
            }
            // Unlike the other items, item 1's right soft key always goes to state 11, but it
            // counts returnCount only from state 0.
            if (rightSoftPressed) {
                clearKeys();
                if (smsState == 0) {
                    returnCount++;
                }
                setState(11);
            }
        }
        if (smsItem == 2) {
            if (sentCounts[smsItem] >= requiredCounts[smsItem]) {
                smsState = 1;
            }
            if (leftSoftPressed || firePressed) {
                clearKeys();
                if (smsState == 2) {
                    setState(14);
                }
                if (smsState == 1) {
                    setState(14);
                }
                if (smsState == 0 && sentCounts[smsItem] < requiredCounts[smsItem]) {
                    sendSms();
                }
            }
            if (rightSoftPressed) {
                clearKeys();
                if (smsState == 0) {
                    setState(14);
                }
            }
        }
        if (smsItem == 3) {
            if (sentCounts[smsItem] >= requiredCounts[smsItem]) {
                smsState = 1;
            }
            if (leftSoftPressed || firePressed) {
                clearKeys();
                if (smsState == 2) {
                    setState(14);
                }
                if (smsState == 1) {
                    setState(14);
                }
                if (smsState == 0 && sentCounts[smsItem] < requiredCounts[smsItem]) {
                    sendSms();
                }
            }
            if (rightSoftPressed) {
                clearKeys();
                if (smsState == 0) {
                    setState(14);
                }
            }
        }
        if (smsItem == 4) {
            if (sentCounts[smsItem] >= requiredCounts[smsItem]) {
                smsState = 1;
            }
            if (leftSoftPressed || firePressed) {
                clearKeys();
                if (smsState == 2) {
                    setState(14);
                }
                if (smsState == 1) {
                    setState(14);
                }
                if (smsState == 0 && sentCounts[smsItem] < requiredCounts[smsItem]) {
                    sendSms();
                }
            }
            if (rightSoftPressed) {
                clearKeys();
                if (smsState == 0) {
                    setState(14);
                }
            }
        }
        // Item 5 has no completion check because sendSms resets its count on completion; it stays
        // purchasable every time.
        if (smsItem == 5) {
            if (leftSoftPressed || firePressed) {
                clearKeys();
                if (smsState == 2) {
                    setState(returnState);
                }
                if (smsState == 1) {
                    setState(returnState);
                }
                if (smsState == 0 && sentCounts[smsItem] < requiredCounts[smsItem]) {
                    sendSms();
                }
            }
            if (rightSoftPressed) {
                clearKeys();
                if (smsState == 0) {
                    setState(returnState);
                }
            }
        }
        if (smsItem == 6) {
            if (sentCounts[smsItem] >= requiredCounts[smsItem]) {
                smsState = 1;
            }
            if (leftSoftPressed || firePressed) {
                clearKeys();
                if (smsState == 2) {
                    setState(14);
                }
                if (smsState == 1) {
                    setState(14);
                }
                if (smsState == 0 && sentCounts[smsItem] < requiredCounts[smsItem]) {
                    sendSms();
                }
            }
            if (rightSoftPressed) {
                clearKeys();
                if (smsState == 0) {
                    setState(14);
                }
            }
        }
        if (smsItem == 7) {
            if (sentCounts[smsItem] >= requiredCounts[smsItem]) {
                smsState = 1;
            }
            if (leftSoftPressed || firePressed) {
                clearKeys();
                if (smsState == 2) {
                    // Failure and cancel for items 7 and 8 clear inPurchase, menuOpen and
                    // returnCount before enterScene(2), while success goes to state 11 instead.
                    inPurchase = false;
                    menuOpen = false;
                    returnCount = 0;
                    enterScene(2);
                }
                if (smsState == 1) {
                    returnCount++;
                    setState(11);
                }
                if (smsState == 0 && sentCounts[smsItem] < requiredCounts[smsItem]) {
                    sendSms();
                }
            }
            if (rightSoftPressed) {
                clearKeys();
                if (smsState == 0) {
                    inPurchase = false;
                    menuOpen = false;
                    returnCount = 0;
                    enterScene(2);
                }
            }
        }
        if (smsItem == 8) {
            if (sentCounts[smsItem] >= requiredCounts[smsItem]) {
                smsState = 1;
            }
            if (leftSoftPressed || firePressed) {
                clearKeys();
                if (smsState == 2) {
                    inPurchase = false;
                    menuOpen = false;
                    returnCount = 0;
                    enterScene(2);
                }
                if (smsState == 1) {
                    returnCount++;
                    setState(11);
                }
                if (smsState == 0 && sentCounts[smsItem] < requiredCounts[smsItem]) {
                    sendSms();
                }
            }
            if (rightSoftPressed) {
                clearKeys();
                if (smsState == 0) {
                    inPurchase = false;
                    menuOpen = false;
                    returnCount = 0;
                    enterScene(2);
                }
            }
        }
        if (smsItem == 9) {
            if (sentCounts[smsItem] >= requiredCounts[smsItem]) {
                smsState = 1;
            }
            if (leftSoftPressed || firePressed) {
                clearKeys();
                if (smsState == 2) {
                    returnCount++;
                    setState(11);
                }
                if (smsState == 1) {
                    // The reward is applied on confirming the success screen, after sendSms has
                    // already saved. skillUnlocked therefore reaches the record at the next
                    // saveSmsRecord.
                    skillUnlocked = true;
                    player.learnSkill(0);
                    returnCount++;
                    setState(11);
                }
                if (smsState == 0 && sentCounts[smsItem] < requiredCounts[smsItem]) {
                    sendSms();
                }
            }
            if (rightSoftPressed) {
                clearKeys();
                if (smsState == 0) {
                    returnCount++;
                    setState(11);
                }
            }
        }
        if (smsItem == 10) {
            if (sentCounts[smsItem] >= requiredCounts[smsItem]) {
                smsState = 1;
            }
            if (leftSoftPressed || firePressed) {
                clearKeys();
                // Item 10 goes to state 11 without changing returnCount.
                if (smsState == 2) {
                    setState(11);
                }
                if (smsState == 1) {
                    setState(11);
                }
                if (smsState == 0 && sentCounts[smsItem] < requiredCounts[smsItem]) {
                    sendSms();
                }
            }
            if (rightSoftPressed) {
                clearKeys();
                if (smsState == 0) {
                    setState(11);
                }
            }
        }
        if (smsItem == 11) {
            if (sentCounts[smsItem] >= requiredCounts[smsItem]) {
                smsState = 1;
            }
            if (leftSoftPressed || firePressed) {
                clearKeys();
                // Item 11's failure and cancel go to enterScene(2) without resetting inPurchase,
                // menuOpen or returnCount.
                if (smsState == 2) {
                    enterScene(2);
                }
                if (smsState == 1) {
                    setState(11);
                }
                if (smsState == 0 && sentCounts[smsItem] < requiredCounts[smsItem]) {
                    sendSms();
                }
            }
            if (rightSoftPressed) {
                clearKeys();
                if (smsState == 0) {
                    enterScene(2);
                }
            }
        }
    }

    /**
     * Loads only the saved counts, multipliers and skill flag; it should run before any prompt is
     * built, so that the numbers it shows come from the record.
     */
    private void initSms() {
        loadSmsRecord();
    }

    /**
     * Sets the same number and content for every item; sendSms calls it before each setMessage.
     */
    private void setSmsParams() {
        smsContent = "SERVICE_CODE_PLACEHOLDER";
        smsNumber = "000000000";
    }

    /**
     * Appends the numbers in the order total, sent, remaining, not in parameter order. Example:
     * arguments (1, 3, 2) put 3 first, then 1, then 2.
     */
    private static String buildCountText(int sent, int total, int remaining) {
        return new StringBuffer().append("1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5171\u53d1")
                .append(total).append("\u6761\u77ed\u4fe1\uff0c").append("\u60a8\u5df2\u7ecf\u53d1\u9001").append(sent)
                .append("\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001").append(remaining)
                .append("\u6761\u77ed\u4fe1\u3002").toString();
    }

    /**
     * Concatenates itemDescriptions[i], the count text, promptSuffix and a fixed closing text.
     * Remaining is computed as required minus sent: with 2 required and 0 sent, it passes (0, 2,
     * 2). An item just reset to zero therefore shows its full required count again.
     */
    private String buildPrompt(int i) {
        String prompt;
        return prompt = new StringBuffer().append(itemDescriptions[i]).append(buildCountText(sentCounts[i], requiredCounts[i], requiredCounts[i] - sentCounts[i])).append(promptSuffix)
                .append("\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002")
                .toString();
    }
}
