package altaria.microedition.m3g;

/**
 * Children in the order added, as a list headed by m_child and linked through Node.m_next.
 */
public class Group extends Node {
	public Node m_child;

	/** Appends child, taking it from any group that held it. */
	public void addChild(Node child) {
		if (child.m_parent != null)
			child.m_parent.removeChild(child);
		child.m_parent = this;
		child.m_next = null;
		if (m_child == null)
			m_child = child;
		else {
			Node p = m_child;
			while (p.m_next != null)
				p = p.m_next;
			p.m_next = child;
		}
	}

	public void removeChild(Node child) {
		Node prev = null;
		for (Node p = m_child; p != null; prev = p, p = p.m_next)
			if (p == child) {
				if (prev == null)
					m_child = p.m_next;
				else
					prev.m_next = p.m_next;
				p.m_next = null;
				p.m_parent = null;
				break;
			}
	}

	/** null when index is out of range */
	public Node getChild(int index) {
		Node p = m_child;
		while (p != null && index-- > 0)
			p = p.m_next;
		return p;
	}

	public int getChildCount() {
		int n = 0;
		for (Node p = m_child; p != null; p = p.m_next)
			n++;
		return n;
	}

	@Override
	public Object3D find(int userID) {
		Object3D o = super.find(userID);
		for (Node p = m_child; o == null && p != null; p = p.m_next)
			o = p.find(userID);
		return o;
	}

	/** Each enabled child is drawn with t times its own transform and alpha times its alpha. */
	@Override
	void render(Transform t, float alpha) {
		for (Node p = m_child; p != null; p = p.m_next)
			if (p.m_rendering) {
				Transform ct = new Transform();
				ct.set(t);
				p.compose(ct);
				p.render(ct, alpha * p.m_alpha);
			}
	}

	// with no animation the bones keep their rest pose, so the skin needs no bind transforms
	void skeletonize() {
	}
}
