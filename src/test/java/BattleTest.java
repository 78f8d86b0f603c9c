import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles as the map starts them: the flash, the battle screen, and where the end leads. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

	private static GameCanvas game;

	@BeforeClass
	public static void newGame() throws Exception {
		game = Host.toMap();
	}

	/** What monster contact (or a story scene's battle row) sets; the flash then leads to battle. */
	static void startBattle(boolean scripted, int stage, boolean backToMap) throws Exception {
		Host.set(game, "scriptedBattle", scripted);
		game.scriptedBattleId = stage;
		Host.set(game, "backToMap", backToMap);
		Host.set(game, "battleStarting", true);
		Host.awaitState(46, 11);
	}

	@Test
	public void a_aWonBattleGivesExperienceAndGoldAndReturnsToTheMap() throws Exception {
		game.data.setSlotCount(0, 10);
		int level = game.data.getLevel(0);
		int exp = game.data.getExp(0);
		int gold = game.data.gold;
		startBattle(false, 0, true);
		Host.pressWhile(game, Host.FIRE, 46);
		Host.awaitState(8, -1);
		assertTrue(GameCanvas.battleWon);
		assertTrue(game.data.gold > gold);
		assertTrue(game.data.getLevel(0) > level || game.data.getExp(0) > exp);
	}

	@Test
	public void b_escapeIsRefusedWhereTheBattleForbidsIt() throws Exception {
		startBattle(true, 1, true);
		// attack, skill, drug, escape
		Host.press(game, Host.DOWN);
		Host.press(game, Host.DOWN);
		Host.press(game, Host.DOWN);
		Host.press(game, Host.FIRE);
		assertEquals("无法逃跑", game.battleScene.lines[0]);
		Thread.sleep(1000);
		assertFalse(game.battleScene.over);
		assertEquals("the hero chooses again", 0, game.battleScene.turnOrder[game.battleScene.turnIndex]);
	}

	@Test
	public void c_aLostBattleEndsWhereEndBattleSendsIt() throws Exception {
		game.data.setSlotCount(0, 1);
		game.data.setHp(0, 1);
		// back from escape to attack
		Host.press(game, Host.UP);
		Host.press(game, Host.UP);
		Host.press(game, Host.UP);
		Host.pressWhile(game, Host.FIRE, 46);
		assertFalse(GameCanvas.battleWon);
		// a story battle lost outside sparring ends the game: back to the main menu
		Host.awaitState(3, -1);
	}
}
