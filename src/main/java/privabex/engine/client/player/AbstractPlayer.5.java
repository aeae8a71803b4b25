package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.resource.SpriteSheet;
import privabex.engine.client.resource.WeaponSpriteSet;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.AnimationSequence;
import privabex.engine.client.sprite.PlayerMarker;
import privabex.engine.client.sprite.SpriteStateView;
import privabex.engine.client.sprite.PlayerNameplate;
import privabex.engine.client.sprite.effect.SpriteEffect;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Flag;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.TransformationOld;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;
import privabex.engine.client.util.w.ScheduledTask;

public abstract class AbstractPlayer implements CharacterPopup.Anchor, MapPhysics.CollisionListener {

    /**
     * This is static, so it is one ring shared by every player.
     */
    private static TimestampRing commandQueue = new TimestampRing(5);

    private int attackCooldown;

    private static Map<String, SpriteSheet> resourceCache
            = new HashMap<String, SpriteSheet>();

    private ActionData state;

    private Boolean cachedFlag;

    private TransitionOld transition;

    private boolean active;

    private TransitionHolder flashEffect;

    private SpriteStateView spriteState;

    private long cooldownEnd;

    Cooldown stateMachine;

    private int lastThrottleTime;

    /** Time at which the facing was last changed. */
    private int lastMoveTime;

    private long lastUpdateTime;

    private CharacterAnimationSet resourceListener;

    private PlayerMarker sprite2;

    private boolean blinking;

    private Boolean cachedFlag2;

    private boolean visible;

    private volatile Route route;

    private Orientation lastFacing;

    private volatile Position lastPosition = new Position(0, 0);

    private double opacity = 1.0;

    private List<Command> eventListeners = new ArrayList<Command>();

    Object hitLock = new Object();

    private Object eventLock = new Object();

    Object companionsLock = new Object();

    private Object lock = new Object();

    private RectangleMutable dirtyBounds = new RectangleMutable();

    private Position anchorPosition = new Position(0, 0);

    private BaseCharacter character;

    private List<Engagement> pendingStates;

    private volatile CharacterState currentState;

    private static class TransitionHolder {
        /**
         * Runs from 0.8 to 0.0 in 10 steps. handleShapeCollision steps it once per tick and drops
         * the holder when it completes.
         */
        private TransitionOld transition = new TransitionOld(0.8, 0.0, 10, 0, Easing.LINEAR);
        private String text = new String(new char[]{(char) Math.abs(35), (char) Math.abs(102), 'f', (char) Math.abs(102),
                (char) (int) Math.abs(102L), 'f', 'f'});

        public TransitionHolder() {}

        public String getText() {
            return text;
        }

        public TransitionOld getTransition2() {
            return transition;
        }
    }

    /** Sprite effect whose alpha fades out over time; the fade holds while the flag is set. */
    static class FadingEffect extends SpriteEffect {
        /**
         * Alpha runs from 1.0 to 0.0 over 75 steps, and the effect counts as finished when it
         * reaches the end.
         */
        private TransformationOld fade = new TransformationOld(1.0, 0.0, 75, 0);
        Flag pauseFlag;

        public FadingEffect(SpriteInstance instance, int x, int y, int frameDelay, Flag pauseFlag) {
            super(instance, x, y, Integer.valueOf(frameDelay));
            this.pauseFlag = pauseFlag;
        }

        @Override
        public boolean isFinished() {
            return fade.isComplete();
        }

        @Override
        public void update() {
            Flag flag = pauseFlag;
            // While the flag is set the fade holds its current alpha instead of advancing.
            if (flag != null && flag.isSet()) {
                return;
            }
            fade.step();
        }

        @Override
        public void appendDebugInfo(StringBuilder builder) {
            builder.append(fade.getValue());
        }

        @Override
        public void draw(ICanvas canvas, int x, int y, Rectangle viewport, int offsetX, int offsetY) {
            double previousAlpha = canvas.getGlobalAlpha();
            canvas.setGlobalAlpha(fade.getValue());
            super.draw(canvas, x, y, viewport, offsetX, offsetY);
            // The previous alpha is restored so later drawing on this canvas is not faded.
            canvas.setGlobalAlpha(previousAlpha);
        }
    }

    static class StateWaitingForTransaction extends CharacterState {
        long waitingForPlayerStart;
        Callback onTransactionStart;
        Callback onTimeout;

        public StateWaitingForTransaction(AbstractPlayer player, AbstractPlayer otherPlayer,
                Callback onTransactionStart, Route route,
                Callback onTimeout) {
            super(player, false);
            this.onTransactionStart = onTransactionStart;
            this.onTimeout = onTimeout;
        }
    }

    static class StateTransacting extends CharacterState {
        public StateTransacting(AbstractPlayer player, AbstractPlayer otherPlayer) {
            super(player, false);
        }
    }

    interface IStateShooting extends ICharacterState {
        ShotSequence getCurrentShotSequence();

        boolean isMinimalAnimationComplete();

        void setCurrentShotSequence(ShotSequence sequence);

        void startOrStopMachineGunSound(boolean start);
    }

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

    /**
     * Turns the character to the given facing. While seated in a vehicle the facing is
     * clamped to the vehicle's orientation or one of its two neighbours.
     */
    private void setFacing(Orientation orientation, boolean force) {
        Orientation facing = orientation;
        Boolean lockFlag = cachedFlag2;
        // With no lock flag set, turning is free. Once it is set, the call goes through only when
        // the flag is true, this is a Gangster, and the requested facing equals the Gangster's aim
        // orientation. Any other case returns without turning.
        if (lockFlag != null && (!lockFlag || !(this instanceof Gangster)
                || !orientation.equals(((Gangster) this).getAimState().getOrientation()))) {
            return;
        }
        // A dying character keeps its facing. The check is made under eventLock.
        synchronized (eventLock) {
            if (isDying()) {
                return;
            }
        }
        // Unforced facing changes are ignored while idle if the last change was under 100 ms ago,
        // which keeps an idle character from flickering between facings.
        if (!force && MapScreen.getGameEngine().getTime() - lastMoveTime < 100 && getCurrentState() instanceof StateIdle) {
            return;
        }
        if (getVehicle() != null && (isDriving() || isRidingAsPassenger() || isLeavingVehicle())) {
            Orientation vehicleOrientation = getVehicleOrientation();
            // A seated, driving or exiting character may only face the vehicle's orientation or
            // one of its two neighbours. Any other request snaps to whichever neighbour is nearer
            // by angle, and a tie goes counter-clockwise.
            if (!orientation.equals(vehicleOrientation) && !orientation.equals(vehicleOrientation.rotateClockwise())
                    && !orientation.equals(vehicleOrientation.rotateCounterClockwise())) {
                double angle = orientation.getAngle();
                if (GeometryUtil.angleDistance(angle, vehicleOrientation.rotateClockwise().getAngle())
                        < GeometryUtil.angleDistance(angle, vehicleOrientation.rotateCounterClockwise().getAngle())) {
                    facing = vehicleOrientation.rotateClockwise();
                } else {
                    facing = vehicleOrientation.rotateCounterClockwise();
                }
                Log.debug(new String(new char[]{'O', 'v', 'e', (char) (int) Math.abs(114.0), (char) (int) Math.abs(114L),
                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(100L), 'i', 'n',
                        (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32L), (char) Math.abs(115), 'e', 't', ' ',
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114L), (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(101.0F), 'n', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(116.0), 'i', 'o', (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(32.0F), 'w', 'i', (char) (int) Math.abs(116.0F), 'h', (char) Math.abs(32),
                        (char) Math.abs(119), (char) (int) Math.abs(101L), 'a', (char) (int) Math.abs(112.0F),
                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0),
                        (char) Math.abs(105), 'n', ' ', (char) (int) Math.abs(99.0F), (char) (int) Math.abs(97.0F), 'r',
                        ',', (char) Math.abs(32)}) + orientation + new String(new char[]{' ',
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(32.0F)})
                        + facing + new String(new char[]{',', (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(99.0), (char) (int) Math.abs(97.0), 'r', ' ',
                        (char) (int) Math.abs(111.0), 'r', (char) Math.abs(105), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(116.0), 'a', (char) (int) Math.abs(116.0),
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0), ' ',
                        (char) (int) Math.abs(61.0), ' '}) + getVehicle().getOrientation()
                        + new String(new char[]{(char) (int) Math.abs(41.0F), ',', ' ', (char) (int) Math.abs(115L),
                        (char) Math.abs(101), (char) (int) Math.abs(97.0F), (char) Math.abs(116), ' ', '=', ' '}) + getSeatPosition()
                        + new String(new char[]{(char) (int) Math.abs(44.0F), (char) Math.abs(32),
                        (char) (int) Math.abs(91.0F)}) + this + new String(new char[]{(char) (int) Math.abs(93.0)}));
            }
        }
        character.setOrientation(facing);
        // This is stamped even when the facing did not change, so it restarts the 100 ms idle
        // window.
        lastMoveTime = MapScreen.getGameEngine().getTime();
    }

    public void setHighlighted(boolean b)
    {
    }

    public void startBlinking() {
        this.visible = true;

        // There are 14 toggles 200 ms apart, from 200 ms to 2800 ms. The count is even, so
        // blinking ends where it began, and the last toggle also clears visible.
        for (int i = 1; i <= 14; i++) {
            final int step = i;
            new ScheduledTask() {
                @Override
                public void onTick() {
                    blinking = !blinking;
                    if (step == 14) {
                        visible = false;
                    }
                }
            }.scheduleIn(i * 200);
        }
    }

    public abstract boolean canInteractWith(AbstractPlayer player);

    public void setFadeIn(boolean b) {
        this.cachedFlag = Boolean.valueOf(b);
        
        double currentOpacity = this.opacity;
        
        if (b) {
            // Fade In to Full (1.0)
            // Logic: If opacity is 0, we set it to 0 and fade to 1. 
            // If opacity is 0.5, we set it to 0.5 and fade to 1.
            double startOpacity = Math.max(currentOpacity, 0.0); 
            double targetOpacity = 1.0;
            // The duration is ten steps per unit of opacity. For example, starting from 0.5 gives
            // 5 steps, and starting from 1.0 gives 0 steps.
            int duration = (int) ((targetOpacity - startOpacity) * 10);
            
            this.transition = new TransitionOld(startOpacity, targetOpacity, duration, 0, Easing.LINEAR);
        } else {
            // Fade Out to Invisible (0.0)
            // Logic: If opacity is 1, we set it to 1 and fade to 0.
            // If opacity is 0.5, we set it to 0.5 (immediately) and fade to 0.
            double startOpacity = Math.min(currentOpacity, 1.0); 
            double targetOpacity = 0.0;
            // For example, fading out from 0.5 gives (int)(0.5 * 10) = 5 steps.
            int duration = (int) ((startOpacity - targetOpacity) * 10);
            
            this.transition = new TransitionOld(startOpacity, targetOpacity, duration, 0, Easing.LINEAR);
        }
    }
    protected abstract Rectangle getBoundingBox();

    public boolean isPersistent() {
        return false;
    }

    /**
     * Runs the per-tick animation work under hitLock. The opacity, flash and sprite-state steps
     * below still run after the dying animation has completed.
     */
    public final void handleShapeCollision(Shape shape) {
        synchronized (hitLock) {
            if (!isDyingComplete()) {
                boolean intersects;
                boolean inViewport = PrivabexEngineCoreLoader.getInstance().getViewportRectangle().overlaps(getBounds());
                // Anything overlapping the viewport counts as intersecting whatever the shape is,
                // so the shape test only decides for characters that are off screen.
                if (inViewport) { 
                    intersects = true;
                } else {
                    intersects = shape.intersects(getBounds());
                }
                if (intersects) {
                    AnimationSequence sequence = getCurrentState().getSequence();
                    if (sequence != null) {
                        // On the last frame the sequence is completed instead of advanced. The
                        // sprite instance is moved to its next frame in either case.
                        if (sequence.getSpriteInstance(getOrientation()).isLastFrame()) {
                            getCurrentState().completeSequence();
                        } else {
                            sequence.advance();
                        }
                        sequence.getSpriteInstance(getOrientation()).nextFrame();
                    }
                    if (getCurrentState().isNoSequenceOrComplete() && inViewport && getCurrentSprite() != null) {
                        // The plain sprite only animates when its sprite set has a non-zero speed,
                        // so a stationary sprite set holds its frame.
                        if (getSpriteSet().getSpeedX() != 0.0F || getSpriteSet().getSpeedY() != 0.0F) {
                            getCurrentSprite().nextFrame();
                        }
                    }
                } else {
                    // A character that leaves the shape finishes any running sequence at once
                    // instead of playing it out.
                    if (getCurrentState().getSequence() != null) {
                        getCurrentState().completeSequence();
                    }
                }
            }
            if (transition != null) {
                // The value is read before stepping, so the start value is applied on the first
                // tick and the end value on the last. After that the transition is dropped.
                opacity = transition.getValue();
                if (getSpriteHolder() != null) {
                    // Opacity is applied to the sprite holder as its scale.
                    getSpriteHolder().setScale(opacity);
                }
                if (transition.isComplete()) {
                    this.transition = null;
                } else {
                    transition.step();
                }
            }
            if (flashEffect != null) {
                if (flashEffect.getTransition2().isComplete()) {
                    flashEffect = null;
                } else {
                    flashEffect.getTransition2().step();
                }
            }
            if (spriteState != null) {
                spriteState.advance();
            }
        }
    }
    public void setX(int x) {
        this.character.getPosition().setX(x);
        
    }

    /**
     * This is the bounds centre relative to the sprite origin. For example, minY 10 and height 40
     * give 30.
     */
    public int getCenterOffsetY() {
        Rectangle bb = getSpriteBounds();
        return bb.getMinY2() + (bb.getHeight() / 2);
    }

    public abstract String getResourceName();

    public int getBoundsCenterX() {
        Rectangle bb = getSpriteBounds();
        return bb.getMinX2() + (bb.getWidth() / 2);
    }

    public int getCenterY() {
        Rectangle bb = getSpriteBounds();
        return getY() + (bb.getMinY2() + (bb.getHeight() / 2));
    }

    public int getCenterX() {
        Rectangle bb = getSpriteBounds();
        return getScreenY() + (bb.getMinY2() + (bb.getHeight() / 2));
    }

    public Sprite getSpriteFor(Orientation orientation) {
        return getOrLoadResource().getJumpSprite().forOrientation(orientation).getSprite();
    }

    public final SpriteSheet getAnimationSet() {
        // The sheet is wrapped once. After that, getOrLoadResource returns this wrapper instead of
        // the cached sheet. The second argument depends on a prefix of the resource name.
        if (resourceListener == null) {
            SpriteSheet sheet = getOrLoadResource();
            resourceListener = new CharacterAnimationSet(sheet,
                    getResourceName()
                    .startsWith(new String(new char[]{(char) (int) Math.abs(112L), 'e', 'd', (char) Math.abs(101),
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0), (char) Math.abs(114),
                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(97.0), 'n'})));
        }
        return resourceListener;
    }

    public final SpriteSheet getOrLoadResource() {
        CharacterAnimationSet animationSet = resourceListener;
        if (animationSet != null) {
            return animationSet;
        }
        // The cache is static and keyed by resource name, so all players sharing a name share one
        // loaded sheet, and loadResource runs at most once per name.
        SpriteSheet sheet = resourceCache.get(getResourceName());
        if (sheet == null) {
            sheet = loadResource();
            resourceCache.put(getResourceName(), sheet);
        }
        return sheet;
    }

    public boolean isRemoteFadedIn() {
        if (this instanceof RemotePlayerAbstract) {
            // True only for remote players whose most recent setFadeIn call passed true. It is
            // false before any call.
            Boolean fadeIn = cachedFlag;
            if (fadeIn != null && fadeIn) {
                return true;
            }
        }
        return false;
    }

    public boolean isShootingAnimationActive() {
        CharacterState current = getCurrentState();
        boolean shootingState = current instanceof IStateShooting;
        boolean active = false;
        if (shootingState) {
            IStateShooting shooting = (IStateShooting) current;
            // Because && binds tighter than ||, this reads as: the minimal animation is
            // incomplete, OR a burst is mid-way for a non-Gunman. With a burst size of 5, shots 2
            // to 4 keep it active.
            if (!shooting.isMinimalAnimationComplete() || shooting.getCurrentShotSequence().getShotIndex() > 1
                    && shooting.getCurrentShotSequence().getShotIndex() < getWeaponType().getBurstSize()
                    && !(this instanceof Gunman)) {
                active = true;
            }
        }
        return active;
    }

    public boolean canAct() {
        // A flinching character may act again only once its flinch state has finished its minimal
        // animation.
        return !isFlinching()
                || getCurrentState() instanceof StateInjuryFlynching
                && ((StateInjuryFlynching) getCurrentState()).isMinimalAnimationComplete();
    }

    public PlayerMarker getMarker() {
        return sprite2;
    }

    public CharacterState getCurrentState() {
        return currentState;
    }

    public boolean isSpriteReady() {
        return getSpriteHolder().isReady();
    }

    protected void endTransaction() {
        if (getCurrentState() instanceof StateTransacting) {
            // Only an active transaction ends here. A character still waiting for one is left in
            // that state.
            transitionTo(new StateIdle(this));
        }
    }

    /** Hit area: shifted while riding with a two-handed weapon, enlarged by a quarter where the map screen asks for it. */
    public final Rectangle getHitBounds() {
        // Shifted and enlarged results are written into the shared dirtyBounds, so the next call
        // overwrites a returned rectangle. Copy it before keeping it.
        Rectangle rectangle = getBoundingBox();
        if (isRidingAsPassenger() && getWeaponSpriteSet().equals(WeaponSpriteSet.TWO_HANDED)) {
            RectangleMutable mutable;
            int x;
            int y;
            // East and west shift the box 15 px horizontally. The diagonals shift it 8 px on both
            // axes. North and south keep it as it is. This case is returned before, and instead
            // of, the enlargement below.
            if (getOrientation().equals(Orientation.EAST)) {
                mutable = dirtyBounds;
                x = rectangle.getMinX2() - 15;
                y = rectangle.getMinY2();
                mutable.set(x, y, rectangle.getWidth(), rectangle.getHeight());
                return mutable;
            }
            if (getOrientation().equals(Orientation.WEST)) {
                mutable = dirtyBounds;
                x = rectangle.getMinX2() + 15;
                y = rectangle.getMinY2();
                mutable.set(x, y, rectangle.getWidth(), rectangle.getHeight());
                return mutable;
            }
            if (getOrientation().equals(Orientation.NORTHEAST)) {
                mutable = dirtyBounds;
                x = rectangle.getMinX2() - 8;
                y = rectangle.getMinY2() + 8;
                mutable.set(x, y, rectangle.getWidth(), rectangle.getHeight());
                return mutable;
            }
            if (getOrientation().equals(Orientation.NORTHWEST)) {
                mutable = dirtyBounds;
                x = rectangle.getMinX2() + 8;
                y = rectangle.getMinY2() + 8;
                mutable.set(x, y, rectangle.getWidth(), rectangle.getHeight());
                return mutable;
            }
            if (getOrientation().equals(Orientation.SOUTHEAST)) {
                mutable = dirtyBounds;
                x = rectangle.getMinX2() - 8;
                y = rectangle.getMinY2() - 8;
                mutable.set(x, y, rectangle.getWidth(), rectangle.getHeight());
                return mutable;
            }
            if (getOrientation().equals(Orientation.SOUTHWEST)) {
                mutable = dirtyBounds;
                x = rectangle.getMinX2() + 8;
                y = rectangle.getMinY2() - 8;
                mutable.set(x, y, rectangle.getWidth(), rectangle.getHeight());
                return mutable;
            }
        }
        if (MapScreen.isEnlargedHitAreas() && !(this instanceof Pedestrian)) {
            // The box grows by a quarter and stays centred. For example, 40x80 at (100, 200)
            // becomes 50x100 at (95, 190).
            int extraWidth = rectangle.getWidth() / 4;
            int extraHeight = rectangle.getHeight() / 4;
            RectangleMutable mutable = dirtyBounds;
            mutable.set(rectangle.getMinX2() - extraWidth / 2, rectangle.getMinY2() - extraHeight / 2,
                    rectangle.getWidth() + extraWidth, rectangle.getHeight() + extraHeight);
            return mutable;
        }
        return rectangle;
    }

    public boolean isSelectable(){return true;}

    public Position getCenterPosition() {
        // The same Position object is reused, so each call overwrites what the previous call
        // returned.
        Position pos = anchorPosition;
        pos.setIntegerCoordinates(getCenterX3(), getCenterY());
        return pos;
    }

    public Sprite getDefaultSprite() {
        return getSpriteFor(Orientation.SOUTH);
    }

    /** Starts a new cooldown unless the current one is still inside its throttle window. */
    void tryStartEffect(final int cooldownEnd, final int throttleWindowMillis, final float elevation) {
        synchronized (lock) {
            // A request inside the gap since the last start is ignored, and the running cooldown
            // keeps its values.
            if (stateMachine == null || MapScreen.getGameEngine().getTime() - lastThrottleTime > stateMachine.first) {
                lastThrottleTime = MapScreen.getGameEngine().getTime();
                stateMachine = new Cooldown(cooldownEnd, throttleWindowMillis, elevation);
            }
        }
    }

    public void triggerStrongEffect() {
        // Active for 1 s. Further triggers are ignored until 2.5 s after this one starts.
        tryStartEffect(2500, 1000, 1.3f);
    }

    public void triggerWeakEffect() {
        tryStartEffect(2500, 1000, 0.7f);
    }

    /** True while the current cooldown's duration has not yet elapsed. */
    public boolean isThrottleActive() {
        // This unsynchronized check is a fast path. The test is repeated under the lock because
        // the field may be replaced in between.
        if (stateMachine == null)
            return false;
        synchronized (lock) {
            if (stateMachine == null)
                return false;
            return stateMachine != null && MapScreen.getGameEngine().getTime() - stateMachine.startTime < stateMachine.duration;
        }
    }

    public static class Cooldown {
        private int first;
        private int duration;
        public float elevation;
        int startTime;

        public Cooldown(final int first, final int duration, final float elevation) {
            this.first = first;
            this.duration = duration;
            this.elevation = elevation;
            // Timing is measured from construction in game-engine time.
            this.startTime = MapScreen.getGameEngine().getTime();
        }
    }

    public void moveTo(int x, int y, int elapsedMillis) {
        aimTowards(x, y);

        // The deadline only moves for a positive elapsed time. Zero or a negative value leaves it
        // as it was.
        if (elapsedMillis > 0) {
            cooldownEnd = MapScreen.getGameEngine().getTime() + elapsedMillis;
        }
        // The comparison uses the sprite bounds' top-left corner in map coordinates, not the
        // bounds centre.
        int centerX = getX() + getSpriteBounds().getMinX2();
        int centerY = getY() + getSpriteBounds().getMinY2();

        final boolean atTarget = centerX == x && centerY == y;
        // At the target the last facing is kept, because no direction can be derived from two
        // equal points.
        if (!atTarget) {
            lastFacing = Orientation.fromPoints(getX() + getSpriteBounds().getMinX2(),
                    getY() + getSpriteBounds().getMinY2(), x, y, getOrientation());
        }

    }

    void processEffects() {
        Engagement[] currentCompanions = null;
        synchronized (companionsLock) {
            // The loop runs over a copy, so companionsLock is not held while disengaging, and
            // changes to the list during the loop do not affect it.
            currentCompanions = pendingStates.toArray(new Engagement[0]);
        }
        for (Engagement e : currentCompanions) {
            disengage(e.player);
        }
    }

    public int getCharacterHeight() {
        return character.getHeight();
    }

    public boolean isTransacting()
    {
        return getCurrentState() instanceof StateWaitingForTransaction || getCurrentState() instanceof StateTransacting;

    }

    public void startTransaction(final AbstractPlayer b,final Callback afterEnter,Callback onTransactionStart,boolean waitForTransaction, Callback onTimeout) {
        if (waitForTransaction) {
            Route route = getRoute4();
            StateWaitingForTransaction player = new StateWaitingForTransaction(this, b, onTransactionStart, route,onTimeout);
            // The wait start uses wall-clock time, not game-engine time.
            player.waitingForPlayerStart = System.currentTimeMillis();
            if (afterEnter != null) {
                // The callback only runs if the waiting state is entered.
                player.addAfterEnterCallback(new CallbackParam<CharacterState>() {
                    @Override
                    public void perform(CharacterState p) {
                        if (afterEnter != null) {
                            afterEnter.perform();
                        }
                    }

                });
            }

            transitionTo(player);

        } else {
            // Without waiting, the character goes straight to idle and none of the callbacks are
            // used.
            transitionTo(new StateIdle(this));

        }
    }

    @Override
    public boolean isFlipped() {

        // A character with no current sprite is reported as not flipped.
        return this.getCurrentSprite() == null ? false : this.getCurrentSprite().getSprite().isMirrored();

    }

    PlayerNameplate createTransformer() {
        return new PlayerNameplate(this);
    }

    Boolean getOrientationLockFlag() {
        return cachedFlag2;
    }

    public Position getSpawnPosition(AbstractPlayer playerToApproach) {
        return computeApproachPositionDefault(playerToApproach, Pedestrian.nearRange, 45, false, false, true);

    }

    public boolean isWaitingForTransaction() {
        return getCurrentState() instanceof StateWaitingForTransaction;
    }

    void setWeapon(WeaponType weaponType) {
        character.setWeapon(weaponType);
        
    }

    public void setY(int y) {
            this.character.getPosition().setY(y);
            
        }

    public abstract SpriteSheet loadResource();

    public int getCounter() {
        return this.attackCooldown;

    }
 
 public boolean isStationary()
 {
     // A character counts as stationary only when vehicle entry is not blocked and its state does
     // not run by default.
     return !isVehicleEntryBlocked() && !getCurrentState().isRunningByDefault(); 
 }

}
