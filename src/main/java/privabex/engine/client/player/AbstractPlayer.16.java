package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.contacts.Contact;
import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.RemoteVehicleInfo;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.comet.CometMessageSender;
import privabex.engine.client.physics.ContactHelper;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.Animation;
import privabex.engine.client.sprite.DirectionalSprites;
import privabex.engine.client.sprite.Velocity;
import privabex.engine.client.sprite.SpeechBubble;
import privabex.engine.client.sync.WorldLock;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;

public abstract class AbstractPlayer implements CharacterPopup.Anchor, MapPhysics.CollisionListener {

    interface StateInVehicle {
        VehicleInstance getVehicle();
        SeatPosition getVehicleSeat();
    }

    /**
     * Holds the vehicle that hit the player and whether a weapon was held at the time.
     */
    static class StateHitByVehicle extends CharacterState {
        public StateHitByVehicle(AbstractPlayer player, VehicleInstance vehicle, boolean isWithWeapon) {
            super(player, true);
            this.vehicle = vehicle;
            this.isWithWeapon = isWithWeapon;
        }

        VehicleInstance vehicle;

        /**
         * true if we were holding a weapon when hit
         */
        boolean isWithWeapon;

        boolean nudged;
    }

    static class StateDeadFalling extends CharacterState {
        public StateDeadFalling(AbstractPlayer player, AbstractPlayer killedBy) {
            super(player, true);
            this.killedBy = killedBy;
        }

        public AbstractPlayer killedBy;
    }

    /**
     * Any argument that is not a CharacterState makes the cast throw ClassCastException.
     */
    public boolean isDeadStateObject(final Object charState) {
        return isDeadState((CharacterState) charState);
    }

    /**
     * Shooting logic lives in StateShootingCommon, which is shared with the in-vehicle shooting
     * state. It is volatile, so a replacement is seen across threads.
     */
    static class StateShootingNoVehicle extends CharacterState implements IStateShooting {

        public StateShootingNoVehicle(AbstractPlayer player, WeaponType weapon) {
            super(player, false);
            common = new StateShootingCommon(weapon);
        }

        volatile StateShootingCommon common;

        @Override
        public ShotSequence getCurrentShotSequence() {
            return common.currentShotSequence;
        }

        @Override
        public boolean isMinimalAnimationComplete() {
            return common.isMinimalAnimationComplete(getSequence());
        }

        @Override
        public void setCurrentShotSequence(ShotSequence shotSequence) {
            common.currentShotSequence = shotSequence;
        }

        @Override
        public void startOrStopMachineGunSound(boolean start) {
            common.startOrStopMachineGunSound(start);
        }

    }

    /**
     * Inner class, so it is tied to this player through AbstractPlayer.this.
     */
    class StateShootingInVehicle extends StateDriving implements IStateShooting {
        public StateShootingInVehicle(WeaponType weapon, VehicleInstance vehicle, SeatPosition seat) {
            super(AbstractPlayer.this, false, vehicle, seat);
            common = new StateShootingCommon(weapon);
        }

        volatile StateShootingCommon common;

        @Override
        public ShotSequence getCurrentShotSequence() {
            return common.currentShotSequence;
        }

        @Override
        public boolean isMinimalAnimationComplete() {
            return common.isMinimalAnimationComplete(getSequence());
        }

        @Override
        public void setCurrentShotSequence(ShotSequence shotSequence) {
            common.currentShotSequence = shotSequence;
        }

        @Override
        public void startOrStopMachineGunSound(boolean start) {
            common.startOrStopMachineGunSound(start);
        }
    }

    static class StateIdleWithWeaponNoVehicle extends CharacterState implements IStateIdleWithWeapon {
        public StateIdleWithWeaponNoVehicle(AbstractPlayer player) {
            super(player, true);
        }

        @Override protected boolean canWalkOrRun() {
            return true;
        }

        @Override boolean isRunningByDefault() {
            return true;
        }
    }

    /**
     * A reviving flag of false by default marks an ordinary idle state.
     */
    static class StateIdle extends CharacterState implements ICharacterState, StateHasIdleAnimation {
        public StateIdle(AbstractPlayer player, boolean reviving) {
            super(player, true);
            this.reviving = reviving;
        }

        private boolean reviving;

        @Override protected boolean canWalkOrRun() {
            return true;
        }

        /**
         * drawWeaponRequested is set by the vehicle-exit callback when a weapon draw was asked
         * for.
         */
        boolean routePausedHeadingIntoVehiclePath, runningOutOfVehiclePath, drawWeaponRequested;

        public StateIdle(AbstractPlayer player) {
            this(player, false);
        }
    }

    StateIdle createIdleAfterVehicleExit(final PositionAndOrientation override, final boolean drawWeapon) {
        // The cast assumes the current state implements StateInVehicle and throws
        // ClassCastException otherwise. The vehicle and seat are captured here, so both callbacks
        // act on the seat held when this method ran, not when the state is entered.
        final StateInVehicle vehicleState = (StateInVehicle) getCurrentState();
        final StateIdle stateIdle = new StateIdle(this);

        // Runs before the idle state is entered. Under the vehicle lock it frees the seat:
        // FRONT_LEFT is the driver seat, so it clears the driver and refreshes the driver state,
        // while any other seat removes this player as a passenger. A pending eventBus command runs
        // once and is then cleared so it cannot fire again.
        stateIdle.addBeforeEnterCallback(new CallbackParam<CharacterState>() {
            @Override public void perform(CharacterState from) {
                synchronized (vehicleState.getVehicle().getLock()) {
                    if (vehicleState.getVehicleSeat().equals(SeatPosition.FRONT_LEFT)) {
                        vehicleState.getVehicle().setDriver(null);
                        vehicleState.getVehicle().updateDriverState();
                    } else {
                        vehicleState.getVehicle().removePlayer(AbstractPlayer.this);
                    }
                }
                if (eventBus != null) {
                    eventBus.execute();
                    eventBus = null;
                }
            }
        });

        // Runs after the idle state is entered. Everything below stays inside the vehicle lock, so
        // the vehicle cannot change while the exit spot is picked and the update is sent.
        stateIdle.addAfterEnterCallback(new CallbackParam<CharacterState>() {
            @Override public void perform(CharacterState effect) {
                synchronized (vehicleState.getVehicle().getLock()) {
                    // Empties each slot but keeps the array and its length.
                    for (int i = 0; collisionBoxes != null && i < collisionBoxes.length; i++) {
                        collisionBoxes[i] = null;
                    }
                    synchronized (WorldLock.lock) {
                        // restore the collision mask of the player's body now that it is out of the vehicle
                        getPhysicsBody().getFixtureList().getFilterData().maskBits =
                                  (!isSelectable() ? 8 : 0) | 5;
                        getPhysicsBody().setAwake(true);
                    }
                    // The route and sprite velocity are reset together under routeLock, so route
                    // code never sees an old route with a zeroed velocity or the reverse.
                    synchronized (routeLock) {
                        setRoute(null);
                        getSpriteSet().setX(0.0F);
                        getSpriteSet().setY(0.0F);
                    }
                    // With no override, the exit point is worked out from the vehicle's door
                    // positions. With an override, its position and orientation are used as given.
                    if (override == null) {
                        MapScreen.getPlatform().playSound(SoundManager.garageTrack);
                        // Door positions are looked up by the vehicle's current orientation.
                        VehicleMetaData.WheelPositions seat = vehicleState.getVehicle().getMetaData().doorPositions.get(
                                vehicleState.getVehicle().getOrientation()
                        );
                        Position wheelPosition;
                        // Each seat maps to its own door position. A seat outside these four
                        // throws IllegalArgumentException.
                        if (vehicleState.getVehicleSeat().equals(SeatPosition.FRONT_LEFT))
                            wheelPosition = seat.wheelFrontLeft;
                        else if (vehicleState.getVehicleSeat().equals(SeatPosition.FRONT_RIGHT))
                            wheelPosition = seat.wheelFrontRight;
                        else if (vehicleState.getVehicleSeat().equals(SeatPosition.BACK_LEFT))
                            wheelPosition = seat.wheelRearLeft;
                        else if (vehicleState.getVehicleSeat().equals(SeatPosition.BACK_RIGHT))
                            wheelPosition = seat.wheelRearRight;
                        else
                            throw new IllegalArgumentException();
                        // The seat's own door is tried first. After that the fallback order is
                        // fixed: rear-left, front-right, rear-right, front-left. The first
                        // non-null result wins.
                        Position freePosition = findExitPosition(vehicleState.getVehicle(), wheelPosition,
                                vehicleState.getVehicleSeat());
                        // fall back to the other doors when the seat's own door is blocked
                        if (freePosition == null)
                            freePosition = findExitPosition(vehicleState.getVehicle(), seat.wheelRearLeft,
                                    vehicleState.getVehicleSeat());
                        if (freePosition == null)
                            freePosition = findExitPosition(vehicleState.getVehicle(), seat.wheelFrontRight,
                                    vehicleState.getVehicleSeat());
                        if (freePosition == null)
                            freePosition = findExitPosition(vehicleState.getVehicle(), seat.wheelRearRight,
                                    vehicleState.getVehicleSeat());
                        if (freePosition == null)
                            freePosition = findExitPosition(vehicleState.getVehicle(), seat.wheelFrontLeft,
                                    vehicleState.getVehicleSeat());
                        // All five doors are blocked. The exit fails with an IllegalStateException
                        // whose message includes the vehicle.
                        if (freePosition == null) {
                            StringBuilder builder = new StringBuilder();
                            char[] messageChars = {(char) (int) Math.abs(78.0), 'o', (char) (int) Math.abs(32.0),
                                    (char) Math.abs(118), 'a', 'l', 'i', (char) (int) Math.abs(100L),
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(101.0), (char) Math.abs(120), 'i',
                                    't', ' ', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(111.0F),
                                    (char) Math.abs(115), (char) (int) Math.abs(105.0F), 't',
                                    (char) (int) Math.abs(105.0F), (char) Math.abs(111), (char) Math.abs(110), ' ',
                                    (char) Math.abs(102), (char) Math.abs(111), 'u', 'n', 'd',
                                    (char) (int) Math.abs(32.0), 'f', (char) (int) Math.abs(111.0F),
                                    (char) (int) Math.abs(114L), (char) Math.abs(32), (char) Math.abs(118),
                                    (char) Math.abs(101), (char) (int) Math.abs(104.0), 'i', (char) (int) Math.abs(99L),
                                    'l', (char) (int) Math.abs(101.0F), ' ', '['};
                            StringBuilder withVehicle = builder.append(new String(messageChars)).append(vehicleState.getVehicle());
                            char[] suffixChars = {(char) (int) Math.abs(93L)};
                            String message = withVehicle.append(new String(suffixChars)).toString();
                            throw new IllegalStateException(message);
                        }
                        // freePosition is where the hit box's top-left corner should go, so the
                        // hit-bound offset is subtracted to get the sprite origin. For example, a
                        // free x of 300 with a hit-bound minX of 35 gives x = 265.
                        setX(freePosition.getRoundedX() - getHitBounds().getMinX());
                        setY(freePosition.getRoundedY() - getHitBounds().getMinY());
                        // The player faces the vehicle's orientation turned six clockwise steps.
                        Orientation facing = vehicleState.getVehicle().getOrientation();
                        for (int i = 0; i < 6; i++)
                            facing = facing.rotateClockwise();
                        turnTo(facing);
                    } else {
                        setX(override.getRoundedX());
                        setY(override.getRoundedY());
                        turnTo(override.getOrientation());
                    }

                    // Only sent in a multiplayer session while not spectating. It pushes the
                    // vehicle's new state after the player has left it.
                    if (MultiplayerManager.getInstance().getSession() != null
                                && MultiplayerManager.getInstance().getSpectating() == null) {
                        CometMessageSender.getInstance().sendMessage(
                                    new CometMessagePlayer.UpdateVehicles(
                                                new HashSet<RemoteVehicleInfo>(Arrays.asList(
                                                            new RemoteVehicleInfo[]{vehicleState.getVehicle().toRemoteInfo(false)}))));
                    }
                    // Set last, after the player has been placed and turned.
                    if (drawWeapon)
                        stateIdle.drawWeaponRequested = true;

                }
            }
        });
        return stateIdle;
    }

    private SpeechBubble speechBubble;
    private int frameIndex;
    private Orientation previousFacing;
    private ActionData state;
    private volatile RectangleMutable[] collisionBoxes;
    private boolean active;
    private Assignable activeTask;
    private PlayerController controller;
    private Body physicsBody;
    private DirectionalSprites directionalSprites;
    private volatile CharacterState state2;
    private int elevation;
    private Command eventBus;
    private Orientation facing;
    private Animation animation;

    private Position position = new Position(0, 0);
    private volatile Position lastPosition = new Position(0, 0);

    private List<Command> eventListeners = new ArrayList<Command>();
    Object routeLock = new Object();
    private Object eventLock = new Object();

    /**
     * Returns one shared Position that is overwritten on every call. Copy it if it must outlive
     * the next call.
     */
    public Position getPosition() {
        Position current = position;
        current.setCoordinates(getX(), getY());
        return current;
    }

    @Override
    public void onPreSolve(final Contact contact, final MapPhysics.ContactData contactData) {
        ContactHelper.handleContact(this, contact, contactData);
    }

    /**
     * Casting to the concrete type selects the matching manageState overload. StateDriving must be
     * tested after all the non-vehicle states, and its subtypes are tried only when the general
     * StateDriving overload returns null. Any other state type yields null.
     */
    CharacterState applyStateTransition(final CharacterState currentState, final CharacterState newState, final StateManager sceneManager) {
        CharacterState retVal;
        if (newState instanceof StateIdle)
            retVal = sceneManager.manageState(currentState, (StateIdle) newState);
        else if (newState instanceof StateDeadFalling)
            retVal = sceneManager.manageState(currentState, (StateDeadFalling) newState);
        else if (newState instanceof StateInjuryFlynching)
            retVal = sceneManager.manageState(currentState, (StateInjuryFlynching) newState);
        else if (newState instanceof StateHitByVehicle)
            retVal = sceneManager.manageState(currentState, (StateHitByVehicle) newState);
        else if (newState instanceof StateDrawingNoVehicle)
            retVal = sceneManager.manageState(currentState, (StateDrawingNoVehicle) newState);
        else if (newState instanceof StateHolsteringNoVehicle)
            retVal = sceneManager.manageState(currentState, (StateHolsteringNoVehicle) newState);
        else if (newState instanceof StateIdleWithWeaponNoVehicle)
            retVal = sceneManager.manageState(currentState, (StateIdleWithWeaponNoVehicle) newState);
        else if (newState instanceof StateShootingNoVehicle)
            retVal = sceneManager.manageState(currentState, (StateShootingNoVehicle) newState);
        else if (newState instanceof StateTransacting)
            retVal = sceneManager.manageState(currentState, (StateTransacting) newState);
        else if (newState instanceof StateWaitingForTransaction)
            retVal = sceneManager.manageState(currentState, (StateWaitingForTransaction) newState);
        else if (newState instanceof StateDeadDyingComplete)
            retVal = sceneManager.manageState(currentState, (StateDeadDyingComplete) newState);
        else if (newState instanceof StateOffscreen)
            retVal = sceneManager.manageState(currentState, (StateOffscreen) newState);
        else if (newState instanceof StateDriving) {
            retVal = sceneManager.manageState(currentState, (StateDriving) newState);
            if (retVal == null) {
                if (newState instanceof StateIdleInVehicle)
                    retVal = sceneManager.manageState(currentState, (StateIdleInVehicle) newState);
                else if (newState instanceof StateIdleWithWeaponInVehicle)
                    retVal = sceneManager.manageState(currentState, (StateIdleWithWeaponInVehicle) newState);
                else if (newState instanceof StateDrawingInVehicle)
                    retVal = sceneManager.manageState(currentState, (StateDrawingInVehicle) newState);
                else if (newState instanceof StateHolsteringInVehicle)
                    retVal = sceneManager.manageState(currentState, (StateHolsteringInVehicle) newState);
                else if (newState instanceof StateShootingInVehicle)
                    retVal = sceneManager.manageState(currentState, (StateShootingInVehicle) newState);
            }
        } else
            retVal = null;
        return retVal;
    }

    public int getRemainingHealth() {
        return character.getCash();
    }

    /**
     * Creates the body from the current game state on first use.
     */
    public Body getPhysicsBody() {
        return createPhysicsBody(MapScreen.getInstance().getGameState());
    }

    static class StateTransacting extends CharacterState {
        public StateTransacting(AbstractPlayer player, AbstractPlayer subject) {
            super(player, false);
        }
    }

    /**
     * Width and height are both 100, so the centre is the rounded position plus 50. For example, x
     * 120 gives 170.
     */
    public int getCenterX2() {
        return character.getPosition().getRoundedX() + 50;
    }

    public int getCenterY2() {
        return character.getPosition().getRoundedY() + 50;
    }

    /**
     * Raising elevation moves the centre up on screen. For example, y 120 with elevation 10 gives
     * 160.
     */
    public int getElevatedCenterY() {
        return character.getPosition().getRoundedY() - elevation + 50;
    }

    private Position targetPosition = new Position(0, 0);
    private RectangleMutable hitBox = new RectangleMutable();
    private Position offsetPosition = new Position(0, 0);

    /**
     * Shared instance that is overwritten on every call. The value is the sprite origin plus the
     * hit-bound offset. For example, x 200 with minX 35 gives 235.
     */
    public Position getOffsetPosition() {
        Position offset = offsetPosition;
        offset.setCoordinates(getX() + getHitBounds().getMinX(), getY() + getHitBounds().getMinY());
        return offset;
    }

    /**
     * && binds tighter than ||. Being hit by a vehicle counts as dead only when health is at or
     * below zero, while the two dead states always count.
     */
    protected boolean isDeadState(final CharacterState charState) {
        return charState instanceof StateDeadFalling || charState instanceof StateDeadDyingComplete
                || charState instanceof StateHitByVehicle && getHealth() <= 0;
    }

    public boolean isActive2() {
        return active;
    }

    MapInstanceAbstract.MapQueryAbstract mapQuery;
    private Velocity spriteSet;
    private List<PendingAction> pendingActions;

    static class StateWaitingForTransaction extends CharacterState {
        Callback onTransactionStart;
        Callback onTimeout;

        public StateWaitingForTransaction(AbstractPlayer player, AbstractPlayer subject, Callback onTransactionStart,
                                          Route route, Callback onTimeout) {
            super(player, false);
            this.onTransactionStart = onTransactionStart;
            this.onTimeout = onTimeout;
        }

        long waitingForPlayerStart;
    }

    private BaseCharacter character;
    private MapInstanceAbstract map;

    @Override
    public int getY() {
        return character.getPosition().getRoundedY();
    }

    @Override
    public int getX() {
        return character.getPosition().getRoundedX();
    }

    @Override
    public int getHeight() {
        return 100;
    }

    @Override
    public int getWidth() {
        return 100;
    }

    public Route getRoute4() {
        return route;
    }

    /**
     * Returns a shared rectangle that the next call overwrites.
     */
    public Rectangle getBounds() {
        RectangleMutable bounds = boundsRectangle;
        bounds.setBounds(getX(), getY(), getWidth(), getHeight());
        return bounds;
    }

    /**
     * Shared rectangle, overwritten on every call. It is placed at origin plus hit-bound min and
     * sized to the hit bounds.
     */
    public Rectangle getHitBox() {
        RectangleMutable box = hitBoxRectangle;
        box.setBounds(getX() + getHitBounds().getMinX(), getY() + getHitBounds().getMinY(),
                getHitBounds().getWidth(), getHitBounds().getHeight());
        return box;
    }

    /**
     * Same as computeApproachPosition with a minimum end distance of 0.
     */
    Position computeApproachPositionDefault(final AbstractPlayer player, final int maxDistantMeters,
                                            final int maxDistantPixels, final boolean start,
                                            final boolean endAssigningPoint, final boolean usePreviousPosition) {
        return computeApproachPosition(player, maxDistantMeters, maxDistantPixels, 0, start,
                endAssigningPoint, usePreviousPosition);
    }

    /**
     * The search starts from the target player's position and also uses this player's own
     * position, hit bounds and size.
     */
    Position computeApproachPosition(final AbstractPlayer player, final int maxDistantMeters,
                                     final int maxDistantNormally, final int endMinDistance, final boolean start,
                                     final boolean endCoordinateInterpolation, final boolean useLastPositionWhenPossible) {
        return findFreePosition(map,
                new Position(player.getX(), player.getY()),
                maxDistantMeters,
                maxDistantNormally, endMinDistance, start, endCoordinateInterpolation, getHitBounds(), new Position(getX(), getY()),
                getWidth(), getHeight(), useLastPositionWhenPossible, false, mapQuery);
    }

    /**
     * Always searches with start set to true and a minimum end distance of 0. The final flag is
     * true here but false in computeApproachPosition.
     */
    Position computeAlternatePosition(final AbstractPlayer player, final int maxDistantMeters,
                                      final int maxDistantNormally, final boolean randomTry, final boolean useLastPositionWhenPossible) {
        return findFreePosition(map,
                new Position(player.getX(), player.getY()),
                maxDistantMeters,
                maxDistantNormally, 0, true, randomTry, getHitBounds(),
                new Position(getX(), getY()),
                getWidth(), getHeight(), useLastPositionWhenPossible, true, mapQuery);
    }

    /**
     * Dead if the current state is a dead state. It is also dead if health is at or below zero and
     * state2 is a dead state.
     */
    public boolean isDead() {
        return isDeadState(getCurrentState()) || getHealth() <= 0 && isDeadState(state2);
    }

    /**
     * Only the final dying state counts as complete.
     */
    public boolean isDeadComplete() {
        return getCurrentState() instanceof StateDeadDyingComplete;
    }

    public boolean isSpeechBubbleVisible() {
        SpeechBubble bubble = speechBubble;
        return bubble != null && bubble.isVisible();
    }

    /**
     * Leaving and entering share hitAtSeat, and the boolean selects which one happens.
     */
    public void leaveVehicleSeat(final VehicleInstance vehicle, final SeatPosition seat,
                                 final Callback afterLeaving) {
        hitAtSeat(vehicle, false, seat, afterLeaving);
    }

    /**
     * A driver always takes FRONT_LEFT.
     */
    public void enterVehicleAsDriver(final VehicleInstance vehicle, final Callback afterEntering) {
        hitAtSeat(vehicle, true, SeatPosition.FRONT_LEFT, afterEntering);
    }

    void clearSprite() {
        this.animation = null;
    }

    void runCallback(final Callback callback, final boolean queued) {
        callback.perform();
    }

    boolean isRepairing() {
        return repairing;
    }

    public void setController(PlayerController controller) {
        this.controller = controller;
    }

    /**
     * Hash and equality both depend only on the character, so two players wrapping equal
     * characters are equal.
     */
    @Override public int hashCode() {
        return getCharacter().hashCode();
    }

    @Override public boolean equals(final Object other) {
        return other instanceof AbstractPlayer && ((AbstractPlayer) other).getCharacter().equals(getCharacter());
    }

    /**
     * The body is built once, under WorldLock, and later calls return the same body. The second
     * null check stops two callers from both creating a body.
     */
    public Body createPhysicsBody(final MapPhysics mapPhysics) {
        if (physicsBody == null) {
            synchronized (WorldLock.lock) {
                if (physicsBody == null) {
                    BodyDef bodyDef = new BodyDef();
                    bodyDef.type = BodyType.DYNAMIC;
                    // The body is centred on the hit bounds. The y conversion passes true and the
                    // x conversion passes false, so the two axes are converted differently.
                    bodyDef.position.set(MapPhysics.toMeters(getCenterX3() + getHitBounds().getWidth() / 2, false),
                            MapPhysics.toMeters(getCenterY() + getHitBounds().getHeight() / 2, true));
                    bodyDef.angle = 0.0F;
                    (physicsBody = mapPhysics.world.createBody(bodyDef)).setLinearDamping(10.0F);
                    physicsBody.setAngularDamping(10.0F);
                    physicsBody.setUserData(this);

                    PolygonShape bodyBox = new PolygonShape();
                    // setAsBox takes half extents, so each converted size is halved. A hit box 40
                    // pixels wide gives a half-width of toMeters(40) / 2.
                    bodyBox.setAsBox(MapPhysics.toMeters(getHitBounds().getWidth(), false) / 2.0F,
                            MapPhysics.toMeters(getHitBounds().getHeight(), false) / 2.0F);
                    Fixture hitFixture = physicsBody.createFixture(bodyBox, 0.01F);
                    // This overrides the density of 0.01 passed to createFixture, so the fixture
                    // ends up with density 2.
                    hitFixture.setDensity(2.0F);
                    // This fixture is tagged with category bit 2.
                    hitFixture.getFilterData().categoryBits = 2;
                    setCollisionFilter(mapPhysics, true);
                }
            }
        }
        return physicsBody;
    }

    /**
     * Records the time of the latest activity. When a route exists, a debug message naming this
     * player is logged.
     */
    public void touchActivityAndCheckRoute() {
        lastActivityTime = System.currentTimeMillis();
        if (getRoute4() != null) {
            Log.debug(new String(new char[]{(char) Math.abs(67), (char) Math.abs(97), (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(101.0), (char) Math.abs(108),
                    (char) Math.abs(108), (char) Math.abs(105), (char) (int) Math.abs(110.0F), 'g',
                    (char) (int) Math.abs(32.0F), 'c', (char) (int) Math.abs(117.0), (char) Math.abs(114),
                    (char) Math.abs(114), (char) (int) Math.abs(101L), (char) (int) Math.abs(110L),
                    (char) Math.abs(116), (char) (int) Math.abs(32.0), (char) (int) Math.abs(114.0F),
                    (char) (int) Math.abs(111L), 'u', (char) Math.abs(116), 'e', (char) (int) Math.abs(32L), 'b',
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(97L),
                    (char) (int) Math.abs(117L), (char) (int) Math.abs(115L), 'e', ' ', 'o',
                    (char) (int) Math.abs(102.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0), 'r',
                    (char) Math.abs(114), (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0F),
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(44.0F), (char) Math.abs(32),
                    (char) Math.abs(91)}) + this + new String(new char[]{(char) (int) Math.abs(93.0F)}));
        }
    }

    /**
     * Same pattern as isDead, using dying states instead.
     */
    public boolean isDyingOrDead() {
        return isDyingState(getCurrentState()) || getHealth() <= 0 && isDyingState(state2);
    }
}
