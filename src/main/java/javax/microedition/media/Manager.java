package javax.microedition.media;

import x.X;

public class Manager {
	/** The name is the sound's resource; the content type is not needed to play it. */
	public static Player createPlayer(String name, String type) {
		return X.m_sys.xAudioCreate(name);
	}
}
