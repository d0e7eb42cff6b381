/**
 *
 * Creates the implementors of various interfaces
 *
 */
public final class GameFactory
{
	/**
	 *
	 * Creates the implementing class of the
	 * CommandHost interface
	 *
	 * @return implementing class of the CommandHost interface
	 */
	public static CommandHost createCanvas()
	{
		return new SoftKeyCanvas();
	}
	
	/**
	 *
	 * Creates the implementing class of the
	 * AudioControl interface
	 *
	 * @return implementing class of the AudioControl interface
	 */
	public static AudioControl createAudioControl()
	{
		return new AudioControlImpl();
	}

	/**
	 * Each call returns a new HighScoreScreen as the GameScene; no instance is shared.
	 */
	public static GameScene createGameScene()
	{
		return new HighScoreScreen();
	}
}
