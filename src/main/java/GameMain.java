/*
 * Runs the game on a full-screen canvas. create loads the shared data tables and starts a thread
 * whose run loop calls tick, repaints, then sleeps out the rest of the frame. While a GameMenu
 * screen is running, tick and paint both hand over to it; otherwise they branch on gameMode to the
 * intro, the main menu or play. Key events are only stored in menuKey or passed to Timer, and each
 * tick acts on them. loadLevel swaps the actor resources, reads the level file into the entity
 * table and builds the lists of characters and entities in sight, while a saved game holds the
 * level index followed by the player's own data.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// the canvas and the game loop: intro, main menu and play
public final class GameMain extends Canvas implements Runnable {

    /**
     * Set by newEntity whenever a type-0 record is built; newGame clears it first so the new level
     * supplies a fresh one.
     */
    public static Hero2 player;
    public static String levelText = "";
    // 0 intro, 2 main menu, 4 play
    public static int gameMode = 0;
    /**
     * Level in play; save writes it as the first byte of the record and continueGame reads it
     * back.
     */
    public static int levelIndex = 0;
    /**
     * updatePrompt only advances the prompt while this is false; in the shown code it is set to
     * true each time a prompt screen opens.
     */
    public static boolean promptPending = false;
    /**
     * Indexed directly by entity id; slots can be null once a spawned entity leaves the level.
     */
    public static Entity[] entities = new Entity[0];
    /**
     * Slots in use from index 0; getSpawn raises it until it reaches entities.length.
     */
    public static int entityCount;
    // per entity type: 1 enemy, 4 boss
    public static final byte[] typeFlags = {0, 1, 1, 5, 0, 0, 0};
    // characters in play, and entities in sight (by id)
    public static short[] actorIds = new short[0];
    /**
     * Filled part of actorIds, rebuilt by findActors.
     */
    public static int actorCount;
    public static short[] visibleIds = new short[0];
    /**
     * Filled part of visibleIds, rebuilt by findActors.
     */
    public static int visibleCount;

    private static GameMain instance;
    private static boolean running;
    /**
     * The first intro tick sees 0 and opens screen 0; the next one moves to the main menu.
     */
    private static int introStep = 0;
    /**
     * -1 before any level, so the first loadLevel loads resources without unloading anything.
     */
    private static int loadedLevel = -1;
    private static int menuIndex = 0;
    /**
     * Last menu key from keyPressed: 1 up, 2 down, 3 select, 0 none.
     */
    private static int menuKey = 0;
    // the portal prompt shown (7, then 3), 0 for none
    private static int prompt = 0;
    /**
     * Their order fixes the indices 0 to 5 that updateMainMenu switches on.
     */
    private static final String[] menuItems = {"新游戏", "继续游戏", "帮助", "关于", "更多精彩游戏", "退出"};
    private static final String SAVE_STORE = "save";
    private static final String HELP = "方向键或2/4/6/8：走动&1/3/7/9：斜走&连按两次方向：冲刺&5或确定键：攻击&攻击中再按：连击&打倒敌人得经验&经验满了就升级&升级时推开身边的敌人&红色光点：魂&蓝色光点：精力&进入战场时镜头锁定&打倒所有敌人后解锁&头目倒下时屏幕震动&左软键：游戏菜单&继续游戏：回到战斗&返回主菜单：保存进度&继续游戏：读取进度&生命为零时游戏结束";
    private static final String ABOUT = "PlayNet&动作游戏&版本 1.0&方向键：走动&5：攻击&左软键：菜单&右软键：返回&祝你玩得开心&更多精彩游戏&wap.games.example&FunZone&客服：见网站&谢谢&PlayNet 出品&敬请期待续作";
    // spare room in the entity list for what battle areas spawn
    private static final int SPAWN_ROOM = 32;

    private GameMain() {
        setFullScreenMode(true);
    }

    /**
     * The data tables and the resource table are read before the thread starts, so no tick runs
     * against empty tables; screen 11 opens first and tick returns early while it runs.
     */
    public static final GameMain create() {
        instance = new GameMain();
        DataLoader.load();
        MotionTable.load();
        SpriteImages.load();
        readResourceTable();
        GameMenu.setTexts(HELP, ABOUT);
        gameMode = 0;
        introStep = 0;
        GameMenu.setScreen(11);
        running = true;
        new Thread(instance).start();
        return instance;
    }

    /**
     * The loop checks this once a frame, so the thread ends after the frame in progress.
     */
    public static final void shutdown() {
        running = false;
    }

    // file "r": short actors in the pack, short levels; each level: short count, the actors it needs
    private static void readResourceTable() {
        // On a read error the stack trace is printed and the tables may be only partly filled; the
        // stream is closed either way.
        DataInputStream dis = GameUtil.openStream("r");
        try {
            ResourceLoader.entryCount = dis.readShort();
            ResourceLoader.tableSize = dis.readShort();
            ResourceLoader.dependencyTable = new short[ResourceLoader.tableSize][];
            for (int i = 0; i < ResourceLoader.tableSize; i++) {
                ResourceLoader.dependencyTable[i] = GameUtil.readShorts(dis);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            GameUtil.close(dis);
        }
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            try {
                // An exception in one frame is printed and the loop goes on, so one bad frame does
                // not stop the game.
                tick();
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
            // serviceRepaints waits until the pending paint has run, so the next tick cannot
            // change the state in the middle of a draw.
            serviceRepaints();
            // With a 66 ms frame and 50 ms of work it sleeps 16 ms; with 63 ms of work the 3 ms
            // left is raised to 5, so the thread always yields.
            long wait = UiConfig.frameMillis - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                // An interrupt ends the thread without clearing running.
                return;
            }
        }
    }

    private static void tick() {
        // Handled before the menu check because the prompt steps are themselves GameMenu screens
        // and must advance while one runs.
        if (prompt != 0) {
            updatePrompt();
        }
        if (GameMenu.isRunning()) {
            return;
        }
        switch (gameMode) {
            case 0:
                if (introStep++ == 0) {
                    GameMenu.setScreen(0);
                } else {
                    setState((byte) 2);
                }
                break;
            case 2:
                updateMainMenu();
                break;
            case 4:
                updateLevel();
                break;
        }
    }

    // more games: "connect?" (7), then "go to the wap page?" (3), then the portal opens and the game ends (6)
    private static void updatePrompt() {
        // Once the menu closes the prompt is dropped; otherwise it advances only when
        // promptPending is false, from 7 to screen 3, then from 3 to screen 6 with the prompt
        // cleared.
        if (!GameMenu.isRunning()) {
            prompt = 0;
        } else if (!promptPending) {
            if (prompt == 7) {
                prompt = 3;
                promptPending = true;
                GameMenu.setScreen(3);
            } else {
                prompt = 0;
                GameMenu.setScreen(6);
            }
        }
    }

    public static final void setState(byte s) {
        // leaving play for the main menu keeps the game, unless the player has fallen
        if (gameMode == 4 && s == 2 && player.isAlive()) {
            save();
        }
        gameMode = s;
        // Resetting the cursor and clearing held keys keeps a key held across the switch from
        // acting in the new mode.
        menuIndex = 0;
        menuKey = 0;
        Timer.clearKeys();
    }

    public static final void showScreen(byte s) {
        GameMenu.setScreen(s);
    }

    public static final void finishScene() {
        // Unlike setState this neither saves, resets the cursor nor clears keys.
        gameMode = 4;
    }

    private static void updateMainMenu() {
        int key = menuKey;
        // Read and cleared at once, so each press acts on one tick only.
        menuKey = 0;
        if (key == 1) {
            // Adding the length before the modulo keeps the index non-negative: from 0 it gives (0
            // + 6 - 1) % 6 = 5, the last item.
            menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
        } else if (key == 2) {
            menuIndex = (menuIndex + 1) % menuItems.length;
        } else if (key == 3) {
            switch (menuIndex) {
                case 0:
                    newGame();
                    break;
                case 1:
                    continueGame();
                    break;
                case 2:
                    GameMenu.setScreen(9);
                    break;
                case 3:
                    GameMenu.setScreen(10);
                    break;
                case 4:
                    // Starts the prompt steps that updatePrompt walks through.
                    prompt = 7;
                    promptPending = true;
                    GameMenu.setScreen(7);
                    break;
                case 5:
                    GameMenu.setScreen(4);
                    break;
            }
        }
    }

    public static final void newGame() {
        // If the level has no type-0 record the player stays null and drawHud draws nothing.
        player = null;
        loadLevel(0);
        setState((byte) 4);
    }

    public static final boolean continueGame() {
        try {
            // Opening without creating throws when no save exists; the catch then returns false
            // and leaves the mode as it was.
            RecordStore rs = RecordStore.openRecordStore(SAVE_STORE, false);
            byte[] data;
            try {
                data = rs.getRecord(1);
            } finally {
                // Closed even when getRecord throws.
                rs.closeRecordStore();
            }
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // Same layout as save: the level byte first, then the player data; loadLevel must run
            // first because it builds the player that load fills.
            loadLevel(dis.readByte());
            player.load(dis);
            Scroller.setTarget(player, true);
            setState((byte) 4);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Any failure is printed and the save is skipped.
     */
    private static void save() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeByte(levelIndex);
            player.save(dos);
            byte[] data = bos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(SAVE_STORE, true);
            try {
                // A new store has no records, so the first save adds record 1 and each later one
                // overwrites it.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // level file "l<n>": player start, entity records, palette copies {sheet, from sheet, palette}, slot list
    public static final void loadLevel(int index) {
        // Resources are swapped only when the level changes; reloading the same level keeps them
        // but still rebuilds the map and entities.
        if (loadedLevel != index) {
            if (loadedLevel >= 0) {
                // computeNeeded takes the old level first for the unload and the new level first
                // for the load, so one indices array serves both steps.
                ResourceLoader.computeNeeded(loadedLevel, index);
                ResourceLoader.unloadSet(ResourceLoader.indices, ResourceLoader.actorCache, ResourceLoader.itemCache);
            }
            ResourceLoader.computeNeeded(index, loadedLevel);
            ResourceLoader.loadedActors = ResourceLoader.loadSet("p", ResourceLoader.indices, ResourceLoader.actorCache, ResourceLoader.itemCache);
            // The same array as itemCache, so the sheets loadSet fills are seen through
            // loadedItems.
            ResourceLoader.loadedItems = ResourceLoader.itemCache;
            loadedLevel = index;
        }
        levelIndex = index;
        TileMap.load(index);
        Progress.reset();
        Particle.clearAll();
        Projectile.projectiles.removeAllElements();
        ScreenEffects.clearTargets();
        Stage.reset();
        int w = TileMap.getWidth();
        int h = TileMap.getHeight();
        // View and map bounds are reset to the whole map before the level file is read.
        Scroller.setBounds((short) 0, (short) 0, (short) Camera.VIEW_W, (short) Camera.VIEW_H);
        Scroller.setRect(0, 0, w, h);
        Stage.setDefaultBounds(0, 0, w, h);
        DataInputStream dis = GameUtil.openStream("l" + index);
        try {
            Scroller.readPlayerData(dis);
            entityCount = dis.readShort();
            // SPAWN_ROOM extra slots give getSpawn room before it has to reuse freed ones.
            entities = new Entity[entityCount + SPAWN_ROOM];
            for (int i = 0; i < entityCount; i++) {
                short[] rec = GameUtil.readShorts(dis);
                // The record array becomes the entity's state as it is; rec[0] picks the kind.
                Entity e = entities[i] = newEntity(rec[0]);
                e.state = rec;
                // readPlayerData has already run, so the start point it read replaces the record's
                // x and y.
                if (e == player) {
                    rec[8] = Scroller.startX;
                    rec[9] = Scroller.startY;
                }
                // Each kind reads its values from the record before the first state is entered.
                e.loadParams();
                e.setState(rec[3]);
            }
            int copies = dis.readShort();
            for (int i = 0; i < copies; i++) {
                short[] c = GameUtil.readShorts(dis);
                // Sheet c[0] is made from sheet c[1] with palette c[2].
                ResourceLoader.loadedItems[c[0]].copyFrom(ResourceLoader.loadedItems[c[1]], c[2]);
            }
            GameSlot.nextIndex = 0;
            GameSlot.readSlots(dis);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            GameUtil.close(dis);
        }
        // A ScriptedActor with attributes[56] >= 0 joins the Stage at that id, and one with
        // attributes[52] == 1 joins the Stage at attributes[55]; both can apply to the same actor.
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] instanceof ScriptedActor) {
                int[] a = entities[i].attributes;
                if (a[56] >= 0) {
                    ((Stage) entities[a[56]]).addSlot(entities[i]);
                }
                if (a[52] == 1) {
                    ((Stage) entities[a[55]]).addSlot(entities[i]);
                }
            }
        }
        // Sized to the whole table, spawn room included, so findActors cannot overrun them even
        // when every slot is in use.
        actorIds = new short[entities.length];
        visibleIds = new short[entities.length];
        // a pan left running from the last level ends here
        Scroller.moveTo(player, (short) (Camera.VIEW_W >> 1), (short) (Camera.VIEW_H >> 1), (short) Scroller.moveSpeed);
        Scroller.stepMove();
        Scroller.setTarget(player, false);
        Scroller.follow(null, true);
        // Built once here so the first paint already has the list of entities in sight.
        findActors();
    }

    /**
     * Types 1 and 3 build the same class and differ by typeFlags (3 carries the boss bit); any
     * unknown type becomes a Guard.
     */
    private static Entity newEntity(int type) {
        switch (type) {
            case 0:
                return player = new Hero2((byte) 0);
            case 1:
            case 3:
                return new Hero();
            case 2:
                return new HeroVariant();
            case 4:
                return new Stage();
            case 5:
                return new Scroller();
            default:
                return new Guard();
        }
    }

    public static final Entity getEntity(int id) {
        if (id < 0 || id >= entities.length) {
            return null;
        }
        return entities[id];
    }

    // a copy of the given entity, new in the level
    public static final Entity getSpawn(Entity model) {
        if (model == null) {
            return null;
        }
        // a new id while there is room, else the place of one that has left the level
        int id = entityCount < entities.length ? entityCount++ : -1;
        // The id < 0 test stops the search at the first empty slot.
        for (int i = 0; id < 0 && i < entityCount; i++) {
            if (entities[i] == null) {
                id = i;
            }
        }
        // Null when the table is full and no slot has been freed.
        return id < 0 ? null : spawnAt(model, id);
    }

    private static Entity spawnAt(Entity model, int id) {
        Entity e = newEntity(model.state[0]);
        // Copied, so the spawn never shares a record with its model.
        e.state = new short[model.state.length];
        System.arraycopy(model.state, 0, e.state, 0, e.state.length);
        e.state[1] = (short) id;
        // Flags are replaced, not merged, so any other flag the model had is dropped.
        e.state[2] = (short) (Entity.FLAG_ACTIVE | Entity.FLAG_VISIBLE | Entity.FLAG_TARGETABLE);
        e.loadParams();
        // Always starts in logic state 0, whatever state the model was in.
        e.setState((short) 0);
        entities[id] = e;
        return e;
    }

    // the characters in play and the entities in sight
    private static void findActors() {
        actorCount = 0;
        visibleCount = 0;
        short[] view = Scroller.viewMax;
        for (int i = 0; i < entityCount; i++) {
            Entity e = entities[i];
            if (e == null || !e.hasAnyFlag(Entity.FLAG_ACTIVE)) {
                continue;
            }
            if (e instanceof Character) {
                // Active characters are listed whether or not they are in sight.
                actorIds[actorCount++] = (short) i;
            }
            if (GameUtil.contains(e.getX(), e.getY(), view)) {
                visibleIds[visibleCount++] = (short) i;
            }
        }
    }

    private static void updateLevel() {
        Scroller.clampView(Scroller.getPosX() + (Camera.VIEW_W >> 1), Scroller.getPosY() + (Camera.VIEW_H >> 1));
        findActors();
        // Stops as soon as gameMode leaves 4, so after a mode change inside an update no further
        // entity runs this frame.
        for (int i = 0; i < entityCount && gameMode == 4; i++) {
            Entity e = entities[i];
            if (e == null || !e.hasAnyFlag(Entity.FLAG_ACTIVE) || ScreenEffects.isHeld(e)) {
                continue;
            }
            // Characters tick every frame and decide passivity in tickUpdate; other entities run
            // only with FLAG_LOGIC.
            if (e instanceof Character) {
                ((Character) e).tickUpdate();
            } else if (e.hasAnyFlag(Entity.FLAG_LOGIC)) {
                e.update();
            }
        }
        // Cleared after the update loop so no update this frame finds a slot vanish; entityCount
        // is not lowered, and getSpawn can reuse the slot.
        for (int i = 0; i < entityCount; i++) {
            // what a wave made leaves the level once it is gone
            if (entities[i] != null && entities[i].hasAnyFlag(Entity.FLAG_GONE) && entities[i].hasAnyFlag(Entity.FLAG_SPAWNED)) {
                entities[i] = null;
            }
        }
        Projectile.updateAll();
        Scroller.clampToTarget(false);
        Timer.tick();
    }

    protected void paint(Graphics g) {
        // A menu screen replaces the whole frame.
        if (GameMenu.isRunning()) {
            GameMenu.drawScreen(g);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, Camera.VIEW_W, Camera.VIEW_H);
        if (gameMode == 2) {
            drawMainMenu(g);
        } else if (gameMode == 4) {
            drawLevel(g);
        }
    }

    private static void drawMainMenu(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int lh = g.getFont().getHeight() + 6;
        // With a 14 px font, lh is 20 and six items take 120 px, so they start at 160 - 60 = 100.
        int y = (Camera.VIEW_H >> 1) - menuItems.length * lh / 2;
        for (int i = 0; i < menuItems.length; i++) {
            g.setColor(i == menuIndex ? 0xff0000 : 0xffffff);
            g.drawString(menuItems[i], Camera.getCenterX(), y + i * lh, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void drawLevel(Graphics g) {
        // Each axis takes its own shake value.
        int camX = Scroller.getPosX() + ScreenEffects.shake();
        int camY = Scroller.getPosY() + ScreenEffects.shake();
        TileMap.draw(g, camX, camY);
        ScreenEffects.graphics = g;
        // map things first, then the characters from the back row to the front
        short[] order = new short[visibleCount];
        int n = 0;
        for (int i = 0; i < visibleCount; i++) {
            Entity e = entities[visibleIds[i]];
            if (e == null || !e.hasAnyFlag(Entity.FLAG_VISIBLE)) {
                continue;
            }
            if (!(e instanceof Character)) {
                // Drawn at once, under every character.
                e.draw(g, e.state[8] - camX, e.state[9] - camY);
                continue;
            }
            int j = n++;
            while (j > 0 && entities[order[j - 1]].state[9] > e.state[9]) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = visibleIds[i];
        }
        for (int i = 0; i < n; i++) {
            Entity e = entities[order[i]];
            e.draw(g, e.state[8] - camX, e.state[9] - camY);
        }
        Particle.drawAll(g);
        Projectile.drawAll(g);
        // Screen effects and the HUD come last, over the world.
        ScreenEffects.drawScreen(g);
        drawHud(g);
    }

    private static void drawHud(Graphics g) {
        if (player == null) {
            return;
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xffffff);
        g.drawString(levelText, 4, 2, Graphics.TOP | Graphics.LEFT);
        // HP (attributes 5 of 6) in red, MP (7 of 8) in blue.
        drawBar(g, 4, 20, player.attributes[5], player.attributes[6], 0xff0000);
        drawBar(g, 4, 26, player.attributes[7], player.attributes[8], 0x0000ff);
        if (Hero2.comboCount > 1) {
            g.setColor(0xffff00);
            g.drawString(Hero2.comboCount + " Hits", Camera.VIEW_W - 4, 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private static void drawBar(Graphics g, int x, int y, int value, int top, int color) {
        g.setColor(0x404040);
        g.fillRect(x, y, 80, 4);
        g.setColor(color);
        // The fill is 80 * value / top: 30 of 120 gives 20 px; a negative value draws nothing and
        // a zero top skips the division.
        g.fillRect(x, y, top > 0 ? 80 * Math.max(0, value) / top : 0, 4);
    }

    protected void keyPressed(int keyCode) {
        if (GameMenu.isRunning()) {
            GameMenu.setKey(keyCode);
            return;
        }
        int action = 0;
        try {
            // getGameAction throws for a code that is not a valid key; the action then stays 0.
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (gameMode == 2) {
            // The arrow and fire actions and the 2, 8 and 5 number keys both work.
            menuKey = action == UP || keyCode == KEY_NUM2 ? 1 : action == DOWN || keyCode == KEY_NUM8 ? 2
                    : action == FIRE || keyCode == KEY_NUM5 ? 3 : 0;
        } else if (gameMode == 4) {
            // Raw code -6 opens screen 13 and is not passed on to Timer.
            if (keyCode == -6) {
                GameMenu.setScreen(13);
                return;
            }
            Timer.keyPressed(Timer.keyMask(keyCode, action));
        }
    }

    protected void keyReleased(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        // Releases reach Timer in every mode, even under a menu, so a key held when a menu opened
        // is still released.
        Timer.keyReleased(Timer.keyMask(keyCode, action));
    }

    protected void hideNotify() {
        // Outside the intro, hiding the canvas opens screen 15, and tick returns early while it
        // runs.
        if (gameMode != 0) {
            GameMenu.setScreen(15);
        }
    }
}
