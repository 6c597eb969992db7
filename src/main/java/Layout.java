import javax.microedition.lcdui.Graphics;

/**
 * Keeps its view's children placed and moves the selection when its view has the input. Kinds:
 * 0 a group whose children keep their places, LEFT/RIGHT; 1 a horizontal pager, children step
 * apart with the selected one at the view's position, LEFT/RIGHT; 2 a grid of columns, the four
 * directions; 3 a vertical list centred on the view, scrolled to keep the selection in sight,
 * UP/DOWN. Disabled children are skipped.
 */
public final class Layout extends Component {

	View selected;
	boolean touchMode;

	private byte kind;
	private int height;
	private int itemHeight;
	private int step;
	private int columns;
	// first item shown by a list
	private int first;
	private View prevArrow;
	private View nextArrow;

	Layout(byte kind) {
		type = 5;
		this.kind = kind;
	}

	Layout(byte kind, int columns) {
		this(kind);
		this.columns = columns;
	}

	Layout(byte kind, int a, int b, int c) {
		this(kind);
		if (kind == 1) {
			// For a pager, a is ignored. For the other kinds, b is ignored.
			height = b;
			step = c;
		} else {
			height = a;
			itemHeight = c;
		}
	}

	static Layout find(View view) {
		return (Layout) view.findComponent((byte) 5);
	}

	final void setArrows(View prev, View next, boolean unused) {
		prevArrow = prev;
		nextArrow = next;
	}

	// the view of that type in the view, else in its parent
	static View findArrow(View view, byte type) {
		View arrow = view.findChild(type);
		return (arrow == null && view.parent != null) ? view.parent.findChild(type) : arrow;
	}

	final int getSelectedIndex(View view) {
		View[] children = view.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] == selected) {
				return i;
			}
		}
		return -1;
	}

	final void select(View child) {
		for (View v = child.parent.firstChild; v != null; v = v.nextSibling) {
			v.setActive(v == child);
		}
		selected = child;
		if (view != null) {
			layout();
		}
	}

	// the next enabled child from index by delta, or -1
	private int next(View[] children, int index, int delta) {
		for (int i = index + delta; i >= 0 && i < children.length; i += delta) {
			if (children[i].hasState(2)) {
				return i;
			}
		}
		return -1;
	}

	final void layout() {
		if (view == null) {
			return;
		}
		View[] children = view.getChildren();
		int index = getSelectedIndex(view);
		// A missing or disabled selection moves to the first enabled child. select lays out again,
		// hence the return. If no child is enabled, the index stays -1.
		if ((index < 0 || !selected.hasState(2)) && (index = next(children, -1, 1)) >= 0) {
			select(children[index]);
			return;
		}
		int more = 0;
		if (kind == 1) {
			for (int i = 0; i < children.length; i++) {
				// With index 2 and a step of 100, child 0 is at -200 and child 2 is at 0.
				children[i].setPosition((i - index) * step, 0);
			}
			more = children.length - 1 - index;
		} else if (kind == 2) {
			int cell = 0;
			for (int i = 0; i < children.length; i++) {
				// The cell is square: the largest side of any child plus 10.
				cell = Math.max(cell, Math.max(children[i].getWidth(), children[i].getHeight()) + 10);
			}
			for (int i = 0; i < children.length; i++) {
				// Columns are centred on the view. With 3 columns and a cell of 60, x is -60, 0
				// and 60. Rows start cell/2 + 10 below the view.
				children[i].setPosition((2 * (i % columns) - columns + 1) * cell / 2, (i / columns) * cell + cell / 2 + 10);
			}
		} else if (kind == 3) {
			// At least one item is shown. For example, a height of 300 with items of 60 shows 5.
			int shown = Math.max(1, Math.min(children.length, height / itemHeight));
			if (index >= 0 && index < first) {
				first = index;
			} else if (index >= first + shown) {
				first = index - shown + 1;
			}
			for (int i = 0; i < children.length; i++) {
				// With 5 shown and items of 60, the first visible item sits at -120, which centres
				// the list.
				children[i].setPosition(0, (i - first) * itemHeight - (shown - 1) * itemHeight / 2);
				children[i].setVisible(i >= first && i < first + shown);
			}
			// index becomes first, so the back arrow shows while items above are hidden.
			index = first;
			more = children.length - first - shown;
		}
		if (kind == 1 || kind == 3) {
			showArrows(view, prevArrow, nextArrow, index > 0, more > 0);
		}
	}

	// arrows (types 41 before, 42 after) are visible only while there is more that way
	static void showArrows(View view, View prev, View next, boolean before, boolean after) {
		if ((prev = (prev != null) ? prev : findArrow(view, (byte) 41)) != null) {
			prev.setVisible(before);
		}
		if ((next = (next != null) ? next : findArrow(view, (byte) 42)) != null) {
			next.setVisible(after);
		}
	}

	void update(MainScreen screen) {
		layout();
		View[] children = view.getChildren();
		int index = getSelectedIndex(view);
		// Layout runs every frame, but the selection moves only while the view has the input.
		if (children.length == 0 || !view.hasInput()) {
			return;
		}
		if (touchMode && TouchInput.isTouchedIn(0, 0, GameCanvas.width, GameCanvas.height)) {
			// a tap selects the child under it, which then fires
			for (int i = 0; i < children.length; i++) {
				// A child must have states 1 and 2 to take a tap.
				if (children[i].hasState(1) && children[i].hasState(2) && children[i].contains(TouchInput.x, TouchInput.y)) {
					select(children[i]);
				}
			}
			// A tap ends the frame, and key actions are read only when there is no tap.
			return;
		}
		int action = screen.clickAction;
		int delta = 0;
		if (kind != 3 && (action == 1 || action == 2)) {
			delta = (action == 1) ? -1 : 1;
		} else if ((kind == 2 || kind == 3) && (action == 3 || action == 4)) {
			// In a grid, UP and DOWN move by a whole row.
			delta = ((action == 3) ? -1 : 1) * (kind == 2 ? columns : 1);
		}
		// The selection does not wrap. With no enabled child that way, it stays.
		if (delta != 0 && (index = next(children, index, delta)) >= 0) {
			select(children[index]);
		}
	}

	void paint(Graphics g, int x, int y) {
	}
}
