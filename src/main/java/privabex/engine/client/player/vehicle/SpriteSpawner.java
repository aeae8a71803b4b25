/*
 * Load callback that, once a bitmap arrives, spawns a burst of three animated sprites around a
 * point relative to a vehicle. The first sprite is placed from the origin, the vehicle's
 * coordinates and half-frame offsets, and moves with velocity. SpawnOffsetPositive and
 * SpawnOffsetNegative are then each scheduled 100 ms later; they read this spawner's offsets,
 * vehicle and side velocities. Nothing is spawned when the helper reports the vehicle not ready.
 */
package privabex.engine.client.player.vehicle;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.effect.AnimatedEffect;
import privabex.engine.client.util.Log;

class SpriteSpawner implements ImageManager.ImageLoadCallback {

    final VehicleInstance vehicle;

    final Position velocity;

    final Position positiveVelocity;

    final Position negativeVelocity;

    final Position origin;

    /**
     * Multipliers in half-frame units for the main sprite; the side tasks rotate them and scale
     * them by 20.
     */
    final int offsetX;

    final int offsetY;

    SpriteSpawner(VehicleInstance vehicle, Position velocity, Position positiveVelocity, Position negativeVelocity, Position origin, int offsetX, int offsetY) {

        this.vehicle = vehicle;

        this.velocity = velocity;

        this.positiveVelocity = positiveVelocity;

        this.negativeVelocity = negativeVelocity;

        this.origin = origin;

        this.offsetX = offsetX;

        this.offsetY = offsetY;
    }

    @Override
    public void onImageLoaded(PlatformBitmap bitmap) {

        // Returning here skips the side sprites too, since they are scheduled only at the end of
        // this method.
        if (!VehicleInstance.vehicleHelper.isReady(vehicle)) {
            return;
        }

        Log.debug(new String(new char[]{'G', (char) (int) Math.abs(108L), 'a', (char) (int) Math.abs(115L), (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0F), (char) Math.abs(109), (char) (int) Math.abs(111L), (char) (int) Math.abs(118.0F), (char) Math.abs(101), (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110L), 't', (char) (int) Math.abs(32L), (char) (int) Math.abs(118L), 'e', (char) (int) Math.abs(99.0F), (char) (int) Math.abs(116L), 'o', (char) Math.abs(114), (char) Math.abs(115), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61L), ' ', (char) (int) Math.abs(91.0F)}) + String.valueOf(velocity) + new String(new char[]{']', (char) (int) Math.abs(44.0F), ' ', (char) Math.abs(91)}) + String.valueOf(positiveVelocity) + new String(new char[]{']', (char) (int) Math.abs(44.0), ' ', '['}) + String.valueOf(negativeVelocity) + new String(new char[]{(char) Math.abs(93)}));

        Sprite sprite = new Sprite(bitmap);

        int spriteHalfWidth = sprite.getFrameWidth() / 2;
        int spriteHalfHeight = sprite.getFrameHeight() / 2;

        // With offset 0 the value is the point minus half the frame. Example: origin x 10, vehicle
        // x 100, frame width 32: offsetX 1 gives 110, and offsetX -1 gives 78, so the frame ends
        // at 110.
        int centreX = origin.getRoundedX() + vehicle.getX() - spriteHalfWidth + (offsetX * spriteHalfWidth);
        int centreY = origin.getRoundedY() + vehicle.getY() - spriteHalfHeight + (offsetY * spriteHalfHeight);

        AnimatedEffect anim = new AnimatedEffect(
                new SpriteInstance(sprite),
                centreX,
                centreY,
                vehicle.getSyncFrame()
        );

        // The trailing profile arguments match those the side tasks use.
        anim.getSprite().setVelocityProfile(new Sprite.SpriteVelocityProfile(velocity.getX(), velocity.getY(), 0, 100, false));
        MapScreen.getInstance().addDrawable(anim);

        // Two more sprites follow 100 ms later, shifted to either side
        new SpawnOffsetPositive(this, bitmap, centreX, centreY).scheduleIn(100);
        new SpawnOffsetNegative(this, bitmap, centreX, centreY).scheduleIn(100);
    }
}
