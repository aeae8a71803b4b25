package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.pathfinding.PathRequestManager;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.WeaponSpriteSet;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Mapper;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.util.collection.RandomPicker;

/**
 * Base for characters on the map. It anchors a character popup and receives collision callbacks
 * from the map physics.
 */
public abstract class AbstractPlayer implements CharacterPopup.Anchor, MapPhysics.CollisionListener {

    /**
     * Volatile, so a state change is visible to every thread that reads it.
     */
    private volatile CharacterState currentState;

    /**
     * Vehicle orientation from the last seat recalculation. It is null until the first one.
     */
    private Orientation facing;

    /**
     * Paths to a door of the vehicle for the given seat. The callback runs only when no door can
     * be reached. When a path is found, enterVehicleRoute takes over instead. A hidden vehicle is
     * rejected before any path is requested.
     */
    private void hitAtSeat(final VehicleInstance vehicleInstance, final boolean forcePath, SeatPosition seat, final Callback callback) {
        if (vehicleInstance.isHidden()) {
            throw new IllegalStateException(new String(new char[]{'T', 'r', 'y', (char) Math.abs(105),
                    (char) (int) Math.abs(110.0F), 'g', ' ', (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(32L), (char) Math.abs(101), (char) Math.abs(110),
                    (char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(108L),
                    (char) (int) Math.abs(111L), (char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0), 'e',
                    (char) Math.abs(100), (char) Math.abs(32), (char) (int) Math.abs(118L), (char) (int) Math.abs(101L),
                    'h', (char) (int) Math.abs(105.0F), 'c', 'l', 'e'}));
        }

        // Door positions are stored per vehicle orientation and are relative to the vehicle's own
        // coordinates.
        VehicleMetaData.WheelPositions positions = vehicleInstance.getMetaData().doorPositions.get(vehicleInstance.getOrientation());

        CallbackParam afterPath = new CallbackParam<PathRequestManager.PathResult>() {
            @Override
            public void perform(PathRequestManager.PathResult pathResult) {
                // The path arrives asynchronously. If the character got into a vehicle meanwhile,
                // the result is dropped and the callback is not run.
                if (getVehicle() != null) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(65L), 'l', (char) (int) Math.abs(114.0F), 'e',
                            (char) (int) Math.abs(97L), 'd', 'y', (char) Math.abs(32), (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(110L), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L),
                            (char) (int) Math.abs(114.0F), 'e', 'd', (char) Math.abs(32), (char) Math.abs(118),
                            (char) (int) Math.abs(101.0F), 'h', 'i', 'c', (char) (int) Math.abs(108.0F),
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(44.0F), (char) Math.abs(32),
                            (char) (int) Math.abs(115L), (char) (int) Math.abs(107.0), (char) (int) Math.abs(105.0F),
                            (char) (int) Math.abs(112.0F), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(105L),
                            (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F)}));
                    return;
                }

                // tryEachPosition passes null once every door position has failed.
                if (pathResult == null || pathResult.getWayPoints() == null) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(78L), (char) (int) Math.abs(111L),
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0), (char) Math.abs(97),
                            (char) Math.abs(116), (char) Math.abs(104), (char) (int) Math.abs(32.0), 'f', 'o', 'u',
                            (char) (int) Math.abs(110.0), (char) (int) Math.abs(100L), (char) Math.abs(32),
                            (char) Math.abs(116), (char) (int) Math.abs(111.0), ' ', (char) Math.abs(118),
                            (char) Math.abs(101), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0),
                            (char) (int) Math.abs(99.0), (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0F),
                            (char) (int) Math.abs(32.0), 'd', (char) (int) Math.abs(111L), 'o', 'r'}));
                    if (callback != null) {
                        callback.perform();
                    }
                } else {
                    enterVehicleRoute(vehicleInstance, forcePath, seat, pathResult);
                }
            }
        };

        Position position;

        // Only the four seat positions are handled. Any other value throws.
        if (seat.equals(SeatPosition.FRONT_LEFT)) {
            position = positions.wheelFrontLeft;
        } else if (seat.equals(SeatPosition.FRONT_RIGHT)) {
            position = positions.wheelFrontRight;
        } else if (seat.equals(SeatPosition.BACK_LEFT)) {
            position = positions.wheelRearLeft;
        } else if (seat.equals(SeatPosition.BACK_RIGHT)) {
            position = positions.wheelRearRight;
        } else {
            throw new IllegalArgumentException();
        }

        // The requested seat's door is tried first, followed by all four doors in a fixed order.
        tryEachPosition(afterPath, vehicleInstance, position, positions.wheelRearLeft, positions.wheelFrontRight, positions.wheelRearRight, positions.wheelFrontLeft);
    }

    /**
     * Picks a spot on a ring around the origin. With usePathBlocking, only spots with an unblocked
     * path to the target count. The acceptable callback filters spots except in the random pick
     * without path blocking. Returns null when nothing qualifies.
     */
    public static Position findNearestPosition(MapInstanceAbstract map, Position originPosition, int radius, int trialIncrement, int trialRangeMin, boolean randomize, boolean mustBeInViewport, Rectangle boundingRectangle, Position targetPosition, int trialRadiusWidth, int trialRadiusHeight, boolean isElevated, boolean usePathBlocking, MapInstanceAbstract.MapQueryAbstract query, Mapper<Position, Boolean> acceptableCallback) {
        if (usePathBlocking && targetPosition == null) {
            throw new IllegalArgumentException(new String(new char[]{'I', (char) (int) Math.abs(102.0),
                    (char) (int) Math.abs(32L), (char) Math.abs(102), (char) (int) Math.abs(105L), (char) Math.abs(110),
                    (char) (int) Math.abs(100.0), 'i', (char) Math.abs(110), 'g', (char) (int) Math.abs(32.0), 'u',
                    (char) (int) Math.abs(110.0F), 'o', (char) (int) Math.abs(98.0F), (char) (int) Math.abs(115L),
                    (char) (int) Math.abs(116.0F), 'r', (char) Math.abs(117), 'c', (char) Math.abs(116),
                    (char) Math.abs(101), 'd', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112L), 'o', 's', 'i',
                    (char) (int) Math.abs(116L), 'i', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(99L), 'u', 'r', (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0),
                    (char) Math.abs(110), (char) Math.abs(116), ' ', (char) (int) Math.abs(112L), 'o', 's', 'i',
                    (char) (int) Math.abs(116.0F), 'i', 'o', (char) (int) Math.abs(110.0F), ' ',
                    (char) (int) Math.abs(109.0F), 'u', 's', (char) Math.abs(116), (char) (int) Math.abs(32.0F),
                    (char) Math.abs(98), 'e', (char) (int) Math.abs(32.0), (char) (int) Math.abs(115L),
                    (char) (int) Math.abs(112.0F), (char) (int) Math.abs(101.0F), 'c', 'i',
                    (char) (int) Math.abs(102.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(100L)}));
        }

        // trialRangeMin is the start angle, and trialIncrement is the step in degrees.
        List<Position> trials = findCandidatePositions(map, originPosition, radius, trialIncrement, trialRangeMin, mustBeInViewport, boundingRectangle, trialRadiusWidth, trialRadiusHeight, isElevated, query);

        if (randomize) {
            new RandomPicker<Position>().shuffle(trials);
        }

        Position best = null;

        int smallestDistance = Integer.MAX_VALUE;

        // Randomize without path blocking skips scoring entirely and picks at random below.
        if (!randomize || usePathBlocking) {
            MapInstanceAbstract.MapQueryAbstract mapQuery2 = map.getQuery();

            Integer targetPositionElevationPosition = null;
            for (Position trial : trials) {
                int currX = trial.getRoundedX();
                int currY = trial.getRoundedY();
                if (acceptableCallback == null || acceptableCallback.perform(trial)) {
                    if (usePathBlocking) {

                        // Get targetPosition point
                        int targetX = targetPosition.getRoundedX() + (boundingRectangle != null ? boundingRectangle.getMinX2() : 0);
                        int targetY = targetPosition.getRoundedY() + (boundingRectangle != null ? boundingRectangle.getMinY2() : 0);

                        // Elevation at the target point is looked up once
                        if (targetPositionElevationPosition == null) {
                            targetPositionElevationPosition = mapQuery2.getElevationAt(targetX, targetY);
                        }

                        int tempElevation = mapQuery2.getElevationAt(currX, currY);
                        // The path check always uses the human player's bounds, whatever the size
                        // of this character.
                        if (mapQuery2.isPathBlocked(targetX, targetY, targetPositionElevationPosition, currX, currY, tempElevation, HumanPlayer.BOUNDS.getWidth(), HumanPlayer.BOUNDS.getHeight(), true)) {
                            continue;
                        }
                        // With randomize, the first reachable spot in shuffled order wins rather
                        // than the nearest one.
                        if (randomize) {
                            return trial;
                        }
                    }

                    // Distance is measured from the target's own point, not the offset point used
                    // for blocking. targetPosition must therefore be non-null whenever a trial
                    // gets this far.
                    int distance = GeometryUtil.distance(targetPosition.getRoundedX(), targetPosition.getRoundedY(), currX, currY);
                    // On equal distances the earlier trial is kept.
                    if (best == null || distance < smallestDistance) {
                        best = trial;
                        smallestDistance = distance;
                    }
                }
            }
        }

        Position out;
        if (usePathBlocking) {
            out = best;
        } else {
            if (!randomize) {
                out = best;
            } else {
                // The ends of the list are half as likely. With 3 trials, rounding random*2 gives
                // indices 0, 1 and 2 with chances 25%, 50% and 25%.
                out = trials.isEmpty() ? null : trials.get((int) Math.round(Math.random() * (trials.size() - 1)));
            }
        }
        return out;
    }

    /**
     * The door offset is relative to the vehicle, and half the character's bounds is subtracted.
     * For example, vehicle (100,200), offset (10,40) and bounds 20x30 give target (100,225).
     */
    private void scheduleAtPosition(VehicleInstance vehicleInstance, Position position, CallbackParam<PathRequestManager.PathResult> param) {
        int targetX = vehicleInstance.getX() + position.getRoundedX() - getBounds2().getWidth() / 2;
        int targetY = vehicleInstance.getY() + position.getRoundedY() - getBounds2().getHeight() / 2;
        PathRequestManager.getInstance().requestPathWithFlag(getCenterX3(), getCenterY(), targetX, targetY, AbstractPlayer.this, true, param, false);
    }

    // Requests a path to each position in turn until one is found or all have been tried
    private void tryEachPosition(CallbackParam<PathRequestManager.PathResult> finalCallback, final VehicleInstance instance, final Position... positions) {
        // Counts the requests made so far and doubles as the index of the next position. positions
        // must not be empty.
        final ValueHolder<Integer> counter = new ValueHolder<>(0);

        CallbackParam next = new CallbackParam<PathRequestManager.PathResult>() {
            @Override
            public void perform(PathRequestManager.PathResult result) {
                // result must be non-null here, because its waypoints are read right away.
                counter.value++;
                PathRequestManager.PathResult actualResult = result;
                if (actualResult.getWayPoints() == null) {
                    // A position remains at index counter.value.
                    if (positions.length >= counter.value + 1) {
                        Position position = positions[counter.value];
                        scheduleAtPosition(instance, position, this);
                        return;
                    }
                    // A null result tells the final callback that every position failed.
                    actualResult = null;
                } else {
                    // The logged count is the number of requests made. A path found on the third
                    // position logs 3.
                    Log.debug(new String(new char[]{'F', 'o', 'u', (char) (int) Math.abs(110L), (char) Math.abs(100),
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(112L), 'a', 't', 'h',
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(116L), (char) Math.abs(111),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0),
                            'l', (char) Math.abs(101), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100.0), 'o',
                            'o', 'r', (char) (int) Math.abs(32L), (char) (int) Math.abs(97L), 'f',
                            (char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(114.0), ' '})
                            + String.valueOf((Object) counter.value) + new String(new char[]{(char) Math.abs(32),
                            (char) Math.abs(97), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(116.0), 'e',
                            (char) (int) Math.abs(109.0), (char) (int) Math.abs(112.0F), (char) Math.abs(116),
                            (char) (int) Math.abs(40L), 's', ')', (char) (int) Math.abs(32L), (char) Math.abs(102),
                            (char) Math.abs(111), (char) (int) Math.abs(114L), ' ', (char) Math.abs(99),
                            (char) Math.abs(104), (char) (int) Math.abs(97L), (char) Math.abs(114),
                            (char) (int) Math.abs(97L), (char) Math.abs(99), (char) (int) Math.abs(116L),
                            (char) Math.abs(101), 'r', ' ', '['}) + AbstractPlayer.this
                            + new String(new char[]{(char) (int) Math.abs(93L)}));
                }
                finalCallback.perform(actualResult);
            }
        };

        Position position = positions[counter.value];
        scheduleAtPosition(instance, position, next);
    }

    // Positions on a circle around the origin that are not blocked and, if required, lie in the viewport
    public static List<Position> findCandidatePositions(MapInstanceAbstract map, Position originPosition, int radius, int angleIncrement, int angle, boolean mustBeInViewport, Rectangle boundingRectangle, int viewportCheckWidth, int viewportCheckHeight, boolean isElevated, MapInstanceAbstract.MapQueryAbstract query) {
        List<Position> candidates = new ArrayList<>();
        // angleIncrement must be positive or the loop never ends. Starting at 0 with a step of 45
        // yields up to 8 candidates.
        for (; angle < 360; angle += angleIncrement) {
            Position candidate = GeometryUtil.pointAtAngle(originPosition, angle, radius);
            int x = candidate.getRoundedX();
            int y = candidate.getRoundedY();
            int offsetY = 0;
            int offsetX = boundingRectangle != null ? boundingRectangle.getMinX2() : 0;
            if (boundingRectangle != null) {
                offsetY = boundingRectangle.getMinY2();
            }
            // The blocking test uses the candidate shifted by the bounding rectangle's minimum
            // corner and the rectangle's size, or a 1x1 area when there is no rectangle. The
            // viewport test uses the unshifted point. Candidates are returned unshifted.
            if (!query.isAreaBlocked(x + offsetX, y + offsetY, boundingRectangle != null ? boundingRectangle.getWidth() : 1, boundingRectangle != null ? boundingRectangle.getHeight() : 1,
                    isElevated, null, null) && (!mustBeInViewport || PrivabexEngineCoreLoader.getInstance().getViewport().intersects(new Rectangle(x, y, viewportCheckWidth, viewportCheckHeight)))) {
                candidates.add(candidate);
            }
        }
        return candidates;
    }

    private boolean isDeadState(CharacterState state) {
        // && binds tighter than ||. Falling dead always counts, but being hit by a vehicle counts
        // only at zero or less health.
        return state instanceof StateDeadFalling || state instanceof StateHitByVehicle && getHealth() <= 0;
    }

    static class StateDeadFalling extends CharacterState {

        /**
         * The character that caused this death.
         */
        public AbstractPlayer killedBy;

        public StateDeadFalling(AbstractPlayer context, AbstractPlayer killedBy) {
            super(context, true);
            this.killedBy = killedBy;
        }
    }

    static class StateHitByVehicle extends CharacterState {

        /**
         * Starts false.
         */
        boolean nudged;
        VehicleInstance vehicle;
        boolean isWithWeapon;

        public StateHitByVehicle(AbstractPlayer context, VehicleInstance vehicle, boolean isWithWeapon) {
            super(context, true);
            this.vehicle = vehicle;
            this.isWithWeapon = isWithWeapon;
        }
    }

    // Whether the direction between the two points lies within 70 degrees of the side the seat is on
    public static boolean isFacingPosition(VehicleInstance vehicleInstance, SeatPosition seat, Position fromPoint, Position toPoint) {
        // The seat side is the vehicle orientation rotated two steps: counterclockwise for left
        // seats, clockwise for right seats.
        boolean left = seat.isLeft();
        Orientation seatOrientation;
        Orientation orientation = vehicleInstance.getOrientation();

        if (left) {
            seatOrientation = orientation.rotateCounterClockwise().rotateCounterClockwise();
        }  else {
            seatOrientation = orientation.rotateClockwise().rotateClockwise();
        }

        // The points go to angleBetween as (toPoint, fromPoint). The 70-degree limit is inclusive.
        return GeometryUtil.angularDistance(GeometryUtil.angleBetween(toPoint, fromPoint), seatOrientation.getDegrees()) <= 70.0;

    }

    private RectangleMutable hitBox = new RectangleMutable();
    private boolean active;
    private Orientation targetOrientation;
    private boolean isMoving;

    /**
     * Position at which the collision areas were last computed.
     */
    private int cachedX;
    private int cachedY;

    private CharacterTargetableAreaMapArea targetableArea;

    private RectangleMutable areaNormal = new RectangleMutable();
    private RectangleMutable areaExtended = new RectangleMutable();

    /**
     * One instance is reused and returned by every updateSeatPosition call.
     */
    private PositionAndOrientation placement = new PositionAndOrientation(0,0, null);

    // Area in front of the character, recalculated only after the character has moved
    private Rectangle updateCollisionArea(boolean resizable) {
        // The returned rectangles are the shared fields, so callers see them change on the next
        // recalculation.
        if (cachedX != getX() || cachedY != getY()) {
            Rectangle boundingRect = getCollisionBounds();
            Orientation cardinalOrientation = getOrientation();

            if (cardinalOrientation.isEastward()) {
                // For x=100 and width 20, the normal area runs from 75 with width 90. The extended
                // area starts one body width later at 95 with width 70.
                int width = Math.round(boundingRect.getWidth() * 3.0F + 30);
                areaNormal.setBounds(boundingRect.getMinX2() - 25, boundingRect.getMinY2() - 5, width, boundingRect.getHeight() + 10);
                areaExtended.copyBounds(areaNormal);
                areaExtended.setX(areaExtended.getMinX2() + boundingRect.getWidth());
                areaExtended.setWidth(areaExtended.getWidth() - boundingRect.getWidth());
            } else if (cardinalOrientation.isWestward()) {
                // For x=100 and width 20, width is 85 and x is round(100-5-60)+20 = 55. The
                // extended area keeps x and drops 20 of the width.
                int width = Math.round(boundingRect.getWidth() * 3.0F) + 25;
                areaNormal.setBounds(Math.round(boundingRect.getMinX2() - 5 - boundingRect.getWidth() * 3.0F) + boundingRect.getWidth(), boundingRect.getMinY2() - 5, width, boundingRect.getHeight() + 10);
                areaExtended.copyBounds(areaNormal);
                areaExtended.setWidth(areaExtended.getWidth() - boundingRect.getWidth());
            } else if (cardinalOrientation.isNorthward()) {
                int height = Math.round(boundingRect.getHeight() * 3.0F) + 25;
                areaNormal.setBounds(boundingRect.getMinX2() - 5, Math.round(boundingRect.getMinY2() - 5 - boundingRect.getHeight() * 3.0F) + boundingRect.getHeight(), boundingRect.getWidth() + 5, height);
                areaExtended.copyBounds(areaNormal);
                areaExtended.setHeight(areaExtended.getHeight() - boundingRect.getHeight());
            } else if (cardinalOrientation.isSouthward()) {
                int height = Math.round(boundingRect.getHeight() * 3.0F + 30);
                areaNormal.setBounds(boundingRect.getMinX2(), boundingRect.getMinY2() - 25, boundingRect.getWidth() + 10, height);
                areaExtended.copyBounds(areaNormal);
                areaExtended.setY(areaExtended.getMinY2() + boundingRect.getHeight());
                areaExtended.setHeight(areaExtended.getHeight() - boundingRect.getHeight());
            } else {
                // Reached only when the orientation reports none of the four directions.
                throw new IllegalStateException();
            }
            cachedX = this.getX();
            cachedY = this.getY();
        }
        if (resizable) {
            return areaExtended;
        } else {
            return areaNormal;
        }
    }

    private MapInstanceAbstract map;

    /**
     * Folds each diagonal onto its counterclockwise neighbour: NE to N, SE to E, SW to S and NW to
     * W.
     */
    public static Orientation toCardinalOrientation(Orientation orientation) {
        if (orientation.equals(Orientation.NORTH)) {
            return orientation;
        } else if (orientation.equals(Orientation.NORTHEAST)) {
            return Orientation.NORTH;
        } else if (orientation.equals(Orientation.EAST)) {
            return orientation;
        } else if (orientation.equals(Orientation.SOUTHEAST)) {
            return Orientation.EAST;
        } else if (orientation.equals(Orientation.SOUTH)) {
            return orientation;
        } else if (orientation.equals(Orientation.SOUTHWEST)) {
            return Orientation.SOUTH;
        } else if (orientation.equals(Orientation.WEST)) {
            return orientation;
        } else if (orientation.equals(Orientation.NORTHWEST)) {
            return Orientation.WEST;
        } else {
            throw new IllegalArgumentException(new String(new char[]{(char) (int) Math.abs(85.0),
                    (char) (int) Math.abs(110L), (char) (int) Math.abs(107.0), 'n', (char) (int) Math.abs(111.0F), 'w',
                    (char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(111.0), (char) Math.abs(114), 'i',
                    (char) (int) Math.abs(101.0), 'n', (char) (int) Math.abs(116.0), (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(116.0), 'i', (char) (int) Math.abs(111.0), (char) Math.abs(110),
                    (char) (int) Math.abs(32L), '\''}) + orientation + new String(new char[]{(char) Math.abs(39)}));
        }
    }

    public static boolean isWestSide(Orientation cardinalOrientation) {
        // True for northwest, west and southwest.
        return cardinalOrientation.equals(Orientation.NORTHWEST) || cardinalOrientation.equals(Orientation.WEST)
                || cardinalOrientation.equals(Orientation.SOUTHWEST);
    }

    // Placement of the character in its vehicle, recalculated when orientations or the weapon state change
    private PositionAndOrientation updateSeatPosition() {
        // Must be called only while in a vehicle, because the vehicle is dereferenced right away.
        VehicleInstance vehicle = getVehicle();
        // Orientation is cleared on every call. It is set again only when the vehicle has turned
        // by exactly one step since the last recalculation.
        placement.setOrientation(null);
        boolean actionState = isDrawing() || isArmed() || isHolstering();

        // Compares against the vehicle orientation, character orientation and action state saved
        // at the last recalculation. When nothing differs, the previous position is returned
        // unchanged.
        boolean vehicleChanged = !vehicle.getOrientation().equals(facing) || !getOrientation().equals(targetOrientation);
        boolean actionChanged = actionState != isMoving;

        if (vehicleChanged || actionChanged) {
            if (facing != null) {
                // The vehicle turned one step counterclockwise, so the character turns the same
                // way.
                if (facing.equals(vehicle.getOrientation().rotateClockwise())) {
                    this.placement.setOrientation(getOrientation().rotateCounterClockwise());
                } else if (facing.equals(vehicle.getOrientation().rotateCounterClockwise())) {
                    this.placement.setOrientation(getOrientation().rotateClockwise());
                }
            }

            Position position;

            // While handling a weapon, the character is placed so that the weapon's reload offset
            // lands on the seat's world position.
            if (actionState) {
                Position offset = WeaponSpriteSet.getReloadPosition(getWeaponType(), getCachedResource(), getOrientation());
                position = getVehicle().getSeatWorldPosition(getSeat());
                placement.getPosition().setIntegerCoordinates(
                        position.getRoundedX() - offset.getRoundedX(),
                        position.getRoundedY() - offset.getRoundedY()
                );
            } else {
                position = new Position(0, 0);
                if (SeatPosition.FRONT_LEFT.equals(getSeat()) || SeatPosition.FRONT_RIGHT.equals(getSeat())) {
                    // Front seats read a fixed seat position. Other seats give assignSeat a fresh
                    // (0,0) Position, and whatever it holds afterwards is used.
                    position = vehicle.getSeatPosition(getSeat());
                } else {
                    vehicle.assignSeat(this, position);
                }

                // Centres the character on the seat point. Seat (50,80) with size 20x40 gives
                // (40,60).
                placement.getPosition().setIntegerCoordinates(position.getRoundedX() - getWidth() / 2, position.getRoundedY() - getHeight() / 2);
            }

            // Saved last, because the comparisons above need the previous values.
            facing = vehicle.getOrientation();
            targetOrientation = getOrientation();
            isMoving = actionState;
        }
        return placement;
    }

}
