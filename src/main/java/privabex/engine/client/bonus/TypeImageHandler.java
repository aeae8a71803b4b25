/*
 * Last image handler of the float chain. With all seven images loaded, it picks the image that
 * matches the bonus type and chooses a sample value string. It then starts a text measurement
 * whose result goes to a ScaledCanvasCallback, which composes the background. Every earlier image
 * is reached by walking back through the handler fields.
 */
package privabex.engine.client.bonus;

import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.CanvasDrawer;

class TypeImageHandler implements ImageManager.ImageLoadCallback{

   final ProductLoadHandler productHandler;
   /**
    * The product image; resultBitmap in onImageLoaded is the product-kilo image.
    */
   final PlatformBitmap bitmap;

   TypeImageHandler(ProductLoadHandler callingHandler, PlatformBitmap bitmap) {
      this.productHandler = callingHandler;
      this.bitmap = bitmap;
   }

   @Override
   public void onImageLoaded(PlatformBitmap resultBitmap) {
      PlatformBitmap typeImage;
      // Each earlier handler holds the image loaded before it, so this maps CASH, RESPECT, PRODUCT
      // and PRODUCT_KILO to their own images; any other type throws, and no background is cached.
      if (productHandler.shadowHandler.backgroundHandler.frameHandler.spriteHandler.bonusHandler.type == FloatingBonusType.CASH)
         typeImage = productHandler.shadowHandler.bitmap;
      else if (productHandler.shadowHandler.backgroundHandler.frameHandler.spriteHandler.bonusHandler.type == FloatingBonusType.RESPECT)
         typeImage = productHandler.bitmap;
      else if (productHandler.shadowHandler.backgroundHandler.frameHandler.spriteHandler.bonusHandler.type == FloatingBonusType.PRODUCT)
         typeImage = bitmap;
      else if (productHandler.shadowHandler.backgroundHandler.frameHandler.spriteHandler.bonusHandler.type == FloatingBonusType.PRODUCT_KILO)
         typeImage = resultBitmap;
      else
         throw new UnsupportedOperationException(new String(new char[] {'U', 'n', 'k', 'n', 'o', 'w', 'n', ' ', 'f', 'l', 'o', 'a', 't', ' ', 't', 'y', 'p', 'e', ' ', '\''}) + productHandler.shadowHandler.backgroundHandler.frameHandler.spriteHandler.bonusHandler.type + new String(new char[] {'\''}));
      final String typeImageFont = new String(new char[] {'2', '2', 'p', 'x', ' ', 'W', 'e', 'b', 'w', 'o', 'r', 'k', 's', 'I', 'm', 'p', 'a', 'c', 't'});
      // Widest value text expected for the type, measured to size the background
      String testString;
      // CASH reserves five digits, PRODUCT_KILO two, and every other type three.
      if (productHandler.shadowHandler.backgroundHandler.frameHandler.spriteHandler.bonusHandler.type == FloatingBonusType.CASH)
         testString = new String(new char[] {'9', '9', '9', '9', '9'});
      else if (productHandler.shadowHandler.backgroundHandler.frameHandler.spriteHandler.bonusHandler.type == FloatingBonusType.PRODUCT_KILO)
         testString = new String(new char[] {'9', '9'});
      else
         testString = new String(new char[] {'9', '9', '9'});
      // The same font string is passed on so that the background canvas gets the font used for the
      // measurement.
      CanvasDrawer.measureText(testString, typeImageFont, new ScaledCanvasCallback(this, typeImage, typeImageFont));
   }
}
