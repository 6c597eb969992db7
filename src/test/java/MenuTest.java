/*
 * Checks the main menu's side screens in one emulator session opened at the menu: the sound toggle
 * in options, the help and about texts and their scrolling, the exit question, the pause overlay
 * outside a show, text wrapping and the more-games screen. Tests run in name order and share
 * state, so test6 to test8 run before test9MoreGames, which ends the session by opening a URL and
 * stopping the canvas. Tests that change Device statics set them back before asserting, so a
 * failed assertion cannot leave the change behind for later tests.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Options, help, about, the exit question, more games and the pause menu outside a show. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		Emulator.toMenu(false);
	}

	// the menu item at index, counted from Play
	private static void open(int index, int state) throws Exception {
		// Items are reached by pressing -2 index times from Play and then FIRE: Options is 1, Help
		// 2, About 3 and the more-games screen 4.
		for (int i = 0; i < index; i++) {
			Emulator.key(-2);
		}
		Emulator.key(-5, state);
	}

	private static Object textBox() throws Exception {
		return Emulator.call(Emulator.find(37), null, "findComponent", (byte) 2);
	}

	@Test
	public void test1Options() throws Exception {
		open(1, 6);
		Object item = Emulator.find(5);
		// The session starts with sound off; one FIRE turns it on and relabels the same item in
		// place.
		assertEquals("Sound: Off", Emulator.text(item));
		Emulator.key(-5);
		assertTrue((Boolean) Emulator.get(Emulator.screen(), "soundOn"));
		assertEquals("Sound: On", Emulator.text(item));
		Emulator.key(-7, 5);
	}

	@Test
	public void test2Help() throws Exception {
		open(2, 7);
		String text = (String) Emulator.get(textBox(), "text");
		assertTrue(text.startsWith("Dress the models"));
		// The help text joins the description, the more-games line and the key list; with numeric
		// keys each key line ends in its digit, as in Left: Joystick left/ 4.
		assertTrue(text.contains("\nFind more games: More Games\n"));
		assertTrue(text.contains("How to play:"));
		assertTrue(text.contains("Left: Joystick left/ 4\n"));
		assertTrue(text.endsWith("Select: OK/ Fire key/ 5"));
		Emulator.key(-2);
		// One -2 press scrolls the help text down by a single line.
		assertEquals(1, Emulator.get(textBox(), "scroll"));
		Emulator.key(-7, 5);
	}

	@Test
	public void test3About() throws Exception {
		open(3, 8);
		assertTrue(((String) Emulator.get(textBox(), "text")).endsWith("\n\nVersion 1.0.0 DEMO"));
		// Digits typed on the about screen: the first sequence sets debugMode and the second sets
		// cheatFlag.
		for (char c : "338174".toCharArray()) {
			Emulator.key(c);
		}
		assertTrue((Boolean) Emulator.get(Emulator.screen(), "debugMode"));
		for (char c : "338175".toCharArray()) {
			Emulator.key(c);
		}
		assertTrue((Boolean) Emulator.get(Emulator.screen(), "cheatFlag"));
		Emulator.key(-7, 5);
	}

	@Test
	public void test4ExitQuestion() throws Exception {
		Emulator.key(-7, 9);
		assertArrayEquals(new String[] { "Yes", "No" }, Emulator.labels());
		Emulator.key(-7, 5);
	}

	@Test
	public void test5PauseOutsideShow() throws Exception {
		Emulator.call(Emulator.canvas(), null, "hideNotify");
		Emulator.frames(3);
		Object overlay = Emulator.get(Emulator.screen(), "overlay");
		Object list = Emulator.call(overlay, null, "findChild", (byte) 27);
		// Outside a show the pause overlay has a single item and no right soft key label; FIRE
		// closes it and brings back Select and Exit.
		assertEquals(1, ((Object[]) Emulator.call(list, null, "getChildren")).length);
		assertArrayEquals(new String[] { "Select", null }, Emulator.labels());
		Emulator.key(-5);
		assertNull(Emulator.get(Emulator.screen(), "overlay"));
		assertArrayEquals(new String[] { "Select", "Exit" }, Emulator.labels());
	}

	@Test
	public void test9MoreGames() throws Exception {
		open(4, 20);
		assertEquals("Get the full game with all the shows!", Emulator.get(textBox(), "text"));
		assertArrayEquals(new String[] { "Buy", "Back" }, Emulator.labels());
		Emulator.key(-7, 5);
		open(4, 20);
		// -6 is Buy here: it stores the URL on the midlet and stops the canvas, which is why this
		// test has to sort last.
		Emulator.key(-6);
		assertEquals("http://localhost/", Emulator.get(Emulator.midlet, "pendingUrl"));
		assertFalse((Boolean) Emulator.get(Emulator.canvas(), "running"));
	}

	@Test
	public void test6HelpWithoutNumberKeys() throws Exception {
		Emulator.setStatic("Device", "hasNumericKeys", false);
		String help = (String) Emulator.call(Emulator.screen(), null, "buildHelpText");
		Emulator.setStatic("Device", "hasNumericKeys", true);
		// Without numeric keys the key lines lose their digit suffix, so the list starts at once
		// with two plain lines and ends on Select: OK/ Fire key.
		assertTrue(help.startsWith("Left: Joystick left\nRight: Joystick right\n"));
		assertTrue(help.endsWith("Select: OK/ Fire key"));
	}

	@Test
	public void test7ScrollStopsAtTheEnd() throws Exception {
		open(2, 7);
		Object box = textBox();
		for (int i = 0; i < 40; i++) {
			Emulator.key(-2);
		}
		int scroll = (Integer) Emulator.get(box, "scroll");
		String[] lines = (String[]) Emulator.get(box, "lines");
		assertTrue(scroll > 0);
		// After 40 presses the scroll has stopped with the last line on screen, so scroll plus the
		// number of lines shown equals the line count; elements 42 and 41 then report state 1 as
		// false and true.
		assertEquals(lines.length, scroll + (Integer) Emulator.call(box, null, "shown"));
		assertFalse((Boolean) Emulator.call(Emulator.find(42), null, "hasState", 1));
		assertTrue((Boolean) Emulator.call(Emulator.find(41), null, "hasState", 1));
		Emulator.key(-7, 5);
	}

	@Test
	public void test8Wrapping() throws Exception {
		// At width 60 a word too long for one line is cut into pieces, here five characters each,
		// while the blank line between the two newlines is kept as an empty string.
		assertArrayEquals(new String[] { "a", "veryl", "ongwo", "rd b", "", "c" }, (String[]) Emulator.call(null, "ViewFactory", "wrap", "a verylongword b\n\nc", (byte) 0, 60));
		assertArrayEquals(new String[] { "Oui oui", "!" }, (String[]) Emulator.call(null, "ViewFactory", "wrap", "Oui oui !", (byte) 0, 84));
		Emulator.setStatic("Device", "frenchMode", true);
		String[] french = (String[]) Emulator.call(null, "ViewFactory", "wrap", "Oui oui !", (byte) 0, 84);
		Emulator.setStatic("Device", "frenchMode", false);
		// At width 84 the plain wrap leaves the lone ! on a line of its own; in French mode the !
		// stays with the word before it, so the break moves back one word.
		assertArrayEquals(new String[] { "Oui", "oui !" }, french);
	}
}
