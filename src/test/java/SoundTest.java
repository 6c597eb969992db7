/*
 * Checks which sound players run in one session opened at the menu with sound on: ids 0 and 4 in
 * the menus, id 1 inside a show, and id 0 stopped once sound is off. It also opens the pause
 * overlay inside a show and two of its screens, checks the track table with singleTrack set, and
 * loads a sound list whose first path is missing. Tests run in name order and carry on from the
 * state the previous one left.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Which player runs where: theme in the menus, in-game music in a show, none with Sound Off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		Emulator.toMenu(true);
	}

	private static boolean playing(int id) throws Exception {
		return (Boolean) Emulator.call(null, "Device", "isPlaying", id);
	}

	// Options, FIRE on the sound item, Back
	private static void toggleSound() throws Exception {
		Emulator.key(-2);
		Emulator.key(-5, 6);
		Emulator.key(-5);
		Emulator.key(-7, 5);
	}

	@Test
	public void test1Sound() throws Exception {
		assertTrue(playing(0));
		assertTrue(playing(4));
		toggleSound();
		Emulator.frames(5);
		assertFalse(playing(0));
		toggleSound();
		// These FIRE presses go from the menu through the level select, the chapter, both rules
		// pages and into the show, state 12.
		for (int state : new int[] { 13, 16, 17, 17, 12 }) {
			Emulator.key(-5, state);
		}
		assertTrue(playing(1));
		assertFalse(playing(0));
		// -7 in a show pauses it and stops player 1; FIRE resumes, and the player is checked again
		// 3 frames later.
		Emulator.key(-7);
		assertFalse(playing(1));
		Emulator.key(-5);
		Emulator.frames(3);
		assertTrue(playing(1));
	}

	@Test
	public void test2PauseMenuInAShow() throws Exception {
		Emulator.key(-7);
		Object overlay = Emulator.get(Emulator.screen(), "overlay");
		assertEquals(3, ((Object[]) Emulator.call(Emulator.call(overlay, null, "findChild", (byte) 27), null, "getChildren")).length);
		for (int kind : new int[] { 6, 9 }) {
			// Overlay kind k is reached by k / 3 - 1 presses of -2, so kind 6 needs one and kind 9
			// two; -7 then returns to the overlay's base kind 0.
			for (int i = 0; i < kind / 3 - 1; i++) {
				Emulator.key(-2);
			}
			Emulator.key(-5);
			assertEquals(kind, Emulator.get(Emulator.screen(), "overlayKind"));
			Emulator.key(-7);
			assertEquals(0, Emulator.get(Emulator.screen(), "overlayKind"));
		}
		Emulator.key(-2);
		Emulator.key(-2);
		Emulator.key(-5);
		Emulator.key(-6, 5);
	}

	@Test
	public void test3SingleTrackPlaysTrackZero() throws Exception {
		Emulator.setStatic("Device", "singleTrack", true);
		Emulator.call(Emulator.screen(), null, "setNext", 1);
		Emulator.waitState(1);
		// With singleTrack set, the first four slots all name track 0 while the last two keep 4
		// and 5.
		assertArrayEquals(new int[] { 0, 0, 0, 0, 4, 5 }, (int[]) Emulator.getStatic("MainScreen", "trackSounds"));
		Emulator.setStatic("Device", "singleTrack", false);
	}

	@Test
	public void test4UnplayablePathLeavesTheOthers() throws Exception {
		// The missing path comes first, and loading it must still leave the second player
		// playable.
		Emulator.call(null, "Device", "loadSounds", new String[] { "/missing.mid", "/theme.mid" }, new boolean[2]);
		Emulator.call(null, "Device", "play", 0, 1);
		Emulator.call(null, "Device", "play", 1, 1);
		assertTrue(playing(1));
	}
}
