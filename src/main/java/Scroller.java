/*
 * Moves a static camera view, stored in posX, posY, width and height with a matching boxCoords
 * rectangle, so that it follows a target entity inside a limits rectangle. Scroller instances act
 * as regions: while the target overlaps one, update makes it the dragger, and follow builds the
 * limits from its rectangle, edge flags and margins; with no dragger the limits are bounds.
 * clampToTarget steps the view toward a point chosen by the target's facing, unless a pan started
 * by moveTo is running, which stepMove drives instead. setBounds must run first, because it
 * allocates boxCoords and bounds.
 */
import java.io.DataInputStream;

public final class Scroller extends Entity {

   private static short posX;
   private static short posY;
   private static short width;
   private static short height;
   private static short[] bounds;
   /**
    * Rectangle {left, top, right, bottom} that clampToTarget keeps the view inside; it is replaced
    * by follow or setLimits.
    */
   private static short[] limits;
   private static Entity target;
   private static Scroller dragger;
   /**
    * Pixels per axis that clampToTarget moves per call; stepMove overwrites it with the pan's step
    * size when a pan ends.
    */
   public static int moveSpeed = 10;
   public static boolean paused = false;
   private static boolean moving;
   private static short destX = -1;
   private static short destY = -1;
   private static short lastX = -1;
   private static short lastY = -1;
   private static short moveRange = 0;
   private static Entity dragged;
   private boolean active = true;
   public static short maxScrollX = 0;
   public static short maxScrollY = 0;
   public static short currentMap;

   /**
    * attributes[5] is the counter index set to 1 on entry, [6] the counter that stops this region
    * once positive, and [7] and [8] the x and y margins that follow adds. edgeFlags 0 to 3 select
    * right, left, top and bottom as follow reads them.
    */
   public final void loadParams() {
      this.attributes = new int[9];
      this.attributes[5] = this.state[20];
      this.attributes[6] = this.state[21];
      this.attributes[7] = this.state[22];
      this.attributes[8] = this.state[23];
      super.loadParams();
      this.edgeFlags = new byte[4];
      this.edgeFlags[1] = (byte)this.state[18];
      this.edgeFlags[0] = (byte)this.state[19];
      this.edgeFlags[2] = (byte)this.state[16];
      this.edgeFlags[3] = (byte)this.state[17];
      // 120 and 160 are the same offsets that moveTo subtracts from a destination and that
      // clampView uses as its lower bounds.
      maxScrollX = (short)(Camera.getMapWidth() - 120);
      maxScrollY = (short)(Camera.getMapHeight() - 160);
   }

   /**
    * Returns false only on the call that stops the region. A region the target overlaps that isn't
    * yet the dragger takes over and sets its entry counter. The dragger hands control back to
    * bounds once the target leaves, and a missing target always does.
    */
   public final boolean update() {
      if(this.active) {
         // locked, stop following
         if(this.attributes[6] >= 0 && Progress.counters[this.attributes[6]] > 0) {
            this.stop();
            return this.active;
         } else {
            if(target != null && this.active) {
               if(dragger == this || !this.overlaps(target)) {
                  if(dragger == this && !this.overlaps(target)) {
                     follow(null, false);
                  }
               } else {
                  follow(this, false);
                  setTarget(target, false);
                  if(this.attributes[5] > -1) {
                     Progress.counters[this.attributes[5]] = 1;
                  }
               }
            } else {
               follow(null, false);
            }
         }
      }

      return true;
   }

   public final void stop() {
      this.active = false;
      follow(null, false);
   }

   public static final void setBounds(short x, short y, short w, short h) {
      posX = x;
      posY = y;
      width = w;
      height = h;
      boxCoords = new short[4];
      boxCoords[0] = posX;
      boxCoords[1] = posY;
      boxCoords[2] = (short)(posX + width);
      boxCoords[3] = (short)(posY + height);
      bounds = new short[4];
      dragger = null;
   }

   public static final void setRect(int x, int y, int w, int h) {
      bounds[0] = (short)x;
      bounds[1] = (short)y;
      bounds[2] = (short)(x + w);
      bounds[3] = (short)(y + h);
   }

   public static final void follow(Scroller newDragger, boolean immediate) {
      dragger = newDragger;
      short[] src = null;
      byte[] activeEdges = null;
      if(dragger == null) {
         src = bounds;
         activeEdges = new byte[]{1, 1, 1, 1};
      } else {
         src = dragger.getRect();
         activeEdges = dragger.edgeFlags;
      }

      // A flag of 1 takes that edge from the region, and 0 takes it from bounds. With region {100,
      // 50, 300, 200}, flags {0, 1, 1, 1}, bounds {0, 0, 1000, 800} and margins 10 and 20, the
      // limits become {90, 30, 1010, 220}; margins widen even the edges taken from bounds.
      short left   = activeEdges[1] == 1 ? src[0] : bounds[0];
      short top    = activeEdges[2] == 1 ? src[1] : bounds[1];
      short right  = activeEdges[0] == 1 ? src[2] : bounds[2];
      short bottom = activeEdges[3] == 1 ? src[3] : bounds[3];
      // widen the edges by the dragger's margins
      if(dragger != null) {
         left   -= dragger.attributes[7];
         top    -= dragger.attributes[8];
         right  += dragger.attributes[7];
         bottom += dragger.attributes[8];
      }
      setLimits(new short[]{left, top, right, bottom}, immediate);
   }

   public static final void moveTo(Entity who, short targetX, short targetY, short speed) {
      moving = true;
      dragged = who;
      // The destination is stored as a view corner, 120 and 160 before the given point; lastX of
      // -1 resets stall detection for the new pan.
      destX = (short)(targetX - 120);
      destY = (short)(targetY - 160);
      lastX = -1;
      lastY = -1;
      moveRange = speed;
   }

   public static final boolean stepMove() {
      if(!moving) {
         return true;
      } else {
         boolean done = false;
         int nextX = posX;
         int nextY = posY;
         // If the view did not move since the last step, for example because setPosition held it
         // at 0, the pan ends where it is.
         if(nextX == lastX && nextY == lastY) {
            done = true;
         } else {
            if(GameUtil.distance(destX - nextX, destY - nextY) < moveRange) {
               done = true;
               nextX = destX;
               nextY = destY;
            } else {
               lastX = (short)nextX;
               lastY = (short)nextY;
               // The y difference is negated before angleOf and the sine is negated again,
               // converting between a y-up angle and the view's y coordinates.
               int angle = GameUtil.angleOf(destX - nextX, -(destY - nextY));
               int dx    = GameUtil.cosScale(moveRange, angle);
               int dy    = -GameUtil.sinScale(moveRange, angle);
               nextX += dx;
               nextY += dy;
            }
         }

         setPosition((short)nextX, (short)nextY);
         if(done) {
            dragged.isDone = false;
            destX = -1;
            destY = -1;
            moveSpeed = moveRange;
            moveRange = 0;
            dragged = null;
            moving = false;
         }

         return done;
      }
   }

   public static final boolean clampToTarget(boolean immediate) {
      // When paused, nothing moves and false is returned. With no target, or during a pan,
      // stepMove decides the result, which is true when no pan is running.
      if(paused) {
         return false;
      } else if(target != null && !moving) {
         boolean arrived = false;
         int curX;
         int wantX = curX = posX;
         int curY;
         int wantY = curY = posY;
         short tx = 0;
         short ty = 0;
         if(target != null) {
            tx = target.state[8];
            ty = target.state[9];
         }

         if(target != null) {
            short facing;
            // Places the target a third or two thirds across the view, or centred, depending on
            // facing. With width 240, facing 0 gives tx - 80 and facing 1 gives tx - 160; other
            // facings keep the current position before clamping.
            switch(facing = target.state[15]) {
            case 0:
               wantX = tx - width / 3 * 1 / 1;
               wantY = ty - (height >> 1);
               break;
            case 1:
               wantX = tx - width / 3 * 2 / 1;
               wantY = ty - (height >> 1);
               break;
            case 2:
            case 3:
               wantY = ty - height / 2 * 1 / 1;
               wantX = tx - (width >> 1);
               break;
            case 4:
            case 5:
               wantY = ty - height / 2 * 1 / 1;
               wantX = tx - width / 3 * (facing == 5?2:1) / 1;
               break;
            case 6:
               wantX = tx - width / 2 * 1 / 1;
               wantY = ty - height / 3 * 1 / 1;
               break;
            case 7:
               wantY = ty - height / 2 * 1 / 1;
               wantX = tx - width / 3 * 2 / 1;
            }
         }

         // clamp the wanted position into the limits
         short limMinX = limits[0];
         short limMinY = limits[1];
         int limW = limits[2] - limits[0];
         int limH = limits[3] - limits[1];
         // Limits no wider than the view centre it on them; otherwise the view is pushed inside.
         // Limits 0 to 200 with width 240 give -20, which setPosition raises to 0.
         if(limW <= width) {
            wantX = limMinX + (limW >> 1) - (width >> 1);
         } else if(wantX < limMinX) {
            wantX = limMinX;
         } else if(wantX + width > limMinX + limW) {
            wantX = limMinX + limW - width;
         }

         if(limH <= height) {
            wantY = limMinY + (limH >> 1) - (height >> 1);
         } else if(wantY < limMinY) {
            wantY = limMinY;
         } else if(wantY + height > limMinY + limH) {
            wantY = limMinY + limH - height;
         }

         if(!immediate) {
            // Each axis moves at most moveSpeed per call and never overshoots: 100 moving toward
            // 93 at speed 10 lands on 93.
            if(curX > wantX) {
               curX -= moveSpeed;
               if(curX < wantX) {
                  curX = wantX;
               }
            } else if(curX < wantX) {
               curX += moveSpeed;
               if(curX > wantX) {
                  curX = wantX;
               }
            }

            if(curY > wantY) {
               curY -= moveSpeed;
               if(curY < wantY) {
                  curY = wantY;
               }
            } else if(curY < wantY) {
               curY += moveSpeed;
               if(curY > wantY) {
                  curY = wantY;
               }
            }
         } else {
            curX = wantX;
            curY = wantY;
         }

         setPosition((short)curX, (short)curY);
         if(curX == wantX && curY == wantY) {
            arrived = true;
         }

         return arrived;
      } else {
         return stepMove();
      }
   }

   public static final void setPosition(short x, short y) {
      posX = x;
      posY = y;
      // Only negative positions are clamped, to 0; there is no upper limit here.
      if(posX < 0) {
         posX = 0;
      }

      if(posY < 0) {
         posY = 0;
      }

      boxCoords[0] = posX;
      boxCoords[1] = posY;
      boxCoords[2] = (short)(posX + width);
      boxCoords[3] = (short)(posY + height);
   }

   public static final int getPosX() {
      return posX;
   }

   public static final int getPosY() {
      return posY;
   }

   public static final short[] getBoxCoords() {
      return boxCoords;
   }

   public static final void clampView(int scrollX, int scrollY) {
      // The scroll point is held within 120..maxScrollX and 160..maxScrollY, and a map no larger
      // than 120 or 160 fixes it at half the map size. viewMin then spans from 120 and 160 before
      // the point to 360 and 480 after it; for example, scrollX 50 becomes 120 and gives 0 to 480.
      // viewMax is boxCoords widened by twice the padding on every side.
      if(scrollY < 160) {
         scrollY = 160;
      } else if(scrollY > maxScrollY) {
         scrollY = maxScrollY;
      }

      if(scrollX < 120) {
         scrollX = 120;
      } else if(scrollX > maxScrollX) {
         scrollX = maxScrollX;
      }

      if(Camera.getMapWidth() <= 120) {
         scrollX = Camera.getMapWidth() >> 1;
      }

      if(Camera.getMapHeight() <= 160) {
         scrollY = Camera.getMapHeight() >> 1;
      }

      short[] box = getBoxCoords();
      viewMin[0] = (short)(scrollX - 120);
      viewMin[1] = (short)(scrollY - 160);
      viewMin[2] = (short)(scrollX + 360);
      viewMin[3] = (short)(scrollY + 480);
      viewMax[0] = (short)(box[0] - (Camera.getPaddingX() << 1));
      viewMax[1] = (short)(box[1] - (Camera.getPaddingY() << 1));
      viewMax[2] = (short)(box[2] + (Camera.getPaddingX() << 1));
      viewMax[3] = (short)(box[3] + (Camera.getPaddingY() << 1));
   }

   /**
    * With immediate, the view snaps at once through clampToTarget(true) and true is returned;
    * otherwise the new target is left for later clampToTarget calls.
    */
   public static final boolean setTarget(Entity newTarget, boolean immediate) {
      if(newTarget != target) {
         target = newTarget;
      }

      if(immediate) {
         clampToTarget(true);
         return true;
      } else {
         return false;
      }
   }

   public static final boolean setLimits(short[] newLimits, boolean immediate) {
      limits = newLimits;
      if(immediate) {
         clampToTarget(true);
         return true;
      } else {
         return false;
      }
   }

   public static Entity current;
   public static short startX;
   public static short startY;
   public byte[] edgeFlags;
   public static short[] viewMin = new short[4];
   public static short[] viewMax = new short[4];
   public static short[] boxCoords;

   public static final void readPlayerData(DataInputStream dis) throws Exception {
      // The leading boolean must be read to reach the two start coordinates.
      dis.readBoolean();   // unused flag
      startX = dis.readShort();
      startY = dis.readShort();
   }

   public static final void clearCurrent() {
      current = null;
   }
}
