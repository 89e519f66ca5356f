/*
 * Records an image's format and size; the four-argument form marks it immutable and passes its
 * pixel bytes to X.m_sys, while the three-argument form marks it mutable and stores only the
 * dimensions.
 */
package altaria.microedition.m3g;

import x.X;

public class Image2D extends Object3D {
	static final public int ALPHA = 96;
	static final public int LUMINANCE = 97;
	static final public int LUMINANCE_ALPHA = 98;
	static final public int RGB = 99;
	static final public int RGBA = 100;

	public  int m_width;
	public  int m_height;
	boolean m_isMutable;
	int m_format;
	
	public String m_filename;
	
	void create(int format, int width, int height) {
		m_isMutable = true;
		m_format = format;
		m_width = width;
		m_height = height;
	}
	/// create an immutable image from the given pixel data
	void create(int format, int width, int height, byte[] image) {
		m_isMutable = false;
		m_format = format;
		m_width = width;
		m_height = height;		
		X.m_sys.xImageRgba(this,image,width,height);		
	}
	
	/**
	 * Leaves every field at its default until create is called.
	 */
	Image2D() {
	}
	
	public Image2D(int format, int width, int height) {
		create(format, width, height);
	}
	
	public Image2D(int format, int width, int height, byte[] image)	{		create(format, width, height, image);	}
	
}
