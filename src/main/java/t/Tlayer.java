package t;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.TriangleStripArray;
import altaria.microedition.m3g.VertexArray;
import altaria.microedition.m3g.VertexBuffer;

/**
 * One texture layer of a terrain square. Triangles are collected into a
 * triangle strip and turned into a Mesh with its own appearance by finish().
 */
public class Tlayer {
  final static int FB=8, FI=1<<FB; // fixed-point bits and unit
  final static int NBITS=Tsquare.GNBITS;
  final static int N=1<<NBITS, N1=N+1;
  final static int NN=N1*N1;
  final static int FN=544;
  final static int FM=FI-1;
  final static boolean TSTRIP=true;

  /** Vertex colors, grey R, G, B and alpha. */
  byte m_ca[]=new byte[6532];
  /** Triangle strip indices into m_va & m_ca. */
  int m_tri[]=new int[6534];
  int m_trin;
  /** Mesh. */
  Mesh m_mesh;
  /**	Appearance. */
  Appearance m_ap;
  /** Vertex buffer. */
  VertexBuffer m_vb=new VertexBuffer();
  /** Vertex positions. */
  short m_va[]=new short[4899];
  /**
   * m_nv may not exceed 1633, which is what m_va (3 shorts per vertex) and m_ca (4 bytes per
   * vertex) hold.
   */
  int m_nv;

  /** Index map for the grid vertices in m_va, stored as index+1 (0 means unused). */
  short m_vcache[];

  Mesh finish(Appearance ap){
    VertexArray a;
    TriangleStripArray t;
    int striplen[];

    // A null cache marks the layer as finished. The next tri() starts a new vertex set and strip,
    // and Tsquare.makeMesh skips layers whose cache is null.
    m_vcache=null;

    a=new VertexArray(m_nv,3,2);
    a.set(0,m_nv,m_va);
    m_vb.setPositions(a,1.0f/FI,null);
    // For example, x=2048 gives position 8.0 and texture coordinate 1.0, so the texture repeats
    // every 8 grid cells.
    m_vb.setTexCoords(0,a,1.0f/(FI<<3),null); // texture coordinates reuse the vertex positions
    a=new VertexArray(m_nv,4,1);
    a.set(0,m_nv,m_ca);
    m_vb.setColors(a);

    striplen=new int[1];
    // The whole layer is one strip of m_trin indices, with separate runs joined by degenerate
    // triangles.
    striplen[0]=m_trin;
    t=new TriangleStripArray(m_tri,striplen);
    return new Mesh(m_vb, t, ap);
  }

  void start(){ // Tristrip preparation
    m_vcache=new short[NN];
    m_trin=0;
    m_nv=0;
  }

  Tlayer(){ }

  void tri(int ax,int ay,int az,int ac,int aa, int bx,int by,int bz,int bc,int ba, int cx,int cy,int cz,int cc,int ca){
    int i,j,k;
    int strip[];
    boolean swap;

    if(m_vcache==null) start();

    i=addVertex(ax,ay,az,ac,aa);
    j=addVertex(bx,by,bz,bc,ba);
    k=addVertex(cx,cy,cz,cc,ca);
    strip=m_tri;
    i++;
    j++;
    k++;
    swap=(m_trin&1)!=0; // odd strip positions flip the winding
    if(swap){
      int t;
      t=i; i=j; j=t;
    }
    // If the last two indices already match the new edge, the strip grows by one index.
    if(m_trin<3
    || strip[m_trin-2]!=i-1
    || strip[m_trin-1]!=j-1){
      // Repeating the last index and the new first index produces zero-area triangles.
      if(m_trin!=0){ // degenerate triangles to join the strips
        strip[m_trin]=strip[m_trin-1];
        m_trin++;
        // At an odd position, one more duplicate restores even parity so the new triangle keeps
        // its winding, and i and j are swapped back.
        if(swap){
          strip[m_trin]=strip[m_trin-1];
          m_trin++;
          int t;
          t=i; i=j; j=t;
        }
        strip[m_trin++]=i-1;
      }
      strip[m_trin++]=i-1;
      strip[m_trin++]=j-1;
    }
    strip[m_trin++]=k-1;
  }

  int addVertex(int ax,int ay,int az,int ac,int aa){
    int vi,i;
    short va[];
    byte ca[];

    // Only whole grid points are shared; any other point always gets a new vertex.
    if((ax&(FI-1))==0
    && (ay&(FI-1))==0){ // grid points are shared through the cache
      // For example, (512,256) gives cache index 1*33+2=35.
      vi=m_vcache[i=(ay>>FB)*(N+1)+(ax>>FB)];
      // The cache stores index+1, so 0 means unused.
      if(vi==0) m_vcache[i]=(short)(m_nv+1);
    } else
      vi=0;
    if(vi==0){
      vi=m_nv;
      m_nv++;
      va=m_va;
      i=vi*3;
      va[i++]=(short)ax;
      va[i++]=(short)ay;
      va[i++]=(short)az;
      ca=m_ca;
      i=vi*4;
      ca[i++]=((byte)ac);
      ca[i++]=((byte)ac);
      ca[i++]=((byte)ac);
      ca[i++]=((byte)aa);
    } else
      vi--;
    return vi;
  }

}
