package x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class XeventTest {
	static void add(int key, boolean pressed) {
		Xevent.xEventAdd(key, pressed, 0, 0, 0, 0);
	}

	static int next() {
		return Xevent.xEventGet().m_key;
	}

	@Test
	public void releasesAndDragsAreFoldedIn() {
		Xevent.init();
		// a release of a press already read is dropped and ends the held key
		add(4, true);
		assertEquals(4, next());
		add(4, false);
		assertNull(Xevent.xEventGet());
		assertEquals(0, Xevent.xEventLast().m_key);
		// a release of an unread press comes as key 0
		add(3, true);
		add(3, false);
		assertEquals(3, next());
		assertEquals(0, next());

		// unread drags in a row become one: the last place, the moves added up
		Xevent.xEventAdd(10, true, 5, 6, 1, 2);
		Xevent.xEventAdd(10, true, 7, 8, 3, -5);
		add(7, true);
		Xevent.xEventAdd(10, true, 9, 9, 1, 1);
		Xevent e = Xevent.xEventGet();
		assertEquals(10, e.m_key);
		assertEquals(7, e.m_x);
		assertEquals(8, e.m_y);
		assertEquals(4, e.m_dx);
		assertEquals(-3, e.m_dy);
		assertEquals(7, next());
		assertEquals(1, Xevent.xEventGet().m_dx);
		assertNull(Xevent.xEventGet());

		// init drops what is pending
		add(5, true);
		Xevent.init();
		assertNull(Xevent.xEventGet());
	}

	@Test
	public void ringReusesReadNodesAndGrowsWhenFull() {
		Xevent.init();
		Xevent[] nodes = new Xevent[3];
		add(1, true);
		add(2, true);
		assertEquals(1, (nodes[0] = Xevent.xEventGet()).m_key);
		// the head, though read, is not taken while an event waits after it
		add(3, true);
		assertEquals(2, (nodes[1] = Xevent.xEventGet()).m_key);
		assertEquals(3, (nodes[2] = Xevent.xEventGet()).m_key);
		// all read: the next three take the nodes in turn round the ring
		for (int k = 4; k <= 6; k++)
			add(k, true);
		assertSame(nodes[2], Xevent.xEventGet());
		assertSame(nodes[0], Xevent.xEventGet());
		assertSame(nodes[1], Xevent.xEventGet());
		// more unread than nodes: new nodes are linked in, the order kept
		for (int k = 7; k <= 16; k++)
			add(k, true);
		for (int k = 7; k <= 16; k++)
			assertEquals(k, next());
		assertNull(Xevent.xEventGet());
	}
}
