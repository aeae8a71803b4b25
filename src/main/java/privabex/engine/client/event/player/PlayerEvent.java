package privabex.engine.client.event.player;

import privabex.engine.client.events.EventSource;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.Event2;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.player.MultiplayerRemotePlayer;

/**
 * Event carrying a MultiplayerRemotePlayer. All instances share the static listeners type, so
 * every subscriber receives every PlayerEvent.
 */
public class PlayerEvent extends EventSource<PlayerEvent.PlayerListener> {

	/** Listeners for this event type */
	public static Event2.Type<PlayerListener> listeners = new Event2.Type<PlayerListener>();
	private MultiplayerRemotePlayer player;

	public PlayerEvent(MultiplayerRemotePlayer player, String buddyReason) {
		this.player = player;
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
	public static Command subscribe(PlayerListener listener, boolean once) {
		return EventSource.subscribe(listeners, listener, once);
	}

	@Override
	public Event2.Type<PlayerListener> getAssociatedType() {
		// The shared static type links each instance to the listeners registered through
		// subscribe.
		return listeners;
	}

	@Override
	protected void dispatch(PlayerListener listener) {
		// Passes this event to one subscriber, which reads the player through getPlayer.
		listener.onPlayer(this);
	}

	/**
	 * Interface that must be implemented by subscribers
	 * 
	 */
	public interface PlayerListener extends EventHandler {
		public void onPlayer(PlayerEvent event);
	}

	public MultiplayerRemotePlayer getPlayer() {
		return player;
	}
}
