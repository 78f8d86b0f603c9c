/*
 * Test helper: starts MicroEmulator headless once in the test JVM, with the record stores in
 * memory and classes from the class path, so that MIDP (fonts, images, record stores) works.
 * game() starts the MIDlet iApp the same way and gives its canvas; the helpers below press keys
 * through the canvas and wait for the game thread to reach a state.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

public final class Host {

	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private static boolean started;

	private Host() {
	}

	private static synchronized void run(final String[] args) throws InterruptedException {
		if (started) {
			return;
		}
		started = true;
		Thread t = new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(args);
			}
		});
		t.setDaemon(true);
		t.start();
		for (int i = 0; i < 100 && org.microemu.device.DeviceFactory.getDevice() == null; i++) {
			Thread.sleep(100);
		}
	}

	public static void start() throws InterruptedException {
		run(new String[] { "--rms", "memory", "--appclassloader", "system" });
	}

	/**
	 * Starts the game and gives its canvas once the MIDlet shows it. Display.getDisplay is not
	 * called here: MicroEmulator makes a MIDlet's Display on first use without a lock, so a call
	 * racing startApp's could leave the game on a Display that is never shown.
	 */
	public static GameCanvas game() throws Exception {
		run(new String[] { "--rms", "memory", "--appclassloader", "system", "iApp" });
		for (int i = 0; i < 1200; i++) {
			GameCanvas canvas = MIDletBridge.getCurrentMIDlet() == null ? null : (GameCanvas) get(MIDletBridge.getCurrentMIDlet(), "canvas");
			if (canvas != null && canvas.isShown()) {
				return canvas;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the game did not start");
	}

	/** Presses a key and holds it until the game has read it (its flag is cleared), at most 600 ms. */
	public static void press(GameCanvas game, int key) throws InterruptedException {
		game.keyPressed(key);
		for (int i = 0; i < 12 && held(key); i++) {
			Thread.sleep(50);
		}
		game.keyReleased(key);
		Thread.sleep(60);
	}

	private static boolean held(int key) {
		switch (key) {
		case LEFT_SOFT:
			return GameCanvas.confirmKey;
		case RIGHT_SOFT:
			return GameCanvas.backPressed;
		case FIRE:
			return GameCanvas.actionPressed;
		case UP:
			return GameCanvas.upPressed;
		case DOWN:
			return GameCanvas.downPressed;
		case LEFT:
			return GameCanvas.leftPressed;
		case RIGHT:
			return GameCanvas.rightPressed;
		default:
			return GameCanvas.num9Pressed;
		}
	}

	/** Presses the key again while the game stays on screen, at most 15 seconds. */
	public static void pressWhile(GameCanvas game, int key, int screen) throws InterruptedException {
		pressWhile(game, key, screen, -1);
	}

	/** Presses the key again while the game stays on screen and sub-state (-1: any). */
	public static void pressWhile(GameCanvas game, int key, int screen, int sub) throws InterruptedException {
		for (int i = 0; i < 75 && GameCanvas.screenState == screen && (sub < 0 || GameCanvas.subState == sub); i++) {
			press(game, key);
		}
	}

	/** Holds a key for ms milliseconds. */
	public static void hold(GameCanvas game, int key, int ms) throws InterruptedException {
		game.keyPressed(key);
		Thread.sleep(ms);
		game.keyReleased(key);
		Thread.sleep(100);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits until the condition holds, at most 15 seconds. */
	public static void await(String what, Condition condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (condition.holds()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Waits for a screen and, where sub >= 0, a sub-state. */
	public static void awaitState(final int screen, final int sub) throws Exception {
		await("screen " + screen + " sub-state " + sub + " (now " + GameCanvas.screenState + "/" + GameCanvas.subState + ")", new Condition() {
			public boolean holds() {
				return GameCanvas.screenState == screen && (sub < 0 || GameCanvas.subState == sub);
			}
		});
	}

	/** From the logo to the main menu: music off, then any key on the title. */
	public static GameCanvas toMainMenu() throws Exception {
		GameCanvas game = game();
		if (GameCanvas.screenState < 3) {
			awaitState(1, -1);
			press(game, RIGHT_SOFT);
		}
		awaitState(3, -1);
		if (GameCanvas.subState == 0) {
			press(game, FIRE);
		}
		awaitState(3, 4);
		return game;
	}

	/** A new game played through its first scene, to free play on map 0. */
	public static GameCanvas toMap() throws Exception {
		final GameCanvas game = toMainMenu();
		press(game, FIRE);
		awaitState(49, 10);
		pressWhile(game, FIRE, 49);
		await("free play on map 0", new Condition() {
			public boolean holds() {
				return GameCanvas.screenState == 8 && !game.fadeIn && GameCanvas.subState == 11;
			}
		});
		return game;
	}

	/** A field of the game that the game keeps private. */
	public static Object get(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	public static void set(Object owner, String name, Object value) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}

	/**
	 * Parks the game thread on a map sub-state with no routine, so that a test can run one of the
	 * game's own steps on its thread and see what it throws; give the sub-state back afterwards.
	 */
	public static int park() throws InterruptedException {
		int sub = GameCanvas.subState;
		GameCanvas.subState = 99;
		Thread.sleep(150);
		return sub;
	}

	/** Runs owner.update() once with a key down while the game thread is parked. */
	public static void step(GameCanvas game, Object owner, int key) throws Exception {
		int sub = park();
		game.keyPressed(key);
		try {
			call(owner, "update");
		} finally {
			game.keyReleased(key);
			GameCanvas.subState = sub;
		}
	}

	/** Calls one of the game's own private methods with int arguments. */
	public static Object call(Object owner, String name, int... args) throws Exception {
		for (Method m : owner.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				Object[] values = new Object[args.length];
				for (int i = 0; i < args.length; i++) {
					values[i] = args[i];
				}
				return m.invoke(owner, values);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
