/*
 * Checks the board rules by reaching into the canvas through reflection: the gems array, private
 * fields, and private methods such as clearMatches, dropGems, setGem and saveScores. Before each
 * test, a round is started and the board is repainted in a pattern with no line of three. Every
 * gem is snapped to its target and animation is switched off, so that a test can place a few types
 * and call one rule directly. tap turns a cell into a press at its pixel centre. paintUntilSettled
 * paints up to 100 frames, stopping once animating clears.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** A round and the rules that play rests on, on a 10x9 board of 16 px cells. */
public class PlayTest {
	private GemGameCanvas canvas;
	private Counters[] gems;
	private int cols, rows;

	/** A round on a settled board where no line stands: type 1 + (x + 2y) mod 5, at score 0. */
	@Before
	public void settledRound() throws Exception {
		canvas = Phone.start();
		Phone.toRound();
		gems = (Counters[]) Phone.get("gems");
		cols = ((Integer) Phone.get("cols")).intValue();
		rows = ((Integer) Phone.get("rows")).intValue();
		pattern();
	}

	private void pattern() throws Exception {
		for (int i = 0; i < gems.length; i++) {
			// Neighbours along a row differ by 1 and down a column by 2 (mod 5), so no three in a
			// line match. For example, (0,0), (1,0) and (2,0) get 1, 2 and 3, and (0,1) gets 3.
			gems[i].type = 1 + (i % cols + 2 * (i / cols)) % 5;
			// Moving each gem onto its target leaves no gem in mid-move.
			gems[i].x = gems[i].targetX;
			gems[i].y = gems[i].targetY;
		}
		Phone.set("animating", Boolean.FALSE);
		canvas.score = 0;
	}

	private int gem(int x, int y) {
		return gems[y * cols + x].type;
	}

	private void put(int x, int y, int type) {
		gems[y * cols + x].type = type;
	}

	private Object call(String name) throws Exception {
		Method method = GemGameCanvas.class.getDeclaredMethod(name, new Class[0]);
		method.setAccessible(true);
		return method.invoke(canvas, new Object[0]);
	}

	private void tap(int x, int y) throws Exception {
		int boardX = ((Integer) Phone.get("boardX")).intValue();
		int boardY = ((Integer) Phone.get("boardY")).intValue();
		// Adding 8 aims at the middle of the 16 px cell: cell (7,2) is pressed at boardX+120,
		// boardY+40.
		canvas.pointerPressed(boardX + x * 16 + 8, boardY + y * 16 + 8);
		Phone.paint();
	}

	private void paintUntilSettled() throws Exception {
		for (int i = 0; i < 100 && ((Boolean) Phone.get("animating")).booleanValue(); i++)
			Phone.paint();
	}

	@Test
	public void keysMoveCursorAndSelectGemAndTapDoesTheSame() throws Exception {
		Phone.press(Canvas.KEY_NUM4, canvas.keyCodes[3], Canvas.KEY_NUM5);
		assertEquals(4, Phone.get("cursorCol"));
		assertEquals(5, Phone.get("cursorRow"));
		// selectedGem is the flat index y*cols+x of the chosen cell.
		assertEquals(5 * cols + 4, Phone.get("selectedGem"));
		Phone.press(Canvas.KEY_NUM5);
		assertEquals(-1, Phone.get("selectedGem"));

		tap(7, 2);
		assertEquals(7, Phone.get("cursorCol"));
		assertEquals(2, Phone.get("cursorRow"));
		assertEquals(2 * cols + 7, Phone.get("selectedGem"));
	}

	@Test
	public void lineOfThreeClearsAndScoresAndPlaysChime() throws Exception {
		canvas.volume = 10;
		// Together with the 1 already at (0,0), these make a row of three 1s; (3,0) keeps its
		// pattern type of 4.
		put(1, 0, 1);
		put(2, 0, 1);
		assertEquals(Boolean.TRUE, call("clearMatches"));
		assertEquals(0, gem(0, 0) + gem(1, 0) + gem(2, 0));
		assertEquals(4, gem(3, 0));
		assertEquals(2, canvas.score);
		// The volume is set to 10 here because at the default of 0 no player is made, as the next
		// test checks.
		assertNotNull(canvas.musicPlayer);
	}

	@Test
	public void crossingLinesScoreFourTimesTwo() throws Exception {
		// (0,0) now heads both a row of three going right and a column of three going down, so
		// five gems lie in two crossing lines.
		put(1, 0, 1);
		put(2, 0, 1);
		put(0, 1, 1);
		put(0, 2, 1);
		call("clearMatches");
		assertEquals(8, canvas.score);
		assertNull(canvas.musicPlayer);
	}

	@Test
	public void swapWithoutLineGoesBack() throws Exception {
		// (5,5) is 1+(5+10)%5 = 1 and (6,5) is 1+(6+10)%5 = 2. Swapped, they form no line, so the
		// swap is undone once the animation settles.
		tap(5, 5);
		tap(6, 5);
		paintUntilSettled();
		assertEquals(1, gem(5, 5));
		assertEquals(2, gem(6, 5));
		assertEquals(0, canvas.score);
		assertEquals(-1, Phone.get("selectedGem"));
	}

	@Test
	public void swapThatMakesLineStays() throws Exception {
		put(1, 0, 1);
		put(2, 1, 1);
		// Moving the 1 from (2,1) up gives 1,1,1 in row 0, and the 3 from (2,0) goes down to
		// (2,1). The score may rise above 2 if further lines form.
		tap(2, 1);
		tap(2, 0);
		paintUntilSettled();
		assertEquals(3, gem(2, 1));
		assertTrue(canvas.score >= 2);
	}

	@Test
	public void gemsFallIntoEmptiedCellsAndTopRowRefills() throws Exception {
		int above = gem(0, rows - 4);
		put(0, rows - 3, 0);
		put(0, rows - 2, 0);
		put(0, rows - 1, 0);
		// Calling dropGems once per row is enough for the gem from row rows-4 to reach the bottom
		// and for the column to fill up again.
		for (int i = 0; i < rows; i++)
			call("dropGems");
		assertEquals(above, gem(0, rows - 1));
		for (int y = 0; y < rows; y++)
			assertTrue(gem(0, y) != 0);
		// The gem's y keeps its old pixel row, (rows-4)*16, so the fall is left for the animation
		// to show.
		assertEquals((rows - 4) * 16, gems[(rows - 1) * cols].y);
	}

	@Test
	public void squareGemClearsThreeByThreeAlsoAtBoardEdge() throws Exception {
		put(4, 4, 6);
		tap(4, 4);
		assertEquals(9, canvas.score);

		pattern();
		// In the top-right corner only a 2x2 part of the 3x3 lies on the board, so the score is 4
		// and cells past the edge are skipped.
		put(cols - 1, 0, 6);
		tap(cols - 1, 0);
		assertEquals(4, canvas.score);
		assertEquals(0, gem(cols - 2, 1) + gem(cols - 1, 1));
		// (cols-3,1) lies outside that 2x2 and keeps its pattern type.
		assertEquals(1 + (cols - 3 + 2) % 5, gem(cols - 3, 1));
		assertEquals(1 + (cols - 1 + 4) % 5, gem(cols - 1, 2));
	}

	@Test
	public void crossGemClearsItsRowAndColumn() throws Exception {
		put(3, 2, 7);
		tap(3, 2);
		assertEquals(cols + rows, canvas.score);
		for (int y = 1; y < rows; y++)
			assertEquals(0, gem(3, y));
	}

	@Test
	public void colourGemClearsEveryGemOfOneType() throws Exception {
		put(3, 2, 8);
		tap(3, 2);
		// Each type stands twice in every row; the special gem took the place of a 3.
		int cleared = 0;
		for (int type = 1; type <= 5; type++) {
			boolean left = false;
			for (int i = cols; i < gems.length; i++)
				left |= gems[i].type == type;
			if (!left) {
				cleared = type;
				// With 10 columns, each type stands twice in every row, so there are 2*rows gems
				// of a type, one fewer for type 3, plus one. Type 3, for example, gives 2*rows.
				assertEquals(2 * rows - (type == 3 ? 1 : 0) + 1, canvas.score);
			}
		}
		assertTrue(cleared != 0);
	}

	@Test
	public void eachGemChangeAddsSecondUpToMinuteAhead() throws Exception {
		Method setGem = GemGameCanvas.class.getDeclaredMethod("setGem", new Class[] { int.class, int.class, int.class });
		setGem.setAccessible(true);
		long end = System.currentTimeMillis() + 10000;
		Phone.set("gameEnd", Long.valueOf(end));
		setGem.invoke(canvas, new Object[] { Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(2) });
		// Each gem change pushes gameEnd 1000 ms later.
		assertEquals(end + 1000, ((Long) Phone.get("gameEnd")).longValue());
		assertEquals(2, gem(0, 0));

		// 59.5 s ahead plus 1 s would pass a minute, so the cap has to hold.
		Phone.set("gameEnd", Long.valueOf(System.currentTimeMillis() + 59500));
		setGem.invoke(canvas, new Object[] { Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(3) });
		assertTrue(((Long) Phone.get("gameEnd")).longValue() <= System.currentTimeMillis() + 60000);
	}

	@Test
	public void newScoreEntersBestScoresAboveFirstItBeats() throws Exception {
		// 350 falls between 400 and 300, so it takes index 2, the lower scores move down, and 100
		// drops off the list.
		int[] scores = { 500, 400, 300, 200, 100 };
		System.arraycopy(scores, 0, canvas.highScores, 0, 5);
		canvas.score = 350;
		call("saveScores");
		int[] expected = { 500, 400, 350, 300, 200 };
		for (int i = 0; i < 5; i++)
			assertEquals(expected[i], canvas.highScores[i]);
		assertEquals("A       ", canvas.highScoreNames[2]);
	}
}
