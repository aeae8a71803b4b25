/*
 * Runs one game instance on the client: it sets up a new game, turns joypad and keyboard input
 * into player velocity, removes characters and vehicles, and tears everything down again. It also
 * answers hit tests against the viewport, the mini map and remote players. The methods share the
 * human player, the map, the viewport and the dialog and dashboard widgets held in fields. Most
 * pause dialog calls are deferred through the loader's runLater and use the dialog built in
 * initNewGame. releaseGameInstance releases that dialog and the other widgets.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.box2d.Box2D;
import privabex.engine.client.domain.RemoteVehicleInfo;
import privabex.engine.client.domain.entity.PersistableSerializationHook;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer.AddChalkOutline;
import privabex.engine.client.domain2.job.JobEngine;
import privabex.engine.client.engineaction.EngineAction;
import privabex.engine.client.event.fight.CharacterKilledEvent;
import privabex.engine.client.event.fight.CharacterKilledEvent.CharacterKilledEventHandler;
import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AI.Groupable;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.Police;
import privabex.engine.client.player.Police.Arrest;
import privabex.engine.client.player.RemotePlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.Drawable.DrawableAnimatedAndRemovable;
import privabex.engine.client.sprite.Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType;
import privabex.engine.client.sprite.NavigationPointer;
import privabex.engine.client.sprite.SpriteLayer;
import privabex.engine.client.ui.GameUi;
import privabex.engine.client.ui.MapCamera;
import privabex.engine.client.ui.PlacementCanvas;
import privabex.engine.client.ui.dashboard.DashboardPanel;
import privabex.engine.client.ui.dashboard.DashboardV4;
import privabex.engine.client.ui.dashboard.MiniMap;
import privabex.engine.client.ui.dashboard.NotificationOnline;
import privabex.engine.client.ui.dashboard.WeaponSelector;
import privabex.engine.client.ui.dialog.ChatDialogFixed;
import privabex.engine.client.ui.dialog.MessagePopup;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.ui.dialog.ingamemenu.PauseDialog;
import privabex.engine.client.ui.dialog.tutorial.Tutorial;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.ui.job.JobTracker;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.timer.DelayedTask;
import privabex.engine.client.util.timer.TimerRegistry;

public class PrivabexEngineCore implements PauseDialog.GameInstanceInterface {
	
	/**
	 * Boxed constant passed as the second argument of joypad.setVisible when the human player
	 * dies.
	 */
	private static final Integer ONE = 1;

	/**
	 * updateKeyboardMovement reads active as the flag for positive x velocity, alongside active2,
	 * paused and active3.
	 */
	private boolean active, cancelled;
	
	private long lastFacebookMessageTime;
	
	private long cooldownEnd;
	private int frameCounter;
	
	private boolean awaitingResponse;
	
	private GameUi joypad;
	private boolean joypadEnabled;
	
	/**
	 * Holds the last joypad angle applied by updateClickMovement, so an unchanged angle is not
	 * re-applied until updateThrottle is ready.
	 */
	private int queueIndex;
	
	DashboardPanel dashboardPanel;
	
	private EngineAction[] engineActions;
	
	private QuickMessageDialog quickMessageDialog;
	
	private Tutorial tutorial;
	
	private DashboardV4 dashboard;
	private MiniMap miniMap;
	
	private WeaponSelector weaponSelector;
	
	private ICanvas canvas;
	private Object lock;
	private ICanvas overlayCanvas;
	
	private MessagePopup messagePopup;
	private FontDrawable fontDrawable;
	/**
	 * If this click is newer than previousClick, updateClickMovement stops joypad steering and
	 * zeroes the player's velocity.
	 */
	private PrivabexEngineCoreLoader.ClickInfo clickInfo;

	private PrivabexEngineCoreLoader.ClickInfo previousClick;
	
	private long currentTick;
	PlacementCanvas placementCanvas;
	
	private long lastUpdateTime;
	
	private long lastRefreshTime;
	
	private NotificationOnline notificationOnline;
	
	private PauseDialog pauseDialog;
	
	private ChatDialogFixed chatDialog;
	/**
	 * updateKeyboardMovement reads active2 as the flag for negative y velocity.
	 */
	private boolean active2;
	private Box2D physicsWorld;
	/**
	 * updateKeyboardMovement reads paused as the flag for positive y velocity, and it is applied
	 * after active2.
	 */
	private boolean paused;
	private SpriteLayer effectsManager;
	/**
	 * updateKeyboardMovement reads active3 as the flag for negative x velocity, and active is
	 * applied after it.
	 */
	private boolean active3;
	
	/**
	 * One list per animated drawable type, created lazily by addAnimatedDrawable.
	 */
	private Map<DrawableAnimatedType, List<DrawableAnimatedAndRemovable>> animatedDrawables = new HashMap<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<DrawableAnimatedAndRemovable>>();
	private List<AdhocEngineAction> adhocActions = new ArrayList<PrivabexEngineCore.AdhocEngineAction>();
	private List<Arrest> arrests = new ArrayList<Police.Arrest>();
	
	private JobTracker jobTracker = new JobTracker();
	
	private JobEngine jobEngine = new JobEngine();
	
	boolean firstFrame = true;
	private int selectedIndex = -1;
	private int hoveredIndex = -1;
	
	private Set<AddChalkOutline> chalkOutlines = new HashSet<CometMessagePlayer.AddChalkOutline>();
	
	/**
	 * Pointers stay in this list until their fade-out finishes.
	 */
	private List<NavigationPointer> navigationPointers2 = new ArrayList<NavigationPointer>();
	
  /**
   * lastCenter and anchorPosition are reused on every updateClickMovement call as the start point
   * and the computed steering target, so no Position is allocated per frame.
   */
  private Position lastCenter = new Position(0, 0);
  private Position anchorPosition = new Position(0, 0);
  
  /**
   * Lets updateClickMovement re-apply an unchanged joypad angle each time the throttle reports
   * ready.
   */
  private Throttle updateThrottle = new Throttle(500);
	
	private RectangleMutable viewportRectangle = new RectangleMutable();

	private MapInstanceAbstract map;
	
	private MapCamera viewport;

	private HumanPlayer player;
	
	long startTime;
	
	private boolean loaded;
	
 public void showPauseDialogForPlayer() {
		// Deferred through runLater. pauseDialog must already have been created by initNewGame
		// when this runs.
		PrivabexEngineCoreLoader.getInstance().runLater(new VoidCallback() {
			@Override
			public void perform() {
				pauseDialog.loadInventoryPanel(getPlayer(), null);
			}
		});
	}
	
	public void toggleDashboard(boolean hide, VoidCallback cb) {
		// Returns early when there is no dashboard, when it is mid-animation, or when it is
		// already in the requested state. For example, hide=true with the dashboard already hidden
		// returns, while hide=true with it shown goes on to slide it out.
		if (dashboard == null || dashboard.isAnimating() || ((!hide || dashboard.isHidden()) && (hide || !dashboard.isHidden())))
			return;
		
		if (canvas != null && lock != null)
			throw new RuntimeException("'messagesTab' not implemented");
		
		else if (hide == false) {
			Logger2.info("Adding dashboard show transition");
			dashboard.slideIn(cb);
			// The job tracker and the current job's marker follow the dashboard, so they are only
			// shown again when a job is active.
			if (jobEngine.getCurrentJob() != null) {
				jobTracker.getTracker().show();
				if (jobEngine.getCurrentJob().getMarker() != null)
					jobEngine.getCurrentJob().getMarker().fadeIn();
			}
		}
			
		else {
			Logger2.info("Adding dashboard hide transition");
			dashboard.slideOut(cb);
			if (jobEngine.getCurrentJob() != null) {
				jobTracker.getTracker().hide(null);
				if (jobEngine.getCurrentJob().getMarker() != null)
					jobEngine.getCurrentJob().getMarker().fadeOut(null);
			}
		}
	}
	
	public void showPauseDialogForHumanPlayer() {
		PrivabexEngineCoreLoader.getInstance().runLater(new VoidCallback() {
			@Override
			public void perform() {
				pauseDialog.loadProfilePanel(player.getProfile(), null);
			}
		});
	}

	void initNewGame(MapInstanceAbstract map) {
		
		// The game state is saved only once the map finishes initializing, through the callback.
		initializeMap(map, null, new VoidCallback() {
			@Override
			public void perform() {
				saveGameState();
			}
		});
		
		CharacterKilledEvent.register(new CharacterKilledEventHandler() {
			// Belongs to this handler instance and starts at 0, so the first qualifying kill can
			// always trigger a panic sound.
			long lastPedestrianPanicSound;
			@Override
			public void handle(CharacterKilledEvent event) {
				// When the human player is killed, the weapon highlight is cleared and the joypad
				// is hidden if it was in use.
				if (event.getPlayer().equals(getPlayer())) {
					weaponSelector.setHighlighted(false);
					if (joypadEnabled) {
						Logger2.info("Human player killed, hiding joypad");
						joypad.setVisible(false, ONE);
					}
				}
				
				// Reacts only to a pedestrian killed by someone in a vehicle, and only when more
				// than 1500 ms have passed since the last panic sound.
				if (event.getPlayer() instanceof Pedestrian && event.getOtherPlayer() != null && event.getOtherPlayer().getVehicle() != null && System.currentTimeMillis() - lastPedestrianPanicSound > 1500) {
					// The cast truncates Math.random()*1400 to 0..1399, so the delay falls between
					// 800 and 2199.
					final int delay = ((int)(Math.random() * 1400d)) + 800;
					// About four kills in five schedule the sound. The cooldown timestamp is
					// updated only when a sound is scheduled, so a skipped kill does not start the
					// 1500 ms wait.
					if (Math.random() > 0.2) {
						new DelayedTask() {
							@Override
							public void doRun() {
								getSoundManager().play(getSoundManager().getPanicSound());
							}
						}.schedule(delay);
						lastPedestrianPanicSound = System.currentTimeMillis();
					}
				}
			}
		}, false);
		
		Logger2.info("Creating new pause dialog while initializing new game");
			
		pauseDialog = new PauseDialog(this);
		// Manual release keeps the dialog alive until releaseGameInstance calls
		// pauseDialog.release().
		pauseDialog.setManualRelease(true);
	}
	
	public void refreshPauseDialog() {
		PrivabexEngineCoreLoader.getInstance().runLater(new VoidCallback() {
			@Override
			public void perform() {
				pauseDialog.refreshShop(getPlayer());
			}
		});
	}

	/**
	 * Steers the player towards the joypad angle, unless a newer click overrides it.
	 */
	protected void updateClickMovement() {
		// Joypad steering applies only to a living player on foot with the joypad enabled and
		// active.
		if (!getPlayer().isDead() && this.joypadEnabled && this.joypad.isActive() && getPlayer().getVehicle() == null) {
			boolean processed = false;
			int start;
			
			// A click newer than the previous one takes priority. start = -1 sends control to the
			// branch that stops the player.
			if (this.clickInfo != null && this.previousClick != null && this.clickInfo.timestamp > this.previousClick.timestamp) {
				start = -1;
			}
			
			else {
				// The angle is truncated to an int. Any negative result also falls into the stop
				// branch below.
				start = (int) this.joypad.getAngle();
			}
			
			if (start >= 0) {
				// Work is skipped when the angle equals the last applied one (queueIndex), unless
				// the throttle is ready.
				if (start != this.queueIndex || this.updateThrottle.isReady()) {
					// Leaving any route-following: the route is cleared and the velocity zeroed
					// before a new heading is set.
					if (getPlayer().getCurrentRoute() != null) {
						getPlayer().setCurrentRoute(null);
						getPlayer().getPosition().setxVelocity(0);
						getPlayer().getPosition().setyVelocity(0);
					}
	
					final Position center = anchorPosition;
					// The player's footprint position is the start point, 500 units along the
					// angle is the target, and the target is written into lastCenter.
					center.set(getPlayer().getPositionRectangleFootprint().getX(), getPlayer().getPositionRectangleFootprint().getY());
					GeometryUtil.moveTowards(center, start, 500, this.lastCenter);
					int x = this.lastCenter.getX(), y = this.lastCenter.getY();
					getPlayer().setVelocityAndOrientationTowardsPosition(x, y, 0);
					this.queueIndex = start;
					processed = true;
				}
			}
			
			else {
				getPlayer().getPosition().setxVelocity(0);
				getPlayer().getPosition().setyVelocity(0);
			}
			
			// Only an applied heading marks the tutorial step done, resets the check time and
			// syncs a multiplayer session.
			if (processed) {
				if (this.tutorial != null)
					this.tutorial.getJoypadMovementPopup().setCompleted();
				
				this.resetLastCheckTime();
				
				if (privabex.engine.client.multiplayer.MultiplayerManager.getInstance().getCurrentSession() != null) {
					privabex.engine.client.multiplayer.MultiplayerManager.getInstance().sync();
				}
			}
		}
	}
	
	void releaseGameInstance() {

		Logger2.info("Releasing game instance");
		// The timer is cancelled before the map sector data and map-dependent images it may use
		// are released.
		awaitingResponse = true;
		gameTimer.cancel();
		map.releaseSectorData();
		PrivabexEngineCoreLoader.getInstance().getResources().getImageManager().clearMapDependentImages();
		MultiplayerManager.getInstance().clearPending();
		MultiplayerManager.getInstance().clearRemote();
		
		if (chatDialog != null) {
			chatDialog.hideDialog();
			chatDialog.cleanup();
			chatDialog.release();
		}
		if (messagePopup != null) {
			messagePopup.hideDialog();
			messagePopup = null;
		}
		// Shared registries (named entries, the event bus, timers and serialization mappings) are
		// cleared here as well, so the next game instance starts without this one's entries.
		arrests.clear();
		PrivabexEngineCoreLoader.getInstance().namedEntries.clear();
		EventBus.clear();
		TimerRegistry.clearAll();
		if (placementCanvas != null)
			placementCanvas.release();
		// The physics world is destroyed and its field nulled, so a later release will not destroy
		// it twice.
		if (physicsWorld != null) {
			this.physicsWorld.destroy();
			this.physicsWorld = null;
		}
		if (pauseDialog != null)
			pauseDialog.release();
		if (dashboard != null)
			dashboard.release();
		if (weaponSelector != null)
			weaponSelector.release();
		if (notificationOnline != null)
			notificationOnline.release();
		if (tutorial != null)
			tutorial.release();
		if (getAssetsLoadingDialog() != null)
			getAssetsLoadingDialog().release();
		if (effectsManager != null)
			effectsManager.release();
		if (quickMessageDialog != null)
			quickMessageDialog.release();
		
		PersistableSerializationHook.UnpersistedMapper.clear();
	}
	
	protected void updateKeyboardMovement() {
		// Besides being alive and on foot, the player must not be frozen by an arrest.
		if (!getPlayer().isDead() && getPlayer().isArrestFrozen() == false && getPlayer().getVehicle() == null) {
			boolean processed = false;
			
			// Each direction flag is checked separately, so two can combine. With active2 and
			// active both set, y = -speed and x = +speed, a diagonal. If opposite flags are both
			// set, the later one wins: paused overrides active2 and active overrides active3.
			if (this.active2) {
				// Only the first flag that finds a route clears it and zeroes the velocity. The
				// later blocks then see no route and keep the axis already set.
				if (getPlayer().getCurrentRoute() != null) {
					getPlayer().setCurrentRoute(null);
					getPlayer().getPosition().setxVelocity(0);
					getPlayer().getPosition().setyVelocity(0);
				}
				
				getPlayer().getPosition().setyVelocity(getPlayer().getSpeed() * -1);
				processed = true;
			}
			
			if (this.paused) {
				if (getPlayer().getCurrentRoute() != null) {
					getPlayer().setCurrentRoute(null);
					getPlayer().getPosition().setxVelocity(0);
					getPlayer().getPosition().setyVelocity(0);
				}
				
				getPlayer().getPosition().setyVelocity(getPlayer().getSpeed());
				processed = true;
			}
			
			if (this.active3) {
				if (getPlayer().getCurrentRoute() != null) {
					getPlayer().setCurrentRoute(null);
					getPlayer().getPosition().setxVelocity(0);
					getPlayer().getPosition().setyVelocity(0);
				}
				
				getPlayer().getPosition().setxVelocity(getPlayer().getSpeed() * -1);
				processed = true;
			}
			
			if (this.active) {
				if (getPlayer().getCurrentRoute() != null) {
					getPlayer().setCurrentRoute(null);
					getPlayer().getPosition().setxVelocity(0);
					getPlayer().getPosition().setyVelocity(0);
				}
				
				getPlayer().getPosition().setxVelocity(getPlayer().getSpeed());
				processed = true;
			}
			
			// Any applied key marks the key tutorial step done, resets the check time and syncs a
			// multiplayer session.
			if (processed) {
				if (this.tutorial != null)
					this.tutorial.getKeyMovementPopup().setCompleted();
				this.resetLastCheckTime();
				if (privabex.engine.client.multiplayer.MultiplayerManager.getInstance().getCurrentSession() != null)
					privabex.engine.client.multiplayer.MultiplayerManager.getInstance().sync();
			}
		}
	}
	
	public boolean intersectsMiniMap(int x, int y, int width, int height) {
		// False when there is no mini map or it has no clip bounds yet.
		return this.miniMap != null && this.miniMap.getClipBounds() != null && this.miniMap.getClipBounds().intersects(x, y, width, height);
	}
	
	public void removeCharacter(final AbstractPlayer ai) {
		// Pending work is flushed before the character leaves the map.
		PrivabexEngineCoreLoader.getInstance().flushPending();

		// AIs are removed from the map's AI list and remote players by their multiplayer id.
		// Failure is only logged, and any other player type throws IllegalArgumentException.
		if (ai instanceof AI) {
			if (!this.map.removeAi((AI) ai)) {
				Logger2.warn("Character '"+ ai +"' not removed from either AIs or remote characters list");
			}
		}
		else if (ai instanceof RemotePlayerAbstract) {
			if (this.map.removeRemotePlayer(ai.getMultiplayerId()) == null) {
				Logger2.warn("Character '"+ ai +"' not removed from either AIs or remote characters list");
			}
		}
		else
			throw new IllegalArgumentException();
		
		// The character is detached from its vehicle, either as the driver or as a passenger.
		if (ai.getVehicle() != null) {
				
				Logger2.info("Removing AI from vehicle, ai = [" + ai + "]");

				if (ai.equals(ai.getVehicle().getDriver()))
					ai.getVehicle().setDriver(null);
				
				else if (ai.getVehicle().hasPassenger(ai))
					ai.getVehicle().removePassenger(ai);
		}
		
		// The position is reset to 0,0, and the position index is then moved to the same point so
		// it matches.
		ai.setX(0);
		ai.setY(0);
		
		ai.setCurrentRoute(null);
		ai.destroy();
		
		this.map.getGraph().getPositionIndex().updatePlayerPosition(ai, 0, 0);

		// Group and gang memberships are dropped last, before the character is unregistered from
		// the loader.
		if (ai instanceof Groupable && ((Groupable)ai).getGroup() != null)
			((Groupable)ai).getGroup().removeMember(ai);

		if (ai instanceof Gangster && ((Gangster)ai).getGang() != null)
			((Gangster)ai).removeFromGang();
		
		PrivabexEngineCoreLoader.getInstance().unregister(ai);
	}
	
	public boolean intersectsMiniMapRect(Rectangle rectangle) {
		return this.intersectsMiniMap(rectangle.getX(), rectangle.getY(), rectangle.getWidth(), rectangle.getHeight());
	}
	
	public boolean intersectsMiniMapOrRemotePlayers(Rectangle rectangle, boolean darkRectangle) {
		
		// Without a mini map this returns false, and remote players are not checked at all.
		if (this.miniMap == null)
			return false;
		
		else {
			// darkRectangle selects the mini map's viewport rect, otherwise its clip bounds are
			// used.
			final Rectangle rect = darkRectangle ? this.miniMap.getViewportRect() : this.miniMap.getClipBounds();
			if (rect != null && rect.intersects(rectangle))
				return true;
		}
		
		// In a remote session, each remote player with a profile is given a box the size of the
		// mini map viewport, centered on their anchor. For example, an anchor at (1000, 600) gives
		// a box starting at 1000 - VIEWPORT_WIDTH/2, 600 - VIEWPORT_HEIGHT/2.
		if (privabex.engine.client.multiplayer.MultiplayerManager.getInstance().getRemoteSession() != null) {
			for (RemotePlayerAbstract remotePlayer : this.map.getRemotePlayers().values()) {
				if (remotePlayer instanceof RemotePlayer && ((RemotePlayer)remotePlayer).getProfile() != null)
					if (rectangle.intersects(remotePlayer.getAnchorX() - MiniMap.VIEWPORT_WIDTH/2, remotePlayer.getAnchorY() - MiniMap.VIEWPORT_HEIGHT/2, MiniMap.VIEWPORT_WIDTH, MiniMap.VIEWPORT_HEIGHT))
						return true;
			}
		}
		return false;
	}
	
	public void fadeOutNavigationPointer(final NavigationPointer pointer) {
		// The pointer is removed from navigationPointers2 only when the fade-out callback fires,
		// so it is still listed while fading.
		pointer.fadeOut(new VoidCallback() {
			@Override
			public void perform() {
				navigationPointers2.remove(pointer);
			}
		});
	}
	
	/**
	 * Whether the given rectangle intersects the current viewport.
	 */
	public boolean intersectsViewport(int x, int y, int width, int height) {
		// Uses the viewport's current bounds, read on each call.
		return RectangleUtil.intersects(this.viewport.getX(), this.viewport.getY(), this.viewport.getWidth(), this.viewport.getHeight(), x, y, width, height);
	}
	
	public void removeNamedEntry(String key) {
		PrivabexEngineCoreLoader.getInstance().namedEntries.remove(key);
	}
	
	/**
	 * The type's list is created at most once. The check is repeated under the map's lock so that
	 * concurrent first callers share one list, and adding is synchronized on that list.
	 */
	@Override
	public void addAnimatedDrawable(DrawableAnimatedAndRemovable drawable) {
		
		List<DrawableAnimatedAndRemovable> array = this.animatedDrawables.get(drawable.getAnimatedDrawableType());
		
		if (array == null) {
			synchronized (this.animatedDrawables) {
				array = this.animatedDrawables.get(drawable.getAnimatedDrawableType());
				if (array == null) {
					array = new ArrayList<Drawable.DrawableAnimatedAndRemovable>();
					this.animatedDrawables.put(drawable.getAnimatedDrawableType(), array);
				}
			}
		}
		
		synchronized (array) {
			array.add(drawable);
		}
	}
	
	public boolean intersectsViewportRect(Rectangle rectangle) {
		return RectangleUtil.intersects(this.viewport.getX(), this.viewport.getY(), this.viewport.getWidth(), this.viewport.getHeight(), rectangle.getX(), rectangle.getY(), rectangle.getWidth(), rectangle.getHeight());
	}
	
	public void removeVehicle(final VehicleInstance vehicle) {
		
		Logger2.info("Removing vehicle [" + vehicle + "]");
		
   	// Passengers and then the driver go through removeCharacter, which also detaches each one from
   	// this vehicle.
   	vehicle.forEachPassenger(new CallbackParam<AbstractPlayer>() {
   		@Override
   		public void perform(AbstractPlayer param) {
   			Logger2.info("Removing vehicle passenger [" + param + "]");
   			removeCharacter(param);
   		}
   	});
   	if (vehicle.getDriver() != null) {
   		Logger2.info("Removing vehicle driver [" + vehicle.getDriver() + "]");
   		removeCharacter(vehicle.getDriver());
   	}

   	this.map.removeVehicle(vehicle);
   	
   	// A null position removes the vehicle from the position index.
   	this.map.getGraph().getPositionIndex().updateObjectPosition(vehicle, null);

   	PrivabexEngineCoreLoader.getInstance().unregister(vehicle);

   	// Disposal is deferred through runLater, after the vehicle is already unregistered.
   	PrivabexEngineCoreLoader.getInstance().runLater(new VoidCallback() {
			@Override
			public void perform() {
				vehicle.dispose();
			}
		});
   	
   	// Without a host session, tell the others that the vehicle is gone
   	if (privabex.engine.client.multiplayer.MultiplayerManager.getInstance().getRemoteSession() != null && privabex.engine.client.multiplayer.MultiplayerManager.getInstance().getHostSession() == null) {
   		// A single remote info entry, marked as needing an update, is sent as a one-element set in
   		// an UpdateVehicles message.
   		final RemoteVehicleInfo info = vehicle.toRemoteInfo(false);
    	info.setNeedsUpdate(true);
    	privabex.engine.client.ajax.comet.CometClient.getInstance().sendMessage(new privabex.engine.client.domain.message.websocket.CometMessagePlayer.UpdateVehicles(new HashSet<RemoteVehicleInfo>(Arrays.asList(info))));
   	}
   	
	}
	
	/**
	 * Whether the given point lies in the viewport or near a remote player
	 * without a worker status.
	 */
	public boolean isNearRemotePlayer(int x, int y) {
		// The point counts as a 1x1 rectangle for the viewport test. Otherwise only RemotePlayer
		// instances with a null worker status are checked for vicinity.
		if (this.intersectsViewport(x, y, 1, 1))
			return true;
		for (RemotePlayerAbstract ai : this.map.getRemotePlayers().values()) {
			if (ai instanceof RemotePlayer && ((RemotePlayer)ai).getWorkerStatus() == null) {
				if (((AbstractPlayer)ai).isInVicinityOf(x, y))
					return true;
			}
		}
		return false;
	}
}
