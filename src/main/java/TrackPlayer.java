/**
 * Starts playback of a numbered track.
 */
public interface TrackPlayer {
	void playTrack(int track);
}
