package x;

import javax.microedition.midlet.MIDlet;

/**
 * The game's midlet: the first start creates the canvas, which creates the app, and runs the app
 * on its own thread; later starts resume it.
 */
public class Xmidlet extends MIDlet {
	public Xcanvas m_canvas;
	Thread m_thread;

	public void startApp() {
		if (m_canvas == null) {
			m_canvas = new Xcanvas(this);
			m_thread = new Thread(m_canvas.m_app);
			m_thread.start();
		} else
			m_canvas.pause(false);
	}

	public void pauseApp() {
		m_canvas.pause(true);
	}

	public void destroyApp(boolean unconditional) {
		m_canvas.m_app.xExit();
	}
}
