/*
 * Declares the engine's shared game state and two background tasks that keep the map stocked with
 * traffic. The vehicle task gives each vehicle route a random deadline. When the deadline passes,
 * or when an enemy gang ambush is due, it spawns a vehicle with a driver. An ambush places the
 * vehicle where the route crosses into the minimap's view near the player and seats gang members
 * in it. The pedestrian task counts run ticks per pedestrian route and spawns walkers in a random
 * direction along it. Both tasks read the map, parameters, player and camera zoom fields, and both
 * ask tryConsumeSpawnSlot for slots using their own per-route timestamp maps.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.domain2.job.JobEngine;
import privabex.engine.client.engineaction.EngineAction;
import privabex.engine.client.event.general.PedestrianAddedEvent;
import privabex.engine.client.event.general.VehicleAddedEvent;
import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.LoadedImage;
import privabex.engine.client.platform.Parameters;
import privabex.engine.client.platform.Platform;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Distributor;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.PedestrianWithRouteStart;
import privabex.engine.client.player.RemotePlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.NavigationPointer;
import privabex.engine.client.sprite.Sprite2;
import privabex.engine.client.sprite.SpriteSelector;
import privabex.engine.client.ui.GameUi;
import privabex.engine.client.ui.MapCamera;
import privabex.engine.client.ui.dashboard.DashboardPanel;
import privabex.engine.client.ui.dashboard.DashboardV4;
import privabex.engine.client.ui.dashboard.MiniMap;
import privabex.engine.client.ui.dashboard.NotificationOnline;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.ui.dialog.ingamemenu.PauseDialog;
import privabex.engine.client.ui.dialog.tutorial.Tutorial;
import privabex.engine.client.ui.dialog2.DialogManager;
import privabex.engine.client.ui.job.JobTracker;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.timer.DelayedTask;
import privabex.engine.client.worker.WorkerTask;

public class PrivabexEngineCore implements PauseDialog.GameInstanceInterface {

	private MapInstanceAbstract map;
	private Parameters parameters;
	private Platform platform;
	private MapCamera viewport;
	private ICanvas backCanvas;
	private DialogManager dialogManager;
	private HumanPlayer player;
	private SpriteSelector cursorSprite;
	private boolean cameraMoved;
	/**
	 * When true, velocityResetTask zeroes the player's x velocity and clears the flag.
	 */
	private boolean ready;
	/**
	 * When true, velocityResetTask zeroes the player's y velocity and clears the flag.
	 */
	private boolean cancelled;
	long startTime;
	private Timer gameTimer;

	private int frameCounter;
	private boolean loaded;

	private GameUi joypad;
	private boolean joypadEnabled;
	private Position lastPosition;

	DashboardPanel dashboardPanel;

	private EngineAction[] engineActions;

	private Tutorial tutorial;
	private DashboardV4 dashboard;
	private MiniMap miniMap;
	private CharacterPopup characterPopup;

	private ICanvas overlayCanvas;

	private LoadedImage bloodSkidmarkImage;

	private ICanvas overlayCanvas2;
	private long lastRefreshTime;
	private NotificationOnline notificationOnline;
	/**
	 * Volatile so the worker tasks, which pass it when creating pedestrians, see the most recently
	 * written value from other threads.
	 */
	private volatile float cameraZoom;
	private boolean active3;
	private Map<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>> animatedDrawables = new HashMap<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>>();
	private JobTracker jobTracker = new JobTracker();
	private JobEngine jobEngine = new JobEngine();
	private WorkerTask ambushWorker = PrivabexEngineCoreLoader.getWorkerHost().getWorkerFactory().createTask(new VoidCallback() {

		// Fetched lazily on the first run and reused after that.
		MapInstanceAbstract.MapQueryAbstract query;

		// Per route, an absolute client-time deadline. The entry is removed when it fires, so the
		// next run draws a fresh random delay.
		Map<Route, Long> timerMap = new HashMap<Route, Long>();

		// Reused output buffers for the segment and rectangle intersection. An x of
		// Integer.MIN_VALUE marks that no point was found.
		private Position result1 = new Position(0,0);
		private Position result2 = new Position(0,0);

		// Consulted once per route inside the loop, so only iterations where it allows a run ask
		// for an ambush callback.
		private Throttle checkShouldAddAmbush = new Throttle(500);

		// Per-route timestamp lists handed to tryConsumeSpawnSlot.
		private Map<Route, List<Long>> timestampsMap = new HashMap<Route, List<Long>>();

		@Override
		public synchronized void perform() {
			if (query == null) {
				query = map.getQuery();
			}

			for (final Route route : getMap().getVehicleRoutes()) {
				String pedestrianRouteId = route.getPedestrianRouteId();

				// A non-null callback means an ambush should be set up on this route during this
				// iteration.
				CallbackParam<CallbackParam<PrivabexEngineCoreLoader.EnemyGangAmbushTimeTracker>> callback = checkShouldAddAmbush.shouldRun() ? findEnemyGangAmbush(true) : null;

				boolean targetIsLeftOfRoute = false;
				PositionAndOrientation ambushTarget = null;
				Route.WayPoint ambushWaypoint = null;
				if (callback != null) {
					Log.debug("Enemy ambush by vehicle scheduled, setting it up");
					AbstractPlayer player = getPlayer();
					// Ambushes are only placed while the player has no ongoing fights.
					if (player.getFights().isEmpty()) {
						VehicleInstance vehicle = player.getVehicle();
						// The player's own vehicle is passed as excluded from the route search.
						VehicleInstance[] excluded = vehicle != null ? new VehicleInstance[] {vehicle} : null;

						// Searches this route for a point within 300 units of the player's feet at
						// the player's elevation.
						MapInstanceAbstract.PositionOnRouteNearTarget intersection = getMap().findPositionOnRouteNearTarget(route, player.getFootPosition(), player.getElevation(), 300, excluded);
						if (intersection != null) {
							// Step back to the nearest waypoint whose surroundings lie outside the minimap area
							int waypointA = intersection.waypointIndexA;
							// Each waypoint's box is 256 units wide, centered on it. The loop
							// takes the first waypoint, counting down from waypointIndexA, whose
							// box misses the minimap. If every box hits, waypointA keeps
							// waypointIndexA.
							RectangleMutable miniMapRect = new RectangleMutable();
							for (int i = intersection.waypointIndexA; i >= 0; i--) {
								Route.WayPoint point = route.getWaypoints().get(i);
								miniMapRect.set(point.getX() - 128, point.getY() - 128, 256, 256);
								if (!intersectsMiniMapRect(miniMapRect)) {
									waypointA = i;
									break;
								}
							}

							Route.WayPoint lastWaypointBeforeIntersection = route.getWaypoints().get(waypointA);
							// The ambush vehicle heads toward the waypoint after the chosen one,
							// so waypointA + 1 must exist on the route.
							ambushWaypoint = route.getWaypoints().get(waypointA + 1);

							// Grows the minimap bounds by 128 before clipping the segment, so the
							// entry point lies beyond the visible edge.
							RectangleMutable scratch = new RectangleMutable(getMiniMap().getClipBounds());
							scratch.expand(128);
							GeometryUtil.intersectSegmentWithRectangle(
									lastWaypointBeforeIntersection.getX(),
									lastWaypointBeforeIntersection.getY(),
									ambushWaypoint.getX(),
									ambushWaypoint.getY(),
									scratch,
									result1,
									result2);

							// With no crossing point, ambushTarget stays null and this route falls
							// through to the ordinary timer logic.
							if (result1.getX() != Integer.MIN_VALUE) {
								Position targetPosition = result1;
								// When both crossings exist, the one nearer the earlier waypoint
								// wins. For example, distances of 50 and 200 keep result1, which
								// is where the route first enters the grown rectangle.
								if (result2.getX() != Integer.MIN_VALUE) {
									int distance1 = GeometryUtil.distance(lastWaypointBeforeIntersection.getPosition(), result1);
									int distance2 = GeometryUtil.distance(lastWaypointBeforeIntersection.getPosition(), result2);
									if (result1 == null || distance2 < distance1) {
										targetPosition = result2;
									}
								}

								Log.debug("Adding vehicle for enemy ambush at edge of viewport [" + targetPosition + "] with starting waypoint at [" + ambushWaypoint + "]");
								// Faces from the entry point toward the ambush waypoint, with
								// NORTH given as the fallback argument.
								ambushTarget = new PositionAndOrientation(targetPosition, Orientation.fromDirection(targetPosition.getX(), targetPosition.getY(),
										ambushWaypoint.getX(), ambushWaypoint.getY(), Orientation.NORTH));
								targetIsLeftOfRoute = intersection.targetIsLeftOfRoute;

								// A blocked 256-unit box skips this route entirely for this run,
								// including the timer handling below.
								if (query.isInOutOfBoundsArea(ambushTarget.getPosition().getX() - 128, ambushTarget.getPosition().getY() - 128, 256, 256, false, null, null)) {
									Log.debug("Enemy ambush position for new vehicle is blocked, skipping [" + ambushTarget.getPosition() + "]");
									continue;
								}
							}
						}
					}
				}

				Long timer;
				if ((timer = timerMap.get(route)) == null) {
					// Random delay of 30 to 150 seconds. With manyVehicles it is divided by 4,
					// giving 7.5 to 37.5 seconds.
					int delay = (int) (30000.0 + Math.random() * 120000.0);
					if (parameters.manyVehicles) {
						delay /= 4;
					}
					timer = PrivabexEngineCoreLoader.getClient().getCurrentTime() + delay;
					timerMap.put(route, timer);
				}

				// An ambush bypasses the deadline. In both cases the entry is cleared so a new
				// delay is drawn next time.
				if (PrivabexEngineCoreLoader.getClient().getCurrentTime() > timer || ambushTarget != null) {
					timerMap.remove(route);
				} else {
					continue;
				}

				boolean spawnVehicle;
				if (ambushTarget != null) {
					spawnVehicle = true;
				} else {
					int vehicleCountOnRoute = query.getVehicleCount(route);

					if (!map.isFixedPopulationRoute(route.getPedestrianRouteId())) {
						// Cap of one vehicle per 500 length units. A length of 2600 allows 5.
						// Integer division gives routes shorter than 500 a cap of 0, so they never
						// pass this check.
						int routeLength = route.getLength() / 500;
						if (vehicleCountOnRoute < routeLength) {
							// Probability handed to tryConsumeSpawnSlot: 25% with manyVehicles,
							// otherwise 5%.
							float chance = parameters.manyVehicles ? 0.25f : 0.05f;
							spawnVehicle = tryConsumeSpawnSlot(route, timestampsMap, chance);
						} else {
							Log.debug("Too many vehicles already driving on the route (found = " + vehicleCountOnRoute + ", max = " + routeLength);
							spawnVehicle = false;
						}
					} else {
						// Fixed-population routes are kept at up to 3 vehicles, or 10 with
						// manyVehicles.
						spawnVehicle = vehicleCountOnRoute < (parameters.manyVehicles ? 10 : 3) ? true : false;
					}
				}

				if (spawnVehicle) {
					Position startingPosition;
					Orientation startingOrientation;
					final Route routeAmbushum;
					if (ambushTarget == null) {
						List<Route.WayPoint> subWaypoints = new ArrayList<Route.WayPoint>(route.getWaypoints());
						Position pos = route.getWaypoints().get(0).getPosition();
						int j = 1;

						// Move the spawn point along the smoothed route while it is blocked or near a remote player
						Shape.Point[] splineInterpolatedPositions = null;
						while (query.isInOutOfBoundsArea(pos.getX() - 128, pos.getY() - 128, 256, 256, false, null, null)
								|| !getMap().isAreaVisible(pos.getX() - 128, pos.getY() - 128, 256, 256) && isNearRemotePlayer(pos.getX(), pos.getY())) {

							// The spline is built from the first three waypoints on the first
							// blocked check, so such routes need at least three. Later passes step
							// j along it, and the spawn is abandoned with pos null once j reaches
							// the second-to-last point.
							if (splineInterpolatedPositions == null) {
								splineInterpolatedPositions = new Shape.Point[3];
								for (int i = 0; i < 3; i++) {
									Route.WayPoint waypoint = route.getWaypoints().get(i);
									splineInterpolatedPositions[i] = new Shape.Point(waypoint.getX(), waypoint.getY());
								}
								splineInterpolatedPositions = GeometryUtil.interpolateSpline(splineInterpolatedPositions, 100, false);
							} else if (j++ >= splineInterpolatedPositions.length - 1) {
								pos = null;
								break;
							}

							// Drops the original first waypoint when the candidate still sits on
							// it, so the route begins at the shifted spawn point.
							if (pos.equals(subWaypoints.get(0).getPosition())) {
								subWaypoints.remove(0);
							}
							pos = new Position(splineInterpolatedPositions[j].getX(), splineInterpolatedPositions[j].getY());
						}

						if (pos != null) {
							// Prepends the new start point unless it is the original first
							// waypoint.
							if (!pos.equals(subWaypoints.get(0).getPosition())) {
								subWaypoints.add(0, new Route.WayPoint(pos));
							}
							routeAmbushum = new Route(subWaypoints);
							// Offset by 128, matching the 256-unit boxes checked above, so the box
							// is centered on the first waypoint.
							startingPosition = new Position(subWaypoints.get(0).getX() - 128, subWaypoints.get(0).getY() - 128);

							// Faces from the first waypoint toward the second, which requires at
							// least two waypoints. EAST is the fallback argument.
							startingOrientation = Orientation.fromDirection(subWaypoints.get(0).getX(), subWaypoints.get(0).getY(), subWaypoints.get(1).getX(), subWaypoints.get(1).getY(), Orientation.EAST);
						} else {
							Log.debug("Position for new vehicle is blocked, skipping [" + pos + "]");
							continue;
						}
					} else {
						startingPosition = new Position(ambushTarget.getPosition().getX() - 128, ambushTarget.getPosition().getY() - 128);
						startingOrientation = ambushTarget.getOrientation();

						// Drops every waypoint before ambushWaypoint. If it is never found, the
						// list empties and the exception below is thrown.
						List<Route.WayPoint> subWaypoints = new ArrayList<Route.WayPoint>(route.getWaypoints());
						Iterator<Route.WayPoint> iter = subWaypoints.iterator();
						while (iter.hasNext()) {
							Route.WayPoint waypoint = iter.next();
							if (waypoint.equals(ambushWaypoint)) {
								break;
							}
							iter.remove();
						}
						if (subWaypoints.isEmpty()) {
							throw new IllegalStateException("Creating ambush route with no waypoints");
						}
						routeAmbushum = new Route(subWaypoints);
					}

					// Both branches keep the source route's id and mark the route as not reversed.
					routeAmbushum.setPedestrianRouteId(pedestrianRouteId);
					routeAmbushum.setPedestrianRouteReversed(false);

					final VehicleInstance newVehicle = getMap().spawnVehicle(startingPosition, startingOrientation);
					Log.debug("Adding AI vehicle [" + newVehicle + "] to vehicle route [" + route + "] at waypoint " + String.valueOf(route.getWaypoints().get(0)));

					if (ambushTarget != null) {
						final boolean enemyAmbushTargetIsLeftOfRouteFinal = targetIsLeftOfRoute;
						// Hands the ambush callback a consumer of the gang tracker. The crew is
						// built whenever that consumer is invoked.
						callback.perform(new CallbackParam<PrivabexEngineCoreLoader.EnemyGangAmbushTimeTracker>() {

							@Override
							public void perform(final PrivabexEngineCoreLoader.EnemyGangAmbushTimeTracker param) {
								EnemyGangInstance enemyGang = param.getAmbushScheduledGang();

								// The roaming enemies get their own copy of the ambush route.
								final Route routeAmbushFinal = new Route(routeAmbushum.getWaypoints());
								routeAmbushFinal.setPedestrianRouteId(route.getPedestrianRouteId());

								final List<Enemy> ambushEnemies = getMap().spawnRoamingEnemies(null, routeAmbushFinal, false, enemyGang, 2, true);
								Log.debug("Adding " + ambushEnemies.size() + " enemy instance(s) to ambush vehicle");

								// Each enemy's route is cleared and it is placed at the vehicle
								// center before boarding.
								for (Enemy enemy : ambushEnemies) {
									enemy.setCurrentRoute(null);
									enemy.setX(newVehicle.getCenterX());
									enemy.setY(newVehicle.getCenterY());
								}

								HumanPlayer player = getPlayer();
								((Gangster)ambushEnemies.get(0)).setAmbushTarget(player, GeometryUtil.distance(newVehicle.getCenterPosition(), player.getPositionAnchor()), param);
								((Gangster)ambushEnemies.get(0)).enterVehicleAsDriverAndUpdateState(newVehicle, routeAmbushum);

								// The second enemy takes the front right seat. The rest alternate
								// between back seats, even indices taking preferredLeftSide. For
								// example, with the target left of the route, index 2 sits back
								// left and index 3 back right.
								int i = 1;
								if (ambushEnemies.size() > i) {
									((Enemy)ambushEnemies.get(i++)).enterVehicleAsPassengerAndUpdateState(newVehicle, SeatPosition.FRONT_RIGHT);

									boolean enemyAmbushTargetIsLeftOfRoute = enemyAmbushTargetIsLeftOfRouteFinal;
									SeatPosition preferredLeftSide = enemyAmbushTargetIsLeftOfRoute ? SeatPosition.BACK_LEFT : SeatPosition.BACK_RIGHT;
									SeatPosition preferredRightSide = enemyAmbushTargetIsLeftOfRoute ? SeatPosition.BACK_RIGHT : SeatPosition.BACK_LEFT;
									for (; i < ambushEnemies.size(); i++) {
										((Enemy)ambushEnemies.get(i)).enterVehicleAsPassengerAndUpdateState(newVehicle, i % 2 == 0 ? preferredLeftSide : preferredRightSide);
									}
								}
								// Enemies join the map only after they are seated.
								for (Enemy enemy : ambushEnemies) {
									getMap().addAi(enemy);
								}
							}
						});
					} else {
						// Without an ambush, an ordinary pedestrian is created inside the vehicle
						// to drive the adjusted route.
						Pedestrian pedestrian = getMap().createPedestrianInVehicle(route, routeAmbushum, newVehicle, player, cameraZoom);
						getMap().addAi(pedestrian);
					}

					// Fired for ambush and ordinary vehicles alike.
					EventBus.fire(new VehicleAddedEvent(newVehicle));
				}
			}
		}
	});
	private WorkerTask pedestrianSpawnWorker = PrivabexEngineCoreLoader.getWorkerHost().getWorkerFactory().createTask(new VoidCallback() {
		// Millisecond time of the last distributor sighting, used to throttle the popup.
		long lastDistributorSpottedMessage;

		// Unlike the vehicle task, this map holds a countdown of runs, not a timestamp. It is
		// decremented once per run.
		Map<Route, Long> timerMap = new HashMap<Route, Long>();
		Map<Route, List<Long>> timestampsMap = new HashMap<Route, List<Long>>();

		@Override
		public synchronized void perform() {
			MapInstanceAbstract.MapQueryAbstract mqa = map.getQuery();

			for (Route route : getMap().getPedestrianRoutes()) {
				String pedestrianRouteId = route.getPedestrianRouteId();

				Long timer = timerMap.get(route);
				// A route with no entry starts at 0, so it is considered on its first run.
				timer = timer != null ? timer - 1 : 0;
				timerMap.put(route, timer);
				if (timer <= 0) {
					// Countdown of 5 to 35 runs. With manyPedestrians, long division by 20 leaves
					// 0 or 1, so the route is considered almost every run.
					timer = Math.round(5 + Math.random() * 30);
					if (parameters.manyPedestrians) {
						timer /= 20;
					}
					timerMap.put(route, timer);

					boolean spawnPedestrian = false;
					Route subRoute;

					if (!map.isFixedPopulationRoute(route.getPedestrianRouteId())) {
						// -1 is passed as the chance for pedestrian routes.
						spawnPedestrian = tryConsumeSpawnSlot(route, timestampsMap, -1);
					} else {
						// Fixed-population cap of one walker per 300 length units, at least 1,
						// multiplied by 20 with manyPedestrians. For example, a length of 900
						// gives 3, or 60.
						int max = Math.max(1, route.getLength() / 300);
						if (parameters.manyPedestrians) {
							max *= 20;
						}
						if (mqa.getPedestrianCount(route) < max) {
							spawnPedestrian = true;
						}
					}

					if (spawnPedestrian) {
						// About half the walkers follow the route in reverse, and the reversed
						// flag records this.
						if (Math.random() > 0.5) {
							List<Route.WayPoint> subWaypoints = new ArrayList<Route.WayPoint>(route.getWaypoints());
							Collections.reverse(subWaypoints);
							subRoute = new Route(subWaypoints);
							subRoute.setPedestrianRouteReversed(true);
						} else {
							List<Route.WayPoint> subWaypoints = new ArrayList<Route.WayPoint>(route.getWaypoints());
							subRoute = new Route(subWaypoints);
							subRoute.setPedestrianRouteReversed(false);
						}
						subRoute.setPedestrianRouteId(pedestrianRouteId);

						Pedestrian pedestrian = getMap().createPedestrian(subRoute, subRoute, player, cameraZoom);
						getMap().addAi(pedestrian);
						if (pedestrian instanceof Distributor) {
							// The popup appears only when more than two minutes have passed since
							// the last sighting. The timestamp is refreshed on every sighting, so
							// steady sightings keep it suppressed.
							if (System.currentTimeMillis() - lastDistributorSpottedMessage > 120000) {
								QuickMessageDialog message = new QuickMessageDialog("Distributor spotted!", true);
								message.show();
							}
							lastDistributorSpottedMessage = System.currentTimeMillis();
						}
						// Walkers with a route start get their start hook once they are on the
						// map.
						if (pedestrian instanceof PedestrianWithRouteStart) {
							pedestrian.onRouteStarted();
						}

						EventBus.fire(new PedestrianAddedEvent(pedestrian));
					}
				}
			}
		}
	});

	private Position lastCenter = new Position(0, 0);

	private Position anchorPosition = new Position(0, 0);
	private Throttle updateThrottle = new Throttle(500);
	private Position intersectionPoint = new Position(0, 0);
	private List<VehicleInstance> vehicles = new ArrayList<VehicleInstance>();
	private VoidCallback healthUpdateTask = new VoidCallback() {

		@Override
		public void perform() {
			if (dashboard == null) {
				return;
			}
			// Converts health to a whole percentage. For example, 37 of 50 gives 74, and any
			// fraction is truncated.
			dashboard.updateHealth((int)((float)getPlayer().getHealth() / (float)getPlayer().getMaxHealth() * 100));
			PrivabexEngineCoreLoader.getClient().requestRedraw(dashboard);
		}
	};

	List<RemotePlayer> remotePlayers = new ArrayList<RemotePlayer>();

	private Throttle dealerThrottle = new Throttle(1000);

	private DelayedTask velocityResetTask = new DelayedTask() {

		@Override
		public void doRun() {
			// Returns early when no player exists. Otherwise each set flag zeroes one velocity
			// axis and is cleared.
			if (getPlayer() == null) {
				return;
			}
			if (ready) {
				getPlayer().getPosition().setxVelocity(0);
				ready = false;
			}
			if (cancelled) {
				getPlayer().getPosition().setyVelocity(0);
				cancelled = false;
			}
		}
	};

	private RectangleMutable viewportRectangle = new RectangleMutable();
	private RectangleMutable scratchRectangle2 = new RectangleMutable();
	private Position cameraPosition = new Position(0, 0);
	private List<NavigationPointer> navigationPointers = new ArrayList<NavigationPointer>();
	private Map<Orientation, Sprite2> orientationSprites = new HashMap<Orientation, Sprite2>();

	private Position lastPosition2 = new Position(0, 0);
	private Position targetPosition = new Position(0, 0);
	/**
	 * Starts at Float.MAX_VALUE widened to double, so any real distance compares smaller.
	 */
	private double closestDistance = Float.MAX_VALUE;
	private double closestDistance2 = Float.MAX_VALUE;

	private List<Drawable.DrawableAnimatedAndRemovable> animatedDrawables2 = new ArrayList<Drawable.DrawableAnimatedAndRemovable>();

	private Throttle refreshThrottle = new Throttle(1000);

	private List<Rectangle> blockedAreas = new ArrayList<Rectangle>();

	List<MapArea> mapAreas = new ArrayList<MapArea>();

}
