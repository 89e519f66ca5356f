/*
 * Animates a pool of coloured camera-facing quads, each with its own position, velocity and ARGB
 * colour in m_xyz. Callers seed particles with set and setColor, then call update once per frame.
 * updateI adds a shared vertical velocity change, integrates positions, and rebuilds the four
 * vertices and four RGBA colours of each quad it draws. It also lowers alpha so particles fade
 * out. The anchored form of update additionally moves the mesh to the anchor and scrolls particles
 * against its motion.
 */
package x;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.VertexArray;

public class Xparticles extends Xquads
    {
    final static boolean FADE = true;

    final static int P_X = 0;
    final static int P_Y = 1;
    final static int P_Z = 2;
    final static int P_DX = 3;
    final static int P_DY = 4;
    final static int P_DZ = 5;
    final static int P_ARGB = 6;
    /**
     * Seven ints per particle; P_N is the stride through m_xyz.
     */
    final static int P_N = 7;

    public int m_i;

    int m_x;
    int m_y;
    int m_z;

    public int m_n;
    public int m_radius;
    float m_scale;
    int [] m_xyz;
    int m_velz;
    /**
     * Four colour bytes per vertex, red, green, blue, alpha, refilled from m_colors on every
     * update.
     */
    VertexArray m_colorsVa;
    byte [] m_colors;
    /**
     * Time, in the units of tf, for an alpha of 255 to fade to zero.
     */
    public float m_fadeTime;

    // Initialize texture co-ordinates.
    void initTex()
        {
        short [] t = m_texturec;
        int n = m_n;
        int k = 0;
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
        m_x = 0;
        m_y = 0;
        m_z = 0;
        }

    public void set(int i, int x, int y, int z, int dx, int dy, int dz)
        {
        int i1 = i*P_N;
        int [] xyz = m_xyz;
        xyz[i1+P_X] = x;
        xyz[i1+P_Y] = y;
        xyz[i1+P_Z] = z;
        xyz[i1+P_DX] = dx;
        xyz[i1+P_DY] = dy;
        xyz[i1+P_DZ] = dz;
        }

    public void setColor(int i, int c)
        {
        m_xyz[i*P_N+P_ARGB] = c;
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
        m_mesh.setTranslation(xf, yf, zf);
        updateI(tf, scrollx, scrolly, scrollz);
        }

    void updateI(float tf, int scrollx, int scrolly, int scrollz)
        {
        int sbits = m_sbits;
        int ra = m_radius;
        int dx = (int)(m_camCos*ra);
        int dy = (int)(m_camSin*ra);
        short [] v = m_vertex;
        int j = 0;

        int [] xyz = m_xyz;

        // Frame time in 16.16 fixed point: tf 0.5 gives 32768.
        int t = (int)(65536.0f*tf);
        int vzt = mul(t, m_velz);

        byte[] ca = m_colors;
        int ci = 0;
        // Alpha removed per update. With 60 particles the fade time is 2, and tf 1/30 gives af =
        // (int)(255*0.0333/2) = 4, so an alpha of 255 reaches 0 after 64 updates.
        int af = (int)(255*tf/m_fadeTime);

        int n = m_n * P_N;
        int i = n-P_N;
        while (i >= 0)
            {
            // Every particle's vertical velocity gains the same vzt each call, so a negative
            // m_velz makes all particles accelerate downward.
            int velz  = xyz[i+P_DZ]+vzt;
            int zt = mul(t, velz);
            int z  = xyz[i+P_Z ]+zt+scrollz;
            // Below this z a particle is skipped: its m_xyz entries stay as they were, and its
            // vertex and colour slots keep what an earlier update wrote, since j and ci only
            // advance.
            boolean ok = z >= -0x640000;
            if (!ok)
                 {
                 j += 3*4;
                 ci += 4*4;
                 }
             else
                 {
                 xyz[i+P_DZ] = velz;

                 int x = (xyz[i+P_X]+mul(xyz[i+P_DX], t))+scrollx;
                 int y  = (xyz[i+P_Y]+mul(xyz[i+P_DY], t))+scrolly;
                 xyz[i+P_X] = x;
                 xyz[i+P_Y] = y;
                 xyz[i+P_Z] = z;

                short   xs, ys, zs0, zs1;
                 xs  =  (short)((  x-dx) >> sbits);
                 ys  =  (short)((  y-dy) >> sbits);
                 zs0 =  (short)(( z+ra)  >> sbits);
                 zs1 =  (short)(( z-ra)  >> sbits);

                 v[j++] = xs;
                 v[j++] = ys;
                 v[j++] = zs0;

                 v[j++] = xs;
                 v[j++] = ys;
                 v[j++] = zs1;

                 xs =  (short)(((x+dx)  >> sbits));
                 ys =  (short)(((y+dy) >> sbits));
                 v[j++] = xs;
                 v[j++] = ys;
                 v[j++] = zs0;

                 v[j++] = xs;
                 v[j++] = ys;
                 v[j++] = zs1;

                 int c =  xyz[i+P_ARGB];
                 // Unpacked from ARGB and written as RGBA to each of the quad's four vertices,
                 // sixteen bytes per particle.
                 byte a = (byte)(c>>24);
                 byte r = (byte)(c>>16);
                 byte g = (byte)(c>>8);
                 byte b = (byte)(c);

                 ca[ci++] = r;
                 ca[ci++] = g;
                 ca[ci++] = b;
                 ca[ci++] = a;

                 ca[ci++] = r;
                 ca[ci++] = g;
                 ca[ci++] = b;
                 ca[ci++] = a;

                 ca[ci++] = r;
                 ca[ci++] = g;
                 ca[ci++] = b;
                 ca[ci++] = a;

                 ca[ci++] = r;
                 ca[ci++] = g;
                 ca[ci++] = b;
                 ca[ci++] = a;

                 if (FADE)
                     {
                     // The faded alpha is stored for the next update; the bytes written above
                     // still carry this update's alpha. Masking with 0xffffff keeps the colour
                     // bits.
                     int a2 = (a&0xff)-af;
                     if (a2<0) a2 = 0;
                     xyz[i+P_ARGB] = (a2<<24)|(c&0xffffff);
                     }
                 }
            i -= P_N;
            }
        m_vertexva.set(0, m_vertexn, m_vertex);
        m_vb.setPositions(m_vertexva, m_scale, null);

        m_colorsVa.set(0, m_vertexn, ca);
        m_vb.setColors(m_colorsVa);

        m_mesh.setRenderingEnable(true);
        }

    public Xparticles(int nparticles, Appearance ap, int sbits, int radiusp, int velz)
        {
        xQuadsInit(nparticles, ap, null);

        m_n      = nparticles;
        m_radius = radiusp;
        m_sbits  = sbits;
        m_scale  = I2F * (1<<sbits);
        m_xyz    = new int[nparticles*P_N];

        m_velz     = velz;
        initTex();

        int nc = nparticles*4;
        // One entry per quad vertex, each with the four colour bytes updateI fills.
        m_colorsVa = new VertexArray(nc, 4, 1);
        m_colors = new byte[nc*4];
        m_vb.setColors(m_colorsVa);

        m_fadeTime = nparticles/30f;
        }
    }
