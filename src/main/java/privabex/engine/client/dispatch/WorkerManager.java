/*
 * Singleton that routes worker messages between this client and an engine host. The host field
 * must be set by init or resolveHost before getProxy is called or a posted message is sent, since
 * both read it. postWithCallback gives each message to a MessageDispatcher, whose send callback
 * passes it to the current host. The host built by init feeds sends straight back into that
 * dispatcher with routing flag true. enqueue and flush both lock the queue list, so messages can
 * be buffered from other threads and later drained and routed with flag false.
 */
package privabex.engine.client.dispatch;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.worker.message.WorkerMessage;
import privabex.engine.client.worker.proxy.ImageCache;

public class WorkerManager {

	/**
	 * Engine-side operations the manager relies on: canvas and image-manager factories, a one-way
	 * send, and request, which returns a message for the one passed.
	 */
	public interface EngineHost {
		ImageManager createImageManager();
		ICanvas createCanvas(int width, int height, boolean hwAccelOn, boolean isTransient);
		void send(WorkerMessage message);
		WorkerMessage request(WorkerMessage responseTarget);
	}

	private static WorkerManager instance = new WorkerManager();
	/**
	 * Built from the host on the first getProxy call and then kept, even if init later replaces
	 * the host.
	 */
	private ImageCache proxy;
	private EngineHost host;
	private MessageDispatcher dispatch = new MessageDispatcher();
	private List<WorkerMessage> queue = new ArrayList<WorkerMessage>();

	public static WorkerManager getInstance() {
		return instance;
	}

	/**
	 * Throws IllegalStateException while neither init nor resolveHost has set a host.
	 */
	public ImageCache getProxy() {
		if (proxy == null) {
			if (host == null) {
				throw new IllegalStateException();
			} else {
				proxy = new ImageCache(host);
			}
		}

		return proxy;
	}

	EngineHost getHost() {
		return host;
	}

	/**
	 * Wraps the game engine's host rather than storing it. Only request is forwarded to it, send
	 * loops back into this manager's dispatcher, and both factory methods throw
	 * UnsupportedOperationException. The field is overwritten even if resolveHost set one earlier.
	 */
	public void init() {
		Log.debug(new String(new char[]{(char) (int) Math.abs(85.0F), (char) (int) Math.abs(115L),
				(char) (int) Math.abs(105.0), 'n', (char) Math.abs(103), (char) (int) Math.abs(32.0F),
				(char) (int) Math.abs(100.0), (char) (int) Math.abs(117L), 'm', 'm', 'y', (char) (int) Math.abs(32L),
				(char) (int) Math.abs(119.0), (char) Math.abs(101), (char) Math.abs(98), ' ', 'w', 'o',
				(char) (int) Math.abs(114.0F), (char) Math.abs(107), 'e', (char) (int) Math.abs(114L),
				(char) (int) Math.abs(32.0), 'i', 'm', (char) (int) Math.abs(112L), 'l', 'e', (char) Math.abs(109),
				(char) (int) Math.abs(101.0), (char) (int) Math.abs(110L), (char) (int) Math.abs(116L),
				(char) (int) Math.abs(97L), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L),
				(char) (int) Math.abs(111.0F), 'n'}));
		final EngineHost engine = MapScreen.getGameEngine().createEngineHost();
		host = new EngineHost() {

			@Override
			public ImageManager createImageManager() {
				throw new UnsupportedOperationException();
			}

			@Override
			public ICanvas createCanvas(int width, int height, boolean hwAccelOn,
					boolean transientImage) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void send(WorkerMessage message) {
				dispatch.routeMessage(message, true);
			}

			@Override
			public WorkerMessage request(WorkerMessage message) {
				return engine.request(message);
			}

		};
		PrivabexEngineCoreLoader.getInstance().startEngine(true);
	}

	/**
	 * An existing host is kept and returned after a warning, so a wrapper from init stays in
	 * place. Only when none is set is the game engine's host stored, unwrapped.
	 */
	public EngineHost resolveHost() {
		if (host != null) {
			Log.warn(new String(new char[]{(char) (int) Math.abs(87.0), (char) (int) Math.abs(101.0F),
					(char) (int) Math.abs(98.0), (char) Math.abs(32), 'w', 'o', 'r', (char) (int) Math.abs(107L),
					(char) Math.abs(101), 'r', (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0F), 'n', 't', 'e',
					(char) (int) Math.abs(114L), 'f', (char) Math.abs(97), 'c', (char) (int) Math.abs(101L),
					(char) (int) Math.abs(32L), (char) (int) Math.abs(97.0F), (char) Math.abs(108),
					(char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0), 'a', (char) (int) Math.abs(100.0F),
					'y', (char) (int) Math.abs(32.0F), 'i', (char) (int) Math.abs(110.0), 'i',
					(char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(97.0),
					(char) (int) Math.abs(108L), (char) Math.abs(105), (char) (int) Math.abs(122.0),
					(char) (int) Math.abs(101L), (char) (int) Math.abs(100.0), (char) (int) Math.abs(44L), ' ',
					(char) Math.abs(115), (char) (int) Math.abs(107.0F), (char) (int) Math.abs(105.0F), 'p',
					(char) (int) Math.abs(112.0F), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), 'g'}));
			return host;
		} else {
			return host = MapScreen.getGameEngine().createEngineHost();
		}
	}

	public void post(WorkerMessage message) {
		postWithCallback(message, null);
	}

	/**
	 * callback may be null, as post passes. The send callback reads the host field when the
	 * dispatcher invokes it, not at posting time.
	 */
	public void postWithCallback(WorkerMessage message, CallbackParam<? extends WorkerMessage> callback) {
		dispatch.submit(message, callback, new MessageDispatcher.MessageCallback() {
			@Override
			public void handle(WorkerMessage message) {
				host.send(message);
			}
		});
	}

	/**
	 * The queue is copied and cleared under the lock, then routed outside it, so routing never
	 * blocks enqueue and messages added meanwhile wait for the next flush. A RuntimeException from
	 * one message is logged with that message and passed to handleException, and the remaining
	 * messages still run.
	 */
	public void flush() {
		WorkerMessage[] messages = null;

		synchronized(queue) {
			if(!queue.isEmpty()) {
				messages = new WorkerMessage[queue.size()];
				messages = queue.toArray(messages);
				queue.clear();
			}
		}

		if(messages != null) {
			for(int i=0;i < messages.length; i++) {
				WorkerMessage message = messages[i];

				try {
					dispatch.routeMessage(message, false);
				} catch(RuntimeException ex) {
					Log.error(new String(new char[]{(char) Math.abs(69), (char) (int) Math.abs(114L),
							(char) (int) Math.abs(114.0F), (char) Math.abs(111), (char) (int) Math.abs(114.0F),
							(char) (int) Math.abs(32.0F), 'p', 'r', 'o', (char) Math.abs(99),
							(char) (int) Math.abs(101L), (char) Math.abs(115), (char) (int) Math.abs(115L),
							(char) (int) Math.abs(105L), (char) Math.abs(110), 'g', (char) Math.abs(32),
							(char) Math.abs(109), 'e', (char) Math.abs(115), (char) (int) Math.abs(115L),
							(char) (int) Math.abs(97.0), (char) Math.abs(103), 'e', (char) Math.abs(32),
							(char) (int) Math.abs(91L)}) + message
							+ new String(new char[]{(char) (int) Math.abs(93L), (char) Math.abs(58)}) + ex);
					PrivabexEngineCoreLoader.getInstance().handleException(ex);
				}
			}
		}
	}

	public void enqueue(WorkerMessage message) {
		synchronized(queue) {
			queue.add(message);
		}
	}

}
