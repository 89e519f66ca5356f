/*
 * Reads a binary SWF stream (header, then tags) and passes the outlines of its shapes to a Vpolyn
 * as fixed-point line segments. open reads the header and frame rectangle to set the centring and
 * scale, then parseTags walks the tags, sends the three DefineShape kinds to parseDefineShape and
 * skips every other tag by its byte length. Shape data is read through a bit reader (getBits over
 * read's 128-byte buffer) that initBits must reset before each byte-aligned field. Straight edges
 * go through lineTo and curves through quad, and both share the running point m_x, m_y and the
 * current fills m_fill0, m_fill1.
 */
package render;

import java.io.IOException;
import java.io.InputStream;

public class Vswf extends V {
	static final boolean TRACE = false;
	static final boolean TRACE2 = false;
	static final boolean EDGEALIGN = false;
	static final boolean XSNAP = false;

	static final int eflagsMoveTo = 0x01;
	static final int eflagsFill0 = 0x02;
	static final int eflagsFill1 = 0x04;
	static final int eflagsLine = 0x08;
	static final int eflagsNewStyles = 0x10;
	static final int eflagsEnd = 0x80;

	static final int fillMaxGradientColors = 8;
	static final int fillLinearGradient = 16;
	static final int fillRadialGradient = 18;

	static final int EDGEFRAC = 0xe000;

	static final int fillGradient = 0x10;
	static final int fillBits = 0x40;

	static final int stagEnd = 0;
	static final int stagShowFrame = 1;
	static final int stagDefineShape = 2;
	static final int stagFreeCharacter = 3;
	static final int stagPlaceObject = 4;
	static final int stagRemoveObject = 5;
	static final int stagDefineBits = 6;
	static final int stagDefineButton = 7;
	static final int stagJPEGTables = 8;
	static final int stagSetBackgroundColor = 9;
	static final int stagDefineFont = 10;
	static final int stagDefineText = 11;
	static final int stagDoAction = 12;
	static final int stagDefineFontInfo = 13;
	static final int stagDefineSound = 14;
	static final int stagStartSound = 15;
	static final int stagDefineButtonSound = 17;
	static final int stagSoundStreamHead = 18;
	static final int stagSoundStreamBlock = 19;
	static final int stagDefineBitsLossless = 20;
	static final int stagDefineBitsJPEG2 = 21;
	static final int stagDefineShape2 = 22;
	static final int stagDefineButtonCxform = 23;
	static final int stagProtect = 24;
	static final int stagPlaceObject2 = 26;
	static final int stagRemoveObject2 = 28;
	static final int stagDefineShape3 = 32;
	static final int stagDefineText2 = 33;
	static final int stagDefineButton2 = 34;
	static final int stagDefineBitsJPEG3 = 35;
	static final int stagDefineBitsLossless2 = 36;
	static final int stagDefineSprite = 39;
	static final int stagNameCharacter = 40;
	static final int stagFrameLabel = 43;
	static final int stagSoundStreamHead2 = 45;
	static final int stagDefineMorphShape = 46;
	static final int stagDefineFont2 = 48;

	/**
	 * Current point in device space, in 16.16 fixed point, as computed by transformXy.
	 */
	int m_x, m_y;
	/**
	 * Running shape position in SWF units; the 0 pair is the start offset of minus half the frame
	 * size, so SWF origin maps to the frame centre.
	 */
	int m_xswf, m_yswf, m_xswf0, m_yswf0;
	int m_xc, m_yc, m_xscale, m_xscale2, m_yscale, m_yscale2;
	int m_x0, m_x1, m_y0, m_y1;
	int m_nLineBits, m_nFillBits;
	int m_fill0, m_fill1;
	int m_tagEnd;

	Vpolyn m_contour;
	/**
	 * Maps a shape's 1-based fill-style number to the colour index from addColor; slot 0 is never
	 * written, so it stays 0.
	 */
	int m_cmap[] = new int[16];

	/**
	 * m_bitBuf holds only the m_bitPos unread low bits of the current byte.
	 */
	int m_bitBuf, m_bitPos;

	InputStream m_in;
	int m_filePos;
	int m_bufi, m_bufn;
	boolean m_eof;
	byte m_buf[] = new byte[128];
	/**
	 * Projects pt3 onto segment pt1-pt2 with a 16.16 parameter u; e.g. pt1 (0,0), pt2 (4,0), pt3
	 * (2,1) gives u 0x8000, foot (2,0), result 1. A foot outside the segment or a zero-length
	 * segment gives Integer.MAX_VALUE.
	 */
	int distanceSquaredToLine(int pt3x, int pt3y, int pt1x, int pt1y, int pt2x, int pt2y) // degenerate line is allowed
	{
		int result;
		int d31x = pt3x - pt1x;
		int d31y = pt3y - pt1y;
		if (d31x == 0 && d31y == 0 || // edge reduced to vertex
				pt3x == pt2x && pt3y == pt2y) // edge reduced to vertex
		{
			result = 0; // point is on line
		} else {
			// calculate the square of the distance from the vertex pt3 to the line
			int dx = pt2x - pt1x;
			int dy = pt2y - pt1y;
			if (dx == 0 && dy == 0) // degenerate line
			{
				result = Integer.MAX_VALUE;
			} else {
				int denom = dx * dx + dy * dy;
				// The shift is done in long so that a dot product scaled by 65536 cannot overflow
				// before the division.
				int u = (int) (((long) (d31x * dx + d31y * dy) << 16) / denom);
				if (u < 0 || u >= 0x10000) {
					result = Integer.MAX_VALUE;
				} else {
					int x = pt1x + (u * dx >> 16);
					int y = pt1y + (u * dy >> 16);
					dx = x - pt3x;
					dy = y - pt3y;
					result = dx * dx + dy * dy;
				}
			}
		}
		return result;
	}
	int getByte() {
		initBits();
		return read();
	}
	/**
	 * Returns n bits, most significant first, pulling new bytes as needed; after initBits, n=5
	 * reads a byte b, returns b>>3 and keeps its low 3 bits.
	 */
	int getBits(int n) {
		int val = 0;
		int r;
		while ((r = n - m_bitPos) > 0) {
			val |= m_bitBuf << r;
			n -= m_bitPos;
			m_bitBuf = read();
			m_bitPos = 8;
		}
		val |= m_bitBuf >> -r;
		m_bitPos -= n;
		// Clears the bits just returned so the next call only ORs in the unread ones.
		m_bitBuf &= 0xff >> 8 - m_bitPos;
		return val;
	}
	int getColor(int type) {
		int r = getByte();
		int g = getByte();
		int b = getByte();
		// Only type 3 (DefineShape3) carries an alpha byte; other types give alpha 0 in the packed
		// ARGB value.
		int a = type == 3 ? getByte() : 0;
		return (a << 24 | r << 16 | g << 8 | b);
	}
	int getDWord() {
		// Little-endian: the low 16 bits come from getWord, then two more bytes.
		return getWord() | read() << 16 | read() << 24;
	}
	/**
	 * The matrix is only consumed; scale and rotate parts are each optional with a 5-bit width,
	 * and the translate part is always present.
	 */
	void getMatrix() {
		initBits();
		if (getBits(1) != 0) {
			int sc = getBits(5);
			getSBits(sc);
			getSBits(sc);
		}
		if (getBits(1) != 0) {
			int sc = getBits(5);
			getSBits(sc);
			getSBits(sc);
		}
		int tc = getBits(5);
		getSBits(tc);
		getSBits(tc);
	}
	void getRect() {
		initBits();
		int snb = getBits(5);
		m_x0 = getSBits(snb);
		m_x1 = getSBits(snb);
		m_y0 = getSBits(snb);
		m_y1 = getSBits(snb);
	}
	int getSBits(int n) {
		int val = getBits(n);
		// Sign-extends from bit n-1; e.g. n=3 and bits 101 give -3.
		if ((val & 1 << n - 1) != 0) {
			val |= 0xffffffff << n;
		}
		return val;
	}
	int getWord() {
		initBits();
		return read() | read() << 8;
	}
	/**
	 * The low 6 bits are the length and the rest the tag code; a length of 63 means a 32-bit
	 * length follows. m_tagEnd is the byte position where the tag's body ends.
	 */
	int getTag() {
		int code = getWord();
		int len = code & 63;
		code >>= 6;
		if (len == 63) {
			len = getDWord();
		}
		m_tagEnd = m_filePos + len;
		return code;
	}
	void initBits() {
		m_bitPos = m_bitBuf = 0;
	}
	void lineTo(int x, int y) {

		int x0 = m_x;
		int y0 = m_y;
		transformXy(x, y);
		// Emits the segment from the previous point to the new one with the current left and right
		// fills.
		m_contour.line(x0, y0, m_x, m_y, m_fill0, m_fill1);
	}
	public void make(Vpolyn c, String filename, int width, int height, int nedges, int ncolors, int rotate) {
		m_contour = c;
		c.init(width, height, nedges, ncolors);
		if (!open(filename, rotate)) {
			System.out.println("Could not open ");
		}
	}
	public boolean open(String name, int rotate) {
		int sx, sy;
		m_filePos = 0;
		m_bufi = 0;
		m_bufn = 0;
		m_eof = false;
		m_in = xResOpen(name);
		if (m_in == null) {
			return false;
		}
		read();
		read();
		read(); // 'FWS'
		read(); // version
		// The header fields are read only to advance the stream.
		getDWord(); // file length
		getRect(); // frame size
		int w = m_x1 - m_x0;
		int h = m_y1 - m_y0;
		m_xswf = -w >> 1;
		m_xswf0 = m_xswf;
		m_yswf = -h >> 1;
		m_yswf0 = m_yswf;
		sx = m_contour.m_width << 16;
		sy = m_contour.m_height << 16;
		m_xc = sx >> 1;
		m_yc = sy >> 1;
		// Device units per SWF unit in 16.16; a 320-pixel width over a 6400-unit frame gives
		// 20971520/6400 = 3276.
		int scale = sx / w;
		// A nonzero rotate turns the mapping by the cosine and sine from fcos and fsin; the cross
		// terms are used in transformXy.
		if (rotate != 0) {
			int c = fcos(rotate);
			int s = fsin(rotate);
			m_xscale = mul(scale, c);
			m_xscale2 = mul(scale, -s);
			m_yscale = mul(scale, c);
			m_yscale2 = mul(scale, s);
		} else {
			m_xscale = scale;
			m_xscale2 = 0;
			m_yscale = scale;
			m_yscale2 = 0;
		}
		getWord(); // frame rate
		getWord(); // frame count
		parseTags(false, 0);
		m_contour.finish();
		try {
			m_in.close();
		} catch (IOException e) {
		}
		m_in = null;
		return true;
	}
	void parseDefineShape(int type) {
		// Each shape starts with no fills and at the frame-centred origin.
		m_fill0 = 0;
		m_fill1 = 0;
		m_xswf = m_xswf0;
		m_yswf = m_yswf0;
		getWord(); // shape id
		getRect(); // shape bounds
		boolean atEnd = false;
		parseShapeStyle(type);
		m_nFillBits = getBits(4);
		m_nLineBits = getBits(4);
		while (!atEnd && !m_eof) {
			atEnd = parseShapeRecord(type);
		}
	}
	private int fillIndex(int i) {
		// Fill numbers outside the table give colour 0.
		return i >= 0 && i < m_cmap.length ? m_cmap[i] : 0;
	}
	boolean parseShapeRecord(int type) {
		boolean atEnd = true;
		boolean isEdge;
		// The first bit separates edge records from style-change records; a style record whose
		// five flag bits are all zero ends the shape and returns true.
		if ((getBits(1)) != 0) {
			isEdge = true;
		} else {
			isEdge = false;
		}
		if (!isEdge) {
			int flags = getBits(5);
			if (flags != 0) {
				if ((flags & eflagsMoveTo) != 0) { // moveTo
					// Move-to coordinates are relative to the shape origin, so the position is
					// reset before getXy adds them; no segment is emitted.
					m_xswf = m_xswf0;
					m_yswf = m_yswf0;
					int nb = getBits(5);
					getXy(nb);
				}
				if ((flags & eflagsFill0) != 0) {
					m_fill0 = fillIndex(getBits(m_nFillBits));
				}
				if ((flags & eflagsFill1) != 0) {
					m_fill1 = fillIndex(getBits(m_nFillBits));
				}
				if ((flags & eflagsLine) != 0) { // line style
					getBits(m_nLineBits);
				}
				if ((flags & eflagsNewStyles) != 0) {
					parseShapeStyle(type);
					m_nFillBits = getBits(4);
					m_nLineBits = getBits(4);
				}
				if ((flags & eflagsEnd) == 0) {
					atEnd = false;
				}
			}
		} else {
			if ((getBits(1)) != 0) {
				// The coordinate width is stored minus 2.
				int nb = getBits(4) + 2;
				int x, y;
				// A general line has both deltas; otherwise one more bit picks a vertical (y only)
				// or horizontal (x only) line.
				if ((getBits(1)) != 0) {
					x = getSBits(nb);
					y = getSBits(nb);
					lineTo(x, y);
				} else if ((getBits(1)) != 0) {
					y = getSBits(nb);
					lineTo(0, y);
				} else {
					x = getSBits(nb);
					lineTo(x, 0);
				}
			} else {
				// Curves give the control delta and then the anchor delta, each relative to the
				// point before, so getXy accumulates them.
				int nb = getBits(4) + 2;
				int x0 = m_x;
				int y0 = m_y;
				getXy(nb);
				int x1 = m_x;
				int y1 = m_y;
				getXy(nb);
				int x2 = m_x;
				int y2 = m_y;
				quad(x0, y0, x1, y1, x2, y2);
			}
			atEnd = false;
		}
		return atEnd;
	}
	void parseShapeStyle(int type) {
		int ns = getByte();
		// A count of 255 means a 16-bit count follows.
		if (ns == 255) {
			ns = getWord();
		}
		if (m_cmap.length <= ns) {
			// Fill numbers are 1-based, so the table needs ns+1 slots.
			m_cmap = new int[ns + 1];
		}
		for (int i = 1; i <= ns; i++) {
			m_cmap[i] = 0; // no color unless a solid fill sets one
			int fillType = getByte();
			// Gradient and bitmap fills are read only to advance the stream; only solid fills
			// register a colour.
			if ((fillType & fillGradient) != 0) {
				getMatrix();
				int nc = getByte();
				for (int j = 0; j < nc; j++) {
					getByte();
					getColor(type);
				}
			} else if ((fillType & fillBits) != 0) {
				getWord(); // bitmap id
				getMatrix();
			} else {
				int color = getColor(type);
				m_cmap[i] = m_contour.addColor(color);
			}
		}
		int nl = getByte();
		if (nl == 255) {
			nl = getWord();
		}
		// Line styles are read and dropped to reach the fill and line bit widths.
		for (int i = 1; i <= nl; i++) {
			int width = getWord();
			int color = getColor(type);
		}
	}
	void parseTags(boolean sprite, int tabs) {
		if (sprite) {
			getWord(); // sprite tag
			getWord(); // frame count
		}
		boolean atEnd = false;
		while (!atEnd) {
			int code = getTag();
			switch (code) {
			// At end of input read returns -1, so getWord gives -1 and the code -1 >> 6 stays -1,
			// which lands here.
			case -1: // end of stream
			case stagEnd:
				atEnd = true;
				break;
			case stagDefineShape:
				parseDefineShape(0);
				break;
			case stagDefineShape2:
				parseDefineShape(2);
				break;
			case stagDefineShape3:
				parseDefineShape(3);
				break;
			default:
				// Unhandled tags are skipped byte by byte up to m_tagEnd.
				while (m_filePos < m_tagEnd) {
					read();
				}
				break;
			}
		}
	}
	void quad(int x0, int y0, int x1, int y1, int x2, int y2) {
		int y0i = y0 >> 16;
		int y1i = y1 >> 16;
		int y2i = y2 >> 16;
		int dist = y0i - y2i;
		// If both ends sit within one pixel row and the control point shares a row with one of
		// them, the chord is emitted; with y rows 0, 2, 0 the curve is split instead.
		if (dist >= -1 && dist <= 1 && (y0i == y1i || y2i == y1i)) // edge mostly horizontal?
		{
			m_contour.line(x0, y0, x2, y2, m_fill0, m_fill1);
		} else {
			// De Casteljau split at t=1/2: xa and xc are leg midpoints and xb is the point on the
			// curve.
			int xa = x0 + x1 >> 1;
			int xc = x1 + x2 >> 1;
			int xb = xa + xc >> 1;
			int ya = y0 + y1 >> 1;
			int yc = y1 + y2 >> 1;
			int yb = ya + yc >> 1;
			// Coordinates shifted by 15 are in half-pixel units; a midpoint lying on the chord at
			// that precision ends the recursion.
			if (distanceSquaredToLine(xb >> (15), yb >> (15), x0 >> (15), y0 >> (15), x2 >> (15), y2 >> (15)) == 0) {
				m_contour.line(x0, y0, x2, y2, m_fill0, m_fill1);
			} else {
				quad(x0, y0, xa, ya, xb, yb);
				quad(xb, yb, xc, yc, x2, y2);
			}
		}
	}
	int read() {
		int val = -1;
		try {
			// The position advances even at end of input, so the skip loop in parseTags still
			// stops.
			m_filePos++;
			if (m_bufi == m_bufn) {
				m_bufn = m_in.read(m_buf, 0, m_buf.length);
				m_bufi = 0;
				// An empty or failed refill marks m_eof and yields -1.
				if (m_bufn <= 0) {
					m_bufn = 0;
					m_eof = true;
					return val;
				}
			}
			val = m_buf[m_bufi++] & 0xff;
		} catch (IOException e) {
		}
		return val;
	}
	void getXy(int nbits) {
		int x = getSBits(nbits);
		int y = getSBits(nbits);
		transformXy(x, y);
	}
	void transformXy(int x, int y) {
		// Deltas accumulate in SWF units, then an affine map rotates, scales and centres them.
		m_xswf += x;
		m_yswf += y;
		m_x = m_xc + m_xscale * m_xswf + m_xscale2 * m_yswf;
		m_y = m_yc + m_yscale * m_yswf + m_yscale2 * m_xswf;
	}
}
