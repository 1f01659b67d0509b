/**
 * Keeps every live game entity in six doubly linked layer lists, each sorted by ascending
 * priority, and drives them each frame. tickAll walks layers 0 to 5 and runs per-typeId behaviour:
 * type 1 characters step a keyframe script engine and a ring queue of command sequences, while the
 * other types are effects, HUD, dragged items, coins, doors, switches, groups, a launched ship and
 * chests. renderAll draws layers 0 to 4 head to tail. pickTouchedType scans from layer 5 down,
 * tail to head, for the first object that claims the pointer. The static factories build objects
 * through allocate and leave each in lastCreated. loadScripts then loadCommands must fill the
 * script tables before createPlayer, which sizes its track rows from scriptHeaders.
 */
final class GameObject {
    /**
     * Bottom edge of the PixelScanner area; the HUD type 3 draws its second line at this y.
     */
    private static int screenBottom;
    /**
     * Centre of the PixelScanner area; createPlayer puts every new character here before any
     * script moves it.
     */
    private static int startX;
    private static int startY;
    /**
     * First object of each of the six layers, the lowest priority one, where tickAll, renderSlot
     * and the finders start walking.
     */
    private static GameObject[] slotHeads;
    /**
     * Last, highest priority object of each layer; pickTouchedType starts here so the topmost
     * drawn object is tested first.
     */
    private static GameObject[] slotTails;
    /**
     * Per-layer bits: 1 stops ticking, 2 stops touch picking, 4 stops drawing. lockSlot sets all
     * three and unlockSlot clears them.
     */
    private static int[] slotFlags;
    /**
     * Sprites of a type 1 character; createPlayer allocates exactly one, and every script command
     * addresses sprites[0].
     */
    private Sprite[] sprites;
    /**
     * Script currently played by stepScript; -1 means none, so stepScript returns at once and
     * renderSlot skips the body.
     */
    private int scriptIndex;
    /**
     * Row 0 holds [frame counter, script index]. Each later row is one track: [0],[1] per-frame
     * x/y step in 1/256 px, [2] the track's first table value, [3] current block or -1 when the
     * track has none, [4],[5] accumulated x/y in 1/256 px, [6] bit 1 blocks pose commands, [7],[8]
     * the draw offset added to screen position.
     */
    private int[][] scriptTracks;
    /**
     * Maps a track id (0 to 16) to an index in sprites, or -1 when unset; setScriptIndex clears it
     * and command 105 assigns slot 0.
     */
    private int[] spriteSlots;
    /**
     * Number of sprites reset when a script starts, clamped to 0 or 1.
     */
    private int spriteCount;
    /**
     * How many stepScript calls advanceTicks makes this tick, derived from moveRemainder in whole
     * 40-tick units.
     */
    private int repeatCount = 1;
    /**
     * Frame ticks not yet turned into script steps. With 95 stored, tickAll takes two 40-tick
     * units, runs 2 steps and keeps 15, then adds this frame's ticks for the next tick.
     */
    private int moveRemainder = 0;
    /**
     * Script that follows the current one when it ends, set by command 106 together with
     * fallbackState.
     */
    private int pendingState;
    /**
     * Script that setScriptIndex plays instead while a 106 chain is active and some other script
     * is requested.
     */
    private int fallbackState;
    /**
     * Script that set up the 106 chain; while it is stored, a non-forced request for the same
     * index does not restart it.
     */
    private int lastScript = -1;
    /**
     * Script requested during a chain; it is started when the fallback ends in stateMode 2.
     */
    private int queuedState;
    /**
     * Chain state: -1 none, 0 set by command 106, 1 pendingState playing, 2 fallback playing with
     * queuedState held back, 3 queued request released. States -1 and 3 are cleared by the next
     * setScriptIndex.
     */
    private int stateMode = -1;
    /**
     * Index 1 holds the idle script that reset, resetQueue and resetScript return to.
     */
    private int[] baseStates = new int[2];
    /**
     * Set by createPlayer; passed to shootFrom when the character is tapped, and a hero variant of
     * 11 lowers the ship by 2 px while riding.
     */
    private int variant;
    /**
     * Chase window in behaviour mode 3: the character stops when within attackReach-10 px of its
     * target. A reach of 10 needs an exact x match.
     */
    private int attackReach;
    /**
     * Hold window in mode 4: the character keeps attacking while within attackLimit-10 px, so 200
     * allows a 190 px gap before chasing again.
     */
    private int attackLimit;
    /**
     * Removed together with secondaryChild by removeWithChildren; when this is set, secondaryChild
     * must be set too.
     */
    GameObject primaryChild;
    GameObject secondaryChild;
    /**
     * Ticks left before the next random idle script in behaviour mode 0; counts down by frameTicks
     * and is then re-drawn at random.
     */
    private int spawnTimer = 5000;
    /**
     * Scripts picked at random for idle characters with attributes[41] 0, and by spawnGroup for
     * the parent object.
     */
    private static int[] spawnScriptsA;
    /**
     * Base states picked at random with spawnScriptsA when attributes[41] is 0.
     */
    private static int[] spawnStatesA;
    /**
     * Scripts picked at random for idle characters with attributes[41] 1, whose base state becomes
     * 9.
     */
    private static int[] spawnScriptsB;
    /**
     * Index into the command sequence at the queue head; -1 means no sequence is running.
     */
    private int scriptPc;
    /**
     * Ring buffer of 10 command sequences: head is the one running, tail the next free slot, and
     * head equal to tail means empty.
     */
    private int queueHead;
    private int queueTail;
    /**
     * The three queued arrays are parallel: commands, the object that sent them (read by commands
     * 0, 14 and 15) and their priority, -1 once a slot is freed.
     */
    private int[][] queuedCommands;
    private int[] queuedPriorities;
    private GameObject[] queuedSenders;
    /**
     * Object chased in behaviour modes 3 and 4; set from the ship on launch and cleared by
     * resetQueue.
     */
    private GameObject target;
    /**
     * Script played when idle or after an error or a finished walk; kept equal to baseStates[1] by
     * setBaseState.
     */
    private int defaultState;
    /**
     * Event bits the current command waits for: 8 lets the next command run in the same tick, 4
     * waits for arrival, 2 for script end.
     */
    private int pendingFlags;
    /**
     * Event bits raised since the last command: 2 script end, 4 arrival, 8 queue start, 0x10
     * lifeTicks expired; cleared after each command runs.
     */
    private int eventFlags;
    /**
     * Counts down once per tick while non-negative; the tick it reaches 0 raises event bit 0x10.
     */
    private int lifeTicks;
    /**
     * Priority of the sequence being run; with flags bit 0x80 set, queueCommand drops commands
     * with a lower priority than this.
     */
    private int queueStamp;
    private boolean active = false;
    /**
     * Command sequences read by the tickAll interpreter. Row 0 is queued on the hero when an item
     * is dropped on it: each 3,8,0 triple runs script 8 with attributes[35] of 1, each 14 advances
     * the sender's pose, and the final 15 removes the sender.
     */
    private static int[][] sequenceIds;
    /**
     * Three shorts per script: track count, last frame number, and index of its first track in
     * trackTable.
     */
    private static short[] scriptHeaders;
    /**
     * Three shorts per track: a value copied into track state [2], block count, and index of its
     * first block in blockTable.
     */
    private static short[] trackTable;
    /**
     * Three shorts per block: the frame it fires on, its command count, and index of its first
     * command in commandTable.
     */
    private static short[] blockTable;
    /**
     * Five shorts per command: opcode, then up to four operands as written by loadCommands.
     */
    private static short[] commandTable;
    /**
     * Table sizes counted by loadScripts; -1 until then.
     */
    private static int scriptCount;
    private static int trackCount;
    private static int blockCount;
    private static int commandCount;
    /**
     * Raw script data, read by both loading passes and released at the end of loadCommands.
     */
    private static byte[] scriptBytes;
    /**
     * Object built by the most recent factory call; the void factories leave their result only
     * here.
     */
    public static GameObject lastCreated;
    /**
     * Layer list links; slotIndex is the layer the object is linked into, or -1 when it is in
     * none.
     */
    private GameObject nextInSlot;
    private GameObject prevInSlot;
    private int slotIndex = -1;
    /**
     * Coin state: [0] kind, [1] amount, [2],[3] flight start, [4],[5] curve middle point, [6],[7]
     * flight end, [8] delay or flight timer, [9] phase, [11] to [14] price, floor, pos and type,
     * [15] step, [16] coin list entry id.
     */
    int[] extraValues = new int[17];
    /**
     * Chooses the behaviour in tickAll, renderSlot and pickTouchedType; an object whose type is -1
     * is unlinked on its next tick.
     */
    private int typeId;
    /**
     * World position; screenX and screenY are this minus the view origin, refreshed by
     * updateScreenPos.
     */
    int posX;
    int posY;
    /**
     * Sort key for the layer list; lower values sit nearer the head, are ticked and drawn earlier,
     * and picked later.
     */
    private int priority;
    /**
     * Grab offset from pointer to object while dragging, so the object does not jump to the
     * pointer; effects add it to their screen position.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Type 1 copies screenX here after each walk step; type 6 uses it as the screen x where its
     * flight ends.
     */
    private int targetX;
    /**
     * Type 12 flight velocity in x and y, scaled by frame ticks each tick; type 6 reuses them as
     * flight start x and flight y.
     */
    private int velocityX;
    private int velocityY;
    /**
     * Per-type scratch: type 1 walk destination x, type 2 elapsed ticks, type 6 and 12 elapsed
     * flight or landing time, and for effects set to 1 when they own a sprite.
     */
    private int timer;
    private int screenX;
    private int screenY;
    private int sortKey;
    /**
     * Bits: 0x20000 hidden from drawing, 0x100000 freezes the display animation, 0x200000 ignores
     * touches, 0x40000 being dragged, 0x100 refuses commands, 0x80 ties new commands to
     * queueStamp. The ship also uses 1 in hand, 8 riding, 4 aiming, 2 flying, 0x10 landed and 0x20
     * landing armed.
     */
    int flags;
    /**
     * Per-type data array sized by each factory; type 1 uses 44 entries, where [35] is facing (1
     * or -1) and [37] the behaviour mode.
     */
    int[] attributes;
    /**
     * Last screen-space box [left, top, right, bottom] filled by computeViewBounds for hit tests.
     */
    private int[] bounds = new int[4];
    /**
     * Single sprite drawn for every type except type 1, which draws from sprites.
     */
    Sprite display;
    
    /**
     * Second sprite of a switch, drawn 20 px above it at half animation speed.
     */
    private Sprite shadowDisplay;
    
    /**
     * Freezes a whole layer: it is no longer ticked, touched or drawn until unlockSlot.
     */
    static void lockSlot(int i) {
        slotFlags[i] |= 2;
        slotFlags[i] |= 4;
        slotFlags[i] |= 1;
    }
    static void unlockSlot(int i) {
        slotFlags[i] &= ~2;
        slotFlags[i] &= ~4;
        slotFlags[i] &= ~1;
    }
    /**
     * One frame of game logic over layers 0 to 5, skipping layers with bit 1 set in slotFlags.
     */
    static void tickAll() {
        for(int layer=0; layer<6; layer++) {
            if((slotFlags[layer] & 1) == 0) {
                GameObject 
                current = slotHeads[layer],
                next;
                while(current != null) {
                    // Read before handling, because the object may unlink itself (which clears
                    // nextInSlot) or move to another layer during its own update.
                    next = current.nextInSlot;
                    GameObject self = current;
                    // The display animation runs here for every type unless bit 0x100000 freezes
                    // it.
                    if(self.display!=null && (self.flags & 0x100000)==0)
                        self.display.advance(GameWorld.frameTicks);
                    switch(self.typeId) {
                        case -1: {
                            self.unlink();
                            break;
                        }
                        case 1: {
                            // Characters off screen are frozen while touchState is 1.
                            if(!GameWorld.inView(self.posX, self.posY) && GameWorld.touchState() == 1) {
                                break;
                            }
                            // Converts stored ticks into whole 40-tick script steps; see
                            // moveRemainder for a worked example.
                            self.repeatCount=0;
                            while(self.moveRemainder-40>=0) {
                                self.moveRemainder-=40;
                                self.repeatCount++;
                            }
                            self.moveRemainder+=GameWorld.frameTicks;
                            // Runs repeatCount script steps; any exception inside falls back to
                            // the default script.
                            self.advanceTicks();
                            if(self.lifeTicks>=0) self.lifeTicks--;
                            if(self.lifeTicks == 0) self.eventFlags |= 0x10;
                            // The command interpreter runs only while a sequence is queued and at
                            // least one awaited event bit has been raised.
                            if(self.scriptPc>-1 && (self.pendingFlags & self.eventFlags) != 0) {
                                int[] commands = self.queuedCommands[self.queueHead];
                                self.queueStamp = self.queuedPriorities[self.queueHead];
                                while(true) {
                                    // Past the last command: free the head slot, remember its
                                    // priority, advance head with wrap at 10, then stop or start
                                    // the next sequence at pc 0.
                                    if(self.scriptPc >= commands.length) {
                                        self.queuedCommands[self.queueHead] = null;
                                        self.queuedSenders[self.queueHead] = null;
                                        self.queueStamp = self.queuedPriorities[self.queueHead];
                                        self.queuedPriorities[self.queueHead] = -1;
                                        if(++self.queueHead == 10) self.queueHead=0;
                                        if(self.queueHead == self.queueTail) {
                                            self.scriptPc=-1;
                                        } else {
                                            self.startQueue();
                                        }
                                        break;
                                    }
                                    GameObject sender = self.queuedSenders[self.queueHead];
                                    // Default that lets the loop run the next command in this same
                                    // tick; commands that must wait overwrite it.
                                    self.pendingFlags=8;
                                    switch(commands[self.scriptPc]) {
                                        // Move relative to the sender: operand -1 goes to the
                                        // sender's x, operand 0 uses the sender's bounds, any
                                        // other operand is an x offset from the sender.
                                        case 0:
                                        switch(commands[++self.scriptPc]) {
                                            case -1:
                                            self.moveTo(sender.posX);
                                            break;
                                            case 0: {
                                                int l;
                                                int[] bd = new int[4];
                                                // Bounds come back in screen space; adding the view
                                                // origin turns them into world space before
                                                // comparing with posX.
                                                sender.computeViewBounds(bd);
                                                bd[0]+=GameWorld.viewX();
                                                bd[1]+=GameWorld.viewY();
                                                bd[2]+=GameWorld.viewX();
                                                bd[3]+=GameWorld.viewY();
                                                // The offset is the distance from this object to the
                                                // sender's near edge, left edge when this object is
                                                // left of the sender, else right edge, and it is
                                                // added to the sender's x.
                                                if(self.posX<sender.posX) {
                                                    l = bd[0]-self.posX;
                                                } else {
                                                    l = bd[2]-self.posX;
                                                }
                                                self.moveTo(sender.posX+l);
                                                break;
                                            }
                                            default: {
                                                self.moveTo(sender.posX+commands[self.scriptPc]);
                                                break;
                                            }
                                        }
                                        // Waits for event bit 4 before the next command.
                                        self.pendingFlags=4;
                                        break;
                                        // Runs script j with facing operand 0 giving
                                        // attributes[35] 1 and any other value -1, then waits for
                                        // the script end bit 2.
                                        case 3: {
                                            int j = commands[++self.scriptPc];
                                            if(commands[++self.scriptPc] == 0) {
                                                self.setFacing(false);
                                            } else {
                                                self.setFacing(true);
                                            }
                                            self.setScriptIndex(j, false);
                                            self.pendingFlags=2;
                                            break;
                                        }
                                        // Walks to the world x under the pointer and waits for
                                        // arrival.
                                        case 11:
                                        self.moveTo(GameWorld.pointerX()+GameWorld.viewX());
                                        self.pendingFlags=4;
                                        break;
                                        case 12:
                                        self.moveTo(commands[++self.scriptPc]);
                                        self.pendingFlags=4;
                                        break;
                                        // Commands 14 and 15 act on the sender and keep
                                        // pendingFlags at 8, so the following command runs in the
                                        // same tick.
                                        case 14:
                                        sender.display.changePose(sender.display.pose+1);
                                        break;
                                        case 15:
                                        sender.unlink();
                                        break;
                                    }
                                    // Each command clears the events it consumed; the loop ends as
                                    // soon as a command chose to wait.
                                    self.scriptPc++;
                                    self.eventFlags=0;
                                    if((self.pendingFlags & 8) == 0)
                                        break;
                                }
                            }
                            // attributes[37] selects the behaviour: 0 idle with random scripts, 1
                            // walk to timer, 2 fixed-speed walk to timer, 3 chase target, 4 attack
                            // target.
                            switch(self.attributes[37]) {
                                case 0: {
                                    self.spawnTimer-=GameWorld.frameTicks;
                                    if(self.spawnTimer<0) {
                                        // The next wait is drawn from tier*5000 to four times
                                        // that, so tier 2 gives about 10000 to 40000 ticks.
                                        int w = GameWorld.tier()*5000;
                                        self.spawnTimer=GameWorld.randomRange(w, 4*w);
                                        // attributes[41] of -1, set by changeAppearance, matches
                                        // neither case and keeps the base state unchanged.
                                        switch(self.attributes[41]) {
                                            case 0: {
                                                int i = GameWorld.randomRange(0, spawnStatesA.length);
                                                self.setBaseState(spawnStatesA[i]);
                                                self.queueRun(spawnScriptsA[GameWorld.randomRange(0, spawnScriptsA.length)], 1);
                                                break;
                                            }
                                            case 1: {
                                                self.setBaseState(9);
                                                self.queueRun(spawnScriptsB[GameWorld.randomRange(0, spawnScriptsB.length)], 1);
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    // The walk advances only while the walking script started by a
                                    // 106 chain is playing (stateMode 1).
                                    if(self.stateMode == 1) {
                                        // Arrival counts once x has reached or passed timer in the
                                        // facing direction.
                                        if(
                                            (self.attributes[35] == 1 && self.posX >= self.timer) ||
                                            (self.attributes[35] == -1 && self.posX <= self.timer)
                                        ) {
                                            self.setScriptIndex(self.defaultState, false);
                                            break;
                                        }
                                        // Step is 9*frameTicks>>5 px, capped at the remaining gap
                                        // so it never passes the target; 64 ticks give 18 px.
                                        self.posX+=Math.min(9*GameWorld.frameTicks>>5, Math.abs(self.timer-self.posX))*self.attributes[35];
                                        self.updateScreenPos();
                                        self.targetX=self.screenX;
                                    }
                                    break;
                                }
                                case 2: {
                                    // On arrival the character becomes idle, faces attributes[35]
                                    // 1, plays its default script and raises arrival bit 4.
                                    if((self.attributes[35] == 1 && self.posX >= self.timer) || (self.attributes[35] == -1 && self.posX <= self.timer)) {
                                        self.attributes[37]=0;
                                        self.setFacing(false);
                                        self.setScriptIndex(self.defaultState, false);
                                        self.eventFlags|=4;
                                        break;
                                    }
                                    // Step is 3*frameTicks>>5 px in the facing direction, 6 px at
                                    // 64 ticks; it may pass timer, which the >= and <= test still
                                    // counts as arrival.
                                    self.posX+=3*self.attributes[35]*GameWorld.frameTicks>>5;
                                    self.updateScreenPos();
                                    self.targetX=self.screenX;
                                    break;
                                }
                                case 3: {
                                    // Inside the reach window the character switches to script 6
                                    // and attack mode 4.
                                    if(
                                        self.posX+(-10+self.attackReach)>=self.target.posX &&
                                        self.posX-(-10+self.attackReach)<=self.target.posX
                                    ) {
                                        self.setScriptIndex(6, false);
                                        self.attributes[37]=4;
                                        break;
                                    }
                                    // Otherwise it turns and aims toward the target and steps
                                    // 3*frameTicks>>5 px.
                                    self.faceTowardX(self.target.posX);
                                    self.aimAt(self.target.posX, self.target.posY);
                                    self.posX+=3*self.attributes[35]*GameWorld.frameTicks>>5;
                                    self.updateScreenPos();
                                    self.targetX=self.screenX;
                                    break;
                                }
                                case 4: {
                                    // Keeps aiming while the target stays within attackLimit-10
                                    // px; once outside, it returns to chase mode 3 with script 1.
                                    self.aimAt(self.target.posX, self.target.posY);
                                    if(
                                        self.posX+(-10+self.attackLimit)>=self.target.posX &&
                                        self.posX-(-10+self.attackLimit)<=self.target.posX
                                    ) break;
                                    self.attributes[37]=3;
                                    self.faceTowardX(self.target.posX);
                                    self.setScriptIndex(1, false);
                                    break;
                                }
                            }
                            self.updateScreenPos();
                            break;
                        }
                        case 2: {
                            // An effect owning a sprite with removeWhenDone is removed when the
                            // animation ends; otherwise a positive attributes[4] is a lifetime in
                            // ticks.
                            if(self.attributes[3]>0 && self.attributes[7]>0) {
                                if(self.display.isFinished()) self.unlink();
                            } else if(self.attributes[4]>0) {
                                self.timer+=GameWorld.frameTicks;
                                if(self.timer>self.attributes[4]) {
                                    self.unlink();
                                }
                            }
                            // attributes[8] non-zero keeps the effect tied to the world by
                            // re-deriving screen position from the current view each tick.
                            if(self.attributes[8]!=0) {
                                self.updateScreenPos();
                                self.screenX+=self.offsetX;
                                self.screenY+=self.offsetY;
                            }
                            if(self.attributes[3]>0) {
                                self.display.drawX = self.screenX;
                                self.display.drawY = self.screenY;
                            }
                            break;
                        }
                        case 3: {
                            // The HUD type draws two horizontal lines, the top one at y 0 and the
                            // other at screenBottom, then its frame.
                            GameWorld.canvas.setColor(5633022);
                            GameWorld.drawLine(GameWorld.canvas, 0, 0, GameWorld.width, 0);
                            GameWorld.canvas.setColor(16505247);
                            GameWorld.drawLine(GameWorld.canvas, 0, screenBottom, GameWorld.width, 0);
                            GameWorld.hudFrame(0, GameWorld.hudX, GameWorld.hudY);
                            GameWorld.flushHud(0);
                            break;
                        }
                        case 6: {
                            // Bit 2 marks an item that has been dropped; before that, it follows
                            // the pointer while dragged.
                            if((self.flags & 2) == 0) {
                                if((self.flags & 0x40000) != 0) {
                                    // A tap ends the drag; if the pointer is on the hero, an
                                    // effect is made on the hero, the item is registered as
                                    // dropped and sequence 0 is queued on the hero with the effect
                                    // as sender.
                                    if(GameWorld.tapped()) {
                                        self.flags&=~0x40000;
                                        if(GameWorld.hero.checkCollision(GameWorld.pointerX(), GameWorld.pointerY(), 0) >= 0) {
                                            GameObject effect = createEffect(GameWorld.hero.posX, GameWorld.hero.posY+10, 0, 4, GameWorld.cursorPose, true, 4, 0, 0, false, 0, -1, true, false, -1);
                                            effect.flags|=0x100000;
                                            GameWorld.registerDrop(self);
                                            self.flags|=2;
                                            GameWorld.hero.queueCommand(sequenceIds[0], effect, 3);
                                        }
                                    } else {
                                        if(GameWorld.aimCursor != null) {
                                            GameWorld.aimCursor.unlink();
                                        }
                                        // Follows pointer plus grab offset, clamped to 20 px
                                        // inside the view area and below the top quarter; with
                                        // areaHeight 320 the lowest allowed y is viewY+100.
                                        self.posX=GameWorld.pointerX()+GameWorld.viewX()+self.offsetX;
                                        self.posY=GameWorld.pointerY()+GameWorld.viewY()+self.offsetY;
                                        if(self.posX>GameWorld.areaWidth+GameWorld.viewX()-20) {
                                            self.posX=GameWorld.areaWidth+GameWorld.viewX()-20;
                                        }
                                        if(self.posY>GameWorld.areaHeight+GameWorld.viewY()-20) {
                                            self.posY=GameWorld.areaHeight+GameWorld.viewY()-20;
                                        }
                                        if(self.posX<GameWorld.viewX()+20) {
                                            self.posX=GameWorld.viewX()+20;
                                        }
                                        if(self.posY<(GameWorld.areaHeight>>2)+GameWorld.viewY()+20) {
                                            self.posY=(GameWorld.areaHeight>>2)+GameWorld.viewY()+20;
                                        }
                                    }
                                }
                            } else if(self.timer<3000) {
                                self.timer+=GameWorld.frameTicks;
                                // Start x is stored screen-relative, so adding viewX keeps the
                                // flight fixed on screen while the camera moves.
                                int fromX = self.velocityX+GameWorld.viewX();
                                int fromY = self.velocityY;
                                int toX = self.targetX+GameWorld.viewX();
                                int toY = self.velocityY;
                                // t is the elapsed fraction of the 3000-tick flight in 1/256
                                // units. For example, 1500 ticks gives 128. Both Y ends use
                                // velocityY (the baseY given to createItem), so the flight is
                                // horizontal; velocityX carries the start X.
                                int t = (self.timer<<8)/3000;
                                self.posX=GameWorld.lerp((toX-fromX)*t)+fromX;
                                self.posY=GameWorld.lerp((toY-fromY)*t)+fromY;
                            } else {
                                // After 3000 ticks of flight the item removes itself.
                                self.unlink();
                            }
                            self.updateScreenPos();
                            self.display.drawX = self.screenX;
                            self.display.drawY = self.screenY;
                            break;
                        }
                        case 7: {
                            // extraValues[9] is the coin phase; phase 2 is entered through
                            // setPhase, which credits the coin and unlinks it.
                            switch(self.extraValues[9]) {
                                case 0: {
                                    // Phase 0 waits out the delay in extraValues[8]; a delay of 0
                                    // or less starts the flight on the first tick.
                                    if(self.extraValues[8]>0) {
                                        self.extraValues[8]-=GameWorld.frameTicks;
                                    } else {
                                        self.setPhase(1);
                                    }
                                    self.updateScreenPos();
                                    self.computeViewBounds(self.bounds);
                                    // A coin whose screen box leaves the area also starts its
                                    // flight at once.
                                    if(!GameWorld.inside(0, 0, GameWorld.areaWidth, GameWorld.areaHeight, self.bounds[0], self.bounds[1], self.bounds[2], self.bounds[3])) {
                                        self.setPhase(1);
                                    }
                                    break;
                                }
                                case 1: {
                                    self.extraValues[8]-=GameWorld.frameTicks;
                                    // t grows from 0 to speedScale over 800 ticks; 400 ticks left
                                    // gives half of speedScale.
                                    int t = (800-self.extraValues[8])*GameWorld.speedScale/800;
                                    // At the end t is clamped and setPhase(2) credits and removes
                                    // the coin; the curve is still evaluated so the final position
                                    // is the end point.
                                    if(t >= GameWorld.speedScale) {
                                        t = GameWorld.speedScale;
                                        self.setPhase(2);
                                    }
                                    // Curve from the start (2,3) through the middle point (4,5) to
                                    // the end (6,7); results come back in GameWorld.curveX and
                                    // curveY.
                                    GameWorld.moveOnCurve(self.extraValues[2], self.extraValues[3], self.extraValues[4], self.extraValues[5], self.extraValues[6], self.extraValues[7], t);
                                    self.screenX=GameWorld.curveX;
                                    self.screenY=GameWorld.curveY;
                                    break;
                                }
                            }
                            break;
                        }
                        case 8: {
                            // A door only follows the camera; its input is handled in
                            // pickTouchedType.
                            self.updateScreenPos();
                            self.display.drawX = self.screenX;
                            self.display.drawY = self.screenY;
                            break;
                        }
                        case 9: {
                            // Appearance 3 of a switch is the triggered animation; once it ends, a
                            // payout coin is made and the two objects at the placement and the
                            // next one are reset.
                            switch(self.attributes[5]) {
                                case 3: {
                                    if(self.display.isFinished()) {
                                        createPayoutCoin(1, 0, GameWorld.findAttribute(5, self.attributes[2], 14),
                                                self.posX, self.posY, 1000, 0, true);
                                        // The objects are found through values[2] of the
                                        // placements at pos and pos+1.
                                        Placement p1 = GameWorld.findPlacement(self.attributes[3], self.attributes[4], 0).sprites[0];
                                        Placement p2 = GameWorld.findPlacement(self.attributes[3], self.attributes[4]+1, 0).sprites[0];
                                        int[] 
                                        pos1 = GameWorld.placementPos(self.attributes[3], self.attributes[4], 0),
                                        pos2 = GameWorld.placementPos(self.attributes[3], self.attributes[4]+1, 0);
                                        int
                                        i = p1.values[2],
                                        j = p2.values[2];
                                        GameObject
                                        a = GameWorld.objects[i],
                                        b = GameWorld.objects[j];
                                        // Clearing 43 lets them be fired at again, 41 of 0
                                        // restores random idle scripts, and base state 10 plus the
                                        // placement positions return them to place.
                                        a.attributes[43]=0;
                                        b.attributes[43]=0;
                                        a.attributes[41]=0;
                                        b.attributes[41]=0;
                                        a.setBaseState(10);
                                        b.setBaseState(10);
                                        a.posX=pos1[0];
                                        a.posY=pos1[1];
                                        b.posX=pos2[0];
                                        b.posY=pos2[1];
                                        p1.values[5]=0;
                                        p2.values[5]=0;
                                        // Back to appearance 1, the idle look.
                                        self.changeAppearance(1);
                                    }
                                    break;
                                }
                            }
                            self.updateScreenPos();
                            self.display.drawX = self.screenX;
                            self.display.drawY = self.screenY;
                            // The shadow animates at half speed and sits 20 px above the switch.
                            self.shadowDisplay.advance(GameWorld.frameTicks>>1);
                            self.shadowDisplay.drawX = self.screenX;
                            self.shadowDisplay.drawY = self.screenY-20;
                            break;
                        }
                        case 10: {
                            self.updateScreenPos();
                            self.display.drawX = self.screenX;
                            self.display.drawY = self.screenY;
                            // A group with attributes[4] 0, as spawnGroup sets it, removes itself
                            // when its animation finishes.
                            switch(self.attributes[4]) {
                                case 0: {
                                    if(self.display.isFinished()) {
                                        self.unlink();
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 12: {
                            // The ship keeps both layer-4 toggles off on every tick.
                            GameWorld.toggleLayer(4, 1, false);
                            GameWorld.toggleLayer(4, 0, false);
                            // Bit 1: the ship is in hand and, while dragged, follows the pointer
                            // like an item.
                            if((self.flags & 1) != 0) {
                                if((self.flags & 0x40000) != 0) {
                                    // A tap ends the drag; over the hero the ship is placed, turns
                                    // to riding (bit 8), the hero walks to x 50, and the ship
                                    // moves to layer 4.
                                    if(GameWorld.tapped()) {
                                        self.flags&=~0x40000;
                                        if(GameWorld.hero.checkCollision(GameWorld.pointerX(), GameWorld.pointerY(), 0) >= 0) {
                                            GameWorld.registerPlace(self);
                                            self.flags&=~1;
                                            self.flags|=8;
                                            GameWorld.hero.moveTo(50);
                                            // insertIntoSlot returns early when slotIndex already
                                            // matches, so the ship must be unlinked first; the
                                            // captured next keeps the walk of the old layer going.
                                            self.unlink();
                                            insertIntoSlot(self, 4);
                                        }
                                        break;
                                    }
                                    if(GameWorld.aimCursor != null) {
                                        GameWorld.aimCursor.unlink();
                                    }
                                    self.posX=GameWorld.pointerX()+GameWorld.viewX()+self.offsetX;
                                    self.posY=GameWorld.pointerY()+GameWorld.viewY()+self.offsetY;
                                    if(self.posX>GameWorld.areaWidth+GameWorld.viewX()-20) {
                                        self.posX=GameWorld.areaWidth+GameWorld.viewX()-20;
                                    }
                                    if(self.posY>GameWorld.areaHeight+GameWorld.viewY()-20) {
                                        self.posY=GameWorld.areaHeight+GameWorld.viewY()-20;
                                    }
                                    if(self.posX<GameWorld.viewX()+20) {
                                        self.posX=GameWorld.viewX()+20;
                                    }
                                    if(self.posY<(GameWorld.areaHeight>>2)+GameWorld.viewY()+20) {
                                        self.posY=(GameWorld.areaHeight>>2)+GameWorld.viewY()+20;
                                    }
                                }
                                break;
                            }
                            // Bit 8: riding. The ship takes its y from the hero's body sprite in
                            // world space, and each tick ship and hero shift left so the hero
                            // stays 20 px right of the ship, 30 px per tick in all.
                            if((self.flags & 8) != 0) {
                                GameObject hero = GameWorld.hero;
                                int slot = hero.spriteSlots[0];
                                self.posY=hero.sprites[slot].drawY+GameWorld.viewY();
                                self.posX-=10;
                                hero.posX=self.posX;
                                switch(hero.variant) {
                                    case 11:
                                        self.posY+=2;
                                        break;
                                }
                                self.posX-=20;
                                self.posY+=6;
                                GameWorld.focusCamera(hero.posX, hero.posY);
                                // Once the hero reaches x 50, it plays script 3 and the ship moves
                                // to its launch point and starts aiming (bit 4).
                                if(hero.posX<=50) {
                                    hero.queueRun(3, 3);
                                    self.flags&=~8;
                                    self.flags|=4;
                                    GameWorld.setScrollMode(0);
                                    // The first launch point, 95 px right of the ship, is stored
                                    // in anchorX and reused on later launches.
                                    if(GameWorld.anchorX == -1) {
                                        self.posX=self.posX+125-30;
                                        GameWorld.anchorX=self.posX;
                                    } else {
                                        self.posX=GameWorld.anchorX;
                                    }
                                    self.posY=self.posY-75+4;
                                    // The aim cursor and shipParts[5] are created on the first
                                    // launch; later launches unhide and move them.
                                    if(GameWorld.shipParts[5] == null) {
                                        GameWorld.aimCursor=createEffect(self.posX, self.posY, 10, 0, 7, true, 3, 0, 0, false, -1, -1, false, true, -1);
                                        GameWorld.shipParts[5]=createEffect(self.posX, self.posY, 10, 0, 7, false, 3, 0, 0, false, -1, -1, false, false, -1);
                                        break;
                                    }
                                    GameWorld.aimCursor.setHidden(false);
                                    GameWorld.shipParts[5].setHidden(false);
                                    GameWorld.aimCursor.posX=self.posX;
                                    GameWorld.aimCursor.posY=self.posY;
                                    GameWorld.shipParts[5].posX=self.posX;
                                    GameWorld.shipParts[5].posY=self.posY;
                                }
                                break;
                            }
                            // Bit 4: aiming. While dragged, the ship is pulled away from the aim
                            // cursor.
                            if((self.flags & 4) != 0) {
                                GameWorld.updateAim();
                                if((self.flags & 0x40000) != 0) {
                                    GameObject aimCursor = GameWorld.aimCursor;
                                    GameObject[] shipParts = GameWorld.shipParts;
                                    if(GameWorld.tapped()) {
                                        self.flags&=~0x40000;
                                        // Releasing with the ship still on the cursor launches
                                        // nothing.
                                        if(self.posX == aimCursor.posX && self.posY == aimCursor.posY) {
                                            GameWorld.setAction(2);
                                            break;
                                        }
                                        // Launch: hide the aim guides, switch to flying (bit 2),
                                        // and let the hero chase the ship with reach 10 and limit
                                        // 200.
                                        aimCursor.setHidden(true);
                                        shipParts[5].setHidden(true);
                                        self.flags&=~4;
                                        self.flags|=2;
                                        GameWorld.triggerEvent(10, false);
                                        shipParts[1].setHidden(true);
                                        shipParts[2].setHidden(true);
                                        shipParts[3].setHidden(true);
                                        shipParts[4].setHidden(true);
                                        // Velocity is three times the x pull and four times the y
                                        // pull; pulled 100 px left and 50 px down gives 300 and
                                        // -200, an upward throw.
                                        self.velocityX=(aimCursor.posX-self.posX)*3;
                                        self.velocityY=aimCursor.posY-self.posY<<2;
                                        GameObject hero = GameWorld.hero;
                                        hero.attackReach=10;
                                        hero.attackLimit=200;
                                        hero.target=self;
                                        hero.attributes[37]=3;
                                        hero.faceTowardX(hero.target.posX);
                                        hero.setScriptIndex(1, false);
                                        self.flags&=~0x100000;
                                        self.timer=0;
                                        break;
                                    }
                                    // Offset from the cursor to pointer plus grab offset; d is its
                                    // squared length and a its angle.
                                    int dx = GameWorld.pointerX()+GameWorld.viewX()+self.offsetX-aimCursor.posX,
                                    dy = GameWorld.pointerY()+GameWorld.viewY()+self.offsetY-aimCursor.posY,
                                    d = dx*dx+dy*dy,
                                    a = GameWorld.angleOf(dx, dy);
                                    // 40000 is 200 squared: beyond 200 px the ship is held on a
                                    // 200 px circle, using cos(quarterTurn-a) as the sine.
                                    if(d >= 40000) {
                                        self.posX=GameWorld.lerp(200*GameWorld.cosOf(a))+aimCursor.posX;
                                        self.posY=GameWorld.lerp(200*GameWorld.cosOf(GameWorld.quarterTurn-a))+aimCursor.posY;
                                    } else {
                                        self.posX=dx+aimCursor.posX;
                                        self.posY=dy+aimCursor.posY;
                                    }
                                    // The ship may only sit at or left of the cursor and at or
                                    // below it, so the pull is limited to one quadrant.
                                    if(self.posX>aimCursor.posX) {
                                        self.posX=aimCursor.posX;
                                    }
                                    if(self.posY<aimCursor.posY) {
                                        self.posY=aimCursor.posY;
                                    }
                                    int ox = self.posX-aimCursor.posX;
                                    int oy = self.posY-aimCursor.posY;
                                    // With no pull, all four guides collapse onto the cursor.
                                    if(ox==0 && oy==0) {
                                        shipParts[1].posX=aimCursor.posX;
                                        shipParts[1].posY=aimCursor.posY;
                                        shipParts[2].posX=aimCursor.posX;
                                        shipParts[2].posY=aimCursor.posY;
                                        shipParts[3].posX=aimCursor.posX;
                                        shipParts[3].posY=aimCursor.posY;
                                        shipParts[4].posX=aimCursor.posX;
                                        shipParts[4].posY=aimCursor.posY;
                                        break;
                                    }
                                    // The four guides lie on the side of the cursor opposite the
                                    // ship at 1, 3/4, 1/2 and 1/4 of the pull; with length 200
                                    // that is 200, 150, 100 and 50 px.
                                    int angle = GameWorld.angleOf(ox, oy);
                                    int length = GameWorld.squareRoot(d);
                                    if(length>200) {
                                        length = 200;
                                    }
                                    int cx = GameWorld.cosOf(angle);
                                    int cy = GameWorld.cosOf(GameWorld.quarterTurn-angle);
                                    shipParts[1].posX=-GameWorld.lerp(length*cx)+aimCursor.posX;
                                    shipParts[1].posY=-GameWorld.lerp(length*cy)+aimCursor.posY;
                                    shipParts[2].posX=-GameWorld.lerp(((length>>1)+(length>>2))*cx)+aimCursor.posX;
                                    shipParts[2].posY=-GameWorld.lerp(((length>>1)+(length>>2))*cy)+aimCursor.posY;
                                    shipParts[3].posX=-GameWorld.lerp((length>>1)*cx)+aimCursor.posX;
                                    shipParts[3].posY=-GameWorld.lerp((length>>1)*cy)+aimCursor.posY;
                                    shipParts[4].posX=-GameWorld.lerp((length>>2)*cx)+aimCursor.posX;
                                    shipParts[4].posY=-GameWorld.lerp((length>>2)*cy)+aimCursor.posY;
                                }
                                break;
                            }
                            // Bit 2: flying. Each tick f = (frameTicks<<8)/1000 scales the
                            // velocity, and vy grows by f, acting as gravity; 50 ticks give f 12.
                            if((self.flags & 2) != 0) {
                                self.posX+=GameWorld.lerp(self.velocityX*((GameWorld.frameTicks<<8)/1000));
                                self.velocityY+=(GameWorld.frameTicks<<8)/1000;
                                self.posY+=GameWorld.lerp(self.velocityY*((GameWorld.frameTicks<<8)/1000));
                                // Ground is y 225. Landing is only armed (bit 0x20) after the ship
                                // has once been at or above it in this flight, so a launch starting
                                // below ground does not land at once. Each landing uses one shot
                                // from attributes[2].
                                if(self.posY>=225 && (self.flags & 0x20) != 0) {
                                    // Landing clears flying and armed, sets landed (0x10), freezes
                                    // the animation and restarts the timer.
                                    self.flags&=~0x22;
                                    self.flags|=0x10;
                                    self.flags|=0x100000;
                                    self.timer=0;
                                    self.posY=225;
                                    self.attributes[2]--;
                                } else if(self.posY<=225 && (self.flags & 0x20) == 0) {
                                    self.flags|=0x20;
                                }
                                // The camera follows the ship throughout the flight.
                                GameWorld.focusCamera(self.posX, self.posY);
                                break;
                            }
                            // Bit 0x10: landed. Once the hero has reached it (mode 4), the hero is
                            // pinned to the ship and after 2000 ticks a shot left sends both back
                            // to riding, otherwise the sequence ends.
                            if((self.flags & 0x10) != 0 && GameWorld.hero.attributes[37] == 4) {
                                GameWorld.hero.posX=self.posX;
                                self.timer+=GameWorld.frameTicks;
                                if(self.timer>=2000) {
                                    if(self.attributes[2]>0) {
                                        self.flags&=~0x10;
                                        self.flags|=8;
                                        GameWorld.hero.moveTo(50);
                                        break;
                                    }
                                    GameWorld.hero.attributes[37]=0;
                                    GameWorld.endSequence();
                                    self.flags&=~0x10;
                                }
                            }
                            break;
                        }
                        case 13: {
                            // A chest is collected when shipParts[0] is within a 40 px box of it.
                            // attributes[0] chooses which counter on shipParts[0] is raised.
                            if(GameWorld.shipParts != null
                                &&
                                GameWorld.shipParts[0].posX >= self.posX-40 &&
                                GameWorld.shipParts[0].posX <= self.posX+40 &&
                                GameWorld.shipParts[0].posY >= self.posY-40 &&
                                GameWorld.shipParts[0].posY <= self.posY+40
                            ) {
                                // The chest is unlinked before its counter is raised, so it is
                                // collected once.
                                self.unlink();
                                switch(self.attributes[0]) {
                                    case 0: {
                                        // Cue 10 is stopped and event 19 starts only when cue 19
                                        // is not already playing.
                                        if(GameWorld.cuePlaying(10)) {
                                            GameWorld.stopCue();
                                        }
                                        if(!GameWorld.cuePlaying(19)) {
                                            GameWorld.triggerEvent(19, false);
                                        }
                                        GameWorld.shipParts[0].attributes[0]++;
                                        break;
                                    }
                                    case 1: {
                                        if(GameWorld.cuePlaying(10)) {
                                            GameWorld.stopCue();
                                        }
                                        if(!GameWorld.cuePlaying(19)) {
                                            GameWorld.triggerEvent(19, false);
                                        }
                                        GameWorld.shipParts[0].attributes[1]++;
                                        break;
                                    }
                                }
                            }
                            self.updateScreenPos();
                            self.display.drawX = self.screenX;
                            self.display.drawY = self.screenY;
                            break;
                        }
                    }
                    current = next;
                }
            }
        }
    }
    /**
     * Draws layers 0 to 4; layer 5 objects are drawn only when renderSlot(5) is called directly.
     */
    static void renderAll() {
        for(int i=0; i<5; i++)
            renderSlot(i);
    }
    /**
     * Draws one layer head to tail, so higher priority objects are drawn later and appear on top;
     * bit 4 in slotFlags or bit 0x20000 on an object skips drawing.
     */
    static void renderSlot(int i) {
        if((slotFlags[i] & 4) == 0) {
            for(GameObject self = slotHeads[i]; self != null; self = self.nextInSlot) {
                if(
                    (self.flags & 0x20000) == 0
                ) {
                    switch(self.typeId) {
                        case 1: {
                            if(!GameWorld.inView(self.posX, self.posY) && GameWorld.touchState() == 1) {
                                break;
                            }
                            // The body is drawn at screen position plus the offset of track row 1;
                            // sprite flag 0x800000 hides it.
                            if(self.scriptIndex != -1) {
                                Sprite body = self.sprites[0];
                                int[] track = self.scriptTracks[1];
                                body.drawX = self.screenX+track[7];
                                body.drawY = self.screenY+track[8];
                                if((body.flags & 0x800000)==0) body.draw();
                                int g;
                                // A linked item (attributes[42] not -1) is drawn at a corner of
                                // the body's frame box: column 15 of the item table picks the
                                // top-left pair when 1, else the bottom-right pair.
                                if((g=self.attributes[42])>=0 && self.sprites[0].frame>=0) {
                                    int[] box = self.sprites[0].frameBox();
                                    int a, b;
                                    if(GameWorld.findAttribute(4, g, 15)==1) {
                                        a=box[0];
                                        b=box[1];
                                    } else {
                                        a=box[2];
                                        b=box[3];
                                    }
                                    int[] offset = self.scriptTracks[1];
                                    // With touchState 1 the item uses animation columns 1 and 2,
                                    // otherwise columns 16 and 17.
                                    if(GameWorld.touchState()==1) {
                                        GameWorld.anims[GameWorld.findAttribute(4, g, 1)].draw(GameWorld.canvas, GameWorld.findAttribute(4, g, 2), a+self.screenX+offset[7], b+self.screenY+offset[8], 0, 0, 0);
                                        break;
                                    }
                                    GameWorld.anims[GameWorld.findAttribute(4, g, 16)].draw(GameWorld.canvas, GameWorld.findAttribute(4, g, 17), a+self.screenX+offset[7], b+self.screenY+offset[8], 0, 0, 0);
                                }
                            }
                            break;
                        }
                        case 2: {
                            // Effects are drawn only while not paused; without their own sprite
                            // they draw a single frame from sheet attributes[0] and frame
                            // attributes[1], big sheet when attributes[5] is set.
                            if(GameWorld.paused==0) {
                                if(self.attributes[3]>0) {
                                    self.display.drawX = self.screenX;
                                    self.display.drawY = self.screenY;
                                    self.display.draw();
                                    break;
                                }
                                Animation a;
                                if(self.attributes[5]>0) {
                                    a = GameWorld.bigAnims[self.attributes[0]];
                                } else {
                                    a = GameWorld.anims[self.attributes[0]];
                                }
                                a.draw(GameWorld.canvas, self.attributes[1], self.screenX, self.screenY, 0, 0, 0);
                            }
                            break;
                        }
                        case 3: {
                            GameWorld.drawHud(GameWorld.canvas, 0);
                            break;
                        }
                        case 6: {
                            self.display.draw();
                            break;
                        }
                        case 7: {
                            self.display.drawX = self.screenX;
                            self.display.drawY = self.screenY;
                            self.display.draw();
                            break;
                        }
                        case 8: {
                            if(GameWorld.paused==0) {
                                self.display.draw();
                            }
                            break;
                        }
                        case 9: {
                            if(GameWorld.inView(self.posX, self.posY)) {
                                self.display.draw();
                                // The shadow is drawn only in appearance 0.
                                switch(self.attributes[5]) {
                                    case 0: {
                                        self.shadowDisplay.draw();
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 10: {
                            if(GameWorld.inView(self.posX, self.posY)) {
                                self.display.draw();
                            }
                            break;
                        }
                        case 12: {
                            // Screen position is refreshed at draw time so it matches the view
                            // that focusCamera may have changed during the tick.
                            self.updateScreenPos();
                            self.display.drawX = self.screenX;
                            self.display.drawY = self.screenY;
                            self.display.draw();
                            break;
                        }
                        case 13: {
                            self.display.draw();
                            break;
                        }
                    }
                }
            }
        }
    }
    /**
     * Returns the first object of the type in layer order, then priority order, or null when none
     * exists.
     */
    static GameObject findByType(int typeId) {
        int layer;
        for(layer=0; layer<6; layer++) {
            GameObject 
            current = slotHeads[layer];
            while(current != null) {
                if(current.typeId == typeId) {
                    return current;
                }
                current = current.nextInSlot;
            }
        }
        return null;
    }
    static void clearAll() {
        for(int layer=0; layer<6; layer++) {
            clearSlot(layer);
        }
    }
    /**
     * unlink moves the head on each pass, so the loop ends once the layer is empty.
     */
    static void clearSlot(int i) {
        while(slotHeads[i] != null) {
            slotHeads[i].unlink();
        }
    }
    /**
     * Keeps the layer sorted by ascending priority: the object goes before the first one whose
     * priority is equal or higher. Inserting 5 into 0,5,5,10 places it before the first 5, so the
     * newest of equal priorities comes first. An object still linked in another layer must be
     * unlinked first.
     */
    private static void insertIntoSlot(GameObject g, int i) {
        if(g.slotIndex == i) {
            return;
        }
        g.slotIndex = i;
        g.sortKey = g.priority;
        GameObject
        prev = null,
        next = slotHeads[i];
        while(next != null) {
            if(g.sortKey <= next.priority) {
                break;
            }
            prev = next;
            next = next.nextInSlot;
        }
        g.prevInSlot = prev;
        g.nextInSlot = next;
        if(prev == null) {
            slotHeads[i] = g;
        } else {
            prev.nextInSlot = g;
        }
        if(next != null) {
            next.prevInSlot = g;
        } else {
            slotTails[i] = g;
        }
    }
    /**
     * No effect on an unlinked object; links are cleared so a second call is harmless.
     */
    final void unlink() {
        if(slotIndex == -1) {
            return;
        }
        if(prevInSlot != null) {
            prevInSlot.nextInSlot = nextInSlot;
        } else {
            slotHeads[slotIndex] = nextInSlot;
        }
        if(nextInSlot != null) {
            nextInSlot.prevInSlot = prevInSlot;
        } else {
            slotTails[slotIndex] = prevInSlot;
        }
        slotIndex = -1;
        prevInSlot = null;
        nextInSlot = null;
    }
    /**
     * Returns the typeId of the first object claiming the pointer, searching layers 5 down to 0
     * and each from tail to head, or -1 when none claims. Several cases act on the touch even when
     * they do not claim it.
     */
    static int pickTouchedType() {
        for(int layer = 5; layer>=0; layer--) {
            GameObject found = null;
            if((slotFlags[layer] & 2) == 0) {
                for(GameObject self = slotTails[layer]; self != null; self = self.prevInSlot) {
                    boolean holds;
                    // inputLocked or bit 0x200000 makes an object ignore touches.
                    if(!GameWorld.inputLocked && (self.flags & 0x200000) == 0) {
                        typeSwitch:
                        switch(self.typeId) {
                            case 1: {
                                // A visible character hit on a body part claims the touch when
                                // canFire allows it; it only fires while touchState is 1 and it is
                                // not busy (attributes[43] 0).
                                if(GameWorld.inView(self.posX, self.posY)) {
                                    if(self.checkCollision(GameWorld.pointerX(), GameWorld.pointerY(), 0) != -1 && GameWorld.canFire()) {
                                        if(GameWorld.touchState()==1 && self.attributes[43]==0) {
                                            GameWorld.triggerEvent(20, false);
                                            GameWorld.lastFloor=self.attributes[39];
                                            GameWorld.lastPos=self.attributes[40];
                                            GameWorld.shootFrom(self.variant, GameWorld.lastFloor, GameWorld.lastPos, 0);
                                        }
                                        holds= true;
                                        break;
                                    }
                                    holds= false;
                                    break;
                                }
                                holds= false;
                                break;
                            }
                            case 6: {
                                // Hit test is a 40 px box around the screen position.
                                boolean hasHit = GameWorld.pointerX()>=self.screenX-40 && GameWorld.pointerX()<=self.screenX+40 && GameWorld.pointerY()>=self.screenY-40 && GameWorld.pointerY()<=self.screenY+40;
                                if((self.flags & 1)==0) {
                                    if(hasHit && GameWorld.tapped()) {
                                        holds= true;
                                        break;
                                    }
                                    // Holding on the item starts a drag and records the grab
                                    // offset used by tickAll.
                                    if(hasHit && GameWorld.held()) {
                                        self.flags|=0x40000;
                                        self.offsetX=self.posX-(GameWorld.pointerX()+GameWorld.viewX());
                                        self.offsetY=self.posY-(GameWorld.pointerY()+GameWorld.viewY());
                                        holds= true;
                                        break;
                                    }
                                }
                                holds= false;
                                break;
                            }
                            case 7: {
                                // A coin still waiting (phase 0) that is tapped inside its box
                                // starts its flight at once and plays an event by kind.
                                switch(self.extraValues[9]) {
                                    case 0:
                                        self.computeViewBounds(self.bounds);
                                        if(
                                            GameWorld.tapped() &&
                                            GameWorld.pointerX()>=self.bounds[0] &&
                                            GameWorld.pointerX()<=self.bounds[2] &&
                                            GameWorld.pointerY()>=self.bounds[1] &&
                                            GameWorld.pointerY()<=self.bounds[3]
                                        ) {
                                            self.setPhase(1);
                                            switch(self.extraValues[0]) {
                                                case 0:
                                                    GameWorld.triggerEvent(19, false);
                                                    break;
                                                case 2:
                                                    GameWorld.triggerEvent(17, false);
                                                    break;
                                                case 3:
                                                    GameWorld.triggerEvent(19, false);
                                                    break;
                                            }
                                            holds= true;
                                            // The labelled break leaves the outer switch with
                                            // holds true; the plain break below only leaves the
                                            // inner switch and ends with holds false.
                                            break typeSwitch;
                                        }
                                        break;
                                }
                                holds= false;
                                break;
                            }
                            case 8: {
                                // The door belongs to the object found through values[2] of its
                                // placement.
                                Placement w = GameWorld.findPlacement(self.attributes[1], self.attributes[2], 0).sprites[0];
                                GameObject
                                i = GameWorld.objects[w.values[2]];
                                boolean hasHit = GameWorld.pointerX()>=self.screenX-20 && GameWorld.pointerX()<=self.screenX+20 && GameWorld.pointerY()>=self.screenY-20 && GameWorld.pointerY()<=self.screenY+20;
                                if(hasHit && GameWorld.tapped()) {
                                    // Tapping with isHeld(0) while that object is not busy records
                                    // floor, pos and place and sets the door by kind: 3 to 1, 0 to
                                    // 0.
                                    if(GameWorld.isHeld(0) && i.attributes[43]!=1) {
                                        GameWorld.triggerEvent(20, false);
                                        GameWorld.lastFloor=self.attributes[1];
                                        GameWorld.lastPos=self.attributes[2];
                                        GameWorld.lastPlace=self.attributes[3];
                                        if(self.attributes[0]==3) {
                                            GameWorld.setDoor(self.attributes[3], 1);
                                        } else if(self.attributes[0]==0) {
                                            GameWorld.setDoor(self.attributes[3], 0);
                                        }
                                        holds= true;
                                        break;
                                    }
                                    // If the object is busy, the tap adds a resource and plays
                                    // event 13 but does not claim the touch.
                                    if(GameWorld.isHeld(0)) {
                                        GameWorld.addResource(5, GameWorld.encodeValue(127, 0));
                                        GameWorld.triggerEvent(13, false);
                                    }
                                    holds= false;
                                    break;
                                }
                                // Without a tap, a door claims the touch while the pointer is held
                                // on it.
                                holds=hasHit && GameWorld.held();
                                break;
                            }
                            case 9: {
                                // A switch in appearance 0 hit inside its box is triggered into
                                // appearance 3.
                                self.computeViewBounds(self.bounds);
                                if(
                                    GameWorld.canFire() &&
                                    GameWorld.pointerX()>=self.bounds[0] &&
                                    GameWorld.pointerX()<=self.bounds[2] &&
                                    GameWorld.pointerY()>=self.bounds[1] &&
                                    GameWorld.pointerY()<=self.bounds[3]
                                ) {
                                    switch(self.attributes[5]) {
                                        case 0: {
                                            GameWorld.triggerEvent(8, false);
                                            self.changeAppearance(3);
                                            holds= true;
                                            break typeSwitch;
                                        }
                                    }
                                }
                                holds= false;
                                break;
                            }
                            case 10: {
                                // A group only refreshes its bounds and never claims the touch.
                                self.computeViewBounds(self.bounds);
                                holds=false;
                                break;
                            }
                            case 12: {
                                boolean hasHit = GameWorld.pointerX()>=self.screenX-40 && GameWorld.pointerX()<=self.screenX+40 && GameWorld.pointerY()>=self.screenY-40 && GameWorld.pointerY()<=self.screenY+40;
                                // Goes on only in state in-hand (1) or aiming (4), while the
                                // pointer is held on the ship and not tapping it.
                                if((self.flags & 1)==0 && (self.flags & 4)==0 || hasHit && GameWorld.tapped()
                                        || (!hasHit || !GameWorld.held())) {
                                    holds= false;
                                    break;
                                }
                                // Starts a drag; while aiming, it also sets the aim origin and
                                // shows the four guides. The ship never claims the touch, so lower
                                // objects are still tested.
                                self.flags|=0x40000;
                                self.offsetX=self.posX-(GameWorld.pointerX()+GameWorld.viewX());
                                self.offsetY=self.posY-(GameWorld.pointerY()+GameWorld.viewY());
                                if((self.flags & 4) != 0) {
                                    GameWorld.setAimOrigin(self.posX, self.posY);
                                    GameWorld.setAction(0);
                                    GameWorld.shipParts[1].setHidden(false);
                                    GameWorld.shipParts[2].setHidden(false);
                                    GameWorld.shipParts[3].setHidden(false);
                                    GameWorld.shipParts[4].setHidden(false);
                                }
                                holds=false;
                                break;
                            }
                            default: {
                                holds=false;
                                break;
                            }
                        }
                    } else {
                        holds=false;
                    }
                    // The first claimer ends the search of this layer and is returned.
                    if(holds) {
                        found = self;
                        break;
                    }
                }
            }
            if(found != null) {
                return found.typeId;
            }
        }
        return -1;
    }
    private void updateScreenPos() {
        screenX=posX-GameWorld.viewX();
        screenY=posY-GameWorld.viewY();
    }
    /**
     * Fills bound as [left, top, right, bottom] in screen space from the current frame; does
     * nothing when display is null.
     */
    public final void computeViewBounds(int[] bound) {
        if(display != null) {
            try {
                display.animation.computeBounds(bound, display.frame, display.pose, screenX, screenY, display.flags);
            } catch(Exception e) {
                // bounds are left as they were
            }
        }
    }
    /**
     * Builds a type 1 character on the given layer with priority 0, facing attributes[35] 1, idle
     * mode, no linked item and not busy.
     */
    public static GameObject createPlayer(int layer, int variant) {
        lastCreated=allocate(1, layer, 0);
        int l;
        lastCreated.attributes=new int[44];
        GameWorld.resetAttributes(lastCreated.attributes, 0);
        lastCreated.attributes[35]=1;
        lastCreated.attributes[38]=-1;
        lastCreated.attributes[37]=0;
        lastCreated.attributes[34]=0;
        lastCreated.attributes[33]=-4;
        lastCreated.attributes[42]=-1;
        lastCreated.attributes[43]=0;
        lastCreated.posX=startX;
        lastCreated.posY=startY;
        lastCreated.variant = variant;
        lastCreated.flags=0;
        lastCreated.scriptIndex=-1;
        lastCreated.spriteSlots=new int[17];
        // The queue arrays must exist before resetScript clears them.
        lastCreated.queuedCommands=new int[10][];
        lastCreated.queuedSenders=new GameObject[10];
        lastCreated.queuedPriorities=new int[10];
        lastCreated.resetScript();
        lastCreated.sprites=new Sprite[1];
        for(l=0; l<lastCreated.sprites.length; l++) {
            lastCreated.sprites[l]=new Sprite();
        }
        // One state row per track of script 0 plus row 0; each script later played needs no more
        // tracks than script 0.
        lastCreated.scriptTracks=new int[GameObject.scriptHeaders[0]+1][9];
        initTrackStates(lastCreated.scriptTracks, 0);
        return lastCreated;
    }
    /**
     * Forces the idle script (script 0) to start, then clears queue and chain; the second,
     * non-forced start in resetQueue does not restart the same script.
     */
    public final void reset() {
        baseStates[0]=1;
        baseStates[1]=0;
        setScriptIndex(baseStates[1], true);
        resetQueue();
    }
    public final void clearHidden() {
        flags&=~0x20000;
    }
    /**
     * Any exception in a step forces the default script to start.
     */
    private void advanceTicks() {
        try {
            for(int i=0; i<repeatCount; i++) {
                stepScript();
            }
        } catch(Exception e) {
            setScriptIndex(defaultState, true);
        }
    }
    /**
     * Only a changed value is stored; the script switches at once only when the character is idle
     * (mode 0).
     */
    public final void setBaseState(int k) {
        if(defaultState != k) {
            defaultState = k;
            baseStates[1] = k;
            if(attributes[37]==0) {
                setScriptIndex(defaultState, false);
            }
        }
    }
    /**
     * Plays one frame of the current script: moves track row 1, runs the block whose frame matches
     * the counter, and at the last frame wraps the counter, raises bit 2 and advances any 106
     * chain. Returns the new frame number, or -1 without a script.
     */
    private int stepScript() {
        if(scriptIndex==-1) {
            return -1;
        }
        int g = scriptIndex*3;
        int i = scriptTracks[0][0];
        for(int j=0; j<1; j++) {
            int[] track = scriptTracks[1];
            // Position accumulates in 1/256 px; the draw offset is zoom-scaled and mirrored by
            // attributes[35].
            track[4]+=track[0];
            track[5]+=track[1];
            track[7]=GameWorld.lerp(GameWorld.fixedMul(GameWorld.zoom, attributes[35]*track[4]));
            track[8]=GameWorld.lerp(GameWorld.fixedMul(GameWorld.zoom, track[5]));
            if(track[3] != -1) {
                // k locates the script's first track, d the track's current block.
                int k = scriptHeaders[g+2]*3;
                int d = (trackTable[k+2]+track[3])*3;
                // Only the current block is checked, so blocks of a track must be in frame order.
                if(i==blockTable[d]) {
                    for(int l=0; l<blockTable[d+1]; l++) {
                        int c = (blockTable[d+2]+l)*5;
                        switch(commandTable[c]) {
                            // Keyframe: sets the position directly and stores the per-frame step
                            // toward the next keyframe, precomputed by loadCommands.
                            case 41: {
                                track[7]=GameWorld.lerp(GameWorld.zoom*attributes[35]*commandTable[c+1]);
                                track[8]=GameWorld.lerp(GameWorld.zoom*commandTable[c+2]);
                                track[0]=commandTable[c+3];
                                track[1]=commandTable[c+4];
                                track[4]=commandTable[c+1]<<8;
                                track[5]=commandTable[c+2]<<8;
                            }
                            break;
                            case 42: {
                                // Pose changes are ignored on tracks marked by command 105 with
                                // ids 1, 8 or 16.
                                if((track[6] & 1)==0) {
                                    sprites[0].setPoseFrame(commandTable[c+1]&0xff, -1, false);
                                }
                            }
                            break;
                            case 43: {
                                // Bit 1 is the bit flipSprites toggles on a facing change, so for
                                // attributes[35] -1 it is inverted to stay relative to facing.
                                sprites[0].flags|=commandTable[c+1];
                                if(attributes[35]==-1 && (commandTable[c+1]&1)!=0) {
                                    sprites[0].flags^=1;
                                }
                            }
                            break;
                            case 44: {
                                sprites[0].flags&=~commandTable[c+1];
                                if(attributes[35]==-1 && ((commandTable[c+1]&1)!=0)) {
                                    sprites[0].flags^=1;
                                }
                            }
                            break;
                            case 105: {
                                // Picks the sheet for sprite id from attributes; ids 0 and 15 add
                                // animationOffset, and unlisted ids use animationOffset alone.
                                if(commandTable[c+1] !=-1) {
                                    int 
                                    id=commandTable[c+1],
                                    sheet;
                                    if(spriteSlots[id]!=-1) {
                                        sprites[0].order = sprites[spriteSlots[id]].order;
                                    }
                                    spriteSlots[id]=0;
                                    switch(id) {
                                        case 0: {
                                            sheet = GameWorld.animationOffset + attributes[1];
                                            break;
                                        }
                                        case 1: {
                                            sheet = 0;
                                            track[6] |= 1;
                                            break;
                                        }
                                        case 2: {
                                            sheet = attributes[5];
                                            break;
                                        }
                                        case 3: {
                                            sheet = attributes[7];
                                            break;
                                        }
                                        case 4: {
                                            sheet = attributes[9];
                                            break;
                                        }
                                        case 5: {
                                            sheet = attributes[11];
                                            break;
                                        }
                                        case 6: {
                                            sheet = attributes[13];
                                            break;
                                        }
                                        case 8:
                                        case 16: {
                                            sheet = 0;
                                            track[6] |= 1;
                                            break;
                                        }
                                        case 9: {
                                            sheet = attributes[17];
                                            break;
                                        }
                                        case 10: {
                                            sheet = attributes[19];
                                            break;
                                        }
                                        case 11: {
                                            sheet = attributes[21];
                                            break;
                                        }
                                        case 12: {
                                            sheet = attributes[23];
                                            break;
                                        }
                                        case 13: {
                                            sheet = attributes[25];
                                            break;
                                        }
                                        case 14: {
                                            sheet = attributes[27];
                                            break;
                                        }
                                        case 15: {
                                            sheet = GameWorld.animationOffset + attributes[29];
                                            break;
                                        }
                                        default: {
                                            sheet = GameWorld.animationOffset;
                                            break;
                                        }
                                    }
                                    // The animation and pose are reset only when the sheet
                                    // changes, so repeated 105 commands do not restart it.
                                    if(GameWorld.anims[sheet] != sprites[0].animation) {
                                        sprites[0].setAnimation(GameWorld.anims[sheet]);
                                        sprites[0].setPoseFrame(0, -1, false);
                                    }
                                    // Sprite flags are reset to just the facing bit.
                                    if(attributes[35]==-1) {
                                        sprites[0].flags=1;
                                    } else {
                                        sprites[0].flags=0;
                                    }
                                }
                            }
                            break;
                            case 106: {
                                // Starts a chain: the current script is remembered, and
                                // pendingState plays when it ends.
                                lastScript= scriptIndex;
                                pendingState= commandTable[c+1];
                                fallbackState=commandTable[c+2];
                                stateMode= 0;
                            }
                            break;
                        }
                    }
                    // Block index cycles; with 3 blocks it runs 0, 1, 2, 0.
                    if(track[3]<trackTable[k+1]-1) {
                        track[3]++;
                    } else {
                        track[3]=0;
                    }
                }
            }
            sprites[0].advance(GameWorld.frameTicks);
        }
        // A script with last frame 10 plays frames 0 to 10, then wraps to 0.
        if(i>=scriptHeaders[g+1]) {
            i = 0;
            eventFlags|=2;
            switch(stateMode) {
                // With no active chain, an idle character returns to its default script; when that
                // is the current script, the wrapped counter replays it.
                case -1:
                case 3: {
                    switch(attributes[37]) {
                        case 0: {
                            setScriptIndex(defaultState,false);
                            break;
                        }
                    }
                    break;
                }
                case 0: {
                    stateMode= 1;
                    setScriptIndex(pendingState, true);
                    break;
                }
                // When the fallback ends, a walk in progress is finished by snapping x to the
                // destination and raising arrival bit 4, then the held-back script is forced to
                // start.
                case 2: {
                    stateMode=3;
                    switch(attributes[37]) {
                        case 1: {
                            if(stateMode== 3) {
                                setFacing(false);
                                posX = timer;
                                attributes[37]=0;
                                eventFlags|=4;
                            }
                            break;
                        }
                    }
                    setScriptIndex(queuedState, true);
                    break;
                }
            }
        } else {
            i++;
        }
        // The counter is stored back for the next step and for block matching.
        scriptTracks[0][0]=i;
        return i;
    }
    /**
     * Targets at or left of posX give facing -1, others facing 1.
     */
    private void faceTowardX(int a) {
        setFacing(a-posX<=0);
    }
    /**
     * The destination goes into timer. A walk is restarted unless one is already running toward a
     * point still ahead in the facing direction: facing 1 at x 100, a target of 200 only updates
     * timer, while 50 turns the character around.
     */
    private void moveTo(int x) {
        this.timer=x;
        if(attributes[37] != 1 ||
                ((posX-x)*attributes[35])>=0) {
            attributes[37]=1;
            faceTowardX(this.timer);
            setScriptIndex(1, false);
        }
    }
    /**
     * Turns the track 6 head toward a point: the angle is rounded to the nearest 32 units and
     * reduced to 0 to 7, mirrored as 4-i when facing -1. An angle of 40 gives 1 and pose 3, or
     * pose 5 when mirrored.
     */
    private void aimAt(int x, int y) {
        if(hasTrack(6)) {
            Sprite head = sprites[spriteSlots[6]];
            int i;
            if(hasTrack(6)) {
                Sprite s = sprites[spriteSlots[6]];
                i = (GameWorld.angleOf(x-s.drawX, s.drawY-y)+16)>>5;
                if(attributes[35]==-1) {
                    i=4-i;
                }
                i&=7;
            } else {
                i = 0;
            }
            head.setPoseFrame(i+2, -1, false);
        }
    }
    /**
     * Returns 0 for a hit on the track 0 sprite, 1 for the track 1 sprite, and -1 for a miss or
     * any exception; a track 0 sprite without a frame ends the test at -1.
     */
    private int checkCollision(int pX, int pY, int id) {
        int[]
        a = new int[4],
        b = new int[4];
        Sprite c;
        try {
            if(hasTrack(0)) {
                c=sprites[spriteSlots[0]];
                if(c.frame < 0) {
                    return -1;
                }
                c.animation.computeBounds(a, c.frame, 0, c.drawX, c.drawY, c.flags);
                if(pX>=a[0] && pX<=a[2] && pY>=a[1] && pY<=a[3]) {
                    return 0;
                }
            }
            if(!hasTrack(1)) {
                return -1;
            }
            c=sprites[spriteSlots[1]];
            c.animation.computeBounds(b, c.frame, 0, c.drawX, c.drawY, c.flags);
            if(pX<b[0] || pX>b[2] || pY<b[1] || pY>b[3]) {
                return -1;
            }
            return 1;
        } catch(Exception e) {
            return -1;
        }
    }
    /**
     * After toggling the mirror bit, advanceTicks re-runs the steps so draw offsets pick up the
     * new facing.
     */
    private void flipSprites() {
        for(int i=0; i<spriteCount; i++) {
            sprites[i].flags^=1;
        }
        advanceTicks();
    }
    /**
     * true gives facing -1, false facing 1; sprites flip only when the facing changes.
     */
    private void setFacing(boolean a) {
        if(a) {
            if(attributes[35] != -1) {
                attributes[35]=-1;
                flipSprites();
            }
        } else {
            if(attributes[35] != 1) {
                attributes[35]=1;
                flipSprites();
            }
        }
    }
    /**
     * Records the linked item drawn by renderSlot; at any zoom other than 256 a link change of 1
     * or -1 is sent.
     */
    public final void setLinkedId(int id) {
        attributes[42] = id;
        if(GameWorld.zoom != 256) {
            if(id == -1){
                GameWorld.linkChange(47, -1, -1, -1);
            } else {
                GameWorld.linkChange(47, 1, -1, -1);
            }
        }
    }
    private void resetStates() {
        queuedState=pendingState=fallbackState=stateMode=-1;
    }
    /**
     * While a chain is active, a request other than its pending or fallback script is held in
     * queuedState and the fallback plays instead. With pending 7 and fallback 8, a request for 2
     * plays 8 and starts 2 when 8 ends.
     */
    private void setScriptIndex(int w, boolean force) {
        switch(stateMode) {
            case -1:
            case 3: {
                resetStates();
                break;
            }
            default: {
                if(w != pendingState && w != fallbackState) {
                    stateMode=2;
                    queuedState=w;
                    w=fallbackState;
                }
                break;
            }
        }
        // A script restarts only when it differs from the current and chain scripts, unless
        // forced; one step runs at once so its first-frame commands apply before drawing.
        if((scriptIndex != w && lastScript != w) || force) {
            scriptIndex=w;
            lastScript=-1;
            spriteCount=scriptHeaders[scriptIndex*3];
            if(spriteCount>0) {
                spriteCount=1;
            }
            for(int i=0; i<spriteCount; i++) {
                sprites[i].reset();
            }
            initTrackStates(scriptTracks, w);
            for(int i=0; i<spriteSlots.length; i++) {
                spriteSlots[i]=-1;
            }
            repeatCount=1;
            advanceTicks();
        }
    }
    private boolean hasTrack(int id) {
        if(spriteSlots[id]>=0) {
            return true;
        }
        return false;
    }
    /**
     * Converts a screen position to world position.
     */
    public final void placeAt(int i, int j) {
        posX=i;
        posY=j;
        posX+=GameWorld.viewX();
        posY+=GameWorld.viewY();
    }
    /**
     * Floor and position later used by shootFrom when the character is tapped.
     */
    public final void setGridCell(int i, int j) {
        attributes[39] = i;
        attributes[40] = j;
    }
    public final void removeWithChildren() {
        if(primaryChild != null) {
            primaryChild.unlink();
            secondaryChild.unlink();
        }
        unlink();
    }
    /**
     * Empties the queue, restores defaultState and clears bits 0x80 and 0x100.
     */
    private void resetScript() {
        queueTail=queueHead=0;
        scriptPc=-1;
        defaultState=baseStates[1];
        flags &= ~0x180;
        for(int i=0; i<10; i++) {
            queuedCommands[i]=null;
            queuedSenders[i]=null;
            queuedPriorities[i]=-1;
        }
    }
    /**
     * Writes at the tail and wraps it at 10.
     */
    private void enqueueCommand(int[] commands, GameObject sender, int priority) {
        queuedCommands[queueTail] = commands;
        queuedSenders[queueTail] = sender;
        queuedPriorities[queueTail++] = priority;
        if(queueTail == 10) {
            queueTail=0;
        }
    }
    /**
     * Drops target, queue and chain, sets idle mode and returns to the idle script.
     */
    private void resetQueue() {
        target=null;
        resetScript();
        attributes[37]=0;
        resetStates();
        setScriptIndex(baseStates[1], false);
    }
    /**
     * Ignores null commands and objects with bit 0x100. A sequence equal to the running one from
     * the same sender is dropped unless it starts with command 11, so pointer moves retarget.
     */
    private void queueCommand(int[] commands, GameObject sender, int priority) {
        if(commands==null || ((flags&0x100)!=0)) {
            return;
        }
        boolean skip = false;
        if(scriptPc > -1) {
            int[] compared = queuedCommands[queueHead];
            if(compared.length == commands.length) {
                skip=true;
                for(int i=0; i<compared.length; i++) {
                    if(compared[i] != commands[i]) {
                        skip=false;
                        break;
                    }
                }
            }
            if(skip && queuedSenders[queueHead] == sender && (commands[0]!=11)) {
                return;
            }
        }
        // With bit 0x80, lower priorities than queueStamp are dropped; otherwise an empty entry
        // stamped with queueStamp goes in before the new sequence.
        if((flags&0x80)!=0) {
            if(priority<queueStamp) {
                return;
            }
            enqueueCommand(null, target, queueStamp);
        } else if(scriptPc > -1) {
            if(priority<queuedPriorities[queueHead]) {
                if(priority == queuedPriorities[queueHead]) {
                    enqueueCommand(commands, sender, priority);
                    return;
                }
                return;
            }
            resetQueue();
        }
        enqueueCommand(commands, sender, priority);
        startQueue();
    }
    /**
     * Both flag sets hold 8 so the interpreter runs the head's first command on the next tick.
     */
    private void startQueue() {
        eventFlags=pendingFlags=8;
        scriptPc=0;
    }
    /**
     * Queues [3, k, 0]: play script k with attributes[35] 1, with no sender.
     */
    public final void queueRun(int k, int priority) {
        queueCommand(new int[] {
            3, k, 0
        }, null, priority);
    }
    private static GameObject allocateEffect(int layer) {
        return allocate(2, layer, 0);
    }
    /**
     * Builds a type 2 effect on the given layer: attributes hold sheet, frame, own-sprite flag,
     * lifetime -1, big-sheet flag, ID1, remove-when-done and camera-follow 1. A Sprite is made
     * only when ownSprite is set; screen position starts at the world position until the first
     * tick.
     */
    public static GameObject createEffect(
        int xPos,
        int yPos,
        int renderPriority,
        int spriteSheet,
        int spriteIndex,
        boolean ownSprite,
        int layer,
        int scoreDynamic,
        int typeId,
        boolean isSolid,
        int ID1,
        int ID2,
        boolean useBigSheet,
        boolean removeWhenDone,
        int animIndex
    ) {
        lastCreated=allocateEffect(layer);
        lastCreated.posX=xPos;
        lastCreated.posY=yPos;
        lastCreated.priority=renderPriority;
        lastCreated.timer=ownSprite?1:0;
        lastCreated.attributes=new int[9];
        lastCreated.attributes[2]=0;
        lastCreated.attributes[1]=spriteIndex;
        lastCreated.attributes[0]=spriteSheet;
        lastCreated.attributes[3]=ownSprite?1:0;
        lastCreated.attributes[4]=-1;
        lastCreated.attributes[5]=useBigSheet?1:0;
        lastCreated.attributes[6]=ID1;
        lastCreated.attributes[7]=removeWhenDone?1:0;
        lastCreated.attributes[8]=1;
        if(lastCreated.attributes[3]>0) {
            lastCreated.display=new Sprite(GameWorld.anims[spriteSheet], lastCreated.posX, lastCreated.posY );
            lastCreated.display.setPose(spriteIndex, animIndex);
        }
        lastCreated.offsetX=0;
        lastCreated.offsetY=0;
        lastCreated.screenX = lastCreated.posX;
        lastCreated.screenY = lastCreated.posY;
        lastCreated.screenX+=lastCreated.offsetX;
        lastCreated.screenY+=lastCreated.offsetY;
        return lastCreated;
    }
    
    /**
     * The HUD sits on layer 2 at priority 1000, after lower-priority objects there, with HUD state
     * 0.
     */
    public static void createHud() {
        lastCreated=allocate(3, 2, 0);
        lastCreated.priority=1000;
        lastCreated.screenX=0;
        lastCreated.screenY=0;
        GameWorld.setHudState(0);
    }
    /**
     * Only the amount and drop point are used; the type-7 object is built by createCoin on layer
     * 1 as a coin of kind 0.
     */
    public static GameObject createShot(
        int posX,
        int posY,
        int amount,
        int dropX,
        int dropY,
        boolean isMoving
    ) {
        // Price, floor, pos and type -1 with listed true; createCoin picks the delay from
        // isHeld(0).
        return createCoin(1, 0, amount, dropX, dropY, -1, -1, -1, -1, true);
    }
    /**
     * Builds a type 7 coin on layer 1 with the given flight delay and step; when listed, its coin
     * list entry id goes into extraValues[16]. In mode 2 the cue stops, and event 12 plays.
     */
    public static GameObject createPayoutCoin(
        int typeIDA,
        int kind,
        int amount,
        int posX,
        int posY,
        int delay,
        int step,
        boolean listed
    ) {
        lastCreated=allocate(7, 1, 0);
        lastCreated.posX=posX;
        lastCreated.posY=posY;
        
        lastCreated.display=new Sprite(GameWorld.anims[4], 0, 0);
        int a = 0;
        // Coin kinds 0, 2 and 3 use poses 22, 24 and 26. Any other kind gets pose 0.
        if(kind==0) {
            a = 22;
        } else if(kind == 2) {
            a = 24;
        } else if(kind == 3) {
            a = 26;
        }
        lastCreated.display.setPose(a, 1);
        lastCreated.extraValues[0] = kind;
        lastCreated.extraValues[1] = amount;
        lastCreated.extraValues[8] = delay;
        lastCreated.extraValues[9] = 0;
        lastCreated.extraValues[10] = 0;
        lastCreated.extraValues[15] = step;
        if(listed){
            Placement pl = GameWorld.createCoinEntry(kind, amount, posX, posY, 0, -1, -1, -1, delay, step );
            lastCreated.extraValues[16] = pl.values[0];
        }
        if(GameWorld.mode==2) {
            GameWorld.stopCue();
        }
        GameWorld.triggerEvent(12, false);
        return lastCreated;
    }
    /**
     * Like createPayoutCoin but keeps price, floor, pos and type for the payout, and step is 1.
     */
    public static GameObject createCoin(
        int layer,
        int kind,
        int amount,
        int posX,
        int posY,
        int price,
        int floor,
        int pos,
        int type,
        boolean listed
    ) {
        lastCreated=allocate(7, layer, 0);
        lastCreated.posX=posX;
        lastCreated.posY=posY;
        lastCreated.display=new Sprite(GameWorld.anims[4],0,0);
        int a = 0;
        if(kind==0) {
            a = 22;
        } else if(kind == 2) {
            a = 24;
        } else if(kind==3) {
            a = 26;
        }
        lastCreated.display.setPose(a, 1);
        lastCreated.extraValues[0] = kind;
        lastCreated.extraValues[1] = amount;
        // The delay is 1000 ticks, or random%1000 while isHeld(0); Java's % keeps the sign, so
        // -999 to 999, and any non-positive delay starts the flight on the first tick.
        if(!GameWorld.isHeld(0)) {
            lastCreated.extraValues[8] = 1000;
        } else {
            lastCreated.extraValues[8] = (GameWorld.random.nextInt())%1000;
        }
        lastCreated.extraValues[9]=0;
        lastCreated.extraValues[11]=price;
        lastCreated.extraValues[12]=floor;
        lastCreated.extraValues[13]=pos;
        lastCreated.extraValues[14]=type;
        lastCreated.extraValues[10]=0;
        lastCreated.extraValues[15]=1;
        if(listed){
            Placement pl = GameWorld.createCoinEntry(kind, amount, posX, posY, lastCreated.extraValues[11], lastCreated.extraValues[12], lastCreated.extraValues[13], lastCreated.extraValues[14], lastCreated.extraValues[8], lastCreated.extraValues[15] );
            lastCreated.extraValues[16] = pl.values[0];
        }
        return lastCreated;
    }
    /**
     * Acts only when the phase changes; the phase is stored in both cases.
     */
    private void setPhase(int i) {
        if(i != extraValues[9]) {
            switch(i) {
                // Flight start: pose by kind, an 800-tick timer, start at the current screen
                // position, end at HUD table entries for kinds 0 and 2 or 25 px above the
                // placement for kind 3.
                case 1: {
                    int j = 0;
                    if(extraValues[0] == 0) {
                        j = 8;
                    } else if(extraValues[0] == 2) {
                        j = 9;
                    } else if(extraValues[0] == 3) {
                        j = 28;
                    }
                    display.setPose(j, -1);
                    extraValues[8]=800;
                    updateScreenPos();
                    extraValues[2]=screenX;
                    extraValues[3]=screenY;
                    if(extraValues[0]==0) {
                        extraValues[6]=GameWorld.attributeTable[4][6][2];
                        extraValues[7]=GameWorld.attributeTable[4][6][3];
                    } else if(extraValues[0]==2) {
                        extraValues[6]=GameWorld.attributeTable[4][9][2];
                        extraValues[7]=GameWorld.attributeTable[4][9][3]; 
                    } else if(extraValues[0]==3) {
                        int q[] = GameWorld.placementPos(extraValues[12], extraValues[13], 0);
                        extraValues[6]=GameWorld.worldToScreenX(q[0]);
                        extraValues[7]=GameWorld.worldToScreenY(q[1])-25;
                    }
                    // The middle point sits a quarter of the way in x and three quarters in y:
                    // from (100,300) to (20,20) it is (80,90).
                    extraValues[4]=extraValues[2]+((extraValues[6]-extraValues[2])>>2);
                    extraValues[5]=extraValues[3]+(3*(extraValues[7]-extraValues[3])>>2);
                    break;
                }
                case 2: {
                    // Credit, only for positive amounts: kinds other than 3 show "+ amount" and
                    // add a resource; kind 3 shows "- amount" and lowers the placement's
                    // values[4], resetting it to 10 at 0 or below.
                    if(extraValues[1]>0) {
                        if(extraValues[0]!=3) {
                            GameWorld.addText("+ "+GameWorld.formatNumber(extraValues[1], GameWorld.guiTextFormat, "\u00a0"), 1000, (screenX+30), (screenY+15), 0, -60);
                            GameWorld.addResource(extraValues[0], extraValues[1]);
                        } else {
                            GameWorld.addText("- "+GameWorld.formatValue(extraValues[1]), 5000, (screenX+30), (screenY+15), 0, -60);
                            Placement pl = GameWorld.findPlacement(extraValues[12], extraValues[13], 0).sprites[0];
                            pl.values[4]-=extraValues[1];
                            if(GameWorld.findPlacement(extraValues[12], extraValues[13], 0).sprites[0].values[4]<=0) {
                                GameWorld.findPlacement(extraValues[12], extraValues[13], 0).sprites[0].values[4]=10;
                            }
                        }
                        // Kind 2 coins with step 1 also reward their placement.
                        if(extraValues[0]==2 && extraValues[15]==1) {
                            GameWorld.rewardPlacement(extraValues[12], extraValues[13], extraValues[14], extraValues[1]);
                        }
                    }
                    // The coin list entry is updated with 13 and the coin removed, credited or
                    // not.
                    GameWorld.coinList().updateEntry(extraValues[16], 13);
                    unlink();
                    break;
                }
            }
        }
        extraValues[9]=i;
    }
    /**
     * Builds a type 6 item on layer 5 at priority 1000, not dragged or dropped, with its animation
     * frozen; fromX and toX are screen x ends of the later flight, baseY its y. The object is left
     * only in lastCreated.
     */
    public static void createItem(
        int posX,
        int posY,
        int fromX,
        int toX,
        int baseY
    ) {
        lastCreated=allocate(6, 5, 0);
        lastCreated.flags&=~0x40000;
        lastCreated.flags&=~2;
        lastCreated.flags&=~1;
        lastCreated.flags|=0x100000;
        lastCreated.timer=0;
        lastCreated.velocityX=fromX;
        lastCreated.velocityY=baseY;
        lastCreated.targetX=toX;
        lastCreated.posX=posX;
        lastCreated.posY=posY;
        lastCreated.priority=1000;
        lastCreated.attributes=new int[2];
        lastCreated.attributes[1]=0;
        lastCreated.display=new Sprite(GameWorld.bigAnims[4],lastCreated.posX, lastCreated.posY);
        lastCreated.display.setPose(GameWorld.cursorPose,-1);
    }
    /**
     * Builds a type 8 door on layer 0 with kind, floor, pos and place in attributes 0 to 3.
     */
    public static GameObject createDoor(
        int xPos,
        int yPos,
        int kind,
        int floor,
        int pos,
        int place
    ) {
        lastCreated=allocate(8, 0, 0);
        lastCreated.posX=xPos;
        lastCreated.posY=yPos;
        lastCreated.attributes=new int[4]; 
        lastCreated.attributes[0] = kind;
        lastCreated.attributes[1] = floor;
        lastCreated.attributes[2] = pos;
        lastCreated.attributes[3] = place;
        lastCreated.display = new Sprite(GameWorld.bigAnims[0], lastCreated.posX, lastCreated.posY);
        lastCreated.display.setPose(7, 1);
        return lastCreated;
    }
    /**
     * Builds a type 9 switch on layer 0 at priority -100, ahead of priority-0 objects, so it is
     * drawn first and picked last in its layer. attributes[5] starts as action and is the
     * appearance state read by tick, draw and pick.
     */
    public static void createSwitch(
        int floor,
        int pos,
        int trapID,
        int type,
        int action
    ) {
        lastCreated = allocate(9, 0, -100);
        int[] spot = GameWorld.placementPos(floor, pos, 4);
        lastCreated.posX=spot[0];
        lastCreated.posY=spot[1];
        lastCreated.attributes=new int[6];
        lastCreated.attributes[2]=trapID;
        lastCreated.attributes[1]=type;
        lastCreated.attributes[3]=floor;
        lastCreated.attributes[4]=pos;
        lastCreated.attributes[5]=action;
        lastCreated.timer=0;
        // The sprite comes from trap table columns 17, 18 and 19: sheet, pose and order.
        short
        kind = GameWorld.findAttribute(5, trapID, 17),
        sprite = GameWorld.findAttribute(5, trapID, 18),
        order = GameWorld.findAttribute(5, trapID, 19);
        lastCreated.display = new Sprite(GameWorld.anims[kind], lastCreated.posX, lastCreated.posY);
        lastCreated.display.setPose(sprite,-1);
        lastCreated.display.order = order;
        lastCreated.shadowDisplay = new Sprite(GameWorld.anims[0], lastCreated.posX, lastCreated.posY);
        lastCreated.shadowDisplay.setPose(9, -1);
    }
    /**
     * Matches attributes[1], the type given to createSwitch; returns null when no switch matches.
     */
    static GameObject findSwitchById(int id) {
        for(int layer = 0; layer<6; layer++) {
            GameObject current = slotHeads[layer];
            while(current != null) {
                if(
                    current.typeId == 9 &&
                    current.attributes[1]==id
                ) {
                    return current;
                }
                current = current.nextInSlot;
            }
        }
        return null;
    }
    /**
     * Appearances 0 and 1 rebuild the idle sprite from trap columns 17 to 19. Appearance 3 plays
     * columns 20 to 22 with the loop count from column 16 and moves the objects at pos and pos+1
     * to placement points 5 and 6, busy and without random scripts. Any value is then recorded in
     * the placement and attributes[5].
     */
    public final void changeAppearance(int i) {
        Placement self = GameWorld.findPlacement(attributes[3], attributes[4], 4);
        switch(i) {
            case 0: {
                short
                kind = GameWorld.findAttribute(5, attributes[2], 17),
                sprite = GameWorld.findAttribute(5, attributes[2], 18),
                order = GameWorld.findAttribute(5, attributes[2], 19);
                display = new Sprite(GameWorld.anims[kind], posX, posY);
                display.setPose(sprite, -1);
                display.order = order;
                break;
            }
            case 1: {
                short
                kind = GameWorld.findAttribute(5, attributes[2], 17),
                sprite = GameWorld.findAttribute(5, attributes[2], 18),
                order = GameWorld.findAttribute(5, attributes[2], 19);
                display = new Sprite(GameWorld.anims[kind], posX, posY );
                display.setPose(sprite,-1);
                display.order=order;
                break;
            }
            case 3: {
                GameWorld.triggerEvent(8, false);
                short
                kind = GameWorld.findAttribute(5, attributes[2], 20),
                sprite = GameWorld.findAttribute(5, attributes[2], 21),
                order = GameWorld.findAttribute(5, attributes[2], 22),
                plays = GameWorld.findAttribute(5, attributes[2], 16);
                display=new Sprite(GameWorld.anims[kind], posX, posY);
                display.setPose(sprite, plays);
                display.order=order;
                Placement
                pL, pR;
                pL=GameWorld.findPlacement(attributes[3],attributes[4],0).sprites[0];
                pR=GameWorld.findPlacement(attributes[3],attributes[4]+1,0).sprites[0];
                int[] q, w;
                q=GameWorld.placementPos(attributes[3],attributes[4],5);
                w=GameWorld.placementPos(attributes[3],attributes[4],6);
                int
                a = pL.values[2],
                b = pR.values[2];
                GameObject
                r=GameWorld.objects[a],
                t=GameWorld.objects[b];
                r.attributes[43]=1;
                t.attributes[43]=1;
                r.posX=q[0];
                r.posY=q[1];
                t.posX=w[0];
                t.posY=w[1];
                // Both objects get base state 11 plus the offset in trap column 15, and bit 0x80
                // is cleared in their placements.
                short scriptOffset = GameWorld.findAttribute(5, attributes[2], 15);
                r.attributes[41]=-1;
                t.attributes[41]=-1;
                r.setBaseState(scriptOffset+11);
                t.setBaseState(scriptOffset+11);
                pL.values[9]&=~0x80;
                pR.values[9]&=~0x80;
                break;
            }
        }
        self.sprites[0].values[2] = i;
        attributes[5]=i;
        GameWorld.refreshPlacements();
    }
    /**
     * Builds a type 10 group on layer 1 at the placement, then pays out: an income coin (kind 2)
     * to the right and a percent coin (kind 3) to the left of the parent. The parent gets a random
     * idle script at priority 3, a 5000 to 20000 tick spawn timer and base state 4.
     */
    public static void spawnGroup(int parentObjectID, int type, int parentTypeID, int itemPrice, int floor, int pos) {
        lastCreated=allocate(10, 1, 0);
        int[] spot = GameWorld.placementPos(floor, pos, 0);
        lastCreated.posX=spot[0];
        lastCreated.posY=spot[1];
        lastCreated.attributes=new int[7];
        lastCreated.attributes[1]=parentTypeID;
        lastCreated.attributes[2]=parentObjectID;
        lastCreated.attributes[3]=type;
        lastCreated.attributes[4]=0;
        lastCreated.attributes[5]=floor;
        lastCreated.attributes[6]=pos;
        lastCreated.priority=0;
        lastCreated.timer=0;
        short kind = GameWorld.findAttribute(3, parentTypeID, 1);
        // The table pose is halved, so a stored 6 gives pose 3.
        int sprite = GameWorld.findAttribute(3, parentTypeID, 2)/2;
        short order = GameWorld.findAttribute(3, parentTypeID, 3);
        lastCreated.display=new Sprite(GameWorld.anims[kind], lastCreated.posX, lastCreated.posY);
        lastCreated.display.setPose(sprite, 1);
        lastCreated.display.order=order;
        short
        income = GameWorld.findAttribute(3, parentTypeID, 14),
        percent = GameWorld.findAttribute(3, parentTypeID, 15);
        
        // The percent share of the placement's values[4]: 200 at 15 percent gives 30.
        int a = GameWorld.findPlacement(floor,pos,0).sprites[0].values[4]*percent/100;
        // nextInt()%50 lies in -49 to 49, so offsets run from -14 to 84 px.
        int rX=35+(GameWorld.random.nextInt())%50;
        int rY=35+(GameWorld.random.nextInt())%50;
        if(income>0) {
            createCoin(1, 2, income, GameWorld.objects[parentObjectID].posX+rX, GameWorld.objects[parentObjectID].posY+7, 1, floor, pos, type,true);
        }
        if(percent>0) {
            createCoin(1, 3, a, GameWorld.objects[parentObjectID].posX-rY, GameWorld.objects[parentObjectID].posY+7, 1, floor, pos, type,true);
        }
        GameWorld.objects[parentObjectID].attributes[41]=0;
        GameWorld.objects[parentObjectID].queueRun(spawnScriptsA[GameWorld.randomRange(0, spawnScriptsA.length)], 3);
        GameWorld.objects[parentObjectID].spawnTimer=GameWorld.randomRange(5000, 20000);
        GameWorld.objects[parentObjectID].setBaseState(4);
        Placement
        pl = GameWorld.findPlacement(floor,pos,0).sprites[0];
        // The placement's values[5] is set to -10000 once the group is made.
        pl.values[5]=-10000;
    }
    /**
     * Builds the type 12 ship on layer 5 at priority 1000, in hand (bit 1), not flying, landing
     * disarmed and animation frozen; attributes[0] and [1] count collected chests by kind.
     */
    public static void createPlayerShip(int xPos, int yPos) {
        lastCreated=allocate(12, 5, 0);
        lastCreated.flags&=~0x40000;
        lastCreated.flags|=1;
        lastCreated.flags&=~2;
        lastCreated.flags|=0x100000;
        lastCreated.flags&=~0x20;
        lastCreated.timer=0;
        lastCreated.posX=xPos;
        lastCreated.posY=yPos;
        lastCreated.priority=1000;
        lastCreated.attributes=new int[3];
        lastCreated.attributes[0]=0;
        lastCreated.attributes[1]=0;
        lastCreated.display=new Sprite(GameWorld.bigAnims[15],lastCreated.posX, lastCreated.posY);
        lastCreated.display.setPose(GameWorld.cursorPose,-1);
        // Ship levels 0, 1 and 2 give 1, 2 and 3 shots. Any other level leaves attributes[2] at 0.
        switch(GameWorld.shipLevel) {
            case 0: {
                lastCreated.display.order=0;
                lastCreated.attributes[2]=1;
                return;
            }
            case 1: {
                lastCreated.display.order=1;
                lastCreated.attributes[2]=2;
                return;
            }
            case 2: {
                lastCreated.display.order=2;
                lastCreated.attributes[2]=3;
                break;
            }
        }
    }
    /**
     * Builds a type 13 chest on layer 4; only kinds 0 and 1 get a display.
     */
    private static void createChest(int xPos, int yPos, int a) {
        lastCreated=allocate(13, 4, 0);
        lastCreated.timer=0;
        lastCreated.posX=xPos;
        lastCreated.posY=yPos;
        lastCreated.priority=1000;
        lastCreated.attributes=new int[1];
        lastCreated.attributes[0]=a;
        if(a==0) {
            lastCreated.display=new Sprite(GameWorld.bigAnims[4],lastCreated.posX, lastCreated.posY);
            lastCreated.display.setPose(8,-1);
        }
        if(a==1) {
            lastCreated.display=new Sprite(GameWorld.bigAnims[15],lastCreated.posX, lastCreated.posY);
            lastCreated.display.setPose(1,-1);
        }
    }
    /**
     * Lays out chests in a grid read from config by arrID: x starts at width-rx and steps rx+5
     * inside each row, and y starts at 65 and steps ry+5 per row. With width 800 and rx 300 the
     * grid starts at x 500.
     */
    static void populateGrid(int arrID, int lineID) {
        int rows = 0;
        int cols = 0;
        int rx = 300;
        int ry = 30;
        int funds = -1;
        int boxes = 0;
        int[] useChest = null;
        switch(arrID) {
            case 0:
                cols=GameWorld.config[43][0];
                rows=GameWorld.config[44][0];
                rx=GameWorld.config[49][0];
                ry=GameWorld.config[50][0];
                // Grid 0 draws config[55] random cells to get kind 1 chests; two equal draws mark
                // one cell, so fewer may appear.
                useChest = new int[boxes = GameWorld.config[55][0]];
                for(int i=0; i<boxes; i++) {
                    useChest[i] = GameWorld.randomRange(0, cols*rows);
                }
                break;
            case 1:
                cols=GameWorld.config[45][0];
                rows=GameWorld.config[46][0];
                rx=GameWorld.config[51][0];
                ry=GameWorld.config[52][0];
                funds=GameWorld.config[56][0];
                break;
            case 2:
                cols=GameWorld.config[47][0];
                rows=GameWorld.config[48][0];
                rx=GameWorld.config[53][0];
                ry=GameWorld.config[54][0];
                funds=GameWorld.config[57][0];
                break;
        }
        int 
        left = GameWorld.width-rx,
        x = left,
        y = 65;
        for(int i = 0; i<cols; i++) {
            for(int j = 0; j<rows; j++) {
                if(arrID == 0) {
                    boolean found = false;
                    for(int k = 0; k<boxes; k++) {
                        if(useChest[k] == i*rows+j) {
                            found=true;
                        }
                    }
                    if(found) {
                        createChest(x, y, 1);
                    } else {
                        createChest(x, y, 0);
                    }
                } else {
                    // Other grids give each cell a funds-percent chance of a kind 1 chest: funds
                    // 20 means a draw below 20 out of 0 to 99.
                    int k = GameWorld.randomRange(0, 100);
                    if(k<funds) {
                        createChest(x, y, 1);
                        boxes++;
                    } else {
                        createChest(x, y, 0);
                    }
                }
                x+=rx+5;
            }
            y+=ry+5;
            x=left;
        }
    }
    /**
     * First pass over the script bytes: counts tracks, blocks and commands to size the tables, and
     * stores per script its track count, first track and highest block frame. Byte values are
     * signed, and 16-bit fields are low byte first, so bytes 0x10, 0x01 read as 272.
     */
    static void loadScripts(int arrID) {
        GameObject.scriptBytes=GameWorld.readScripts(0);
        int g = 0;
        scriptCount=scriptBytes[g++];
        trackCount = 0;
        blockCount = 0;
        commandCount = 0;
        scriptHeaders=new short[scriptCount*3];
        for(int h=0; h<scriptCount; h++) {
            int i = h*3;
            g+=2;
            scriptHeaders[i]=scriptBytes[g++];
            scriptHeaders[i+2]=(short)trackCount;
            g+=2;
            short a = 0;
            for(int m=0; m<scriptHeaders[i]; m++) {
                int j;
                // Only type 3 tracks carry blocks; the three skipped bytes are a type byte and the
                // 2-byte value loadCommands stores in trackTable.
                if(scriptBytes[g++] == 3) {
                    trackCount++;
                    g+=3;
                    j=(scriptBytes[g]&255)+((scriptBytes[g+1]&255)<<8);
                    blockCount+=j;
                    g+=2;
                } else {
                    j = 0;
                }
                if(j != 0) {
                    for(int p=0; p<j; p++) {
                        short w=(short)((scriptBytes[g]&255)+((scriptBytes[g+1]&255)<<8));
                        if(w>a) {
                            a=w;
                        }
                        g+=2;
                        short commands=scriptBytes[g++];
                        // Operand sizes per opcode: 41, 43, 44 and 106 take 4 bytes, 42 and 105
                        // take 1; other opcodes take none.
                        for(int q=0; q<commands; q++) {
                            switch(scriptBytes[g++]) {
                                case 41: {
                                    g+=4;
                                    commandCount++;
                                    break;
                                }
                                case 42: {
                                    g++;
                                    commandCount++;
                                    break;
                                }
                                case 43: {
                                    g+=4;
                                    commandCount++;
                                    break;
                                }
                                case 44: {
                                    g+=4;
                                    commandCount++;
                                    break;
                                }
                                case 105: {
                                    g++;
                                    commandCount++;
                                    break;
                                }
                                case 106: {
                                    g+=4;
                                    commandCount++;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // The highest block frame becomes the script's last frame, where stepScript wraps.
            scriptHeaders[i+1]=a;
        }
        GameObject.trackTable=new short[trackCount*3];
        GameObject.blockTable=new short[blockCount*3];
        GameObject.commandTable=new short[commandCount*5];
    }
    /**
     * Second pass over the same bytes, filling the tables sized by loadScripts, which must have
     * run first. It starts after the script count byte and skips each 5-byte script header.
     */
    static void loadCommands() {
        int c = 0;
        short command = 0;
        int track = 0;
        int block = 0;
        c++;
        for(int g=0; g<scriptCount; g++) {
            int i = g*3;
            c+=5;
            int firstTrack = track;
            for(int m=track; m<firstTrack+scriptHeaders[i]; m++) {
                int prevBlock = -1;
                short prevCommand = -1;
                short blocks;
                switch(scriptBytes[c++]) {
                    case 3: {
                        int o=track*3;
                        c++;
                        trackTable[o]=(short)((scriptBytes[c]&255)+((scriptBytes[c+1]&255)<<8));
                        c+=2;
                        short r=(short)((scriptBytes[c]&255)+((scriptBytes[c+1]&255)<<8));
                        c+=2;
                        trackTable[o+1]=r;
                        blocks=r;
                        trackTable[o+2]=(short)block;
                        track++;
                        break;
                    }
                    default:
                        blocks=0;
                        break;
                }
                if(blocks != 0) {
                    int firstBlock = block;
                    for(int p=block; p<firstBlock+blocks; p++) {
                        int bo=block*3;
                        short frame=(short)((scriptBytes[c]&255)+((scriptBytes[c+1]&255)<<8));
                        c+=2;
                        blockTable[bo]=frame;
                        short count=scriptBytes[c++];
                        blockTable[bo+2]=command;
                        blockTable[bo+1]=count;
                        short firstCommand = command;
                        for(int u=command; u<firstCommand+count; u++) {
                            int o=command*5;
                            short s=scriptBytes[c++];
                            commandTable[o+1]=0;
                            switch(s) {
                                // For keyframe 41, once the track has an earlier keyframe, that
                                // one gets its per-frame x/y step from the value difference over
                                // the frame gap through fixedDiv; the last keyframe of a track
                                // keeps step 0.
                                case 41: {
                                    commandTable[o]=s;
                                    commandTable[o+1]=(short)((scriptBytes[c]&255)+((scriptBytes[c+1]&255)<<8));
                                    c+=2;
                                    commandTable[o+2]=(short)((scriptBytes[c]&255)+((scriptBytes[c+1]&255)<<8));
                                    c+=2;
                                    commandTable[o+3]=0;
                                    commandTable[o+4]=0;
                                    if(prevBlock!=-1) {
                                        // per-frame step from the previous keyframe to this one
                                        int x=(blockTable[bo]-blockTable[prevBlock*3])<<8;
                                        commandTable[prevCommand*5+3]=(short)GameWorld.fixedDiv((commandTable[o+1]-commandTable[prevCommand*5+1])<<8, x);
                                        commandTable[prevCommand*5+4]=(short)GameWorld.fixedDiv((commandTable[o+2]-commandTable[prevCommand*5+2])<<8, x);
                                    }
                                    prevBlock=block;
                                    prevCommand=command;
                                    break;
                                }
                                case 42: {
                                    commandTable[o+1]=scriptBytes[c++];
                                    break;
                                }
                                case 43: {
                                    // The 32-bit flag word is cut to 16 bits, so bit 0x800000 is
                                    // carried over as 0x10.
                                    int q=scriptBytes[c]&255|(scriptBytes[c+1]&255)<<8|
                                    ((scriptBytes[c+2]&255)<<16|
                                    (scriptBytes[c+3]&255)<<24);
                                    commandTable[o+1]=(short)q;
                                    if((q & 0x800000)!=0) {
                                        commandTable[o+1]|=0x10;
                                    }
                                    c+=4;
                                    break;
                                }
                                case 44: {
                                    int q=scriptBytes[c]&255|(scriptBytes[c+1]&255)<<8|
                                    ((scriptBytes[c+2]&255)<<16|
                                    (scriptBytes[c+3]&255)<<24);
                                    commandTable[o+1]=(short)q;
                                    if((q & 0x800000)!=0) {
                                        commandTable[o+1]|=0x10;
                                    }
                                    c+=4;
                                    break;
                                }
                                case 105: {
                                    commandTable[o+1]=scriptBytes[c++];
                                    break;
                                }
                                case 106: {
                                    commandTable[o+1]=(short)((scriptBytes[c]&255)+((scriptBytes[c+1]&255)<<8));
                                    c+=2;
                                    commandTable[o+2]=(short)((scriptBytes[c]&255)+((scriptBytes[c+1]&255)<<8));
                                    c+=2;
                                    break;
                                }
                            }
                            // Every opcode is stored, including ones that have no case above.
                            commandTable[o]=s;
                            command++;
                        }
                        block++;
                    }
                }
            }
        }
        // The bytes are released, so loadScripts must run again before another loadCommands.
        GameObject.scriptBytes=null;
    }
    /**
     * Restarts a script's tracks: frame 0, no step, block 0 or -1 when the track has no blocks,
     * flag bits cleared. [4], [5], [7] and [8] keep their values until a keyframe sets them.
     */
    private static void initTrackStates(int[][] track, int scriptIndex) {
        int j = scriptIndex*3+2;
        track[0][0]=0;
        track[0][1]=scriptIndex;
        for(int g=1; g<GameObject.scriptHeaders[scriptIndex*3]+1; g++) {
            track[g][0]=0; 
            track[g][1]=0;
            int k = (scriptHeaders[j]+(g-1))*3;
            track[g][2]=trackTable[k];
            if(trackTable[k+1]==0) {
                track[g][3]=-1;
            } else {
                track[g][3]=0;
            }
            track[g][6]=0;
        }
    }
    /**
     * A layer of -1 leaves the object unlinked, so it is neither ticked, drawn nor picked.
     */
    private static GameObject allocate(int typeId, int layer, int pri) {
        GameObject g;
        g=new GameObject();
        g.typeId=typeId;
        g.priority=pri;
        if(layer>-1) {
            insertIntoSlot(g, layer);
        }
        g.shadowDisplay=null;
        return g;
    }
    /**
     * Bit 0x20000 only stops drawing; the object still ticks and can be touched.
     */
    public final void setHidden(boolean flag) {
        if(flag) {
            flags|=0x20000;
        } else {
            flags&=~0x20000;
        }
    }
    static {
        // Screen size must be known in PixelScanner when this class is first used.
        screenBottom = PixelScanner.height;
        startX = PixelScanner.width>>1;
        startY = PixelScanner.height>>1;
        slotHeads = new GameObject[6];
        slotTails = new GameObject[6];
        slotFlags = new int[6];
        spawnScriptsA = new int[] {
            6,5,5
        };
        spawnStatesA = new int[] {
            3, 4, 0
        };
        spawnScriptsB = new int[] {
            3, 3
        };
        sequenceIds = new int[][] {
            {3, 8, 0, 14, 3, 8, 0, 14, 3, 8, 0, 15}
        };
        scriptHeaders = null;
        trackTable = null;
        blockTable = null;
        commandTable = null;
        // Counts stay -1 until loadScripts fills them.
        scriptCount = trackCount = blockCount = commandCount = -1;
        scriptBytes = null;
    }
}
