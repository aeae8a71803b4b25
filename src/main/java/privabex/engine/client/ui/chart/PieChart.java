/*
 * Draws a pie chart of weighted slices onto the canvas it was given at construction. Callers add
 * slices, each with a weight and a fill paint, and then call draw. draw clears the whole canvas,
 * fills every slice as a wedge in insertion order starting from angle -π/2, and finally strokes
 * one outline ring around the circle.
 */
package privabex.engine.client.ui.chart;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.social.SocialBridge;
import privabex.engine.client.platform.ICanvas;

public class PieChart {

    /**
     * Kept in insertion order, and draw paints the slices in this order, so the first slice added
     * begins at the start angle.
     */
    private final List<Slice> slices = new ArrayList<Slice>();

    private final ICanvas canvas;

    public PieChart(ICanvas canvas) {
        this.canvas = canvas;
    }

    public void addSlice(double weight, ICanvas.CanvasPaintApi color) {
        slices.add(new Slice(weight, color));
    }

    /**
     * Weights are relative. Each slice covers weight/total of the circle, so weights 1 and 3 give
     * 90° and 270°. When MapScreen's flag is set, SocialBridge sync is on only while drawing and is
     * switched off again at the end.
     */
    public void draw() {
        if (MapScreen.isFlagSet()) {
            SocialBridge.setSyncEnabled(true);
        }

        int leftPadding = 1;
        int topPadding = 1;
        int bottomPadding = 1;
        int rightPadding = 1;

        int drawWidth = canvas.getWidth() - leftPadding - rightPadding;
        int drawHeight = canvas.getHeight() - topPadding - bottomPadding;

        // The radius comes from the smaller padded side so the circle fits. For example, a 102x62
        // canvas leaves a 100x60 area and a radius of 30.
        double radius = Math.min(drawWidth, drawHeight) / 2d;

        double startRotation = -Math.PI / 2d;
        double currentAngle = startRotation;

        double centerX = leftPadding + drawWidth / 2d;
        double centerY = topPadding + drawHeight / 2d;

        // The whole canvas is cleared, padding included, so each draw replaces the previous chart
        // instead of drawing over it.
        canvas.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());

        // The weights are summed before any drawing, so every slice's share is taken of the same
        // total, and the accumulated angles end one full turn after -π/2.
        double totalWeight = 0;
        for (Slice slice : slices) {
            totalWeight += slice.weight;
        }

        double slicePercent;
        double nextAngle;

        for (Slice slice : slices) {

            slicePercent = slice.weight / totalWeight;
            nextAngle = currentAngle + slicePercent * (2 * Math.PI);

            canvas.setFillPaint(slice.fill);
            canvas.beginPath();
            // Moving to the center before the arc makes fill close the shape as a wedge back to
            // the center rather than as a circular segment.
            canvas.moveTo(centerX, centerY);
            canvas.arc(centerX, centerY, radius, currentAngle, nextAngle);
            canvas.fill();

            currentAngle = nextAngle;
        }

        // Starting a new path keeps the outline from re-stroking the last wedge. The 2-wide ring
        // is drawn on top of all the filled slices.
        canvas.beginPath();
        canvas.setStrokeStyle("#272315");
        canvas.setLineWidth((double) 2);
        canvas.arc(centerX, centerY, radius, Math.toRadians(0), Math.toRadians(360));
        canvas.stroke();

        if (MapScreen.isFlagSet()) {
            SocialBridge.setSyncEnabled(false);
        }
    }

    private static class Slice {
        private double weight;
        private ICanvas.CanvasPaintApi fill;

        public Slice(double weight, ICanvas.CanvasPaintApi fill) {
            this.weight = weight;
            this.fill = fill;
        }
    }

}
