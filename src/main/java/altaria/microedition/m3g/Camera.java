package altaria.microedition.m3g;

public class Camera extends Node {
	float m_fovy, m_ratio, m_near, m_far;
	/** the projection of a generic camera, or null for a perspective one */
	Transform m_generic;

	public void setGeneric(Transform transform) {
		m_generic = transform;
	}

	public void setPerspective(float fovy, float ratio, float near, float far) {
		m_generic = null;
		m_fovy = fovy;
		m_ratio = ratio;
		m_near = near;
		m_far = far;
	}
}
