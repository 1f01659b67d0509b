/*
 * Test helpers that drive the game with pointer input and 40 ms frames, and read or change its
 * private state by reflection. Each input method changes the pointer and then runs one frame so
 * the game sees the change. Reflection failures become AssertionError, so a renamed field or
 * method fails the test.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Drives the game as its window does: PixelScanner's pointer and key input and its 40 ms frames.
 */
final class Play {
    static void frames(int n) {
        for(int i=0; i<n; i++) {
            // Each call advances one 40 ms step, so frames(25) covers a second of game time.
            PixelScanner.frame(40);
        }
    }
    static void press(int x, int y) {
        PixelScanner.pointer(x, y, true);
        frames(1);
    }
    /** A drag: the motion listener moves the pointer without a press or a release. */
    static void move(int x, int y) {
        GameWorld.touchX = x;
        GameWorld.touchY = y;
        frames(1);
    }
    static void release(int x, int y) {
        PixelScanner.pointer(x, y, false);
        frames(1);
    }
    static void tap(int x, int y) {
        // press and release each run a frame, so tap holds the pointer down for exactly one frame.
        press(x, y);
        release(x, y);
    }
    static int pixel(int x, int y) {
        // Masking drops the alpha byte, so colours compare as 0xRRGGBB.
        return ((BufferedImage)get(GameWorld.canvas, PixelScanner.class, "buffer")).getRGB(x, y) & 0xffffff;
    }
    /** The objects of a type in all slots. */
    static int count(int type) {
        int n = 0;
        // Passing null reads the static array; each slot heads a list linked through nextInSlot.
        for(GameObject head : (GameObject[])get(null, GameObject.class, "slotHeads")) {
            for(GameObject g = head; g != null; g = (GameObject)get(g, GameObject.class, "nextInSlot")) {
                if((int)get(g, GameObject.class, "typeId") == type) {
                    n++;
                }
            }
        }
        return n;
    }
    static int state(GameObject g, String name) {
        return (int)get(g, GameObject.class, name);
    }
    static Object get(Object o, Class<?> c, String name) {
        try {
            // getDeclaredField skips inherited fields, so c must be the declaring class.
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch(ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
    static void set(GameObject g, String name, int v) {
        try {
            Field f = GameObject.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(g, v);
        } catch(ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
    static void call(GameObject g, String name, Object... args) {
        for(Method m : GameObject.class.getDeclaredMethods()) {
            // Only name and parameter count are matched, so the first declared overload with that
            // count is invoked.
            if(m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    m.invoke(g, args);
                    return;
                } catch(ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // Reached only when no method matched both name and argument count.
        throw new AssertionError(name);
    }
}
