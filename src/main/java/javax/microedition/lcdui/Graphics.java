package javax.microedition.lcdui;

/**
 * The canvas's 2D target. The game draws with GL through AppView, whose frame covers the whole
 * canvas and is cleared by Graphics3D.clear, so fills leave nothing to draw.
 */
public class Graphics {
	int m_color;

	public void setColor(int rgb) {
		m_color = rgb;
	}

	public void fillRect(int x, int y, int width, int height) {
	}
}
