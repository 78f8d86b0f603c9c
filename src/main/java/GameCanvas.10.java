/*
 * Holds the state of a game screen on a MIDP canvas and writes it to storage. saveGame turns
 * flags, level data, grids, optional layer tables, visited marks and scalar progress into one
 * record in a record store. hasSavedGame only checks whether that store holds any record and
 * stores the answer in canExit. The npcStates table of (id, value) rows is changed only through
 * setPairValue, addPair and removePair, which scan it or rebuild it in place. getStagePairs (fixed
 * rows) and generateStageLayout (random rows) are static and return new arrays without touching
 * the field. drawColoredText draws text on a fixed-width grid using the shared static font, which
 * must be set before it is called.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    public int screenWidth = 160;
    /**
     * Saved as the first int of the scalar block that follows the visited marks.
     */
    public int cursor = 0;
    public int selectedMenuItem = 0;
    public int frameCounter;
    public int scrollX;
    public int scrollY;
    /**
     * Shared by every instance and must be non-null before drawColoredText runs, which uses it
     * both to set the font and to measure the fixed character width.
     */
    public static Font font;
    public static Image[] sprites = null;
    public static Image spriteSheet = null;
    /**
     * Saved as a boolean right after progress, so it keeps its place in the record layout.
     */
    private boolean inCutscene;
    public boolean bonusUnlocked;
    public boolean canGive100;
    public boolean canTradeIce;
    public boolean canGive800;
    /**
     * Set again at the start of every save from whether data.layers.base is null. It is then
     * written ahead of the table so a reader knows whether the table bytes follow.
     */
    public boolean firstTableNull;
    /**
     * Same role as firstTableNull, but tracks data.layers.extra.
     */
    public boolean secondListNull;
    /**
     * Set only by hasSavedGame: true when the save store holds at least one record, false when it
     * holds none, and left unchanged if the check throws.
     */
    public boolean canExit;
    public Assets data;
    // (id, value) pairs
    private int[][] npcStates;
    private int loadProgress;
    /**
     * Saved row by row as bare booleans with no length prefixes, so a reader must rebuild an array
     * of exactly the same shape before reading them back.
     */
    private boolean[][] visited;
    public int progress;
    private boolean needsRepaint;
    private boolean keyHandled;

    /**
     * Builds the whole snapshot in memory with a DataOutputStream and stores it as one record.
     * Each field is written in a fixed order, and any reader has to follow that same order, so
     * adding or reordering a write changes the layout of every later byte.
     */
    private void saveGame() {
        try {
        	// Runs before anything is serialized, so whatever it updates is already in place when
        	// the fields below are captured.
        	copyPlayerPosition();
            // The two null flags are recomputed on every save, so they always match the layer
            // tables at the moment of writing.
            if (this.data.layers.base == null) {
                this.firstTableNull = true;
            } else {
                this.firstTableNull = false;
            }
            if (this.data.layers.extra == null) {
                this.secondListNull = true;
            } else {
                this.secondListNull = false;
            }
            // Passing true creates the store if it does not exist yet, so the first save does not
            // need a separate setup step.
            RecordStore store = RecordStore.openRecordStore("wwtw", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // One-dimensional arrays are written as a length followed by that many ints, so a
            // reader can size its array before filling it.
            dos.writeInt(data.flags.length);
            for (int i = 0; i < data.flags.length; i++) {
                dos.writeInt(data.flags[i]);
            }

            dos.writeInt(data.levels.length);
            for (int i = 0; i < data.levels.length; i++) {
                dos.writeInt(data.levels[i]);
            }
            // Unlike the arrays above, the resource ids get no length prefix, so the reader must
            // already know how many there are.
            for (int i = 0; i < Assets.resourceIds.length; i++) {
                dos.writeInt(Assets.resourceIds[i]);
            }

            // Each 2-D table is written as the row count, then for every row its own length and
            // values, so rows of different lengths survive a save. For example, {{4,5},{6}}
            // becomes 2, 2, 4, 5, 1, 6.
            dos.writeInt(data.grid.length);
            for (int i = 0; i < data.grid.length; i++) {
                dos.writeInt(data.grid[i].length);
                for (int j = 0; j < data.grid[i].length; j++) {
                    dos.writeInt(data.grid[i][j]);
                }
            }

            dos.writeInt(data.tiles.length);
            for (int i = 0; i < data.tiles.length; i++) {
                dos.writeInt(data.tiles[i].length);
                for (int j = 0; j < data.tiles[i].length; j++) {
                    dos.writeInt(data.tiles[i][j]);
                }
            }

            // Both presence flags come before either table. A null table adds no bytes at all, so
            // a reader has to check these flags before trying to read a table.
            dos.writeBoolean(firstTableNull);
            dos.writeBoolean(secondListNull);

            if (!firstTableNull) {
                dos.writeInt(data.layers.base.length);
                for (int i = 0; i < data.layers.base.length; i++) {
                    dos.writeInt(data.layers.base[i].length);
                    for (int j = 0; j < data.layers.base[i].length; j++) {
                        dos.writeInt(data.layers.base[i][j]);
                    }
                }
            }
            if (!secondListNull) {
                dos.writeInt(data.layers.extra.length);
                for (int i = 0; i < data.layers.extra.length; i++) {
                    dos.writeInt(data.layers.extra[i].length);
                    for (int j = 0; j < data.layers.extra[i].length; j++) {
                        dos.writeInt(data.layers.extra[i][j]);
                    }
                }
            }

            // The visited marks are written in row-major order, one boolean per cell.
            for (int i=0;i<visited.length;i++) {
            	for (int j=0;j<visited[i].length;j++) {
            		dos.writeBoolean(visited[i][j]);
            	}
            }

            // Scalar block: seven ints taken from the cursor and the Assets object, then progress,
            // then five booleans. These have fixed widths, so their order alone defines where each
            // value lives.
            dos.writeInt(cursor);
            dos.writeInt(data.selected);
            dos.writeInt(data.choices);
            dos.writeInt(data.cellWidth);
            dos.writeInt(data.cellHeight);

            dos.writeInt(data.cachedImages);
            dos.writeInt(data.counts);

            dos.writeInt(this.progress);
            dos.writeBoolean(inCutscene);
            dos.writeBoolean(bonusUnlocked);
            dos.writeBoolean(canGive100);
            dos.writeBoolean(canTradeIce);
            dos.writeBoolean(canGive800);

            // This local array hides the field of the same name, so from here on data means the
            // serialized bytes, not the Assets object.
            byte[] data = baos.toByteArray();
            // the save always lives in the first record
            if (store.getNumRecords() > 0) {
                // Record IDs in a new record store start at 1. Overwriting ID 1 therefore targets
                // the record that the first save added.
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            dos.close();
            baos.close();
            store.closeRecordStore();
        } catch (Exception e) {
            // Any failure, such as opening the store or writing the record, ends the save
            // silently, and the caller is never told.
            return;
        }
    }

    /**
     * Opens the store with create set to true, so calling it also creates an empty store when none
     * exists. It treats any record count above zero as a saved game.
     */
    private void hasSavedGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("wwtw", true);
            if (store.getNumRecords() > 0) {
            	canExit=true;
            } else {
            	canExit=false;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // If an exception is thrown, canExit keeps whatever value it had before the check.
            return;
        }
    }

    // Draws up to length characters; an '@' marks the next character to be overdrawn in color2.
    private static void drawColoredText(Graphics g, String text, int x, int y, int color1, int color2, int length) {
        // The length is clamped to the range 0 to text.length(). A negative value then draws
        // nothing, and an overlong one draws the whole string instead of making substring throw.
        if(length    < 0){
        	   length = 0;
        }
        if ( length > text.length()) {
        	   length = text.length();
        }
        g.setFont(font);
        int color = g.getColor();
        g.setColor(color1);

        // s2 collects only the characters actually drawn, not the '@' markers. Each character's x
        // is therefore x plus the fixed width times the number of characters drawn before it. For
        // example, with "a@bc" and length 4, 'a' is drawn at x, '@' is skipped, 'b' at x+w and 'c'
        // at x+2w.
        String s2 = "";
        String s = null;
        // flag stays set until the next non-'@' character is drawn, so two markers in a row affect
        // only one character.
        boolean flag = false;
        for (int i = 0; i < length; i++) {
            s = text.substring(i, i + 1);
            if (s.equals("@")) {
                flag = true;
                continue;
            }
            // In MIDP an anchor of 0 is treated as TOP|LEFT, so (x, y) is the top-left corner of
            // each character. Spacing uses one fixed character width rather than each glyph's own
            // width, which keeps columns aligned whatever font is in use.
            g.drawString(s, font.charWidth('\u9676') * s2.length() + x, y, 0);
            if (flag) {
                g.setColor(color2);
                // The marked character is drawn twice at the same spot: first in color1, then over
                // itself in color2.
                g.drawString(s, font.charWidth('\u9676') * s2.length() + x, y, 0);
                g.setColor(color1);
                flag = false;
            }
            s2 = s2 + s;
        }
        // The graphics color in effect on entry is restored, so callers see no side effect on the
        // color.
        g.setColor(color);
    }

    /**
     * Changes only the first row whose id equals index. It does nothing when the table is null or
     * the id is absent, so it never adds a row.
     */
    private void setPairValue(int index, int value) {

        if ( npcStates != null) {
            for (int i = 0; i < npcStates.length; i++) {
                if ( npcStates[i][0] == index) {
                    npcStates[i][1] = value;
                    return;
                }
            }

        }
    }

    /**
     * Appends a row at the end and never checks for an existing row with the same id, so
     * duplicates can build up. setPairValue and removePair then act only on the first match.
     */
    private void addPair(int index, int value) {

        if ( (npcStates == null)) {
        	 // A null table is the empty state, so the first insert makes a table of one row
        	 // instead of growing an existing one.
        	 npcStates = new int[1] [2];
                    npcStates[0][0] = index;
                    npcStates[0][1] = value;
                    return;

        }
    	int tempArray[][];

        // The rows are copied out, the table is made one row longer, and then the rows are copied
        // back. For example, a table of two rows becomes three, with the new row at position 2.
        tempArray = new int[npcStates.length][2];
        for (int i = 0; i < tempArray.length; i++) {
            System.arraycopy(npcStates[i], 0, tempArray[i], 0, 2);
        }
        npcStates = null;
        npcStates = new int[tempArray.length + 1][2];
        for (int i = 0; i < tempArray.length; i++) {
        	 System.arraycopy(tempArray[i], 0, npcStates[i], 0, 2);
        }
        npcStates[tempArray.length][0] = index;
        npcStates[tempArray.length][1] = value;

    }

    /**
     * Removes only the first row whose id matches. The table shrinks by one and later rows shift
     * down, keeping their order.
     */
    private void removePair(int index) {
    	if ((npcStates == null)) {

        	return;
        }
		int[][] tempArray;

        int offset = 0;
        boolean flag = false;
        // The search stops at the first match, and offset records its position for the copy below.
        for (int i = 0; i < npcStates.length; i++) {
            if (npcStates[i][0] == index) {
                flag = true;
                offset = i;
                break;
            }
        }

         if (flag) {
             // Removing the last remaining row puts the table back to null, the same empty state
             // that addPair checks for.
             if (npcStates.length == 1) {
            	 npcStates = null;
                 return;
               }

            // Rows before offset are copied straight across, and rows after it are read from one
            // position later. For example, removing id 21 from {{18,1},{21,3},{22,10}} gives
            // offset 1, so the result is {{18,1},{22,10}}.
            tempArray = new int[npcStates.length - 1][2];
            for (int i = 0; i < tempArray.length; i++) {
            	if (i < offset) {
            		System.arraycopy(npcStates[i], 0, tempArray[i], 0, 2);
            	}else if (i >= offset) {
            		System.arraycopy(npcStates[i + 1], 0, tempArray[i], 0, 2);
            	}
            }
          npcStates = null;
            npcStates = new int[tempArray.length][2];
            for (int i = 0; i < npcStates.length; i++) {
            	System.arraycopy(tempArray[i], 0, npcStates[i], 0, 2);
            }

        }
    }


    /**
     * Returns a new fixed table for each stage index from 0 to 21. Most stages have one row, while
     * stages 2 to 4 have two rows sharing the same value.
     */
    private static int[][] getStagePairs(int index) {
		int npcStates[][] = null;

		switch (index) {
        case 0:
        	npcStates = new int[1] [2];
            // The loop runs once and only ever writes row 0, so each of these cases produces a
            // single fixed row.
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 18;
                npcStates[0][1] = 1;
            }
            break;
        case 1:
        	npcStates = new int[1] [2];
        for (int i = 0; i < 1; i++) {
            npcStates[0][0] = 21;
            npcStates[0][1] = 3;
        }
            break;

        case 2:
		npcStates = new int[2] [2];
            npcStates[0][0] = 22;
            npcStates[0][1] = 10;
			npcStates[1][0] = 23;
            npcStates[1][1] = 10;

			break;
		case 3:
            npcStates = new int[2] [2];
            npcStates[0][0] = 24;
            npcStates[0][1] = 18;
            npcStates[1][0] = 25;
            npcStates[1][1] = 18;
			break;

		case 4:

            npcStates = new int[2] [2];
            npcStates[0][0] = 26;
            npcStates[0][1] = 18;
            npcStates[1][0] = 27;
            npcStates[1][1] = 18;
            break;

        case 5:
        	npcStates = new int[1] [2];
        for (int i = 0; i < 1; i++) {
            npcStates[0][0] = 28;
            npcStates[0][1] = 30;
        }
            break;
        case 6:
        	 npcStates = new int[ 1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 27;
                npcStates[0][1] = 35;
            }
            break;
        case 7:
        	npcStates = new int[1][2];
        for (int i = 0; i < 1; i++) {
            npcStates[0][0] = 29;
            npcStates[0][1] = 35;
        }
        break;
        case 8:
        	npcStates = new int[1][2];
        for (int i = 0; i < 1; i++) {
            npcStates[0][0] = 30;
            npcStates[0][1] = 45;
        }
        break;
        case 9:
        	npcStates = new int[1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 36;
                npcStates[0][1] = 18;
            }
            break;
        case 10:
        	npcStates = new int[1] [2];
        	for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 31;
                npcStates[0][1] = 50;
            }
			break;

		case 11:

            npcStates = new int[1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 31;
                npcStates[0][1] = 55;
            }
            break;
		case 12:
			npcStates = new int[1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 32;
                npcStates[0][1] = 63;
            }
            break;
		case 13:
			npcStates = new int[1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 33;
                npcStates[0][1] = 70;
            }
            break;
		case 14:
			npcStates = new int[1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 34;
                npcStates[0][1] = 70;
            }
            break;
		case 15:
			npcStates = new int[1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 35;
                npcStates[0][1] = 75;
            }
            break;

		case 16:
			npcStates = new int[1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 36;
                npcStates[0][1] = 65;
            }
            break;

		case 17:
            npcStates = new int[1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 37;
                npcStates[0][1] = 80;
            }
            break;

		case 18:
			npcStates = new int[1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 22;
                npcStates[0][1] = 8;
            }
            break;
		case 19:
			npcStates = new int[1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 36;
                npcStates[0][1] = 85;
            }
            break;
		case 20:
			npcStates = new int[1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 38;
                npcStates[0][1] = 45;
            }
            break;
		case 21:
            npcStates = new int[1] [2];
            for (int i = 0; i < 1; i++) {
                npcStates[0][0] = 38;
                npcStates[0][1] = 96;
            }
            break;
        }
        // Any index outside 0 to 21 falls through the switch, so the method returns null.
        return npcStates;
    }
    /**
     * For each listed index, picks a random row count and then fills every row with a random id
     * and value from that case's ranges. The local array shares its name with the field, but it is
     * separate from it and the field is left untouched.
     */
    private static int[][] generateStageLayout(int index) {
		 int npcStates[][] = null;

        switch (index) {
        case 0:
            // Math.abs turns any negative result from RandomUtil.between into a non-negative one
            // before it is used as an array size.
            int numEntries = RandomUtil.between(1, 2);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            // Each row is drawn on its own, so several rows can end up with the same id.
            for (int i = 0; i < numEntries; i++) {
                int npcId = RandomUtil.between(2, 4);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = RandomUtil.between(1, 5);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;

        case 5:
            numEntries = RandomUtil.between(2, 3);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = RandomUtil.between(0, 2);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = RandomUtil.between(4, 7);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 6:
            numEntries = RandomUtil.between(2, 3);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = RandomUtil.between(0, 2);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = RandomUtil.between(7, 10);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 7:
            numEntries = RandomUtil.between(2, 4);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = RandomUtil.between(3, 5);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = RandomUtil.between(10, 15);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 8:
        	numEntries = RandomUtil.between(2, 4);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = RandomUtil.between(3, 5);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = RandomUtil.between(15, 20);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 9:
        	numEntries = RandomUtil.between(2, 4);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = RandomUtil.between(3, 5);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = RandomUtil.between(20, 25);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 10:
            numEntries = RandomUtil.between(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = RandomUtil.between(16, 17);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = RandomUtil.between(82, 85);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 11:
            numEntries = RandomUtil.between(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = RandomUtil.between(16, 17);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = RandomUtil.between(86, 90);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 12:

        	 numEntries = RandomUtil.between(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = RandomUtil.between(16, 17);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = RandomUtil.between(91, 94);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
        	break;
        case 13:
            numEntries = RandomUtil.between(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = RandomUtil.between(16, 17);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = RandomUtil.between(95, 99);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 15:
            numEntries = RandomUtil.between(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = RandomUtil.between(5, 7);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = RandomUtil.between(26, 29);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 16:
            numEntries = RandomUtil.between(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = RandomUtil.between(5, 7);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = RandomUtil.between(30, 32);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 19:
            numEntries = RandomUtil.between(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = RandomUtil.between(5, 7);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = RandomUtil.between(33, 35);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 20:
            numEntries = RandomUtil.between(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = RandomUtil.between(7, 8);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = RandomUtil.between(36, 40);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 21:
            numEntries = RandomUtil.between(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = RandomUtil.between(7, 8);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = RandomUtil.between(41, 45);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 24:
            numEntries = RandomUtil.between(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = RandomUtil.between(0, 2);
                npcId = Math.abs(npcId);
                // In these cases the random number is used as an index into a three-entry list
                // instead of being stored as the id. It must therefore fall between 0 and 2 for
                // the lookup to succeed.
                int npcIds[] = (new int[] {
                    8, 10, 11
                });
                // For example, a random 1 picks id 10 and a random 2 picks id 11.
                npcStates[i][0] = npcIds[npcId];
                int value = RandomUtil.between(46, 49);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;

        case 25:
            numEntries = RandomUtil.between(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = RandomUtil.between(0, 2);
                npcId = Math.abs(npcId);
                int npcIds[] = (new int[] {
                    8, 10, 11
                });
                npcStates[i][0] = npcIds[npcId];
                int value = RandomUtil.between(50, 53);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;

        case 26:
            numEntries = RandomUtil.between(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = RandomUtil.between(0, 2);
                npcId = Math.abs(npcId);
                int npcIds[] = (new int[] {
                    8, 10, 11
                });
                npcStates[i][0] = npcIds[npcId];
                int value = RandomUtil.between(53, 56);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;

        case 27:
            numEntries = RandomUtil.between(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = RandomUtil.between(0, 2);
                npcId = Math.abs(npcId);
                int npcIds[] = (new int[] {
                    8, 10, 11
                });
                npcStates[i][0] = npcIds[npcId];
                int value = RandomUtil.between(57, 60);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 28:
        	numEntries = RandomUtil.between(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                // From here the ids are drawn directly from their range again, as in the earlier
                // cases.
                int npcId = RandomUtil.between(11, 13);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = RandomUtil.between(61, 63);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 29:
            numEntries = RandomUtil.between(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = RandomUtil.between(11, 13);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = RandomUtil.between(64, 65);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 31:
            numEntries = RandomUtil.between(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = RandomUtil.between(14, 15);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = RandomUtil.between(66, 69);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 32:
            numEntries = RandomUtil.between(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = RandomUtil.between(14, 15);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = RandomUtil.between(70, 73);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 33:
            numEntries = RandomUtil.between(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = RandomUtil.between(14, 15);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = RandomUtil.between(74, 77);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;
        case 34:
            numEntries = RandomUtil.between(3, 5);
            numEntries = Math.abs(numEntries);
            npcStates = new int[numEntries] [2];
            for (int i = 0; i < numEntries; i++) {
                int npcId = RandomUtil.between(14, 15);
                npcId = Math.abs(npcId);
                npcStates[i][0] = npcId;
                int value = RandomUtil.between(78, 81);
                value = Math.abs(value);
                npcStates[i][1] = value;
            }
            break;

        }
        // Indices that have no case, such as 1 to 4, 14, 17, 18, 22, 23 and 30, return null, and
        // callers must handle that.
        return npcStates;
    }

}
