/*
 * Short-lived sprites kept in the shared static particles list: spawn scatters them around a
 * point, drawAll draws and ages each one every frame through update, and updateAll steers those in
 * the drifting state toward a point near their owner. A particle rises for seven frames, then
 * jitters while updateAll pulls it along a curved path. Within 15 pixels of the target it plays a
 * three-frame outline and is removed. On any removal, after arriving or after timing out, drawAll
 * adds its type's typeParams amount to one of the owner's attributes.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Particle {

   private Entity owner;
   public int timer;
   public int fadeStart;
   public int fadeEnd;
   public int type;
   public int state;
   public int frame;
   public int tick;
   public int x;
   public int y;
   public int targetX;
   public int targetY;
   public int offsetY;
   public boolean visible;
   public boolean towardTarget;

   private int abs(int val) {
      return val < 0 ? -val : val;
   }

   /**
    * The target x is the owner's state[8] minus 13; towardTarget records whether it lies left of
    * the spawn x, and aimAtTarget uses it to pick the side the path curves to. Each call replaces
    * the shared random generator.
    */
   public Particle(Entity owner, int pType, int count, int spawnX, int spawnY) {
      this.owner = owner;
      this.timer = 0;
      this.fadeEnd = 400;
      this.fadeStart = 300;
      this.type = pType;
      this.x = spawnX;
      this.y = spawnY;
      this.state = 0;
      this.frame = 0;
      this.tick = 0;
      this.offsetY = 0;
      this.visible = true;
      random = new Random();
      this.targetX = owner.state[8] - 13;
      if(this.targetX < this.x) {
         this.towardTarget = true;
         return;
      }

      this.towardTarget = false;
   }

   public final boolean update(Graphics g) {
      ++this.timer;
      // Past tick 300 the particle blinks: on ticks 301 to 399 whose last digit is 6 to 9, nothing
      // is drawn or moved. Tick 400 still draws, and from 401 false is returned so drawAll removes
      // it.
      if(this.timer > this.fadeStart && this.timer < this.fadeEnd && this.timer % 10 > 5) {
         return true;
      } else if(this.timer > this.fadeEnd) {
         return false;
      } else {
         this.targetX = this.owner.state[8] - 13;
         this.targetY = this.owner.state[9] - 30;
         int camX = Scroller.getPosX();
         int camY = Scroller.getPosY();
         if(this.state != 2) {
            switch(this.type) {
            case 0:
               g.drawImage(SpriteImages.redImage, this.x - camX, this.state == 1 && this.visible?this.y - camY - this.offsetY:this.y - camY, 0);
               break;
            case 1:
               g.drawImage(SpriteImages.blueImage, this.x - camX, this.state == 1 && this.visible?this.y - camY - this.offsetY:this.y - camY, 0);
            }
         }

         this.visible = true;
         if(this.state == 0) {
            // Rises by 5, 6, ... 11 pixels over seven frames, 56 in all, then switches to the
            // drifting state.
            this.y -= 5 + this.frame;
            ++this.frame;
            if(this.frame == 7) {
               this.state = 1;
               this.frame = 0;
            }
         } else if(this.state == 1) {
            // Every other tick, each axis moves by randX % 3 - 1, which gives -1, 0 or +1 for a
            // non-negative random value.
            if(this.tick % 2 == 0) {
               int randX;
               if((randX = random.nextInt()) < 0) {
                  randX = -randX;
               }

               randX = randX % 3 - 1;
               this.x += randX;
               if((randX = random.nextInt()) < 0) {
                  randX = -randX;
               }

               randX = randX % 3 - 1;
               this.y += randX;
            }

            ++this.tick;
         } else if(this.state == 2) {
            switch(this.type) {
            case 0:
               g.drawRegion(SpriteImages.redOutlineImage, 36 * this.frame, 0, 36, 36, 0, this.x - camX - 10, this.y - camY - 10, 0);
               break;
            case 1:
               g.drawRegion(SpriteImages.blueOutlineImage, 36 * this.frame, 0, 36, 36, 0, this.x - camX - 10, this.y - camY - 10, 0);
            }

            ++this.frame;
            // Frames 0, 1 and 2 of the 36-pixel-wide strip are drawn, and the call that draws
            // frame 2 returns false.
            if(this.frame == 3) {
               return false;
            }
         }

         return true;
      }
   }

   private boolean aimAtTarget() {
      int distX = this.targetX - this.x;
      int distY = this.targetY - this.y;
      int dist = GameUtil.sqrt(distX * distX + distY * distY);
      // The +1 keeps the divisor nonzero when the root is zero.
      dist = dist + 1;
      // The step is 12 * offset / dist plus a perpendicular of the same size, so the particle
      // spirals in. cross works out to -(velX² + velY²), so the perpendicular is flipped exactly
      // when towardTarget is false and the step is nonzero. For velX 12, velY 0 the step is (12,
      // -12) when flipped and (12, 12) otherwise.
      int velX = 12 * (this.targetX - this.x) / dist;
      int velY = 12 * (this.targetY - this.y) / dist;
      int perpX = -velY;
      int perpY = velX;
      int cross = perpX * velY - velX * perpY;

      if((cross > 0 && this.towardTarget) || (cross < 0 && !this.towardTarget)) {
         perpX = -perpX;
         perpY = -perpY;
      }

      velX += perpX;
      velY += perpY;
      this.x += velX;
      this.y += velY;
      if(this.abs(this.x - this.targetX) <= 15 && this.abs(this.y - this.targetY) <= 15) {
         this.state = 2;
         this.frame = 0;
      }

      return true;
   }

   public static final void spawn(Entity target, Entity spawnPoint, int count, byte pType, int extra) {
      for(int i = 0; i < count; ++i) {
         // Each particle is owned by target and placed at spawnPoint's position, offset by
         // GameUtil.randomInt(-20, 20) on each axis.
         Particle p = new Particle(target, pType, extra, spawnPoint.getX() + GameUtil.randomInt(-20, 20), spawnPoint.getY() + GameUtil.randomInt(-20, 20));
         particles.addElement(p);
      }
   }

   public static final void updateAll() {
      for(int i = 0; i < particles.size(); ++i) {
         Particle p;
         if((p = (Particle)particles.elementAt(i)).state == 1) {
            p.offsetY = 0;
            p.visible = false;
            p.aimAtTarget();
            particles.setElementAt(p, i);
         }
      }

   }

   public static final void drawAll(Graphics g) {
      if(particles.size() > 0) {
         for(int i = 0; i < particles.size(); ++i) {
            Particle p = (Particle)particles.elementAt(i);
            if(!p.update(g)) {
               // Stepping i back after a removal keeps the next particle from being skipped. For
               // type 1, attributes[7] gains 5 but stops at attributes[8], so 18 with a cap of 20
               // becomes 20; type 0 adds 1 to attributes[90] with no cap.
               particles.removeElementAt(i);
               --i;
               if(typeParams[p.type][2] >= 0) {
                  int newVal;
                  if((newVal = p.owner.attributes[typeParams[p.type][0]] + typeParams[p.type][1]) > p.owner.attributes[typeParams[p.type][2]]) {
                     newVal = p.owner.attributes[typeParams[p.type][2]];
                  }

                  p.owner.attributes[typeParams[p.type][0]] = newVal;
               } else {
                  p.owner.attributes[typeParams[p.type][0]] += typeParams[p.type][1];
               }
            }
         }
      }

   }

   public static final void clearAll() {
      particles.removeAllElements();
   }

   public static Vector particles = new Vector();

   public static Random random;

   // per type: attribute index, amount added, index of the capping attribute (-1 = no cap)
   public static final short[][] typeParams = new short[][]{{90, 1, -1}, {7, 5, 8}};
}
