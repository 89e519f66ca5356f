/*
 * Drives the 3D frame loop on top of X's shared state: it loads a world and its camera, places the
 * camera, and on each xRender call rebuilds the projection if the canvas size or field of view
 * changed. It then renders the world and an optional sprite overlay and paces the frame with
 * xWait. The projection step sets the static screen size and m_ctanh, and xCameraLookAt leaves the
 * inverse camera transform in m_camm for xPick and X.xVisible. The fades loop over xRender
 * themselves. m_canvas must be set before rendering, and xLoad must run before xCameraLookAt.
 */
package x;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import altaria.microedition.m3g.Background;
import altaria.microedition.m3g.Camera;
import altaria.microedition.m3g.Graphics3D;
import altaria.microedition.m3g.Loader;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.Node;
import altaria.microedition.m3g.Object3D;
import altaria.microedition.m3g.Transform;
import altaria.microedition.m3g.Transformable;
import altaria.microedition.m3g.VertexArray;
import altaria.microedition.m3g.VertexBuffer;
import altaria.microedition.m3g.World;

public class Xapp extends X implements Runnable {
	public static final boolean FPS = false;
	static final int MSPERFRAME = 16;  // 62.5 fps
	public static boolean m_applet;
	/**
	 * Setting m_stop makes xWait, and through it xRender, return false. While m_pause is set,
	 * xWait blocks.
	 */
	public boolean m_stop;
	public boolean m_pause;
	public Xcanvas m_canvas;
	public int m_m3gVersion;
	public Object3D[] m_objects;
	public Camera xCamera;
	float m_cfov;  // degrees
	public float m_camPitch;
	public Xvector m_lx = new Xvector(), m_ly = new Xvector(), m_lz = new Xvector();
	public Background m_bkg;
	Graphics3D m_g3d;
	public boolean m_sizeChanged;  // canvas size changed
	public Xsprites m_sprites;
	/**
	 * xRender accumulates these, skipping frames of a second or longer.
	 */
	public int m_fpsElapsed, m_fpsFrames;
	long m_t0;
	Xquads m_fps;
	Camera m_spriteCamera;
	Transform m_spriteTransform;

	/**
	 * Halves every short vertex coordinate and doubles the scale, so positions stay the same apart
	 * from the dropped low bit. The shift rounds down, so 3 ends as 1 * 2 = 2 and -3 as -2 * 2 =
	 * -4. Only short position arrays are changed.
	 */
	public static void xMeshFix(Mesh m) {
		VertexBuffer vb = m.m_vb;
		VertexArray positions = vb.m_verts;
		short[] v = positions.m_short;
		if (v != null) {
			for (int n = v.length, i = n - 1; i >= 0; i--) {
				v[i] >>= 1;
			}
			vb.m_vscale *= 2f;
		}
	}

	/**
	 * Starts at heading 0 (cos 1, sin 0) with a 45 degree field of view and a depth range of 1 to
	 * 1000. m_sizeChanged forces the first xRender to set up the projection, and m_t0 starts the
	 * frame timing.
	 */
	public Xapp() {
		m_camm = new Xmatrix();
		m_camSin = 0;
		m_camCos = 1;
		m_camHeading = 0;
		m_camPos = new Xvector();
		m_cfov = 45;
		m_czmin = 1;
		m_czmax = 1000;
		m_g3d = Graphics3D.getInstance();
		m_sizeChanged = true;
		m_t0 = System.currentTimeMillis();
	}

	/**
	 * Creates the background on first use; xRender clears with it when no world is rendered.
	 */
	public void xBackgroundColor(int c) {
		if (m_bkg == null) {
			m_bkg = new Background();
		}
		m_bkg.setColor(c);
	}

	/**
	 * Only records the values; the camera changes on the next xRender, which sees m_sizeChanged.
	 */
	public void xCameraFovZminZmax(float fov, float zmin, float zmax) {
		m_cfov = fov;
		m_czmin = zmin;
		m_czmax = zmax;
		m_sizeChanged = true;
	}

	/**
	 * Normalises by whole turns, so 370 becomes 10, and recomputes sine and cosine only when the
	 * heading actually changes.
	 */
	public static void xCameraHeadingSet(float h) {  // degrees
		while (h < -180) h += 360;
		while (h > 180) h -= 360;
		if (h != m_camHeading) {
			m_camHeading = h;
			m_camSin = xSin(h);
			m_camCos = xCos(h);
		}
	}

	/**
	 * Builds the camera basis with Z as world up: lz points from the camera to the target, lx and
	 * ly complete it, and lz is negated because the camera looks down its own -Z. The transform
	 * goes to the camera before m_t is inverted in place into the world-to-camera matrix that
	 * picking and culling use. Needs xCamera from xLoad, and the basis degenerates when the target
	 * is straight above or below the camera.
	 */
	public void xCameraLookAt(float x, float y, float z) {
		Xmatrix m = m_camm;
		m.setIdentity();
		m_lz.set(x - m_camPos.m_x, y - m_camPos.m_y, z - m_camPos.m_z); m_lz.normalize();
		m_lx.set(0f, 0f, 1f); m_lx.crossProduct(m_lz, m_lx);  // lx=UXlz, assuming Z up is positive !
		m_ly.crossProduct(m_lx, m_lz);  // ly=lXlz

		m_lz.negate();
		m.setVector(0, m_lx);
		m.setVector(1, m_ly);
		m.setVector(2, m_lz);
		m.setVector(3, m_camPos);
		m.set();
		xCamera.setTransform(m.m_t);
		m.m_t.invertFast(); // inverse transform for objects
	}

	public void xExit() {
		m_stop = true;
	}

	public void xFadeIn(Node p) {
		xFadeIn(p, 2f);
	}

	/**
	 * Raises alpha by xTsec * speed on each rendered frame, so speed 2 takes about half a second.
	 * Because xTsec is capped at 0.125, that is at least four frames. It stops at full alpha or
	 * when xRender returns false after xExit.
	 */
	public void xFadeIn(Node p, float speed) {
		for (float alpha = 0f; ;) {
			alpha += xTsec * speed;
			if (alpha > 1f) {
				alpha = 1f;
			}
			p.setAlphaFactor(alpha);
			if (!xRender()) {
				break;
			}
			if (alpha >= 1f) {
				break;
			}
		}
	}

	/**
	 * This is the same ramp run downward at a fixed speed of 2.
	 */
	public void xFadeOut(Node p) {
		for (float alpha = 1f; ;) {
			alpha -= 2f * xTsec;
			if (alpha < 0f) {
				alpha = 0f;
			}
			p.setAlphaFactor(alpha);
			if (!xRender()) {
				break;
			}
			if (alpha <= 0f) {
				break;
			}
		}
	}

	/**
	 * Only IOException is caught, and the first loaded object must be a World.
	 */
	public World xLoad(String filename) {
		try {
			m_objects = Loader.load(filename);
		} catch (IOException e) {
			xTrace("xLoad error");
			return null;
		}
		xWorld = (World) m_objects[0];
		xCamera = xWorld.getActiveCamera();
		return xWorld;
	}

	public void xPrefsSave() {
	}

	@Override
	public void run() {
	}

	public boolean xPick(Transformable p, int sx, int sy, int sradius) {
		float[] f = m_camm.getTempv();
		p.getTranslation(f);
		return xPick(f[0], f[1], f[2], sx, sy, sradius);
	}

	/**
	 * Projects a world point to screen pixels and tests a square of half-size sradius, with the
	 * bounds excluded. The half-width w scales both axes because m_ctanh is the horizontal
	 * tangent. For a 480x320 screen with m_ctanh = 1, the camera-space point (2, 1, -10) has depth
	 * 10, xe = 0.2 and ye = 0.1, which gives pixel (288, 136).
	 */
	public boolean xPick(float wx, float wy, float wz, int sx, int sy, int sradius) {
		m_camm.getTempv();
		float[]f = m_camm.transform(wx, wy, wz);
		float xe = f[0];
		float ye = f[1];
		float ze = -f[2];  //  untransform and project
		ze = 1f / ze / m_ctanh;	// project
		xe *= ze;
		ye *= ze;
		int w = xScreenWidth >> 1;
		int h = xScreenHeight >> 1;
		int x = w + (int)(w * xe);
		int y = h - (int)(w * ye);
		int dx = sx - x;
		int dy = y - sy;
		return (-sradius < dx && dx < sradius)
				&& (-sradius < dy && dy < sradius);
	}

	/**
	 * Opens only an existing store, so a missing one gives false. Record 1 is read into ba and
	 * counts as success only if its length equals ba.length exactly.
	 */
	public static boolean xPrefsRead(String prefname, byte[] ba) {
		boolean fOK;

		RecordStore f;
		try {
			f = RecordStore.openRecordStore(prefname, false);
			int n = f.getRecord(1, ba, 0);
			f.closeRecordStore();
			fOK = n == ba.length;
		} catch (RecordStoreException e) {
			fOK = false;
		}
		return fOK;
	}

	/**
	 * Creates the store if needed. The first write adds the record, which is id 1 in a new store,
	 * and later writes replace record 1.
	 */
	public static boolean xPrefsWrite(String prefname, byte[] ba) {
		boolean fOK;

		try {
			RecordStore f = RecordStore.openRecordStore(prefname, true);
			if (f.getNumRecords() == 0) {
				f.addRecord(ba, 0, ba.length);
			} else {
				f.setRecord(1, ba, 0, ba.length);
			}
			f.closeRecordStore();
			fOK = true;
		} catch (RecordStoreException e) {
			fOK = false;
		}
		return fOK;
	}

	public boolean xRender() {
		if (m_sizeChanged) {
			while (true) {
				// wait until the canvas reports a valid size
				xScreenWidth = m_canvas.getWidth();
				xScreenHeight = m_canvas.getHeight();
				if (xScreenWidth != 0 && xScreenHeight != 0) {
					break;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {}
			}
			// A fixed xScreenW by xScreenH area is used only if it fits; in that case it is
			// centred, the whole canvas is cleared black, and the screen size is replaced by the
			// fixed size.
			if (xScreenW == 0 || xScreenW > xScreenWidth || xScreenH > xScreenHeight) {
				xScreenX = xScreenY = 0;
			} else {
				xScreenX = (xScreenWidth - xScreenW) >> 1;
				xScreenY = (xScreenHeight - xScreenH) >> 1;
				Graphics g = m_canvas.getGraphics();
				g.setColor(0x00000000);  // black background
				g.fillRect(0, 0, xScreenWidth, xScreenHeight);
				xScreenWidth = xScreenW;
				xScreenHeight = xScreenH;
			}
			float fov = m_cfov;
			float r = 0.5f * fov;
			float tan = xTan(r);
			float x = xScreenWidth >> 1;
			float y = xScreenHeight >> 1;
			float hfov;  // horizontal fov
			float vfov;  // vertical fov
			// m_cfov applies to the shorter side. For a 480x320 landscape screen at 45 degrees,
			// tan 22.5 is 0.414 and y / tan is 386.3, so atan2(240, 386.3) = 31.85, the horizontal
			// field of view is 63.7 and m_ctanh is 0.621.
			if (xScreenWidth >= xScreenHeight) {
				r = xAtan2(x, (y / tan));
				m_ctanh = xTan(r);   // horizontal fov, for picking
				hfov = 2f * r;
				vfov = fov;
			} else {
				hfov = fov;
				r = xAtan2(y, (x / tan));
				vfov = 2f * r;
				m_ctanh = tan;   // horizontal fov, for picking
			}
			m_cfovh = hfov;
			float ratio = x/y;
			if (xCamera != null) {
				xCamera.setPerspective(vfov, ratio, m_czmin, m_czmax);
			}
			Xevent.xEventAdd(KEY_RESIZE, true, 0, 0, 0, 0);
			m_sizeChanged = false;
			if (m_sprites != null) {  // sprites
				if (m_spriteCamera == null) {
					m_spriteCamera = new Camera();
					m_spriteTransform = new Transform();
				}
				float z = x / m_ctanh;  // distance to half-width screen plane - you need to use focal length because zoom (fov) can be changed
				// With the sprite camera at distance z, one sprite unit is one pixel. The
				// translation puts sprite point (x, y) at the screen centre, so sprite coordinates
				// run from the lower-left corner with y up. The clip range keeps sprite z between
				// about -20 and z - 1.
				m_spriteCamera.setPerspective(vfov, ratio, 1f, z + 20f); 
				m_spriteTransform.setIdentity();
				m_spriteTransform.postTranslate(-x, -y, -z);  // moves the center of screen to (x,y,z)
			}
		}
		int hints = 0;
		if (m_m3gVersion > 100) {
			hints = 1;
		}
		m_g3d.bindTarget(m_canvas.getGraphics(), true, hints);
		// The viewport is set only when a fixed screen size is in use.
		if (xScreenW != 0) {
			m_g3d.setViewport(xScreenX, xScreenY, xScreenWidth, xScreenHeight);
		}
		// Without an enabled world, the frame is only cleared with m_bkg. The sprites are drawn
		// after it with their own camera.
		if (xWorld != null && xWorld.isRenderingEnabled()) {
			m_g3d.render(xWorld);
		} else {
			m_g3d.clear(m_bkg);
		}
		if (m_sprites != null) {  // sprites
			m_g3d.setCamera(m_spriteCamera, null);
			m_g3d.render(m_sprites.m_group, m_spriteTransform);
		}
		m_g3d.releaseTarget();
		m_canvas.flushGraphics();
		// if elapsed is < msPerFrame, sleep.
		boolean fOK = xWait(MSPERFRAME);
		if (xTms < 1000) {
			m_fpsFrames += 1;
			m_fpsElapsed += xTms;
		}
		return fOK;
	}

	/**
	 * When paused, saves preferences and polls every 100 ms until resumed, then restarts m_t0 so
	 * the pause is not counted. Otherwise it sleeps for whatever part of ms remains after the time
	 * since the previous call. With ms = 16 and 10 ms elapsed it sleeps 6, while with 20 ms
	 * elapsed it only yields. xTsec is capped at 0.125 s so one long frame cannot make motion
	 * jump.
	 */
	public boolean xWait(int ms) {
		if (m_pause) {
			xPrefsSave();
			for (; m_pause;) {
				m_sys.xWait(100);
			}
			m_t0 = m_sys.xTimeMs(); // restart frame timing after the pause
		}
		long t1 = m_sys.xTimeMs();
		xTms = (int)(t1 - m_t0);
		ms -= xTms;
		if (ms <= 0 || m_stop) {
			Thread.yield();
		} else {
			m_sys.xWait(ms);
			t1 = m_sys.xTimeMs();
			xTms = (int)(t1 - m_t0);
		}
		m_t0 = t1;
		xTsec = xTms * .001f;
		if (xTsec > 0.125f) xTsec = 0.125f;
		return !m_stop;
	}
}
