/*
 * Drives entry into a game session and the placement mode used to position a recruit on the map.
 * startGame runs in nested callbacks: assets load, then the dashboard, pause panels and tutorial
 * are built, then the map zone renders, the player's position and vehicles are checked, saved
 * state is restored, and finally the caller's completion callback finishes entry and sets the
 * started flag. The dashboard, pause dialog, player and map fields set up here are shared with the
 * placement methods, which need startGame's UI to exist. Placement mode pauses the game and swaps
 * the dashboard panel for a placement canvas until exitPlacementMode releases it.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.box2d.Box2D;
import privabex.engine.client.domain.FloatBonusInfo;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.domain.OnlineDealerRankings;
import privabex.engine.client.domain.entity.IAPExclusiveType;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.PropertyOwnership;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.Mission;
import privabex.engine.client.domain2.job.JobEngine;
import privabex.engine.client.engineaction.EngineAction;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.map.MapOverview;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.pathfinder.PathFinderThrottled;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.LoadedImage;
import privabex.engine.client.platform.Parameters;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.RemotePlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.sprite.AccessibleAreaShadow;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.NavigationPointer;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.sprite.SpriteLayer;
import privabex.engine.client.sprite.SpriteSelector;
import privabex.engine.client.ui.GameUi;
import privabex.engine.client.ui.PlacementCanvas;
import privabex.engine.client.ui.dashboard.DashboardPanel;
import privabex.engine.client.ui.dashboard.DashboardV4;
import privabex.engine.client.ui.dashboard.GearSelector;
import privabex.engine.client.ui.dashboard.MiniMap;
import privabex.engine.client.ui.dashboard.NotificationOnline;
import privabex.engine.client.ui.dashboard.WeaponSelector;
import privabex.engine.client.ui.dialog.ChatDialogFixed;
import privabex.engine.client.ui.dialog.InstructionsPopup;
import privabex.engine.client.ui.dialog.ingamemenu.PauseDialog;
import privabex.engine.client.ui.dialog.tutorial.Tutorial;
import privabex.engine.client.ui.dialog.tutorial.TutorialHitTarget;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.ui.dialog2.DialogManager;
import privabex.engine.client.ui.floats.FloatBonus;
import privabex.engine.client.ui.floats.FloatIncrease;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Holder;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.VoidCallback;

/**
 * Serves as the pause dialog's game interface; isUserHasIAP is the shown override.
 */
public class PrivabexEngineCore implements PauseDialog.GameInstanceInterface
{
	private int activeIndex;
	private boolean paused;
	private AccessibleAreaShadow accessibleAreaShadow;
	private long lastRefreshTime;
	private GameUi joypad;
	private boolean joypadEnabled;
	private boolean assetsLoading;
	/**
	 * Set to true only at the very end of startGame's completion callback, so isGameStarted stays
	 * false through the whole loading chain.
	 */
	private boolean started;
	MapInstanceAbstract.MapQueryAbstract mapQuery2;
	/**
	 * Created in startGame; both placement methods change its visibility, so they need startGame
	 * to have run first.
	 */
	DashboardPanel dashboardPanel;
	private EngineAction[] engineActions;
	private Tutorial tutorial;
	private TutorialHitTarget.TutorialTarget tutorialTarget;
	// The dashboard
	private DashboardV4 dashboard;
	// Dashboard toolbar stuff
	private MiniMap miniMap;
	private WeaponSelector weaponSelector;
	private ICanvas canvas;
	private GearSelector gearSelector;
	private ICanvas overlayCanvas;
	private FontDrawable fontDrawable;
	/**
	 * In the shown code this is set only after the start-of-game speech bubble, so the bubble is
	 * shown at most once per engine instance.
	 */
	private boolean needsRefresh;
	private PrivabexEngineCoreLoader.ClickInfo clickInfo;
	private OnlineDealerRankings dealerRankings;
	private long lastEventTime;
	private int index;
	/**
	 * Non-null only between enterPlacementMode's callback and exitPlacementMode.
	 */
	PlacementCanvas placementCanvas;
	private long idleTimer;
	private NotificationOnline notificationOnline;
	// The pause menu
	private PauseDialog pauseDialog;
	private volatile float scale;
	private ChatDialogFixed chatDialog;
	private Box2D physicsWorld;
	private boolean cameraMoved;
	private SpriteLayer effectsManager;
	private Map<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>> animatedDrawables = new HashMap<>();
	private List<AdhocEngineAction> adhocActions = new ArrayList<>();
	private JobEngine jobEngine = new JobEngine();
	boolean firstFrame = true;
	private int selectedIndex = -1;
	private int hoveredIndex = -1;
	private Set<CometMessagePlayer.AddChalkOutline> chalkOutlines = new HashSet<>();
	List<RemotePlayer> remotePlayers = new ArrayList<>();
	private Throttle dealerThrottle = new Throttle(1000);
	private Position cameraPosition = new Position(0, 0);
	private List<NavigationPointer> navigationPointers = new ArrayList<>();
	private Position lastPosition2 = new Position(0, 0);
	private Throttle refreshThrottle = new Throttle(1000);
	private List<Rectangle> blockedAreas = new ArrayList<>();
	// The map instance
	private MapInstanceAbstract map;
	private Parameters parameters;
	private HumanPlayer player;
	private SpriteSelector cursorSprite;
	private boolean loaded;
	long startTime;
	private Timer gameTimer;
	private boolean ready;

	/**
	 * @param callbackWipeFullAfterReinitialization performed once the tutorial has been set up, before the map zone is rendered
	 * @param completeWipe given the callback that finishes entering the game
	 * @param callbackWipeCompleted performed once entering the game has been completed
	 */
	void startGame(final VoidCallback callbackWipeFullAfterReinitialization, final CallbackParam<VoidCallback> completeWipe, 
			final VoidCallback callbackWipeCompleted)
	{
	    // A profile with a positive id that equals the loader's banned id aborts entry with
	    // IllegalStateException before any dialog appears; ids of zero or less skip the check.
	    Logger2.log("Entering game");
		
		// Check if profile is banned 
		if (getProfile().getId() > 0L &&
			getProfile().getId() == PrivabexEngineCoreLoader.getInstance().getBannedProfileId())
			throw new IllegalStateException("User profile " + getProfile().getId() + 
				" is banned but entering game");

	    // Shown before asset loading begins at the end of this method, so it is visible for the
	    // whole load.
	    getAssetsLoadingDialog().show();

	    // Defined here but run only after loadAssetsForNewGameState completes; it builds the UI
	    // from the map and player fields, which must already be set.
	    final VoidCallback callbackInitProps = new VoidCallback()
	    {
	    	@Override
	    	public void perform()
	    	{
			    Logger2.log("Setting up dashboard");
			    // Create new dashboard and take references to the minimap and weapon selector
			    dashboard = new DashboardV4(map, player);
			    miniMap = dashboard.getMiniMap();
			    weaponSelector = new WeaponSelector(player);
			    gearSelector = new GearSelector();
			    dashboardPanel = new DashboardPanel();

			    // Initialize the effects layer
			    effectsManager = new SpriteLayer();
			    
			    accessibleAreaShadow = new AccessibleAreaShadow(map);

			    // Initialize "Dealer Online" notification
			    notificationOnline = new NotificationOnline("Dealer(s) online", new VoidCallback()
				{
					@Override
					public void perform()
					{
						buyOnline();
					}
				});
			    
			    // Check if we're doing a mission
			    LoadedImage missionCaptionIcon = null;

			    {
				    // Initialize float bonuses
				    FloatBonus floatBonus = new FloatBonus(null, FloatBonusInfo.PRIMARY);
				    // Each float bonus is built with a null first argument and swapped at once;
				    // the local is reused and neither instance is kept by this method, and the
				    // loop then loads a float canvas for every FloatingBonusType.
				    floatBonus.swap();
				    floatBonus = new FloatBonus(null, FloatBonusInfo.SECONDARY);
				    floatBonus.swap();
				    
				    // Float increase
				    for (FloatingBonusType type: FloatingBonusType.values())
				    	FloatIncrease.loadFloatCanvas(type, null);
			    }
			    
			    chatDialog = new ChatDialogFixed();
			    chatDialog.setManualRelease(true);

			    // Going home? Then set chalk outlines
				if (MultiplayerManager.getInstance().getCurrentMission() == null)
				{
					// With no current mission this is the home map: chalk outlines come back only
					// when no tutorial is shown, and a missing outgoing-mission cleanup flag is
					// logged as a warning and then forced on.
					if (!shouldShowTutorial())
						restoreChalkOutlines(chalkOutlines);
					
					if (!MultiplayerManager.getInstance().isOutgoingMissionCleanupFlagSet())
					{
						PrivabexEngineCoreLoader.logWarning("Outgoing mission cleanup flag was not set while starting game on home map. Figure out why. Force resetting flag.");
						MultiplayerManager.getInstance().setOutgoingMissionCleanupFlag();
					}
				}
				else // Doing a mission: dim the weapon selector and show the mission icon
				{
					// On a mission the weapon selector is dimmed, and the mission's caption icon
					// is fetched only when its Mission definition has one; otherwise
					// missionCaptionIcon stays null and no icon is set.
					getWeaponSelector().setDimmed(true);
						
					if (Mission.getByType(MultiplayerManager.getInstance().getCurrentMission().getType()).getOverheadInfoCaptionIcon() != null)
						missionCaptionIcon = getPlatform().getImageManager().getReady(
								Mission.getByType(MultiplayerManager.getInstance().getCurrentMission().getType()).getOverheadInfoCaptionIcon());
				}

			    // Set mission icon if we have one
			    if (missionCaptionIcon != null)
			    	player.getOverheadInfo().setCaptionIcon(missionCaptionIcon);

				weaponSelector.setFast(false);
				
			    // Fetch player's mini-map position and display 
				Position pos = getPlayer().getPlayerData().getPosition();
				// Centers on a fresh Position built from the player's coordinates rather than on
				// the player data's own object.
				miniMap.centerOn(new Position(pos.getX(), pos.getY()));
				miniMap.updateClipBounds();
				Rectangle clipBounds = miniMap.getClipBounds();
			    
			    // A null clip bounds skips both the minimap drawing and the dashboard bounds
			    // update.
			    if (clipBounds != null)
			    {
			    	// Create new list of players
			    	List<AbstractPlayer> players = new ArrayList<>();
			    	// The player is always included
			    	players.add(getPlayer());
			    	// Add AIs if they're in the rectangle
			    	Iterator<AI> it = map.getAis().iterator();
			    	while (it.hasNext())
			    	{
			    		AbstractPlayer ai = it.next();
			    		// The footprint is the AI position offset by its targetable area; an AI at
			    		// (500, 300) with area (10, -40, 20, 40) gives the rectangle (510, 260,
			    		// 20, 40), and only AIs whose rectangle meets the clip bounds are drawn.
			    		Rectangle playerFootprint = new Rectangle(ai.getX() + ai.getTargetableArea().getX(), 
			    				ai.getY() + ai.getTargetableArea().getY(), ai.getTargetableArea().getWidth(), ai.getTargetableArea().getHeight());
			    		if (RectangleUtil.intersects(clipBounds, playerFootprint))
			    			players.add(ai);
			    	}

			    	// Add vehicles if they're in the rectangle
			    	List<VehicleInstance> vehicles = map.getQuery().getVehicles(clipBounds.getX(), clipBounds.getY(),
			    		clipBounds.getWidth(), clipBounds.getHeight());
		    		// The minimap gets the human player, the intersecting AIs and the vehicles
		    		// that the map query returns for the clip bounds.
		    		dashboard.drawMinimap(map, players, vehicles);

			    	PrivabexEngineCoreLoader.getInstance().setDashboardBounds(dashboard.getBounds());
			    }
			    
			    // After the panels load, getContent is called on every tab in order, so each tab's
			    // default content is built up front.
			    Logger2.log("Populating new pause dialog");
			    
			    // Remake the pause menu tabs
			    pauseDialog.loadPanels(new VoidCallback()
				{
					@Override
					public void perform()
					{
					    // Load default tab contents for each tab panel
					    for (int t = 0; t < pauseDialog.getTabPanel().getTabCount(); ++t)
					    	pauseDialog.getTabPanel().getTab(t).getContent();
					}
				});
			    
			    // The tutorial callback runs the optional full-wipe callback and then schedules
			    // the map-zone render with a timer value of 100; the last constructor argument is
			    // true only when no tutorial should be shown.
			    Logger2.log("Setting up tutorial");

			    // Setup tutorial
			    tutorial = new Tutorial(PrivabexEngineCoreLoader.getTutorialHost(), new VoidCallback() 
				{
					@Override
					public void perform()
					{
						if (callbackWipeFullAfterReinitialization != null)
						{
							Logger2.log("Executing full wipe post-initialization callback");
							callbackWipeFullAfterReinitialization.perform();
						}
						
						// Render the map zone after a short delay
						getPlatform().createTimer(new Timer.TimerRunnable()
						{
							@Override
							public void run(Timer timer)
							{
								Logger2.log("Render the map zone");
								getMap().renderZone(PrivabexEngineCoreLoader.getInstance().getMapZone(), new VoidCallback()
								{
									/*
									 * Returns the position where the player should be moved to if no road can be
									 * reached from the player's position, or null otherwise
									 */
									private Position validatePlayerPosition(MapInstanceAbstract map, final HumanPlayer player)
									{
										// Returns null at once if the player's rectangle already
										// touches a road; otherwise it samples road points within
										// a 2000-wide box around the anchor, keeps those within
										// 1000 Manhattan distance, tries path finding to the
										// nearest up to 100, and returns a copy of the map start
										// position only if none is reachable.
										Logger2.log("Validating player's position at start of game ["+player.getPositionRectangle()+"]");
										
										MapInstanceAbstract.MapQueryAbstract query = map.getQuery();
										
										// Player rectangle on road?
										if (!query.getRoadAreas(player.getPositionRectangle()).isEmpty())
											return null;
										
										// Query for road areas near player
										List<MapArea> nearbyRoads = query.getRoadAreas(new Rectangle(player.getAnchorX()-1000, player.getAnchorY()-1000, 2000, 2000));
										
										List<Position> potentialRoadAccessPoints = new ArrayList<>();
										
										// Sample points every 150px along the middle of each road area, keeping the 10 nearest
										for (MapArea roadArea : nearbyRoads)
										{
											List<Position> roadAccessPoints = new ArrayList<>();
											
											// Wide roads are sampled along their horizontal center
											// line and others along their vertical one; a road at
											// x=0 with width 700 and height 100 gives y=50 and x =
											// 0, 150, 300, 450, since the loop stops before 550,
											// while a road 150 long or shorter gives no points.
											if (roadArea.getShapeWidth() > roadArea.getShapeHeight())
											{
												int y = roadArea.getShapeY() + roadArea.getShapeHeight()/2;
												for (int x = roadArea.getShapeX(); x < roadArea.getShapeX() + roadArea.getShapeWidth()-150; x += 150)
												{
													roadAccessPoints.add(new Position(x, y));
												}
											}
											else
											{
												int x = roadArea.getShapeX() + roadArea.getShapeWidth()/2;
												for (int y = roadArea.getShapeY(); y < roadArea.getShapeY() + roadArea.getShapeHeight()-150; y += 150)
												{
													roadAccessPoints.add(new Position(x, y));
												}
											}
											
											Collections.sort(roadAccessPoints, new Comparator<Position>()
											{
												@Override
												public int compare(Position arg0, Position arg1)
												{
													// Orders points by Manhattan distance to the
													// player's anchor, nearest first.
													return (Math.abs(arg0.getX()-player.getAnchorX()) + Math.abs(arg0.getY()-player.getAnchorY())) - 
															(Math.abs(arg1.getX()-player.getAnchorX()) + Math.abs(arg1.getY()-player.getAnchorY()));
												}
											});
											
											// Keeps the 10 nearest points of each road, so one
											// long road cannot fill the candidate list.
											if (roadAccessPoints.size() > 10)
												roadAccessPoints = roadAccessPoints.subList(0, 10);
											
											potentialRoadAccessPoints.addAll(roadAccessPoints);
										}
										
										// Remove too-far away points
										Iterator<Position> it = potentialRoadAccessPoints.iterator();
										while (it.hasNext())
										{
											Position testPoint = it.next();
											// The query box reaches 1000 on each axis, so a corner
											// point can lie 2000 away in Manhattan terms; this
											// pass trims candidates to 1000.
											if (Math.abs(testPoint.getX()-player.getAnchorX()) + Math.abs(testPoint.getY()-player.getAnchorY()) > 1000)
												it.remove();
										}
										
										Collections.sort(potentialRoadAccessPoints, new Comparator<Position>()
										{
											@Override
											public int compare(Position arg0, Position arg1)
											{
												return (Math.abs(arg0.getX()-player.getAnchorX()) + Math.abs(arg0.getY()-player.getAnchorY())) - 
														(Math.abs(arg1.getX()-player.getAnchorX()) + Math.abs(arg1.getY()-player.getAnchorY()));
											}
										});
										
										// After the global sort, only the 100 nearest candidates
										// get path searches.
										if (potentialRoadAccessPoints.size() > 100)
											potentialRoadAccessPoints = potentialRoadAccessPoints.subList(0, 100);

										// Check if there is a path to a nearby point on a road
										boolean hasPath = false;
										
										Logger2.log("Checking player road access against "+potentialRoadAccessPoints.size()+" position(s)");
										
										for (final Position point : potentialRoadAccessPoints)
										{
											// The route is read right after findPath returns, so
											// only a result the callback has delivered by then
											// counts; a holder still holding null is treated as no
											// path.
											final Holder holder = new Holder<>();
											PathFinderThrottled.getInstance().findPath(player.getPositionRectangleFootprint().getX(), 
												player.getPositionRectangleFootprint().getY(), 
												point.getX(), point.getY(), player,
												true, true, new CallbackParam<PathFinderThrottled.RouteResult>()
											{
												@Override
												public void perform(PathFinderThrottled.RouteResult route)
												{
													holder.value = route;
												}
											}, true);
											
											PathFinderThrottled.RouteResult rr = (PathFinderThrottled.RouteResult) holder.value;
											// A non-empty route to any one candidate proves road
											// access and ends the search early.
											if (rr != null && rr.getRoute() != null && !rr.getRoute().isEmpty())
											{
												// Player can make it to road area
												hasPath = true;
												break;
											}
										}
										
										if (hasPath)
										{
											Logger2.log("Path to road area found");
											return null;
										}
										
										// No path can be found - return player to start position
										Logger2.log("No path to road area found, returning player to start position ["+map.getPlayerStartPosition()+"]");
										
										// A new Position copied from the map's start position is
										// returned, so moving the player later does not touch the
										// map's own value.
										return new Position(map.getPlayerStartPosition());
									}
									
									@Override
									public void perform()
									{
									    Logger2.log("Initialized props and properties");
									    
									    // Initialize engine sounds
									    getSoundManager().init();
				
				    					// The start time is taken just before unpausing, once
				    					// rendering of the zone has finished.
				    					startTime = System.currentTimeMillis();
				
				    					setPaused(false);
									    
				    					// A pending restore runs before position validation, so
				    					// validation checks the restored state.
				    					if (PrivabexEngineCoreLoader.getInstance().isRestorePending())
				    						PrivabexEngineCoreLoader.getInstance().restore();
						    			
				    					// Both the position check and the vehicle check are
				    					// skipped while the tutorial is shown.
				    					if (!shouldShowTutorial())
				    					{
				    						// Validate player position
				    						Position adjustedPos = validatePlayerPosition(getMap(), getPlayer());
				    						// On a fallback position the player is moved to the
				    						// start point, a remote log records the old footprint,
				    						// and the view recenters on the new anchor.
				    						if (adjustedPos != null)
				    						{
				    							PrivabexEngineCore.sendRemoteLog("Player might be in invalid position ["+getPlayer().getPositionRectangleFootprint()+
				    									"], moving to position ["+adjustedPos+"]");
				    							
				    							getPlayer().setX(adjustedPos.getX());
				    							getPlayer().setY(adjustedPos.getY());
				    							
				    							centerViewOn(getPlayer().getAnchorX(), getPlayer().getAnchorY());
				    						}
				    						
					    					// The player's position is refreshed whether or not it
					    					// was moved.
					    					getPlayer().refreshPosition();
					    					
					    					Logger2.log("Validating vehicle positions");
					    					
					    					// Vehicles without a driver that aren't parked at the curb get moved
					    					for (VehicleInstance vi : map.getQuery().getVehicles())
					    					{
					    						// Only vehicles with no driver and not parked at the
					    						// curb are flagged for a move; driven vehicles are
					    						// left where they are.
					    						if (vi.getDriver() == null && !vi.isParkedAtCurb(true))
					    						{
					    							Logger2.log("Vehicle is not parked at curb, marking for move ["+vi+"]");
					    							vi.setNeedsMove(true);
					    						}
					    					}
				    					}
				    					
				    					// Any route the player carried into the new session is
				    					// cleared.
				    					if (getMap() != null)
				    					{
				    						if (getPlayer() != null)
				    							getPlayer().setRoute(null);
				    					}
					
				    					// Grab reached home location timestamp for AIs
				    					for (AI ai : map.getAis())
				    						if (ai instanceof Gangster)
				    							((Gangster) ai).restoreReachedHomeLocationTimestamp();
				    					
				    					// Restore property collection timers
				    					if (!getPlayer().getPlayerData().getPropertyOwnerships().isEmpty())
				    					{
				    						Logger2.log("Restoring property collection timers");
				    						
				    						// Collection timers are moved forward for the profile
				    						// first, then each owned property restores its timer
				    						// from its last collection time.
				    						forwardCollectionTimers(getProfile());
				    						
				    						for (PropertyOwnership po : getPlayer().getPlayerData().getPropertyOwnerships())
				    							po.getPropertyInstance().restoreCollectionTimer(po.getLastCollected());
				    					}
				
				    					// Copy of the property instances
				    					List<PropertyInstance> temp = new ArrayList<>(map.getPropertyInstances());

				    					// Add any missing "for sale" signs to the map
				    					for (PropertyInstance property : temp)
				    					{
				    						// The loop walks a copy of the property list; any
				    						// property with a positive sale price and no prop
				    						// instance gets a sale sign added to the map.
				    						if (property.getProperty().getSalePrice() > 0L && property.getPropInstance() == null)
				    						{
				    							Logger2.log("Adding sale sign to property on sale ["+property+"]");
				    							map.addSaleSignProp(property);
				    						}
				    					}
				
				    					// If it's a touch based device enable joypad
				    					if (isTouchScreen() || getParameters().joypadEnabled)
				    						joypadEnabled = true;

									    // Create player joypad
									    joypad = GameUi.create();
									    
									    // The joypad flag is only ever set to true here, for touch
									    // screens or when the parameters ask for it, and the
									    // joypad itself is always created; the caller's
									    // completeWipe then receives the callback that finishes
									    // entry.
									    completeWipe.perform(new VoidCallback()
										{
											// Guards the completion callback: a second call logs
											// an IllegalStateException and returns without
											// repeating any step.
											boolean called;

											@Override
											public void perform()
											{
												if (called)
												{
													logException(new IllegalStateException("Wipe callback already called, skipping!"));
													return;
												}
												
												called = true;

												// Show instructions popup for new players
											    if (!PrivabexEngineCoreLoader.getInstance().isInstructionsShown() && !shouldShowTutorial() &&
											    	MultiplayerManager.getInstance().getCurrentMission() == null && 
											    	player.getPlayerData().getLevel() == 0)
											    {
										    		// The popup goes only to level-0 players on the home
										    		// map with no tutorial who have not seen it yet; the
										    		// shown flag is set only once the dialog is actually
										    		// shown.
										    		InstructionsPopup.create(new CallbackParam<Dialog>()
													{
														@Override
														public void perform(Dialog dialog)
														{
															DialogManager.getInstance().show(dialog);
															
															PrivabexEngineCoreLoader.getInstance().setInstructionsShown(true);
														}
													});
											    }
											    // Otherwise the player comments on the start once
											    else if (!needsRefresh && !shouldShowTutorial() && 
												    	MultiplayerManager.getInstance().getCurrentMission() == null)
											    {
											    	// Otherwise the player speaks one random start
											    	// comment, and needsRefresh then blocks repeats.
											    	createSpeechBubble(Utterances.getUtterance(Utterances.startComments), getPlayer());
											    	needsRefresh = true;
											    }

												// The caller's completion callback runs after the
												// popup or bubble but before any mission timer
												// starts.
												if (callbackWipeCompleted != null)
													callbackWipeCompleted.perform();
												
											    // Multiplayer - start missions if indicated
											    if (MultiplayerManager.getInstance().getCurrentMission() != null && (
											    		// Missions other than assist start instantly
												    	!MultiplayerManager.getInstance().getCurrentMission().getType().equals(MissionType.ASSIST) ||
												    	// Assist missions start only without an assist partner
												    	MultiplayerManager.getInstance().getAssistPartner() == null))
											    {
													// The timer starts for every non-assist mission, and
													// for an assist mission only when there is no assist
													// partner; its length comes from the mission type's
													// duration.
													MultiplayerManager.getInstance().startMissionTimer(Mission.getByType(
											    		MultiplayerManager.getInstance().getCurrentMission().getType()).getDurationSeconds());
											    }
											    
											    // Show multiplayer chat panel if needed
											    if (MultiplayerManager.getInstance().getChatSession() != null)
											    	getChatDialog().show();
											    
											    // Set last, so isGameStarted turns true only once
											    // every step above has run.
											    started = true;
											}
										});
									}
								}, true, false);
							}
						}).schedule(100);
					}
				}, !shouldShowTutorial());
			}
	    };
	    
	    // The flag is true only while assets load; it is cleared in the callback before the UI
	    // build starts.
	    assetsLoading = true;
	    loadAssetsForNewGameState(new VoidCallback()
		{
			@Override
			public void perform()
			{
				assetsLoading = false;
				
				callbackInitProps.perform();
			}
		});
	}

	void enterPlacementMode(final Gangster recruit)
	{
		Logger2.log("Enter placement mode");

		// Captured before setMapOverview can change it, so the placement canvas learns whether the
		// overview was already on when placement began.
		final boolean overviewEnabled = MapOverview.isEnabled();
		// Pauses the game, hides the dashboard panel and opens the placement canvas for the
		// recruit.
		VoidCallback enterCallback = new VoidCallback()
		{
			@Override
			public void perform()
			{
				// Pausing comes first so the game is halted before the dashboard panel disappears.
				setPaused(true);
				dashboardPanel.setVisible(false);
				placementCanvas = new PlacementCanvas(recruit, overviewEnabled);
			}
		};

		// Switch to the map overview first if it isn't shown yet
		if (!overviewEnabled)
			setMapOverview(true, enterCallback);
		else
			enterCallback.perform();
	}

	/**
	 * False until the final completion callback of startGame has run.
	 */
	public boolean isGameStarted() { return started; }

	/**
	 * Only saves the game state through saveGameState, and only when the platform allows saving;
	 * otherwise it does nothing.
	 */
	public void reloadGameState() 
	{
		if (getPlatform().isSaveEnabled()) 
			saveGameState(false, null, false, true);
	}

	/**
	 * Delegates to the loader's IAP check for the given type.
	 */
	@Override
	public boolean isUserHasIAP(IAPExclusiveType type) { return PrivabexEngineCoreLoader.getInstance().hasIAP(type); }

	/**
	 * Undoes enterPlacementMode: turns rendering off, unpauses, shows the dashboard panel, and
	 * holsters the weapon only when asked to, before releasing the canvas.
	 */
	void exitPlacementMode(boolean deselectCurrentBuySelection)
	{
		Logger2.log("Exit placement mode");
		
		setRendering(false);
		
		setPaused(false);
		
	    dashboardPanel.setVisible(true);
		
	    if (deselectCurrentBuySelection)
	    	setWeaponDrawn(false);

		// Release placement canvas resources
		PrivabexEngineCoreLoader.getInstance().releaseCanvas(placementCanvas);
		
		// Cleared after the loader releases it, so a later entry always builds a fresh canvas.
		placementCanvas = null;
	}

}
