/*
 * Reads up to ten records from a data stream into the static slots array, each record holding a
 * byte id, a name and up to fifteen item bytes. Per record it reads the id, the name, one
 * discarded UTF string and a short item count followed by that many bytes. A record count above
 * ten or an item count above fifteen throws an exception with the offending count appended.
 */
import java.io.DataInputStream;

public final class GameSlot {
    public byte passId;

    public String name;

    /**
     * Entries past itemCount hold -1, set by the constructor.
     */
    public byte[] items = new byte[15];

    public short itemCount;


    public GameSlot() {
        this.itemCount = 0;
        for (short i = 0; i < 15; i++) this.items[i] = -1;
    }

    public static GameSlot[] slots;

    /**
     * Position in slots where readSlots stores the next record, advanced once per record.
     */
    public static short nextIndex;

    public static final void readSlots(DataInputStream ds) throws Exception {
        slots = new GameSlot[10];
        short count;
        if ((count = ds.readShort()) > 10) {
            throw new Exception(new StringBuffer()
                    .append(">>WARNING:  S\u00f4\u0301 ti\u00ea\u0300n v\u01b0\u01a1\u0323t qua\u0301 m\u01b0\u0301c cho phe\u0301p cu\u0309a game go\u0300y, r\u00e2\u0301t ti\u00ea\u0301c, l\u00f4\u0303i10, th\u00f4g ca\u0309m ")
                    .append(count).toString());
        }
        for (int i = 0; i < count; i++) {
            GameSlot gameSlot = new GameSlot();
            slots[nextIndex++] = gameSlot;
            gameSlot.passId = ds.readByte();
            gameSlot.name = ds.readUTF();
            // The third field of each record is read only to move the stream past it.
            ds.readUTF();
            short length;
            if ((length = ds.readShort()) > 15) {
                throw new Exception(new StringBuffer()
                        .append(">>WARNING:  S\u00f4\u0301 l\u01b0\u01a1\u0323ng l\u01b0u tr\u01b0\u0303 v\u01b0\u01a1\u0323t qua\u0301 kha\u0309 n\u0103ng cho phe\u0301p, l\u00f4\u0303i15, th\u00f4ng ka\u0309m")
                        .append(length).append("; Pass id=").append(gameSlot.passId).append(", T\u00ean name=")
                        .append(gameSlot.name).toString());
            }
            // Bytes fill items from itemCount upward, leaving the remaining entries at -1.
            for (int j = 0; j < length; j++) gameSlot.items[gameSlot.itemCount++] = ds.readByte();
        }
    }
}
