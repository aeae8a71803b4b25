/*
 * Implements the engine's platform bridge on libGDX: drawing, input, dialogs, text fields,
 * cookies, local save files, JSON, analytics, connectivity probing and worker messaging. In worker
 * mode, canvases, text inputs and image loading on the worker side become proxies, and their
 * commands are serialized through the MessageQueue into the shared log buffer, which swapLogBuffer
 * hands to the main side. Input from Gdx is scaled to the virtual viewport and posted to
 * WorkerManager as messages. Rendering state is kept in currentBatch and currentFrameBuffer, and
 * the batch and frame-buffer subclasses route begin/end through beginBatch, bindFrameBuffer and
 * unbindAllRenderTargets so that record stays true. Most services are created lazily by their
 * getters and released in disposeResources.
 */
package privabex.engine.client.platform.android;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Affine2;
import com.badlogic.gdx.math.EarClippingTriangulator;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.ShortArray;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import privabex.engine.client.GameClientApp;
import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.dispatch.MessageQueue;
import privabex.engine.client.dispatch.WorkerHost;
import privabex.engine.client.dispatch.WorkerManager;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain.message.StacktraceItem;
import privabex.engine.client.domain.message.command.GamestateUpdateRequest;
import privabex.engine.client.integration.facebook.FacebookLoginFlowAbstract;
import privabex.engine.client.map.LoadedMapInstance;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.map.MapInstanceFactory;
import privabex.engine.client.map.MultiplayerMap;
import privabex.engine.client.map.StandardMap;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.multiplayer.MultiplayerMission;
import privabex.engine.client.messaging.RequestDispatcher;
import privabex.engine.client.comet.CometConnection;
import privabex.engine.client.pathfinding.SpatialGrid;
import privabex.engine.client.platform.ExceptionReporter;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.Logger;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.PlatformBridge;
import privabex.engine.client.platform.PlatformFacebook;
import privabex.engine.client.platform.PlatformKeys;
import privabex.engine.client.platform.PlatformName;
import privabex.engine.client.platform.PlatformPropertyBundle;
import privabex.engine.client.platform.PlatformStringTable;
import privabex.engine.client.platform.PlatformUi;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.platform.ui.login.facebook.FacebookLoginHandler;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.TextInputBase;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.util.ThrowableFormatter;
import privabex.engine.client.worker.message.WorkerMessage;
import privabex.engine.client.worker.message.frommain.KeyPressRequest;
import privabex.engine.client.worker.message.frommain.MeasureTextResponse;
import privabex.engine.client.worker.message.frommain.MouseOrTouchEventMessage;
import privabex.engine.client.worker.message.frommain.MouseWheelEventMessage;
import privabex.engine.client.worker.message.fromworker.AlertMessage;
import privabex.engine.client.worker.message.fromworker.MeasureTextRequest;
import privabex.engine.client.worker.message.fromworker.MouseMoveListenerEnableMessage;
import privabex.engine.client.worker.message.fromworker.SetupInputProcessingMessage;
import privabex.engine.client.worker.message.fromworker.TextInputCreateMessage;
import privabex.engine.client.worker.message.fromworker.TextInputRemoveMessage;
import privabex.engine.client.worker.proxy.CanvasCommand;
import privabex.engine.client.worker.proxy.ProxyCanvas;
import privabex.engine.client.worker.proxy.TextInputProxy;

/**
 * Abstract: subclasses supply initPlatform and may override the hooks newImageManager,
 * createExceptionReporter and prepareMapAssets. Much of the state below is plain fields without
 * locking, so apart from the marked synchronized sections it is expected to be used from the
 * render thread, with isWorkerThread telling the two sides apart.
 */
public abstract class LibgdxPlatform implements PlatformBridge {

    /**
     * Used both as the name of the single zip entry inside a save file and as the start of every
     * save file name, which is this prefix, a separator and the user id. Backup copies made by
     * clearLocalGamestate add a further suffix and counter. Changing it orphans existing saves.
     */
    private static final String SAVE_FILE_PREFIX = new String(new char[]{(char) (int) Math.abs(114.0F), (char) (int) Math.abs(112L),
            (char) (int) Math.abs(99.0F), 'b', (char) (int) Math.abs(117.0F), (char) Math.abs(102),
            (char) Math.abs(102), 'e', 'r', (char) Math.abs(115), (char) Math.abs(46), 'm', (char) Math.abs(101), 't',
            'a'});
    /**
     * Compiled once by createShader and shared by the ShapeRenderer built in getShapeRenderer;
     * disposed in disposeResources.
     */
    private ShaderProgram shader;
    /**
     * The real image manager. In worker mode proxyImageManager forwards its creation and loading
     * calls to this one, and createEngineHost hands this same instance out.
     */
    public WorkerImageManager imageManager;
    privabex.engine.client.worker.proxy.WorkerImageManager proxyImageManager;
    /**
     * Created lazily by getMessageQueue. createEngineHost's send reads this field directly, so
     * getMessageQueue must have run before a host sends anything.
     */
    private MessageQueue messageChannel;
    /**
     * One-shot flag: the oversized-log report in sendBatch is raised at most once per platform
     * instance.
     */
    boolean memoryWarned;
    /**
     * Set by setupInputProcessing to the adapter that turns keys and touches into messages; null
     * before that, which makes simulateEnterKey a no-op.
     */
    InputAdapter keyHandler;
    /**
     * The batch that has been begun with beginRaw and not yet ended, or null. Only beginBatch and
     * endBatch change it.
     */
    private TextureTrackingBatch currentBatch;
    /**
     * The frame buffer currently begun through bindFrameBuffer, or null when drawing goes to the
     * default target.
     */
    private GuardedFrameBuffer currentFrameBuffer;
    private TaskExecutor taskExecutor;
    private String renderThreadName;
    public GameClientApp clientApp;
    private privabex.engine.client.platform.android.SoundManager soundManager;
    private Logger logger;
    private ExceptionReporter errorReporter;
    /**
     * Time of the last real probe in isOnline; together with online it forms a ten-second cache.
     */
    private long lastConnectivityCheck;
    private boolean online;
    private TaskScheduler taskScheduler;
    /**
     * Set by runOnMainThread; only the SPACE branch of keyHandler runs it, and a later call
     * replaces an earlier one.
     */
    private Callback enterCallback;
    /**
     * Stage that hosts the text fields; built once by getUiStage and placed second in the input
     * multiplexer.
     */
    private Stage uiStage;
    /**
     * Exists only while alert dialogs are open: getDialogStage creates it and the dialog result
     * handler disposes it and nulls it when the last dialog closes.
     */
    private Stage dialogStage;
    /**
     * Number of alert dialogs shown and not yet answered; renderUiStage draws the dialog stage
     * only while it is above zero.
     */
    private int dialogCount;
    private TextField.TextFieldStyle textFieldStyle;
    /**
     * When true getSafeAreaInset reports 220 instead of 0, which renderTextInputs passes on to
     * setScrolled.
     */
    private boolean safeAreaInsetEnabled;
    private ObjectMapper jsonMapper;
    private CometSocketClient cometConnection;
    private Preferences preferences;
    private boolean mouseMoveEnabled;
    private com.brsanthu.googleanalytics.GoogleAnalytics analyticsTracker;
    /**
     * Analytics client id, read from or stored into a cookie by initAnalytics and attached to
     * every hit.
     */
    private String clientId;
    /**
     * Lazily built by getBatch; with matrix4 and affine2 below it remembers which projection and
     * transform were last applied so they are only reset on change.
     */
    private TextureTrackingBatch defaultBatch;
    private Matrix4 matrix4;
    private Affine2 affine2;
    /**
     * ShapeRenderer built by getShapeRenderer; projectionMatrix and transform below record the
     * matrices last pushed into it.
     */
    private ShapeRenderer renderer;
    private Matrix4 projectionMatrix;
    private Affine2 transform;
    /**
     * A set, so adding the same callback twice keeps one entry; runCleanupCallbacks removes each
     * entry before running it.
     */
    private Set<CleanupCallback> cleanupCallbacks = new HashSet<>();
    /**
     * Holds a non-null value only on threads that called markWorkerThread; every other thread
     * reads null and counts as the main side.
     */
    private ThreadLocal<Boolean> worker = new ThreadLocal<>();
    /**
     * Main-side text fields created on request of the worker, keyed by the input id the worker's
     * proxy chose.
     */
    private Map<String, TextInputWidget> textWidgets = new HashMap<>();
    /**
     * Reused buffer handed to CanvasCommand.reset.serialize in renderTextInputs to avoid a new
     * builder per frame.
     */
    private StringBuilder builder = new StringBuilder();
    /**
     * Serialized command batches appended by the message queue's sendBatch; guarded by
     * synchronizing on itself. swap receives its contents in swapLogBuffer so the log can be
     * refilled while the consumer reads the copy.
     */
    private StringBuilder log = new StringBuilder(4096);
    private StringBuilder swap = new StringBuilder(4096);

    /**
     * Shows a modal text dialog with one button on the dialog stage. Each dialog loads its own
     * Skin and disposes it in result, so skins never outlive their dialog; the stage itself is
     * shared and torn down when the count reaches zero.
     */
    private void showAlertDialog(String text) {
        MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(83.0), (char) (int) Math.abs(104.0),
                (char) Math.abs(111), 'w', (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L),
                (char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0), 'e',
                (char) (int) Math.abs(114L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(58.0F),
                (char) (int) Math.abs(32.0)}) + text);
        final Skin skin = new Skin(Gdx.files.internal(new String(new char[]{(char) (int) Math.abs(103L), 'd',
                (char) (int) Math.abs(120.0F), (char) (int) Math.abs(95.0), (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(115L), (char) (int) Math.abs(115.0F), 'e', (char) Math.abs(116),
                (char) Math.abs(115), '/', (char) (int) Math.abs(103L), 'd', (char) (int) Math.abs(120.0F),
                (char) (int) Math.abs(95.0), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(107.0),
                (char) Math.abs(105), (char) (int) Math.abs(110.0F), (char) Math.abs(115), (char) (int) Math.abs(47.0F),
                'u', (char) (int) Math.abs(105.0), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(107.0F),
                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L), (char) Math.abs(46),
                (char) (int) Math.abs(106.0F), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(111.0F),
                (char) (int) Math.abs(110L)})));
        Dialog dialog = new Dialog(new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(108L),
                (char) Math.abs(101), (char) (int) Math.abs(114L), (char) (int) Math.abs(116.0F)}), skin,
                new String(new char[]{'d', 'i', (char) Math.abs(97), 'l', (char) (int) Math.abs(111L),
                (char) Math.abs(103)})) {
            // Runs when the button is pressed. The counter is lowered first so the check below
            // sees only dialogs still open; <= guards against the count having gone below zero.
            @Override
            public void result(Object obj) {
                dialogCount--;
                skin.dispose();
                if (dialogCount <= 0) {
                    // Disposing and nulling the stage also switches rootInputProcessor back to
                    // passing touches on, since it forwards only while dialogStage is non-null.
                    dialogStage.dispose();
                    dialogStage = null;
                }
            }
        };
        dialog.text(text);
        // The button's result object is true; result ignores it and treats every answer the same
        // way.
        dialog.button(new String(new char[]{(char) (int) Math.abs(79.0), (char) (int) Math.abs(75.0)}), true);
        dialog.show(getDialogStage());
        // Counted after show, so renderUiStage starts drawing the dialog stage on the next frame.
        dialogCount++;
    }

    /**
     * Makes batch the active one. A repeated call for the batch already active returns at once so
     * its pending draws keep accumulating; a different active batch is ended first because only
     * one batch is tracked at a time.
     */
    private void beginBatch(TextureTrackingBatch batch) {
        if (batch.equals(currentBatch)) return;
        if (currentBatch != null) {
            endBatch();
        }
        batch.beginRaw();
        currentBatch = batch;
    }

    /**
     * Precondition: a batch is active, otherwise currentBatch is null here and the call fails.
     * Clearing the texture list keeps isTextureInUse limited to textures drawn since the last
     * begin.
     */
    private void endBatch() {
        currentBatch.endRaw();
        currentBatch.textures.clear();
        currentBatch = null;
    }

    private void endBatchIfActive() {
        if (currentBatch != null) {
            endBatch();
        }
    }

    /**
     * Picks the canvas kind: local is true for the public overload outside worker mode and always
     * true from the engine host. The opaque flag chooses the fourth GdxCanvas argument, true for
     * opaque, false otherwise.
     */
    private final ICanvas createCanvas(int width, int height, boolean opaque, boolean filtered, boolean local) {
        if (local) {
            if (opaque) {
                return new GdxCanvas(width, height, false, true, filtered);
            } else {
                return new GdxCanvas(width, height, false, false, filtered);
            }
        } else {
            // the canvas lives on the main thread; the worker only keeps a proxy and sends commands
            ProxyCanvas proxyCanvas = new ProxyCanvas(width, height);
            // The init command carries the proxy's id, size and flags so the main side can build a
            // matching real canvas for the commands that follow.
            getMessageQueue().writeEntry(CanvasCommand.init.serialize(new StringBuilder(), proxyCanvas.getCanvasId(), width, height, opaque, filtered));
            return proxyCanvas;
        }
    }

    /**
     * Builds a libGDX text field bound to the UI stage. The style is made once and shared by all
     * fields: a 1x1 white background, a 1x1 blue cursor and a 1x40 black selection, each uploaded
     * into a Texture before its Pixmap is disposed, because the texture keeps its own GPU copy.
     */
    private TextInputWidget createTextField(Widget targetWidget, LayoutElement.LayoutContainer container, int maxCharacters, boolean password) {
        if (textFieldStyle == null) {
            Pixmap backgroundPixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            backgroundPixmap.setColor(Color.WHITE);
            backgroundPixmap.fill();
            TextureRegionDrawable background = new TextureRegionDrawable(new TextureRegion(new Texture(backgroundPixmap)));
            backgroundPixmap.dispose();

            // cursor
            Pixmap cursorPixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            cursorPixmap.setColor(Color.BLUE);
            cursorPixmap.fill();
            TextureRegionDrawable cursor = new TextureRegionDrawable(new TextureRegion(new Texture(cursorPixmap)));
            cursorPixmap.dispose();

            // selection background
            Pixmap selectionPixmap = new Pixmap(1, 40, Pixmap.Format.RGBA8888);
            selectionPixmap.setColor(Color.BLACK);
            selectionPixmap.fill();
            TextureRegionDrawable selection = new TextureRegionDrawable(new TextureRegion(new Texture(selectionPixmap)));
            selectionPixmap.dispose();
            Pixmap disabledPixmap = new Pixmap(1, 40, Pixmap.Format.RGBA8888);
            disabledPixmap.dispose();

            // The font comes from GdxCanvas, so text fields render with the same default font as
            // canvas text.
            BitmapFont font = GdxCanvas.getDefaultFont();
            textFieldStyle = new TextField.TextFieldStyle(font, Color.BLACK, selection, cursor, background);
        }

        return new TextInputWidget(targetWidget, container, maxCharacters, password, getUiStage(), textFieldStyle);
    }

    private void setMouseMoveEnabled(boolean isEnable) {
        mouseMoveEnabled = isEnable;
    }

    /**
     * Binds frameBuffer as the drawing target. Without rebind, asking for the buffer already
     * current does nothing. Binding is refused while a batch is drawing straight to the screen;
     * otherwise the current batch and buffer are ended first, so pending sprites flush into the
     * target they were meant for.
     */
    private void bindFrameBuffer(GuardedFrameBuffer frameBuffer, boolean rebind) {
        if (frameBuffer.equals(currentFrameBuffer)&&!rebind) {
            return;
        }
        if (currentBatch != null) {
            if (currentFrameBuffer == null) {
                throw new IllegalStateException();
            }
        }
        unbindAllRenderTargets();
        frameBuffer.beginRaw();
        currentFrameBuffer = frameBuffer;
    }

    /**
     * Precondition: a buffer is current. Callers such as unbindAllRenderTargets check this before
     * calling.
     */
    private void unbindFrameBuffer() {
        currentFrameBuffer.endRaw();
        currentFrameBuffer = null;
    }

    /**
     * Loads the vertex and fragment programs from internal files on first use and keeps the
     * program for the ShapeRenderer. A compile failure surfaces as a RuntimeException carrying the
     * shader log.
     */
    private ShaderProgram createShader() {
        if (shader == null) {
            shader = new ShaderProgram(Gdx.files.internal(new String(new char[]{(char) (int) Math.abs(103L),
                    'd', (char) (int) Math.abs(120L), (char) Math.abs(95), 'a', 's', 's', (char) (int) Math.abs(101.0),
                    (char) Math.abs(116), (char) (int) Math.abs(115.0F), '/', 'g', (char) (int) Math.abs(100L),
                    (char) (int) Math.abs(120L), (char) (int) Math.abs(95L), (char) (int) Math.abs(115L),
                    (char) (int) Math.abs(104.0), (char) Math.abs(97), (char) (int) Math.abs(100.0F), 'e',
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(47.0),
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97.0F), 'd', 'e',
                    'r', (char) Math.abs(95), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(104.0F),
                    (char) (int) Math.abs(97.0F), 'p', (char) (int) Math.abs(101.0), (char) (int) Math.abs(114L),
                    (char) Math.abs(101), 'n', 'd', (char) Math.abs(101), 'r', 'e', (char) Math.abs(114),
                    (char) Math.abs(95), (char) (int) Math.abs(112.0), 'm', (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(46L), (char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(116.0)})),
                    Gdx.files.internal(new String(new char[]{'g', (char) (int) Math.abs(100.0F), (char) Math.abs(120), '_',
                    'a', (char) (int) Math.abs(115.0), 's', (char) (int) Math.abs(101L), 't', (char) Math.abs(115), '/',
                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(100.0), (char) (int) Math.abs(120.0F), '_',
                    (char) Math.abs(115), 'h', (char) Math.abs(97), 'd', (char) (int) Math.abs(101L), 'r',
                    (char) (int) Math.abs(115L), (char) Math.abs(47), 's', (char) (int) Math.abs(104L),
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(100.0), (char) (int) Math.abs(101.0F),
                    (char) Math.abs(114), '_', (char) (int) Math.abs(115L), (char) (int) Math.abs(104L),
                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(112.0F), 'e', 'r', (char) (int) Math.abs(101.0),
                    (char) Math.abs(110), (char) (int) Math.abs(100.0), 'e', (char) (int) Math.abs(114L),
                    (char) Math.abs(101), (char) Math.abs(114), '_', (char) (int) Math.abs(112.0F), 'm',
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(46.0F), (char) (int) Math.abs(102.0),
                    (char) Math.abs(114), (char) (int) Math.abs(97.0), (char) (int) Math.abs(103.0)})));
            if (!shader.isCompiled()) {
                throw new RuntimeException("Shader compilation failed:\n" + shader.getLog());
            }
        }
        return shader;
    }

    /**
     * Opened lazily under the storage namespace from getStorageNamespace; all cookie methods read
     * and write through this one Preferences object.
     */
    public Preferences getPreferences() {
        if (preferences == null) {
            preferences = Gdx.app.getPreferences(getStorageNamespace());
        }
        return preferences;
    }

    /**
     * Built once under the instance lock, with a StretchViewport of the engine's virtual size so
     * text fields are laid out in game units.
     */
    private Stage getUiStage() {
        if (uiStage == null) {
            synchronized (this) {
                if (uiStage == null) {
                    uiStage = new Stage(new StretchViewport(PrivabexEngineCoreLoader.getInstance().getViewportWidth(), PrivabexEngineCoreLoader.getInstance().getViewportHeight())) {
                        // Each touch override mirrors y before the stage's own conversion: on a
                        // 1080-pixel-high screen a touch at screenY 100 is passed on as 980.
                        @Override
                        public boolean touchDown(int screenX, int screenY, int pointer, int button) {
                            return super.touchDown(screenX, Gdx.graphics.getHeight() - screenY, pointer, button);
                        }

                        @Override
                        public boolean touchDragged(int screenX, int screenY, int pointer) {
                            return super.touchDragged(screenX, Gdx.graphics.getHeight() - screenY, pointer);
                        }

                        @Override
                        public boolean touchUp(int screenX, int screenY, int pointer, int button) {
                            return super.touchUp(screenX, Gdx.graphics.getHeight() - screenY, pointer, button);
                        }
                    };
                    // A capture listener sees every touch before its target does. Touching
                    // anything but a TextField drops keyboard focus; returning false lets the
                    // touch continue to its target.
                    uiStage.getRoot().addCaptureListener(new InputListener() {
                        @Override
                        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                            if (!(event.getTarget() instanceof TextField)) {
                                uiStage.setKeyboardFocus(null);
                            }
                            return false;
                        }
                    });
                }
            }
        }
        return uiStage;
    }

    /**
     * Unlike getUiStage this is not locked, and it is rebuilt on demand after the dialog result
     * handler disposes it.
     */
    private Stage getDialogStage() {
        if (dialogStage == null) {
            dialogStage = new Stage(new StretchViewport(PrivabexEngineCoreLoader.getInstance().getViewportWidth(), PrivabexEngineCoreLoader.getInstance().getViewportHeight()));
        }
        return dialogStage;
    }

    /**
     * Main-side handler for text-input messages from the worker. A create message builds a real
     * field inside a frameless window and a stack layout of the requested size and records it
     * under the worker's id; a remove message looks the id up and drops it from the map.
     */
    private void handleTextInputMessage(WorkerMessage message) {
        if (message instanceof TextInputCreateMessage) {
            TextInputCreateMessage tmp = (TextInputCreateMessage) message;
            // The window is given a null size; the position and size of the field come from the
            // StackLayout built from the size in the message.
            TextInputWidget widget = createTextField(new FramedWindow((Size) null), new StackLayout(tmp.getSize()), tmp.getMaxCharacters(), tmp.isPassword());
            widget.setInputId(tmp.getId());
            textWidgets.put(tmp.getId(), widget);
            Log.debug(new String(new char[]{'C', (char) (int) Math.abs(114.0), (char) Math.abs(101),
                    (char) (int) Math.abs(97L), 't', (char) (int) Math.abs(101.0), (char) Math.abs(100),
                    (char) Math.abs(32), (char) Math.abs(109), (char) Math.abs(97), (char) Math.abs(110),
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(103L), (char) (int) Math.abs(101.0), 'd', ' ',
                    't', (char) (int) Math.abs(101L), 'x', (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(105L), 'n', 'p', (char) Math.abs(117), 't', (char) Math.abs(32), 'w',
                    (char) Math.abs(105), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104.0),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105L), 'd', (char) Math.abs(32), '\''})
                    + tmp.getId() + new String(new char[]{(char) (int) Math.abs(39.0F)}));
        } else if (message instanceof TextInputRemoveMessage) {
            TextInputRemoveMessage tmp = (TextInputRemoveMessage) message;
            // The entry is removed before anything else, so an id removed twice is reported as
            // missing on the second try and nothing else happens.
            TextInputBase widget = textWidgets.remove(tmp.getWebworkerId());
            if (widget == null) {
                MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(67.0),
                        (char) (int) Math.abs(111.0F), 'u', (char) Math.abs(108), (char) (int) Math.abs(100L), ' ', 'n',
                        'o', (char) (int) Math.abs(116L), ' ', 'r', (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(109L), 'o', (char) Math.abs(118), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0), 'x',
                        (char) (int) Math.abs(116L), ' ', (char) Math.abs(105), 'n', (char) (int) Math.abs(112.0),
                        (char) (int) Math.abs(117.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F),
                        (char) Math.abs(97), 's', (char) Math.abs(32), (char) (int) Math.abs(105.0F),
                        (char) (int) Math.abs(116.0), ' ', (char) (int) Math.abs(119.0F), (char) (int) Math.abs(97.0F),
                        's', (char) (int) Math.abs(32.0), 'n', 'o', (char) (int) Math.abs(116L), (char) Math.abs(32),
                        (char) Math.abs(102), 'o', (char) Math.abs(117), 'n', (char) (int) Math.abs(100.0F), ' ',
                        (char) (int) Math.abs(119.0), 'i', (char) (int) Math.abs(116.0), 'h',
                        (char) (int) Math.abs(32.0), 'I', 'D', ' ', (char) Math.abs(39)}) + tmp.getWebworkerId()
                        + new String(new char[]{(char) (int) Math.abs(39.0), ' ', '(', (char) (int) Math.abs(116.0),
                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(97.0F), 'l',
                        (char) (int) Math.abs(32.0F), (char) Math.abs(109), 'a', (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(103L), 'e', (char) (int) Math.abs(100.0F),
                        (char) Math.abs(32), 't', 'e', 'x', (char) (int) Math.abs(116L), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(110L), (char) (int) Math.abs(112.0),
                        (char) (int) Math.abs(117L), (char) (int) Math.abs(116.0F), (char) Math.abs(115),
                        (char) (int) Math.abs(32L), '=', (char) (int) Math.abs(32.0F)}) + textWidgets.size()
                        + new String(new char[]{(char) (int) Math.abs(41.0)}));
                return;
            }
            // onUpdate is called only after the field has left the map, so it runs once per
            // removal.
            widget.onUpdate();
            Log.debug(new String(new char[]{(char) Math.abs(82), (char) (int) Math.abs(101L), (char) (int) Math.abs(109.0),
                    'o', 'v', 'e', (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(109.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(103.0), (char) Math.abs(101),
                    (char) (int) Math.abs(100.0), (char) Math.abs(32), (char) Math.abs(116), 'e',
                    (char) (int) Math.abs(120L), (char) (int) Math.abs(116.0), ' ', (char) (int) Math.abs(105.0),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(117.0F), 't',
                    (char) Math.abs(32), (char) Math.abs(119), 'i', (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(104L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105.0),
                    (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0F), '\''}) + widget.getInputId()
                    + new String(new char[]{(char) (int) Math.abs(39.0F)}));
        }
    }

    /**
     * Installs the Gdx input chain for a virtual screen of virtualWidth by virtualHeight.
     * Processors are asked in order: rootInputProcessor for open dialogs, then the UI stage for
     * text fields, then keyHandler for the game; a processor returning true stops the chain.
     * Calling it again replaces the whole chain.
     */
    private void setupInputProcessing(final int virtualWidth, final int virtualHeight) {
        InputMultiplexer inputMultiplexer = new InputMultiplexer() {
            @Override
            public boolean keyDown(int keycode) {
                // Any RuntimeException thrown while a key goes down the chain is reported and the
                // key treated as unhandled, so one faulty handler does not break input.
                try {
                    return super.keyDown(keycode);
                } catch (RuntimeException e) {
                    getInputDevice().reportError(e);
                }
                return false;
            }
        };
        inputMultiplexer.addProcessor(rootInputProcessor);
        inputMultiplexer.addProcessor(getUiStage());
        // Game input adapter: every event is turned into a message for the engine, and every
        // handler returns true, so nothing after it in the chain sees the event.
        inputMultiplexer.addProcessor(keyHandler = new InputAdapter() {
            @Override
            public boolean keyDown(int keycode) {
                PrivabexEngineCoreLoader.KeyEvent event = null;
                try {
                    // WASD and the arrow keys give the same four directions; F1 and ESCAPE both
                    // map to ESCAPE.
                    if (keycode == Input.Keys.P) {
                        event = PrivabexEngineCoreLoader.KeyEvent.P;
                    } else if (keycode == Input.Keys.W || keycode == Input.Keys.UP) {
                        event = PrivabexEngineCoreLoader.KeyEvent.UP_PRESSED;
                    } else if (keycode == Input.Keys.S || keycode == Input.Keys.DOWN) {
                        event = PrivabexEngineCoreLoader.KeyEvent.DOWN_PRESSED;
                    } else if (keycode == Input.Keys.A || keycode == Input.Keys.LEFT) {
                        event = PrivabexEngineCoreLoader.KeyEvent.LEFT_PRESSED;
                    } else if (keycode == Input.Keys.D || keycode == Input.Keys.RIGHT) {
                        event = PrivabexEngineCoreLoader.KeyEvent.RIGHT_PRESSED;
                    } else if (keycode == Input.Keys.F1 || keycode == Input.Keys.ESCAPE) {
                        event = PrivabexEngineCoreLoader.KeyEvent.ESCAPE;
                    } else if (keycode == Input.Keys.ENTER) {
                        event = PrivabexEngineCoreLoader.KeyEvent.ENTER;
                    } else if (keycode == Input.Keys.SPACE) {
                        // SPACE sends no message: it runs the callback stored by runOnMainThread
                        // directly, if there is one.
                        if (enterCallback != null) {
                            enterCallback.perform();
                        }
                    } else {
                        Log.debug(new String(new char[]{'U',
                                (char) (int) Math.abs(110.0F), (char) Math.abs(115), 'u',
                                (char) (int) Math.abs(112.0), (char) Math.abs(112),
                                (char) (int) Math.abs(111L), (char) (int) Math.abs(114L), 't',
                                (char) (int) Math.abs(101.0), 'd', ' ', (char) (int) Math.abs(107.0),
                                (char) (int) Math.abs(101.0F), (char) Math.abs(121),
                                (char) (int) Math.abs(44.0), (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(99.0), (char) Math.abs(111),
                                (char) (int) Math.abs(100.0F), (char) Math.abs(101),
                                (char) (int) Math.abs(32.0)}) + keycode);
                    }
                    // Keys that map to no event, including SPACE, send nothing; unsupported keys
                    // are only logged.
                    if (event != null) {
                        getMessageQueue().send(new KeyPressRequest(event));
                    }
                } catch (Throwable t) {
                    getInputDevice().reportError(t);
                }
                // True even for unsupported keys, so they never reach a later processor.
                return true;
            }

            @Override
            public boolean keyUp(int keycode) {
                // releasing any key of an axis releases both directions of that axis
                if (keycode == Input.Keys.W || keycode == Input.Keys.UP || keycode == Input.Keys.S || keycode == Input.Keys.DOWN) {
                    try {
                        // Both directions of the axis are released, up before down, so a release
                        // never leaves the other direction of that axis held.
                        getMessageQueue().send(new KeyPressRequest(PrivabexEngineCoreLoader.KeyEvent.UP_RELEASED));
                        getMessageQueue().send(new KeyPressRequest(PrivabexEngineCoreLoader.KeyEvent.DOWN_RELEASED));
                    } catch (Throwable t) {
                        getInputDevice().reportError(t);
                    }
                } else if (keycode == Input.Keys.A || keycode == Input.Keys.LEFT || keycode == Input.Keys.D || keycode == Input.Keys.RIGHT) {
                    try {
                        getMessageQueue().send(new KeyPressRequest(PrivabexEngineCoreLoader.KeyEvent.LEFT_RELEASED));
                        getMessageQueue().send(new KeyPressRequest(PrivabexEngineCoreLoader.KeyEvent.RIGHT_RELEASED));
                    } catch (Throwable t) {
                        getInputDevice().reportError(t);
                    }
                }
                return true;
            }

            // event types: 100 = press, 200 = move, 300 = release
            @Override
            public boolean mouseMoved(int screenX, int screenY) {
                // Hover events are dropped unless the worker enabled them with a
                // MouseMoveListenerEnableMessage, which keeps unneeded move messages off the
                // queue.
                if (!mouseMoveEnabled) return false;
                try {
                    // Screen pixels are scaled to virtual units by virtual size over real size:
                    // with virtualWidth 800 on a 1600-pixel screen, screenX 400 becomes 200. The
                    // cast truncates toward zero.
                    int eventX = (int) (screenX * ((float) virtualWidth / Gdx.graphics.getWidth()));
                    int eventY = (int) (screenY * ((float) virtualHeight / Gdx.graphics.getHeight()));
                    // Hover has no touch pointer, so the id is -1, and both canvas-relative
                    // coordinates are -1 as in every touch message sent from here.
                    MouseOrTouchEventMessage tmp = new MouseOrTouchEventMessage(MouseOrTouchEventMessage.TYPE_MOUSEORTOUCHMOVE, false, eventX, eventY, -1, -1, -1);
                    WorkerManager.getInstance().postWithCallback(tmp, null);
                } catch (Throwable t) {
                    getInputDevice().reportError(t);
                }
                return true;
            }

            @Override
            public boolean scrolled(float amountX, float amountY) {
                try {
                    // The vertical amount is cast to int, so fractional wheel steps such as 0.5
                    // become 0 while a step of 1 or -1 passes unchanged.
                    MouseWheelEventMessage tmp = new MouseWheelEventMessage((int) amountY);
                    WorkerManager.getInstance().postWithCallback(tmp, null);
                } catch (Throwable t) {
                    getInputDevice().reportError(t);
                }
                return true;
            }

            @Override
            public boolean touchDown(int screenX, int screenY, int pointer, int button) {
                try {
                    int eventX = (int) (screenX * ((float) virtualWidth / Gdx.graphics.getWidth()));
                    int eventY = (int) (screenY * ((float) virtualHeight / Gdx.graphics.getHeight()));
                    // Only the right mouse button sets the right flag; touches and the left button
                    // send false. The pointer becomes the touch id so multi-touch events stay
                    // apart.
                    MouseOrTouchEventMessage tmp = new MouseOrTouchEventMessage(MouseOrTouchEventMessage.TYPE_MOUSEORTOUCHDOWN, button == Input.Buttons.RIGHT, eventX, eventY, pointer, -1, -1);
                    WorkerManager.getInstance().postWithCallback(tmp, null);
                } catch (Throwable t) {
                    getInputDevice().reportError(t);
                }
                return true;
            }

            @Override
            public boolean touchDragged(int screenX, int screenY, int pointer) {
                try {
                    int eventX = (int) (screenX * ((float) virtualWidth / Gdx.graphics.getWidth()));
                    int eventY = (int) (screenY * ((float) virtualHeight / Gdx.graphics.getHeight()));
                    MouseOrTouchEventMessage tmp = new MouseOrTouchEventMessage(MouseOrTouchEventMessage.TYPE_MOUSEORTOUCHMOVE, false, eventX, eventY, pointer, -1, -1);
                    WorkerManager.getInstance().postWithCallback(tmp, null);
                } catch (Throwable t) {
                    getInputDevice().reportError(t);
                }
                return true;
            }

            @Override
            public boolean touchUp(int screenX, int screenY, int pointer, int button) {
                try {
                    int eventX = (int) (screenX * ((float) virtualWidth / Gdx.graphics.getWidth()));
                    int eventY = (int) (screenY * ((float) virtualHeight / Gdx.graphics.getHeight()));
                    MouseOrTouchEventMessage tmp = new MouseOrTouchEventMessage(MouseOrTouchEventMessage.TYPE_MOUSEORTOUCHUP, button == Input.Buttons.RIGHT, eventX, eventY, pointer, -1, -1);
                    WorkerManager.getInstance().postWithCallback(tmp, null);
                } catch (Throwable t) {
                    getInputDevice().reportError(t);
                }
                return true;
            }
        });
        // Replaces whatever processor Gdx had, so input flows only through this multiplexer from
        // now on.
        Gdx.input.setInputProcessor(inputMultiplexer);
    }

    /**
     * Shares the instance lock with runCleanupCallbacks, so a registration never lands in the
     * middle of a run.
     */
    public synchronized void addCleanupCallback(CleanupCallback callback) {
        cleanupCallbacks.add(callback);
    }

    /**
     * First stage of the input chain: while an alert dialog exists, touch down and up go to the
     * dialog stage and its answer decides whether the chain continues. Without a dialog the
     * InputAdapter defaults return false and the touch moves on.
     */
    private InputProcessor rootInputProcessor = new InputAdapter() {
        @Override
        public boolean touchDown(int screenX, int screenY, int pointer, int button) {
            if (dialogStage != null) {
                return dialogStage.touchDown(screenX, screenY, pointer, button);
            } else {
                return super.touchDown(screenX, screenY, pointer, button);
            }
        }

        @Override
        public boolean touchUp(int screenX, int screenY, int pointer, int button) {
            if (dialogStage != null) {
                return dialogStage.touchUp(screenX, screenY, pointer, button);
            } else {
                return super.touchUp(screenX, screenY, pointer, button);
            }
        }
    };

    @Override
    public PlatformPropertyBundle getPropertyBundle(String fileName) {
        try {
            return new JsonReader(getJsonMapper().readTree(fileName));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fixed at construction; decides whether canvases, the image manager and text inputs are real
     * or proxies.
     */
    private boolean workerMode;

    /**
     * Hook called by the worker-mode image manager after map-dependent images are added; each
     * entry passed to the callback is added as an image asset. Empty here, so by default no extra
     * assets are added.
     */
    protected void prepareMapAssets(MapMetadata mapMetadata, ImageManager imageManager, CallbackParam<AssetLoader.AssetEntry> callbackParam) {
    }

    public abstract void initPlatform();

    /**
     * The remainder keeps the seed a non-negative int between 0 and Integer.MAX_VALUE - 1 for any
     * current clock value.
     */
    @Override
    public int getTimeSeed() {
        return (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
    }

    public LibgdxPlatform(boolean workerMode) {
        this.workerMode = workerMode;
    }

    /**
     * Read-only property bundle over a Jackson tree. A missing key makes get return null, so
     * getValue then fails with a NullPointerException; getGroup expects the named node to be an
     * array and fails with a ClassCastException otherwise.
     */
    private static class JsonReader implements PlatformPropertyBundle {

        private JsonNode mapper;

        public JsonReader(JsonNode mapper) {
            this.mapper = mapper;
        }

        @Override
        public String getValue(String key) {
            return mapper.get(key).asText();
        }

        @Override
        public PlatformStringTable getGroup(String name) {
            final ArrayNode array = (ArrayNode) mapper.get(name);
            // The returned table reads from the same array node each time; an index past the end
            // gives a null node and a NullPointerException in getString.
            return new PlatformStringTable() {
                @Override
                public String getString(int index) {
                    return array.get(index).asText();
                }

                @Override
                public PlatformPropertyBundle getSection(int index) {
                    return new JsonReader(array.get(index));
                }
            };
        }
    }

    @Override
    public final ICanvas createCanvas(int width, int height, boolean opaque, boolean filtered) {
        return createCanvas(width, height, opaque, filtered, !workerMode);
    }

    @Override
    public final ICanvas createOffscreenCanvas(int width, int height) {
        return createCanvas(width, height, false, false);
    }

    public boolean isWorkerMode() {
        return workerMode;
    }

    @Override
    public void runOnMainThread(Callback callback) {
        enterCallback = callback;
    }

    /**
     * Key serializer for map keys of complex types: the key object is written as its full JSON
     * text and used as the field name. Combined with default typing that text carries the type id,
     * which lets ObjectDeserializer rebuild the key with readValue into Object.
     */
    private class ObjectSerializer<T> extends JsonSerializer<T> {
        @Override
        public void serialize(T t, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
            jsonGenerator.writeFieldName(getJsonMapper().writer().writeValueAsString(t));
        }
    }

    /**
     * Reverses ObjectSerializer: the field name is parsed as JSON and the type id embedded in it
     * picks the class, so only types the mapper's validator allows can come back.
     */
    private class ObjectDeserializer extends KeyDeserializer {
        @Override
        public Object deserializeKey(String string, DeserializationContext deserializationContext) throws IOException {
            return getJsonMapper().readValue(string, Object.class);
        }
    }

    @Override
    public void deleteCookie(CookiesUtil.EngineCookie cookie) {
        getPreferences().remove(cookie.toString());
        getPreferences().flush();
    }

    /**
     * Each callback is removed before it runs, so it runs at most once, and one that throws leaves
     * the rest in the set for the next run.
     */
    public synchronized void runCleanupCallbacks() {
        if (!cleanupCallbacks.isEmpty()) {
            Iterator<CleanupCallback> iter = cleanupCallbacks.iterator();
            while (iter.hasNext()) {
                CleanupCallback next = iter.next();
                iter.remove();
                next.cleanup();
            }
        }
    }

    @Override
    public void renderTextInputs(List<TextInputBase> inputs) {
        if (isWorkerThread()) {
            getMessageQueue().writeEntry(CanvasCommand.reset.serialize(builder));
            return;
        }
        if (!clientApp.isHeadless()) {
            // Any batch or frame buffer still tracked is ended before the canvas buffer begins, so
            // their pending draws land in their own target.
            unbindAllRenderTargets();
            clientApp.getCanvas().obtainFrameBuffer().begin();
        }
        try {
            if (PrivabexEngineCoreLoader.getInstance().getWindowManager().hasWindows()) {
                Widget elem = PrivabexEngineCoreLoader.getInstance().getWindowManager().getTop();
                boolean hasSelected = false;
                if (elem != null) {
                    if (!elem.getAttachments().isEmpty()) {
                        for (TextInputBase attachment : elem.getAttachments()) {
                            try {
                                // An attachment is either a real field or a proxy whose main-side
                                // field is found by id. An unknown id yields null, and the
                                // resulting exception is caught and logged below without stopping
                                // the other attachments.
                                TextInputWidget tmp = attachment instanceof TextInputWidget ? (TextInputWidget) attachment : textWidgets.get(attachment.getInputId());
                                if (!hasSelected) {
                                    // Once one field reports true the rest are not asked; the flag
                                    // tells setScrolled whether the safe-area inset is active.
                                    if (tmp.setScrolled(getSafeAreaInset() > 0)) {
                                        hasSelected = true;
                                    }
                                }
                            } catch (Exception e) {
                                Log.debug(new String(new char[]{'F', (char) (int) Math.abs(97L),
                                        (char) Math.abs(105), (char) Math.abs(108), (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(100L), ' ', 't', (char) (int) Math.abs(111.0F),
                                        (char) (int) Math.abs(32L), 'r', (char) (int) Math.abs(101L), 'n', 'd',
                                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0), ' ',
                                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(97.0F),
                                        (char) Math.abs(116), (char) Math.abs(105), (char) (int) Math.abs(118.0),
                                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L), 'x',
                                        (char) Math.abs(116), (char) (int) Math.abs(32.0), (char) Math.abs(105),
                                        (char) (int) Math.abs(110.0), 'p', (char) (int) Math.abs(117.0F), 't',
                                        (char) (int) Math.abs(32.0), (char) Math.abs(39)}) + attachment.getInputId()
                                        + new String(new char[]{(char) Math.abs(39), (char) (int) Math.abs(44.0F),
                                        ' ', 'p', (char) (int) Math.abs(114.0), (char) (int) Math.abs(111L),
                                        (char) Math.abs(98), (char) (int) Math.abs(97.0), (char) (int) Math.abs(98L),
                                        'l', (char) (int) Math.abs(121L), (char) (int) Math.abs(32L), 'n', 'o',
                                        (char) (int) Math.abs(116L), ' ', 'c', (char) (int) Math.abs(114.0),
                                        (char) Math.abs(101), 'a', (char) (int) Math.abs(116.0F),
                                        (char) (int) Math.abs(101.0F), 'd', ' ', (char) (int) Math.abs(121L),
                                        (char) (int) Math.abs(101L), 't', (char) (int) Math.abs(58.0),
                                        (char) (int) Math.abs(32L)}) + e);
                            }
                        }
                    }
                }
                // The stage is updated with this frame's delta before drawing, which advances
                // cursor blinking and focus changes.
                getUiStage().act(Gdx.graphics.getDeltaTime());
                getUiStage().draw();
                if (hasSelected) {
                    // Redraws the viewport only when a field scrolled, so the game view is redrawn
                    // in step with it.
                    PrivabexEngineCoreLoader.getInstance().redrawViewport();
                }
            }
        } finally {
            // Runs even if drawing threw, so the canvas frame buffer is never left bound; headless
            // apps never began it.
            if (!clientApp.isHeadless()) {
                clientApp.getCanvas().obtainFrameBuffer().end();
            }
        }
    }

    @Override
    public String getStorageNamespace() {
        return PlatformKeys.buildKey(this);
    }

    @Override
    public void recordStat(Stats.StatsResource statsResource) {
        recordStatValue(statsResource, null);
    }

    @Override
    public void initAnalytics() {
        com.brsanthu.googleanalytics.GoogleAnalyticsBuilder builder = new com.brsanthu.googleanalytics.GoogleAnalyticsBuilder();
        builder.withTrackingId(GameConstants.TRACKING_ID);
        analyticsTracker = builder.build();
        CookiesUtil.EngineCookie cookie = CookiesUtil.EngineCookie.COOKIE_ANALYTICS_CLIENTID;
        if ((clientId = CookiesUtil.getCookie(cookie)) == null) {
            CookiesUtil.setCookie(cookie, clientId = UUID.randomUUID().toString());
            Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), 't', 'o', 'r',
                    (char) (int) Math.abs(101L), 'd', (char) (int) Math.abs(32L), (char) (int) Math.abs(110.0F), 'e',
                    (char) (int) Math.abs(119.0), ' ', (char) (int) Math.abs(65L), (char) Math.abs(110),
                    (char) Math.abs(97), (char) (int) Math.abs(108.0), (char) Math.abs(121),
                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0),
                    (char) Math.abs(115), (char) (int) Math.abs(32.0), 'c', (char) Math.abs(108), (char) Math.abs(105),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0), ' ', 'U',
                    (char) Math.abs(73), 'D', (char) (int) Math.abs(32L), (char) (int) Math.abs(39.0F)}) + clientId
                    + new String(new char[]{(char) (int) Math.abs(39.0F)}));
        }
    }

    /**
     * Releases GPU and worker resources. The task executor and sound manager fields are cleared
     * before shutting them down, so getWorkerHost and getSoundManager build fresh ones if called
     * afterwards.
     */
    public void disposeResources() {
        if (defaultBatch != null) {
            defaultBatch.dispose();
        }
        if (renderer != null) {
            renderer.dispose();
        }
        if (shader != null) {
            shader.dispose();
        }
        if (taskExecutor != null) {
            TaskExecutor tmp = taskExecutor;
            taskExecutor = null;
            tmp.shutdown();
        }
        if (soundManager != null) {
            privabex.engine.client.platform.android.SoundManager tmp = soundManager;
            soundManager = null;
            tmp.stopWorker();
        }
    }

    @Override
    public void setMouseMoveListenerEnabled(boolean enable) {
        getMessageQueue().send(new MouseMoveListenerEnableMessage(enable));
    }

    @Override
    public void openLink(String link) {
        if (isWorkerThread()) {
            getMessageQueue().send(new AlertMessage(link));
            return;
        }
        showAlertDialog(link);
    }

    @Override
    public void setCookie(CookiesUtil.EngineCookie cookie, String cookieValue) {
        getPreferences().putString(cookie.toString(), cookieValue);
        getPreferences().flush();
    }

    /**
     * Only the active batch's textures count; with no active batch every texture is reported free.
     */
    boolean isTextureInUse(Texture texture) {
        if (currentBatch != null) {
            return currentBatch.textures.contains(texture);
        }
        return false;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public Logger getLogger() {
        if (logger == null) {
            logger = new Logger() {
                private SimpleDateFormat dateFormat = new SimpleDateFormat(new String(new char[]{'y', (char) Math.abs(121), 'y',
                        (char) (int) Math.abs(121.0F), '-', (char) (int) Math.abs(77.0F), 'M', (char) Math.abs(45),
                        (char) Math.abs(100), 'd', '/', 'H', (char) Math.abs(72), (char) (int) Math.abs(58.0),
                        (char) (int) Math.abs(109.0F), (char) Math.abs(109), (char) Math.abs(58), 's',
                        (char) Math.abs(115)}));

                @Override
                public boolean isEnabled() {
                    return PrivabexEngineCoreLoader.isDebugMode();
                }

                @Override
                public void log(Category category, String message) {
                    if (category.equals(Category.DEBUG)) {
                        if (!isEnabled()) {
                            return;
                        }
                    }
                    if (category.equals(Category.DEBUG)) {
                        Gdx.app.debug(GameConstants.LOG_TAG, message);
                    } else if (category.equals(Category.INFO) || category.equals(Category.WARNING)) {
                        Gdx.app.log(GameConstants.LOG_TAG, message);
                    } else if (category.equals(Category.ERROR)) {
                        Gdx.app.error(GameConstants.LOG_TAG, message);
                    } else {
                        throw new UnsupportedOperationException(category.toString());
                    }
                }

                @Override
                public String format(Category category, String message) {
                    // formatTime(0) stamps the line with the current time, since any time of 0 or
                    // less means now.
                    return formatTime(0) + new String(new char[]{(char) Math.abs(32)}) + category
                            + new String(new char[]{(char) (int) Math.abs(58.0), (char) (int) Math.abs(32.0F)})
                            + new String(new char[]{(char) (int) Math.abs(32.0F)}) + message;
                }

                @Override
                public String formatTime(long time) {
                    // SimpleDateFormat keeps mutable state while formatting, so calls from several
                    // threads are serialized on it.
                    synchronized (dateFormat) {
                        return dateFormat.format(time <=0 ? new Date() : new Date(time));
                    }
                }
            };
        }
        return logger;
    }

    @Override
    public String getCookie(CookiesUtil.EngineCookie cookie) {
        return getPreferences().getString(cookie.toString(), null);
    }

    /**
     * Factory hook, so subclasses can supply their own image manager; called once, lazily, by
     * getImageManager.
     */
    protected WorkerImageManager newImageManager() {
        return new WorkerImageManager();
    }

    @Override
    public ImageManager getImageManager() {
        if (imageManager == null) {
            imageManager = newImageManager();
        }
        if (!workerMode) {
            return imageManager;
        }
        if (proxyImageManager == null) {
            proxyImageManager = new privabex.engine.client.worker.proxy.WorkerImageManager(new String(new char[]{(char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(102.0), (char) Math.abs(120)})) {
                @Override
                protected List<AssetLoader.AssetEntry> getInitialAssets() {
                    return LibgdxPlatform.this.imageManager.getInitialAssets();
                }

                @Override
                public List<AssetLoader.AssetEntry> getAssets() {
                    return LibgdxPlatform.this.imageManager.getAssets();
                }

                @Override
                public void addMapDependentImages(MapMetadata metadata) {
                    super.addMapDependentImages(metadata);
                    LibgdxPlatform platform = LibgdxPlatform.this;
                    platform.prepareMapAssets(metadata, platform.proxyImageManager, new CallbackParam<AssetLoader.AssetEntry>() {
                        @Override
                        public void perform(AssetLoader.AssetEntry entry) {
                            addImageAsset(entry);
                        }
                    });
                }

                @Override
                protected Sprite.FrameSource createSpriteProvider(ImageManager.SpriteSheetAtlas atlas) {
                    return LibgdxPlatform.this.imageManager.createSpriteProvider(atlas);
                }

                @Override
                protected PlatformBitmap createImage(AssetLoader.AssetEntry entry) {
                    return LibgdxPlatform.this.imageManager.createImage(entry);
                }

                @Override
                protected ImageManager.AbstractAtlasLoadTask createSpriteSheetLoadTask(AssetLoader.AssetEntry entry) {
                    return LibgdxPlatform.this.imageManager.createSpriteSheetLoadTask(entry);
                }

                @Override
                protected AssetLoader.SpriteAsset createAtlasLoadTask(AssetLoader.AssetEntry entry) {
                    return LibgdxPlatform.this.imageManager.createAtlasLoadTask(entry);
                }

                @Override
                protected boolean isLoading(PlatformBitmap image) {
                    return LibgdxPlatform.this.imageManager.isLoading(image);
                }

                // The images are the main manager's (createImage above), so it also tells whether
                // one is loaded and queues the callbacks.
                @Override
                protected boolean processLoaded(PlatformBitmap image, ImageManager.ImageLoadCallback callback) {
                    return LibgdxPlatform.this.imageManager.processLoaded(image, callback);
                }

                // An image registered here is one of the main manager's images: it is used as it
                // is, as the main manager uses its own registered images.
                @Override
                public void loadImage(String imagePath, ImageManager.ImageLoadCallback callback) {
                    // An image already registered on this proxy is handed to the callback at once;
                    // only a miss goes to the real manager to load.
                    PlatformBitmap registered = getReady(imagePath, true);
                    if (registered != null) {
                        onReady(registered, callback);
                        return;
                    }
                    LibgdxPlatform.this.imageManager.loadImage(imagePath, callback);
                }

                @Override
                public void disposeImage(PlatformBitmap image) {
                    LibgdxPlatform.this.imageManager.disposeImage(image);
                }
            };
        }
        return proxyImageManager;
    }

    @Override
    public SpatialGrid.CellGrid createCellGrid(int width, int height) {
        return new ByteGrid(width, height);
    }

    @Override
    public WorkerHost getWorkerHost() {
        if (taskExecutor == null) {
            taskExecutor = new TaskExecutor();
        }
        return taskExecutor;
    }

    @Override
    public boolean isOnline() {
        // the result is cached for ten seconds
        boolean checkedRecently = System.currentTimeMillis() - lastConnectivityCheck < 10000;
        if (checkedRecently) {
            return online;
        }
        // The timestamp is set before the probe, so callers within the next ten seconds get the
        // cached answer even while a probe of up to two seconds is still running.
        lastConnectivityCheck = System.currentTimeMillis();
        // The probed host and port come from the settings privabex.connectivityHost and
        // privabex.connectivityPort (system property, else environment variable
        // PRIVABEX_CONNECTIVITYHOST / PRIVABEX_CONNECTIVITYPORT). Without them the game server
        // itself is probed: the host and port of the HTTP base URL (HttpRequestClient.getBaseUrl,
        // which follows its own settings), so the check never depends on a fixed public address.
        String probeHost = System.getProperty("privabex.connectivityHost");
        if (probeHost == null || probeHost.isEmpty()) {
            probeHost = System.getenv("PRIVABEX_CONNECTIVITYHOST");
        }
        String probePort = System.getProperty("privabex.connectivityPort");
        if (probePort == null || probePort.isEmpty()) {
            probePort = System.getenv("PRIVABEX_CONNECTIVITYPORT");
        }
        int port = -1;
        if (probeHost == null || probeHost.isEmpty()) {
            try {
                java.net.URI base = new java.net.URI(new HttpRequestClient().getBaseUrl());
                probeHost = base.getHost();
                port = base.getPort() > 0 ? base.getPort() : ("https".equalsIgnoreCase(base.getScheme()) ? 443 : 80);
            } catch (java.net.URISyntaxException | RuntimeException ex) {
                probeHost = null;
            }
        }
        if (probePort != null && !probePort.isEmpty()) {
            // A configured port overrides the one taken from the base URL; a non-numeric value
            // throws NumberFormatException out of isOnline.
            port = Integer.parseInt(probePort);
        }
        if (probeHost != null && !probeHost.isEmpty() && port <= 0) {
            // A configured host without a port is probed on the HTTP port.
            port = 80;
        }
        if (probeHost == null || probeHost.isEmpty()) {
            online = false;
            return online;
        }
        // Online means a TCP connection opened within 2000 ms; any IOException, including a
        // timeout or unknown host, counts as offline. The socket is closed by try-with-resources
        // either way.
        try (Socket soc = new Socket()) {
            soc.connect(new InetSocketAddress(probeHost, port), 2000);
            online = true;
        } catch (IOException ex) {
            online = false;
        }
        return online;
    }

    /**
     * The batch is ended before the frame buffer so its pending sprites are flushed into the
     * buffer while it is still bound.
     */
    public void unbindAllRenderTargets() {
        if (currentBatch != null) {
            endBatch();
        }
        if (currentFrameBuffer != null) {
            unbindFrameBuffer();
        }
    }

    @Override
    public void hideKeyboard() {
    }

    /**
     * No billing store on the base platform; AndroidPlatform answers from its purchase manager.
     */
    @Override
    public boolean isInAppPurchaseEnabled() {
        return false;
    }

    /**
     * A FrameBuffer that may only be created and bound off the worker thread, and whose binding is
     * recorded by the platform. Its GL calls go through beginRaw/endRaw; begin and end as seen by
     * other code go through bindFrameBuffer. Every method here casts the engine's platform to
     * LibgdxPlatform.
     */
    static class GuardedFrameBuffer extends FrameBuffer {

        /**
         * Set when building failed with an IllegalStateException; the exception is logged and kept
         * here instead of being thrown.
         */
        IllegalStateException buildError;

        public GuardedFrameBuffer(Pixmap.Format format, int width, int height, boolean hasDepth, boolean hasStencil) {
            super(format, width, height, hasDepth, hasStencil);
        }

        private void beginRaw() {
            super.begin();
        }

        @Override
        protected void build() {
            // build runs from the FrameBuffer constructor, so creating one on a worker thread
            // fails right away with this exception.
            if (PrivabexEngineCoreLoader.getPlatform().isWorkerThread()) {
                throw new RuntimeException(new String(new char[]{'T', 'r', (char) (int) Math.abs(121.0),
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), 'g', ' ', 't',
                        (char) (int) Math.abs(111L), (char) (int) Math.abs(32L), (char) (int) Math.abs(117.0), 's',
                        (char) (int) Math.abs(101.0F), ' ', (char) Math.abs(102), 'r', (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(109.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(32L),
                        (char) Math.abs(98), (char) Math.abs(117), 'f', (char) (int) Math.abs(102L), 'e', 'r',
                        (char) (int) Math.abs(32L), 'o', (char) (int) Math.abs(98L), (char) (int) Math.abs(106.0F),
                        (char) (int) Math.abs(101L), (char) Math.abs(99), (char) (int) Math.abs(116.0F),
                        (char) (int) Math.abs(32.0), 'i', 'n', ' ', (char) (int) Math.abs(119.0F),
                        (char) (int) Math.abs(111.0F), 'r', (char) (int) Math.abs(107L), 'e', 'r',
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(116L), (char) (int) Math.abs(104.0),
                        (char) Math.abs(114), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97L),
                        (char) Math.abs(100)}));
            }
            ((LibgdxPlatform) PrivabexEngineCoreLoader.getPlatform()).unbindAllRenderTargets();
            try {
                // The platform's batch and buffer are ended before building, so pending draws
                // reach their own target before GL state changes.
                super.build();
            } catch (IllegalStateException e) {
                Log.warn(new String(new char[]{(char) (int) Math.abs(70.0),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(97.0), 'm', (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(66.0), 'u', (char) (int) Math.abs(102L), 'f', 'e',
                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F), 'o', (char) (int) Math.abs(98L),
                        (char) (int) Math.abs(106.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(99L),
                        (char) Math.abs(116), (char) (int) Math.abs(32.0), (char) (int) Math.abs(98L),
                        (char) Math.abs(117), 'i', (char) Math.abs(108), 'd', '(', ')', (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(102L), 'a', (char) (int) Math.abs(105L), (char) (int) Math.abs(108L),
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(44.0),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0), (char) (int) Math.abs(114.0),
                        (char) (int) Math.abs(111.0), 'b', (char) Math.abs(97), 'b', (char) (int) Math.abs(108L), 'y',
                        ' ', (char) (int) Math.abs(100.0F), 'u', (char) Math.abs(114), (char) (int) Math.abs(105.0F),
                        (char) (int) Math.abs(110.0), 'g', ' ', (char) (int) Math.abs(97L), (char) Math.abs(112), 'p',
                        (char) (int) Math.abs(108.0), 'i', (char) (int) Math.abs(99L), (char) Math.abs(97),
                        (char) (int) Math.abs(116.0), 'i', (char) (int) Math.abs(111L), (char) Math.abs(110),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(115.0F), 't', (char) (int) Math.abs(111.0), 'r', 'e',
                        (char) (int) Math.abs(44L), (char) (int) Math.abs(32.0), 'm', (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(114.0F), (char) Math.abs(107), 'i', (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(103.0F), (char) Math.abs(32), 'o', 'b', 'j', (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(99L), (char) Math.abs(116), (char) (int) Math.abs(32.0), 'f',
                        (char) Math.abs(111), (char) (int) Math.abs(114.0), ' ', 'r', (char) (int) Math.abs(101.0), '-',
                        'c', 'r', (char) Math.abs(101), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0), 'i',
                        (char) (int) Math.abs(111.0F), 'n', (char) (int) Math.abs(58L), ' '}) + e);
                // The object survives a failed build with the error recorded, so code holding it
                // can notice and create it again.
                buildError = e;
            }
        }

        private void endRaw() {
            super.end();
        }

        @Override
        public void begin() {
            // Binding is refused on worker threads for the same reason building is.
            if (PrivabexEngineCoreLoader.getPlatform().isWorkerThread()) {
                throw new RuntimeException(new String(new char[]{'T', 'r', 'y', (char) (int) Math.abs(105.0F),
                        (char) (int) Math.abs(110.0), (char) Math.abs(103), ' ', (char) Math.abs(116), 'o', ' ',
                        (char) (int) Math.abs(117L), (char) (int) Math.abs(115.0), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(102.0), (char) Math.abs(114),
                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(109L), (char) (int) Math.abs(101.0F),
                        (char) Math.abs(32), 'b', (char) (int) Math.abs(117.0F), (char) (int) Math.abs(102L),
                        (char) Math.abs(102), (char) (int) Math.abs(101L), (char) (int) Math.abs(114L),
                        (char) (int) Math.abs(32.0F), (char) Math.abs(111), 'b', 'j', 'e', (char) (int) Math.abs(99.0),
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0), (char) Math.abs(105),
                        (char) (int) Math.abs(110.0F), ' ', 'w', 'o', (char) Math.abs(114), 'k',
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F), ' ', 't',
                        (char) (int) Math.abs(104.0F), (char) (int) Math.abs(114.0), (char) Math.abs(101),
                        (char) Math.abs(97), (char) (int) Math.abs(100L)}));
            }
            ((LibgdxPlatform) PrivabexEngineCoreLoader.getPlatform()).bindFrameBuffer(this, false);
        }

        // binding is managed by the platform, so ending is a no-op
        @Override
        public void end() {
        }

        /**
         * Binds even if this buffer is already current: the current binding is ended and this
         * buffer begun again.
         */
        public void forceBind() {
            ((LibgdxPlatform) PrivabexEngineCoreLoader.getPlatform()).bindFrameBuffer(this, true);
        }

        // FrameBuffer.unbind() is static, so the instance form has its own name.
        public void unbindTarget() {
            ((LibgdxPlatform) PrivabexEngineCoreLoader.getPlatform()).unbindFrameBuffer();
        }
    }

    /**
     * Writes a save file for the update's user once the worker host reaches completion. Inside the
     * callback the platform lock serializes saves; the file is processBytes(100 random bytes
     * followed by a zip with one entry holding the JSON) with the whole result then reversed byte
     * for byte.
     */
    @Override
    public void saveGamestateUpdate(final GamestateUpdateRequest gamestateUpdate) {
        getWorkerHost().setCompletion(new Callback() {
            @Override
            public void perform() {
                synchronized (LibgdxPlatform.this) {
                    byte[] update = encodeGamestateUpdate(gamestateUpdate);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // 100 random padding bytes ahead of the zip data
                    byte[] bytes = new byte[100];
                    // The padding is random on every save and is skipped unread by
                    // loadGamestateUpdate, so it never affects the decoded state.
                    new Random().nextBytes(bytes);
                    try {
                        baos.write(bytes);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    // Closing the zip stream writes the central directory, so the bytes taken
                    // after this block form a complete archive.
                    try (ZipOutputStream zos = new ZipOutputStream(baos)) {
                        ZipEntry entry = new ZipEntry(SAVE_FILE_PREFIX);
                        zos.putNextEntry(entry);
                        zos.write(update);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    byte[] compressed = processBytes(baos.toByteArray(), true);
                    // produce a reversed array
                    for (int i = 0; i < compressed.length / 2; i++) {
                        // Swaps from both ends toward the middle: for length 5, index 0 swaps with
                        // 4, 1 with 3, and 2 stays. loadGamestateUpdate runs the same loop to undo
                        // it.
                        byte temp = compressed[i];
                        compressed[i] = compressed[compressed.length - i - 1];
                        compressed[compressed.length - i - 1] = temp;
                    }
                    String fileName = SAVE_FILE_PREFIX + new String(new char[]{(char) (int) Math.abs(46L)}) + gamestateUpdate.getUserId();
                    FileHandle saveFile = Gdx.files.local(fileName);
                    if (saveFile.exists()) {
                        Log.debug(new StringBuilder().append(new String(new char[]{(char) (int) Math.abs(76L), (char) Math.abs(111),
                                (char) (int) Math.abs(99.0), (char) (int) Math.abs(97L),
                                (char) (int) Math.abs(108.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(115),
                                't', (char) (int) Math.abs(97L), (char) (int) Math.abs(116L), 'e', ' '})).append(fileName)
                                .append(new String(new char[]{(char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0), 'r', 'e',
                                (char) (int) Math.abs(97L), 'd', (char) (int) Math.abs(121L),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(120.0), (char) (int) Math.abs(105L), (char) Math.abs(115),
                                (char) (int) Math.abs(116.0F), (char) Math.abs(115), (char) Math.abs(44),
                                (char) (int) Math.abs(32.0), 'o', 'v', (char) (int) Math.abs(101.0F),
                                (char) (int) Math.abs(114L), (char) Math.abs(119), 'r',
                                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(116L),
                                (char) (int) Math.abs(105L), (char) (int) Math.abs(110L), 'g'})).toString());
                    }
                    // false means overwrite, so each save replaces the previous file for that
                    // user.
                    saveFile.writeBytes(compressed, false);

                }
            }
        });
    }

    /**
     * Draws the alert dialogs only while some are open; checking the count first avoids
     * getDialogStage creating an empty stage.
     */
    public void renderUiStage() {
        if (dialogCount > 0) {
            getDialogStage().act(Gdx.graphics.getDeltaTime());
            getDialogStage().draw();
        }
    }

    @Override
    public GamestateUpdateRequest loadGamestateUpdate(long saveFileName) {
        String fileName = SAVE_FILE_PREFIX + new String(new char[]{(char) (int) Math.abs(46.0F)}) + saveFileName;
        FileHandle saveFile = Gdx.files.local(fileName);
        if (!saveFile.exists()) return null;
        byte[] decompressed = saveFile.readBytes();
        // produce reversed array
        for (int i = 0; i < decompressed.length / 2; i++) {
            byte temp = decompressed[i];
            decompressed[i] = decompressed[decompressed.length - i - 1];
            decompressed[decompressed.length - i - 1] = temp;
        }
        byte[] update = processBytes(decompressed, false);
        ByteArrayInputStream fis = new ByteArrayInputStream(update);
        // skip the random padding
        for (int i = 0; i < 100; i++) {
            // read returns -1 past the end instead of throwing, so a file shorter than the padding
            // simply leaves nothing for the zip reader.
            fis.read();
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ZipInputStream zis = new ZipInputStream(fis)) {
            ZipEntry entry;
            entry = zis.getNextEntry();
            if (entry == null) {
                getInputDevice().reportClientMessage(new String(new char[]{(char) (int) Math.abs(76.0F), (char) (int) Math.abs(111L),
                        (char) Math.abs(99), (char) Math.abs(97), 'l', (char) Math.abs(32), (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(116L), 'a', 't', (char) Math.abs(101), (char) (int) Math.abs(32.0F)}) + fileName
                        + new String(new char[]{(char) (int) Math.abs(32.0F), (char) (int) Math.abs(105.0), 's',
                        (char) (int) Math.abs(32L), 'c', (char) (int) Math.abs(111L), (char) Math.abs(114),
                        (char) Math.abs(114), (char) (int) Math.abs(117L), (char) (int) Math.abs(112L),
                        (char) (int) Math.abs(116.0F), 'e', 'd'}));
                return null;
            }
            if (entry != null) {
                byte[] buffer = new byte[1024];
                int len;
                // Copies the entry in 1 KB chunks until read reports the end of the entry.
                while ((len = zis.read(buffer)) > 0) {
                    baos.write(buffer, 0, len);
                }
            }
            zis.closeEntry();
            zis.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        try {
            // A decode failure is reported and the save cleared below, so a damaged file does not
            // fail again on every later load.
            return decodeGamestateUpdate(baos.toByteArray());
        } catch (IOException e) {
            getInputDevice().reportThrowable(new RuntimeException(new String(new char[]{'U', (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(97.0), 'b', (char) (int) Math.abs(108.0), 'e', (char) (int) Math.abs(32L),
                    (char) Math.abs(116), (char) (int) Math.abs(111L), (char) Math.abs(32),
                    (char) (int) Math.abs(100.0), (char) (int) Math.abs(101.0F), 's', (char) Math.abs(101), 'r',
                    (char) (int) Math.abs(105.0F), 'a', (char) (int) Math.abs(108L), 'i', 'z',
                    (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(97L), 'l', (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(97.0),
                    (char) Math.abs(116), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0)}) + fileName
                    + new String(new char[]{(char) (int) Math.abs(44.0F), ' ', (char) (int) Math.abs(114.0), 'e',
                    (char) (int) Math.abs(109L), (char) Math.abs(111), 'v', (char) (int) Math.abs(105.0),
                    (char) (int) Math.abs(110.0), 'g'}), e));
            clearLocalGamestate(saveFileName);
            return null;
        }
    }

    @Override
    public void clearLocalGamestate(long saveFileName) {
        String fileName = SAVE_FILE_PREFIX + new String(new char[]{(char) (int) Math.abs(46.0F)}) + saveFileName;
        FileHandle saveFile = Gdx.files.local(fileName);
        if (!saveFile.exists()) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(76.0F), 'o',
                    (char) (int) Math.abs(99L), 'a', (char) (int) Math.abs(108L), (char) Math.abs(32),
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(97.0),
                    (char) Math.abs(116), 'e', ' '}) + fileName + new String(new char[]{(char) (int) Math.abs(32.0), 'd',
                    (char) Math.abs(111), (char) (int) Math.abs(101L), (char) (int) Math.abs(115L), ' ',
                    (char) Math.abs(110), (char) Math.abs(111), (char) (int) Math.abs(116.0F), (char) Math.abs(32), 'e',
                    (char) Math.abs(120), (char) (int) Math.abs(105.0), (char) (int) Math.abs(115.0), 't',
                    (char) Math.abs(44), ' ', 's', 'k', (char) Math.abs(105), (char) (int) Math.abs(112.0),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(99.0), 'l', (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0), (char) Math.abs(105),
                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L)}));
        } else {
            // keep a numbered backup copy before deleting
            int count = 0;
            FileHandle tmp;
            do {
                tmp = Gdx.files.local(fileName + new String(new char[]{'.', (char) Math.abs(98), 'u',
                        (char) (int) Math.abs(102.0), (char) Math.abs(102), (char) (int) Math.abs(101.0F), 'r',
                        (char) (int) Math.abs(45.0)}) + count++);
            } while (tmp.exists());
            saveFile.copyTo(tmp);
            // A failed delete is reported to the client, and the backup copy made above stays in
            // place.
            if (!saveFile.delete()) {
                getInputDevice().reportClientMessage(new String(new char[]{(char) Math.abs(67), (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(117.0), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(100.0F), ' ',
                        (char) (int) Math.abs(110L), (char) (int) Math.abs(111.0F), 't', (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(99.0F), (char) Math.abs(108), (char) (int) Math.abs(101L),
                        (char) Math.abs(97), 'r', (char) (int) Math.abs(32L), (char) (int) Math.abs(108.0F),
                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(99.0F), (char) Math.abs(97),
                        (char) (int) Math.abs(108L), (char) Math.abs(32), (char) (int) Math.abs(115.0),
                        (char) (int) Math.abs(116.0), (char) Math.abs(97), (char) (int) Math.abs(116.0F),
                        (char) (int) Math.abs(101L)}));
            }
        }
    }

    @Override
    public MapInstanceFactory getMapInstanceFactory() {
        return new MapInstanceFactory() {
            @Override
            public MapInstanceAbstract createInstance(MapMetadata meta, Rectangle area, Profile profile, boolean restoreCheckpoint, MultiplayerMission multiplayerMission, boolean regenerate) {
                return
                        meta.mapName.equals(GameConstants.SPECIAL_MAP_NAME)
                                ?
                                multiplayerMission == null
                                        ? new StandardMap(meta, profile, restoreCheckpoint, regenerate)
                                        : new MultiplayerMap(meta, profile, multiplayerMission, regenerate)
                                : new LoadedMapInstance(profile, meta, area, restoreCheckpoint, multiplayerMission, regenerate);
            }
        };
    }

    /**
     * Set by the embedding platform; getSafeAreaInset reads it.
     */
    public void setSafeAreaInsetEnabled(boolean isEnable) {
        safeAreaInsetEnabled = isEnable;
    }

    @Override
    public boolean isNetworkError(Throwable ex) {

        if (ex instanceof FileNotFoundException) return true;
        if (ex instanceof EOFException) return true;
        if (ex == null || ex.getMessage() == null) return false;
        String text = new ThrowableFormatter().format(ex);
        return text.contains(new String(new char[]{(char) Math.abs(83), 'o', 'f', (char) (int) Math.abs(116L),
                        (char) (int) Math.abs(119.0), (char) (int) Math.abs(97L), 'r', 'e', (char) Math.abs(32),
                        (char) (int) Math.abs(99.0), 'a', (char) (int) Math.abs(117.0F), 's',
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L), (char) (int) Math.abs(32L), 'c',
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), (char) (int) Math.abs(110.0F), 'e',
                        'c', (char) (int) Math.abs(116L), 'i', (char) (int) Math.abs(111.0), 'n',
                        (char) (int) Math.abs(32.0), 'a', (char) (int) Math.abs(98.0), 'o', (char) Math.abs(114), 't'})) ||
                text.contains(new String(new char[]{'C', 'o', (char) Math.abs(110),
                        (char) (int) Math.abs(110.0F), (char) Math.abs(101), (char) (int) Math.abs(99.0), 't',
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0), (char) Math.abs(110),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(114.0), (char) Math.abs(101),
                        (char) Math.abs(115), (char) (int) Math.abs(101.0), 't'})) ||
                text.contains(new String(new char[]{(char) (int) Math.abs(106L), 'a',
                        (char) (int) Math.abs(118.0), (char) Math.abs(97), (char) (int) Math.abs(46.0F),
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0), (char) (int) Math.abs(46.0), 'E',
                        'O', 'F', (char) (int) Math.abs(69L), (char) (int) Math.abs(120L), (char) (int) Math.abs(99.0F),
                        'e', (char) (int) Math.abs(112.0F), 't', (char) Math.abs(105), 'o', (char) Math.abs(110), ':'})) ||
                text.contains(new String(new char[]{'j', (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(118L), 'a', (char) (int) Math.abs(46L), (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(111.0F), (char) Math.abs(46), (char) (int) Math.abs(70.0F),
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(108.0), (char) Math.abs(101),
                        (char) (int) Math.abs(78.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(116L), 'F',
                        (char) Math.abs(111), (char) (int) Math.abs(117.0F), 'n', 'd', (char) (int) Math.abs(69L),
                        (char) (int) Math.abs(120.0F), 'c', (char) Math.abs(101), (char) (int) Math.abs(112.0F),
                        (char) Math.abs(116), 'i', (char) Math.abs(111), (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(58.0)})) ||
                text.contains(new String(new char[]{(char) Math.abs(106),
                        (char) Math.abs(97), (char) (int) Math.abs(118.0), (char) (int) Math.abs(97L),
                        (char) Math.abs(46), (char) (int) Math.abs(110.0), 'e', (char) (int) Math.abs(116L),
                        (char) (int) Math.abs(46.0), 'C', 'o', (char) Math.abs(110), (char) Math.abs(110), 'e', 'c',
                        (char) (int) Math.abs(116.0F), 'E', (char) Math.abs(120), (char) Math.abs(99),
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(112L), (char) (int) Math.abs(116.0),
                        (char) (int) Math.abs(105.0F), (char) Math.abs(111), 'n', (char) (int) Math.abs(58L)})) ||
                text.contains(new String(new char[]{(char) (int) Math.abs(106.0), 'a',
                        (char) (int) Math.abs(118L), (char) (int) Math.abs(97.0), (char) (int) Math.abs(120.0F),
                        (char) (int) Math.abs(46L), (char) (int) Math.abs(110L), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(116L), '.', 's', (char) (int) Math.abs(115.0F),
                        (char) (int) Math.abs(108.0), '.', 'S', (char) Math.abs(83), (char) (int) Math.abs(76L),
                        (char) Math.abs(69), (char) (int) Math.abs(120.0F), (char) (int) Math.abs(99L),
                        (char) (int) Math.abs(101L), 'p', (char) (int) Math.abs(116.0), 'i', (char) Math.abs(111),
                        (char) Math.abs(110), ':', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(82L),
                        (char) (int) Math.abs(101L), 'a', (char) Math.abs(100), (char) (int) Math.abs(32.0F),
                        (char) Math.abs(101), 'r', 'r', 'o', (char) (int) Math.abs(114L)})) ||
                text.contains(new String(new char[]{(char) (int) Math.abs(84.0), 'r',
                        (char) (int) Math.abs(117.0), (char) Math.abs(115), (char) (int) Math.abs(116.0F), ' ',
                        (char) (int) Math.abs(97L), 'n', (char) Math.abs(99), (char) Math.abs(104),
                        (char) (int) Math.abs(111.0), (char) Math.abs(114), (char) (int) Math.abs(32.0), 'f',
                        (char) Math.abs(111), 'r', (char) (int) Math.abs(32L), 'c', (char) Math.abs(101), 'r', 't', 'i',
                        (char) (int) Math.abs(102.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0F),
                        (char) Math.abs(97), (char) Math.abs(116), 'i', 'o', (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0), 'a', (char) (int) Math.abs(116.0),
                        'h', ' ', (char) Math.abs(110), (char) (int) Math.abs(111.0), (char) (int) Math.abs(116.0F),
                        (char) (int) Math.abs(32L), (char) Math.abs(102), 'o', (char) (int) Math.abs(117.0),
                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(100.0F)}))
                ;
    }

    /**
     * Only stored and returned here; setRenderThreadName supplies the value.
     */
    public String getRenderThreadName() {
        return renderThreadName;
    }

    public void setRenderThreadName(String name) {
        renderThreadName = name;
    }

    @Override
    public byte[] encodeGamestateUpdate(GamestateUpdateRequest gamestateUpdate) {
        try {
            return getJsonMapper().writer().writeValueAsBytes(gamestateUpdate);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public GamestateUpdateRequest decodeGamestateUpdate(byte[] output) throws IOException {
        String bytes = new String(output, java.nio.charset.StandardCharsets.UTF_8);
        try {
            GamestateUpdateRequest gamestateUpdate = ((LibgdxPlatform) PrivabexEngineCoreLoader.getPlatform()).getJsonMapper().readValue(
                    bytes, GamestateUpdateRequest.class);
            return gamestateUpdate;
        } catch (Exception e) {
            if (bytes.contains(new String(new char[]{'i', (char) (int) Math.abs(114L), (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(101.0F), 'g', 'u', 'l', (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(83.0), (char) Math.abs(116),
                    (char) (int) Math.abs(97.0), 't', (char) (int) Math.abs(101.0), (char) (int) Math.abs(115.0)}))) {
                // retry while ignoring unknown properties
                ((LibgdxPlatform) PrivabexEngineCoreLoader.getPlatform()).getJsonMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                GamestateUpdateRequest gamestateUpdate = ((LibgdxPlatform) PrivabexEngineCoreLoader.getPlatform()).getJsonMapper().readValue(
                        bytes, GamestateUpdateRequest.class);
                PrivabexEngineCoreLoader.reportMessage(new String(new char[]{(char) (int) Math.abs(72.0), (char) Math.abs(111), 't',
                        'f', 'i', (char) (int) Math.abs(120L), 'e', 'd', (char) (int) Math.abs(32L), (char) Math.abs(108),
                        (char) (int) Math.abs(111L), (char) (int) Math.abs(99.0), 'a', (char) (int) Math.abs(108L), ' ',
                        (char) Math.abs(103), 'a', 'm', (char) Math.abs(101), (char) (int) Math.abs(115.0F),
                        (char) Math.abs(116), 'a', (char) (int) Math.abs(116L), (char) (int) Math.abs(101L), ' ', 's', 'e',
                        (char) (int) Math.abs(114.0), 'i', (char) (int) Math.abs(97L), 'l', (char) (int) Math.abs(105L),
                        (char) Math.abs(122), (char) (int) Math.abs(97.0F), (char) Math.abs(116), 'i', 'o',
                        (char) (int) Math.abs(110.0)}));
                return gamestateUpdate;
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new RuntimeException(e);
        }
    }

    @Override
    public MessageQueue getMessageQueue() {
        if (messageChannel == null) {
            messageChannel = new MessageQueue() {
                /**
                 * Ready while the batches queued for the main module stay under 1 MB; above that the
                 * main loop skips frames until they are drained.
                 */
                @Override
                public boolean isReady() {
                    return log.length() <= 1024 * 1024;
                }

                @Override
                protected void sendBatch(StringBuilder batch) {
                    // Appending under the log's lock keeps it consistent with swapLogBuffer, which
                    // copies and clears under the same lock.
                    synchronized (log) {
                        log.append(batch);
                    }
                    // The warning threshold, 5 MB of characters, is five times the isReady limit,
                    // so it fires only when batches keep coming while readiness already reports
                    // full.
                    if (!memoryWarned && log.length() > 1024 * 1024 * 5) {
                        memoryWarned = true;
                        PrivabexEngineCoreLoader.reportException(new RuntimeException(new String(new char[]{(char) (int) Math.abs(81.0F),
                                (char) (int) Math.abs(117L), 'e', 'u', (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(100.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(99.0),
                                (char) Math.abs(97), 'n', (char) (int) Math.abs(118.0F), (char) (int) Math.abs(97L),
                                (char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(98.0F),
                                (char) (int) Math.abs(97.0F), (char) Math.abs(116), (char) Math.abs(99),
                                (char) (int) Math.abs(104L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115L),
                                ' ', (char) Math.abs(102), (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0),
                                (char) (int) Math.abs(109.0F), (char) Math.abs(32), (char) (int) Math.abs(119.0F),
                                (char) Math.abs(111), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(107L), 'e',
                                (char) (int) Math.abs(114.0), (char) Math.abs(32), 'e', (char) (int) Math.abs(120.0),
                                (char) Math.abs(99), (char) (int) Math.abs(101L), 'e', (char) (int) Math.abs(100L), 's',
                                (char) Math.abs(32), (char) (int) Math.abs(49.0F), (char) (int) Math.abs(48L), ' ',
                                (char) (int) Math.abs(109.0F), 'b', (char) (int) Math.abs(32.0), '(',
                                (char) (int) Math.abs(108.0F), (char) Math.abs(101), (char) Math.abs(110),
                                (char) (int) Math.abs(103.0), (char) (int) Math.abs(104.0), (char) (int) Math.abs(116L),
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61L), ' '}) + log.length()
                                + new String(new char[]{(char) (int) Math.abs(41L), (char) (int) Math.abs(44.0F),
                                (char) (int) Math.abs(32.0), (char) Math.abs(108), (char) (int) Math.abs(97.0F),
                                (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(115.0),
                                (char) (int) Math.abs(116L), (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0),
                                ' '}) + batch));
                    }
                }

                @Override
                protected <T extends WorkerMessage> void deliver(T msg) {
                    // Delivery goes straight to the WorkerManager's queue.
                    WorkerManager.getInstance().enqueue(msg);
                }

                @Override
                protected WorkerMessage process(WorkerMessage message) {
                    // Dispatches on the message's type: down, up and move become the engine's
                    // pointer calls, with both the virtual and canvas-relative coordinates; wheel
                    // messages scroll the windows. Other messages are ignored, and null is always
                    // returned.
                    if (message instanceof MouseOrTouchEventMessage) {
                        MouseOrTouchEventMessage tmp = (MouseOrTouchEventMessage) message;
                        if (tmp.getType() == MouseOrTouchEventMessage.TYPE_MOUSEORTOUCHDOWN) {
                            PrivabexEngineCoreLoader.getInstance().onPointerDown(tmp.isButtonRight(), tmp.getEventX(), tmp.getEventY(), tmp.getTouchId(), tmp.getEventXRelativeToMainCanvas(), tmp.getEventYRelativeToMainCanvas());
                        } else if (tmp.getType() == MouseOrTouchEventMessage.TYPE_MOUSEORTOUCHUP) {
                            PrivabexEngineCoreLoader.getInstance().onPointerUp(tmp.isButtonRight(), tmp.getEventX(), tmp.getEventY(), tmp.getTouchId(), tmp.getEventXRelativeToMainCanvas(), tmp.getEventYRelativeToMainCanvas());
                        } else if (tmp.getType() == MouseOrTouchEventMessage.TYPE_MOUSEORTOUCHMOVE) {
                            PrivabexEngineCoreLoader.getInstance().onPointerMove(tmp.getEventX(), tmp.getEventY(), tmp.getTouchId(), tmp.getEventXRelativeToMainCanvas(), tmp.getEventYRelativeToMainCanvas());
                        }
                    } else if (message instanceof MouseWheelEventMessage) {
                        MouseWheelEventMessage tmp = (MouseWheelEventMessage) message;
                        PrivabexEngineCoreLoader.getInstance().scrollWindows(tmp.getDeltaY());
                    }
                    return null;
                }
            };
        }
        return messageChannel;
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public void setMainLoop(Callback callback) {
        Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), 'e', (char) Math.abs(116),
                (char) (int) Math.abs(116L), (char) Math.abs(105), (char) Math.abs(110), (char) (int) Math.abs(103L),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(114.0), 'e', 'n', 'd', (char) Math.abs(101),
                (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0F), (char) Math.abs(114),
                (char) (int) Math.abs(32.0), (char) (int) Math.abs(99L), 'a', (char) (int) Math.abs(108.0F),
                (char) (int) Math.abs(108.0F), (char) (int) Math.abs(98.0), (char) Math.abs(97),
                (char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0F)}));
        GameClientApp.pendingCallback = callback;
    }

    @Override
    public PlatformFacebook getFacebook() {
        return null;
    }

    @Override
    public CometConnection getCometConnection() {
        if (cometConnection == null) {
            cometConnection = new CometSocketClient();
        }
        return cometConnection;
    }

    @Override
    public String getDeviceModel() {
        return null;
    }

    @Override
    public ExceptionReporter getInputDevice() {
        if (errorReporter == null) {
            errorReporter = createExceptionReporter();
        }
        return errorReporter;
    }

    /**
     * Builds the platform's error reporter on first use; platforms override it to add their own
     * reporting.
     */
    protected ExceptionReporter createExceptionReporter() {
        return new ExceptionReporter();
    }

    @Override
    public void recordStatValue(Stats.StatsResource resource, String value) {
        com.brsanthu.googleanalytics.GoogleAnalytics analyticsTracker = this.analyticsTracker;
        if (analyticsTracker == null) {
            Log.info(new String(new char[]{(char) (int) Math.abs(67.0F), (char) Math.abs(97),
                    'n', (char) (int) Math.abs(110.0F), 'o', (char) (int) Math.abs(116.0F), ' ', 't',
                    (char) (int) Math.abs(114.0), 'a', 'c', (char) Math.abs(107), (char) (int) Math.abs(32.0F),
                    (char) Math.abs(97), 'n', (char) (int) Math.abs(97.0), 'l', (char) (int) Math.abs(121.0),
                    (char) (int) Math.abs(116L), 'i', (char) (int) Math.abs(99L), 's', ' ',
                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(105L), 't', (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(98.0), (char) (int) Math.abs(101.0), 'c', (char) (int) Math.abs(97.0F),
                    (char) Math.abs(117), (char) Math.abs(115), 'e', (char) (int) Math.abs(32.0F), 'a', 'n',
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(108L), (char) (int) Math.abs(121L),
                    (char) Math.abs(116), 'i', 'c', 's', (char) (int) Math.abs(32.0F), 'i', (char) Math.abs(115),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(110L), 'o', (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F),
                    (char) Math.abs(105), 't', (char) Math.abs(105), (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(108L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(122.0F),
                    (char) Math.abs(101), (char) (int) Math.abs(100L), (char) (int) Math.abs(58L),
                    (char) (int) Math.abs(32.0)}) + resource);
            return;
        }
        com.brsanthu.googleanalytics.request.GoogleAnalyticsRequest hit = analyticsTracker.pageView();
        hit.documentPath(new String(new char[]{(char) (int) Math.abs(47.0F)}) + resource.toString());
        com.brsanthu.googleanalytics.request.GoogleAnalyticsRequest hitWithPath = (com.brsanthu.googleanalytics.request.PageViewHit) hit;
        hitWithPath.clientId(clientId);
        com.brsanthu.googleanalytics.request.GoogleAnalyticsRequest hitWithClient = (com.brsanthu.googleanalytics.request.PageViewHit) hitWithPath;
        hitWithClient.customDimension(1, new String(new char[]{'L', (char) Math.abs(105), (char) (int) Math.abs(98L),
                (char) (int) Math.abs(71.0F), (char) (int) Math.abs(68.0F), (char) Math.abs(88), ' '})
                + Gdx.app.getType().toString());
        com.brsanthu.googleanalytics.request.GoogleAnalyticsRequest hitWithPlatform = (com.brsanthu.googleanalytics.request.PageViewHit) hitWithClient;
        hitWithPlatform.customDimension(2, System.getProperty(new String(new char[]{'o', (char) (int) Math.abs(115.0), '.',
                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(109L),
                (char) (int) Math.abs(101.0)}))
                + new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(40.0F)})
                + System.getProperty(new String(new char[]{(char) (int) Math.abs(111L), 's',
                (char) (int) Math.abs(46.0F), (char) Math.abs(118), (char) (int) Math.abs(101L), (char) Math.abs(114),
                (char) Math.abs(115), (char) Math.abs(105), 'o', (char) (int) Math.abs(110L)}))
                + new String(new char[]{(char) Math.abs(41)}));
        ((com.brsanthu.googleanalytics.request.PageViewHit) hitWithPlatform).sendAsync();
    }

    @Override
    public <T extends Serializable> String serialize(T stats) {
        try {
            return getJsonMapper().writer().writeValueAsString(stats);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T extends Serializable> T deserialize(String json, Class<T> type) {
        try {
            return getJsonMapper().readValue(json, type);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the single ShapeRenderer, set to the given matrices. It is built once with room for
     * 5000 vertices and the custom shader. Its begin ends any active sprite batch, since both
     * would otherwise draw at once, and it records the shape type so polygon can switch between
     * outline and fill.
     */
    public ShapeRenderer getShapeRenderer(final Matrix4 projectionMatrix, final Affine2 transform) {
        if (renderer == null) {
            renderer = new ShapeRenderer(5000, createShader()) {
                ShapeRenderer.ShapeType shapeType;
                EarClippingTriangulator triangulator = new EarClippingTriangulator();

                @Override
                public void begin(ShapeType type) {
                    if (currentBatch != null) {
                        endBatch();
                    }
                    super.begin(type);
                    shapeType = type;
                }

                @Override
                public void set(ShapeType type) {
                    super.set(type);
                    shapeType = type;
                }

                @Override
                public void polygon(float[] vertices, int offset, int count) {
                    float[] useVertices = vertices;
                    // Only Filled and Line are supported; Point mode is refused before any vertex
                    // is emitted.
                    if (shapeType != ShapeType.Filled && shapeType != ShapeType.Line) {
                        throw new GdxRuntimeException(new String(new char[]{'M', 'u', 's',
                                (char) (int) Math.abs(116.0F), (char) Math.abs(32), (char) (int) Math.abs(99.0F), 'a',
                                'l', (char) (int) Math.abs(108L), (char) (int) Math.abs(32.0), (char) Math.abs(98), 'e',
                                'g', (char) Math.abs(105), 'n', (char) (int) Math.abs(40.0),
                                (char) (int) Math.abs(83.0F), 'h', (char) (int) Math.abs(97L), (char) Math.abs(112),
                                'e', 'T', (char) Math.abs(121), (char) Math.abs(112), (char) (int) Math.abs(101.0F),
                                (char) Math.abs(46), (char) (int) Math.abs(70.0), (char) (int) Math.abs(105.0), 'l',
                                (char) (int) Math.abs(108.0F), 'e', (char) (int) Math.abs(100.0F), ')',
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(111L), 'r', ' ', 'b',
                                (char) (int) Math.abs(101.0), (char) (int) Math.abs(103L), (char) (int) Math.abs(105.0),
                                (char) (int) Math.abs(110.0), (char) (int) Math.abs(40.0), (char) (int) Math.abs(83.0F),
                                (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97.0), 'p', 'e', 'T',
                                (char) Math.abs(121), (char) (int) Math.abs(112.0), (char) Math.abs(101),
                                (char) (int) Math.abs(46.0), 'L', (char) (int) Math.abs(105.0F), 'n', 'e', ')'}));
                    }
                    // count is in floats, so 6 means three points, the least a polygon can have;
                    // an odd count leaves a point without its y.
                    if (count < 6) {
                        throw new IllegalArgumentException(new String(new char[]{(char) (int) Math.abs(80L),
                                (char) (int) Math.abs(111L), 'l', 'y', (char) (int) Math.abs(103L),
                                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0), 's',
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(109.0F),
                                (char) (int) Math.abs(117.0), 's', 't', (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(99L), 'o', (char) Math.abs(110), (char) (int) Math.abs(116.0),
                                'a', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F),
                                (char) (int) Math.abs(32.0F), 'a', (char) (int) Math.abs(116.0F),
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(108.0F),
                                (char) (int) Math.abs(101.0F), (char) Math.abs(97), (char) (int) Math.abs(115.0F),
                                (char) Math.abs(116), (char) (int) Math.abs(32L), (char) (int) Math.abs(51.0),
                                (char) Math.abs(32), (char) (int) Math.abs(112L), 'o', (char) (int) Math.abs(105.0),
                                (char) (int) Math.abs(110.0F), 't', (char) (int) Math.abs(115.0F),
                                (char) (int) Math.abs(32.0F), '(', (char) (int) Math.abs(119.0),
                                (char) (int) Math.abs(97.0), (char) (int) Math.abs(115.0), ' '}) + count / 2
                                + new String(new char[]{(char) (int) Math.abs(41L)}));
                    }
                    if (count % 2 != 0) {
                        throw new IllegalArgumentException(new String(new char[]{(char) (int) Math.abs(80.0F),
                                (char) (int) Math.abs(111L), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(121L),
                                (char) Math.abs(103), 'o', (char) (int) Math.abs(110.0F), 's',
                                (char) (int) Math.abs(32L), 'm', 'u', (char) (int) Math.abs(115L), 't',
                                (char) (int) Math.abs(32.0F), (char) Math.abs(104), (char) Math.abs(97),
                                (char) (int) Math.abs(118.0), 'e', (char) Math.abs(32), 'a',
                                (char) (int) Math.abs(110L), (char) Math.abs(32), (char) Math.abs(101), 'v',
                                (char) (int) Math.abs(101L), (char) (int) Math.abs(110L), (char) Math.abs(32), 'n',
                                (char) Math.abs(117), (char) (int) Math.abs(109.0), (char) (int) Math.abs(98.0),
                                (char) Math.abs(101), 'r', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111L),
                                (char) (int) Math.abs(102.0), ' ', (char) (int) Math.abs(118.0F),
                                (char) (int) Math.abs(101.0), (char) Math.abs(114), 't', (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(99.0), (char) (int) Math.abs(101.0F),
                                (char) (int) Math.abs(115.0), (char) (int) Math.abs(46.0)}));
                    }

                    // flush first if the remaining vertex capacity is too small
                    int requiredVertices = getRenderer().getMaxVertices() - getRenderer().getNumVertices();
                    // Despite its name, requiredVertices holds the remaining room. If fewer
                    // vertices remain than floats in the polygon, the batch is flushed by ending
                    // and restarting it with the same shape type.
                    if (requiredVertices < count) {
                        ShapeType useShapeType = shapeType;
                        end();
                        begin(useShapeType);
                    }
                    if (shapeType == ShapeType.Line) {
                        // Emits one segment per consecutive pair of points: with count 6 (three
                        // points) that is two segments, 0 to 1 and 1 to 2; the pair starting at
                        // the last point is skipped.
                        int n = offset + count;
                        for (int i = offset; i < n; i += 2) {
                            float x1 = useVertices[i];
                            float y1 = useVertices[i + 1];
                            int p = i + 2;
                            if (p >= n) continue;
                            float x2 = useVertices[p];
                            float y2 = useVertices[i + 3];
                            getRenderer().color(getColor());
                            getRenderer().vertex(x1, y1, 0);
                            getRenderer().color(getColor());
                            getRenderer().vertex(x2, y2, 0);
                        }
                    } else {
                        // The polygon is copied to its own array first, so the closing and
                        // filtering below never modify the caller's array.
                        if (offset != 0 || count != useVertices.length) {
                            useVertices = Arrays.copyOfRange(vertices, offset, offset + count);
                        }
                        // Make sure polygon is closed
                        if (useVertices[0] != useVertices[useVertices.length - 2] || useVertices[1] != useVertices[useVertices.length - 1]) {
                            // Appends a copy of the first point at the end; for a square
                            // (0,0),(10,0),(10,10),(0,10) this adds (0,0) as a fifth point.
                            float[] n = new float[useVertices.length + 2];
                            for (int i = 0; i < useVertices.length; i++) {
                                n[i] = useVertices[i];
                            }
                            n[n.length - 2] = n[0];
                            n[n.length - 1] = n[1];
                            useVertices = n;
                        }
                        // Remove points closer than one unit to the previous kept point; the first point is skipped
                        float[] temp = new float[useVertices.length];
                        int j = 0;
                        // Starting at the second point works because the closing copy at the end
                        // stands in for the first: the square becomes (10,0),(10,10),(0,10),(0,0),
                        // four points for the triangulator, and an input that was already closed
                        // ends up the same.
                        for (int i = 2; i < useVertices.length; i += 2) {
                            if (j > 0) {
                                // A point is dropped only when it is less than one unit from the
                                // last kept point on both axes, so near-duplicate points don't
                                // reach the triangulator.
                                if (Math.abs(temp[j - 2] - useVertices[i]) < 1 && Math.abs(temp[j - 1] - useVertices[i + 1]) < 1) {
                                    continue;
                                }
                            }
                            temp[j] = useVertices[i];
                            temp[j + 1] = useVertices[i + 1];
                            j += 2;
                        }
                        if (j != useVertices.length) {
                            useVertices = Arrays.copyOf(temp, j);
                        }
                        // The triangulator returns point indices in triples; each index times two
                        // gives the x offset in the float array, plus one the y.
                        ShortArray triangles = triangulator.computeTriangles(useVertices);
                        for (int i = 0; i < triangles.size - 2; i += 3) {
                            float x1 = useVertices[triangles.get(i) * 2];
                            float y1 = useVertices[triangles.get(i) * 2 + 1];
                            float x2 = useVertices[triangles.get(i + 1) * 2];
                            float y2 = useVertices[triangles.get(i + 1) * 2 + 1];
                            float x3 = useVertices[triangles.get(i + 2) * 2];
                            float y3 = useVertices[triangles.get(i + 2) * 2 + 1];
                            triangle(x1, y1, x2, y2, x3, y3);
                        }
                    }
                }
            };
        }
        // The field keeps the reference rather than a copy, so a matrix changed in place compares
        // equal to itself and is not pushed again.
        if (!TextUtils.equalsNullSafe(this.projectionMatrix, projectionMatrix)) {
            renderer.setProjectionMatrix(projectionMatrix);
            this.projectionMatrix = projectionMatrix;
        }
        if (!TextUtils.equalsNullSafe(this.transform, transform)) {
            // The Affine2 is widened into a fresh Matrix4 each time it changes; the same caching
            // as for the projection applies.
            renderer.setTransformMatrix(new Matrix4().set(transform));
            this.transform = transform;
        }
        return renderer;
    }

    @Override
    public boolean handleStacktrace(Throwable throwable, List<StacktraceItem> stacktrace) {
        return false;
    }

    /**
     * One scheduler per platform, built on first use.
     */
    public TaskScheduler getTaskScheduler() {
        if (taskScheduler == null) {
            taskScheduler = new TaskScheduler();
        }
        return taskScheduler;
    }

    @Override
    public RequestDispatcher getNetworkManager() {
        return new HttpRequestClient();
    }

    @Override
    public boolean isWorkerThread() {
        return worker.get() != null;
    }

    @Override
    public void markWorkerThread() {
        worker.set(true);
    }

    /**
     * Shared mapper for saves, properties and serialize/deserialize, built once. It embeds type
     * ids for non-final types and binds fields directly, with getters and setters switched off, so
     * the JSON mirrors the classes' field names.
     */
    public ObjectMapper getJsonMapper() {
        if (jsonMapper == null) {
            jsonMapper = new ObjectMapper();
            // Type ids may name only the game's own classes, collections, maps and arrays.
            jsonMapper.activateDefaultTyping(BasicPolymorphicTypeValidator.builder().allowIfSubType("privabex.engine.client.")
                    .allowIfSubType(Collection.class).allowIfSubType(Map.class).allowIfSubTypeIsArray().build(),
                    ObjectMapper.DefaultTyping.NON_FINAL);
            // With this set, fields marked transient are left out of the JSON entirely.
            jsonMapper.configure(MapperFeature.PROPAGATE_TRANSIENT_MARKER, true);
            // Fields of any visibility are read and written, so renaming a private field changes
            // the JSON and stops older saves from restoring that value.
            jsonMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
            jsonMapper.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE);
            jsonMapper.setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);
            jsonMapper.setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE);
            SimpleModule module;
            (module = new SimpleModule()).addKeySerializer(WeaponType.class, new ObjectSerializer<WeaponType>());
            module.addKeyDeserializer(WeaponType.class, new ObjectDeserializer());
            module.addKeySerializer(Profile.class, new ObjectSerializer<Profile>());
            module.addKeyDeserializer(Profile.class, new ObjectDeserializer());
            jsonMapper.registerModule(module);
        }
        return jsonMapper;
    }

    @Override
    public WorkerManager.EngineHost createEngineHost() {
        return new WorkerManager.EngineHost() {
            private ICanvas measureCanvas = createCanvas(1, 1, true, false);

            @Override
            public ImageManager createImageManager() {
                // Hands out the real manager field, which is still null until getImageManager has
                // run once.
                return imageManager;
            }

            @Override
            public ICanvas createCanvas(int width, int height, boolean opaque, boolean filtered) {
                return LibgdxPlatform.this.createCanvas(width, height, opaque, filtered, true);
            }

            @Override
            public void send(WorkerMessage message) {
                messageChannel.enqueue(message);
            }

            @Override
            public WorkerMessage request(WorkerMessage message) {
                if (message instanceof MeasureTextRequest) {
                    MeasureTextRequest measureTextRequest = (MeasureTextRequest) message;
                    measureCanvas.setFont(measureTextRequest.getFont());
                    double width = measureCanvas.measureText(measureTextRequest.getText());
                    // The measured width is truncated, so 42.7 becomes 42 in the response.
                    return new MeasureTextResponse(measureTextRequest, (int) width);
                } else if (message instanceof SetupInputProcessingMessage) {
                    SetupInputProcessingMessage tmp = (SetupInputProcessingMessage) message;
                    // The worker sends its virtual size, which setupInputProcessing uses to scale
                    // touches into virtual units.
                    setupInputProcessing(tmp.getWidth(), tmp.getHeight());
                } else if (message instanceof MouseMoveListenerEnableMessage) {
                    MouseMoveListenerEnableMessage tmp = (MouseMoveListenerEnableMessage) message;
                    setMouseMoveEnabled(tmp.isEnable());
                } else if (message instanceof KeyPressRequest) {
                    KeyPressRequest tmp = (KeyPressRequest) message;
                    PrivabexEngineCoreLoader.getInstance().onKeyEvent(tmp.getType());
                } else if (message instanceof AlertMessage) {
                    AlertMessage tmp = (AlertMessage) message;
                    showAlertDialog(tmp.getText());
                } else if (message instanceof TextInputCreateMessage || message instanceof TextInputRemoveMessage) {
                    handleTextInputMessage(message);
                }
                return null;
            }
        };
    }

    @Override
    public void openUrl(String url) {
        Gdx.net.openURI(url);
    }

    @Override
    public GameLoop createGameLoop(GameLoop.LoopTask loopTask) {
        return new TaskScheduler.ScheduledTask(loopTask);
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** The tick counts from here, so the int stays positive and does not wrap in a session. */
    private final long tickOrigin = System.currentTimeMillis();

    @Override
    public int getCurrentTick() {
        // Milliseconds since the platform was built; the int stays positive until about 2^31 ms,
        // roughly 24.8 days.
        return (int) (System.currentTimeMillis() - tickOrigin);
    }

    /**
     * This platform keeps no status line of its own, so the loader draws none.
     */
    @Override
    public String getStatusMessage() {
        return null;
    }

    public void simulateEnterKey() {
        // Replays ENTER through the game key handler, so it queues an ENTER key event exactly as a
        // real press would; before input setup there is no handler and nothing happens.
        InputAdapter adapter = keyHandler;
        if (adapter != null) {
            adapter.keyDown(Input.Keys.ENTER);
        }
    }

    @Override
    public int getSafeAreaInset() {
        // 220 units when enabled, else 0; renderTextInputs only checks whether the value is above
        // zero.
        return safeAreaInsetEnabled ? 220 : 0;
    }

    @Override
    public PlatformUi getDialogs() {
        // No dialog service here; alerts use showAlertDialog instead.
        return null;
    }

    @Override
    public FacebookLoginFlowAbstract getFacebookLogin() {
        // A new login handler per call.
        return new FacebookLoginHandler();
    }

    @Override
    public SoundManager getSoundManager() {
        // Built on first use; disposeResources stops its worker and clears the field, so a later
        // call builds a new one.
        if (soundManager == null) {
            soundManager = new privabex.engine.client.platform.android.SoundManager();
        }
        return soundManager;
    }

    @Override
    public PlatformName getPlatformName() {
        return PlatformName.LIBGDX;
    }

    public Pixmap.Format getPixelFormat() {
        // Every pixmap this platform creates expects RGBA8888.
        return Pixmap.Format.RGBA8888;
    }

    @Override
    public void setCursor(PrivabexEngineCoreLoader.MouseCursor cursor) {
    }

    /**
     * Returns the shared sprite batch, begun with the given projection and transform. It is
     * restarted only when a matrix differs from the last one applied or no batch is active; two
     * calls with the same matrices return the running batch, so draws keep accumulating in one
     * flush.
     */
    TextureTrackingBatch getBatch(Matrix4 matrix4, Affine2 affine2) {
        if (defaultBatch == null) {
            defaultBatch = new TextureTrackingBatch(100);
        }
        if (!matrix4.equals(this.matrix4) || !TextUtils.equalsNullSafe(this.affine2, affine2) || currentBatch == null) {
            // The batch is ended before its matrices change so sprites already queued are flushed
            // with the matrices they were drawn under.
            endBatchIfActive();
            if (!matrix4.equals(this.matrix4)) {
                defaultBatch.setProjectionMatrix(matrix4);
                this.matrix4 = matrix4;
            }
            if (!TextUtils.equalsNullSafe(this.affine2, affine2)) {
                defaultBatch.setTransformMatrix(new Matrix4().set(affine2));
                this.affine2 = affine2;
            }
            beginBatch(defaultBatch);
        }
        return defaultBatch;
    }

    @Override
    public TextInputBase createTextInput(final Widget targetWidget, final LayoutElement.LayoutContainer container, int maxCharacters, boolean password, boolean unusedFlag) {
        if(isWorkerMode()) {
            TextInputBase widget = new TextInputProxy(targetWidget, container) {
                @Override
                protected Position getPosition() {
                    return TextInputWidget.computePosition(targetWidget, container);
                }
            };
            getMessageQueue().send(new TextInputCreateMessage(widget.getInputId(), new Size(container.getPreferredWidth(), container.getPreferredHeight()), maxCharacters, password));
            return widget;
        }
        return createTextField(targetWidget, container, maxCharacters, password);
    }

    /**
     * Moves everything logged so far into swap and empties log in one locked step. The same swap
     * builder is returned each time, so its contents must be used before the next call overwrites
     * them.
     */
    public StringBuilder swapLogBuffer() {
        synchronized (log) {
            swap.delete(0, swap.length());
            swap.append(log);
            log.delete(0, log.length());
            return swap;
        }
    }

    // begin/end are driven by the platform through beginRaw/endRaw
    class TextureTrackingBatch extends SpriteBatch {

        /**
         * Textures drawn since the batch last began; endBatch clears it and isTextureInUse reads
         * it.
         */
        List<Texture> textures = new ArrayList<>();

        public TextureTrackingBatch(int size) {
            super(size);
        }

        /**
         * Real begin and end reach SpriteBatch only through these, which only beginBatch and
         * endBatch call.
         */
        private void beginRaw() {
            super.begin();
        }

        private void endRaw() {
            super.end();
        }

        /**
         * Left empty so outside calls to begin or end never unbalance the batch the platform
         * tracks.
         */
        @Override
        @Deprecated
        public void begin() {
        }

        @Override
        @Deprecated
        public void end() {
        }

    }

    /**
     * Work queued through addCleanupCallback and run once by runCleanupCallbacks.
     */
    public interface CleanupCallback {
        void cleanup();
    }
}
