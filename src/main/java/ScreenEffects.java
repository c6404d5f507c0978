import javax.microedition.lcdui.Graphics;

public final class ScreenEffects {

    // the loaded actor that holds the effect animations (hit sparks, level-up banner, lock mark ...)
    public static final int EFFECTS = 0;
    // where the effects are drawn this frame; set by GameMain before it draws the level
    public static Graphics graphics;

    // enemies held still while a boss falls
    public static int targetCount = 0;
    /**
     * At most 16 are held; collectTargets stops once the array is full.
     */
    public static short[] targets = new short[16];

    private static int fadeTicks;
    private static int fadeLength;
    private static int fadeColor;
    private static int fadeLevel;
    private static int flashTicks;
    private static int shakeAmount;
    private static int shakeTicks;

    // one animation of the effects actor, played at a point of the map
    public int anim;
    public int frame;
    private short[] cursor = new short[2];
    private boolean done;

    public final void drawAtCamera(int x, int y) {
        Actor a = ResourceLoader.loadedActors[EFFECTS];
        // With nothing to draw with, the effect counts as over at once.
        if (a == null || graphics == null) {
            done = true;
            return;
        }
        // The cursor restarts from frame, so setting frame from outside takes effect.
        cursor[0] = (short) frame;
        a.drawFrame(graphics, anim, frame, x - Scroller.getPosX(), y - Scroller.getPosY(), false);
        a.getFrameInfo((short) anim, cursor);
        // Over once the step wraps back to the first frame.
        done = cursor[0] == 0 && cursor[1] == 0;
        frame = cursor[0];
    }

    public final boolean isOver() {
        return done;
    }

    public final void refresh() {
        frame = 0;
        cursor[0] = 0;
        cursor[1] = 0;
        done = false;
    }

    public static final void collectTargets() {
        targetCount = 0;
        for (int i = 0; i < GameMain.visibleCount && targetCount < targets.length; i++) {
            Entity e = GameMain.entities[GameMain.visibleIds[i]];
            if (e != null && e.hasTypeFlag(1) && !e.hasAnyFlag(Entity.FLAG_DYING | Entity.FLAG_DEAD)) {
                // Held enemies are known by state[1], so isHeld compares that value, not the
                // object.
                targets[targetCount++] = e.state[1];
            }
        }
    }

    public static final void clearTargets() {
        targetCount = 0;
    }

    public static final boolean isHeld(Entity e) {
        for (int i = 0; i < targetCount; i++) {
            if (targets[i] == e.state[1]) {
                return true;
            }
        }
        return false;
    }

    // the screen starts covered by color at level (of 100000) and clears over the given frames
    public static final void startFade(int frames, int color, int level) {
        fadeLength = fadeTicks = frames;
        fadeColor = color;
        fadeLevel = level;
    }

    public static final void startFlash(int frames) {
        flashTicks = frames;
    }

    public static final void setShake(int amount, int millis) {
        shakeAmount = amount;
        // Integer division: with 50 ms frames, 120 ms shakes for 2 frames, and anything under one
        // frame not at all.
        shakeTicks = millis / UiConfig.frameMillis;
    }

    // how far the screen is thrown this frame on one axis
    public static final int shake() {
        return shakeTicks > 0 ? GameUtil.randomInt(-shakeAmount, shakeAmount) : 0;
    }

    public static final boolean isActive() {
        return fadeTicks > 0 || flashTicks > 0 || shakeTicks > 0;
    }

    // draws what is running over the level and counts its frames down
    public static final void drawScreen(Graphics g) {
        // The counters run down only while drawScreen is called.
        if (shakeTicks > 0) {
            shakeTicks--;
        }
        if (fadeTicks > 0) {
            // without alpha the fade covers every line at first, fewer as it clears
            int step = (int) (100000L * fadeLength / ((long) fadeLevel * fadeTicks + 1)) + 1;
            g.setColor(fadeColor);
            for (int y = 0; y < Camera.VIEW_H; y += step) {
                g.fillRect(0, y, Camera.VIEW_W, 1);
            }
            fadeTicks--;
        }
        if (flashTicks > 0) {
            // Bit 2 of the count lights the border two frames on and two off.
            if ((flashTicks & 2) != 0) {
                g.setColor(0xff0000);
                g.drawRect(0, 0, Camera.VIEW_W - 1, Camera.VIEW_H - 1);
                g.drawRect(1, 1, Camera.VIEW_W - 3, Camera.VIEW_H - 3);
                g.drawRect(2, 2, Camera.VIEW_W - 5, Camera.VIEW_H - 5);
            }
            flashTicks--;
        }
    }
}
