/**
 * Sound switch. pauseSound runs before the game thread is joined.
 */
public abstract interface AudioControl {
	public abstract void setSoundEnabled(boolean enabled);

	public abstract boolean isSoundEnabled();

	public abstract void pauseSound();
}
