/*
 * Splits the input into steps at whitespace, and each step into words at colons and commas. It
 * sends each step to the host, then calls show(0), which reports what has come up since the last
 * report. Waits are cut into 20 ms slices, each followed by show(20), so sounds, started
 * activities and ad changes print near the time they happen. After the host stops, a last report
 * runs and the game's files are listed with their sizes.
 */
package com.telbevex.tarlite;

import static org.robolectric.Shadows.shadowOf;

import altaria.microedition.m3g.Host;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import altaria.microedition.m3g.GameRunner;

/**
 * Starts the game as its host does and plays the input given with -Dinput: Android key names
 * (pressed and released), tap:X,Y, drag:X1,Y1,X2,Y2, wait:MS, pause and resume. -Dsize=WxH sets
 * the screen (800x480). Prints what a person would see and hear beside the screen.
 */
@RunWith(GameRunner.class)
public class Play {
	Host m_host;
	/**
	 * m_ad starts true, so an ad found hidden at the first check prints "ad hidden", and later
	 * lines print only when the state flips; m_finishing makes "activity finishing" print once.
	 */
	boolean m_ad = true, m_finishing;

	@Test
	public void play() {
		String[] size = System.getProperty("size", "800x480").split("x");
		m_host = new Host(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
		for (String step : System.getProperty("input", "wait:8000 ENTER wait:2000 SPACE wait:2000").trim().split("\\s+")) {
			String[] a = step.split("[:,]");
			switch (a[0]) {
			case "wait":
				// Integer division drops any part under 20 ms: wait:8000 runs 400 slices, wait:30
				// runs one, wait:10 runs none.
				for (long n = Long.parseLong(a[1]) / 20; n > 0; n--)
					show(20);
				break;
			case "tap":
				m_host.tap(Float.parseFloat(a[1]), Float.parseFloat(a[2]));
				break;
			case "drag":
				m_host.touch(MotionEvent.ACTION_DOWN, Float.parseFloat(a[1]), Float.parseFloat(a[2]));
				m_host.touch(MotionEvent.ACTION_MOVE, Float.parseFloat(a[3]), Float.parseFloat(a[4]));
				m_host.touch(MotionEvent.ACTION_UP, Float.parseFloat(a[3]), Float.parseFloat(a[4]));
				break;
			case "pause":
				m_host.m_controller.pause();
				break;
			case "resume":
				m_host.m_controller.resume();
				break;
			default:
				// Any other step's first word becomes a key name, so ENTER presses KEYCODE_ENTER.
				m_host.key(KeyEvent.keyCodeFromString("KEYCODE_" + a[0]), 0);
			}
			show(0);
		}
		m_host.stop();
		show(0);
		for (File f : m_host.m_activity.getFilesDir().listFiles())
			System.out.println("file " + f.getName() + " " + f.length() + " bytes");
	}

	void show(long ms) {
		m_host.idle(ms);
		String sound;
		while ((sound = m_host.m_sounds.poll()) != null)
			System.out.println("sound " + sound);
		Intent intent;
		while ((intent = shadowOf(m_host.m_activity).getNextStartedActivity()) != null)
			System.out.println("activity " + intent.getAction() + " " + intent.getData());
		// The ad is taken to be the first child of the content view's first child; if that view is
		// not a group, no ad line is printed.
		View content = ((ViewGroup) m_host.m_activity.findViewById(android.R.id.content)).getChildAt(0);
		View ad = content instanceof ViewGroup ? ((ViewGroup) content).getChildAt(0) : null;
		if (ad != null && (ad.getVisibility() == View.VISIBLE) != m_ad)
			System.out.println((m_ad = !m_ad) ? "ad shown" : "ad hidden");
		if (m_host.m_activity.isFinishing() && !m_finishing) {
			m_finishing = true;
			System.out.println("activity finishing");
		}
		// The frame count prints only when ms is 0, after each step and after stop, not after
		// every wait slice.
		if (ms == 0)
			System.out.println("frames " + EGLContext.CALLS.get("eglSwapBuffers"));
	}
}
