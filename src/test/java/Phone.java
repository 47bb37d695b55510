import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

// Starts the game as the phone does: GameMIDlet in MicroEmulator's Headless at 240x320,
// then drives it through Game's key and pointer events and waits on the game's own state.
public final class Phone
{
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static Game start()
	{
		Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "GameMIDlet" });
		waitFor("the game canvas", () -> Game.instance != null && Game.canvasWidth > 0, 20000);
		return Game.instance;
	}

	static void waitFor(String what, BooleanSupplier done, long timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.yield();
			try
			{
				Thread.sleep(2);
			}
			catch (InterruptedException ex)
			{
				throw new AssertionError(ex);
			}
		}
	}

	// Waits until the game loop has run the given number of further frames.
	static void frames(int count)
	{
		final int target = GameUtil.frameCounter + count;
		waitFor(count + " frames", () -> GameUtil.frameCounter >= target, 10000 + count * 200L);
	}

	// Holds a key until the scene has seen it, then lets it go.
	static void press(int keyCode)
	{
		Game.instance.keyPressed(keyCode);
		frames(2);
		Game.instance.keyReleased(keyCode);
		frames(1);
	}

	// A touch at view coordinates.
	static void touch(int x, int y)
	{
		Game.instance.pointerPressed(x + Game.viewX, y + Game.viewY);
		frames(2);
		Game.instance.pointerReleased(x + Game.viewX, y + Game.viewY);
		frames(1);
	}

	// A quick tap: the key goes down and up before the game's next frame.
	static void tap(int keyCode)
	{
		Game.instance.keyPressed(keyCode);
		Game.instance.keyReleased(keyCode);
		frames(2);
	}

	// A field the game keeps private, read as the tests need it.
	static Object read(Class<?> owner, Object from, String name)
	{
		try
		{
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(from);
		}
		catch (ReflectiveOperationException ex)
		{
			throw new AssertionError(ex);
		}
	}

	static Object scene()
	{
		return read(Game.class, null, "scene");
	}
}
