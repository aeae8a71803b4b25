package privabex.engine.client.sprite.damage;

import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.util.Callback;

/**
 * A mark left on the map at a position and elevation. The map removes it once its expiry time
 * has passed; an expiry of 0 means none was set yet.
 */
public abstract class Deformation2 implements MapInstanceAbstract.MapObject {

    private int x;
    private int y;
    private int elevation;
    private long expiryTimestampMS;

    @Deprecated
    protected Deformation2() {
    }

    protected Deformation2(int x, int y, int elevation) {
        this.x = x;
        this.y = y;
        this.elevation = elevation;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getElevation() {
        return elevation;
    }

    public abstract int getWidth();

    public abstract int getHeight();

    /**
     * The area the mark covers; with elevation it is raised by the elevation, as it is drawn.
     */
    public Rectangle getPositionRectangle(boolean withElevation) {
        return new Rectangle(x, withElevation ? y - elevation : y, getWidth(), getHeight());
    }

    /**
     * Marks of one size do not pile up: a new one overlapping an existing one of the same size is
     * dropped.
     */
    public boolean isAllowOverlappingOfSameType() {
        return false;
    }

    public long getExpiryTimestampMS() {
        return expiryTimestampMS;
    }

    public void setExpiryTimestampMS(long expiryTimestampMS) {
        this.expiryTimestampMS = expiryTimestampMS;
    }

    /**
     * Runs the callback once the mark's image is loaded.
     */
    public abstract void onReady(Callback callback);

    @Override
    public void load(Callback callback) {
        onReady(callback);
    }

    /**
     * Swaps the mark's images in when they were swapped out; true if one was.
     */
    public abstract boolean isLoading();
}
