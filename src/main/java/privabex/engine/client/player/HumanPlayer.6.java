package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.util.BiFunction;
import privabex.engine.client.util.Log;

public class HumanPlayer extends AbstractPlayer implements
		AbstractPlayer.PlayerHandle, AbstractPlayer.AttackRecordHolder {

	/** The last recorded position of the player. */
	private Position lastPosition4;

	/** The offset x. */
	private float offsetX;

	/** The offset y. */
	private float offsetY;

	private volatile int blinkCount;

	/** The map query used for collision checks. */
	private MapInstanceAbstract.MapQueryAbstract mapQuery5;

	/** Orientation of the active auto-route while driving. */
	private volatile Orientation driveOrientation;

	/**
	 * Returns the shape's origin x when the flag is true, else its origin y.
	 */
	private static BiFunction<Shape, Boolean, Integer> shapeDimension = new BiFunction<Shape, Boolean, Integer>() {

		@Override
		public Integer apply(Shape in1, Boolean in2) {
			return (in2 ? in1.getOriginX() : in1.getOriginY());
		}
	};

	/**
	 * Returns the shape's span x when the flag is true, else its span y.
	 */
	private static BiFunction<Shape, Boolean, Integer> originYOrX = new BiFunction<Shape, Boolean, Integer>() {

		@Override
		public Integer apply(Shape in1, Boolean in2) {
			return (in2 ? in1.getSpanX() : in1.getSpanY());
		}
	};

	/**
	 * Inclusive at both ends; it is always false when a is greater than b.
	 */
	private boolean isBetween(int value, int a, int b) {
		return (value >= a) && (value <= b);
	}

	/**
	 * Looks the vehicle up by its effective id and respawns that instance. If no instance is
	 * found, nothing happens.
	 */
	private void refreshVehicle(Vehicle v) {
		VehicleInstance vehicleReplacement = mapQuery2.findVehicle(v.getEffectiveId());
		if (vehicleReplacement == null) {
			return;
		}
		spawnVehicle(vehicleReplacement);
	}

	/**
	 * Repositions all workers.
	 *
	 * @param onlyIds
	 *            the only ids
	 */
	private void repositionWorkers(List<Long> onlyIds,
			boolean teleportToProximityEvenIfVisible) {
		Log.debug(new String(new char[]{(char) (int) Math.abs(82.0F), 'e', (char) (int) Math.abs(115.0F),
				(char) (int) Math.abs(101.0), (char) (int) Math.abs(116.0F), 't', (char) (int) Math.abs(105.0F), 'n',
				(char) (int) Math.abs(103L), ' ', 'w', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114L),
				(char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(115L)}));

		// Every worker status must resolve to a player on the map; a null result fails at
		// isDismissed.
		for (WorkerStatus status : getProfile().getWorkerStatuses()) {

			Gangster worker = (Gangster) MapScreen.getInstance().getMap()
					.findPlayer(status.getWorker());

			if (worker.isDismissed()) {
				continue;
			}

			// Respawn dead workers near the player.

			if (!teleportToProximityEvenIfVisible && worker.isDead()
					&& worker.isTargetingGangster()
					&& (onlyIds == null || onlyIds.contains(worker.label() == null ? 1L
							: worker.label().getEntityId()))
					&& (!equals(worker.label()) || !PrivabexEngineCoreLoader.getInstance()
							.getViewportRectangle()
							.intersects(worker.getBounds()))) {

				// Reached only when teleporting is off and the worker is dead and targeting.
				// onlyIds null means every worker, and a null label counts as id 1. The worker
				// must also be either not equal to the label or outside the viewport. The
				// candidate spot is searched around this player.
				Position position = computeAlternatePosition(this, 120, 30,
						true, false);

				if (position == null) {
					Log.debug(new String(new char[]{(char) (int) Math.abs(78.0), (char) (int) Math.abs(111.0),
							(char) (int) Math.abs(32L), (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0),
							(char) (int) Math.abs(118L), (char) Math.abs(105), (char) (int) Math.abs(118.0F),
							(char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(108.0), 'o',
							(char) (int) Math.abs(99.0), 'a', 't', (char) (int) Math.abs(105.0F),
							(char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F), (char) Math.abs(32),
							(char) (int) Math.abs(102.0), 'o', (char) (int) Math.abs(117L),
							(char) (int) Math.abs(110.0F), (char) (int) Math.abs(100.0), ' ',
							(char) (int) Math.abs(110.0), (char) (int) Math.abs(101.0), 'a', 'r',
							(char) (int) Math.abs(32L), 'p', (char) Math.abs(108), (char) (int) Math.abs(97L), 'y',
							(char) (int) Math.abs(101.0F), (char) Math.abs(114), ',', (char) (int) Math.abs(32.0F), 'p',
							(char) (int) Math.abs(117.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(116.0),
							(char) (int) Math.abs(105.0F), 'n', (char) Math.abs(103), ' ',
							(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0), ' ', 'p',
							(char) (int) Math.abs(108.0F), (char) Math.abs(97), (char) (int) Math.abs(121.0),
							(char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L), (char) (int) Math.abs(39L),
							(char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L), (char) Math.abs(112),
							(char) (int) Math.abs(111.0F), 's', (char) (int) Math.abs(105L), (char) Math.abs(116),
							(char) Math.abs(105), 'o', (char) (int) Math.abs(110L)}));
					// If no free spot is found, the worker is placed on the player's own
					// coordinates rather than skipped.
					position = new Position(getX(), getY());
				}

				Log.debug(new String(new char[]{'R', (char) (int) Math.abs(101L), (char) (int) Math.abs(118L),
						(char) (int) Math.abs(105.0), (char) Math.abs(118), 'i', (char) Math.abs(110),
						(char) Math.abs(103), (char) (int) Math.abs(32.0), 's', (char) (int) Math.abs(111L), 'l',
						(char) Math.abs(100), (char) (int) Math.abs(105.0), (char) (int) Math.abs(101.0F), 'r', ' ',
						(char) (int) Math.abs(91.0)}) + worker + new String(new char[]{(char) Math.abs(93)}));

				// Respawn comes before the move so the new coordinates apply to the live worker.
				// The offsets are zeroed so no old sub-position shifts it.
				worker.respawn();
				worker.setY(position.getRoundedX());
				worker.setX(position.getRoundedY());
				worker.getOffset().setX(0);
				worker.getOffset().setY(0);
			}

			// "Far" means more than 1.5 viewport widths from the player; an 800-wide viewport
			// gives 1200.
			if (!worker.isDead()
					&& GeometryUtil.distance(getX(), getY(),
							worker.getX(), worker.getY()) > (PrivabexEngineCoreLoader.getInstance().getViewportRectangle()
							.getWidth() * 1.5d)) {

				// The worker is way too far away.
				if (status.hasAmmo()) {
					// Workers that are engaged, busy or whose stored location is in view are left
					// alone.
					if (worker.isEngaged()
							|| worker.isBusy()
							|| PrivabexEngineCoreLoader.getInstance().getViewportRectangle()
									.intersects(new Rectangle(status.getWorker().getLocation().getRoundedX(), status.getWorker().getLocation()
											.getRoundedY(), worker.getWidth(), worker
											.getHeight()))) {
						continue;
					}

					if (worker.isDead()) {
						worker.respawn();
					}

					// With ammo, the worker goes back to its home position and home orientation.
					worker.setY(worker.getHomePosition().getRoundedX());
					worker.setX(worker.getHomePosition().getRoundedY());
					worker.turnTo(worker.getHomeOrientation());
				} else {

					// Reposition nearest.

					Position position = computeAlternatePosition(this, 120, 30,
							true, false);

					// Unlike the respawn branch, a failed search here skips the worker, with no
					// fallback.
					if (position == null) {
						continue;
					}

					if (worker.isDead()) {
						worker.respawn();
					}

					worker.setY(position.getRoundedX());
					worker.setX(position.getRoundedY());
				}

				// Offsets are cleared after either branch moves the worker.
				worker.getOffset().setX(0);
				worker.getOffset().setY(0);
			}
		}
	}

	/**
	 * Relocate the player if the player is in a collision.
	 *
	 * @return true, if successful
	 */
	private boolean relocateToFreeSpace() {

		// Phase one tries the collision rectangles in order, and phase two runs a widening search
		// when none is free.
		boolean suitable = false;

		Rectangle disembarkQuad = null;

		if (getCollisionRects() != null) {
			for (int i = 0; i < getCollisionRects().length; i++) {
				disembarkQuad = getCollisionRects()[i];

				// A null entry ends the scan, as if the array ended there.
				if (disembarkQuad == null) {
					break;
				}

				// Occupied rectangles are skipped; this player is passed so it does not count
				// against itself.
				if (mapQuery5.isOccupied(disembarkQuad.getMinX2(), disembarkQuad
						.getMinY2(), disembarkQuad.getWidth(), disembarkQuad
						.getHeight(), true, this, null)) {
					continue;
				}

				Log.debug(new String(new char[]{'R', 'e', 'p', (char) (int) Math.abs(111.0F), 's',
						(char) (int) Math.abs(105.0F), 't', (char) (int) Math.abs(105.0), 'o',
						(char) (int) Math.abs(110.0), 'i', (char) Math.abs(110), (char) (int) Math.abs(103.0),
						(char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0F),
						(char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0), (char) Math.abs(121),
						(char) Math.abs(101), (char) (int) Math.abs(114.0), (char) (int) Math.abs(32L),
						(char) Math.abs(117), (char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0F),
						(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0),
						(char) (int) Math.abs(112.0F), (char) (int) Math.abs(111.0F), 's', 'i',
						(char) (int) Math.abs(116.0), (char) Math.abs(105), 'o', (char) Math.abs(110),
						(char) (int) Math.abs(32.0F), 't', 'r', (char) (int) Math.abs(97L),
						(char) (int) Math.abs(105.0), (char) (int) Math.abs(108.0F)}));
				suitable = true;
				break;
			}

			Log.debug(new String(new char[]{(char) (int) Math.abs(67.0), (char) (int) Math.abs(111.0),
					(char) (int) Math.abs(117.0F), (char) (int) Math.abs(108.0), 'd', (char) Math.abs(32),
					(char) Math.abs(110), 'o', (char) (int) Math.abs(116.0F), (char) Math.abs(32),
					(char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F), (char) Math.abs(112),
					(char) (int) Math.abs(111.0F), 's', (char) Math.abs(105), (char) Math.abs(116),
					(char) (int) Math.abs(105.0F), 'o', (char) (int) Math.abs(110L), ' ', 'p',
					(char) (int) Math.abs(108.0F), (char) (int) Math.abs(97.0), 'y', 'e',
					(char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(117L), 's',
					(char) Math.abs(105), (char) (int) Math.abs(110L), (char) Math.abs(103),
					(char) (int) Math.abs(32.0), (char) Math.abs(112), (char) (int) Math.abs(111L),
					(char) (int) Math.abs(115L), 'i', (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0),
					'o', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0), 't', 'r', 'a',
					(char) (int) Math.abs(105.0F), (char) (int) Math.abs(108L)}));
		}

		if (!suitable) {
			// Radii run from 20 to 600 in steps of 20, that is, 30 rings. The first unblocked
			// candidate of the smallest ring wins.
			int step = 20;

			for (int radius = step; radius <= 600; radius += step) {
				List<Position> positions = AbstractPlayer
						.findCandidatePositions(getMapInstance(),
								getCharacter().getPosition(), radius, 30, 0,
								false, getBounds2(), getBounds2()
										.getWidth(),
								getBounds2().getHeight(), true, mapQuery2);

				for (Position candidate : positions) {

					// Turns the candidate position into a bounds rectangle by adding the bounds'
					// min offsets; line 303 undoes that offset.
					disembarkQuad = new Rectangle(candidate.getRoundedX()
							+ getBounds2().getMinX2(), candidate
							.getRoundedY()
							+ getBounds2().getMinY2(), getBounds2()
							.getWidth(), getBounds2().getHeight());

					if (!getMapInstance().isBlocked(disembarkQuad)) {
						Log.debug(new String(new char[]{'R', (char) (int) Math.abs(101.0F), 'p', 'o', (char) Math.abs(115),
								(char) (int) Math.abs(105L), (char) Math.abs(116), (char) Math.abs(105),
								(char) Math.abs(111), (char) (int) Math.abs(110.0F), (char) Math.abs(105),
								(char) (int) Math.abs(110.0), 'g', (char) Math.abs(32), (char) (int) Math.abs(112.0),
								(char) (int) Math.abs(108L), (char) (int) Math.abs(97.0), (char) Math.abs(121),
								(char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(32.0F), (char) Math.abs(116),
								'o', (char) (int) Math.abs(32.0F), (char) Math.abs(110), 'e',
								(char) (int) Math.abs(97L), (char) (int) Math.abs(114.0F), 'e',
								(char) (int) Math.abs(115.0), 't', (char) Math.abs(32), (char) Math.abs(97), 'v',
								(char) Math.abs(97), (char) Math.abs(105), 'l', (char) (int) Math.abs(97L), 'b', 'l',
								'e', (char) (int) Math.abs(32.0F), 'p', (char) Math.abs(111),
								(char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0F), 't',
								(char) (int) Math.abs(105.0F), (char) Math.abs(111), 'n'}));
						suitable = true;
						break;
					}
				}

				if (suitable) {
					break;
				}
			}
		}

		if (suitable) {
			Log.debug(new String(new char[]{(char) Math.abs(82), 'e', (char) (int) Math.abs(112.0),
					(char) (int) Math.abs(111.0F), (char) Math.abs(115), 'i', (char) (int) Math.abs(116.0F),
					(char) (int) Math.abs(105L), 'o', (char) (int) Math.abs(110.0), (char) (int) Math.abs(105L), 'n',
					'g', (char) (int) Math.abs(32.0F), (char) Math.abs(116), (char) (int) Math.abs(111L), ' ',
					(char) (int) Math.abs(91.0F)}) + disembarkQuad + new String(new char[]{(char) Math.abs(93),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(40L), (char) (int) Math.abs(99.0),
					(char) (int) Math.abs(117.0), 'r', (char) (int) Math.abs(114L), (char) Math.abs(101), 'n',
					(char) (int) Math.abs(116.0F), (char) (int) Math.abs(32L), (char) Math.abs(61),
					(char) (int) Math.abs(32.0)}) + getCollisionBounds() + new String(new char[]{(char) (int) Math.abs(41.0F)}));

			setY(disembarkQuad.getMinX2() - getBounds2().getMinX2());
			setX(disembarkQuad.getMinY2() - getBounds2().getMinY2());

			// Remember the new position and the current offset.

			lastPosition4.setX(getX());
			lastPosition4.setY(getY());

			// The current offset is stored with the new position.
			offsetX = getOffset().getX();
			offsetY = getOffset().getY();

			startBlinking();

			return true;
		}

		return false;
	}

	/**
	 * A task starts only if the player is not drawing, holstering, dead or hurt, the map is not
	 * idle, and the caller says the task is not already running.
	 */
	private boolean canStartTask(boolean taskHasNotAlreadyBeenStarted) {
		return !(isDrawing() || isHolstering() || isDead() || isHurt())
				&& !PrivabexEngineCoreLoader.getInstance().isMapIdle()
				&& (taskHasNotAlreadyBeenStarted);
	}

	private boolean startDrivingRoute(Orientation inputOrientation,
			Integer suggestedX) {

		// The current state must be StateDriving, or the cast throws ClassCastException. A
		// passenger triggers IllegalStateException.
		if (!((StateDriving) getCurrentState()).driver) {
			throw new IllegalStateException(new String(new char[]{'S', (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(116L), (char) (int) Math.abs(116.0), 'i', 'n', (char) (int) Math.abs(103.0),
					(char) Math.abs(32), 'r', (char) Math.abs(111), 'u', (char) Math.abs(116),
					(char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0F), 'o',
					(char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0), (char) Math.abs(112), 'l',
					(char) (int) Math.abs(97L), (char) (int) Math.abs(121.0), (char) (int) Math.abs(101.0F), 'r',
					(char) (int) Math.abs(39.0), (char) (int) Math.abs(115.0), (char) Math.abs(32), 'v', 'e', 'h',
					(char) (int) Math.abs(105.0F), (char) (int) Math.abs(99L), 'l', (char) Math.abs(101), ',',
					(char) (int) Math.abs(32L), 'b', (char) Math.abs(117), (char) (int) Math.abs(116L),
					(char) (int) Math.abs(32.0), 'p', 'l', (char) (int) Math.abs(97.0), 'y', (char) Math.abs(101),
					(char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(105L),
					(char) (int) Math.abs(115.0), ' ', 'n', 'o', (char) Math.abs(116), (char) (int) Math.abs(32L),
					(char) Math.abs(116), 'h', (char) Math.abs(101), (char) (int) Math.abs(32.0F), 'd',
					(char) Math.abs(114), 'i', (char) Math.abs(118), (char) (int) Math.abs(101.0F),
					(char) (int) Math.abs(114.0)}));
		}

		Log.debug(new String(new char[]{'S', 'e', (char) (int) Math.abs(116.0F), 't', (char) (int) Math.abs(105.0),
				(char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0), ' ', (char) Math.abs(97),
				(char) (int) Math.abs(117.0F), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111L),
				(char) Math.abs(45), 'r', 'o', (char) (int) Math.abs(117L), 't', (char) (int) Math.abs(101.0F), ' ',
				'f', (char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F),
				(char) Math.abs(118), 'e', (char) Math.abs(104), (char) Math.abs(105), 'c', (char) Math.abs(108),
				(char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), 'i', (char) Math.abs(110),
				(char) (int) Math.abs(32.0F), (char) (int) Math.abs(111L), (char) Math.abs(114), (char) Math.abs(105),
				'e', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(97L),
				(char) Math.abs(116), 'i', 'o', (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0)})
				+ inputOrientation);

		// The engine is reset and driveOrientation cleared before any early return, so a failed
		// call leaves no active orientation. Only a null orientation clears the state's route; the
		// other early returns leave it as it was.
		MapScreen.getGameEngine().reset();

		driveOrientation = null;

		if (inputOrientation == null) {
			((StateDriving) getCurrentState()).setRoute(null);
			return false;
		}

		final MapArea area = mapQuery2.findArea(getVehicle2()
				.getBounds(), inputOrientation);

		if (area == null) {
			return false;
		}

		final int tOffset = computeOffsetInArea(area, inputOrientation);
		// true picks the x axis (origin x, span x, centre x) for areas wider than tall; otherwise
		// the y axis is used.
		final boolean direction = (area.getWidth() > area.getHeight());

		// areaStart is the shape origin along the chosen axis, and areaEnd is that origin plus the
		// span.
		final int areaStart = shapeDimension.apply(area.getShape(), direction);
		final int areaEnd = shapeDimension.apply(area.getShape(), direction)
				+ originYOrX.apply(area.getShape(), direction);

		final VehicleInstance v = getVehicle2();
		final int originPosition = (direction ? v.getCenterX() : v
				.getCenterY());

		// Clamp the vehicle position to the bounds of the area.

		final int targetPosition = originPosition <= areaStart ? areaStart
				: originPosition >= areaEnd ? areaEnd : originPosition;

		int endPosition;

		if (suggestedX != null) {
			endPosition = (int) suggestedX;

			final int distanceToNewPosition = endPosition - originPosition;

			// A suggested end closer than 200 to the vehicle is pushed out in the travel
			// direction, so it ends up at least 200 away. Example: origin 1000, suggested 1050,
			// EAST: 50 away, so 150 is added and the end is 1200.
			if (Math.abs(distanceToNewPosition) < 200) {
				endPosition += (200 - Math.abs(distanceToNewPosition))
						* ((inputOrientation.equals(Orientation.EAST) || inputOrientation
								.equals(Orientation.SOUTH)) ? 1 : -1);
			}

		} else if (inputOrientation.equals(Orientation.WEST)
				|| inputOrientation.equals(Orientation.NORTH)) {
			endPosition = areaStart + 150;

			// targetPosition exceeds originPosition only when the vehicle is before areaStart,
			// that is, already past the area for this heading, so no route is made.
			if (targetPosition > originPosition) {
				return false;
			}

		} else if ((inputOrientation.equals(Orientation.EAST) || inputOrientation
				.equals(Orientation.SOUTH))) {
			endPosition = areaEnd - 150;

			// The mirror case: the vehicle lies beyond areaEnd, so no route is made.
			if (targetPosition < originPosition) {
				return false;
			}
		} else {
			// Only the four compass orientations are accepted.
			throw new IllegalArgumentException(new String(new char[]{(char) (int) Math.abs(85L), 'n',
					(char) (int) Math.abs(115L), 'u', (char) (int) Math.abs(112.0), (char) (int) Math.abs(112.0),
					(char) Math.abs(111), (char) (int) Math.abs(114.0), 't', 'e', (char) Math.abs(100), ' ', 'o',
					(char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0F), 'e', (char) (int) Math.abs(110L),
					't', (char) Math.abs(97), 't', (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0), 'n',
					' '}) + inputOrientation);
		}

		List<Route.WayPoint> wps = new ArrayList<Route.WayPoint>();
		wps.add(makeWayPoint(Math.min(targetPosition, endPosition), tOffset, direction));

		// Intermediate waypoints every 100 units; the strict "<" keeps the maximum from being
		// added twice. Example: 300 to 650 gives 300, 400, 500, 600, 650; 300 to 500 gives 300,
		// 400, 500.
		for (int k = 1; (Math.min(targetPosition, endPosition) + k * 100) < Math.max(targetPosition, endPosition); ++k) {
			wps.add(makeWayPoint(Math.min(targetPosition, endPosition) + k * 100, tOffset, direction));
		}

		wps.add(makeWayPoint(Math.max(targetPosition, endPosition), tOffset, direction));

		// Reverse path.

		if (targetPosition > endPosition) {
			Collections.reverse(wps);
		}

		// Drop the leading waypoints that are close to the vehicle.

		for (Iterator<Route.WayPoint> it = wps.iterator(); it.hasNext();) {
			Route.WayPoint wp = it.next();
			if (GeometryUtil.distance(wp.getX(), wp.getY(),
					getVehicle2().getCenterX(), getVehicle2()
							.getCenterY()) < 200) {
				it.remove();
			} else {
				break;
			}
		}

		// Every waypoint may have been dropped, as on a short route; then no route is set.
		if (wps.isEmpty()) {
			return false;
		}

		((StateDriving) getCurrentState()).setRoute(new Route(wps));
		// Set only after the route is stored, so a non-null value always comes with a route.
		driveOrientation = inputOrientation;
		Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), 'u', (char) Math.abs(99), 'c',
				(char) (int) Math.abs(101.0F), (char) (int) Math.abs(115L), (char) (int) Math.abs(102.0),
				(char) (int) Math.abs(117.0F), (char) Math.abs(108), (char) (int) Math.abs(108L), 'y',
				(char) (int) Math.abs(32.0F), (char) Math.abs(115), (char) (int) Math.abs(101L), 't',
				(char) Math.abs(32), (char) (int) Math.abs(97L), (char) Math.abs(117), 't',
				(char) (int) Math.abs(111.0), (char) Math.abs(45), (char) (int) Math.abs(114L),
				(char) (int) Math.abs(111L), (char) (int) Math.abs(117L), 't', 'e', ' ', (char) (int) Math.abs(102L),
				(char) Math.abs(111), (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(118.0),
				(char) (int) Math.abs(101.0), (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0),
				(char) (int) Math.abs(99L), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0),
				(char) (int) Math.abs(32.0F), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F),
				(char) (int) Math.abs(32L), 'o', (char) (int) Math.abs(114.0), (char) (int) Math.abs(105L),
				(char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(116L), 'a', 't', 'i',
				(char) (int) Math.abs(111.0), 'n', (char) (int) Math.abs(32L)}) + inputOrientation);
		return true;
	}

}
