/*
 * Starts the game at 800x480 and passes if the main menu shows within 60 seconds; the host is
 * stopped either way.
 */
package com.telbevex.tarlite;

import static org.junit.Assert.assertTrue;

import altaria.microedition.m3g.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import altaria.microedition.m3g.GameRunner;

@RunWith(GameRunner.class)
public class AppActivityTest {
	@Test
	public void launchReachesMainMenu() {
		Host host = new Host(800, 480);
		try {
			assertTrue(host.waitFor(host::menuShown, 60000));
		} finally {
			host.stop();
		}
	}
}
