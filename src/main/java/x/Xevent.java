/*
 * Keeps input events in a ring of reusable nodes. m_eqhd is the read position, m_eqtl is the last
 * written node, and m_new marks a node that has not been read yet. init must run before the first
 * add or get, and it discards everything queued. Adds write at the tail and grow the ring only
 * when the next node is still unread or is the head.
 */
package x;

public class Xevent {

    static Xevent m_eqhd;
    static Xevent m_eqtl;
    public int m_dx;
    public int m_dy;
    public int m_key;
    public boolean m_new;
    public Xevent m_next;
    public int m_x;
    public int m_y;

    public static void init() {
        m_eqhd = new Xevent();
        m_eqhd.m_next = m_eqhd;
        m_eqtl = m_eqhd;
    }

    public static void xEventAdd(int key, boolean pressed,
                                 int x, int y, int dx, int dy) {
        Xevent p = m_eqtl;
        if (!pressed) {
            // a release of a press that was already read clears it and is dropped
            if (p.m_key == key &&
                key != 0 && !p.m_new) {
                p.m_key = 0;
                return;
            }
            key = 0;
        }

        if (p.m_new) {
            // consecutive events of key 10 are merged
            if (key == X.KEY_DRAG && p.m_key == X.KEY_DRAG) {
                p.m_dx += dx;
                p.m_dy += dy;
                p.m_x = x;
                p.m_y = y;
                return;
            }
            
            Xevent n = p.m_next;
            // Example: after init the ring has one node. The first add fills it, and on the second
            // add the next node is the head, so a new node is linked in.
            if (n.m_new || n == m_eqhd) {
                n = new Xevent();
                n.m_next = p.m_next;
                p.m_next = n;
                p = n;
            }
            else
                p = n;
        }

        p.m_key = key;
        p.m_x = x;
        p.m_y = y;
        p.m_dx = dx;
        p.m_dy = dy;
        p.m_new = true;
        m_eqtl = p;
    }

    /**
     * The returned node stays in the ring and later adds rewrite it, so callers must read its
     * fields first. Returns null when nothing is unread.
     */
    public static Xevent xEventGet() {
        Xevent p = m_eqhd;
        if (!p.m_new && p.m_next.m_new) {
            m_eqhd = p.m_next;
            p = p.m_next;
        }

        if (!p.m_new)
            p = null;
        else
            p.m_new = false;
        return p;
    }

    public static Xevent xEventLast() {
        return m_eqhd;
    }
}
