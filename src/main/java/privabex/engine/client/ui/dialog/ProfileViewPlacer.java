package privabex.engine.client.ui.dialog;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.util.CallbackParam;

class ProfileViewPlacer implements CallbackParam<HighscoreDialog2>
{
	final HighscoreRowClickListener rowListener;
	
	ProfileViewPlacer(HighscoreRowClickListener rowListener)
	{
		this.rowListener = rowListener;
	}
	
	@Override
	public void perform(HighscoreDialog2 d)
	{
		// Only one profile view is kept. The previous one is closed first.
		if ( rowListener.renderer.loader.callback.dialog.profileView != null )
			rowListener.renderer.loader.callback.dialog.profileView.removeFromScreen();
		
		int offsetY = d.getHeight();
		
		int y;
		// The row top plus the view height is compared against the viewport height. If it doesn't
		// fit, the view is shifted up. For example, rowTop 238, rowHeight 66 and view height 300
		// give offsetY+44.
		if ( rowListener.renderer.loader.callback.dialog.offsetY+rowListener.rowTop+offsetY < PrivabexEngineCoreLoader.getInstance().getViewportHeight() )
		{
			y = rowListener.renderer.loader.callback.dialog.offsetY+rowListener.rowTop;
		} else
		{
			y = rowListener.renderer.loader.callback.dialog.offsetY+rowListener.rowTop+rowListener.rowHeight-(offsetY-40);
		}
		
		// Placing the right edge 20 pixels past the dialog's left edge makes the view overlap the
		// table.
		d.setOffsetX(rowListener.renderer.loader.callback.dialog.offsetX+20-d.getWidth());
		d.setOffsetY(y);
		WindowManager.getInstance().open(d);
		rowListener.renderer.loader.callback.dialog.profileView = d;
	}
}
