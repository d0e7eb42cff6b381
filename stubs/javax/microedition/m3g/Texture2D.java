/* Stand-in for JSR-184 (M3G) javax.microedition.m3g.Texture2D: draws nothing; see README. */
package javax.microedition.m3g;

/**
 * No texture is ever made in the stand-in (a blank {@link Appearance} has none); the members
 * are here for the callers that check for one.
 */
public class Texture2D {
	public static final int FUNC_REPLACE = 228;

	public void setBlending(int func) {
	}

	public Image2D getImage() {
		return null;
	}
}
