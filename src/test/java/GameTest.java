/*
 * Tests the parts that need only the emulator: SaveData's round trip through the record store,
 * logIn's checks, and BitmapFont layout. Layout is measured by painting into an image and reading
 * which columns of one pixel row came out magenta.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameTest extends Emulator {

	@Test
	public void saveDataSurvivesASaveAndANewLoad() throws Exception {
		start();
		// Deleting the store first makes the next SaveData load its defaults; the exception thrown
		// when the store does not exist is ignored.
		try { RecordStore.deleteRecordStore("dart"); } catch (Exception e) {}
		SaveData data = new SaveData();
		assertEquals("A B C D E 0 0 0 0 0 :::::: 0 0", text(data));
		data.names = new String[] {"ann", "ben", "cy", "dot", "ed"};
		data.scores = new int[] {50, 40, 30, 20, 10};
		data.extraData = "level:3";
		data.moves = 12;
		data.time = 345;
		data.save();
		assertEquals("ann ben cy dot ed 50 40 30 20 10 level:3 12 345", text(new SaveData()));
	}

	static String text(SaveData data) {
		// Turns the scores into space-separated numbers, so [50, 40] becomes "50 40".
		return String.join(" ", data.names) + " " + java.util.Arrays.toString(data.scores).replaceAll("[\\[\\],]", "")
			+ " " + data.extraData + " " + data.moves + " " + data.time;
	}

	@Test
	public void theStartLogsInOnlyANameAndPasswordThatPassTheChecks() throws Exception {
		GameMIDlet game = start();
		game.logIn("ab", "secret");
		game.logIn("player", "Player");
		game.logIn("player", "abc");
		take("Name check failed: ab");
		take("Password check failed for player");
		take("Password check failed for player");
		// None of the three failed calls may have led to a line containing PlatformID.
		assertFalse(game.lines.toString(), game.lines.toString().contains("PlatformID"));
		game.logIn("player", "secret");
		take("onLoginResult 0 0");
	}

	/** Columns of row y painted in an image drawn by draw, as runs "first-last". */
	static String runs(int y, java.util.function.Consumer<Graphics> draw) {
		// Columns run from 0 to 175 of a 176 by 30 image. Each run of magenta pixels is written
		// "first-last", so painted columns 2 to 7 and 9 give "2-7 9-9".
		Image target = Image.createImage(176, 30);
		draw.accept(target.getGraphics());
		int[] row = new int[176];
		target.getRGB(row, 0, 176, 0, y, 176, 1);
		StringBuilder runs = new StringBuilder();
		for (int x = 0; x < 176; x++) {
			boolean painted = (row[x] & 0xffffff) == 0xff00ff, before = x > 0 && (row[x - 1] & 0xffffff) == 0xff00ff;
			if (painted && !before) runs.append(' ').append(x).append('-');
			if (!painted && before) runs.append(x - 1);
		}
		return runs.toString().trim();
	}

	/** A strip of the placeholder's size, painted in every cell. */
	static Image strip() {
		// Painting the whole strip makes every glyph cell a solid block, so the runs show only
		// where each glyph lands and how wide it is.
		Image strip = Image.createImage(160, 16);
		Graphics g = strip.getGraphics();
		g.setColor(0xff00ff);
		g.fillRect(0, 0, 160, 16);
		return Image.createImage(strip);
	}

	@Test
	public void capsTextAdvancesByEachGlyphWidthPlusSpacing() throws Exception {
		start();
		Image strip = strip();
		// Each run is one glyph, and each single blank column between runs is the spacing; the
		// space leaves columns 39 to 46 blank.
		assertEquals("2-7 9-9 11-15 17-18 20-24 26-30 32-36 38-38 47-52 54-59",
			runs(3, g -> BitmapFont.drawCapsText(g, "A1%.+-?! BC", 2, 0, BitmapFont.LEFT_ALIGN, 0, strip)));
		assertEquals(27, BitmapFont.measureWidth("aB c"));
		// Centring on x 80 starts the text at 80 - 27 / 2 = 67, and its last column is 67 + 27 - 1
		// = 93.
		assertEquals("67-72 74-79 88-93", runs(3, g -> BitmapFont.drawCapsText(g, "aB c", 80, 0, BitmapFont.CENTER_ALIGN, 0, strip)));
	}

	@Test
	public void gameTextUsesSixPixelCellsAndNarrowPeriodAndApostrophe() throws Exception {
		start();
		// gameTextImage is static, so tests that run later also paint game text with this strip.
		BitmapFont.gameTextImage = strip();
		// Ordinary characters take six columns ("AB" fills 0 to 11 and "?!#" fills 38 to 55),
		// while "1.'C" fits in 17 to 32 because the period and apostrophe are narrower.
		assertEquals("0-11 17-32 38-55", runs(2, g -> BitmapFont.drawGameText(g, "AB 1.'C ?!#", 0, 0, BitmapFont.LEFT_ALIGN)));
		// "x9" is 12 columns wide, so centring on 80 starts it at 74.
		assertEquals("74-85", runs(2, g -> BitmapFont.drawGameText(g, "x9", 80, 0, BitmapFont.CENTER_ALIGN)));
	}
}
