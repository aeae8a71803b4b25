/*
 * Bundles a player, sprite name, bounds, sprite instance, timer interval and offsets. perform
 * starts an OutlinedSpriteLoader with the name, the bounds and the player's orientation validity.
 * It passes a CanvasSpriteCallback that reads these fields back when the canvas arrives.
 */
package privabex.engine.client.player;

import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.sprite.OutlinedSpriteLoader;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.util.Callback;

class SpriteLoadAction implements Callback {
	final AbstractPlayer self;
	final String name;
	final Rectangle bounds;
	final SpriteInstance instance;
	/**
	 * Zero or less means both fading sprites get a null timer; offsetX and offsetY are added to
	 * the player's position before centring.
	 */
	final int interval;
	final int offsetX;
	final int offsetY;
	
	SpriteLoadAction(AbstractPlayer self, String name, Rectangle bounds, 
			SpriteInstance instance, int interval, int offsetX, int offsetY) {
		this.self = self;
		this.name = name;
		this.bounds = bounds;
		this.instance = instance;
		this.interval = interval;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
	
	@Override
	public void perform() {
		new OutlinedSpriteLoader(name, bounds, self.isOrientationValid(), new CanvasSpriteCallback(this));
	}
}
