package altaria.microedition.m3g;

public class Camera extends Node {
	float m_fovy, m_ratio, m_near, m_far;

	public void setPerspective(float fovy, float ratio, float near, float far) {
		m_fovy = fovy;
		m_ratio = ratio;
		m_near = near;
		m_far = far;
	}
}
