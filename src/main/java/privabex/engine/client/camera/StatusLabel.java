/*
 * Draws a text label at 10 pixels right of and below the viewport's top-left corner. The text is
 * rendered into its own 300 by 50 offscreen canvas, which is copied onto the target canvas on each
 * draw. The constructor sets the font, fill and stroke colours and a 4-pixel line width once, so
 * setText only clears and redraws text. Width and height report the cache size, not the size of
 * the text.
 */
package privabex.engine.client.camera;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.TextUtils;

public class StatusLabel implements Drawable {
   private String text;
   private ICanvas canvas;

   public StatusLabel() {
      // Fixed 300 by 50 cache: text that renders wider or taller than this is cut off at the
      // canvas edge.
      this.canvas = CanvasDrawer.createCanvas(300, 50);
      this.canvas.setFont(new String(new char[]{(char) (int) Math.abs(49.0F), (char) (int) Math.abs(48.0F), (char) (int) Math.abs(112L), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F), 'V', (char) Math.abs(101), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(100.0), 'a', (char) (int) Math.abs(110.0), 'a'}));
      this.canvas.setFillStyle(new String(new char[]{'#', (char) Math.abs(48), (char) (int) Math.abs(48L), (char) (int) Math.abs(102L), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(48.0F), (char) (int) Math.abs(48L)}));
      this.canvas.setStrokeStyle(new String(new char[]{(char) Math.abs(35), (char) (int) Math.abs(48L), (char) (int) Math.abs(48.0F), '0', (char) Math.abs(48), (char) Math.abs(48), (char) (int) Math.abs(48.0F)}));
      this.canvas.setLineWidth(4.0D);
   }

   @Override
   public boolean isLoading() {
      return false;
   }

   @Override
   public int getDepth() {
      return DrawableUtil.getDrawableY(this);
   }

   // Redraws the cached canvas only when the text actually changes.
   public void setText(String text) {
      // The null-safe comparison means that setting the same text again, including null after
      // null, skips the clear and the redraw.
      if(!TextUtils.equalsNullSafe(text, this.text)) {
         this.text = text;
         this.canvas.clear();
         // The outline is stroked before the fill, so the fill covers the inner half of the
         // 4-pixel stroke and leaves a 2-pixel outline. Both are drawn from x 0 at y 10.
         this.canvas.strokeText(text, 0.0D, 10.0D);
         this.canvas.fillText(text, 0.0D, 10.0D);
      }
   }

   @Override
   public int getHeight() {
      return this.canvas.getHeight();
   }

   @Override
   public int getWidth() {
      return this.canvas.getWidth();
   }

   @Override
   public int getX() {
      return PrivabexEngineCoreLoader.getInstance().getViewportX() + 10;
   }

   @Override
   public int getY() {
      return PrivabexEngineCoreLoader.getInstance().getViewportY() + 10;
   }

   @Override
   public void appendIdentity(StringBuilder sb) {
      // Identity depends only on the text, so two labels showing the same text get equal
      // identities.
      sb.append(this.text);
   }

   @Override
   public void draw(ICanvas canvas, int xOffset, int yOffset, Rectangle canvasBounds, int screenWidth, int screenHeight) {
      // Only the pre-rendered cache is copied here, so drawing costs nothing extra when the text
      // has not changed.
      CanvasDrawer.drawCanvasAt(this.canvas, canvas, xOffset, yOffset, canvasBounds);
   }
}
