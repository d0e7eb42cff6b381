/* Stand-in for JSR-184 (M3G) javax.microedition.m3g.Graphics3D: draws nothing; see README. */
package javax.microedition.m3g;

/**
 * The renderer: one instance, and every call leaves the target as it was.
 */
public class Graphics3D {
	private static final Graphics3D instance = new Graphics3D();

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		return instance;
	}

	public void bindTarget(Object target, boolean depthBuffer, int hints) {
	}

	public void releaseTarget() {
	}

	public void clear(Background background) {
	}

	public void resetLights() {
	}

	public void addLight(Light light, Transform transform) {
	}

	public void setCamera(Camera camera, Transform transform) {
	}

	public void render(Mesh mesh, Transform transform) {
	}
}
