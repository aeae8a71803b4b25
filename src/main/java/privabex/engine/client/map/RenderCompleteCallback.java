/*
 * Second stage of a RenderTask: once sidewalks are drawn, it draws road shoulders over the same
 * region and hands on the task's done callback.
 */
package privabex.engine.client.map;

import privabex.engine.client.util.Callback;

class RenderCompleteCallback implements Callback {

    final RenderTask owner;

    RenderCompleteCallback(RenderTask owner) {
        this.owner = owner;
    }

    @Override
    public void perform() {
        owner.parent.roadRenderer.drawShouldersChained(owner.canvas, owner.x, owner.y, owner.width, owner.height, owner.offsetX, owner.offsetY, owner.done);
    }
}
