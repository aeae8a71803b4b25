/*
 * Second step of the highscore dialog's load chain: once the first image arrives, it requests
 * another image and gives both to a HighscoreTableRenderer. The renderer gets the first bitmap
 * through its constructor and the second through its load callback. The dialog, title and score
 * list reach later steps only through the callback field, which the renderer and its helpers read
 * as loader.callback.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;

class HighscoreBackgroundLoader implements ImageManager.ImageLoadCallback
{
	final HighscoreDialogCallback callback;
	
	HighscoreBackgroundLoader(HighscoreDialogCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	public void onImageLoaded(PlatformBitmap s)
	{
		// The first bitmap s is kept by the renderer and later drawn beside each score by
		// ScoreTextRenderer.
		MapScreen.getInstance().getImageManager().loadImage(new String(
				new char[] { 
					'/', 
					'g', 
					'f', 
					(char) (int) Math.abs(120.0F), 
					(char) Math.abs(47),
					(char) Math.abs(109),
					(char) (int) Math.abs(101.0),
					'n',
					'u',
					(char) (int) Math.abs(115.0F),
					(char) (int) Math.abs(47.0),
					(char) (int) Math.abs(104.0),
					(char) (int) Math.abs(105.0F),
					'g',
					(char) (int) Math.abs(104.0F),
					(char) (int) Math.abs(115L),
					'c',
					(char) (int) Math.abs(111.0F),
					(char) (int) Math.abs(114.0),
					'e',
					'_',
					(char) (int) Math.abs(97.0),
					(char) (int) Math.abs(118.0),
					'a',
					(char) (int) Math.abs(116L),
					'a',
					(char) Math.abs(114),
					'_',
					's',
					(char) (int) Math.abs(105.0F),
					(char) (int) Math.abs(108.0F),
					(char) (int) Math.abs(104.0F),
					(char) (int) Math.abs(111.0F),
					(char) (int) Math.abs(117.0F),
					(char) (int) Math.abs(101L),
					(char) (int) Math.abs(116.0),
					(char) Math.abs(116),
					(char) (int) Math.abs(101.0),
					(char) (int) Math.abs(46L),
					(char) (int) Math.abs(112L),
					(char) (int) Math.abs(110.0F),
					(char) (int) Math.abs(103.0F)
					}), new HighscoreTableRenderer(this, s));
	}
}
