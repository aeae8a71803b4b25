/*
 * Sixth step of the float image chain: when the respect image arrives, it requests the product
 * image and passes the respect image to a new ProductLoadHandler.
 */
package privabex.engine.client.bonus;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;

class ShadowLoadHandler implements ImageManager.ImageLoadCallback{

   final BackgroundLoadHandler backgroundHandler;
   /**
    * The cash image, which TypeImageHandler picks for the CASH type.
    */
   final PlatformBitmap bitmap;

   ShadowLoadHandler(BackgroundLoadHandler callingHandler, PlatformBitmap bitmap) {
      this.backgroundHandler = callingHandler;
      this.bitmap = bitmap;
   }

   @Override
   public void onImageLoaded(PlatformBitmap resultBitmap) {
      MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[] {'/', 'g', 'f', 'x', '/', 'g', 'f', 'x', '_', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '/', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '-', 'u', 'i', '/', 'f', 'l', 'o', 'a', 't', 's', '/', 'p', 'r', 'o', 'd', 'u', 'c', 't', '.', 'p', 'n', 'g'}), new ProductLoadHandler(this, resultBitmap));
   }
}
