/* Stand-in for JSR-184 (M3G) javax.microedition.m3g.PolygonMode: draws nothing; see README. */
package javax.microedition.m3g;

/**
 * No polygon is drawn, so the values set here are not kept.
 */
public class PolygonMode {
	public static final int CULL_BACK = 160;

	public void setCulling(int mode) {
	}

	public void setPerspectiveCorrectionEnable(boolean enable) {
	}
}
