/**
 * Game-play state, initialized once by the MIDlet right after creation.
 */
public interface GameScene extends Renderable {

	void initialize(GameMIDlet paramGameMIDlet, MenuModel paramMenuModel, CommandHost paramCommandHost);

	void activate();

	int handleKey(int paramInt1, int paramInt2);

	void dispose();
}
