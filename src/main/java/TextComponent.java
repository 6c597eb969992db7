import javax.microedition.lcdui.Graphics;

/**
 * Text in one of MainScreen's fonts, wrapped at spaces and '\n' to its width when one is set. A
 * scrollable text shows what fits in its height, scrolls a line with UP/DOWN while its view has
 * the input, and draws a scroll bar at its right.
 */
public final class TextComponent extends Component {

	String text;
	// -1 draws in the font's own colour
	int color = -1;
	// alignment of the lines in the box
	int align;
	boolean scrollable;
	int barColor;
	int trackColor;
	private byte font;
	private int anchor = Graphics.HCENTER | Graphics.VCENTER;
	private int width;
	private int height;
	// first line shown
	private int scroll;
	private String wrapped;
	private String[] lines;

	TextComponent(String text) {
		type = 2;
		this.text = text;
		align = anchor;
	}

	TextComponent(String text, byte font) {
		this(text);
		this.font = font;
	}

	TextComponent(String text, byte font, int transform, int anchor) {
		this(text, font);
		this.anchor = align = anchor;
	}

	final TextComponent setWidth(int w) {
		width = w;
		return this;
	}

	final TextComponent setHeight(int h) {
		height = h;
		return this;
	}

	private String[] lines() {
		// Compared by reference: only a new text object rewraps, so a later setWidth takes effect
		// when the text is next replaced.
		if (wrapped != text) {
			lines = ViewFactory.wrap(wrapped = text, font, width > 0 ? width : Integer.MAX_VALUE);
		}
		return lines;
	}

	// lines that fit in the height
	private int shown() {
		int n = lines().length;
		// E.g. a height of 50 with 16 px lines shows 3 lines.
		return (height > 0) ? Math.min(n, height / MainScreen.fonts[font].getHeight()) : n;
	}

	void update(MainScreen screen) {
		if (!scrollable) {
			return;
		}
		// Largest first line: 10 lines with 3 shown allow scroll 0 to 7.
		int max = lines().length - shown();
		if (view.hasInput()) {
			if (screen.clickAction == 3 && scroll > 0) {
				scroll--;
			} else if (screen.clickAction == 4 && scroll < max) {
				scroll++;
			}
		}
		Layout.showArrows(view, null, null, scroll > 0, scroll < max);
	}

	void paint(Graphics g, int x, int y) {
		BitmapFont f = MainScreen.fonts[font];
		String[] lines = lines();
		int shown = shown();
		int left = getLeft(x);
		int w = getWidth();
		int h = getHeight();
		// VCENTER centres the shown lines in the box: h 60 with 3 lines of 16 starts them 6 px
		// down.
		int top = getTop(y) + (((align & Graphics.VCENTER) != 0) ? (h - shown * f.getHeight()) / 2 : ((align & Graphics.BOTTOM) != 0) ? h - shown * f.getHeight() : 0);
		int lineX = ((align & Graphics.HCENTER) != 0) ? left + w / 2 : ((align & Graphics.RIGHT) != 0) ? left + w : left;
		// Fonts are shared through MainScreen.fonts, so the colour is set only while drawing and
		// reset to -1 after.
		if (color != -1) {
			f.setColor(color);
		}
		for (int i = 0; i < shown; i++) {
			f.drawString(g, lines[scroll + i], lineX, top + i * f.getHeight(), (align & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP);
		}
		if (color != -1) {
			f.setColor(-1);
		}
		if (scrollable && shown < lines.length) {
			g.setColor(trackColor);
			// A 4 px bar 4 px right of the box; h 60, 10 lines, scroll 7, shown 3 put the thumb 42
			// px down, 18 px long.
			g.fillRect(left + w + 4, getTop(y), 4, h);
			g.setColor(barColor);
			g.fillRect(left + w + 4, getTop(y) + h * scroll / lines.length, 4, h * shown / lines.length);
		}
	}

	int getWidth() {
		// Without a set width the box is as wide as the widest wrapped line.
		if (width > 0) {
			return width;
		}
		String[] lines = lines();
		int w = 0;
		for (int i = 0; i < lines.length; i++) {
			w = Math.max(w, MainScreen.fonts[font].stringWidth(lines[i]));
		}
		return w;
	}

	int getHeight() {
		return (height > 0) ? height : lines().length * MainScreen.fonts[font].getHeight();
	}

	int getLeft(int x) {
		return alignX(x, getWidth(), anchor);
	}

	int getTop(int y) {
		return alignY(y, getHeight(), anchor);
	}
}
