/*
 * Makes the game canvas once and shows it. exit hands pendingUrl, if one is set, to the platform
 * before ending the MIDlet.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	// a link that the game hands over when it quits
	String pendingUrl;

	private GameCanvas canvas;

	protected void startApp() {
		// startApp can run again after a pause, but the canvas and its thread are made only once.
		if (canvas == null) {
			canvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		canvas.stop();
	}

	final void exit() {
		if (pendingUrl != null) {
			try {
				platformRequest(pendingUrl);
			} catch (ConnectionNotFoundException e) {
			}
		}
		notifyDestroyed();
	}
}
