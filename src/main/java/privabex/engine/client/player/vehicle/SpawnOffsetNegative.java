/*
 * Scheduled task that adds one extra animated sprite for a SpriteSpawner, beside the spawner's
 * point and moving with the spawner's negative velocity. SpriteSpawner schedules it 100 ms after
 * its own sprite, and it reads the offsets, vehicle and velocity from that spawner when it runs.
 */
package privabex.engine.client.player.vehicle;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.effect.AnimatedEffect;
import privabex.engine.client.util.w.ScheduledTask;

class SpawnOffsetNegative extends ScheduledTask {

    final SpriteSpawner spawner;

    final PlatformBitmap bitmap;

    final int x;

    final int y;

    SpawnOffsetNegative(SpriteSpawner spawner, PlatformBitmap bitmap, int x, int y) {

        this.spawner = spawner;
        this.bitmap = bitmap;
        this.x = x;
        this.y = y;
    }

    @Override
    public void onTick() {

        Sprite sprite = new Sprite(bitmap);

        // The spawner's (offsetX, offsetY) is turned a quarter turn and scaled by 20. Example:
        // centre (50, 80), offsetX 1, offsetY 0 gives (50, 100), while the positive task gives the
        // mirror point (50, 60).
        AnimatedEffect anim = new AnimatedEffect(
                new SpriteInstance(sprite),
                x - (spawner.offsetY * 20),
                y + (spawner.offsetX * 20),
                spawner.vehicle.getSyncFrame()
        );

        anim.getSprite().setVelocityProfile(new Sprite.SpriteVelocityProfile(spawner.negativeVelocity.getX(), spawner.negativeVelocity.getY(), 0, 100, false));
        MapScreen.getInstance().addDrawable(anim);
    }
}
