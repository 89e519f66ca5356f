/*
 * Fires projectiles that fly with a trail of particles, detect hits against the camera's far
 * limit, the terrain and other physics objects, then play an explosion before returning to a pool.
 * Each shot runs through three phases kept in m_dead: flying at zero, exploding while counting
 * down from NP, then fading while counting down to -NE. create pulls a pooled shot from the free
 * list, and phStep returns it there when the fade ends.
 */
package app;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.CompositingMode;
import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Texture2D;

import x.Xmatrix;
import x.Xparticles;
import x.Xphob;
import x.Xsound;

public class Shot extends Xphob
{
  static final int NP = 30;
  static final int NE = 30;
  static final int SHOTSPEED = 60;
  static final int EXPLSPEED = 2048;

  /**
   * Shared by every shot and built lazily by the first constructor call, so m_tex must be set
   * before the first shot is made.
   */
  static Appearance m_ap;
  static Texture2D m_tex;
  float m_dx;
  float m_dy;
  float m_dz;
  float m_zvel;
  int m_dead;
  Xphob m_parent;
  Xparticles m_explode;
  Xparticles m_p;
  /**
   * Ring index into the trail particles, so each step overwrites the oldest of the NP slots.
   */
  int m_pi;
  int m_color;
  /**
   * Head of a singly linked pool of finished shots, chained through m_next.
   */
  static Shot m_free;
  Shot m_next;

  Shot(Xphob parent, float x, float y, float z, Xmatrix mat)
  {
    m_parent = parent;
    phSphere(0.0f, 273.40335f);
    float dirv[] = mat.transform(0.0f, SHOTSPEED, 0.0f);
    m_dx = dirv[0];
    m_dy = dirv[1];
    m_dz = dirv[2];

    m_group = new Group();
    xWorld.addChild(m_group);
    if (m_ap == null)
    {
      m_ap = new Appearance();
      CompositingMode cm = new CompositingMode();
      cm.setBlending(CompositingMode.ALPHA);
      cm.setDepthWriteEnable(false);
      m_ap.setCompositingMode(cm);
      m_ap.setTexture(0, m_tex);
    }
    Xparticles p = new Xparticles(NP, m_ap, 8, 21845, 0);
    m_p = p;
    m_group.addChild(p.m_mesh);
    m_x = x;
    m_y = y;
    m_z = z;
    m_color = -2130706688;
    // Primes the trail and runs the first hit test at the launch point.
    phStep(0.0f);
  }

  static Shot create(Xphob parent, float x, float y, float z, Xmatrix mat)
  {
    Shot p;
    if (m_free == null)
      p = new Shot(parent, x, y, z, mat);
    else
    {
      // reuse a shot from the free list
      p = m_free;
      m_free = p.m_next;
      p.m_parent = parent;
      float dirv[] = mat.transform(0.0f, SHOTSPEED, 0.0f);
      p.m_dx = dirv[0];
      p.m_dy = dirv[1];
      p.m_dz = dirv[2];
      xWorld.addChild(p.m_group);
      p.m_explode.m_radius = I;
      p.m_dead = 0;
      p.m_x = x;
      p.m_y = y;
      p.m_z = z;
      p.m_p.reset();
      p.m_color = -2130706688;
      p.phStep(0.0f);
    }
    return p;
  }

  @Override
  protected boolean phStep(float dt)
  {
    m_pi++;
    if (m_pi == NP)
      m_pi = 0;
    if (m_dead < 0)
    {
      m_explode.update(dt, m_x, m_y, m_z);
      m_dead--;
      // Fade phase ends after NE steps; returning false presumably drops the shot from stepping
      // while it waits in the pool.
      if (m_dead == -NE)
      {
        m_next = m_free;
        m_free = this;
        m_group.removeChild(m_explode.m_mesh);
        return false;
      }
    }
    else if (m_dead > 0)
    {
      m_p.update(dt, m_x, m_y, m_z);
      m_explode.m_radius += 3276;
      m_explode.update(dt, m_x, m_y, m_z);
      m_dead--;
      // Skips zero so the shot goes straight from exploding to fading instead of flying again.
      if (m_dead == 0)
        m_dead--;
    }
    else
    {
      int cc = m_color;
      cc += 32;
      // Adds 32 to the low byte; if that carries into the next byte, the low byte is pinned at
      // 0xff instead, e.g. 0xF0+32 = 0x110 carries, giving 0xFF.
      if ((cc & 0xff00) == (m_color & 0xff00))
        m_color = cc;
      else
        m_color |= 0xff;
      m_p.setColor(m_pi, m_color);
      float dx = m_dx*dt;
      float dy = m_dy*dt;
      float dz = m_dz*dt;
      // The z velocity drops each step, bending the path downward.
      m_dz += -5.3623333f*dt;
      // Shifts right by 4 to add a small jitter to each trail particle.
      int r = xRan() >> (2*8 - 12);
      m_p.set(m_pi, xF2x(dx)+r, xF2x(dy)+r, xF2x(dz)+r, 0, 0, 0);
      m_x += dx;
      m_y += dy;
      m_z += dz;
      float cdist = m_camm.transform(m_x, m_y, m_z)[2];
      boolean hit = false;
      // Counts as a hit once the shot is within 10 units of the camera's far depth, or when it
      // drops below the terrain height.
      if (-cdist >= m_czmax-10.0f)
        hit = true;
      float tz = m_tm.tZgetf(m_x, m_y);
      if (m_z < tz)
        hit = true;
      if (hit)
      {
        Xsound.play("miss");
      }
      else
      {
        float ox = m_x;
        float oy = m_y;
        for (Xphob p = m_all; p != null; p = p.m_phNext)
        {
          float rc = p.m_radius;
          if (rc != 0.0f)
          {
            // Cheap horizontal distance test first, skipping the shooter and objects with zero
            // radius; the z overlap is checked only afterwards.
            float d = xDistApprox(ox-p.m_x, oy-p.m_y);
            if (p != m_parent && d < rc)
            {
              float dz1 = m_z - p.m_z;
              if (dz1 > -rc && dz1 < rc)
              {
                // Backs the shot out of the object before the contact normal and points are filled
                // in for phCollide.
                m_x -= dx;
                m_y -= dy;
                m_z -= dz1;
                hit = true;
                m_lvx = 2*m_dx;
                m_lvy = 2*m_dy;
                m_lvz = m_dz;
                if (m_lvz < 0.0f)
                  m_lvz = -m_lvz;
                m_cn.set(m_dx, m_dy, m_lvz);
                m_cn.normalize();
                p.m_cp.set(this);
                p.m_cp.subtract(p);
                m_cp.set(0.0f, 0.0f, 0.0f);
                p.phCollide(p, this, m_cn, p.m_cp, m_cp);
                Xsound.playMultiple("hit");
                Vehicle v = (Vehicle) p;
                // Damage applies only when target and shooter have different m_robot values.
                if (v.m_robot != ((Vehicle) m_parent).m_robot)
                  v.damage();
                break;
              }
            }
          }
        }
      }
      if (hit)
      {
        m_dead = NP;
        if (m_explode == null)
          m_explode = new Xparticles(NE, m_ap, 8, I, xF2x(-5.3623333f));
        else
          m_explode.reset();
        for (int i = 0; i < NE; i++)
        {
          int dx1 = xRanRange(-EXPLSPEED, EXPLSPEED);
          int dy1 = xRanRange(-EXPLSPEED, EXPLSPEED);
          int dz1 = xRanRange(-EXPLSPEED, EXPLSPEED);
          int d1 = dx1*dx1+dy1*dy1+dz1*dz1;
          // shrink the velocity until it lies within the explosion sphere
          while (d1 > EXPLSPEED*EXPLSPEED)
          {
            dx1 >>= 1;
            dy1 >>= 1;
            // Positive dz below EXPLSPEED-2 is left unhalved, so upward speed survives while the
            // other axes shrink.
            if (dz1 < 0 || dz1 >= EXPLSPEED - 2)
              dz1 >>= 1;
            d1 = dx1*dx1+dy1*dy1+dz1*dz1;
          };
          m_explode.set(i, 0, 0, 0, dx1*256, dy1*256, dz1*256);
          // For i = 15, cc1 = 128<<16, so the two middle bytes both become 128, the top byte is
          // 255 and the low byte is i.
          int cc1 = (i*256/NE)<<16;
          m_explode.setColor(i, (255<<24)+cc1+(cc1>>8)+i);
        }
        m_explode.update(dt, m_x, m_y, m_z);
        m_group.addChild(m_explode.m_mesh);
      }
      m_p.update(dt, m_x, m_y, m_z);
      return true;
    }
    return true;
  }
};
