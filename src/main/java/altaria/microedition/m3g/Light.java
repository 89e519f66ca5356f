/*
 * Keeps a light's attenuation, colour, mode, intensity and spot settings as plain fields, one
 * setter each, with no checks or conversions.
 */
package altaria.microedition.m3g;

/**
 * Holds what a file sets; Graphics3D ignores lights, AppView lights with its own.
 */
public class Light extends Node {
	float m_constant, m_linear, m_quadratic;
	int m_color, m_mode;
	float m_intensity, m_spotAngle, m_spotExponent;

	public void setAttenuation(float constant, float linear, float quadratic) {
		m_constant = constant;
		m_linear = linear;
		m_quadratic = quadratic;
	}

	/**
	 * The colour stays a packed int, unlike Background's, which splits it into float channels.
	 */
	public void setColor(int rgb) {
		m_color = rgb;
	}

	public void setMode(int mode) {
		m_mode = mode;
	}

	public void setIntensity(float intensity) {
		m_intensity = intensity;
	}

	public void setSpotAngle(float angle) {
		m_spotAngle = angle;
	}

	public void setSpotExponent(float exponent) {
		m_spotExponent = exponent;
	}
}
