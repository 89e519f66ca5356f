/*
 * Holds one M3G Mesh, with vertex positions and texture coordinates kept in short arrays of three
 * and two values per vertex. The no-argument constructor leaves every field null, so xMeshInit
 * must run before any other method. setVertex writes only the Java arrays, and nothing in this
 * class copies them into m_vertexva, m_texCoords or m_vb.
 */
package x;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.TriangleStripArray;
import altaria.microedition.m3g.VertexArray;
import altaria.microedition.m3g.VertexBuffer;

public class Xmesh extends X {

    public VertexBuffer m_vb;
    public int m_vertexn;
    public VertexArray m_vertexva;
    public short[] m_vertex;
    public Mesh m_mesh;
    public int m_sbits;
    public short[] m_texturec;
    public VertexArray m_texCoords;
    public Appearance m_appearance;

    public void link() { xWorld.addChild(m_mesh); }

    public void off() { m_mesh.setRenderingEnable(false); }
    
    public final void setAlpha(float alpha) { m_mesh.setAlphaFactor(alpha); }

    /**
     * Vertex v uses m_vertex[3v..3v+2] and m_texturec[2v..2v+1]. Positions are shifted right by
     * m_sbits first, so 160 with m_sbits 4 becomes 10. Texture coordinates are cast to short.
     */
    public void setVertex(int v, int x, int y, int z, int tx, int ty) {
        int i = v * 3;
        m_vertex[i++] = xI2s(x >> m_sbits);
        m_vertex[i++] = xI2s(y >> m_sbits);
        m_vertex[i++] = xI2s(z >> m_sbits);
        i = v << 1;
        m_texturec[i] = (short)tx;
        m_texturec[i+1] = (short)ty;
    }
    
    public void setXyz(float x, float y, float z) {
        m_mesh.setTranslation(x, y, z);
    }
    
    public Xmesh() {
    }

    public Xmesh(int vertexn, TriangleStripArray strip,
                 Appearance appearance) {
        xMeshInit(vertexn, strip, appearance);
    }
    
    public void xMeshInit(int vertexn, TriangleStripArray strip,
                                              Appearance appearance) {
        m_vertexn = vertexn;
        m_appearance = appearance;

        m_vb = new VertexBuffer();
        m_vertex = new short[vertexn*3];
        m_vertexva = new VertexArray(vertexn, 3, 2);    // short
        m_mesh = new Mesh(m_vb, strip, appearance);

        m_texturec = new short[vertexn*2];
        m_texCoords = new VertexArray(vertexn, 2, 2);    // short
    }
}
