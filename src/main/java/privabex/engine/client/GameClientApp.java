/*
 * Runs the libGDX lifecycle for the game client. create picks a render size of at most 800x560,
 * builds the sprite batch and the canvas (either directly or as a proxy fed through the worker
 * manager), then shows a splash screen. While the splash is up, assets load on a background thread
 * or on a 16 ms timer thread. After they load, a version check decides whether to start online,
 * start offline, or tell the user to update. Each render call either draws the splash or copies
 * the canvas frame buffer to the screen and then draws the UI stage. updateLoading drains pending
 * platform work: render calls it in normal mode and the timer calls it in worker mode.
 */
package privabex.engine.client;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import privabex.engine.client.config.GameConstants;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.dispatch.WorkerManager;
import privabex.engine.client.event.worker.WorkerStopEvent;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.event.model.CrowdEvent;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.android.CometSocketClient;
import privabex.engine.client.platform.android.GdxCanvas;
import privabex.engine.client.platform.android.HttpRequestClient;
import privabex.engine.client.platform.android.LibgdxPlatform;
import privabex.engine.client.platform.android.WorkerImageManager;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.ThrowableFormatter;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.worker.message.fromworker.SetupInputProcessingMessage;
import privabex.engine.client.worker.proxy.ProxyCanvas;

public class GameClientApp extends ApplicationAdapter {

    private GdxCanvas canvas;
    private SpriteBatch batch;
    private int width;
    private int height;
    private Texture splash;
    /**
     * Written by the splash polling thread and read on the render thread, so it is volatile.
     */
    private volatile boolean splashFinished;
    private Timer timer;
    private LibgdxPlatform engine;

    /**
     * Set once in create, when the configured user agent contains "desktop" in any letter case.
     */
    private static boolean desktop;


    /**
     * Read fresh on every updateLoading call and performed each time it is non-null, even while
     * the splash is still showing; nothing in this class clears it.
     */
    public static Callback pendingCallback;
    private EngineConfig config;



    public GameClientApp(LibgdxPlatform engine, EngineConfig config) {
        this.engine = engine;
        // A null config is replaced with a default EngineConfig, so later code can read config
        // fields without a null check.
        this.config = config == null ? new EngineConfig() : config;
    }


    public static boolean isDesktop() {
        return desktop;
    }


    private void updateLoading(){
        Callback pc = pendingCallback;
        if (pc != null){
            pc.perform();
        }
        // Pending platform work is only processed once the splash screen is gone
        if (splash == null || splashFinished) {
            engine.getTaskScheduler().runDueTasks();

            HttpRequestClient.deliverPending();


            // The cast requires the engine's comet connection to be a CometSocketClient; any other
            // type throws ClassCastException, which is reported by the caller's catch block.
            CometSocketClient cstorage = (CometSocketClient) engine.getCometConnection();
            cstorage.dispatchPending();

            if (engine.imageManager != null) {
                engine.imageManager.removeFinishedImages();
            }
            engine.runCleanupCallbacks();

        }
    }




    /**
     * Flushes stats and registers image and sound assets, then loads the bootstrap assets
     * asynchronously. When the load is done, it starts the core loader and queues a game loop task
     * that runs the version check.
     */
    private void loadAssets(){
        Stats.flush();

        PrivabexEngineCoreLoader.getImageManager().initialize();
        PrivabexEngineCoreLoader.getSoundManager().registerAllAssets();

        AssetLoader.instance.loadBootstrap(new AssetLoader.ProgressCallback() {
            @Override
            public void onProgress(float progress) {
                Log.debug("Bootstrapped assets progress = " + progress);
            }

            @Override
            public void onDone() {
                Log.debug("Loaded bootstrapped assets");
                PrivabexEngineCoreLoader.getInstance().start();

                // Checks the client version against the server before starting the game


                final RequestHandler<String, Void> startupHandler = new RequestHandler<String, Void>(null,false) {
                    @Override
                    public void raiseError(Throwable throwable) {
                        Log.warn("Error doing initial network request (version check), probably the server is unreachable, proceeding to offline initialization: "
                            + new ThrowableFormatter().format(throwable));
                        PrivabexEngineCoreLoader.getInstance().setInTutorial(true);
                        completeStartup();
                    }

                    @Override
                    protected void retryRequest() {
                        // Retries send the same request as the first attempt: the client revision
                        // and the platform version, with this handler as the receiver.
                        PrivabexEngineCoreLoader.getRequestDispatcher().requestRaw(GameConstants.CLIENT_REVISION, PrivabexEngineCoreLoader.getPlatform().getPlatformVersion(), this);
                    }

                    // The session is launched before the worker receives the render width and
                    // height for input setup, and platform services start last.
                    private void completeStartup() {
                        PrivabexEngineCoreLoader.getInstance().launchSession(false);
                        engine.getMessageQueue().send(
                                new SetupInputProcessingMessage(width, height));
                        Log.debug("Initializing IAP store");
                        engine.initPlatform();
                    }

                    // A null reply means the client is compatible. A non-null reply is always
                    // logged as incompatible, and the text after '#' then decides between offline
                    // review mode and the out-of-date message.
                    @Override
                    public String describeResponse(String s) {
                        Log.info("Client version check complete (" + GameConstants.CLIENT_REVISION + "), is compatible = " + (s == null));
                        if (s != null) {
                            Stats.logResource(Stats.StatsResource.CLIENT_INCOMPATIBLE);
                            // true: start in offline review mode, false: the client is out-of-date
                            boolean ok = true;
                            // The reply may carry comma separated key=value pairs after a '#'
                            if (s.contains("#")) {
                                try {
                                    s = s.substring(s.indexOf('#')+1).trim();
                                    String[] parts = s.split(",");
                                    Map<String, String> o = new HashMap();
                                    for (String pair : parts) {
                                        String[] assg = pair.split("=");
                                        // Only the text between the first and second '=' is kept
                                        // as the value. A pair with no '=' throws
                                        // ArrayIndexOutOfBoundsException, and a missing
                                        // clientRevision key makes parseInt throw; both land in
                                        // the catch block and mark the client as out-of-date.
                                        o.put(assg[0].trim(), assg[1].trim());
                                    }
                                    int clientCompatMinVersion = Integer.parseInt(o.get("clientRevision"));
                                    if (clientCompatMinVersion < GameConstants.CLIENT_REVISION) {
                                        Log.warn("Client revision is ahead of server, setting flag for app review, client revision = [" + GameConstants.CLIENT_REVISION + "], server revision = [" + clientCompatMinVersion + "]");
                                    } else {
                                        ok = false;
                                    }
                                } catch (Exception ex) {
                                    PrivabexEngineCoreLoader.reportException(new RuntimeException("Error parsing server version string", ex));
                                    ok = false;
                                }
                            }
                            if (!ok) {
                                String message;
                                if (PrivabexEngineCoreLoader.isAppPlatform()) {
                                    message = "The app is out-of-date. \n\nPlease update the app.";
                                } else {
                                    message = "The game client is out-of-date. \n\nPlease update the game.";
                                }
                                // The out-of-date text is passed to openLink; startup does not
                                // continue on this path.
                                PrivabexEngineCoreLoader.getPlatform().openLink(message);
                            } else {
                                Log.info("Starting app in offline review mode");
                                PrivabexEngineCoreLoader.getInstance().setTutorialDone(true);
                                completeStartup();
                            }
                        } else {
                            completeStartup();
                        }
                        // The returned string describes the handled response rather than carrying
                        // a result.
                        return "Completed client version check";
                    }
                };

                final Callback loadCallback = new Callback() {
                    @Override
                    public void perform() {
                        PrivabexEngineCoreLoader.getRequestDispatcher().requestRaw(GameConstants.CLIENT_REVISION, PrivabexEngineCoreLoader.getPlatform().getPlatformVersion(), startupHandler);
                    }
                };

                // When the platform reports it is offline, a null response is handed straight to
                // the handler and no network request is made; otherwise the request is sent.
                PrivabexEngineCoreLoader.getInstance().getPlatformBridge().createGameLoop(new GameLoop.LoopTask() {
                    @Override
                    public void run(GameLoop g) {
                        if (!PrivabexEngineCoreLoader.getPlatform().isOnline()) {
                            startupHandler.handleResponse(null);
                        } else {
                            loadCallback.perform();
                        }
                    }
                }).setSpeed(100);

            }
        });
    }


    /**
     * Set by dispose; the timer task cancels itself on its next tick after it sees this flag.
     */
    private boolean stopped;
    /**
     * Set on the render thread by showSplash and consumed on the timer thread, so it is volatile.
     */
    private volatile boolean needsReload;


    /**
     * Runs about 62 times a second (every 16 ms). The first tick marks the timer thread as a worker thread. A
     * queued asset reload runs on this thread, not the render thread.
     */
    private void startUpdateLoop() {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            // Belongs to this one task instance, so markWorkerThread runs only on the first tick
            // of this timer.
            boolean started;
            @Override
            public void run() {
                try {
                    if (!started){
                        engine.markWorkerThread();
                        started = true;
                    }
                    if (needsReload){
                        loadAssets();
                        // Cleared only after loadAssets returns, so a reload request is handled at
                        // most once per tick.
                        needsReload = false;
                    }
                    updateLoading();
                    engine.getMessageQueue().processPending();
                    engine.getMessageQueue().flush();

                    if (stopped) {
                        cancel();
                    }
                } catch (Throwable e) {
                    try {
                        engine.getInputDevice().reportError(e);
                    } catch (Throwable t) {
                        Log.error("Could not even handle exception: " + t);
                    }
                }
            }
        }, 0, 16);

    }


    @Override
    public void create () {
        try {
            Gdx.app.setLogLevel(Application.LOG_DEBUG);
            headless = false;

            // A platform bridge already present on the core loader means the engine survived an
            // earlier create. In that case static canvas state is reset and the existing canvas is
            // reused instead of being rebuilt.
            boolean reinit = PrivabexEngineCoreLoader.getInstance().getPlatformBridge() != null;
            if (reinit) {
                GdxCanvas.resetStatic();
            }

            if (!reinit) {

                String appName = config.userAgent;
                if (appName == null) {
                    throw new IllegalArgumentException("Please set a user agent in the platform specific launcher parameters");
                }
                if (appName.toLowerCase().contains("desktop")){
                    desktop = true;
                }
                // Marks a production server only when the base URL contains the production host
                // and does not contain "test".
                config.productionServer = (((HttpRequestClient)engine.getNetworkManager()).getBaseUrl().contains(GameConstants.PRODUCTION_HOST) && !((HttpRequestClient)engine.getNetworkManager()).getBaseUrl().contains("test"));
                PrivabexEngineCoreLoader.getInstance().setPlatform(engine);
                config.launched = true;
                config.overrideSetting = false;
                // defaultMode is always the opposite of alternateMode.
                config.defaultMode = !config.alternateMode;
                PrivabexEngineCoreLoader.getInstance().setConfig(config);
            }
            engine.clientApp = this;
            engine.setRenderThreadName(Thread.currentThread().getName());
            Log.info("GDX render thread name = " + engine.getRenderThreadName());

            Log.debug("Reported client width/height = " + Gdx.graphics.getWidth() + "/" + Gdx.graphics.getHeight() + ", viewport max = " + "800" + "/" + "560" + "");

            // The render size is capped at 800x560 and is at least 400 high
            int renderWidth = PrivabexEngineCoreLoader.isScaledViewport() ? 800
                    : Gdx.graphics.getWidth() > 800 ? 800 : Gdx.graphics.getWidth();
            // This proportional height matters only for a scaled viewport. For example, on a
            // 1920x1080 scaled screen it gives 800*1080/1920 = 450, and max(400, 450) keeps 450.
            int renderHeight = (int)((float)Gdx.graphics.getHeight()/(float)Gdx.graphics.getWidth() * renderWidth);
            // Without scaling, the screen height is used, capped at 560 and raised to at least
            // 400. For example, 1920x1080 gives 800x560, and 640x360 gives 640x400.
            renderHeight = Math.max(400, PrivabexEngineCoreLoader.isScaledViewport() ? renderHeight
                    : Gdx.graphics.getHeight() > 560 ? 560 : Gdx.graphics.getHeight());

            Log.debug("Viewport width=" + renderWidth + ", height=" + renderHeight);
            width = renderWidth;
            height = renderHeight;


            // headless is set to false at the start of create, so the batch and its render-size
            // camera are built here.
            if (!headless) {
                batch = new SpriteBatch();
                OrthographicCamera camera = new OrthographicCamera();
                camera.setToOrtho(false, width, height);
                batch.setProjectionMatrix(camera.combined);
                // Blending is off, so the frame buffer texture is copied opaquely, alpha channel
                // included.
                batch.disableBlending();
            }


            if (reinit) {
                // Reuse the canvas of the already running engine
                canvas = (GdxCanvas) PrivabexEngineCoreLoader.getInstance().getCanvas();
            } else {
                canvas = new GdxCanvas(width, height, headless);
                canvas.obtainFrameBuffer();
                // In worker mode the engine draws to a ProxyCanvas, and the worker proxy is bound
                // to the real canvas under the proxy's id. The timer loop is started first so that
                // queued messages get processed.
                if (engine.isWorkerMode()) {
                    startUpdateLoop();
                    WorkerManager.getInstance().resolveHost();

                    ProxyCanvas pc = new ProxyCanvas(width, height);
                    WorkerManager.getInstance().getProxy().init(canvas, pc.getCanvasId());
                    PrivabexEngineCoreLoader.getInstance().setCanvas(pc);
                } else {
                    WorkerManager.getInstance().init();
                    PrivabexEngineCoreLoader.getInstance().setCanvas(canvas);
                }
                PrivabexEngineCoreLoader.getInstance().setupViewport(width, height);
                // The splash and asset loading run only on the first create; a re-created app
                // skips straight to rendering.
                showSplash();
            }
        } catch (Throwable t) {
            // Startup failures go to the input device's error reporter instead of propagating out
            // of create.
            engine.getInputDevice().reportError(t);
        }
    }

    @Override
    public void dispose () {
        Log.debug("Application disposing");
        WorkerImageManager m = engine.imageManager;
        if (m != null) {
            m.disposeAllImages();
        }
        // Images, engine resources and static canvas state are all released before the batch.
        engine.disposeResources();
        GdxCanvas.disposeStatic();

        if (batch != null) {
            batch.dispose();
        }

        EventSource.fire(new CrowdEvent());
        if (timer != null) {
            timer.cancel();
            // stopped is set after cancel, so a tick that is already running can still finish its
            // current pass.
            stopped = true;
        }
        Gdx.app.exit();
        // System.exit ends the whole process, including the splash, loader and timer threads.
        java.lang.System.exit(0);
    }

    /**
     * An overload taking floats, not the ApplicationAdapter resize(int, int) callback. Safe-area
     * insets are turned on when the real backbuffer is taller than h, turned off when it is equal,
     * and left unchanged when it is shorter.
     */
    public void resize(float w, float h) {
        boolean setPresent = (Gdx.graphics.getHeight() > h);
        if (setPresent){
            engine.setSafeAreaInsetEnabled(true);
        }else if(Gdx.graphics.getHeight()==h) {
            engine.setSafeAreaInsetEnabled(false);
        }
    }


    public GdxCanvas getCanvas() {
        return canvas;
    }

    public boolean isHeadless() {
        return headless;
    }

    private boolean headless;

    protected void showSplash(){
        // The splash camera uses real screen pixels rather than the render size; render restores
        // the render-size camera once the splash is removed.
        final OrthographicCamera camera = new OrthographicCamera();
        final float vw = Gdx.graphics.getWidth();
        final float vh = Gdx.graphics.getHeight();
        camera.setToOrtho(false, vw, vh);
        batch.setProjectionMatrix(camera.combined);
        splash = new Texture(Gdx.files.internal("gdx_assets/splashimage.png"));
        // Written by the worker-stop listener and read by the polling thread.
        final ValueHolder<Boolean > workerReady = new ValueHolder<>(false);

        WorkerStopEvent.subscribe(new WorkerStopEvent.WorkerStopListener() {
            @Override
            public void onWorkerStop(WorkerStopEvent stopEvent) {
                workerReady.value = true;
            }
        }, false);

        final long startTime = System.currentTimeMillis();

        new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    // The splash ends once the worker has stopped and more than 2.5 s have passed,
                    // or after 8 s in any case. For example, if the worker stops at 1 s, the
                    // splash ends at the first 200 ms poll after 2.5 s.
                    splashFinished = workerReady.value && System.currentTimeMillis() - startTime > 2500 || System.currentTimeMillis() - startTime > 8000;
                } while (!splashFinished);
            }
        }).start();

        // In worker mode the timer thread loads the assets on its next tick; otherwise a new
        // thread waits 200 ms so the splash can appear, then loads them.
        if (engine.isWorkerMode()) {
            needsReload = true;
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.debug("Sleeping to give time for splash screen to display");
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    Log.debug("Proceeding with engine initialization");
                    loadAssets();
                }
            }).start();

        }
    }

    @Override
    public void render () {
        try {
            // Pending worker messages are flushed every frame; in worker mode the swapped log
            // buffer too, and loading work then runs on the timer thread instead of here.
            if (engine.isWorkerMode()) {
                // In worker mode, the swapped log buffer is fed to the worker proxy each frame.
                StringBuilder logBuffer = engine.swapLogBuffer();
                WorkerManager.getInstance().getProxy().feed(logBuffer);
                WorkerManager.getInstance().flush();
            } else {
                updateLoading();
                WorkerManager.getInstance().flush();
            }
            engine.unbindAllRenderTargets();

            if (splash != null) {
                Gdx.gl.glClearColor(0, 0, 0, 0);
                Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
                if (!splashFinished) {
                    // The splash fills 90% of the screen width and is centred vertically; if that
                    // makes it too tall, it is refitted to 90% of the height instead. For example,
                    // a 1000x500 screen with an 800x600 image first gives 900x675, then 600x450 at
                    // x = 200, y = 25.
                    int splashLength = (int) (Gdx.graphics.getWidth() * 0.9f);
                    int splashHeight = (int) (splash.getHeight() * ((float) splashLength / splash.getWidth()));
                    int x = (int) ( Gdx.graphics.getWidth() * 0.1f/2);
                    int y = (Gdx.graphics.getHeight() - splashHeight) / 2;
                    if (splashHeight > Gdx.graphics.getHeight()) {
                        splashHeight = (int) (Gdx.graphics.getHeight() * 0.9f);
                        splashLength = (int) (splash.getWidth() * ((float) splashHeight / splash.getHeight()));
                        y = (int) (Gdx.graphics.getHeight() * 0.1f/2);
                        x = (Gdx.graphics.getWidth() - splashLength) / 2;
                    }
                    if (config.recording){
                        // While recording, the screen is only cleared during the splash, and the
                        // UI stage is skipped too.
                        return;
                    }
                    batch.begin();
                    try {
                        batch.draw(
                            splash,
                            x, y, splashLength, splashHeight,
                            0, 0, splash.getWidth(), splash.getHeight(),
                            false, false
                        );
                    } finally {
                        batch.end();
                    }
                    // The early return keeps the UI stage from drawing over the splash.
                    return;
                } else {
                    Log.debug("Removing splash screen");
                    // On the frame the splash is removed, the batch camera goes back to the render
                    // size; the canvas is drawn starting from the next frame.
                    splash.dispose();
                    splash = null;

                    final OrthographicCamera camera = new OrthographicCamera();
                    camera.setToOrtho(false, width, height);
                    batch.setProjectionMatrix(camera.combined);
                }
            } else if (!headless && batch != null) {
                batch.begin();
                try {
                    // The canvas frame buffer texture is drawn at its own size from the origin,
                    // inside the render-size camera set up in create.
                    Texture colorBufferTexture = canvas.obtainFrameBuffer().getColorBufferTexture();
                    batch.draw(colorBufferTexture, 0, 0);
                } finally {
                    batch.end();
                }
            }

            engine.renderUiStage();


        } catch (Throwable t) {
            try {
                engine.getInputDevice().reportError(t);
            } catch (Throwable t2) {
                Log.error("Could not even handle exception: " + t2);
            }
        }
    }
}
