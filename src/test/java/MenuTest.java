/*
 * Both tests start a fresh game at the main menu through Host.toMainMenu and drive it only with
 * key presses, waiting on screen and substate. The first test opens pages 3, 5, 2 and 1 from menu
 * items 2 to 5, and RIGHT_SOFT must return to substate 4 each time. The second opens screen 3 at
 * substate 3 and toggles the music with FIRE, polling bgmPlayer through Host.get. It then checks
 * the volume steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From the logo to the main menu, and each page of the menu. */
public class MenuTest {

	@Test
	public void theLogoLeadsToTheMenuWhosePagesOpenAndClose() throws Exception {
		GameCanvas game = Host.toMainMenu();
		// items 2 to 5: sound, story, about, help
		int[] pages = { 3, 5, 2, 1 };
		// One RIGHT before the loop, plus one in each pass, brings the cursor to item 2 first and
		// then to items 3, 4 and 5.
		Host.press(game, Host.RIGHT);
		for (int i = 0; i < pages.length; i++) {
			Host.press(game, Host.RIGHT);
			Host.press(game, Host.FIRE);
			Host.awaitState(3, pages[i]);
			Host.press(game, Host.RIGHT_SOFT);
			Host.awaitState(3, 4);
		}
	}

	@Test
	public void theSoundPageTurnsTheMusicOnAndOff() throws Exception {
		final GameCanvas game = Host.toMainMenu();
		Host.call(game, "setScreen", 3);
		game.subState = 3;
		assertFalse(game.musicOn);
		Host.press(game, Host.FIRE);
		assertTrue(game.musicOn);
		// The player appears asynchronously, so it is polled instead of checked right after the
		// press.
		Host.await("the menu track", new Host.Condition() {
			public boolean holds() throws Exception {
				return Host.get(game, "bgmPlayer") != null;
			}
		});
		Host.press(game, Host.FIRE);
		Host.await("the music to stop", new Host.Condition() {
			public boolean holds() throws Exception {
				return Host.get(game, "bgmPlayer") == null;
			}
		});
		Host.press(game, Host.RIGHT);
		// After RIGHT the volume reads 100, and one LEFT lowers it by 10, to 90.
		assertEquals(100, Host.get(game, "volume"));
		Host.press(game, Host.LEFT);
		assertEquals(90, Host.get(game, "volume"));
		Host.press(game, Host.RIGHT_SOFT);
		Host.awaitState(3, 4);
	}
}
