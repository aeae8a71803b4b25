/*
 * Shows a short notice as a popup canvas holding an icon and a line of text, placed near the
 * bottom-right of the viewport. The constructor measures the text and, once the width arrives,
 * rebuilds the canvas to fit and sets the resting offsets. createTransitions then builds three
 * phases (slide in, hold, slide out), and each stepAnimation call advances the first unfinished
 * phase, writing slide values into fadeOffset, which getY adds to the position. A click runs the
 * callback and drops the first two phases so the popup moves straight on to sliding out.
 */
package privabex.engine.client.drawer;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.TransformationOld;

public class TimedNotice implements Drawable.Hittable {

    private int offsetX;
    private int offsetY;
    /**
     * The extra vertical shift added in getY; it starts at the popup height, so the popup first
     * sits one full height below its resting place.
     */
    private int fadeOffset;
    private TransformationOld slideIn;
    private TransformationOld hold;
    private TransformationOld slideOut;
    private Callback callback;
    /**
     * Replaced once the measure callback runs; getWidth, getHeight and draw read whichever canvas
     * is current.
     */
    private ICanvas popupCanvas;

    public TimedNotice(String text, final Callback callback) {
        this.callback = callback;
        final PlatformBitmap bitmap = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103L), 'f', 'x', '/',
                (char) (int) Math.abs(100L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(97L),
                (char) Math.abs(108), (char) Math.abs(111), (char) (int) Math.abs(103L), '/',
                (char) (int) Math.abs(115.0), (char) (int) Math.abs(104.0), 'o', (char) (int) Math.abs(112.0), '/',
                (char) (int) Math.abs(108.0), (char) Math.abs(101), 'd', (char) Math.abs(45), (char) Math.abs(103), 'r',
                'e', 'e', (char) (int) Math.abs(110.0F), '-', 'o', (char) Math.abs(110), (char) (int) Math.abs(45.0),
                '1', (char) (int) Math.abs(54.0F), '.', (char) (int) Math.abs(112.0), (char) (int) Math.abs(110.0F),
                'g'}));
        // A 10 by 10 placeholder lets getWidth and getHeight work before the measured canvas
        // exists.
        popupCanvas = CanvasDrawer.createCanvas(10, 10);
        final String label = new String(new char[]{(char) (int) Math.abs(50.0F), '0', (char) (int) Math.abs(112.0F),
                (char) (int) Math.abs(120.0), ' ', (char) (int) Math.abs(87.0F), (char) (int) Math.abs(101.0F), 'b',
                (char) Math.abs(119), (char) Math.abs(111), (char) (int) Math.abs(114L), (char) (int) Math.abs(107L),
                's', 'I', (char) (int) Math.abs(109L), 'p', (char) (int) Math.abs(97L), (char) Math.abs(99),
                (char) (int) Math.abs(116.0)});
        // The layout is done inside this callback because it needs the measured text width in
        // pixels.
        CanvasDrawer.measureTextOn(popupCanvas, text, label, new CallbackParam<Integer>() {

            @Override
            public void perform(Integer result) {
                // Icon width plus a 10-pixel gap plus the text width; a 16-pixel icon and
                // 100-pixel text give 126.
                int w = bitmap.getWidth() + 10 + result.intValue();
                // The placeholder is cleared before the reference is replaced, so the old canvas
                // is not left in the image manager.
                MapScreen.getGameEngine().getImageManager().clearCanvas(popupCanvas);
                // Adds 30 pixels of horizontal padding at a fixed 60-pixel height; for w = 126 the
                // canvas is 156 by 60.
                popupCanvas = CanvasDrawer.createCanvas(w + 30, 60);
                popupCanvas.setFont(label);
                FramedWindow.drawFrame(popupCanvas, 0.4f);
                ICanvas ctx = popupCanvas;
                ctx.setFont(new String(new char[]{'2', '0', 'p', (char) (int) Math.abs(120.0F), ' ',
                        (char) (int) Math.abs(87.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(98.0),
                        (char) (int) Math.abs(119L), (char) Math.abs(111), 'r', (char) (int) Math.abs(107L), 's',
                        (char) (int) Math.abs(73.0F), (char) (int) Math.abs(109L), (char) (int) Math.abs(112.0),
                        (char) (int) Math.abs(97.0F), 'c', 't'}));
                ctx.setFillStyle(new String(new char[]{(char) (int) Math.abs(35.0), (char) (int) Math.abs(100.0),
                        (char) (int) Math.abs(56.0), 'd', '8', 'c', (char) Math.abs(98)}));
                ctx.setTextAlign(ICanvas.TextAlign.LEFT);
                ctx.setTextBaseline(ICanvas.TextBaseline.MIDDLE);
                // The text starts at x 30 and its middle sits at y 25, to the right of the icon
                // drawn at x 12.
                ctx.fillText(text, 30.0, 25.0);
                ctx.drawImage(bitmap, 12.0, 20.0);
                // Leaves 140 pixels to the popup's right: with a 1000-pixel viewport and a
                // 156-pixel canvas, offsetX is 704.
                offsetX = PrivabexEngineCoreLoader.getInstance().getViewportWidth() - 140 - popupCanvas.getWidth();
                offsetY = PrivabexEngineCoreLoader.getInstance().getViewportHeight() - popupCanvas.getHeight();
                // Starts the popup pushed down by its own height, 60 here, which slide-in then
                // reduces.
                fadeOffset = popupCanvas.getHeight();
            }
        });
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public int getDepth() {
        return DrawableUtil.getDrawableY(this);
    }

    /**
     * Clears the popup canvas through the platform's image manager; the instance keeps its
     * reference to it.
     */
    public void removePopup() {
        PrivabexEngineCoreLoader.getPlatform().getImageManager().clearCanvas(popupCanvas);
    }

    @Override
    public Rectangle getBounds() {
        // A fresh rectangle at the origin, sized to whichever canvas is current.
        return new Rectangle(0, 0, getWidth(), getHeight());
    }

    @Override
    public int getHeight() {
        return popupCanvas.getHeight();
    }

    @Override
    public int getWidth() {
        return popupCanvas.getWidth();
    }

    @Override
    public int getX() {
        return PrivabexEngineCoreLoader.getInstance().getViewportX() + offsetX;
    }

    @Override
    public int getY() {
        // Adds a fixed 7-pixel drop to the resting offset plus the current slide shift.
        return PrivabexEngineCoreLoader.getInstance().getViewportY() + 7 + offsetY + fadeOffset;
    }

    /**
     * Reads the canvas height, so it must run after the measure callback has replaced the
     * placeholder, or the slides are built from a height of 10.
     */
    public void createTransitions() {
        this.slideIn = new TransformationOld(popupCanvas.getHeight(), 0.0, 33, 0, 1.0, 0.5);
        this.hold = new TransformationOld(0.0, 1.0, 120, 0);
        this.slideOut = new TransformationOld(0.0, popupCanvas.getHeight(), 33, 0, 0.5, 0.0);
    }

    public boolean isAnimating() {
        // False before createTransitions runs, since all three phases are still null, and false
        // once every non-null phase has finished.
        return (this.slideIn != null && !this.slideIn.isFinished()) || (this.hold != null && !this.hold.isFinished()) || (this.slideOut != null && !this.slideOut.isFinished());
    }

    /**
     * Only one phase advances per call, in a fixed order, so slide-out starts only after slide-in
     * and hold have finished or been cleared.
     */
    public void stepAnimation() {
        if (this.slideIn != null && !this.slideIn.isFinished()) {
            this.fadeOffset = (int) this.slideIn.step();
        } else if (this.hold != null && !this.hold.isFinished()) {
            // The hold's value is discarded; fadeOffset stays where slide-in left it until
            // slide-out begins.
            this.hold.step();
        } else if (this.slideOut != null && !this.slideOut.isFinished()) {
            this.fadeOffset = (int) this.slideOut.step();
        }
    }

    @Override
    public void appendIdentity(StringBuilder sb) {
        // The identity text changes whenever a slide step changes fadeOffset.
        sb.append(fadeOffset);
    }

    @Override
    public void draw(ICanvas ctx, int x, int y, Rectangle clip,int width,int height) {
        CanvasDrawer.drawCanvasAt(popupCanvas, ctx, x, y, clip);
    }

    @Override
    public boolean onClick(int x, int y) {
        if (this.callback != null) {
            // With no callback, a click changes nothing, but it is still reported as handled.
            this.callback.perform();
            // Clearing slide-in and hold sends the next stepAnimation call straight to slide-out,
            // starting from whatever fadeOffset the popup had reached.
            if (slideIn != null) {
                slideIn = null;
            }
            if (hold != null) {
                hold = null;
            }
        }
        return true;
    }
}
