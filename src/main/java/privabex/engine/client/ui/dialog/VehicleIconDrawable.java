/*
 * Fixed-size drawable that shows a vehicle's health bar inside its sale entry. It never reports
 * loading, sits at offset 0,0 with an 83 by 15 size, and draws the bar through
 * PlayerNameplate.drawBar. The bar uses the vehicle's current health against its type's maximum
 * health, both read on every draw.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.domain.entity.MotionPreset;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.sprite.PlayerNameplate;

class VehicleIconDrawable implements Drawable {
    final VehicleEntryRenderer entryRenderer;
    final RectangleMutable bounds;
    final MotionPreset preset;

    VehicleIconDrawable(final VehicleEntryRenderer entryRenderer, final RectangleMutable bounds, final MotionPreset preset){
        this.entryRenderer = entryRenderer;
        this.bounds = bounds;
        this.preset = preset;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public int getDepth() {
        // Depth is derived by DrawableUtil from this drawable's Y, which is always 0 here.
        return DrawableUtil.getDrawableY(this);
    }

    @Override
    public int getHeight() {
        return 15;
    }

    @Override
    public int getWidth() {
        // 82 plus 1, giving a width of 83 pixels.
        return 82 + 1;
    }

    @Override
    public int getX() {
        return 0;
    }

    @Override
    public int getY() {
        return 0;
    }

    @Override
    public void appendIdentity(StringBuilder sb) {

    }

    @Override
    public void draw(ICanvas canvas, int x, int y, Rectangle clip, int windowWidth, int windowHeight) {
        // bounds is the empty rectangle created by VehicleEntryRenderer; the same instance is
        // handed to drawBar on every draw.
        PlayerNameplate.drawBar(canvas, x, y, clip, bounds, 1.0F, entryRenderer.vehicle.getHealth(), entryRenderer.vehicle.getType().getStats().maxHealth, false);
    }
}
