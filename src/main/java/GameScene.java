/**
 * Game-play state that GameMIDlet initializes, activates after the menu, and disposes.
 */
public interface GameScene extends Renderable {

	void initialize(GameMIDlet midlet, MenuModel menuModel, CommandHost commandHost);

	void activate();

	int addScore(int level, int score);

	void dispose();
}
