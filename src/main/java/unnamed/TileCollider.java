/*
 * Clips a rectangular box's movement against a tile map that wraps at its edges. setMap supplies
 * the tile grid and a table of per-tile flags, and setShift sets the fixed-point scale. sweep, or
 * moveWithCollision with the stored flags, tests the horizontal step first and then the vertical
 * step from the horizontally adjusted position. The allowed displacement is kept in fields and
 * read afterwards through getHitX and getHitY, so each read reflects the most recent sweep.
 */
package unnamed;

public class TileCollider {

    private boolean hitXFlag = false;
    private boolean hitYFlag = false;
    private int hitX;
    private int hitY;
    /**
     * Tile index per cell, row-major with cols cells per row; each value indexes the flags table
     * given to sweep.
     */
    private byte[] tiles;
    private int cols;
    private int rows;
    private int tileWidth;
    private int tileHeight;
    /**
     * Per tile index: zero never blocks; otherwise set bits 0x0002, 0x0004, 0x0008 and 0x0010 let
     * the box pass when moving right, left, down and up respectively.
     */
    private byte[] flags;
    private int shift = 0;
    private int mask = 0xFFFFFFFF;

    public TileCollider() {

    }

    /**
     * Removes references to resources keeping them from being released
     */
    public void clear() {
        // Only the tile grid is dropped; setMap has to run again before the next sweep.
        tiles = null;
    }

    public void setMap(byte[] tiles, int cols, int rows, int tileWidth, int tileHeight, byte[] flags) {

        this.tiles = tiles;
        this.cols = cols;
        this.rows = rows;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.flags = flags;

    }

    public int getHitX() {

        return hitX;

    }

    public int getHitY() {

        return hitY;

    }

    /**
     * Positions given to sweep are then in units of 1/2^shift pixel, e.g. shift 4 makes 16 units
     * one pixel.
     */
    public void setShift(int shift) {

        this.shift = shift;
        mask = 0xFFFFFFFF << shift;

    }

    public boolean moveWithCollision(int x, int y, int w, int h, int dx, int dy) {

        return sweep(x, y, w, h, dx, dy, flags);

    }

    /**
     * Coordinates and sizes are fixed-point values scaled by 2^shift.
     * The map wraps around in both directions.
     */
    public boolean sweep(int x, int y, int w, int h, int dx, int dy, byte[] tileFlags) {

        int index;
        int te;
        int mw;
        int mh;
        int tx;
        int tx1;
        int ty1;
        int tx2;
        int ty2;

        int nx = dx;
        int ny = dy;

        // Turns width and height into offsets of the last covered unit, so x + w is the right edge
        // still inside the box.
        w -= 1 << shift;
        h -= 1 << shift;

        hitXFlag = false;
        hitYFlag = false;

        // Start as the full requested move; a blocking tile replaces them with the shorter
        // distance to its edge.
        hitX = nx;
        hitY = ny;

        mw = (cols * tileWidth) << shift;
        mh = (rows * tileHeight) << shift;

        // Example: a map 2560 units wide and x = -100 gives -100 % 2560 + 2560 = 2460.
        if (x < 0) {
            x = (x % mw) + mw;
        } else if (x >= mw) {
            x %= mw;
        }

        if (y < 0) {
            y = (y % mh) + mh;
        } else if (y >= mh) {
            y %= mh;
        }

        if (dx != 0) {
            // Leading edge: the left side when moving left, the right side (x + w) when moving
            // right.
            tx1 = x;
            tx2 = x + dx;
            if (dx > 0) {
                tx1 += w;
                tx2 += w;
            }

            // / binds tighter than >>, so this divides by tileWidth and then by 2^shift, giving
            // the tile column.
            tx1 = tx1 / tileWidth >> shift;
            tx2 = tx2 / tileWidth >> shift;

            if (tx1 != tx2) {
                ty1 = y / tileHeight >> shift;
                ty2 = (y + h) / tileHeight >> shift;
                // Starts at the first row of the box in the column it moves into, wrapped into
                // the map when the move crosses its left or right edge.
                index = (tx2 + cols) % cols + ty1 * cols;
                while (ty1 <= ty2) {
                    te = tileFlags[tiles[index]];
                    if (te != 0) {
                        if (dx > 0 && (te & 0x0002) == 0) {
                            // Puts the right edge on the last pixel before column tx2. Example
                            // with shift 0 and tileWidth 8: x 5, w 7 (an 8-wide box) and dx 4 give
                            // tx2 2 and hitX 16 - 7 - 5 - 1 = 3, so the right edge stops at 15.
                            hitX = (tx2 * tileWidth - (w >> shift) - (x >> shift) - 1) << shift;
                            hitXFlag = true;
                            break;
                        } else if (dx < 0 && (te & 0x0004) == 0) {
                            // Moves back to the left edge of the current column; x 13 with
                            // tileWidth 8 gives -5.
                            hitX = -(x % (tileWidth << shift));
                            hitXFlag = true;
                            break;
                        }
                    }
                    // Next row in the same column, wrapping from the bottom row to the top.
                    if (index + cols < tiles.length) {
                        index += cols;
                    } else {
                        index = (index + cols) % tiles.length;
                    }
                    ty1++;
                }
            }
        }

        if (dy != 0) {
            ty1 = y;
            ty2 = y + dy;
            if (dy > 0) {
                ty1 += h;
                ty2 += h;
            }

            ty1 = ty1 / tileHeight >> shift;
            ty2 = ty2 / tileHeight >> shift;

            if (ty1 != ty2) {
                // Uses x + hitX so the vertical scan covers the columns the box occupies after the
                // horizontal step.
                tx1 = (x + hitX) / tileWidth >> shift;
                tx2 = (x + hitX + w) / tileWidth >> shift;
                // Row ty2 can be one past the bottom; the check inside the loop wraps the index
                // back into the grid.
                index = tx1 + ty2 * cols;
                tx = tx1;
                while (tx1 <= tx2) {
                    if (index >= tiles.length) {
                        index %= tiles.length;
                    }
                    te = tileFlags[tiles[index]];
                    if (te != 0) {
                        if (dy > 0 && (te & 0x0008) == 0) {
                            hitY = (ty2 * tileHeight - (h >> shift) - (y >> shift) - 1) << shift;
                            hitYFlag = true;
                            break;
                        } else if (dy < 0 && (te & 0x0010) == 0) {
                            hitY = -(y % (tileHeight << shift));
                            hitYFlag = true;
                            break;
                        }
                    }
                    tx++;
                    index++;
                    // Stepping past the last column returns to column 0 of the same row.
                    if (tx == cols) {
                        tx = 0;
                        index -= cols;
                    }
                    tx1++;
                }
            }
        }

        // getHitX and getHitY now hold the allowed moves on each axis.
        return hitXFlag || hitYFlag;

    }

}
