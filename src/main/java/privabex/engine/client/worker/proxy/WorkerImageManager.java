/*
 * Image manager for a worker in which every bitmap is an ImageProxy, and loads are started through
 * the proxy itself. Load results arrive as ImageLoadResponse worker messages and are routed by
 * image key to the registered proxy, so getReady must resolve that key to an ImageProxy. Newly
 * added assets are announced on the engine's message queue with their path and flags. Disposal
 * also goes through the queue, as a serialized loadImage canvas command. Creating native images is
 * not supported here.
 */
package privabex.engine.client.worker.proxy;

import java.util.Collection;

import privabex.engine.client.MapScreen;
import privabex.engine.client.event.worker.WorkerMessageEvent;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.worker.message.frommain.ImageLoadResponse;
import privabex.engine.client.worker.message.fromworker.ImageAddMessage;

public abstract class WorkerImageManager extends ImageManager
{
	/**
	 * One builder reused by every disposeImage call to serialize commands.
	 */
	private StringBuilder outputBuffer = new StringBuilder();
	
	private String workerName;
	
	public WorkerImageManager(String workerName){
		this.workerName = workerName;
		WorkerMessageEvent.subscribe(new WorkerMessageEvent.WorkerMessageListener()
		{
			@Override
			public void onWorkerMessage(WorkerMessageEvent event)
			{
				if(event.getMessage() instanceof ImageLoadResponse){
					ImageLoadResponse msg = (ImageLoadResponse)event.getMessage();
					// Responses carrying an error are dropped, so that proxy's callbacks are not
					// called from here.
					if(msg.getError() == null){
						((ImageProxy)getReady(msg.getImageKey())).onLoadResponse(msg);
					}
				}
			}
		}, true);
	}

	@Override
	public ImageSize getImageInfo(String imgid){
		PlatformBitmap d = getReady(imgid);
		// A width of zero is treated as having no dimensions yet, so both a missing image and an
		// unsized one throw.
		if(d == null || d.getWidth() == 0){
			throw new IllegalStateException(new String(new char[]{68, 'i', 'm', 'e', 'n', 's', 'i', 'o', 'n', 's', ' ', 'n', 'o', 't', ' ', 'a', 'v', 'a', 'i', 'l', 'a', 'b', 'l', 'e', ' ', 'f', 'o', 'r', ' ', 'i', 'm', 'a', 'g', 'e', ' ', '\''})+imgid+new String(new char[]{'\''}));
		}
		return new ImageSize(d.getWidth(), d.getHeight());
	}
	
	@Override
	public String getImagesPath(){
		// This name is what ImageCache passes to getImagePath.
		return this.workerName;
	}
	
	@Override
	public void loadImage(String imageKey, ImageManager.ImageLoadCallback listener){
		// The callback is attached before load starts, so it is already in place when the load
		// response is handled.
		ImageProxy proxy = new ImageProxy(new AssetLoader.AssetEntry(imageKey), true);
		proxy.addCallback(listener);
		proxy.load();
	}
	
	@Override
	protected void addImageAsset(AssetLoader.AssetEntry entry){
		super.addImageAsset(entry);
		MapScreen.getGameEngine().getMessageQueue().send(
				new ImageAddMessage(entry.getPath(), entry.isRequired(), entry.isBootstrap()));
	}
	
	@Override
	protected boolean processLoaded (PlatformBitmap proxy, final ImageManager.ImageLoadCallback callback){
		// A loaded bitmap calls the callback at once and returns true. Otherwise the callback is
		// queued on the proxy, a load is started and false is returned.
		if(proxy.isLoaded()){
			if(callback != null){
				callback.onImageLoaded(proxy);
			}
			return true;
		}else{
			if(callback != null){
				((ImageProxy)proxy).addCallback(callback);
			}
			proxy.load();
			return false;
		}
	}
	
	@Override
	public void clearCanvas(ICanvas canvas){
		canvas.release();
	}
	

	@Override
	public void disposeImage (PlatformBitmap proxy){
		// Disposal is sent as a loadImage command with "-1" as its first argument and the proxy's
		// key, written to the engine's message queue.
		MapScreen.getGameEngine().getMessageQueue().writeEntry(CanvasCommand.loadImage.serialize(outputBuffer, new StringBuilder().append('-').append('1').toString(), ((ImageProxy)proxy).getKey(true)));		
	}
	
	@Override
	public void disposeImagesExcept (Collection<String> ignore){
		forEachImage(new CallbackParam<PlatformBitmap>()
		{
			@Override
			public void perform(PlatformBitmap image){
				if(image.getEntry().isRequired()){
					return;
				}
				// keep images used within the last five seconds
				if(System.currentTimeMillis()-image.getTimestamp() < 5000){
					return;
				}
				// Each ignore entry is matched as a substring of the image path; a null collection
				// excludes nothing.
				if(ignore != null){
					for(String entry : ignore){
						if(image.getPath().contains(entry)){
							return;
						}
					}
				}
				disposeImage(image);
			}
		});
	}
	
	/**
	 * Uses processLoaded with no callback, so asking whether an unloaded image needs loading also
	 * starts its load.
	 */
	protected boolean needsLoading (PlatformBitmap image){
		return !processLoaded(image, null);
	}
	
	@Override
	protected PlatformBitmap createImage (final AssetLoader.AssetEntry entry){
		return new ImageProxy(entry);
	}
	
	protected PlatformBitmap createNativeImage (AssetLoader.AssetEntry asset){
		throw new UnsupportedOperationException();
	}
}
