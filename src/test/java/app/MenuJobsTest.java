package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import altaria.microedition.m3g.GameRunner;
import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Host;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.Node;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.telbevex.tarlite.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import x.X;

/**
 * Menus, help, upgrade, exit, a size change and the ad banner as the player meets them: the game
 * runs on its host, input goes in through AppView, and what the screen shows is read back from
 * the sprites (item highlight from alpha, text from glyph quads, places from vertices).
 */
@RunWith(GameRunner.class)
public class MenuJobsTest {
	static final int UP = KeyEvent.KEYCODE_DPAD_UP, DOWN = KeyEvent.KEYCODE_DPAD_DOWN, ENTER = KeyEvent.KEYCODE_ENTER, BACK = KeyEvent.KEYCODE_BACK;
	Host m_host;
	App m_app;

	/** launches the game and waits for the main menu to take keys */
	void start() {
		m_host = new Host(800, 480);
		wait(() -> m_host.app().m_sprites != null);
		m_app = (App) m_host.app();
		menu('N');
	}

	@After
	public void stop() {
		if (m_host != null)
			m_host.stop();
	}

	void wait(BooleanSupplier condition) {
		assertTrue(m_host.waitFor(condition, 20000));
	}

	void key(int code) {
		m_host.key(code, 0);
	}

	void hold(int code, BooleanSupplier until) {
		m_host.m_view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		wait(until);
		m_host.m_view.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	static Object get(Node n, String name) {
		try {
			Field f = Node.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(n);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static float alpha(Node n) {
		return (Float) get(n, "m_alpha");
	}

	/** the mesh of the shown menu item with this id, or null */
	Mesh item(int id) {
		return (Mesh) m_app.m_sprites.m_group.find(id);
	}

	/** waits for a menu holding the item, faded in: keys are dropped while it fades in */
	void menu(int id) {
		wait(() -> {
			Mesh m = item(id);
			return m != null && alpha((Node) get(m, "m_parent")) == 1f;
		});
	}

	/** waits until the item is drawn at full alpha and every other item of its menu dimmed */
	void highlighted(int id) {
		wait(() -> {
			Mesh m = item(id);
			Group menu = m == null ? null : (Group) get(m, "m_parent");
			for (int i = 0; menu != null && i < menu.getChildCount(); i++)
				if (alpha(menu.getChild(i)) != (menu.getChild(i) == m ? 1f : 0.75f))
					return false;
			return menu != null;
		});
	}

	/** the screen centre of an item's bar, its first three quads */
	int[] centre(Mesh m) {
		short[] p = m.m_vb.m_verts.m_short;
		int x0 = p[0], x1 = p[0], y0 = p[1], y1 = p[1];
		for (int v = 1; v < 12; v++) {
			x0 = Math.min(x0, p[3 * v]);
			x1 = Math.max(x1, p[3 * v]);
			y0 = Math.min(y0, p[3 * v + 1]);
			y1 = Math.max(y1, p[3 * v + 1]);
		}
		return new int[] { (x0 + x1) / 2, X.xScreenHeight - 1 - (y0 + y1) / 2 };
	}

	/**
	 * The text a mesh shows, a row for each line: its glyph quads looked up in the ap2 table, a
	 * space where two glyphs stand apart. The widest right edge of a glyph goes to right[0].
	 */
	List<String> rows(Mesh m, int[] right) {
		HashMap<Integer, Character> glyphs = new HashMap<Integer, Character>();
		try (DataInputStream in = new DataInputStream(m_host.m_activity.getResources().openRawResource(R.raw.ap2))) {
			for (char c = '!'; c <= '|'; c++) {
				int x = in.readShort();
				glyphs.put(x << 16 | in.readShort(), c);
				in.readInt();
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		short[] p = m.m_vb.m_verts.m_short, t = m.m_vb.m_tcoords.m_short;
		List<String> rows = new ArrayList<String>();
		StringBuilder row = null;
		for (int v = 0, y = 0, x1 = 0; v < t.length / 2; v += 4) {
			Character c = glyphs.get(t[2 * v] << 16 | t[2 * v + 1]);
			// unused quads keep their texture but lie at the origin
			if (c == null || p[3 * v] == 0 && p[3 * v + 1] == 0 && p[3 * v + 9] == 0)
				continue;
			if (row == null || p[3 * v + 1] != y) {
				rows.add("");
				row = new StringBuilder();
				y = p[3 * v + 1];
			} else if (p[3 * v] != x1 - 1)
				row.append(' ');
			rows.set(rows.size() - 1, row.append(c).toString());
			x1 = p[3 * v + 6];
			right[0] = Math.max(right[0], x1);
		}
		return rows;
	}

	String label(int id) {
		return String.join("|", rows(item(id), new int[1]));
	}

	/** the sprite mesh made for n quads, or null */
	Mesh sprite(int n) {
		Group g = m_app.m_sprites.m_group;
		for (int i = 0; i < g.getChildCount(); i++) {
			Node c = g.getChild(i);
			if (c instanceof Mesh && ((Mesh) c).m_vb.m_verts != null && ((Mesh) c).m_vb.m_verts.m_short.length == n * 12)
				return (Mesh) c;
		}
		return null;
	}

	boolean adShown() {
		ViewGroup content = m_host.m_activity.findViewById(android.R.id.content);
		return ((ViewGroup) content.getChildAt(0)).getChildAt(0).getVisibility() == View.VISIBLE;
	}

	@Test
	public void mainMenuTakesKeysTapsAndBack() {
		start();
		highlighted('C');
		key(UP);
		highlighted('N');
		key(UP);
		highlighted('E');
		key(DOWN);
		highlighted('N');
		key(ENTER);
		menu('G');
		assertNull(item('N'));
		key(BACK);
		wait(() -> item('G') == null);

		// Back in play opens the menu again. A press on an item highlights it, the release picks it.
		key(BACK);
		menu('N');
		boolean off = X.xSoundOff;
		int[] c = centre(item('S'));
		m_host.touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		highlighted('S');
		assertEquals(off, X.xSoundOff);
		m_host.touch(MotionEvent.ACTION_UP, c[0], c[1]);
		wait(() -> label('S').equals(off ? "Sound: on" : "Sound: off"));
		assertEquals(!off, X.xSoundOff);

		key(BACK);
		wait(() -> item('N') == null);
	}

	@Test
	public void newGameMenuSetsDifficultyControlsAndStartsTheCampaign() {
		start();
		key(UP);
		key(ENTER);
		menu('G');
		highlighted('A');
		key(DOWN);
		key(DOWN);
		key(DOWN);
		highlighted('L');
		String[] names = { "easy", "medium", "hard" };
		int d0 = X.m_difficulty;
		assertEquals("Level: " + names[d0], label('L'));
		for (int i = 1; i <= 3; i++) {
			String name = names[(d0 + i) % 3];
			key(ENTER);
			wait(() -> label('L').equals("Level: " + name));
			assertEquals((d0 + i) % 3, X.m_difficulty);
		}
		key(DOWN);
		highlighted('C');
		boolean gui = m_app.m_gui;
		assertEquals(gui ? "Controls: on" : "Controls: off", label('C'));
		key(ENTER);
		wait(() -> label('C').equals(gui ? "Controls: off" : "Controls: on"));
		assertEquals(!gui, m_app.m_gui);
		key(DOWN);
		highlighted('B');
		key(ENTER);
		wait(() -> item('G') == null);
		assertEquals(0, m_app.m_ace);

		// a player part way through: a new German campaign starts over, refilled and repaired
		key(BACK);
		menu('N');
		key(UP);
		key(ENTER);
		menu('G');
		m_app.m_level = 1;
		m_app.m_tank.m_shells = 5;
		m_app.m_tank.m_fuel = 1234;
		m_app.m_tank.m_damage = 10;
		key(DOWN);
		highlighted('G');
		key(ENTER);
		// the campaign map shows with the world's children taken off
		wait(() -> X.xWorld.m_child == null);
		assertEquals(1, m_app.m_ace);
		assertEquals(0, m_app.m_level);
		assertEquals(20, m_app.m_tank.m_shells);
		assertEquals(10000, m_app.m_tank.m_fuel);
		assertEquals(90, m_app.m_tank.m_damage);
	}

	@Test
	public void helpIsWrappedToTheBoxScrolledAndLeft() throws IOException {
		start();
		key(DOWN);
		key(DOWN);
		highlighted('H');
		key(ENTER);
		// the text is laid out before the box fades in
		wait(() -> sprite(1000) != null && alpha(sprite(1000)) == 1f);
		Mesh help = sprite(1000);
		int[] right = new int[1];
		List<String> page = rows(help, right);
		String text;
		try (InputStream in = m_host.m_activity.getResources().openRawResource(R.raw.help)) {
			text = new String(in.readAllBytes(), "US-ASCII");
		}
		List<String> lines = Arrays.asList(text.split("\r?\n"));
		assertEquals(lines.get(0), page.get(0));
		// the long paragraph is broken at spaces into rows that stay inside the box
		int n = page.indexOf(lines.get(3));
		assertTrue(n > 2);
		assertEquals(lines.get(1), String.join(" ", page.subList(1, n)));
		int box = 0;
		short[] p = help.m_vb.m_verts.m_short;
		for (int v = 0; v < 28; v++)
			box = Math.max(box, p[3 * v]);
		assertTrue(right[0] + " " + box, right[0] <= box);

		// held Down shows later whole lines, held Up brings the page back
		hold(DOWN, () -> {
			List<String> r = rows(help, new int[1]);
			int k = r.isEmpty() ? -1 : page.indexOf(r.get(0));
			return k > 0 && r.subList(0, page.size() - k).equals(page.subList(k, page.size()));
		});
		hold(UP, () -> rows(help, new int[1]).equals(page));

		key(BACK);
		wait(() -> sprite(1000) == null);
		int frames = EGLContext.CALLS.get("eglSwapBuffers");
		wait(() -> EGLContext.CALLS.get("eglSwapBuffers") > frames + 10);
	}

	@Test
	public void upgradeOpensTheStoreLink() {
		start();
		key(DOWN);
		key(DOWN);
		key(DOWN);
		highlighted('U');
		key(ENTER);
		wait(() -> sprite(120) != null);
		key(ENTER);
		wait(() -> shadowOf(m_host.m_activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(m_host.m_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().startsWith("market://details?id="));
		wait(() -> sprite(120) == null);
	}

	@Test
	public void exitSavesAndFinishes() throws IOException {
		start();
		key(DOWN);
		key(ENTER);
		wait(() -> X.xSoundOff);
		key(DOWN);
		key(DOWN);
		key(DOWN);
		highlighted('E');
		key(ENTER);
		wait(m_host.m_activity::isFinishing);
		// the store's byte count, the record's length, then its 16 bytes of prefs: sound off is bit 1
		byte[] b = Files.readAllBytes(new File(m_host.m_activity.getFilesDir(), "tankacer").toPath());
		assertEquals(16, b[7]);
		assertEquals(1, b[8] & 1);
	}

	@Test
	public void sizeChangeRebuildsTheMenu() {
		start();
		Mesh n = item('N');
		assertEquals(400, centre(n)[0], 1);
		shadowOf(m_host.m_view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 800);
		wait(() -> item('N') != null && item('N') != n);
		menu('N');
		assertEquals(240, centre(item('N'))[0], 1);
		// taps find the items at their new places
		boolean off = X.xSoundOff;
		int[] c = centre(item('S'));
		m_host.tap(c[0], c[1]);
		wait(() -> X.xSoundOff != off);
	}

	@Test
	public void adShowsOnMenusAndMapAndHidesInPlay() {
		start();
		assertTrue(adShown());
		key(BACK);
		wait(() -> item('N') == null && !adShown());
		key(BACK);
		menu('N');
		wait(this::adShown);
		key(UP);
		key(ENTER);
		menu('A');
		key(ENTER);
		wait(() -> X.xWorld.m_child == null && adShown());
		key(ENTER);
		wait(() -> X.xWorld.m_child != null && !adShown());
	}
}
