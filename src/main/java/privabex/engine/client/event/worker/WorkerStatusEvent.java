package privabex.engine.client.event.worker;

import privabex.engine.client.events.EventSource;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.Event2;
import privabex.engine.client.eventbus.EventHandler;

/**
 * Declares no constructor, so Java's default no-argument one applies. The event carries no
 * payload.
 */
public class WorkerStatusEvent extends EventSource<WorkerStatusEvent.WorkerStatusListener> {

	/** Listeners for this event type */
	public static Event2.Type<WorkerStatusListener> listeners = new Event2.Type<WorkerStatusListener>();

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
	public static Command subscribe(WorkerStatusListener listener, boolean once) {
		return EventSource.subscribe(listeners, listener, once);
	}

	@Override
	public Event2.Type<WorkerStatusListener> getAssociatedType() {
		// The shared static type links each instance to the listeners registered through
		// subscribe.
		return listeners;
	}

	@Override
	protected void dispatch(WorkerStatusListener listener) {
		// Passes this event to one subscriber.
		listener.onWorkerStatus(this);
	}

	/**
	 * Interface that must be implemented by subscribers
	 * 
	 */
	public interface WorkerStatusListener extends EventHandler {
		public void onWorkerStatus(WorkerStatusEvent event);
	}
}
