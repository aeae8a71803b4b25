package privabex.engine.client.multiplayer;

import java.util.List;
import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.ui.dialog.ConfirmDialog;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ValueHolder;

/**
 * Applies occupant changes for players and vehicles to the local map, by id.
 */
public class MultiplayerManager {

    /**
     * Set lazily by seatPlayerInVehicle. It stays null until the first call.
     */
    private MapInstanceAbstract.MapQueryAbstract mapQuery3 = null;
    private ConfirmDialog dialog2 = null;

    /**
     * Three modes, chosen by which ids are positive. With both ids above zero, the player is
     * seated in the vehicle at position. With only playerId above zero, the player is taken out of
     * whatever vehicle it is in. With only vehicleId above zero, every occupant listed at position
     * is taken out. With neither, nothing happens beyond caching the map query. A null holder
     * means "look it up by id". A holder whose value is null counts as already looked up and not
     * found, and it is never looked up again. Failures are only logged; the caller gets no result
     * or exception back.
     */
    private void seatPlayerInVehicle(long vehicleId, ValueHolder<VehicleInstance> vehicle, long playerId, SeatPosition position, ValueHolder<AbstractPlayer> player) {
 // The map query is fetched on the first call and then kept in the field. It is only used for
 // vehicle lookups; players are looked up through the map screen on every call.
 if (this.mapQuery3 == null) {
        this.mapQuery3 = MapScreen.getInstance().getMap().getMapQuery();
    }
    // nothing to do when the player already occupies the requested seat
    if (vehicleId > 0 && playerId > 0) {
        // The vehicle is fetched this early only when both holders are null, so the occupant check
        // below can still run. If the caller passed a player holder but no vehicle holder, only
        // the player-side check below decides the early return. The repeated id tests are already
        // known to be true here.
        if (vehicle == null && vehicleId > 0 && player == null && playerId > 0) {
            vehicle = new ValueHolder<VehicleInstance>(mapQuery3.findVehicle(vehicleId));
        }

        // When neither holder was passed, only the vehicle's own occupant record can trigger this
        // return. The player-side check below is skipped because the player is not fetched until
        // later.
        if (vehicle != null && vehicle.value != null) {
            if (vehicle.value.getOccupant(playerId, position) != null) {
                // already in the vehicle
                return;
            }
        }
        if (player != null && player.value != null) {
            // This catches the case where the player records itself in this vehicle and seat even
            // though no vehicle holder was available. position is only dereferenced after the
            // vehicle id matches, so a null position still passes this point.
            if (player.value.getVehicleInstance() != null && player.value.getVehicleInstance().getVehicle().getId() == vehicleId && position.equals(player.value.getSeatPosition())) {
                // already in the vehicle
                return;
            }
        }

    }
    // get the vehicle/player if they were not provided
    if (vehicle == null && vehicleId > 0) {
        // This runs only if the early lookup above did not happen, so findVehicle is called at
        // most once per call.
        vehicle = new ValueHolder<VehicleInstance>(mapQuery3.findVehicle(vehicleId));
    }
    if (player == null && playerId > 0) {
        player = new ValueHolder<AbstractPlayer>();
        // The first lookup is tried before the plain id-keyed player map. The map is consulted
        // only when that lookup returns null. If both miss, the holder stays non-null with a null
        // value, which the branches below treat as "player not present locally".
        player.value = MapScreen.getInstance().getMap().findPlayer(playerId, true);
        if (player.value == null) {
            player.value = MapScreen.getInstance().getMap().getPlayers().get(playerId);
        }
    }
    // Seat mode. The missing-player case is tested before the missing-vehicle case, so when both
    // are missing only the player warning is logged. No seat change is made on any warning path.
    if (playerId > 0 && vehicleId > 0) {
        // From here on, player is never null: playerId > 0 guarantees the holder was created above
        // if the caller passed none. The same holds for vehicle with vehicleId > 0.
        if (player.value == null) {
            {
                // The vehicle is logged as the object when it was found, and as the bare id
                // otherwise.
                Log.warn(new String(new char[]{'C', 'a', (char) Math.abs(110), 'n',
                        (char) (int) Math.abs(111.0F), 't', ' ', (char) (int) Math.abs(97L), 'd', 'd', ' ',
                        (char) Math.abs(111), 'c', (char) (int) Math.abs(99L), 'u', (char) (int) Math.abs(112.0),
                        (char) Math.abs(97), (char) Math.abs(110), 't', (char) (int) Math.abs(32.0F), 't',
                        (char) (int) Math.abs(111L), ' ', (char) (int) Math.abs(118.0F), 'e', 'h', 'i',
                        (char) Math.abs(99), (char) (int) Math.abs(108L), (char) Math.abs(101), ' ',
                        (char) (int) Math.abs(98L), 'e', (char) (int) Math.abs(99L), (char) (int) Math.abs(97L),
                        'u', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(101.0F), ' ',
                        (char) (int) Math.abs(116.0F), 'h', (char) Math.abs(101), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(99L), (char) Math.abs(104), (char) (int) Math.abs(97.0), 'r', 'a',
                        (char) Math.abs(99), 't', 'e', (char) (int) Math.abs(114L), (char) (int) Math.abs(32L),
                        (char) Math.abs(100), (char) (int) Math.abs(111.0), 'e', (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(32.0), 'n', (char) (int) Math.abs(111L), 't',
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(101.0), (char) Math.abs(120),
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(115.0F), 't', ' ', 'l',
                        (char) (int) Math.abs(111.0), (char) Math.abs(99), (char) (int) Math.abs(97.0), 'l', 'l',
                        'y', (char) Math.abs(32), '(', (char) (int) Math.abs(109.0), 'i',
                        (char) (int) Math.abs(103L), (char) Math.abs(104), 't', (char) (int) Math.abs(32L),
                        (char) Math.abs(110), (char) (int) Math.abs(111.0F), 't', ' ', (char) (int) Math.abs(104L),
                        (char) Math.abs(97), 'v', (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F), 'b',
                        (char) Math.abs(101), (char) (int) Math.abs(101L), (char) Math.abs(110), ' ',
                        (char) (int) Math.abs(97.0), 'd', (char) (int) Math.abs(100L),
                        (char) (int) Math.abs(101.0F), 'd', ' ', 'y', (char) (int) Math.abs(101.0), 't',
                        (char) (int) Math.abs(41L), ',', (char) (int) Math.abs(32L), 'o', (char) Math.abs(99),
                        (char) (int) Math.abs(99.0F), (char) (int) Math.abs(117.0), (char) (int) Math.abs(112L),
                        (char) Math.abs(97), 'n', (char) Math.abs(116), ' ', 'I', (char) (int) Math.abs(68L),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(91L)}) + playerId + new String(new char[]{']', (char) Math.abs(44), (char) (int) Math.abs(32.0F), 'v',
                        (char) Math.abs(101), (char) (int) Math.abs(104.0), (char) Math.abs(105), 'c', 'l', 'e',
                        (char) (int) Math.abs(32L), (char) Math.abs(91)}) + (vehicle.value == null ? vehicleId : vehicle.value) + new String(new char[]{(char) (int) Math.abs(93.0F)}));
            }
        } else if (vehicle.value == null) {
            {
                // A player who is present while the vehicle is missing ends the call here, without
                // leaving any current vehicle.
                Log.warn(new String(new char[]{'C', 'a', (char) (int) Math.abs(110L), 'n',
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F),
                        (char) Math.abs(97), (char) (int) Math.abs(100L), 'd', (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(99.0), (char) Math.abs(99),
                        (char) (int) Math.abs(117L), (char) Math.abs(112), (char) Math.abs(97),
                        (char) (int) Math.abs(110L), (char) (int) Math.abs(116.0F), (char) Math.abs(32), 't',
                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(32.0F), (char) Math.abs(118), 'e', 'h',
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(99L), (char) (int) Math.abs(108L),
                        (char) Math.abs(101), (char) (int) Math.abs(32L), (char) (int) Math.abs(98.0),
                        (char) Math.abs(101), (char) Math.abs(99), (char) Math.abs(97), 'u',
                        (char) (int) Math.abs(115L), (char) Math.abs(101), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(116.0F), 'h', (char) Math.abs(101), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(118.0), (char) Math.abs(101), (char) (int) Math.abs(104.0), 'i', 'c',
                        'l', (char) Math.abs(101), (char) Math.abs(32), (char) (int) Math.abs(100.0F), 'o',
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(110L), (char) (int) Math.abs(111.0), 't',
                        (char) (int) Math.abs(32.0F), (char) Math.abs(101), 'x', (char) (int) Math.abs(105.0F),
                        (char) Math.abs(115), 't', (char) Math.abs(32), (char) (int) Math.abs(108.0F),
                        (char) (int) Math.abs(111.0F), 'c', (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(108.0), 'l', 'y', (char) (int) Math.abs(32.0F), (char) Math.abs(40),
                        (char) (int) Math.abs(109.0), (char) (int) Math.abs(105L), (char) (int) Math.abs(103.0F),
                        (char) (int) Math.abs(104.0F), 't', (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(111L), 't', ' ', 'h',
                        (char) Math.abs(97), (char) (int) Math.abs(118L), (char) (int) Math.abs(101.0),
                        (char) Math.abs(32), (char) Math.abs(98), 'e', (char) Math.abs(101), 'n',
                        (char) (int) Math.abs(32.0), 'a', 'd', (char) (int) Math.abs(100.0F),
                        (char) (int) Math.abs(101.0F), 'd', ' ', (char) Math.abs(121), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(116.0F), (char) Math.abs(44), (char) (int) Math.abs(32L), 'o', 'c',
                        'c', (char) (int) Math.abs(117L), (char) (int) Math.abs(112.0), (char) Math.abs(97), 'n',
                        't', ' ', (char) Math.abs(91)}) + player.value + new String(new char[]{(char) (int) Math.abs(93.0), (char) (int) Math.abs(44.0F),
                        (char) Math.abs(32), 'v', (char) (int) Math.abs(101L), (char) (int) Math.abs(104.0), 'i',
                        'c', (char) Math.abs(108), 'e', (char) (int) Math.abs(32.0F), (char) Math.abs(73), 'D',
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91L)}) + vehicleId + new String(new char[]{(char) (int) Math.abs(93L), (char) (int) Math.abs(41.0)}));
            }
        } else if (!player.value.isUnavailable()) {
            // the player sits in another vehicle or in another seat of this one: leave it first
            if (player.value.getVehicleInstance() != null && player.value.getVehicleInstance().getVehicle().getId() != vehicleId) {
                // The player sits in a different vehicle. It is taken out first, so the enter call
                // below starts from a player with no vehicle.
                Log.info(new String(new char[]{'V', (char) Math.abs(101), (char) (int) Math.abs(104.0F),
                        (char) (int) Math.abs(105L), (char) Math.abs(99), 'l',
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(111L), (char) (int) Math.abs(99.0),
                        (char) (int) Math.abs(99L), (char) Math.abs(117), 'p',
                        (char) (int) Math.abs(97L), 'n', 't', ' ', (char) (int) Math.abs(105L), 's',
                        ' ', (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(100L), (char) Math.abs(105),
                        'f', (char) (int) Math.abs(102.0F), (char) Math.abs(101),
                        (char) (int) Math.abs(114L), (char) Math.abs(101), (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(116.0), (char) Math.abs(32), (char) Math.abs(118),
                        (char) Math.abs(101), (char) (int) Math.abs(104L), 'i',
                        (char) (int) Math.abs(99.0F), (char) (int) Math.abs(108.0F), 'e', ' ',
                        (char) (int) Math.abs(102.0), (char) (int) Math.abs(114.0F),
                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(109L),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(114.0),
                        (char) (int) Math.abs(101.0), (char) Math.abs(109), 'o', 't', 'e',
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(104.0), (char) Math.abs(111),
                        's', (char) (int) Math.abs(116.0), (char) (int) Math.abs(44L),
                        (char) (int) Math.abs(32.0), 'e', 'x', (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(116L), 'i', 'n', (char) (int) Math.abs(103.0F), ' ',
                        (char) Math.abs(118), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0F), 'c', 'l', 'e',
                        (char) (int) Math.abs(32L), '('}) + player.value.getSeatPosition() + new String(new char[]{' ', (char) (int) Math.abs(45.0F), '>', ' '}) + position + new String(new char[]{(char) (int) Math.abs(41L), (char) (int) Math.abs(44.0),
                        (char) (int) Math.abs(32L), 'c', 'h', (char) (int) Math.abs(97L), 'r', 'a',
                        (char) Math.abs(99), (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0), '['}) + player.value + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                // A failure to leave the old vehicle is swallowed and only logged at debug level.
                // The enter attempt below still runs in that case.
                try {
                    player.value.exitVehicle(false);
                } catch (Exception e) {
                    Log.debug(new String(new char[]{'E', (char) Math.abs(120), (char) (int) Math.abs(99.0F),
                            'e', 'p', (char) (int) Math.abs(116L), (char) (int) Math.abs(105L),
                            (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0), ' ',
                            (char) Math.abs(119), (char) (int) Math.abs(104L), 'i', 'l',
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F),
                            (char) Math.abs(117), (char) (int) Math.abs(112L),
                            (char) (int) Math.abs(100L), 'a', (char) (int) Math.abs(116.0),
                            (char) Math.abs(105), (char) (int) Math.abs(110L), 'g',
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(118.0F),
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(104L),
                            (char) (int) Math.abs(105L), (char) Math.abs(99), (char) Math.abs(108),
                            (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(111L), 'c', 'c', (char) Math.abs(117),
                            (char) Math.abs(112), (char) (int) Math.abs(97.0), 'n',
                            (char) (int) Math.abs(99.0F), (char) Math.abs(121),
                            (char) (int) Math.abs(44.0F), ' ', 'p', 'r', (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(98L), 'a', (char) (int) Math.abs(98.0),
                            (char) (int) Math.abs(108.0F), 'y', ' ', (char) (int) Math.abs(111.0F), 'u',
                            (char) (int) Math.abs(116.0), ' ', 'o', 'f', (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0),
                            (char) (int) Math.abs(100.0F), (char) Math.abs(101), 'r',
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(117.0F),
                            (char) (int) Math.abs(112L), (char) (int) Math.abs(100L),
                            (char) Math.abs(97), 't', (char) (int) Math.abs(101.0),
                            (char) Math.abs(115), ' ', 'c', (char) (int) Math.abs(111L),
                            (char) (int) Math.abs(108L), 'l', (char) Math.abs(105), 'd',
                            (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F),
                            (char) (int) Math.abs(103L), ':', (char) (int) Math.abs(32.0)}) + e);
                }
            } else if (vehicle.value.getOccupant(playerId, null) != null && vehicle.value.getOccupant(playerId, position) == null) {
                // This branch covers a player in the same vehicle at a different seat. The vehicle
                // reports the player as an occupant when asked without a position, but not at the
                // requested one. The player leaves and then re-enters at the new seat below. When
                // neither exit branch applies, for example a player listed in no vehicle, the code
                // goes straight to entering.
                Log.info(new String(new char[]{(char) (int) Math.abs(86.0), 'e', (char) (int) Math.abs(104L),
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0),
                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(32L), (char) Math.abs(111), (char) (int) Math.abs(99L),
                        (char) (int) Math.abs(99.0F), (char) (int) Math.abs(117L), 'p',
                        (char) (int) Math.abs(97.0F), (char) Math.abs(110),
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(105.0), (char) Math.abs(115), (char) (int) Math.abs(32.0),
                        'c', (char) (int) Math.abs(104L), (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F),
                        (char) (int) Math.abs(105.0F), 'n', (char) Math.abs(103),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0),
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0F), 't',
                        (char) Math.abs(32), 'p', (char) (int) Math.abs(111L),
                        (char) (int) Math.abs(115L), (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(116.0F), 'i', (char) (int) Math.abs(111L),
                        (char) (int) Math.abs(110.0F), ',', (char) Math.abs(32), 'e', 'x', 'i',
                        (char) Math.abs(116), (char) (int) Math.abs(105.0), (char) Math.abs(110),
                        (char) (int) Math.abs(103L), ' ', 'v', (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(104L), (char) Math.abs(105), (char) (int) Math.abs(99.0F),
                        (char) Math.abs(108), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(32.0), '('}) + player.value.getSeatPosition() + new String(new char[]{(char) Math.abs(32), '-', (char) (int) Math.abs(62.0),
                        ' '}) + position + new String(new char[]{(char) (int) Math.abs(41L),
                        (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(99.0), 'h', (char) (int) Math.abs(97.0F), 'r', 'a',
                        (char) (int) Math.abs(99.0), 't', (char) (int) Math.abs(101.0), 'r', ' ',
                        (char) (int) Math.abs(91.0F)}) + player.value + new String(new char[]{(char) (int) Math.abs(93L)}));
                // As above, an exit failure is only logged, and the re-entry still follows.
                try {
                    player.value.exitVehicle(false);
                } catch (Exception e) {
                    Log.debug(new String(new char[]{(char) Math.abs(69), (char) (int) Math.abs(120L),
                            (char) (int) Math.abs(99L), (char) (int) Math.abs(101L), 'p',
                            (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0),
                            (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), ' ',
                            (char) (int) Math.abs(119.0), (char) (int) Math.abs(104L),
                            (char) (int) Math.abs(105L), (char) Math.abs(108),
                            (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(117L),
                            (char) (int) Math.abs(112.0F), (char) (int) Math.abs(100L),
                            (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0),
                            (char) (int) Math.abs(105.0F), (char) Math.abs(110), (char) Math.abs(103),
                            ' ', 'v', (char) Math.abs(101), 'h', 'i', (char) (int) Math.abs(99L), 'l',
                            (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F),
                            (char) Math.abs(111), (char) (int) Math.abs(99.0), 'c',
                            (char) (int) Math.abs(117L), (char) (int) Math.abs(112L),
                            (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110L),
                            (char) (int) Math.abs(99.0), 'y', ',', (char) (int) Math.abs(32.0), 'p',
                            (char) (int) Math.abs(114.0), 'o', 'b', (char) (int) Math.abs(97.0F), 'b',
                            (char) Math.abs(108), (char) (int) Math.abs(121.0),
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(117.0), 't', ' ', (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(102.0), ' ', (char) (int) Math.abs(111L),
                            (char) (int) Math.abs(114.0F), (char) (int) Math.abs(100.0F), 'e',
                            (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(117.0F), 'p', 'd',
                            (char) (int) Math.abs(97L), (char) Math.abs(116),
                            (char) (int) Math.abs(101L), 's', (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(99.0), 'o', (char) (int) Math.abs(108L),
                            (char) (int) Math.abs(108L), (char) (int) Math.abs(105.0F),
                            (char) Math.abs(100), (char) (int) Math.abs(105.0),
                            (char) (int) Math.abs(110L), 'g', (char) (int) Math.abs(58.0), ' '}) + e);
                }
            }
            // Example for seat mode: seatPlayerInVehicle(7, null, 3, SeatPosition.FRONT_LEFT,
            // null) with player 3 currently in vehicle 9. The player leaves vehicle 9 first and
            // then enters vehicle 7 as its driver.
            Log.debug(new String(new char[]{(char) Math.abs(82), (char) Math.abs(101),
                    (char) (int) Math.abs(109L), (char) (int) Math.abs(111.0F), 't', 'e',
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(99L), (char) (int) Math.abs(104L),
                    (char) Math.abs(97), (char) (int) Math.abs(114.0), (char) (int) Math.abs(97.0F), 'c',
                    't', 'e', (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0),
                    (char) Math.abs(101), (char) (int) Math.abs(110.0), 't', (char) Math.abs(101),
                    (char) (int) Math.abs(114L), 'i', (char) (int) Math.abs(110.0F), 'g',
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(118L),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(104.0F), 'i', 'c',
                    (char) (int) Math.abs(108L), (char) Math.abs(101), ' ', '['}) + player.value + new String(new char[]{(char) (int) Math.abs(93L), ' ', (char) Math.abs(45),
                    (char) (int) Math.abs(62L), (char) (int) Math.abs(32.0F), '['}) + vehicle.value + new String(new char[]{(char) (int) Math.abs(93.0F)}));
            // An exception while entering is logged at debug level only. The player may then be
            // left outside any vehicle if one of the exits above succeeded.
            try {
                // FRONT_LEFT is the driver's seat and goes through enterAsDriver, which gets no
                // seat argument. Every other position is entered as a passenger seat. position
                // must be non-null in seat mode, because equals is called on it here.
                if (position.equals(SeatPosition.FRONT_LEFT)) {
                    player.value.enterAsDriver(vehicle.value, null);
                } else {
                    player.value.enterAsPassenger(vehicle.value, position);
                }
            } catch (Exception e) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(69.0F), 'x', (char) (int) Math.abs(99L),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(112.0F),
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(105L),
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0), ' ',
                        (char) (int) Math.abs(119.0), (char) (int) Math.abs(104L), 'i', 'l',
                        (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(117.0), 'p',
                        (char) (int) Math.abs(100.0), 'a', (char) (int) Math.abs(116L),
                        (char) Math.abs(105), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F),
                        ' ', 'v', (char) (int) Math.abs(101.0), 'h', (char) (int) Math.abs(105.0F),
                        (char) (int) Math.abs(99.0), 'l', (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(32L), 'o', (char) (int) Math.abs(99L), 'c',
                        (char) (int) Math.abs(117.0F), 'p', (char) (int) Math.abs(97.0), 'n',
                        (char) (int) Math.abs(99.0), (char) (int) Math.abs(121L),
                        (char) (int) Math.abs(44.0F), ' ', (char) (int) Math.abs(112.0),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0F), (char) Math.abs(98),
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(98L),
                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(121L), (char) Math.abs(32), 'o',
                        'u', (char) (int) Math.abs(116L), ' ', (char) Math.abs(111), 'f', ' ',
                        (char) (int) Math.abs(111.0F), 'r', 'd', 'e', (char) (int) Math.abs(114.0F),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(117.0),
                        (char) (int) Math.abs(112.0F), 'd', 'a', 't', (char) Math.abs(101), 's',
                        (char) Math.abs(32), 'c', (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(108L), 'i',
                        (char) (int) Math.abs(100.0), (char) Math.abs(105), (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(103L), (char) (int) Math.abs(58.0F), (char) Math.abs(32)}) + e);
            }
        } else {
            // The player is unavailable, so no exit or enter is attempted; only this warning is
            // logged.
            Log.warn(new String(new char[]{(char) (int) Math.abs(67.0F), 'a', 'n', 'n',
                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(100L), (char) (int) Math.abs(100.0F),
                    (char) Math.abs(32), (char) (int) Math.abs(111.0F), 'c', (char) Math.abs(99), 'u',
                    (char) (int) Math.abs(112L), (char) (int) Math.abs(97L), (char) (int) Math.abs(110.0F),
                    (char) Math.abs(116), (char) (int) Math.abs(32.0F), (char) Math.abs(116),
                    (char) (int) Math.abs(111L), ' ', 'v', (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0F),
                    (char) (int) Math.abs(108L), 'e', (char) (int) Math.abs(32.0F), (char) Math.abs(98),
                    (char) (int) Math.abs(101.0), 'c', (char) Math.abs(97), (char) (int) Math.abs(117.0),
                    (char) (int) Math.abs(115.0), 'e', (char) (int) Math.abs(32.0), 't', 'h', 'e',
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99L), 'h', (char) Math.abs(97),
                    (char) (int) Math.abs(114L), (char) Math.abs(97), 'c', (char) (int) Math.abs(116.0F), 'e',
                    (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(100.0F),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(97L), (char) Math.abs(100),
                    (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L), (char) Math.abs(111), 'c',
                    (char) (int) Math.abs(99.0F), 'u', (char) (int) Math.abs(112L), (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(110.0), (char) Math.abs(116), (char) Math.abs(32),
                    (char) Math.abs(91)}) + player.value + new String(new char[]{(char) (int) Math.abs(93L), (char) (int) Math.abs(44.0),
                    (char) (int) Math.abs(32L), 'v', (char) (int) Math.abs(101.0F), (char) Math.abs(104),
                    (char) Math.abs(105), (char) Math.abs(99), (char) (int) Math.abs(108.0), 'e',
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0F)}) + (vehicle.value == null ? vehicleId : vehicle.value) + new String(new char[]{(char) (int) Math.abs(93L)}));
        }
    }
    // Removal mode. vehicleId is zero or negative, so the vehicle was never looked up here. The
    // vehicle holder is null unless the caller passed one, which is why the log below also guards
    // against a null holder.
    if(playerId > 0&&vehicleId <=0)

    {
        // player is non-null here for the same reason as in seat mode: playerId > 0 made sure a
        // holder exists.
        if (player.value == null) {
            {
                // The player could not be found locally, so nothing is removed.
                Log.warn(new String(new char[]{(char) (int) Math.abs(67.0), (char) (int) Math.abs(97.0), 'n',
                        'n', (char) Math.abs(111), (char) (int) Math.abs(116.0F), ' ', 'r',
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(109L), 'o',
                        (char) (int) Math.abs(118L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(111L), 'c', (char) (int) Math.abs(99.0F),
                        (char) (int) Math.abs(117.0F), (char) (int) Math.abs(112.0), (char) Math.abs(97), 'n',
                        (char) (int) Math.abs(116.0F), (char) Math.abs(32), (char) (int) Math.abs(102.0F),
                        (char) (int) Math.abs(114.0), (char) Math.abs(111), (char) (int) Math.abs(109.0), ' ',
                        (char) (int) Math.abs(118L), (char) (int) Math.abs(101.0), 'h', (char) Math.abs(105), 'c',
                        (char) (int) Math.abs(108L), (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(98.0), (char) Math.abs(101), 'c', (char) Math.abs(97), 'u',
                        (char) (int) Math.abs(115L), 'e', (char) (int) Math.abs(32.0F), (char) Math.abs(116), 'h',
                        (char) (int) Math.abs(101L), (char) Math.abs(32), (char) Math.abs(99), 'h',
                        (char) Math.abs(97), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(99.0), 't', 'e', (char) (int) Math.abs(114.0F), ' ',
                        (char) (int) Math.abs(100.0F), (char) Math.abs(111), (char) Math.abs(101), 's', ' ', 'n',
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0F), (char) Math.abs(32),
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(120L), (char) Math.abs(105),
                        (char) (int) Math.abs(115.0), 't', (char) Math.abs(32), (char) (int) Math.abs(108.0F),
                        (char) (int) Math.abs(111L), 'c', (char) Math.abs(97), 'l', (char) (int) Math.abs(108L),
                        (char) (int) Math.abs(121.0), ' ', (char) (int) Math.abs(40.0), (char) (int) Math.abs(109L),
                        (char) (int) Math.abs(105.0F), 'g', 'h', (char) (int) Math.abs(116.0),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(110L), (char) (int) Math.abs(111L),
                        (char) Math.abs(116), (char) (int) Math.abs(32L), 'h', (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(118L), (char) Math.abs(101), (char) (int) Math.abs(32.0), 'b',
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(97L), 'd', (char) Math.abs(100),
                        (char) Math.abs(101), (char) (int) Math.abs(100L), (char) Math.abs(32),
                        (char) (int) Math.abs(121.0), 'e', (char) (int) Math.abs(116.0), ')',
                        (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100.0),
                        'r', (char) (int) Math.abs(105.0), (char) Math.abs(118), (char) Math.abs(101),
                        (char) (int) Math.abs(114L), ' ', (char) Math.abs(73), 'D', (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(91L)}) + playerId + new String(new char[]{(char) (int) Math.abs(93.0)}));
            }
        } else if (player.value.getVehicleInstance() == null) {
            // not in a vehicle, nothing to remove
        } else if (!player.value.isUnavailable()) {
            // The available player leaves its current vehicle. Which vehicle that is comes from
            // the player, not from vehicleId.
            Log.debug(new String(new char[]{'R', (char) (int) Math.abs(101.0F), (char) Math.abs(109), 'o', 't',
                    (char) Math.abs(101), (char) Math.abs(32), (char) (int) Math.abs(99.0),
                    (char) (int) Math.abs(104L), 'a', (char) Math.abs(114), (char) (int) Math.abs(97.0),
                    (char) Math.abs(99), (char) (int) Math.abs(116.0F), (char) Math.abs(101),
                    (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(120.0), 'i', (char) (int) Math.abs(116.0F),
                    (char) (int) Math.abs(105.0), 'n', 'g', (char) Math.abs(32),
                    (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0F), 'h',
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(99L), (char) Math.abs(108),
                    (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(91.0)}) + player.value + new String(new char[]{']', ' ', (char) (int) Math.abs(60.0F),
                    (char) (int) Math.abs(45.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0)}) + vehicleId + new String(new char[]{(char) Math.abs(93)}));
            // An exit failure is logged at debug level and otherwise ignored.
            try {
                player.value.exitVehicle(false);
            } catch (Exception e) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(69L), 'x', 'c', (char) Math.abs(101),
                        (char) (int) Math.abs(112.0F), (char) (int) Math.abs(116L),
                        (char) (int) Math.abs(105L), 'o', (char) Math.abs(110), (char) (int) Math.abs(32L),
                        (char) Math.abs(119), 'h', (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(108L), (char) (int) Math.abs(101L), (char) Math.abs(32),
                        (char) (int) Math.abs(117.0F), (char) (int) Math.abs(112.0),
                        (char) (int) Math.abs(100.0), (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(116.0F), 'i', 'n', 'g', (char) Math.abs(32), 'v', 'e', 'h',
                        (char) (int) Math.abs(105.0F), 'c', (char) (int) Math.abs(108.0F),
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F), 'o',
                        (char) (int) Math.abs(99.0), 'c', (char) (int) Math.abs(117.0), 'p',
                        (char) (int) Math.abs(97.0F), 'n', (char) (int) Math.abs(99L),
                        (char) (int) Math.abs(121L), (char) (int) Math.abs(44L),
                        (char) (int) Math.abs(32.0), 'p', 'r', 'o', (char) (int) Math.abs(98.0),
                        (char) (int) Math.abs(97.0), (char) Math.abs(98), (char) Math.abs(108),
                        (char) Math.abs(121), ' ', (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(117.0F), (char) Math.abs(116), (char) (int) Math.abs(32L),
                        (char) Math.abs(111), (char) Math.abs(102), (char) Math.abs(32),
                        (char) (int) Math.abs(111.0F), 'r', 'd', 'e', (char) Math.abs(114),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(117.0F),
                        (char) (int) Math.abs(112.0F), (char) Math.abs(100), (char) Math.abs(97), 't', 'e',
                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L), 'c',
                        (char) (int) Math.abs(111.0F), 'l', (char) (int) Math.abs(108.0F), 'i',
                        (char) Math.abs(100), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(103.0), (char) (int) Math.abs(58L), ' '}) + e);
            }
        } else {
            // An unavailable player is left in its vehicle, and only a warning is logged.
            Log.warn(new String(new char[]{(char) (int) Math.abs(67.0F), 'a', 'n', (char) Math.abs(110),
                    (char) (int) Math.abs(111L), (char) Math.abs(116), ' ', (char) (int) Math.abs(114.0F),
                    (char) Math.abs(101), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(118.0), (char) Math.abs(101), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(99L), (char) (int) Math.abs(99.0), 'u',
                    (char) (int) Math.abs(112L), (char) (int) Math.abs(97.0F), 'n', (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(111L), (char) (int) Math.abs(109.0), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(118.0F), 'e', (char) (int) Math.abs(104L), (char) Math.abs(105),
                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(108.0F), 'e', ' ', (char) Math.abs(98),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(99L), (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(117.0), 's', (char) (int) Math.abs(101.0), (char) Math.abs(32),
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(101.0F),
                    ' ', (char) Math.abs(99), 'h', 'a', (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(97.0), (char) Math.abs(99), (char) (int) Math.abs(116.0),
                    (char) Math.abs(101), 'r', (char) (int) Math.abs(32L), 'i', (char) (int) Math.abs(115.0F),
                    (char) Math.abs(32), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101L), 'a', 'd',
                    (char) (int) Math.abs(44.0F), ' ', (char) Math.abs(111), 'c', (char) (int) Math.abs(99.0),
                    (char) (int) Math.abs(117.0F), (char) (int) Math.abs(112.0), 'a',
                    (char) (int) Math.abs(110.0), 't', (char) (int) Math.abs(32.0F), '['}) + player.value + new String(new char[]{']', (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F),
                    (char) Math.abs(118), 'e', (char) (int) Math.abs(104L), 'i', (char) (int) Math.abs(99.0F),
                    'l', (char) (int) Math.abs(101.0), ' ', '['}) + (vehicle == null || vehicle.value == null ? vehicleId : vehicle.value) + new String(new char[]{(char) (int) Math.abs(93.0)}));
        }
    }

    // Seat-clearing mode, with no player given. The vehicle holder is non-null here, because
    // vehicleId > 0 made sure it was created above.
    if(
    playerId<=0&&vehicleId>0)
    {
        // A missing vehicle ends this mode with a warning, and no occupant is touched.
        if (vehicle.value == null) {
            Log.warn(new String(new char[]{(char) Math.abs(67), (char) (int) Math.abs(97L),
                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(110L), (char) Math.abs(111), 't', ' ',
                    (char) (int) Math.abs(114.0F), (char) Math.abs(101), 'm', (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(118.0), 'e', ' ', (char) (int) Math.abs(111L), 'c',
                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(117L), 'p', 'a',
                    (char) (int) Math.abs(110.0), 't', ' ', (char) (int) Math.abs(102L), (char) Math.abs(114),
                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(32.0F),
                    (char) Math.abs(118), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(104.0F), 'i', 'c',
                    (char) Math.abs(108), (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(98.0),
                    (char) Math.abs(101), (char) Math.abs(99), (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(117L), 's', (char) (int) Math.abs(101.0F), (char) Math.abs(32),
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(104.0F), 'e', (char) Math.abs(32),
                    (char) (int) Math.abs(118.0F), 'e', (char) (int) Math.abs(104.0), 'i',
                    (char) (int) Math.abs(99.0F), 'l', (char) (int) Math.abs(101.0), (char) Math.abs(32), 'd',
                    (char) (int) Math.abs(111L), (char) Math.abs(101), (char) Math.abs(115),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(110.0F), 'o', 't',
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(101.0), (char) Math.abs(120),
                    (char) Math.abs(105), 's', 't', (char) (int) Math.abs(32.0), (char) (int) Math.abs(108.0F),
                    (char) Math.abs(111), (char) (int) Math.abs(99.0F), (char) Math.abs(97), 'l',
                    (char) (int) Math.abs(108L), 'y', ' ', (char) Math.abs(40), 'm', 'i',
                    (char) (int) Math.abs(103.0), (char) Math.abs(104), (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(116L), (char) Math.abs(32), 'h', (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(118L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0),
                    (char) Math.abs(98), 'e', (char) (int) Math.abs(101.0), (char) Math.abs(110),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(100L),
                    (char) (int) Math.abs(100.0), 'e', 'd', ' ', (char) (int) Math.abs(121L), 'e',
                    (char) (int) Math.abs(116.0F), ',', ' ', (char) (int) Math.abs(118L),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(104L), (char) (int) Math.abs(105L), 'c', 'l',
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), (char) Math.abs(73),
                    (char) (int) Math.abs(68L), (char) (int) Math.abs(32.0), '['}) + vehicleId + new String(new char[]{(char) (int) Math.abs(93L), (char) (int) Math.abs(41.0)}));
        } else {
            // Occupants are selected by position. Example: seatPlayerInVehicle(7, null, 0,
            // SeatPosition.FRONT_LEFT, null) takes out everyone that vehicle 7 lists at
            // FRONT_LEFT.
            List<AbstractPlayer> p = vehicle.value.getOccupants(position);
            // A null list only produces a debug log; nothing is removed.
            if (p == null) {
                {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(82L), (char) (int) Math.abs(101L),
                            (char) (int) Math.abs(109.0F), (char) Math.abs(111), (char) (int) Math.abs(118.0F),
                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L), 'g', (char) Math.abs(32),
                            (char) (int) Math.abs(111.0F), 'c', 'c', 'u', (char) (int) Math.abs(112.0F),
                            (char) (int) Math.abs(97.0F), 'n', 't', (char) (int) Math.abs(115.0),
                            (char) (int) Math.abs(32L), (char) Math.abs(102), 'r', 'o', (char) Math.abs(109),
                            (char) (int) Math.abs(32L), 'v', (char) (int) Math.abs(101L), 'h', 'i', (char) Math.abs(99),
                            (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(32L), 'b',
                            (char) (int) Math.abs(117.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(32L),
                            (char) Math.abs(110), (char) (int) Math.abs(111L), (char) (int) Math.abs(110L), 'e',
                            (char) Math.abs(32), (char) (int) Math.abs(119L), (char) (int) Math.abs(101.0), 'r',
                            (char) Math.abs(101), (char) (int) Math.abs(32L), (char) (int) Math.abs(102L),
                            (char) Math.abs(111), (char) (int) Math.abs(117L), (char) (int) Math.abs(110.0), 'd', ' ',
                            (char) Math.abs(105), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0), 's', 'p',
                            (char) Math.abs(101), (char) Math.abs(99), (char) Math.abs(105), (char) Math.abs(102), 'i',
                            (char) Math.abs(101), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32L), 's', 'e',
                            (char) (int) Math.abs(97L), (char) Math.abs(116), ' ', 'p', (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(115.0F), (char) Math.abs(105), (char) (int) Math.abs(116.0), 'i',
                            (char) Math.abs(111), 'n', ' ', (char) (int) Math.abs(91.0F)}) + position + new String(new char[]{']', (char) (int) Math.abs(44.0), (char) (int) Math.abs(32L), 'v',
                            (char) Math.abs(101), (char) (int) Math.abs(104.0), 'i', 'c', (char) (int) Math.abs(108.0F),
                            (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(91.0)}) + vehicle.value + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                }
            } else {
                for (AbstractPlayer pl : p) {
                    // Unavailable occupants stay seated and are reported one at a time. The loop
                    // carries on with the rest of the list.
                    if (pl.isUnavailable()) {
                        {
                            Log.warn(new String(new char[]{(char) (int) Math.abs(67.0),
                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(110L),
                                    (char) (int) Math.abs(110L), (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(114L), 'e', (char) (int) Math.abs(109.0), 'o', 'v',
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(111L), 'c', (char) Math.abs(99), (char) Math.abs(117),
                                    (char) (int) Math.abs(112.0), (char) (int) Math.abs(97L),
                                    (char) (int) Math.abs(110L), 't', ' ', (char) Math.abs(102),
                                    (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0F), 'm',
                                    (char) Math.abs(32), 'v', 'e', (char) Math.abs(104), (char) (int) Math.abs(105L),
                                    (char) (int) Math.abs(99.0), 'l', (char) (int) Math.abs(101.0), ' ',
                                    (char) Math.abs(98), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(99.0),
                                    (char) (int) Math.abs(97L), 'u', (char) (int) Math.abs(115.0),
                                    (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(116.0F), 'h',
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F), 'c',
                                    (char) (int) Math.abs(104L), 'a', (char) Math.abs(114),
                                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0), (char) Math.abs(116),
                                    (char) (int) Math.abs(101L), (char) Math.abs(114), (char) (int) Math.abs(32L), 'i',
                                    (char) (int) Math.abs(115.0F), (char) Math.abs(32), (char) Math.abs(100),
                                    (char) Math.abs(101), (char) Math.abs(97), 'd', ',', (char) (int) Math.abs(32L),
                                    'o', 'c', (char) Math.abs(99), (char) (int) Math.abs(117.0F),
                                    (char) (int) Math.abs(112.0), 'a', 'n', (char) (int) Math.abs(116.0F),
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(91.0F)}) + pl + new String(new char[]{']', ',', ' ', (char) Math.abs(118), 'e',
                                    (char) Math.abs(104), (char) Math.abs(105), (char) (int) Math.abs(99.0F),
                                    (char) (int) Math.abs(108.0F), (char) Math.abs(101), ' ',
                                    (char) (int) Math.abs(91L)}) + (vehicle.value == null ? vehicleId : vehicle.value) + new String(new char[]{(char) (int) Math.abs(93.0)}));
                        }
                    } else {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(82.0), 'e', (char) (int) Math.abs(109.0F), 'o',
                                't', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), (char) Math.abs(99),
                                (char) (int) Math.abs(104.0), 'a', (char) (int) Math.abs(114.0F), 'a',
                                (char) Math.abs(99), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0), (char) Math.abs(101),
                                (char) (int) Math.abs(120.0), (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(116.0), 'i', (char) Math.abs(110), (char) (int) Math.abs(103.0F),
                                (char) Math.abs(32), 'v', 'e', (char) (int) Math.abs(104.0), 'i',
                                (char) (int) Math.abs(99L), (char) Math.abs(108), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(32.0), '['}) + pl + new String(new char[]{']',
                                (char) (int) Math.abs(32.0F), (char) Math.abs(60), (char) (int) Math.abs(45L),
                                (char) (int) Math.abs(32.0), (char) Math.abs(91)}) + vehicle.value + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                        // Each exit failure is logged and skipped, so one failing occupant does
                        // not stop the others from being removed.
                        try {
                            pl.exitVehicle(false);
                        } catch (Exception e) {
                            Log.debug(new String(new char[]{(char) Math.abs(69), (char) (int) Math.abs(120L),
                                    (char) (int) Math.abs(99.0), (char) Math.abs(101), (char) (int) Math.abs(112L),
                                    (char) (int) Math.abs(116L), 'i', (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(110L), (char) Math.abs(32), (char) Math.abs(119),
                                    (char) (int) Math.abs(104.0F), 'i', 'l', (char) Math.abs(101),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(117.0F), (char) Math.abs(112),
                                    'd', (char) Math.abs(97), (char) Math.abs(116), (char) (int) Math.abs(105L),
                                    (char) Math.abs(110), (char) (int) Math.abs(103.0F), ' ', 'v', 'e',
                                    (char) (int) Math.abs(104.0F), (char) Math.abs(105), (char) (int) Math.abs(99.0F),
                                    'l', 'e', (char) (int) Math.abs(32.0F), 'o', 'c', (char) (int) Math.abs(99.0),
                                    (char) (int) Math.abs(117L), (char) (int) Math.abs(112L), 'a', (char) Math.abs(110),
                                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(121.0F), (char) Math.abs(44),
                                    ' ', 'p', (char) (int) Math.abs(114L), 'o', 'b', (char) (int) Math.abs(97.0),
                                    (char) (int) Math.abs(98.0F), (char) (int) Math.abs(108.0), 'y', ' ',
                                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(117L), 't', ' ',
                                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(102.0),
                                    (char) (int) Math.abs(32.0), (char) Math.abs(111), (char) (int) Math.abs(114.0F),
                                    (char) Math.abs(100), (char) (int) Math.abs(101L), (char) Math.abs(114),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(117.0),
                                    (char) (int) Math.abs(112.0F), (char) (int) Math.abs(100.0), 'a', 't',
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(115L),
                                    (char) (int) Math.abs(32.0), (char) Math.abs(99), (char) Math.abs(111), 'l',
                                    (char) (int) Math.abs(108.0F), (char) (int) Math.abs(105.0F),
                                    (char) (int) Math.abs(100L), (char) (int) Math.abs(105.0F), 'n',
                                    (char) (int) Math.abs(103L), (char) (int) Math.abs(58.0),
                                    (char) (int) Math.abs(32.0)}) + e);
                        }
                    }
                }
            }
        }
    }

}
}
