/*
 * Records a culling mode and a shading mode, defaulting to back-face culling and smooth shading;
 * the other setters take their arguments and keep nothing.
 */
package altaria.microedition.m3g;

public class PolygonMode extends Object3D {
	public static final int CULL_BACK = 160;
	public static final int CULL_FRONT = 161;
	public static final int CULL_NONE = 162;
	public static final int SHADE_FLAT = 164;
	public static final int SHADE_SMOOTH = 165;

	int m_culling = CULL_BACK;
	int m_shading = SHADE_SMOOTH;

	/**
	 * Any int is stored; it is not checked against the CULL constants.
	 */
	public void setCulling(int mode) {
		m_culling = mode;
	}

	public void setShading(int mode) {
		m_shading = mode;
	}

	// AppView always winds counter-clockwise and lights one side
	public void setWinding(int mode) {
	}

	public void setTwoSidedLightingEnable(boolean enable) {
	}

	public void setLocalCameraLightingEnable(boolean enable) {
	}

	public void setPerspectiveCorrectionEnable(boolean enable) {
	}
}
