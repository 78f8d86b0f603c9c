/*
 * A sprite on the map: the hero, the followers, NPCs, monsters, doors, triggers and scene sprites.
 * Its position (x, y) is in world pixels; the hero also keeps its place on the screen (screenX,
 * screenY) and the trail of its recent positions that the followers walk along. It plays the
 * actions of its Effect and carries the fields the map code reads for NPCs, doors, battle
 * triggers, patrols and scripted moves.
 */
import javax.microedition.lcdui.Graphics;

public class Unit {

	/** Walking poses, one per direction code (0 up, 1 down, 2 left, 3 right). */
	public static final int walkUp = 0;
	public static final int walkDown = 1;
	public static final int walkLeft = 2;
	public static final int walkRight = 3;
	/** Standing poses: direction + 4. */
	public static final int idleUp = 4;
	public static final int idleDown = 5;
	public static final int idleLeft = 6;
	public static final int idleRight = 7;
	/** Flying poses: direction + 8. */
	public static final int altUp = 8;
	public static final int altDown = 9;
	public static final int altLeft = 10;
	public static final int altRight = 11;

	/** The animation this sprite plays; null for the hero controller. */
	public Effect anim;
	/** An effect played on the sprite; while animating is set the sprite is not updated. */
	public Effect effect;
	public boolean animating;
	public boolean countPending;

	public int x;
	public int y;
	public int type;
	public int index;
	public boolean visible;
	public int direction = 1;
	public int action;
	public int state;
	public int speedX = 4;
	public int speedY = 4;
	public int width = 16;
	public int height = 16;
	public int halfWidth = 8;
	public int bottomMargin = 0;
	public int screenX;
	public int screenY;
	public int[] trailX;
	public int[] trailY;
	public int homeX;
	public int homeY;
	public int behavior;
	public int tick;

	/** Hero: touching an interactable sprite; NPC: the focused one. */
	public boolean interacting;
	public int targetKind;
	public int targetId;
	public int shopType;
	public boolean storyFlag;
	public boolean hasMarker;
	public int battleId;
	public int eventId;
	public int gateTargetMap;
	public int gateTargetX;
	public int gateTargetY;
	public int gateRequiredProgress;

	/** Scripted moves and routes. */
	public boolean moving;
	public int moveDir;
	public int moveDistance;
	public int origX;
	public int origY;
	public boolean silent;
	public boolean routeStarted;
	public boolean blocking;
	public boolean busy;
	public boolean turning;

	/** The hero controller: no image, a trail of 12 positions. */
	public Unit(int type) {
		this.type = type;
		trailX = new int[12];
		trailY = new int[12];
	}

	public Unit(Effect anim) {
		this(0, anim);
	}

	public Unit(int type, Effect anim) {
		this.type = type;
		this.anim = anim;
		if (anim != null) {
			short[] body = anim.getHitBox(0);
			width = body[2];
			height = body[3];
			halfWidth = width / 2;
		}
	}

	public Unit(Effect anim, int action, int x, int y) {
		this(0, anim);
		this.x = x;
		this.y = y;
		setAction(action);
	}

	public void setAction(int action) {
		this.action = action;
		if (anim != null) {
			anim.setAction(action);
		}
	}

	public void setState(int state) {
		this.state = state;
	}

	public void update() {
		if (anim != null) {
			anim.update();
		}
	}

	/** Draws the sprite offset by the camera. */
	public void draw(Graphics g, int cameraX, int cameraY) {
		if (anim != null) {
			anim.paint(g, x + cameraX, y + cameraY);
		}
	}

	/** A small marker pointing down at the screen point (x, y). */
	public void drawMarker(Graphics g, int x, int y) {
		g.setColor(0xFFE000);
		g.fillTriangle(x - 5, y - 8, x + 5, y - 8, x, y);
	}

	public int getHitBoxCount() {
		return anim == null ? 1 : anim.getHitBoxCount();
	}

	/** True when other's box, with its top-left at (bx, by), overlaps this sprite's hit box n. */
	public boolean collides(int bx, int by, Unit other, int n) {
		if (anim == null) {
			return x - halfWidth < bx + other.width && bx < x - halfWidth + width && y - height / 2 < by + other.height
					&& by < y + height / 2;
		}
		return anim.hits(n, x, y, bx, by, other.width, other.height);
	}

	private int stepX(int dir) {
		return dir == 2 ? -speedX : dir == 3 ? speedX : 0;
	}

	private int stepY(int dir) {
		return dir == 0 ? -speedY : dir == 1 ? speedY : 0;
	}

	/** One step in dir in the world and on the screen, kept inside the screen rectangle. */
	public void move(int dir, int minX, int minY, int maxX, int maxY) {
		direction = dir;
		x += stepX(dir);
		y += stepY(dir);
		screenX = Math.max(minX, Math.min(maxX, screenX + stepX(dir)));
		screenY = Math.max(minY, Math.min(maxY, screenY + stepY(dir)));
		update();
	}

	/** One step in dir in the world while the camera scrolls, so the sprite keeps its screen place. */
	public void animateStep(int dir) {
		direction = dir;
		x += stepX(dir);
		y += stepY(dir);
		update();
	}

	/** One step in dir at the given speeds. */
	public void setMovement(int dir, int speedX, int speedY) {
		direction = dir;
		x += dir == 2 ? -speedX : dir == 3 ? speedX : 0;
		y += dir == 0 ? -speedY : dir == 1 ? speedY : 0;
	}

	/** Faces the other unit along the axis where it is farther away. */
	public void moveToward(Unit other) {
		int dx = other.x - x;
		int dy = other.y - y;
		if (Math.abs(dx) > Math.abs(dy)) {
			direction = dx < 0 ? 2 : 3;
		} else {
			direction = dy < 0 ? 0 : 1;
		}
	}

	/** Takes the one step the caller found free in the facing direction, then stands until asked again. */
	public void stop() {
		x += stepX(direction);
		y += stepY(direction);
		update();
	}

	/** Starts a scripted walk of one tile in direction route. */
	public void startRoute(int route) {
		moveDir = route;
		moveDistance = 16;
		origX = x;
		origY = y;
		moving = true;
	}
}
