package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.GameClient;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndElevation;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.pathfinding.ObstacleGrid;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SettingsStore;
import privabex.engine.client.resource.WeaponSpriteSet;
import privabex.engine.client.sprite.AnimationSequence;
import privabex.engine.client.sprite.OverlaySprite;
import privabex.engine.client.sprite.SpriteAnimation;
import privabex.engine.client.sprite.SpriteGroup;
import privabex.engine.client.sprite.SpriteRenderer;
import privabex.engine.client.sprite.effect.AnimatedEffect;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

public abstract class AbstractPlayer implements CharacterPopup.Anchor, MapPhysics.CollisionListener {
    private static int dCounter;
    private long lastShotTime;
    private long elapsedTime;
    private AnimatedEffect activeEffect;
    private int counter;
    private Orientation savedOrientation;
    private boolean enabled;
    private SpriteAnimation currentAnimation;
    private int pointX;
    private int pointY;
    private long lastUpdateTime;
    private CharacterResource characterResource;
    private SpriteRenderer renderer;
    private ObstacleGrid.AgentFootprint cachedLayer;
    private CharacterTargetableAreaMapArea targetableArea;
    private OverlaySprite overlay;
    private Position position = new Position( 0, 0 );
    Object companionsLock = new Object();
    private Object lock = new Object();
    private BaseCharacter character;
    private MapInstanceAbstract map;
    private SpriteGroup spriteGroup;
    private List<Engagement> pendingStates;

    /**
     * Shot search window. The first two constructor values are the start and end, the third is the
     * current value.
     */
    static class BodyBounds {
        private AbstractPlayer owner;
        private int start;
        private int officer;
        private int speedX;

        public BodyBounds( int start, int end, int speedX ) {
            this.start = start;
            this.officer = end;
            this.speedX = speedX;
        }

        public int getCurrent() {
            return speedX;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return officer;
        }

        /**
         * Measured from the current value, not from start. For (10, 50, 20) the duration is 30.
         */
        public int getDuration() {
            return getEnd() - speedX;
        }

        /**
         * When set, the shot is resolved against this player instead of being traced.
         */
        public void setOwner( AbstractPlayer owner ) {
            this.owner = owner;
        }
    }

    interface IStateShooting extends ICharacterState {
        ShotSequence getCurrentShotSequence();

        void setCurrentShotSequence( ShotSequence currentShotSequence );

        boolean isMinimalAnimationComplete();

        void startOrStopMachineGunSound( boolean start );
    }

    interface IStateIdleWithWeapon extends ICharacterState {
    }

    static class StateHolsteringNoVehicle extends CharacterState implements IStateHolstering {
        public StateHolsteringNoVehicle( AbstractPlayer player ) {
            super( player, false );
        }
    }

    interface IStateHolstering extends ICharacterState {
    }

    static class StateDeadFalling extends CharacterState {
        public AbstractPlayer killedBy;

        public StateDeadFalling( AbstractPlayer player, AbstractPlayer killedBy ) {
            super( player, true );
            this.killedBy = killedBy;
        }
    }

    IStateShooting createShootingState( final List<AbstractPlayer> playerHitCandidates,
                                        ShotSequence nextSequence, final IStateShooting shootingState ) {
        // Copy the candidates now: the frame callbacks below run later, and changes the caller
        // makes to its list meanwhile must not change who can be hit.
        final List<AbstractPlayer> safePlayerHitCandidates = new ArrayList<AbstractPlayer>( playerHitCandidates );
        // A new sequence replaces the current one. Without one, a burst weapon keeps its sequence
        // but retargets it at the fresh candidate snapshot. A single-shot weapon keeps it
        // untouched.
        if ( nextSequence != null ) {
            shootingState.setCurrentShotSequence( nextSequence );
        } else if ( getWeaponType().getBurstSize() > 1 ) {
            shootingState.getCurrentShotSequence().players = safePlayerHitCandidates;
        }
        // Burst weapons only. A ready sequence returns null instead of a state, so callers must
        // handle a null result.
        if ( getWeaponType().getBurstSize() > 1 ) {
            if ( !shootingState.getCurrentShotSequence().ready && canFireMachineGun() ) {
                // canFireMachineGun() returns false in this class, so this is reached only where
                // it is overridden.
                prepareBurst();
            }
            if ( shootingState.getCurrentShotSequence().ready ) {
                Log.debug( new String( new char[] { (char) (int) Math.abs( 83.0F ), 'k', 'i', (char) (int) Math.abs( 112.0 ),
                        (char) (int) Math.abs( 112.0 ), 'i', (char) Math.abs( 110 ), (char) (int) Math.abs( 103.0F ),
                        (char) Math.abs( 32 ), (char) (int) Math.abs( 99L ), 'h', (char) (int) Math.abs( 97.0 ), 'n', 'g',
                        'e', (char) Math.abs( 32 ), (char) (int) Math.abs( 116L ), 'o', ' ', (char) (int) Math.abs( 115.0 ),
                        'h', (char) (int) Math.abs( 111L ), (char) (int) Math.abs( 111L ), (char) (int) Math.abs( 116.0F ),
                        (char) Math.abs( 105 ), 'n', (char) (int) Math.abs( 103L ), (char) Math.abs( 32 ),
                        (char) (int) Math.abs( 115.0F ), (char) (int) Math.abs( 116.0F ), 'a',
                        (char) (int) Math.abs( 116.0F ), 'e', (char) (int) Math.abs( 32.0F ), (char) (int) Math.abs( 98L ),
                        (char) Math.abs( 101 ), 'c', 'a', (char) Math.abs( 117 ), 's', 'e', (char) Math.abs( 32 ),
                        (char) Math.abs( 98 ), (char) (int) Math.abs( 117L ), 'r', (char) (int) Math.abs( 115.0 ), 't', ' ',
                        (char) (int) Math.abs( 119.0F ), (char) (int) Math.abs( 97L ), (char) (int) Math.abs( 115L ),
                        (char) Math.abs( 32 ), (char) (int) Math.abs( 115.0F ), (char) (int) Math.abs( 116L ),
                        (char) (int) Math.abs( 111.0 ), (char) (int) Math.abs( 112L ), (char) (int) Math.abs( 112.0 ),
                        (char) (int) Math.abs( 101.0F ), 'd' } ) );
                return null;
            }
        }

        // Three timed frames: the weapon's offset frame fires the shot, frame 5 plays the
        // shotgun's second sound, and frame 9 fires the shotgun's shot. The reload sprite differs
        // when the player is in a vehicle.
        shootingState.setSequence( new AnimationSequence( getWeaponKind().getReloadSprite( getCachedResource(), ( getVehicle2() != null ) ), new AnimationSequence.SpriteSequenceFrame[] { new AnimationSequence.SpriteSequenceFrame( getWeaponKind().getOffset( getCachedResource() ),

                new Callback() {
                    @Override
                    public void perform() {
                        // activeCount 0 marks the first shot of a burst, the only time the firing
                        // sound is considered.
                        if ( shootingState.getCurrentShotSequence().activeCount == 0 ) {
                            // First shot in burst.
                            final Rectangle screen = PrivabexEngineCoreLoader.getInstance().getViewportRectangle();
                            final float SAFETY_MARGIN_FACTOR = 2.5f;
                            // Sound only plays if the shooter is near the viewport, which is
                            // widened by 2.5 times its size on each side. With an 800 x 600
                            // viewport the margins are 2000 and 1500, so the tested area is 4800 x
                            // 3600.
                            int safetyMarginX = (int) ( screen.getWidth() * SAFETY_MARGIN_FACTOR );
                            int safetyMarginY = (int) ( screen.getHeight() * SAFETY_MARGIN_FACTOR );
                            if ( getBounds().intersectsRectangle(
                                    screen.getMinX2() - safetyMarginX, screen.getMinY2() - safetyMarginY,
                                    screen.getWidth() + safetyMarginX * 2, screen.getHeight() + safetyMarginY * 2 ) ) {
                                if ( getWeaponKind().equals( WeaponSpriteSet.SUBMACHINEGUN ) ) {
                                    shootingState.startOrStopMachineGunSound( false );
                                } else {
                                    SettingsStore.readLong( getWeaponKind().equals( WeaponSpriteSet.SHOTGUN ) ?
                                            SoundManager.assetPathFour :
                                            SoundManager.assetPathOne );
                                }
                                // Static, so it holds the engine tick of the last audible first
                                // shot by any player.
                                dCounter = PrivabexEngineCoreLoader.getEngineRoot().getTick();
                            }
                            // The first shot absorbs pendingCount and then counts itself. With
                            // pendingCount 2 it ends at 3.
                            shootingState.getCurrentShotSequence().activeCount += shootingState.getCurrentShotSequence().pendingCount;
                        }
                        shootingState.getCurrentShotSequence().activeCount++;
                        shootingState.getCurrentShotSequence().startTime = System.currentTimeMillis();

                        final BodyBounds shotBounds = computeSearchWindow( safePlayerHitCandidates );
                        shootingState.getCurrentShotSequence().state = shotBounds;
                        AbstractPlayer target = null;
                        lastShotTime = System.currentTimeMillis();
                        // Exact equality: elapsedTime is stamped only on the shot that reaches the
                        // burst size. If pendingCount pushes activeCount past it, this burst never
                        // stamps it.
                        if ( shootingState.getCurrentShotSequence().activeCount == getWeaponType().getBurstSize() ) {
                            elapsedTime = lastShotTime;
                        }
                        // A window of start 0 and end 0 means there is nothing to aim at. Turning
                        // and hit resolution are skipped, target stays null, and the flags keep
                        // their previous values.
                        if ( shotBounds.getStart() != 0 || shotBounds.getEnd() != 0 ) {
                            turnTo( Orientation.between(
                                    getCenterX3(), getCenterX(),
                                    shotBounds.getStart(), shotBounds.getDuration(),
                                    getOrientation() ) );
                            MapInstanceAbstract.HitPosition hitPosition;
                            // With a known owner, remote shooters and executing humans resolve
                            // straight against that player. Everyone else traces along the window
                            // and may hit any candidate.
                            if ( shotBounds.owner != null && ( AbstractPlayer.this instanceof RemotePlayerAbstract ||
                                    ( ( AbstractPlayer.this instanceof HumanPlayer ) &&
                                            ( (HumanPlayer) AbstractPlayer.this ).isExecuting() ) ) ) {
                                hitPosition = map.resolveHit( AbstractPlayer.this, shotBounds.owner );
                            } else {
                                hitPosition = map.traceShot( AbstractPlayer.this,
                                        shotBounds.getStart(),
                                        shotBounds.getEnd() - 29,
                                        shotBounds.getCurrent() - 29, safePlayerHitCandidates );
                            }
                            target = hitPosition.characterHit;

                            // Remote players only apply the hit locally when forced to.
                            final boolean hitShouldBeExecuted = !( AbstractPlayer.this instanceof RemotePlayerAbstract ) ||
                                    isRemoteForced();
                            if ( hitShouldBeExecuted ) {
                                final int x = hitPosition.getX();
                                final int y = hitPosition.getY();
                                final int elevation = hitPosition.elevation;
                                fireWeapon( x, y, elevation );
                                // The shotgun fires its shot in the frame 9 callback, so excluding
                                // it here keeps it to one shot per sequence.
                                if ( !(
                                        getWeaponType().equals( WeaponType.SHOTGUN ) ||
                                                ( getWeaponType().equals( WeaponType.GUN ) &&
                                                        !isCivilian() ) ) ) {
                                    fireShot();
                                }
                            }
                            // A miss resets every pending engagement's limit to -1. A hit raises
                            // the limit only while it is non-negative, so -1 stays until something
                            // else resets it.
                            if ( hitPosition.characterHit == null ) {
                                if ( shotBounds.owner != null ) {
                                    Log.warn( new String( new char[] { (char) Math.abs( 83 ), (char) Math.abs( 104 ), (char) Math.abs( 111 ),
                                            (char) (int) Math.abs( 116.0 ), (char) (int) Math.abs( 32.0 ), 'w', 'a',
                                            (char) (int) Math.abs( 115.0 ), (char) Math.abs( 32 ), (char) (int) Math.abs( 97L ),
                                            (char) (int) Math.abs( 32L ), 'm', (char) (int) Math.abs( 105.0F ),
                                            (char) (int) Math.abs( 115.0 ), 's', (char) (int) Math.abs( 44L ), ' ', 'a', 'l',
                                            (char) (int) Math.abs( 116.0F ), (char) Math.abs( 104 ), (char) (int) Math.abs( 111.0F ),
                                            'u', (char) Math.abs( 103 ), (char) (int) Math.abs( 104.0F ), ' ', 's',
                                            (char) (int) Math.abs( 104L ), 'o', 't', ' ', (char) (int) Math.abs( 112.0 ), 'o',
                                            (char) Math.abs( 115 ), (char) (int) Math.abs( 105L ), 't',
                                            (char) (int) Math.abs( 105.0F ), (char) (int) Math.abs( 111.0 ), 'n',
                                            (char) (int) Math.abs( 32L ), (char) (int) Math.abs( 119.0F ),
                                            (char) (int) Math.abs( 97.0F ), 's', (char) (int) Math.abs( 32L ),
                                            (char) (int) Math.abs( 115.0 ), (char) Math.abs( 117 ), (char) (int) Math.abs( 112.0F ),
                                            (char) Math.abs( 112 ), 'o', 's', (char) (int) Math.abs( 101.0 ), 'd',
                                            (char) (int) Math.abs( 32L ), (char) (int) Math.abs( 116L ),
                                            (char) (int) Math.abs( 111.0F ), ' ', (char) (int) Math.abs( 104.0F ),
                                            (char) (int) Math.abs( 105L ), (char) Math.abs( 116 ), (char) (int) Math.abs( 32L ), '[' } )
                                            + String.valueOf( shotBounds.owner ) + new String( new char[] { (char) Math.abs( 93 ) } ) );
                                }
                                // pendingStates is only touched under companionsLock, which is
                                // package-visible so other classes here can hold the same lock.
                                synchronized ( companionsLock ) {
                                    for ( final Engagement engagement : pendingStates ) {
                                        engagement.limit = -1;
                                    }
                                }
                            } else {
                                Engagement companionSequence =
                                        findCompanionFor( target );
                                if ( companionSequence != null ) {
                                    companionSequence.hitCount++;
                                    companionSequence.lastHitTime = System.currentTimeMillis();
                                    if ( companionSequence.limit >= 0 ) {
                                        companionSequence.limit++;
                                    }
                                }
                            }
                            // A kill locks the sequence. Killing a pedestrian also pauses it.
                            if ( hitPosition.characterHitWasKilled ) {
                                shootingState.getCurrentShotSequence().lockedFlag = true;
                                if ( ( target instanceof Pedestrian ) || ( target instanceof RemotePedestrian ) ) {
                                    shootingState.getCurrentShotSequence().pausedFlag = true;
                                }
                            }
                            // Both flags start set. legacyFlag clears if any other living
                            // non-pedestrian candidate can be interacted with. activeFlag clears
                            // if any other living pedestrian remains.
                            shootingState.getCurrentShotSequence().legacyFlag = true;
                            shootingState.getCurrentShotSequence().activeFlag = true;
                            for ( final AbstractPlayer otherCharacter : safePlayerHitCandidates ) {
                                if ( target != null && target.equals( otherCharacter ) ) {
                                    continue; // Ignore my target.
                                }
                                if ( otherCharacter.isDead() || otherCharacter.isDyingOrDead() ) {
                                    continue; // Ignore dead players.
                                }
                                if ( !( otherCharacter instanceof Pedestrian ) &&
                                        !( otherCharacter instanceof RemotePedestrian ) ) {
                                    if ( canInteractWith( otherCharacter ) ) {
                                        shootingState.getCurrentShotSequence().legacyFlag = false;
                                    }
                                } else {
                                    shootingState.getCurrentShotSequence().activeFlag = false;
                                }
                                if ( !shootingState.getCurrentShotSequence().legacyFlag &&
                                        !shootingState.getCurrentShotSequence().activeFlag ) {
                                    // If neither is set, then no point in checking more.
                                    break;
                                }
                            }
                        }
                        onShotResolved( target,
                                shootingState.getCurrentShotSequence().legacyFlag,
                                shootingState.getCurrentShotSequence().activeFlag );
                    }
                } ), new AnimationSequence.SpriteSequenceFrame( 5,
                new Callback() {
                    @Override
                    public void perform() {
                        // Second shotgun sound, limited to the same widened viewport area as the
                        // first.
                        if ( getWeaponKind().equals( WeaponSpriteSet.SHOTGUN ) ) {
                            final Rectangle screen = PrivabexEngineCoreLoader.getInstance().getViewportRectangle();
                            final float SAFETY_MARGIN_FACTOR = 2.5f;
                            int safetyMarginX = (int) ( screen.getWidth() * SAFETY_MARGIN_FACTOR );
                            int safetyMarginY = (int) ( screen.getHeight() * SAFETY_MARGIN_FACTOR );
                            if ( getBounds().intersectsRectangle(
                                    screen.getMinX2() - safetyMarginX, screen.getMinY2() - safetyMarginY,
                                    screen.getWidth() + safetyMarginX * 2, screen.getHeight() + safetyMarginY * 2 ) ) {
                                SettingsStore.readLong( SoundManager.assetPathFive );
                            }
                        }
                    }
                } ), new AnimationSequence.SpriteSequenceFrame( 9,
                new Callback() {
                    @Override
                    public void perform() {
                        if ( getWeaponKind().equals( WeaponSpriteSet.SHOTGUN ) ) {
                            fireShot();
                        }
                    }
                } ) } ) );

        return shootingState;
    }

    int getPointX() {
        return pointX;
    }

    /**
     * Uses the standard hatchback body for every vehicle passed. A 40 x 20 body gives 40 * 20 *
     * 0.6 = 480.
     */
    float getVehicleReach( VehicleInstance vehicle ) {
        VehicleType vehicleType = VehicleType.STANDARD_HATCHBACK;
        return ( vehicleType.getBodyDefinition().width * vehicleType.getBodyDefinition().height ) * 0.6f;
    }

    public boolean isHolstering() {
        return getCurrentState() instanceof IStateHolstering;
    }

    public void equipWeapon( AbstractPlayer impactedBy, WeaponType weaponType ) {
        transitionTo( createDeathState( impactedBy, weaponType, 0 ) );
    }

    public int getPointY() {
        return pointY;
    }

    /**
     * Throws ClassCastException unless the current state is StateDriving.
     */
    public Orientation getSeatOrientation() {
        AbstractPlayer.StateDriving driving = ( (AbstractPlayer.StateDriving) getCurrentState() );
        Orientation seatOrientation = null;
        boolean inPassengerSeat = driving.seat.isPassengerSide();

        final Orientation vehicleOrientation = driving.vehicle.getOrientation();
        // Passenger and driver turn two steps from the vehicle's heading, in opposite directions.
        if ( inPassengerSeat ) {
            seatOrientation = vehicleOrientation.rotateCounterClockwise().rotateCounterClockwise();
        } else {
            seatOrientation = vehicleOrientation.rotateClockwise().rotateClockwise();
        }
        return seatOrientation;
    }

    void onWeaponReady() {

    }

    protected void onShotSequenceEnd( ShotSequence shotSequence ) {

    }

    public abstract Rectangle getBounds2();

    void refresh() {
        doRefresh();
    }

    public WeaponType getWeaponType() {
        return character.getWeaponType();
    }

    void onStateChange( CharacterState previousState, CharacterState nextState ) {
        // Leaving a burst weapon's shooting state for any non-shooting state calls
        // startOrStopMachineGunSound(true).
        if ( previousState instanceof IStateShooting ) {
            boolean nextIsShooting = nextState instanceof IStateShooting;
            if ( !nextIsShooting && getWeaponType().getBurstSize() > 1 ) {
                ( (IStateShooting) previousState ).startOrStopMachineGunSound( true );
            }
            ShotSequence currentShotSequence = ( (IStateShooting) previousState ).getCurrentShotSequence();
            // The end of the sequence is reported only for these next states. Death states do not
            // trigger it.
            if ( nextState instanceof IStateIdleWithWeapon || nextState instanceof IStateHolstering || nextIsShooting
                    || nextState instanceof StateInjuryFlynching ) {
                onShotSequenceEnd( currentShotSequence );
            }
        }
        OverlaySprite currentOverlay = overlay;
        // The overlay comes off when the player starts dying, finishes dying or holsters outside a
        // vehicle. It is removed only if still attached, so a second call does nothing.
        if ( currentOverlay != null && currentOverlay.isAttached() && ( nextState instanceof StateDeadFalling
                || nextState instanceof StateDeadDyingComplete || nextState instanceof StateHolsteringNoVehicle ) ) {
            PrivabexEngineCoreLoader.getInstance().removeOverlay( overlay );
            overlay.setAttached( false );
        }
    }

    protected void onShotResolved( AbstractPlayer target, boolean legacyFlag, boolean activeFlag ) {
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public WeaponSpriteSet getWeaponKind() {
        return WeaponSpriteSet.forWeaponType( getWeaponType() );
    }

    public void onOrientationChange( Orientation orientation, float amount, Object source ) {
    }

    /**
     * Casts the current state to IStateShooting, so call this only while shooting.
     */
    void sendShotMessage( AbstractPlayer target ) {
        // A miss is sent as id 0, health 0 and no target position.
        long targetId = target == null ? 0L : target.getPlayerId();
        if ( target instanceof TrackedPlayer && ( target.isDead() || target.getDeathInfo() != null ) ) {
            Log.debug( new String( new char[] { (char) Math.abs( 75 ), (char) (int) Math.abs( 105.0F ), 'l',
                    (char) (int) Math.abs( 108.0F ), (char) Math.abs( 101 ), 'd', ' ', 'r', (char) (int) Math.abs( 101L ),
                    (char) (int) Math.abs( 109.0F ), (char) (int) Math.abs( 111.0 ), 't', (char) (int) Math.abs( 101.0F ),
                    ' ', (char) (int) Math.abs( 112.0F ), 'l', 'a', (char) Math.abs( 121 ), (char) (int) Math.abs( 101.0 ),
                    (char) Math.abs( 114 ), (char) (int) Math.abs( 32.0 ), 'w', 'i', (char) (int) Math.abs( 116.0 ),
                    (char) (int) Math.abs( 104.0 ), (char) (int) Math.abs( 32.0F ), (char) (int) Math.abs( 105.0 ),
                    (char) (int) Math.abs( 100.0F ), ' ' } ) + targetId );
        }
        int health = target != null ? target.getHealth() : 0;
        Enemy enemy = null;
        PositionAndElevation targetPosition = target == null ? null
                : new PositionAndElevation( target.getCenterX3(), target.getCenterY3(), target.getElevation() + 29 );
        BodyBounds shotBounds = ( (IStateShooting) getCurrentState() ).getCurrentShotSequence().getState();
        // The window's start and end travel as a position, with its current value sent separately.
        // With no window both are empty.
        CometMessagePlayer.Shoot shoot = new CometMessagePlayer.Shoot( targetId, health,
                target != null && ( target.isDead() || target.getDeathInfo() != null ), targetPosition,
                shotBounds == null ? null : new Position( shotBounds.getStart(), shotBounds.getEnd() ),
                shotBounds == null ? 0 : shotBounds.getCurrent() );
        // Only a killed pedestrian that was in a vehicle carries the vehicle id.
        if ( target != null && target.isDead() && target instanceof Pedestrian && target.getVehicle2() != null ) {
            shoot.setVehicleId( target.getVehicle2().getEntity().getId() );
        }
        // Only an Enemy passes itself. Every other shooter sends null.
        GameClient.getInstance().sendShot( shoot, this instanceof Enemy ? (Enemy) this : enemy );
    }

    public void applyDefaultMode() {
        applyMode( 0 );
    }

    public long getLastShotTime() {
        return lastShotTime;
    }

    public boolean isAnimationPlaying() {
        // Read the field once so the null check and isFinished() see the same animation.
        SpriteAnimation animation = currentAnimation;
        return animation != null && !animation.isFinished();
    }

    public void onPlayerEvent( AbstractPlayer player ) {
    }

    boolean canFireMachineGun() {
        return false;
    }
}
