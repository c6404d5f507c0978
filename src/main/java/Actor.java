import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Actor {

    // frames of each animation
    public byte[] counts;
    // where each animation starts in data
    public short[] offsets;
    // two shorts a frame: picture (bits 0-6 in sheet, bits 7-9 which sheet) and move (bits 10-14),
    // then time in frames (bits 0-7) and attack box + 1 (bits 8-15, 0 for none)
    public short[] data;
    // sprite sheets (ResourceLoader.loadedItems) the pictures come from
    public short[] sheets;
    // attack boxes {left, top, right, bottom} around the feet, for an actor facing west
    public short[] boxes;

    /**
     * Layout: byte animation count, one frame-count byte per animation, short-prefixed data,
     * byte-prefixed sheet ids, then a byte box count and four shorts per box.
     */
    public static final Actor read(DataInputStream dis) throws Exception {
        Actor a = new Actor();
        int anims = dis.readByte();
        a.counts = new byte[anims];
        a.offsets = new short[anims];
        // Offsets are in shorts and each frame takes two, so frame counts {3, 2} give offsets {0,
        // 6}.
        int offset = 0;
        for (int i = 0; i < anims; i++) {
            a.counts[i] = dis.readByte();
            a.offsets[i] = (short) offset;
            offset += a.counts[i] << 1;
        }
        a.data = new short[dis.readShort()];
        for (int i = 0; i < a.data.length; i++) {
            a.data[i] = dis.readShort();
        }
        a.sheets = new short[dis.readByte()];
        for (int i = 0; i < a.sheets.length; i++) {
            a.sheets[i] = dis.readShort();
        }
        // The byte counts boxes, not shorts: 3 boxes make 12 shorts.
        a.boxes = new short[dis.readByte() << 2];
        for (int i = 0; i < a.boxes.length; i++) {
            a.boxes[i] = dis.readShort();
        }
        return a;
    }

    public final void markSheets(long[] seen) {
        for (int i = 0; i < sheets.length; i++) {
            // Sheet 70 sets bit 6 of seen[1]; seen must have a word for the highest sheet id used.
            seen[sheets[i] >> 6] |= 1L << sheets[i] % 64;
        }
    }

    public final void dispose() {
        counts = null;
        offsets = null;
        data = null;
        sheets = null;
        boxes = null;
    }

    // frames the given frame of an animation lasts
    public final int weight(int anim, int frame) {
        // A stored time of 0 reads as 1, so every frame lasts at least one game frame and
        // getFrameInfo always moves on.
        return Math.max(1, data[offsets[anim] + (frame << 1) + 1] & 0xff);
    }

    // pixels a frame moves the actor each of its frames
    public final int motion(int anim, int frame) {
        return (data[offsets[anim] + (frame << 1)] >> 10) & 0x1f;
    }

    // the attack box of a frame, or -1
    public final int boxOf(int anim, int frame) {
        // Stored one higher so 0 can mean no box: a stored 3 gives box 2.
        return ((data[offsets[anim] + (frame << 1) + 1] >> 8) & 0xff) - 1;
    }

    // moves the play position {frame, time} one frame of the game on; {0, 0} once the animation is over
    public final void getFrameInfo(short anim, short[] pos) {
        // An unknown or empty animation reports {0, 0} at once, which ends a caller waiting for
        // it.
        if (anim < 0 || anim >= counts.length || counts[anim] == 0) {
            pos[0] = 0;
            pos[1] = 0;
            return;
        }
        pos[1]++;
        if (pos[1] >= weight(anim, pos[0])) {
            pos[1] = 0;
            pos[0]++;
            // Past the last frame the position wraps to {0, 0}, its starting value; callers that
            // play once stop on seeing it.
            if (pos[0] >= counts[anim]) {
                pos[0] = 0;
            }
        }
    }

    public final void drawFrame(Graphics g, int anim, int frame, int x, int y, boolean flip) {
        drawSprite(g, anim, frame, x, y, flip, null);
    }

    // draws a frame with the feet at (x, y); rect, when given, takes the screen box it covers
    public final void drawSprite(Graphics g, int anim, int frame, int x, int y, boolean flip, short[] rect) {
        if (anim < 0 || anim >= counts.length || frame >= counts[anim]) {
            return;
        }
        int pic = data[offsets[anim] + (frame << 1)];
        // Bits 7-9 pick one of this actor's sheets; a sheet not loaded draws nothing and leaves
        // rect as it was.
        SpriteSheet sheet = ResourceLoader.loadedItems[sheets[(pic >> 7) & 7]];
        if (sheet == null) {
            return;
        }
        int f = pic & 0x7f;
        // The bottom-centre anchor puts (x, y) at the feet; mirroring turns the picture to face
        // east.
        sheet.drawFrame(g, f, x, y, -1, -1, flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, Graphics.BOTTOM | Graphics.HCENTER);
        if (rect != null) {
            int w = sheet.getFrameX(f);
            rect[0] = (short) (x - (w >> 1));
            rect[1] = (short) (y - sheet.getFrameY(f));
            rect[2] = (short) (x + (w >> 1));
            rect[3] = (short) y;
        }
    }
}
