/*
 * Draws the job icon at a fixed spot near the top-left of the viewport and animates its size with
 * a Transition whose value is the icon's current edge length in pixels. The bitmap loads
 * asynchronously, and image and transition are only set once it arrives, so the other methods
 * depend on that having happened. grow, bounce and dismiss each replace the transition with a new
 * one that starts from the current value, so successive animations continue without a jump.
 * Clicking the icon opens a CurrentJobDialog for the job engine's active job and current
 * objective.
 */
package privabex.engine.client.ui.job;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.SpriteElevation;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.Transition;

public class JobIcon implements Drawable.DrawableClickable {
    private PlatformBitmap image;
    private Transition transition;
    /**
     * Reused by getClickableArea on every call instead of allocating a new rectangle.
     */
    private RectangleMutable clickArea = new RectangleMutable();

    public JobIcon() {
        PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/interface/dashboard/job-icon.png", new ImageManager.ImageCallback() {
            @Override
            public void perform(PlatformBitmap image) {
                JobIcon.this.image = image;
                // Goes from size 0 toward the image's full width; animate() starts it.
                transition = new Transition(0, image.getWidth(), 20, 0, Easing.BACK_OUT);
            }
        });
    }

    private int getCenterOffset() {
        // Half the gap between full and current size keeps the icon centred on its full-size slot.
        // For example, width 64 at value 32 gives 16. During a bounce past full size the offset
        // goes negative.
        return (int) ((image.getWidth() - transition.getValue()) / 2);
    }

    public void animate() {
        transition.start();
    }

    @Override
    public void draw(ICanvas context, int x, int y, Rectangle clip, int alpha, int stackHeight) {
        if (transition.getValue() != 0) {
            // The current size as a fraction of full width is passed as a percentage, so 32 of 64
            // draws at 50. Nothing is drawn while the size is 0.
            double scale = transition.getValue() / (double) image.getWidth();
            ICanvasUtil.drawSourceScaled(image, context, x, y, clip, scale * 100, 1);
        }
    }

    public void dismiss(final VoidCallback onComplete) {
        // If the icon is already at size 0, no transition is built and the cleanup and
        // onComplete run at once.
        if (transition.getValue() > 0) {
            // Shrinks from the current size to 0. Only when that finishes is the bitmap released,
            // the icon removed from the drawables and onComplete called.
            transition = new Transition(transition.getValue(), 0, 20, 0, Easing.BACK_IN);
            transition.setOnFinished(new VoidCallback() {
                @Override
                public void perform() {
                    PrivabexEngineCoreLoader.getImageManager().release(image);
                    PrivabexEngineCoreLoader.getInstance().removeDrawable(JobIcon.this);
                    if (onComplete != null) {
                        onComplete.perform();
                    }
                }
            });
        } else {
            PrivabexEngineCoreLoader.getImageManager().release(image);
            PrivabexEngineCoreLoader.getInstance().removeDrawable(JobIcon.this);
            if (onComplete != null) {
                onComplete.perform();
            }
        }
    }

    public void bounce() {
        // Overshoots to 1.6 times full width, e.g. 64 to about 102. The finish handler then
        // settles it back to full width with an elastic ease.
        transition = new Transition(transition.getValue(), image.getWidth() * 1.6, 10, 0, Easing.BACK_OUT);
        transition.setOnFinished(new VoidCallback() {
            @Override
            public void perform() {
                transition = new Transition(transition.getValue(), image.getWidth(), 60, 0, Easing.ELASTIC_OUT);
            }
        });
    }

    @Override
    public Rectangle getClickableArea() {
        // Relative to the icon's own origin and sized to the current animated size, so a shrunken
        // icon has a smaller click target.
        clickArea.set(0, 0, getWidth(), getHeight());
        return clickArea;
    }

    @Override
    public void getCurrentFrameSignature(StringBuilder out) {
        // The animated size is the only thing that changes between frames, so it alone identifies
        // a frame.
        out.append(transition.getValue());
    }

    @Override
    public int getHeight() {
        return (int)transition.getValue();
    }

    @Override
    public int getWidth() {
        return (int)transition.getValue();
    }

    @Override
    public int getX() {
        // The full-size slot sits 20 and 90 pixels from the viewport corner, plus the centring
        // offset.
        return PrivabexEngineCoreLoader.getInstance().getViewportX() + 20 + getCenterOffset();
    }

    @Override
    public int getY() {
        return PrivabexEngineCoreLoader.getInstance().getViewportY() + 90 + getCenterOffset();
    }

    @Override
    public int getYWithElevation() {
        return SpriteElevation.computeYWithElevation(this);
    }

    @Override
    public boolean swap() {
        return PrivabexEngineCore.getPlatform().getImageManager().swap(image);
    }

    public void grow() {
        // Only acts below full size, so it does not replace a bounce that is above full width.
        if (transition.getValue() < image.getWidth()) {
            transition = new Transition(transition.getValue(), image.getWidth(), 20, 0, Easing.BACK_OUT);
        }
    }

    @Override
    public boolean onClick(int x, int y) {
        new CurrentJobDialog(
            PrivabexEngineCore.getInstance().getJobEngine().getActiveJob(),
            PrivabexEngineCore.getInstance().getJobEngine().getCurrentObjective()
        ).show();
        return true;
    }
}
