package render;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The polygon edge tables, their drawing and lookups, and the SWF styles that feed them. */
public class VpolynTest {
	static final int F = 1 << 16;

	static <T extends Vpolyn> T table(T p, int width, int height) {
		p.init(width, height, 64, 8);
		return p;
	}

	@Test
	public void aLongSideDrawsAntialiasedAndTheBottomRowEndsAtItsEdges() {
		// a side from (0, 0) to (7, 4): 1.75 pixels per row, white right of it
		Vpolyn p = table(new Vpolyn(), 8, 4);
		p.line(0, 0, 7 * F, 4 * F, p.addColor(0xFFFFFF), 0);
		p.finish();
		byte[] rgb = new byte[8 * 4 * 3];
		p.draw(rgb, 8, 4, 0, 0, 8, 4, 0, 0, F);
		// row 0 crosses 0..1.75: pixel 0 is 1 - 1 / 3.5 black, pixel 1 is 0.75^2 / 3.5 black
		assertEquals(255 / 3.5, rgb[0] & 0xFF, 1);
		assertEquals(255 * (1 - 0.5625 / 3.5), rgb[3] & 0xFF, 1);
		// the bottom row's side ends at 7: pixel 7 is white
		assertEquals(255, rgb[(3 * 8 + 7) * 3] & 0xFF);
	}

	@Test
	public void lookupsFollowAWideSideAndAReusedTable() {
		// a side from (300, 0) back to (0, 1) crosses x 150 halfway down its row
		Vpolyn p = table(new Vpolyn(), 320, 1);
		int c = p.addColor(0xFF0000);
		p.line(300 * F, 0, 0, F, c, 0);
		p.finish();
		assertEquals(c, p.getXy(200 * F, F / 2));

		// a side at x 4, looked up left of it, then the table is reused for green from x 1 to 3
		p = table(new Vpolyn(), 8, 1);
		p.line(4 * F, 0, 4 * F, F, p.addColor(0xFF0000), 0);
		p.finish();
		assertEquals(0, p.getXy(2 * F, F / 2));
		table(p, 8, 1);
		c = p.addColor(0x00FF00);
		p.line(F, 0, F, F, c, 0);
		p.line(3 * F, F, 3 * F, 0, c, 0);
		p.finish();
		assertEquals(0x00FF00, p.getRgb(2 * F, F / 2));
	}

	@Test
	public void terrainBlendsAnEdgeInsideAPixelByItsSides() {
		// a side from (2, 0) to (3, 4); in row 1 it runs 2.25..2.5, 0.625 of pixel 2 right of it
		VpolyTerrain t = table(new VpolyTerrain(), 8, 4);
		t.m_zcache = new byte[VpolyTerrain.WORLDDIM * VpolyTerrain.WORLDDIM];
		t.m_textures = new int[2 * VpolyTerrain.TEXSIZE];
		java.util.Arrays.fill(t.m_textures, VpolyTerrain.TEXSIZE, 2 * VpolyTerrain.TEXSIZE, 0xFFFFFF);
		int c = t.addColor(1);
		t.setTexture(c, 1);
		t.line(2 * F, 0, 3 * F, 4 * F, c, 0);
		t.finish();
		byte[] rgb = new byte[8 * 3];
		t.draw(rgb, 8, 1, 0, 0, 8, 1, 0, F, F);
		assertEquals(255 * 0.625, rgb[2 * 3] & 0xFF, 1);
	}

	@Test
	public void thirdTypeShapeStylesReadAlphaAndBitmapFillsTheirId() {
		Vswf s = new Vswf();
		s.m_contour = table(new Vpolyn(), 8, 1);
		s.m_in = new ByteArrayInputStream(new byte[] {
				3, // fills: a linear gradient of two RGBA colours, a bitmap fill, a solid RGBA fill
				0x10, 0, 2, 0, 0x11, 0x22, 0x33, 0x44, (byte) 0xFF, 0x55, 0x66, 0x77, (byte) 0x88,
				0x41, 1, 0, 0,
				0, 0x12, 0x34, 0x56, (byte) 0xFF,
				1, 20, 0, (byte) 0x9A, (byte) 0xBC, (byte) 0xDE, (byte) 0xFF, // a line style 20 wide
				0x21 }); // 2 fill bits, 1 line bit
		s.parseShapeStyle(3);
		assertEquals(0xFF123456, s.m_contour.m_color[s.m_cmap[3]]);
		assertEquals(2, s.getBits(4));
		assertEquals(1, s.getBits(4));
	}
}
