/*
 * Draws text from a glyph sheet image split into a 16 x 12 grid of equal cells, one cell per
 * character, moving right by a fixed cell width per character. setColor switches the image drawn
 * from to a recoloured copy of the sheet. Each copy is built once per colour and kept in a table,
 * so every later drawString uses that colour until the next setColor.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A glyph sheet of 16 x 12 equal cells: characters 32-127, then 160-255. Any other character
 * draws as '?'.
 */
public final class BitmapFont {

	private Image sheet;
	private Image image;
	// recoloured sheets by colour
	private Hashtable colored = new Hashtable();
	private int cellWidth;
	private int cellHeight;

	BitmapFont(String name) {
		try {
			sheet = Image.createImage(name + ".png");
		} catch (IOException e) {
			// If the sheet can't be read, a 16 x 12 image takes its place, so each cell is 1 x 1
			// pixel and the cell sizes stay above zero.
			sheet = Image.createImage(16, 12);
		}
		// Until setColor is called, text draws in the sheet's own colours.
		image = sheet;
		cellWidth = sheet.getWidth() / 16;
		cellHeight = sheet.getHeight() / 12;
	}

	// every opaque pixel of the sheet takes the colour
	final void setColor(int rgb) {
		Integer key = new Integer(rgb);
		image = (Image) colored.get(key);
		if (image == null) {
			int w = sheet.getWidth();
			int h = sheet.getHeight();
			int[] pixels = new int[w * h];
			sheet.getRGB(pixels, 0, w, 0, 0, w, h);
			for (int i = 0; i < pixels.length; i++) {
				// The alpha is kept and only the RGB is replaced, so edges keep their softness and
				// fully transparent pixels stay untouched.
				if ((pixels[i] & 0xff000000) != 0) {
					pixels[i] = (pixels[i] & 0xff000000) | (rgb & 0xffffff);
				}
			}
			image = Image.createRGBImage(pixels, w, h, true);
			colored.put(key, image);
		}
	}

	final int getHeight() {
		return cellHeight;
	}

	final int stringWidth(String s) {
		return s.length() * cellWidth;
	}

	final void drawString(Graphics g, String s, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= stringWidth(s) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= stringWidth(s);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			// BASELINE is treated like BOTTOM, because the font has no separate baseline.
			y -= cellHeight / 2;
		} else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			y -= cellHeight;
		}
		for (int i = 0; i < s.length(); i++, x += cellWidth) {
			int c = s.charAt(i);
			// The cell's column is cell & 15 and its row is cell >> 4. For example, 'A' (65) gives
			// cell 33, which is column 1, row 2, and 233 gives cell 169, which is column 9, row
			// 10.
			int cell = (c >= 32 && c < 128) ? c - 32 : (c >= 160 && c < 256) ? c - 64 : '?' - 32;
			g.drawRegion(image, (cell & 15) * cellWidth, (cell >> 4) * cellHeight, cellWidth, cellHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
