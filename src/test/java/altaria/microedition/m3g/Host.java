package altaria.microedition.m3g;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.telbevex.tarlite.AppActivity;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import x.X;
import x.Xapp;
import x.Xsound;

/**
 * Does the host's part for a launch of AppActivity: the surface, window focus, the media the
 * players ask for, and input through AppView; the game runs on its own thread meanwhile.
 */
public class Host {
	public final ActivityController<AppActivity> m_controller;
	public final AppActivity m_activity;
	public final AppView m_view;

	/** the raw names of the sounds started, in order; a looping sound once */
	public final Queue<String> m_sounds = new ConcurrentLinkedQueue<String>();
	final Set<MediaPlayer> m_looping = ConcurrentHashMap.newKeySet();

	public Host(int width, int height) {
		// what a fresh process has; these outlive a test in the same sandbox
		Xsound.m_sounds = null;
		X.xSoundOff = X.xMusicOff = X.m_gtv = X.m_atv = false;
		// Robolectric's players run for the time given here and then complete. Just after a start,
		// each reports its sound; a looping one only its first, as AppView never turns looping off.
		// A looping player posts two events a loop, so its pending events would double every loop:
		// restarting it at its event drops the extra one.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(200, 0);
			info.scheduleEventAtOffset(1, (mp, smp) -> {
				if (mp.isLooping()) {
					smp.doStop();
					smp.doStart();
				}
				if (!mp.isLooping() || m_looping.add(mp))
					for (Xsound s = Xsound.m_sounds; s != null; s = s.m_next)
						if (s.m_player != null && s.m_player.m_object == mp)
							m_sounds.add(s.m_filename);
			});
			return info;
		});
		m_controller = Robolectric.buildActivity(AppActivity.class).setup();
		m_activity = m_controller.get();
		m_view = (AppView) X.m_sys;
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(m_view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks())
			c.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
		m_controller.windowFocusChanged(true);
	}

	public Xapp app() {
		return m_view.m_midlet.m_canvas.m_app;
	}

	/** whether the main menu is up: its items carry their first letters as user ids */
	public boolean menuShown() {
		Xapp app = app();
		return app.m_sprites != null && app.m_sprites.m_group.find('N') != null;
	}

	/**
	 * Runs the main looper until the condition holds; false after about timeoutMs. Counted in
	 * sleeps, since Robolectric's clock only moves while the game sleeps.
	 */
	public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		for (long n = timeoutMs / 10; !condition.getAsBoolean(); n--) {
			if (n <= 0)
				return false;
			idle(10);
		}
		return true;
	}

	public void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void key(int keyCode, int metaState) {
		m_view.onKeyDown(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
		idle(50);
		m_view.onKeyUp(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, metaState));
		idle(50);
	}

	public void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		m_view.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		idle(30);
	}

	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * Ends the game as a menu's Exit does, waiting until it has finished the activity; a paused
	 * game is resumed first so that it can end.
	 */
	public void stop() {
		m_view.pause(false);
		m_view.stop();
		waitFor(m_activity::isFinishing, 20000);
	}
}
