package privabex.engine.client.sprite;

/**
 * A drawable laid over a player. It stays attached until the player starts dying, finishes dying
 * or holsters on foot; the player then removes it from the loader's drawables and marks it
 * detached. The drawing itself is left to the subclass.
 */
public abstract class OverlaySprite implements Drawable {
	private boolean attached;

	public boolean isAttached() {
		return attached;
	}

	public void setAttached(boolean attached) {
		this.attached = attached;
	}
}
