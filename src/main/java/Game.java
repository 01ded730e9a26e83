/*
 * Launches the game from the MIDlet constructor, showing a new MainCanvas and running it on its
 * own thread; quit ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Game extends MIDlet {
	public static MainCanvas canvas;
	public static Game instance;	
	
	public Game() {
		// Set first, because startGame gets the Display through instance.
		instance = this;
		startGame();
	}

	public void startGame() {
		canvas = new MainCanvas();
		Display.getDisplay(instance).setCurrent(canvas);
		new Thread(canvas).start();
	}
	
	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
	
	public void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
