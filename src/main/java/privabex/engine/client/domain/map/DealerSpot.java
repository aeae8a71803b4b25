/*
 * Serializable record of where a dealer stands on a map: position, facing, elevation and whether a
 * leaning idle pose is allowed. offsetBy derives shifted copies and leaves the original unchanged.
 */
package privabex.engine.client.domain.map;

import java.io.Serializable;

public class DealerSpot implements Serializable {
    
    private static final long serialVersionUID = 1L;

    private Position position;
    
    private Orientation orientation;

    private boolean leaningIdleSupported;

    private int elevation;

    public DealerSpot() {}

    /**
     * Parameter order (position, elevation, orientation, flag) differs from field order; offsetBy
     * relies on this order.
     */
    public DealerSpot(final Position position, final int elevation, final Orientation orientation, final boolean leaningIdleSupported) {
        this.position = position;
        this.orientation = orientation;
        this.leaningIdleSupported = leaningIdleSupported;
        this.elevation = elevation;
    }

    /**
     * Builds the new position from the current position's rounded coordinates plus dx and dy, and
     * copies the other three values. It needs a non-null position, so a spot from the no-argument
     * constructor cannot be offset.
     */
    public DealerSpot offsetBy(final int dx, final int dy) {
        return new DealerSpot(new Position(position.getRoundedX() + dx, position.getRoundedY() + dy), elevation, orientation, leaningIdleSupported);
    }
    
    public int getElevation() {
        return elevation;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public Position getPosition() {
        return position;
    }

    public boolean isLeaningIdleSupported() {
        return leaningIdleSupported;
    }

    @Override
    public String toString() {
        // Only the position's text is included; orientation, elevation and the flag are left out.
        return new String(new char[]{(char) (int) Math.abs(112.0), 'o', 's', (char) (int) Math.abs(105L),
                (char) Math.abs(116), (char) (int) Math.abs(105L), (char) Math.abs(111), (char) (int) Math.abs(110.0F),
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61L), ' ', (char) (int) Math.abs(91.0F)}) + position
                + new String(new char[]{(char) (int) Math.abs(93.0)});
    }

}
