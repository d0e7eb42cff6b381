/* Stand-in for JSR-184 (M3G) javax.microedition.m3g.Image2D: draws nothing; see README. */
package javax.microedition.m3g;

/**
 * Only reached through a {@link Texture2D}, which the stand-in never makes.
 */
public class Image2D {
	public static final int RGBA = 100;

	public int getFormat() {
		return 0;
	}
}
