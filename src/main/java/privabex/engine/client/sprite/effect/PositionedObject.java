package privabex.engine.client.sprite.effect;

import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.map.MapInstanceAbstract;

/**
 * An object which can be positioned on the map.
 */
public abstract class PositionedObject implements MapInstanceAbstract.MapObject {

    @SuppressWarnings("unused")
    @Deprecated
    public PositionedObject() {}

    /**
     * depth is separate from getDepth(): it is set only by setDepth and read only by getDepth2.
     */
    private int x, y, elevation, depth;
    private boolean removed; /* If true, this object marked for removal. */
    private boolean dirty;

    private RectangleMutable bounds;

    /**
     * Package-private, so only subclasses in this package can use it.
     */
    PositionedObject(final int x, final int y, final int elevation) {
        this.x = x;
        this.y = y;

        this.elevation = elevation;
    }

    /**
     * Returns the bounding box of this object. <b>Note that this method reuses the previously-allocated object.</b>
     * @param y_depth If true, will position based on y depth. Otherwise, positions based on y only
     */
    public Rectangle getBounds(final boolean y_depth) {
        // Created on first use and then overwritten on every call; keep a copy if the box must
        // outlive the next call.
        if (bounds == null) {
            bounds = new RectangleMutable();
        }

        bounds.setBounds(getX(), y_depth ? getDepth() : getY(), getWidth(), getHeight());

        return bounds;
    }

    @Override
    public int getDepth() {
        // Higher elevation lowers the depth; for example y=100 and elevation=20 give 80.
        return getY() - elevation;
    }

    /**
     * Returns the depth set through {@link #setDepth(int)}.
     */
    public int getDepth2() {
        return depth;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    /**
     * Returns whether this object has been tagged as "dirty".
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Default implementation, does nothing.
     */
    @Override
    public final void appendIdentity(final StringBuilder string_builder) {

    }

    /**
     * @return whether this object has been tagged as requiring removal from the map
     */
    public boolean isRemoved() {
        return removed;
    }

    /**
     * Sets the flag indicating that this object has been modified.
     */
    public void setDirty(final boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Modifies the depth of the object.
     */
    public void setDepth(final int depth) {
        this.depth = depth;
    }

    /**
     * Tags this object as requiring removal from the map, thereby tagging it as removed.
     */
    public void markRemoved() {
        // One-way: nothing here clears the flag.
        removed = true;
    }

    @Override
    public String toString() {
        return "class = " + getClass().getName() + ", X/Y = " + getX() + '/' + getY() + ", width/height=" + getWidth() + '/' + getHeight();
    }

}
