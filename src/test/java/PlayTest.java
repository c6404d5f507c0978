import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class PlayTest {

    private static Hero2 p() {
        return GameMain.player;
    }

    // puts an enemy in front of the player, awake and never blocking
    private static Character enemyInFront(int id, int gap) {
        Character e = Phone.actor(id);
        // Facing 0 turns the player towards +x, where the enemy stands gap pixels ahead.
        e.setPosition(p().getX() + gap, p().getY());
        e.attributes[67] = 0;
        p().state[15] = 0;
        return e;
    }

    // arrows walk, 9 walks diagonally, walls stop, the camera follows, a double tap dashes
    @Test
    public void player_walks_is_stopped_by_walls_and_dashes() {
        Phone.newGame();
        Phone.holdUntil(Phone.RIGHT, () -> p().getX() >= 240, 10000);
        Phone.waitFor(() -> Scroller.getPosX() > 40, 3000);
        // Holding 9 for 400 ms moves the player both right and down.
        Phone.hold(57, 400); // key 9: south-east
        assertTrue(p().getX() > 240 && p().getY() > 200);
        Phone.holdUntil(Phone.UP, () -> p().getY() < 68, 10000);
        // Another 300 ms on up shows the wall holds the player at y 64.
        Phone.hold(Phone.UP, 300);
        assertTrue(p().getY() >= 64 && p().getY() < 68); // the wall rows end at y 64
        int x = p().getX();
        // Two quick taps, each 160 ms, make the double tap. State 10 is the dash.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> p().state[3] == 10, 1000);
        Phone.waitFor(() -> p().state[3] == 0, 2000);
        assertTrue("dashed " + (x - p().getX()), x - p().getX() >= 48);
    }

    // fire starts the combo and its attack frame hits the enemy in front; a ranged hero shoots
    @Test
    public void player_attacks_hit_and_a_ranged_hero_shoots() {
        Phone.newGame();
        Phone.freeze();
        Character e = enemyInFront(2, 24);
        Phone.thaw();
        Phone.press(Phone.FIRE);
        // The enemies start at 500 HP.
        Phone.waitFor(() -> e.attributes[5] < 500, 2000);
        assertTrue(Hero2.comboCount >= 1);
        Phone.freeze();
        // Not melee, and attributes[88] set, so fire shoots rather than strikes.
        p().isMelee = false;
        p().attributes[88] = 1;
        p().setPosition(p().getX(), 240); // a row clear of the pillar
        e.setPosition(p().getX() + 200, p().getY()); // none near: the ranged hero shoots (state 9)
        Character far = enemyInFront(3, 120);
        Phone.thaw();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Projectile.projectiles.size() > 0, 2000);
        Phone.waitFor(() -> far.attributes[5] < 500, 3000);
    }

    // enemy hits hurt and push the player back; at 0 HP it falls and the game goes to the main menu
    @Test
    public void player_is_hurt_and_falls_to_the_main_menu() {
        Phone.newGame();
        Phone.walkTo(320, 200); // into the first battle area: its enemies wake
        Phone.freeze();
        // With no invincibility left, the enemy's first hit lands.
        p().invincibleTicks = 0;
        // Facing 1 turns the enemy towards the player 30 to its left.
        enemyInFront(2, 30).state[15] = 1;
        Phone.thaw();
        Phone.waitFor(() -> p().attributes[5] < p().attributes[6], 15000);
        // Just after a hit the player is either in the hurt state or still invincible.
        assertTrue(p().state[3] == 6 || p().invincibleTicks > 0);
        p().attributes[5] = 1;
        Phone.waitFor(() -> GameMain.gameMode == 2, 30000);
    }

    // leaving play for the main menu saves; continue brings back level and position
    @Test
    public void continue_restores_the_saved_level_and_position() {
        Phone.newGame();
        Phone.walkTo(150, 150);
        Phone.freeze();
        p().setLevel(3);
        Phone.thaw();
        int x = p().getX();
        // Game menu, two downs to "back", fire asks, and left soft confirms and saves.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameMain.gameMode == 2, 2000);
        Phone.choose(1);
        Phone.waitFor(() -> GameMain.gameMode == 4, 3000);
        assertEquals(3, p().attributes[9]);
        assertEquals(x, p().getX());
        assertEquals("等级：3", GameMain.levelText);
    }

    // combo: a held attack key runs the combo steps (attributes[89] = 2) and it ends back in state 0
    @Test
    public void combo_runs_its_steps_and_ends() {
        Phone.newGame();
        // Held for 40 × 30 ms = 1.2 s. Two steps mean frameIndex peaks at 1.
        Phone.display().keyPressed(Phone.FIRE);
        int most = 0;
        for (int i = 0; i < 40; i++) {
            most = Math.max(most, p().frameIndex);
            Phone.sleep(30);
        }
        Phone.display().keyReleased(Phone.FIRE);
        assertEquals(1, most);
        Phone.waitFor(() -> p().state[3] == 0 && p().frameIndex == 0, 3000);
    }

    // levels: each needs 8 (L - 1)^2 + 200 experience; what is left carries over; HP regenerates up to its top
    @Test
    public void experience_levels_up_by_the_thresholds_and_hp_regenerates_to_its_top() {
        Phone.newGame();
        Phone.freeze();
        Character e = Phone.actor(2);
        // Levels 1, 2 and 3 need 200, 208 and 232 (8 × 0, 1 and 4, plus 200) = 640. The extra 10
        // carries over at level 4.
        e.attributes[10] = 200 + 208 + 232 + 10;
        p().gainExp(e);
        assertEquals(4, p().attributes[9]);
        assertEquals(10, p().attributes[10]);
        // The next threshold is 8 × 3² + 200 = 272.
        assertEquals(272, p().attributes[52]);
        p().attributes[5] = 10;
        p().attributes[60] = 50;
        Phone.thaw();
        Phone.waitFor(() -> p().attributes[5] == p().attributes[6], 5000);
        Phone.sleep(1200);
        assertEquals(p().attributes[6], p().attributes[5]);
        p().attributes[60] = 0; // without a bonus it still regains 1 a second
        p().attributes[5] = p().attributes[6] - 3;
        // Waiting from 3 below the top to 2 below checks a single 1-point step.
        Phone.waitFor(() -> p().attributes[5] == p().attributes[6] - 2, 3000);
    }

    @Test
    public void save_and_load_give_back_the_same_hero() throws Exception {
        Phone.newGame();
        Phone.freeze();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        p().save(new DataOutputStream(bos));
        // A fresh hero, filled only from the saved bytes, must match the live one.
        Hero2 copy = new Hero2((byte) 0);
        copy.load(new DataInputStream(new ByteArrayInputStream(bos.toByteArray())));
        assertArrayEquals(p().attributes, copy.attributes);
        assertEquals(p().getX(), copy.getX());
        assertEquals(p().tickCount, copy.tickCount);
        Phone.thaw();
    }
}
