/**
 * Holds up to two stat adjustments, each a one-based slot and a delta, and adds them to the global
 * player's attributes. The constructor sets both slots to the minimum short, and slots of zero or
 * less are skipped, so a fresh instance changes nothing.
 */
public final class StatBonus {
    public static final short[] statIndexMap;

    public byte bonusType;
    public short firstSlot = -1;
    public short firstDelta = -1;
    public short secondSlot = -1;
    public short secondDelta = -1;
    public String bonusName;

    static {
        // Slot labels; statIndexMap maps each slot to its index in the hero's stats
        String[] labels = {"\u7b49\u7ea7", "\u901f\u5ea6", "PassID", "\u751f\u547d", "\u751f\u547d\u4e0a\u9650",
                "\u7cbe\u529b", "\u7cbe\u529b\u4e0a\u9650", "\u653b\u51fb\u529b", "\u9632\u5fa1\u529b",
                "\u7ecf\u9a8c", "\u91d1\u94b1", "\u8868\u60c5"};
        statIndexMap = new short[]{9, 15, 1, 5, 6, 7, 8, 19, 20, 10, 11, 3};
    }

    public StatBonus() {
        this.bonusType = (byte)-1;
        this.firstSlot = (short)-32768;
        this.secondSlot = (short)-32768;
    }

    public final void applyStatDeltas() {
        if (this.firstSlot > 0) {
            // Valid slots run 1 to 12; slot 1 reads entry 0, so firstDelta is added to
            // attributes[9].
            GameMain.player.attributes[statIndexMap[this.firstSlot - 1]] += this.firstDelta;
        }
        if (this.secondSlot > 0) {
            GameMain.player.attributes[statIndexMap[this.secondSlot - 1]] += this.secondDelta;
        }
    }
}
