/*
 * Connects a portable 3D and game runtime to Android. A SurfaceView owns an EGL display, context
 * and window surface, turns Android key, touch, trackball and motion input into Xevent entries,
 * and serves audio, file, image, resource and URL requests. Each frame runs as xRenderBegin, then
 * xRenderCamera, xRenderClear and xRenderMesh, then xRenderEnd; m_paint gates every render call
 * and is cleared only by the swap. GL buffers and textures are uploaded lazily: each object
 * records in m_init the generation m_glGen it was uploaded for, and glStart bumps that generation
 * so every object is rebuilt after a context change. Surface callbacks clear m_glInit or
 * m_glInitSurface so that the next xRenderBegin rebuilds the whole context or only the window
 * surface.
 */
package altaria.microedition.m3g;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.media.Player;

import x.X;
import x.Xcanvas;
import x.Xevent;
import x.Xmesh;
import x.Xmidlet;
import x.Xsound;
import x.Xsys;

public class AppView extends SurfaceView implements Xsys, SurfaceHolder.Callback, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener
	{
	/**
	 * Pixel threshold for move deltas: a move with |dx| or |dy| of 100 or more is dropped, though
	 * the origin still advances to the new point.
	 */
	static final int BIGDRAG = 100;
	/**
	 * When true, normal arrays are always described to GL as bytes; while false, the array's own
	 * byte or short storage decides.
	 */
	static final boolean FLOAT_NORMALS = false;
	static final boolean DEPTH = true;
	EGL10 mEgl;
	EGLDisplay mEglDisplay;
	EGLSurface mEglSurface;
	EGLConfig mEglConfig;
	EGLContext mEglContext;
	SurfaceHolder m_surfaceHolder;
	Xmidlet m_midlet;
	Activity m_activity;
	int m_width, m_height;
	boolean m_focus;
	boolean m_pause;
	/**
	 * Generation counter raised by each glStart. An object whose m_init differs has no valid GL
	 * name in the current context. Since the first glStart makes this 1, an m_init of 0 (new or
	 * freed) always counts as stale.
	 */
	int m_glGen;
	/**
	 * m_glInit false makes the next frame tear down and recreate all of EGL; m_glInitSurface false
	 * recreates only the window surface and its fixed GL state.
	 */
	boolean m_glInit, m_glInitSurface;
	GL10  m_gl;
	CompositingMode m_cmDefault;
	PolygonMode m_pmDefault;
	/**
	 * Digit key currently held through the analog axes, or 0 when none, so that only changes
	 * produce press and release events.
	 */
	char m_axisKey;
	/**
	 * Last hover position, already scaled by 1/8, used to turn absolute hover positions into
	 * deltas.
	 */
	float m_mx, m_my;
	/**
	 * Shared scratch matrix used to transpose transforms before loading them into GL; it is reused
	 * by the render calls rather than created per call.
	 */
	Transform m_t;
	float m_trackx, m_tracky;
	/**
	 * True from a started frame until xRenderEnd. It is volatile because surfaceDestroyed polls it
	 * from the thread that gets surface callbacks.
	 */
	volatile boolean m_paint;
	/**
	 * Last touch point, the origin of the next move delta.
	 */
	int m_dragx, m_dragy;

	public boolean m_ads;
	public AdView m_adView;
	public AdRequest m_adRequest;

	/**
	 * Acts only when the state really changes and an ad view exists. The view is touched through
	 * runOnUiThread because Android views must be changed on the UI thread. Hiding also requests a
	 * new ad.
	 */
	public void xAds(boolean on)
		{
		if (m_ads != on && m_adView != null)
			{
			m_ads = on;
			m_activity.runOnUiThread(
				new Runnable()
					{
					public void run()
						{
						m_adView.setVisibility(m_ads ? VISIBLE : INVISIBLE);
						if (!m_ads)
							m_adView.loadAd(m_adRequest);
						}
					}
				);
			}
		}

	/**
	 * The context must be an Activity; any other context fails the cast.
	 */
	public AppView(Context context, Xmidlet midlet)
		{
		super(context);
		m_activity = (Activity)context;
		init(midlet);
		}

	/**
	 * Registers this view in x.X.m_sys and resets Xevent. It then hooks the holder callbacks that
	 * drive the GL flags and creates the default modes used when an Appearance has none.
	 */
	public void init(Xmidlet midlet)
		{
		m_midlet = midlet;
		x.X.m_sys = this;
		Xevent.init();
		setFocusable(true);
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		m_cmDefault = new CompositingMode();
		m_pmDefault = new PolygonMode();
		m_t = new Transform();
		}

	/**
	 * Releases EGL in reverse order of creation: unbind, surface, context, display. Each step is
	 * skipped when already null, so repeated calls do nothing more. Clearing m_glInit makes the
	 * next frame call glStart.
	 */
	void glFinish()
		{
		if (mEglSurface != null)
			{
			mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
			mEglSurface = null;
			}
		if (mEglContext != null)
			{
			mEgl.eglDestroyContext(mEglDisplay, mEglContext);
			mEglContext = null;
			}
		if (mEglDisplay != null)
			{
			mEgl.eglTerminate(mEglDisplay);
			mEglDisplay = null;
			}
		m_glInit = false;
		}

	private void glErrCheck()
		{
		int err = mEgl.eglGetError();
		// a lost surface or context makes the next frame set up GL again
		switch (err)
			{
			// Any other error code leaves the GL flags as they are.
			case EGL10.EGL_SUCCESS:
				break;
			case EGL10.EGL_BAD_CURRENT_SURFACE:
			case EGL11.EGL_CONTEXT_LOST:
				m_glInit = false;
				break;
			}
		}

	/**
	 * Deletes the buffer name in slot 0 and zeroes it, so a second call does nothing. A null array
	 * or a zero name is ignored. A current context is needed.
	 */
	private void glFreeBuffer(int[] i)
		{
		if (i != null && i[0] != 0)
			{
			((GL11)m_gl).glDeleteBuffers(1, i, 0);
			i[0] = 0;
			}
		}

	/**
	 * Resetting m_init to 0 makes it differ from every m_glGen, so the next draw generates and
	 * uploads a new buffer.
	 */
	private void glFreeVa(VertexArray va)
		{
		if (va != null)
			{
			glFreeBuffer((int[])va.m_impl);
			va.m_init = 0;
			}
		}

	/**
	 * Uploads indices when the buffer is new in this generation or marked m_update. A pure update
	 * reuses the existing name. Returns 0 for a null buffer, which unbinds at draw time.
	 */
	private int glIndexBuffer(IndexBuffer ib)
		{
		int glbuf = 0;
		if (ib != null)
			{
			int[] i = (int[])ib.m_impl;
			boolean gen = ib.m_init != m_glGen;
			if (gen || ib.m_update)
				{
				if (i == null)
					ib.m_impl = i = new int[1];
				GL11 gl = (GL11)m_gl;
				if (gen)
					gl.glGenBuffers(1, i, 0);
				gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, i[0]);
				// Size is m_n indices at 2 bytes each; for example 300 indices upload 600 bytes
				// from the start of m_short.
				gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, ib.m_n << 1, ShortBuffer.wrap(ib.m_short), GL11.GL_STATIC_DRAW);
				ib.m_init = m_glGen;
				ib.m_update = false;
				}
			glbuf = i[0];
			}
		return glbuf;
		}

	/**
	 * Recreates the window surface from the current holder and makes it current with the existing
	 * context, so glStart must have run first. It then sets state that is never changed per mesh:
	 * depth test LEQUAL, light 0 with ambient 0.5 and a fixed position.
	 */
	void glInitSurface()
		{
		if (mEglSurface != null)
			{
			mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
			mEglSurface = null;
			}
		mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, m_surfaceHolder, null);
		mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
		GL10 gl = (GL10)mEglContext.getGL();
		m_gl = gl;
		// m_width stays 0 until surfaceChanged, and the viewport then keeps the size GL gives it
		// on first binding.
		if (m_width != 0)
			gl.glViewport(0, 0, m_width, m_height);
		gl.glDisable(GL10.GL_DITHER);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glHint(GL10.GL_FOG_HINT, GL10.GL_FASTEST);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnable(GL10.GL_LIGHTING);
		gl.glEnable(GL10.GL_LIGHT0);
		float amb = 0.5f;
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, new float[]{amb, amb, amb, 1f}, 0);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// The light position is set under an identity modelview, so GL keeps it fixed in eye space
		// instead of moving it with meshes.
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, m_lightDir, 0);
		gl.glEnable(GL10.GL_RESCALE_NORMAL);
		}

	/**
	 * Takes the first config offering at least 16 depth bits and creates a context for it.
	 * Clearing m_glInitSurface forces a surface for that context. Raising m_glGen invalidates the
	 * buffer and texture names held by every object.
	 */
	void glStart()
		{
		mEgl = (EGL10)EGLContext.getEGL();
		mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		mEgl.eglInitialize(mEglDisplay, version);
		EGLConfig[] configs = new EGLConfig[1];
		int[] num_config = new int[1];
		mEgl.eglChooseConfig(mEglDisplay, new int[]
			{
				EGL10.EGL_DEPTH_SIZE, 16,
				EGL10.EGL_NONE
			}, configs, 1, num_config);
		mEglConfig = configs[0];
		mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, null);
		m_glInitSurface = false;
		m_glGen++;
		}

	/**
	 * Uses the same lazy scheme as glIndexBuffer. The source is float data if present, else short,
	 * else byte; the byte size is limit times 4, 2 or 1, so 90 floats upload 360 bytes. When the
	 * first two are null, m_bb must be set.
	 */
	private int glVertexArray(VertexArray va)
		{
		int glbuf = 0;
		if (va != null)
			{
			int[] i = (int[])va.m_impl;
			boolean gen = va.m_init != m_glGen;
			if (gen || va.m_update)
				{
				if (i == null)
					va.m_impl = i = new int[1];
				GL11 gl = (GL11)m_gl;
				if (gen)
					gl.glGenBuffers(1, i, 0);
				gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, i[0]);
				FloatBuffer fb = va.m_float;
				if (fb != null)
					{
					// glBufferData reads from the buffer's position, so a buffer read earlier
					// would otherwise upload from the wrong offset.
					fb.position(0);
					gl.glBufferData(GL11.GL_ARRAY_BUFFER, fb.limit() << 2, fb, GL11.GL_STATIC_DRAW);
					}
				else
				{
				ShortBuffer sb = va.m_sb;
				if (sb != null)
					gl.glBufferData(GL11.GL_ARRAY_BUFFER, sb.limit() << 1, sb, GL11.GL_STATIC_DRAW);
				else
					{
					ByteBuffer bb = va.m_bb;
					gl.glBufferData(GL11.GL_ARRAY_BUFFER, bb.limit(), bb, GL11.GL_STATIC_DRAW);
					}
				}
				va.m_init = m_glGen;
				va.m_update = false;
				}
			glbuf = i[0];
			}
		return glbuf;
		}

	/**
	 * Expands signed bytes to floats so that 127 maps to scale. With scale 2, byte 127 gives 2.0
	 * and -64 gives about -1.008. It uploads n*4 bytes.
	 */
	private int glVaFloat(VertexArray va, float scale)
		{
		int glbuf = 0;
		if (va != null)
			{
			int[] i = (int[])va.m_impl;
			boolean gen = va.m_init != m_glGen;
			if (gen || va.m_update)
				{
				if (i == null)
					va.m_impl = i = new int[1];
				GL11 gl = (GL11)m_gl;
				if (gen)
					gl.glGenBuffers(1, i, 0);
				gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, i[0]);
				byte[] verts = va.m_byte;
				int n = verts.length;
				float[] fv = new float[n];
				scale /= 127f;
				for (int i2 = 0; i2 < n; i2++)
					fv[i2] = verts[i2] * scale;
				gl.glBufferData(GL11.GL_ARRAY_BUFFER, n << 2, FloatBuffer.wrap(fv), GL11.GL_STATIC_DRAW);
				va.m_init = m_glGen;
				va.m_update = false;
				}
			glbuf = i[0];
			}
		return glbuf;
		}

	/**
	 * Maps Android key codes to runtime codes. With Shift held, the d-pad gives the digits '4',
	 * '6', '2' and '8'. Other keys give their Unicode char, which is 0 when none exists, and
	 * callers treat 0 as unhandled.
	 */
	private static int keyMap(int u, KeyEvent e)
		{
		switch (u)
			{
			case KeyEvent.KEYCODE_MENU:
				u = x.X.KEY_B;
				break;
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				u = x.X.KEY_A;
				break;
			case KeyEvent.KEYCODE_BACK:
				u = x.X.KEY_BACK;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (e.isShiftPressed())
					u = '4';
				else
					u = x.X.KEY_LEFT;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (e.isShiftPressed())
					u = '6';
				else
					u = x.X.KEY_RIGHT;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				if (e.isShiftPressed())
					u = '2';
				else
					u = x.X.KEY_UP;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (e.isShiftPressed())
					u = '8';
				else
					u = x.X.KEY_DOWN;
				break;
			default: 
				u = (char)e.getUnicodeChar();
				break;
			}
		return u;
		}

	/**
	 * Walks the Xsound list for the sound whose player wraps this MediaPlayer and reports
	 * endOfMedia to it, stopping at the first match.
	 */
	public void onCompletion(MediaPlayer mp)
		{
		Xsound audio = Xsound.m_sounds;
		while (audio != null)
			{
			Player player = audio.m_player;
			if (player != null && player.m_object == mp)
				{
				audio.playerUpdate(player, "endOfMedia", null);
				break;
				}
			audio = audio.m_next;
			}
		}

	/**
	 * The matching sound is marked stopped and its player is released and detached, so it must be
	 * created again before playing.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra)
		{
		System.out.println("onError " + what + " " + extra);
		Xsound audio = Xsound.m_sounds;
		while (audio != null)
			{
			Player player = audio.m_player;
			if (player != null && player.m_object == mp)
				{
				audio.m_playing = false;
				xAudioRelease(audio.m_player);
				audio.m_player = null;
				break;
				}
			audio = audio.m_next;
			}
		// Returning false makes MediaPlayer also call onCompletion, which finds no match because
		// the player was detached above.
		return false;
		}

	/**
	 * In the m_gtv mode, hover moves become relative motion scaled by 1/8 with y positive upward:
	 * x going from 800 to 840 moves m_mx from 100 to 105 and sends dx 5. In the m_atv mode, the Z
	 * and RZ axes act as digit keys past a 0.5 dead zone. Returns false so default handling still
	 * runs.
	 */
	public boolean onGenericMotionEvent(MotionEvent e)
		{
		if (x.X.m_gtv)
			{
			int action = e.getAction();
			if (action == MotionEvent.ACTION_HOVER_ENTER || action == MotionEvent.ACTION_HOVER_MOVE)
				{
				float x = 0.125f * e.getX();
				float y = 0.125f * e.getY();
				Xevent.xEventAdd(0, false, 0, 0, (int)(x - m_mx), (int)(m_my - y));
				m_mx = x;
				m_my = y;
				}
			}
		else if (x.X.m_atv)
			{
			int u = 0;
			float value = e.getAxisValue(MotionEvent.AXIS_Z);
			if (value < -.5f)
				u = '4';
			else if (value > .5f)
				u = '6';
			value = e.getAxisValue(MotionEvent.AXIS_RZ);
			if (value < -.5f)
				u = '2';
			else if (value > .5f)
				u = '8';
			// RZ overrides Z when both are past the dead zone. For example, Z at -0.8 presses '4',
			// and Z back at 0 releases it.
			if (u != m_axisKey) 
				{
				if (m_axisKey != 0)
					Xevent.xEventAdd(m_axisKey, false, 0, 0, 0, 0);
				if (u != 0)
					Xevent.xEventAdd(u, true, 0, 0, 0, 0);
				m_axisKey = (char)u;
				}
			}
		return false;
		}

	/**
	 * Returns true only for mapped keys; a 0 from keyMap leaves the key to the system.
	 */
	public boolean onKeyDown(int key, KeyEvent event)
		{
		boolean used = false;
		int u = keyMap(key, event);
		if (u != 0)
			{
			Xevent.xEventAdd(u, true, 0, 0, 0, 0);
			used = true;
			}
		return used;
		}

	public boolean onKeyUp(int key, KeyEvent event)
		{
		boolean used = false;
		int u = keyMap(key, event);
		if (u != 0)
			{
			Xevent.xEventAdd(u, false, 0, 0, 0, 0);
			used = true;
			}
		return used;
		}

	/**
	 * In the Xsound.m_gtv mode, only a press is sent, as code 5 at the origin. Otherwise a second
	 * pointer sends code 5 press and release, a first touch sends 7, a move sends 10 with a delta,
	 * and up or cancel sends 11. All touch events are consumed.
	 */
	public boolean onTouchEvent(MotionEvent e)
		{
		int x = (int)e.getX(), y = (int)e.getY();
		if (Xsound.m_gtv)
			{
			if (e.getAction() == MotionEvent.ACTION_DOWN)
				{
				x = y = 0;
				Xevent.xEventAdd(5, true, x, y, 0, 0);
				}
			}
		else
			{
			switch (e.getAction())
				{
				case MotionEvent.ACTION_POINTER_2_DOWN:
					Xevent.xEventAdd(5, true, 0, 0, 0, 0);
					break;
				case MotionEvent.ACTION_POINTER_2_UP:
					Xevent.xEventAdd(5, false, 0, 0, 0, 0);
					break;
				case MotionEvent.ACTION_DOWN:
					m_dragx = x;
					m_dragy = y;
					Xevent.xEventAdd(7, true, x, y, 0, 0);
					break;
				case MotionEvent.ACTION_MOVE:
					{
					// Delta from the previous sample with y flipped so upward is positive: from
					// (100,200) to (130,180) gives dx 30, dy 20.
					int dx = x - m_dragx;
					int dy = m_dragy - y;
					if (dx > -BIGDRAG && dx < BIGDRAG && dy > -BIGDRAG && dy < BIGDRAG) // large jumps are not reported as drags
						Xevent.xEventAdd(10, true, x, y, dx, dy);
					m_dragx = x;
					m_dragy = y;
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					Xevent.xEventAdd(11, true, x, y, 0, 0);
					m_dragx = x;
					m_dragy = y;
					break;
				}
			}
		return true;
		}

	/**
	 * A trackball press or release acts as KEY_A; motion becomes a relative event scaled by 6 with
	 * y flipped.
	 */
	public boolean onTrackballEvent(MotionEvent e)
		{
		switch (e.getAction()) 
			{
			case MotionEvent.ACTION_DOWN:
				Xevent.xEventAdd(x.X.KEY_A, true, 0, 0, 0, 0);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				Xevent.xEventAdd(x.X.KEY_A, false, 0, 0, 0, 0);
				break;
			case MotionEvent.ACTION_MOVE:
				Xevent.xEventAdd(0, false, 0, 0, (int)(6 * e.getX()), (int)(-6 * e.getY()));
				break;
			}
		return true;
		}

	/**
	 * Losing focus stops new frames through m_focus in xRenderBegin; in the m_atv mode it also
	 * pauses or resumes the midlet.
	 */
	public void onWindowFocusChanged(boolean hasWindowFocus)
		{
		super.onWindowFocusChanged(hasWindowFocus);
		m_focus = hasWindowFocus;
		if (x.X.m_atv) 
			pause(!hasWindowFocus);
		}

	/**
	 * m_pause also blocks new frames in xRenderBegin.
	 */
	public void pause(boolean pause)
		{
		m_pause = pause;
		if (pause)
			m_midlet.pauseApp();
		else
			m_midlet.startApp();
		}

	public void start()
		{
		m_midlet.startApp();
		}

	public void stop()
		{
		m_midlet.destroyApp(true);
		}

	/**
	 * Pushes the new size to the canvas and forces surface recreation, so the next frame sets the
	 * viewport to w by h.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
		{
		m_width = w;
		m_height = h;
		Xcanvas canvas = m_midlet.m_canvas;
		canvas.m_width = w;
		canvas.m_height = h;
		canvas.sizeChanged(w, h);
		m_glInitSurface = false;
		}

	/**
	 * A new surface makes the next frame rebuild all of EGL against this holder.
	 */
	public void surfaceCreated(SurfaceHolder holder)
		{
		m_glInit = false;
		m_surfaceHolder = holder;
		}

	/**
	 * Blocks the callback thread until a running frame's xRenderEnd clears m_paint, so GL finishes
	 * drawing into the surface before it goes away. The null holder then keeps xRenderBegin from
	 * starting frames.
	 */
	public void surfaceDestroyed(SurfaceHolder holder)
		{
		while (m_paint) 
			SystemClock.sleep(10);
		m_surfaceHolder = null;
		m_glInit = false;
		}

	/**
	 * The url is used as a raw resource name as given, without the prefix and extension stripping
	 * of xResOpen. Any exception, including a null from MediaPlayer.create, yields null.
	 */
	public Player xAudioCreate(String url)
		{
		MediaPlayer mp;
		Player player;
		try
			{
			Resources res = m_activity.getResources();
			int resId = res.getIdentifier(url, "raw", m_activity.getPackageName());
			mp = MediaPlayer.create(m_activity, resId);
			mp.setOnCompletionListener(this);
			mp.setOnErrorListener(this);
			player = new Player();
			player.m_object = mp;
			}
		catch (Throwable e)
			{
			player = null;
			}
		return player;
		}

	public boolean xAudioIsPlaying(Player player)
		{
		MediaPlayer mp = (MediaPlayer)player.m_object;
		return mp.isPlaying();				
		}

	public void xAudioRelease(Player player)
		{
		MediaPlayer mp = (MediaPlayer)player.m_object;
		mp.release();
		}

	public void xAudioSeek(Player player, int offset)
		{
		MediaPlayer mp = (MediaPlayer)player.m_object;
		mp.seekTo(offset);				
		}

	/**
	 * Exceptions, such as calls on a released player, are swallowed so a failed start leaves the
	 * caller running.
	 */
	public void xAudioStart(Player player)
		{
		MediaPlayer mp = (MediaPlayer)player.m_object;
		try
			{
			if (player.m_loop > 0)
				mp.setLooping(true);
			mp.start();
			}
		catch (Throwable e)
			{
			}
		}

	/**
	 * Implemented as pause plus rewind, so the player stays usable and the next start plays from
	 * the beginning.
	 */
	public void xAudioStop(Player player)
		{
		MediaPlayer mp = (MediaPlayer)player.m_object;
		try
			{
			mp.pause();
			mp.seekTo(0);
			}
		catch (Throwable e)
			{
			}
		}

	/**
	 * EGL is released before the activity finishes.
	 */
	public void xExited()
		{
		glFinish();
		m_activity.finish();
		}

	/**
	 * Reads exactly data.length bytes from the app's private file. It returns false when the file
	 * is missing, short, or unreadable.
	 */
	public boolean xFileRead(String fn, byte[] data)
		{
		boolean ok;
		try
			{
			InputStream input = m_activity.openFileInput(fn);
			ok = x.X.xReadFully(input, data, 0, data.length);
			input.close();
			}
		catch (Throwable e)
			{
			ok = false;
			}
		return ok;
		}

	public boolean xFileWrite(String fn, byte[] data)
		{
		boolean ok;
		try
			{
			// Mode 0 is MODE_PRIVATE, which replaces any existing file.
			OutputStream output = m_activity.openFileOutput(fn, 0);
			output.write(data, 0, data.length);
			output.close();
			ok = true;
			}
		catch (Throwable e)
			{
			ok = false;
			}
		return ok;
		}

	/**
	 * Stores the decoded Bitmap in m_impl for later texture upload. Format is RGB only for a known
	 * config other than ARGB_8888, such as RGB_565; a null config counts as RGBA.
	 */
	public void xImageDecode(Image2D img, byte[] data)
		{
		Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, m_options);
		Bitmap.Config c = bm.getConfig();
		if (c != Bitmap.Config.ARGB_8888 && c != null)
			img.m_format = Image2D.RGB;
		else
			img.m_format = Image2D.RGBA;
		img.m_width = bm.getWidth();
		img.m_height = bm.getHeight();
		img.m_impl = bm;
		}

	/**
	 * Options passed to decodeByteArray; while null, the decoder defaults apply.
	 */
	BitmapFactory.Options m_options;

	/**
	 * Packs bytes into ARGB ints: 3 bytes per pixel for RGB into RGB_565, otherwise 4 (R,G,B,A)
	 * into ARGB_8888, with any non-RGB format set to RGBA. data must hold at least w*h times 3 or
	 * 4 bytes.
	 */
	public void xImageRgba(Image2D img, byte[] data, int w, int h)
		{
		int n = w * h;
		int[] px = new int[n];
		int i = 0;
		Bitmap bm;
		if (img.m_format == Image2D.RGB)
			{
			for (int j = 0; j < n; j++)
				{
				int r = data[i++] & 0xff;
				int g = data[i++] & 0xff;
				int b = data[i++] & 0xff;
				// For example, bytes 255,128,0 give 0xFF8000; alpha stays 0, which RGB_565 does
				// not store.
				px[j] = (r << 16) | (g << 8) | b;
				}
			bm = Bitmap.createBitmap(px, w, h, Bitmap.Config.RGB_565);
			}
		else
			{
			for (int j = 0; j < n; j++)
				{
				int r = data[i++] & 0xff;
				int g = data[i++] & 0xff;
				int b = data[i++] & 0xff;
				int a = data[i++] & 0xff;
				px[j] = (a << 24) | (r << 16) | (g << 8) | b;
				}
			bm = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
			img.m_format = Image2D.RGBA;
			}
		img.m_impl = bm;
		}

	/**
	 * Frees the GL buffers of the mesh's four arrays and its index buffer and resets their m_init
	 * so a later draw re-uploads them. This happens only when both surface sides exceed 240, and
	 * it needs a current context.
	 */
	public void xMeshDelete(Xmesh xMesh)
		{
		VertexBuffer vb = xMesh.m_mesh.m_vb;
		if (vb != null && m_width > 240 && m_height > 240)
			{
			glFreeVa(vb.m_verts);
			glFreeVa(vb.m_tcoords);
			glFreeVa(vb.m_colors);
			glFreeVa(vb.m_normals);
			IndexBuffer ib = xMesh.m_mesh.m_ib;
			if (ib != null)
				{
				glFreeBuffer((int[])ib.m_impl);
				ib.m_init = 0;
				}
			}
		}

	/**
	 * A frame starts only with a surface, focus and no pause; otherwise m_paint stays false and
	 * every render call this frame does nothing. A full rebuild runs before the surface step, and
	 * because glStart clears m_glInitSurface, it always recreates the surface too.
	 */
	public void xRenderBegin()
		{
		if (m_surfaceHolder != null && m_focus && !m_pause)
			{
			m_paint = true;
			if (!m_glInit)
				{
				glFinish();
				m_glInit = true;
				glStart();
				}
			if (!m_glInitSurface)
				{
				glInitSurface();
				m_glInitSurface = true;
				}
			}
		}

	/**
	 * With w 0, GL treats this as a directional light along +y and +z.
	 */
	static final float[] m_lightDir = new float[]{0, 1, 1, 0};

	/**
	 * Without a generic matrix, the projection comes from gluPerspective using the camera's
	 * vertical field of view in degrees, aspect ratio, and near and far planes.
	 */
	public void xRenderCamera(Camera cam)
		{
		if (m_paint)
			{
			GL11 gl = (GL11)m_gl;
			gl.glMatrixMode(GL11.GL_PROJECTION);
			gl.glLoadIdentity();
			// A generic camera's projection is loaded as stored, in GL's column order.
			if (cam.m_generic != null)
				{
				cam.m_generic.get(m_t.m);
				m_t.transpose();
				gl.glLoadMatrixf(m_t.m, 0);
				}
			else
				GLU.gluPerspective(gl, cam.m_fovy, cam.m_ratio, cam.m_near, cam.m_far);
			}
		}

	/**
	 * Depth writes are enabled first because glClear obeys the depth mask, and a mesh drawn with
	 * writes off would otherwise leave old depth. Depth is always cleared; colour is cleared with
	 * alpha 1 only when enabled.
	 */
	public void xRenderClear(Background bg)
		{
		if (m_paint)
			{
			GL10 gl = m_gl;
			gl.glDepthMask(true);
			int bits = GL10.GL_DEPTH_BUFFER_BIT;
			if (bg.m_colorClearEnabled)
				{
				gl.glClearColor(bg.m_r, bg.m_g, bg.m_b, 1.0f);
				bits |= GL10.GL_COLOR_BUFFER_BIT;
				}
			gl.glClear(bits);
			}
		}

	/**
	 * Checks for a lost surface or context after the swap, then clears m_paint, which ends any
	 * wait in surfaceDestroyed.
	 */
	public void xRenderEnd()
		{
		if (m_paint)
			{
			mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
			glErrCheck();
			m_paint = false;
			}
		}

	/**
	 * Uploads or refreshes every buffer for the current generation first, because each upload
	 * rebinds GL_ARRAY_BUFFER, and only then binds each buffer again for its pointer. Texture
	 * coordinates are uploaded only when the appearance has a texture.
	 */
	public void xRenderMesh(VertexBuffer vb, IndexBuffer ib, Appearance app, Transform m)
		{
		if (m_paint)
			{
			GL11 gl = (GL11)m_gl;
			Texture2D tex = app.m_texture;
			VertexArray vav = vb.m_verts;
			int vao = glVertexArray(vav);
			int vat;
			if (tex == null)
				vat = 0;
			else
				vat = glVertexArray(vb.m_tcoords);

			int vac = glVertexArray(vb.m_colors);
			int van = glVertexArray(vb.m_normals);
			int vai = glIndexBuffer(ib);
			if (tex != null)
				{
				gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
				gl.glEnable(GL11.GL_TEXTURE_2D);
				gl.glActiveTexture(GL11.GL_TEXTURE0);
				int[] i = (int[])tex.m_impl;
				boolean gen = tex.m_init != m_glGen;
				if (gen || tex.m_update)
					{
					if (i == null)
						tex.m_impl = i = new int[1];
					if (gen)
						gl.glGenTextures(1, i, 0);
					gl.glBindTexture(GL11.GL_TEXTURE_2D, i[0]);
					gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, tex.m_wrapS == Texture2D.WRAP_REPEAT ? GL11.GL_REPEAT : GL11.GL_CLAMP_TO_EDGE);
					gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, tex.m_wrapT == Texture2D.WRAP_REPEAT ? GL11.GL_REPEAT : GL11.GL_CLAMP_TO_EDGE);
					// An image loaded from a file has no Bitmap after its first upload, so every
					// new generation decodes it again from the resource.
					Bitmap bm = (Bitmap)tex.m_image.m_impl;
					if (bm == null && tex.m_image.m_filename != null)
						{
						InputStream is = xResOpen(tex.m_image.m_filename);
						bm = BitmapFactory.decodeStream(is);
						try
							{
							is.close();
							}
						catch (Throwable e)
							{
							}
						}
					int filter;
					filter = tex.m_imageFilter == Texture2D.FILTER_LINEAR ? GL11.GL_LINEAR : GL11.GL_NEAREST;
					gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
					boolean mipmap = false;
					boolean genMipmap = false;
					// Any level filter but base level selects a mipmap min filter. FILTER_NEAREST
					// gives LINEAR_MIPMAP_NEAREST over a linear image filter and
					// NEAREST_MIPMAP_NEAREST otherwise; every other level filter gives
					// LINEAR_MIPMAP_LINEAR.
					if (tex.m_levelFilter != Texture2D.FILTER_BASE_LEVEL)
						{
						mipmap = true;
						switch (tex.m_levelFilter)
							{
							case Texture2D.FILTER_NEAREST:
								filter = filter == GL11.GL_LINEAR ? GL11.GL_LINEAR_MIPMAP_NEAREST : GL11.GL_NEAREST_MIPMAP_NEAREST;
								break;
							default:
								filter = GL11.GL_LINEAR_MIPMAP_LINEAR;
								break;
							}
						genMipmap = true;
						// GL_GENERATE_MIPMAP must be set before the level 0 upload, since GL
						// builds the lower levels from that upload.
						gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, 1);
						}
					gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
					GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, bm, 0);
					if (mipmap && !genMipmap)
						{
						int lod = 1;
						Bitmap prev = bm;
						for (int sz = bm.getWidth() >> 1; sz > 0; sz >>= 1)
							{
							Bitmap mip;
							mip = Bitmap.createScaledBitmap(prev, sz, sz, true);
							GLUtils.texImage2D(GL11.GL_TEXTURE_2D, lod++, mip, 0);
							if (lod != 2)
								prev.recycle();
							prev = mip;
							}
						prev.recycle();
						}
					// Bitmaps from files are recycled right after upload to free memory. Bitmaps
					// from m_impl are kept because they cannot be reloaded.
					if (tex.m_image.m_filename != null)
						{
						tex.m_image.m_impl = null;
						bm.recycle();
						}
					tex.m_init = m_glGen;
					tex.m_update = false;
					}
				else
					gl.glBindTexture(GL11.GL_TEXTURE_2D, i[0]);
				// The texture matrix applies bias after scale, so each coordinate becomes tb +
				// tscale*t.
				gl.glMatrixMode(GL11.GL_TEXTURE);
				gl.glLoadIdentity();
				float[] tb = vb.m_tbias;
				if (tb != null)
					gl.glTranslatef(tb[0], tb[1], tb[2]);
				float tscale = vb.m_tscale;
				if (tscale != 1)
					gl.glScalef(tscale, tscale, 1);
				gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vat);
				// A stride of 8 bytes is used for 3 components and 0 (tightly packed) otherwise.
				gl.glTexCoordPointer(vb.m_tcoords.m_numComponents, vb.m_tcoords.m_byte != null ? GL11.GL_BYTE : GL11.GL_SHORT, vb.m_tcoords.m_numComponents == 3 ? 8 : 0, 0);
				}
			else
				{
				gl.glDisable(GL11.GL_TEXTURE_2D);
				gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
				}
			CompositingMode cm = app.m_cm;
			if (cm == null)
				cm = m_cmDefault;
			if (cm.depthTestEnabled)
				gl.glEnable(GL11.GL_DEPTH_TEST);
			else
				gl.glDisable(GL11.GL_DEPTH_TEST);
			gl.glDepthMask(cm.depthWriteEnabled);
			// ALPHA is standard alpha blending; ALPHA_ADD adds the source unweighted over the
			// attenuated destination.
			if (cm.m_blending == CompositingMode.ALPHA)
				{
				gl.glEnable(GL11.GL_BLEND);
				gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
				}
			else if (cm.m_blending == CompositingMode.ALPHA_ADD)
				{
				gl.glEnable(GL11.GL_BLEND);
				gl.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
				}
			else
				gl.glDisable(GL11.GL_BLEND);
			PolygonMode pm = app.m_pm;
			if (pm == null)
				pm = m_pmDefault;
			// Counter-clockwise faces are front faces; any mode but CULL_BACK disables culling.
			if (pm.m_culling == PolygonMode.CULL_BACK)
				{
				gl.glFrontFace(GL11.GL_CCW);
				gl.glEnable(GL11.GL_CULL_FACE);
				gl.glCullFace(GL11.GL_BACK);
				}
			else
				gl.glDisable(GL11.GL_CULL_FACE);
			// Transform is transposed to GL's column order before loading.
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			m.get(m_t.m);
			m_t.transpose();
			gl.glLoadMatrixf(m_t.m, 0);
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vao);
			// Short positions are decoded by GL through the modelview as T*(bias + s*v): with s
			// 0.01 and no bias, a stored 250 becomes 2.5. Each position uses 8 bytes, three shorts
			// and one unused.
			if (vav.m_float == null)
				{
				float[] vbias = vb.m_vbias;
				if (vbias != null)
					gl.glTranslatef(vbias[0], vbias[1], vbias[2]);
				float s = vb.m_vscale;
				if (s != 1)
					gl.glScalef(s, s, s);
				gl.glVertexPointer(3, GL11.GL_SHORT, 8, 0);
				}
			else
				gl.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
			// Per-vertex colours are 4 unsigned bytes. Without them, the buffer's constant colour
			// is used.
			if (vac != 0)
				{
				gl.glEnableClientState(GL11.GL_COLOR_ARRAY);
				gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vac);
				gl.glColorPointer(4, GL11.GL_UNSIGNED_BYTE, 0, 0);
				}
			else
				{
				gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
				gl.glColor4f(vb.m_r, vb.m_g, vb.m_b, vb.m_a);
				}
			// Lighting is on only when normals exist. Material state is set only when the
			// appearance has one, so otherwise the previous mesh's material stays in effect.
			if (van != 0)
				{
				gl.glEnable(GL11.GL_LIGHTING);
				if (pm.m_shading == PolygonMode.SHADE_SMOOTH)
					gl.glShadeModel(GL11.GL_SMOOTH);
				else
					gl.glShadeModel(GL11.GL_FLAT);
				gl.glEnableClientState(GL11.GL_NORMAL_ARRAY);
				gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, van);
				if (FLOAT_NORMALS || vb.m_normals.m_byte != null)
					gl.glNormalPointer(GL11.GL_BYTE, 0, 0);
				else
					gl.glNormalPointer(GL11.GL_SHORT, 8, 0);
				Material mat = app.m_material;
				if (mat != null)
					{
					gl.glMaterialfv(GL11.GL_FRONT_AND_BACK, GL11.GL_AMBIENT, mat.m_ambient, 0);
					gl.glMaterialfv(GL11.GL_FRONT_AND_BACK, GL11.GL_DIFFUSE, mat.m_diffuse, 0);
					gl.glMaterialfv(GL11.GL_FRONT_AND_BACK, GL11.GL_EMISSION, mat.m_emissive, 0);
					gl.glMaterialfv(GL11.GL_FRONT_AND_BACK, GL11.GL_SPECULAR, mat.m_specular, 0);
					gl.glMaterialf(GL11.GL_FRONT_AND_BACK, GL11.GL_SHININESS, mat.m_shininess);
					}
				}
			else
				{
				gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);
				gl.glDisable(GL11.GL_LIGHTING);
				}
			// The count is the full m_short length rather than m_n.
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, vai);
			gl.glDrawElements(ib.m_triangles ? GL11.GL_TRIANGLES : GL11.GL_TRIANGLE_STRIP, ib.m_short.length, GL11.GL_UNSIGNED_SHORT, 0);
			// Both bindings are reset so no buffer stays bound after the draw.
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
			}
		}

	/**
	 * Raw resource names carry no path prefix or extension, so "/title.png" is looked up as
	 * "title". Returns null when no such resource exists.
	 */
	public InputStream xResOpen(String url)
		{
		InputStream is = null;
		if (url.charAt(0) == '/')
			url = url.substring(1);
		int i = url.indexOf('.');
		if (i != -1)
			url = url.substring(0, i);
		Resources res = m_activity.getResources();
		int resId = res.getIdentifier(url, "raw", m_activity.getPackageName());
		if (resId != 0)
			is = res.openRawResource(resId);
		return is;
		}

	/**
	 * Wall-clock time, which jumps if the system clock is changed.
	 */
	public long xTimeMs()
		{
		return System.currentTimeMillis();
		}

	/**
	 * startActivity throws ActivityNotFoundException when no app handles ACTION_VIEW for the url.
	 */
	public void xUrlShow(String url)
		{
		Intent intent = new Intent(Intent.ACTION_VIEW);				
		intent.setData(Uri.parse(url));
		m_activity.startActivity(intent);
		}

	/**
	 * SystemClock.sleep blocks the caller for the full time and ignores interrupts.
	 */
	public void xWait(int ms)
		{
		SystemClock.sleep(ms);
		}

	}
