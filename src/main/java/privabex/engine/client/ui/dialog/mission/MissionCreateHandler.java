/*
 * Handles the server's reply to a mission create request. A reply with an error records a
 * not-created stat, closes every dialog and shows a notice; dismissing that notice closes the
 * mission dialog. A successful reply is turned into a MultiplayerMission built from the reply and
 * from the enemies checked in the dialog. A snapshot of the character's state before the mission
 * is attached, the map screen is prepared, and the screen switches to the map named in the reply
 * with a MissionStartAction to run next. Any RuntimeException inside is rethrown wrapped, with the
 * original kept as the cause.
 */
package privabex.engine.client.ui.dialog.mission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.entity.MissionInfo;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.message.command.MissionCreateRequest;
import privabex.engine.client.domain.message.command.MissionCreateResponse;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.multiplayer.MultiplayerMission;
import privabex.engine.client.ui.dialog.DialogManager;
import privabex.engine.client.ui.dialog.NoticeDialog;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;

class MissionCreateHandler extends RequestHandler<MissionCreateResponse, MissionCreateRequest> {

    /**
     * The send action that built the request; through action.confirm the handler reaches the
     * dialog's enemy rows, the selected deal and the mission character.
     */
    final SendMissionCreateAction action;

    MissionCreateHandler(SendMissionCreateAction action, MissionCreateRequest request) {
        super(request);
        this.action = action;
    }

    /**
     * Acts on the response and returns a short outcome text, one fixed string for failure and
     * another for success.
     */
    @Override
    public String describeResponse(MissionCreateResponse result) {
		try {
			// Logs the whole response through its string form before anything is checked.
			Log.debug(new String(new char[]{'M', 'i', (char) (int) Math.abs(115.0), (char) (int) Math.abs(115.0F),
                    (char) Math.abs(105), (char) Math.abs(111), 'n', (char) (int) Math.abs(32L), (char) Math.abs(99),
                    (char) Math.abs(114), (char) Math.abs(101), 'a', 't', (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(32L), (char) Math.abs(114), (char) Math.abs(101), (char) Math.abs(115),
                    (char) (int) Math.abs(112.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(115.0F), 'e', (char) Math.abs(32), (char) Math.abs(61),
                    (char) (int) Math.abs(32.0F)}) + result);
			// A non-null error means the mission was not created; the method returns early, so no
			// mission object is built and no map switch happens.
			if (result.getError() != null) {
                Stats.logResource(Stats.StatsResource.MISSION_NOTCREATED);
				// Closing every dialog first leaves the error notice as the only dialog on screen.
				DialogManager.getInstance().closeAll();
				// The notice text is a fixed prefix followed by the server's error text.
				NoticeDialog dialog = new NoticeDialog(new String(new char[]{'M', 'i', (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(115.0F), 'i', 'o', 'n', (char) Math.abs(32), 'w', 'a',
                        (char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(110.0), (char) (int) Math.abs(111.0F),
                        't', ' ', (char) Math.abs(99), (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0),
                        (char) Math.abs(97), 't', (char) (int) Math.abs(101L), 'd', (char) (int) Math.abs(58L), ' ',
                        (char) (int) Math.abs(60.0F), 'b', (char) (int) Math.abs(114.0F), '/', (char) Math.abs(62)})
						+ result.getError(), false);
				// Dismissing the notice runs ReturnToDialogAction, which closes the mission dialog
				// held by the confirm action.
				dialog.setOnExit(new ReturnToDialogAction(this));

				dialog.addToScreen();

				return new String(new char[]{'M', 'i', (char) (int) Math.abs(115L), 's', (char) Math.abs(105),
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(32L),
                        (char) Math.abs(110), 'o', (char) (int) Math.abs(116L), ' ', (char) (int) Math.abs(99L),
                        (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97L),
                        (char) Math.abs(116), (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0F)});
			}

            // The current map is read before the switch so the mission can record the map it
            // started from.
            MapMetadata currentMapMetadata = MapScreen.getInstance().getMap()
                    .getMetadata();

            // stay on the current map unless the response names another one
            MapMetadata towardMap = result.getDestinationMap() != null ? result.getDestinationMap() : currentMapMetadata;

            Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), 'w', 'i', (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0), 'n',
                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32L), 't', 'o', (char) (int) Math.abs(32.0),
                    'm', 'a', (char) Math.abs(112), (char) (int) Math.abs(32.0F), '\''}) + towardMap.mapName
                    + new String(new char[]{(char) (int) Math.abs(39.0), ' ', 'f', (char) (int) Math.abs(111.0), 'r',
                    (char) (int) Math.abs(32L), 'o', (char) Math.abs(117), (char) (int) Math.abs(116.0F), 'g',
                    (char) (int) Math.abs(111.0), 'i', (char) (int) Math.abs(110.0), (char) Math.abs(103),
                    (char) (int) Math.abs(32.0F), (char) Math.abs(109), (char) (int) Math.abs(105.0),
                    (char) (int) Math.abs(115L), (char) (int) Math.abs(115.0), 'i', (char) (int) Math.abs(111.0),
                    (char) Math.abs(110)}));

			// The mission takes its id from the server reply, not from anything stored on the
			// client.
			MultiplayerMission mm = new MultiplayerMission(result.getMissionId());
            List<Enemy> enemies = new ArrayList<>();
            // Enemies are collected again from the dialog's checked rows, so they match the ids
            // SendMissionCreateAction sent only if the checkboxes did not change while the request
            // was pending.
            for (MissionDialog.EnemyRow enemyRow : action.confirm.dialog.enemyRows){
                if (enemyRow.control.isChecked()) {
                    enemies.add(enemyRow.enemy.getEnemy());
                }
            }
            mm.setEnemies(enemies);
            mm.setHostPeer(result.getHostPeer());
			mm.setSpawn(result.getSpawn());
			mm.setPeers(result.getPeers());
            // The origin is the map read above, and the destination falls back to that same map
            // when the reply names none, so a null destination makes origin and destination equal.
            mm.setOriginMap(currentMapMetadata);
            mm.setDestinationMap(towardMap);
            // The map screen is prepared before the snapshot is taken and before switchMap is
            // called.
            MapScreen.getInstance().prepareMissionStart();

            // Workers and known points are copied element by element into new raw collections, and
            // flags and cards go through copy constructors, so the snapshot does not hold the
            // character's live collections.
            List workers = new ArrayList<>();
            for (Object worker : action.confirm.mission.getCharacter().getWorkers())
                workers.add(worker);
            Set knownPoints = new HashSet<>();
            for (Object point : action.confirm.mission.getCharacter().getState().getKnownPoints())
                knownPoints.add(point);
            // Captures the character's state as it is before the mission starts, including
            // position, health, cash, vehicle seat and current state, and stores it on the
            // mission.
            MissionInfo.MissionSnapshot snapshot = new MissionInfo.MissionSnapshot(workers, action.confirm.mission.getCharacter().getPosition(),
                    action.confirm.mission.getCharacter().getOrientation(),
                    knownPoints,
                    action.confirm.mission.getCharacter().getHealth(),
                    action.confirm.mission.getCharacter().getCash(),
                    action.confirm.mission.getCharacter().getStatus(),
                    new HashSet<>(action.confirm.mission.getCharacter().getState().getFlags()),
                    new ArrayList<>(action.confirm.mission.getCharacter().getState().getCards()),
                    new MissionInfo.VehicleSeat(action.confirm.mission.getCharacter().getVehicle(), action.confirm.mission.getCharacter().getSeat()),
                    action.confirm.mission.getCharacter().getState().getCurrent());
            mm.setMissionInfo(snapshot);

            // Logs the start time from mm.getStart() after the mission info has been set.
            Log.debug(new String(new char[]{(char) (int) Math.abs(83.0), 't', 'o', (char) (int) Math.abs(114.0), 'e', 'd',
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(111L), (char) (int) Math.abs(117L),
                    (char) (int) Math.abs(116.0F), 'g', 'o', 'i', (char) Math.abs(110), 'g', ' ',
                    (char) (int) Math.abs(109.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115.0),
                    (char) Math.abs(115), 'i', (char) (int) Math.abs(111.0), (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0), 'r', 'e', (char) (int) Math.abs(45.0),
                    'm', (char) (int) Math.abs(105L), (char) Math.abs(115), (char) (int) Math.abs(115.0F), 'i',
                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(110L), (char) Math.abs(32), 'g', 'a',
                    (char) (int) Math.abs(109.0), 'e', 's', 't', (char) Math.abs(97), (char) (int) Math.abs(116L), 'e',
                    (char) (int) Math.abs(44L), (char) Math.abs(32), (char) Math.abs(100), (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(117L), (char) Math.abs(103), (char) (int) Math.abs(115.0),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(61.0F), (char) Math.abs(32)}) + mm.getStart().time);

			// Switches to the map id and spawn from the reply; the MissionStartAction receives
			// this handler, the reply and the built mission as the switch callback.
			MapScreen.getInstance().switchMap(result.getMapId(), result.getSpawn(),
					new MissionStartAction(this, result, mm));

			// This text is returned to the caller only after switchMap has been called.
			return new String(new char[]{'M', (char) Math.abs(105), 's', (char) (int) Math.abs(115L),
                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(111.0), (char) Math.abs(110), ' ',
                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(114.0), (char) Math.abs(101),
                    (char) (int) Math.abs(97.0), 't', 'e', (char) (int) Math.abs(100.0), (char) (int) Math.abs(46.0)});
		} catch (RuntimeException ex) {
			// Any runtime failure in either branch is rethrown as a new exception with a fixed
			// message, keeping the original as the cause.
			throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(69.0), 'r',
                    (char) (int) Math.abs(114.0F), 'o', (char) Math.abs(114), ' ', (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(110.0F), ' ', (char) Math.abs(109), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(115L), 's', (char) Math.abs(105), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(99L), (char) (int) Math.abs(111L), 'n',
                    'f', (char) (int) Math.abs(105.0F), 'r', (char) (int) Math.abs(109L), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(100.0F), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(44.0F), (char) Math.abs(32),
                    (char) Math.abs(97), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(116.0F), 'e',
                    (char) Math.abs(114), (char) (int) Math.abs(32.0), (char) (int) Math.abs(99.0),
                    (char) (int) Math.abs(114.0F), 'e', (char) (int) Math.abs(97.0F), (char) Math.abs(116),
                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), 'g', (char) Math.abs(32), 'o', 'n', ' ',
                    (char) (int) Math.abs(98L), (char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0),
                    (char) (int) Math.abs(107.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(110L), 'd'}), ex);
		}
    }

}
