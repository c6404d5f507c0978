/**
 * When state[6] is -1, onTick switches state[7] from 3 to 4 if entities[0].state[8] is smaller
 * than its own, and back if larger; loadParams allocates five attributes first.
 */
public final class Guard extends Entity {

   public final void loadParams() {
      this.attributes = new int[5];
      super.loadParams();
   }

   public final void onTick() {
      if(this.state[6] == -1) {
         if(this.state[7] == 3 && GameMain.entities[0].state[8] < this.state[8]) {
            this.state[7] = 4;
         }

         if(this.state[7] == 4 && GameMain.entities[0].state[8] > this.state[8]) {
            this.state[7] = 3;
         }
      }

   }
}
