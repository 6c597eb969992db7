import static org.junit.Assert.*;

import org.junit.Test;

/** With a single language the choice is skipped and that language loads at once. */
public class SingleLanguageTest {

	@Test
	public void singleLanguageSkipsTheMenu() throws Exception {
		Emulator.start("GameMidlet", "C2M-LangList: de-DE");
		Emulator.waitState(1);
		// With one language, FIRE goes from state 1 straight to 3, with no menu, and German is
		// already loaded.
		Emulator.key(-5, 3);
		assertEquals("Spielen", Emulator.string(2));
	}
}
