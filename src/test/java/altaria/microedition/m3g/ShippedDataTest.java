package altaria.microedition.m3g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import x.X;
import x.Xmidlet;
import x.Xsprites;

@RunWith(GameRunner.class)
public class ShippedDataTest {
	@Test
	public void modelsImagesAndFontLoadAsTheGameReadsThem() throws Exception {
		new AppView(Robolectric.buildActivity(Activity.class).setup().get(), new Xmidlet());
		// the children App.init and Tank.setType take from each world, in order
		String[] models = { "truckm", "shermanm", "t34m", "tigerm" };
		Class<?>[][] children = { { Mesh.class }, { Mesh.class, Mesh.class, Mesh.class, Mesh.class },
				{ Mesh.class, Mesh.class, Mesh.class, Group.class }, { Node.class, Mesh.class, Mesh.class, Mesh.class } };
		World[] w = new World[models.length];
		for (int i = 0; i < models.length; i++) {
			w[i] = (World) Loader.load(models[i])[0];
			for (int j = 0; j < children[i].length; j++)
				assertTrue(models[i] + " " + j, children[i][j].isInstance(w[i].getChild(j)));
		}
		assertTrue(((Group) w[2].getChild(3)).getChild(0) instanceof Mesh);
		// the T-34's treads scroll through their texture bias
		assertNotNull(((Mesh) w[2].getChild(2)).m_vb.m_tbias);

		// a JPEG and a PNG
		Image2D sky = (Image2D) Loader.load("sky.jpg")[0], title = (Image2D) Loader.load("title")[0];
		assertEquals(256, sky.m_width);
		assertEquals(128, sky.m_height);
		assertEquals(256, title.m_width);
		assertEquals(256, title.m_height);

		// ap2.bin: big-endian x, y, w, h per sprite, the glyphs from '!' first, ended by -1
		DataInputStream in = new DataInputStream(X.m_sys.xResOpen("ap2.bin"));
		short[] t = new short[800];
		for (int i = 0; (t[i] = in.readShort()) != -1; i++)
			;
		Xsprites s = new Xsprites();
		s.open("ap2", 1 / 512f);
		assertEquals(512, s.m_ap.m_texture.m_image.m_width);
		assertTrue(s.m_fontHeight > 0);
		assertEquals(t[3], s.m_fontHeight);
		// a glyph is drawn one pixel narrower than its cell; a space is as wide as 'i'
		assertEquals(t[4 * ('A' - '!') + 2] - 1, s.charWidth('A'));
		assertEquals(t[4 * ('i' - '!') + 2], s.charWidth(' '));
		assertEquals(t[4 * ('A' - '!') + 2] + t[4 * ('i' - '!') + 2] - 1, s.stringWidth("A "));
	}
}
