/*
 * Serializable placement of a property on a hand-made map: type, image-area position, facing,
 * elevation and a player-home flag.
 */
package privabex.engine.client.domain.map;

import java.io.Serializable;

import privabex.engine.client.domain.entity.PropertyType;

public class InitialProperty implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private PropertyType propertyType;

	private Position positionImageArea;

    private Orientation orientation;
    
    /**
     * MapMetadata.findPlayerHomeProperty looks for entries with this flag set and matches their
     * type and orientation against PropertyMetadata; the first flagged entry that finds a match
     * wins.
     */
    private boolean playerHome;

    private int elevation;

    /**
     * Leaves all fields null, false or zero.
     */
    public InitialProperty() {
    }

    public InitialProperty(final PropertyType propertyType, final Position positionImageArea, final Orientation orientation, boolean playerHome, int elevation) {
        this.propertyType = propertyType;
        this.positionImageArea = positionImageArea;
        this.orientation = orientation;
        this.playerHome = playerHome;
        this.elevation = elevation;
    }

    public int getElevation() {
        return elevation;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public Position getPositionImageArea() {
        return positionImageArea;
    }

    public PropertyType getPropertyType() {
        return propertyType;
    }

    public boolean isPlayerHome() {
        return playerHome;
    }

}
