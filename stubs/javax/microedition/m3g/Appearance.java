/* Stand-in for JSR-184 (M3G) javax.microedition.m3g.Appearance: draws nothing; see README. */
package javax.microedition.m3g;

/**
 * Holds what the game sets and reads back. A blank appearance starts with a blank
 * {@link Material}, no compositing mode, no polygon mode and no texture.
 */
public class Appearance {
	private Material material = new Material();
	private CompositingMode compositingMode = null;
	private PolygonMode polygonMode = null;

	public Material getMaterial() {
		return material;
	}

	public void setMaterial(Material material) {
		this.material = material;
	}

	public CompositingMode getCompositingMode() {
		return compositingMode;
	}

	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}

	public PolygonMode getPolygonMode() {
		return polygonMode;
	}

	public void setPolygonMode(PolygonMode polygonMode) {
		this.polygonMode = polygonMode;
	}

	/**
	 * Nothing in the game sets a texture, so every unit is empty.
	 */
	public Texture2D getTexture(int index) {
		return null;
	}
}
