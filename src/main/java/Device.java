import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The handset profile: key and sound capabilities of the emulated keypad handset, and the sound
 * players. A touch handset sets hasJoystick and hasNumericKeys to false before the start.
 */
public final class Device {

	static boolean hasJoystick = true;
	static boolean hasNumericKeys = true;
	static boolean keysOnly = false;
	static boolean hasFireKey = true;
	static boolean hasCenterKey = false;
	static boolean altFireLabel = false;
	static boolean limitFrameTime = true;
	static int maxFrameTime = 500;
	static boolean singleTrack = false;
	static boolean musicEnabled = true;
	static boolean sfxEnabled = true;
	static boolean skipGc = false;
	static boolean cacheStrings = false;

	// read by the text wrapper: the space before ! ? : ; is not a break point
	static boolean frenchMode = false;

	private static Player[] players;
	private static String[] soundPaths;
	private static boolean[] soundPrefetch;

	static void setFrenchMode() {
		frenchMode = true;
	}

	static void loadSounds(String[] paths, boolean[] prefetch) {
		soundPaths = paths;
		soundPrefetch = prefetch;
		// Players share indexes with paths. A null path leaves a null player, and that sound stays
		// silent.
		players = new Player[paths.length];
		for (int i = 0; i < paths.length; i++) {
			createPlayer(i);
		}
	}

	private static void createPlayer(int i) {
		players[i] = null;
		if (soundPaths[i] != null) {
			try {
				// The path is resolved through the String class, not the caller's class.
				InputStream is = soundPaths[i].getClass().getResourceAsStream(soundPaths[i]);
				players[i] = Manager.createPlayer(is, "audio/midi");
				players[i].realize();
				if (soundPrefetch[i]) {
					players[i].prefetch();
				}
			} catch (Exception e) {
				// no audio device: this sound stays silent
				players[i] = null;
			}
		}
	}

	static void play(int id, int loops) {
		// a player that has played to its end is closed: it is made again
		if (players != null && (players[id] == null || players[id].getState() == Player.CLOSED)) {
			createPlayer(id);
		}
		if (players == null || players[id] == null) {
			return;
		}
		// setLoopCount throws IllegalStateException on a started player, and that is caught.
		// Without singleTrack, replaying a sound that is still playing does nothing.
		if (singleTrack) {
			stopSounds();
		}
		try {
			players[id].setLoopCount(loops);
			players[id].start();
		} catch (MediaException e) {
		} catch (IllegalStateException e) {
		}
	}

	static boolean isPlaying(int id) {
		// A missing or failed player counts as not playing.
		return players != null && players[id] != null && players[id].getState() == Player.STARTED;
	}

	static void stopSounds() {
		for (int i = 0; players != null && i < players.length; i++) {
			if (players[i] != null && players[i].getState() == Player.STARTED) {
				try {
					players[i].stop();
				} catch (MediaException e) {
				}
			}
		}
	}
}
