public final class Direction {

    // key mask of each direction: 0 east, 1 west, 2 north, 3 south, 4 NE, 5 NW, 6 SE, 7 SW
    private static final short[] keyMasks = {8, 4, 1, 2, 9, 5, 10, 6};

    public static final short toKeyMask(int dir) {
        if (dir < 0 || dir >= keyMasks.length) {
            return 0;
        }
        return keyMasks[dir];
    }

    public static final int fromKeyMask(int mask) {
        for (int i = 0; i < keyMasks.length; i++) {
            if (keyMasks[i] == mask) {
                return i;
            }
        }
        // Masks not in the table, such as 12 for east and west together, give -1.
        return -1;
    }

    // the one of the four main directions a facing looks along
    public static final int fromFacing(short facing) {
        switch (facing) {
            case 2:
            case 3:
                return facing;
            case 1:
            case 5:
            case 7:
                return 1;
            default:
                // 0, 4, 6 and anything outside 0-7 look east.
                return 0;
        }
    }
}
