/*
 * Stores compositing settings (a blending mode, an alpha threshold, a depth offset and four test
 * or write flags) as fields with getters and setters and no other logic.
 */
package altaria.microedition.m3g;

public class CompositingMode extends Object3D {
	
	static final public int ALPHA = 64;
	static final public int ALPHA_ADD = 65;
	static final public int MODULATE = 66;
	static final public int MODULATE_X2 = 67;
	static final public int REPLACE = 68;
	
	/**
	 * Starts as REPLACE; setBlending stores whatever int it is given, and the five constants above
	 * are the values it names.
	 */
	int m_blending = REPLACE;
	
	float alphaThreshold = 0;
	float depthOffsetFactor = 0;
	float depthOffsetUnits = 0;
	
	/**
	 * All four flags start enabled, so a fresh instance tests and writes depth, colour and alpha.
	 */
	boolean depthTestEnabled = true;
	boolean depthWriteEnabled = true;
	boolean colorWriteEnabled = true;
	boolean alphaWriteEnabled = true;
	
	public float getAlphaThreshold() {return alphaThreshold;}
	public int getBlending()  {return m_blending;}
	public boolean isDepthTestEnabled()  {return depthTestEnabled;}
	public boolean isDepthWriteEnabled()  {return depthWriteEnabled;}
	public boolean isColorWriteEnabled()  {return colorWriteEnabled;}	
	public void setAlphaWriteEnable(boolean awe) 
	{alphaWriteEnabled = awe;} 
	
	public boolean isAlphaWriteEnabled()  
	{
		return alphaWriteEnabled;
	}
	
	public void setBlending(int blending) 
	{
	   m_blending = blending;
	}
	
	public void setColorWriteEnable(boolean cwe) 
	{
	   colorWriteEnabled = cwe;
	}
	
	public float getDepthOffsetFactor()
	{
		return depthOffsetFactor;
	}
	
	public void setAlphaThreshold(float at)
	{
		alphaThreshold = at;
	}
	/**
	 * Factor and units are always replaced together in one call.
	 */
	public void setDepthOffset(float factor, float units)
	{
		depthOffsetFactor = factor;
		depthOffsetUnits = units;
	}
	
	public void setDepthTestEnable(boolean dte) 
	{
		depthTestEnabled = dte;
	}
	
	public void setDepthWriteEnable(boolean dwe) 
	{
		depthWriteEnabled = dwe;
	}
}
