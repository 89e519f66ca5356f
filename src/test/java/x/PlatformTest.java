/*
 * Checks the platform layer under Robolectric: record stores and prefs kept as files in the
 * activity's files directory, sounds played through MediaPlayer, and the midlet's game thread
 * across a pause and a start. setUp resets the static sound list and the sound-off flag and builds
 * an AppView on a fresh activity, so each test starts from the same static state.
 */
package x;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import altaria.microedition.m3g.AppView;
import altaria.microedition.m3g.GameRunner;
import altaria.microedition.m3g.Host;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(GameRunner.class)
public class PlatformTest {
	Activity m_activity;

	@Before
	public void setUp() {
		Xsound.m_sounds = null;
		X.xSoundOff = false;
		m_activity = Robolectric.buildActivity(Activity.class).setup().get();
		new AppView(m_activity, new Xmidlet());
	}

	@Test
	public void recordStoreKeepsRecordsInTheAppFiles() throws Exception {
		// Opening with create false must throw RecordStoreException for a store that doesn't
		// exist; the AssertionError is reached only if the open succeeds.
		try {
			RecordStore.openRecordStore("rs", false);
			throw new AssertionError("opened a missing store");
		} catch (RecordStoreException e) {
		}
		RecordStore rs = RecordStore.openRecordStore("rs", true);
		// Three bytes from offset 1 are stored, and the first record gets id 1; setRecord then
		// replaces them with two bytes.
		assertEquals(1, rs.addRecord(new byte[] { 9, 1, 2, 3 }, 1, 3));
		rs.setRecord(1, new byte[] { 4, 5 }, 0, 2);
		rs.closeRecordStore();
		assertTrue(new File(m_activity.getFilesDir(), "rs").exists());
		rs = RecordStore.openRecordStore("rs", false);
		byte[] b = new byte[3];
		// getRecord returns the stored length, 2, and leaves the third byte of the buffer at 0.
		assertEquals(2, rs.getRecord(1, b, 0));
		assertArrayEquals(new byte[] { 4, 5, 0 }, b);
		assertEquals(1, rs.getNumRecords());

		// A read before any write fails, a second write replaces the first, and a read into a
		// buffer longer than what was written fails.
		assertFalse(Xapp.xPrefsRead("prefs", new byte[2]));
		assertTrue(Xapp.xPrefsWrite("prefs", new byte[] { 1, 2 }));
		assertTrue(Xapp.xPrefsWrite("prefs", new byte[] { 3, 4 }));
		b = new byte[2];
		assertTrue(Xapp.xPrefsRead("prefs", b));
		assertArrayEquals(new byte[] { 3, 4 }, b);
		assertFalse(Xapp.xPrefsRead("prefs", new byte[3]));
	}

	@Test
	public void soundPlaysStopsAndEndsThroughMediaPlayer() {
		// Every data source reports a 100 ms length, so idling the main looper for a second lets a
		// play run to its end.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		Xsound s = Xsound.play("shoot");
		MediaPlayer mp = (MediaPlayer) s.m_player.m_object;
		assertTrue(mp.isPlaying());
		Xsound.stopAll();
		assertFalse(mp.isPlaying());
		assertFalse(s.m_playing);

		// Playing a name again returns the same Xsound node.
		assertSame(s, Xsound.play("shoot"));
		assertTrue(s.m_playing);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(mp.isPlaying());
		assertFalse(s.m_playing);

		// With sound off, play returns null and links no new node, so the list still holds only s.
		X.xSoundOff = true;
		assertNull(Xsound.play("hit"));
		assertSame(s, Xsound.m_sounds);
		assertNull(s.m_next);
	}

	@Test
	public void soundRepeatsThenPlaysWhatIsQueuedAfterIt() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		Xsound s = Xsound.play(5, "shoot", 1);
		// then twice more: a repeat, then the queued play
		Xsound.playNext(5, "shoot", 2);
		MediaPlayer mp = (MediaPlayer) s.m_player.m_object;
		// At 250 ms, past one 100 ms length, the repeat and the queued play keep the player going;
		// a second later all have ended.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertTrue(mp.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(s.m_playing);
	}

	/**
	 * Counts the threads whose stack holds app.App.run.
	 */
	static int gameThreads() {
		int n = 0;
		for (StackTraceElement[] st : Thread.getAllStackTraces().values())
			for (StackTraceElement e : st)
				if (e.getClassName().equals("app.App") && e.getMethodName().equals("run"))
					n++;
		return n;
	}

	@Test
	public void midletRunsOneGameThreadAndPausesIt() throws Exception {
		Host host = new Host(800, 480);
		Xmidlet midlet = (Xmidlet) host.app().m_canvas.m_midlet;
		try {
			assertTrue(host.waitFor(host::menuShown, 60000));
			Xcanvas canvas = midlet.m_canvas;
			assertEquals(1, gameThreads());
			Xsound s = Xsound.play("shoot");
			// Deleting the prefs file first means its reappearance shows that pausing saved it.
			File prefs = new File(host.m_activity.getFilesDir(), "tankacer");
			prefs.delete();

			midlet.pauseApp();
			assertTrue(host.app().m_pause);
			assertFalse(s.m_playing);
			assertFalse(((MediaPlayer) s.m_player.m_object).isPlaying());
			assertTrue(host.waitFor(prefs::exists, 20000));

			midlet.startApp();
			assertFalse(host.app().m_pause);
			assertSame(canvas, midlet.m_canvas);
			assertEquals(1, gameThreads());
			assertTrue(midlet.m_thread.isAlive());
		} finally {
			// The host is stopped and the game thread joined even when an assertion fails.
			host.stop();
			midlet.m_thread.join(20000);
		}
	}
}
