import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The SMS purchase page, with the billing stand-in unpaid and, here alone, paid. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {

	private static final int KEY_9 = 57;
	private static GameCanvas game;

	/** A sender that answers paid: test code only. */
	static class PaidSender extends SmsSender {
		public void send() {
			sent = true;
		}
	}

	@BeforeClass
	public static void newGame() throws Exception {
		game = Host.toMap();
		// flying opens after the fifth part of the story
		game.progress = 6;
	}

	@Test
	public void a_anUnpaidSendLeavesTheCountsAndTheGateAsTheyWere() throws Exception {
		Host.press(game, KEY_9);
		Host.awaitState(8, 31);
		assertEquals(0, GameCanvas.battleTurn);
		Host.press(game, Host.FIRE);
		assertEquals("the refusal", 2, GameCanvas.battleTick);
		assertEquals(0, GameCanvas.purchaseFlags[0]);
		Host.press(game, Host.FIRE);
		Host.awaitState(8, 11);
		Host.press(game, KEY_9);
		Host.awaitState(8, 31);
		Host.press(game, Host.RIGHT_SOFT);
		Host.awaitState(8, 11);
		assertFalse("still on foot", (Boolean) Host.get(game, "flying"));
	}

	@Test
	public void b_paidSendsRaiseTheCountsOpenTheGateOnceAndSurviveAReload() throws Exception {
		Field instance = SmsSender.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, new PaidSender());
		Host.press(game, KEY_9);
		Host.awaitState(8, 31);
		Host.press(game, Host.FIRE);
		assertEquals(1, GameCanvas.purchaseFlags[0]);
		Host.press(game, Host.FIRE);
		assertEquals(2, GameCanvas.purchaseFlags[0]);
		assertEquals(1, GameCanvas.battleTick);
		Host.press(game, Host.FIRE);
		Host.awaitState(8, 11);
		Host.press(game, KEY_9);
		assertTrue("the hero flies", (Boolean) Host.get(game, "flying"));
		// the gold pack, from the pause menu: its reward comes once, when the count is complete
		int gold = game.data.gold;
		int crystals = game.data.points;
		Host.press(game, Host.LEFT_SOFT);
		Host.awaitState(8, 14);
		for (int i = 0; i < 4; i++) {
			Host.press(game, Host.DOWN);
		}
		Host.press(game, Host.FIRE);
		Host.awaitState(8, 31);
		assertEquals(5, GameCanvas.battleTurn);
		Host.press(game, Host.FIRE);
		assertEquals(gold, game.data.gold);
		Host.press(game, Host.FIRE);
		assertEquals(gold + 5000, game.data.gold);
		assertEquals(crystals + 10, game.data.points);
		Host.press(game, Host.FIRE);
		Host.awaitState(8, 14);
		assertEquals(gold + 5000, game.data.gold);
		// the counts are in the "sms" record store
		GameCanvas.purchaseFlags[0] = 0;
		Host.call(game, "loadSmsRecord");
		assertEquals(2, GameCanvas.purchaseFlags[0]);
	}
}
