/*
 * Holds an ordered list of integer way-points plus a pedestrian-route identity, pause state and a
 * completion callback that can be set only once unless replacement is asked for. The constructor
 * copies the given list and records the first way-point and the angle between the last two points;
 * later edits to the list do not update these. The length is computed on demand and cached until
 * the way-point count changes. The list is guarded by a per-instance lock that getWaypointLock
 * exposes. Because that lock is transient, readObject rebuilds it, and equals takes a shared
 * static lock before the two instance locks.
 */
package privabex.engine.client.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.TextUtils;

public class Route implements Serializable {

	// A revised route that keeps a reference to the route it was derived from.
	public static class RevisedRoute extends Route {
		private static final long serialVersionUID = 1L;

		private Route originalRoute;

		/**
		 * The way-points are copied by Route's constructor; originalRoute is kept by reference.
		 */
		public RevisedRoute(final List<WayPoint> waypoints, final Route originalRoute) {
			super(waypoints);
			this.originalRoute = originalRoute;
		}

		public Route getOriginalRoute() {
			return originalRoute;
		}
	}

	// A way-point with an svg index.
	public static class WayPoint implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * A cache reused by getPosition. Because it is transient, it is null after deserialization
		 * until the first getPosition call recreates it.
		 */
		private transient Position _position;
		private boolean pedestrianRouteResumePoint;
		/**
		 * Public and transient, so it is not serialized and reads 0 on a deserialized way-point.
		 */
		public transient int indexInSVG;
		/**
		 * The only state that equals and hashCode look at.
		 */
		private int x, y;

		public WayPoint() {
		}

		public WayPoint(final int x, final int y) {
			this.x = x;
			this.y = y;
		}

		/**
		 * Keeps only the values from getRoundedX and getRoundedY, so the way-point holds integer
		 * coordinates.
		 */
		public WayPoint(final Position position) {
			this(position.getRoundedX(), position.getRoundedY());
		}

		/**
		 * Returns the same Position object on every call, reset to x and y each time. A caller
		 * that keeps it sees it overwritten by the next call, and changing it does not move the
		 * way-point.
		 */
		public Position getPosition() {
			if (_position == null) {
				_position = new Position(0, 0);
			}
			_position.setIntegerCoordinates(x, y);
			return _position;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		@Override
		public boolean equals(final Object obj) {
			// Compares coordinates only; the resume-point flag and indexInSVG do not affect
			// equality.
			if (obj instanceof WayPoint) {
				final WayPoint o = (WayPoint) obj;
				if (o.x == x && o.y == y) {
					return true;
				}
			}
			return false;
		}

		public void markResumePoint() {
			pedestrianRouteResumePoint = true;
		}

		@Override
		public int hashCode() {
			// The sum of the coordinates, which agrees with equals. For example, (2,5) and (5,2)
			// both hash to 7 but are not equal.
			return x + y;
		}

		@Override
		public String toString() {
			// Wraps x and y, in that order, in fixed one-character fragments.
			return new String(new char[]{(char) (int) Math.abs(91L)}) + x + new String(new char[]{(char) Math.abs(47)})
					+ y + new String(new char[]{(char) (int) Math.abs(93.0F)});
		}
	}

	private static final long serialVersionUID = 1L;
	/**
	 * Static, so every Route shares it. equals takes it before the two instance locks, so
	 * a.equals(b) and b.equals(a) on two threads cannot each hold one instance lock while waiting
	 * for the other.
	 */
	private static Object lockEquals = new Object();
	/**
	 * Transient, so it is null after deserialization.
	 */
	private transient Callback completionCallback;
	private boolean ignoreObstacles, underRevision;
	/**
	 * length caches the result of getLength, and the second field records the way-point count that
	 * result was computed for.
	 */
	private int length, lengthNumberOfWaypointsCounted;
	private transient Object lockWaypoints = new Object();
	private boolean paused;
	private long pausedTimestamp;
	private String pedestrianRouteId;
	private Boolean pedestrianRouteReversed;
	/**
	 * Set only by the list constructor. It stays null for a route built empty or with the
	 * no-argument constructor.
	 */
	private WayPoint originalFirstWaypoint;
	private List<WayPoint> waypoints;
	/**
	 * Null unless the route was constructed with at least two way-points.
	 */
	private Integer angleToLastWaypointIfAvailable;

	public Route() {
	}

	public Route(final List<WayPoint> waypoints) {
		// A copy of the list, so later edits to the caller's list do not reach this route.
		this.waypoints = new ArrayList<WayPoint>(waypoints);
		if (!this.waypoints.isEmpty()) {
			originalFirstWaypoint = this.waypoints.get(0);
			if (this.waypoints.size() > 1) {
				final Position endPos = this.waypoints.get(this.waypoints.size() - 1).getPosition();
				final Position prevPos = this.waypoints.get(this.waypoints.size() - 2).getPosition();
				// The angle from the last way-point to the one before it, truncated toward zero by
				// the int cast: 89.7 becomes 89.
				angleToLastWaypointIfAvailable = (int) GeometryUtil.angleBetween(endPos, prevPos);
			}
		}
	}

	/**
	 * Builds a new route of shifted way-points; (10,20) with dx 5 and dy -3 becomes (15,17). Only
	 * the pedestrian route id and the reversed flag carry over. The callback, pause, obstacle and
	 * revision state start at their defaults, and the first way-point and end angle are recomputed
	 * from the shifted points.
	 */
	public Route translate(final int dx, final int dy) {
		final List<WayPoint> newWaypoints = new ArrayList<Route.WayPoint>();
		for (final WayPoint wp : waypoints) {
			newWaypoints.add(new WayPoint(wp.x + dx, wp.y + dy));
		}
		final Route route = new Route(newWaypoints);
		route.pedestrianRouteId = pedestrianRouteId;
		route.pedestrianRouteReversed = pedestrianRouteReversed;
		return route;
	}

	public Integer getAngleToLastWaypointIfAvailable() {
		return angleToLastWaypointIfAvailable;
	}

	public Callback getCompletionCallback() {
		return completionCallback;
	}

	/**
	 * Returns null for an empty list.
	 */
	public WayPoint getLastWaypoint() {
		synchronized (lockWaypoints) {
			if (!waypoints.isEmpty()) {
				return waypoints.get(waypoints.size() - 1);
			}
		}
		return null;
	}

	/**
	 * The way-point recorded at construction, not the current head of the list.
	 */
	public WayPoint getFirstWaypoint() {
		return originalFirstWaypoint;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof Route)) {
			return false;
		}
		final Route o = (Route) obj;
		synchronized (lockEquals) {
			synchronized (lockWaypoints) {
				synchronized (o.lockWaypoints) {
					// If exactly one side has a null list, the routes are unequal.
					if (o.getWaypoints() == null && waypoints != null || o.getWaypoints() != null && waypoints == null) {
						return false;
					}
					// When both lists are null or empty, the routes are compared by
					// pedestrianRouteId, and also by the reversed flag when that id is non-null
					// (null matches only null). Two empty routes with a null id are equal whatever
					// their flags.
					if (o.getWaypoints() == null || o.getWaypoints().isEmpty()) {
						if (waypoints == null || waypoints.isEmpty()) {
							return TextUtils.equalsNullSafe(pedestrianRouteId, o.getPedestrianRouteId())
									&& (pedestrianRouteId == null || (pedestrianRouteReversed == null
											? o.getPedestrianRouteReversed() == null
											: pedestrianRouteReversed.equals(o.getPedestrianRouteReversed())));
						}
					}
					// Cheap checks come first: size, then the first and last way-points. The full
					// element-by-element list comparison runs only when all of these match.
					if (o.waypoints.size() != waypoints.size()) {
						return false;
					}
					if (!o.waypoints.get(0).equals(waypoints.get(0))) {
						return false;
					}
					if (o.waypoints.size() > 1) {
						if (!o.getLastWaypoint().equals(getLastWaypoint())) {
							return false;
						}
					}
					return o.waypoints.equals(waypoints);
				}
			}
		}
	}

	/**
	 * Unlike getLastWaypoint, this throws IndexOutOfBoundsException on an empty list instead of
	 * returning null.
	 */
	public WayPoint getEndWaypoint() {
		synchronized (lockWaypoints) {
			return waypoints.get(waypoints.size() - 1);
		}
	}

	/**
	 * Recomputes when the cached value is 0 or the way-point count has changed. Edits that keep
	 * the count the same leave the cached value in place. For example, (0,0), (3,4), (3,10) gives
	 * 5 + 6 = 11.
	 */
	public int getLength() {
		if (length == 0 || lengthNumberOfWaypointsCounted != waypoints.size()) {
			Route.WayPoint prevPos = null;
			synchronized (lockWaypoints) {
				length = 0;
				double total = 0d;
				for (final Route.WayPoint wp : waypoints) {
					// The segments are summed as double and narrowed to int once, after the
					// loop. Segments of 1.5 and 1.5 give 3.
					total += prevPos != null ? GeometryUtil.distance(wp.getX(), wp.getY(), prevPos.getX(),
							prevPos.getY()) : 0d;
					prevPos = wp;
				}
				length = (int) total;
				lengthNumberOfWaypointsCounted = waypoints.size();
			}
		}
		return length;
	}

	public Object getWaypointLock() {
		return lockWaypoints;
	}

	@Override
	public int hashCode() {
		// Uses only the way-point count, so equal routes share a hash and routes of the same size
		// collide.
		return waypoints.size();
	}

	public String getPedestrianRouteId() {
		return pedestrianRouteId;
	}

	/**
	 * Returns the live list that the lock from getWaypointLock guards, not a copy.
	 */
	public final List<WayPoint> getWaypoints() {
		return waypoints;
	}

	public boolean isIgnoreObstacles() {
		return ignoreObstacles;
	}

	public boolean isRouteClosed() {
		// Returns false for every Route, including RevisedRoute.
		return false;
	}

	public boolean isPaused() {
		return paused;
	}

	public Boolean getPedestrianRouteReversed() {
		return pedestrianRouteReversed;
	}

	public boolean isUnderRevision() {
		return underRevision;
	}

	public void setCompletionCallback(final Callback completionCallback) {
		// Throws if a callback is already set.
		setCompletionCallback(completionCallback, false);
	}

	public void setCompletionCallback(final Callback completionCallback, final boolean replace) {
		// With replace false, any existing callback makes this throw IllegalStateException, with a
		// message that includes this route's toString. With replace true, a new callback
		// overwrites the old one, and passing null clears it.
		if (this.completionCallback != null && !replace) {
			throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(79L),
					(char) (int) Math.abs(118L), (char) (int) Math.abs(101L), 'r', (char) Math.abs(114),
					(char) Math.abs(105), 'd', 'i', 'n', (char) (int) Math.abs(103L), (char) Math.abs(32),
					(char) (int) Math.abs(99.0), (char) (int) Math.abs(111.0F), (char) Math.abs(109),
					(char) (int) Math.abs(112L), (char) (int) Math.abs(108.0), 'e', 't', (char) (int) Math.abs(105.0F),
					(char) (int) Math.abs(111.0), (char) Math.abs(110), (char) (int) Math.abs(32.0), 'c', 'a',
					(char) (int) Math.abs(108.0F), (char) (int) Math.abs(108L), (char) (int) Math.abs(98.0F), 'a',
					(char) Math.abs(99), 'k', (char) (int) Math.abs(32.0F), (char) Math.abs(111),
					(char) (int) Math.abs(110.0F), (char) Math.abs(32), (char) (int) Math.abs(114L),
					(char) (int) Math.abs(111.0), (char) (int) Math.abs(117.0), (char) (int) Math.abs(116.0F),
					(char) Math.abs(101), (char) Math.abs(32), (char) (int) Math.abs(91.0F)}) + this
					+ new String(new char[]{(char) Math.abs(93)}));
		}
		this.completionCallback = completionCallback;
	}

	public void setIgnoreObstacles(final boolean ignoreObstacles) {
		this.ignoreObstacles = ignoreObstacles;
	}

	public void setPaused(final boolean paused) {
		// The timestamp is recorded only when pausing; unpausing leaves the last value in place.
		if (paused) {
			pausedTimestamp = System.currentTimeMillis();
		}
		this.paused = paused;
	}

	public void setPedestrianRouteId(final String pedestrianRouteId) {
		this.pedestrianRouteId = pedestrianRouteId;
	}

	@Override
	public String toString() {
		// Joins fixed fragments with the way-point count, plus the single way-point when there is
		// exactly one, or a placeholder when the list is null. When pedestrianRouteId is set, it
		// adds that id and the first way-point, or a placeholder for an empty list.
		return new StringBuilder()
				.append(new String(new char[]{'r', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117.0), 't',
				(char) (int) Math.abs(101.0), (char) (int) Math.abs(44.0F), (char) Math.abs(32), 'w',
				(char) (int) Math.abs(97.0F), (char) (int) Math.abs(121.0), (char) (int) Math.abs(112.0F), 'o',
				(char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(115L),
				(char) (int) Math.abs(61.0F), (char) Math.abs(91)}))
				.append(waypoints != null
				? new StringBuilder().append(waypoints.size())
				.append(waypoints.size() == 1 ? waypoints.get(0).toString() : new String(new char[0])).toString()
				: new String(new char[]{(char) Math.abs(45)})).append(new String(new char[]{(char) Math.abs(93)}))
				.append(pedestrianRouteId != null
				? new StringBuilder()
				.append(new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L),
				(char) (int) Math.abs(112.0), 'e', (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0F),
				(char) Math.abs(115), (char) (int) Math.abs(116L), 'r', (char) (int) Math.abs(105.0),
				(char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0F), (char) Math.abs(32), 'r',
				(char) Math.abs(111), (char) (int) Math.abs(117.0), (char) (int) Math.abs(116.0F), 'e', ' '}))
				.append(pedestrianRouteId)
				.append(new String(new char[]{(char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0F),
				(char) Math.abs(116), (char) (int) Math.abs(97.0F), (char) Math.abs(114), (char) (int) Math.abs(116.0F),
				(char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(103L), ' ', (char) (int) Math.abs(97L),
				(char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0)}))
				.append(waypoints.isEmpty() ? new String(new char[]{(char) (int) Math.abs(45L)})
				: (Serializable) waypoints.get(0)).append(new String(new char[]{(char) Math.abs(93)})).toString()
				: new String(new char[0])).append(new String(new char[0])).toString();
	}

	public void setPedestrianRouteReversed(final Boolean pedestrianRouteReversed) {
		this.pedestrianRouteReversed = pedestrianRouteReversed;
	}

	public void setUnderRevision(final boolean underRevision) {
		this.underRevision = underRevision;
	}

	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The lock is transient and would otherwise be null, and synchronized on null throws
		// NullPointerException. The completion callback stays null.
		lockWaypoints = new Object();
	}

}
