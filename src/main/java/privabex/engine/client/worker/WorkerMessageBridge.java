/*
 * Routes worker messages and pairs responses with the requests that caused them by correlation id.
 * sendRequest checks that a callback is given exactly when a response is expected, records it
 * under the correlation id, stamps the send time and hands the message to a MessageSender.
 * dispatchMessage fires a WorkerMessageEvent, lets the receiving side handle the message, then
 * either sends the handler's response back or, when the message is itself a reply, removes the
 * pending invocation and runs its callback. Each instance keeps its own unsynchronized invocation
 * map.
 */
package privabex.engine.client.worker;

import java.util.HashMap;
import java.util.Map;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.event.worker.WorkerMessageEvent;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.worker.message.WorkerMessage;

class WorkerMessageBridge {
	
	/**
	 * Keyed by correlation id; an entry is removed when its reply arrives, and a reply with no
	 * entry is reported through the remote log.
	 */
	private Map<String, Invocation> invocations = new HashMap<>();

	
	void dispatchMessage(WorkerMessage request, boolean fromMain) {
		EventBus.fireEvent(new WorkerMessageEvent(request));
		WorkerMessage response = null;
		try {
			if (fromMain) {
				response = PrivabexEngineCore.getPlatform().getWorkerModule().handleMessageFromMain(request);
			} else {
				response = WorkerManager.getInstance().getWorkerInterface().handleMessageFromWorker(request);
			}
		} catch (RuntimeException e) {
			// The failure is rethrown with the message text; the queue processors catch it and
			// carry on with the next message.
			throw new RuntimeException("Error processing message [" + request + "]", e);
		}
		// A request that expects a response must yield one unless it is async, and a request that
		// expects none must yield null.
		if (request.isCorrelationIdRequired() && response == null && !request.isAsync()) {
			throw new IllegalStateException("Returning null for request marked as having a response [" + request + "]");
		} else if (!request.isCorrelationIdRequired() && response != null) {
			throw new IllegalStateException("Returning response [" + response + "] for request marked as having no response [" + request + "]");
		} else if (response != null) {
			if (fromMain) {
				// Outside worker mode both sides run in one context, so the response is dispatched
				// straight back through this bridge as if it came from the worker.
				if (!PrivabexEngineCoreLoader.getPlatform().isWorkerMode()) {
					sendRequest(response, null, new MessageSender() {
						@Override
						public void sendMessage(WorkerMessage request) {
							dispatchMessage(request, false);
						}
					});
				} else {
					PrivabexEngineCore.getPlatform().getWorkerModule().postMessageToMain(response, null);
				}
			} else {
				// A response produced on the main side is sent back to the worker with no
				// callback.
				WorkerManager.getInstance().sendMessageWithCallback(response, null);
			}
		} else if (!StringUtil.isEmpty(request.getCorrelationId()) && !request.isAsync()) {
			Invocation invocation = invocations.remove(request.getCorrelationId());
			if (invocation != null) {
				if (invocation.callback != null) {
					invocation.callback.perform(request);
				}
			} else {
				PrivabexEngineCore.sendRemoteLog("Matching request was not found for response [" + request + "]");
			}
		}
	}
	
	
	void sendRequest(WorkerMessage request, CallbackParam<? extends WorkerMessage> callback, MessageSender sender) {
		if (request.isCorrelationIdRequired() && callback == null) {
			throw new IllegalArgumentException("No callback specified for request that expects a response [" + request + "]");
		} else if (!request.isCorrelationIdRequired() && callback != null) {
			throw new IllegalArgumentException("Callback specified for request that does not expect a response [" + request + "]");
		}
		if (request.isCorrelationIdRequired()) {
			// A second request with the same correlation id replaces the earlier entry, so only
			// the newer callback runs.
			invocations.put(request.getCorrelationId(), new Invocation(request, (CallbackParam)callback));
		}
		request.setSentTimestamp(System.currentTimeMillis());
		
		sender.sendMessage(request);
	}
	
	interface MessageSender {
		
		public void sendMessage(WorkerMessage request);
		
	}
	
	private static class Invocation {
		
		/**
		 * Only the callback is kept; the request passed to the constructor is not stored.
		 */
		private CallbackParam<WorkerMessage> callback;

		public Invocation(WorkerMessage request, CallbackParam<WorkerMessage> callback) {
			this.callback = callback;
		}
	}
	
}
