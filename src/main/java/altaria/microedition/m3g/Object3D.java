package altaria.microedition.m3g;

public class Object3D {
	/**
	 * Left to the renderer: AppView keeps GL buffer names and bitmaps in m_impl, the context count
	 * they were made under in m_init, and m_update asks for a new upload.
	 */
	public Object m_impl;
	public int m_init;
	public boolean m_update;

	int m_userID;

	public int getUserID() {
		return m_userID;
	}

	public void setUserID(int userID) {
		m_userID = userID;
	}

	// animation is not played, so tracks are not kept
	public void addAnimationTrack(AnimationTrack track) {
	}

	/**
	 * Returns this object when it has the id; Group also searches its descendants.
	 */
	public Object3D find(int userID) {
		return m_userID == userID ? this : null;
	}
}
