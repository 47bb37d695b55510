/*
 * Checks the course grid after a first finished course. Course 1 holds a time and courses 2 to 12
 * hold zero. Each cell's number and course 1's time are drawn into the grid's background image.
 * Fire on a locked course does nothing, and a touch first moves the cursor and then starts the
 * race on that same cell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// Job 8: the course grid (StageSelectScreen, gameMode 1) after a first run: only course 1 is open.
public class CourseGridTest
{
	static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	// The middle pixel of the k-th digit drawn in the cell of the given course.
	static int cellDigit(int course, int k)
	{
		// Cells lie 50 pixels apart in rows of four, with rows 60 apart from y 52, and the one or
		// two digits are centred in a 30-pixel square. Course 12, for example, sits in column 3
		// and row 2, at gridX + 150 and y 172.
		ImageList font = (ImageList)RacerSelectTest.field("digitFont");
		int w = font.getImageWidth(0), h = font.getImageHeight(0), n = course > 9 ? 2 : 1;
		int x = RacerSelectTest.intField("gridX") + (course - 1) % 4 * 50 + ((30 - w * n) >> 1) + k * w + w / 2;
		int y = 52 + (course - 1) / 4 * 60 + ((30 - h) >> 1) + h / 2;
		return pixel((Image)RacerSelectTest.field("background"), x, y);
	}

	static int digit(int d)
	{
		ImageList font = (ImageList)RacerSelectTest.field("digitFont");
		return pixel(font.images[d], font.getImageWidth(d) / 2, font.getImageHeight(d) / 2);
	}

	@Test
	public void courseGrid()
	{
		RacerSelectTest.openRacerSelect();
		Phone.press(Phone.FIRE);
		RacerSelectTest.showing(1);
		assertEquals(59000, Game.getMenuInt(1));
		for (int i = 2; i <= 12; i++)
		{
			assertEquals(0, Game.getMenuInt(i));
		}
		assertEquals("cell of course 1", digit(1), cellDigit(1, 0));
		assertEquals("cell of course 12", digit(1), cellDigit(12, 0));
		assertEquals("cell of course 12", digit(2), cellDigit(12, 1));
		GameUtil.loadPak("/else.pak");
		Image five = GameUtil.getPakImage(37);
		GameUtil.unloadPak();
		// The time's image is compared at its middle, where it is drawn at gridX and y 91 under
		// course 1's cell. The same point 50 pixels to the right, under locked course 2, must
		// differ.
		int x = RacerSelectTest.intField("gridX") + five.getWidth() / 2, y = 91 + five.getHeight() / 2;
		int rgb = pixel(five, five.getWidth() / 2, five.getHeight() / 2);
		Image background = (Image)RacerSelectTest.field("background");
		assertEquals("course 1's time, 59:00", rgb, pixel(background, x, y));
		assertNotEquals("no time under course 2", rgb, pixel(background, x + 50, y));

		Phone.press(Phone.RIGHT);
		assertEquals(RacerSelectTest.intField("gridMinX") + 50, RacerSelectTest.intField("cursorX"));
		Phone.press(Phone.FIRE);
		Phone.frames(3);
		assertFalse("course 2 is locked", (Boolean)RacerSelectTest.field("finished"));

		x = RacerSelectTest.intField("gridX") + 15;
		Phone.touch(x, 67);
		assertEquals(RacerSelectTest.intField("gridMinX"), RacerSelectTest.intField("cursorX"));
		assertFalse("a first touch only moves the cursor", (Boolean)RacerSelectTest.field("finished"));
		Phone.touch(x, 67);
		Phone.waitFor("the race", () -> Phone.scene() instanceof Level, 30000);
		assertEquals(1, StageSelectScreen.pickedSlot);
	}
}
