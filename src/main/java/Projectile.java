/*
 * Flying shots live in one shared Vector. spawn adds a shot there, updateAll is called once a
 * frame to move each shot, and drawAll draws what is left. A shot's position and speed are kept in
 * quarter pixels and turned into pixels only for tile, hit and drawing checks. A shot ends when
 * its life runs out, when it reaches ground value 3, or when it hits someone, unless it is a
 * piercing shot.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// a shot of a ranged hero, flying straight until it hits or its time runs out
public final class Projectile {

    public static Vector projectiles = new Vector();

    public Character source;
    public int power;
    // the only one it may hit, or null for any enemy
    private Entity target;
    private Entity ignore;
    private int life;
    private int actor;
    private int anim;
    private int hitAnim;
    // position and speed in quarter pixels
    private int x;
    private int y;
    private int vx;
    private int vy;
    private boolean pierce;
    private short[] cursor = new short[2];

    // life in frames, speed in quarter pixels a frame, dirMask a key mask (Direction)
    public static final Projectile spawn(Entity target, int life, int actor, int anim, int hitAnim, int x, int y, int offX, int offY,
                                         short dirMask, int speed, int power, Character source, Entity ignore, boolean pierce) {
        Projectile p = new Projectile();
        p.target = target;
        p.life = life;
        p.actor = actor;
        p.anim = anim;
        p.hitAnim = hitAnim;
        // the shift turns pixels into quarter pixels; a start at pixel 10 is stored as 40.
        p.x = (x + offX) << 2;
        p.y = (y + offY) << 2;
        int dir = Direction.fromKeyMask(dirMask);
        // the direction value maps as 0 right, 1 left, 2 up, 3 down, 4 up-right, 5 up-left, 6
        // down-right, 7 down-left; a diagonal gets the full speed on both axes.
        p.vx = (dir == 0 || dir == 4 || dir == 6) ? speed : (dir == 1 || dir == 5 || dir == 7) ? -speed : 0;
        p.vy = (dir == 3 || dir == 6 || dir == 7) ? speed : (dir == 2 || dir == 4 || dir == 5) ? -speed : 0;
        p.power = power;
        p.source = source;
        p.ignore = ignore;
        p.pierce = pierce;
        projectiles.addElement(p);
        return p;
    }

    // false once the shot is over
    private boolean update() {
        // life counts down before the move, so a life of 3 gives three moves and a life of 0 ends
        // the shot at once.
        if (--life < 0) {
            return false;
        }
        x += vx;
        y += vy;
        int px = x >> 2;
        int py = y >> 2;
        // map edges also read as 3, so a shot that leaves the map ends there too.
        if (TileMap.getTileValue(px, py) == 3) {
            return false;
        }
        // only visible entities are tested, and the hit is a point test of the shot's pixel
        // position against the hit box.
        for (int i = 0; i < GameMain.visibleCount; i++) {
            Entity e = GameMain.entities[GameMain.visibleIds[i]];
            if (e instanceof Character && e != source && e != ignore && (target == null || e == target) && e.hasTypeFlag(1)
                    && e.hasAnyFlag(Entity.FLAG_ACTIVE) && !e.hasAnyFlag(Entity.FLAG_DYING | Entity.FLAG_DEAD)) {
                short[] box = e.getHitBox();
                if (GameUtil.inRect(px, py, box[0], box[1], box[2], box[3])) {
                    Character c = (Character) e;
                    if (c.tryCollide(this) && hitAnim >= 0) {
                        c.showHitEffect(hitAnim);
                    }
                    // the shot ends on touching a box even when tryCollide returns false.
                    if (!pierce) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static final void updateAll() {
        for (int i = 0; i < projectiles.size(); i++) {
            if (!((Projectile) projectiles.elementAt(i)).update()) {
                // stepping i back makes the next loop pass check the shot that slid into this
                // slot.
                projectiles.removeElementAt(i--);
            }
        }
    }

    public static final void drawAll(Graphics g) {
        for (int i = 0; i < projectiles.size(); i++) {
            Projectile p = (Projectile) projectiles.elementAt(i);
            Actor a = ResourceLoader.loadedActors[p.actor];
            if (a != null) {
                a.drawFrame(g, p.anim, p.cursor[0], (p.x >> 2) - Scroller.getPosX(), (p.y >> 2) - Scroller.getPosY(), false);
                // the animation cursor advances only as the shot is drawn.
                a.getFrameInfo((short) p.anim, p.cursor);
            }
        }
    }
}
