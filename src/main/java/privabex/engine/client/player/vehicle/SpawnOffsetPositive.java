/*
 * Scheduled task that adds one extra animated sprite for a SpriteSpawner, on the side opposite
 * SpawnOffsetNegative and moving with the spawner's positive velocity. SpriteSpawner schedules it
 * 100 ms after its own sprite; the vehicle's sync frame is read only when the task runs.
 */
package privabex.engine.client.player.vehicle;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.effect.AnimatedEffect;
import privabex.engine.client.util.w.ScheduledTask;

class SpawnOffsetPositive extends ScheduledTask {

    final SpriteSpawner spawner;

    final PlatformBitmap bitmap;

    final int x;

    final int y;

    SpawnOffsetPositive(SpriteSpawner spawner, PlatformBitmap bitmap, int x, int y) {

        this.spawner = spawner;
        this.bitmap = bitmap;
        this.x = x;
        this.y = y;
    }

    @Override
    public void onTick() {

        Sprite sprite = new Sprite(bitmap);

        // The offset is the negative task's offset with both signs flipped. Example: centre (50,
        // 80), offsetX 0, offsetY 1 gives (70, 80), while the negative task gives (30, 80).
        AnimatedEffect anim = new AnimatedEffect(
                new SpriteInstance(sprite),
                x + (spawner.offsetY * 20),
                y - (spawner.offsetX * 20),
                spawner.vehicle.getSyncFrame()
        );

        anim.getSprite().setVelocityProfile(new Sprite.SpriteVelocityProfile(spawner.positiveVelocity.getX(), spawner.positiveVelocity.getY(), 0, 100, false));
        MapScreen.getInstance().addDrawable(anim);
    }
}
