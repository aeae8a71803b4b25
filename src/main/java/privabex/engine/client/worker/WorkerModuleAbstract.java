/*
 * Worker-side counterpart of WorkerManager, which batches canvas operations and exchanges messages
 * with the main side. Canvas operations and frame markers accumulate in one buffer;
 * postCanvasOperationsToMainModule moves that buffer into a second one and passes it to the
 * subclass's postCanvasOperationBatch. Messages from main are queued by receiveMessageFromMain and
 * dispatched by processMessagesFromMain through this module's bridge, while postMessageToMain
 * sends either in-process or serialized by the subclass, depending on worker mode.
 */
package privabex.engine.client.worker;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.worker.message.WorkerMessage;

public abstract class WorkerModuleAbstract {
	
	
	private WorkerMessageBridge bridge = new WorkerMessageBridge();
	private List<WorkerMessage> messagesFromMainQueue = new ArrayList<>();
	private boolean hasCanvasOperations;
	/**
	 * Reused on every post, so its contents are overwritten by the next
	 * postCanvasOperationsToMainModule call.
	 */
	private StringBuilder canvasOperationBatchToPost = new StringBuilder(4096);
	private StringBuilder canvasOperationBatch = new StringBuilder(4096);
	
	
	public void addCanvasOperationToBatch(StringBuilder operation) {
		synchronized (canvasOperationBatch) {
			// Each entry ends with '|': operations "a" and "b" followed by a frame marker build
			// "a|b|^|".
			canvasOperationBatch.append(operation).append('|');
			hasCanvasOperations = true;
		}
	}
	
	
	public void addFrameCompleteMarkerToBatch() {
		synchronized (canvasOperationBatch) {
			// '^' marks the end of a frame
			canvasOperationBatch.append('^').append('|');
			hasCanvasOperations = true;
		}
	}
	
	
	public void postCanvasOperationsToMainModule() {
		// Returns without taking the lock when nothing was added since the last post.
		if (!hasCanvasOperations) return;
		synchronized (canvasOperationBatch) {
			// The batch is copied and cleared under the lock so callers can keep adding to a fresh
			// batch while the copy is posted outside the lock.
			canvasOperationBatchToPost.delete(0, canvasOperationBatchToPost.length());
			canvasOperationBatchToPost.append(canvasOperationBatch);
			canvasOperationBatch.delete(0, canvasOperationBatch.length());
			hasCanvasOperations = false;
		}
		postCanvasOperationBatch(canvasOperationBatchToPost);
	}
	
	
	protected abstract void postCanvasOperationBatch(StringBuilder operations);
	
	
	public <T extends WorkerMessage> void postMessageToMain(T message) {
		postMessageToMain(message, null);
	}
	
	
	protected abstract <T extends WorkerMessage>void serializeAndPostMessageToMain(T message);
	
	
	public void processMessagesFromMain() {
		WorkerMessage[] requestsFromMainQueueCopy = null;
		// The queue is copied and cleared under the lock, so receiveMessageFromMain can keep
		// adding while the copy is dispatched.
		synchronized (messagesFromMainQueue) {
			if (!messagesFromMainQueue.isEmpty()) {
				requestsFromMainQueueCopy = messagesFromMainQueue.toArray(new WorkerMessage[messagesFromMainQueue.size()]);
				messagesFromMainQueue.clear();
			}
		}
		if (requestsFromMainQueueCopy != null) {
			for (int i = 0; i < requestsFromMainQueueCopy.length; i++) {
				WorkerMessage message = requestsFromMainQueueCopy[i];
				try {
					bridge.dispatchMessage(message, true);
				} catch (RuntimeException e) {
					Logger2.error("Error processing message [" + message + "]:" + e);
					PrivabexEngineCoreLoader.getInstance().handleException(e);
				}
			}
		}
	}
	
	
	public void receiveMessageFromMain(WorkerMessage message) {
		synchronized (messagesFromMainQueue) {
			messagesFromMainQueue.add(message);
		}
	}
	
	
	public <T extends WorkerMessage> void postMessageToMain(T message, CallbackParam<? extends WorkerMessage> callback) {
		// Outside worker mode the message is dispatched synchronously through the bridge as if it
		// came from the worker; in worker mode the subclass serializes and posts it.
		if (!PrivabexEngineCoreLoader.getPlatform().isWorkerMode()) {
			bridge.sendRequest(message, callback, new WorkerMessageBridge.MessageSender() {
				@Override
				public void sendMessage(WorkerMessage request) {
					bridge.dispatchMessage(request, false);
				}
			});
		} else {
			bridge.sendRequest(message, callback, new WorkerMessageBridge.MessageSender() {
				@Override
				public void sendMessage(WorkerMessage request) {
					serializeAndPostMessageToMain(request);
				}
			});
		}
	}
	
	
	protected abstract WorkerMessage handleMessageFromMain(WorkerMessage message);
	
	
	public abstract boolean isMainModuleNotReady();
	
	
}
