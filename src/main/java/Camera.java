public final class Camera {

    public static final int VIEW_W = 240;
    public static final int VIEW_H = 320;

    public static final int getMapWidth() {
        return TileMap.getWidth();
    }

    public static final int getMapHeight() {
        return TileMap.getHeight();
    }

    // how far beyond the view things still count as in sight
    public static final int getPaddingX() {
        return TileMap.getTileWidth();
    }

    public static final int getPaddingY() {
        return TileMap.getTileHeight();
    }

    public static final int getCenterX() {
        return VIEW_W >> 1;
    }

    // mode 0 puts the view on the point at once, any other pans it there at speed (-1: the usual speed)
    public static final void pan(byte mode, short x, short y, byte speed) {
        if (mode == 0) {
            // Centres the view on the point: (500, 400) puts the view's corner at (380, 240).
            Scroller.setPosition((short) (x - (VIEW_W >> 1)), (short) (y - (VIEW_H >> 1)));
            return;
        }
        // A negative speed falls back to Scroller.moveSpeed.
        Scroller.moveTo(GameMain.player, x, y, (short) (speed < 0 ? Scroller.moveSpeed : speed));
    }
}
