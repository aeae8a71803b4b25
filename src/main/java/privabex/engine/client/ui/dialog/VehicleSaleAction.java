/*
 * Runs when an entry's buy button is pressed. It counts the player's vehicles that are not stolen.
 * If that count has reached the maximum, it shows a limit notice. Otherwise, if the player's
 * respect is below what the next car needs, it loads an image and hands off to
 * SaleConfirmCallback. When neither applies, this method does nothing further.
 */
package privabex.engine.client.ui.dialog;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;

class VehicleSaleAction implements Callback {
    final HumanPlayer player;
    /**
     * Set by SaleConfirmCallback to the out-of-respect notice it opens.
     */
    TimedDialog window;

    VehicleSaleAction(final VehicleSaleDialog dialog, final HumanPlayer player){
        this.player = player;
    }

    @Override
    public void perform() {
        // While a notice opened earlier is still active, clicks return here, so dialogs do not
        // stack.
        if(window != null){
            if(window.isActive()){
                return;
            }
        }

        final List<Vehicle> vehicles = new ArrayList<>();
        player.forEachVehicle(new CallbackParam<Vehicle>() {
            @Override
            public void perform(final Vehicle vehicle) {
                // Stolen vehicles do not count toward the limit or the respect requirement.
                if(!vehicle.isStolen()){
                    vehicles.add(vehicle);
                }
            }
        });

        if(vehicles.size() >= GameConstants.MAX_VEHICLE_SALE) {
            new TimedDialog("You can own max. " + GameConstants.MAX_VEHICLE_SALE + " cars.").addToScreen();
        } else {
            // With 3 owned cars, respect is compared against getRequiredRespect(4).
            if(player.getProfile().getRespect() < GameConstants.getRequiredRespect(vehicles.size() + 1))
            {
                //Not enough respect for another car
                MapScreen.getGameEngine().getImageManager().loadImage("/gfx/outofrespect.png", new SaleConfirmCallback(this, vehicles));
            }
        }
    }
}
