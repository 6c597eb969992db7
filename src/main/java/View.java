/*
 * A tree of views, each a singly linked list of children, with a list of components that measure,
 * update and paint it. update and paint walk the tree depth first, parent before children.
 * Positions are relative to the parent, and getAbsX/getAbsY add up the chain. hasInput requires
 * every ancestor to be active, and paint stops at an invisible view. Each view also carries a type
 * byte that findChild and the screens use to locate views.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A node of the view tree: position relative to the parent, components that draw and act, and
 * four state bits: 1 visible, 2 enabled, 4 active, 8 expanded.
 */
public class View {

	byte type;
	View parent;
	View firstChild;
	View nextSibling;
	int x;
	int y;
	MenuListener listener;
	// the values of Props
	Hashtable props;

	private Vector components = new Vector();
	/**
	 * New views are visible, enabled and expanded, but not active, so they take no input until
	 * setActive(true).
	 */
	private int state = 1 | 2 | 8;

	View() {
	}

	View(byte type) {
		this.type = type;
	}

	final View setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		return this;
	}

	final void setX(int x) {
		this.x = x;
	}

	final void setY(int y) {
		this.y = y;
	}

	final int getAbsX() {
		// Sums the offsets up to the root: x 10 under a parent at 30 under a root at 5 gives 45.
		return (parent == null) ? x : x + parent.getAbsX();
	}

	final int getAbsY() {
		return (parent == null) ? y : y + parent.getAbsY();
	}

	private View setState(int bit, boolean on) {
		state = on ? (state | bit) : (state & ~bit);
		return this;
	}

	final View setVisible(boolean on) {
		return setState(1, on);
	}

	final View setEnabled(boolean on) {
		return setState(2, on);
	}

	final View setActive(boolean on) {
		return setState(4, on);
	}

	final View setExpanded(boolean on) {
		return setState(8, on);
	}

	final boolean hasState(int bit) {
		return (state & bit) != 0;
	}

	final boolean isActive() {
		return hasState(4);
	}

	// active, enabled and visible, with every ancestor active
	final boolean hasInput() {
		// 7 is visible | enabled | active.
		if ((state & 7) != 7) {
			return false;
		}
		for (View v = parent; v != null; v = v.parent) {
			if (!v.isActive()) {
				return false;
			}
		}
		return true;
	}

	final View addComponent(Component c) {
		// The component learns its owner here.
		c.view = this;
		components.addElement(c);
		return this;
	}

	final void removeComponent(Component c) {
		components.removeElement(c);
	}

	final Component findComponent(byte type) {
		for (int i = 0; i < components.size(); i++) {
			Component c = (Component) components.elementAt(i);
			if (c.type == type) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Detaching first keeps a view in one list only; with before null or not a child, the view is
	 * appended at the end.
	 */
	final void insertChild(View child, boolean unused, View before) {
		if (child.parent != null) {
			child.parent.removeChild(child);
		}
		child.parent = this;
		if (firstChild == null || firstChild == before) {
			child.nextSibling = firstChild;
			firstChild = child;
			return;
		}
		View v = firstChild;
		// Stops on the last child, or on the one just before before.
		while (v.nextSibling != null && v.nextSibling != before) {
			v = v.nextSibling;
		}
		child.nextSibling = v.nextSibling;
		v.nextSibling = child;
	}

	final void addChild(View child) {
		insertChild(child, false, null);
	}

	final void removeChild(View child) {
		if (firstChild == child) {
			firstChild = child.nextSibling;
		} else {
			View v = firstChild;
			while (v != null && v.nextSibling != child) {
				v = v.nextSibling;
			}
			// A view that is not a child is left as it is.
			if (v == null) {
				return;
			}
			v.nextSibling = child.nextSibling;
		}
		child.parent = null;
		child.nextSibling = null;
	}

	/**
	 * Two passes, counting and then filling, give an array that is a snapshot, safe to walk while
	 * the list changes.
	 */
	final View[] getChildren() {
		int n = 0;
		for (View v = firstChild; v != null; v = v.nextSibling) {
			n++;
		}
		View[] children = new View[n];
		n = 0;
		for (View v = firstChild; v != null; v = v.nextSibling) {
			children[n++] = v;
		}
		return children;
	}

	final void removeChildren() {
		while (firstChild != null) {
			// Each removed child keeps its own subtree.
			removeChild(firstChild);
		}
	}

	// detach, and drop the children and the components
	final void release() {
		if (parent != null) {
			parent.removeChild(this);
		}
		removeChildren();
		components.removeAllElements();
	}

	// first descendant of that type, depth first
	final View findChild(byte type) {
		for (View v = firstChild; v != null; v = v.nextSibling) {
			if (v.type == type) {
				return v;
			}
			View found = v.findChild(type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The largest width among the components, or 0 with none; getHeight works the same way.
	 */
	final int getWidth() {
		int w = 0;
		for (int i = 0; i < components.size(); i++) {
			w = Math.max(w, ((Component) components.elementAt(i)).getWidth());
		}
		return w;
	}

	final int getHeight() {
		int h = 0;
		for (int i = 0; i < components.size(); i++) {
			h = Math.max(h, ((Component) components.elementAt(i)).getHeight());
		}
		return h;
	}

	// the absolute point is inside the box of one of the components
	final boolean contains(int px, int py) {
		// Components test the point against boxes placed at the view's absolute origin.
		int ax = getAbsX();
		int ay = getAbsY();
		for (int i = 0; i < components.size(); i++) {
			if (((Component) components.elementAt(i)).contains(ax, ay, px, py)) {
				return true;
			}
		}
		return false;
	}

	void update(MainScreen screen) {
		for (int i = 0; i < components.size(); i++) {
			Component c = (Component) components.elementAt(i);
			if (c.state == 2) {
				// A component in state 2 is dropped here; i-- keeps the next one from being
				// skipped.
				components.removeElementAt(i--);
			} else {
				c.update(screen);
			}
		}
		// a button with the input fires on action 5, or on a tap inside it on touch handsets
		if (listener != null && hasInput() && (screen.clickAction == 5 || screen.trialMode && TouchInput.isTouchedIn(0, 0, GameCanvas.width, GameCanvas.height) && contains(TouchInput.x, TouchInput.y))) {
			// Clears the pending action before the listener runs.
			screen.resetMenu();
			listener.onMenuAction(this, 5);
		}
		// Children are updated after this view's components and listener, in list order.
		for (View v = firstChild; v != null; v = v.nextSibling) {
			v.update(screen);
		}
	}

	static void paint(View view, Graphics g) {
		if (!view.hasState(1)) {
			return;
		}
		for (int i = 0; i < view.components.size(); i++) {
			Component c = (Component) view.components.elementAt(i);
			// One skipping component hides the whole view and its subtree for this frame.
			if (c.skipsPaint()) {
				return;
			}
		}
		int ax = view.getAbsX();
		int ay = view.getAbsY();
		for (int i = 0; i < view.components.size(); i++) {
			((Component) view.components.elementAt(i)).paint(g, ax, ay);
		}
		// Without bit 8 the view's own components still paint but its children don't; later
		// siblings paint over earlier ones.
		if (view.hasState(8)) {
			for (View v = view.firstChild; v != null; v = v.nextSibling) {
				paint(v, g);
			}
		}
	}
}
