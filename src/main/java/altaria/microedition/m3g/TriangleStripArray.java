package altaria.microedition.m3g;

/**
 * One strip is drawn as it is; several strips are turned into one list of triangles, so that a
 * single draw call covers them all.
 */
public class TriangleStripArray extends IndexBuffer {
	TriangleStripArray() {
	}

	public TriangleStripArray(int[] indices, int[] stripLengths) {
		create((short) 0, indices, stripLengths);
	}

	/** With indices null, the strips run through consecutive vertices from first. */
	void create(short first, int[] indices, int[] stripLengths) {
		int n = 0;
		for (int len : stripLengths)
			n += len;
		m_triangles = stripLengths.length > 1;
		short[] s;
		if (!m_triangles) {
			s = new short[n];
			for (int i = 0; i < n; i++)
				s[i] = (short) (indices == null ? first + i : indices[i]);
		} else {
			s = new short[3 * (n - 2 * stripLengths.length)];
			int k = 0, base = 0;
			for (int len : stripLengths) {
				// every other triangle of a strip is wound the other way, so its first two swap
				for (int i = 0; i + 2 < len; i++) {
					int a = base + i + (i & 1), b = base + i + 1 - (i & 1);
					s[k++] = (short) (indices == null ? first + a : indices[a]);
					s[k++] = (short) (indices == null ? first + b : indices[b]);
					s[k++] = (short) (indices == null ? first + base + i + 2 : indices[base + i + 2]);
				}
				base += len;
			}
		}
		m_short = s;
		m_n = s.length;
	}
}
