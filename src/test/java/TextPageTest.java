/*
 * Opens each of the main menu's two text pages from the carousel and checks the wrapped text, the
 * scrolling and the single back button. It then returns by key or by touch to the item it came
 * from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// Jobs 3 and 4: menu items 6 and 7 open their text pages in MenuWidget; back returns to the carousel.
public class TextPageTest
{
	@Before
	public void carousel()
	{
		MainMenuTest.menu();
	}

	static Object widget(String name)
	{
		return Phone.read(MenuWidget.class, Phone.read(Game.class, null, "menuWidget"), name);
	}

	// Turns to item 6 or 7, opens its page and checks its text and its back button.
	static void open(int item, String text, int mode)
	{
		MainMenuTest.turnTo(item);
		Phone.press(Phone.FIRE);
		// Item 6 opens menu state 1 and item 7 opens state 2.
		int state = item - 5;
		Phone.waitFor("text page " + state, () -> Game.menuState == state && Game.transitionState == 0, 5000);
		assertEquals("only the back button", 1, Game.buttons.length);
		assertEquals(UiElement.BUTTON_BACK, Game.buttons[0].type);
		assertEquals(mode, ((Number)widget("mode")).intValue());

		String[] lines = (String[])widget("lines");
		StringBuffer shown = new StringBuffer();
		for (int i = 0; i < lines.length; i++)
		{
			// Every wrapped line fits 20 px inside the view width, and the lines joined by single
			// spaces give back the source text.
			assertTrue(lines[i], GameUtil.textWidth(lines[i]) <= Game.viewWidth - 20);
			shown.append(i > 0 ? " " : "").append(lines[i]);
		}
		assertEquals(text, shown.toString());
		// This is the number of lines that fit in the view height less 28 px; one DOWN per hidden
		// line must scroll the last line into view.
		int visible = (Game.viewHeight - 28) / GameUtil.fontHeight;
		for (int i = visible; i < lines.length; i++)
			Phone.press(Phone.DOWN);
		assertTrue("the last line can be read", ((Number)widget("firstLine")).intValue() + visible >= lines.length);
	}

	@Test
	public void textPageOne()
	{
		open(6, GameUtil.decodeUtf8(GameUtil.readPakEntry("/menu.pak", 20)), 0);
		Phone.press(Phone.SOFT_RIGHT);
		// Back starts the transition, and the page state holds until that transition ends.
		assertEquals("the page stays while the view is covered", 1, Game.menuState);
		Phone.waitFor("the carousel", MainMenuTest::carousel, 5000);
		assertEquals(6, MainMenuTest.item());
	}

	@Test
	public void textPageTwo()
	{
		open(7, GameUtil.decodeUtf8(GameUtil.readPakEntry("/logo.pak", 2)), 3);
		UiElement back = Game.buttons[0];
		// Touches 2 px inside the back button's bottom-right corner, converted to view
		// coordinates.
		Phone.touch(back.posX - Game.viewX + back.width - 2, back.posY - Game.viewY + back.height - 2);
		Phone.waitFor("the carousel", MainMenuTest::carousel, 5000);
		assertEquals(7, MainMenuTest.item());
	}
}
