import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * One test a job, on the level that GameWorld.init builds, driven as a player would.
 */
public class GameTest {
    @Before
    public void start() {
        GameWorld.init();
        // Seeding after init makes the rolls in every test's frames the same on each run.
        GameWorld.random.setSeed(7);
        // One frame puts a drawn level in the buffer before any pixel is read.
        Play.frames(1);
    }

    @Test
    public void levelStartsAndDraws() {
        assertEquals(0x4682b4, Play.pixel(240, 140));   // hero
        // Spot (80, 200) with a 24 x 40 box anchored at its bottom centre covers y 160 to 200.
        assertEquals(0x3cb371, Play.pixel(80, 180));    // character 0
        assertEquals(0x3cb371, Play.pixel(160, 180));   // character 1
        assertEquals(0xffff60, Play.pixel(66, 154));    // its linked item, at the top-left corner
        // The switch at (120, 296) is 16 px tall, so it covers y 280 to 296.
        assertEquals(0x8b5a2b, Play.pixel(120, 290));   // switch
        assertEquals(0xa0522d, Play.pixel(420, 230));   // door
        assertEquals(0xe04040, Play.pixel(300, 84));    // item
        assertEquals(0xd0d0f0, Play.pixel(330, 240));   // ship
        assertEquals(0x303048, Play.pixel(215, 8));     // HUD panel
        assertEquals(18, Play.count(13));               // chest grid, mostly right of the screen
    }

    @Test
    public void shippedScriptsLoadAndPlay() {
        // the idle script bobs the hero's box
        int top = 0;
        for(int f=0; f<20; f++) {
            Play.frames(1);
            top = Math.max(top, Play.pixel(240, 118) == 0x4682b4 ? 1 : 0);
        }
        assertEquals(1, top);
        GameObject c = GameWorld.objects[1];
        c.attributes[41] = -1;  // no idle spawn roll while the scripts are played through
        short[] headers = (short[])Play.get(null, GameObject.class, "scriptHeaders");
        // There are three shorts a script for 12 scripts; the second of each is read as the
        // script's length in frames.
        assertEquals(36, headers.length);
        for(int k=0; k<12; k++) {
            Play.call(c, "resetStates");
            Play.call(c, "setScriptIndex", k, true);
            // a failing step would fall back to the default script before the end
            for(int f=1; f<headers[k*3+1]; f++) {
                Play.frames(1);
                assertEquals("script "+k, k, Play.state(c, "scriptIndex"));
            }
        }
        // a character left idle picks an idle run (5 or 6) now and then
        c.attributes[41] = 0;
        boolean run = false;
        for(int f=0; f<600 && !run; f++) {
            Play.frames(1);
            run = Play.state(c, "scriptIndex") == 5 || Play.state(c, "scriptIndex") == 6;
        }
        assertTrue(run);
    }

    @Test
    public void characterTapMakesCoinThatPaysIntoHud() {
        Play.tap(80, 190);
        assertEquals(1, Play.count(7));
        // The 500 ms cooldown has not run out yet.
        Play.tap(80, 190);  // within the cooldown: no second coin
        assertEquals(1, Play.count(7));
        GameObject coin = GameObject.findByType(7);
        // The coin heads to y 140, 60 px above the spot, and its 12 px box covers 128 to 140.
        Play.tap(80, 134);  // the coin sits clear above the character
        assertEquals(1, coin.extraValues[9]);
        Play.frames(25);
        // 120 is position 0's funds from init; the 200 below adds position 1's 80.
        assertEquals(120, GameWorld.resources[0]);
        assertEquals(0, Play.count(7));
        assertEquals(13, GameWorld.coinList().sprites[0].values[1]);
        // a coin that leaves the screen flies to the HUD by itself
        Play.frames(10);
        Play.tap(160, 190);
        coin = GameObject.findByType(7);
        // viewX becomes 402 - 240 = 162, and the coin's box at x 160 spans 154 to 166.
        GameWorld.focusCamera(402, 160);  // its box straddles the left edge: still in view, it waits
        Play.frames(1);
        assertEquals(0, coin.extraValues[9]);
        // viewX becomes 1760, which puts the coin far outside the view.
        GameWorld.focusCamera(2000, 160);
        Play.frames(1);
        assertEquals(1, coin.extraValues[9]);
        Play.frames(25);
        assertEquals(200, GameWorld.resources[0]);
    }

    @Test
    public void switchSetsTrapToWorkAndPaysOut() {
        GameObject a = GameWorld.objects[0], b = GameWorld.objects[1];
        Play.tap(120, 290);
        // The switch moves the characters to spots 5 and 6, (40, 300) and (200, 300).
        assertEquals(40, a.posX);
        assertEquals(300, a.posY);
        assertEquals(200, b.posX);
        assertEquals(1, a.attributes[43]);
        assertEquals(1, b.attributes[43]);
        assertEquals(11, Play.state(a, "scriptIndex"));
        Play.frames(50);
        // With attribute 43 cleared, they are back at (80, 200) and (160, 200).
        assertEquals(80, a.posX);
        assertEquals(200, a.posY);
        assertEquals(160, b.posX);
        assertEquals(0, a.attributes[43]);
        assertEquals(10, Play.state(b, "scriptIndex"));
        assertEquals(1, GameObject.findByType(9).attributes[5]);
        Play.frames(50);
        // 50 matches the payout in column 14 of table 5.
        assertEquals(50, GameWorld.resources[0]);
    }

    @Test
    public void doorWithZeroHeldBringsGroup() {
        int[] funds = GameWorld.findPlacement(0, 1, 0).sprites[0].values;
        Play.tap(420, 245);  // without 0 held nothing happens
        assertEquals(0, Play.count(10));
        PixelScanner.key('0', true);
        Play.tap(420, 245);
        assertEquals(1, Play.count(10));
        assertEquals(2, Play.count(7));
        // A nonzero values[5] marks the placement as taken, so a later tap brings no group.
        assertEquals(-10000, funds[5]);
        Play.frames(60);
        // 30 matches the income in column 14 of table 3.
        assertEquals(30, GameWorld.resources[2]);
        assertEquals(80+30-20, funds[4]);  // the income adds to the funds, the expense takes 25 %
        Play.tap(420, 245);  // the placement is taken: no second group
        assertEquals(0, Play.count(7));
        Play.tap(120, 290);  // the switch makes the character busy
        Play.tap(420, 245);
        assertEquals(127<<8, GameWorld.resources[5]);
        assertEquals(0, Play.count(7));
    }

    @Test
    public void itemDroppedOnHeroIsDelivered() {
        GameObject item = GameObject.findByType(6);
        Play.press(300, 85);
        Play.move(350, 40);  // kept out of the top quarter
        assertEquals(100, item.posY);
        Play.move(350, 200);
        Play.release(350, 200);  // a miss leaves it where it was left
        // The item keeps the 5 px offset between the press at y 85 and its base at y 90, so a
        // release at 200 leaves it at 205.
        assertEquals(350, item.posX);
        assertEquals(205, item.posY);
        assertEquals(0, GameWorld.resources[1]);
        Play.press(350, 200);
        Play.move(240, 150);
        Play.release(240, 150);
        assertEquals(1, GameWorld.resources[1]);
        assertEquals(1, Play.count(2));  // the effect at the hero
        // each play of script 8 starts again from its frame 0
        int plays = 0, last = 99;
        for(int f=0; f<80; f++) {
            int frame = ((int[][])Play.get(GameWorld.hero, GameObject.class, "scriptTracks"))[0][0];
            if(Play.state(GameWorld.hero, "scriptIndex") == 8 && frame < last) {
                plays++;
            }
            last = Play.state(GameWorld.hero, "scriptIndex") == 8 ? frame : 99;
            Play.frames(1);
        }
        assertEquals(3, plays);
        assertEquals(0, Play.count(2));
        assertTrue(item.posX > 480);  // flew off sideways
        Play.frames(10);
        assertEquals(0, Play.count(6));
    }

    @Test
    public void shipLaunchesTwiceAndCollectsChests() {
        GameObject hero = GameWorld.hero, ship = GameObject.findByType(12);
        Play.press(330, 245);
        Play.move(240, 150);
        Play.release(240, 150);
        assertNotNull(GameWorld.shipParts);
        Play.frames(10);  // the hero rides it to x 50
        assertTrue(hero.posX <= 50);
        GameObject cursor = GameWorld.aimCursor;
        assertNotNull(cursor);
        assertEquals(cursor.posX, ship.posX);
        // released on the cursor: cancelled, the markers go
        Play.press(ship.posX, ship.posY);
        Play.move(ship.posX+30, ship.posY-30);
        assertEquals(cursor.posX, ship.posX);
        Play.release(ship.posX, ship.posY);
        Play.frames(1);
        // Bit 0x20000 is set while a marker is hidden.
        assertTrue((GameWorld.shipParts[1].flags & 0x20000) != 0);
        // pulled back: the markers show on the other side; released: it flies
        Play.press(ship.posX, ship.posY);
        Play.move(ship.posX-80, ship.posY+60);
        GameObject marker = GameWorld.shipParts[1];
        assertEquals(0, marker.flags & 0x20000);
        assertTrue(marker.posX > cursor.posX && marker.posY < cursor.posY);
        Play.release(ship.posX-80, ship.posY+60);
        int landing = 0;
        for(int f=0; f<200 && ship.posY != 225; f++) {
            Play.frames(1);
            landing = Math.max(landing, GameWorld.viewX());  // the camera follows the flight
        }
        assertEquals(225, ship.posY);
        assertTrue(landing > 0);
        int collected = ship.attributes[0]+ship.attributes[1];
        assertTrue(collected > 0);
        // Each chest the ship took leaves the grid of 18.
        assertEquals(18-collected, Play.count(13));
        // the hero runs to it, then rides it back for the second shot
        for(int f=0; f<400 && (cursor.flags & 0x20000) != 0; f++) {
            Play.frames(1);
        }
        assertTrue(hero.posX <= 50);
        // pulled far below ground: capped at 200 px, and it does not land at once
        Play.press(ship.posX-GameWorld.viewX(), ship.posY-GameWorld.viewY());
        Play.move(ship.posX-GameWorld.viewX(), ship.posY-GameWorld.viewY()+300);
        // A 300 px pull is held to 200 px below the cursor.
        assertEquals(cursor.posY+200, ship.posY);
        Play.release(0, 0);
        Play.frames(5);
        assertTrue(ship.posY < 225);
        for(int f=0; f<1000 && GameWorld.shipParts != null; f++) {
            Play.frames(1);
        }
        assertNull(GameWorld.shipParts);
        assertEquals(ship.attributes[0], GameWorld.resources[3]);
        assertEquals(ship.attributes[1], GameWorld.resources[4]);
        assertEquals(0, Play.count(12));
        assertEquals(1, GameWorld.scrollMode);
    }

    @Test
    public void pickingGoesTopSlotFirstAndRespectsLocksAndFlags() {
        Play.press(300, 85);
        Play.move(80, 185);
        Play.release(80, 185);  // the item (slot 5) now lies over character 0 (slot 3)
        Play.press(80, 190);
        assertEquals(0, Play.count(7));
        Play.release(80, 190);
        GameObject.lockSlot(5);
        Play.tap(80, 190);
        assertEquals(1, Play.count(7));
        assertFalse(Play.pixel(80, 182) == 0xe04040);  // a locked slot is not drawn
        GameObject.unlockSlot(5);
        Play.frames(15);
        GameWorld.objects[0].flags |= 0x200000;  // this flag keeps an object from the touch
        Play.tap(80, 170);
        assertEquals(1, Play.count(7));
        GameWorld.hero.setHidden(true);  // hidden: not drawn
        Play.frames(1);
        assertFalse(Play.pixel(240, 140) == 0x4682b4);
    }
}
