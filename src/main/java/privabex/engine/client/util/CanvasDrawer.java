/*
 * Static drawing helpers over ICanvas. They split a requested area across a 2D tile grid, measure
 * text width behind a shared cache, and copy bitmaps or canvases with percent scaling, clipping,
 * opacity and flipping. Each public draw method ends in drawImageInternal, which converts between
 * source and destination units and clips against an optional insert rectangle. It then sets alpha
 * and a flip transform on the target, draws through drawCanvasTo or drawPlatformBitmap, and
 * restores that state in a finally block. The scratch canvas, width cache, rectangles and matrices
 * are static and shared by every call. The scratch canvas is built through the game engine when
 * the class initializes, so the engine must exist before first use.
 */
package privabex.engine.client.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.worker.message.frommain.MeasureTextResponse;
import privabex.engine.client.worker.message.fromworker.MeasureTextRequest;
import privabex.engine.client.worker.proxy.ProxyCanvas;

/**
 * Canvas drawing methods
 */
public class CanvasDrawer {

   /**
    * One rectangular piece of a tile that overlaps a requested area: where to read it inside the
    * tile (src) and where to place it relative to the area's origin, not the grid origin (dst).
    * All fields are public and mutable.
    */
   public static class TileSlice<T> {

      /**
       * value at source tile location
       */
      public T value;
      /**
       * location of slice in source tile
       */
      public int srcX;
      /**
       * location of slice in source tile
       */
      public int srcY;

      /**
       * location of slice in destination
       */
      public int dstX;
      /**
       * location of slice in destination
       */
      public int dstY;
      /**
       * width and height of the slice
       */
      public int width;
      public int height;

      /**
       * Arguments follow the field order: value, tile offset, area offset, then size.
       */
      public TileSlice(T value, int srcX, int srcY, int dstX, int dstY, int width, int height) {
         super();
         this.value = value;
         this.srcX = srcX;
         this.srcY = srcY;
         this.dstX = dstX;
         this.dstY = dstY;
         this.width = width;
         this.height = height;
      }

      @Override
      public String toString() {
         // Builds one line of text from all seven fields, in the order source, destination, size,
         // value, with fixed label text between them.
         return new String(new char[]{'s', (char) Math.abs(120), '/', 's', (char) (int) Math.abs(121.0),
               (char) Math.abs(61)}) + srcX + new String(new char[]{(char) Math.abs(47)}) + srcY
               + new String(new char[]{(char) (int) Math.abs(44.0F), ' ', (char) Math.abs(100), 'x', '/', 'd',
               (char) (int) Math.abs(121.0), (char) (int) Math.abs(61.0F)}) + dstX
               + new String(new char[]{(char) (int) Math.abs(47.0F)}) + dstY + new String(new char[]{',',
               (char) Math.abs(32), (char) (int) Math.abs(119.0), (char) Math.abs(105),
               (char) (int) Math.abs(100.0F), 't', (char) (int) Math.abs(104L), '/', 'h',
               (char) (int) Math.abs(101.0F), 'i', 'g', (char) (int) Math.abs(104.0),
               (char) (int) Math.abs(116.0F), (char) (int) Math.abs(61.0)}) + width
               + new String(new char[]{(char) (int) Math.abs(47L)}) + height
               + new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0),
               (char) (int) Math.abs(114.0), 'e', 'n', (char) (int) Math.abs(100L), (char) (int) Math.abs(101L),
               (char) (int) Math.abs(114L), (char) (int) Math.abs(97.0), 'b', 'l', 'e',
               (char) (int) Math.abs(61.0F)}) + value;
      }

   }

   /**
    * Built in the static initializer through createCanvas, so loading this class calls
    * MapScreen.getGameEngine(). measureText uses it both as the measuring surface and as its lock
    * object.
    */
   private static ICanvas scratchCanvas = createCanvas(1, 1);
   /**
    * Maps the key built in measureTextOn to a pixel width already truncated to int. Entries are
    * added by the measuring paths and never removed here.
    */
   private static Map<String, Integer> textWidthCache = new HashMap<>();

   /**
    *
    * @param tileSlices output list to add slices to
    * @return tileSlices
    */
   public static <T> List<TileSlice<T>> collectTiles(final T[][] sourceTiles, final int tileWidth, final int tileHeight, final int areaX, final int areaY, final int areaWidth, final int areaHeight, final List<TileSlice<T>> tileSlices) {

      // Starts at the left edge of the tile holding areaX, clamped at 0. For tileWidth 256 and
      // areaX 300: 300 - 300 % 256 = 256. A negative areaX gives a remainder of zero or less in
      // Java, so the start clamps to 0. A tileWidth of 0 throws ArithmeticException from the
      // modulo.
      for (int x = Math.max(0, areaX - areaX % tileWidth); true; x += tileWidth) {
         /**
          * check for horizontal completion
          */
         int xTile = x / tileWidth;
         // Distance from the area's left edge to this tile's left edge. It is negative when the
         // tile starts before the area (300 → -44 for tile 1) and positive for later tiles.
         final int xDeltaAreaOriginToTile = xTile * tileWidth - areaX;

         // Stops once a tile starts at or past the area's right edge, or runs past the grid. An
         // empty sourceTiles array stops here before sourceTiles[0] is read.
         if (xDeltaAreaOriginToTile >= areaWidth || xTile >= sourceTiles.length) {
            break;
         }
         /**
          * check for vertical completion
          */
         for (int y = Math.max(0, areaY - areaY % tileHeight); true; y += tileHeight) {
            int yTile = y / tileHeight;
            final int yDeltaAreaOriginToTile = yTile * tileHeight - areaY;
            // Uses the first column's length as the height of every column, so the grid is treated
            // as rectangular.
            if (yDeltaAreaOriginToTile >= areaHeight || yTile >= sourceTiles[0].length) {
               break;
            }
            /**
             * capture the eligible tile
             */

            final T tile = sourceTiles[xTile][yTile];

            // A negative delta means the area begins inside this tile: the slice is read from that
            // far into the tile and placed at the area's origin. Otherwise it is read from the
            // tile's origin and placed delta pixels into the area.
            final int xTileOffset = xDeltaAreaOriginToTile < 0 ? Math.abs(xDeltaAreaOriginToTile) : 0;
            final int yTileOffset = yDeltaAreaOriginToTile < 0 ? Math.abs(yDeltaAreaOriginToTile) : 0;

            final int xAreaTile = Math.max(0, xDeltaAreaOriginToTile);
            final int yAreaTile = Math.max(0, yDeltaAreaOriginToTile);

            // Slice width is whichever is smaller: what remains of the area or what remains of the
            // tile. With tileWidth 256, areaX 300, areaWidth 400, tile 1 gives srcX 44, dstX 0,
            // width min(400, 212) = 212. Tile 2 gives srcX 0, dstX 212, width min(188, 256) = 188,
            // and tile 3 (delta 468) stops the loop. An areaWidth of 0 with areaX off a tile
            // boundary still adds one zero-width slice.
            final int tileSliceWidth = Math.min(areaWidth - xAreaTile, (tileWidth - xTileOffset));
            final int tileSliceHeight = Math.min(areaHeight - yAreaTile, (tileHeight - yTileOffset));

            tileSlices.add(new TileSlice<T>(tile, xTileOffset, yTileOffset, xAreaTile, yAreaTile, tileSliceWidth, tileSliceHeight));
         }
      }
      // Returns the same list the caller passed in, with slices appended in column-major order (x
      // outer, y inner).
      return tileSlices;

   }

   /**
    * Holds the scratch canvas's monitor while its font is read, the measurement is started and the
    * font is put back. measureTextOn only sets the font inside a queued task or hands the work to
    * a message reply, so the restore here happens when the request is issued.
    */
   public static void measureText(final String text, final String font, final CallbackParam<Integer> callback) {
      synchronized (CanvasDrawer.scratchCanvas) {
         final String currentFont = CanvasDrawer.scratchCanvas.getFont();
         CanvasDrawer.measureTextOn(CanvasDrawer.scratchCanvas, text, font, callback);
         CanvasDrawer.scratchCanvas.setFont(currentFont);
      }
   }

   /**
    * Results arrive only through the callback: on a cache hit via a queued task, for a ProxyCanvas
    * via the message-queue reply, otherwise via a queued task that measures on the given canvas.
    * Two misses for the same key before either finishes both measure, and the later put wins.
    */
   public static void measureTextOn(final ICanvas canvas, final String text, final String font, final CallbackParam<Integer> callback) {
      // Text and font joined with a fixed separator, so the same text in two fonts gets two cache
      // entries.
      final String key = text + new String( new char[] {(char) (int) Math.abs(95L)} ) + font;
      final Integer cached = CanvasDrawer.textWidthCache.get(key);
      // A hit still goes through enqueueTask instead of calling back inline.
      if (cached != null) {
         PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
            @Override
            public void perform() {
               callback.perform(cached);
            }
         });
      } else {
         // A ProxyCanvas cannot be measured here, so a MeasureTextRequest is sent through the
         // engine's message queue. The width from the MeasureTextResponse is cached before the
         // callback runs.
         if (canvas instanceof ProxyCanvas) {
            MapScreen.getGameEngine().getMessageQueue().dispatch(new MeasureTextRequest(text, font), new CallbackParam<MeasureTextResponse>() {
               @Override
               public void perform(final MeasureTextResponse response) {
                  CanvasDrawer.textWidthCache.put(key, response.getWidth());
                  callback.perform(response.getWidth());
               }

            });
         } else {
            // The font is set on the passed canvas and left that way after measuring. measureText
            // restores it only for the scratch canvas.
            PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
               @Override
               public void perform() {
                  canvas.setFont(font);
                  final double textDimensions = canvas.measureText(text);

                  // The cast to int truncates, so 41.8 is cached and returned as 41.
                  CanvasDrawer.textWidthCache.put(key, (int)textDimensions);
                  callback.perform((int)textDimensions);
               }
            });
         }
      }

   }

   //pre-allocated to calculate transforms without creating new instances
   private static RectangleMutable intersectRect = new RectangleMutable();
   /**
    * Receives the destination rectangle in drawImageInternal before it is clipped against
    * insertArea.
    */
   private static RectangleMutable scratchRect = new RectangleMutable();
   /**
    * Holds the flip matrix tX, which is then overwritten in place with its product with the
    * target's current transform.
    */
   private static float[] transformMatrix = new float[6];
   /**
    * Copy of the target canvas's transform. A first element of Float.MAX_VALUE marks that the
    * canvas reported none.
    */
   private static float[] currentTransform = new float[6];
   /**
    * Product buffer for multiplyTransforms. It is read back into the result array only after every
    * cell is computed.
    */
   private static float[][] resultMatrix = new float[3][3];
   private static float[][] matrixA = new float[3][3];
   /**
    * matrixA and matrixB hold the two operands expanded to 3x3 by fillMatrix.
    */
   private static float[][] matrixB = new float[3][3];

   // [00] [01] [02]
   // [10] [11] [12]
   // [20] [21] [22]

   private static void multiplyTransforms(float[] transformA, float[] transformB, float[] result) {
      // Both operands are copied into matrixA and matrixB before any output is written, so result
      // may be the same array as either input (drawImageInternal passes tX as both B and result).
      // The product is A × B on the row-vector layout from fillMatrix. Example: translate A =
      // (1,0,0,1,10,0) times mirror B = (-1,0,0,1,800,0) gives (-1,0,0,1,790,0).
      fillMatrix(transformA, matrixA);
      fillMatrix(transformB, matrixB);
      // Multiply the matrices
      for (int i = 0; i < resultMatrix.length; i++) {
         for (int j = 0; j < resultMatrix[i].length; j++) {
            float sum = 0;
            for (int k = 0; k < matrixB.length; k++) {
               sum += matrixA[i][k] * matrixB[k][j];
            }
            resultMatrix[i][j] = sum;
         }
      }

      // Flatten the result back into a 1D array (this is the result of combining the transform operations)
      result[0] = resultMatrix[0][0];
      // Reads the first two columns of each row back out; the third column is always 0,0,1 for
      // affine inputs and is dropped.
      result[1] = resultMatrix[0][1];
      result[2] = resultMatrix[1][0];
      result[3] = resultMatrix[1][1];
      result[4] = resultMatrix[2][0];
      result[5] = resultMatrix[2][1];
   }

   /**
    * Delegates to the canvas's drawRoundedRect with the same position, size and color.
    */
   public static void fillRectangle(final ICanvas canvas, final int x, final int y, final int width, final int height, final int color) {
      canvas.drawRoundedRect(x, y, width, height, color);
   }

   public static void translateCanvas(final ICanvas canvas, final int x, final int y) {
      canvas.translate(x, y);
   }

   /**
    * Expands a six-value transform (a,b,c,d,e,f) into rows [a b 0], [c d 0], [e f 1]. A point is
    * then the row vector [x y 1], with e and f as the translation.
    */
   private static void fillMatrix(float[] transformSource, float[][] transformDestination) {
      transformDestination[0][0] = transformSource[0];
      transformDestination[0][1] = transformSource[1];
      transformDestination[0][2] = 0;
      transformDestination[1][0] = transformSource[2];
      transformDestination[1][1] = transformSource[3];
      transformDestination[1][2] = 0;
      transformDestination[2][0] = transformSource[4];
      transformDestination[2][1] = transformSource[5];
      transformDestination[2][2] = 1;

   }

   /**
    * Clears from (0,0) to the canvas's reported width and height.
    */
   public static void clearCanvas(final ICanvas canvas) {
      canvas.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
   }

   /**
    * @return newly created canvas
    */
   public static ICanvas createCanvas(final int width, final int height) {
      // Shortcut for createCanvasWithFlags with both flags false.
      return CanvasDrawer.createCanvasWithFlags(width, height, false, false);
   }

   /**
    * @return newly created canvas
    */
   public static ICanvas createCanvasWithFlags(final int width, final int height, final boolean willReadFrequently, final boolean useNaiveRendering) {
      // Canvas creation always goes through the game engine's factory.
      return MapScreen.getGameEngine().createCanvas(width, height, willReadFrequently, useNaiveRendering);
   }

   public static void applyDefaultStyle(final ICanvas canvas) {
      // Assigns a fixed fill-style string; no other canvas state is changed.
      canvas.setFillStyle(new String(new char[]{(char) (int) Math.abs(114L), 'g', (char) (int) Math.abs(98.0),
            (char) (int) Math.abs(97.0F), '(', (char) (int) Math.abs(48.0F), ',', (char) Math.abs(32),
            (char) (int) Math.abs(48.0F), (char) Math.abs(44), (char) (int) Math.abs(32.0F),
            (char) (int) Math.abs(48L), (char) (int) Math.abs(44.0F), (char) Math.abs(32), '0',
            (char) (int) Math.abs(41L)}));
   }

   /**
    * Shared path for every public draw method. x, y, width and height select the source region in
    * unscaled source pixels. scaleRatioWidth and scaleRatioHeight are percentages (100 means 1:1),
    * and toX, toY place the region on toCanvas. insertArea, when non-null, clips the destination.
    * bitmapOrCanvas must be an ICanvas or a PlatformBitmap, because every other value is cast to
    * PlatformBitmap.
    */
   private static void drawImageInternal(Object bitmapOrCanvas, int x, int y, int width, int height, ICanvas toCanvas, int toX, int toY, Rectangle insertArea,
      final double scaleRatioWidth, final double scaleRatioHeight, final double alpha, final boolean hflip, final boolean vflip) {
      /**
       * Rounding values for pixel ops
       */
      toX = Math.round(toX);
      toY = Math.round(toY);
      /**
       * calculate all calculations required for insert area logic
       */
      final float scaleRatioWidthFactor = scaleRatioWidth != 100? (float)scaleRatioWidth / 100f : 1f;
      // Percent becomes a factor, for example 150 → 1.5. Exactly 100 is taken as 1 without
      // dividing.
      final float scaleRatioHeightFactor = scaleRatioHeight != 100? (float)scaleRatioHeight / 100f : 1f;
      // size of the drawn area on the target canvas
      int toWidthFinal = Math.round(width * scaleRatioWidthFactor);
      // Destination size in target pixels, for example width 40 at 150% → 60.
      int toHeightFinal = Math.round(height * scaleRatioHeightFactor);
      // source x in scaled units, source y in unscaled units
      int scaledX;
      // From here y holds the scaled source y, while unscaledY keeps the source-pixel value passed
      // to the draw call.
      int unscaledY;

      /**
       * adjust source and insertion area coordinates for insert area specifications
       */

      if (insertArea != null) {
         // The unclipped destination rectangle, in target pixels.
         scratchRect.setBounds(toX, toY, toWidthFinal, toHeightFinal);
         // The overlap with insertArea is written into intersectRect. Later lines read it from
         // there, not from the returned reference.
         final Rectangle intersection = RectangleUtil.rectangleSubtract(insertArea, scratchRect, intersectRect);
         // No overlap ends the call before any alpha or transform change, so no restore is needed.
         if (intersection == null) {
            return;
         } else {
            toWidthFinal = intersectRect.getWidth();
            toHeightFinal = intersectRect.getHeight();
            //reset x and y (source) to offset from requested source position which is clipped off
            scaledX = Math.round(x * scaleRatioWidthFactor) + (intersectRect.getMinX2() - toX);
            // The clipped-off destination pixels are converted back to source pixels. At 200%,
            // with toY 10, a clipped top of 30 and y 5: unscaledY = 5 + round(20 × 0.5) = 15, and
            // the scaled y below becomes round(5 × 2) + 20 = 30.
            unscaledY = y + Math.round((intersectRect.getMinY2() - toY) * (scaleRatioHeight != 100? 100f / ((float)scaleRatioHeight) : 1f));
            y = Math.round(y * scaleRatioHeightFactor) + intersectRect.getMinY2() - toY;
            //adjust width/height/x,y into non-scaled values
            x += Math.round((intersectRect.getMinX2() - toX) * (scaleRatioWidth != 100? 100f / ((float)scaleRatioWidth) : 1f));
            // The clipped destination size converted back to source pixels, so drawing
            // width×height into toWidthFinal×toHeightFinal keeps the scale. At 150%, 60 target
            // pixels → round(60 × 0.667) = 40.
            width = Math.round(toWidthFinal * (scaleRatioWidth != 100? 100f / ((float)scaleRatioWidth) : 1f));
            height = Math.round(toHeightFinal * (scaleRatioHeight != 100? 100f / ((float)scaleRatioHeight) : 1f));
            //reset x and y (dest) to proper position
            toX = intersectRect.getMinX2();
            // The destination now starts at the clipped rectangle's top-left corner.
            toY = intersectRect.getMinY2();
         }
      } else {
         // Without clipping, only the scaled source coordinates are needed.
         scaledX = Math.round(x * scaleRatioWidthFactor);
         unscaledY = y;
         y = Math.round(y * scaleRatioHeightFactor);
      }
      // Kept so the finally block can restore it; a null result is restored as the identity
      // transform.
      final float[] previousTransform = toCanvas.getTransformArray();

      currentTransform[0] = Float.MAX_VALUE;
      // The copy goes into the static currentTransform, so the skew adjustments below change only
      // the copy and not the values used for restoring.
      if (toCanvas.getTransformArray() != null) {
         System.arraycopy(toCanvas.getTransformArray(), 0, currentTransform, 0, currentTransform.length);
      }
      // Flipping works by drawing at the mirrored destination position under a mirroring
      // transform, so the pixels land back at the requested spot, reversed.
      if (hflip || vflip) {
         int flippedToX;
         int flipShiftX;
         /**
          * calculate where the image should end up on the canvas if flipped on both x and y axis
          */
         if (hflip) {
            // Mirrors the source region inside the scaled source width. Source width 100 at 100%,
            // scaledX 10 and toWidthFinal 30 give 100 - (10 + 30) = 60.
            scaledX = Math.round((bitmapOrCanvas instanceof ICanvas ? ((ICanvas) bitmapOrCanvas).getWidth() : ((PlatformBitmap) bitmapOrCanvas).getWidth()) * (scaleRatioWidth != 100?
               (float)scaleRatioWidth / 100f : 1f) - (scaledX + toWidthFinal));
            // The cast truncates when converting the mirrored start back to source pixels.
            x = (int) (scaledX * (scaleRatioWidth != 100? 100f / ((float)scaleRatioWidth) : 1f));
            // The mirrored destination x. Canvas width 800, toX 100 and width 30 give 670, so
            // flipShiftX is 570.
            flippedToX = toCanvas.getWidth() - (toX + toWidthFinal);
            //store value used for final position on flipped image to transform during @see multiplyTransforms(transform, tX);
            flipShiftX = flippedToX - toX;
         } else {
            flippedToX = toX;
            toX = 0;
            flipShiftX = 0;
         }

         if (vflip) {
            // Same mirroring on the vertical axis, in scaled source units; unscaledY is truncated
            // back to source pixels.
            y = Math.round((bitmapOrCanvas instanceof ICanvas ? ((ICanvas) bitmapOrCanvas).getHeight() : ((PlatformBitmap) bitmapOrCanvas).getHeight()) * (scaleRatioHeight != 100?
               (float)scaleRatioHeight / 100f : 1f) - (y + toHeightFinal));
            unscaledY = (int) (y * (scaleRatioHeight != 100? 100f / ((float)scaleRatioHeight) : 1f));
            // The mirrored destination y, for example height 600, toY 50 and height 20 give 530.
            toY = toCanvas.getHeight() - (toY + toHeightFinal);
         }

         //set scale factors for calculation on final position of flipped image

         final float[] tX = transformMatrix;

         // Flip matrix: a negative scale on each flipped axis, plus a translation by the canvas
         // size so the mirrored range maps back onto the canvas.
         tX[0] = hflip ? -1f : 1f;
         tX[1] = 0;
         tX[2] = 0;
         tX[3] = vflip ? -1f : 1f;
         // The translation uses the canvas width times the existing horizontal scale, or 1 when
         // there is no transform or that scale is 0. For width 800 and scale 2 this is 1600.
         tX[4] = hflip ? toCanvas.getWidth() * (currentTransform[0] == Float.MAX_VALUE || currentTransform[0] == 0f ? 1f : currentTransform[0]) : 0f;
         // The "no transform" test here still reads element 0, the sentinel slot, while the scale
         // used is element 3.
         tX[5] = vflip ? toCanvas.getHeight() * (currentTransform[0] == Float.MAX_VALUE || currentTransform[3] == 0f ? 1f : currentTransform[3]) : 0f;

         /**
          * properly transform the target canvas to emulate the two flip operations
          */

         if ((currentTransform[0] != Float.MAX_VALUE && currentTransform[1] != 0) ) {
            // Runs only when the canvas already has a transform whose b value (element 1) is
            // non-zero. hflip negates b and f and then shifts f by terms built from flipShiftX and
            // the destination; vflip negates b and f again.
            if (hflip) {
               final float incX1 = currentTransform[1] * flipShiftX;
               // b was checked non-zero just above, so this division is defined.
               final float offsetCanvasReverseBase = Math.abs((currentTransform[5] / currentTransform[1]));
               final float secondHorizontalShift = currentTransform[1] * ((toX - offsetCanvasReverseBase) * 2f + toWidthFinal);
               currentTransform[1] *= -1;
               currentTransform[5] *= -1;
               currentTransform[5] += incX1 + secondHorizontalShift;
            }
            if (vflip) {
               currentTransform[1] *= -1;
               currentTransform[5] *= -1;
            }
         }
         // When the canvas has a transform, tX becomes currentTransform × tX. Without one, the
         // bare flip matrix is used.
         if (currentTransform[0] != Float.MAX_VALUE) {
            multiplyTransforms(currentTransform, tX, tX);
         }
         // The canvas transform is set to the combined matrix; the finally block puts the saved
         // one back.
         toCanvas.setTransform(tX[0], tX[1], tX[2], tX[3], tX[4], tX[5]);
         // Drawing at the mirrored x under x → -x + 800 places [670,700) onto [100,130).
         toX = flippedToX;
      }
      // Alpha is changed only when it differs, and the same comparison decides the restore in
      // finally.
      final double originalAlpha = toCanvas.getGlobalAlpha();
      if (alpha != originalAlpha) {
         toCanvas.setGlobalAlpha(alpha);
      }
      try {
         // Skips zero or negative destination sizes, and regions that end at or before the scaled
         // source origin on either axis.
         if (toWidthFinal > 0 && toHeightFinal > 0 && scaledX + toWidthFinal > 0 && y + toHeightFinal > 0) {

            try {
               // Both paths receive unscaled source coordinates (x, unscaledY, width, height) and
               // the final destination rectangle.
               if (bitmapOrCanvas instanceof ICanvas) {
                  drawCanvasTo((ICanvas) bitmapOrCanvas, toCanvas, x, unscaledY, width, height, toX, toY, toWidthFinal, toHeightFinal);
               } else {
                  drawPlatformBitmap((PlatformBitmap) bitmapOrCanvas, toCanvas, x, unscaledY, width, height, toX, toY, toWidthFinal, toHeightFinal);
               }
            } catch (final Throwable t) {
               // Source dimensions, read through the matching type, for the error message.
               final String sourceSize = bitmapOrCanvas instanceof ICanvas
                  ? ((ICanvas) bitmapOrCanvas).getWidth() + new String(new char[]{(char) Math.abs(120)}) + ((ICanvas) bitmapOrCanvas).getHeight()
                  : ((PlatformBitmap) bitmapOrCanvas).getWidth() + new String(new char[]{(char) (int) Math.abs(120.0)}) + ((PlatformBitmap) bitmapOrCanvas).getHeight();
               // Any failure from the draw call is rethrown as a RuntimeException. Its message
               // carries the scaled and unscaled source coordinates, the destination position and
               // size, the source and target sizes and insertArea, with the original throwable as
               // cause.
               throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(69.0F), (char) (int) Math.abs(114.0), 'r',
                     (char) (int) Math.abs(111.0), 'r', ' ', (char) (int) Math.abs(100.0), 'u', (char) (int) Math.abs(114L),
                     (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), (char) Math.abs(103), ' ',
                     (char) (int) Math.abs(100.0), (char) (int) Math.abs(114.0F), 'a', (char) Math.abs(119),
                     (char) (int) Math.abs(32L), (char) (int) Math.abs(111L), (char) (int) Math.abs(112.0), 'e',
                     (char) (int) Math.abs(114L), 'a', (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F),
                     (char) (int) Math.abs(111L), (char) (int) Math.abs(110L), ' ', (char) Math.abs(40), (char) Math.abs(115),
                     (char) (int) Math.abs(120.0F), '='}) + scaledX
                  + new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32L), 's',
                     (char) (int) Math.abs(121.0), (char) (int) Math.abs(61.0F)}) + y
                  + new String(new char[]{',', (char) (int) Math.abs(32.0F), (char) Math.abs(119), 'i',
                     (char) (int) Math.abs(100.0F), 't', (char) (int) Math.abs(104L), (char) Math.abs(61)}) + toWidthFinal
                  + new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32L), 'h',
                     (char) (int) Math.abs(101.0F), (char) Math.abs(105), 'g', (char) (int) Math.abs(104.0F),
                     (char) Math.abs(116), '='}) + toHeightFinal
                  + new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0F),
                     (char) Math.abs(120), (char) (int) Math.abs(32.0F), (char) Math.abs(117), 'n', 's',
                     (char) (int) Math.abs(99.0F), (char) Math.abs(97), (char) (int) Math.abs(108.0),
                     (char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0)}) + x
                  + new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L),
                     (char) (int) Math.abs(115.0F), (char) (int) Math.abs(121L), (char) Math.abs(32),
                     (char) (int) Math.abs(117L), 'n', (char) (int) Math.abs(115.0F), 'c',
                     (char) (int) Math.abs(97.0F), 'l', 'e', (char) (int) Math.abs(100.0),
                     (char) (int) Math.abs(32.0F), '=', ' '}) + unscaledY
                  + new String(new char[]{(char) (int) Math.abs(44.0F), (char) Math.abs(32), (char) (int) Math.abs(100.0F), 'x',
                     (char) (int) Math.abs(61L)}) + toX
                  + new String(new char[]{(char) (int) Math.abs(44.0F), ' ', (char) (int) Math.abs(100L), 'y',
                     (char) Math.abs(61)}) + toY
                  + new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32L), (char) Math.abs(115),
                     (char) Math.abs(111), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(114.0F),
                     (char) (int) Math.abs(99.0), 'e', (char) (int) Math.abs(32.0F),
                     (char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(122.0),
                     (char) (int) Math.abs(101.0F), '='}) + sourceSize
                  + new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L), 't', 'a',
                     (char) (int) Math.abs(114.0F), (char) (int) Math.abs(103.0), (char) (int) Math.abs(101.0F),
                     (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F), 'c',
                     (char) (int) Math.abs(97L), (char) (int) Math.abs(110L), (char) Math.abs(118),
                     (char) Math.abs(97), (char) (int) Math.abs(115.0), (char) Math.abs(32), 's', 'i',
                     (char) (int) Math.abs(122.0), (char) (int) Math.abs(101L), ' ', (char) Math.abs(61),
                     (char) (int) Math.abs(32.0)}) + toCanvas.getWidth()
                  + new String(new char[]{(char) (int) Math.abs(47L)}) + toCanvas.getHeight()
                  + new String(new char[]{(char) (int) Math.abs(44L), ' ', (char) (int) Math.abs(99.0F),
                     (char) (int) Math.abs(108.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(112.0),
                     'p', (char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(103.0F), ' ',
                     (char) (int) Math.abs(114.0F), 'e', (char) (int) Math.abs(99.0F),
                     (char) (int) Math.abs(116L), (char) Math.abs(97), (char) Math.abs(110), 'g', 'l', 'e',
                     (char) Math.abs(32), '=', (char) (int) Math.abs(32L)}) + insertArea, t);
            }
         }
      }
      finally {
         // Runs even after a draw failure, so a changed alpha never stays on the target.
         if (alpha != originalAlpha) {
            toCanvas.setGlobalAlpha(originalAlpha);
         }

         // The transform is restored only when a flip changed it, using the identity (1,0,0,1,0,0)
         // when none was saved.
         if (hflip || vflip) {
            toCanvas.setTransform(previousTransform != null ? previousTransform[0] : 1, previousTransform != null ? previousTransform[1] : 0, previousTransform != null ? previousTransform[2] : 0,
               previousTransform != null ? previousTransform[3] : 1, previousTransform != null ? previousTransform[4] : 0, previousTransform != null ? previousTransform[5] : 0);
         }
      }
   }

   /**
    * Source width and height are rounded to whole pixels before drawCanvasRegion; position and
    * destination size pass through as given.
    */
   private static void drawCanvasTo(ICanvas fromCanvas, ICanvas toCanvas, double x, double y, double width, double height, double toX, double toY, double toWidthFinal, double toHeightFinal) {
      toCanvas.drawCanvasRegion(fromCanvas, x, y, Math.round(width), Math.round(height), toX, toY, toWidthFinal, toHeightFinal);
   }

   /**
    * All values pass through unchanged to drawImageRegion.
    */
   private static void drawPlatformBitmap(PlatformBitmap bitmap, ICanvas canvas, double x, double y, double width, double height, double toX, double toY, double toWidthFinal, double toHeightFinal) {
      canvas.drawImageRegion(bitmap, x, y, width, height, toX, toY, toWidthFinal, toHeightFinal);
   }

   /**
    * One percentage scales both axes.
    */
   public static void drawBitmapScaled(final PlatformBitmap bitmap, final ICanvas toCanvas, final int toX, final int toY, final int x, final int y, final int width, final int height, final Rectangle insertArea, final double scale, final double alpha) {
      CanvasDrawer.drawImageInternal(bitmap, x, y, width, height, toCanvas, toX, toY, insertArea, scale, scale, alpha, false, false);
   }

   /**
    * Source region with independent per-axis percentages and optional flips.
    */
   public static void drawCanvasRegionFlipped(final ICanvas fromCanvas, final ICanvas toCanvas, final int toX, final int toY, final int x, final int y, final int width, final int height, final Rectangle insertArea, final double scaleX, final double scaleY, final double alpha, final boolean hflip, final boolean vflip) {
      CanvasDrawer.drawImageInternal(fromCanvas, x, y, width, height, toCanvas, toX, toY, insertArea, scaleX, scaleY, alpha, hflip, vflip);
   }

   /**
    * The integer percentage is widened to double for both axes.
    */
   public static void drawCanvasRegionScaled(final ICanvas fromCanvas, final ICanvas toCanvas, final int toX, final int toY, final int x, final int y, final int width, final int height, final Rectangle insertArea, final int scale, final double alpha) {
      CanvasDrawer.drawImageInternal(fromCanvas, x, y, width, height, toCanvas, toX, toY, insertArea, (double)scale, (double)scale, alpha, false, false);
   }

   /**
    * Full source canvas at 100% and opacity 1.
    */
   public static void drawCanvasAt(final ICanvas fromCanvas, final ICanvas toCanvas, final int toX, final int toY, final Rectangle insertArea) {
      drawCanvasPercentAt(fromCanvas, toCanvas, toX, toY, insertArea, 100);
   }
   public static void drawCanvasWithOpacity(final ICanvas fromCanvas, final ICanvas toCanvas, final int toX, final int toY, final Rectangle insertArea, final double alpha) {
      // Full source canvas at 100% with the given opacity.
      CanvasDrawer.drawCanvasScaled(fromCanvas, toCanvas, toX, toY, insertArea, 100, alpha);
   }

   public static void drawCanvasScaled(final ICanvas fromCanvas, final ICanvas toCanvas, final int toX, final int toY, final Rectangle insertArea, final int scale, final double alpha) {
      // Always draws the whole source canvas starting at (0,0).
      CanvasDrawer.drawImageInternal(fromCanvas, 0, 0, fromCanvas.getWidth(), fromCanvas.getHeight(), toCanvas, toX, toY, insertArea, (double)scale, (double)scale, alpha, false, false);
   }

   public static void drawCanvasSized(final ICanvas fromCanvas, final ICanvas toCanvas, final int toX, final int toY, final Rectangle insertArea, final int width, final int height, final double alpha) {
      // width and height are passed as the scale percentages, not pixel sizes, so 50 and 50 draw
      // the canvas at half its width and height.
      CanvasDrawer.drawImageInternal(fromCanvas, 0, 0, fromCanvas.getWidth(), fromCanvas.getHeight(), toCanvas, toX, toY, insertArea, (double)width, (double)height, alpha, false, false);
   }

   public static void drawBitmap(final PlatformBitmap bitmap, final ICanvas canvas, final int toX, final int toY, final Rectangle insertArea) {
      // Whole bitmap at 100% with opacity 1 and no flip.
      CanvasDrawer.drawImageInternal(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), canvas, toX, toY, insertArea, 100d, 100d, 1d, false, false);
   }

   public static void drawBitmapWithOpacity(final PlatformBitmap bitmap, final ICanvas canvas, final int toX, final int toY, final Rectangle insertArea, final double alpha) {
      CanvasDrawer.drawImageInternal(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), canvas, toX, toY, insertArea, 100d, 100d, alpha, false, false);
   }

   public static void drawBitmapScaledWithOpacity(final PlatformBitmap bitmap, final ICanvas canvas, final int toX, final int toY, final Rectangle insertArea, final double scale, final double alpha) {
      // Whole bitmap with one percentage for both axes.
      CanvasDrawer.drawImageInternal(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), canvas, toX, toY, insertArea, scale, scale, alpha, false, false);
   }

   public static void drawBitmapScaledXY(final PlatformBitmap bitmap, final ICanvas canvas, final int toX, final int toY, final Rectangle insertArea, final double scaleX, final double scaleY, final double alpha) {
      // Whole bitmap with separate horizontal and vertical percentages.
      CanvasDrawer.drawImageInternal(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), canvas, toX, toY, insertArea, scaleX, scaleY, alpha, false, false);
   }

   public static void drawBitmapScaledFlipped(final PlatformBitmap bitmap, final ICanvas canvas, final int toX, final int toY, final Rectangle insertArea, final double scaleX, final double scaleY, final double alpha, final boolean hflip, final boolean vflip) {
      // Whole bitmap with per-axis percentages and optional flips.
      CanvasDrawer.drawImageInternal(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), canvas, toX, toY, insertArea, scaleX, scaleY, alpha, hflip, vflip);
   }

   public static void drawBitmapFlipped(final PlatformBitmap bitmap, final ICanvas canvas, final int toX, final int toY, final int x, final int y, final int width, final int height, final Rectangle insertArea, final double scaleX, final double scaleY, final double alpha, final boolean hflip, final boolean vflip) {
      // Source region of a bitmap with per-axis percentages and optional flips.
      CanvasDrawer.drawImageInternal(bitmap, x, y, width, height, canvas, toX, toY, insertArea, scaleX, scaleY, alpha, hflip, vflip);
   }

   public static void drawCanvasPercentAt(final ICanvas fromCanvas, final ICanvas toCanvas, final int toX, final int toY, final Rectangle insertArea, final int scale) {
      // Full canvas at the given percentage with opacity 1.
      CanvasDrawer.drawCanvasScaled(fromCanvas, toCanvas, toX, toY, insertArea, scale, 1.0f);
   }

   /**
    * Returns a new canvas of the source's size with the source drawn at (0,0).
    */
   public static ICanvas copyCanvas(final ICanvas source, final double alpha, final boolean hflip, final boolean willReadFrequently) {
      final ICanvas result = MapScreen.getGameEngine().createCanvas(source.getWidth(), source.getHeight(), willReadFrequently, false);
      if (hflip) {
         // Translate then scale maps x to width - x, mirroring the copy horizontally. This
         // transform stays on the returned canvas.
         result.translate(result.getWidth(), 0d);
         result.scale(-1d, 1d);
      }
      // Only values below 1 are applied; 1 or more draws at the canvas's current alpha.
      if (alpha < 1.0) {
         result.setGlobalAlpha(alpha);
      }
      result.drawCanvas(source, 0d, 0d);
      if (alpha < 1.0) {
         // Puts alpha back to 1 after the single draw.
         result.setGlobalAlpha(1.0f);
      }
      return result;
   }

   /**
    * Returns a new list. It visits the same tiles as collectTiles but derives offsets from area
    * origin minus tile origin. With tile size 256, areaX 300 and areaSizeX 400, tile 1 yields srcX
    * 0, dstX 44, width 212, and tile 2 yields srcX 212, dstX 0, width 188.
    */
   public static <T> List<TileSlice<T>> collectTilesBounded(final T[][] tiles, final int tileSizeX, final int tileSizeY, final int areaX, final int areaY, final int areaSizeX, final int areaSizeY) {
      final List<TileSlice<T>> tileSlices = new ArrayList<TileSlice<T>>();
      // Continues while the tile's start lies before the area's right edge; the start is aligned
      // as in collectTiles.
      for (int x = Math.max(0, areaX - areaX % tileSizeX); areaX + areaSizeX > x; x += tileSizeX) {
         /**
          * check for horizontal completion
          */
         int xIter = x / tileSizeX;
         // Stops at the end of the grid; an empty grid yields an empty list.
         if (xIter >= tiles.length) {
            break;
         }
         for (int y = Math.max(0, areaY - areaY % tileSizeY); areaY + areaSizeY > y; y += tileSizeY) {
            int yIter = y / tileSizeY;

            // Like collectTiles, column length is read from the first column.
            if (yIter >= tiles[0].length) {
               break;
            }
            /**
             * capture the eligible tile
             */

            final T tile = tiles[xIter][yIter];

            // Area origin minus tile origin, with the opposite sign to collectTiles' delta.
            int tileXFinal = areaX - xIter * tileSizeX;
            int tileYFinal = areaY - yIter * tileSizeY;

            // A negative value becomes the tile offset and a positive value becomes the area
            // offset, each 0 otherwise.
            int tileSliceTileXOffset = tileXFinal < 0 ? Math.abs(tileXFinal) : 0;
            int tileSliceTileYOffset = tileYFinal < 0 ? Math.abs(tileYFinal) : 0;

            int tileSliceAreaXOffset = Math.max(0, tileXFinal);
            int tileSliceAreaYOffset = Math.max(0, tileYFinal);


            // Simplifies to the tile size minus the area offset.
            int tileSliceAreaWidth = (areaSizeX - (tileSliceAreaXOffset + areaSizeX - tileSizeX));
            int tileSliceAreaHeight = (areaSizeY - (tileSliceAreaYOffset + areaSizeY - tileSizeY));
          //clip off calculated off overflow
            tileSliceAreaWidth = Math.min(tileSliceAreaWidth, (areaSizeX - tileSliceTileXOffset));
            // Then limited to the area size minus the tile offset.
            tileSliceAreaHeight = Math.min(tileSliceAreaHeight, (areaSizeY - tileSliceTileYOffset));
            tileSlices.add(new TileSlice<T>(tile, tileSliceTileXOffset, tileSliceTileYOffset, tileSliceAreaXOffset, tileSliceAreaYOffset, tileSliceAreaWidth, tileSliceAreaHeight));

         }
      }
      return tileSlices;
   }

   /**
    * Convenience form of collectTiles that allocates and returns a new list.
    */
   public static <T> List<TileSlice<T>> collectTilesList(final T[][] sourceTiles, final int tileWidth, final int tileHeight, final int areaX, final int areaY, final int areaWidth, final int areaHeight) {
      final List<TileSlice<T>> tileSlices = new ArrayList<TileSlice<T>>();
      CanvasDrawer.collectTiles(sourceTiles, tileWidth, tileHeight, areaX, areaY, areaWidth, areaHeight, tileSlices);

      return tileSlices;
   }
}
