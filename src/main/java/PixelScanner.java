/*
 * Sets up a 480 x 320 AWT canvas in a window and draws every frame into an off-screen buffer,
 * which paint then copies to the screen. The mouse and digit-key listeners write pointer and key
 * state straight into GameWorld's static fields. A Swing timer calls frame about every 40 ms on
 * the event thread. Each frame clamps the elapsed time, turns a release into a one-frame tap,
 * picks a touched object only after a pointer change, then ticks and renders all objects. main
 * must run GameWorld.init before the timer starts, because frame reads the hero.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

/**
 * The screen and the start: a 480 x 320 canvas in a window, its back buffer, the frame loop and
 * the mouse and digit-key input.
 */
final class PixelScanner extends Canvas {
    static final int width = 480;
    static final int height = 320;
    private final BufferedImage buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    final Graphics g = buffer.getGraphics();
    private static boolean pointerChanged;
    private static boolean released;

    PixelScanner() {
        setPreferredSize(new Dimension(width, height));
        MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                pointer(e.getX(), e.getY(), true);
            }
            public void mouseReleased(MouseEvent e) {
                pointer(e.getX(), e.getY(), false);
            }
            public void mouseDragged(MouseEvent e) {
                GameWorld.touchX = e.getX();
                GameWorld.touchY = e.getY();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                key(e.getKeyChar(), true);
            }
            public void keyReleased(KeyEvent e) {
                key(e.getKeyChar(), false);
            }
        });
    }
    void setColor(int rgb) {
        g.setColor(new Color(rgb));
    }
    /**
     * Overridden to paint at once, skipping the default clear to the background colour, so the
     * whole buffer copy replaces the screen without a blank flash.
     */
    public void update(Graphics screen) {
        paint(screen);
    }
    public void paint(Graphics screen) {
        screen.drawImage(buffer, 0, 0, null);
    }
    static void pointer(int x, int y, boolean down) {
        GameWorld.touchX = x;
        GameWorld.touchY = y;
        GameWorld.touchDown = down;
        pointerChanged = true;
        // OR-ed so that a release stays recorded until the next frame reads it, even if a new
        // press arrives within the same frame.
        released |= !down;
    }
    static void key(char c, boolean down) {
        // Only the keys '0' to '9' map into keys, indexed by the digit, so '3' sets keys[3]; other
        // characters are ignored.
        if(c >= '0' && c <= '9') {
            GameWorld.keys[c-'0'] = down;
        }
    }
    /**
     * One frame of ms milliseconds: picks once if the pointer went down or came up since the last
     * frame, updates, draws, lets the view follow the hero in scroll mode 1 and shows the buffer.
     */
    static void frame(int ms) {
        // Clamped so that a stall cannot advance animations, text ages and the fire cooldown by a
        // huge step; a 350 ms gap counts as 100.
        GameWorld.frameTicks = Math.min(ms, 100);
        GameWorld.fireDelay -= GameWorld.frameTicks;
        // tap is true for exactly one frame after a release, then released is cleared.
        GameWorld.tap = released;
        released = false;
        GameWorld.canvas.setColor(0x101820);
        GameWorld.canvas.g.fillRect(0, 0, width, height);
        if(pointerChanged) {
            pointerChanged = false;
            GameObject.pickTouchedType();
        }
        GameObject.tickAll();
        GameObject.renderAll();
        GameObject.renderSlot(5);
        if(GameWorld.scrollMode == 1) {
            // The view moves after the objects are drawn, so the new position only takes effect on
            // the next frame.
            GameWorld.focusCamera(GameWorld.hero.posX, GameWorld.hero.posY);
        }
        GameWorld.canvas.repaint();
    }
    public static void main(String[] args) {
        GameWorld.init();
        Frame window = new Frame("Game");
        window.add(GameWorld.canvas);
        window.pack();
        window.setResizable(false);
        window.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        window.setVisible(true);
        GameWorld.canvas.requestFocus();
        // A one-element array, because the lambda can only capture effectively final locals yet
        // must update the last time.
        long[] last = {System.currentTimeMillis()};
        // frames run on the event thread, so the input listeners never race them
        new javax.swing.Timer(40, e -> {
            long now = System.currentTimeMillis();
            // The measured gap is passed, not the nominal 40 ms, since timer ticks can arrive
            // late.
            frame((int)(now-last[0]));
            last[0] = now;
        }).start();
    }
}
