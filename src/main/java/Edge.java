/**
 * Geometry edge
 */
public class Edge
{
	public MeshAppearance		section;
	
	public float				leftWallX, leftWallY;
	public float				rightWallX, rightWallY;
	public float				leftX;
	public float				leftY;
	public float				rightX;
	public float				rightY;
	public int					leftSurface;
	public int					rightSurface;
	public int					sign;
	
	public float				leftWallNormalX;
	public float				leftWallNormalY;
	public float				rightWallNormalX;
	public float				rightWallNormalY;
	public float				leftNormalX;
	public float				leftNormalY;
	public float				rightNormalX;
	public float				rightNormalY;
	
	public float				dirX;
	public float				dirY;
	
	public float				tiltX;
	public float				tiltY;
	public float				tiltZ;
	public float				tiltW;
	public float				height;
	public float				racingLineX;
	public float				racingLineY;
	public float				targetSpeed;
	public float				heading;
	
	/**
	 * Set only by setParent. interpolate and ratio read its fields, so setParent must run before
	 * either of them is called.
	 */
	private Edge				parent;
	
	/**
	 * Scratch vector that setParent reuses for each of its normals in turn.
	 */
	private float				v[] = new float[3];
	
	/**
	 * racingLineX averages leftX and rightX, and racingLineY averages leftY and rightY.
	 * Example: leftX 2 and rightX 6 give racingLineX 4.
	 */
	public Edge(MeshAppearance section, float leftWallX, float leftWallY, float leftX, float leftY,
					int leftSurface, float rightWallX, float rightWallY,
					float rightX, float rightY, int rightSurface,
					float height, int sign)
	{
		this.section = section;
		this.leftWallX = leftWallX;
		this.leftWallY = leftWallY;
		this.rightWallX = rightWallX;
		this.rightWallY = rightWallY;
		this.leftX = leftX;
		this.leftY = leftY;
		this.rightX = rightX;
		this.rightY = rightY;
		this.leftSurface = leftSurface;
		this.rightSurface = rightSurface;
		this.sign = sign;
		
		racingLineX = (this.leftX + this.rightX) / 2f;
		racingLineY = (this.leftY + this.rightY) / 2f;
		targetSpeed = 0.5f;
		this.height = height;
		
		parent = null;
		
		// dir is the wall segment from left to right, rotated a quarter turn as (dy, -dx) and
		// normalized. Example: leftWall (0,0) and rightWall (4,0) give (0,-4), which normalizes to
		// (0,-1). heading is then derived from the negated dir.
		float[] dir = new float[2];
		dir[0] = this.rightWallY - this.leftWallY;
		dir[1] = -(this.rightWallX - this.leftWallX);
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
		this.parent = parent;
		
		// The left normals rotate the step from the parent's point to this one as (dy, -dx). The
		// right normals use (-dy, dx), so the two sets face opposite sides of the track.
		v[0] = leftWallY - this.parent.leftWallY;
		v[1] = -(leftWallX - this.parent.leftWallX);
		TrigMath.normalize2(v);
		leftWallNormalX = v[0];
		leftWallNormalY = v[1];
		
		v[0] = leftY - this.parent.leftY;
		v[1] = -(leftX - this.parent.leftX);
		TrigMath.normalize2(v);
		leftNormalX = v[0];
		leftNormalY = v[1];
		
		v[0] = -(rightWallY - this.parent.rightWallY);
		v[1] = rightWallX - this.parent.rightWallX;
		TrigMath.normalize2(v);
		rightWallNormalX = v[0];
		rightWallNormalY = v[1];
		
		v[0] = -(rightY - this.parent.rightY);
		v[1] = rightX - this.parent.rightX;
		TrigMath.normalize2(v);
		rightNormalX = v[0];
		rightNormalY = v[1];
		
		// bsx and bsy add the across-track wall vectors of this edge and the parent. lineX and
		// lineY add the along-track steps of the left and right walls.
		float bsx = rightWallX - leftWallX + (this.parent.rightWallX - this.parent.leftWallX);
		float bsy = rightWallY - leftWallY + (this.parent.rightWallY - this.parent.leftWallY);
		
		float lineX = leftWallX - this.parent.leftWallX + (rightWallX - this.parent.rightWallX);
		float lineY = leftWallY - this.parent.leftWallY + (rightWallY - this.parent.rightWallY);
		
		// Surface normal as the cross product of the two spanning vectors
		v[0] = bsy * (height - this.parent.height) - 0.0f * lineY;
		v[1] = 0.0f * lineX - bsx * (height - this.parent.height);
		v[2] = bsx * lineY - bsy * lineX;
		TrigMath.normalize3(v);

		// q rotates the up axis (0,0,1) onto the surface normal. When height equals parent.height,
		// v is (0,0,±1).
		float[] q = new float[4];
		TrigMath.quaternionFromVectors(q, 0, 0, 1, v[0], v[1], v[2]);
		tiltX = q[0];
		tiltY = q[1];
		tiltZ = q[2];
		tiltW = q[3];
	}
	
	/**
	 * Blends linearly from parent.height to height by ratio. Example: parent.height 2, height 6
	 * and ratio 0.25 give 3.
	 */
	public float interpolate(float x, float y)
	{
		float difz = height - parent.height;
		float rat = ratio(x, y);
		return parent.height + rat * difz;
	}
	
	/**
	 * d0 is the offset of the point past the parent's left wall along the reversed parent dir. d1
	 * is its offset from this edge's right wall along dir. The result is d0/(d0+d1); for example
	 * d0 1 and d1 3 give 0.25. If one offset exceeds 50 times the other, the result snaps to 0 or
	 * 1, so d0 1 with d1 60 gives 0. When both are 0, the result is 0.5.
	 */
	public float ratio(float x, float y)
	{
		float scale = 50.0f;
		float px = x - parent.leftWallX;
		float py = y - parent.leftWallY;
		float ox = x - rightWallX;
		float oy = y - rightWallY;
		float d0 = px * (-parent.dirX) + py * (-parent.dirY);
		float d1 = ox * dirX + oy * dirY;
		if (d0 * scale < d1) return 0.0f;
		if (d1 * scale < d0) return 1.0f;
		float t = d0 + d1;
		if (t == 0.0f) return 0.5f;
		return d0 / t;
	}
	
	/**
	 * Compares the two sides of the 2D cross product of the point's offset and the wall segment.
	 * Example: leftWall (0,0) and rightWall (4,0) make this true exactly when y > 0.
	 */
	public boolean isAbove(float x, float y)
	{
		return (y - leftWallY) * (rightWallX - leftWallX) > (x - leftWallX) * (rightWallY - leftWallY);
	}
}
