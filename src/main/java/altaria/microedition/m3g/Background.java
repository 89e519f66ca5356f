/*
 * Stores what a scene background is given: the clear colour as three float channels, two clear
 * switches, and the image, its modes and its crop as set.
 */
package altaria.microedition.m3g;

/**
 * Only the clear colour is drawn; the image, its mode and crop are kept as set.
 */
public class Background extends Object3D {
	float m_r, m_g, m_b;
	/**
	 * Both clears start on.
	 */
	boolean m_colorClearEnabled = true;
	boolean m_depthClearEnabled = true;
	Image2D m_image;
	int m_modeX, m_modeY;
	int m_cropX, m_cropY, m_cropW, m_cropH;

	public void setColor(int argb) {
		// Each byte is scaled to 0..1 and the alpha byte is dropped: 0xFF8000 gives r = 1, g =
		// 128/255 ≈ 0.502, b = 0.
		m_r = ((argb >> 16) & 0xff) / 255f;
		m_g = ((argb >> 8) & 0xff) / 255f;
		m_b = (argb & 0xff) / 255f;
	}

	public void setColorClearEnable(boolean enable) {
		m_colorClearEnabled = enable;
	}

	public void setDepthClearEnable(boolean enable) {
		m_depthClearEnabled = enable;
	}

	public void setImage(Image2D image) {
		m_image = image;
	}

	public void setImageMode(int modeX, int modeY) {
		m_modeX = modeX;
		m_modeY = modeY;
	}

	public void setCrop(int x, int y, int w, int h) {
		m_cropX = x;
		m_cropY = y;
		m_cropW = w;
		m_cropH = h;
	}
}
