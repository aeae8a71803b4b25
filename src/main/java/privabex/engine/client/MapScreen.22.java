package privabex.engine.client;

import java.util.Set;
import privabex.engine.client.domain.entity.IAPExclusive;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.ui.dialog.assetload.AssetLoadDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.util.w.Stopwatch;
import privabex.engine.client.camera.Camera;
import privabex.engine.client.camera.OffscreenArrow;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.BottomToggleBar;
import privabex.engine.client.drawer.WeaponSelectPanel;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;

public class MapScreen implements InGameMenuDialog.InGameMenuHost {

	private boolean paused4;
	private boolean paused5;
	private boolean dirty;
	private Stopwatch flag = new Stopwatch(false);
	private OffscreenArrow overlay;
	private AssetLoadDialog menuDialog;
	MapInstanceAbstract map;
	HumanPlayer player;
	private WeaponSelectPanel activeRenderState;
	private BannerPanel playerState;
	private Camera camera;
	private MapInstanceAbstract.MapQueryAbstract mapQuery3;
	BottomToggleBar mapRenderer;
	
	/**
	 * Lets a map area anchor a character popup. It draws nothing and is never flipped.
	 */
	private static class MapAreaPopupTarget implements CharacterPopup.Anchor {

		MapArea area;
		
		public MapAreaPopupTarget(MapArea area) {
			super();
			this.area = area;
		}

		@Override
		public int getY() {
			return area.getY3();
		}
		
		@Override
		public int getX() {
			return area.getX3();
		}
		
		@Override
		public int getWidth() {
			return area.getWidth2();
		}
		
		@Override
		public int getHeight() {
			return area.getHeight2();
		}
		
		@Override
		public Shape getShape2() {
			return area.getShape();
		}
		
		@Override
		public int getDepth() {
			// Depth is y minus elevation. For example, y 300 and elevation 20 give 280.
			// getElevation must not return null.
			return getY() - area.getElevation().intValue();
		}
		
		@Override
		public boolean isFlipped() {
			return false;
		}
		
		@Override
		public void appendIdentity(StringBuilder bldr) {
		}
		
		@Override
		public void draw(ICanvas canvas, int viewX, int viewY, Rectangle cullingRect, int scaleX, int scaleY) {
			// does nothing
		}

	}
	
	/**
	 * Handles a tap. Any tap resets the timer first. A tap that moved only resets the target.
	 * Otherwise it picks a target and then either lets the clicked widget consume it, opens a
	 * popup, or closes the popup and acts at the tap point.
	 */
	void handleTap(boolean hasMoved, int lx, int ly, PrivabexEngineCoreLoader.CachedClick cachedClick, final Drawable.Hittable clicked, int hx, int hy, final boolean buttonAsTarget) {
		resetTimer();
		
		if(hasMoved) {
			resetTarget();
		} else {
			CharacterPopup.Anchor target = null;
			
			// A tap anywhere other than the expanded weapon panel collapses it before the rest of
			// the tap is handled.
			if(activeRenderState.isExpanded() && !activeRenderState.equals(clicked)) {
				activeRenderState.setExpanded(false);
				activeRenderState.rebuild(true);
			}
			
			// The map is only searched for a target when no tutorial is due, no asset load is
			// pending, no widget was hit, the tap is not a button target, and a map is loaded.
			if(!shouldShowTutorial() && (menuDialog == null || menuDialog.getPendingAsset() == null) && clicked == null && !buttonAsTarget && map != null) {
				// Screen to map coordinates. For example, a view at 200,100 with a tap at 30,40
				// gives map point 230,140.
				final int mapX = camera.getViewX() + lx;
				final int mapY = camera.getViewY() + ly;
				
				// A 10x10 box centred on the tap, from mapX-5 to mapX+5, so a near miss still
				// counts.
				final Rectangle tapZone = new Rectangle(mapX - 5, mapY - 5, 10, 10);
				
				final VehicleInstance tappedVehicle = map.getVehicles().getVehicleAt(mapX, mapY, true);
				target = tappedVehicle;
				
				final MapArea tappedArea = map.getMapAreaAt(mapX, mapY, true);

				// a vehicle hit by the tap (or just above it) stays the target
				if(tappedVehicle == null || (!tappedVehicle.getHitArea().intersects(tapZone) && !tappedVehicle.getHitArea().intersects((Rectangle) tapZone.translate(0, 40)))) {
					// Priority when no vehicle holds the target: map area, then the own player on
					// foot, then nothing while armed or drawing, then AIs, then remote players.
					if(tappedArea != null) {
						Log.debug(new String(new char[]{(char) Math.abs(77), 'o', (char) Math.abs(99),
								(char) Math.abs(107), (char) (int) Math.abs(32.0F),
								(char) (int) Math.abs(118.0), 'e', (char) (int) Math.abs(104L),
								(char) (int) Math.abs(105.0), (char) (int) Math.abs(99L), 'l',
								(char) Math.abs(101), (char) (int) Math.abs(32.0F), (char) Math.abs(99),
								(char) (int) Math.abs(108.0F), (char) Math.abs(105), 'c',
								(char) (int) Math.abs(107.0F), 'e', (char) Math.abs(100), (char) Math.abs(32),
								(char) (int) Math.abs(91.0)}) + tappedArea
								+ new String(new char[]{(char) (int) Math.abs(93.0F)}));
						target = new MapAreaPopupTarget(tappedArea);
					} else if(getPlayer().getGroundRect().intersectsRectangle(tapZone) && getPlayer().getVehicle2() == null) {
						target = getPlayer();
					} else if (getPlayer().isArmed() || getPlayer().isDrawing()) {
						target = null;
					} else { // check other items
						target = null;
						// The first AI in iteration order whose ground box meets the tap zone
						// wins. Characters inside a vehicle are skipped.
						for(final AI abstractPlayer : map.getAIs()) {			
							if(abstractPlayer.getGroundRect().intersectsRectangle(tapZone) && abstractPlayer.getVehicle2() == null) {
								target = abstractPlayer;
								break;
							}
						}
						
						// if no NPC was found, then also check remote players
						if(target == null) {
							searchloops:
								for(RemotePlayerAbstract rPlayer : map.getRemotePlayers().values()) {
									if(rPlayer.getGroundRect().intersectsRectangle(tapZone) && rPlayer.getVehicle2() == null) {
										target = rPlayer;
										break searchloops;
									}
								}
						}
					}
				}

				// if dead, only allow to be tapped if hero
				if(target instanceof AbstractPlayer && ((AbstractPlayer) target).isDead() && !getPlayer().equals(target)) {
					target = null;
				}
			}
			
			try {
				final boolean visibleClicked = !(clicked instanceof Widget && ((Widget) clicked).isHidden());
				// Acts if the target is the player or the player's vehicle, or the player is alive
				// and neither armed nor drawing, or a visible widget was clicked.
				if(getPlayer().equals(target) || TextUtils.equalsNullSafe(getPlayer().getVehicle2(), target) || (!getPlayer().isDead() && !getPlayer().isArmed() && !getPlayer().isDrawing()) || (clicked != null && visibleClicked)) {
					// check if we clicked on a UI icon
					if(clicked != null && clicked.onClick(hx, hy)) {
					} else if(target != null) {
						showContextMenu(target);
					} else {
						// make sure we close any existing menu
						if(WindowManager.getInstance().isShowing(getCharacterPopup())) {
							WindowManager.getInstance().close(getCharacterPopup());
							setCharacterPopup(null);
						}
						
						// check if we should tap or forward
						final boolean forwardInput = buttonAsTarget || (paused4 && overlay.isActive() && TextUtils.equalsNullSafe(cachedClick.targetId, overlay.getTargetId())) || (player.getVehicle2() != null && !player.isDrawingVehicle());
							
						if(!forwardInput) handleTapAt(lx, ly);
					}
				}
			} catch(RuntimeException uiError) {
				// Rethrows with the clicked object, the target, the tap coordinates, the player
				// and the overlay added to the message, and keeps the original as cause.
				throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(101.0F), (char) Math.abs(114),
						'r', 'o', 'r', (char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0),
						(char) (int) Math.abs(110.0F), ' ', (char) Math.abs(99), (char) (int) Math.abs(108.0F), 'i',
						(char) (int) Math.abs(99L), (char) (int) Math.abs(107L), (char) (int) Math.abs(32.0),
						(char) Math.abs(117), 'p', (char) (int) Math.abs(32.0F), 'h', 'a', (char) (int) Math.abs(110.0),
						'd', (char) Math.abs(108), (char) Math.abs(101), 'r', (char) (int) Math.abs(44L),
						(char) (int) Math.abs(32L), 'c', (char) (int) Math.abs(108.0F), 'i', 'c',
						(char) (int) Math.abs(107L), (char) (int) Math.abs(97L), (char) (int) Math.abs(98.0),
						(char) (int) Math.abs(108.0), 'e', (char) (int) Math.abs(67L), 'l',
						(char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107.0),
						(char) Math.abs(101), 'd', (char) (int) Math.abs(61.0F)}) + clicked
						+ new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0), 'c', 'l', 'i',
						(char) Math.abs(99), (char) Math.abs(107), (char) (int) Math.abs(101.0),
						(char) (int) Math.abs(100.0F), '='}) + target + new String(new char[]{',', (char) Math.abs(32),
						(char) (int) Math.abs(101.0), (char) Math.abs(118), 'e', (char) (int) Math.abs(110.0F), 't',
						'x', (char) (int) Math.abs(47.0), (char) (int) Math.abs(121L), '='}) + ly
						+ new String(new char[]{(char) (int) Math.abs(47.0F)}) + ly
						+ new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0),
						(char) (int) Math.abs(112.0), (char) Math.abs(108), 'a', 'y', (char) (int) Math.abs(101.0F),
						'r', (char) Math.abs(61)}) + player + new String(new char[]{(char) Math.abs(44), ' ',
						(char) Math.abs(106), (char) (int) Math.abs(111L), (char) (int) Math.abs(121L),
						(char) (int) Math.abs(112.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(100L),
						(char) (int) Math.abs(61.0)}) + overlay, uiError);
			}
		}
	}
	
	void releaseTasks() {
		PrivabexEngineCoreLoader.getInstance().queueTask(progressUpdater);
	}

	public void releaseExclusive(IAPExclusive exclId) {
		PrivabexEngineCoreLoader.getInstance().releaseExclusive(exclId);
	}
	
	public Set<String> getLoadedKeys() {
		return PrivabexEngineCoreLoader.getInstance().knownUsers;
	}
	
	// refreshes the banner panel from the loader's task queue
	public void scheduleMapRefresh() {
		PrivabexEngineCoreLoader.getInstance().queueTask(new Callback() {
			
			@Override
			public void perform() {
				// The task runs later from the loader's queue, so the panel may not exist yet. In
				// that case nothing is done.
				if (playerState == null) {
					return;
				}
				
				playerState.update(getPlayer().getStats(), new Callback() {
					
					@Override
					public void perform() {
						// The panel is added as a drawable only after its update has completed.
						PrivabexEngineCoreLoader.getInstance().addDrawable(playerState);
					}
				});
			}
		});
	}

	@Override
	public MapInstanceAbstract getMap() {		
		return map;
	}
}
