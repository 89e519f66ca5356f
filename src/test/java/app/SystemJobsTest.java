package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import altaria.microedition.m3g.AppView;
import altaria.microedition.m3g.GameRunner;
import altaria.microedition.m3g.Host;
import altaria.microedition.m3g.World;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import t.Tmodel;
import x.X;
import x.Xapp;
import x.Xmesh;
import x.Xmidlet;
import x.Xphob;
import x.Xsound;

/** Sound, saved progress, pause, input variants and rendering, through the game as it runs. */
@RunWith(GameRunner.class)
public class SystemJobsTest {
	static final long LONG = 20000;

	static int calls(String name) {
		return EGLContext.CALLS.getOrDefault(name, 0);
	}

	/** waits for n more frames on the screen */
	static void frames(Host host, int n) {
		int f = calls("eglSwapBuffers") + n;
		assertTrue(host.waitFor(() -> calls("eglSwapBuffers") >= f, LONG));
	}

	/** waits for the main menu and for its fade-in, which drops keys */
	static App menu(Host host) {
		App a = (App) host.app();
		assertTrue(host.waitFor(host::menuShown, 60000));
		frames(host, 60);
		return a;
	}

	/** picks the highlighted Continue and waits for play */
	static App play(Host host) {
		App a = menu(host);
		host.key(KeyEvent.KEYCODE_ENTER, 0);
		assertTrue(host.waitFor(() -> a.m_sprites.m_group.find('N') == null, LONG));
		return a;
	}

	/** runs the pausing step and waits until the game holds, which it marks by saving */
	static void hold(Host host, Runnable pause) {
		File prefs = new File(host.m_activity.getFilesDir(), "tankacer");
		prefs.delete();
		pause.run();
		assertTrue(host.waitFor(prefs::exists, LONG));
	}

	static MediaPlayer engine() {
		Xsound s = Xsound.isPlaying(X.SND_ENGINE);
		return s == null ? null : (MediaPlayer) s.m_player.m_object;
	}

	static boolean anyPlaying() {
		for (Xsound s = Xsound.m_sounds; s != null; s = s.m_next)
			if (s.m_playing || ((MediaPlayer) s.m_player.m_object).isPlaying())
				return true;
		return false;
	}

	@Test
	public void soundPlaysInPlayAndTheMenuSwitchMutesIt() {
		Host host = new Host(800, 480);
		try {
			App a = play(host);
			assertTrue(host.waitFor(() -> host.m_sounds.stream().anyMatch(s -> s.startsWith("engine")), LONG));
			host.key(KeyEvent.KEYCODE_SPACE, 0);
			assertTrue(host.waitFor(() -> host.m_sounds.contains("shoot"), LONG));
			assertEquals(19, a.m_tank.m_shells);

			// Back to the menu, down from Continue to Sound, switch it off, back up to Continue
			host.key(KeyEvent.KEYCODE_BACK, 0);
			menu(host);
			assertFalse(anyPlaying());
			host.key(KeyEvent.KEYCODE_DPAD_DOWN, 0);
			host.key(KeyEvent.KEYCODE_ENTER, 0);
			assertTrue(host.waitFor(() -> X.xSoundOff, LONG));
			host.m_sounds.clear();
			host.key(KeyEvent.KEYCODE_DPAD_UP, 0);
			host.key(KeyEvent.KEYCODE_ENTER, 0);
			assertTrue(host.waitFor(() -> a.m_sprites.m_group.find('N') == null, LONG));
			assertTrue(host.waitFor(() -> a.m_tank.m_timer <= 0, LONG));
			host.key(KeyEvent.KEYCODE_SPACE, 0);
			// the shot has left when the reload timer runs again
			assertTrue(host.waitFor(() -> a.m_tank.m_timer > 0, LONG));
			frames(host, 10);
			assertEquals(18, a.m_tank.m_shells);
			assertFalse(anyPlaying());
			assertTrue(host.m_sounds.isEmpty());
		} finally {
			host.stop();
		}
	}

	@Test
	public void pausingSavesProgressAndANewStartContinuesIt() {
		Host host = new Host(800, 480);
		File prefs = new File(host.m_activity.getFilesDir(), "tankacer");
		try {
			App a = menu(host);
			assertFalse(prefs.exists());
			a.m_ace = App.ACE_SOVIET;
			a.m_level = 1;
			a.m_tank.m_shells = 7;
			host.m_controller.pause();
			assertTrue(host.waitFor(prefs::exists, LONG));
		} finally {
			host.stop();
		}

		host = new Host(800, 480);
		try {
			App a = play(host);
			assertEquals(App.ACE_SOVIET, a.m_ace);
			assertEquals(1, a.m_level);
			assertEquals(7, a.m_tank.m_shells);
			// the Soviet tank, starting on the east bank
			assertEquals(App.ACE_SOVIET, a.m_tank.m_type);
			assertTrue(a.m_east);
		} finally {
			host.stop();
		}
	}

	@Test
	public void prefsHoldLittleEndianShortsWholeFuelAndPositionInEighthsOfAUnitClamped() {
		new AppView(Robolectric.buildActivity(Activity.class).setup().get(), new Xmidlet());
		X.xWorld = new World();
		Xphob.m_tm = (Tmodel) Proxy.newProxyInstance(Tmodel.class.getClassLoader(), new Class<?>[] { Tmodel.class },
				(p, m, arg) -> m.getReturnType() == float.class ? 0f : null);
		try {
			App a = new App();
			a.m_tank = new Tank();
			a.m_ace = App.ACE_GERMAN;
			a.m_level = 5;
			X.m_difficulty = 1;
			a.m_gui = false;
			a.m_tank.m_damage = 300;
			a.m_tank.m_fuel = 7999;
			a.m_tank.m_shells = 20;
			X.m_enemies = 12;
			a.m_tank.m_x = 200.5f;
			a.m_tank.m_y = 3.25f;
			a.xPrefsSave();
			byte[] b = new byte[App.PREFN];
			assertTrue(Xapp.xPrefsRead("tankacer", b));
			// controls off, German, level 5, medium, damage 300, fuel 7, 20 shells, 12 enemies,
			// x 25664 and y 416 in 1/128
			assertArrayEquals(new byte[] { 4, 1, 5, 1, 44, 1, 7, 0, 20, 0, 12, 0, 0x40, 0x64, (byte) 0xa0, 1 }, b);

			// sound and music off, controls on; ace, level and difficulty out of range
			Xapp.xPrefsWrite("tankacer", new byte[] { 3, 9, -1, 5, 10, 0, 3, 0, 2, 1, 4, 0, (byte) 0x80, 0x3f, 64, 0 });
			a = new App();
			a.m_tank = new Tank();
			assertTrue(a.xPrefsLoad());
			assertTrue(X.xSoundOff && X.xMusicOff && a.m_gui);
			assertEquals(App.ACE_SOVIET, a.m_ace);
			assertEquals(0, a.m_level);
			assertEquals(App.DIFMAX, X.m_difficulty);
			assertEquals(10, a.m_tank.m_damage);
			assertEquals(3000, a.m_tank.m_fuel);
			assertEquals(258, a.m_tank.m_shells);
			assertEquals(4, X.m_enemies);
			assertEquals(127f, a.m_tank.m_x, 0);
			assertEquals(0.5f, a.m_tank.m_y, 0);
		} finally {
			Xphob.m_all = null;
			X.xSoundOff = X.xMusicOff = false;
			X.m_difficulty = X.m_enemies = 0;
		}
	}

	@Test
	public void activityPauseAndLostFocusHoldTheGameAndItsSounds() {
		Host host = new Host(800, 480);
		try {
			App a = play(host);
			assertTrue(host.waitFor(() -> engine() != null && engine().isPlaying(), LONG));
			MediaPlayer engine = engine();

			hold(host, host.m_controller::pause);
			assertTrue(a.m_pause);
			assertFalse(engine.isPlaying());
			assertFalse(anyPlaying());
			int f = calls("eglSwapBuffers");
			host.idle(500);
			assertEquals(f, calls("eglSwapBuffers"));

			host.m_controller.resume();
			frames(host, 10);
			assertTrue(host.waitFor(() -> engine() != null && engine().isPlaying(), LONG));

			hold(host, () -> host.m_controller.windowFocusChanged(false));
			assertFalse(engine.isPlaying());
			f = calls("eglSwapBuffers");
			host.idle(500);
			assertEquals(f, calls("eglSwapBuffers"));

			host.m_controller.windowFocusChanged(true);
			frames(host, 10);
			assertTrue(host.waitFor(() -> engine() != null && engine().isPlaying(), LONG));
		} finally {
			host.stop();
		}
	}

	static MotionEvent stick(float z, float rz) {
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords() };
		pc[0].setAxisValue(MotionEvent.AXIS_Z, z);
		pc[0].setAxisValue(MotionEvent.AXIS_RZ, rz);
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
	}

	static MotionEvent motion(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, x, y, 0);
	}

	/** fires through the given input once the gun has reloaded */
	static void fires(Host host, App a, Runnable input) {
		Tank t = a.m_tank;
		assertTrue(host.waitFor(() -> t.m_timer <= 0, LONG));
		int n = t.m_shells;
		input.run();
		assertTrue(host.waitFor(() -> t.m_shells == n - 1, LONG));
	}

	@Test
	public void stickAxesHoverAndTrackballAimAndFire() {
		Host host = new Host(800, 480);
		try {
			App a = play(host);
			Tank t = a.m_tank;

			// (Shift+D-pad digits: PlayJobsTest.turretAimsByKeysAndDragsFireUsesAShell)
			// Fire TV: the right stick (Z, RZ) holds a digit key until it is centred; each move
			// here turns away from the centre, where the turret would drift back to
			X.m_atv = true;
			float h2 = t.m_tangle;
			host.m_view.onGenericMotionEvent(stick(-1, 0));
			assertTrue(host.waitFor(() -> t.m_tangle > h2, LONG));
			float b2 = t.m_bangle;
			host.m_view.onGenericMotionEvent(stick(0, -1));
			assertTrue(host.waitFor(() -> t.m_bangle < b2, LONG));
			host.m_view.onGenericMotionEvent(stick(0, 0));
			frames(host, 2);
			float b3 = t.m_bangle, h3 = t.m_tangle;
			frames(host, 10);
			assertEquals(b3, t.m_bangle, 0);
			assertEquals(h3, t.m_tangle, 0);
			X.m_atv = false;

			// Google TV: hovering moves by an eighth of the pointer's move, y up; a tap fires
			X.m_gtv = true;
			host.m_view.onGenericMotionEvent(motion(MotionEvent.ACTION_HOVER_ENTER, 80, 40));
			// the game thread turns the turret, then the barrel
			assertTrue(host.waitFor(() -> t.m_tangle != h3 && t.m_bangle != b3, LONG));
			assertEquals(h3 - 10, t.m_tangle, 0.01f);
			assertEquals(Math.min(b3 + 5, Tank.BLIMITD), t.m_bangle, 0.01f);
			float h5 = t.m_tangle;
			host.m_view.onGenericMotionEvent(motion(MotionEvent.ACTION_HOVER_MOVE, 160, 40));
			assertTrue(host.waitFor(() -> t.m_tangle != h5, LONG));
			assertEquals(h5 - 10, t.m_tangle, 0.01f);
			fires(host, a, () -> host.m_view.onTouchEvent(motion(MotionEvent.ACTION_DOWN, 700, 400)));
			X.m_gtv = false;

			// trackball: a roll turns by six times its move, a press fires
			float h4 = t.m_tangle;
			host.m_view.onTrackballEvent(motion(MotionEvent.ACTION_MOVE, 0.5f, 0));
			assertTrue(host.waitFor(() -> t.m_tangle != h4, LONG));
			assertEquals(h4 - 3, t.m_tangle, 0.01f);
			fires(host, a, () -> host.m_view.onTrackballEvent(motion(MotionEvent.ACTION_DOWN, 0, 0)));
			host.m_view.onTrackballEvent(motion(MotionEvent.ACTION_UP, 0, 0));
		} finally {
			host.stop();
		}
	}

	/** draws per frame, counted over whole frames between two holds */
	static int drawsPerFrame(Host host) {
		hold(host, () -> host.m_view.pause(true));
		int f = calls("eglSwapBuffers"), d = calls("glDrawElements"), g = calls("glGenTextures"), b = calls("glBindTexture");
		host.m_view.pause(false);
		frames(host, 20);
		hold(host, () -> host.m_view.pause(true));
		f = calls("eglSwapBuffers") - f;
		d = calls("glDrawElements") - d;
		// textures are uploaded once and then only bound
		assertEquals(g, calls("glGenTextures"));
		assertTrue(calls("glBindTexture") - b >= f);
		assertEquals(0, d % f);
		// running again, past the pause loop, which would miss a new pause at once
		host.m_view.pause(false);
		frames(host, 1);
		return d / f;
	}

	@Test
	public void framesDrawEnabledWorldMeshesAndSpritesThroughGl() {
		Host host = new Host(800, 480);
		try {
			App a = menu(host);
			assertTrue(calls("glGenTextures") > 0);
			int all = drawsPerFrame(host);
			a.m_tank.m_barrel.setRenderingEnable(false);
			assertEquals(all - 1, drawsPerFrame(host));
			X.xWorld.setRenderingEnable(false);
			int sprites = drawsPerFrame(host);
			// the menu's six bars at least
			assertTrue(sprites >= 6);
			assertTrue(sprites < all - 1);

			// deleting a mesh frees each of its GL buffers, the normals' too
			hold(host, () -> host.m_view.pause(true));
			Xmesh x = new Xmesh();
			x.m_mesh = a.m_tank.m_barrel;
			int[] normals = (int[]) x.m_mesh.getVertexBuffer().m_normals.m_impl;
			assertTrue(normals[0] != 0);
			host.m_view.xMeshDelete(x);
			assertEquals(0, normals[0]);
			host.m_view.pause(false);
		} finally {
			X.xWorld.setRenderingEnable(true);
			host.stop();
		}
	}
}
