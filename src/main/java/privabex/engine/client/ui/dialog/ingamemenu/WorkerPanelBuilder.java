/*
 * Builds a worker's inventory slot once its portrait canvas is ready: a header row holding the
 * clickable portrait and a spacer, and a body column that is filled after one more image load.
 * Soldiers get their weapon sprite drawn scaled; other workers go through WorkerIconLoader and
 * WorkerCountImageLoader to show cash and drugs. The outer panel is passed to callback only after
 * the body has been attached to the header.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.entity.WorkerType;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ICanvas.TextBaseline;
import privabex.engine.client.platform.ImageManager.ImageLoadCallback;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.CanvasElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.ComponentWrapper;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.IntRect;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.Spacer;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Mapper;

final class WorkerPanelBuilder implements CallbackParam<ICanvas>
{
	final ComponentWrapper wrapper;
	final WorkerStatus worker;
	final CallbackParam callback;
	WorkerPanelBuilder(ComponentWrapper wrapper, WorkerStatus worker, CallbackParam callback)
	{
		this.wrapper = wrapper;
		this.worker = worker;
		this.callback = callback;
	}
	@Override
	public void perform(ICanvas canvas)
	{
		final StackLayout panel = new StackLayout();
		final HorizontalLayout header = new HorizontalLayout(new Size(225, 1));
		header.setStretchHeight(10);
		panel.add(header);
		// A click forwards to the wrapper's component with coordinates -1,-1 and always reports
		// the click as handled; with no wrapper it does nothing.
		header.add(new CanvasElement(canvas, new Mapper<IntRect, Boolean>()
		{
			@Override
			public Boolean perform(IntRect bounds)
			{
				final ComponentWrapper current = wrapper;
				if (current != null)
				{
					current.getComponent().onClick(-1, -1);
				}
				return true;
			}
		}));
		header.add(new Spacer(5, 1));
		final StackLayout body = new StackLayout();
		body.setStretchHeight(10);
		if (worker.getType().equals(WorkerType.SOLDIER))
		{
			MapScreen.getGameEngine().getImageManager().loadImage("/gfx/dialog/items/" + worker.getWorker().getWeapon().getSpritePath(), new ImageLoadCallback()
			{
				@Override
				public void onImageLoaded(PlatformBitmap bitmap)
				{
					ICanvas canvas = CanvasDrawer.createCanvas(115, 60);
					canvas.setFont("22px PrivabexImpact");
					canvas.setTextBaseline(TextBaseline.MIDDLE);
					canvas.setFillStyle("#e1d1ad");
					// Scales the sprite to a width of 50 while keeping its aspect ratio: a 100 by
					// 40 bitmap is drawn 50 by 20 at x 5, y 15.
					canvas.drawImage(bitmap, 5.0D, 15, 50, (int)((bitmap.getHeight() * (50.0F / bitmap.getWidth()))));
					// Soldier slots show the wrapper in a row above the sprite when one was given.
					if (wrapper != null)
					{
						body.add(new HorizontalLayout(new Spacer(5, 1), wrapper));
					}
					body.add(new CanvasElement(canvas));
					header.add(body);
					// Only at this point is the slot complete; InventoryPanel stores it and counts
					// it toward its total.
					callback.perform(panel);
				}
			});
		}
		else 
		{
			MapScreen.getGameEngine().getImageManager().loadImage("/gfx/dialog/profile/cash.png", new WorkerIconLoader(this, body, header, panel));
		}
	}
}
