package privabex.engine.client.player;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.AssetInfo;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.Territory;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SpriteSheet;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.sprite.PropSprite;
import privabex.engine.client.bonus.FloatingBonusIcon;
import privabex.engine.client.bonus.FloatingLabel;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Function2;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.ToggleTimer;
import privabex.engine.client.util.w.ScheduledTask;

public class HumanPlayer extends AbstractPlayer implements AbstractPlayer.PlayerHandle, AbstractPlayer.AttackRecordHolder {

    public static final Rectangle bounds6 = GameConstants.PLAYER_BOUNDS;

    private static Function2<Shape, Boolean, Integer> shapeDimension = new Function2<Shape, Boolean, Integer>() {

        @Override
        public Integer apply(Shape shape, Boolean horizontal) {
            // Horizontal gives the shape's max X, otherwise its max Y.
            return horizontal ? (shape.getMaxX()) : (shape.getMaxY());
        }

    };

    public int getShotCount() {
        return pendingStateIndex;
    }

    @Override
    public void setWeapon(final WeaponType weapon){
        // Nothing happens unless the player already has the weapon.
        if (hasWeapon(weapon)) {
            // An armed player with no companions holsters first, and the switch, selector close
            // and target reset run only after holstering completes. Otherwise the weapon switches
            // at once.
            if (isArmed() && getCompanions().isEmpty()) {
                holsterWeapon(new Callback() {

                   @Override
                   public void perform() {
            HumanPlayer.super.setWeapon(weapon);
            privabex.engine.client.MapScreen.getInstance().getWeaponSelector().setOpen(false);
                    runWhenSpritesReady(
                                     new Callback() {

                        @Override
                        public void perform() {
                    privabex.engine.client.MapScreen.getInstance().resetTarget();
                        }
                    });
                    }
                });
            } else {
                super.setWeapon(weapon);
                runWhenSpritesReady(null);
                privabex.engine.client.MapScreen.getInstance().getWeaponSelector().setOpen(false);
            }
        }
    }

    public Object getCurrentObject() {
        return hitLock;
    }

    public PlayerAssigner<AbstractPlayer> getTargetPlayer() {
        return callbackTarget;
    }

    public HumanPlayer.CountdownDialog getTargetTracker() {
        return executor;
    }

    public int getPlayerScore() {
        return getProfile().getScore();
    }

    public int getArmyCount() {
        return armyCount;
    }

    public Orientation getDriveOrientation() {
        // Null is returned unless the player is driving with a route set.
        if (isDrivingVehicle() && ((StateDriving)getCurrentState()).getRoute() != null) {
            return driveOrientation;
        }
        return null;
    }

    private static class HumanStateExecutionShooting extends StateShootingNoVehicle {

        private Gangster worker;

        public HumanStateExecutionShooting(AbstractPlayer owner, WeaponType weapon, Gangster worker) {
            super(owner, weapon);
            this.worker = worker;
        }

    }

    private static class HumanStateExecutionPointing extends StateIdleWithWeaponNoVehicle {

        private Gangster worker;
        private Position workerOriginalPosition_;
        private Position playerPosition;
        private volatile long startTime;
        private volatile boolean executionCompleted;

        public HumanStateExecutionPointing(AbstractPlayer owner, Gangster worker, Position workerOriginalPosition, boolean executionCompleted) {
            super(owner);

            this.worker = worker;
            this.workerOriginalPosition_ = workerOriginalPosition;
            this.executionCompleted = executionCompleted;

            // The player's center is stored in a new Position when the state is built, together
            // with the start time.
            playerPosition = new Position(privabex.engine.client.MapScreen.getInstance().getPlayer().getCenterPosition());

            startTime = System.currentTimeMillis();
        }
    }

    private Map<Long, Integer> costCache = new HashMap<>();
    private Set<Territory> visitedTerritories = new HashSet<>();
    private ToggleTimer actionLock;
    private MapInstanceAbstract.MapQueryAbstract mapQuery22;
    private volatile int blinkCount;
    private HumanPlayer.CountdownDialog executor;
    private long lastSyncTime;
    private volatile PlayerAssigner<AbstractPlayer> callbackTarget;
    private HumanPlayer.AngleRange aimBounds = new HumanPlayer.AngleRange();
    private int pendingStateIndex;
    private volatile Orientation driveOrientation;
    private int armyCount;
    private int releaseDelayTicks;

    Map<Long, Integer> getDamageByTarget() {
        return costCache;
    }

    @Override
    public SpriteSheet loadResource() {
        return createSpriteResource();
    }

    @Override
    public Rectangle getBounds2() {
        return bounds6;
    }

    @Override
    public void releaseCompanions() {
        // Companions are only released after a number of ticks have passed
        if (!getCompanions().isEmpty() && releaseDelayTicks++ > 300) {
            // The emptiness check runs first, so the counter only advances while companions exist.
            // It passes on the 302nd such call, when the value before the increment is 301.
            // Nothing here resets it, so every later call releases at once.
            super.releaseCompanions();
        }
    }

    @Override
    IStateShooting createShootingState(List<AbstractPlayer> players, ShotSequence queue) {
        return super.createShootingState(players, queue);
    }

    @Override
    IStateShooting createShootingStateFrom(List<AbstractPlayer> players, ShotSequence queue, IStateShooting current) {
        // A new shot starts only while alive and armed, and only once any current shooting state
        // has finished its minimal animation. Otherwise null is returned and no state is created.
        if (!isDead() && !isDyingOrDead() && isArmed() && (!(getCurrentState() instanceof IStateShooting) || ((IStateShooting)getCurrentState()).isMinimalAnimationComplete())) {
            // A weapon with no ammo type never runs out. With ammo at zero or below, the dialog is
            // shown and no shot is made.
            if (getWeaponType().getAmmoType() != null && getAmmoCount(getWeaponType().getAmmoType()) <= 0) {
                showInfoDialog();
                return null;
            }
            privabex.engine.client.MapScreen.getInstance().resetTimer();
            // blinkCount holds the machine gun shots resolved in the unfinished burst. When the
            // current sequence has no active shots, they are carried into pendingCount, so a
            // resumed burst starts from the shots already fired.
            if (getWeaponType().getShotsPerBurst() > 1 && current.getCurrentShotSequence().activeCount == 0 && blinkCount > 0) {
                current.getCurrentShotSequence().pendingCount = blinkCount;
            }
            return super.createShootingStateFrom(players, queue, current);
        }
        return null;
    }

    @Override
    void resetState() {
        Log.debug("Human player dieCompleted() running");
        super.resetState();
        privabex.engine.client.MapScreen.getInstance().setPaused(false, null);

        Stats.logResource(Stats.StatsResource.KILLED);

        // The audio is replaced by death music only when the score is exactly zero.
        if (getProfile().getScore() == 0) {
            privabex.engine.client.MapScreen.getAudio().stopAll();
            privabex.engine.client.MapScreen.getAudio().play(privabex.engine.client.MapScreen.getAudio().getDeathMusic());
        }
    }

    public Set<Territory> getTerritories() {
        return visitedTerritories;
    }

    long getLastSpeechTime() {
        return lastSyncTime;
    }

    @Override
    protected void onShotSequenceEnded(ShotSequence sequence) {
        super.onShotSequenceEnded(sequence);
        if (!isExecuting() && sequence.isFinished() && sequence.isKill() && (!sequence.hasMultipleTargets() || sequence.allTargetsKilled())
                && System.currentTimeMillis() - getLastSpeechTime() > 1000L) {
            // The time is stamped before scheduling, so another sequence ending within the 800 ms
            // delay fails the 1000 ms check and cannot queue a second gloat.
            lastSyncTime = System.currentTimeMillis();
            new ScheduledTask() {
                @Override
                public void onTick() {
                    int recentlyAttacked = 0;
                    Log.debug("All enemies dead, gloat");
                    // No gloating while one of the own workers is still under attack
                    for (WorkerStatus status : HumanPlayer.this.getProfile().getWorkerStatuses()) {
                        // Each worker id must resolve to an Enemy on the map, or this cast fails.
                        // A worker attacked less than 1000 ms ago suppresses the gloat.
                        if (System.currentTimeMillis()
                                - ((Enemy) privabex.engine.client.MapScreen.getInstance().getMapInstance().getPlayerById(status.getWorkerId())).getLastAttackTime() < 1000L) {
                            recentlyAttacked = 1;
                            break;
                        }
                    }
                    if (recentlyAttacked == 0) {
                        CometMessagePlayer.Speech speech = HumanPlayer.this.createSpeech(Utterances.allEnemiesDead);
                        HumanPlayer.this.lastSyncTime = System.currentTimeMillis();
                        privabex.engine.client.MapScreen.getInstance().sendMessage(speech);
                    }
                }
            }.scheduleIn(800);
        }
    }

    @Override
    protected void onStateChanged(CharacterState previous, CharacterState current) {
        super.onStateChanged(previous, current);

        boolean wasDead = isDeadState(previous);
        // The cursor shows progress while drawing or holstering. It shows crosshairs on entering
        // an armed state, and turns normal on leaving an armed or holstering state.
        if (current instanceof IStateDrawing||current instanceof IStateHolstering) {
            PrivabexEngineCoreLoader.getInstance().setMouseCursor(PrivabexEngineCoreLoader.MouseCursor.PROGRESS);
        } else if (!isArmedState(previous) && isArmedState(current)) {
            PrivabexEngineCoreLoader.getInstance().setMouseCursor(PrivabexEngineCoreLoader.MouseCursor.CROSSHAIRS);
        } else if ((previous instanceof IStateHolstering||isArmedState(previous)) &&
            !isArmedState(current)) {
            PrivabexEngineCoreLoader.getInstance().setMouseCursor(PrivabexEngineCoreLoader.MouseCursor.NORMAL);
        }
        // This fires only on the transition into death, because wasDead was taken from the
        // previous state, so it runs once per death.
        if (isDead() && !wasDead && this.getKiller() instanceof MultiplayerRemotePlayer) {
            Log.info("Killed by remote player " + "[" + getKiller() + "] on mission " + "[" + ((MultiplayerRemotePlayer)getKiller()).getMission() + "]");

            // TARGET_KILLED is sent only when no multiplayer match is active.
            if (MultiplayerManager.getInstance().getActiveMatch() == null) {
                privabex.engine.client.MapScreen.getInstance().sendMessage(new CometMessagePlayer.ChangeMode(CometMessagePlayer.ChangeMode.Mode.TARGET_KILLED));
            }
        }


        // A completed execution stops the death music when its pointing state ends.
        if (previous instanceof HumanStateExecutionPointing && ((HumanStateExecutionPointing)previous).executionCompleted) {
            Log.debug("Stopping death music after execution");
            privabex.engine.client.MapScreen.getAudio().stop(privabex.engine.client.MapScreen.getAudio().getDeathMusic());
        }


        if (current instanceof StateHolsteringInVehicle) {
            PrivabexEngineCoreLoader.getInstance().addDrawable(getSpriteHolder());
            getSpriteHolder().setHealthBarVisible(false);
        }

        // Leaving the driving state redraws the viewport. Leaving it by dying does not.
        if (previous instanceof StateDriving && !(current instanceof StateDriving) && !isDeadState(current)) {
            this.getMapInstance().redraw(PrivabexEngineCoreLoader.getInstance().getViewportRectangle(), null, true, false);
        }
    }

    @Override
    protected void onShotResolved(AbstractPlayer player, boolean hit, boolean finished) {

        reportShot(player);

        if (getWeaponType().equals(WeaponType.MACHINEGUN)) {
            blinkCount++;
        }

        // A burst is complete once the counter reaches getShotsPerBurst(). Only then is blinkCount
        // cleared and one unit of ammo consumed, so ammo is spent per burst, not per shot.
        if (((IStateShooting)getCurrentState()).getCurrentShotSequence().getCounter() >= getWeaponType().getShotsPerBurst()) {
            blinkCount = 0;

            if (getWeaponType().getAmmoType() != null) {
                consumeAmmo(getWeaponType().getAmmoType());
            }

            // The dialog is shown as soon as the last burst empties the ammo, before the next shot
            // is attempted.
            if (getWeaponType().getAmmoType() != null && getAmmoCount(getWeaponType().getAmmoType()) <= 0) {
                showInfoDialog();
            }
        }


        if (player != null) {
            if (!player.isDead()) {
                joinTransaction(player);
                if (!player.getSpriteHolder().isHealthBarVisible()) {
                    Log.debug("Showing health bar for character " + "[" + player + "]");
                    player.getSpriteHolder().setHealthBarVisible(true);
                }
            }

            if (player instanceof Enemy && player.isDead()) {
                // Leader gangsters never earn this bonus. Any other dead Enemy can, whether or not
                // it is a Gangster.
                if (((player instanceof Gangster) && !((Gangster)player).isLeaderGangster()) || !(player instanceof Gangster)) {
                    final Enemy enemy = (Enemy)player;
                    // Enemies already engaged and remote gangsters are excluded.
                    if (!enemy.isEngaged() && !(player instanceof RemoteGangster)) {
                        Engagement engagement = findCompanionFor(enemy);
                        if (engagement != null) {
                            final int limit = engagement.getLimit();
                            if (limit >= (enemy.getViewRange() / WeaponType.GUN.getDamage())) {
                                new ScheduledTask() {

                                    @Override
                                    public void onTick() {
                                        // The bonus is the engagement limit scaled by the enemy's
                                        // value as a percentage. For example, limit 40 and entity
                                        // value 25 give round(40 * 25 / 100) = 10 points.
                                        final int round = Math.round((float)limit * enemy.getEntityValue()/ 100f);
                                        addPoints(round);
                                        final FloatingLabel lbl = new FloatingLabel(enemy, AssetInfo.FLAWLESS_KILL);
                                        // The respect icon appears 1000 ms after the label, and
                                        // the whole bonus 1500 ms after the kill.
                                        new ScheduledTask() {
                                            @Override
                                            public void onTick() {
                                                privabex.engine.client.MapScreen.getInstance().addDrawable(new FloatingBonusIcon(enemy, FloatingBonusType.RESPECT, round));
                                            }
                                        }.scheduleIn(1000);
                                        privabex.engine.client.MapScreen.getInstance().addDrawable(lbl);

                                        Stats.logResource(Stats.StatsResource.BONUS_FLAWLESS);
                                    }
                                }.scheduleIn(1500);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected AbstractPlayer.BodyBounds computeSearchWindow(List<AbstractPlayer> players) {
        int height = 0;
        int actualY = 0;

        // During an execution the shot aims at the worker's hitbox center, raised by 29 in Y and
        // elevation. The bounds are returned straight away, owned by the worker, and no scatter is
        // applied.
        if (getCurrentState() instanceof HumanStateExecutionShooting) {
            AbstractPlayer action = ((HumanStateExecutionShooting)getCurrentState()).worker;
            aimBounds.set(
             action.getHitbox().getCenterX() - PrivabexEngineCoreLoader.getInstance().getViewportX(),
             action.getHitbox().getCenterX() - PrivabexEngineCoreLoader.getInstance().getViewportY(),
             action.getHitbox().getCenterX(), action.getHitbox().getCenterY() + 29,
             action.getElevation() + 29);

            AbstractPlayer.BodyBounds bounds = new AbstractPlayer.BodyBounds(action.getHitbox().getCenterX(), action.getHitbox().getCenterY() + 29, action.getElevation() + 29);
            bounds.setOwner(action);
            return bounds;
        } else {
            // Outside an execution the last stored aim bounds are reused.
            height = aimBounds.getFirst();
            actualY = aimBounds.getEnd();
        }
        final int realZ = aimBounds.getDepth();

        int accuracy = getWeaponType().equals(WeaponType.MACHINEGUN) ? 97 : 100;

        // Inaccurate weapons scatter the shot randomly around the aim point
        if (accuracy < 100) {
            // The machine gun's accuracy of 97 gives a factor of about 3, so each axis moves by up
            // to about 3 in a random direction. The int cast truncates toward zero, and the depth
            // is never scattered.
            double factor = (1f - accuracy / 100f) * 100f;
            double randomX = Math.random() * factor;
            double randomY = factor * Math.random();
            float originalX = height;
            float originalY = actualY;
            height = (int)(height + (Math.random() > 0.5 ? 1 : -1) * randomX);
            actualY = (int)(actualY + (Math.random() > 0.5 ? 1 : -1) * randomY);
            Log.debug("Shot position before offset = [" + originalX + ", " + originalY + "], after offset = [" + height + ", " + actualY + "] (max radius=" + "200" + ", xdelta=" + randomX + ", ydelta=" + randomY + ")");
        }
        return new AbstractPlayer.BodyBounds(height, actualY, realZ);
    }

    @Override
    float getVehicleReach(VehicleInstance vehicle) {
        // For example, reach 100 with multiplier 1.5 gives 150.
        return vehicle.getEntityInfo().reach * vehicle.getEntityInfo().reachMultiplier;
    }

    @Override
    public void onOrientationChanged(Orientation value, float rotationSpeed, Object source) {
        super.onOrientationChanged(value, rotationSpeed, source);

        // A fast rotation (speed above 1) while driving cancels the current route. This happens
        // only when the player is the driver and the change did not come from a player or a prop
        // sprite.
        if (rotationSpeed > 1 && getCurrentState() instanceof StateDriving && ((StateDriving)getCurrentState()).driver && !(source instanceof AbstractPlayer) && !(source instanceof PropSprite)) {
            ((StateDriving)getCurrentState()).setRoute(null);
        }
    }

}
