package privabex.engine.client.player.vehicle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.EngineContext;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.RemoteVehicleInfo;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.VehicleBodyDamageLevel;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.physics.VehicleBody;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.RecolorableCanvas;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.scene.SceneGraph;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.VehicleArrowSprite;
import privabex.engine.client.sync.PhysicsSync;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.w.Stopwatch;

public class VehicleInstance implements CharacterPopup.Subject, MapPhysics.CollisionListener, SceneGraph.Anchor {

    private static ICanvas tempCanvas;
    private Throttle throttle = new Throttle(3000);

    public RemoteVehicleInfo getRemoteInfo() {
        return this.remoteInfo;
    }

    static class ShootingDamage implements Serializable {

        private static final long serialVersionUID = 1L;

        DamagableAreaVehicle area;

        Position positionArea;

        WeaponType weapon;

        public ShootingDamage(final DamagableAreaVehicle area, final Position positionArea, final WeaponType weapon) {
            this.area = area;
            this.positionArea = positionArea;
            this.weapon = weapon;
        }

    }

    private static ICanvas mainCanvas;
    private static ICanvas sideCanvas;
    static VehicleRenderCache vehicleHelper;
    private SkidTrail frontRightSkidTrail = new SkidTrail();
    private SkidTrail damageState2 = new SkidTrail();
    private SkidTrail bodyArea = new SkidTrail();
    private Position position = new Position(0, 0);
    private Set<Orientation> blockedDirections = new HashSet<>();
    public Map<Orientation, List<DamagableAreaVehicle>> damagableAreas = new HashMap<>();

    private Map<Orientation, MapArea.BlockingFootprintArea> blockingAreas = new HashMap<>();
    private Map<Orientation, MapArea> areasByOrientation = new HashMap<>();
    private Map<Orientation, Map<SeatPosition, Position>> seatPositions = new HashMap<>();
    // @GuardedBy lock
    private Set<AbstractPlayer> occupants = new HashSet<>();

    List<ShootingDamage> pendingShootingDamage = new ArrayList<>();
    private Object lock = new Object();
    private Object stateLock = new Object();

    private RectangleMutable bounds2 = new RectangleMutable();

    private Position centerPos = new Position(0, 0);

    private RectangleMutable bounds4 = new RectangleMutable();

    // @GuardedBy: stateLock
    private VehicleBody vehicleBody;

    // @GuardedBy: stateLock
    private long lastUpdateTime;

    private SpriteInstance bodySprite;
    private SpriteInstance frontRightSprite;
    private SpriteInstance rearLeftSprite;
    private SpriteInstance wheelSprite;
    private SpriteInstance damageSprite;
    private SpriteInstance fireSprite;
    private RemoteVehicleInfo remoteInfo;
    private Stopwatch skidSound;

    private Vehicle vehicle;
    private VehicleMetaData metaData;
    private MapInstanceAbstract map;
    private AbstractPlayer driver;

    private int[] colorKeyPixels;
    private boolean initialized;
    private BodyDamageTracker damageState;

    private long undamagedSince;
    private Shape bounds5;
    private int damageStage;
    private VehicleArrowSprite animation;

    /**
     * Loads this vehicle's image for the given orientation, then draws it into the 256x256 region
     * of the canvas at the offset, with recoloring, shooting damage, damage overlays and lights.
     * Drawing happens in the image-loaded callback, so the callback argument runs only after all
     * of that, not when this method returns.
     */
    void drawVehicleImage(final Orientation orientation, final ICanvas canvas, final Position offset, final Callback callback) {
        // The three scratch canvases are static and shared by every vehicle. They are created
        // once, on the first draw by any instance.
        if (tempCanvas == null) {
            (tempCanvas = CanvasDrawer.createCanvas(256, 256, true, false)).translate(256.0, 0.0);
            // With the 256 translate above, this flips the canvas horizontally: x maps to 256 - x,
            // so 0 lands on 256 and 256 on 0.
            tempCanvas.scale(-1.0, 1.0);
            mainCanvas = CanvasDrawer.createCanvas(256, 256, true, false);
            sideCanvas = CanvasDrawer.createCanvas(256, 256, true, false);
        }

        // West-facing images are the east-facing ones drawn mirrored
        Orientation imageOrientation = orientation.equals(Orientation.WEST) ? Orientation.EAST
                : orientation.equals(Orientation.NORTHWEST) ? Orientation.NORTHEAST
                : orientation.equals(Orientation.SOUTHWEST) ? Orientation.SOUTHEAST : orientation;

        ImageManager imageManager = EngineContext.get().getImageManager();
        String basePath = new String(new char[]{'/', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102.0F), 'x',
                (char) (int) Math.abs(47.0F), 'g', 'f', 'x', (char) Math.abs(95), 'u', (char) (int) Math.abs(110.0F),
                (char) (int) Math.abs(112.0), 'a', (char) (int) Math.abs(99L), 'k', (char) Math.abs(101),
                (char) (int) Math.abs(100L), (char) (int) Math.abs(47.0F), (char) Math.abs(117),
                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(112L), (char) Math.abs(97), 'c',
                (char) (int) Math.abs(107L), 'e', (char) (int) Math.abs(100L), (char) (int) Math.abs(45.0), 'v',
                (char) (int) Math.abs(101L), (char) (int) Math.abs(104.0), 'i', (char) Math.abs(99), 'l',
                (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0F), (char) Math.abs(47)});
        String typeName = this.metaData.type.name();
        Locale locale = Locale.ENGLISH;

        imageManager.loadImage(basePath + typeName.toLowerCase(locale) + new String(new char[]{(char) (int) Math.abs(47L),
                (char) (int) Math.abs(118.0), (char) Math.abs(101), 'h', (char) (int) Math.abs(105.0),
                (char) (int) Math.abs(99L), 'l', 'e', '/'}) + this.metaData.type.name().toLowerCase(locale)
                + new String(new char[]{(char) (int) Math.abs(45.0)}) + imageOrientation.toString().toLowerCase()
                + new String(new char[]{'.', (char) Math.abs(112), 'n', (char) (int) Math.abs(103L)}),
                new ImageManager.ImageCallback() {

            @Override
            public void onLoaded(final PlatformBitmap image) {
                Log.debug(new String(new char[]{(char) Math.abs(82), 'e', 'n', 'd', (char) (int) Math.abs(101.0), (char) Math.abs(114),
                        'i', 'n', 'g', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(118L), 'e',
                        (char) (int) Math.abs(104.0F), (char) Math.abs(105), 'c', (char) (int) Math.abs(108L),
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), 't', (char) (int) Math.abs(111.0F),
                        ' ', (char) (int) Math.abs(115.0F), 'h', (char) Math.abs(97), (char) (int) Math.abs(114.0),
                        (char) (int) Math.abs(101.0), 'd', ' ', (char) (int) Math.abs(99L), (char) Math.abs(97), 'n',
                        (char) (int) Math.abs(118.0), 'a', (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0),
                        (char) Math.abs(97), (char) Math.abs(116), (char) Math.abs(32), (char) (int) Math.abs(112L),
                        'o', 's', 'i', (char) Math.abs(116), (char) (int) Math.abs(105L), 'o',
                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0F)})
                        + offset
                        + new String(new char[]{']', (char) (int) Math.abs(58L), (char) (int) Math.abs(32L), '['})
                        + VehicleInstance.this
                        + new String(new char[]{(char) (int) Math.abs(93L)}));

                // Sprites are built only once per vehicle and never in headless mode. Later
                // redraws reuse them even if a different orientation was loaded.
                if (!PrivabexEngineCoreLoader.getSettings().headless && VehicleInstance.this.bodySprite == null) {
                    PlatformBitmap bitmap = ((ImageManager.DecodedImage) image).getBitmap();
                    Sprite.SpriteData spriteData = EngineContext.get().getImageManager().getSpriteDefinition(
                            VehicleInstance.this.metaData.type.name().toLowerCase(Locale.ENGLISH),
                            new String(new char[]{(char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0F),
                                    (char) (int) Math.abs(109.0F), 's'}));

                    // All six sprites share one bitmap and one sprite definition. They cover the
                    // three east-side orientations, once plain and once mirrored for the west
                    // side.
                    Sprite east = new Sprite(bitmap, spriteData);
                    east.setOrientation(Orientation.EAST);
                    VehicleInstance.this.bodySprite = new SpriteInstance(east);

                    Sprite northEast = new Sprite(bitmap, spriteData);
                    northEast.setOrientation(Orientation.NORTHEAST);
                    VehicleInstance.this.frontRightSprite = new SpriteInstance(northEast);

                    Sprite southEast = new Sprite(bitmap, spriteData);
                    southEast.setOrientation(Orientation.SOUTHEAST);
                    VehicleInstance.this.rearLeftSprite = new SpriteInstance(southEast);

                    Sprite eastMirrored = new Sprite(bitmap, spriteData);
                    eastMirrored.setOrientation(Orientation.EAST);
                    eastMirrored.setMirrored(true);
                    VehicleInstance.this.wheelSprite = new SpriteInstance(eastMirrored);

                    Sprite northEastMirrored = new Sprite(bitmap, spriteData);
                    northEastMirrored.setOrientation(Orientation.NORTHEAST);
                    northEastMirrored.setMirrored(true);
                    VehicleInstance.this.fireSprite = new SpriteInstance(northEastMirrored);

                    Sprite southEastMirrored = new Sprite(bitmap, spriteData);
                    southEastMirrored.setOrientation(Orientation.SOUTHEAST);
                    southEastMirrored.setMirrored(true);
                    VehicleInstance.this.damageSprite = new SpriteInstance(southEastMirrored);
                }

                // Color replacement stays on for the base image and the replayed shooting damage.
                // It is switched off before the body damage overlays are drawn.
                if (VehicleInstance.this.colorKeyPixels != null) {
                    ((RecolorableCanvas) canvas).setColorReplacement(VehicleInstance.this.metaData.colorKeyRGB, VehicleInstance.this.colorKeyPixels);
                }

                // The whole 256x256 cell is cleared first so nothing from an earlier draw at this
                // offset shows through.
                canvas.clearRect(offset.getX(), offset.getY(), 256.0, 256.0);
                // Mirroring follows the requested orientation, not the loaded image orientation,
                // so west-facing draws flip the east-facing art.
                boolean mirrored = orientation.equals(Orientation.WEST) || orientation.equals(Orientation.NORTHWEST)
                        || orientation.equals(Orientation.SOUTHWEST);
                CanvasDrawer.drawImage(image, canvas, offset.getX(), offset.getY(), 0, 0, 256, 256, null, 100.0, 100.0, 1.0, mirrored, false);

                // Deformations are redrawn from scratch below
                for (List<DamagableAreaVehicle> areas : VehicleInstance.this.damagableAreas.values()) {
                    for (DamagableAreaVehicle area : areas) {
                        area.deformationsAdded.clear();
                        // Custom-deformation areas also carry an added flag. It is reset along
                        // with the deformation list so they are drawn again.
                        if (area instanceof DamagableAreaCustomDeformationVehicle) {
                            ((DamagableAreaCustomDeformationVehicle) area).added = false;
                        }
                    }
                }

                boolean overlayDrawn = false;
                // Pending shooting damage is replayed on every redraw and is not cleared here.
                // Each hit is therefore redrawn after every image reload.
                for (ShootingDamage damage : VehicleInstance.this.pendingShootingDamage) {
                    damage.area.applyShootingDamage(damage.positionArea, damage.weapon);
                }

                if (VehicleInstance.this.colorKeyPixels != null) {
                    ((RecolorableCanvas) canvas).setColorReplacement(null, null);
                }

                for (VehicleMetaData.VehicleBodyDamageArea area : VehicleMetaData.VehicleBodyDamageArea.values()) {
                    if (!area.equals(VehicleMetaData.VehicleBodyDamageArea.GENERAL)) {
                        VehicleBodyDamageLevel level = VehicleInstance.this.damageState.getLevel(area);
                        if (!level.equals(VehicleBodyDamageLevel.NONE)) {
                            VehicleInstance.this.renderDamageOverlay(area, level, orientation);
                            overlayDrawn = true;
                        }
                    }
                }

                // The undamaged timestamp is refreshed only when there is no shooting damage and
                // no non-GENERAL area above NONE.
                if (VehicleInstance.this.pendingShootingDamage.isEmpty() && !overlayDrawn) {
                    VehicleInstance.this.undamagedSince = System.currentTimeMillis();
                }

                // Lights are switched on only while a driver is set.
                if (VehicleInstance.this.driver != null) {
                    VehicleInstance.this.switchLights(true, orientation);
                }

                VehicleInstance.this.renderDamageOverlay(VehicleMetaData.VehicleBodyDamageArea.FRONT, VehicleInstance.this.vehicle.getDamageFront(), orientation);
                VehicleInstance.this.renderDamageOverlay(VehicleMetaData.VehicleBodyDamageArea.REAR, VehicleInstance.this.vehicle.getDamageRear(), orientation);
                VehicleInstance.this.renderDamageOverlay(VehicleMetaData.VehicleBodyDamageArea.LEFT, VehicleInstance.this.vehicle.getDamageLeft(), orientation);
                VehicleInstance.this.renderDamageOverlay(VehicleMetaData.VehicleBodyDamageArea.RIGHT, VehicleInstance.this.vehicle.getDamageRight(), orientation);

                if (callback != null) {
                    callback.perform();
                }
            }
        });
    }

    public Object getLock() {
        return this.lock;
    }

    public VehicleMetaData getMetaData() {
        return this.metaData;
    }

    /**
     * A null seat position matches any seat. The driver is checked before the occupant set and
     * outside the lock.
     */
    public AbstractPlayer findOccupant(final long playerId, final SeatPosition position) {
        if (this.driver != null && this.driver.getId() == playerId) {
            if (position == null || position.equals(this.driver.getSeatPosition())) {
                return this.driver;
            }
        }
        synchronized (lock) {
            for (AbstractPlayer occupant : occupants) {
                if (occupant.getId() == playerId) {
                    if (position == null || position.equals(occupant.getSeatPosition())) {
                        return occupant;
                    }
                }
            }
        }
        return null;
    }

    public void setDamageStage(final int stage) {
        this.damageStage = stage;
    }

    /**
     * FRONT_LEFT always yields just the driver when one is set. For any seat with no matching
     * occupant, this returns null, not an empty list.
     */
    public List<AbstractPlayer> getOccupantsAt(final SeatPosition position) {
        if (this.driver != null && position.equals(SeatPosition.FRONT_LEFT)) {
            // Arrays.asList gives a fixed-size list, so callers cannot add to or remove from it.
            return Arrays.asList(this.driver);
        }
        if (occupants.isEmpty()) {
            return null;
        }
        synchronized (lock) {
            List<AbstractPlayer> occupantsAt = null;
            for (AbstractPlayer occupant : occupants) {
                if (position.equals(occupant.getSeatPosition())) {
                    if (occupantsAt == null) {
                        // The list is created only on the first match, which is why a seat with
                        // nobody on it returns null.
                        occupantsAt = new ArrayList<>();
                    }
                    occupantsAt.add(occupant);
                }
            }
            return occupantsAt;
        }
    }

    public Orientation getOrientation() {
        return this.vehicle.getOrientation();
    }

    public void setHighGear() {
        ensureNavigator().setHighGear();
    }

    @Override
    public boolean isFlipped() {
        return vehicleHelper.request(this);
    }

    public void resetGear() {
        ensureNavigator().resetGear();
    }

    public Map<Orientation, MapArea> getAreasByOrientation() {
        return this.areasByOrientation;
    }

    public void setLowGear() {
        ensureNavigator().setLowGear();
    }

    public VehicleArrowSprite getArrowSprite() {
        if (this.animation == null) {
            this.animation = new VehicleArrowSprite(this);
        }
        return this.animation;
    }

    /**
     * Disabling drops the physics body only if more than 1000 ms have passed since the last
     * update. Otherwise the call does nothing.
     */
    public void setPhysicsEnabled(final boolean on) {
        if (!on) {
            if (vehicleBody == null) {
                return;
            }

            // Locks are taken in the order stateLock, then PhysicsSync.lock. Keep that order
            // everywhere to avoid deadlock.
            synchronized (stateLock) {
                if (System.currentTimeMillis() - lastUpdateTime > 1000) {
                    // This is checked again under stateLock because the null check above is made
                    // without the lock.
                    if (vehicleBody != null) {
                        synchronized (PhysicsSync.lock) {
                            vehicleBody.addToWorld();
                        }
                        vehicleBody = null;
                    }
                }
            }
        }
        else
        {
            if (ensureNavigator().body.A()) {
                return;
            }

            synchronized (PhysicsSync.lock) {
                ensureNavigator().body.E(true);
            }
        }
    }

    /**
     * The same Position object is returned on every call and overwritten each time. Callers must
     * copy it if they keep it.
     */
    public Position getPosition() {
        final Position result = this.centerPos;
        result.set(this.getX(), this.getY());
        return result;
    }

    /**
     * Rules: a driver can be set only when there is none, and cleared only when one exists.
     * Replacing one driver with another directly throws, so clear first.
     */
    public void setDriver(final AbstractPlayer o) {
        if (o != null && this.driver != null) {
            throw new UnsupportedOperationException(new String(new char[]{(char) (int) Math.abs(84.0F),
                    (char) (int) Math.abs(104.0F), (char) Math.abs(101), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0), 'h', (char) Math.abs(105),
                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(108.0), 'e', (char) (int) Math.abs(32L), '['})
                    + this + new String(new char[]{(char) (int) Math.abs(93.0F), (char) (int) Math.abs(32.0), 'a', 'l',
                    'r', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(100.0F), 'y',
                    ' ', (char) (int) Math.abs(104.0F), 'a', 's', (char) Math.abs(32), (char) Math.abs(97), ' ',
                    (char) (int) Math.abs(100.0), (char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L),
                    (char) (int) Math.abs(32L), (char) Math.abs(91)}) + driver + new String(new char[]{(char) Math.abs(93)}));
        }

        if (o == null && driver == null) {
            throw (new IllegalArgumentException(
                    new String(new char[]{(char) Math.abs(84), (char) (int) Math.abs(104L),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(32L), (char) (int) Math.abs(118L), 'e',
                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0), 'c', (char) (int) Math.abs(108.0F),
                    (char) (int) Math.abs(101.0), (char) Math.abs(32), '['}) + this
                            + new String(new char[]{(char) (int) Math.abs(93.0F), (char) (int) Math.abs(32.0F), 'a',
                    (char) Math.abs(108), (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L),
                    (char) Math.abs(97), (char) (int) Math.abs(100.0), 'y', (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97.0F), 's', (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(111.0F), ' ', (char) Math.abs(100), 'r', 'i',
                    'v', (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0)})));
        }

        // Because of the checks above, this runs only when clearing the driver. The previous
        // driver's vehicle and seat are then reset.
        if (this.driver != null && !driver.equals(o)) {
            this.driver.getInteractionState().setVehicle(null);
            this.driver.getInteractionState().setSeatPosition(null);
        }

        this.driver = o;

        if (o != null) {
            o.getInteractionState().setVehicle(getVehicleEntity());
            // The driver always sits in FRONT_LEFT, which matches getOccupantsAt.
            o.getInteractionState().setSeatPosition(SeatPosition.FRONT_LEFT);
        }

        // Lights are switched on a queued task, and only once the render cache reports this
        // vehicle ready.
        if (vehicleHelper.isReady(this)) {
            PrivabexEngineCoreLoader.getInstance().queueTask(new Callback() {

                @Override
                public void perform() {
                    switchLights(o != null, null);
                }

            });
        }

        // The collision filter depends on whether there is a driver, so it is refreshed when a
        // physics body exists.
        if (vehicleBody != null) {
            ensureNavigator().updateCollisionFilter();
        }

        // The skid stopwatch exists only while the vehicle has no driver. It is null while someone
        // is driving.
        this.skidSound = o == null ? new Stopwatch(false) : null;
    }

    /**
     * The bounds shape is built once, for the orientation current at the first call. Later
     * orientation changes do not rebuild it.
     */
    public Shape getBoundsShape() {
        if (this.bounds5 == null) {
            final MapArea mapArea = this.getAreasByOrientation().get(this.getOrientation());
            this.bounds5 = mapArea.getShape().translated(0, 0);
            final Shape.Offset offset = this.bounds5.getOffset();
            this.bounds5.withOffset(new Shape.Offset() {

                @Override
                public int getOffsetX() {
                    return offset == null ? 0 : offset.getOffsetX();
                }

                @Override
                public int getOffsetY() {
                    // Elevation is subtracted from the vertical offset. For example, an offset y
                    // of 40 at elevation 10 gives 30, so raised areas sit higher on screen.
                    return offset == null ? 0 : offset.getOffsetY() - mapArea.getElevation().intValue();
                }
            }
            );
        }
        return this.bounds5;
    }

    public void setInitialized(final boolean b) {
        this.initialized = b;
    }

    public Position getWheelPosition(final SeatPosition seatPosition) {
        // The wheel positions are looked up by the current orientation. They are read from the
        // weaponPositions map.
        VehicleMetaData.WheelPositions cs = this.metaData.weaponPositions.get(getOrientation());
        if (seatPosition.equals(SeatPosition.FRONT_LEFT)) {
            return cs.wheelFrontLeft;
        }
        else if (seatPosition.equals(SeatPosition.FRONT_RIGHT)) {
            return cs.wheelFrontRight;
        }
        else if (seatPosition.equals(SeatPosition.BACK_LEFT)) {
            return cs.wheelRearLeft;
        }
        else if (seatPosition.equals(SeatPosition.BACK_RIGHT)) {
            return cs.wheelRearRight;
        }
        // Only the four seat positions above are supported. Any other seat throws.
        throw new UnsupportedOperationException();
    }

    /**
     * The vehicle entity is always updated. The physics body is moved only if one exists.
     */
    public void setPosition(final int tx, final int ty, final Orientation anOrientation) {
        this.vehicle.setOrientation(anOrientation);
        this.vehicle.getPosition().setX(tx);
        this.vehicle.getPosition().setY(ty);

        if (vehicleBody == null) {
            return;
        }

        synchronized (PhysicsSync.lock) {
            // The physics angle is in radians, converted from the orientation vector's angle in
            // degrees.
            ensureNavigator().body.K(
                    ensureNavigator().body.s(), (float) Math.toRadians(this.getOrientation().toVector().toAngle().getDegrees()));
        }

        // Shift the physics body so its pixel position matches the vehicle's center
        Position centerPos = getMetaData().vehicleCenters.get(this.getOrientation());

        // The target pixel is the vehicle position plus the per-orientation center. For example, a
        // position of (100, 200) with a center of (40, 30) gives (140, 230).
        int dx = vehicle.getPositionX() + centerPos.getX();
        int dy = vehicle.getPositionY() + centerPos.getY();

        ensureNavigator().getPixelPosition(this.position);

        float d = this.position.getExactX();

        float px = d - MapPhysics.toPixelsScaled(ensureNavigator().body.s().x, false);

        float py = this.position.getExactY() - MapPhysics.toPixelsScaled(ensureNavigator().body.s().y, true);

        // The casts truncate toward zero. A target of 140 against 135.6 gives a shift of 4, so the
        // body can end up to 1 pixel short.
        int ddx = (int) ((int) dx - px);

        int ddy = (int) ((int) dy - py);

        ensureNavigator().translate(ddx, ddy);
    }

}
