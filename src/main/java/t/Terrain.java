package t;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.CompositingMode;
import altaria.microedition.m3g.Fog;
import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Image2D;
import altaria.microedition.m3g.Texture2D;

import x.X;

/**
 * Simple terrain rendering system for M3G. It keeps TN*TN terrain squares
 * around the camera, builds their meshes from a Tmodel on the fly and
 * hides the squares that fall outside the view.
 * <p>
 * Each terrain layer is a texture; layer 0 is drawn opaque, all other
 * layers are alpha blended on top of it.
 */
public class Terrain extends X {
  static final int WORLDDIM = 256;

  /**
   * Number of squares on each side of the loaded area. There are TN*TN
   * of these loaded at any time.
   */
  public static final int TN = 7;

  /** Object M3G structure. */
  public Group m_group;

  static Fog m_fog;

  /** Texture layers; layer 0 is opaque, the others are alpha blended on top. */
  public Appearance m_tex[];

  Tmodel m_tm;

  /** Size of one terrain square in world units, and its inverse. */
  float m_u2inv;
  float m_u2i;

  /** Bounding radius of a square, used for visibility culling. */
  float m_tradius;

  /** Squares around the camera, kept as a TN*TN ring buffer. */
  public Tsquare m_t[];

  /**
   * @param tm - The terrain map (generator).
   * @param texn - The number of textures (layers). Lowest is background.
   * @param w - Size of one grid cell; a square is Tsquare.GN cells wide.
   */
  public Terrain(int texn,float w,Tmodel tm){
    // Every Tsquare reads the model from this static field, so building a second Terrain switches
    // the model for all squares.
    Tsquare.m_tm=tm;
    m_tm=tm;
    m_group=new Group();
    xWorld.addChild(m_group);
    // Each square keeps a reference to this same array, so layers loaded with tex() after
    // construction are still used when a mesh is built.
    m_tex=new Appearance[texn];
    // With w=8 and GN=32, a square is 256 units wide and m_u2i is 1/256.
    m_u2inv=Tsquare.GN*w;
    m_u2i=1.0f/m_u2inv;
    m_tradius=0.7071f*m_u2inv; // half the diagonal of a square
    m_t=new Tsquare[TN*TN];
  }

  /** Load a texture image into layer n. */
  public void tex(int n,String f){
    Image2D img;
    Texture2D tex;

    img=xLoadImage(f);
    // If the image fails to load, layer n stays null.
    if(img!=null){
      tex=new Texture2D(img);
      tex.setFiltering(Texture2D.FILTER_NEAREST,Texture2D.FILTER_LINEAR); // nearest level filter, linear image filter
      Appearance p;

      p=new Appearance();
      p.setTexture(0,tex);

      // Layer 0 keeps the default compositing mode, so it is drawn opaque.
      if(n!=0){
        CompositingMode c;
        c=new CompositingMode();
        c.setBlending(CompositingMode.ALPHA); // alpha blending
        p.setCompositingMode(c);
      }
      m_tex[n]=p;
    }
  }

  /** Make a texture visually equal to another one (sharing the image and texture data segments, just adding alpha blending). */
  public void texAlias(int n,int n2){
    Appearance a;
    a=new Appearance();
    // Layer n2 must already be loaded, or this dereferences null.
    a.setTexture(0,m_tex[n2].getTexture(0));
    {
      CompositingMode c;
      c=new CompositingMode();
      c.setBlending(CompositingMode.ALPHA); // alpha blending
      a.setCompositingMode(c);
    }
    m_tex[n]=a;
  }

  /**
   * Checks whether a square centred at the given offset from the camera
   * can be visible.
   */
  private boolean vis(float x,float y){
    float zd,zd2,xd,md;
    // This rotates the offset into the camera frame: zd is the depth along the view and xd is the
    // sideways distance.
    zd=-x*m_camSin+m_camCos*y;
    // The square counts as ahead while any part of its bounding circle is in front of the camera.
    zd2=zd+m_tradius;
    if(zd2<=0) return false; // behind us, not visible anymore
    xd=x*m_camCos+y*m_camSin;
    if(xd<0) xd=-xd; // mirrored, x<0 -> x>0
    // md is the half-width of the view cone at the far edge of the circle.
    md=m_ctanh*zd2;
    if(xd-m_tradius>md) return false; // outside of visibility cone, not visible
    return true;
  }

  /**
   * Call this whenever camera position changes. Loads the visible squares
   * of the TN*TN area around the given position and hides the others.
   */
  public void moveTo(float x,float y){
    int i,j,k,l,m,n,p,a00,a,c;
    Tsquare t;
    float u,xq,xd,xd0,yd;

    i=(int)(m_u2i*x);
    j=(int)(m_u2i*y);
    // Starting TN>>1 squares back puts the camera's square in the centre of the area.
    i-=TN>>1;
    j-=TN>>1;
    k=i+TN;
    l=j+TN;
    u=m_u2inv;
    xq=.5f*u;
    // xd0 and yd are the offsets from the camera to the centre of the first square.
    xd0=i*u+xq-x;
    yd=j*u+xq-y;
    // wrap the first row and column into the ring buffer
    for(p=j; p<0; p+=TN){}
    for(; p>=TN; p-=TN){}
    p*=TN;
    for(a00=i; a00<0; a00+=TN){}
    for(; a00>=TN; a00-=TN){}
    for(n=j; n<l; n++){
      xd=xd0;
      c=a00;
      for(m=i; m<k; m++){
        // The slot depends only on the square coordinates mod TN, so a square keeps its slot while
        // the camera moves.
        a=p+c;
        t=m_t[a];
        if(vis(xd,yd)){
          if(t==null){
            t=new Tsquare(m_tex);
            m_t[a]=t;
            m_group.addChild(t.m_group);
          }
          // Squares that are out of view keep their mesh, and load() rebuilds it only if the
          // cached address has changed.
          t.load(m,n);
        } else if(t!=null)
          t.visible(false); // hide squares out of view
        xd+=u;
        if(++c==TN) c=0;
      }
      yd+=u;
      p+=TN;
      if(p>=TN*TN) p-=TN*TN;
    }
  }
}
