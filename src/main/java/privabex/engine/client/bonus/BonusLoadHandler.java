/*
 * First handler of the float image chain, started by FloatingBonusIcon.loadCanvas with the
 * left-edge image: it requests the center image and passes itself and the left image to a
 * SpriteLoadHandler.
 */
package privabex.engine.client.bonus;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.CallbackParam;

final class BonusLoadHandler implements ImageManager.ImageLoadCallback {

   /**
    * Type and callback travel to the end of the chain, where ScaledCanvasCallback caches the
    * result under this type and then runs the callback.
    */
   final FloatingBonusType type;
   final CallbackParam  callback;

   BonusLoadHandler(FloatingBonusType type, CallbackParam callback) {
      this.type = type;
      this.callback = callback;
   }

   @Override
   public void onImageLoaded(PlatformBitmap bitmap) {
      MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[] {'/', 'g', 'f', 'x', '/', 'g', 'f', 'x', '_', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '/', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '-', 'u', 'i', '/', 'f', 'l', 'o', 'a', 't', 's', '/', 'f', 'l', 'o', 'a', 't', '_', 's', 'm', 'a', 'l', 'l', '_', 'c', 'e', 'n', 't', 'e', 'r', '.', 'p', 'n', 'g'}), new SpriteLoadHandler(this, bitmap));
   }
}
