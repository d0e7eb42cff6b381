import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Contract for a screen driven by the game loop. Time arrives through tick, and input through the
 * key, pointer and command callbacks.
 */
public interface Renderable
{	
	/**
	 *
	 * Applies the pending state.
	 */
	void applyPending();

	/**
	 *
	 * Called when this screen becomes the current one.
	 */
	void onShow();

	/**
	 *
	 * Advances the object by a slice of time.
	 */
	void tick(int elapsed, int time);
	/**
	 *
	 * Paints this object
	 */
	void paint(Graphics graphics, boolean formatted);
	
	/**
	 *
	 * Handles a key press
	 */
	void keyPressed(int keyCode, int gameAction);
	
	/**
	 *
	 * Handles a key release
	 */
	void keyReleased(int keyCode, int gameAction);

	/**
	 *
	 * Handles a key repeat
	 */
	void keyRepeated(int keyCode, int gameAction);

	/**
	 *
	 * Handles a Command
	 */
	void dispatchCommand(Command command);	  
}
