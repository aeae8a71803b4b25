/*
 * Sends multiplayer messages through a single platform socket client held by a singleton.
 * sendMessage filters messages, points the socket at the game's comet URL and either sends
 * immediately or, when not connected, starts the socket and defers the send until the connection
 * callback fires. The actual write runs on the runtime worker queue under the socket client's
 * lock. Failed writes are retried every 200 ms; once failures have lasted over a second the socket
 * is stopped and the message resent up to ten times. checkWebsocketsSupport sends a protocol check
 * and polls for the server's answer.
 */
package privabex.engine.client.ajax.comet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.RemotePedestrianInfo;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StackTraceFormatter;
import privabex.engine.client.util.VoidCallback;

/**
 * A Client class that sends the given messages to comet.
 */

public class CometClient  {

	/**
	 * Created eagerly, so the platform socket client is built when the class is first used.
	 */
	private static CometClient instance = new CometClient();
	
	private CometClient2 socketClient;
	/**
	 * Sends waiting for the next connection; the connect handler runs each one, logs any exception
	 * so the rest still run, then clears the list.
	 */
	private List<VoidCallback> pendingCallbacks = new ArrayList<VoidCallback>();
	
	/**
	 * Time of the first failure in the current failure streak, 0 meaning no streak; a successful
	 * send resets it.
	 */
	private long firstFailureTime;
	/**
	 * Counts resends made after the socket was stopped; reset on success and capped at 10.
	 */
	private int retryCount;
	
	private CometClient() {
		this.socketClient = PrivabexEngineCore.getPlatform().createSocketClient();
		this.socketClient.setOnConnected(new VoidCallback() {
			@Override
			public void perform() {
				if (!pendingCallbacks.isEmpty()) {
					Logger2.info("Executing on connected callbacks (" + pendingCallbacks.size() + ")");
					for (VoidCallback callback : pendingCallbacks) {
						try {
							callback.perform();
						} catch (Throwable th) {
							Logger2.error("Error executing connected callback: " + th);
						}
					}
					pendingCallbacks.clear();
				}
			}
		});
	}
	
	/**
	 * The callback is added before start so it is in the list when the connect handler fires; each
	 * call adds another callback and calls start again.
	 */
	private void startClient(VoidCallback onConnected) {
		Logger2.debug("Starting comet client");
		pendingCallbacks.add(onConnected);
		socketClient.start();
	}

	public static CometClient getInstance() {
		return instance;
	}
	
	/**
	 * A known true answer is returned at once, and a known false one too unless forceCheck is set;
	 * forcing clears the cached value so it is detected again.
	 */
	public void checkWebsocketsSupport(final CallbackParam<Boolean> callback, boolean forceCheck) {
		if (socketClient.isWebsocketsSupported() != null && (socketClient.isWebsocketsSupported() || !forceCheck)) {
			callback.perform(socketClient.isWebsocketsSupported());
			return;
		}
		if (forceCheck) {
			socketClient.setWebsocketsSupported(null);
		}
		Throwable failedCheckingForWebsocketsSupport = null;
		try {
			long time = System.currentTimeMillis();
			sendMessage(new CometMessagePlayer.ProtocolCheck());
			PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {
				// Counts polls: checks run every 500 ms, and the eighth without an answer, about
				// 4000 ms after sending, sets support to false.
				int runs;
				@Override
				public void run(Timer timer) {
					runs++;
					if (socketClient.isWebsocketsSupported() != null) {
						// initial request from server received
						Logger2.info("Websockets supported = " + socketClient.isWebsocketsSupported());
						callback.perform(socketClient.isWebsocketsSupported());
						try {
							// The socket is stopped once the answer is known, so later messages
							// start a fresh connection.
							socketClient.stop();
						} catch (Exception e) {
							Logger2.warn("Exception while stopping comet client: " + e);
						}
					} else if (runs < 8) {
						timer.schedule(500);
					} else {
						Logger2.info("Could not detect websockets support, no response to initial request, setting to false");
						socketClient.setWebsocketsSupported(Boolean.FALSE);
						callback.perform(socketClient.isWebsocketsSupported());
						try {
							socketClient.stop();
						} catch (Exception e) {
							Logger2.warn("Exception while stopping comet client: " + e);
						}
					}
				}
			}).schedule(500);
			
		} catch (Exception e) {
			failedCheckingForWebsocketsSupport = e;
		} 
		
		if (failedCheckingForWebsocketsSupport != null) {
			// A 408 request time-out is treated as temporary and only logged at info level; either
			// way support is set to false and the callback is answered.
			boolean temporaryIssue = failedCheckingForWebsocketsSupport.getMessage() != null && new StackTraceFormatter().format(failedCheckingForWebsocketsSupport).contains("Connection Error 408 : Request Time-out");
			if (!temporaryIssue) {
				PrivabexEngineCore.logException(new RuntimeException("Error checking for websockets support (setting to false)", failedCheckingForWebsocketsSupport));
			} else {
				Logger2.info("Error checking for websockets support (setting to false): " + failedCheckingForWebsocketsSupport);
			}
			socketClient.setWebsocketsSupported(Boolean.FALSE);
			callback.perform(socketClient.isWebsocketsSupported());
		}
	}
	
	public void sendMessage(final CometMessagePlayer message) {
		// Without a current session, only Join and ProtocolCheck messages are sent; all others are
		// dropped silently.
		if (MultiplayerManager.getInstance().getCurrentSession() == null && !(message instanceof CometMessagePlayer.Join) && !(message instanceof CometMessagePlayer.ProtocolCheck)) {
			return;
		}
		if (message.getGameId() == null) {
			throw new IllegalStateException("No game id set on message " + message);
		}
		// Pedestrian updates are dropped while the game is suspended.
		if (message instanceof CometMessagePlayer.UpdatePedestrians && PrivabexEngineCoreLoader.getInstance().isGameSuspended()) {
			Logger2.debug("Game is paused, not sending pedestrian updates");
			return;
		}
		final VoidCallback sendCallback = new VoidCallback() {
			
			@Override
			public void perform() {
				// The frequent update messages are not logged.
				if (!(message instanceof CometMessagePlayer.Update) && !(message instanceof CometMessagePlayer.UpdatePedestrians) && !(message instanceof CometMessagePlayer.UpdateVehicles)) {
					Logger2.debug("Sending comet message: " + message);
				}
				if (message instanceof CometMessagePlayer.GetPedestrians) {
					MultiplayerManager.getInstance().setLastPedestrianRequestTime(System.currentTimeMillis());
				} else if (message instanceof CometMessagePlayer.UpdatePedestrians && ((CometMessagePlayer.UpdatePedestrians) message).getPedestrians().size() > 1) {
					CometMessagePlayer.UpdatePedestrians update = (CometMessagePlayer.UpdatePedestrians) message;
					// More than 20 pedestrians are split into new messages of at most 20 each,
					// sent through sendMessage, and the original message is not sent. Example: 45
					// pedestrians go out as 20, 20 and 5. Chunks leave the list through removeAll,
					// which matches by equality.
					if (update.getPedestrians().size() > 20) {
						Logger2.info("Chunking pedestrians update into batches of max twenty (total = " + update.getPedestrians().size() + ")");
						List<RemotePedestrianInfo> toChunk = new ArrayList<RemotePedestrianInfo>(update.getPedestrians());
						while (!toChunk.isEmpty()) {
							List<RemotePedestrianInfo> chunk = new ArrayList<RemotePedestrianInfo>(toChunk.subList(0, Math.min(toChunk.size(), 20)));
							sendMessage(new CometMessagePlayer.UpdatePedestrians(new HashSet<RemotePedestrianInfo>(chunk)));
							toChunk.removeAll(chunk);
							Logger2.debug("Sent " + chunk.size() + ", " + toChunk.size() + " left");
						}
						return;
					}
				}
				// The suspect flag is read at send time, not when the message was created.
				message.setFlaggedSuspect(MultiplayerManager.getInstance().isFlaggedSuspect());
				
				// outgoing comet messages are executed in the worker thread
				PrivabexEngineCoreLoader.getRuntime().getWorkerQueue().execute(new SendCallbackForWorkerThread(CometClient.this, message));
			}
		};
		
		// The URL is rebuilt on every call from the comet URL and the message's game id, adding
		// the mobile app flag when the loader is ready.
		socketClient.setUrl(PrivabexEngineCore.getAjaxClient().getCometURL() + "?" + GameConstants.GAME_ID_PARAMETER + "=" + message.getGameId() + (PrivabexEngineCore.isLoaderReady() ? "&mobileapp=true" : ""));
		if (!socketClient.isConnected()) {
			startClient(sendCallback);
		} else {
			sendCallback.perform();
		}
	}
	
	public void stopClient() {
		socketClient.stop();
	}

	/**
	 * Runs on the worker queue; locking on the socket client keeps concurrent writes apart.
	 * Messages marked as posts are posted, others sent.
	 */
	private static class SendCallbackForWorkerThread implements VoidCallback {
		
		private CometClient clientInstance;
		private CometMessagePlayer message;
		
		public SendCallbackForWorkerThread(CometClient clientInstance,
				CometMessagePlayer message) {
			this.clientInstance = clientInstance;
			this.message = message;
		}

		@Override
		public void perform() {
			synchronized (clientInstance.socketClient) {
				try {
					if (message.isPost()) {
						clientInstance.socketClient.post(message);
					} else {
						clientInstance.socketClient.send(message);
					}
					clientInstance.firstFailureTime = 0;
					clientInstance.retryCount = 0;
				} catch (final Exception th) {
					// The first failure records its time, and retries every 200 ms follow without
					// stopping the socket. Once a failure comes more than 1000 ms after the first,
					// for example at 0, 200 and so on up to 1200 ms, the socket is stopped and the
					// streak reset.
					if (clientInstance.firstFailureTime > 0 && System.currentTimeMillis() - clientInstance.firstFailureTime > 1000L) {
						// failing for more than one second, stop the client and reconnect
						Logger2.warn("Exception in comet client, stopping client (joined mission=" + (MultiplayerManager.getInstance().getCurrentSession() != null ? MultiplayerManager.getInstance().getCurrentSession() + " (mission" + (MultiplayerManager.getInstance().getCurrentSession() != null ? "owner" : "target") + ")" : "null") + "): " + new StackTraceFormatter().format(th));
						clientInstance.socketClient.stop();
						clientInstance.firstFailureTime = 0;
						// Exceptions the socket client does not expect are logged locally and to
						// the remote log.
						if (!clientInstance.socketClient.isExpectedException(th)) {
							String str = null;
							try {
								str = new StackTraceFormatter().format(th);
							} catch (Exception e) {
								str = "[failed to parse]";
							}
							Logger2.warn("Exception in socket client (retries = " + clientInstance.retryCount + "), stopping client (joined mission=" + (MultiplayerManager.getInstance().getCurrentSession() != null ? MultiplayerManager.getInstance().getCurrentSession() + " (mission " + (MultiplayerManager.getInstance().getCurrentSession() != null ? "owner" : "target") + ")" : "null") + "): " + str);
							PrivabexEngineCore.sendRemoteLog("Exception in socket client (retries = " + clientInstance.retryCount + "), stopping client (joined mission=" + (MultiplayerManager.getInstance().getCurrentSession() != null ? MultiplayerManager.getInstance().getCurrentSession() + " (mission " + (MultiplayerManager.getInstance().getCurrentSession() != null ? "owner" : "target") + ")" : "null") + "): " + th);
						}
						// The resend goes back through sendMessage, so the session, game id and
						// suspension checks apply again, and a stopped socket is restarted there.
						if (clientInstance.retryCount < 10) {
							PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {
								@Override
								public void run(Timer timer) {
									clientInstance.retryCount++;
									clientInstance.sendMessage(message);
								}
							}).schedule(200);
						} else {
							// After ten resends the message is dropped and only reported to the
							// remote log.
							PrivabexEngineCore.sendRemoteLog("Exception in socket client (retries = " + clientInstance.retryCount + "), stopping client (joined mission=" + (MultiplayerManager.getInstance().getCurrentSession() != null ? MultiplayerManager.getInstance().getCurrentSession() + " (mission " + (MultiplayerManager.getInstance().getCurrentSession() != null ? "owner" : "target") + ")" : "null") + "): " + th);
						}
					} else {
						if (clientInstance.firstFailureTime == 0) {
							Logger2.warn("Exception in comet client, trying again: " + new StackTraceFormatter().format(th));
							// Set only on the first failure, so later failures measure from the
							// start of the streak.
							clientInstance.firstFailureTime = System.currentTimeMillis();
						}
						// retry again in 200 milliseconds
						PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {
							@Override
							public void run(Timer timer) {
								clientInstance.sendMessage(message);
							}
						}).schedule(200);
					}
				}
			}
		}
		
	}
}
