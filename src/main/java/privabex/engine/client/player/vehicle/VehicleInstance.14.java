package privabex.engine.client.player.vehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.RemoteVehicleInfo;
import privabex.engine.client.domain.Skidmark;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.pathfinding.ObstacleGrid;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.physics.CollisionHandler;
import privabex.engine.client.platform.BaseCanvas;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.VehicleArrowSprite;
import privabex.engine.client.sprite.effect.PlacedSprite;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.transition.TransitionOld;

public class VehicleInstance implements CharacterPopup.Anchor, CollisionHandler.CollisionListener, ObstacleGrid.ShapeKey {

	/**
	 * A damage area for another orientation that sends every hit back to its main area.
	 */
	static class DamagableAreaVehicleTransformed extends DamagableAreaVehicle {
		private static final long serialVersionUID = 1L;
		private DamagableAreaVehicle main;
		private VehicleMetaData.VehicleDamageAreaTransformationMetadata meta;

		public DamagableAreaVehicleTransformed(DamagableAreaVehicle main, VehicleMetaData.VehicleDamageAreaTransformationMetadata meta) {
			super(meta.getShape().translated(0, 0), main.vehicle, main.source, meta.orientation, main.horizontalSurface);
			this.main = main;
			this.meta = meta;
		}

		@Override
		public void damageAt(Position position, AbstractPlayer player, boolean fromRemoteSource) {
			// Damage is always applied through the main area, together with this transformed area.
			main.applyTransformedHit(position, this, player, fromRemoteSource);
		}

	}

	/**
	 * A damage area with its own deformation image, drawn at most once per instance.
	 */
	private static class DamagableAreaCustomDeformationVehicle extends DamagableAreaVehicle {
		private static final long serialVersionUID = 1L;
		private boolean added;

		public DamagableAreaCustomDeformationVehicle(VehicleInstance instance, MapArea.DamagableAreaCustomDeformation customDamageArea,
				Orientation vehicleOrientation, boolean horizontalSurface) {
			super(customDamageArea.getShape(), instance, customDamageArea, vehicleOrientation, horizontalSurface);
		}
		@Override
		boolean drawDeformation(final ICanvas imageCanvas, final Position position, final PlatformBitmap deform,
				final Position vehiclePos, Orientation orientation) {
				// Once a deformation has been drawn, every later call draws nothing and returns
				// false.
				if (added) {
					Log.debug(new String(new char[]{(char) (int) Math.abs(67L), (char) Math.abs(117),
							(char) (int) Math.abs(115L), 't', (char) (int) Math.abs(111.0), (char) (int) Math.abs(109L),
							(char) (int) Math.abs(32L), (char) Math.abs(100), 'a', (char) (int) Math.abs(109.0F), 'a',
							'g', 'e', (char) (int) Math.abs(32L), (char) Math.abs(97), 'l', 'r', (char) Math.abs(101),
							(char) Math.abs(97), (char) (int) Math.abs(100.0F), 'y', (char) (int) Math.abs(32.0F),
							(char) Math.abs(97), 'd', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0F),
							(char) (int) Math.abs(100L)}));
					return false;
				}
				// A null canvas reports success but leaves added false, so a later call with a
				// real canvas still draws the deformation.
				if (imageCanvas == null) {
					return true;
				}

				// The caller's composite mode is restored in finally, even when drawing throws.
				String originalComposite = imageCanvas.getCompositeOperation();
				try {
					// SOURCE_ATOP keeps the deformation only where the vehicle image already has
					// pixels, so damage never paints outside the body outline.
					imageCanvas.setComposite(ICanvas.Composite.SOURCE_ATOP);
					if (vehicle.colorKeyPixels != null){
						((BaseCanvas) imageCanvas).setColorKey(vehicle.metaData.colorKeyRGB, vehicle.colorKeyPixels);
					}
					int mX = 0;
					int mY = 0;
					if(!mirrored){
						imageCanvas.drawImage(deform,
								position.getRoundedX() + ((MapArea.DamagableAreaCustomDeformation) source).getDeformationImageArea().getX3(),
								position.getRoundedY() + ((MapArea.DamagableAreaCustomDeformation) source).getDeformationImageArea().getY3()
						);
					}
					else {
						Log.debug(new String(new char[]{'M', 'i', (char) (int) Math.abs(114.0F),
								(char) (int) Math.abs(114.0F), 'o', 'r', 'e', (char) Math.abs(100), ' ',
								(char) (int) Math.abs(99L), (char) Math.abs(117), (char) (int) Math.abs(115.0),
								(char) Math.abs(116), 'o', (char) Math.abs(109), (char) (int) Math.abs(32.0),
								(char) (int) Math.abs(100.0), 'a', (char) Math.abs(109), (char) (int) Math.abs(97L),
								(char) (int) Math.abs(103.0), (char) (int) Math.abs(101.0F)}));
						// mainCanvas is a static scratch canvas shared by all vehicles, so it is
						// cleared before each use. The image is centred on it. For example, a 256
						// wide canvas and a 40 wide image give mX = 128 - 20 = 108, using integer
						// division.
						mainCanvas.clear();
						mX = mainCanvas.getWidth() / 2 - deform.getWidth() / 2;
						mY = mainCanvas.getHeight() / 2 - deform.getHeight() / 2;
						mainCanvas.drawImage(deform, mX,
										mY);
						imageCanvas.drawCanvas(
								mainCanvas,
								mX,
								mY,
								deform.getWidth(),
								deform.getHeight(),
								position.getRoundedX()+((MapArea.DamagableAreaCustomDeformation) source).getDeformationImageArea().getX3(),
								position.getRoundedY()+((MapArea.DamagableAreaCustomDeformation) source).getDeformationImageArea().getY3(),
								deform.getWidth(),
								deform.getHeight());
					}
					if (vehicle.colorKeyPixels != null){
						((BaseCanvas) imageCanvas).setColorKey(null, null);
					}
					// The side sprite is made only when the hit orientation matches this area's
					// own orientation.
					if (vehicleOrientation.equals(orientation)) {
						sideCanvas.clear();
						sideCanvas.setComposite(ICanvas.Composite.SOURCE_OVER);
						if(!mirrored){
							sideCanvas.drawImage(deform, ((MapArea.DamagableAreaCustomDeformation) source).getDeformationImageArea().getX3(), ((MapArea.DamagableAreaCustomDeformation) source).getDeformationImageArea().getY3());
						} else {
							// This reads the deformation that the mirrored branch above drew onto
							// mainCanvas. Nothing may draw on mainCanvas between those two steps.
							sideCanvas.drawCanvas(mainCanvas, mX, mY, deform.getWidth(), deform.getHeight(), ((MapArea.DamagableAreaCustomDeformation) source).getDeformationImageArea().getX3(), ((MapArea.DamagableAreaCustomDeformation) source).getDeformationImageArea().getY3(), deform.getWidth(), deform.getHeight());
						}
						// DESTINATION_OUT erases every pixel that the damaged vehicle image
						// covers. Only the deformation parts that stick out past the body remain
						// for the side effect sprite.
						sideCanvas.setComposite(ICanvas.Composite.DESTINATION_OUT);
						// A fixed 256 by 256 region is read from the vehicle image at the hit
						// position, whatever the size of the deformation image.
						sideCanvas.drawCanvas(imageCanvas, position.getRoundedX(), position.getRoundedY(), 256.0, 256.0, 0.0, 0.0, 256.0, 256.0);
						MapScreen.getInstance().addEffect(new PlacedSprite(new MapInstanceAbstract.MapElement(sideCanvas), vehicle.getX(), vehicle.getY(), vehicle.getSyncFrame()));
					}
					// instanceId takes a new value after every applied deformation.
					vehicle.instanceId = System.currentTimeMillis();
				}
				finally {
					imageCanvas.setCompositeOperation(originalComposite);
				}

				// This is set only after drawing finished without throwing. A failed draw can be
				// retried.
				added = true;
				return true;
		}

		@Override
		void drawTransformedDeformation(ICanvas c, Position position, PlatformBitmap deform, Position vehiclePos,
				DamagableAreaVehicleTransformed dav, Orientation orientation) {
			// With no deformation image area there is nothing to place, so no image is loaded.
			if (dav.meta.getCustomDamageArea().getDeformationImageArea() == null) {
				return;
			}
			Log.debug(new String(new char[]{(char) (int) Math.abs(76L), (char) (int) Math.abs(111.0F),
					(char) (int) Math.abs(97.0F), (char) Math.abs(100), 'i', 'n', (char) (int) Math.abs(103.0F),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(117L),
					(char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0), 'm',
					(char) (int) Math.abs(32L), 'd', 'a', 'm', (char) Math.abs(97), (char) Math.abs(103), 'e', ' ', 'i',
					(char) Math.abs(109), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(103L), 'e',
					(char) Math.abs(32), (char) (int) Math.abs(39.0)}) + dav.meta.getCustomDamageArea().getDeformationFilename() + new String(new char[]{'\'',
					(char) (int) Math.abs(32.0F), (char) Math.abs(116), (char) (int) Math.abs(111.0),
					(char) (int) Math.abs(32.0F), 'a', 'p', (char) (int) Math.abs(112.0), (char) (int) Math.abs(108.0F),
					'y', (char) (int) Math.abs(32L), 't', (char) (int) Math.abs(114.0), (char) (int) Math.abs(97L),
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(102.0),
					(char) Math.abs(111), (char) Math.abs(114), (char) (int) Math.abs(109L),
					(char) (int) Math.abs(101L), (char) (int) Math.abs(100.0), ' ', 'c', 'u',
					(char) (int) Math.abs(115.0), (char) Math.abs(116), (char) Math.abs(111),
					(char) (int) Math.abs(109L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0),
					(char) Math.abs(97), 'm', (char) (int) Math.abs(97.0), (char) (int) Math.abs(103.0),
					(char) (int) Math.abs(101.0)}));
			// Loading is asynchronous. The canvas, position and orientation are captured and used
			// when the image arrives. Unlike drawDeformation, no added flag guards this, so each
			// call loads and draws again.
			MapScreen.getGameEngine().getImageManager().loadImage(
					dav.meta.getCustomDamageArea().getDeformationFilename(),
					new ImageManager.ImageListener() {
						@Override
						public void onImageLoaded(PlatformBitmap b) {
							String originalComposite = c.getCompositeOperation();
							try {
								c.setComposite(ICanvas.Composite.SOURCE_ATOP);
								if (vehicle.colorKeyPixels != null){
									((BaseCanvas) c).setColorKey(vehicle.metaData.colorKeyRGB, vehicle.colorKeyPixels);
								}
							int mX = 0;
							int mY = 0;
							if (!dav.mirrored) {
								c.drawImage(b, position.getRoundedX()+ dav.meta.getCustomDamageArea().getDeformationImageArea().getX3(),
										position.getRoundedY()+ dav.meta.getCustomDamageArea().getDeformationImageArea().getY3());
							} else {
								Log.debug(new String(new char[]{'M', (char) Math.abs(105), 'r', 'r',
										(char) (int) Math.abs(111L), (char) (int) Math.abs(114.0),
										(char) (int) Math.abs(101L), 'd', (char) (int) Math.abs(32.0F), 't', 'r',
										'a', (char) (int) Math.abs(110.0), 's', (char) (int) Math.abs(102L), 'o',
										(char) (int) Math.abs(114.0), (char) Math.abs(109),
										(char) (int) Math.abs(97L), (char) (int) Math.abs(116.0),
										(char) (int) Math.abs(105L), (char) Math.abs(111),
										(char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0F)})
										+ dav.vehicleOrientation);
								mainCanvas.clear();
								mX = mainCanvas.getWidth() / 2 - b.getWidth() / 2;
								mY = mainCanvas.getHeight() / 2 - b.getHeight() / 2;
								mainCanvas.drawImage(b, mX, mY);
								c.drawCanvas(mainCanvas, mX, mY, b.getWidth(), b.getHeight(),
										position.getRoundedX() + dav.meta.getCustomDamageArea().getDeformationImageArea().getX3(),
										position.getRoundedY() + dav.meta.getCustomDamageArea().getDeformationImageArea().getY3(),
										b.getWidth(), b.getHeight());
							}
							if (vehicle.colorKeyPixels != null){
								((BaseCanvas) c).setColorKey(null, null);
							}
							if (dav.vehicleOrientation.equals(orientation)) {
								sideCanvas.clear();
								sideCanvas.setComposite(ICanvas.Composite.SOURCE_OVER);
								if(!dav.mirrored){
									sideCanvas.drawImage(b, dav.meta.getCustomDamageArea().getDeformationImageArea().getX3(),
											dav.meta.getCustomDamageArea().getDeformationImageArea().getY3());
								} else {
									sideCanvas.drawCanvas(mainCanvas,
											mX, mY, b.getWidth(), b.getHeight(),
											dav.meta.getCustomDamageArea().getDeformationImageArea().getX3(),
											dav.meta.getCustomDamageArea().getDeformationImageArea().getY3(),
											b.getWidth(), b.getHeight()
									);
								}
								sideCanvas.setComposite(ICanvas.Composite.DESTINATION_OUT);
								sideCanvas.drawCanvas(c, position.getRoundedX(), position.getRoundedY(), 256.0, 256.0, 0.0, 0.0, 256.0, 256.0);
								MapScreen.getInstance().addEffect(new PlacedSprite(new MapInstanceAbstract.MapElement(sideCanvas), vehicle.getX(), vehicle.getY(),	vehicle.getSyncFrame()));
							}
							vehicle.instanceId = System.currentTimeMillis();
						} finally {
							c.setCompositeOperation(originalComposite);
						}
						}
					});
		}
	}

	public enum RemotePositioningSyncStrategy {
		POSITIONING_STRATEGY_TELEPORT_INSTANT,
		POSITIONING_STRATEGY_TELEPORT_IMAGEGLIDE,
		POSITIONING_STRATEGY_PUSH,
		POSITIONING_STRATEGY_NONE;

	}
	public static final class SkidTrail {
		private List<Skidmark> skidmarks;
		private boolean active;

		public SkidTrail() {
			skidmarks = new ArrayList<Skidmark>(10);
		}

		/**
		 * True only when both axes are within 24 pixels of the newest mark. An empty trail gives
		 * false.
		 */
		private boolean isNearLastSkidmark(int x, int y) {
			if (skidmarks.isEmpty()) {
				return false;
			}
			Skidmark last = skidmarks.get(skidmarks.size() - 1);
			return Math.abs(x - last.getPosition().getRoundedX()) < 25 && Math.abs(y - last.getPosition().getRoundedY()) < 25;
		}

		public Skidmark addSkidmark(Position position) {
			// The trail holds at most 10 marks. When it is full, the oldest is dropped and the
			// rest are renumbered, so numbers stay 1 to size before the new mark is added.
			if (skidmarks.size() == 10) {
				skidmarks.remove(0);
				for (Skidmark skidmark : skidmarks) {
					skidmark.setNumber(skidmark.getNumber() - 1);
				}
			}
			int number = skidmarks.size() + 1;
			// Compute the angle from the last skidmark (0.0 if there is none)
			double angle = skidmarks.isEmpty()
					? 0.0
					: GeometryUtil.angleRadiansBetween(
							skidmarks.get(skidmarks.size() - 1).getPosition(),
							position
					  )
				- Math.PI / 2;
			// The minus PI/2 belongs to the ternary's last operand. The first mark gets exactly
			// 0.0, and later marks get the angle from the previous mark minus PI/2.
			Skidmark skidmark = new Skidmark(position, number, angle);
			skidmarks.add(skidmark);
			return skidmark;
		}

		/**
		 * This also clears active, so a reset trail starts inactive.
		 */
		public void reset() {
			skidmarks.clear();
			active = false;
		}
	}

	/**
	 * Static scratch canvases shared by every vehicle instance. Their contents are temporary and
	 * overwritten on each deformation.
	 */
	private static ICanvas mainCanvas;
	private static ICanvas sideCanvas;
	private int damage;
	private RemoteVehicleInfo remoteInfo;
	private MovingVehicleDrawable drawable;
	private int cellY;
	List<ShootingDamage> pendingShootingDamage = new ArrayList<>();
	private long instanceId;
	private VehicleArrowSprite animation;
	private int[] ammoCounts = new int[3];
	private boolean enabled;
	private SkidTrail frontLeftSkidTrail = new SkidTrail();
	private SkidTrail frontRightSkidTrail = new SkidTrail();
	private Position position = new Position(0,0);
	private Map<Orientation, MapArea> areasByOrientation = new HashMap<>();
	private List<AbstractPlayer> players = new ArrayList<>();
	private float scale = 1.0F;
	private RectangleMutable bounds4 = new RectangleMutable();
	private Vehicle entity;
	private VehicleMetaData metaData;
	private MapInstanceAbstract map;
	private int[] colorKeyPixels;
	private boolean initialized;

	/**
	 * A drawable whose x is fixed and whose y follows a transition.
	 */
	public static class DustPuff implements Drawable {

		private SpriteInstance sprite;
		private float x;
		private TransitionOld transition;
		private int yOffset;

		public DustPuff(SpriteInstance sprite, float x, TransitionOld transition, int yOffset) {
			this.sprite = sprite;
			this.x = x;
			this.transition = transition;
			this.yOffset = yOffset;
		}

		@Override
		public boolean isFlipped() {
			return sprite.getCurrentFrame().isMirrored();
		}

		@Override
		public int getDepth() {
			// Depth is lifted by yOffset, so the puff sorts as if it were yOffset pixels higher on
			// screen.
			return getY() - yOffset;
		}

		@Override
		public int getHeight() {
			return sprite.getCurrentFrame().getHeight();
		}

		@Override
		public int getWidth() {
			return sprite.getCurrentFrame().getWidth();
		}

		@Override
		public int getX() {
			// The cast truncates toward zero, so 3.9 draws at 3.
			return (int) x;
		}

		@Override
		public int getY() {
			return (int) transition.getValue();
		}

		@Override
		public void appendIdentity(StringBuilder identityBuilder) {
			identityBuilder.append(sprite.getIdentity());
		}

		@Override
		public void draw(ICanvas c, int x2, int y2, Rectangle bounds,
						 int cellX, int cellY) {
			sprite.draw(c, x2, y2, bounds);
		}
	}
}
