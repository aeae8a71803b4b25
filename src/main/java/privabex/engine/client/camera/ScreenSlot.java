/*
 * A named slot with a fixed priority. Because the constructor is private, DEFAULT, created with
 * priority 16, is the only instance, and name and priority never change.
 */
package privabex.engine.client.camera;

public class ScreenSlot {
   private String name;
   private int priority;
   public static final ScreenSlot DEFAULT = new ScreenSlot(new String(new char[]{(char) (int) Math.abs(103L), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(110.0F), (char) Math.abs(112), (char) (int) Math.abs(108L), 'a', (char) (int) Math.abs(121.0F)}), 16);

   private ScreenSlot(String name, int priority) {
      this.name = name;
      this.priority = priority;
   }

   public int getPriority() {
      return this.priority;
   }

   public String getName() {
      return this.name;
   }
}
