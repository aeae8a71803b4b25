/*
 * Renders the game dashboard into one offscreen canvas, which draw copies onto the destination
 * each frame. The constructor sets the text style, paints the static panel images once through
 * layoutImages, and records the rectangle of the minimap panel. After that, each update method
 * repaints only the region it owns: it redraws a slice of that panel's own image over the old
 * value, then draws the new text or bar. Text width arrives through an asynchronous measurement
 * callback, so the text itself is drawn only when that callback runs. A TransitionOld drives the
 * vertical slide used by show and hide, and getY adds its value to the viewport y.
 */
package privabex.engine.client.ui.dashboard;

import java.util.List;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.PlatformName;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.SpriteElevation;
import privabex.engine.client.ui.dialog.MapOverviewDialog;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

public class DashboardV4 implements Drawable.DrawableClickable {

    /**
     * Null until show or hide is first called. Its value is a y offset: 0 when the dashboard is
     * shown and minus the canvas height when it is hidden.
     */
    private TransitionOld transition;

    /**
     * Loaded lazily, and the drawing code reads it only through getImages.
     */
    private DashboardImages images;

    /**
     * Vertical offset of the stat panels inside the canvas; every destination y in the update
     * methods adds it.
     */
    private int top = 5;
    /**
     * getClickableArea resets this object on every call and returns it, so callers always receive
     * the same instance.
     */
    private RectangleMutable clickableArea = new RectangleMutable();

    /**
     * Read from the viewport once, when the object is built; the canvas is sized from this value
     * and is 130 tall.
     */
    private int width = PrivabexEngineCoreLoader.getInstance().getViewportWidth();
    private ICanvas canvas = ICanvasUtil.createCanvasWithOptions(width, 130, true, false);
    /**
     * Stays 0 unless the flat-fill branch in the constructor sets it to -2. Every text baseline
     * adds it.
     */
    private int textOffset;
    private MiniMap minimap;
    private Rectangle bounds;

    public DashboardV4(final MapInstanceAbstract mia, final HumanPlayer player) {

        canvas.setFont("19px PrivabexImpact");
        canvas.setStrokeStyle("#000000");
        canvas.setLineWidth((double) 1);
        // CocoonJs and LIBGDX get a flat fill colour and a text shift of -2. Other platforms get a
        // vertical gradient running from y 15 to y 50, which covers the row whose baseline is 48.
        if (PrivabexEngineCore.isCocoonJs() || PrivabexEngineCore.getPlatform().getPlatformName().equals(PlatformName.LIBGDX)) {
            canvas.setFillStyle("#c3c4ae");
            this.textOffset = -2;
        } else {
            ICanvas.CanvasGradientApi gradient = canvas.createLinearGradient(0, 15, 0, 50);
            gradient.addColorStop(0, "#f5f5f3");
            gradient.addColorStop(1, "#9a9e78");
            canvas.setFillStyle(gradient);
        }
        // The shadow offsets and blur are set only once here. setTextVisible later switches only
        // the shadow colour, so the same settings serve both image and text drawing.
        canvas.setShadowOffsetX((double) 1);
        canvas.setShadowOffsetY((double) 1);
        canvas.setShadowBlur((double) 1);

        minimap = new MiniMap(mia, player);

        // Must run after the canvas setup and before the bounds are computed. The static art is
        // painted only here, and the update methods assume it is already on the canvas.
        layoutImages();

        DashboardImages images = getImages();

        // The bounds sit just right of the three stat panels, where layoutImages drew the minimap
        // panel; x is the sum of the cash, health and respect widths.
        bounds = new Rectangle(
                images.cash.getWidth() + images.health.getWidth() + images.respect.getWidth(),
                top,
                images.minimapPanel.getWidth(),
                images.minimapPanel.getHeight()
        );
    }

    private void layoutImages() {
        DashboardImages images = getImages();

        // Centres the mask horizontally. For example, a 1000-wide viewport and a 600-wide mask put
        // the mask at x 200.
        int leftPadding = (width - images.mask.getWidth()) / 2;

        canvas.drawImage(images.mask, (double) leftPadding, 0);

        canvas.drawImage(images.drugsPanel, (double) (79), (double) (top + 48));
        canvas.drawImage(images.drugs, (double) (88), (double) (top + 63));

        // The panels are packed left to right from x 0, and each one starts where the previous
        // panel's width ends.
        int left = 0;

        canvas.drawImage(images.cash, (double) left, (double) top);

        left += images.cash.getWidth();
        canvas.drawImage(images.health, (double) left, (double) top);

        left += images.health.getWidth();
        canvas.drawImage(images.respect, (double) left, (double) top);

        left += images.respect.getWidth();
        canvas.drawImage(images.minimapPanel, (double) left, (double) top);
    }

    private DashboardImages getImages() {
        if (images == null) {
            images = new DashboardImages();
        }
        return images;
    }

    private int getStatsWidth() {
        // The extra 41 reaches past the stats to where the minimap content starts inside its
        // panel. It sets both the minimap x and the clickable area.
        return getImages().cash.getWidth() + getImages().health.getWidth() + getImages().respect.getWidth() + 41;
    }

    private int getClickableY() {
        return top + 6;
    }

    /**
     * The shadow is made transparent while background regions are redrawn and opaque for text, so
     * only the text gets a drop shadow.
     */
    private void setTextVisible(boolean visible) {
        canvas.setShadowColor(visible ? "#000000" : "rgba(0, 0, 0, 0)");
    }

    /**
     * Advances the slide by one step per call; it does nothing before the first show or hide.
     */
    public void animate() {
        if (transition != null) {
            transition.step();
        }
    }

    public void updateCash(final String newCash) {
        DashboardImages images = getImages();

        setTextVisible(false);
        // Redraws the 85x30 text window of the cash panel from the panel image itself, which
        // erases the old value before the new one is drawn.
        canvas.drawImageRegion(images.cash, 85, 20, 85, 30, 85, top + 20, 85, 30);
        setTextVisible(true);

        ICanvasUtil.measureText(canvas, newCash, "19px PrivabexImpact", new CallbackParam<Integer>() {
            @Override
            public void perform(Integer param) {
                // Right-aligns the text. For a 200-wide cash panel and text measured at 50, x =
                // 200 - (29 + 51) = 120, so the text ends at 170, 30 in from the panel's right
                // edge.
                int x = images.cash.getWidth() - (29 + (param + 1));
                // Stroking before filling puts the fill on top of the outline.
                canvas.strokeText(newCash, (double) x, (double) textOffset + 48);
                canvas.fillText(newCash, (double) x, (double) textOffset + 48);
            }
        });
    }

    @Override
    public void draw(ICanvas dest, int offsetX, int offsetY, Rectangle clip, int dx, int dy) {
        // Only the prebuilt canvas is copied here; no panel is repainted.
        ICanvasUtil.drawCanvasClipped(canvas, dest, offsetX, offsetY, clip);
    }

    public void updateDrugs(final String newDrugs) {
        final DashboardImages images = getImages();

        setTextVisible(false);
        canvas.drawImageRegion(images.drugsPanel, 18, 13, images.drugsPanel.getWidth() - 50, images.drugsPanel.getHeight() - 13, 117, top + 61, images.drugsPanel.getWidth() - 50, images.drugsPanel.getHeight() - 13);
        setTextVisible(true);

        ICanvasUtil.measureText(canvas, newDrugs, "19px PrivabexImpact", new CallbackParam<Integer>() {
            @Override
            public void perform(Integer param) {
                // x uses the cash panel's width, so the right edge of the drug count lines up with
                // the cash figure, one row lower at baseline 83.
                int x = images.cash.getWidth() - (29 + (param + 1));
                canvas.strokeText(newDrugs, (double) x, (double) textOffset + 83);
                canvas.fillText(newDrugs, (double) x, (double) textOffset + 83);
            }
        });
    }

    public void updateHealth(final Integer newHealth) {
        DashboardImages images = getImages();

        setTextVisible(false);
        // Clears the health text window. Only images are drawn after this, and the shadow is left
        // transparent.
        canvas.drawImageRegion(images.health, 50, 20, 110, 30, images.cash.getWidth() + 50, top + 20, 110, 30);

        // The bar keeps a fixed 71-wide start and scales the rest by health percent. For example,
        // with a 271-wide bar, health 50 gives 71 + 200 * 0.5 = 171.
        int currentWidth = (int) (71 + (((float) images.healthBar.getWidth() - 71) * ((float) newHealth / 100)));

        canvas.drawImageRegion(images.healthBar, 0, 0, (double) currentWidth, (double) images.healthBar.getHeight(), images.cash.getWidth(), top, (double) currentWidth, (double) images.healthBar.getHeight());
        // The butt image is placed at the end of the visible bar, and the icon segment is redrawn
        // over the bar's fixed start.
        canvas.drawImage(images.healthBarButt, (double) images.cash.getWidth() + currentWidth, (double) top);
        canvas.drawImage(images.healthIconSegment, (double) images.cash.getWidth(), (double) top);
    }

    public void updateLives(final Integer newLives) {
        final DashboardImages images = getImages();

        setTextVisible(false);
        // Clears only the 25-wide slot at x 165 of the health panel, so the lives count leaves the
        // health bar untouched.
        canvas.drawImageRegion(images.health, 165, 20, 25, 30, images.cash.getWidth() + 165, top + 20, 25, 30);
        setTextVisible(true);

        ICanvasUtil.measureText(canvas, newLives.toString(), "19px PrivabexImpact", new CallbackParam<Integer>() {
            @Override
            public void perform(Integer param) {
                // Right-aligned against the end of the health panel, with the same 29 + 1 margin
                // that the cash text uses.
                int x = images.cash.getWidth() + images.health.getWidth() - (29 + (param + 1));

                canvas.strokeText(newLives.toString(), (double) x, (double) textOffset + 48);
                canvas.fillText(newLives.toString(), (double) x, (double) textOffset + 48);
            }
        });
    }

    @Override
    public Rectangle getClickableArea() {
        // A fixed 157x105 area that starts where the minimap is drawn; onClick handles clicks
        // there.
        clickableArea.set(getStatsWidth(), getClickableY(), 157, 105);
        return clickableArea;
    }

    @Override
    public final void getCurrentFrameSignature(StringBuilder sb) {
        // While the slide is running, a random number makes the signature differ on every frame.
        // Once the slide has finished, nothing is appended.
        if (transition != null && !transition.isFinished()) {
            sb.append(Math.random());
        }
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
        return PrivabexEngineCoreLoader.getInstance().getViewportX();
    }

    @Override
    public int getY() {
        // Drawn at the viewport y when shown. The transition value pulls it up by as much as the
        // full canvas height.
        return (int) (((double) PrivabexEngineCoreLoader.getInstance().getViewportY()) + ((transition == null) ? 0 : transition.getValue()));
    }

    public void drawMinimap(MapInstanceAbstract mia, List<AbstractPlayer> players, List<VehicleInstance> vehicles) {
        DashboardImages images = getImages();

        try {
            int minimapX = getStatsWidth();
            int minimapY = getClickableY();

            // The minimap content is drawn first and the panel image on top of it, so the panel
            // frame covers the minimap's edges.
            minimap.draw(canvas, minimapX, minimapY, mia, players, vehicles);

            canvas.drawImage(
                    images.minimapPanel,
                    images.cash.getWidth()
                            + images.health.getWidth()
                            + images.respect.getWidth(),
                    top
            );
        } catch (RuntimeException e) {
            // Rewraps any runtime failure with a message that names the minimap, and keeps the
            // original cause.
            throw new RuntimeException("Error drawing minimap", e);
        }
    }

    public void updateRespect(final String newRespect) {
        final DashboardImages images = getImages();

        setTextVisible(false);

        canvas.drawImageRegion(images.respect, 85, 20, 85, 30, images.cash.getWidth() + images.health.getWidth() + 85, top + 20, 85, 30);
        setTextVisible(true);

        ICanvasUtil.measureText(canvas, newRespect, "19px PrivabexImpact", new CallbackParam<Integer>() {
            @Override
            public void perform(Integer param) {
                int x = (images.cash.getWidth() + images.health.getWidth() + images.respect.getWidth()) - (33 + (param + 1));

                canvas.strokeText(newRespect, (double) x, (double) textOffset + 48);
                canvas.fillText(newRespect, (double) x, (double) textOffset + 48);
            }
        });
    }

    public MiniMap getMiniMap() {
        return this.minimap;
    }

    public Rectangle getBounds() {
        return this.bounds;
    }

    public boolean isHidden() {
        // The exact comparison with -height holds once a hide has finished. Before any transition
        // exists, it is false.
        return transition != null && (transition.getValue() == -getHeight());
    }

    @Override
    public boolean onClick(int x, int y) {
        MapInstanceAbstract map = PrivabexEngineCore.getInstance().getMap();

        // When no map or map model is loaded, it returns false and leaves the click unhandled.
        if (map != null && map.getMapData().mapModel != null) {
            new MapOverviewDialog(map, PrivabexEngineCoreLoader.getInstance().getViewportWidth(), PrivabexEngineCoreLoader.getInstance().getViewportHeight()).show();
            return true;
        }

        return false;
    }

    public boolean isAnimating() {
        return transition != null && !transition.isFinished();
    }

    public void show(VoidCallback callback) {
        // Starting from the current value lets a show interrupt a hide mid-slide without a jump.
        // Each call replaces the previous transition and its callback.
        double from = transition == null ? 0 : transition.getValue();
        transition = new TransitionOld(from, 0, 55, 0, Easing.QUINT_OUT);
        transition.setOnComplete(callback);
    }

    public void release() {
        PrivabexEngineCoreLoader.getPlatform().getImageManager().release(canvas);
        minimap.dispose();
    }

    public void hide(VoidCallback callback) {
        double from = transition == null ? 0 : transition.getValue();
        // Slides up by the full canvas height, over 55 steps, so the dashboard ends just above the
        // viewport's top edge.
        transition = new TransitionOld(from, -getHeight(), 55, 0, Easing.QUINT_OUT);
        transition.setOnComplete(callback);
    }

    @Override
    public int getYWithElevation() {
        return SpriteElevation.getYWithElevation(this);
    }

    @Override
    public boolean swap() {
        return false;
    }

    /**
     * Every bitmap is fetched once, when getImages first creates this holder.
     */
    private static class DashboardImages {
        PlatformBitmap cash = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/interface/dashboard/dash_cash.png");
        PlatformBitmap health = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/interface/dashboard/dash_health.png");
        PlatformBitmap healthBar = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/interface/dashboard/dash_health_bar.png");
        PlatformBitmap healthBarButt = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/interface/dashboard/dash_health_bar_butt.png");
        PlatformBitmap healthIconSegment = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/interface/dashboard/dash_health_iconsegment.png");
        PlatformBitmap respect = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/interface/dashboard/dash_respect.png");
        PlatformBitmap minimapPanel = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/interface/dashboard/dash_navigation_panel.png");
        PlatformBitmap mask = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/interface/dashboard/dash_mask.png");
        PlatformBitmap drugsPanel = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/interface/dashboard/dash_drugs_panel.png");
        PlatformBitmap drugs = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/interface/dashboard/dash_drugs.png");
    }

}
