/*
 * Stores a 3x3 float matrix column by column, with m_0..m_2 as the first column, as the
 * e00,e10,e20 argument order of set shows. It converts quaternions to rotation matrices, inverts,
 * transposes, multiplies matrices and vectors, and expands to a 16-float column-major 4x4 that has
 * no translation.
 */
package x;

public class Xmat {

    public float m_0,m_1,m_2, m_3,m_4,m_5, m_6,m_7,m_8;

    public void get4x4(float[] m) {
        m[0]  = m_0;  m[1]  = m_1;  m[2]  = m_2;  m[3]  = 0.0f;
        m[4]  = m_3;  m[5]  = m_4;  m[6]  = m_5;  m[7]  = 0.0f;
        m[8]  = m_6;  m[9]  = m_7;  m[10] = m_8;  m[11] = 0.0f;
        m[12] = 0.0f; m[13] = 0.0f; m[14] = 0.0f; m[15] = 1.0f;
    }
    
    /**
     * Builds the inverse from cofactors divided by the determinant. A zero determinant leaves the
     * matrix unchanged. Example: a diagonal of 2,2,2 gives det 8, and the first new entry is
     * (2*2-0)/8 = 0.5.
     */
    public void invert() {
        float t4  = m_0*m_4,
              t6  = m_0*m_5,
              t8  = m_1*m_3,
              t10 = m_2*m_3,
              t12 = m_1*m_6,
              t14 = m_2*m_6;

        // Calculate the determinant
        float det = (t4*m_8 - t6*m_7 - t8*m_8 + t10*m_7 + t12*m_5 - t14*m_4);
     
        // Make sure the determinant is non-zero.
        if (det != 0.0f)
        {
            float detInv = 1.0f/det;
            set(
               ( m_4*m_8-m_5*m_7)* detInv,
              -(m_1*m_8-m_2*m_7)* detInv,
               ( m_1*m_5-m_2*m_4)* detInv,
              -(m_3*m_8-m_5*m_6)* detInv,
               (m_0*m_8-t14)* detInv,
              -(t6-t10)* detInv,
               (m_3*m_7-m_4*m_6)* detInv,
              -(m_0*m_7-t12)* detInv,
               (t4-t8)* detInv);
        }
    }
    
    /**
     * multiply dots v with the consecutive triples m_0..m_2, m_3..m_5 and m_6..m_8, while
     * multiplyVxM uses the strided triples m_0,m_3,m_6 and so on. All three sums are computed
     * before v.set runs, so updating v in place gives the right result.
     */
    public void multiply(Xvector v) {
        v.set(
            v.m_x*m_0 + v.m_y*m_1 + v.m_z*m_2,
            v.m_x*m_3 + v.m_y*m_4 + v.m_z*m_5,
            v.m_x*m_6 + v.m_y*m_7 + v.m_z*m_8);
    }

    public void multiplyVxM(Xvector v) {
        v.set(
            v.m_x*m_0 + v.m_y*m_3 + v.m_z*m_6,
            v.m_x*m_1 + v.m_y*m_4 + v.m_z*m_7,
            v.m_x*m_2 + v.m_y*m_5 + v.m_z*m_8);
    }

    public void multiply(Xmat b) {
        multiply(this, b);
    }
    
    /**
     * Computes a times b. Every argument is evaluated before set writes anything, so a or b may be
     * this same object.
     */
    public void multiply(Xmat a, Xmat b) {
        set(
            a.m_0*b.m_0 + a.m_3*b.m_1 + a.m_6*b.m_2,
            a.m_1*b.m_0 + a.m_4*b.m_1 + a.m_7*b.m_2,
            a.m_2*b.m_0 + a.m_5*b.m_1 + a.m_8*b.m_2,
            a.m_0*b.m_3 + a.m_3*b.m_4 + a.m_6*b.m_5,
            a.m_1*b.m_3 + a.m_4*b.m_4 + a.m_7*b.m_5,
            a.m_2*b.m_3 + a.m_5*b.m_4 + a.m_8*b.m_5,
            a.m_0*b.m_6 + a.m_3*b.m_7 + a.m_6*b.m_8,
            a.m_1*b.m_6 + a.m_4*b.m_7 + a.m_7*b.m_8,
            a.m_2*b.m_6 + a.m_5*b.m_7 + a.m_8*b.m_8);
    }

    public void set(float e00, float e10, float e20,
                    float e01, float e11, float e21,
                    float e02, float e12, float e22) {
        m_0=e00; m_1=e10; m_2=e20;
        m_3=e01; m_4=e11; m_5=e21; 
        m_6=e02; m_7=e12; m_8=e22;
    }
    
    public void qToMat(Xquaternion q) {
        // A non-unit quaternion scales the result by its squared length; w=1
        // with x=y=z=0 gives the identity.
        float w2  = q.m_w*q.m_w,
              x2  = q.m_x*q.m_x,
              y2  = q.m_y*q.m_y,
              z2  = q.m_z*q.m_z;

        // Example: a 90 degree turn about z has w = z ≈ 0.7071, which gives m_0=0, m_3=1, m_1=-1,
        // m_4=0 and m_8=1, so the first column is (0,1,0).
        m_0 = w2 + x2 - y2 - z2;
        m_3 = 2.0f*(q.m_x*q.m_y + q.m_w*q.m_z);
        m_6 = 2.0f*(q.m_x*q.m_z - q.m_w*q.m_y);

        m_1 = 2.0f*(q.m_x*q.m_y - q.m_w*q.m_z);
        m_4 = w2 - x2 + y2 - z2;
        m_7 = 2.0f*(q.m_y*q.m_z + q.m_w*q.m_x);

        m_2 = 2.0f*(q.m_x*q.m_z + q.m_w*q.m_y);
        m_5 = 2.0f*(q.m_y*q.m_z - q.m_w*q.m_x);
        m_8 = w2 - x2 - y2 + z2;
    }

    public void transpose(Xmat m) {
        set(m.m_0, m.m_3, m.m_6,
            m.m_1, m.m_4, m.m_7,
            m.m_2, m.m_5, m.m_8);
    }
}
