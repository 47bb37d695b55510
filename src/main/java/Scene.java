import javax.microedition.lcdui.Graphics;

// A screen of the game: Game builds it, enters it, then updates and paints it every frame.
public interface Scene
{
	public void enter();

	public void update();

	public void paint(Graphics g);
}
