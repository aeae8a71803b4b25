package privabex.engine.client.multiplayer;
import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.RemoteVehicleInfo;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain2.PlayerRouteState;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.player.Navigable;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.ui.dialog.ConfirmDialog;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ValueHolder;

public class MultiplayerManager {

    private volatile PlayerRouteState activeDeal;
    private ConfirmDialog dialog2;

    /**
     * Only when the vehicle or its remote position is on screen is a softer strategy chosen;
     * otherwise it is teleported instantly.
     */
    private Route computeRemoteRoute(MapInstanceAbstract map, RemoteVehicleInfo vehicleInfo, VehicleInstance vehicle, Rectangle screenBounds) {
        VehicleInstance.RemotePositioningSyncStrategy strategy = VehicleInstance.RemotePositioningSyncStrategy.POSITIONING_STRATEGY_TELEPORT_INSTANT;
        if (screenBounds != null
                && (screenBounds.intersectsRectangle(vehicle.getX(), vehicle.getY(), vehicle.getWidth(), vehicle.getHeight())
                || screenBounds.intersectsRectangle(vehicleInfo.getPosition().getX(), vehicleInfo.getPosition().getY(), vehicle.getWidth(), vehicle.getHeight()))) {
            // An override route must match the remote position far more closely (25 versus 250)
            // before the local route is kept.
            int maxDistance = vehicleInfo.isOverrideRoute() ? 25 : 250;

            if (vehicleInfo.getVehicleRouteId() != null && GeometryUtil.distance(vehicle.getX(), vehicle.getY(), vehicleInfo.getPosition().getX(), vehicleInfo.getPosition().getY()) < maxDistance) {
                //close to the remote position on a route: keep the driver's current route
                if (vehicle.getDriver() instanceof Navigable) {
                    // This return skips applyRemoteUpdate, so the vehicle is not moved towards the
                    // remote position at all.
                    return ((Navigable) vehicle.getDriver()).getRoute2();
                }
                return null;
            } else if (vehicleInfo.getPosition().getX() == vehicle.getX() && vehicleInfo.getPosition().getY() == vehicle.getY()
                    || !vehicle.isOnScreen()
                    || GeometryUtil.distance(vehicleInfo.getPosition().getX(), vehicleInfo.getPosition().getY(), vehicle.getX(), vehicle.getY()) < 300) {
                //no sync within 50 pixels on both axes, otherwise push towards the remote position
                strategy = Math.abs(vehicleInfo.getPosition().getX() - vehicle.getX()) <= 50 && Math.abs(vehicleInfo.getPosition().getY() - vehicle.getY()) <= 50 ? VehicleInstance.RemotePositioningSyncStrategy.POSITIONING_STRATEGY_NONE : VehicleInstance.RemotePositioningSyncStrategy.POSITIONING_STRATEGY_PUSH;
            } else {
                Log.debug("Using image repositioning for vehicle [" + vehicle + "]");
                //send animated positioning
                strategy = VehicleInstance.RemotePositioningSyncStrategy.POSITIONING_STRATEGY_TELEPORT_IMAGEGLIDE;
            }
        }
        vehicle.applyRemoteUpdate(vehicleInfo, strategy);

        Route remoteRoute = null;
        if (vehicleInfo.getVehicleRouteId() != null) {
            Route mapRoute = map.getVehicleRoute(vehicleInfo.getVehicleRouteId());
            if (mapRoute != null) {
                int waypointCount = mapRoute.getWaypoints().size();
                int waypointsLeft = vehicleInfo.getVehicleRouteWaypointsLeft();
                // The range check keeps subList in bounds; 0 left gives an empty route.
                if (waypointsLeft >= 0 && waypointsLeft <= waypointCount) {
                    //only the waypoints the remote vehicle has left to drive
                    remoteRoute = new Route(mapRoute.getWaypoints().subList(waypointCount - waypointsLeft, waypointCount));
                    remoteRoute.setPedestrianRouteId(vehicleInfo.getVehicleRouteId());
                    remoteRoute.setPedestrianRouteReversed(Boolean.FALSE);
                } else {
                    Log.debug("Waypoints left [" + waypointsLeft + "] out of range for vehicle route [" + vehicleInfo.getVehicleRouteId() + "]");
                }
            } else {
                Log.debug("Unknown vehicle route [" + vehicleInfo.getVehicleRouteId() + "]");
            }
        }
        // Null when there is no route id, the id is unknown or the waypoint count is out of range.
        return remoteRoute;
    }

    private void settleTransfer(PlayerRouteState playerInfo, MultiplayerRemotePlayer remotePlayer, boolean silent) {
        // An amount of -1 means unset; these checks throw even on a deal that is already flagged.
        if (playerInfo.getIndex() == -1) {
            throw new IllegalStateException("No amount set on deal");
        }
        if (playerInfo.getState() == null) {
            throw new IllegalStateException("No item set on deal");
        }

        AbstractPlayer localPlayer = MapScreen.getInstance().getPlayer();

        // A flagged deal has already been completed, so it is only logged and nothing is
        // transferred twice.
        if (playerInfo.isFlagged()) {
            MapScreen.logException(new RuntimeException("Deal was already completed when finalizing deal"));
            return;
        }

        // Unit price times amount, e.g. 20 x 3 = 60.
        int remoteItemPrice = playerInfo.getState().getPrice() * playerInfo.getIndex();

        // When the deal is active the local player is the sender.
        final AbstractPlayer sender = playerInfo.isActive() ? localPlayer : remotePlayer;
        final AbstractPlayer receiver = playerInfo.isActive() ? remotePlayer : localPlayer;

        playerInfo.getState().addTo(receiver.getCharacter(), playerInfo.getIndex());

        sender.adjustStat(-remoteItemPrice);
        // Silent settlement skips both the session update and the local mission refresh.
        if (!silent) {
            if (getCurrentSession() != null) {
                sendMissionUpdate(getCurrentSession(), null, null, true);
            } else {
                //local update only
                MapScreen.getInstance().refreshMissionInfo(null, false, true);
            }
        }
    }

    private void settleTransferAmount(PlayerRouteState playerInfo, MultiplayerRemotePlayer remotePlayer, int myPrice) {
        if (playerInfo.getIndex() == -1) {
            throw new IllegalStateException("No amount set on deal");
        }
        if (playerInfo.getState() == null) {
            throw new IllegalStateException("No item set on deal");
        }

        HumanPlayer localPlayer = MapScreen.getInstance().getPlayer();

        if (playerInfo.isFlagged()) {
            MapScreen.logException(new RuntimeException("Deal was already completed when finalizing deal"));
            return;
        }

        // Cleared only after validation passes; a throw or a flagged deal leaves activeDeal set.
        activeDeal = null;

        // Floored, e.g. 100 x 0.15 gives 15; no respect when myPrice is zero or negative.
        int respectReward = myPrice > 0 ? (int) Math.floor((myPrice * playerInfo.getState().getRespectFactor())) : 0;
        int remoteItemPrice = playerInfo.getState().getPrice() * playerInfo.getIndex();

        final AbstractPlayer sender = playerInfo.isActive() ? localPlayer : remotePlayer;
        final AbstractPlayer receiver = playerInfo.isActive() ? remotePlayer : localPlayer;

        // Respect goes to the remote profile when the deal is active, otherwise to the local
        // profile.
        final Profile playerProfile = playerInfo.isActive() ? remotePlayer.getRemoteProfile() : localPlayer.getProfile();

        // Taken before items and cash move, so netChange covers this whole settlement and the
        // mission update.
        int gcash = localPlayer.getProfile().getCash();
        playerInfo.getState().removeFrom(sender.getCharacter(), playerInfo.getIndex());
        receiver.adjustStat(remoteItemPrice);

        playerProfile.setRespect(playerProfile.getRespect() + respectReward);

        if (!playerInfo.isActive()) {
            MapScreen.logMessage("Deal: [" + receiver + "] -> [" + sender + "], item [" + playerInfo.getState().getName() + "], amount = " + playerInfo.getIndex() + ", price = " + remoteItemPrice + ", respect earned by seller = " + respectReward);
        }

        // The same 1500 is the schedule delay and the holder passed to the task.
        final ValueHolder<Integer> finalRespectReward = new ValueHolder<>(Integer.valueOf(1500));
        new BonusRewardTask(this, receiver, playerInfo, finalRespectReward, sender, respectReward).schedule(finalRespectReward.value);

        if (getCurrentSession() != null) {
            sendMissionUpdate(getCurrentSession(), null, null, true);
        } else {
            //local update only
            MapScreen.getInstance().refreshMissionInfo(null, false, true);
        }

        int netChange = localPlayer.getProfile().getCash() - gcash;
        if (!playerInfo.isActive()) {
            if (localPlayer.getProfile().isOnlineDealer()) {
                // A drop in local cash is logged as the amount sold, then the local player is
                // cancelled.
                if (netChange < 0) {
                    MapScreen.logMessage("Product sold = " + (netChange * -1));
                    localPlayer.cancel();
                }
            }
        }
    }

}
