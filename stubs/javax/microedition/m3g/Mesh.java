/* Stand-in for JSR-184 (M3G) javax.microedition.m3g.Mesh: draws nothing; see README. */
package javax.microedition.m3g;

/**
 * A blank mesh: no geometry and one submesh with a blank {@link Appearance}.
 */
public class Mesh extends Object3D {
	private Appearance[] appearances = { new Appearance() };

	public int getSubmeshCount() {
		return appearances.length;
	}

	public Appearance getAppearance(int index) {
		return appearances[index];
	}
}
