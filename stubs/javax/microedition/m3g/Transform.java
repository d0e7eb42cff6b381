/* Stand-in for JSR-184 (M3G) javax.microedition.m3g.Transform: draws nothing; see README. */
package javax.microedition.m3g;

/**
 * A 4x4 float matrix, row-major. Each post* call multiplies the new transform on the right.
 */
public class Transform {
	private float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++)
			m[i] = (i % 5 == 0) ? 1.0F : 0.0F;
	}

	public void set(Transform transform) {
		System.arraycopy(transform.m, 0, m, 0, 16);
	}

	public void postTranslate(float tx, float ty, float tz) {
		for (int row = 0; row < 4; row++) {
			int r = row * 4;
			m[r + 3] += m[r] * tx + m[r + 1] * ty + m[r + 2] * tz;
		}
	}

	/**
	 * Rotates by angle degrees about the axis (ax, ay, az). A zero axis rotates nothing.
	 */
	public void postRotate(float angle, float ax, float ay, float az) {
		float length = (float)Math.sqrt(ax * ax + ay * ay + az * az);
		if (length == 0.0F)
			return;
		float x = ax / length;
		float y = ay / length;
		float z = az / length;
		double radians = Math.toRadians(angle);
		float c = (float)Math.cos(radians);
		float s = (float)Math.sin(radians);
		float t = 1.0F - c;
		postRotate3(t * x * x + c,     t * x * y - s * z, t * x * z + s * y,
					t * x * y + s * z, t * y * y + c,     t * y * z - s * x,
					t * x * z - s * y, t * y * z + s * x, t * z * z + c);
	}

	/**
	 * Rotates by the quaternion (qx, qy, qz, qw), normalized first. A zero quaternion rotates
	 * nothing.
	 */
	public void postRotateQuat(float qx, float qy, float qz, float qw) {
		float length = (float)Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
		if (length == 0.0F)
			return;
		float x = qx / length;
		float y = qy / length;
		float z = qz / length;
		float w = qw / length;
		postRotate3(1.0F - 2.0F * (y * y + z * z), 2.0F * (x * y - z * w),        2.0F * (x * z + y * w),
					2.0F * (x * y + z * w),        1.0F - 2.0F * (x * x + z * z), 2.0F * (y * z - x * w),
					2.0F * (x * z - y * w),        2.0F * (y * z + x * w),        1.0F - 2.0F * (x * x + y * y));
	}

	/**
	 * Multiplies on the right by the rotation whose upper 3x3 is given row by row. A rotation
	 * leaves the fourth column and row alone, so only the first three columns change.
	 */
	private void postRotate3(float r00, float r01, float r02,
							 float r10, float r11, float r12,
							 float r20, float r21, float r22) {
		for (int row = 0; row < 4; row++) {
			int r = row * 4;
			float m0 = m[r];
			float m1 = m[r + 1];
			float m2 = m[r + 2];
			m[r]     = m0 * r00 + m1 * r10 + m2 * r20;
			m[r + 1] = m0 * r01 + m1 * r11 + m2 * r21;
			m[r + 2] = m0 * r02 + m1 * r12 + m2 * r22;
		}
	}
}
