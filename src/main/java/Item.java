/*
 * One piece of equipment: its id, grade (enhancement level) and count, with the values of its row
 * in /equip_data and its name from /equip_name. /equip_data is laid out like /drug_data: a row
 * count and a column count, then each value as two bytes, high * 128 + low. Columns: slot type
 * (0 weapon, 1 and 2 armour, 3 ornament), job, required level, price, special, then the bonuses
 * to attack, defence, max HP, max spirit, critical and dodge, and the enhancement cap (ten times
 * the highest grade). Each grade adds a fifth of every bonus. An id of -1 is an empty slot.
 */
import java.io.DataInputStream;

public class Item {

	public static final int ATTACK = 0;
	public static final int DEFENSE = 1;
	public static final int HP = 2;
	public static final int SPIRIT = 3;
	public static final int CRIT = 4;
	public static final int DODGE = 5;
	private static final String[] STAT_NAMES = { "攻", "防", "血", "气", "暴", "闪" };

	public int itemId;
	public int grade;
	public int count;
	public String name = "";
	public String description = "";
	public int price;
	public int slotType;
	public int jobType;
	public int requiredLevel;
	public int maxLevel;
	public int special;
	private int[] bonuses = new int[6];

	public Item(int itemId, int grade, int count) {
		this.itemId = itemId;
		this.grade = grade;
		this.count = count;
		if (itemId < 0) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/equip_data"));
			int rows = in.readByte();
			int cols = in.readByte();
			in.skip(itemId * cols * 2);
			int[] row = new int[cols];
			for (int i = 0; i < cols && itemId < rows; i++) {
				row[i] = in.readByte() * 128 + in.readByte();
			}
			in.close();
			slotType = row[0];
			jobType = row[1];
			requiredLevel = row[2];
			price = row[3];
			special = row[4];
			for (int i = 0; i < bonuses.length; i++) {
				bonuses[i] = row[5 + i];
			}
			maxLevel = row[11];
		} catch (Exception e) {
			DrawUtil.log("equipment " + itemId + " not loaded " + e);
		}
		name = GameStrings.getText("equip_name", itemId);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < bonuses.length; i++) {
			if (bonuses[i] > 0) {
				text.append(STAT_NAMES[i]).append('+').append(bonus(i)).append(' ');
			}
		}
		description = text.toString();
	}

	/** The item's bonus to one stat at its grade. */
	public int bonus(int stat) {
		return bonuses[stat] + bonuses[stat] * grade / 5;
	}
}
