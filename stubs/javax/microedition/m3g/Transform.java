/* Stand-in for JSR-184 (M3G) javax.microedition.m3g.Transform: draws nothing; see README. */
package javax.microedition.m3g;

/**
 * A transform that nothing reads, since the stand-in renderer draws nothing: every call is kept
 * for its callers and changes nothing.
 */
public class Transform {

	public void setIdentity() {
	}

	public void set(Transform transform) {
	}

	public void postTranslate(float tx, float ty, float tz) {
	}

	public void postRotate(float angle, float ax, float ay, float az) {
	}

	public void postRotateQuat(float qx, float qy, float qz, float qw) {
	}
}
