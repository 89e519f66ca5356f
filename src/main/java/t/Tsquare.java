/*
 * Builds the mesh of one terrain square from the shared Tmodel, with one Tlayer per texture layer.
 * load places the square's group and, when the cached address changes, makeMesh splits each of the
 * GN*GN grid cells into two triangles. tri sorts each triangle into layers by its vertex types,
 * and every layer that was used is finished into a Mesh and added to the group. Coordinates are
 * fixed point, with FI units per grid cell.
 */
package t;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.Group;

public class Tsquare {
	/**
	 * Shared by all squares; Terrain's constructor sets it before any square is made.
	 */
	static Tmodel m_tm;
	public final static int FB=8, FI=1<<FB; // fixed-point bits and unit
	final static int GNBITS=5;
	final static int GN=1<<GNBITS; // number of grid cells on this square's side

	final static int ZDIM=Terrain.WORLDDIM; // scaler to match the terrain level size
	static final boolean SUBDIVIDE=false;
	static final boolean EDGES=false;
	static final boolean ALPHA=true;
	boolean m_visit;
	int m_ta[]=new int[4], m_tb[]=new int[4], m_tc[]=new int[4];

	public Group m_group=new Group();
	Appearance m_tex[];
	Tlayer m_layer[];

	// cached square coordinates, -1 while nothing is generated
	public int m_gx,m_gy;

	static final int TX=0, TY=1, TA=2, TB=3, TN=4;

	Tsquare(Appearance tex[]){
		m_tex=tex;
		m_layer=new Tlayer[tex.length];
		m_gx=-1;
		m_gy=-1;
	}

	int dsq(int x1,int y1,int x2,int y2){
		int dx,dy;
		dx=x2-x1;
		dy=y2-y1;
		return dx*dx+dy*dy;
	}

	/**
	 * Layers are created lazily, so only texture types that occur in this square get a Tlayer.
	 */
	Tlayer layer(int a){
		Tlayer l;
		l=m_layer[a];
		if(l==null){
			l=new Tlayer();
			m_layer[a]=l;
		}
		return l;
	}

	/** Construct a whole virtual square, at a special cached address. */
	void load(int x,int y){
		int i,j;

		m_group.setTranslation(x<<GNBITS,y<<GNBITS,0);
		// The model is sampled at the cached address, so squares whose coordinates differ by a
		// multiple of 8 share a mesh; x=9 and x=1 both give 1.
		i=x&7;
		j=y&7;
		if(i!=m_gx || j!=m_gy){ // regenerate only when the cached address changes
			m_gx=i;
			m_gy=j;
			makeMesh();
		}
		visible(true);
	}

	void makeMesh(){
		int i,j,k,m;
		Tlayer t;

		// Removes child 0 once per existing child, which clears the old meshes before rebuilding.
		for(m=m_group.getChildCount(); --m>=0; )
			m_group.removeChild(m_group.getChild(0));
		for(j=i=0; i<GN; i++){
			int y0=j;
			j+=FI;
			for(k=m=0; m<GN; m++){
				int l=k;
				k+=FI;
				// The cell spans l..k by y0..j; its two triangles share the diagonal from (l,j) to
				// (k,y0).
				tri(l,j,l,y0,k,j);
				tri(k,j,l,y0,k,y0);
			}
		}
		for(j=0; j<m_layer.length; j++){
			t=m_layer[j];
			if(t!=null && t.m_vcache!=null){
				m_group.addChild(t.finish(m_tex[j]));
			}
		}
	}

	void tri(int ax,int ay, int bx,int by, int cx,int cy){
		Tmodel tm=m_tm;
		int at,bt,ct;
		int ac,bc,cc;
		int az,bz,cz;
		int al,am,tt;
		int gx,gy;

		// Model offset of the cached address: a square is GN cells of FI units each, so gx is
		// m_gx*8192.
		gx=m_gx<<(FB+GNBITS);
		gy=m_gy<<(FB+GNBITS);
		at=tm.tTget(gx+ax,gy+ay);
		bt=tm.tTget(gx+bx,gy+by);
		ct=tm.tTget(gx+cx,gy+cy);
		az=tm.tZget(gx+ax,gy+ay);
		bz=tm.tZget(gx+bx,gy+by);
		cz=tm.tZget(gx+cx,gy+cy);
		ac=tm.tIget(gx+ax,gy+ay);
		bc=tm.tIget(gx+bx,gy+by);
		cc=tm.tIget(gx+cx,gy+cy);
		al=at;
		if(al>bt) al=bt;
		if(al>ct) al=ct;
		layer(al).tri(ax,ay,az,ac,255,bx,by,bz,bc,255,cx,cy,cz,cc,255); // first draw base layer below everything else

		// Picks the first vertex type that differs from the lowest one and blends it with alpha
		// 255 at vertices of that type and 0 elsewhere. With types a=2, b=0, c=1, the base is
		// layer 0, then layer 2 is opaque at a and layer 1 is opaque at c.
		tt=al;
		if(tt!=at) tt=at;
		else if(tt!=bt) tt=bt;
		else if(tt!=ct) tt=ct;
		if(tt!=al){
			layer(tt)
				.tri(ax,ay,az,ac,tt==at?255:0,bx,by,bz,bc,tt==bt?255:0,cx,cy,cz,cc,tt==ct?255:0);
			am=tt;
			if(at!=al && at!=am) tt=at;
			else if(bt!=al && bt!=am) tt=bt;
			else if(ct!=al && ct!=am) tt=ct;
			if(tt!=am)
				layer(tt)
					.tri(ax,ay,az,ac,tt==at?255:0,bx,by,bz,bc,tt==bt?255:0,cx,cy,cz,cc,tt==ct?255:0);
		}
	}

	void tri2(int al,int ax,int ay, int bx,int by,int cx,int cy){
		Tmodel tm=m_tm;
		int az,bz,cz;
		int ac,bc,cc;
		az=tm.tZget(ax,ay);
		bz=tm.tZget(bx,by);
		cz=tm.tZget(cx,cy);
		ac=tm.tIget(ax,ay);
		bc=tm.tIget(bx,by);
		cc=tm.tIget(cx,cy);
		// Unlike tri, the coordinates arrive in model space and are made local to the square only
		// after sampling.
		ax-=m_gx<<(FB+GNBITS);
		ay-=m_gy<<(FB+GNBITS);
		bx-=m_gx<<(FB+GNBITS);
		by-=m_gy<<(FB+GNBITS);
		cx-=m_gx<<(FB+GNBITS);
		cy-=m_gy<<(FB+GNBITS);
		layer(al).tri(ax,ay,az,ac,255,bx,by,bz,bc,255,cx,cy,cz,cc,255);
	}

	void tsplit(int xa,int ya,int za,int ca,int ta,
		int xb,int yb,int zb,int cb,int tb,
		int xc,int yc,int zc,int cc,int tc){
		Tmodel tm=m_tm;
		int tt,al;
		int xd,yd,zd,cd,td,gx,gy;

		// Rotates the vertices so that old a becomes b, old b becomes c and old c becomes a, which
		// keeps the winding.
		if(xa>xb) { // rotate the vertices
			int t;

			t=xa; xa=xb; xb=t;
			t=ya; ya=yb; yb=t;
			t=za; za=zb; zb=t;
			t=ca; ca=cb; cb=t;
			t=ta; ta=tb; tb=t;

			t=xa; xa=xc; xc=t;
			t=ya; ya=yc; yc=t;
			t=za; za=zc; zc=t;
			t=ca; ca=cc; cc=t;
			t=ta; ta=tc; tc=t;
		}

		// split edge b-c at its midpoint d

		yd=(yb+yc)>>1;
		xd=(xb+xc)>>1;
		zd=(zb+zc)>>1;
		cd=(cb+cc)>>1;

		gx=m_gx<<(FB+GNBITS);
		gy=m_gy<<(FB+GNBITS);
		td=tm.tTget(gx+xd,gy+yd);

		// The lowest type among a, b, c and the midpoint d is drawn opaque in both halves; each
		// half blends at most one more layer, from its first vertex whose type differs.
		al=ta;
		if(tb<al) al=tb;
		if(tc<al) al=tc;
		if(td<al) al=td;
		layer(al).tri(xa,ya,za,ca,255,xb,yb,zb,cb,255,xd,yd,zd,cd,255);

		tt=ta;
		if(tt==al) tt=tb;
		if(tt==al) tt=td;
		if(tt!=al)
			layer(tt)
				.tri(xa,ya,za,ca,tt==ta?255:0,xb,yb,zb,cb,tt==tb?255:0,xd,yd,zd,cd,tt==td?255:0);

		layer(al).tri(xa,ya,za,ca,255,xd,yd,zd,cd,255,xc,yc,zc,cc,255);

		tt=ta;
		if(tt==al) tt=td;
		if(tt==al) tt=tc;
		if(tt!=al)
			layer(tt)
				.tri(xa,ya,za,ca,tt==ta?255:0,xd,yd,zd,cd,tt==td?255:0,xc,yc,zc,cc,tt==tc?255:0);
	}

	/**
	 * Toggles rendering of the whole group; Terrain's moveTo hides squares out of view with it.
	 */
	void visible(boolean a){
		m_group.setRenderingEnable(a);
	}
}
