/* Stand-in for JSR-184 (M3G) javax.microedition.m3g.World: draws nothing; see README. */
package javax.microedition.m3g;

import java.util.Hashtable;

/**
 * A scene with no content read from any file: every id names a blank {@link Mesh}.
 */
public class World extends Object3D {
	private Hashtable meshes = new Hashtable();

	/**
	 * Returns the blank Mesh kept for this id, making it on the first call.
	 */
	public Object3D find(int userID) {
		Integer key = Integer.valueOf(userID);
		Mesh mesh = (Mesh)meshes.get(key);
		if (mesh == null) {
			mesh = new Mesh();
			meshes.put(key, mesh);
		}
		return mesh;
	}
}
