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
	abstract void applyPending();

	/**
	 *
	 * Called when this screen is hidden.
	 */
	abstract void onHide();

	/**
	 *
	 * Advances the object by a slice of time.
	 */
	abstract void tick(int elapsed, int virtual);
	/**
	 *
	 * Paints this object
	 */
	abstract void paint(Graphics graphics, boolean formatted);
	
	/**
	 *
	 * Handles a key press
	 */
	abstract void keyPressed(int keyCode, int flags);
	
	/**
	 *
	 * Handles a key repeat
	 */
	abstract void keyRepeated(int keyCode, int flags);

	/**
	 *
	 * Handles a pointer drag
	 */
	abstract void pointerDragged(int x, int y);

	/**
	 *
	 * Handles a Command
	 */
	abstract void dispatchCommand(Command command);	  
}
