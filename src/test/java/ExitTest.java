/*
 * Finds the thread running GameMIDlet.run by scanning every live thread's stack, then turns the
 * carousel one step left to item 3 and selects it. It waits up to 10 seconds for that thread to
 * end and checks that the emulator no longer holds a context for the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Job 5: menu item 3 ends the game loop and the MIDlet is destroyed through notifyDestroyed.
public class ExitTest
{
	@Test
	public void exitEndsLoopAndDestroysMidlet() throws Exception
	{
		MainMenuTest.menu();
		Thread loop = null;
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().equals("GameMIDlet") && e.getMethodName().equals("run"))
					loop = t;
		assertNotNull("the game loop's thread", loop);
		assertNotNull(MIDletBridge.getMIDletContext(GameUtil.midlet));

		Phone.press(Phone.LEFT);
		assertEquals(3, MainMenuTest.item());
		Phone.press(Phone.FIRE);
		loop.join(10000);
		assertFalse("the game loop ended", loop.isAlive());
		assertNull("the MIDlet was destroyed", MIDletBridge.getMIDletContext(GameUtil.midlet));
	}
}
