/*
 * Adapts the immediate-mode rendering calls to the X.m_sys backend: bindTarget and releaseTarget
 * bracket a frame, and the render overloads either forward one mesh directly or walk a group or
 * world. One shared instance comes from getInstance.
 */
package altaria.microedition.m3g;

import javax.microedition.lcdui.Graphics;

import x.X;

public class Graphics3D {
	
	final static public int OVERWRITE = 1;
		
	float m_alpha;
	
	public void bindTarget(Graphics g, boolean depthBuffer, int flags) 
	{
		// The Graphics target, depth flag and hint flags are not used.
		X.m_sys.xRenderBegin();
	}
	
	public void clear(Background p) 
	{
		X.m_sys.xRenderClear(p);
	}
	
	// viewport is not applied
	public void setViewport(int x,int y,int width , int height) 
	{
	}
	
	static Graphics3D m_instance;
	static public Graphics3D getInstance() 
	{
		if (m_instance==null) m_instance = new Graphics3D();
		return m_instance;
	}
	
	public void releaseTarget()
	{
		X.m_sys.xRenderEnd();
	}
	
	public void render(Group g, Transform t) 
	{
		g.render(t, g.m_alpha);
	}
	
	public void render(VertexBuffer vb,IndexBuffer ib, Appearance a, Transform t) 
	{
		X.m_sys.xRenderMesh(vb,ib,a,t);
	}
	
	public void render(World w) 
	{
		Camera cam = w.getActiveCamera();
		setCamera(cam,null);			
		clear(w.getBackground());
		// The transform from cat(null) is inverted before the world is drawn with it.
		Transform t = cam.cat(null);
		t.invert();
		w.render(t, w.m_alpha);		
	}

	public void setCamera(Camera camera, Transform transform) 
	{
		X.m_sys.xRenderCamera(camera);
	}

	// lights are ignored
	public void setLight(int index, Light light, Transform transform) 
	{
	}
}
