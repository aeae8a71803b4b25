package privabex.engine.client.event.player;

import privabex.engine.client.events.EventSource;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.Event2;
import privabex.engine.client.eventbus.EventHandler;

/**
 * Event with no payload. Subscribers learn only that it fired, and all of them share the static
 * listeners type.
 */
public class PlayerStateEvent extends EventSource<PlayerStateEvent.PlayerStateListener> {

	/** Listeners for this event type */
	public static Event2.Type<PlayerStateListener> listeners = new Event2.Type<PlayerStateListener>();

	public PlayerStateEvent() {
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
	public static Command subscribe(PlayerStateListener listener, boolean once) {
		return EventSource.subscribe(listeners, listener, once);
	}

	@Override
	public Event2.Type<PlayerStateListener> getAssociatedType() {
		// The shared static type links each instance to the listeners registered through
		// subscribe.
		return listeners;
	}

	@Override
	protected void dispatch(PlayerStateListener listener) {
		// Passes this event to one subscriber.
		listener.onPlayerState(this);
	}

	/**
	 * Interface that must be implemented by subscribers
	 * 
	 */
	public interface PlayerStateListener extends EventHandler {
		public void onPlayerState(PlayerStateEvent event);
	}

}
