/*
 * Models a character driven from another client on the shared map, made either for a profile or
 * for a worker that belongs to a boss; the public constructors leave the other one null.
 * setSeating stores a driver, a passenger and two seat numbers and toggles an activity timer, and
 * getPlayer, getLeader, getIndex and getCount return those values only while the timer is active.
 * resetState runs the death handling: it gathers the party's map entries, checks whether the whole
 * party is dead, updates the current multiplayer session's mission progress, and schedules respect
 * awards and loot spawns. joinTransaction passes a transaction on to every living party member
 * that has a map entry, and a listener set up in the constructor drops the sprite and name tag
 * when a PlayerEvent names this player.
 */
package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.domain.AssetInfo;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.entity.WorkerType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.PositionAndElevation;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.event.player.PlayerEvent;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerMission;
import privabex.engine.client.bonus.FloatingBonusIcon;
import privabex.engine.client.bonus.FloatingLabel;
import privabex.engine.client.resource.EngineHolder;
import privabex.engine.client.resource.SpriteSheet;
import privabex.engine.client.sprite.DistanceMarker;
import privabex.engine.client.sprite.PlayerNameplate;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.ToggleTimer;
import privabex.engine.client.util.w.ScheduledTask;

/**
 * Besides drawing a remote character, each instance serves as its own PlayerHandle, so the seating
 * getters below answer for this player's seat.
 */
public class MultiplayerRemotePlayer extends RemotePlayerAbstract implements AbstractPlayer.PlayerHandle {

    /**
     * Set only through setSeating and returned by getPlayer, which hides it while the activity
     * timer is inactive.
     */
    private volatile privabex.engine.client.player.AbstractPlayer driver;
    /**
     * Set only through setSeating and returned by getLeader, not by getPlayer, and hidden in the
     * same way while inactive.
     */
    private volatile privabex.engine.client.player.AbstractPlayer passenger;
    /**
     * getCount returns this value, or 0 while the activity timer is inactive.
     */
    private volatile int seatX;
    /**
     * getIndex returns this value, or 0 while the activity timer is inactive.
     */
    private volatile int seatY;
    /**
     * Built lazily by getNameTag. The event listener and dispose both release its canvas, and the
     * listener also nulls the field first.
     */
    private DistanceMarker nameTag;
    /**
     * Null for worker players. When it is set, this profile is the character passed to the
     * superclass and leads the party.
     */
    private Profile profile;
    /**
     * Null for profile players. Otherwise it supplies the worker character, its boss, its type and
     * the target flag that the death and offscreen logic branch on.
     */
    private WorkerStatus workerStatus;
    /**
     * Null when the player is not on a mission. resetState uses the session-based branch in that
     * case and the mission branch otherwise.
     */
    private MultiplayerMission mission;
    /**
     * Created with 4000 in the constructor and switched only by setSeating. isActive reads it, and
     * every seating getter consults isActive.
     */
    private volatile ToggleTimer activityTimer;

    /**
     * The superclass receives the profile or, when it is null, the worker character from
     * workerStatus. At least one of the two must be non-null, or the constructor throws a
     * NullPointerException before any field is set.
     */
    private MultiplayerRemotePlayer(Profile profile, WorkerStatus workerStatus, MultiplayerMission mission, MapInstanceAbstract mapInstance) {
        super(profile == null ? workerStatus.getWorker() : profile, mapInstance);
        this.profile = profile;
        this.workerStatus = workerStatus;
        this.mission = mission;
        setFadeIn(false);
        this.activityTimer = new ToggleTimer(4000);
        // The listener receives every PlayerEvent and acts only when the event's player equals
        // this instance. On a match it logs, removes the sprite and releases the name tag.
        PlayerEvent.subscribe(new PlayerEvent.PlayerListener() {
            @Override
            public void onPlayer(PlayerEvent evt) {
                if (evt.getPlayer().equals(MultiplayerRemotePlayer.this)) {
                    Log.debug(new String(new char[]{'R', 'e', (char) (int) Math.abs(109L), 'o', (char) Math.abs(116), 'e',
                            ' ', (char) Math.abs(99), (char) Math.abs(104), (char) (int) Math.abs(97.0F), 'r',
                            (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99L), 't',
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L), (char) Math.abs(32),
                            (char) Math.abs(104), (char) (int) Math.abs(97L), (char) (int) Math.abs(110L), 'd',
                            (char) (int) Math.abs(108.0F), 'i', (char) (int) Math.abs(110.0F), (char) Math.abs(103),
                            (char) Math.abs(32), 'n', (char) Math.abs(97), (char) (int) Math.abs(109.0), 'e', ' ',
                            (char) Math.abs(99), 'h', (char) (int) Math.abs(97L), 'n', 'g', 'e',
                            (char) (int) Math.abs(44L), ' ', (char) (int) Math.abs(102.0), 'l',
                            (char) (int) Math.abs(117.0), (char) (int) Math.abs(115.0), 'h',
                            (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F),
                            ' ', (char) Math.abs(111), 'v', (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F),
                            (char) Math.abs(104), (char) Math.abs(101), 'a', (char) (int) Math.abs(100L), ' ',
                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L), (char) (int) Math.abs(102L),
                            (char) (int) Math.abs(111L), (char) (int) Math.abs(32.0F), 'a', 'n',
                            (char) (int) Math.abs(100L), (char) (int) Math.abs(32L), (char) (int) Math.abs(110.0), 'a',
                            'v', 'i', (char) Math.abs(103), 'a', 't', (char) (int) Math.abs(105.0F),
                            (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0), ' ', 'p',
                            (char) (int) Math.abs(111.0), 'i', 'n', 't', (char) Math.abs(101),
                            (char) (int) Math.abs(114L)}));
                    MultiplayerRemotePlayer.this.clearSprite();
                    if (MultiplayerRemotePlayer.this.nameTag != null) {
                        // The field is cleared before the canvas is released, so a later
                        // getNameTag builds a new marker instead of returning the released one.
                        // dispose then finds null and does not release it a second time.
                        DistanceMarker temp = MultiplayerRemotePlayer.this.nameTag;
                        MultiplayerRemotePlayer.this.nameTag = null;
                        temp.releaseCanvas();
                    }
                }
            }
        }, false);
    }

    /**
     * Builds a player for a whole profile, with no worker status.
     */
    public MultiplayerRemotePlayer(Profile profile, MultiplayerMission mission, MapInstanceAbstract mapInstance) {
        this(profile, null, mission, mapInstance);
    }

    /**
     * Builds a player for one worker. The character passed upward is workerStatus.getWorker(), and
     * the boss comes from workerStatus.getBoss().
     */
    public MultiplayerRemotePlayer(WorkerStatus workerStatus, MultiplayerMission mission, MapInstanceAbstract mapInstance) {
        this(null, workerStatus, mission, mapInstance);
    }

    @Override
    public String getResourceName() {
        // loadResource compares this sprite name with a fixed prefix to choose between the enemy
        // sprite set and the human sprite set.
        return getCharacter().getSpriteName();
    }

    public Profile getProfile() {
        return profile;
    }

    @Override
    public AbstractPlayer getPlayer() {
        // Returns the stored driver while the activity timer is active and null otherwise, even if
        // setSeating stored a driver.
        return isActive() ? driver : null;
    }

    @Override
    public boolean canInteractWith(AbstractPlayer abstractPlayer) {
        // Every player passes, whatever its state.
        return true;
    }

    public WorkerStatus getWorkerStatus() {
        return workerStatus;
    }

    /**
     * Without a session, the role holds only when this player's own mission is of type ASSIST.
     * With a session, it holds when the session's mission type is not timed and this player has no
     * mission or an ASSIST one. For example, a session with a timed mission type always gives
     * false.
     */
    public boolean isAssistRole() {
        if (MultiplayerManager.getInstance().getCurrentSession() == null && getMission() != null && getMission().getMissionType().equals(MissionType.ASSIST)) {
            return true;
        }
        return MultiplayerManager.getInstance().getCurrentSession() != null &&
                !MissionDefinition.forType(MultiplayerManager.getInstance().getCurrentSession().getMissionType()).isTimed()
                && (getMission() == null || getMission().getMissionType().equals(MissionType.ASSIST));
    }

    /**
     * The timer is switched first and then the four values are stored. While the timer is inactive
     * the stored values stay in place but the getters report null or 0.
     */
    public void setSeating(boolean active, AbstractPlayer driver, AbstractPlayer passenger, int seatX, int seatY) {
        activityTimer.setActive(active);
        this.driver = driver;
        this.passenger = passenger;
        this.seatX = seatX;
        this.seatY = seatY;
    }

    @Override
    public boolean isAnimationDone() {
        // Remote players never hold up callers waiting for an animation to end.
        return true;
    }

    @Override
    public Rectangle getBoundingBox() {
        // Returns the shared static rectangle from EngineHolder, so every instance reports the
        // same object.
        return EngineHolder.hitBounds;
    }

    /**
     * Profile players and non-soldier workers get the display name on their nameplate, and
     * soldiers get null. The anonymous subclass forwards true to every setVisible call, so
     * attempts to hide the nameplate have no effect.
     */
    @Override
    PlayerNameplate createTransformer() {
        WorkerStatus ws = workerStatus;
        final String name = ws == null || !ws.getType().equals(WorkerType.SOLDIER) ? getDisplayName() : null;
        final PlayerNameplate ret = new PlayerNameplate(this, name) {
            @Override
            public void setVisible(boolean visible) {
                super.setVisible(true);
            }
        };
        ret.setVisible(true);
        return ret;
    }

    @Override
    public SpriteSheet loadResource() {
        Log.debug(new String(new char[]{(char) (int) Math.abs(67.0), (char) (int) Math.abs(114.0),
                (char) (int) Math.abs(101L), 'a', (char) (int) Math.abs(116.0), (char) (int) Math.abs(105L), 'n',
                (char) Math.abs(103), (char) Math.abs(32), (char) Math.abs(115), (char) (int) Math.abs(112L),
                (char) (int) Math.abs(114.0), 'i', (char) Math.abs(116), (char) (int) Math.abs(101L),
                (char) (int) Math.abs(115L), (char) (int) Math.abs(44L), (char) (int) Math.abs(32.0F), 's', 'p',
                (char) (int) Math.abs(114L), 'i', 't', (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), 'n',
                'a', (char) Math.abs(109), (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(61.0F), ' '}) + getResourceName()
                + new String(new char[]{(char) (int) Math.abs(44L), ' ', (char) Math.abs(40),
                (char) (int) Math.abs(100.0F), (char) Math.abs(116), (char) (int) Math.abs(111.0),
                (char) (int) Math.abs(32.0), '=', (char) (int) Math.abs(32.0F)}) + getCharacter().getSpriteName()
                + new String(new char[]{(char) (int) Math.abs(41L)}));
        if (getResourceName().startsWith(new String(new char[]{'e', 'n', (char) Math.abs(101), (char) Math.abs(109),
                (char) Math.abs(121)}))) {
            return Enemy.createResource(getResourceName(), getMoveSpeed());
        } else {
            return HumanPlayer.createSpriteResource();
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        if (nameTag != null) {
            nameTag.releaseCanvas();
        }
    }

    @Override
    public Rectangle getBounds2() {
        return HumanPlayer.bounds6;
    }

    @Override
    void resetState() {
        super.resetState();
        Log.debug(new String(new char[]{'R', (char) (int) Math.abs(101L), (char) (int) Math.abs(109L), 'o',
                (char) Math.abs(116), (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(112L), 'l', 'a', 'y',
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L),
                (char) (int) Math.abs(100.0F), (char) (int) Math.abs(121.0F), 'i', (char) Math.abs(110), 'g',
                (char) (int) Math.abs(32.0F), 'c', (char) Math.abs(111), (char) (int) Math.abs(109L), 'p', 'l',
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(116L), (char) Math.abs(101),
                (char) (int) Math.abs(32.0), (char) (int) Math.abs(91L)}) + this
                + new String(new char[]{(char) (int) Math.abs(93L), ',', (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(109.0), (char) (int) Math.abs(105.0F), (char) Math.abs(115), (char) Math.abs(115),
                (char) (int) Math.abs(105.0), 'o', 'n', (char) (int) Math.abs(32.0), '=', (char) (int) Math.abs(32L)})
                + mission + new String(new char[]{(char) Math.abs(44), ' ', (char) (int) Math.abs(107L), 'i',
                (char) (int) Math.abs(108.0F), (char) (int) Math.abs(108.0F), 'e', (char) (int) Math.abs(100.0),
                (char) (int) Math.abs(32.0F), 'b', (char) (int) Math.abs(121.0), (char) (int) Math.abs(32.0),
                (char) (int) Math.abs(61.0F), (char) Math.abs(32)}) + getKiller() + new String(new char[]{',',
                (char) (int) Math.abs(32.0), (char) (int) Math.abs(108.0), (char) Math.abs(111),
                (char) (int) Math.abs(99.0F), (char) Math.abs(97), (char) Math.abs(108), ' ', 'o', 'u',
                (char) (int) Math.abs(116L), (char) (int) Math.abs(103L), (char) (int) Math.abs(111.0), 'i', 'n',
                (char) (int) Math.abs(103L), ' ', 'm', 'i', (char) Math.abs(115), (char) Math.abs(115),
                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0F),
                (char) (int) Math.abs(32.0F), '=', ' '}) + MultiplayerManager.getInstance().getCurrentSession());
        // An Enemy counts here unless it is a Gangster flagged as leader, and only when this
        // player is on a mission that is not ASSIST. A Gangster killer with isLeaderGangster true
        // gives false even on such a mission.
        boolean killedByEnemy = getKiller() instanceof Enemy
                && (!(getKiller() instanceof Gangster) || !((Gangster) getKiller()).isLeaderGangster())
                && mission != null && !mission.getMission().getType().equals(MissionType.ASSIST);
        // && binds tighter than ||, so the condition reads as: killedByEnemy, or a HumanPlayer
        // killer, or a Gangster killer that is targeting.
        if (killedByEnemy || getKiller() instanceof HumanPlayer || getKiller() instanceof Gangster && ((Gangster) getKiller()).isTargetingGangster()) {
            // Each map ties a player on the map to an amount. Loot spawns at each cash target,
            // bonus loot spawns at each bonus target, and the running totals below decide which of
            // the two are spawned.
            final Map<AbstractPlayer, Integer> lootDropTargets = new HashMap<AbstractPlayer, Integer>();
            final Map<AbstractPlayer, Integer> bonusDropTargets = new HashMap<AbstractPlayer, Integer>();
            // Filled with the map entries of the dead party members, meaning this profile's own
            // entry or the boss's entry, plus each dead worker's entry. Respect awards and
            // addKilledAttackers go through this list.
            final List<RemotePlayerAbstract> possibleKillers = new ArrayList<RemotePlayerAbstract>();
            // Stays true only while every party member checked so far is dead. A living boss or
            // worker turns it off, and that blocks cash drops, murder finalizing by this path, and
            // respect awards.
            boolean canGetBonus = true;
            int cashDropAmt = 0;
            int bonusDropAmt = 0;
            // Takes the workers of this profile or of this worker's boss. For a worker player,
            // that list is the boss's whole staff.
            List<WorkerStatus> staff = (profile == null ? workerStatus.getBoss() : profile).getWorkers();
            if (profile != null) {
                // A profile player adds its own map entry, found by profile id.
                possibleKillers.add(MapScreen.getInstance().getMap().getRemotePlayers().get(Long.valueOf(profile.getId())));
            } else if (workerStatus != null) {
                // For a worker player, the boss must have no health left. A living boss blocks
                // bonuses instead of being listed.
                if (workerStatus.getBoss().getHealth() > 0) {
                    Log.debug(new String(new char[]{'B', 'o', (char) (int) Math.abs(115L), (char) Math.abs(115),
                            (char) (int) Math.abs(32.0), 'i', 's', (char) (int) Math.abs(32.0),
                            (char) Math.abs(115), 't', (char) (int) Math.abs(105.0), (char) (int) Math.abs(108.0),
                            (char) Math.abs(108), (char) (int) Math.abs(32.0), (char) Math.abs(97),
                            (char) (int) Math.abs(108.0), (char) (int) Math.abs(105.0),
                            (char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0F)}));
                    canGetBonus = false;
                } else {
                    possibleKillers.add(MapScreen.getInstance().getMap().getRemotePlayers().get(Long.valueOf(workerStatus.getBoss().getId())));
                }
            }
            // The loop stops at the first living worker. Given workers [dead A, living B, dead C],
            // A is listed, canGetBonus turns false at B, and C is never checked.
            for (final WorkerStatus w : staff) {
                if (w.getWorker().getHealth() > 0) {
                    Log.debug(new String(new char[]{(char) Math.abs(83), (char) Math.abs(111), (char) (int) Math.abs(108.0F),
                            (char) (int) Math.abs(100.0), 'i', (char) (int) Math.abs(101L),
                            (char) (int) Math.abs(114.0), (char) Math.abs(32), (char) Math.abs(105), 's',
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0F), 't', 'i', 'l',
                            (char) Math.abs(108), ' ', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108L),
                            (char) (int) Math.abs(105.0), (char) Math.abs(118), 'e', (char) (int) Math.abs(44L),
                            (char) (int) Math.abs(32.0F), 'h', (char) (int) Math.abs(101L),
                            (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108L), (char) (int) Math.abs(116L),
                            (char) (int) Math.abs(104L), ' ', (char) (int) Math.abs(61.0), ' '}) + w.getWorker().getHealth()
                            + new String(new char[]{(char) (int) Math.abs(58L), (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(91.0F)}) + w.getWorker()
                            + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                    canGetBonus = false;
                    break;
                }
                possibleKillers.add(MapScreen.getInstance().getMap().getRemotePlayers().get(Long.valueOf(w.getWorker().getId())));
            }
            // Party members with no entry on the map are not kept as killers.
            possibleKillers.removeAll(Collections.singleton(null));
            Log.debug(new String(new char[]{(char) (int) Math.abs(65.0F), (char) (int) Math.abs(108L),
                    (char) (int) Math.abs(108L), (char) Math.abs(32), (char) (int) Math.abs(97L),
                    (char) (int) Math.abs(114L), (char) Math.abs(109), 'e', (char) Math.abs(100),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(109L), (char) Math.abs(101), (char) Math.abs(109),
                    (char) (int) Math.abs(98.0F), (char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(115.0F), ' ',
                    (char) (int) Math.abs(111L), (char) (int) Math.abs(102L), (char) (int) Math.abs(32L), 'p',
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0F), 't', (char) (int) Math.abs(121.0),
                    (char) (int) Math.abs(32.0), 'd', (char) (int) Math.abs(101L), 'a', (char) (int) Math.abs(100L),
                    (char) (int) Math.abs(32.0), '=', (char) (int) Math.abs(32.0F)}) + canGetBonus);
            // Outside a mission, the progress of the current session is updated, and only if a
            // session exists. The mission branch below acts only when there is no session.
            if (mission == null) {
                if (MultiplayerManager.getInstance().getCurrentSession() != null) {
                    // The flag holds when the session's mission type is timed. It limits the cash
                    // drops below to timed missions.
                    final boolean isMurderMission = MissionDefinition.forType(MultiplayerManager.getInstance().getCurrentSession().getMission().getType()).isTimed();
                    // A target worker adds to workersDefeated when the human player or a targeting
                    // gangster killed it. In a timed mission, any health it had left is dropped as
                    // cash at its own position.
                    if (workerStatus != null && workerStatus.isTarget()) {
                        if (getKiller() instanceof HumanPlayer || getKiller() instanceof Gangster && ((Gangster) getKiller()).isTargetingGangster()) {
                            MultiplayerManager.getInstance().getCurrentSession().getMissionProgress().workersDefeated++;
                            if (getRemainingHealth() > 0 && isMurderMission) {
                                cashDropAmt += getRemainingHealth();
                                lootDropTargets.put(this, getRemainingHealth());
                            }
                        }
                    } else if (workerStatus == null || workerStatus.getType().equals(WorkerType.SOLDIER)) {
                        if (getKiller() instanceof HumanPlayer || getKiller() instanceof Gangster && ((Gangster) getKiller()).isTargetingGangster()) {
                            if (profile != null) {
                                // The first flag marks a profile player's defeat, and the counter
                                // below counts a soldier worker's defeat.
                                MultiplayerManager.getInstance().getCurrentSession().getMissionProgress().playerDefeated = true;
                            } else {
                                MultiplayerManager.getInstance().getCurrentSession().getMissionProgress().workersDefeated++;
                            }
                        }
                        // Cash is dropped only once per mission
                        if (canGetBonus && !MultiplayerManager.getInstance().getCurrentSession().getMissionProgress().cashDropped) {
                            // The flag is set before the timed check, so in a non-timed mission
                            // the single allowed drop is used up even though no cash is given.
                            MultiplayerManager.getInstance().getCurrentSession().getMissionProgress().cashDropped = true;
                            if (isMurderMission) {
                                Profile p = profile;
                                if (p == null) {
                                    p = workerStatus.getBoss();
                                }
                                // The amount comes from the victim profile's cash and respect,
                                // where the victim is this profile or the worker's boss, together
                                // with the local player's respect. It drops at this player, or at
                                // the boss's map entry for a worker player.
                                int ret = GameConstants.calculateCashDrop(p.getCash(), MapScreen.getInstance().getPlayer().getProfile().getRespect(), p.getRespect());
                                cashDropAmt += ret;
                                if (ret > 0) {
                                    lootDropTargets.put(profile != null ? this
                                            : (AbstractPlayer) MapScreen.getInstance().getMap().getRemotePlayers().get(Long.valueOf(workerStatus.getBoss().getId())), ret);
                                }
                                // Each worker's cash is added to the total even when the worker
                                // has no map entry, but it becomes a drop target only with
                                // positive cash and a map entry. A worker with 50 cash and no map
                                // entry therefore raises cashDropAmt by 50 without spawning
                                // anything.
                                for (final WorkerStatus w : staff) {
                                    cashDropAmt += w.getWorker().getCash();
                                    if (w.getWorker().getCash() > 0 && MapScreen.getInstance().getMap().getRemotePlayers().get(w.getWorker().getId()) != null) {
                                        lootDropTargets.put((AbstractPlayer) MapScreen.getInstance().getMap().getRemotePlayers().get(w.getWorker().getId()),
                                                w.getWorker().getCash());
                                    }
                                }
                            }
                        }
                    }
                    // The murder can be finalized when this is a target worker, or when the whole
                    // party is dead and has at least one worker. The session mission must be
                    // MURDER, and murderTarget must still be unset.
                    if ((workerStatus != null && workerStatus.isTarget() || canGetBonus && !staff.isEmpty())
                            && MultiplayerManager.getInstance().getCurrentSession().getMission().getType().equals(MissionType.MURDER)
                            && MultiplayerManager.getInstance().getCurrentSession().getMissionProgress().murderTarget == null) {
                        // An end target without a positive profile id is reported through
                        // logException. Nothing is thrown, and the murder is not finalized.
                        if (MultiplayerManager.getInstance().getCurrentSession().getEndTarget().getProfileId() <= 0L) {
                            MapScreen.logException(new IllegalStateException(new String(new char[]{(char) (int) Math.abs(70.0F),
                                    (char) (int) Math.abs(105.0F), 'r', (char) (int) Math.abs(115L), 't',
                                    (char) Math.abs(32), (char) (int) Math.abs(107.0), (char) (int) Math.abs(105.0),
                                    (char) Math.abs(108), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(110.0), 'o', 't', ' ', (char) (int) Math.abs(109.0),
                                    (char) Math.abs(97), (char) (int) Math.abs(114.0F), 'k', 'e', 'd',
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0), 'o',
                                    (char) (int) Math.abs(114.0F), ' ', (char) (int) Math.abs(102.0F), 'i',
                                    (char) Math.abs(110), 'a', (char) (int) Math.abs(108L), (char) Math.abs(105),
                                    (char) Math.abs(122), (char) (int) Math.abs(105L), (char) (int) Math.abs(110L),
                                    (char) (int) Math.abs(103.0), ' ', (char) (int) Math.abs(109.0F),
                                    (char) (int) Math.abs(117.0), 'r', 'd', 'e', (char) (int) Math.abs(114.0F),
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(109.0),
                                    (char) (int) Math.abs(105.0), (char) Math.abs(115), (char) (int) Math.abs(115.0),
                                    (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(110.0), ' ', (char) Math.abs(40)})
                                    + MultiplayerManager.getInstance().getCurrentSession().getMission().getType()
                                    + new String(new char[]{(char) (int) Math.abs(41.0)})));
                        } else {
                            // The end target is looked up among the remote players by its profile
                            // id and cast to this class.
                            final MultiplayerRemotePlayer mrp = (MultiplayerRemotePlayer) MapScreen.getInstance().getMap().getRemotePlayers().get(MultiplayerManager.getInstance().getCurrentSession().getEndTarget().getProfileId());
                            if (mrp != null) {
                                Log.info(new String(new char[]{'F', (char) (int) Math.abs(105.0), 'n',
                                        (char) (int) Math.abs(97L), (char) (int) Math.abs(108L), 'i',
                                        (char) (int) Math.abs(122.0F), (char) (int) Math.abs(105.0),
                                        (char) Math.abs(110), 'g', ' ', 'm', (char) (int) Math.abs(117.0), 'r', 'd',
                                        'e', (char) (int) Math.abs(114L), (char) Math.abs(32), 't',
                                        (char) (int) Math.abs(97L), (char) Math.abs(114), (char) (int) Math.abs(103L),
                                        'e', (char) Math.abs(116), (char) (int) Math.abs(32.0), (char) Math.abs(97),
                                        's', (char) Math.abs(32), (char) (int) Math.abs(91.0F)}) + mrp
                                        + new String(new char[]{(char) (int) Math.abs(93L)}));
                                // The end target's worker status is recorded and the server is
                                // told of the success. The target's drugs then become a bonus drop
                                // at its position.
                                MultiplayerManager.getInstance().getCurrentSession().getMissionProgress().murderTarget = mrp.getWorkerStatus();
                                MapScreen.getInstance().sendMessage(new CometMessagePlayer.MissionUpdateMurderSucceeded(mrp.getEntityId()));
                                if (mrp.getCharacter().getDrugs() > 0) {
                                    Log.info(new String(new char[]{(char) (int) Math.abs(77.0F), 'u', 'r',
                                            (char) (int) Math.abs(100.0), 'e', (char) (int) Math.abs(114.0),
                                            (char) (int) Math.abs(101.0), 'd', (char) Math.abs(32), 'w',
                                            (char) Math.abs(111), (char) (int) Math.abs(114.0),
                                            (char) (int) Math.abs(107L), 'e', (char) (int) Math.abs(114.0), ' ',
                                            (char) (int) Math.abs(100L), (char) (int) Math.abs(114L),
                                            (char) (int) Math.abs(111.0F), (char) Math.abs(112), 'p', 'i',
                                            (char) (int) Math.abs(110.0F), (char) Math.abs(103), (char) Math.abs(32)})
                                            + mrp.getCharacter().getDrugs() + new String(new char[]{(char) (int) Math.abs(32.0F),
                                            (char) (int) Math.abs(112.0F), 'r', 'o', 'd', (char) Math.abs(117),
                                            (char) (int) Math.abs(99.0F), (char) (int) Math.abs(116.0F)}));
                                    bonusDropAmt += mrp.getCharacter().getDrugs();
                                    bonusDropTargets.put(mrp, mrp.getCharacter().getDrugs());
                                }
                                // The chalk outline is drawn only while the target has a sprite.
                                if (mrp.getCurrentSprite() != null) mrp.addChalkOutline();
                                // End the mission session within 30 seconds at the latest
                                final long future = Math.min(MultiplayerManager.getInstance().getCurrentSession().getEndTime(),
                                        System.currentTimeMillis() + 30000L);
                                MultiplayerManager.getInstance().getCurrentSession().setEndTime(future);
                            } else {
                                MapScreen.logException(new IllegalStateException(new String(new char[]{'F',
                                        (char) (int) Math.abs(97.0), 'i', (char) (int) Math.abs(108L),
                                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F),
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(116L),
                                        (char) (int) Math.abs(111L), ' ', 'l', (char) (int) Math.abs(111L),
                                        (char) (int) Math.abs(111.0), (char) Math.abs(107),
                                        (char) (int) Math.abs(117.0F), (char) (int) Math.abs(112.0F),
                                        (char) Math.abs(32), (char) (int) Math.abs(102L), (char) Math.abs(105),
                                        (char) (int) Math.abs(114.0F), 's', (char) (int) Math.abs(116L),
                                        (char) Math.abs(32), (char) Math.abs(107), 'i', (char) (int) Math.abs(108.0),
                                        (char) (int) Math.abs(108L), 'e', (char) (int) Math.abs(100.0F),
                                        (char) Math.abs(32), (char) (int) Math.abs(114.0F),
                                        (char) (int) Math.abs(101.0), 'm', (char) Math.abs(111), 't', 'e',
                                        (char) Math.abs(32), (char) (int) Math.abs(112.0F),
                                        (char) (int) Math.abs(108.0F), (char) Math.abs(97), (char) Math.abs(121), 'e',
                                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(40L)}) + MultiplayerManager.getInstance().getCurrentSession().getEndTarget().getProfileId()
                                        + new String(new char[]{')', ' ', (char) (int) Math.abs(102.0),
                                        (char) (int) Math.abs(111.0F), 'r', (char) (int) Math.abs(32L), 'f',
                                        (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(97.0),
                                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(105.0),
                                        (char) (int) Math.abs(122.0), (char) (int) Math.abs(105.0),
                                        (char) Math.abs(110), (char) (int) Math.abs(103.0F), ' ', (char) Math.abs(109),
                                        'u', (char) Math.abs(114), 'd', (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(109.0F), 'i', 's', (char) Math.abs(115),
                                        (char) (int) Math.abs(105.0F), 'o', (char) (int) Math.abs(110.0F),
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(40L)})
                                        + MultiplayerManager.getInstance().getCurrentSession().getMission().getType()
                                        + new String(new char[]{(char) (int) Math.abs(41.0)})));
                            }
                        }
                    }
                }
            } else {
                // Players that are on a mission act only when no session exists. The log records
                // how many workers the party has.
                if (MultiplayerManager.getInstance().getCurrentSession() == null) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(65.0), (char) Math.abs(116),
                            (char) (int) Math.abs(116.0), 'a', (char) (int) Math.abs(99.0F),
                            (char) (int) Math.abs(107.0F), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L),
                            (char) (int) Math.abs(103.0), (char) Math.abs(32), 'r', (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(109L), 'o', (char) (int) Math.abs(116.0), (char) (int) Math.abs(101L),
                            (char) Math.abs(32), 'p', (char) (int) Math.abs(108L), (char) (int) Math.abs(97.0F),
                            (char) Math.abs(121), 'e', (char) Math.abs(114), (char) Math.abs(32), 'k',
                            (char) Math.abs(105), (char) Math.abs(108), (char) (int) Math.abs(108L), 'e',
                            (char) (int) Math.abs(100.0F), ',', (char) (int) Math.abs(32.0), 'a', 'd',
                            (char) (int) Math.abs(100L), (char) (int) Math.abs(105.0), (char) Math.abs(116), 'i',
                            (char) Math.abs(111), (char) (int) Math.abs(110.0), (char) Math.abs(97),
                            (char) (int) Math.abs(108L), (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0),
                            (char) (int) Math.abs(111.0), (char) Math.abs(108), (char) (int) Math.abs(100L), 'i',
                            (char) Math.abs(101), (char) (int) Math.abs(114L), (char) (int) Math.abs(115.0F),
                            (char) Math.abs(32), (char) (int) Math.abs(61.0), ' '}) + staff.size());
                    if (canGetBonus) {
                        // Respect is given only for a timed mission type and only when an Enemy
                        // did not cause the death, since killedByEnemy blocks it.
                        if (MissionDefinition.forType(mission.getMissionType()).isTimed() && !killedByEnemy) {
                            int delayIndex = 0;
                            // Award respect for each killer, staggered in time
                            for (final RemotePlayerAbstract killer : possibleKillers) {
                                // Each listed entry gets its own task, delayed by delayIndex *
                                // 1500 + 1 ms, so the tasks run at 1, 1501 and 3001 ms for three
                                // entries. Each one raises the local profile's respect by the
                                // OPTION_ONE index, shows a label over that entry, shows a respect
                                // icon 1000 ms later and records the stat.
                                new ScheduledTask() {
                                    @Override
                                    public void onTick() {
                                        HumanPlayer player = MapScreen.getInstance().getPlayer();
                                        AssetInfo bonus = AssetInfo.OPTION_ONE;
                                        player.getProfile().setRespect(player.getProfile().getRespect() + bonus.getIndex());
                                        MapScreen.getInstance().addDrawable(new FloatingLabel(killer, bonus));
                                        new ScheduledTask() {
                                            @Override
                                            public void onTick() {
                                                MapScreen.getInstance().addDrawable(new FloatingBonusIcon(killer,
                                                        FloatingBonusType.RESPECT, AssetInfo.OPTION_ONE.getIndex()));
                                            }
                                        }.scheduleIn(1000);
                                        Stats.track(Stats.StatsResource.MULTIPLAYER_ATTACKER_KILLED);
                                    }
                                }.scheduleIn(delayIndex * 1500 + 1);
                                delayIndex++;
                            }
                        }
                        // Sends the entity ids of the listed entries only while the local player
                        // is alive and the death was not killedByEnemy.
                        if (!MapScreen.getInstance().getPlayer().isDead() && !killedByEnemy) {
                            List<Long> killerIds = new ArrayList<Long>();
                            for (RemotePlayerAbstract rpa : possibleKillers) {
                                killerIds.add(Long.valueOf(rpa.getEntityId()));
                            }
                            MapScreen.getInstance().getPlayer().addKilledAttackers(killerIds);
                        }
                    }
                }
            }
            // Spawning waits 1500 ms and runs only when at least one target was recorded. fbl and
            // fbo are final copies of the totals so that the task can read them.
            if (!lootDropTargets.isEmpty() || !bonusDropTargets.isEmpty()) {
                final int fbl = cashDropAmt;
                final int fbo = bonusDropAmt;
                new ScheduledTask() {

                    @Override
                    public void onTick() {
                        // Only when neither total is positive, and only while a session exists,
                        // dropCash(0) is called in place of spawning.
                        if (fbl <= 0 && fbo <= 0) {
                            if (MultiplayerManager.getInstance().getCurrentSession() != null) {
                                dropCash(0);
                            }
                        } else {
                            if (fbl > 0) {
                                for (final Map.Entry<AbstractPlayer, Integer> s : lootDropTargets.entrySet()) {
                                    // A target in a vehicle drops at the vehicle's position plus
                                    // the front-left wheel offset from the door positions for the
                                    // vehicle's current orientation. A target on foot drops at its
                                    // centre.
                                    int x = s.getKey().getCenterX2();
                                    int y = s.getKey().getCenterY2();
                                    if (s.getKey().getVehicle() != null) {
                                        VehicleMetaData.WheelPositions doorPos = s.getKey().getVehicle().getMetaData().doorPositions.get(s.getKey().getVehicle().getOrientation());
                                        x = s.getKey().getVehicle().getX() + doorPos.wheelFrontLeft.getRoundedX();
                                        y = s.getKey().getVehicle().getY() + doorPos.wheelFrontLeft.getRoundedY();
                                    }
                                    // Cash moves 30 to the left when a bonus also drops, and the
                                    // bonus moves 30 to the right when cash also drops, with both
                                    // 20 lower. Both dropping from a centre of (200, 100) places
                                    // cash at (170, 120) and the bonus at (230, 120). The last
                                    // argument tells whether a session exists.
                                    MapScreen.getInstance().spawnLootAt(s.getKey(), s.getValue(), x - (fbo > 0 ? 30 : 0), y + 20, MultiplayerManager.getInstance().getCurrentSession() != null);
                                }
                            }
                            if (fbo > 0) {
                                for (final Map.Entry<AbstractPlayer, Integer> s : bonusDropTargets.entrySet()) {
                                    int x = s.getKey().getCenterX2();
                                    int y = s.getKey().getCenterY2();
                                    if (s.getKey().getVehicle() != null) {
                                        VehicleMetaData.WheelPositions doorPos = s.getKey().getVehicle().getMetaData().doorPositions.get(s.getKey().getVehicle().getOrientation());
                                        x = s.getKey().getVehicle().getX() + doorPos.wheelFrontLeft.getRoundedX();
                                        y = s.getKey().getVehicle().getY() + doorPos.wheelFrontLeft.getRoundedY();
                                    }
                                    // Bonus drops go through spawnLootFor, while cash goes through
                                    // spawnLootAt. Otherwise the positioning works the same way.
                                    MapScreen.getInstance().spawnLootFor(s.getKey(), s.getValue(), x + (fbl > 0 ? 30 : 0), y + 20, MultiplayerManager.getInstance().getCurrentSession() != null);
                                }
                            }
                        }
                    }

                }.scheduleIn(1500);
            }
        }
    }

    @Override
    void joinTransaction(AbstractPlayer p) {
        if (!p.isDead()) {
            if (findCompanionFor(p) == null) {
                List<BaseCharacter> chars = getCharacters();
                if (!chars.contains(p.getCharacter())) {
                    // After joining itself, this player passes the join to the map entry of each
                    // living party character. Party characters without a map entry are logged
                    // through logMessage and skipped.
                    super.joinTransaction(p);
                    for (final BaseCharacter c : chars) {
                        if (c.getHealth() > 0) {
                            // Entries are looked up by each character's resolveId. The list
                            // includes the leading character, so this player's own entry can be
                            // reached here as well.
                            final RemotePlayerAbstract m = MapScreen.getInstance().getMap().getRemotePlayers().get(c.resolveId());
                            if (m != null) {
                                m.joinTransaction(p);
                            } else {
                                MapScreen.logMessage(new String(new char[]{'R', (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(109.0), (char) Math.abs(111), (char) (int) Math.abs(116.0),
                                        (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(112.0F),
                                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(121.0),
                                        (char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(32L), 'c',
                                        (char) (int) Math.abs(111L), (char) (int) Math.abs(117L), (char) (int) Math.abs(108.0F),
                                        (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0F), 'n',
                                        (char) (int) Math.abs(111L), 't', (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(114L), 'e', (char) (int) Math.abs(103.0), 'i', 's', 't',
                                        (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(102L), (char) (int) Math.abs(105L), (char) Math.abs(103),
                                        (char) Math.abs(104), (char) (int) Math.abs(116L), (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(119.0), (char) (int) Math.abs(105.0F),
                                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104L),
                                        (char) (int) Math.abs(32.0F), (char) Math.abs(109), (char) (int) Math.abs(101.0F), 'm',
                                        'b', 'e', (char) Math.abs(114), (char) Math.abs(32), 'o', (char) (int) Math.abs(102.0),
                                        (char) Math.abs(32), (char) (int) Math.abs(114L), 'e', (char) (int) Math.abs(109.0F),
                                        'o', (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(32.0F), 'h', 'u', (char) (int) Math.abs(109.0), 'a', 'n',
                                        (char) (int) Math.abs(32.0F), 'p', 'l', 'a', (char) (int) Math.abs(121.0F),
                                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F),
                                        (char) (int) Math.abs(39L), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(112.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0),
                                        (char) (int) Math.abs(116.0), (char) Math.abs(121), (char) Math.abs(44),
                                        (char) Math.abs(32), (char) (int) Math.abs(110.0), 'o', (char) (int) Math.abs(116.0F),
                                        ' ', (char) (int) Math.abs(102L), 'o', 'u', (char) Math.abs(110), (char) Math.abs(100),
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(111.0F), (char) Math.abs(110),
                                        (char) Math.abs(32), (char) (int) Math.abs(109.0F), 'a', 'p', (char) Math.abs(44),
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112L), (char) Math.abs(114),
                                        (char) (int) Math.abs(111L), 'b', (char) (int) Math.abs(97L), 'b',
                                        (char) (int) Math.abs(108L), (char) (int) Math.abs(121L), (char) (int) Math.abs(32.0F),
                                        (char) Math.abs(114), 'e', 'm', (char) Math.abs(111), (char) (int) Math.abs(118.0),
                                        (char) (int) Math.abs(101.0), (char) Math.abs(100), ' ', (char) Math.abs(102),
                                        (char) Math.abs(114), 'o', 'm', ' ', (char) (int) Math.abs(103L),
                                        (char) (int) Math.abs(97L), (char) Math.abs(109), 'e', (char) (int) Math.abs(58L),
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0)}) + c
                                        + new String(new char[]{(char) Math.abs(93)}));
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public AbstractPlayer.CharacterState updateOffscreenState(AbstractPlayer player, PositionAndElevation position) {
        // A target worker outside a mission gets its health set to the given player's character
        // health minus one before the superclass runs. A given health of 10 sets 9.
        if (mission == null && workerStatus != null && workerStatus.isTarget()) {
            setHealth(player.getCharacter().getHealth() - 1);
        }
        return super.updateOffscreenState(player, position);
    }

    @Override
    public int getIndex() {
        // The stored seatY, or 0 while inactive.
        return isActive() ? seatY : 0;
    }

    @Override
    public int getCount() {
        // The stored seatX, or 0 while inactive.
        return isActive() ? seatX : 0;
    }

    @Override
    public boolean isActive() {
        // Every seating getter in this class routes through this timer check.
        return activityTimer.isActive();
    }

    @Override
    public AbstractPlayer getLeader() {
        // Returns the passenger stored by setSeating, or null while inactive.
        return isActive() ? passenger : null;
    }

    @Override
    public String toString() {
        // Joins fixed text with the character, the sprite name and the worker status. A profile
        // player shows null for the worker status.
        return new String(new char[]{'R', 'e', (char) Math.abs(109), (char) Math.abs(111), (char) (int) Math.abs(116L),
                'e', (char) (int) Math.abs(32L), 'p', (char) (int) Math.abs(108.0), 'a', (char) (int) Math.abs(121.0),
                (char) Math.abs(101), (char) Math.abs(114), ' ', '['}) + getCharacter()
                + new String(new char[]{(char) (int) Math.abs(93L), (char) Math.abs(44), ' ', 's', (char) Math.abs(112),
                'r', (char) (int) Math.abs(105L), (char) (int) Math.abs(116.0), (char) Math.abs(101), ' ', 'n', 'a',
                (char) (int) Math.abs(109.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(61L)}) + getResourceName()
                + new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0),
                (char) (int) Math.abs(119.0), (char) (int) Math.abs(111L), (char) (int) Math.abs(114L), 'k',
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F), ' ', (char) (int) Math.abs(115L),
                (char) (int) Math.abs(116.0), 'a', (char) (int) Math.abs(116.0), (char) (int) Math.abs(117L), 's', '='})
                + workerStatus;
    }

    public String getDisplayName() {
        // A profile player shows its own profile name, found by casting the character passed to
        // the superclass. A worker shows its boss's name between two fixed single characters, so
        // every worker of one boss shows the same label.
        return workerStatus == null ? ((Profile) getCharacter()).getName()
                : new String(new char[]{(char) (int) Math.abs(91L)}) + workerStatus.getBoss().getName()
                + new String(new char[]{(char) Math.abs(93)});
    }

    public List<BaseCharacter> getCharacters() {
        // The leading character comes first, meaning this profile or the worker's boss, followed
        // by each worker in the boss's order. A boss with two workers gives [boss, w1, w2].
        final List<BaseCharacter> ret = new ArrayList<BaseCharacter>();
        final List<WorkerStatus> staff = (profile == null ? workerStatus.getBoss() : profile).getWorkers();
        BaseCharacter driver = profile;
        if (driver == null) {
            if (workerStatus != null) {
                driver = workerStatus.getBoss();
                ret.add(driver);
            }
        } else {
            ret.add(driver);
        }
        for (final WorkerStatus w : staff) {
            ret.add(w.getWorker());
        }
        return ret;
    }

    @Override
    public float getBaseSpeed() {
        // A fixed value, the same for every remote player.
        return 3.0465949F;
    }

    public MultiplayerMission getMission() {
        return mission;
    }

    @Override
    public float getMoveSpeed() {
        // A fixed value, also passed to Enemy.createResource when the enemy sprite set is loaded.
        return 1.2544802F;
    }

    public DistanceMarker getNameTag() {
        // Built on the first call and reused afterwards. The display name is read once, while the
        // Locatable reads the live centre, so the marker follows the player but keeps its first
        // label.
        if (nameTag == null) {
            nameTag = new DistanceMarker(getDisplayName(), new DistanceMarker.Locatable() {

                @Override
                public double getX() {
                    return MultiplayerRemotePlayer.this.getCenterX2();
                }

                @Override
                public double getY() {
                    return MultiplayerRemotePlayer.this.getCenterY2();
                }
            });
        }

        return nameTag;
    }

    /** Longest idle time, in ms, allowed to this remote character; the manager lifts it for remote players. */
    private int maxIdleTime;

    /**
     * Stored as given, with no range check.
     */
    public void setMaxIdleTime(int maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
    }

    /** Remote players and their workers are made unselectable when they join the map. */
    private boolean selectable = true;

    /**
     * Stored as given, and isSelectable reports it directly.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public boolean isSelectable() {
        // True until setSelectable(false) is called.
        return selectable;
    }

    /** Set while this player sells in a trade the manager has started, until it ends. */
    private boolean busy;

    /**
     * Stored as given. Nothing in this class reads it except isBusy.
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * False until setBusy(true) is called.
     */
    public boolean isBusy() {
        return busy;
    }
}
