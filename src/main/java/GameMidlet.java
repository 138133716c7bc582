import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
	private static GameScreen mainScreen;
	public static Display display;

	// MIDlet initializing
	public GameMidlet() {
		display = Display.getDisplay(this); // setting screen handling
											// instance
		try {
			mainScreen = new GameScreen(this); // create game canvas
			// The loop thread starts here, before startApp makes the canvas current and clears
			// paused, so the loop can run while nothing is shown yet.
			GameScreen.gameThread.start(); // launch game loop

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// works after initializing or unpausing
	public final void startApp() {
		display.setCurrent(mainScreen); // switching to game canvas
		GameScreen.paused = false; // update paused statement of game controller
	}

	// MIDlet paused
	public final void pauseApp() {
		mainScreen.hideNotify(); // let the canvas react to being hidden
		notifyPaused(); // notify program of pausing
		GameScreen.paused = true; // mark game as paused
	}

	// MIDlet destroyed
	public final void destroyApp(boolean unconditional) {
		// mainScreen is null when the constructor's try failed, so stop is skipped then.
		if (mainScreen != null) // stopping all
			GameScreen.shutdown();
		mainScreen = null;

		if (display != null)
			display.setCurrent(null);
		display = null;

		// notifyDestroyed runs even for a conditional destroy, so the MIDlet never refuses
		// termination.
		notifyDestroyed(); // notify program of destroying
	}
}
