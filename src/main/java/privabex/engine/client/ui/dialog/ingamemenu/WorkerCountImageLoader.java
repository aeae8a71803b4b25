package privabex.engine.client.ui.dialog.ingamemenu;

import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ICanvas.TextBaseline;
import privabex.engine.client.platform.ImageManager.ImageLoadCallback;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.CanvasElement;
import privabex.engine.client.util.CanvasDrawer;

/**
 * Second stage of a non-soldier worker panel. icon holds the image loaded by WorkerIconLoader, and
 * bitmap the one requested there.
 */
class WorkerCountImageLoader implements ImageLoadCallback
{
	final PlatformBitmap icon;
	final WorkerIconLoader iconLoader;
	/**
	 * Draws the cash and drugs icons with the worker's values next to them
	 * */
	@Override
	public void onImageLoaded(PlatformBitmap bitmap)
	{
		// The height fits both images plus a 10 px gap. For example, images 30 and 28 px high give
		// a 68 px canvas.
		ICanvas canvas = CanvasDrawer.createCanvas(115, icon.getHeight() + bitmap.getHeight() + 10);
		canvas.setFont("22px PrivabexImpact");
		canvas.setTextBaseline(TextBaseline.MIDDLE);
		canvas.setFillStyle("#e1d1ad");
		// Centred horizontally over the lower image's width.
		canvas.drawImage(icon, (bitmap.getWidth() - icon.getWidth()) / 2, 0.0D);
		canvas.fillText(String.valueOf(iconLoader.builder.worker.getWorker().getCash()), bitmap.getWidth() + 8, 15.0D);
		// The lower image and the drugs value are drawn only when the worker carries drugs, a
		// positive count. The cash is always shown.
		if (iconLoader.builder.worker.getWorker().getDrugs() > 0)
		{
			canvas.drawImage(bitmap, 0.0D, icon.getHeight() + 10);
			canvas.fillText(String.valueOf(iconLoader.builder.worker.getWorker().getDrugs()), bitmap.getWidth() + 8, 55.0D);
		}
		final CanvasElement drawable = new CanvasElement(canvas);
		iconLoader.body.add(drawable);
		iconLoader.header.add(iconLoader.body);
		// Delivers the outer panel, not the canvas. It is complete only at this point.
		iconLoader.builder.callback.perform(iconLoader.panel);
	}
	WorkerCountImageLoader(WorkerIconLoader loader, PlatformBitmap icon)
	{
		iconLoader = loader;
		this.icon = icon;
	}
}
