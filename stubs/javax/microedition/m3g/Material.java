/* Stand-in for JSR-184 (M3G) javax.microedition.m3g.Material: draws nothing; see README. */
package javax.microedition.m3g;

/**
 * Lighting is never computed, so the values set here are not kept.
 */
public class Material {

	public void setShininess(float shininess) {
	}

	public void setColor(int target, int argb) {
	}
}
