/*
 * Passes a PropertyInstance, exposed as the sprite, to handlers on the shared bus; the object is
 * stored and returned by reference.
 */
package privabex.engine.client.event.model;

import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.sprite.PropertyInstance;

/**
 * Event carrying a sprite.
 */
public class SpriteEvent extends EventSource<SpriteEvent.Handler> {
    /**
     * Key shared by subscribe and getAssociatedType, so the bus sends fired sprite events to the
     * handlers registered under it.
     */
    public static Type<Handler> type = new Type<>();
    private PropertyInstance sprite;

    public SpriteEvent(PropertyInstance sprite) {
        this.sprite = sprite;
    }

    /**
     * Public method to subscribe to the event using the desired handler.
     */
    public static Command subscribe(Handler handler, boolean unmanaged) {
        // Passing false records the command for EventSource.unsubscribeAll; passing true leaves
        // release to the caller through the returned command.
        return EventSource.subscribe(type, handler, unmanaged);
    }

    @Override
    public Type<Handler> getAssociatedType() {
        return type;
    }

    @Override
    protected void dispatch(Handler handler) {
        handler.onSprite(this);
    }

    public PropertyInstance getSprite() {
        return sprite;
    }

    public interface Handler extends EventHandler {
        /**
         * Handler for {@link SpriteEvent}.
         */
        void onSprite(SpriteEvent event);
    }
}
