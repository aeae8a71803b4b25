/*
 * Runs once the dialog's title has been measured: it draws the popup frame and title into the
 * dialog's canvas using the measured title height, then requests the first of the dialog's images.
 * Its fields carry the dialog, title and score list down the chain of loaders, so everything drawn
 * later goes into the same canvas.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.HighscoreList;
import privabex.engine.client.util.CallbackParam;

class HighscoreDialogCallback implements CallbackParam<Integer>
{
	final HighscoreDialog dialog;
	final String name;
	final HighscoreList list;
	
	HighscoreDialogCallback(HighscoreDialog dialog, String name, HighscoreList scores)
	{
		this.dialog = dialog;
		this.name = name;
		this.list = scores;
	}
	
	@Override
	public void perform(Integer heightOfTitle)
	{
		// The frame is drawn before any image is requested, so the rows painted later by
		// HighscoreTableRenderer go over it.
		privabex.engine.client.ui.dialog.popup.PopupDialog.drawDialog(dialog.canvas, name, true, true, false, heightOfTitle);
		
		// The next step runs in HighscoreBackgroundLoader.onImageLoaded when this image arrives.
		MapScreen.getInstance().getImageManager().loadImage(new String(
				new char[] { 
					'/', 
					'g', 
					(char) (int) Math.abs(102L), 
					(char) (int) Math.abs(120.0F), 
					(char) (int) Math.abs(47.0F), 
					'm', 
					(char) Math.abs(101), 
					(char) (int) Math.abs(110.0), 
					(char) (int) Math.abs(117L), 
					(char) (int) Math.abs(115.0), 
					(char) Math.abs(47), 
					(char) Math.abs(104), 
					(char) (int) Math.abs(105L), 
					'g', 
					(char) (int) Math.abs(104L), 
					's', 
					(char) (int) Math.abs(99L), 
					(char) (int) Math.abs(111.0), 
					'r', 
					(char) (int) Math.abs(101.0F), 
					(char) (int) Math.abs(95L), 
					(char) (int) Math.abs(114.0F), 
					(char) Math.abs(101), 
					(char) (int) Math.abs(115L), 
					'p', 
					'e', 
					(char) (int) Math.abs(99.0F), 
					't', 
					(char) Math.abs(105), 
					(char) Math.abs(99), 
					(char) Math.abs(111), 
					(char) (int) Math.abs(110.0F), 
					(char) (int) Math.abs(46L), 
					(char) (int) Math.abs(112L), 
					(char) (int) Math.abs(110.0F), 
					(char) (int) Math.abs(103.0)
					}), new HighscoreBackgroundLoader(this));
	}
}
