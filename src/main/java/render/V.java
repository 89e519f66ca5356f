/*
 * Holds constants and static helpers shared by the polygon and terrain renderers: fixed-point sine
 * and cosine built on xCos and xSin, console tracing, int array allocation, and per-channel
 * blending of two RGB colors, used to anti-alias polygon edges.
 */
package render;

import x.X;

public class V extends X {

	public static final int WORLDDIM = 256;

	public static final boolean WORLDWRAP = true;
	public static final int BIGNUM = Integer.MAX_VALUE;
	public static final float FEET = 1 / 6f;

	public static final int CTRANSPARENT = 0; // transparent color
	public static final int FMASK = 0x0000FFFF; // fraction mask

	static final void error(String msg) {
		trace(msg);
	}

	// fixed-point cosine, 65536 angle units per full turn
	static final int fcos(int a) {
		return (int) (65536.0f * xCos(a * 0.005493164f));
	}

	// fixed-point sine, 65536 angle units per full turn
	static final int fsin(int a) {
		return (int) (65536.0f * xSin(a * 0.005493164f));
	}

	static final void trace(String s) {
		System.out.println(s);
	}

	static final void trace(String s, int i) {
		trace(s + i);
	}

	/**
	 * Moves each channel of c0 toward c1 by xfrac/65536 and sets alpha to 0xFF; equal colors come
	 * back untouched, alpha included. Example: red 0 toward 200 with xfrac 32768 gives 100.
	 */
	public static final int bilurpRgb(int c0, int c1, int xfrac) {
		if (c0 != c1) {
			int r0 = (c0 >> 16) & 0xFF;
			int g0 = (c0 >> 8) & 0xFF;
			int b0 = (c0 >> 0) & 0xFF;
			int r1 = (c1 >> 16) & 0xFF;
			int g1 = (c1 >> 8) & 0xFF;
			int b1 = (c1 >> 0) & 0xFF;
			r0 += ((r1 - r0) * xfrac) >> 16;
			g0 += ((g1 - g0) * xfrac) >> 16;
			b0 += ((b1 - b0) * xfrac) >> 16;
			c0 = 0xFF000000 + (r0 << 16) + (g0 << 8) + b0;

		}
		return c0;
	}

	static final int[] allocInt(int n) {
		return new int[n];
	}

}
