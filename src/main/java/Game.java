import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet
{
	/**
	 * Both fields are set before the constructor runs, so the canvas starts before startApp shows
	 * it.
	 */
	Display display = Display.getDisplay(this);
	GameCanvas canvas = new GameCanvas(this);
	
	public Game() 	{ canvas.startGame(); }
	
	public final void startApp()		{ display.setCurrent(canvas); }
	public final void pauseApp()		{ canvas.hideNotify(); }
	
	public final void destroyApp(boolean unconditional) 
	{ 
		// The game never refuses to end, so any destroy, also quit's, stops the game loop.
		GameCanvas.running = false; canvas = null;
	}
	
	public final void quit()
	{
		destroyApp(false);
		notifyDestroyed();
	}
}
