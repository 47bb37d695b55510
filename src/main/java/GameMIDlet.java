/*
 * Registers itself in GameUtil, creates the Game, and runs game.update on its own thread,
 * destroying the MIDlet once that returns.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{
	public Game game;

	public GameMIDlet()
	{
		GameUtil.midlet = this;
		game = new Game();
		new Thread(this).start();
	}

	public void startApp()
	{
	}

	public void pauseApp()
	{
		GameUtil.paused = true;
	}

	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}

	public void run()
	{
		game.update();
		destroyApp(true);
	}
}
