/* Stand-in for JSR-184 (M3G) javax.microedition.m3g.Background: draws nothing; see README. */
package javax.microedition.m3g;

/**
 * {@link Graphics3D#clear(Background)} clears nothing, so the flags set here are not kept.
 */
public class Background {

	public void setColorClearEnable(boolean enable) {
	}

	public void setDepthClearEnable(boolean enable) {
	}
}
