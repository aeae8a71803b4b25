/*
 * Queues outgoing service requests and sends them one at a time through a transport supplied by a
 * subclass in invokeImpl. Ordinary requests are wrapped in an Invocation and appended to a static
 * FIFO queue, while heartbeats skip the queue. invokeNext takes the head and sets the executing
 * flag, and the AJAXCallback calls invokeNext again when the request finishes, so the next request
 * starts only after the previous one has completed. Each send is delayed by a 100 ms timer, and
 * while offline it runs the callback's offline handling or keeps waiting. Before sending,
 * prepareRequest stamps identity, version, checksum and signature onto the request.
 */
package privabex.engine.client.ajax;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.entity.Persistable;
import privabex.engine.client.domain.message.command.GamestateUpdateRequest;
import privabex.engine.client.domain.message.command.HeartbeatRequest;
import privabex.engine.client.domain.message.command.Request;
import privabex.engine.client.domain.message.command.Response;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.ui.dialog.WaitDialogManager;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.checksum.ChecksumCalculator;

public abstract class AJAXClient {

	/**
	 * Static, so every client instance shares one queue; all access synchronizes on the list
	 * itself.
	 */
	private static List<Invocation> queue = new ArrayList<Invocation>();
	/**
	 * True from the moment invokeNext takes an invocation until invokeNext finds the queue empty,
	 * so queueInvocation only starts sending when nothing is in flight.
	 */
	private static boolean executing = false;
	
	protected AJAXClient() {
		this(false, false);
	}

	AJAXClient(boolean jsonMode, boolean testMode) {
	}
	
	/**
	 * A request that already reports a positive prepared time is left untouched, with none of its
	 * fields, checksum or signature rewritten.
	 */
	public static void prepareRequest(Request request) {
		if (request.getPreparedTime() <= 0) {
			// A session id of -1 is kept as is; any other value is replaced with the current
			// session id.
			if (request.getSessionId() != -1) {
				request.setSessionId(PrivabexEngineCoreLoader.getInstance().getSessionId());
			}
			long id = 0L;
			Persistable persistable = PrivabexEngineCoreLoader.getInstance().getCurrentPlayer();
			if (persistable != null) {
				// Uses the persisted id when it is positive and falls back to the unpersisted id;
				// with no current player the id stays 0.
				id = persistable.getId() > 0 ? persistable.getId() : persistable.getUnpersistedId();
			}
			request.setPlayerId(id);
			request.setAccountId(PrivabexEngineCoreLoader.getInstance().getUserId());
			request.setDeviceId(PrivabexEngineCoreLoader.getInstance().getDeviceId());
			request.setUserAgent(PrivabexEngineCore.getUserAgent());
			request.setVersion(String.valueOf(GameConstants.VERSION));
			request.setBuild(GameConstants.BUILD);
			request.setSentTime(System.currentTimeMillis());
			request.setLoaderReady(PrivabexEngineCore.isLoaderReady());
			request.setGameId(PrivabexEngineCoreLoader.getInstance().getMapScreen() != null ? PrivabexEngineCoreLoader.getInstance().getMapScreen().getId() : null);
			request.setGuest(PrivabexEngineCoreLoader.getInstance().isGuest());
			request.setClientInfo(PrivabexEngineCoreLoader.getRuntime().getClientInfo());
			// The seed is read once, so the same value goes into the request's seed field and into
			// the calculator.
			int checksumSeed = ChecksumCalculator.currentSeed;
			ChecksumCalculator checksumCalculator = ChecksumCalculator.create(checksumSeed);
			request.setChecksumSeed(String.valueOf(checksumSeed));
			// Runs after every field above has been stamped, so any of them the calculator reads
			// are already set.
			request.setChecksum(checksumCalculator.calculate(request));
			
			// Signature keys are refreshed before signing the request's signature data.
			PrivabexEngineCoreLoader.getInstance().updateSignatureKeys();
			request.setSignature(PrivabexEngineCoreLoader.getInstance().sign(request.getSignatureData()));
		} else {
			Logger2.debug("Request has already been prepared, skipping prepare [" + request + "]");
		}
	}
	/**
	 * Get the current url for the comet servlet.
	 * 
	 * @return url for comet servlet.
	 */
	public abstract String getCometURL();

	/**
	 * Throws when the core reports it is loaded, which the message ties to the web worker
	 * environment.
	 */
	public final void getUpgradeURLIfClientVersionIncompatible(final long clientVersion, final String siteServer, final AJAXCallback<String, Void> callback) {
	    if (PrivabexEngineCore.isLoaded()) {
	    	throw new UnsupportedOperationException("This service call is not supported in the web worker environment!");
	    }
	    getUpgradeURLIfClientVersionIncompatibleImpl(clientVersion, siteServer, callback);
	}

	protected abstract void getUpgradeURLIfClientVersionIncompatibleImpl(long clientVersion, String siteServer, AJAXCallback<String, Void> callback);
	
	public final <T extends Response, R extends Request> void invoke(final R request, final AJAXCallback<T, R> callback) {
		invoke(request, callback, false);
	}

	protected void invokeHeartbeatRequest(Invocation invocation) {
		invoke(invocation);
	}
	
	/**
	 * Heartbeats bypass the queue and do not advance it when they finish; other requests are
	 * queued. In both paths shouldEndWaitState mirrors showWaitDialog, so the callback hides the
	 * wait dialog only when one was shown.
	 */
	public final <T extends Response, R extends Request> void invoke(final R request, final AJAXCallback<T, R> callback, final boolean showWaitDialog) {
		if (request instanceof HeartbeatRequest) {
			// heartbeats do not invoke the next queued invocation
			callback.setInvokesNext(false);
			invokeHeartbeatRequest(new Invocation(callback) {
				@Override
				void doInvoke() {
					// Repeated here because the Invocation constructor sets invokesNext back to
					// true after the call above.
					callback.setInvokesNext(false);
					enterWaitState("Sending heartbeat", showWaitDialog);
					callback.setShouldEndWaitState(showWaitDialog);
					invokeImpl(request, callback);
				}
			});
		} else {
			queueInvocation(new Invocation(callback) {
				@Override
				void doInvoke() {
					enterWaitState("Invoking AJAX service for request [" + request.getClass().getName() + "]", showWaitDialog);
					callback.setShouldEndWaitState(showWaitDialog);
					// A gamestate save is refused while a multiplayer session exists or its
					// cleanup is incomplete; onFailure still advances the queue in its finally
					// block.
					if (request instanceof GamestateUpdateRequest) {
						if (MultiplayerManager.getInstance().getCurrentSession() != null || !MultiplayerManager.getInstance().isCleanupComplete()) {
							PrivabexEngineCore.logException(new RuntimeException("Saving during outgoing mission (mission = " + (MultiplayerManager.getInstance().getCurrentSession() != null) + ", cleanup complete = " + MultiplayerManager.getInstance().isCleanupComplete() + ")"));
							callback.onFailure(new IllegalStateException("Saving during outgoing mission"));
						} else {
							invokeImpl(request, callback);
						}
					} else {
						invokeImpl(request, callback);
					}
				}
				
			});
		}
	}

	abstract protected <T extends Response, R extends Request> void invokeImpl(R request, AJAXCallback<T, R> callback);
	
	/**
	 * Appends under the lock and starts sending only if nothing is executing; otherwise the
	 * running invocation's callback picks this one up. AJAXCallback.retry also comes through here,
	 * so a retried request goes to the back of the queue.
	 */
	protected void queueInvocation(Invocation invocation) {
		synchronized (queue) {
			queue.add(invocation);
		}
		if (!executing) {
			invokeNext();
		}
	}
	
	/**
	 * Waits 100 ms before sending. Offline without offline support, it shows a status message and
	 * reschedules the same timer every 100 ms, so the queue stays blocked until the app is online
	 * again.
	 */
	private static void invoke(final Invocation invocation) {
		final VoidCallback onNetworkOK = new VoidCallback() {
			public void perform() {
				invocation.invoke();
			}
		};
		PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {
			@Override
			public void run(Timer timer) {
				if (!PrivabexEngineCoreLoader.getInstance().isOfflineMode()) {
					// online
					onNetworkOK.perform();
				} else {
					// offline
					if (invocation.callback.isSupportsOffline()) {
						Logger2.info("App is offline, not sending AJAX request '" + invocation.callback.getRequest() + "' instead invoking offline functionality for the request");
						invocation.callback.onOffline();
					} else {
						PrivabexEngineCore.getPlatform().showStatusMessage("Server is unreachable. \nPlease check your network connection.");
					    timer.schedule(100);
					}
				}
			}
		}).schedule(100);
	}
	
	/**
	 * The lock is held only briefly, because invoke merely schedules a timer.
	 */
	static void invokeNext() {
		synchronized (queue) {
			if (!queue.isEmpty()) {
				executing = true;
				// Takes the first element, so invocations run in the order they were queued.
				invoke(queue.remove(0));
			} else {
				executing = false;
			}
		}
	}
		
	static void endWaitState() {
		WaitDialogManager.getInstance().hide();
	}

	private void enterWaitState(String message, boolean showWaitDialog) {
		if (showWaitDialog) {
			WaitDialogManager.getInstance().show();
		}
		Logger2.info("Invoking AJAX service: " + message);
	}

	/**
	 * Binds one callback to one send; the constructor marks the callback to advance the queue on
	 * completion.
	 */
	protected abstract static class Invocation {
		
		private AJAXCallback<? extends Response, ? extends Request> callback;
		
		public Invocation(AJAXCallback<? extends Response, ? extends Request> callback) {
			this.callback = callback;
			callback.setInvokesNext(true);
		}

		/**
		 * Registers itself on the callback so a retry can requeue this same object; any exception
		 * during preparation or sending is reported and routed to onFailure, which releases the
		 * queue.
		 */
		final void invoke() {
			try {
				prepareRequest(callback.getRequest());
				callback.setInvocationStarted(System.currentTimeMillis());
				callback.setInvocation(this);
				doInvoke();
			} catch (Exception e) {
				PrivabexEngineCoreLoader.getInstance().handleException(e);
				callback.onFailure(e);
			}
		}
		
		abstract void doInvoke();
		
	}
}
