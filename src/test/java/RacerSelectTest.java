/*
 * Checks racer select inside the shared game. openRacerSelect reaches the screen from the main
 * menu or the course grid, starting the game if none runs, and resets Level.stage to racer 0. The
 * tests then step through racers by key and touch, and check the stat bars, the locked racer and
 * the random spin.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

// Job 7: racer select (StageSelectScreen, gameMode 0), reached from the main menu's play item.
public class RacerSelectTest
{
	// A field of the select screen on show (static or not).
	static Object field(String name)
	{
		return Phone.read(StageSelectScreen.class, Phone.scene(), name);
	}

	static int intField(String name)
	{
		return ((Number)field(name)).intValue();
	}

	static boolean idle(Class<?> kind)
	{
		return kind.isInstance(Phone.scene()) && Game.transitionState == 0 && !Game.loading;
	}

	static void showing(int screenKind)
	{
		Phone.waitFor("select screen " + screenKind, () -> idle(StageSelectScreen.class) && intField("screenKind") == screenKind, 20000);
	}

	// Starts the game if needed and brings up racer select with racer 0.
	static void openRacerSelect()
	{
		if (Game.instance == null)
		{
			Phone.start();
		}
		// Either screen may be on show, depending on which tests ran before. Soft-right leaves the
		// course grid and fire leaves the main menu.
		Phone.waitFor("a menu or select screen", () -> idle(StageSelectScreen.class) || idle(SplashScreen.class) && Game.menuState == 0, 30000);
		if (idle(StageSelectScreen.class) && intField("screenKind") == 1)
		{
			Phone.press(Phone.SOFT_RIGHT);
		}
		else if (idle(SplashScreen.class))
		{
			Phone.press(Phone.FIRE);
		}
		showing(0);
		// Set directly so that every test starts on racer 0.
		Level.stage = 0;
	}

	@Test
	public void racerSelect()
	{
		openRacerSelect();
		Phone.press(Phone.RIGHT);
		assertEquals(1, Level.stage);
		Phone.touch(intField("arrowRightX") + 20, 60);
		assertEquals(2, Level.stage);
		Phone.tap(Phone.LEFT);
		assertEquals(1, Level.stage);
		Phone.touch(intField("arrowLeftX") + 20, 60);
		assertEquals(0, Level.stage);

		// A touch at (120, 70) confirms racer 0 and opens the course grid.
		Phone.touch(120, 70);
		showing(1);
		assertEquals(0, Level.stage);
		Phone.press(Phone.SOFT_RIGHT);
		showing(0);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the main menu", () -> idle(SplashScreen.class), 20000);
	}

	@Test
	public void statBarsRacerFourAndRandom()
	{
		openRacerSelect();
		int[][] bars = (int[][])field("barHeights");
		// Columns 0..4 come from unitStats and columns 5 and 6 from unitLimits. Each bar is 1 plus
		// the value's rise over the column minimum, counted in steps of an eighth of the spread
		// (at least 1). For values 10..50 the step is 5, so 30 gives a bar of 5.
		for (int c = 0; c < 7; c++)
		{
			int min = Integer.MAX_VALUE, max = 0;
			int[] v = new int[5];
			for (int r = 0; r < 5; r++)
			{
				v[r] = c < 5 ? Level.unitStats[r][c] : Level.unitLimits[r][c - 5];
				min = Math.min(min, v[r]);
				max = Math.max(max, v[r]);
			}
			for (int r = 0; r < 5; r++)
			{
				assertEquals("racer " + r + " bar " + c, 1 + (v[r] - min) / Math.max(1, (max - min) / 8), bars[r][c]);
			}
		}

		// With course 12 at 0, LEFT from racer 0 wraps to 5 and the next LEFT skips 4. A record of
		// 30000 makes racer 4 reachable.
		Game.setMenuInt(12, 0);
		Phone.press(Phone.LEFT);
		assertEquals(5, Level.stage);
		Phone.press(Phone.LEFT);
		assertEquals("racer 4 is skipped while course 12 has no record", 3, Level.stage);
		Phone.press(Phone.RIGHT);
		assertEquals(5, Level.stage);
		Game.setMenuInt(12, 30000);
		Phone.press(Phone.LEFT);
		assertEquals(4, Level.stage);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.RIGHT);
		assertEquals(4, Level.stage);
		Phone.press(Phone.RIGHT);
		assertEquals(5, Level.stage);

		// Each poll records the stage until the transition starts, so the spin must show more than
		// one racer before it settles on 0..4.
		Set<Integer> seen = new HashSet<Integer>();
		Phone.press(Phone.FIRE);
		Phone.waitFor("the random racer settled", () -> {
			seen.add((int)Level.stage);
			return Game.transitionState != 0;
		}, 5000);
		showing(1);
		assertTrue("spun over " + seen, seen.size() > 1);
		assertTrue(Level.stage >= 0 && Level.stage <= 4);
	}
}
