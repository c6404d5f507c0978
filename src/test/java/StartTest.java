import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class StartTest {

    // the host starts CMIDlet, the cg stand-in calls it back, GameMain shows the intro and ends at the main menu
    @Test
    public void intro_runs_from_the_sp_logos_to_the_main_menu() {
        Phone.start();
        // The cg stub calls onGS at once, so CMIDlet is current right after start.
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof CMIDlet);
        // Screen colours are only read once CMIDlet's screen is shown.
        Phone.waitFor(() -> javax.microedition.lcdui.Display.getDisplay(CMIDlet.instance).getCurrent() == CMIDlet.screen, 3000);
        Phone.waitFor(() -> centre(Phone.shot()) == 0xc8c8c8, 5000); // /bin/hand.png
        Phone.waitFor(() -> centre(Phone.shot()) == 0x0078c8, 8000); // /bin/spLogo.png
        Phone.waitFor(() -> (Phone.shot().getRGB(120, 80) & 0xffffff) == 0xb40000, 15000); // the splash: /bin/gameLogo.png
        Phone.waitFor(() -> (Phone.shot().getRGB(5, 5) & 0xffffff) == 0x1e1e3c, 8000); // the letter scenes on /bin/bg.png
        // gameMode 2 with no menu running is taken as the main menu.
        Phone.waitFor(() -> GameMain.gameMode == 2 && !GameMenu.isRunning(), 20000);
        // 60 × 20 × 2 = 2400 entries in row 0 once the level data is read.
        assertEquals(60 * 20 * 2, DataLoader.tileRows[0].length); // DataLoader read f
    }

    private static int centre(BufferedImage img) {
        return img.getRGB(120, 160) & 0xffffff;
    }
}
