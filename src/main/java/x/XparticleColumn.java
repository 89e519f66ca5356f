/*
 * Animates a fixed set of camera-facing quads that drift vertically through a box around an anchor
 * point and wrap at its edges. The constructor seeds m_xyz through initRan and sets texture
 * coordinates once through initTex. Each update then moves every particle by the same vertical
 * step, wraps it, and rebuilds all quads in m_vertex for the vertex buffer. The anchored form of
 * update also scrolls particles against the anchor's motion, so they hold their world positions
 * while the box travels with it.
 */
package x;

import altaria.microedition.m3g.Appearance;

public class XparticleColumn extends Xquads
    {
    final static int P_X = 0;
    final static int P_Y = 1;
    final static int P_Z = 2;
    final static int P_N = 3;

    int m_dz;
    public int m_x;
    public int m_y;
    public int m_z;
    int m_n;
    int m_radius;
    float m_scale;
    /**
     * Three ints per particle, with x and y meant to lie within plus or minus m_radiusxy and z
     * within 0 to m_heightz.
     */
    int [] m_xyz;
    int m_radiusxy;
    int m_heightz;

    void initRan(int velz)
        {
        m_dz = velz;
        int [] xyz = m_xyz;
        int n = m_n*P_N;
        int j = n-P_N;
        while (j >= 0)
            {
            xyz[j+P_X] = xRanRange(-m_radiusxy, m_radiusxy);
            xyz[j+P_Y] = xRanRange(-m_radiusxy, m_radiusxy);
            xyz[j+P_Z] = xRanRange(0,         m_heightz);
            j -= P_N;
            }
        }

    // Initialize texture co-ordinates.
    void initTex()
        {
        short [] t = m_texturec;
        int n = m_n;
        int k = 0;
        // Corners go (0,0), (0,1), (1,0), (1,1), the same order updateI writes each quad: top then
        // bottom of the first edge, then of the second.
        while (n-- > 0)
            {
            t[k++] = 0; t[k++] = 0;
            t[k++] = 0; t[k++] = 1;
            t[k++] = 1; t[k++] = 0;
            t[k++] = 1; t[k++] = 1;
            }
        m_texCoords.set(0, m_vertexn, t);
        m_vb.setTexCoords(0, m_texCoords, 1.0f, null);
        }

    public void reset()
        {
        // A zero m_z makes the next anchored update apply no scroll, so particles don't jump by
        // the whole distance from the old anchor.
        m_z = 0;
        }

    @Override
    public void update(float tf)
        {
        updateI(tf, 0, 0, 0);
        }

    public void update(float tf, float xf, float yf, float zf)
        {
        int x0 = xF2x(xf);
        int y0 = xF2x(yf);
        int z0 = xF2x(zf);

        // Old anchor minus new: particles shift back by the anchor's movement, which keeps them
        // still in the world.
        int scrollx = m_x-x0;
        int scrolly = m_y-y0;
        int scrollz = m_z-z0;
        if (m_z == 0)
            {
            scrollx = 0;
            scrolly = 0;
            scrollz = 0;
            }
        m_x = x0;
        m_y = y0;
        m_z = z0;
        setXyz(xf, yf, zf);
        updateI(tf, scrollx, scrolly, scrollz);
        }

    void updateI(float tf, int scrollx, int scrolly, int scrollz)
        {
        int sbits = m_sbits;
        int r = m_radius;
        // Half-width of each quad along the camera's horizontal direction, so quads turn with the
        // camera; in z a quad spans plus and minus the full radius.
        int dx = (int)(m_camCos*r);
        int dy = (int)(m_camSin*r);
        short [] v = m_vertex;
        int j = 0;

        int [] xyz = m_xyz;

        int w = m_radiusxy;
        int h = m_heightz;
        int t = xF2x(tf);
        int vzt = mul(t, m_dz);
        int n = m_n * P_N;
        int i = n-P_N;
        while (i >= 0)
            {
            int x = xyz[i+P_X]+scrollx;
            int y  = xyz[i+P_Y]+scrolly;
            int z  = xyz[i+P_Z]+scrollz+vzt;
            boolean ok = false;
            // At most one axis wraps per particle per call, by a full box width in x or y (w 100,
            // x 130 gives -70) or by h in z. A particle that wrapped is stored but hidden this
            // frame.
            if (x < -w) x += (w<<1);
            else
            if (x > w)  x -= (w<<1);
            else
            if (y < -w) y += (w<<1);
            else
            if (y > w)  y -= (w<<1);
            else
            if (z < 0) z += h;
            else
            if (z > h) z -= h;
            else
            {
            ok = true;
            }
            xyz[i+P_X] = x;
            xyz[i+P_Y] = y;
            xyz[i+P_Z] = z;

            if (! ok)
                {
                // Twelve zeros collapse all four vertices to one point, so nothing shows while
                // later quads keep their fixed offsets in m_vertex.
                int k = 3*4;
                while (k > 0)
                    {
                    v[j++] = 0;
                    k--;
                    }
                }
            else
                {
                short xs, ys, zs0, zs1;
                // Shifting by sbits brings coordinates into short range; m_scale given to
                // setPositions scales them back.
                xs =  (short) (( x-dx) >> sbits);
                ys =  (short) (( y-dy) >> sbits);
                zs0 = (short) ((z+r) >> sbits);
                zs1 = (short) ((z-r) >> sbits);
                v[j++] = xs;
                v[j++] = ys;
                v[j++] = zs0;

                v[j++] = xs;
                v[j++] = ys;
                v[j++] = zs1;

                xs =  (short) (( x+dx) >> sbits);
                ys =  (short) (( y+dy) >> sbits);
                v[j++] = xs;
                v[j++] = ys;
                v[j++] = zs0;

                v[j++] = xs;
                v[j++] = ys;
                v[j++] = zs1;
                }
            i -= P_N;
            }
        m_vertexva.set(0, m_vertexn, m_vertex);
        m_vb.setPositions(m_vertexva, m_scale, null);

        m_mesh.setRenderingEnable(true);
        }

    public XparticleColumn(int nparticles, Appearance ap, int sbits, int radiusp,
        int radiusxy, int heightz, int velz)
        {
        xQuadsInit(nparticles, ap, null);

        m_n      = nparticles;
        m_radius = radiusp;
        m_sbits  = sbits;
        // I2F is 1/65536, so the scale is 2^sbits/65536 and undoes the right shift. With
        // sbits 4, a stored 65536 becomes 4096, and 4096 * 16/65536 = 1.0.
        m_scale  = I2F * (1<<sbits);
        m_xyz    = new int[nparticles*P_N];

        m_radiusxy = radiusxy;
        m_heightz  = heightz;
        // initRan reads m_n, m_radiusxy and m_heightz, so they must be set before this call.
        initRan(velz);
        initTex();
        }
    }
