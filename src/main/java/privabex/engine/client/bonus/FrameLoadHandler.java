/*
 * Fourth step of the float image chain: when the right-edge image arrives, it requests the cash
 * image and hands the right-edge image to a new BackgroundLoadHandler.
 */
package privabex.engine.client.bonus;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;

class FrameLoadHandler implements ImageManager.ImageLoadCallback{

   final SpriteLoadHandler spriteHandler;
   /**
    * The float's center image, which ScaledCanvasCallback stretches across the icon and text
    * space.
    */
   final PlatformBitmap bitmap;

   FrameLoadHandler(SpriteLoadHandler callingHandler, PlatformBitmap bitmap) {
      this.spriteHandler = callingHandler;
      this.bitmap = bitmap;
   }

   @Override
   public void onImageLoaded(PlatformBitmap resultBitmap) {
      MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[] {'/', 'g', 'f', 'x', '/', 'g', 'f', 'x', '_', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '/', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '-', 'u', 'i', '/', 'f', 'l', 'o', 'a', 't', 's', '/', 'c', 'a', 's', 'h', '.', 'p', 'n', 'g'}), new BackgroundLoadHandler(this, resultBitmap));
   }
}
