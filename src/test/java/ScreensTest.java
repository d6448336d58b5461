/*
 * Walks the menus and text screens of the canvas with keys only. Phone.press presses, paints and
 * releases each key, and the tests read screen, selection and private fields such as playerNames
 * and helpLines. choose presses 8 until selection equals the item, then confirms with 5; it never
 * returns if the item is not reached. The relaunch tests call Phone.launch on the same in-memory
 * record stores to check what is kept.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The screens around a round, driven by keys. */
public class ScreensTest {
	private static void choose(GemGameCanvas canvas, int item) {
		while (canvas.selection != item)
			Phone.press(Canvas.KEY_NUM8);
		Phone.press(Canvas.KEY_NUM5);
	}

	private static String text(String[] lines) {
		String all = "";
		for (int i = 0; i < lines.length; i++)
			all += lines[i];
		return all;
	}

	@Test
	public void startupSplashShowsTwoSecondsThenPlayerSelect() throws Exception {
		long launched = System.currentTimeMillis();
		GemGameCanvas canvas = Phone.start();
		Phone.paint();
		assertEquals(0, canvas.screen);
		// The launch set the deadline at least two seconds ahead. The loop sleeps until it has
		// passed, and then one paint moves the canvas to player select.
		assertTrue(canvas.deadline >= launched + 2000);
		while (System.currentTimeMillis() <= canvas.deadline)
			Thread.sleep(50);
		Phone.paint();
		assertEquals(13, canvas.screen);
	}

	@Test
	public void playerSelectMovesOverSlotsAndOpensNameEntryOnUnusedSlot() throws Exception {
		GemGameCanvas canvas = Phone.start();
		Phone.toPlayerSelect();
		Phone.press(canvas.keyCodes[3]);
		assertEquals(1, Phone.get("selectedPlayer"));
		Phone.press(Canvas.KEY_NUM2, canvas.keyCodes[2]);
		assertEquals(2, Phone.get("selectedPlayer"));
		Phone.press(Canvas.KEY_NUM5);
		assertEquals(14, canvas.screen);
	}

	@Test
	public void nameEntryAddsDeletesSwitchesCaseKeepsNameAndBlankNameFreesSlot() throws Exception {
		GemGameCanvas canvas = Phone.start();
		Phone.toPlayerSelect();
		// A, deleted, then # on the empty name goes back
		Phone.press(Canvas.KEY_NUM5, Canvas.KEY_NUM5, Canvas.KEY_POUND, Canvas.KEY_POUND);
		assertEquals(13, canvas.screen);
		// down to G, right to H, add it, lower case, left to g, add it twice, delete one, save
		Phone.press(Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM6, Canvas.KEY_NUM5, Canvas.KEY_NUM0,
				Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM5, Canvas.KEY_POUND, Canvas.KEY_STAR);
		assertEquals(2, canvas.screen);
		// The saved name is padded with spaces to eight characters.
		assertEquals("Hg      ", ((String[]) Phone.get("playerNames"))[0]);

		Phone.launch();
		canvas = Phone.canvas;
		Phone.toPlayerSelect();
		assertEquals("Hg      ", ((String[]) Phone.get("playerNames"))[0]);
		// 8 moves to slot 1 and 5 opens its name entry. * then saves the blank name, which leaves
		// the slot UNUSED.
		Phone.press(Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_STAR);
		assertEquals(13, canvas.screen);
		assertEquals("UNUSED", ((String[]) Phone.get("playerNames"))[1]);
		// Back on slot 0, which already has a name, 5 goes straight to the menu without name
		// entry.
		Phone.press(Canvas.KEY_NUM2, Canvas.KEY_NUM5);
		assertEquals(2, canvas.screen);
	}

	@Test
	public void mainMenuReachesEachScreen() throws Exception {
		GemGameCanvas canvas = Phone.start();
		Phone.toMenu();
		// Menu items 1 to 4 lead to these screens in order, and each is left with #. Item 5 ends
		// the MIDlet.
		int[] screens = { 10, 5, 8, 7 };
		for (int item = 1; item <= 4; item++) {
			choose(canvas, item);
			assertEquals(screens[item - 1], canvas.screen);
			Phone.press(Canvas.KEY_POUND);
			assertEquals(2, canvas.screen);
		}
		Main midlet = Phone.midlet;
		choose(canvas, 5);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void optionsStepVolumeWrappingAtHundredAndToggleVibrate() throws Exception {
		GemGameCanvas canvas = Phone.start();
		Phone.toMenu();
		choose(canvas, 2);
		assertEquals(0, canvas.volume);
		// Each 5 adds 10 to the volume: ten presses reach 100 and the eleventh wraps it to 0.
		for (int i = 1; i <= 10; i++)
			Phone.press(Canvas.KEY_NUM5);
		assertEquals(100, canvas.volume);
		Phone.press(Canvas.KEY_NUM5);
		assertEquals(0, canvas.volume);
		Phone.press(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
		assertTrue(canvas.vibrate);
		Phone.press(Canvas.KEY_NUM5);
		assertFalse(canvas.vibrate);
	}

	@Test
	public void inGameOptionsChangeSettingsAndBackResumesRound() throws Exception {
		GemGameCanvas canvas = Phone.start();
		Phone.toRound();
		Phone.press(Canvas.KEY_STAR);
		assertEquals(9, canvas.screen);
		// The in-game options start on volume, so one 5 raises it from 0 to 10.
		Phone.press(Canvas.KEY_NUM5);
		assertEquals(10, canvas.volume);
		Phone.press(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
		assertTrue(canvas.vibrate);
		Phone.press(Canvas.KEY_POUND);
		assertEquals(3, canvas.screen);
	}

	@Test
	public void quitPromptNoReturnsToOptionsAndYesSavesScore() throws Exception {
		GemGameCanvas canvas = Phone.start();
		Phone.toRound();
		canvas.score = 700;
		Phone.press(Canvas.KEY_STAR);
		// Item 2 opens the quit prompt. # goes back to the options, while 5 then * leave for the
		// menu and store the score.
		choose(canvas, 2);
		assertEquals(6, canvas.screen);
		Phone.press(Canvas.KEY_POUND);
		assertEquals(9, canvas.screen);
		Phone.press(Canvas.KEY_NUM5, Canvas.KEY_STAR);
		assertEquals(2, canvas.screen);
		assertEquals(700, canvas.highScores[0]);
	}

	@Test
	public void bestScoresAreKeptAcrossRelaunch() throws Exception {
		GemGameCanvas canvas = Phone.start();
		Phone.toRound();
		canvas.score = 250;
		Phone.set("gameEnd", Long.valueOf(0));
		Phone.paint();
		// Relaunching reloads the scores from the record store; the round's 250 heads the list and
		// index 4 still holds 100.
		Phone.launch();
		canvas = Phone.canvas;
		assertEquals(250, canvas.highScores[0]);
		assertEquals("A       ", canvas.highScoreNames[0]);
		assertEquals(100, canvas.highScores[4]);
		Phone.toPlayerSelect();
		// 5 picks slot 0, which already has a name, so the canvas reaches the menu, and item 1
		// opens the best scores.
		Phone.press(Canvas.KEY_NUM5);
		choose(canvas, 1);
		assertEquals(10, canvas.screen);
	}

	@Test
	public void helpAndAboutShowTheirTextAndScroll() throws Exception {
		GemGameCanvas canvas = Phone.start();
		Phone.toMenu();
		// A page holds 80% of the screen height less 16 px, divided by the line height. For
		// instance, 176 px of page with 16 px lines gives (176-16)/16 = 10 rows.
		int visibleRows = (canvas.screenHeight * 80 / 100 - 16) / canvas.lineHeight;
		for (int item = 3; item <= 4; item++) {
			choose(canvas, item);
			String[] lines = (String[]) Phone.get("helpLines");
			assertTrue(text(lines).startsWith(item == 3 ? "Swap neighbouring gems" : "BeGemmed"));
			Phone.press(Canvas.KEY_NUM2);
			assertEquals(0, canvas.selection);
			// One 8 per line overshoots the end, so selection stops at the start of the last full
			// page, lines.length - visibleRows.
			for (int i = 0; i < lines.length; i++)
				Phone.press(Canvas.KEY_NUM8);
			assertEquals(lines.length - visibleRows, canvas.selection);
			Phone.press(Canvas.KEY_NUM2);
			assertEquals(lines.length - visibleRows - 1, canvas.selection);
			Phone.press(Canvas.KEY_POUND);
		}
		// After the loop, helpLines still holds the about text, which must contain a Platform
		// line.
		assertTrue(text((String[]) Phone.get("helpLines")).indexOf("Platform : ") > -1);

		// a text one row shorter than the page
		choose(canvas, 3);
		String[] shortText = new String[visibleRows - 1];
		java.util.Arrays.fill(shortText, "row");
		// The text is replaced after help has opened, so that the next key scrolls over it.
		Phone.set("helpLines", shortText);
		Phone.press(Canvas.KEY_NUM8);
		// A text shorter than one page cannot scroll, so 8 leaves selection at 0.
		assertEquals(0, canvas.selection);
	}
}
