import javax.microedition.lcdui.Graphics;

public class Entity {

    // bits of state[2]
    public static final int FLAG_ACTIVE = 1;
    public static final int FLAG_VISIBLE = 2;
    public static final int FLAG_DYING = 4;
    public static final int FLAG_DEAD = 8;
    public static final int FLAG_TARGETABLE = 16;
    // woken by its battle area
    public static final int FLAG_AWAKE = 32;
    // runs its own logic
    public static final int FLAG_LOGIC = 64;
    // made by a wave: leaves the level once dead
    public static final int FLAG_SPAWNED = 128;
    // stands still until FLAG_LOGIC is set (only reacts when hit)
    public static final int FLAG_PASSIVE = 256;
    // gone from play
    public static final int FLAG_GONE = 512;
    // bits taken by Entity and Flags; subclasses go on from here
    public static final int bitCounter = 12;

    // the level-up banner
    public static ScreenEffects banner;

    // record from the level: 0 type, 1 id, 2 flags, 3 logic state, 4 100 = goes through walls,
    // 6 actor (-1: drawn as map tile 7), 7 animation, 8/9 x/y, 10-13 box around x/y, 15 facing
    public short[] state;
    public int[] attributes;
    // animation play position {frame, time}
    public short[] animPos = new short[2];
    public short[] tmpRect = new short[4];
    private short[] rect = new short[4];
    // the position a move is being tried at
    public short boundsX;
    public short boundsY;
    // mirror of the picture on each axis, -1 for none
    public short flipX;
    public short flipY;
    public boolean isDone;
    // mark drawn over the entity and where (Stage's lock mark)
    private ScreenEffects attached;
    private int attachX;
    private int attachY;

    // reads attributes from the level record; each kind fills its own
    public void loadParams() {
    }

    public boolean update() {
        onTick();
        return false;
    }

    // per-frame hook of an entity with no logic of its own
    public void onTick() {
    }

    public Actor draw(Graphics g, int x, int y) {
        Actor a = null;
        if (state[6] < 0) {
            TileMap.drawTile(g, state[7], x, y);
        } else if ((a = ResourceLoader.loadedActors[state[6]]) != null) {
            // The picture is mirrored when facing east; the screen box it covers goes into
            // tmpRect.
            a.drawSprite(g, state[7], animPos[0], x, y, getFacing() == 0, tmpRect);
        }
        if (attached != null) {
            attached.drawAtCamera(attachX, attachY);
        }
        return a;
    }

    // 0 when the picture looks east, 1 west; north and south keep the last of the two
    public final int getFacing() {
        if (state[15] == 1 || state[15] == 5 || state[15] == 7) {
            // Starts west and remembers the last east or west, so north and south keep the side
            // shown before.
            lastFacing = 1;
        } else if (state[15] == 0 || state[15] == 4 || state[15] == 6) {
            lastFacing = 0;
        }
        return lastFacing;
    }

    private int lastFacing = 1;

    public void setState(short s) {
        state[3] = s;
    }

    public final boolean isState(short s) {
        return state[3] == s;
    }

    public final boolean hasAnyFlag(int mask) {
        return (state[2] & mask) != 0;
    }

    public final void setFlags(int mask) {
        state[2] |= mask;
    }

    public final void clearFlags(int mask) {
        state[2] &= ~mask;
    }

    public final boolean hasTypeFlag(int mask) {
        // typeFlags is indexed by the entity type in state[0].
        return (GameMain.typeFlags[state[0]] & mask) != 0;
    }

    public final int getX() {
        return state[8];
    }

    public final int getY() {
        return state[9];
    }

    public void setPosition(int x, int y) {
        state[8] = (short) x;
        state[9] = (short) y;
    }

    // the box of state[10..13] around the position, on the map
    public final short[] getRect() {
        // Returns the same array each call; the next call overwrites it.
        rect[0] = (short) (state[8] + state[10]);
        rect[1] = (short) (state[9] + state[11]);
        rect[2] = (short) (state[8] + state[12]);
        rect[3] = (short) (state[9] + state[13]);
        return rect;
    }

    public short[] getHitBox() {
        return getRect();
    }

    // whether the other stands inside this one's box
    public final boolean overlaps(Entity other) {
        short[] r = getRect();
        // Tests only the other's position point, not its box.
        return GameUtil.inRect(other.state[8], other.state[9], r[0], r[1], r[2], r[3]);
    }

    public final boolean overlaps(short[] box) {
        return box != null && GameUtil.intersects(getRect(), box);
    }

    public final void attachTo(ScreenEffects mark, int x, int y) {
        attached = mark;
        attachX = x;
        attachY = y;
    }
}
