// the enemies' side of Character: its logic states and what a defeated one leaves.
// state: 16 level, 17 1 = made by waves of battle area 18, 19 battle area it belongs to (-1 none)
public abstract class ScriptedActor extends Character {

    public boolean finished;
    // frames left to wait before coming at the target again
    public short waitTicks;
    public byte chargeTicks;
    public short dashCooldown;

    public abstract void handleAttackWait();

    public abstract void handleIdle();

    public abstract void handleScriptedMove();

    public abstract void setRunning(boolean run);

    public void loadParams() {
        super.loadParams();
        attributes[9] = state[16];
        attributes[52] = state[17];
        attributes[55] = state[18];
        attributes[56] = state[19];
        // blockedFlags[2] starts true only for one that belongs to a battle area.
        blockedFlags[2] = attributes[56] >= 0;
    }

    // brings a spawned copy into play as new
    public final void refreshState() {
        attributes[5] = attributes[6];
        finished = false;
        waitTicks = 0;
        clearFlags(FLAG_DYING | FLAG_DEAD | FLAG_GONE);
        setFlags(FLAG_ACTIVE | FLAG_VISIBLE | FLAG_TARGETABLE);
        setState((short) 0);
    }

    public boolean update() {
        // one of a battle area sleeps until the area wakes it, then rushes in
        boolean asleep = attributes[56] >= 0 && !hasAnyFlag(FLAG_AWAKE);
        // blockedFlags[2] still holds last frame's state, so running starts only on the frame the
        // actor wakes, and only while in state 0.
        if (blockedFlags[2] && !asleep && state[3] == 0) {
            setRunning(true);
        }
        blockedFlags[2] = asleep;
        // Counted down before the base update, so they also run on frames the base class handles.
        if (chargeTicks > 0) {
            chargeTicks--;
        }
        if (dashCooldown > 0) {
            dashCooldown--;
        }
        if (super.update()) {
            return true;
        }
        switch (state[3]) {
            case 0:
                handleAttackWait();
                return true;
            case 5:
                handleScriptedMove();
                // handleScriptedMove may change the state. The hit is tried only on the first step
                // of a frame, so each shown frame hits at most once.
                if (isState((short) 5) && isNewFrame()) {
                    hitTarget();
                }
                return true;
            case 6:
                tickHurt();
                if (isState((short) 6)) {
                    onAnimationEnd();
                }
                return true;
            case 7:
                handleBlock(target);
                onAnimationEnd();
                return true;
            case 14:
                if (isAnimDone()) {
                    setRunning(false);
                }
                return true;
        }
        // Other states are left to the caller.
        return false;
    }

    public void onWalk() {
        handleIdle();
    }

    // the attack box of the frame shown against the target
    private void hitTarget() {
        short[] box = getAttackBox();
        // A target with invincible frames left cannot be hit.
        if (box != null && target != null && target.invincibleTicks == 0 && target.isAlive()
                && GameUtil.intersects(box, target.getHitBox())) {
            target.tryHit(this);
        }
    }

    // caught in the middle of its own attack, it is stunned (12) before it gets up (13)
    public boolean tryHit(Character other) {
        // Read before the base call, which may set the state to hurt.
        boolean attacking = state[3] == 5;
        super.tryHit(other);
        if (attacking && state[3] == 6) {
            setState((short) 12);
        }
        return true;
    }

    // one frame of being hurt: pushed back, storing power
    public void tickHurt() {
        // A hit kind of 4 or more pushes twice as far.
        slide(hitKind >= 4 ? 4 : 2);
    }

    public void onAnimationEnd() {
        if (isState((short) 7) && isAnimDone()) {
            setState((short) 0);
        }
    }

    // while blocking, keeps the guard up toward the attacker
    public void handleBlock(Character attacker) {
        if (attacker != null) {
            faceTowards(attacker);
        }
    }

    // a defeated enemy: the player gains its experience and its particles fly to the player
    public void onExit() {
        // Set before the base exit runs; nothing is gained or spawned without a player.
        finished = true;
        Hero2 player = GameMain.player;
        if (player != null) {
            player.gainExp(this);
            Particle.spawn(player, this, attributes[43], (byte) 0, 0);
            Particle.spawn(player, this, attributes[44], (byte) 1, 0);
        }
        super.onExit();
    }
}
