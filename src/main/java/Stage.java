/*
 * Acts as a trigger region that starts when the player overlaps it and ends when the condition
 * chosen by attributes[6] holds. Starting marks a progress counter, narrows the shared bounds edge
 * by edge through enterStage, and wakes the actors listed in slots, or in modes 2 and 3 puts them
 * to sleep so fillWave can spawn from them wave by wave. checkPlacement uses those bounds to keep
 * entities inside while the stage is active. Ending updates progress counters, restores the
 * default bounds through enterStage(null) and detaches slotted actors and the player.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Stage extends Entity {

    public final void loadParams()
    {

        // Sized to 22 before super.loadParams(); the copies below run after it and take precedence
        // at these indices.
        attributes = new int[22];
        super.loadParams();
        attributes[5] = state[16];
        attributes[21] = state[17];
        attributes[6] = state[18];
        attributes[7] = state[19];
        attributes[8] = state[20];
        attributes[9] = state[21];
        attributes[11] = state[23];
        attributes[10] = state[22];
        attributes[12] = state[28];
        // edgeFlags are indexed 1 left, 2 top, 0 right, 3 bottom, matching how enterStage reads
        // them.
        edgeFlags[1] = (byte) state[26];
        edgeFlags[0] = (byte) state[27];
        edgeFlags[2] = (byte) state[24];
        edgeFlags[3] = (byte) state[25];
        attributes[14] = state[32];
        attributes[15] = state[33];
        attributes[16] = state[34];
        attributes[17] = state[35];
        attributes[18] = state[29];
        attributes[20] = state[31];
        attributes[19] = state[30];
        // slots is allocated only once and cleared to -1 on each load, so entities added by
        // addSlot before a reload are forgotten.
        if (slots == null)
        {
            slots = new short[10];
        }
        for (int i = 0; i < slots.length; i++) {
            slots[i] = -1;
        }
        // elapsedTicks is reset only here, so the timer condition counts from the last load.
        attributes[13] = GameMain.levelIndex;
        elapsedTicks = 0;
    }

    public final boolean update() {

        // While inactive, only an overlap with the player matters; it starts the stage and makes
        // this the player's listener.
        if (!active) {
            if (overlaps(GameMain.player)) {

                startStage();
                GameMain.player.listener = this;
            }
            return false;
        }

        // Modes 2 and 3 are the wave modes, tested the same way throughout this class.
        if (attributes[5] == 2 || attributes[5] == 3) {
            fillWave();
        }

        checkCompletion();

        return true;
    }

    public final void enterStage(Stage stage) {

        // current changes here, so enterStage(null) also clears current.
        if (stage != current) {
            current = stage;
        }

        short rect[];
        byte activeEdges[];
        // With no stage every edge flag is on and the rectangle is defaultBounds, so bounds become
        // exactly the defaults.
        if (current == null) {
            rect = defaultBounds;
            activeEdges = (new byte[]{
                1, 1, 1, 1
            });
        } else {
            rect = stage.getBounds();
            activeEdges = stage.edgeFlags;
        }
        short left;
        // Each edge takes the stage rectangle when its flag is 1, else the default: rect {100, 0,
        // 400, 240} with edgeFlags {0, 1, 1, 1} gives left 100, top 0, right defaultBounds[2],
        // bottom 240.
        if (activeEdges[1] == 1) {
            left = rect[0];
        } else {
            left = defaultBounds[0];
        }
        short top;
        if (activeEdges[2] == 1) {
            top = rect[1];
        } else {
            top = defaultBounds[1];
        }
        short right;
        if (activeEdges[0] == 1) {
            right = rect[2];
        } else {
            right = defaultBounds[2];
        }
        short bottom;
        if (activeEdges[3] == 1) {
            bottom = rect[3];
        } else {
            bottom = defaultBounds[3];
        }

        bounds[0] = left;
        bounds[1] = top;
        bounds[2] = right;
        bounds[3] = bottom;
        // Scroll limits are set only for a positive right and bottom, so all-zero bounds leave
        // Scroller unchanged.
        if (right > 0 && bottom > 0) {
            Scroller.setLimits(
                    new short[]{left, 0, right, (short) Camera.getCenterX()}, false);
        }
    }

    private void startStage() {

        active = true;
        // A negative attributes[9] means no progress counter to mark.
        if (attributes[9] >= 0) {
            Progress.counters[attributes[9]] = 1;
        }
        enterStage(this);
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != -1) {

                // Every slotted entity must be a ScriptedActor here; the cast throws otherwise.
                ScriptedActor sa = (ScriptedActor) GameMain.getEntity(slots[i]);
                sa.listener = this;
                // In wave modes the slotted actors serve as spawn sources: their flags are cleared
                // so they stay idle while fillWave spawns from them through GameMain.getSpawn.
                if (attributes[5] == 2 || attributes[5] == 3) {

                    sa.clearFlags(FLAG_AWAKE);
                    sa.clearFlags(FLAG_LOGIC);
                    sa.clearFlags(FLAG_SPAWNED);
                } else {

                    sa.setFlags(FLAG_AWAKE);
                }
            }
        }
    }

    private void endStage() {

        clearFlags(FLAG_LOGIC);
        clearFlags(FLAG_SPAWNED);
        if (attributes[10] >= 0) {

            Progress.counters[attributes[10]] = 1;
        }
        if (attributes[12] >= 0) {

            Progress.counters[attributes[12]]++;
        }
        // Stops scroll following and restores the default bounds before the actors and player are
        // released.
        Scroller.follow(null, false);
        enterStage(null);
        if (attributes[5] == 1 && current == this) {
            current = null;
        }
        for (int i = 0; i < slots.length; i++) {
            ScriptedActor sa;
            // Unlike startStage, each entity is checked with instanceof before the cast, so
            // missing or other entities are skipped.
            if (slots[i] != -1 && GameMain.getEntity(slots[i]) instanceof ScriptedActor
                    && (sa = (ScriptedActor) GameMain.getEntity(slots[i])) != null) {

                sa.listener = null;
                sa.clearFlags(FLAG_AWAKE);
                sa.attachTo(null, -1, -1);
            }
        }
        GameMain.player.listener = null;
        GameMain.player.attachTo(null, -1, -1);
        // Wave counters are cleared so a restart begins from the first wave.
        waveIndex = 0;
        spawnCount = 0;
        waitingList = null;
        active = false;
    }

    public final short[] getBounds() {
        return getRect();
    }

    /**
     * Stores left, top, right, bottom: x 0, y 16, w 240, h 200 gives {0, 16, 240, 216}. Values are
     * cast to short.
     */
    public static final void setDefaultBounds(int x, int y, int w, int h) {

        defaultBounds[0] = (short) x;
        defaultBounds[1] = (short) y;
        defaultBounds[2] = (short) (x + w);
        defaultBounds[3] = (short) (y + h);
    }

    /**
     * Puts the entity's id from state[1] into the first free slot. Returns false if that id is
     * already present or no slot is free, and counts each success in spawnCount.
     */
    public final boolean addSlot(Entity ent) {

        int idx = -1;

        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == -1 && idx == -1) {
                idx = i;
            }

            if (slots[i] != -1 && slots[i] == ent.state[1]) {
                idx = -1;
                break;
            }
        }

        if (idx == -1) {
            return false;
        } else {
            slots[idx] = ent.state[1];
            spawnCount++;
            return true;
        }
    }

    private void fillWave() {

        if (waitingList == null) {

            waitingList = new Vector();
        }
        // While spawns from the previous wave are waiting, gone ones are pruned and no new wave
        // starts; the next wave begins only once the list is empty.
        int listCount = waitingList.size();
        if (listCount > 0) {

            for (int i = 0; i < listCount; i++) {
                Entity ent;
                if ((ent = (Entity) waitingList.elementAt(i)).hasAnyFlag(FLAG_GONE)) {
                    waitingList.removeElement(ent);
                    // Shrinking the count and stepping i back keeps the scan on the element that
                    // moved into the removed position.
                    listCount--;
                    i--;
                }
            }
            return;
        }

        int count;
        // Waves before attributes[15] spawn attributes[14] entities, later waves attributes[16],
        // never more than the slot count.
        if (waveIndex >= attributes[15]) {
            count = attributes[16];
        } else {
            count = attributes[14];
        }
        int lastIndex = -1;
        if (count > slots.length) {
            count = slots.length;
        }
        for (int j = 0; j < count; j++) {

            int index;
            // Draw a slot index other than the one of the last spawn, where there is another
            do {
                // pickIndex chooses among slots; redrawing happens only when spawnCount is above
                // 1, so a single slot may repeat.
                index = GameUtil.pickIndex(slots);
            } while (index == lastIndex && spawnCount > 1);

            Entity act;
            Entity ent = GameMain.getEntity(slots[index]);
            if ((act = GameMain.getSpawn(ent)) != null) {

                act.setFlags(FLAG_LOGIC);
                act.setFlags(FLAG_SPAWNED);
                // In mode 3 spawns are placed randomly inside the stage rectangle, 8 units in from
                // top and bottom.
                if (attributes[5] == 3) {

                    short bounds[] = getRect();
                    act.state[8] = (short) GameUtil.randomInt(bounds[0], bounds[2]);
                    act.state[9] = (short) GameUtil.randomInt(bounds[1] + 8, bounds[3] - 8);
                }

                if (act instanceof ScriptedActor) {
                    ((ScriptedActor) act).refreshState();
                }

                waitingList.addElement(act);
                lastIndex = index;
            }
        }

        // waveIndex advances even when no entity could be spawned.
        waveIndex++;
    }

    public final void checkCompletion() {

        boolean complete = false;
        // Counts update calls while active, the basis of the timer condition in case 4.
        elapsedTicks++;
        switch (attributes[6]) {
            case 0: {  // Player left the area

                complete = !overlaps(GameMain.player);
                break;
            }
            case 1: {  // Watched entity gone or finished

                // attributes[8] holds the watched entity's id; a negative id, a missing entity, a
                // gone one or a finished ScriptedActor all count as done.
                if (attributes[8] <= -1) {
                    complete = true;
                    break;
                }

                Entity boss;
                if ((boss = GameMain.getEntity(attributes[8])) == null) {
                    complete = true;
                } else {
                    complete = boss.hasAnyFlag(FLAG_GONE)
                            || ((ScriptedActor) boss).finished;
                }

                break;
            }
            case 2: {  // All enemies defeated
                if (attributes[5] == 2 || attributes[5] == 3) {

                    // In wave modes this completes once waveIndex reaches attributes[15] +
                    // attributes[17]: values 3 and 2 end the stage right after the fifth wave is
                    // started.
                    complete = waveIndex >= attributes[15] + attributes[17];
                    break;
                } else {
                    // Outside wave modes the stage is complete unless some slotted actor is not
                    // yet gone.
                    complete = true;
                }

                for (int i = 0; i < slots.length; i++) {
                    if (slots[i] != -1) {

                        ScriptedActor survivor = (ScriptedActor) GameMain.getEntity(slots[i]);
                        if (!survivor.hasAnyFlag(FLAG_GONE)) {

                            complete = false;
                            break;
                        }
                    }
                }
                break;
            }
            case 3: {  // Custom condition (flag-based)

                // A negative attributes[7] disables this condition.
                if (attributes[7] > -1) {
                    if (Progress.counters[attributes[7]] > 0) {

                        complete = true;
                        // Reset the flag after reading
                        Progress.counters[attributes[7]] = 0;
                    }
                }
                break;
            }
            case 4: {  // Timer-based

                // Ticks are turned into whole seconds: at 20 frames per second and attributes[7] =
                // 10, completion comes on tick 200.
                int elapsedSeconds = elapsedTicks / UiConfig.framesPerSecond;
                complete = (elapsedSeconds >= attributes[7]);
                break;
            }
            case 5: {  // Wave-based

                if (attributes[5] == 2 || attributes[5] == 3) {

                    complete = waveIndex >= attributes[15] + attributes[17];
                } else {
                    // A non-wave stage with this condition is switched to mode 2, so the next
                    // update starts filling waves.
                    attributes[5] = 2;
                }
                break;
            }
            // Other condition values never complete the stage.
            default: {
                break;
            }
        }

        if (complete) {

            endStage();
        }
    }

    public final boolean checkPlacement(Entity ent, int oX, int oY) {

        boolean valid = false;
        // attributes[21] = 1 attaches the shared overlay marker 6 units above the entity;
        // otherwise any attachment is removed.
        if (attributes[21] == 1) {

            if (overlay == null) {
                overlay = new ScreenEffects();
            }
            overlay.anim = 17;
            overlay.frame = 0;
            ent.attachTo(overlay,
                    ent.getX(),
                    ent.getY() - 6);
        } else {
            ent.attachTo(null, -1, -1);
        }

        // An inactive stage or mode 4 never restricts movement.
        if (!active || attributes[11] == 4) {
            return true;
        } else {

            valid = true;
            // Only entities already inside the bounds are restricted; outside ones are always
            // allowed.
            boolean placed = GameUtil.inRect(ent.state[8], ent.state[9], bounds[0], bounds[1], bounds[2], bounds[3]);

            if (placed) {
                int dstX = ent.state[8];
                int dstY = ent.state[9];
                int speed = ent.attributes[15];
                // Projects one step of attributes[15] along state[15]: 0 adds to x, 1 subtracts
                // from x, 2 subtracts from y, 3 adds to y. At (100, 50) facing 0 with speed 4 the
                // projected point is (104, 50).
                switch (ent.state[15]) {
                    case 0:
                        dstX += speed;
                        break;
                    case 1:
                        dstX -= speed;
                        break;
                    case 2:
                        dstY -= speed;
                        break;
                    case 3:
                        dstY += speed;
                        break;
                }

                // When flipX or flipY is set, the supplied oX or oY replaces the projected
                // coordinate.
                if (flipX != -1) {
                    dstX = oX;
                }
                if (flipY != -1) {
                    dstY = oY;
                }

                boolean inside = GameUtil.inRect(dstX, dstY, bounds[0], bounds[1], bounds[2], bounds[3]);
                if (!inside) {
                    boolean blocked = false;
                    // Leaving the bounds is refused for Hero2 always, for every entity in mode 3,
                    // in mode 1 for ScriptedActors whose attributes[56] equals this stage's id,
                    // and in mode 2 for ScriptedActors with attributes[52] at 1 and attributes[55]
                    // equal to the id.
                    if (ent instanceof Hero2) {

                        blocked = true;
                    } else {
                        if (attributes[11] == 0) {

                            if (ent instanceof Hero2) {

                                blocked = true;
                            }
                        } else if (attributes[11] == 3) {

                            blocked = true;
                        } else if (attributes[11] == 1) {
                            if (ent instanceof ScriptedActor && ent.attributes[56] == state[1]) {
                                blocked = true;
                            }
                        } else if (attributes[11] == 2 && ent instanceof ScriptedActor
                                && ent.attributes[52] == 1
                                && ent.attributes[55] == state[1]) {
                            blocked = true;
                        }
                    }

                    valid = !blocked;
                }
            } else {
                valid = true;
            }
        }

        return valid;
    }

    public final Actor draw(Graphics g, int camScrollX, int camScrollY) {

        return super.draw(g, camScrollX, camScrollY);
    }

    /**
     * Clears the active stage reference only; the stages' own fields stay as they are.
     */
    public static final void reset() {
        current = null;
    }
    public byte[] edgeFlags = new byte[4];
    private short[] bounds = new short[4];
    /**
     * Level-wide fallback bounds as left, top, right, bottom, shared by every stage.
     */
    private static short[] defaultBounds = new short[4];
    private short[] slots;
    private int spawnCount = 0;
    private int elapsedTicks;
    public boolean active = false;
    private short waveIndex = 0;
    /**
     * Entities spawned by the last wave, pruned as they become gone; null until the first
     * fillWave.
     */
    private Vector waitingList = null;
    public static Stage current;
    private static ScreenEffects overlay = null;
}
