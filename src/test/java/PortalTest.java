/*
 * Drives the emulated phone through the more-games entry and checks that the second confirmation
 * makes the host print the portal URL and leave CMIDlet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class PortalTest {

    // more games asks twice (7, then 3); left soft goes back; OK clears promptPending, opens the portal, exits
    @Test
    public void more_games_opens_the_portal_and_exits() {
        // Capture starts before any key press, so the host's URL line lands in out.
        ByteArrayOutputStream out = Phone.captureOutput();
        Phone.choose(4);
        Phone.waitFor(() -> Phone.menuValue("screen") == 7, 2000);
        Phone.press(Phone.LEFT_SOFT);
        // Going back stops the menu loop; FIRE then reopens screen 7.
        Phone.waitFor(() -> !GameMenu.isRunning(), 2000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.menuValue("screen") == 7, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.menuValue("screen") == 3, 2000);
        assertTrue(GameMain.promptPending);
        // The game must still be current here, so the switch below comes only from the portal
        // request.
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof CMIDlet);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> out.toString().contains("handle the following URL: http://portal.example/gamecms/go/jpgd"), 5000);
        Phone.waitFor(() -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof CMIDlet), 5000);
        assertFalse(GameMain.promptPending);
    }
}
