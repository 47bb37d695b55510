import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the cover images (from cover.pak) on a solid background.
public final class SplashScreen implements Scene
{
	private Image coverImage;

	public SplashScreen()
	{
		loadCover();

		int shake = Game.shakeEnabled ? GameUtil.shakeOffset : 0;
		Game.beginLoading(0, shake, 100);
	}

	private void loadCover()
	{
		coverImage = GameUtil.createImage(Game.screenWidth, Game.screenHeight);
		Graphics g = coverImage.getGraphics();
		g.setColor(0xff6fcfff);
		g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

		GameUtil.loadPak("/cover.pak");
		Image top = GameUtil.getPakImage(0);
		Image bottom = GameUtil.getPakImage(1);
		GameUtil.unloadPak();
		g.drawImage(top, Game.screenWidth - top.getWidth() >> 1, Game.screenHeight - top.getHeight() >> 1, 20);
		g.drawImage(bottom, Game.screenWidth - bottom.getWidth() >> 1, Game.screenHeight - bottom.getHeight(), 20);
	}

	// No per-scene setup needed.
	public final void enter()
	{
	}

	public final void update()
	{
		Game.updateLoading();
	}

	public final void paint(Graphics g)
	{
		g.drawImage(coverImage, Game.screenX, Game.screenY, 20);
		Game.drawLoading(g);
	}
}
