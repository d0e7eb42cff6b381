/**
 * The sound switch. The game's player plays only while it is on; pauseSound stops what plays.
 */
public class AudioControlImpl implements AudioControl {
	private boolean enabled = false;

	public void setSoundEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isSoundEnabled() {
		return enabled;
	}

	public void pauseSound() {
		((Ferrari3D)GameMIDlet.getInstance()).stopSound();
	}
}
