public final class Progress {

    // progress counters of the level, set by battle areas and camera zones
    public static short[] counters = new short[32];
    public static boolean triggered = false;

    public static final void reset() {
        // A new array, so anyone keeping the old one still sees the old counts.
        counters = new short[32];
        triggered = false;
    }
}
