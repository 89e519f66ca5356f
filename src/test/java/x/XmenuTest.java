/*
 * Checks Xmenu picking and selection on a 240 by 240 screen: pick accepts points in an item's box
 * grown by TS on every side, and selectIndex wraps an index past either end.
 */
package x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import altaria.microedition.m3g.AppView;
import altaria.microedition.m3g.GameRunner;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(GameRunner.class)
public class XmenuTest {
	@Test
	public void picksByGrownBoxesAndWrapsTheSelection() {
		new AppView(Robolectric.buildActivity(Activity.class).setup().get(), new Xmidlet());
		X.xScreenWidth = 240;
		X.xScreenHeight = 240;
		Xsprites s = new Xsprites();
		s.open("ap2", 1 / 512f);
		// bars 40 high, 60 apart: the boxes grown by TS meet at y 90
		Xmenu m = new Xmenu(s, 3, "Cancel");
		m.add("Allied");
		m.add("Back");
		m.add("Cancel");
		Xquads a = m.m_q[0], b = m.m_q[1];
		assertEquals(a.m_y1 + 2 * Xmenu.TS, b.m_y0);
		assertSame(a, m.pick(a.m_x0 - Xmenu.TS, a.m_y0 - Xmenu.TS));
		assertNull(m.pick(a.m_x0 - Xmenu.TS - 1, a.m_y0));
		assertNull(m.pick(a.m_x1 + Xmenu.TS + 1, a.m_y0));
		assertNull(m.pick(a.m_x0, a.m_y0 - Xmenu.TS - 1));
		assertSame(a, m.pick(a.m_x1 + Xmenu.TS, a.m_y1 + Xmenu.TS));
		// One pixel below a's grown box is already in b's grown box, since the two meet.
		assertSame(b, m.pick(a.m_x1, a.m_y1 + Xmenu.TS + 1));

		// Index -1 wraps to the last item, 2; index 3 wraps to 0.
		m.selectIndex(-1);
		assertSame(m.m_q[2], m.m_selected);
		assertEquals(2, m.m_selectIndex);
		m.selectIndex(3);
		assertSame(a, m.m_selected);
		assertEquals(0, m.m_selectIndex);
	}
}
