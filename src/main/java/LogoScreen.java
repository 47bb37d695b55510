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
		GameUtil.frameRate = 100;
		GameUtil.loadPak("/logo.pak");

		frameCount = GameUtil.resourcePaks.length - 2;
		frameData = GameUtil.getPakEntry(frameCount + 1);

	}

	// Entered when the logo scene becomes active.
	public final void enter()
	{
		// Current logo frame.
		frameImage = GameUtil.getPakImage(Game.step);

		// Background colour: three bytes per frame in the last pak entry.
		int offset = Game.step * 3;
		if (frameData.length > offset)
		{
			bgColor = 0xff000000 | frameData[offset] << 16 | frameData[offset + 1] << 8 | frameData[offset + 2];
		}

		timer = 0;
	}

	public final void update()
	{
		// Advance to the next frame after a pause or a keypress.
		if (timer >= 20 || Game.keyPressed(-1))
		{
			if (Game.step < frameCount - 1)
			{
				Game.setStep(Game.step + 1);
			}
			else
			{
				Game.introText = GameUtil.decodeUtf8(GameUtil.getPakEntry(frameCount));
				GameUtil.unloadPak();
				Game.setScene(2);
			}
		}
		timer++;
	}

	public final void paint(Graphics g)
	{
		Game.fillScreen(g, bgColor);
		GameUtil.drawImageAligned(g, frameImage, Game.screenX, Game.screenY, Game.screenWidth, Game.screenHeight, 0, 3);
	}
}
