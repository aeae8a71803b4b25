/*
 * Declares what the engine client asks of its host platform. It covers factories for canvases,
 * game loops, text inputs, engine hosts and cell grids. It also covers accessors for image, sound,
 * network, map and message services, plus cookie storage and the encoding, decoding, saving and
 * loading of gamestate updates. Further queries report threads, connectivity, build, device and
 * language.
 */
package privabex.engine.client.platform;

import java.util.List;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.RealCashProduct;
import privabex.engine.client.domain.message.StacktraceItem;
import privabex.engine.client.domain.message.command.GamestateUpdateRequest;
import privabex.engine.client.tasks.TextInputBase;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.integration.facebook.FacebookLoginFlowAbstract;
import privabex.engine.client.map.MapInstanceFactory;
import privabex.engine.client.messaging.RequestDispatcher;
import privabex.engine.client.comet.CometConnection;
import privabex.engine.client.pathfinding.SpatialGrid;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.util.BiCallback;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Stats;
import privabex.engine.client.dispatch.MessageQueue;
import privabex.engine.client.dispatch.WorkerHost;
import privabex.engine.client.dispatch.WorkerManager;

//PRIVABEX PLATFORM INTERFACE
public interface PlatformBridge {
	
	WorkerManager.EngineHost createEngineHost();
	
	PlatformPropertyBundle getPropertyBundle(String name);

	int getTimeSeed();
	
	/**
	 * Hands a real-cash product to the platform and reports back through a callback carrying two
	 * strings.
	 */
	void sendMessage(RealCashProduct product, BiCallback<String, String> pollInterfaceHandler);
	
	void markWorkerThread();
	
	Logger getLogger();
	
	String getCookie(CookiesUtil.EngineCookie cookieName);
	
	String getStorageNamespace();
	
	void recordStat(Stats.StatsResource stat);
	
	PlatformFacebook getFacebook();
	
	/**
	 * Turns raw bytes into a GamestateUpdateRequest and declares IOException for failure;
	 * encodeGamestateUpdate takes a request and gives bytes.
	 */
	GamestateUpdateRequest decodeGamestateUpdate(byte[] b) throws java.io.IOException;
	
	WorkerHost getWorkerHost();
	
	void setCursor(PrivabexEngineCoreLoader.MouseCursor cursor);
	
	CometConnection getCometConnection();
	
	boolean handleStacktrace(Throwable throwable, List<StacktraceItem> list);
	SpatialGrid.CellGrid createCellGrid(int size, int iso);
	
	int getSafeAreaInset();
	
	void hideKeyboard();
	
	<T extends java.io.Serializable> String serialize(T t);
	
	String getPlatformVersion();
	
	String getDeviceId();

	
	TextInputBase createTextInput(Widget widget, LayoutElement.LayoutContainer parent, int zIndex, boolean prompt, boolean immediate);
	
	/**
	 * The task's run method receives a GameLoop, so the task can pause the loop or change its
	 * speed and frame rate.
	 */
	GameLoop createGameLoop(GameLoop.LoopTask task);
	
	void openUrl(String url);
	
	ImageManager getImageManager();
	
	void saveGamestateUpdate(GamestateUpdateRequest request);
	
	/**
	 * createCanvas takes type and option codes plus smoothing and animation flags, while
	 * createOffscreenCanvas takes only a width and height.
	 */
	ICanvas createCanvas(int type, int option, boolean smooth, boolean animates);
	
	ICanvas createOffscreenCanvas(int width, int height);
	
	/**
	 * runOnMainThread and setMainLoop both take a Callback, and the platform decides when it
	 * runs.
	 */
	void runOnMainThread(Callback task);
	
	void deleteCookie(CookiesUtil.EngineCookie cookieName);
	
	void renderTextInputs(List<TextInputBase> inputs);
	
	void initAnalytics();
	
	void setMouseMoveListenerEnabled(boolean fullscreen);
	
	void openLink(String url);
	
	SoundManager getSoundManager();
	
	/**
	 * Loads a whole update request by a long id, matching saveGamestateUpdate, which stores whole
	 * requests.
	 */
	GamestateUpdateRequest loadGamestateUpdate(long id);
	
	byte[] encodeGamestateUpdate(GamestateUpdateRequest request);
		
	MapInstanceFactory getMapInstanceFactory();
	
	void setCookie(CookiesUtil.EngineCookie cookieName, String value);
	
	boolean isConnected();
	
	boolean isNetworkError(Throwable throwable);
	
	String getBuildId();
	
	MessageQueue getMessageQueue();
	
	void setTitle(String title);
	
	void setMainLoop(Callback task);
	
	ExceptionReporter getInputDevice();
	
	void recordStatValue(Stats.StatsResource stat, String value);
	
	PlatformUi getDialogs();
	
	FacebookLoginFlowAbstract getFacebookLogin();
	
	boolean isOnline();
	
	PlatformName getPlatformName();
	
	void clearLocalGamestate(long clock);
	
	
	<T extends java.io.Serializable> T deserialize(String json, Class<T> type);
	
	String getLanguage();

	byte[] processBytes(byte[] input, boolean encode);

	String getDeviceModel();

	RequestDispatcher getNetworkManager();

	boolean isDebugBuild();

	boolean isWorkerThread();

	/** True when the engine renders through the worker proxies (canvas and images). */
	boolean isWorkerMode();

	/** True when real-cash products may be offered (a billing store is installed). */
	boolean isInAppPurchaseEnabled();

	/**
	 * The platform clock in milliseconds; getCurrentTick counts milliseconds from the platform's
	 * start as an int, the unit GameLoop.setSpeed takes.
	 */
	long currentTimeMillis();

	int getCurrentTick();

	/**
	 * A line the loader draws over the screen while it is not null.
	 */
	String getStatusMessage();
	

}
