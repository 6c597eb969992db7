import javax.microedition.lcdui.Graphics;

/**
 * A part of a view that draws or acts. state 2 marks it finished: the view removes it at its
 * next update.
 */
public abstract class Component {

	byte type;
	int state;
	View view;

	final void setState(int state) {
		this.state = state;
	}

	void update(MainScreen screen) {
	}

	abstract void paint(Graphics g, int x, int y);

	int getWidth() {
		return 0;
	}

	int getHeight() {
		return 0;
	}

	// the box that the component draws with its anchor at (x, y)
	int getLeft(int x) {
		return x;
	}

	int getTop(int y) {
		return y;
	}

	final boolean contains(int x, int y, int px, int py) {
		int left = getLeft(x);
		int top = getTop(y);
		// The right and bottom edges are outside the box, so a component of zero size contains no
		// point.
		return px >= left && py >= top && px < left + getWidth() && py < top + getHeight();
	}

	// true while the view is not to be drawn
	boolean skipsPaint() {
		return false;
	}

	// the top-left corner of a w x h box anchored at (x, y)
	static int alignX(int x, int w, int anchor) {
		// With HCENTER, x 100 and w 40, the left edge is 80.
		return ((anchor & Graphics.HCENTER) != 0) ? x - w / 2 : ((anchor & Graphics.RIGHT) != 0) ? x - w : x;
	}

	static int alignY(int y, int h, int anchor) {
		// BASELINE counts as the bottom edge.
		return ((anchor & Graphics.VCENTER) != 0) ? y - h / 2 : ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) ? y - h : y;
	}
}
