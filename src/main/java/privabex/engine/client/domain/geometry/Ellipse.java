package privabex.engine.client.domain.geometry;

import java.io.Serializable;

/**
 * An ellipse described by its center, its radii and a transform.
 */
public class Ellipse implements Serializable {

    private static final long serialVersionUID = 1L;

    private float cx, cy, rx, ry;
    private AffineTransform transform;

    /**
     * Leaves the center and radii at zero and the transform null.
     */
    @ Deprecated
    public Ellipse() {
    }

    public float getCx() {
        return cx;
    }

    public float getCy() {
        return cy;
    }
}
