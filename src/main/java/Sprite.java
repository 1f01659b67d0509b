/**
 * An animation playing on one sheet: the pose's two frames in turn, about 100 ms each, for a
 * number of plays (-1 for ever).
 */
final class Sprite {
    Animation animation;
    /**
     * frame stays -1 until a sheet is set, and draw skips a sprite whose frame is negative.
     */
    int frame = -1;
    int pose;
    int flags;
    int order;
    int drawX;
    int drawY;
    private int plays = -1;
    private int elapsed;

    Sprite() {
    }
    Sprite(Animation a, int x, int y) {
        setAnimation(a);
        drawX = x;
        drawY = y;
    }
    void setPose(int p, int n) {
        plays = n;
        setPoseFrame(p, -1, true);
    }
    /**
     * Restarts only on a new pose or when told to; frame -1 is the pose's first frame.
     */
    void setPoseFrame(int p, int f, boolean restart) {
        // The same pose without restart keeps the frame and the time already run.
        if(p != pose || restart) {
            pose = p;
            frame = f == -1 ? 2*p : f;
            elapsed = 0;
        }
    }
    void changePose(int p) {
        setPose(p, plays);
    }
    boolean isFinished() {
        return plays == 0;
    }
    void advance(int ticks) {
        if(animation == null || plays == 0) {
            return;
        }
        // Each 100 ticks step one frame and the rest carries over: 250 ticks step twice and keep
        // 50.
        for(elapsed+=ticks; elapsed>=100 && plays != 0; elapsed-=100) {
            if(frame == 2*pose+1) {
                // a play ends on the pose's last frame, which stays shown once all have run
                if(plays>0 && --plays == 0) {
                    return;
                }
                frame = 2*pose;
            } else {
                frame = 2*pose+1;
            }
        }
    }
    void reset() {
        elapsed = 0;
        if(animation != null) {
            frame = 2*pose;
        }
    }
    void setAnimation(Animation a) {
        animation = a;
        reset();
    }
    int[] frameBox() {
        int[] box = new int[4];
        // The box is anchored at (0, 0), so it is relative to the drawing point.
        animation.computeBounds(box, frame, pose, 0, 0, flags);
        return box;
    }
    void draw() {
        if(frame >= 0) {
            animation.draw(GameWorld.canvas, frame, drawX, drawY, flags, 0, 0);
        }
    }
}
