/*
 * Composes the cover once, at construction, into an offscreen image of the view size, then each
 * frame copies it to the view and lets Game's menu update and draw over it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the cover images (from cover.pak) on a solid background.
public final class SplashScreen implements Scene
{
	private Image coverImage;

	public SplashScreen()
	{
		loadCover();

		// The menu gets GameUtil.loadTarget only while Game.loading is set, otherwise 0.
		int loadTarget = Game.loading ? GameUtil.loadTarget : 0;
		Game.loadMenu(0, loadTarget, 100);
	}

	private void loadCover()
	{
		coverImage = GameUtil.createImage(Game.viewWidth, Game.viewHeight);
		Graphics g = coverImage.getGraphics();
		g.setColor(0xff6fcfff);
		g.fillRect(0, 0, Game.viewWidth, Game.viewHeight);

		GameUtil.loadPak("/cover.pak");
		Image top = GameUtil.getPakImage(0);
		Image bottom = GameUtil.getPakImage(1);
		GameUtil.unloadPak();
		// The first image is centred both ways; the second is centred horizontally and touches the
		// bottom edge.
		g.drawImage(top, Game.viewWidth - top.getWidth() >> 1, Game.viewHeight - top.getHeight() >> 1, 20);
		g.drawImage(bottom, Game.viewWidth - bottom.getWidth() >> 1, Game.viewHeight - bottom.getHeight(), 20);
	}

	// No per-scene setup needed.
	public final void enter()
	{
	}

	public final void update()
	{
		Game.updateMenu();
	}

	public final void paint(Graphics g)
	{
		g.drawImage(coverImage, Game.viewX, Game.viewY, 20);
		Game.drawMenu(g);
	}
}
