/*
 * Runs the game in the emulator with a manifest that lists English and French, picks French, and
 * checks its strings, its soft key labels and the link built from the French label and URL. A
 * second test reads each language resource file directly and checks that every language has text
 * for the same ids. Tests run in name order and share one emulator started once, so each test
 * begins in the state the previous one left.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FileInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** French chosen from a C2M-LangList of two, its link label, and the language files. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start("GameMidlet", "C2M-LangList: en-US,fr-FR", "C2M-Label-fr-FR: Plus de jeux \\u00e0 voir", "C2M-URL-fr-FR: http://localhost/fr");
	}

	@Test
	public void test1French() throws Exception {
		Emulator.waitState(1);
		Emulator.key(-5, 2);
		Object list = Emulator.call(Emulator.get(Emulator.screen(), "languageMenu"), null, "findChild", (byte) 27);
		Object[] items = (Object[]) Emulator.call(list, null, "getChildren");
		assertEquals(2, items.length);
		// The list's first child reads ENGLISH, so entries follow the C2M-LangList order, and -2
		// then moves the selection down to French before FIRE (-5) confirms it.
		assertEquals("ENGLISH", Emulator.text(Emulator.call(items[0], null, "findChild", (byte) 5)));
		Emulator.key(-2);
		Emulator.key(-5, 3);
		assertTrue((Boolean) Emulator.getStatic("Device", "frenchMode"));
		assertArrayEquals(new String[] { "Oui", "Non" }, Emulator.labels());
		Emulator.key(-7, 4);
		Emulator.key(-5, 5);
		assertEquals("Jouer", Emulator.string(2));
		assertEquals("Plus de jeux à v", Emulator.get(Emulator.screen(), "labelText"));
	}

	@Test
	public void test2EveryLanguageHoldsEveryId() throws Exception {
		String[] english = strings("en-GB");
		for (String code : new String[] { "fr-FR", "de-DE", "it-IT", "es-ES" }) {
			String[] texts = strings(code);
			for (int id = 2; id < 480; id++) {
				// A language passes when each id from 2 to 479 is empty exactly where the English
				// one is; slots 0 and 1 are never filled or read.
				assertEquals(code + " " + id, english[id].isEmpty(), texts[id].isEmpty());
			}
		}
	}

	// every entry of a language file, read as MainScreen's readString reads it
	private static String[] strings(String code) throws Exception {
		DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/language." + code));
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		String[] texts = new String[480];
		for (int id = 2; id < 480; id++) {
			DataInputStream entry = new DataInputStream(new java.io.ByteArrayInputStream(data));
			// Each id has a four-byte slot at (id - 2) * 4 that holds an offset counted from the
			// end of that slot, so for id 3 the slot is bytes 4 to 7 and the entry starts at byte
			// 8 plus the stored value; the entry repeats its id as a short before the
			// modified-UTF-8 text.
			entry.skip((id - 2) << 2);
			entry.skip(entry.readInt());
			assertEquals(id, entry.readShort());
			texts[id] = entry.readUTF();
		}
		return texts;
	}

	@Test
	public void test3ExitLink() throws Exception {
		Emulator.key(-7, 9);
		Emulator.key(-6, 19);
		assertArrayEquals(new String[] { "Plus de jeux à v", "Quitter" }, Emulator.labels());
		Emulator.key(-6);
		// -6 takes the first label, here the link, which stores the French URL on the midlet and
		// stops the canvas.
		assertEquals("http://localhost/fr", Emulator.get(Emulator.midlet, "pendingUrl"));
		assertFalse((Boolean) Emulator.get(Emulator.canvas(), "running"));
	}
}
