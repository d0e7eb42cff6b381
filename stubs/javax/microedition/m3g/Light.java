/* Stand-in for JSR-184 (M3G) javax.microedition.m3g.Light: draws nothing; see README. */
package javax.microedition.m3g;

/**
 * Lighting is never computed, so the values set here are not kept.
 */
public class Light {

	public void setMode(int mode) {
	}

	public void setIntensity(float intensity) {
	}
}
