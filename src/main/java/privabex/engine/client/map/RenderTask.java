/*
 * Renders one map region onto a canvas in two chained stages: sidewalks first, then road shoulders
 * from RenderCompleteCallback, after which done runs.
 */
package privabex.engine.client.map;

import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.util.Callback;

class RenderTask implements Callback {

    final MapRenderer parent;
    final ICanvas canvas;
    /**
     * x, y, width and height give the source region, and offsetX and offsetY give where it goes on
     * the canvas.
     */
    final int x;
    final int y;
    final int width;
    final int height;
    final int offsetX;
    final int offsetY;
    final Callback done;

    RenderTask(//
            MapRenderer parent,//
            ICanvas canvas,//
            int sx, int sy, int sw, int sh,//
            int dx, int dy,//
            Callback done//
    ) {
        this.parent = parent;
        this.canvas = canvas;
        this.x = sx;
        this.y = sy;
        this.width = sw;
        this.height = sh;
        this.offsetX = dx;
        this.offsetY = dy;
        this.done = done;
    }

    @Override
    public void perform() {
        this.parent.sidewalkRenderer.render(this.canvas, this.x, this.y, this.width, this.height, this.offsetX, this.offsetY, new RenderCompleteCallback(this));
    }
}
