/* Stand-in for the Nokia UI API com.nokia.mid.ui.DeviceControl: there is no device to control; see README. */
package com.nokia.mid.ui;

/**
 * The backlight belongs to a phone, so this does nothing.
 */
public class DeviceControl {

	public static void setLights(int num, int level) {
	}
}
