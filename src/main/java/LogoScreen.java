import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Shows the logo frames read from logo.pak one after another. The second to
// last pak entry is decoded into text, the last one holds the background
// colours. After the last frame, unloads the pak and switches to scene 2.
public final class LogoScreen implements Scene
{
	private Image frameImage;
	private int timer;
	private int bgColor;
	private byte[] frameData;

	// How many logo frames the pak provides (all but its final two entries).
	private int frameCount;

	public LogoScreen()
	{
		GameUtil.framePeriod = 100;
		GameUtil.loadPak("/logo.pak");

		frameCount = GameUtil.pakEntries.length - 2;
		frameData = GameUtil.getPakEntry(frameCount + 1);

	}

	// Entered when the logo scene becomes active.
	public final void enter()
	{
		// Current logo frame.
		frameImage = GameUtil.getPakImage(Game.sceneIndex);

		// Background colour: three bytes per frame in the last pak entry.
		int offset = Game.sceneIndex * 3;
		if (frameData.length > offset)
		{
			bgColor = 0xff000000 | (frameData[offset] & 0xff) << 16 | (frameData[offset + 1] & 0xff) << 8 | frameData[offset + 2] & 0xff;
		}

		timer = 0;
	}

	public final void update()
	{
		// Advance to the next frame after a pause or a keypress.
		if (timer >= 20 || Game.isPressed(-1))
		{
			if (Game.sceneIndex < frameCount - 1)
			{
				Game.setPendingScene(Game.sceneIndex + 1);
			}
			else
			{
				Game.pageTwoText = GameUtil.decodeUtf8(GameUtil.getPakEntry(frameCount));
				GameUtil.unloadPak();
				Game.requestScene(2);
			}
		}
		timer++;
	}

	public final void paint(Graphics g)
	{
		Game.clearView(g, bgColor);
		GameUtil.drawImageAligned(g, frameImage, Game.viewX, Game.viewY, Game.viewWidth, Game.viewHeight, 0, 3);
	}
}
