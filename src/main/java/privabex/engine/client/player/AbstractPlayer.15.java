package privabex.engine.client.player;
import java.util.List;
import java.util.Set;

import physics.dynamics.callbacks.ContactImpulse;
import privabex.engine.client.GameClient;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.CharacterSprite;
import privabex.engine.client.sprite.DirectionalSprites;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteGroup;
import privabex.engine.client.sync.PhysicsLock;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.w.ScheduledTask;

public abstract class AbstractPlayer implements CharacterPopup.Anchor, MapPhysics.CollisionListener {
    private AbstractPlayer lastAttacker;
    private int reviveCount;
    private long lastEngagementTime;
    private UnarmedSprites unarmedSprites;
    private Engagement engagement;
    private org.jbox2d.dynamics.a_2 body;
    private boolean reviving;
    private boolean selected;
    /**
     * Volatile so a new route written on one thread is seen by readers on others without a lock.
     */
    private volatile Route route;
    private CharacterSprite sprite;
    private Position position = new Position(0, 0);
    /**
     * Buffer returned by getCenterPosition, refilled on every call.
     */
    private Position centerPosition = new Position(0, 0);
    /**
     * Volatile for the same cross-thread visibility as route.
     */
    private volatile Position destination = new Position(0, 0);
    /**
     * Scratch impulse reused by onCollision to avoid an allocation per contact.
     */
    private MapPhysics.Impulse collisionImpulse = new MapPhysics.Impulse(0.0F, null);
    private BaseCharacter character;
    private MapInstanceAbstract mapInstance;
    MapInstanceAbstract.MapQueryAbstract mapQuery;
    private SpriteGroup spriteGroup;
    private List<StatusEffect> statusEffects;
    private Set<AbstractPlayer> knownPlayers;
    /**
     * Volatile because the state is read from other threads, including the scheduled revive check.
     */
    private volatile CharacterState state;

    static class PlayerEntry {
        int value;
        AbstractPlayer player;
    }

    /**
     * The reviving flag marks an idle state entered through revive() rather than a normal return
     * to idle.
     */
    static class StateIdle extends CharacterState implements ICharacterState, StateHasIdleAnimation {
        boolean drawWeaponRequested;
        boolean routePausedHeadingIntoVehiclePath;
        boolean runningOutOfVehiclePath;
        private boolean reviving;

        public StateIdle(AbstractPlayer player) {
            this(player, false);
        }

        public StateIdle(AbstractPlayer player, boolean reviving) {
            super(player, true);
            this.reviving = reviving;
        }

        @Override
        protected boolean canWalkOrRun() {
            return true;
        }
    }

    public static class StateIdleInVehicle extends StateDriving implements ICharacterState {
        AbstractPlayer attackRequested;

        StateIdleInVehicle(AbstractPlayer player, boolean reviving, VehicleInstance instance, SeatPosition position) {
            super(player, reviving, instance, position);
        }

        /**
         * Stores the target, replacing any earlier request; null clears it.
         */
        public void requestAttack(AbstractPlayer attackRequested) {
            this.attackRequested = attackRequested;
        }
    }

    boolean hasNoStatusEffects() {
        return getStatusEffects().isEmpty();
    }

    public void setIdleInVehicle(VehicleInstance instance, SeatPosition position) {
        setState(createIdleInVehicleState(instance, position));
    }

    public Orientation getOrientation() {
        return character.getOrientation();
    }

    boolean isScripted() {
        return false;
    }

    /**
     * Precondition: the player must be dead, otherwise IllegalStateException. If canRevive() is
     * false, only a warning is logged and nothing changes. While still dying, the revive waits;
     * otherwise it runs at once on the calling thread.
     */
    public final void revive() {
        if (!isDead()) {
            throw new IllegalStateException(new String(new char[]{'C', (char) Math.abs(97),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(110L), (char) Math.abs(111),
                    (char) (int) Math.abs(116L), ' ', (char) Math.abs(114), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(118L), (char) (int) Math.abs(105.0F), 'v', (char) (int) Math.abs(101L), ' ',
                    'a', 's', (char) (int) Math.abs(32L), 'p', 'l', (char) (int) Math.abs(97L), (char) Math.abs(121),
                    (char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(32.0F), 'i', 's', ' ',
                    (char) (int) Math.abs(110L), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0F),
                    (char) (int) Math.abs(32.0), (char) Math.abs(100), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(97.0), (char) Math.abs(100), ',', (char) (int) Math.abs(32L), '['}) + this
                    + new String(new char[]{(char) (int) Math.abs(93.0F)}));
        }
        if (!canRevive()) {
            Log.warn(new String(new char[]{(char) (int) Math.abs(82.0F), (char) Math.abs(101), (char) (int) Math.abs(118L),
                    (char) Math.abs(105), 'v', (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), 'n',
                    (char) Math.abs(111), (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0), 'a',
                    (char) (int) Math.abs(108.0F), (char) (int) Math.abs(108.0F), (char) Math.abs(111), 'w',
                    (char) (int) Math.abs(101.0F), (char) Math.abs(100), (char) (int) Math.abs(32.0),
                    (char) Math.abs(102), 'o', 'r', (char) Math.abs(32), (char) (int) Math.abs(91L)}) + this
                    + new String(new char[]{(char) (int) Math.abs(93L)}));
            return;
        }
        // Set before the action may be deferred, and cleared only inside the action.
        reviving = true;
        // Order matters here. Health is restored before the new state is set, and the state is
        // chosen by whether a vehicle is held. onRevived() runs last, so the hook sees a fully
        // reset player with reviveCount already incremented.
        Callback reviveAction = new Callback() {
            @Override
            public void perform() {
                setHealth(getMaxHealth());
                reviving = false;
                setState(getVehicle() == null ? new StateIdle(AbstractPlayer.this, true)
                        : new StateIdleInVehicle(AbstractPlayer.this, true, getVehicle(), getSeatPosition()));
                getSprite().reset();
                lastAttacker = null;
                resetAfterRevive();
                reviveCount++;
                // Collision stays on only for a player on foot; a player revived inside a vehicle
                // gets it off.
                setCollisionEnabled(getVehicle() == null);
                if (body != null) {
                    // The body is only touched under the shared physics lock, and skipped entirely
                    // when no body exists.
                    synchronized (PhysicsLock.LOCK) {
                        getBody().E(getVehicle() == null);
                    }
                }
                onRevived();
            }
        };
        if (isDying()) {
            Log.info(new StringBuilder()
                    .append(new String(new char[]{'R', (char) (int) Math.abs(101L), (char) (int) Math.abs(118L),
                    (char) Math.abs(105), (char) (int) Math.abs(118.0F), (char) Math.abs(101),
                    (char) (int) Math.abs(40.0), (char) (int) Math.abs(41L), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(99L), 'a', 'l', (char) Math.abs(108), (char) Math.abs(101), 'd',
                    (char) (int) Math.abs(32.0), (char) Math.abs(119), 'h', (char) (int) Math.abs(105.0),
                    (char) Math.abs(108), 'e', ' ', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0F),
                    (char) Math.abs(105), (char) Math.abs(108), 'l', (char) Math.abs(32), (char) Math.abs(100),
                    (char) (int) Math.abs(121L), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(103.0), (char) (int) Math.abs(44.0F), ' ', 'p', (char) Math.abs(111),
                    (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(112.0), 'o',
                    (char) (int) Math.abs(110L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(103L), ',', ' ', (char) (int) Math.abs(91L)})).append(this)
                    .append(new String(new char[]{(char) (int) Math.abs(93.0)})).toString());
            // Wait for the dying phase to finish, checking every 5 seconds for a limited number of attempts
            new ScheduledTask() {
                int attempts;

                @Override
                public void run() {
                    // If the player is no longer dead when the task runs, the task ends without
                    // reviving or rescheduling.
                    if (AbstractPlayer.this.isDead()) {
                        if (!AbstractPlayer.this.isDying()) {
                            Log.info(new String(new char[]{(char) (int) Math.abs(68L), (char) (int) Math.abs(121.0F),
                                    (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(103.0F),
                                    (char) Math.abs(32), (char) (int) Math.abs(115L), 'e', 'e', (char) Math.abs(109),
                                    ' ', (char) (int) Math.abs(116.0), (char) Math.abs(111), ' ',
                                    (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97L), 'v', 'e',
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0), 'o',
                                    (char) (int) Math.abs(109.0), (char) (int) Math.abs(112.0),
                                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0F),
                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(100.0), (char) Math.abs(44), ' ',
                                    (char) (int) Math.abs(112.0), (char) (int) Math.abs(114.0F), 'o',
                                    (char) (int) Math.abs(99.0F), (char) Math.abs(101), 'e', (char) Math.abs(100), 'i',
                                    (char) (int) Math.abs(110.0), 'g', (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(119.0F), (char) (int) Math.abs(105L),
                                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104.0F), (char) Math.abs(32),
                                    (char) Math.abs(114), 'e', (char) (int) Math.abs(118.0F), (char) Math.abs(105),
                                    (char) (int) Math.abs(118.0), (char) (int) Math.abs(101L), (char) Math.abs(44), ' ',
                                    (char) Math.abs(91)}) + AbstractPlayer.this
                                    + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                            reviveAction.perform();
                        } else if (attempts++ < 5) {
                            GameClient.reportError(new String(new char[]{(char) Math.abs(82), 'e',
                                    (char) (int) Math.abs(118.0F), (char) Math.abs(105), (char) Math.abs(118), 'e', ' ',
                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(112L), (char) (int) Math.abs(101.0), 'r',
                                    (char) (int) Math.abs(102.0F), 'o', (char) (int) Math.abs(114.0F),
                                    (char) (int) Math.abs(109.0F), 'e', 'd', (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(101L), 'v', (char) (int) Math.abs(101.0),
                                    (char) (int) Math.abs(110.0F), ' ', (char) (int) Math.abs(97.0),
                                    (char) (int) Math.abs(102.0), (char) (int) Math.abs(116.0F),
                                    (char) (int) Math.abs(101.0F), (char) Math.abs(114), (char) (int) Math.abs(32.0F),
                                    'd', (char) Math.abs(101), 'l', (char) (int) Math.abs(97L),
                                    (char) (int) Math.abs(121.0), ' ', (char) Math.abs(40),
                                    (char) (int) Math.abs(116.0), (char) Math.abs(114), 'y', (char) Math.abs(32),
                                    (char) (int) Math.abs(110.0F), 'o', (char) (int) Math.abs(46.0F), ' '}) + attempts
                                    + new String(new char[]{(char) (int) Math.abs(41L), (char) (int) Math.abs(32.0),
                                    'a', 's', (char) Math.abs(32), 'p', (char) (int) Math.abs(108.0F),
                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(121.0),
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F), ' ', 'm',
                                    (char) (int) Math.abs(97.0F), 'r', (char) (int) Math.abs(107.0F),
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F),
                                    (char) (int) Math.abs(32L), (char) Math.abs(97), (char) (int) Math.abs(115.0), ' ',
                                    'd', (char) (int) Math.abs(121.0F), (char) (int) Math.abs(105.0),
                                    (char) (int) Math.abs(110L), (char) Math.abs(103), ' ', (char) (int) Math.abs(40L),
                                    (char) (int) Math.abs(115L), 't', (char) Math.abs(97), (char) Math.abs(116),
                                    (char) Math.abs(101), (char) (int) Math.abs(32L), '=', (char) (int) Math.abs(32L)})
                                    + AbstractPlayer.this.getState() + new String(new char[]{(char) Math.abs(41), '!', ' ',
                                    (char) (int) Math.abs(91.0F)}) + AbstractPlayer.this
                                    + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                            schedule(5000);
                        }
                    }
                }
            }.schedule(5000);
        } else {
            reviveAction.perform();
        }
    }

    /**
     * The callback gets the first north-facing frame of each animation: 4 calls in low-memory
     * mode, otherwise 7. The death, reload and fire frames are skipped when memory is low.
     */
    public void preloadSprites(CallbackParam<Sprite> callback) {
        DirectionalSprites idle = getSpriteSheet().getIdle(getWeaponSprites(), getVehicle() != null);
        Orientation orientation = Orientation.NORTH;
        callback.perform(idle.forOrientation(orientation).firstFrame());
        callback.perform(getSpriteSheet().getAim(getWeaponSprites()).forOrientation(orientation).firstFrame());
        callback.perform(getSpriteSheet().getWalk(getWeaponSprites(), getVehicle() != null).forOrientation(orientation).firstFrame());
        callback.perform(getSpriteSheet().getRun(getWeaponSprites(), getVehicle() != null).forOrientation(orientation).firstFrame());
        if (!GameClient.isLowMemory()) {
            callback.perform(getSpriteSheet().getDeath(getWeaponSprites()).forOrientation(orientation).firstFrame());
            callback.perform(getWeaponSprites().getReload().forOrientation(orientation).firstFrame());
            callback.perform(getWeaponSprites().getFire().forOrientation(orientation).firstFrame());
        }
    }

    /**
     * Only a moving vehicle (speed at least 1) with a nonzero impulse counts as a hit, and dead
     * players ignore contacts. The hit is posted to the task queue so it runs after the contact
     * callback returns, not inside it.
     */
    @Override
    public void onCollision(Object other, boolean firstBody, org.jbox2d.dynamics.o.d_2 contact, ContactImpulse impulse) {
        if (!(other instanceof VehicleInstance)) {
            return;
        }
        if (isDead()) {
            return;
        }
        VehicleInstance vehicle = (VehicleInstance) other;
        if (vehicle.getSpeed() < 1.0F) {
            return;
        }
        // collisionImpulse is one buffer per player, overwritten in place on every contact, so its
        // value is valid only until the next call.
        MapPhysics.computeImpulse(firstBody, contact, impulse, collisionImpulse);
        if (collisionImpulse.magnitude == 0.0F) {
            return;
        }
        PrivabexEngineCoreLoader.getInstance().getTaskQueue().post(new VehicleHitTask(this, vehicle));
    }

    /**
     * FRONT_LEFT is rejected with IllegalArgumentException before any state is built.
     * setIdleInVehicle therefore throws for that seat without changing state.
     */
    StateIdleInVehicle createIdleInVehicleState(VehicleInstance vehicle, SeatPosition seat) {
        if (seat.equals(SeatPosition.FRONT_LEFT)) {
            throw new IllegalArgumentException(new String(new char[]{(char) (int) Math.abs(80.0F), 'a', 's',
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(101.0), 'n', (char) (int) Math.abs(103L),
                    (char) Math.abs(101), (char) Math.abs(114), (char) Math.abs(32), (char) (int) Math.abs(99L), 'a',
                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(110L), 'o', (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(99L), 'c',
                    (char) Math.abs(117), (char) (int) Math.abs(112L), (char) Math.abs(121), ' ',
                    (char) (int) Math.abs(115.0), 'e', (char) (int) Math.abs(97.0), 't', ' '}) + seat);
        }
        StateIdleInVehicle idleState = buildIdleInVehicleState(vehicle, seat);
        // Take the seat once the state is entered, unless offscreen and already seated in this vehicle
        idleState.addAfterEnterCallback(new CallbackParam<CharacterState>() {
            @Override
            public void perform(CharacterState state) {
                // Any state other than offscreen always claims the seat. An offscreen state claims
                // it only if this player is not already an occupant of this vehicle.
                if (!(state instanceof StateOffscreen) || !vehicle.hasOccupant(AbstractPlayer.this)) {
                    vehicle.setOccupant(AbstractPlayer.this, seat);
                }
            }
        });
        return idleState;
    }

    /**
     * The sprite is created on first use and reused afterwards; this lazy creation has no locking.
     */
    public CharacterSprite getSprite() {
        if (sprite == null) {
            sprite = createSprite();
        }
        return sprite;
    }

    public boolean isEngaged() {
        return engagement != null;
    }

    /**
     * Default allows every revive; when false, revive() only logs a warning and returns.
     */
    boolean canRevive() {
        return true;
    }

    public SpriteGroup getSpriteGroup() {
        return spriteGroup;
    }

    /**
     * True while engaged, or for 3000 ms after lastEngagementTime. For example, 2999 ms after it
     * this is still true, and at 3000 ms it is false unless an engagement is active.
     */
    public boolean isEngagedRecently() {
        return System.currentTimeMillis() - lastEngagementTime < 3000L || isEngaged();
    }

    /**
     * Empty hook, called as the final step of a completed revive.
     */
    void onRevived() {}

    @Override
    public Shape getShape() {
        return getBounds();
    }

    /**
     * The idle state is built with a null first argument; immediate is passed through unchanged.
     */
    public void setIdle(boolean immediate) {
        setState(createIdleState(null, immediate));
    }

    /**
     * Returns the same Position object on every call, refilled each time. A caller that keeps it
     * sees it change on the next call and must copy it to hold a value.
     */
    public Position getCenterPosition() {
        Position centerPosition = this.centerPosition;
        centerPosition.set(getCenterX(), getCenterY());
        return centerPosition;
    }

    public boolean isSelected() {
        return selected;
    }
}
