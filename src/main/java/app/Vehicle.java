/*
 * Adds damage, burning, wheel-terrain contact, terrain probing and particle dust or smoke to the
 * physics object. Subclasses set m_wv, call wheel once per wheel and height to probe the ground,
 * then call dustUpdate each step. m_burning counts down in dustUpdate and grows in burn. Burning
 * and dust share one particle system, which is created on first use.
 */
package app;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.CompositingMode;
import altaria.microedition.m3g.Texture2D;

import x.Xparticles;
import x.Xphob;
import x.Xquads;
import x.Xsound;
import x.Xvector;

public class Vehicle extends Xphob {
	static final boolean DUSTALL = true;
	static final boolean SHADOW = false;
	static final float BURN_TIME = 3; // per damage point
	static final int DAMAGE_MAX_PLAYER = 100;
	static final int DAMAGE_MAX_ENEMY = 2;
	static final int FUEL_UNIT = 1000;

	float m_rad0;
	/**
	 * m_wheelsDown counts the wheels touching ground, and m_water the wet wheels; callers reset
	 * m_water each step.
	 */
	int m_wheelsDown;
	boolean m_robot;
	int m_water;
	float m_speed;
	float m_burning;

	Xparticles m_dust;
	Xquads m_shadow;
	Xvector m_wv = new Xvector(); // wheel velocity

	void shadowUpdate() {
	}

	void shadowInit() {
	}

	/**
	 * Builds one alpha-blended fade.png appearance on first call and keeps it in the static m_sap,
	 * shared by every vehicle.
	 */
	private static final Appearance tap() {
		if (m_sap == null) {
			m_sap = new Appearance();
			Texture2D t = xLoadTexture("fade.png",true);
			m_sap.setTexture(0, t);
			CompositingMode m = new CompositingMode();
			m.setBlending(CompositingMode.ALPHA); // alpha blending
			m_sap.setCompositingMode(m);
		}
		return m_sap;
	}

	static Appearance m_sap;

	/**
	 * vinit leaves damage at 1, so the first hit reaches DAMAGE_MAX_ENEMY. Only a robot with m_id
	 * 0 and enemies left then plays the stinger and lowers m_enemies. Every hit burns.
	 */
	void damage() {
		m_damage++;

		if (m_damage == DAMAGE_MAX_ENEMY && m_enemies > 0 && m_id == 0) {
			if (m_robot) {
				Xsound.play("stinger");
				m_enemies--;
			}
		}			

		burn();
	}

	/**
	 * Converts to 8 fractional bits, truncating toward zero; 1.5 gives 384.
	 */
	short xF2s(float v) {
		return (short)(v * 256);
	}

	/**
	 * dustInit clears m_burning, so it must run before the time is added. A robot adds damage
	 * times 3 seconds, so damage 2 adds 6; other vehicles reset to 3.
	 */
	void burn() {
		if (m_dust == null) {
			dustInit();
		}
		else {
			m_dust.m_mesh.setRenderingEnable(true);
			xWorld.addChild(m_dust.m_mesh);
		}

		if (m_robot) m_burning += m_damage * BURN_TIME;
		else m_burning = BURN_TIME;
	}

	/**
	 * Coordinates are scaled by 256 into the fixed form tTget takes. Blue and red ground are
	 * refused.
	 */
	boolean goodSpot(float x, float y) {
		int t;
		t = m_tm.tTget((int)(x * 256), (int)(y * 256));
		if (t == Tswf.TBLUE || t == Tswf.TRED) return false;
		return true;
	}

	/**
	 * Rotates the body offset into the world and compares its height with the terrain, which also
	 * fills the normal m_cn. Low blue ground counts as water, with the surface lowered 1.6 when
	 * the body centre is also on blue and 0.8 otherwise. Each such hit adds to m_water. A negative
	 * eps means penetration, which collides along m_cn with m_wv and returns 1. m_cp is shared
	 * scratch space.
	 */
	int wheel(int i, float x, float y, float z) {
		Xvector v = m_cp;
		v.set(x,y,z);
		m_r.multiply(v);

		float ox = v.m_x + m_x;
		float oy = v.m_y + m_y;
		float oz = v.m_z + m_z;

		float m = m_tm.tZgetf(ox,oy, m_cn);

		/* water */
		boolean w = false;
		if (m <= 1.5f 
			&& m_tm.tTget((int)(ox * 256), (int)(oy * 256)) == Tswf.TBLUE)
		{
			if (m_tm.tTget((int)(m_x* 256), (int)(m_y * 256)) == Tswf.TBLUE) m -= 1.6f;
			else m -= 0.8f;

			w = true;
			m_water++;
		}

		float eps = oz - m;

		boolean good = false;
		if (eps < 0) {
			/* collide */
			float restitution = -1.05f;
			float friction = 1f;
			if (w) {
				restitution = -1f;
				friction = 1;
			}
			phCollidePlane(m_cn, v, friction, restitution, m_wv, eps);
			good = true;
		}

		return (good)?1:0;
	}

	/**
	 * Terrain at or below 2.15 is reported 1000 higher, so callers treat it as a wall. The call
	 * overwrites m_cn and m_cp.
	 */
	float height(float xi, float yi) {
		Xvector v = m_cp;
		v.set(xi, yi,0);
		m_r.multiply(v);

		float ox = v.m_x + m_x;
		float oy = v.m_y + m_y;

		float m =  m_tm.tZgetf(ox,oy, m_cn);
		if (m <= 2.15f) m += 1000; // water

		return m;
	}

	void dustOff() {
		if (m_dust != null) {
			m_dust.m_mesh.setRenderingEnable(false);
			xWorld.removeChild(m_dust.m_mesh);
		}
	}

	void dustUpdate() {
		Xparticles m_dust = this.m_dust;

		final float smul = 6;
		final float dmul = 16;
		boolean burn;
		int i = 0;

		if (m_dust != null) {
			if (!m_dust.m_mesh.isRenderingEnabled()) {
				m_dust.m_mesh.setRenderingEnable(true);
				xWorld.addChild(m_dust.m_mesh);	
			}
		}
		else {
			return;
		}

		// Emission rate is |16 times the angular z| plus 6 times speed. Example: angular z -0.5
		// and speed 3.3333335 give 8 + 20 = 28.
		int rxv = (int)(dmul * m_av.m_z);

		if (rxv < 0) rxv = -rxv;
		rxv += (int)(smul * m_speed);
		burn = false;

		// The burn clock runs only while damage is below the type's maximum. A robot whose burn
		// ends switches its dust off. Under 1 second left, wheel dust stops; above that, smoke is
		// emitted.
		if (m_burning > 0) {
			if (m_robot) {
				if (m_damage < DAMAGE_MAX_ENEMY)
					m_burning -= xTsec;
			}
			else if (m_damage < DAMAGE_MAX_PLAYER)
				m_burning -= xTsec;

			if (m_burning < 0) {
				m_burning = 0;
				if (m_robot) {
					dustOff();
					return;
				}
			}
			else if (m_burning < 1) rxv = 0;
			else burn = true;
		}
		
		// Emits when burning, or when rxv is over 4 with a wheel down and none wet.
		if (burn || (rxv > 4 && m_wheelsDown != 0 && m_water == 0)) {

			Xvector vh = m_lv;
			int hx = xF2x(vh.m_x);
			int hy = xF2x(vh.m_y);
			int hz = xF2x(vh.m_z);
			hx >>= 3;
			hy >>= 3;
			hz >>= 3;

			int ptx = 0;
			int pty = 0;
			int ptz = 0;

			// Subtracting a negative raises the upward velocity, and smoke rises faster than dust.
			if (burn) hz -= -351425;
			else hz -= -43928;

			i = m_dust.m_i;

			if (!burn) {
				/* wheel spot */
				Xvector v = m_cp;
				v.set(m_rv.m_x - 0.16666667f,
					-m_rv.m_y,
					0);

				// Odd particle slots mirror the wheel spot to the other side.
				if ((i & 1) != 0) v.m_x = -v.m_x;

				m_r.multiply(v);

				ptx = xF2x(v.m_x);
				pty = xF2x(v.m_y);
				ptz = xF2x(v.m_z);
			}

			// One particle per call, in a ring that wraps at m_n; m_dust.m_i keeps the last slot
			// written.
			int n = 1;
			for (int c = 0; c < n; c++)
			{
				i++;
				if (i >= m_dust.m_n) {
					i = 0;
				}

				int dx = xRanRange(-I * 2 / 3, I * 2 / 3);
				int rx = hx + dx;
				int dy = xRanRange(-I * 2 / 3, I * 2 / 3);
				int ry = hy + dy;
				int dz = xRanRange(0, I * 2 / 3);
				int rz = hz + dz;

				if (burn) {
					// Smoke starts offset by half its random velocity.
					ptx += 0.5f * dx;
					pty += 0.5f * dy;
					m_dust.setColor(i, 0x80400000);
				}
				else {				
					m_dust.setColor(i, 0x50FFFFFF);
				}
				m_dust.set(i, ptx,pty,ptz, rx, ry, rz);
			}
			m_dust.m_i = i;
		}
		m_dust.update(xTsec, m_x,m_y,m_z);
	}

	/**
	 * The pool holds 60 events of 8 particles. Depth writes are off so that blended particles do
	 * not hide one another.
	 */
	void dustInit() {
		m_burning = 0;

		Appearance ap = new Appearance();
		CompositingMode cm = new CompositingMode();
		cm.setBlending(CompositingMode.ALPHA); // alpha blending
		cm.setDepthWriteEnable(false);
		ap.setCompositingMode(cm);
		ap.setTexture(0, Shot.m_tex);

		int perEvent = 8;
		int events = 60;
		int gran = 32768;
		int life = xF2x(-2.6811666f);
		m_dust = new Xparticles(events, ap, perEvent, gran, life);
		if (DUSTALL) {
			m_dust.link();
			m_dust.update(0,0,0,0);
		}
	}

	void vinit() {
		m_burning = 0;
		m_damage = 1;
	}

	Vehicle() {
		vinit();
	}

}
