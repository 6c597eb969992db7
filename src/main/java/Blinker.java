import javax.microedition.lcdui.Graphics;

/**
 * Skips its view in paint on the off half of each 400 ms period: always, or only while the view
 * has the input, so that the blink shows the focus.
 */
public final class Blinker extends Component {

	private boolean always;

	Blinker() {
		this(false);
	}

	Blinker(boolean always) {
		// find looks for type 4.
		type = 4;
		this.always = always;
	}

	static Blinker find(View view) {
		return (Blinker) view.findComponent((byte) 4);
	}

	boolean skipsPaint() {
		// The view is shown for 200 ms and then hidden for 200 ms. For example, at a time of 1250
		// ms, 1250 % 400 is 250, so the view is hidden.
		return (always || view.hasInput()) && System.currentTimeMillis() % 400 >= 200;
	}

	void paint(Graphics g, int x, int y) {
	}
}
