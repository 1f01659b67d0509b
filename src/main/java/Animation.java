/**
 * One sprite sheet. The art is missing, so every sheet is a blank placeholder: each frame is a
 * plain filled box of one size and colour, anchored at its bottom centre. Frames are numbered
 * across the sheet, two a pose (pose p is frames 2p and 2p+1); odd frames are 2 px shorter so a
 * playing pose bobs, and a dark stripe marks the front edge so that mirroring shows.
 */
final class Animation {
    final int boxWidth;
    final int boxHeight;
    final int color;

    Animation(int w, int h, int rgb) {
        boxWidth = w;
        boxHeight = h;
        color = rgb;
    }
    /**
     * out = {left, top, right, bottom} of the frame drawn with its anchor at (x, y). The box
     * follows the frame alone; flag 1 mirrors it about x.
     */
    void computeBounds(int[] out, int frame, int pose, int x, int y, int flags) {
        int left = x-(boxWidth>>1);
        // Odd frames start 2 px lower, so a 40 px box anchored at y 200 spans 160 to 200 on frame
        // 0 and 162 to 200 on frame 1.
        out[1] = y-boxHeight+2*(frame&1);
        out[3] = y;
        if((flags & 1) != 0) {
            // This mirrors the right edge about x. An even width gives back the same box; width 11
            // at x 100 spans 95 to 106 and mirrored spans 94 to 105.
            out[0] = 2*x-(left+boxWidth);
            out[2] = 2*x-left;
        } else {
            out[0] = left;
            out[2] = left+boxWidth;
        }
    }
    void draw(PixelScanner c, int frame, int x, int y, int flags, int unusedA, int unusedB) {
        int[] b = new int[4];
        computeBounds(b, frame, 0, x, y, flags);
        c.setColor(color);
        c.g.fillRect(b[0], b[1], b[2]-b[0], b[3]-b[1]);
        c.setColor(0);
        // the front edge: right when facing right, left when mirrored
        c.g.fillRect((flags & 1) != 0 ? b[0] : b[2]-2, b[1], 2, b[3]-b[1]);
    }
}
