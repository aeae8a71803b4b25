/*
 * Plays a sprite effect at a map position and draws it by depth among other drawables. The
 * constructor fixes an elevation, taken from the map at the sprite's center when none is given,
 * and depth is y minus that elevation. Each tick first checks the trigger frame and can leave a
 * frozen PlacedSprite copy on the map. It then either marks the effect finished or advances the
 * sprite and moves it by its velocity. Once finished, isRemoved reports true.
 */
package privabex.engine.client.sprite.effect;

import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.SpriteInstance;

public class AnimatedEffect implements Drawable.DrawableAnimatedAndRemovable {

    /**
     * Adds nothing to AnimatedEffect; the constructor passes every argument straight through.
     */
    public static class SpriteEffect extends AnimatedEffect {
        public SpriteEffect(SpriteInstance sprite, int x, int y, Integer elevation) {
            super(sprite, x, y, elevation);
        }
    }

    private SpriteInstance sprite;

    private boolean behindCharacter;
    private int x, y;
    private int elevation;
    /**
     * Frame at which tick leaves a placed copy on the map; -1 means no trigger is pending.
     */
    private int triggerFrame = -1;
    private boolean active;
    private boolean finished;
    private boolean stopped;

    @Deprecated
    public AnimatedEffect() {

    }

    public AnimatedEffect(SpriteInstance sprite, int x, int y, Integer elevation) {
        this.sprite = sprite;

        this.x = x;
        this.y = y;

        MapInstanceAbstract.MapQueryAbstract query = MapScreen.getInstance().getMap().createQuery();

        // Center example: a 32x48 frame at (100, 200) samples elevation areas at (116, 224).
        if (elevation == null) {
            // Take the elevation at the sprite's center
            int center_x = x + sprite.getSprite().getFrameWidth() / 2, center_y = y + sprite.getSprite().getFrameHeight() / 2;
            List<MapArea.ElevationArea> elevations = query.getElevationAreas(center_x, center_y);

            if (!elevations.isEmpty()) {
                elevation = MapMetadata.getElevationAt(elevations, center_x, center_y);
            }
        }

        // When no elevation was given and no elevation area covers the center, the elevation falls
        // back to 0.
        this.elevation = elevation == null ? 0 : elevation.intValue();
    }

    /**
     * Draws the effect below characters at the same depth (blood on the ground).
     */
    public void setBehindCharacter() {
        this.behindCharacter = true;
    }

    public boolean isBehindCharacter() {
        return behindCharacter;
    }

    /**
     * @return The elevation depth created by the sprite
     */
    @Override
    public int getDepth() {
        // A higher elevation makes the effect sort as further back: y 100 with elevation 20 gives
        // depth 80.
        return getY() - elevation;
    }

    public SpriteInstance getSprite() {
        return sprite;
    }

    @Override
    public boolean isLoading() {
        return sprite.getSprite().isLoading();
    }

    public void setX(int x) {
        this.x = x;
    }

    @Override
    public int getHeight() {
        return sprite.getSprite().getFrameHeight();
    }

    @Override
    public int getWidth() {
        return sprite.getSprite().getFrameWidth();
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setTriggerFrame(int frame) {
        this.triggerFrame = frame;
    }

    public void stop() {
        stopped = true;
    }

    /**
     * The trigger frame is compared before advance is called, so it matches the frame reached at
     * the end of the previous tick.
     */
    @Override
    public void tick() {
        // On the trigger frame, leave a placed copy of the sprite on the map
        if (triggerFrame != -1 && sprite.getFrame() == triggerFrame) {
            // The placed sprite gets a copy held at the trigger frame, so it stays frozen while
            // this instance plays on.
            PlacedSprite placed = new PlacedSprite(sprite.copyWithoutAdvance(), x, y, elevation);
            // The copy goes into the map screen's own effects, so it is not tied to this effect's
            // removal.
            MapScreen.getInstance().addEffect(placed);
            // Resetting to -1 means one trigger setting yields at most one placed copy.
            triggerFrame = -1;
        }

        // A finished sprite is neither advanced nor moved again, and the effect stays marked
        // finished.
        if (sprite.isFinished()) {
            finished = true;
        } else {
            sprite.advance();

            Float x_mod = sprite.getVelocityX();
            // The compound assignment narrows to int, so the fractional part is dropped each tick:
            // x 10 with velocity 0.7 stays at 10.
            if (x_mod != null)
                x += x_mod;
            Float y_mod = sprite.getVelocityY();
            if (y_mod != null)
                y += y_mod;
        }
    }

    @Override
    public void update() {

    }

    @Override
    public boolean isRemoved() {
        return finished;
    }

    @Override
    public void appendIdentity(StringBuilder string_builder) {
        // The identity includes the current frame, so it changes as the animation advances.
        string_builder.append(sprite.hashCode());
        string_builder.append('_');
        string_builder.append(sprite.getFrame());
    }

    @Override
    public void draw(ICanvas canvas, int off_x, int off_y, Rectangle clip, int start_x, int start_y) {
        sprite.draw(canvas, off_x, off_y, clip);
    }

    @Override
    public Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType getType() {
        return Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType.EFFECT;
    }

    public int getTriggerFrame() {
        return triggerFrame;
    }

}
