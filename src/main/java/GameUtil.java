/*
 * Provides shared helpers for the game: opening bundled resources as data streams, random numbers,
 * integer square roots and distances, angles, rectangle tests, and writing or reading arrays that
 * carry a length prefix. Every method is static and only the random generator is shared between
 * calls. Rectangles are short arrays of {x0, y0, x1, y1} with both edges included. The array
 * writers put the count as a short before the values, and the matching readers expect exactly that
 * layout.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {

    private static final Random random = new Random();

    public static final DataInputStream openStream(String name) {
        return new DataInputStream(GameUtil.class.getResourceAsStream("/" + name));
    }

    // closes a stream opened by openStream, once its reading is over or has failed
    public static final void close(DataInputStream dis) {
        try {
            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * insertion sort in place, ascending: each value is moved left past larger ones; {3,1,2}
     * becomes {1,3,2} and then {1,2,3}.
     */
    public static final void sort(int[] values) {
        for (int i = 1; i < values.length; i++) {
            int v = values[i];
            int j = i - 1;
            while (j >= 0 && values[j] > v) {
                values[j + 1] = values[j];
                j--;
            }
            values[j + 1] = v;
        }
    }

    public static final void drawRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int x, int y, int transform, int anchor) {
        if (img != null) {
            g.drawRegion(img, srcX, srcY, w, h, transform, x, y, anchor);
        }
    }

    public static final int randomInt(int n) {
        if (n <= 0) {
            return 0;
        }
        // masking the sign bit keeps the result in 0..n-1, because Java's % keeps the sign of a
        // negative operand.
        return (random.nextInt() & 0x7fffffff) % n;
    }

    // a random value from min up to max, both included
    public static final int randomInt(int min, int max) {
        return min + randomInt(max - min + 1);
    }

    public static final boolean chance(int percent) {
        return randomInt(100) < percent;
    }

    // a random index among the entries that are not -1
    public static final int pickIndex(short[] slots) {
        // counts the usable entries first, then walks to the pick-th one; for {-1,5,-1,7} count is
        // 2, and a pick of 1 skips index 1 and returns 3. With no usable entries the loop finds
        // nothing and -1 comes back.
        int count = 0;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != -1) {
                count++;
            }
        }
        int pick = randomInt(count);
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != -1 && pick-- == 0) {
                return i;
            }
        }
        return -1;
    }

    public static final int sqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        // Newton's method on integers gives the floor of the root: for 10, x goes 10, 5, 3, and y
        // stays 3, so 3 is returned.
        int x = n;
        int y = (x + 1) >> 1;
        while (y < x) {
            x = y;
            y = (x + n / x) >> 1;
        }
        return x;
    }

    public static final int distance(int dx, int dy) {
        return sqrt(dx * dx + dy * dy);
    }

    public static final int distance(int x1, int y1, int x2, int y2) {
        return distance(x2 - x1, y2 - y1);
    }

    // angle in degrees (0 east, 90 north when dy grows upwards)
    public static final int angleOf(int dx, int dy) {
        // tries every whole degree and keeps the one whose direction, scaled by 1024, lines up
        // best with (dx, dy); ties and the zero vector keep the lowest angle, 0.
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 360; a++) {
            long dot = (long) dx * cosScale(1024, a) + (long) dy * sinScale(1024, a);
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    public static final int cosScale(int r, int angle) {
        // the cast truncates toward zero, so cosScale(1024, 60) gives 511 rather than 512.
        return (int) (r * Math.cos(Math.toRadians(angle)));
    }

    public static final int sinScale(int r, int angle) {
        return (int) (r * Math.sin(Math.toRadians(angle)));
    }

    public static final boolean inRect(int x, int y, int x0, int y0, int x1, int y1) {
        return x >= x0 && x <= x1 && y >= y0 && y <= y1;
    }

    public static final boolean contains(int x, int y, short[] rect) {
        return inRect(x, y, rect[0], rect[1], rect[2], rect[3]);
    }

    public static final boolean intersects(short[] a, short[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    // whether (tx, ty) lies within depth pixels ahead along dir and within half pixels aside
    public static final boolean checkDirection(int dir, int x, int y, int depth, int half, int tx, int ty) {
        // dir 0 looks toward +x, 1 toward -x, 2 toward -y, any other value toward +y; for dir 0 at
        // (10, 10) with depth 20 and half 4, the box runs from (10, 6) to (30, 14).
        switch (dir) {
            case 0:
                return inRect(tx, ty, x, y - half, x + depth, y + half);
            case 1:
                return inRect(tx, ty, x - depth, y - half, x, y + half);
            case 2:
                return inRect(tx, ty, x - half, y - depth, x + half, y);
            default:
                return inRect(tx, ty, x - half, y, x + half, y + depth);
        }
    }

    public static final void writeShorts(short[] values, DataOutputStream dos) throws Exception {
        // the count is written as a short, which is why the readers use readShort for it.
        dos.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            dos.writeShort(values[i]);
        }
    }

    public static final short[] readShorts(DataInputStream dis) throws Exception {
        short[] values = new short[dis.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = dis.readShort();
        }
        return values;
    }

    public static final void writeInts(int[] values, DataOutputStream dos) throws Exception {
        dos.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            dos.writeInt(values[i]);
        }
    }

    public static final int[] readInts(DataInputStream dis) throws Exception {
        int[] values = new int[dis.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = dis.readInt();
        }
        return values;
    }

    public static final void writeShortTable(short[][] table, DataOutputStream dos) throws Exception {
        dos.writeShort(table.length);
        for (int i = 0; i < table.length; i++) {
            writeShorts(table[i], dos);
        }
    }

    public static final short[][] readShortTable(DataInputStream dis) throws Exception {
        // each row is in the readShorts layout, so rows may differ in length.
        short[][] table = new short[dis.readShort()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = readShorts(dis);
        }
        return table;
    }
}
