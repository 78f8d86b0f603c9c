/*
 * Host is started once before any test. The tests then check DrawUtil.splitText against the small,
 * plain system font's widths and check names read through GameStrings and DrugData.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text rules that the menus and dialogues rest on. */
public class TextTest {

	@BeforeClass
	public static void startHost() throws Exception {
		Host.start();
	}

	@Test
	public void splitTextBreaksLongLinesAtTheWidthAndAtNewlines() {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		String longLine = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";
		String[] lines = DrawUtil.splitText(longLine + "\n末行", 100);
		StringBuffer joined = new StringBuffer();
		// The last line is left out of the width check and the join, since it is the text after
		// the newline.
		for (int i = 0; i < lines.length - 1; i++) {
			assertTrue(lines[i], font.stringWidth(lines[i]) <= 100);
			joined.append(lines[i]);
		}
		assertTrue(lines.length > 2);
		// Joining every line but the last must give back the long line exactly, so no characters
		// are dropped or repeated at the breaks.
		assertEquals(longLine, joined.toString());
		assertEquals("末行", lines[lines.length - 1]);
	}

	@Test
	public void splitTextOfAnEmptyStringGivesOneLine() {
		// An empty string gives one empty line, not an empty array.
		String[] lines = DrawUtil.splitText("", 192);
		assertEquals(1, lines.length);
		assertEquals("", lines[0]);
	}

	@Test
	public void drugAndEnemyNamesComeFromTheShippedNameLists() {
		assertEquals("金疮药", GameStrings.getText("drug_name", 0));
		assertEquals("凝神散", new DrugData(5, 0).title);
		assertEquals("敌人3", GameStrings.getText("enemy_name", 3));
	}
}
