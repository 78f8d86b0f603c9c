/*
 * The contents of one treasure chest, line id of /reward_data: the chest's type (0 opens freely,
 * 1 needs the master key), then one entry a reward, each "row,amount,message" with row an index
 * into Assets.rewardTypes; the fields are separated by '|'.
 */
public class RewardList {

	public int type;
	public String[] messages;
	public int[][] rewards;

	public RewardList(int id) {
		String line = DrawUtil.loadText("/reward_data", id);
		int bar = line.indexOf('|');
		type = Integer.parseInt(line.substring(0, bar < 0 ? line.length() : bar).trim());
		java.util.Vector entries = new java.util.Vector();
		while (bar >= 0) {
			int next = line.indexOf('|', bar + 1);
			entries.addElement(line.substring(bar + 1, next < 0 ? line.length() : next));
			bar = next;
		}
		messages = new String[entries.size()];
		rewards = new int[entries.size()][2];
		for (int i = 0; i < messages.length; i++) {
			String entry = (String) entries.elementAt(i);
			int c1 = entry.indexOf(',');
			int c2 = entry.indexOf(',', c1 + 1);
			rewards[i][0] = Integer.parseInt(entry.substring(0, c1).trim());
			rewards[i][1] = Integer.parseInt(entry.substring(c1 + 1, c2).trim());
			messages[i] = entry.substring(c2 + 1);
		}
	}
}
