package privabex.engine.client.player.vehicle;

import static privabex.engine.client.domain.map.VehicleMetaData.mirrorShape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import privabex.engine.client.domain.Skidmark;
import privabex.engine.client.domain.entity.MotionPreset;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.geometry.AffineTransform;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapArea.BlockingFootprintArea;
import privabex.engine.client.domain.map.MapArea.DamagableArea;
import privabex.engine.client.domain.map.MapArea.DamagableAreaCustomDeformation;
import privabex.engine.client.domain.map.MapArea.ShapeAssigner;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.domain.map.VehicleMetaData.VehicleBodyDamageArea;
import privabex.engine.client.domain.map.VehicleMetaData.VehicleDamageAreaMetadata;
import privabex.engine.client.domain.map.VehicleMetaData.VehicleDamageAreaTransformationMetadata;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.pathfinding.ShapeKey;
import privabex.engine.client.physics.CollisionListener;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.transition.TransitionOld;

/**
 * Runtime state of one vehicle on a map. The constructor builds every per-orientation area
 * (damage, blocking, out-of-bounds) and every exit and seat position once, from the vehicle's
 * metadata.
 */
public class VehicleInstance implements CharacterPopup.Anchor, CollisionListener, ShapeKey {
	
	/**
	 * Shared by all instances and created by the first instance constructed.
	 */
	static VehicleRenderCache vehicleHelper;
	private SpriteInstance fireSprite;
	private boolean active2;
	
	/**
	 * Maps each orientation to every area hit-testable in it, including transformed and mirrored
	 * copies.
	 */
	public Map<Orientation, List<VehicleInstance.DamagableAreaVehicle>> damagableAreas = new HashMap();
	private Map<Orientation, BlockingFootprintArea> blockingAreas = new HashMap();
	private Map<Orientation, MapArea> areasByOrientation = new HashMap();
	private Map<Orientation, Position> exitPositions = new HashMap();
	private Map<Orientation, Map<SeatPosition, Position>> seatPositions = new HashMap();
	private List<AbstractPlayer> players = new ArrayList();
	private List<Skidmark> skidmarks = new ArrayList();
	private float scale = 1.0F;
	private List<Skidmark> pendingSkidmarks = new ArrayList();
	
	private Vehicle vehicle;
	private VehicleMetaData metaData;
	private MapInstanceAbstract map;
	private int[] colorKeyPixels;
	private MapInstanceAbstract.MapQueryAbstract mapQuery;
	private MotionPreset bounds3;
	private boolean initialized;
	private BodyDamageTracker damageState;
	
	public VehicleInstance(final Vehicle vehicle2, final VehicleMetaData metaData2, final MapInstanceAbstract map) {
		if (VehicleInstance.vehicleHelper == null)
			VehicleInstance.vehicleHelper = new VehicleRenderCache();
		vehicle = vehicle2;
		metaData = metaData2;
		this.map = map;
		// Holds the pixels decoded from the vehicle's alternate color.
		colorKeyPixels = Vehicle.decodeColor(vehicle2.getAlternateColor());
		mapQuery = map.getMapQuery();
		bounds3 = vehicle2.getType().getMotionPreset();
		// Set before any area is built, so it is already true while the loops below run.
		initialized = true;
		// Receives this before the area maps are filled.
		damageState = new BodyDamageTracker(this);
		// Each base area is registered under its own orientation, then each transformation under
		// the transformation's orientation. One area can therefore be hit from several orientation
		// lists.
		for (final VehicleDamageAreaMetadata damageAreaMetadata : metaData2.damageAreas) {
			final DamagableAreaVehicle damagableAreaVehicle;
			if (damageAreaMetadata.area instanceof DamagableAreaCustomDeformation) {
				final DamagableAreaCustomDeformation area = (DamagableAreaCustomDeformation) damageAreaMetadata.area;
				damagableAreaVehicle = new DamagableAreaCustomDeformationVehicle(this, area, damageAreaMetadata.orientation, damageAreaMetadata.isHorizontal);
			} else {
				damagableAreaVehicle = new DamagableAreaVehicle(this, damageAreaMetadata.area, damageAreaMetadata.orientation, damageAreaMetadata.isHorizontal);
			}
			List<DamagableAreaVehicle> areas = this.damagableAreas.get(damageAreaMetadata.orientation);
			if (areas == null) {
				areas = new ArrayList();
				this.damagableAreas.put(damageAreaMetadata.orientation, areas);
			}
			areas.add(damagableAreaVehicle);
			for (final VehicleDamageAreaTransformationMetadata t : damageAreaMetadata.transformations) {
				final DamagableAreaVehicleTransformed damagableAreaVehicleTransformed = new DamagableAreaVehicleTransformed(damagableAreaVehicle, t);
				// A transformed copy is hidden when the base area is blocked from that
				// orientation. A custom damage area keeps it exposed regardless.
				damagableAreaVehicleTransformed.notExposed = (isBlockedFrom(damagableAreaVehicle, t.orientation) && t.getCustomDamageArea() == null);
				damagableAreaVehicle.transformations.add(damagableAreaVehicleTransformed);
				List<DamagableAreaVehicle> list = this.damagableAreas.get(t.orientation);
				if (list == null) {
					list = new ArrayList();
					this.damagableAreas.put(t.orientation, list);
				}
				list.add(damagableAreaVehicleTransformed);
			}
			// NORTH and SOUTH areas must be vertical. A horizontal one throws, with the metadata's
			// string form appended to the message.
			if (damageAreaMetadata.orientation.equals(Orientation.NORTH) || damageAreaMetadata.orientation.equals(Orientation.SOUTH)) {
				if (!damageAreaMetadata.isHorizontal) {
					// Mirror the east-side transformations onto the west side
					for (final VehicleDamageAreaTransformationMetadata t2 : damageAreaMetadata.transformations) {
						// Occlusion is checked between the source orientation and the unmirrored
						// east-side orientation, before mirroring.
						final boolean hidden = VehicleMetaData.isOccludedFrom(damageAreaMetadata.orientation, t2.orientation) && t2.getCustomDamageArea() == null;
						Orientation mirroredOrientation;
						// Only EAST, NORTHEAST and SOUTHEAST transformations have a west-side
						// counterpart; all others are skipped.
						if (t2.orientation.equals(Orientation.EAST)) {
							mirroredOrientation = Orientation.WEST;
						} else if (t2.orientation.equals(Orientation.NORTHEAST)) {
							mirroredOrientation = Orientation.NORTHWEST;
						} else {
							if (!t2.orientation.equals(Orientation.SOUTHEAST))
								continue;
							mirroredOrientation = Orientation.SOUTHWEST;
						}
						final Shape mirrorShape0 = mirrorShape(t2.getShape());
						final VehicleDamageAreaTransformationMetadata t4;
						if (t2.getCustomDamageArea() != null) {
							// The mirrored shape is set on the result of copyOffset(0, 0,
							// elevation), not on the metadata's own custom area. The elevation is
							// kept.
							final DamagableAreaCustomDeformation damagableAreaCustomDeformation = (DamagableAreaCustomDeformation) t2.getCustomDamageArea().copyOffset(0, 0, t2.getCustomDamageArea().getElevation());
							new ShapeAssigner().setShape(damagableAreaCustomDeformation, mirrorShape0);
							// The deformation image area is mirrored too, so it stays aligned with
							// the mirrored shape.
							new ShapeAssigner().setDeformationImageArea(damagableAreaCustomDeformation, mirrorShape(damagableAreaCustomDeformation.getDeformationImageArea()));
							t4 = new VehicleDamageAreaTransformationMetadata(mirroredOrientation, damagableAreaCustomDeformation);
						} else {
							t4 = new VehicleDamageAreaTransformationMetadata(mirroredOrientation, mirrorShape0, t2.transform);
						}
						final DamagableAreaVehicleTransformed damagableAreaVehicleTransformed2 = new DamagableAreaVehicleTransformed(damagableAreaVehicle, t4);
						damagableAreaVehicleTransformed2.mirrored = true;
						damagableAreaVehicleTransformed2.notExposed = hidden;
						damagableAreaVehicle.transformations.add(damagableAreaVehicleTransformed2);
						List<DamagableAreaVehicle> list2 = this.damagableAreas.get(mirroredOrientation);
						if (list2 == null) {
							list2 = new ArrayList();
							this.damagableAreas.put(mirroredOrientation, list2);
						}
						list2.add(damagableAreaVehicleTransformed2);
					}
				} else {
					char[] chars = {(char) Math.abs(68), (char) (int) Math.abs(105L), (char) (int) Math.abs(100L),
							(char) Math.abs(32), (char) Math.abs(110), (char) (int) Math.abs(111L), (char) (int) Math.abs(116L),
							' ', (char) (int) Math.abs(101.0F), 'x', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(101L),
							(char) (int) Math.abs(99.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(32L), 'a',
							(char) Math.abs(114), (char) Math.abs(101), 'a', (char) (int) Math.abs(32L),
							(char) (int) Math.abs(116.0F), (char) Math.abs(111), ' ', (char) (int) Math.abs(98.0F),
							(char) Math.abs(101), (char) (int) Math.abs(32.0), 'h', (char) Math.abs(111),
							(char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0), (char) Math.abs(122), 'o',
							(char) (int) Math.abs(110L), (char) (int) Math.abs(116L), (char) (int) Math.abs(97L),
							(char) Math.abs(108), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115L),
							(char) (int) Math.abs(117.0), 'r', (char) (int) Math.abs(102.0F), (char) (int) Math.abs(97.0F),
							(char) (int) Math.abs(99L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0),
							(char) Math.abs(91)};
					String text = new String(chars);
					String detail = String.valueOf(damageAreaMetadata);
					char[] closingChars = {(char) Math.abs(93)};
					String message = text + detail + new String(closingChars);
					throw new RuntimeException(message);
				}
			} else if (damageAreaMetadata.orientation.equals(Orientation.EAST)) {
				// A horizontal EAST area is mirrored onto WEST with a half-turn. Its NORTHEAST and
				// SOUTHEAST transformations are mirrored to NORTHWEST and SOUTHWEST.
				if (damageAreaMetadata.isHorizontal) {
					final Shape shape = mirrorShape(damageAreaMetadata.area.getShape());
					final VehicleDamageAreaTransformationMetadata transformationMetadata5;
					if (damageAreaMetadata.area instanceof DamagableAreaCustomDeformation) {
						final DamagableAreaCustomDeformation i = (DamagableAreaCustomDeformation) damageAreaMetadata.area.copyOffset(0, 0, damageAreaMetadata.area.getElevation());
						new ShapeAssigner().setShape(i, shape);
						new ShapeAssigner().setDeformationImageArea(i, mirrorShape(i.getDeformationImageArea()));
						transformationMetadata5 = new VehicleDamageAreaTransformationMetadata(Orientation.WEST, i);
					} else {
						// Half-turn rotation
						final double halfTurn = Math.toRadians(180.0D);
						// With 180 degrees, cos is -1 and sin is about 1.2e-16, so the matrix
						// entries are about -1, 0, 0, -1.
						final AffineTransform transform3 = new AffineTransform(Math.cos(halfTurn), Math.sin(halfTurn), -Math.sin(halfTurn), Math.cos(halfTurn), 0.0D, 0.0D);
						transformationMetadata5 = new VehicleDamageAreaTransformationMetadata(Orientation.WEST, shape, transform3);
					}
					final DamagableAreaVehicleTransformed damagableAreaVehicleTransformed5 = new DamagableAreaVehicleTransformed(damagableAreaVehicle, transformationMetadata5);
					damagableAreaVehicleTransformed5.mirrored = true;
					damagableAreaVehicle.transformations.add(damagableAreaVehicleTransformed5);
					List<DamagableAreaVehicle> list4 = this.damagableAreas.get(Orientation.WEST);
					if (list4 == null) {
						list4 = new ArrayList();
						this.damagableAreas.put(Orientation.WEST, list4);
					}
					list4.add(damagableAreaVehicleTransformed5);
					for (final VehicleDamageAreaTransformationMetadata t5 : damageAreaMetadata.transformations) {
						Orientation orientation;
						double n6;
						if (t5.orientation.equals(Orientation.NORTHEAST)) {
							orientation = Orientation.NORTHWEST;
							n6 = -90.0D;
						} else {
							if (!t5.orientation.equals(Orientation.SOUTHEAST))
								continue;
							orientation = Orientation.SOUTHWEST;
							n6 = 90.0D;
						}
						final double radians = Math.toRadians(n6);
						final Shape mirrorShape = mirrorShape(t5.getShape());
						final VehicleDamageAreaTransformationMetadata transformationMetadata;
						if (t5.getCustomDamageArea() != null) {
							final DamagableAreaCustomDeformation damagableAreaCustomDeformation3 = (DamagableAreaCustomDeformation) t5.getCustomDamageArea().copyOffset(0, 0, t5.getCustomDamageArea().getElevation());
							new ShapeAssigner().setShape(damagableAreaCustomDeformation3, mirrorShape);
							new ShapeAssigner().setDeformationImageArea(damagableAreaCustomDeformation3, mirrorShape(damagableAreaCustomDeformation3.getDeformationImageArea()));
							transformationMetadata = new VehicleDamageAreaTransformationMetadata(orientation, damagableAreaCustomDeformation3);
						} else {
							// The quarter-turn is applied to a new transform built from t5's, not
							// to t5.transform itself. NORTHEAST maps to NORTHWEST with -90
							// degrees, SOUTHEAST to SOUTHWEST with +90.
							final AffineTransform transform4 = new AffineTransform(t5.transform);
							transform4.rotate(radians);
							transformationMetadata = new VehicleDamageAreaTransformationMetadata(orientation, mirrorShape, transform4);
						}
						final DamagableAreaVehicleTransformed damagableAreaVehicleTransformed6 = new DamagableAreaVehicleTransformed(damagableAreaVehicle, transformationMetadata);
						damagableAreaVehicleTransformed6.mirrored = true;
						damagableAreaVehicle.transformations.add(damagableAreaVehicleTransformed6);
						List<DamagableAreaVehicle> list5 = this.damagableAreas.get(orientation);
						if (list5 == null) {
							list5 = new ArrayList();
							this.damagableAreas.put(orientation, list5);
						}
						list5.add(damagableAreaVehicleTransformed6);
					}
				} else if (damageAreaMetadata.area.getShape() instanceof Rectangle) {
					// Shifting x by n puts the copy at 256 - (x + width), the mirror of x across a
					// 256 px span. For example, x = 40 and width = 60 give n = 116, so the copy
					// spans 156..216 and keeps 40 px to the right edge, as the original kept 40 px
					// to the left.
					final int n = 256 - (damageAreaMetadata.area.getX3() + damageAreaMetadata.area.getWidth2()) - damageAreaMetadata.area.getX3();
					final DamagableAreaVehicle damagableAreaVehicle2;
					if (damageAreaMetadata.area instanceof DamagableAreaCustomDeformation) {
						final DamagableAreaCustomDeformation j = (DamagableAreaCustomDeformation) damageAreaMetadata.area.copyOffset(n, 0, damageAreaMetadata.area.getElevation());
						damagableAreaVehicle2 = new DamagableAreaCustomDeformationVehicle(this, j, Orientation.WEST, damageAreaMetadata.isHorizontal);
					} else {
						damagableAreaVehicle2 = new DamagableAreaVehicle(this, damageAreaMetadata.area.copyOffset(n, 0, damageAreaMetadata.area.getElevation()), Orientation.WEST, damageAreaMetadata.isHorizontal);
					}
					damagableAreaVehicle2.mirrored = true;
					List<DamagableAreaVehicle> list6 = this.damagableAreas.get(Orientation.WEST);
					if (list6 == null) {
						list6 = new ArrayList();
						this.damagableAreas.put(Orientation.WEST, list6);
					}
					list6.add(damagableAreaVehicle2);
					for (final VehicleDamageAreaTransformationMetadata t6 : damageAreaMetadata.transformations) {
						Orientation orientation2;
						if (t6.orientation.equals(Orientation.NORTHEAST)) {
							orientation2 = Orientation.NORTHWEST;
						} else {
							if (!t6.orientation.equals(Orientation.SOUTHEAST))
								continue;
							orientation2 = Orientation.SOUTHWEST;
						}
						final Shape mirrorShape2 = mirrorShape(t6.getShape());
						final VehicleDamageAreaTransformationMetadata transformationMetadata2;
						if (t6.getCustomDamageArea() != null) {
							final DamagableAreaCustomDeformation damagableAreaCustomDeformation4 = (DamagableAreaCustomDeformation) t6.getCustomDamageArea().copyOffset(0, 0, t6.getCustomDamageArea().getElevation());
							new ShapeAssigner().setShape(damagableAreaCustomDeformation4, mirrorShape2);
							new ShapeAssigner().setDeformationImageArea(damagableAreaCustomDeformation4, mirrorShape(damagableAreaCustomDeformation4.getDeformationImageArea()));
							transformationMetadata2 = new VehicleDamageAreaTransformationMetadata(orientation2, damagableAreaCustomDeformation4);
						} else {
							// Unlike the horizontal branch, the existing transform is reused here
							// without extra rotation.
							final AffineTransform transform5 = t6.transform;
							transformationMetadata2 = new VehicleDamageAreaTransformationMetadata(orientation2, mirrorShape2, transform5);
						}
						final DamagableAreaVehicleTransformed damagableAreaVehicleTransformed7 = new DamagableAreaVehicleTransformed(damagableAreaVehicle2, transformationMetadata2);
						damagableAreaVehicleTransformed7.mirrored = true;
						damagableAreaVehicle2.transformations.add(damagableAreaVehicleTransformed7);
						List<DamagableAreaVehicle> list7 = this.damagableAreas.get(orientation2);
						if (list7 == null) {
							list7 = new ArrayList();
							this.damagableAreas.put(orientation2, list7);
						}
						list7.add(damagableAreaVehicleTransformed7);
					}
					if (!damageAreaMetadata.isHorizontal) {
						// The base EAST area also gets a hidden copy facing WEST, at the mirrored
						// x offset. It shares list6 with the mirrored main area.
						final DamagableAreaVehicleTransformed damagableAreaVehicleTransformed8 = new DamagableAreaVehicleTransformed(damagableAreaVehicle, new VehicleDamageAreaTransformationMetadata(Orientation.WEST, damageAreaMetadata.area.copyOffset(n, 0, damageAreaMetadata.area.getElevation()).getShape(), null));
						damagableAreaVehicleTransformed8.mirrored = true;
						damagableAreaVehicle.transformations.add(damagableAreaVehicleTransformed8);
						damagableAreaVehicleTransformed8.notExposed = true;
						list6.add(damagableAreaVehicleTransformed8);
						for (final VehicleDamageAreaTransformationMetadata t7 : damageAreaMetadata.transformations) {
							Orientation orientation3 = null;
							if (t7.orientation.equals(Orientation.NORTHEAST)) {
								orientation3 = Orientation.NORTHWEST;
							} else {
								if (!t7.orientation.equals(Orientation.SOUTHEAST))
									continue;
								orientation3 = Orientation.SOUTHWEST;
							}
							final Shape mirrorShape3 = mirrorShape(t7.getShape());
							VehicleDamageAreaTransformationMetadata transformationMetadata3;
							if (t7.getCustomDamageArea() != null) {
								final DamagableAreaCustomDeformation damagableAreaCustomDeformation5 = (DamagableAreaCustomDeformation) t7.getCustomDamageArea().copyOffset(0, 0, t7.getCustomDamageArea().getElevation());
								new ShapeAssigner().setShape(damagableAreaCustomDeformation5, mirrorShape3);
								new ShapeAssigner().setDeformationImageArea(damagableAreaCustomDeformation5, mirrorShape(damagableAreaCustomDeformation5.getDeformationImageArea()));
								transformationMetadata3 = new VehicleDamageAreaTransformationMetadata(orientation3, damagableAreaCustomDeformation5);
							} else {
								transformationMetadata3 = new VehicleDamageAreaTransformationMetadata(orientation3, mirrorShape3, t7.transform);
							}
							final DamagableAreaVehicleTransformed damagableAreaVehicleTransformed9 = new DamagableAreaVehicleTransformed(damagableAreaVehicle, transformationMetadata3);
							damagableAreaVehicleTransformed9.mirrored = true;
							damagableAreaVehicle.transformations.add(damagableAreaVehicleTransformed9);
							List<DamagableAreaVehicle> list8 = this.damagableAreas.get(orientation3);
							if (list8 == null) {
								list8 = new ArrayList();
								this.damagableAreas.put(orientation3, list8);
							}
							list8.add(damagableAreaVehicleTransformed9);
							damagableAreaVehicleTransformed9.notExposed = true;
							int n2;
							// NORTHWEST copies are offset at 315 and SOUTHWEST copies at 225, by
							// round(widthHorizontalPX * 0.88). A width of 100 gives 88 px.
							if (orientation3.equals(Orientation.NORTHWEST)) {
								n2 = 315;
							} else {
								// Past the continue above, orientation3 can only be NORTHWEST or
								// SOUTHWEST. Any other value throws, with the orientation appended
								// to the message.
								if (!orientation3.equals(Orientation.SOUTHWEST)) {
									char[] chars = {(char) (int) Math.abs(86.0), (char) (int) Math.abs(101.0F), 'h',
											(char) (int) Math.abs(105.0F), (char) (int) Math.abs(99L),
											(char) Math.abs(108), (char) (int) Math.abs(101.0),
											(char) (int) Math.abs(32L), (char) (int) Math.abs(100.0F),
											(char) (int) Math.abs(97.0F), 'm', (char) Math.abs(97),
											(char) (int) Math.abs(103.0F), 'e', (char) (int) Math.abs(32.0F),
											(char) (int) Math.abs(97L), 'r', (char) (int) Math.abs(101.0),
											(char) (int) Math.abs(97.0F), ' ', (char) Math.abs(116),
											(char) (int) Math.abs(114L), (char) Math.abs(97),
											(char) (int) Math.abs(110L), 's', 'f', (char) Math.abs(111), 'r',
											(char) (int) Math.abs(109.0F), (char) Math.abs(97),
											(char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F), 'o',
											(char) (int) Math.abs(110L), (char) (int) Math.abs(32.0),
											(char) (int) Math.abs(119L), (char) (int) Math.abs(97.0F),
											(char) Math.abs(115), ' ', (char) Math.abs(110), (char) Math.abs(111), 't',
											(char) (int) Math.abs(32L), 'o', 'n', 'e', (char) Math.abs(32),
											(char) Math.abs(111), 'f', (char) Math.abs(32), 't',
											(char) (int) Math.abs(104L), 'e', (char) (int) Math.abs(32L),
											(char) Math.abs(101), 'x', (char) (int) Math.abs(112.0),
											(char) (int) Math.abs(101.0), 'c', 't', (char) (int) Math.abs(101.0F), 'd',
											(char) (int) Math.abs(32L), (char) (int) Math.abs(111.0F), 'r',
											(char) (int) Math.abs(105.0F), 'e', (char) Math.abs(110),
											(char) (int) Math.abs(116.0), (char) (int) Math.abs(97L), 't', 'i', 'o',
											(char) Math.abs(110), (char) (int) Math.abs(115.0), ' ', '('};
									String text = new String(chars);
									String detail = String.valueOf(orientation3);
									char[] closingChars = {(char) Math.abs(41)};
									String message = text + detail + new String(closingChars);
									throw new IllegalStateException(message);
								}
								n2 = 225;
							}
							final Position offsetPosition = GeometryUtil.offsetPosition(new Position(0, 0), n2, Math.round(metaData2.widthHorizontalPX * 0.88f));
							damagableAreaVehicleTransformed9.getShape().moveTo(offsetPosition.getRoundedX(), offsetPosition.getRoundedY());
						}
						// The hidden WEST copy of the base area moves straight up by the same 0.88
						// * width distance. This happens after its transformations have been
						// placed.
						damagableAreaVehicleTransformed8.getShape().moveTo(0, Math.round(-metaData2.widthHorizontalPX * 0.88f));
					}
					// The mirrored WEST area gets a hidden copy facing the original EAST
					// orientation. It is moved up by 0.88 of the horizontal width once the loop
					// ends.
					final DamagableAreaVehicleTransformed damagableAreaVehicleTransformed10 = new DamagableAreaVehicleTransformed(damagableAreaVehicle2, new VehicleDamageAreaTransformationMetadata(damageAreaMetadata.orientation, damageAreaMetadata.area.copyOffset(0, 0, damageAreaMetadata.area.getElevation()).getShape(), null));
					damagableAreaVehicle2.transformations.add(damagableAreaVehicleTransformed10);
					damagableAreaVehicleTransformed10.notExposed = true;
					// The EAST list always exists here, because the base area was registered under
					// its own orientation at the top of the loop.
					this.damagableAreas.get(damageAreaMetadata.orientation).add(damagableAreaVehicleTransformed10);
					for (final VehicleDamageAreaTransformationMetadata t8 : damageAreaMetadata.transformations) {
						final VehicleDamageAreaTransformationMetadata transformationMetadata4;
						if (t8.getCustomDamageArea() != null) {
							final Orientation orientation4 = t8.orientation;
							final DamagableAreaCustomDeformation damagableAreaCustomDeformation6 = (DamagableAreaCustomDeformation) t8.getCustomDamageArea().copyOffset(0, 0, t8.getCustomDamageArea().getElevation());
							transformationMetadata4 = new VehicleDamageAreaTransformationMetadata(orientation4, damagableAreaCustomDeformation6);
						} else {
							transformationMetadata4 = t8;
						}
						final DamagableAreaVehicleTransformed damagableAreaVehicleTransformed11 = new DamagableAreaVehicleTransformed(damagableAreaVehicle2, transformationMetadata4);
						// Exposed only when the transformation has a custom area and faces NORTH
						// or SOUTH. Every other mirrored copy is hidden.
						damagableAreaVehicleTransformed11.notExposed = (transformationMetadata4.getCustomDamageArea() == null || (!transformationMetadata4.orientation.equals(Orientation.NORTH) && !transformationMetadata4.orientation.equals(Orientation.SOUTH)));
						damagableAreaVehicleTransformed11.mirrored = true;
						damagableAreaVehicle2.transformations.add(damagableAreaVehicleTransformed11);
						List<DamagableAreaVehicle> list9 = this.damagableAreas.get(transformationMetadata4.orientation);
						if (list9 == null) {
							list9 = new ArrayList();
							this.damagableAreas.put(transformationMetadata4.orientation, list9);
						}
						list9.add(damagableAreaVehicleTransformed11);
						int n3 = 0;
						Position offsetPosition3;
						if (transformationMetadata4.orientation.equals(Orientation.NORTHEAST)) {
							offsetPosition3 = GeometryUtil.offsetPosition(new Position(0, 0), 225, Math.round(metaData2.widthHorizontalPX * 0.88f));
						} else if (transformationMetadata4.orientation.equals(Orientation.SOUTHEAST)) {
							offsetPosition3 = GeometryUtil.offsetPosition(new Position(0, 0), 315, Math.round(metaData2.widthHorizontalPX * 0.88f));
						} else if (transformationMetadata4.orientation.equals(Orientation.NORTH)) {
							// NORTH x offset is -((width - 128) * 2 + height). For example, width
							// 150 and height 40 give -(22 * 2 + 40) = -84.
							offsetPosition3 = new Position(-((transformationMetadata4.getShape().getWidth() - 128) * 2 + transformationMetadata4.getShape().getHeight()), 0);
							n3 = 0;
							// n3 applies the same formula to the deformation image area, and stays
							// 0 without one. It becomes the image's x, while the image's y still
							// comes from the shape offset.
							if (transformationMetadata4.getCustomDamageArea() != null && transformationMetadata4.getCustomDamageArea().getDeformationImageArea() != null) {
								n3 = -((transformationMetadata4.getCustomDamageArea().getDeformationImageArea().getWidth() - 128) * 2 + transformationMetadata4.getCustomDamageArea().getDeformationImageArea().getHeight());
							}
						} else if (transformationMetadata4.orientation.equals(Orientation.SOUTH)) {
							// SOUTH x offset is (128 - (width + height)) * 2 + height. For
							// example, width 60 and height 20 give (128 - 80) * 2 + 20 = 116.
							offsetPosition3 = new Position((128 - (transformationMetadata4.getShape().getWidth() + transformationMetadata4.getShape().getHeight())) * 2 + transformationMetadata4.getShape().getHeight(), 0);
							n3 = 0;
							if (transformationMetadata4.getCustomDamageArea() != null && transformationMetadata4.getCustomDamageArea().getDeformationImageArea() != null) {
								n3 = (128 - (transformationMetadata4.getCustomDamageArea().getDeformationImageArea().getWidth() + transformationMetadata4.getCustomDamageArea().getDeformationImageArea().getHeight())) * 2 + transformationMetadata4.getCustomDamageArea().getDeformationImageArea().getHeight();
							}
						} else {
							// Only NORTHEAST, SOUTHEAST, NORTH and SOUTH transformations can be
							// placed. Any other orientation throws, with the orientation appended
							// to the message.
							char[] chars = {'V', 'e', (char) (int) Math.abs(104.0), (char) Math.abs(105),
									(char) (int) Math.abs(99.0), 'l', 'e', (char) (int) Math.abs(32.0F), 'd',
									(char) (int) Math.abs(97.0F), 'm', (char) (int) Math.abs(97.0F),
									(char) (int) Math.abs(103L), (char) (int) Math.abs(101.0F),
									(char) (int) Math.abs(32.0F), (char) (int) Math.abs(97L),
									(char) Math.abs(114), (char) Math.abs(101), (char) (int) Math.abs(97.0F),
									' ', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(114L),
									(char) (int) Math.abs(97.0), (char) (int) Math.abs(110.0F),
									(char) (int) Math.abs(115L), (char) (int) Math.abs(102.0F), 'o',
									(char) (int) Math.abs(114.0F), (char) (int) Math.abs(109.0F),
									(char) (int) Math.abs(97.0F), (char) (int) Math.abs(116L),
									(char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0),
									(char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0), 'w', 'a',
									(char) (int) Math.abs(115.0), (char) (int) Math.abs(32L), 'n',
									(char) (int) Math.abs(111L), 't', (char) (int) Math.abs(32.0),
									(char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0),
									(char) (int) Math.abs(101.0), (char) Math.abs(32),
									(char) (int) Math.abs(111L), 'f', ' ', (char) (int) Math.abs(116L),
									(char) (int) Math.abs(104.0F), 'e', (char) (int) Math.abs(32.0F),
									(char) Math.abs(101), (char) (int) Math.abs(120.0), (char) Math.abs(112),
									'e', (char) Math.abs(99), (char) (int) Math.abs(116.0),
									(char) (int) Math.abs(101L), 'd', (char) (int) Math.abs(32L),
									(char) (int) Math.abs(111.0), 'r', 'i', 'e', (char) Math.abs(110), 't',
									(char) Math.abs(97), (char) (int) Math.abs(116.0), (char) Math.abs(105),
									(char) (int) Math.abs(111L), (char) Math.abs(110), 's', (char) Math.abs(32),
									(char) (int) Math.abs(40.0F)};
							String text = new String(chars);
							String detail = String.valueOf(transformationMetadata4.orientation);
							char[] closingChars = {(char) Math.abs(41)};
							String message = text + detail + new String(closingChars);
							throw new IllegalStateException(message);
						}
						damagableAreaVehicleTransformed11.getShape().moveTo(offsetPosition3.getRoundedX(), offsetPosition3.getRoundedY());
						// The custom area's own shape and image are moved only when this copy is
						// exposed. Hidden copies keep the custom area where copyOffset left it.
						if (transformationMetadata4.getCustomDamageArea() != null && !damagableAreaVehicleTransformed11.notExposed) {
							transformationMetadata4.getCustomDamageArea().getShape().moveTo(offsetPosition3.getRoundedX(), offsetPosition3.getRoundedY());
							if (transformationMetadata4.getCustomDamageArea().getDeformationImageArea() != null)
								transformationMetadata4.getCustomDamageArea().getDeformationImageArea().moveTo(n3, offsetPosition3.getRoundedY());
						}
					}
					damagableAreaVehicleTransformed10.getShape().moveTo(0, Math.round(-metaData2.widthHorizontalPX * 0.88f));
				} else {
					char[] chars = {(char) (int) Math.abs(77.0), (char) (int) Math.abs(105L), 'r',
							(char) (int) Math.abs(114L), 'o', 'r', (char) (int) Math.abs(105.0),
							(char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0),
							'n', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F), '-',
							(char) (int) Math.abs(114.0), 'e', 'c', (char) Math.abs(116), 'a',
							(char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F),
							(char) (int) Math.abs(108.0F), 'e', (char) (int) Math.abs(32.0F), 's', 'h',
							(char) (int) Math.abs(97.0), (char) (int) Math.abs(112.0), 'e',
							(char) (int) Math.abs(115L), (char) Math.abs(32), (char) Math.abs(102), 'o', 'r',
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(118.0F), 'e', 'h',
							(char) (int) Math.abs(105.0), 'c', (char) (int) Math.abs(108.0), (char) Math.abs(101),
							' ', 'd', 'a', (char) (int) Math.abs(109.0F), (char) (int) Math.abs(97.0), 'g', 'e',
							(char) Math.abs(32), 'a', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F),
							'a', (char) (int) Math.abs(32.0), (char) Math.abs(105), (char) (int) Math.abs(115.0),
							' ', (char) Math.abs(110), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0F),
							(char) (int) Math.abs(32.0F), 'i', 'm', 'p', (char) (int) Math.abs(108L),
							(char) Math.abs(101), (char) (int) Math.abs(109.0), (char) Math.abs(101), 'n',
							(char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(100.0F)};
					String message = new String(chars);
					throw new UnsupportedOperationException(message);
				}
			}
		}
		// Each footprint copy reads the vehicle's current x and y through its offset, so it
		// follows the vehicle without being rebuilt. Its elevation is getSyncFrame() at query
		// time.
		for (final Entry<Orientation, Shape> entry : metaData2.blockingFootprints.entrySet()) {
			final Shape translated = entry.getValue().translated(0, 0);
			translated.withOffset(new Shape.Offset() {
				@Override
				public int getOffsetX() {
					return VehicleInstance.this.getX();
				}
				
				@Override
				public int getOffsetY() {
					return VehicleInstance.this.getY();
				}
			});
			final BlockingAreaVehicle blockingAreaVehicle = new BlockingAreaVehicle(translated, this);
			blockingAreaVehicle.setDynamicElevation(new MapArea.DynamicElevation() {
				@Override
				public int getCurrentElevation() {
					return VehicleInstance.this.getSyncFrame();
				}
			});
			this.blockingAreas.put(entry.getKey(), blockingAreaVehicle);
		}
		// Out-of-bounds shapes follow the vehicle the same way as the blocking footprints.
		for (final Entry<Orientation, Shape> entry : metaData2.outOfBounds.entrySet()) {
			final Shape translated2 = entry.getValue().translated(0, 0);
			translated2.withOffset(new Shape.Offset() {
				@Override
				public int getOffsetX() {
					return VehicleInstance.this.getX();
				}
				
				@Override
				public int getOffsetY() {
					return VehicleInstance.this.getY();
				}
			});
			final OutOfBoundsAreaVehicle outOfBoundsAreaVehicle = new OutOfBoundsAreaVehicle(this, translated2);
			outOfBoundsAreaVehicle.setDynamicElevation(new MapArea.DynamicElevation() {
				@Override
				public int getCurrentElevation() {
					return VehicleInstance.this.getSyncFrame();
				}
			});
			this.areasByOrientation.put(entry.getKey(), outOfBoundsAreaVehicle);
		}
		// Effect areas are appended after the damage areas of the same orientation, always as
		// non-horizontal. The list is created when no damage area used that orientation.
		for (final Entry<Orientation, List<DamagableArea>> entry : metaData2.effects.entrySet()) {
			List<DamagableAreaVehicle> list10 = this.damagableAreas.get(entry.getKey());
			if (list10 == null) {
				list10 = new ArrayList();
				this.damagableAreas.put((Orientation) entry.getKey(), list10);
			}
			for (final DamagableArea damagableArea : entry.getValue()) {
				// Effect areas are built from copyOffset(0, 0, elevation), not from the metadata's
				// own area.
				final DamagableArea damagableArea2 = damagableArea.copyOffset(0, 0, damagableArea.getElevation());
				final DamagableAreaVehicle damagableAreaVehicle3 = new DamagableAreaVehicle(this, damagableArea2, (Orientation) entry.getKey(), false);
				damagableAreaVehicle3.getShape().withOffset(new Shape.Offset() {
					@Override
					public int getOffsetX() {
						return VehicleInstance.this.getX();
					}
					
					@Override
					public int getOffsetY() {
						return VehicleInstance.this.getY();
					}
				});
				damagableAreaVehicle3.setDynamicElevation(new MapArea.DynamicElevation() {
					@Override
					public int getCurrentElevation() {
						return VehicleInstance.this.getSyncFrame();
					}
				});
				list10.add(damagableAreaVehicle3);
			}
		}
		// The exit position is the midpoint between the front wheels, using integer division.
		// Front-left x 10 and front-right x 31 give 10 + 21 / 2 = 20.
		for (final Entry<Orientation, VehicleMetaData.WheelPositions> entry : metaData2.wheelPositions.entrySet()) {
			final Position wheelFrontLeft = entry.getValue().wheelFrontLeft;
			final Position wheelFrontRight = entry.getValue().wheelFrontRight;
			this.exitPositions.put(entry.getKey(), new Position(wheelFrontLeft.getRoundedX() + (wheelFrontRight.getRoundedX() - wheelFrontLeft.getRoundedX()) / 2, wheelFrontLeft.getRoundedY() + (wheelFrontRight.getRoundedY() - wheelFrontLeft.getRoundedY()) / 2));
		}
		// Seats sit 45 px from each door point. Left seats use orientation.rotate(2) and right
		// seats rotate(6), and each result then passes through orientPosition.
		for (final Entry<Orientation, VehicleMetaData.WheelPositions> entry : metaData2.doorPositions.entrySet()) {
			final Orientation orientation5 = entry.getKey();
			final HashMap hashMap = new HashMap();
			this.seatPositions.put(orientation5, hashMap);
			final Position offsetPosition5 = GeometryUtil.offsetPosition(entry.getValue().wheelFrontLeft, orientation5.rotate(2).getDegrees(), 45.0D);
			this.orientPosition(orientation5, offsetPosition5);
			hashMap.put(SeatPosition.FRONT_LEFT, offsetPosition5);
			final Position offsetPosition6 = GeometryUtil.offsetPosition(entry.getValue().wheelFrontRight, orientation5.rotate(6).getDegrees(), 45.0D);
			this.orientPosition(orientation5, offsetPosition6);
			hashMap.put(SeatPosition.FRONT_RIGHT, offsetPosition6);
			final Position offsetPosition7 = GeometryUtil.offsetPosition(entry.getValue().wheelRearLeft, orientation5.rotate(2).getDegrees(), 45.0D);
			this.orientPosition(orientation5, offsetPosition7);
			hashMap.put(SeatPosition.BACK_LEFT, offsetPosition7);
			final Position offsetPosition8 = GeometryUtil.offsetPosition(entry.getValue().wheelRearRight, orientation5.rotate(6).getDegrees(), 45.0D);
			this.orientPosition(orientation5, offsetPosition8);
			hashMap.put(SeatPosition.BACK_RIGHT, offsetPosition8);
		}
		// A vehicle loaded with less health than its mass starts with the shortfall taken off the
		// GENERAL area. For example, mass 1000 and health 700 remove 300. This needs damageState,
		// which is created earlier in the constructor.
		if (vehicle2.getHealth() < this.getMass()) {
			final AreaHealth areaHealth = (AreaHealth) this.damageState.areaHealth.get(VehicleBodyDamageArea.GENERAL);
			areaHealth.health -= this.getMass() - vehicle2.getHealth();
		}
	}
	
	/**
	 * A drawable whose y is read from the transition on every call, so the puff moves without
	 * being updated.
	 */
	public static class DustPuff implements Drawable {
		
		private SpriteInstance sprite;
		private float x;
		private TransitionOld transition;
		private int yOffset;
		
		public DustPuff(final SpriteInstance sprite, final float x, final TransitionOld transition, final int yOffset) {
			this.sprite = sprite;
			this.x = x;
			this.transition = transition;
			this.yOffset = yOffset;
		}
		
		@Override
		public boolean isFlipped() {
			return this.sprite.getSprite().isFlipped();
		}
		
		@Override
		public int getDepth() {
			// Depth is the current y minus yOffset, which lets a puff sort above or below the
			// vehicle at the same y.
			return this.getY() - this.yOffset;
		}
		
		@Override
		public int getHeight() {
			return this.sprite.getSprite().getHeight();
		}
		
		@Override
		public int getWidth() {
			return this.sprite.getSprite().getWidth();
		}
		
		@Override
		public int getX() {
			return (int) this.x;
		}
		
		@Override
		public int getY() {
			return (int) this.transition.getValue();
		}
		
		@Override
		public void appendIdentity(final StringBuilder stringBuilder) {
			stringBuilder.append(this.sprite.getIdentity());
		}
		
		@Override
		public void draw(final ICanvas g, final int x, final int y, final Rectangle rectangle, final int offsetX, final int offsetY) {
			this.sprite.draw(g, x, y, rectangle);
		}
	}
	
	/**
	 * Blocking footprint tied to a vehicle, with an elevation height of 150.
	 */
	public static class BlockingAreaVehicle extends BlockingFootprintArea {
		
		private static final int VEHICLE_BLOCKING_ELEVATION_HEIGHT = 150;
		private static final long serialVersionUID = 1L;
		private VehicleInstance vehicle;
		
		BlockingAreaVehicle(final Shape shape, final VehicleInstance vehicle2) {
			super(shape, null);
			vehicle = vehicle2;
			// Same value as VEHICLE_BLOCKING_ELEVATION_HEIGHT.
			this.setElevationHeight(150);
		}
		
		public VehicleInstance getVehicle() {
			return this.vehicle;
		}
	}
	
	/**
	 * A copy of a damage area placed for another orientation. Hits are passed to the main area, so
	 * every orientation's copy damages the same area.
	 */
	static class DamagableAreaVehicleTransformed extends DamagableAreaVehicle {
		
		private static final long serialVersionUID = 1L;
		private DamagableAreaVehicle main;
		private VehicleDamageAreaTransformationMetadata meta;
		
		public DamagableAreaVehicleTransformed(final DamagableAreaVehicle main, final VehicleDamageAreaTransformationMetadata vehicleDamageAreaTransformationMetadata) {
			// Each copy uses translated(0, 0) of the metadata shape rather than the metadata shape
			// itself.
			super(vehicleDamageAreaTransformationMetadata.getShape().translated(0, 0), main.vehicle, main.source, vehicleDamageAreaTransformationMetadata.orientation, main.horizontalSurface);
			this.main = main;
			this.meta = vehicleDamageAreaTransformationMetadata;
		}
		
		@Override
		public void damageAt(final Position position, final AbstractPlayer abstractPlayer, final boolean b) {
			this.main.applyTransformedHit(position, this, abstractPlayer, b);
		}
	}
	
	/**
	 * Out-of-bounds footprint tied to a vehicle; it has no elevation height of its own.
	 */
	public static class OutOfBoundsAreaVehicle extends BlockingFootprintArea {
		
		private VehicleInstance vehicle;
		
		public OutOfBoundsAreaVehicle(final VehicleInstance vehicle, final Shape shape) {
			super(shape, null);
			this.vehicle = vehicle;
		}
		
		public VehicleInstance getVehicle() {
			return this.vehicle;
		}
	}
}
