/*
 * Decorates one vehicle's menu entry after MenuDialogs has built it. It paints a white square near
 * the bottom-right of the button canvas with the vehicle's colour square inset inside it, and puts
 * a health-bar drawable into the bottom row. It then records the entry's top element in the shared
 * boxes map. VehicleSaleDialog counts the entries it requested and waits until the map holds that
 * many, so that final put is what marks this entry as done.
 */
package privabex.engine.client.ui.dialog;

import java.util.Map;

import privabex.engine.client.domain.entity.MotionPreset;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.ui.dialog.ingamemenu.MenuDialogs;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.u.ColorParser;

class VehicleEntryRenderer implements CallbackParam<MenuDialogs.MenuContent> {
    final VehicleInstance instance;
    final Vehicle vehicle;
    final Map<Vehicle, LayoutElement> boxes;

    VehicleEntryRenderer(final VehicleSaleDialog dialog, final VehicleInstance instance, final Vehicle vehicle, final Map<Vehicle, LayoutElement> boxes){
        this.instance = instance;
        this.vehicle = vehicle;
        this.boxes = boxes;
    }

    @Override
    public void perform(final MenuDialogs.MenuContent content) {

        ICanvas canvas = content.buttons.getCanvas();

        //paint white frame
        final int boxSize = ((canvas.getWidth() / 4));
        // The box is a quarter of the canvas width and sits half a box in from the right and
        // bottom edges; a 200-wide canvas gives a 50 box placed 25 in from those edges.
        final int padding = (boxSize / 2);
        canvas.setFillStyle("#ffffff");
        canvas.fillRect(canvas.getWidth() - boxSize - padding, canvas.getHeight() - boxSize - padding, boxSize, boxSize);

        //paint vehicle color inside the frame
        final int shift = 4;
        // The inner square is 4 smaller and its padding 2 larger, so it leaves a 2-pixel white
        // border on every side: its left edge is 2 right of the outer one and its right edge 2
        // left of it.
        final int padding2 = padding + shift/2;
        canvas.setFillStyle(ColorParser.toHexColor(instance.getSeatIndices()));
        canvas.fillRect(canvas.getWidth() - (boxSize - shift) - padding2, canvas.getHeight() - (boxSize - shift) - padding2, boxSize - shift, boxSize - shift);

        final MotionPreset preset = vehicle.getType().getMotionPreset();
        final RectangleMutable r = new RectangleMutable();
        // The bar is inserted at index 1 and a spacer at index 2, then the second-to-last child is
        // removed, so the bottom row ends up one child longer than before.
        content.bottom.insert(new LayoutElement.DrawableElement(new VehicleIconDrawable(this, r, preset)), 1);
        content.bottom.insert(new LayoutElement.Spacer(1, 7), 2);
        content.bottom.removeAt(content.bottom.getChildCount() - 2);

        content.buttons.setVAlign(10);

        //register the entry for this vehicle
        boxes.put(vehicle, content.top);
    }


}
