import javax.microedition.lcdui.Graphics;

// what fights: the player (Hero2 through Unit) and the enemies (Hero through ScriptedActor).
// attributes: 5/6 HP and its top, 7/8 MP and its top, 9 level, 10 experience, 15 speed, 19 attack, 20 defence
public abstract class Character extends SteeringActor {

    // animation of each logic state, two a step (east, west)
    public short[][] frames;
    public Character target;
    // 0: frames in the logic state, 1: power stored up by being hit
    public int[] stats = new int[2];
    public int stateTicks;
    // kind of the last hit taken: animation step when hurt
    public int hurtStep;
    public byte hitKind;
    // kind of the own attack
    public byte attackType;
    // 2 while thrown by a hit
    public int stance;
    // facing of the last one that hit this one
    public short attackerFacing;
    // facing the animation was chosen for
    public short direction;
    // [2]: held back (asleep in its battle area)
    public boolean[] blockedFlags = new boolean[3];
    public int invincibleTicks;
    private int pushTicks;
    private String text;
    private int textTicks;
    private int textLine;
    private short hitEffect = -1;
    private short[] hitCursor = new short[2];

    // one frame of the game
    public void tickUpdate() {
        // A passive character runs no logic until FLAG_LOGIC is set, but interact runs every frame
        // either way.
        if (!hasAnyFlag(FLAG_PASSIVE) || hasAnyFlag(FLAG_LOGIC)) {
            update();
        }
        interact();
    }

    public boolean update() {
        // Both counters start at 0 in setState and count frames since.
        stateTicks++;
        stats[0]++;
        if (invincibleTicks > 0) {
            invincibleTicks--;
        }
        if (super.update()) {
            return true;
        }
        // State 8 is where afterHit puts a dying character; once its animation ends, onExit takes
        // it out of play.
        if (state[3] == 8) {
            if (isAnimDone()) {
                onExit();
            }
            return true;
        }
        return false;
    }

    public void setState(short newState) {
        super.setState(newState);
        stateTicks = 0;
        stats[0] = 0;
        resetAnimation();
        updateFrame();
    }

    public void updateFrame() {
        // A state with no frames row keeps the animation already playing.
        if (state[3] >= 0 && state[3] < frames.length) {
            setAnimation(frames[state[3]][getFacing()]);
        }
    }

    public final void setDirection(int dir) {
        // Negative directions are ignored.
        if (dir >= 0) {
            state[15] = (short) dir;
            direction = (short) dir;
        }
    }

    public final short getPendingDirection() {
        return state[15];
    }

    // direction from here to the other: mode 0 the four main ones, 1 all eight, 2 east or west
    public final short directionTo(Entity other, int mode) {
        if (other == null) {
            return state[15];
        }
        int dx = other.state[8] - state[8];
        int dy = other.state[9] - state[9];
        short h = (short) (dx >= 0 ? 0 : 1);
        if (mode == 2) {
            return h;
        }
        if (mode == 1) {
            // Within 4 pixels vertically counts as straight east or west: dx -10, dy -3 gives 1,
            // while dx -10, dy -20 gives 5.
            if (Math.abs(dy) <= 4) {
                return h;
            }
            if (Math.abs(dx) <= 4) {
                return (short) (dy < 0 ? 2 : 3);
            }
            return (short) (dy < 0 ? (h == 0 ? 4 : 5) : (h == 0 ? 6 : 7));
        }
        // Ties go to east or west.
        if (Math.abs(dx) >= Math.abs(dy)) {
            return h;
        }
        return (short) (dy < 0 ? 2 : 3);
    }

    public final void faceTowards(Entity other) {
        setFacingAndRefresh(directionTo(other, 2));
    }

    // the direction behind the facing
    public final short getBackFacing() {
        switch (state[15]) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
            case 4:
                return 7;
            case 5:
                return 6;
            case 6:
                return 5;
            default:
                // 7 and any value outside 0-6 give 4.
                return 4;
        }
    }

    public final void releaseTarget() {
        target = null;
    }

    public final void stopBlocking() {
        pushTicks = 0;
    }

    public final void showText(int line, String s) {
        text = s;
        textLine = line;
        // Lasts two seconds of frames; draw counts it down.
        textTicks = 2 * UiConfig.framesPerSecond;
    }

    public final void showHitEffect(int anim) {
        // Plays once from the first frame; draw clears it when the cursor wraps to {0, 0}.
        hitEffect = (short) anim;
        hitCursor[0] = 0;
        hitCursor[1] = 0;
    }

    public final void setInvincibleTime(short ticks) {
        invincibleTicks = ticks;
    }

    public final boolean isAlive() {
        return attributes[5] > 0 && !hasAnyFlag(FLAG_DYING | FLAG_DEAD);
    }

    public int getPower() {
        return attributes[19];
    }

    public final int getDefense() {
        return attributes[20];
    }

    public final int getAttackType() {
        return attackType;
    }

    // what the frame shown moves the actor in all
    public final int getSpeed() {
        Actor a = frameActor();
        // Pixels per frame times frames shown: 3 pixels over 4 frames gives 12.
        return a == null ? 0 : a.motion(state[7], animPos[0]) * a.weight(state[7], animPos[0]);
    }

    // the actor whose frame is shown, or null when none is
    private Actor frameActor() {
        Actor a = ResourceLoader.loadedActors[state[6]];
        return a == null || state[7] < 0 || animPos[0] >= a.counts[state[7]] ? null : a;
    }

    // the attack box of the frame shown, on the map, or null
    public final short[] getAttackBox() {
        Actor a = frameActor();
        int box;
        if (a == null || (box = a.boxOf(state[7], animPos[0])) < 0) {
            return null;
        }
        box <<= 2;
        boolean east = getFacing() == 0;
        // Boxes are kept for a west-facing actor; facing east mirrors them about x, so {-20, -30,
        // -5, 0} at x 100 spans 105 to 120 instead of 80 to 95.
        tmpRect[0] = (short) (state[8] + (east ? -a.boxes[box + 2] : a.boxes[box]));
        tmpRect[1] = (short) (state[9] + a.boxes[box + 1]);
        tmpRect[2] = (short) (state[8] + (east ? -a.boxes[box] : a.boxes[box + 2]));
        tmpRect[3] = (short) (state[9] + a.boxes[box + 3]);
        // This is tmpRect, which Entity.draw also writes the screen box into; copy it before the
        // next draw.
        return tmpRect;
    }

    public int applyDamage(int power, int defense, Character attacker) {
        // A dying or dead character takes no damage and reports 0.
        if (hasAnyFlag(FLAG_DYING | FLAG_DEAD)) {
            return 0;
        }
        // At least 1 gets through: power 10 against defence 12 still costs 1 HP.
        int dmg = Math.max(1, power - defense);
        attributes[5] -= dmg;
        if (attributes[5] <= 0) {
            attributes[5] = 0;
            setFlags(FLAG_DYING);
        }
        return dmg;
    }

    public boolean tryHit(Character other) {
        // The other's power against this one's defence; the hit always counts.
        applyDamage(other.getPower(), getDefense(), other);
        afterHit(other, other.getAttackType());
        return true;
    }

    public boolean tryCollide(Projectile p) {
        applyDamage(p.power, getDefense(), p.source);
        // Projectiles push with kind 0, the shortest.
        afterHit(p.source, 0);
        return true;
    }

    private void afterHit(Character from, int kind) {
        // A killing hit goes to state 8 instead of the push.
        if (hasAnyFlag(FLAG_DYING)) {
            setState((short) 8);
        } else {
            knockBack(from, kind);
        }
    }

    // hurt by the other: turns to it and is pushed back, the further the harder the kind (0-5)
    public void knockBack(Character from, int kind) {
        if (from != null) {
            faceTowards(from);
        }
        hitKind = (byte) kind;
        // Kinds above 2 share the hurt step of kind 2.
        hurtStep = Math.min(kind, 2);
        stance = kind == 2 ? 2 : 0;
        // Kind 0 pushes for 4 frames, kind 5 for 14.
        pushTicks = 4 + (kind << 1);
        setState((short) 6);
    }

    // one frame of being pushed back
    public final void slide(int speed) {
        if (pushTicks > 0) {
            pushTicks--;
            // Away from the facing, which knockBack turned toward the hitter.
            moveAt(getBackFacing(), speed);
        }
    }

    // one step in a direction at a speed other than the own (attributes[15])
    public final void moveAt(int dir, int speed) {
        int own = attributes[15];
        // tryMove reads the speed from attributes[15], so it is swapped in for one step and put
        // back.
        attributes[15] = speed;
        tryMove(dir);
        attributes[15] = own;
    }

    public void onExit() {
        // A spawned character flagged gone here is dropped from the entity list by GameMain.
        clearFlags(FLAG_ACTIVE | FLAG_VISIBLE | FLAG_DYING);
        setFlags(FLAG_DEAD | FLAG_GONE);
    }

    public Actor draw(Graphics g, int x, int y) {
        Actor a = super.draw(g, x, y);
        Actor fx = ResourceLoader.loadedActors[ScreenEffects.EFFECTS];
        if (hitEffect >= 0 && fx != null) {
            // Drawn 16 pixels above the feet; the cursor then moves on one game frame.
            fx.drawFrame(g, hitEffect, hitCursor[0], x, y - 16, false);
            fx.getFrameInfo(hitEffect, hitCursor);
            if (hitCursor[0] == 0 && hitCursor[1] == 0) {
                hitEffect = -1;
            }
        }
        if (textTicks > 0) {
            textTicks--;
            g.setColor(0xffff00);
            // Each text line sits 14 pixels above the one before, from 48 above the feet.
            g.drawString(text, x, y - 48 - textLine * 14, Graphics.BOTTOM | Graphics.HCENTER);
        }
        return a;
    }
}
