package altaria.microedition.m3g;

/**
 * A 4x4 matrix kept row by row in m, the order set and get take. Points are column vectors, so
 * post operations apply before this matrix.
 */
public class Transform {
	public float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	public void set(float[] matrix) {
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	void set(Transform t) {
		set(t.m);
	}

	public void get(float[] matrix) {
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++)
			m[i] = (i % 5) == 0 ? 1f : 0f;
	}

	/** this = this * t */
	void postMultiply(Transform t) {
		float[] a = m, b = t.m, r = new float[16];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				r[i * 4 + j] = a[i * 4] * b[j] + a[i * 4 + 1] * b[4 + j] + a[i * 4 + 2] * b[8 + j] + a[i * 4 + 3] * b[12 + j];
		System.arraycopy(r, 0, m, 0, 16);
	}

	public void postTranslate(float x, float y, float z) {
		for (int i = 0; i < 16; i += 4)
			m[i + 3] += m[i] * x + m[i + 1] * y + m[i + 2] * z;
	}

	public void postScale(float x, float y, float z) {
		for (int i = 0; i < 16; i += 4) {
			m[i] *= x;
			m[i + 1] *= y;
			m[i + 2] *= z;
		}
	}

	/** Rotates by angle degrees about the axis (x, y, z); a zero angle or axis changes nothing. */
	public void postRotate(float angle, float x, float y, float z) {
		float len = (float) Math.sqrt(x * x + y * y + z * z);
		if (angle == 0 || len == 0)
			return;
		x /= len;
		y /= len;
		z /= len;
		double a = Math.toRadians(angle);
		float c = (float) Math.cos(a), s = (float) Math.sin(a), t = 1 - c;
		Transform r = new Transform();
		r.set(new float[] {
			t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
			t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
			t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
			0, 0, 0, 1 });
		postMultiply(r);
	}

	/** General inverse by cofactors; a singular matrix is left unchanged. */
	public void invert() {
		float[] a = m, inv = new float[16];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				inv[j * 4 + i] = ((i + j) & 1) == 0 ? minor(a, i, j) : -minor(a, i, j);
		float det = a[0] * inv[0] + a[1] * inv[4] + a[2] * inv[8] + a[3] * inv[12];
		if (det == 0)
			return;
		for (int i = 0; i < 16; i++)
			m[i] = inv[i] / det;
	}

	// determinant of the 3x3 left after removing row r and column c
	private static float minor(float[] a, int r, int c) {
		float[] b = new float[9];
		int k = 0;
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				if (i != r && j != c)
					b[k++] = a[i * 4 + j];
		return b[0] * (b[4] * b[8] - b[5] * b[7]) - b[1] * (b[3] * b[8] - b[5] * b[6]) + b[2] * (b[3] * b[7] - b[4] * b[6]);
	}

	/** Inverse of a rotation plus translation: the rotation transposed, the translation undone. */
	public void invertFast() {
		float[] a = m;
		float tx = a[3], ty = a[7], tz = a[11];
		float t;
		t = a[1]; a[1] = a[4]; a[4] = t;
		t = a[2]; a[2] = a[8]; a[8] = t;
		t = a[6]; a[6] = a[9]; a[9] = t;
		a[3] = -(a[0] * tx + a[1] * ty + a[2] * tz);
		a[7] = -(a[4] * tx + a[5] * ty + a[6] * tz);
		a[11] = -(a[8] * tx + a[9] * ty + a[10] * tz);
	}

	public void transpose() {
		float[] a = m;
		for (int i = 0; i < 4; i++)
			for (int j = i + 1; j < 4; j++) {
				float t = a[i * 4 + j];
				a[i * 4 + j] = a[j * 4 + i];
				a[j * 4 + i] = t;
			}
	}

	/** Multiplies the 4-vector v (x, y, z, w) by this matrix, in place. */
	public void transform(float[] v) {
		float x = v[0], y = v[1], z = v[2], w = v[3];
		for (int i = 0; i < 4; i++)
			v[i] = m[i * 4] * x + m[i * 4 + 1] * y + m[i * 4 + 2] * z + m[i * 4 + 3] * w;
	}
}
