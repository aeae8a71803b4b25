/*
 * Builds a chalk-style outline around one region of a sprite image and passes the finished canvas
 * to onReady once the image is available. The constructor first adjusts the URL for the browser
 * platform. It then either waits for a managed image, or loads an unmanaged one and releases it 5
 * seconds after the outline is built. Building draws a faded white silhouette onto a mask, stamps
 * it at a diamond ring of 24 offsets to grow a border, cuts the sprite's own shape out of the
 * middle and scales the result to 87%.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.PlatformName;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StringUtil;

public class ChalkOutline {
	public ChalkOutline(String spriteUrl, final Rectangle imageSource, final boolean mirrored,
	  final CallbackParam<ICanvas> onReady) {
		if (PrivabexEngineCore.getPlatform().getPlatformName().equals(PlatformName.GWT) && !PrivabexEngineCore.isCocoonJs()) {
			// In a web browser without the CocoonJS runtime, load from the origin host instead of the CDN
			spriteUrl = StringUtil.replace("cdn.", "www.", spriteUrl);
			// Use HTTPS when the engine runs over HTTPS
			if (PrivabexEngineCoreLoader.getConfig().isHTTPS && spriteUrl.toLowerCase().indexOf("https://") < 0)
				spriteUrl = StringUtil.replace("http://", "https://", spriteUrl);
		}
		Logger2.log("Creating chalk outline for sprite [" + spriteUrl + "], image source = " + imageSource);
		final ImageManager.ImageCallback callback = new ImageManager.ImageCallback() {
			@Override
			public void perform(PlatformBitmap image) {
				// Working canvas of 120x120 with the region centred in it. Regions up to 108px
				// wide keep the 6px ring inside; width 40 gives shapeX 40 and a ring from 34 to
				// 86.
				ICanvas outline = ICanvasUtil.createCanvas(120, 120);
				// Mirroring is set up before any drawing, so every later stamp and cut is flipped
				// horizontally.
				if (mirrored) {
					// Mirror the target canvas
					outline.translate(outline.getWidth(), 0);
					outline.scale(-1, 1);
				}
				ICanvas mask = ICanvasUtil.createCanvas(120, 120);

				// Draw the shape at the center of a larger bitmap for creating an empty space with thick border
				int shapeX = (120 - imageSource.getWidth()) / 2;
				int shapeY = (120 - imageSource.getHeight()) / 2;
				mask.setCompositeOperation(ICanvas.Composite.SOURCE_OVER);
				mask.setFillStyle("#ffffff");
				mask.fillRect(shapeX, shapeY, imageSource.getWidth(), imageSource.getHeight());
				mask.setGlobalAlpha(0.3);
				// Under destination-atop, the white stays only where the sprite region has pixels,
				// leaving a white silhouette at 30% of the image's alpha.
				mask.setCompositeOperation(ICanvas.Composite.DESTINATION_ATOP);
				mask.drawImageRegion(image, imageSource.getX(), imageSource.getY(), imageSource.getWidth(), imageSource.getHeight(),
				  shapeX, shapeY, imageSource.getWidth(), imageSource.getHeight());

				// Draw the mask around to create an outline
				outline.drawCanvas(mask, -6, 0);
				outline.drawCanvas(mask, -5, -1);
				outline.drawCanvas(mask, -4, -2);
				outline.drawCanvas(mask, -3, -3);
				outline.drawCanvas(mask, -2, -4);
				outline.drawCanvas(mask, -1, -5);
				outline.drawCanvas(mask, 0, -6);
				outline.drawCanvas(mask, 1, -5);
				outline.drawCanvas(mask, 2, -4);
				outline.drawCanvas(mask, 3, -3);
				outline.drawCanvas(mask, 4, -2);
				outline.drawCanvas(mask, 5, -1);
				outline.drawCanvas(mask, 6, 0);
				outline.drawCanvas(mask, 5, 1);
				outline.drawCanvas(mask, 4, 2);
				outline.drawCanvas(mask, 3, 3);
				outline.drawCanvas(mask, 2, 4);
				outline.drawCanvas(mask, 1, 5);
				outline.drawCanvas(mask, 0, 6);
				outline.drawCanvas(mask, -1, 5);
				outline.drawCanvas(mask, -2, 4);
				outline.drawCanvas(mask, -3, 3);
				outline.drawCanvas(mask, -4, 2);
				outline.drawCanvas(mask, -5, 1);

				// Cut the sprite out from the middle of the outline
				outline.setCompositeOperation(ICanvas.Composite.DESTINATION_OUT);
				mask.setGlobalAlpha(0.1);

				// Paint the final shape to make the center transparent
				outline.drawImageRegion(image, imageSource.getX(), imageSource.getY(), imageSource.getWidth(), imageSource.getHeight(),
				  shapeX - 1, shapeY + 0, imageSource.getWidth(), imageSource.getHeight());
				outline.drawImageRegion(image, imageSource.getX(), imageSource.getY(), imageSource.getWidth(), imageSource.getHeight(),
				  shapeX - 1, shapeY - 1, imageSource.getWidth(), imageSource.getHeight());
				outline.drawImageRegion(image, imageSource.getX(), imageSource.getY(), imageSource.getWidth(), imageSource.getHeight(),
				  shapeX + 0, shapeY - 1, imageSource.getWidth(), imageSource.getHeight());
				outline.drawImageRegion(image, imageSource.getX(), imageSource.getY(), imageSource.getWidth(), imageSource.getHeight(),
				  shapeX + 1, shapeY - 1, imageSource.getWidth(), imageSource.getHeight());
				outline.drawImageRegion(image, imageSource.getX(), imageSource.getY(), imageSource.getWidth(), imageSource.getHeight(),
				  shapeX + 1, shapeY + 0, imageSource.getWidth(), imageSource.getHeight());
				outline.drawImageRegion(image, imageSource.getX(), imageSource.getY(), imageSource.getWidth(), imageSource.getHeight(),
				  shapeX + 1, shapeY + 1, imageSource.getWidth(), imageSource.getHeight());
				outline.drawImageRegion(image, imageSource.getX(), imageSource.getY(), imageSource.getWidth(), imageSource.getHeight(),
				  shapeX + 0, shapeY + 1, imageSource.getWidth(), imageSource.getHeight());
				outline.drawImageRegion(image, imageSource.getX(), imageSource.getY(), imageSource.getWidth(), imageSource.getHeight(),
				  shapeX - 1, shapeY + 1, imageSource.getWidth(), imageSource.getHeight());

				// Scale the outline down
				ICanvas result = ICanvasUtil.scaleCanvas(outline, 0.87, false, true);
				onReady.perform(result);
			}
		};

		// Images missing from the managed list are loaded separately and released 5 seconds after
		// the outline is built from them; managed images go through onReady and are not released
		// here.
		if (!PrivabexEngineCore.getImageManager().isManagedImage(spriteUrl)) {
			Logger2.log("Image is not in assets list, load as external image");
			PrivabexEngineCore.getImageManager().loadUnmanagedImage(spriteUrl, new ImageManager.ImageCallback() {
				@Override
				public void perform(final PlatformBitmap image) {
					callback.perform(image);
					// Release the image a while after the outline has been built
					PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {
						@Override
						public void run(Timer timer) {
							PrivabexEngineCore.getImageManager().release(image);
						}
					}).schedule(5000);
				}
			});
		} else {
			PrivabexEngineCore.getImageManager().onReady(spriteUrl, callback);
		}
	}
}
