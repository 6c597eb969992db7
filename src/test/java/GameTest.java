/*
 * Plays the first show through the keys, then calls the show's own methods to test its scoring and
 * rules. The setup brings the game from the main menu into the show, and the methods run in name
 * order on that single show, each starting where the last ended. The rule tests call GameScreen
 * methods directly while holding the canvas's monitor, and they read the results back from fields
 * such as score, movesUsed, mode and reason.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A show played with keys from the level select to the result panel, then its rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		Emulator.toMenu(false);
		// FIRE once per state, through 13, 16, 17 twice, to the show in state 12.
		for (int state : new int[] { 13, 16, 17, 17, 12 }) {
			Emulator.key(-5, state);
		}
	}

	private static Object game;

	private static Object game() throws Exception {
		// Keeps the last show object when the screen's stageView is null.
		Object current = Emulator.get(Emulator.screen(), "stageView");
		return game = (current != null) ? current : game;
	}

	private static int value(String field) throws Exception {
		return (Integer) Emulator.get(game(), field);
	}

	private static void set(String field, int value) throws Exception {
		// The write is made under the canvas's monitor, the lock the rule tests also hold.
		synchronized (Emulator.canvas()) {
			Emulator.set(game(), field, value);
		}
	}

	private static Object model(int index) throws Exception {
		return ((Object[]) Emulator.call(Emulator.get(game(), "board"), null, "getChildren"))[index];
	}

	// a piece of that rack's item put on the model
	private static void dress(Object model, int category, int item) throws Exception {
		// newPiece(category, item) makes a piece; movePiece takes it, the model's type-12 child
		// and the model.
		Object piece = Emulator.call(null, "GameScreen", "newPiece", category, item);
		Emulator.call(game(), null, "movePiece", piece, Emulator.call(model, null, "findChild", (byte) 12), model);
	}

	// whether the blinker of one of the views skips a paint within one period
	private static boolean blinks(Object... views) throws Exception {
		// Ten frames of 40 ms each, checked once per frame.
		for (int i = 0; i < 10; i++, Emulator.frames(1)) {
			for (Object view : views) {
				if ((Boolean) Emulator.call(Emulator.call(null, "Blinker", "find", view), null, "skipsPaint")) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void test1PlayAShow() throws Exception {
		// Mode 4 is the intro. FIRE goes to step 7, and FIRE again starts play in mode 1.
		assertEquals(4, value("mode"));
		Emulator.key(-5);
		assertEquals(7, value("step"));
		Emulator.key(-5);
		assertEquals(1, value("mode"));
		// Three models start on the board.
		assertEquals(3, Emulator.call(null, "GameScreen", "countPieces", Emulator.get(game(), "board"), 1, -1));
		Object first = model(0);
		// the blink shows the focus: none on the racks until UP moves it there from the runway
		Object[] racks = (Object[]) Emulator.call(Emulator.get(game(), "pieceButtons"), null, "getChildren");
		assertFalse(blinks(racks));
		Emulator.key(-1);
		assertTrue(blinks(racks[0]));
		// For each rack, FIRE picks up a piece, RIGHT changes the piece held, FIRE puts it on a
		// model and uses one move, and RIGHT moves on to the next rack.
		for (int rack = 0; rack < 3; rack++) {
			Emulator.key(-5);
			Object held = Emulator.get(game(), "heldPiece");
			assertNotNull(held);
			Emulator.key(-4);
			assertNotSame(held, Emulator.get(game(), "heldPiece"));
			Emulator.key(-5);
			assertNull(Emulator.get(game(), "heldPiece"));
			assertEquals(rack + 1, value("movesUsed"));
			Emulator.key(-4);
		}
		// After three pieces the model counts as dressed and is replaced.
		assertEquals(1, value("dressed"));
		assertNotSame(first, model(0));
		assertTrue(value("score") >= 0);
		set("timeLeft", 15100);
		Emulator.frames(10);
		// At 15100 ms left the alert label is visible.
		assertTrue((Boolean) Emulator.call(Emulator.get(game(), "alertLabel"), null, "hasState", 1));
		set("timeLeft", 500);
		Emulator.frames(25);
		// At 500 ms left the show ends in mode 2 with reason 59.
		assertEquals(2, value("mode"));
		assertEquals(59, value("reason"));
		// Five presses of FIRE page through the results to state 15.
		for (int i = 0; i < 5; i++) {
			Emulator.key(-5);
		}
		Emulator.waitState(15);
		// The stored value is the score divided by 10, so a score of 1230 saves 123.
		assertEquals(value("score") / 10, ((short[][]) Emulator.get(Emulator.screen(), "levelStars"))[0][0]);
	}

	private static int style(Object model) throws Exception {
		// -1 is the value when the model has no style.
		return (Integer) Emulator.call(null, "Props", "get", model, "style", -1);
	}

	@Test
	public void test2RarestStyleFill() throws Exception {
		// A second show, started from state 12.
		Emulator.key(-5, 12);
		Emulator.key(-5);
		Emulator.key(-5);
		assertEquals(1, value("mode"));
		int[] count = new int[2];
		for (int i = 0; i < 3; i++) {
			count[style(model(i))]++;
		}
		// With two styles shared among three models, the counts are 2 and 1.
		assertEquals(1, Math.abs(count[0] - count[1]));
	}

	@Test
	public void test3ScoringOfOutfitAndCombo() throws Exception {
		synchronized (Emulator.canvas()) {
			Object model = model(0);
			int s = style(model);
			int score = value("score");
			for (int c = 0; c < 3; c++) {
				dress(model, c, s);
			}
			// item i has style i; items 0, 0, 0 are also a combo
			assertEquals(score + 600 + (s == 0 ? 500 : 0), value("score"));
			model = model(0);
			s = style(model);
			score = value("score");
			dress(model, 0, 1);
			dress(model, 1, 2);
			dress(model, 2, 3);
			// Items 1, 2 and 3 add 500, plus 100 when the model's style is 1, 2 or 3.
			assertEquals(score + 500 + (s > 0 ? 100 : 0), value("score"));
			assertEquals(2000, value("bonusTime"));
			assertEquals(2, value("dressed"));
		}
	}

	@Test
	public void test4RefusedPiece() throws Exception {
		synchronized (Emulator.canvas()) {
			int moves = value("movesUsed");
			// A second piece from the same category onto the same model uses no move, and the
			// model keeps its type-12 child.
			dress(model(1), 0, 0);
			dress(model(1), 0, 1);
			assertEquals(moves + 1, value("movesUsed"));
			assertNotNull(Emulator.call(model(1), null, "findChild", (byte) 12));
		}
	}

	@Test
	public void test5MoveFocusSkipsADisabledGroup() throws Exception {
		synchronized (Emulator.canvas()) {
			Object[] groups = (Object[]) Emulator.get(game(), "focusGroups");
			Emulator.call(groups[1], null, "setEnabled", false);
			// With group 1 disabled, both moves land on group 2 or group 0 instead of group 1.
			assertEquals(2, Emulator.call(game(), null, "moveFocus", groups, 2, 0, -1));
			assertEquals(0, Emulator.call(game(), null, "moveFocus", groups, 1, 2, -1));
			// Re-enabled so that later tests see all groups.
			Emulator.call(groups[1], null, "setEnabled", true);
		}
	}

	@Test
	public void test6EndByMoves() throws Exception {
		synchronized (Emulator.canvas()) {
			set("movesUsed", value("moves") - 1);
			dress(model(2), 1, 0);
			assertEquals(2, value("mode"));
			assertEquals(61, value("reason"));
		}
	}

	@Test
	public void test7StarsSavedOnlyWhenBetter() throws Exception {
		synchronized (Emulator.canvas()) {
			((byte[][]) Emulator.get(Emulator.screen(), "levelFlags"))[0][0] = 4;
			((short[][]) Emulator.get(Emulator.screen(), "levelStars"))[0][0] = 9999;
			set("stars", 3);
			Emulator.call(game(), null, "showStep", 6);
		}
		Emulator.waitState(14);
		assertEquals(4, ((byte[][]) Emulator.get(Emulator.screen(), "levelFlags"))[0][0]);
		assertEquals(9999, ((short[][]) Emulator.get(Emulator.screen(), "levelStars"))[0][0]);
		assertEquals((byte) 3, Emulator.get(Emulator.screen(), "barValue"));
	}
}
