package privabex.engine.client.event.worker;

import privabex.engine.client.events.EventSource;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.Event2;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.worker.message.WorkerMessage;

/**
 * Event carrying one WorkerMessage. All instances share the static listeners type, so every
 * subscriber receives every message event.
 */
public class WorkerMessageEvent extends EventSource<WorkerMessageEvent.WorkerMessageListener> {

	/** Listeners for this event type */
	public static Event2.Type<WorkerMessageListener> listeners = new Event2.Type<WorkerMessageListener>();

	/** The message packet */
	private WorkerMessage message;

	public WorkerMessageEvent(WorkerMessage message) {
		this.message = message;
	}

	/**
	 * Register an event listener and return a {@Link Command} object to invoke
	 * to cancel the subscription.
	 * 
	 * @param listener
	 *            the listener
	 * @param once
	 *            True if the listener will be invoked at most once, then
	 *            automatically unsubscribe.
	 */
	public static Command subscribe(WorkerMessageListener listener, boolean once) {
		return EventSource.subscribe(listeners, listener, once);
	}

	@Override
	public Event2.Type<WorkerMessageListener> getAssociatedType() {
		// The shared static type links each instance to the listeners registered through
		// subscribe.
		return listeners;
	}

	@Override
	protected void dispatch(WorkerMessageListener listener) {
		// Passes this event to one subscriber, which reads the packet through getMessage.
		listener.onWorkerMessage(this);
	}

	/**
	 * Interface that must be implemented by subscribers
	 * 
	 */
	public interface WorkerMessageListener extends EventHandler {
		public void onWorkerMessage(WorkerMessageEvent event);
	}

	public WorkerMessage getMessage() {
		return message;
	}
}
