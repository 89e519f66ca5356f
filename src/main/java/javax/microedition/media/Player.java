package javax.microedition.media;

import x.X;

/**
 * A sound played by the platform: m_object is its MediaPlayer, m_loop the loop count asked for.
 */
public class Player {
	public Object m_object;
	public int m_loop;

	public void start() {
		X.m_sys.xAudioStart(this);
	}

	public void stop() {
		X.m_sys.xAudioStop(this);
	}

	/** time in microseconds */
	public void setMediaTime(long time) {
		X.m_sys.xAudioSeek(this, (int) (time / 1000));
	}

	public void setLoopCount(int count) {
		m_loop = count;
	}

	/** Events come from AppView; once they are no longer wanted the player is released. */
	public void removePlayerListener(PlayerListener listener) {
		X.m_sys.xAudioRelease(this);
	}
}
