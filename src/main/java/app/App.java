/*
 * Runs a tank game on top of the Xapp frame loop. `run` calls `init` to load sprites, models,
 * terrain, sky and saved preferences, then `drive` to run one loop per frame until rendering
 * stops. Each pass reads input to steer the hull or aim the turret, steps physics, moves the
 * camera and sky, and redraws the HUD and radar. When a level ends it fades out, changes
 * `m_level`, shows the map and rebuilds the level. The menus, help and map screens each run their
 * own nested `xRender` loops and share `m_blink`, `m_turretTouch` and the cached HUD values
 * `m_tankn` and `m_health`. Preferences are packed into a 16-byte array that `xPrefsLoad` reads
 * back.
 */
package app;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.Background;
import altaria.microedition.m3g.Camera;
import altaria.microedition.m3g.CompositingMode;
import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.Node;
import altaria.microedition.m3g.Texture2D;
import altaria.microedition.m3g.Transform;
import altaria.microedition.m3g.World;

import t.Terrain;

import x.X;
import x.Xapp;
import x.Xevent;
import x.Xmenu;
import x.Xparticles;
import x.Xphob;
import x.Xquads;
import x.Xsound;
import x.Xsprites;

public class App extends Xapp
{
  /**
   * Fuel is stored in units of 1000, and the HUD and preferences divide by it, so NFUEL (10000)
   * shows as 10.
   */
  static final int   FUEL_UNIT      = 1000;
  static final int   NFUEL          = 10*FUEL_UNIT;
  /**
   * Starting damage for the player; health is `Vehicle.DAMAGE_MAX_PLAYER` minus damage, and
   * resupply lowers damage by one per step but never below this value.
   */
  static final int   NDAMAGE        = 90;
  static final int   NSHELL         = 20;

  /**
   * Offsets into `m_prefs`. POPT, PACE, PLEVEL and PDIFFICULTY hold one byte each; the rest are
   * two-byte little-endian fields written by `xput`, so each one also uses offset+1. PY+1 = 15 is
   * the last byte, which fits PREFN = 16.
   */
  static final int   PFUEL          = 6;
  static final int   PDAMAGE        = 4;
  static final int   PSHELLS        = 8;
  static final int   POPT           = 0;
  static final int   PACE           = 1;
  static final int   PLEVEL         = 2;
  static final int   PDIFFICULTY    = 3;
  static final int   PTANKS         = 10;
  static final int   PX             = 12;
  static final int   PY             = 14;
  static final int   PREFN          = 16;

  /**
   * Base enemy count per level; the pool `m_tanke` holds NENEMY/2 = 5 tank objects that are
   * reused.
   */
  static final int   NENEMY         = 10;

  static final float TANKSCALE      = 1.0438045f;
  static final int   RAC            = 120;
  static final int   RR             = 4;
  static final int   RM             = 16;
  static final int   IM             = RM*2;
  static final int   RL             = 116;
  /**
   * RD = 240 is the radar diameter; `radarDraw` anchors the sprite by RD and RM and draws around a
   * centre offset of 118.
   */
  static final int   RD             = RAC*2;
  static final int   TANKN          = 5;
  static final int   ZMAX           = 181;
  static final int   FOV            = 37;
  /**
   * Camera offsets behind and above the tank; `drive` multiplies both by `m_turretZoom`.
   */
  static final float CAMHEIGHT      = 5.0f;
  static final float CAMDIST        = 10.0f;

  static final float FEET           = 0.16666667f;

  static final int   ISZ            = RM*2;
  static final int   DIFMAX         = 2;

  /**
   * The map is laid out in a 1024-unit square cut into 16 cells of MAPGRID = 64; grid lines and
   * flag cell coordinates use these units, scaled to the screen.
   */
  static final int MAPSIZE          = 1024;
  static final int MAPGRID          = MAPSIZE/16;
  static final boolean INITIAL_MENU = true;
  static final boolean BUYLINK      = true;

  /**
   * `eject` treats any event within 125 px of the top-left corner as the back/menu button.
   */
  static final int   EJECTR         = 125;

  static final int   ACE_ALLIED =0;
  static final int   ACE_GERMAN =1;
  static final int   ACE_SOVIET =2;
  static final int   ACE_N      =3;

  /**
   * The sky texture spans SKYW px over SKYDEG degrees, so SKYPD = 2048/90 ≈ 22.76 px per degree;
   * `skyUpdate` uses it to scroll the sky with camera heading and pitch.
   */
  static final int   SKYW           = 2048;
  static final int   SKYH           = 1024;

  static final int   SKYDEG         = 90;
  static final float SKYPD          = SKYW/(float)SKYDEG;    //px/deg
  static final float SKYTANH        = 1.0f;


  /**
   * Loaded model worlds for each side, indexed by ACE_ALLIED, ACE_GERMAN and ACE_SOVIET.
   */
  World   []m_tanks;
  Truck      m_truck;
  Tank       m_tank;
  /**
   * Reusable pool of robot enemy tanks; `initLevel` turns on only as many as difficulty and
   * `m_egen` allow.
   */
  Tank    []m_tanke;
  Terrain    m_terrain;
  Tswf       m_tm;
  /**
   * Enemy count last drawn on the HUD; -1 makes it differ from `m_enemies`, which forces a HUD
   * redraw on the next frame.
   */
  int        m_tankn;
  int        m_level;
  int        m_ace;
  /**
   * When `m_turretTouch` is true, drags and arrow keys aim the turret instead of driving, the
   * camera zooms in, and the on-screen controls are hidden.
   */
  boolean    m_gui,m_turretTouch,m_menu,m_reset;
  Xparticles m_dust;
  long       m_touchTime;
  /**
   * Resupply steps still to apply; `drive` applies one step on each frame that redraws the HUD.
   */
  int        m_resupply;
  float      m_turretZoom;
  Texture2D  m_mapt,m_cloud;
  Xquads     m_sky,m_ui,m_radar;
  /**
   * `m_blink` is a millisecond phase in a 600 ms cycle that makes HUD items and map flags blink;
   * `m_health` is the health value last drawn.
   */
  int        m_blink,m_health,m_drag;
  /**
   * True when the player starts on the east side, facing heading +90 instead of -90.
   */
  boolean    m_east;
  byte []    m_prefs;
  /**
   * Top y of the on-screen control area, set by `ui`; `drive` only maps touches at or below it to
   * controls.
   */
  int        m_guiy;
  float        m_skyScale;
  Transform  m_skyt;

  //----------------------------------------------------------------------------------------------------------------------------

  private void about()
  {
    Xsprites s=m_sprites;
    Xquads   q=s.newSprite(120);
    String title="Tank Ace Reloaded 1.0.4";
    String tlf="Lite";
    String copyr="Copyright 2014 Example Games";
    String email="support@games.example";

    // The box is sized by the widest line plus 32 px, with room for 10 font lines.
    int w=s.stringWidth(copyr)+32;
    int h=(5*s.m_fontHeight)+(5*s.m_fontHeight);
    s.box(w,h);
    s.seekXy(0,s.m_fontHeight);
    s.showCenter(title,w);
    s.showCenter(tlf  ,w);
    s.showCenter(" ",w);
    s.showCenter("Press to buy full game",w);
    s.showCenter("with more levels and supplies",w);
    s.showCenter(" ",w);
    s.showCenter(copyr,w);
    s.showCenter(email,w);
    
    s.update();

    // The vertical position is passed negated, as `help` does with -y0. On a box wider than the
    // screen, the mesh is scaled down to fit and y moves by the height lost; for example, w=600 on
    // a 480-px screen gives qs=0.8, w=480, y += 0.2*h.
    int y=-(xScreenHeight-h)>>1;
    if(w>xScreenWidth)
    {
        float qs=(float)xScreenWidth/(float)w;
        q.m_mesh.setScale(qs,qs,qs);
        w=(int)(w*qs);
        y+=(int)(h-(h*qs));
    }

    q.setXyz((xScreenWidth-w)>>1,y,2.0f);
    xFadeIn(q.m_mesh);

    do
    {
       Xevent e=Xevent.xEventGet();
       if(e!=null)
       {
          // An event with key 7 that is outside the eject corner and lands within half the box's
          // width and height of the screen centre calls `buy`; key 5 calls it from anywhere.
          if(e.m_key==7)
          {
             if(!eject(e))
             {
                int dx=(e.m_x-(xScreenWidth>>1));
                if(dx<0)dx=-dx;
                int dy=(e.m_y-(xScreenHeight>>1));
                if(dy<0)dy=-dy;
                if(dx<(w>>1) && dy<(h>>1))buy();
             }
          }else if(e.m_key==5)
          {
             buy();
          }

          // only taps and drags keep the box open
          if(e.m_key!=10 && e.m_key!=7)break;
       }
    }while(xRender());

    xFadeOut(q.m_mesh);
    s.del(q);
 }

  boolean blink()
  {
    // Returns true once when the phase crosses 300 and once when it wraps past 600, so items shown
    // only in the second half of the cycle get redrawn at both edges. For example, 290+20 crosses
    // 300 and gives true; 590+20 = 610 wraps to 10 and also gives true.
    boolean br=false;
    if(m_blink<300 && (m_blink+xTms)>=300)br=true;

    m_blink+=xTms;
    if(m_blink>600)
    {
       m_blink-=600;
       br=true;
    }

    return br;
 }

  void buy()
  {
    m_sys.xUrlShow("market://details?id=com.example.tankace");
  }

  //----------------------------------------------------------------------------------------------------------------------------

  private void drive()
  {
    Tank t=m_tank;

    boolean reset=false;

    // The caller's sound setting is saved and sound is turned off for play. The main menu opens on
    // the third loop pass, because `timer` counts frames down to zero.
    boolean soundOff=xSoundOff;
    xSoundOff=true;

    int timer=3;

    initLevel();

    m_turretZoom=1.0f;

    while(true)
    {
       // `m_reset` is set by `menuNewGame` when a side is picked; the map screen is shown before
       // the level is rebuilt for that side.
       if(m_reset)
       {
          m_reset=false;
          mapScreen();
          initLevel();
       }

       // The forward and reverse flags are cleared on every frame and set again below only while
       // the last event still asks for them, so they act as held keys.
       t.m_cup   =false;
       t.m_cdown =false;

       Xevent e;
       while((e=Xevent.xEventGet())!=null)
       {
          switch (e.m_key)
          {
          // Back, and a touch in the eject corner, set `timer` to 1 so the main menu opens at the
          // end of this frame.
          case KEY_BACK: timer=1; break;
          case KEY_A: fire(); break;
          case KEY_RESIZE: uiDraw(); break;

          case 32: fire(); break;

          case KEY_TOUCH:
             if(eject(e))
             {
                timer=1;
                break;
             }

             {
                // The turret-aim zone is a square whose half-size is a quarter of the smaller
                // half-dimension, centred at x = width/2, y = 1.5 × height/2. On 800x480: sy=240,
                // sx=400, sr=60, so the zone is x 341..459 and y 301..419.
                int sy=(xScreenHeight>>1);
                int sx=(xScreenWidth >>1);
                int sr=xScreenHeight<xScreenWidth?sy:sx;
                sr>>=2;
                if(e.m_x>sx-sr && e.m_x<sx+sr)
                   if(e.m_y>(sy+(sy>>1))-sr && e.m_y<(sy+(sy>>1))+sr)
                      m_turretTouch=true;

                // With on-screen controls on, a touch in the bottom 64 px within `ix` of the
                // centre fires; `ix` is width/16, widened by a quarter in portrait.
                if(m_gui && e.m_y>=(xScreenHeight-64))
                {
                   int ix=xScreenWidth>>4;
                   if(xScreenWidth<xScreenHeight)ix+=ix>>2;

                   if(e.m_x>=sx-ix && e.m_x<=sx+ix)
                      fire();
                }
             }
             break;

          case KEY_UNTOUCH:
             m_turretTouch=false;
             break;

          case KEY_B:
             m_turretTouch=!m_turretTouch;
             break;

          case KEY_DRAG:
             {
                 int   dx=e.m_dx,dy=e.m_dy;
                 if(m_turretTouch)
                 {
                     // In turret mode, horizontal drag is clamped to ±50, and the turret sound
                     // plays only when it is clamped. The drag is scaled by `m_cfovh` per screen
                     // pixel, with horizontal motion counting four times and vertical twice. It is
                     // then zeroed so the same drag does not also steer the hull.
                     if(dx<-50 || dx>50)
                     {
                        Xsound.playIfNotPlaying(SND_TURRET,"turret2",1);
                        if(dx<-50)dx=-50;else dx=50;
                     }

                     float s=m_cfovh/xScreenWidth;

                     t.turret(4.0f*s*dx,2.0f*s*dy);
                     dx=0;
                     dy=0;
                     m_tank.slowDown(xTsec);
                 }

                 // Outside turret mode, horizontal drag shifts the hull heading goal and vertical
                 // drag adds to `m_dy`, both scaled by `m_ctanh`.
                 if(dx!=0)
                   t.m_hgoal=xAdif(t.m_hgoal,m_ctanh*dx);

                 t.m_dy+=m_ctanh*dy;
             }
             break;

          case 0:
              turret(e.m_dx,e.m_dy);
              break;
          }
       }

       // The most recent event is treated as a held input, so its action repeats every frame,
       // scaled by `xTsec`, until another event replaces it.
       if((e=Xevent.xEventLast())!=null)
       {
          int key=e.m_key;
          
          // Control touches map to 16 columns of width/16, split into a bottom row (below
          // height-64) and the row above. Columns 0–1 raise or lower the turret, 3–5 and 10–12
          // (bottom row only) turn left and right, and 14–15 drive forward (top) or reverse
          // (bottom). For example, x=720 on an 800-px screen is column 14.
          if(m_gui && !m_turretTouch && (key==KEY_TOUCH || key==KEY_DRAG) && e.m_y>=m_guiy)
          {
            boolean bot=false;

            if(e.m_y>xScreenHeight-64)bot=true;
            switch(e.m_x/(xScreenWidth>>4))
            {
            case 0:
            case 1:
              if(bot)turret(0,-12.0f*xTsec);else
                     turret(0,12.0f*xTsec);
              break;

            case 3:
            case 4:
            case 5:
              if(bot)key=KEY_LEFT;
              break;
            case 10:
            case 11:
            case 12:
              if(bot)key=KEY_RIGHT;
              break;
            case 14:
            case 15:
              if(!bot)key=KEY_UP;else
                     key=KEY_DOWN;
              break;
            }
          }

          switch(key)
          {
          case KEY_TOUCH:
          case KEY_DRAG:
              break;

          // Hull turns change the heading goal by 50 per second; in turret mode, the arrows
          // traverse the turret at 40 per second and elevate it at 15 per second.
          case KEY_LEFT:
              if(m_turretTouch)
                 turret(-40.0f*xTsec,0.0f);else
                 t.m_hgoal=xAdif(t.m_hgoal,-50.0f*xTsec);
              break;

          case KEY_RIGHT:
              if(m_turretTouch)
                 turret(40.0f*xTsec,0.0f);else
                 t.m_hgoal=xAdif(t.m_hgoal,50.0f*xTsec);
              break;
   
          case KEY_UP:
              if(m_turretTouch)turret(0,15.0f*xTsec);else
                               t.m_cup=true;
              break;

          case KEY_DOWN:
              if(m_turretTouch)turret(0,-15.0f*xTsec);else
                               t.m_cdown=true;
              break;

          // These numeric key codes aim the turret directly whatever the mode is.
          case 50:
          case 65:
              turret(0,15.0f*xTsec);
              break;

          case 52:
              turret(-30.0f*xTsec,0);
              break;

          case 54:
              turret(30.0f*xTsec,0);
              break;

          case 56:
          case 90:
              turret(0,-15.0f*xTsec);
              break;
          }
       }

       // Physics steps before the camera update so the camera follows this frame's tank position.
       Xphob.phStepAll();

       {
            // The camera heading eases toward the hull heading plus the goal offset, by twice the
            // remaining difference per second.
            float hd=xAdif(t.m_hgoal+t.m_tangle,m_camHeading);
            xCameraHeadingSet(m_camHeading+2.0f*hd*xTsec);

            float cs=m_camSin,cc=m_camCos;
            float tx=t.m_x,ty=t.m_y,tz=t.m_z;

            // Zoom moves toward 0.6 in turret mode and toward 1.0 otherwise, at 1 per second, and
            // scales both camera distance and height. At 0.6 in landscape: cd = 6 and ch =
            // (5−1.25)×0.6 = 2.25.
            if(m_turretTouch)m_turretZoom-=xTsec;else m_turretZoom+=xTsec;
            if(m_turretZoom<0.6f)m_turretZoom=0.6f;else if(m_turretZoom>1.0f)m_turretZoom=1.0f;

            float cd=m_turretZoom*CAMDIST;
            // The camera sits `cd` behind the tank along the camera heading, computed from its
            // sine and cosine.
            tx+=cs*cd;
            ty+=-cc*cd;

            // The terrain is recentred on the camera position, not on the tank.
            m_terrain.moveTo(tx,ty);

            float ch=CAMHEIGHT;
            if(xScreenWidth>xScreenHeight)ch-=1.25f;

            ch*=m_turretZoom;
            tz+=ch;
            // The camera height is raised to the terrain height at its own position so it never
            // goes below the ground.
            float cz=m_tm.tZgetf(tx,ty);
            if(tz<cz)tz=cz;
            m_camPos.set(tx,ty,tz);

            tz=t.m_z+(0.625f*ch);
            xCameraLookAt(t.m_x,t.m_y,tz);
       }

       skyUpdate();

       // Touching a full, undamaged truck starts ten resupply steps, then marks the truck empty
       // and destroyed and sets it burning, so it can resupply only once.
       if(m_tank.m_collider==m_truck)
       {
          m_tank.m_collider=null;

          if(m_truck.m_id==Truck.ID_TRUCK_FULL && m_truck.m_damage!=Vehicle.DAMAGE_MAX_ENEMY)
          {
             Xsound.play("stinger");
             m_resupply=10;
             m_truck.m_id=Truck.ID_TRUCK_EMPTY;
             m_truck.m_damage=Vehicle.DAMAGE_MAX_ENEMY;
             m_truck.burn();
          }
       }

       int health=Vehicle.DAMAGE_MAX_PLAYER-m_tank.m_damage;
       if(health<0)health=0;

       // Water state 4 counts as drowned and ends the level with zero health.
       if(m_tank.m_water==4) health=0; // drowned tank.

       // The full HUD is redrawn only on a blink edge or when health or the enemy count changes;
       // otherwise only the radar is updated. Resupply steps therefore happen on redraw frames; a
       // step adds 1 shell, removes 1 damage and adds 1000 fuel, each up to its cap.
       boolean fade=blink();
       if(!fade && health==m_health && m_tankn==m_enemies)
       {
          radarDraw();
       }else
       {
          if(m_resupply!=0)
          {
             m_resupply--;

             if(m_tank.m_shells<NSHELL)m_tank.m_shells++;
             if(m_tank.m_damage>NDAMAGE)m_tank.m_damage--;
             if(m_tank.m_fuel<NFUEL)m_tank.m_fuel+=FUEL_UNIT;
          }

          m_tankn=m_enemies;
          m_health=health;
          uiDraw();

          fade=false;

          // The level ends when health reaches zero, no enemies are left, or fuel runs out.
          if(m_health==0 || m_tankn==0 || m_tank.m_fuel<=0)fade=true;
       }


       if(fade)
       {
           if(m_tankn==0)
           {
              Xsound.play("music3");
           }

           // A full-screen alpha quad fades in at 0.2 per second, so the fade takes about 5 s
           // while physics and radar keep running.
           Texture2D t2=xLoadTexture("fade",false);
           Appearance ap=new Appearance();
           ap.setTexture(0,t2);
           CompositingMode cm=new CompositingMode();
           cm.setDepthTestEnable(false);
           cm.setBlending(CompositingMode.ALPHA);
           ap.setCompositingMode(cm);
           Xquads q=new Xquads(1,ap,null);
           q.square(0,16384,16384,0);
           q.update(1,1,null);
           m_sprites.m_group.addChild(q.m_mesh);
           q.setXyz((xScreenWidth>>1),(xScreenHeight>>1),0);

           float a=0.0f;
           do
           {
              if(blink())uiDraw();
              q.m_mesh.setAlphaFactor(a);
              a+=0.2f*xTsec;

              Xphob.phStepAll();
              radarDraw();

           }while(a<1.0f && xRender());

           m_sprites.del(q);

           // Clearing all enemies moves the level up and death moves it down, which gives -1 from
           // level 0 and makes `mapScreen` show the loss screen. Running out of fuel with health
           // left keeps the level.
           if(m_tankn==0)
           {
              m_level++;
           }else if(health==0)
           {
              m_level--;
           }

           while(Xevent.xEventGet()!=null) ;

           // The new level needs the truck off, the map shown, a new spawn point and supplies from
           // `initLevelNew`, and then the tank types and enemies from `initLevel`.
           m_truck.off();
           mapScreen();
           initLevelNew();
           initLevel();

           m_terrain.moveTo(m_tank.m_x,m_tank.m_y);

           while(Xevent.xEventGet()!=null) ;
       }

       if(timer!=0)
       {
           timer--;
           if(timer==0)
           {
               // The player's sound setting is restored only for the menu. The menu's choice is
               // kept in soundOff so that later menus start from it.
               xSoundOff=soundOff;
               menuMain();
               soundOff=xSoundOff;
           }
       }

       // The game loop ends once `xRender` reports that rendering has stopped.
       if(!xRender() && !reset)break;
    }
 }

 //----------------------------------------------------------------------------------------------------------------------------

 boolean eject(Xevent e)
 {
     // The eject corner is the EJECTR × EJECTR square at the top left of the screen; a null event
     // never counts.
     return (e!=null && e.m_x<EJECTR  && e.m_y<EJECTR );
 }

 void fire()
 {
    // Fire is ignored while the tank's reload `m_timer` is running. With no shells, it only plays
    // a sound. Otherwise it takes a shell and sets `m_cfire`, and the HUD is redrawn for the new
    // count.
    if(m_tank.m_timer>0)return;

    if(m_tank.m_shells==0)
    {
       Xsound.play("stinger5");
       return;
    }

    m_tank.m_shells--;
    m_tank.m_cfire=true;

    uiDraw();
 }

 //----------------------------------------------------------------------------------------------------------------------------
 
 void help()
 {
    uiOff();

    int bX=32;

    Xsprites s=m_sprites;
    Xquads q=s.newSprite(1000);
    int lh=s.m_fontHeight;

    // The box is screen width minus 80, at least 240 on narrow screens and at most 800 wide by
    // 1000 high; its height is then rounded down to whole lines.
    int w=(xScreenWidth-100)+20;
    int h=(xScreenHeight-48);

    if(xScreenWidth<=240)w=240;
    if(w>800)w=800;
    if(h>1000)h=1000;

    int slines=h/lh;

    h=slines*lh;

    s.box(w,h);

    int ti=q.getPos();

    int tx=bX>>1;
    int x=tx,y=lh;
    int mr=w-bX;
    StringBuffer sb=new StringBuffer();
    int i;

    try
    {
        if(X.m_atv)sb.append("helptv.txt");else
                   sb.append("help.txt");

        // The help text is read one character at a time while a pen x is tracked, so word wrapping
        // can be done by rewriting the buffer in place. On an IOException, whatever was read so
        // far is shown.
        InputStream is=xResOpen(sb);

        sb.setLength(0);
        while(true)
        {
           int ch=is.read();
           if(ch==-1)
           {
              is.close();break;
           }else
           {
              sb.append((char)ch);

              if(ch=='\n')
              {
                 x=tx;
                 y+=lh;
              }else 
              if(ch!='\r')
              {
                 x+=s.charWidth((char)ch);
                 // When the pen passes the right margin, the loop walks back to the last space and
                 // turns it into a newline. The widths of the characters after that space are
                 // added back to x, so the new line starts with the width of the wrapped word.
                 if(x>=mr)
                 {
                   x=tx;
                   y+=lh;

                   // wrap at the last space of the current word
                   for(i=(sb.length()-1);i>=0;i--)
                   {
                      if(sb.charAt(i)==' ')break;
                      x+=s.charWidth(sb.charAt(i));
                   }

                   if(i>=0)sb.setCharAt(i,'\n');
                 }
              }
           }
        }

    }catch (IOException e) { }

    // `nronum` is the furthest scroll position in lines; for example, y = 50 lines gives nlines =
    // 49, and with 20 visible lines nronum = 31.
    int nlines=y/lh-1;
    int ln=0;

    int nronum=nlines-slines+2;

    s.seekXy(w-bX,h-bX);
    s.show(IDOWN);

    s.seekXy(tx,lh);
    s.show(sb,0,tx,h-lh);

    s.update();

    int x0=((xScreenWidth-w)>>1);
    int y0=((xScreenHeight-h)>>1);
    q.setXyz(x0,-y0,0);

    int x1=x0+w,cx=x1-bX;
    int y1=y0+h;

    xFadeIn(q.m_mesh);

    i=0;
    boolean exit=false;
    int dys=0;
    while(true)
    {
        if(!xRender() || exit)break;

        Xevent e;
        while((e=Xevent.xEventGet())!=null)
        {
            // Events left of the scroll column add their dy to the pending scroll `dys`; events at
            // exactly (0,0) apply dy negated and times 8.
            if(e.m_x<cx)
            {
               if(e.m_x==0 && e.m_y==0)dys-=e.m_dy*8;
               else dys+=e.m_dy;
            }

            switch(e.m_key)
            {
            case KEY_RESIZE:
                exit=true;
                uiDraw();
                break;

            case KEY_BACK:
            case 53:
            case KEY_A:
            case KEY_B:
                exit=true;
                break;

            case KEY_TOUCH:
                if(eject(e))exit=true;
                break;
            }
        }

        if((e=Xevent.xEventLast())==null)continue;

        switch(e.m_key)
        {
        case 50:
        case KEY_UP:
            dys-=lh;
            break;

        case 56:
        case KEY_DOWN:
            dys+=lh;
            break;

        case KEY_DRAG:
        case KEY_TOUCH:
            // In the scroll column, a touch within 40 px of the top or bottom scrolls by one line.
            if(e.m_x<cx || e.m_x>x1 || e.m_y<y0 || e.m_y>y1)break;
            if(e.m_y<=y0+40)dys=-lh;
            else if(e.m_y>=y1-40)dys=lh;
            break;
        }

        if(dys==0)continue;

        // Scrolling up steps back past one more newline than needed, and the forward loop below
        // then moves past one again, so `i` ends just after a newline. With dys = -lh: two
        // newlines back (ln −2), one forward (ln +1), which is one line up.
        if(dys<0)
        {
            while(dys<lh)
            {
               if(i<=0)break;
               if(sb.charAt(i--)=='\n'){dys+=lh;ln--;}
            }
        }

        // Forward scrolling stops at `nronum` so the last page stays full.
        while(dys>0 && ln<nronum)
        {
            if(sb.charAt(i++)=='\n'){dys-=lh;ln++;}
        }

        s.setCurrent(q);
        s.seek(ti,tx,lh);
        s.show(sb,i,tx,h-lh);

        // The up and down arrows are drawn only when further scrolling is possible in that
        // direction.
        if(ln>0)
        {
            s.seekXy(w-bX,4);
            s.show(IUP);
        }
        if(ln<nronum)
        {
            s.seekXy(w-bX,h-bX);
            s.show(IDOWN);
        }

        s.update();
    }

    xFadeOut(q.m_mesh);
    s.del(q);
}


  //----------------------------------------------------------------------------------------------------------------------------

  private void init()
  {
    // The sprite layer and title come first so something is on screen while the models load.
    xWorld=null;

    xBackgroundColor(0);
    m_sprites=new Xsprites();

    title();

    xRanInit();

    m_sprites.open("ap2",1.0f/512.0f);
    m_cloud=xLoadTexture("cloud", true);
    Shot.m_tex=m_cloud;

    xLoad("truckm");

    // The truck mesh is taken out of its loaded world and wrapped in a scaled Group that the Truck
    // object owns.
    Mesh truckm=(Mesh)xWorld.getChild(0);
    xWorld.removeChild(truckm);
    m_truck=new Truck();
    m_truck.m_id=Truck.ID_TRUCK_FULL;

    Group g=new Group();
    float scale=0.7714833f;
    g.setScale(scale,scale,scale);
    g.addChild(truckm);
    m_truck.m_group=g;

    m_tanks=new World[ACE_N];
    m_tanks[ACE_ALLIED]=xLoad("shermanm");
    m_tanks[ACE_SOVIET]=xLoad("t34m");
    m_tanks[ACE_GERMAN]=xLoad("tigerm");

    // After the tank models load, the first child of the last loaded world is removed, and a fresh
    // empty World becomes the game scene.
    World w=xWorld;
    w.removeChild(w.getChild(0));
    w=new World();
    xWorld=w;
    m_tank=new Tank();
    m_tank.setType(ACE_ALLIED,m_tanks,ACE_GERMAN);
    m_truck.m_player=m_tank;

    w.addChild(m_truck.m_group);
    m_truck.m_group.setRenderingEnable(false);

    m_tanke=new Tank[NENEMY/2];

    // Each pooled enemy is a robot Tank created with dust and linked to the player tank.
    for(int i=0;i<NENEMY/2;i++)
    {
      Tank t=new Tank();
      t.m_robot=true;
      t.dustInit();
      t.setType(ACE_GERMAN,m_tanks,ACE_ALLIED);
      m_tanke[i]=t;
      t.m_player=m_tank;
    }

    // The camera must exist before `initTerrain`, because `skyInit` calls `skyUpdate`, which reads
    // `xCamera`'s transform.
    xCamera=new Camera();
    w.setActiveCamera(xCamera);

    initTerrain();
    xCameraFovZminZmax(FOV,1.0f,ZMAX);
    m_tank.dustInit();
    m_truck.dustInit();
    m_truck.dustOff();
    m_truck.phOn();

    // Preferences load last because their fallback path calls `initLevelNew`, which tests spawn
    // spots on the terrain.
    xPrefsLoad();

    m_reset=false;
 }
  
  //----------------------------------------------------------------------------------------------------------------------------
  
  void initLevel()
  {
    // Allied and Soviet players face German tanks; a German player faces Soviet tanks on even
    // levels and Allied tanks on odd ones.
    int tt=ACE_GERMAN;

    if(m_ace==ACE_GERMAN)
    {
       tt=ACE_SOVIET;
       if((m_level&1)!=0)tt=ACE_ALLIED;
    }

    m_tank.setType(m_ace,m_tanks,tt);

    m_east=false;

    // A Soviet player always starts in the east, and a German player starts there on odd levels;
    // the heading is +90 in the east and -90 in the west.
    if(m_ace==ACE_SOVIET || (m_ace==ACE_GERMAN && (m_level&1)!=0))
    {
       m_east=true;
    }

    float h=-90.0f;
    if(m_east)h=-h;
    
    m_tank.headingSet(h);
    m_tank.m_hgoal=h;
    m_tank.m_ap.fromEuler(h,0,0);
    xCameraHeadingSet(h);

    // At most `m_difficulty` + 3 pooled enemies, and no more than `m_egen`, are placed at (0,0)
    // with physics on; the rest stay off. Difficulty 2 allows all five.
    int nt=m_difficulty+3;

    for(int i=0;i<NENEMY/2;i++)
    {
        Tank t=m_tanke[i];
        t.setType(tt,m_tanks,m_ace);
        t.m_group.setRenderingEnable(false);
        t.phOff();

        if(i<m_egen && i<nt)
        {
          t.phSetXy(0,0);
          t.phOn();
        }
    }

    // Terrain texture 1 is used when the enemy is Soviet at level 6 or higher, or when the player
    // is Soviet at level 3 or lower.
    if((tt==ACE_SOVIET && m_level>=6) || (m_ace==ACE_SOVIET && m_level<=3))
    {
      m_tm.textureSet(m_terrain,1);
    }else
    {
      m_tm.textureSet(m_terrain,0);
    }

    // -1 forces the HUD to redraw and resets turret mode and zoom for the new level.
    m_tankn=-1;

    m_turretTouch=false;
    m_turretZoom =0.6f;
    m_truck.off();
    
 }
  
  //----------------------------------------------------------------------------------------------------------------------------

  void initLevelNew()
  {
    boolean east=false;
    if(m_ace==ACE_SOVIET || (m_ace==ACE_GERMAN && (m_level&1)!=0))east=true;

    while(true)
    {
       int x=0,y=0;

       // The spawn is drawn from the west range (0..128) or the east range (128..256) on x, and
       // 0..256 on y, and drawn again until `goodSpot` accepts it.
       if(east)x=xRanRange(128,256);
       else    x=xRanRange(0,128);
       y=xRanRange(0,256);

       if(!m_tank.goodSpot(x,y))continue;

       m_tank.phSetXy(x,y);
       break;
    }

    // Supplies are topped up: damage is cut to NDAMAGE, and shells and fuel are raised to full if
    // below it.
    if(m_tank.m_damage>NDAMAGE)m_tank.m_damage=NDAMAGE;
    if(m_tank.m_shells<NSHELL)m_tank.m_shells=NSHELL;
    if(m_tank.m_fuel<NFUEL)m_tank.m_fuel=NFUEL;

    m_tankn=-1;
    // The enemy total grows with difficulty and level; for example, difficulty 1 at level 3 gives
    // 14. `m_egen` starts equal to it.
    m_enemies=NENEMY+m_difficulty+m_level;
    m_egen=m_enemies;
 }
  
  //----------------------------------------------------------------------------------------------------------------------------

  private void initTerrain()
  {
     Tswf tm=new Tswf();

     m_tm=tm;

     // Terrain and Tswf refer to each other, so Terrain is built with `tm` first and `tm.init`
     // runs after. The static `Xphob.m_tm` is set so physics objects read heights from it.
     m_terrain=new Terrain(7,1.0f,tm);
     tm.init(m_terrain);
     Xphob.m_tm=tm;
     skyInit();
  }

 //----------------------------------------------------------------------------------------------------------------------------

 String levelString()
 {
    String st="hard";
      
    // Difficulty 0 is easy, 1 is medium, and any other value is hard.
    switch(m_difficulty)
    {
    case 0: st="easy";break;
    case 1: st="medium";break;
    }        

    return "Level: "+st;
 }

//----------------------------------------------------------------------------------------------------------------------------
 
void mapFlag(int v,int ch,int cx,int cy)
{
   int cl=v;
   // In the last 200 ms of each blink cycle the threshold rises by one, so a flag placed exactly
   // at the current level blinks.
   if(m_blink>400)cl++;

   if(m_level>=cl)
   {
     // The map scale is screen width/1024, capped at 2, and the map is centred on screen. On 800
     // px: s=0.78125, x0=1, cell 7 lands at x = 1+350 = 351, and flags are 48 px.
     float s=(float)xScreenWidth/MAPSIZE;
     if(s>2.0f)s=2.0f;

     int r=(int)(62.0f*s);
     int i=(int)(MAPSIZE*s);

     int x0=(xScreenWidth >>1)-(i>>1)+1;
     int y0=(xScreenHeight>>1)-(i>>1)+1;

     m_sprites.seekXy(x0+(int)(MAPGRID*cx*s),y0+(int)(MAPGRID*cy*s));
     m_sprites.show(ch,r,r);
  }
}

//----------------------------------------------------------------------------------------------------------------------------

void mapFlagE(int v,int ch,int cx,int cy)
{
   // Enemy flags are drawn while `m_level` ≤ v, so each one disappears once the level passes its
   // threshold; they do not blink.
   if(m_level<=v)
   {
     float s=(float)xScreenWidth/MAPSIZE;
     if(s>2.0f)s=2.0f;

     int r=(int)(62.0f*s);
     int i=(int)(MAPSIZE*s);

     int x0=(xScreenWidth >>1)-(i>>1)+1;
     int y0=(xScreenHeight>>1)-(i>>1)+1;

     m_sprites.seekXy(x0+(int)(MAPGRID*cx*s),y0+(int)(MAPGRID*cy*s));
     m_sprites.show(ch,r,r);
  }
}

 //----------------------------------------------------------------------------------------------------------------------------

  void mapScreen()
  {
    m_sys.xAds(true);

    uiOff();

    // The world's children are detached so only sprites render over the map; every exit path below
    // puts them back.
    Node children=xWorld.m_child;
    xWorld.m_child=null;

    if(m_mapt==null)
    {
        m_mapt=xLoadTexture("map",false);
    }

    Appearance ap=new Appearance();
    ap.setTexture(0,m_mapt);

    Xquads mapq=new Xquads(1,ap,null);
    mapq.square(0,512,512,0);

    float s=(float)xScreenWidth/MAPSIZE;
    if(s>2.0f)s=2.0f;
    mapq.m_mesh.setScale(s,s,1.0f);

    mapq.update(1,1,null);
    mapq.setXyz((xScreenWidth>>1),(xScreenHeight>>1),0.0f);
    m_sprites.m_group.addChild(mapq.m_mesh);

    Xquads g=m_sprites.newSprite(247);
    int i=(int)(MAPSIZE*s);

    int x0=(xScreenWidth >>1)-(i>>1);
    int y0=(xScreenHeight>>1)-(i>>1);

    // Grid lines are 1-px white strips at every 64 map units, giving 15 in each direction.
    for(int y=MAPGRID;y<MAPSIZE;y+=MAPGRID)
    {
        int ys=(int)(y*s);
        r(x0,y0+ys,i,1);
    }

    for(int x=MAPGRID;x<MAPSIZE;x+=MAPGRID)
    {
        int xs=(int)(x*s);
        r(x0+xs,y0,1,i);
    }

    m_blink=0;

    // These starting flags have v = -1, and `m_blink` was just set to 0, so they are drawn
    // whenever the level is zero or more.
    mapFlag(-1,FLAGUKUS,1,6);
    mapFlag(-1,FLAGGERMAN,7,6);
    mapFlag(-1,FLAGSOVIET,14,4);

    // The sprite position after the fixed layer is saved so the flags and ticker that change can
    // be rewritten from it every frame.
    int pos=m_sprites.getPos();

    boolean ex=false;

    int tx=xScreenWidth,
        ty=(xScreenHeight>>1)-(int)(512.0f*s),
        tw=0;

        // The ticker sits in the middle of the gap below the map, or 40 px from the bottom when
        // the map fills the height. On 800x480: ty = 240−400 = −160, so ty = 440. On 480x800: ty =
        // 160 → 80 → 800−80−32 = 688.
        ty=(ty>>1);
        if(ty<0)ty=xScreenHeight-40;else ty=xScreenHeight-ty-32;
        String msg=null;

        boolean lose=false,win=false;
        Xquads newsq=null;
        Texture2D newst=null;

        // A negative level means the player died at level 0; the level is reset to 0 and the loss
        // image is shown.
        if(m_level<0)
        {
           lose=true;
           m_level=0;
           msg="";
           newst=xLoadTexture("newslose",false);
        }

        // Any nonzero level sets `win` and shows the upgrade message.
        if(m_level!=0)
        {
          win=true;
          msg="YOU HAVE ACED LEVEL 1. PLEASE UPGRADE TO FULL VERSION FOR MORE LEVELS...";
        }else
        if(m_level>=6 && (m_ace!=ACE_GERMAN || m_level>=13))
        {
           win=true;
           msg="";
           newst=xLoadTexture("newswin",false);
        }

        if(newst!=null)
        {
            Appearance apn=new Appearance();
            apn.setTexture(0,newst);
            newsq=new Xquads(1,apn,null);
            int nsz=(xScreenHeight>>2);
            if(nsz>400)nsz=400;
            newsq.square(0,nsz,nsz,0);
            newsq.update(1,1,null);
            newsq.setXyz((xScreenWidth>>1),nsz,1.0f);
            m_sprites.m_group.addChild(newsq.m_mesh);
        }

        Xsound.play(1,"music2",10);

        while(true)
        {
           // `m_blink` is advanced here, not by `blink`, so the map flags still blink inside this
           // loop.
           m_blink+=xTms;
           if(m_blink>600)m_blink-=600;

           m_sprites.seek(pos,0,0);

           // For each side, enemy flags drop out as levels pass and the player's flags advance
           // along the cells; on a loss, only the starting cell is redrawn.
           switch(m_ace)
           {
           case ACE_GERMAN:
              mapFlagE(11,FLAGUKUS,1,7);
              mapFlagE(9,FLAGUKUS,2,7);
              mapFlagE(7,FLAGUKUS,3,7);
              mapFlagE(5,FLAGUKUS,4,7);
              mapFlagE(3,FLAGUKUS,5,6);
              mapFlagE(1,FLAGUKUS,6,6);

              mapFlagE(10,FLAGSOVIET,13,4);
              mapFlagE(8,FLAGSOVIET,12,4);
              mapFlagE(6,FLAGSOVIET,11,5);
              mapFlagE(4,FLAGSOVIET,10,5);
              mapFlagE(2,FLAGSOVIET,9,6);
              mapFlagE(0,FLAGSOVIET,8,6);

              if(lose)
              {
                 mapFlagE(0,FLAGUKUS,7,6);
                 mapFlag(0,FLAGGERMAN,7,6);
                 break;
              }

              if(!win)
                 msg="ORDERS FROM BERLIN... ADVANCE AND CLEAR"+
                     " ENEMY FROM FAR BANK.. DISABLE CONVOYS AND SCAVENGE SUPPLIES... VICTORY OR DEATH!";

              mapFlag(0,FLAGGERMAN,8,6);
              mapFlag(1,FLAGGERMAN,6,6);
              mapFlag(2,FLAGGERMAN,9,6);
              mapFlag(3,FLAGGERMAN,5,6);
              mapFlag(4,FLAGGERMAN,10,5);
              mapFlag(5,FLAGGERMAN,4,7);
              mapFlag(6,FLAGGERMAN,11,5);
              mapFlag(7,FLAGGERMAN,3,7);
              mapFlag(8,FLAGGERMAN,12,4);
              mapFlag(9,FLAGGERMAN,2,7);
              mapFlag(10,FLAGGERMAN,13,4);
              mapFlag(11,FLAGGERMAN,1,7);
              mapFlag(12,FLAGGERMAN,14,4);
              mapFlag(13,FLAGGERMAN,1,6);
              break;

           case ACE_ALLIED:
              mapFlagE(5,FLAGGERMAN,6,6);
              mapFlagE(4,FLAGGERMAN,5,6);
              mapFlagE(3,FLAGGERMAN,4,7);
              mapFlagE(2,FLAGGERMAN,3,7);
              mapFlagE(1,FLAGGERMAN,2,7);
              mapFlagE(0,FLAGGERMAN,1,7);

              if(lose)
              {
                 mapFlagE(0,FLAGGERMAN,1,6);
                 mapFlag(0,FLAGUKUS,1,6);
                 break;
              }

              if(!win)
                 msg="ORDERS FROM ALLIED HQ... ADVANCE AND CLEAR"+
                     " ENEMY FROM FAR BANK.. DISABLE CONVOYS AND SCAVENGE SUPPLIES... NEVER SURRENDER!";

              mapFlag(0,FLAGUKUS,1,7);
              mapFlag(1,FLAGUKUS,2,7);
              mapFlag(2,FLAGUKUS,3,7);
              mapFlag(3,FLAGUKUS,4,7);
              mapFlag(4,FLAGUKUS,5,6);
              mapFlag(5,FLAGUKUS,6,6);
              mapFlag(6,FLAGUKUS,7,6);
              break;

           default:
              mapFlagE(5,FLAGGERMAN,8,6);
              mapFlagE(4,FLAGGERMAN,9,6);
              mapFlagE(3,FLAGGERMAN,10,5);
              mapFlagE(2,FLAGGERMAN,11,5);
              mapFlagE(1,FLAGGERMAN,12,4);
              mapFlagE(0,FLAGGERMAN,13,4);

              if(lose)
              {
                 mapFlagE(0,FLAGGERMAN,14,4);
                 mapFlag(0,FLAGSOVIET,14,4);
                 break;
              }

              if(!win)
                 msg="ORDERS FROM COMRADE STALIN... ADVANCE AND CLEAR"+
                     " ENEMY FROM FAR BANK.. DISABLE CONVOYS AND SCAVENGE SUPPLIES... NOT ONE STEP BACK!";
              mapFlag(0,FLAGSOVIET,13,4);
              mapFlag(1,FLAGSOVIET,12,4);
              mapFlag(2,FLAGSOVIET,11,5);
              mapFlag(3,FLAGSOVIET,10,5);
              mapFlag(4,FLAGSOVIET,9,6);
              mapFlag(5,FLAGSOVIET,8,6);
              mapFlag(6,FLAGSOVIET,7,6);
              break;
           }

           if(tw==0)tw=m_sprites.stringWidth(msg);

           // The ticker scrolls left at 150 px per second and restarts at the right edge once it
           // is fully off screen. A non-win screen closes after one pass; the win message repeats
           // until a key is pressed.
           tx-=(int)(xTsec*150.0f);

           if(tx<-tw)
           {
              tx=xScreenWidth;
              if(!win)break;
           }

           m_sprites.seekXy(tx,ty);
           m_sprites.show(msg);
           m_sprites.update();

           Xevent e=Xevent.xEventGet();
           if(e!=null)
           {
             switch(e.m_key)
             {
             // On resize, the sprites are removed, the world is restored and the screen is rebuilt
             // at the new size; the nested call handles the win path and turns ads off.
             case KEY_RESIZE:
                m_sprites.removeQ(mapq);
                m_sprites.removeQ(g);
                if(newsq!=null)m_sprites.removeQ(newsq);

                xWorld.m_child=children;
                mapScreen();
                return;

             case KEY_UNTOUCH:
             case KEY_A:
                ex=true;
                break;

             case KEY_BACK:
             case KEY_B:
                ex=true;
                break;
             }
            }

            if(ex || !xRender())break;
        }

        m_sprites.removeQ(mapq);
        m_sprites.removeQ(g);
        if(newsq!=null)m_sprites.removeQ(newsq);

        // After a win, the title shows for 2 s, the level goes back to 0, and the map is shown
        // again for the new start.
        if(win)
        {
           title();
           xWait(2000);
           m_level=0;
           xWorld.m_child=children;
           mapScreen();
        }else
        {
           xWorld.m_child=children;
        }

        m_sys.xAds(false);
   }

   //----------------------------------------------------------------------------------------------------------------------------

   void mdel(int i)
   {
      // Removes the mesh with the given id from the world, if there is one.
      Mesh m=(Mesh)xWorld.find(i);

      if(m!=null)
      {
         xWorld.removeChild(m);
      }
   }

//----------------------------------------------------------------------------------------------------------------------------

void menuFade(Xmenu m)
{
    boolean skip=false;
    Xevent e=Xevent.xEventLast();
    // When the last event was a resize, the fade-out is skipped and the menu is deleted at once.
    if(e!=null) if(e.m_key==KEY_RESIZE) skip=true;

    if(!skip)
    {
       float a=1.0f;
       do
       {
          // Alpha drops at 4 per second, about 0.25 s, and events are drained on each frame of the
          // fade.
          a-=4.0f*xTsec;
          if(a<0.0f)a=0.0f;
          m.setAlpha(a);
          Xevent.xEventGet();
          if(!xRender())break;
       }while(a>0.0f);
    }

    m.del();
}

///----------------------------------------------------------------------------------------------------------------------------

void menuMain()
{
    m_sys.xAds(true);

    Xsound.stopAll();

    // Turret mode hides the on-screen controls, so `uiDraw` clears them while the menu is open.
    m_turretTouch=true;
    uiDraw();

    Xmenu m;
    int dw,dh;

    m_reset=false;

    dw=xScreenWidth;
    dh=xScreenHeight;

    int mn=6;

    // The third argument sets the menu width; the sound label is padded so the on and off labels
    // keep the same length.
    m=new Xmenu(m_sprites,mn,"Sound: off   ");

    m.add("New Game");
    m.add("Continue");
    m.add(xSoundOff?"Sound: off":"Sound: on ");
    m.add("Help");
    m.add("Upgrade");
    m.add("Exit");

    m.select('C');
    m.update();

    Group g=m.m_group;

    boolean ex=false;

    float a=0.0f;
    Xsprites s1=m_sprites;

    while(true)
    {
       float ts=xTsec;

       int key=m.input();

       // keys are ignored while the menu is still fading in
       if((a<0.5f && key!=KEY_RESIZE) || key==0)
       {
          if(a!=1.0f)
          {
             a+=ts*2.0f;
             if(a>1.0f)a=1.0f;
             g.setAlphaFactor(a);
          }

          if(!xRender())break;
          if(ex)break;

          continue;
       }

       switch(key)
       {
       case KEY_BACK:
          // Back closes the app on `m_gtv`, and otherwise closes the menu.
          if(m_gtv)
          {
             xExit();
             break;
          }
          ex=true;
          break;

       case KEY_B:
          ex=true;
          break;

       case KEY_TOUCH:
          if(eject(Xevent.xEventLast()))ex=true;
          break;

       case 72://help
          m_sys.xAds(false);
          xFadeOut(g);
          s1.remove(g);
          help();
          ex=true;
          break;

       case 69://exit 
          xExit();
          ex=true;
          break;

       case 67://continue
       case KEY_A:
          ex=true;
          break;

       // A new game returns straight away; its menu group has already been faded out and removed,
       // so `menuFade` is not needed.
       case 78: //new
          xFadeOut(g);
          s1.remove(g);
          menuNewGame();
          m_sys.xAds(false);
          return;

       case 83://sound
          xSoundOff=!xSoundOff;
          if(xSoundOff)m.set(m.m_selected,"Sound: off");
          else         m.set(m.m_selected,"Sound: on ");
          break;

       // Only a real size change rebuilds the HUD and radar and reopens the menu through a nested
       // call.
       case KEY_RESIZE:
          if(dw!=xScreenWidth || dh!=xScreenHeight)
          {
             uiDraw();
             radarDraw();
             m.del();
             menuMain();
             return;
          }
          break;

       case 85:// upgrade
       case 65:
          xFadeOut(g);
          s1.remove(g);
          g.setAlphaFactor(1.0f);
          about();
          ex=true;
          break;
      }
   }

    m_sys.xAds(false);

    menuFade(m);
    m_turretTouch=false;
}

///----------------------------------------------------------------------------------------------------------------------------

void menuNewGame()
{
    boolean ex=false;

    Xmenu m;

    // The controls item appears only when `X.m_atv` is false, which makes the menu 6 items instead
    // of 5.
    boolean    th=!X.m_atv;

    m=new Xmenu(m_sprites,th?6:5,"Level:mMedium");

    m.add("Allied Ace");
    m.add("German Ace");
    m.add("Soviet Ace");
    m.add(levelString(),'L',13);

    if(th)
    {
       if(m_gui)m.add("Controls: on ");else
               m.add("Controls: off");
    }

    m.add("Back");
    
    char c=0;

    switch(m_ace)
    {
    case ACE_ALLIED:c='A';break;
    case ACE_GERMAN:c='G';break;
    case ACE_SOVIET:c='S';break;
    }

    m.select(c);
    m.update();

    while(true)
    {
       if(!xRender())break;
       if(ex)break;

       int kc=m.input();

       switch(kc)
       {
       case KEY_BACK:
       case KEY_B:
       case 66:
          ex=true;
          break;

       case KEY_TOUCH:
          if(eject(Xevent.xEventLast()))ex=true;
          break;

       case KEY_RESIZE:
          uiDraw();
          radarDraw();
          ex=true;
          break;

       // Picking a side sets `m_reset` so `drive` shows the map and rebuilds the level.
       case 'A':
          m_ace=ACE_ALLIED;
          m_reset=true;
          ex=true;
          break;

       case 'C':
          m_gui=!m_gui;
          if(m_gui)m.set(m.m_selected,"Controls: on ");
          else     m.set(m.m_selected,"Controls: off");
          uiDraw();
          break;

       case 'G':
          m_ace=ACE_GERMAN;
          m_reset=true;
          ex=true;
          break;

       case 'L':
          // Difficulty cycles 0, 1, 2 and back to 0.
          m_difficulty++;
          if(m_difficulty>DIFMAX)m_difficulty=0;
          m.set(m.m_selected,levelString());
          break;

       case 'S':
          m_ace=ACE_SOVIET;
          m_reset=true;
          ex=true;
          break;
       }
    }

    m.del();

    // After `initLevelNew` has made a new spawn, damage, shells and fuel are set exactly to their
    // starting values.
    if(m_reset)
    {
       m_level=0;
       initLevelNew();
       m_tank.m_damage=NDAMAGE;
       m_tank.m_shells=NSHELL;
       m_tank.m_fuel  =NFUEL;
    }

    m_turretTouch=false;
}

///----------------------------------------------------------------------------------------------------------------------------

void r(int x,int y,int w,int h)
{
     // Draws the white sprite stretched to w by h; `mapScreen` uses it for the 1-px grid lines.
     m_sprites.seekXy(x,y);
     m_sprites.show(IWHITE,w,h);
}

///----------------------------------------------------------------------------------------------------------------------------

void radarDraw()
{
   Xsprites s=m_sprites;
   Xphob p;

   // The radar sprite is made on first use at 0.6 alpha. It sits full size at the top right when
   // both screen sides are over 320 px, and half size at the right middle otherwise.
   if(m_radar==null)
   {
       m_radar=s.newSprite(8);
       m_radar.m_mesh.setAlphaFactor(0.6f);
   }else s.setCurrent(m_radar);
   
   if(xScreenWidth>320 && xScreenHeight>320)
   {
       m_radar.m_mesh.setScale(1.0f,1.0f,1.0f);
       m_radar.setXyz(xScreenWidth-RD-(RM),-RM,0);
   }else
   {
       m_radar.m_mesh.setScale(0.5f,0.5f,1.0f);
       m_radar.setXyz(xScreenWidth-(RD>>1)-(RM>>1),(xScreenHeight>>1)-(RM>>1),0);
   }

   s.seek(0,0,0);
   s.show(CIRCLE);

   boolean ad=true;
   float cs=m_camSin,cc=m_camCos;
   float d;

   float tx=m_tank.m_x;
   float ty=m_tank.m_y;

   // Offsets are clamped to 58 world units and then rotated with doubled sine and cosine, so the
   // rim lands 116 px from the centre at 118. For example, at heading 0, an object 20 units along
   // +x is drawn at (158, 118).
   cs*=2.0f;
   cc*=2.0f;

   for(p=Xphob.m_all;p!=null;p=p.m_phNext)
   {
      if(p.m_radius==0.0f)continue;
      if(p==m_tank        )continue;
      // Objects with no radius, the player, and objects still at (0,0), where `initLevel` parks
      // enemies, are skipped.
      if(p.m_x==0.0f && p.m_y==0.0f)continue;

      float x=p.m_x-tx;
      float y=ty-p.m_y;

      d=xDistApprox(x,y);

      // clamp far objects to the radar rim
      if(d>58.0f)
      {
         d=58.0f/d;
         x*=d;
         y*=d;
      }

      int a=(int)(x*cc-y*cs);
      int b=(int)(x*cs+y*cc);

      s.seekXy(a+118,b+118);

      // Destroyed objects show as black dots. Drawing a live object with id 0 clears `ad`.
      if(p.m_damage>=Vehicle.DAMAGE_MAX_ENEMY)
      {
          s.show(DOTBLACK);
      }else
      {
          if(p.m_id==0)ad=false;
          s.show(DOT);
      }
   }

   // When `ad` is still true after the loop, a rim dot marks the far bank: +x for a west start, -x
   // for an east start.
   if(ad)
   {
      float x=58.0f;
      if(m_east)x=-x;
      float y=0;

      int a=(int)(x*cc-y*cs);
      int b=(int)(x*cs+y*cc);

      s.seekXy(a+118,b+118);
      s.show(DOT);
   }

   s.update();
}

//----------------------------------------------------------------------------------------------------------------------------

   @Override
   public void run()
   {
      init();
      drive();

      // Preferences are saved, and the static physics list is cleared, once the game loop ends.
      xPrefsSave();
      Xphob.m_all=null;

      m_sys.xExited();
   }
   
 //----------------------------------------------------------------------------------------------------------------------------
 
  private void skyInit()
  {
    Background b=xWorld.getBackground();

    if(b==null)
    {
       b=new Background();
       xWorld.setBackground(b);
    }

    Xquads q=new Xquads(1,null,null);
    m_sky=q;

    boolean mipmap=false;

    // The sky texture uses base-level linear filtering when mipmaps are off.
    Texture2D t=xLoadTexture("sky.jpg",!mipmap);

    if(!mipmap)t.setFiltering(Texture2D.FILTER_BASE_LEVEL,Texture2D.FILTER_LINEAR);
    m_sky.m_appearance.setTexture(0,t);

    // The quad spans 2×SKYW with horizontal texture coordinates 0..2, so the sky image repeats
    // twice across it.
    q.setVertex(0,-SKYW,SKYH/2,0,0,0);
    q.setVertex(1,-SKYW,-SKYH/2,0,0,1);
    q.setVertex(2,SKYW,SKYH/2,0,2,0);
    q.setVertex(3,SKYW,-SKYH/2,0,2,1);
    m_skyScale=0.35351562f;
    m_skyScale*=0.5f;
    
    q.update(1.0f,1.0f,null);

    // The transform must exist before `skyUpdate` runs, since `skyUpdate` reuses it on every call.
    m_skyt=new Transform();
    skyUpdate();
    m_sky.link();
 }
 
 //----------------------------------------------------------------------------------------------------------------------------
 
 private void skyUpdate()
 {
    if(m_sky!=null)
    {
       Transform t=m_skyt;

       // The sky starts from the camera transform so it moves with the camera.
       xCamera.getTransform(t);

       // Heading in sky pixels is wrapped into [-1024, 1024) so the doubled texture always covers
       // the view. For example, heading 100 gives 2276, which wraps to 228 and scales to about
       // 40.3.
       float x=m_camHeading*SKYPD;
       while(x>=SKYW*0.5f)x-=SKYW;
       while(x<-SKYW*0.5f)x+=SKYW;
       x*=m_skyScale;
          
       float y=m_camPitch+10.0f;
       y*=m_skyScale*SKYPD;

       // Depth -ZMAX+1 = -180 places the sky just inside the far clip plane at 181.
       t.postTranslate(x,y,-ZMAX+1);
       t.postScale(m_skyScale,m_skyScale,1);
       m_sky.m_mesh.setTransform(t);
    }
 }

  //----------------------------------------------------------------------------------------------------------------------------

  private void title()
  {
    xRender();

    int sz=256;

    Texture2D t=xLoadTexture("title",false);

    Appearance ap=new Appearance();
    ap.setTexture(0,t);

    Xquads q=new Xquads(1,ap,null);

    q.square(0,sz,sz,0);

    // The title fits the smaller screen side minus 32, capped at 1.5×; for example, 800x480 gives
    // 448/512 = 0.875.
    int r=xScreenWidth;
    if(r>xScreenHeight)r=xScreenHeight;
    r-=32;

    float s=r;
          s/=sz*2;
    if(s>1.5f)s=1.5f;
    q.m_mesh.setScale(s,s,s);

    q.update(1,1,null);
    m_sprites.m_group.addChild(q.m_mesh);
    q.setXyz(xScreenWidth>>1,xScreenHeight>>1,0.0f);
    xRender();

    // A few extra frames keep the title up briefly before it is removed.
    for(int i=0;i<5;i++)xRender();

    m_sprites.del(q);
 }

//----------------------------------------------------------------------------------------------------------------------------

  void turret(float dx,float dy)
  {
    // Zero input does nothing. Otherwise the turret turns, the hull slows, and the turret sound
    // starts if it is not already playing.
    if(dx==0 && dy==0)return;

    m_tank.turret(dx,dy);
    m_tank.slowDown(xTsec);
    Xsound.playIfNotPlaying(SND_TURRET,"turret2",1);
 }

 //----------------------------------------------------------------------------------------------------------------------------

  void uiDraw()
  {
      ui(true);
  }

  void ui(boolean all)
  {
    // The left margin is 64 px on `X.m_atv` and 8 px otherwise. Icons are 64 px, or 32 px with
    // 16-px buttons and no text offset when either screen side is 320 px or less.
    int LM=X.m_atv ? 64 : 8;

    int ISZ  =64;
    int RO   =4;
    int TO   =20;
    int TX   =LM+ISZ+RO;
    Xsprites s=m_sprites;
    boolean gui=m_gui && !m_turretTouch && !m_menu;

    if(m_ui==null)
    {
      m_ui=s.newSprite(24);
      float a=0.4f;
      if(xScreenWidth  > 320 && xScreenHeight > 320)a=0.6f;
      m_ui.m_mesh.setAlphaFactor(a);
    }else
    {
      s.setCurrent(m_ui);
    }

    int iw=32;
    if(xScreenWidth  <= 320 || xScreenHeight <= 320)
    {
       iw=16;
       ISZ=32;
       TO=0;
       TX=LM+ISZ+RO;
    }

    int im=iw;

    s.seek(0,im,RM);
    if(!X.m_atv)s.show(IMENU,iw,iw);

    // With `all` false, only the menu icon is drawn; `uiOff` uses this to hide the rest of the
    // HUD.
    if(!all){s.update();return;}

    int y=26;
    boolean blink=(m_blink >=300);
    int fuel=m_tank.m_fuel/FUEL_UNIT;
    // Clamping the -1 marker to 0 means the enemy count is shown as 0 instead of -1.
    if(m_tankn<0)m_tankn=0;

    // Each stat is hidden when it is zero except in the second half of the blink cycle, so empty
    // values flash.
    if(m_tankn>0 || blink)
    {
      s.seekXy(LM,y);     //-- enemies icon
      s.show(TANKS,ISZ,ISZ);
      s.seekXy(TX,y+TO+8);
      s.showInt(m_tankn);
    }

    y+=ISZ;

    if(fuel>0 || blink)
    {
      s.seekXy(LM-6,y); //-- fuel
      s.show(FUEL,ISZ,ISZ);
      s.seekXy(TX,y+TO+4);
      s.showInt(fuel);
    }

    y+=ISZ;

    if(m_health>0 || blink)
    {
      s.seekXy(LM,y);     //-- health
      s.show(HEALTH,ISZ,ISZ);
      s.seekXy(TX,y+TO);
      s.showInt(m_health);
    }

    y+=ISZ;

    if(m_tank.m_shells!=0 || blink)
    {
       s.seekXy(LM+22,y);   //-- shell
       s.show(AMMO,ISZ,ISZ);
       s.seekXy(TX,y+TO);
       s.showInt(m_tank.m_shells);
    }

    if(gui)
    {
       // Five button columns sit `rs` apart at x = im + k*rs. On 800x480: rs = 176, giving x = 32,
       // 208, 384, 560, 736, which match `drive`'s touch columns 0, 4, 7, 11 and 14.
       int rs=(xScreenWidth-im-iw-im)>>2;
       int x=im;
       int ys;

       y=xScreenHeight-im-iw;

       if(xScreenWidth<xScreenHeight)ys=rs;else
                                     ys=(xScreenHeight-im-iw-im)>>2;

       // On devices whose `Build.MANUFACTURER` equals this string, the buttons move up 8 px.
       if("Amazon".equals(Build.MANUFACTURER))y-=8;

       // `m_guiy` is the top row's y; for example, on 800x480: ys = 96 and y = 416, so m_guiy =
       // 320.
       m_guiy=y-ys;

       s.seekXy(x,y-ys);  //-- up
       s.show(IPLUS,iw,iw);

       s.seekXy(x,y);     //-- down
       s.show(IMINUS,iw,iw);

       x+=rs;
       s.seekXy(x,y);
       s.show(ILEFT,iw,iw);

       x+=rs;
       s.seekXy(x,y);
       s.show(IFIRE,iw,iw);

       x+=rs;
       s.seekXy(x,y);
       s.show(IRIGHT,iw,iw);

       x+=rs;
       s.seekXy(x,y);
       s.show(IDOWN,iw,iw);

       s.seekXy(x,y-ys);
       s.show(IUP,iw,iw);
    }

    s.update();
  }

 void uiOff()
 {
     if(m_ui!=null)
     {
          Xsprites s=m_sprites;

          // The HUD is redrawn with only the menu icon. The radar sprite is reset with a seek and
          // updated with nothing drawn, which hides it until the next `radarDraw`.
          ui(false);

          if(m_radar!=null)
          {
             s.setCurrent(m_radar);
             s.seek(0,-1000,-1000);
             s.update();
          }
       }
   }

//----------------------------------------------------------------------------------------------------------------------------

  int xgetr(int i,int lb,int ub)
  {
    // The byte is read signed and clamped to [lb, ub], so a stored value out of range still gives
    // a valid index; for example, a stored level of 20 loads as 13.
    int n=m_prefs[i];

    if(n<lb)n=lb;else
    if(n>ub)n=ub;

    return n;
 }

//----------------------------------------------------------------------------------------------------------------------------

  int xget(int i)
  {
    // The low byte is read unsigned and the high byte signed, giving -32768..32767; for example,
    // bytes 0x10, 0x27 give 16 + 9984 = 10000.
    int n=m_prefs[i]&0xFF;
    n+=(m_prefs[i+1]<<8);
    return n;
 }

//----------------------------------------------------------------------------------------------------------------------------
  
  void xput(int i,int n)
  {
    // Only the low 16 bits of n are kept, stored low byte first.
    m_prefs[i]=(byte)n;
    m_prefs[i+1]=(byte)(n>>8);
 }

 //----------------------------------------------------------------------------------------------------------------------------

  boolean xPrefsLoad()
  {
    boolean have=true;

    // -1 markers force the first HUD redraw to show real values.
    m_health=-1;
    m_tankn=-1;

    if(m_prefs==null)m_prefs=new byte[PREFN];

    if(xPrefsRead("tankacer",m_prefs))
    {
      int t=0;

      // Option bits: 1 means sound off, 2 music off, 4 controls off. The controls bit is inverted
      // so a cleared byte turns controls on. Loading can only turn sound and music off, never on.
      t=m_prefs[POPT];
      if((t&1)!=0)xSoundOff=true;
      if((t&2)!=0)xMusicOff=true;
      if((t&4)==0)m_gui=true;

      m_ace       =xgetr(PACE      ,0,ACE_N-1);
      m_level     =xgetr(PLEVEL    ,0,6+7);
      m_difficulty=xgetr(PDIFFICULTY,0,DIFMAX);
      m_tank.m_damage=xget(PDAMAGE );
      m_tank.m_fuel  =xget(PFUEL   )*FUEL_UNIT;
      m_tank.m_shells=xget(PSHELLS );     
      m_enemies=xget(PTANKS);

      m_egen=m_enemies;
      
      {
         // Position is stored in 1/128 steps; for example, x = 100.5 is stored as 12864.
         float x=xget(PX)/128.0f;
         float y=xget(PY)/128.0f;
         m_tank.phSetXy(x,y);
     }

   }else
   {
      // With no saved data, play starts with starting damage and a fresh spawn, with on-screen
      // controls on unless `m_gtv` or `m_atv` is set.
      m_tank.m_damage=NDAMAGE;
      initLevelNew();

      m_gui=true;
      if(m_gtv || m_atv)m_gui=false;

      have=false;
  }

    return have;
}

//----------------------------------------------------------------------------------------------------------------------------

  @Override
  public void xPrefsSave()
  {
    // Nothing is saved before the player tank exists; the level is stored in one byte, and fuel is
    // stored in FUEL_UNIT units.
    if(m_tank!=null)
    {
       if(m_prefs==null)m_prefs=new byte[PREFN];

       int t=0;
       if(!m_gui)t|=4;
       if(xMusicOff)t|=2;
       if(xSoundOff)t|=1;

       m_prefs[POPT      ]=(byte)t;
       m_prefs[PACE       ]=(byte)m_ace;
       m_prefs[PLEVEL     ]=(byte)m_level;
       m_prefs[PDIFFICULTY]=(byte)m_difficulty;
       xput(PDAMAGE ,m_tank.m_damage);
       xput(PFUEL   ,m_tank.m_fuel/FUEL_UNIT);
       xput(PSHELLS ,m_tank.m_shells);     
       xput(PTANKS,m_enemies);
       xput(PX,(int)(m_tank.m_x*128.0f));
       xput(PY,(int)(m_tank.m_y*128.0f));
       xPrefsWrite("tankacer",m_prefs);
  }
}
//----------------------------------------------------------------------------------------------------------------------------

}
