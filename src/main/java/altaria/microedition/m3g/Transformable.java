package altaria.microedition.m3g;

/**
 * Translation T, orientation R (degrees about an axis), scale S and a general matrix M, applied
 * as T R S M.
 */
public class Transformable extends Object3D {
	float m_tx, m_ty, m_tz;
	float m_angle, m_ax, m_ay, m_az;
	float m_sx = 1, m_sy = 1, m_sz = 1;
	/** the general matrix; null stands for identity */
	Transform m_tr;

	public void setTranslation(float x, float y, float z) {
		m_tx = x;
		m_ty = y;
		m_tz = z;
	}

	public void getTranslation(float[] xyz) {
		xyz[0] = m_tx;
		xyz[1] = m_ty;
		xyz[2] = m_tz;
	}

	public void setOrientation(float angle, float ax, float ay, float az) {
		m_angle = angle;
		m_ax = ax;
		m_ay = ay;
		m_az = az;
	}

	public void setScale(float sx, float sy, float sz) {
		m_sx = sx;
		m_sy = sy;
		m_sz = sz;
	}

	/** Copies t; later changes to t do not reach this object. */
	public void setTransform(Transform t) {
		if (t == null)
			m_tr = null;
		else {
			if (m_tr == null)
				m_tr = new Transform();
			m_tr.set(t);
		}
	}

	public void getTransform(Transform t) {
		if (m_tr == null)
			t.setIdentity();
		else
			t.set(m_tr);
	}

	/** t = t * T R S M */
	void compose(Transform t) {
		t.postTranslate(m_tx, m_ty, m_tz);
		t.postRotate(m_angle, m_ax, m_ay, m_az);
		t.postScale(m_sx, m_sy, m_sz);
		if (m_tr != null)
			t.postMultiply(m_tr);
	}
}
