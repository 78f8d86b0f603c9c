import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Free play on map 0: walking, talking, a chest, a door, and the world map behind map 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

	static GameCanvas game;

	@BeforeClass
	public static void newGame() throws Exception {
		game = Host.toMap();
	}

	/** Puts the hero on a tile of a map, the way a door does, and waits for free play. */
	static void teleport(int map, int tileX, int tileY) throws Exception {
		// Tiles are 16 pixels, so tile (5, 10) becomes pixel (80, 160); the position and mapId are
		// set before setScreen so they are in place when screen 7 starts.
		Assets.savedPosition[0] = tileX * 16;
		Assets.savedPosition[1] = tileY * 16;
		game.mapId = map;
		Host.call(game, "setScreen", 7);
		// Waiting for screen 7 first matters: the game is usually already at (8, 11), so
		// awaitFreePlay alone could return before the teleport had happened.
		Host.awaitState(7, -1);
		awaitFreePlay();
	}

	/** Waits for a door, gate or entrance to lead to the map, then for free play there. */
	static void awaitMap(final int map) throws Exception {
		Host.await("map " + map, new Host.Condition() {
			public boolean holds() {
				return game.mapId == map;
			}
		});
		awaitFreePlay();
	}

	static void awaitFreePlay() throws Exception {
		Host.await("free play", new Host.Condition() {
			public boolean holds() {
				// All three must hold; reaching substate 11 while fadeIn is still set does not
				// count as free play.
				return GameCanvas.screenState == 8 && GameCanvas.subState == 11 && !game.fadeIn;
			}
		});
	}

	@Test
	public void a_theHeroWalksIsStoppedByWallsAndPeopleAndTheViewScrolls() throws Exception {
		teleport(0, 5, 10);
		int y = game.player.y;
		Host.hold(game, Host.DOWN, 600);
		assertTrue(game.player.y > y);
		Host.hold(game, Host.LEFT, 2000);
		// Two seconds of LEFT from tile 5 must end against the wall, which pins the hero at x = 24
		// rather than merely further left.
		assertEquals(24, game.player.x);
		teleport(0, 10, 26);
		assertTrue("the view follows the hero down", game.cameraY < 0);
		teleport(0, 13, 11);
		Host.hold(game, Host.RIGHT, 1500);
		// x + 8 is the hero's right edge; walking right for 1.5 s must leave it at or before 264 -
		// 8, and the hero must be flagged as touching someone.
		assertTrue("the talker stops the hero", game.player.x + 8 <= 264 - 8);
		assertTrue(game.player.interacting);
	}

	@Test
	public void b_talkingShowsTheSpeakersTextAndTheEldersChoice() throws Exception {
		teleport(0, 13, 11);
		Host.hold(game, Host.RIGHT, 800);
		Host.press(game, Host.FIRE);
		Host.awaitState(8, 10);
		assertTrue(game.dialogLines[0], game.dialogLines[0].startsWith("qianwu"));
		// pressWhile keeps pressing FIRE for as long as the state stays (8, 10), so every page of
		// the speech is passed.
		Host.pressWhile(game, Host.FIRE, 8, 10);
		Host.awaitState(8, 11);
		teleport(0, 13, 17);
		Host.hold(game, Host.RIGHT, 800);
		Host.press(game, Host.FIRE);
		Host.awaitState(8, 10);
		Host.pressWhile(game, Host.FIRE, 8, 10);
		// The elder's speech ends in substate 30 instead of 11; one FIRE there on the default
		// choice must set pillQuestActive.
		Host.awaitState(8, 30);
		Host.press(game, Host.FIRE);
		assertTrue("yes takes the elder's task", game.pillQuestActive);
	}

	@Test
	public void c_aChestGivesItsRewardOnce() throws Exception {
		teleport(0, 6, 18);
		int gold = game.data.gold;
		// slot is the stack's count, as ModelTest shows for consumables.
		int drugs = game.data.inventory.consumables[0].slot;
		Host.hold(game, Host.DOWN, 800);
		Host.press(game, Host.FIRE);
		Host.awaitState(8, 28);
		Host.pressWhile(game, Host.LEFT_SOFT, 8, 28);
		Host.awaitState(8, 11);
		assertEquals(gold + 100, game.data.gold);
		assertEquals(drugs + 2, game.data.inventory.consumables[0].slot);
		// Still facing the opened chest, another FIRE must leave the state at 11; the 300 ms sleep
		// gives the game time to change state if it were going to.
		Host.press(game, Host.FIRE);
		Thread.sleep(300);
		assertEquals(11, GameCanvas.subState);
		teleport(0, 6, 18);
		Host.hold(game, Host.DOWN, 800);
		Host.press(game, Host.FIRE);
		Thread.sleep(300);
		assertEquals("the opened chest stays open", 11, GameCanvas.subState);
		assertEquals(gold + 100, game.data.gold);
	}

	@Test
	public void d_aDoorLeadsToTheNextMapAndBack() throws Exception {
		teleport(0, 10, 26);
		Host.hold(game, Host.DOWN, 1000);
		awaitMap(1);
		// Arrival on map 1 centres the hero on tile column 10: 10 * 16 + 8 = 168.
		assertEquals(10 * 16 + 8, game.player.x);
		Host.hold(game, Host.UP, 1500);
		awaitMap(0);
	}

	@Test
	public void e_theStoryTriggerPlaysItsScenesAndBattleAndReturnsToTheMap() throws Exception {
		assertEquals(1, game.progress);
		teleport(0, 10, 9);
		game.keyPressed(Host.UP);
		// UP is held until the scene screen 49 appears rather than for a fixed time, then released
		// so it does not carry into the scene.
		Host.awaitState(49, -1);
		game.keyReleased(Host.UP);
		Host.pressWhile(game, Host.FIRE, 49);
		Host.awaitState(46, -1);
		Host.pressWhile(game, Host.FIRE, 46);
		Host.awaitState(49, -1);
		// progress goes from 1 to 2 across the scene and battle, and to 3 once the crawl and its
		// scene are over.
		assertEquals(2, game.progress);
		Host.awaitState(49, 10);
		Host.pressWhile(game, Host.FIRE, 49, 10);
		// the chapter's crawl over its CG, sped up with down, then the scene goes on
		Host.awaitState(49, 29);
		game.keyPressed(Host.DOWN);
		Host.await("the crawl to end", new Host.Condition() {
			public boolean holds() {
				return GameCanvas.subState != 29;
			}
		});
		game.keyReleased(Host.DOWN);
		awaitFreePlay();
		assertEquals(3, game.progress);
		assertEquals(0, game.mapId);
	}

	@Test
	public void f_theGateOnMapOneLeadsToTheWorldMapWhoseEntranceLeadsBack() throws Exception {
		teleport(1, 10, 26);
		Host.hold(game, Host.DOWN, 1000);
		awaitMap(50);
		// up from tile (6, 12) into the first entrance, then fire
		game.keyPressed(Host.UP);
		// 160 is the top of tile row 10; UP stays down until the hero is above it, starting from
		// row 12.
		Host.await("the hero at the entrance", new Host.Condition() {
			public boolean holds() {
				return game.player.y < 160;
			}
		});
		game.keyReleased(Host.UP);
		Host.press(game, Host.FIRE);
		awaitMap(0);
		// The entrance leads back to map 0 at the centre of tile (10, 26), the tile the door test
		// started from.
		assertEquals(10 * 16 + 8, game.player.x);
		assertEquals(26 * 16 + 8, game.player.y);
	}

	@Test
	public void g_aFrameOfFreePlayTicksEachSpritesAnimationOnce() throws Exception {
		teleport(0, 5, 10);
		Unit npc = null;
		// The search starts at 1, passing over sprites[0], and stops at the first visible,
		// animated, still sprite whose type is not 40; it has no other bound.
		for (int i = 1; npc == null; i++) {
			Unit u = game.sprites[i];
			if (u.visible && u.anim != null && !u.moving && u.type != 40) {
				npc = u;
			}
		}
		// park returns the current subState; the finally block restores it even if updateFrame
		// throws, so later tests do not inherit the parked state.
		int sub = Host.park();
		try {
			// Setting the sprite's current action again is expected to restart its animation, so
			// exactly one updateFrame must leave its tick at 1.
			npc.setAction(npc.action);
			Host.call(game, "updateFrame");
		} finally {
			GameCanvas.subState = sub;
		}
		assertEquals(1, Host.get(npc.anim, "tick"));
	}
}
