package privabex.engine.client.player.vehicle;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.RemoteVehicleInfo;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.VehicleBodyDamageLevel;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.pathfinding.ObstacleGrid;
import privabex.engine.client.platform.BaseCanvas;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;

/**
 * 交通工具地图实体。
 *
 * <p>该类负责渲染交通工具，并在车辆受损时把车体损伤图像叠加到车辆图像上。
 */
public class VehicleInstance implements CharacterPopup.Anchor, MapPhysics.CollisionListener, ObstacleGrid.ShapeKey {

    /**
     * Shared by every instance; it holds the vehicle frames that damage is drawn into.
     */
    static VehicleRenderCache vehicleHelper;
    private Vehicle vehicle;

    private VehicleMetaData metaData;
    private MapInstanceAbstract map;
    private boolean initialized;
    private boolean active;
    private float scale = 1.0F;
    private long lastUpdateTime;

    private long instanceId;

    /**
     * Static scratch canvas shared by all instances, used as the staging output when damage is
     * mirrored.
     */
    private static ICanvas damageCanvas;
    private int damageStage;

    private SkidTrail damageState2 = new SkidTrail();

    private SpriteInstance wheelSprite;
    /**
     * Static scratch canvas for building the cut-out mask; each use clears it first.
     */
    private static ICanvas canvas;
    /**
     * Static buffer for selection outlines, cleared at the start of each draw.
     */
    private static ICanvas bufferCanvas;

    /**
     * When null, no color key is applied on any draw.
     */
    private int[] colorKeyPixels;

    private int damage;

    private RemoteVehicleInfo remoteInfo;

    private Map<Orientation, MapArea.BlockingFootprintArea> blockingAreas = new HashMap<>();

    private int[] ammoCounts = new int[3];

    private Object stateLock = new Object();

    private RectangleMutable bounds4 = new RectangleMutable();

    /**
     * Applies one damage image per orientation listed in metaData.bodyDamage. A null or NONE level
     * does nothing. Images load asynchronously, and drawing is queued as a task after each load.
     */
    private void renderDamageOverlay(final VehicleMetaData.VehicleBodyDamageArea key, final VehicleBodyDamageLevel damageLevel, final Orientation targetOrientation) {
        if (damageLevel == null || damageLevel.equals(VehicleBodyDamageLevel.NONE)) {
            return;
        }

        for (Map.Entry<Orientation, List<VehicleMetaData.VehicleBodyDamageAreaMetadata>> orientationVehicleBodyDamageAreaMetadataMapEntry : metaData.bodyDamage.entrySet()) {
            final Orientation orientation = orientationVehicleBodyDamageAreaMetadataMapEntry.getKey();

            final VehicleMetaData.VehicleBodyDamageArea opposite = key.opposite();
            VehicleMetaData.VehicleBodyDamageAreaMetadata match = null;
            VehicleMetaData.VehicleBodyDamageAreaMetadata fallback = null;
            // If several entries share the same area and level, the last one in the list wins,
            // because both variables are simply overwritten.
            for (final VehicleMetaData.VehicleBodyDamageAreaMetadata damageArea : orientationVehicleBodyDamageAreaMetadataMapEntry.getValue()) {
                if (damageArea.area.equals(key) && damageArea.damageLevel.equals(damageLevel)) {
                    match = damageArea;
                } else if (damageArea.area.equals(opposite) && damageArea.damageLevel.equals(damageLevel)) {
                    fallback = damageArea;
                }
            }
            // Orientations with neither the key area nor its opposite at this level are logged and
            // skipped.
            if (match == null && fallback == null) {

                Log.debug(new String(new char[]{(char) (int) Math.abs(84.0F), (char) (int) Math.abs(104L), 'e',
                        (char) (int) Math.abs(114L), (char) (int) Math.abs(101L), ' ',
                        (char) (int) Math.abs(100.0), 'o', 'e', (char) (int) Math.abs(115.0F), ' ',
                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(111.0F), 't',
                        (char) (int) Math.abs(32.0F), (char) Math.abs(97), (char) (int) Math.abs(112.0),
                        (char) (int) Math.abs(112.0F), (char) Math.abs(101), 'a', 'r',
                        (char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(111.0), (char) Math.abs(32),
                        (char) (int) Math.abs(98.0), 'e', ' ', (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(121.0F),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100L), (char) (int) Math.abs(97L),
                        'm', (char) (int) Math.abs(97L), 'g', 'e', ' ', (char) (int) Math.abs(100L), 'e', 'f',
                        (char) Math.abs(105), (char) Math.abs(110), (char) Math.abs(101), (char) Math.abs(100),
                        ' ', (char) (int) Math.abs(102.0), (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0), 't', 'h',
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0), 'a', ' ',
                        (char) (int) Math.abs(102.0F), 'o', 'r', ' ', (char) Math.abs(111), 'r',
                        (char) Math.abs(105), 'e', (char) (int) Math.abs(110L), 't',
                        (char) (int) Math.abs(97.0), 't', (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(111L), (char) (int) Math.abs(110L), ' '}) + orientation);
                continue;
            }
            // The path joins the vehicle type, damage level, orientation and whichever area was
            // found (key if it matched, else its opposite), each lowercased with Locale.ENGLISH so
            // the path does not change with the device's default locale.
            final String resourceKey = new String(new char[]{(char) (int) Math.abs(47.0), (char) Math.abs(103),
                    (char) (int) Math.abs(102.0F), (char) Math.abs(120), (char) (int) Math.abs(47L),
                    (char) (int) Math.abs(103.0F), (char) Math.abs(102), (char) (int) Math.abs(120L), '_',
                    'u', (char) Math.abs(110), (char) (int) Math.abs(112L), (char) Math.abs(97),
                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0F), 'e', 'd',
                    (char) Math.abs(47), 'u', (char) (int) Math.abs(110.0F), 'p',
                    (char) (int) Math.abs(97.0), 'c', (char) (int) Math.abs(107L),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L), '-',
                    (char) (int) Math.abs(118.0F), 'e', (char) Math.abs(104), (char) (int) Math.abs(105L),
                    (char) (int) Math.abs(99.0), 'l', (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(115.0F), '/'})
                    + metaData.type.name().toLowerCase(Locale.ENGLISH)
                    + new String(new char[]{(char) Math.abs(47), (char) Math.abs(98),
                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(100.0F), 'y',
                    (char) (int) Math.abs(100L), 'a', 'm', (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(103.0), 'e', (char) (int) Math.abs(47.0F), 'b',
                    (char) Math.abs(111), (char) (int) Math.abs(100.0), (char) (int) Math.abs(121.0F),
                    (char) Math.abs(100), (char) (int) Math.abs(97.0), 'm', 'a',
                    (char) (int) Math.abs(103L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(95.0F)})
                    + damageLevel.name().toLowerCase(Locale.ENGLISH)
                    + new String(new char[]{(char) Math.abs(95)})
                    + orientation.name().toLowerCase(Locale.ENGLISH)
                    + new String(new char[]{(char) Math.abs(95)})
                    + (match != null ? key : opposite).name().toLowerCase(Locale.ENGLISH)
                    + new String(new char[]{(char) (int) Math.abs(46L), 'p', 'n',
                    (char) (int) Math.abs(103L)});
            Log.debug(new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(112.0), 'p',
                    (char) (int) Math.abs(108.0), 'y', 'i', (char) (int) Math.abs(110.0F),
                    (char) Math.abs(103), (char) (int) Math.abs(32.0), (char) Math.abs(100),
                    (char) Math.abs(97), (char) (int) Math.abs(109L), (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(101L), (char) Math.abs(32),
                    (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111L), 'r',
                    (char) (int) Math.abs(32.0), 'o', (char) (int) Math.abs(114.0F), (char) Math.abs(105),
                    (char) (int) Math.abs(101L), 'n', 't', 'a', (char) (int) Math.abs(116L), 'i',
                    (char) Math.abs(111), 'n', ' '}) + orientation + new String(new char[]{',',
                    (char) (int) Math.abs(32.0F), 'l', 'o', 'a', (char) (int) Math.abs(100L),
                    (char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(105L), (char) Math.abs(109), 'a',
                    (char) (int) Math.abs(103L), (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F),
                    (char) Math.abs(61), (char) (int) Math.abs(32.0F)}) + resourceKey);

            // Copies into finals so the anonymous callback can capture them; match and fallback
            // are reassigned in the loop and so are not effectively final.
            final VehicleMetaData.VehicleBodyDamageAreaMetadata match1 = match;
            final VehicleMetaData.VehicleBodyDamageAreaMetadata fallback1 = fallback;
            MapScreen.getGameEngine().getMap().loadImage(resourceKey, new ImageManager.ImageCallback() {
                @Override
                public void onImageLoaded(final PlatformBitmap image) {
                    // A direct match is drawn straight onto the vehicle frame with no staging
                    // canvas.
                    if (match1 != null) { // That's the positive scenario for the matched side
                        drawOrientedDamage(orientation, match1.shape, image, null);

                        // The mirror step below is reached only when the key area has no opposite.
                        if (opposite != null) {
                            return;
                        }

                        // Mirror east-facing damage onto the matching west-facing orientation
                        Orientation targetOrientation;
                        VehicleMetaData.VehicleBodyDamageAreaMetadata inputDamage;

                        // Pairs each east-facing orientation with its west-facing partner; other
                        // orientations return without mirroring.
                        if (orientation.equals(Orientation.NORTHEAST)) {
                            targetOrientation = Orientation.NORTHWEST;
                            inputDamage = match1 == null ? fallback1 : match1;

                        } else if (orientation.equals(Orientation.EAST)) {
                            targetOrientation = Orientation.WEST;
                            inputDamage = match1 == null ? fallback1 : match1;

                        } else {
                            if (!orientation.equals(Orientation.SOUTHEAST)) {
                                return;
                            }
                            targetOrientation = Orientation.SOUTHWEST;
                            inputDamage = match1 == null ? fallback1 : match1;
                        }
                        // The mirrored shape is staged through damageCanvas before being copied
                        // into the frame.
                        final Shape mirrored = VehicleMetaData.mirrorShape(inputDamage.shape);

                        drawOrientedDamage(targetOrientation, mirrored, image, damageCanvas);
                        return;
                    }
                    // Then it's the fallback
                    final Shape mirrored;
                    final Orientation targetOrientationSecond;

                    // Only the opposite area exists, so it is drawn only mirrored, on the
                    // west-facing partner of an east-facing orientation; any other orientation
                    // draws nothing.
                    if (orientation.equals(Orientation.NORTHEAST)) {
                        targetOrientationSecond = Orientation.NORTHWEST;

                    } else if (orientation.equals(Orientation.EAST)) {
                        targetOrientationSecond = Orientation.WEST;

                    } else {
                        if (!orientation.equals(Orientation.SOUTHEAST)) {
                            return;
                        }
                        targetOrientationSecond = Orientation.SOUTHWEST;
                    }

                    // fallback1 is non-null here: this branch runs only when match1 is null, and
                    // line 93 skipped orientations where both were null.
                    mirrored = VehicleMetaData.mirrorShape(fallback1.shape);
                    drawOrientedDamage(targetOrientationSecond, mirrored, image, damageCanvas);
                }

                private void drawOrientedDamage(final Orientation targetOrientationThird, final Shape damageShape, final PlatformBitmap image, final ICanvas output) {
                    // A non-null targetOrientation limits drawing to that one orientation; null
                    // draws every orientation that has damage data.
                    if (targetOrientation != null && !targetOrientationThird.equals(targetOrientation)) {
                        return;
                    }

                    // Draws nothing if the render cache holds no frame for this vehicle and
                    // orientation.
                    if (!vehicleHelper.contains(VehicleInstance.this, targetOrientationThird)) {
                        return;
                    }

                    // Cut the damaged area out of the vehicle image before drawing the damage image

                    PrivabexEngineCoreLoader.getInstance().queueTask(new Callback() {
                        @Override
                        public void perform() {
                            // Runs later from the loader queue, so the cache canvas and position
                            // are read at that time, not when the image finished loading.
                            final ICanvas base = vehicleHelper.getCanvas();
                            final Position pos = vehicleHelper.touchAndGetPosition(VehicleInstance.this, targetOrientationThird);

                            CanvasDrawer.applyDefaultStyle(base);

                            // canvas is static and shared by every instance, so it must be cleared
                            // before building the mask.
                            canvas.clear();
                            final Shape.Point[] points = damageShape.getPoints();
                            canvas.beginPath();
                            // The path starts at point 0 and then walks the points from last to
                            // first; the filled area is the same either way.
                            canvas.moveTo(points[0].getX(), points[0].getY());
                            for (int i = points.length - 1; i >= 0; i--) {
                                canvas.lineTo(points[i].getX(), points[i].getY());
                            }
                            canvas.closePath();
                            canvas.fill();

                            // Stroking with DESTINATION_OUT at width 2 erases a 1px band inside
                            // the filled edge, so the mask is slightly smaller than the shape. The
                            // old composite is restored because the canvas is shared.
                            final String style = canvas.getCompositeOperation();
                            canvas.setComposite(ICanvas.Composite.DESTINATION_OUT);
                            canvas.setLineWidth(2);
                            canvas.stroke();
                            canvas.setCompositeOperation(style);

                            // Punches the mask out of the vehicle frame so the damage image
                            // replaces those pixels instead of blending over them.
                            final String baseStyle = base.getCompositeOperation();
                            base.setComposite(ICanvas.Composite.DESTINATION_OUT);

                            base.drawCanvas(canvas, pos.getRoundedX(), pos.getRoundedY(), null);
                            base.setCompositeOperation(baseStyle);

                            // A null output draws the image directly, offset from pos by the
                            // shape's getMaxX/getMaxY.
                            if (output == null) {
                                // The color key is set only around this one draw and cleared
                                // after, so later draws on the shared canvas are not keyed.
                                if (colorKeyPixels != null) {
                                    ((BaseCanvas) base).setColorKey(metaData.colorKeyRGB, colorKeyPixels);
                                }
                                base.drawBitmap(image, pos.getRoundedX() + damageShape.getMaxX(), pos.getRoundedY() + damageShape.getMaxY());

                                if (colorKeyPixels != null) {
                                    ((BaseCanvas) base).setColorKey(null, null);
                                }
                            } else {
                                output.clear();
                                // Centers the image in output. For example, with output 200 wide
                                // and image 60 wide, marginX = 100 - 30 = 70.
                                final int marginX = output.getWidth() / 2 - image.getWidth() / 2;
                                final int marginY = output.getHeight() / 2 - image.getHeight() / 2;

                                if (colorKeyPixels != null) {
                                    ((BaseCanvas) output).setColorKey(metaData.colorKeyRGB, colorKeyPixels);
                                }
                                output.drawBitmap(image, marginX, marginY);
                                if (colorKeyPixels != null) {
                                    ((BaseCanvas) output).setColorKey(null, null);
                                }

                                // Copies the image-sized region at the margins out of output and
                                // places it at the same spot the direct path uses.
                                base.drawImage(output, marginX, marginY, image.getWidth(), image.getHeight(), pos.getRoundedX() + damageShape.getMaxX(), pos.getRoundedY() + damageShape.getMaxY(), image.getWidth(), image.getHeight());
                            }

                            // Set after every applied draw.
                            lastUpdateTime = System.currentTimeMillis();
                        }
                    });

                }
            });

        }
    }

    private void drawSelectionOutline(final Orientation targetOrientation, final ICanvas base, final Position pos, final Shape extents, final String strokeStyler, final boolean transparent) {
        // A null extents draws nothing.
        if (extents == null) {
            return;
        }

        // Draw the outline with shadows into the buffer, then copy it over the vehicle
        bufferCanvas.clear();

        bufferCanvas.setFillStyle(strokeStyler);
        bufferCanvas.setStrokeStyle(strokeStyler);
        bufferCanvas.setShadowColor(strokeStyler);
        bufferCanvas.setShadowBlur(30);

        bufferCanvas.beginPath();

        // Moves the shape so its getMaxX/getMaxY corner lands at (20, 20), which leaves room for
        // the blur. For example, a getMaxX of 135 gives an x shift of -115.
        final Shape shape = extents.translated(-extents.getMaxX() + 20, -extents.getMaxY() + 20);

        final Shape.Point[] points = shape.getPoints();

        bufferCanvas.moveTo(points[0].getExactX(), points[0].getExactY());
        for (int i = 1; i < points.length; ++i) {
            bufferCanvas.lineTo(points[i].getExactX(), points[i].getExactY());
        }
        bufferCanvas.closePath();

        bufferCanvas.setShadowBlur(5);
        bufferCanvas.setShadowOffsetX(0);
        bufferCanvas.setShadowOffsetY(0);
        for (int i = 0; i < 1; ++i) {
            bufferCanvas.fill();
        }

        bufferCanvas.setShadowOffsetX(0);
        bufferCanvas.setShadowOffsetY(0);
        for (int i = 0; i < 1; ++i) {
            bufferCanvas.fill();
        }

        bufferCanvas.setShadowOffsetX(0);
        bufferCanvas.setShadowOffsetY(0);
        for (int i = 0; i < 1; ++i) {
            bufferCanvas.fill();
        }

        bufferCanvas.setShadowOffsetX(0);
        bufferCanvas.setShadowOffsetY(0);
        for (int i = 0; i < 1; ++i) {
            bufferCanvas.fill();
        }

        bufferCanvas.setShadowBlur(30);
        // Each directional pass fills twice with a 4px shadow offset and is skipped for three
        // orientations. For example, SOUTHEAST skips the (-4, -4) pass.
        if (!targetOrientation.equals(Orientation.SOUTHEAST) && !targetOrientation.equals(Orientation.SOUTH) && !targetOrientation.equals(Orientation.EAST)) {
            bufferCanvas.setShadowOffsetX(-4);
            bufferCanvas.setShadowOffsetY(-4);
            for (int i = 0; i < 2; ++i) {
                bufferCanvas.fill();
            }
        }

        if (!targetOrientation.equals(Orientation.NORTHWEST) && !targetOrientation.equals(Orientation.NORTH) && !targetOrientation.equals(Orientation.WEST)) {
            bufferCanvas.setShadowOffsetX(4);
            bufferCanvas.setShadowOffsetY(4);
            for (int i = 0; i < 2; ++i) {
                bufferCanvas.fill();
            }
        }

        if (!targetOrientation.equals(Orientation.NORTHEAST) && !targetOrientation.equals(Orientation.NORTH) && !targetOrientation.equals(Orientation.EAST)) {
            bufferCanvas.setShadowOffsetX(-4);
            bufferCanvas.setShadowOffsetY(4);
            for (int i = 0; i < 2; ++i) {
                bufferCanvas.fill();
            }
        }

        if (!targetOrientation.equals(Orientation.SOUTHWEST) && !targetOrientation.equals(Orientation.SOUTH) && !targetOrientation.equals(Orientation.WEST)) {
            bufferCanvas.setShadowOffsetX(4);
            bufferCanvas.setShadowOffsetY(-4);
            for (int i = 0; i < 2; ++i) {
                bufferCanvas.fill();
            }
        }

        // This fill keeps whatever shadow settings the last pass left. For SOUTHWEST, the fourth
        // pass is skipped, so it fills with offset (-4, 4) and blur 30.
        bufferCanvas.fill();

        if (colorKeyPixels != null) {
            ((BaseCanvas) base).setColorKey(metaData.colorKeyRGB, colorKeyPixels);
        }
        // Transparent outlines draw at 0.35 alpha, others at 0.75. Line 391 resets alpha to 1
        // because base is shared.
        base.setGlobalAlpha(transparent ? 0.35 : 0.75);
        // For example, with extents.getMinY() = 100 the destination width is (100 + 40) / 2 = 70.
        base.drawImage(
                bufferCanvas,
                0,
                0,
                shape.getMinY() + 40,
                shape.getMinX() + 40,
                pos.getRoundedX() + extents.getMaxX() + extents.getMinY() / 2 - 10,
                pos.getRoundedY() + extents.getMaxY() + extents.getMinX() / 2 - 10,
                (extents.getMinY() + 40) / 2,
                (extents.getMinX() + 40) / 2
        );
        base.setGlobalAlpha(1);
        if (colorKeyPixels != null) {
            ((BaseCanvas) base).setColorKey(null, null);

        }
    }

}
