/*
 * Adapts a MIDP GameCanvas into the app's input and lifecycle source. Key and pointer callbacks
 * become entries on the Xevent queue, and hide/show notifications pause and resume the app. The
 * MIDlet constructor does the setup in order: it creates the App and links it back to this canvas,
 * records the screen size in X, checks the platform and M3G version, and only then initializes the
 * event queue.
 */
package x;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public class Xcanvas extends GameCanvas {

    String m_debug;
    
    public Graphics getGraphics() { return super.getGraphics(); }

    public int getHeight() { return super.getHeight(); }

    public int getWidth() { return super.getWidth(); }

    public int m_height1;
    int m_dragx;
    int m_dragy;

    public MIDlet m_midlet;
    public Xapp m_app;

    String m_platform;
    
    boolean m_nokia;

    public int m_width1;

    protected void hideNotify() { pause(true); }

    /**
     * Negative codes are device keys. On Nokia, -10 and -12 map to 0, which keyPressed and
     * keyReleased drop. Other negative codes go through getGameAction, and a failure or a result
     * of 0 or less becomes KEY_B. Positive codes skip getGameAction, so a character code such as
     * 53 passes the switch unchanged unless it equals a game-action constant.
     */
    private final int keyMap(int keycode) {
        if (keycode < 0) {
            if (m_nokia && (keycode == -10 || keycode == -12))
                return 0;
            try {
                keycode = getGameAction(keycode);
            } catch(Exception e) { }

            if (keycode <= 0)
                return X.KEY_B;
        }
        
        switch(keycode) {
            case UP:
                keycode = X.KEY_UP;
                break;
            case LEFT:
                keycode = X.KEY_LEFT;
                break;
            case RIGHT:
                keycode = X.KEY_RIGHT;
                break;
            case DOWN:
                keycode = X.KEY_DOWN;
                break;
            case FIRE:
                keycode = X.KEY_A;
                break;
        }
        
        return keycode;
    }
    
    protected void keyPressed(int key) {
        key = keyMap(key);
        if (key != 0) {
            Xevent.xEventAdd(key, true, 0, 0, 0, 0);
        }
    }

    protected void keyReleased(int key) {
        key = keyMap(key);
        if (key != 0) {
            Xevent.xEventAdd(key, false, 0, 0, 0, 0);
        }
    }

    boolean m_pauseSound;

    /**
     * Acts only when the state really changes and the app is not stopped. Pausing saves the
     * current sound-off flag before forcing it on, so resuming can restore the earlier setting.
     * Resuming also rebuilds the event queue, which drops any input queued while the canvas was
     * hidden.
     */
    public void pause(boolean state) {
        if (state != m_app.m_pause &&
            !m_app.m_stop) {
            if (state) {
                m_pauseSound = X.xSoundOff;
                X.xSoundOff = true;
                Xsound.stopAll();
            }
            else {
                Xevent.init();
                X.xSoundOff = m_pauseSound;
            }

            m_app.m_pause = state;
        }
    }

    /**
     * Deltas are previous minus current, so a move from x=100 to x=95 gives dx=5. The 16 ms sleep
     * spaces out drag callbacks, and Xevent merges consecutive unread drags in the meantime.
     */
    protected void pointerDragged(int x, int y) {
        Xevent.xEventAdd(X.KEY_DRAG, true, x, y, m_dragx-x, m_dragy-y);
        m_dragx = x; m_dragy = y;
        try {
            Thread.sleep(16);
        } catch(InterruptedException e) {};
    }

    protected void pointerPressed(int x, int y) {
        m_dragx = x;
        m_dragy = y;
        Xevent.xEventAdd(X.KEY_TOUCH, true, x, y, 0, 0);
    }

    protected void pointerReleased(int x, int y) {
        Xevent.xEventAdd(X.KEY_TOUCH, false, x, y, 0, 0);
    }

    protected void showNotify() { pause(false); }

    /**
     * m_app is null when the no-argument constructor was used. This only raises a flag and leaves
     * X.xScreenWidth and X.xScreenHeight unchanged.
     */
    public void sizeChanged(int w, int h) {
        if (m_app != null) {
            if (w != X.xScreenWidth || h != X.xScreenHeight)
                m_app.m_sizeChanged = true;
        }            
    }

    public Xcanvas() {
        super(false);    // no Suppression of Key Events
    }

    public Xcanvas(MIDlet midlet) {
        super(false); // no Suppression of Key Events

        m_midlet = midlet;
        m_app = new App();
        m_app.m_canvas = this;
        X.xScreenWidth = getWidth();
        X.xScreenHeight = getHeight();
        m_platform = System.getProperty("microedition.platform");
        if (m_platform == null) m_platform = "";
        else m_nokia = m_platform.startsWith("Nokia");
        if (!(m_platform.startsWith("SonyEricssonP9")))
            setFullScreenMode(true);
        String m3gVersion = System.getProperty("microedition.m3g.version");
        // A reported version of "1.0" is stored as 100 and any other version as 101. If the
        // property is absent, m_m3gVersion keeps its default.
        if (m3gVersion != null) {
            if (m3gVersion.equals("1.0"))
                m_app.m_m3gVersion = 100;
            else
                m_app.m_m3gVersion = 101;
        }

        Xevent.init();

        X.xTouch = true;
    }
}
