/*
 * A group that also holds the camera and background to use; both start null and change only
 * through the setters.
 */
package altaria.microedition.m3g;

public class World extends Group {
	Camera m_camera;
	Background m_background;

	public Camera getActiveCamera() {
		return m_camera;
	}

	public void setActiveCamera(Camera camera) {
		m_camera = camera;
	}

	public Background getBackground() {
		return m_background;
	}

	public void setBackground(Background background) {
		m_background = background;
	}
}
