/*
 * Seventh step of the float image chain: when the product image arrives, it requests the
 * product-kilo image and passes the product image to a new TypeImageHandler, which ends the chain.
 */
package privabex.engine.client.bonus;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;

class ProductLoadHandler implements ImageManager.ImageLoadCallback{

   final ShadowLoadHandler shadowHandler;
   /**
    * The respect image, which TypeImageHandler picks for the RESPECT type.
    */
   final PlatformBitmap bitmap;

   ProductLoadHandler(ShadowLoadHandler callingHandler, PlatformBitmap bitmap) {
      this.shadowHandler = callingHandler;
      this.bitmap = bitmap;
   }

   @Override
   public void onImageLoaded(PlatformBitmap resultBitmap) {
      MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[] {'/', 'g', 'f', 'x', '/', 'g', 'f', 'x', '_', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '/', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '-', 'u', 'i', '/', 'f', 'l', 'o', 'a', 't', 's', '/', 'p', 'r', 'o', 'd', 'u', 'c', 't', '_', 'k', 'i', 'l', 'o', '.', 'p', 'n', 'g'}), new TypeImageHandler(this, resultBitmap));
   }
}
