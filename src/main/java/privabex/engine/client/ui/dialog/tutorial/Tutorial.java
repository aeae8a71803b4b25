/*
 * Builds and sequences the in-game tutorial steps, each a TutorialPopup kept in its own field. The
 * constructor first fills every field with one shared placeholder, then asks the image manager for
 * all step images and, on the first callback, rebuilds the popups with those images before calling
 * onReady. When isCocoonJs() is false, two chained timers act as a fallback if that callback never
 * comes. getActivePopup then picks the first unfinished step for the current control scheme, and
 * release frees every popup.
 */
package privabex.engine.client.ui.dialog.tutorial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.util.BooleanHolder;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.Stats;

public class Tutorial {

	private TutorialPopup welcomePopup;
	private TutorialPopup touchMovementPopup;
	private TutorialPopup mouseMovementPopup;
	private TutorialPopup keyMovementPopup;
	private TutorialPopup joypadMovementPopup;
	private TutorialPopup drawTouchPopup;
	private TutorialPopup drawMousePopup;
	private TutorialPopup holsterTouchPopup;
	private TutorialPopup holsterMousePopup;
	private TutorialPopup hitTargetPopup;
	private TutorialPopup completePopup;

	private boolean touchControls;
	/**
	 * When disabled, getActivePopup returns null whatever the popups' state.
	 */
	private boolean disabled; // when disabled, all steps share one placeholder popup and no step is active

	/**
	 * onReady runs at most once. It runs right away when disabled, after the images arrive, or
	 * from the fallback timer if they never do.
	 */
	public Tutorial(boolean touchControls, final VoidCallback onReady, boolean disabled) {

		this.touchControls = touchControls;
		this.disabled = disabled;

		// Placeholder popups until the images are loaded
		createPopups(null);

		if (disabled) {
			// onReady is still invoked when disabled
			if (onReady != null)
				onReady.perform();
		} else {

			// Gather all images for all tutorials up
			final List<String> images = new ArrayList();
			images.add("/gfx/tutorial_bulb.png");
			images.add("/gfx/tutorial_movement_touch.png");
			images.add("/gfx/tutorial_movement_joypad.png");
			images.add("/gfx/tutorial_movement_mouse.png");
			images.add("/gfx/tutorial_movement_keys.png");
			images.add("/gfx/tutorial_draw_touch.png");
			images.add("/gfx/tutorial_draw_mouse.png");
			images.add("/gfx/tutorial_holster_touch.png");
			images.add("/gfx/tutorial_holster_mouse.png");
			images.add("/gfx/tutorial_target_icon.png");
			images.add("/gfx/tutorial_target.png");
			images.add("/gfx/tutorial_complete.png");

			// Create popups with the loaded images
			final BooleanHolder imagesLoaded = new BooleanHolder();
			Map<String, PlatformBitmap> loadedImages = new HashMap();
			// The image manager hands the loaded bitmaps, keyed by path, to the callback.
			// createPopups looks them up by the same path strings listed above.
			PrivabexEngineCore.getPlatform().getImageManager().onReady(images, new ImageManager.ImageMultiCallback() {
				@Override
				public void perform(Map<String, PlatformBitmap> loadedImages) {
					if (imagesLoaded.value) // only handle the first invocation
						return;
					imagesLoaded.set(true);
					createPopups(loadedImages);

					// Ready once the images are loaded
					if (onReady != null)
						onReady.perform();
				}
				
			}, loadedImages);

			// Fallback if the images callback is not invoked (non-CocoonJS)
			if (!PrivabexEngineCore.isCocoonJs()) {
				// After 5000 ms, if no callback has come, this logs the stall, calls
				// jogLoadingHack on each image, and gives the loader another 1500 ms. In the worst
				// case onReady fires about 6500 ms after construction.
				PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {
					@Override
					public void run(Timer timer) {
						if (!imagesLoaded.get()) {
							Stats.trackWithDetail(Stats.StatsResource.ERROR, "Callback not invoked in tutorial constructor (non-CocoonJS)!");
							if (!AssetLoader.instance.isForceLoaded())
								PrivabexEngineCore.sendRemoteLog("Tutorial images not loaded, even though images not force loaded (non-CocoonJS)");
							for (String s : images)
								PrivabexEngineCore.getPlatform().getImageManager().getReady(s).jogLoadingHack();
							PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {
								@Override
								public void run(Timer timer) {
									// If the images are still missing here, the flag is set before
									// onReady is called. A callback that arrives later returns at
									// once, and the fields keep the placeholder popups.
									if (!imagesLoaded.get()) {
										PrivabexEngineCore.sendRemoteLog("Tutorial images jog loading failed (non-CocoonJS)");
										// Mark as handled so a late images callback does nothing
										imagesLoaded.set(true);
										// Do execute onReady anyway
										if (onReady != null)
											onReady.perform();
									} else 
										PrivabexEngineCore.sendRemoteLog("Tutorial images loading resolved itself");
								}
							}).schedule(1500);
						}
					}
				}).schedule(5000);
			}
		}
	}

	/**
	 * Step order for touch is welcome, touch movement, joypad, draw, hit target, holster,
	 * complete. For mouse it is welcome, mouse movement, keys, draw, hit target, holster,
	 * complete. The hit-target step comes before holstering, although the holster fields are
	 * declared first. Until the images load, every field is the same placeholder, so this returns
	 * that placeholder or null.
	 */
	public TutorialPopup getActivePopup() {
		if (disabled)
			return null;
		if (!welcomePopup.isCompleted())
			return welcomePopup;
		else if (touchControls && !touchMovementPopup.isCompleted())
			return touchMovementPopup;
		else if (touchControls && !joypadMovementPopup.isCompleted())
			return joypadMovementPopup;
		else if (!touchControls && !mouseMovementPopup.isCompleted())
			return mouseMovementPopup;
		else if (!touchControls && !keyMovementPopup.isCompleted())
			return keyMovementPopup;
		else if (touchControls && !drawTouchPopup.isCompleted())
			return drawTouchPopup;
		else if (!touchControls && !drawMousePopup.isCompleted())
			return drawMousePopup;
		else if (!hitTargetPopup.isCompleted())
			return hitTargetPopup;
		else if (touchControls && !holsterTouchPopup.isCompleted())
			return holsterTouchPopup;
		else if (!touchControls && !holsterMousePopup.isCompleted())
			return holsterMousePopup;
		else if (!completePopup.isCompleted())
			return completePopup;
		// Every step for this control scheme is completed, so no step is active.
		return null;
	}

	public TutorialPopup getDrawMousePopup() {
		return drawMousePopup;
	}

	public TutorialPopup getDrawTouchPopup() {
		return drawTouchPopup;
	}

	public TutorialPopup getHitTargetPopup() {
		return hitTargetPopup;
	}

	public TutorialPopup getHolsterMousePopup() {
		return holsterMousePopup;
	}

	public TutorialPopup getHolsterTouchPopup() {
		return holsterTouchPopup;
	}

	public TutorialPopup getJoypadMovementPopup() {
		return joypadMovementPopup;
	}

	public TutorialPopup getKeyMovementPopup() {
		return keyMovementPopup;
	}

	public TutorialPopup getMouseMovementPopup() {
		return mouseMovementPopup;
	}

	public TutorialPopup getTouchMovementPopup() {
		return touchMovementPopup;
	}

	/**
	 * @param loadedImages the loaded tutorial images, or null to fill every step
	 * with one placeholder popup
	 */
	void createPopups(Map<String, PlatformBitmap> loadedImages) {
		// A single placeholder instance backs every step. Its sleep time of 0 means hiding it
		// never schedules a wake-up timer.
		TutorialPopup base = null;
		if (loadedImages == null) {
			base = new TutorialPopup(null) {
				@Override
				public int getSleepTime() {
					return 0;
				}
			};
		}

		welcomePopup = loadedImages == null ? base
				: new TutorialWelcome(loadedImages.get("/gfx/tutorial_bulb.png"),
						"Welcome to the game! <br/>Complete these steps to get started!");
		touchMovementPopup = loadedImages == null ? base
				: new TouchMovementPopup(loadedImages.get("/gfx/tutorial_movement_touch.png"),
						"Try touching the screen to move around.");
		mouseMovementPopup = loadedImages == null ? base
				: new MouseMovementPopup(loadedImages.get("/gfx/tutorial_movement_mouse.png"),
						"To move around, click the left mouse button <br/>on the screen.");
		keyMovementPopup = loadedImages == null ? base
				: new KeyMovementPopup(loadedImages.get("/gfx/tutorial_movement_keys.png"),
						"You can also use the arrow keys, <br/>or the A, W, S, D keys, to move around.");
		joypadMovementPopup = loadedImages == null ? base
				: new JoypadMovementPopup(loadedImages.get("/gfx/tutorial_movement_joypad.png"),
						"Press and hold to use the virtual pad to move around.");
		drawTouchPopup = loadedImages == null ? base
				: new DrawTouchPopup(loadedImages.get("/gfx/tutorial_draw_touch.png"),
						"Pull out your weapon by touching the weapon icon.");
		drawMousePopup = loadedImages == null ? base
				: new DrawMousePopup(loadedImages.get("/gfx/tutorial_draw_mouse.png"),
						"Pull out your weapon by clicking the right mouse button, <br/>or the weapon icon.");
		holsterTouchPopup = loadedImages == null ? base
				: new HolsterTouchPopup(loadedImages.get("/gfx/tutorial_holster_touch.png"),
						"Great work! Holster your weapon by <br/>touching the weapon icon.");
		holsterMousePopup = loadedImages == null ? base
				: new HolsterMousePopup(loadedImages.get("/gfx/tutorial_holster_mouse.png"),
						"Great work! Holster your weapon by clicking <br/>the right mouse button, or the weapon icon.");
		// The hit-target step takes two bitmaps: the icon shown in the popup and the sprite used
		// for the moving target.
		hitTargetPopup = loadedImages == null ? base
				: new TutorialHitTarget(loadedImages.get("/gfx/tutorial_target_icon.png"),
						loadedImages.get("/gfx/tutorial_target.png"), "Shoot the target!");
		completePopup = loadedImages == null ? base
				: new TutorialComplete(loadedImages.get("/gfx/tutorial_complete.png"), 
						"Great! <br/>Let's get started!");
	}

	/**
	 * Each popup is released through its field, so this must run after the constructor has filled
	 * the fields, which it always does before returning.
	 */
	public void release() {
		welcomePopup.release();
		touchMovementPopup.release();
		mouseMovementPopup.release();
		keyMovementPopup.release();
		joypadMovementPopup.release();
		drawTouchPopup.release();
		drawMousePopup.release();
		holsterTouchPopup.release();
		holsterMousePopup.release();
		hitTargetPopup.release();
		completePopup.release();
	}

}
