package privabex.engine.client.multiplayer;

import java.util.Set;
import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.player.Pausable;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

public class MultiplayerManager {

    /**
     * The field is volatile so a pending session set on another thread is seen by addPlayer.
     */
    private volatile MultiplayerMission pendingSession;
    /**
     * addPlayer returns the instances kept here in place of equal ones it is given.
     */
    private Set<MultiplayerMission> sessions;

    /**
     * Adds a remote player and its workers to the current map
     *
     * @param  profile The remote player profile
     * @param  session  The session in which this player exists
     * @return The MultiplayerRemotePlayer created or null if the player was already present
     */
    private MultiplayerRemotePlayer addPlayer(Profile profile, MultiplayerMission session) {

        MapInstanceAbstract currentMap = MapScreen.getInstance().getMap();
        // The local player's own profile and a profile already on the map by id are both skipped.
        // null is returned and nothing is added to the map.
        if(profile.getId() == MapScreen.getInstance().getProfile().getId() || currentMap.getRemotePlayers().get(profile.getId()) != null) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), 'k', (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(112.0), (char) (int) Math.abs(112.0F), 'i', 'n', (char) Math.abs(103),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0F), 'r', (char) (int) Math.abs(111L),
                    (char) Math.abs(102), (char) Math.abs(105), (char) (int) Math.abs(108.0), (char) Math.abs(101),
                    (char) (int) Math.abs(32.0F), '['}) + profile + new String(new char[]{(char) (int) Math.abs(93.0F), ' ',
                    'a', (char) (int) Math.abs(115.0), (char) Math.abs(32), 'a', (char) (int) Math.abs(108.0),
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(100.0F), (char) Math.abs(121), (char) (int) Math.abs(32.0F), (char) Math.abs(97),
                    (char) (int) Math.abs(100.0), (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0F), 'd', ' ',
                    (char) Math.abs(40), 'o', (char) Math.abs(114), ' ', (char) (int) Math.abs(105L), 's',
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(111.0F),
                    (char) (int) Math.abs(99L), 'a', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(112.0F), (char) Math.abs(108), (char) (int) Math.abs(97.0F), (char) Math.abs(121),
                    'e', (char) (int) Math.abs(114L), (char) (int) Math.abs(41.0F)}));
            return null;
        }

        // When a current or pending session exists, the given session is used as passed and the
        // player keeps its constructed position. Only otherwise must the session be found among
        // the stored sessions.
        boolean isPending = getCurrentSession() != null || pendingSession != null;
        MultiplayerMission localSession = session;

        // Make sure we got set the right object, not an equal object just in case
        if(!isPending) {
            boolean found = false;
            // The lookup uses equals, so the instance kept in the set replaces an equal one passed
            // in. State stored on the session, such as the start time, then lands on the kept
            // object.
            for(MultiplayerMission s : sessions) {
                if(s.equals(session)) {
                    localSession = s;
                    found = true;
                    break;
                }
            }
            if(!found) {
                // Log the known sessions before failing
                Log.error(new String(new char[]{(char) (int) Math.abs(68.0), (char) Math.abs(117),
                        (char) (int) Math.abs(109.0F), (char) (int) Math.abs(112.0F), 'i', 'n', 'g',
                        (char) Math.abs(32), 'i', (char) (int) Math.abs(110L), (char) (int) Math.abs(99.0F),
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(109.0),
                        (char) (int) Math.abs(105.0), (char) Math.abs(110), (char) Math.abs(103),
                        (char) Math.abs(32), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(105.0),
                        (char) Math.abs(115), 's', (char) Math.abs(105), 'o', (char) Math.abs(110), 's',
                        (char) (int) Math.abs(32.0F), 'l', (char) (int) Math.abs(105.0), 's', 't', ':'}));
                for(MultiplayerMission s : sessions) {
                    Log.error(new String(new char[]{(char) (int) Math.abs(77.0), 'i', (char) (int) Math.abs(115.0),
                            (char) Math.abs(115), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111L),
                            (char) (int) Math.abs(110.0), (char) Math.abs(58), ' '}) + s);
                }
                // With no stored match the player is never created. Every known session is logged
                // first so the mismatch can be traced.
                throw new IllegalStateException(new String(new char[]{'D', 'i', (char) (int) Math.abs(100L),
                        ' ', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(111.0), 't',
                        (char) (int) Math.abs(32.0), 'f', 'i', 'n', (char) (int) Math.abs(100L),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112L), 'r',
                        (char) (int) Math.abs(101.0), (char) Math.abs(118), (char) Math.abs(105),
                        (char) (int) Math.abs(111L), 'u', 's', (char) (int) Math.abs(108.0),
                        (char) (int) Math.abs(121.0F), (char) Math.abs(32), 's', (char) (int) Math.abs(116L),
                        (char) Math.abs(111), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F),
                        (char) Math.abs(100), (char) Math.abs(32), (char) (int) Math.abs(105.0F), 'n',
                        (char) Math.abs(99), (char) Math.abs(111), (char) (int) Math.abs(109.0),
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L), 'g',
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109L), (char) (int) Math.abs(105L),
                        (char) (int) Math.abs(115.0F), 's', (char) Math.abs(105), (char) (int) Math.abs(111.0F),
                        (char) Math.abs(110), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0)}) + localSession
                        + new String(new char[]{']', (char) (int) Math.abs(32.0), '(',
                        (char) (int) Math.abs(108L), 'i', 's', (char) (int) Math.abs(116.0F), ' ',
                        (char) (int) Math.abs(115L), (char) (int) Math.abs(105.0), 'z',
                        (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(61.0),
                        (char) (int) Math.abs(32.0)}) + sessions.size() + new String(new char[]{(char) Math.abs(41),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111.0),
                        'r', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(110L), 'e',
                        (char) Math.abs(119), (char) Math.abs(108), (char) Math.abs(121), ' ',
                        (char) (int) Math.abs(106.0), (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(100L), (char) Math.abs(32), 'r',
                        (char) Math.abs(101), 'm', (char) Math.abs(111), (char) (int) Math.abs(116.0), 'e',
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0F),
                        (char) (int) Math.abs(108.0F), (char) Math.abs(97), (char) (int) Math.abs(121L),
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L), (char) Math.abs(32),
                        (char) (int) Math.abs(91.0)}) + profile
                        + new String(new char[]{(char) (int) Math.abs(93.0)}));
            }
        }

        Log.debug(new String(new char[]{'A', 'd', 'd', (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(103L),
                (char) Math.abs(32), (char) Math.abs(112), 'l', (char) (int) Math.abs(97.0), 'y', 'e', 'r',
                (char) (int) Math.abs(32L), (char) (int) Math.abs(91L)}) + profile + new String(new char[]{']', ' ',
                'w', (char) (int) Math.abs(105L), 't', (char) (int) Math.abs(104.0), ' ', 'm',
                (char) (int) Math.abs(105.0F), (char) Math.abs(115), (char) (int) Math.abs(115.0),
                (char) (int) Math.abs(105.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0F),
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0)}) + localSession
                + new String(new char[]{(char) (int) Math.abs(93.0F)}));

        MultiplayerRemotePlayer remotePlayer = new MultiplayerRemotePlayer(profile, localSession, currentMap);

        // An idle limit of the largest int value keeps remote characters from reaching it in
        // practice.
        remotePlayer.setMaxIdleTime(Integer.MAX_VALUE);

        if(!isPending) {
            // Without a pending session, the remote player starts at the origin.
            remotePlayer.setX(0);
            remotePlayer.setY(0);

            // The sprite image is replaced only when the mission definition names an image, and is
            // otherwise left unchanged.
            if(MissionDefinition.forId(localSession.getMissionType()).getImageName() != null) {
                PlatformBitmap cachedImage = MapScreen.getGameEngine().getMap().getImage(
                                MissionDefinition.forId(localSession.getMissionType()).getImageName());
                remotePlayer.getSprite().setImage(cachedImage);
            }
        }

        // The remote player is added before its workers, and all of them share localSession.
        currentMap.addCharacter(remotePlayer);

        for(WorkerStatus s : profile.getWorkers()) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(65.0F), (char) (int) Math.abs(100L), 'd', 'i', 'n',
                    (char) (int) Math.abs(103L), ' ', (char) Math.abs(119), 'o', (char) Math.abs(114),
                    (char) (int) Math.abs(107.0F), (char) Math.abs(101), (char) (int) Math.abs(114.0F), ' ', '['})
                    + s + new String(new char[]{(char) Math.abs(93)}));
            MultiplayerRemotePlayer worker = new MultiplayerRemotePlayer(s, localSession, currentMap);
            Log.debug(new String(new char[]{(char) (int) Math.abs(82L), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(109L), (char) (int) Math.abs(111L), (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(119.0), (char) Math.abs(111),
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0), 'r',
                    ' ', 's', (char) (int) Math.abs(112L), (char) (int) Math.abs(114L), 'i', 't',
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(109L), (char) (int) Math.abs(101.0F),
                    (char) Math.abs(32), (char) (int) Math.abs(61.0), (char) (int) Math.abs(32.0F)})
                    + worker.getDisplayName()
                    + new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(40L),
                    (char) (int) Math.abs(100.0F), (char) Math.abs(116), (char) Math.abs(111),
                    (char) (int) Math.abs(32L), '=', ' '}) + worker.getSource().getKey()
                    + new String(new char[]{(char) (int) Math.abs(41.0)}));
            // Workers get the same idle limit and origin placement as the remote player. They are
            // made unselectable before they are added to the map.
            worker.setMaxIdleTime(Integer.MAX_VALUE);

            if(!isPending) {
                worker.setX(0);
                worker.setY(0);
            }
            
            worker.setSelectable(false);
            currentMap.addCharacter(worker);
        }

        if(localSession != null) {
            // The start time is reset on every added player. It is set after all of the player's
            // characters are on the map.
            localSession.setStartTime(System.currentTimeMillis());
        }

        // The remote player is made unselectable after it is added, unlike its workers.
        remotePlayer.setSelectable(false);

        if(getActiveSession() != null && getDialogState() == null) {
            // The dialog is opened only when a session is active and no dialog state is set. This
            // keeps a second player join from opening another dialog.
            showWaitDialog(MissionDefinition.ASSIST.getId());
        }

        // The HUD is refreshed last so it reflects every character added above.
        MapScreen.getInstance().getHud().refresh();

        return remotePlayer;
    }

    /**
     * Builds a route from the last trailLength points of the given route and assigns it to the remote player.
     * The remote player's speed is adjusted when it is more than 150 away from the given position, and the
     * player is moved to that position unless the area to avoid covers it.
     *
     * @param  remotePlayer The remote player to move
     * @param  mainPlayerRoute  The route to trail
     * @param  missionName  The name of the mission
     * @param remotePlayerStartX  The X value the remote player is placed at
     * @param remotePlayerStartY  The Y value the remote player is placed at
     * @param trailLength The number of route points to keep from the end of the route
     * @param preventPassages Area in which the remote player is not repositioned, may be null
     * @return The new route, or null if trailLength is larger than the route
     */
    public static Route createTrailingRoute(RemotePlayerAbstract remotePlayer, Route mainPlayerRoute, String missionName, int remotePlayerStartX, int remotePlayerStartY,
                                            int trailLength, Rectangle preventPassages) {

        // Asking for more points than the route has changes nothing. The player keeps its route,
        // speed and position, and null is returned. A trailLength equal to the size trails the
        // whole route.
        if(trailLength > mainPlayerRoute.getPoints().size()) {
            Log.warn(new String(new char[]{(char) Math.abs(87), 'a', (char) (int) Math.abs(121.0),
                    (char) (int) Math.abs(112L), (char) Math.abs(111), (char) (int) Math.abs(105L), 'n',
                    (char) Math.abs(116), (char) Math.abs(115), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(108.0), 'e', 'f', (char) (int) Math.abs(116L), ' ', '('}) + trailLength
                    + new String(new char[]{(char) (int) Math.abs(41.0F), (char) Math.abs(32), 'i', 's', ' ',
                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(103L), (char) Math.abs(101), 'r', ' ', 't', (char) (int) Math.abs(104.0F),
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(110.0F), (char) Math.abs(32),
                    (char) (int) Math.abs(112L), (char) Math.abs(101), (char) (int) Math.abs(100L), 'e',
                    (char) Math.abs(115), 't', 'r', 'i', (char) Math.abs(97), (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0F),
                    (char) Math.abs(117), 't', 'e', (char) (int) Math.abs(32.0), (char) (int) Math.abs(40.0F)})
                    + mainPlayerRoute.getPoints().size() + new String(new char[]{')', (char) (int) Math.abs(32.0F), 'f', 'o',
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0), (char) Math.abs(99),
                    (char) (int) Math.abs(104.0), (char) Math.abs(97), 'r', (char) (int) Math.abs(97.0F), 'c',
                    (char) (int) Math.abs(116.0), 'e', 'r', (char) (int) Math.abs(32L)}) + remotePlayer
                    + new String(new char[]{(char) (int) Math.abs(44L), ' ', (char) (int) Math.abs(115L),
                    (char) Math.abs(107), 'i', (char) Math.abs(112), (char) Math.abs(112),
                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L), (char) Math.abs(103),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0), 'o', (char) (int) Math.abs(117.0F),
                    (char) (int) Math.abs(116L), (char) Math.abs(101), ' ', 'u', 'p', (char) Math.abs(100),
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0)}));
            return null;
        }

        // This is decided before the route or position changes. The player is moved only if its
        // current bounds and a box of its size at the start point both stay clear of the area. A
        // null area always allows the move.
        boolean shouldSetPosition = preventPassages == null
                        || !(preventPassages.overlaps(remotePlayer.getBounds())
                             || preventPassages.intersects(remotePlayerStartX, remotePlayerStartY,
                                                  remotePlayer.getWidth(), remotePlayer.getHeight()));

        // This keeps the last trailLength points. For example, 10 points with a trailLength of 4
        // keep indices 6 to 9, and a trailLength of 0 keeps none. subList returns a view backed by
        // the main route's list, not a copy. A negative trailLength makes subList throw
        // IndexOutOfBoundsException.
        final Route routePart = new Route(mainPlayerRoute.getPoints().subList(
                                        mainPlayerRoute.getPoints().size() - trailLength,
                                        mainPlayerRoute.getPoints().size()));
        // remotePlayer must also implement Pausable, or this cast throws ClassCastException. When
        // the trailing route is finished, the player is paused rather than left idle.
        final Pausable designPausable = (Pausable)remotePlayer;
        routePart.setCompletionCallback(new Callback() {
            @Override
            public void perform() {
              designPausable.setPaused(true);
            }
        });

        remotePlayer.setRoute(routePart);


        // The route is read back from the player instead of using routePart, so a player that kept
        // no route counts as 0 points. The speed changes only when this count differs from
        // trailLength and the player is more than 150 from the start point. An equal count leaves
        // the speed as it is.
        final int trailingRemainingPath = remotePlayer.getRoute() == null ? 0 : 
            remotePlayer.getRoute().getPoints().size();

        // The distance is measured from the start point to the player's current position before it
        // is moved. After the move at the end it would be 0, and the speed would never change.
        if(trailingRemainingPath > trailLength && GeometryUtil.distance(remotePlayerStartX, remotePlayerStartY, remotePlayer.getX(), remotePlayer.getY()) > 150) {
            remotePlayer.increaseSpeed();
        }
        else if(trailingRemainingPath < trailLength && GeometryUtil.distance(remotePlayerStartX, remotePlayerStartY, remotePlayer.getX(), remotePlayer.getY()) > 150) {
            remotePlayer.decreaseSpeed();
        }
        if(shouldSetPosition) {
            remotePlayer.setX(remotePlayerStartX);
            remotePlayer.setY(remotePlayerStartY);
        }
        return routePart;
    }

}
