/*
 * Builds and shows the out-of-respect notice once the image requested by VehicleSaleAction has
 * loaded. The notice has a line with the player's current car count, then a row with a respect
 * icon and the respect needed for one more car. The dialog is stored back on the action, which
 * will not open another notice while this one is active.
 */
package privabex.engine.client.ui.dialog;

import java.util.List;

import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.MapScreen;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;

class SaleConfirmCallback implements ImageManager.ImageLoadCallback {
    final VehicleSaleAction action;
    final List<Vehicle> vehicles;

    SaleConfirmCallback(final VehicleSaleAction action, final List<Vehicle> vehicles){
        this.action = action;
        this.vehicles = vehicles;
    }

    @Override
    public void onImageLoaded(final PlatformBitmap bitmap) {
        final LayoutElement.LayoutContainer dialogLayout = new StackLayout();
        // A size of 1 gives "car"; any other count, including 0, gives "cars".
        dialogLayout.add(new TextElement("You can own max. " +vehicles.size() + " car" + (vehicles.size() == 1 ? "" : "s") + "."));

        final LayoutElement.LayoutContainer row = new HorizontalLayout();
        row.add(new TextElement("You need "));
        final StackLayout icon = MapScreen.getGameEngine()
            .getImageManager().loadLayoutImage("/gfx/dialog/profile/respect.png");
        row.add(new StackLayout(
            icon,
            new LayoutElement.Spacer(1, 10)
        ));

        // Shows the respect needed for the next car, so with two owned cars this is
        // getRequiredRespect(3), the same value VehicleSaleAction compared against.
        row.add(new TextElement("" + GameConstants.getRequiredRespect(vehicles.size()+1), "#CCCCCA"));
        row.add(new TextElement(" to own additional cars."));

        dialogLayout.add(new LayoutElement.Spacer(1, 8));
        dialogLayout.add(row);

        // Storing the window on the action lets VehicleSaleAction.perform return early while this
        // dialog is still active.
        action.window = new TimedDialog(dialogLayout, true);
        action.window.addToScreen();
    }
}
