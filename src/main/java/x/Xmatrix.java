/*
 * Pairs a 16-float array with an M3G Transform. Callers edit m_f and call set() to copy it in, and
 * setIdentity copies values back out. transform reads only the Transform, so edits to m_f take
 * effect only after set().
 */
package x;

import altaria.microedition.m3g.Transform;

public class Xmatrix {

    float[] m_v;

    public float[] getTempv() {
        float[] v = m_v;
        if (v == null)
            v = m_v = new float[4];
        return v;
    }
    
    public float[] m_f = new float[16];
    public Transform m_t = new Transform();

    public void set() {
        m_t.set(m_f);
    }

    public void setIdentity() {
        m_t.setIdentity();
        m_t.get(m_f);
    }

    /**
     * M3G Transform arrays are row-major, so this fills rows 0 to 2 of column i.
     */
    public void setVector(int i, Xvector v) {
        float[] f = m_f;
        f[i] = v.m_x;
        f[i+4] = v.m_y;
        f[i+8] = v.m_z;
    }

    /**
     * Returns the shared scratch array, which the next call overwrites.
     */
    public float[] transform(float x, float y, float z) {
        float[] v = getTempv();
        v[0] = x;
        v[1] = y;
        v[2] = z;
        v[3] = 1.0f;
        m_t.transform(v);
        return v;
    }
}
