/*
 * Stand-in for the bounds type of the polygon-clipping library the game client bundled (not served
 * by any package registry). Only the members the client calls are kept.
 */
package privabex.engine.client.util.clipper;

/**
 * An axis-aligned box given by its edges; {@link Paths#getBounds()} returns one.
 */
public class LongRect {
    public long left;
    public long top;
    public long right;
    public long bottom;

    public LongRect(long left, long top, long right, long bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
