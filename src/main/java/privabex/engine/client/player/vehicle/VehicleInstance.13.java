package privabex.engine.client.player.vehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.AffineTransform;
import privabex.engine.client.domain.geometry.Polygon;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.platform.BaseCanvas;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Navigable;
import privabex.engine.client.resource.SettingsStore;
import privabex.engine.client.pathfinding.SpatialGrid;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.effect.AnimatedEffect;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.util.transition.TransitionOld;

public class VehicleInstance implements CharacterPopup.Anchor, MapPhysics.CollisionListener, SpatialGrid.ShapeKey {

	public static class DustPuff implements Drawable {

		private SpriteInstance sprite;
		private float x;
		private TransitionOld transition;
		private int yOffset;

		public DustPuff(SpriteInstance i, float x, TransitionOld transition, int yOffset) {
			sprite = i;
			this.x = x;
			this.transition = transition;
			this.yOffset = yOffset;
		}

		@Override
		public boolean isFlipped() {
			return sprite.getSprite().isFlipped();
		}

		/**
		 * Depth sorts by y shifted up by yOffset, so the puff can be ordered apart from where it
		 * is drawn.
		 */
		@Override
		public int getDepth() {
			return getY() - yOffset;
		}

		@Override
		public int getHeight() {
			return sprite.getSprite().getFrameHeight();
		}

		@Override
		public int getWidth() {
			return sprite.getSprite().getFrameWidth();
		}

		@Override
		public int getX() {
			return (int) x;
		}

		@Override
		public int getY() {
			// Vertical position follows the transition's current value; x stays fixed.
			return (int) (transition.getValue());
		}

		@Override
		public void appendIdentity(StringBuilder sb) {
			sb.append(sprite.getIdentity());
		}

		@Override
		public void draw(ICanvas canvas, int x, int y, Rectangle view, int zoomLevel, int cameraY) {
			// Zoom and camera arguments are ignored; the sprite is drawn at the given x/y.
			sprite.draw(canvas, x, y, view);
		}

	}


	/**
	 * A damageable area that follows a vehicle; hits leave deformations on the
	 * vehicle's cached images.
	 */
	public static class DamagableAreaVehicle extends MapArea.DamagableArea {

		private static final long serialVersionUID = 1L;
		private static ICanvas deformationTransformed = CanvasDrawer.createCanvas(256, 256, true, false);

		private static class DeformationArea {
			Rectangle bounds;

			public DeformationArea(Rectangle bounds, String filename) {
				this.bounds = bounds;
			}
		}

		boolean mirrored;
		boolean notExposed;

		Set<DamagableAreaVehicleTransformed> transformations = new HashSet<>();
		private Set<DeformationArea> deformationsAdded = new HashSet<DeformationArea>();
		VehicleInstance vehicle;
		MapArea.DamagableArea source;
		Orientation vehicleOrientation;
		boolean horizontalSurface;

		private DamagableAreaVehicle(Shape shape, VehicleInstance vehicle, MapArea.DamagableArea source, Orientation vehicleOrientation, boolean horizontalSurface) {
			super(shape.translated(0, 0), source.getEffectFilename(), source.getDeformationFilename(), source.getSoundFilename(), false, null);
			this.vehicle = vehicle;
			this.source = source;
			this.vehicleOrientation = vehicleOrientation;
			this.horizontalSurface = horizontalSurface;
			// The shape's offset reads the vehicle's current X/Y on every call, so the area moves
			// with the vehicle.
			getShape().withOffset(new Shape.Offset() {
				@Override
				public int getOffsetX() {
					return vehicle.getX();
				}
				@Override
				public int getOffsetY() {
					return vehicle.getY();
				}
			});

			// Elevation follows the vehicle's sync frame.
			setDynamicElevation(new MapArea.DynamicElevation() {
				@Override
				public int getElevation() {
					return vehicle.getSyncFrame();
				}
			});
		}

		DamagableAreaVehicle(VehicleInstance vehicle, MapArea.DamagableArea source, Orientation vehicleOrientation, boolean horizontalSurface) {
			this(source.getShape(), vehicle, source, vehicleOrientation, horizontalSurface);
		}

		/**
		 * drawTo is in map space and places the impact effect. drawAt is area-local and places the
		 * deformation.
		 */
		private void applyWeaponHit(final Position drawTo, Position drawAt, AbstractPlayer p, Orientation vehicleOrientation, boolean exposed) {
			// A driver that can navigate turns toward the shooter.
			if (vehicle.getDriver() instanceof Navigable) {
				((Navigable) vehicle.getDriver()).setTarget(p);
			}
			WeaponType type = p.getWeaponType();
			if (getSoundFilename() != null) {
				SettingsStore.readLong(getSoundFilename());
			}
			vehicle.map.loadImpactEffect(this, type, new CallbackParam<Sprite>() {
				@Override
				public void perform(Sprite sprite) {
					// Centers the effect frame on the hit: a 64x48 frame at (200, 100) starts at
					// (168, 76).
					int x = drawTo.getRoundedX() - (sprite.getFrameWidth() / 2);
					int y = drawTo.getRoundedY() - (sprite.getFrameHeight() / 2);
					AnimatedEffect effect = new AnimatedEffect(new SpriteInstance(sprite), x, y, vehicle.getSyncFrame());
					MapScreen.getInstance().addDrawable(effect);
				}
			});
			// Shotgun hits use the shotgun deformation image unless it is blank, then fall back to
			// the default one.
			String deformationFilename = type.equals(WeaponType.SHOTGUN) ? (TextUtils.isBlank(this.source.getDeformationShotgunFilename()) ? this.source.getDeformationFilename() : this.source.getDeformationShotgunFilename()) : this.source.getDeformationFilename();
			if (!TextUtils.isBlank(deformationFilename)) {
				MapScreen.getGameEngine().getImageManager().loadImage(deformationFilename, new ImageLoadedHandler(this, drawAt, vehicleOrientation, type));
			}
			// Hits on parts that are not exposed still cost the general body area 20% of the
			// weapon damage, rounded: 37 becomes 7.4, then 7.
			if (!exposed) {
				vehicle.damageState.areaHealth.get(VehicleMetaData.VehicleBodyDamageArea.GENERAL).applyDamage(Math.round(type.getDamage() * 0.20f));
				Log.debug(new String(new char[]{(char) (int) Math.abs(86L), 'e', 'h', (char) Math.abs(105),
						(char) (int) Math.abs(99L), 'l', (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), 'h',
						(char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0),
						(char) (int) Math.abs(116.0), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(32L),
						(char) (int) Math.abs(61.0), (char) (int) Math.abs(32.0F)}) + (vehicle.damageState.getTotalRemaining()));
			}

		}

		/**
		 * Paints into every cached image that currently holds this vehicle: the main orientation
		 * first, then each exposed transformation. Orientations not in the cache are skipped.
		 */
		private void queueDeformationDraw(final Position drawAt, final WeaponType type) {
			String filename = type.equals(WeaponType.SHOTGUN) ? (TextUtils.isBlank(source.getDeformationShotgunFilename()) ? source.getDeformationFilename() : source.getDeformationShotgunFilename()) : source.getDeformationFilename();
			MapScreen.getGameEngine().getImageManager().loadImage(filename, new ImageManager.ImageLoadCallback() {

				@Override
				public void onLoaded(final PlatformBitmap bitmap) {
					// The draw runs as a queued task, after the image load callback returns.
					PrivabexEngineCoreLoader.getInstance().queueTask(new Callback() {

						@Override
						public void perform() {
							if (vehicleHelper.contains(vehicle, vehicleOrientation)) {
								drawDeformation(vehicleHelper.getCanvas(), vehicleHelper.touchAndGetPosition(vehicle, vehicleOrientation), bitmap, drawAt, null);
							}
							for (DamagableAreaVehicleTransformed transformation : transformations) {
								if (transformation.notExposed) {
									continue;
								}
								if (vehicleHelper.contains(vehicle, transformation.vehicleOrientation)) {
									drawTransformedDeformation(vehicleHelper.getCanvas(), vehicleHelper.touchAndGetPosition(vehicle, transformation.vehicleOrientation), bitmap, drawAt, transformation, null);
								}
							}
						}
					});
				}

			});
		}

		/**
		 * Returns true only when the hit is accepted. Its bounds are recorded even when c is null,
		 * so later hits overlapping it are refused whether or not a cached image was painted.
		 */
		boolean drawDeformation(ICanvas c, Position position, PlatformBitmap bitmap, Position drawAt, Orientation transformedDirection) {
			// Center the bitmap on the hit, kept inside the area's bounds
			int x = Math.max(1, drawAt.getRoundedX() - (bitmap.getWidth() / 2));
			int y = Math.max(1, drawAt.getRoundedY() - (bitmap.getHeight() / 2));
			// Clamps the top-left corner to [1, width - bitmap width - 1]. With an area 100 wide,
			// a bitmap 20 wide and a hit at x 95: 95 - 10 = 85, then min(85, 79) gives 79. Max is
			// applied last, so a bitmap wider than the area lands at 1.
			x = Math.max(1, Math.min(x, getWidth2() - bitmap.getWidth() - 1));
			y = Math.max(1, Math.min(y, getHeight2() - bitmap.getHeight() - 1));
			Log.debug(new String(new char[]{(char) (int) Math.abs(80.0), (char) (int) Math.abs(111L),
					(char) (int) Math.abs(115L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0),
					(char) (int) Math.abs(105.0F), 'o', (char) (int) Math.abs(110L), (char) Math.abs(32), 'a', 'f',
					(char) (int) Math.abs(116L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F),
					(char) Math.abs(32), 'b', 'o', 'u', (char) (int) Math.abs(110L), 'd', (char) (int) Math.abs(115.0),
					(char) (int) Math.abs(32.0), (char) (int) Math.abs(99.0F), (char) Math.abs(104),
					(char) (int) Math.abs(101.0F), (char) Math.abs(99), 'k', (char) Math.abs(105),
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F), (char) Math.abs(32),
					(char) (int) Math.abs(61L), ' '}) + x + new String(new char[]{(char) (int) Math.abs(47.0F)}) + y + new String(new char[0]));
			// Rejects a deformation lying fully outside the area. Partial overlap is still drawn.
			if (!RectangleUtil.rectanglesIntersect(0, 0, getWidth2(), getHeight2(), x, y, bitmap.getWidth(), bitmap.getHeight())) {
				Log.debug(new String(new char[]{(char) (int) Math.abs(68L), (char) (int) Math.abs(101.0),
						(char) (int) Math.abs(102.0), (char) Math.abs(111), 'r', 'm', (char) (int) Math.abs(97.0F), 't',
						(char) (int) Math.abs(105L), 'o', 'n', ' ', (char) (int) Math.abs(111L),
						(char) (int) Math.abs(118.0F), 'e', (char) (int) Math.abs(114.0), (char) Math.abs(102), 'l',
						(char) (int) Math.abs(111L), 'w', 's', (char) Math.abs(32), (char) (int) Math.abs(100.0F), 'a',
						'm', 'a', (char) Math.abs(103), (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(97L),
						(char) (int) Math.abs(114L), (char) (int) Math.abs(101.0F), 'a', (char) (int) Math.abs(44.0F),
						(char) Math.abs(32), (char) (int) Math.abs(115L), (char) (int) Math.abs(107L), 'i',
						(char) (int) Math.abs(112.0F), 'p', 'i', (char) (int) Math.abs(110L),
						(char) (int) Math.abs(103.0)}));
				return false;
			}

			// At most one deformation covers any spot. A hit whose rectangle touches an earlier
			// one is dropped rather than stacked.
			for (DeformationArea i : deformationsAdded) {
				if (i.bounds.intersectsRectangle(x, y, bitmap.getWidth(), bitmap.getHeight())) {
					Log.debug(new String(new char[]{'D', (char) Math.abs(101), 'f', (char) (int) Math.abs(111.0F),
							(char) Math.abs(114), 'm', (char) (int) Math.abs(97L), (char) (int) Math.abs(116.0), 'i',
							(char) Math.abs(111), (char) (int) Math.abs(110L), (char) Math.abs(32), (char) Math.abs(111),
							(char) Math.abs(118), (char) (int) Math.abs(101.0F), (char) Math.abs(114), 'l', 'a',
							(char) Math.abs(112), (char) (int) Math.abs(115L), (char) (int) Math.abs(32L), 'e',
							(char) (int) Math.abs(120.0F), (char) (int) Math.abs(105.0), 's', (char) Math.abs(116),
							(char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0),
							'd', (char) (int) Math.abs(101L), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111.0F),
							(char) Math.abs(114), (char) (int) Math.abs(109L), (char) (int) Math.abs(97L),
							(char) (int) Math.abs(116L), (char) Math.abs(105), (char) Math.abs(111), 'n', ',',
							(char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0F), (char) Math.abs(107), 'i',
							(char) (int) Math.abs(112.0), 'p', 'i', (char) (int) Math.abs(110.0),
							(char) (int) Math.abs(103L)}));
					return false;
				}
			}
			deformationsAdded.add(new DeformationArea(new Rectangle(x, y, bitmap.getWidth(), bitmap.getHeight()), bitmap.getFilename()));
			if (c != null) {
				// When colorKeyPixels is set, c must be a BaseCanvas. The key is cleared right
				// after the draw so later draws on the shared canvas are not keyed.
				if (vehicle.colorKeyPixels != null) {
					((BaseCanvas) c).setColorKey(vehicle.metaData.colorKeyRGB, vehicle.colorKeyPixels);
				}
				// position is the vehicle's slot in the cache canvas. Adding the area's offset
				// from the vehicle and the local hit point gives the pixel inside that slot.
				c.drawImage(bitmap, (position.getRoundedX() + ((getX3() - vehicle.getX())) + x), (position.getRoundedY() + (((getY3() - vehicle.getY())) + y)));
				if (vehicle.colorKeyPixels != null) {
					((BaseCanvas) c).setColorKey(null, null);
				}
			}
			// Stamped with the current time after every accepted draw, so the id differs once the
			// images change.
			vehicle.instanceId = System.currentTimeMillis();
			return true;
		}

		/**
		 * Draws through a single static 256x256 scratch canvas shared by all instances. Calls must
		 * not interleave, and it is cleared first so an earlier hit does not reappear.
		 */
		void drawTransformedDeformation(ICanvas c, Position position, PlatformBitmap bitmap, Position drawAt, DamagableAreaVehicleTransformed transformed, Orientation transformedDirection) {

			deformationTransformed.clear();

			double m01 = transformed.meta.transform.getM01();
			double m10 = transformed.meta.transform.getM10();
			int offsetY = 0;
			int offsetX = 0;

			if (!horizontalSurface) {

				// Vertical surfaces shift down by the height difference when the mirror flag and
				// the sign of M10 disagree. Mirroring also negates both shear terms.
				if ((transformed.mirrored && transformed.meta.transform.getM10() > 0) || (!transformed.mirrored && transformed.meta.transform.getM10() < 0)) {
					offsetY = transformed.getHeight2() - getHeight2();
				}

				if (transformed.mirrored) {
					m01 = -1 * m01;
					m10 = -1 * m10;
				}
			} else {
				// Shift by the bounds of the area's shape once transformed
				final Shape.Offset offset = getShape().getOffset();
				getShape().withOffset(null);
				Shape.Point[] pos = getShape().translated(-getX3(), -getY3()).getPoints();
				Shape.Point[] pos2 = new Shape.Point[pos.length];
				for (int i = 0; i < pos.length; i++) {
					Position p = transformed.meta.transform.transform(new Position(pos[i].getRawX(), pos[i].getRawY()));
					pos2[i] = new Shape.Point(p.getRoundedX(), p.getRoundedY());
				}
				Shape shape = new Polygon(pos2);
				getShape().withOffset(offset);
				// The translation is minus the transformed shape's maximum X and Y.
				offsetX = -shape.getMaxX();
				offsetY = -shape.getMaxY();

			}

			deformationTransformed.setTransform(transformed.meta.transform.getM00(), m10, m01, transformed.meta.transform.getM11(), offsetX, offsetY);
			int x = Math.max(1, drawAt.getRoundedX() - (bitmap.getWidth() / 2));
			int y = Math.max(1, drawAt.getRoundedY() - (bitmap.getHeight() / 2));
			deformationTransformed.drawImage(bitmap, x, y);
			if (vehicle.colorKeyPixels != null) {
				((BaseCanvas) c).setColorKey(vehicle.metaData.colorKeyRGB, vehicle.colorKeyPixels);
			}

			c.drawCanvas(deformationTransformed, (position.getRoundedX() + transformed.getX3() - vehicle.getX()), (position.getRoundedY() + transformed.getY3() - vehicle.getY()));
			if (vehicle.colorKeyPixels != null) {
				((BaseCanvas) c).setColorKey(null, null);
			}
			vehicle.instanceId = System.currentTimeMillis();
		}

		public VehicleInstance getVehicle() {
			return vehicle;
		}

		/**
		 * Converts a map position into area-local coordinates. drawTo stays in map space for the
		 * impact effect.
		 */
		public void damageAt(final Position drawTo, AbstractPlayer p, boolean exposed) {
			applyWeaponHit(drawTo, new Position(drawTo.getRoundedX() - getX3(), drawTo.getRoundedY() - getY3()), p, vehicleOrientation, exposed);
		}

		/**
		 * The hit arrives in the transformed area's frame. It is mapped back into the main area so
		 * the deformation is recorded and clipped against one shared list.
		 */
		void applyTransformedHit(final Position drawTo, final DamagableAreaVehicleTransformed transformed, final AbstractPlayer p, boolean exposed) {
			Position drawAt = new Position(drawTo.getRoundedX() - transformed.getX3(), drawTo.getRoundedY() - transformed.getY3());
			Log.debug(new String(new char[]{(char) (int) Math.abs(84.0F), 'r', 'a', 'n', (char) Math.abs(115), (char) Math.abs(102), 'o',
					'r', 'm', (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0),
					(char) (int) Math.abs(100.0), 'a', (char) (int) Math.abs(109.0F), 'a', (char) (int) Math.abs(103L),
					(char) Math.abs(101), ' ', (char) Math.abs(97), (char) (int) Math.abs(114.0),
					(char) (int) Math.abs(101.0), (char) Math.abs(97), ' ', 'h', (char) Math.abs(105),
					(char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(40.0F),
					(char) (int) Math.abs(111.0F), (char) Math.abs(114), (char) (int) Math.abs(105L),
					(char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0), 't', 'a', (char) (int) Math.abs(116L),
					(char) Math.abs(105), 'o', (char) (int) Math.abs(110.0F), ' '}) + transformed.vehicleOrientation
					+ new String(new char[]{')', ' ', (char) Math.abs(97), 't', ' ', 'p', (char) (int) Math.abs(111L),
					(char) (int) Math.abs(115L), 'i', (char) (int) Math.abs(116L), (char) (int) Math.abs(105L), 'o',
					(char) Math.abs(110), ' ', (char) (int) Math.abs(91.0)}) + (drawAt)
					+ new String(new char[]{(char) (int) Math.abs(93.0), (char) (int) Math.abs(32.0F), '(', 'm', (char) Math.abs(97),
					(char) (int) Math.abs(112.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0F), 'o',
					(char) (int) Math.abs(115.0F), 'i', (char) Math.abs(116), (char) (int) Math.abs(105.0F),
					(char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), ' ', '['}) + (drawTo)
					+ new String(new char[]{(char) (int) Math.abs(93.0), (char) Math.abs(41), ',', (char) (int) Math.abs(32L),
					(char) Math.abs(116), (char) (int) Math.abs(114.0), 'a', (char) Math.abs(110),
					(char) (int) Math.abs(115.0F), (char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0F),
					(char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L), 'g',
					(char) (int) Math.abs(32L), (char) Math.abs(116), (char) (int) Math.abs(111.0), (char) Math.abs(32),
					(char) (int) Math.abs(109.0F), (char) Math.abs(97), (char) (int) Math.abs(105L),
					(char) (int) Math.abs(110.0), ' ', (char) Math.abs(97), 'r', 'e', 'a'}));
			// With no transform, drawAt is used in the transformed area's own coordinates
			// unchanged.
			if (transformed.meta.transform != null) {
				double m01 = transformed.meta.transform.getM01();
				double m10 = transformed.meta.transform.getM10();
				int offsetY = 0;
				int offsetX = 0;

				if (!horizontalSurface) {

					if ((transformed.mirrored && transformed.meta.transform.getM10() > 0) || (!transformed.mirrored && transformed.meta.transform.getM10() < 0)) {
						offsetY = transformed.getHeight2() - getHeight2();
					}

					if (transformed.mirrored) {
						m01 = -1 * m01;
						m10 = -1 * m10;
					}
				} else {

					// Shift by the bounds of the area's shape once transformed
					final Shape.Offset offset = getShape().getOffset();
					getShape().withOffset(null);
					Shape.Point[] pos = getShape().translated(-getX3(), -getY3()).getPoints();
					Shape.Point[] pos2 = new Shape.Point[pos.length];
					for (int i = 0; i < pos.length; i++) {
						Position p2 = transformed.meta.transform.transform(new Position(pos[i].getRawX(), pos[i].getRawY()));
						pos2[i] = new Shape.Point(p2.getRoundedX(), p2.getRoundedY());
					}
					Shape shape = new Polygon(pos2);
					getShape().withOffset(offset);
					offsetX = -shape.getMaxX();
					offsetY = -shape.getMaxY();

				}
				// Map the hit back into the main area's coordinates
				AffineTransform tf = new AffineTransform(transformed.meta.transform.getM00(), m10, m01, transformed.meta.transform.getM11(), transformed.meta.transform.getM02() + offsetX, transformed.meta.transform.getM12() + offsetY);
				drawAt = tf.inverseTransform(drawAt);
			}

			// Orientation passed on is the transformed view's, not this area's.
			applyWeaponHit(drawTo, drawAt, p, transformed.meta.orientation, exposed);
		}

	}

	/**
	 * Hits on this area are forwarded to main, so all deformations are tracked in main's list.
	 */
	static class DamagableAreaVehicleTransformed extends DamagableAreaVehicle {
		private static final long serialVersionUID = 1L;
		private DamagableAreaVehicle main;
		private VehicleMetaData.VehicleDamageAreaTransformationMetadata meta;

		public DamagableAreaVehicleTransformed(DamagableAreaVehicle main, VehicleMetaData.VehicleDamageAreaTransformationMetadata meta) {
			// Shares vehicle, source and surface type with main. Only shape and orientation come
			// from meta.
			super(meta.getShape().translated(0, 0), main.vehicle, main.source, meta.orientation, main.horizontalSurface);
			this.main = main;
			this.meta = meta;
		}

		@Override
		public void damageAt(Position drawTo, AbstractPlayer player, boolean exposed) {
			main.applyTransformedHit(drawTo, this, player, exposed);
		}

	}

	/**
	 * Shared by all vehicles. It holds the cached orientation images that deformations are painted
	 * into.
	 */
	static VehicleRenderCache vehicleHelper;

	private Object lock = new Object();

	private float scale = 1.0f;

	private Vehicle vehicle;

	private MapInstanceAbstract map;

	private Position centerPos = new Position(0, 0);

	private RectangleMutable bounds4 = new RectangleMutable();

	/**
	 * When null, deformations are drawn without a color key.
	 */
	private int[] colorKeyPixels;
	private VehicleMetaData metaData;

	private long instanceId;

	private boolean initialized;
	private SpriteInstance bodySprite;
	private MapPhysics.ContactData listener;


	private Set<Orientation> blockedDirections = new HashSet<Orientation>();

	private Map<Orientation, MapArea> areasByOrientation = new HashMap<Orientation, MapArea>();

	private BodyDamageTracker damageState;

	private SpriteInstance rearLeftSprite;

	private SpriteInstance wheelSprite;

	private SpriteInstance damageSprite;

	private SpriteInstance fireSprite;

	private SkidTrail frontRightSkidTrail = new SkidTrail();

	private int cellY;

	private int frameIndex;

	List<ShootingDamage> pendingShootingDamage = new ArrayList<>();

	private boolean active2;

	private SkidTrail damageState2 = new SkidTrail();

}
