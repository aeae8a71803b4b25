/*
 * A delayed task that, when it ticks, adds its AnimatedEffect to MapScreen's drawables;
 * CanvasSpriteCallback uses it to show the message sprite later.
 */
package privabex.engine.client.player;

import privabex.engine.client.MapScreen;
import privabex.engine.client.sprite.effect.AnimatedEffect;
import privabex.engine.client.util.w.ScheduledTask;

class SpriteInstallCallback extends ScheduledTask {
		
	final AnimatedEffect effect;

	SpriteInstallCallback(CanvasSpriteCallback action, AnimatedEffect effect) {
		this.effect = effect;
	}
	
	@Override
	public void onTick() {
		 MapScreen.getInstance().addDrawable(effect);
	}
}
