/*
 * Static helpers that every screen shares: image and text loading, the clip reset to the
 * 240x320 screen, boxes, frames and outlined strings, sprite-sheet region and tile draws, the
 * bitmap digits, text splitting by pixel width, the inclusive random helpers and the log output.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DrawUtil {

	/** The glyphs of the bitmap digit font, one equal cell each, left to right. */
	private static final String DIGIT_GLYPHS = "0123456789/+-";
	private static final int[][] OUTLINE = { { -1, -1 }, { 0, -1 }, { 1, -1 }, { -1, 0 }, { 1, 0 }, { -1, 1 }, { 0, 1 }, { 1, 1 } };
	private static final Random rnd = new Random();

	private DrawUtil() {
	}

	/** Loads an image from the class path; a missing image gives null and the game goes on. */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			log("image not loaded: " + path + " " + e);
			return null;
		}
	}

	/** Loads an image and scales the opacity of its visible pixels to alpha percent. */
	public static Image loadImageAlpha(String path, int alpha) {
		Image img = loadImage(path);
		if (img == null) {
			return null;
		}
		int w = img.getWidth();
		int h = img.getHeight();
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; i++) {
			int a = (rgb[i] >>> 24) * alpha / 100;
			rgb[i] = (a << 24) | (rgb[i] & 0xFFFFFF);
		}
		return Image.createRGBImage(rgb, w, h, true);
	}

	/** Reads a whole UTF-8 text resource; null when it is missing. */
	private static String readResource(String path) {
		try {
			InputStream in = DrawUtil.class.getResourceAsStream(path);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			log("text not loaded: " + path + " " + e);
			return null;
		}
	}

	/**
	 * Entry index of a text resource that holds one entry a line. A missing file or entry gives
	 * an empty string.
	 */
	public static String loadText(String path, int index) {
		String text = readResource(path);
		int line = 0;
		int start = 0;
		while (text != null && start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			if (line == index) {
				String entry = text.substring(start, end);
				return entry.endsWith("\r") ? entry.substring(0, entry.length() - 1) : entry;
			}
			line++;
			start = end + 1;
		}
		return "";
	}

	/**
	 * Splits text into lines no wider than maxWidth pixels in the game's font, breaking at each
	 * '\n' too. The '@' colour markers take no width. Gives at least one line.
	 */
	public static String[] splitText(String text, int maxWidth) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int width = 0;
		for (int i = 0; text != null && i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
				width = 0;
				continue;
			}
			int cw = c == '@' ? 0 : font.charWidth(c);
			if (width + cw > maxWidth && line.length() > 0) {
				lines.addElement(line.toString());
				line.setLength(0);
				width = 0;
			}
			line.append(c);
			width += cw;
		}
		if (line.length() > 0 || lines.size() == 0) {
			lines.addElement(line.toString());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Sets the clip back to the whole 240x320 screen. */
	public static void resetClip(Graphics g) {
		g.setClip(0, 0, 240, 320);
	}

	/** Clears the whole screen to black. */
	public static void clearScreen(Graphics g) {
		resetClip(g);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
	}

	/** Ends the map layer: the later layers draw on the whole screen. */
	public static void drawBackground(Graphics g) {
		resetClip(g);
	}

	/** A box filled with fill, with an outer border, an inner border and a top accent line. */
	public static void drawBox(Graphics g, int x, int y, int w, int h, int fill, int outer, int inner, int accent) {
		g.setColor(fill);
		g.fillRect(x, y, w, h);
		g.setColor(outer);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(inner);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		g.setColor(accent);
		g.drawLine(x + 2, y + 2, x + w - 3, y + 2);
	}

	/** A panel filled with fillColor, outlined, with the corner image frameImgs[0] at each corner. */
	public static void drawFrame(Graphics g, Image[] frameImgs, int fillColor, int x, int y, int w, int h) {
		g.setColor(fillColor);
		g.fillRect(x, y, w, h);
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, w - 1, h - 1);
		if (frameImgs != null && frameImgs[0] != null) {
			int cw = frameImgs[0].getWidth();
			int ch = frameImgs[0].getHeight();
			drawTile(g, frameImgs[0], (byte) 0, x, y);
			drawTile(g, frameImgs[0], (byte) 2, x + w - cw, y);
			drawTile(g, frameImgs[0], (byte) 1, x, y + h - ch);
			drawTile(g, frameImgs[0], (byte) 3, x + w - cw, y + h - ch);
		}
	}

	/** A border of thickness rects: the outer ones in outer, the innermost in inner. */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int outer, int inner, int thickness) {
		for (int i = 0; i < thickness; i++) {
			g.setColor(i == thickness - 1 ? inner : outer);
			g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
		}
	}

	/** The string in outline, offset one pixel all round, then in color on top. */
	public static void drawText(Graphics g, String s, int x, int y, int outline, int color, int anchor) {
		g.setColor(outline);
		for (int i = 0; i < OUTLINE.length; i++) {
			g.drawString(s, x + OUTLINE[i][0], y + OUTLINE[i][1], anchor);
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	public static void drawOutlinedText(Graphics g, String s, int x, int y, int outline, int color, int anchor) {
		drawText(g, s, x, y, outline, color, anchor);
	}

	public static void drawOutlinedString(Graphics g, String s, int x, int y, int outline, int color, int anchor) {
		drawText(g, s, x, y, outline, color, anchor);
	}

	public static void drawLabel(Graphics g, String s, int x, int y, int outline, int color, int anchor) {
		drawText(g, s, x, y, outline, color, anchor);
	}

	/** The string with a one-pixel drop shadow in shadow, then in color on top. */
	public static void drawShadowedString(Graphics g, String s, int x, int y, int shadow, int color, int anchor) {
		g.setColor(shadow);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Draws the w x h cell at (srcX, srcY) of img, placed at (x, y) by anchor, through the clip, so
	 * that a cell reaching past the image is cut and not refused. The clip is left set.
	 */
	public static void drawRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
		if (img == null) {
			return;
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		}
		g.setClip(x, y, w, h);
		g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
	}

	/** The whole image with a transform, top-left at (x, y): 1 flips, 2 mirrors, 3 does both. */
	public static void drawTile(Graphics g, Image img, byte transform, int x, int y) {
		if (img == null) {
			return;
		}
		int t = Sprite.TRANS_NONE;
		if (transform == 1) {
			t = Sprite.TRANS_MIRROR_ROT180;
		} else if (transform == 2) {
			t = Sprite.TRANS_MIRROR;
		} else if (transform == 3) {
			t = Sprite.TRANS_ROT180;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws s in the bitmap digit font, whose cells hold "0123456789/+-" left to right. */
	public static void drawImageText(Graphics g, String s, Image digitFont, int x, int y, int anchor) {
		if (digitFont == null) {
			return;
		}
		int cw = digitFont.getWidth() / DIGIT_GLYPHS.length();
		int ch = digitFont.getHeight();
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= cw * s.length() / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= cw * s.length();
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= ch / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= ch;
		}
		for (int i = 0; i < s.length(); i++) {
			int cell = DIGIT_GLYPHS.indexOf(s.charAt(i));
			if (cell >= 0) {
				drawRegion(g, digitFont, x + i * cw, y, cell * cw, 0, cw, ch, Graphics.TOP | Graphics.LEFT);
			}
		}
		resetClip(g);
	}

	/** A random number from a to b, both included. */
	public static int random(int a, int b) {
		return a + Math.abs(rnd.nextInt() % (b - a + 1));
	}

	/** True with the chance chance/outOf; always true when chance reaches outOf. */
	public static boolean rollChance(int chance, int outOf) {
		return random(1, outOf) <= chance;
	}

	public static void log(String message) {
		System.out.println(message);
	}

	public static void logError(String message) {
		System.out.println(message);
	}

	public static void showError(String message) {
		System.out.println(message);
	}
}
