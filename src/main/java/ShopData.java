/*
 * The goods of one shop. Line shopId of /shop_goods lists the ids it sells, separated by spaces:
 * drug ids for the drug shop (shopId 2), equipment ids for the others. kind is the shop's type.
 */
public class ShopData {

	public int kind;
	public int[] slots;
	public DrugData[] drugs;
	public Item[] items;

	/** town is the map the shop stands in; every town's shop of one type sells the same goods. */
	public ShopData(int town, int shopId) {
		kind = shopId;
		String line = DrawUtil.loadText("/shop_goods", shopId).trim();
		java.util.Vector ids = new java.util.Vector();
		int start = 0;
		while (start < line.length()) {
			int end = line.indexOf(' ', start);
			if (end < 0) {
				end = line.length();
			}
			if (end > start) {
				ids.addElement(line.substring(start, end));
			}
			start = end + 1;
		}
		slots = new int[ids.size()];
		drugs = new DrugData[slots.length];
		items = new Item[slots.length];
		for (int i = 0; i < slots.length; i++) {
			slots[i] = Integer.parseInt((String) ids.elementAt(i));
			if (kind == 2) {
				drugs[i] = new DrugData(slots[i], 1);
			} else {
				items[i] = new Item(slots[i], 0, 1);
			}
		}
	}
}
