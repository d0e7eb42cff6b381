import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * The screen that shows the game: it holds the soft key commands, hands input and lifecycle
 * events to the midlet, and switches the device's backlight.
 */
public interface CommandHost
{
	void setMidlet(GameMIDlet midlet);

	void show(boolean on);

	void setBacklight(boolean on);

	void setSoftKey(Command command, Image icon);

	void clearSoftKey(Command command);

	int getGameAction(int keyCode);
}
