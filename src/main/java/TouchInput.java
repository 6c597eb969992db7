/**
 * The pointer: GameCanvas records its events, poll() turns them into this frame's state. A
 * release within a few pixels of its press is a tap, a longer one a gesture.
 */
public final class TouchInput {

	// 0 nothing, 1 down, 2 released this frame
	static int touchState;
	static int x;
	static int y;
	static int pressX;
	static int pressY;

	private static final int TAP_DISTANCE = 10;
	private static TouchInput instance = new TouchInput();
	private static boolean tap;
	// 1 up, 2 down, 3 left, 4 right
	private static int gesture;

	private boolean down;
	private boolean released;
	private int eventX;
	private int eventY;
	private int downX;
	private int downY;

	static TouchInput getInstance() {
		return instance;
	}

	// kind 1 pressed or dragged, 2 released
	final synchronized void pointerEvent(int kind, int px, int py) {
		// The press point is kept from the first event of a touch only, so drags do not move it.
		if (kind == 1 && !down) {
			downX = px;
			downY = py;
		}
		down = (kind == 1);
		// OR keeps a release pending until poll, even if another press follows before the frame.
		released |= (kind == 2);
		eventX = px;
		eventY = py;
	}

	/**
	 * Called once a frame; the lock gives the frame one consistent copy of the event thread's
	 * values.
	 */
	final synchronized void poll() {
		x = eventX;
		y = eventY;
		pressX = downX;
		pressY = downY;
		tap = false;
		gesture = 0;
		if (released) {
			released = false;
			touchState = 2;
			int dx = x - pressX;
			int dy = y - pressY;
			// Within 10 px both ways is a tap; 30 px left and 12 up is gesture 3.
			if (Math.abs(dx) <= TAP_DISTANCE && Math.abs(dy) <= TAP_DISTANCE) {
				tap = true;
			} else if (Math.abs(dx) > Math.abs(dy)) {
				gesture = dx < 0 ? 3 : 4;
			} else {
				gesture = dy < 0 ? 1 : 2;
			}
		} else {
			touchState = down ? 1 : 0;
		}
	}

	final void reset() {
		// Lets a handler consume the touch so it fires only once.
		tap = false;
		gesture = 0;
	}

	static boolean isTouchedIn(int left, int top, int w, int h) {
		return tap && x >= left && y >= top && x < left + w && y < top + h;
	}

	static boolean isGesture(int n) {
		return gesture == n;
	}
}
