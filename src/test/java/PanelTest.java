import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu, the party panel, the shop, the enhance shop, and saving and continuing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PanelTest {

	private static GameCanvas game;

	@BeforeClass
	public static void newGame() throws Exception {
		game = Host.toMap();
	}

	/** Walks into the person next to tile (x, y) and talks until the panel it opens. */
	static void talkTo(int tileX, int tileY, int key, final int panel) throws Exception {
		MapTest.game = game;
		MapTest.teleport(0, tileX, tileY);
		game.keyPressed(key);
		Host.await("the hero to touch someone", new Host.Condition() {
			public boolean holds() {
				return game.player.interacting;
			}
		});
		game.keyReleased(key);
		Host.press(game, Host.FIRE);
		Host.await("a word or the panel", new Host.Condition() {
			public boolean holds() {
				return GameCanvas.subState == 10 || GameCanvas.subState == panel;
			}
		});
		Host.pressWhile(game, Host.FIRE, 8, 10);
		Host.awaitState(8, panel);
	}

	static void keys(int... keys) throws InterruptedException {
		for (int i = 0; i < keys.length; i++) {
			Host.press(game, keys[i]);
		}
	}

	@Test
	public void a_thePauseMenuOpensAndClosesAndTheSoftKeyOpensThePartyPanel() throws Exception {
		Host.press(game, Host.LEFT_SOFT);
		Host.awaitState(8, 14);
		keys(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
		assertTrue("the music item turns the music on", game.musicOn);
		keys(Host.FIRE, Host.RIGHT_SOFT);
		Host.awaitState(8, 11);
		Host.press(game, Host.RIGHT_SOFT);
		Host.awaitState(8, 12);
		Host.press(game, Host.RIGHT_SOFT);
		Host.awaitState(8, 11);
	}

	@Test
	public void b_equippingFromThePartyPanelChangesTheStats() throws Exception {
		game.data.inventory.addEquipment(0, 2, 1);
		int defense = game.data.getDefense(0);
		Host.press(game, Host.RIGHT_SOFT);
		Host.awaitState(8, 12);
		// status, its menu, the slots; slot 1 (body); its candidates: take off, robe +0, robe +2
		keys(Host.FIRE, Host.FIRE, Host.DOWN, Host.FIRE, Host.DOWN, Host.DOWN, Host.FIRE, Host.FIRE);
		Thread.sleep(200);
		assertEquals(2, game.data.equipped[0][1].grade);
		assertTrue(game.data.getDefense(0) > defense);
		keys(Host.RIGHT_SOFT, Host.RIGHT_SOFT, Host.RIGHT_SOFT);
		Host.awaitState(8, 11);
	}

	@Test
	public void c_aDrugUsedFromThePartyPanelHeals() throws Exception {
		game.data.setHp(0, 10);
		Host.press(game, Host.RIGHT_SOFT);
		Host.awaitState(8, 12);
		// the bag of drugs; the first drug, use, the hero, confirm
		keys(Host.RIGHT, Host.RIGHT, Host.FIRE, Host.FIRE, Host.FIRE, Host.FIRE);
		Thread.sleep(200);
		assertEquals(10 + game.data.getMaxHp(0) * 30 / 100 + 20, game.data.getHp(0));
		assertEquals(2, game.data.inventory.consumables[0].slot);
		assertArrayEquals("the result keeps the drug's text", DrawUtil.splitText(game.data.inventory.consumables[0].description, 100),
				(String[]) Host.get(Host.get(game, "equipPanel"), "descLines"));
		keys(Host.FIRE, Host.RIGHT_SOFT);
		Host.awaitState(8, 11);
	}

	@Test
	public void d_theShopSellsADrugForGoldAndThePanelSellsItBack() throws Exception {
		game.data.gold = 1000;
		talkTo(14, 6, Host.UP, 40);
		// buy, the first drug (wound drug, 50), one
		keys(Host.FIRE, Host.FIRE, Host.FIRE);
		Thread.sleep(200);
		assertEquals(950, game.data.gold);
		assertEquals(3, game.data.inventory.consumables[0].slot);
		// the result, back to the menu, leave
		keys(Host.FIRE, Host.RIGHT_SOFT, Host.RIGHT_SOFT);
		Host.awaitState(8, 11);
		Host.press(game, Host.RIGHT_SOFT);
		Host.awaitState(8, 12);
		// the bag of drugs; the first drug, sell, one
		keys(Host.RIGHT, Host.RIGHT, Host.FIRE, Host.DOWN, Host.FIRE, Host.FIRE);
		Thread.sleep(200);
		assertEquals(950 + 50 / 4, game.data.gold);
		assertEquals(2, game.data.inventory.consumables[0].slot);
		Host.pressWhile(game, Host.RIGHT_SOFT, 8, 12);
	}

	@Test
	public void e_theEnhanceShopRaisesAGradeForGoldAndACrystal() throws Exception {
		game.data.gold = 1000;
		game.data.points = 2;
		game.data.inventory.addEquipment(27, 0, 1);
		talkTo(6, 11, Host.LEFT, 42);
		// weapons, the spear, enhance
		keys(Host.FIRE, Host.FIRE, Host.FIRE);
		Thread.sleep(200);
		assertEquals(1, game.data.points);
		assertEquals(1000 - 150 * 20 / 100, game.data.gold);
		Item last = game.data.inventory.equipment[game.data.inventory.equipment.length - 1];
		assertEquals(26, last.itemId);
		assertEquals(1, last.grade);
		// the result; the spear, now on the second row, once more; its result
		keys(Host.FIRE, Host.DOWN, Host.FIRE, Host.FIRE, Host.FIRE);
		Thread.sleep(200);
		assertEquals(2, game.data.inventory.equipment[game.data.inventory.equipment.length - 1].grade);
		Object shop = Host.get(game, "enhanceScreen");
		assertEquals("the cursor is back on the first row", 0, Host.get(shop, "cursorIndex"));
		assertArrayEquals("and its text shows", DrawUtil.splitText(((Item[]) Host.get(shop, "weapons"))[0].description, 100),
				(String[]) Host.get(shop, "textLines"));
		// back to the menu, leave
		keys(Host.RIGHT_SOFT, Host.RIGHT_SOFT);
		Host.awaitState(8, 11);
	}

	@Test
	public void f_aSavedGameContinuesFromTheMainMenu() throws Exception {
		game.data.gold = 777;
		talkTo(6, 6, Host.UP, 32);
		Host.press(game, Host.LEFT_SOFT);
		Host.press(game, Host.FIRE);
		Host.awaitState(8, 11);
		int x = game.player.x;
		int y = game.player.y;
		int stacks = game.data.inventory.consumables.length;
		// quit to the main menu, then continue
		game.data.gold = 0;
		Host.press(game, Host.LEFT_SOFT);
		Host.awaitState(8, 14);
		keys(Host.UP, Host.FIRE);
		Host.awaitState(3, 0);
		keys(Host.FIRE, Host.RIGHT, Host.FIRE);
		Host.awaitState(8, 11);
		assertEquals(777, game.data.gold);
		assertEquals(1, game.progress);
		assertEquals(0, game.mapId);
		// the hero stands on the tile where he saved
		assertEquals(x / 16, game.player.x / 16);
		assertEquals(y / 16, game.player.y / 16);
		assertEquals(stacks, game.data.inventory.consumables.length);
		assertEquals(2, game.data.equipped[0][1].grade);
		// saved from the pause menu against the chest, the continued hero walks away from it
		MapTest.teleport(0, 6, 19);
		Host.hold(game, Host.DOWN, 300);
		x = game.player.x;
		y = game.player.y;
		Host.press(game, Host.LEFT_SOFT);
		Host.awaitState(8, 14);
		// save, its result, then quit and continue
		keys(Host.FIRE, Host.LEFT_SOFT, Host.FIRE, Host.UP, Host.FIRE);
		Host.awaitState(3, 0);
		keys(Host.FIRE, Host.RIGHT, Host.FIRE);
		Host.awaitState(8, 11);
		assertEquals(x, game.player.x);
		assertEquals(y, game.player.y);
		Host.hold(game, Host.UP, 600);
		assertTrue("the hero walks away", game.player.y < y);
	}

	@Test
	public void g_theSlotListPagesToItsLastCandidateAndTakesOffOnlyFromTheTop() throws Exception {
		// five body candidates: robe +0, robe +2 and armours 1 to 3
		for (int id = 1; id <= 3; id++) {
			game.data.inventory.addEquipment(id, 0, 1);
		}
		Host.press(game, Host.RIGHT_SOFT);
		Host.awaitState(8, 12);
		// status, its menu, the slots; slot 1 (body); its candidates, down past the last
		keys(Host.FIRE, Host.FIRE, Host.DOWN, Host.FIRE, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE,
				Host.FIRE);
		Thread.sleep(200);
		assertEquals("the last candidate is reached", 3, game.data.equipped[0][1].itemId);
		// the candidates again, down to the last, then up until the take-off row is lit
		keys(Host.FIRE, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN);
		Object panel = Host.get(game, "equipPanel");
		for (int i = 0; i < 8 && ((Integer) Host.get(panel, "cursorRow")).intValue() != 0; i++) {
			Host.press(game, Host.UP);
		}
		Host.press(game, Host.FIRE);
		Thread.sleep(200);
		assertEquals("the take-off row takes off", -1, game.data.equipped[0][1].itemId);
		Host.pressWhile(game, Host.RIGHT_SOFT, 8, 12);
	}

	@Test
	public void h_theBagEmptiesATabItsDrugsAndItselfWithoutFaults() throws Exception {
		Host.press(game, Host.RIGHT_SOFT);
		Host.awaitState(8, 12);
		EquipPanel panel = (EquipPanel) Host.get(game, "equipPanel");
		// the bag, its tabs, the ornaments; the only one, sell, one
		keys(Host.RIGHT, Host.FIRE, Host.RIGHT, Host.RIGHT, Host.FIRE, Host.DOWN, Host.FIRE);
		Host.step(game, panel, Host.FIRE);
		assertNull(panel.items);
		Host.step(game, panel, Host.DOWN);
		Host.step(game, panel, Host.UP);
		assertEquals("up from an empty tab leaves the tabs", false, panel.tabActive);
		// the bag of drugs: the whole last stack sold
		keys(Host.RIGHT, Host.FIRE, Host.DOWN, Host.FIRE);
		for (int i = game.data.inventory.consumables[0].slot; i > 1; i--) {
			Host.press(game, Host.UP);
		}
		Host.step(game, panel, Host.FIRE);
		assertNull(game.data.inventory.consumables);
		// no equipment at all: the bag and its tabs
		game.data.inventory.equipRows = null;
		game.data.inventory.refresh();
		Host.step(game, panel, Host.LEFT);
		Host.step(game, panel, Host.FIRE);
		Host.step(game, panel, Host.LEFT);
		assertEquals(2, panel.tabIndex);
		assertNull(panel.items);
		Host.pressWhile(game, Host.RIGHT_SOFT, 8, 12);
	}
}
