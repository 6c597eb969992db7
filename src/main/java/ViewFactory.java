import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Builds the views of the screens: images, texts, buttons, dialogs and text boxes that scroll.
 */
public final class ViewFactory {

	static View createImage(short id, int x, int y, int anchor, int transform) {
		return new View().setPosition(x, y).addComponent(new ImageComponent(id, transform, anchor));
	}

	static View createTypedImage(short id, int x, int y, int anchor, int transform, byte type) {
		View view = createImage(id, x, y, anchor, transform);
		view.type = type;
		return view;
	}

	static View createText(String text, byte type, int x, int y, int anchor, byte font, int width, int height, boolean unused) {
		return new View(type).setPosition(x, y).addComponent(new TextComponent(text, font, 0, anchor).setWidth(width).setHeight(height));
	}

	static View createLabel(String text, byte type, int x, int y, int anchor, byte font) {
		return new View(type).setPosition(x, y).addComponent(new TextComponent(text, font, 0, anchor));
	}

	// the image holds the normal, selected and disabled ids; the label is a type-5 child
	static View createButton(String label, byte type, int x, int y, short[] ids, MenuListener listener, int anchor, byte font) {
		// ids[0] is shown first.
		View button = new View(type).setPosition(x, y);
		ImageComponent image = new ImageComponent(ids[0], 0, anchor);
		image.ids = ids;
		button.addComponent(image);
		button.listener = listener;
		if (label != null) {
			int w = image.getWidth();
			int h = image.getHeight();
			// The label is placed at the centre of the image box, relative to the button: a 100 px
			// image anchored at HCENTER has its left at -50, so the label sits at x 0.
			button.addChild(new View((byte) 5).setPosition(image.getLeft(0) + w / 2, image.getTop(0) + h / 2).addComponent(new TextComponent(label, font)));
		}
		return button;
	}

	static void setImages(View view, short[] ids) {
		((ImageComponent) view.findComponent((byte) 1)).ids = ids;
	}

	static void setText(View view, String text) {
		((TextComponent) view.findComponent((byte) 2)).text = text;
	}

	// the wrapped text in a centred panel
	static View createDialog(int textId, MenuListener listener) {
		// The panel is five sixths of the screen wide: 480 gives 400, with 360 for the text and 60
		// px more height than the text.
		int w = GameCanvas.width - GameCanvas.width / 6;
		TextComponent text = new TextComponent(MainScreen.getString(textId), (byte) 1).setWidth(w - 40);
		View dialog = new View().setPosition(GameCanvas.centerX, GameCanvas.centerY);
		dialog.listener = listener;
		return dialog.addComponent(new RectComponent().setSize(w, text.getHeight() + 60, 0x12123d, true)).addComponent(text);
	}

	// a text area of the whole screen above the soft keys
	static View createTextBox(String text, int left, int right, byte type, MenuListener listener, byte font, int anchor, int barColor, int trackColor, int align) {
		// The box is centred at half of contentBottom, so the text area ends 40 px from the top
		// and from contentBottom.
		int h = GameCanvas.contentBottom - 80;
		View box = createScrollText(text, left, right, type, listener, font, anchor, GameCanvas.width - 40, h, barColor, trackColor, align);
		// BOTTOM anchored at -h/2, so the arrow sits just above the top edge; the one below is TOP
		// anchored at h/2; both start hidden.
		box.addChild(createTypedImage((short) 215, 0, -h / 2, Graphics.BOTTOM | Graphics.HCENTER, 0, (byte) 41).setVisible(false));
		box.addChild(createTypedImage((short) 212, 0, h / 2, Graphics.TOP | Graphics.HCENTER, 0, (byte) 42).setVisible(false));
		return box.setPosition(GameCanvas.centerX, GameCanvas.contentBottom / 2);
	}

	// a w x h text area centred on its position that scrolls with UP/DOWN, with a scroll bar
	// and arrows (type 41 and 42 views in it or its parent); left and right are soft key label ids
	static View createScrollText(String text, int left, int right, byte type, MenuListener listener, byte font, int anchor, int w, int h, int barColor, int trackColor, int align) {
		TextComponent component = new TextComponent(text, font, 0, Graphics.HCENTER | Graphics.VCENTER).setWidth(w).setHeight(h);
		// The horizontal alignment comes from anchor and the vertical from align; the component
		// itself stays centred on the view.
		component.align = (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | (align & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM));
		component.scrollable = true;
		component.barColor = barColor;
		component.trackColor = trackColor;
		View box = new View(type).addComponent(component);
		box.listener = listener;
		// Building the box also sets the soft key labels.
		MainScreen.getInstance().setLabels(left, right);
		return box;
	}

	// height of the wrapped text, at most maxH
	static int measureText(String text, byte font, int anchor, int maxW, int maxH) {
		// E.g. 5 lines of 16 px with maxH 64 give 64.
		return Math.min(maxH, wrap(text, font, maxW).length * MainScreen.fonts[font].getHeight());
	}

	// lines of the text broken at spaces and '\n' to fit maxW; in French mode the space before
	// ! ? : ; is no break point
	static String[] wrap(String text, byte font, int maxW) {
		BitmapFont f = MainScreen.fonts[font];
		Vector lines = new Vector();
		int length = text.length();
		int start = 0;
		int space = -1;
		for (int i = 0; i <= length; i++) {
			// A virtual '\n' after the end flushes the last line, so empty text gives one empty
			// line and a trailing '\n' an extra empty one.
			char c = (i < length) ? text.charAt(i) : '\n';
			if (c == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				space = -1;
			} else {
				// In French mode the space before the punctuation keeps it on the same line as the
				// word before.
				if (c == ' ' && !(Device.frenchMode && i + 1 < length && "!?:;".indexOf(text.charAt(i + 1)) >= 0)) {
					space = i;
				}
				// i > start keeps at least one character per line, so a character wider than maxW
				// still advances.
				if (i > start && f.stringWidth(text.substring(start, i + 1)) > maxW) {
					// break at the last space, or inside a word longer than the line
					int end = (space > start) ? space : i;
					lines.addElement(text.substring(start, end));
					start = (space > start) ? space + 1 : i;
					space = -1;
				}
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
