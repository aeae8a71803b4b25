/*
 * Loads one image asset into a libGDX texture and hands it to waiting callbacks. Files bundled
 * with the app are read from internal storage; the rest come from local storage and, when missing
 * there, are downloaded first, after which finishDownload starts the load. enqueue either answers
 * a callback at once or queues it under lock and submits a background job. That job decodes the
 * file into a pixmap, falling back to a placeholder on failure, and posts texture creation to the
 * render thread, where queued callbacks then run one after another. The known size stays after
 * dispose frees the texture on the render thread.
 */
package privabex.engine.client.platform.android;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FileTextureData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.dispatch.WorkerManager;
import privabex.engine.client.dispatch.WorkerTask;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.ui.assets.AssetLoader2;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.worker.message.frommain.ImageLoadResponse;

/**
 * States run from idle to download requested (loadRequested), then loading, then texture present.
 * size is set by the first texture made, or by prepare, and nothing here sets it back to null, so
 * isLoaded stays true after dispose.
 */
public class ImageTexture extends PlatformBitmap {
	// Number of textures currently being loaded
	static int pendingLoads;
	/**
	 * Callbacks waiting for a texture, taken from index 0 so they run in the order added; every
	 * access is under lock.
	 */
	private List<ImageManager.ImageLoadCallback> pending = new ArrayList<>();
	private Texture texture;
	private ImageManager.ImageSize size;
	private boolean loading;
	private boolean loadRequested;
	/**
	 * Time of the last error sent to logException, so one instance reports that kind of error at
	 * most once every 10 seconds.
	 */
	long lastErrorTime;
	/**
	 * Counts textures created for this instance; the count goes into error reports.
	 */
	int reloadCount;
	/**
	 * Guards texture, pending and loading across the caller thread, the background job and the
	 * render-thread runnable.
	 */
	private Object lock = new Object();
	/**
	 * Error messages already logged for this instance, so a failure that repeats with the same
	 * text is reported only once.
	 */
	Set<String> reportedErrors = new HashSet<>();
	/**
	 * When true, a load keeps its texture instead of releasing it right after creation.
	 */
	private boolean lazy;
	/**
	 * downloaded is set by the download callback in load(); inLocalStorage marks a path that is
	 * not among the internal assets and so must be read from local storage.
	 */
	private boolean downloaded, inLocalStorage;

	/**
	 * Created once per instance and submitted again for each load; the job reaches back into this
	 * instance through its owner field.
	 */
	private WorkerTask loadHandle = PrivabexEngineCoreLoader.getPlatform().getWorkerHost().createTask(new TextureLoadJob(this));

	public ImageTexture(AssetLoader.AssetEntry entry) {
		this(entry, false);
	}

	ImageTexture(AssetLoader.AssetEntry entry, boolean lazy) {
		super(entry);
		this.lazy = lazy;
		// Any path missing from internal assets is treated as a local-storage file, whether or not
		// it has been downloaded yet.
		inLocalStorage = !Gdx.files.internal(getPath()).exists();
		// Only entries kept in memory load at construction, and only when their file is already on
		// disk; the rest wait for load().
		if (!isKeptInMemory() || (inLocalStorage && !Gdx.files.local(getPath()).exists())) {
			return;
		}
		enqueue(new ImageManager.ImageLoadCallback() {
			@Override
			public void onImageLoaded(PlatformBitmap image) {
				// Once the texture exists, the path and its width and height are posted to the
				// worker with no reply callback.
				WorkerManager.getInstance().postWithCallback(new ImageLoadResponse(null, image.getPath(), getWidth(), getHeight()), null);
			}
		});
	}

	boolean isLoadRequested() {
		return loadRequested;
	}

	boolean isLoading() {
		return loading;
	}

	/**
	 * Entries marked not swappable keep their texture; load() and finishDownload enqueue them
	 * without any disposing callback.
	 */
	public boolean isKeptInMemory() {
		return getEntry().isNotSwappable();
	}

	/**
	 * Needs a texture, or a load that is requested or running; otherwise this throws
	 * IllegalStateException. With a texture present, the callback runs at once and is not added
	 * to pending.
	 */
	void addCallback(final ImageManager.ImageLoadCallback imageLoadCallback) {
		synchronized (lock) {
			if (texture != null) {
				imageLoadCallback.onImageLoaded(this);
				return;
			} else if (!loadRequested && !loading) {
				throw new IllegalStateException();
			}
			// A LoadTask ahead in the queue would dispose the texture before this callback runs,
			// leaving it without a texture and starting a new load, so its dispose is switched
			// off.
			for (ImageManager.ImageLoadCallback p : pending) {
				if (p instanceof LoadTask) {
					((LoadTask) p).skipDispose = true;
				}
			}
			pending.add(imageLoadCallback);
		}
	}

	/**
	 * Releases the GL texture. Calling it again does nothing once texture is null. The delete is
	 * posted to the render thread, the only one with the GL context (a map is released on the task
	 * pool, e.g. by a logout's map switch). If the renderer still has the texture bound, the render
	 * targets are unbound first. A failed dispose is logged, and texture is cleared at once.
	 */
	public void dispose() {
		synchronized (lock) {
			if (texture != null) {
				final Texture released = texture;
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						if (((LibgdxPlatform)MapScreen.getGameEngine()).isTextureInUse(released)) {
							((LibgdxPlatform)MapScreen.getGameEngine()).unbindAllRenderTargets();
						}
						try {
							released.dispose();
						} catch (Exception e) {
							MapScreen.logMessage(new String(new char[]{(char)(Math.abs('E')),(char)(Math.abs('r')),(char)(Math.abs('r')),(char)(Math.abs('o')),(char)(Math.abs('r')),(char)(Math.abs(' ')),(char)(Math.abs('r')),(char)(Math.abs('e')),(char)(Math.abs('l')),(char)(Math.abs('e')),(char)(Math.abs('a')),(char)(Math.abs('s')),(char)(Math.abs('i')),(char)(Math.abs('n')),(char)(Math.abs('g')),(char)(Math.abs(' ')),(char)(Math.abs('i')),(char)(Math.abs('m')),(char)(Math.abs('a')),(char)(Math.abs('g')),(char)(Math.abs('e')),(char)(Math.abs(' ')),(char)(Math.abs('\''))})+getPath() + new String(new char[]{(char)(Math.abs('\'')),(char)(Math.abs(':')),(char)(Math.abs(' '))}) + e);
						}
					}
				});
				// Cleared under lock before the GL delete runs, so hasTexture() is false at once
				// and a following enqueue starts a fresh load.
				texture = null;
			}
		}
	}

	/**
	 * Returns false until the download callback set downloaded. After that it clears loadRequested
	 * and starts the load, returning true; a texture already present counts as an invalid state
	 * and throws.
	 */
	boolean finishDownload() {
		synchronized (lock) {
			if (!downloaded) {
				return false;
			}
			Log.debug(new String(new char[]{(char)(Math.abs('I')),(char)(Math.abs('m')),(char)(Math.abs('a')),(char)(Math.abs('g')),(char)(Math.abs('e')),(char)(Math.abs(' ')),(char)(Math.abs('\''))}) + getPath() + new String(new char[]{(char)(Math.abs('\'')),(char)(Math.abs(' ')),(char)(Math.abs('d')),(char)(Math.abs('o')),(char)(Math.abs('w')),(char)(Math.abs('n')),(char)(Math.abs('l')),(char)(Math.abs('o')),(char)(Math.abs('a')),(char)(Math.abs('d')),(char)(Math.abs(' ')),(char)(Math.abs('c')),(char)(Math.abs('o')),(char)(Math.abs('m')),(char)(Math.abs('p')),(char)(Math.abs('l')),(char)(Math.abs('e')),(char)(Math.abs('t')),(char)(Math.abs('e')),(char)(Math.abs(',')),(char)(Math.abs(' ')),(char)(Math.abs('i')),(char)(Math.abs('n')),(char)(Math.abs('i')),(char)(Math.abs('t')),(char)(Math.abs('i')),(char)(Math.abs('a')),(char)(Math.abs('l')),(char)(Math.abs('i')),(char)(Math.abs('z')),(char)(Math.abs('i')),(char)(Math.abs('n')),(char)(Math.abs('g')),(char)(Math.abs(' ')),(char)(Math.abs('i')),(char)(Math.abs('m')),(char)(Math.abs('a')),(char)(Math.abs('g')),(char)(Math.abs('e')),(char)(Math.abs(',')),(char)(Math.abs(' '))}) + (pending == null ? 0 : pending.size()) + new String(new char[]{(char)(Math.abs(' ')),(char)(Math.abs('c')),(char)(Math.abs('a')),(char)(Math.abs('l')),(char)(Math.abs('l')),(char)(Math.abs('b')),(char)(Math.abs('a')),(char)(Math.abs('c')),(char)(Math.abs('k')),(char)(Math.abs('(')),(char)(Math.abs('s')),(char)(Math.abs(')')),(char)(Math.abs(' ')),(char)(Math.abs('w')),(char)(Math.abs('a')),(char)(Math.abs('i')),(char)(Math.abs('t')),(char)(Math.abs('i')),(char)(Math.abs('n')),(char)(Math.abs('g'))}));
			loadRequested = false;
			if (texture != null) {
				throw new IllegalStateException(new String(new char[]{(char)(Math.abs('I')),(char)(Math.abs('m')),(char)(Math.abs('a')),(char)(Math.abs('g')),(char)(Math.abs('e')),(char)(Math.abs(' ')),(char)(Math.abs('a')),(char)(Math.abs('l')),(char)(Math.abs('r')),(char)(Math.abs('e')),(char)(Math.abs('a')),(char)(Math.abs('d')),(char)(Math.abs('y')),(char)(Math.abs(' ')),(char)(Math.abs('i')),(char)(Math.abs('n')),(char)(Math.abs('i')),(char)(Math.abs('t')),(char)(Math.abs('i')),(char)(Math.abs('a')),(char)(Math.abs('l')),(char)(Math.abs('i')),(char)(Math.abs('z')),(char)(Math.abs('e')),(char)(Math.abs('d')),(char)(Math.abs(' ')),(char)(Math.abs('o')),(char)(Math.abs('n')),(char)(Math.abs(' ')),(char)(Math.abs('d')),(char)(Math.abs('o')),(char)(Math.abs('w')),(char)(Math.abs('n')),(char)(Math.abs('l')),(char)(Math.abs('o')),(char)(Math.abs('a')),(char)(Math.abs('d')),(char)(Math.abs(' ')),(char)(Math.abs('c')),(char)(Math.abs('o')),(char)(Math.abs('m')),(char)(Math.abs('p')),(char)(Math.abs('l')),(char)(Math.abs('e')),(char)(Math.abs('t')),(char)(Math.abs('e'))}));
			}
			// Images that are neither lazy nor kept in memory get their texture released as soon
			// as it is made, so the load leaves only the size and the local file.
			if (lazy || isKeptInMemory()) {
				enqueue(null);
			} else {
				enqueue(new ImageManager.ImageLoadCallback() {
					@Override
					public void onImageLoaded(PlatformBitmap image) {
						dispose();
					}
				});
			}
			return true;
		}
	}

	@Override
	public boolean isLoaded() {
		// True once a size is known: after any texture was made, or after prepare gave a skipped
		// image a 1x1 size.
		return size != null;
	}

	@Override
	public void prepare() {
		// With colorKeyPalette on, a skipped image gets a 1x1 size without any load. isLoaded() is
		// then true, so load() does nothing for it.
		if (PrivabexEngineCoreLoader.getConfig().colorKeyPalette) {
			if (getEntry().isNeedsConversion()) {
				loading = false;
				size = new ImageManager.ImageSize(1, 1);
			}
		}
	}

	@Override
	public int getHeight() {
		// Reads the field once so a texture finishing on the render thread cannot turn it non-null
		// between the check and the read; 0 until the size is known.
		ImageManager.ImageSize current = size;
		if (current == null) {
			return 0;
		}
		return current.height;
	}

	@Override
	public int getWidth() {
		ImageManager.ImageSize current = size;
		if (current == null) {
			return 0;
		}
		return current.width;
	}

	@Override
	public void release() {
	}

	@Override
	public void load() {
		// Does nothing if a size is known, a download is pending, a load is running or a texture
		// exists; loadRequested and loading are read here without the lock.
		if (!isLoaded() && !loadRequested && !loading && texture == null) {
			// A local-storage file that is not on disk yet is downloaded first; registering with
			// the image manager and setting loadRequested stops a second request.
			if (inLocalStorage && !Gdx.files.local(getPath()).exists()) {
				loadRequested = true;
				((LibgdxPlatform)MapScreen.getGameEngine()).imageManager.addPendingImage(this);
				// Download address made of fixed parts, GameConstants.DOMAIN and the asset path.
				String url = new String(new char[]{(char)(Math.abs('h')),(char)(Math.abs('t')),(char)(Math.abs('t')),(char)(Math.abs('p')),(char)(Math.abs('s')),(char)(Math.abs(':')),(char)(Math.abs('/')),(char)(Math.abs('/')),(char)(Math.abs('c')),(char)(Math.abs('d')),(char)(Math.abs('n')),(char)(Math.abs('.'))}) + GameConstants.DOMAIN + new String(new char[]{(char)(Math.abs('/')),(char)(Math.abs('p')),(char)(Math.abs('l')),(char)(Math.abs('a')),(char)(Math.abs('y')),(char)(Math.abs('/'))}) + getPath();
				// The callback only sets downloaded; the texture load itself starts in
				// finishDownload.
				AssetLoader2.loadOrDownload(getPath(), url, new CallbackParam<FileHandle>() {
					@Override
					public void perform(FileHandle handle) {
						downloaded = true;
					}
				});
			} else if (lazy || isKeptInMemory()) {
				// A null callback starts the load with nothing to notify, so the texture is kept.
				enqueue(null);
			} else {
				// For swappable images the texture is released again right after it is made,
				// unless addCallback has since queued another callback.
				enqueue(new LoadTask());
			}
		}
	}

	@Override
	public String toString() {
		// Debug text with the path, isLoaded, the timestamp, loading, loadRequested and the
		// texture.
		return getEntry().getPath() + new String(new char[]{(char)(Math.abs('(')),(char)(Math.abs('l')),(char)(Math.abs('o')),(char)(Math.abs('a')),(char)(Math.abs('d')),(char)(Math.abs('e')),(char)(Math.abs('d')),(char)(Math.abs(' ')),(char)(Math.abs('=')),(char)(Math.abs(' '))}) + isLoaded() + new String(new char[]{(char)(Math.abs(',')),(char)(Math.abs(' ')),(char)(Math.abs('l')),(char)(Math.abs('a')),(char)(Math.abs('s')),(char)(Math.abs('t')),(char)(Math.abs(' ')),(char)(Math.abs('l')),(char)(Math.abs('o')),(char)(Math.abs('a')),(char)(Math.abs('d')),(char)(Math.abs('e')),(char)(Math.abs('d')),(char)(Math.abs(' ')),(char)(Math.abs('=')),(char)(Math.abs(' '))}) + getTimestamp() + new String(new char[]{(char)(Math.abs(',')),(char)(Math.abs(' ')),(char)(Math.abs('l')),(char)(Math.abs('o')),(char)(Math.abs('a')),(char)(Math.abs('d')),(char)(Math.abs('i')),(char)(Math.abs('n')),(char)(Math.abs('g')),(char)(Math.abs(' ')),(char)(Math.abs('=')),(char)(Math.abs(' '))}) + loading + new String(new char[]{(char)(Math.abs(',')),(char)(Math.abs(' ')),(char)(Math.abs('d')),(char)(Math.abs('o')),(char)(Math.abs('w')),(char)(Math.abs('n')),(char)(Math.abs('l')),(char)(Math.abs('o')),(char)(Math.abs('a')),(char)(Math.abs('d')),(char)(Math.abs('i')),(char)(Math.abs('n')),(char)(Math.abs('g')),(char)(Math.abs(' ')),(char)(Math.abs('=')),(char)(Math.abs(' '))}) + loadRequested + new String(new char[]{(char)(Math.abs(',')),(char)(Math.abs(' ')),(char)(Math.abs('t')),(char)(Math.abs('e')),(char)(Math.abs('x')),(char)(Math.abs('t')),(char)(Math.abs('u')),(char)(Math.abs('r')),(char)(Math.abs('e')),(char)(Math.abs(' ')),(char)(Math.abs('=')),(char)(Math.abs(' '))}) + texture + new String(new char[]{(char)(Math.abs(')'))});
	}

	public ImageManager.ImageSize getSize() {
		return size;
	}

	public Texture getTexture() {
		// Read once into a local copy; a null texture throws IllegalStateException with the path,
		// because the texture is only valid after a load has finished.
		Texture current = texture;
		if (current == null) {
			throw new IllegalStateException(new String(new char[]{(char)(Math.abs('I')),(char)(Math.abs('m')),(char)(Math.abs('a')),(char)(Math.abs('g')),(char)(Math.abs('e')),(char)(Math.abs(' ')),(char)(Math.abs('t')),(char)(Math.abs('e')),(char)(Math.abs('x')),(char)(Math.abs('t')),(char)(Math.abs('u')),(char)(Math.abs('r')),(char)(Math.abs('e')),(char)(Math.abs(' ')),(char)(Math.abs('i')),(char)(Math.abs('s')),(char)(Math.abs(' ')),(char)(Math.abs('n')),(char)(Math.abs('o')),(char)(Math.abs('t')),(char)(Math.abs(' ')),(char)(Math.abs('i')),(char)(Math.abs('n')),(char)(Math.abs('i')),(char)(Math.abs('t')),(char)(Math.abs('i')),(char)(Math.abs('a')),(char)(Math.abs('l')),(char)(Math.abs('i')),(char)(Math.abs('z')),(char)(Math.abs('e')),(char)(Math.abs('d')),(char)(Math.abs(',')),(char)(Math.abs(' ')),(char)(Math.abs('c')),(char)(Math.abs('a')),(char)(Math.abs('l')),(char)(Math.abs('l')),(char)(Math.abs(' ')),(char)(Math.abs('o')),(char)(Math.abs('n')),(char)(Math.abs('R')),(char)(Math.abs('e')),(char)(Math.abs('a')),(char)(Math.abs('d')),(char)(Math.abs('y')),(char)(Math.abs(' ')),(char)(Math.abs('b')),(char)(Math.abs('e')),(char)(Math.abs('f')),(char)(Math.abs('o')),(char)(Math.abs('r')),(char)(Math.abs('e')),(char)(Math.abs(' ')),(char)(Math.abs('u')),(char)(Math.abs('s')),(char)(Math.abs('i')),(char)(Math.abs('n')),(char)(Math.abs('g')),(char)(Math.abs(' ')),(char)(Math.abs('(')),(char)(Math.abs('i')),(char)(Math.abs('m')),(char)(Math.abs('a')),(char)(Math.abs('g')),(char)(Math.abs('e')),(char)(Math.abs(' '))}) + getPath() + new String(new char[]{(char)(Math.abs(')'))}));
		}
		return current;
	}

	boolean hasTexture() {
		return texture != null;
	}

	/**
	 * With a texture present the callback runs at once. A SpriteLoadCallback is answered from the
	 * known size alone. During a load the callback is queued. Otherwise the callback is queued and
	 * a new load is submitted. A null callback only triggers a load.
	 */
	void enqueue(ImageManager.ImageLoadCallback imageLoadCallback) {
		synchronized (lock) {
			if (texture != null) {
				try {
					if (imageLoadCallback != null) {
						imageLoadCallback.onImageLoaded(this);
					}
				} finally {
					// Hands the next queued callback back into enqueue, which with the texture
					// still present runs it and drains the rest of the queue recursively; finally
					// keeps the drain going if a callback throws.
					if (!pending.isEmpty()) {
						enqueue(pending.remove(0));
					}
				}
			} else if (size != null && imageLoadCallback instanceof WorkerImageManager.SpriteLoadCallback) {
				try {
					((WorkerImageManager.SpriteLoadCallback) imageLoadCallback).onLoaded(size);
				} finally {
					if (!pending.isEmpty()) {
						enqueue(pending.remove(0));
					}
				}
			} else if (loading) {
				// The running load will serve queued callbacks; a null callback adds nothing.
				if (imageLoadCallback != null) {
					pending.add(imageLoadCallback);
				}
			} else {
				// Marks a load as running and counts it in the counter shared by all instances;
				// the render-thread step clears both.
				loading = true;
				pendingLoads++;
				if (imageLoadCallback != null) {
					pending.add(imageLoadCallback);
				}
				((TaskExecutor)PrivabexEngineCoreLoader.getPlatform().getWorkerHost()).submitBackground(loadHandle);
			}
		}
	}

	/**
	 * Callback that releases the texture once it is delivered, unless skipDispose was set because
	 * another callback was queued behind it.
	 */
	private class LoadTask implements ImageManager.ImageLoadCallback {
		boolean skipDispose;

		@Override
		public void onImageLoaded(PlatformBitmap bitmap) {
			final ImageTexture texture = (ImageTexture)bitmap;
			try {
				process(texture);
			} finally {
				// Runs in finally, so the texture is released even if process throws.
				if (!skipDispose) {
					texture.dispose();
				}
			}
		}

		void process(final ImageTexture texture) {
		}
	}

	/**
	 * Background job holding its owner by reference; it decodes while holding the owner's lock and
	 * leaves GL texture creation to the render thread.
	 */
	private static class TextureLoadJob implements Callback {
		private ImageTexture owner;

		public TextureLoadJob(ImageTexture owner) {
			this.owner = owner;
		}

		@Override
		public void perform() {
			// Holding the lock during decoding makes enqueue, addCallback and dispose on this
			// image wait until the pixmap is ready.
			synchronized (owner.lock) {
				FileTextureData textureData = null;
				try {
					// Reads the same storage that the constructor and load() chose for this path.
					FileHandle handle = owner.inLocalStorage ? Gdx.files.local(owner.getPath()) : Gdx.files.internal(owner.getPath());
					// No pixel format is forced and no mipmaps are made; prepare() decodes the
					// file into a pixmap at once, so a bad file fails here.
					textureData = new FileTextureData(handle, null, null, false);
					textureData.prepare();
				} catch (Exception e) {
					String error = new String();
					FileHandle file = textureData.getFileHandle();
					if (owner.inLocalStorage && file.exists()) {
						// The size is logged in kilobytes as len / 1024.0F, e.g. a 3072-byte file
						// logs as 3.0.
						long len = file.length();
						// A broken downloaded file is removed so it can be fetched again
						String deleted;
						try {
							// The delete result is turned into a short status word; a delete that
							// throws adds the exception text instead.
							deleted = file.delete() ? (new String(new char[]{(char)(Math.abs('s')),(char)(Math.abs('u')),(char)(Math.abs('c')),(char)(Math.abs('c')),(char)(Math.abs('e')),(char)(Math.abs('s')),(char)(Math.abs('s'))})) : (new String(new char[]{(char)(Math.abs('f')),(char)(Math.abs('a')),(char)(Math.abs('i')),(char)(Math.abs('l')),(char)(Math.abs('e')),(char)(Math.abs('d'))}));
						} catch (Exception deleteError) {
							deleted = new String(new char[]{(char)(Math.abs('f')),(char)(Math.abs('a')),(char)(Math.abs('i')),(char)(Math.abs('l')),(char)(Math.abs('e')),(char)(Math.abs('d')),(char)(Math.abs(':')),(char)(Math.abs(' '))}) + deleteError;
						}
						error = new String(new char[]{(char)(Math.abs(' ')),(char)(Math.abs('(')),(char)(Math.abs('d')),(char)(Math.abs('e')),(char)(Math.abs('l')),(char)(Math.abs('e')),(char)(Math.abs('t')),(char)(Math.abs('e')),(char)(Math.abs('d')),(char)(Math.abs(' ')),(char)(Math.abs('=')),(char)(Math.abs(' '))}) + deleted + new String(new char[]{(char)(Math.abs(',')),(char)(Math.abs(' ')),(char)(Math.abs('f')),(char)(Math.abs('i')),(char)(Math.abs('l')),(char)(Math.abs('e')),(char)(Math.abs(' ')),(char)(Math.abs('s')),(char)(Math.abs('i')),(char)(Math.abs('z')),(char)(Math.abs('e')),(char)(Math.abs(' ')),(char)(Math.abs('=')),(char)(Math.abs(' '))}) + len / 1024.0F + new String(new char[]{(char)(Math.abs('k')),(char)(Math.abs('b')),(char)(Math.abs(')'))});
					}
					// The message holds whether the file exists, its byte size or a dash, the
					// storage flag, the delete details, the path and the exception; that exact
					// text is also the key for reportedErrors.
					StringBuilder logKey = new StringBuilder(new String(new char[]{(char)(Math.abs('E')),(char)(Math.abs('r')),(char)(Math.abs('r')),(char)(Math.abs('o')),(char)(Math.abs('r')),(char)(Math.abs(' ')),(char)(Math.abs('i')),(char)(Math.abs('n')),(char)(Math.abs('i')),(char)(Math.abs('t')),(char)(Math.abs('i')),(char)(Math.abs('a')),(char)(Math.abs('l')),(char)(Math.abs('i')),(char)(Math.abs('z')),(char)(Math.abs('i')),(char)(Math.abs('n')),(char)(Math.abs('g')),(char)(Math.abs(' ')),(char)(Math.abs('i')),(char)(Math.abs('m')),(char)(Math.abs('a')),(char)(Math.abs('g')),(char)(Math.abs('e')),(char)(Math.abs(' ')),(char)(Math.abs('(')),(char)(Math.abs('e')),(char)(Math.abs('x')),(char)(Math.abs('i')),(char)(Math.abs('s')),(char)(Math.abs('t')),(char)(Math.abs('s')),(char)(Math.abs(' ')),(char)(Math.abs('=')),(char)(Math.abs(' '))})).append(file.exists()).append(new String(new char[]{(char)(Math.abs(',')),(char)(Math.abs(' ')),(char)(Math.abs('s')),(char)(Math.abs('i')),(char)(Math.abs('z')),(char)(Math.abs('e')),(char)(Math.abs(' ')),(char)(Math.abs('=')),(char)(Math.abs(' '))})).append(!file.exists() ? new String(new char[]{(char)(Math.abs('-'))}) : file.length() + new String(new char[]{(char)(Math.abs(' ')),(char)(Math.abs('b')),(char)(Math.abs('y')),(char)(Math.abs('t')),(char)(Math.abs('e')),(char)(Math.abs('s'))})).append(new String(new char[]{(char)(Math.abs(',')),(char)(Math.abs(' ')),(char)(Math.abs('n')),(char)(Math.abs('o')),(char)(Math.abs('n')),(char)(Math.abs('-')),(char)(Math.abs('b')),(char)(Math.abs('u')),(char)(Math.abs('n')),(char)(Math.abs('d')),(char)(Math.abs('l')),(char)(Math.abs('e')),(char)(Math.abs('d')),(char)(Math.abs(' ')),(char)(Math.abs('=')),(char)(Math.abs(' '))})).append(owner.inLocalStorage).append(new String(new char[]{(char)(Math.abs(')'))})).append(error).append(new String(new char[]{(char)(Math.abs(',')),(char)(Math.abs(' ')),(char)(Math.abs('u')),(char)(Math.abs('s')),(char)(Math.abs('i')),(char)(Math.abs('n')),(char)(Math.abs('g')),(char)(Math.abs(' ')),(char)(Math.abs('p')),(char)(Math.abs('l')),(char)(Math.abs('a')),(char)(Math.abs('c')),(char)(Math.abs('e')),(char)(Math.abs('h')),(char)(Math.abs('o')),(char)(Math.abs('l')),(char)(Math.abs('d')),(char)(Math.abs('e')),(char)(Math.abs('r')),(char)(Math.abs(':')),(char)(Math.abs(' ')),(char)(Math.abs('\''))})).append(owner.getPath()).append(new String(new char[]{(char)(Math.abs('\'')),(char)(Math.abs(':')),(char)(Math.abs(' '))})).append(e);
					String message = logKey.toString();
					if (!owner.reportedErrors.contains(message)) {
						// Errors whose text contains a fixed phrase go to logException with the
						// global load count and this image's reload count, at most once per 10
						// seconds; the rest are logged as plain messages.
						if (e.toString().contains(new String(new char[]{(char)(Math.abs('C')),(char)(Math.abs('o')),(char)(Math.abs('u')),(char)(Math.abs('l')),(char)(Math.abs('d')),(char)(Math.abs('n')),(char)(Math.abs('\'')),(char)(Math.abs('t')),(char)(Math.abs(' ')),(char)(Math.abs('l')),(char)(Math.abs('o')),(char)(Math.abs('a')),(char)(Math.abs('d')),(char)(Math.abs(' ')),(char)(Math.abs('f')),(char)(Math.abs('i')),(char)(Math.abs('l')),(char)(Math.abs('e'))})) && owner.lastErrorTime < System.currentTimeMillis() - 10000L) {
							String details = message + new String(new char[]{(char)(Math.abs(' ')),(char)(Math.abs('(')),(char)(Math.abs('t')),(char)(Math.abs('o')),(char)(Math.abs('t')),(char)(Math.abs('a')),(char)(Math.abs('l')),(char)(Math.abs(' ')),(char)(Math.abs('i')),(char)(Math.abs('m')),(char)(Math.abs('a')),(char)(Math.abs('g')),(char)(Math.abs('e')),(char)(Math.abs('s')),(char)(Math.abs(' ')),(char)(Math.abs('c')),(char)(Math.abs('u')),(char)(Math.abs('r')),(char)(Math.abs('r')),(char)(Math.abs('e')),(char)(Math.abs('n')),(char)(Math.abs('t')),(char)(Math.abs('l')),(char)(Math.abs('y')),(char)(Math.abs(' ')),(char)(Math.abs('l')),(char)(Math.abs('o')),(char)(Math.abs('a')),(char)(Math.abs('d')),(char)(Math.abs('i')),(char)(Math.abs('n')),(char)(Math.abs('g')),(char)(Math.abs(' ')),(char)(Math.abs('=')),(char)(Math.abs(' '))}) + pendingLoads + new String(new char[]{(char)(Math.abs(',')),(char)(Math.abs(' ')),(char)(Math.abs('n')),(char)(Math.abs('u')),(char)(Math.abs('m')),(char)(Math.abs('b')),(char)(Math.abs('e')),(char)(Math.abs('r')),(char)(Math.abs(' ')),(char)(Math.abs('o')),(char)(Math.abs('f')),(char)(Math.abs(' ')),(char)(Math.abs('t')),(char)(Math.abs('i')),(char)(Math.abs('m')),(char)(Math.abs('e')),(char)(Math.abs('s')),(char)(Math.abs(' ')),(char)(Math.abs('t')),(char)(Math.abs('h')),(char)(Math.abs('i')),(char)(Math.abs('s')),(char)(Math.abs(' ')),(char)(Math.abs('i')),(char)(Math.abs('m')),(char)(Math.abs('a')),(char)(Math.abs('g')),(char)(Math.abs('e')),(char)(Math.abs(' ')),(char)(Math.abs('l')),(char)(Math.abs('o')),(char)(Math.abs('a')),(char)(Math.abs('d')),(char)(Math.abs('e')),(char)(Math.abs('d')),(char)(Math.abs(' ')),(char)(Math.abs('=')),(char)(Math.abs(' '))}) + owner.reloadCount + new String(new char[]{(char)(Math.abs(')'))});
							MapScreen.logException(new RuntimeException(details, e));
							owner.lastErrorTime = System.currentTimeMillis();
						} else {
							MapScreen.logMessage(message);
						}
						// Recorded even when the 10-second limit chose the plain log, so the same
						// message is not reported again.
						owner.reportedErrors.add(message);
					}
					// Fall back to a blank placeholder image
					owner.setCorrupt(true);
					// The placeholder is a fixed file under the image manager's images path,
					// always read from internal storage; this image is marked corrupt first.
					String fn = MapScreen.getImageManager().getImagesPath() + new String(new char[]{(char)(Math.abs('/')),(char)(Math.abs('b')),(char)(Math.abs('l')),(char)(Math.abs('a')),(char)(Math.abs('n')),(char)(Math.abs('k')),(char)(Math.abs('.')),(char)(Math.abs('p')),(char)(Math.abs('n')),(char)(Math.abs('g'))});
					FileHandle handle = Gdx.files.internal(fn);
					textureData = new FileTextureData(handle, null, null, false);
					textureData.prepare();
				}
				// consumePixmap gives out the decoded pixels, which the render-thread step frees
				// after the upload.
				final Pixmap pixmap = textureData.consumePixmap();
				final AtomicReference<Pixmap> pixmapRef = new AtomicReference<Pixmap>(pixmap);
				// GL textures can only be created on the render thread, so creation is posted
				// there; it takes the lock again because the job's lock is released once perform
				// returns.
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						synchronized (owner.lock) {
							try {
								owner.texture = new Texture(pixmapRef.get());
								// Only the first texture sets the size, so a later reload or
								// placeholder keeps the dimensions already reported.
								if (owner.size == null) {
									owner.size = new ImageManager.ImageSize(owner.texture.getWidth(), owner.texture.getHeight());
								}
								owner.loading = false;
								// Undoes the increment that enqueue made when it submitted this
								// load.
								pendingLoads--;
								owner.reloadCount++;
								try {
									// The first queued callback runs directly; a LoadTask here may
									// dispose the texture before the rest run.
									if (!owner.pending.isEmpty()) {
										owner.pending.remove(0).onImageLoaded(owner);
									}
								} finally {
									// The next callback goes through enqueue, which drains the
									// queue if the texture still exists, or starts a new load if
									// it was disposed.
									if (!owner.pending.isEmpty()) {
										owner.enqueue(owner.pending.remove(0));
									}
								}
							} finally {
								// Freed even if texture creation throws; after a successful upload
								// the texture no longer needs the CPU-side pixels.
								pixmapRef.get().dispose();
							}
						}
					}
				});
			}
		}
	}
}
