package privabex.engine.client.multiplayer;

import java.util.HashSet;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.RemotePedestrianInfo;
import privabex.engine.client.domain.RemoteVehicleInfo;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Navigable;
import privabex.engine.client.player.RemoteEnemy;
import privabex.engine.client.player.RemotePedestrian;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.ui.dialog.ConfirmDialog;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ValueHolder;

public class MultiplayerManager {
    
    private MapInstanceAbstract.MapQueryAbstract mapQuery2;
    
    private ConfirmDialog dialog2;
    
    private synchronized void updateVehicles(CometMessagePlayer.UpdateVehicles p_message) {
        final Set<RemoteVehicleInfo> updateInfos=p_message.getVehicles();
        final MapInstanceAbstract map=MapScreen.getInstance().getMap();
        final Rectangle viewport=PrivabexEngineCoreLoader.getInstance().getViewportRectangle();
        // The query is created once and reused on every later update. It stays bound to the map
        // that was current at the first call.
        if (mapQuery2==null) {
            mapQuery2=map.createMapQuery();
        }
        for (RemoteVehicleInfo updateInfo:updateInfos) {
            VehicleInstance currInstance=null;
            // Each update entry scans all vehicle instances and takes the first whose effective id
            // equals the multiplayer id.
            for (VehicleInstance tmpInstance:mapQuery2.getVehicleInstances()) {
                if (tmpInstance.getVehicleEntity().getEffectiveId()==updateInfo.getMultiplayerId()) {
                    currInstance=tmpInstance;
                    break;
                }
            }
            if (updateInfo.isRemove()) {
                if (currInstance==null) {
                    // A removal for an unknown vehicle is only logged and the batch continues.
                    Log.warn("Vehicle to be removed not found ["+updateInfo+"]");
                } else {
                    if (Log.isDebugEnabled()) {
                        Log.debug("Removing vehicle ["+currInstance+"]");
                    }
                    MapScreen.getInstance().addVehicle(currInstance);
                }
            } else {
                if (currInstance==null) {
                    if (Log.isDebugEnabled()) {
                        Log.debug("Adding remote vehicle ["+updateInfo+"]");
                    }
                    // A newly created vehicle gets no route in this pass. Its occupants and lock
                    // state are still applied below.
                    currInstance=map.createVehicle(new Vehicle(updateInfo.getMultiplayerId(),
                            	updateInfo.getType(),
                            	updateInfo.getPosition(),
                            	updateInfo.getOrientation(),
                            	updateInfo.getColor()));
                } else {
                    if (Log.isDebugEnabled()) {
                        Log.debug("Updating remote vehicle ["+updateInfo+"] / ["+currInstance+"]");
                    }
                    // Only RemotePedestrian or RemoteEnemy drivers receive the computed route.
                    Route routeFromPosToPlayer=computeRemoteRoute(map, updateInfo, currInstance, viewport);
                    if (currInstance.getDriver() instanceof RemotePedestrian || currInstance.getDriver() instanceof RemoteEnemy) {
                        try {
                            ((RemotePlayerAbstract)currInstance.getDriver()).setOffscreenRoute(routeFromPosToPlayer);
                        } catch (AbstractPlayer.NotValidStateTransition e) {
                            // The exception is swallowed so that one driver in an invalid state
                            // does not abort the rest of the batch.
                            Log.debug("Ignoring not valid state when updating vehicle route: "+e);
                        }
                    }
                }
                // A non-null but empty occupant set means the vehicle is now empty, so any driver
                // or passenger is vacated. A null set means occupants are not part of this update,
                // and the seats are left as they are.
                if (updateInfo.getOccupants()!=null && updateInfo.getOccupants().isEmpty()) {
                    if (currInstance.getDriver()!=null || currInstance.hasAnyPassenger()) {
                        Log.debug("Vehicle update indicates no occupants, vacating vehicle ["+currInstance+"]");
                        // Each of the four seat positions is cleared in turn by seating id 0 with
                        // a null value.
                        seatPlayerInVehicle(updateInfo.getMultiplayerId(),
                        	new ValueHolder<VehicleInstance>(currInstance),
                            0,
                            SeatPosition.FRONT_LEFT,
                            null);
                        seatPlayerInVehicle(updateInfo.getMultiplayerId(),
                                new ValueHolder<VehicleInstance>(currInstance),
                            	0,
                                SeatPosition.FRONT_RIGHT,
                            	null);
                        seatPlayerInVehicle(updateInfo.getMultiplayerId(),
                                new ValueHolder<VehicleInstance>(currInstance),
                            	0,
                            	SeatPosition.BACK_LEFT,
                            	null);
                        seatPlayerInVehicle(updateInfo.getMultiplayerId(),
                                new ValueHolder<VehicleInstance>(currInstance),
                            	0,
                            	SeatPosition.BACK_RIGHT,
                            	null);
                    }
                }
                // Occupants that carry pedestrian info are collected and passed to
                // updatePedestrians in one batch after the loop. The others are seated directly by
                // their human-or-worker id. The set is only created if at least one such occupant
                // exists.
                if (updateInfo.getOccupants()!=null && !updateInfo.getOccupants().isEmpty()) {
                    Set<RemotePedestrianInfo> occupantsToUpdate=null;
                    for (RemoteVehicleInfo.RemoteVehicleOccupantInfo occupant:updateInfo.getOccupants()) {
                        if (occupant.getPedestrianInfo()!=null) {
                            if (occupantsToUpdate==null) {
                                occupantsToUpdate=new HashSet<RemotePedestrianInfo>();
                            }
                            occupantsToUpdate.add(occupant.getPedestrianInfo());
                        } else {
                            seatPlayerInVehicle(updateInfo.getMultiplayerId(),
                            	new ValueHolder<VehicleInstance>(currInstance),
                                occupant.getMultiplayerIdHumanOrWorker(),
                                occupant.getSeat(),
                                null);
                        }
                    }
                    if (occupantsToUpdate!=null) {
                        updatePedestrians(occupantsToUpdate, MapScreen.getInstance());
                    }
                }
                if (currInstance.getDriver() instanceof Navigable && ((Navigable)currInstance.getDriver()).hasRoute()) {
                    // A panicked update only restarts movement when the driver is Navigable and
                    // already has a route.
                    if (updateInfo.isPanicked()) {
                        ((Navigable)currInstance.getDriver()).followRoute();
                    }
                }
                currInstance.setLocked(updateInfo.isLocked());
            }
        }
    }
}
