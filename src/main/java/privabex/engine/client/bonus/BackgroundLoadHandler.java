/*
 * Fifth step of the image chain that builds a bonus float: when the cash image arrives, it
 * requests the respect image and hands the cash image on to a new ShadowLoadHandler.
 */
package privabex.engine.client.bonus;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;

class BackgroundLoadHandler implements ImageManager.ImageLoadCallback{

   final FrameLoadHandler frameHandler;
   /**
    * The float's right-edge image, which ScaledCanvasCallback later reads through this handler and
    * draws after the text space.
    */
   final PlatformBitmap bitmap;

   BackgroundLoadHandler(FrameLoadHandler callingHandler, PlatformBitmap bitmap) {
      this.frameHandler = callingHandler;
      this.bitmap = bitmap;
   }

   @Override
   public void onImageLoaded(PlatformBitmap resultBitmap) {
      MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[] {'/', 'g', 'f', 'x', '/', 'g', 'f', 'x', '_', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '/', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '-', 'u', 'i', '/', 'f', 'l', 'o', 'a', 't', 's', '/', 'r', 'e', 's', 'p', 'e', 'c', 't', '.', 'p', 'n', 'g'}), new ShadowLoadHandler(this, resultBitmap));
   }
}
