/*
 * Keeps the keypad state as bitmasks. Key events call keyPressed or keyReleased with a mask from
 * keyMask, the game then reads the state during its frame, and tick clears the presses and double
 * taps of that frame. held stays set until release, while pressed and tapped last for one frame
 * only. A double tap is the same combination of held directions pressed again within six ticks.
 */
import javax.microedition.lcdui.Canvas;

public final class Timer {

    // masks: 1 up, 2 down, 4 left, 8 right, 32/64/256/512 keys 1/3/7/9, 128 key 5, 16384 fire
    private static int held = 0;
    private static int pressed = 0;
    private static int tapped = 0;
    private static int lastTap = 0;
    /**
     * a last tap far in the past keeps a first press from counting as a double tap.
     */
    private static int lastTapTick = -100;
    private static int tick = 0;
    // frames within which a second press of a direction is a double tap
    private static final int DOUBLE_TAP_FRAMES = 6;

    /**
     * number keys are checked before game actions; a diagonal key also sets its two directions, so
     * key 1 gives 32|1|4 = 37.
     */
    public static final int keyMask(int keyCode, int gameAction) {
        switch (keyCode) {
            case Canvas.KEY_NUM1:
                return 32 | 1 | 4;
            case Canvas.KEY_NUM3:
                return 64 | 1 | 8;
            case Canvas.KEY_NUM7:
                return 256 | 2 | 4;
            case Canvas.KEY_NUM9:
                return 512 | 2 | 8;
            case Canvas.KEY_NUM2:
                return 1;
            case Canvas.KEY_NUM8:
                return 2;
            case Canvas.KEY_NUM4:
                return 4;
            case Canvas.KEY_NUM6:
                return 8;
            case Canvas.KEY_NUM5:
                return 128;
        }
        switch (gameAction) {
            case Canvas.UP:
                return 1;
            case Canvas.DOWN:
                return 2;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 8;
            case Canvas.FIRE:
                return 16384;
        }
        return 0;
    }

    public static final void keyPressed(int mask) {
        held |= mask;
        pressed |= mask;
        int dirs = held & 15;
        // only presses that include a direction count toward double taps, and the combination held
        // at that moment is compared; pressing left while right is held gives 12.
        if (dirs != 0 && (mask & 15) != 0) {
            // right pressed at tick 10 and again at tick 14 gives 8 both times, and 4 <= 6, so
            // tapped becomes 8.
            if (dirs == lastTap && tick - lastTapTick <= DOUBLE_TAP_FRAMES) {
                tapped = dirs;
            }
            lastTap = dirs;
            lastTapTick = tick;
        }
    }

    public static final void keyReleased(int mask) {
        held &= ~mask;
    }

    // called once a frame after the game has read the keys
    public static final void tick() {
        tick++;
        pressed = 0;
        tapped = 0;
    }

    public static final boolean wasPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static final boolean wasDoubleTapped(int mask) {
        // the mask must equal the tapped combination exactly.
        return tapped == mask;
    }

    public static final boolean isKeyDown(int mask) {
        // any key of the mask is enough here, while isHeld needs all of them.
        return (held & mask) != 0;
    }

    public static final boolean isHeld(int mask) {
        return (held & mask) == mask;
    }

    public static final void clearKeys() {
        held = 0;
        pressed = 0;
        tapped = 0;
        // with lastTap at 0, a press after clearing cannot pair with one from before.
        lastTap = 0;
    }
}
