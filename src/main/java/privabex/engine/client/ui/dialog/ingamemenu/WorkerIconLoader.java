/*
 * Second step of a non-soldier worker slot. Once the cash icon arrives, it requests the small
 * drugs icon and passes both, with the slot's body, header and outer panel, to
 * WorkerCountImageLoader, which draws the values and completes the slot.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.ImageManager.ImageLoadCallback;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.StackLayout;

class WorkerIconLoader implements ImageLoadCallback
{
	final WorkerPanelBuilder builder;
	final StackLayout body;
	final HorizontalLayout header;
	final StackLayout panel;
	@Override
	public void onImageLoaded(PlatformBitmap bitmap)
	{
		// The cash bitmap received here becomes the upper icon in the final drawing.
		MapScreen.getGameEngine().getImageManager().loadImage("/gfx/dialog/items/item_small_drugs.png", new WorkerCountImageLoader(this, bitmap));
	}
	/**
	 * Loads the drugs icon once the cash icon has arrived
	 * */
	WorkerIconLoader(WorkerPanelBuilder builder, StackLayout bodyContainer, HorizontalLayout headerContainer, StackLayout panel)
	{
		super();
		this.builder = builder;
		this.body = bodyContainer;
		this.header = headerContainer;
		this.panel = panel;
	}
}
