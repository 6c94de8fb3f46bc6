/*
 * Holds a tile grid and draws its visible part from a tile sheet. readTiles or loadLayer fill the
 * grid from a stream, and setSheet supplies the image, the cell size and how many cells fit on
 * screen. draw turns a pixel scroll position into a starting cell and an offset, then drawTiles
 * paints each non-empty cell through its own clip. setTile edits one cell in place, and getTiles,
 * getCols and getRows expose the same array to other code.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileLayer {

    private byte[] tiles;
    private int cols;
    private int rows;
    private Image sheet;
    private int tileWidth;
    private int tileHeight;
    private int drawCols;
    private int drawRows;

    public TileLayer() {

    }

    /**
     * Removes references to resources keeping them from being released
     */
    public void clear() {

        tiles = null;
        // readTiles and setSheet have to run again before the next draw.
        sheet = null;

    }

    public void setSheet(Image sheet, int tileWidth, int tileHeight, int drawCols, int drawRows) {

        this.sheet = sheet;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        // Number of cells drawn across and down; draw trims them where the map ends.
        this.drawCols = drawCols;
        this.drawRows = drawRows;

    }

    public byte[] getTiles() {
        return tiles;
    }

    public int getCols() {
        return cols;
    }

    public int getRows() {
        return rows;
    }

    /**
     * Called at the end of readTiles once the grid is filled; does nothing here.
     */
    public void onLoaded() {

    }

    public void setTile(int col, int row, byte tile) {
        // col and row are not wrapped; the cell index is col + row * cols.
        tiles[col + row * cols] = tile;
    }

    public void draw(Graphics g, int destX, int destY, int x, int y, int tileX, int tileY) {

        int ox;
        int oy;
        int tx;
        int ty;
        int num_tiles_x;
        int num_tiles_y;
        int clipX;
        int clipY;
        int clipW;
        int clipH;

        if (tileX < 0) {
            // Negative scroll positions are wrapped into the map's pixel size; e.g. width 320 and
            // tileX -10 give 310.
            tileX = (tileX % (cols * tileWidth)) + cols * tileWidth;
        }
        if (tileY < 0) {
            tileY = (tileY % (rows * tileHeight)) + rows * tileHeight;
        }

        tx = tileX / tileWidth;
        ty = tileY / tileHeight;

        ox = tileX % tileWidth;
        oy = tileY % tileHeight;

        // Shifts the start left and up by the offset inside the first cell, so that cell is drawn
        // partly outside the destination.
        destX -= ox;
        destY -= oy;

        num_tiles_y = drawRows;
        // Cuts the drawn area at the map edge.
        if (ty + num_tiles_y > rows) {
            num_tiles_y = rows - ty;
        }

        num_tiles_x = drawCols;
        if (tx + num_tiles_x > cols) {
            num_tiles_x = cols - tx;
        }

        // drawTiles narrows the clip for every cell, so the caller's clip is saved here and put
        // back afterwards.
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();

        drawTiles(g, destX, destY, tx, ty, num_tiles_x, num_tiles_y);

        g.setClip(clipX, clipY, clipW, clipH);

    }

    private void drawTiles(Graphics g, int destX, int destY, int x, int y, int cols, int rows) {

        int tile;
        int sx;
        int sy;
        int tmpx;
        int tmpy;
        int idx;
        int tmpidx;
        int tx;
        int ty;
        int sheetWidth;
        int clipX;
        int clipY;
        int clipW;
        int clipH;

        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
        sheetWidth = sheet.getWidth();

        tmpy = destY;
        idx = x + y * this.cols;
        for (ty = 0; ty < rows; ty++) {
            tmpx = destX;
            tmpidx = idx;
            for (tx = 0; tx < cols; tx++) {
                tile = tiles[tmpidx];
                // Cell value 0 is left empty.
                if (tile != 0) {
                    // Resets the full clip before narrowing to this cell; clipRect only
                    // intersects, so without the reset each cell would also be cut by the previous
                    // one.
                    g.setClip(clipX, clipY, clipW, clipH);
                    g.clipRect(tmpx, tmpy, tileWidth, tileHeight);
                    // locate the tile inside the sheet, which is laid out row by row
                    sx = -tile * tileWidth;
                    // Example: tileWidth 16, a sheet 64 wide and tile 5 give sx -80, sy (-80 / 64)
                    // * 16 = -16 and sx -80 % 64 = -16, so the sheet is drawn 16 px left and up
                    // and frame 5 (row 1, column 1) lands in the cell.
                    sy = (sx / sheetWidth) * tileHeight;
                    sx = sx % sheetWidth;
                    g.drawImage(sheet, tmpx + sx, tmpy + sy, Graphics.LEFT | Graphics.TOP);
                }
                tmpx += tileWidth;
                tmpidx++;
            }
            tmpy += tileHeight;
            idx += this.cols;
        }

    }

    /**
     * Reads the map size followed by tile indices packed into ints,
     * either 8 nibbles or 4 bytes per int.
     */
    public void readTiles(DataInputStream is) throws Exception {

        int b;
        int packing;
        int incr;
        int idx;
        int bitmask;
        int shift;

        cols = is.readShort();
        rows = is.readShort();

        packing = is.readByte();

        // Reuses the existing array when the size matches.
        if (tiles == null || tiles.length != cols * rows) {
            tiles = new byte[cols * rows];
        }

        incr = 8;
        shift = 4;
        bitmask = 0x000F;
        // Any packing value other than 8 is read as nibbles.
        if (packing == 8) {
            incr = 4;
            shift = 8;
            bitmask = 0x00FF;
        }

        idx = 0;
        while (idx < cols * rows) {
            b = is.readInt();
            // The idx bound stops at the grid size, so unused fields in the last int are ignored.
            for (int i = 0; i < incr && idx < tiles.length; i++, idx++) {
                // Takes fields from the most significant end: with nibbles 0x12345678 yields 1, 2,
                // ... 8; with bytes 0x12, 0x34, 0x56, 0x78.
                tiles[idx] = (byte) ((b >> 32 - (i + 1) * shift) & bitmask);
            }
        }

        onLoaded();

    }

    public void loadLayer(DataInputStream is, int layer) throws Exception {

        // The stream starts with a layer count, followed by a table of layers - 1 shorts and then
        // layer 0's data.
        int layers = is.readByte();

        if (layer != 0) {
            // For layer n > 0, moves to table entry n - 1, whose value is the byte distance from
            // just after it to layer n's data.
            is.skip((layer - 1) * 2);
            is.skip(is.readShort());
        } else {
            // Layer 0 follows the whole table directly.
            is.skip((layers - 1) * 2);
        }

        readTiles(is);

    }
}
