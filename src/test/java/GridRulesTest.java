/*
 * With courses 1 to 3 open, walks the cursor over the grid's edges. Left and right wrap within a
 * row, up from the top row goes to the bottom row at y 170, and down from there reaches the random
 * cell, where down and left leave it in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The course grid's rules: cursor wrap, touch hit-testing, and the random cell's pick among open courses.
public class GridRulesTest
{
	static void cursorAt(int x, int y)
	{
		assertEquals("cursor x", x, RacerSelectTest.intField("cursorX"));
		assertEquals("cursor y", y, RacerSelectTest.intField("cursorY"));
	}

	@Test
	public void cursorTouchAndRandomCourse()
	{
		RacerSelectTest.openRacerSelect();
		Game.setMenuInt(2, 41230);
		Game.setMenuInt(3, 59000);
		Phone.press(Phone.FIRE);
		RacerSelectTest.showing(1);
		int left = RacerSelectTest.intField("gridMinX"), gridX = RacerSelectTest.intField("gridX");
		int randomX = RacerSelectTest.intField("randomCellX") - 2;
		cursorAt(left, 50);

		Phone.press(Phone.LEFT);
		cursorAt(left + 150, 50);
		Phone.press(Phone.RIGHT);
		cursorAt(left, 50);
		Phone.press(Phone.UP);
		cursorAt(left, 170);
		Phone.press(Phone.DOWN);
		cursorAt(randomX, 230);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.DOWN);
		cursorAt(randomX, 230);
		Phone.press(Phone.UP);
		cursorAt(left + 50, 170);

		// An x offset of 40 falls in the gap between cells, so the cursor stays. The touch at
		// offset 115, y 127 lands on locked course 7, so the second touch there starts nothing.
		Phone.touch(gridX + 40, 67);
		cursorAt(left + 50, 170);
		Phone.touch(gridX + 115, 127);
		cursorAt(left + 100, 110);
		Phone.touch(gridX + 115, 127);
		Phone.touch(randomX + 15, 245);
		cursorAt(randomX, 230);
		assertEquals(0, Game.transitionState);

		Phone.tap(Phone.FIRE);
		Phone.waitFor("the random course", () -> {
			assertTrue("course " + StageSelectScreen.pickedSlot, StageSelectScreen.pickedSlot >= 1 && StageSelectScreen.pickedSlot <= 3);
			return Phone.scene() instanceof Level;
		}, 30000);
	}
}
