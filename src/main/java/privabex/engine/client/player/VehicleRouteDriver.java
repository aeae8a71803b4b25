/*
 * Drives a character's vehicle along a route that carries a pedestrian route id, as a state
 * layered on the parent in-vehicle idle state. The game calls updateRouteState each update. It
 * sets the owner's moving flag when the vehicle has sat still for more than 40 seconds since its
 * last waypoint. During a forced-passage window it jolts the vehicle and plays sounds. When the
 * route's last waypoint lies outside the map bounds, it parks the vehicle near that point and runs
 * the route's completion callback. beginForcedPassage opens the window; while it is open, the
 * overrides at the end lift the forward speed limit and skip obstacle detection. The halt and
 * waypoint hooks, shouldHalt and the update share the halt and yield flags and the waypoint
 * stopwatch.
 */
package privabex.engine.client.player;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.RemoteVehicleInfo;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.comet.CometMessageSender;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.w.Stopwatch;

/**
 * The parent is always built with false as its second argument and the driver in the front-left
 * seat.
 */
class VehicleRouteDriver extends AbstractPlayer.StateIdleInVehicle {
	/**
	 * Time since the last waypoint was reached. It is null until the first waypoint of the current
	 * route, and it is cleared again by setRoute and on exit to the offscreen state. The 40-second
	 * stall check is skipped while it is null.
	 */
	private volatile Stopwatch waypointTimer;
	/**
	 * Wall-clock millis at which the forced-passage window opens. It starts at 0, so the window is
	 * closed until beginForcedPassage runs.
	 */
	private volatile long pauseUntil;
	/**
	 * Engine tick after which the next random jolt may happen during forced passage.
	 */
	private volatile int nextCheckTick;
	/**
	 * Cleared at the start of every updateRouteState and set by onHalt, so it reports only halts
	 * seen since the last update.
	 */
	private volatile boolean haltRequested;
	/**
	 * Set from outside. It is read only by shouldHalt, and only counts in a multiplayer session
	 * that has a host.
	 */
	private volatile boolean yieldRequested;
	/**
	 * Time of the last end-of-route parking check, used to run that check at most once per second.
	 */
	private long lastRouteCheck;
	/**
	 * Players that pedestrianInPath chose to drive past. The set is emptied whenever the vehicle
	 * leaves the enlarged area around the viewport, so each pedestrian gets a fresh roll later.
	 */
	private Set<AbstractPlayer> ignoredPlayers = new HashSet<>();
	private Navigable owner;

	/**
	 * owner must be non-null, because owner.getTarget() is evaluated for the super call before any
	 * check runs. A null route, or one without a pedestrian route id, is rejected with an
	 * IllegalArgumentException whose message includes the owner.
	 */
	public VehicleRouteDriver(Navigable owner, VehicleInstance instance, Route route) {
		super(owner.getTarget(), false, instance, SeatPosition.FRONT_LEFT);
		if (route == null) {
			throw new IllegalArgumentException(new String(new char[]{(char) Math.abs(82), 'o', (char) (int) Math.abs(117L), (char) (int) Math.abs(116.0F), 'e',
					(char) (int) Math.abs(32L), (char) (int) Math.abs(110L), (char) (int) Math.abs(111.0), 't',
					(char) (int) Math.abs(32.0F), 's', (char) (int) Math.abs(112L), 'e', 'c', (char) Math.abs(105),
					(char) (int) Math.abs(102.0F), (char) (int) Math.abs(105L), (char) Math.abs(101), 'd',
					(char) (int) Math.abs(32.0), 'f', (char) Math.abs(111), (char) (int) Math.abs(114.0F),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(118.0), (char) (int) Math.abs(101L),
					(char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0F),
					(char) (int) Math.abs(108.0), (char) Math.abs(101), ' ', (char) (int) Math.abs(114L),
					(char) (int) Math.abs(111.0), (char) Math.abs(117), 't', 'e', ' ', (char) (int) Math.abs(110.0),
					(char) (int) Math.abs(97.0), 'v', 'i', (char) Math.abs(103), 'a', (char) (int) Math.abs(116L),
					(char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0F), ' ', 's',
					(char) (int) Math.abs(116L), (char) (int) Math.abs(97L), (char) (int) Math.abs(116.0F), 'e',
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0), (char) Math.abs(111),
					(char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99L), 'h',
					(char) Math.abs(97), (char) (int) Math.abs(114.0), 'a', (char) Math.abs(99),
					(char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0), ' ',
					(char) (int) Math.abs(91.0F)}) + owner + new String(new char[]{(char) Math.abs(93)}));
		}
		// The pedestrian route id is needed later, because updateRouteState hands it to
		// parkVehicle when the route ends.
		if (route.getPedestrianRouteId() == null) {
			throw new IllegalArgumentException(new String(new char[]{(char) (int) Math.abs(82.0), 'o', (char) Math.abs(117), (char) (int) Math.abs(116.0),
					(char) Math.abs(101), (char) (int) Math.abs(32.0), (char) (int) Math.abs(73.0),
					(char) (int) Math.abs(68L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(110.0),
					(char) (int) Math.abs(111.0), (char) Math.abs(116), (char) (int) Math.abs(32L), 's', 'e',
					(char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(111),
					(char) (int) Math.abs(110L), ' ', 'r', (char) (int) Math.abs(111.0F), 'u',
					(char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0),
					(char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0F), ' ', (char) (int) Math.abs(118.0F),
					(char) (int) Math.abs(101L), 'h', (char) Math.abs(105), (char) Math.abs(99),
					(char) (int) Math.abs(108.0F), 'e', (char) Math.abs(32), (char) (int) Math.abs(114L), 'o',
					(char) Math.abs(117), (char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(110.0F), 'a', (char) (int) Math.abs(118.0F), (char) Math.abs(105),
					(char) Math.abs(103), 'a', (char) Math.abs(116), 'i', 'o', (char) Math.abs(110),
					(char) Math.abs(32), (char) (int) Math.abs(115L), 't', (char) (int) Math.abs(97.0),
					(char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(102L), (char) Math.abs(111), (char) Math.abs(114), ' ',
					(char) (int) Math.abs(99.0F), 'h', (char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0F), 'a',
					(char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0F), (char) Math.abs(101),
					(char) Math.abs(114), (char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0F)}) + owner
					+ new String(new char[]{(char) (int) Math.abs(93L)}));
		}
		// owner is stored before setRoute so that setRoute's own exception messages can include
		// it.
		this.owner = owner;
		setRoute(route);
		// Leaving for the offscreen state drops the stopwatch, so time spent offscreen never
		// counts toward the 40-second stall check.
		this.addBeforeExitCallback(new CallbackParam<AbstractPlayer.CharacterState>() {
			@Override
			public void perform(AbstractPlayer.CharacterState characterState) {
				if (characterState instanceof AbstractPlayer.StateOffscreen) {
					waypointTimer = null;
				}
			}
		});
	}

	/**
	 * True only if onHalt reported a halt after the most recent updateRouteState cleared the flag.
	 */
	public boolean isHaltRequested() {
		return haltRequested;
	}

	boolean isYieldRequested() {
		return yieldRequested;
	}

	// True during the 15 seconds following the end of the pause.
	boolean isForcedPassageActive() {
		// Example: pauseUntil = 10000. At 9800 the call returns false, because the pause is still
		// running. At 12000 it returns true. At 25000 it returns false, since 15000 ms have
		// passed.
		return pauseUntil < System.currentTimeMillis() && System.currentTimeMillis() - pauseUntil < 15000L;
	}

	/**
	 * Always returns null, so it never requests a state change; all its work is done through side
	 * effects on the owner, vehicle and sounds.
	 */
	AbstractPlayer.CharacterState updateRouteState() {
		haltRequested = false;
		// Stall check: the owner is not moving, a waypoint has been reached, and more than 40000
		// ms have passed since then or since the last restart. The owner's moving flag is then
		// set.
		if (!owner.isMoving() && waypointTimer != null && waypointTimer.elapsed() > 40_000) {
			Log.debug(new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(73.0F),
					(char) (int) Math.abs(32.0), 'v', 'e', 'h', (char) Math.abs(105), 'c', (char) (int) Math.abs(108L),
					(char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), 's', (char) (int) Math.abs(116L), 'r',
					(char) (int) Math.abs(97.0), (char) (int) Math.abs(110.0), 'd', 'e', 'd',
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0)}) + getVehicle()
					+ new String(new char[]{(char) (int) Math.abs(93.0F)}));
			owner.setMoving(true);
		}
		// Stop here when the character is dead or the route has no waypoints; this also makes the
		// last-waypoint lookup below safe.
		if (owner.getTarget().isDead() || getRoute() == null || getRoute().getWaypoints().isEmpty()) {
			return null;
		}
		Rectangle rectangle = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
		// The test area is the viewport grown by half its size on each side. Example: a viewport
		// at (100, 200) of size 800x600 gives an area at (-300, -100) of size 1600x1200.
		boolean bb = RectangleUtil.rectanglesIntersect(rectangle.getMinX2() - rectangle.getWidth() / 2, rectangle.getMinY2() - rectangle.getHeight() / 2, 2 * rectangle.getWidth(), 2 * rectangle.getHeight(), getVehicle().getX(), getVehicle().getY(), getVehicle().getWidth(), getVehicle().getHeight());
		// Far from view, ignored pedestrians are forgotten.
		if (!bb) {
			ignoredPlayers.clear();
		}
		// Jolts happen only during forced passage, near the view, and once the tick passes
		// nextCheckTick.
		if (isForcedPassageActive() && bb && MapScreen.getGameEngine().getCurrentTick() > nextCheckTick) {
			getVehicle().applyRandomJolt();
			// The next jolt is scheduled 800 to 3299 ticks ahead, because (int)(random*2500)
			// ranges from 0 to 2499.
			nextCheckTick = MapScreen.getGameEngine().getCurrentTick() + 800 + (int) (Math.random() * 2500);
			// Sound plays only when the vehicle overlaps the real viewport. About 80% of the time
			// it is a random body-hit sound (random > 0.2), otherwise hudTrackE.
			if (rectangle.intersectsRectangle(getVehicle().getX(), getVehicle().getY(), getVehicle().getWidth(), getVehicle().getHeight())) {
				MapScreen.getGameEngine().getSoundManager().playSound(Math.random() > 0.2 ? MapScreen.getGameEngine().getSoundManager().randomBodyHitSound() : SoundManager.hudTrackE);
			}
		}
		Route.WayPoint lastWaypoint = getRoute().getWaypoints().get(getRoute().getWaypoints().size() - 1);
		// Parking routes are excluded. End-of-route parking only starts when the final waypoint,
		// tested as a 1x1 point, lies outside the map bounds.
		if (!(getRoute() instanceof AbstractPlayer.VehicleRouteParking) && character.getMapInstance().isOutOfBounds(lastWaypoint.getX(), lastWaypoint.getY(), 1, 1)) {
			if (getRoute().getPedestrianRouteId() != null) {
				long now = System.currentTimeMillis();
				// Throttled, so the distance and parking-spot queries run at most once every 1000
				// ms.
				if (now - lastRouteCheck > 1000) {
					lastRouteCheck = now;
					int distance = GeometryUtil.distanceBetween(getVehicle().getCenter(), lastWaypoint.getPosition());
					Orientation finalOrientation = Orientation.between(vehicle.getCenterX(), vehicle.getCenterY(), lastWaypoint.getX(), lastWaypoint.getY(), null);
					// Parking starts only when the vehicle is more than 20 and less than 700 away
					// from the last waypoint and already faces the orientation from its centre
					// toward that waypoint. Example: distance 350 while facing the point starts
					// parking; distance 15 does not.
					if (distance < 700 && distance > 20 && vehicle.getOrientation().equals(finalOrientation)) {
						Log.debug(new String(new char[]{(char) (int) Math.abs(80.0), (char) Math.abs(97),
								(char) (int) Math.abs(114L), (char) Math.abs(107), (char) (int) Math.abs(105.0F),
								(char) Math.abs(110), (char) Math.abs(103), (char) Math.abs(32),
								(char) (int) Math.abs(78.0), (char) (int) Math.abs(80L), (char) (int) Math.abs(67L),
								' ', (char) Math.abs(118), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(104.0F),
								(char) Math.abs(105), 'c', (char) Math.abs(108), (char) Math.abs(101),
								(char) (int) Math.abs(32.0), 'a', (char) (int) Math.abs(116L), ' ',
								(char) (int) Math.abs(101L), 'n', 'd', (char) Math.abs(32), 'o', 'f', ' ',
								(char) Math.abs(114), (char) (int) Math.abs(111.0), (char) (int) Math.abs(117.0F),
								(char) Math.abs(116), (char) Math.abs(101), ' ', (char) (int) Math.abs(91L)})
								+ getVehicle() + new String(new char[]{(char) (int) Math.abs(93.0)}));
						// Asks the map for a parking spot for this vehicle.
						PositionAndOrientation targetPositionAndOrientation = character.getMapInstance().createQuery().getVehicleParkingSpot(vehicle, null);
						// With no spot, a spot at the current centre, or a spot closer than 20,
						// the vehicle parks where it is, keeping its current centre and
						// orientation.
						if (targetPositionAndOrientation == null || new Position(vehicle.getCenterX(), vehicle.getCenterY()).equals(targetPositionAndOrientation.getPosition()) || GeometryUtil.distanceBetween(getVehicle().getCenter(), targetPositionAndOrientation.getPosition()) < 20) {
							Log.debug(new String(new char[]{(char) (int) Math.abs(84L), (char) Math.abs(97), 'r',
									(char) Math.abs(103), (char) (int) Math.abs(101L), (char) (int) Math.abs(116.0),
									(char) Math.abs(32), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(112.0F),
									'o', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0), 'f',
									(char) (int) Math.abs(111.0), (char) Math.abs(114), (char) Math.abs(32),
									(char) Math.abs(112), 'a', 'r', 'k', (char) (int) Math.abs(105.0F),
									(char) Math.abs(110), (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F),
									'w', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(115L),
									(char) (int) Math.abs(32.0F), 'e', (char) (int) Math.abs(105L), 't',
									(char) Math.abs(104), (char) Math.abs(101), (char) (int) Math.abs(114.0F),
									(char) (int) Math.abs(32.0F), 'n', (char) (int) Math.abs(117L),
									(char) (int) Math.abs(108L), 'l', (char) (int) Math.abs(32L), 'o',
									(char) (int) Math.abs(114.0F), (char) Math.abs(32), (char) Math.abs(118), 'e',
									(char) (int) Math.abs(114.0F), 'y', (char) (int) Math.abs(32.0F), 'c', 'l', 'o',
									(char) (int) Math.abs(115.0F), (char) (int) Math.abs(101.0),
									(char) (int) Math.abs(44.0), (char) Math.abs(32), (char) (int) Math.abs(112.0),
									(char) (int) Math.abs(97.0F), 'r', 'k', (char) Math.abs(105),
									(char) (int) Math.abs(110.0), (char) (int) Math.abs(103L),
									(char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0), (char) Math.abs(116),
									' ', (char) (int) Math.abs(99L), 'u', 'r', (char) (int) Math.abs(114.0F), 'e',
									(char) Math.abs(110), 't', (char) (int) Math.abs(32.0F), (char) Math.abs(112), 'o',
									(char) (int) Math.abs(115.0F), (char) (int) Math.abs(105L), 't', 'i',
									(char) (int) Math.abs(111L), 'n', (char) (int) Math.abs(44.0F), ' ',
									(char) Math.abs(99), 'u', 'r', (char) (int) Math.abs(114L),
									(char) (int) Math.abs(101L), 'n', 't', (char) (int) Math.abs(32L), 'p',
									(char) (int) Math.abs(111L), (char) Math.abs(115), (char) Math.abs(105), 't',
									(char) (int) Math.abs(105.0), (char) (int) Math.abs(111L),
									(char) (int) Math.abs(110.0), (char) (int) Math.abs(32L), (char) Math.abs(61), ' '})
									+ vehicle.getCenter() + new String(new char[]{(char) Math.abs(44),
									(char) (int) Math.abs(32L), (char) (int) Math.abs(116.0F),
									(char) (int) Math.abs(97L), (char) (int) Math.abs(114.0), 'g',
									(char) (int) Math.abs(101L), 't', (char) (int) Math.abs(32.0F), 's',
									(char) (int) Math.abs(112L), 'o', (char) Math.abs(116), (char) Math.abs(32),
									(char) (int) Math.abs(61.0), (char) (int) Math.abs(32L)}) + targetPositionAndOrientation);
							targetPositionAndOrientation = new PositionAndOrientation(vehicle.getCenterX(), vehicle.getCenterY(), vehicle.getOrientation());
						}
						Log.debug(new String(new char[]{(char) (int) Math.abs(69.0F), (char) Math.abs(110),
								(char) Math.abs(100), (char) (int) Math.abs(105.0F), 'n', 'g',
								(char) (int) Math.abs(32L), 'r', (char) (int) Math.abs(111.0), 'u',
								(char) Math.abs(116), (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0),
								(char) (int) Math.abs(117.0F), 's', 'i', 'n', (char) (int) Math.abs(103.0F),
								(char) Math.abs(32), (char) (int) Math.abs(112L), (char) Math.abs(97),
								(char) (int) Math.abs(114.0), (char) (int) Math.abs(107.0),
								(char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), 'g', ' ',
								(char) (int) Math.abs(115.0F), 'p', (char) (int) Math.abs(111L),
								(char) (int) Math.abs(116.0F), ' ', (char) Math.abs(91)}) + targetPositionAndOrientation
								+ new String(new char[]{']', (char) Math.abs(44), (char) (int) Math.abs(32L),
								(char) (int) Math.abs(99.0F), (char) (int) Math.abs(117L), (char) (int) Math.abs(114L),
								'r', 'e', 'n', (char) (int) Math.abs(116L), ' ', 'p', 'o', (char) Math.abs(115),
								(char) (int) Math.abs(105.0F), 't', 'i', 'o', (char) (int) Math.abs(110.0),
								(char) Math.abs(32), '=', (char) (int) Math.abs(32.0F), '['}) + vehicle.getPosition()
								+ new String(new char[]{(char) Math.abs(93)}));
						// The completion callback is read now, so the one that runs is the
						// callback of this route even if setRoute swaps the route before parking
						// finishes.
						final Callback completionCallback = getRoute().getCompletionCallback();
						character.parkVehicle(
								targetPositionAndOrientation.getPosition(),
								targetPositionAndOrientation.getOrientation(),
								getRoute().getPedestrianRouteId(),
								new Callback() {
									@Override
									public void perform() {
										Log.debug(new String(new char[]{(char) (int) Math.abs(80.0), (char) (int) Math.abs(97.0),
												(char) Math.abs(114), (char) (int) Math.abs(107L), (char) Math.abs(105), 'n',
												'g', (char) (int) Math.abs(32.0), 'p', (char) Math.abs(111),
												(char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0F), 't',
												(char) (int) Math.abs(105.0), (char) Math.abs(111),
												(char) (int) Math.abs(110.0F), 'i', 'n', 'g', (char) (int) Math.abs(32.0),
												(char) (int) Math.abs(102.0), (char) (int) Math.abs(105L),
												(char) (int) Math.abs(110L), 'i', (char) (int) Math.abs(115.0F), 'h',
												(char) Math.abs(101), (char) Math.abs(100), (char) (int) Math.abs(44.0),
												(char) Math.abs(32), (char) (int) Math.abs(99L), (char) Math.abs(117),
												(char) (int) Math.abs(114L), 'r', 'e', (char) Math.abs(110),
												(char) (int) Math.abs(116L), ' ', (char) (int) Math.abs(112L), 'o',
												(char) (int) Math.abs(115L), 'i', (char) (int) Math.abs(116L), 'i',
												(char) (int) Math.abs(111.0), 'n', (char) Math.abs(32), (char) Math.abs(61),
												' ', (char) (int) Math.abs(91.0F)}) + vehicle.getPosition()
												+ new String(new char[]{(char) (int) Math.abs(93.0F)}));
										// After parking finishes, the gear is reset before the
										// route's completion callback runs; a null callback is
										// skipped.
										vehicle.resetGear();
										if (completionCallback != null) {
											Log.debug(new String(new char[]{'E', (char) (int) Math.abs(120L), 'e',
													(char) Math.abs(99), (char) Math.abs(117), 't',
													(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
													(char) (int) Math.abs(103L), (char) (int) Math.abs(32L),
													(char) (int) Math.abs(111L), (char) Math.abs(114),
													(char) (int) Math.abs(105.0), (char) (int) Math.abs(103L),
													(char) (int) Math.abs(105.0), (char) (int) Math.abs(110L),
													(char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0),
													(char) (int) Math.abs(32L), (char) (int) Math.abs(114.0F), 'o', 'u',
													(char) Math.abs(116), (char) (int) Math.abs(101L), ' ', 'c',
													(char) (int) Math.abs(111.0F), 'm', (char) (int) Math.abs(112.0F),
													(char) (int) Math.abs(108L), (char) (int) Math.abs(101.0F),
													(char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L), 'o', 'n',
													(char) (int) Math.abs(32.0), (char) Math.abs(99),
													(char) (int) Math.abs(97.0), (char) (int) Math.abs(108L),
													(char) Math.abs(108), (char) (int) Math.abs(98L),
													(char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0F),
													(char) (int) Math.abs(107L)}));
											completionCallback.perform();
										}
									}
								}
						);
					}
				}
			}
		}
		// Reached on every path that did not return early; the result is the same null.
		return null;
	}

	/**
	 * Only in a multiplayer session with no host, and only when the window is not already open, is
	 * this vehicle's remote info sent out once.
	 */
	void beginForcedPassage() {
		if (!isForcedPassageActive() && MultiplayerManager.getInstance().getSessionId() != null && MultiplayerManager.getInstance().getHost() == null) {
			CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.UpdateVehicles(new HashSet<RemoteVehicleInfo>(Arrays.asList(getVehicle().toRemoteInfo(false)))));
		}
		// A closed window opens after a 600 ms pause. A call while the window is open restarts it
		// at once. Example: a call at t=1000 makes the window 1600 to 16600. A second call at
		// t=5000 moves it to 5000 to 20000.
		this.pauseUntil = System.currentTimeMillis() + (isForcedPassageActive() ? 0 : 600);
		// The first jolt comes 800 to 1799 ticks from now.
		this.nextCheckTick = MapScreen.getGameEngine().getCurrentTick() + 800 + (int) (Math.random() * 1000);
	}

	void setYieldRequested(boolean active) {
		yieldRequested = active;
	}

	@Override
	void onHalt(boolean halt, boolean resume) {
		if (resume && waypointTimer != null) {
			waypointTimer.restart();
		}
		if (halt) {
			haltRequested = true;
		}
	}

	@Override
	void onWaypointReached() {
		waypointTimer = new Stopwatch(false);
		if (getRoute().getWaypoints().isEmpty()) {
			owner.setBlocked(true);
		}
	}

	@Override
	void pedestrianInPath(AbstractPlayer otherPlayer) {
		if (getCharactersInPath().contains(otherPlayer) || ignoredPlayers.contains(otherPlayer)) {
			return;
		}
		if ((otherPlayer instanceof Pedestrian || otherPlayer instanceof RemotePedestrian) && otherPlayer.mapQuery2.getContainingOutOfBoundsAreas(otherPlayer.getCollisionBounds().getMinX2(), otherPlayer.getCollisionBounds().getMinY2(), otherPlayer.getCollisionBounds().getWidth(), otherPlayer.getCollisionBounds().getHeight(), true, otherPlayer, null, true).isEmpty() && Math.random() > 0.9) {
			ignoredPlayers.add(otherPlayer);
		} else {
			super.pedestrianInPath(otherPlayer);
		}
	}

	@Override
	void setRoute(Route route) {
		if (route == null) {
			throw new IllegalArgumentException(new String(new char[]{'S', (char) (int) Math.abs(101L),
					(char) (int) Math.abs(116.0), (char) Math.abs(116), (char) Math.abs(105), 'n', 'g', ' ',
					(char) Math.abs(114), 'o', (char) (int) Math.abs(117.0), 't', 'e', (char) (int) Math.abs(32.0),
					(char) (int) Math.abs(116.0F), (char) Math.abs(111), ' ', 'n', 'u', (char) Math.abs(108),
					(char) Math.abs(108), ' ', (char) (int) Math.abs(100L), (char) (int) Math.abs(117L),
					(char) (int) Math.abs(114L), 'i', (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0), ' ',
					(char) Math.abs(118), (char) (int) Math.abs(101.0F), (char) Math.abs(104), 'i', 'c',
					(char) (int) Math.abs(108L), (char) (int) Math.abs(101.0), (char) Math.abs(32), 'r',
					(char) (int) Math.abs(111.0), (char) (int) Math.abs(117L), (char) (int) Math.abs(116.0),
					(char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(110.0), (char) Math.abs(97),
					(char) Math.abs(118), (char) Math.abs(105), (char) Math.abs(103), 'a', (char) (int) Math.abs(116.0),
					(char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0), 'n', (char) Math.abs(32), '(', 's',
					(char) (int) Math.abs(104.0), (char) (int) Math.abs(111.0F), 'u', (char) (int) Math.abs(108.0F),
					'd', (char) (int) Math.abs(32L), (char) Math.abs(99), 'h', 'a', (char) (int) Math.abs(110.0),
					(char) Math.abs(103), (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(115.0F), 't', 'a', 't', (char) Math.abs(101), (char) Math.abs(32),
					(char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(115L), 't', 'e',
					(char) (int) Math.abs(97.0), (char) (int) Math.abs(100.0F), ')', (char) (int) Math.abs(44L),
					(char) (int) Math.abs(32L), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111L),
					(char) (int) Math.abs(114.0F), ' ', (char) (int) Math.abs(99.0), 'h', 'a',
					(char) (int) Math.abs(114L), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99L),
					(char) (int) Math.abs(116.0), (char) Math.abs(101), (char) Math.abs(114), ' ',
					(char) (int) Math.abs(91.0)}) + owner + new String(new char[]{(char) (int) Math.abs(93L)}));
		}
		if (route.getPedestrianRouteId() == null) {
			throw new IllegalArgumentException(new String(new char[]{(char) (int) Math.abs(83.0), (char) Math.abs(101),
					(char) (int) Math.abs(116.0F), 't', 'i', (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F),
					' ', (char) (int) Math.abs(114.0), 'o', 'u', 't', (char) Math.abs(101), ' ', (char) Math.abs(119),
					(char) (int) Math.abs(105L), 't', (char) (int) Math.abs(104L), (char) Math.abs(111), 'u',
					(char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0), (char) Math.abs(114), 'o',
					(char) (int) Math.abs(117L), (char) (int) Math.abs(116.0), 'e', ' ', (char) (int) Math.abs(73.0),
					'D', (char) Math.abs(32), 'd', (char) (int) Math.abs(117.0F), (char) (int) Math.abs(114L),
					(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F),
					(char) (int) Math.abs(32L), (char) Math.abs(118), (char) Math.abs(101),
					(char) (int) Math.abs(104.0), 'i', (char) Math.abs(99), (char) (int) Math.abs(108L),
					(char) Math.abs(101), (char) (int) Math.abs(32L), 'r', 'o', (char) Math.abs(117),
					(char) (int) Math.abs(116.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0), 'n',
					(char) Math.abs(97), (char) Math.abs(118), 'i', (char) (int) Math.abs(103L),
					(char) (int) Math.abs(97.0F), 't', (char) (int) Math.abs(105.0), (char) Math.abs(111),
					(char) (int) Math.abs(110.0), ',', (char) (int) Math.abs(32.0), 'f', 'o',
					(char) (int) Math.abs(114L), ' ', (char) (int) Math.abs(99.0), (char) (int) Math.abs(104.0F), 'a',
					(char) (int) Math.abs(114.0), (char) Math.abs(97), 'c', 't', (char) (int) Math.abs(101.0),
					(char) Math.abs(114), (char) (int) Math.abs(32.0), '['}) + owner
					+ new String(new char[]{(char) (int) Math.abs(93.0)}));
		}
		super.setRoute(route);
		waypointTimer = null;
	}

	@Override
	boolean shouldHalt() {
		if (owner.isAtTarget() || owner.isMoving()) {
			return true;
		}
		// In a session with a host, a yield request halts the vehicle. It also restarts the
		// stopwatch, so waiting to yield never triggers the 40-second stall check.
		if (MultiplayerManager.getInstance().getSessionId() != null && MultiplayerManager.getInstance().getHost() != null && yieldRequested) {
			if (waypointTimer != null) {
				waypointTimer.restart();
			}
			return true;
		}
		return false;
	}

	@Override
	boolean shouldNotLimitForwardSpeed() {
		return isForcedPassageActive();
	}

	@Override
	boolean shouldSkipObstacleDetection() {
		return isForcedPassageActive();
	}
}
