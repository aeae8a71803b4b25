/*
 * Draws a rectangle the size of the viewport in a fixed fill colour, with its opacity taken from a
 * fade transition, and consumes every click that reaches it. startFadeIn and startFadeOut only
 * create transitions, and the opacity changes only when advance is called. advance steps the
 * fade-in if one exists, otherwise the fade-out, and stores the result in progress, which draw
 * uses as the canvas global alpha. The alpha field is separate: it is set and read only through
 * its accessors and feeds appendIdentity, not drawing.
 */
package privabex.engine.client.camera;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

public class FadingOverlay implements Drawable.Hittable {
   /**
    * Read and written only through its accessors and by appendIdentity. The volatile modifier
    * makes writes from one thread visible to readers on another.
    */
   private volatile int alpha;
   private boolean visible;
   /**
    * Last value returned by a transition step. It starts at 0.0, so the overlay draws fully
    * transparent until a fade-in has been stepped.
    */
   private double progress;
   private TransitionOld fadeInTransition;
   private TransitionOld fadeOutTransition;

   @Override
   public boolean isLoading() {
      return false;
   }

   @Override
   public int getDepth() {
      return DrawableUtil.getDrawableY(this);
   }

   public int getAlpha() {
      return this.alpha;
   }

   @Override
   public Rectangle getBounds() {
      return new Rectangle(0, 0, this.getWidth(), this.getHeight());
   }

   public boolean isVisible() {
      return this.visible;
   }

   @Override
   public int getHeight() {
      return PrivabexEngineCoreLoader.getInstance().getViewportHeight();
   }

   @Override
   public int getWidth() {
      return PrivabexEngineCoreLoader.getInstance().getViewportWidth();
   }

   @Override
   public int getX() {
      return PrivabexEngineCoreLoader.getInstance().getViewportX();
   }

   @Override
   public int getY() {
      return PrivabexEngineCoreLoader.getInstance().getViewportY();
   }

   public void startFadeOut(Callback callback) {
      // Runs from 0.5 down to 0.0, while fade-in runs 0.0 to 0.5 with 8 in place of this 4. The
      // callback is attached to this transition, so it relies on advance reaching it.
      this.fadeOutTransition = new TransitionOld(0.5D, 0.0D, 4, 0, Easing.LINEAR);
      this.fadeOutTransition.setOnComplete(callback);
   }

   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   public void startFadeIn() {
      this.fadeInTransition = new TransitionOld(0.0D, 0.5D, 8, 0, Easing.LINEAR);
   }

   public void setAlpha(int alpha) {
      this.alpha = alpha;
   }

   // Steps the active transition (fade-in first) and stores its current value; finished transitions are dropped.
   public void advance() {
      // Fade-in has priority: while it exists, a pending fade-out is not stepped. The call that
      // finds a transition done only clears it and returns, so progress keeps the last stepped
      // value. The fade-out starts on the following call.
      if(this.fadeInTransition != null) {
         if(this.fadeInTransition.isDone()) {
            this.fadeInTransition = null;
            return;
         }

         this.progress = this.fadeInTransition.step();
      } else {
         if(this.fadeOutTransition == null) {
            return;
         }

         if(this.fadeOutTransition.isDone()) {
            this.fadeOutTransition = null;
            return;
         }

         this.progress = this.fadeOutTransition.step();
      }

   }

   @Override
   public void appendIdentity(StringBuilder sb) {
      // Both alpha and progress go into the identity string, joined by a separator, so a change to
      // either gives a different identity.
      sb.append(this.alpha);
      sb.append(new String(new char[]{(char) (int) Math.abs(95.0F)}));
      sb.append(this.progress);
   }

   @Override
   public void draw(ICanvas canvas, int xOffset, int yOffset, Rectangle canvasBounds, int screenWidth, int screenHeight) {
      canvas.setGlobalAlpha(this.progress);
      canvas.setFillStyle(new String(new char[]{(char) (int) Math.abs(35.0F), (char) (int) Math.abs(48.0F), '0', '0', '0', (char) (int) Math.abs(48.0F), (char) Math.abs(48)}));
      double x;
      double y;
      double width;
      int height;
      // With no canvas bounds, a viewport-sized rectangle is filled from the origin. Otherwise
      // only the given bounds are filled, using their own minimum corner and size.
      if(canvasBounds == null) {
         x = 0.0D;
         y = 0.0D;
         width = this.getWidth();
         height = this.getHeight();
      } else {
         x = canvasBounds.getMinX2();
         y = canvasBounds.getMinY2();
         width = canvasBounds.getWidth();
         height = canvasBounds.getHeight();
      }
      canvas.fillRect(x, y, width, height);
      // Reset to full opacity so that drawing after this call is not faded by the overlay's alpha.
      canvas.setGlobalAlpha(1.0D);
   }

   @Override
   public boolean onClick(int x, int y) {
      // Every click is reported as handled, whatever its position.
      return true;
   }
}
