/*
 * Buffers serialized canvas commands that arrive in batches. It replays them onto registered
 * canvases once the images their DRAWIMAGE commands need are ready. Text passed to processCommands
 * builds up in a pending buffer of '|'-terminated segments, and a segment holding only "^" ends a
 * batch. processBuffer makes two passes per batch: a check pass asks the image manager about each
 * DRAWIMAGE source without consuming text, then an execute pass sends each segment through
 * executeOperation and removes the batch from the buffer. Canvases, external images, gradients and
 * patterns are kept in maps by string key, and registerMainCanvas must come before any other
 * canvas registration.
 */
package privabex.engine.client.worker.proxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.ImageNotFoundException;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StringBuilderUtil;
import privabex.engine.client.worker.WorkerManager.WorkerManagerInterface;

public class CanvasProxyManager {
    // the ICanvas that the CanvasProxyManger is managing the commands stream for
    static class CanvasOperations {
        private ICanvas canvas;
        private List<String> operations;

        CanvasOperations(ICanvas canvas, ImageManager imageManager) {
            this.canvas = canvas;
            operations = new ArrayList<>();
        }

        ICanvas getCanvas() {
            return canvas;
        }

        /**
         * Puts an 8x8 placeholder from ICanvasUtil in place of a swapped-out canvas, so
         * getCanvasOperations never hands back a null canvas. The log reports the size of the
         * operations list.
         */
        void swapIn() {
            Logger2.info("Restoring canvas with " + operations.size() + " operation(s)");

            // recreates a placeholder 8x8 canvas
            canvas = ICanvasUtil.createCanvas(8, 8);
        }

        void addOperation(StringBuilder serializedOperation) {
        }

    }

    private WorkerManagerInterface workerManager;
    private String mainCanvasId;
    private Map<String, CanvasOperations> canvases = new HashMap<>();      // canvas operations by canvas ID
    private Map<String, PlatformBitmap> externalImages = new HashMap<>();     // loaded external images by URL
    /**
     * Gradient and pattern objects by ID, visible to the rest of this package.
     */
    Map<String, ICanvas.CanvasGradientApi> gradients = new HashMap<>();



    Map<String, ICanvas.CanvasPatternApi> patterns = new HashMap<>();


    // re-used buffers/queues so we generate minimal garbage
    private StringBuilder segmentBuffer = new StringBuilder(1024);


    // command queue...
    private StringBuilder pendingCommands = new StringBuilder(4096);


    /**
     * Every image lookup and every canvas creation in this class goes through this worker manager.
     */
    public CanvasProxyManager(WorkerManagerInterface workerManager) {
        this.workerManager = workerManager;
    }

    /**
     * An empty segment, such as one produced by "||", is ignored. Otherwise the first matching
     * type gets the segment, this manager and the image manager, and any RuntimeException,
     * including the unrecognized-type one, is rethrown wrapped with the serialized text.
     */
    private void executeOperation(StringBuilder serializedOperation) {
        if (serializedOperation.length() == 0 ) return;

        CanvasProxyOperation operation = null;

        // matchesOperation needs the type to be the whole segment or to be followed by ';'. So a
        // type that is a prefix of another cannot match it, and the order of these checks does not
        // change the result.
        try {
            // compares against each operation type in turn without allocating a string
            if (matchesOperation(serializedOperation, CanvasProxyOperation.CANVASCREATE.getType())) operation = CanvasProxyOperation.CANVASCREATE;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.CANVASSETSIZE.getType())) operation = CanvasProxyOperation.CANVASSETSIZE;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.RELEASECANVAS.getType())) operation = CanvasProxyOperation.RELEASECANVAS;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.UPDATEPROPERTIES.getType())) operation = CanvasProxyOperation.UPDATEPROPERTIES;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.GRADIENTADDCOLORSTOP.getType())) operation = CanvasProxyOperation.GRADIENTADDCOLORSTOP;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.GRADIENTCREATELINEAR.getType())) operation = CanvasProxyOperation.GRADIENTCREATELINEAR;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.PATTERNCREATE.getType())) operation = CanvasProxyOperation.PATTERNCREATE;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.RELEASEIMAGE.getType())) operation = CanvasProxyOperation.RELEASEIMAGE;

            else if (matchesOperation(serializedOperation, CanvasProxyOperation.SAVE.getType())) operation = CanvasProxyOperation.SAVE;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.RESTORE.getType())) operation = CanvasProxyOperation.RESTORE;

            else if (matchesOperation(serializedOperation, CanvasProxyOperation.DRAWIMAGE.getType())) operation = CanvasProxyOperation.DRAWIMAGE;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.CLEARRECT.getType())) operation = CanvasProxyOperation.CLEARRECT;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.FILLRECT.getType())) operation = CanvasProxyOperation.FILLRECT;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.FILLTEXT.getType())) operation = CanvasProxyOperation.FILLTEXT;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.STROKETEXT.getType())) operation = CanvasProxyOperation.STROKETEXT;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.BEGINPATH.getType())) operation = CanvasProxyOperation.BEGINPATH;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.CLOSEPATH.getType())) operation = CanvasProxyOperation.CLOSEPATH;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.MOVETO.getType())) operation = CanvasProxyOperation.MOVETO;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.LINETO.getType())) operation = CanvasProxyOperation.LINETO;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.QUADRATICCURVETO.getType())) operation = CanvasProxyOperation.QUADRATICCURVETO;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.STROKE.getType())) operation = CanvasProxyOperation.STROKE;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.FILL.getType())) operation = CanvasProxyOperation.FILL;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.TRANSLATE.getType())) operation = CanvasProxyOperation.TRANSLATE;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.SCALE.getType())) operation = CanvasProxyOperation.SCALE;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.ROTATE.getType())) operation = CanvasProxyOperation.ROTATE;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.SETTRANSFORM.getType())) operation = CanvasProxyOperation.SETTRANSFORM;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.ARC.getType())) operation = CanvasProxyOperation.ARC;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.RECT.getType())) operation = CanvasProxyOperation.RECT;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.STROKERECT.getType())) operation = CanvasProxyOperation.STROKERECT;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.CLIP.getType())) operation = CanvasProxyOperation.CLIP;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.COLORIZE.getType())) operation = CanvasProxyOperation.COLORIZE;
            else if (matchesOperation(serializedOperation, CanvasProxyOperation.TEXTINPUTDRAW.getType())) operation = CanvasProxyOperation.TEXTINPUTDRAW;

            // An unknown type fails the whole call. processBuffer leaves the text up to and
            // including this segment already consumed.
            if (operation == null) throw new IllegalArgumentException("Canvas operation not recognized for string: " + serializedOperation);
            else operation.execute(serializedOperation, this, workerManager.getImageManager());

        }
        catch (RuntimeException e) {
            throw new RuntimeException("Error performing proxied canvas operation (" + (operation==null ? "-" : operation.getClass()) + "), serialized = "+serializedOperation, e);
        }

    }


    /**
     *
     * @return true if the "^" end marker was found and all images drawn before it are loaded
     */
    private boolean processBuffer(StringBuilder pending, boolean imageCheck) {
        // Both flags must be true for the caller to run the execute pass.
        boolean endFound = false;
        boolean allImagesLoaded = true;

        // Clears what a previous pass left behind, such as the "^" segment it stopped at or an
        // unterminated tail with no closing '|'.
        segmentBuffer.delete(0, segmentBuffer.length());
        for (int i = 0; i < pending.length(); i++) {
            char next = pending.charAt(i);
            if (next == '|') {
                // Text after the end marker belongs to a later batch and is left for the next loop
                // in processCommands.
                if (StringBuilderUtil.matches(segmentBuffer, "^")) {
                    endFound = true;
                    // Only the execute pass consumes text, so it reads the same segments the check
                    // pass just inspected. For "A;1|B|^|" the '|' after "^" is at index 7, and
                    // deleting 8 chars removes the whole batch.
                    if (!imageCheck) pending.delete(0, i+1);
                    break;
                }
                else if (imageCheck) {
                    // check if the segment is a DRAWIMAGE operation
                    if (matchesOperation(segmentBuffer, CanvasProxyOperation.DRAWIMAGE.getType())) {
                        // A null path leaves this segment with no image to wait on.
                        String imagePath = CanvasProxyOperation.DrawImage.getImagePath(segmentBuffer, workerManager.getImageManager().getImagesPath());
                        if (imagePath != null) {
                            // After one image reports not ready, later DRAWIMAGE segments are not
                            // queried, since the result is already false.
                            if (allImagesLoaded) {
                                try {
                                    allImagesLoaded = workerManager.getImageManager().onReady(imagePath, null);

                                } catch (ImageNotFoundException e) {
                                    // rethrow if it's registered as a managed image, otherwise skip it
                                    if (workerManager.getImageManager().isManagedImage(imagePath)) {
                                        throw e;
                                    }
                                }
                            }

                        }
                    }
                }
                else {
                    try {
                        executeOperation(segmentBuffer);
                    } catch (RuntimeException e) {
                        // Removes the segments already executed in this pass plus the failing one,
                        // so a later call does not replay them. Text after it stays pending.
                        pending.delete(0, i+1);
                        throw e;
                    }
                }
                // Reset per segment so the next segment starts empty.
                segmentBuffer.delete(0, segmentBuffer.length());
            }
            else {
                segmentBuffer.append(next);
            }
        }

        return endFound && allImagesLoaded;
    }

    /**
     * Optimized (alloc less) way to check the string
     */
    static boolean matchesOperation(StringBuilder serializedOperation, String operationString) {
        // Quick reject when the segment is two or more chars shorter than the type. Worked case
        // with type "ab": "ab;3" matches at the ';' at index 2, "ab" matches by the final length
        // test, "abc" fails at index 2, and "a" fails the final test.
        if (serializedOperation.length()+1 < operationString.length()) return false;
        for (int i = 0; i < serializedOperation.length(); i++) {
            char c = serializedOperation.charAt(i);
            // A ';' exactly at the type's length marks the end of the type token, and the rest of
            // the segment is arguments.
            if (c == ';' && i == operationString.length()) {
                return true;
            }
            else if (i >= operationString.length()) {
                return false;
            }
            else if (c != operationString.charAt(i)) {
                return false;
            }
        }
        return serializedOperation.length() == operationString.length();
    }

    private void registerCanvas(String canvasId, ICanvas canvas) {
        // A repeated ID replaces the earlier entry.
        canvases.put(canvasId, new CanvasOperations(canvas, workerManager.getImageManager()));
    }

    void createCanvas(String canvasId, int width, int height, boolean alwaysOpaque, boolean noSwapOut) {
        // The opacity and swap flags go straight to the worker manager, which builds the platform
        // canvas.
        ICanvas canvas = workerManager.createCanvas(width, height, alwaysOpaque, noSwapOut);
        registerCanvas(canvasId, canvas);
    }

    CanvasOperations getCanvasOperations(String canvasId) {
        CanvasOperations canvasOperations = canvases.get(canvasId);
        // An ID that was never registered gives a null entry here and so a NullPointerException,
        // so callers must register IDs first.
        if (canvasOperations.getCanvas() == null) {
            Logger2.info("Canvas ID '"+canvasId+"' was swapped out, restoring - TODO: restore operation may not be synchronous!");
            canvasOperations.swapIn();
        }
        return canvasOperations;
    }

    PlatformBitmap getExternalImage(String imageSrc) {
        PlatformBitmap image = externalImages.get(imageSrc);
        if (image == null) {
            // The null is still returned after the warning, so callers must handle a missing
            // image.
            Logger2.warn("No loaded external image found for URL '"+imageSrc+"'");
        }
        return image;
    }

    public void processCommands(StringBuilder batch) {
        if (batch.length() > 0) {
            // The batch text is copied, so the caller's StringBuilder can be reused.
            pendingCommands.append(batch);
        }
        // A call with an empty batch still retries any pending text, for example after images have
        // since finished loading.
        if (pendingCommands.length() == 0) return;

        // first pass checks the images of the batch, second pass executes it up to the "^" end marker
        while (true) {
            // Each loop iteration handles one "^"-terminated batch. The loop stops when no
            // complete batch remains or an image is not ready yet, and that batch stays pending
            // for a later call.
            if (processBuffer(pendingCommands, true)) {
                processBuffer(pendingCommands, false);
            }
            else {
                break;
            }
        }
    }

    public void registerMainCanvas(ICanvas mainCanvas, String mainCanvasId) {
        // Must be the first registration: a second main canvas, or any canvas already created,
        // raises the exception.
        if (this.mainCanvasId != null || !canvases.isEmpty()) {
            throw new IllegalStateException("Main canvas already registered");
        }
        Logger2.info("Registering main canvas ID " + mainCanvasId);

        this.mainCanvasId = mainCanvasId;
        registerCanvas(mainCanvasId, mainCanvas);
    }

    public void registerExternalImage(String imagePath, PlatformBitmap image) {
        // A repeated path replaces the earlier bitmap.
        externalImages.put(imagePath, image);
    }
}
