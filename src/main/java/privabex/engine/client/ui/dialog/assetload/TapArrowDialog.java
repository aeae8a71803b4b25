/*
 * A tutorial step that, when shown, installs an animated arrow on MapScreen and makes two
 * image-manager onReady calls. The dialog keeps the second bitmap passed to it as the arrow's
 * picture, shows for 25000 ms and waits 1000 ms before removal. The nested drawable holds two
 * eased transitions: one moves the arrow vertically between 20% and 80% of the viewport height,
 * the other swings it 60 px either side of a start column chosen away from the player. update()
 * advances both, and draw() paints the sprite unless hidden.
 */
package privabex.engine.client.ui.dialog.assetload;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

public class TapArrowDialog extends TutorialDialog {

	/**
	 * Bitmap for the arrow sprite, used in onShow(); it is the second constructor argument, while
	 * the first bitmap and the String go to TutorialDialog's content.
	 */
	private PlatformBitmap origin;
	
	public TapArrowDialog(PlatformBitmap explainerSprite,
			PlatformBitmap explainerText, String expl) {
		super(explainerSprite, expl);
		origin = explainerText;
	}

	@Override
	public int getDismissDelay() {
		return 1000;
	}

	@Override
	public int getDisplayDuration() {
		return 25000;
	}

	@Override
	public void dismiss() {
		// Returns before logging once a dismiss is pending or done, so the stat is sent once;
		// unlike the hint dialogs, the log does not depend on offline access or the tutorial
		// setting.
		if (isDismissRequested()) return;
		
		Stats.logResourceDetail(Stats.StatsResource.TUTORIAL_STEP_COMPLETE, new String(new char[]{(char) (int) Math.abs(32.0), (char) (int) Math.abs(40.0), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(105L), (char) (int) Math.abs(116.0F), (char) Math.abs(32), (char) (int) Math.abs(116L), 'a', (char) Math.abs(114), (char) (int) Math.abs(103.0), (char) Math.abs(101), (char) (int) Math.abs(116.0), ')'}));
		super.dismiss();
	}
	
	@Override
	public void onShow() {
		super.onShow();
		// The arrow is created only when MapScreen has none, so showing this dialog again leaves
		// the existing arrow in place instead of replacing it.
		if (MapScreen.getInstance().getTapArrowDrawable() == null)
		{
			MapScreen.getInstance().setTapArrowDrawable(new TapArrowDrawable(origin));
			// Two onReady calls follow, each given an image path and null as the second argument;
			// nothing here waits on them before returning.
			MapScreen.getGameEngine().getImageManager().onReady(new String(new char[]{(char) Math.abs(47), (char) Math.abs(103), 'f', (char) (int) Math.abs(120.0), (char) (int) Math.abs(47.0), (char) (int) Math.abs(103.0), 'f', 'x', (char) (int) Math.abs(95.0F), (char) Math.abs(117), 'n', 'p', 'a', (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(101), 'd', (char) (int) Math.abs(47.0), (char) Math.abs(117), (char) (int) Math.abs(110.0F), (char) Math.abs(112), 'a', 'c', 'k', (char) (int) Math.abs(101L), (char) (int) Math.abs(100L), (char) (int) Math.abs(45L), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(105.0), (char) (int) Math.abs(47.0), 'e', (char) (int) Math.abs(102L), (char) (int) Math.abs(102L), (char) (int) Math.abs(101L), 'c', (char) Math.abs(116), (char) (int) Math.abs(115L), '/', 'g', (char) (int) Math.abs(108.0F), (char) Math.abs(97), (char) (int) Math.abs(115.0), (char) Math.abs(115), (char) (int) Math.abs(98L), 'r', 'e', (char) (int) Math.abs(97.0), (char) (int) Math.abs(107L), 'i', 'n', 'g', (char) (int) Math.abs(95.0F), 'e', (char) Math.abs(97), 's', (char) (int) Math.abs(116.0), (char) (int) Math.abs(95.0), (char) (int) Math.abs(95.0F), (char) (int) Math.abs(95.0F), 'w', (char) Math.abs(55), (char) (int) Math.abs(48.0F), '_', (char) (int) Math.abs(104.0F), (char) (int) Math.abs(55.0F), (char) (int) Math.abs(48.0), (char) (int) Math.abs(95L), 'n', (char) (int) Math.abs(49.0), '5', '.', (char) (int) Math.abs(112.0), (char) (int) Math.abs(110L), 'g'}), null);
			MapScreen.getGameEngine().getImageManager().onReady(new String(new char[]{(char) (int) Math.abs(47.0), (char) (int) Math.abs(103L), (char) (int) Math.abs(102.0F), (char) Math.abs(120), (char) Math.abs(47), 'g', (char) (int) Math.abs(102.0F), 'x', (char) Math.abs(95), (char) Math.abs(117), (char) (int) Math.abs(110.0), (char) (int) Math.abs(112.0), (char) (int) Math.abs(97L), (char) (int) Math.abs(99L), (char) Math.abs(107), (char) Math.abs(101), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(112L), (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0), (char) (int) Math.abs(107L), (char) (int) Math.abs(101.0F), 'd', (char) (int) Math.abs(45L), (char) (int) Math.abs(117.0F), 'i', (char) (int) Math.abs(47.0F), 'e', 'f', (char) (int) Math.abs(102.0F), 'e', 'c', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(115.0), '/', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(108.0), (char) Math.abs(97), 's', (char) (int) Math.abs(115L), (char) Math.abs(98), (char) Math.abs(114), (char) Math.abs(101), (char) Math.abs(97), 'k', (char) (int) Math.abs(105L), (char) (int) Math.abs(110L), (char) (int) Math.abs(103L), (char) Math.abs(95), 'w', (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0), (char) Math.abs(95), (char) (int) Math.abs(95.0F), (char) (int) Math.abs(95.0), (char) (int) Math.abs(119.0F), '7', '0', '_', (char) (int) Math.abs(104L), (char) (int) Math.abs(55.0), '0', '_', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(49.0F), (char) (int) Math.abs(53.0), (char) Math.abs(46), (char) Math.abs(112), (char) Math.abs(110), (char) (int) Math.abs(103L)}), null);
		}
	}

	/**
	 * Position comes from two transitions stepped in update(); posX and posY are floats, but
	 * getX() and getY() truncate them to int.
	 */
	public static class TapArrowDrawable implements Drawable {

		/**
		 * Once set by hide(), nothing in this class clears it; draw() then paints nothing and
		 * appendIdentity() writes a fixed text.
		 */
		private boolean hidden;

		private float posX;
		private float posY;

		private SpriteInstance spriteInstance;

		/**
		 * slideTransition drives posY and bobTransition drives posX.
		 */
		private TransitionOld slideTransition;
		private TransitionOld bobTransition;

		public TapArrowDrawable(PlatformBitmap source) {
			posX = computeStartX();
			// This starting Y is 100 px above the bottom of the visible map area. The first
			// update() replaces it.
			posY = PrivabexEngineCoreLoader.getInstance().getViewportY() + PrivabexEngineCoreLoader.getInstance().getViewportHeight() - 100;

			Sprite sprite = new Sprite(source);
			spriteInstance = new SpriteInstance(sprite);

			// Example: viewportY 0, height 1000 and frame height 50 give startY 200 and endY 750.
			double startY = PrivabexEngineCoreLoader.getInstance().getViewportY() + PrivabexEngineCoreLoader.getInstance().getViewportHeight() * .2;
			double endY = PrivabexEngineCoreLoader.getInstance().getViewportY() + PrivabexEngineCoreLoader.getInstance().getViewportHeight() * .8 -
					spriteInstance.getSprite().getFrameHeight();

			// Uses SINE_IN_OUT easing, with the same 55 and -1 arguments as the sideways swing.
			slideTransition = new TransitionOld(startY, endY, 55, -1, Easing.SINE_IN_OUT);

			// computeStartX() runs again here, so the swing centres on the column picked for the
			// player's position at this moment; for example viewportX 0, width 800 and the player
			// at 300 give centre 600 and a swing from 540 to 660.
			double startX = computeStartX() - 60;
			double endX = computeStartX() + 60;
			bobTransition = new TransitionOld(startX, endX, 55, -1, Easing.SINE_IN_OUT);

			// advance the sideways swing before the first frame
			for (int i = 0; i <= 27; i++) {
				// i runs from 0 to 27, so the swing steps 28 times. posX keeps the last step,
				// truncated to int.
				posX = (int) bobTransition.step();
			}
		}

		/**
		 * Puts the arrow a quarter or three quarters across, on the side away from the player,
		 * using integer division. Example: viewportWidth 800 gives a quarter of 200. A player at
		 * 500 (over 400) gets viewportX+200; a player at 300 gets viewportX+600.
		 */
		private static int computeStartX() {
			int playerX = MapScreen.getInstance().getPlayer().getX() - PrivabexEngineCoreLoader.getInstance().getViewportX();
			int viewportWidth = PrivabexEngineCoreLoader.getInstance().getViewportWidth();
			int halfWindowWidth = viewportWidth / 2;
			boolean near = playerX > halfWindowWidth;
			int quarter = viewportWidth / 4;
			int factor = near ? 1 : 3;
			return PrivabexEngineCoreLoader.getInstance().getViewportX() + (quarter * factor);
		}

		@Override
		public boolean isLoading() {
			// Delegates to the Sprite wrapping the source bitmap.
			return spriteInstance.getSprite().isLoading();
		}

		@Override
		public int getDepth() {
			// Depth is derived from the drawable's Y through DrawableUtil, so the arrow's draw
			// order can change as the vertical slide moves it.
			return DrawableUtil.getDrawableY(this);
		}

		public boolean isHidden() {
			return hidden;
		}

		@Override
		public int getHeight() {
			return spriteInstance.getSprite().getFrameHeight();
		}

		@Override
		public int getWidth() {
			return spriteInstance.getSprite().getFrameWidth();
		}

		@Override
		public int getX() {
			return (int)posX;
		}

		@Override
		public int getY() {
			return (int)posY;
		}

		public void hide() {
			hidden = true;
		}

		public void update() {
			// posY follows the slide. posX ends up with the second of two steps of the swing each
			// frame.
			posY = (float)slideTransition.step();
			posX = (float)bobTransition.step();
			posX = (float)bobTransition.step();
		}

		@Override
		public void appendIdentity(StringBuilder b) {
			// A hidden arrow appends a fixed text; a visible one appends Math.random(), so its
			// identity text differs from call to call.
			b.append(hidden ? new String(new char[]{(char) (int) Math.abs(45L), (char) (int) Math.abs(45L)}) : Math.random());
		}

		@Override
		public void draw(ICanvas canvas, int x, int y, Rectangle viewportRect, int alphaInt, int argb) {
			if (!hidden) {
				// Draws at the x and y given by the caller, not at posX/posY, and ignores alphaInt
				// and argb.
				spriteInstance.draw(canvas, x, y, viewportRect);
			}
		}
	}
}
