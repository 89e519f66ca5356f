/*
 * Holds a triangle flag, a count and short indices; it has no methods.
 */
package altaria.microedition.m3g;

public class IndexBuffer extends Object3D {
	
	boolean 	m_triangles;
	int			m_n;
	short 	  m_short[];	
}
