/*
 * Loads and frees actors and the sprite sheets they reference, tracking membership in long bitsets
 * where index i is bit i % 64 of word i >> 6. loadSet reads an actor offset table, the requested
 * actors, a sheet offset table, and then only the sheets those actors mark. unloadSet frees actors
 * and any sheets that no remaining actor marks. computeNeeded turns rows of dependencyTable into
 * the ascending list indices.
 */
import java.io.DataInputStream;

public abstract class ResourceLoader {

   public static short entryCount;
   public static int[] indices;
   public static short tableSize;
   public static short[][] dependencyTable;
   public static Actor[] loadedActors;
   public static SpriteSheet[] loadedItems;
   public static Actor[] actorCache = new Actor[20];
   public static SpriteSheet[] itemCache = new SpriteSheet[20];

   /**
    * Fills actors and items in place and returns actors. The matching walks idList in order, so it
    * relies on the sort leaving ids ascending. found stops at the last id so idList[found] stays
    * in range; for example, ids {2, 5} load slots 2 and 5.
    */
   public static final Actor[] loadSet(String file, int[] idList, Actor[] actors, SpriteSheet[] items) {
      DataInputStream dis = null;
      try {
         dis = GameUtil.openStream(file);
         long[] seenBits = new long[(items.length >> 6) + 1];
         short actorCount = dis.readShort();
         short itemCount  = dis.readShort();
         // Holds one offset more than there are actors, so each actor's byte length is the next
         // offset minus its own; skipping that many bytes keeps the stream on the next record.
         int[] actorOffsets = new int[actorCount + 1];
         int i;
         for(i = 0; i < actorOffsets.length; ++i) {
            actorOffsets[i] = dis.readInt();
         }

         GameUtil.sort(idList);
         int found = 0;
         for(i = 0; i < actors.length; ++i) {
            if(idList.length > 0 && i == idList[found]) {
               actors[i] = Actor.read(dis);
               if(++found >= idList.length - 1) found = idList.length - 1;
            } else if(i < actorCount) {
               // skip this one in the stream
               dis.skipBytes(actorOffsets[i + 1] - actorOffsets[i]);
            }
         }

         int[] itemOffsets = new int[itemCount + 1];
         for(i = 0; i < itemOffsets.length; ++i) {
            itemOffsets[i] = dis.readInt();
         }

         // collect item refs from all loaded actors
         for(i = 0; i < actors.length; ++i) {
            if(actors[i] != null) {
               actors[i].markSheets(seenBits);
            }
         }

         for(i = 0; i < items.length && i < itemOffsets.length - 1; ++i) {
            // A sheet is read only when a loaded actor marked it and its slot is empty, so sheets
            // already loaded are kept and shared; otherwise its bytes are skipped. Sheet 65, for
            // example, is bit 1 of seenBits[1].
            if((seenBits[i >> 6] & 1L << i % 64) != 0L && items[i] == null) {
               items[i] = SpriteSheet.read(dis);
            } else {
               dis.skipBytes(itemOffsets[i + 1] - itemOffsets[i]);
            }
         }
      } catch (Exception e) {
         // Any read failure surfaces as a RuntimeException carrying only the message; the stream
         // is still closed in finally.
         throw new RuntimeException(e.toString());
      } finally {
         GameUtil.close(dis);
      }

      return actors;
   }

   /**
    * Entries referenced by row needed, minus those referenced by row skip, go into indices in
    * ascending order. Entries of -1 are ignored, and skip of -1 means nothing is removed. The
    * count is taken first so the array is sized exactly; rows {3, 7, -1} and {7} give {3}.
    */
   public static final void computeNeeded(int needed, int skip) {
      // mark what we need
      long[] seen = new long[(entryCount >> 6) + 1];
      int i;
      for(i = 0; i < seen.length; ++i) {
         seen[i] = 0L;
      }

      // mark from needed set first
      int idx = needed;
      for(int j = dependencyTable[idx].length - 1; j >= 0; --j) {
         short ref;
         if((ref = dependencyTable[idx][j]) != -1) {
            seen[ref >> 6] |= 1L << ref % 64;
         }
      }

      // clear dependents of the skip index
      if(skip != -1) {
         for(idx = dependencyTable[skip].length - 1; idx >= 0; --idx) {
            short ref;
            if((ref = dependencyTable[skip][idx]) != -1 && (seen[ref >> 6] & 1L << ref % 64) != 0L) {
               seen[ref >> 6] &= ~(1L << ref % 64);
            }
         }
      }

      idx = 0;
      for(i = 0; i < entryCount; ++i) {
         if((seen[i >> 6] & 1L << i % 64) != 0L) {
            ++idx;
         }
      }

      indices = new int[idx];
      idx = 0;

      for(i = 0; i < entryCount; ++i) {
         if((seen[i >> 6] & 1L << i % 64) != 0L) {
            indices[idx++] = i;
         }
      }
   }

   /**
    * Unloaded actors are nulled before the in-use scan, so they don't count as still using a
    * sheet. If the removed actor marked sheets 1 and 2 and a remaining actor marks 2, only sheet 1
    * is disposed.
    */
   public static final void unloadSet(int[] idList, Actor[] actors, SpriteSheet[] items) {
      // collect what we're unloading
      long[] unloadSeen = new long[(items.length >> 6) + 1];
      int i;
      for(i = 0; i < idList.length; ++i) {
         if(actors[idList[i]] != null) {
            actors[idList[i]].markSheets(unloadSeen);
            actors[idList[i]].dispose();
            actors[idList[i]] = null;
         }
      }

      // collect what's still in use
      long[] inUseSeen = new long[(items.length >> 6) + 1];
      for(i = 0; i < actors.length; ++i) {
         if(actors[i] != null) {
            actors[i].markSheets(inUseSeen);
         }
      }

      // dispose items not used anywhere
      for(i = 0; i < items.length; ++i) {
         if((inUseSeen[i >> 6] & 1L << i % 64) != 0L) {
            unloadSeen[i >> 6] &= ~(1L << i % 64);
         }
      }

      for(i = 0; i < items.length; ++i) {
         if((unloadSeen[i >> 6] & 1L << i % 64) != 0L && items[i] != null) {
            items[i].dispose();
            items[i] = null;
         }
      }
   }
}
