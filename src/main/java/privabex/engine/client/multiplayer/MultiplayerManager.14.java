package privabex.engine.client.multiplayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.MissionInfoResults;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.message.command.MissionUpdateRequest;
import privabex.engine.client.domain.message.command.MissionUpdateResponse;
import privabex.engine.client.domain2.PlayerRouteState;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.ui.dialog.ConfirmDialog;
import privabex.engine.client.ui.dialog.MessageDialog;
import privabex.engine.client.ui.dialog.mission.choice.ActionPanel;
import privabex.engine.client.ui.dialog.mission.choice.ChoiceDialog;
import privabex.engine.client.ui.dialog.mission.choice.QuantityDialog;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;

/**
 * Keeps the local client's multiplayer mission sessions and the dialogs shown for them; reset()
 * returns the UI and state to their initial form.
 */
public class MultiplayerManager {

    /* Missions in progress. */
    private Set<MultiplayerMission> sessions;
    /* Ids of missions removed together with their remote players. */
    private Set<Long> assistIds = new HashSet<Long>();
    /**
     * Volatile so that writes, such as the clearing in reset(), are seen by other threads that
     * read these fields without locking.
     */
    private volatile FramedWindow connection;
    private volatile PlayerRouteState activeDeal;

    /* UI stuff */
    private ConfirmDialog dialog2;
    private ChoiceDialog statusDialog;
    private QuantityDialog confirmDialog2; 
    private MessageDialog waitDialog;
    private MessageDialog alertDialog;
    private ActionPanel notificationDialog;
    
    Map<Long, Integer> attemptCounts = new HashMap<Long, Integer>();


    /**
     * Removes observed player represented by given remote player 
     * object from map.
     */
    public void removeRemotePlayer(RemotePlayerAbstract rpa) {
        // The player is taken off the map first, so this happens even when it is not a
        // MultiplayerRemotePlayer or has no profile.
        MapScreen.getInstance().removePlayerFromMap(rpa);
        if(rpa instanceof MultiplayerRemotePlayer) {
            MultiplayerRemotePlayer multiplayerRemotePlayer = (MultiplayerRemotePlayer)rpa;

            // With no profile, no workers are removed, but the mission handling below still runs.
            if (multiplayerRemotePlayer.getProfile() != null) {
                MapInstanceAbstract map = MapScreen.getInstance().getMap();
                for (WorkerStatus s : multiplayerRemotePlayer.getProfile().getWorkerStatuses()) {
                    // The cast assumes every player found by a worker id is a
                    // MultiplayerRemotePlayer; any other type throws ClassCastException and stops
                    // the loop.
                    MultiplayerRemotePlayer worker = (MultiplayerRemotePlayer) map.findPlayer(s.getWorker().getId());
                    // A worker not found on the map is only logged; the loop goes on with the next
                    // status.
                    if (worker != null) {
                        Log.info(
                                new String(new char[]{'R', (char) (int) Math.abs(101L), 'm', 'o', 't',
                                (char) (int) Math.abs(101L), (char) Math.abs(32), (char) (int) Math.abs(112.0),
                                (char) (int) Math.abs(108L), (char) (int) Math.abs(97.0F), (char) Math.abs(121), 'e',
                                'r', (char) (int) Math.abs(39.0), 's', (char) (int) Math.abs(32.0F),
                                (char) Math.abs(119), 'o', (char) (int) Math.abs(114L), (char) (int) Math.abs(107.0F),
                                (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(32.0F)}) + s.getWorker()
                                + new String(new char[]{' ', (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(109.0F), 'o', (char) (int) Math.abs(118.0),
                                (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F)})
                        );
                        MapScreen.getInstance().removePlayerFromMap(worker);
                    } else {
                        Log.info(
                                new String(new char[]{(char) (int) Math.abs(70.0F), (char) Math.abs(97), (char) Math.abs(105),
                                (char) Math.abs(108), (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0F),
                                (char) Math.abs(32), 't', (char) Math.abs(111), (char) Math.abs(32), 'r',
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(109L), (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(118.0F), 'e', (char) Math.abs(32), (char) (int) Math.abs(114.0),
                                (char) Math.abs(101), 'm', (char) Math.abs(111), (char) (int) Math.abs(116.0),
                                (char) (int) Math.abs(101.0), ' ', (char) Math.abs(112), 'l', (char) (int) Math.abs(97.0F),
                                'y', (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F),
                                (char) (int) Math.abs(39.0F), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0),
                                'w', (char) (int) Math.abs(111.0), 'r', (char) (int) Math.abs(107.0F), (char) Math.abs(101),
                                (char) Math.abs(114), ' ', (char) Math.abs(91)}) + s.getWorker()
                                + new String(new char[]{(char) (int) Math.abs(93.0), (char) (int) Math.abs(44.0F),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(114L),
                                'o', 'b', (char) (int) Math.abs(97.0), 'b', (char) (int) Math.abs(108L),
                                (char) Math.abs(121), ' ', 'a', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(114L),
                                (char) Math.abs(101), (char) (int) Math.abs(97.0), 'd', (char) (int) Math.abs(121L),
                                (char) (int) Math.abs(32.0F), 'r', (char) Math.abs(101), 'm', (char) Math.abs(111),
                                (char) (int) Math.abs(118L), (char) (int) Math.abs(101.0), (char) Math.abs(100)})
                        );
                    }
                }
            }

            // Only missions targeting the local player are handled here
            final MultiplayerMission mission = multiplayerRemotePlayer.getMission();
            // A null mission, or one aimed at another player, skips the session removal, the id
            // record and the results request.
            if (mission != null && mission.getEndTarget().getOwnerId() == MapScreen.getInstance().getProfile().getId()){
                // remove() returns false when the mission was not in sessions, but the steps below
                // still run, so removing the same player twice records the id again and requests
                // results a second time.
                final boolean removed = sessions.remove(mission);

                Log.debug(
                        new String(new char[]{'R', (char) (int) Math.abs(101.0), 'm', 'o', (char) (int) Math.abs(118.0),
                        'e', (char) Math.abs(100), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105L), 'n',
                        (char) (int) Math.abs(99.0F), 'o', (char) (int) Math.abs(109.0F),
                        (char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(103L), (char) (int) Math.abs(32L),
                        (char) Math.abs(109), 'i', 's', (char) (int) Math.abs(115.0F), (char) Math.abs(105),
                        (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0F), ' ', (char) (int) Math.abs(61L),
                        (char) (int) Math.abs(32.0)}) + removed + new String(new char[]{(char) Math.abs(44),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(114L), (char) (int) Math.abs(101L), 'm',
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), 'i',
                        'n', (char) (int) Math.abs(103.0), ' ', '=', (char) (int) Math.abs(32.0F)}) + sessions.size()
                        + new String(new char[]{',', (char) (int) Math.abs(32.0), (char) (int) Math.abs(109L),
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(115L),
                        (char) Math.abs(105), (char) Math.abs(111), (char) (int) Math.abs(110.0), ' ', '=', ' ',
                        (char) (int) Math.abs(91.0F)}) + mission + new String(new char[]{(char) Math.abs(93)})
                );

                // A failed removal is only reported on screen; the id is still recorded and
                // results are still requested.
                if (!removed) {
                    MapScreen.logMessage(
                            new String(new char[]{'F', (char) Math.abs(97),
                            (char) Math.abs(105), (char) (int) Math.abs(108.0F), 'e', 'd',
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0),
                            ' ', 'r', (char) Math.abs(101), 'm', 'o', (char) Math.abs(118),
                            (char) (int) Math.abs(101.0), (char) Math.abs(32), (char) (int) Math.abs(114.0F),
                            (char) (int) Math.abs(101.0F), 'm', (char) (int) Math.abs(111.0),
                            (char) (int) Math.abs(118.0), 'e', 'd', ' ', (char) (int) Math.abs(112.0F), 'l',
                            (char) Math.abs(97), (char) (int) Math.abs(121L), (char) (int) Math.abs(101L), 'r',
                            (char) (int) Math.abs(39.0), (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0),
                            'm', (char) (int) Math.abs(105.0), 's', (char) Math.abs(115), 'i', 'o',
                            (char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0F)})
                            + mission + new String(new char[]{(char) (int) Math.abs(93L), (char) Math.abs(32),
                            (char) (int) Math.abs(102.0F), (char) Math.abs(114), (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(109.0F), ' ', (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                            (char) (int) Math.abs(99L), (char) (int) Math.abs(111L), (char) Math.abs(109), 'i', 'n',
                            'g', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109.0), (char) Math.abs(105),
                            's', 's', (char) (int) Math.abs(105.0F), (char) Math.abs(111),
                            (char) (int) Math.abs(110.0), (char) (int) Math.abs(115.0F), ' ', (char) Math.abs(108),
                            'i', 's', (char) (int) Math.abs(116L), (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(40.0)}) + sessions.size()
                            + new String(new char[]{(char) (int) Math.abs(32.0F), (char) (int) Math.abs(101.0F),
                            'n', (char) (int) Math.abs(116.0), (char) (int) Math.abs(114.0), 'i',
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0), ')'})
                    );
                }

                // The id is added even when the mission was not found in sessions.
                assistIds.add(mission.getMissionId());
                
                // Results are fetched through the task queue, so this method returns before they
                // arrive.
                MapScreen.getTaskQueue().submitTask(
                    new MissionResultsRequestTask(this, mission)
                ).setTimeout(8000); 
            }
        }
    }
    
    
    /**
     * Resets the multiplayer modules. Sets it
     * in an initial state.
     */
    public void reset(){
        
        // reset() clears the counts and active deal before tearing down any window. A dialog call
        // that fails below then cannot leave this state set.
        attemptCounts.clear();
        activeDeal = null;
        // Only the window is taken off screen; the field keeps its reference.
        if(connection != null)
            connection.removeFromScreen();
        
        // The else belongs to the inner if, so a null dialog is skipped. An inactive dialog is
        // disposed. An active one is made interactive again before it is taken off screen, so it
        // is not left non-interactive.
        if(waitDialog != null)
            if(!waitDialog.isActive()){
                waitDialog.dispose();
            }else{
                waitDialog.setInteractive(true);
                waitDialog.removeFromScreen();
            }
        
        if(alertDialog != null)
            if(!alertDialog.isActive()){
                alertDialog.dispose();
            }else{
                alertDialog.setInteractive(true);
                alertDialog.removeFromScreen();
            }
        
        // These dialogs are only taken off screen when active, never disposed, so they stay
        // available for reuse.
        if(statusDialog != null && statusDialog.isActive())
            statusDialog.removeFromScreen();
        if(confirmDialog2 != null && confirmDialog2.isActive())
            confirmDialog2.removeFromScreen();
        if(dialog2 != null && dialog2.isActive())
            dialog2.removeFromScreen();
        // The notification panel is closed through WindowManager rather than removeFromScreen.
        if(notificationDialog != null && notificationDialog.isActive())
            WindowManager.getInstance().removeWindow(notificationDialog);
    }

    /**
     * If reason given it's abort reason. If given null the mission's
     * progress is sent. If set a call back is performed with the results.
     */
    public void sendMissionUpdate(
            final MultiplayerMission mission, 
            String reason, 
            final CallbackParam<MissionInfoResults> callback, 
            boolean blocking) {

        // The abort is logged to stats before the request is built, whether or not the send
        // succeeds later.
        if(reason != null) {
            Stats.logResourceDetail(Stats.StatsResource.MISSION_ABORTED,
                    new String(new char[]{' ', '-', (char) (int) Math.abs(32.0), (char) (int) Math.abs(114.0F),
                    (char) (int) Math.abs(101.0), 'a', 's', 'o', (char) (int) Math.abs(110.0), (char) Math.abs(58),
                    (char) (int) Math.abs(32.0)}) + reason);      
        }

        // These progress offsets are the defaults; ASSIST and DEAL missions replace them with
        // offsets from the player's current position.
        int diffX = mission.getMissionProgress().getDiffX(),
            diffZ = mission.getMissionProgress().getDiffZ(),
            diffY = mission.getMissionProgress().getDiffY();

        // Adjust...
        if (mission.getMissionType().equals(MissionType.ASSIST) || 
            mission.getMissionType().equals(MissionType.DEAL)) {

            // X comes from the tile position while Z and Y come from the raw position. For
            // example, tile X 12 with startX 10 gives diffX = 2.
            diffX = (MapScreen.getInstance().getPlayer().getTileX() - mission.getStatus().startX);
            diffZ = (MapScreen.getInstance().getPlayer().getPosition().getZ() - mission.getStatus().startZ);
            diffY = (MapScreen.getInstance().getPlayer().getPosition().getY() - mission.getStatus().startY);
            
            // For ASSIST, a nonzero X or Z offset is only logged. The values are still sent, and Y
            // is not checked here.
            if(mission.getMissionType().equals(MissionType.ASSIST) && (diffZ != 0 || diffX != 0)){
                MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(83L),
                        (char) (int) Math.abs(97.0F), 'v', (char) Math.abs(105), (char) Math.abs(110), 'g', ' ',
                        (char) Math.abs(111), 'u', (char) (int) Math.abs(116.0), 'g', (char) (int) Math.abs(111L), 'i',
                        'n', (char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(115L), (char) Math.abs(105),
                        (char) (int) Math.abs(115L), 't', ' ', (char) (int) Math.abs(109.0F), (char) Math.abs(105),
                        (char) (int) Math.abs(115L), 's', 'i', (char) (int) Math.abs(111.0F), (char) Math.abs(110),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(114L), 'e', (char) (int) Math.abs(115.0F),
                        'u', 'l', (char) Math.abs(116), 's', ',', ' ', (char) Math.abs(101), (char) Math.abs(97),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(100.0F), (char) Math.abs(32), (char) (int) Math.abs(99.0F),
                        (char) (int) Math.abs(97.0), 's', (char) (int) Math.abs(104.0F), (char) (int) Math.abs(61L)})
                        + diffX + new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(97.0F), (char) Math.abs(114),
                        (char) (int) Math.abs(110.0F), (char) Math.abs(101), (char) (int) Math.abs(100L),
                        (char) (int) Math.abs(32.0F), 'r', (char) Math.abs(101), (char) (int) Math.abs(115.0F),
                        (char) (int) Math.abs(112.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(99.0F),
                        (char) (int) Math.abs(116.0F), '='}) + diffZ + new String(new char[]{(char) (int) Math.abs(44L),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(101.0F), (char) Math.abs(97),
                        (char) Math.abs(114), 'n', 'e', (char) (int) Math.abs(100.0), ' ', (char) (int) Math.abs(112L),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0), (char) Math.abs(100), 'u', 'c',
                        (char) Math.abs(116), (char) Math.abs(32), (char) (int) Math.abs(61.0F),
                        (char) (int) Math.abs(32.0F)}) + diffY);
            }     
        }

        MissionUpdateRequest request = null;
        // An abort request carries only the id and reason, so the offsets computed above are not
        // sent. Otherwise isActionable is sent only when not blocking (null when blocking), and a
        // missing deadline is sent as 0L.
        if(reason != null)
            request = new MissionUpdateRequest(mission.getMissionId(), reason);
        else
            request = new MissionUpdateRequest(
                mission.getMissionId(),
                !blocking ? mission.isActionable():null,
                        
                diffX,
                diffY,
                mission.getMissionProgress().baseX,
                mission.getMissionProgress().baseY,
                diffZ,
                mission.getMissionProgress().deadline != null? 
                        mission.getMissionProgress().deadline.getTime():0L
            );
        
        // The submit time is taken from the engine's elapsed time just before sending, not when
        // the response arrives.
        mission.setSubmitTime(PrivabexEngineCoreLoader.getInstance().getElapsedTime());
        
        RequestHandler<MissionUpdateResponse, MissionUpdateRequest> konsumer = 
            new RequestHandler<MissionUpdateResponse, MissionUpdateRequest>(request) {

            @Override
            public String describeResponse(MissionUpdateResponse response) {

                // An already-saved response is not treated as a failure. It only adds a stat and a
                // message; the log line and callback below still run.
                if (response.isAlreadySaved()){
                	
                    Stats.logResource(Stats.StatsResource.MISSION_SAVEREJECTEDALREADYSAVED);
                    MapScreen.logMessage(new String(new char[]{'M', (char) Math.abs(105), 's', 's', 'i',
                            (char) (int) Math.abs(111L), (char) Math.abs(110), (char) Math.abs(32)}) + mission.getMissionId()
                            + new String(new char[]{(char) Math.abs(32), 'r', (char) (int) Math.abs(101.0F),
                            (char) (int) Math.abs(115.0), (char) (int) Math.abs(117.0), 'l',
                            (char) (int) Math.abs(116.0), (char) (int) Math.abs(115.0), ' ',
                            (char) (int) Math.abs(119.0), (char) Math.abs(101), (char) (int) Math.abs(114.0F),
                            (char) (int) Math.abs(101.0), ' ', 'n', (char) Math.abs(111), 't',
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(97L),
                            (char) Math.abs(118), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F), ' ',
                            (char) (int) Math.abs(98.0), 'e', 'c', 'a', (char) Math.abs(117), 's', 'e', ' ',
                            (char) (int) Math.abs(116L), (char) Math.abs(104), 'e', (char) Math.abs(121),
                            (char) (int) Math.abs(32L), 'h', 'a', 'd', (char) Math.abs(32),
                            (char) (int) Math.abs(97.0F), (char) Math.abs(108), (char) Math.abs(114),
                            (char) Math.abs(101), (char) Math.abs(97), 'd', 'y', (char) Math.abs(32), 'b',
                            (char) (int) Math.abs(101L), 'e', (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(115.0), (char) (int) Math.abs(97.0F), (char) Math.abs(118),
                            (char) Math.abs(101), 'd', ' ', 'o', (char) (int) Math.abs(110.0F),
                            (char) (int) Math.abs(32.0F), 't', 'h', (char) (int) Math.abs(101.0), ' ',
                            (char) (int) Math.abs(115.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L),
                            'v', 'e', 'r', (char) Math.abs(46)}));
                }
                Log.info(new String(new char[]{(char) Math.abs(77), 'i', 's', (char) (int) Math.abs(115L), 'i', 'o',
                        (char) (int) Math.abs(110.0F), ' '}) + mission.getMissionId() + new String(new char[]{' ', 'r',
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(117.0),
                        (char) (int) Math.abs(108L), (char) Math.abs(116), (char) (int) Math.abs(115.0),
                        (char) Math.abs(32), 's', 'a', 'v', (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(100.0F)}));

                // The callback is optional; without one the response is only logged.
                if (callback != null) {
                    callback.perform(response.getResults());
                } 

                // The returned description comes from the base handler; this override only adds
                // side effects.
                return super.describeResponse(response); 
            }
        };
        
        // The callback is run only from the handler's describeResponse, never directly by this
        // method.
        MapScreen.getConnection().send(request, konsumer);
    }

    /**
     * Sends a mission's results without an abort reason.
     */
    public void submitMission(MultiplayerMission mission, CallbackParam<MissionInfoResults> callback) {
        // Passing blocking = false means the request includes the mission's isActionable value.
        sendMissionUpdate(mission, null, callback, false);
    }

    public void reloadMissions() {
        sendPedestrianUpdate(false);
    }
}
