package altaria.microedition.m3g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import x.X;
import x.Xsys;

public class SceneTest {
	static final float E = 1e-5f;
	static final float[] IDENTITY = new Transform().m;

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
		assertEquals(3, t.m[11], E);
		// the transpose is GL's column order: the translation moves to 12..14
		t.transpose();
		assertArrayEquals(new float[] { 1, 2, 3, 1 }, new float[] { t.m[12], t.m[13], t.m[14], t.m[15] }, E);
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
		assertArrayEquals(inv.m, t.m, 0);
	}

	@Test
	public void oneStripIsKeptAsAStrip() {
		// Tlayer passes an index array longer than its one strip
		TriangleStripArray t = new TriangleStripArray(new int[] { 5, 6, 7, 8, 9, 99, 99 }, new int[] { 5 });
		assertFalse(t.m_triangles);
		assertArrayEquals(new short[] { 5, 6, 7, 8, 9 }, t.m_short);
		assertEquals(5, t.m_n);
		t = new TriangleStripArray();
		t.create((short) 10, null, new int[] { 4 });
		assertArrayEquals(new short[] { 10, 11, 12, 13 }, t.m_short);
	}

	@Test
	public void severalStripsBecomeTrianglesWoundAlike() {
		TriangleStripArray t = new TriangleStripArray(new int[] { 0, 1, 2, 3, 7, 8, 9 }, new int[] { 4, 3 });
		assertTrue(t.m_triangles);
		assertArrayEquals(new short[] { 0, 1, 2, 2, 1, 3, 7, 8, 9 }, t.m_short);
		assertEquals(9, t.m_n);
		t = new TriangleStripArray();
		t.create((short) 10, null, new int[] { 3, 4 });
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
		assertSame(g, g.find(0));
		assertNull(g.find(8));
		g.removeChild(sub);
		assertEquals(2, g.getChildCount());
		assertSame(a, g.getChild(0));
		assertSame(b, g.getChild(1));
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
		assertArrayEquals(new short[] { 1, 2, 3, 0, 4, 5, 6, 0 }, s);
		assertTrue(va.m_update);
	}

	@Test
	public void renderWorldDrawsEnabledMeshesWithTheirWholeTransform() {
		List<Object[]> meshes = new ArrayList<Object[]>();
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

		assertEquals(1, meshes.size());
		assertSame(shown, meshes.get(0)[0]);
		t.set((float[]) meshes.get(0)[1]);
		// (1,0,0): M (1,0,3), S (2,0,6), T (2,1,6), group (0,2,6), then the camera's inverse
		assertArrayEquals(new float[] { 4, 2, 0, 1 }, apply(t, 1, 0, 0), E);
		assertEquals(0.2f, (Float) meshes.get(0)[2], E);
	}
}
