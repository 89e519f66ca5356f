/*
 * Checks the scene classes one at a time: the matrix order and inverse of Transform, how
 * TriangleStripArray turns strips into indices, Group's child list and search, VertexArray's
 * padding, what Graphics3D.render draws, and what Loader builds from a file. The render and loader
 * tests each replace the shared static X.m_sys with a dynamic proxy. The render proxy records each
 * xRenderMesh call, and the loader proxy serves a file built in memory through xResOpen. Every
 * other call on the proxy returns null.
 */
package altaria.microedition.m3g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import x.X;
import x.Xsys;

public class SceneTest {
	/**
	 * Float tolerance for matrix and colour comparisons.
	 */
	static final float E = 1e-5f;
	/**
	 * A new Transform starts as the identity, so its matrix is the reference the inverse products
	 * are checked against.
	 */
	static final float[] IDENTITY = new Transform().m;

	/**
	 * Makes (x, y, z) a homogeneous point with w = 1, transforms it in place and returns all four
	 * components.
	 */
	static float[] apply(Transform t, float x, float y, float z) {
		float[] v = { x, y, z, 1 };
		t.transform(v);
		return v;
	}

	@Test
	public void postOperationsApplyLastFirstInRowMajorOrder() {
		Transform t = new Transform();
		t.postTranslate(1, 2, 3);
		t.postRotate(90, 0, 0, 1);
		t.postScale(2, 3, 4);
		// (1,1,1) scaled to (2,3,4), turned to (-3,2,4), moved to (-2,4,7)
		assertArrayEquals(new float[] { -2, 4, 7, 1 }, apply(t, 1, 1, 1), E);
		// Row-major order puts the z translation at row 2, column 3, which is m[11].
		assertEquals(3, t.m[11], E);
		// the transpose is GL's column order: the translation moves to 12..14
		t.transpose();
		assertArrayEquals(new float[] { 1, 2, 3, 1 }, new float[] { t.m[12], t.m[13], t.m[14], t.m[15] }, E);
		// Before the transpose, m[1] held -3: the 90 degree turn about z sends y to -x, and y had
		// been scaled by 3.
		assertEquals(-3, t.m[4], E);
		assertEquals(0, t.m[3], E);
	}

	@Test
	public void invertUndoesTheMatrix() {
		Transform t = new Transform();
		t.postTranslate(4, -5, 6);
		t.postRotate(30, 1, 2, 3);
		t.postScale(2, 0.5f, 3);
		Transform inv = new Transform();
		inv.set(t.m);
		inv.invert();
		// inv now holds inverse times original, which must come out as the identity.
		inv.postMultiply(t);
		assertArrayEquals(IDENTITY, inv.m, E);

		// invertFast gives the same inverse for a rotation plus translation
		t.setIdentity();
		t.postTranslate(4, -5, 6);
		t.postRotate(30, 1, 2, 3);
		inv.set(t.m);
		inv.invert();
		t.invertFast();
		assertArrayEquals(inv.m, t.m, E);

		// a singular matrix is left as it was
		t.setIdentity();
		t.postScale(1, 0, 1);
		inv.set(t.m);
		t.invert();
		// A tolerance of 0 requires each entry to be exactly unchanged.
		assertArrayEquals(inv.m, t.m, 0);
	}

	@Test
	public void oneStripIsKeptAsAStrip() {
		// Tlayer passes an index array longer than its one strip
		TriangleStripArray t = new TriangleStripArray(new int[] { 5, 6, 7, 8, 9, 99, 99 }, new int[] { 5 });
		assertFalse(t.m_triangles);
		assertArrayEquals(new short[] { 5, 6, 7, 8, 9 }, t.m_short);
		// m_n counts indices, not triangles.
		assertEquals(5, t.m_n);
		t = new TriangleStripArray();
		// With no index array, the strip's indices run consecutively from the given first index,
		// here 10 to 13.
		t.create((short) 10, null, new int[] { 4 });
		assertArrayEquals(new short[] { 10, 11, 12, 13 }, t.m_short);
	}

	@Test
	public void severalStripsBecomeTrianglesWoundAlike() {
		TriangleStripArray t = new TriangleStripArray(new int[] { 0, 1, 2, 3, 7, 8, 9 }, new int[] { 4, 3 });
		assertTrue(t.m_triangles);
		// The strip 0,1,2,3 gives triangles (0,1,2) and (2,1,3), with the first two swapped to
		// keep the winding. The 3-index strip gives (7,8,9), 9 indices in all.
		assertArrayEquals(new short[] { 0, 1, 2, 2, 1, 3, 7, 8, 9 }, t.m_short);
		assertEquals(9, t.m_n);
		t = new TriangleStripArray();
		t.create((short) 10, null, new int[] { 3, 4 });
		// Consecutive indices 10..12 form the first strip and 13..16 the second, which becomes
		// (13,14,15) and (15,14,16).
		assertArrayEquals(new short[] { 10, 11, 12, 13, 14, 15, 15, 14, 16 }, t.m_short);
	}

	@Test
	public void groupKeepsChildrenInOrderAndFindsDescendants() {
		Group g = new Group(), sub = new Group();
		Node a = new Node(), b = new Node(), c = new Node();
		g.addChild(a);
		g.addChild(sub);
		g.addChild(b);
		sub.addChild(c);
		c.setUserID(7);
		assertSame(c, g.find(7));
		// find checks the node itself as well as its descendants, and g keeps the default user ID
		// 0.
		assertSame(g, g.find(0));
		assertNull(g.find(8));
		g.removeChild(sub);
		assertEquals(2, g.getChildCount());
		assertSame(a, g.getChild(0));
		assertSame(b, g.getChild(1));
		// An index past the end yields null rather than an exception.
		assertNull(g.getChild(2));
		assertNull(g.find(7));
		// a child added elsewhere leaves its old group
		sub.addChild(a);
		assertSame(b, g.getChild(0));
		assertEquals(1, g.getChildCount());
		assertEquals(2, sub.getChildCount());
	}

	@Test
	public void vertexArrayPadsThreeShortsToFour() {
		VertexArray va = new VertexArray(2, 3, 2);
		va.set(0, 2, new short[] { 1, 2, 3, 4, 5, 6 });
		short[] s = new short[8];
		va.m_sb.get(0, s);
		// Two vertices of three shorts are stored as four shorts each, with the fourth set to 0.
		assertArrayEquals(new short[] { 1, 2, 3, 0, 4, 5, 6, 0 }, s);
		assertTrue(va.m_update);
	}

	@Test
	public void renderWorldDrawsEnabledMeshesWithTheirWholeTransform() {
		List<Object[]> meshes = new ArrayList<Object[]>();
		// The recorded arguments are the index buffer, a copy of the transform matrix taken during
		// the call, and the vertex buffer's alpha.
		X.m_sys = (Xsys) Proxy.newProxyInstance(Xsys.class.getClassLoader(), new Class<?>[] { Xsys.class }, (p, m, a) -> {
			if (m.getName().equals("xRenderMesh"))
				meshes.add(new Object[] { a[1], ((Transform) a[3]).m.clone(), ((VertexBuffer) a[0]).m_a });
			return null;
		});
		World w = new World();
		Camera cam = new Camera();
		cam.setTranslation(0, 0, 10);
		cam.setOrientation(90, 0, 1, 0);
		w.addChild(cam);
		w.setActiveCamera(cam);
		w.setBackground(new Background());
		w.setAlphaFactor(0.8f);
		Group g = new Group(), off = new Group();
		g.setTranslation(1, 0, 0);
		g.setOrientation(90, 0, 0, 1);
		g.setAlphaFactor(0.5f);
		w.addChild(g);
		w.addChild(off);
		off.setRenderingEnable(false);
		IndexBuffer shown = new TriangleStripArray(new int[] { 0, 1, 2 }, new int[] { 3 });
		Mesh m = new Mesh(new VertexBuffer(), shown, new Appearance());
		m.setTranslation(0, 1, 0);
		m.setScale(2, 2, 2);
		Transform t = new Transform();
		t.postTranslate(0, 0, 3);
		m.setTransform(t);
		m.setAlphaFactor(0.5f);
		g.addChild(m);
		Mesh hidden = new Mesh(new VertexBuffer(), null, new Appearance());
		hidden.setRenderingEnable(false);
		g.addChild(hidden);
		off.addChild(new Mesh(new VertexBuffer(), null, new Appearance()));

		Graphics3D.getInstance().render(w);

		// The mesh with rendering off and the mesh inside the disabled group are both skipped.
		assertEquals(1, meshes.size());
		assertSame(shown, meshes.get(0)[0]);
		// For the camera's inverse, (0,2,6) less the camera's (0,0,10) is (0,2,-4), and turning
		// that -90 degrees about y gives (4,2,0).
		t.set((float[]) meshes.get(0)[1]);
		// (1,0,0): M (1,0,3), S (2,0,6), T (2,1,6), group (0,2,6), then the camera's inverse
		assertArrayEquals(new float[] { 4, 2, 0, 1 }, apply(t, 1, 0, 0), E);
		// The alpha factors multiply down the path: 0.8 for the world, 0.5 for the group and 0.5
		// for the mesh give 0.2.
		assertEquals(0.2f, (Float) meshes.get(0)[2], E);
	}

	/** an object as a file stores it: its type, its length, then its fields, little-endian */
	static void object(ByteBuffer b, int type, ByteBuffer fields) {
		// The length int follows the byte order of b, and only the bytes written so far to fields
		// are copied.
		b.put((byte) type).putInt(fields.position()).put(fields.array(), 0, fields.position());
	}

	/** the fields of an Object3D, Transformable and Node with nothing set */
	static ByteBuffer node() {
		ByteBuffer b = ByteBuffer.allocate(1000).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0).putInt(0).putInt(0).put((byte) 0).put((byte) 0);
		// The buffer is left positioned after these values, so callers append their subclass's
		// fields.
		return b.put((byte) 1).put((byte) 1).put((byte) 255).putInt(-1).put((byte) 0);
	}

	@Test
	public void loaderReadsEachObjectOfALargeFileWithItsColoursAndProjection() throws Exception {
		ByteBuffer b = ByteBuffer.allocate(20000).order(ByteOrder.LITTLE_ENDIAN);
		// Objects are numbered from 1 in file order, and later objects refer to earlier ones by
		// that number.
		object(b, 0x00, ByteBuffer.allocate(0)); // the header, object 1
		for (int i = 0; i < 200; i++)
			object(b, 0x09, node().putInt(0)); // groups 2..201
		ByteBuffer fog = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(0).putInt(0);
		object(b, 0x07, fog.put(new byte[3]).put((byte) 80).putFloat(1)); // a fog, 202, of a type the loader skips
		ByteBuffer light = node().putFloat(1).putFloat(0).putFloat(0);
		// The colour bytes 0x10, 0x20, 0x30 must come back as 0xff102030 in m_color.
		light.put(new byte[] { 0x10, 0x20, 0x30 }).put((byte) 129).putFloat(2.5f).putFloat(45).putFloat(1);
		object(b, 0x0C, light); // 203
		ByteBuffer bg = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(0).putInt(0);
		bg.put(new byte[] { 0x10, 0x20, 0x30, (byte) 0xff }).putInt(0).put((byte) 32).put((byte) 32);
		object(b, 0x04, bg.putInt(0).putInt(0).putInt(0).putInt(0).put((byte) 1).put((byte) 1)); // 204
		float[] projection = new float[16];
		// The 16 floats 1..16 are kept in projection for the exact comparison below.
		ByteBuffer camera = node().put((byte) 0x30);
		for (int i = 0; i < 16; i++)
			camera.putFloat(projection[i] = i + 1);
		object(b, 0x05, camera); // 205
		ByteBuffer world = node().putInt(200);
		for (int i = 2; i <= 201; i++)
			world.putInt(i);
		// After its 200 child references, the world names the camera, 205, and the background,
		// 204.
		object(b, 0x16, world.putInt(205).putInt(204)); // 206
		// The extra 25 bytes are 12 identifier bytes plus the section's compression byte, two
		// length ints and trailing checksum int.
		ByteBuffer file = ByteBuffer.allocate(b.position() + 25).order(ByteOrder.LITTLE_ENDIAN);
		file.put(new byte[] { (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A });
		// The total section length, b.position() + 13, counts the compression byte, both length
		// ints and the checksum around the object data.
		file.put((byte) 0).putInt(b.position() + 13).putInt(b.position()).put(b.array(), 0, b.position()).putInt(0);
		X.m_sys = (Xsys) Proxy.newProxyInstance(Xsys.class.getClassLoader(), new Class<?>[] { Xsys.class },
				(p, m, a) -> m.getName().equals("xResOpen") ? new ByteArrayInputStream(file.array()) : null);

		Object3D[] o = Loader.load("scene");

		// The world and the light are returned, and the fog is not. The groups, camera and
		// background are reached only through the world's references.
		assertEquals(2, o.length);
		World w = (World) o[0];
		assertEquals(200, w.getChildCount());
		Light l = (Light) o[1];
		assertEquals(0xff102030, l.m_color);
		assertEquals(129, l.m_mode);
		assertEquals(2.5f, l.m_intensity, 0);
		assertEquals(45, l.m_spotAngle, 0);
		Background back = w.getBackground();
		// Each stored colour byte becomes a float in 0..1 by division by 255.
		assertArrayEquals(new float[] { 0x10 / 255f, 0x20 / 255f, 0x30 / 255f }, new float[] { back.m_r, back.m_g, back.m_b }, E);
		assertNotNull(w.getActiveCamera().m_generic);
		assertArrayEquals(projection, w.getActiveCamera().m_generic.m, 0);

		// a material takes a colour for each target named at once
		Material mat = new Material();
		// The two target flags are OR-ed together, so one call sets both colours, each with alpha
		// 0xff read as 1.
		mat.setColor(Material.AMBIENT | Material.DIFFUSE, 0xff336699);
		assertArrayEquals(new float[] { 0x33 / 255f, 0x66 / 255f, 0x99 / 255f, 1 }, mat.m_ambient, E);
		assertArrayEquals(mat.m_ambient, mat.m_diffuse, 0);
	}
}
