package altaria.microedition.m3g;

/**
 * One texture coordinate set. Positions and coordinates are drawn scaled, then biased.
 */
public class VertexBuffer extends Object3D {
	public VertexArray m_verts, m_tcoords, m_normals, m_colors;
	public float m_vscale = 1f, m_tscale = 1f;
	public float[] m_vbias;
	/** changed in place to scroll a texture */
	public float[] m_tbias;
	/** colour of a buffer without a colour array; Mesh sets the alpha as it draws */
	float m_r = 1f, m_g = 1f, m_b = 1f, m_a = 1f;

	public void setPositions(VertexArray positions, float scale, float[] bias) {
		m_verts = positions;
		m_vscale = scale;
		m_vbias = bias;
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
		m_tcoords = texCoords;
		m_tscale = scale;
		m_tbias = bias;
	}

	public void setNormals(VertexArray normals) {
		m_normals = normals;
	}

	public void setColors(VertexArray colors) {
		m_colors = colors;
	}
}
