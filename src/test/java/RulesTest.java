import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that the jobs rest on: the command queue, script chains, walking and facing, the
 * fixed-point math and the number format.
 */
public class RulesTest {
    private GameObject hero;

    @Before
    public void start() {
        GameWorld.init();
        Play.frames(1);
        hero = GameWorld.hero;
        hero.attributes[41] = -1;  // no idle spawn roll in between
    }
    private int script() {
        return Play.state(hero, "scriptIndex");
    }
    private int frame() {
        return ((int[][])Play.get(hero, GameObject.class, "scriptTracks"))[0][0];
    }

    @Test
    public void commandQueuePriorityAndRepeat() {
        hero.queueRun(8, 3);
        Play.frames(2);
        assertEquals(8, script());
        hero.queueRun(5, 1);  // lower priority than the running list: dropped
        // This is track 0's frame before the repeated request; a restart would not leave it
        // exactly one step on.
        int at = frame();
        hero.queueRun(8, 3);  // the running list again from the same sender: dropped, no restart
        Play.frames(1);
        assertEquals(at+1, frame());
        // Thirty more frames show the dropped request was not kept waiting for a later turn.
        for(int f=0; f<30; f++) {
            Play.frames(1);
            assertTrue(script() != 5);
        }
        hero.queueRun(8, 3);
        Play.frames(2);
        hero.queueRun(5, 3);  // equal priority replaces the running list
        Play.frames(2);
        assertEquals(5, script());
    }

    @Test
    public void chainDefersOtherRequests() {
        Play.call(hero, "setScriptIndex", 1, false);  // walk start arms 106: then 2, fallback 7
        Play.frames(5);
        assertEquals(2, script());
        Play.call(hero, "setScriptIndex", 2, false);  // the pending script is let through
        assertEquals(2, script());
        Play.call(hero, "setScriptIndex", 6, false);  // another request waits behind 7
        assertEquals(7, script());
        Play.frames(5);
        assertEquals(6, script());
    }

    @Test
    public void moveToRestartsOnlyWhenTurning() {
        Play.call(hero, "moveTo", 300);
        Play.frames(6);
        assertEquals(2, script());
        assertTrue(hero.posX > 240);
        Play.call(hero, "moveTo", 400);  // ahead: the goal moves, the walk goes on
        assertEquals(2, script());
        assertEquals(1, hero.attributes[35]);
        Play.frames(3);
        Play.call(hero, "moveTo", 100);  // behind: turns and asks for the walk again
        assertEquals(-1, hero.attributes[35]);
        assertEquals(7, script());
        Play.frames(5);  // the interrupted walk snaps to its goal
        assertEquals(100, hero.posX);
        assertEquals(0, hero.attributes[37]);
    }

    @Test
    public void facingMirrorsAndScriptFlagsKeepIt() {
        Sprite body = ((Sprite[])Play.get(hero, GameObject.class, "sprites"))[0];
        for(int facing : new int[] {1, -1}) {
            Play.call(hero, "setFacing", facing == -1);
            assertEquals(facing, hero.attributes[35]);
            assertEquals(facing == -1 ? 1 : 0, body.flags & 1);
            Play.call(hero, "setScriptIndex", 6, true);  // 43 sets bit 1 at frame 6, 44 clears it at 12
            Play.frames(6);
            assertEquals(facing == -1 ? 0 : 1, body.flags & 1);
            Play.frames(6);
            assertEquals(facing == -1 ? 1 : 0, body.flags & 1);
        }
    }

    @Test
    public void failingStepFallsBackToDefaultScript() {
        Play.set(hero, "scriptIndex", 99);  // a bad table index
        Play.frames(1);
        // A single frame on a bad index is enough to return to script 0.
        assertEquals(0, script());
    }

    @Test
    public void fixedPointMath() {
        // A full turn is 256 units, counted from +x toward +y, so 32 is the diagonal.
        assertEquals(0, GameWorld.angleOf(5, 0));
        assertEquals(64, GameWorld.angleOf(0, 5));
        assertEquals(128, GameWorld.angleOf(-5, 0));
        assertEquals(192, GameWorld.angleOf(0, -5));
        assertEquals(32, GameWorld.angleOf(7, 7));
        // Cosines are scaled by 256, so the cosine of 32 units is 256·√½ ≈ 181.
        assertEquals(256, GameWorld.cosOf(0));
        assertEquals(-256, GameWorld.cosOf(128));
        assertEquals(0, GameWorld.cosOf(64));
        assertEquals(256, GameWorld.cosOf(GameWorld.quarterTurn-64));  // the sine of a quarter turn
        assertEquals(181, GameWorld.cosOf(GameWorld.quarterTurn-32));
        // Square roots round down: 39999 gives 199, not 199.997.
        assertEquals(200, GameWorld.squareRoot(40000));
        assertEquals(199, GameWorld.squareRoot(39999));
        // The curve runs from (0,0) through control (100,200) to (400,40). With 128 as the halfway
        // point, x = ½·100 + ¼·400 = 150 and y = ½·200 + ¼·40 = 110.
        GameWorld.moveOnCurve(0, 0, 100, 200, 400, 40, 0);
        assertEquals(0, GameWorld.curveX);
        GameWorld.moveOnCurve(0, 0, 100, 200, 400, 40, 128);
        assertEquals(150, GameWorld.curveX);
        assertEquals(110, GameWorld.curveY);
        // A step of speedScale lands exactly on the end point.
        GameWorld.moveOnCurve(0, 0, 100, 200, 400, 40, GameWorld.speedScale);
        assertEquals(400, GameWorld.curveX);
        assertEquals(40, GameWorld.curveY);
        // Boxes are given as corner pairs. An overlap counts, but the two other boxes meet the
        // 0..480 box only at x 480 and x 0, and that does not count.
        assertTrue(GameWorld.inside(0, 0, 480, 320, 470, 310, 490, 330));
        assertTrue(!GameWorld.inside(0, 0, 480, 320, 480, 10, 500, 20));
        assertTrue(!GameWorld.inside(0, 0, 480, 320, -20, 10, 0, 20));
        // Zoom multiplies as 1.0 here, leaving 3 unchanged.
        assertEquals(3, GameWorld.fixedMul(GameWorld.zoom, 3));
        // With eight fractional bits, 12.0 / 4.0 = 3.0, held as 3<<8 = 768.
        assertEquals(3<<8, GameWorld.fixedDiv(12<<8, 4<<8));
    }

    @Test
    public void numbersGroupInThrees() {
        assertEquals("999", GameWorld.formatNumber(999, 3, ","));
        assertEquals("1,000", GameWorld.formatNumber(1000, 3, ","));
        assertEquals("1,234,567", GameWorld.formatNumber(1234567, 3, ","));
        // Grouping uses a no-break space, and the minus sign stays in front.
        assertEquals("-12\u00a0345", GameWorld.formatValue(-12345));
        assertEquals("0", GameWorld.formatValue(0));
    }
}
