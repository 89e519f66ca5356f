package x;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/** linked list of sounds */
public class Xsound extends X implements PlayerListener
{
	public static Xsound m_sounds;

	/** path & main filename */
	public String m_filename;

	int m_channel, m_rpt;

	public static boolean m_nomix;

	/** whether sound is playing */
	public boolean m_playing;

	/** linked list */
	public Xsound m_next;

	/** to play next after the end of current sound */
	Xsound m_playNext;

	public Player m_player;

	public static void dispose()
	{
		while (m_sounds != null)
		{
			Xsound p = m_sounds;
			m_sounds = p.m_next;
			try
			{
				// Failures are ignored, including a sound whose player never loaded.
				p.m_player.removePlayerListener(p);
			} catch (Throwable e)
			{
			}
			p.stop();
		}
	}

	final static Xsound findSound(String filename)
	{
		Xsound p;
		// Sounds are keyed by filename. An entry whose earlier load failed is loaded again here.
		for (p = m_sounds; p != null; p = p.m_next)
			if (p.m_filename.equals(filename))
			{
				if (p.m_player == null) p.loadSound(filename);
				return p;
			}
		p = new Xsound();
		p.loadSound(filename);
		// New sounds go to the head of the list, so isPlaying() sees them first.
		p.m_next = m_sounds;
		return m_sounds = p;
	}

	/** returns sound playing on specified channel, or null if none */
	public final static Xsound isPlaying(int channel)
	{
		Xsound p = m_sounds;
		while (p != null)
		{
			if (p.m_channel == channel && p.m_playing) return p;
			p = p.m_next;
		}
		return null;
	}

	private final void loadSound(String filename)
	{
		try
		{
			String s = "audio/x-wav";
			m_filename = filename;
			// m_filename keeps the ".ogg" suffix so lookups match the caller's name. Only the
			// player gets the name with the suffix cut off.
			if (filename.endsWith(".ogg"))
			{
				s = "audio/ogg";
				filename = filename.substring(0, filename.length() - 4);
			}
			m_player = Manager.createPlayer(filename, s);
			return;
		} catch (Throwable e)
		{
		}
	}

	/** play sound once (null if muted) */
	public static Xsound play(String filename)
	{
		if (xSoundOff) return null;
		Xsound p = findSound(filename);
		p.start();
		return p;
	}

	public static Xsound play(int channel, String filename, int repeatCount)
	{
		if (xSoundOff) return null;
		Xsound p = isPlaying(channel);
		// The same file on the channel restarts from the beginning; a different file there is
		// stopped first.
		if (p != null && p.m_playing)
			if (p.m_filename.equals(filename))
			{
				p.m_player.setMediaTime(0);
				return p;
			} else p.stop();
		p = findSound(filename);
		p.m_channel = channel;
		// repeatCount is stored minus one. The player loop count and the countdown in playerUpdate
		// both use this value.
		p.m_rpt = repeatCount - 1;
		p.start();
		return p;
	}

	/** play sound if it is not already playing on the channel */
	public static void playIfNotPlaying(int channel, String filename, int rpt)
	{
		if (xSoundOff)
			return;
		Xsound p = isPlaying(channel);
		if (p == null || !p.m_filename.equals(filename))
			play(channel, filename, rpt);
	}

	/** play sound now, or once more after the current play if already playing */
	public static void playMultiple(String filename)
	{
		if (xSoundOff)
			return;
		Xsound p = findSound(filename);
		if (p.m_playing)
			p.m_playNext = p;
		else
			p.start();
	}

	/** play background sound */
	public static void playBackground(String filename)
	{
		// With m_nomix, only one player sounds at a time, so background music waits while anything
		// plays.
		if (m_nomix)
		{
			Xsound p = m_sounds;
			while (p != null)
			{
				if (p.m_playing) return;
				p = p.m_next;
			}
		}
		play(filename);
	}

	/**
	 * play this sound after the current sound on specified channel finishes
	 */
	public static void playNext(int channel, String filename, int rpt)
	{
		if (xSoundOff)
			return;
		Xsound p, p2;
		p = isPlaying(channel);
		if (p == null) play(channel, filename, rpt);
		else
		{
			p2 = findSound(filename);
			p.m_playNext = p2;
			p2.m_rpt = rpt - 1;
			p2.m_channel = channel;
		}
	}

	/** when music ends go to next non-stopped sound (or next) */
	public void playerUpdate(Player player, String event, Object eventData)
	{
		if (PlayerListener.END_OF_MEDIA == event)
		{
			// Cleared first, so the start() calls below are not skipped by their m_playing check.
			m_playing = false;
			if (m_nomix) // if another player is playing then resume it ASAP
			{
				Xsound S = m_sounds;
				while (S != null)
				{
					if (S.m_playing)
					{
						try
						{
							S.m_player.start();
						} catch (Throwable e)
						{
						}
						// Resuming another sound here skips the repeat and m_playNext handling
						// below.
						return;
					}
					S = S.m_next;
				}
			}
			if (m_rpt != 0)
			{
				// start() drops m_playNext, which is to follow the repeats.
				Xsound next = m_playNext;
				--m_rpt;
				start();
				m_playNext = next;
				return;
			}
			if (m_playNext != null) m_playNext.start();
		}
	}

	/** start sound (list is updated by caller) */
	public void start()
	{
		if (xSoundOff || m_playing || m_player == null)
			return;
		m_playing = true;
		// Drops any queued follow-up from an earlier play.
		m_playNext = null;
		try
		{
			m_player.setLoopCount(m_rpt);
			m_player.start();
		} catch (Throwable e)
		{
		}
	}

	/** stop if playing */
	public void stop()
	{
		if (m_player == null) return;
		try
		{
			m_rpt = 0;
			m_playNext = null;
			m_player.stop();
			m_playing = false;
		} catch (Throwable e)
		{
		}
	}

	/** stop all sounds being played */
	public static void stopAll()
	{
		Xsound p = m_sounds;
		while (p != null)
		{
			if (p.m_playing) p.stop();
			p = p.m_next;
		}
	}

}
