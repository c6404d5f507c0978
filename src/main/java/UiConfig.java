/**
 * With frameMillis 50 this is 1000 / 50 = 20; the division drops any remainder.
 */
public final class UiConfig {

    // milliseconds a frame of the game loop lasts
    public static final int frameMillis = 50;
    // frames in one second
    public static final int framesPerSecond = 1000 / frameMillis;
}
