/*
 * A small notification badge shows a text line beside a green LED icon and can be clicked. The
 * constructor draws a placeholder canvas, then the text-measure callback replaces it with one
 * sized to the text. That callback also fixes the badge's offset from the viewport's bottom-right
 * corner. `initTransitions` builds three phases: slide in, hold, then slide out. `animate` then
 * advances only the first unfinished phase each call, and `animOffset` shifts the badge vertically
 * through `getY`. Clicking runs the action and drops the first two phases, so only the slide-out
 * can still run.
 */
package privabex.engine.client.ui.dashboard;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.SpriteElevation;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.TransformationOld;
import privabex.engine.client.util.VoidCallback;

public class NotificationOnline implements Drawable.DrawableClickable {

    private int xOffset;
    private int yOffset;
    private ICanvas canvas;
    private int animOffset;
    private TransformationOld slideInTransition;
    private TransformationOld fadeTransition;
    private TransformationOld slideOutTransition;
    private VoidCallback onClickAction;

    public NotificationOnline(String text, VoidCallback onClickAction) {
        this.onClickAction = onClickAction;

        // The LED bitmap is captured by the measure callback, which uses its width for sizing and
        // draws it into the final canvas.
        final PlatformBitmap led = PrivabexEngineCore.getPlatform().getImageManager().getReady(
                "/gfx/dialog/shop/led-green-on-16.png");


        // Placeholder canvas used only to measure text. Until the callback below replaces it,
        // `getWidth`, `getHeight` and `initTransitions` see this 10x10 size.
        canvas = ICanvasUtil.createCanvas(10, 10);


        // Example: if the LED is 16 wide and the text measures 100, `notificationTextWidth` is 16
        // + 10 + 100 = 126. The final canvas is then 156 by 60, leaving 30 px for the LED and its
        // padding before the text starts.
        ICanvasUtil.measureText(canvas, text, "20px PrivabexImpact",
                new CallbackParam<Integer>() {

                    @Override
                    public void perform(Integer width) {
                        int notificationTextWidth = led.getWidth() + 10 + width;

                        // Releases the placeholder through the image manager before the field is
                        // pointed at the new canvas; otherwise that reference is lost.
                        PrivabexEngineCore.getPlatform().getImageManager().release(canvas);

                        canvas = ICanvasUtil.createCanvas(notificationTextWidth + 30, 60);
                        ICanvas onlineCanvas = canvas;
                        onlineCanvas.setFont("20px PrivabexImpact");
                        BaseDialog.renderCanvas(canvas, 0.4f);

                        onlineCanvas.setFont("20px PrivabexImpact");
                        onlineCanvas.setFillStyle("#d8d8cb");
                        onlineCanvas.setTextAlign(ICanvas.TextAlign.LEFT);
                        onlineCanvas.setTextBaseline(ICanvas.TextBaseline.MIDDLE);

                        onlineCanvas.fillText(text, 30, 25);
                        onlineCanvas.drawImage(led, 12, 20);

                        // Places the right edge 140 px left of the viewport's right edge and the
                        // bottom on the viewport's bottom. For a 1024-wide viewport and a 156-wide
                        // canvas, `xOffset` is 728.
                        xOffset = PrivabexEngineCoreLoader.getInstance().getViewportWidth() - 140 - canvas.getWidth();
                        yOffset = PrivabexEngineCoreLoader.getInstance().getViewportHeight() - canvas.getHeight();

                        // Starting `animOffset` at the full height pushes the badge one height
                        // lower in `getY`, so it sits below the bottom edge until the slide-in
                        // brings the offset to 0.
                        animOffset = canvas.getHeight();
                    }

                });
    }

    /**
     * Phases run in strict order. Each branch is reached only when every earlier transition is
     * null or finished, so the hold starts only after the slide-in ends, and so on.
     */
    public void animate() {
        if (slideInTransition == null || slideInTransition.isFinished()) {
            if (fadeTransition == null || fadeTransition.isFinished()) {
                if (slideOutTransition == null || slideOutTransition.isFinished()) {
                    // no transition active: do nothing
                } else {
                    // slide out
                    animOffset = (int) slideOutTransition.nextValue();
                }
            } else {
                // hold in place
                fadeTransition.nextValue();
            }
        } else {
            // slide in
            animOffset = (int) slideInTransition.nextValue();
        }
    }

    @Override
    public void draw(ICanvas dest, int offsetX, int offsetY, Rectangle viewport, int levelWidth, int levelHeight) {
        ICanvasUtil.drawCanvasClipped(canvas, dest, offsetX, offsetY, viewport);
    }

    /**
     * Must run after the measure callback, because it reads the canvas height for the slide
     * distance. The hold length `2000 / 1000 * 60` is integer arithmetic and evaluates to 120.
     */
    public void initTransitions() {
        slideInTransition = new TransformationOld(canvas.getHeight(), 0, 33, 0, 1.0, 0.5);
        fadeTransition = new TransformationOld(0.0, 1.0, 2000 / 1000 * 60, 0);
        slideOutTransition = new TransformationOld(0, canvas.getHeight(), 33, 0, 0.5, 0.0);
    }

    /**
     * True while any of the three phases exists and is unfinished. Before `initTransitions` runs,
     * all three are null and this returns false.
     */
    public boolean isAnimating() {
        boolean animating = slideInTransition != null && !slideInTransition.isFinished();
        animating = animating || (fadeTransition != null && !fadeTransition.isFinished());
        animating = animating || (slideOutTransition != null && !slideOutTransition.isFinished());
        return animating;
    }

    @Override
    public Rectangle getClickableArea() {
        return new Rectangle(0, 0, getWidth(), getHeight());
    }

    @Override
    public void getCurrentFrameSignature(StringBuilder sb) {
        sb.append(animOffset);
    }

    @Override
    public int getHeight() {
        return canvas.getHeight();
    }

    @Override
    public int getWidth() {
        return canvas.getWidth();
    }

    @Override
    public int getX() {
        return PrivabexEngineCoreLoader.getInstance().getViewportX() + xOffset;
    }

    @Override
    public int getY() {
        // Besides the bottom-anchored `yOffset`, adds 7 px and the current slide offset: 0 when
        // fully shown, the canvas height when hidden below.
        return PrivabexEngineCoreLoader.getInstance().getViewportY() + 7 + yOffset + animOffset;
    }

    @Override
    public int getYWithElevation() {
        return SpriteElevation.getYWithElevation(this);
    }

    @Override
    public boolean onClick(int x, int y) {
        // Nulling the slide-in and hold makes the next `animate` call go straight to the
        // slide-out. Nothing changes when no action was given, but the click is still reported as
        // handled by returning true.
        if (onClickAction != null) {
            onClickAction.perform();
            if (slideInTransition != null) {
                slideInTransition = null;
            }
            if (fadeTransition != null) {
                fadeTransition = null;
            }

        }
        return true;
    }

    public void release() {
        PrivabexEngineCoreLoader.getPlatform().getImageManager().release(canvas);
    }

    @Override
    public boolean swap() {
        return false;
    }

}
