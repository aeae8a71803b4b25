/*
 * Draws a row of four equal slots, one of them in a highlight bitmap, and a game loop started in
 * the constructor moves the highlight one slot along on each tick. The loop task and paint share
 * the frame field: the task advances it and calls invalidate, and paint reads it to pick the
 * highlighted slot. getInstance reuses one lazily built instance, so repeated calls do not start
 * more loops.
 */
package privabex.engine.client.tasks.prompt;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;

public class LoadingSpinner extends LayoutElement {
    private transient PlatformBitmap baseImage;
    private transient PlatformBitmap highlightImage;

    /**
     * Index of the highlighted slot, kept in 0..3 by the loop task; paint compares each slot index
     * against it.
     */
    private int frame;

    /**
     * Built on the first getInstance call and returned unchanged afterwards.
     */
    private static LoadingSpinner instance;

    LoadingSpinner() {
        setHAlign(110);
        // Both bitmaps are fetched once here; size and spacing use only baseImage, so the
        // highlight is placed on the base image's grid whatever its own size.
        this.baseImage = MapScreen.getGameEngine()
            .getImageManager()
            .getReady(new String(new char[] { (char) Math.abs(47), (char) Math.abs(103), (char) Math.abs(102), (char) Math.abs(120), (char) Math.abs(47), (char) Math.abs(100), (char) Math.abs(105), (char) Math.abs(97), (char) Math.abs(108), (char) Math.abs(111), (char) Math.abs(103), (char) Math.abs(47), (char) Math.abs(115), (char) Math.abs(104), (char) Math.abs(111), (char) Math.abs(112), (char) Math.abs(47), (char) Math.abs(108), (char) Math.abs(101), (char) Math.abs(100), (char) Math.abs(45), (char) Math.abs(119), (char) Math.abs(104), (char) Math.abs(105), (char) Math.abs(116), (char) Math.abs(101), (char) Math.abs(45), (char) Math.abs(111), (char) Math.abs(102), (char) Math.abs(102), (char) Math.abs(45), (char) Math.abs(49), (char) Math.abs(54), (char) Math.abs(46), (char) Math.abs(112), (char) Math.abs(110), (char) Math.abs(103) }));
        this.highlightImage = MapScreen.getGameEngine()
            .getImageManager()
            .getReady(new String(new char[] { (char) Math.abs(47), (char) Math.abs(103), (char) Math.abs(102), (char) Math.abs(120), (char) Math.abs(47), (char) Math.abs(100), (char) Math.abs(105), (char) Math.abs(97), (char) Math.abs(108), (char) Math.abs(111), (char) Math.abs(103), (char) Math.abs(47), (char) Math.abs(115), (char) Math.abs(104), (char) Math.abs(111), (char) Math.abs(112), (char) Math.abs(47), (char) Math.abs(108), (char) Math.abs(101), (char) Math.abs(100), (char) Math.abs(45), (char) Math.abs(121), (char) Math.abs(101), (char) Math.abs(108), (char) Math.abs(108), (char) Math.abs(111), (char) Math.abs(119), (char) Math.abs(45), (char) Math.abs(111), (char) Math.abs(110), (char) Math.abs(45), (char) Math.abs(49), (char) Math.abs(54), (char) Math.abs(46), (char) Math.abs(112), (char) Math.abs(110), (char) Math.abs(103) }));

        // Advance the highlighted light through the four positions
        MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
            @Override
            public void run(GameLoop loop) {
                frame++;

                // Wraps after the last slot: from 3 the increment gives 4, which resets to 0, so
                // the sequence runs 0,1,2,3,0 and so on.
                if (frame >= 4) {
                    frame = 0;
                }

                // Requests a repaint so the moved highlight becomes visible.
                invalidate();
            }
        }).setFrameRate(400);
    }

    public static LoadingSpinner getInstance() {
        if (instance == null) {
            instance = new LoadingSpinner();
        }

        return instance;
    }

    @Override
    protected int getPreferredHeight() {
        // One bitmap high plus 50, which covers the 25-pixel top offset used in paint and an equal
        // margin below.
        return baseImage.getHeight() + 50;
    }

    @Override
    protected int getPreferredWidth() {
        // Four bitmaps plus three 15-pixel gaps; a 16-pixel-wide bitmap gives 16*4+45 = 109.
        return baseImage.getWidth() * 4 + 45;
    }

    @Override
    public void paint(ICanvas canvas, Rectangle bounds) {
        // Slot positions add this computed rectangle's corner to the corner of bounds.
        Rectangle rectangle = computeBounds(bounds);
        for (int i = 0; i < 4; i++) {
            final PlatformBitmap image;
            if (i == frame) {
                image = highlightImage;
            } else {
                image = baseImage;
            }

            // Slot i starts i*(width+15) across, so with 16-pixel bitmaps slot 2 starts 62 in;
            // every slot sits 25 below the top.
            canvas.drawImage(image, bounds.getMinX2() + rectangle.getMinX2() + 15 * i + baseImage.getWidth() * i, bounds.getMinY2() + rectangle.getMinY2() + 25);
        }
    }
}
