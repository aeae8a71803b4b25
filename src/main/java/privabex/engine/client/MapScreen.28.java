package privabex.engine.client;
import java.util.ArrayList;
import java.util.List;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.event.EventRegistry;
import privabex.engine.client.events.player.PlayerClashEvent;
import privabex.engine.client.camera.GangPlacer;
import privabex.engine.client.camera.OffscreenArrow;
import privabex.engine.client.effects.EffectSet;
import privabex.engine.client.drawer.TimedNotice;
import privabex.engine.client.hud.panel.ActionBar;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.BottomToggleBar;
import privabex.engine.client.hud.panel.InfoPanel;
import privabex.engine.client.drawer.WeaponSelectPanel;
import privabex.engine.client.indicator.Indicator;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.Police;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.ProgressSprite;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.ChatInputDialog;
import privabex.engine.client.ui.dialog.EntityDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.ui.dialog.menu.MenuDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.w.ScheduledTask;
import privabex.engine.client.util.timer.TaskScheduler;

public class MapScreen implements InGameMenuDialog.GamePanel {

	private static final Integer ONE = 1;

	private OffscreenArrow overlay;

	GangPlacer cursor;

	MapInstanceAbstract map;

	HumanPlayer player;

	private boolean dirty;

	private privabex.engine.client.physics.MapPhysics fogOfWar;

	private ProgressSprite animation;

	private Position origin = new Position(0, 0), cameraPosition = new Position(0, 0);

	private Throttle moveThrottle = new Throttle(500);

	private int selectedIndex;

	private boolean active4;

	private TimedNotice activeMenu;

	private List<TargetInfo> targets = new ArrayList<>();

	private boolean paused;

	private List<Task> listeners = new ArrayList<>();

	private boolean downHeld;

	BottomToggleBar mapRenderer;

	private Object lock;

	private PrivabexEngineCoreLoader.CachedClick pendingTap, lastTap;

	private boolean paused3;

	private boolean paused4;

	private List<Police.ArrestRecord> policeUnits = new ArrayList<>();

	private long lastTime;

	private ICanvas canvas;

	private EffectSet effects = new EffectSet();

	private privabex.engine.client.domain2.jobs.QuestController statistics = new privabex.engine.client.domain2.jobs.QuestController();

	private privabex.engine.client.util.w.Stopwatch stopwatch = new privabex.engine.client.util.w.Stopwatch(false);

	private boolean paused5;

	private long lastUpdateTime;

	private EntityDialog currentDialog;

	private ChatInputDialog currentDialog2;

	private long lastSyncTime;

	private long lastSpawnTime;

	private boolean isClosing;

	private Indicator[] indicators;

	private MenuDialog menuDialog;

	private ActionBar collisionGrid;

	private InfoPanel infoPanel;

	/**
	 * This adapts a MapArea to a popup anchor. Its geometry comes from the area, it is never
	 * flipped, and it draws nothing itself.
	 */
	private static class MapAreaPopupTarget implements CharacterPopup.Anchor {

		MapArea area;

		public MapAreaPopupTarget(MapArea area) {
			this.area = area;
		}

		@Override
		public boolean isFlipped() {
			return false;
		}

		/**
		 * Depth is the area's Y minus its elevation. For example, Y 300 with elevation 40 gives
		 * 260.
		 */
		@Override
		public int getDepth() {
			return getY() - area.getElevation().intValue();
		}

		@Override
		public Shape getShape2() {
			return area.getShape();
		}

		@Override
		public int getHeight() {
			return area.getHeight2();
		}

		@Override
		public int getWidth() {
			return area.getWidth2();
		}

		@Override
		public int getX() {
			return area.getX3();
		}

		@Override
		public int getY() {
			return area.getY3();
		}

		@Override
		public void appendIdentity(StringBuilder builder) {

		}

		@Override
		public void draw(ICanvas canvas, int width, int height, Rectangle clip, int viewportWidth,
				int viewportHeight) {

		}

	}

	private static class MoveState {

		private int x;

		private int y;

		private Orientation orientation;

		private long timestamp;

		private int count;

		private int targetX = -1;

		private int targetY = -1;

	}

	private BannerPanel playerState;

	private WeaponSelectPanel activeRenderState;

	/**
	 * Only acts once playerState exists. Without arrest, the panel slides up only for an unarmed,
	 * non-drawing player who is on foot or in a vehicle not in reverse. With arrest, it slides
	 * down and the action bar slides in unless the player is in a vehicle and neither armed nor
	 * drawing.
	 */
	public void setPaused(boolean arrest, Callback callback) {
		if (playerState != null) {

			if (canvas != null && lock != null) {
				throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(39.0),
						(char) (int) Math.abs(109.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0F),
						(char) Math.abs(115), (char) (int) Math.abs(97.0F), 'g', 'e', (char) Math.abs(115),
						(char) (int) Math.abs(84.0F), 'a', 'b', (char) (int) Math.abs(39L), (char) Math.abs(32), 'n',
						(char) Math.abs(111), (char) (int) Math.abs(116L), ' ', 'i', (char) Math.abs(109),
						(char) (int) Math.abs(112.0F), 'l', 'e', (char) Math.abs(109), (char) (int) Math.abs(101L), 'n',
						(char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L), 'd'}));
			}

			VehicleInstance instance = player.getVehicle2();
			if (!arrest) {
				if (!player.isArmed() && !player.isDrawing()) {
					if (instance == null || !instance.isInReverse()) {
						Log.debug(new String(new char[]{(char) (int) Math.abs(65.0F), (char) Math.abs(100),
								(char) (int) Math.abs(100.0F), 'i', 'n', 'g', (char) (int) Math.abs(32L), 'd',
								(char) Math.abs(97), 's', (char) Math.abs(104), (char) (int) Math.abs(98L),
								(char) (int) Math.abs(111L), (char) (int) Math.abs(97.0), (char) Math.abs(114), 'd',
								' ', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(104.0),
								(char) (int) Math.abs(111L), (char) (int) Math.abs(119.0F), (char) (int) Math.abs(32L),
								(char) Math.abs(116), (char) (int) Math.abs(114L), (char) (int) Math.abs(97.0F),
								(char) Math.abs(110), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105L),
								(char) (int) Math.abs(116.0F), 'i', 'o', (char) (int) Math.abs(110L)}));
						playerState.slideUp(callback);
					}
					// The overlay and objective are touched only when the controller has a state,
					// and the objective only when one is set.
					if (statistics.getState() != null) {
						effects.getOverlay().stop();
						if (statistics.getState().getObjective() != null) {
							statistics.getState().getObjective().clear();
						}
					}
					collisionGrid.slideOut(null);
				}
			} else {
				Log.debug(new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(100L), (char) Math.abs(100), 'i',
						(char) Math.abs(110), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0F),
						(char) Math.abs(100), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(115L),
						(char) (int) Math.abs(104.0F), (char) (int) Math.abs(98L), 'o', (char) (int) Math.abs(97.0),
						'r', (char) (int) Math.abs(100L), (char) (int) Math.abs(32L), 'h', 'i', (char) Math.abs(100),
						'e', ' ', 't', (char) Math.abs(114), (char) Math.abs(97), (char) (int) Math.abs(110.0F),
						(char) Math.abs(115), 'i', (char) (int) Math.abs(116.0F), 'i', (char) (int) Math.abs(111.0F),
						'n'}));
				playerState.slideDown(callback);
				if (statistics.getState() != null) {
					effects.getOverlay().setTarget(null);
					if (statistics.getState().getObjective() != null) {
						statistics.getState().getObjective().setTarget(null);
					}
				}
				if (instance == null || player.isArmed() || player.isDrawing()) {
					collisionGrid.slideIn(null);
				}
			}

		}
	}

	private TimedDialog dialog2;

	private InGameMenuDialog ingameMenu;

	public void refreshHud() {
		// Queued so the prompt is shown from the engine's task queue rather than in the caller's
		// flow.
		PrivabexEngineCoreLoader.getEngine().queueTask(new Callback() {

			@Override
			public void perform() {
				MapScreen.this.ingameMenu.showUsePrompt(MapScreen.this.getPlayer());
			}
		});
	}

	@Override
	public List<TargetInfo> getTargets() {
		return targets;
	}

	void onMapLoaded(MapInstanceAbstract mapInstance) {

		// Input is locked only once enterMap invokes its callback.
		enterMap(mapInstance, null, new Callback() {

			@Override
			public void perform() {
				MapScreen.this.lockInput();
			}
		});

		PlayerClashEvent.subscribe(new PlayerClashEvent.Handler() {

			// This is per-handler state. It spaces clash sounds at least 1500 ms apart, counted
			// from when each sound was scheduled rather than played.
			long lastCheckTime;

			@Override
			public void handle(final PlayerClashEvent clash) {
				// A clash involving the local player clears the weapon panel highlight. When
				// paused4 is set, it also deactivates the overlay.
				if (clash.getPlayer().equals(MapScreen.this.getPlayer())) {
					MapScreen.this.activeRenderState.setHighlighted(false);
					if (MapScreen.this.paused4) {
						Log.debug(new String(new char[]{(char) (int) Math.abs(72.0), (char) (int) Math.abs(117.0F), 'm', 'a',
								(char) (int) Math.abs(110L), ' ', (char) (int) Math.abs(112.0), (char) Math.abs(108),
								(char) (int) Math.abs(97L), 'y', (char) Math.abs(101), (char) Math.abs(114), ' ',
								(char) Math.abs(107), (char) (int) Math.abs(105L), (char) (int) Math.abs(108.0F),
								(char) (int) Math.abs(108L), (char) (int) Math.abs(101.0F),
								(char) (int) Math.abs(100.0), (char) (int) Math.abs(44L), (char) (int) Math.abs(32.0),
								'h', (char) (int) Math.abs(105.0), (char) (int) Math.abs(100L), (char) Math.abs(105),
								'n', 'g', ' ', (char) (int) Math.abs(106.0F), (char) (int) Math.abs(111.0F), 'y', 'p',
								'a', (char) (int) Math.abs(100.0)}));
						MapScreen.this.overlay.setActive(false, MapScreen.ONE);
					}
				}
				if ((clash.getPlayer() instanceof Pedestrian) && clash.getOpponent() != null
						&& clash.getOpponent().getVehicle2() != null
						&& System.currentTimeMillis() - lastCheckTime > 1500L) {
					// The sound delay is a random value from 800 to 2199 ms.
					int delay = (int) (Math.random() * 1400.0) + 800;
					// About 80% of qualifying clashes schedule a sound. lastCheckTime advances
					// only when one is scheduled, so a skipped roll leaves the next clash free to
					// try again.
					if (Math.random() > 0.2) {
						new ScheduledTask() {

							@Override
							public void onTick() {
								// The viewport is read when the task fires, not when the clash
								// happened, so camera movement during the delay counts.
								Rectangle rectangle = PrivabexEngineCoreLoader.getEngine().getViewportRectangle();
								// The test area extends the viewport by 2.5 of its size on every
								// side. An 800-wide viewport gives extraWidth 2000, a test
								// rectangle 4800 wide, starting 2000 left of the viewport.
								int extraWidth = (int) (rectangle.getWidth() * 2.5F);
								int extraHeight = (int) (rectangle.getHeight() * 2.5F);
								// Only play when the clash is within a few screens of the viewport
								if (clash.getPlayer()
										.getBounds()
										.intersectsRectangle(rectangle.getMinX2() - extraWidth,
												rectangle.getMinY2() - extraHeight,
												rectangle.getWidth() + extraWidth * 2,
												rectangle.getHeight() + extraHeight * 2)) {
									MapScreen.getPlatform()
											.playSound(MapScreen.getPlatform().pickAnyTrack());
								}
							}
						}.scheduleIn(delay);
						lastCheckTime = System.currentTimeMillis();
					}
				}
			}
		}, false);

		Log.debug(new String(new char[]{(char) (int) Math.abs(67.0F), (char) Math.abs(114), (char) (int) Math.abs(101.0F),
				'a', (char) Math.abs(116), 'i', 'n', 'g', (char) Math.abs(32), (char) Math.abs(110), 'e', 'w',
				(char) (int) Math.abs(32.0F), (char) (int) Math.abs(112L), (char) (int) Math.abs(97.0), 'u', 's',
				(char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(100.0), (char) (int) Math.abs(105L), 'a', 'l',
				(char) (int) Math.abs(111.0F), 'g', (char) (int) Math.abs(32L), (char) Math.abs(119), 'h',
				(char) Math.abs(105), (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L),
				(char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0F), (char) Math.abs(110),
				(char) (int) Math.abs(105.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0),
				(char) (int) Math.abs(97.0F), 'l', 'i', (char) (int) Math.abs(122L), (char) Math.abs(105),
				(char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32L), (char) (int) Math.abs(110.0),
				(char) Math.abs(101), (char) (int) Math.abs(119.0), ' ', (char) (int) Math.abs(103L), 'a',
				(char) (int) Math.abs(109.0F), (char) (int) Math.abs(101.0F)}));
		// The menu is created after the map is entered and the clash handler is subscribed.
		// refreshHud and reset use ingameMenu and expect it to exist.
		ingameMenu = new InGameMenuDialog(this);
		ingameMenu.setInteractive(true);

	}

	void release() {
		Log.debug(new String(new char[]{(char) (int) Math.abs(82L), 'e', (char) (int) Math.abs(108.0F),
				(char) (int) Math.abs(101.0), (char) Math.abs(97), 's', 'i', (char) (int) Math.abs(110.0F), 'g', ' ',
				(char) (int) Math.abs(103L), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(109L),
				(char) (int) Math.abs(101.0F), ' ', (char) Math.abs(105), 'n', (char) (int) Math.abs(115L),
				(char) (int) Math.abs(116L), (char) Math.abs(97), (char) (int) Math.abs(110.0), (char) Math.abs(99),
				(char) (int) Math.abs(101.0F)}));
		// The closing flag is set first so work that checks it during teardown sees the screen as
		// closing.
		isClosing = true;
		map.dispose();
		PrivabexEngineCoreLoader.getEngine().getEngineState().getInputState().reset();
		// The game is left before disconnecting, while the session still exists to carry the
		// leave.
		MultiplayerManager.getInstance().leaveGame();
		MultiplayerManager.getInstance().disconnect();
		if (currentDialog != null) {
			currentDialog.close();
			currentDialog.detach();
			currentDialog.dispose();
		}
		if (currentDialog2 != null) {
			currentDialog2.close();
			currentDialog2 = null;
		}
		policeUnits.clear();
		PrivabexEngineCoreLoader.getEngine().pendingActions.clear();
		// Clearing the registry also drops the clash handler subscribed in onMapLoaded.
		EventRegistry.clear();
		// Cancels pending scheduled tasks, including any delayed clash sound.
		TaskScheduler.cancelAll();
		if (cursor != null) {
			cursor.dispose();
		}
		// fogOfWar is stopped and nulled so a second release skips it.
		if (fogOfWar != null) {
			fogOfWar.stop();
			fogOfWar = null;
		}
		if (ingameMenu != null) {
			ingameMenu.dispose();
		}
		if (playerState != null) {
			playerState.dispose();
		}
		if (collisionGrid != null) {
			collisionGrid.dispose();
		}
		if (activeRenderState != null) {
			activeRenderState.dispose();
		}
		if (infoPanel != null) {
			infoPanel.dispose();
		}
		if (menuDialog != null) {
			menuDialog.destroy();
		}
		if (getShopDialog() != null) {
			getShopDialog().dispose();
		}
		if (animation != null) {
			animation.dispose();
		}
		if (dialog2 != null) {
			dialog2.dispose();
		}
	}

	@Override
	public void reset() {

		// Deferred to the engine queue. If playerState is still null when the task runs, nothing
		// is updated.
		PrivabexEngineCoreLoader.getEngine().queueTask(new Callback() {

			@Override
			public void perform() {
				if (MapScreen.this.playerState == null) {
					return;
				}

				String formatted = TextUtils.formatThousands(MapScreen.this.player
						.getProfile()
						.getProfileId());
				// playerState is added as a drawable only after its text has been drawn, through
				// the callback.
				MapScreen.this.playerState.drawText(String.valueOf(formatted), new Callback() {

					@Override
					public void perform() {
						PrivabexEngineCoreLoader.getEngine().addDrawable(MapScreen.this.playerState);
					}
				});
				MapScreen.this.ingameMenu.setStatusValueA(MapScreen.this.player.getProfile().getProfileId());

			}
		});

	}

	/**
	 * Runs only for a living player while paused4 is set, and only on foot with the overlay
	 * active. A vehicle or an inactive overlay leaves movement alone here.
	 */
	protected void updateMovement() {
		if (!getPlayer().isDead() && paused4) {
			if (overlay.isActive() && getPlayer().getVehicle2() == null) {
				boolean dragged = false;
				// A tap newer than the last handled one counts as a drag. A drag forces angle to
				// -1, so the overlay direction is ignored for this call.
				if (pendingTap != null && lastTap != null) {
					if (pendingTap.timestamp > lastTap.timestamp) {
						dragged = true;
					}
				}
				int angle = dragged ? -1 : (int) overlay.getAngle();
				boolean invoke = false;
				if (angle >= 0) {
					// A new move is issued only when the direction changes or moveThrottle has
					// elapsed. Holding the same angle re-issues the target at most once per
					// throttle period.
					if (angle != selectedIndex || moveThrottle.isElapsed()) {
						// Any existing route is dropped and velocity zeroed before the new target,
						// so the old path cannot keep pushing the sprite.
						if (getPlayer().getRoute4() != null) {
							getPlayer().setRoute2(null);
							getPlayer().getSpriteSet().setVelocityX(0.0F);
							getPlayer().getSpriteSet().setVelocityY(0.0F);
						}

						invoke = true;
						// cameraPosition is reused as a scratch point and is overwritten on every
						// move.
						Position position = cameraPosition;
						position.setIntegerCoordinates(getPlayer().getCollisionBounds().getMinX2(),
								getPlayer().getCollisionBounds().getMinY2());
						// Projects a point 500 units from the collision box's top-left corner
						// along the angle into origin. For example, from (100, 200) the target
						// lies 500 units away in that direction.
						GeometryUtil.setPointFrom(position, angle, 500.0, origin);
						int roundedX = origin.getRoundedX();
						int roundedY = origin.getRoundedY();

						getPlayer().moveTo(roundedX, roundedY, 0);
						// Remembering the angle lets the next call skip a repeat unless the
						// throttle has elapsed.
						selectedIndex = angle;
					}
				} else {
					// With no direction, the player stops only when none of downHeld, dirty,
					// active4 or paused is set. Any of these keeps the current velocity.
					if (!downHeld && !dirty && !active4 && !paused) {
						getPlayer().getSpriteSet().setVelocityX(0.0F);
						getPlayer().getSpriteSet().setVelocityY(0.0F);
					}
				}
				// The follow-up work happens only after an actual move: refreshing the menu asset,
				// resetting the timer and flushing when a multiplayer session exists.
				if (invoke) {
					if (menuDialog != null) {
						menuDialog.getFifthAsset().refresh();
					}
					resetTimer();
					if (MultiplayerManager.getInstance().getSession() != null) {
						MultiplayerManager.getInstance().flush();
					}
				}
			}
		}
	}
}
