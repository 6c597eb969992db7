/*
 * Draws an image from Resources at its view's position plus an offset (x, y), placed by its
 * anchor. It reports the same box so that its view can hit-test taps against it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image by id. A button's image holds three ids, normal, selected and disabled, and draws
 * the one for its view's state.
 */
public class ImageComponent extends Component {

	short[] ids;
	int transform;
	int anchor = Graphics.HCENTER | Graphics.VCENTER;
	int x;
	int y;

	ImageComponent(short id) {
		type = 1;
		ids = new short[] { id };
	}

	ImageComponent(short id, int transform, int anchor) {
		this(id);
		this.transform = transform;
		this.anchor = anchor;
	}

	ImageComponent(short id, int anchor, int x, int y) {
		this(id);
		this.anchor = anchor;
		this.x = x;
		this.y = y;
	}

	private short currentId() {
		if (ids.length < 3) {
			return ids[0];
		}
		// A disabled view shows ids[2], an active one shows ids[1], and any other shows ids[0].
		return !view.hasState(2) ? ids[2] : view.isActive() ? ids[1] : ids[0];
	}

	void paint(Graphics g, int px, int py) {
		Image image = Resources.getImage(currentId());
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, px + x, py + y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/**
	 * The size always comes from ids[0], so the three state images are all taken to be that size.
	 */
	int getWidth() {
		return Resources.getWidth(ids[0]);
	}

	int getHeight() {
		return Resources.getHeight(ids[0]);
	}

	int getLeft(int px) {
		return alignX(px + x, getWidth(), anchor);
	}

	int getTop(int py) {
		return alignY(py + y, getHeight(), anchor);
	}
}
