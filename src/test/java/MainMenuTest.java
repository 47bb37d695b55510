/*
 * Shared helpers bring the game to its idle carousel: they start it, press fire twice to end both
 * logo frames early, and wait until the splash scene has loaded and no transition or pending menu
 * change remains. The test then checks that the loading bar finished, turns the carousel by keys
 * and arrow touches, and opens text page 1 from item 6 in five different ways.
 */
import static org.junit.Assert.assertEquals;


import org.junit.Test;

// Job 2: SplashScreen's cover and loading bar, then the carousel of page 0 turned and run.
public class MainMenuTest
{
	static int game(String name)
	{
		// A null receiver reads a static field of Game.
		return ((Number)Phone.read(Game.class, null, name)).intValue();
	}

	static boolean carousel()
	{
		return Phone.scene() instanceof SplashScreen && !Game.loading && Game.transitionState == 0
				&& Game.menuState == 0 && Game.pendingMenuState < 0;
	}

	// Starts the game when it is not running, skips the logo frames and waits for the idle carousel.
	static void menu()
	{
		if (Game.instance == null)
		{
			Phone.start();
			Phone.waitFor("the logo", () -> Phone.scene() instanceof LogoScreen, 10000);
			Phone.press(Phone.FIRE);
			Phone.press(Phone.FIRE);
		}
		Phone.waitFor("the carousel", MainMenuTest::carousel, 20000);
	}

	static int item()
	{
		return Game.menuItems[0][game("selectedCol")];
	}

	static void turnTo(int item)
	{
		// Tries at most four right turns, so an item that is not on page 0 fails the assert
		// instead of looping.
		for (int i = 0; i < 4 && item() != item; i++)
			Phone.press(Phone.RIGHT);
		assertEquals(item, item());
	}

	@Test
	public void coverLoadingBarAndCarousel()
	{
		menu();
		assertEquals("the loading bar ran to its end", 100, game("loadProgress"));
		assertEquals("only the select button on page 0", 1, Game.buttons.length);
		assertEquals(UiElement.BUTTON_SELECT, Game.buttons[0].type);
		Phone.waitFor("the arrows bob out", () -> Game.bobOffset == 3, 2000);
		Phone.waitFor("the arrows bob in", () -> Game.bobOffset == -3, 2000);

		int arrowY = game("arrowY") - Game.viewY + 7;
		// The values -100 and -101 select a touch on the right or left arrow instead of a key
		// press. Traced, the turns run 4, 6, 7, 3 in one direction and back the other way.
		int[] turns = { Phone.RIGHT, 54, -100, Phone.LEFT, 52, -101 };
		int[] items = { 6, 7, 3, 7, 6, 4 };
		assertEquals(4, item());
		for (int i = 0; i < turns.length; i++)
		{
			if (turns[i] == -100)
				Phone.touch(game("rightArrowX") - Game.viewX + 7, arrowY);
			else if (turns[i] == -101)
				Phone.touch(game("leftArrowX") - Game.viewX + 7, arrowY);
			else
				Phone.press(turns[i]);
			assertEquals("turn " + i, items[i], item());
		}

		// Each select runs item 6, which opens text page 1 behind a transition.
		Phone.press(Phone.RIGHT);
		// A faster transition keeps the five round trips short.
		Game.transitionSpeed = 16;
		for (int i = 0; i < 5; i++)
		{
			UiElement select = Game.buttons[0];
			if (i == 3)
				Phone.touch(120, arrowY);
			else if (i == 4)
				Phone.touch(select.posX - Game.viewX + 2, select.posY - Game.viewY + 2);
			else
				Phone.press(new int[] { Phone.FIRE, 53, Phone.SOFT_LEFT }[i]);
			Phone.waitFor("text page 1 by select " + i, () -> Game.menuState == 1 && Game.transitionState == 0, 5000);
			Phone.press(Phone.SOFT_RIGHT);
			Phone.waitFor("the carousel again", MainMenuTest::carousel, 5000);
			assertEquals(6, item());
		}
	}
}
