/*
 * Scene node holding one vertex buffer, one index buffer and one appearance, and drawing them
 * through the platform renderer.
 */
package altaria.microedition.m3g;

import x.X;

public class Mesh extends Node {
	/**
	 * Only one submesh is stored, so the index is ignored here and in the getters.
	 */
	public void setAppearance(int index, Appearance ap) {
		m_ap = ap;
	}

	public Appearance getAppearance(int submeshIndex) {
		return m_ap;
	}

	public IndexBuffer getIndexBuffer(int submeshIndex) {
		return m_ib;
	}

	public VertexBuffer getVertexBuffer() {
		return m_vb;
	}

	public Mesh(VertexBuffer vb, IndexBuffer ib, Appearance appearance) {
		m_vb = vb;
		m_ib = ib;
		m_ap = appearance;
	}

	Mesh() {
	}

	/**
	 * Only the first index buffer and the first appearance are kept.
	 */
	void create(VertexBuffer vb, IndexBuffer[] ib, Appearance[] ap) {
		m_vb = vb;
		m_ib = ib[0];
		m_ap = ap[0];
	}

	@Override
	void render(Transform t, float alpha) {
		// The alpha is stored on the vertex buffer before drawing.
		m_vb.m_a = alpha;
		X.m_sys.xRenderMesh(m_vb, m_ib, m_ap, t);
	}

	public VertexBuffer m_vb;
	IndexBuffer m_ib;
	Appearance m_ap;
}
