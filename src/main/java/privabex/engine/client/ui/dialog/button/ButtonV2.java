/*
 * Implements a clickable dialog button that draws itself into its own offscreen canvas, which
 * draw() then copies to the destination. Layout is lazy: initialize() asks for the label's width
 * asynchronously, and the measurement callback sizes and creates the canvas, sets the flags and
 * calls render(). Later calls to swap(), render(), setEnabled() and setText() go through the same
 * initialize() check. Clicks are held to at most one per second before they reach the registered
 * listeners. A disabled button ignores clicks unless setClickWhenDisabled(true) was set.
 */
package privabex.engine.client.ui.dialog.button;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.SpriteElevation;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.VoidCallback;

public class ButtonV2 implements Drawable.DrawableClickable {
    private ICanvas canvas;
    /**
     * initialized becomes true only inside the measurement callback; initializing stays true while
     * a measurement is pending, so repeated initialize() calls don't start a second one.
     */
    private boolean initialized;
    private boolean initializing;

    private int width;
    /**
     * Pixel width of the label in the 19px font; it sets the button width and centres the label.
     */
    private int textWidth;
    private int height;

    private boolean disabled;
    private boolean clickWhenDisabled;
    private String text;
    private boolean sparkleHidden;
    private VoidCallback readyCallback;
    /**
     * Updated for every click that gets past the one-second window, including clicks on a disabled
     * button.
     */
    private long lastClickTime;

    private int offsetX;
    private int offsetY;

    private List<VoidCallback> clickListeners;

    private Rectangle clickableArea;

    private int minWidth;

    /**
     * Picked once, guarded by sparklePicked, so the sparkle keeps its position across re-renders
     * caused by setEnabled or setText.
     */
    private int sparkleX;
    private int sparkleY;
    private boolean sparklePicked;


    /**
     * Sparkle shown, both offsets -1.
     */
    public ButtonV2(String text, int minWidth, VoidCallback readyCallback) {
        this(text, minWidth, readyCallback, false, -1, -1);
    }

    /**
     * Returns true only when setup is already done. Otherwise it starts at most one measurement
     * and returns false, and callers treat false as "nothing drawn yet".
     */
    private boolean initialize() {
        if (initialized) {
            return true;
        }

        if (initializing) {
            return false;
        }

        initializing = true;

        ICanvasUtil.measureTextLocked(text, "19px PrivabexImpact", new CallbackParam<Integer>() {
            @Override
            public void perform(Integer t) {
                textWidth = t;
                // Adds 23 px of padding around the text, e.g. textWidth 100 and minWidth 80 give
                // width 123; minWidth 150 would win instead.
                width = Math.max(minWidth, textWidth + 11 + 12);

                // When setText forces a new measurement, the previous canvas is released before
                // one with the new width replaces it.
                if (canvas != null) PrivabexEngineCore.getPlatform().getImageManager().release(canvas);
                canvas = ICanvasUtil.createCanvas(width, height);

                canvas.setFont("19px PrivabexImpact");

                clickableArea = new Rectangle(0, 0, width, height);

                // The flags are set before render() so that its initialize() call returns true
                // instead of starting another measurement.
                initializing = false;
                initialized = true;

                render();

                if (readyCallback != null) {
                    readyCallback.perform();
                }
            }
        });

        return false;
    }

    /**
     * Repaints the whole canvas. If setup isn't done it returns at once, and the measurement
     * callback calls render() again once it is.
     */
    private void render() {
        if (!initialize()) {
            return;
        }

        PlatformBitmap left = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/button_left.png");
        PlatformBitmap center = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/button_center.png");
        PlatformBitmap right = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/button_right.png");
        PlatformBitmap hollow = PrivabexEngineCore.getPlatform().getImageManager()
                .getReady("/gfx/dialog/hollow_1.png");

        ICanvas target = canvas;

        target.clear();

        target.save();

        // The 0.5 alpha also covers the label, because the later alpha changes run only when the
        // button is enabled.
        if (disabled) {
            target.setGlobalAlpha(0.5);
        } else {
            target.setGlobalAlpha(1);
        }

        target.drawImage(left, 0, 0);


        // The centre image is stretched across the gap between the left and right caps.
        target.drawImageRegion(center, 0, 0, center.getWidth(), center.getHeight(),
                left.getWidth(), 0, width - left.getWidth() - right.getWidth(), center.getHeight());

        target.drawImage(right, canvas.getWidth() - right.getWidth(), 0);

        if (!sparkleHidden) {
            ICanvasUtil.fillRect(canvas, 2, 2, width - 5, left.getHeight() - 6, 8);


            // The save/restore pair limits the clip and the alpha reset to the sparkle drawing.
            target.save();
            target.clip();
            target.setGlobalAlpha(1);

            // random sparkle position, picked once
            if (!sparklePicked) {
                this.sparklePicked = true;
                // The range lets the sparkle hang partly off the top-left. E.g. width 123 with a
                // 40-px-wide sparkle gives x from -40 up to just under 121.
                this.sparkleX = (int) ((Math.random() * ((width - 2) + (hollow.getWidth()))) - hollow.getWidth());
                this.sparkleY = (int) ((Math.random() * ((left.getHeight() - 4) + (hollow.getHeight()))) - hollow.getHeight());
            }

            target.drawImage(hollow, sparkleX, sparkleY);
            target.restore();
        }

        target.setFont("19px PrivabexImpact");

        if (!disabled) {
            target.setGlobalAlpha(1);
        }

        target.setStrokeStyle("#000000");
        target.setLineWidth(2);
        // Centred horizontally with the baseline at y=23 of the 38-px canvas; e.g. width 123 and
        // textWidth 100 give x = 61 - 50 = 11.
        target.strokeText(text, width / 2 - textWidth / 2, 23);

        target.setFillStyle("#f5f5f3");


        if (!disabled) {
            // When enabled, the black outline is stroked fully opaque and the light fill goes on
            // top at 0.8.
            target.setGlobalAlpha(0.8);
        }

        target.setShadowColor("#000000");
        target.setShadowOffsetX(-2);
        target.setShadowOffsetY(2);
        target.setShadowBlur(2);

        target.fillText(text, width / 2 - textWidth / 2, 23);


        target.restore();

    }

    @Override
    public void draw(ICanvas dest, int x, int y, Rectangle viewportRect, int viewportWidth, int viewportHeight) {
        if (PrivabexEngineCore.isLoaded()) {
            return;
        }

        dest.draw(canvas, x, y, viewportRect);
    }

    @Override
    public Rectangle getClickableArea() {
        return clickableArea;
    }

    @Override
    public void getCurrentFrameSignature(StringBuilder sb) {
        // The signature changes when setup completes, when the enabled state changes or when the
        // width changes.
        sb.append("initialized=");
        sb.append(initialized);

        sb.append("disabled=");
        sb.append(disabled);
        sb.append("_");
        sb.append(width);
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getX() {
        // The offset is relative to the viewport, so the button keeps its place on screen as the
        // viewport moves.
        return PrivabexEngineCoreLoader.getInstance().getViewportX() + offsetX;
    }

    @Override
    public int getY() {
        return PrivabexEngineCoreLoader.getInstance().getViewportY() + offsetY;
    }

    public void addClickListener(VoidCallback listener) {
        if (listener != null) {
            this.clickListeners.add(listener);
        }
    }

    public String getText() {
        return text;
    }

    @Override
    public int getYWithElevation() {
        return SpriteElevation.getYWithElevation(this);
    }

    /**
     * Always returns true, so the click counts as consumed even when it is dropped by the
     * one-second window or because the button is disabled.
     */
    @Override
    public boolean onClick(int worldX, int worldY) {
        if (System.currentTimeMillis() - lastClickTime < 1000) {
            return true;
        }

        // The timestamp is set before the disabled check, so a click on a disabled button also
        // blocks clicks for the next second.
        lastClickTime = System.currentTimeMillis();

        if (disabled && !clickWhenDisabled) {
            return true;
        }

        for (VoidCallback clickListener : clickListeners) {
            clickListener.perform();
        }

        return true;
    }

    /**
     * Replaces every listener, including one added by the constructor.
     */
    public void setClickListener(VoidCallback listener) {
        this.clickListeners.clear();
        if (listener != null) {
            this.clickListeners.add(listener);
        }
    }

    public void release() {
        if (canvas != null) {
            PrivabexEngineCore.getPlatform().getImageManager().release(canvas);
        }
    }

    // true enables the button, false disables it
    public ButtonV2 setEnabled(boolean enabled) {
        // The values are equal only when the state actually changes: e.g. disabled=false with
        // enabled=false sets disabled=true and re-renders; otherwise nothing happens.
        if (disabled == enabled) {
            this.disabled = !enabled;
            render();
        }

        return this;
    }

    public ButtonV2(String text, int minWidth, VoidCallback readyCallback, int offsetX, int offsetY) {
        this(text, minWidth, readyCallback, false, offsetX, offsetY);
    }

    /**
     * The readyCallback argument is registered as the first click listener. Height is fixed at 38,
     * and width stays 0 until measurement completes.
     */
    public ButtonV2(String text, int minWidth, VoidCallback readyCallback, boolean sparkleHidden, int offsetX, int offsetY) {
        this.text = text;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.sparkleHidden = sparkleHidden;
        this.minWidth = minWidth;

        this.clickListeners = new ArrayList<>();
        if (readyCallback != null) {
            this.clickListeners.add(readyCallback);
        }

        this.height = 38;
    }

    @Override
    public boolean swap() {
        // Returns true while layout is pending; the first call starts the measurement.
        if (!initialize()) {
            return true;
        }
        return false;
    }

    public void setClickWhenDisabled(boolean clickWhenDisabled) {
        this.clickWhenDisabled = clickWhenDisabled;
    }

    public void setText(String text) {
        // The current text must be non-null. The width and text offset are measured again for the
        // new text.
        if (!this.text.equals(text)) {
            // Clearing initialized makes render() start a new measurement, whose callback resizes
            // the canvas and paints the new text.
            this.text = text;
            this.initialized = false;
            render();
        }
    }

    public ButtonV2 setSparkleHidden(boolean sparkleHidden) {
        // Doesn't repaint; the change shows at the next render().
        this.sparkleHidden = sparkleHidden;

        return this;
    }
}
