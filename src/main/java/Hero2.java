/*
 * Runs the hero as a state machine keyed by state[3]. update runs each tick and reads input
 * through engageInput into a pending action, which updateAction turns into a state change through
 * setState. The per-state tick methods and updateAttack advance combos, dashes and projectile
 * shots, and hitTargets applies hits to enemies, which feeds the combo counter and the gauge in
 * attributes[69]; experience arrives through gainExp and checkLevelUp. draw layers a trail ring
 * buffer, timed effect frames and the level-up banner around the base sprite. Static fields such
 * as busy, autoMode and attackMode are shared by all instances, and save and load must stream
 * fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Hero2 extends Unit {
    /**
     * Named indices into attributes; other slots are used as raw numbers, for example 10 holds
     * experience, and 5/6 and 7/8 are seeded from state[18] and state[19] and grown by setLevel.
     */
    private static final byte I_LEVEL = 9;
    private static final byte I_EXP_NEXT = 52;
    private static final byte I_AC = 15;
    private static final byte I_ACTIVE_EFFECT_ID = 29;
    private static final byte I_HERO_TYPE = 88;
    private static final byte I_COMBO_LENGTH = 89;
    /**
     * Level cap: once a hero reaches it, checkLevelUp keeps the level at 45.
     */
    private static final int MAX_LEVEL = 45;
    /**
     * The hero flag bits start at Entity.bitCounter, after the base class's bit positions. While
     * FLAG_SPLIT is set, hits in tryHit register but deal no damage, and timed effects draw
     * beneath the sprite.
     */
    public static final int FLAG_SPLIT = 1 << (Entity.bitCounter + 0);
    public static final int FLAG_HIDDEN = 1 << (Entity.bitCounter + 1);
    public static final int FLAG_LOCKED = 1 << (Entity.bitCounter + 2);
    public static final int FLAG_EXTRA = 1 << (Entity.bitCounter + 3);
    /**
     * load sets this to -1, and engageInput records lastState only when it equals -999.
     */
    public static int frameTick = 0;
    public static boolean autoMode = false;
    public static boolean inputEnabled = true;
    public static boolean attackEnabled = true;
    /**
     * Animation ids per state. The row is state[3] and the entry is (step << 1) + facing, so each
     * step holds a pair for facing 0 and 1; for example state 5, step 2, facing 1 reads index 5,
     * which gives 6.
     */
    public static final short[][] stateFrames = {{0, 0}, {0, 0}, {0, 0}, {1, 1}, {1, 1}, {4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 13, 13, 12, 12}, {14, 14, 15, 15, 16, 16}, {0, 0}, {18, 18}, {5, 5, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9}, {10, 10}, {2, 2}, {11, 11}, {3, 3}, {17, 17}, {20, 20}, {21, 21}, {19, 19}, {0, 0}};
    public int tickCount;
    /**
     * Hits summed while hits keep landing within the idleTicks window; idleTicks counts ticks
     * since the last hit and is reset by setState(5) and hitTargets.
     */
    public static int comboCount = 0;
    private static int idleTicks = 0;
    /**
     * Action code chosen from input this tick; -1 means none, and updateAction treats it like 0.
     */
    private short pendingAction;
    public int dashRange;
    /**
     * While true, attack actions are refused, updateFrame leaves the animation alone, and
     * updateAttack and releaseGrab discard pending actions.
     */
    public static boolean busy;
    public static boolean doubleExp = false;
    public boolean isMelee = true;
    private short[] frameBuf = new short[2];
    private Hero linkedUnit = null;
    public boolean attackQueued = false;
    /**
     * Frame delays per combo step, written to attributes[28]; only indices below
     * attributes[I_COMBO_LENGTH] are read.
     */
    private static final int[] meleeFrameDelay = {1, 1, 2, 1, 1, 2};
    private static final int[] rangedFrameDelay = {1, 1, 1, 2, 2, 2};
    private static final int[] effectColors = {14286848, 16745728, 9752064, 27597, 9274879};
    private int lastState = -1;
    public boolean knockedBack = false;
    /**
     * Ring buffer of three 5-short trail records (animation, frame, world x, world y, direction);
     * a first slot of -1 marks an empty record.
     */
    private short[] effectQueue = new short[15];
    private byte effectHead;
    private byte effectCount;
    /**
     * Its length sets the row count of skillCooldowns in initSkillTable.
     */
    public static final int[] levelExpThresholds = {8 * 4, 8 * 8};
    public static boolean[] flagsArray = {true, true};
    public static short[][] skillCooldowns;
    private int[] savedTimes = new int[2];
    /**
     * There are four effect slots. effectParams receives frame info for drawing, effectTimers
     * counts down per draw, cooldownTimers counts down on its own, and effectStats holds the
     * bonuses that endEffect removes, in the order power, attributes[20], AC, attributes[62].
     */
    public short[][] effectParams = new short[4][2];
    public short[] effectTimers = new short[4];
    public short[] cooldownTimers = new short[4];
    public short[][] effectStats = new short[4][5];
    /**
     * Animation id per effect slot; with -1, the slot's timer still runs but nothing is drawn.
     */
    public static final short[] effectIds = new short[]{-1, -1, -1, -1};
    public static byte attackMode = 0;
    public boolean pendingBanner = false;

    public Hero2(byte heroType) {
        frames = stateFrames;
    }

    /**
     * Allocates 98 attribute slots before calling the base loader, then overwrites and adds the
     * hero slots from state. It has to run before setLevel, which adds per-level gains onto the
     * values seeded here.
     */
    public final void loadParams() {
        attributes = new int[98];
        super.loadParams();
        attributes[I_AC] = state[16];
        // Step sizes derive from AC, so they are refreshed as soon as AC is set.
        updateStepSizes(attributes[I_AC], true);
        attributes[62] = state[17];
        attributes[10] = 0;
        attributes[1] = state[26];
        attributes[2] = state[27];
        attributes[5] = attributes[6] = state[18];
        attributes[7] = attributes[8] = state[19];
        // Base power is state[20] plus a flat 200.
        attributes[19] = state[20] + 200;
        attributes[20] = state[21];
        attributes[I_ACTIVE_EFFECT_ID] = 0;
        attributes[13] = 0;
        attributes[14] = 0;
        attributes[51] = 10;
        attributes[57] = -1;
        attributes[58] = -1;
        attributes[59] = -1;
        attributes[60] = 0;
        attributes[61] = 0;
        attributes[66] = 100;
        attributes[31] = 0;
        attributes[32] = 0;
        attributes[33] = 0;
        attributes[37] = 0;
        attributes[38] = 0;
        attributes[39] = 0;
        attributes[34] = 0;
        attributes[35] = 0;
        attributes[36] = 0;
        attributes[42] = 0;
        attributes[40] = 0;
        attributes[41] = 0;
        // The gauge starts at 100, and wherever it is raised it is capped by attributes[70], which
        // is 300.
        attributes[69] = 100;
        attributes[70] = 300;
        attributes[76] = 3;
        attributes[74] = 3;
        attributes[87] = 0;
        attributes[55] = 0;
        attributes[54] = 3;
        attributes[56] = 6;
        clearEffectQueue();
        attributes[63] = state[23];
        attributes[64] = 0;
        attributes[65] = 15;
        attributes[67] = 0;
        attributes[68] = -1;
        attributes[I_HERO_TYPE] = state[24];
        // Hero type 0 is melee; any other value takes the ranged attack paths. load derives this
        // again from the saved attributes.
        isMelee = attributes[I_HERO_TYPE] == 0;
        // A combo length of 2 means a combo plays frameIndex 0 and then 1 before returning to
        // idle.
        attributes[I_COMBO_LENGTH] = 2;
        attributes[90] = 0;
        attributes[12] = state[25];
        initialized = true;
        // setLevel applies gains relative to whatever attributes[I_LEVEL] holds at this point,
        // then sets slots 5 and 7 from getMaxHp and getMaxMp.
        setLevel(1);
        GameMain.levelText = "等级：" + String.valueOf(attributes[I_LEVEL]);
    }

    public final void updateRegen() {
        // Regeneration amounts attributes[60] and [61] are applied once every
        // UiConfig.framesPerSecond ticks, which is once per second of frames.
        tickCount++;
        if (tickCount % UiConfig.framesPerSecond == 0) {
            regenHp(attributes[60]);
            regenMp(attributes[61]);
        }
    }

    public final void loadDashRange() {
        dashRange = SteeringActor.weightedSum(state[6], 10);
    }

    public final void setPendingItem(int itemId) {
        attributes[68] = itemId;
    }

    /**
     * Draws in layers: first the pending item effect, then the trail when attributes[64] is 2,
     * then the timed effects below the base sprite (with FLAG_SPLIT) or above it, and last the
     * level-up banner.
     */
    public final Actor draw(Graphics g, int x, int y) {
        if (attributes[68] >= 0) {
            Actor sheet = ResourceLoader.loadedActors[ScreenEffects.EFFECTS];
            sheet.getFrameInfo((short) attributes[68], frameBuf);
            // getFrameInfo fills frameBuf, and a result of 0,0 is taken to mean the effect has
            // finished, which clears the pending id.
            if (frameBuf[0] == 0 && frameBuf[1] == 0) {
                attributes[68] = -1;
            } else {
                sheet.drawFrame(g, attributes[68], frameBuf[0], x, y, false);
            }
        }
        // In trail mode each draw pushes a snapshot of the current animation, frame, position and
        // direction, overwriting the oldest of the three records.
        if (attributes[64] == 2) {
            effectCount = (byte) (effectCount + 1);
            effectQueue[effectHead + 0] = state[7];
            effectQueue[effectHead + 1] = animPos[0];
            effectQueue[effectHead + 2] = state[8];
            effectQueue[effectHead + 3] = state[9];
            effectQueue[effectHead + 4] = state[15];
            // effectHead steps by 5 and wraps at 15, so records sit at offsets 0, 5 and 10.
            effectHead = (byte) (effectHead + 5);
            if (effectHead == effectQueue.length) {
                effectHead = 0;
            }
            for (int i2 = 0; i2 < effectQueue.length; i2 += 5) {
                if (effectQueue[i2] != -1) {
                    // Stored positions are world coordinates; they become screen coordinates by
                    // subtracting the scroll offset at draw time.
                    ResourceLoader.loadedActors[state[6]].drawSprite(g, effectQueue[i2 + 0], effectQueue[i2 + 1], effectQueue[i2 + 2] - Scroller.getPosX(), effectQueue[i2 + 3] - Scroller.getPosY(), effectQueue[i2 + 4] == 0, this.tmpRect);
                }
            }
        }
        if (hasAnyFlag(FLAG_SPLIT)) {
            drawEffects(g, x, y);
        }

        Actor result = super.draw(g, x, y);
        if (!hasAnyFlag(FLAG_SPLIT)) {
            drawEffects(g, x, y);
        }

        drawBanner(g);
        return result;
    }

    public final int applyDamage(int attr, int amount, Character attacker) {
        int dmg = super.applyDamage(attr, amount, attacker);
        if (dmg > 0) {
            // Any positive damage also starts a screen flash with argument 20.
            ScreenEffects.startFlash(20);
        }
        return dmg;
    }

    /**
     * Called by an attacking Character (hitTargets passes this), so the parameter is the attacker.
     * Returns true when the hit registers. In state 5, steps at frameIndex 6 or higher cannot be
     * hit, and apart from that only states 0, 2, 3, 5, 6 and 10 can be hit.
     */
    public final boolean tryHit(Character target) {
        if (state[3] == 5 && frameIndex >= 6) {
            return false;
        }
        switch (state[3]) {
            case 5:
            case 10:
            case 6:
            case 0:
            case 3:
            case 2: {
                // With FLAG_SPLIT in state[2], the hit still registers and feeds the gauge, but no
                // damage or knockback is applied.
                if ((state[2] & FLAG_SPLIT) != FLAG_SPLIT) {
                    // Passes the attacker's power and this hero's defense to applyDamage.
                    applyDamage(target.getPower(), getDefense(), target);
                    if (hasAnyFlag(Entity.FLAG_DYING)) {
                        // State 8 is the one state that setState enters without granting
                        // invincibility.
                        setState((short) 8);
                    } else {
                        attackerFacing = target.state[15];
                        // Stored in the shared attackMode so that tickHurt can take the launched
                        // path for attack type 2.
                        attackMode = (byte) target.getAttackType();
                        knockBack(target, attackMode);
                    }
                }
                // Being hit also raises the gauge by 1, up to attributes[70].
                if (attributes[69] < attributes[70]) {
                    attributes[69]++;
                }
                return true;
            }
            default:
                return false;
        }
    }

    public final boolean canUseSkill(Projectile skill) {
        // Skills are allowed only from states 0, 2, 3, 5 and 10; the base check runs after that.
        if (state[3] != 0 && state[3] != 3 && state[3] != 10 && state[3] != 2 && state[3] != 5) {
            return false;
        }
        return super.canUseSkill(skill);
    }

    /**
     * Every state change passes through here. It clears screen targets, handles entry side
     * effects, and grants 50 invincibility ticks for any state except 8 before the base class
     * switches state.
     */
    public final void setState(short newState) {
        if (ScreenEffects.targetCount > 0) {
            ScreenEffects.clearTargets();
        }

        // Entering combo state 5 restarts the idle counter, which keeps the combo window in
        // hitTargets open; entering any other state ends knockback.
        if (newState == 5) {
            idleTicks = 0;
        } else {
            knockedBack = false;
            if (newState == 10) {
                // For a dash, the range is computed first, then findBoundary gives the destination
                // dashX, dashY that tickDash steers toward.
                loadDashRange();
                int[] bounds = SteeringActor.findBoundary(state[15], state[8], state[9], dashRange);
                dashX = bounds[0];
                dashY = bounds[1];
            } else if (newState == 14 || newState == 18) {
                // States 14 (level-up) and 18 queue the banner that drawBanner shows.
                pendingBanner = true;
                // push back every nearby character
                for (int i2 = 0; i2 < GameMain.actorCount; i2++) {
                    Entity target = null;
                    if ((target = GameMain.getEntity(GameMain.actorIds[i2])) != null && target instanceof Character) {
                        Character ch = (Character) target;
                        // Within 80 units, each character first turns to face the hero and is then
                        // knocked back with type 4 for a melee hero or 5 for a ranged one.
                        if (GameUtil.distance(state[8], state[9], ch.state[8], ch.state[9]) <= 80) {
                            ch.faceTowards(this);
                            ch.knockBack(this, isMelee ? 4 : 5);
                        }
                    }
                }
            }
        }
        if (newState != 8) {
            setInvincibleTime((short) 50);
        }
        super.setState(newState);
    }

    public final void updateFrame() {
        // Picks the animation step: frameIndex in states 5 and 9, hurtStep in state 6, and step 0
        // otherwise. Nothing changes while busy.
        int animFrameIdx = 0;
        switch (state[3]) {
            case 9:
            case 5:
                animFrameIdx = frameIndex;
                break;
            case 6:
                animFrameIdx = hurtStep;
                break;
        }
        if (!busy) {
            // A negative state has no table row, so the raw animation id in state[7] is used
            // instead.
            if (state[3] < 0) {
                setAnimation(state[7]);
                return;
            }
            if (stateFrames[state[3]].length <= 0) {
                return;
            }
            // For example, state 6 with hurtStep 1 and facing 0 reads index 2, which gives 15.
            setAnimation(stateFrames[state[3]][(animFrameIdx << 1) + getFacing()]);
        }
    }

    public final void setAction(byte action) {
        pendingAction = action;
    }

    public final void setActionTarget(byte action, short param) {
        // Sets the action and the direction it applies to; updateAction later compares
        // getPendingDirection against direction.
        setAction(action);
        setDirection(param);
    }

    public final void clearAction() {
        pendingAction = -1;
    }

    /**
     * Order each tick: particles first; then, unless hit-stop freezes the hero, regeneration,
     * input in game mode 4 and the combo timeout; then the base update. The per-state tick runs
     * only when the base update returns false. Returns true when the base update or a dash moved
     * the hero.
     */
    public final boolean update() {
        Particle.updateAll();
        // freezeTicks is the hit-stop set in updateAttack; while it is positive, input,
        // regeneration and the idle counter are paused.
        if (freezeTicks <= 0) {
            if (!hasAnyFlag(Entity.FLAG_DYING | Entity.FLAG_DEAD)) {
                updateRegen();
                if (GameMain.gameMode == 4 && !hasAnyFlag(FLAG_HIDDEN) && !isState((short) 14) && !blockedFlags[2]) {
                    engageInput();
                }
            }
            // Because of the short-circuit, idleTicks only advances when the hero is not knocked
            // back, and comboCount resets once idleTicks has passed 12.
            if (!knockedBack && idleTicks++ > 12) {
                comboCount = 0;
            }
        }
        boolean moved = false;
        if (super.update()) {
            moved = true;
        } else {
            switch (state[3]) {
                case 9:
                    tickSpecialAttack();
                    break;
                case 10:
                    tickDash();
                    moved = true;
                    break;
                case 11:
                    tickSpecial();
                    break;
                case 12:
                    tickCharge();
                    break;
                case 13:
                    tickWait();
                    break;
                case 14:
                    tickRest();
                    break;
                case 15:
                    tickSkill();
                    break;
                case 16:
                    tickGuard();
                    break;
                case 17:
                    tickSkillEnd();
                    break;
                case 18:
                    tickRecover();
                    break;
            }
        }
        // The progress trigger opens screen 8 once the hero can move and is still in the state
        // recorded in lastState; clearing lastState makes it fire once.
        if (Progress.triggered && canMove() && lastState == state[3]) {
            Progress.triggered = false;
            GameMain.showScreen((byte) 8);
            lastState = -1;
        }
        return moved;
    }

    public final void resetState() {
        super.resetState();
    }

    /**
     * Level-up state 14 returns to idle when its animation ends; state 18 below does the same.
     */
    private void tickRest() {
        if (isAnimDone()) {
            setState((short) 0);
        }
    }

    private void tickRecover() {
        if (isAnimDone()) {
            setState((short) 0);
        }
    }

    /**
     * State 17 ends once the hero can move: it returns to idle, unpauses scrolling and refocuses
     * the camera on the hero.
     */
    private void tickSkillEnd() {
        if (canMove()) {
            setState((short) 0);
            Scroller.paused = false;
            Scroller.setTarget(this, true);
        }
    }

    /**
     * State 15 moves on to state 17 once movement is possible.
     */
    private void tickSkill() {
        if (canMove()) {
            setState((short) 17);
        }
    }

    /**
     * State 16 holds for as long as autoMode is on; otherwise it ends on the next tick.
     */
    private void tickGuard() {
        if (autoMode) {
            return;
        }
        setState((short) 0);
    }

    /**
     * State 11: while the animation plays, a linked unit's x is pinned to the horizontal centre of
     * the attack box on each new frame, and the unit is released when the animation ends.
     */
    private void tickSpecial() {
        if (isAnimDone()) {
            setState((short) 0);
            if (linkedUnit != null) {
                linkedUnit.setRunning(false);
                linkedUnit = null;
                return;
            }
        } else {
            short[] mapBounds;
            if (linkedUnit != null && isNewFrame() && (mapBounds = getAttackBox()) != null) {
                // (x2 - x1) >> 1 binds before the addition, which gives the midpoint; for example,
                // a box from 40 to 60 gives 50.
                linkedUnit.state[8] = (short) (mapBounds[0] + (mapBounds[2] - mapBounds[0] >> 1));
            }
        }
    }

    /**
     * State 12 hits on every new frame until the hero can move again.
     */
    private void tickCharge() {
        if (canMove()) {
            setState((short) 0);
            return;
        }
        if (isNewFrame()) {
            hitTargets();
        }
    }

    public final void onReady() {
        if (isAnimDone()) {
            GameMain.finishScene();
        }
    }

    public final void releaseGrab() {
        // While busy, this discards any pending action except move (1) and attack (3).
        if (busy && pendingAction != 1 && pendingAction != 3) {
            pendingAction = -1;
        }
    }

    public final void walkAhead() {
        if (state[3] != 3) {
            return;
        }
        walk(state[15]);
    }

    /**
     * Returns the enemy with the smallest horizontal distance among active, living, type-1
     * Characters in front of the hero, or null. On a tie the earlier actor is kept, because the
     * comparison is strict.
     */
    public final Character findNearestEnemy() {
        Character nearest = null;
        int minDist = 999999;
        for (int i2 = 0; i2 < GameMain.actorCount; i2++) {
            int dist = 0;
            Entity target = null;
            if ((target = GameMain.getEntity(GameMain.actorIds[i2])) != null && target.hasTypeFlag(1) && target.hasAnyFlag(Entity.FLAG_ACTIVE) && !target.hasAnyFlag(Entity.FLAG_DYING | Entity.FLAG_DEAD) && target instanceof Character && isInFront(target) && minDist > (dist = Math.abs(target.state[8] - state[8]))) {
                minDist = dist;
                nearest = (Character) target;
            }
        }
        return nearest;
    }

    public final boolean isInFront(Entity target) {
        int facing;
        // Facing 1 looks toward smaller x and facing 0 toward larger x; an equal x never counts,
        // and the target must also be within 80 units vertically.
        if ((facing = getFacing()) == 1 && target.state[8] < state[8] || facing == 0 && target.state[8] > state[8]) {
            if (Math.abs(target.state[9] - state[9]) < 80) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * State 10: on each new animation frame the hero moves toward the dash destination at its
     * current speed and hits anything in the attack box; the dash ends when the hero can move.
     */
    private void tickDash() {
        if (isNewFrame()) {
            moveAvoiding(state[15], getSpeed(), dashX, dashY);
            hitTargets();
        }
        if (canMove()) {
            setState((short) 0);
        }
    }

    /**
     * Reads actions given mid-combo: 4 queues the next combo step, while 5 and 6 restart state 5
     * at the special steps 6 and 7. Nothing happens while the hero is locked or knocked back.
     */
    private void checkAttackInput() {
        if (hasAnyFlag(FLAG_LOCKED) || knockedBack) {
            return;
        }
        switch (pendingAction) {
            case 4:
                attackQueued = true;
                break;
            case 5:
                if (!hasAnyFlag(FLAG_LOCKED) && !busy) {
                    frameIndex = 6;
                    setState((short) 5);
                }
                break;
            case 6:
                if (!hasAnyFlag(FLAG_LOCKED) && !busy) {
                    frameIndex = 7;
                    setState((short) 5);
                }
                break;
        }
    }

    /**
     * Runs combo state 5 each tick. On each new frame it retargets, sets the frame delay, performs
     * the melee lunge or ranged shot, advances the attack, and applies hit-stop if anything was
     * hit. Once the step finishes, it either moves to the queued next step or returns to idle.
     */
    public final void updateAttack() {
        if (busy) {
            setAction((byte) -1);
        }
        checkAttackInput();
        if (isNewFrame()) {
            nearestEnemy = findNearestEnemy();
            // The frame delay defaults to 1 and comes from the tables only for steps inside the
            // combo length.
            attributes[28] = 1;
            if (isMelee) {
                if (frameIndex < attributes[I_COMBO_LENGTH]) {
                    attributes[28] = meleeFrameDelay[frameIndex];
                }
                if (frameIndex == 6) {
                    // The lunge distance is speed times 30 and only applies from 120 up; for
                    // example, speed 5 gives 150.
                    int dashDist = getSpeed() * 30;
                    if (dashDist >= 120) {
                        // keep the dash inside the map
                        if (getFacing() == 1 && getX() < dashDist) {
                            // A 10-unit margin is left: facing left at x 100 with a distance of
                            // 150, the lunge is cut to 90.
                            dashDist = getX() - 10;
                        } else if (getFacing() == 0 && Camera.getMapWidth() - getX() < dashDist) {
                            dashDist = Camera.getMapWidth() - getX() - 10;
                        }
                        // The path is scanned in 8-unit tiles; a distance of 90 gives 11 tiles.
                        int maxTiles = dashDist >> 3;
                        // stop in front of the first blocked tile
                        for (int i2 = 1; i2 <= maxTiles; i2++) {
                            int step = i2 << 3;
                            int offset = getFacing() == 1 ? -step : step;
                            int checkX = state[8] + offset, checkY = state[9];
                            if (TileMap.getTile(checkX, checkY) > 0 || listener != null && listener.active && !listener.checkPlacement(this, checkX, checkY)) {
                                // The lunge stops 10 units short of the blocked tile; a block
                                // found at the third tile (24 units) gives 14.
                                dashDist = step - 10;
                                break;
                            }
                        }
                        moveIfFree(getX() + (getFacing() == 1 ? -dashDist : dashDist), getY());
                    }
                }
            } else {
                if (frameIndex < attributes[I_COMBO_LENGTH]) {
                    attributes[28] = rangedFrameDelay[frameIndex];
                }
                short[] mapBounds;
                // Ranged shots spawn on step 1 only, from the centre of the attack box, offset by
                // 7 units when facing 1.
                if ((mapBounds = getAttackBox()) != null && frameIndex == 1) {
                    short projFacing = Direction.toKeyMask(getFacing());
                    int spawnOffset = getFacing() == 1 ? 7 : 0;
                    Projectile.spawn(null, 27, state[6], 22 + spawnOffset, 37, mapBounds[0] + (mapBounds[2] - mapBounds[0] >> 1), mapBounds[1] + (mapBounds[3] - mapBounds[1] >> 1), 0, 0, projFacing, 40, getPower(), this, null, false);
                }
            }
            stepAttack();
            // When hits land, a positive getHitStop value freezes the hero for that many ticks
            // through freezeTicks.
            if (hitTargets() > 0) {
                int cooldown = getHitStop();
                if (cooldown > 0) {
                    freezeTicks = cooldown;
                }
            }
        }
        // Hit handling may already have changed the state, so the combo bookkeeping runs only
        // while the hero is still in state 5.
        if (state[3] != 5) {
            return;
        }
        if (canMove()) {
            if (attackQueued) {
                frameIndex++;
                // With a combo length of 2, a queued input after step 0 replays state 5 at step 1;
                // one after step 1 reaches 2, which ends the combo and clears buffered keys.
                if (frameIndex >= attributes[I_COMBO_LENGTH]) {
                    Timer.clearKeys();
                    frameIndex = 0;
                    setState((short) 0);
                } else {
                    setState((short) 5);
                }
                attackQueued = false;
            } else {
                knockedBack = false;
                setState((short) 0);
            }
        }
        super.updateAttack();
    }

    /**
     * State 9 follows the same flow as updateAttack but has no lunge: it spawns projectiles on
     * steps 0 and 1 and loops state 9 while input is queued.
     */
    private void tickSpecialAttack() {
        checkAttackInput();
        if (isNewFrame()) {
            nearestEnemy = findNearestEnemy();
            attributes[28] = 1;
            if (isMelee) {
                if (frameIndex < attributes[I_COMBO_LENGTH]) {
                    attributes[28] = meleeFrameDelay[frameIndex];
                }
            } else {
                if (frameIndex < attributes[I_COMBO_LENGTH]) {
                    attributes[28] = rangedFrameDelay[frameIndex];
                }
                short[] mapBounds;
                if ((mapBounds = getAttackBox()) != null && frameIndex <= 1) {
                    short projFacing = Direction.toKeyMask(getFacing());
                    int spawnOffset = getFacing() == 1 ? 7 : 0;
                    Projectile.spawn(null, 27, state[6], 22 + spawnOffset, -1, mapBounds[0] + (mapBounds[2] - mapBounds[0] >> 1), mapBounds[1] + (mapBounds[3] - mapBounds[1] >> 1), 0, 0, projFacing, 40, getPower(), this, null, false);
                }
            }
            stepAttack();
            if (hitTargets() > 0) {
                int cooldown = getHitStop();
                if (cooldown > 0) {
                    freezeTicks = cooldown;
                }
            }
        }
        if (canMove()) {
            if (attackQueued) {
                frameIndex++;
                if (frameIndex >= attributes[I_COMBO_LENGTH]) {
                    Timer.clearKeys();
                    frameIndex = 0;
                    setState((short) 0);
                } else {
                    setState((short) 9);
                }
                attackQueued = false;
                return;
            }
            knockedBack = false;
            setState((short) 0);
        }
    }

    public final void tickHurt() {
        // attackMode holds the attack type recorded from the last hit, and type 2 takes the
        // launched update. When the hurt animation ends, hurtStep 2 leads to wait state 13 and any
        // other value leads to idle; both counters are then reset.
        switch (attackMode) {
            case 2:
                updateLaunched();
                break;
            default:
                updateHurt();
                break;
        }
        if (isAnimDone()) {
            if (hurtStep == 2) {
                setState((short) 13);
            } else {
                setState((short) 0);
            }
            hurtStep = 0;
            frameIndex = 0;
        }
        super.tickHurt();
    }

    private void tickWait() {
        if (isAnimDone()) {
            setState((short) 0);
        }
    }

    /**
     * Spends experience in attributes[10] one threshold at a time, so a large gain can raise
     * several levels. Returns the last new level, or -1 if there was none. Example: at level 1
     * with 450 exp, 200 is spent (level 2, next 208), then 208 (level 3, next 232), which leaves
     * 42 and returns 3.
     */
    public final int checkLevelUp() {
        int newLevel = -1;
        while (attributes[10] >= attributes[I_EXP_NEXT] && attributes[I_EXP_NEXT] > 0) {
            attributes[10] -= attributes[I_EXP_NEXT];
            // At level 45 the level is kept, and setLevel is called with no change.
            if ((newLevel = attributes[I_LEVEL]) < MAX_LEVEL) {
                String str = "升至" + ++newLevel + "级";
                showText(0, str);
            } else {
                String str = "Cao nh\u00e2\u0301t la\u0300 c\u00e2\u0301p 45";
                showText(0, str);
            }
            setLevel(newLevel);
            // Enters level-up state 14 only once; entering it knocks back nearby characters and
            // queues the banner.
            if (state[3] != 14) {
                setState((short) 14);
            }
            // attributes[53] counts level-ups.
            attributes[53]++;
        }
        return newLevel;
    }

    /**
     * Applies gains relative to the current level: 20 per level to attributes[6], 15 to [8], 4 to
     * base power [19] and 2 to [20]. It sets [5] and [7] from getMaxHp and getMaxMp, and sets the
     * next threshold to 8*(L-1)^2 + 200, for example 200 at level 1 and 328 at level 5.
     */
    public final void setLevel(int newLevel) {
        int diff = newLevel - attributes[I_LEVEL];
        attributes[I_LEVEL] = newLevel;
        attributes[6] += 20 * diff;
        attributes[8] += 15 * diff;
        attributes[5] = getMaxHp();
        attributes[7] = getMaxMp();
        attributes[19] += 4 * diff;
        attributes[20] += 2 * diff;
        attributes[I_EXP_NEXT] = 8 * (newLevel - 1) * (newLevel - 1) + 200;
        GameMain.levelText = "等级：" + String.valueOf(attributes[I_LEVEL]);
    }

    /**
     * Hits every visible enemy whose hit box overlaps the attack box and whose position is inside
     * Scroller.viewMax, and returns how many hits registered; without an attack box it returns 0.
     */
    public final int hitTargets() {
        short[] myBounds;
        if ((myBounds = getAttackBox()) == null) {
            return 0;
        }
        int hitCount = 0;
        short[] enemyBounds = null;
        Entity enemy = null;
        for (int i2 = 0; i2 < GameMain.visibleCount; i2++) {
            if ((enemy = GameMain.entities[GameMain.visibleIds[i2]]) != null && enemy.hasAnyFlag(Entity.FLAG_ACTIVE | Entity.FLAG_TARGETABLE) && (GameMain.typeFlags[enemy.state[0]] & 1) == 1 && !enemy.hasAnyFlag(Entity.FLAG_DYING) && !enemy.hasAnyFlag(Entity.FLAG_DEAD) && (enemyBounds = enemy.getHitBox()) != null) {
                // A hit box with zero width or zero height is skipped.
                boolean inBounds = enemyBounds[0] != enemyBounds[2] && enemyBounds[1] != enemyBounds[3];
                if (enemy.hasTypeFlag(1) && inBounds && GameUtil.intersects(myBounds, enemyBounds) && GameUtil.contains(enemy.getX(), enemy.getY(), Scroller.viewMax) && enemy instanceof Character) {
                    lastTarget = (Character) enemy;
                    if (((Character) enemy).tryHit(this)) {
                        hitCount++;
                        if (enemy.hasAnyFlag(Entity.FLAG_DYING)) {
                            // A kill adds 5 to the gauge, capped at attributes[70].
                            attributes[69] += 5;
                            attributes[69] = Math.min(attributes[69], attributes[70]);
                        } else {
                            int dmgType = 0;
                            if (isMelee) {
                                // Melee hit effects alternate between 5 and 6 by idleTicks parity
                                // and use 7 when the nearest enemy has stance 2; ranged hits use
                                // 8, or 9 against stance 2.
                                dmgType = 5 + (idleTicks % 2);
                                if (nearestEnemy != null && nearestEnemy.stance == 2) {
                                    dmgType = 7;
                                }
                            } else {
                                dmgType = 8;
                                if (nearestEnemy != null && nearestEnemy.stance == 2) {
                                    dmgType = 9;
                                }
                            }
                            lastTarget.showHitEffect(dmgType);
                        }
                    }
                }
            }
        }
        if (hitCount > 0) {
            // Hits within 12 idle ticks of the previous hit extend the combo; every frame that
            // hits resets the window and adds 1 to the gauge.
            if (idleTicks < 12) {
                comboCount += hitCount;
            }
            idleTicks = 0;
            if (attributes[69] < attributes[70]) {
                attributes[69]++;
            }
        }
        return hitCount;
    }

    /**
     * Double-tapping a direction starts a dash (action 2) in that direction. Key masks 1, 2, 4 and
     * 8 map to directions 2, 3, 1 and 0, and their combinations 5, 6, 9 and 10 map to diagonals 5,
     * 7, 4 and 6.
     */
    private final void handleDirectionalInput() {
        if (!inputEnabled) {
            return;
        }
        if (Timer.wasDoubleTapped(1)) {
            setActionTarget((byte) 2, (short) 2);
        } else if (Timer.wasDoubleTapped(2)) {
            setActionTarget((byte) 2, (short) 3);
        } else if (Timer.wasDoubleTapped(4)) {
            setActionTarget((byte) 2, (short) 1);
        } else if (Timer.wasDoubleTapped(8)) {
            setActionTarget((byte) 2, (short) 0);
        } else if (Timer.wasDoubleTapped(5)) {
            setActionTarget((byte) 2, (short) 5);
        } else if (Timer.wasDoubleTapped(6)) {
            setActionTarget((byte) 2, (short) 7);
        } else if (Timer.wasDoubleTapped(9)) {
            setActionTarget((byte) 2, (short) 4);
        } else if (Timer.wasDoubleTapped(10)) {
            setActionTarget((byte) 2, (short) 6);
        }
    }

    /**
     * Input step, skipped in states 10, 15, 16 and 17 and while knocked back. It clears the
     * previous action and lets the current state pick a new one from the keys, then updateAction
     * applies it; with no pick, most states fall back to idle.
     */
    public final void engageInput() {
        if (state[3] == 15 || state[3] == 16 || state[3] == 17 || state[3] == 10 || knockedBack) {
            return;
        }
        clearAction();
        boolean activated = false;
        if (state[3] == 0 || state[3] == 3) {
            handleDirectionalInput();
        }
        switch (state[3]) {
            case 0: {
                if (!tryAbility()) {
                    // From idle, either attack key starts an attack; when walking, only key 16384
                    // does.
                    if (Timer.wasPressed(128) || Timer.wasPressed(16384)) {
                        tryAttack();
                    } else {
                        tryMove();
                    }
                }
                break;
            }
            case 3: {
                if (!tryAbility()) {
                    // Pushing toward an enemy the hero already overlaps chooses no action, so
                    // updateAction ends the walk.
                    if (nearestEnemy != null && overlaps(nearestEnemy.getHitBox()) && Timer.isKeyDown(Direction.toKeyMask(directionTo(nearestEnemy, 2)))) {
                    } else {
                        if (Timer.wasPressed(16384)) {
                            tryAttack();
                        } else {
                            tryMove();
                        }
                    }
                }
                break;
            }
            case 5: {
                short facing = state[15];
                // During combo steps below 6, an attack key turns the hero toward the held
                // horizontal keys and queues the next step.
                if (Timer.isKeyDown(16384) || Timer.wasPressed(128)) {
                    if (frameIndex < 6) {
                        setDirectionFromInput((byte) 0);
                        setActionTarget((byte) 4, state[15]);
                    }
                }
                if (frameIndex < 6 && state[15] != facing && state[15] != -1) {
                    // Turning mid-step refreshes the facing but restores the animation's time and
                    // frame, so the swing continues instead of restarting.
                    short time = animPos[1], frame = animPos[0];
                    setFacingAndRefresh(state[15]);
                    animPos[1] = time;
                    animPos[0] = frame;
                }
                break;
            }
            case 6: {
                setAction((byte) 9);
                break;
            }
            case 9: {
                short facing = state[15];
                if (Timer.isKeyDown(16384) || Timer.wasPressed(128)) {
                    if (frameIndex < 6) {
                        setDirectionFromInput((byte) 0);
                        setActionTarget((byte) 4, state[15]);
                    }
                }
                if (frameIndex < 6 && state[15] != facing && state[15] != -1) {
                    short time = animPos[1], frame = animPos[0];
                    setFacingAndRefresh(state[15]);
                    animPos[1] = time;
                    animPos[0] = frame;
                }
                break;
            }
            case 10: {
                setAction((byte) 2);
                break;
            }
        }
        updateAction();
        if (frameTick == -999) {
            lastState = state[3];
        }
    }

    /**
     * A ranged hero with no enemy in front within 80 units horizontally fires the volley (action
     * 7, state 9); otherwise the combo starts at step 0 (action 3).
     */
    private void tryAttack() {
        if (!inputEnabled) {
            return;
        }
        if (!isMelee && (nearestEnemy == null || nearestEnemy != null && Math.abs(nearestEnemy.getX() - getX()) > 80)) {
            setActionTarget((byte) 7, state[15]);
            return;
        }
        setActionTarget((byte) 3, state[15]);
    }

    /**
     * Turns pendingAction into a state. Movement and special actions enter their state only if the
     * hero is not already in it, attack actions always restart, and unknown codes leave the state
     * alone. Any pending direction is then applied after the frame is refreshed.
     */
    private void updateAction() {
        switch (pendingAction) {
            case -1:
            case 0: {
                if (!isState((short) 0) && !isState((short) 5) && !isState((short) 9)) {
                    setState((short) 0);
                }
                break;
            }
            case 1: {
                if (!isState((short) 3)) {
                    setState((short) 3);
                }
                break;
            }
            case 2: {
                if (!isState((short) 10)) {
                    setState((short) 10);
                }
                break;
            }
            case 3: {
                if (!hasAnyFlag(FLAG_LOCKED) && !busy) {
                    frameIndex = 0;
                    setState((short) 5);
                }
                break;
            }
            case 5: {
                if (!hasAnyFlag(FLAG_LOCKED) && !busy) {
                    frameIndex = 6;
                    setState((short) 5);
                }
                break;
            }
            case 6: {
                if (!hasAnyFlag(FLAG_LOCKED) && !busy) {
                    frameIndex = 7;
                    setState((short) 5);
                }
                break;
            }
            case 7: {
                if (!hasAnyFlag(FLAG_LOCKED) && !busy) {
                    frameIndex = 0;
                    setState((short) 9);
                }
                break;
            }
            case 11: {
                if (!isState((short) 16)) {
                    setState((short) 16);
                }
                break;
            }
            case 12: {
                if (!isState((short) 11)) {
                    setState((short) 11);
                }
                break;
            }
            case 13: {
                if (!isState((short) 12)) {
                    setState((short) 12);
                }
                break;
            }
        }
        if (getPendingDirection() != direction) {
            updateFrame();
            setDirection(getPendingDirection());
        }
    }

    private boolean tryAbility() {
        // In autoMode, key 16 selects action 11, which holds state 16.
        if (autoMode && Timer.wasPressed(16)) {
            setAction((byte) 11);
            return true;
        }
        return false;
    }

    /**
     * Mode 0 reads only the left and right key groups, mode 1 adds up and down, and mode 2 reads
     * all eight directions, including the extra masks.
     */
    private void setDirectionFromInput(byte mode) {
        switch (mode) {
            case 0:
                if (Timer.isHeld(4) || Timer.isHeld(6) || Timer.isHeld(5)) {
                    setDirection(1);
                    break;
                }
                if (Timer.isHeld(8) || Timer.isHeld(10) || Timer.isHeld(9)) {
                    setDirection(0);
                    break;
                }
                break;
            case 1:
                if (Timer.isHeld(1)) {
                    setDirection(2);
                    break;
                } else if (Timer.isHeld(2)) {
                    setDirection(3);
                    break;
                } else if (Timer.isHeld(4) || Timer.isHeld(6) || Timer.isHeld(5)) {
                    setDirection(1);
                    break;
                } else if (Timer.isHeld(8) || Timer.isHeld(10) || Timer.isHeld(9)) {
                    setDirection(0);
                    break;
                }
                break;
            case 2:
                if (Timer.isHeld(1)) {
                    setDirection(2);
                    break;
                } else if (Timer.isHeld(2)) {
                    setDirection(3);
                    break;
                } else if (Timer.isHeld(4)) {
                    setDirection(1);
                    break;
                } else if (Timer.isHeld(8)) {
                    setDirection(0);
                    break;
                } else if (Timer.isHeld(32) || Timer.isHeld(5)) {
                    setDirection(5);
                    break;
                } else if (Timer.isHeld(256) || Timer.isHeld(6)) {
                    setDirection(7);
                    break;
                } else if (Timer.isHeld(64) || Timer.isHeld(9)) {
                    setDirection(4);
                    break;
                } else if (Timer.isHeld(512) || Timer.isHeld(10)) {
                    setDirection(6);
                    break;
                }
                break;
        }
    }

    /**
     * Diagonal masks are checked before single ones, so combined keys give diagonal walking;
     * nothing happens while a dash is pending or attackEnabled is false.
     */
    private void tryMove() {
        if (pendingAction == 2 || !attackEnabled) {
            return;
        }
        if (Timer.isHeld(5)) {
            setActionTarget((byte) 1, (short) 5);
        } else if (Timer.isHeld(9)) {
            setActionTarget((byte) 1, (short) 4);
        } else if (Timer.isHeld(6)) {
            setActionTarget((byte) 1, (short) 7);
        } else if (Timer.isHeld(10)) {
            setActionTarget((byte) 1, (short) 6);
        } else if (Timer.isHeld(1)) {
            setActionTarget((byte) 1, (short) 2);
        } else if (Timer.isHeld(2)) {
            setActionTarget((byte) 1, (short) 3);
        } else if (Timer.isHeld(4)) {
            setActionTarget((byte) 1, (short) 1);
        } else if (Timer.isHeld(8)) {
            setActionTarget((byte) 1, (short) 0);
        }
    }

    /**
     * Experience from a kill is the source's attributes[10] divided by how many levels the hero is
     * above the source, and undivided when the hero is not higher. For example, hero 10 and enemy
     * 7 worth 90 gives 30, or 60 with doubleExp.
     */
    public final void gainExp(Entity source) {
        int levelDiff = attributes[I_LEVEL] - source.attributes[I_LEVEL];
        if (levelDiff <= 0) {
            levelDiff = 1;
        }
        int expGained = source.attributes[10] / levelDiff;
        if (doubleExp) {
            expGained <<= 1;
        }
        attributes[10] += expGained;
        checkLevelUp();
    }

    /**
     * The field order here must match load exactly; the static busy and autoMode values are stored
     * with this hero.
     */
    public final void save(DataOutputStream dos) throws Exception {
        GameUtil.writeShorts(state, dos);
        GameUtil.writeInts(attributes, dos);
        dos.writeInt(tickCount);
        dos.writeUTF(GameMain.levelText);
        GameUtil.writeShortTable(effectParams, dos);
        GameUtil.writeShorts(effectTimers, dos);
        GameUtil.writeShorts(cooldownTimers, dos);
        GameUtil.writeShortTable(effectStats, dos);
        GameUtil.writeInts(savedTimes, dos);
        dos.writeBoolean(busy);
        dos.writeBoolean(autoMode);
    }

    /**
     * Replaces the arrays wholesale from the stream and derives isMelee again. A hero saved with
     * attributes[5] at zero or below is revived through regenHp(100), then the hero is forced to
     * idle and the active and visible flags are set.
     */
    public final void load(DataInputStream dis) throws Exception {
        frameTick = -1;
        state = GameUtil.readShorts(dis);
        attributes = GameUtil.readInts(dis);
        tickCount = dis.readInt();
        GameMain.levelText = dis.readUTF();
        effectParams = GameUtil.readShortTable(dis);
        effectTimers = GameUtil.readShorts(dis);
        cooldownTimers = GameUtil.readShorts(dis);
        effectStats = GameUtil.readShortTable(dis);
        savedTimes = GameUtil.readInts(dis);
        busy = dis.readBoolean();
        isMelee = attributes[I_HERO_TYPE] == 0;
        autoMode = dis.readBoolean();
        if (attributes[5] <= 0) {
            regenHp(100);
        }
        setState((short) 0);
        setFlags(Entity.FLAG_ACTIVE);
        setFlags(Entity.FLAG_VISIBLE);
    }

    private void clearEffectQueue() {
        for (int i2 = 0; i2 < effectQueue.length; i2++) {
            effectQueue[i2] = -1;
        }
    }

    /**
     * True only in states 0, 2, 3, 4 and 10.
     */
    public final boolean canRest() {
        switch (state[3]) {
            case 3:
            case 0:
            case 2:
            case 10:
            case 4:
                return true;
        }
        return false;
    }

    /**
     * Power is the base in attributes[19] plus attributes[21].
     */
    public final int getPower() {
        return attributes[19] + attributes[21];
    }

    /**
     * Must run before skillCooldowns is read; it makes one row per entry of levelExpThresholds,
     * with four columns each.
     */
    public static final void initSkillTable() {
        skillCooldowns = new short[levelExpThresholds.length][4];
    }

    /**
     * Called from draw, so the timers count draw calls. Each active slot draws its frame and
     * counts down; at 0 it clears the trail and ends the effect. Cooldowns count down on their
     * own.
     */
    public final void drawEffects(Graphics g, int x, int y) {
        for (int i2 = 0; i2 < effectTimers.length; i2++) {
            if (effectTimers[i2] > 0) {
                if (effectIds[i2] != -1) {
                    Actor sheetRes = ResourceLoader.loadedActors[ScreenEffects.EFFECTS];
                    sheetRes.getFrameInfo(effectIds[i2], effectParams[i2]);
                    sheetRes.drawFrame(g, effectIds[i2], effectParams[i2][0], x, y, false);
                }
                effectTimers[i2]--;
                if (effectTimers[i2] == 0) {
                    clearEffectQueue();
                    endEffect(i2);
                }
            }
        }
        for (int i2 = 0; i2 < cooldownTimers.length; i2++) {
            if (cooldownTimers[i2] > 0) {
                cooldownTimers[i2]--;
            }
        }
    }

    public final void endEffect(int effectId) {
        // Effect 3 also clears FLAG_SPLIT and shows a message. For a slot whose timer is not
        // negative, this zeroes the timer, removes its four stat bonuses and leaves trail mode.
        if (effectId == 3 && hasAnyFlag(FLAG_SPLIT)) {
            clearFlags(FLAG_SPLIT);
            showText(0, "Co\u0301 lu\u0301c se\u0303 b\u00e2\u0301t ph\u00e2n th\u0103\u0301ng ba\u0323i");
        }
        if (effectTimers[effectId] >= 0) {
            effectTimers[effectId] = 0;
            attributes[I_ACTIVE_EFFECT_ID] = 0;
            attributes[62] -= effectStats[effectId][3];
            attributes[I_AC] -= effectStats[effectId][2];
            attributes[19] -= effectStats[effectId][0];
            attributes[20] -= effectStats[effectId][1];
            attributes[64] = 0;
        }
    }

    /**
     * The first call with a pending banner only creates the shared Entity.banner. Later calls draw
     * animation 14 at the hero until it reports finished, then clear the request and refresh the
     * banner.
     */
    public final void drawBanner(Graphics graphics) {
        if (pendingBanner) {
            if (Entity.banner == null) {
                Entity.banner = new ScreenEffects();
                return;
            }
            Entity.banner.anim = 14;
            Entity.banner.frame = 0;
            Entity.banner.drawAtCamera(state[8], state[9]);
            if (Entity.banner.isOver()) {
                pendingBanner = false;
                Entity.banner.refresh();
            }
        }
    }
}
