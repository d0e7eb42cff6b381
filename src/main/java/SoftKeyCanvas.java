/*
 * A full-screen canvas that hands painting, key input and visibility changes to a GameMIDlet and
 * draws at most one left and one right soft key on top. setSoftKey places a Command in the left or
 * right slot by its type. Pressing that soft key then sends the Command to commandAction instead
 * of keyPressed, and repeats and releases of soft keys are dropped. show(true) and show(false)
 * raise one-shot flags, so the notify caused by the program's own switch skips resumeGame or
 * pauseApp. setMidlet has to be called first; the event handlers swallow any exception.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SoftKeyCanvas extends FullCanvas implements CommandHost {
	/**
	 * Receives every forwarded event. It stays null until setMidlet is called.
	 */
	protected GameMIDlet	midlet = null;
	/**
	 * Each flag is cleared by the next matching notify, so it suppresses exactly one callback.
	 */
	private boolean			ignoreShow = false;
	private boolean			ignoreHide = false;

	private Command			leftCommand		=	null;
	private Command			rightCommand	=	null;
	private Image			leftIcon		=	null;
	private Image			rightIcon		=	null;

	private int				color;
	private Font			font;
	private int				leftY;
	private int				rightY;
	
	public SoftKeyCanvas() {
		setColor(-1);
		font		= Font.getFont(Font.FACE_MONOSPACE,
									Font.STYLE_BOLD,
									Font.SIZE_SMALL);
	}

	public void setMidlet(GameMIDlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * The game paints first so the soft keys overlay it.
	 */
	public void paint(Graphics g) {
		try {
			midlet.paintCanvas(g);
			drawSoftKeys(g);
		}
		catch (Throwable e) {}
	}

	/**
	 * A soft key with no Command assigned falls through to midlet.keyPressed like any other key.
	 */
	protected void keyPressed(int keyCode) {
		try {
			if((keyCode == FullCanvas.KEY_SOFTKEY1) && (leftCommand != null))
				midlet.commandAction(leftCommand, this);
			else if((keyCode == FullCanvas.KEY_SOFTKEY2) && (rightCommand != null))
				midlet.commandAction(rightCommand, this);
			else
				midlet.keyPressed(keyCode);
		}
		catch (Throwable e) {}
	}

	protected void keyRepeated(int keyCode) {
		try {
			if((keyCode != FullCanvas.KEY_SOFTKEY1) && (keyCode != FullCanvas.KEY_SOFTKEY2))
				midlet.keyRepeated(keyCode);
		}
		catch (Throwable e) {}
	}

	protected void keyReleased(int keyCode) {
		try {
			if((keyCode != FullCanvas.KEY_SOFTKEY1) && (keyCode != FullCanvas.KEY_SOFTKEY2))
				midlet.keyReleased(keyCode);
		}
		catch (Throwable e) {}
	}

	protected void hideNotify() {
		try {
			if(ignoreHide)
				ignoreHide = false;
			else
				midlet.pauseApp();
		}
		catch (Throwable e) {}
	}

	protected void showNotify() {
		try {
			if (ignoreShow)
				ignoreShow = false;
			else
				midlet.resumeGame();
		}
		catch (Throwable e) {}
	}

	/**
	 * show(false) does not hide the canvas itself; it only marks the next hideNotify as expected.
	 */
	public void show(boolean on) {
		if(on) {
			ignoreShow = true;
			Display.getDisplay(midlet).setCurrent(this);
		}
		else
			ignoreHide = true;
	}

	/**
	 * Sets light 0 to level 100 when on and 0 when off.
	 */
	public void setBacklight(boolean on) {
		if(on)
			DeviceControl.setLights(0,100);
		else
			DeviceControl.setLights(0,0);
	}

	/**
	 * Centres the icon, or text when there is no icon, in the bar. Example: screenHeight 208 and
	 * font height 12 give y = 188 + 4 = 192. Command types not listed below leave both slots
	 * unchanged.
	 */
	public void setSoftKey(Command command, Image icon) {
		int		y;

		// Soft key bar is 20 pixels high at the bottom of the screen
		y	= GameMIDlet.screenHeight - 20;
		if(icon == null)
			y += (20 - font.getHeight()) >> 1;
		else
			y	+= (20 - icon.getHeight()) >> 1;

		switch(command.getCommandType()) {
			case Command.SCREEN:
			case Command.OK:
			case Command.HELP:
			case Command.ITEM: {
				leftCommand	= command;
				leftIcon	= icon;
				leftY		= y;
				break;
			}
			case Command.BACK:
			case Command.CANCEL:
			case Command.STOP:
			case Command.EXIT: {
				rightCommand	= command;
				rightIcon		= icon;
				rightY			= y;
				break;
			}
		}
	}

	/**
	 * The slot is chosen by Command type, not identity, so any left-type Command clears whatever
	 * left key is showing. leftY and rightY are kept.
	 */
	public void clearSoftKey(Command command) {
		switch(command.getCommandType()) {
			case Command.SCREEN:
			case Command.OK:
			case Command.HELP:
			case Command.ITEM: {
				leftCommand	= null;
				leftIcon	= null;
				break;
			}
			case Command.BACK:
			case Command.CANCEL:
			case Command.STOP:
			case Command.EXIT: {
				rightCommand	= null;
				rightIcon		= null;
				break;
			}
		}
	}

	public void setColor(int color) {
		this.color	= color;
	}

	private void drawSoftKeys(Graphics g) {
		g.setFont(font);
		g.setColor(color);
		if(leftCommand != null) {
			if(leftIcon != null)
				g.drawImage(leftIcon, 2, leftY, Graphics.LEFT|Graphics.TOP);
			else {
				int		x;
				int		y;
				
				x = 3;
				y = leftY;
				// border/shadow
				g.setColor(0x000000);
				g.drawString(leftCommand.getLabel(), x-1, y, Graphics.LEFT|Graphics.TOP);
				g.drawString(leftCommand.getLabel(), x, y-1, Graphics.LEFT|Graphics.TOP);
				g.drawString(leftCommand.getLabel(), x+1, y, Graphics.LEFT|Graphics.TOP);
				g.drawString(leftCommand.getLabel(), x, y+1, Graphics.LEFT|Graphics.TOP);

				g.setColor(0xffffff);
				g.drawString(leftCommand.getLabel(), x, y, Graphics.LEFT|Graphics.TOP);
			}
		}

		if(rightCommand != null) {
			// With the RIGHT anchor, the icon ends 2 pixels from the screen edge.
			if(rightIcon != null)
				g.drawImage(rightIcon, GameMIDlet.screenWidth-2,rightY, Graphics.RIGHT|Graphics.TOP);
			else {
				int		x;
				int		y;

				x = GameMIDlet.screenWidth-2;
				y = rightY;

				// border/shadow
				g.setColor(0x000000);
				g.drawString(rightCommand.getLabel(), x-1, y, Graphics.RIGHT|Graphics.TOP);
				g.drawString(rightCommand.getLabel(), x, y-1, Graphics.RIGHT|Graphics.TOP);
				g.drawString(rightCommand.getLabel(),x+1,y,Graphics.RIGHT|Graphics.TOP);
				g.drawString(rightCommand.getLabel(),x,y+1,Graphics.RIGHT|Graphics.TOP);

				g.setColor(0xffffff);
				g.drawString(rightCommand.getLabel(), x, y, Graphics.RIGHT|Graphics.TOP);
			}
		}
	}
}
