/*
 * Plays a sprite animation at a world position as a removable drawable, optionally dropping one
 * Deformation onto the map at a chosen frame. The constructor fixes the elevation, either as given
 * or looked up from the map's elevation areas under the sprite's centre. Each tick first checks
 * the deformation frame. It then either marks the effect finished or advances the sprite and moves
 * by its velocity. isRemoved reports that flag, and depth sorting uses y minus elevation.
 */
package privabex.engine.client.sprite.damage;

import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.SpriteInstance;

/**
 * An effect is an animated drawable which is finished after the last frame of its sprite
 * and may leave a deformation behind.
 * @see EffectOnCoverArea
 *
 */
public class Effect implements Drawable.DrawableAnimatedAndRemovable {

    /**
     * Same behaviour as Effect; only its type differs.
     */
    public static class EffectOnCoverArea extends Effect {

        public EffectOnCoverArea(final SpriteInstance sprite, final int targetXWorld, final int targetYWorld, final Integer elevationFlags) {
            super(sprite, targetXWorld, targetYWorld, elevationFlags);
        }
    }

    private boolean inBack;
    /**
     * -1 means no deformation is due; any other value is the sprite frame at which one is left.
     */
    private int deformationFrame = -1;
    private SpriteInstance sprite;
    private int x;
    private int y;
    private int elevation;
    private boolean inFront;
    private boolean finished;

    @Deprecated
    public Effect() {

    }

    public Effect(final SpriteInstance sprite, final int targetXWorld, final int targetYWorld, final Integer elevationFlags) {
        this.sprite = sprite;
        this.x = targetXWorld;
        this.y = targetYWorld;

        MapInstanceAbstract.MapQueryAbstract query = MapScreen.getInstance().getMap().createQuery();
        Integer elevation = elevationFlags;
        // With no elevation given, it is read from the map at the sprite's centre. For example,
        // target (100, 200) with a 64 by 32 frame checks (132, 216).
        if (elevation == null) {
            int centerX = targetXWorld + sprite.getSprite().getFrameWidth() / 2;
            int centerY = targetYWorld + sprite.getSprite().getFrameHeight() / 2;
            List<MapArea.ElevationArea> typesAtPoint = query.getElevationAreas(centerX, centerY);
            // With no elevation areas there, elevation stays null and becomes 0 below.
            if (!typesAtPoint.isEmpty()) {
                elevation = MapMetadata.getElevationAt(typesAtPoint, centerX, centerY);
            }
        }

        this.elevation = elevation == null ? 0 : elevation;
    }

    @Override
    public void tick() {
        // Checked before the finished test, so a deformation due on the last frame is still added.
        if (deformationFrame != -1 && sprite.getFrame() == deformationFrame) {
            Deformation deformation = new Deformation(sprite, x, y, elevation);
            // add deformation at the position of the effect with it's sprite
            MapScreen.getInstance().getMap().addDeformation(deformation, null);
            // reset deformation frame. there should be only one deformation
            // animation per effect
            deformationFrame = -1;
        }

        // The effect is flagged only on the tick after the sprite reports finished; from then on
        // it no longer advances or moves.
        if (sprite.isFinished()) {
            finished = true;
        } else {
            // advance the frame and move by the sprite's velocity
            sprite.advance();
            Float xVelocity = sprite.getVelocityX();
            if (xVelocity != null) {
                // The float sum is cast back to int, dropping the fraction each tick: x 10 with
                // velocity 0.6 stays 10, and with 1.5 becomes 11.
                x += xVelocity;
            }
            Float yVelocity = sprite.getVelocityY();
            if (yVelocity != null) {
                y += yVelocity;
            }
        }
    }

    @Override
    public void draw(ICanvas context, int cx, int cy, Rectangle irvWorld, int iWorldScale, int iDPIScale) {
        sprite.draw(context, cx, cy, irvWorld);
    }

    @Override
    public DrawableAnimatedType getType() {
        return DrawableAnimatedType.EFFECT;
    }

    @Override
    public void appendIdentity(StringBuilder sigBuilder) {
        // Sprite identity plus frame number, so the key changes with every frame.
        sigBuilder.append(sprite.hashCode()).append("_").append(sprite.getFrame());
    }

    public int getDeformationFrame() {
        return deformationFrame;
    }

    @Override
    public int getHeight() {
        return sprite.getSprite().getFrameHeight();
    }

    public SpriteInstance getSpriteInstance() {
        return sprite;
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

    @Override
    public int getDepth() {
        // Elevation lifts the effect in sorting: y 300 at elevation 40 sorts as 260.
        return getY() - elevation;
    }

    @Override
    public boolean isRemoved() {
        // Set in tick once the sprite has finished and never reset.
        return finished;
    }

    @Override
    public void update() {

    }

    public boolean isInBack() {
        return inBack;
    }

    public boolean isInFront() {
        return inFront;
    }

    public void setDeformationFrame(int deformationFrame) {
        this.deformationFrame = deformationFrame;
    }

    /**
     * Draw in background
     */
    public void setInBack(boolean inBack) {
        this.inBack = inBack;
    }

    /**
     * Draw in front
     */
    public void setInFront() {
        // Can only switch the flag on; nothing here clears it.
        this.inFront = true;
    }

    public void setX(int x) {
        this.x = x;
    }

    @Override
    public boolean isLoading() {
        return sprite.getSprite().isLoading();
    }

    public void release() {

    }

}
