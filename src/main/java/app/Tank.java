/*
 * Drives one tank per physics step, either from the player's control fields or from a robot state
 * machine that seeks a goal point near the player, backs off steep slopes and water, aims the
 * turret and fires. phStep sets the control flags, turns them into m_speed, runs the base physics
 * step, reads pitch, bank and heading back, splits speed between the two wheel sides to steer, and
 * spawns a Shot with recoil. goalSet picks goal points around the player. m_turret and m_barrel
 * are only assigned in setType, so it has to run before turret or phStep use them.
 */
package app;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.Node;
import altaria.microedition.m3g.Transform;
import altaria.microedition.m3g.VertexBuffer;
import altaria.microedition.m3g.World;

import x.Xmatrix;
import x.Xsound;
import x.Xvector;

public class Tank extends Vehicle
{
  /**
   * Creates an empty scene group attached to xWorld and switches physics on; the meshes are only
   * added later by setType.
   */
  public Tank()
  {
    m_group = new Group();
    xWorld.addChild(m_group);

    phOn();
  }

  /**
   * m_tangle is the turret yaw in degrees, wrapped into [-180, 180]; m_bangle is the barrel angle,
   * clamped to [BLIMITU, BLIMITD]; m_hgoal is the heading the player steers toward.
   */
  float m_tangle, m_bangle, m_hgoal;

  int m_shells, m_fuel;

  /**
   * Goal point from goalSet; (0, 0) means no goal.
   */
  float m_goalx, m_goaly;
  /**
   * m_dx holds the steering error in degrees; m_dy is a one-shot speed request that phStep applies
   * and then zeroes.
   */
  float m_dx, m_dy;
  boolean m_menu, m_cfire, m_cdown, m_cup;
  /**
   * m_far is only cleared by setType, so once a goalSet call sets it, every later goal is moved
   * off the map. m_goalWater remembers that the last goal landed on a bad spot.
   */
  boolean m_far, m_goalWater;
  /**
   * m_type starts at -1, so the first setType call always builds the meshes.
   */
  int m_flipped, m_type = -1, m_enemy;
  Group m_turret;
  Mesh  m_barrel, m_treads;

  long m_touchTime;
  
  Tank      m_player; // player (if m_robot)

  /**
   * Samples the terrain halfway to the player and counts the shot as clear when the ground there
   * is no higher than the two tanks' mean z plus 1. Example: z 10 and 14 give zmid 13, so terrain
   * at 12.5 passes.
   */
  boolean clearShot()
  {
    float zmid = 0.5f * (m_z + m_player.m_z) + 1.0f;
    float z = m_tm.tZgetf(0.5f * (m_x + m_player.m_x), 
                          0.5f * (m_y + m_player.m_y));
    return (z > zmid) ? false : true;
  }
  
  /**
   * Restores the base radius. A tank outside the 0..256 square in x or y gets damage 1 and a
   * radius 1.5 times larger.
   */
  void farInit()
  {
    m_radius = m_rad0;
    if (m_x < 0 || m_x >= 256 || m_y < 0 || m_y >= 256)
    {
      m_damage = 1;
      m_radius *= 1.5f;
    }
  }

  /**
   * Picks a point at a random distance in the 33..58 range from the player, at a random angle from
   * the player's heading, and keeps it only if the checks below pass. On any failure it returns
   * false and leaves the old goal unchanged.
   */
  boolean goalSet(boolean vis)
  {
    float d = xRanRange(33, 58);

    float x0 = m_player.m_x;
    float y0 = m_player.m_y;
    // The angle window is half of m_cfovh, widened by 90 degrees after a goal landed on a bad
    // spot.
    int ai = (int) (0.5f * m_cfovh);

    if (m_goalWater) // goal in water? widen the angle
    {
      ai += 90;
    }
    // A visible goal lies within plus or minus (ai + 5) degrees of the heading. A hidden goal lies
    // 10 to 30 degrees beyond ai, on a side chosen by xRan(). Example: heading 0, ai 0, d 40 gives
    // (x0, y0 + 40).
    if (vis)
    {
      ai = xRanRange(-ai - 5, ai + 5);
    }
    else
    {
      ai = xRanRange(ai + 10, ai + 30);
      if (xRan() < 32768)
      {
        ai = -ai;
      }
    }
    float a = m_player.m_heading + ai;
    float x = x0 - d * xSin(a);
    float y = y0 + d * xCos(a);
   
    // n counts m_egen, plus one when this tank is not at maximum damage. A small count compared
    // with difficulty + 3 sends later goals off the map.
    if (!vis)
    {
      int n = m_egen;
      if (m_damage < DAMAGE_MAX_ENEMY)
      {
        n++;
      }
      final int nfar = m_difficulty + 3;
      if (n <= nfar)
      {
        m_far = true;
      }
    }
    if (m_far)
    {
      // On the right side, x is moved up by 256 and then stepped down by 85 until it is at most
      // 341. Example: 200 becomes 456, then 371, then 286. The left branch mirrors this: 50
      // becomes -206, then -121. y is wrapped once by 256.
      if ((m_type == App.ACE_GERMAN && m_enemy == App.ACE_ALLIED) || m_type == App.ACE_SOVIET) // move to map right?
      {
        if (x < 256)
        {
          x += 256.0f;
          while (x > 341)
          {
            x -= 85.0f;
          }
        }
      }
      else // move to map left?
      {
        if (x > 0)
        {
          x -= 256;
          while (x < -85)
          {
            x += 85;
          }
        }
      }
      if (y < 0)
      {
        y += 256.0f;
      }
      else if (y >= 256.0f)
      {
        y -= 256.0f;
      }
    }
    m_goalWater = !goodSpot(x, y);
    if (m_goalWater)
    {
      return false;
    }
    // A visible goal also needs good ground halfway from the tank. A hidden goal is refused if it
    // would be on screen.
    if (vis)
    {
      if (!goodSpot(0.5f * (m_x + x), 0.5f * (m_y + y)))
      {
        return false;
      }
    }
    else
    {
      if (xVisible2d(x, y, m_radius))
      {
        return false;
      }
    }
    m_goalx = x;
    m_goaly = y;
    return true;
  }
  

  /**
   * Builds a new Mesh from the node's vertex buffer, its first index buffer and its first
   * appearance. The node must be a Mesh or the cast throws. Only a nonzero translation is copied
   * over, through the m_xyz scratch array.
   */
  private Mesh meshDupe(Node node)
  {
    Mesh mesh = (Mesh) node;
    Mesh tm = new Mesh(mesh.getVertexBuffer(), mesh.getIndexBuffer(0), 
                       mesh.getAppearance(0));
    final float[] xyz = m_xyz;
    mesh.getTranslation(xyz);
    if (xyz[0] != 0.0f || xyz[1] != 0.0f || xyz[2] != 0.0f)
    {
      tm.setTranslation(xyz[0], xyz[1], xyz[2]);
    }
    return tm;
  }


  

  static final int STATE_SEEK = 0, STATE_REVERSE = 1, 
                   STATE_REVERSE_WATER = 2;
  int   m_state;
  static final int ZMAX = 181;
  /**
   * Barrel angle limits in degrees; turret() clamps m_bangle to them.
   */
  static final int BLIMITU = -15, BLIMITD = 10;
  float m_timer, m_z0, m_z1, m_z2, m_z3;
  
  /**
   * SPEED_MAX_ROBOT works out to 16/3, about 5.33, against 8 for the player.
   */
  static final float RC = 5,
                     SPEED_MAX = 8,
                     SPEED_MAX_ROBOT = 2 * SPEED_MAX / 3,
                     SPEED_SLOW = 8.0f / 6.0f,  
                     TURN_MAX = 10.666667f,
                     SPEED_INC = 5.3333335f,
                     TURN_SPEED = (float) Math.PI / 2.0f,
                     RADX = 0.9166667f,
                     RADY = 16.0f / 12.0f,
                     DIST_NEAR = 6.666667f,
                     DIST_REBOOT = 58.333336f,
                     DIST_SHOOT = 33.333336f,
                     DRIVE_FORCE = 51855.504f,
                     TANKW = 22.0f / 12.0f,
                     TANKL = 32.0f / 12.0f,
                     TANKH = 1.6666667f,
                     TANKM = 31113.3f,
                     BARRELY = 1.0f,
                     STEEP = 15.0f,
                     DAMPA = 1.0f;
  /**
   * While TT is false, the player burns one fuel unit per moving step.
   */
  static final boolean TT = false;
  Xmatrix m_xt = new Xmatrix();
  /**
   * Robots more than TSQ 32-unit x blocks away from the camera are treated as hidden.
   */
  static final int TSQ = 3;

  /**
   * Lowers speed by SPEED_SLOW per time unit and stops at 0. Example: 4 with t = 0.5 becomes about
   * 3.33. A negative speed drops straight to 0.
   */
  void slowDown(float t)
  {
    float s = m_speed - SPEED_SLOW * t;
    if (s < 0)
    {
      s = 0;
    }
    m_speed = s;
  }

  /**
   * Adds yaw and elevation deltas. The turret sound plays only for the player, and only when a
   * delta exceeds 1 in magnitude.
   */
  void turret(float dx, float dy)
  {
    if (!m_robot && (dx < -1 || dx > 1 || dy < -1 || dy > 1))
    {
      Xsound.playIfNotPlaying(SND_TURRET, "turret2", 1);
    }

    // A single wrap step keeps the yaw in range for deltas below 360.
    m_tangle -= dx;
    if (m_tangle < -180)
    {
      m_tangle += 360;
    }
    else if (m_tangle > 180)
    {
      m_tangle -= 360;
    }
    m_turret.setOrientation(m_tangle, 0, 1, 0);

    m_bangle -= dy;
    if (m_bangle < BLIMITU)
    {
      m_bangle = BLIMITU;
    }
    else if (m_bangle > BLIMITD)
    {
      m_bangle = BLIMITD;
    }
    // The Soviet barrel gets the same 90-degree base tilt about x that the default branch of
    // setType gives its barrel.
    if (m_type == App.ACE_SOVIET)
    {
      m_barrel.setOrientation(90.0f + m_bangle, 1, 0, 0);
    }
    else
    {
      m_barrel.setOrientation(m_bangle, 1, 0, 0);
    }
  }

  float[] m_xyz = new float[3]; 

 
  @Override
  protected boolean phStep(float t)
  {
    boolean lturn = false, rturn = false, cup = false, cdown = false, 
            fire = false;
    float pd = 0;
    boolean vis = true;
    
    // A water state of 4 stops the tank. A robot with radius 0 skips its step. Otherwise the robot
    // respawns at a hidden goal, and a destroyed one spends one m_egen.
    if (m_water != 0 && m_water == 4)
    {
      m_speed = 0;
      if (m_robot)
      {
        if (m_radius == 0)
        {
          return true;
        }
        if (goalSet(false))
        {
          if (m_damage >= DAMAGE_MAX_ENEMY && m_egen > 0)
          {
            m_egen--;
          }
          m_wheelsDown = 0;
          m_water = 0;
          phSetXy(m_goalx, m_goaly);
          vinit();
          farInit();
          dustOff();      
        }
      }
    }

    if (m_robot)
    {
      // Compares 32-unit x blocks. Example: tank x 200 is block 6 and camera x 64 is block 2, so
      // the difference of 4 exceeds TSQ and the tank is hidden. Position (0, 0) marks a parked
      // robot.
      int dsq = (((int) m_x) >> 5) - (((int) m_camPos.m_x) >> 5);
      if (m_x == 0 || m_y == 0 || dsq < -TSQ || dsq > TSQ)
      {
        vis = false;
      }
      else
      {
        vis = xVisible2d(m_x, m_y, m_radius); 
      }
      m_group.setRenderingEnable(vis);
      // Once the player is destroyed, robots only coast to a stop.
      if (m_player.m_damage >= DAMAGE_MAX_PLAYER)
      {
        slowDown(t);
      }
      else
      {
        switch (m_state)
        {
          case STATE_REVERSE_WATER:
            // Backs up until there is no water RC ahead or there is water RC behind. It steers
            // toward the goal only while the point 1.67 ahead is dry.
            if (!water(RC) || water(-RC))
            {
              m_state = STATE_SEEK;
              break;
            }
            cdown = true;

            if (!water(1.6666665f))
            {
              float dx = m_goalx - m_x, dy = m_y - m_goaly;
              // The bearing minus the heading, plus 180, is wrapped into [-180, 180]. A dead zone
              // of 1 degree stops the tracks from jittering.
              float a = xAtan2(dx, dy); 
              a = a - m_heading + 180.0f;
              if (a > 180.0f)
              {
                a -= 360.0f;
              }
              else if (a < -180.0f)
              {
                a += 360.0f;
              }

              m_dx = -a;

              if (a < -1)
              {
                rturn = true;
              }
              else if (a > 1)
              {
                lturn = true;
              }
            }
            break;

          case STATE_SEEK:
          {
            float pdx = m_player.m_x - m_x,
                  pdy = m_y - m_player.m_y;
            pd = xDistApprox(pdx, pdy);
            float d = pd;
            // A hidden robot with respawns left parks at (0, 0, -2) when it is beyond DIST_REBOOT
            // and not sent far, or when it is destroyed and the player is near the edge it spawns
            // toward.
            if (!vis && m_egen > 0)
            {
              boolean west = ((m_type == App.ACE_GERMAN && m_enemy == App.ACE_ALLIED) || m_type == App.ACE_SOVIET);
              if ((d > DIST_REBOOT && !m_far) || m_damage >= DAMAGE_MAX_ENEMY && 
                  ((!west && m_player.m_x < 32) || (west &&
                   m_player.m_x > 224.0f)))
              {
                m_x = 0;
                m_y = 0;
                m_z = -2.0f;
              }
            }
            // A parked robot respawns through goalSet(false). A destroyed robot with m_egen at 0
            // just stays parked.
            if (m_x == 0 && m_y == 0)
            {
              boolean reboot = (m_damage >= DAMAGE_MAX_ENEMY);
              if (reboot && m_egen == 0)
              {
                return true;
              }

              if (goalSet(false))
              {
                if (reboot)
                {
                  m_egen--;
                }
                phSetXy(m_goalx, m_goaly);
                vinit();
                farInit();
                dustOff();      
              }
            }

            float speed = m_lv.magnitudeApprox();
            if (m_burning != 0) 
            {
              slowDown(t);
              m_dx = m_dy = 0;
              break;
            }
            // Nearly stalled (below 1/12) on a climb steeper than STEEP and not in water: switch
            // to reversing. The timer restarts at 0 and counts down.
            if (m_pitch > STEEP && speed >= 0 &&  speed < 2.0f / 24 && 
                m_water == 0)
            {
              m_state = STATE_REVERSE;
              m_timer = 0;
              cdown = true;
              break;
            }
            float gd, dx, dy;
            if (m_goalx == 0 && m_goaly == 0)
            {
              dx = dy = gd = 0;
            }
            else
            {
              dx = m_goalx - m_x;
              dy = m_y - m_goaly;
              gd = xDistApprox(dx, dy);
            }
            // Drive toward the goal while it is farther than DIST_NEAR. Give up after m_timer has
            // run 12 units below zero.
            boolean moving = (gd > DIST_NEAR);
            if (moving && m_timer < -12)
            {
              moving = false;
            }
            if (moving)
            {
              float a = xAtan2(dx, dy); 
              a = a - m_heading + 180.0f;
              if (a > 180.0f)
              {
                a -= 360.0f;
              }
              else if (a < -180.0f)
              {
                a += 360.0f;
              }
              m_dx = -a;
              // Throttle unless running downhill at 2 * SPEED_SLOW or more; keep throttling past
              // SPEED_MAX_ROBOT only when climbing steeply. Turning is held off while climbing
              // steeply.
              if (!(m_pitch <= -STEEP && m_speed >= 2 * SPEED_SLOW) && 
                   (m_pitch > STEEP || m_speed < SPEED_MAX_ROBOT)) 
              {
                cup = true;
              }
              if (m_pitch < STEEP)
              {
                if (a < -1)
                {
                  rturn = true;
                }
                else if (a > 1)
                {
                  lturn = true;
                }
              }
              // Water ahead: pick a new visible goal and back out.
              if (water(RC))
              {
                goalSet(true);
                m_state = STATE_REVERSE_WATER;
                cdown = true;
              }
              break;
            }
            else
            {
              m_goalx = m_goaly = 0;
            }
            float a = xAtan2(pdx, pdy); 
            a = a - m_heading + 180.0f;
            if (a > 180.0f)
            {
              a -= 360.0f;
            }
            else if (a < -180.0f)
            {
              a += 360.0f;
            }
            m_dx = -a;

            // Water ahead while facing the player is treated as shooting range, with hard braking.
            if (water(RC))
            {
              d = DIST_SHOOT;
              slowDown(4 * t);
            }

            // Too far or blocked by terrain: advance on the player. A stall below 1/6 speed also
            // triggers a new goal.
            if (d > DIST_SHOOT || !clearShot())
            {
              if ((m_pitch > -STEEP || speed < 1.0f / 6) && 
                  (m_pitch > STEEP || m_speed < SPEED_MAX_ROBOT))
              {
                cup = true;
              }
              if (m_pitch < STEEP)
              {
                if (a < -1)
                {
                  rturn = true;
                }
                else if (a > 1)
                {
                  lturn = true;
                }
                if (speed < 1.0f / 6)
                {
                  goalSet(true);
                }
              }
              break;
            }

            // Fire only from a near stop, farther than DIST_NEAR; otherwise brake.
            if (!(m_speed < 2.0f / 24 && d > DIST_NEAR))
            {
              cdown = true;
              break;
            }

            // From here on, a is the target bearing relative to the turret. The yaw slew is 40
            // degrees per time unit, capped at 2 per step; t = 0.1 gives 4, which is cut to 2.
            a -= m_tangle + 180;
            while (a > 180)
            {
              a -= 360;
            }
            while (a < -180)
            {
              a += 360;
            }
            float k = 40 * t;
            if (k > 2)
            {
              k = 2;
            }
            // raise the aim for shell drop over distance
            float dz = m_player.m_z - m_z;  
            // Example: pd 30 gives tg 0.5, which adds about 0.67 to dz.
            float tg = pd * 0.016666668f;
            dz += 2.6811666f * (tg * tg);
            float p1 = xAtan2(dz, pd);
            // p2 is the barrel's current elevation, taken from the hull pitch and bank along the
            // turret direction, minus m_bangle.
            float p2 = xCos(m_tangle) * m_pitch + xSin(m_tangle) * m_bank - 
                       m_bangle;
            float dp = p1 - p2;
            float dp0 = dp;

            if (dp != 0)
            {
              // If the barrel is at a limit and the error still points past it by more than 5
              // degrees, the tank repositions and firing waits 10 time units.
              if ((dp0 < -5 && m_bangle == BLIMITD) || 
                  (dp0 > 5 && m_bangle == BLIMITU))
              {
                dp = 0;
                goalSet(true);
                m_timer = 10;
              }
              else
              {
                // The elevation rate is limited to 60 degrees per time unit. At a limit, dp0 is
                // zeroed so it cannot block firing.
                float kp = 60 * t;
                if (dp > kp)
                {
                  dp = kp;
                }
                else if (dp < -kp)
                {
                  dp = -kp;
                }
                if (m_bangle == BLIMITD || m_bangle == BLIMITU)
                {
                  dp0 = 0;
                }
              }
            }

            // The order is yaw first, then elevation, and firing only once both are within
            // tolerance. A fire also needs a new visible goal, so the tank relocates after each
            // shot.
            if (a < 0 && a > -179) 
            {
              turret(-k, dp); 
              break;
            }
            if (a > 0 && a < 179) 
            {
              turret(k, dp); 
              break;
            }

            if (dp0 < -0.5f || dp0 > 0.5f)
            {
              turret(0, dp);
              break;
            }
            if (m_timer <= 0 && goalSet(true))
            {
              // lower difficulty scatters the aim
              int limit = 2 - m_difficulty;
              // Example: difficulty 0 gives limit 8, so the yaw scatters by up to 2 degrees.
              // Difficulty 2 gives no scatter.
              if (limit != 0)
              {
                limit <<= 2;
                turret(0.25f * xRanRange(-limit, limit), 0);
              }
              fire = true;
            }
            break;
          }

          case STATE_REVERSE:
            // Back up until pitch drops below 5, the tank burns, 12 units pass, or there is water
            // behind.
            if (m_pitch < 5 || m_burning != 0 || m_timer < -12 || 
                height(0, -RC) >= 1000)
            {
              m_state = STATE_SEEK;
              break;
            }
            cdown = true;
            break;

          default:
            break;
        }
      }
    }
    else if (m_burning <= 1.0f) 
    {
      // The fire request is latched, so one press fires at most once.
      fire = m_cfire;
      m_cfire = false;

      cup = m_cup;
      cdown = m_cdown;

      m_dx = xAdif(m_heading, m_hgoal);

      if (m_dx < -1)
      {
       lturn = true;
      }
      else if (m_dx > 1)
      {
        rturn = true;
      }
      // engine2 plays when pulling away from a near stop or climbing steeply, engine plays at
      // rest, and while moving the engine loop is queued with playNext.
      if (((cup || m_dy > 0) && m_speed < 1.0f / 6) || m_pitch > STEEP)
      {
        Xsound.playIfNotPlaying(SND_ENGINE, "engine2", 1);
      }
      else if (m_speed == 0)
      {
        Xsound.playIfNotPlaying(SND_ENGINE, "engine", 100);
      }
      else
      {
        Xsound.playNext(SND_ENGINE, "engine", 100);
      }
      if (m_speed != 0 && !TT)
      {
        m_fuel--;
      }
    }
    else
    {
      slowDown(t);
      m_dy = 0;
    }

    phDragA(DAMPA);

    // Speed only changes with at least one wheel grounded and the tank not flipped.
    if (m_wheelsDown >= 1 && m_flipped == 0)
    {
      if (m_dy != 0)
      {
        // The request adds m_dy/6, within plus or minus SPEED_MAX. Going from forward to negative
        // stops at 0 first. Example: 0.1 with m_dy -3 gives 0, and a second request is needed to
        // reverse.
        float s = m_speed + 1.0f / 6 * m_dy;
        if (s > SPEED_MAX)
        {
          s = SPEED_MAX;
        }
        else if (s < 0)
        {
          if (m_speed > 0)
          {
            s = 0;
          }
          else if (s < -SPEED_MAX)
          {
            s = -SPEED_MAX;
          }
        }
        m_speed = s;
        m_dy = 0;
      }
  
      if (cup)
      {     
        float s = m_speed + SPEED_INC * t;
        if (s > SPEED_MAX)
        {
          s = SPEED_MAX;
        }
        m_speed = s;
      }
      else if (cdown)
      {  
        float s = m_speed - SPEED_INC * t;
        if (s < 0)
        {
          if (m_speed <= 0)
          {
            if (s < -SPEED_MAX)
            {
              s = -SPEED_MAX;
            }
          }
          else
          {
            s = 0;
          }
        }
        m_speed = s;
      }
      else if (m_speed < 0)
      {        
        float s = m_speed + 4.0f * t * SPEED_SLOW;
        if (s > 0)
        {
          s = 0;
        }
        m_speed = s;
      }
      else if (lturn || rturn)
      {
        slowDown(t);
      }
    }


    // The linear force is set to (0, 0, m_massXg) before the base step. m_cn is reused as scratch
    // for the Euler angles here and later for the recoil normal.
    m_lf.set(0, 0, m_massXg);
    super.phStep(t);
    m_ap.toEuler(m_cn);
    m_pitch = m_cn.m_x;
    m_bank = m_cn.m_y;
    headingSet(m_cn.m_z);
    
    // Past 80 degrees of bank or pitch, the angular velocity is nudged back by 1/3 each step.
    final float TILTMAX = 80, k = 1.0f / 3;
    if (m_bank < -TILTMAX)
    {
      m_av.m_y += k;
    }
    else if (m_bank > TILTMAX)
    {
      m_av.m_y -= k;
    }
    if (m_pitch < -TILTMAX)
    {
      m_av.m_x += k;
    }
    else if (m_pitch > TILTMAX)
    {
      m_av.m_x -= k;
    }

    Transform tr = m_t;
    // The physics transform is rotated 180 degrees about z and 90 degrees about x, and the result
    // is given to the group.
    tr.postRotate(180, 0, 0, 1);
    tr.postRotate(90, 1, 0, 0);
    m_group.setTransform(tr);

    final float STEER_K = 1.0f / 6.0f;
    float s0, s1;
    // Differential steering puts m_dx/6 on one side and its negative on the other, both added to
    // speed, with each side limited to TURN_MAX and extra braking at the limit. Example: m_dx -30
    // at speed 2 gives -3 and 7.
    if (lturn)
    {
      s0 = m_dx * STEER_K;

      if (s0 < -TURN_MAX)
      {
        s0 = -TURN_MAX;
        s1 = TURN_MAX;
        slowDown(4 * t);
      }
      else
      {
        s1 = -s0;
      }
      s0 += m_speed;
      s1 += m_speed;
    }
    else if (rturn)
    {
      s0 = m_dx * STEER_K;
      if (s0 > TURN_MAX)
      {
        s0 = TURN_MAX;
        s1 = -TURN_MAX;
        slowDown(4 * t);
      }
      else
      {
        s1 = -s0;
      }
      s0 += m_speed;
      s1 += m_speed;
    }
    else
    {
      s0 = m_speed;
      s1 = m_speed;
    }

    // scroll the tread texture when near
    if (m_treads != null && s0 != 0 && pd < 16.666668f)
    {
      VertexBuffer vb = m_treads.getVertexBuffer();
      float[] p = vb.m_tbias;
      if (p != null)
      {
        float d = 0.1f * s0 * xTsec;
        if (m_type == App.ACE_SOVIET)
        {
          d = -d;
        }
        p[1] += d;
      }
    }
    // Wheels 0 and 1 sit at -wx and get the velocity from s0; wheels 2 and 3 sit at +wx and get it
    // from s1. m_wheelsDown sums what the four wheel calls return.
    Xvector v = m_wv;
    v.set(0, s0, 0);
    m_r.multiply(v);

    float wx = m_rv.m_x;
    float wy = m_rv.m_y - 1.0f / 6;
    float wz = -1.0f / 6;
    m_water = 0;
    m_wheelsDown = wheel(0, -wx, wy, wz) + wheel(1, -wx, -wy, wz);

    v.set(0, s1, 0);
    m_r.multiply(v);
    m_wheelsDown += wheel(2, wx, wy, wz) + wheel(3, wx, -wy, wz);
    m_flipped = 0;

    // While driving faster than 1 without firing, the turret yaw and elevation shrink by the
    // fraction t each step, back toward center.
    if (!fire && m_speed > 1.0f)
    {
      turret(m_tangle * t, m_bangle * t);
    }

    // The cooldown is 2 for robots and 0.5 for the player. The shot frame is the hull rotation
    // plus turret yaw about z and barrel angle about x, and the muzzle sits 3.33 ahead.
    if (fire && m_timer <= 0)
    {
      Shot p;
      Xmatrix xt = m_xt;
      tr = xt.m_t;
      m_r.get4x4(m_mat);
      tr.set(m_mat);

      tr.postRotate(m_tangle, 0, 0, 1);
      tr.postRotate(-m_bangle, 1, 0, 0);

      float bx, by, bz;
      {
        float[] va = xt.transform(0, 3.3333335f, TANKH - BARRELY / 2);
        bx = va[0];
        by = va[1];
        bz = va[2];
      }
    
      p = Shot.create(this, m_x + bx, m_y + by, m_z + bz, xt);
      p.phOn();
      if (m_robot)
      {
        Xsound.play(SND_SHOT_E, "shoot50", 1);
        m_timer = 2;
      }
      else
      {
        Xsound.play(SND_SHOT, "shoot", 1);
        m_timer = 0.5f;
      }
      // The shot's linear velocity is set to the negated p.m_dx, p.m_dy and p.m_dz.
      p.m_lvx = -p.m_dx;
      p.m_lvy = -p.m_dy;
      p.m_lvz = -p.m_dz;
    
      // collision for recoil
      m_cp.set(bx, by, bz);

      {
        float[] va = xt.transform(0, -1.0f, 0);
        m_cn.set(va[0], va[1], va[2]);
      }
      // The recoil collision uses the muzzle offset as the contact point and the backward barrel
      // axis as the normal.
      m_wv.set(0, 0, 0);
      phCollide(this, p, m_cn, m_cp, m_wv);
    }
    // m_timer also times the reverse and seek give-ups, so it keeps running below zero.
    m_timer -= t;

    if (phCollisionCheck() && !m_robot)
    {
      Xsound.play("collide");
    }

    if (vis)
    {
      dustUpdate();
    }
    else
    {
      dustOff();
    }
    return true;
  }

  /**
   * Resets burning and m_far. Robots start at DAMAGE_MAX_ENEMY, the value the respawn code checks
   * before spending an m_egen. Meshes are only rebuilt when the type changes; otherwise the radius
   * and turret angles are reset.
   */
  void setType(int ace, World[] tankm, int enemy)
  {
    m_burning = 0;
    m_far = false;
    if (m_robot)
    {
      dustOff();
      m_damage = DAMAGE_MAX_ENEMY;
    }
    m_enemy = enemy;
    if (ace != m_type)
    {
      m_type = ace;
      World w = tankm[ace];
      phBox(1.9166667f, 3.4166667f, TANKH, TANKM);
      Mesh body, turret, treads, barrel;
      float scale;
      // The child order of the model World differs by type. The German model has no treads and a
      // fixed barrel offset, and the default takes its barrel from a sub-group, using that group's
      // translation.
      switch (ace)
      {
        case App.ACE_ALLIED:
          body = meshDupe(w.getChild(2));
          turret = meshDupe(w.getChild(1));
          barrel = meshDupe(w.getChild(3));
          treads = meshDupe(w.getChild(0));
          scale = 0.99797285f;
          break;

        case App.ACE_GERMAN:
          body = meshDupe(w.getChild(0));
          turret = meshDupe(w.getChild(1));
          barrel = meshDupe(w.getChild(2));
          treads = null;
          barrel.setTranslation(0, 1.125f, -0.041666668f);
          scale = 0.98981464f;
          break;

        default:
        {
          body = meshDupe(w.getChild(0));
          turret = meshDupe(w.getChild(1));
          treads = meshDupe(w.getChild(2));
          Group g = (Group) w.getChild(3);
          barrel = meshDupe(g.getChild(0));
          g.getTranslation(m_xyz);
          barrel.setTranslation(m_xyz[0], m_xyz[1], m_xyz[2]);
          barrel.setOrientation(90, 1, 0, 0);
          scale = 0.7714833f;
          break;
        }
      }
      // Saves m_radius, read after phBox, so farInit and later resets can restore it.
      m_rad0 = m_radius;
      Group tg = m_group;
      while (tg.getChildCount() != 0)
      {
        tg.removeChild(tg.getChild(0));
      }
      m_barrel = barrel;
      tg.setScale(scale, scale, scale);
      tg.addChild(body);
      if (treads != null)
      {
        tg.addChild(treads);
      }
      Group g = new Group();
      m_turret = g;
      g.addChild(turret);
      g.addChild(barrel);
      tg.addChild(g);
      m_treads = treads;
      // Only the player tank gets a shadow.
      if (!m_robot)
      {
        shadowInit();
      }
      return;
    }
    m_radius = m_rad0;
    m_tangle = 0;
    m_bangle = 0;
    turret(0, 0);
  }

  /**
   * A height of 1000 or more counts as water.
   */
  boolean water(float x, float y)
  {
    return (height(x, y) >= 1000);
  }

  /**
   * Checks at y along the hull: a positive y is ahead, where the muzzle and forward drive point;
   * -RC is behind.
   */
  boolean water(float y)
  {
    return (height(0, y) >= 1000);
  }
}
