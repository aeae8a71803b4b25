/*
 * Lays out the highscore table once the second image has loaded. Five rows with alternating
 * gradients fill the area below the title, and each row with a score gets a click listener, the
 * loaded image as avatar, an optional flag, the name and the score. Flag and score finish later
 * through AvatarImageLoader and ScoreTextRenderer, which draw into the same canvas. Setting loaded
 * at the end ends the dialog's loading state even though those later draws may still be pending.
 */
package privabex.engine.client.ui.dialog;

import java.util.Locale;

import privabex.engine.client.MapScreen;
import privabex.engine.client.camera.ScreenSlot;
import privabex.engine.client.domain.HighscoreList;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.TextUtils;

class HighscoreTableRenderer implements ImageManager.ImageLoadCallback
{
	final HighscoreBackgroundLoader loader;
	final PlatformBitmap bitmap;
	
	HighscoreTableRenderer(HighscoreBackgroundLoader loader, PlatformBitmap bitmap)
	{
		this.loader = loader;
		this.bitmap = bitmap;
	}
	
	@Override
	public void onImageLoaded(PlatformBitmap avatar)
	{
		Log.debug(new String(new char[] { (char) (int) Math.abs(82L), 'e', 'n',
				(char) Math.abs(100), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F),
				(char) Math.abs(105), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F), (char) Math.abs(32),
				(char) (int) Math.abs(104L), (char) (int) Math.abs(105.0F), (char) Math.abs(103),
				(char) (int) Math.abs(104.0), (char) (int) Math.abs(115L), 'c', 'o', (char) Math.abs(114),
				(char) (int) Math.abs(101L), ' ', 'p', (char) (int) Math.abs(97.0), 'n', 'e',
				(char) (int) Math.abs(108.0F) }));
		
		ICanvas canvas = loader.callback.dialog.canvas;
		int totalRows = 5;
		// Rows start 40 below the canvas top and the height minus 70 is split five ways; with
		// height 276, (276-70)/5 = 41, so row tops are 40, 81, 122, 163 and 204.
		int rowHeight = (loader.callback.dialog.height-70)/totalRows;
		
		for ( int i = 0; i < totalRows; i++ )
		{
			// Alpha 0.3 applies to the row background; it is raised to 1.0 before the avatar is
			// drawn.
			canvas.setGlobalAlpha(0.3D);
			canvas.setShadowColor(new String(new char[] { (char) (int) Math.abs(114L), 'g', (char) Math.abs(98), 'a', '(',
					(char) Math.abs(48), (char) (int) Math.abs(44L), ' ', (char) Math.abs(48), ',',
					(char) (int) Math.abs(32L), (char) (int) Math.abs(48L), ',', (char) (int) Math.abs(32L), '0',
					(char) (int) Math.abs(41.0F) }));
			double y0 = 40+i*rowHeight;
			
			// Row background gradient, alternating per row
			ICanvas.CanvasGradientApi colorGradient = canvas.createLinearGradient(0.0, y0, 0.0, i*rowHeight+rowHeight+40);
			if ( i % 2 == 1 )
			{
				colorGradient.addColorStop(0.0, new String(new char[] { '#', (char) (int) Math.abs(53.0F), (char) (int) Math.abs(54.0F),
						(char) Math.abs(51), (char) (int) Math.abs(97L), '0', (char) Math.abs(48) }));
				colorGradient.addColorStop(1.0, new String(new char[] { '#', (char) (int) Math.abs(49L), 'f', '0', '6', (char) Math.abs(48),
						(char) (int) Math.abs(48.0F) }));
			} 
			else
			{
				colorGradient.addColorStop(0.0, new String(new char[] { '#', (char) Math.abs(98), (char) (int) Math.abs(48L),
						(char) (int) Math.abs(57.0F), '7', (char) (int) Math.abs(52.0F), (char) Math.abs(97) }));
				colorGradient.addColorStop(1.0, new String(new char[] { '#', (char) (int) Math.abs(102.0F), 'f', 'f', (char) (int) Math.abs(102L),
						'a', (char) (int) Math.abs(48.0) }));
			}
			canvas.setFillPaint(colorGradient);
			// The fill leaves 2 px at each side, from x 2 to width-2, the same span the row click
			// listener tests.
			canvas.fillRect(2.0, y0, loader.callback.dialog.canvas.getWidth()-4, rowHeight);
		
			// Rows past the end of the score list stay as plain background with no listener; an
			// empty list gives five empty rows.
			HighscoreList.Highscore h = loader.callback.list.getScores().size() >= i+1 ? loader.callback.list.getScores().get(i) : null;
			if ( h != null )
			{
				// Add click listener
				loader.callback.dialog.clickListeners.add(new HighscoreRowClickListener(this, 40+i*rowHeight, rowHeight, h));
				
				// Draw player avatar
				canvas.setGlobalAlpha(1.0D);
				// Centres the image vertically in its row: rowHeight 41 and a 32 px image in row 1
				// give (41-32)/2 + 40 + 41 = 85.
				int yAvatar = (rowHeight-avatar.getHeight())/2 + 40 + i*rowHeight;
				canvas.drawImage(avatar, 8.0, yAvatar);
				// The flag path joins the image manager's base path, a fixed folder and the
				// lower-cased country code; Locale.ENGLISH keeps the lower-casing independent of
				// the device locale.
				if ( !TextUtils.isBlank(h.getCountryCode()) )
				{
					MapScreen.getInstance().getImageManager().loadImage(
							MapScreen.getInstance().getImageManager().getImagesPath()+
							new String(new char[] { '/',
									(char) Math.abs(109), 'e', (char) (int) Math.abs(110.0), 'u', (char) (int) Math.abs(115.0),
									'/', (char) Math.abs(102), 'l', (char) Math.abs(97), 'g', (char) (int) Math.abs(115L), '/' }) +
							h.getCountryCode().toLowerCase(Locale.ENGLISH) + 
							new String(new char[] { (char) (int) Math.abs(46L), (char) Math.abs(112),
									(char) Math.abs(110), 'g' }), 
							new AvatarImageLoader(this, canvas, avatar, yAvatar));
				}
				
				// Draw player name
				ScreenSlot slot = ScreenSlot.DEFAULT;
				canvas.setFillStyle(new String(new char[] { (char) (int) Math.abs(35.0), (char) (int) Math.abs(102L),
						(char) (int) Math.abs(102.0), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(97.0),
						(char) Math.abs(100), (char) Math.abs(55) }));
				canvas.setFont(String.valueOf(slot.getPriority()) + new String(new char[] { (char) (int) Math.abs(112.0F), (char) Math.abs(120),
						(char) (int) Math.abs(32L) }) + slot.getName());
				canvas.setTextBaseline(ICanvas.TextBaseline.BOTTOM);
				canvas.setShadowColor(new String(new char[] { '#', '0', (char) (int) Math.abs(48.0), (char) Math.abs(48),
						(char) (int) Math.abs(48.0F), '0', (char) (int) Math.abs(48.0) }));
				canvas.setShadowOffsetX(1.0D);
				canvas.setShadowOffsetY(1.0D);
				canvas.setShadowBlur(2.0D);
				
				String username = h.getName();

				// Names of up to 12 characters are drawn unchanged; longer ones go through
				// truncateWithEllipsis with 13.
				if ( username.length() > 12 )
					username = TextUtils.truncateWithEllipsis(username, 13);

				// The name baseline sits a quarter row above the row's bottom: with rowHeight 41,
				// row 0 gives 41-10+40 = 71.
				canvas.fillText(username, 47.0, rowHeight - rowHeight/4 + 40 + i*rowHeight);

				// Draw score

				String spec = new String(new char[] { (char) Math.abs(49), '6', (char) Math.abs(112),
						(char) (int) Math.abs(120.0), ' ' }) + slot.getName();
				// The score's width is measured first so ScoreTextRenderer can right-align it;
				// spec is passed along so the text is drawn in the font it was measured with.
				CanvasDrawer.measureTextOn(loader.callback.dialog.canvas, h.getRespect()+new String(new char[0]), spec, 
						new ScoreTextRenderer(this, canvas, rowHeight, i, spec, h));
				
				// Counted as each row is set up, not when its score is drawn.
				loader.callback.dialog.pendingLoads++;
			}
		}
		loader.callback.dialog.loaded = true;
	}
}
