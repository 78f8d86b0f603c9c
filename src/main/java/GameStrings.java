/*
 * The game's text tables and the name lists. The first commit does not hold the real texts: each
 * entry is a short line that says what it is, so that every screen shows readable text.
 */
public final class GameStrings {

	/** One-shot lines of the speakers that have no .say file, by the index loadDialogue uses. */
	public static String[] textGroupOne = { "赛华佗：台词", "万事通：台词", "老爷爷：台词", "小孩：台词", "亡命女：台词一", "亡命女：台词二",
			"亡命女：台词三", "亡命女：台词四", "亡命女：台词五", "亡命女：台词六", "老者：台词一", "老者：台词二", "老者：台词三", "老者：台词四",
			"老者：台词五", "老者：台词六", "王大户：台词", "秀才：台词", "镖局伙计：台词", "武器店：欢迎", "防具店：欢迎", "药店：欢迎", "强化商：欢迎",
			"客人：台词", "小二哥：台词", "镖局伙计：台词二", "客人：台词二", "镖局伙计：台词三", "镖局伙计：台词四", "镖局伙计：台词五" };
	/** The three boxes of the task tab: the main task and the two side quests. */
	public static String[] textGroupTwo = { "主线任务", "支线任务一", "支线任务二" };
	/** Side-quest hints: not taken, done, quest two under way, quest one under way. */
	public static String[] textGroupThree = { "任务未接", "任务完成", "支线任务二进行中", "支线任务一进行中" };
	/** Main-menu items. */
	public static String[] textGroupFour = { "开始游戏", "继续游戏", "声音", "故事", "关于", "帮助", "退出" };
	/** Pause-menu items. */
	public static String[] textGroupSix = { "存档", "读档", "双倍经验", "双倍金钱", "购买金钱", "音乐", "退出" };
	/** The label of the sound setting. */
	public static String[] optionNames = { "音乐" };

	private GameStrings() {
	}

	/** Entry index of the name list table ("drug_name", "enemy_name"), one name a line. */
	public static String getText(String table, int index) {
		return DrawUtil.loadText("/" + table, index);
	}
}
