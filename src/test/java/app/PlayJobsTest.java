package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import altaria.microedition.m3g.GameRunner;
import altaria.microedition.m3g.Host;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Image2D;
import altaria.microedition.m3g.Texture2D;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;

import x.X;
import x.Xphob;

/**
 * The game's jobs as a player meets them, at 800x480: the game runs in real time on its own
 * thread; the test presses keys and touches through AppView and reads what the game draws.
 */
@RunWith(GameRunner.class)
public class PlayJobsTest {
	static final long T = 30000; // bound for a state to come
	static final int H = 480;

	Host m_host;
	App m_app;
	short[] m_table; // ap2.bin: x, y, w, h of each sprite

	/** Launches the game and waits until the main menu takes keys. */
	Host start() throws IOException {
		Host h = m_host = new Host(800, H);
		assertTrue(h.waitFor(h::menuShown, 60000));
		m_app = (App) h.app();
		m_table = new short[200 * 4];
		DataInputStream in = new DataInputStream(X.m_sys.xResOpen("ap2.bin"));
		for (int i = 0; (m_table[i] = in.readShort()) != -1; i++)
			;
		in.close();
		// a menu takes keys once half faded in: 2 alpha/s, and a frame lasts 16 ms or more
		frames(20);
		return h;
	}

	void frames(int n) {
		int f = swaps() + n;
		assertTrue(m_host.waitFor(() -> swaps() >= f, T));
	}

	static int swaps() {
		return EGLContext.CALLS.getOrDefault("eglSwapBuffers", 0);
	}

	void waitFor(BooleanSupplier c) {
		assertTrue(m_host.waitFor(c, T));
	}

	void key(int code) {
		m_host.key(code, 0);
	}

	void hold(int code, int meta) {
		m_host.m_view.onKeyDown(code, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
	}

	void release(int code, int meta) {
		m_host.m_view.onKeyUp(code, new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta));
		m_host.idle(50);
	}

	/** From the main menu, Continue; waits until the menu has gone. */
	void play() {
		key(KeyEvent.KEYCODE_ENTER);
		waitFor(() -> m_app.m_sprites.m_group.find('N') == null);
	}

	/** Opens the main menu, which stops the play until Continue. */
	void menu() {
		key(KeyEvent.KEYCODE_BACK);
		waitFor(() -> m_app.m_sprites.m_group.find('N') != null);
		frames(20);
	}

	/** Puts a pooled tank at (x, y), whole and idle, before play starts. */
	static Tank put(Tank t, float x, float y) {
		t.phSetXy(x, y);
		t.m_goalx = x;
		t.m_goaly = y;
		t.m_damage = 1;
		t.m_state = Tank.STATE_SEEK;
		return t;
	}

	/** Takes the pooled enemies from first on out of play, while the game waits in a menu. */
	void parkEnemies(int first) {
		for (int i = first; i < m_app.m_tanke.length; i++)
			m_app.m_tanke[i].phOff();
	}

	boolean mapShown() {
		return X.xWorld.m_child == null;
	}

	boolean adShown() {
		return m_host.m_view.m_adView.getVisibility() == View.VISIBLE;
	}

	/** The sprites a mesh of m_sprites draws: id, x and y (down) of each quad in use. */
	List<int[]> sprites(Mesh m) {
		List<int[]> l = new ArrayList<int[]>();
		if (m.m_vb.m_verts == null)
			return l; // not drawn yet
		short[] p = m.m_vb.m_verts.m_short, tc = m.m_vb.m_tcoords.m_short;
		for (int v = 0; v + 3 < p.length / 3; v += 4) {
			if (p[v * 3] == p[v * 3 + 9] && p[v * 3 + 1] == p[v * 3 + 10])
				continue; // unused: collapsed
			for (int i = 0; m_table[i * 4] != -1; i++)
				if (tc[v * 2] == m_table[i * 4] && tc[v * 2 + 1] == m_table[i * 4 + 1] && tc[v * 2 + 6] == m_table[i * 4] + m_table[i * 4 + 2]
						&& tc[v * 2 + 7] == m_table[i * 4 + 1] + m_table[i * 4 + 3]) {
					l.add(new int[] { i, p[v * 3], H - 1 - p[v * 3 + 1] });
					break;
				}
		}
		return l;
	}

	/** Glyphs as their characters, icons as the char of their id, as the code names them. */
	static String text(List<int[]> sprites) {
		StringBuilder s = new StringBuilder();
		for (int[] q : sprites)
			s.append((char) (q[0] < 92 ? '!' + q[0] : q[0]));
		return s.toString();
	}

	/** The meshes of the sprite layer: the screen over the 3D view. */
	List<Mesh> layer() {
		List<Mesh> l = new ArrayList<Mesh>();
		Group g = m_app.m_sprites.m_group;
		for (int i = 0; i < g.getChildCount(); i++)
			if (g.getChild(i) instanceof Mesh && g.getChild(i).isRenderingEnabled())
				l.add((Mesh) g.getChild(i));
		return l;
	}

	/** The sprites of the layer's mesh that shows the given text, or "". */
	String shows(String part) {
		for (Mesh m : layer())
			if (text(sprites(m)).contains(part))
				return text(sprites(m));
		return "";
	}

	/** The file names of the pictures the sprite layer shows. */
	String pictures() {
		StringBuilder s = new StringBuilder();
		try {
			Field image = Texture2D.class.getDeclaredField("m_image");
			image.setAccessible(true);
			for (Mesh m : layer()) {
				Texture2D t = m.getAppearance(0).getTexture(0);
				if (t != null)
					s.append(((Image2D) image.get(t)).m_filename).append(' ');
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return s.toString();
	}

	static int count(String s, char c) {
		return (int) s.chars().filter(ch -> ch == c).count();
	}

	static float dist(Xphob a, float x, float y) {
		return (float) Math.hypot(a.m_x - x, a.m_y - y);
	}

	/** The x of the first glyph drawn by the mesh that shows the given text. */
	int glyphX(String part) {
		for (Mesh m : layer())
			if (text(sprites(m)).contains(part))
				for (int[] q : sprites(m))
					if (q[0] < 92)
						return q[1];
		return Integer.MIN_VALUE;
	}

	// ------------------------------------------------------------------------------------------

	@Test
	public void newGameBriefsOnTheMapUntilDismissed() throws IOException {
		Host h = start();
		try {
			key(KeyEvent.KEYCODE_DPAD_UP);
			key(KeyEvent.KEYCODE_ENTER);
			waitFor(() -> m_app.m_sprites.m_group.find('S') != null);
			key(KeyEvent.KEYCODE_DPAD_DOWN);
			key(KeyEvent.KEYCODE_DPAD_DOWN);
			key(KeyEvent.KEYCODE_ENTER);

			waitFor(() -> mapShown() && adShown() && !shows("ORDERSFROMCOMRADESTALIN").isEmpty());
			assertEquals(2, m_app.m_ace);
			assertEquals(0, m_app.m_level);
			// the Soviet flag for level 0 blinks; the six German flags on the far bank stay
			waitFor(() -> shows("ORDERS").contains("o") && count(shows("ORDERS"), 'n') == 7);
			waitFor(() -> h.m_sounds.contains("music2"));
			int x = glyphX("ORDERS");
			waitFor(() -> glyphX("ORDERS") < x - 20);

			h.tap(400, 240);
			waitFor(() -> !mapShown() && !adShown());
			assertEquals("", shows("ORDERS"));
			// a Soviet ace starts on the east bank, facing west, fully supplied
			assertTrue(m_app.m_tank.m_x >= 128);
			assertEquals(90, m_app.m_tank.m_hgoal, 0);
			assertEquals(App.NSHELL, m_app.m_tank.m_shells);
			assertEquals(App.NFUEL, m_app.m_tank.m_fuel);
		} finally {
			h.stop();
		}
	}

	@Test
	public void upDrivesLeftAndRightSteerWaterDrowns() throws IOException {
		Host h = start();
		try {
			Tank t = m_app.m_tank;
			t.phSetXy(60, 60);
			parkEnemies(0);
			play();

			int fuel = t.m_fuel;
			hold(KeyEvent.KEYCODE_DPAD_UP, 0);
			waitFor(() -> t.m_speed > 4 && t.m_x > 65);
			assertTrue(t.m_fuel < fuel);
			// the camera follows behind the tank
			waitFor(() -> {
				float dx = X.m_camPos.m_x - t.m_x, dy = X.m_camPos.m_y - t.m_y, d = (float) Math.hypot(dx, dy);
				return d > 5 && d < 11 && -dx * X.xSin(t.m_heading) + dy * X.xCos(t.m_heading) < -0.9f * d;
			});
			release(KeyEvent.KEYCODE_DPAD_UP, 0);

			float goal = t.m_hgoal, heading = t.m_heading;
			hold(KeyEvent.KEYCODE_DPAD_LEFT, 0);
			waitFor(() -> t.m_hgoal > goal + 10 && t.m_heading > heading + 5);
			release(KeyEvent.KEYCODE_DPAD_LEFT, 0);
			float goal2 = t.m_hgoal, heading2 = t.m_heading;
			hold(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
			waitFor(() -> t.m_hgoal < goal2 - 10 && t.m_heading < heading2 - 5);
			release(KeyEvent.KEYCODE_DPAD_RIGHT, 0);

			// on east into the river: deep water stops the tank and drowns it
			hold(KeyEvent.KEYCODE_DPAD_UP, 0);
			waitFor(() -> t.m_water == 4 && m_app.m_health == 0);
			assertTrue(t.m_x > 100 && t.m_x < 150);
			frames(10);
			assertTrue(t.m_speed < 0.2f);
			release(KeyEvent.KEYCODE_DPAD_UP, 0);
		} finally {
			h.stop();
		}
	}

	boolean flying(Tank t) {
		for (Xphob p = Xphob.m_all; p != null; p = p.m_phNext)
			if (p instanceof Shot && ((Shot) p).m_parent == t && ((Shot) p).m_dead == 0)
				return true;
		return false;
	}

	@Test
	public void turretAimsByKeysAndDragsFireUsesAShell() throws IOException {
		Host h = start();
		try {
			Tank t = m_app.m_tank;
			parkEnemies(0);
			play();

			hold(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.META_SHIFT_ON);
			waitFor(() -> t.m_tangle > 5);
			release(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.META_SHIFT_ON);
			hold(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.META_SHIFT_ON);
			waitFor(() -> t.m_bangle < -5);
			release(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.META_SHIFT_ON);

			// a touch on the turret spot, then a drag to the right, turns the turret right
			float a = t.m_tangle;
			h.touch(MotionEvent.ACTION_DOWN, 400, 360);
			waitFor(() -> m_app.m_turretTouch);
			h.touch(MotionEvent.ACTION_MOVE, 430, 360);
			waitFor(() -> t.m_tangle < a - 5);
			h.touch(MotionEvent.ACTION_UP, 430, 360);
			waitFor(() -> !m_app.m_turretTouch);

			int shells = t.m_shells;
			key(KeyEvent.KEYCODE_ENTER);
			waitFor(() -> t.m_shells == shells - 1 && h.m_sounds.contains("shoot"));
			waitFor(() -> t.m_timer <= 0);
			h.m_sounds.clear();
			key(KeyEvent.KEYCODE_SPACE);
			waitFor(() -> t.m_shells == shells - 2 && h.m_sounds.contains("shoot"));

			// the shell may land before the cooldown ends, and a key then is ignored
			t.m_shells = 0;
			waitFor(() -> !flying(t) && t.m_timer <= 0);
			h.m_sounds.clear();
			key(KeyEvent.KEYCODE_ENTER);
			waitFor(() -> h.m_sounds.contains("stinger5"));
			frames(10);
			assertFalse(flying(t));
			assertFalse(h.m_sounds.contains("shoot"));
			assertEquals(0, t.m_shells);
		} finally {
			h.stop();
		}
	}

	@Test
	public void enemiesShootThePlayerAndAreDestroyedAndComeBack() throws IOException {
		Host h = start();
		try {
			Tank t = m_app.m_tank, ahead = m_app.m_tanke[0];
			t.phSetXy(60, 60);
			put(ahead, 80, 60);
			put(m_app.m_tanke[1], 60, 85);
			parkEnemies(2);
			int enemies = X.m_enemies, damage = t.m_damage;
			play();

			// shells straight ahead wreck the enemy there (one may pass over while the hull rocks)
			for (int i = 0; i < 4 && ahead.m_damage < 2; i++) {
				key(KeyEvent.KEYCODE_ENTER);
				waitFor(() -> t.m_timer > 0);
				waitFor(() -> t.m_timer <= 0 && !flying(t));
			}
			waitFor(() -> ahead.m_damage == 2 && X.m_enemies == enemies - 1);
			// the other one hunts, aims and hits
			waitFor(() -> t.m_damage > damage && h.m_sounds.contains("shoot50"));

			// far from the player and out of sight, the wreck comes back whole elsewhere
			menu();
			int egen = X.m_egen;
			t.phSetXy(60, 200);
			play();
			waitFor(() -> ahead.m_damage == 1 && X.m_egen == egen - 1);
			float d = dist(ahead, t.m_x, t.m_y);
			assertTrue(d > 30 && d < 62);
		} finally {
			h.stop();
		}
	}

	@Test
	public void truckComesWhenLowAndRammingItResupplies() throws IOException {
		Host h = start();
		try {
			Tank t = m_app.m_tank;
			Truck k = m_app.m_truck;
			t.phSetXy(20, 60);
			parkEnemies(0);
			play();
			frames(30);
			assertFalse(k.m_group.isRenderingEnabled());

			menu();
			t.m_shells = 3;
			t.m_fuel = 4000;
			t.m_damage = 97;
			play();
			waitFor(() -> k.m_group.isRenderingEnabled());
			assertTrue(Xphob.m_tm.tZgetf(k.m_x, k.m_y) < 2.2f);
			float d = dist(k, t.m_x, t.m_y);
			assertTrue(d > 30 && d < 52);

			// ram it: from 5 units ahead of it on its way, facing it
			menu();
			float vx = k.m_lv.m_x, vy = k.m_lv.m_y, v = (float) Math.hypot(vx, vy);
			if (v < 0.1f) {
				vx = 1;
				vy = 0;
				v = 1;
			}
			t.phSetXy(k.m_x + 5 * vx / v, k.m_y + 5 * vy / v);
			t.m_hgoal = X.xAtan2(vx, -vy);
			t.headingSet(t.m_hgoal);
			t.m_ap.fromEuler(t.m_hgoal, 0, 0);
			t.m_av.set(0, 0, 0);
			play();
			hold(KeyEvent.KEYCODE_DPAD_UP, 0);
			waitFor(() -> {
				t.m_hgoal = X.xAtan2(t.m_x - k.m_x, k.m_y - t.m_y); // steer at it
				return k.m_id == Truck.ID_TRUCK_EMPTY;
			});
			release(KeyEvent.KEYCODE_DPAD_UP, 0);
			waitFor(() -> h.m_sounds.contains("stinger"));
			waitFor(() -> t.m_shells == 13);
			assertEquals(App.NDAMAGE, t.m_damage);
			assertTrue(t.m_fuel > 8000);
		} finally {
			h.stop();
		}
	}

	/** The HUD as the counts now are: enemies, fuel, health and shells, then the controls. */
	String hud(Tank t) {
		return "gl" + X.m_enemies + "j" + t.m_fuel / App.FUEL_UNIT + "k" + (100 - t.m_damage) + "i" + t.m_shells + "cd^b_a`";
	}

	@Test
	public void hudCountsAndRadarBlips() throws IOException {
		Host h = start();
		try {
			Tank t = m_app.m_tank;
			t.phSetXy(60, 60);
			put(m_app.m_tanke[0], 60, 80);
			put(m_app.m_tanke[1], 60, 40).m_damage = 2;
			parkEnemies(2);
			play();

			waitFor(() -> text(sprites(m_app.m_ui.m_mesh)).equals(hud(t)));
			key(KeyEvent.KEYCODE_ENTER);
			waitFor(() -> t.m_shells == App.NSHELL - 1 && text(sprites(m_app.m_ui.m_mesh)).equals(hud(t)));

			// facing east: the enemy north shows left of the radar's centre, the wreck south right
			// of it, 2 px a unit
			waitFor(() -> {
				List<int[]> r = sprites(m_app.m_radar.m_mesh);
				String s = text(r);
				if (!s.matches("p(ef|fe)"))
					return false;
				int[] e = r.get(s.indexOf('e')), f = r.get(s.indexOf('f'));
				return Math.abs(e[1] - 78) < 6 && Math.abs(e[2] - 118) < 6 && Math.abs(f[1] - 158) < 6 && Math.abs(f[2] - 118) < 6;
			});
		} finally {
			h.stop();
		}
	}

	@Test
	public void noHealthLosesWithTheNews() throws IOException {
		Host h = start();
		try {
			parkEnemies(0);
			play();
			m_app.m_tank.m_damage = 100;
			waitFor(() -> mapShown() && pictures().contains("newslose"));
			assertEquals(0, m_app.m_level);
			key(KeyEvent.KEYCODE_ENTER);
			// the next level is set up after the map has gone
			waitFor(() -> !mapShown() && m_app.m_tank.m_damage == App.NDAMAGE);
			assertFalse(pictures().contains("newslose"));
			assertEquals(0, m_app.m_level);
		} finally {
			h.stop();
		}
	}

	@Test
	public void runningDryEndsTheLevel() throws IOException {
		Host h = start();
		try {
			Tank t = m_app.m_tank;
			t.phSetXy(30, 60);
			parkEnemies(0);
			t.m_fuel = 100;
			play();
			hold(KeyEvent.KEYCODE_DPAD_UP, 0);
			waitFor(() -> mapShown() && !shows("ORDERSFROMALLIEDHQ").isEmpty());
			release(KeyEvent.KEYCODE_DPAD_UP, 0);
			assertEquals(0, m_app.m_level);
			key(KeyEvent.KEYCODE_ENTER);
			waitFor(() -> !mapShown() && t.m_fuel > App.NFUEL - App.FUEL_UNIT); // refuelled
		} finally {
			h.stop();
		}
	}

	@Test
	public void noEnemiesWinsTheLevelAndTheLiteNoticeShows() throws IOException {
		Host h = start();
		try {
			parkEnemies(0);
			play();
			X.m_enemies = 0;
			waitFor(() -> mapShown() && !shows("YOUHAVEACEDLEVEL1.PLEASEUPGRADETOFULLVERSION").isEmpty());
			assertEquals(1, m_app.m_level);
			assertTrue(h.m_sounds.contains("music3"));
			key(KeyEvent.KEYCODE_ENTER);
			// back to level 1's briefing
			waitFor(() -> mapShown() && !shows("ORDERSFROMALLIEDHQ").isEmpty());
			assertEquals(0, m_app.m_level);
			key(KeyEvent.KEYCODE_ENTER);
			waitFor(() -> !mapShown() && X.m_enemies == App.NENEMY + X.m_difficulty);
		} finally {
			h.stop();
		}
	}
}
