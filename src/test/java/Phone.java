import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.microemu.device.DeviceFactory;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEMutableImage;

// the game started once a JVM in MicroEmulator, headless, with keys and screen at hand (HOST.md)
public final class Phone {

    /**
     * Key codes as the emulated device sends them. Digit keys use their character code: 53 is 5,
     * 57 is 9.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static boolean started;

    /**
     * The emulator starts once per JVM. Headless.main does not return, so it runs on its own
     * thread, and later calls only wait.
     */
    public static synchronized void start() {
        if (!started) {
            started = true;
            new Thread(() -> org.microemu.app.Headless.main(new String[] {
                    "--appclassloader", "system", "-d", "org/microemu/device/large/device.xml", "CMIDlet"})).start();
        }
        // Up to 20 s for the MIDlet and its screen to exist.
        waitFor(() -> MIDletBridge.getMIDletAccess() != null && CMIDlet.screen != null, 20000);
    }

    // from the intro to the main menu
    public static void toMainMenu() {
        start();
        // Mid-game, this jumps to the "back to the main menu?" question and confirms it, which
        // also saves.
        if (GameMain.gameMode == 4) {
            GameMenu.setScreen(14); // the game menu's "back to the main menu?"
            press(LEFT_SOFT);
        }
        // 30 s leaves time for the intro to pass.
        waitFor(() -> GameMain.gameMode == 2 && !GameMenu.isRunning(), 30000);
    }

    // chooses an item of the main menu: 0 new game, 1 continue, 2 help, 3 about, 4 more games, 5 exit
    public static void choose(int item) {
        toMainMenu();
        // item must be 0 to 5. Any other value never matches, and the loop presses down forever.
        while (value(GameMain.class, "menuIndex") != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    public static void newGame() {
        choose(0);
        waitFor(() -> GameMain.gameMode == 4 && GameMain.player != null, 10000);
    }

    // holds the game still (its pause screen) so a test can look at or set its state
    public static void freeze() {
        GameMenu.setScreen(15);
        // 200 ms, four 50 ms frames, lets the game loop stop before a test touches its state.
        sleep(200);
    }

    public static void thaw() {
        press(FIRE);
        waitFor(() -> !GameMenu.isRunning(), 3000);
    }

    // a private static of the game (GameMenu's screen, page ...), read as the screen shows it
    public static int menuValue(String field) {
        return value(GameMenu.class, field);
    }

    /**
     * Reads a static numeric field, private or not. Any failure is rethrown as RuntimeException.
     */
    public static int value(Class<?> owner, String field) {
        try {
            java.lang.reflect.Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            return ((Number) f.get(null)).intValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Character actor(int id) {
        return (Character) GameMain.entities[id];
    }

    // walks the player with the arrows until it stands at about (x, y), first up or down, then across
    public static void walkTo(int x, int y) {
        // Within 4 pixels counts as arrived. Vertical goes first, with 10 s for it and 20 s
        // across.
        if (Math.abs(GameMain.player.getY() - y) > 4) {
            int key = GameMain.player.getY() > y ? UP : DOWN;
            holdUntil(key, () -> Math.abs(GameMain.player.getY() - y) <= 4, 10000);
        }
        if (Math.abs(GameMain.player.getX() - x) > 4) {
            int key = GameMain.player.getX() > x ? LEFT : RIGHT;
            holdUntil(key, () -> Math.abs(GameMain.player.getX() - x) <= 4, 20000);
        }
    }

    // what the emulator prints from here on (it tells of a platformRequest there)
    public static java.io.ByteArrayOutputStream captureOutput() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.PrintStream both = new java.io.PrintStream(out, true);
        // Both streams share one autoflushing buffer.
        System.setOut(both);
        System.setErr(both);
        return out;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static void press(int key) {
        display().keyPressed(key);
        // 80 ms down and 80 ms up each span more than one 50 ms frame, so the game sees both
        // edges.
        sleep(80);
        display().keyReleased(key);
        sleep(80);
    }

    public static void hold(int key, int millis) {
        display().keyPressed(key);
        sleep(millis);
        display().keyReleased(key);
        sleep(60);
    }

    // holds a key down until the condition holds
    public static void holdUntil(int key, BooleanSupplier condition, int millis) {
        display().keyPressed(key);
        try {
            waitFor(condition, millis);
        } finally {
            display().keyReleased(key);
            sleep(60);
        }
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(BooleanSupplier condition, int millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // An AssertionError makes JUnit report a failure. The condition is polled every 20 ms
            // and checked at least once.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            sleep(20);
        }
    }

    public static BufferedImage shot() {
        // 120 ms, over two frames, lets the screen catch up before the copy. The copy stays fixed
        // as play goes on.
        sleep(120);
        java.awt.Image img = ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        BufferedImage out = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(img, 0, 0, null);
        return out;
    }

    public static void save(BufferedImage img, String name) {
        try {
            new File("target/shots").mkdirs();
            ImageIO.write(img, "png", new File("target/shots/" + name + ".png"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
