/*
 * Runs the frame loop on its own thread. Each pass hands the latest key action to MainScreen,
 * updates it, then repaints and sleeps out the rest of a 40 ms frame. Key presses become action
 * codes 1-6 and wait in pendingAction until the next frame takes and clears it, so only the last
 * key pressed between frames counts. Updating and painting both lock the canvas, so render never
 * sees a half-done update.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and the frame loop: about 25 frames a second, each frame one key
 * action for MainScreen and its views.
 */
public final class GameCanvas extends Canvas implements Runnable {

	static int width;
	static int height;
	static int centerX;
	static int centerY;
	// top of the 76-pixel soft key bar
	static int contentBottom;

	// the number keys 2, 4, 6, 8 and 5 act as UP, LEFT, RIGHT, DOWN and FIRE
	private static final int[] NUMBER_ACTIONS = { 0, 0, 3, 0, 1, 5, 2, 0, 4, 0 };

	GameMidlet midlet;
	int cheatCode;

	private MainScreen screen;
	private volatile boolean running = true;
	private int pendingAction;

	GameCanvas(GameMidlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		setSize(getWidth(), getHeight());
		screen = new MainScreen(this);
		screen.init();
		new Thread(this).start();
	}

	private static void setSize(int w, int h) {
		width = w;
		height = h;
		centerX = w / 2;
		centerY = h / 2;
		contentBottom = h - 76;
	}

	protected void sizeChanged(int w, int h) {
		setSize(w, h);
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			synchronized (this) {
				// clickAction is set only for the length of update and cleared afterwards, so
				// render and later frames see 0.
				screen.clickAction = pendingAction;
				pendingAction = 0;
				screen.update();
				screen.clickAction = 0;
			}
			repaint();
			serviceRepaints();
			// A 25 ms update sleeps 15 ms. An update over 40 ms still sleeps 1 ms, which lets
			// other threads run.
			long wait = 40 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		synchronized (this) {
			// Once stop has been called, paint draws nothing, even if a repaint is still queued.
			if (running) {
				screen.render(g);
			}
		}
	}

	protected void keyPressed(int keyCode) {
		int action = 0;
		if (keyCode == -6) {
			action = 5;
			screen.leftPressed = true;
		} else if (keyCode == -7) {
			action = 6;
			screen.rightPressed = true;
		} else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			// Keeps the last six digits typed. For example, 123456 followed by 7 becomes 234567.
			cheatCode = (cheatCode * 10 + keyCode - KEY_NUM0) % 1000000;
			action = NUMBER_ACTIONS[keyCode - KEY_NUM0];
		} else {
			switch (getGameAction(keyCode)) {
				case LEFT:
					action = 1;
					break;
				case RIGHT:
					action = 2;
					break;
				case UP:
					action = 3;
					break;
				case DOWN:
					action = 4;
					break;
				case FIRE:
					action = 5;
					break;
			}
		}
		if (action != 0) {
			// Keys that map to no action leave any pending action as it is.
			pendingAction = action;
		}
	}

	protected void pointerPressed(int x, int y) {
		TouchInput.getInstance().pointerEvent(1, x, y);
	}

	protected void pointerDragged(int x, int y) {
		TouchInput.getInstance().pointerEvent(1, x, y);
	}

	protected void pointerReleased(int x, int y) {
		TouchInput.getInstance().pointerEvent(2, x, y);
	}

	protected void hideNotify() {
		synchronized (this) {
			screen.openOverlay();
		}
	}

	final void stop() {
		running = false;
	}

	final void quit() {
		stop();
		screen.dispose();
		midlet.exit();
	}
}
