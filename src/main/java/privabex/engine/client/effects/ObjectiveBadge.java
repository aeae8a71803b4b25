/*
 * Shows a square job badge near the viewport's top-left corner that animates its size through a
 * Transition and opens the objective dialog when clicked. The icon loads asynchronously, and its
 * callback stores the bitmap and starts the first grow animation, so image and sizeTransition are
 * set only from then on. show, expand and hide replace the transition with a new one that starts
 * from the current size, and update must be called each frame to advance it. Width, height,
 * position and drawing scale all come from the transition's current value.
 */
package privabex.engine.client.effects;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.Transition;

public class ObjectiveBadge implements Drawable.Hittable {
  private PlatformBitmap image;
  private Transition sizeTransition;
  private RectangleMutable bounds = new RectangleMutable();

  public ObjectiveBadge() {
    MapScreen.getGameEngine().getImageManager().loadImage(
        "/gfx/gfx_unpacked/unpacked-ui/interface/dashboard/job-icon.png", new ImageManager.ImageLoadCallback() {
      @Override
      public void onImageLoaded(PlatformBitmap bitmap) {
        image = bitmap;
        // Grows from 0 to the bitmap's width over 20 steps with an overshoot; the bitmap width is
        // the badge's resting size.
        sizeTransition =
            new Transition(0, image.getWidth(), 20, 0, Easing.BACK_OUT);
      }

    });
  }

  // Keeps the badge centered while its size animates
  private int centerOffset() {
    return (int) ((image.getWidth() - sizeTransition.getValue()) / 2);
  }

  @Override
  public boolean isLoading() {
    return MapScreen.getGameEngine().getImageManager().swap(image);
  }

  @Override
  public int getDepth() {
    return DrawableUtil.getDrawableY(this);
  }

  @Override
  public Rectangle getBounds() {
    // Reuses one mutable rectangle on every call; the bounds are relative to the badge origin, not
    // screen positions.
    RectangleMutable rect = bounds;
    rect.setBounds(0, 0, getWidth(), getHeight());
    return rect;
  }

  @Override
  public int getHeight() {
    // Width and height read the same animated value, so the badge stays square while it scales.
    return (int) sizeTransition.getValue();
  }

  @Override
  public int getWidth() {
    return (int) sizeTransition.getValue();
  }

  @Override
  public int getX() {
    // Fixed 20 from the viewport's left edge plus the centering offset; for example, a 40-wide
    // image at size 20 is shifted 10 to the right.
    return PrivabexEngineCoreLoader.getInstance()
        .getViewportX() + 20 + centerOffset();
  }

  @Override
  public int getY() {
    return PrivabexEngineCoreLoader.getInstance()
        .getViewportY() + 90 + centerOffset();
  }

  public void hide(final Callback callback) {
    // When the size is already 0, no transition is built and the cleanup and callback run at once.
    Callback cleanup = new Callback() {
        @SuppressWarnings("synthetic-access")
        @Override
        public void perform() {
          PrivabexEngineCoreLoader.getImageManager()
              .disposeImage(image);
          PrivabexEngineCoreLoader.getInstance()
              .removeDrawable(ObjectiveBadge.this);
          if (callback != null) {
            callback.perform();
          }
        }

      };
    // Shrinks with BACK_IN over 20 steps from wherever the current animation stands, and the image
    // is disposed and the badge removed only when that finishes.
    if (sizeTransition.getValue() > 0) {
      sizeTransition = new Transition(
          sizeTransition.getValue(), 0, 20, 0, Easing.BACK_IN);
      sizeTransition.setOnComplete(cleanup);
    } else {
      cleanup.perform();
    }
  }

  public void show() {
    // Two-stage pop: grow to 1.6 times the image width in 10 steps, then the completion callback
    // settles back to the resting width with an elastic ease over 60 steps.
    sizeTransition =
        new Transition(sizeTransition.getValue(), image.getWidth() * 1.6, 10, 0, Easing.BACK_OUT);
    sizeTransition.setOnComplete(new Callback() {
      @SuppressWarnings("synthetic-access")
      @Override
      public void perform() {
        sizeTransition = new Transition(
            sizeTransition.getValue(), image.getWidth(), 60, 0, Easing.ELASTIC_OUT);
      }

    });
  }

  public void expand() {
    // Only animates up to the resting size; a badge already at or above it, such as one in the
    // middle of a pop, is left alone.
    if (sizeTransition.getValue() < image.getWidth()) {
      sizeTransition = new Transition(
          sizeTransition.getValue(), image.getWidth(), 20, 0, Easing.BACK_OUT);
    }
  }

  public void stopAnimation() {
    sizeTransition.stop();
  }

  /**
   * Advances the size animation by one frame.
   */
  public void update() {
    sizeTransition.update();
  }

  @Override
  public void appendIdentity(StringBuilder sb) {
    sb.append(sizeTransition.getValue());
  }

  @Override
  public void draw(ICanvas canvas, int x, int y, Rectangle scissor, int offsetX, int offsetY) {
    if (sizeTransition.getValue() == 0) {
      return;
    }

    // Scale is relative to the bitmap width and passed as a percentage: size 48 on a 40-wide image
    // gives zoom 1.2, drawn at 120 with full opacity.
    final double zoom =
        sizeTransition.getValue() / image.getWidth();
    CanvasDrawer.drawBitmapScaledWithOpacity(image, canvas, x, y, scissor, zoom * 100.0, 1);
  }

  @Override
  public boolean onClick(int x, int y) {
    // Opens a dialog for the quest controller's current state and objective, and reports the click
    // as handled.
    new ObjectiveDialog(MapScreen.getInstance().getQuestController().getState(),
        MapScreen.getInstance().getQuestController().getObjective()).addToScreen();
    return true;
  }
}
