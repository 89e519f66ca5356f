/*
 * Builds one mesh holding many textured, screen-aligned quads, appended left to right at a pixel
 * cursor (m_qx, m_qy) measured from the top of the screen. add writes four vertices per quad at
 * m_vi. tsa builds a single strip that links consecutive quads with degenerate triangles, so the
 * whole batch is one strip. seek rewinds the write position so quads can be overwritten. After
 * edits, update zeroes the unused tail and pushes positions and texture coordinates to the vertex
 * buffer.
 */
package x;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.CompositingMode;
import altaria.microedition.m3g.PolygonMode;
import altaria.microedition.m3g.TriangleStripArray;

/** Multiple quadrilaterals in 1 mesh */
public class Xquads extends Xmesh
{
	public TriangleStripArray m_tsa;

	/**
	 * Advances by four per quad, so getPos divides it by 4 to get the quad count.
	 */
	int m_vi; // current vertex index

	/** pixel starting coordinates */
	public int m_qx;
	int m_qy;

	float m_tscale;
	int m_x0, m_y0, m_x1, m_y1; // pick

	public void add(int x0, int y0, int x1, int y1, int w, int h) // texture
																	// corner and
																	// screen size
	{
		// Once the buffer is full, further quads are dropped without error.
		if (m_vi == m_vertexn) return;
		int sx = m_qx;
		// Screen y is flipped because m_qy counts down from the top while vertex y counts up; for
		// example, a screen height of 320 with m_qy 0 puts the top edge at 319.
		int sy = xScreenHeight - 1 - m_qy;
		// The vertex order is top-left, bottom-left, top-right, bottom-right, which is the order
		// the tsa strip expects.
		setVertex(m_vi++, sx, sy, 0, x0, y0);
		sy -= h;
		setVertex(m_vi++, sx, sy, 0, x0, y1);
		sx += w;
		setVertex(m_vi++, sx, sy += h, 0, x1, y0);
		setVertex(m_vi++, sx, sy -= h, 0, x1, y1);
		// The cursor moves right by w for the next quad, and m_qy is left unchanged.
		m_qx = sx;
	}

	public static final Appearance apAlpha(Appearance ap)
	{
		CompositingMode m = new CompositingMode();
		m.setBlending(CompositingMode.ALPHA);
		ap.setCompositingMode(m);
		return ap;
	}

	public static final Appearance apAlphaPre(Appearance ap)
	{
		CompositingMode m = new CompositingMode();
		m.setBlending(CompositingMode.ALPHA_ADD);
		ap.setCompositingMode(m);
		return ap;
	}

	public static final Appearance apTwoSided()
	{
		Appearance ap = new Appearance();
		PolygonMode p = new PolygonMode();
		p.setCulling(PolygonMode.CULL_NONE);
		ap.setPolygonMode(p);
		return ap;
	}

	public int getPos()
	{
		return m_vi >> 2;
	}

	public int getY()
	{
		return m_qy;
	}

	public void seek(int n, int sx, int sy)
	{
		// Here n counts quads, unlike square, where n is a vertex index.
		m_vi = n * 4;
		m_qx = sx;
		m_qy = sy;
	}

	public void seekXy(int sx, int sy)
	{
		m_qx = sx;
		m_qy = sy;
	}

	public void setPick(int sx, int sy, int w, int h)
	{
		m_x0 = sx;
		m_y0 = sy;
		m_x1 = sx + w;
		m_y1 = sy + h;
	}

	/** centered */
	public void square(int n, int w, int h, int z)
	{
		setVertex(n++, -w, h - 1, z, 0, 0);
		setVertex(n++, -w, -h, z, 0, 1);
		setVertex(n++, w - 1, h - 1, z, 1, 0);
		setVertex(n++, w - 1, -h, z, 1, 1);
	}

	/** one strip for all quads, joined by degenerate triangles */
	static final TriangleStripArray tsa(int n)
	{
		// Each quad takes 4 indices plus 2 repeated ones that link it to the next quad, and the
		// last link is dropped; for 2 quads the 10 indices are 0,1,2,3,3,4,4,5,6,7.
		int[] tindex = new int[n = n * 6 - 2];
		int p0 = 0;
		int t = 0;
		do
		{
			tindex[p0++] = t++;
			tindex[p0++] = t++;
			tindex[p0++] = t++;
			tindex[p0++] = t;
			if (p0 == n) break;
			tindex[p0++] = t++;
			tindex[p0++] = t;
		} while (true);
		int[] stripLengths =
		{ tindex.length };
		return new TriangleStripArray(tindex, stripLengths);
	}

	/** clears the unused vertices, then uploads */
	public void update(float tscale)
	{
		short[] v = m_vertex;
		// Zeroing every position from m_vi onward collapses stale quads to a single point, so they
		// draw nothing.
		for (int i = m_vi * 3; i < m_vertexn * 3; i += 3)
			v[i] = v[i + 1] = v[i + 2] = 0;
		update(tscale, 1, null);
	}

	public void update(float tscale, float vscale, float[] vbias)
	{
		m_texCoords.set(0, m_vertexn, m_texturec);
		m_vb.setTexCoords(0, m_texCoords, tscale, null);
		m_vertexva.set(0, m_vertexn, m_vertex);
		m_vb.setPositions(m_vertexva, vscale, vbias);
		m_mesh.setRenderingEnable(true);
	}

	public Xquads()
	{
	}

	public Xquads(int quadn, Appearance ap, TriangleStripArray tsar)
	{
		xQuadsInit(quadn, ap, tsar);
	}

	public void xQuadsInit(int quadn, Appearance ap, TriangleStripArray tsar)
	{
		if (ap == null) ap = new Appearance();
		// A strip that is passed in is used as given, which lets several meshes share one index
		// array.
		if (tsar == null) tsar = tsa(quadn);
		xMeshInit(quadn * 4, tsar, ap);
	}

}
