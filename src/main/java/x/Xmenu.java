/*
 * Builds a vertical column of button sprites under its own Group and turns queued input into a
 * chosen item. Each button mesh carries a user ID, by default the first character of its label,
 * and select and input work through that ID. The selected button is drawn at full alpha and the
 * others at DIM. The constructor sizes and centers the column and add places buttons downward.
 * After layout, m_y is reused as the drag accumulator, so every button must be added before select
 * or input runs.
 */
package x;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Node;

public class Xmenu extends X {

    final static float DIM = 0.75f;
    final static int TS = 10;
    int m_qn;
    public int m_selectIndex;
    public Xquads m_selected;
    int m_width;
    public Group m_group;
    Xquads[] m_q;
    Xsprites m_sprites;
    int m_spacey;
    int m_bh;
    int m_y;

    public void add(String s) {
        add(s, s.charAt(0), s.length());
    }

    /**
     * m_q holds only as many entries as the constructor's num, so an extra add throws
     * ArrayIndexOutOfBoundsException. Example: a 240-pixel screen with a 148-pixel button gives
     * x=46.
     */
    public Xquads add(String s, int ch, int length) {
        Xsprites t = m_sprites;

        Xquads q = t.newSprite(length+3);
        m_q[m_qn++] = q;
        t.removeQ(q);

        m_group.addChild(q.m_mesh);
        q.m_mesh.setUserID(ch);

        int x = (xScreenWidth-m_width) >> 1;
        int y = m_y;
        q.setPick(x, y, m_width, m_bh);
        set(q, s);
        m_y += m_spacey;

        return q;
    }

    public void del() {
        m_sprites.remove(m_group);
        for (int i = 0; i < m_qn; i++)
            m_sys.xMeshDelete(m_q[i]);
    }

    /**
     * Drains the queue and returns the last key seen. Two cases return a button's user ID at once
     * and leave later events queued: KEY_A with a selection, and KEY_UNTOUCH over a button. KEY_A
     * with nothing selected yields 0.
     */
    public int input() {
        int ch = 0;
        while(true) {
            Xevent e = Xevent.xEventGet();
            if (e == null)
                break;
            
            ch = e.m_key;
            switch(ch) {
                case 0:
                    // vertical drag scrolls the selection
                    if (e.m_x == 0 && e.m_y == 0) {
                        m_y += e.m_dy;
                        if (m_y >= 4) {
                            if (ch != KEY_UP) {
                                selectIndex(m_selectIndex-1);
                                ch = KEY_UP;
                            }
                            m_y = 0;
                        }
                        else if (m_y <= -4) {
                            if (ch != KEY_DOWN) {
                                selectIndex(m_selectIndex+1);
                                ch = KEY_DOWN;
                            }
                            m_y = 0;
                        }
                    }
                    break;
                case KEY_A:
                    if (m_selected != null) {
                        ch = m_selected.m_mesh.getUserID();
                        return ch;
                    }
                    ch = 0;
                    break;
                case KEY_UP:
                    selectIndex(m_selectIndex-1);
                    break;
                case KEY_DOWN:
                    selectIndex(m_selectIndex+1);
                    break;
                case KEY_TOUCH: {
                    Xquads q = pick(e.m_x, e.m_y);
                    if (q != null) {
                        select(q.m_mesh.getUserID());
                        ch = 3;
                    }
                    else
                        select(0);
                    break;
                }
                case KEY_UNTOUCH: {
                    Xquads q = pick(e.m_x, e.m_y);
                    e.m_x = 0;
                    if (q != null) {
                        ch = q.m_mesh.getUserID();
                        select(ch);
                        return ch;
                    }
                    break;
                }
            }
        }
        return ch;
    }

    /**
     * Each button's box is widened by TS on every side, so a touch at x=40 still hits a button
     * that starts at 46. Where widened boxes overlap, the button added earliest wins.
     */
    public Xquads pick(int x, int y) {
        int n = m_qn;
        for (int i = 0; i < n; i++) {
            Xquads q = m_q[i];
            int ts = TS;
            if (x >= q.m_x0-ts && x <= q.m_x1+ts &&
                y >= q.m_y0-ts && y <= q.m_y1+ts)
                return q;
        }
        return null;
    }

    /**
     * Selects by user ID. With no match, m_selected becomes null and every button is dimmed, which
     * is how input uses select(0). It also resets m_y.
     */
    public void select(int ch) {
        m_selected = null;
        int n = m_qn;
        for (int i = 0; i < n; i++) {
            Xquads q = m_q[i];
            Node p = q.m_mesh;
            if (p.getUserID() == ch) {
                m_selected = q;
                m_selectIndex = i;
                p.setAlphaFactor(1.0f);
            }
            else
                p.setAlphaFactor(DIM);
        }
        m_y = 0;
    }

    /**
     * Wraps out-of-range indexes: -1 selects the last button and m_qn selects the first.
     */
    public void selectIndex(int n) {
        int n1 = m_qn;
        if (n < 0)
            n = n1 - 1;
        else if (n >= n1)
            n = 0;
        for (int i = 0; i < n1; i++) {
            Xquads q = m_q[i];
            Node p = q.m_mesh;
            if (i == n) {
                p.setAlphaFactor(1.0f);
                m_selectIndex = i;
                m_selected = q;
            }
            else
                p.setAlphaFactor(DIM);
        }
    }

    public void set(Xquads q, String s) {
        Xsprites t = m_sprites;
        t.setCurrent(q);
        int tx = t.m_xywh[416];
        int ty = t.m_xywh[417];
        int bw = t.m_xywh[418];
        int bh = t.m_xywh[419];
        int w = t.stringWidth(s); 

        int x = q.m_x0;
        int y = q.m_y0;

        q.seek(0, x, y);
        // On screens of at least 176x220, the background is drawn in three pieces: the left half
        // of the source, a one-pixel column stretched to m_width-bw, and the right half.
        if (xScreenWidth >= 176 && xScreenHeight >= 220) {
            q.add(tx, ty, tx+(bw >> 1), ty+bh, bw >> 1, bh);
            q.add(tx+(bw>>1), ty, tx+(bw>>1)+1, ty+bh, m_width-bw, bh);
            q.add(tx+(bw>>1), ty, tx+(bw>>1)+(bw>>1), ty+bh, bw >> 1, bh);
        }

        int fh = m_sprites.getFontHeight();
        // Subtraction binds before the shift, so the label starts at (xScreenWidth-w)/2 and is
        // centered vertically within bh.
        q.seekXy(xScreenWidth-w>>1, y+((bh-fh)>>1));
        t.show(s);
        q.update(t.m_tscale);
    }

    public final void setAlpha(float alpha) {
        m_group.setAlphaFactor(alpha);
    }
    
    public void update() {
        m_sprites.update();
    }

    public Xmenu(Xsprites sprites, int num, String longest) {
        Xsprites t = sprites;
        m_sprites = t;
        m_width = t.stringWidth(longest) + 48;

        // Example: a height of 320 with three items gives a spacing of 80. With a 30-pixel button,
        // the first y is (320-(160+30))/2 = 65.
        m_spacey = xScreenHeight / (num+1);
        if (m_spacey > 150)
            m_spacey = 150;

        m_bh = sprites.getHeight(BUTTON);

        m_y = (xScreenHeight-((num-1)*m_spacey+m_bh)) >> 1;

        m_group = new Group();
        t.m_group.addChild(m_group);

        m_q = new Xquads[num];
    }
}
