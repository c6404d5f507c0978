/*
 * Checks that choosing exit on the main menu and confirming with left soft makes the emulator
 * print a platform request and stops the game's MIDlet from being the current one.
 */
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ExitTest {

    // exit asks "更多精彩游戏"; 确认 (left soft) opens the portal and exits
    @Test
    public void exit_confirm_opens_the_portal_and_exits() {
        // Output is captured before the menu choice, so the emulator's printout of the request
        // lands in this buffer.
        ByteArrayOutputStream out = Phone.captureOutput();
        Phone.choose(5);
        Phone.waitFor(() -> Phone.menuValue("screen") == 4, 2000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> out.toString().contains("handle the following URL: http://portal.example/"), 5000);
        Phone.waitFor(() -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof CMIDlet), 5000);
    }
}
