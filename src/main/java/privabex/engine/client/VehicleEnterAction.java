/*
 * Handles a click on a vehicle. A vehicle moving faster than 1 is ignored, a wrecked one shows a
 * timed dialog, and a hidden or blocked one shows another. Otherwise, outside a multiplayer
 * session the player enters as driver. Inside one, the player is sent to the nearest candidate
 * passenger seat, and any front-right occupants are moved to the back right when that seat is
 * chosen. Both entry paths hand over a VehicleCenterAction that spawns a sprite at the vehicle's
 * centre.
 */
package privabex.engine.client;

import java.util.Iterator;
import java.util.List;

import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;

class VehicleEnterAction
  implements Callback
{
  VehicleEnterAction(MapScreen mapScreen, VehicleInstance vehicle)
  {
    this.mapScreen = mapScreen;
    this.vehicle = vehicle;
  }
  
  @Override
  public void perform()
  {
    // Returns before any dialog, so clicking a moving vehicle gives no feedback; a speed of
    // exactly 1 still counts as stopped.
    if (this.vehicle.getSpeed() > 1.0F) {
      return;
    }
    // non-zero when the vehicle may not be entered in the current multiplayer session
    int i = (MultiplayerManager.getInstance().getCurrentSession() != null) && ((MultiplayerManager.getInstance().getCurrentSession().getStartTarget().getProfileId() == PrivabexEngineCoreLoader.getInstance().getProfile().getId()) || (this.vehicle.getDriver() == null) || (this.vehicle.getDriver().getCharacter().resolveId() != PrivabexEngineCoreLoader.getInstance().getProfile().getId())) ? 1 : 0;
    // The driver's character id stands for its owner (a player's character is its Profile).
    // With no active session, entry is never blocked here. In a session it is blocked for the
    // host, for a driverless vehicle, or when the driver's owner id differs from the local
    // player's id.
    Widget widget;
    // Health is checked before the blocking flag, so a wrecked vehicle shows its own dialog even
    // when entry would also be blocked.
    if (this.vehicle.getHealth() <= 0)
    {
      widget = new TimedDialog(new String(new char[]{'T', (char) (int) Math.abs(104.0F), (char) Math.abs(101),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(118.0), 'e', (char) (int) Math.abs(104.0),
                    (char) (int) Math.abs(105L), 'c', (char) (int) Math.abs(108L), (char) Math.abs(101),
                    (char) (int) Math.abs(32.0), (char) Math.abs(105), (char) (int) Math.abs(115.0F),
                    (char) (int) Math.abs(32.0), 'w', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(107L), 'e', (char) (int) Math.abs(100.0),
                    (char) (int) Math.abs(46.0F)}));
    }
    else
    {
      // A hidden vehicle is treated like a blocked one and falls through to the dialog further
      // down.
      if ((!this.vehicle.isHidden()) && (i == 0))
      {
        // One instance serves as the completion callback for both the passenger path and the
        // driver path.
        VehicleCenterAction centerAction = new VehicleCenterAction(this);
        
        if (MultiplayerManager.getInstance().getCurrentSession() != null)
        {
          // FRONT_RIGHT counts as taken only if it holds a remote player with a profile; a null
          // occupant list, local players or remote players without a profile leave it as a
          // candidate.
          List<AbstractPlayer> frontPassengers = this.vehicle.getOccupantsAt(SeatPosition.FRONT_RIGHT);
          boolean frontSeatTaken = false;
          if (frontPassengers != null) {
            for (AbstractPlayer passenger : frontPassengers) {
              if (((passenger instanceof MultiplayerRemotePlayer)) && (((MultiplayerRemotePlayer)passenger).getProfile() != null))
              {
                frontSeatTaken = true;
                break;
              }
            }
          }
          SeatPosition[] seats;
          // With the front seat taken only the two back seats are candidates; otherwise front
          // right is tried first.
          if (frontSeatTaken) {
            seats = new SeatPosition[] { SeatPosition.BACK_LEFT, SeatPosition.BACK_RIGHT };
          } else {
            seats = new SeatPosition[] { SeatPosition.FRONT_RIGHT, SeatPosition.BACK_LEFT, SeatPosition.BACK_RIGHT };
          }
          SeatPosition nearestSeat = null;
          // k holds the smallest distance so far; the null check makes the first seat win on its
          // own, whatever k holds.
          int k = Integer.MAX_VALUE;
          for (SeatPosition seat : seats)
          {
            Position playerPosition = this.mapScreen.player.getCenterPosition();
            // The seat point from wheelPositionFor is translated by the vehicle's position before
            // its distance from the player's centre is measured.
            Position seatLocation = new Position(this.vehicle.wheelPositionFor(seat));
            seatLocation.translate(this.vehicle.getPosition());
            int m = GeometryUtil.distanceBetween(playerPosition, seatLocation);
            Log.debug(new String(new char[]{'S', (char) Math.abs(101), (char) (int) Math.abs(97.0F),
                                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0), '['}) + seat
                                + new String(new char[]{(char) (int) Math.abs(93.0F), (char) Math.abs(32), 'd',
                                (char) (int) Math.abs(105L), 's', (char) (int) Math.abs(116.0F), (char) Math.abs(97),
                                (char) Math.abs(110), 'c', (char) (int) Math.abs(101L), ' ', (char) Math.abs(61),
                                (char) Math.abs(32)}) + m);
            
            // Strict less-than keeps the earlier seat on ties, e.g. distances 40, 30, 30 for front
            // right, back left and back right pick back left.
            if ((nearestSeat == null) || (m < k))
            {
              k = m;
              nearestSeat = seat;
            }
          }
          // Logged once per passenger entry inside a session, after the seat has been chosen.
          Stats.logResource(Stats.StatsResource.VEHICLE_ENTER_REMOTEMAP);
          
          Log.debug(new String(new char[]{'A', 's', (char) (int) Math.abs(115.0F), 'i',
                            (char) (int) Math.abs(115.0), (char) Math.abs(116), (char) (int) Math.abs(105L),
                            (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(112L), (char) (int) Math.abs(108.0), 'a',
                            (char) (int) Math.abs(121.0F), (char) Math.abs(101), (char) (int) Math.abs(114L),
                            (char) Math.abs(32), 'i', 's', (char) (int) Math.abs(32.0), (char) (int) Math.abs(101L),
                            (char) (int) Math.abs(110.0), (char) (int) Math.abs(116.0), 'e', 'r',
                            (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(103.0), (char) Math.abs(32), 'c',
                            (char) (int) Math.abs(97.0F), 'r', ' ', (char) (int) Math.abs(111.0),
                            (char) (int) Math.abs(110L), (char) Math.abs(32), (char) Math.abs(110),
                            (char) Math.abs(101), (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0F),
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0F),
                            (char) Math.abs(32), 's', 'e', 'a', (char) Math.abs(116), ' '}) + nearestSeat
                            + new String(new char[0]));
          // Front right can only win when no remote player with a profile sits there, so any
          // occupants found there are moved to the back right seat first.
          if (nearestSeat.equals(SeatPosition.FRONT_RIGHT))
          {
            List<AbstractPlayer> seatPassengers = this.vehicle.getOccupantsAt(nearestSeat);
            if (seatPassengers != null)
            {
              Log.debug(new String(new char[]{(char) Math.abs(77), (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(118.0F), (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                                    (char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(119.0),
                                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(107L), (char) (int) Math.abs(101.0F), 'r',
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0), (char) Math.abs(114),
                                    (char) (int) Math.abs(111L), (char) (int) Math.abs(109.0), ' ', 'f',
                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(110.0), 't', (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(116.0), 'o', ' ', (char) (int) Math.abs(98.0), 'a',
                                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107L),
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0F),
                                    (char) (int) Math.abs(101L), (char) Math.abs(97), 't'}));
              
              Iterator<AbstractPlayer> iterator = seatPassengers.iterator();
              while (iterator.hasNext())
              {
                AbstractPlayer passenger = iterator.next();
                // Each occupant is first taken out of its idle state and then set idle inside this
                // vehicle at BACK_RIGHT.
                passenger.setIdle(false);
                passenger.setIdleInVehicle(this.vehicle, SeatPosition.BACK_RIGHT);
              }
            }
          }
          // The player takes the chosen seat through leaveVehicleSeat, with centerAction passed as
          // its callback.
          this.mapScreen.player.leaveVehicleSeat(this.vehicle, nearestSeat, centerAction);
        }
        else
        {
          // Outside a session the seat search is skipped and the player enters as the driver.
          this.mapScreen.player.enterVehicleAsDriver(this.vehicle, centerAction);
        }
        // Returning here skips the dialog at the end, which is shown only for the wrecked case and
        // the hidden-or-blocked case.
        return;
      }
      // Reached for a hidden vehicle or one blocked by the session check.
      widget = new TimedDialog(new String(new char[]{'T', (char) Math.abs(104), (char) (int) Math.abs(101L), ' ', 'v',
                    (char) Math.abs(101), (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(99.0F), 'l', 'e', (char) Math.abs(32), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(115.0F), ' ', (char) (int) Math.abs(108.0), 'o', (char) (int) Math.abs(99L),
                    'k', (char) (int) Math.abs(101.0), (char) Math.abs(100), '.'}));
    }
    widget.addToScreen();
  }
  
  MapScreen mapScreen;
  VehicleInstance vehicle;
}
