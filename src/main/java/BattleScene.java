/*
 * A turn-based battle between the party (the members' stats in Assets) and the enemies
 * (EnemyData). Units act in turnOrder; on a member's turn the player picks a command with up and
 * down and a target with left and right: attack, skill (costs spirit, double damage), a drug from
 * the bag, escape (where the battle allows it) or the paid "kill all enemies". Enemies attack a
 * member. Damage comes from attack and defence, with dodge and critical chances. When a side is
 * down the battle is over: won is true when the enemy side won, GameCanvas.battleWon when the party
 * did, and a party win gives experience and gold where the battle gives rewards. A wiped party in
 * an ordinary battle is offered the paid "revive everyone" first.
 */
import javax.microedition.lcdui.Graphics;

public class BattleScene {

	private static final String[] COMMANDS = { "攻击", "技能", "药品", "逃跑", "摄魂" };
	private static final int COMMAND = 0, TARGET = 1, DRUG = 2, MESSAGE = 3;
	private static final int[] BACKGROUNDS = { 0x2E5A1C, 0x5A4A2E, 0x2E2E4A };

	/** Messages of the paid items: [0] kill all, [1] revive everyone. */
	public String[] texts = { "摄魂：所有敌人被消灭", "全体复活！" };
	/** The message shown now. */
	public String[] lines;
	public int turnIndex;
	public int[] turnOrder;
	public int unitCount;
	/** The enemy side won (the party is down). */
	public boolean won;
	/** The battle has ended; GameCanvas then calls endBattle. */
	public boolean over;

	private GameCanvas canvas;
	private Assets assets;
	private int[] members;
	private EnemyData[] enemies;
	private boolean canEscape;
	private boolean gainsRewards;
	private boolean scripted;
	private boolean reviveOffered;
	private int background;
	private Effect[] memberImages;
	private int phase;
	private int command;
	private int target;
	private int drug;
	private int timer;
	private boolean ending;
	/** The message refused a command: the same member chooses again. */
	private boolean again;

	public BattleScene(GameCanvas canvas, int[] members, int[][] enemyGroups, boolean canEscape, boolean gainsRewards,
			boolean scripted) {
		this.canvas = canvas;
		this.members = members;
		this.canEscape = canEscape;
		this.gainsRewards = gainsRewards;
		this.scripted = scripted;
		enemies = new EnemyData[enemyGroups.length];
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = new EnemyData(enemyGroups[i][0], enemyGroups[i][1]);
		}
	}

	public void init(Assets assets, int memberCount, int enemyCount) {
		this.assets = assets;
		unitCount = memberCount + enemyCount;
		GameCanvas.battleWon = false;
	}

	public void setBackground(int background) {
		this.background = background;
	}

	public void loadResources() {
		memberImages = new Effect[members.length];
		for (int i = 0; i < members.length; i++) {
			String[] paths = GameCanvas.heroSpritePaths(members[i]);
			memberImages[i] = new Effect(paths[0], paths[1]);
		}
	}

	/** Members stand in the lower half, enemies in the upper half; the turns go members first. */
	public void placeUnits() {
		turnOrder = new int[unitCount];
		for (int i = 0; i < unitCount; i++) {
			turnOrder[i] = i;
		}
	}

	public void resetTurn() {
		phase = COMMAND;
		command = 0;
		target = firstAlive(true);
		lines = null;
	}

	/** The first position from from on, going round, whose unit still stands. */
	public int nextTurn(int[] order, int from, int count) {
		for (int i = 0; i < count; i++) {
			int at = (from + i) % count;
			if (alive(order[at])) {
				return at;
			}
		}
		return from % count;
	}

	private boolean isMember(int unit) {
		return unit < members.length;
	}

	private boolean alive(int unit) {
		return isMember(unit) ? assets.getHp(members[unit]) > 0 : enemies[unit - members.length].hp > 0;
	}

	/** The first standing enemy (or member), -1 when none stands. */
	private int firstAlive(boolean enemy) {
		for (int i = 0; i < unitCount; i++) {
			if (!isMember(i) == enemy && alive(i)) {
				return i;
			}
		}
		return -1;
	}

	private void show(String message) {
		lines = DrawUtil.splitText(message, 192);
		phase = MESSAGE;
		timer = 0;
	}

	/** One hit: dodged by chance, critical by chance, at least 1. */
	private int hit(int attack, int defense, int dodge, int crit) {
		if (DrawUtil.rollChance(dodge, 100)) {
			return 0;
		}
		int damage = Math.max(1, attack - defense / 2 + DrawUtil.random(0, attack / 5));
		return DrawUtil.rollChance(crit, 100) ? damage * 2 : damage;
	}

	private void memberAttacks(int unit, EnemyData enemy, int times) {
		int id = members[unit];
		int attack = DrawUtil.random(assets.getAttackMin(id), assets.getAttackMax(id)) * times;
		int damage = hit(attack, enemy.defense, enemy.evasion, assets.getCrit(id));
		enemy.hp = Math.max(0, enemy.hp - damage);
		show(damage == 0 ? enemy.displayName + "闪开了" : assets.memberNames[id] + "对" + enemy.displayName + "造成" + damage + "点伤害");
	}

	private void enemyAttacks(EnemyData enemy) {
		int unit;
		do {
			unit = DrawUtil.random(0, members.length - 1);
		} while (!alive(unit));
		int id = members[unit];
		int damage = hit(enemy.attack, assets.getDefense(id), assets.getDodge(id), 5);
		assets.setHp(id, assets.getHp(id) - damage);
		show(damage == 0 ? assets.memberNames[id] + "闪开了" : enemy.displayName + "对" + assets.memberNames[id] + "造成" + damage + "点伤害");
	}

	/** A side that is down ends the battle; true when it did. */
	private boolean checkEnd() {
		if (firstAlive(true) < 0) {
			int exp = 0;
			int gold = 0;
			for (int i = 0; i < enemies.length; i++) {
				exp += enemies[i].level * 10;
				gold += enemies[i].level * 5;
			}
			if (gainsRewards) {
				for (int i = 0; i < members.length; i++) {
					assets.gainExp(members[i], exp);
				}
				assets.gold += gold;
			}
			GameCanvas.battleWon = true;
			won = false;
			ending = true;
			show(gainsRewards ? "战斗胜利！获得经验" + exp + "，金钱" + gold : "战斗胜利！");
			return true;
		}
		if (firstAlive(false) < 0) {
			if (!scripted && !reviveOffered && GameCanvas.costCheck) {
				reviveOffered = true;
				GameCanvas.battleTurn = 11;
				canvas.setState(31);
				return true;
			}
			won = true;
			ending = true;
			show("战斗失败");
			return true;
		}
		return false;
	}

	/** After an action: the message, then the next standing unit's turn. */
	private void endTurn() {
		turnIndex = nextTurn(turnOrder, turnIndex + 1, unitCount);
		phase = COMMAND;
		command = 0;
		target = firstAlive(true);
	}

	public void update() {
		if (GameCanvas.hasReviveAll) {
			GameCanvas.hasReviveAll = false;
			for (int i = 0; i < members.length; i++) {
				assets.setHp(members[i], assets.getMaxHp(members[i]));
			}
			phase = MESSAGE;
			timer = 0;
			return;
		}
		if (GameCanvas.hasSoulUnlock) {
			GameCanvas.hasSoulUnlock = false;
			for (int i = 0; i < enemies.length; i++) {
				enemies[i].hp = 0;
			}
			show(texts[0]);
			return;
		}
		if (phase == MESSAGE) {
			if (++timer > 12 || GameCanvas.actionPressed) {
				GameCanvas.clearKeys();
				if (ending) {
					over = true;
				} else if (again) {
					again = false;
					phase = COMMAND;
				} else if (!checkEnd()) {
					endTurn();
				}
			}
			return;
		}
		int unit = turnOrder[turnIndex];
		if (!isMember(unit)) {
			enemyAttacks(enemies[unit - members.length]);
			return;
		}
		if (phase == COMMAND) {
			updateCommand(unit);
		} else if (phase == TARGET) {
			updateTarget(unit);
		} else if (phase == DRUG) {
			updateDrug(unit);
		}
	}

	private void updateCommand(int unit) {
		if (GameCanvas.upPressed) {
			GameCanvas.clearKeys();
			command = (command + COMMANDS.length - 1) % COMMANDS.length;
		} else if (GameCanvas.downPressed) {
			GameCanvas.clearKeys();
			command = (command + 1) % COMMANDS.length;
		} else if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
			GameCanvas.clearKeys();
			if (command == 0 || command == 1) {
				if (command == 1 && assets.getSpirit(members[unit]) < 10) {
					show("霸气不足");
					again = true;
					return;
				}
				phase = TARGET;
			} else if (command == 2) {
				if (assets.inventory.consumables == null) {
					show("没有药品");
					again = true;
					return;
				}
				drug = 0;
				target = 0;
				phase = DRUG;
			} else if (command == 3) {
				if (canEscape) {
					won = false;
					ending = true;
					show("逃跑成功");
				} else {
					show("无法逃跑");
					again = true;
				}
			} else {
				GameCanvas.battleTurn = 10;
				canvas.setState(31);
			}
		}
	}

	private void updateTarget(int unit) {
		if (GameCanvas.leftPressed || GameCanvas.rightPressed) {
			int step = GameCanvas.leftPressed ? unitCount - 1 : 1;
			GameCanvas.clearKeys();
			do {
				target = (target + step) % unitCount;
			} while (isMember(target) || !alive(target));
		} else if (GameCanvas.backPressed) {
			GameCanvas.clearKeys();
			phase = COMMAND;
		} else if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
			GameCanvas.clearKeys();
			if (command == 1) {
				assets.setMp(members[unit], assets.getSpirit(members[unit]) - 10);
			}
			memberAttacks(unit, enemies[target - members.length], command == 1 ? 2 : 1);
		}
	}

	/** Up and down pick the drug, left and right the member; fire uses it. */
	private void updateDrug(int unit) {
		DrugData[] drugs = assets.inventory.consumables;
		if (GameCanvas.upPressed || GameCanvas.downPressed) {
			int step = GameCanvas.upPressed ? drugs.length - 1 : 1;
			GameCanvas.clearKeys();
			drug = (drug + step) % drugs.length;
		} else if (GameCanvas.leftPressed || GameCanvas.rightPressed) {
			int step = GameCanvas.leftPressed ? members.length - 1 : 1;
			GameCanvas.clearKeys();
			target = (target + step) % members.length;
		} else if (GameCanvas.backPressed) {
			GameCanvas.clearKeys();
			phase = COMMAND;
			target = firstAlive(true);
		} else if (GameCanvas.actionPressed || GameCanvas.confirmKey) {
			GameCanvas.clearKeys();
			DrugData used = drugs[drug];
			if (used.mode == 3 && canEscape) {
				won = false;
				ending = true;
			} else {
				for (int i = 0; i < members.length; i++) {
					if (i == target || used.wholeTeam != 0) {
						assets.applyDrug(members[i], used);
					}
				}
			}
			assets.inventory.removeConsumable(drug, 1);
			show(assets.memberNames[members[unit]] + "使用了" + used.title);
		}
	}

	public void draw(Graphics g) {
		DrawUtil.resetClip(g);
		g.setColor(BACKGROUNDS[(background + 2) % 3]);
		g.fillRect(0, 0, 240, 320);
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].hp > 0) {
				int x = 20 + i * 200 / Math.max(1, enemies.length);
				boolean aimed = phase == TARGET && target == members.length + i;
				g.setColor(aimed ? 0xFF4040 : 0x803030);
				g.fillRect(x, 60, 36, 36);
				g.setColor(0xFFFFFF);
				g.drawString(enemies[i].displayName, x, 100, Graphics.TOP | Graphics.LEFT);
				drawBar(g, x, 116, enemies[i].hp, enemies[i].maxHp, 0xFF0000);
			}
		}
		for (int i = 0; i < members.length; i++) {
			int id = members[i];
			int x = 10 + i * 78;
			boolean acting = turnOrder[turnIndex] == i && phase != MESSAGE;
			if (memberImages != null && memberImages[i] != null) {
				memberImages[i].paint(g, x + 30, 200);
			}
			g.setColor(acting ? 0xFFFF00 : 0xFFFFFF);
			g.drawString(assets.memberNames[id] + (phase == DRUG && target == i ? "<" : ""), x, 206, Graphics.TOP | Graphics.LEFT);
			drawBar(g, x, 222, assets.getHp(id), assets.getMaxHp(id), 0xFF0000);
			drawBar(g, x, 228, assets.getSpirit(id), assets.getMaxSpirit(id), 0x0000FF);
		}
		g.setColor(0x000000);
		g.fillRect(0, 240, 240, 80);
		g.setColor(0xFFFFFF);
		if (phase == MESSAGE && lines != null) {
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], 24, 246 + i * 16, Graphics.TOP | Graphics.LEFT);
			}
		} else if (phase == DRUG) {
			DrugData used = assets.inventory.consumables[drug];
			g.drawString(used.title + " x" + used.slot, 24, 246, Graphics.TOP | Graphics.LEFT);
			g.drawString(used.description, 24, 262, Graphics.TOP | Graphics.LEFT);
		} else if (isMember(turnOrder[turnIndex])) {
			for (int i = 0; i < COMMANDS.length; i++) {
				g.setColor(i == command ? 0xFFFF00 : 0xFFFFFF);
				g.drawString((i == command ? "> " : "  ") + COMMANDS[i], 24 + (i % 3) * 70, 246 + (i / 3) * 18, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private static void drawBar(Graphics g, int x, int y, int value, int max, int color) {
		g.setColor(0x404040);
		g.fillRect(x, y, 60, 4);
		g.setColor(color);
		g.fillRect(x, y, 60 * value / Math.max(1, max), 4);
	}

	/** Drops the images. */
	public void dispose() {
		memberImages = null;
	}

	/** Drops the units. */
	public void clear() {
		enemies = null;
		members = null;
		assets = null;
	}
}
