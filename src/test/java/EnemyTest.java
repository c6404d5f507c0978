import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class EnemyTest {

    private static Hero2 p() {
        return GameMain.player;
    }

    // woken enemies come at the player and attack; beaten, they leave play, pay experience and particles
    @Test
    public void enemies_wake_come_attack_die_and_pay_out() {
        Phone.newGame();
        // Reaching x 310 enters the first battle area, which wakes actor 2.
        Phone.walkTo(310, 200);
        Character e = Phone.actor(2);
        Phone.waitFor(() -> e.state[3] == 14, 3000); // woken: rushes in
        Phone.waitFor(() -> e.state[3] == 10, 5000); // comes at the player
        Phone.waitFor(() -> e.state[3] == 5, 10000); // attacks
        Phone.freeze();
        // 0 percent means the enemy never blocks, so every blow lands.
        e.attributes[67] = 0;
        e.setPosition(p().getX() + 20, p().getY());
        e.setState((short) 5);
        // Facing 0 turns the player towards +x, where the enemy stands 20 away.
        p().state[15] = 0;
        // 100 frames of invincibility keep the enemy's attack from interrupting the player's blow.
        p().invincibleTicks = 100;
        Phone.thaw();
        Phone.display().keyPressed(Phone.FIRE); // one blow, hit while attacking: stunned, then gets up
        Phone.display().keyReleased(Phone.FIRE);
        Phone.waitFor(() -> e.state[3] == 12, 2000);
        Phone.waitFor(() -> e.state[3] == 13, 3000);
        Phone.freeze();
        // At 1 HP a single blow kills.
        e.attributes[5] = 1;
        e.attributes[67] = 0;
        e.setPosition(p().getX() + 20, p().getY());
        e.setState((short) 0);
        p().state[15] = 0;
        int exp = p().attributes[10];
        Phone.thaw();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> e.hasAnyFlag(Entity.FLAG_GONE), 3000);
        assertTrue(e.hasAnyFlag(Entity.FLAG_DEAD) && !e.hasAnyFlag(Entity.FLAG_ACTIVE));
        // Actor 2 pays 120 experience.
        assertEquals(exp + 120, p().attributes[10]);
        assertTrue(Particle.particles.size() > 0);
        // Each red particle adds 1 when it reaches the player. Three arrive.
        Phone.waitFor(() -> p().attributes[90] == 3, 15000); // the three red ones reached the player
    }

    // a boss (type flag 4) falling fades, flashes and shakes the screen, and the camera pans to it
    @Test
    public void boss_death_shakes_the_screen_and_pans_the_camera() {
        Phone.newGame();
        Phone.freeze();
        Character boss = Phone.actor(8);
        // Standing the player 24 left of the boss scrolls the camera to it.
        p().setPosition(boss.getX() - 24, boss.getY());
        boss.attributes[5] = 1;
        boss.attributes[67] = 0;
        Phone.thaw();
        Phone.waitFor(() -> Scroller.getPosX() > 700, 10000); // the boss in sight
        Phone.freeze();
        boss.setPosition(p().getX() + 24, p().getY());
        boss.setState((short) 0);
        p().state[15] = 0;
        p().invincibleTicks = 100;
        Phone.thaw();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> boss.state[3] == 8, 3000);
        assertTrue(ScreenEffects.isActive());
        int x = boss.getX();
        // The camera's destination is 120 left of where the boss fell.
        Phone.waitFor(() -> Phone.value(Scroller.class, "destX") == x - 120, 5000); // Camera.pan on its way
    }

    // HeroVariant plays with its own palette (green) beside Hero (red)
    @Test
    public void variant_is_drawn_in_its_own_palette() {
        Phone.newGame();
        Phone.freeze();
        Phone.actor(2).setPosition(110, 260);
        Phone.actor(3).setPosition(150, 260);
        Phone.thaw();
        BufferedImage shot = Phone.shot();
        int cam = Scroller.getPosX();
        // Screen x is world x minus the camera. y 244 is 16 above the feet at 260, the same offset
        // centre reads at (36 to 20).
        assertEquals(0xc82828, shot.getRGB(110 - cam, 244) & 0xffffff);
        assertEquals(0x28c828, shot.getRGB(150 - cam, 244) & 0xffffff);
    }

    // blocking: facing the attacker blocks by attributes[67] percent, from behind a third of it, never when asleep
    @Test
    public void block_chance_goes_by_facing() {
        Phone.newGame();
        Phone.freeze();
        Hero e = (Hero) Phone.actor(5); // a wave model: belongs to no area, so awake
        e.setPosition(p().getX() + 30, p().getY());
        e.target = p();
        e.attributes[67] = 100;
        // Facing 1 turns the enemy towards the player 30 to its left: all 100 tries block.
        assertEquals(100, blocks(e, (short) 1));
        int behind = blocks(e, (short) 0);
        // From behind the chance is about a third. A wide band allows for chance over 100 tries.
        assertTrue(behind > 10 && behind < 60);
        e.attributes[67] = 0;
        assertEquals(0, blocks(e, (short) 1));
        // Nothing woke actor 2 in this test, so it is asleep and never blocks.
        Hero asleep = (Hero) Phone.actor(2);
        asleep.attributes[67] = 100;
        asleep.setPosition(p().getX() + 30, p().getY());
        asleep.target = p();
        assertEquals(0, blocks(asleep, (short) 1));
        Phone.thaw();
    }

    private static int blocks(Hero e, short facing) {
        int n = 0;
        for (int i = 0; i < 100; i++) {
            // HP and state are reset each try, so every try starts alike. State 7 counts as a
            // block.
            e.attributes[5] = 500;
            e.setState((short) 0);
            e.state[15] = facing;
            e.tryHit(p());
            if (e.state[3] == 7) {
                n++;
            }
        }
        return n;
    }

    // range: attributes 61/62 (in range) and 63/64 (near) are depth ahead and width aside
    @Test
    public void range_checks_look_ahead_only() {
        Phone.newGame();
        Phone.freeze();
        Hero e = (Hero) Phone.actor(5);
        e.target = p();
        // 60 left of the player and facing it: inside the range depth but outside the near one.
        e.setPosition(p().getX() - 60, p().getY());
        e.state[15] = 0;
        assertTrue(e.isTargetInRange());
        assertFalse(e.isTargetNear());
        e.state[15] = 1;
        // Turned away, the same spot is out of range, since ranges look ahead only.
        assertFalse(e.isTargetInRange());
        e.setPosition(p().getX() + 30, p().getY() + 8);
        assertTrue(e.isTargetNear());
        // 30 aside is wider than the range allows.
        e.setPosition(p().getX() + 30, p().getY() + 30);
        assertFalse(e.isTargetInRange());
        Phone.thaw();
    }

    // particles: a red one adds 1 to attributes[90] without a cap, a blue one 5 MP up to the top
    @Test
    public void particles_add_to_the_player_up_to_their_cap() {
        Phone.newGame();
        Phone.freeze();
        Particle.clearAll();
        // 2 below the top, so the blue particle's 5 MP would overshoot and is capped.
        p().attributes[7] = p().attributes[8] - 2;
        int red = p().attributes[90];
        Particle.spawn(p(), p(), 1, (byte) 1, 0);
        Particle.spawn(p(), p(), 1, (byte) 0, 0);
        Graphics g = Image.createImage(240, 320).getGraphics();
        // Up to 500 rounds of update and draw, stopping once every particle is gone.
        for (int i = 0; i < 500 && Particle.particles.size() > 0; i++) {
            Particle.updateAll();
            Particle.drawAll(g);
        }
        assertEquals(p().attributes[8], p().attributes[7]);
        assertEquals(red + 1, p().attributes[90]);
        Phone.thaw();
    }
}
