/*
 * Runs the engine inside the libGDX application lifecycle. On the first create it fills in
 * launcher parameters and sizes the viewport. It then builds the sprite batch and canvas and
 * starts the engine either on a worker driven by a 16 ms timer or inline, and begins the splash.
 * Bootstrap assets load next, followed by a delayed client version check whose result chooses
 * normal, offline or review-mode startup, or stops at an update message. Each render either
 * exchanges messages with the worker or pumps engine work inline, then draws the splash until a
 * background thread sets splashDone, and after that blits the canvas frame buffer. The render
 * thread, the timer thread and the splash thread share the splash and bootstrap flags.
 */
package privabex.engine.client;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import privabex.engine.client.ajax.AJAXCallback;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.event.general.ApplicationShutdownEvent;
import privabex.engine.client.event.worker.InitialAssetsStartLoadingEvent;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.platform.libgdx.AJAXClientGDX;
import privabex.engine.client.platform.libgdx.CanvasGDX;
import privabex.engine.client.platform.libgdx.ImageManagerGDX;
import privabex.engine.client.platform.libgdx.PlatformLibGDX;
import privabex.engine.client.platform.libgdx.SocketClientGDX;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StackTraceFormatter;
import privabex.engine.client.util.Holder;
import privabex.engine.client.worker.WorkerManager;
import privabex.engine.client.worker.message.fromworker.SetupInputProcessingMessage;
import privabex.engine.client.worker.proxy.CanvasProxy;

/**
 * Main renderer implementation for Libgdx.
 */
public class PrivabexEngineGDX extends ApplicationAdapter {

  private PlatformLibGDX platform;
  private EngineConfig parameters;
  /**
   * Static, and set to true in create when the user agent contains "desktop" in any case; nothing
   * here resets it to false.
   */
  private static boolean desktopMode;

  public PrivabexEngineGDX(PlatformLibGDX platform, EngineConfig parameters) {
    this.platform = platform;
    // A null config is replaced with defaults, so later reads of its fields need no null check.
    this.parameters = parameters == null ? new EngineConfig() : parameters;
  }

  public static boolean isDesktopMode() {
    return desktopMode;
  }

  /**
   * Callback performed at the start of every frame update, if set.
   */
  public static VoidCallback pendingTask;
  private CanvasGDX canvas;
  private SpriteBatch batch;
  /**
   * Set once in create and reused for the cameras, the canvas size and the input setup message
   * posted after startup.
   */
  private int viewportWidth;
  private int viewportHeight;
  /**
   * Non-null only while the splash is active; render disposes it and sets it to null once
   * splashDone is seen.
   */
  private Texture splashTexture;
  /**
   * Volatile because the splash thread writes it while the render and update timer threads read
   * it.
   */
  private volatile boolean splashDone;
  private Timer updateTimer;
  /**
   * Set by dispose so that the timer task cancels itself at the end of its next tick.
   */
  private boolean timerCancelled;
  /**
   * In worker mode showSplash sets this instead of loading directly, so that bootstrap loading
   * runs on the timer thread.
   */
  private boolean bootstrapPending;
  /**
   * Always false in create; when true, no sprite batch is built and render skips the frame buffer
   * blit.
   */
  private boolean useCanvasFallback;


  /**
   * pendingTask is read into a local once so that one value is checked and run. It is not cleared
   * here, so it runs on every call until someone replaces it. While the splash is still up, only
   * that task runs, and timers and async results stay queued.
   */
  private void pumpFrame () {
    final VoidCallback currentRunnable = pendingTask;
    if (currentRunnable != null) {
      currentRunnable.perform();
    }
    if (splashTexture == null || splashDone) {
      platform.getTimerManager().update();
      AJAXClientGDX.pullAsyncResults();
      ((SocketClientGDX) platform.getSocketClient()).dispatchPending();
      if (platform.imageManager != null) {
        platform.imageManager.finishDownloads();
      }
      platform.pullPendingAsyncResults();
    }
  }

  /**
   * Starts stats and runs the initializer and preparer synchronously, then loads assets
   * asynchronously. Only the completion callback continues startup, by scheduling the version
   * check.
   */
  private void loadBootstrapAssets () {
    Stats.start();
    PrivabexEngineCoreLoader.getInitializer().initialize();
    PrivabexEngineCoreLoader.getPreparer().prepare();
    AssetLoader.instance.load(new AssetLoader.AssetLoadingCallback() {
      @Override
      public void onLoadingComplete () {
        Logger2.debug("Loaded bootstrapped assets");
        PrivabexEngineCoreLoader.getInstance().onBootstrapAssetsLoaded();
        // process() continues startup. It is reached when the client is compatible, when the
        // request fails (offline mode) and in review mode. It is not reached when the update
        // message is shown, so startup stops there.
        final AJAXCallback<String, Void> versionCheckCallback = new AJAXCallback<String, Void>(null, false) {
          private void process () {
            PrivabexEngineCoreLoader.getInstance().continueStartup(false);
            platform.getMessageChannel().postMessageToMain(new SetupInputProcessingMessage(viewportWidth, viewportHeight));
            Logger2.debug("Initializing IAP store");
            platform.initializeStore();
          }

          @Override
          public void processFailure (Throwable t) {
            Logger2.warn("Error doing initial network request (version check), probably the server is unreachable, proceeding to offline initialization: " + new StackTraceFormatter().format(t));
            PrivabexEngineCoreLoader.getInstance().setOfflineMode(true);
            process();
          }

          @Override
          protected void retry () {
            PrivabexEngineCoreLoader.getAjaxService().getUpgradeURLIfClientVersionIncompatible(GameConstants.CLIENT_REVISION, PrivabexEngineCoreLoader.getClientType(), this);
          }

          @Override
          public String processResult (String result) {
            Logger2.info("Client version check complete (" + GameConstants.CLIENT_REVISION + "), is compatible = " + (result == null));
            if (result != null) {
              // Client incompatible, record it in the stats
              Stats.record(Stats.StatsResource.CLIENT_INCOMPATIBLE);
              boolean showReviewRequest = true;
              if (result.contains("#")) {
                // The server sent a response in the expected format,
                // so check if the client revision is ahead of the backend
                try {
                  final String revisionString = result.substring(result.indexOf('#') + 1);
                  final String[] fields = revisionString.split(",");
                  final Map<String, String> map = new HashMap<String, String>();
                  for (String field : fields) {
                    final String[] keyValuePairs = field.split("=");
                    // A field without '=' throws an index error here. "a=b=c" stores only b, and a
                    // repeated key keeps its last value.
                    map.put(keyValuePairs[0], keyValuePairs[1]);
                  }
                  final String clientRevisionString = map.get("clientRevision");
                  // Integer.parseInt throws when the clientRevision key is absent, because the map
                  // returns null. That case and any other parse error fall into the catch, which
                  // reports the error and shows the update message.
                  final int serverRevision = Integer.parseInt(clientRevisionString);
                  final long clientRevision = GameConstants.CLIENT_REVISION;
                  if (serverRevision < clientRevision) {
                    Logger2.warn("Client revision is ahead of server, setting flag for app review, client revision = [" + clientRevision + "], server revision = [" + serverRevision + "]");
                    showReviewRequest = true;
                  } else {
                    showReviewRequest = false;
                  }
                } catch (Exception e) {
                  PrivabexEngineCoreLoader.reportException(new RuntimeException("Error parsing server version string", e));
                  showReviewRequest = false;
                }
              }

              if (showReviewRequest) {
                Logger2.info("Starting app in offline review mode");
                PrivabexEngineCoreLoader.getInstance().setReviewMode(true);
                process();
              } else {
                // Client is out of date, ask the user to update
                final String newGameVersionMessage;
                if (PrivabexEngineCoreLoader.isApp()) {
                  newGameVersionMessage = "The app is out-of-date. \n\nPlease update the app.";
                } else {
                  newGameVersionMessage = "The game client is out-of-date. \n\nPlease update the game.";
                }
                // No call to process() follows, so startup stays halted behind this message.
                PrivabexEngineCoreLoader.getDialogs().showMessage(newGameVersionMessage);
              }
            } else {
              // Client compatible
              process();
            }
            return "Completed client version check";
          }
        };

        final VoidCallback onNetworkOK = new VoidCallback() {
          @Override
          public void perform () {
            PrivabexEngineCoreLoader.getAjaxService().getUpgradeURLIfClientVersionIncompatible(GameConstants.CLIENT_REVISION, PrivabexEngineCoreLoader.getClientType(), versionCheckCallback);
          }
        };
        // Delays the check by 100 ms. When offline, no request is sent; the callback instead gets
        // a null success result, the same value processResult treats as compatible.
        PrivabexEngineCoreLoader.getInstance().getPlatform().createTimer(new privabex.engine.client.platform.Timer.TimerRunnable() {
          @Override
          public void run (privabex.engine.client.platform.Timer t) {
            if (!PrivabexEngineCoreLoader.getInstance().isOnline()) {
              versionCheckCallback.onSuccess(null);
            } else {
              onNetworkOK.perform();
            }
          }
        }).schedule(100);
      }

      @Override
      public void progressUpdated (float progress) {
        Logger2.debug("Bootstrapped assets progress = " + progress);
      }
    });
  }

  /**
   * A single java.util.Timer thread ticks every 16 ms from time zero. Each tick pumps engine work
   * and then exchanges messages and canvas operations with the main module.
   */
  private void startUpdateTimer () {
    updateTimer = new Timer();
    updateTimer.scheduleAtFixedRate(new TimerTask() {
      boolean initialized;

      @Override
      public void run () {
        try {
          if (!initialized) {
            // Runs once, on the timer thread itself, before any other work on it.
            platform.initializeUpdateThread();
            initialized = true;
          }
          if (bootstrapPending) {
            loadBootstrapAssets();
            // The flag is cleared only after the call returns; asset loading itself finishes later
            // through its callback.
            bootstrapPending = false;
          }
          pumpFrame();
          platform.getMessageChannel().processMessagesFromMain();
          platform.getMessageChannel().postCanvasOperationsToMainModule();
          if (timerCancelled) {
            cancel();
          }
        } catch (Throwable t) {
          try {
            platform.getExceptionHandler().onUncaughtException(t);
          } catch (Throwable t1) {
            Logger2.error("Could not even handle exception: " + t1);
          }
        }
      }
    }, 0, 16);
  }

  @Override
  public void create () {
    try {
      Gdx.app.setLogLevel(Application.LOG_DEBUG);
      useCanvasFallback = false;
      final boolean platformInit = PrivabexEngineCoreLoader.getInstance().getPlatform() != null;

      if (platformInit) {
        CanvasGDX.reinitialize();
      }
      if (!platformInit) {
        if (parameters.userAgent == null) {
          // Thrown inside the try, so it goes to the platform exception handler below rather than
          // out of create.
          throw new IllegalArgumentException("Please set a user agent in the platform specific launcher parameters");
        }
        if (parameters.userAgent.toLowerCase().contains("desktop")) {
          desktopMode = true;
        }
        // Live only when the backend URL contains the live host and does not contain "test".
        parameters.isLiveSite = ((AJAXClientGDX) platform.getAjaxClient()).getBackendURL().contains(GameConstants.LIVE_SITE_HOST) && !((AJAXClientGDX) platform.getAjaxClient()).getBackendURL().contains("test");
        PrivabexEngineCoreLoader.getInstance().setPlatform(platform);
        // These values override whatever the launcher set.
        parameters.noWorker = true;
        parameters.whitelabel = false;
        parameters.isProductionLike = !parameters.isDevelopment;
        PrivabexEngineCoreLoader.getInstance().setParameters(parameters);
      }
      this.platform.engine = this;
      this.platform.setRenderThreadName(Thread.currentThread().getName());
      Logger2.info("GDX render thread name = " + this.platform.getRenderThreadName());

      final int actualWidth = Gdx.graphics.getWidth();
      final int actualHeight = Gdx.graphics.getHeight();
      Logger2.debug("Reported client width/height = " + actualWidth + "/" + actualHeight + ", viewport max = 800/560");

      // Width is the screen width when the viewport is not fixed-width and the screen is at most
      // 800 wide, and 800 otherwise. For height, a fixed viewport keeps the screen aspect
      // (1280x720 gives 800x450); otherwise the screen height is capped at 560 (1280x720 gives
      // 800x560). The result is then raised to at least 400, so a 480x320 screen gives 480x400.
      final int suggestedViewportWidth = !PrivabexEngineCoreLoader.isFixedWidthViewport() && Gdx.graphics.getWidth() <= 800 ? Gdx.graphics.getWidth() : 800;
      final float desiredViewportProportion = (float) Gdx.graphics.getHeight() / Gdx.graphics.getWidth();
      final int desiredViewportHeight = (int) (desiredViewportProportion * suggestedViewportWidth);
      final int suggestedViewportHeight;

      if (PrivabexEngineCoreLoader.isFixedWidthViewport()) {
        suggestedViewportHeight = desiredViewportHeight;
      } else if (Gdx.graphics.getHeight() <= 560) {
        suggestedViewportHeight = Gdx.graphics.getHeight();
      } else {
        suggestedViewportHeight = 560;
      }
      final int correctViewportHeight = Math.max(400, suggestedViewportHeight);
      Logger2.debug("Viewport width=" + suggestedViewportWidth + ", height=" + correctViewportHeight);
      viewportWidth = suggestedViewportWidth;
      viewportHeight = correctViewportHeight;

      if (!useCanvasFallback) {
        batch = new SpriteBatch();
        final OrthographicCamera camera = new OrthographicCamera();
        // Projects viewport units; showSplash switches this to screen pixels and render switches
        // it back when the splash ends.
        camera.setToOrtho(false, viewportWidth, viewportHeight);
        final Matrix4 matrix = camera.combined;
        batch.setProjectionMatrix(matrix);
        // Blending is off for every draw through this batch, the splash included.
        batch.disableBlending();
      }

      if (platformInit) {
        canvas = (CanvasGDX) PrivabexEngineCoreLoader.getInstance().getCanvas();
      } else {
        canvas = new CanvasGDX(viewportWidth, viewportHeight, useCanvasFallback);

        canvas.getFrameBuffer();
        // The update timer is started before the worker. The real canvas is attached to the worker
        // under the proxy's handle, and the loader gets the proxy, so engine drawing goes through
        // it. Inline mode hands the loader the real canvas.
        if (this.platform.isUsingWorkerThread()) {
          startUpdateTimer();
          WorkerManager.getInstance().startWorker();

          final CanvasProxy canvasProxy = new CanvasProxy(viewportWidth, viewportHeight);
          WorkerManager.getInstance().getWorker().attachCanvas(canvas, canvasProxy.getHandle());
          PrivabexEngineCoreLoader.getInstance().setCanvas(canvasProxy);
        } else {
          WorkerManager.getInstance().startInline();
          PrivabexEngineCoreLoader.getInstance().setCanvas(canvas);
        }
        PrivabexEngineCoreLoader.getInstance().setViewportSize(viewportWidth, viewportHeight);
        showSplash();
      }
    } catch (final Throwable t) {
      this.platform.getExceptionHandler().onUncaughtException(t);
    }
  }

  @Override
  public void dispose () {
    Logger2.debug("Application disposing");
    if (platform.imageManager != null) {
      platform.imageManager.releaseAllImages();
    }
    this.platform.disposeResources();
    CanvasGDX.disposeAll();
    if (this.batch != null) {
      this.batch.dispose();
    }
    EventBus.fire(new ApplicationShutdownEvent());
    if (updateTimer != null) {
      updateTimer.cancel();
      // Cancelling the Timer already stops future ticks; the flag also makes a tick that is
      // already running cancel its task.
      timerCancelled = true;
    }
    Gdx.app.exit();
    System.exit(0);
  }

  /**
   * A new height below the reported graphics height is taken as the soft keyboard being shown, and
   * an equal height as hidden. A larger height leaves the keyboard state unchanged.
   */
  public void onResize(float width, float height) {
    if (Gdx.graphics.getHeight() > height) {
      platform.setSoftKeyboardVisible(true);
    } else if (Gdx.graphics.getHeight() == height) {
      platform.setSoftKeyboardVisible(false);
    }
  }

  public CanvasGDX getCanvas() {
    return canvas;
  }

  public boolean isUseCanvasFallback() {
    return useCanvasFallback;
  }

  protected void showSplash() {
    final OrthographicCamera camera = new OrthographicCamera();
    // Screen-pixel projection, so the splash can be centered in real screen coordinates.
    camera.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    final Matrix4 matrix = camera.combined;
    batch.setProjectionMatrix(matrix);

    splashTexture = new Texture(Gdx.files.internal("gdx_assets/splashimage.png"));

    // A Holder lets the anonymous handler change a flag that the polling thread reads.
    final Holder<Boolean> assetsLoading = new Holder<Boolean>(false);
    InitialAssetsStartLoadingEvent.bindHandler(new InitialAssetsStartLoadingEvent.InitialAssetsStartLoadingEventHandler() {
      @Override
      public void handle(InitialAssetsStartLoadingEvent event) {
        assetsLoading.value = true;
      }
    }, false);

    final long splashShown = System.currentTimeMillis();

    new Thread(new Runnable() {
      @Override
      public void run() {
        // The splash ends once assets are loading and it has been shown for 2.5 seconds, or after 7 seconds at most
        do {
          try {
            Thread.sleep(200);
          } catch (InterruptedException e) {
            throw new RuntimeException(e);
          }
          splashDone = assetsLoading.value && System.currentTimeMillis() - splashShown > 2500L || System.currentTimeMillis() - splashShown > 7000L;
        } while (!splashDone);
      }
    }).start();

    // Worker mode defers bootstrap loading to the next timer tick; inline mode loads here on the
    // render thread.
    if (platform.isUsingWorkerThread()) {
      bootstrapPending = true;
    } else {
      loadBootstrapAssets();
    }
  }

  @Override
  public void render() {
    try {
      // Worker mode forwards the platform's pending messages to the worker and handles its
      // replies; inline mode pumps engine work on this thread.
      if (platform.isUsingWorkerThread()) {
        final StringBuilder pendingMessagesBuffer = platform.getPendingMessages();
        final WorkerManager workerManager = WorkerManager.getInstance();
        workerManager.getWorker().postMessages(pendingMessagesBuffer);
        workerManager.processWorkerMessages();
      } else {
        pumpFrame();
      }
      platform.beforeRender();
      if (splashTexture != null) {
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        if (!splashDone) {
          // The splash first takes 90% of the screen width at its own aspect and is centered
          // vertically. For a 1000x600 screen and a 500x200 texture this gives 900x360 at
          // (50,120). If that is too tall, as on a 1000x300 screen, it is refit to 90% of the
          // height instead, giving 675x270 at (162,15).
          int drawWidth = (int) (Gdx.graphics.getWidth() * 0.9f);
          float ratio = drawWidth / (float) splashTexture.getWidth();
          int drawHeight = (int) (splashTexture.getHeight() * ratio);
          int x = (int) ((Gdx.graphics.getWidth() * 0.1f) / 2f);
          int y = (int) ((Gdx.graphics.getHeight() - drawHeight) / 2f);
          if (drawHeight > Gdx.graphics.getHeight()) {
            drawHeight = (int) (Gdx.graphics.getHeight() * 0.9f);
            ratio = drawHeight / (float) splashTexture.getHeight();
            drawWidth = (int) (splashTexture.getWidth() * ratio);
            y = (int) ((Gdx.graphics.getHeight() * 0.1f) / 2f);
            x = (int) ((Gdx.graphics.getWidth() - drawWidth) / 2f);
          }
          // With skipMainMenu the screen is still cleared, but no image is drawn.
          if (!parameters.skipMainMenu) {
            batch.begin();
            try {
              batch.draw(splashTexture, x, y, drawWidth, drawHeight, 0, 0, splashTexture.getWidth(), splashTexture.getHeight(), false, false);
            } finally {
              batch.end();
            }
          }
          // The early return skips afterRender on every splash frame.
          return;
        } else {
          Logger2.debug("Removing splash screen");
          // On the frame where the splash ends, the texture is freed and the viewport projection
          // restored; nothing else is drawn, but afterRender still runs.
          splashTexture.dispose();
          splashTexture = null;
          final OrthographicCamera camera = new OrthographicCamera();
          camera.setToOrtho(false, viewportWidth, viewportHeight);
          final Matrix4 matrix = camera.combined;
          batch.setProjectionMatrix(matrix);
        }
      } else {
        if (!useCanvasFallback && batch != null) {
          batch.begin();
          try {
            // Draws the canvas frame buffer texture at the origin at its own size, in viewport
            // units.
            batch.draw(canvas.getFrameBuffer().getColorBufferTexture(), 0, 0);
          } finally {
            batch.end();
          }
        }
      }
      platform.afterRender();
    } catch (final Throwable e) {
      try {
        platform.getExceptionHandler().onUncaughtException(e);
      } catch (final Throwable t) {
        Logger2.error("Could not even handle exception: " + t);
      }
    }
  }
}
