/*
 * Stand-in for the SMS billing sender, which the emulator cannot provide (it has no messaging API)
 * and which must not send anything from this machine. send() never sends, so sent stays false and
 * every purchase answers unpaid. The game's purchase checks stay in force.
 */
public class SmsSender {

	/** True once a message went out; the game reads it right after send(). */
	public static boolean sent = false;

	private static SmsSender instance;

	private String number;
	private String content;

	public static SmsSender getInstance() {
		if (instance == null) {
			instance = new SmsSender();
		}
		return instance;
	}

	public void setMessage(String number, String content) {
		this.number = number;
		this.content = content;
	}

	/** Sends nothing: the purchase is answered unpaid. */
	public void send() {
		sent = false;
	}

	/** Clears the result, so that a later message can go. */
	public void release() {
		sent = false;
		number = null;
		content = null;
	}
}
