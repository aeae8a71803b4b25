package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.ambush.AmbushSession;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.event.model.GangsterEvent;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.PlatformName;
import privabex.engine.client.resource.NameTable;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.ui.dialog.EnemyGangDialog;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Throttle;

public abstract class Gangster extends Enemy implements AbstractPlayer.AttackRecordHolder {

    public static String typeName = new String(new char[]{'e', 'n', (char) (int) Math.abs(101.0), (char) Math.abs(109), 'y'});
    private Throttle actionThrottle = new Throttle(1500);
    private Throttle messageThrottle = new Throttle(1500);
    private List<RemotePlayerAbstract> remotePlayers;
    private List<AbstractPlayer> nearbyPlayers3;
    private Throttle attackThrottle3;
    private AmbushSession ambushTarget;
    /**
     * Declared volatile so that a state write on one thread is visible to any thread reading it in
     * isAmbushActive.
     */
    private volatile AmbushState ambushState;
    private boolean ambushInterrupted;
    private MapInstanceAbstract.MapQueryAbstract mapQuery4;
    private String[] messages;
    private Integer routeIndex;
    /**
     * 0 means the ambush timer has not been set; both initStats and extendAmbushTime test for it.
     */
    private long ambushStartMillis;
    private boolean locked2;
    private Boolean cachedFlag3;

    /**
     * The same list is cleared and refilled on every call, so a caller must not keep the result
     * across calls. The list stays empty unless there is a multiplayer session without a direct
     * opponent. It holds only remote players who are armed or drawing.
     */
    private List<RemotePlayerAbstract> collectRemotePlayers() {
        remotePlayers.clear();
        if (MultiplayerManager.getInstance().getSession() != null && MultiplayerManager.getInstance().getOpponent() == null) {
            for (AbstractPlayer tmp : mapQuery2.getPlayers()) {
                if (!(tmp instanceof RemotePlayerAbstract)) {
                    continue;
                }
                RemotePlayerAbstract rpo = (RemotePlayerAbstract) tmp;
                if (rpo.isArmed() || rpo.isDrawing()) {
                    remotePlayers.add(rpo);
                }
            }
        }
        return remotePlayers;
    }

    /**
     * The roll spans 70 to 470 and is scaled by getSpriteSet2() as a percentage, multiplying
     * before the integer division. For example, a roll of 200 with 50 gives 100. The result is
     * floored at MIN_DAMAGE, then multiplied by 1.5 for a shotgun or 2 for a machine gun and
     * truncated, so the shotgun case gives 150.
     */
    private int computeDamage() {
        int roll = (int) Math.round(Math.random() * 400.0) + 70;
        int log = Math.max(GameConstants.MIN_DAMAGE, roll * getSpriteSet2() / 100);
        return (int) (log * (WeaponType.SHOTGUN.equals(getWeaponType()) ? 1.5 : WeaponType.MACHINEGUN.equals(getWeaponType()) ? 2 : 1));
    }

    /**
     * Takes the leader's anchor offset by the centre of this gangster's own bounding box. This
     * requires a gang instance with a leader.
     */
    private String getLeaderZoneName() {
        return getMapInstance().getZoneNameAt(getEnemyGangInstance().getLeader().getAnchorPosition().getRoundedX() + getBoundingBox2().getMinX2() + getBoundingBox2().getWidth() / 2,
                getEnemyGangInstance().getLeader().getAnchorPosition().getRoundedY() + getBoundingBox2().getMinY2() + getBoundingBox2().getHeight() / 2);
    }

    /**
     * The flag is set for a character that already has an id, a worker status or remaining
     * seconds. Its damage is kept as is, and only a fresh character gets new damage. A fresh
     * character is rolled full damage when armed and busy, otherwise a low 10 to 25.
     */
    private void initStats() {
        checkRouteStart();
        boolean preventSpawnLoop = getCharacter().getId() > 0 || getCharacter().getWorkerStatus() != null || getCharacter().getSecondsRemaining() > 0;
        if (!preventSpawnLoop) {
            if (getCharacter().getWeaponSlot().getCount() > 0 && isGangsterBusy()) {
                getCharacter().setDamage(computeDamage());
            } else {
                int low = (int) Math.round(Math.random() * 15.0) + 10;
                getCharacter().setDamage(low);
            }
        }
        // An existing armed character has its ambush timer backdated only while the start stamp is
        // still 0, so a running timer is never restarted.
        if (preventSpawnLoop && getCharacter().getWeaponSlot().getCount() > 0 && ambushStartMillis == 0) {
            resetAmbushTimer();
        }
        // The name table is assigned only when missing, so an existing table survives
        // re-initialisation.
        if (getCharacter().getNameTable() == null) {
            getCharacter().setNameTable(NameTable.getTable());
        }
        mapQuery4 = getMapInstance().createMapQuery();
        messages = Utterances.pickRandomPair(Utterances.betrayalLines);
    }

    /**
     * False when there is no gang; otherwise the test uses this gangster's centre point.
     */
    private boolean isWithinGangZone() {
        return getEnemyGangInstance() != null && getEnemyGangInstance().getTerritory().contains(getCenterX2(), getCenterY2());
    }

    /**
     * Inactive characters, and those not yet placed on the map, cannot act.
     */
    private boolean canAct() {
        return getCharacter().isActive() && getAnchorPosition() != null;
    }

    /**
     * && binds tighter than ||, so the trigger check applies only to SUCCESSFUL. That state
     * requires ambushTarget to be set. A null state, ABORTED, FAILED or a dead gangster always
     * counts as inactive.
     */
    private boolean isAmbushActive() {
        return !isDead() && ambushState != null && (ambushState.equals(AmbushState.NOTSTARTED) ||
                ambushState.equals(AmbushState.STARTED) ||
                ambushState.equals(AmbushState.SUCCESSFUL) && !ambushTarget.isTriggered());
    }

    private boolean shouldSkipAmbush() {
        return false;
    }

    /**
     * A non-leader divides its rolled damage by count - 1 when the state count is above 2. For
     * example, 300 damage with a count of 4 gives 100; a count of 2 or less, or no state, keeps
     * the full roll. Routes are then cleared and a GangsterEvent is published, whether or not any
     * leader was found.
     */
    private void alertNearbyGangsters() {
        if (!isLeaderGangster()) {
            getCharacter().setDamage(computeDamage() / (getState() != null && getState().getCount() > 2 ? getState().getCount() - 1 : 1));
            if (getCurrentRoute() != null) {
                List<Gangster> calls = new ArrayList<Gangster>();
                for (Route.WayPoint wp : getCurrentRoute().getWaypoints()) {
                    for (AI tmp : MapScreen.getInstance().getMap().getAiList()) {
                        if (!(tmp instanceof Gangster)) {
                            continue;
                        }
                        Gangster g = (Gangster) tmp;
                        Position pos = g.getAnchorPosition();
                        if (pos == null || !g.isLeaderGangster()) {
                            continue;
                        }
                        float zoo = wp.getX();
                        float zooY = wp.getY();
                        // The distance is measured from the waypoint to the leader's anchor offset
                        // by the HumanPlayer bounds, not by this gangster's own box.
                        if (GeometryUtil.distance(zoo, zooY, pos.getRoundedX() + HumanPlayer.bounds6.getMinX2(), pos.getRoundedY() + HumanPlayer.bounds6.getMinY2()) < Pedestrian.sightRange) {
                            calls.add(g);
                            // This break leaves only the inner loop, so one leader can be added
                            // once per waypoint it is near. The first entry in the list is the one
                            // that speaks.
                            break;
                        }
                    }
                }
                // The message is shown and the state paused only when the state is not already
                // busy, which keeps a running state from being interrupted.
                if (!calls.isEmpty() && (getState() == null || !getState().isBusy())) {
                    if (getEnemyGangInstance() != null) {
                        TextElement element = new TextElement(new TextElement.TextLink(getEnemyGangInstance().getGang().getName(), new TextElement.ClickHandler() {
                            @Override
                            public void onClick(Position pressedH, Position pressedG) {
                                new EnemyGangDialog(getEnemyGangInstance()).addToScreen();
                            }
                        }), TextElement.component(Utterances.pickUtterance(Utterances.setUpShopPlainLines)));
                        MapScreen.getInstance().showEnemyDialog(calls.get(0).getCharacter(), element, null);
                    } else {
                        MapScreen.getInstance().showEnemyMessageWithCallback(calls.get(0).getCharacter(), Utterances.pickUtterance(Utterances.setUpShopSpeakerLines), null);
                    }
                    if (getState() != null) {
                        getState().setPaused(true);
                    }
                }
            }
            clearRoutes();
            EventSource.publish(new GangsterEvent(this));
        } else {
            // For a leader, the only effect is a message at zero health, whose callback shows the
            // equip hint.
            if (getCharacter().getHealth() == 0) {
                MapScreen.getInstance().showEnemyMessageWithCallback(getCharacter(), new String(new char[]{(char) (int) Math.abs(73.0), (char) Math.abs(39),
                        (char) (int) Math.abs(109.0F), (char) (int) Math.abs(32.0), 'o', (char) (int) Math.abs(117L),
                        (char) (int) Math.abs(116L), ' ', (char) (int) Math.abs(111.0), (char) (int) Math.abs(102.0),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0), 'r', (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(100.0), (char) Math.abs(117), 'c', (char) (int) Math.abs(116L),
                        (char) Math.abs(33)}), new Callback() {
                    @Override
                    public void perform() {
                        MapScreen.getInstance().getShopMenu().showHint(CookiesUtil.EngineCookie.COOKIE_HINT_EQUIP);
                    }
                });
            }
        }
    }

    /**
     * Stops at the first gang member that already has a companion for this player. The
     * relationship action depends on this gangster's aggression, not on the member being looked
     * at. Requires an enemy gang instance.
     */
    private void attackPlayer(AbstractPlayer rp) {
        for (Gangster g : getEnemyGangInstance().getGangsters(true)) {
            if (g.findCompanionFor(rp) != null) {
                break;
            }
            EnemyGangInstance.EnemyGangRelationshipAction action = isAggressive() ? EnemyGangInstance.EnemyGangRelationshipAction.BYPLAYER_ATTACK_ENEMY_DEALER : EnemyGangInstance.EnemyGangRelationshipAction.BYPLAYER_ATTACK_ENEMY_ROAMING;
            if (getMapInstance().tryAcquireGang(getEnemyGangInstance(), action, 1)) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(80L), 'l', (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(121.0), (char) Math.abs(101), (char) (int) Math.abs(114.0F),
                        (char) Math.abs(32), (char) (int) Math.abs(40.0), (char) Math.abs(111),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(104.0),
                        (char) Math.abs(105), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0),
                        (char) Math.abs(119), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0F),
                        (char) Math.abs(107), (char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(41.0), ' ',
                        (char) Math.abs(105), 'n', 'i', (char) Math.abs(116), 'i', 'a', (char) (int) Math.abs(116L),
                        (char) (int) Math.abs(101.0), 'd', (char) Math.abs(32), (char) (int) Math.abs(102.0),
                        (char) (int) Math.abs(105.0F), 'g', (char) Math.abs(104), (char) (int) Math.abs(116.0F), ' ',
                        'w', (char) Math.abs(105), (char) Math.abs(116), 'h', (char) Math.abs(32),
                        (char) (int) Math.abs(109.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(109.0F), 'b',
                        'e', (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(111L), (char) Math.abs(102),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0F),
                        (char) Math.abs(101), (char) (int) Math.abs(109.0), 'y', (char) (int) Math.abs(32L), 'g',
                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L),
                        (char) Math.abs(32), (char) (int) Math.abs(91.0)}) + getEnemyGangInstance().getGang().getName()
                        + new String(new char[]{(char) (int) Math.abs(93.0), (char) (int) Math.abs(44.0),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0F), (char) Math.abs(101),
                        (char) (int) Math.abs(103L), (char) Math.abs(105), (char) (int) Math.abs(115.0F), 't',
                        (char) (int) Math.abs(101L), (char) Math.abs(114), (char) (int) Math.abs(101.0F),
                        (char) Math.abs(100), ' ', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(97.0F), 'n',
                        'g', ' ', (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0), 'l', (char) Math.abs(97),
                        (char) (int) Math.abs(116.0), 'i', (char) (int) Math.abs(111L), (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(104.0), 'i', 'p', (char) Math.abs(32),
                        (char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0), 't', (char) Math.abs(105), 'o',
                        (char) (int) Math.abs(110L), ' ', (char) (int) Math.abs(91.0)}) + action
                        + new String(new char[]{(char) Math.abs(93), (char) (int) Math.abs(44.0), (char) Math.abs(32),
                        (char) (int) Math.abs(103L), (char) (int) Math.abs(97.0), 'n', (char) (int) Math.abs(103.0F),
                        ' ', 'm', 'e', (char) Math.abs(109), 'b', (char) Math.abs(101), (char) (int) Math.abs(114.0F),
                        ' ', (char) (int) Math.abs(61.0F), ' '}) + this + new String(new char[0]));
                ambushInterrupted = true;
            }
        }
    }

    /**
     * Backdates the start by the remaining seconds; for example, 30 seconds remaining puts the
     * start 30000 ms in the past. The 1000L factor makes the product a long, so large values do
     * not overflow int.
     */
    private void resetAmbushTimer() {
        ambushStartMillis = System.currentTimeMillis() - getCharacter().getSecondsRemaining() * 1000L;
    }

    /**
     * Moves this gangster to a spot around the player. The slot angle is read from the player's
     * damage-by-target map, keyed by this entity's id. If there is no entry, the player arranges
     * its workers once and the map is read again. If there is still no entry, the method logs and
     * returns without moving.
     */
    private void approachPlayer(final HumanPlayer p) {
        routeIndex = p.getDamageByTarget().get(getEntityId());
        if (routeIndex == null) {
            p.arrangeWorkers();
            routeIndex = p.getDamageByTarget().get(getEntityId());
        }
        if (routeIndex == null) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(78.0F), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(32L), (char) Math.abs(102), (char) (int) Math.abs(111L), (char) Math.abs(114),
                    'm', 'a', 't', (char) Math.abs(105), (char) Math.abs(111), (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(111L), 's',
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(116.0), 'i', (char) Math.abs(111),
                    (char) (int) Math.abs(110.0F), ' ', (char) Math.abs(97), 'v', (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(105.0F), 'l', 'a', (char) (int) Math.abs(98L), 'l', (char) Math.abs(101),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(116.0F), 'o', ' ', (char) (int) Math.abs(115.0),
                    (char) Math.abs(101), (char) (int) Math.abs(116.0), (char) Math.abs(32), (char) Math.abs(102),
                    (char) Math.abs(111), (char) Math.abs(108), (char) Math.abs(108), (char) (int) Math.abs(111.0),
                    (char) Math.abs(119), (char) (int) Math.abs(32.0F), 'p', 'l', (char) (int) Math.abs(97.0), 'y', 'e',
                    (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0F), (char) Math.abs(114),
                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(101L)}));
            return;
        }
        // Turn the assigned angle by the player's facing; an unmatched facing leaves it as is
        int angle = routeIndex;
        boolean rotated = true;
        if (Orientation.SOUTHEAST.equals(p.getOrientation())) {
            angle += 45;
        } else {
            if (Orientation.SOUTH.equals(p.getOrientation())) {
                angle += 90;
            } else {
                if (Orientation.SOUTHWEST.equals(p.getOrientation())) {
                    angle += 135;
                } else {
                    if (Orientation.WEST.equals(p.getOrientation())) {
                        angle += 180;
                    } else {
                        if (Orientation.NORTHWEST.equals(p.getOrientation())) {
                            angle += 225;
                        } else {
                            if (Orientation.NORTH.equals(p.getOrientation())) {
                                angle += 270;
                            } else {
                                if (Orientation.NORTHEAST.equals(p.getOrientation())) {
                                    angle += 315;
                                } else {
                                    rotated = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only a rotated angle is reduced modulo 360; for example, 300 + 90 gives 390, which
        // becomes 30. With an unmatched facing the assigned angle is used exactly as read.
        if (rotated) {
            angle %= 360;
        }
        int travel = p.getShotCount();
        int i = 0;
        Position tmp;
        // Widen the distance until a usable spot is found, then fall back to a default approach position
        while (true) {
            Position target = GeometryUtil.project(p.getCharacter().getPosition(), angle, travel);
            tmp = AbstractPlayer.findFreePosition(MapScreen.getInstance().getMap(), target, 10, 45, 0, true, false, getBoundingBox2(), null, 0, 0, true, false, mapQuery2);
            // If no free position is found near the projection, the raw projected point is used as
            // the candidate.
            if (tmp == null) {
                tmp = target;
            }
            travel += 15;
            if (i > 3) {
                tmp = computeApproachPositionDefault(p, p.getShotCount() + 25, 30, false, false, true);
                if (tmp != null && !mapQuery2.isAreaFree(tmp.getRoundedX() + getBoundingBox2().getMinX2(), tmp.getRoundedY() + getBoundingBox2().getMinY2(), getBoundingBox2().getWidth(), getBoundingBox2().getHeight(), true, this, null)) {
                    break;
                }
                Log.debug(new String(new char[]{(char) (int) Math.abs(67L), (char) (int) Math.abs(111.0F), 'u', 'l',
                        (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0), (char) Math.abs(110),
                        (char) (int) Math.abs(111.0), 't', (char) Math.abs(32), (char) (int) Math.abs(102.0), 'i',
                        'n', (char) (int) Math.abs(100.0), (char) Math.abs(32), (char) Math.abs(102),
                        (char) (int) Math.abs(111L), 'r', 'm', (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0F),
                        'n', (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0), (char) (int) Math.abs(111L),
                        's', (char) Math.abs(105), (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(111.0), (char) Math.abs(110), ' ', 'f', (char) (int) Math.abs(111L),
                        (char) Math.abs(114), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(119.0),
                        (char) Math.abs(111), 'r', 'k', 'e', (char) (int) Math.abs(114.0)}));
                return;
            }
            // The loop ends once isAreaFree returns false for the candidate, or the candidate
            // equals the current position. Otherwise it widens the distance and tries again.
            if (!mapQuery2.isAreaFree(tmp.getRoundedX() + getBoundingBox2().getMinX2(), tmp.getRoundedY() + getBoundingBox2().getMinY2(), getBoundingBox2().getWidth(), getBoundingBox2().getHeight(), true, this, null) || (tmp.getRoundedX() == getX() && tmp.getRoundedY() == getY())) {
                break;
            }
            i++;
        }
        // Once the route completes, the method runs again while the player's sprite set is
        // available. The angle is recomputed from the player's current facing, so the gangster
        // keeps following.
        buildFollowRoute(p, tmp).setCompletionCallback(new Callback() {
            @Override
            public void perform() {
                if (p.getSpriteSet().isAvailable()) {
                    approachPlayer(p);
                }
            }
        });
    }

    /**
     * Near the player, or while in the shop, the gangster approaches only if it can be assigned.
     * Further away, it is moved to the player's visible target before approaching, and nothing
     * happens if there is no visible target.
     */
    private void engagePlayer(boolean inShop, final HumanPlayer p) {
        if (inShop || GeometryUtil.distance(getX(), getY(), p.getX(), p.getY()) <= PrivabexEngineCoreLoader.getInstance().getViewportHeight()) {
            if (!canAssign(p)) {
                return;
            }
        } else {
            Rectangle vt = p.findVisibleTarget();
            if (vt == null) {
                return;
            }
            setY(vt.getMinX2() - p.getBoundingBox2().getMinX2());
            setX(vt.getMinY2() - p.getBoundingBox2().getMinY2());
        }
        approachPlayer(p);
    }

    /**
     * Removes the worker status from the local player's profile. A failed removal is logged as an
     * exception, but the clean-up still continues.
     */
    private void clearWorkerAssignment(int delay, boolean deathMark) {
        // The flanking check is read before the worker status and vehicle assignment are cleared
        // below.
        boolean triggerLock = isFlankingGangster();
        WorkerStatus ws = getCharacter().getWorkerStatus();
        if (!MapScreen.getInstance().getPlayer().getProfile().getWorkerStatuses().remove(ws)) {
            MapScreen.logException(new IllegalStateException(new StringBuilder()
                    .append(new String(new char[]{(char) (int) Math.abs(67L), 'o', (char) (int) Math.abs(117.0), 'l',
                    (char) Math.abs(100), (char) (int) Math.abs(32.0F), (char) Math.abs(110), 'o',
                    (char) (int) Math.abs(116.0), (char) Math.abs(32), (char) (int) Math.abs(114.0F),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(109.0F), 'o', (char) Math.abs(118),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), 'w', (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(107.0), 'e', (char) (int) Math.abs(114.0F), ' ',
                    (char) (int) Math.abs(91L)})).append(this)
                    .append(new String(new char[]{(char) (int) Math.abs(93.0F), (char) (int) Math.abs(32.0), 'f', 'r',
                    (char) (int) Math.abs(111L), (char) (int) Math.abs(109.0F), (char) Math.abs(32),
                    (char) (int) Math.abs(112.0), (char) (int) Math.abs(114L), 'o', (char) (int) Math.abs(102.0F), 'i',
                    (char) (int) Math.abs(108.0F), 'e', (char) Math.abs(32), 'o', 'n', ' ',
                    (char) (int) Math.abs(102.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(97.0), (char) Math.abs(108), 'i', 'z', (char) (int) Math.abs(105.0),
                    (char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0F), 'e',
                    'r', (char) (int) Math.abs(109.0), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(32L), 'd', 'e', (char) (int) Math.abs(97.0), (char) (int) Math.abs(116L), 'h'}))
                    .toString()));
        }
        ws.setBoss(null);
        getCharacter().setVehicleAssignment(null);
        locked2 = true;
        if (triggerLock) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(68.0), (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(108L), 'e', (char) (int) Math.abs(114.0F),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(112L), (char) Math.abs(101), 'r',
                    (char) (int) Math.abs(109.0F), 'a', (char) Math.abs(110), 'e', (char) (int) Math.abs(110.0), 't',
                    (char) (int) Math.abs(108.0), (char) Math.abs(121), ' ', 'k', (char) (int) Math.abs(105L), 'l',
                    (char) (int) Math.abs(108L), (char) (int) Math.abs(101L), (char) (int) Math.abs(100L),
                    (char) (int) Math.abs(44.0F), ' ', 'u', (char) (int) Math.abs(112.0), 'd', 'a', 't',
                    (char) Math.abs(105), (char) (int) Math.abs(110.0), 'g', (char) Math.abs(32), 't',
                    (char) Math.abs(101), 'r', (char) (int) Math.abs(114L), (char) (int) Math.abs(105.0),
                    (char) (int) Math.abs(116L), 'o', 'r', 'y'}));
            MapScreen.getInstance().markClosing();
        }
        // The death effect and chalk outline only run when a sprite is present. The outline uses
        // the last frame of the death animation in a cardinal facing, and west-side facings are
        // swapped for their opposite before the lookup.
        if (getCurrentSprite() != null) {
            startDeathEffect(delay);
            if (deathMark) {
                String path = getCurrentSprite().getAnimation().getSpriteSheet().getPath();
                Orientation ori = AbstractPlayer.toCardinalOrientation(getOrientation());
                if (AbstractPlayer.isWestSide(ori)) {
                    ori = AbstractPlayer.oppositeOf(ori);
                }
                Sprite.FrameRegion fr = getCurrentSprite().getAnimation().getDirections().getFrame(ori, getCurrentSprite().getAnimation().getDirections().getFrameCount() - 1);
                Rectangle source = new Rectangle(fr.getX(), fr.getY(), fr.getWidth(), fr.getHeight());
                int offy = fr.getOffsetY();
                // libGDX uses a y-up origin, so the offset is measured from the bottom instead.
                // For example, an animation height of 100, an offset of 10 and a frame height of
                // 40 give 100 - 50 = 50.
                if (MapScreen.getGameEngine().getPlatformName().equals(PlatformName.LIBGDX)) {
                    offy = getCurrentSprite().getAnimation().getHeight() - (offy + fr.getHeight());
                }
                // The same outline message is sent out and also added locally, so every client
                // draws it at the same position.
                CometMessagePlayer.AddChalkOutline addChalkOutline = new CometMessagePlayer.AddChalkOutline(path, source, new Position(getX() + fr.getOffsetX(), getY() + offy), getElevation());
                MapScreen.getInstance().sendMessage(addChalkOutline);
                MapScreen.getInstance().addChalkOutline(addChalkOutline);
            }
        }
    }

    /**
     * An unset stamp (0) is left unchanged, so this has no effect before the timer starts.
     * Otherwise the start stamp is moved later by millis.
     */
    public void extendAmbushTime(long millis) {
        long start = ambushStartMillis;
        if (start == 0) {
            return;
        }
        long end = start + millis;
        this.ambushStartMillis = end;
    }

    /**
     * Only NOTSTARTED, STARTED and an untriggered SUCCESSFUL count as active in isAmbushActive.
     */
    public enum AmbushState {
        NOTSTARTED, STARTED, ABORTED, FAILED, SUCCESSFUL
    }
}
