/*
 * A marker drawn above a player, sized from a bitmap at 0.8 scale and centred horizontally on the
 * player. Once the player's animation is done and a nameplate exists, the marker sits above that
 * nameplate. A Transition between 0.6 and 0.8 sets both the drawn size and the opacity inside that
 * fixed box. Its value also goes into the identity. The stopwatch and callback are only stored and
 * returned.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.w.Stopwatch;
import privabex.engine.client.util.transition.Transition;

public class PlayerMarker implements Drawable {
  private Stopwatch stopwatch;
  private float scale = 0.8F;
  /**
   * Pulse values run between 0.6 and 0.8 over 25 steps; scale stays 0.8, the top of that range.
   */
  private Transition pulse = new Transition(0.6D, 0.8D, 25, -1);

  private AbstractPlayer player;

  private Callback callback;

  private PlatformBitmap image;

  public PlayerMarker(AbstractPlayer player, Callback callback) {
    this.player = player;
    this.callback = callback;
    // The bitmap is requested once here; isLoading asks the image manager about it every time it
    // is called.
    image = PrivabexEngineCoreLoader.getImageManager()
        .getReady(new String(new char[]{'/', (char) (int) Math.abs(103.0), (char) Math.abs(102),
        (char) (int) Math.abs(120.0), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(103L),
        (char) (int) Math.abs(102.0), (char) (int) Math.abs(120.0), (char) (int) Math.abs(95.0F),
        (char) (int) Math.abs(117L), 'n', 'p', 'a', (char) (int) Math.abs(99.0), (char) Math.abs(107), 'e',
        (char) (int) Math.abs(100.0F), '/', 'u', (char) (int) Math.abs(110.0), (char) (int) Math.abs(112.0F),
        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0), 'e',
        (char) Math.abs(100), (char) Math.abs(45), (char) (int) Math.abs(117.0F), 'i', (char) Math.abs(47),
        (char) Math.abs(115), (char) Math.abs(112), (char) Math.abs(101), 'e', (char) Math.abs(99), 'h',
        (char) Math.abs(98), 'u', (char) (int) Math.abs(98.0F), (char) (int) Math.abs(98.0),
        (char) (int) Math.abs(108.0), (char) Math.abs(101), '_', (char) (int) Math.abs(111.0),
        (char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0),
        (char) (int) Math.abs(104.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0F), 'd',
        (char) Math.abs(46), (char) (int) Math.abs(112.0), (char) (int) Math.abs(110.0), 'g'}));
  }

  @Override
  public boolean isLoading() {
    // Returns swap's result; the image field is never replaced.
    return PrivabexEngineCoreLoader.getImageManager().swap(image);
  }

  @Override
  public int getDepth() {
    // Depth is the marker's top edge minus the player's elevation, so raised players sort as if
    // further up.
    return getY() - player.getElevation();
  }

  public void restartPulse() {
    // Advances the pulse by exactly one step.
    pulse.step();
  }

  public Stopwatch getStopwatch() {
    return stopwatch;
  }

  @Override
  public int getHeight() {
    // A 50 px tall image gives 40 at scale 0.8.
    return (int) (image.getHeight() * scale);
  }

  @Override
  public int getWidth() {
    return (int) (image.getWidth() * scale);
  }

  @Override
  public int getX() {
    // Centres on the player: centre x 200 with width 40 gives 180.
    return player.getCenterX2() - getWidth() / 2;
  }

  @Override
  public int getY() {
    PlayerNameplate nameplate = player.getSpriteHolder();
    // The lift is 10 while there is no nameplate or the animation runs, otherwise nameplate height
    // minus 10. Example: y 300, height 40, nameplate 30 gives 300 - 20 - 20 = 260.
    return player.getY() - getHeight() / 2 - (nameplate == null || !player.isAnimationDone() ? 10 : nameplate.getHeight() - 10);
  }

  public Callback getCallback() {
    return callback;
  }

  public void setStopwatch(Stopwatch stopwatch) {
    this.stopwatch = stopwatch;
  }

  @Override
  public void appendIdentity(StringBuilder identityBuilder) {
    // Different pulse values give different identities.
    identityBuilder.append(pulse.getValue());
  }

  @Override
  public void draw(ICanvas canvas, int offsetX, int offsetY, Rectangle viewport, int canvasCenterX, int canvasCenterY) {
    // Centres the pulsed image in the 0.8-scaled box. For a 50 px image the box is 40; pulse 0.6
    // draws 30, so pad is 5. At 0.8 the pad is 0.
    int padX = (int) ((getWidth() - image.getWidth() * pulse.getValue()) / 2.0D);
    int padY = (int) ((getHeight() - image.getHeight() * pulse.getValue()) / 2.0D);
    // Opacity follows the pulse, from 60 to 80.
    CanvasDrawer.drawBitmapScaledWithOpacity(image, canvas, offsetX + padX, offsetY + padY, viewport, pulse.getValue() * 100.0D, 1.0D);
  }
}
