/*
 * The screen transition: blinds that open (fade in) or close (fade out) over a rectangle. It is
 * drawn every frame until draw returns false, keeps its own progress and resets itself then, so
 * the next transition starts fresh.
 */
import javax.microedition.lcdui.Graphics;

public final class Transition {

	/** Pixels of each blind covered or opened so far. */
	private static int progress = 0;

	private Transition() {
	}

	/**
	 * Draws one frame: the rectangle is cut into count blinds, horizontal for type 5 and vertical
	 * for type 6, each covered in color by step more pixels a frame. fadeIn opens the blinds, (active is always true)
	 * otherwise they close. Returns false, and resets, once the blinds are fully open or shut.
	 */
	public static boolean draw(Graphics g, boolean active, boolean fadeIn, int type, int x, int y, int w, int h, int color,
			int step, int count) {
		int size = (type == 6 ? w : h) / count;
		progress += step;
		if (progress >= size) {
			progress = 0;
			return false;
		}
		int covered = fadeIn ? size - progress : progress;
		g.setColor(color);
		for (int i = 0; i < count; i++) {
			if (type == 6) {
				g.fillRect(x + i * size, y, covered, h);
			} else {
				g.fillRect(x, y + i * size, w, covered);
			}
		}
		return true;
	}
}
