/*
 * A map object built on an Effect: its position, size, visibility, state and animation. On the
 * world map the objects are the entrances, one hit box each, and the state is the entrance that
 * the hero stands on (0 for none).
 */
import javax.microedition.lcdui.Graphics;

public class MapObject {

	public int x;
	public int y;
	public boolean visible;
	/** Side of the square used for the on-screen test. */
	public int size;
	public int state;

	private Effect anim;

	public MapObject(Effect anim, int part) {
		this.anim = anim;
		short[] body = anim.getHitBox(0);
		size = Math.max(body[2], body[3]);
		setAnimation(part);
	}

	public void setAnimation(int n) {
		anim.setAction(n);
	}

	public void setState(int state) {
		this.state = state;
	}

	/** True when other's box, with its top-left at (bx, by), overlaps hit box n. */
	public boolean collides(int bx, int by, Unit other, int n) {
		return n < anim.getHitBoxCount() && anim.hits(n, x, y, bx, by, other.width, other.height);
	}

	public void update() {
		anim.update();
	}

	public void draw(Graphics g, int cameraX, int cameraY) {
		anim.paint(g, x + cameraX, y + cameraY);
	}
}
