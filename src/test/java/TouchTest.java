/*
 * Starts TouchMidlet and feeds raw pointer events to TouchInput to check how each press and
 * release is classified. It then plays the whole path from the splash to a show by tapping screen
 * points or elements, ending with drags that dress models and a tap that closes the pause overlay.
 * Helpers fetch the list's items, the show's stage view and a model's body element, which is child
 * 28 of each model on the board.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The touch path: taps skip the splash and title, pick menu items, and dress models in a show. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {

	private static Object item(int index) throws Exception {
		return ((Object[]) Emulator.call(Emulator.find(27), null, "getChildren"))[index];
	}

	private static Object game() throws Exception {
		return Emulator.get(Emulator.screen(), "stageView");
	}

	private static Object body(int model) throws Exception {
		Object[] models = (Object[]) Emulator.call(Emulator.get(game(), "board"), null, "getChildren");
		return Emulator.call(models[model], null, "findChild", (byte) 28);
	}

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start("TouchMidlet");
	}

	@Test
	public void test1TapAndTheFourGestures() throws Exception {
		// dx, dy, the gesture (0: a tap)
		int[][] moves = { { 5, -5, 0 }, { 0, -60, 1 }, { 0, 60, 2 }, { -60, 0, 3 }, { 60, 0, 4 } };
		// Holding the canvas's monitor keeps these direct calls together; each move presses at
		// (100, 100), releases at the offset and polls once.
		synchronized (Emulator.canvas()) {
			Object input = Emulator.call(null, "TouchInput", "getInstance");
			for (int[] move : moves) {
				Emulator.call(input, null, "pointerEvent", 1, 100, 100);
				Emulator.call(input, null, "pointerEvent", 2, 100 + move[0], 100 + move[1]);
				Emulator.call(input, null, "poll");
				// Only the 5-pixel move is reported as touched in the area given by 90, 80, 20, 20
				// and as no gesture; each 60-pixel move gives exactly its third column: upward 1,
				// downward 2, left 3, right 4.
				assertEquals(move[2] == 0, Emulator.call(null, "TouchInput", "isTouchedIn", 90, 80, 20, 20));
				for (int gesture = 1; gesture <= 4; gesture++) {
					assertEquals(gesture == move[2], Emulator.call(null, "TouchInput", "isGesture", gesture));
				}
			}
			Emulator.call(input, null, "poll");
		}
	}

	@Test
	public void test2TouchPlay() throws Exception {
		Emulator.waitState(1);
		Emulator.tap(240, 400);
		Emulator.waitState(2);
		Emulator.tap(item(0));
		Emulator.waitState(3);
		// (400, 760) is tapped as the right soft key; here it moves on to state 4, and later it
		// acts as Back.
		Emulator.tap(400, 760);
		Emulator.waitState(4);
		assertEquals("Tap to start", Emulator.text(((Object[]) Emulator.call(Emulator.get(Emulator.screen(), "root"), null, "getChildren"))[1]));
		Emulator.tap(240, 400);
		Emulator.waitState(5);
		// the left corner is no soft key while it is hidden
		Emulator.tap(75, 760);
		Emulator.tap(item(2));
		Emulator.waitState(7);
		assertTrue(Emulator.text(Emulator.find(37)).endsWith("Swipe left or right to change pages."));
		Emulator.tap(400, 760);
		Emulator.waitState(5);
		// a tap on the locked show leaves the selection where it was
		Emulator.tap(item(0));
		Emulator.waitState(13);
		Object pager = Emulator.get(Emulator.find(40), "parent");
		Emulator.tap(((Object[]) Emulator.call(pager, null, "getChildren"))[1]);
		assertSame(Emulator.find(40), Emulator.get(Emulator.call(null, "Layout", "find", pager), "selected"));
		Emulator.tap(400, 760);
		Emulator.waitState(5);
		Emulator.set(Emulator.screen(), "debugMode", true);
		Emulator.tap(item(0));
		Emulator.waitState(13);
		pager = Emulator.get(Emulator.find(40), "parent");
		Object page = Emulator.get(Emulator.call(null, "Layout", "find", Emulator.get(pager, "parent")), "selected");
		// With debugMode on, a 300-pixel leftward swipe across the pager changes the selected
		// page.
		Emulator.call(Emulator.canvas(), null, "pointerPressed", 400, 500);
		Emulator.pointer("pointerReleased", 100, 500);
		assertNotSame(page, Emulator.get(Emulator.call(null, "Layout", "find", Emulator.get(pager, "parent")), "selected"));
		Emulator.tap(Emulator.find(40));
		Emulator.waitState(16);
		for (int state : new int[] { 17, 17, 12 }) {
			// Taps in the left corner act as the left soft key here, passing the chapter, both
			// rules pages and into the show.
			Emulator.tap(75, 760);
			Emulator.waitState(state);
		}
		Emulator.tap(240, 400);
		Emulator.tap(240, 400);
		Object game = game();
		// After two centre taps the show is in mode 1; tapping a model's body moves the board
		// cursor to that model, two levels above the body.
		assertEquals(1, Emulator.get(game, "mode"));
		Emulator.tap(body(1));
		assertSame(Emulator.get(Emulator.get(body(1), "parent"), "parent"), Emulator.call(null, "GameScreen", "getCursor", Emulator.get(game, "board")));
		Emulator.tap(80, 160);
		// A tap at (80, 160) counts as one move.
		assertEquals(1, Emulator.get(game, "movesUsed"));
		// a piece dragged onto a model dresses her; dropped elsewhere it goes back
		Emulator.call(Emulator.canvas(), null, "pointerPressed", 240, 160);
		Emulator.pointer("pointerDragged", 200, 300);
		Emulator.pointer("pointerReleased", 240, 760);
		assertEquals(1, Emulator.get(game, "movesUsed"));
		Emulator.call(Emulator.canvas(), null, "pointerPressed", 240, 160);
		Emulator.pointer("pointerDragged", 200, 300);
		Object target = body(2);
		// A release at body(2)'s absolute position lands on that model, and movesUsed reaches 2
		// only after two more frames.
		Emulator.pointer("pointerReleased", (Integer) Emulator.call(target, null, "getAbsX"), (Integer) Emulator.call(target, null, "getAbsY"));
		Emulator.frames(2);
		assertEquals(2, Emulator.get(game, "movesUsed"));
		Emulator.call(Emulator.canvas(), null, "hideNotify");
		Emulator.frames(3);
		// Tapping the first item closes the pause overlay that hideNotify opened.
		Emulator.tap(((Object[]) Emulator.call(Emulator.call(Emulator.get(Emulator.screen(), "overlay"), null, "findChild", (byte) 27), null, "getChildren"))[0]);
		assertNull(Emulator.get(Emulator.screen(), "overlay"));
	}
}
