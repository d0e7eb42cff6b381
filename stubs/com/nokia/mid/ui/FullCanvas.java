/* Stand-in for the Nokia UI API com.nokia.mid.ui.FullCanvas: a full-screen MIDP Canvas; see README. */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole screen. The soft key codes are the ones MicroEmulator's left
 * and right soft buttons send.
 */
public abstract class FullCanvas extends Canvas {
	public static final int KEY_SOFTKEY1 = -6;
	public static final int KEY_SOFTKEY2 = -7;

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
