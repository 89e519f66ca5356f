/*
 * Renders terrain from the parent's edge-table regions: each region's color index selects a tiled
 * 64x64 texture, and makeHeight turns the low byte of each region's color into a blurred 256x256
 * altitude map. getHeight interpolates that map at 16.16 world points, getLighting shades texels
 * by the height drop toward the next diagonal cell, and both draw methods step world position by
 * scaleinv per screen pixel. makeHeight reads m_ybucket as contiguous rows, so the edge table must
 * be finished first, and lighting reads the map it builds.
 */
package render;

//doesn't require presorted polygon
//supports smooth altitude
public class VpolyTerrain extends Vpolyn {

    public static final int WORLDBITS = 8; // # top level quads
    public static final int WORLDDIM = 1 << WORLDBITS;
    public static final int WORLDDIMF = WORLDDIM << 16;

    static final boolean HDOUBLE4 = true; // double smooth pixel
    static final int LIGHTSHIFT = HDOUBLE4? 1 : 0; // lighting shift
    static final int LIGHTMIN = -32768;
    static final int LIGHTMAX = +32768;
    static final boolean SMOOTH_SHADING = false;

    static final int TEXBITS = 6; // texture dimension as power of 2
    static final int TEXDIM = 1 << TEXBITS; // texture dimension (e.g., 64)
    static final int TEXMASK = TEXDIM - 1; // 111111 mask
    static final int TEXSHIFT = 16; // as fixed point
    static final int TEXFRACMASK = (1 << TEXSHIFT) - 1;
    static final int TEXSIZE = TEXDIM * TEXDIM; // 4096;

    // altitude cache (Z-cache, 'height field' of terrain altitude)
    static final int ZCBITS = 8; // 2^8 subdivisions
    static final int ZCDIM = 1 << ZCBITS;
    static final int ZCFRAC = 16;
    static final int ZHMASK = TEXSIZE - 1; // 4095 mask
    static final int ZHS = 12; // fraction bits of an interpolated altitude
    static final int ZHI = 1 << ZHS; // 4096
    static final int ZL = 1 << 16; // 65536
    static final int ZCSIZE = ZCDIM * ZCDIM; // 65536
    static final int ZCDBITS = 3; // 2^3;
    static final int ZCDIA = 1 << ZCDBITS; // diameter
    static final int ZCR = 0;

    public int[] m_textures; // texture library texels, TEXSIZE per texture

    /**
     * Row-major altitude bytes, read unsigned, at index (y << WORLDBITS) | x.
     */
    public byte[] m_zcache; // 2^8x2^8 = 2^16

    int m_zout; // altitude outside of world

    /**
     * Gives each cell the low byte of its region's color, row by row: a row starts with color 0
     * and switches to an edge's right-side color from that edge's pixel column on. Edges are
     * consumed in one pass from m_ybucket[0], so the table must hold exactly WORLDDIM contiguous
     * rows.
     */
    public void makeHeight() {
        byte[] z = m_zcache;
        if (z == null) z = new byte[WORLDDIM * WORLDDIM];
        byte u = (byte) m_color[0];
        int t;
        int zi = 0;
        int e = m_ybucket[0];
        int[] et = m_et;
        int hi;
        for (int y = 1; y <= WORLDDIM; y++) {
            int elast = m_ybucket[0 + y];
            int x = 0;
            int x1;
            t = u;
            for (; e < elast; e++) {
                int w = et[e];
                // Edge x is in 1/16 pixel units, so dropping EXBITS gives the column: 168 becomes
                // 10.
                x1 = (w & X0MAX) >> EXBITS;
                for (; x < x1; x++) {
                    z[zi++] = (byte) t;
                }
                hi = (w >> TSHIFT) & TEXMASK;
                t = (byte) m_color[hi];
            }
            for (; x < WORLDDIM; x++) {
                z[zi++] = (byte) t;
            }
        }

        byte[] ztemp = new byte[WORLDDIM * WORLDDIM];
        // Each call blurs both axes once, so two calls widen the steps between regions into ramps.
        blur(z, ztemp, 2);
        blur(z, ztemp, 2);
        ztemp = null;

        m_zcache = z;
        // Cell (0,0), scaled to ZHS fraction bits, stands in for every point getHeight cannot
        // interpolate.
        m_zout = (z[0] & 0xff) << ZHS;

    }

    /**
     * Each pass transposes, so the second both blurs the other axis and restores inout's layout;
     * both buffers need WORLDDIM*WORLDDIM bytes.
     */
    void blur(byte[] inout, byte[] temp, int diabits) {
        // horizontal, transposed into temp
        blur2(temp, inout, WORLDDIM, WORLDDIM, diabits);
        // vertical, transposed back into inout
        blur2(inout, temp, WORLDDIM, WORLDDIM, diabits);
    }

    // 1-2-1 blur of each row of in; row y is written as column y of out
    void blur2(byte[] out, byte[] in, int width, int height, int diabits) {
        int m2 = (1 << (diabits - 1));
        int ii = 0;
        for (int y = 0; y < height; y++) {
            int oi = y;
            // oi advances by height per input pixel, so pixel x of row y lands at out[x*height +
            // y]. End pixels weigh in as if the row were padded with copies of its ends, and a row
            // needs two pixels. Example: 0,4,8 becomes 1,4,7.
            int b0 = (in[ii] & 0xFF); // x = 0
            int b1 = (in[ii + 1] & 0xFF);
            int b = b0 + (b0 << 1); // * 3
            out[oi] = (byte) ((b + b1) >> 2); // *(1/4)
            oi += height;
            int x1 = ii + width - 1;
            for (int i = ii + 1; i < x1; i++) {
                int b2 = (in[i + 1] & 0xFF);
                out[oi] = (byte) (((b1 << 1) + b0 + b2) >> 2); // *(1/4)
                b0 = b1;
                b1 = b2;
                oi += height;
            }
            b = (in[x1] & 0xFF);
            b += (b << 1); // * 3
            out[oi] = (byte) ((b0 + b) >> 2); // *(1/4)
            ii += width;
        }
    }

    @Override
    public int getTexture(int x, int y) {
        int t = getXy(x, y);
        return m_texlibi[t];
    }

    /**
     * Bilinearly interpolates the four altitude bytes around the cell holding (wx, wz), both
     * 16.16; the result has ZHS fraction bits, from 0 to 255 << 12. The last row and column and
     * all points off the map return m_zout, since their +1 neighbours would leave the array.
     */
    public final int getHeight(int wx, int wz) {
        int z;
        int x = (wx >> TEXSHIFT);
        int y = (wz >> TEXSHIFT);
        if (x >= 0 && x < WORLDDIM - 1 && y >= 0 && y < WORLDDIM - 1) {
            int i = (y << WORLDBITS) | x;
            byte[] zcache = m_zcache;
            int z01 = zcache[i];
            int z1 = zcache[i + 1];
            i += WORLDDIM;
            int z2 = zcache[i];
            int z3 = zcache[i + 1];
            int zi;
            // Signed bytes are equal exactly when their unsigned values are, so masking can wait;
            // four equal corners return without interpolating.
            if (z01 == z1) {
                z = (z01 & 0xff) << ZHS;
                zi = z1;
                if (zi == z2 && zi == z3) {
                    return z;
                }
            } else {
                // linear interpolate among x corners
                z01 = z01 & 0xff;
                z1 = z1 & 0xff;
                // Top 12 bits of the 16-bit fraction. Example: corners 10 and 20 at fraction
                // 0x8000 give xfrac 2048 and z = 40960 + 20480 = 61440, which is 15 << ZHS.
                int xfrac = (wx >> (TEXSHIFT - ZHS)) & ZHMASK;
                z = ((z01) << ZHS) + ((z1 - z01) * xfrac);
            }
            if (z2 != z3) {
                // linear interpolate z2 to z3
                z2 = z2 & 0xff;
                z3 = z3 & 0xff;
                int xfrac = (wx >> (TEXSHIFT - ZHS)) & ZHMASK;
                z2 = ((z2) << ZHS) + ((z3 - z2) * xfrac);
            } else {
                z2 = (z2 & 0xff) << ZHS;
            }
            if (z != z2) {
                int zfrac = (wz >> (TEXSHIFT - ZHS)) & ZHMASK;
                // Both row results already carry ZHS fraction bits, so only the zfrac product is
                // shifted back.
                z = ((z) + (((z2 - z) * zfrac) >> ZHS));
            }
        } else {
            z = m_zout;
        }
        return z;
    }

    /**
     * Compares the height at (wx, wz) with the point one world cell further along both axes: being
     * higher than that neighbour brightens, lower darkens. Example: a drop of one altitude step,
     * 4096, becomes 2048 after LIGHTSHIFT and raises each channel by 1/32. Level ground skips
     * shade and keeps c's top byte.
     */
    final int getLighting(int wx, int wz, int c) {
        int lighting;
        int dh;
        int zc0 = getHeight(wx, wz);
        int zc1 = getHeight(wx + 65536, 65536 + wz);

        dh = zc0 - zc1;
        lighting = dh >> LIGHTSHIFT;

        if (lighting != 0) {
            c = shade(c, lighting);
        }

        return c;
    }

    /**
     * Clamps lighting to a half up or down, scales each channel by 1 + lighting/65536 and clamps
     * it to 0..255; the result's top byte is zero. Example: red 200 with lighting 16384 becomes
     * 200 + 50 = 250.
     */
    static int shade(int c, int lighting) {
        if (lighting < LIGHTMIN) {
            lighting = LIGHTMIN;
        } else if (lighting > LIGHTMAX) {
            lighting = LIGHTMAX;
        }
        int r = (c >> 16) & 0xFF;

        // rgb is 0..255, lighting is -32768..32768 (i.e., -1/2..+1/2)
        r += (r * lighting) >> 16;
        if (r < 0) r = 0;
        else if (r > 255) r = 255;
        int g = (c >> 8) & 0xFF;
        g += (g * lighting) >> 16;
        if (g < 0) g = 0;
        else if (g > 255) g = 255;
        int b = (c >> 0) & 0xFF;

        b += (b * lighting) >> 16;
        if (b < 0) b = 0;
        else if (b > 255) b = 255;
        c = (r << 16) + (g << 8) + b;

        return c;
    }

    /**
     * Reached from init; the per-color friction and restitution tables are reallocated too, so
     * values set before init are lost.
     */
    @Override
    void setNcolors(int ncolors) {
        super.setNcolors(ncolors);
        m_friction = new int[ncolors];
        m_restitution = new int[ncolors];
    }

    public void setFrictionRestitution(int i, int friction, int restitution) {
        m_friction[i] = friction;
        m_restitution[i] = restitution;
    }

    int[] m_friction;
    int[] m_restitution;

    /**
     * Fills screen rectangle [x0,x1) by [y0,y1) of a packed RGB buffer, three bytes per pixel with
     * row stride width; pixel (x0,y0) maps to world point (sx0,sy0) and each pixel steps scaleinv
     * world units. Texels are addressed by screen x and y, so textures tile in screen space.
     */
    public void drawS(byte[] rgb, int width, int height, int x0, int y0, int x1, int y1, int sx0, int sy0, int scaleinv) {

        int x, y;
        int di = y0 * width + x0;
        int skew = width - (x1 - x0);
        int r, g, b, c0;
        di *= 3;
        skew *= 3;
        int[] texrgb = m_textures;
        int tbase = 0;
        int wx;
        int wy = sy0;
        for (y = y0; y < y1; y++) {
            int ty = (y & TEXMASK) << TEXBITS;
            wx = sx0;
            int cx1 = -BIGNUM;
            int tx;
            for (x = x0; x < x1; x++) {
                int ex = (wx >> EXSHIFT);
                // Looks the region up only after passing the cached span's end, both in 1/16 pixel
                // units; cx1 starts at -BIGNUM so each row's first pixel always looks up.
                if (ex >= cx1) {
                    int t = getXy2(wx, wy);
                    int tex = m_texlibi[t];
                    // Each texture fills TEXSIZE ints of m_textures, so shifting its index by 12
                    // gives its start.
                    tbase = tex << (TEXBITS * 2);
                    cx1 = m_cachex1;
                }

                tx = (x) & TEXMASK;
                c0 = texrgb[tbase + ty + tx];

                c0 = getLighting(wx, wy, c0);

                r = ((c0 >> 16) & 0xFF);
                g = ((c0 >> 8) & 0xFF);
                b = (c0 & 0xFF);
                rgb[di++] = (byte) r;
                rgb[di++] = (byte) g;
                rgb[di++] = (byte) b;
                wx += scaleinv;
            }
            di += skew;
            wy += scaleinv;
        }
    }

    /**
     * Like drawS, but walks the edges of the world row under each screen row and blends the
     * textures either side of an edge by the share of the pixel each covers, instead of one region
     * per pixel.
     */
    @Override
    public void draw(byte[] rgb, int width, int height, int x0, int y0, int x1, int y1, int sx0, int sy0, int scaleinv) {

        int scale = div(65536, scaleinv); // 1 / scaleinv
        int x, y;
        int di = y0 * width + x0;
        int skew = width - (x1 - x0);
        int r, g, b, c0, c1;
        di *= 3;
        skew *= 3;
        int yi = sy0;
        int[] et = m_et;
        int wy;
        int xi;
        int ty, ty0 = (m_texlibi[0] << (TEXBITS * 2));
        int[] texrgb = m_textures;
        for (y = y0; y < y1; y++) {
            int yfrac = (yi & FMASK);
            xi = sx0;
            wy = yi >> EYSHIFT;
            int e = m_ybucket[wy];
            int elast = m_ybucket[wy + 1];

            ty = (ty0 + ((y & TEXMASK) << TEXBITS));
            int i = texrgb[ty];

            x = x0;
            for (; e < elast && x < x1; e++) {
                int w = et[e];

                int x0a = w & X0MAX;
                int x0astep = w >> XSTEPSHIFT;
                // Converts the edge from 1/16 pixel to 16.16 and moves it along its slope by
                // yfrac, giving its x at this sub-row position; x1a is where it lies scaleinv
                // world units lower, one screen row down.
                x0a = ((x0a << EXSHIFT) + ((x0astep * yfrac) >> (16 - EXSHIFT)));
                x0astep = (x0astep * scaleinv) >> (16 - EXSHIFT);
                int x1a = x0a + x0astep;
                if (x1a < x0a) {
                    // swap
                    int t = x0a;
                    x0a = x1a;
                    x1a = t;
                    x0astep = -x0astep;
                }
                while (x < x1 && xi + scaleinv < x0a) {
                    // before the edge

                    c0 = texrgb[(x & TEXMASK) + ty];
                    c0 = getLighting(xi, yi, c0);

                    r = ((c0 >> 16) & 0xFF);
                    g = ((c0 >> 8) & 0xFF);
                    b = (c0 & 0xFF);
                    rgb[di++] = (byte) r;
                    rgb[di++] = (byte) g;
                    rgb[di++] = (byte) b;
                    xi += scaleinv;
                    x++;

                }
                // texture right of the edge
                int texlibi = (w >> TSHIFT) & TMAX;
                int ty1 = (m_texlibi[texlibi] << (TEXBITS * 2)) + ((y & TEXMASK) << TEXBITS);
                c1 = texrgb[(x & TEXMASK) + ty1];
                c1 = getLighting(xi, yi, c1);

                // Vertical edges take a fixed slope instead of dividing by a zero step.
                int slope = x0astep == 0? (0x10000) : div(scaleinv, x0astep);
                // x0a is top
                // x1a is bottom
                while (xi < x1a && x < x1) {

                    int xfrac;
                    int xir = xi + scaleinv;
                    // The cases split on which edge ends the pixel [xi, xir) contains: FLOW both,
                    // PINCH only x0a, HOLE neither, TRAY only x1a. xfrac is the right texture's
                    // share in bilurpRgb.
                    if (xi < x0a) {
                        if (x1a < xir) {
                            // FLOW
                            int xc = xir - ((x0a + x1a) >> 1);
                            xfrac = mul(xc, scale);
                        } else {
                            // PINCH
                            int wi = xir - x0a;
                            int h = mul(wi, slope);
                            int wh2 = mul(wi, h) >> 1;
                            xfrac = mul(wh2, scale);
                        }
                    } else {

                        if (xir < x1a) {
                            // HOLE
                            int wi = xi - x0a + (scaleinv >> 1);
                            int h = mul(wi, slope);
                            xfrac = mul(h, scale);
                        } else {
                            // TRAY
                            int wi = x1a - xi;
                            int h = mul(wi, slope);
                            xfrac = 0x10000 - mul(mul(wi, h) >> 1, scale);
                        }
                    }

                    c0 = texrgb[(x & TEXMASK) + ty];
                    c0 = getLighting(xi, yi, c0);

                    int c = bilurpRgb(c0, c1, xfrac);

                    r = ((c >> 16) & 0xFF);
                    g = ((c >> 8) & 0xFF);
                    b = (c & 0xFF);
                    rgb[di++] = (byte) r;
                    rgb[di++] = (byte) g;
                    rgb[di++] = (byte) b;
                    xi += scaleinv;
                    x++;

                    c1 = texrgb[(x & TEXMASK) + ty1];
                    c1 = getLighting(xi, yi, c1);

                }
                // This edge's right texture is the left texture for the next edge.
                ty = ty1;
            }
            // Pixels after the last edge take the last region's texture; none are skipped as
            // transparent.
            while (x < x1) {
                c0 = texrgb[(x & TEXMASK) + ty];
                c0 = getLighting(xi, yi, c0);

                r = ((c0 >> 16) & 0xFF);
                g = ((c0 >> 8) & 0xFF);
                b = (c0 & 0xFF);
                rgb[di++] = (byte) r;
                rgb[di++] = (byte) g;
                rgb[di++] = (byte) b;
                x++;
                xi += scaleinv;
            }
            yi += scaleinv;
            di += skew;
        }
    }

}
