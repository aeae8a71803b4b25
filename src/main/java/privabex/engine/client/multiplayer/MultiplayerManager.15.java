package privabex.engine.client.multiplayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.RemoteMapState;
import privabex.engine.client.domain.RemotePedestrianInfo;
import privabex.engine.client.domain.RemoteVehicleInfo;
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.PlayerRouteState;
import privabex.engine.client.game.GameConstants;
import privabex.engine.client.gui.window.FramedBox;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.comet.CometMessageSender;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.ui.dialog.AcceptDeclineDialog;
import privabex.engine.client.ui.dialog.ConfirmDialog;
import privabex.engine.client.ui.dialog.MessageDialog;
import privabex.engine.client.ui.dialog.waiting.MultiplayerWaitDialog;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.util.collection.HashSetNoNull;

/**
 * Drives the client side of joining multiplayer missions: the consent prompt for assistance
 * requests, the Join message with the local map state, the join wait box with its timeout, and
 * periodic vehicle sync.
 */
public class MultiplayerManager
{
    private volatile boolean ready;
    private volatile MultiplayerMission pendingSession;
    private volatile long lastSync;
    private volatile FramedBox connection;
    private volatile PlayerRouteState activeDeal;
    private AcceptDeclineDialog confirmDialog;
    private MessageDialog alertDialog;

    private long lastUpdateTime;
    private Set<MultiplayerMission> sessions;

    /**
     * Ids of missions already acted on, so each one is joined or rejected at most once. Nothing in
     * this class removes ids.
     */
    private HashSetNoNull<Long> handledIds = new HashSetNoNull<>();

    Set<Long> killedIds = new HashSet<>();
    private ConfirmDialog dialog2;

    private volatile MultiplayerWaitDialog dialog;

    private String localName;

    private MapInstanceAbstract.MapQueryAbstract mapQuery4;

    private volatile String sessionId;
    private volatile MultiplayerMission activeGame;

    public void sendVehicleUpdates()
    {
        // Runs only while a session id is set but no game is current, and at most once per 10 s.
        // Since lastSync starts at 0, the first qualifying call sends at once.
        if (getSessionId() != null && getCurrentSession() == null && System.currentTimeMillis() - lastSync > 10000)
        {
            MapInstanceAbstract mia = MapScreen.getInstance().getMap();
            // Taken from the map on first use and reused on later calls.
            if (mapQuery4 == null)
            {
                mapQuery4 = mia.getMapQuery();
            }
            HashSet<RemoteVehicleInfo> set = new HashSet<>();

            for (VehicleInstance instance : mapQuery4.getVehicleInstances())
            {
                // Only vehicles with a driver are sent. Parked vehicles never go into the update.
                if (instance.getDriver() != null)
                {
                    set.add(instance.toRemoteInfo(true));
                }
            }
            if (!set.isEmpty())
            {
                CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.UpdateVehicles(set));

            }
            // Reset even when nothing was sent, so an empty check also waits the full 10 s before
            // the next one.
            lastSync = System.currentTimeMillis();
        }
    }

    public void showWaitDialog(int seconds)
    {
        // Only one wait dialog may exist. A second request is logged as an exception and leaves
        // the existing dialog in place.
        if (getDialogState() == null)
        {
            dialog = new MultiplayerWaitDialog(System.currentTimeMillis(), seconds);
        }
        else
        {
            MapScreen.logException(new IllegalStateException(new String(new char[]{(char) (int) Math.abs(77.0),
                    (char) Math.abs(105), (char) Math.abs(115), (char) (int) Math.abs(115.0F), 'i',
                    (char) (int) Math.abs(111.0), 'n', (char) (int) Math.abs(32.0), (char) Math.abs(99), 'l',
                    (char) Math.abs(111), 'c', (char) (int) Math.abs(107.0F), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(97.0), 'l', 'r', (char) Math.abs(101), (char) Math.abs(97),
                    (char) (int) Math.abs(100L), (char) (int) Math.abs(121.0), (char) (int) Math.abs(32.0), 'a', 'd',
                    (char) Math.abs(100), (char) Math.abs(101), 'd'})));
        }
    }

    public void updatePedestrians(Set<RemotePedestrianInfo> infos, MapScreen mpInstance)
    {
        updateRemotePedestrians(infos, false, mpInstance);
    }

    public void refreshState()
    {
        clearMissionFlag();
    }

    public void setJoinTimeout(long lastUpdateTime)
    {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setPlayers(Set<MultiplayerMission> players)
    {
        this.sessions = (players);
    }

    /**
     * Needs setPlayers to have been called first, since a null set fails on iteration. Missions
     * are only considered while their elapsed time is 0 and their id has not been handled.
     */
    public void processJoinRequests()
    {
        for (final MultiplayerMission mission : sessions)
        {
            // Either runs straight away or later from the consent dialog's buttons. That is why it
            // checks elapsed time and handledIds again on its own.
            final Callback next = new Callback()
            {

                @Override
                public void perform()
                {
                    if (mission.getElapsedTime() == 0 && !handledIds.contains(mission.getMissionId()))
                    {
                        // Marked before any message goes out, so a repeated call in the meantime
                        // cannot send a second Join.
                        handledIds.add(mission.getMissionId());

                        // With no session yet and no decline, this client creates the session from
                        // its own map state. Otherwise it falls through to startMission with the
                        // current session id.
                        if (getSessionId() == null && !Boolean.FALSE.equals(mission.getMission().getAccepted()))
                        {
                            Log.info(new String(new char[]{'S', 'e', 'n', (char) Math.abs(100), 'i', (char) Math.abs(110),
                                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(106),
                                    'o', (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), '/',
                                    (char) (int) Math.abs(99L), 'r', 'e', 'a', (char) (int) Math.abs(116.0), 'e', ' ',
                                    (char) (int) Math.abs(109.0F), 'e', (char) Math.abs(115),
                                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(97.0F),
                                    (char) (int) Math.abs(103.0F), 'e', (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(102.0), 'o', (char) (int) Math.abs(114L), (char) Math.abs(32),
                                    (char) (int) Math.abs(109.0), (char) (int) Math.abs(117L), 'l', 't',
                                    (char) Math.abs(105), 'p', (char) Math.abs(108), 'a', 'y',
                                    (char) (int) Math.abs(101.0F), (char) Math.abs(114), (char) (int) Math.abs(32L),
                                    (char) Math.abs(103), 'a', (char) Math.abs(109), (char) (int) Math.abs(101.0F), ' '})
                                    + mission.getMissionId());

                            // The restriction is built as activated and covers the current map by
                            // name.
                            MapRestriction mr = new MapRestriction(0L, 0, MapScreen.getInstance().getMap().getMapName(), null, null);

                            mr.setActivated(true);

                            ArrayList<Property> properties = new ArrayList<>();

                            for (PropertyInstance propertyInstance : MapScreen.getInstance().getMap().getPropertyInstances())
                            {
                                properties.add(propertyInstance.getProperty());
                            }

                            // The route lists are copied so that merging gang lists below does not
                            // change the map's own lists.
                            HashMap peds = new HashMap<>();
                            for (Map.Entry entry : MapScreen.getInstance().getMap().getPedestrianRouteMap().entrySet())
                            {
                                peds.put(entry.getKey(), new ArrayList<>((Collection) entry.getValue()));
                            }

                            // Merge the gang lists into the copied pedestrian route lists
                            for (Map.Entry entry : MapScreen.getInstance().getMap().getGangMap().entrySet())
                            {
                                // This cast holds. Every route entry was copied into an ArrayList
                                // above, and a key added in the missing branch cannot appear again
                                // in the same entry set.
                                ArrayList list = (ArrayList) peds.get(entry.getKey());

                                if (list == null)
                                {
                                    // With no route list for this key, the gang map's own list is
                                    // stored without a copy.
                                    peds.put(entry.getKey(), entry.getValue());
                                    continue;
                                }

                                list.addAll((Collection) entry.getValue());
                            }

                            ArrayList<String> enemies2 = new ArrayList<>();

                            for (List<String> list : MapScreen.getInstance().getMap().getUnassignedNames().values())
                            {
                                enemies2.addAll(list);
                            }

                            ArrayList<Vehicle> vehicles = new ArrayList<>();

                            for (VehicleInstance instance : MapScreen.getInstance().getMap().getMapQuery().getVehicleInstances())
                            {
                                vehicles.add(instance.getVehicleEntity());
                            }

                            // The participant list starts with only the local profile id.
                            RemoteMapState state = new RemoteMapState(MapScreen.getInstance().getMap().getMapId(), new ArrayList<Long>(Arrays.asList(new Long[]{Long.valueOf(MapScreen.getInstance().getProfile().getId())})), mr, peds, enemies2, properties, vehicles, GameConstants.forProfile(MapScreen.getInstance().getProfile()));

                            MapScreen.getInstance().sendMessage(new CometMessagePlayer.Join(String.valueOf(mission.getMissionId()), state, MapScreen.getInstance().getProfile()));

                            // The session key is the mission id as a string, the same value sent
                            // as the Join id just above.
                            mission.setSessionKey(String.valueOf(mission.getMissionId()));

                        }
                        else
                        {
                            if (Boolean.FALSE.equals(mission.getMission().getAccepted()))
                            {
                                Log.info(new String(new char[]{(char) (int) Math.abs(82.0F),
                                        (char) (int) Math.abs(101.0), 'j', (char) Math.abs(101),
                                        (char) (int) Math.abs(99L), 't', 'i', (char) Math.abs(110), 'g', ' ', 'a',
                                        (char) (int) Math.abs(115L), (char) (int) Math.abs(115.0), 'i', 's',
                                        (char) (int) Math.abs(116L), (char) (int) Math.abs(97L), (char) Math.abs(110),
                                        'c', 'e', (char) (int) Math.abs(32.0), 'f', (char) (int) Math.abs(111L),
                                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(109.0F), 'i', (char) Math.abs(115),
                                        (char) (int) Math.abs(115L), 'i', (char) Math.abs(111), 'n',
                                        (char) (int) Math.abs(32.0F), '['}) + mission.getMissionId()
                                        + new String(new char[]{(char) (int) Math.abs(93.0)}));
                            }
                            else
                            {
                                Log.info(new String(new char[]{(char) (int) Math.abs(79.0),
                                        (char) (int) Math.abs(107L), (char) (int) Math.abs(97.0),
                                        (char) (int) Math.abs(121.0F), (char) (int) Math.abs(105.0F),
                                        (char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32.0), 'm',
                                        (char) (int) Math.abs(105.0F), (char) Math.abs(115),
                                        (char) (int) Math.abs(115.0F), 'i', (char) Math.abs(111), 'n', ' ',
                                        (char) Math.abs(115), 't', (char) (int) Math.abs(97L),
                                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(116.0F),
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(102.0),
                                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(114L), ' ',
                                        (char) (int) Math.abs(109L), (char) (int) Math.abs(105.0F), 's',
                                        (char) (int) Math.abs(115.0), 'i', (char) (int) Math.abs(111L),
                                        (char) Math.abs(110), (char) (int) Math.abs(32.0F)}) + mission.getMissionId()
                                        + new String(new char[]{(char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(116.0F), 'o', (char) (int) Math.abs(32.0F), 'j',
                                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(105.0),
                                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(109L), (char) (int) Math.abs(117.0F),
                                        (char) (int) Math.abs(108L), 't', (char) (int) Math.abs(105L),
                                        (char) (int) Math.abs(112.0), 'l', 'a', 'y', (char) (int) Math.abs(101L),
                                        (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(103L), 'a', 'm', (char) (int) Math.abs(101L),
                                        (char) (int) Math.abs(32.0F)}) + getSessionId());
                            }

                            // Both branches above end here, whether the request was declined or a
                            // session already exists.
                            startMission(mission, getSessionId());

                        }
                    }
                }

            };

            // Same test as in the callback. A mission that is skipped here stays unhandled and is
            // looked at again on the next call.
            if (mission.getElapsedTime() == 0 && !handledIds.contains(mission.getMissionId()))
            {
                // Assistance requests need the player's consent before the join goes out
                if (mission.getMissionType().equals(MissionType.ASSIST) && !Boolean.TRUE.equals(mission.getMission().getAccepted()))
                {

                    // Only an undecided request opens the dialog. A declined assistance request
                    // has already been through the callback's decline path.
                    if (mission.getMission().getAccepted() == null)
                    {

                        // Only one consent dialog at a time. Other pending requests wait for a
                        // later call.
                        if (confirmDialog != null && confirmDialog.isActive())
                        {
                            continue;
                        }

                        // The prompt is only shown when no windows are open and the player is not
                        // busy. Otherwise the request is retried on a later call.
                        if (MapScreen.getInstance().getPlayer().getActiveWindows().isEmpty() && !MapScreen.getInstance().getPlayer().isBusy())
                        {
                            // Read before pausing, so that closing the dialog only unpauses a map
                            // that was not already idle.
                            final boolean mapIdle = PrivabexEngineCoreLoader.getInstance().isMapIdle();
                            MapScreen.getInstance().applyPause(true, true);

                            confirmDialog = new AcceptDeclineDialog(mission.getStartTarget(), new Callback()
                            {
                                @Override
                                public void perform()
                                {
                                    Log.debug(new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(115.0F), 's',
                                            (char) (int) Math.abs(105.0F), 's', (char) (int) Math.abs(116L),
                                            (char) (int) Math.abs(97L), (char) (int) Math.abs(110.0),
                                            (char) (int) Math.abs(99L), (char) (int) Math.abs(101L),
                                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(102L), (char) Math.abs(114),
                                            'o', (char) (int) Math.abs(109.0F), (char) Math.abs(32)}) + mission.getStartTarget().getName()
                                            + new String(new char[]{(char) (int) Math.abs(32.0), 'a', 'c', 'c',
                                            (char) Math.abs(101), (char) (int) Math.abs(112.0F),
                                            (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0F),
                                            (char) Math.abs(100)}));
                                    // Set before next runs, so its decline check sees the choice.
                                    mission.getMission().setAccepted(Boolean.TRUE);
                                    next.perform();
                                }
                            }, new Callback()
                            {

                                @Override
                                public void perform()
                                {
                                    // Recording FALSE lets next mark the id as handled, which
                                    // stops the prompt from coming back.
                                    mission.getMission().setAccepted(Boolean.FALSE);
                                    next.perform();
                                }
                            });

                            confirmDialog.setOnClose(new Callback()
                            {
                                @Override
                                public void perform()
                                {
                                    if (!mapIdle) MapScreen.getInstance().setPaused(false);
                                }
                            });

                            confirmDialog.addToScreen();
                        }
                    }
                }
                else
                {
                    next.perform();
                }
            }

        }
    }

    /**
     * Only one join may be in progress. Any existing session, current game or pending join makes
     * this throw IllegalStateException.
     */
    public void startJoin(final MultiplayerMission mission, String sessionId2, final Callback callback)
    {
        if (getSessionId() != null || getCurrentSession() != null || pendingSession != null) throw new IllegalStateException(new String(new char[]{'A', (char) (int) Math.abs(108.0F),
                (char) Math.abs(114), 'e', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(100.0), 'y',
                (char) Math.abs(32), (char) Math.abs(106), (char) (int) Math.abs(111.0F),
                (char) (int) Math.abs(105L), (char) (int) Math.abs(110L), (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111.0F), 'r',
                ' ', (char) Math.abs(106), 'o', (char) (int) Math.abs(105L), 'n', 'i', (char) (int) Math.abs(110L),
                'g', ' ', (char) Math.abs(97), (char) (int) Math.abs(32.0), (char) (int) Math.abs(109L),
                (char) (int) Math.abs(105L), 's', (char) Math.abs(115), (char) (int) Math.abs(105.0F),
                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0), 'g', 'a',
                (char) (int) Math.abs(109L), 'e'}));
        MapScreen.getInstance().applyPause(true, true);
        WindowManager.getInstance().show(MapScreen.getInstance().getIngameMenu());
        // A box left from an earlier attempt is closed before its reference is replaced.
        if (this.connection != null)
        {
            this.connection.close();
        }

        this.connection = (new FramedBox(new StackLayout(new TextElement(new String(new char[]{(char) Math.abs(74),
                (char) (int) Math.abs(111.0F), (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                (char) Math.abs(105), (char) Math.abs(110), (char) (int) Math.abs(103.0F), ' ', 'g', 'a',
                (char) Math.abs(109), 'e', ',', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112L), 'l', 'e',
                (char) (int) Math.abs(97.0), 's', (char) (int) Math.abs(101.0F), ' ', 'w', (char) (int) Math.abs(97.0F),
                'i', 't', (char) Math.abs(46), (char) (int) Math.abs(46.0), (char) (int) Math.abs(46L)})))));
        // Time the box was opened, or -1 once it has been closed
        final ValueHolder<Long> holder = new ValueHolder<Long>(0L);
        connection.setOnOpen(new Callback()
        {
            @Override
            public void perform()
            {
                // A positive value shows the box opened and has not closed since. Closing sets it
                // to -1, which disables the timeout below.
                holder.value = System.currentTimeMillis();

                // A one-shot check 10 s after the box opens (10 * 1000 ms).
                MapScreen.getGameEngine().scheduleLoop(new GameLoop.LoopTask()
                {
                    @Override
                    public void run(GameLoop loop)
                    {
                        // Give up if the join has not gone through by the time this runs
                        if (connection.isActive() && holder.value > 0 && getSessionId() == null)
                        {
                            if (pendingSession != null) MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(74L),
                                    (char) Math.abs(111), 'i', (char) (int) Math.abs(110.0F),
                                    (char) (int) Math.abs(32.0F), 'm', 'i', (char) Math.abs(115), 's',
                                    (char) Math.abs(105), 'o', 'n', (char) Math.abs(32), 'm',
                                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(100L),
                                    (char) (int) Math.abs(97L), 'l', (char) (int) Math.abs(32.0), 'd',
                                    (char) Math.abs(105), (char) (int) Math.abs(97.0), (char) Math.abs(108),
                                    (char) (int) Math.abs(111.0), 'g', (char) (int) Math.abs(32.0), 'n',
                                    (char) (int) Math.abs(111.0), (char) Math.abs(116), ' ', 'c',
                                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(101.0F), 'd',
                                    (char) Math.abs(44), ' ', (char) (int) Math.abs(114.0F),
                                    (char) (int) Math.abs(111.0), 'l', (char) (int) Math.abs(108.0), 'i',
                                    (char) (int) Math.abs(110.0), 'g', (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(98.0), (char) (int) Math.abs(97L), 'c', 'k',
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(109.0), 'i',
                                    (char) (int) Math.abs(115.0F), (char) Math.abs(115), 'i', (char) Math.abs(111),
                                    (char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(115.0),
                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(97.0),
                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(116.0F)}));
                            connection.close();
                            // Clearing the pending mission allows startJoin to be called again.
                            MultiplayerManager.this.pendingSession = null;
                            MapScreen.getInstance().getIngameMenu().addToScreen();

                            // The callback runs only on this timeout path and may be null.
                            if (callback != null)
                            {
                                callback.perform();
                            }
                        }
                    }
                }).setDelay(10 * 1000);
            }
        });

        connection.setOnClose(new Callback()
        {
            @Override
            public void perform()
            {
                holder.value = -1L;
            }
        });

        connection.enableFullScreen();
        connection.addToScreen();
        // Set before the Join is sent, so the precondition above rejects any overlapping call from
        // then on.
        this.pendingSession = mission;

        ArrayList<WorkerStatus> enemies = new ArrayList<WorkerStatus>();
        // Only each enemy's worker status is sent with the Join.
        for (Enemy enemy : mission.getEnemies())
        {
            enemies.add(enemy.getWorkerStatus());
        }
        MapScreen.getInstance().sendMessage(new CometMessagePlayer.Join(sessionId2, MapScreen.getInstance().getProfile(), enemies, mission.getMission()));
    }

}
