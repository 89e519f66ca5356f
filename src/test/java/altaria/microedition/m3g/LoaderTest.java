package altaria.microedition.m3g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import x.Xmidlet;

@RunWith(GameRunner.class)
public class LoaderTest {
	@Test
	public void loadsShippedTankModel() throws Exception {
		new AppView(Robolectric.buildActivity(Activity.class).setup().get(), new Xmidlet());
		Object3D[] objects = Loader.load("shermanm");
		World w = (World) objects[0];
		assertNotNull(w.getActiveCamera());
		String[] textures = { "sher_trk", "sherman2", "sherman2", "sherman2" };
		for (int i = 0; i < 4; i++) {
			Mesh m = (Mesh) w.getChild(i);
			assertTrue(m.m_vb.m_verts.m_sb.capacity() > 0);
			assertTrue(m.m_ib.m_n > 0);
			Image2D im = m.m_ap.m_texture.m_image;
			assertEquals(textures[i], im.m_filename);
			assertTrue(im.m_width > 0);
		}
		// treads scroll their texture through the bias
		assertNotNull(((Mesh) w.getChild(0)).m_vb.m_tbias);
	}
}
