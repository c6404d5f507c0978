/**
 * Holds a flags array and tests a mask against flags[2], matching any bit or all bits; the
 * constructor calls the subclass's init(), which Java runs before that subclass's field
 * initializers.
 */
public abstract class FlagHolder {

   public int[] flags = null;
   public Character firstChild;
   public Character secondChild;

   public final boolean hasFlag(int mask) {
      return(this.flags[2] & mask) != 0;
   }

   public final boolean hasAllFlags(int mask) {
      return(this.flags[2] & mask) == mask;
   }

   public int getType() {
      return 0;
   }

   public FlagHolder() {
      this.init();
   }

   public abstract void init();
}
