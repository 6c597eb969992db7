import javax.microedition.lcdui.Graphics;

/**
 * Moves its view a 1/speed part of the remaining distance each frame toward (x, y) and lands
 * exactly. It stays on its view after landing; whoever adds the next slide finishes it.
 */
public final class SlideAnimation extends Component {

	private int x;
	private int y;
	private int speed;

	SlideAnimation(int x, int y, int speed) {
		type = 44;
		this.x = x;
		this.y = y;
		this.speed = speed;
	}

	void update(MainScreen screen) {
		// Integer division makes the step zero once under speed pixels remain, and the view then
		// snaps: speed 4 over 10 px steps 2, 2, 1, 1, 1, then 3.
		int dx = (x - view.x) / speed;
		int dy = (y - view.y) / speed;
		view.setPosition(dx == 0 ? x : view.x + dx, dy == 0 ? y : view.y + dy);
	}

	void paint(Graphics g, int px, int py) {
	}
}
