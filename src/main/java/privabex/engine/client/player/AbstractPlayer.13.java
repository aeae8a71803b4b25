package privabex.engine.client.player;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.events.player.VehicleOccupancyEvent;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.CharacterSprite;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.effect.AnimatedEffect;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ToggleTimer;
import privabex.engine.client.util.TransformationOld;
import privabex.engine.client.util.w.ScheduledTask;

abstract public class AbstractPlayer implements CharacterPopup.Anchor, MapPhysics.CollisionListener {

    private Orientation facing;
    private ActionData state;
    private int level;
    Cooldown stateMachine;
    private Boolean cachedFlag;
    private Command eventBus;
    private volatile Route route;
    private Orientation facing2;
    Object routeLock = new Object();
    private Object lockPositionCache = new Object();
    /**
     * Basic bounding box
     */
    private RectangleMutable hitBox = new RectangleMutable();
    private MapInstanceAbstract map;
    private MapInstanceAbstract.MapQueryAbstract areaQuery;
    private CharacterSprite sprite;

    /**
     * Effect whose draw alpha is taken from a TransformationOld that starts at 1.0 and goes toward
     * 0.0. The effect counts as removed once that transformation finishes.
     */
    static class FadingSprite extends AnimatedEffect {

        private TransformationOld rotation = new TransformationOld(1.0, 0.0, 75, 0);
        ToggleTimer stopCondition;

        public FadingSprite(SpriteInstance sprite, int displayNumber, int frameDuration, int lastFrame,
                           ToggleTimer stopCondition) {
            super(sprite, displayNumber, frameDuration, Integer.valueOf(lastFrame));
            this.stopCondition = stopCondition;
        }

        @Override
        public boolean isRemoved() {
            return rotation.isFinished();
        }

        @Override
        public void tick() {
            // While stopCondition is active the fade is frozen at its current alpha. With a null
            // stopCondition the fade always advances.
            if (stopCondition != null && stopCondition.isActive())
                return;

            rotation.step();
        }

        @Override
        public void appendIdentity(StringBuilder serializationBuilder) {
            // The identity includes the current alpha, so two effects at different fade points
            // produce different identities.
            serializationBuilder.append(rotation.getCurrentValue());
        }

        @Override
        public void draw(ICanvas c, int offsetX, int offsetY, Rectangle viewSize, int x, int y) {
            // The canvas alpha is restored after drawing, so that later draws on the same canvas
            // are not faded too.
            double prev = c.getGlobalAlpha();
            c.setGlobalAlpha(rotation.getCurrentValue());
            super.draw(c, offsetX, offsetY, viewSize, x, y);
            c.setGlobalAlpha(prev);
        }
    }

    public static class StateIdleInVehicle extends StateDriving implements ICharacterState {
        AbstractPlayer attackRequested;

        StateIdleInVehicle(AbstractPlayer c, boolean isRemote, VehicleInstance vehicle, SeatPosition sp) {
            super(c, isRemote, vehicle, sp);
        }

        /**
         * Only the latest request is kept; a later call replaces an earlier one, and null clears
         * it.
         */
        public void requestAttack(AbstractPlayer update) {
            attackRequested = update;
        }
    }

    /**
     * Enters the vehicle as its driver and returns the idle-in-vehicle state. Preconditions: the
     * vehicle has no driver and is within 500 units of this character; otherwise an
     * IllegalStateException is thrown. The driver is assigned later, in the after-enter callback,
     * not here.
     */
    StateIdleInVehicle enterVehicleAsDriver(VehicleInstance vehicle, boolean suppressFocus) {
        if (vehicle.getDriver() != null) {
            throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(65.0),
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0F),
                    (char) Math.abs(109), (char) (int) Math.abs(112L), (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(105L), 'n', (char) Math.abs(103), ' ', (char) Math.abs(116), 'o',
                    (char) Math.abs(32), (char) (int) Math.abs(101L), (char) Math.abs(110), (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(101L), (char) Math.abs(114), ' ', (char) (int) Math.abs(118.0F),
                    (char) (int) Math.abs(101L), 'h', 'i', (char) Math.abs(99), (char) (int) Math.abs(108L), 'e',
                    (char) (int) Math.abs(32.0F), (char) Math.abs(98), (char) (int) Math.abs(117L),
                    (char) (int) Math.abs(116.0F), (char) Math.abs(32), 'v', 'e', (char) (int) Math.abs(104.0F),
                    (char) Math.abs(105), 'c', 'l', (char) Math.abs(101), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0F), 'r', 'e', 'a',
                    (char) (int) Math.abs(100.0F), (char) Math.abs(121), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(104.0), 'a', (char) (int) Math.abs(115L), ' ', (char) (int) Math.abs(100L),
                    (char) Math.abs(114), 'i', 'v', (char) Math.abs(101), (char) Math.abs(114), ',',
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109.0), 'e', (char) (int) Math.abs(32.0F), '=',
                    ' ', (char) (int) Math.abs(91L)}) + this + new String(new char[]{']', (char) (int) Math.abs(44.0),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0), 'l', 'e',
                    (char) (int) Math.abs(32.0F), '=', ' '}) + vehicle + new String(new char[]{(char) Math.abs(44), ' ',
                    (char) (int) Math.abs(118.0F), 'e', (char) (int) Math.abs(104L), 'i', (char) (int) Math.abs(99.0),
                    (char) (int) Math.abs(108.0), 'e', (char) (int) Math.abs(32.0), 'd', (char) Math.abs(114), 'i',
                    (char) Math.abs(118), (char) (int) Math.abs(101.0), (char) Math.abs(114),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0F), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(91.0F)}) + vehicle.getDriver() + new String(new char[]{(char) (int) Math.abs(93L)}));
        }
        // The distance is measured from this character's position to the vehicle's position.
        // Anything over 500 is rejected, and exactly 500 is allowed.
        if (GeometryUtil.distance(getX(), getY(), vehicle.getX(), vehicle.getY()) > 500) {
            throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(65.0F),
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(116.0F), (char) Math.abs(101),
                    (char) (int) Math.abs(109.0F), 'p', (char) Math.abs(116), 'i', (char) Math.abs(110), 'g',
                    (char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(111L), (char) (int) Math.abs(32.0), 'e',
                    (char) (int) Math.abs(110.0), 't', 'e', 'r', (char) Math.abs(32), (char) (int) Math.abs(118.0F),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(99L), (char) (int) Math.abs(108L), (char) Math.abs(101),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91L)}) + vehicle + new String(new char[]{']', ' ',
                    'b', (char) (int) Math.abs(117L), (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F), 'v',
                    'e', (char) Math.abs(104), (char) Math.abs(105), (char) (int) Math.abs(99.0F), 'l',
                    (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(119.0F), (char) (int) Math.abs(97L),
                    (char) (int) Math.abs(115L), (char) Math.abs(32), 't', (char) (int) Math.abs(111L), 'o',
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0F), (char) Math.abs(97),
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0F), 'w',
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(121.0)}));
        }
        // A driver always takes the FRONT_LEFT seat.
        StateIdleInVehicle idleState = createStateIdleInVehicle(vehicle, SeatPosition.FRONT_LEFT);
        idleState.addAfterEnterCallback(new CallbackParam<CharacterState>() {
            @Override
            public void perform(CharacterState state) {
                // An offscreen state skips everything below. No driver is assigned, there is no
                // camera follow or sound, and no occupancy handler is registered.
                if (state instanceof StateOffscreen) {
                    return;
                }
                // Until this runs, the vehicle still reports no driver, so the check at the top of
                // the method does not see this pending entry.
                vehicle.setDriver(AbstractPlayer.this);
                // The camera follows, and the engine sound plays, only when focus is not
                // suppressed and the character's bounds intersect the viewport. Entries outside
                // the view stay silent.
                if (!suppressFocus && PrivabexEngineCoreLoader.getInstance().getViewport().intersects(AbstractPlayer.this.getBounds())) {
                    PrivabexEngineCoreLoader.getInstance().followPlayer(AbstractPlayer.this);
                    // The engine sound is scheduled 500 ms after the camera starts following.
                    new ScheduledTask() {
                        @Override
                        public void run() {
                            MapScreen.getInstance().playSound(vehicle.getDefinition().type.getEngineStartSound());
                        }
                    }.schedule(500);
                }
                // React when another player takes over the vehicle this character is in
                AbstractPlayer.this.eventBus = VehicleOccupancyEvent.register(new VehicleOccupancyEvent.Handler() {
                    @Override
                    public void onEvent(VehicleOccupancyEvent event) {
                        // This reads the character's current vehicle when the event fires, not the
                        // vehicle passed to this method. An event for a vehicle the character has
                        // since left is ignored.
                        VehicleInstance instance = AbstractPlayer.this.getVehicle();
                        if (event.getVehicle().equals(instance)) {
                            Log.info(new String(new char[]{'C', 'h', 'a', (char) (int) Math.abs(114L), 'a',
                                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0F), 'e', 'r',
                                    (char) (int) Math.abs(39.0F), (char) (int) Math.abs(115.0F), (char) Math.abs(32),
                                    (char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0F),
                                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0F),
                                    (char) (int) Math.abs(99L), (char) (int) Math.abs(108L),
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(105L), (char) (int) Math.abs(115L), ' ',
                                    (char) (int) Math.abs(98L), (char) (int) Math.abs(101.0F), (char) Math.abs(105),
                                    (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F),
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(106L), 'a', (char) Math.abs(99),
                                    'k', 'e', (char) (int) Math.abs(100.0), (char) (int) Math.abs(44.0),
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(118.0), 'e',
                                    (char) (int) Math.abs(104.0F), 'i', 'c', (char) (int) Math.abs(108.0F),
                                    (char) Math.abs(101), ' ', (char) (int) Math.abs(61.0), '['}) + event.getVehicle()
                                    + new String(new char[]{']', ',', ' ', (char) (int) Math.abs(106.0),
                                    (char) (int) Math.abs(97.0F), (char) Math.abs(99), (char) (int) Math.abs(107L),
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0), (char) Math.abs(32),
                                    '=', (char) (int) Math.abs(32L), (char) Math.abs(91)}) + event.getPlayer()
                                    + new String(new char[]{(char) Math.abs(93)}));
                            // An inactive character only logs the event and does not react to the
                            // takeover.
                            if (AbstractPlayer.this.isInactive()) {
                                Log.info(new String(new char[]{(char) (int) Math.abs(67L), 'h', (char) Math.abs(97),
                                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(97.0F),
                                        (char) (int) Math.abs(99.0F), 't', (char) (int) Math.abs(101.0),
                                        (char) Math.abs(114), (char) (int) Math.abs(32L), 'i',
                                        (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0), 'd',
                                        (char) Math.abs(101), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(100L),
                                        (char) (int) Math.abs(44.0F), ' ', (char) (int) Math.abs(115L),
                                        (char) (int) Math.abs(107.0), (char) (int) Math.abs(105.0F),
                                        (char) (int) Math.abs(112.0F), (char) (int) Math.abs(32L), 'j', 'a',
                                        (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107.0F), 'i', 'n',
                                        (char) (int) Math.abs(103.0)}));
                                return;
                            }
                            AbstractPlayer.this.onVehicleTakenBy(event.getPlayer());
                        }
                    }
                }, false);
            }
        });
        return idleState;
    }

    /**
     * This is a package-private instance method rather than a constant, so subclasses in this
     * package can override the value.
     */
    long VEHICLE_USE_DELAY() {
        return 30000L;
    }

}
