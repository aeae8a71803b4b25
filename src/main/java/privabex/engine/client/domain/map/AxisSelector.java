/*
 * Static helpers that each take a swap flag and return one of two getters of a Size, Rectangle,
 * MapArea or Position. This lets one piece of caller code work along either axis by flipping the
 * flag. Most methods come in mirrored pairs, so the same flag picks opposite values from the two
 * methods of a pair.
 */
package privabex.engine.client.domain.map;

import privabex.engine.client.domain.geometry.Rectangle;

public class AxisSelector {

    /**
     * A true swap gives the height and false gives the width, the same direction as
     * selectPositionComponent, where true gives Y.
     */
    public static int selectSizeDimension(Size size, boolean swap) {
        return swap ? size.getHeight() : size.getWidth();
    }

    /**
     * Returns the width when swap is set and the height otherwise, the reverse of
     * selectRectangleOrigin, so both calls with one flag yield both dimensions.
     */
    public static int selectRectangleExtent(Rectangle rectangle, boolean swap) {
        return swap ? rectangle.getWidth() : rectangle.getHeight();
    }

    public static int selectRectangleOrigin(Rectangle rectangle, boolean swap) {
        return swap ? rectangle.getHeight() : rectangle.getWidth();
    }

    public static int selectRectangleOtherSpan(Rectangle rectangle, boolean swap) {
        // getMinX2 on swap and getMinY2 otherwise, the reverse of selectRectangleSpan.
        return swap ? rectangle.getMinX2() : rectangle.getMinY2();
    }

    public static int selectRectangleSpan(Rectangle rectangle, boolean swap) {
        return swap ? rectangle.getMinY2() : rectangle.getMinX2();
    }

    public static int selectAreaBoundary(MapArea area, boolean swap) {
        // Paired with selectAreaOtherBoundary: for any flag the two calls return X3 and Y3 between
        // them.
        return swap ? area.getY3() : area.getX3();
    }

    public static int selectAreaOtherBoundary(MapArea area, boolean swap) {
        return swap ? area.getX3() : area.getY3();
    }

    public static int selectAreaExtent(MapArea area, boolean swap) {
        return swap ? area.getWidth2() : area.getHeight2();
    }

    public static int selectAreaOrigin(MapArea area, boolean swap) {
        return swap ? area.getHeight2() : area.getWidth2();
    }

    public static int selectPositionComponent(Position position, boolean swap) {
        return swap ? position.getRoundedY() : position.getRoundedX();
    }

    public static int selectPositionOtherComponent(Position position, boolean swap) {
        return swap ? position.getRoundedX() : position.getRoundedY();
    }
}
