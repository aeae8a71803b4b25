/*
 * Animates a full-viewport transition: rows of tilted copies of one image are drawn onto an
 * offscreen canvas one row per step, then removed row by row once finishWith has been called.
 * animate drives both phases from the image manager's ready callback, and draw copies the
 * offscreen canvas onto the caller's canvas. currentLine counts up during the wipe-in and back
 * down during the wipe-out, and each phase fires its callback once when it finishes.
 */
package privabex.engine.client.ui.wipe;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.SpriteElevation;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.VoidCallback;

public class Wipe implements Drawable {

    private static final String WIPE_IMAGE_NAME = "/gfx/wipes/five_dollars.png";
    private static final int LINE_HEIGHT = 30;
    private static final int ITEM_WIDTH = 62;
    private static final int MAX_OFFSET = 50;
    private static final int MIN_OFFSET = 20;
    private int lineCount;
    private int currentLine;
    private VoidCallback callback;
    private int frameCounter = 1;
    private boolean completed;
    private boolean removeCompleted;
    private VoidCallback removeCallback;
    private ICanvas canvas;
    private boolean shouldComplete;
    /**
     * Rotation angle per image, indexed [item][line], fixed at construction so that redrawing a
     * line reproduces the same tilts.
     */
    private double offsets[][];

    public Wipe(final VoidCallback callback) {

        this.callback = callback;
        this.canvas = ICanvasUtil.createCanvasWithOptions(PrivabexEngineCoreLoader.getInstance().getViewportWidth(), PrivabexEngineCoreLoader.getInstance().getViewportHeight(), true, false);

        // For example, a 600-pixel-high, 1024-pixel-wide viewport gives 600 / 30 + 1 = 21 lines
        // and (1024 + 250) / 62 = 20 items per line.
        lineCount = (canvas.getHeight() / LINE_HEIGHT) + 1;
        final int itemsPerLine = ((canvas.getWidth() + 250) / ITEM_WIDTH);
        offsets = new double[itemsPerLine][lineCount];
        for (int i = 0; i < offsets.length; i++) {
            for (int j = 0; j < offsets[0].length; j++) {
                // random rotation in degrees, either direction
                double d = (Math.random() * MAX_OFFSET) + MIN_OFFSET;
                // The magnitude lies in [20, 70) degrees, and this coin flip picks the sign.
                if (Math.random() > 0.5) {
                    d = -d;
                }
                offsets[i][j] = d;
            }
        }
    }

    /**
     * Draws one line per call. The call after the last line draws nothing, marks the wipe
     * completed and fires the callback, and the first call clears the canvas before drawing.
     */
    private void wipeIn(PlatformBitmap img) {
        if (currentLine >= lineCount) {

            this.completed = true;
            if (callback != null) {
                callback.perform();
            }
            return;

        } else if (currentLine == 0) {
            canvas.clear();
        }

        drawLine(img, currentLine);
        currentLine++;
    }

    /**
     * Each item is translated to its centre, rotated by its stored angle in radians, drawn
     * centred, and restored so that transforms do not accumulate. Items step by half the image
     * width, so neighbours overlap.
     */
    private void drawLine(PlatformBitmap img, int line) {

        final int baseY = lineY(line);
        final int baseX = (line % 2 == 0) ? -50 : -100;

        for (int i = 0; i < offsets.length; i++) {
            final int x = (i * (img.getWidth() / 2)) + baseX;
            canvas.save();
            canvas.translate(x + img.getWidth() / 2, baseY + img.getHeight() / 2);
            final double offset = offsets[i][line];
            canvas.rotate((Math.PI * offset) / 180);
            canvas.drawImage(img, 0 - img.getWidth() / 2, 0 - img.getHeight() / 2);
            canvas.restore();
        }
    }

    private void wipeOut(PlatformBitmap img) {
        if (currentLine < 0) {
            removeCompleted = true;
            ICanvasUtil.clearCanvas(canvas);
            if (removeCallback != null) {
                removeCallback.perform();
            }

            return;
        }

        // clear the band around the removed line, then redraw the neighbouring lines that overlap it
        canvas.clearRect(0, lineY(lineCount - currentLine - 1) - img.getHeight(), canvas.getWidth(), img.getHeight() * 2);
        if (currentLine > 1) {
            drawLine(img, lineCount - (currentLine - 1));
            if (currentLine > 2) {
                drawLine(img, lineCount - currentLine);
            }
        }

        currentLine--;
    }

    private int lineY(final int line) {
        return (line * LINE_HEIGHT) - 25;
    }

    public void animate() {
        int animationTicksPerFrame = Math.round(6.0f);
        if (swap()) {
            return;
        }

        // Work happens on one tick in six, and frameCounter starts at 1, so the fifth call is the
        // first to act.
        if (((++frameCounter) % animationTicksPerFrame) != 0) {
            return;
        }

        PrivabexEngineCore.getPlatform().getImageManager().onReady(WIPE_IMAGE_NAME, new ImageManager.ImageCallback() {

            @Override
            public void perform(PlatformBitmap img) {
                if (completed && removeCompleted) {
                    return;
                }

                if (!completed) {
                    wipeIn(img);
                }

                // This is not an else-if: the tick that completes the wipe-in also starts the
                // wipe-out if finishWith was already called.
                if (completed && !removeCompleted && shouldComplete) {
                    wipeOut(img);
                }
            }
        });
    }

    @Override
    public void draw(ICanvas canvas, int scrollX, int scrollY, Rectangle visibleRectangle, int xTweak, int yTweak) {
        double alpha = canvas.getGlobalAlpha();
        canvas.setGlobalAlpha(1.0);
        ICanvasUtil.drawCanvasClipped(this.canvas, canvas, scrollX, scrollY, visibleRectangle);
        canvas.setGlobalAlpha(alpha);
    }

    @Override
    public void getCurrentFrameSignature(StringBuilder builder) {
        // A random value makes the signature differ on every call.
        builder.append(Math.random());
    }

    @Override
    public int getHeight() {
        return PrivabexEngineCoreLoader.getInstance().getViewportHeight();
    }

    @Override
    public int getWidth() {
        return PrivabexEngineCoreLoader.getInstance().getViewportWidth();
    }

    @Override
    public int getX() {
        return PrivabexEngineCoreLoader.getInstance().getViewportX();
    }

    @Override
    public int getY() {
        return PrivabexEngineCoreLoader.getInstance().getViewportY();
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public boolean isFinished() {
        return this.completed && this.removeCompleted;
    }

    public boolean isShouldComplete() {
        return shouldComplete;
    }

    public void finishWith(VoidCallback vc) {
        this.shouldComplete = true;
        this.removeCallback = vc;
    }

    public void release() {
        if (canvas != null) {
            PrivabexEngineCore.getPlatform().getImageManager().release(canvas);
        }
    }

    @Override
    public boolean swap() {
        return PrivabexEngineCore.getPlatform().getImageManager().swap(WIPE_IMAGE_NAME);
    }

    @Override
    public String toString() {
        return "Wipe, lines = " + lineCount
                + ", currentLine = " + currentLine
                + ", completed = " + completed
                + ", completedRemove = " + this.removeCompleted
                + ", callback = " + callback
                + ", callbackCompleted = " + removeCallback
                + ", shouldComplete = " + shouldComplete;

    }

    @Override
    public int getYWithElevation() {
        return SpriteElevation.getYWithElevation(this);
    }
}
