/*
 * Draws a flag image into the highscore canvas once it has loaded, placing it relative to the
 * row's avatar bitmap s, then hands the loaded image to the image manager for disposal. Drawing is
 * skipped if the canvas has been released, but the dialog's pendingLoads is still incremented.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;

class AvatarImageLoader implements ImageManager.ImageLoadCallback
{
	final HighscoreTableRenderer renderer;
	final ICanvas canvas;
	final PlatformBitmap s;
	final int yAvatar;
	
	AvatarImageLoader(HighscoreTableRenderer renderer, ICanvas canvas, PlatformBitmap s, int yAvatar)
	{
		this.renderer = renderer;
		this.canvas = canvas;
		this.s = s;
		this.yAvatar = yAvatar;
	}
	
	@Override
	public void onImageLoaded(final PlatformBitmap avatar)
	{
		if ( !canvas.isReleased() )
		{
			canvas.setGlobalAlpha(1.0D);
			// The offset uses 0.85 of the flag's size, placing it at the avatar's lower right: a
			// 32x32 avatar and 16x16 flag give x = 32+8-13.6 = 26.4 and y = yAvatar+32-13.6.
			canvas.drawImage(avatar, s.getWidth()+8-avatar.getWidth()*0.85D, yAvatar+s.getHeight()-avatar.getHeight()*0.85D);
		}
		renderer.loader.callback.dialog.pendingLoads++;
		
		// Release the loaded image again after five seconds
		MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask()
		{
			@Override
			public void run(GameLoop loop)
			{
				MapScreen.getImageManager().disposeImage(avatar);
			}
		}).setSpeed(5000);
	}
}
