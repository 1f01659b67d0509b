import java.util.Arrays;
import java.util.Random;

/**
 * The world: frame time, input, view and fixed-point math; the level with its sheets, tables and
 * layout points; the HUD with resources, floating texts and the coin list; cues and the actions
 * that the game objects call.
 */
final class GameWorld {
    static final int width = PixelScanner.width;
    static final int areaWidth = PixelScanner.width;
    static final int areaHeight = PixelScanner.height;
    static final int zoom = 256;
    static final int quarterTurn = 64;
    static final int speedScale = 256;
    static final int guiTextFormat = 3;
    static final PixelScanner canvas = new PixelScanner();
    static int frameTicks;
    static int paused;
    static boolean inputLocked;
    static Random random = new Random();
    static int tier;
    // pointer and keys, set by PixelScanner's listeners; tap holds for the frame after a release
    static int touchX;
    static int touchY;
    static boolean touchDown;
    static boolean tap;
    static boolean[] keys = new boolean[10];
    static int fireDelay;
    private static int viewX;
    private static int viewY;
    static int scrollMode;
    static int curveX;
    static int curveY;
    // the level
    static Animation[] anims;
    static Animation[] bigAnims;
    static int animationOffset = 5;
    static int cursorPose = 2;
    static GameObject hero;
    static GameObject[] objects;
    private static Placement[][][] layout;
    static short[][][] attributeTable = {
        null, null, null,
        // 3: group types: 1 sheet, 2 frame (2 x pose), 3 order, 14 income, 15 percent of funds
        {{0, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 30, 25}},
        // 4: items: row 1 a linked item (1, 2 sheet and frame while the pointer is down, 15 corner,
        // 16, 17 sheet and frame otherwise); rows 6 and 9, cols 2, 3: HUD points for coins 0 and 2
        {null, {0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 7, 0}, null, null, null, null,
            {0, 0, 20, 12}, null, null, {0, 0, 100, 12}},
        // 5: traps: 14 payout, 15 script offset, 16 plays, 17-19 idle and 20-22 working
        // sheet, pose, order
        {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 0, 10, 1, 0, 0, 2, 1, 0}},
    };
    /**
     * Rows 43 to 57 take the 15 grid values set in init, so the table needs at least 58 rows.
     */
    static int[][] config = new int[58][1];
    // HUD, resources, cues
    static int hudX = 4;
    static int hudY = 4;
    static int hudState;
    static int[] resources = new int[6];
    private static String[] texts = new String[16];
    private static int[][] textMotion = new int[16][6];
    private static Placement coinList;
    static int cue;
    static int mode;
    static int lastFloor;
    static int lastPos;
    static int lastPlace;
    static int doorPlace;
    static int doorState;
    // the ship's launch
    static GameObject[] shipParts;
    static GameObject aimCursor;
    static int anchorX;
    static int shipLevel;
    static int aimOriginX;
    static int aimOriginY;
    static int aimAction;
    static boolean[][] layers = new boolean[6][2];
    static int[] linked = new int[4];

    /**
     * Builds the level: sheets, scripts, HUD, the hero, two characters, the switch, the door,
     * the item, the ship and the chest grid.
     */
    static void init() {
        GameObject.clearAll();
        tier = 1;
        // init runs again before each test, so every static the level uses is put back here;
        // layers, linked and paused are not.
        viewX = viewY = fireDelay = mode = 0;
        cue = anchorX = -1;
        touchDown = tap = false;
        Arrays.fill(keys, false);
        // These are fresh arrays rather than cleared ones, so a reference kept from an earlier run
        // stops seeing changes.
        resources = new int[6];
        texts = new String[16];
        coinList = new Placement();
        coinList.sprites = new Placement[0];
        shipParts = null;
        aimCursor = null;
        int[] grid = {3, 6, 2, 4, 2, 4, 50, 30, 50, 30, 50, 30, 4, 30, 50};
        for(int k=0; k<grid.length; k++) {
            config[43+k][0] = grid[k];
        }
        anims = new Animation[] {
            new Animation(10, 10, 0xb0b0b0),  // 0 markers: switch shadow, cursor
            new Animation(28, 16, 0x8b5a2b),  // 1 switch, idle
            new Animation(28, 16, 0xff8c00),  // 2 switch, working
            new Animation(56, 20, 0x9040c0),  // 3 group
            new Animation(12, 12, 0xffd700),  // 4 coins, drop effect
            new Animation(24, 40, 0x3cb371),  // 5 character body
            new Animation(24, 40, 0x4682b4),  // 6 hero body
            new Animation(10, 10, 0xffff60),  // 7 linked item
        };
        bigAnims = new Animation[16];
        bigAnims[0] = new Animation(30, 44, 0xa0522d);   // door
        bigAnims[4] = new Animation(16, 16, 0xe04040);   // item, chest
        bigAnims[15] = new Animation(40, 20, 0xd0d0f0);  // ship, big chest
        // One floor, two positions, seven point kinds. Position 1 sets only kind 0, and
        // refreshPlacements reads kind 0 of every position, so each position needs one.
        layout = new Placement[1][2][7];
        layout[0][0][0] = point(80, 200);
        layout[0][0][4] = point(120, 296);
        layout[0][0][5] = point(40, 300);
        layout[0][0][6] = point(200, 300);
        layout[0][1][0] = point(160, 200);
        GameObject.loadScripts(0);
        GameObject.loadCommands();
        GameObject.createHud();
        hero = GameObject.createPlayer(3, 0);
        hero.attributes[1] = 1;
        hero.reset();
        objects = new GameObject[2];
        for(int pos=0; pos<2; pos++) {
            objects[pos] = GameObject.createPlayer(3, 0);
            objects[pos].setGridCell(0, pos);
            objects[pos].reset();
            // values[2] is the index into objects that refreshPlacements uses; values[4] is the
            // funds a tap pays, 120 at position 0 and 80 at position 1.
            Placement spot = findPlacement(0, pos, 0).sprites[0];
            spot.values[2] = pos;
            spot.values[4] = 120-40*pos;
        }
        // This needs objects filled: it moves each character onto its spot, (80, 200) and (160,
        // 200).
        refreshPlacements();
        objects[0].setLinkedId(1);
        GameObject.createSwitch(0, 0, 0, 0, 0);
        GameObject.createDoor(420, 250, 3, 0, 1, 0);
        GameObject.createItem(300, 90, 240, 540, 90);
        shipLevel = 1;
        GameObject.createPlayerShip(330, 250);
        GameObject.populateGrid(0, 0);
        setScrollMode(1);
    }
    private static Placement point(int x, int y) {
        Placement p = new Placement();
        p.values = new int[] {x, y};
        p.sprites = new Placement[] {new Placement()};
        p.sprites[0].values = new int[10];
        return p;
    }
    static byte[] readScripts(int k) {
        try(java.io.InputStream in = GameWorld.class.getResourceAsStream("/scripts"+k+".bin")) {
            return in.readAllBytes();
        } catch(java.io.IOException e) {
            throw new IllegalStateException("script file "+k+" unreadable", e);
        }
    }
    static short findAttribute(int t, int row, int col) {
        return attributeTable[t][row][col];
    }
    static int tier() {
        return tier;
    }
    static int randomRange(int lo, int hi) {
        // hi is exclusive and must exceed lo, or nextInt throws IllegalArgumentException;
        // randomRange(2, 5) gives 2, 3 or 4.
        return lo+random.nextInt(hi-lo);
    }
    // input
    static int pointerX() {
        return touchX;
    }
    static int pointerY() {
        return touchY;
    }
    static int touchState() {
        return touchDown ? 1 : 0;
    }
    static boolean held() {
        return touchDown;
    }
    static boolean tapped() {
        return tap;
    }
    static boolean canFire() {
        return fireDelay <= 0;
    }
    static boolean isHeld(int k) {
        return keys[k];
    }
    // view
    static int viewX() {
        return viewX;
    }
    static int viewY() {
        return viewY;
    }
    static void focusCamera(int x, int y) {
        // This centres the view on the point but clamps only at 0, so a hero at (240, 140) gives
        // view (0, 0). There is no upper bound.
        viewX = Math.max(0, x-(areaWidth>>1));
        viewY = Math.max(0, y-(areaHeight>>1));
    }
    static void setScrollMode(int m) {
        scrollMode = m;
    }
    static int worldToScreenX(int x) {
        return x-viewX;
    }
    static int worldToScreenY(int y) {
        return y-viewY;
    }
    static boolean inView(int x, int y) {
        // The range is half-open: x equal to viewX + areaWidth is out of view.
        return x >= viewX && x < viewX+areaWidth && y >= viewY && y < viewY+areaHeight;
    }
    static boolean inside(int ax0, int ay0, int ax1, int ay1, int bx0, int by0, int bx1, int by1) {
        // The tests are strict, so boxes that only share an edge do not overlap.
        return bx0 < ax1 && bx1 > ax0 && by0 < ay1 && by1 > ay0;
    }
    // fixed point: 8.8 values, angles in 256ths of a turn
    static int lerp(int v) {
        // The shift drops the fraction and rounds down: 0x180 (1.5) gives 1, and -0x180 gives -2.
        return v>>8;
    }
    static int fixedMul(int a, int b) {
        // The product is taken in int, so it overflows once |a*b| passes 2^31. Example: 384 * 512
        // >> 8 = 768, that is 1.5 * 2 = 3.
        return (a*b)>>8;
    }
    static int fixedDiv(int a, int b) {
        // a<<8 overflows for |a| at or above 2^23, and b of 0 throws ArithmeticException. Example:
        // (768<<8)/512 = 384.
        return (a<<8)/b;
    }
    static int angleOf(int dx, int dy) {
        // Radians times 128/pi gives 256ths of a turn. The mask folds negatives into 0..255, so
        // (1, 0) gives 0, (0, 1) gives 64 and (0, -1) gives 192.
        return (int)Math.round(Math.atan2(dy, dx)*128/Math.PI) & 255;
    }
    static int cosOf(int a) {
        // The result is scaled by 256: cosOf(0) = 256, cosOf(64) = 0, cosOf(128) = -256.
        return (int)Math.round(Math.cos(a*Math.PI/128)*256);
    }
    static int squareRoot(int d) {
        // This truncates: squareRoot(10) = 3.
        return (int)Math.sqrt(d);
    }
    /**
     * The point at t / speedScale on the quadratic curve from (x0, y0) through the control point
     * (cx, cy) to (x1, y1), into curveX and curveY.
     */
    static void moveOnCurve(int x0, int y0, int cx, int cy, int x1, int y1, int t) {
        int s = speedScale-t;
        // t runs from 0 (the start) to speedScale (the end); at t = 128 this is (x0 + 2*cx + x1) /
        // 4. The weights sum to 65536, so coordinates past 32767 overflow.
        curveX = (s*s*x0+2*s*t*cx+t*t*x1)/(speedScale*speedScale);
        curveY = (s*s*y0+2*s*t*cy+t*t*y1)/(speedScale*speedScale);
    }
    // layout points: k 0 a character's spot, 4 the switch, 5 and 6 the trap
    static Placement findPlacement(int floor, int pos, int k) {
        return layout[floor][pos][k];
    }
    static int[] placementPos(int floor, int pos, int k) {
        Placement p = layout[floor][pos][k];
        // This returns a new array, so changing it does not move the point.
        return new int[] {p.values[0], p.values[1]};
    }
    static void refreshPlacements() {
        for(Placement[][] floor : layout) {
            for(Placement[] pos : floor) {
                // An object whose attribute 43 is nonzero keeps its position; the others are put
                // back on their spot.
                GameObject g = objects[pos[0].sprites[0].values[2]];
                if(g.attributes[43] == 0) {
                    g.posX = pos[0].values[0];
                    g.posY = pos[0].values[1];
                }
            }
        }
    }
    static void rewardPlacement(int floor, int pos, int type, int amount) {
        // type is not read; amount goes into the funds that the next tap pays out.
        findPlacement(floor, pos, 0).sprites[0].values[4] += amount;
    }
    static void resetAttributes(int[] a, int v) {
        Arrays.fill(a, v);
    }
    // HUD
    static void drawLine(PixelScanner c, int x, int y, int dx, int dy) {
        c.g.drawLine(x, y, x+dx, y+dy);
    }
    static void setHudState(int s) {
        hudState = s;
    }
    static void hudFrame(int f, int x, int y) {
        canvas.setColor(0x303048);
        canvas.g.fillRect(x, y, 220, 34);
    }
    /**
     * Ages the floating texts by the frame's ticks and drops the expired ones.
     */
    static void flushHud(int f) {
        for(int i=0; i<texts.length; i++) {
            // The short circuit ages only live slots; field 5 holds the ticks elapsed and field 0
            // the lifetime.
            if(texts[i] != null && (textMotion[i][5]+=frameTicks) >= textMotion[i][0]) {
                texts[i] = null;
            }
        }
    }
    static void drawHud(PixelScanner c, int f) {
        int unpaid = 0;
        for(Placement entry : coinList.sprites) {
            // Entries in state 13 are paid and left out of the count.
            if(entry.values[1] != 13) {
                unpaid++;
            }
        }
        c.setColor(0xffffff);
        c.g.drawString("0: "+formatValue(resources[0])+"  1: "+resources[1]+"  2: "+formatValue(resources[2]), hudX+4, hudY+14);
        c.g.drawString("3: "+resources[3]+"  4: "+resources[4]+"  5: "+resources[5]+"  coins: "+unpaid, hudX+4, hudY+28);
        for(int i=0; i<texts.length; i++) {
            if(texts[i] != null) {
                int[] m = textMotion[i];
                // The text moves linearly: lifetime 500, dy -40 and 250 elapsed put it 20 px above
                // its start.
                c.g.drawString(texts[i], m[1]+m[3]*m[5]/m[0], m[2]+m[4]*m[5]/m[0]);
            }
        }
    }
    static void addResource(int kind, int n) {
        resources[kind] += n;
    }
    static int encodeValue(int a, int b) {
        // b has to fit in 8 bits or it spills into a: encodeValue(3, 5) = 773.
        return (a<<8)|b;
    }
    /**
     * A text at screen (x, y) that moves by (dx, dy) over its ticks, then goes.
     */
    static void addText(String text, int ticks, int x, int y, int dx, int dy) {
        // When all 16 slots are taken, the text is dropped.
        for(int i=0; i<texts.length; i++) {
            if(texts[i] == null) {
                texts[i] = text;
                textMotion[i] = new int[] {ticks, x, y, dx, dy, 0};
                return;
            }
        }
    }
    /**
     * The digits of n in groups of format, with sep between the groups.
     */
    static String formatNumber(int n, int format, String sep) {
        String digits = Integer.toString(Math.abs(n)), grouped = "";
        // format must be at least 1, or digits never gets shorter. Example: 1234567 with 3 and ","
        // gives "1,234,567".
        for(; digits.length() > format; digits = digits.substring(0, digits.length()-format)) {
            grouped = sep+digits.substring(digits.length()-format)+grouped;
        }
        return (n<0 ? "-" : "")+digits+grouped;
    }
    static String formatValue(int n) {
        // A no-break space keeps a drawn value from being split between its groups.
        return formatNumber(n, guiTextFormat, "\u00a0");
    }
    /**
     * Adds an entry for a coin to the HUD's coin list: values {id, state, kind, amount}.
     */
    static Placement createCoinEntry(int kind, int amount, int x, int y, int price, int floor, int pos, int type, int delay, int step) {
        Placement entry = new Placement();
        // The id is the list length before adding, so ids run 0, 1, 2 and match the index the
        // entry is stored at.
        entry.values = new int[] {coinList.sprites.length, 0, kind, amount};
        coinList.sprites = Arrays.copyOf(coinList.sprites, coinList.sprites.length+1);
        coinList.sprites[entry.values[0]] = entry;
        return entry;
    }
    static Placement coinList() {
        return coinList;
    }
    // cues: no sound device here, so the current cue is only recorded
    static void triggerEvent(int id, boolean loop) {
        cue = id;
    }
    static boolean cuePlaying(int id) {
        return cue == id;
    }
    static void stopCue() {
        cue = -1;
    }
    // actions
    /**
     * The character at the placement makes a coin of its funds just above its spot, and the tap
     * cooldown starts.
     */
    static void shootFrom(int variant, int floor, int pos, int n) {
        int[] spot = placementPos(floor, pos, 0);
        // The coin is worth the placement's funds and heads to 60 px above the spot.
        GameObject.createShot(spot[0], spot[1], findPlacement(floor, pos, 0).sprites[0].values[4], spot[0], spot[1]-60, true);
        // The cooldown is 500 ms. Frames take at most 100 ms off, so another tap waits at least
        // five frames.
        fireDelay = 500;
    }
    /**
     * Records the door's state; an opened door brings a group to the placement (lastFloor,
     * lastPos) while it is free.
     */
    static void setDoor(int place, int state) {
        doorPlace = place;
        doorState = state;
        Placement spot = findPlacement(lastFloor, lastPos, 0).sprites[0];
        // values[5] of 0 means the placement is free; only an opening (state 1) brings a group.
        if(state == 1 && spot.values[5] == 0) {
            GameObject.spawnGroup(spot.values[2], state, place, 0, lastFloor, lastPos);
        }
    }
    static void registerDrop(GameObject item) {
        resources[1]++;
    }
    /**
     * The ship is placed on the hero: its parts are the ship and four hidden aim markers.
     */
    static void registerPlace(GameObject ship) {
        shipParts = new GameObject[6];
        shipParts[0] = ship;
        for(int i=1; i<5; i++) {
            // The markers start hidden at the ship and show only while aiming.
            shipParts[i] = GameObject.createEffect(ship.posX, ship.posY, 10, 0, 0, true, 4, 0, 0, false, -1, -1, false, false, -1);
            shipParts[i].setHidden(true);
        }
    }
    static void setAimOrigin(int x, int y) {
        aimOriginX = x;
        aimOriginY = y;
    }
    static void setAction(int a) {
        aimAction = a;
    }
    static void updateAim() {
        if(aimAction == 2) {
            for(int i=1; i<5; i++) {
                shipParts[i].setHidden(true);
            }
        }
    }
    /**
     * The last shot has landed: the ship's chests go to resources 3 and 4, the ship and its
     * parts go and the view follows the hero again.
     */
    static void endSequence() {
        // The ship's chest counts are read before it and its parts are unlinked.
        addResource(3, shipParts[0].attributes[0]);
        addResource(4, shipParts[0].attributes[1]);
        aimCursor.unlink();
        for(GameObject part : shipParts) {
            part.unlink();
        }
        shipParts = null;
        setScrollMode(1);
    }
    static void toggleLayer(int slot, int sub, boolean on) {
        layers[slot][sub] = on;
    }
    static void linkChange(int code, int a, int b, int c) {
        linked = new int[] {code, a, b, c};
    }
}
