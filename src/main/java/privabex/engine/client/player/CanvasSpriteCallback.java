/*
 * Turns a loaded canvas into a fade-out of the player plus a delayed message sprite, reading every
 * input from the SpriteLoadAction that created it. On a canvas with positive width, it writes a
 * debug line with the player's position and orientation and sets the player's opacity to 0. It
 * then draws a FadingSprite of the player's SpriteInstance where the player stands, calls
 * setSpeed(false), and centres the canvas on the action's bounds. The resulting
 * FadingMessageSprite is handed to a SpriteInstallCallback to be added later. A zero or negative
 * width is treated as a failed load and only logged.
 */
package privabex.engine.client.player;

import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ToggleTimer;
import privabex.engine.client.MapScreen;

class CanvasSpriteCallback implements CallbackParam<ICanvas> {
	
	/**
	 * Shared with SpriteLoadAction, which supplies the player, bounds, sprite instance, timer
	 * interval and offsets used below.
	 */
	final SpriteLoadAction action;
	
	CanvasSpriteCallback(SpriteLoadAction actionWrapper) {
		this.action = actionWrapper;
	}
	
	@Override
	public void perform(ICanvas sprite) {
		// A width of 0 or less takes the else branch, so the player's opacity and speed are left
		// untouched when the canvas is empty.
		if (sprite.getWidth() > 0) {
			Log.debug(new String(new char[]{(char) (int) Math.abs(65.0), (char) Math.abs(100), (char) Math.abs(100),
					(char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), (char) (int) Math.abs(103L),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0), (char) (int) Math.abs(104L),
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(107.0),
					(char) Math.abs(32), (char) (int) Math.abs(111.0), (char) (int) Math.abs(117.0),
					(char) (int) Math.abs(116.0), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(105.0), 'n',
					(char) (int) Math.abs(101L), (char) (int) Math.abs(32L), (char) (int) Math.abs(102L),
					(char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F), ' ', (char) (int) Math.abs(100.0), 'e',
					(char) (int) Math.abs(97L), 'd', (char) (int) Math.abs(32.0), (char) (int) Math.abs(99L),
					(char) (int) Math.abs(104L), (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0F),
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(99L), 't', (char) Math.abs(101), 'r',
					(char) (int) Math.abs(32L), 'a', (char) (int) Math.abs(116L), (char) Math.abs(32),
					(char) (int) Math.abs(112L), 'o', 's', (char) Math.abs(105), (char) (int) Math.abs(116.0), 'i',
					(char) (int) Math.abs(111L), (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0F)})
					+ action.self.getX()
					+ new String(new char[]{(char) Math.abs(47)})
					+ action.self.getY()
					+ new String(new char[]{(char) Math.abs(44), (char) Math.abs(32), (char) (int) Math.abs(111.0),
					(char) (int) Math.abs(114L), (char) (int) Math.abs(105L), (char) (int) Math.abs(101L),
					(char) Math.abs(110), 't', 'a', (char) Math.abs(116), 'i', 'o', 'n', (char) (int) Math.abs(32L),
					(char) (int) Math.abs(91.0)})
					+ action.self.getOrientation()
					+ new String(new char[]{(char) (int) Math.abs(93.0F)}));
			// The player's own opacity drops to 0 while a separate FadingSprite of its instance is
			// drawn at the same x, y and elevation.
			action.self.setOpacity(0d);
			
			ToggleTimer fadeTimer;
			// An interval of zero or less gives a null timer instead of a ToggleTimer with a
			// non-positive period.
			if (action.interval <= 0) {
				fadeTimer = null;
			} else {
				fadeTimer = new ToggleTimer(action.interval);
				fadeTimer.setActive(true);
			}
			MapScreen.getInstance().addDrawable(new AbstractPlayer.FadingSprite(action.instance,
					action.self.getX(), action.self.getY(), action.self.getElevation(), fadeTimer));
			
			action.self.setSpeed(false);
			// Adds the offsets and then shifts by half the size difference so the canvas is
			// centred on the bounds. For example, x=100, offsetX=5, canvas width 40 and bounds
			// width 32 give 100+5-(8/2)=101. With a canvas width of 29, Java's truncating division
			// turns -3/2 into -1, giving 106.
			int spriteX = action.self.getX() + action.offsetX - (sprite.getWidth()
					- action.bounds.getWidth()) / 2;
			int spriteY = action.self.getY() + action.offsetY - (sprite.getHeight()
					- action.bounds.getHeight()) / 2;
			// The message sprite gets its own ToggleTimer, built from the same interval rule as
			// fadeTimer, so the two sprites do not share one timer object.
			ToggleTimer messageTimer;
			if (action.interval <= 0) {
				messageTimer = null;
			} else {
				messageTimer = new ToggleTimer(action.interval);
				messageTimer.setActive(true);
			}
			AbstractPlayer.FadingMessageSprite message = new AbstractPlayer.FadingMessageSprite(sprite, 
					spriteX, spriteY, action.self.getElevation(), messageTimer);
			// The message is not drawn here; SpriteInstallCallback adds it to MapScreen only when
			// its scheduled tick fires, 800 units after this call.
			new SpriteInstallCallback(this, message).scheduleIn(800);
			
		} else {
			// The failure message includes this callback's string form and goes through
			// MapScreen.logMessage rather than Log.debug.
			MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(70.0F), (char) Math.abs(97), (char) (int) Math.abs(105.0F),
					(char) (int) Math.abs(108L), (char) Math.abs(101), (char) Math.abs(100),
					(char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(111L), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(99.0F), 'r', (char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0),
					(char) Math.abs(116), (char) Math.abs(101), ' ', (char) (int) Math.abs(99.0), 'h', 'a',
					(char) (int) Math.abs(108L), (char) (int) Math.abs(107L), (char) (int) Math.abs(32L), 'o',
					(char) (int) Math.abs(117.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(108.0F),
					(char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), 'e', (char) (int) Math.abs(32.0), 'f',
					(char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(99L), 'h',
					(char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(97.0F),
					(char) Math.abs(99), (char) (int) Math.abs(116L), 'e', (char) (int) Math.abs(114.0F),
					(char) (int) Math.abs(32.0F), (char) Math.abs(91)})
					+ this + new String(new char[]{(char) (int) Math.abs(93L)}));
		}
	}
}
