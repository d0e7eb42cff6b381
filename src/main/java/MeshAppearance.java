/*
 * Holds a set of M3G meshes with their transforms and, when constructed, rewrites every submesh
 * appearance for unlit textured drawing. Each appearance loses its material, gets REPLACE texture
 * blending, back-face culling and a depth offset, and gets alpha or opaque blending depending on
 * its first texture's image format. Appearances with no compositing or polygon mode receive the
 * static mode objects, which every instance shares.
 */
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

/**
 * 
 * M3G mesh + transform + appearance.
 *
 */
public class MeshAppearance
{
/**
 * M3G style Transform
 */
public Transform transforms[];

/**
 * M3G mesh set
 */
public Mesh meshes[];

/**
 * Default compositing mode
 */
private static CompositingMode defaultCompositingMode = new CompositingMode();

/**
 * Translucent compositing mode
 */
private static CompositingMode translucentCompositingMode = new CompositingMode();

/**
 * Polygon mode
 */
private static PolygonMode polygonMode = new PolygonMode();


/**
 * Constructor
 * 
 * @param meshes M3G mesh set
 * @param transforms M3G mesh transform set
 */
public MeshAppearance(Mesh[] meshes, Transform[] transforms)
{
	this.meshes = meshes;
	this.transforms = transforms;	
	// The meshes passed in are changed in place, so the caller's Mesh objects and their
	// appearances keep these settings afterwards.
	applyAppearance();
}
	

/**
 * Apply mesh appearance (commpositing modes, polygon mode, etc.
 */
private void applyAppearance()
{
	for (int i = meshes.length - 1; i >= 0; i--)
	{
		defaultCompositingMode.setDepthOffset(1.0f, 0.0f);
		defaultCompositingMode.setBlending(CompositingMode.REPLACE);
		translucentCompositingMode.setDepthOffset(1.0f, 0.0f);
		translucentCompositingMode.setBlending(CompositingMode.ALPHA);
		polygonMode.setCulling(PolygonMode.CULL_BACK);
				
		for (int j = 0; j < meshes[i].getSubmeshCount(); j++)
		{
			meshes[i].getAppearance(j).setMaterial(null);

			boolean transparency = false;

			Texture2D texture = meshes[i].getAppearance(j).getTexture(0);
			
			if (texture != null)
			{
				texture.setBlending(Texture2D.FUNC_REPLACE);
							
				// Only an RGBA image marks the submesh translucent; any other format, or no
				// texture in unit 0, keeps REPLACE blending.
				if (texture.getImage().getFormat() == Image2D.RGBA)
					transparency = true;
			}

			// An existing mode is edited in place rather than replaced, so any other appearance
			// holding that same object gets the same change.
			if (meshes[i].getAppearance(j).getCompositingMode() ==	null)
			{
				meshes[i].getAppearance(j).setCompositingMode((transparency) ?
											translucentCompositingMode :
												defaultCompositingMode);
			}
			else
			{
				meshes[i].getAppearance(j).getCompositingMode().setDepthOffset(1.0f, 0.0f);
				meshes[i].getAppearance(j).getCompositingMode().setBlending((transparency) ?
						CompositingMode.ALPHA : CompositingMode.REPLACE);
			}
							
			if (meshes[i].getAppearance(j).getPolygonMode() ==	null)
				meshes[i].getAppearance(j).setPolygonMode(polygonMode);
			else
				meshes[i].getAppearance(j).getPolygonMode().setCulling(PolygonMode.CULL_BACK);
		}				
	}

	return;
}


}
