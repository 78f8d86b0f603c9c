/*
 * An animated image: the frames, actions and hit boxes of a .sprite file over its .png sheet.
 * The .sprite layout (big-endian): u8 frame count, each frame s16 srcX, srcY, w, h, offX, offY
 * (the frame's top-left is drawn at x+offX, y+offY); u8 action count, each action u8 loop (1
 * repeats, 0 plays once and then sets finished), u8 step count, each step u8 frame, u8 ticks;
 * u8 hit box count, each box s16 x, y, w, h relative to the sprite's position. An action number
 * past the last plays the last one. Missing data gives one frame of the whole image.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Effect {

	/** Set once an action that does not loop has shown its last step. */
	public boolean finished = false;

	private Image image;
	private short[][] frames;
	private boolean[] loops;
	private int[][] steps;
	private short[][] boxes;
	private int action = 0;
	private int step = 0;
	private int tick = 0;

	public Effect(String spritePath, String imagePath) {
		image = DrawUtil.loadImage(imagePath);
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(spritePath));
			frames = new short[in.readUnsignedByte()][6];
			for (int i = 0; i < frames.length; i++) {
				for (int j = 0; j < 6; j++) {
					frames[i][j] = in.readShort();
				}
			}
			loops = new boolean[in.readUnsignedByte()];
			steps = new int[loops.length][];
			for (int i = 0; i < loops.length; i++) {
				loops[i] = in.readUnsignedByte() == 1;
				steps[i] = new int[in.readUnsignedByte() * 2];
				for (int j = 0; j < steps[i].length; j++) {
					steps[i][j] = in.readUnsignedByte();
				}
			}
			boxes = new short[in.readUnsignedByte()][4];
			for (int i = 0; i < boxes.length; i++) {
				for (int j = 0; j < 4; j++) {
					boxes[i][j] = in.readShort();
				}
			}
			in.close();
		} catch (Exception e) {
			DrawUtil.log("sprite data not loaded: " + spritePath + " " + e);
			short w = (short) (image == null ? 16 : image.getWidth());
			short h = (short) (image == null ? 16 : image.getHeight());
			frames = new short[][] { { 0, 0, w, h, (short) (-w / 2), (short) -h } };
			loops = new boolean[] { true };
			steps = new int[][] { { 0, 1 } };
			boxes = new short[][] { { (short) (-w / 2), (short) (-h / 2), w, (short) (h / 2) } };
		}
	}

	/** Starts action n from its first step. */
	public void setAction(int n) {
		action = Math.max(0, Math.min(n, steps.length - 1));
		step = 0;
		tick = 0;
		finished = false;
	}

	/** Advances the animation by one frame. */
	public void update() {
		if (++tick < steps[action][step * 2 + 1]) {
			return;
		}
		tick = 0;
		if ((step + 1) * 2 < steps[action].length) {
			step++;
		} else if (loops[action]) {
			step = 0;
		} else {
			finished = true;
		}
	}

	/** Draws the current frame with the sprite's position at (x, y). */
	public void paint(Graphics g, int x, int y) {
		short[] f = frames[steps[action][step * 2]];
		DrawUtil.drawRegion(g, image, x + f[4], y + f[5], f[0], f[1], f[2], f[3], Graphics.TOP | Graphics.LEFT);
		DrawUtil.resetClip(g);
	}

	public int getHitBoxCount() {
		return boxes.length;
	}

	/** Box n as x, y, w, h relative to the sprite's position. */
	public short[] getHitBox(int n) {
		return boxes[n];
	}

	/** True when box n of a sprite at (x, y) overlaps the rectangle (rx, ry, rw, rh). */
	public boolean hits(int n, int x, int y, int rx, int ry, int rw, int rh) {
		short[] b = boxes[n];
		return x + b[0] < rx + rw && rx < x + b[0] + b[2] && y + b[1] < ry + rh && ry < y + b[1] + b[3];
	}
}
