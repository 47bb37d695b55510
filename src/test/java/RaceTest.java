/*
 * Plays one run of the game across tests that JUnit runs in name order. Each test takes the phone,
 * scene and game statics exactly as the one before left them, so none stands alone. The class
 * setup plants slot 0 and waits for the main menu. The tests then press keys, touch the view or
 * call the game's key and notify methods, and check racer sprites, Level and Game statics, the
 * saved record and display pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 6, 9, 10, 11 and 12 as a player meets them, in the order of one run of the game: a saved
// slot read after the logo, course 1 chosen from the main menu by keys, paused, the in-race menu,
// the finish and its record, then the in-race menu's way back to the main menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest
{
	/**
	 * Display colours: PAUSE_GREY is the fill of menu.pak image 17 and HEART_KEPT the fill of
	 * else.pak image 0, as MakeData writes them.
	 */
	static final int PAUSE_GREY = 0x606060, HEART_KEPT = 0xe02040, HEART_LOST = 0x404040;

	// A slot 0 as an earlier run left it: 4 runs, course 1 open, course 2 done in 41.23 s.
	@BeforeClass
	public static void startWithASavedSlot() throws Exception
	{
		Phone.start();
		// Slot 0 is 13 ints, four bytes and 12 empty UTF strings, stored right after start so it
		// is in place when the game reads it.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Int 0 counts runs, and ints 1 and 2 are course times in milliseconds.
		int[] ints = { 4, 59000, 41230 };
		for (int i = 0; i < 13; i++)
		{
			out.writeInt(i < ints.length ? ints[i] : 0);
		}
		out.write(new byte[] { 2, 1, 0, 1 });
		for (int i = 0; i < 12; i++)
		{
			out.writeUTF("");
		}
		GameUtil.saveRecord(0, bytes.toByteArray());
		Racing.mainMenu();
	}

	static void waitForSelect(int screenKind)
	{
		Phone.waitFor("select screen " + screenKind, () -> Phone.scene() instanceof StageSelectScreen && Game.transitionState == 0
				&& ((Number)Phone.read(StageSelectScreen.class, Phone.scene(), "screenKind")).intValue() == screenKind, 10000);
	}

	static void waitForMenuState(int state)
	{
		Phone.waitFor("menu state " + state, () -> Game.menuItems != null && Game.menuState == state
				&& Game.pendingMenuState < 0 && Game.transitionState == 0, 10000);
	}

	static void assertHalted(Sprite racer)
	{
		int x = racer.pixelX, time = Level.elapsedTime;
		Phone.frames(8);
		assertEquals("the racer waits", x, racer.pixelX);
		assertEquals("the timer waits", time, Level.elapsedTime);
	}

	static void assertRuns(Sprite racer)
	{
		int x = racer.pixelX;
		assertTrue("the race goes on", Racing.within(10, () -> racer.pixelX > x));
	}

	@Test
	public void a_savedSlotIsReadAfterTheLogo() throws Exception
	{
		// The slot held 4 runs; loading it counts this run as well, which gives 5.
		assertEquals("runs counted on", 5, Game.getMenuInt(0));
		assertEquals(59000, Game.getMenuInt(1));
		assertEquals(41230, Game.getMenuInt(2));
		assertEquals(0, Game.getMenuInt(3));
		assertEquals("the count is written back", 5, Racing.savedInt(0));
	}

	@Test
	public void b_courseOneStartsAfterTheCountDown()
	{
		// Fire opens racer select (kind 0), fire again opens the course grid (kind 1), and a third
		// fire loads course slot 1.
		Phone.press(Phone.FIRE);
		waitForSelect(0);
		Phone.press(Phone.FIRE);
		waitForSelect(1);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the loading bar", () -> Game.loading, 10000);
		Phone.waitFor("the race", () -> Phone.scene() instanceof Level && !Game.loading, 20000);

		assertEquals(1, StageSelectScreen.pickedSlot);
		assertEquals(Level.stageWaves[0], Racing.group(3).length);
		Sprite you = Racing.racer(0);
		assertEquals(Level.stage, you.spriteGroup);
		assertEquals("in the middle lane of rows 1..8", 4 * 16 + 8, you.pixelY);
		// Keeps each new non-negative countDown value while the count font is loaded; throughout,
		// the racer must stay at x 8 and the timer at 0.
		int[] counted = new int[0];
		while (Racing.state("countFont") != null)
		{
			int count = ((Number)Racing.state("countDown")).intValue();
			if (count >= 0 && (counted.length == 0 || counted[counted.length - 1] != count))
			{
				counted = java.util.Arrays.copyOf(counted, counted.length + 1);
				counted[counted.length - 1] = count;
			}
			assertEquals("nobody starts before the count-down ends", 8, you.pixelX);
			assertEquals(0, Level.elapsedTime);
			Phone.frames(1);
		}
		assertArrayEquals(new int[] { 3, 2, 1, 0 }, counted);
		assertRuns(you);
		assertTrue(Level.elapsedTime > 0);

		// keyPressed holds the key down, unlike a press, until the racer reaches row 3 (y at most
		// 56).
		Game.instance.keyPressed(Phone.UP);
		Phone.waitFor("a lane up", () -> you.pixelY <= 3 * 16 + 8, 5000);
		Game.instance.keyReleased(Phone.UP);
		Phone.frames(2);
		assertEquals("off the middle lane, where a wall block stands", 3, you.pixelY / 16);
		// The bar maps the course's 1920 pixels (120 columns of 16) onto 230. For x 8, 8 * 230 /
		// 1920 = 0, so the marker is sampled at hudLeftX + 1.
		assertEquals("yours is the marker on the progress bar", 0xffff00, Racing.pixel(Level.hudLeftX + you.pixelX * 230 / 1920 + 1, 5));
		// Hearts are 11 px apart starting from x 78; the third is sampled 2 px into its image, at
		// x 102.
		assertEquals("three hearts", HEART_KEPT, Racing.pixel(78 + 2 * 11 + 2, Level.hudHeartsY + 2));
	}

	@Test
	public void c_softRightPausesAndResumes()
	{
		Sprite you = Racing.racer(0);
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(GameUtil.paused);
		assertHalted(you);
		assertEquals("menu.pak image 17 shows", PAUSE_GREY, Racing.pixel(230, 300));
		Phone.press(Phone.SOFT_RIGHT);
		assertFalse(GameUtil.paused);
		assertRuns(you);

		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(GameUtil.paused);
		Phone.touch(120, 40);
		assertFalse("a touch resumes", GameUtil.paused);
		assertRuns(you);

		// hideNotify pauses the game with no key pressed; soft-right then resumes it and the grey
		// goes.
		Game.instance.hideNotify();
		Phone.frames(2);
		assertTrue("hiding the game pauses it", GameUtil.paused);
		assertHalted(you);
		Phone.press(Phone.SOFT_RIGHT);
		assertRuns(you);
		assertTrue(PAUSE_GREY != Racing.pixel(230, 300));
	}

	/**
	 * Row 2 holds the in-race menu; selectedCol is private, so it is read by reflection.
	 */
	static int selectedItem()
	{
		return Game.menuItems[2][((Number)Phone.read(Game.class, null, "selectedCol")).intValue()];
	}

	@Test
	public void d_softLeftOpensTheMenuOverTheRace()
	{
		Sprite you = Racing.racer(0);
		Phone.press(Phone.SOFT_LEFT);
		waitForMenuState(0);
		assertArrayEquals(new byte[] { 5, 6, 7, 2 }, Game.menuItems[2]);
		assertHalted(you);
		// The cursor opens on item 5. Each RIGHT moves one item on, fire opens page 1 or 2, and
		// soft-right returns to state 0.
		for (int page = 1; page <= 2; page++)
		{
			Phone.press(Phone.RIGHT);
			assertEquals(5 + page, selectedItem());
			Phone.press(Phone.FIRE);
			waitForMenuState(page);
			assertHalted(you);
			Phone.press(Phone.SOFT_RIGHT);
			waitForMenuState(0);
		}
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		assertEquals(5, selectedItem());
		Phone.press(Phone.FIRE);
		assertTrue("item 5 resumes", Game.menuItems == null);
		assertRuns(you);

		Phone.press(Phone.SOFT_LEFT);
		waitForMenuState(0);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("back closes the menu", () -> Game.menuItems == null, 5000);
		assertTrue(Phone.scene() instanceof Level);
		assertRuns(you);
	}

	@Test
	public void e_finishStoresTheRecordAndReturnsToTheGrid() throws Exception
	{
		Phone.waitFor("the finish", () -> (Boolean)Racing.state("raceFinished"), 40000);
		Phone.frames(1);
		int time = Level.elapsedTime;
		// Only a time under the saved 59000 replaces course 1's record, and the asserts that
		// follow depend on that.
		assertTrue(time < 59000);
		assertEquals("the better time is course 1's record", time, Game.getMenuInt(1));
		assertEquals("course 2 was open already and keeps its record", 41230, Game.getMenuInt(2));
		assertEquals("slot 0 saved", time, Racing.savedInt(1));
		Phone.frames(3);
		assertEquals("the timer stops", time, Level.elapsedTime);
		assertTrue("the celebration", (Boolean)Racing.state("playerWon"));

		// The banner is the group-9 sprite whose sprite group is 17; if several match, the last
		// one wins.
		Sprite banner = null;
		for (Sprite s : Racing.group(9))
		{
			banner = s.spriteGroup == 17 ? s : banner;
		}
		assertEquals("the banner of a won race", 0, banner.sequenceIndex);
		final Sprite fallen = banner;
		// The banner must rise and then rest at z 0, and the confetti must be gone, before fire
		// leaves the finish.
		Phone.waitFor("the banner bounces", () -> fallen.velocityZ > 0, 20000);
		Phone.waitFor("the banner lies", () -> fallen.velocityZ == 0 && fallen.pixelZ == 0, 10000);
		Phone.waitFor("the confetti has fallen", () -> ((Object[])Racing.state("effectImages")).length == 0, 10000);
		Phone.frames(8);
		Phone.press(Phone.FIRE);
		waitForSelect(1);
		// The time's leading digit picks a digit image coloured 0xffffff minus digit * 0x101000,
		// as MakeData writes else.pak's digits. For example, 35000 ms gives digit 3 and colour
		// 0xcfcfff.
		int digit = time / 10000;
		assertEquals("the grid shows the new time", 0xffffff - digit * 0x101000, Racing.pixel(31, 92));
	}

	@Test
	public void f_menuItemTwoGoesToTheMainMenu()
	{
		Phone.press(Phone.FIRE);
		Phone.waitFor("the race", () -> Phone.scene() instanceof Level && !Game.loading && Game.transitionState == 0, 20000);
		Phone.press(Phone.SOFT_LEFT);
		waitForMenuState(0);
		// LEFT from item 5 wraps to the last item, 2, and choosing it ends at the main menu.
		Phone.press(Phone.LEFT);
		assertEquals(2, selectedItem());
		Phone.press(Phone.FIRE);
		Racing.mainMenu();
		assertArrayEquals(new byte[] { 4, 6, 7, 3 }, Game.menuItems[0]);
	}
}
