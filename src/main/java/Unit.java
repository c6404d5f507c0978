// the player's side of Character: logic states 5 attack and 6 hurt, hit-stop, HP and MP
public abstract class Unit extends Character {

    // frames the game holds the unit still after a hit lands
    public int freezeTicks;
    // step of the attack combo
    public int frameIndex;
    public boolean initialized;
    public Character lastTarget;
    public Character nearestEnemy;
    // where a dash ends (x in SteeringActor.dashX)
    public int dashY;

    // moves the unit while it walks (state 3)
    public abstract void walkAhead();

    /**
     * Returns true when something else takes this frame: a hit-stop frame, Character's own update,
     * or states 5 and 6. It returns false otherwise.
     */
    public boolean update() {
        // While frozen, a frame only counts freezeTicks down. Character's update and the state
        // logic wait until it reaches 0.
        if (freezeTicks > 0) {
            freezeTicks--;
            return true;
        }
        if (super.update()) {
            return true;
        }
        switch (state[3]) {
            case 5:
                updateAttack();
                return true;
            case 6:
                tickHurt();
                return true;
        }
        return false;
    }

    public void tickUpdate() {
        // A frozen unit skips Character.tickUpdate. It runs only update, which spends one frame of
        // the freeze.
        if (freezeTicks > 0) {
            update();
            return;
        }
        super.tickUpdate();
    }

    public final void onWalk() {
        walkAhead();
    }

    public final void walk(int dir) {
        tryMove(dir);
    }

    public void updateAttack() {
        // If the dying flag is set during an attack, the next attack frame turns it into state 8.
        if (hasAnyFlag(FLAG_DYING)) {
            setState((short) 8);
        }
    }

    public void tickHurt() {
        // HP at or below 0 ends the hurt state in state 8, checked once per frame.
        if (attributes[5] <= 0) {
            setState((short) 8);
        }
    }

    public final void updateHurt() {
        slide(2);
    }

    public final void updateLaunched() {
        slide(4);
    }

    // an attack frame begins: the unit lunges as far as the frame moves it
    public final void stepAttack() {
        int s = getSpeed();
        // A speed of 0 or less leaves the unit where it stands.
        if (s > 0) {
            moveAt(getFacing(), s);
        }
    }

    // attributes[28]: hold of the combo step, set before each attack frame
    public final int getHitStop() {
        return attributes[28];
    }

    public final boolean canMove() {
        return isAnimDone();
    }

    public final int getMaxHp() {
        return attributes[6];
    }

    public final int getMaxMp() {
        return attributes[8];
    }

    // adds the given percent of the top value, at least 1, up to the top
    public final void regenHp(int percent) {
        // Top 200 at 5 percent adds 10. Top 10 at 5 percent gives 0, which is raised to 1. The
        // result never passes attributes[6].
        attributes[5] = Math.min(attributes[6], attributes[5] + Math.max(1, attributes[6] * percent / 100));
    }

    public final void regenMp(int percent) {
        attributes[7] = Math.min(attributes[8], attributes[7] + Math.max(1, attributes[8] * percent / 100));
    }

    public void resetState() {
        // Clears every death flag and zeroes combo and freeze, so the unit starts over in state 0.
        clearFlags(FLAG_DYING | FLAG_DEAD | FLAG_GONE);
        freezeTicks = 0;
        frameIndex = 0;
        setState((short) 0);
    }

    // a skill costs MP of its power
    public boolean canUseSkill(Projectile skill) {
        // Equal MP is enough: a power of 10 with 10 MP passes. Nothing is spent here.
        return attributes[7] >= skill.power;
    }

    public void onExit() {
        // Character's exit runs first, then the game state becomes 2.
        super.onExit();
        GameMain.setState((byte) 2);
    }
}
