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

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static boolean started;

    public static synchronized void start() {
        if (!started) {
            started = true;
            new Thread(() -> org.microemu.app.Headless.main(new String[] {
                    "--appclassloader", "system", "-d", "org/microemu/device/large/device.xml", "CMIDlet"})).start();
        }
        waitFor(() -> MIDletBridge.getMIDletAccess() != null && CMIDlet.screen != null, 20000);
    }

    // from the intro to the main menu
    public static void toMainMenu() {
        start();
        waitFor(() -> GameMain.gameMode == 2 && !GameMenu.isRunning(), 30000);
    }

    // a new game from the main menu (the first item)
    public static void newGame() {
        toMainMenu();
        press(FIRE);
        waitFor(() -> GameMain.gameMode == 4 && GameMain.player != null, 10000);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static void press(int key) {
        display().keyPressed(key);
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
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            sleep(20);
        }
    }

    public static BufferedImage shot() {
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
