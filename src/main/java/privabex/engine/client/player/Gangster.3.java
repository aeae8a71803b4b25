package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import privabex.engine.client.GameClient;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.ambush.AmbushSession;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.MissionInfoResults;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.game.GameConstants;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.enemy.BruteGangster;
import privabex.engine.client.player.enemy.EnemyGangster;
import privabex.engine.client.player.enemy.HeavyGangster;
import privabex.engine.client.player.enemy.SniperGangster;
import privabex.engine.client.player.enemy.ThugGangster;
import privabex.engine.client.ui.dialog.EnemyGangDialog;
import privabex.engine.client.ui.dialog.mission.MissionInfoDialog;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.collection.RandomPicker;
import privabex.engine.client.util.w.ScheduledTask;
import privabex.engine.client.tasks.WindowManager;

/**
 * Base class for gang members. It runs ambush outcomes and pursuit of the human player, and the
 * static factories choose the concrete subclass from a sprite name.
 */
public abstract class Gangster extends Enemy implements AbstractPlayer.AttackRecordHolder {

    private HumanPlayer humanPlayer;
    private AmbushSession ambushTarget;
    private volatile AmbushState ambushState;
    private String label;
    private MapInstanceAbstract.MapQueryAbstract mapQuery4;
    private String[] messages;
    /**
     * Compared with the player's route index for this entity to decide whether an idle gangster
     * stays put.
     */
    private Integer routeIndex;
    private int distanceToTarget;
    /**
     * Limits sight checks in pursueTarget to one per 333 throttle interval.
     */
    private Throttle sightThrottle = new Throttle(333);
    /**
     * Starts at the same fast value that pursueTarget sets for a running, distant player.
     */
    private float moveSpeed = 4.2652326F;
    private List<AbstractPlayer> nearbyPlayers;
    private Throttle attackThrottle;

    public static enum AmbushState {NOTSTARTED, STARTED, ABORTED, FAILED, SUCCESSFUL}

    /**
     * Acts only once the ambush has ended as ABORTED, FAILED or SUCCESSFUL; NOTSTARTED and STARTED
     * return at once. ambushState must be set before this runs, because a null state throws at
     * this first equals call.
     */
    private void runAmbush() {
        if (this.ambushState.equals(AmbushState.NOTSTARTED) || this.ambushState.equals(AmbushState.STARTED)) {
            return;
        }

        // Several gangsters can share one session, so the check and the reportResult call below
        // both run under this lock. Only the first caller to get here reports. A return inside the
        // block leaves the method, so the stats line at the end also runs only for that caller.
        synchronized (this.ambushTarget) {
            // the result of this ambush has already been reported
            if (this.ambushTarget.isResultReported()) {
                return;
            }

            Log.debug(new StringBuilder()
                    .append(new String(new char[]{'A', (char) (int) Math.abs(112L), 'p', 'l', (char) (int) Math.abs(121.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F), ' ', 'a', 'm', (char) (int) Math.abs(98.0F), (char) (int) Math.abs(117L), (char) (int) Math.abs(115L), (char) Math.abs(104), (char) (int) Math.abs(32.0), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F), 's', (char) (int) Math.abs(117L), 'l', 't', 's', (char) (int) Math.abs(44L), ' ', 't', (char) (int) Math.abs(121L), 'p', (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(61.0F), (char) (int) Math.abs(32L)}))
                    .append(this.ambushTarget.isMurder() ? new String(new char[]{'m', (char) Math.abs(117), (char) (int) Math.abs(114L), 'd', (char) Math.abs(101), 'r'}) : new String(new char[]{'j', 'a', (char) (int) Math.abs(99L), 'k', (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F), (char) Math.abs(103)}))
                    .append(new String(new char[]{(char) (int) Math.abs(44L), ' ', 'm', (char) (int) Math.abs(101.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(104L), (char) (int) Math.abs(111L), (char) Math.abs(100), (char) (int) Math.abs(32L), '=', ' '}))
                    .append(this.ambushTarget.isByVehicle() ? new String(new char[]{(char) Math.abs(118), (char) Math.abs(101), (char) (int) Math.abs(104.0), 'i', (char) Math.abs(99), (char) Math.abs(108), (char) (int) Math.abs(101L)}) : new String(new char[]{'f', 'o', 'o', (char) (int) Math.abs(116L)}))
                    .append(new String(new char[]{(char) (int) Math.abs(44.0F), ' ', (char) Math.abs(111), (char) Math.abs(117), (char) (int) Math.abs(116.0), 'c', (char) Math.abs(111), (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0), (char) Math.abs(32), (char) (int) Math.abs(61.0), (char) (int) Math.abs(32.0)}))
                    .append(this.ambushState)
                    .append(new String(new char[]{}))
                    .toString());

            // an aborted ambush ends without mission results
            if (!this.ambushState.equals(AmbushState.ABORTED)) {
                final MissionType missionType = this.ambushTarget.isMurder() ? MissionType.MURDER : MissionType.JACKING;
                // Only the gang name is meaningful here; the other fields are zero, null, false or
                // empty.
                final TargetInfo targetInfo = new TargetInfo(0, this.ambushTarget.getGangInstance().getGang().getName(), 0, null, null, null, null, 0, false, 0, 0, new ArrayList<>());
                final MissionInfoResults missionInfoResults = new MissionInfoResults(0, targetInfo, null, missionType, 0);
                Gangster randomKilledWorker = null;

                if (this.ambushState.equals(AmbushState.SUCCESSFUL)) {
                    // Murder takes no cash. For jacking, the player's remaining health is passed
                    // with half and all of the level's cash value. With a cash value of 1001 the
                    // two bounds are 500 and 1001, because of integer division.
                    final int jackedCash = this.ambushTarget.isMurder() ? 0 : GameConstants.clampAmount(this.humanPlayer.getRemainingHealth(), this.humanPlayer.getLevelInfo().getCashValue() / 2, this.humanPlayer.getLevelInfo().getCashValue());

                    // The stat and cash changes are skipped when nothing was taken.
                    if (jackedCash != 0) {
                        this.humanPlayer.adjustStat(-jackedCash);
                        this.humanPlayer.dropCash(-jackedCash);
                    }

                    if (this.ambushTarget.isMurder()) {
                        // Works on a copy, so removing living members does not change the list the
                        // map query returned. Removal goes through the iterator to avoid a
                        // ConcurrentModificationException.
                        final List<Gangster> killedMembers = new ArrayList<>(this.mapQuery4.findGangsters(this.humanPlayer));
                        final Iterator<Gangster> iterator = killedMembers.iterator();
                        while (iterator.hasNext()) {
                            if (!iterator.next().isDead()) {
                                iterator.remove();
                            }
                        }

                        // Only dead members remain in the list, so the chosen worker is always one
                        // already dead.
                        randomKilledWorker = RandomPicker.randomOf(killedMembers);
                        Log.debug(new StringBuilder()
                                .append(new String(new char[]{(char) (int) Math.abs(80.0), 'e', (char) (int) Math.abs(114.0F), 'm', (char) (int) Math.abs(97L), (char) (int) Math.abs(110L), (char) (int) Math.abs(101L), (char) Math.abs(110), 't', 'l', (char) (int) Math.abs(121.0F), ' ', (char) Math.abs(107), (char) (int) Math.abs(105.0F), 'l', (char) Math.abs(108), (char) (int) Math.abs(105.0F), (char) Math.abs(110), (char) Math.abs(103), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(108.0F), 'd', 'i', (char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(32L), (char) (int) Math.abs(107.0F), (char) (int) Math.abs(105.0), (char) (int) Math.abs(108L), (char) (int) Math.abs(108.0F), 'e', (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(32L), 'a', (char) (int) Math.abs(109L), (char) (int) Math.abs(98L), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(104.0F), ' ', (char) (int) Math.abs(91.0)}))
                                .append(randomKilledWorker)
                                .append(new String(new char[]{(char) Math.abs(93)}))
                                .toString());

                        randomKilledWorker.markWorkerKilled();

                        GameClient.getHud().refresh(null, false, true);
                    }

                    missionInfoResults.setJackedCash(jackedCash);
                    // One worker counts as defeated only for a successful murder.
                    missionInfoResults.setWorkersDefeated(this.ambushTarget.isMurder() ? 1 : 0);
                }

                // This cleanup runs after every murder ambush that is not aborted, whether it
                // succeeded or not. Since && binds tighter than ||, any gangster whose leader is
                // in this squad is reset whatever its state. The other branch needs a dead,
                // dismissed gangster led by this one, other than the worker just killed.
                if (this.ambushTarget.isMurder()) {
                    for (Gangster g : this.mapQuery4.findGangsters(this.humanPlayer)) {
                        if (!g.equals(randomKilledWorker) && g.isDead() && g.isDismissed() && equals(g.getLeader())
                                || getSquad() != null && getSquad().contains(g.getLeader())) {
                            Log.debug(new String(new char[]{(char) (int) Math.abs(82.0F), 'e',
                                    (char) (int) Math.abs(115.0F), 't', (char) Math.abs(111),
                                    (char) (int) Math.abs(114L), (char) Math.abs(105), (char) Math.abs(110),
                                    (char) (int) Math.abs(103L), (char) Math.abs(32), (char) (int) Math.abs(115.0),
                                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(108.0F),
                                    (char) (int) Math.abs(100L), (char) Math.abs(105), 'e',
                                    (char) (int) Math.abs(114.0F), ' ', (char) Math.abs(109),
                                    (char) (int) Math.abs(97L), (char) Math.abs(114), (char) (int) Math.abs(107L),
                                    (char) (int) Math.abs(101L), (char) Math.abs(100), (char) (int) Math.abs(32L),
                                    'f', 'o', 'r', (char) Math.abs(32), 'p', (char) (int) Math.abs(101L), 'r', 'm',
                                    'a', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(101L),
                                    (char) Math.abs(110), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0),
                                    'd', (char) (int) Math.abs(101.0), (char) Math.abs(97),
                                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104L),
                                    (char) (int) Math.abs(32L), 'i', (char) Math.abs(110),
                                    (char) (int) Math.abs(32.0F), 'm', (char) (int) Math.abs(117.0F), 'r',
                                    (char) (int) Math.abs(100.0), 'e', (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(97L),
                                    (char) (int) Math.abs(109.0F), 'b', (char) (int) Math.abs(117.0),
                                    (char) Math.abs(115), (char) (int) Math.abs(104L)}));
                            g.clearAlert();
                            g.resetBehaviour();
                        }
                    }
                }

                // Only SUCCESSFUL is reported as a win; FAILED reaches here with false.
                missionInfoResults.setResult(this.ambushState.equals(AmbushState.SUCCESSFUL));

				MissionInfoDialog missionInfoDialog = new MissionInfoDialog(missionInfoResults) {
					@Override
					protected boolean showsTimer() {
						return false;
					}

					@Override
					protected TextElement.TextLink createProfileLink(final MissionInfoResults missionInfoResults) {
						// The link always opens the gang of this ambush session, not a gang found
						// from the target info.
						final EnemyGangInstance escortGang = Gangster.this.ambushTarget.getGangInstance();
						return new TextElement.TextLink(escortGang.getGang().getName(), new TextElement.ClickHandler() {
							@Override
							public void onClick(Position pos, Position clickedRelative) {
								new EnemyGangDialog(escortGang).addToScreen();
							}
						});
					}

					@Override
					public String getMissionTypeLabel() {
						// Reads ambushState each time the label is requested, not when the dialog
						// is built.
						if (!Gangster.this.ambushState.equals(AmbushState.SUCCESSFUL)) {
							return new String(new char[]{(char) (int) Math.abs(47L), (char) (int) Math.abs(103L),
                                    'f', 'x', (char) (int) Math.abs(47.0F), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105.0F),
                                    (char) Math.abs(97), (char) (int) Math.abs(108.0), (char) (int) Math.abs(111.0F), 'g', (char) (int) Math.abs(47.0),
                                    (char) (int) Math.abs(105L), (char) Math.abs(116), 'e', 'm', (char) (int) Math.abs(115.0F), '/', 'g',
                                    (char) (int) Math.abs(97.0), 'n', (char) (int) Math.abs(103.0), (char) (int) Math.abs(45L),
                                    (char) (int) Math.abs(115L), (char) Math.abs(109), (char) (int) Math.abs(97.0), (char) Math.abs(108),
                                    'l', (char) (int) Math.abs(46L), (char) (int) Math.abs(112L), (char) (int) Math.abs(110.0), 'g'});
						}

						return super.getMissionTypeLabel();
					}
				};

                missionInfoDialog.setPausesGame(false);

                // The dialog is built now but shown only after the 4000 delay passed to
                // scheduleIn. Meanwhile the game keeps running, because the dialog does not pause
                // it.
                new ScheduledTask() {
                    @Override
                    public void onTick() {
                        WindowManager.getInstance().show(missionInfoDialog);
                    }
                }.scheduleIn(4000);

                // Every outcome that is not aborted counts as an attack on the player. A success
                // adds a second action: murder of a soldier or a successful jacking.
                this.getMapInstance().applyRelationshipAction(this.getEnemyGangInstance(), EnemyGangInstance.EnemyGangRelationshipAction.BYENEMYGANG_ATTACK_PLAYER, 1);

                if (this.ambushState.equals(AmbushState.SUCCESSFUL)) {
                    if (this.ambushTarget.isMurder()) {
                        this.getMapInstance().applyRelationshipAction(this.getEnemyGangInstance(), EnemyGangInstance.EnemyGangRelationshipAction.BYENEMYGANG_MURDER_SOLDIER, 1);
                    }
                    else {
                        this.getMapInstance().applyRelationshipAction(this.getEnemyGangInstance(), EnemyGangInstance.EnemyGangRelationshipAction.BYENEMYGANG_JACK_PLAYER_SUCCESS, 1);
                    }
                }
            }

            // This runs for ABORTED too. An aborted ambush is still marked as reported, but it
            // gets no dialog, mission results or relationship changes.
            this.ambushTarget.reportResult(this.ambushState);
        }

        // SUCCESSFUL and ABORTED map to their own resources. Any other state reaching here, in
        // practice FAILED, is logged as a failure.
        Stats.logResourceDetail(this.ambushState.equals(AmbushState.SUCCESSFUL) ? Stats.StatsResource.ENEMYGANG_AMBUSH_SUCCESS : this.ambushState.equals(AmbushState.ABORTED) ? Stats.StatsResource.ENEMYGANG_AMBUSH_ABORTED : Stats.StatsResource.ENEMYGANG_AMBUSH_FAILED,
                new StringBuilder()
                        .append(this.ambushTarget.isMurder() ? new String(new char[]{(char) (int) Math.abs(109.0), (char) (int) Math.abs(117L), (char) (int) Math.abs(114L), 'd', (char) (int) Math.abs(101L), 'r'}) : new String(new char[]{(char) (int) Math.abs(106.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0F), 'k', (char) Math.abs(105), (char) (int) Math.abs(110L), 'g'}))
                        .append(new String(new char[]{(char) (int) Math.abs(44L), (char) Math.abs(32), (char) (int) Math.abs(98L), (char) (int) Math.abs(121.0F), (char) Math.abs(32)}))
                        .append(this.ambushTarget.isByVehicle() ? new String(new char[]{'v', (char) (int) Math.abs(101L), 'h', (char) (int) Math.abs(105L), 'c', (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0)}) : new String(new char[]{'f', 'o', (char) Math.abs(111), (char) (int) Math.abs(116L)}))
                        .toString());
    }

    /**
     * Pursuit stops while the player is in a vehicle, heading to one, or busy.
     */
    private void pursueTarget() {
        if ((this.getMapInstance().getHumanPlayer().getVehicle2() != null)
                || (this.getMapInstance().getHumanPlayer().getRoute4() instanceof AbstractPlayer.EnterVehicleRoute)) {
            return;
        }

        if (this.getMapInstance().getHumanPlayer().isBusy()) {
            return;
        }

        // Distance and sight are recomputed at most once per throttle interval. Between checks
        // distanceToTarget keeps its last value.
        if (this.sightThrottle.isElapsed()) {
            // check if player is within gangster's sight
            this.distanceToTarget = GeometryUtil.distance(this.getX(), this.getY(), this.getMapInstance().getHumanPlayer().getX(), this.getMapInstance().getHumanPlayer().getY());

            // The method already returns when the player's route is an EnterVehicleRoute. So here
            // only this gangster's own route can make this true.
            final boolean isOutboundPlayerInVehicle = ((getRoute4() instanceof AbstractPlayer.EnterVehicleRoute) || (this.getMapInstance().getHumanPlayer().getRoute4() instanceof AbstractPlayer.EnterVehicleRoute));

            if (this.getRoute4() == null) {
                if (!isOutboundPlayerInVehicle) {
                    // With no route, the gangster holds position when within 110 and on the route
                    // index the player records for this entity. Otherwise it starts approaching.
                    if ((this.distanceToTarget <= 110)
                            && (TextUtils.equalsNullSafe(this.routeIndex, this.getMapInstance().getHumanPlayer().getRouteIndices().get(this.getEntityId())))) {
                        return;
                    }

                    this.approachPlayer(this.getMapInstance().getHumanPlayer());
                }
            }
            else {
                try {
                    if ((!this.isStationary3())
                            && (!isOutboundPlayerInVehicle)) {
                        this.engagePlayer(PrivabexEngineCoreLoader.getInstance().getViewport().isInView(this.getHitbox()), this.getMapInstance().getHumanPlayer());
                    }

                    // The fast speed applies only when the player is running and beyond sight
                    // radius plus 50. For example, a radius of 200 gives a threshold of 250.
                    // Otherwise the slower speed is used.
                    if (!this.isStationary()) {
                        if ((this.distanceToTarget > this.getMapInstance().getHumanPlayer().getSightRadius() + 50)
                                && (this.getMapInstance().getHumanPlayer().getMovement().isRunning())) {
                            this.moveSpeed = 4.2652326F;
                        }
                        else {
                            this.moveSpeed = 2.7419353F;
                        }
                    }
                }
                catch (RuntimeException e) {
                    GameClient.reportError(new RuntimeException(new String(new char[]{(char) (int) Math.abs(69L), (char) (int) Math.abs(114.0), 'r', (char) Math.abs(111), (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(117L), (char) (int) Math.abs(112.0F), 'd', (char) (int) Math.abs(97L), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(103L), ' ', 'w', 'o', (char) (int) Math.abs(114L), 'k', (char) (int) Math.abs(101.0F), 'r', ' ', (char) (int) Math.abs(102L), 'o', (char) (int) Math.abs(108L), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(119L), (char) (int) Math.abs(32L), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0), 'u', (char) (int) Math.abs(116.0), 'e'}), e));
                }
            }
        }
    }

    /**
     * Picks the subclass from the sprite name prefix. Prefixes are tested in order and the first
     * match wins. An unknown prefix throws IllegalArgumentException carrying the sprite name, and
     * a null sprite name throws a NullPointerException.
     */
    public static Gangster fromEnemy(final privabex.engine.client.domain.entity.Enemy enemy, final EnemyGroup enemyGang, final MapInstanceAbstract mapInstance) {
        final String spriteName = enemy.getSpriteName();

        Gangster gangster;
        if (spriteName.startsWith(new String(new char[]{'e', 'n', (char) (int) Math.abs(101L), 'm', 'y', (char) (int) Math.abs(48L), (char) (int) Math.abs(49L)}))) {
            gangster = new ThugGangster(enemy, enemyGang, mapInstance);
        }
        else if (spriteName.startsWith(new String(new char[]{'e', 'n', (char) (int) Math.abs(101L), (char) (int) Math.abs(109.0), (char) (int) Math.abs(121.0), (char) (int) Math.abs(48.0F), (char) (int) Math.abs(50.0F)}))) {
            gangster = new SniperGangster(enemy, enemyGang, mapInstance);
        }
        else if (spriteName.startsWith(new String(new char[]{(char) (int) Math.abs(101.0), (char) Math.abs(110), (char) (int) Math.abs(101.0), (char) Math.abs(109), 'y', (char) (int) Math.abs(48.0), (char) (int) Math.abs(51L)}))) {
            gangster = new BruteGangster(enemy, enemyGang, mapInstance);
        }
        else if (spriteName.startsWith(new String(new char[]{'e', (char) Math.abs(110), 'e', (char) Math.abs(109), (char) (int) Math.abs(121.0), '0', '4'}))) {
            gangster = new HeavyGangster(enemy, enemyGang, mapInstance);
        }
        else if (spriteName.startsWith(new String(new char[]{(char) Math.abs(101), 'n', (char) (int) Math.abs(101L), (char) (int) Math.abs(109L), (char) (int) Math.abs(121.0), '0', '5'}))) {
            gangster = new EnemyGangster(enemy, enemyGang, mapInstance);
        }
        else {
            throw new IllegalArgumentException(spriteName);
        }

        return gangster;
    }

    /**
     * Builds a domain Enemy with id 0, the given point as two separate Position objects, and the
     * same orientation for both orientation arguments. The prefixes here come from each subclass's
     * static field, while fromEnemy uses literal prefixes, so changing one does not change the
     * other.
     */
    public static Gangster createByType(final String spriteName, final int x, final int y, final WeaponType weaponType, final int direction, final Orientation orientation, final EnemyGroup group, final MapInstanceAbstract mapInstance) {
        if (spriteName.startsWith(ThugGangster.variantSuffix)) {
            final Position position = new Position(x, y);
            // The group id is turned into a String; a null group leaves that argument null.
            final privabex.engine.client.domain.entity.Enemy enemy = new privabex.engine.client.domain.entity.Enemy(0, spriteName, position, new Position(x, y), weaponType, direction, orientation, orientation, group != null ? new String(new char[]{}) + group.getId() : null, 0, 0, 0);

            return new ThugGangster(enemy, group, mapInstance);
        }

        if (spriteName.startsWith(SniperGangster.variantSuffix)) {
            final Position position = new Position(x, y);
            final privabex.engine.client.domain.entity.Enemy enemy = new privabex.engine.client.domain.entity.Enemy(0, spriteName, position, new Position(x, y), weaponType, direction, orientation, orientation, group != null ? new String(new char[]{}) + group.getId() : null, 0, 0, 0);

            return new SniperGangster(enemy, group, mapInstance);
        }

        if (spriteName.startsWith(BruteGangster.variantSuffix)) {
            final Position position = new Position(x, y);
            final privabex.engine.client.domain.entity.Enemy enemy = new privabex.engine.client.domain.entity.Enemy(0, spriteName, position, new Position(x, y), weaponType, direction, orientation, orientation, group != null ? new String(new char[]{}) + group.getId() : null, 0, 0, 0);

            return new BruteGangster(enemy, group, mapInstance);
        }

        if (spriteName.startsWith(HeavyGangster.variantSuffix)) {
            final Position position = new Position(x, y);
            final privabex.engine.client.domain.entity.Enemy enemy = new privabex.engine.client.domain.entity.Enemy(0, spriteName, position, new Position(x, y), weaponType, direction, orientation, orientation, group != null ? new String(new char[]{}) + group.getId() : null, 0, 0, 0);

            return new HeavyGangster(enemy, group, mapInstance);
        }

        if (spriteName.startsWith(EnemyGangster.spriteSuffix)) {
            final Position position = new Position(x, y);
            final privabex.engine.client.domain.entity.Enemy enemy = new privabex.engine.client.domain.entity.Enemy(0, spriteName, position, new Position(x, y), weaponType, direction, orientation, orientation, group != null ? new String(new char[]{}) + group.getId() : null, 0, 0, 0);

            return new EnemyGangster(enemy, group, mapInstance);
        }

        // Thrown when no subclass prefix matches; the message quotes the sprite name.
        throw new IllegalArgumentException(new String(new char[]{'U', (char) (int) Math.abs(110.0F), 'r', (char) (int) Math.abs(101L), 'c', (char) (int) Math.abs(111.0), 'g', (char) Math.abs(110), (char) (int) Math.abs(105L), 'z', (char) (int) Math.abs(101.0), (char) Math.abs(100), (char) (int) Math.abs(32L), (char) (int) Math.abs(101L), 'n', 'e', (char) Math.abs(109), 'y', (char) Math.abs(32), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(121.0), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), '\''}) + spriteName + new String(new char[]{(char) (int) Math.abs(39.0)}));
    }
}
