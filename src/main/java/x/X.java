/*
 * Holds the engine's shared static state and helpers: feature flags, 16.16 fixed-point arithmetic,
 * trigonometry in degrees, an additive random generator, image and texture loading, stream
 * reading, trace output and two visibility tests. Xapp fills in the camera fields (m_camm,
 * m_camPos, m_camSin, m_camCos, m_ctanh, m_czmin, m_czmax) and the timing fields xTms and xTsec,
 * and xVisible and xVisible2d read them here. xRanInit must run before xRan or xRanRange, because
 * it allocates the generator state. m_sys must be set before xResOpen is called.
 */
package x;

import java.io.InputStream;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Image2D;
import altaria.microedition.m3g.Loader;
import altaria.microedition.m3g.Texture2D;
import altaria.microedition.m3g.World;

public class X {
	public static final int SND_ENGINE = 1;
	public static final int SND_SHOT = 2;
	public static final int SND_SHOT_E = 3;
	public static final int SND_TURRET = 4;
	//
	public static final boolean DEBUG = false;
	public static final boolean TRACE = false;
	public static final boolean FOGON = false;

	public static final boolean XADS = true;
	public static final boolean XANDROID = true;
	public static final boolean XFLOAT = false;
	public static final boolean XBIG = false;

	public static final boolean XFAST = !XFLOAT;
	public static final boolean XJGL = false;
	public static final boolean XMAC = false;
	public static final boolean XMIDP = false;
	public static final boolean XBB = false;
	public static final boolean XIPHONE = false;
	public static final boolean XIPAD = false;
	public static final boolean XNOOK = false;
	public static final boolean XPLAYBOOK = false;
	public static final boolean XWIN8 = false;
	public static final boolean XWP8 = false;
	public static final boolean XSCREENSHOT = false;

	public static final boolean XLITE = XANDROID;
	public static final boolean XTRIAL = false;
	public static final boolean XLERP = true;
	public static final boolean XLIGHTING = true;

	// conversion
	public static final double PI = 3.1415926535897932384626433832795;
	/**
	 * R2D is degrees per radian. I2F converts a 16.16 fixed value to float, so 98304 * I2F gives
	 * 1.5.
	 */
	public static final float R2D = (float) (180 / PI);
	public static final float I2F = 1f / (1 << 16);

	public static final float EPSILON = 1e-8f;
	public static final int FBITS = 16;
	public static final int I = (1 << FBITS);
	public static final int HBITS = FBITS / 2;
	// sine table
	static final int SINBITS = 24;
	static final int SIN360 = 1 << SINBITS;
	static final int SIN90 = SIN360 / 4;
	static final boolean SINFLOAT = true;
	static final int SINN = 1026;
	static final int SINSHIFT = 12;
	static int[] m_sin;
	// app screen
	public static Xsys m_sys;
	public static int xScreenWidth, xScreenHeight;
	public static int xScreenX, xScreenY, xScreenW, xScreenH;
	public static boolean xTouch;
	/**
	 * xTms is the last frame's duration in milliseconds and xTsec is the same in seconds, capped
	 * at 0.125; Xapp.xWait sets both.
	 */
	public static int xTms;
	public static float xTsec;
	// 3D
	public static World xWorld;
	/**
	 * After Xapp.xCameraLookAt, m_camm holds the inverse of the camera transform, so it maps world
	 * points into camera space.
	 */
	public static Xmatrix m_camm;
	public static Group xTrans;
	/**
	 * The heading is in degrees within [-180, 180], and Xapp.xCameraHeadingSet caches its cosine
	 * and sine for xVisible2d.
	 */
	public static float m_camHeading, m_camCos, m_camSin;
	public static Xvector m_camPos;
	/**
	 * Xapp.xRender computes these: m_cfovh is the horizontal field of view in degrees, m_ctanh is
	 * the tangent of half of it, and m_czmin and m_czmax are the depth range.
	 */
	public static float m_cfovh, m_ctanh, m_czmin, m_czmax;

	static long m_tsound;
	// track status
	public static int m_enemies;
	public static int m_difficulty, m_egen;
	public static boolean m_gtv, m_atv;
	public static boolean xSoundOff, xMusicOff;
	//
	static int m_rank, m_ranj;

	public static final int FOGFAR = 128;
	public static final int FOGNEAR = 120;
	public static final int FOGCOLOR = 0xFFFFFFFF;
	public static final int IWHITE = 93;
	//
	public static final int ILEFT = 94;
	public static final int IRIGHT = 95;
	public static final int IUP = 96;
	public static final int IDOWN = 97;
	public static final int IFIRE = 98;
	public static final int IPLUS = 99;
	public static final int IMINUS = 100;
	public static final int DOT = 101;
	public static final int DOTBLACK = 102;
	public static final int IMENU = 103;
	public static final int BUTTON = 104;
	public static final int AMMO = 105;
	public static final int FUEL = 106;
	public static final int HEALTH = 107;
	public static final int TANKS = 108;
	public static final int FLAGUKUS = 109;
	public static final int FLAGGERMAN = 110;
	public static final int FLAGSOVIET = 111;
	public static final int CIRCLE = 112;
	public static final int RADIUS = 92;
	// key codes
	public final static char KEY_LEFT = 1, KEY_RIGHT = 2, KEY_UP = 3, KEY_DOWN = 4;
	public final static char KEY_A = 5, KEY_B = 6;
	public final static char KEY_TOUCH = 7, KEY_BACK = 8, KEY_RESIZE = 9, KEY_DRAG = 10;
	public final static char KEY_UNTOUCH = 11;

	/**
	 * Divides in 16.16 fixed point, widening the dividend to long and shifting it first so the
	 * fraction bits survive; div(I, 2 * I) gives 32768, which is 0.5. A zero divisor throws
	 * ArithmeticException.
	 */
	public static final int div(int a, int b) {
		long t = ((long) a) << FBITS;
		return (int) (t / b);
	}

	/**
	 * Multiplies in long so the product cannot overflow before the shift drops the extra fraction
	 * bits; mul(3 * I, I / 2) gives 98304, which is 1.5. The result is then truncated to int.
	 */
	public static final int mul(int a, int b) {
		long t = a;
		return (int) ((t * b) >> FBITS);
	}

	public static final float xAbs(float f) {
		return f < 0f ? -f : f;
	}

	/**
	 * Wraps a - b into [-180, 180] with a single correction of 360, so this only holds while |a -
	 * b| is at most 540; a = 170, b = -170 gives 340, which is returned as -20.
	 */
	public static final float xAdif(float a, float b) {
		float d = a - b;
		if (d < -180) {
			d += 360;
		} else if (d > 180) {
			d -= 360;
		}
		return d;
	}

	public static final String xAppend(String s, int n) {
		return new StringBuffer(s).append(n).toString();
	}

	public static final float xAsin(float a) {
		return (float) (180 / PI * Math.asin(a));
	}

	public static final float xAtan2(float y, float x) {
		return (float) (Math.atan2(y, x) * (180 / PI));
	}

	/**
	 * Approximates sqrt(x*x + y*y) from the smaller and larger absolute components without a
	 * square root; (3, 4) gives 0.41*3 + 0.941246*4, about 4.995.
	 */
	public static final float xDistApprox(float x, float y) {
		if (x < 0) x = -x;
		if (y < 0) y = -y;
		if (y < x) {
			float t = x;
			x = y; y = t;
		}
		return 0.41f * x + 0.941246f * y;
	}

	/**
	 * Converts to 16.16 fixed point, truncating toward zero, so 1.5f gives 98304.
	 */
	public static final int xF2x(float f) {
		return (int)(f * I);
	}

	/**
	 * Keeps only the low 16 bits, so 65536 becomes 0 and 40000 becomes -25536.
	 */
	public static final short xI2s(int i) {
		return (short)i;
	}

	/**
	 * Returns null when the image cannot be loaded. With nearest set, only the base level is
	 * sampled, with nearest filtering; otherwise the level is picked by nearest and texels are
	 * blended linearly.
	 */
	public static Texture2D xLoadTexture(String filename, boolean nearest) {
		Texture2D t;
		Image2D img = xLoadImage(filename);
		if (img == null) {
			t = null;
		} else {
			t = new Texture2D(img);
			if (nearest) {
				t.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
			} else {
				t.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_LINEAR);
			}
		}
		return t;
	}

	/**
	 * Takes the first object the loader returns and stores the file name on it. Any failure,
	 * including an empty result or a first object that is not an Image2D, is swallowed and yields
	 * null.
	 */
	public static Image2D xLoadImage(String filename) {
		Image2D d = null;
		try {
			d = (Image2D)(Loader.load(filename))[0];
			if (d != null) {
				d.m_filename = filename;
			}
		} catch (Throwable e) {
			d = null;
		}
		return d;
	}

	/** Return an integer in {0..65535} */
	public static int xRan() {
		short[] m_ranbuf = X.m_ranbuf;
		// Both indices step down cyclically and stay 31 slots apart, starting from 23 and 54. The
		// 16-bit sum wraps, and the mask then reads it as unsigned.
		if (m_ranj == 0) m_ranj = RANN - 1; else m_ranj--;
		if (m_rank == 0) m_rank = RANN - 1; else m_rank--;
		m_ranbuf[m_rank] += m_ranbuf[m_ranj];
		return 0xFFFF & m_ranbuf[m_rank];
	}

	private static final int RANN = 55;
	static short[] m_ranbuf;
	/**
	 * This is the fixed starting state; xRanInit copies it, so advancing m_ranbuf never changes
	 * this array.
	 */
	static final short[] m_ranbuf0 = {
		-4228, 10531, -29657, -9728, 10381,
		  1961, -4158, -17131,  9947, 14843,
		-23887, 26069, -14744, 31576, -6045,
		 -3502, 28493, -23453, -5659, 10211,
		 -7443, -29019,  4844, -22045, -21529,
		 -9285, -5132, 28677, -30077, -21660,
		 22131, -10423, -8250, -12863,   -972,
		  3926, -30356, -30346, -2180, -27720,
		 -9884, -24698, 13683, -10432, 21406,
		-12017, -10002, 17820, -23241, -12986,
		 -4157, 17851, -10141,   6237,   8452,
	};
	/**
	 * Restores the fixed state and indices, then discards between 0 and 255 outputs based on the
	 * clock, so the sequences differ between runs.
	 */
	public static void xRanInit() {
		short[] ranbuf = new short[RANN];
		System.arraycopy(m_ranbuf0, 0, ranbuf, 0, RANN);
		m_ranj = 23;
		m_rank = 54;
		m_ranbuf = ranbuf;
		// skip 0..255 values depending on the current time
		int time = (byte)System.currentTimeMillis() & 0xFF;
		for (; time-- > 0; ) xRan();
	}

	/** Return an integer in {lo..hi} */
	public static int xRanRange(int lo, int hi) {
		// Scales the 16-bit draw by the span in fixed point. With lo = 1 and hi = 6, a draw of 0
		// gives 1, and a draw of 65535 gives (65535 * 6) >> 16 = 5, plus 1, which is 6. Requires
		// hi >= lo.
		return mul(xRan(), hi - lo + 1) + lo;
	}

	/**
	 * Loops because read may return fewer bytes than asked. Returns false on end of stream or any
	 * exception, leaving whatever bytes arrived in buf; an n of zero or less returns true at once.
	 */
	public static boolean xReadFully(InputStream in, byte[] buf, int i, int n) {
		while (n > 0) {
			try {
				int nread = in.read(buf, i, n);
				if (nread == -1) {
					return false;
				}
				n -= nread;
				i += nread;
			} catch (Throwable e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Both overloads delegate to m_sys.
	 */
	public InputStream xResOpen(StringBuffer name) {
		return xResOpen(name.toString());
	}

	public InputStream xResOpen(String fn) {
		return m_sys.xResOpen(fn);
	}

	/**
	 * The trigonometry helpers take and return degrees.
	 */
	public static float xCos(float deg) {
		return (float) Math.cos(deg * (PI / 180));
	}

	public static float xSin(float deg) {
		return (float) Math.sin(deg * (PI / 180));
	}

	public static void xSinInit() {
	}

	public static float xTan(float deg) {
		return (float) Math.tan(deg * (PI / 180));
	}

	public static void xTrace(String s) {
		System.out.println(s);
	}

	public static void xTrace(String s, int n) {
		System.out.print(s);
		System.out.print(' ');
		System.out.println(n);
	}

	public static void xTrace(String s, String s2) {
		System.out.print(s);
		System.out.print(' ');
		xTrace(s2);
	}

	public static void xTrace(String s, Throwable e) {
		xTrace(s, e.toString());
	}

	// bounding sphere test against the camera view cone and depth range
	public boolean xVisible(float xc, float yc, float zc, float radius) {
		// m_camm maps the centre into camera space. The camera looks along -Z, so negating z gives
		// the depth in front of it.
		float[] f = m_camm.transform(xc, yc, zc);
		float x = f[0];
		float z = -f[2];
		float zmax = z + radius;
		// The whole sphere lies nearer than the near plane.
		if (zmax < m_czmin) {
			return false;
		}
		if (x < 0) x = -x;
		// Only the horizontal cone is tested, at its width at the sphere's farthest depth. With
		// m_ctanh = 1, a centre at x = 12, z = 10 and radius 1 gives a cone of 11 and an edge of
		// 11, so it still counts as visible. The far test uses the sphere's nearest depth.
		float cone = m_ctanh * zmax;
		return !(x - radius > cone) && !(z - radius > m_czmax);
	}

	// bounding circle test against the camera heading cone in the ground plane
	public static boolean xVisible2d(float xc, float yc, float radius) {
		float dx = xc - m_camPos.m_x;
		float dy = yc - m_camPos.m_y;
		// Rotates the offset by the heading so z is the distance ahead; at heading 0, forward is
		// +y and x stays x. Only the behind and side tests apply here, with no depth limit.
		float x = m_camCos * dx + m_camSin * dy;
		float z = -dx * m_camSin + m_camCos * dy;
		float zmax = z + radius;
		if (zmax < 0) {
			return false;
		}
		if (x < 0) x = -x;
		float cone = m_ctanh * zmax;
		return !(x - radius > cone);
	}
}
