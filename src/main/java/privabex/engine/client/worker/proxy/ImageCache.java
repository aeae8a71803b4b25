/*
 * Turns a text stream of canvas commands into calls on registered canvases. Text given to feed is
 * appended to a persistent input buffer, where commands end with '|' and a DELIMITER token closes
 * each batch. Each complete batch is scanned twice by processBuffer: a read-only pass checks the
 * images named by drawBitmap commands, then a second pass dispatches every command and removes the
 * batch. dispatch picks the CanvasCommand whose key prefixes the text and hands it this cache,
 * which holds the canvases by id, the external bitmaps by URL, and the gradient and pattern maps.
 */
package privabex.engine.client.worker.proxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.ImageNotFoundException;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.dispatch.WorkerManager.EngineHost;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.CharBuilderUtils;
import privabex.engine.client.util.Log;

public class ImageCache
{
	
	/**
	 * Pairs a canvas with a list of pending operation strings; reset logs that list's size and
	 * swaps in a fresh 8x8 canvas.
	 */
	static class CanvasHolder{
		
		private ICanvas canvas;
		
		private List<String> pending;
		
		CanvasHolder(ICanvas canvas, ImageManager host){
			this.canvas = canvas;
			this.pending = new ArrayList<String>();
		}
		
		void write(StringBuilder builder){
			
		}
		
		ICanvas getCanvas(){
			return canvas;
		}
		
		void reset(){
			Log.debug(new String(new char[]{82, 'e', 's', 't', 'o', 'r', 'i', 'n', 'g', ' ', 'c', 'a', 'n', 'v', 'a', 's', ' ', 'w', 'i', 't', 'h', ' '})+this.pending.size()+new String(new char[]{' ', 'o', 'p', 'e', 'r', 'a', 't', 'i', 'o', 'n', '(',  's', ')'}));
			this.canvas = CanvasDrawer.createCanvas(8, 8);
		}
	}
	
	/**
	 * Token that closes a batch: when the text before a '|' equals this, processBuffer treats
	 * everything before it as one complete batch.
	 */
	public static final String DELIMITER = new String(new char[0]) + "^";
	
	private String rootId;
	
	/**
	 * Canvases by id; init registers the root id and createCanvas adds others, and putting an
	 * existing id replaces its holder.
	 */
	private Map<String, CanvasHolder> holders = new HashMap<String, CanvasHolder>();
	
	/**
	 * External bitmaps keyed by URL, filled by putProxy and read by getProxy.
	 */
	private Map<String, PlatformBitmap> proxies = new HashMap<String, PlatformBitmap>();
	
	Map<String, ICanvas.CanvasGradientApi> drawables = new HashMap<String, ICanvas.CanvasGradientApi>();
	Map<String, ICanvas.CanvasPatternApi> surfaces = new HashMap<String, ICanvas.CanvasPatternApi>();
	
	/**
	 * Collects the characters of the command being scanned; processBuffer clears it at the start
	 * of each pass and after each command.
	 */
	private StringBuilder pendingBuffer = new StringBuilder(1024);
	
	/**
	 * Holds fed text across calls, so a batch split over several feed calls stays here until its
	 * DELIMITER arrives.
	 */
	private StringBuilder inputBuffer = new StringBuilder(4096);
	
	private EngineHost host;
	
	public ImageCache(EngineHost host){
		this.host = host;
	}
	/**
	 * Empty text is skipped. Keys are tried in a fixed order; because matchesPrefix needs ';' or
	 * the end right after the key, one key that is a prefix of another (such as "clip" and
	 * "clipPath") cannot steal the longer command.
	 */
	private void dispatch(StringBuilder builder){
		
		if(builder.length() == 0){
			return;
		}
		
		CanvasCommand tmp = null;
		
		try{
			tmp = matchesPrefix(builder, CanvasCommand.init.getKey()) ? CanvasCommand.init :
					matchesPrefix(builder, CanvasCommand.setDimensions.getKey()) ? CanvasCommand.setDimensions :
					matchesPrefix(builder, CanvasCommand.clear.getKey()) ? CanvasCommand.clear :
					matchesPrefix(builder, CanvasCommand.batch.getKey()) ? CanvasCommand.batch :
					matchesPrefix(builder, CanvasCommand.applyEffect.getKey()) ? CanvasCommand.applyEffect :
					matchesPrefix(builder, CanvasCommand.createPath.getKey()) ? CanvasCommand.createPath :
					matchesPrefix(builder, CanvasCommand.createImage.getKey()) ? CanvasCommand.createImage :
					matchesPrefix(builder, CanvasCommand.loadImage.getKey()) ? CanvasCommand.loadImage :
					matchesPrefix(builder, CanvasCommand.finish.getKey()) ? CanvasCommand.finish :
					matchesPrefix(builder, CanvasCommand.commit.getKey()) ? CanvasCommand.commit :
					matchesPrefix(builder, CanvasCommand.drawBitmap.getKey()) ? CanvasCommand.drawBitmap :
					matchesPrefix(builder, CanvasCommand.drawRegion.getKey()) ? CanvasCommand.drawRegion :
					matchesPrefix(builder, CanvasCommand.drawLine.getKey()) ? CanvasCommand.drawLine :
					matchesPrefix(builder, CanvasCommand.drawImage.getKey()) ? CanvasCommand.drawImage :
					matchesPrefix(builder, CanvasCommand.drawText.getKey()) ? CanvasCommand.drawText :
					matchesPrefix(builder, CanvasCommand.refresh.getKey()) ? CanvasCommand.refresh :
					matchesPrefix(builder, CanvasCommand.restore.getKey()) ? CanvasCommand.restore :
					matchesPrefix(builder, CanvasCommand.setOrigin.getKey()) ? CanvasCommand.setOrigin :
					matchesPrefix(builder, CanvasCommand.move.getKey()) ? CanvasCommand.move :
					matchesPrefix(builder, CanvasCommand.clip.getKey()) ? CanvasCommand.clip :
					matchesPrefix(builder, CanvasCommand.save.getKey()) ? CanvasCommand.save :
					matchesPrefix(builder, CanvasCommand.endFrame.getKey()) ? CanvasCommand.endFrame :
					matchesPrefix(builder, CanvasCommand.resize.getKey()) ? CanvasCommand.resize :
					matchesPrefix(builder, CanvasCommand.translate.getKey()) ? CanvasCommand.translate :
					matchesPrefix(builder, CanvasCommand.setAlpha.getKey()) ? CanvasCommand.setAlpha :
					matchesPrefix(builder, CanvasCommand.setMatrix.getKey()) ? CanvasCommand.setMatrix :
					matchesPrefix(builder, CanvasCommand.setFont.getKey()) ? CanvasCommand.setFont :
					matchesPrefix(builder, CanvasCommand.setTransform.getKey()) ? CanvasCommand.setTransform :
					matchesPrefix(builder, CanvasCommand.drawRect.getKey()) ? CanvasCommand.drawRect :
					matchesPrefix(builder, CanvasCommand.end.getKey()) ? CanvasCommand.end :
					matchesPrefix(builder, CanvasCommand.polygon.getKey()) ? CanvasCommand.polygon :
					matchesPrefix(builder, CanvasCommand.reset.getKey()) ? CanvasCommand.reset :
					matchesPrefix(builder, CanvasCommand.clipPath.getKey()) ? CanvasCommand.clipPath :
					matchesPrefix(builder, CanvasCommand.resetClip.getKey()) ? CanvasCommand.resetClip : null;
			if(tmp == null){
				throw new IllegalArgumentException(new StringBuilder().append(new String(new char[]{67, 'a', 'n', 'v', 'a', 's', ' ', 'o', 'p', 'e', 'r', 'a', 't', 'i', 'o', 'n', ' ', 'n', 'o', 't', ' ', 'r', 'e', 'c', 'o', 'g', 'n', 'i', 'z', 'e', 'd', ' ', 'f', 'o', 'r', ' ', 's', 't', 'r', 'i', 'n', 'g', ':', ' '}))
						.append(builder).toString());
			}
			// A fresh image manager is requested from the host for every dispatched command.
			tmp.dispatch(builder, this, host.createImageManager());	
		}catch(RuntimeException ex){
			// Any runtime failure, including the unrecognised-command case above, is rewrapped
			// with the command's class (or '-' if none matched) and the full command text, keeping
			// the cause.
			throw new RuntimeException(new StringBuilder().append(new String(new char[]{69, 'r', 'r', 'o', 'r', ' ', 'p', 'e', 'r', 'f', 'o', 'r', 'm', 'i', 'n', 'g', ' ', 'p', 'r', 'o', 'x', 'i', 'e', 'd', ' ', 'c', 'a', 'n', 'v', 'a', 's', ' ', 'o', 'p', 'e', 'r', 'a', 't', 'i', 'o', 'n', ' ', '('})).append(tmp == null ? '-' : tmp.getClass()).append(new String(new char[]{')', ',', ' ', 's', 'e', 'r', 'i', 'a', 'l', 'i', 'z', 'e', 'd', ' ', '=', ' '}))
					.append(builder).toString(), ex);
		}
	}
	
	// true if the builder starts with the given key followed by ';'
	static boolean matchesPrefix(StringBuilder builder, String str){
		// A builder two or more characters shorter than the key can never match. A builder exactly
		// one shorter still runs the loop and fails at the final length check.
		if(builder.length()+1 < str.length()){
			return false;
		}
		// Example with key "clip": "clip;3;4" reaches ';' at i = 4 and matches, "clipPath;…" fails
		// at i = 4 on 'P', and a bare "clip" matches at the length check below.
		for(int i= 0; i < builder.length(); ++i){
			char c = builder.charAt(i);
			if(c == ';' && i == str.length()){
				return true;
			}else{
				if(i >= str.length()){
					return false;
				}
				if(c != str.charAt(i)){
					return false;
				}
			}
		}
		// Reached only when no ';' was found, so the whole builder must equal the key.
		return builder.length() == str.length();
	}
	
	/*
	 * Scans the input for the next DELIMITER token. In read-only mode it only checks that
	 * the images referenced by the pending commands are ready; otherwise it dispatches each
	 * command and removes the batch from the input. Returns true if a complete batch was
	 * found and its images are ready.
	 */
	private boolean processBuffer(StringBuilder input, boolean readOnly){
		boolean delimitFound = false;
		// Becomes false once any drawBitmap image reports not ready; later images in the batch are
		// not asked again.
		boolean dispatchAll = true;
		
		pendingBuffer.delete(0, pendingBuffer.length());
		
		for(int i = 0; i < input.length(); ++i){
			char c = input.charAt(i);
			// Characters after the last '|' stay only in pendingBuffer and are not dispatched, so
			// a command is handled only once its '|' has arrived.
			if(c != '|'){
				this.pendingBuffer.append(c);
				continue;
			}
			if(CharBuilderUtils.equalsChars(pendingBuffer, DELIMITER)){
				if(!readOnly){
					// Removes the batch and its DELIMITER token, including the closing '|', from
					// the input. The read-only pass leaves the input untouched so the same batch
					// can be rescanned.
					input.delete(0, i+1);
				}
				delimitFound = true;
				break;
			}else{
				StringBuilder sb = pendingBuffer;
				if(readOnly){ 
					if(matchesPrefix(sb, CanvasCommand.drawBitmap.getKey())){
						// A null path means the command names no image to check.
						String imgId = CanvasCommand.drawBitmap.getImagePath(pendingBuffer, host.createImageManager().getImagesPath());
						if(imgId != null){
							if(dispatchAll){
								try{
									// ImageNotFoundException is swallowed when the image has no
									// bitmap or its entry is not required, leaving dispatchAll
									// unchanged.
									dispatchAll =  host.createImageManager().onReady(imgId, null);
								}catch(ImageNotFoundException ex){
									// a missing image only fails the batch when it is required
									PlatformBitmap missing = host.createImageManager().getReady(imgId, true);
									if(missing != null && missing.getEntry().isRequired()){
										throw ex;
									}
								}
							}
						}
					}
				}else{
					// No readiness check here; this relies on the read-only pass that ran just
					// before. A failing command is consumed with the commands before it.
					try{
						dispatch(sb);
					}catch(RuntimeException ex){
						// Deleting through index i keeps the failed command from being replayed by
						// the next feed; later commands of the batch remain buffered.
						input.delete(0, i+1);
						throw ex;
					}
				}
				pendingBuffer.delete(0, pendingBuffer.length());
			}
		}
		
		// Without a DELIMITER the batch is incomplete and false is returned even if every image is
		// ready. The dispatching pass's result is ignored by feed.
		return delimitFound && dispatchAll;
	}
	
	private void putHolder(String id, ICanvas canvas){
		holders.put(id, new CanvasHolder(canvas, host.createImageManager()));
	}
	
	void createCanvas(String id, int width, int height, boolean background, boolean isTexturePage){
		this.putHolder(id, host.createCanvas(width, height, background, isTexturePage));
	}
	
	/**
	 * The id must already be registered by init or createCanvas; otherwise the map returns null
	 * and the canvas lookup throws NullPointerException. A holder whose canvas is null gets a
	 * reset placeholder canvas.
	 */
	CanvasHolder getHolder(String id){
		CanvasHolder holder = holders.get(id);
		if(holder.getCanvas() == null){
			Log.debug(new String(new char[]{67, 'a', 'n', 'v', 'a', 's', ' ', 'I', 'D', ' ', '\''})+id+new String(new char[]{'\'', ' ', 'w', 'a', 's', ' ', 's', 'w', 'a', 'p', 'p', 'e', 'd', ' ', 'o', 'u', 't', ',', ' ', 'r', 'e', 's', 't', 'o', 'r', 'i', 'n', 'g', ' ', '-', ' ', 'T', 'O', 'D', 'O', ':', ' ', 'r', 'e', 's', 't', 'o', 'r', 'e', ' ', 'o', 'p', 'e', 'r', 'a', 't', 'i', 'o', 'n', ' ', 'm', 'a', 'y', ' ', 'n', 'o', 't', ' ', 'b', 'e', ' ', 's', 'y', 'n', 'c', 'h', 'r', 'o', 'n', 'o', 'u', 's', '!'}));
			holder.reset();
		}
		return holder;
	}
	

	/**
	 * Returns null, after logging a warning, when no bitmap was stored under this URL with
	 * putProxy.
	 */
	PlatformBitmap getProxy(String id){
		PlatformBitmap res = this.proxies.get(id);
		if(res == null){
			Log.warn(new String(new char[]{78, 'o', ' ', 'l', 'o', 'a', 'd', 'e', 'd', ' ', 'e', 'x', 't', 'e', 'r', 'n', 'a', 'l', ' ', 'i', 'm', 'a', 'g', 'e', ' ', 'f', 'o', 'u', 'n', 'd', ' ', 'f', 'o', 'r', ' ', 'U', 'R', 'L', ' ', '\''})+id+new String(new char[]{'\''}));
		}
		return res;
	}
	
	/**
	 * An empty argument still retries batches already buffered, which lets a batch that was
	 * waiting on images run later.
	 */
	public void feed(StringBuilder string){
		if(string.length() > 0){
			this.inputBuffer.append(string);
		}
		if(this.inputBuffer.length() == 0){
			return;
		}
		// dispatch each complete batch once all of its images are ready
		while(this.processBuffer(this.inputBuffer, true)){
			// Repeats until the next batch is incomplete or has an image not ready, so one feed
			// can run several buffered batches in order.
			this.processBuffer(this.inputBuffer, false);
		}
	}
	
	public void init(ICanvas canvas, String canvasId){
		// Only one root canvas may be registered, and only before any other canvas exists; a
		// second init or an init after createCanvas throws.
		if(this.rootId != null || !this.holders.isEmpty()){
			throw new IllegalStateException(new String(new char[]{77, 'a', 'i', 'n', ' ', 'c', 'a', 'n', 'v', 'a', 's', ' ', 'a', 'l', 'r', 'e', 'a', 'd', 'y', ' ', 'r', 'e', 'g', 'i', 's', 't', 'e', 'r', 'e', 'd'}));
		}
		Log.debug(new String(new char[]{82, 'e', 'g', 'i', 's', 't', 'e', 'r', 'i', 'n', 'g', ' ', 'm', 'a', 'i', 'n', ' ', 'c', 'a', 'n', 'v', 'a', 's', ' ', 'I', 'D', ' '})+canvasId);
		this.rootId = canvasId;
	
		putHolder(canvasId, canvas);
		
	}
	
	public void putProxy(String url, PlatformBitmap sprite){
		this.proxies.put(url, sprite);
	}
	
}
