import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {

    // up/down move through the main menu (wrapping), select chooses
    @Test
    public void main_menu_moves_wraps_and_chooses() {
        Phone.toMainMenu();
        // From the first item, up wraps to 5, up goes to 4, down back to 5: the exit item.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // the last item: exit asks first (4)
        Phone.waitFor(() -> GameMenu.isRunning(), 2000);
        assertEquals(4, Phone.menuValue("screen"));
        Phone.press(Phone.LEFT); // not a key of that screen
        assertEquals(4, Phone.menuValue("screen"));
        GameMenu.setScreen(-1);
        Phone.choose(3);
        Phone.waitFor(() -> GameMenu.isRunning(), 2000);
        assertEquals(10, Phone.menuValue("screen")); // about
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> !GameMenu.isRunning(), 2000);
    }

    // help splits into pages at '&', down/up turn them, right soft goes back to the main menu
    @Test
    public void help_pages_turn_and_right_soft_returns() {
        Phone.choose(2);
        Phone.waitFor(() -> GameMenu.isRunning(), 2000);
        assertEquals(9, Phone.menuValue("screen"));
        // The help text holds one '&', so it has two pages.
        assertEquals(2, Phone.menuValue("pageCount"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.menuValue("pageIndex"));
        Phone.press(Phone.DOWN);
        // Down on the last page stays there. Help pages do not wrap like the main menu.
        assertEquals(1, Phone.menuValue("pageIndex"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.menuValue("pageIndex"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> !GameMenu.isRunning(), 2000);
        assertEquals(2, GameMain.gameMode);
    }

    // hidden by the host, the game pauses ("Ngưng"); 5 goes on where play stopped
    @Test
    public void hidden_game_pauses_and_five_resumes() {
        Phone.newGame();
        Phone.walkTo(120, 180);
        int x = GameMain.player.getX();
        Display display = Display.getDisplay(CMIDlet.instance);
        // Showing another Displayable hides the game canvas. That is what pauses it.
        display.setCurrent(new Form("call"));
        Phone.waitFor(() -> GameMenu.paused, 3000);
        display.setCurrent(CMIDlet.screen);
        Phone.sleep(500);
        assertTrue(GameMenu.isRunning());
        // The player has not moved while paused.
        assertEquals(x, GameMain.player.getX());
        // 53 is the key code of the digit 5.
        Phone.press(53); // key 5
        Phone.waitFor(() -> !GameMenu.isRunning(), 2000);
        assertFalse(GameMenu.paused);
        assertEquals(4, GameMain.gameMode);
        // Arrows move the player again after the resume.
        Phone.holdUntil(Phone.DOWN, () -> GameMain.player.getY() > 190, 3000);
    }

    // left soft in play opens the game menu: continue, help and back, back to the main menu (asks, saves)
    @Test
    public void game_menu_continues_helps_and_leaves_saving() throws Exception {
        Phone.newGame();
        Phone.walkTo(100, 180);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(13, Phone.menuValue("screen"));
        Phone.press(Phone.FIRE); // continue
        Phone.waitFor(() -> !GameMenu.isRunning(), 2000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // help
        // The game menu keeps its cursor on help, so one more down reaches "back".
        assertEquals(9, Phone.menuValue("screen"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(13, Phone.menuValue("screen"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // back to the main menu: asks
        assertEquals(14, Phone.menuValue("screen"));
        Phone.press(Phone.RIGHT_SOFT); // cancel
        assertEquals(13, Phone.menuValue("screen"));
        // The cursor is still on "back", so fire asks again, and left soft confirms.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT); // OK
        Phone.waitFor(() -> GameMain.gameMode == 2 && !GameMenu.isRunning(), 2000);
        RecordStore rs = RecordStore.openRecordStore("save", false);
        // openRecordStore with false fails unless the save store exists. It must hold exactly one
        // record.
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
    }
}
