package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.dispatch.WorkerTask;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.VehicleControl;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.pathfinding.ObstacleGrid;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SpriteSheet;
import privabex.engine.client.sprite.DirectionalSprites;
import privabex.engine.client.sprite.PlayerMarker;
import privabex.engine.client.sprite.PlayerNameplate;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.SpriteStateView;
import privabex.engine.client.sprite.Velocity;
import privabex.engine.client.sprite.effect.AnimatedEffect;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.transition.TransitionOld;

/**
 * Base for map characters. It serves as the anchor for a character popup and receives physics
 * collision callbacks.
 */
public abstract class AbstractPlayer implements CharacterPopup.Anchor, MapPhysics.CollisionListener {

    private long lastShotTime;

    private long elapsedTime;

    private AnimatedEffect activeEffect;

    private int frameIndex;

    private AbstractPlayer linkedPlayer;

    private Orientation facing;

    private int attackCooldown;

    private Orientation targetOrientation;

    private ActionData state;

    private boolean isMoving;

    /**
     * A boxed Boolean that starts null. Unboxing it before it is assigned throws
     * NullPointerException.
     */
    private Boolean cachedFlag;

    private TransitionOld transition;

    /**
     * A boxed Float that starts null, with the same unboxing rule as cachedFlag.
     */
    private Float cachedScale;

    /**
     * volatile covers only the array reference. Writes to elements of an array already published
     * are not covered by it.
     */
    private volatile RectangleMutable[] collisionBoxes;

    private int stepCount;

    /**
     * Static, so these three rings of capacity 5 are shared by every player instance, not kept per
     * player.
     */
    private static TimestampRing pathBufferA = new TimestampRing(5);

    private static TimestampRing commandQueue = new TimestampRing(5);

    private static TimestampRing cooldownHistory = new TimestampRing(5);

    private boolean active;

    private int cachedX;

    private TransitionHolder flashEffect;

    private int cachedY;

    private SpriteStateView stateView;

    private long cooldownEnd;

    Cooldown stateMachine;

    private int lastThrottleTime;

    private int lastMoveTime;

    private int groupIndex;

    private int lastIdleTime;

    private long lastUpdateTime;

    private CharacterAnimationSet resourceListener;

    private Assignable activeTask;

    private org.jbox2d.dynamics.a_2 physicsBody;

    private PlayerMarker sprite2;

    private boolean active2;

    private MapInstanceAbstract.MapQueryAbstract mapQuery2;

    MapInstanceAbstract.MapQueryAbstract mapQuery3;

    private MapInstanceAbstract.MapQueryAbstract floorQuery;

    private MapInstanceAbstract.MapQueryAbstract areaQuery;

    private ObstacleGrid.AgentFootprint cachedLayer;

    /**
     * volatile, so a thread reading this field sees the most recently assigned state reference.
     */
    private volatile CharacterState state2;

    private CharacterTargetableAreaMapArea targetableArea;

    private int elevation;

    private SpriteInstance sprite3;

    private MapArea.ElevationArea elevation2;

    private Boolean cachedFlag2;

    private boolean visible;

    private Command eventBus;

    /**
     * volatile makes a newly assigned route visible to other threads. Changes made inside the
     * Route object are not covered by it.
     */
    private volatile Route route;

    private boolean locked;

    private Orientation facing2;

    private Orientation lastFacing;

    private PlayerNameplate animation;

    /**
     * Starts at (0, 0) and is created together with the player.
     */
    private Position position = new Position(0, 0);

    private RectangleMutable hitBox2 = new RectangleMutable();

    private RectangleMutable bounds = new RectangleMutable();

    private RectangleMutable clipBox = new RectangleMutable();

    private RectangleMutable groundRect = new RectangleMutable();

    /**
     * Starts at the origin (0, 0) rather than null, so it can be read before the first move.
     */
    private volatile Position lastPosition = new Position(0, 0);

    private double opacity = 1.0d;

    private List<Command> eventListeners = new ArrayList<Command>();

    /**
     * Separate monitor objects. Holding one does not exclude work done under another.
     */
    Object routeLock = new Object();

    Object hitLock = new Object();

    private Object eventLock = new Object();

    private Object moveLock = new Object();

    Object companionsLock = new Object();

    private Object lock = new Object();

    /**
     * Submitted while the field initializers run, before the constructor body. perform reads the
     * map field when the worker runs it, not when it is submitted.
     */
    private WorkerTask positionSubscription = PrivabexEngineCoreLoader.getEngineRoot().getWorkerPool()
            .submit(new Callback() {
        @Override
        public void perform() {
          Shape shape = map.getBoundsShape();
          handleShapeCollision(shape);
        }
      });

    private Position collisionPointA = new Position(0, 0);

    private Position targetPosition = new Position(0, 0);

    private RectangleMutable hitBox = new RectangleMutable();

    /**
     * The orientation starts null until a real placement is written.
     */
    private PositionAndOrientation placement = new PositionAndOrientation(0, 0, null);

    /**
     * Starts at slope 0 with a null second value.
     */
    private MapPhysics.SlopeResult contactResult = new MapPhysics.SlopeResult(0.0F, null);

    private Set<Orientation> blockedDirections = new HashSet<Orientation>();

    private RectangleMutable areaNormal = new RectangleMutable();

    private RectangleMutable areaExtended = new RectangleMutable();

    /**
     * Per-instance rings, unlike the static ones above. They have capacity 3 and 2.
     */
    private TimestampRing cacheSlots = new TimestampRing(3);

    private TimestampRing attackTimes = new TimestampRing(2);

    private Map<String, List<MapInstanceAbstract.AreaEntry>> areaCache = new HashMap<String, List<MapInstanceAbstract.AreaEntry>>();

    private RectangleMutable dirtyBounds = new RectangleMutable();

    private List<VehicleInstance> nearbyVehicles = new ArrayList<VehicleInstance>();

    /**
     * Submitted during field initialization like positionSubscription; updatePathing runs whenever
     * the worker pool executes it.
     */
    private WorkerTask updateSubscription = PrivabexEngineCoreLoader.getEngineRoot().getWorkerPool()
            .submit(new Callback() {
        @Override
        public void perform() {
          updatePathing();
        }
      });

    private Position anchorPosition = new Position(0, 0);

    private Position offsetPosition = new Position(0, 0);

    private BaseCharacter character;

    private MapInstanceAbstract map;

    private MapInstanceAbstract.MapQueryAbstract floorQueryAlt;

    private Velocity sprite;

    private List<Engagement> pendingStates;

    private Set<AbstractPlayer> nearbyPlayers;

    private VehicleControl vehicleControl;

    private volatile CharacterState currentState;

    /**
     * Static nested class, so it holds no reference to the enclosing player. Field names don't
     * follow the getter names: each getter returns the field filled from the source getter of the
     * same name. For example, getRunSprite returns swimFrames and getFallSprite returns
     * landFrames.
     */
    private static final class CharacterAnimationSet implements SpriteSheet {

      private int frameCount;
      private int frameRate;
      private int index;
      private Position eastPosition;
      private Position northPosition;
      private Position northEastPosition;
      private Position northWestPosition;
      private Position southPosition;
      private Position southEastPosition;
      private Position southWestPosition;
      private Position walkWest;
      private Position aimPosition;
      private Position dropPosition;
      private Position northEastOffset;
      private Position northWestOffset;
      private Position hitPosition;
      private Position blockPosition;
      private Position restPosition;
      private Position originPosition;
      private SpriteSheet.IntArrayBox shadowSprite;
      private SpriteSheet.IntArrayBox overlaySprite;
      private Position eastSpriteA;
      private Position idleWest;
      private Position idleNorth;
      private Position idleSouth;
      private Position idleNorthEast;
      private Position idleSouthEast;
      private Position idleNorthWest;
      private Position idleSouthWest;
      private Position attackEast;
      private Position attackWest;
      private Position attackNorth;
      private Position attackSouth;
      private Position attackNorthEast;
      private Position attackSouthEast;
      private Position attackNorthWest;
      private Position attackSouthWest;
      private Position slashEast;
      private Position slashWest;
      private Position slashNorth;
      private Position slashSouth;
      private Position eastLabelPosition;
      private Position slashSouthEast;
      private Position slashNorthWest;
      private Position slashSouthWest;
      private Position headEast;
      private Position westSpriteB;
      private Position northSpriteB;
      private Position southSpriteB;
      private Position northEastSpriteB;
      private Position southEastSpriteB;
      private Position northWestSpriteB;
      private Position southWestSpriteB;
      private Position defaultPosition;
      private DirectionalSprites jumpFrames;
      private DirectionalSprites swimSprite;
      private DirectionalSprites overlayFrames;
      private DirectionalSprites pressedFrames;
      private DirectionalSprites explosionFrames;
      private DirectionalSprites dashFrames;
      private DirectionalSprites kickSprite;
      private DirectionalSprites dodgeFrames;
      private DirectionalSprites jabFrames;
      private DirectionalSprites blockFrames;
      private DirectionalSprites parryFrames;
      private DirectionalSprites comboFrames;
      private DirectionalSprites finisherFrames;
      private DirectionalSprites specialFrames;

      /**
       * Copies every value it uses from the given sheet once, here, and holds no link back to it,
       * so later changes on the source don't show through. With reduce set, everything from the
       * fly sprite onward stays null.
       */
      public CharacterAnimationSet(final SpriteSheet resources, final boolean reduce) {
        // frameCount holds the column count and frameRate the row count; getColumns and getRows
        // return them unchanged. index holds getFrameCount.
        this.frameCount = resources.getColumns();
        this.frameRate = resources.getRows();
        this.index = resources.getFrameCount();

        this.eastPosition = resources.getSeatOffset(Orientation.EAST);
        this.northPosition = resources.getSeatOffset(Orientation.NORTH);
        this.northEastPosition = resources.getSeatOffset(Orientation.NORTHEAST);
        this.northWestPosition = resources.getSeatOffset(Orientation.NORTHWEST);
        this.southPosition = resources.getSeatOffset(Orientation.SOUTH);
        this.southEastPosition = resources.getSeatOffset(Orientation.SOUTHEAST);
        this.southWestPosition = resources.getSeatOffset(Orientation.SOUTHWEST);
        this.walkWest = resources.getSeatOffset(Orientation.WEST);
        this.aimPosition = resources.getAttackOffset(Orientation.EAST);
        this.dropPosition = resources.getAttackOffset(Orientation.NORTH);
        this.northEastOffset = resources.getAttackOffset(Orientation.NORTHEAST);
        this.northWestOffset = resources.getAttackOffset(Orientation.NORTHWEST);
        this.hitPosition = resources.getAttackOffset(Orientation.SOUTH);
        this.blockPosition = resources.getAttackOffset(Orientation.SOUTHEAST);
        this.restPosition = resources.getAttackOffset(Orientation.SOUTHWEST);
        this.originPosition = resources.getAttackOffset(Orientation.WEST);
        this.shadowSprite = resources.getIndexTable();
        this.overlaySprite = resources.getOffsetTable();

        // The scope offsets are read three times for each orientation into three field groups.
        // Only the third group, read back by getSlashOffset, is returned by any getter shown.
        this.eastSpriteA = resources.getScopeOffset(Orientation.EAST);
        this.idleWest = resources.getScopeOffset(Orientation.WEST);
        this.idleNorth = resources.getScopeOffset(Orientation.NORTH);
        this.idleSouth = resources.getScopeOffset(Orientation.SOUTH);
        this.idleNorthEast = resources.getScopeOffset(Orientation.NORTHEAST);
        this.idleSouthEast = resources.getScopeOffset(Orientation.SOUTHEAST);
        this.idleNorthWest = resources.getScopeOffset(Orientation.NORTHWEST);
        this.idleSouthWest = resources.getScopeOffset(Orientation.SOUTHWEST);
        this.attackEast = resources.getScopeOffset(Orientation.EAST);
        this.attackWest = resources.getScopeOffset(Orientation.WEST);
        this.attackNorth = resources.getScopeOffset(Orientation.NORTH);
        this.attackSouth = resources.getScopeOffset(Orientation.SOUTH);
        this.attackNorthEast = resources.getScopeOffset(Orientation.NORTHEAST);
        this.attackSouthEast = resources.getScopeOffset(Orientation.SOUTHEAST);
        this.attackNorthWest = resources.getScopeOffset(Orientation.NORTHWEST);
        this.attackSouthWest = resources.getScopeOffset(Orientation.SOUTHWEST);
        this.slashEast = resources.getScopeOffset(Orientation.EAST);
        this.slashWest = resources.getScopeOffset(Orientation.WEST);
        this.slashNorth = resources.getScopeOffset(Orientation.NORTH);
        this.slashSouth = resources.getScopeOffset(Orientation.SOUTH);
        // The north-east slash offset is kept in eastLabelPosition, and getSlashOffset maps
        // NORTHEAST back to it.
        this.eastLabelPosition = resources.getScopeOffset(Orientation.NORTHEAST);
        this.slashSouthEast = resources.getScopeOffset(Orientation.SOUTHEAST);
        this.slashNorthWest = resources.getScopeOffset(Orientation.NORTHWEST);
        this.slashSouthWest = resources.getScopeOffset(Orientation.SOUTHWEST);

        this.headEast = resources.getHeadOffset(Orientation.EAST);
        this.westSpriteB = resources.getHeadOffset(Orientation.WEST);
        this.northSpriteB = resources.getHeadOffset(Orientation.NORTH);
        this.southSpriteB = resources.getHeadOffset(Orientation.SOUTH);
        this.northEastSpriteB = resources.getHeadOffset(Orientation.NORTHEAST);
        this.southEastSpriteB = resources.getHeadOffset(Orientation.SOUTHEAST);
        this.northWestSpriteB = resources.getHeadOffset(Orientation.NORTHWEST);
        this.southWestSpriteB = resources.getHeadOffset(Orientation.SOUTHWEST);

        this.eastSpriteC = resources.getFootOffset(Orientation.EAST);
        this.westSpriteC = resources.getFootOffset(Orientation.WEST);
        this.northSpriteC = resources.getFootOffset(Orientation.NORTH);
        this.southSpriteC = resources.getFootOffset(Orientation.SOUTH);
        this.northEastSpriteC = resources.getFootOffset(Orientation.NORTHEAST);
        this.southEastSpriteC = resources.getFootOffset(Orientation.SOUTHEAST);
        // The north-west foot offset is kept in defaultPosition, and getFootOffset maps NORTHWEST
        // back to it.
        this.defaultPosition = resources.getFootOffset(Orientation.NORTHWEST);
        this.southWestSpriteC = resources.getFootOffset(Orientation.SOUTHWEST);

        this.eastTimeline = resources.getMuzzleOffset(Orientation.EAST);
        this.runWest = resources.getMuzzleOffset(Orientation.WEST);
        this.northTimeline = resources.getMuzzleOffset(Orientation.NORTH);
        this.runSouth = resources.getMuzzleOffset(Orientation.SOUTH);
        this.northEastTimeline = resources.getMuzzleOffset(Orientation.NORTHEAST);
        this.runSouthEast = resources.getMuzzleOffset(Orientation.SOUTHEAST);
        this.northWestTimeline = resources.getMuzzleOffset(Orientation.NORTHWEST);
        this.runSouthWest = resources.getMuzzleOffset(Orientation.SOUTHWEST);

        this.eastDuration = resources.getPelletOffset(Orientation.EAST);
        this.hurtWest = resources.getPelletOffset(Orientation.WEST);
        this.hurtNorth = resources.getPelletOffset(Orientation.NORTH);
        this.hurtSouth = resources.getPelletOffset(Orientation.SOUTH);
        this.hurtNorthEast = resources.getPelletOffset(Orientation.NORTHEAST);
        this.hurtSouthEast = resources.getPelletOffset(Orientation.SOUTHEAST);
        this.hurtNorthWest = resources.getPelletOffset(Orientation.NORTHWEST);
        this.hurtSouthWest = resources.getPelletOffset(Orientation.SOUTHWEST);

        this.climbEast = resources.getSmokeOffset(Orientation.EAST);
        this.climbWest = resources.getSmokeOffset(Orientation.WEST);
        this.climbNorth = resources.getSmokeOffset(Orientation.NORTH);
        this.climbSouth = resources.getSmokeOffset(Orientation.SOUTH);
        this.climbNorthEast = resources.getSmokeOffset(Orientation.NORTHEAST);
        this.climbSouthEast = resources.getSmokeOffset(Orientation.SOUTHEAST);
        this.climbNorthWest = resources.getSmokeOffset(Orientation.NORTHWEST);
        this.climbSouthWest = resources.getSmokeOffset(Orientation.SOUTHWEST);

        this.eastHitBox = resources.getBodyOffset(Orientation.EAST);
        this.westHitBox = resources.getBodyOffset(Orientation.WEST);
        this.northHitBox = resources.getBodyOffset(Orientation.NORTH);
        this.southHitBox = resources.getBodyOffset(Orientation.SOUTH);
        this.northEastHitBox = resources.getBodyOffset(Orientation.NORTHEAST);
        this.southEastHitBox = resources.getBodyOffset(Orientation.SOUTHEAST);
        this.northWestHitBox = resources.getBodyOffset(Orientation.NORTHWEST);
        this.southWestHitBox = resources.getBodyOffset(Orientation.SOUTHWEST);

        // These six sprites are copied even for a reduced set. On a reduced set, getCrouchSprite,
        // getBlockSprite, getHoverSprite, getJumpSprite and getSwimSprite return values, but
        // getIdleSprite returns null.
        this.widthFrames = resources.getCrouchSprite().c();
        this.heightFrames = resources.getBlockSprite().c();
        this.idleFrames = resources.getHoverSprite().c();
        this.deathFrames = resources.getJumpSprite().c();
        this.hurtFrames = resources.getSwimSprite().c();
        this.jumpFrames = resources.getTurretSprite().c();

        // A reduced set copies only the sprites above
        if (reduce) {
          return;
        }

        this.attackFrames = resources.getFlySprite().c();
        this.castFrames = resources.getHurtSprite().c();
        this.spawnFrames = resources.getGlowSprite().c();
        this.walkFrames = resources.getIdleSprite().c();
        this.runFrames = resources.getSprintSprite().c();
        this.swimFrames = resources.getRunSprite().c();
        this.climbFrames = resources.getEmptySprite().c();
        this.fallFrames = resources.getClimbSprite().c();
        this.glideFrames = resources.getDeathSprite().c();
        this.emoteFrames = resources.getSkipSprite().c();
        this.sleepFrames = resources.getIconSprite().c();
        this.danceFrames = resources.getThrowSprite().c();
        this.dieSprite = resources.getSmokeSprite().c();
        this.bowFrames = resources.getBowSprite().c();
        this.sitFrames = resources.getAttackSprite().c();
        this.kneelFrames = resources.getTileSprite().c();
        this.castSprite = resources.getSwitchOffsetSprite().c();
        this.pushSprite = resources.getPushSprite().c();
        this.rollSprite = resources.getRollSprite().c();
        this.crouchFrames = resources.getDisabledSprite().c();
        this.taunt2Frames = resources.getDefaultSprite().c();
        this.dismountFrames = resources.getCapSprite().c();
        this.taunt4Frames = resources.getLadderSprite().c();
        this.carryFrames = resources.getWheelSprite().c();
        this.defeatFrames = resources.getSelectedSprite().c();
        this.mountFrames = resources.getCursorSprite().c();
        this.catchFrames = resources.getBarrelSprite().c();
        this.beltFrames = resources.getBeltSprite().c();
        this.pushFrames = resources.getPortraitSprite().c();
        this.pullFrames = resources.getDashSprite().c();
        this.throwFrames = resources.getReloadSprite().c();
        this.reloadSprite = resources.getLoadSprite().c();
        this.shadowFrames = resources.getShadowSprite().c();
        this.borderFrames = resources.getBorderSprite().c();

        // Assigned after the reduce return, so getFallSprite is null on a reduced set.
        this.landFrames = resources.getFallSprite().c();
        this.crouchSprite = resources.getHolsterSprite().c();
        this.aimSprite = resources.getCasingSprite().c();
        this.victoryFrames = resources.getVictorySprite().c();
        this.shootSprite = resources.getSparkSprite().c();
        this.idleOther = resources.getIdleOtherSprite().c();
        this.walkSprite = resources.getWalkSprite().c();
        this.damagedFrames = resources.getDamagedSprite().c();
        // swimSprite is filled from getDiveSprite, and no getter shown returns it. getSwimSprite
        // returns hurtFrames instead.
        this.swimSprite = resources.getDiveSprite().c();
        this.overlayFrames = resources.getOverlaySprite().c();
        this.pressedFrames = resources.getPressedSprite().c();
        this.explosionFrames = resources.getExplosionSprite().c();

        // When MapScreen.hasOfflineAccess() is true, these nine fields stay null, so
        // getShootSprite, getSlideSprite and getSwitchSprite return null. They are also null when
        // reduce is set.
        if (!MapScreen.hasOfflineAccess()) {
          this.dashFrames = resources.getShootSprite().c();
          this.kickSprite = resources.getPelletSprite().c();
          this.dodgeFrames = resources.getPropSprite().c();
          this.jabFrames = resources.getFlashSprite().c();
          this.blockFrames = resources.getMagazineSprite().c();
          this.parryFrames = resources.getSlideSprite().c();
          this.comboFrames = resources.getComboSprite().c();
          this.finisherFrames = resources.getSwitchSprite().c();
          this.specialFrames = resources.getMuzzleFlashSprite().c();
        }
      }

      @Override
      public int getColumns() {
        return this.frameCount;
      }

      @Override
      public DirectionalSprites getIdleSprite() {
        return this.walkFrames;
      }

      @Override
      public DirectionalSprites getWalkSprite() {
        return this.walkSprite;
      }

      @Override
      public DirectionalSprites getRunSprite() {
        return this.swimFrames;
      }

      @Override
      public DirectionalSprites getJumpSprite() {
        return this.deathFrames;
      }

      @Override
      public DirectionalSprites getFallSprite() {
        return this.landFrames;
      }

      @Override
      public DirectionalSprites getHurtSprite() {
        return this.castFrames;
      }

      @Override
      public DirectionalSprites getDeathSprite() {
        return this.glideFrames;
      }

      @Override
      public DirectionalSprites getAttackSprite() {
        return this.sitFrames;
      }

      /**
       * Direction is compared with Orientation.EAST.equals(direction), so a null direction falls
       * through every test and ends in the IllegalStateException rather than a
       * NullPointerException.
       */
      @Override
      public Position getAttackOffset(final Orientation direction) {
        if (Orientation.EAST.equals(direction))
          return this.aimPosition;
        if (Orientation.NORTH.equals(direction))
          return this.dropPosition;
        if (Orientation.NORTHEAST.equals(direction))
          return this.northEastOffset;
        if (Orientation.NORTHWEST.equals(direction))
          return this.northWestOffset;
        if (Orientation.SOUTH.equals(direction))
          return this.hitPosition;
        if (Orientation.SOUTHEAST.equals(direction))
          return this.blockPosition;
        if (Orientation.SOUTHWEST.equals(direction))
          return this.restPosition;
        if (Orientation.WEST.equals(direction))
          return this.originPosition;

        // Reached for null or any orientation outside the eight compass points.
        throw new IllegalStateException("Unknown orientation '" + direction + "'");
      }

      @Override
      public DirectionalSprites getBlockSprite() {
        return this.heightFrames;
      }

      @Override
      public DirectionalSprites getCrouchSprite() {
        return this.widthFrames;
      }

      @Override
      public DirectionalSprites getShootSprite() {
        return this.dashFrames;
      }

      @Override
      public DirectionalSprites getReloadSprite() {
        return this.throwFrames;
      }

      @Override
      public DirectionalSprites getSwitchSprite() {
        return this.finisherFrames;
      }

      @Override
      public Position getHeadOffset(final Orientation direction) {
        if (Orientation.EAST.equals(direction))
          return this.headEast;
        if (Orientation.NORTH.equals(direction))
          return this.northSpriteB;
        if (Orientation.NORTHEAST.equals(direction))
          return this.northEastSpriteB;
        if (Orientation.NORTHWEST.equals(direction))
          return this.northWestSpriteB;
        if (Orientation.SOUTH.equals(direction))
          return this.southSpriteB;
        if (Orientation.SOUTHEAST.equals(direction))
          return this.southEastSpriteB;
        if (Orientation.SOUTHWEST.equals(direction))
          return this.southWestSpriteB;
        if (Orientation.WEST.equals(direction))
          return this.westSpriteB;

        // Same rule as getAttackOffset: null or any unlisted orientation throws.
        throw new IllegalStateException("Unknown orientation '" + direction + "'");
      }

      @Override
      public DirectionalSprites getThrowSprite() {
        return this.danceFrames;
      }

      @Override
      public Position getSlashOffset(final Orientation direction) {
        if (Orientation.EAST.equals(direction))
          return this.slashEast;
        if (Orientation.NORTH.equals(direction))
          return this.slashNorth;
        if (Orientation.NORTHEAST.equals(direction))
          return this.eastLabelPosition;
        if (Orientation.NORTHWEST.equals(direction))
          return this.slashNorthWest;
        if (Orientation.SOUTH.equals(direction))
          return this.slashSouth;
        if (Orientation.SOUTHEAST.equals(direction))
          return this.slashSouthEast;
        if (Orientation.SOUTHWEST.equals(direction))
          return this.slashSouthWest;
        if (Orientation.WEST.equals(direction))
          return this.slashWest;

        // Same rule as getAttackOffset: null or any unlisted orientation throws.
        throw new IllegalStateException("Unknown orientation '" + direction + "'");
      }

      @Override
      public DirectionalSprites getDashSprite() {
        return this.pullFrames;
      }

      @Override
      public DirectionalSprites getSlideSprite() {
        return this.parryFrames;
      }

      @Override
      public Position getFootOffset(final Orientation direction) {
        if (Orientation.EAST.equals(direction))
          return this.eastSpriteC;
        if (Orientation.NORTH.equals(direction))
          return this.northSpriteC;
        if (Orientation.NORTHEAST.equals(direction))
          return this.northEastSpriteC;
        if (Orientation.NORTHWEST.equals(direction))
          return this.defaultPosition;
        if (Orientation.SOUTH.equals(direction))
          return this.southSpriteC;
        if (Orientation.SOUTHEAST.equals(direction))
          return this.southEastSpriteC;
        if (Orientation.SOUTHWEST.equals(direction))
          return this.southWestSpriteC;
        if (Orientation.WEST.equals(direction))
          return this.westSpriteC;

        // Same rule as getAttackOffset: null or any unlisted orientation throws.
        throw new IllegalStateException("Unknown orientation '" + direction + "'");
      }

      @Override
      public DirectionalSprites getLadderSprite() {
        return this.taunt4Frames;
      }

      @Override
      public DirectionalSprites getSwimSprite() {
        return this.hurtFrames;
      }

      @Override
      public DirectionalSprites getClimbSprite() {
        return this.fallFrames;
      }

      @Override
      public DirectionalSprites getFlySprite() {
        return this.attackFrames;
      }

      @Override
      public Position getBodyOffset(final Orientation direction) {
        if (Orientation.EAST.equals(direction))
          return this.eastHitBox;
        if (Orientation.NORTH.equals(direction))
          return this.northHitBox;
        if (Orientation.NORTHEAST.equals(direction))
          return this.northEastHitBox;
        if (Orientation.NORTHWEST.equals(direction))
          return this.northWestHitBox;
        if (Orientation.SOUTH.equals(direction))
          return this.southHitBox;
        if (Orientation.SOUTHEAST.equals(direction))
          return this.southEastHitBox;
        if (Orientation.SOUTHWEST.equals(direction))
          return this.southWestHitBox;
        if (Orientation.WEST.equals(direction))
          return this.westHitBox;

        // Same rule as getAttackOffset: null or any unlisted orientation throws.
        throw new IllegalStateException("Unknown orientation '" + direction + "'");
      }

      @Override
      public DirectionalSprites getDefaultSprite() {
        return this.taunt2Frames;
      }

      @Override
      public DirectionalSprites getEmptySprite() {
        return this.climbFrames;
      }

      @Override
      public int getRows() {
        return this.frameRate;
      }

      @Override
      public DirectionalSprites getDamagedSprite() {
        return this.damagedFrames;
      }

      @Override
      public DirectionalSprites getPortraitSprite() {
        return this.pushFrames;
      }

      @Override
      public DirectionalSprites getVictorySprite() {
        return this.victoryFrames;
      }

      @Override
      public DirectionalSprites getSelectedSprite() {
        return this.defeatFrames;
      }

      @Override
      public DirectionalSprites getDisabledSprite() {
        return this.crouchFrames;
      }

      @Override
      public DirectionalSprites getHoverSprite() {
        return this.idleFrames;
      }

      @Override
      public DirectionalSprites getPressedSprite() {
        return this.pressedFrames;
      }

      @Override
      public DirectionalSprites getTileSprite() {
        return this.kneelFrames;
      }

      @Override
      public DirectionalSprites getOverlaySprite() {
        return this.overlayFrames;
      }

      @Override
      public DirectionalSprites getIconSprite() {
        return this.sleepFrames;
      }

      @Override
      public DirectionalSprites getGlowSprite() {
        return this.spawnFrames;
      }

      @Override
      public SpriteSheet.IntArrayBox getIndexTable() {
        return this.shadowSprite;
      }

      @Override
      public DirectionalSprites getShadowSprite() {
        return this.shadowFrames;
      }

      @Override
      public DirectionalSprites getBorderSprite() {
        return this.borderFrames;
      }

      @Override
      public DirectionalSprites getCursorSprite() {
        return this.mountFrames;
      }
    }

  }
