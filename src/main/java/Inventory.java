/*
 * The party's bag: the drug stacks and the equipment stacks. The rows are what the save record
 * holds (drugRows: drug id, count; equipRows: item id, grade, count; null when empty);
 * consumables and equipment are the same stacks as objects, rebuilt by refresh after each change.
 */
public class Inventory {

	public int[][] drugRows;
	public int[][] equipRows;
	public DrugData[] consumables;
	public Item[] equipment;
	/** The equipment rows of one category, filled by loadItems. */
	public int[][] rawItems;

	/** Rebuilds consumables and equipment from the rows. */
	public void refresh() {
		consumables = null;
		equipment = null;
		if (drugRows != null) {
			consumables = new DrugData[drugRows.length];
			for (int i = 0; i < drugRows.length; i++) {
				consumables[i] = new DrugData(drugRows[i][0], drugRows[i][1]);
			}
		}
		if (equipRows != null) {
			equipment = new Item[equipRows.length];
			for (int i = 0; i < equipRows.length; i++) {
				equipment[i] = new Item(equipRows[i][0], equipRows[i][1], equipRows[i][2]);
			}
		}
	}

	/** Index of the row that starts with key (its first length values), or -1. */
	private static int find(int[][] rows, int[] key, int length) {
		for (int i = 0; rows != null && i < rows.length; i++) {
			boolean same = true;
			for (int j = 0; j < length; j++) {
				same &= rows[i][j] == key[j];
			}
			if (same) {
				return i;
			}
		}
		return -1;
	}

	/** Adds count to the stack of row, or a new stack; the count is the row's last value. */
	private static int[][] add(int[][] rows, int[] row) {
		int at = find(rows, row, row.length - 1);
		if (at >= 0) {
			rows[at][row.length - 1] += row[row.length - 1];
			return rows;
		}
		int[][] bigger = new int[rows == null ? 1 : rows.length + 1][];
		for (int i = 0; i < bigger.length - 1; i++) {
			bigger[i] = rows[i];
		}
		bigger[bigger.length - 1] = row;
		return bigger;
	}

	/** Takes count from stack index; an emptied stack goes, and the last one leaves null. */
	private static int[][] take(int[][] rows, int index, int count) {
		int last = rows[index].length - 1;
		rows[index][last] -= count;
		if (rows[index][last] > 0) {
			return rows;
		}
		if (rows.length == 1) {
			return null;
		}
		int[][] smaller = new int[rows.length - 1][];
		for (int i = 0, j = 0; i < rows.length; i++) {
			if (i != index) {
				smaller[j++] = rows[i];
			}
		}
		return smaller;
	}

	public void addItem(int drugId, int count) {
		drugRows = add(drugRows, new int[] { drugId, count });
		refresh();
	}

	public void addEquipment(int itemId, int grade, int count) {
		equipRows = add(equipRows, new int[] { itemId, grade, count });
		refresh();
	}

	/** Takes count drugs from stack index; true when the stack is gone. */
	public boolean removeConsumable(int index, int count) {
		int stacks = drugRows.length;
		drugRows = take(drugRows, index, count);
		refresh();
		return drugRows == null || drugRows.length < stacks;
	}

	/** Takes count of the item (itemId, grade) out of the bag; the caller pays for it. */
	public void sellEquipment(int itemId, int grade, int count) {
		int at = find(equipRows, new int[] { itemId, grade }, 2);
		if (at >= 0) {
			equipRows = take(equipRows, at, count);
			refresh();
		}
	}

	/** rawItems = the equipment rows of category 0 (weapons) or any other (the rest). */
	public void loadItems(int category) {
		rawItems = null;
		for (int i = 0; equipment != null && i < equipment.length; i++) {
			if ((equipment[i].slotType == 0) == (category == 0)) {
				rawItems = add(rawItems, new int[] { equipRows[i][0], equipRows[i][1], equipRows[i][2] });
			}
		}
	}

	/** Raises one item (itemId, grade) to the next grade. */
	public void upgradeItem(int itemId, int grade) {
		sellEquipment(itemId, grade, 1);
		addEquipment(itemId, grade + 1, 1);
	}
}
