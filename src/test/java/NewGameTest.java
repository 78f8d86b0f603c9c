import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** "Start" on the main menu plays the first story scene and lands on map 0. */
public class NewGameTest {

	@Test
	public void aNewGamePlaysTheFirstSceneFromItsFilesAndLandsOnMapZero() throws Exception {
		GameCanvas game = Host.toMainMenu();
		Host.press(game, Host.FIRE);
		Host.awaitState(49, -1);
		// the first level's files, as the loaders read them
		assertEquals(20, game.mapCols);
		assertEquals(30, game.mapRows);
		assertArrayEquals(new int[] { 0, 1, 0, 0 }, game.cartoonFrames[0]);
		// the hero's start tile: pixel (168, 248) of the scene file, the centre of tile (10, 15)
		assertEquals(10, game.startCellX);
		assertEquals(15, game.startCellY);
		Host.awaitState(49, 10);
		int x = game.sprites[0].x;
		int y = game.sprites[0].y;
		Host.pressWhile(game, Host.FIRE, 49);
		Host.awaitState(8, 11);
		assertEquals(0, game.mapId);
		assertEquals(1, game.progress);
		// the hero stands where the scene left him
		assertEquals(x, game.player.x);
		assertEquals(y, game.player.y);
	}
}
