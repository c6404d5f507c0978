/*
 * Holds the current level's map as three byte layers of cols*rows cells: pictures, ground values
 * and occupants. load fills them from DataLoader and must come before the other calls, which all
 * read the shared static fields. Reads and writes take pixel coordinates and turn them into cells,
 * and draw paints only the cells that fall inside the view.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap {

    // layer 0: picture tile, layer 1: ground (bit 1 can't stand, bit 2 wall), layer 2: who stands there
    private static byte[][] layers;
    private static int cols;
    private static int rows;
    private static int tileSize = 16;
    private static Image tiles;

    // sets the map of a level up from DataLoader: tileLayers[level][0] is {cols, rows, tile size},
    // tileRows[level] holds two bytes a cell, picture and ground
    public static final void load(int level) {
        short[] size = DataLoader.tileLayers[level][0];
        cols = size[0];
        rows = size[1];
        tileSize = size[2];
        short[] cells = DataLoader.tileRows[level];
        // the occupant layer starts at -1 in every cell.
        layers = new byte[3][cols * rows];
        for (int i = 0; i < cols * rows; i++) {
            // ground bytes are taken from the odd entries and pictures from the even entries.
            layers[0][i] = (byte) cells[i << 1];
            layers[1][i] = (byte) cells[(i << 1) + 1];
            layers[2][i] = -1;
        }
        // the tile image is loaded once and kept for every later level.
        if (tiles == null) {
            try {
                tiles = Image.createImage("/img/tiles.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static final int getCell(byte layer, int x, int y) {
        // the explicit x < 0 and y < 0 tests matter because integer division rounds toward zero; x
        // = -5 would give column 0.
        int c = x / tileSize;
        int r = y / tileSize;
        if (x < 0 || y < 0 || c >= cols || r >= rows) {
            // outside the map, ground reads as 3, which has both bits set, so it is a wall where
            // no one can stand; other layers read as -1.
            return layer == 1 ? 3 : -1;
        }
        return layers[layer][r * cols + c];
    }

    public static final void setCell(byte layer, int x, int y, byte value) {
        int c = x / tileSize;
        int r = y / tileSize;
        if (x >= 0 && y >= 0 && c < cols && r < rows) {
            // writes outside the map are dropped.
            layers[layer][r * cols + c] = value;
        }
    }

    public static final int getTileValue(int x, int y) {
        return getCell((byte) 1, x, y);
    }

    // non-zero where an actor can't stand
    public static final int getTile(int x, int y) {
        // keeps only the lowest bit of the ground value.
        return getTileValue(x, y) & 1;
    }

    public static final int getTileWidth() {
        return tileSize;
    }

    public static final int getTileHeight() {
        return tileSize;
    }

    public static final int getWidth() {
        return cols * tileSize;
    }

    public static final int getHeight() {
        return rows * tileSize;
    }

    public static final void drawTile(Graphics g, int tile, int x, int y) {
        if (tile >= 0 && tiles != null) {
            // tiles sit side by side in one strip, so tile n starts at source x n*tileSize;
            // picture bytes above 127 turn negative when stored and are skipped here.
            g.drawRegion(tiles, tile * tileSize, 0, tileSize, tileSize, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static final void draw(Graphics g, int camX, int camY) {
        // starts at the first cell under the camera, and the loops stop at the map's edge or past
        // the view's edge.
        int c0 = Math.max(0, camX / tileSize);
        int r0 = Math.max(0, camY / tileSize);
        for (int r = r0; r < rows && r * tileSize < camY + Camera.VIEW_H; r++) {
            for (int c = c0; c < cols && c * tileSize < camX + Camera.VIEW_W; c++) {
                drawTile(g, layers[0][r * cols + c], c * tileSize - camX, r * tileSize - camY);
            }
        }
    }
}
