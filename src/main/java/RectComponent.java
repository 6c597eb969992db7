/*
 * Draws a rectangle of a set size and colour, filled or outlined, placed around its view's
 * position by the anchor. The same box is used for hit tests.
 */
import javax.microedition.lcdui.Graphics;

// a filled or outlined rectangle
public final class RectComponent extends Component {

	private int anchor = Graphics.HCENTER | Graphics.VCENTER;
	private int width;
	private int height;
	private int color;
	private boolean fill;

	RectComponent() {
		type = 3;
	}

	RectComponent(int transform, int anchor) {
		this();
		this.anchor = anchor;
	}

	final RectComponent setSize(int w, int h, int rgb, boolean fill) {
		width = w;
		height = h;
		color = rgb;
		this.fill = fill;
		return this;
	}

	void paint(Graphics g, int x, int y) {
		g.setColor(color);
		if (fill) {
			g.fillRect(getLeft(x), getTop(y), width, height);
		} else {
			// drawRect with width - 1 and height - 1 covers exactly width x height pixels, the
			// same area as fillRect.
			g.drawRect(getLeft(x), getTop(y), width - 1, height - 1);
		}
	}

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}

	int getLeft(int x) {
		return alignX(x, width, anchor);
	}

	int getTop(int y) {
		return alignY(y, height, anchor);
	}
}
