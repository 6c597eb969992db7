import javax.microedition.lcdui.Graphics;

/**
 * A clothing item: its frames (image ids) and frame time. It draws the frame of the moment
 * from the clock, so one instance may serve many views.
 */
public final class Sequence extends Component {

	// [0][category + 1][item], set by MainScreen
	static Sequence[][][] sequences;

	private short[] frames;
	private int frameTime;

	Sequence(short[] frames, int frameTime) {
		type = (byte) 6;
		this.frames = frames;
		this.frameTime = frameTime;
	}

	void paint(Graphics g, int x, int y) {
		// The frame comes from the clock, so every view of one item shows the same frame: with
		// frameTime 100 and 4 frames, 1250 ms gives 12 % 4 = 0.
		g.drawImage(Resources.getImage(frames[(int) (System.currentTimeMillis() / frameTime % frames.length)]), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
