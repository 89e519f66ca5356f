/*
 * Builds a 256 by 256 terrain from a contour polygon and gives each colour region a texture, shade
 * and friction. It then serves height, shading, texture and segment-crossing queries from that
 * data. init must run first, since it fills m_contour and the height cache m_z. Integer queries
 * take coordinates with 8 fractional bits, while the float queries take cell units. textureSet
 * swaps between two texture sets and makes cached terrain squares reload.
 */
package app;

import t.Terrain;
import t.Tmodel;
import t.Tsquare;

import render.VpolyTerrain;
import render.Vpolyn;
import render.Vswf;

import x.Xvector;

public class Tswf implements Tmodel {
static final int WORLDDIM = 256;
static final int ZDIM = 256;
/**
 * A height byte is scaled by ZMUL 12 in the 8-bit fixed form, or by ZMULF 0.046875 (12/256) in
 * float.
 */
static final float ZMULF = 0.046875f;
static final int ZMUL = 12;

static final boolean TANK = true;
static final boolean PAR3 = false;

/**
 * TX and TY index the crossing point in the textures array, and TA and TB index the textures on
 * either side.
 */
static final int TX = 0;
static final int TY = 1;

static final int TA = 2;
static final int FB = 8;
static final int FBITS = FB<<1;
static final int FI = 256;
static final int FM = 0xff;
static final int TB = TA + 1;
static final int I = 1<<FBITS;

static final int TWHITE = 0;
static final int TMAGENTA = 1;
static final int TBLUE = 2;
static final int TRED = 3;
static final int TGREEN = 4;
static final int TYELLOW = 5;
static final int TCYAN = 6;
static final int TEXN = TCYAN + 1;


	/**
	 * Starts at 0, matching the set that init loads, so textureSet(t, 0) right after init does
	 * nothing.
	 */
	int m_tset;

	Vswf m_swf;
	VpolyTerrain m_contour;
	byte[] m_z;

	/**
	 * The Vswf and contour are created and the textures loaded only on the first call; later calls
	 * rebuild the map into the same contour.
	 */
	void init(Terrain t) {
		VpolyTerrain ct;

		if (m_swf == null)
		{
			m_swf = new Vswf();
			ct = new VpolyTerrain();
			m_contour = ct;
			t.tex(TWHITE,"a_white");
			t.tex(TMAGENTA,"a_magenta");
			t.tex(TBLUE,"a_blue");
			t.tex(TRED,"a_red");
			t.texAlias(TGREEN,TWHITE);
			t.tex(TYELLOW,"a_yellow");
			t.tex(TCYAN,"a_cyan");
		}
		else ct = m_contour;

		String mapName = "c0_tankace";
		int nedges = 6400;

		m_swf.make(ct,mapName, WORLDDIM, ZDIM, nedges,64,0);

		/* set equivalent surfaces */
		int[] sc = ct.m_color;
		int n = ct.m_colorn - 1;
		// Each contour colour is sorted by which RGB channels are nonzero, with friction as a
		// fraction of 65536; the blue case doubles 32768 to 65536. Example: 0x00C000 becomes
		// green, friction 19660, shade 192. Black or all-three colours stay white with shade b.
		for (int i = n; i >= 0; i--)
		{
			int r,g,b;
			int c = sc[i];
			r = (c >> 16) & 0xff;
			g = (c >> 8) & 0xff;
			b = c & 0xff;
			int ta = TWHITE;
			int fric = 128 << 8;
			int rest = 0;

			int shade;
			// A colour with only the blue channel set is blue; mixed channels pick the other
			// textures, and shade keeps one channel.
			if (r == 0 && g == 0 && b != 0) {fric <<= 1; ta = TBLUE; shade = b;}
			else if (r ==0 && g != 0 && b == 0) {fric = 19660; ta = TGREEN; shade = g;} //0.3
			else if (r != 0 && g == 0 && b == 0) {fric = 39321; ta = TRED; shade = r;} // 0.6
			else if (r ==0 && g != 0 && b != 0) {fric = 19660; ta = TCYAN; shade = b;} // 0.3
			else if (r != 0 && g == 0 && b != 0) {ta = TMAGENTA; shade = b;}
			else if (r != 0 && g != 0 && b == 0) {fric = 45875; ta = TYELLOW; shade = r;} // .7
			else shade = b;

			ct.setTexture(i, ta);
			ct.setColor(i, shade);
			ct.setFrictionRestitution(i,fric, rest);
		}
		// Colour index 0 is forced to blue, shade 32, after the loop, overriding what the loop
		// chose.
		ct.setTexture(0, TBLUE);
		ct.setColor(0, 32);

		ct.makeHeight();
		m_z = ct.m_zcache;
	}

	@Override
	public void textureSet(Terrain t, int set) {
		// Only a change of set does anything. Any nonzero set loads the b_ textures, and set 0
		// aliases green to white.
		if (set != m_tset) {
			m_tset = set;
			if (set == 0) {
				t.tex(TWHITE,"a_white");
				t.tex(TMAGENTA,"a_magenta");
				t.tex(TBLUE,"a_blue");
				t.tex(TRED,"a_red");
				t.texAlias(TGREEN,TWHITE);
				t.tex(TYELLOW,"a_yellow");
				t.tex(TCYAN,"a_cyan");
			}
			else {
				t.tex(TWHITE,"b_white");
				t.tex(TMAGENTA,"b_magenta");
				t.tex(TBLUE,"b_blue");
				t.tex(TRED,"b_red");
				t.tex(TGREEN,"b_green");
				t.tex(TYELLOW,"b_yellow");
				t.tex(TCYAN,"b_cyan");
			}

			/* flush */
			for (int i = 0; i < 49; i++)
			{
				Tsquare p = t.m_t[i];
				if (p != null) {
					p.m_gx = -1;
					p.m_gy = -1;
				}
			}
		}
	}

	@Override
 	public int tIget(int x, int y) {
		// Shading comes from the height step to the cell one unit along +x and -y, halved. Its
		// absolute value is taken from 255 and held at 128 or more. Example: heights 1200 and 1260
		// give 30, so the result is 225; a step of 400 gives 55, which becomes 128.
		int v = tZget(x,y);

		int v2 = tZget(x + FI, y - FI);

		x = v2 - v;
		x >>= 1;

		v = x;
		if (v > 0) v = -v;
		v += FM; // 255
		if (v < 128) v = 128;

		return v;
	}

	/** Walks the contour edges of the row containing ybase.
		On a crossing, stores the point in textures[0..1] and the
		textures on both sides in textures[TA] and textures[TB].
	*/
	@Override
	public boolean  tLineIntersect(int ybase, int x, int y, int x2, int y2, int[] textures) {
		boolean z = false;
		int ymax, xmin, xmax;
		if (x < x2) { xmin = x; xmax =x2; } else { xmin = x2; xmax = x; }

		// ytile is the cell row. The row's edges run from m_ybucket[ytile] up to, but not
		// including, m_ybucket[ytile+1]. Each edge spans yt to ymax, one cell higher.
		int ytile = ybase>>FB;
		int yt = ytile<<FB;
		ymax = yt + FI;

		Vpolyn poly = m_contour;
		int et = poly.m_ybucket[ytile];
		int eT = poly.m_ybucket[ytile + 1];

		int[] etable = poly.m_et;
		int[] textureIndex = poly.m_texlibi;

		// texa is the texture to the left of the current edge, starting at 0. When the edges run
		// out, the segment lies in texa.
		int texa = 0;
		do {
			if (et >= eT) { 
				textures[TA] = texa; 
				break;
			}

			// An edge word packs its start x in the low 13 bits, a texture slot in bits 13 to 18,
			// and its x extent from bit 19 up. Both ends are scaled by 16. Example:
			// (3<<19)|(5<<13)|100 runs from 1600 at yt to 1648 at ymax, with slot 5.
			int t = etable[et];
			int xt = (t & 0x1fff);
			int xt2 = xt + (t >> 19);
			int xt21 = (xt << 4);
			int xt22 = (xt2 << 4);
			int texb = textureIndex[(t>>13)&0x3f];
			boolean flip = false;

			// An edge with the same texture on both sides is no boundary and is skipped.
			if (texa == texb);
			else{
				// For a rising segment, both ends at or left of the edge ends mean the segment
				// lies in texa. Ends on different sides, which the XOR tests, mark a possible
				// crossing.
				if (y < y2) { 
					if (x <= xt21  && x2 <= xt22) {
						textures[TA] = texa; 
						break;
					}
					 else if ( x <= xt21 ^ x2 <= xt22) z = true;
				}
				else
				if ( y > y2) {
					if (x2 <= xt21  && x <= xt22) {
						if ( x2 == xt21  && x == xt22) { 	
							textures[TA] = texb;  
						}
						else textures[TA] = texa; 
						break;
					}
					else if ( x2 <= xt21  ^ x <= xt22) z = true;
				}

				else
				if (y == yt) {
					if (xmax <= xt21 ) { textures[TA] = texa; break;} 
					else 
					if ( xmin <= xt21 && xt21 <= xmax) { z = true;  }
				}
				else if (xmax <= xt22 ) {textures[TA] = texa; break;}
				else 	
				if ( xmin <= xt22 && xt22 <= xmax) { z = true; }
			}

			if (z) {
				// TA and TB are written and the walk stops even when the exact test returns false.
				// The pair is swapped when the edge's point on the start row lies left of x. Ties
				// go to the other end, and then to whether the segment descends.
				z = tLineIntersect2(x,y,x2,y2, xt21,yt, xt22, ymax, textures);
				if (y == yt) {
					if (x == xt21) {
						if (xt22 == x2) flip = (y > y2);
						else if (xt22 < x2) flip = true;
					}
					else if (xt21 < x) flip = true;
				}
				else {
					if (xt22 == x) {
						if (xt21 == x2) flip = (y > y2);
						else if (xt21 < x2) flip = true;
					}
					else if (xt22 < x) flip = true;
				}
				if (flip) { int i = texa; texa = texb; texb = i; }
				textures[TA] = texa; textures[TB] = texb;
				break;
			}
			else { texa = texb; et++; }
		} while (true);

		return z;
	}

	/**
	 * Finds where segment (x,y)-(x2,y2) crosses (x3,y3)-(x4,y4), using parameters with 16
	 * fractional bits. The parameter on the first segment must lie strictly inside it, while the
	 * second's may touch its ends. Parallel segments give false. Example: (0,0)-(10,10) against
	 * (0,10)-(10,0) gives denom -200 and both parameters 32768, so pout becomes (5,5).
	 */
	static boolean tLineIntersect2(int x, int y, int x2, int y2, int x3, int y3, int x4, int y4, int[] pout) {
		boolean z;
		int i;
		/* order the first segment by x */
		if (x > x2 || (x == x2 && y>y2)) {
			i = x; x = x2; x2 = i;
			i = y; y = y2; y2 = i;
		}

		int denom  = (y4-y3)*(x2-x) - (x4-x3)*(y2-y);
		if (denom == 0) z = false;
		else {
			int numera = (x4-x3)*(y-y3) - (y4-y3)*(x-x3);
			if (numera == 0) z = false;
			else {
				long v = (long)numera << FBITS;
				numera = (int)(v/denom);
				int numerb = (x2-x)*(y-y3) - (y2-y)*(x-x3);
				v = (long)numerb << FBITS;
				numerb = (int)(v/denom);
				if (numera > 0 && numera < I
					&& numerb >= 0 && numerb <= I)
				{
					pout[0] = (((x2-x)*numera)>>FBITS) + x;
					pout[1] = (((y2-y)*numera)>>FBITS) + y;
					z = true;
				}
				else z = false;
			}
		}

		return z;
	}

	@Override
	public int tTget(int x, int y) {
		// Keeps the low 16 bits of each fixed coordinate and shifts them up by 8 for getXy2. It
		// returns the region's texture slot.
		x = (x & 0xffff) << 8; y = (y & 0xffff) << 8;
		VpolyTerrain ct = m_contour;
		int i = ct.getXy2(x,y);
		return ct.m_texlibi[i];
	}

	@Override
	public int tZget(int x, int y) {
		// Bits 8 to 15 pick the cell, wrapping at 256, and the low 8 bits are the fraction. It
		// blends toward only one neighbour: +x, +y, or the diagonal when both fractions are
		// nonzero, weighted by dx. Example: x 0x0180 and y 0x0200 gives cell 513, blended halfway
		// to 514. Past the last row there is no blend.
		int dx = x & FM;
		int dy = y & FM;
 
		int ix = ((x >> FB) & 0xff);
		int iy = ((y >> FB) & 0xff);
		int i = iy*WORLDDIM + ix;
		int vm = (m_z[i] & 0xff)*ZMUL;

		if (dx != 0 || dy != 0){
			if (dx != 0) i++;
			if (dy != 0) {
				i += WORLDDIM;
				if (dx == 0) dx = dy;
			}
			if (i < WORLDDIM*WORLDDIM) {
				int vm2 = (m_z[i] & 0xff)*ZMUL;
				vm += (((vm2 - vm) * dx) >> FB);
			}
		}

		return vm;
	}

	@Override
	public float tZgetf(float x, float y) {
		return tZgetf(x,y,null);
	}

	@Override
	public float tZgetf(float x, float y, Xvector pn) {
		/* z0 z1
		   z2 z3 */
		int ix = (int)x;
		int iy = (int)y;
		float dx = x - ix;
		float dy = y - iy;

		ix &= 0xff;
		iy &= 0xff;
		int ix2 = (ix + 1)&0xff;
		int iy2 = (iy + 1)&0xff;

		float z0 = (m_z[iy*ZDIM + ix]&0xff)*ZMULF;
		float z1 = (m_z[iy*ZDIM + ix2]&0xff)*ZMULF;
		float z2 = (m_z[iy2*ZDIM + ix]&0xff)*ZMULF;
		float z3 = (m_z[iy2*ZDIM + ix2]&0xff)*ZMULF;

		float pz;
		float n0;
		float n1;

		if (dx <= dy) {
			dy = 1 - dy;
			pz = z2;
			n0 = z3 - z2;
			n1 = z0 - z2;
			if (pn != null) pn.set(-n0,n1, 1);
		}
		else {
			dx = 1 - dx;
			pz = z1;
			n0 = z0 - z1;
			n1 = z3 - z1;
			if (pn != null) pn.set(n0,-n1, 1);
		}

		n0 = n0*dx + n1*dy;

		return pz + n0;
	}

}
