/*
 * Draws sprites and bitmap text from one texture atlas. open loads the texture and a table of x,
 * y, w, h rectangles. The show variants then append quads for those rectangles to the current
 * Xquads at its cursor. Several Xquads meshes can sit under m_group, all sharing one alpha-blended
 * appearance with depth testing off; newSprite or setCurrent chooses which mesh receives quads.
 * Glyph rectangles are indexed from m_fontIndex by character code. Text advances the cursor with a
 * one-pixel overlap per glyph, and update then uploads the current mesh.
 */
package x;

import java.io.IOException;
import java.io.InputStream;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.CompositingMode;
import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Node;

/**
 * Sprites and bitmap font drawn as quads from one texture
 */
public class Xsprites extends X
{
	public Appearance m_ap;

	public Group m_group = new Group();

	public int m_fontHeight;

	boolean m_changed;

	String m_filename;

	Xquads m_quad;

	public void add(Xquads mesh)
	{
		m_group.addChild(mesh.m_mesh);
	}

	public void box(int px, int py)
	{
		// builds a framed box: top row, middle, bottom row
		int s0 = m_xywh[368], t0 = m_xywh[369];
		int i = m_xywh[370], j = m_xywh[371];
		int s1 = s0 + i, t1 = t0 + j;
		Xquads p = m_quad;
		i = px - (i << 1);
		j = py - (j << 1);
		int s2 = s1 - 2, t2 = t1 - 2;
		p.add(s0, t0, s1, t1, m_xywh[370], m_xywh[371]);
		p.add(s2, t2, s1-1, t1-1, i, m_xywh[371]);
		p.add(s1, t0, s0, t1, m_xywh[370], m_xywh[371]);
		// Later rows restart at x 0, at y equal to the corner height and then at the corner height
		// plus the middle height j; the bottom corners flip t to mirror vertically.
		p.seekXy(0, m_xywh[371]);
		p.add(s2, t2, s1-1, t1-1, px, j);
		p.seekXy(0, m_xywh[371] + j);
		p.add(s0, t1, s1, t0, m_xywh[370], m_xywh[371]);
		p.add(s2, t2, s1-1, t1-1, i, m_xywh[371]);
		p.add(s1, t1, s0, t0, m_xywh[370], m_xywh[371]);
	}

	int m_n;

	int m_fontIndex;

	public int charToId(char ch)
	{
		// Glyphs start at '!' (33): '!' maps to m_fontIndex, and 'A' (65) maps to m_fontIndex+32.
		return m_fontIndex + ch - 33;
	}

	public int charWidth(char ch)
	{
		// Subtracting 1 matches the one-pixel step back in showChar, so for printable glyphs
		// stringWidth equals the drawn advance.
		return ch <= 32 ? m_spaceWidth : getWidth(charToId(ch)) - 1;
	}

	public void del(Xquads p)
	{
		// The mesh is taken out of the group first, and the platform then disposes of it.
		removeQ(p);
		m_sys.xMeshDelete(p);
	}

	public void disposeAll()
	{
		Group g = m_group;
		int n = g.getChildCount();
		// i advances only when a child is kept, because each removal shifts later children down
		// one slot; children with user ID 0 stay.
		for (int i = 0; i < n;)
		{
			Node p = g.getChild(i);
			if (p.getUserID() != 0)
			{
				g.removeChild(p);
				--n;
				continue;
			}
			i += 1;
		}
	}

	public int getFontHeight()
	{
		return m_fontHeight;
	}

	public int getHeight(int i)
	{
		// Each rectangle is four shorts: x, y, w, h.
		return m_xywh[(i << 2) + 3];
	}

	public int getPos()
	{
		return m_quad.getPos();
	}

	public int getWidth(int i)
	{
		return m_xywh[(i << 2) + 2];
	}

	/** new sprite w/additional mesh */
	public Xquads newSprite(int n)
	{
		// The mesh gets its own strip for n quads but shares m_ap with the other sprites, and it
		// becomes the target of later show calls.
		Xquads p = new Xquads(n, m_ap, null);
		m_group.addChild(p.m_mesh);
		m_quad = p;
		return p;
	}

	/**
	 * loads the texture and the sprite rectangle table (.bin)
	 */
	public void open(String filename, float tscale)
	{
		m_tscale = tscale;
		loadAppearance(filename);
		StringBuffer s = new StringBuffer();
		s.append(filename).append(".bin");
		try
		{
			m_in = xResOpen(s);
			// A missing resource returns here, before the font metrics are set.
			if (m_in == null) return;
			int i = 0;
			short[] xywh;
			// There is room for 200 rectangles.
			m_xywh = xywh = new short[200 * 4];
			do
			{
				short first = readShort();
				// A value of -1 ends the table, and m_n becomes the number of rectangles read.
				if (first == -1)
				{
					m_in.close();
					m_n = i >> 2;
					break;
				}
				xywh[i++] = first;
				xywh[i++] = readShort();
				xywh[i++] = readShort();
				xywh[i++] = readShort();
			} while (true);
		} catch (IOException e)
		{
		}
		// Font height comes from the height of the '!' glyph, and space width from the width of
		// 'i'.
		m_fontHeight = getHeight(m_fontIndex);
		m_spaceWidth = getWidth(charToId('i'));
		m_in = null;
	}

	float m_tscale;

	int m_spaceWidth;

	short[] m_xywh;

	InputStream m_in;

	private short readShort() throws IOException
	{
		// Bytes are read big-endian. At end of stream both reads give -1, and (-1<<8)|-1 is -1, so
		// a table cut off at a record boundary still ends cleanly.
		return (short) ((m_in.read() << 8) | m_in.read());
	}

	public void removeQ(Xquads p)
	{
		remove(p.m_mesh);
	}

	public void remove(Node p)
	{
		m_group.removeChild(p);
	}

	public void seek(int i, int px, int py)
	{
		m_quad.seek(i, px, py);
	}

	public void seekXy(int px, int py)
	{
		m_quad.seekXy(px, py);
	}

	public void setCurrent(Xquads p)
	{
		m_quad = p;
	}

	public void show(int i)
	{
		i <<= 2;
		int sx = m_xywh[i], sy = m_xywh[i + 1];
		int w = m_xywh[i + 2], h = m_xywh[i + 3];
		m_quad.add(sx, sy, sx + w, sy + h, w, h);
	}

	/** for scaled shapes */
	public void show(int i, int px, int py)
	{
		i <<= 2;
		int sx = m_xywh[i], sy = m_xywh[i + 1], w = m_xywh[i + 2], h = m_xywh[i + 3];
		// The texture rectangle keeps its atlas coordinates but is drawn stretched to px×py.
		m_quad.add(sx, sy, w + sx, h + sy, px, py);
	}

	public void show(String s)
	{
		for (int p0 = 0, n = s.length(); p0 < n;)
			showChar(s.charAt(p0++));
	}

	public void show(StringBuffer s, int p0, int shiftLeft, int height)
	{
		for (int n = s.length(); p0 < n; ++p0)
		{
			char ch = s.charAt(p0);
			if (ch == '\n')
			{
				Xquads p = m_quad;
				p.m_qy += m_fontHeight;
				// Drawing stops once a new line would start at or below height; each following
				// line starts at shiftLeft.
				if (p.m_qy >= height) break;
				m_quad.m_qx = shiftLeft;
			} else showChar(ch);
		}
	}

	public void showCenter(String s, int centerX)
	{
		// The shift applies to the difference, which centers the text within 0..centerX; for
		// example, centerX 240 and a width of 100 give x 70.
		m_quad.m_qx = centerX - stringWidth(s) >> 1;
		show(s);
		m_quad.m_qy += m_fontHeight;
	}

	/** adjusted for gaps */
	public void showChar(char ch)
	{
		if (ch == 32)
			m_quad.m_qx += m_spaceWidth;
		else
		{
			// Control characters other than newline draw nothing and leave the cursor where it is.
			if (ch == '\n')
			{
				m_quad.m_qx = 0;
				m_quad.m_qy += m_fontHeight;
			} else if (ch >= 33)
			{
				show(charToId(ch));
				// The next glyph overlaps this one by one pixel.
				m_quad.m_qx -= 1;
			}
		}
		
	}

	/** negative values show 0 */
	public void showInt(int decimal)
	{
		// The recursion draws higher digits first, so 305 draws 3, then 0, then 5. Digit d uses id
		// m_fontIndex+15+d, the same as charToId('0'+d), since '0' is 48.
		if (decimal >= 10) showInt(decimal / 10);
		else if (decimal < 0)decimal = 0;
		show(m_fontIndex + decimal % 10 + 15);
	}

	public int stringWidth(String s)
	{
		int w = 0;
		for (int i = 0; i < s.length(); i++)
			w += charWidth(s.charAt(i));
		return w;
	}

	private void loadAppearance(String filename)
	{
		Appearance ap = new Appearance();
		CompositingMode m = new CompositingMode();
		m.setBlending(CompositingMode.ALPHA);
		// With depth testing off, later quads simply draw over earlier ones.
		m.setDepthTestEnable(false);
		m.setDepthWriteEnable(false);
		ap.setCompositingMode(m);
		StringBuffer s = new StringBuffer(filename);
		ap.setTexture(0, xLoadTexture(s.append("_g").toString(), true));
		m_ap = ap;
	}

	public void update()
	{
		// Only the current mesh is uploaded.
		m_quad.update(m_tscale);
	}

}
