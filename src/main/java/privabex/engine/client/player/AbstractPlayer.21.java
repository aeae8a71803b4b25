package privabex.engine.client.player;

import java.util.List;
import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.resource.ResourceConsumer;
import privabex.engine.client.sprite.PlayerNameplate;
import privabex.engine.client.sprite.SpriteAnimation;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.Velocity;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

public abstract class AbstractPlayer implements CharacterPopup.Anchor, MapPhysics.CollisionListener {

  private Velocity spriteSet;
  /**
   * Static, so one ring is shared by all players.
   */
  private static TimestampRing timestampRing = new TimestampRing(5);
  private MapInstanceAbstract map;
  private AbstractPlayer linkedPlayer;
  private boolean locked;
  private boolean active;
  private long cooldownEnd;
  /**
   * Current cooldown; null means none. It is cleared under cooldownLock once it expires in
   * moveAlongRoute.
   */
  Cooldown stateMachine;
  private int frameIndex;
  private BaseCharacter character;
  private Position position = new Position(0, 0);
  private CharacterAnimationSet metaData;
  private Float cachedScale;

  private RectangleMutable hitBox2 = new RectangleMutable();
  /**
   * Guards route stepping in moveAlongRoute.
   */
  Object routeLock = new Object();

  private RectangleMutable bounds = new RectangleMutable();

  private SpriteInstance sprite3;
  private Orientation facing2;

  private PlayerNameplate animation;

  private Object cooldownLock = new Object();

  /**
   * X plus the horizontal centre of the local bounds, using integer division. For example, x 100,
   * minX 10 and width 20 give 120.
   */
  public int getZ2Position() {
    int spritePositionZ = getX() + getLocalBounds().getMinX2() + getLocalBounds().getWidth() / 2;
    return spritePositionZ;
  }

  /**
   * Represents a pause, or 'cooldown' period.
   */
  public static class Cooldown {

    private int first;
    private int duration;
    public float elevation;
    int startTime;

    /**
     * The second argument is kept as the duration and counted from the game engine time at
     * construction. MapScreen's game engine must already exist.
     */
    public Cooldown(int first, int elapsed, float elevation) {
      this.first = first;
      this.duration = elapsed;
      this.elevation = elevation;

      GameLoop gameEngine = MapScreen.getGameEngine();
      int time = gameEngine.getTime();
      this.startTime = time;
    }
  }

  /**
   * Idle state in which walking and running are allowed. Reviving defaults to false.
   */
  static class StateIdle extends CharacterState implements ICharacterState, StateHasIdleAnimation {
    boolean drawWeaponRequested;
    boolean routePausedHeadingIntoVehiclePath;
    boolean runningOutOfVehiclePath;
    private boolean reviving;

    public StateIdle(AbstractPlayer player) {
      this(player, false);
    }

    public StateIdle(AbstractPlayer player, boolean reviving) {
      super(player, true);
      this.reviving = reviving;
    }

    @Override
    protected boolean canWalkOrRun() {
      return true;
    }
  }

  /**
   * Targetable area that follows its owner: offset and elevation are read from the owner on every
   * query, not fixed at construction.
   */
  public static class CharacterTargetableAreaMapArea extends MapArea implements MapArea.ElevationProvider {

    private static final long serialVersionUID = 1L;
    private AbstractPlayer player;

    private CharacterTargetableAreaMapArea(final AbstractPlayer owner) {
      super(owner.getAdjustedBounds().translated(0, 0), null);

      this.player = owner;

      getShape().withOffset(new Shape.Offset() {

        @Override
        public int getOffsetX() {
          return owner.getX();
        }

        @Override
        public int getOffsetY() {
          // The area sits 29 units below the owner's y.
          return owner.getY() + 29;
        }
      });

      withElevation(new MapArea.DynamicElevation() {
        @Override
        public int getElevation() {
          return owner.getElevation();
        }
      });

    }

    @Override
    public int getElevationHeight() {
      // Fixed height, independent of the owner's bounds.
      return 55;
    }

    @Override
    public ElevationArea getSourceElevationArea() {
      // The area has no source elevation area; elevation comes only from the owner.
      return null;
    }

    public AbstractPlayer getPlayer() {
      return player;
    }
  }

  abstract float getMinimumMainSpriteSpeedSpec();

  /**
   * True only in StateDriving with a VehicleRouteParking route.
   */
  public boolean isDrivingParked() {
    CharacterState currentState = getCurrentState();
    boolean vehicleParked = currentState instanceof StateDriving && ((StateDriving) currentState).getRoute() instanceof VehicleRouteParking;

    return vehicleParked;
  }

  static class VehicleRouteParking extends Route {
    private static final long serialVersionUID = 1L;

    /**
     * The first argument is stored as the pedestrian route id.
     */
    public VehicleRouteParking(final String walkToAndEnterGreenSkateboard, final List<Route.WayPoint> namePointsBy) {
      super(namePointsBy);

      setPedestrianRouteId(walkToAndEnterGreenSkateboard);
    }
  }

  /**
   * A null target leaves the orientation unchanged.
   */
  public void faceTowards(AbstractPlayer targetPlayer) {
    if (targetPlayer == null) {
      return;
    }

    int myX = getX();
    int myY = getY();

    // Get target player coordinates
    int playerX = targetPlayer.getX();
    int playerY = targetPlayer.getY();

    turnTo(Orientation.between(myX, myY, playerX, playerY, getOrientation()));
  }

  interface PlayerReferenceHolder {
    void setPlayerReference(PlayerReference reference);

    PlayerReference getPlayerReference();
  }

  /**
   * Pairs a player with an index for holders that keep a reference to it.
   */
  static class PlayerReference {
    int index;
    AbstractPlayer player;
  }

  /**
   * Advances the character one step along its route; called once per tick. Returns without
   * touching velocity while movement is blocked. All route work runs under routeLock, but the
   * route's callback is only captured inside the lock and performed after it is released, at most
   * once per call and only when a route finished in this call.
   */
  void moveAlongRoute() {
    if (isMovementBlocked()) {
      return;
    }
    Callback callback = null;
    synchronized (routeLock) {
      Route route = getRoute();
      if (route != null) {
        // An empty waypoint list never counts as reached. Arrival compares the route end exactly
        // with the min corner of getBounds().
        boolean reachedDestination = !route.getWayPoints().isEmpty()
            && route.getEnd().getLocation().getX() == getBounds().getMinX2()
            && route.getEnd().getLocation().getY() == getBounds().getMinY2();
        if (reachedDestination && MapScreen.getSettings().debug) {
          Log.debug(new String(new char[]{'R', (char) (int) Math.abs(111.0F), (char) Math.abs(117), 't', 'e', ' ',
              (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0F), 'a',
              (char) (int) Math.abs(99L), 'h', 'e', (char) (int) Math.abs(100.0),
              (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100.0), (char) (int) Math.abs(101L),
              (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0),
              (char) (int) Math.abs(110.0F), (char) Math.abs(97), (char) (int) Math.abs(116.0F), 'i',
              (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), (char) Math.abs(32),
              (char) (int) Math.abs(91.0)}) + route + new String(new char[]{(char) (int) Math.abs(93.0F)}));
        }
        CharacterState state = getCurrentState();
        // A paused route, or an idle state flagged routePausedHeadingIntoVehiclePath, holds the
        // character still without advancing or dropping the route.
        if (route.isPaused() || state instanceof StateIdle && ((StateIdle) state).routePausedHeadingIntoVehiclePath) {
          if (MapScreen.getSettings().debug) {
            Log.debug(new String(new char[]{(char) Math.abs(67), (char) Math.abs(117),
                (char) (int) Math.abs(114.0F), 'r', 'e', (char) (int) Math.abs(110.0F),
                (char) (int) Math.abs(116.0), (char) Math.abs(32), (char) (int) Math.abs(114.0),
                (char) (int) Math.abs(111L), 'u', (char) (int) Math.abs(116.0), (char) Math.abs(101),
                (char) Math.abs(32), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115.0F),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0F), 'a',
                (char) (int) Math.abs(117.0F), (char) (int) Math.abs(115L), 'e', (char) Math.abs(100),
                (char) Math.abs(32), (char) (int) Math.abs(91.0)}) + route
                + new String(new char[]{(char) (int) Math.abs(93L)}));
          }
          // Velocity is zeroed on every paused call so the character stays put.
          getVelocity().setX(0.0F);
          getVelocity().setY(0.0F);
          return;
        }
        if (!reachedDestination && route.isWaiting()) {
          // frameIndex is incremented after the comparison and only reset here, so values 0 to 60
          // pass and the revise fires on the 62nd waiting call since the last reset. Waiting calls
          // do not need to be consecutive.
          if (frameIndex++ > 60) {
            if (MapScreen.getSettings().debug) {
              Log.debug(new String(new char[]{'C', 'u', (char) (int) Math.abs(114.0), 'r',
                  (char) (int) Math.abs(101L), (char) (int) Math.abs(110L),
                  (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F),
                  (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0F), 'u',
                  (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0), (char) Math.abs(32),
                  (char) Math.abs(105), (char) (int) Math.abs(115.0), (char) (int) Math.abs(32L), 'u',
                  'n', (char) Math.abs(100), (char) (int) Math.abs(101.0),
                  (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(114.0),
                  (char) (int) Math.abs(101.0F), 'v', 'i', (char) (int) Math.abs(115.0),
                  (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0F), 'n',
                  (char) Math.abs(44), ' ', (char) Math.abs(114), (char) (int) Math.abs(101L),
                  (char) (int) Math.abs(118.0), (char) (int) Math.abs(105.0F),
                  (char) (int) Math.abs(115L), 'i', (char) (int) Math.abs(110L),
                  (char) (int) Math.abs(103.0F), ' ', 'a', 'g', (char) (int) Math.abs(97.0F),
                  (char) Math.abs(105), (char) (int) Math.abs(110L), (char) Math.abs(32),
                  (char) (int) Math.abs(91.0)}) + route
                  + new String(new char[]{(char) (int) Math.abs(93L)}));
            }
            frameIndex = 0;
            route.setWaiting(false);
            reviseRoute();
          }
          getVelocity().setX(0.0F);
          getVelocity().setY(0.0F);
          return;
        }
        // A route with no waypoints is logged and dropped, and the call ends with no callback.
        if (route.getWayPoints().isEmpty()) {
          Log.warn(new StringBuilder()
              .append(new String(new char[]{(char) (int) Math.abs(65L), (char) Math.abs(100),
              (char) (int) Math.abs(106.0), (char) (int) Math.abs(117L), (char) Math.abs(115),
              (char) Math.abs(116), (char) (int) Math.abs(84L), (char) (int) Math.abs(111.0F),
              (char) (int) Math.abs(82L), 'o', (char) Math.abs(117), (char) (int) Math.abs(116.0),
              (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(99L), 'a',
              (char) (int) Math.abs(108L), 'l', 'e', (char) (int) Math.abs(100.0F),
              (char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0), (char) (int) Math.abs(111.0F),
              'r', (char) Math.abs(32), 'r', (char) (int) Math.abs(111.0F), 'u',
              (char) (int) Math.abs(116L), 'e', (char) (int) Math.abs(32L), 'w',
              (char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(104.0F),
              (char) (int) Math.abs(32L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(111.0),
              ' ', 'w', (char) Math.abs(97), (char) (int) Math.abs(121L), (char) (int) Math.abs(112.0F),
              'o', (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
              (char) (int) Math.abs(116L), (char) (int) Math.abs(115.0), (char) Math.abs(32), '['}))
              .append(route)
              .append(new String(new char[]{(char) (int) Math.abs(93L), ',', (char) Math.abs(32),
              (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0F), 't', (char) Math.abs(116),
              (char) Math.abs(105), (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), ' ', 'r',
              (char) (int) Math.abs(111L), (char) (int) Math.abs(117L), (char) (int) Math.abs(116.0F),
              (char) (int) Math.abs(101.0), ' ', (char) Math.abs(116), 'o', (char) (int) Math.abs(32.0),
              (char) Math.abs(110), (char) (int) Math.abs(117.0F), (char) Math.abs(108), 'l',
              (char) Math.abs(44), (char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0), 'o', 'r',
              (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0), (char) Math.abs(104),
              (char) Math.abs(97), 'r', 'a', (char) (int) Math.abs(99.0), 't', 'e',
              (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0), '['}))
              .append(getClass().getName())
              .append(new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0)}))
              .append(toString()).append(new String(new char[]{(char) Math.abs(93)})).toString());
          setRoute(null);
          return;
        }
        Route.WayPoint point = (Route.WayPoint) route.getWayPoints().get(0);
        // Deltas use the character position plus the local bounds min corner as the reference
        // point. For example, waypoint x 120, position x 100 and local minX 8 give deltaX 12.
        float deltaX = point.getX() - (character.getPosition().getX() + getLocalBounds().getMinX2());
        float absDeltaX = Math.abs(deltaX);
        float deltaY = point.getY() - (character.getPosition().getY() + getLocalBounds().getMinY2());
        float absDeltaY = Math.abs(deltaY);
        boolean atWayPoint = absDeltaX == 0.0F && absDeltaY == 0.0F;
        // Moving away from the next waypoint on either axis means it was passed
        boolean overshot = !atWayPoint && (absDeltaX > 1.0F || absDeltaY > 1.0F) && (deltaX < 0.0F && spriteSet.getX() > 0.0F
            || (deltaX > 0.0F && spriteSet.getX() < 0.0F || (deltaY < 0.0F && spriteSet.getY() > 0.0F || deltaY > 0.0F && spriteSet.getY() < 0.0F)));
        if (atWayPoint || reachedDestination || overshot) {
          onWayPointReached();
          // Only an exact arrival removes the waypoint here. Overshoot removal happens below, and
          // reachedDestination alone removes nothing.
          if (atWayPoint) {
            synchronized (route.getLock()) {
              route.getWayPoints().remove(0);
            }
          }
          // Remote and simulated characters skip overshoot handling, so for them an overshot
          // waypoint is not removed here.
          if (overshot && !(this instanceof RemotePlayerAbstract.RemoteCharacter)
              && !(this instanceof SimulatedPlayer)) {
            if (route.isForced()) {
              StringBuilder builder = new StringBuilder().append(this);
              Log.warn(builder.append(new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32.0F),
                  (char) (int) Math.abs(111.0), 'v', (char) (int) Math.abs(101.0F), 'r',
                  (char) Math.abs(115), (char) Math.abs(104), (char) (int) Math.abs(111L),
                  (char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(114.0F), 'o',
                  (char) (int) Math.abs(117.0), (char) Math.abs(116), (char) (int) Math.abs(101.0),
                  (char) (int) Math.abs(32L), (char) (int) Math.abs(119.0),
                  (char) (int) Math.abs(97.0F), (char) (int) Math.abs(121L), 'p',
                  (char) (int) Math.abs(111.0), (char) Math.abs(105), (char) (int) Math.abs(110.0),
                  (char) Math.abs(116), ' ', 'o', (char) (int) Math.abs(110.0F),
                  (char) (int) Math.abs(32.0), (char) (int) Math.abs(102L), (char) Math.abs(111), 'r',
                  (char) (int) Math.abs(99.0), (char) (int) Math.abs(101.0),
                  (char) (int) Math.abs(100L), (char) (int) Math.abs(32L), 'r', (char) Math.abs(111),
                  (char) (int) Math.abs(117L), (char) Math.abs(116), 'e', '!', ' ',
                  (char) (int) Math.abs(114L), (char) (int) Math.abs(111L), (char) Math.abs(117),
                  (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0),
                  (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61.0),
                  (char) (int) Math.abs(32L)})).append(route).toString());
            }
            // An overshot waypoint is dropped only while others follow it. The last one is kept
            // and the route is marked forced instead, so the character keeps heading back to it.
            if (route.getWayPoints().size() > 1) {
              synchronized (route.getLock()) {
                route.getWayPoints().remove(0);
              }
            } else {
              Log.debug(new StringBuilder().append(this)
                  .append(new String(new char[]{',', (char) (int) Math.abs(32.0F), 'l', 'a',
                  (char) (int) Math.abs(115L), (char) (int) Math.abs(116L), ' ',
                  (char) (int) Math.abs(119L), 'a', (char) (int) Math.abs(121.0F),
                  (char) (int) Math.abs(112L), 'o', (char) (int) Math.abs(105.0F),
                  (char) (int) Math.abs(110L), (char) Math.abs(116), ' ', 'o', 'v',
                  (char) Math.abs(101), (char) Math.abs(114), (char) (int) Math.abs(115.0), 'h',
                  (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116L), ',',
                  (char) (int) Math.abs(32L), (char) Math.abs(115), (char) (int) Math.abs(101.0),
                  (char) (int) Math.abs(116L), (char) (int) Math.abs(116.0F),
                  (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
                  (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F), 'f', 'o', 'r',
                  (char) (int) Math.abs(99.0F), (char) (int) Math.abs(101L), 'd',
                  (char) (int) Math.abs(32.0), (char) (int) Math.abs(114L),
                  (char) (int) Math.abs(111L), (char) Math.abs(117), (char) (int) Math.abs(116.0F),
                  (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L),
                  (char) (int) Math.abs(116.0), (char) Math.abs(111), (char) (int) Math.abs(32.0F),
                  (char) (int) Math.abs(108L), (char) Math.abs(97), 's', 't', ' ',
                  (char) (int) Math.abs(119.0), (char) (int) Math.abs(97.0F),
                  (char) (int) Math.abs(121.0), (char) Math.abs(112), (char) (int) Math.abs(111L),
                  (char) (int) Math.abs(105.0), 'n', 't'}))
                  .append(route.isForced()
                  ? new String(new char[]{' ', '(', (char) Math.abs(119), 'a',
                  (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L),
                  (char) (int) Math.abs(97.0F), 'l', 'r', 'e', (char) Math.abs(97),
                  (char) (int) Math.abs(100L), 'y', (char) (int) Math.abs(32.0F), 'f', 'o', 'r',
                  (char) (int) Math.abs(99.0F), (char) (int) Math.abs(101.0F), 'd',
                  (char) (int) Math.abs(41.0F)}) : new String(new char[0])).toString());
              route.setForced(true);
            }
          }
          // Cleared so the heading is recomputed for the next waypoint rather than reusing the old
          // one.
          cachedScale = null;
          if (route.getWayPoints().isEmpty() || reachedDestination) {
            // The route is cleared before chaining, so a RevisedRoute hands over to its next
            // route, and any other route leaves none. The callback still comes from the route that
            // just finished.
            setRoute(null);
            if (route instanceof Route.RevisedRoute) {
              setRoute(((Route.RevisedRoute) route).getNextRoute());
            }
            callback = route.getCallback();
            facing2 = null;
            // A null point skips the heading and cooldown step below for a finished route.
            point = null;
            spriteSet.setX(0.0F);
            spriteSet.setY(0.0F);
          } else {
            // Deltas are measured again against the head waypoint, which is a new one after a
            // removal and the same one when the last waypoint was kept.
            point = (Route.WayPoint) route.getWayPoints().get(0);
            deltaX = point.getX() - (character.getPosition().getX() + getLocalBounds().getMinX2());
            absDeltaX = Math.abs(deltaX);
            deltaY = point.getY() - (character.getPosition().getY() + getLocalBounds().getMinY2());
            absDeltaY = Math.abs(deltaY);
          }
        }
        if (point != null) {
          boolean cooldownExpired = false;
          if (stateMachine != null) {
            // Checked again under cooldownLock so only one caller clears the cooldown and sees it
            // expire.
            synchronized (cooldownLock) {
              if (stateMachine != null) {
                int time = MapScreen.getGameEngine().getTime();
                Cooldown cooldown = stateMachine;
                // Expiry is strict: with startTime 1000 and duration 500, the cooldown clears at
                // time 1501, not 1500.
                if (time - cooldown.startTime > cooldown.duration) {
                  stateMachine = null;
                  cooldownExpired = true;
                }
              }
            }
          }
          // A cached heading is reused while the character moves and no cooldown expired in this
          // call. Otherwise the heading is computed again and cached.
          if (cachedScale != null && (spriteSet.getX() != 0.0F || spriteSet.getY() != 0.0F) && !cooldownExpired) {
            // Within one move step on both axes, the velocity is set to the exact remaining delta.
            // This lands the character exactly on the waypoint, which the exact zero comparison
            // for atWayPoint needs. For example, with speed 4 and delta (3, -2) the velocity
            // becomes (3, -2).
            if (absDeltaX < getMoveSpeed() && absDeltaY < getMoveSpeed()) {
              spriteSet.setX(deltaX);
              spriteSet.setY(deltaY);
            }
          } else {
            cachedScale = computeHeading(point.getX(), point.getY());
          }
        }
      }
      // When the route ended during this call and velocity is already zero, spriteSet is zeroed as
      // well.
      if (route != null && getRoute() == null && getVelocity().isZero()) {
        spriteSet.setX(0.0F);
        spriteSet.setY(0.0F);
      }
    }
    if (callback != null) {
      callback.perform();
    }
  }

  // Sprite offsets and animations of one character
  private static final class CharacterAnimationSet implements ResourceConsumer {
    private int dimension1;
    private int dimension2;
    private int dimension3;
    private Position offset1;
    private Position offset2;
    private Position offset3;
    private Position offset4;
    private Position offset5;
    private Position offset6;
    private Position offset7;
    private Position offset8;
    private Position offset9;
    private Position offset10;
    private Position offset11;
    private Position offset12;
    private Position offset13;
    private Position offset14;
    private Position offset15;
    private Position offset16;
    private ResourceConsumer.LoadCallback loadCallback1;
    private ResourceConsumer.LoadCallback loadCallback2;
    private Position offset17;
    private Position offset18;
    private Position offset19;
    private Position offset20;
    private Position offset21;
    private Position offset22;
    private Position offset23;
    private Position offset24;
    private Position offset25;
    private Position offset26;
    private Position offset27;
    private Position offset28;
    private Position offset29;
    private Position offset30;
    private Position offset31;
    private Position offset32;
    private Position offset33;
    private Position offset34;
    private Position offset35;
    private Position offset36;
    private Position offset37;
    private Position offset38;
    private Position offset39;
    private Position offset40;
    private Position offset41;
    private Position offset42;
    private Position offset43;
    private Position offset44;
    private Position offset45;
    private Position offset46;
    private Position offset47;
    private Position offset48;
    private Position offset49;
    private Position offset50;
    private Position offset51;
    private Position offset52;
    private Position offset53;
    private Position offset54;
    private Position offset55;
    private Position offset56;
    private Position offset57;
    private Position offset58;
    private Position offset59;
    private Position offset60;
    private Position offset61;
    private Position offset62;
    private Position offset63;
    private Position offset64;
    private Position offset65;
    private Position offset66;
    private Position offset67;
    private Position offset68;
    private Position offset69;
    private Position offset70;
    private Position offset71;
    private Position offset72;
    private Position offset73;
    private Position offset74;
    private Position offset75;
    private Position offset76;
    private Position offset77;
    private Position offset78;
    private Position offset79;
    private Position offset80;
    private Position offset81;
    private Position offset82;
    private Position offset83;
    private Position offset84;
    private Position offset85;
    private Position offset86;
    private Position offset87;
    private Position offset88;
    private SpriteAnimation animation1;
    private SpriteAnimation animation2;
    private SpriteAnimation animation3;
    private SpriteAnimation animation4;
    private SpriteAnimation animation5;
    private SpriteAnimation animation6;
    private SpriteAnimation animation7;
    private SpriteAnimation animation8;
    private SpriteAnimation animation9;
    private SpriteAnimation animation10;
    private SpriteAnimation animation11;
    private SpriteAnimation animation12;
    private SpriteAnimation animation13;
    private SpriteAnimation animation14;
    private SpriteAnimation animation15;
    private SpriteAnimation animation16;
    private SpriteAnimation animation17;
    private SpriteAnimation animation18;
    private SpriteAnimation animation19;
    private SpriteAnimation animation20;
    private SpriteAnimation animation21;
    private SpriteAnimation animation22;
    private SpriteAnimation animation23;
    private SpriteAnimation animation24;
    private SpriteAnimation animation25;
    private SpriteAnimation animation26;
    private SpriteAnimation animation27;
    private SpriteAnimation animation28;
    private SpriteAnimation animation29;
    private SpriteAnimation animation30;
    private SpriteAnimation animation31;
    private SpriteAnimation animation32;
    private SpriteAnimation animation33;
    private SpriteAnimation animation34;
    private SpriteAnimation animation35;
    private SpriteAnimation animation36;
    private SpriteAnimation animation37;
    private SpriteAnimation animation38;
    private SpriteAnimation animation39;
    private SpriteAnimation animation40;
    private SpriteAnimation animation41;
    private SpriteAnimation animation42;
    private SpriteAnimation animation43;
    private SpriteAnimation animation44;
    private SpriteAnimation animation45;
    private SpriteAnimation animation46;
    private SpriteAnimation animation47;
    private SpriteAnimation animation48;
  }
}
