/*
 * Holds a rotation as m_w plus the x, y and z inherited from Xvector. Provides Hamilton products,
 * normalization, rotation of vectors by q·v·q*, and conversion to and from heading, bank and
 * pitch. Results are written into this or into a destination vector. Inputs are copied into locals
 * before any write, so multiply(q1,q2), rotate and addMul can take this, or d equal to v, as
 * arguments.
 */
package x;

/** Quaternion */
public class Xquaternion extends Xvector
{
	/**
	 * Because w starts at 1, a quaternion whose vector part is zero is the identity rotation.
	 */
	public float m_w = 1;

	/** sets rotation from heading, bank and pitch */
	public final void fromEuler(float h, float b, float p)
	{
		// The components are built from half angles; all-zero angles give (1,0,0,0).
		h *= 0.5f;
		b *= 0.5f;
		p *= 0.5f;
		float ch = xCos(h);
		float sh = xSin(h);
		float cp = xCos(p);
		float sp = xSin(p);
		float cb = xCos(b);
		float sb = xSin(b);
		float cbch = cb * ch;
		float sbsh = sb * sh;
		// Taken alone, heading rotates about z, bank about y and pitch about x.
		m_w = cbch * cp - sbsh * sp;
		m_x = cbch * sp + sbsh * cp;
		m_y = sb * ch * cp + cb * sh * sp;
		m_z = cb * sh * cp - sb * ch * sp;
	}

	/** To set combined rotation: q1*q2 (same as apply q2 then q1) */
	public void multiply(Xquaternion q1, Xquaternion q2)
	{
		// All eight inputs are read before any field is written, so this may be q1 or q2.
		float a, b, c, d;
		a = q1.m_w;
		b = q1.m_x;
		c = q1.m_y;
		d = q1.m_z;
		float p, q, r, s;
		p = q2.m_w;
		q = q2.m_x;
		r = q2.m_y;
		s = q2.m_z;
		m_w = a * p - b * q - c * r - d * s;
		m_x = a * q + b * p + c * s - d * r;
		m_y = a * r + c * p + d * q - b * s;
		m_z = a * s + d * p + b * r - c * q;
	}

	/** sets this to q * v, with v as a pure quaternion */
	public void multiply(Xquaternion q, Xvector v)
	{
		// The parts of q are copied first, so q may be this.
		float a = q.m_w;
		float b = q.m_x;
		float c = q.m_y;
		float d = q.m_z;
		m_w = -(v.m_x * b + v.m_y * c + v.m_z * d);
		m_x = v.m_x * a + v.m_z * c - v.m_y * d;
		m_y = v.m_y * a + v.m_x * d - v.m_z * b;
		m_z = v.m_z * a + v.m_y * b - v.m_x * c;
	}

	/** Normalize rotation */
	@Override
	public void normalize()
	{
		normalize(m_w, m_x, m_y, m_z);
	}

	/** Normalize rotation */
	public void normalize(float w, float x, float y, float z)
	{
		// A length of exactly 1 skips the divide. A near-zero length is clamped to 0.00001, so a
		// zero quaternion stays zero rather than dividing by zero; for example, (2,0,0,0) becomes
		// (1,0,0,0).
		float length = (float) Math.sqrt(w * w + x * x + y * y + z * z);
		if (length != 1)
		{
			if (length < 0.00001f) length = 0.00001f;
			m_w = w / length;
			m_x = x / length;
			m_y = y / length;
			m_z = z / length;
		}
	}

	/** d = v rotated by this */
	public void rotate(Xvector d, Xvector v)
	{
		rotate(d, m_w, m_x, m_y, m_z, v);
	}

	/** d = v rotated by the inverse of this */
	public void rotateInv(Xvector d, Xvector v)
	{
		// For a unit rotation the conjugate is its inverse.
		rotate(d, m_w, -m_x, -m_y, -m_z, v);
	}

	/** Rotate given vector v (for direction or distance) */
	public static void rotate(Xvector d, float Rw, float Rx, float Ry, float Rz, Xvector v)
	{
		// First V = R·(0,v) is formed, then the vector part of V·conj(R) is written to d. V is
		// complete before d changes, so d may be v. A non-unit R scales the result by its squared
		// length.
		final float Vw = -(v.m_x * Rx + v.m_y * Ry + v.m_z * Rz);
		final float Vx = v.m_x * Rw + v.m_z * Ry - v.m_y * Rz;
		final float Vy = v.m_y * Rw + v.m_x * Rz - v.m_z * Rx;
		final float Vz = v.m_z * Rw + v.m_y * Rx - v.m_x * Ry;
		// conjugate of the rotation
		Rx = -Rx;
		Ry = -Ry;
		Rz = -Rz;
		d.m_x = Vw * Rx + Vx * Rw + Vy * Rz - Vz * Ry;
		d.m_y = Vw * Ry + Vy * Rw + Vz * Rx - Vx * Rz;
		d.m_z = Vw * Rz + Vz * Rw + Vx * Ry - Vy * Rx;
	}

	public void set(float w, float x, float y, float z)
	{
		m_w = w;
		m_x = x;
		m_y = y;
		m_z = z;
	}

	/** converts to Euler angles in u */
	public void toEuler(Xvector u)
	{
		float qWW = m_w * m_w;
		float qXX = m_x * m_x;
		float qYY = m_y * m_y;
		float qZZ = m_z * m_z;
		float r11 = qWW + qXX - qYY - qZZ;
		float r21 = 2 * (m_x * m_y + m_w * m_z);
		float r31 = 2 * (m_x * m_z - m_w * m_y);
		float r32 = 2 * (m_y * m_z + m_w * m_x);
		float r33 = qWW - qXX - qYY + qZZ;
		float r31abs = r31;
		if (r31abs < 0) r31abs = -r31abs;
		// When |r31| is near 1, the x and z angles cannot be told apart, so x is set to 0 and z
		// takes the whole turn; y becomes (π/2)·R2D with the sign of -r31, for example positive
		// when r31 is -1.
		if (r31abs > 0.999999f)
		{
			final float r12 = 2 * (m_x * m_y - m_w * m_z);
			final float r13 = 2 * (m_x * m_z + m_w * m_y);
			u.m_x = 0;
			u.m_y = (-1.57079632679489661923f * r31 / r31abs * R2D);
			u.m_z = xAtan2(-r12, -r31 * r13);
		} else
		{
			// In the usual case, x comes from r32 and r33, y from asin(-r31), and z from r21 and
			// r11.
			u.m_x = xAtan2(r32, r33);
			u.m_y = xAsin(-r31);
			u.m_z = xAtan2(r21, r11);
		}
	}

	/** math (without instantiating temporary object) */
	@Override
	public void addMul(Xvector v, float m)
	{
		// Computes this·(0,v) into locals and then adds m times that product; the sum drifts from
		// unit length, so calling normalize afterwards keeps it a rotation.
		float w = -(m_x * v.m_x + m_y * v.m_y + m_z * v.m_z);
		float x = m_w * v.m_x + m_y * v.m_z - m_z * v.m_y;
		float y = m_w * v.m_y + m_z * v.m_x - m_x * v.m_z;
		float z = m_w * v.m_z + m_x * v.m_y - m_y * v.m_x;
		m_w += w * m;
		m_x += x * m;
		m_y += y * m;
		m_z += z * m;
	}
}
