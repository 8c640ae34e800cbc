/*
 * Starts the game as a MIDP MIDlet: the constructor builds one GameCanvas and makes it current,
 * and start, pause and destroy are forwarded to the canvas's show and hide notifications.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	private static GameCanvas	gameScreen;
	public static boolean		supported	= true;
	
	public GameMIDlet() {
		// totalMemory()>>10 is the heap size in whole kilobytes; either of these two exact sizes
		// clears supported.
		if(Runtime.getRuntime().totalMemory()>>10==7812L)
			supported=false;
		if(Runtime.getRuntime().totalMemory()>>10==5056L)
			supported=false;
		gameScreen = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(gameScreen);
	}

	public final void startApp() {
		gameScreen.showNotify();
	}

	public final void pauseApp() {
		gameScreen.hideNotify();
	}

	public final void destroyApp(boolean unconditional) {
		gameScreen.hideNotify();
		notifyDestroyed();
	}

	public final void quit() {
		GameCanvas.disableAndCollect();
		Display.getDisplay(this).setCurrent(null);
		destroyApp(true);
	}
}
