/*
 * Feeds four parameter maps, each with an "a" value, and then one map without it to handler.a,
 * while a wrapper records each action it is asked to launch. The test expects four launches, each
 * carrying the very map it came from. It expects the reading "webapp", "expand", "intent",
 * "intent", so both "browser" and "Expand" lead to "intent". The map with no "a" must only leave a
 * log line under the Ads tag.
 */
package com.google.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import altaria.microedition.m3g.GameRunner;

import com.google.ads.internal.d;
import com.google.ads.internal.e;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

@RunWith(GameRunner.class)
public class xTest {
	@Test
	public void openMessageLaunchesTheAdActivityByItsActionAndOnlyLogsWithoutOne() {
		List<e> launched = new ArrayList<e>();
		// The wrapper records each action instead of launching, keeping their order for the checks
		// below.
		x handler = new x(new AdActivity.StaticMethodWrapper() {
			@Override
			public void launchAdActivity(d adWebView, e action) {
				launched.add(action);
			}
		});
		d view = new d();
		String[] given = { "webapp", "expand", "browser", "Expand" };
		List<HashMap<String, String>> params = new ArrayList<HashMap<String, String>>();
		for (String a : given) {
			HashMap<String, String> p = new HashMap<String, String>();
			p.put("a", a);
			p.put("u", "http://example.com/");
			params.add(p);
			handler.a(view, p, null);
		}
		// If this map launched anything, the four-entry expected array would fail to match.
		HashMap<String, String> none = new HashMap<String, String>();
		none.put("u", "http://example.com/");
		handler.a(view, none, null);

		String[] actions = new String[launched.size()];
		for (int i = 0; i < actions.length; i++) {
			actions[i] = launched.get(i).m_action;
			assertSame(params.get(i), launched.get(i).m_params);
		}
		assertArrayEquals(new String[] { "webapp", "expand", "intent", "intent" }, actions);
		assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(l -> l.msg.contains("action parameter")));
	}
}
