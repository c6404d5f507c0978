/*
 * Drives a fighter through a numeric state machine kept in state[3]. update forces state 8 once
 * attributes[5] drops to zero or below, points the target at the player, and dispatches states 10
 * to 13 to their handlers, while tryStartJump, updateAttack and tickHurt move it between idle,
 * attack and recovery. loadParams copies raw state values into attributes, which later checks read
 * as ranges, cooldowns and block chance. updateFrame turns state, facing and attack or hit kind
 * into a frame from frameTable. While FLAG_PASSIVE is set without FLAG_LOGIC, setState refuses
 * states 3, 5 and 10 and tickUpdate skips them.
 */
import javax.microedition.lcdui.Graphics;

public class Hero extends ScriptedActor {

    public Hero() {

        frames = frameTable;
    }
    /**
     * Counted down by one on ticks where stateTicks is a multiple of UiConfig.framesPerSecond;
     * while above zero, handleBlock enters state 5 instead of blocking.
     */
    private int attackCooldown = 0;
    /**
     * Row is the state from state[3], column is chosen by updateFrame from facing plus twice the
     * attack or hit kind; each entry is an animation index passed to setAnimation.
     */
    public static final short[][] frameTable = {
        {0, 0},
        {0, 0},
        {0, 0},
        {1, 1},
        {1, 1},
        {2, 2, 3, 3, 14, 14},
        {4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10},
        {0, 0},
        {12, 12},
        {1, 1},
        {1, 1},
        {1, 1},
        {12, 12},
        {11, 11},
        {13, 13}
    };

    public final void loadParams() {

        // Allocated before super.loadParams() runs; the copies below come after that call, so at
        // these indices they take precedence over anything it wrote.
        attributes = new int[76];
        super.loadParams();
        attributes[75] = state[29];
        attributes[19] = state[36];
        attributes[20] = state[37];
        // The near range adds a fixed 30 to the raw value, so state[43] = 10 gives 40 for
        // isTargetNear.
        attributes[63] = 30 + state[43];
        attributes[64] = state[42];
        attributes[61] = state[41];
        attributes[62] = state[40];
        attributes[15] = state[26];
        attributes[1] = state[60];
        attributes[66] = state[38];
        attributes[69] = state[39];
        attributes[65] = state[45];
        // Stored at four times the raw value, as is attributes[73] below; state[58] = 5 gives 20.
        attributes[68] = state[58] * 4;
        attributes[67] = state[59];
        attributes[31] = state[61];
        attributes[37] = state[62];
        attributes[32] = state[63];
        attributes[38] = state[64];
        attributes[33] = state[65];
        attributes[39] = state[66];
        // Both slots start from the same value; update treats attributes[5] at zero or below as
        // the trigger for state 8.
        attributes[5] = attributes[6] = state[27];
        attributes[10] = state[28];
        attributes[41] = state[72];
        attributes[40] = state[67];
        attributes[42] = state[68];
        attributes[72] = state[57];
        attributes[70] = state[56];
        attributes[71] = state[55];
        attributes[73] = state[54] * 4;
        attributes[74] = state[44];
        attributes[49] = state[52];
        attributes[50] = state[53];
        attributes[45] = state[46];
        attributes[46] = state[47];
        attributes[47] = state[48];
        attributes[48] = state[49];
        attributes[43] = state[50];
        attributes[44] = state[51];
        attributes[24] = state[32];
        attributes[25] = state[31];
        attributes[23] = state[30];
        attributes[26] = state[34];
        attributes[27] = state[35];
        attributes[12] = state[33];
    }

    public final void updateFrame() {

        // Column offset: in state 5 each attack type shifts two columns, in state 6 each hit kind
        // does. Facing 1 with attackType 2 gives column 5, which frameTable[5] maps to frame 14.
        int tileNum = getFacing();
        switch (state[3]) {
            case 5:
                tileNum += (attackType << 1);
                break;
            case 6:
                tileNum += (hitKind << 1);
                break;
            default:
                break;
        }

        // States outside frameTable leave the current animation as it is; so does a column past
        // the end of the chosen row.
        if (state[3] >= frameTable.length || state[3] < 0) {
            return;
        }

        if (state[3] < 0 && state[7] > 0) {
            setAnimation(state[7]);
        } else if (tileNum < frameTable[state[3]].length) {
            setAnimation(frameTable[state[3]][tileNum]);
        }
    }

    public final boolean update() {

        // Any state other than 8 is replaced by 8 once attributes[5] is zero or below, before the
        // rest of this tick's logic runs.
        if (state[3] != 8 && attributes[5] <= 0) {
            setState((short) 8);
        }

        // In these states the target is refreshed each tick; getTarget always picks
        // GameMain.player.
        if (isState((short) 0) || isState((short) 3)
                || isState((short) 5) || isState((short) 10)) {
            getTarget();
        }

        // The cooldown drops only on ticks where stateTicks is a multiple of framesPerSecond, for
        // example ticks 30 and 60 at 30 frames per second.
        if (attackCooldown > 0
                && stateTicks % UiConfig.framesPerSecond == 0) {
            attackCooldown--;
        }

        // The Hero-specific states run only when the superclass did not handle the tick; those
        // return true, any other state returns false.
        if (!super.update()) {
            switch (state[3]) {
                case 10:
                    updateAttack();
                    return true;
                case 11:
                    return true;
                case 12:
                    handleStun();
                    return true;
                case 13:
                    handleDodge();
                    return true;
                default:
                    break;
            }
            return false;
        }
        return false;
    }

    public final void tickUpdate() {

        super.tickUpdate();
        // Passive heroes without FLAG_LOGIC run update() themselves from here, but not in states
        // 5, 3 or 10, which setState also refuses for them.
        if (hasAnyFlag(FLAG_PASSIVE) && !hasAnyFlag(FLAG_LOGIC)) {
            if (isState((short) 5) || isState((short) 3)
                    || isState((short) 10)) {
                return;
            }

            update();
        }
    }

    public final void setState(short newState) {

        // Entering state 8 with type flag 4 collects targets, fades the screen to white and shakes
        // it before the state change.
        if (newState == 8 && hasTypeFlag(4)) {
            ScreenEffects.collectTargets();
            ScreenEffects.startFade(16, 0xffffff, 100000);
            ScreenEffects.setShake(4, 300);
        }
        // Returning early drops the request, so a passive hero stays in its current state instead
        // of entering 5, 3 or 10.
        if (hasAnyFlag(FLAG_PASSIVE) && !hasAnyFlag(FLAG_LOGIC)
                && (newState == 5 || newState == 3 || newState == 10)) {
            return;
        }

        super.setState(newState);
    }

    public final void onExit() {

        // Pans the camera to this hero's position and gives the player invincibility for three
        // times player attributes[9] before the base exit runs.
        Camera.pan((byte) 2, state[8], state[9], (byte) -1);
        GameMain.player.setInvincibleTime((short) (GameMain.player.attributes[9] * 3));
        super.onExit();
    }

    public final void setRunning(boolean run) {

        if (run) {
            setState((short) 14);
        } else {
            setState((short) 0);
        }
    }

    public final void handleAttackWait() {

        // Counts waitTicks down by one per call; only at zero, and only while blockedFlags[2] is
        // clear, does it switch to state 10.
        if (waitTicks > 0) {
            waitTicks--;
            return;
        }

        if (blockedFlags[2]) {
            return;
        }

        setState((short) 10);
    }

    public final void handleIdle() {

        // A blocked move turns the hero around and restarts state 0 with a 15-tick wait; the range
        // check below still runs in the same call and can override that with state 10.
        boolean canMove = tryMove(getFacing());
        if (!canMove) {
            setFacingAndRefresh(getBackFacing());
            waitTicks = 15;
            setState((short) 0);
        }

        if (isTargetInRange()) {

            setState((short) 10);
            return;
        }
        if (isAnimDone()) {

            // When the animation ends it picks a random facing from GameUtil.randomInt(2) and
            // waits 15 ticks in state 0.
            setFacingAndRefresh((short) GameUtil.randomInt(2));
            waitTicks = 15;
            setState((short) 0);
        }
    }

    /**
     * Starts state 5 only when dashCooldown is zero and the target is in the near range, or
     * attributes[74] is positive and the target is in the normal range. A positive attributes[74]
     * fixes attackType at 2; otherwise it is random from two types, or three with type flag 4.
     * Returns whether state 5 was entered.
     */
    private boolean tryStartJump() {

        boolean jumped = false;

        if (dashCooldown == 0
                && (isTargetNear() || attributes[74] > 0 && isTargetInRange())) {

            if (attributes[74] > 0) {
                attackType = 2;
            } else {

                attackType = (byte) GameUtil.randomInt(hasTypeFlag(4) ? 3 : 2);
            }
            setState((short) 5);
            jumped = true;
        }

        return jumped;
    }

    public final void updateAttack() {

        // The move along state[15] is tried every tick, and its result decides below whether the
        // attack goes on.
        boolean canMove = tryMove(state[15]);
        if (isAnimDone()) {

            // chargeTicks at zero means a fresh cycle: face the target and reload chargeTicks from
            // attributes[69].
            if (chargeTicks == 0) {

                setFacingAndRefresh(directionTo(target, 1));
                chargeTicks = (byte) attributes[69];
            }
            // Losing range or being blocked gives GameUtil.chance(45) of entering state 5 with the
            // previous attackType, otherwise a 15-tick wait in state 0.
            if (!isTargetInRange() || !canMove) {

                if (GameUtil.chance(45)) {
                    setState((short) 5);
                    return;
                }
                waitTicks = 15;
                setState((short) 0);
                return;
            }
            tryStartJump();
        }
    }

    public final void tickHurt() {

        super.tickHurt();
        if (isAlive()) {
            // A positive getPower() is added to stats[1] on each tick while alive.
            if (getPower() > 0) {
                stats[1] += getPower();
            }
        }
        // On the first frame of the hurt state the old target is released and the player taken as
        // the new one, turned towards if present.
        if (isNewFrame()) {
            releaseTarget();
            target = GameMain.player;
            if (target != null) {
                faceTowards(target);
            }
        }

        // Leaving the hurt state sets dashCooldown from attributes[66], which keeps tryStartJump
        // from starting until it is zero.
        if (isAnimDone()) {
            dashCooldown = (short) attributes[66];
            waitTicks = 15;
            setState((short) 0);
        }
    }

    public final void handleScriptedMove() {

        // The text is shown once, on the first tick of the state.
        if (stateTicks == 1) {
            showText(-1, "M\u01a1\u0309 \u0111\u00e2\u0300u");
        }

        // Move with the speed from the motion table
        moveAt(getBackFacing(), MotionTable.tables[state[6]].speedAt(state[7], stats[0]));
        // If the animation ends and no jump can start, the hero returns to state 0.
        if (isAnimDone() && !tryStartJump()) {
            setState((short) 0);
        }
    }

    public final void onAnimationEnd() {

        if (isNewFrame()) {
            stopBlocking();
        }

        // Requires stateTicks above 1, so the end check is skipped on the state's first tick. Hit
        // kinds 2, 4 and 5 pass through state 13 before idle; others go straight to state 0.
        if (stateTicks > 1 && isAnimDone()) {

            if (hitKind != 2 && hitKind != 4 && hitKind != 5) {
                setState((short) 0);
            } else {
                setState((short) 13);
            }
            hitKind = 0;
        }
        super.onAnimationEnd();
    }

    public final void handleStun() {

        if (isAnimDone()) {
            setState((short) 13);
        }
    }

    /**
     * Ends the chain of state 12 to 13 to 0, with a random wait from GameUtil.randomInt(20) before
     * the next action.
     */
    public final void handleDodge() {

        if (isAnimDone()) {
            setState((short) 0);
            waitTicks = (short) GameUtil.randomInt(20);
        }
    }

    /**
     * Tests the target's position through GameUtil.checkDirection with extents attributes[61] and
     * attributes[62] in the facing direction; isTargetNear below does the same with attributes[63]
     * and attributes[64].
     */
    public final boolean isTargetInRange() {

        if (target == null) {
            return false;
        }

        return GameUtil.checkDirection(
                Direction.fromFacing(state[15]),
                state[8], state[9],
                attributes[61], attributes[62],
                target.state[8], target.state[9]);
    }

    public final boolean isTargetNear() {

        if (target == null) {
            return false;
        }

        return GameUtil.checkDirection(
                Direction.fromFacing(state[15]),
                state[8], state[9],
                attributes[63], attributes[64],
                target.state[8], target.state[9]);
    }

    /**
     * States 7 and 1 ignore the hit. Otherwise the block chance depends on facing relative to the
     * target: full attributes[67] when facing it, a third when facing away, two thirds otherwise,
     * so 30 gives 30, 10 or 20. A block turns to the attacker, enters state 7 and returns false; a
     * landed hit returns whether the hero is still alive.
     */
    public final boolean tryHit(Character other) {

        if (state[3] != 7 && state[3] != 1) {
            int defense = 0;
            if (directionTo(target, 0) == state[15]) {
                defense = attributes[67];
            } else if (getBackFacing() == directionTo(target, 0)) {
                defense = attributes[67] / 3;
            } else {
                defense = (attributes[67] / 3) << 1;
            }

            if (GameUtil.chance(defense) && !blockedFlags[2]) {

                setFacingAndRefresh(directionTo(other, 0));
                setState((short) 7);
                return false;
            }
            boolean hit = super.tryHit(other);
            if (hit && attributes[5] > 0) {

                faceTowards(other);
            }
            return isAlive();
        }

        return false;
    }

    /**
     * Same block chance as tryHit, but a block does not turn the hero; a landed projectile turns
     * it towards proj.source while attributes[5] stays positive.
     */
    public final boolean tryCollide(Projectile proj) {

        if (state[3] != 7 && state[3] != 1) {

            int defense = 0;
            if (directionTo(target, 0) == state[15]) {
                defense = attributes[67];
            } else if (getBackFacing() == directionTo(target, 0)) {
                defense = attributes[67] / 3;
            } else {
                defense = (attributes[67] / 3) << 1;
            }

            if (GameUtil.chance(defense) && !blockedFlags[2]) {

                setState((short) 7);
                return false;
            }
            boolean flag = super.tryCollide(proj);
            if (flag && attributes[5] > 0) {

                setFacingAndRefresh(directionTo(proj.source, 0));
            }

            return isAlive();
        }

        return false;
    }

    public final void handleBlock(Character attacker) {

        if (attackCooldown > 0) {

            setState((short) 5);
            return;
        }

        super.handleBlock(attacker);
    }

    /**
     * Always assigns and returns GameMain.player, so target is null only when the player is.
     */
    public final Character getTarget() {

        target = GameMain.player;
        return target;
    }

    public final Actor draw(Graphics g, int camScrollX, int camScrollY) {

        return super.draw(g, camScrollX, camScrollY);
    }
}
