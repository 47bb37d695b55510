/*
 * Each test starts from the idle carousel with transition speed 1, so a transition spans enough
 * frames for watch() to record each state in between. Tests that need speed raise it again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;

import org.junit.Before;
import org.junit.Test;

// The rules jobs 1-5 rest on: carousel wrap-around, the menu's state machine behind its
// transitions, input latching, button hits, the loading bar's easing and end, text scrolling.
public class MenuRulesTest
{
	@Before
	public void carousel()
	{
		MainMenuTest.menu();
		Game.transitionSpeed = 1;
	}

	// Every value the supplier takes, each change recorded once, until it changes to the last one.
	static List<Integer> watch(IntSupplier value, int last)
	{
		// Records a value only when it differs from the last one recorded, and stops only once at
		// least two are recorded. A starting value already equal to last therefore does not end
		// the wait.
		List<Integer> seen = new ArrayList<Integer>();
		Phone.waitFor("the value " + last, () -> {
			int v = value.getAsInt();
			if (seen.isEmpty() || seen.get(seen.size() - 1) != v)
				seen.add(v);
			return seen.size() > 1 && v == last;
		}, 10000);
		return seen;
	}

	@Test
	public void wrapAroundAndBackOnPageZero()
	{
		MainMenuTest.turnTo(4);
		Phone.press(Phone.LEFT);
		assertEquals(3, MainMenuTest.item());
		Phone.press(Phone.RIGHT);
		assertEquals(4, MainMenuTest.item());

		// The key stays down until watch returns, so every state change happens while back is
		// held.
		Game.instance.keyPressed(Phone.SOFT_RIGHT);
		List<Integer> states = watch(() -> Game.menuState, 0);
		Game.instance.keyReleased(Phone.SOFT_RIGHT);
		assertEquals("back on the page's own row jumps out and settles", "[0, 4, 3, 0]", states.toString());
		Phone.frames(2);
		assertTrue(MainMenuTest.carousel());
		assertEquals(4, MainMenuTest.item());
	}

	@Test
	public void pageSwapsOnlyBehindTheCoverAndDropsInputThere()
	{
		MainMenuTest.turnTo(6);
		Game.instance.keyPressed(Phone.FIRE);
		Game.instance.keyReleased(Phone.FIRE);
		Phone.waitFor("the cover", () -> Game.transitionState == 2, 2000);
		assertEquals(1, Game.pendingMenuState);
		Game.instance.keyPressed(Phone.SOFT_RIGHT);
		Game.instance.keyReleased(Phone.SOFT_RIGHT);
		// Each value encodes menuState * 10 + transitionState, so 11 is page 1 with transition
		// state 1. The page changes only after the transition leaves state 2.
		assertEquals("text page 1 entered under the uncovering half", "[2, 1, 11, 10]", watch(() -> Game.menuState * 10 + Game.transitionState, 10).toString());
		Phone.frames(3);
		assertEquals("back pressed during the cover was dropped", 1, Game.menuState);

		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("[12, 11, 31, 1, 0]", watch(() -> Game.menuState * 10 + Game.transitionState, 0).toString());
		Phone.waitFor("the carousel", MainMenuTest::carousel, 2000);
	}

	@Test
	public void latchingAndHits()
	{
		MainMenuTest.turnTo(4);
		Game.transitionSpeed = 16;
		Game.instance.keyPressed(Phone.RIGHT);
		Phone.frames(5);
		Game.instance.keyReleased(Phone.RIGHT);
		Phone.frames(1);
		assertEquals("a held key turns once", 6, MainMenuTest.item());
		Game.instance.keyPressed(Phone.LEFT);
		Game.instance.keyReleased(Phone.LEFT);
		Phone.frames(2);
		assertEquals("a tap between two frames still counts", 4, MainMenuTest.item());

		int arrowY = MainMenuTest.game("arrowY") - Game.viewY;
		// These touches land just above the right arrow, to the right of the left arrow, and at
		// the select button's right edge, posX + width, which lies outside its box.
		Phone.touch(MainMenuTest.game("rightArrowX") - Game.viewX + 7, arrowY - 1);
		Phone.touch(MainMenuTest.game("leftArrowX") - Game.viewX + 16, arrowY + 7);
		Phone.press(Phone.RIGHT);
		UiElement select = Game.buttons[0];
		Phone.touch(select.posX - Game.viewX + select.width, select.posY - Game.viewY);
		assertTrue("touches beside the arrows and the button miss", MainMenuTest.carousel());
		assertEquals(6, MainMenuTest.item());

		Phone.touch(select.posX - Game.viewX, select.posY - Game.viewY);
		Phone.waitFor("text page 1 by the button's corner", () -> Game.menuState == 1 && Game.transitionState == 0, 5000);
		UiElement back = Game.buttons[0];
		Phone.touch(back.posX - Game.viewX - 1, back.posY - Game.viewY);
		Phone.frames(2);
		assertEquals("a touch beside the back button misses", 1, Game.menuState);
		// The bottom row, y + height - 1, still hits, while x - 1 missed. Boxes therefore run from
		// the position up to one less than position plus size.
		Phone.touch(back.posX - Game.viewX, back.posY - Game.viewY + back.height - 1);
		Phone.waitFor("the carousel", MainMenuTest::carousel, 5000);
	}

	static void taps(int keyCode, int count)
	{
		for (int i = 0; i < count; i++)
		{
			Game.instance.keyPressed(keyCode);
			Game.instance.keyReleased(keyCode);
			Phone.frames(1);
		}
	}

	@Test
	public void aLongTextScrollsToItsLastLineAndBack()
	{
		MainMenuTest.turnTo(6);
		Game.transitionSpeed = 16;
		Phone.press(Phone.FIRE);
		Phone.waitFor("text page 1", () -> Game.menuState == 1 && Game.transitionState == 0, 5000);
		String text = "";
		for (int i = 0; i < 40; i++)
			text += "line " + i + "\n";
		((MenuWidget)Phone.read(Game.class, null, "menuWidget")).setText(text);
		// Forty lines, each ending in a newline, wrap to 41 lines, the last one empty. With this
		// many visible, the last possible first line is 41 - visible, and the extra taps of either
		// key must not move past the ends.
		int visible = (Game.viewHeight - 28) / GameUtil.fontHeight;
		taps(Phone.DOWN, 41 - visible);
		taps(56, 2);
		assertEquals("down stops at the last line", 41 - visible, TextPageTest.widget("firstLine"));
		taps(Phone.UP, 45 - visible);
		assertEquals(0, TextPageTest.widget("firstLine"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the carousel", MainMenuTest::carousel, 5000);
	}

	@Test
	public void loadingBarEasesToItsTargetAndEnds()
	{
		Game.startLoading();
		GameUtil.loadTarget = 40;
		// Each step adds a quarter of the remaining gap, rounded down but at least 1. For example,
		// 0 to 10 is 40/4, 10 to 17 is 30/4 rounded down to 7, and 39 to 40 is the minimum step.
		List<Integer> steps = Arrays.asList(0, 10, 17, 22, 26, 29, 31, 33, 34, 35, 36, 37, 38, 39, 40,
				55, 66, 74, 80, 85, 88, 91, 93, 94, 95, 96, 97, 98, 99, 100);
		List<Integer> seen = watch(() -> MainMenuTest.game("loadProgress"), 40);
		Phone.frames(3);
		assertTrue("the bar waits at its target", Game.loading && MainMenuTest.game("loadProgress") == 40);

		GameUtil.loadTarget = 100;
		seen.addAll(watch(() -> MainMenuTest.game("loadProgress"), 100));
		// Polling can miss values, so the check covers only membership in the list and order.
		for (int i = 1; i < seen.size(); i++)
			assertTrue("a quarter of the gap a step: " + seen, steps.indexOf(seen.get(i)) >= steps.indexOf(seen.get(i - 1)) && steps.indexOf(seen.get(i - 1)) >= 0);
		Phone.waitFor("the loading ends at 100", () -> !Game.loading, 2000);
		Phone.frames(3);
		assertEquals(100, MainMenuTest.game("loadProgress"));
		assertTrue(MainMenuTest.carousel());
	}
}
