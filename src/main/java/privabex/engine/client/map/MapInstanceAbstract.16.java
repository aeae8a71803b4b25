package privabex.engine.client.map;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadataObjects;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain2.DealerSpotInstance;
import privabex.engine.client.multiplayer.MultiplayerSession;
import privabex.engine.client.pathfinder.GraphForMap;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.LoadedImage;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.ClippingArea;
import privabex.engine.client.sprite.CoverAreaInstance;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.Powerline;
import privabex.engine.client.sprite.PropInstance;
import privabex.engine.client.sprite.PropertyIcon;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.damage.Deformation2;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.VoidCallback;

public abstract class MapInstanceAbstract {
	/**
	 * Holds everything loaded for the current sectors. release frees it when those sectors are
	 * left.
	 */
	public static class MapSectorData {
		
		// Rendered map sections; entries may be null
		MapRenderable[][] renderedSections;

		public List<Rectangle> sectors = new ArrayList<Rectangle>();
		public MapMetadataObjects metadataObjects = new MapMetadataObjects();
		public CoverAreaInstance[] coverAreas = new CoverAreaInstance[0];
		private List<DealerSpotInstance> dealerSpots = new ArrayList<DealerSpotInstance>();
		ClippingArea[] clippingAreas = new ClippingArea[0];
		List<PropInstance> props = new ArrayList<>();

		List<PropertyInstance> properties = new ArrayList<>();
		private GraphForMap graph; 
		/**
		 * Starts as an unmodifiable empty list, so AIs are supplied by replacing the list, not by
		 * adding to it.
		 */
		List<AI> ais = Collections.unmodifiableList(new ArrayList<>());
		Map<String, PedestrianRouteStats> pedestrianRouteStats;
		Map<String, List<MapArea.Plot>> pedestrianRouteAccessiblePlots = new HashMap<String, List<MapArea.Plot>>();
		List<Powerline> powerlines;
		List<PropertyIconHolder> propertyIconHolders; 
		private HashMap<WeaponType, ArrayList<String>> _accessibleEnemySprites;
		private Set<VehicleInstance> vehicles = new HashSet<>();
		/**
		 * Guards vehicles. release iterates the set while holding this lock.
		 */
		Object lockVehicles = new Object();
		Set<Shape> customDamageAreasAlreadyHit = new HashSet<>();
		List<Deformation2> deformations = new ArrayList<>();
		/**
		 * Lock object associated with deformations.
		 */
		Object lockDeformations = new Object();
		private RectangleMutable _r = new RectangleMutable();
		
		public MapRenderable[][] getRenderedSections() {
			return renderedSections;
		}
		
		public boolean intersectsWithSectors(int x, int y, int width, int height) {
			// Reuses the single scratch rectangle in _r instead of allocating one per call, so
			// calls that overlap on the same sector data would overwrite each other's bounds.
			RectangleMutable r = _r;
			r.set(x, y, width, height);
			return intersectsWithSectors(r);
		}

		/**
		 * Releases what this sector data holds; the accompanying workers and the player's
		 * vehicle given in the settings are kept.
		 * 
		 * @param mia
		 */
		public void release(MapInstanceAbstract mia, CrossSectorSettings cs) {
			for (AI ai : ais) {
				// A null cs keeps nothing, so every AI is destroyed.
				if (cs == null || !cs.accompanyingWorkers.contains(ai))
					ai.destroy();
			}

			ArrayList<PropertyInstance> _props = new ArrayList<PropertyInstance>(properties);
			for (PropertyInstance ai : _props) {
				mia.isPropertyAllowed(ai.getProperty());
			}

			// renderedSections must be set before release is called. Rows may differ in length,
			// and null entries are skipped.
			for (int i = 0; i < renderedSections.length; i++) {
				for (int j = 0; j < renderedSections[i].length; j++) {
					if (renderedSections[i][j] != null)
						renderedSections[i][j].release();
				}
			}
			
			// The player's vehicle is kept when crossing sectors
			synchronized (lockVehicles) {
				for (VehicleInstance vi : vehicles) {
					// If cs has no playerVehicle, equals with null is false and every vehicle is
					// released.
					if (cs == null || !vi.equals(cs.playerVehicle))
						vi.release();
				}
			}

			// propertyIconHolders may still be null, and a holder's icon stays null until its
			// addIcon callback has run.
			if (propertyIconHolders != null) {
				for (PropertyIconHolder propertyIconHolder : propertyIconHolders) {
					if (propertyIconHolder.getIcon() != null) {
						propertyIconHolder.getIcon().release();
					}
				}
			}
			
			for (PropInstance propInstance : props) {
				propInstance.release();
			}
		}

		/**
		 * True as soon as any sector overlaps the shape. With no sectors this is always false.
		 */
		public boolean intersectsWithSectors(Shape r) {
			for (Rectangle sector: sectors) {
				if (sector.intersects(r)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Names what release keeps alive when moving to other sectors: these workers are not destroyed
	 * and this vehicle is not released.
	 */
	static class CrossSectorSettings {
		List<Gangster> accompanyingWorkers;
		VehicleInstance playerVehicle;

		public CrossSectorSettings(List<Gangster> accompanyingWorkers, VehicleInstance playerVehicle) {
			this.accompanyingWorkers = accompanyingWorkers;
			this.playerVehicle = playerVehicle;
		}
	}

	public static class MapAreaWithPlayer extends MapArea.BlockingFootprintArea implements Serializable {
		private static final long serialVersionUID = 1L;
		private AbstractPlayer player;
		
		public MapAreaWithPlayer(int x, int y, int width, int height, AbstractPlayer p) {
			super(new Rectangle(x, y, width, height), p.getElevation());
			this.player = p;
		}
	}
	
	public interface DeformationGraphicDrawCallback {
		void draw(ICanvas cx, int xCanvas, int yCanvas, Rectangle rect);
		int getHeight();
		int getWidth();
	}
	
	public static class DeformationGraphic {
		private double alpha = 1.0;
        private String image;
		private int imageWidth;
		private int imageHeight;
		private ICanvas imageRenderedOnCanvas;
		private DeformationGraphicDrawCallback imageDrawCallback;

		@Deprecated
		public DeformationGraphic() {
		}
		
		/**
		 * Width and height read 0 until the image manager reports the image as loaded.
		 */
		public DeformationGraphic(String image, CallbackParam<DeformationGraphic> cb) {
			this.image = image;
			PrivabexEngineCore.getPlatform().getImageManager().onReady(image, new ImageManager.ImageCallback() {
				@Override
				public void perform(LoadedImage img) {
					imageWidth = img.getWidth();
					imageHeight = img.getHeight();
					// A zero width after loading is only logged. The graphic is still handed to
					// cb.
					if (imageWidth == 0) {
						String msg = "Creating invalid deformation graphic: " + DeformationGraphic.this.toString();
						PrivabexEngineCore.logException(new Exception(msg));
					}
					if (cb != null) {
						cb.perform(DeformationGraphic.this);
					}
				}
			});
		}

		public void draw(final ICanvas cx, final int xCanvas, final int yCanvas, Rectangle clippingFrame) {
			if (imageRenderedOnCanvas != null) {
				if (!PrivabexEngineCore.isLoaded()) {
					ICanvasUtil.drawCanvasWithOpacity(imageRenderedOnCanvas, cx, xCanvas, yCanvas, clippingFrame, alpha);
				}
			} else if (imageDrawCallback != null) {
				imageDrawCallback.draw(cx, xCanvas, yCanvas, clippingFrame);
			} else {
				// With neither a canvas nor a callback, every draw waits on the image manager, so
				// the image may be painted after this call returns.
				PrivabexEngineCore.getPlatform().getImageManager().onReady(image, new ImageManager.ImageCallback() {
					@Override
					public void perform(LoadedImage img) {
						ICanvasUtil.drawSourceWithAlpha(img, cx, xCanvas, yCanvas, clippingFrame, alpha);
					}
				});
			}
		}

		public DeformationGraphic(ICanvas canvas) {
			this.imageRenderedOnCanvas = canvas;
		}

		public DeformationGraphic(DeformationGraphicDrawCallback cb) {
			this.imageDrawCallback = cb;
		}

		/**
		 * A pre-rendered canvas takes precedence over a draw callback, and a draw callback over
		 * the loaded image size.
		 */
		public int getHeight() {
			int height;
			if (imageRenderedOnCanvas != null) {
				height = imageRenderedOnCanvas.getHeight();
			} else if (imageDrawCallback != null) {
				height = imageDrawCallback.getHeight();
			} else {
				height = imageHeight;
			}
			return height;
		}
		
		public String getImage() {
			return image;
		}

		public int getWidth() {
			int width;
			if (imageRenderedOnCanvas != null) {
				width = imageRenderedOnCanvas.getWidth();
			} else if (imageDrawCallback != null) {
				width = imageDrawCallback.getWidth();
			} else {
				width = imageWidth;
			}
			return width;
		}

		/**
		 * A graphic built only from a draw callback reports no image.
		 */
		public boolean hasImage() {
			return image != null || imageRenderedOnCanvas != null;
		}
		
		public DeformationGraphic setAlpha(double alpha) {
			this.alpha = alpha;
			return this;
		}

		/**
		 * Redirect to
		 * {@link ImageManager#swap(String)}
		 * @return
		 */
		public boolean swap() {
			// Without an image name there is nothing to swap, so this returns false.
			return image != null ? PrivabexEngineCore.getPlatform().getImageManager().swap(image) : false;
		}
		
		@Override
		public String toString() {
			return "image=[" + image + "], image width = " + imageWidth + ", canvas=[" + imageRenderedOnCanvas + "], callback = [" + imageDrawCallback + "]";
		}
	}
	
	private static class TrajectoryHit {
		private boolean characterHitWasKilled;
		private Position ricochetPosition;
		private Position propOrCharacter;
		private int elevation;
		private AbstractPlayer character;
		private Position edgeOfRange;
		private int edgeOfRangeElevation;
		private TrajectoryHit(Position ricochetPosition, 
				Position propOrCharacter, int elevation, AbstractPlayer ch, VehicleInstance v, Position edgeOfRange, int edgeOfRangeElevation) {
			this.ricochetPosition = ricochetPosition;
			this.propOrCharacter = propOrCharacter;
			this.elevation = elevation;
			this.character = ch;
			this.edgeOfRange = edgeOfRange;
			this.edgeOfRangeElevation = edgeOfRangeElevation;
		}
	}

	/**
	 * The map position of a hit, plus its elevation and, if a character was hit, whether it died.
	 */
	public static class HitPosition extends Position {
		public AbstractPlayer characterHit;
		public boolean characterHitWasKilled;
		public int elevation;

		public HitPosition(Position p, int elevation) {
			super(p);
			this.elevation = elevation;
		}
		
	}

	private interface MapHitCallback {
		void perform(DeformationGraphic graphic, Sprite sprite, int x, int y, int width, int height, String image,
				String sound, MapArea.DamagableArea damagableArea, String areaId, int mapX, int mapY, int elevation,
				int damage);
	}
	
	public static class CharacterAndHitPosition {
		private AbstractPlayer hit;
		private Position hitPositionMap;
		private int hitElevation;
		private CharacterAndHitPosition(AbstractPlayer hit, Position hitPositionMap, int hitElevation) {
			super();
			this.hit = hit;
			this.hitPositionMap = hitPositionMap;
			this.hitElevation = hitElevation;
		}
	}
	
	public static class PositionOnRouteNearTarget {
		public Position position;
		public int waypointIndexA;
		public int waypointIndexB;
		public boolean targetIsLeftOfRoute;

		public PositionOnRouteNearTarget(Position position, int waypointIndexA, int waypointIndexB,
				boolean targetIsLeftOfRoute) {
			super();
			this.position = position;
			this.waypointIndexA = waypointIndexA;
			this.waypointIndexB = waypointIndexB;
			this.targetIsLeftOfRoute = targetIsLeftOfRoute;
		}
	}
	
	public static class OffsetRoute extends Route {
		private static final long serialVersionUID = 1L;

		public OffsetRoute(List<Route.WayPoint> points) {
			super(points);
		}
		
		@Deprecated
		OffsetRoute() {}
	}

	public static class PedestrianRouteStats {
		private float middleClassPercent;
		private float upperClassPercent;
		private float pedestriansPerMinuteOneDirection;
		
		/**
		 * The single rate passed in is stored as the rate for one direction.
		 */
		private PedestrianRouteStats(float middleClassPercent, float upperClassPercent, float pedestriansPerMinute) {
			super();
			this.middleClassPercent = middleClassPercent;
			this.upperClassPercent = upperClassPercent;
			this.pedestriansPerMinuteOneDirection = pedestriansPerMinute;
		}

		public float getMiddleClassPercent() {
			return middleClassPercent;
		}
		
		public float getPedestriansPerMinuteOneDirection() {
			return pedestriansPerMinuteOneDirection;
		}

		public float getUpperClassPercent() {
			return upperClassPercent;
		}
	}

	public static final class PropertyIconHolder {
		private PropertyIcon icon;
		private PropertyInstance propertyInstance;
		private Position position;

		public PropertyIconHolder(PropertyInstance propertyInstance, Position position) {
			super();
			this.propertyInstance = propertyInstance;
			this.position = position;
		}

		public void addIcon(final VoidCallback onClick, final VoidCallback onReady) {
			// Places the icon's top-left corner 32 pixels left of and above the holder position.
			// The icon field stays null until the PropertyIcon is ready, and it fades in before
			// onReady runs.
			new PropertyIcon(position.getX() - 32, position.getY() - 32, propertyInstance, onClick, new CallbackParam<PropertyIcon>() {
				@Override
				public void perform(PropertyIcon leObj) {
					icon = leObj;
					icon.fadeIn();
					if (onReady != null) onReady.perform();
				}
				});
		}

		public void clearIcon() {
			this.icon = null;
		}

		public PropertyIcon getIcon() {
			return icon;
		}

		public Position getPosition() {
			return position;
		}

		public PropertyInstance getPropertyInstance() {
			return propertyInstance;
		}
		
		/**
		 * True only when the player's anchor is strictly less than 140 from the holder position.
		 */
		public boolean isInRange(HumanPlayer p) {
			// The two axis checks reject far-off players cheaply before the Euclidean test.
			// Offsets of 100 and 100 pass both axis checks, but their distance of about 141.4
			// fails the 140 limit.
			return Math.abs(p.getAnchorX() - position.getX()) < 140 &&
					Math.abs(p.getAnchorY() - position.getY()) < 140 &&
						GeometryUtil.distance(position.getX(), position.getY(), p.getAnchorX(), p.getAnchorY()) < 140;
		}
	}

	public static class AreaIntersection {
		public MapArea area;
		public Position intersection;
		public Integer elevation;
		public AreaIntersection(MapArea area, Position intersection, Integer elevation) {
			this.area = area;
			this.intersection = intersection;
			this.elevation = elevation;
		}
	}

	public interface DrawableLoadable extends Drawable {
		void onReady(VoidCallback cb);
	}
	
	private Gangster primaryGangster;
	private Gangster secondaryGangster;
	
	private MapQueryAbstract mapQuery;
	MultiplayerSession multiplayerSession;

	private boolean initialized;

	public abstract static class MapQueryAbstract {

		public static class ElevationAreaAndShape {
			public MapArea.ElevationArea elevationArea;
			public Rectangle shape;
			public ElevationAreaAndShape(MapArea.ElevationArea elevationArea, Rectangle shape) {
				this.elevationArea = elevationArea;
				this.shape = shape;
			}
			
		}
	}
	
	
}
