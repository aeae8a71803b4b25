/*
 * Stands in for a bitmap whose pixels are loaded elsewhere: it keeps only the size and a load
 * state, and asks the engine's message queue for the image by its cache key. A response fills in
 * width and height, marks the proxy LOADED, and runs and drains any callbacks queued through
 * addCallback. Until then, getWidth and getHeight return 0.
 */
package privabex.engine.client.worker.proxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.dispatch.MessageQueue;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.worker.message.frommain.ImageLoadResponse;
import privabex.engine.client.worker.message.fromworker.ImageLoadRequest;

public class ImageProxy extends PlatformBitmap {
   /**
    * Both stay 0 until onLoadResponse copies them from the response.
    */
   private int width;
   private int height;
   /**
    * Created lazily on the first addCallback; null means no callback has ever been registered.
    */
   private List<ImageManager.ImageLoadCallback> callbacks;
   private String cachedKey;
   /**
    * Moves UNLOADED to LOADING in load() and to LOADED in onLoadResponse; nothing here moves it
    * back.
    */
   private ImageProxyState state;
   /**
    * Sent with every request; the public constructor always passes false.
    */
   private boolean transparency;

   public ImageProxy(AssetLoader.AssetEntry res) {
      this(res, false);
   }

   ImageProxy(AssetLoader.AssetEntry res, boolean transparency) {
      super(res);
      this.state = ImageProxyState.UNLOADED;
      this.transparency = transparency;
   }

   @Override
   public boolean isLoaded() {
      return this.state.equals(ImageProxyState.LOADED);
   }

   public String getCacheKey() {
      return this.getKey(false);
   }

   /**
    * Dispatches regardless of state and without setting LOADING, so a later load() from UNLOADED
    * still sends its own request. Both requests route their response to onLoadResponse.
    */
   @Override public void prepare() {
      MessageQueue queue = MapScreen.getGameEngine().getMessageQueue();
      ImageLoadRequest request = new ImageLoadRequest(this.getCacheKey(), this.transparency);
      request.withForceComplete();
      queue.dispatch(request, new CallbackParam<ImageLoadResponse>() {
         @Override
         public void perform(ImageLoadResponse m) {
            ImageProxy.this.onLoadResponse(m);
         }
      });
   }

   @Override
   public int getHeight() {
      return this.height;
   }

   @Override
   public int getWidth() {
      return this.width;
   }

   /**
    * No-op: size, state and cached key are kept.
    */
   @Override
   public void release() {
   }

   @Override
   public void load() {
      // Only the first call from UNLOADED sends a request; calls while LOADING or LOADED return
      // without dispatching.
      if (this.state.equals(ImageProxyState.UNLOADED)) {
         this.state = ImageProxyState.LOADING;
         MapScreen.getGameEngine()
               .getMessageQueue()
               .dispatch(
                     new ImageLoadRequest(this.getCacheKey(), this.transparency), new CallbackParam<ImageLoadResponse>() {
                        @Override
                        public void perform(ImageLoadResponse m) {
                           ImageProxy.this.onLoadResponse(m);
                        }
                     });
      }
   }

   void addCallback(ImageManager.ImageLoadCallback callback) {
      // Callbacks run only inside onLoadResponse, so registration is refused with
      // IllegalStateException once LOADED. Callbacks added while UNLOADED or LOADING run on the
      // next response.
      if (this.state.equals(ImageProxyState.LOADED)) {
         throw new IllegalStateException();
      } else {
         if (this.callbacks == null) {
            this.callbacks = new ArrayList<ImageManager.ImageLoadCallback>();
         }
         this.callbacks.add(callback);
      }
   }

   /**
    * Returns the asset key, the image's path: the main thread's ImageManager.getReady maps it to
    * the image. The non-raw key is computed once and cached.
    */
   public String getKey(boolean alpha) {
      // The raw key skips the cache; getCacheKey() passes false, so requests carry the cached
      // key.
      if (alpha) return super.getPath();
      if (this.cachedKey == null) {
         this.cachedKey = super.getPath();
      }
      return this.cachedKey;
   }

   /**
    * Size and state are set before any callback runs, so each callback already sees isLoaded()
    * true and the final dimensions.
    */
   void onLoadResponse(ImageLoadResponse m) {
      this.width = m.getWidth();
      this.height = m.getHeight();
      this.state = ImageProxyState.LOADED;
      if (this.callbacks != null) {
         Iterator<ImageManager.ImageLoadCallback> itr = this.callbacks.iterator();
         while (itr.hasNext()) {
            ImageManager.ImageLoadCallback callback = itr.next();
            // A RuntimeException from one callback is wrapped and passed to the core loader's
            // exception handler, with a message built around the callback and the cache key. The
            // loop then goes on to the remaining callbacks.
            try {
               callback.onImageLoaded(this);
            } catch (RuntimeException ex) {
               PrivabexEngineCoreLoader.getInstance()
                     .handleException(new RuntimeException(new String(new char[] { 'E', 'r', 'r', (char) (int) Math.abs(111.0F),
                                'r', ' ', (char) (int) Math.abs(105.0), (char) Math.abs(110), (char) (int) Math.abs(32.0F),
                                'h', (char) (int) Math.abs(97L), (char) Math.abs(110), 'd', (char) Math.abs(108),
                                (char) (int) Math.abs(101.0), 'r', ' ', (char) Math.abs(91) }) + callback + new String(new char[] {
                              ']', ' ', (char) (int) Math.abs(102.0),
                              (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0F), (char) Math.abs(32), 'i',
                              (char) (int) Math.abs(109L), 'a', (char) Math.abs(103), (char) (int) Math.abs(101.0F),
                              (char) (int) Math.abs(32L), 'o', (char) (int) Math.abs(110L), 'R',
                              (char) (int) Math.abs(101.0F), 'a', (char) (int) Math.abs(100.0),
                              (char) (int) Math.abs(121.0), ' ', 'f', (char) Math.abs(111), 'r', (char) Math.abs(32), 'i',
                              (char) (int) Math.abs(109L), 'a', (char) (int) Math.abs(103L), (char) Math.abs(101), ' ',
                              (char) (int) Math.abs(39.0F) }) + this.getCacheKey()
                              + new String(new char[] { (char) (int) Math.abs(39.0),
                                    ',', ' ', (char) (int) Math.abs(115L), (char) (int) Math.abs(107L), 'i',
                                    (char) (int) Math.abs(112L), 'p', (char) (int) Math.abs(105.0), (char) Math.abs(110), 'g',
                                    ' ', (char) Math.abs(104), (char) Math.abs(97), 'n', (char) (int) Math.abs(100.0F),
                                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F) }), ex));
            }
            // Runs whether or not the callback threw, so each registered callback fires once and
            // the list ends empty but not null.
            itr.remove();
         }
      }

   }

   /**
    * Only equality checks use these values; their order carries no meaning.
    */
   private static enum ImageProxyState {
      UNLOADED,
      LOADED,
      LOADING;
   }
}
