package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import altaria.microedition.m3g.AppView;
import altaria.microedition.m3g.GameRunner;
import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.World;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import t.Terrain;

import x.X;
import x.Xapp;
import x.Xmidlet;
import x.Xparticles;
import x.Xphob;
import x.Xquads;
import x.Xvector;

/** The rules under play, on the shipped map without the game running. */
@RunWith(GameRunner.class)
public class RulesTest {
	static final float ROAD = 2.15625f, DRY = 3.0f, RIVER = 1.5f;

	Tswf m_tm;

	@Before
	public void setUp() {
		new AppView(Robolectric.buildActivity(Activity.class).setup().get(), new Xmidlet());
		X.xSoundOff = true;
		X.xWorld = new World();
		m_tm = new Tswf();
		m_tm.init(new Terrain(7, 1.0f, m_tm));
		Xphob.m_tm = m_tm;
		Xphob.m_all = null;
		X.xRanInit();
		// the view as the game has it at 800x480, looking east from behind (20, 60)
		X.m_camPos = new Xvector();
		X.m_camPos.set(10, 60, 0);
		Xapp.xCameraHeadingSet(-90);
		X.m_cfovh = 69.2f;
		X.m_ctanh = 0.69f;
	}

	static Tank tank(float x, float y, float heading) {
		Tank t = new Tank();
		t.phBox(1.9166667f, 3.4166667f, Tank.TANKH, Tank.TANKM); // as setType has it
		t.m_rad0 = t.m_radius;
		t.phSetXy(x, y);
		t.headingSet(heading);
		t.m_ap.fromEuler(heading, 0, 0);
		return t;
	}

	/** Runs the physics for the given seconds. */
	static void run(float s) {
		for (; s > 0; s -= 0.1f) {
			X.xTsec = 0.1f;
			Xphob.phStepAll();
		}
	}

	@Test
	public void mapHasDryBanksARiverAndLowRoads() {
		Truck v = new Truck();
		assertEquals(DRY, m_tm.tZgetf(20.5f, 60.5f), 0);
		assertEquals(DRY, m_tm.tZgetf(236.5f, 100.5f), 0);
		assertTrue(v.goodSpot(20, 60));
		assertTrue(v.goodSpot(236, 100));

		assertEquals(RIVER, m_tm.tZgetf(128.5f, 60.5f), 0);
		assertEquals(Tswf.TBLUE, m_tm.tTget(128 << 8, 60 << 8));
		assertFalse(v.goodSpot(128, 60));
		v.phSetXy(128, 60);
		assertTrue(v.height(0, 0) >= 1000); // water to the probes

		// roads on both banks and the ford: low, but dry to the probes and good for the truck
		for (float[] p : new float[][] { { 46.5f, 60.5f }, { 210.5f, 100.5f }, { 128.5f, 124.5f } }) {
			assertEquals(ROAD, m_tm.tZgetf(p[0], p[1]), 0);
			assertTrue(v.goodSpot(p[0], p[1]));
			v.phSetXy(p[0], p[1]);
			assertEquals(ROAD, v.height(0, 0), 0);
		}
		// between grid points the height runs straight from one to the next
		assertEquals((m_tm.tZgetf(103, 60) + m_tm.tZgetf(104, 60)) / 2, m_tm.tZgetf(103.5f, 60), 1e-5f);
	}

	static Xphob body(float x, float vx) {
		Xphob b = new Xphob();
		b.phBox(2, 2, 2, 1000);
		b.m_group = new Group();
		b.set(x, 0, 0);
		b.m_lv.set(vx, 0, 0);
		b.phOn();
		return b;
	}

	@Test
	public void bodiesBounceApartAndTanksRestOnTheGroundOrSinkInTheRiver() {
		Xphob b = body(1.8f, -2), a = body(0, 2);
		X.xTsec = Xphob.TSTEP;
		Xphob.phStepAll();
		// b meets a, which is ahead of it in the list: equal masses swap 0.6 of their closing speed
		assertTrue(b.phCollisionCheck());
		assertSame(a, b.m_collider);
		assertEquals(-1.2f, a.m_lv.m_x, 1e-3f);
		assertEquals(1.2f, b.m_lv.m_x, 1e-3f);
		// still touching, but parting: no more push
		Xphob.phStepAll();
		assertTrue(b.phCollisionCheck());
		assertEquals(1.2f, b.m_lv.m_x, 1e-3f);
		// a body of radius 0 (a shot) is not touched
		a.m_radius = 0;
		assertFalse(b.phCollisionCheck());
		// at different heights the push runs through both centres and turns neither body
		Xphob.m_all = null;
		b = body(1.8f, -2);
		a = body(0, 2);
		b.set(1.8f, 0, 0.5f);
		Xphob.phStepAll();
		assertTrue(b.phCollisionCheck());
		assertEquals(0, b.m_av.magnitude(), 1e-4f);
		// the distance estimate takes the largest component at full weight: 3 + 2 * 0.34375 + 1 * 0.25
		b.m_cn.set(1, 2, 3);
		assertEquals(3.9375f, b.m_cn.magnitudeApprox(), 1e-6f);

		Xphob.m_all = null;
		Tank t = tank(20, 60, -90);
		run(3);
		assertEquals(0, t.m_water);
		assertTrue(t.m_z > DRY && t.m_z < DRY + Tank.TANKH);
		assertTrue(t.m_lv.magnitudeApprox() < 0.1f);
		t.phSetXy(128, 60);
		run(3);
		assertEquals(4, t.m_water);
		assertTrue(t.m_z < RIVER);
	}

	@Test
	public void dustMovesAtItsSpeedAndASquareLiesAtItsDepth() {
		// 20 units a second for a frame of 1/30 moves 2/3 of a unit: 170 in 1/256 units
		Xparticles p = new Xparticles(1, null, 8, 0, 0);
		p.set(0, 0, 0, 0, 20 << 16, 20 << 16, 0);
		p.update(1 / 30f);
		assertEquals(170, p.m_vertex[0]);
		assertEquals(170, p.m_vertex[1]);

		Xquads q = new Xquads(1, null, null);
		q.square(0, 16, 16, 5);
		for (int i = 2; i < 12; i += 3)
			assertEquals(5, q.m_vertex[i]);
	}

	@Test
	public void robotsPickGoalsAndShotsByTheRules() {
		Tank player = tank(20, 60, -90);

		// the truck comes on low dry ground only, 33 to 50 units away, out of sight
		Truck k = new Truck();
		k.m_player = player;
		int n = 0;
		for (int i = 0; i < 500; i++)
			if (k.goalSet(false)) {
				n++;
				assertTrue(m_tm.tZgetf(k.m_x, k.m_y) <= 2.1667f);
				assertTrue(k.goodSpot(k.m_x, k.m_y));
				assertFalse(X.xVisible2d(k.m_x, k.m_y, k.m_radius));
				float d = (float) Math.hypot(k.m_x - 20, k.m_y - 60);
				assertTrue(d > 32.99f && d < 50.01f);
			}
		assertTrue(n > 0);

		// an enemy's hidden goal: 33 to 58 units from the player on good ground, out of sight
		Tank e = tank(60, 60, 90);
		e.m_robot = true;
		e.m_player = player;
		e.m_type = 1;
		X.m_difficulty = 0;
		X.m_egen = 10;
		n = 0;
		for (int i = 0; i < 200; i++)
			if (e.goalSet(false)) {
				n++;
				float d = (float) Math.hypot(e.m_goalx - 20, e.m_goaly - 60);
				assertTrue(d > 32.99f && d < 58.01f);
				assertTrue(e.goodSpot(e.m_goalx, e.m_goaly));
				assertFalse(X.xVisible2d(e.m_goalx, e.m_goaly, e.m_radius));
			}
		assertTrue(n > 0);
		assertFalse(e.m_far);
		// with few tanks left, goals move off the map: east for this side's tanks, west for the other
		X.m_egen = 2;
		e.goalSet(false);
		assertTrue(e.m_far);
		for (int i = 0; i < 1000 && !e.goalSet(true); i++)
			;
		assertTrue(e.m_goalx > 256 && e.m_goalx <= 341);
		e.m_enemy = 1;
		for (int i = 0; i < 1000 && !e.goalSet(true); i++)
			;
		assertTrue(e.m_goalx >= -85 && e.m_goalx <= 0);

		// a shot is clear unless the ground halfway rises 1 above the tanks' mean height
		e.set(60, 60, 2.5f);
		player.set(95, 60, 2.5f);
		assertTrue(e.clearShot());
		e.set(60, 165, 2.5f);
		player.set(95, 165, 2.5f); // the hill at (77, 165) stands 3.75
		assertFalse(e.clearShot());
	}
}
