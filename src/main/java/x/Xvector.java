/*
 * A mutable three-component float vector whose methods change m_x, m_y and m_z in place rather
 * than returning new vectors. Arithmetic, products, clamping, length and normalization all read
 * the current components. Both crossProduct overloads and set(Xvector) write through set(float,
 * float, float). rotate2d and normalize use xSin, xCos and EPSILON, which are not declared here.
 */
package x;

public class Xvector extends X {

    public float m_x, m_y, m_z;

    public void add(float t) {
        m_x += t;
        m_y += t;
        m_z += t;
    }

    public void add(Xvector v) {
        m_x += v.m_x;
        m_y += v.m_y;
        m_z += v.m_z;
    }

    public void add(float x, float y, float z) {
        m_x += x;
        m_y += y;
        m_z += z;
    }

    public void addMul(Xvector v, float t) {
        m_x += v.m_x * t;
        m_y += v.m_y * t;
        m_z += v.m_z * t;
    }

    /**
     * All three results are evaluated as arguments before set assigns, so passing this as u or v
     * still uses the old components; (1,0,0) × (0,1,0) gives (0,0,1).
     */
    public void crossProduct(Xvector u, Xvector v) {
        set(
                ( u.m_y * v.m_z ) - ( u.m_z * v.m_y ),
                ( u.m_z * v.m_x ) - ( u.m_x * v.m_z ),
                ( u.m_x * v.m_y ) - ( u.m_y * v.m_x )
        );
    }

    /**
     * Stores this × (x, y, z), built only from the old components, because set runs after all
     * three arguments are evaluated.
     */
    public void crossProduct(float x, float y, float z) {
        set(
                ( m_y * z ) - ( m_z * y ),
                ( m_z * x ) - ( m_x * z ),
                ( m_x * y ) - ( m_y * x )
        );
    }

    public final void divide(float m) {
        // Multiplies by the reciprocal. For m of zero, nonzero components become infinite and zero
        // components become NaN.
        m = 1.0f / m;
        m_x *= m;
        m_y *= m;
        m_z *= m;
    }

    public float dotProduct(Xvector v) {
        return ( m_x * v.m_x ) + ( m_y * v.m_y ) + ( m_z * v.m_z );
    }

    public float dotProduct(float x, float y, float z) {
        return ( m_x * x ) + ( m_y * y ) + ( m_z * z );
    }

    /**
     * Each component is clamped on its own to [-max, max], so the direction can change; (5, -7, 1)
     * with max 3 becomes (3, -3, 1).
     */
    public void limit(float max) {
        float min = -max;

        if (m_x < min) {
            m_x = min;
        } else if (m_x > max) {
            m_x = max;
        }

        if (m_y < min) {
            m_y = min;
        } else if (m_y > max) {
            m_y = max;
        }

        if (m_z < min) {
            m_z = min;
        } else if (m_z > max) {
            m_z = max;
        }
    }

    public float magnitude() {
        return (float) Math.sqrt(( m_x * m_x ) + ( m_y * m_y ) + ( m_z * m_z ));
    }

    // Approximates the length by sorting absolute components and weighting them
    public float magnitudeApprox() {
        float max = m_x;
        if (max < 0.0f) {
            max = -max;
        }

        float med = m_y;
        if (med < 0.0f) {
            med = -med;
        }

        float min = m_z;
        if (min < 0.0f) {
            min = -min;
        }

        // Three compare-and-swap steps order the absolute values as max ≥ med ≥ min. For (1, -4,
        // 2) this gives 4 + 2·0.34375 + 1·0.25 = 4.9375, against an exact length of about 4.583.
        if (max < med) {
            final float temp = max;
            max = med;
            med = temp;
        }

        if (med < min) {
            final float temp = med;
            med = min;
            min = temp;
        }

        if (max < med) {
            final float temp = max;
            max = med;
            med = temp;
        }

        return max + med * 0.34375f + min * 0.25f;
	}

    public void multiply(float t) {
        m_x *= t;
        m_y *= t;
        m_z *= t;
    }

    public void multiply(float x, float y, float z) {
        m_x *= x;
        m_y *= y;
        m_z *= z;
    }

    public void multiply(Xvector v) {
        multiply(v.m_x, v.m_y, v.m_z);
    }

    public void nanCheck() {
    }

    public void negate() {
        m_x = -m_x;
        m_y = -m_y;
        m_z = -m_z;
    }

    public void normalize() {
        float m = ( m_x * m_x ) + ( m_y * m_y ) + ( m_z * m_z );

        // A squared length of exactly 1 is already unit length, so the square root is skipped.
        if (m == 1.0f) {
            return;
        }

        m = (float) Math.sqrt(m);

        // Lengths below EPSILON, including the zero vector, are left unchanged rather than divided
        // by a near-zero value.
        if (m < EPSILON) {
            return;
        }

        m_x /= m;
        m_y /= m;
        m_z /= m;
    }

    public void print() {
    }

    public void println() {
    }

    public void rotate2d(float angle) {
        // Rotates about the origin in the x-y plane and leaves m_z unchanged. The old x and y are
        // saved because m_x is overwritten before m_y is computed.
        float tx = m_x;
        float ty = m_y;

        float sa = xSin(angle);
        float ca = xCos(angle);

        m_x = tx * ca - ty * sa;
        m_y = tx * sa + ty * ca;
    }

    public void set(Xvector v) {
        set(v.m_x, v.m_y, v.m_z);
    }

    public void set(float x, float y, float z) {
        m_x = x;
        m_y = y;
        m_z = z;
    }

    public void subMul(Xvector v, float t) {
        m_x -= v.m_x * t;
        m_y -= v.m_y * t;
        m_z -= v.m_z * t;
    }

    public void subtract(Xvector a) {
        subtract(a.m_x, a.m_y, a.m_z);
    }

    public void subtract(float x, float y, float z) {
        m_x -= x;
        m_y -= y;
        m_z -= z;
    }

    /**
     * Returns true for NaN and for positive or negative infinity.
     */
    static boolean nan(float f) {
        return Float.isNaN(f) || Float.isInfinite(f);
    }
}
