/*
 * The party members' fixed data: their descriptions by member id and the top of the energy gauge.
 */
public final class CharacterData {

	/** Description of each party member, by member id. */
	public static String[] descriptions = { "西门炎：主角", "猛小虎：同伴", "赵琳：同伴", "董文玲：同伴", "李开仁：同伴" };

	private CharacterData() {
	}

	/** The energy gauge is full at 100. */
	public static int maxEnergy() {
		return 100;
	}
}
