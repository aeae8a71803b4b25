/*
 * Second step of the float image chain: when the center image arrives, it requests the right-edge
 * image and passes the center image to a new FrameLoadHandler.
 */
package privabex.engine.client.bonus;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;

class SpriteLoadHandler implements ImageManager.ImageLoadCallback{

   final BonusLoadHandler bonusHandler;
   /**
    * The float's left-edge image; its height sets the height of the composed background.
    */
   final PlatformBitmap bitmap;

   SpriteLoadHandler(BonusLoadHandler callingHandler, PlatformBitmap bitmap) {
      this.bonusHandler = callingHandler;
      this.bitmap = bitmap;
   }

   @Override
   public void onImageLoaded(PlatformBitmap resultBitmap) {
      MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[] {'/', 'g', 'f', 'x', '/', 'g', 'f', 'x', '_', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '/', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '-', 'u', 'i', '/', 'f', 'l', 'o', 'a', 't', 's', '/', 'f', 'l', 'o', 'a', 't', '_', 's', 'm', 'a', 'l', 'l', '_', 'r', 'i', 'g', 'h', 't', '.', 'p', 'n', 'g'}), new FrameLoadHandler(this, resultBitmap));
   }
}
