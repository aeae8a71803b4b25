/*
 * Tutorial step asking the player to shoot a moving target. When the popup is first shown, it
 * gives the engine a TutorialTarget, unless the engine already holds one, and prefetches two
 * effect images. TutorialTarget is the drawable. Its constructor sets up vertical and horizontal
 * transitions across the viewport, and animate advances them each time it is called. setHit stops
 * it from drawing. Completion lingers 1000 ms, and an unfinished popup that is hidden sleeps for
 * 25000 ms.
 */
package privabex.engine.client.ui.dialog.tutorial;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteElevation;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

public class TutorialHitTarget extends TutorialPopup {

	private PlatformBitmap targetImage;

	public TutorialHitTarget(PlatformBitmap iconImage, PlatformBitmap targetImage, String message) {
		super(iconImage, message);
		this.targetImage = targetImage;
	}

	@Override
	public int getLingerTime() {
		return 1000;
	}

	@Override
	public int getSleepTime() {
		// If the player dismisses the popup without hitting the target, it stays sleeping for 25 s
		// before it can be offered again.
		return 25000;
	}

	@Override
	public void onShow() {
		// super sets the sleeping state
		super.onShow();

		// Only one target is created, so showing the popup again after a sleep leaves the existing
		// target in place.
		if (PrivabexEngineCore.getInstance().getTutorialTarget() == null) {

			// Create and show the target
			PrivabexEngineCore.getInstance().setTutorialTarget(new TutorialTarget(targetImage));

			// Prefetch the glass breaking effects
			PrivabexEngineCore.getPlatform().getImageManager().onReady(
					"/gfx/effects/glassbreaking_east___w70_h70_n15.png", null);
			// Passing a null callback only starts the load; nothing is run when it finishes.
			PrivabexEngineCore.getPlatform().getImageManager().onReady(
					"/gfx/effects/glassbreaking_west___w70_h70_n15.png", null);

		}

	}

	@Override
	public void setCompleted() {
		// The stat is recorded only while the step is not yet completed.
		if (!isCompleted())
			Stats.trackWithDetail(Stats.StatsResource.TUTORIAL_STEP_COMPLETE, " (hit target)");
		super.setCompleted();
	}

	public static class TutorialTarget implements Drawable {

		private SpriteInstance sprite;
		private boolean hit;
		/**
		 * The starting x puts the target on the side of the screen away from the player. The
		 * constructor then moves it to the middle of the horizontal swing.
		 */
		private float x = getStartX();
		/**
		 * y starts 100 above the map's top bound and keeps that value until the first animate
		 * call.
		 */
		private float y = PrivabexEngineCore.getInstance().getMap().getBounds().getY() - 100;
		private TransitionOld motionY;
		private TransitionOld motionX;

		public TutorialTarget(PlatformBitmap spriteImage) {

			Sprite s = new Sprite(spriteImage);
			sprite = new SpriteInstance(s);

			// The target travels from 20% to 80% of the viewport height, minus the sprite height
			// so that it stays inside. Example: viewport y 0, height 600, sprite 50 gives 120 to
			// 430 over 55 steps.
			double startY = PrivabexEngineCoreLoader.getInstance().getViewportY()
					+ (PrivabexEngineCoreLoader.getInstance().getViewportHeight() * 0.2);
			double endY = PrivabexEngineCoreLoader.getInstance().getViewportY()
					+ (PrivabexEngineCoreLoader.getInstance().getViewportHeight() * 0.8)
					- sprite.getSprite().getHeight();
			double distanceX = 60;
			motionY = new TransitionOld(startY, endY, 55, -1, Easing.SINE_IN_OUT);

			// The horizontal swing spans 60 on either side of the starting x.
			double startX = getStartX() - distanceX;
			double endX = getStartX() + distanceX;
			motionX = new TransitionOld(startX, endX, 55, -1, Easing.SINE_IN_OUT);

			// Advance the horizontal motion to its middle
			for (int i = 0; i <= 27; i++)
				x = (int) motionX.step();

		}

		/**
		 * Uses the player's x relative to the viewport. With width 800 and the player at 500
		 * (right half), this gives viewportX + 200. With the player at 300, it gives viewportX +
		 * 600. The width is divided by 4 in integer arithmetic before the multiply.
		 */
		private static int getStartX() {
			int playerX = PrivabexEngineCore.getInstance().getPlayer().getAnchorX()
					- PrivabexEngineCoreLoader.getInstance().getViewportX();
			int screenWidth = PrivabexEngineCoreLoader.getInstance().getViewportWidth();
			int x = PrivabexEngineCoreLoader.getInstance().getViewportX()
					+ screenWidth / 4 * (playerX > (screenWidth / 2) ? 1 : 3);
			return x;
		}

		/**
		 * x steps twice per call and y once, so the horizontal motion runs at double rate.
		 */
		public void animate() {
			y = (float) motionY.step();
			x = (float) motionX.step();
			x = (float) motionX.step();
		}

		@Override
		public void draw(ICanvas graphics, int screenX, int screenY, Rectangle viewport, int id, int time) {
			if (!hit)
				sprite.draw(graphics, screenX, screenY, viewport);
		}

		@Override
		public void getCurrentFrameSignature(StringBuilder builder) {
			// The signature differs between calls while the target is visible, and becomes the
			// fixed "--" once it is hit.
			builder.append(hit ? "--" : Math.random());
		}

		@Override
		public int getHeight() {
			return sprite.getSprite().getHeight();
		}

		@Override
		public int getWidth() {
			return sprite.getSprite().getWidth();
		}

		@Override
		public int getX() {
			return (int) x;
		}

		@Override
		public int getY() {
			return (int) y;
		}

		public boolean isHit() {
			return hit;
		}

		public void setHit() {
			hit = true;
		}

		@Override
		public boolean swap() {
			return sprite.getSprite().swap();
		}

		@Override
		public int getYWithElevation() {
			return SpriteElevation.getYWithElevation(this);
		}

	}

}
