/*
 * Holds a texture's image with its filter, wrap and blend settings; it defaults to base-level and
 * nearest filtering with repeat on both axes.
 */
package altaria.microedition.m3g;

public class Texture2D extends Transformable {
	public static final int FILTER_BASE_LEVEL = 208;
	public static final int FILTER_LINEAR = 209;
	public static final int FILTER_NEAREST = 210;
	public static final int WRAP_CLAMP = 240;
	public static final int WRAP_REPEAT = 241;

	Image2D m_image;
	int m_levelFilter = FILTER_BASE_LEVEL;
	int m_imageFilter = FILTER_NEAREST;
	int m_wrapS = WRAP_REPEAT;
	int m_wrapT = WRAP_REPEAT;
	/** kept as set; AppView modulates the texture by the vertex colour */
	int m_blending, m_blendColor;

	public Texture2D() {
	}

	/**
	 * Unlike setImage, this leaves m_update unset.
	 */
	public Texture2D(Image2D image) {
		m_image = image;
	}

	public void setImage(Image2D image) {
		m_image = image;
		// Marks the texture so that the renderer uploads the new image again.
		m_update = true;
	}

	/**
	 * Both values are stored unchecked.
	 */
	public void setFiltering(int levelFilter, int imageFilter) {
		m_levelFilter = levelFilter;
		m_imageFilter = imageFilter;
	}

	public void setWrapping(int wrapS, int wrapT) {
		m_wrapS = wrapS;
		m_wrapT = wrapT;
	}

	public void setBlending(int func) {
		m_blending = func;
	}

	public void setBlendColor(int rgb) {
		m_blendColor = rgb;
	}
}
