package privabex.engine.client.event.model;

import privabex.engine.client.events.EventSource;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.Event2;
import privabex.engine.client.eventbus.EventHandler;

/**
 * Event with no payload. Subscribers learn only that it fired.
 */
public class ActionEvent extends EventSource<ActionEvent.ActionListener> {

	/** Listeners for this event type */
	public static Event2.Type<ActionListener> listeners = new Event2.Type<ActionListener>();

	public ActionEvent() {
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
	public static Command subscribe(ActionListener listener, boolean once) {
		return EventSource.subscribe(listeners, listener, once);
	}

	@Override
	public Event2.Type<ActionListener> getAssociatedType() {
		// The shared static type links this instance to every listener registered through
		// subscribe.
		return listeners;
	}

	@Override
	protected void dispatch(ActionListener listener) {
		// Passes this event to one subscriber.
		listener.onAction(this);
	}

	/**
	 * Interface that must be implemented by subscribers
	 * 
	 */
	public interface ActionListener extends EventHandler {
		public void onAction(ActionEvent event);
	}
}
