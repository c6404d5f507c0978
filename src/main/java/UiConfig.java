public final class UiConfig {

    // milliseconds a frame of the game loop lasts
    public static final int frameRate = 50;
    // frames in one second
    public static final int frameDelay = 1000 / frameRate;
}
