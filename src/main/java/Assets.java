/*
 * The party and everything the save record keeps of it: the members and the battle formation,
 * each member's level, experience, HP, spirit and energy, their equipment, their skills, the gold,
 * the crystals and the bag. A member's stats are the base of the character at its level plus the
 * bonuses of what it wears.
 */
public class Assets {

	/** Hero position kept for the next map load: x and y in pixels, then the direction. */
	public static int[] savedPosition = new int[3];
	/**
	 * Reward kinds a chest row points at: category (0 gold, 1 drug, 2 equipment, 3 experience)
	 * and the drug or equipment id.
	 */
	public static int[][] rewardTypes = { { 0, 0 }, { 3, 0 }, { 1, 0 }, { 1, 5 }, { 2, 0 }, { 2, 9 } };

	/** Columns of a stats row. */
	private static final int LEVEL = 0, EXP = 1, HP = 2, SPIRIT = 3, ENERGY = 4;
	/** Per character id: HP, spirit, attack min, attack max, defence, critical, dodge at level 0. */
	private static final int[][] BASE = { { 120, 40, 12, 18, 6, 5, 5 }, { 150, 20, 14, 20, 8, 4, 3 }, { 100, 60, 10, 15, 5, 6, 8 },
			{ 90, 80, 8, 13, 4, 5, 9 }, { 130, 50, 11, 17, 7, 7, 6 } };
	/** Per character id: what each level adds to the same seven stats. */
	private static final int[][] GROWTH = { { 20, 6, 3, 4, 2, 0, 0 }, { 25, 3, 3, 5, 2, 0, 0 }, { 16, 9, 2, 4, 1, 0, 0 },
			{ 14, 11, 2, 3, 1, 0, 0 }, { 21, 7, 3, 4, 2, 0, 0 } };
	/** The item bonus that adds to each of the seven stats (attack counts for both ends). */
	private static final int[] BONUS = { Item.HP, Item.SPIRIT, Item.ATTACK, Item.ATTACK, Item.DEFENSE, Item.CRIT, Item.DODGE };

	public int[] memberIds = { 0 };
	/** Member id per battle slot, -1 for an empty slot. */
	public int[] formation = { 0, -1, -1 };
	public String[] memberNames = { "西门炎", "猛小虎", "赵琳", "董文玲", "李开仁" };
	/** Per character id: level, experience, HP, spirit, energy. */
	public int[][] stats = new int[5][5];
	/** Per character id: item id and grade of each of the four slots. */
	public int[][] gear = new int[5][8];
	public Item[][] equipped = new Item[5][4];
	public Item[] candidates;
	public int[][] candidateIds;
	public Skill[][] skills = new Skill[5][];
	public int gold;
	/** Crystals, spent on enhancing. */
	public int points;
	public int mode;
	public int level;
	public int exp;
	public int rank;
	public Inventory inventory = new Inventory();
	/** The item last shown in a preview, kept so that each frame's previews read its data once. */
	private Item preview;

	/** One skill of a member. */
	public static class Skill {
		public String name;
		public String description;
		public int kind;
		public int iconIndex;

		Skill(String name, String description, int kind, int iconIndex) {
			this.name = name;
			this.description = description;
			this.kind = kind;
			this.iconIndex = iconIndex;
		}
	}

	public Assets() {
		for (int id = 0; id < stats.length; id++) {
			for (int slot = 0; slot < 4; slot++) {
				gear[id][2 * slot] = -1;
			}
			skills[id] = new Skill[] { new Skill(memberNames[id] + "的绝技", "对单个敌人造成两倍伤害，消耗10点霸气", 0, id) };
		}
		refresh();
		for (int id = 0; id < stats.length; id++) {
			setSlotCount(id, 1);
		}
	}

	/** Rebuilds the equipped items and the bag's stacks from the saved rows. */
	public void refresh() {
		for (int id = 0; id < gear.length; id++) {
			for (int slot = 0; slot < 4; slot++) {
				equipped[id][slot] = new Item(gear[id][2 * slot], gear[id][2 * slot + 1], 1);
			}
		}
		inventory.refresh();
	}

	/** Stat s of a member, with the item (itemId, grade) in place of what slot holds (slot -1: as worn). */
	private int stat(int id, int s, int slot, int itemId, int grade) {
		if (slot >= 0 && (preview == null || preview.itemId != itemId || preview.grade != grade)) {
			preview = new Item(itemId, grade, 1);
		}
		int value = BASE[id][s] + GROWTH[id][s] * stats[id][LEVEL];
		for (int i = 0; i < 4; i++) {
			Item item = i == slot ? preview : equipped[id][i];
			value += item.itemId < 0 ? 0 : item.bonus(BONUS[s]);
		}
		return value;
	}

	public int getMaxHp(int id) {
		return stat(id, 0, -1, 0, 0);
	}

	public int getMaxSpirit(int id) {
		return stat(id, 1, -1, 0, 0);
	}

	public int getAttackMin(int id) {
		return stat(id, 2, -1, 0, 0);
	}

	public int getAttackMax(int id) {
		return stat(id, 3, -1, 0, 0);
	}

	public int getDefense(int id) {
		return stat(id, 4, -1, 0, 0);
	}

	public int getCrit(int id) {
		return stat(id, 5, -1, 0, 0);
	}

	public int getDodge(int id) {
		return stat(id, 6, -1, 0, 0);
	}

	public int previewMaxHp(int id, int slot, int itemId, int grade) {
		return stat(id, 0, slot, itemId, grade);
	}

	public int previewMaxSpirit(int id, int slot, int itemId, int grade) {
		return stat(id, 1, slot, itemId, grade);
	}

	public int previewAttackMin(int id, int slot, int itemId, int grade) {
		return stat(id, 2, slot, itemId, grade);
	}

	public int previewAttackMax(int id, int slot, int itemId, int grade) {
		return stat(id, 3, slot, itemId, grade);
	}

	public int previewDefense(int id, int slot, int itemId, int grade) {
		return stat(id, 4, slot, itemId, grade);
	}

	public int previewCrit(int id, int slot, int itemId, int grade) {
		return stat(id, 5, slot, itemId, grade);
	}

	public int previewDodge(int id, int slot, int itemId, int grade) {
		return stat(id, 6, slot, itemId, grade);
	}

	public int getHp(int id) {
		return stats[id][HP];
	}

	public void setHp(int id, int hp) {
		stats[id][HP] = Math.max(0, Math.min(hp, getMaxHp(id)));
	}

	public int getSpirit(int id) {
		return stats[id][SPIRIT];
	}

	public void setMp(int id, int spirit) {
		stats[id][SPIRIT] = Math.max(0, Math.min(spirit, getMaxSpirit(id)));
	}

	public int getEnergy(int id) {
		return stats[id][ENERGY];
	}

	public int getLevel(int id) {
		return stats[id][LEVEL];
	}

	public int getExp(int id) {
		return stats[id][EXP];
	}

	/** Experience a member needs for its next level. */
	public int getNextExp(int id) {
		return stats[id][LEVEL] * 100;
	}

	/** Each character has a job of its own, which its weapons must match. */
	public int getJob(int id) {
		return id;
	}

	/** Adds experience; each full getNextExp raises the level and restores HP and spirit. */
	public void gainExp(int id, int amount) {
		stats[id][EXP] += amount;
		while (stats[id][EXP] >= getNextExp(id)) {
			stats[id][EXP] -= getNextExp(id);
			setSlotCount(id, stats[id][LEVEL] + 1);
		}
	}

	/** Sets a member's level, with full HP and spirit. */
	public void setSlotCount(int id, int level) {
		stats[id][LEVEL] = level;
		stats[id][HP] = getMaxHp(id);
		stats[id][SPIRIT] = getMaxSpirit(id);
	}

	/** A member joins the party, and takes the first free battle slot. */
	public void enableSlot(int id) {
		if (indexOf(memberIds, id) < 0) {
			int[] bigger = new int[memberIds.length + 1];
			System.arraycopy(memberIds, 0, bigger, 0, memberIds.length);
			bigger[memberIds.length] = id;
			memberIds = bigger;
		}
		int free = indexOf(formation, -1);
		if (getFormationIndex(id) < 0 && free >= 0) {
			formation[free] = id;
		}
	}

	/** A member leaves the party and its battle slot. */
	public void clearSlot(int id) {
		int at = indexOf(memberIds, id);
		if (at >= 0) {
			int[] smaller = new int[memberIds.length - 1];
			System.arraycopy(memberIds, 0, smaller, 0, at);
			System.arraycopy(memberIds, at + 1, smaller, at, smaller.length - at);
			memberIds = smaller;
		}
		if (getFormationIndex(id) >= 0) {
			formation[getFormationIndex(id)] = -1;
		}
	}

	private static int indexOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return -1;
	}

	/** Battle slot of a member, or -1. */
	public int getFormationIndex(int id) {
		return indexOf(formation, id);
	}

	/** Each member has a row of its own. */
	public int getEquipRow(int id) {
		return id;
	}

	/**
	 * Puts the item (itemId, grade) into a member's slot; itemId -1 takes the slot's item off.
	 * The bag keeps every piece the party owns, worn or not.
	 */
	public void equip(int id, int slot, int itemId, int grade) {
		gear[id][2 * slot] = itemId;
		gear[id][2 * slot + 1] = grade;
		equipped[id][slot] = new Item(itemId, grade, 1);
		stats[id][HP] = Math.min(stats[id][HP], getMaxHp(id));
		stats[id][SPIRIT] = Math.min(stats[id][SPIRIT], getMaxSpirit(id));
	}

	/** The bag's items that fit a slot (weapons only of the member's job), with their ids and grades. */
	public void loadCandidates(int slot, int id) {
		candidates = null;
		candidateIds = null;
		java.util.Vector fit = new java.util.Vector();
		for (int i = 0; inventory.equipment != null && i < inventory.equipment.length; i++) {
			Item item = inventory.equipment[i];
			if (item.slotType == slot && (slot != 0 || item.jobType == getJob(id))) {
				fit.addElement(item);
			}
		}
		if (fit.size() > 0) {
			candidates = new Item[fit.size()];
			fit.copyInto(candidates);
			candidateIds = new int[candidates.length][];
			for (int i = 0; i < candidates.length; i++) {
				candidateIds[i] = new int[] { candidates[i].itemId, candidates[i].grade };
			}
		}
	}

	/** Uses drug row + pageStart of the bag on member memberIds[memberIndex]. */
	public void useItem(int memberIndex, int row, int pageStart) {
		applyDrug(memberIds[memberIndex], inventory.consumables[row + pageStart]);
	}

	/**
	 * A drug's effect on one member: HP by amount percent plus extraHeal, spirit by ragePercent
	 * plus extraRage, both together revive; mode 1 restores amount energy. Cures and escape act in
	 * battles only.
	 */
	public void applyDrug(int id, DrugData drug) {
		if (drug.mode == 0) {
			if (drug.amount > 0 && drug.ragePercent > 0) {
				setHp(id, Math.max(getHp(id), getMaxHp(id) * drug.amount / 100));
			} else if (drug.amount > 0) {
				setHp(id, getHp(id) + getMaxHp(id) * drug.amount / 100 + drug.extraHeal);
			}
			if (drug.ragePercent > 0) {
				setMp(id, getSpirit(id) + getMaxSpirit(id) * drug.ragePercent / 100 + drug.extraRage);
			}
		} else if (drug.mode == 1) {
			stats[id][ENERGY] = Math.min(CharacterData.maxEnergy(), stats[id][ENERGY] + drug.amount);
		}
	}

	/** Teaches the hero the skill of the paid item. */
	public void learnSkill(int id) {
		Skill[] more = new Skill[skills[id].length + 1];
		System.arraycopy(skills[id], 0, more, 0, skills[id].length);
		more[skills[id].length] = new Skill("万剑归心", "对全体敌人造成伤害，消耗30点霸气", 1, 0);
		skills[id] = more;
	}
}
