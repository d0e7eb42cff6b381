/* Stand-in for JSR-184 (M3G) javax.microedition.m3g.Camera: draws nothing; see README. */
package javax.microedition.m3g;

/**
 * Nothing is projected, so the projection set here is not kept.
 */
public class Camera {

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
	}
}
