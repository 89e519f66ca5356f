/*
 * Runs a robot truck that stays hidden while the player has enough shells, fuel and health, and
 * otherwise spawns out of sight near the player. Once active, it drives itself and switches off
 * again when far away and unseen. Each step it probes the terrain ahead, left and right, and
 * steers toward the lowest ground by stopping one side's wheels. It then hands contact and dust to
 * the Vehicle helpers.
 */
package app;

import altaria.microedition.m3g.Transform;

import x.Xvector;

public class Truck extends Vehicle {
	static final int ID_TRUCK_EMPTY = 2;
	static final int ID_TRUCK_FULL = 1;
	static final int LOW = 3;
	static final float DIST_REBOOT_TRUCK = 50;
	static final float RC = 10;

	Tank m_player;


	/**
	 * Picks a random spot 33 to 50 units from the player, at an angle off the player's heading.
	 * With vis, the angle is within half of m_cfovh plus 5; otherwise it is 10 to 30 beyond that,
	 * on a random side. The spot is rejected if it is off the 256 map, on blue or red texture,
	 * above height 2.1666667, or visible when vis is false. Only an accepted spot moves the truck.
	 * Example: m_cfovh 60 gives ai 30, so vis draws from -35 to 35.
	 */
	boolean goalSet(boolean vis) {
		boolean good = false;
		float  d = xRanRange(33,50);
		float xref = m_player.m_x;
		float yref = m_player.m_y;
		int ai = (int)(0.5f * m_cfovh);
		if (vis) {
			ai = xRanRange(-ai-5,ai+5);
		}
		else {
			ai = xRanRange(ai+10,ai+30);
			if (xRan() < 0x8000) ai = -ai;
		}

		float ggoal = m_player.m_heading + ai;
		float xt = xref - d * xSin(ggoal);
		float yt = yref + d * xCos(ggoal);
		if (xt < 0.0f || xt >= 256.0f || yt < 0.0f || yt >= 256.0f) {}
		else if (!goodSpot(xt,yt)) {}
		else if (m_tm.tZgetf(xt, yt, m_cn) > 2.1666667f) {}
		else if (!vis && xVisible2d(xt,yt,m_radius)) {}
		else {
			good = true;
			phSetXy(xt, yt);
		}

		return good;
	}

	/**
	 * m_rad0 keeps the box radius so that off() can zero m_radius and a respawn can restore it.
	 */
	public Truck() {
		m_robot = true;
		phBox(1.9166667f, 3.4166667f, 1.6666667f, 31113.3f);
		m_rad0 = m_radius;
	}

	void off() {
		m_group.setRenderingEnable(false);
		dustOff();
		m_radius = 0;
	}

	@Override
	protected boolean phStep(float dt) {
			
		// A hidden truck skips simulation while the player is well supplied. goalSet runs only
		// once the player runs low, and it places the truck only if it finds a hidden spot. When
		// placed, the truck reappears full, with damage reset to 1.
		if (!m_group.isRenderingEnabled()) {
			if ((m_player.m_shells > LOW && m_player.m_fuel > LOW * FUEL_UNIT && m_player.m_damage < 97)
				|| !goalSet(false))
			{
				return true;
			}
			else {
				m_radius = m_rad0;
				m_group.setRenderingEnable(true);
				m_ap.set(0,0,0,1);
				m_id = ID_TRUCK_FULL;
				vinit();
				m_damage = 1;
			}
		}
		else {
			/* turn off if far and !visible */
			float pdx = m_player.m_x - m_x;
			float pdy = m_y - m_player.m_y;
			// Switches off beyond 50 units when not visible, or when m_wheelsDown reads -4.
			if ((xDistApprox(pdx,pdy) > DIST_REBOOT_TRUCK && !xVisible2d(m_x,m_y,m_radius))
				|| m_wheelsDown == -4)
			{
				off();
				return true;
			}
		}

		/******** vehicle sim ********/

		 m_lf.set(0,0,m_massXg);
		 // The load force on z is set every step, before the base class integrates.
		 super.phStep(dt);

		/* adjust model */
		Transform tr = m_t;
		// tr is m_t itself, so these rotations change the physics transform that is passed to the
		// model.
		tr.postRotate(180,0,0,1);
		tr.postRotate(90,1,0,0);
		m_group.setTransform(tr);

		/********/
		boolean left = false;
		boolean right = false;
		// Water ground comes back from height() raised by 1000, so the truck steers away from it.
		// Left wins when it is lower than forward and no higher than right.
		float ec = height(0,RC); /* forward */
		float el = height(-RC,0); /* left */
		float er = height(RC,0);
		float spd = 3.3333335f;

		if (el < ec && el <= er) left = true;
		else if (er < ec) right = true;
		// The truck stops while burning, with all four wheels wet, or when empty.
		if (m_burning != 0 || m_water == 4 || m_id == ID_TRUCK_EMPTY) spd = 0;
		m_speed = spd;

		float w1 = spd;
		float w2 = spd;
		// Left stops wheels 0 and 1 (the -wx side) and speeds the other side by 1.5; right does
		// the reverse.
		if (left) {
			w1 = 0;
			w2 *= 1.5f;		
		}
		else if (right) {
			w1 *= 1.5f;
			w2 = 0;		
		}

		Xvector v = m_wv;
		v.set(0, w1, 0);
		m_r.multiply(v);

		float wx = m_rv.m_x;
		float wy = m_rv.m_y - 0.16666667f;
		float wz = -0.083333336f;
		// m_water is cleared here because each wheel() call below counts one wet wheel.
		m_water = 0;
		m_wheelsDown = wheel(0,-wx,wy,wz) + wheel(1,-wx,-wy,wz); 
		v.set(0, w2, 0);
		m_r.multiply(v);
		m_wheelsDown += wheel(2,wx,wy,wz) + wheel(3,wx,-wy,wz);
		// With two or fewer wheels touching and none wet, four zero-velocity probes at height
		// 1.6666667 give the upper body contacts. Their results are not counted.
		if (m_wheelsDown <= 2 && m_water == 0) {
			v.set(0,0,0);
			wx *= 1.1f;
			wz = 1.6666667f;
			wheel(-1,-wx,wy,wz); wheel(-1,-wx,-wy,wz);
			wheel(-1,wx,wy,wz); wheel(-1,wx,-wy,wz);
		}

		dustUpdate();
		return true;
	}
}
