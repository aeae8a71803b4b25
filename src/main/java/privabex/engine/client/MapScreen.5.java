package privabex.engine.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import privabex.engine.client.ambush.NamedTask;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain2.jobs.QuestController;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBridge;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.scheduler.SchedulerHandle;
import privabex.engine.client.sprite.DistanceMarker;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.MapCurtainSprite;
import privabex.engine.client.sprite.PropSprite;
import privabex.engine.client.sprite.RotatingSprite;
import privabex.engine.client.sprite.ShellCasing;
import privabex.engine.client.ui.dialog.assetload.AssetLoadDialog;
import privabex.engine.client.ui.dialog.assetload.TapArrowDialog;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.w.ScheduledTask;
import privabex.engine.client.util.w.Stopwatch;
import privabex.engine.client.camera.Camera;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.BottomToggleBar;
import privabex.engine.client.view.layer.ViewLayer;

/**
 * Holds the state of the map screen and acts as host for the in-game menu dialog.
 */
public class MapScreen implements InGameMenuDialog.InGameMenuHost {
	
	private boolean resetHorizontalPending;
	private boolean resetVerticalPending;
	private boolean initialized;
	private Position lastPosition;
	private boolean dirty;
	
	// Lower right label controls.
	BottomToggleBar mapRenderer;
	
	private NamedTask[] entities;
	
	private AssetLoadDialog menuDialog;
	
	private TapArrowDialog.TapArrowDrawable dialogContent;
	
	private BannerPanel progressBanner;
	
	private ICanvas backBuffer;
	
	private boolean busy;
	
	private long lastTime;
	
	private long lastUpdateTime2;
	
	private volatile float zoom;
	
	private boolean areaDialogOpen;
	
	private MapPhysics fogOfWar;
	
	private boolean playable;
	
	private Map<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>> animationsByType = 
			new HashMap<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>>();
	
	private List<Task> listeners = new ArrayList<Task>();
	
	private QuestController statistics = new QuestController();
	
	private Stopwatch flag = new Stopwatch(false);
	
	// Toggles the physics of props and shell casings depending on whether they are inside the camera viewport.
	private SchedulerHandle updateHandle = PrivabexEngineCoreLoader.getEngineRoot().getScheduler()
			.schedule(new Callback() {
		// Created on first use.
		private MapInstanceAbstract.MapQueryAbstract mapQuery;

		// Synchronized so that ticks never overlap and the query below is created only once.
		@Override
		public synchronized void perform() {
			// Nothing is toggled, and no query is created, until fogOfWar is set.
			if (fogOfWar == null) return;
			// Built on the first tick that gets past the check above and reused afterwards, so map
			// must be set by then.
			if (mapQuery == null) mapQuery = map.createQuery();
			
			for (PropSprite prop : mapQuery.queryProps(null, false, false)) {
				
				// Props for which isAreaOccupied returns false keep their current collision and
				// body state.
				if (!isAreaOccupied(prop.getBounds(), false)) continue;

				// The vertical coordinate comes from getDepth, not getY, for both props and
				// casings.
				boolean visible = camera.getViewport().intersectsRectangle(
						prop.getX(), prop.getDepth(), prop.getWidth(), prop.getHeight());
				
				// The collision flag and the physics body are switched together, so a prop
				// off-screen neither collides nor simulates.
				prop.setCollidable(getMapSettings(), visible);
				
				prop.getBody().setEnabled(visible);
	        }
		    
			List<Drawable.DrawableAnimatedAndRemovable> list = animationsByType.get(
					Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType.CARTRIDGE);
			// Returning here means no lock is taken when there are no casings.
			if (list == null || list.isEmpty()) return;
			// Iterating under the list's lock keeps it from running at the same time as other code
			// synchronized on the same list.
			synchronized (list) {
				Iterator<Drawable.DrawableAnimatedAndRemovable> casingIterator = list.iterator();
				while (casingIterator.hasNext()) {
					// Every CARTRIDGE entry must be a ShellCasing, or the cast below throws
					// ClassCastException.
					Drawable next = casingIterator.next();
					boolean visible = camera.getViewport().intersectsRectangle(
							next.getX(), next.getDepth(), next.getWidth(), next.getHeight());
					((ShellCasing)next).getPhysics().setEnabled(visible);
				}
			}
		}
	});
	
	private Callback progressUpdater = new Callback() {
		@Override
		public void perform() {
			if (progressBanner == null) return;
			// Float division comes before truncation, so a height of 30 with a view range of 120
			// gives 25.
			progressBanner.setProgress((int)((float) getPlayer().getCharacterHeight()
					/ getPlayer().getViewRange() * 100.0F));
			PrivabexEngineCoreLoader.getInstance().addDrawable(progressBanner);
		}
	};

	List<MultiplayerRemotePlayer> players = new ArrayList<MultiplayerRemotePlayer>();
	
	private Throttle playerScanThrottle = new Throttle(1000);
	
	// Clears the player's pending horizontal and vertical input.
	private ScheduledTask inputResetTask = new ScheduledTask() {
		@Override
		public void onTick() {
			if (getPlayer() != null) {
				if (resetHorizontalPending) {
					getPlayer().getController().setHorizontalInput(0.0F);
					resetHorizontalPending = false;
				}
				if (resetVerticalPending) {
					getPlayer().getController().setVerticalInput(0.0F);
					resetVerticalPending = false;
				}
			}
		}
	};
	
	private RectangleMutable viewRect = new RectangleMutable();
	private RectangleMutable cullRect = new RectangleMutable();
	
	private Position cameraPosition = new Position(0, 0);
	Position targetPosition = new Position(0, 0);
	
	private List<DistanceMarker> distanceMarkers = new ArrayList<DistanceMarker>();
	
	private Map<Orientation, RotatingSprite> orientationSprites = new HashMap<Orientation, RotatingSprite>();
	
	private Position workPosition = new Position(0, 0);
	private Position workPosition2 = new Position(0, 0);
	
	private List<Drawable.DrawableAnimatedAndRemovable> pendingAnimations = new ArrayList<Drawable.DrawableAnimatedAndRemovable>();
	
	private Throttle redrawThrottle = new Throttle(1000);
	
	private List<Rectangle> occupiedAreas = new ArrayList<Rectangle>();
	
	private List<VehicleInstance.Entry> vehicleEntries = new ArrayList<VehicleInstance.Entry>();

	List<MapArea> mapAreas = new ArrayList<MapArea>();
	
	MapInstanceAbstract map;
	
	private GameLoop renderer;
	
	private EngineConfig gameSettings;
	
	private Camera camera;
	
	private ICanvas canvas;
	
	private ViewLayer overlayLayer;
	
	HumanPlayer player;
	
	private MapCurtainSprite areaHighlight;
	
	private boolean paused;
	
	long lastUpdateTime;
	
	private PlatformBridge clock;
	
	private boolean active;
}
