/*
 * Test helper: starts MicroEmulator headless once in the test JVM, with the record stores in
 * memory and classes from the class path, so that MIDP (fonts, images, record stores) works.
 */
public final class Host {

	private static boolean started;

	private Host() {
	}

	public static synchronized void start() throws InterruptedException {
		if (started) {
			return;
		}
		started = true;
		Thread t = new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system" });
			}
		});
		t.setDaemon(true);
		t.start();
		for (int i = 0; i < 100 && org.microemu.device.DeviceFactory.getDevice() == null; i++) {
			Thread.sleep(100);
		}
	}
}
