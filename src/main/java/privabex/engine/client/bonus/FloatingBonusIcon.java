/*
 * Shows a bonus value floating above a player. Each bonus type's background is composed once
 * through a chain of image-load handlers and cached, and every icon copies it and writes its own
 * number on the copy. ensureLoaded starts that work at most once per instance and reports
 * readiness, which isLoading inverts. The static fields are shared with ScaledCanvasCallback,
 * which fills iconCache and lastWidth at the end of the chain.
 */
package privabex.engine.client.bonus;

import java.util.HashMap;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;

public class FloatingBonusIcon extends FloatingSprite {

   /**
    * loading is set while a request is pending so that repeated ensureLoaded calls start nothing
    * new; loaded is set once the copy is drawn.
    */
   private boolean loading, loaded;
   private ICanvas canvas;
   private int posX, posY;
   private AbstractPlayer player;
   private FloatingBonusType bonusType;
   private int value;
   
   /**
    * Left-edge width plus type-image width of the most recently composed background, set by
    * ScaledCanvasCallback just before it runs the load callback.
    */
   static int lastWidth;

   public FloatingBonusIcon(AbstractPlayer player, FloatingBonusType bonusType, int value) {
      super(player == null ? 0 : player.getElevation());
      this.player = player;
      this.bonusType = bonusType;
      this.value = value;
   }

   /**
    * Composed float backgrounds by type; ScaledCanvasCallback adds each one when its chain
    * completes.
    */
   static Map<FloatingBonusType, ICanvas> iconCache = new HashMap<FloatingBonusType, ICanvas>();

   /**
    * Holds the type image width recorded when each type's background was composed.
    */
   static Map<FloatingBonusType, Integer> widthCache = new HashMap<FloatingBonusType, Integer>();

   // Returns true if the icon for the type is already cached; otherwise its images are loaded and composed first.
   public static boolean loadCanvas(final FloatingBonusType bonusType, final CallbackParam<ICanvas> callback) {
      ICanvas icon = iconCache.get(bonusType);
      if (icon == null) {
         MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[] {'/', 'g', 'f', 'x', '/', 'g', 'f', 'x', '_', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '/', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '-', 'u', 'i', '/', 'f', 'l', 'o', 'a', 't', 's', '/', 'f', 'l', 'o', 'a', 't', '_', 's', 'm', 'a', 'l', 'l', '_', 'l', 'e', 'f', 't', '.', 'p', 'n', 'g'}), new BonusLoadHandler(bonusType, new CallbackParam<ICanvas>() {

            @Override
            public void perform(ICanvas param) {
               // Runs right after ScaledCanvasCallback set lastWidth, so the recorded width
               // belongs to this type's background.
               widthCache.put(bonusType, lastWidth);
               if (callback != null)
                  callback.perform(param);
            }
         }));
         // false tells the caller that the callback runs later, at the end of the load chain.
         return false;
      }
      if (callback != null)
         callback.perform(icon);
      return true;
   }

   @Override
   public boolean isLoading() {
      return !ensureLoaded();
   }

   @Override
   ICanvas canvas() {
      return canvas;
   }

   @Override
   Position position() {
      return new Position(posX, posY);
   }

   @Override
   public int getHeight() {
      // Before loading, fixed sizes are reported instead of the canvas size.
      return loaded ? canvas.getHeight() : 35;
   }

   @Override
   public int getWidth() {
      return loaded ? canvas.getWidth() : 100;
   }

   @Override
   boolean ensureLoaded() {
      if (loaded)
         return true;
      if (loading)
         return false;
      loading =true;
      // The number is drawn on this copy, not on the cached background, so the shared cache entry
      // carries no single icon's value.
      CallbackParam<ICanvas> callback = new CallbackParam<ICanvas>() {

         @Override
         public void perform(ICanvas param) {
            canvas = CanvasDrawer.createCanvasWithFlags(param.getWidth(), param.getHeight(), true, false);
            try {
               canvas.drawCanvas(param, 0, 0);
            } catch (RuntimeException exc) {
               throw new RuntimeException(new String(new char[] {'E', 'r', 'r', 'o', 'r', ' ', 'c', 'o', 'p', 'y', 'i', 'n', 'g', ' ', 'f', 'l', 'o', 'a', 't', ' ', 'b', 'a', 'c', 'k', 'g', 'r', 'o', 'u', 'n', 'd', ',', ' ', 't', 'a', 'r', 'g', 'e', 't', ' ', 'c', 'a', 'n', 'v', 'a', 's', ' ', 'd', 'i', 'm', 'e', 'n', 's', 'i', 'o', 'n', 's', ' ', '=', ' '}) + canvas.getWidth() + new String(new char[] {' ', 'x', ' '}) + canvas.getHeight(), exc);
            }
            canvas.setFont(new String(new char[] {'2', '2', 'p', 'x', ' ', 'W', 'e', 'b', 'w', 'o', 'r', 'k', 's', 'I', 'm', 'p', 'a', 'c', 't'}));
            String bonusValue = String.valueOf(value);
            canvas.setFillStyle(new String(new char[] {'#', 'f', 'f', 'f', 'f', 'f', 'f'}));
            try {
               // Example: with a type width of 50, the text starts at x 56.
               Integer typeWidth = widthCache.get(bonusType);
               // Falls back to lastWidth when no width was recorded for the type.
               canvas.fillText(bonusValue, (typeWidth == null ? lastWidth : typeWidth) + 6, 28);
            } catch (RuntimeException exc) {
               throw new RuntimeException(new String(new char[] {'E', 'r', 'r', 'o', 'r', ' ', 'r', 'e', 'n', 'd', 'e', 'r', 'i', 'n', 'g', ' ', 't', 'e', 'x', 't', ' ', '\''}) + bonusValue + new String(new char[] {'\'', ' ', 'o', 'n', ' ', 'f', 'l', 'o', 'a', 't', ',', ' ', 't', 'a', 'r', 'g', 'e', 't', ' ', 'c', 'a', 'n', 'v', 'a', 's', ' ', 'd', 'i', 'm', 'e', 'n', 's', 'i', 'o', 'n', 's', ' ', '=', ' '}) + canvas.getWidth() + new String(new char[] {' ', 'x', ' '}) + canvas.getHeight(), exc);
            }
            // loaded must be set before posX is computed, because getWidth returns the canvas
            // width only once loaded is true; for example, a player center of 200 and a 90-wide
            // canvas give posX 155.
            loaded = true;
            loading = false;
            posX = player == null ? 0 : player.getCenterX2() - getWidth() / 2;
            posY = player == null ? 0 : player.getY() - 15;
         }
      };
      // When the background is already cached, the callback runs synchronously inside loadCanvas,
      // so loaded is already true and this returns true.
      return loadCanvas(bonusType, callback);
   }
}
