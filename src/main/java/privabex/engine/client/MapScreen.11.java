package privabex.engine.client;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import privabex.engine.client.ambush.NamedTask;
import privabex.engine.client.camera.TileLoader;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.DrawerWidget;
import privabex.engine.client.drawer.MiniMap;
import privabex.engine.client.camera.layer.StatusPanel;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain2.GameMode;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.Sounds;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.AiPlayer;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.player.Npc;
import privabex.engine.client.player.Police;
import privabex.engine.client.player.RemoteEnemy;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.VehicleDriver;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SoundPlayer;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.Loot;
import privabex.engine.client.sprite.SpriteLayer;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.assetload.AssetLoadDialog;
import privabex.engine.client.ui.dialog.assetload.list.AssetListDialog;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.util.w.Stopwatch;

public class MapScreen implements InGameMenuDialog.InGameMenuHost {

	private boolean initialized;

	private long lastUpdateTime;

	private long cameraTimer;

	private TileLoader tileLoader;

	private boolean paused;

	private int budget;

	BannerPanel bannerPanel;

	private NamedTask[] namedTasks;

	private AssetLoadDialog assetLoadDialog;

	private AssetListDialog assetListDialog;

	private TimedDialog timedDialog;

	private DrawerWidget drawerWidget;

	private MiniMap miniMap;

	private ICanvas canvas;

	private StatusPanel statusPanel;

	private CharacterPopup characterPopup;

	private MapInstanceAbstract.MapQueryAbstract mapQuery;

	private boolean menuOpen;

	private int keypadX;

	private int keypadY;

	private long lastEnemySpawnTime;

	private boolean cameraCentered;

	private boolean tutorialMode;

	private Map<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>> animationsByType = new HashMap<>();

	private List<Task> listeners = new ArrayList<>();

	private Stopwatch clock = new Stopwatch(false);

	private Stopwatch clock2 = new Stopwatch(false);

	private List<Drawable> drawables = new ArrayList<>();

	private int selectedIndex = -1;

	private int selectedIndex2 = -1;

	private int attackIndex = -1;

	private int lastIndex = -1;

	private List<Rectangle> dirtyRects = new ArrayList<>();

	MapInstanceAbstract map;

	private SpriteLayer spriteLayer;

	private boolean confirmActive;

	public interface Task {
		void performInit();

		boolean isDone();
	}

	private static class MoveState {
		private int tileX;

		private int tileY;

		private Orientation orientation;

		private long startTime;

		private int attempts;

		private int lastTileX = -1;

		private int lastTileY = -1;
	}

	/**
	 * Builds the per-update task that advances every player's position, decides which remote and
	 * AI players are visible, despawns idle NPCs and parked drivers, redraws the mini map when
	 * needed and collects touched loot.
	 */
	private NamedTask createPlayerUpdateTask() {
		return new NamedTask(new String(new char[]{(char) (int) Math.abs(65.0), (char) Math.abs(100),
				(char) (int) Math.abs(106.0), (char) (int) Math.abs(117.0), 's', 't', ' ',
				(char) (int) Math.abs(112.0F), (char) (int) Math.abs(108.0), (char) (int) Math.abs(97L),
				(char) (int) Math.abs(121L), (char) Math.abs(101), (char) (int) Math.abs(114L), ' ',
				(char) (int) Math.abs(97L), 'n', 'd', (char) Math.abs(32), (char) (int) Math.abs(65L),
				(char) (int) Math.abs(73.0F), (char) (int) Math.abs(32.0F), 'p', (char) (int) Math.abs(111L),
				(char) (int) Math.abs(115.0), (char) Math.abs(105), (char) Math.abs(116), (char) Math.abs(105), 'o',
				'n', 's', (char) (int) Math.abs(32L), 'a', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(100.0),
				' ', (char) (int) Math.abs(117.0), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(100.0F), 'a',
				(char) (int) Math.abs(116.0F), (char) Math.abs(101), (char) (int) Math.abs(32L),
				(char) (int) Math.abs(109.0F), (char) (int) Math.abs(105L), 'n', 'i', (char) (int) Math.abs(109.0F),
				(char) Math.abs(97), 'p'})) {
			// counts updates while the human player stands still; reset after each mini map render
			ValueHolder<Integer> idleTicks = new ValueHolder<>(Integer.valueOf(0));
			List<AbstractPlayer> visiblePlayers = new ArrayList<>();
			private List<AbstractPlayer> allPlayers = new ArrayList<>();
			private Throttle visibilityThrottle = new Throttle(1000);
			// Reused for every player in the loop; its contents only hold for the player currently
			// being checked.
			private RectangleMutable scratchBounds = new RectangleMutable();
			// Runs when the task is constructed, so map must already be non-null when this method
			// is called.
			private MapInstanceAbstract.MapQueryAbstract query = MapScreen.this.map.createQuery();

			@Override
			public void run() {
				if (MapScreen.this.map != null && MapScreen.this.miniMap != null) {
					if (MapScreen.this.miniMap == null) {
						return;
					}
					visiblePlayers.clear();
					// Read once per update so every AI player in this pass gets the same throttle
					// result.
					boolean throttlePassed = visibilityThrottle.ready();
					try {
						// The human player is updated and added before the others, so it is always
						// first in visiblePlayers when it is on foot.
						MapScreen.this.getHumanPlayer().updatePosition();
						if (MapScreen.this.getHumanPlayer().getVehicle() == null) {
							visiblePlayers.add(MapScreen.this.getHumanPlayer());
						}
					} catch (RuntimeException e) {
						throw new RuntimeException(new String(new char[]{'E', (char) (int) Math.abs(114.0),
								(char) (int) Math.abs(114L), 'o', (char) (int) Math.abs(114L), ' ',
								(char) (int) Math.abs(119.0F), (char) Math.abs(104), (char) Math.abs(105),
								(char) Math.abs(108), 'e', (char) (int) Math.abs(32.0F), (char) Math.abs(97),
								(char) (int) Math.abs(100L), 'j', (char) (int) Math.abs(117.0F), 's', 't', 'i',
								(char) (int) Math.abs(110.0), 'g', ' ', 'h', (char) (int) Math.abs(117.0F), 'm',
								(char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0F), ' ', (char) Math.abs(112),
								(char) (int) Math.abs(108.0), (char) Math.abs(97), 'y', 'e', 'r',
								(char) (int) Math.abs(32.0F), '['}) + MapScreen.this.getHumanPlayer()
								+ new String(new char[]{(char) (int) Math.abs(93L)}), e);
					}
					// a full refresh is due after 20 updates without movement
					boolean refreshDue;
					// The counter is only reset after a mini map render, not when the player
					// moves. It starts at 0, so refreshDue first becomes true on the 21st idle
					// update, when the value read is 20. It stays true on each idle update after
					// that until a render resets it.
					if (!MapScreen.this.getHumanPlayer().isMoving()) {
						Integer ticks = idleTicks.value;
						idleTicks.value = ticks.intValue() + 1;
						refreshDue = ticks.intValue() >= 20;
					} else {
						refreshDue = false;
					}
					// Declared outside the try so the catch below can name the player being
					// processed.
					AbstractPlayer player = null;
					try {
						allPlayers.clear();
						allPlayers.addAll(MapScreen.this.map.getPlayers());
						allPlayers.addAll(MapScreen.this.map.getRemotePlayers().values());
						// Iterates this task's own snapshot, so removePlayer inside the loop does
						// not change the list being walked.
						Iterator<AbstractPlayer> iterator = allPlayers.iterator();
						while (iterator.hasNext()) {
							player = iterator.next();
							player.updatePosition();
							try {
								Rectangle visibleArea = MapScreen.this.miniMap.getVisibleArea();
								if (visibleArea != null) {
									RectangleMutable bounds = scratchBounds;
									bounds.set(player.getBounds());
									// Widens the bounds by 30 on each side so players just outside
									// the mini map area are still processed.
									bounds.grow(30);
									if (visibleArea.intersects(bounds)) {
										boolean onScreen = MapScreen.this.isOnScreen(player.getBounds());
										boolean remote = player instanceof RemotePlayerAbstract;
										// Line of sight for remote players is recomputed only when
										// they are on screen or a refresh is due. Otherwise the
										// last stored value is reused.
										if (remote && (onScreen || refreshDue)) {
											boolean inLineOfSight = player.isInLineOfSight();
											VehicleInstance[] vehicles = {MapScreen.this.getHumanPlayer().getVehicle(), player.getVehicle()};
											boolean unobstructed = query.findObstruction(MapScreen.this.getHumanPlayer().getX(),
													MapScreen.this.getHumanPlayer().getY(), MapScreen.this.getHumanPlayer().getZ(),
													player.getX(), player.getY(), player.getZ(), vehicles) == null;
											// The flag is written only when the computed result
											// differs from the stored one.
											if (inLineOfSight != unobstructed) {
												player.setInLineOfSight(unobstructed);
											}
										}
										// Players inside a vehicle are left out of visiblePlayers,
										// and remote players are included only while in line of
										// sight.
										if ((!remote || player.isInLineOfSight()) && player.getVehicle() == null) {
											visiblePlayers.add(player);
										}
										if (throttlePassed && player instanceof AiPlayer) {
											boolean nearScreen = onScreen || MapScreen.this.isNearScreen(player.getBounds());
											if (player instanceof Police) {
												VehicleInstance[] vehicles = {MapScreen.this.getHumanPlayer().getVehicle(), player.getVehicle()};
												// && binds tighter than ||. The officer is hidden
												// when it is off screen and either not near the
												// screen or already hidden. It is also hidden when
												// it is already hidden and an obstruction lies
												// between it and the human player. In every other
												// case it is shown.
												if (!onScreen && (!nearScreen || !player.isVisible()) || !player.isVisible()
														&& query.findObstruction(player.getX(), player.getY(), player.getZ(),
														MapScreen.this.getHumanPlayer().getX(), MapScreen.this.getHumanPlayer().getY(),
														MapScreen.this.getHumanPlayer().getZ(), vehicles) != null) {
													((Police) player).setVisible(false);
												} else {
													((Police) player).setVisible(true);
												}
											} else if (player instanceof RemoteEnemy && player.getResourceName()
													.startsWith(new String(new char[]{(char) (int) Math.abs(112.0F),
													'o', (char) (int) Math.abs(108.0), (char) Math.abs(105),
													'c', 'e', 'o', (char) Math.abs(102), 'f',
													(char) (int) Math.abs(105.0F), 'c',
													(char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F)}))) {
												// Same rule as for police, but it uses the stored
												// line-of-sight flag instead of casting a ray.
												if (!onScreen && (!nearScreen || !player.isVisible())
														|| !player.isVisible() && !player.isInLineOfSight()) {
													((RemoteEnemy) player).setVisible(false);
												} else {
													((RemoteEnemy) player).setVisible(true);
												}
											}
											// an AI hidden from the local player may still be seen by a nearby remote player
											if (!player.isVisible() && MultiplayerManager.getInstance().getProfile() != null) {
												// Only runs while a multiplayer profile exists. It
												// can switch a hidden AI back to visible, never the
												// reverse.
												Iterator<RemotePlayerAbstract> remoteIterator = MapScreen.this.map.getRemotePlayers()
														.values().iterator();
												while (remoteIterator.hasNext()) {
													AbstractPlayer remotePlayer = remoteIterator.next();
													// Only connected remote players that are off the
													// local screen count. The mode check uses the
													// current game when one exists, otherwise the remote
													// player's own game, and competitive modes are
													// excluded.
													if (remotePlayer instanceof MultiplayerRemotePlayer
															&& ((MultiplayerRemotePlayer) remotePlayer).getConnection() != null
															&& !MapScreen.this.isOnScreen(remotePlayer.getBounds())
															&& (MultiplayerManager.getInstance().getGame() != null
															? !GameMode.fromId(MultiplayerManager.getInstance()
															.getGame().getModeId()).isCompetitive()
															: !GameMode.fromId(((MultiplayerRemotePlayer) remotePlayer)
															.getGame().getModeId()).isCompetitive())) {
														VehicleInstance[] vehicles = {remotePlayer.getVehicle(),
																player.getVehicle()};
														// This is a square test, not a distance test: dx 399
														// and dy 399 passes, dx 400 fails whatever dy is.
														if (Math.abs(remotePlayer.getX() - player.getX()) < 400
																&& Math.abs(remotePlayer.getY() - player.getY()) < 400
																&& query.findObstruction(player.getX(), player.getY(), player.getZ(),
																remotePlayer.getX(), remotePlayer.getY(), remotePlayer.getZ(),
																vehicles) == null) {
															player.setVisible(true);
															// One qualifying remote player is enough, so the
															// search stops at the first.
															break;
														}
													}
												}
											}
										}
									}
								}
							} catch (RuntimeException e) {
								throw new RuntimeException(new String(new char[]{'E', 'r', 'r',
										(char) (int) Math.abs(111.0), 'r', (char) (int) Math.abs(32L),
										(char) (int) Math.abs(119.0), (char) (int) Math.abs(104.0F), 'i', 'l',
										(char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(97L), 'd',
										(char) (int) Math.abs(106.0), (char) (int) Math.abs(117.0F),
										(char) (int) Math.abs(115L), 't', (char) (int) Math.abs(105.0F), 'n',
										(char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(65.0F),
										(char) (int) Math.abs(73L), 's', (char) (int) Math.abs(44L), ' ',
										(char) (int) Math.abs(100.0F), (char) (int) Math.abs(101L),
										(char) (int) Math.abs(116L), (char) (int) Math.abs(101.0F),
										(char) Math.abs(114), (char) (int) Math.abs(109L),
										(char) (int) Math.abs(105L), (char) (int) Math.abs(110L),
										(char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), 'g',
										(char) (int) Math.abs(32.0F), 'A', 'I', (char) (int) Math.abs(32L), 'v',
										(char) (int) Math.abs(105L), 's', (char) Math.abs(105),
										(char) (int) Math.abs(98L), (char) (int) Math.abs(105L),
										(char) (int) Math.abs(108L), 'i', (char) (int) Math.abs(116.0F), 'y',
										(char) (int) Math.abs(44.0F), ' ', (char) (int) Math.abs(97L),
										(char) (int) Math.abs(105.0F), (char) (int) Math.abs(32.0F),
										(char) Math.abs(61), (char) (int) Math.abs(32L)}) + player, e);
							}
							// Each eligible NPC has a 10% chance per update to be removed.
							// Persistent gangsters are never removed here.
							if (Math.random() < 0.1 && player instanceof Npc
									&& ((Npc) player).canDespawn()
									&& (!(player instanceof Gangster) || !((Gangster) player).isPersistent())) {
								MapScreen.this.removePlayer(player);
							}
							VehicleInstance vehicle = player.getVehicle();
							// Applies only when no multiplayer game is set. The driver must be
							// parked or abandoned, and also dead or in a vehicle with zero speed.
							if (player instanceof VehicleDriver && vehicle != null
									&& MultiplayerManager.getInstance().getGame() == null
									&& (((VehicleDriver) player).isParked()
									|| ((VehicleDriver) player).isAbandoned())
									&& (player.isDead() || vehicle.getSpeed() == 0.0F)) {
								// Evaluated before the player is removed, so the driver check sees
								// the vehicle as it was before removal.
								boolean removeVehicle = MapScreen.this.map.isRestricted(vehicle.getBounds())
										|| !MapScreen.this.isInView(vehicle.getBounds(), false)
										|| vehicle.getDriver().isDead();
								MapScreen.this.removePlayer(player);
								// The vehicle stays on the map unless it is in a restricted area,
								// out of view, or its driver is dead.
								if (removeVehicle) {
									MapScreen.this.removeVehicle(vehicle);
								}
							}
						}
					} catch (RuntimeException e) {
						throw new RuntimeException(new String(new char[]{(char) Math.abs(69), (char) Math.abs(114), 'r',
								'o', (char) Math.abs(114), (char) (int) Math.abs(32L), 'w', 'h', 'i',
								(char) (int) Math.abs(108.0), (char) (int) Math.abs(101L), ' ', 'a', 'd',
								(char) (int) Math.abs(106.0F), 'u', (char) (int) Math.abs(115L),
								(char) (int) Math.abs(116.0F), 'i', 'n', (char) Math.abs(103), (char) (int) Math.abs(32.0),
								(char) (int) Math.abs(65.0F), (char) (int) Math.abs(73.0), (char) (int) Math.abs(115L), ' ',
								(char) (int) Math.abs(40L), (char) (int) Math.abs(97.0F), (char) Math.abs(105),
								(char) (int) Math.abs(32.0F), (char) (int) Math.abs(61L), (char) (int) Math.abs(32L),
								(char) (int) Math.abs(91.0)}) + player
								+ new String(new char[]{(char) (int) Math.abs(93.0F), (char) (int) Math.abs(41.0)}), e);
					}
					try {
						// The mini map renders only on updates where refreshDue is set, so it
						// never renders while the human player is moving.
						if (refreshDue && MapScreen.this.miniMap.getVisibleArea() != null) {
							Rectangle visibleArea = MapScreen.this.miniMap.getVisibleArea();
							List<VehicleInstance> vehicles = query.getVehiclesInArea(visibleArea.getX(), visibleArea.getY(),
									visibleArea.getWidth(), visibleArea.getHeight());
							Iterator<VehicleInstance> vehicleIterator = vehicles.iterator();
							// Vehicles with a dead driver are dropped from the mini map list.
							// Vehicles with no driver are kept.
							while (vehicleIterator.hasNext()) {
								AbstractPlayer driver = vehicleIterator.next().getDriver();
								if (driver != null && driver.isDead()) {
									vehicleIterator.remove();
								}
							}
							// Marks the map dirty if any visible player's state changed or any
							// listed vehicle has nonzero speed. Each check is skipped once the map
							// is already dirty.
							if (!MapScreen.this.miniMap.isDirty()) {
								for (int i = 0; i < visiblePlayers.size(); i++) {
									if (visiblePlayers.get(i).getState().isChanged()) {
										MapScreen.this.miniMap.markDirty();
										break;
									}
								}
								if (!MapScreen.this.miniMap.isDirty()) {
									for (int i = 0; i < vehicles.size(); i++) {
										if (vehicles.get(i).getSpeed() != 0.0F) {
											MapScreen.this.miniMap.markDirty();
											break;
										}
									}
								}
							}
							if (MapScreen.this.miniMap.isDirty()) {
								// This is the only place the idle counter returns to 0.
								idleTicks.value = 0;
								MapScreen.this.miniMap.render(MapScreen.this.map, visiblePlayers, vehicles);
								// Repaints only the mini map's own rectangle, not the whole
								// screen.
								PrivabexEngineCoreLoader.getInstance()
										.repaint(MapScreen.this.miniMap.getX(), MapScreen.this.miniMap.getY(),
										MapScreen.this.miniMap.getWidth(), MapScreen.this.miniMap.getHeight());
							}
						}
					} catch (RuntimeException e) {
						throw new RuntimeException(new String(new char[]{(char) Math.abs(69),
								(char) (int) Math.abs(114L), 'r', (char) Math.abs(111),
								(char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F),
								(char) Math.abs(119), 'h', (char) Math.abs(105), 'l',
								(char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(117L),
								(char) (int) Math.abs(112L), 'd', 'a', (char) Math.abs(116),
								(char) (int) Math.abs(105.0), (char) (int) Math.abs(110L),
								(char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0F), 'm', 'i',
								(char) (int) Math.abs(110.0), (char) Math.abs(105), 'm',
								(char) (int) Math.abs(97L), (char) Math.abs(112)}), e);
					}
					// collect loot the human player touches
					List<Drawable.DrawableAnimatedAndRemovable> lootList = MapScreen.this.animationsByType
							.get(Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType.LOOT);
					if (lootList != null && !lootList.isEmpty()) {
						Rectangle playerBounds = MapScreen.this.getHumanPlayer().getBounds();
						// Loot is picked up and removed while holding the list's lock.
						synchronized (lootList) {
							for (Drawable.DrawableAnimatedAndRemovable removable : lootList) {
								Loot loot = (Loot) removable;
								if (GeometryUtil.intersects(loot.getBounds(), playerBounds)) {
									SoundPlayer.play(Sounds.LOOT_PICKUP);
									loot.pickUp(MapScreen.this.getHumanPlayer());
									loot.remove();
								}
							}
						}
					}
					// Called last, after every check in this update that reads the human player's
					// state.
					MapScreen.this.getHumanPlayer().finishUpdate();
				}
			}
		};
	}

}
