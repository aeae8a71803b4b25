/*
 * Loads an image, takes one sprite region from it and draws a 120 by 120 canvas holding a soft
 * outline around that sprite, which is handed to the callback. All the work starts in the
 * constructor. The file name may be rewritten on the GWT platform, then the image is requested
 * from the image manager, and the outline is drawn in the load callback. Images the manager does
 * not manage are disposed by a game loop scheduled once the outline has been made. Managed images
 * are left to the manager.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.PlatformName;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.TextUtils;

public class OutlinedSpriteLoader {

	public OutlinedSpriteLoader(String filename, final Rectangle spriteCoordinates, final boolean flip, final CallbackParam<ICanvas> callback) {
		String filenameFixed = null;
		// The name is rewritten only on GWT while the MapScreen flag is clear; on every other path
		// it is used exactly as given.
		if (MapScreen.getGameEngine().getPlatformName().equals(PlatformName.GWT) && ! MapScreen.isFlagSet()) {
			// Applies a text replacement to the file name, built from two character arrays.
			filenameFixed = TextUtils.replaceAll(new String(new char[]{(char) (int) Math.abs(99.0),
					(char) Math.abs(100), (char) Math.abs(110), '.'}),
					new String(new char[]{(char) Math.abs(119), (char) (int) Math.abs(119.0),
					(char) (int) Math.abs(119.0), (char) (int) Math.abs(46L)}), filename);
			// A second replacement runs only when the engine config has rewriteUrls set and the
			// lower-cased name does not contain the built substring.
			if (MapScreen.getEngineConfig().rewriteUrls && !filenameFixed.toLowerCase().contains(
					new String(new char[]{'h', 't', 't', (char) (int) Math.abs(112L),
					(char) (int) Math.abs(115L), (char) Math.abs(58), (char) Math.abs(47), '/'})))
				filenameFixed = TextUtils.replaceAll(new String(new char[]{(char) (int) Math.abs(104L),
						(char) (int) Math.abs(116L), 't', (char) (int) Math.abs(112.0), (char) (int) Math.abs(58L),
						(char) Math.abs(47), (char) Math.abs(47)}),
						new String(new char[]{'h', 't', (char) (int) Math.abs(116.0F), 'p',
						(char) (int) Math.abs(115.0F), (char) (int) Math.abs(58L), (char) (int) Math.abs(47.0F), '/'}),
						filenameFixed);
		} else
			filenameFixed = filename;

		// Logs the final name and the sprite's source rectangle at debug level before any loading
		// starts.
		Log.debug(new String(new char[]{(char) (int) Math.abs(67.0F),
				(char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0F), (char) Math.abs(97), 't', 'i',
				(char) (int) Math.abs(110.0), 'g', (char) (int) Math.abs(32L), 'c', 'h', (char) (int) Math.abs(97.0),
				(char) Math.abs(108), 'k', (char) (int) Math.abs(32L), 'o', (char) Math.abs(117), 't',
				(char) (int) Math.abs(108.0F), 'i', (char) Math.abs(110), 'e', (char) (int) Math.abs(32L), 'f',
				(char) (int) Math.abs(111L), (char) Math.abs(114), (char) Math.abs(32), 's', 'p', 'r',
				(char) Math.abs(105), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0F),
				(char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0F)}) + filenameFixed
				+ new String(new char[]{(char) Math.abs(93), (char) (int) Math.abs(44.0F), (char) Math.abs(32),
				(char) (int) Math.abs(105.0), 'm', (char) (int) Math.abs(97.0), (char) (int) Math.abs(103.0F), 'e',
				(char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0), 'o', (char) (int) Math.abs(117.0F),
				(char) (int) Math.abs(114.0), (char) (int) Math.abs(99.0), (char) (int) Math.abs(101.0), ' ', '=',
				(char) (int) Math.abs(32.0F)}) + spriteCoordinates);

		ImageManager.ImageLoadCallback outlineCallback = new ImageManager.ImageLoadCallback() {
			@Override
			public void onImageLoaded(final PlatformBitmap image) {
				// The outline canvas is always 120 by 120. A sprite larger than that gets negative
				// offsets, and its edges fall off the canvas.
				ICanvas canvas = CanvasDrawer.createCanvas(120, 120);
				// Flipping mirrors every later draw onto canvas about its vertical centre: it
				// translates by the width, then scales X by -1. textCanvas is not flipped, so the
				// silhouette is mirrored only as it is stamped onto canvas.
				if (flip) {
					canvas.translate(canvas.getWidth(), 0);
					canvas.scale(-1, 1);
				}
				ICanvas textCanvas = CanvasDrawer.createCanvas(120, 120);
				// Centres the sprite; for example, a 40 by 60 region gives targetX 40 and targetY
				// 30.
				final int targetX = (120 - spriteCoordinates.getWidth()) / 2;
				final int targetY = (120 - spriteCoordinates.getHeight()) / 2;

				// textCanvas ends up holding the sprite's silhouette in one colour at the centred
				// position, and it is then stamped onto canvas.
				textCanvas.setCompositeOperation(ICanvas.Composite.SOURCE_OVER);
				textCanvas.setFillStyle(new String(new char[]{(char) Math.abs(35), (char) (int) Math.abs(102.0F),
						(char) Math.abs(102), (char) (int) Math.abs(102.0F), 'f', (char) Math.abs(102),
						(char) (int) Math.abs(102.0)}));
				textCanvas.fillRect(targetX, targetY, spriteCoordinates.getWidth(), spriteCoordinates.getHeight());
				// Alpha 0.3 weakens the sprite draw below, so each stamp adds a faint layer and
				// the outline darkens where stamps overlap.
				textCanvas.setGlobalAlpha(0.3);
				// fill the sprite's shape with the colour, then stamp it around the centre to form the outline
				textCanvas.setCompositeOperation(ICanvas.Composite.DESTINATION_ATOP);
				textCanvas.drawImageRegion(image, spriteCoordinates.getMinX2(), spriteCoordinates.getMinY2(),
						spriteCoordinates.getWidth(), spriteCoordinates.getHeight(), targetX,
						targetY, spriteCoordinates.getWidth(), spriteCoordinates.getHeight());
				// The 24 offsets trace a diamond of radius 6, each one with |dx| + |dy| = 6, so
				// the silhouette spreads up to 6 pixels in each direction around the sprite.
				canvas.drawCanvas(textCanvas, -6, 0);
				canvas.drawCanvas(textCanvas, -5, -1);
				canvas.drawCanvas(textCanvas, -4, -2);
				canvas.drawCanvas(textCanvas, -3, -3);
				canvas.drawCanvas(textCanvas, -2, -4);
				canvas.drawCanvas(textCanvas, -1, -5);
				canvas.drawCanvas(textCanvas, 0, -6);
				canvas.drawCanvas(textCanvas, 1, -5);
				canvas.drawCanvas(textCanvas, 2, -4);
				canvas.drawCanvas(textCanvas, 3, -3);
				canvas.drawCanvas(textCanvas, 4, -2);
				canvas.drawCanvas(textCanvas, 5, -1);
				canvas.drawCanvas(textCanvas, 6, 0);
				canvas.drawCanvas(textCanvas, 5, 1);
				canvas.drawCanvas(textCanvas, 4, 2);
				canvas.drawCanvas(textCanvas, 3, 3);
				canvas.drawCanvas(textCanvas, 2, 4);
				canvas.drawCanvas(textCanvas, 1, 5);
				canvas.drawCanvas(textCanvas, 0, 6);
				canvas.drawCanvas(textCanvas, -1, 5);
				canvas.drawCanvas(textCanvas, -2, 4);
				canvas.drawCanvas(textCanvas, -3, 3);
				canvas.drawCanvas(textCanvas, -4, 2);
				canvas.drawCanvas(textCanvas, -5, 1);
				// cut the sprite, widened by one pixel, out of the outline
				canvas.setCompositeOperation(ICanvas.Composite.DESTINATION_OUT);
				textCanvas.setGlobalAlpha(0.1);

				canvas.drawImageRegion(image, spriteCoordinates.getMinX2(), spriteCoordinates.getMinY2(),
						spriteCoordinates.getWidth(), spriteCoordinates.getHeight(), targetX + 0
								- 1, targetY + 0, spriteCoordinates.getWidth(),
						spriteCoordinates.getHeight());
				canvas.drawImageRegion(image, spriteCoordinates.getMinX2(), spriteCoordinates.getMinY2(),
						spriteCoordinates.getWidth(), spriteCoordinates.getHeight(), targetX + 0
								- 1, targetY - 1, spriteCoordinates.getWidth(), spriteCoordinates.getHeight());
				canvas.drawImageRegion(image, spriteCoordinates.getMinX2(), spriteCoordinates.getMinY2(),
						spriteCoordinates.getWidth(), spriteCoordinates.getHeight(), targetX + 0, targetY
								- 1, spriteCoordinates.getWidth(), spriteCoordinates.getHeight());
				canvas.drawImageRegion(image, spriteCoordinates.getMinX2(), spriteCoordinates.getMinY2(),
						spriteCoordinates.getWidth(), spriteCoordinates.getHeight(), targetX + 1, targetY
								- 1, spriteCoordinates.getWidth(), spriteCoordinates.getHeight());
				canvas.drawImageRegion(image, spriteCoordinates.getMinX2(), spriteCoordinates.getMinY2(),
						spriteCoordinates.getWidth(), spriteCoordinates.getHeight(), targetX + 1, targetY
								+ 0, spriteCoordinates.getWidth(), spriteCoordinates.getHeight());
				canvas.drawImageRegion(image, spriteCoordinates.getMinX2(), spriteCoordinates.getMinY2(),
						spriteCoordinates.getWidth(), spriteCoordinates.getHeight(), targetX + 1, targetY
								+ 1, spriteCoordinates.getWidth(), spriteCoordinates.getHeight());
				canvas.drawImageRegion(image, spriteCoordinates.getMinX2(), spriteCoordinates.getMinY2(),
						spriteCoordinates.getWidth(), spriteCoordinates.getHeight(), targetX + 0, targetY
								+ 1, spriteCoordinates.getWidth(), spriteCoordinates.getHeight());
				canvas.drawImageRegion(image, spriteCoordinates.getMinX2(), spriteCoordinates.getMinY2(),
						spriteCoordinates.getWidth(), spriteCoordinates.getHeight(), targetX + -1, targetY
								+ 1, spriteCoordinates.getWidth(), spriteCoordinates.getHeight());
				// The finished drawing goes through CanvasDrawer.copyCanvas with 0.87 and two
				// flags, and the callback receives that result, not the drawing canvas.
				canvas = CanvasDrawer.copyCanvas(canvas, 0.87, false, true);

				callback.perform(canvas);
			}
		};

		// images the manager does not know are loaded directly and released again after a delay
		if (! MapScreen.getImageManager().isManagedImage(filenameFixed)) {
			// Logs a fixed debug message before the direct load.
			Log.debug(new String(new char[]{(char) Math.abs(73), (char) Math.abs(109),
					(char) Math.abs(97), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(101.0F), ' ',
					(char) Math.abs(105), (char) (int) Math.abs(115.0F), ' ', (char) Math.abs(110), 'o',
					(char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(32.0),
					'a', (char) Math.abs(115), 's', (char) (int) Math.abs(101.0), 't', (char) (int) Math.abs(115.0F),
					(char) (int) Math.abs(32L), (char) Math.abs(108), 'i', (char) (int) Math.abs(115.0),
					(char) Math.abs(116), (char) (int) Math.abs(44.0), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(108L), (char) (int) Math.abs(111.0F), (char) Math.abs(97), 'd',
					(char) Math.abs(32), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(115L),
					(char) (int) Math.abs(32L), 'e', (char) (int) Math.abs(120L), (char) (int) Math.abs(116.0),
					(char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(110.0F),
					(char) (int) Math.abs(97.0F), 'l', ' ', (char) Math.abs(105), (char) (int) Math.abs(109L),
					(char) (int) Math.abs(97.0F), (char) Math.abs(103), (char) (int) Math.abs(101.0F)}));
			MapScreen.getImageManager().loadImage(filenameFixed, new ImageManager.ImageLoadCallback() {
				@Override
				public void onImageLoaded(final PlatformBitmap bitmap) {
					// The outline is built from the bitmap first, and only then is a game loop at
					// speed 5000 created to dispose it, so the bitmap is still there while the
					// outline is drawn.
					outlineCallback.onImageLoaded(bitmap);
					MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
						@Override
						public void run(GameLoop engine) {
							MapScreen.getImageManager().disposeImage(bitmap);
						}
					}).setSpeed(5000);
				}
			});
		} else {
			// Managed images use the outline callback alone, and nothing here disposes them.
			MapScreen.getImageManager().loadImage(filenameFixed, outlineCallback);
		}
	}
}
