/**
 * Geometry edge
 */
public class Edge
{
	public MeshAppearance		appearance;
	
	public float				x1, y1;
	public float				x2, y2;
	public float				roadX1;
	public float				roadY1;
	public float				roadX2;
	public float				roadY2;
	public int					surface1;
	public int					surface2;
	public int					sign;
	
	public float				normal1X;
	public float				normal1Y;
	public float				normal2X;
	public float				normal2Y;
	public float				roadNormal1X;
	public float				roadNormal1Y;
	public float				roadNormal2X;
	public float				roadNormal2Y;
	
	public float				dirX;
	public float				dirY;
	
	public float				tiltX;
	public float				tiltY;
	public float				tiltZ;
	public float				tiltW;
	public float				height;
	public float				racingLineX;
	public float				racingLineY;
	public float				speed;
	public float				heading;
	
	private Edge				parent;
	
	private float				v[] = new float[3];
	
	/**
	 * racingLineX averages roadX1 and roadX2, and racingLineY averages roadY1 and roadY2.
	 * Example: roadX1 2 and roadX2 6 give racingLineX 4.
	 */
	public Edge(MeshAppearance appearance, float x1, float y1, float roadX1, float roadY1,
					int surface1, float x2, float y2,
					float roadX2, float roadY2, int surface2,
					float height, int sign)
	{
		this.appearance = appearance;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.roadX1 = roadX1;
		this.roadY1 = roadY1;
		this.roadX2 = roadX2;
		this.roadY2 = roadY2;
		this.surface1 = surface1;
		this.surface2 = surface2;
		this.sign = sign;
		
		racingLineX = (this.roadX1 + this.roadX2) / 2f;
		racingLineY = (this.roadY1 + this.roadY2) / 2f;
		speed = 0.5f;
		this.height = height;
		
		parent = null;
		
		float[] dir = new float[2];
		// dir is the segment rotated a quarter turn and normalized. Example: (0,0) to (1,0) gives
		// (0,-1).
		dir[0] = this.y2 - this.y1;
		dir[1] = -(this.x2 - this.x1);
		TrigMath.normalize2(dir);
		dirX = dir[0];
		dirY = dir[1];
		heading = TrigMath.atan2(-dirX, -dirY);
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
		normal1X = v[0];
		normal1Y = v[1];
		
		v[0] = roadY1 - this.parent.roadY1;
		v[1] = -(roadX1 - this.parent.roadX1);
		TrigMath.normalize2(v);
		roadNormal1X = v[0];
		roadNormal1Y = v[1];
		
		v[0] = -(y2 - this.parent.y2);
		v[1] = x2 - this.parent.x2;
		TrigMath.normalize2(v);
		normal2X = v[0];
		normal2Y = v[1];
		
		v[0] = -(roadY2 - this.parent.roadY2);
		v[1] = roadX2 - this.parent.roadX2;
		TrigMath.normalize2(v);
		roadNormal2X = v[0];
		roadNormal2Y = v[1];
		
		float bsx = x2 - x1 + (this.parent.x2 - this.parent.x1);
		float bsy = y2 - y1 + (this.parent.y2 - this.parent.y1);
		
		float lineX = x1 - this.parent.x1 + (x2 - this.parent.x2);
		float lineY = y1 - this.parent.y1 + (y2 - this.parent.y2);
		
		// Surface normal as the cross product of the two spanning vectors
		v[0] = bsy * (height - this.parent.height) - 0.0f * lineY;
		v[1] = 0.0f * lineX - bsx * (height - this.parent.height);
		v[2] = bsx * lineY - bsy * lineX;
		TrigMath.normalize3(v);

		float[] q = new float[4];
		TrigMath.quaternionFromVectors(q, 0, 0, 1, v[0], v[1], v[2]);
		tiltX = q[0];
		tiltY = q[1];
		tiltZ = q[2];
		tiltW = q[3];
	}
	
	public float interpolate(float x, float y)
	{
		float difz = height - parent.height;
		float rat = ratio(x, y);
		return parent.height + rat * difz;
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
