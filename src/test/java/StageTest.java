import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest {

    private static Hero2 p() {
        return GameMain.player;
    }

    private static void defeat(int id) {
        // These tests treat 0 in attributes[5] as defeated.
        Phone.actor(id).attributes[5] = 0;
    }

    // walking in starts the area: camera locked, its enemies woken, the player kept in with the lock mark;
    // all defeated, it ends: progress counters set, camera free
    @Test
    public void battle_area_locks_wakes_keeps_in_and_ends() {
        Phone.newGame();
        Phone.walkTo(310, 200);
        // Walking to x 310 enters this area, so it becomes the current one.
        Stage area = (Stage) GameMain.entities[1];
        assertSame(area, Stage.current);
        assertTrue(Phone.actor(2).hasAnyFlag(Entity.FLAG_AWAKE) && Phone.actor(3).hasAnyFlag(Entity.FLAG_AWAKE));
        assertEquals(1, Progress.counters[4]);
        // The camera is locked at x 300.
        Phone.waitFor(() -> Scroller.getPosX() == 300, 3000);
        Phone.hold(Phone.LEFT, 800);
        // Holding left for 800 ms cannot take the player past the locked edge.
        assertTrue(p().getX() >= 300);
        // The lock mark is drawn 12 pixels above the player, at screen x = world x minus camera x.
        assertEquals(0xffe600, Phone.shot().getRGB(p().getX() - Scroller.getPosX(), p().getY() - 12) & 0xffffff);
        // Both enemies are defeated while frozen, so the area sees them both gone in the same
        // update.
        Phone.freeze();
        defeat(2);
        defeat(3);
        Phone.thaw();
        Phone.waitFor(() -> Stage.current == null, 5000);
        assertEquals(1, Progress.counters[1]);
        assertEquals(1, Progress.counters[2]);
        // With the camera free, the player can walk back left past 280.
        Phone.holdUntil(Phone.LEFT, () -> p().getX() < 280, 3000);
    }

    // a wave area (type 2) sends copies of its models, the next wave once these are gone, and ends after the last
    @Test
    public void wave_area_sends_waves_and_ends() {
        Phone.newGame();
        Phone.freeze();
        p().setPosition(600, 200);
        Phone.thaw();
        Phone.waitFor(() -> waveCount() == 2, 3000);
        assertSame(GameMain.entities[4], Stage.current);
        int first = GameMain.entityCount;
        Phone.freeze();
        // Wave copies are taken to start at index 11, after the level's own entities.
        for (int i = 11; i < first; i++) {
            defeat(i);
        }
        Phone.thaw();
        // The next wave adds two more copies.
        Phone.waitFor(() -> GameMain.entityCount == first + 2, 8000);
        Phone.waitFor(() -> Stage.current == null, 3000);
        assertEquals(1, Progress.counters[5]);
    }

    // a wave larger than the area's filled slots draws its models from those slots: one slot, a wave of two
    @Test(timeout = 30000)
    public void wave_larger_than_its_slots_sends_copies_of_the_filled_ones() {
        Phone.newGame();
        Phone.freeze();
        // Ends only on its counter, so it stays active while the wave is checked.
        Stage s = area(3, 0);
        s.attributes[5] = 2; // sends waves
        s.attributes[14] = 2;
        s.attributes[15] = 1;
        s.addSlot(Phone.actor(5));
        s.active = true;
        int first = GameMain.entityCount;
        // Since active is set by hand, one update sends the wave at once.
        s.update();
        assertEquals(first + 2, GameMain.entityCount);
        // The second copy has no slot of its own and reuses the model in the one filled slot.
        assertEquals(Phone.actor(5).state[0], GameMain.entities[first + 1].state[0]);
        // Clears the current area so later tests start without it.
        Stage.reset();
        Phone.thaw();
    }

    private static int waveCount() {
        int n = 0;
        for (int i = 0; i < GameMain.entityCount; i++) {
            Entity e = GameMain.entities[i];
            // Only spawned copies that are still active are counted.
            if (e != null && e.hasAnyFlag(Entity.FLAG_SPAWNED) && e.hasAnyFlag(Entity.FLAG_ACTIVE)) {
                n++;
            }
        }
        return n;
    }

    // in the camera zone the camera stays within the zone, its progress counter is set; its lock stops it;
    // moveTo pans the camera
    @Test
    public void camera_zone_holds_the_camera_until_locked_and_moveTo_pans() {
        Phone.newGame();
        Phone.walkTo(200, 200);
        Phone.waitFor(() -> Scroller.getPosX() == 55, 3000); // zone 100..250 widened by 40 on each side
        assertEquals(1, Progress.counters[3]);
        Phone.freeze();
        Scroller.moveTo(p(), (short) 600, (short) 160, (short) 10);
        Phone.thaw();
        Phone.waitFor(() -> Scroller.getPosX() >= 400, 5000);
        // After the pan, the zone pulls the camera back to 55.
        Phone.waitFor(() -> Scroller.getPosX() == 55, 5000);
        Phone.freeze();
        Progress.counters[1] = 1; // what ends the first battle area locks the zone
        Phone.thaw();
        // Once locked, the zone no longer holds the camera, so it follows the player right.
        Phone.holdUntil(Phone.RIGHT, () -> p().getX() >= 240, 3000);
        Phone.waitFor(() -> Scroller.getPosX() > 100, 3000);
    }

    // the guard (no actor) turns its tile toward the player: 4 looking west, 3 east
    @Test
    public void guard_turns_toward_the_player() {
        Phone.newGame();
        Entity guard = GameMain.entities[10];
        Phone.waitFor(() -> guard.state[7] == 4, 2000);
        Phone.freeze();
        p().setPosition(280, 200);
        Phone.thaw();
        Phone.waitFor(() -> guard.state[7] == 3, 2000);
    }

    private static Stage area(int end, int rule) {
        Stage s = new Stage();
        s.state = new short[36];
        // state[1] 20 is the value an actor's attributes[56] must hold to be this area's own
        // enemy.
        s.state[1] = 20;
        // The box is 100 wide, so x 96 is inside and x 104 is outside when the area is at 0,0.
        s.state[12] = 100;
        s.state[13] = 100;
        s.state[16] = 0;
        s.state[18] = (short) end;
        // state[19] is both the counter for end 3 (counters[7]) and the seconds for end 4.
        s.state[19] = 7;
        s.state[20] = -1;
        s.state[21] = -1;
        // state[22] is the counter set once the area ends (counters[9]).
        s.state[22] = 9;
        s.state[23] = (short) rule;
        s.state[24] = s.state[25] = s.state[26] = s.state[27] = 1; // its box is the bound on all sides
        s.state[28] = -1;
        // Must come after state is filled, since the fields are read from it.
        s.loadParams();
        return s;
    }

    // ends: 0 once the player has left, 3 once its progress counter is set (and clears it), 4 after its seconds
    @Test
    public void completion_conditions() {
        Phone.newGame();
        Phone.freeze();
        Stage left = area(0, 0);
        left.setPosition(p().getX() - 50, p().getY() - 50);
        left.active = true;
        // The player is 50 inside the box, so it has not left.
        left.checkCompletion();
        assertTrue(left.active);
        left.setPosition(p().getX() + 10, p().getY());
        left.checkCompletion();
        assertFalse(left.active);
        assertEquals(1, Progress.counters[9]);
        Stage flag = area(3, 0);
        flag.active = true;
        flag.checkCompletion();
        assertTrue(flag.active);
        Progress.counters[7] = 1;
        flag.checkCompletion();
        assertFalse(flag.active);
        assertEquals(0, Progress.counters[7]);
        Stage timer = area(4, 0);
        timer.active = true;
        // Seven seconds are 7 × framesPerSecond checks; at 15 fps it is still active after 104 and
        // ends on the 105th.
        for (int i = 0; i < 7 * UiConfig.framesPerSecond - 1; i++) {
            timer.checkCompletion();
        }
        assertTrue(timer.active);
        timer.checkCompletion();
        assertFalse(timer.active);
        Stage.reset();
        Phone.thaw();
    }

    // placement: rule 0 keeps only the player in, 3 everyone, 1 its own enemies, 4 no one
    @Test
    public void placement_rules() {
        Phone.newGame();
        Phone.freeze();
        Character enemy = Phone.actor(5);
        // Rule 0 is tried twice: once on the player (kept in) and once on another enemy (free).
        boolean[] expected = {true, false, true, true, false}; // player, enemy, own enemy under rules 0, 0, 1, 3, 4
        int[] rules = {0, 0, 1, 3, 4};
        for (int k = 0; k < rules.length; k++) {
            Stage s = area(2, rules[k]);
            s.setPosition(0, 0);
            s.active = true;
            s.enterStage(s);
            Character who = k == 0 ? p() : enemy;
            // Only at k 2 does the enemy match the area's state[1] of 20.
            enemy.attributes[56] = k == 2 ? 20 : -1;
            who.setPosition(98, 50);
            who.state[15] = 0;
            // A move inside the box is allowed under every rule.
            assertTrue(s.checkPlacement(who, 96, 50));
            // Moving to x 104 leaves the box, which is refused only for those the rule keeps in.
            assertEquals("rule " + rules[k], expected[k], !s.checkPlacement(who, 104, 50));
        }
        Stage.reset();
        Phone.thaw();
    }
}
