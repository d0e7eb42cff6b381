/**
 * Sound switch: turn playback on or off, query that switch, and pause whatever is playing.
 */
public interface AudioControl {
	void setSoundEnabled(boolean enabled);

	boolean isSoundEnabled();

	void pauseSound();
}
