/*
 * Builds the engine's per-tick action list: setUpEngineActions creates a series of EngineAction
 * objects and stores them, in the order they were added, in the engineActions array. Most are
 * anonymous subclasses whose fields (throttles, counters, game-time trackers, reusable lists) keep
 * their state between calls to perform. They share the core's fields, such as map, player,
 * miniMap, readyFlag, lastFrame and propertyValues, and singletons such as MultiplayerManager and
 * PrivabexEngineCoreLoader. The map field must be set before setUpEngineActions runs, because the
 * on-foot ambush action reads map.getQuery() when it is constructed.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.c.EventBus;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.Deal;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.domain2.EnemyGangTerritory;
import privabex.engine.client.domain2.GangTerritory;
import privabex.engine.client.domain2.Territory;
import privabex.engine.client.domain2.job.JobEngine;
import privabex.engine.client.engineaction.EngineAction;
import privabex.engine.client.engineaction.RandomOccurrences;
import privabex.engine.client.event.general.EnemyAddedEvent;
import privabex.engine.client.event.ui.TerritoryUpdatedEvent;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.pathfinder.PathFinderThrottled;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.LoadedImage;
import privabex.engine.client.platform.Logger;
import privabex.engine.client.platform.Platform;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.RemotePedestrian;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.SpecialGangster;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.NavigationPointer;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.sprite.Sprite2;
import privabex.engine.client.sprite.SpriteSelector;
import privabex.engine.client.ui.GameUi;
import privabex.engine.client.ui.MapCamera;
import privabex.engine.client.ui.dashboard.DashboardPanel;
import privabex.engine.client.ui.dashboard.DashboardV4;
import privabex.engine.client.ui.dashboard.MiniMap;
import privabex.engine.client.ui.dialog.AssetsLoadingDialogSimulated;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.GangDetailsDialog;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.ui.dialog.generic.GenericDialog;
import privabex.engine.client.ui.dialog.ingamemenu.PauseDialog;
import privabex.engine.client.ui.dialog.tutorial.Tutorial;
import privabex.engine.client.ui.dialog.tutorial.TutorialHitTarget;
import privabex.engine.client.ui.dialog.tutorial.TutorialPopup;
import privabex.engine.client.ui.dialog2.DialogManager;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.ui.job.JobTracker;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.collection.CollectionUtil;
import privabex.engine.client.util.timer.DelayedTask;
import privabex.engine.client.util.timer.GametimeTracker;

public class PrivabexEngineCore implements PauseDialog.GameInstanceInterface {

	private boolean ready;
	/**
	 * The territory update action runs an update only while this is true, and the callback of that
	 * update sets it back to false.
	 */
	private boolean readyFlag;
	private boolean cancelled;

	/**
	 * The property sale action uses this as the play time at which the next sale fires; zero means
	 * no time has been drawn yet.
	 */
	private long lastFrame;
	private GameUi joypad;
	private boolean joypadEnabled;
	private Position lastPosition;
	private int queueIndex;
	private AssetsLoadingDialogSimulated loadingDialog;

	DashboardPanel dashboardPanel;

	/**
	 * Filled by setUpEngineActions, holding the actions in the order they were added.
	 */
	private EngineAction[] engineActions;

	private Tutorial tutorial;

	private TutorialHitTarget.TutorialTarget tutorialTarget;

	private DashboardV4 dashboard;
	private MiniMap miniMap;

	private CharacterPopup characterPopup;

	private ICanvas overlayCanvas;
	private LoadedImage bloodSkidmarkImage;
	private FontDrawable fontDrawable;

	/**
	 * Raised by the inactivity action on each qualifying call and set back to zero when that
	 * action pauses the game.
	 */
	private long inactivityTicks;

	private ICanvas overlayCanvas2;
	private long lastEventTime;

	private int countB;
	private long lastUpdateTime;

	private volatile float cameraZoom;
	private boolean active3;

	private static Boolean cachedBoolean;

	private Map<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>> animatedDrawables = new HashMap<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>>();

	private List<AdhocEngineAction> adhocActions = new ArrayList<AdhocEngineAction>();

	private List<TargetInfo> onlineDealers = new ArrayList<TargetInfo>();

	/**
	 * For each property put up for sale, the play time at which its remaining sale time was last
	 * reduced, so each pass deducts only the play time since then.
	 */
	private Map<Property, Long> propertyValues = new HashMap<Property, Long>();

	private JobTracker jobTracker = new JobTracker();
	private JobEngine jobEngine = new JobEngine();

	private GametimeTracker gametimeTracker = new GametimeTracker(false);
	private GametimeTracker gametimeTracker2 = new GametimeTracker(false);
	boolean firstFrame = true;

	private int selectedIndex = -1;
	private int hoveredIndex = -1;

	private Map<Long, Enemy> enemiesById = new HashMap<Long, Enemy>();

	private List<NavigationPointer> navigationPointers2 = new ArrayList<NavigationPointer>();

	private Position anchorPosition = new Position(0, 0);

	private RectangleMutable viewportRectangle = new RectangleMutable();

	private RectangleMutable scratchRectangle2 = new RectangleMutable();

	private static final Integer ONE = 1;

	private Position cameraPosition = new Position(0, 0);

	private List<NavigationPointer> navigationPointers = new ArrayList<NavigationPointer>();

	private Map<Orientation, Sprite2> orientationSprites = new HashMap<Orientation, Sprite2>();

	private Position targetPosition = new Position(0, 0);

	private List<Rectangle> blockedAreas = new ArrayList<Rectangle>();

	List<MapArea> mapAreas = new ArrayList<MapArea>();

	private MapInstanceAbstract map;

	private Platform platform;

	private MapCamera viewport;

	private DialogManager dialogManager;
	
	private HumanPlayer player;

	private SpriteSelector cursorSprite;

	long startTime;

	private Timer gameTimer;

	private boolean loaded;

	/**
	 * Collects the actions in a temporary list and converts it to the array at the end. The
	 * position of each add decides where that action sits in engineActions. The foot ambush action
	 * reads map in a field initializer, so map must already be set when this is called.
	 */
	void setUpEngineActions() {
		Logger2.log("Setting up engine actions");

		List<EngineAction> tmpEngineActions = new ArrayList<EngineAction>();

		// Keyboard movement is left out on CocoonJS, so on that platform every later action sits
		// one index earlier in the array.
		if (!PrivabexEngineCore.isCocoonJs()) {
			tmpEngineActions.add(new EngineAction("Drive keyboard movement") {
				@Override
				public void perform() {
					updateKeyboardMovement();
				}
			});
		}

		// Added on every platform; despite its label, it calls updateClickMovement.
		tmpEngineActions.add(new EngineAction("Drive joypad movement") {
			@Override
			public void perform() {
				updateClickMovement();
			}
		});

		tmpEngineActions.add(createPositionAndMinimapAction());

		// Sits after the position and minimap action, so when the array is run front to back the
		// viewport adjusts to this tick's position.
		tmpEngineActions.add(new EngineAction("Adjust viewport") {
			@Override
			public void perform() {
				viewport.adjust(map, miniMap, getPlayer(), cursorSprite.getSprite());
			}
		});

		tmpEngineActions.add(new EngineAction("Drive adhoc actions") {
			@Override
			public void perform() {
				runAdhocActions();
			}
		});

		tmpEngineActions.add(new EngineAction("Drive mission clock") {
			// Starts at zero and is updated only when checkMissionTimeOver returns true, so each
			// call passes the time of the last true result.
			long lastUpdate;

			@Override
			public void perform() {
				if (checkMissionTimeOver(lastUpdate)) {
					lastUpdate = System.currentTimeMillis();
				}
			}
		});

		tmpEngineActions.add(new EngineAction("Remove dead AIs and dead remote pedestrians") {
			// Counts 0 to 9 and wraps; the AI scan below adds candidates only on calls where it is
			// 0, so one call in ten.
			int throttle;
			List<AI> toRemove = new ArrayList<AI>();

			@Override
			public void perform() {
				if (getMap() == null) {
					return;
				}

				// The list is reused between calls, so it is cleared before each scan to keep
				// earlier candidates from being removed twice.
				toRemove.clear();

				for (AbstractPlayer player : getMap().getAis()) {
					if (player instanceof AI) {
						// Because the check sits inside the loop, the AIs are still iterated on
						// skipped calls, but nothing is collected.
						if (throttle > 0) {
							continue;
						}

						AI ai = (AI) player;
						if (ai.isDeadAndBloodPuddleAdded()) {
							// A dead AI whose blood puddle has been added is removed only if it
							// passes three checks: enemies must pass isEnemyRemovable, gangsters
							// other than special gangsters must not be workers, and no chalk
							// outline may be in progress.
							boolean removable = true;
							boolean worker = false;
							if (player instanceof Enemy) {
								removable = isEnemyRemovable((Enemy) ai);
							}
							if (player instanceof Gangster && !(player instanceof SpecialGangster)) {
								worker = ((Gangster) player).isWorker();
							}

							boolean creatingChalkOutline = player.isCreatingChalkOutline();
							if (removable && !worker && !creatingChalkOutline) {
								toRemove.add(ai);
							}
						}
					}
				}

				// Removal happens after the scan, so removeCharacter is never called while
				// getAis() is being iterated.
				if (!toRemove.isEmpty()) {
					for (AI ai : toRemove) {
						// A dead body deformation is added for every removed AI except gangster
						// workers marked for permanent death, which are removed with no
						// deformation.
						if (!(ai instanceof Gangster) || !((Gangster) ai).isWorkerMarkedForPermanentDeath()) {
							addDeadBodyDeformation(ai);
						}
						removeCharacter(ai);
					}
				}

				// Remote pedestrians are checked on every call, not one in ten, and only while
				// this client hosts a game.
				if (MultiplayerManager.getInstance().getHostedGame() != null) {
					for (Map.Entry<Long, RemotePlayerAbstract> entry : getMap().getRemotePlayers().entrySet()) {
						AbstractPlayer player = entry.getValue();
						if (player.isDeadAndBloodPuddleAdded() && player instanceof RemotePedestrian) {
							addDeadBodyDeformation(player);
							removeCharacter(player);
						}
					}
				}

				throttle++;
				if (throttle >= 10) {
					throttle = 0;
				}
			}
		});

		tmpEngineActions.add(createManagePedestriansAction());

		tmpEngineActions.add(createManageVehiclesAction());

		tmpEngineActions.add(createManageRoamingEnemiesAction());

		tmpEngineActions.add(new EngineAction("Manage enemy gang ambush (on foot)") {
			// Read once, when the action is built, from the core's map field, so map must be
			// non-null when setUpEngineActions runs.
			private MapInstanceAbstract.MapQueryAbstract query = map.getQuery();
			// Limits how often findEnemyGangAmbush is consulted; other calls yield a null callback
			// and do nothing.
			private Throttle checkShouldAddAmbush = new Throttle(500);

			@Override
			public synchronized void perform() {
				// No on-foot ambush is set up while the player has a weapon drawn and at least one
				// fight open.
				if (getPlayer().isWeaponDrawn() && !getPlayer().getFights().isEmpty()) {
					return;
				}

				if (MultiplayerManager.getInstance().getHostedGame() != null && MultiplayerManager.getInstance().getHostedGame().getPendingTrade() != null) {
					return;
				}

				if (PrivabexEngineCoreLoader.getInstance().isBlockingOverlay() || PrivabexEngineCoreLoader.getInstance().isInDialog()) {
					return;
				}

				// A null result means either the throttle refused or findEnemyGangAmbush had no
				// ambush ready; either way nothing happens on this call.
				final CallbackParam addAmbush = !checkShouldAddAmbush.allow() ? null : findEnemyGangAmbush(false);

				if (addAmbush != null) {
					Logger2.log("Enemy ambush by foot scheduled, setting it up");

					final HumanPlayer target = getPlayer();

					// The ambush route is based on the pedestrian route with a waypoint nearest
					// the player's feet at their elevation; with no such route the ambush is
					// dropped for this call.
					MapInstanceAbstract.RouteAndWaypoint waypoint = getMap().findNearestRouteWaypoint(target.getFootPosition(), target.getElevation());
					if (waypoint == null) {
						Logger2.log("No pedestrian route found near player's current position, for foot ambush");
						return;
					}

					// Generate the route for the ambush. We will reverse the route randomly,
					// then trim the route down to start at the character's current position.
					Route route = waypoint.route;

					// The route id and the reversed flag are copied onto the new Route so it still
					// refers to the same pedestrian route and direction.
					String pedestrianRouteId = route.getPedestrianRouteId();

					Route _route;
					boolean reversed = false;
					// A coin flip: about half the time the route runs backwards, using a reversed
					// copy of the waypoint list.
					if (Math.random() > 0.5) {
						List<Route.WayPoint> waypoints2 = new ArrayList<Route.WayPoint>(route.getWaypoints());
						Collections.reverse(waypoints2);

						_route = new Route(waypoints2);

						reversed = true;
					} else {
						_route = new Route(route.getWaypoints());
					}

					_route.setPedestrianRouteId(pedestrianRouteId);
					_route.setPedestrianRouteReversed(reversed);

					// Drops waypoints from the front until one equals the player's nearest
					// waypoint, which is kept as the first waypoint.
					Iterator<Route.WayPoint> iterator = _route.getWaypoints().iterator();
					while (iterator.hasNext()) {
						Route.WayPoint _waypoint = iterator.next();
						if (!_waypoint.equals(waypoint.waypoint)) {
							iterator.remove();
						}
						else {
							break;
						}
					}

					// Also the route should not start too close to the player's nearest waypoint.
					iterator = _route.getWaypoints().iterator();
					// Then drops leading waypoints within 200 of that waypoint, but never the last
					// one. Example: distances 0, 120 and 260 remove the first two, and the route
					// starts at the 260 waypoint, because the loop stops on that waypoint without
					// removing it.
					while (iterator.hasNext() && _route.getWaypoints().size() != 1 && GeometryUtil.distance(waypoint.waypoint.getPosition(), iterator.next().getPosition()) <= 200) {
						iterator.remove();
					}

					Logger2.log("Trimmed foot ambush route from " + waypoint.route.getWaypoints().size() + " to " + _route.getWaypoints().size() + " waypoint(s)");

					final Route newRoute = _route;

					// Now generate some candidate positions along the edge of the mini
					// map for the start of the ambush route.
					final List<Position> positions = new ArrayList<Position>();

					// Start points are sampled every 50 units along each edge of the minimap clip
					// bounds, starting 50 in from the corner. A width of 300 gives x offsets 50 to
					// 250, so five points on the top edge and five on the bottom.
					Rectangle rectangle = getMiniMap().getClipBounds();

					for (int track = 50; track < rectangle.getShapeWidth(); track += 50) {
						int x = rectangle.getShapeX() + track;
						int y = rectangle.getShapeY();

						// A point is kept only if isPathObstructed reports no obstruction from it,
						// at its own elevation, to the player's feet.
						if (!query.isPathObstructed(x, y, query.getElevationAbsoluteForPoint(x, y), target.getFootLocationX(), target.getFootLocationY(), target.getElevation(), 10, 10, true)) {
							positions.add(new Position(x, y));
						}
					}

					for (int track = 50; track < rectangle.getShapeWidth(); track += 50) {
						int x = rectangle.getShapeX() + track;
						int y = rectangle.getShapeY() + rectangle.getShapeHeight();

						if (!query.isPathObstructed(x, y, query.getElevationAbsoluteForPoint(x, y), target.getFootLocationX(), target.getFootLocationY(), target.getElevation(), 10, 10, true)) {
							positions.add(new Position(x, y));
						}
					}

					for (int track = 50; track < rectangle.getShapeHeight(); track += 50) {
						int x = rectangle.getShapeX();
						int y = rectangle.getShapeY() + track;

						if (!query.isPathObstructed(x, y, query.getElevationAbsoluteForPoint(x, y), target.getFootLocationX(), target.getFootLocationY(), target.getElevation(), 10, 10, true)) {
							positions.add(new Position(x, y));
						}
					}

					for (int track = 50; track < rectangle.getShapeHeight(); track += 50) {
						int x = rectangle.getShapeX() + rectangle.getWidth();
						int y = rectangle.getShapeY() + track;

						if (!query.isPathObstructed(x, y, query.getElevationAbsoluteForPoint(x, y), target.getFootLocationX(), target.getFootLocationY(), target.getElevation(), 10, 10, true)) {
							positions.add(new Position(x, y));
						}
					}

					Logger2.log("Found " + positions.size() + " valid position(s) for foot ambush route start along edge of minimap");

					// With no unobstructed edge point, the callback is never invoked, so no
					// enemies are spawned for this ambush.
					if (positions.isEmpty()) {
						return;
					}

					// The callback receives the ambush tracker and spawns the tracker's scheduled
					// gang on the trimmed route.
					addAmbush.perform(new CallbackParam<PrivabexEngineCoreLoader.EnemyGangAmbushTimeTracker>() {
						@Override
						public void perform(PrivabexEngineCoreLoader.EnemyGangAmbushTimeTracker tracker) {
							List<Enemy> ai = getMap().spawnEnemies(null, newRoute, false, tracker.getAmbushScheduledGang(), true);
							for (Enemy enemy : ai) {
								Gangster aie = (Gangster) enemy;
								// Each enemy takes a random candidate point, which is removed
								// while more than one remains, so only the last point can be
								// shared.
								Position position = CollectionUtil.pickRandom(positions);
								if (positions.size() > 1) {
									positions.remove(position);
								}
								// Subtracting the footprint centre puts the centre of the enemy's
								// footprint, not its top-left corner, on the chosen point.
								aie.setX(position.getX() - aie.getFootprintCenterX());
								aie.setY(position.getY() - aie.getFootprintCenterY());

								// The enemy heads for the player as an ambusher, and its route is
								// cleared after the target is set.
								aie.setAmbushTarget(target, 0, tracker);
								aie.setCurrentRoute(null);
							}
							// One event is fired for the whole batch of spawned enemies.
							EventBus.fire(new EnemyAddedEvent(ai));
						}
					});
				}
			}
		});

		tmpEngineActions.add(new EngineAction("Regenerate player's health") {
			int timer;

			@Override
			public void perform() {
				// Checks the old value before increment, so the body runs on every 8th call: timer
				// goes 0 through 7, and on the call that sees 7 it passes and resets to 0.
				if (timer++ > 6) {
					timer = 0;

					// During a multiplayer session, each living remote player below max health
					// that is not killed-but-not-cleared and has no fights gains 2 health.
					if (MultiplayerManager.getInstance().getSession() != null) {
						for (RemotePlayerAbstract player : getMap().getRemotePlayers().values()) {
							if (player.getHealth() < player.getMaxHealth() && !player.isDead()) {
								if (player.getKilledButNotCleared() == null && player.getFights().isEmpty()) {
									player.setHealth(player.getHealth() + 2);
								}
							}
						}
					}

					// The local player regenerates only above 1 health and below max health, while
					// not dead.
					if (getPlayer().getHealth() > 1 && getPlayer().getHealth() != getPlayer().getMaxHealth() && !getPlayer().isDead()) {
						boolean processRegeneration = true;

						// Healing is blocked while any fight enemy with more than 1 health is in
						// the player's line of sight.
						synchronized (getPlayer().getLockFights()) {
							for (AbstractPlayer.Fight fight : getPlayer().getFights()) {
								if (fight.getEnemy().getHealth() > 1 && getPlayer().isInLineOfSight(fight.getEnemy())) {
									processRegeneration = false;
									break;
								}
							}
						}

						if (!processRegeneration) {
							return;
						}

						// In a session, healing is also blocked while the weapon is drawn and a
						// living remote-player enemy is within 800. The return also skips the
						// enemy healing below, but the remote players above have already healed.
						if (MultiplayerManager.getInstance().getSession() != null) {
							synchronized (getPlayer().getLockFights()) {
								for (AbstractPlayer.Fight fight : getPlayer().getFights()) {
									if (getPlayer().isWeaponDrawn() && !fight.getEnemy().isDead() && fight.getEnemy() instanceof RemotePlayerAbstract) {
										if (GeometryUtil.distance(getPlayer().getX(), getPlayer().getY(), fight.getEnemy().getX(), fight.getEnemy().getY()) < 800) {
											return; // Don't heal so long as this remains true
										}
									}
								}
							}
						}

						getPlayer().setHealth(getPlayer().getHealth() + 2);

						// If the player healed, we slightly increase the health of 
						// enemies that are wounded and standing still
						synchronized (getPlayer().getLockFights()) {
							// Enemies in the player's fights that are between 1 and max health and
							// not moving gain 2 health each time the player heals.
							for (AbstractPlayer.Fight fight : getPlayer().getFights()) {
								if (fight.getEnemy().getHealth() > 1 && fight.getEnemy().getHealth() < fight.getEnemy().getMaxHealth()) {
									if (!fight.getEnemy().getPosition().hasVelocity()) { // Only heal up enemies standing still
										fight.getEnemy().setHealth(fight.getEnemy().getHealth() + 2);
									}
								}
							}
						}
					}
				}
			}
		});

		tmpEngineActions.add(new EngineAction("Throttle pathfinder") {
			private int throttleCounter;
			// Touch screens use a longer interval, so the pathfinder budget is reset less often
			// there.
			private int threshold = PrivabexEngineCore.isTouchScreen() ? 120 : 30;

			@Override
			public void perform() {
				// Tests the value before increment, so a reset happens every threshold + 2 calls:
				// every 32nd call with 30, every 122nd with 120.
				if (throttleCounter++ > threshold) {
					throttleCounter = 0;
					PathFinderThrottled.getInstance().reset();
				}
			}
		});

		tmpEngineActions.add(new EngineAction("Drive movement selection") {
			@Override
			public void perform() {
				updateTargeting();
			}
		});

		tmpEngineActions.add(new EngineAction("Drive tutorial and hints") {
			@Override
			public void perform() {
				// An active popup that is neither sleeping nor showing is shown again on each
				// call.
				TutorialPopup popup = getTutorial().getActivePopup();
				if (popup != null && !popup.isSleeping() && !popup.isShowing()) {
					popup.show();
				}
				// Hints appear only when there is no tutorial popup and the player is idle: no
				// weapon drawn or being drawn, and not dead or dying.
				if (popup == null && !getPlayer().isWeaponDrawn() && !getPlayer().isDead() && !getPlayer().isWeaponDrawing() && !getPlayer().isDead() && !getPlayer().isDying()) {
					if (getCharacterPopup() == null || !DialogManager.getInstance().isOpen(getCharacterPopup())) {
						getHints().showHint();
					}
				}
			}
		});

		tmpEngineActions.add(new EngineAction("Pause on inactivity") {
			@Override
			public void perform() {
				// Counting happens only in single player, with input unlocked, no tutorial due and
				// no cutscene running.
				if ((MultiplayerManager.getInstance().getSession() == null) && (!PrivabexEngineCoreLoader.getInstance().isInputLocked()) && (!shouldShowTutorial()) && (!PrivabexEngineCoreLoader.getInstance().isCutscene())) {
					inactivityTicks++;

					// The nopause parameter turns off pausing; otherwise, once the counter exceeds
					// 2700, it is reset and the game pauses.
					if (!PrivabexEngineCore.getParameters().nopause && inactivityTicks++ > 2700) {
						inactivityTicks = 0;
						setPaused(true);
					}
				}
			}
		});

		tmpEngineActions.add(new EngineAction("Manage incoming missions") {
			Throttle pedestrianUpdateThrottle = new Throttle(250);

			@Override
			public void perform() {
				// Incoming multiplayer messages are processed on every call, while pedestrian and
				// vehicle refreshes are limited by the throttle.
				MultiplayerManager.getInstance().processIncoming();

				if (pedestrianUpdateThrottle.allow()) {
					MultiplayerManager.getInstance().refreshPedestrians();
					MultiplayerManager.getInstance().refreshVehicles();
				}
			}
		});

		tmpEngineActions.add(createCometSendAction());

		tmpEngineActions.add(new EngineAction("Close down empty hosted multiplayer games") {
			long lastRun;
			boolean waitingToShutDown;

			@Override
			public void perform() {
				// Runs only while a multiplayer session exists and no game is hosted.
				if (MultiplayerManager.getInstance().getSession() != null && MultiplayerManager.getInstance().getHostedGame() == null) {
					// While a shutdown is pending, no further checks are made, so at most one
					// shutdown timer is pending at a time.
					if (!waitingToShutDown) {
						if (System.currentTimeMillis() - lastRun < 5000) {
							return;
						}

						lastRun = System.currentTimeMillis();

						// The remote player list is checked at most once every 5000 ms of
						// wall-clock time; if it is empty, a timer is scheduled that clears the
						// flag and shuts down multiplayer.
						if (getMap().getRemotePlayers().isEmpty()) {
							waitingToShutDown = true;
							getPlatform().createTimer(new Timer.TimerRunnable() {
								@Override
								public void run(Timer timer) {
									waitingToShutDown = false;
									MultiplayerManager.getInstance().shutDown();
								}
							}).schedule(5000);
						}
					}
				}
			}
		});

		tmpEngineActions.add(new EngineAction("Timeout hanging deals") {
			@Override
			public void perform() {
				Deal deal = MultiplayerManager.getInstance().getActiveDeal();
				if (deal != null) {
					// A start time of zero never times out; otherwise a deal older than 90 seconds
					// is logged remotely and cancelled with cancelDeal(true).
					if (deal.getStartTime() > 0 && System.currentTimeMillis() - deal.getStartTime() > 90 * 1000) {
						sendRemoteLog("Timing out hanging deal between " + getPlayer().getGangster() + " (is buyer = " + deal.isBuyer() + ") and " + deal.getSellerName() + ".");
						MultiplayerManager.getInstance().cancelDeal(true);
					}
				}
			}
		});

		tmpEngineActions.add(new EngineAction("Manage property sales") {
			// All sale logic, including the countdown of running sales, runs only on passes the
			// throttle allows.
			private Throttle throttle = new Throttle(15000);

			@Override
			public void perform() {
				if (throttle.allow()) {
					if (MultiplayerManager.getInstance().getHostedGame() != null) {
						return;
					}

					if (!getPlayer().getFights().isEmpty()) {
						return;
					}

					// Captured once, so the delayed task below records the play time of this pass,
					// not the time it runs.
					final long gameSessionLengthCurrent = PrivabexEngineCoreLoader.getInstance().getPlayTime();

					// Normally requires owned properties, more than 10 minutes of play time, a
					// property count of at least the GameConstants threshold, and a map other than
					// the default one.
					boolean match = getPlayer().getGangster().hasOwnedProperties();
					long timeThreshold = 1000 * 60 * 10; // 10 minutes
					int count = GameConstants.getSaleThreshold(getPlayer().getGangster().getProperties().size());
					int rangeMS = 1000 * 60 * 60 * 10;

					// The propertiesForSale parameter replaces these with 10 s of play time, a
					// count of 50 and a range of 10,000 ms, and treats the player as matching.
					if (getParameters().propertiesForSale) {
						match = true;
						timeThreshold = 10000;
						count = 50;
						rangeMS = 10000;
					}

					if (!match || PrivabexEngineCoreLoader.getInstance().getPlayTime() <= timeThreshold) {
						return;
					}

					if (getPlayer().getGangster().getPropertyCount() < count || getMap().getMapName().equals(GameConstants.DEFAULT_MAP_NAME)) {
						return;
					}

					// The deadline is drawn uniformly from 0 up to twice rangeMS of play time and
					// compared directly with play time. With a 10-hour range, drawing 5 h at 3 h
					// of play makes the sale fire once play reaches 5 h; drawing 5 h at 12 h of
					// play makes it fire on the next allowed pass.
					if (lastFrame == 0) {
						lastFrame = (long) (Math.random() * (rangeMS * 2) + 0);
						Logger2.log("Player exceeds threshold for next property buy, set timer for next sale to " + (lastFrame / (1000 * 60 * 1f)) + " minutes");
					}
					else if (lastFrame - PrivabexEngineCoreLoader.getInstance().getPlayTime() <= 0) {
						Logger2.log("Property sale timer reached, adding property for sale");

						// Candidates are unowned, belong to no gang, have no prop instance, and
						// lie within the map bounds. Those lacking a sale sign position are
						// reported remotely and skipped.
						List<PropertyInstance> properties = new ArrayList<PropertyInstance>();
						for (PropertyInstance instance2 : map.getPropertyInstances()) {
							if (!instance2.getProperty().isOwned() && instance2.getProperty().getOwnerGang() == null && instance2.getPropInstance() == null) {
								if (map.getBounds().contains(instance2.getImageArea())) {
									if (instance2.getMetadata().saleSign == null) {
										sendRemoteLog("Property does not have sales sign position set [" + instance2 + "]");
									}
									else {
										properties.add(instance2);
									}
								}
							}
						}

						Logger2.log("Picking between " + properties.size() + " properties");

						if (!properties.isEmpty()) {
							final PropertyInstance instance = new CollectionUtil<PropertyInstance>().pickRandomItem(properties);

							// Runs one second after scheduling. It adds the sale sign, sets the
							// sale time, records the play time, saves, and only after the save
							// shows a popup pointing at the centre of the property's footprint.
							new DelayedTask() {
								@Override
								public void doRun() {
									Logger2.log("Putting property for sale [" + instance + "]");
									map.addSaleSignProp(instance);
									// Sale time is 30 minutes plus up to 15 random minutes, so 30
									// to 45 minutes of play time.
									long timeForSale = (long) (30 * 1000 * 60 + Math.random() * (15 * 1000 * 60));
									Logger2.log("Setting sale time to " + (timeForSale / (1000 * 60 * 1f)) + " minutes");
									instance.getProperty().setSaleTimeRemaining(timeForSale);

									propertyValues.put(instance.getProperty(), gameSessionLengthCurrent);

									saveGameState(PrivabexEngineCore.getParameters().propertiesForSale, new VoidCallback() {
										@Override
										public void perform() {
											Logger2.log("Game saved after setting property for sale, showing sale notification");

											final String iconItemBig = instance.getProperty().getIconItemBig();
											showNavigationPopup(iconItemBig, "A property came on the market.", new NavigationPointer.PositionProvider() {
												@Override
												public double getX() {
													return instance.getFootprint().getX() + instance.getFootprint().getWidth() / 2;
												}

												@Override
												public double getY() {
													return instance.getFootprint().getY() + instance.getFootprint().getHeight() / 2;
												}
											});
										}
									}, false, true);
								}
							}.schedule(1000);
						}

						// Cleared whether or not a candidate was found, so the next allowed pass
						// draws a fresh deadline.
						lastFrame = 0;
					}

					// Each property with sale time left loses the play time passed since its last
					// recorded value. Example: recorded at 40 min, now 55 min, 30 min left, gives
					// 15 min left. With no record, the whole play time is deducted; the result
					// never drops below zero.
					for (final PropertyInstance instance : map.getPropertyInstances()) {
						if (instance.getProperty().getSaleTimeRemaining() > 0) {
							Long time = propertyValues.get(instance.getProperty());

							// Because delta is measured from the recorded play time, time skipped
							// by the early returns above is caught up on the next pass that gets
							// here.
							long delta = gameSessionLengthCurrent - (time == null ? 0 : time);
							long saleTimeRemaining = Math.max(0, instance.getProperty().getSaleTimeRemaining() - delta);

							Logger2.log("Deducting " + (delta / (1000 * 60 * 1f)) + " minutes from property sale time left (current = " + (instance.getProperty().getSaleTimeRemaining() / (1000 * 60 * 1f)) + "), after = "
									+ (saleTimeRemaining / (1000 * 60 * 1f)) + ", for property [" + instance + "]");

							instance.getProperty().setSaleTimeRemaining(saleTimeRemaining);

							propertyValues.put(instance.getProperty(), gameSessionLengthCurrent);
						}
					}

					// A property holding a prop instance loses its sale sign once its remaining
					// sale time reaches zero.
					for (final PropertyInstance instance : map.getPropertyInstances()) {
						if (instance.getPropInstance() != null) {
							if (instance.getProperty().getSaleTimeRemaining() <= 0) {
								Logger2.log("Removing property sale from property [" + instance + "]");
								map.removeSaleSign(instance);
							}
						}
					}
				}
			}
		});

		tmpEngineActions.add(createVehicleUpdateAction2());

		tmpEngineActions.add(createVehicleUpdateAction());

		tmpEngineActions.add(new EngineAction("Drive job updates") {
			@Override
			public void perform() {
				// Objective progress is checked on every call, without a throttle.
				jobEngine.checkObjectiveProgress();
			}
		});

		tmpEngineActions.add(new EngineAction("Drive enemy gang product available increase") {
			private Throttle throttle = new Throttle(1000 * 20);

			// Holds one game-time tracker per gangster; a tracker starts when the gangster is
			// first seen, so the first product increase comes at least one minute later.
			private Map<Gangster, GametimeTracker> timestamps = new HashMap<Gangster, GametimeTracker>();

			@Override
			public void perform() {
				if (!throttle.allow()) {
					return;
				}

				for (EnemyGangInstance gang : map.getGangs()) {
					for (Gangster enemy : gang.getGangsters(false)) {
						if (enemy.getDTO().isAmbushEligible()) {
							GametimeTracker timestamp = timestamps.get(enemy);

							if (timestamp == null) {
								timestamp = new GametimeTracker(false);
								timestamps.put(enemy, timestamp);
							}

							// The gain scales with the minutes actually elapsed, since the 20 s
							// throttle lets checks land somewhat after the minute mark.
							if (timestamp.getElapsedTime() >= 1000 * 60) { // 1 minute
								float minutes = timestamp.getElapsedTime() / (1000 * 60f);
								// Integer gang size times 3, divided by 15, at least 1. With 10
								// gangsters the factor is 2, so 1.5 minutes adds 3 product, capped
								// at 60 held; with 5 or fewer the factor is 1 and the cap is 30.
								float productFactor = Math.max(1, gang.getGangsters(false).length * 3 / 15f);
								float productLevelIncrease = minutes * productFactor;
								float maxAllowedForGang = productFactor * 30;

								gang.getGang().setProductHeld(Math.min(maxAllowedForGang, gang.getGang().getProductHeld() + productLevelIncrease));

								timestamp.reset();

								Logger2.log("Timer to add " + productLevelIncrease + " product after " + minutes + " minutes to dealer for gang " + gang.getGang().getName() + " - total held by gang = " + gang.getGang().getProductHeld() + " (max allowed = "
										+ maxAllowedForGang + ")");
							}

							// The loop stops at the first ambush-eligible gangster, so each gang
							// gains product at most once per pass.
							break; // Only the first eligible gangster is tracked
						}
					}
				}
			}
		});

		tmpEngineActions.add(new EngineAction("Check if player position is in territory") {
			private Throttle throttle = new Throttle(1000);
			private Set<Territory> newTerritories = new HashSet<Territory>();

			@Override
			public void perform() {
				if (throttle.allow()) {
					// Territory membership is not updated during fights, so no entry message can
					// appear mid-fight.
					if (!getPlayer().getFights().isEmpty()) {
						return;
					}

					newTerritories.clear();

					// In single player the set holds the player's own territory and at most one
					// enemy gang territory, the first one containing the player's anchor point.
					if (MultiplayerManager.getInstance().getHostedGame() == null) {
						if (map.getTerritory().contains(player.getAnchorX(), player.getAnchorY())) {
							newTerritories.add(map.getTerritory());
						}

						for (EnemyGangInstance instance : map.getGangs()) {
							if (instance.getTerritory().contains(player.getAnchorX(), player.getAnchorY())) {
								newTerritories.add(instance.getTerritory());
								break;
							}
						}
					}
					else {
						// When hosting, being inside the session's local territory adds
						// map.getTerritory(), and at most one remote territory is added.
						if (map.getMultiplayerSession().getLocalTerritory() != null) {
							if (map.getMultiplayerSession().getLocalTerritory().contains(player.getAnchorX(), player.getAnchorY())) {
								newTerritories.add(map.getTerritory());
							}
						}

						if (map.getMultiplayerSession().getRemoteTerritories() != null) {
							for (Map.Entry<CometMessagePlayer.RemoteEnemyGangInfo, GangTerritory> entry : map.getMultiplayerSession().getRemoteTerritories().entrySet()) {
								if (entry.getValue().contains(player.getAnchorX(), player.getAnchorY())) {
									newTerritories.add(entry.getValue());
									break;
								}
							}
						}
					}

					// Only territories in the new set but absent from the previous one count as
					// entered. Of those, the first enemy gang or remote gang territory found is
					// announced.
					if (!player.getTerritories().equals(newTerritories)) {
						Territory territory = null;
						for (Territory territory3 : newTerritories) {
							if (territory3 instanceof EnemyGangTerritory || (territory3 instanceof GangTerritory && ((GangTerritory) territory3).getRemoteGang() != null)) { // New territory entered
								if (!player.getTerritories().contains(territory3)) {
									territory = territory3;
									break;
								}
							}
						}

						if (territory != null) {
							String title;
							final VoidCallback onClickGangName;
							final EnemyGangInstance.EnemyGangRelationshipStatus status;
							if (territory instanceof EnemyGangTerritory) {
								EnemyGangTerritory territory2 = (EnemyGangTerritory) territory;
								final EnemyGangInstance gang = territory2.getGangInstance();
								title = gang.getGang().getName();
								status = EnemyGangInstance.relationshipStatusOf(gang.getGang().getHostility());
								onClickGangName = new VoidCallback() {
									@Override
									public void perform() {
										new GangDetailsDialog(gang).show();
									}
								};
							}
							else
							{
								GangTerritory territory2 = (GangTerritory) territory;
								final CometMessagePlayer.RemoteEnemyGangInfo gang = territory2.getRemoteGang();
								title = gang.enemyGang.getName();
								status = EnemyGangInstance.relationshipStatusOf(gang.enemyGang.getHostility());
								onClickGangName = new VoidCallback() {
									@Override
									public void perform() {
										new GangDetailsDialog(gang.enemyGang, gang.territoryOwnedPercent, gang.manpower).show();
									}
								};
							}

							// The message shows the gang name as a link that opens its details
							// dialog, with the relationship label appended unless the status is
							// neutral.
							new QuickMessageDialog(
									new HorizontalContainer(
											PrivabexEngineCore.getImageManager().onReadyHolder("/gfx/dialog/profile/team.png"),
											new Element.SpacerElement(10, 1),
											new TextElement(
													TextElement.plainText("Territory of "),
													new TextElement.TextLink(title, new TextElement.LinkClickedCallback() {
														@Override
														public void onClick(Position position, Position position2) {
															onClickGangName.perform();
														}
													}),
													TextElement.coloredText(status.equals(EnemyGangInstance.EnemyGangRelationshipStatus.NEUTRAL) ? "" : " (" + status.getLabel() + ")", status.getTextColor())
											)
									)
									).show();
						}
					}

					// The player's set is replaced on every allowed pass outside fights. A
					// territory is announced once per entry, and the elements are copied, so
					// clearing newTerritories later leaves the player's set unchanged.
					player.getTerritories().clear();
					player.getTerritories().addAll(newTerritories);
				}
			}
		});

		tmpEngineActions.add(new EngineAction("Drive territory updates") {
			MapInstanceAbstract.MapQueryAbstract query;
			private Throttle throttle = new Throttle(1000);

			@Override
			public void perform() {
				if (throttle.allow()) {
					if (!getPlayer().getFights().isEmpty()) {
						return;
					}

					// The query is fetched lazily, on the first allowed pass.
					if (query == null) {
						query = map.getQuery();
					}

					if (!readyFlag) {
						return;
					}

					boolean passed = false;
					// The update is postponed while any character intersecting the viewport is
					// dying.
					for (AbstractPlayer player : query.getCharactersIntersectingViewport()) {
						if (player.isDying()) {
							passed = true;
							break;
						}
					}

					if (!passed) {
						Logger2.log("Performing territory/minimap update");
						// A copy of the gang list is passed, so later changes to map.getGangs()
						// don't alter the list the update works on. The callback fires
						// TerritoryUpdatedEvent and clears readyFlag.
						map.updateTerritoryAndMinimap(new ArrayList<EnemyGangInstance>(map.getGangs()), new VoidCallback() {
							@Override
							public void perform() {
								EventBus.fire(new TerritoryUpdatedEvent());
								readyFlag = false;
							}
						}, false);
					}
				}
			}
		});

		tmpEngineActions.add(new EngineAction("Drive queued dialogs") {
			private MapInstanceAbstract.MapQueryAbstract query;
			private Throttle throttle = new Throttle(250);

			// True only when the top dialog is a GenericDialog.
			private boolean isOtherDialogShowing() {
				return DialogManager.getInstance().getTopDialog() instanceof GenericDialog;
			}

			// Busy means any fight of the player or of one of their worker soldiers has an enemy
			// whose position rectangle intersects the viewport.
			private boolean isPlayerBusyWithFight() {
				if (!getPlayer().getFights().isEmpty()) {
					synchronized (getPlayer().getLockFights()) {
						for (AbstractPlayer.Fight fight : getPlayer().getFights()) {
							if (intersectsViewportRect(fight.getEnemy().getPositionRectangle())) {
								return true;
							}
						}
					}
				}

				for (Gangster soldier : query.getWorkerSoldiers(getPlayer())) {
					if (!soldier.getFights().isEmpty()) {
						synchronized (soldier.getLockFights()) {
							for (AbstractPlayer.Fight fight : soldier.getFights()) {
								if (intersectsViewportRect(fight.getEnemy().getPositionRectangle())) {
									return true;
								}
							}
						}
					}
				}

				return false;
			}

			@Override
			public void perform() {
				if (!throttle.allow()) {
					return;
				}

				if (query == null) {
					query = getMap().getQuery();
				}

				// The waiting checks apply only when input is unlocked and no GenericDialog is on
				// top; otherwise showNextQueued is called without them.
				if (!PrivabexEngineCoreLoader.getInstance().isInputLocked() && !isOtherDialogShowing()) {
					if (getPlayer().isWeaponDrawing() || getPlayer().isShooting()) {
						return;
					}
					// Don't intrude on the player in a fight
					if (isPlayerBusyWithFight()) {
						return;
					}

					if (PrivabexEngineCoreLoader.getInstance().isCutscene()) {
						return;
					}

					if (fontDrawable != null && !fontDrawable.isFinished()) { // Wait for the on-screen text to finish
						return;
					}

					if (query.isEnemyGangAmbushOngoing()) {
						return;
					}
				}

				// Reached on every throttled pass that none of the checks above returned from.
				dialogManager.showNextQueued();
			}
		});

		tmpEngineActions.add(new EngineAction("Drive enemy gang ambushes") {
			private MapInstanceAbstract.MapQueryAbstract query;
			private GametimeTracker time;
			private GametimeTracker timeAutoDecrease;
			private Throttle throttle = new Throttle(1000 * 2);

			@Override
			public synchronized void perform() {
				// The query and both trackers are created lazily on the first call, before the
				// throttle check.
				if (query == null) {
					query = getMap().getQuery();
				}

				if (time == null) {
					time = new GametimeTracker(false);
				}

				if (timeAutoDecrease == null) {
					timeAutoDecrease = new GametimeTracker(false);
				}

				if (!throttle.allow()) {
					return;
				}

				if (MultiplayerManager.getInstance().getHostedGame() != null) {
					return;
				}

				// Resetting the timer during an ambush keeps its duration out of the time
				// accumulated towards the next ambush.
				if (query.isEnemyGangAmbushOngoing()) {
					time.reset();
					return;
				}

				// Once a minute outside fights, hostility above 50 is lowered and below 50 is
				// handled as a friendliness decrease; a gang at exactly 50 is left alone.
				if (getPlayer().getFights().isEmpty() && timeAutoDecrease.getElapsedTime() > 1000 * 60) { // Every minute when not fighting, move gang relationships back towards neutral
					for (EnemyGangInstance instance : getMap().getGangs()) {
						if (instance.getGang().getHostility() > 50) {
							getMap().changeGangHostility(instance, EnemyGangInstance.EnemyGangRelationshipAction.TIMED_HOSTILITY_DECREASE_PER_MINUTE, 1);
						}
						else if (instance.getGang().getHostility() < 50) {
							getMap().changeGangHostility(instance, EnemyGangInstance.EnemyGangRelationshipAction.TIMED_FRIENDLINESS_DECREASE_PER_MINUTE, 1);
						}
					}
					timeAutoDecrease.reset();
				}

				// The tracker map belongs to PrivabexEngineCoreLoader, so all access here holds
				// its lock.
				Map<EnemyGangInstance, PrivabexEngineCoreLoader.EnemyGangAmbushTimeTracker> gangs = PrivabexEngineCoreLoader.getInstance().ambushTrackers;
				synchronized (gangs) {
					// Iterates over a copy of the entries, so gangs.remove inside the loop doesn't
					// disturb the iteration.
					for (Map.Entry<EnemyGangInstance, PrivabexEngineCoreLoader.EnemyGangAmbushTimeTracker> entry : new ArrayList<Map.Entry<EnemyGangInstance, PrivabexEngineCoreLoader.EnemyGangAmbushTimeTracker>>(gangs.entrySet())) {
						EnemyGangInstance instance = entry.getKey();
						PrivabexEngineCoreLoader.EnemyGangAmbushTimeTracker _tracker = entry.getValue();

						// Applied results are kept 7000 ms after an aborted ambush and 30000 ms
						// otherwise; unapplied results give 0. Trackers are removed when the gang
						// is no longer hostile or gone, after that delay, or when started more
						// than two minutes ago.
						int removalDelayMS = !_tracker.isAmbushResultsApplied() ? 0 : _tracker.getAmbushResultsAppliedState().equals(Gangster.AmbushState.ABORTED) ? 7000 : 30000;
						if (!instance.getRelationship().isHostile() || !getMap().getGangs().contains(instance)) {
							Logger2.log("Enemy gang " + instance.getGang().getName() + " is no longer hostile (or has been removed), removing ambush schedule");
							gangs.remove(instance);
						}
						else if (_tracker.isAmbushResultsApplied() && _tracker.getAmbushResultsAppliedTimePassed() > removalDelayMS) { // If results of ambush have been generated and applied for a given gang, remove it so a new set of ambush parameters can be generated
							Logger2.log("Enemy gang " + instance.getGang().getName() + " ambush is completed, removing");
							gangs.remove(instance);
						}
						else if (_tracker.isStarted() && _tracker.getAmbushStartedTimePassed() > 1000 * 60 * 2) {
							PrivabexEngineCoreLoader.logWarning("Scheduled ambush in progress for gang '" + instance.getGang().getName() + "' seems to be stale, removing (running for " + (_tracker.getAmbushStartedTimePassed() / 1000) + " seconds)");
							gangs.remove(instance);
						}
					}

					for (EnemyGangInstance instance : getMap().getGangs()) {
						if (!instance.getRelationship().isHostile()) {
							continue;
						}

						PrivabexEngineCoreLoader.EnemyGangAmbushTimeTracker tracker = gangs.get(instance);
						// A new tracker draws a fixed random percentage from -20 to 19, which it
						// keeps until it is removed.
						if (tracker == null) {
							int nextAmbushTimeRandomnessPercent = (int) (Math.random() * 40 - 20);
							tracker = new PrivabexEngineCoreLoader.EnemyGangAmbushTimeTracker(nextAmbushTimeRandomnessPercent);
							gangs.put(instance, tracker);
						}
						else if (tracker.isAmbushScheduled()) {
							continue;
						}

						// The interval is recomputed on every pass for trackers not yet scheduled,
						// so hostility changes take effect before the ambush fires.
						int minMS = 1000 * 60;
						int maxMS = 1000 * 60 * 8;

						// Hostility 100 gives normalized 0 and a one-minute base; 80 gives 0.5 and
						// 270,000 ms; 60 gives 1 and eight minutes. A +10% tracker turns 270,000
						// into 297,000 ms.
						float normalized = (100 - instance.getGang().getHostility()) / 40f;
						float hostilityInterpolated = (int) (minMS + (maxMS - minMS) * normalized);
						tracker.timeToPassUntilNextAmbushMS = (int) (hostilityInterpolated + (tracker.getNextAmbushTimeRandomnessPercentPlusOrMinus() / 100f * hostilityInterpolated));
					}

					// Game time since the last pass that got this far; the reset starts the next
					// interval.
					int timeSinceLastFrame = (int) time.getElapsedTime();
					time.reset();

					if (timeSinceLastFrame > 0) {
						for (Map.Entry<EnemyGangInstance, PrivabexEngineCoreLoader.EnemyGangAmbushTimeTracker> entry : gangs.entrySet()) {
							if (entry.getValue().isAmbushScheduled()) {
								continue;
							}

							EnemyGangInstance instance = entry.getKey();
							// Distance counts as zero when the minimap clip bounds overlap the
							// gang's territory.
							int distMiniMapToGang = getMiniMap().getClipBounds().intersectsWith(instance.getTerritory().getBounds()) ? 0 : distanceToEnemyGang(instance);
							int maxD = MiniMap.VIEWPORT_WIDTH * 2;
							// Full elapsed time is credited when near, falling linearly to half at
							// twice the minimap viewport width or more. Example: 2000 ms at half
							// that distance credits 2000 × 0.75 = 1500 ms.
							int distMiniMapToGangInRange = (int) (timeSinceLastFrame * (1 - (Math.min(distMiniMapToGang, maxD) / (float) maxD) * 0.5f)); // e.g. min 50%, -> 100%

							entry.getValue().timeAccumulatedMS += distMiniMapToGangInRange;
						}
					}

					for (Map.Entry<EnemyGangInstance, PrivabexEngineCoreLoader.EnemyGangAmbushTimeTracker> entry : gangs.entrySet()) {
						EnemyGangInstance instance = entry.getKey();
						PrivabexEngineCoreLoader.EnemyGangAmbushTimeTracker gang = entry.getValue();

						// A hostile gang whose accumulated time reaches its interval is scheduled
						// once; scheduled trackers are skipped by the accumulation and recompute
						// loops.
						if (gang.timeAccumulatedMS >= gang.timeToPassUntilNextAmbushMS && instance.getRelationship().isHostile()) {
							if (!gang.isAmbushScheduled()) {
								Logger2.log("Time to add ambush for enemy gang " + instance + " has been reached");

								float min = 0.05f;
								float max = 0.5f;

								float normalized = (100 - instance.getGang().getHostility()) / 40f;

								float probabilityHostility = (1 - normalized) * (max - min) + min; // The more hostility, the more likely to be murder

								// Territory share is 0 with 3 or fewer territories and 1 with 10
								// or more.
								float probabilityShare = Math.min(1, Math.max(0, (getPlayer().getGangster().getTerritories().size() - 3) / 7f));

								// Example: hostility 80 gives 0.275; with 6 territories the share
								// is 3/7, so 0.275 × (0.364 + 0.15) ≈ 0.141.
								float probabilityMurderAmbush = probabilityHostility * (probabilityShare * 0.85f + 0.15f);

								// A murder ambush needs at least one worker soldier; without one,
								// every ambush is a jacking.
								boolean isMurder = !query.getWorkerSoldiers(getPlayer()).isEmpty() && Math.random() < probabilityMurderAmbush;

								Logger2.log("Scheduling enemy gang ambush with type '" + (isMurder ? "murder" : "jacking") + "' (probability for murder = " + probabilityMurderAmbush + ", hostility = " + instance.getGang().getHostility() + ")");

								int enemyGangSize = instance.getGangsters(false).length;

								min = 0.1f;
								max = 0.5f;

								normalized = Math.min(1, Math.max(0, (enemyGangSize - 3) / 5f)); // Linear normalize enemy gang size from 3-8 members

								// Base vehicle probability runs from 0.1 for 3 or fewer members to
								// 0.5 for 8 or more. Example: 6 members gives 0.34, a murder
								// raises it to 0.51, and a gang within 800 halves that to 0.255.
								float probabilityVehicleSend = min + normalized * (max - min);
								probabilityVehicleSend *= isMurder ? 1.5f : 1; // murders 1.5 times as likely to send vehicle
								probabilityVehicleSend *= distanceToEnemyGang(instance) > 800 ? 1 : 0.5; // less likely to send a vehicle when the gang is close

								boolean addAmbushByCar = Math.random() < probabilityVehicleSend;

								Logger2.log("Scheduling enemy gang ambush by " + (addAmbushByCar ? "vehicle" : "foot") + " (probability for vehicle= " + probabilityVehicleSend + ", enemy gang size = " + enemyGangSize + ")");

								// Schedules the ambush on the tracker; the foot ambush action
								// above then picks it up through findEnemyGangAmbush.
								gang.schedule(instance, addAmbushByCar, isMurder);
							}
						}
					}
				}
			}
		});

		// The engine itself is passed to RandomOccurrences.
		tmpEngineActions.add(new RandomOccurrences(this));

		tmpEngineActions.add(new EngineAction("Drive auto-save") {
			private Throttle throttle = new Throttle(1000);

			@Override
			public void perform() {
				if (!throttle.allow()) {
					return;
				}

				// Called at most once per throttle interval; both flags are passed as false.
				tryAutoSave(false, false);
			}
		});

		/*
		 * Logs diagnostics when a tracked player value swings too much
		 * within five minutes of play time.
		 */
		tmpEngineActions.add(new EngineAction("Drive check irregular values") {
			// Each of the three values is sampled once per allowed pass.
			private Throttle throttle = new Throttle(5000);

			private LinkedList<TimestampedValue> timestampedValuesPlayerCash = new LinkedList<TimestampedValue>();
			private LinkedList<TimestampedValue> timestampedValuesPlayerProduct = new LinkedList<TimestampedValue>();
			private LinkedList<TimestampedValue> timestampedValuesPlayerRespectExcludingBonuses = new LinkedList<TimestampedValue>();

			// Appends the sample, keeps only samples within five minutes of play time of the
			// newest one, and compares the window's minimum and maximum. Example: cash of 1,000
			// followed by 10,001,000 in the window reaches the 10,000,000 limit.
			private void process(String description, int maxDeltaAllowed, LinkedList<TimestampedValue> list, long timestampPlaytime, long timestampAbsolute, int value) {
				list.add(new TimestampedValue(timestampPlaytime, timestampAbsolute, value));
				// The newest sample is never dropped, since its own age is zero, so getFirst
				// always has an element.
				while (timestampPlaytime - list.getFirst().timestampPlaytime > 1000 * 60 * 5 /* 5 minutes */) {
					list.removeFirst();
				}

				int minCash = Integer.MAX_VALUE;
				int maxCash = Integer.MIN_VALUE;
				for (TimestampedValue value2 : list) {
					minCash = Math.min(minCash, value2.value);
					maxCash = Math.max(maxCash, value2.value);
				}

				// Diagnostics are logged and saved again on every pass while the extreme samples
				// stay in the window.
				if (Math.abs(minCash - maxCash) >= maxDeltaAllowed) {
					Logger logger = PrivabexEngineCoreLoader.getLogService().getLogger();
					String builder = "";
					for (TimestampedValue value2 : list) {
						builder += "[" + logger.formatTimestamp(value2.timestampAbsolute) + " : " + StringUtil.formatPlaytime(value2.timestampPlaytime) + " : " + value2.value + "] | ";
					}
					Logger2.log(description + " values");
					Logger2.log(builder);
					Logger2.log(PrivabexEngineCoreLoader.getInstance().getStateDump());
					PrivabexEngineCoreLoader.getInstance().saveDiagnostics();
				}
			}

			@Override
			public void perform() {
				if (!throttle.allow()) {
					return;
				}

				long timestampPlaytime = PrivabexEngineCoreLoader.getInstance().getPlayTime();
				long timestampAbsolute = System.currentTimeMillis();

				// Limits are 10,000,000 for cash, 15,000 for product and 1,000 for respect, all
				// compared as int values.
				process("Cash", 10000000, timestampedValuesPlayerCash, timestampPlaytime, timestampAbsolute, player.getCash());
				process("Product", 15000, timestampedValuesPlayerProduct, timestampPlaytime, timestampAbsolute, player.getGangster().getProductAmount());
				process("Respect", 1000, timestampedValuesPlayerRespectExcludingBonuses, timestampPlaytime, timestampAbsolute, player.getGangster().getRespect());
			}

			// Play time decides which samples stay in the window; wall-clock time is used only
			// when formatting the log.
			class TimestampedValue {
				private long timestampPlaytime;
				private long timestampAbsolute;
				private int value;

				public TimestampedValue(long timestampPlaytime, long timestampAbsolute, int value) {
					this.timestampPlaytime = timestampPlaytime;
					this.timestampAbsolute = timestampAbsolute;
					this.value = value;
				}
			}
		});

		// Make sure they're added in the order they
		// were set up
		engineActions = tmpEngineActions.toArray(new EngineAction[tmpEngineActions.size()]);
	}
}
