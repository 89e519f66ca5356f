/*
 * Bundles the state applied to a mesh when it is drawn (compositing, material, fog, polygon mode
 * and one texture) in public fields with plain accessors.
 */
package altaria.microedition.m3g;

public class Appearance extends Object3D {
	
	// layers are ignored
	public void setLayer(int i) {}
	
	public CompositingMode m_cm;
	public Material m_material;
	public Fog m_fog;
	public PolygonMode m_pm;
	public Texture2D m_texture;	
	
	public CompositingMode getCompositingMode() {return m_cm;}
	public Material getMaterial() {return m_material;}
	/**
	 * Only one texture slot exists, so any index reads or replaces that one texture.
	 */
	public Texture2D getTexture(int i) {return m_texture;}
	
	public void setCompositingMode(CompositingMode cm) {m_cm = cm;}
	public void setFog(Fog fog) {m_fog = fog;}
	public void setMaterial(Material m) {m_material = m;}
	public void setPolygonMode(PolygonMode pm) {m_pm = pm;}
	public void setTexture(int index, Texture2D texture) {m_texture = texture;}
}
