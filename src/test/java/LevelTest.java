/*
 * Walks the level flow in one emulator session opened at the main menu: show selection, the
 * chapter and rules screens, the win and lose panels reached by forcing a state, the buy screen,
 * and saving and reloading progress through the record store. Helpers reach into the screen's
 * levelFlags table and into the show pager to read which show is selected. Tests run in name
 * order, so test7 runs before test8, and each begins where the one before left off, often the
 * level select in state 13.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level select, chapter and rules screens, result panels, the buy screen and saved progress. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		Emulator.toMenu(false);
	}

	private static byte[][] flags() throws Exception {
		return (byte[][]) Emulator.get(Emulator.screen(), "levelFlags");
	}

	/**
	 * Requests the state directly instead of by keys and blocks until the screen reports it, which
	 * lets a test jump straight to a result panel.
	 */
	private static void next(int state) throws Exception {
		Emulator.call(Emulator.screen(), null, "setNext", state);
		Emulator.waitState(state);
	}

	// the label of the selected show
	private static String selectedShow() throws Exception {
		// The show labels sit in the pager that is the parent of element 40; Layout.find gives
		// that pager's layout, whose selected child carries the label text in its child 5.
		Object selected = Emulator.get(Emulator.call(null, "Layout", "find", Emulator.get(Emulator.find(40), "parent")), "selected");
		return Emulator.text(Emulator.call(selected, null, "findChild", (byte) 5));
	}

	private static void saveRecord(byte[] data) throws Exception {
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		// Writes raw bytes as the jojorms record, which lets loadProgress be fed records shaped
		// differently from what saveProgress writes.
		bos.write(data);
		Emulator.call(null, "Resources", "saveRecord", "jojorms", bos);
	}

	@Test
	public void test1LevelSelect() throws Exception {
		Emulator.key(-5, 13);
		assertEquals("Garden Party\n 0", selectedShow());
		// the locked show is skipped
		Emulator.key(-2);
		assertEquals("Garden Party\n 0", selectedShow());
		// FIRE on the selected show opens state 16, which test2 starts from.
		Emulator.key(-5, 16);
	}

	@Test
	public void test2Chapter() throws Exception {
		assertEquals("Spring Season", Emulator.text(Emulator.find(37)));
		Emulator.key(-7, 13);
		Emulator.key(-5, 16);
		Emulator.key(-6, 17);
	}

	@Test
	public void test3Rules() throws Exception {
		Object menu = Emulator.find(43);
		Object pages = Emulator.get(menu, "firstChild");
		assertEquals("Dress 4 models before time runs out.", Emulator.text(Emulator.call(pages, null, "findChild", (byte) 37)));
		Emulator.key(-7, 16);
		Emulator.key(-6, 17);
		// Continue once the rules have slid in: the help page slides in
		slide(0);
		Emulator.key(-5);
		// After FIRE the second page, the first page's next sibling, is active, and the screen
		// must slide to x = -480 to show it.
		assertTrue((Boolean) Emulator.call(Emulator.get(Emulator.get(Emulator.find(43), "firstChild"), "nextSibling"), null, "isActive"));
		slide(-480);
	}

	// waits until the rules screen has landed at x and its slide has finished
	private static void slide(int x) throws Exception {
		// Polls one frame at a time for at most 100 frames, so a slide that never arrives fails on
		// the assertion instead of hanging; the 3 extra frames let the slide settle after x first
		// matches.
		for (int i = 0; i < 100 && !Emulator.get(Emulator.find(43), "x").equals(x); i++) {
			Emulator.frames(1);
		}
		Emulator.frames(3);
		assertEquals(x, Emulator.get(Emulator.find(43), "x"));
	}

	@Test
	public void test4WinAndLosePanels() throws Exception {
		// Flag 3 and 150 stored stars are set on the first show before state 14 is forced; after
		// Continue its label reads three asterisks and 1500, and the selection has moved on to
		// City Walk.
		flags()[0][0] = 3;
		((short[][]) Emulator.get(Emulator.screen(), "levelStars"))[0][0] = 150;
		Emulator.set(Emulator.screen(), "barValue", (byte) 3);
		next(14);
		assertEquals("Well done! The show was a success.", Emulator.text(Emulator.find(37)));
		assertArrayEquals(new String[] { "Continue", "Retry" }, Emulator.labels());
		Emulator.key(-6, 13);
		assertEquals("City Walk\n 0", selectedShow());
		assertEquals("Garden Party\n*** 1500", Emulator.text(Emulator.call(Emulator.find(40), null, "findChild", (byte) 5)));
		next(15);
		assertEquals("Not enough stars. Try again!", Emulator.text(Emulator.find(37)));
		assertArrayEquals(new String[] { "Retry", "Exit" }, Emulator.labels());
		// -7 takes the second label, Exit, which leads back to the main menu in state 5.
		Emulator.key(-7, 5);
	}

	@Test
	public void test5BuyScreen() throws Exception {
		// With flag 3 on the second show, FIRE from the level select leads to state 21, the buy
		// screen, rather than the chapter screen in state 16 seen in test1.
		flags()[0][1] = 3;
		Emulator.key(-5, 13);
		Emulator.key(-5, 21);
		assertEquals("Get the full game with all the shows!", Emulator.text(Emulator.find(37)));
		assertArrayEquals(new String[] { "Buy", "Back" }, Emulator.labels());
		Emulator.key(-7, 13);
	}

	@Test
	public void test6Progress() throws Exception {
		Emulator.call(Emulator.screen(), null, "saveProgress");
		flags()[0][0] = 0;
		Emulator.call(Emulator.screen(), null, "loadProgress");
		// The save must outlive a cleared flag: loadProgress brings flags[0][0] back to 3.
		assertEquals(3, flags()[0][0]);
		// another version, another table size
		saveRecord(new byte[] { 5, 2, 2, 0, 9, 9 });
		Emulator.call(Emulator.screen(), null, "loadProgress");
		saveRecord(new byte[] { 4, 3, 2, 0, 9, 9 });
		Emulator.call(Emulator.screen(), null, "loadProgress");
		// Neither mismatched record may overwrite the table, so the flag from the real save is
		// still 3 after both loads.
		assertEquals(3, flags()[0][0]);
	}

	@Test
	public void test8LevelOpensAcrossRows() throws Exception {
		flags()[0][1] = 3;
		// The first level of row 1 is open only while flags[0][1] is 3, so a level can open from a
		// flag in the row before it; 2 is not enough.
		assertTrue((Boolean) Emulator.call(Emulator.screen(), null, "isLevelOpen", 1, 0));
		flags()[0][1] = 2;
		assertFalse((Boolean) Emulator.call(Emulator.screen(), null, "isLevelOpen", 1, 0));
	}

	@Test
	public void test7AdvanceLevelEndsAfterTheLastShow() throws Exception {
		byte[][] flags = flags();
		flags[0][1] = flags[1][0] = 3;
		synchronized (Emulator.canvas()) {
			Emulator.set(Emulator.screen(), "selectedLevel", 1 << 16);
			// Both calls run while holding the canvas's monitor, and nextState is read straight
			// after each: the first gives 13, the level select, and the second, with no show left
			// after it, gives 18.
			Emulator.call(Emulator.screen(), null, "advanceLevel", true);
			assertEquals(13, Emulator.get(Emulator.screen(), "nextState"));
			Emulator.call(Emulator.screen(), null, "advanceLevel", true);
			assertEquals(18, Emulator.get(Emulator.screen(), "nextState"));
		}
		Emulator.waitState(18);
		Emulator.key(-6, 5);
	}

	@Test
	public void test9ExitAfterThreeSeconds() throws Exception {
		Emulator.key(-7, 9);
		Emulator.key(-6, 19);
		// The canvas is still running 50 frames after state 19 opens and has stopped by frame 90,
		// so that screen closes the game on its own within that span.
		Emulator.frames(50);
		assertTrue((Boolean) Emulator.get(Emulator.canvas(), "running"));
		Emulator.frames(40);
		assertFalse((Boolean) Emulator.get(Emulator.canvas(), "running"));
	}
}
