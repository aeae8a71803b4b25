/*
 * Represents a straight line between two map positions as a drawable whose box is the minimum
 * corner plus the absolute X and Y extents. draw shifts both endpoints by the gap between that
 * corner and the window origin. It then clips the segment to the given clip rectangle or, when
 * none is passed, to the whole canvas, and strokes a 2-wide line when the clipped start is usable.
 * The clip results and canvas rectangle are fields reused on every draw.
 */
package privabex.engine.client.sprite;

import java.io.Serializable;

import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ICanvas;

public class Powerline implements Drawable, Serializable, Completable {
    private static final long serialVersionUID = 1L;
    private Position end;
    private RectangleMutable clippingRectangleCanvas = new RectangleMutable();
    private Position result1 = new Position(0, 0);
    private Position result2 = new Position(0, 0);
    private Position start;

    @Deprecated
    public Powerline() {
    }

    public Powerline(Position start, Position end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public int getDepth() {
        // Depth comes from DrawableUtil rather than from the endpoints directly.
        return DrawableUtil.getDrawableY(this);
    }

    @Override
    public boolean isDone() {
        return true;
    }

    public Position getStart() {
        return start;
    }

    @Override
    public int getHeight() {
        // Uses rounded coordinates, so a nearly horizontal line can report a height of 0.
        return Math.abs(start.getRoundedY() - end.getRoundedY());
    }

    @Override
    public int getWidth() {
        return Math.abs(start.getRoundedX() - end.getRoundedX());
    }

    @Override
    public int getX() {
        return Math.min(start.getRoundedX(), end.getRoundedX());
    }

    @Override
    public int getY() {
        return Math.min(start.getRoundedY(), end.getRoundedY());
    }

    public Position getEnd() {
        return end;
    }

    @Override
    public void appendIdentity(StringBuilder stringBuilder) {
    }

    @Override
    public void draw(ICanvas canvas, int windowX, int windowY, Rectangle clipRectangle, int clientRight, int clientBottom) {
        // Each endpoint becomes its own coordinate minus (getX() - windowX). For example, with
        // start (100, 50), end (200, 80) and window (10, 20), the start maps to (10, 20) and the
        // end to (110, 50).
        int offsetX = getX() - windowX;
        int offsetY = getY() - windowY;
        if (isDone()) {
            int startX = start.getRoundedX() - offsetX;
            int startY = start.getRoundedY() - offsetY;
            int endX = end.getRoundedX() - offsetX;
            int endY = end.getRoundedY() - offsetY;
            Rectangle rectangle;
            if (clipRectangle != null) {
                rectangle = clipRectangle;
            } else {
                // Without a clip, the segment is bounded by a reused rectangle set to the canvas
                // size at each draw.
                RectangleMutable mutableRectangle = clippingRectangleCanvas;
                mutableRectangle.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                rectangle = mutableRectangle;
            }
            // Writes the clipped endpoints into result1 and result2, overwriting the previous
            // draw's values.
            GeometryUtil.clipSegmentVisible(startX, startY, endX, endY, rectangle, result1, result2);
            // The line is drawn only when result1's rounded X is not 0x80000000. In this branch
            // the stroke style and width are set without save and restore, so they remain on the
            // canvas afterwards.
            if (result1.getRoundedX() != 0x80000000) {
                canvas.setStrokeStyle((new String(new char[] { '#', '2', '2', '2', '2', '2', '2' })));
                canvas.setLineWidth(2.0);
                canvas.beginPath();
                canvas.moveTo(result1.getRoundedX(), result1.getRoundedY());
                canvas.lineTo(result2.getRoundedX(), result2.getRoundedY());
                canvas.stroke();
            }
        } else {
            // Wraps the style changes in save and restore so the curve leaves the canvas state as
            // it found it.
            canvas.save();
            canvas.setStrokeStyle((new String(new char[] { '#', '2', '2', '2', '2', '2', '2' })));
            canvas.setLineWidth(2.0);
            canvas.beginPath();
            int startX = start.getRoundedX() - offsetX;
            int startY = start.getRoundedY() - offsetY;
            int endX = end.getRoundedX() - offsetX;
            int endY = end.getRoundedY() - offsetY;
            canvas.moveTo(startX, startY);
            // The control point is the endpoints' midpoint, using integer halving, with its Y
            // raised by 30. For example, (10, 20) to (110, 50) gives a control point of (60, 65).
            canvas.quadraticCurveTo(Math.min(startX, endX) + (Math.abs(startX - endX) / 2), Math.min(startY, endY) + (Math.abs(startY - endY) / 2 + 30D), endX, endY);
            canvas.stroke();
            canvas.restore();
        }
    }
}
