package altaria.microedition.m3g;

public class Node extends Transformable {
	/** alpha factor, multiplied down the tree */
	float m_alpha = 1f;
	boolean m_rendering = true;
	Group m_parent;
	/** the next child of the same parent */
	Node m_next;

	public void setAlphaFactor(float alpha) {
		m_alpha = alpha;
	}

	public void setRenderingEnable(boolean enable) {
		m_rendering = enable;
	}

	public boolean isRenderingEnabled() {
		return m_rendering;
	}

	// picking and scopes are not used
	public void setPickingEnable(boolean enable) {
	}

	public void setScope(int scope) {
	}

	/**
	 * Draws the node; t is its whole model-view transform. A plain node draws nothing.
	 */
	void render(Transform t, float alpha) {
	}

	/**
	 * The node's transform to world, its parents' included, into t or a new Transform when t is
	 * null.
	 */
	Transform cat(Transform t) {
		if (t == null)
			t = new Transform();
		if (m_parent != null)
			m_parent.cat(t);
		else
			t.setIdentity();
		compose(t);
		return t;
	}
}
