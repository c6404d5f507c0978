import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DataTest {

    // a new game loads the level: pack, map, entities by type where the data puts them, slot list
    @Test
    public void new_game_loads_the_level_as_the_data_says() {
        // The entity indices below follow the level data's order. Reordering that data moves them.
        Phone.newGame();
        for (int i = 0; i < 5; i++) {
            assertNotNull(ResourceLoader.loadedActors[i]);
        }
        assertEquals(3, TileMap.getTileValue(8, 8)); // wall rows at the top
        assertEquals(0, TileMap.getTileValue(100, 200));
        assertEquals(1, TileMap.getTile(480, 250)); // the pit
        assertEquals(60, GameMain.player.getX());
        assertEquals(200, GameMain.player.getY());
        Entity[] e = GameMain.entities;
        assertTrue(e[1] instanceof Stage && e[4] instanceof Stage && e[7] instanceof Stage);
        assertTrue(e[2] instanceof Hero && !(e[2] instanceof HeroVariant) && e[3] instanceof HeroVariant);
        assertTrue(e[8].hasTypeFlag(4) && e[9] instanceof Scroller && e[10] instanceof Guard);
        assertEquals(420, e[2].getX());
        assertEquals(250, e[3].getY());
        assertEquals(500, e[3].attributes[5]);
        assertEquals(1500, e[8].attributes[5]);
        assertEquals("A", GameSlot.slots[0].name);
        assertEquals(2, GameSlot.slots[0].itemCount);
    }

    // the variant's sheet, its frame table copied (copyFrom) and palette 1 set, draws in another colour
    @Test
    public void palette_switch_gives_another_image() {
        Phone.newGame();
        Phone.freeze();
        assertEquals(0xc82828, centre(ResourceLoader.loadedActors[2]));
        assertEquals(0x28c828, centre(ResourceLoader.loadedActors[3]));
        // loadedItems[3] is the variant's sheet. Palette 0 draws it in the Hero's red.
        ResourceLoader.loadedItems[3].setPalette(0);
        assertEquals(0xc82828, centre(ResourceLoader.loadedActors[3]));
        // Palette 1 is set again before thaw, so play and later tests see the green variant.
        ResourceLoader.loadedItems[3].setPalette(1);
        Phone.thaw();
    }

    /**
     * Draws frame 0 anchored at (20, 36) and reads the one pixel at (20, 20). The mask drops alpha
     * so it compares as 0xRRGGBB.
     */
    private static int centre(Actor a) {
        Image img = Image.createImage(40, 40);
        a.drawFrame(img.getGraphics(), 0, 0, 20, 36, false);
        int[] px = new int[1];
        img.getRGB(px, 0, 1, 20, 20, 1, 1);
        return px[0] & 0xffffff;
    }

    // a sheet is read whole from a stream that gives its bytes a few at a time
    @Test
    public void sheet_reads_whole_from_a_stream_giving_a_few_bytes_a_read() throws Exception {
        Phone.start();
        InputStream in = getClass().getResourceAsStream("/img/red.png");
        byte[] png = new byte[in.available()];
        new DataInputStream(in).readFully(png);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeByte(1); // no frame table
        dos.writeShort(1);
        dos.writeByte(1);
        dos.writeShort(0); // one picture, no palette strips
        // The picture follows its length as a 4-byte int.
        dos.writeInt(png.length);
        dos.write(png);
        ByteArrayInputStream bytes = new ByteArrayInputStream(bos.toByteArray());
        InputStream slow = new FilterInputStream(bytes) {
            public int read(byte[] b, int off, int len) throws IOException {
                // At most 7 bytes per read, so a reader counting on one read to fill its buffer
                // comes up short.
                return super.read(b, off, Math.min(len, 7));
            }
        };
        assertNotNull(SpriteSheet.read(new DataInputStream(slow)));
        // Nothing left over: read took exactly the sheet's bytes.
        assertEquals(0, bytes.available());
    }

    // unloadSet drops the actors asked and the sheets no loaded actor still uses
    @Test
    public void unload_frees_only_sheets_left_unused() {
        Phone.start();
        Actor[] actors = new Actor[20];
        SpriteSheet[] items = new SpriteSheet[20];
        ResourceLoader.loadSet("p", new int[] {0, 1, 2, 3, 4}, actors, items);
        for (int i = 0; i < 5; i++) {
            assertNotNull(items[i]);
        }
        ResourceLoader.unloadSet(new int[] {3}, actors, items);
        assertNull(actors[3]);
        assertNull(items[3]);
        // Actor 2 is still loaded, so the sheet it uses stays.
        assertNotNull(items[2]);
        assertNotNull(actors[2]);
    }

    // computeNeeded lists what one level needs and another (the last) did not load
    @Test
    public void compute_needed_leaves_out_what_is_loaded() {
        // The shared statics are kept here and put back at the end, so other tests see the real
        // table.
        short[][] table = ResourceLoader.dependencyTable;
        short count = ResourceLoader.entryCount;
        ResourceLoader.dependencyTable = new short[][] {{0, 1, 2}, {1, 2, 3, -1}};
        ResourceLoader.entryCount = 4;
        // Level 1 needs 1, 2, 3; level 0 already loaded 0, 1, 2. Only 3 is left to load.
        ResourceLoader.computeNeeded(1, 0);
        assertArrayEquals(new int[] {3}, ResourceLoader.indices);
        // A last level of -1 loads nothing before it, so all of level 0's list is needed.
        ResourceLoader.computeNeeded(0, -1);
        assertArrayEquals(new int[] {0, 1, 2}, ResourceLoader.indices);
        ResourceLoader.dependencyTable = table;
        ResourceLoader.entryCount = count;
    }

    // a bonus adds its two deltas to the player's stats its slots name (slot 1 is the level; none adds nothing)
    @Test
    public void stat_bonus_adds_to_the_named_stats() {
        Phone.newGame();
        Phone.freeze();
        int[] before = GameMain.player.attributes.clone();
        StatBonus bonus = new StatBonus();
        bonus.firstSlot = 4; // 生命: attributes[5]
        bonus.firstDelta = -30;
        bonus.secondSlot = 8; // 攻击力: attributes[19]
        bonus.secondDelta = 7;
        bonus.applyStatDeltas();
        assertEquals(before[5] - 30, GameMain.player.attributes[5]);
        assertEquals(before[19] + 7, GameMain.player.attributes[19]);
        // -32768 marks no stat. The first delta is not applied again, so HP stays 30 down.
        bonus.firstSlot = -32768;
        bonus.secondSlot = 1; // 等级: attributes[9]
        bonus.secondDelta = 2;
        bonus.applyStatDeltas();
        assertEquals(before[5] - 30, GameMain.player.attributes[5]);
        assertEquals(before[9] + 2, GameMain.player.attributes[9]);
        Phone.thaw();
    }

    // setTarget then the game's steps (interact) walk an actor to the point, turned the way asked
    @Test
    public void actor_walks_to_a_point_and_turns() {
        Phone.newGame();
        Phone.freeze();
        Character e = Phone.actor(2);
        e.setTarget((short) 380, (short) 240, (short) 3, true);
        // While frozen, the walk is only registered. It starts moving after thaw.
        assertEquals(1, SteeringActor.activeCount);
        Phone.thaw();
        Phone.waitFor(() -> !e.hasAnyFlag(Flags.TARGETING), 10000);
        assertEquals(380, e.getX());
        assertEquals(240, e.getY());
        // state[15] ends as the facing passed to setTarget (3).
        assertEquals(3, e.state[15]);
        assertEquals(0, e.state[3]);
        assertEquals(0, SteeringActor.activeCount);
        // Reaching the point clears TARGETING but leaves the actor active.
        assertNotEquals(0, e.state[2] & Entity.FLAG_ACTIVE);
    }
}
