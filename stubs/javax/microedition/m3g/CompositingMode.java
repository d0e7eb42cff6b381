/* Stand-in for JSR-184 (M3G) javax.microedition.m3g.CompositingMode: draws nothing; see README. */
package javax.microedition.m3g;

/**
 * Nothing is blended or depth-tested, so the values set here are not kept.
 */
public class CompositingMode {
	public static final int ALPHA = 64;
	public static final int REPLACE = 68;

	public void setBlending(int mode) {
	}

	public void setDepthOffset(float factor, float units) {
	}

	public void setDepthTestEnable(boolean enable) {
	}

	public void setDepthWriteEnable(boolean enable) {
	}

	public void setAlphaWriteEnable(boolean enable) {
	}
}
