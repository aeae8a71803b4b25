/*
 * Serializable description of a vehicle placed when a map starts: body position, facing, type and
 * colour.
 */
package privabex.engine.client.domain.map;

import java.io.Serializable;

import privabex.engine.client.domain.entity.VehicleType;

public class InitialVehicle implements Serializable {
    
    private static final long serialVersionUID = 1L;

    private Position positionBody;
    
    private Orientation orientation;
    
    private VehicleType type;
    
    /**
     * Stored and returned as the same array the constructor received, with no length check, so
     * writes to it through any holder change this vehicle's colour.
     */
    private int[] colorRGB;
    
    @Deprecated
    public InitialVehicle() {
    }
    
    public InitialVehicle(final Position positionBody, final Orientation orientation, final VehicleType type, final int[] colorRGB) {
        this.positionBody = positionBody;
        this.orientation = orientation;
        this.type = type;
        this.colorRGB = colorRGB;
    }

    public int[] getColorRGB() {
        return colorRGB;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public Position getPositionBody() {
        return positionBody;
    }

    public VehicleType getType() {
        return type;
    }

}
