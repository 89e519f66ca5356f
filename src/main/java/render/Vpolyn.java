/*
 * Rasterizes polygon outlines into a per-row edge table and answers which colored region covers a
 * point. line splits a segment into one packed edge per pixel row, and addEdge inserts each into
 * its row in x order, first moving a single run of free slots, the gap, to that row's end so an
 * insert shifts only the row's tail. finish closes the gap; afterwards getXy and getXy2 find the
 * color index at a 16.16 point using a cached span and a per-row resume index, and draw renders
 * rows with edge pixels blended by coverage. init comes first, then line calls, then finish, then
 * lookups and drawing.
 */
package render;

public class Vpolyn extends V {

    /**
     * A packed edge holds its start x in bits 0 to 12 in 1/16 pixel units, the right-side color
     * index in the next TBITS bits, and a signed per-row x step from bit XSTEPSHIFT up.
     */
    public static final int X0BITS = 13;
    public static final int X0MAX = (1 << X0BITS) - 1;
    static final boolean XSNAP = true;

    static final int XSTEPBITS = 13;
    static final int XSTEPMAX = (1 << (XSTEPBITS - 1)) - 1;

    static final int TBITS = 6; // 1<<TBITS == # of texture planes
    public static final int TMAX = (1 << TBITS) - 1; // ntextures -1
    public static final int TSHIFT = X0BITS;
    public static final int XSTEPSHIFT = X0BITS + TBITS;

    static final int EYBITS = 0;
    static final int EYSHIFT = 16;

    public static final int EXBITS = 4; // sub pixel accuracy
    public static final int EXSHIFT = 16 - EXBITS;
    static final int EXMASK = ((1 << EXBITS) - 1);

    // cache
    static final boolean CACHEON = true;
    /**
     * Span cache set by getXy2: row m_cachey, x range [m_cachex0, m_cachex1) in 1/16 pixel units,
     * color index m_cachet.
     */
    int m_cachen;
    int m_cachey;
    int m_cachet;
    int m_cachex0, m_cachex1;
    int m_cachehit;

    public int m_colorn; // color 0 is 'transparent'
    public int[] m_color; // colorn
    public int[] m_texlibi; // textures indices into texture library

    public int m_rotate;

    int m_width;
    int m_widthf;
    int m_height;
    int m_heightf;

    /**
     * Row y's edges occupy m_et from m_ybucket[y] up to m_ybucket[y+1], sorted by x; m_ylast holds
     * each row's resume index for getXy2.
     */
    public int[] m_ybucket;
    public int[] m_et;
    public int[] m_ylast;
    int m_etn;

    /**
     * The gap lies directly below m_ybucket[m_etgapy], so row m_etgapy-1 really ends m_etgapn
     * entries earlier than its bucket says.
     */
    int m_etgapn; // size of the gap
    int m_etgapy; // bucket row that ends at the gap

    /**
     * Adds a segment with 16.16 endpoints as one edge per pixel row from the upper end's row to
     * the row before the lower end's; segments inside one row add nothing. The ends are put in
     * top-to-bottom order, and the stored right-side color is lefti for downward segments and
     * righti for upward ones, so each side keeps its color through the swap.
     */
    public void line(int x0, int y0, int x1, int y1, int lefti, int righti) {
        int y0a = y0 >> 16;
        int y1a = y1 >> 16;
        int dy = (y1a - y0a);
        if (dy == 0) {
            // skip
        } else {
            int left, right;
            if (dy > 0) {
                left = righti;
                right = lefti;
            } else {
                int lr = x0;
                x0 = x1;
                x1 = lr;
                lr = y0a;
                y0a = y1a;
                y1a = lr;
                dy = -dy;
                left = lefti;
                right = righti;
            }
            // x snaps to whole pixels held in 1/16 units; xstep keeps 16 extra fraction bits so
            // the per-row division loses little.
            int x0s = (x0 >> 16) << EXBITS;
            int x1s = (x1 >> 16) << EXBITS;
            int xstep = (x1s - x0s) << 16;
            int i, ystart = y0a, xi = x0s << 16;
            if (dy > 1) {
                xstep /= dy;
            }
            y1a -= 1;
            // Example: rows 2 to 5 give dy 3 and edges on rows 2, 3 and 4, only the first flagged
            // top; the last ends exactly at x1s so rounding in xstep does not pile up.
            for (i = y0a; i < y1a; i++, ystart++) {
                int xi1 = xi + xstep;
                addEdge((xi >> 16), ystart, (xi1 >> 16), left, right, i == y0a);
                xi = xi1;
            }
            addEdge((xi >> 16), y1a, x1s, left, right, y1a == y0a);
        }
    }

    /**
     * Inserts one edge into row ya sorted by start x; at equal x a top edge goes before edges with
     * a larger step, other ties go after. The gap is first moved to row ya's end, or the table
     * grown by 2048 slots when none is left, and the row's tail then shifts one slot into it.
     */
    void addEdge(int x0a, int ya, int x1a, int left, int right, boolean top) {
        int i, l;
        if (x0a > X0MAX) x0a = X0MAX;

        int xstep = x1a - x0a;
        if (xstep < -XSTEPMAX) xstep = -XSTEPMAX;
        else if (xstep > XSTEPMAX) xstep = XSTEPMAX;

        int[] ybucket = m_ybucket;
        int e0 = ybucket[ya]; // start
        int ye = ya + 1;
        int ye0 = ybucket[ye]; // end
        if (ye == m_etgapy) ye0 -= m_etgapn;
        int[] et = m_et;

        // fast-forward to the insertion point, keeping the row sorted by x
        boolean remove = false;
        for (; e0 < ye0; e0++) {
            int w = et[e0];
            int x = w & (X0MAX);
            if (x0a < x) {
                break;
            } else if (x0a == x && top) {
                int step = w >> XSTEPSHIFT;
                if (xstep < step) {
                    break;
                }
            }
        }
        int gapn = m_etgapn;

        if (gapn == 0) {
            // no gap left: grow the edge table
            gapn = 2048;

            m_etn += gapn;

            m_et = allocInt(m_etn);
            System.arraycopy(et, 0, m_et, 0, ye0);
            System.arraycopy(et, ye0, m_et, ye0 + gapn, m_etn - ye0 - gapn);
            et = m_et;

            for (l = ye; l <= m_height; l++) {
                ybucket[l] += gapn;
            }
        } else if (ye < m_etgapy) {
            // move the gap up to the end of this row
            i = ybucket[m_etgapy] - gapn;
            System.arraycopy(et, ye0, et, ye0 + gapn, i - ye0);
            for (l = ye; l < m_etgapy; l++) {
                ybucket[l] += gapn;
            }
        } else if (m_etgapy < ye) {
            // move the gap down to the end of this row
            i = ybucket[m_etgapy];
            // Entries between the gap and row ya's end slide up by gapn; row ya lay after the gap,
            // so its scan indices move with it.
            System.arraycopy(et, i, et, i - gapn, ybucket[ye] - i);
            for (l = m_etgapy; l < ye; l++) {
                ybucket[l] -= gapn;
            }
            if (ya >= m_etgapy) {
                e0 -= gapn;
                ye0 -= gapn;
            }
        }

        m_etgapy = ye;

        if (remove) {
            // remove: the gap widens
            m_etgapn = gapn + 1;
            System.arraycopy(et, e0 + 1, et, e0, (ye0 - e0 - 1));
        } else {
            // insert: the gap narrows
            m_etgapn = gapn - 1;
            System.arraycopy(et, e0 + 0, et, e0 + 1, (ye0 - e0));
        }

        // right is not masked, so it must be below 64; a negative step survives because decoding
        // uses an arithmetic shift.
        et[e0] = (xstep << (TBITS + X0BITS)) | (right << TSHIFT) | x0a;
    }

    // closes the gap; returns the number of edges used
    public int finish() {
        // Moves everything after the gap down over it so rows are contiguous, then resets each
        // row's lookup resume point to its first edge. A gap after the last row needs no move,
        // but that row's end still drops by the gap.
        int hd = m_ybucket[m_etgapy];
        int n = m_etgapn; // size of the gap
        int l;
        if (n != 0) {
            if (m_etgapy < m_height) {
                System.arraycopy(m_et, hd, m_et, hd - m_etgapn, m_etn - hd);
            }
            for (l = m_etgapy; l <= m_height; l++) {
                m_ybucket[l] -= n;
            }
        }
        for (l = 0; l < m_height; l++) {
            m_ylast[l] = m_ybucket[l];
        }
        return m_etn - n;
    }

    /**
     * Writes screen rectangle [x0,x1) by [y0,y1) as packed RGB, three bytes per pixel with row
     * stride width, from world point (sx0, sy0) stepping scaleinv per pixel. Edge x is not moved
     * by the sub-row fraction, and each pixel an edge crosses blends the two region colors, xfrac
     * being the left color's share.
     */
    public void draw(byte[] rgb, int width, int height, int x0, int y0, int x1, int y1, int sx0, int sy0, int scaleinv) {
        int x, y;
        int di = (y0 * width + x0);
        int skew = (width - (x1 - x0));
        int r, g, b, c0, c1;
        di *= 3;
        skew *= 3;
        int yi = sy0;
        int[] et = m_et;
        int yb, xi, xa, xb, xal, xar;
        for (y = y0; y < y1; y++) {
            xi = sx0;
            yb = yi >> EYSHIFT;
            int e0 = m_ybucket[yb];
            int e2 = m_ybucket[yb + 1];
            c0 = m_color[0];
            x = x0;
            for (; e0 < e2 && x < x1; e0++) {
                int w = et[e0];

                xa = (w & X0MAX) << EXSHIFT;
                int xstep = (w >> XSTEPSHIFT) << EXSHIFT;
                xb = xa + xstep;

                if (xb < xa) {
                    // swap
                    int t = xa;
                    xa = xb;
                    xb = t;
                    xstep = -xstep;
                }
                xal = xa & ~FMASK;

                while (xi < xal && x < x1) {
                    // before the edge's first pixel
                    r = ((c0 >> 16) & 0xFF);
                    g = ((c0 >> 8) & 0xFF);
                    b = (c0 & 0xFF);
                    rgb[di++] = (byte) r;
                    rgb[di++] = (byte) g;
                    rgb[di++] = (byte) b;
                    x++;
                    xi += scaleinv;
                }

                // color right of the edge
                c1 = m_color[(w >> TSHIFT) & TMAX];

                xar = xal + 65536;
                while (xi < xb && x < x1) {
                    int xfrac;
                    // Example for an edge within one pixel: fraction 0x4000 and step 0x4000 put
                    // its midpoint at 0x6000, so the left color gets 37.5 percent.
                    if (xb <= xar) {
                        // edge within one pixel
                        xfrac = (xa & FMASK) + (xstep >> 1);
                    } else if (xi < xar) {
                        // PINCH
                        int dx = xar - xa;
                        // The right color covers a triangle past xa, dx wide and dx/xstep of a row
                        // high; the left color gets the rest.
                        xfrac = 65536 - (int) (((long) dx * dx / xstep) >> 1);
                    } else if (xi < (xb & ~FMASK)) {
                        // HOLE
                        xfrac = 65536 - div((xi & ~FMASK) + 32768 - xa, xstep);
                    } else {
                        // TRAY
                        int dx = xb & FMASK;
                        xfrac = (int) (((long) dx * dx / xstep) >> 1);
                    }

                    int c = bilurpRgb(c1, c0, xfrac);

                    r = ((c >> 16) & 0xFF);
                    g = ((c >> 8) & 0xFF);
                    b = (c & 0xFF);
                    rgb[di++] = (byte) r;
                    rgb[di++] = (byte) g;
                    rgb[di++] = (byte) b;
                    xi += scaleinv;

                    x++;
                }

                c0 = c1;
            }
            // Color value 0 is transparent, so the remaining pixels keep what the buffer already
            // holds.
            if (c0 != CTRANSPARENT) {
                for (; x < x1; x++) {
                    r = ((c0 >> 16) & 0xFF);
                    g = ((c0 >> 8) & 0xFF);
                    b = (c0 & 0xFF);
                    rgb[di++] = (byte) r;
                    rgb[di++] = (byte) g;
                    rgb[di++] = (byte) b;

                }
            } else {
                int xlen = x1 - x;
                if (xlen > 0) {
                    // skip transparent pixels, 3 bytes each
                    di += xlen * 3;
                }
            }

            yi += (scaleinv);
            di += skew;
        }
    }

    public int getTexture(int x, int y) {
        int t = getXy(x, y);
        return m_texlibi[t];

    }

    public int getRgb(int x, int y) {
        int t = getXy(x, y);
        return m_color[t];
    }

    /**
     * Returns the index of an equal stored color, searching from 0, or appends it; nothing checks
     * room, so the count from setNcolors must not be exceeded.
     */
    public int addColor(int color) {
        int i;
        for (i = 0; i < m_colorn; i++) {
            if (m_color[i] == color) return i;
        }
        m_colorn += 1;
        m_color[i] = color;
        return i;
    }

    /**
     * Color index of the region at 16.16 point (x, y), 0 off the table; a hit in the span left by
     * the last getXy2 skips the row walk.
     */
    public final int getXy(int x, int y) {
        if (x < 0 || x >= m_widthf || y < 0 || y >= m_heightf) return 0;

        int t;
        int xi = x >> EXSHIFT;
        int yi = y >> EYSHIFT;

        if (CACHEON && yi == m_cachey && xi >= m_cachex0 && xi < m_cachex1) {
            t = m_cachet;
        } else {
            t = getXy2(x, y);
        }

        return t;

    }

    /**
     * Walks row yi from its resume index m_ylast[yi]: backward to an edge lying wholly left of the
     * point or to the row's start, then forward past each edge whose x at this sub-row position,
     * x0 + xstep*yfrac/65536, is not right of the point. The right-side color of the last edge
     * passed is the result, and the span up to the next edge is cached.
     */
    public final int getXy2(int x, int y) {
        int xi = x >> EXSHIFT;
        int yi = y >> EYSHIFT;
        int yfrac = y & FMASK;

        m_cachey = yi;
        m_cachex0 = 0;
        int e1 = m_ybucket[yi + 1];
        int[] et = m_et;
        int e0 = m_ylast[yi];
        if (e0 < e1) {
            int x0, xstep, t;
            // back up from the last hit to an edge left of xi
            while (true) {
                int w = et[e0];
                x0 = w & X0MAX;
                xstep = w >> XSTEPSHIFT;
                int x1 = x0 + xstep;
                if (xi >= x0 && xi > x1) {
                    // Example: x0 160, step 32 and yfrac 0x8000 put the edge at 176, eleven pixels
                    // in.
                    m_cachex0 = ((xstep * yfrac) >> 16) + x0;
                    t = (w >> TSHIFT) & TMAX;
                    if (++e0 == e1) {
                        m_cachex1 = BIGNUM;
                        m_cachet = t;
                        return t;
                    }
                    break;
                }
                // With no edge left of the point behind it, the answer starts as color 0 and the
                // forward walk decides.
                if (e0 == m_ybucket[yi]) {
                    t = 0;
                    break;
                }
                e0 -= 1;
                m_ylast[yi] = e0;
            }
            // walk forward to the first edge right of xi
            for (; e0 < e1; e0++) {
                int w = et[e0];
                x0 = w & X0MAX;
                xstep = w >> XSTEPSHIFT;
                int x1 = x0 + xstep;
                if (xi < x0 && xi <= x1) {
                    break;
                }
                int xlimit = x0 + ((xstep * yfrac) >> 16);
                if (xi < xlimit) {
                    break;
                }
                m_ylast[yi] = e0;
                m_cachex0 = xlimit;
                t = (w >> TSHIFT) & TMAX;
            }
            m_cachet = t;
            m_cachex1 = ((xstep * yfrac) >> 16) + x0;
            return t;
        }
        m_cachex1 = BIGNUM;
        m_cachet = 0;
        return 0;
    }

    /**
     * Resets colors, sets the size and empties every row. The first call allocates row arrays of
     * height + 1 entries and an edge table of nedges; later calls reuse them, keep the possibly
     * grown table size and ignore nedges, so height must not grow.
     */
    void init(int width, int height, int nedges, int ncolors) {

        setNcolors(ncolors);

        setWidthHeight(width, height);

        int n = (height << EYBITS) + 1;
        if (m_ybucket != null) {
            while (n-- != 0) {
                m_ybucket[n] = 0;
            }
        } else {
            m_ybucket = allocInt(n);
            m_ylast = allocInt(n);
            m_etn = nedges;

            m_et = allocInt(m_etn);
        }

        {
            // the whole edge table starts as one gap at the last row
            m_etgapy = height;
            m_ybucket[height] = m_etn;
            m_etgapn = m_etn;
            // no lookup of an earlier table stays cached
            m_cachey = -1;
        }
    }

    void setNcolors(int ncolors) {
        m_color = new int[ncolors];
        m_texlibi = new int[ncolors];
        m_colorn = 1; // color 0 is transparent
    }

    public void setWidthHeight(int width, int height) {
        m_width = width;
        m_height = height;
        m_widthf = width << 16;
        m_heightf = height << 16;
    }

    public void setColor(int i, int color) {
        m_color[i] = color;
    }

    public void setTexture(int i, int libi) {
        m_texlibi[i] = libi;
    }

}
