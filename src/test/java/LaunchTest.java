/*
 * Follows the logo scene from the start. Frame 0 shows on its own colour, then frame 1 replaces it
 * on the same LogoScreen object with a new colour and image. A key ends frame 1 early, and
 * SplashScreen replaces the logo only after the covering half of the transition is over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 1: the logo frames of logo.pak on their own background colours, each advancing after 20
// ticks or on a key, then scene 2 swapped in behind the covering transition.
public class LaunchTest
{
	static int logo(Object logo, String name)
	{
		return ((Number)Phone.read(LogoScreen.class, logo, name)).intValue();
	}

	@Test
	public void logoFramesThenSceneTwo()
	{
		Phone.start();
		Phone.waitFor("the logo", () -> Phone.scene() instanceof LogoScreen, 10000);
		Object logo = Phone.scene();
		Phone.waitFor("frame 0 entered", () -> logo(logo, "timer") > 0, 5000);
		assertEquals(0, Game.sceneIndex);
		assertEquals(0xff10a0c0, logo(logo, "bgColor"));
		Object firstFrame = Phone.read(LogoScreen.class, logo, "frameImage");

		int[] ticks = { 0 };
		// Polls every couple of milliseconds and keeps the largest timer value seen while on frame
		// 0. This catches the highest value frame 0 reaches, which must be 21.
		Phone.waitFor("frame 1", () -> {
			if (Game.sceneIndex == 0)
				ticks[0] = Math.max(ticks[0], logo(logo, "timer"));
			return Game.sceneIndex == 1 && logo(logo, "timer") < 20;
		}, 5000);
		assertEquals("frame 0 advanced after its 20th tick", 21, ticks[0]);
		assertSame(logo, Phone.scene());
		assertEquals(0xff402010, logo(logo, "bgColor"));
		assertNotSame(firstFrame, Phone.read(LogoScreen.class, logo, "frameImage"));
		Phone.waitFor("ten ticks on frame 1", () -> logo(logo, "timer") >= 10, 5000);
		assertEquals(0, Game.transitionState);

		Phone.press(Phone.FIRE);
		assertTrue("a key ends the last frame early", logo(logo, "timer") < 20);
		assertEquals(2, MainMenuTest.game("nextScene"));
		Phone.waitFor("the view covered", () -> {
			assertSame("the logo stays while the view is covered", logo, Phone.scene());
			return Game.transitionState != 2;
		}, 5000);
		Phone.waitFor("scene 2", () -> Phone.scene() instanceof SplashScreen, 5000);
		// The new scene starts under the uncovering half of the transition, with the pending scene
		// cleared to -1.
		assertEquals(1, Game.transitionState);
		assertEquals(-1, MainMenuTest.game("nextScene"));
		Phone.frames(2);
	}
}
