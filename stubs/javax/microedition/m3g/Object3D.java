/* Stand-in for JSR-184 (M3G) javax.microedition.m3g.Object3D: draws nothing; see README. */
package javax.microedition.m3g;

/**
 * Base of the scene objects handed out by {@link Loader} and {@link World#find(int)}.
 */
public abstract class Object3D {

	/**
	 * The stand-in places every object at the origin of every other one, so the transform
	 * becomes identity.
	 */
	public boolean getTransformTo(Object3D target, Transform transform) {
		transform.setIdentity();
		return true;
	}
}
