public final class Flags {

    // state[2] bits of an actor walking to a point (SteeringActor.setTarget)
    public static final int TARGETING = 1 << 10;
    /**
     * Next bits after FLAG_GONE (512): 1024 and 2048.
     */
    public static final int ACTIVE_TARGET = 1 << 11;
}
