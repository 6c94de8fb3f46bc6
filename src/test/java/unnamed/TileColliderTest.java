package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sweeps of a 10x10 pixel box over 14-pixel tiles, in 1/16 pixels as the game moves its player. */
public class TileColliderTest {

    static final byte[] SOLIDITY = {0, 0, 22, 22, 22, 1};

    // column 3 is a wall (5), row 3 a floor the player can jump up through (2)
    static final byte[] MAP = {
        0, 0, 0, 5, 0,
        0, 0, 0, 5, 0,
        0, 0, 0, 5, 0,
        2, 2, 2, 5, 0,
        0, 0, 0, 0, 0,
    };

    static TileCollider collider() {
        TileCollider c = new TileCollider();
        c.setMap(MAP, 5, 5, 14, 14, SOLIDITY);
        c.setShift(4);
        return c;
    }

    static int px(int pixels) {
        return pixels << 4;
    }

    @Test
    public void aWallStopsTheBoxAtItsEdgeBothWays() {
        TileCollider c = collider();
        assertTrue(c.moveWithCollision(px(28), px(2), px(10), px(10), px(8), 0));
        assertEquals(px(42 - 10 - 28), c.getHitX());
        assertTrue(c.moveWithCollision(px(57), px(2), px(10), px(10), px(-4), 0));
        assertEquals(px(-1), c.getHitX());
    }

    @Test
    public void aMoveWithinOneColumnPassesAndTheAllowedMoveIsTheWholeMove() {
        TileCollider c = collider();
        assertFalse(c.moveWithCollision(px(0), px(2), px(10), px(10), px(2), px(3)));
        assertEquals(px(2), c.getHitX());
        assertEquals(px(3), c.getHitY());
    }

    @Test
    public void aFloorIsPassedUpwardAndSidewaysButLandedOnFromAbove() {
        TileCollider c = collider();
        assertFalse(c.moveWithCollision(px(2), px(44), px(10), px(10), 0, px(-6)));
        assertFalse(c.moveWithCollision(px(2), px(40), px(10), px(10), px(14), 0));
        assertTrue(c.moveWithCollision(px(2), px(28), px(10), px(10), 0, px(8)));
        assertEquals(px(42 - 10 - 28), c.getHitY());
    }

    @Test
    public void aSolidTileStopsTheBoxGoingUpAtTheTileEdge() {
        TileCollider c = collider();
        assertTrue(c.moveWithCollision(px(43), px(60), px(10), px(10), 0, px(-8)));
        assertEquals(px(-(60 % 14)), c.getHitY());
    }

    @Test
    public void theMapWrapsAroundItsEdges() {
        TileCollider c = collider();
        // 4 pixels left of the map is 4 pixels from its right edge, where the wall is no nearer
        assertFalse(c.moveWithCollision(px(-4), px(2), px(2), px(2), px(-1), 0));
        assertTrue(c.moveWithCollision(px(70 + 30), px(2), px(10), px(10), px(8), 0));
        // crossing the right edge on the bottom row, and the left edge on the top row
        assertFalse(c.moveWithCollision(px(58), px(58), px(10), px(10), px(4), 0));
        assertFalse(c.moveWithCollision(px(0), px(2), px(10), px(10), px(-1), 0));
    }
}
