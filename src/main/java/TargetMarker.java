public abstract class TargetMarker extends Entity {

    // chooses the animation for the logic state and facing
    public abstract void updateFrame();

    public void setFacingAndRefresh(int dir) {
        // A negative direction keeps the old facing and frame.
        if (dir < 0) {
            return;
        }
        state[15] = (short) dir;
        updateFrame();
    }

    public final void setAnimation(short anim) {
        // Setting the same animation does not restart it.
        if (anim != state[7]) {
            state[7] = anim;
            resetAnimation();
        }
    }

    public final void resetAnimation() {
        animPos[0] = 0;
        // -1 marks a fresh start, so the first step is not taken for a wrap.
        animPos[1] = -1;
        animDone = false;
    }

    // a new frame started on the last step
    public final boolean isNewFrame() {
        return animPos[1] == 0;
    }

    // the animation has played to its end and begun again
    public final boolean isAnimDone() {
        return animDone;
    }

    private boolean animDone;

    // one frame of the game: steps the animation on
    public void interact() {
        Actor a;
        // Without a loaded actor the animation does not move and animDone keeps its value.
        if (state[6] < 0 || (a = ResourceLoader.loadedActors[state[6]]) == null) {
            return;
        }
        // Read before getFrameInfo overwrites the position.
        boolean fresh = animPos[1] < 0;
        a.getFrameInfo(state[7], animPos);
        animDone = !fresh && animPos[0] == 0 && animPos[1] == 0;
    }
}
