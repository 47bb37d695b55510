import java.util.function.BooleanSupplier;

// What the race tests share: the scene on show, the race's private state, the racers, and a race
// built on a course with a racer the way the course grid builds it.
final class Racing
{
	static Level level()
	{
		return (Level)Phone.scene();
	}

	static Object state(String name)
	{
		return Phone.read(Level.class, level(), name);
	}

	static Sprite racer(int index)
	{
		return level().world.spriteGroups[3][index];
	}

	static Sprite[] group(int group)
	{
		return level().world.spriteGroups[group];
	}

	static void mainMenu()
	{
		Phone.waitFor("the main menu", () -> Phone.scene() instanceof SplashScreen && Game.menuItems != null && !Game.loading
				&& Game.transitionState == 0 && Game.menuState == 0 && Game.pendingMenuState < 0, 30000);
	}

	// Sets the course and the racer as the select screens do, asks for scene 6 and waits for the start.
	static Level start(int course, int racer)
	{
		StageSelectScreen.pickedSlot = course;
		Level.stage = (byte)racer;
		Object before = Phone.scene();
		Game.requestScene(6);
		Phone.waitFor("the race", () -> Phone.scene() != before && Phone.scene() instanceof Level && !Game.loading && Game.transitionState == 0, 30000);
		Phone.waitFor("the count-down", () -> state("countFont") == null, 10000);
		return level();
	}

	// Stands a racer on the ground in the middle of a cell.
	static void put(Sprite racer, int column, int row)
	{
		racer.setPositionXYZ(column * 16 + 8 << 6, row * 16 + 8 << 6, 0);
		racer.velocityZ = 0;
	}

	// An int of slot 0 as the record store holds it.
	static int savedInt(int index) throws java.io.IOException
	{
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(GameUtil.loadRecord(0)));
		in.skipBytes(index * 4);
		return in.readInt();
	}

	// The colour the phone shows at a point of the view.
	static int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		((org.microemu.device.j2se.J2SEDeviceDisplay)org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay())
				.getDisplayImage().getRGB(rgb, 0, 1, x + Game.viewX, y + Game.viewY, 1, 1);
		return rgb[0] & 0xffffff;
	}

	// Runs frames until the condition holds; false when it did not within the given frames.
	static boolean within(int frames, BooleanSupplier done)
	{
		for (int i = 0; i < frames; i++)
		{
			if (done.getAsBoolean())
			{
				return true;
			}
			Phone.frames(1);
		}
		return done.getAsBoolean();
	}
}
