package altaria.microedition.m3g;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Keeps the values set and the buffer AppView uploads: m_sb for shorts, where entries of 3
 * components are padded to 4 shorts (an 8-byte stride), or m_bb for bytes, packed.
 */
public class VertexArray extends Object3D {
	public short[] m_short;
	public byte[] m_byte;
	ShortBuffer m_sb;
	ByteBuffer m_bb;
	/** never filled here: arrays hold shorts or bytes */
	FloatBuffer m_float;
	int m_numComponents;

	VertexArray() {
	}

	public VertexArray(int numVertices, int numComponents, int componentSize) {
		create(numVertices, numComponents, componentSize);
	}

	void create(int numVertices, int numComponents, int componentSize) {
		m_numComponents = numComponents;
		if (componentSize == 1)
			m_bb = ByteBuffer.allocate(numVertices * numComponents);
		else
			m_sb = ShortBuffer.allocate(numVertices * stride());
	}

	private int stride() {
		return m_numComponents == 3 ? 4 : m_numComponents;
	}

	public void set(int firstVertex, int numVertices, short[] values) {
		m_short = values;
		int c = m_numComponents, s = stride();
		for (int v = 0; v < numVertices; v++)
			for (int i = 0; i < c; i++)
				m_sb.put((firstVertex + v) * s + i, values[v * c + i]);
		m_update = true;
	}

	public void set(int firstVertex, int numVertices, byte[] values) {
		m_byte = values;
		int n = numVertices * m_numComponents;
		for (int i = 0; i < n; i++)
			m_bb.put(firstVertex * m_numComponents + i, values[i]);
		m_update = true;
	}
}
