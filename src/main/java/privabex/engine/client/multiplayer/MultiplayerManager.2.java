package privabex.engine.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.message.command.MissionStartRequest;
import privabex.engine.client.domain.message.command.MissionStartResponse;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.comet.CometMessageSender;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.collection.HashSetNoNull;

public class MultiplayerManager {
    
    /**
     * The minimum gap in milliseconds between unforced partial pedestrian updates.
     */
    private static final long PEDESTRIAN_SYNC_DELAY = 5000;
    
    private MapInstanceAbstract.MapQueryAbstract mapQuery;
    
    private volatile String sessionId;
    private volatile MultiplayerMission activeGame;
    private volatile boolean ready;
    private volatile FramedWindow connection;
    private long lastUpdateTime;
    private volatile long lastFullPedestrianSync;
    private volatile long lastPedestrianSync;
    
    private Set<MultiplayerMission> sessions;
    private HashSetNoNull<Long> handledIds = new HashSetNoNull<Long>();
    
    final void clearMissionFlag() {
        // ready is always false afterwards. A warning is logged when it was already false.
        if (!ready) {
            PrivabexEngineCoreLoader.logWarning(new String(new char[] {'O', 'u', 't', 'g', 'o', 'i', 'n', 'g', ' ', 'm', 'i', 's', 's', 'i', 'o', 'n', ' ', 'c', 'l', 'e',
                    'a', 'n', 'u', 'p', ' ', 'f', 'l', 'a', 'g', ' ', 'b', 'e', 'i', 'n', 'g', ' ', 's', 'e', 't', ' ', 't', 'o', ' ', 'f', 'a', 'l',
                    's', 'e', ' ', 'b', 'u', 't', ' ', 'w', 'a', 's', ' ', 'a', 'l', 'r', 'e', 'a', 'd', 'y', ' ', 'f', 'a', 'l', 's', 'e'}));
        }
        ready = false;
    }
    
    private void setSessionKey(String s) {
        this.sessionId = s;
    }
    
    private void setPendingMission(MultiplayerMission m) {
        this.activeGame = m;
        // A null mission clears activeGame but leaves ready as it was. Only a non-null mission
        // sets it true.
        if (m != null) ready = true;
    }
    
    public static void applyMissionState(MultiplayerMission m) {
        Log.debug(new String(new char[] {'R', 'e', 's', (char)Math.abs('t'), 'o', (char)Math.abs('r'), (char)Math.abs('i'), (char)Math.abs('n'), (char)Math.abs('g'), ' ', (char)Math.abs('p'), (char)Math.abs('r'), 'e', (char)Math.abs('-'), (char)Math.abs('m'), 'i', 's', (char)Math.abs('s'), (char)Math.abs('i'), (char)Math.abs('o'), 'n', (char)Math.abs(' '), (char)Math.abs('g'), (char)Math.abs('a'), (char)Math.abs('m'), (char)Math.abs('e'), (char)Math.abs('s'), (char)Math.abs('t'), 'a', (char)Math.abs('t'), (char)Math.abs('e')}));
        // prepare() runs before any status field is read below.
        m.getStatus().prepare();
        // Each collection is cleared before addAll, so the profile ends up with exactly the saved
        // contents rather than a merge.
        MapScreen.getInstance().getProfile().getInventory().clear();
        MapScreen.getInstance().getProfile().getInventory().addAll(m.getStatus().inventory);
        MapScreen.getInstance().getProfile().setHealth(m.getStatus().health);
        MapScreen.getInstance().getProfile().setStamina(m.getStatus().stamina);
        MapScreen.getInstance().getProfile().getHoldings().setStash(m.getStatus().stash);
        MapScreen.getInstance().getProfile().getHoldings().getWeapons().clear();
        MapScreen.getInstance().getProfile().getHoldings().getWeapons().addAll(m.getStatus().weapons);
        MapScreen.getInstance().getProfile().getHoldings().getUpgrades().clear();
        MapScreen.getInstance().getProfile().getHoldings().getUpgrades().addAll(m.getStatus().upgrades);
        MapScreen.getInstance().getProfile().getHoldings().getCrew().clear();
        MapScreen.getInstance().getProfile().getHoldings().getCrew().addAll(m.getStatus().crew);
        // The vehicle is restored only when its id is non-null and the profile's current holdings
        // still contain it. Otherwise the profile's vehicle and its condition stay unchanged.
        if (m.getStatus().vehicle.id != null) {
            if (MapScreen.getInstance().getProfile().getHoldings().getVehicles().contains(m.getStatus().vehicle.id)) {
                MapScreen.getInstance().getProfile().setVehicleId(m.getStatus().vehicle.id);
                MapScreen.getInstance().getProfile().setVehicleCondition(m.getStatus().vehicle.condition);
            } else {
                PrivabexEngineCoreLoader.logWarning(new String(new char[] {'P', 'l', 'a', 'y', 'e', 'r', '\'', 's', ' ', 'p', 'r', 'e', '-', 'm', 'i', 's', 's', 'i', 'o', 'n', ' ', 'v', 'e', 'h', 'i', 'c', 'l', 'e', ' ', 'w', 'a', 's', ' ', 'r', 'e', 'm', 'o', 'v', 'e', 'd', ' ', 'f', 'r', 'o', 'm', ' ', 't', 'h', 'e', ' ', 'm', 'a', 'p', ' ', 's', 't', 'a', 't', 'e', ',', ' ', 'r', 'e', 'm', 'o', 'v', 'i', 'n', 'g', ' ', 'f', 'r', 'o', 'm', ' ', 'p', 'l', 'a', 'y', 'e', 'r', ' ', 'D', 'T', 'O', ' ', '['})
                        + m.getStatus().vehicle.id + new String(new char[] {']'}));
            }
            
        } 
        // For DEAL and ASSIST, cash and drugs keep their current values. Every other type first
        // restores the saved values.
        if (!m.getMissionType().equals(MissionType.DEAL) && !m.getMissionType().equals(MissionType.ASSIST)) {
            MapScreen.getInstance().getProfile().setCash(m.getStatus().cash);
            MapScreen.getInstance().getProfile().setDrugs(m.getStatus().drugs);
            if (m.isActionable()) {
                Log.debug(new String(new char[] {'O', 'u', 't', 'g', 'o', 'i', 'n', 'g', ' ', 'm', 'i', 's', 's', 'i', 'o', 'n', ' ', 's', 'u', 'c',
                        'c', 'e', 'e', 'd', 'e', 'd', ',', ' ', 'c', 'a', 'r', 'r', 'y', 'i', 'n', 'g', ' ', 'o', 'v', 'e', 'r', ' ', 'e', 'a', 'r',
                        'n', 'i', 'n', 'g', 's', ' ', '(', 'c', 'a', 's', 'h', '='}) + m.getMissionProgress().getCash() + new String(new char[] {',', ' ', 'p', 'r', 'o', 'd',
                                'u', 'c', 't', '='}) + m.getMissionProgress().getProduct() + new String(new char[] {',', ' ', 'r', 'e', 's', 'p', 'e', 'c', 't', '='}) + m.getMissionProgress().getRespect() + new String(new char[] {')'}));
                // Earnings are added on top of the value just restored. For example, saved cash
                // 100 plus progress cash 50 gives 150.
                MapScreen.getInstance().getProfile().setCash(MapScreen.getInstance().getProfile().getCash() + m.getMissionProgress().getCash());
                MapScreen.getInstance().getProfile().setDrugs(MapScreen.getInstance().getProfile().getDrugs() + m.getMissionProgress().getProduct());
            }
        } 
        Log.debug(new String(new char[] {'R', 'e', 's', 't', 'o', 'r', 'e', 'd', ' ', 'o', 'u', 't', 'g', 'o', 'i', 'n', 'g', ' ', 'm', 'i', 's', 's', 'i', 'o', 'n', ' ',
                'p', 'r', 'e', '-', 'm', 'i', 's', 's', 'i', 'o', 'n', ' ', 'g', 'a', 'm', 'e', 's', 't', 'a', 't', 'e', ',', ' ', 'd', 'r', 'u', 'g', 's', ' ', '=', ' '}) + m.getStatus().drugs);
    }
    
    private void startMission(MultiplayerMission p, String s) {
        MissionStartRequest request = new MissionStartRequest(p.getMissionId(), s);
        // Only an explicit FALSE marks assistance as declined. A null acceptance is sent as a
        // normal start.
        if (Boolean.FALSE.equals(p.getMission().getAccepted())) {
            request.setAssistanceDeclinedByHost(true);
        }
        MapScreen.getCommandService().send(request, new RequestHandler<MissionStartResponse, MissionStartRequest>(request) {
            @Override
            public void raiseError(Throwable t) {
                // The mission id is removed from handledIds on error as well as on response, so
                // the id is never left there after the request completes.
                handledIds.remove(p.getMissionId());
                super.raiseError(t);
            }
            @Override
            public String describeResponse(MissionStartResponse msgObjResp) {
                handledIds.remove(p.getMissionId());
                if (Boolean.FALSE.equals(p.getMission().getAccepted())) {
                    // A declined mission is dropped from sessions and returns before its elapsed
                    // time is set.
                    sessions.remove(p);
                    return new String(new char[] {'A', 's', 's', 'i', 's', 't', 'a', 'n', 'c', 'e', ' ', 'm', 'i', 's', 's', 'i', 'o', 'n', ' ', 'd', 'e', 'c', 'l', 'i', 'n', 'e', 'd', ' ', 's', 'e', 'n', 't', ' ', 't', 'o', ' ', 's', 'e', 'r', 'v', 'e', 'r'});
                }
                // Stamped with the time the start response arrived.
                p.setElapsedTime(System.currentTimeMillis());
                return new String(new char[] {'M', 'i', 's', 's', 'i', 'o', 'n', ' ', 's', 't', 'a', 'r', 't', ' ', 'm', 'e', 's', 's', 'a', 'g', 'e', ' ',
                        's', 'e', 'n', 't', ' ', 'f', 'o', 'r', ' ', 'm', 'i', 's', 's', 'i', 'o', 'n', ' '}) + p.getMissionId() + new String(new char[] {'.'});
            }
        });
    }
    
    /**
     * Sends the full pedestrian set every 45 seconds; otherwise sends a partial update,
     * at most every 5 seconds unless forced.
     */
    private void sendPedestrianUpdate(boolean isForce) {
        // Pedestrian updates go out only while a session key is set and there is no current
        // session.
        if (getSessionKey() == null || getCurrentSession() != null) return;
        // The full set goes out when more than 45 seconds (45000 ms) have passed since the last
        // full send. The field starts at 0, so the first call always sends the full set.
        if ((System.currentTimeMillis() - lastFullPedestrianSync) > 45000L) {
            CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.UpdatePedestrians(collectNearbyPedestrians(true)));
            lastFullPedestrianSync = System.currentTimeMillis();
        } else if (isForce || (System.currentTimeMillis() - lastPedestrianSync) > PEDESTRIAN_SYNC_DELAY) {
            CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.UpdatePedestrians(collectNearbyPedestrians(false)));
        } else {
            // Nothing was sent, so the partial timer is left alone. The 5-second interval is
            // measured from the last real send, not the last call.
            return;
        }
        // Both send branches reach this line. A full send also resets the partial timer, so no
        // partial update follows right after a full one.
        lastPedestrianSync = System.currentTimeMillis();
    }
    
    private void sendTerritoryUpdate(MapInstanceAbstract m) {
        List<CometMessagePlayer.RemoteEnemyGangInfo> rInfoList = new ArrayList<CometMessagePlayer.RemoteEnemyGangInfo>();
        for (EnemyGangInstance inst : m.getEnemyGangs()) {
            // The member count is the length of getMembers(false).
            rInfoList.add(new CometMessagePlayer.RemoteEnemyGangInfo(inst.getInstanceId(), inst.getDefinition().getId(), inst.getDefinition().getName(), inst.getMembers(false).length));
        }
        // One message per call carries every gang on the map. It goes out with an empty list when
        // there are none.
        CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.UpdateTerritory(m.getTerritory().getId(), rInfoList));
    }
}
