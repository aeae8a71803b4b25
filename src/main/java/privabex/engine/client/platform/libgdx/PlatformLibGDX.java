/*
 * Implements the engine's Platform on libGDX, and can run split between a main thread that owns GL
 * and input and a worker thread, chosen by workerMode. In worker mode, canvas creation and drawing
 * become serialized text operations that the worker module appends to queuedCanvasOps and the main
 * side takes out through drainCanvasOperations. Input events, alerts and text-input requests
 * travel as WorkerMessages through WorkerManager. On the main thread the class tracks the one open
 * SpriteBatch and bound FrameBuffer, ending one before another starts so draws keep their order
 * and target. It also covers Preferences-backed cookies, locally stored game states, JSON mapping,
 * analytics and a cached connectivity probe.
 */
package privabex.engine.client.platform.libgdx;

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
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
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

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.PrivabexEngineGDX;
import privabex.engine.client.ajax.AJAXClient;
import privabex.engine.client.ajax.comet.CometClient2;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain.message.StacktraceItem;
import privabex.engine.client.domain.message.command.GamestateUpdateRequest;
import privabex.engine.client.integration.facebook.FacebookLoginFlowAbstract;
import privabex.engine.client.map.CustomMapInstance;
import privabex.engine.client.map.MapInstance;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.map.MapInstanceFactory;
import privabex.engine.client.map.SimpleMapInstance;
import privabex.engine.client.multiplayer.MultiplayerSession;
import privabex.engine.client.pathfinder.Graph;
import privabex.engine.client.platform.ExceptionHandler;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.JsonArray;
import privabex.engine.client.platform.JsonNode;
import privabex.engine.client.platform.Logger;
import privabex.engine.client.platform.Platform;
import privabex.engine.client.platform.PlatformHelper;
import privabex.engine.client.platform.PlatformName;
import privabex.engine.client.platform.PlatformNameResolver;
import privabex.engine.client.platform.PlatformService;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.platform.libgdx.integration.facebook.FacebookLoginFlowGDX;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.ui.dialog2.TextInputNative;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StackTraceFormatter;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.worker.TaskExecutor;
import privabex.engine.client.worker.WorkerManager;
import privabex.engine.client.worker.WorkerModuleAbstract;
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
import privabex.engine.client.worker.proxy.CanvasProxy;
import privabex.engine.client.worker.proxy.CanvasProxyOperation;
import privabex.engine.client.worker.proxy.ImageProxyManager;
import privabex.engine.client.worker.proxy.TextInputProxy;

public abstract class PlatformLibGDX implements Platform {

	private TimerGDXManager timerManager;
	/**
	 * Only markWorkerThread sets this, and only for the calling thread. isWorkerThread treats any
	 * non-null value as a worker, so a thread that never called it reads null and counts as main.
	 */
	private ThreadLocal<Boolean> workerThreadFlag = new ThreadLocal<>();
	/**
	 * The worker module's postCanvasOperationBatch appends serialized operations here and
	 * drainCanvasOperations empties it; both lock on this builder. Its length also drives
	 * isMainModuleNotReady.
	 */
	private StringBuilder queuedCanvasOps = new StringBuilder(1024 * 4);
	
	/**
	 * The batch currently between begin4real and end4real, or null. beginSpriteBatch,
	 * endSpriteBatch and the shape renderer's begin keep at most one open.
	 */
	private PrivabexEngineSpriteBatch spriteBatch;
	/**
	 * The buffer bound through beginFrameBuffer, or null after endFrameBuffer.
	 */
	private PrivabexEngineFrameBuffer frameBuffer;
	/**
	 * Set the first time the queue passes 5*1024*1024 characters so the report is sent once;
	 * nothing in this class resets it.
	 */
	boolean canvasQueueOverflowed;
	
	/**
	 * Built once by getImageManager in worker mode; it delegates asset building to imageManager.
	 */
	ImageProxyManager proxyImageManager;

	/**
	 * SpriteBatch whose public begin and end do nothing, so drawing code may call them freely
	 * while the platform alone opens and closes the real batch through begin4real and end4real.
	 */
	class PrivabexEngineSpriteBatch extends SpriteBatch {

		/**
		 * Cleared by endSpriteBatch after the real end. isTextureWaitingFlush consults it only
		 * while this batch is the active one.
		 */
		List<Texture> texturesWaitingToFlush = new ArrayList();
		
		public PrivabexEngineSpriteBatch(int size) {
			super(size);
		}

		@Override
		@Deprecated
		public void begin() {
			//Disallow normal begin()/end()
		}
		
		/**
		 * Reached only from beginSpriteBatch, which first ends any other open batch.
		 */
		private void begin4real() {
			super.begin();
		}
		
		@Override
		@Deprecated
		public void end() {
			//Disallow normal begin()/end()
		}
		
		private void end4real() {
			super.end();
		}
	}
	
	/**
	 * FrameBuffer whose binding goes through the platform, so pending sprite batches are flushed
	 * first and the platform always knows which buffer is bound.
	 */
	static class PrivabexEngineFrameBuffer extends FrameBuffer {

		public PrivabexEngineFrameBuffer(Pixmap.Format format, int width, int height, boolean hasDepth, boolean hasStencil) {
			super(format, width, height, hasDepth, hasStencil);
		}

		private void begin4real() {
			super.begin();
		}
		
		private void end4real() {
			super.end();
		}
		
		@Override
		public void begin() {
			// Routed to beginFrameBuffer without forcing, so beginning the buffer that is already
			// bound does nothing. Throws on a thread marked as worker because binding a frame
			// buffer needs the GL thread.
			if (PrivabexEngineCoreLoader.getPlatform().isWorkerThread()) {
				throw new RuntimeException("Trying to use frame buffer object in worker thread");
			}
			((PlatformLibGDX) PrivabexEngineCore.getPlatform()).beginFrameBuffer(this, false);
		}

		/**
		 * Passes true, so open batches are flushed and the buffer is bound again even when it is
		 * already the active one.
		 */
		public void beginForceFlushPreviousOperations() {
			((PlatformLibGDX) PrivabexEngineCore.getPlatform()).beginFrameBuffer(this, true);
		}
		
		/**
		 * Holds the exception when super.build() fails; stays null after a successful build.
		 */
		IllegalStateException invalidated;

		/**
		 * Flushes open batches first so buffer creation does not run while a sprite batch or
		 * another buffer is active. An IllegalStateException from libGDX is logged and kept in
		 * invalidated instead of propagating, so the constructor still returns.
		 */
		@Override
		protected void build() {
			if (PrivabexEngineCoreLoader.getPlatform().isWorkerThread()) {
				throw new RuntimeException("Trying to use frame buffer object in worker thread");
			}			
			((PlatformLibGDX) PrivabexEngineCore.getPlatform()).flushPendingBatches();
			try {
				super.build();
			}
			catch (IllegalStateException e) {
				Logger2.error("FrameBuffer object build() failed, probably during application restore, marking object for re-creation: " + e);
				invalidated = e;
			}
		}

		@Override
		public void end() {
			//Disallow normal begin()/end()
		}

		/**
		 * Ends whichever buffer the platform records as bound, not necessarily this instance. With
		 * no buffer bound, frameBuffer is null and endFrameBuffer throws NullPointerException.
		 */
		public void endAndForceFlush() {
			((PlatformLibGDX) PrivabexEngineCore.getPlatform()).endFrameBuffer();
		}
		
	}
	
	/**
	 * Created on demand. disposeResources clears the field before shutdown, so a later
	 * getTaskExecutor builds a fresh executor.
	 */
	private TaskExecutorGDX taskExecutor;
	private String storageNamespace;

	/**
	 * Sources added through registerAsyncResults are pulled once each, on the next
	 * pullPendingAsyncResults.
	 */
	public static interface HasAsyncResults {
		public void pullAsyncResults();
	}
	
	/**
	 * renderTextInputs reads the fallback flag and canvas from this on the main thread, so it must
	 * be set before the first render there.
	 */
	public PrivabexEngineGDX engine;
	private SoundManagerGDX soundManager;
	public ImageManagerGDX imageManager;
	private Logger logger;
	private ExceptionHandler exceptionHandler;

	/**
	 * Time of the last real probe in isOnline. It starts at 0, so the first call always probes.
	 */
	private long lastConnectivityCheck;
	private boolean online;
	/**
	 * Guarded by the instance lock through the synchronized register and pull methods. Being a
	 * set, the same source registered twice before a pull is pulled once.
	 */
	private Set<HasAsyncResults> pendingResults = new HashSet();
	
	/**
	 * Exists only while at least one alert is open. touchForwarder sends touches here first
	 * whenever it is non-null.
	 */
	private Stage dialogStage;
	/**
	 * Holds the libGDX text fields; created on first use and kept for the life of the platform.
	 */
	private Stage inputStage;
	
	/**
	 * Alerts shown and not yet answered. renderAlerts draws only while this is positive, and the
	 * answer that brings it to zero disposes dialogStage.
	 */
	private int alertCount;
	/**
	 * Built once by buildTextInput and shared by every text field after that.
	 */
	private TextField.TextFieldStyle textInputStyle;
	private boolean softKeyboardVisible;
	private ObjectMapper jsonMapper;
	private SocketClientGDX socketClient;
	private Preferences preferences;
	private boolean mouseMoveEnabled;
	/**
	 * Main-side text fields created on worker request, keyed by the id of the worker's proxy.
	 * renderTextInputs resolves proxies through this map.
	 */
	private Map<String, TextInputGDX> managedTextInputs = new HashMap();
	
	/**
	 * Reused as the target buffer each time a worker-side render serializes a TEXTINPUTDRAW
	 * operation.
	 */
	private StringBuilder textInputDrawBuffer = new StringBuilder();
	
	private com.brsanthu.googleanalytics.GoogleAnalytics analyticsTracker;
	private String analyticsClientId;
	/**
	 * The single sprite batch handed out by getSpriteBatch, created with size 100.
	 */
	private PrivabexEngineSpriteBatch batch;
	/**
	 * The projection and transform last applied to batch. getSpriteBatch compares new arguments
	 * with these to decide whether to end the batch and upload new matrices.
	 */
	private Matrix4 lastProjection;
	private Affine2 lastTransform;
	private ShapeRenderer shapeRenderer;
	/**
	 * The shape renderer's counterparts, compared null-safely by getShapeRenderer.
	 */
	private Matrix4 lastShapeProjection;
	private Affine2 lastShapeTransform;
	private boolean workerMode;
	
	/**
	 * When workerMode is true, createCanvas, createTextInput and getImageManager hand out proxies
	 * instead of native objects.
	 */
	public PlatformLibGDX(boolean workerMode) {
		this.workerMode = workerMode;
	}
	
	/**
	 * On first use builds the shared style from three solid-colour textures (white 1x1, blue 1x1,
	 * black 1x40) and the default canvas font. Each Pixmap is disposed once its Texture has been
	 * uploaded; the Textures stay alive inside the style. Every call then creates a new
	 * TextInputGDX on the input stage.
	 */
	private TextInputGDX buildTextInput(Dialog dialog, Element.ElementContainer placeholder, int maxLength, boolean multiline) {
		if (textInputStyle == null) {
			Pixmap bg = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
			bg.setColor(Color.WHITE);
			bg.fill();
			TextureRegionDrawable textFieldBackground = new TextureRegionDrawable(new TextureRegion(new Texture(bg)));
			bg.dispose();

			Pixmap cursor = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
			cursor.setColor(Color.BLUE);
			cursor.fill();
			TextureRegionDrawable cursorDrawable = new TextureRegionDrawable(new TextureRegion(new Texture(cursor)));
			cursor.dispose();

			Pixmap selection = new Pixmap(1, 40, Pixmap.Format.RGBA8888);
			selection.setColor(Color.BLACK);
			selection.fill();
			TextureRegionDrawable selectionDrawable = new TextureRegionDrawable(new TextureRegion(new Texture(selection)));
			selection.dispose();

			Pixmap highlight = new Pixmap(1, 40, Pixmap.Format.RGBA8888);
			highlight.dispose();
			BitmapFont font = CanvasGDX.getDefaultFont();

			textInputStyle = new TextField.TextFieldStyle(
					font,
					Color.BLACK, 
					selectionDrawable, 
					cursorDrawable,
					textFieldBackground);
		}
		
		TextInputGDX tig = new TextInputGDX(dialog, placeholder, maxLength, multiline, getInputStage(), textInputStyle);		
		return tig;
	}
	
	/**
	 * Main-side setter reached through MouseMoveListenerEnableMessage; mouseMoved in
	 * keyInputAdapter returns early while it is false.
	 */
	private void setMouseMoveEnabledFlag(boolean enabled) {
		this.mouseMoveEnabled = enabled;
	}
	
	/**
	 * Binding the buffer already active is skipped unless forced. An open sprite batch with no
	 * buffer bound is refused with IllegalStateException. Otherwise the open batch and any bound
	 * buffer are ended first, so draws already queued land in the target they were issued for
	 * before the new buffer takes over.
	 */
	private void beginFrameBuffer(PrivabexEngineFrameBuffer fb, boolean flushBatchesEvenIfSameBufferAlreadyActive) {
		if (fb.equals(frameBuffer) && !flushBatchesEvenIfSameBufferAlreadyActive) {
			return;
		}
		if (spriteBatch != null && frameBuffer == null) {
			throw new IllegalStateException();			
		}
		flushPendingBatches();
		fb.begin4real();
		frameBuffer = fb;
	}
	
	/**
	 * Needs a bound buffer; called with none, frameBuffer is null and this throws
	 * NullPointerException.
	 */
	private void endFrameBuffer() {
		frameBuffer.end4real();
		frameBuffer = null;
	}
	
	private ShaderProgram shaderProgram;
	
	/**
	 * Compiles the shape-renderer shader pair from internal files on first call and returns the
	 * same program afterwards. A failed compile throws with the shader log.
	 */
	private ShaderProgram getShaderProgram() {
		if (shaderProgram == null) {
			shaderProgram = new ShaderProgram(Gdx.files.internal("gdx_assets/gdx_fonts/shader_shaperenderer_pma.vert"), Gdx.files.internal("gdx_assets/gdx_fonts/shader_shaperenderer_pma.frag"));
			if (!shaderProgram.isCompiled()) {
	            throw new RuntimeException("Shader compilation failed:\n" + shaderProgram.getLog());
	        }			
		}
		return shaderProgram;
	}
	
	/**
	 * Named by getPlatformId; getCookie, setCookie and removeCookie all go through this one
	 * Preferences object.
	 */
	private Preferences getPreferences() {
		if (preferences == null) {
			preferences = Gdx.app.getPreferences(getPlatformId());		
		}
		return preferences;
	}
	
	/**
	 * The stage's touch handlers flip y with Gdx.graphics.getHeight() - screenY before passing it
	 * on. Example: on a 720-pixel-high window a touch at screenY 100 reaches Stage.touchDown as
	 * 620.
	 */
	private Stage getInputStage() {
		if (inputStage == null) {
			inputStage = new Stage(new StretchViewport(PrivabexEngineCoreLoader.getInstance().getViewportWidth(), PrivabexEngineCoreLoader.getInstance().getViewportHeight())) {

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
			// A capture listener sees each touch before its target. Any touch that does not land
			// on a TextField clears keyboard focus, and returning false lets the event carry on to
			// its target.
			inputStage.getRoot().addCaptureListener(new InputListener() {
			    @Override
			    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
			        if (!(event.getTarget() instanceof TextField)) {
			        	inputStage.setKeyboardFocus(null);
			        }
			        return false;
			    }
			});
		}
		return inputStage;
	}
	
	/**
	 * Created on demand; when the last alert is answered, showAlertDialog's result handler
	 * disposes and nulls it, so the next alert makes a new one.
	 */
	private Stage getDialogStage() {
		if (dialogStage == null) {
			dialogStage = new Stage(new StretchViewport(PrivabexEngineCoreLoader.getInstance().getViewportWidth(), PrivabexEngineCoreLoader.getInstance().getViewportHeight()));
		}
		return dialogStage;
	}

	/**
	 * Main-side handler for worker text-input requests. A create builds a real TextInputGDX in a
	 * BaseDialog with no size and a VerticalContainer of the requested size, then registers it
	 * under the worker's id. A second create with the same id replaces the map entry, leaving the
	 * earlier widget unreachable through the map. A remove drops the widget, or logs when the id
	 * is unknown.
	 */
	private void handleTextInputMessage(WorkerMessage msg) {
		if (msg instanceof TextInputCreateMessage) {
			TextInputCreateMessage tim = (TextInputCreateMessage) msg;
			TextInputGDX tin = buildTextInput(new BaseDialog((Size) null), new VerticalContainer(tim.getSize()), tim.getMaxLength(), tim.isMultiline());
			tin.setId(tim.getId());
			managedTextInputs.put(tim.getId(), tin);
			Logger2.info("Created managed text input with id '" + tim.getId() + "'");
		}
		else if (msg instanceof TextInputRemoveMessage) {
			TextInputRemoveMessage trm = (TextInputRemoveMessage) msg;
			TextInputNative tin = managedTextInputs.remove(trm.getId());
			if (tin != null) {
				tin.remove();
				Logger2.info("Removed managed text input with id '" + tin.getId() + "'");
			}
			else {
				PrivabexEngineCore.logMessage("Could not remove text input as it was not found with ID '" + trm.getId() + "' (total managed text inputs = " + managedTextInputs.size() + ")");
			}
		}
	}
	
	/**
	 * Installs touchForwarder, then the input stage, then keyInputAdapter. InputMultiplexer stops
	 * at the first processor that returns true, so open dialogs get touches first, then text
	 * fields, then the game. maxWidth and maxHeight set the logical coordinate space that screen
	 * positions are scaled into.
	 */
	private void setupInputProcessing(final int maxWidth, final int maxHeight) {
		
		InputMultiplexer im = new InputMultiplexer() {
			@Override
			public boolean keyDown(int keycode) {
				// A RuntimeException from any processor's keyDown goes to the exception handler
				// and the key counts as unhandled, instead of escaping into libGDX's loop.
				try {
					return super.keyDown(keycode);
				}
				catch (RuntimeException e) {
					PlatformLibGDX.this.getExceptionHandler().onUncaughtException(e);
					return false;
				}
			}
		};
		
		im.addProcessor(touchForwarder);		
		im.addProcessor(getInputStage());		
		im.addProcessor(keyInputAdapter = new InputAdapter() {

			@Override
			public boolean keyDown(int keycode) {
				// Recognised keys become a KeyPressRequest posted through the worker module's
				// postMessageToMain. handleMessageFromWorker below turns that request into
				// onKeyPress.
				PrivabexEngineCoreLoader.KeyEvent key = null;
				try {
					//Arrow keys and W/A/S/D move
					if (keycode == Input.Keys.P) {
						key = PrivabexEngineCoreLoader.KeyEvent.P;
					}
					else if (keycode == Input.Keys.W || keycode == Input.Keys.UP) {
						key = PrivabexEngineCoreLoader.KeyEvent.UP_PRESSED;
					}
					else if (keycode == Input.Keys.S || keycode == Input.Keys.DOWN) {
						key = PrivabexEngineCoreLoader.KeyEvent.DOWN_PRESSED;
					}
					else if (keycode == Input.Keys.A || keycode == Input.Keys.LEFT) {
						key = PrivabexEngineCoreLoader.KeyEvent.LEFT_PRESSED;
					}
					else if (keycode == Input.Keys.D || keycode == Input.Keys.RIGHT) {
						key = PrivabexEngineCoreLoader.KeyEvent.RIGHT_PRESSED;
					}
					else if (keycode == Input.Keys.SPACE) {
						// Runs keyCallback straight away on the input thread; key stays null, so
						// nothing is posted.
						if (keyCallback != null) {
							keyCallback.perform();
						}
					}
					else if (keycode == Input.Keys.ENTER) {
						key = PrivabexEngineCoreLoader.KeyEvent.ENTER;
					}
					else if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.F1) {
						key = PrivabexEngineCoreLoader.KeyEvent.ESCAPE;
					}
					else {
						// Unmapped keys are logged, and the handler still returns true as it does
						// for every key.
						Logger2.info("Unsupported key, code " + keycode);
					}
					
					if (key != null) {
						PlatformLibGDX.this.getWorkerModule().postMessageToMain(new KeyPressRequest(key));
					}
				}
				catch (Throwable e) {
					PlatformLibGDX.this.getExceptionHandler().onUncaughtException(e);
				}
				return true;
			}

			@Override
			public boolean keyUp(int keycode) {
				try {
					// Releasing either vertical key posts both UP_RELEASED and DOWN_RELEASED, and
					// either horizontal key posts both LEFT_RELEASED and RIGHT_RELEASED. Releasing
					// any other key posts nothing.
					if (keycode == Input.Keys.UP || keycode == Input.Keys.W || keycode == Input.Keys.DOWN || keycode == Input.Keys.S) {
						PlatformLibGDX.this.getWorkerModule().postMessageToMain(new KeyPressRequest(PrivabexEngineCoreLoader.KeyEvent.UP_RELEASED));
						PlatformLibGDX.this.getWorkerModule().postMessageToMain(new KeyPressRequest(PrivabexEngineCoreLoader.KeyEvent.DOWN_RELEASED));
					}
					else if (keycode == Input.Keys.LEFT || keycode == Input.Keys.A || keycode == Input.Keys.RIGHT || keycode == Input.Keys.D) {
						PlatformLibGDX.this.getWorkerModule().postMessageToMain(new KeyPressRequest(PrivabexEngineCoreLoader.KeyEvent.LEFT_RELEASED));
						PlatformLibGDX.this.getWorkerModule().postMessageToMain(new KeyPressRequest(PrivabexEngineCoreLoader.KeyEvent.RIGHT_RELEASED));						
					}
				}
				catch (Throwable e) {
					PlatformLibGDX.this.getExceptionHandler().onUncaughtException(e);
				}
				return true;
			}

			//Event types: 100 = down, 200 = move/drag, 300 = up
			@Override
			public boolean mouseMoved(int screenX, int screenY) {
				// Returning false while disabled lets other processors see the move. When enabled,
				// the event goes to the worker with pointer -1, since no touch is involved.
				if (!mouseMoveEnabled) {
					return false;
				}				
				try {
					// Scales to the logical size given at setup. Example: with maxWidth 800 in a
					// 1600-pixel-wide window, screenX 1000 becomes (int) (1000 * 0.5) = 500.
					int x = (int) (screenX * ((float) maxWidth / Gdx.graphics.getWidth()));
					int y = (int) (screenY * ((float) maxHeight / Gdx.graphics.getHeight()));
					MouseOrTouchEventMessage msg = new MouseOrTouchEventMessage(MouseOrTouchEventMessage.TYPE_MOUSEORTOUCHMOVE, false, x, y, -1, -1, -1);
					WorkerManager.getInstance().sendToWorker(msg, null);					
				}
				catch (Throwable e) {
					PlatformLibGDX.this.getExceptionHandler().onUncaughtException(e);
				}
				return true;
			}	

			@Override
			public boolean scrolled(float amountX, float amountY) {
				try {					
					// Only the vertical amount is sent, truncated to int, so a fractional scroll
					// of 0.5 arrives as 0.
					MouseWheelEventMessage msg = new MouseWheelEventMessage((int) amountY);
					WorkerManager.getInstance().sendToWorker(msg, null);
				}
				catch (Throwable e) {
					PlatformLibGDX.this.getExceptionHandler().onUncaughtException(e);
				}
				return true;
			}
			
			@Override
			public boolean touchDown(int screenX, int screenY, int pointer, int button) {
				try {
					int x = (int) (screenX * ((float) maxWidth / Gdx.graphics.getWidth()));
					int y = (int) (screenY * ((float) maxHeight / Gdx.graphics.getHeight()));
					// Only the right mouse button sets the flag; left, middle and touches send
					// false. pointer tells apart fingers in multi-touch.
					MouseOrTouchEventMessage msg = new MouseOrTouchEventMessage(MouseOrTouchEventMessage.TYPE_MOUSEORTOUCHDOWN, button == Input.Buttons.RIGHT, x, y, pointer, -1, -1);
					WorkerManager.getInstance().sendToWorker(msg, null);
				}
				catch (Throwable e) {
					PlatformLibGDX.this.getExceptionHandler().onUncaughtException(e);
				}
				return true;
			}

			@Override
			public boolean touchDragged(int screenX, int screenY, int pointer) {
				try {
					int x = (int) (screenX * ((float) maxWidth / Gdx.graphics.getWidth()));
					int y = (int) (screenY * ((float) maxHeight / Gdx.graphics.getHeight()));
					MouseOrTouchEventMessage msg = new MouseOrTouchEventMessage(MouseOrTouchEventMessage.TYPE_MOUSEORTOUCHMOVE, false, x, y, pointer, -1, -1);
					WorkerManager.getInstance().sendToWorker(msg, null);
				}
				catch (Throwable e) {
					PlatformLibGDX.this.getExceptionHandler().onUncaughtException(e);
				}
				return true;
			}

			@Override
			public boolean touchUp(int screenX, int screenY, int pointer, int button) {
				try {
					int x = (int) (screenX * ((float) maxWidth / Gdx.graphics.getWidth()));
					int y = (int) (screenY * ((float) maxHeight / Gdx.graphics.getHeight()));
					MouseOrTouchEventMessage msg = new MouseOrTouchEventMessage(MouseOrTouchEventMessage.TYPE_MOUSEORTOUCHUP, button == Input.Buttons.RIGHT, x, y, pointer, -1, -1);
					WorkerManager.getInstance().sendToWorker(msg, null);
				}
				catch (Throwable e) {
					PlatformLibGDX.this.getExceptionHandler().onUncaughtException(e);
				}
				return true;
			}
		});
		
		// Replaces any earlier processor, so running setup again discards the old chain and builds
		// a new keyInputAdapter.
		Gdx.input.setInputProcessor(im);
		
	}

	/**
	 * Loads a fresh Skin for each alert and disposes it when that dialog's button is pressed. When
	 * the last open alert is answered the dialog stage is disposed and nulled, and touchForwarder
	 * then lets touches fall through to later processors again.
	 */
	private void showAlertDialog(final String message) {
		PrivabexEngineCore.logMessage("Showing alert: " + message);
		
		final Skin uiSkin;
		final Skin skin = uiSkin = new Skin(Gdx.files.internal("gdx_assets/gdx_skins/uiskin.json"));		
		
		com.badlogic.gdx.scenes.scene2d.ui.Dialog dialog = new com.badlogic.gdx.scenes.scene2d.ui.Dialog("Alert", uiSkin, "dialog") {
			@Override
			public void result(Object obj) {
				alertCount--;
				skin.dispose();
				if (alertCount <= 0) {
					dialogStage.dispose();
					dialogStage = null;
				}
			}
		};
		dialog.text(message);
		dialog.button("OK", true);

		dialog.show(getDialogStage());
		alertCount++;
	}	
	
	/**
	 * Beginning the batch that is already active does nothing; any other active batch is ended
	 * first.
	 */
	private void beginSpriteBatch(PrivabexEngineSpriteBatch canvasGDX) {
		if (canvasGDX.equals(spriteBatch)) {
			return;
		}
		if (spriteBatch != null) {
			endSpriteBatch();
		}
		canvasGDX.begin4real();
		spriteBatch = canvasGDX;
	}
	
	/**
	 * Needs an active batch. The waiting-texture list is cleared once end4real has flushed it.
	 */
	private void endSpriteBatch() {	
		spriteBatch.end4real();
		spriteBatch.texturesWaitingToFlush.clear();
		spriteBatch = null;
	}
	
	private void endSpriteBatchIfActive() {
		if (spriteBatch != null) {
			endSpriteBatch();
		}
	}
	
	/**
	 * With forceNative a CanvasGDX is built directly. Otherwise a CanvasProxy is returned at once,
	 * and a CANVASCREATE operation with its id, size and flags is queued on the worker module's
	 * canvas batch; the proxy is known only by its canvas id.
	 */
	private final ICanvas createCanvasInternal(int width, int height, boolean backed, boolean colorBufferOnly, boolean forceNative) {
		if (forceNative) {
			return new CanvasGDX(width, height, false, backed, colorBufferOnly);
		}
		else {
			CanvasProxy proxy;
			proxy = new CanvasProxy(width, height);
			StringBuilder sb = CanvasProxyOperation.CANVASCREATE.serialize(new StringBuilder(), proxy.getCanvasId(), width, height, backed, colorBufferOnly);
			getWorkerModule().addCanvasOperationToBatch(sb);
			return proxy;
		}
	}	

	@Override
	public void markWorkerThread() {
		// Must run on the worker thread itself, because the flag is per thread.
		workerThreadFlag.set(true);
	}
	
	@Override
	public Logger getLogger() {
		// Created once. SimpleDateFormat is not thread-safe, so formatTimestamp locks on the
		// formatter while it formats.
		if (logger == null) {
			logger = new Logger() {

				private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss");

				@Override
				public String format(Category category, String data) {
					// Passing 0 makes formatTimestamp use the current time.
					return formatTimestamp(0) + " " + category + ":  " + data;
				}

				@Override
				public String formatTimestamp(long millis) {
					// Zero or a negative value means now.
					if (millis <= 0) {
						millis = new Date().getTime();
					}
					synchronized (formatter) {
						return formatter.format(new Date(millis));
					}
				}

				@Override
				public boolean isDebugEnabled() {
					return PrivabexEngineCoreLoader.getConfig().debugLogging;
				}

				@Override
				public void log(Category category, String data) {
					
					// DEBUG is dropped unless debugLogging is on in the config. WARNING goes out
					// through Gdx.app.log like INFO, and any other category throws.
					if (category.equals(Category.DEBUG)) {
						if (!isDebugEnabled()) {
							return;
						}
					}
					
					if (category.equals(Category.DEBUG)) {
						Gdx.app.debug(GameConstants.LOG_TAG, data);
					}
					else if (category.equals(Category.INFO)) {						
						Gdx.app.log(GameConstants.LOG_TAG, data);
					}
					else if (category.equals(Category.WARNING)) {
						Gdx.app.log(GameConstants.LOG_TAG, data);
					}
					else if (category.equals(Category.ERROR)) {
						Gdx.app.error(GameConstants.LOG_TAG, data);
					}
					else {
						throw new UnsupportedOperationException(category.toString());
					}
				}
			};
		}
		return logger;
	}

	@Override
	public String getCookie(CookiesUtil.EngineCookie cookie) {
		// Returns null when the cookie was never set or has been removed.
		return getPreferences().getString(cookie.toString(), null);
	}

	/**
	 * Ends the sprite batch before the bound buffer, so the batch's last draws reach that buffer
	 * before it is unbound.
	 */
	public void flushPendingBatches() {
		if (spriteBatch != null) {
			endSpriteBatch();
		}		
		if (frameBuffer != null) {
			endFrameBuffer();
		}
	}
	
	@Override
	public void trackAnalyticsPage(Stats.StatsResource tracker) {
		trackAnalyticsHit(tracker, null);
	}

	/**
	 * Returns the single shared batch, open and set to the given matrices. If the projection or
	 * transform changed, or no batch is open, the open batch is ended first so queued sprites draw
	 * with the old matrices. Only the changed matrices are then uploaded and the batch begins
	 * again. A repeat call with the same arguments while the batch is open returns it untouched.
	 * projection is dereferenced, so it must be non-null.
	 */
	PrivabexEngineSpriteBatch getSpriteBatch(Matrix4 projection, Affine2 transform) {
		if (batch == null) {
			batch = new PrivabexEngineSpriteBatch(100);			
		}		

		if (!projection.equals(lastProjection) || !StringUtil.nullSafeEquals(lastTransform, transform) || spriteBatch == null) {

			endSpriteBatchIfActive();
			if (!projection.equals(lastProjection)) {
				batch.setProjectionMatrix(projection);
				this.lastProjection = projection;
			}
			if (!StringUtil.nullSafeEquals(lastTransform, transform)) {
				// The Affine2 is expanded into a new Matrix4 on every change, while lastTransform
				// keeps the caller's reference for later comparisons.
				batch.setTransformMatrix(new Matrix4().set(transform));
				this.lastTransform = transform;
			}
			beginSpriteBatch(batch);			
		}

		
		return batch;
		
	}

	@Override
	public TaskExecutor getTaskExecutor() {
		if (taskExecutor == null) {
			taskExecutor = new TaskExecutorGDX();			
		}
		return taskExecutor;
	}

	public Pixmap.Format getPixelFormat() {
		return Pixmap.Format.RGBA8888;
	}
	
	/**
	 * Built once. Fields of any visibility are serialized and getters and setters ignored, so
	 * objects round-trip through their fields alone; PROPAGATE_TRANSIENT_MARKER makes transient
	 * fields drop out. Map keys of WeaponType and Profile are written as the key's own JSON text
	 * and parsed back with the same mapper, so such maps survive even though their keys are not
	 * strings.
	 */
	public ObjectMapper getJsonMapper() {
		if (jsonMapper == null) {
			jsonMapper = new ObjectMapper();
			// Type ids may name only the game's own classes, collections, maps and arrays.
			jsonMapper.activateDefaultTyping(BasicPolymorphicTypeValidator.builder().allowIfSubType("privabex.engine.client.")
					.allowIfSubType(Collection.class).allowIfSubType(Map.class).allowIfSubTypeIsArray().build(),
					ObjectMapper.DefaultTyping.NON_FINAL);
			jsonMapper.configure(MapperFeature.PROPAGATE_TRANSIENT_MARKER, true);
			jsonMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
			jsonMapper.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE);
			jsonMapper.setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);
			jsonMapper.setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE);
			
			SimpleModule module = new SimpleModule();					
			module.addKeySerializer(WeaponType.class, new CustomKeySerializer());
			module.addKeyDeserializer(WeaponType.class, new CustomKeyDeserializer());
			
			module.addKeySerializer(Profile.class, new CustomKeySerializer());
			module.addKeyDeserializer(Profile.class, new CustomKeyDeserializer());
			
			jsonMapper.registerModule(module);			
		}
		return jsonMapper;
	}
	
	@Override
	public CometClient2 getSocketClient() {
		if (socketClient == null) {
			socketClient = new SocketClientGDX();
		}
		return socketClient;
	}

	@Override
	public Graph.GraphNodesStore createGraphNodesStore(int amountOfNodes, int degreesPerNode) {
		return new GraphNodesStoreGDX(amountOfNodes, degreesPerNode);
	}

	public String getStorageNamespace() {
		return storageNamespace;
	}
	
	@Override
	public boolean isWorkerThread() {
		// A thread that never called markWorkerThread reads null and counts as main.
		return workerThreadFlag.get() != null;
	}

	/**
	 * Builds the shared ShapeRenderer once, with room for 5000 vertices and the custom shader.
	 * Later calls only upload the projection or transform when they differ from the last applied
	 * ones. Unlike getSpriteBatch this begins nothing; the caller begins it, and that begin first
	 * closes any open sprite batch.
	 */
	public ShapeRenderer getShapeRenderer(final Matrix4 projection, final Affine2 transform) {
		if (shapeRenderer == null) {
			shapeRenderer = new ShapeRenderer(5000, getShaderProgram()) {
            	
            	EarClippingTriangulator triangulator = new EarClippingTriangulator();
            	
            	// Mirrors the active type, so polygon can check it and begin again with it after a
            	// flush. begin and set both update it.
            	ShapeType shapeType;
				@Override
				public void begin(ShapeType type) {
					// Ending the sprite batch first draws sprites queued before the shapes ahead
					// of them, which keeps the draw order.
					if (spriteBatch != null) {
						endSpriteBatch();
					}
					super.begin(type);
					this.shapeType = type;
				}
				
				@Override
				   public void polygon (float[] vertices, int offset, int count) {
			        if (shapeType != ShapeType.Filled && shapeType != ShapeType.Line) throw new GdxRuntimeException("Must call begin(ShapeType.Filled) or begin(ShapeType.Line)");
			        if (count < 6) throw new IllegalArgumentException("Polygons must contain at least 3 points (was " + count / 2 + ")");
			        if (count % 2 != 0) throw new IllegalArgumentException("Polygons must have an even number of vertices.");
			        		        
			        // When fewer than count vertices are left, the pending shapes are flushed by
			        // end() and begun again with the same type.
			        if (getRenderer().getMaxVertices() - getRenderer().getNumVertices() < count) {
			        	ShapeType st = shapeType;
			        	end();
			        	begin(st);
			        }
			        // Draws one segment from each point to the next, and from the last point back
			        // to the one at offset, so the outline closes. Example: offset 0, count 6 with
			        // points A, B, C emits A-B, B-C and C-A, six vertices in all.
			        if (shapeType == ShapeType.Line) {
			        	int endx = offset + count;
			        	for (int i = offset; i < endx; i += 2) {
			        		float x1 = vertices[i];
			        		float y1 = vertices[i + 1];
			        		float x2 = i + 2 < endx ? vertices[i + 2] : vertices[offset];
			        		float y2 = i + 2 < endx ? vertices[i + 3] : vertices[offset + 1];

			        		getRenderer().color(getColor());
			        		getRenderer().vertex(x1, y1, 0);
			        		getRenderer().color(getColor());
			        		getRenderer().vertex(x2, y2, 0);
			        	}
			        }
			        else {
			        	//Close the polygon if the last point differs from the first
			        	if (vertices[0] != vertices[vertices.length - 2] || vertices[1] != vertices[vertices.length - 1]) {
			        		// Copies the points and repeats the first one at the end.
			        		float[] vert = new float[vertices.length + 2];
			        		for (int i = 0; i < vertices.length; i++) {
			        			vert[i] = vertices[i];
			        		}
			        		vert[vert.length - 2] = vert[0];
			        		vert[vert.length - 1] = vert[1];
			        		vertices = vert;
			        	}
			        	
			        	// The filled path uses the whole vertices array from index 0, so callers
			        	// pass an array holding just this polygon. The loop starts at the second
			        	// point and drops the first; after the closing step its copy at the end
			        	// stands in for it. A point closer than 1 unit on both axes to the last
			        	// kept point is skipped. Example: (0,0),(10,0),(10,0.5),(0,10),(0,0) keeps
			        	// (10,0),(0,10),(0,0).
			        	float[] uniqueVertices = new float[vertices.length];
			        	int uniqueVertexCount = 0;
			        	for (int i = 2; i < vertices.length; i += 2) {
			        		if (uniqueVertexCount > 0 && Math.abs(uniqueVertices[uniqueVertexCount - 2] - vertices[i]) < 1f && Math.abs(uniqueVertices[uniqueVertexCount - 1] - vertices[i + 1]) < 1f) {
			        			//Skip duplicate vertex
			        			continue;
			        		}
			        		uniqueVertices[uniqueVertexCount++] = vertices[i];
			        		uniqueVertices[uniqueVertexCount++] = vertices[i + 1];
			        	}
			        	// Dropping the first point keeps the count below the array length, so the
			        	// array is trimmed to the kept points; computeTriangles reads the whole
			        	// array it is given.
			        	if (uniqueVertexCount != vertices.length) {
			        		vertices = Arrays.copyOf(uniqueVertices, uniqueVertexCount);
			        	}

			        	// The result holds point indices, not float offsets, so each index is
			        	// doubled to find x and doubled plus one for y.
			        	ShortArray triangles = triangulator.computeTriangles(vertices);
			        	
			        	// Each group of three indices becomes one filled triangle in the current
			        	// colour.
			        	for (int i = 0; i < triangles.size - 2; i += 3) {
			        		float x1 = vertices[triangles.get(i) * 2];
			        		float y1 = vertices[triangles.get(i) * 2 + 1]; 
			        		float x2 = vertices[triangles.get(i + 1) * 2];
			        		float y2 = vertices[triangles.get(i + 1) * 2 + 1];
			        		
			        		float x3 = vertices[triangles.get(i + 2) * 2];
			        		float y3 = vertices[triangles.get(i + 2) * 2 + 1];
			        		
			        		triangle(x1, y1, x2, y2, x3, y3);
			        	}
			        }
			    }

				@Override
				public void set(ShapeType type) {
					super.set(type);
					this.shapeType = type;
				}

			};
		}
		// Compared null-safely. The transform is expanded into a new Matrix4 only when it changes.
		if (!StringUtil.nullSafeEquals(lastShapeProjection, projection)) {
			shapeRenderer.setProjectionMatrix(projection);
			this.lastShapeProjection = projection;
		}
		if (!StringUtil.nullSafeEquals(lastShapeTransform, transform)) {
			shapeRenderer.setTransformMatrix(new Matrix4().set(transform));
			this.lastShapeTransform = transform;
		}
		return shapeRenderer;
	}	

	@Override
	public int getKeyboardHeight() {
		// renderTextInputs takes any value above zero as the request to show the keyboard.
		return softKeyboardVisible ? 220 : 0;
	}
	
	public TimerGDXManager getTimerManager() {
		if (timerManager == null) {
			timerManager = new TimerGDXManager();
		}
		return timerManager;
	}

	@Override
	public TextInputNative createTextInput(Dialog dialog, Element.ElementContainer placeholder, int maxLength, boolean multiline, boolean password) {
		// In worker mode returns a TextInputProxy at once and asks the main side to build the real
		// widget under the proxy's id, sized from the placeholder at this moment. The proxy places
		// itself with TextInputGDX.computePosition. Outside worker mode the widget is built
		// directly.
		if (isWorkerMode()) {
			TextInputNative tin = new TextInputProxy(dialog, placeholder) {
				
				@Override
				protected Position getPosition() {
					return TextInputGDX.computePosition(dialog, placeholder);					
				}
				
			};
			getWorkerModule().postMessageToMain(new TextInputCreateMessage(tin.getId(), new Size(placeholder.getWidth(), placeholder.getHeight()), maxLength, multiline));
			return tin;
		}
		return buildTextInput(dialog, placeholder, maxLength, multiline);
	}

	/**
	 * Moves everything queued into flushedCanvasOps and empties the queue, both under the queue
	 * lock. The same builder is returned by every drain and overwritten by the next, so the caller
	 * must finish with it before draining again.
	 */
	public StringBuilder drainCanvasOperations() {
		
		StringBuilder sb;

		synchronized (queuedCanvasOps) {
			sb = flushedCanvasOps;
			sb.delete(0, sb.length());
			sb.append(queuedCanvasOps);		
			queuedCanvasOps.delete(0, queuedCanvasOps.length());
			
			return flushedCanvasOps;
		}
		
	}

	/**
	 * While an alert's dialog stage exists, touch down and up go to it first, and its answer
	 * decides whether later processors see the event. Without one it returns false. Drags are
	 * never forwarded.
	 */
	private InputProcessor touchForwarder = new InputAdapter() {
		@Override
		public boolean touchDown(int screenX, int screenY, int pointer, int button) {
			if (dialogStage != null) {
				return dialogStage.touchDown(screenX, screenY, pointer, button);
			}
			else {
				return super.touchDown(screenX, screenY, pointer, button);
			}
		}
		@Override
		public boolean touchUp(int screenX, int screenY, int pointer, int button) {
			if (dialogStage != null) {
				return dialogStage.touchUp(screenX, screenY, pointer, button);
			}
			else {
				return super.touchUp(screenX, screenY, pointer, button);
			}
		}
	};
	/**
	 * Kept so simulateEnterKey can call it; null until setupInputProcessing has run.
	 */
	InputAdapter keyInputAdapter;
	/**
	 * Reusable result buffer for drainCanvasOperations, only written under the queue lock.
	 */
	private StringBuilder flushedCanvasOps = new StringBuilder(1024 * 4);

	@Override
	public Timer createTimer(Timer.TimerRunnable tr) {
		return new TimerGDXManager.TimerGDX(tr);
	}

	public void simulateEnterKey() {
		if (keyInputAdapter != null) {
			// Calls keyDown directly with code 66, bypassing the multiplexer and its exception
			// wrapper; the adapter's own catch still applies. Does nothing before input setup.
			keyInputAdapter.keyDown(66);
		}
	}

	@Override
	public void openUrl(String url) {
		Gdx.net.openURI(url);
	}

	/**
	 * Runs on the task executor, so the file appears some time after return, and exceptions
	 * surface there rather than to the caller. loadLocalGamestate undoes each step in reverse
	 * order.
	 */
	@Override
	public void saveLocalGamestate(final GamestateUpdateRequest gu) {
		//Stored as: random 100 byte prefix + zipped JSON, transformed and then reversed
		getTaskExecutor().submit(new VoidCallback() {

			@Override
			public void perform() {
			
		    	// Uses the same lock as the synchronized pullPendingAsyncResults and
		    	// registerAsyncResults.
		    	synchronized (PlatformLibGDX.this) {
					byte[] data;
					try {
						data = getJsonMapper().writer().writeValueAsBytes(gu);
					}
					catch (JsonProcessingException e) {
						throw new RuntimeException(e);
					}
		
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] rez = new byte[100];
					// A new Random each save makes the prefix differ, so saving the same state
					// twice writes different bytes.
					new Random().nextBytes(rez);
					try {
						baos.write(rez);
					}
					catch (IOException e) {
						throw new RuntimeException(e);
					}
					
					try {
						ZipOutputStream zos;
						// Closing the zip stream in try-with-resources writes the archive's
						// closing records into baos before toByteArray reads it, so the stored
						// bytes form a complete archive.
						try (ZipOutputStream zos0 = new ZipOutputStream(baos)) {
							zos = zos0;
							zos.putNextEntry(new ZipEntry("rpcbuffers.meta"));
							zos.write(data);
						}
					}
					catch (IOException e) {
						throw new RuntimeException(e);
					}
					
					byte[] ab = transformBytes(baos.toByteArray(), true);
					
					// Swaps ends inward, leaving the middle byte in place for odd lengths.
					// Example: [1,2,3,4,5] becomes [5,4,3,2,1].
					for (int i = 0; i < ab.length / 2; i++) {
						byte b = ab[i];
						ab[i] = ab[ab.length - i - 1];
						ab[ab.length - i - 1] = b;
					}
					
					// loadLocalGamestate and clearLocalGamestate build the same name from the id,
					// so all three address one file per game state.
					String localStateName = "rpcbuffers.meta." + gu.getId();
					FileHandle fh = Gdx.files.local(localStateName);
					if (fh.exists()) {
						Logger2.info("Local state " + localStateName + " already exists, overwriting");
					}
		
					// false means replace the file instead of appending to it.
					fh.writeBytes(ab, false);
				}
			}
		});
	}

	@Override
	public final ICanvas createDefaultCanvas(int maxWidth, int maxHeight) {
		return createCanvas(maxWidth, maxHeight, false, false);
	}
	
	public boolean isWorkerMode() {
		return workerMode;
	}

	@Override
	public void removeCookie(CookiesUtil.EngineCookie cookie) {
		// flush writes the change to storage immediately rather than leaving it pending.
		getPreferences().remove(cookie.toString());
		getPreferences().flush();
	}

	/**
	 * Each source is removed from the set before it is called, so it is pulled only once.
	 * pullAsyncResults must not call registerAsyncResults, since that would change the set during
	 * this iteration.
	 */
	public synchronized void pullPendingAsyncResults() {
		if (pendingResults.isEmpty()) {
			return;
		}
		Iterator<HasAsyncResults> it = pendingResults.iterator();
		while (it.hasNext()) {
			HasAsyncResults result = it.next();
			it.remove();
			result.pullAsyncResults();
		}
	}

	@Override
	public void initAnalytics() {
		// Builds the tracker, then reuses the client id stored in a cookie. On first run it
		// generates a random UUID and stores it, so later runs report as the same client.
		com.brsanthu.googleanalytics.GoogleAnalyticsBuilder analyticsBuilder = new com.brsanthu.googleanalytics.GoogleAnalyticsBuilder();
		analyticsBuilder.withTrackingId(GameConstants.ANALYTICS_TRACKING_ID);
		analyticsTracker = analyticsBuilder.build();
		CookiesUtil.EngineCookie analyticsCookie = CookiesUtil.EngineCookie.COOKIE_ANALYTICS_CLIENTID;
		analyticsClientId = CookiesUtil.getCookie(analyticsCookie);
		if (analyticsClientId == null) {
			analyticsClientId = UUID.randomUUID().toString();
			CookiesUtil.setCookie(analyticsCookie, analyticsClientId);
			Logger2.info("Stored new Analytics client UID '" + analyticsClientId + "'");
		}
	}

	/**
	 * Frees GL objects and stops background work. The executor and sound manager fields are
	 * cleared before shutdown or dispose, so a getter called during or after that builds a new
	 * instance instead of returning a disposed one.
	 */
	public void disposeResources() {
		if (batch != null) {
			batch.dispose();
		}
		if (shapeRenderer != null) {
			shapeRenderer.dispose();
		}
		if (shaderProgram != null) {
			shaderProgram.dispose();
		}
		if (taskExecutor != null) {
			TaskExecutorGDX tmp = taskExecutor;
			taskExecutor = null;
			tmp.shutdown();
		}
		if (soundManager != null) {
			SoundManagerGDX tmp = soundManager;
			soundManager = null;
			tmp.dispose();
		}
	}

	@Override
	public void showAlert(String message) {
		// On a worker thread the message is posted to the main side, whose handler shows the
		// dialog; the main thread shows it directly.
		if (isWorkerThread()) {
			getWorkerModule().postMessageToMain(new AlertMessage(message));
		}
		else {
			showAlertDialog(message);
		}
	}
	
	public void setSoftKeyboardVisible(boolean visible) {
		this.softKeyboardVisible = visible;
	}

	/**
	 * Returns null when no file exists. Reverses the bytes, applies transformBytes with false,
	 * skips the 100-byte prefix and unzips the first entry. A file with no entry is reported and
	 * null returned, with the file left on disk. A payload that will not deserialize is reported,
	 * the file deleted and null returned. IO errors while unzipping propagate as RuntimeException.
	 */
	@Override
	public GamestateUpdateRequest loadLocalGamestate(long id) {
		String localStateName = "rpcbuffers.meta." + id;
		FileHandle fh = Gdx.files.local(localStateName);
		if (!fh.exists()) {
			return null;
		}
		byte[] bytes = fh.readBytes();
		
		for (int i = 0; i < bytes.length / 2; i++) {
			byte b = bytes[i];
			bytes[i] = bytes[bytes.length - i - 1];
			bytes[bytes.length - i - 1] = b;
		}
		
		byte[] bytes2 = this.transformBytes(bytes, false);
		
		//Skip the random prefix
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes2);
		// read() returns -1 once the stream is exhausted, so a file shorter than 100 bytes leaves
		// nothing for the zip reader, and no entry is found.
		for (int i = 0; i < 100; i++) {
			bais.read();
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			ZipInputStream zis;
			
			zis = new ZipInputStream(bais);
			ZipEntry ze = zis.getNextEntry();
			if (ze == null) {
				getExceptionHandler().logToRemoteServer("Local state " + localStateName + " is corrupted");
				return null;
			}
			if (ze != null) {
				   byte[] buffer = new byte[1024];
			        int len;
			        // Copies the entry in 1024-byte chunks until read reports the end with -1.
			        while ((len = zis.read(buffer)) > 0) {
			            baos.write(buffer, 0, len);
			        }				
			}
			zis.closeEntry();
			zis.close();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		try {
			return ((PlatformLibGDX)PrivabexEngineCore.getPlatform()).getJsonMapper().readValue(baos.toByteArray(), GamestateUpdateRequest.class);
		}
		catch (IOException e) {
			getExceptionHandler().logExceptionToRemoteServer(new RuntimeException("Unable to deserialize local state " + localStateName + ", removing", e));
			fh.delete();
			return null;
		}
	}

	public void setStorageNamespace(String namespace) {
		this.storageNamespace = namespace;
	}
	
	/**
	 * Builds a new factory on each call. The custom map name picks SimpleMapInstance when there is
	 * no session and CustomMapInstance when there is one; every other map gets MapInstance, the
	 * only one given clientWindow.
	 */
	@Override
	public MapInstanceFactory getMapInstanceFactory() {
		return new MapInstanceFactory() {
			
			@Override
			public MapInstanceAbstract createMapInstanceImpl(MapMetadata mapMetadata, Rectangle clientWindow, Profile controlledProfile, boolean offlineMode, MultiplayerSession session, boolean catchUp) {
				if (mapMetadata.mapName.equals(GameConstants.CUSTOM_MAP_NAME)) {
					if (session == null) {
						return new SimpleMapInstance(mapMetadata, controlledProfile, offlineMode, catchUp);
					}
					else {
						return new CustomMapInstance(mapMetadata, controlledProfile, session, catchUp);
					}
				}
				return new MapInstance(controlledProfile, mapMetadata, clientWindow, offlineMode, session, catchUp);
			}

		};
	}

	boolean isTextureWaitingFlush(Texture texture) {
		// False whenever no batch is open, since the list is cleared each time the batch ends.
		return spriteBatch != null && spriteBatch.texturesWaitingToFlush.contains(texture);
	}
	
	private VoidCallback keyCallback;

	@Override
	public void setKeyCallback(VoidCallback callback) {
		this.keyCallback = callback;
	}

	public void renderAlerts() {
		// Draws only while alerts are open; the stage advances by the frame's delta time before
		// drawing.
		if (alertCount > 0) {
			getDialogStage().act(Gdx.graphics.getDeltaTime());
			getDialogStage().draw();
		}		
	}

	@Override
	public void renderTextInputs(List<TextInputNative> inputs) {
		// On a worker thread only a TEXTINPUTDRAW operation is queued, and the inputs list is not
		// read. On the main thread, unless the canvas fallback is active, platform batches are
		// flushed and the canvas batch is begun around the stage draw, then ended in finally even
		// on the early return.
		if (isWorkerThread()) {
			getWorkerModule().addCanvasOperationToBatch(CanvasProxyOperation.TEXTINPUTDRAW.serialize(textInputDrawBuffer));
		}
		else {
			//Pending batches are flushed before the input stage is drawn
			if (!engine.isUseCanvasFallback()) {
				flushPendingBatches();
				engine.getCanvas().getBatch().begin();
			}
			try {
			
				// With no open dialog nothing is drawn; the finally block still ends the canvas
				// batch.
				if (!PrivabexEngineCoreLoader.getInstance().getDialogManager().isDialogOpen()) {
					return;
				}
	
				boolean keyboardShown = false;
				
				Dialog dialog = PrivabexEngineCoreLoader.getInstance().getDialogManager().getActiveDialog();
				
				if (dialog != null && !dialog.getNativeTextInputs().isEmpty()) {
					for (TextInputNative tin : dialog.getNativeTextInputs()) {	
						try {
							
							// Native widgets are used directly, and proxies are resolved to their
							// main-side widget by id. A proxy whose create request has not been
							// handled yet yields null, and the exception that follows is logged
							// and skipped.
							TextInputGDX tgdx = tin instanceof TextInputGDX ? (TextInputGDX)tin : (TextInputGDX)managedTextInputs.get(tin.getId()); 
							
							// Once one input reports the keyboard shown, later inputs are not
							// asked again this frame.
							if (!keyboardShown) {							
								keyboardShown = tgdx.setKeyboardVisible(getKeyboardHeight() > 0);
							}
						}
						catch (Exception e) {
							Logger2.info("Failed to render native text input '" + tin.getId() + "', probably not created yet: " + e);
						}
					}	
				}
				// The input stage acts and draws every frame a dialog is open, after the keyboard
				// state has been applied.
				getInputStage().act(Gdx.graphics.getDeltaTime());
				getInputStage().draw();
				if (keyboardShown) {
					PrivabexEngineCoreLoader.getInstance().onSoftKeyboardShown();
				}
			}
			finally {
				if (!engine.isUseCanvasFallback()) {
					engine.getCanvas().getBatch().end();				
				}
			}
		}
	}

	@Override
	public void setMouseMoveEnabled(boolean enabled) {
		// Always posts to the main side, even when called there; the main-side handler then sets
		// mouseMoveEnabled.
		getWorkerModule().postMessageToMain(new MouseMoveListenerEnableMessage(enabled));		
	}

	@Override
	public final ICanvas createCanvas(int width, int height, boolean backed, boolean colorBufferOnly) {
		// Native canvases outside worker mode, proxies inside it.
		return createCanvasInternal(width, height, backed, colorBufferOnly, !isWorkerMode());
	}

	@Override
	public SoundManager getSoundManager() {
		if (soundManager == null) {
			soundManager = new SoundManagerGDX();
		}
		return soundManager;
	}

	@Override
	public void setCookie(CookiesUtil.EngineCookie cookie, String value) {
		getPreferences().putString(cookie.toString(), value);
		getPreferences().flush();
	}

	@Override
	public boolean isIgnorableError(Throwable e) {
		// These two types match directly. Otherwise, only for throwables with a message, the
		// formatted stack trace is searched for known connection and TLS failure texts. null
		// returns false.
		if (e instanceof FileNotFoundException || e instanceof EOFException) {
			return true;
		}
		if (e != null && e.getMessage() != null) {
			StackTraceFormatter stf = new StackTraceFormatter();
			String rr = stf.format(e);
			return rr.contains("Software caused connection abort") || rr.contains("Connection reset") || rr.contains("java.io.EOFException:")
					|| rr.contains("java.io.FileNotFoundException:") || rr.contains("java.net.ConnectException:")
					|| rr.contains("javax.net.ssl.SSLException: Read error") || rr.contains("Trust anchor for certification path not found")
					;
		}
		return false;
	}

	@Override
	public String getDeviceId() {
		return null;
	}

	/**
	 * Hook for subclasses that need their own image manager; getImageManager calls it once.
	 */
	protected ImageManagerGDX createImageManager() {
		return new ImageManagerGDX();
	}

	@Override
	public ImageManager getImageManager() {
		// The native manager is always built first, because in worker mode the proxy delegates
		// atlas and JSON asset building to it.
		if (imageManager == null) {
			imageManager = createImageManager();
		}
		if (!isWorkerMode()) {
			return imageManager;
		}
		
		// In worker mode a proxy manager for "gfx" is built once and returned instead of the
		// native one.
		if (proxyImageManager == null) {
			proxyImageManager = new ImageProxyManager("gfx") {

				@Override
				protected Sprite.SpriteAtlas buildSpriteAtlas(ImageManager.SpriteSheetAtlas ssa) {
					return PlatformLibGDX.this.imageManager.buildSpriteAtlas(ssa);
				}

				@Override
				protected AssetLoader.CombinedSpriteAtlas createSpriteAtlas(AssetLoader.AssetDefinition ad) {
					return PlatformLibGDX.this.imageManager.createSpriteAtlas(ad);
				}

				@Override
				protected ImageManager.JSONDataAsset createJSONDataAsset(AssetLoader.AssetDefinition ad) {
					return PlatformLibGDX.this.imageManager.createJSONDataAsset(ad);
				}

				@Override
				protected List<AssetLoader.AssetDefinition> initializeAddAdditionalImages() {
					return PlatformLibGDX.this.imageManager.initializeAddAdditionalImages();
				}

				@Override
				protected List<AssetLoader.AssetDefinition> initializeAddAdditionalBootstrappedImages() {
					return PlatformLibGDX.this.imageManager.initializeAddAdditionalBootstrappedImages();
				}

				@Override
				public void addMapDependentImages(MapMetadata mapMetadata) {
					// After the base images, the addMapDependentAssets hook can add more, each
					// through addImageAsset.
					super.addMapDependentImages(mapMetadata);
					PlatformLibGDX.this.addMapDependentAssets(mapMetadata, PlatformLibGDX.this.proxyImageManager, new CallbackParam<AssetLoader.AssetDefinition>() {

						@Override
						public void perform(AssetLoader.AssetDefinition param) {
							addImageAsset(param);							
						}
					});
				}
				
			};
		}
		
		return proxyImageManager;
	}
	
	/**
	 * Does nothing here; subclasses may add per-map assets through the callback.
	 */
	protected void addMapDependentAssets(MapMetadata mapMetadata, ImageManager imageManager, CallbackParam<AssetLoader.AssetDefinition> addImageAsset) {
	}

	private WorkerModuleAbstract workerModule;
	
	@Override
	public WorkerModuleAbstract getWorkerModule() {
		
		// One module per platform. Messages to main go through WorkerManager.sendToMain, mouse,
		// touch and wheel events from main are passed to the core loader, and canvas batches
		// collect in queuedCanvasOps.
		if (workerModule == null) {
			workerModule = new WorkerModuleAbstract() {

				@Override
				protected <T extends WorkerMessage> void serializeAndPostMessageToMain(T msg) {
					WorkerManager.getInstance().sendToMain(msg);
				}								

				@Override
				protected WorkerMessage handleMessageFromMain(WorkerMessage msg) {
					if (msg instanceof MouseOrTouchEventMessage) {
						MouseOrTouchEventMessage mtm = (MouseOrTouchEventMessage) msg;
						if (mtm.getType() == MouseOrTouchEventMessage.TYPE_MOUSEORTOUCHDOWN) {
							PrivabexEngineCoreLoader.getInstance().onMouseDown(mtm.isRightButton(), mtm.getX(), mtm.getY(), mtm.getPointer(), mtm.getOffsetX(), mtm.getOffsetY());						
						}
						else if (mtm.getType() == MouseOrTouchEventMessage.TYPE_MOUSEORTOUCHUP) {
							PrivabexEngineCoreLoader.getInstance().onMouseUp(mtm.isRightButton(), mtm.getX(), mtm.getY(), mtm.getPointer(), mtm.getOffsetX(), mtm.getOffsetY());	
						}
						else if (mtm.getType() == MouseOrTouchEventMessage.TYPE_MOUSEORTOUCHMOVE) {
							PrivabexEngineCoreLoader.getInstance().onMouseMove(mtm.getX(), mtm.getY(), mtm.getPointer(), mtm.getOffsetX(), mtm.getOffsetY());
						}
					}
					else if (msg instanceof MouseWheelEventMessage) {
						MouseWheelEventMessage mtm = (MouseWheelEventMessage) msg;
						PrivabexEngineCoreLoader.getInstance().onMouseWheel(mtm.getDelta());
					}
					// Every message from main gets no reply, including the types this handler
					// ignores.
					return null;
				}

				@Override
				public boolean isMainModuleNotReady() {
					// True while more than 1024*1024 queued characters are waiting to be drained.
					return queuedCanvasOps.length() > 1024 * 1024;
				}

				@Override
				protected void postCanvasOperationBatch(StringBuilder sb) {	
					synchronized (queuedCanvasOps) {
						queuedCanvasOps.append(sb);
					}			
					// Reports once, at the first time the queue passes 5*1024*1024 characters; the
					// length is read after the lock is released.
					if (!canvasQueueOverflowed && queuedCanvasOps.length() > 1024 * 1024 * 5) {
						canvasQueueOverflowed = true;
						PrivabexEngineCoreLoader.reportException(new RuntimeException("Queued canvas batches from worker exceeds 10 mb (lenght = " + queuedCanvasOps.length() + "), latest = " + sb));
					}
				}
				
			};
		}
		
		return workerModule;
	}

	@Override
	public void setRendererCallback(VoidCallback callback) {
		Logger2.info("Setting renderer callback");
		// Stored in a static field of PrivabexEngineGDX, so it is shared by every instance.
		PrivabexEngineGDX.pendingTask = callback;
	}

	@Override
	public ExceptionHandler getExceptionHandler() {
		if (exceptionHandler == null) {
			exceptionHandler = new ExceptionHandler();
		}
		return exceptionHandler;
	}

	@Override
	public void trackAnalyticsHit(Stats.StatsResource tracker, String client) {
		// Does nothing but warn until initAnalytics has run.
		if (analyticsTracker == null) {
			Logger2.warn("Cannot track analytics hit because analytics is not initialized: " + tracker);
			return;
		}
		
		// The page path is "/" plus the tracker's name. Custom dimensions carry the libGDX
		// application type and the OS name and version, and the hit is sent asynchronously.
		analyticsTracker.pageView().documentPath("/" + tracker.toString()).clientId(analyticsClientId)
	    	.customDimension(1, "LibGDX " + Gdx.app.getType().toString())
	    	.customDimension(2, System.getProperty("os.name") + " (" + System.getProperty("os.version") + ")")
	    	.sendAsync();
	}

	@Override
	public FacebookLoginFlowAbstract createFacebookLoginFlow() {
		return new FacebookLoginFlowGDX();		
	}

	@Override
	public boolean shouldReportException(Throwable e, List<StacktraceItem> stackTrace) {
		return false;
	}

	@Override
	public boolean isOnline() {
		// Returns the cached answer for 10 seconds after each probe. Otherwise opens a TCP
		// connection to a fixed public host with a 2-second timeout and records whether it
		// succeeded, blocking the calling thread for up to that long.
		if (System.currentTimeMillis() - lastConnectivityCheck < 10000) {
			return online;
		}
		lastConnectivityCheck = System.currentTimeMillis();
		
		try(Socket socket = new Socket()){			
		    SocketAddress socketAddress = new InetSocketAddress("8.8.8.8", 53);
		    socket.connect(socketAddress, 2000);
		    
		    online = true;
		} catch(IOException unknownHost){		    
		    online = false; 
		}		
		
		return online;
	}
	
	@Override
	public PlatformName getPlatformName() {
		return PlatformName.LIBGDX;
	}

	/**
	 * A missing file is only logged; a file that exists but cannot be deleted is reported to the
	 * remote server.
	 */
	@Override
	public void clearLocalGamestate(long id) {
		String localStateName = "rpcbuffers.meta." + id;
		FileHandle fh = Gdx.files.local(localStateName);
		if (!fh.exists()) {
			Logger2.info("Local state " + localStateName + " does not exist, skip clearing");
		}
		else if (!fh.delete()) {
			getExceptionHandler().logToRemoteServer("Could not clear local state");
		}
	}
	
	@Override
	public PlatformService getOptionalService() {
		return null;
	}
	
	@Override
	public PlatformHelper getOptionalHelper() {
		return null;
	}

	@Override
	public void setMouseCursor(PrivabexEngineCoreLoader.MouseCursor cursor) {
	}
	
	/**
	 * Adding a source already in the set has no effect until the next pull removes it.
	 */
	public synchronized void registerAsyncResults(HasAsyncResults source) {
		pendingResults.add(source);
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public void setTag(String tag) {
	}

	@Override
	public AJAXClient createAjaxClient() {
		return new AJAXClientGDX();
	}

	/**
	 * Writes the map key as a field name whose text is the key object's own JSON from the shared
	 * mapper, so a non-string key survives as a string.
	 */
	private class CustomKeySerializer<T> extends JsonSerializer<T> {

		@Override
		public void serialize(T value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
			gen.writeFieldName(getJsonMapper().writer().writeValueAsString(value));
		}
		
	}
	
	/**
	 * Parses the field name back as JSON with the same mapper, reversing CustomKeySerializer, and
	 * returns the result as Object.
	 */
	private class CustomKeyDeserializer extends KeyDeserializer {

		@Override
		public Object deserializeKey(String key, DeserializationContext ctxt) throws IOException {
			return getJsonMapper().readValue(key, Object.class);
		}

	}

	@Override
	public void onPause() {
		
	}
	
	@Override
	public String getPlatformId() {
		// Also names the Preferences file used for cookies.
		return PlatformNameResolver.resolve(this);
	}
	
	@Override
	public JsonNode parseJsonObject(String json) {
		// A parse failure is rethrown unchecked.
		try {
			com.fasterxml.jackson.databind.JsonNode rootNode = getJsonMapper().readTree(json);
			return new JSONObjectGDX(rootNode);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}	

	/**
	 * Read-only wrapper over a Jackson tree. Jackson's get returns null for a missing attribute,
	 * so getAttributeValueAsString then throws NullPointerException, and an attribute that is not
	 * an array makes getAttributeValueAsArray throw ClassCastException.
	 */
	private static class JSONObjectGDX implements JsonNode {

		private com.fasterxml.jackson.databind.JsonNode node;
		
		public JSONObjectGDX(com.fasterxml.jackson.databind.JsonNode node) {
			this.node = node;
		}				
		
		@Override
		public JsonArray getAttributeValueAsArray(String name) {
			final ArrayNode ang = (ArrayNode)node.get(name);
			JsonArray array = new JsonArray() {
				
				@Override
				public String getString(int i) {
					// Jackson returns null for an index out of range, so asText then throws
					// NullPointerException.
					com.fasterxml.jackson.databind.JsonNode d = ang.get(i);
					return d.asText();
				}

				@Override
				public JsonNode getObject(int i) {
					return new JSONObjectGDX(ang.get(i));
				}
				
			};
			return array;
		}

		@Override
		public String getAttributeValueAsString(String name) {
			String s = node.get(name).asText();
			return s;
		}
	
	}
	
	@Override
	public int getTimeSeed() {
		// The millisecond clock modulo Integer.MAX_VALUE stays between 0 and Integer.MAX_VALUE -
		// 1, so the int cast never goes negative.
		int time = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
		return time;
	}
	
	@Override
	public WorkerManager.WorkerManagerInterface createWorkerManagerInterface() {
		// Main-side counterpart of the worker module. It builds native canvases, measures text and
		// carries out worker requests. postMessageToWorker hands messages straight to
		// workerModule, so getWorkerModule must have been called before the first post.
		return new WorkerManager.WorkerManagerInterface() {
			
			// A 1x1 native canvas created along with the interface and used only for measureText.
			private ICanvas measuringCanvas = createCanvasInternal(1, 1, true, false, true);

			@Override
			public ICanvas createCanvas(int width, int height, boolean backed, boolean colorBufferOnly) {
				return createCanvasInternal(width, height, backed, colorBufferOnly, true);
			}
			
			@Override
			public ImageManager getImageManager() {
				return PlatformLibGDX.this.imageManager;
			}

			@Override
			public WorkerMessage handleMessageFromWorker(WorkerMessage msg) {
				if (msg instanceof MeasureTextRequest) {
					MeasureTextRequest mtr = (MeasureTextRequest) msg;
					measuringCanvas.setFont(mtr.getFont());
					double width = measuringCanvas.measureText(mtr.getText());
					// The measured width is truncated to int in the reply.
					MeasureTextResponse mts = new MeasureTextResponse(mtr, (int) width);
					return mts;
				}
				else if (msg instanceof SetupInputProcessingMessage) {
					SetupInputProcessingMessage sipm = (SetupInputProcessingMessage) msg;
					setupInputProcessing(sipm.getWidth(), sipm.getHeight());
					return null;
				}
				else if (msg instanceof MouseMoveListenerEnableMessage) {
					MouseMoveListenerEnableMessage mmlem = (MouseMoveListenerEnableMessage) msg;
					setMouseMoveEnabledFlag(mmlem.isEnabled());
					return null;
				}
				else if (msg instanceof KeyPressRequest) {
					KeyPressRequest krr = (KeyPressRequest) msg;
					PrivabexEngineCoreLoader.getInstance().onKeyPress(krr.getKeyEvent());
					return null;
				}
				else if (msg instanceof AlertMessage) {
					AlertMessage am = (AlertMessage) msg;
					showAlertDialog(am.getMessage());
					return null;
				}
				else if (msg instanceof TextInputCreateMessage || msg instanceof TextInputRemoveMessage) {
					handleTextInputMessage(msg);
					return null;
				}
				// Unknown message types are ignored without a reply or log.
				return null;
			}

			@Override
			public void postMessageToWorker(WorkerMessage msg) {
				workerModule.receiveMessageFromMain(msg);
			}
		};
	}
	
	public abstract void onRestoreFromBackground();
	
	/**
	 * Applied by saveLocalGamestate with enc true and undone by loadLocalGamestate with enc false.
	 * The two directions must be exact inverses for saved states to load.
	 */
	public abstract byte[] transformBytes(byte[] arr, boolean enc);	
}
