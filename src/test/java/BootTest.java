/*
 * Walks the start of the game in one emulator: splash, language menu, sound question, title, and
 * main menu. The methods run in name order, and each one picks up in the screen state the one
 * before it left, so they cannot run alone. Keys go through Emulator.key, and state numbers are
 * the values of MainScreen's state field.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, language choice, sound question, title and main menu, in the order a user meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootTest {

	/**
	 * One emulator serves the whole class.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	private static Object root() throws Exception {
		return Emulator.get(Emulator.screen(), "root");
	}

	private static Object[] children(Object view) throws Exception {
		return (Object[]) Emulator.call(view, null, "getChildren");
	}

	private static boolean visible(Object view) throws Exception {
		return (Boolean) Emulator.call(view, null, "hasState", 1);
	}

	@Test
	public void test1Splash() throws Exception {
		Emulator.waitState(1);
		assertNotNull(Emulator.getStatic("MainScreen", "fonts"));
		assertNotNull(Emulator.get(Emulator.screen(), "levelNames"));
		Object[] images = children(root());
		assertTrue(visible(images[0]));
		assertFalse(visible(images[1]));
		// The splash swaps its two images after this wait.
		Thread.sleep(2500);
		images = children(root());
		assertFalse(visible(images[0]));
		assertTrue(visible(images[1]));
		assertEquals(0x1ea4d7, Emulator.get(Emulator.screen(), "flashColorValue"));
		Emulator.waitState(2);
	}

	@Test
	public void test2Language() throws Exception {
		String[] labels = (String[]) Emulator.get(Emulator.screen(), "buttonLabels");
		assertEquals("Select", labels[0]);
		// DOWN moves to the second language and the soft key label follows it; UP returns to
		// English.
		Emulator.key(-2);
		assertEquals("Sélectionner", labels[0]);
		Emulator.key(-1);
		// FIRE picks English and leads to state 3.
		Emulator.key(-5, 3);
		assertEquals("Play", Emulator.string(2));
	}

	@Test
	public void test3SoundQuestion() throws Exception {
		assertEquals("Yes", ((String[]) Emulator.get(Emulator.screen(), "buttonLabels"))[0]);
		// The left soft key answers Yes, switches sound on and leads to state 4.
		Emulator.key(-6, 4);
		assertTrue((Boolean) Emulator.get(Emulator.screen(), "soundOn"));
	}

	@Test
	public void test4Title() throws Exception {
		// The right soft key leaves the title for the main menu in state 5.
		Emulator.key(-7, 5);
	}

	@Test
	public void test5MainMenu() throws Exception {
		// The list is the type-27 view inside languageMenu.
		Object list = Emulator.call(Emulator.get(Emulator.screen(), "languageMenu"), null, "findChild", (byte) 27);
		Object[] items = children(list);
		assertEquals(5, items.length);
		Object layout = Emulator.call(null, "Layout", "find", list);
		Emulator.key(-2);
		// Layout reports the selection after DOWN.
		assertEquals(1, Emulator.call(layout, null, "getSelectedIndex", list));
		Emulator.key(-1);
		// The right soft key moves to state 9, and the next one returns to state 5.
		Emulator.key(-7, 9);
		Emulator.key(-7, 5);
		Emulator.key(-5, 13);
	}

	@Test
	public void test6StringsById() throws Exception {
		assertEquals("Exit the game?", Emulator.string(12));
		assertEquals("ENGLISH", Emulator.string(0));
		assertEquals("", Emulator.string(9));
	}
}
