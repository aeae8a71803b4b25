package privabex.engine.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.PlayerRouteState;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.comet.CometMessageSender;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.RemoteEnemy;
import privabex.engine.client.player.RemoteGangster;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.ui.dialog.ConfirmDialog;
import privabex.engine.client.ui.dialog.MessageDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.mission.choice.ActionPanel;
import privabex.engine.client.ui.dialog.mission.choice.ChoiceDialog;
import privabex.engine.client.ui.dialog.mission.choice.QuantityDialog;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.ScheduledTask;
import privabex.engine.client.tasks.WindowManager;

/**
 * Ends empty multiplayer matches, swaps remote enemies and remote AI gangsters, and cancels the
 * active deal along with its dialogs.
 */
public class MultiplayerManager {

    /**
     * Volatile so that a thread reading these fields sees the latest write.
     */
    private volatile MultiplayerMission activeGame;
    /**
     * Null means there is no active deal; cancelDeal relies on this to skip the abort message.
     */
    private volatile PlayerRouteState activeDeal;
    private MessageDialog waitDialog;
    private MessageDialog alertDialog;
    private ChoiceDialog statusDialog;
    private QuantityDialog confirmDialog2;
    private ConfirmDialog dialog2;
    private ActionPanel notificationDialog;
    private String localName;
    private volatile MultiplayerMission pendingSession;
    private Set<MultiplayerMission> sessions;
    /**
     * Cleared when an empty match is torn down in endEmptyMatch.
     */
    Map<Long, Integer> attemptCounts = new HashMap<>();

    /**
     * Marker {@link Route} set on the player for a deal position.
     */
    public static class DealPositionRoute extends Route {
        private static final long serialVersionUID = 1L;

        @Deprecated
        public DealPositionRoute() {

        }

        /**
         * cancelDeal recognises this type by instanceof and clears only routes of this kind from
         * the player.
         */
        public DealPositionRoute(final List<WayPoint> routeDescriptor) {
            super(routeDescriptor);
        }
    }

    /**
     * Does nothing unless the map has no remote players. It first drops stale sessions that never
     * started. Then, if a session id is set and no sessions remain, it tears the match down.
     */
    public void endEmptyMatch() {
        final MapInstanceAbstract mia = MapScreen.getInstance().getMap();
        if (mia.getRemotePlayers().isEmpty()) {
            // An explicit iterator is used so sessions can be removed while looping without a
            // ConcurrentModificationException.
            Iterator<MultiplayerMission> sessionIt = sessions.iterator();
            while (sessionIt.hasNext()) {
                final MultiplayerMission m = sessionIt.next();
                // A start time of 0 marks a session that has not started; started sessions are
                // never dropped here.
                if (m.getStartTime() == 0L) {
                    // Drop sessions that have not started within a minute
                    if (System.currentTimeMillis() - m.getRequest().getTimestamp() > 60000L
                            && System.currentTimeMillis() - m.getLastUpdated() > 60000L) {
                        Log.warn(new String(new char[]{'I', (char) Math.abs(110), (char) (int) Math.abs(99L), 'o', 'm', 'i',
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(109L), (char) (int) Math.abs(105L), (char) (int) Math.abs(115.0F),
                                's', (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(32L), '['}) + m
                                + new String(new char[]{(char) Math.abs(93), ' ', 's', (char) (int) Math.abs(101.0), 'e',
                                (char) (int) Math.abs(109L), (char) Math.abs(115), ' ', (char) (int) Math.abs(116L),
                                (char) Math.abs(111), (char) (int) Math.abs(32L), (char) Math.abs(110),
                                (char) Math.abs(111), (char) (int) Math.abs(116.0F), ' ', 'b', 'e',
                                (char) (int) Math.abs(32.0), 'j', (char) (int) Math.abs(111L),
                                (char) (int) Math.abs(105.0F), (char) Math.abs(110), (char) Math.abs(101),
                                (char) (int) Math.abs(100L), (char) (int) Math.abs(32L), (char) (int) Math.abs(98.0F), 'y',
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(105L), (char) (int) Math.abs(116L),
                                (char) (int) Math.abs(115.0F), ' ', (char) (int) Math.abs(97L), (char) (int) Math.abs(116L),
                                (char) (int) Math.abs(116.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(99L),
                                (char) Math.abs(107), 'e', (char) (int) Math.abs(114L), ',', (char) (int) Math.abs(32.0),
                                'r', (char) (int) Math.abs(101.0), 'm', (char) Math.abs(111), (char) (int) Math.abs(118L),
                                'i', (char) (int) Math.abs(110.0F), 'g'}));
                        sessionIt.remove();
                    }
                }
            }
        }


        // Runs after the pruning above, so dropping the last stale session can trigger the
        // teardown in the same call.
        if (this.getSessionId() != null && mia.getRemotePlayers().isEmpty()
                && sessions.isEmpty()) {

            Log.info(new String(new char[]{(char) (int) Math.abs(78.0F), (char) (int) Math.abs(111.0F),
                    (char) (int) Math.abs(32L), (char) Math.abs(109), 'o', 'r', (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(114L), (char) Math.abs(101),
                    (char) (int) Math.abs(109L), 'o', 't', (char) (int) Math.abs(101L), (char) Math.abs(32),
                    (char) (int) Math.abs(112L), (char) (int) Math.abs(108L), (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(121L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F),
                    (char) (int) Math.abs(115.0F), ',', ' ', (char) (int) Math.abs(115L), 'h', 'u',
                    (char) Math.abs(116), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L), (char) (int) Math.abs(32L), 'd', 'o',
                    (char) Math.abs(119), (char) (int) Math.abs(110L), (char) Math.abs(32), (char) Math.abs(104),
                    (char) Math.abs(111), 's', (char) (int) Math.abs(116.0), (char) Math.abs(101), (char) Math.abs(100),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(103L), (char) (int) Math.abs(97L),
                    (char) (int) Math.abs(109.0F), (char) (int) Math.abs(101L), ' '}) + getSessionId());

            // Issued before the disconnect and the session-key reset below.
            MapScreen.getInstance().sendMessage(new CometMessagePlayer.EndMultiplayerGame());

            CometMessageSender.getInstance().disconnect();
            setSessionKey(null);

            MapScreen.getInstance().refresh();

            attemptCounts.clear();
            unregisterListener();

            // Re-show the info panel two seconds later if it is on screen
            MapScreen.getGameLoop().schedule(new GameLoop.LoopTask() {
                @Override
                public void run(GameLoop loop) {
                    if (MapScreen.getInstance().getInfoPanel().isActive()) {
                        MapScreen.getInstance().getInfoPanel().removeFromScreen();
                        MapScreen.getInstance().getInfoPanel().show();
                    }
                }
            }).delay(2000);

            // Respawn local gang members that are away from their anchor position
            for (AI ai : mia.getAiPlayers()) {
                if (ai instanceof Gangster) {
                    final Gangster g = (Gangster) ai;
                    if (!g.isLeaderGangster() && g.getAnchorPosition() != null && g.needsRespawn()) {
                        new ScheduledTask() {
                            @Override
                            public void onTick() {
                                Log.debug(new String(new char[]{(char) (int) Math.abs(82.0F), 'e', 'v',
                                        (char) (int) Math.abs(105.0F), 'v', 'i', 'n', (char) (int) Math.abs(103.0),
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(65.0F),
                                        (char) (int) Math.abs(73.0F), ' ', (char) Math.abs(101), 'n', 'e',
                                        (char) (int) Math.abs(109L), (char) (int) Math.abs(121L), (char) Math.abs(32),
                                        (char) (int) Math.abs(97L), (char) Math.abs(102), (char) (int) Math.abs(116L),
                                        (char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(32L), (char) Math.abs(109),
                                        'u', 'l', (char) Math.abs(116), 'i', (char) (int) Math.abs(112.0F), 'l', 'a',
                                        (char) (int) Math.abs(121.0F), (char) (int) Math.abs(101.0), (char) Math.abs(114),
                                        (char) (int) Math.abs(32L), 'g', 'a', 'm', (char) (int) Math.abs(101L),
                                        (char) (int) Math.abs(32.0F), (char) Math.abs(91)}) + String.valueOf(g)
                                        + new String(new char[]{(char) Math.abs(93)}));
                                // Respawn comes first, then the position is set to the anchor and
                                // the facing is reset.
                                g.respawn();
                                g.setY(g.getAnchorPosition().getY());
                                g.setX(g.getAnchorPosition().getX());
                                g.turnTo(g.getDefaultFacing());
                                // Zero offsets put the sprite exactly on the anchor position.
                                g.getSpriteSet().setOffsetX(0f);
                                g.getSpriteSet().setOffsetY(0f);
                            }
                        }.scheduleIn(3000);
                    }
                }
            }
        }

    }

    /**
     * Does nothing without a current session. True replaces living, on-screen remote enemies with
     * remote AI gangsters. False removes living remote AI gangsters; nothing is added back in that
     * branch.
     */
    public void setRemoteAiMode(boolean enableRemoteAi) {
        if (getCurrentSession() != null) {
            Log.debug(new String(new char[]{(char) Math.abs(83), 'w', (char) Math.abs(105), (char) Math.abs(116), 'c',
                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(103L), ' ',
                    'b', 'e', (char) (int) Math.abs(116.0F), (char) Math.abs(119), (char) Math.abs(101),
                    (char) Math.abs(101), (char) (int) Math.abs(110L), (char) Math.abs(32),
                    (char) (int) Math.abs(114.0F), 'e', (char) (int) Math.abs(109.0), 'o', (char) Math.abs(116),
                    (char) Math.abs(101), (char) (int) Math.abs(32.0), (char) Math.abs(101), (char) Math.abs(110),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(109.0), (char) Math.abs(105),
                    (char) (int) Math.abs(101.0F), 's', (char) (int) Math.abs(32.0), (char) (int) Math.abs(97L),
                    (char) Math.abs(110), 'd', (char) Math.abs(32), 'l', (char) (int) Math.abs(111.0), 'c',
                    (char) (int) Math.abs(97.0F), 'l', ' ', (char) Math.abs(115), 't', (char) (int) Math.abs(97L), 'n',
                    (char) Math.abs(100), '-', 'i', (char) (int) Math.abs(110L), 's'}));

            final MapInstanceAbstract mia = MapScreen.getInstance().getMap();
            if (enableRemoteAi) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(83L), 'w', 'i', (char) (int) Math.abs(116.0F),
                        (char) (int) Math.abs(99.0), (char) (int) Math.abs(104L), 'i', (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0F), (char) Math.abs(114), 'e',
                        (char) (int) Math.abs(109L), (char) (int) Math.abs(111L), (char) (int) Math.abs(116L), 'e',
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(110L), 'e',
                        (char) (int) Math.abs(109L), 'i', (char) (int) Math.abs(101.0), (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(116.0), 'o', (char) Math.abs(32),
                        (char) Math.abs(108), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(99.0F), 'a', 'l',
                        '!'}));

                // Removal is deferred until after the loop so the remote-player map is not changed
                // while its entry set is being iterated.
                final List<RemoteEnemy> enemiesToRemove = new ArrayList<>();
                for (Map.Entry<Long, RemotePlayerAbstract> e : mia.getRemotePlayers().entrySet()) {
                    if (e.getValue() instanceof RemoteEnemy) {
                        final RemoteEnemy re = (RemoteEnemy) e.getValue();
                        // Only replace enemies that are within the viewport
                        if (!re.isDead() && PrivabexEngineCoreLoader.getInstance().getViewportRectangle().contains(re.getPosition())) {
                            RemoteGangster ai = new RemoteGangster(re, MapScreen.getInstance().getMap());
                            // The replacement is added before the original enemy is removed below.
                            mia.addAi(ai);
                            enemiesToRemove.add(re);
                            Log.debug(new String(new char[]{'S', 'w', (char) (int) Math.abs(105.0F), 't', 'c',
                                    (char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0), (char) Math.abs(110),
                                    (char) Math.abs(103), ' ', (char) (int) Math.abs(91L)}) + re
                                    + new String(new char[]{(char) (int) Math.abs(93L), ' ',
                                    (char) (int) Math.abs(102.0F), 'o', (char) (int) Math.abs(114.0), ' ', '['}) + ai
                                    + new String(new char[]{(char) Math.abs(93)}));
                        }
                    }
                }
                for (RemoteEnemy re : enemiesToRemove) {
                    mia.removeEntity(re.getEntityId());
                }
                // Marked loaded even when no enemy was replaced.
                getCurrentSession().setLoaded(true);
            } else if (!enableRemoteAi) {

                Log.debug(new String(new char[]{(char) Math.abs(83), 'w', (char) (int) Math.abs(105.0), (char) Math.abs(116),
                        'c', (char) (int) Math.abs(104.0F), (char) Math.abs(105), (char) (int) Math.abs(110L), 'g',
                        (char) (int) Math.abs(32.0), 'l', 'o', 'c', (char) (int) Math.abs(97L), (char) Math.abs(108),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(110.0F),
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(109.0), 'i', 'e', 's',
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0F), ' ',
                        (char) Math.abs(114), (char) Math.abs(101), (char) (int) Math.abs(109.0), (char) Math.abs(111),
                        't', (char) (int) Math.abs(101L), (char) (int) Math.abs(33.0)}));

                // Removal is deferred for the same reason as above: the AI list is not changed
                // while it is being iterated.
                final List<RemoteGangster> enemiesToRemove = new ArrayList<>();
                for (AI ai : mia.getAiPlayers()) {
                    if (ai instanceof RemoteGangster) {
                        final RemoteGangster rg = (RemoteGangster) ai;
                        // Dead gangsters are left on the map.
                        if (!rg.isDead()) {
                            Log.debug(new String(new char[]{'R', 'e', (char) (int) Math.abs(109L), (char) (int) Math.abs(111L),
                                    'v', 'i', (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F),
                                    (char) (int) Math.abs(32.0), 'l', (char) Math.abs(111), (char) (int) Math.abs(99.0),
                                    'a', 'l', (char) (int) Math.abs(32L), 'r', (char) (int) Math.abs(101L), 'm',
                                    (char) (int) Math.abs(111L), (char) (int) Math.abs(116.0), 'e',
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(110L),
                                    'e', 'm', (char) (int) Math.abs(121.0), (char) Math.abs(32),
                                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0), 'a', (char) Math.abs(110),
                                    (char) (int) Math.abs(100L), (char) (int) Math.abs(45.0), (char) (int) Math.abs(105.0F),
                                    'n', ' ', '['}) + rg + new String(new char[]{(char) Math.abs(93)}));
                            enemiesToRemove.add(rg);
                        }
                    }
                }
                for (RemoteGangster re : enemiesToRemove) {
                    mia.removeEntity(re.getEntityId());
                }
                getCurrentSession().setLoaded(false);
            }

        }
    }

    /**
     * Not interrupted, so the abort message is sent when a session exists, and the abort is
     * counted in stats.
     */
    public void abortDeal() {
        cancelDeal(false);
    }

    /**
     * With interrupted set, the abort message and the stats entry are skipped, but dialogs and the
     * deal route are still cleaned up. Every step after the deal block runs even when no deal is
     * active.
     */
    public void cancelDeal(final boolean interrupted) {
        if (activeDeal != null) {
            // The message reads its times from activeDeal, so it must be built before the field is
            // nulled below.
            if (getSessionId() != null && !interrupted) {
                CometMessageSender.getInstance()
                        .sendMessage(new CometMessagePlayer.DealAbort(activeDeal.getExpiryTime(), activeDeal.getCreatedTime()));
            }
            activeDeal = null;

            new TimedDialog(new String(new char[]{'D', (char) Math.abs(101), 'a', 'l', ' ', (char) (int) Math.abs(97.0F), 'b',
                    (char) (int) Math.abs(111L), (char) (int) Math.abs(114L), (char) (int) Math.abs(116L), 'e', 'd',
                    '.'})).addToScreen();
        }
        // An inactive dialog is disposed. An active one is made interactive again and then taken
        // off screen. The field keeps its reference in both cases.
        if (waitDialog != null) {
            if (!waitDialog.isActive()) {
                waitDialog.dispose();
            } else {
                waitDialog.setInteractive(true);
                waitDialog.removeFromScreen();
            }
        }
        if (alertDialog != null) {
            if (!alertDialog.isActive()) {
                alertDialog.dispose();
            } else {
                alertDialog.setInteractive(true);
                alertDialog.removeFromScreen();
            }
        }
        // These dialogs are only removed when active, and they are never disposed here.
        if (statusDialog != null && statusDialog.isActive()) {
            statusDialog.removeFromScreen();
        }
        if (confirmDialog2 != null && confirmDialog2.isActive()) {
            confirmDialog2.removeFromScreen();
        }
        if (dialog2 != null && dialog2.isActive()) {
            dialog2.removeFromScreen();
        }
        if (notificationDialog != null && notificationDialog.isActive()) {
            // This panel is closed through the WindowManager rather than removed directly.
            WindowManager.getInstance().close(notificationDialog);
        }
        // Only a deal-position route is cleared, so any other route the player is following is
        // kept.
        if (MapScreen.getInstance().getPlayer().getRoute() instanceof DealPositionRoute) {
            MapScreen.getInstance().getPlayer().setRoute(null);
        }
        // Logged even when no deal was active, as long as the cancel was not interrupted.
        if (!interrupted) {
            Stats.logResource(Stats.StatsResource.MULTIPLAYER_DEAL_ABORTED);
        }
    }

    public void updateLocalName() {
        // Takes the session id from the shared instance returned by getInstance(), not from this
        // object.
        this.localName = MultiplayerManager.getInstance().getSessionId();
    }

    public PlayerRouteState getDeal() {
        return activeDeal;
    }

}
