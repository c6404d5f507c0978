import java.io.DataInputStream;

// speeds, frame by frame, of the moves an actor makes on its own (an enemy's leap);
// a negative speed goes the other way
public final class MotionTable {

    // one table an actor of the sprite pack
    public static MotionTable[] tables;

    private byte[][] speeds;

    // file "m": short tables; each: byte animations; each: byte length, that many signed bytes
    public static final void load() {
        DataInputStream dis = GameUtil.openStream("m");
        try {
            tables = new MotionTable[dis.readShort()];
            for (int i = 0; i < tables.length; i++) {
                MotionTable t = tables[i] = new MotionTable();
                // Counts are signed bytes, so one above 127 reads negative and the array cannot be
                // made.
                t.speeds = new byte[dis.readByte()][];
                for (int a = 0; a < t.speeds.length; a++) {
                    t.speeds[a] = new byte[dis.readByte()];
                    dis.readFully(t.speeds[a]);
                }
            }
        } catch (Exception e) {
            // After a failed read the tables made so far stay and the rest are null.
            e.printStackTrace();
        } finally {
            GameUtil.close(dis);
        }
    }

    // speed of an animation at the given frame of the move; the last one holds
    public final short speedAt(int anim, int step) {
        // An unknown animation or one with no speeds does not move the actor.
        if (anim < 0 || anim >= speeds.length || speeds[anim].length == 0) {
            return 0;
        }
        // step must not be negative; with 3 speeds, step 7 reads index 2.
        return speeds[anim][Math.min(step, speeds[anim].length - 1)];
    }
}
