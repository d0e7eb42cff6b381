/**
 * Geometry edge
 */
public class Edge
{
	public MeshAppearance		appearance;
	
	public float				x1, y1;
	public float				x2, y2;
	public float				topY;
	public float				bottomY;
	public float				topRightY;
	public float				bottomRightY;
	public int					index;
	public int					group;
	public int					flags;
	
	public float				normalX;
	public float				normalY;
	public float				deltaX;
	public float				deltaY;
	public float				slopeX;
	public float				slopeY;
	public float				edgeX;
	public float				edgeY;
	
	public float				dirX;
	public float				dirY;
	
	public float				planeA;
	public float				planeB;
	public float				planeC;
	public float				planeD;
	public float				depth;
	public float				midX;
	public float				midY;
	public float				weight;
	public float				length;
	
	private Edge				parent;
	
	private float				v[] = new float[3];
	
	/**
	 * midX averages topY and topRightY, and midY averages bottomY and bottomRightY. Example: topY
	 * 2 and topRightY 6 give midX 4.
	 */
	public Edge(MeshAppearance appearance, float x1, float y1, float topY, float bottomY,
					int index, float x2, float y2,
					float topRightY, float bottomRightY, int group,
					float depth, int flags)
	{
		this.appearance = appearance;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.topY = topY;
		this.bottomY = bottomY;
		this.topRightY = topRightY;
		this.bottomRightY = bottomRightY;
		this.index = index;
		this.group = group;
		this.flags = flags;
		
		midX = (this.topY + this.topRightY) / 2f;
		midY = (this.bottomY + this.bottomRightY) / 2f;
		weight = 0.5f;
		this.depth = depth;
		
		parent = null;
		
		float[] dir = new float[2];
		// dir is the segment rotated a quarter turn and normalized. Example: (0,0) to (1,0) gives
		// (0,-1).
		dir[0] = this.y2 - this.y1;
		dir[1] = -(this.x2 - this.x1);
		TrigMath.normalize2(dir);
		dirX = dir[0];
		dirY = dir[1];
		length = TrigMath.atan2(-dirX, -dirY);
	}
	
	/**
	 * Sets the parent edge
	 * @param parent The parent edge of this edge
	 */
	public void setParent(Edge parent)
	{
		// Must be called before interpolate or ratio, which read the parent's fields and throw
		// NullPointerException while it is null.
		this.parent = parent;
		
		v[0] = y1 - this.parent.y1;
		v[1] = -(x1 - this.parent.x1);
		TrigMath.normalize2(v);
		normalX = v[0];
		normalY = v[1];
		
		v[0] = bottomY - this.parent.bottomY;
		v[1] = -(topY - this.parent.topY);
		TrigMath.normalize2(v);
		slopeX = v[0];
		slopeY = v[1];
		
		v[0] = -(y2 - this.parent.y2);
		v[1] = x2 - this.parent.x2;
		TrigMath.normalize2(v);
		deltaX = v[0];
		deltaY = v[1];
		
		v[0] = -(bottomRightY - this.parent.bottomRightY);
		v[1] = topRightY - this.parent.topRightY;
		TrigMath.normalize2(v);
		edgeX = v[0];
		edgeY = v[1];
		
		float bsx = x2 - x1 + (this.parent.x2 - this.parent.x1);
		float bsy = y2 - y1 + (this.parent.y2 - this.parent.y1);
		
		float lineX = x1 - this.parent.x1 + (x2 - this.parent.x2);
		float lineY = y1 - this.parent.y1 + (y2 - this.parent.y2);
		
		// Surface normal as the cross product of the two spanning vectors
		v[0] = bsy * (depth - this.parent.depth) - 0.0f * lineY;
		v[1] = 0.0f * lineX - bsx * (depth - this.parent.depth);
		v[2] = bsx * lineY - bsy * lineX;
		TrigMath.normalize3(v);

		float[] q = new float[4];
		TrigMath.quaternionFromVectors(q, 0, 0, 1, v[0], v[1], v[2]);
		planeA = q[0];
		planeB = q[1];
		planeC = q[2];
		planeD = q[3];
	}
	
	public float interpolate(float x, float y)
	{
		float difz = depth - parent.depth;
		float rat = ratio(x, y);
		return parent.depth + rat * difz;
	}
	
	/**
	 * d0 and d1 are distances along the parent's and this edge's directions. If one is over 50
	 * times the other, the result clamps to 0 or 1. Example: d0 = 1, d1 = 3 gives 0.25, and both 0
	 * gives 0.5.
	 */
	public float ratio(float x, float y)
	{
		float scale = 50.0f;
		float px = x - parent.x1;
		float py = y - parent.y1;
		float ox = x - x2;
		float oy = y - y2;
		float d0 = px * (-parent.dirX) + py * (-parent.dirY);
		float d1 = ox * dirX + oy * dirY;
		if (d0 * scale < d1) return 0.0f;
		if (d1 * scale < d0) return 1.0f;
		float t = d0 + d1;
		if (t == 0.0f) return 0.5f;
		return d0 / t;
	}
	
	/**
	 * Sign of the 2D cross product of the edge with the point. Points exactly on the line return
	 * false.
	 */
	public boolean isAbove(float x, float y)
	{
		return (y - y1) * (x2 - x1) > (x - x1) * (y2 - y1);
	}
}
