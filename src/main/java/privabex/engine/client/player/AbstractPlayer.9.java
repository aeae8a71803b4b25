package privabex.engine.client.player;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.collision.CollisionHandler.CollisionListener;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndElevation;
import privabex.engine.client.domain2.PlayerRouteState;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.maps.GameConstants;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SpriteFactory;
import privabex.engine.client.resource.WeaponSpriteSet;
import privabex.engine.client.sprite.PlayerNameplate;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.Velocity;
import privabex.engine.client.sprite.effect.AnimatedEffect;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ThrowableFormatter;
import privabex.engine.client.util.w.ScheduledTask;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

public abstract class AbstractPlayer implements CollisionListener, CharacterPopup.Anchor {
    private Orientation previousOrientation;
    private TransitionHolder flashEffect;
    Stats stats;
    private SpriteLoadHandler spriteLoadHandler;
    private boolean hidden;
    private volatile Route route;
    private boolean paused;
    private Velocity velocity;
    private Position position = new Position(0, 0);
    private RectangleMutable bounds = new RectangleMutable();
    private RectangleMutable groundBounds = new RectangleMutable();
    private double opacity = 1.0;
    Object stateLock = new Object();
    private Object routeLock = new Object();
    private TimestampRing cacheSlots = new TimestampRing(3);
    private TimestampRing attackTimes = new TimestampRing(2);
    private MapInstanceAbstract map;
    private PlayerNameplate nameplate;

    private static class TransitionHolder {
        private String color = new String(new char[]{'\u0023', 'f', 'f', 'f', 102, 'f', 'f'});
        private TransitionOld transition = new TransitionOld(0.8d, 0.0d, 10, 0, Easing.LINEAR);

        public TransitionHolder() {
        }

        public String getLabel() {
            return this.color;
        }

        public TransitionOld getTransition2() {
            return this.transition;
        }
    }

    static class StateTransacting extends CharacterState {
        public StateTransacting(AbstractPlayer associatedCharacter, AbstractPlayer buyer) {
            super(associatedCharacter, false);
        }
    }

    public int getViewRange() {
        return GameConstants.VIEW_RANGE;
    }

    public static class NotValidStateForTransaction extends Exception {
        private static final long serialVersionUID = 1;
    }

    public void performTransaction(AbstractPlayer buyer, Callback onTransactionStart, Callback onCreatureCreated, Callback onTransactionEnd, boolean isPurchase, PlayerRouteState type) throws NotValidStateForTransaction {
        StateTransacting transacting = createTransactingState(buyer, onTransactionStart, onCreatureCreated, onTransactionEnd, isPurchase, type);
        try {
            transitionTo(transacting);
        } catch (NotValidStateTransition e) {
            Log.warn(new String(new char[]{'T', 'r', 'a', 'n', 's', 'a', 'c', 't', 'i', 'o', 'n', ' ', 'n', 'o', 't', ' ', 'e', 'x', 'e', 'c', 'u', 't', 'e', 'd', ' ', 'b', 'e', 'c', 'a', 'u', 's', 'e', ' ', 'w', 'a', 's', ' ', 'n', 'o', 't', ' ', 'i', 'n', ' ', 'v', 'a', 'l', 'i', 'd', ' ', 's', 't', 'a', 't', 'e', ':', ' '}) + new ThrowableFormatter().format(e));
            throw new NotValidStateForTransaction();
        }
    }

    public void spawnAttackEffects(AbstractPlayer opponent, PositionAndElevation sourceElevation, int heightFromViewer, VehicleInstance onVehicle) {
        // The cheap viewport test runs first, so off-screen targets spend no random draws and
        // allocate nothing.
        if (!PrivabexEngineCoreLoader.getInstance().getViewportRectangle().intersects(getGroundRect())) {
            Log.debug(new String(new char[]{'S', 'k', 'i', 'p', 'p', 'i', 'n', 'g', ' ', 'i', 'n', 'j', 'u', 'r', 'y', ' ', 'e', 'f', 'f', 'e', 'c', 't', 's', ' ', 'f', 'o', 'r', ' ', 't', 'a', 'r', 'g', 'e', 't', 'e', 'd', ' ', 'c', 'h', 'a', 'r', 'a', 'c', 't', 'e', 'r', ' ', 'o', 'u', 't', 's', 'i', 'd', 'e', ' ', 'v', 'i', 'e', 'w', 'p', 'o', 'r', 't', ' ', '['}) + this + new String(new char[]{']'}));
            return;
        }
        // Ground-level hits give one effect, or four or five for a shotgun. Elevated hits give
        // three above half of VIEW_RANGE, one above a quarter, and none below that. When the
        // character height is zero or less and the height exceeds a third of VIEW_RANGE, they give
        // four or five.
        int attacks;
        if (heightFromViewer <= 0) {
            if (!opponent.getWeaponKind().equals(WeaponSpriteSet.SHOTGUN)) {
                attacks = 1;
            } else {
                attacks = Math.random() > 0.5d ? 5 : 4;
            }
        } else if (getCharacterHeight() > 0 || heightFromViewer <= GameConstants.VIEW_RANGE / 3) {
            if (heightFromViewer > GameConstants.VIEW_RANGE / 2) {
                attacks = 3;
            } else if (heightFromViewer > GameConstants.VIEW_RANGE / 4) {
                attacks = 1;
            } else {
                attacks = 0;
            }
        } else {
            attacks = Math.random() > 0.5d ? 5 : 4;
        }
        // angle points from this character's foot to the opponent's foot, and nAngle is the
        // opposite bearing.
        float angle = (float) GeometryUtil.angleDegrees(getX(), getFootY(), opponent.getX(), opponent.getFootY());
        float nAngle = (float) GeometryUtil.normalizeDegrees(180.0f + angle);
        Position rPoint = null;
        if (sourceElevation != null) {
            Position end2 = new Position(0, 0);
            Position end1 = new Position(0, 0);
            // These two points lie 500 either side of the raised shot source, making a 1000-long
            // line along the attack direction.
            GeometryUtil.setPointOnCircle(sourceElevation.getX(), sourceElevation.getY() - sourceElevation.getElevation(), nAngle, 500.0d, end1);
            GeometryUtil.setPointOnCircle(sourceElevation.getX(), sourceElevation.getY() - sourceElevation.getElevation(), angle, 500.0d, end2);
            int r = 200;
            // This is a 200-long segment across the attack line, centred on the head. For angle 0,
            // w is 0 and h is 200, so it runs from headY-100 to headY+100.
            double bAngle = angle + 90.0f;
            float w = (float) (Math.abs(Math.cos(Math.toRadians(bAngle))) * r);
            float h = (float) (r * Math.abs(Math.sin(Math.toRadians(bAngle))));
            int x1 = (int) (getCenterX2() - (w / 2.0f));
            int y1 = (int) (getHeadY() - (h / 2.0f));
            int x2 = (int) (getCenterX2() + (w / 2.0f));
            int y2 = (int) (getHeadY() + (h / 2.0f));
            Position rPoint2 = new Position(0, 0);
            if (GeometryUtil.segmentIntersectionInto(end1.getX(), end1.getY(), end2.getX(), end2.getY(), x1, y1, x2, y2, rPoint2) == null) {
                Log.debug(new String(new char[]{'C', 'o', 'u', 'l', 'd', ' ', 'n', 'o', 't', ' ', 'f', 'i', 'n', 'd', ' ', 'p', 'o', 's', 'i', 't', 'i', 'o', 'n', ' ', 'f', 'o', 'r', ' ', 'i', 'n', 'j', 'u', 'r', 'y', ' ', 'e', 'f', 'f', 'e', 'c', 't', 's', ',', ' ', 'p', 'o', 's', 'i', 't', 'i', 'o', 'n', ' ', '=', ' '}) + getX() + new String(new char[]{'/'}) + getY() + new String(new char[]{',', ' ', 'a', 't', 't', 'a', 'c', 'k', 'e', 'r', '\'', 's', ' ', 'p', 'o', 's', 'i', 't', 'i', 'o', 'n', ' ', '=', ' '}) + opponent.getX() + new String(new char[]{'/'}) + opponent.getY() + new String(new char[]{',', ' ', 's', 'h', 'o', 't', ' ', 'p', 'o', 's', 'i', 't', 'i', 'o', 'n', ' ', '=', ' ', '['}) + sourceElevation + new String(new char[]{']', ' ', '('}) + end1.getX() + new String(new char[]{',', ' '}) + end1.getY() + new String(new char[]{',', ' '}) + end2.getX() + new String(new char[]{',', ' '}) + end2.getY() + new String(new char[]{',', ' '}) + x1 + new String(new char[]{',', ' '}) + y1 + new String(new char[]{',', ' '}) + x2 + new String(new char[]{',', ' '}) + y2 + new String(new char[]{',', ' '}) + rPoint2 + new String(new char[]{')'}));
                // If the lines do not cross, the effect falls back to the body centre rather than
                // the head.
                rPoint = new Position(getCenterX2(), getCenterY2());
            } else {
                rPoint = rPoint2;
            }
        } else {
            rPoint = new Position(getCenterX2(), getHeadY());
        }
        for (int i = 0; i < attacks; i++) {
            // The first effect lands exactly on rPoint. Later ones are shifted by -4 to 4 pixels
            // on each axis.
            int x3 = i > 0 ? (int) Math.round((Math.random() * 8.0d) - 4.0d) : 0;
            int y3 = i > 0 ? (int) Math.round((Math.random() * 8.0d) - 4.0d) : 0;
            int x4 = rPoint.getX() + x3;
            int y4 = rPoint.getY() + y3;
            if (this.opacity > 0.0d) {
                // This block and the next each call isExpired, and every call can clear
                // cacheSlots. Both blocks together are limited to about three records per second
                // unless the attacker is a HumanPlayer.
                if (i < 3 && (!this.cacheSlots.isExpired() || (opponent instanceof HumanPlayer))) {
                    SpriteInstance si1 = new SpriteInstance(SpriteFactory.getSpriteCacheH());
                    // When onVehicle is null, sourceElevation must be non-null here, or reading
                    // the elevation fails.
                    final AnimatedEffect iEffect = new AnimatedEffect(si1, x4 - (si1.getSprite().getWidth() / 2), (y4 + (onVehicle != null ? onVehicle.getElevation() : sourceElevation.getElevation())) - (si1.getSprite().getHeight() / 2), Integer.valueOf(onVehicle != null ? onVehicle.getElevation() : sourceElevation.getElevation()));
                    // The two effects use opposite depth rules. This one goes behind when the
                    // opponent is lower on screen, the next when the opponent is higher.
                    if (opponent.getY() > getY()) {
                        iEffect.setBehindCharacter();
                    }
                    // This effect is added after a 25-tick delay, while the second one is added at
                    // once.
                    new ScheduledTask() {
                        @Override
                        public void onTick() {
                            MapScreen.getInstance().addDrawable(iEffect);
                        }
                    }.scheduleIn(25);
                    this.cacheSlots.record();
                }
                if (i < 3 && heightFromViewer <= 0 && (!this.cacheSlots.isExpired() || (opponent instanceof HumanPlayer))) {
                    SpriteInstance si = new SpriteInstance(SpriteFactory.createOrientedSprite(Orientation.between(opponent.getCenterX2(), opponent.getCenterY2(), getCenterX2(), getCenterY2(), getOrientation())));
                    final AnimatedEffect iEffect2 = new AnimatedEffect(si, x4 - (si.getSprite().getWidth() / 2), (y4 + (onVehicle != null ? onVehicle.getElevation() : sourceElevation.getElevation())) - (si.getSprite().getHeight() / 2), Integer.valueOf(onVehicle != null ? onVehicle.getElevation() : sourceElevation.getElevation()));
                    if (opponent.getY() < getY()) {
                        iEffect2.setBehindCharacter();
                    }
                    // Effects after the first are spread by ±15 degrees and wrapped into 0 to 360.
                    // For example, 5 - 12 = -7 becomes 353.
                    double oAngle = angle;
                    if (i > 0) {
                        oAngle += (Math.random() * 30.0d) - 15.0d;
                    }
                    if (oAngle < 0.0d) {
                        oAngle += 360.0d;
                    }
                    if (oAngle > 360.0d) {
                        oAngle -= 360.0d;
                    }
                    Position vPosition = new Position(0, 0);
                    // The travel distance is 3 to 9 (3 to 12 for a shotgun), truncated to an int.
                    // The velocity is the offset from the foot to that point.
                    GeometryUtil.setPointOnCircle(getX(), getFootY(), (int) oAngle, (int) (3.0d + (Math.random() * (opponent.getWeaponType().equals(WeaponType.SHOTGUN) ? 9 : 6))), vPosition);
                    float dx = vPosition.getX() - getX();
                    float dy = vPosition.getY() - getFootY();
                    si.setVelocityProfile(new Sprite.SpriteVelocityProfile(Float.valueOf(dx), Float.valueOf(dy), 10, attacks > 1 ? 75 : 100, false));
                    MapScreen.getInstance().addDrawable(iEffect2);
                    this.cacheSlots.record();
                }
            }
            // Random effects are limited to two per second by attackTimes. Elevated hits qualify
            // only with four or five attacks. Shotgun pellets pass about 30% of the time, other
            // weapons about 70%.
            if (!this.attackTimes.isExpired()) {
                boolean showEffect;
                if (heightFromViewer > 0) {
                    showEffect = attacks > 3;
                } else if (opponent.getWeaponType().equals(WeaponType.SHOTGUN)) {
                    showEffect = Math.random() > 0.699999988079071d;
                } else {
                    showEffect = Math.random() > 0.30000001192092896d;
                }
                if (showEffect) {
                    spawnRandomEffect();
                    this.attackTimes.record();
                }
            }
        }
        // The flash restarts unless the hit is elevated and the character height is zero or less.
        if (heightFromViewer > 0) {
            if (getCharacterHeight() <= 0) {
                return;
            }
        }
        this.flashEffect = new TransitionHolder();
    }

    /**
     * A fixed-size list of engine times with the newest at index 0. Its last slot holds the oldest
     * of the most recent records.
     */
    private static class TimestampRing {
        private int[] timestamps;

        public TimestampRing(int length) {
            this.timestamps = new int[length];
        }

        /**
         * True while the oldest recorded timestamp is less than a second old; the ring is cleared in that case.
         */
        public boolean isExpired() {
            // Slots start at zero, so before engine time 1000 the check is true even with no
            // records.
            int time = MapScreen.getGameEngine().getTime();
            int[] iArr = this.timestamps;
            boolean expired = time - iArr[iArr.length - 1] < 1000;
            if (expired) {
                for (int i = 0; i < this.timestamps.length; i++) {
                    this.timestamps[i] = 0;
                }
            }
            return expired;
        }

        /**
         * Shifting drops the oldest time. After records at 100, 400 and 700, the ring is [700,
         * 400, 100], and at time 900 isExpired is true because 900 - 100 < 1000.
         */
        public void record() {
            int[] iArr = this.timestamps;
            for (int i = iArr.length - 1; i > 0; i--) {
                iArr[i] = iArr[i - 1];
            }
            iArr[0] = MapScreen.getGameEngine().getTime();
        }
    }

    /**
     * Unchecked; performTransaction logs it and turns it into the checked
     * NotValidStateForTransaction.
     */
    public static class NotValidStateTransition extends RuntimeException {
        private static final long serialVersionUID = 1;

        public NotValidStateTransition(String s) {
            super(s);
        }
    }
}
