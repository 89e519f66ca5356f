/*
 * Holds a material's ambient, diffuse, specular and emissive colours as RGBA floats in 0..1, plus
 * a shininess, starting from fixed defaults and updated from packed ARGB ints.
 */
package altaria.microedition.m3g;

public class Material extends Object3D {
	float[] m_ambient = new float[4];
	float[] m_diffuse;
	float[] m_specular;
	float[] m_emissive;
	float m_shininess;

	public static final int AMBIENT = 0x0400;
	public static final int DIFFUSE = 0x0800;
	public static final int EMISSIVE = 0x1000;
	public static final int SPECULAR = 0x2000;

	private static void color(int i, float[] f) {
		// Unpacks ARGB into RGBA order, so 0xff333333 gives 0.2, 0.2, 0.2, 1.0.
		f[0] = ((i >> 16) & 0xff) / 255.0f;
		f[1] = ((i >> 8) & 0xff) / 255.0f;
		f[2] = (i & 0xff) / 255.0f;
		f[3] = ((i >> 24) & 0xff) / 255.0f;
	}

	public Material() {
		color(0xff333333, m_ambient);

		m_diffuse = new float[4];
		color(0xffcccccc, m_diffuse);

		m_specular = new float[4];
		color(0xff000000, m_specular);

		m_emissive = new float[4];
		color(0xff000000, m_emissive);
	}

	public void setColor(int which, int rgb) {
		// which is a bit mask, so AMBIENT | DIFFUSE sets both colours from one value.
		if ((which & AMBIENT) != 0)
			color(rgb, m_ambient);
		if ((which & DIFFUSE) != 0)
			color(rgb, m_diffuse);
		if ((which & SPECULAR) != 0)
			color(rgb, m_specular);
		if ((which & EMISSIVE) != 0)
			color(rgb, m_emissive);
	}

	public void setShininess(float shininess) {
		m_shininess = shininess;
	}
}
