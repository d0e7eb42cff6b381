/* Stand-in for JSR-184 (M3G) javax.microedition.m3g.Loader: draws nothing; see README. */
package javax.microedition.m3g;

import java.io.IOException;

/**
 * Reads no file: every name gives one new, empty {@link World}.
 */
public class Loader {

	/**
	 * Declares IOException like the real loader, so callers stay written for it.
	 */
	public static Object3D[] load(String name) throws IOException {
		return new Object3D[] { new World() };
	}
}
