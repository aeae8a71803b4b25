/*
 * Static helpers for an ICanvas fall into three groups. The first maps a visible screen rectangle
 * onto a column-by-row grid of tiles and yields, for each tile, a source offset, a target position
 * and a size. The second measures text width through a cache keyed by text and font, and hands the
 * result to a callback from a queued task or a worker message reply. The third is a set of public
 * draw wrappers that all funnel into drawImageCore, which scales, clips, mirrors through the
 * target transform, sets alpha, draws and then restores the canvas. The static scratch buffers
 * below are shared by every drawImageCore call, so each call overwrites what the previous one left
 * there.
 */
package privabex.engine.client.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.worker.message.frommain.MeasureTextResponse;
import privabex.engine.client.worker.message.fromworker.MeasureTextRequest;
import privabex.engine.client.worker.proxy.CanvasProxy;

/**
 * Utility helpers for working with {@link ICanvas} instances.
 * <p>
 * Includes caching of text measurement, tiling helpers, coordinate
 * transformations and draw helpers that account for zoom/scale and clipping.
 */
public class ICanvasUtil {
    /**
     * Created while the class initializes, so PrivabexEngineCore.getPlatform() must already return
     * a platform the first time any member of this class is used. This canvas is also the lock
     * object in measureTextLocked.
     */
    private static ICanvas scratchCanvas = createCanvas(1, 1);
    /**
     * Maps text + "_" + fontName to a width truncated to int, for example "Hi_12px Arial" to 41.
     * Entries are added by measureText and never removed here.
     */
    private static Map<String, Integer> measureCache = new HashMap<>();
    /**
     * Receives the intersection of the clipping rectangle and the scaled target rectangle in
     * drawImageCore.
     */
    private static RectangleMutable clipResult = new RectangleMutable();
    /**
     * Holds the scaled target rectangle (dx, dy, width, height) that drawImageCore intersects with
     * the clipping rectangle.
     */
    private static RectangleMutable clipInput = new RectangleMutable();
    /**
     * Six-entry affine matrix in the layout fillMatrix reads; it holds the mirror matrix and then
     * its product with the current transform.
     */
    private static float[] transformBuffer = new float[6];
    /**
     * Copy of the target canvas transform; entry 0 set to Float.MAX_VALUE marks that the canvas
     * reported no transform array.
     */
    private static float[] currentTransform = new float[6];
    /**
     * Work matrices for multiplyMatrices, filled from six-entry arrays on every call.
     */
    private static float[][] resultMatrix = new float[3][3];
    private static float[][] leftMatrix = new float[3][3];
    private static float[][] rightMatrix = new float[3][3];

    // x and y are the position of the visible screen
    // dx/dy is the position inside the target canvas
    public static <T> List<RenderPosition<T>> computeTiles(T[][] tiles, int tileWidth, int tileHeight, int x, int y, int screenWidth, int screenHeight) {
        // Walks columns by tile-start pixel and rows inside each column, with tiles indexed
        // [column][row] and the row count taken from tiles[0]; an empty outer array breaks at
        // column 0 before tiles[0] is read, giving an empty list.
        List<RenderPosition<T>> result = new ArrayList<>();
        // Java's % rounds toward zero, so an x between -tileWidth and 0 starts at column 0. Below
        // -tileWidth, the start is raised to column 0 too. A tileWidth of 0 throws
        // ArithmeticException here.
        for(int curXPadded = Math.max(0, x - (x % tileWidth)); x + screenWidth > curXPadded; curXPadded += tileWidth) {
            // A column index past the grid ends the whole walk, since later columns lie further
            // right.
            int curX = curXPadded / tileWidth;
            if(curX >= tiles.length) {
                break;
            }
            for(int curYPadded = Math.max(0, y - (y % tileHeight)); y + screenHeight > curYPadded; curYPadded += tileHeight) {
                int curY = curYPadded / tileHeight;
                if(curY >= tiles[0].length) {
                    break;
                }
                T tile = tiles[curX][curY];
                // sx is the screen x minus the tile's left edge: positive while the tile starts
                // left of x, negative once it starts right of x.
                int sx = (int) (x - (curX * tileWidth));// field of the tile (start)
                int sy = (int) (y - (curY * tileHeight));
                int sxTmp = sx < 0 ? Math.abs(sx) : 0;
                int syTmp = sy < 0 ? Math.abs(sy) : 0;
                // The positive part of sx becomes dx and the magnitude of a negative sx becomes
                // sxTmp; with tileWidth 100 and x 150, column 1 gives sx 50, so dx is 50 and sxTmp
                // is 0.
                int dx = Math.max(0, sx);// target field on the canvas to draw to (start)
                int dy = Math.max(0, sy);// target field on the canvas to draw to (start)
                // The first term simplifies to tileWidth - dx, so the width is min(tileWidth - dx,
                // screenWidth - sxTmp); in the column-1 case that is min(50, 200), which is 50.
                int width = Math.min(screenWidth - (dx + screenWidth - tileWidth), screenWidth - sxTmp);
                int height = Math.min(screenHeight - (dy + screenHeight - tileHeight), screenHeight - syTmp);
                RenderPosition<T> info = new RenderPosition<>(tile, sxTmp, syTmp, dx, dy, width, height);
                result.add(info);
            }
        }
        return result;
    }

    /**
     * Same layout as appendTiles, collected into a new list.
     */
    public static <T> List<RenderPosition<T>> computeTilesBuffered(T[][] tiles, int tileWidth, int tileHeight, int x, int y, int screenWidth, int screenHeight) {
        return appendTiles(tiles, tileWidth, tileHeight, x, y, screenWidth, screenHeight, new ArrayList<>());
    }

    /**
     * Appends to the caller's list and returns that same list, so one list can be reused across
     * frames after clearing it. The outer loop has no condition and leaves only through the
     * return, once a column starts at or past the right screen edge or past the grid. A tileWidth
     * or tileHeight of 0 throws ArithmeticException at the modulo.
     */
    public static <T> List<RenderPosition<T>> appendTiles(T[][] tiles, int tileWidth, int tileHeight, int x, int y, int screenWidth, int screenHeight, List<RenderPosition<T>> result) {
        for(int curXPadded = Math.max(0, x - (x % tileWidth)); ; curXPadded += tileWidth) {
            int curX = curXPadded / tileWidth;
            // Negative when the tile begins left of the screen; for tileWidth 100, x 150 and
            // column 1 this is -50, and for column 2 it is 50.
            int dx = (curX * tileWidth) - x;// target field on the canvas to draw to (start)
            if(dx >= screenWidth || curX >= tiles.length) {
                return result;
            }
            for(int curYPadded = Math.max(0, y - (y % tileHeight)); ; curYPadded += tileHeight) {
                int curY = curYPadded / tileHeight;
                int dy = (curY * tileHeight) - y;
                // Rows end with break, not return, so the next column is still visited.
                if(dy >= screenHeight || curY >= tiles[0].length) {
                    break;
                }
                T tile = tiles[curX][curY];
                // The hidden left part of the tile becomes the source offset: for dx -50, sx is 50
                // and targetX is 0.
                int sx = dx < 0 ? Math.abs(dx) : 0;// field of the tile (start)
                int sy = dy < 0 ? Math.abs(dy) : 0;
                int targetX = Math.max(0, dx);// target field on the canvas to draw to (start)
                int targetY = Math.max(0, dy);// target field on the canvas to draw to (start)
                // Continuing the example with screenWidth 200: column 1 gives min(200, 50), which
                // is 50; column 2 gives targetX 50 and min(150, 100), which is 100.
                int width = Math.min(screenWidth - targetX, tileWidth - sx);// usually tileWidth but not if the tile is currently partially outside the visible screen part
                int height = Math.min(screenHeight - targetY, tileHeight - sy);// dito
                RenderPosition<T> info = new RenderPosition<>(tile, sx, sy, targetX, targetY, width, height);
                result.add(info);
            }
        }
    }

    /**
     * One draw step: copy width x height pixels from (sx, sy) inside renderable to (dx, dy) on the
     * target, with the same size on both sides and no scaling. Fields are public and mutable.
     */
    public static class RenderPosition<T> {
        public int sx;
        public int sy;
        public int dx;
        public int dy;
        public int width;
        public int height;
        public T renderable;

        public RenderPosition(T renderable, int sx, int sy, int dx, int dy, int width, int height) {
            this.renderable = renderable;
            this.sx = sx;
            this.sy = sy;
            this.dx = dx;
            this.dy = dy;
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return "sx/sy=" + sx + "/" + sy + ", dx/dy=" + dx + "/" + dy + ", width/height=" + width + "/" + height + ", renderable=" + renderable;
        }
    }

    /**
     * The width arrives through the callback, not as a return value; holding the scratch canvas
     * lock serializes callers that share its font state.
     */
    public static void measureTextLocked(String text, String fontName, final CallbackParam<Integer> callback) {
        synchronized(scratchCanvas) {
            // the shared canvas keeps its previous font
            String savedFont = scratchCanvas.getFont();
            measureText(scratchCanvas, text, fontName, callback);
            scratchCanvas.setFont(savedFont);
        }
    }

    /**
     * Picks one of three paths: a cache hit, a request to the main side when the canvas is a
     * CanvasProxy, or a queued measurement on the given canvas. Only the last two paths fill the
     * cache.
     */
    public static void measureText(ICanvas canvas, String text, String fontName, final CallbackParam<Integer> callback) {
        final String cacheKey = text + "_" + fontName;
        final Integer cacheEntry = measureCache.get(cacheKey);
        // A hit still delivers through a queued task rather than calling back directly, matching
        // the queued timing of the direct path.
        if(cacheEntry != null /* only when font + text are the same */) {
            PrivabexEngineCoreLoader.getInstance().enqueueTask(new VoidCallback() {
                @Override
                public void perform() {
                    callback.perform(cacheEntry);
                }
            });
        }
        else if(canvas instanceof CanvasProxy) {
            // A proxy canvas cannot measure locally, so the text and font go to the main side and
            // the reply's width is cached and passed on.
            MeasureTextRequest request = new MeasureTextRequest(text, fontName);
            PrivabexEngineCore.getPlatform().getWorkerContext().postMessageToMain(request, new CallbackParam<MeasureTextResponse>() {
                @Override
                public void perform(MeasureTextResponse result) {
                    measureCache.put(cacheKey, result.getWidth());
                    callback.perform(result.getWidth());
                }
            });
        }
        else {
            // Setting the font and measuring both happen inside the queued task, so the canvas
            // font changes only when that task runs.
            PrivabexEngineCoreLoader.getInstance().enqueueTask(new VoidCallback() {
                @Override
                public void perform() {
                    canvas.setFont(fontName);
                    final double targetWidth = canvas.measureTextWidth(text);
                    // The double width is truncated, for example 41.7 becomes 41, and the same int
                    // is cached and reported.
                    measureCache.put(cacheKey, (int) targetWidth);
                    callback.perform((int) targetWidth);
                }
            });
        }
    }

    /**
     * Passes all five values unchanged to the canvas.
     */
    public static void fillRect(ICanvas canvas, int x, int y, int w, int h, int r) {
        canvas.fillRect(x, y, w, h, r);
    }

    /**
     * Treats each six-entry array as the 3x3 affine matrix fillMatrix builds and writes the six
     * variable entries of m1 times m2 into target. The inputs are copied into leftMatrix and
     * rightMatrix first, so target may be m1 or m2, as the call in drawImageCore relies on. For
     * example, m1 [2,0,0,2,0,0] times m2 [-1,0,0,1,W,0] gives [-2,0,0,2,W,0].
     */
    private static void multiplyMatrices(float[] m1, float[] m2, float[] target) {
        fillMatrix(m1, leftMatrix);
        fillMatrix(m2, rightMatrix);
        for(int i = 0; i < resultMatrix.length; i++) {
            for(int j = 0; j < resultMatrix[i].length; j++) {
                float sum = 0;
                for(int k = 0; k < rightMatrix.length; k++) {
                    sum += leftMatrix[i][k] * rightMatrix[k][j];
                }
                resultMatrix[i][j] = sum;
            }
        }
        target[0] = resultMatrix[0][0];
        target[1] = resultMatrix[0][1];
        target[2] = resultMatrix[1][0];
        target[3] = resultMatrix[1][1];
        target[4] = resultMatrix[2][0];
        target[5] = resultMatrix[2][1];
    }

    /**
     * Passes the offset straight to the canvas.
     */
    public static void setOffset(ICanvas canvasTo, int offsetX, int offsetY) {
        canvasTo.setOffset(offsetX, offsetY);
    }

    /**
     * Row layout is [v0 v1 0], [v2 v3 0], [v4 v5 1], so v4 and v5 are the translation row of a
     * row-vector affine matrix.
     */
    private static void fillMatrix(float[] values, float[][] m) {
        m[0][0] = values[0];
        m[0][1] = values[1];
        m[0][2] = 0;
        m[1][0] = values[2];
        m[1][1] = values[3];
        m[1][2] = 0;
        m[2][0] = values[4];
        m[2][1] = values[5];
        m[2][2] = 1;
    }

    /**
     * Clears the full width by height area starting at the origin.
     */
    public static void clearCanvas(ICanvas canvas) {
        canvas.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /**
     * Not opaque and setTransform false; the static initializer uses this method, so the platform
     * must exist before the class loads.
     */
    public static ICanvas createCanvas(int width, int height) {
        return createCanvasWithOptions(width, height, false, false);
    }

    public static ICanvas createCanvasWithOptions(int width, int height, boolean opaque, boolean setTransform) {
        return PrivabexEngineCore.getPlatform().createCanvas(width, height, opaque, setTransform);
    }

    /**
     * Fills with a color whose alpha is 0.
     */
    public static void clearTransparent(ICanvas canvas) {
        canvas.fillWithColor("rgba(0, 0, 0, 0)");
    }

    /**
     * Sizes ending in Unscaled are source pixels, while sx, sy, width and height are target pixels
     * after scaling by percent. The source rectangle (sxUnscaled, syUnscaled, sourceWidth,
     * sourceHeight) is drawn into the target rectangle (dx, dy, width, height). Alpha and any
     * mirror transform are restored before the method returns or rethrows.
     */
    private static void drawImageCore(Object sourceFromCanvas, int sxUnscaled/* before scaling */, int syUnscaled, int sourceWidth, int sourceHeight, ICanvas canvasTo/* target canvas */, int dxUnscaled, int dyUnscaled, Rectangle clippingRectangle, double scaleX /* in 100% format */, double scaleY, double alpha, boolean flipHorizontal/*mirror*/, boolean flipVertical/*mirror*/) {
        int dx = Math.round(dxUnscaled);
        int dy = Math.round(dyUnscaled);
        // Scale is a percentage and results are truncated: a sourceWidth of 64 at scaleX 150 gives
        // 96, and at 33 it gives (int) 21.12, which is 21.
        int width = (int) (sourceWidth * (scaleX != 100 ? ((float) scaleX / 100f) : 1f));
        int height = (int) (sourceHeight * (scaleY != 100 ? ((float) scaleY / 100f) : 1f));
        int sx = (int) (sxUnscaled * (scaleX != 100 ? ((float) scaleX / 100f) : 1f)), sy = (int) (syUnscaled * (scaleY != 100 ? ((float) scaleY / 100f) : 1f));

        if(clippingRectangle != null) {
            // limit to the rectangle of the target canvas used in clipping mode
            clipInput.set(dx, dy, width, height);
            // A null intersection means nothing is visible, so the method returns before touching
            // alpha or the transform.
            if(RectangleUtil.intersection(clippingRectangle, clipInput, clipResult) != null) {
                width = clipResult.getWidth();
                height = clipResult.getHeight();
                // Source offsets shift by the amount cut off the target, scaled back to source
                // pixels. With scale 150, dx -20 and a clip from 0 to 50, sx grows by 20,
                // sxUnscaled by (int) 13.33, which is 13, sourceWidth becomes (int) 33.3, which is
                // 33, and dx becomes 0.
                sx += clipResult.getX() - dx;
                sy += clipResult.getY() - dy;
                sxUnscaled += (int) ((clipResult.getX() - dx) * (scaleX != 100 ? (100f / (float) scaleX) : 1f));
                syUnscaled += (int) ((clipResult.getY() - dy) * (scaleY != 100 ? (100f / (float) scaleY) : 1f));
                sourceWidth = (int) (width * (scaleX != 100. ? (100f / (float) scaleX) : 1f));
                sourceHeight = (int) (height * (scaleY != 100. ? (100f / (float) scaleY) : 1f));
                dx = clipResult.getX();
                dy = clipResult.getY();
            }
            else {
                return;
            }
        }
        // Kept to restore the transform afterwards; a null value makes the restore fall back to
        // identity.
        float[] originalTransform = canvasTo.getTransformArray();
        currentTransform[0] = Float.MAX_VALUE;
        // getTransformArray is called again here; six entries are copied into the shared buffer so
        // the later edits do not touch the canvas's own array.
        if(canvasTo.getTransformArray() != null) {
            System.arraycopy(canvasTo.getTransformArray(), 0, currentTransform, 0, currentTransform.length);
        }
        if(flipHorizontal || flipVertical) {
            int tmpX = dx, xDeltaWithoutOffset = 0;
            if(flipHorizontal) {
                float wd = (sourceFromCanvas instanceof ICanvas ? ((ICanvas) sourceFromCanvas).getWidth() : ((PlatformBitmap) sourceFromCanvas).getWidth()) * (scaleX != 100 ? ((float) scaleX / 100f) : 1f);
                // Mirrors the source region inside the scaled source width: with a 100-wide
                // source, sx 10 and width 30, sx becomes 60.
                sx = (int) (wd - (sx + width));// right to left
                sxUnscaled = (int) (sx * (scaleX != 100 ? (100f / (float) scaleX) : 1f));
                // Mirrors the target position inside the canvas: with canvas width 800, dx 100 and
                // width 30, tmpX is 670, and the transform x to 800 - x puts the pixels at 100 to
                // 130 again, reversed.
                tmpX = canvasTo.getWidth() - (dx + width);
                xDeltaWithoutOffset = tmpX - dx;
            }
            if(flipVertical) {
                float hg = (sourceFromCanvas instanceof ICanvas ? ((ICanvas) sourceFromCanvas).getHeight() : ((PlatformBitmap) sourceFromCanvas).getHeight()) * (scaleY != 100 ? ((float) scaleY / 100f) : 1f);
                sy = (int) (hg - (sy + height)); // bottom to top
                syUnscaled = (int) (sy * (scaleY != 100 ? (100f / (float) scaleY) : 1f));
                dy = canvasTo.getHeight() - (dy + height);
            }
            transformBuffer[0] = flipHorizontal ? -1 : 1;
            transformBuffer[1] = 0;// no rotating is needed during mirror
            transformBuffer[2] = 0;// see comment directly above
            transformBuffer[3] = flipVertical ? -1 : 1;
            // The translation is the canvas width times the current x scale, or times 1 when no
            // transform was reported or that scale is 0.
            transformBuffer[4] = flipHorizontal ? canvasTo.getWidth() * (currentTransform[0] == Float.MAX_VALUE || currentTransform[0] == 0 ? 1 : currentTransform[0]) : 0;
            transformBuffer[5] = flipVertical ? canvasTo.getHeight() * (currentTransform[0] == Float.MAX_VALUE || currentTransform[3] == 0 ? 1 : currentTransform[3]) : 0;

            // The check on entry 1 being non-zero also keeps the division by currentTransform[1]
            // below from dividing by zero.
            if(currentTransform[0] != Float.MAX_VALUE && currentTransform[1] != 0) {
                // if the current transform is not empty
                // its skew and translation parts need to be adjusted in case of mirroring
                if(flipHorizontal) {
                    // For a horizontal flip, entry 5 is negated and then shifted by
                    // currentTransform[1] times (xDeltaWithoutOffset + 2 * (dx - |e5 / e1|) +
                    // width), using the dx from before the flip.
                    float xOffset = currentTransform[1] * xDeltaWithoutOffset;
                    float xOn2 = Math.abs(currentTransform[5] / currentTransform[1]);
                    float additionalDelta = currentTransform[1] * ((dx - xOn2) * 2 + width);
                    currentTransform[1] *= -1;
                    currentTransform[5] *= -1;
                    currentTransform[5] += xOffset + additionalDelta;
                }
                // With both flips set, entries 1 and 5 are negated twice, so only the horizontal
                // shift remains.
                if(flipVertical) {
                    currentTransform[1] *= -1;
                    currentTransform[5] *= -1;
                }
            }
            if(currentTransform[0] != Float.MAX_VALUE) {
                // Composes the current transform with the mirror matrix; writing into
                // transformBuffer is allowed because multiplyMatrices copies its inputs first.
                multiplyMatrices(currentTransform, transformBuffer, transformBuffer);
            }
            // handle matrix = rotating + mirroring
            canvasTo.setTransform(transformBuffer[0], transformBuffer[1], transformBuffer[2], transformBuffer[3], transformBuffer[4], transformBuffer[5]);
            // For a vertical flip alone, tmpX still equals dx, so the x position is unchanged.
            dx = tmpX;
        }
        double oldAlpha = canvasTo.getGlobalAlpha();
        // Alpha is only set when it differs, and only then is it restored below.
        if(alpha != oldAlpha) {
            canvasTo.setGlobalAlpha(alpha);
        }

        // Skips the draw for an empty size or a region that ends at or before 0, but the restore
        // steps below still run.
        boolean ok = !((width <= 0 || height <= 0 || sx + width <= 0) || sy + height <= 0);

        if(ok) {
            try {
                if(sourceFromCanvas instanceof ICanvas) {
                    drawCanvasImage((ICanvas) sourceFromCanvas, canvasTo, sxUnscaled, syUnscaled, sourceWidth, sourceHeight, dx, dy, width, height);
                }
                else {
                    drawCanvasSource((PlatformBitmap) sourceFromCanvas, canvasTo, sxUnscaled, syUnscaled, sourceWidth, sourceHeight, dx, dy, width, height);
                }
            } catch(Throwable t) {
                try {
                    String sourceInfo = sourceFromCanvas instanceof ICanvas ? (((ICanvas) sourceFromCanvas).getWidth() + "x" + ((ICanvas) sourceFromCanvas).getHeight()) :
                            ((PlatformBitmap) sourceFromCanvas).getWidth() + "x" + ((PlatformBitmap) sourceFromCanvas).getHeight();
                    throw new RuntimeException("Error during draw operation" + " (sx=" + sx + ", sy=" + sy + ", width=" + width + ", height=" + height + ", sx unscaled =" + sxUnscaled + ", sy unscaled = " + syUnscaled + ", dx=" + dx + ", dy=" + dy + ", source size=" + sourceInfo + ", target canvas size = " + canvasTo.getWidth() + "/" + canvasTo.getHeight() + ", clipping rectangle = " + clippingRectangle, t);
                } finally {
                    if(alpha != oldAlpha) {
                        canvasTo.setGlobalAlpha(oldAlpha);
                    }
                    if(flipHorizontal || flipVertical) {
                        // undo matrix change (should be faster than using save/restore):
                        if(originalTransform != null) {
                            canvasTo.setTransform(originalTransform[0], originalTransform[1], originalTransform[2], originalTransform[3], originalTransform[4], originalTransform[5]);
                        }
                        else {
                            canvasTo.setTransform(1, 0, 0, 1, 0, 0);
                        }
                    }
                }
            }
        }
        // Normal-path restore, matching the one in the finally block above.
        if(alpha != oldAlpha) {
            canvasTo.setGlobalAlpha(oldAlpha);
        }
        if(flipHorizontal || flipVertical) {
            // undo matrix change (should be faster than using save/restore):
            if(originalTransform != null) {
                canvasTo.setTransform(originalTransform[0], originalTransform[1], originalTransform[2], originalTransform[3], originalTransform[4], originalTransform[5]);
            }
            else {
                canvasTo.setTransform(1, 0, 0, 1, 0, 0);
            }
        }
    }

    /**
     * Only the source width and height are rounded, to long; the other values pass through as
     * doubles.
     */
    private static void drawCanvasImage(ICanvas fromParam, ICanvas canvasTo, double sx, double sy, double sourceWidth, double sourceHeight, double dx, double dy, double width, double height) {
        long roundedWidth = Math.round(sourceWidth);
        long roundedHeight = Math.round(sourceHeight);
        canvasTo.drawCanvasRegion(fromParam, sx, sy, roundedWidth, roundedHeight, dx, dy, width, height);
    }

    /**
     * The public order puts dx and dy before sx and sy, and the call reorders them to fit
     * drawImageCore.
     */
    public static void drawCanvasTransformed(ICanvas fromParam, ICanvas canvasTo, int dx, int dy, int sx, int sy, int sourceWidth, int sourceHeight, Rectangle clippingRectangle, double scaleX, double scaleY, double alpha, boolean flipHorizontal, boolean flipVertical) {
        drawImageCore(fromParam, sx, sy, sourceWidth, sourceHeight, canvasTo, dx, dy, clippingRectangle, scaleX, scaleY, alpha, flipHorizontal, flipVertical);
    }

    /**
     * The same integer percent is used for both axes, with no mirroring.
     */
    public static void drawCanvasUniformScale(ICanvas fromParam, ICanvas canvasTo, int dx, int dy, int sx, int sy, int sourceWidth, int sourceHeight, Rectangle clippingRectangle, int scale, double alpha) {
        drawImageCore(fromParam, sx, sy, sourceWidth, sourceHeight, canvasTo, dx, dy, clippingRectangle, scale, scale, alpha, false, false);
    }

    /**
     * Draws the whole source at 100 percent with alpha 1, through drawCanvasPercent.
     */
    public static void drawCanvasClipped(ICanvas fromParam, ICanvas canvasTo, int dx, int dy, Rectangle clippingRectangle) {
        drawCanvasPercent(fromParam, canvasTo, dx, dy, clippingRectangle, 100);
    }

    /**
     * Draws the whole source at 100 percent with the given alpha.
     */
    public static void drawCanvasWithOpacity(ICanvas fromParam, ICanvas canvasTo, int dx, int dy, Rectangle clippingRectangle, double alpha) {
        drawCanvasScaled(fromParam, canvasTo, dx, dy, clippingRectangle, 100, alpha);
    }

    public static void drawCanvasScaled(ICanvas fromParam, ICanvas canvasTo, int dx, int dy, Rectangle clippingRectangle, int scale, double alpha) {
        // Source region is the whole source canvas starting at its origin.
        drawImageCore(fromParam, 0, 0, fromParam.getWidth(), fromParam.getHeight(), canvasTo, dx, dy, clippingRectangle, scale, scale, alpha, false, false);
    }

    /**
     * Whole source canvas with separate x and y percentages and no mirroring.
     */
    public static void drawCanvasStretched(ICanvas fromParam, ICanvas canvasTo, int dx, int dy, Rectangle clippingRectangle, int scaleX /*100%*/, int scaleY, double alpha) {
        drawImageCore(fromParam, 0, 0, fromParam.getWidth(), fromParam.getHeight(), canvasTo, dx, dy, clippingRectangle, scaleX, scaleY, alpha, false, false);
    }

    private static void drawCanvasSource(PlatformBitmap frameImage, ICanvas canvasTo, double sx, double sy, double sourceWidth, double sourceHeight, double dx, double dy, double width, double height) {
        // Bitmap counterpart of drawCanvasImage; the sizes are passed without rounding.
        canvasTo.drawImageRegion(frameImage, sx, sy, sourceWidth, sourceHeight, dx, dy, width, height);
    }

    /**
     * Bitmap region with one percentage for both axes and no mirroring.
     */
    public static void drawSourceUniform(PlatformBitmap source, ICanvas canvasTo, int dx, int dy, int sx, int sy, int sourceWidth, int sourceHeight, Rectangle clippingRectangle, double scale, double alpha) {
        drawImageCore(source, sx, sy, sourceWidth, sourceHeight, canvasTo, dx, dy, clippingRectangle, scale, scale, alpha, false, false);
    }

    /**
     * Bitmap region with separate scales and optional mirroring; dx and dy are reordered after sx
     * and sy as in drawCanvasTransformed.
     */
    public static void drawSourceTransformed(PlatformBitmap source, ICanvas canvasTo, int dx, int dy, int sx, int sy, int sourceWidth, int sourceHeight, Rectangle clippingRectangle, double scaleX, double scaleY, double alpha, boolean flipHorizontal, boolean flipVertical) {
        drawImageCore(source, sx, sy, sourceWidth, sourceHeight, canvasTo, dx, dy, clippingRectangle, scaleX, scaleY, alpha, flipHorizontal, flipVertical);
    }

    public static void drawSource(PlatformBitmap source, ICanvas canvasTo, int dx, int dy, Rectangle clippingRectangle) {
        // Whole bitmap at 100 percent with alpha 1.
        drawImageCore(source, 0, 0, source.getWidth(), source.getHeight(), canvasTo, dx, dy, clippingRectangle, 100, 100, 1, false, false);
    }

    public static void drawSourceWithAlpha(PlatformBitmap source, ICanvas canvasTo, int dx, int dy, Rectangle clippingRectangle, double alpha) {
        drawImageCore(source, 0, 0, source.getWidth(), source.getHeight(), canvasTo, dx, dy, clippingRectangle, 100, 100, alpha, false, false);
    }

    public static void drawSourceScaled(PlatformBitmap source, ICanvas canvasTo, int dx, int dy, Rectangle clippingRectangle, double scale, double alpha) {
        drawImageCore(source, 0, 0, source.getWidth(), source.getHeight(), canvasTo, dx, dy, clippingRectangle, scale, scale, alpha, false, false);
    }

    public static void drawSourceStretched(PlatformBitmap source, ICanvas canvasTo, int dx, int dy, Rectangle clippingRectangle, double scaleX, double scaleY, double alpha) {
        drawImageCore(source, 0, 0, source.getWidth(), source.getHeight(), canvasTo, dx, dy, clippingRectangle, scaleX, scaleY, alpha, false, false);
    }

    /**
     * Whole bitmap with separate scales, alpha and optional mirroring.
     */
    public static void drawSourceTransformedFull(PlatformBitmap source, ICanvas canvasTo, int dx, int dy, Rectangle clippingRectangle, double scaleX, double scaleY, double alpha, boolean flipHorizontal, boolean flipVertical) {
        drawImageCore(source, 0, 0, source.getWidth(), source.getHeight(), canvasTo, dx, dy, clippingRectangle, scaleX, scaleY, alpha, flipHorizontal, flipVertical);
    }

    public static void drawCanvasPercent(ICanvas fromParam, ICanvas canvasTo, int dx, int dy, Rectangle clippingRectangle, int percent) {
        // Alpha 1 is passed, so the target alpha only changes when the canvas currently has a
        // different alpha.
        drawCanvasScaled(fromParam, canvasTo, dx, dy, clippingRectangle, percent, 1);
    }

    /**
     * Builds a new canvas the size of the source with setTransform false and draws the source at
     * the origin.
     */
    public static ICanvas copyCanvas(ICanvas source, double alpha, boolean flip, boolean opaque) {
        ICanvas dest = PrivabexEngineCore.getPlatform().createCanvas(source.getWidth(), source.getHeight(), opaque, false);
        if(flip) {
            // Translating by the width before scaling x by -1 maps x to width - x under the usual
            // canvas composition order, keeping the mirrored content on the canvas; this transform
            // is not undone before returning.
            dest.translate(dest.getWidth(), 0);
            dest.scale(-1, 1);
        }
        // Alpha is only applied below 1 and is reset to 1 after the draw, so the copy leaves with
        // full alpha.
        if(alpha < 1) {
            dest.setGlobalAlpha(alpha);
        }
        dest.drawCanvas(source, 0, 0);
        if(alpha < 1) {
            dest.setGlobalAlpha(1);
        }
        return dest;
    }
}
