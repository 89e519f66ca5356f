/*
 * Simulates rigid bodies, each with position (inherited from Xvector), linear and angular
 * velocity, an orientation quaternion and inertia tensors, kept in a singly linked list headed by
 * m_all. phBox or phSphere set mass and inertia, and phOn adds the object to the list. phStepAll
 * then advances listed objects in fixed steps of TSTEP, copying each result into its scene Group.
 * Collisions are resolved with impulses: phCollisionCheck finds sphere overlaps and calls
 * phCollide, while phCollidePlane handles contact with a surface. Both read velocities cached by
 * the last phStep.
 */
package x;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Transform;

import t.Tmodel;

/**
 * Physics object.
 */
public class Xphob extends Xvector
    {
    public static final int PHHZ = 60;
    public static final float TSTEP = 1.0f/PHHZ;
    public static Xphob m_all;
    public static Tmodel m_tm;

    /**
     * Kept below one TSTEP and carried to the next phStepAll, so no elapsed time is lost.
     */
    static float m_trem; // Time remainder.
    static final float CFR_OBJECT = -1.6f;
    static final float JMAX = 30000;
    public static final float LIMITV = 10.666667f;
    public static final float LIMITA = 6.2831855f;
    static final boolean LIMIT = false;

    public final static float FEET    = 1f/6f;
    public final static float M       = 0.5468067f;
    public final static float KG      = M;
    public final static float GRAVITY = -5.3623333f;

    public Xvector m_rv;
    public float m_radius;

    Xvector m_aa = new Xvector();
    public Xvector m_af = new Xvector();
    /**
     * Angular velocity in body axes, the value phStep integrates; m_avw holds it in world axes,
     * and m_avw0 is a copy taken at the end of each step.
     */
    public Xvector m_av = new Xvector();
    public Xvector m_avw = new Xvector();
    Xvector m_avw0 = new Xvector();
    public Xvector m_cn = new Xvector();
    public Xvector m_cp = new Xvector();
    Xvector m_cross1 = new Xvector();
    Xvector m_cross2 = new Xvector();
    Xvector m_ct = new Xvector();
    public Xvector m_lf = new Xvector();
    public Xvector m_lv = new Xvector();

    public float m_massInv;
    public float m_massXg;
    public float m_mass;
    public Xmat m_ib;
    Xmat m_ibInv;
    /**
     * Inverse inertia in world axes, rebuilt every phStep from the current rotation and read by
     * both collision methods.
     */
    Xmat m_iwInv;
    public float m_lvx;
    public float m_lvy;
    public float m_lvz;
    public Xquaternion m_ap = new Xquaternion();
    public float [] m_mat = new float [16];
    public Xmat m_r = new Xmat();
    Xmat m_rinv = new Xmat();
    public Transform m_t = new Transform();
    public Group m_group;
    public Xphob m_collider;
    public Xphob m_phNext;
    public int m_id;
    public int m_damage;

    public float m_heading;
    public float m_bank;
    public float m_pitch;

    private static float dot(float x0, float y0, float z0,
        float x1, float y1, float z1)
        {
        return x0*x1+y0*y1+z0*z1;
        }

    private static float drag(float v, float k)
        {
        return -v*k;
        }

    public void headingSet(float h)
        {
        m_heading = h;
        }

    void inertia(float ixx, float iyy, float izz, float ixy, float ixz, float iyz)
        {
        if (m_ib == null)
            {
            m_ib = new Xmat();
            m_ibInv = new Xmat();
            m_iwInv = new Xmat();
            }
        // Products of inertia enter with a minus sign; with all three zero, only ixx, iyy and izz
        // remain.
        m_ib.set( ixx, -ixy, -ixz,
                 -ixy,  iyy, -iyz,
                 -ixz, -iyz,  izz);
        m_ibInv.set( ixx, -ixy, -ixz,
                    -ixy,  iyy, -iyz,
                    -ixz, -iyz,  izz);
        m_ibInv.invert();
        }

    /**
     * Set up a box.
     */
    public void phBox(float width, float length, float height, float mass)
        {
        m_mass = mass;
        m_massInv = 1/mass;
        m_massXg = mass*GRAVITY;
        if (m_rv == null)
            {
            m_rv = new Xvector();
            }
        m_rv.set(width*0.5f, length*0.5f, height*0.5f);
        // The collision radius averages half width and half length: width 2 and length 4 give 1.5;
        // height isn't used.
        m_radius = 0.5f*(m_rv.m_x+m_rv.m_y);

        // Inertia tensor.
        float ixx, iyy, izz, ixy, ixz, iyz;
        ixy = 0;
        ixz = 0;
        iyz = 0;
        float l2 = (length*length);
        float w2 = (width*width);
        float h2= (height*height);
        // Solid cuboid moments: mass 12, width 2, length 4, height 2 give ixx = 12*(16+4)/12 = 20,
        // iyy = 8 and izz = 20.
        ixx = mass*(l2+h2) / 12f;
        iyy = mass*(w2+h2) / 12f;
        izz = mass*(l2+w2) / 12f;
        inertia(ixx, iyy, izz, ixy, ixz, iyz);
        }

    public void phCollide(Xphob a, Xphob b,
        Xvector cv, Xvector r1, Xvector r2)
        {
        float cx = cv.m_x;
        float cy = cv.m_y;
        float cz = cv.m_z;
        Xvector cross1 = m_cross1;
        cross1.crossProduct(a.m_avw0, r1);
        Xvector cross2 = m_cross2;
        cross2.crossProduct(b.m_avw0, r2);

        // Relative velocity of the two contact points, each being linear velocity plus angular
        // velocity crossed with the offset from its centre, all from the last step.
        float vx = a.m_lvx + cross1.m_x - (b.m_lvx+cross2.m_x);
        float vy = a.m_lvy + cross1.m_y - (b.m_lvy+cross2.m_y);
        float vz = a.m_lvz + cross1.m_z - (b.m_lvz+cross2.m_z);

        float vrel = dot(cx, cy, cz, vx, vy, vz);
        if (vrel < 0)
            {
            float ami = a.m_massInv;
            float bmi = b.m_massInv;
            // Both inverse masses plus, for each body, the normal part of (inverse inertia times r
            // cross n) cross r, so spin takes up part of the impulse.
            float denom = ami+bmi;
            cross1.crossProduct(r1, cv);
            a.m_iwInv.multiply(cross1);
            cross1.crossProduct(cross1, r1);
            denom += cross1.dotProduct(cx, cy, cz);
            cross2.crossProduct(r2, cv);
            b.m_iwInv.multiply(cross2);
            cross2.crossProduct(cross2, r2);
            denom += cross2.dotProduct(cx, cy, cz);

            // vrel is negative and CFR_OBJECT is -1.6, so j is positive: vrel -2 and denom 0.5
            // give j = 6.4.
            float j = CFR_OBJECT*vrel / denom;
            cx *= j;
            cy *= j;
            cz *= j;
            a.m_lv.m_x += cx*ami;
            a.m_lv.m_y += cy*ami;
            a.m_lv.m_z += cz*ami;
            b.m_lv.m_x -= cx*bmi;
            b.m_lv.m_y -= cy*bmi;
            b.m_lv.m_z -= cz*bmi;

            // r1 and r2 are overwritten with the angular impulse, so callers' vectors don't
            // survive the call. The change goes into world angular velocity, and m_av is
            // recomputed from it.
            r1.crossProduct(cx, cy, cz);
            a.m_iwInv.multiplyVxM(r1);
            a.m_avw.add(r1);
            a.m_ap.rotateInv(a.m_av,
                             a.m_avw);

            r2.crossProduct(cx, cy, cz);
            b.m_iwInv.multiplyVxM(r2);
            b.m_avw.subtract(r2);
            b.m_ap.rotateInv(b.m_av,
                             b.m_avw);
            }
        }


    /**
     *
     * @param cv - Contact vector.
     * @param cfr - Coeff of restitution.
     * @param wv - World v (as opposed to contact point v).
     */
    public void phCollidePlane(Xvector cv, Xvector r1,
        float friction, float cfr, Xvector wv, float penetrate)
        {
        float ami = m_massInv;
        float cx = cv.m_x;
        float cy = cv.m_y;
        float cz = cv.m_z;
        // Normal must be unit length!

        Xvector cross1 = m_cross1;
        cross1.crossProduct(m_avw0, r1);
        float vx = m_lvx + cross1.m_x;
        float vy = m_lvy + cross1.m_y;
        float vz = m_lvz + cross1.m_z;
        // penetrate is added before the approach test, so it changes both whether the contact
        // counts as approaching and the size of j.
        vz += penetrate;

        float vrel = dot(cx, cy, cz,
            vx,
            vy,
            vz);

        if (vrel < 0)
            {
            Xvector ct = m_ct;
            ct.set(cx, cy, cz);
            // Surface velocity is removed only after the approach test, so it affects friction but
            // not the normal impulse.
            if (wv != null)
                {
                vx -= wv.m_x;
                vy -= wv.m_y;
                vz -= wv.m_z;
                }
            // Two cross products with the normal leave ct perpendicular to the normal; a zero
            // result skips friction below.
            ct.crossProduct(vx, vy, vz);
            ct.crossProduct(cx, cy, cz);
            float vrt;
            float m = ct.magnitudeApprox();
            if (m == 0)
                {
                vrt = 0;
                }
            else
                {
                m = 1/m;
                ct.multiply(m, m, m);
                vrt = dot(vx,
                    vy,
                    vz,
                    ct.m_x, ct.m_y, ct.m_z);
                }
            cross1.crossProduct(r1, cv);
            m_iwInv.multiplyVxM(cross1);
            cross1.crossProduct(cross1, r1);
            float denom = ami+cross1.dotProduct(cv);
            float j = cfr*vrel / denom;
            // Only the upper end is capped.
            if (j > JMAX)
                {
                j = JMAX;
                }
            cx *= j;
            cy *= j;
            cz *= j;
            if (vrt != 0)
                {
                float cj = friction*j;
                ct.multiply(-cj);
                cx += ct.m_x;
                cy += ct.m_y;
                cz += ct.m_z;
                }
            m_lv.m_x += cx*ami;
            m_lv.m_y += cy*ami;
            m_lv.m_z += cz*ami;

            // Unlike phCollide, the angular change is rotated into body axes and added to m_av
            // directly; m_avw is refreshed at the next phStep.
            r1.crossProduct(cx, cy, cz);
            m_iwInv.multiplyVxM(r1);
            m_ap.rotateInv(r1, r1);
            m_av.add(r1);
            }
        }

    public boolean phCollisionCheck()
        {
        boolean result = false;
        float r0 = m_radius;
        float x = m_x;
        float y = m_y;
        Xphob p = m_all;
        // Checks only objects ahead of this one in the list, so calling it for every object tests
        // each pair once; this object must be listed, since the loop stops only on reaching it.
        while (p != this)
            {
            float r1 = p.m_radius;
            if (r1 != 0)
                {
                float d = r0+r1;
                float dx = x-p.m_x;
                if (dx >= -d && dx <= d)
                    {
                    float dy = y-p.m_y;
                    if (dy >= -d && dy <= d)
                        {
                        m_cn.set(dx, dy, m_z-p.m_z);
                        float m = m_cn.magnitudeApprox();
                        // Example: r0 1, r1 1 and offset (1.5, 0, 0) give m 1.5 < 2, normal
                        // (1,0,0), and contact points (-1,0,0) on this and (1,0,0) on p, each
                        // relative to its own centre.
                        if (m < (r0+r1))
                            {
                            m = 1/m;
                            m_cn.multiply(m);
                            m_cp.set(m_cn);
                            m_cp.multiply(-r0, -r0, -r0);
                            p.m_cp.set(m_cn);
                            p.m_cp.multiply(r1, r1, r1);
                            phCollide(this, p,
                                m_cn,
                                m_cp, p.m_cp);
                            m_collider = p;
                            result = true;
                            }
                        }
                    }
                }
            p = p.m_phNext;
            }
       return result;
       }

    public void phDragA(float DAMPA)
        {
        // Replaces whatever m_af held, so any other torque must be added after this call.
        m_af.set(
            drag(m_av.m_x, m_ib.m_0*DAMPA),
            drag(m_av.m_y, m_ib.m_4*DAMPA),
            drag(m_av.m_z, m_ib.m_8*DAMPA));
        }

    public void phOff()
        {
        Xphob p;
        Xphob prior = null;
        p = m_all;
        while (p != this)
            {
            if (p == null)
                {
                break;
                }
            prior = p;
            p = p.m_phNext;
            }
        if (p != null)
            {
            if (prior == null)
                {
                m_all = p.m_phNext;
                }
            else
                {
                prior.m_phNext = p.m_phNext;
                }
            }
        }

    public void phOn()
        {
        // Pushes to the head, so newer objects come first; an object must not be added twice.
        m_phNext = m_all;
        m_all = this;
        }

    /**
     * Set x, y and take z from the terrain model.
     */
    public void phSetXy(float x, float y)
        {
        set(x, y, m_tm.tZgetf(x, y));
        // Only linear velocity is cleared; spin and orientation are kept.
        m_lv.set(0, 0, 0);
        }

    /**
     * Setup the inertia tensor for a sphere of the given mass and radius.
     */
    public void phSphere(float radius, float mass)
        {
        m_mass = mass;
        m_massXg = mass*GRAVITY;
        m_massInv = 1/mass;
        m_radius = radius;

        float t = (mass*radius*radius*2f)/5f;
        inertia(t, t, t, 0, 0, 0);
        }

    protected boolean phStep(float t)
        {
        // Integrate linear quantities.
        addMul(m_lv, t);
        m_lv.addMul(m_lf, m_massInv*t);
        m_lvx = m_lv.m_x;
        m_lvy = m_lv.m_y;
        m_lvz = m_lv.m_z;

        // Integrate angular quantities.
        Xvector v = m_aa;
        // Euler's rotation equation in body axes: angular acceleration is inverse inertia times
        // (torque minus av cross (inertia times av)).
        v.set(m_av);
        m_ib.multiply(v);
        v.crossProduct(m_av, v);
        v.negate();
        v.add(m_af);
        m_ibInv.multiply(v);

        m_av.addMul(v, t);
        m_ap.addMul(m_av, t*0.5f);
        m_ap.normalize();

        m_group.setTranslation(m_x, m_y, m_z);
        m_r.qToMat(m_ap);
        m_r.get4x4(m_mat);
        m_t.set(m_mat);
        m_group.setTransform(m_t);
        m_rinv.transpose(m_r);
        // Built from m_r, m_ibInv and m_rinv, the transpose of m_r, which for a rotation is its
        // inverse.
        m_iwInv.multiply(m_r, m_ibInv);
        m_iwInv.multiply(m_rinv);
        m_ap.rotate(m_avw, m_av);
        // Collision code reads this snapshot, so impulses applied to m_avw later in the frame
        // don't change the velocities other contacts see.
        m_avw0.set(m_avw);

        return true;
        }

    /**
     * Step physics objects at a constant rate.
     */
    public static void phStepAll()
        {
        // Example: m_trem 0.01 plus xTsec 0.03 gives 0.04, which runs two steps of about 0.0167
        // and leaves about 0.0067 for the next call.
        float tot = m_trem + xTsec;
        while (tot >= TSTEP)
            {
            tot -= TSTEP;
            Xphob p = m_all;
            Xphob prior = null;
            while (p != null)
                {
                // On false the object's group leaves xWorld and the object is unlinked; prior
                // stays put so the next object links after the last kept one.
                if (p.phStep(TSTEP))
                    {
                    prior = p;
                    p = p.m_phNext;
                    }
                else
                    {
                    xWorld.removeChild(p.m_group);
                    p = p.m_phNext;
                    if (prior == null)
                        {
                        m_all = p;
                        }
                    else
                        {
                        prior.m_phNext = p;
                        }
                    }
                }
            }
        m_trem = tot;
        }

    }
