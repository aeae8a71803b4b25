/*
 * Final step of the float chain. Given the measured text width, it composes one background canvas
 * from the left, center, right and type images, stores it in FloatingBonusIcon.iconCache under the
 * bonus type, and runs the callback from loadCanvas. The canvas is as wide as the left image,
 * icon, text space and right image together, and as tall as the left image; the center image is
 * stretched to fill the icon plus text space. It also sets FloatingBonusIcon.lastWidth, which that
 * callback then reads, so the order of the last three steps matters.
 */
package privabex.engine.client.bonus;

import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;

class ScaledCanvasCallback implements CallbackParam<Integer>{

   final TypeImageHandler typeImageHandler;
   /**
    * The type image chosen by TypeImageHandler; text is the font string.
    */
   final PlatformBitmap bitmap;
   final String text;

   ScaledCanvasCallback(TypeImageHandler typeImageHandler, PlatformBitmap bitmap, String text) {
      this.typeImageHandler = typeImageHandler;
      this.bitmap = bitmap;
      this.text = text;
   }

   @Override
   public void perform(Integer  param) {
      // Width of the space reserved for the value text, from the measurement started in
      // TypeImageHandler.
      final int typeImageWidth = param;
      // Example: a left image of 10 by 35, an icon of 30 by 25, a text space of 40 and a right
      // image 10 wide give a 90 by 35 canvas.
      ICanvas floatBackground = CanvasDrawer.createCanvasWithFlags(typeImageHandler.productHandler.shadowHandler.backgroundHandler.frameHandler.spriteHandler.bitmap.getWidth() + bitmap.getWidth() + typeImageWidth + typeImageHandler.productHandler.shadowHandler.backgroundHandler.bitmap.getWidth(), typeImageHandler.productHandler.shadowHandler.backgroundHandler.frameHandler.spriteHandler.bitmap.getHeight(), true, false);
      floatBackground.setFont(text);
      try {
         floatBackground.drawImage(typeImageHandler.productHandler.shadowHandler.backgroundHandler.frameHandler.spriteHandler.bitmap, 0, 0);
         // The whole center image is scaled into the region from x 10 to x 80 in the example,
         // spanning the icon and the text space at full height.
         floatBackground.drawImageRegion(typeImageHandler.productHandler.shadowHandler.backgroundHandler.frameHandler.bitmap, 0, 0, typeImageHandler.productHandler.shadowHandler.backgroundHandler.frameHandler.bitmap.getWidth(), typeImageHandler.productHandler.shadowHandler.backgroundHandler.frameHandler.bitmap.getHeight(), typeImageHandler.productHandler.shadowHandler.backgroundHandler.frameHandler.spriteHandler.bitmap.getWidth(), 0, bitmap.getWidth() + typeImageWidth, typeImageHandler.productHandler.shadowHandler.backgroundHandler.frameHandler.spriteHandler.bitmap.getHeight());
         // The right edge starts after the left image, icon and text space, at x 80 in the
         // example.
         floatBackground.drawImage(typeImageHandler.productHandler.shadowHandler.backgroundHandler.bitmap, typeImageHandler.productHandler.shadowHandler.backgroundHandler.frameHandler.spriteHandler.bitmap.getWidth() + bitmap.getWidth() + typeImageWidth, 0);
      }
      catch(RuntimeException exc) {
         // Rethrown with the text width, canvas size and every source image in the message,
         // keeping the original exception as the cause.
         throw new RuntimeException(new String(new char[] {'E', 'r', 'r', 'o', 'r', ' ', 'r', 'e', 'n', 'd', 'e', 'r', 'i', 'n', 'g', ' ', 'f', 'l', 'o', 'a', 't', ' ', 'b', 'a', 'c', 'k', 'g', 'r', 'o', 'u', 'n', 'd', ',', ' ', 't', 'e', 'x', 't', 'W', 'i', 'd', 't', 'h', ' ', '=', ' '}) + typeImageWidth + new String(new char[] {',', ' ', 's', 'o', 'u', 'r', 'c', 'e', ' ', 'c', 'a', 'n', 'v', 'a', 's', ' ', 'd', 'i', 'm', 'e', 'n', 's', 'i', 'o', 'n', 's', ' ', '=', ' '}) + floatBackground.getWidth() + new String(new char[] {'/'}) + floatBackground.getHeight() + new String(new char[] {',', ' ', 'l', 'e', 'f', 't', ' ', '=', ' ', '['}) + typeImageHandler.productHandler.shadowHandler.backgroundHandler.frameHandler.spriteHandler.bitmap + new String(new char[] {']', ',', ' ', 'c', 'e', 'n', 't', 'e', 'r', ' ', '=', ' ', '['}) + typeImageHandler.productHandler.shadowHandler.backgroundHandler.frameHandler.bitmap + new String(new char[] {']', ',', ' ', 'r', 'i', 'g', 'h', 't', ' ', '=', ' ', '['}) + typeImageHandler.productHandler.shadowHandler.backgroundHandler.bitmap + new String(new char[] {']', ',', ' ', 'i', 'c', 'o', 'n', ' ', '=', ' ', '['}) + bitmap + new String(new char[] {']'}), exc);
      }
      try {
         floatBackground.setStrokeStyle(new String(new char[] {'#', '0', '0', '0', '0', '0', '0'}));
         floatBackground.setLineWidth(8);
         // The icon sits right after the left edge and is centered vertically: (35 - 25) / 2 = 5
         // in the example.
         floatBackground.drawImage(bitmap, typeImageHandler.productHandler.shadowHandler.backgroundHandler.frameHandler.spriteHandler.bitmap.getWidth(), (typeImageHandler.productHandler.shadowHandler.backgroundHandler.frameHandler.spriteHandler.bitmap.getHeight() - bitmap.getHeight()) / 2);
      }
      catch(RuntimeException exc) {
         throw new RuntimeException(new String(new char[] {'E', 'r', 'r', 'o', 'r', ' ', 'r', 'e', 'n', 'd', 'e', 'r', 'i', 'n', 'g', ' ', 'f', 'l', 'o', 'a', 't', ' ', 'i', 'c', 'o', 'n', ',', ' ', 't', 'e', 'x', 't', 'W', 'i', 'd', 't', 'h', ' ', '=', ' '}) + typeImageWidth + new String(new char[] {',', ' ', 's', 'o', 'u', 'r', 'c', 'e', ' ', 'c', 'a', 'n', 'v', 'a', 's', ' ', 'd', 'i', 'm', 'e', 'n', 's', 'i', 'o', 'n', 's', ' ', '=', ' '}) + floatBackground.getWidth() + new String(new char[] {'/'}) + floatBackground.getHeight() + new String(new char[] {',', ' ', 'i', 'c', 'o', 'n', ' ', '=', ' ', '['}) + bitmap + new String(new char[] {']'}), exc);
      }
      // Offset where the value text begins, 40 in the example; it must be set before the callback
      // below, which records it for the type.
      FloatingBonusIcon.lastWidth = typeImageHandler.productHandler.shadowHandler.backgroundHandler.frameHandler.spriteHandler.bitmap.getWidth() + bitmap.getWidth();
      // Cached before the callback runs, so later loadCanvas calls for this type return at once.
      FloatingBonusIcon.iconCache.put(typeImageHandler.productHandler.shadowHandler.backgroundHandler.frameHandler.spriteHandler.bonusHandler.type, floatBackground);
      if (typeImageHandler.productHandler.shadowHandler.backgroundHandler.frameHandler.spriteHandler.bonusHandler.callback != null)
         typeImageHandler.productHandler.shadowHandler.backgroundHandler.frameHandler.spriteHandler.bonusHandler.callback.perform(floatBackground);
   }
}
