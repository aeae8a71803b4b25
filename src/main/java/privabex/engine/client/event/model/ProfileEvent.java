package privabex.engine.client.event.model;

import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.Event2;
import privabex.engine.client.eventbus.EventHandler;

/**
 * Event carrying a Profile. All instances share the static listeners type, so every subscriber
 * receives every ProfileEvent.
 */
public class ProfileEvent extends EventSource<ProfileEvent.ProfileListener> {

	/** Listeners for this event type */
	public static Event2.Type<ProfileListener> listeners = new Event2.Type<ProfileListener>();

	private Profile profile;

	public ProfileEvent(Profile profile) {
		this.profile = profile;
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
	public static Command subscribe(ProfileListener listener, boolean once) {
		return EventSource.subscribe(listeners, listener, once);
	}

	@Override
	public Event2.Type<ProfileListener> getAssociatedType() {
		// Returning the shared static type ties each instance to the listeners registered through
		// subscribe.
		return listeners;
	}

	@Override
	protected void dispatch(ProfileListener listener) {
		// Passes this event to one subscriber, which reads the profile through getProfile.
		listener.onProfile(this);
	}

	/**
	 * Interface that must be implemented by subscribers
	 * 
	 */
	public interface ProfileListener extends EventHandler {
		public void onProfile(ProfileEvent event);
	}

	public Profile getProfile() {
		return profile;
	}
}
