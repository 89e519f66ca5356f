package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas on Android: AppView.surfaceChanged writes the size, and AppView's key events
 * already arrive as game keys.
 */
public class GameCanvas {
	public static final int UP = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 5;
	public static final int DOWN = 6;
	public static final int FIRE = 8;

	public int m_width, m_height;
	Graphics m_graphics = new Graphics();

	protected GameCanvas(boolean suppressKeyEvents) {
	}

	public int getWidth() {
		return m_width;
	}

	public int getHeight() {
		return m_height;
	}

	protected Graphics getGraphics() {
		return m_graphics;
	}

	// Android key codes are mapped in AppView, so a device key has no game action here
	public int getGameAction(int keyCode) {
		return 0;
	}

	// the surface is always full screen
	public void setFullScreenMode(boolean mode) {
	}

	// AppView.xRenderEnd has already swapped the frame
	public void flushGraphics() {
	}
}
