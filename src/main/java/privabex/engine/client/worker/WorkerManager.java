/*
 * Holds the single shared link between the main side and the worker side. Outgoing messages pass
 * through a WorkerMessageBridge, which records any callback and then hands the message to
 * workerInterface.postMessageToWorker; messages arriving from the worker are stored by
 * queueMessage and dispatched later by processPendingMessages. workerInterface must be set first,
 * either from the platform by getOrInitWorkerInterface or by initDummyWorker;
 * getCanvasProxyManager throws IllegalStateException without it.
 */
package privabex.engine.client.worker;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.worker.message.WorkerMessage;
import privabex.engine.client.worker.proxy.CanvasProxyManager;

public class WorkerManager {
	
	private static WorkerManager instance = new WorkerManager();
	
	public static WorkerManager getInstance() {
		return instance;
	}
	
	
	private WorkerMessageBridge messageBridge = new WorkerMessageBridge();
	private List<WorkerMessage> pendingMessages = new ArrayList<>();
	
	private WorkerManagerInterface workerInterface;
	private CanvasProxyManager canvasProxyManager;

	public CanvasProxyManager getCanvasProxyManager() {
		// Created lazily on first use and then reused for the lifetime of this instance.
		if (canvasProxyManager == null) {
			if (workerInterface == null) throw new IllegalStateException();
			canvasProxyManager = new CanvasProxyManager(workerInterface);
		}
		return canvasProxyManager;
	}	
	
	WorkerManagerInterface getWorkerInterface() {
		return workerInterface;
	}
	
	public void initDummyWorker() {
		Logger2.info("Using dummy web worker implementation");
		final WorkerManagerInterface wi = PrivabexEngineCore.getPlatform().getWorkerManagerInterface();
		// The dummy interface dispatches posted messages synchronously on the calling thread, as
		// if received from main, so the platform worker module handles them directly; canvases and
		// images are not available in this mode.
		this.workerInterface = new WorkerManagerInterface() {
			
			@Override
			public void postMessageToWorker(WorkerMessage message) {
				messageBridge.dispatchMessage(message, true);
			}
			
			@Override
			public ICanvas createCanvas(int width, int height, boolean initializeWorkerCanvas, boolean compatibilityMode) {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public ImageManager getImageManager() {
				throw new UnsupportedOperationException();
			}

			@Override
			public WorkerMessage handleMessageFromWorker(WorkerMessage message) {
				// Replies are delegated to the platform interface captured in wi before the field
				// was replaced.
				return wi.handleMessageFromWorker(message);
			}
			
		};
		// Readiness is signalled right after the dummy interface is installed, since it needs no
		// startup.
		PrivabexEngineCoreLoader.onWorkerReady();
	}
	
	public WorkerManagerInterface getOrInitWorkerInterface() {
		// A second call keeps the existing interface, including a dummy one, and only logs a
		// warning.
		if (workerInterface != null) {
			Logger2.warn("Web worker interface already initialized, skipping");
		} else {
			workerInterface = PrivabexEngineCore.getPlatform().getWorkerManagerInterface();
		}
		return workerInterface;
	}
	
	
	public void sendMessage(WorkerMessage request) {
		// A null callback is rejected by the bridge when the request expects a response.
		sendMessageWithCallback(request, null);
	}
	
	public void sendMessageWithCallback(WorkerMessage message, CallbackParam<? extends WorkerMessage> receiver) {
		messageBridge.sendRequest(message, receiver, new WorkerMessageBridge.MessageSender() {
			@Override
			public void sendMessage(WorkerMessage request) {
				// workerInterface is read when the message is sent, not when the sender is
				// created.
				workerInterface.postMessageToWorker(request);
			}
		});
	}
	
	
	public void processPendingMessages() {
		WorkerMessage[] pendingMessagesCopy = null;
		// The queue is copied and cleared under the lock so queueMessage can keep adding from
		// another thread during dispatch; messages added meanwhile wait for the next call.
		synchronized (pendingMessages) {
			if (!pendingMessages.isEmpty()) {
				pendingMessagesCopy = pendingMessages.toArray(new WorkerMessage[pendingMessages.size()]);
				pendingMessages.clear();
			}
		}
		if (pendingMessagesCopy != null) {
			for (int i = 0; i < pendingMessagesCopy.length; i++) {
				WorkerMessage message = pendingMessagesCopy[i];
				try {
					messageBridge.dispatchMessage(message, false);
				} catch (RuntimeException e) {
					Logger2.error("Error processing message [" + message + "]:" + e);
					PrivabexEngineCoreLoader.getInstance().handleException(e);
				}
			}
		}
	}
	
	
	public void queueMessage(WorkerMessage message) {
		synchronized (pendingMessages) {
			pendingMessages.add(message);
		}
	}

	
	
	public interface WorkerManagerInterface {
		
		public void postMessageToWorker(WorkerMessage request);
		
		public WorkerMessage handleMessageFromWorker(WorkerMessage message);

		public ImageManager getImageManager();

		public ICanvas createCanvas(int width, int height, boolean initializeWorkerCanvas, boolean compatibilityMode);

	}
	
}
