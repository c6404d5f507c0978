/*
 * Reads one resource stream, opened through GameUtil.openStream, as five sections in a row: three
 * tables of fixed-size short records, a table of byte rows, and a last table of three-short
 * records. Each section starts with a short count of groups, and each group starts with its own
 * count before its entries. Because of this, the readers must run in exactly the order load calls
 * them. Only the byte rows and the last table are kept, in tileRows and tileLayers; a read failure
 * is printed and ends loading, and the stream is closed either way.
 */
import java.io.DataInputStream;

public final class DataLoader {

   /**
    * Assigned by load only once the byte-row section has been read in full; otherwise it keeps its
    * earlier value.
    */
   public static short[][] tileRows;
   public static short[][][] tileLayers;

   public static final void load() {
      DataInputStream dis = null;

      try {
         // The first three sections are read only to move the stream past them; dropping or
         // reordering one of these calls would make every later count be read from the wrong
         // bytes.
         dis = new DataInputStream(GameUtil.openStream("f"));
         
         // read triple data
         readTriples(dis);
         
         // read sprite rect data
         readSpriteRects(dis);
         
         // read box data
         readBoxes(dis);
         
         // read tile rows
         tileRows = readRows(dis);
         
         // read tile layers
         tileLayers = readTripleLayers(dis);
      } catch (Exception e) {
         // A negative count throws NegativeArraySizeException and data that ends early throws
         // EOFException; both land here, and any field not yet assigned keeps its previous value.
         e.printStackTrace();
      } finally {
         GameUtil.close(dis);
      }
   }

   /**
    * Builds a jagged array: outerCount groups, each holding its own count of three-short records;
    * a count of zero gives an empty group.
    */
   private static short[][][] readTriples(DataInputStream dis) throws Exception {
      short outerCount = dis.readShort();
      short[][][] triples = new short[outerCount][][];

      for(int i = 0; i < outerCount; ++i) {
         short innerCount = dis.readShort();
         short[][] row = new short[innerCount][];

         for(int j = 0; j < innerCount; ++j) {
            short[] item = new short[3];
            item[0] = dis.readShort();
            item[1] = dis.readShort();
            item[2] = dis.readShort();
            row[j] = item;
         }

         triples[i] = row;
      }

      return triples;
   }

   // reads 14-element sprite rect entries
   private static short[][][] readSpriteRects(DataInputStream dis) throws Exception {
      short outerCount = dis.readShort();
      short[][][] spriteRects = new short[outerCount][][];

      for(int i = 0; i < outerCount; ++i) {
         short innerCount = dis.readShort();
         short[][] row = new short[innerCount][];

         for(int j = 0; j < innerCount; ++j) {
            short[] item = new short[14];
            item[0]  = dis.readShort();
            item[1]  = dis.readShort();
            item[2]  = dis.readShort();
            item[3]  = dis.readShort();
            item[4]  = dis.readShort();
            // Negative values are wrapped by adding 360, then 256 - v*256/360 in integer division
            // maps 0..359 onto 256 down to 1: for example -90 becomes 270, 270*256/360 is 192, and
            // 64 is stored, while 0 is stored as 256.
            if(item[4] < 0) item[4] += 360;
            item[4]  = (short)(256 - (item[4] * 256 / 360));
            item[5]  = dis.readShort();
            item[6]  = dis.readShort();
            item[7]  = dis.readShort();
            item[8]  = dis.readShort();
            item[9]  = dis.readShort();
            item[10] = dis.readShort();
            item[11] = dis.readShort();
            item[12] = dis.readShort();
            item[13] = dis.readShort();
            row[j] = item;
         }

         spriteRects[i] = row;
      }

      return spriteRects;
   }

   // reads 5-element box entries
   private static short[][][] readBoxes(DataInputStream dis) throws Exception {
      short outerCount = dis.readShort();
      short[][][] boxData = new short[outerCount][][];

      for(int i = 0; i < outerCount; ++i) {
         short innerCount = dis.readShort();
         short[][] row = new short[innerCount][];

         for(int j = 0; j < innerCount; ++j) {
            short[] item = new short[5];
            item[0] = dis.readShort();
            item[1] = dis.readShort();
            item[2] = dis.readShort();
            item[3] = dis.readShort();
            item[4] = dis.readShort();
            row[j] = item;
         }

         boxData[i] = row;
      }

      return boxData;
   }

   // reads rows of byte values; the stored length is doubled
   private static short[][] readRows(DataInputStream dis) throws Exception {
      short outerCount = dis.readShort();
      short[][] rows = new short[outerCount][];

      for(int i = 0; i < outerCount; ++i) {
         // The stored count is doubled before reading, so a count of 5 reads 10 bytes; readByte is
         // signed, so each entry holds -128 to 127.
         int length = dis.readShort() * 2;
         short[] row = new short[length];

         for(int j = 0; j < length; ++j) {
            // reads raw byte
            row[j] = (short)dis.readByte();
         }
         rows[i] = row;
      }

      return rows;
   }

   // reads 3-element entries (tileLayers)
   private static short[][][] readTripleLayers(DataInputStream dis) throws Exception {
      short outerCount = dis.readShort();
      short[][][] layers = new short[outerCount][][];

      for(int i = 0; i < outerCount; ++i) {
         short innerCount = dis.readShort();
         short[][] row = new short[innerCount][];

         for(int j = 0; j < innerCount; ++j) {
            short[] item = new short[3];
            item[0] = dis.readShort();
            item[1] = dis.readShort();
            item[2] = dis.readShort();
            row[j] = item;
         }

         layers[i] = row;
      }

      return layers;
   }
}
