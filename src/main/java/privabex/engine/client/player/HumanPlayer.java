/*
 * Controls the locally played character: it extends AbstractPlayer with a worker execution
 * sequence (run to the worker, draw, point, fire, finish), weapon draw and holster flows, fight
 * resolution after clashes or death, straight-line driving routes along road areas, and the
 * profile's ammo, weapons and cars. Every state change passes through resolveTransition, which
 * hands the previous and next states to applyStateTransition with humanStateManager. A null from
 * that manager lets AbstractPlayer pick the state instead. Callbacks scheduled from events, paths
 * and dialogs share the profile, companionsLock, routeLock and propertyStore's lock, so changes to
 * those collections and counters are made while holding the matching lock.
 */
package privabex.engine.client.player;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain2.Territory;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.v.ChecksumRegistry;
import java.util.ArrayList;
import java.util.List;
import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.sprite.SpeechBubble;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Mapper;
import privabex.engine.client.util.w.ScheduledTask;
import java.util.Iterator;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.AmmoCount;
import privabex.engine.client.domain.entity.AmmoType;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.events.player.PlayerClashEvent;
import privabex.engine.client.events.player.PlayerPairEvent;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.util.ToggleTimer;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.events.player.VehicleOccupancyEvent;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.resource.EngineHolder;
import privabex.engine.client.resource.SpriteFactory;
import privabex.engine.client.resource.SpriteSheet;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.sprite.DirectionalSprites;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.collection.RandomPicker;
import java.util.Collections;
import java.util.Comparator;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.IAPExclusiveType;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.entity.WorkerType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain2.GangEncounterData;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.util.BiFunction;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.TransformationOld;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.util.collection.HashSetNoNull;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.multiplayer.MultiplayerMission;
import privabex.engine.client.pathfinding.PathRequestManager;
import privabex.engine.client.domain.AssetInfo;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.sprite.PropSprite;
import privabex.engine.client.bonus.FloatingBonusIcon;
import privabex.engine.client.bonus.FloatingLabel;
import privabex.engine.client.domain.entity.ClientState;
import privabex.engine.client.domain.map.PositionAndElevation;
import privabex.engine.client.domain.ProductType;
import privabex.engine.client.domain.entity.House;
import privabex.engine.client.domain.entity.MotionPreset;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.entity.WeaponCount;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.resource.SettingsStore;
import privabex.engine.client.resource.WeaponSpriteSet;
import privabex.engine.client.sprite.AnimationSequence;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.sprite.PlayerNameplate;
import privabex.engine.client.ui.dialog.ingamemenu.MenuDialogs;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.util.Supplier;
import privabex.engine.client.util.BooleanHolder;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.ThrowableFormatter;
import privabex.engine.client.ui.dialog.hints.HintManager;
import privabex.engine.client.ui.dialog.ingamemenu.ItemPurchaseDialog;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.resource.SoundPlayer;
import privabex.engine.client.tasks.FramedWindow;

/**
 * As PlayerHandle, getPlayer, getLeader, getIndex and getCount report activePlayer, targetPlayer,
 * health and armour only while actionLock is active, and null or 0 otherwise. As
 * AttackRecordHolder it stores whatever record setAttackRecord receives, in a volatile field.
 */
public class HumanPlayer extends AbstractPlayer implements AbstractPlayer.PlayerHandle, AbstractPlayer.AttackRecordHolder {
   /**
    * Three ints filled by set and read back crosswise by name: set(a, b, 10, 20, 30) makes
    * getFirst 10, getEnd 20, getSecond 20 and getDepth 30. computeSearchWindow stores an aim point
    * through set and reads it back through these getters.
    */
   public static class AngleRange {
      /**
       * Holds set's third argument, which getFirst returns.
       */
      private int depth;
      /**
       * Holds set's fourth argument, which both getEnd and getSecond return.
       */
      private int second;
      /**
       * Holds set's fifth argument, which getDepth returns.
       */
      private int end;

      /**
       * Returns the fifth argument of the last set call; computeSearchWindow uses it as the shot's
       * z value.
       */
      public int getDepth() {
         return this.end;
      }

      /**
       * Returns the third argument of the last set call; computeSearchWindow uses it as the shot's
       * x value.
       */
      public int getFirst() {
         return this.depth;
      }

      /**
       * Returns the fourth argument of the last set call; computeSearchWindow uses it as the
       * shot's y value.
       */
      public int getEnd() {
         return this.second;
      }

      // The first two arguments are accepted but not stored.
      public void set(int firstArg, int secondArg, int depth, int second, int end) {
         this.depth = depth;
         this.second = second;
         this.end = end;
      }

        private int first;

        /**
         * Returns the same field as getEnd.
         */
        public int getSecond() {
            return second;
        }
   }

   /**
    * Built from a char array when the class loads. THEME_NAME, RESOURCE_NAME and TYPE_NAME are
    * built from the same character sequence, so all four constants hold equal strings.
    */
   public static final String PLAYER_ID_PREFIX = new String(new char[]{'p', (char) Math.abs(108), (char) Math.abs(97), 'y',
           (char) (int) Math.abs(101L), (char) (int) Math.abs(114L), (char) (int) Math.abs(48.0F),
           (char) (int) Math.abs(49L)});

   /**
    * getBounds2 returns this one shared rectangle for every instance. Its min corner is the offset
    * from the player's position to its collision box, which relocateToFreeSpace and orderRunToSpot
    * add to or subtract from positions.
    */
   public static final Rectangle bounds6 = GameConstants.DEFAULT_BOUNDS;

   // Selectors picking one shape or position component depending on the flag.
   private static BiFunction<Shape, Boolean, Integer> shapeDimension = new BiFunction<Shape, Boolean, Integer>() {
      @Override
      public Integer apply(Shape shape, Boolean flag) {
         // True selects the bounds' minimum X and false the minimum Y. startDrivingRoute passes
         // true for a wider-than-tall area, so the result is where the road starts along its
         // length.
         return flag.booleanValue() ? shape.getBounds().getMinX2() : shape.getBounds().getMinY2();
      }
   };

   /**
    * Mirror of shapeDimension. For the same flag it returns the other side, so one flag value
    * picks both the main and the cross origin.
    */
   private static BiFunction<Shape, Boolean, Integer> heightOrWidth = new BiFunction<Shape, Boolean, Integer>() {
      @Override
      public Integer apply(Shape shape, Boolean flag) {
         // computeOffsetInArea passes !vertical, so a horizontal road (flag true) yields its
         // minimum Y, the edge across the road from which the lane offset is measured.
         return flag.booleanValue() ? shape.getBounds().getMinY2() : shape.getBounds().getMinX2();
      }
   };

   /**
    * Despite the name, it returns a span: true gives the height and false the width.
    * computeOffsetInArea passes !vertical, so a horizontal road yields its height, which is the
    * road's width across traffic.
    */
   private static BiFunction<Shape, Boolean, Integer> originXOrY = new BiFunction<Shape, Boolean, Integer>() {
      @Override
      public Integer apply(Shape shape, Boolean flag) {
         return flag.booleanValue() ? shape.getBounds().getHeight() : shape.getBounds().getWidth();
      }
   };

   /**
    * Mirror of originXOrY, so true gives the width here. Pairing the two with one flag yields both
    * spans.
    */
   private static BiFunction<Shape, Boolean, Integer> originYOrX = new BiFunction<Shape, Boolean, Integer>() {
      @Override
      public Integer apply(Shape shape, Boolean flag) {
         // startDrivingRoute adds this to shapeDimension with the same flag to get the far end of
         // the area along its long axis: for a horizontal area with minX 100 and width 800 the end
         // is 900.
         return flag.booleanValue() ? shape.getBounds().getWidth() : shape.getBounds().getHeight();
      }
   };

   /**
    * True picks the rounded X, false the rounded Y, the same axis shapeDimension picks for a
    * shape. The static initializer further down replaces this instance with one that gives the
    * same results.
    */
   private static BiFunction<Position, Boolean, Integer> coordinateSelector = new BiFunction<Position, Boolean, Integer>() {
      @Override
      public Integer apply(Position position, Boolean flag) {
         return flag.booleanValue() ? position.getRoundedX() : position.getRoundedY();
      }
   };

   /**
    * True picks the rounded Y and false the rounded X, matching heightOrWidth's axis for the same
    * flag. moveToNearestEdge subtracts one from the other to get a distance across the road.
    */
   private static BiFunction<Position, Boolean, Integer> positionAxisB = new BiFunction<Position, Boolean, Integer>() {
      @Override
      public Integer apply(Position position, Boolean flag) {
         return flag.booleanValue() ? position.getRoundedY() : position.getRoundedX();
      }
   };

   /**
    * Counts machinegun shots resolved in the current burst. onShotResolved resets it once the
    * sequence counter reaches the burst size, and createShootingState carries a non-zero count
    * into the next sequence's pendingCount.
    */
   private volatile int blinkCount;
   /**
    * Maps a worker id to an angle in degrees, filled by arrangeWorkers and cleared at the start of
    * each of its calls. getDamageByTarget hands out this same map.
    */
   private Map<Long, Integer> costCache = new HashMap<>();
   /**
    * Set when the player leaves a vehicle and cleared once updatePosition moves or relocates the
    * player; isInterruptible reports it.
    */
   private boolean awaitingAction;
   private volatile AbstractPlayer.AttackRecord attackRecord;
   private int bonusCount;
   /**
    * Fetched lazily on the first findTargetPlayers call and kept afterwards.
    */
   private MapInstanceAbstract.MapQueryAbstract mapQuery22;
   /**
    * The seller pitch is picked on the first showDistributorMenu call and reused for every later
    * dealer.
    */
   private String label;
   /**
    * Returned by getPlayer only while actionLock is active; set by assign and during a drug sale,
    * and cleared when that sale ends.
    */
   private AbstractPlayer activePlayer;
   /**
    * Returned by getLeader only while actionLock is active; set together with activePlayer.
    */
   private AbstractPlayer targetPlayer;
   /**
    * getTerritories and getCurrentTerritories return this set itself, not a copy.
    */
   private Set<Territory> visitedTerritories = new HashSet<>();
   /**
    * Reported by getCount while active; only assign writes it here.
    */
   private int armour;
   /**
    * Reported by getIndex while active; only assign writes it here.
    */
   private int health;
   /**
    * Reset to 0 by resetCounter and returned by syncAndGetCount, both under propertyStore's lock.
    */
   private int cash;
   /**
    * Set by cancel. While true, a completed dealer purchase does not schedule the distributor
    * hint.
    */
   private boolean attacking;
   /**
    * Time the lives promotion dialog last closed. The promotion is offered again only when more
    * than 13*60*1000 = 780000 ms have passed since then.
    */
   private long lastUpdateTime4;
   /**
    * Created when a remote player kills this player during a session, and cleared by
    * resultCallback when the respawn decision is made.
    */
   private HumanPlayer.CountdownDialog countdownDialog;
   /**
    * Set once the player and every armed soldier are out of the fight; resolveEngagement returns
    * at once while it holds, and onRevived clears it.
    */
   private boolean actionsDisabled;
   /**
    * Written only by arrangeWorkers, as min(150, 4n + 60) for n workers without ammo, and read
    * through getShotCount.
    */
   private int pendingStateIndex;
   /**
    * Time of the last gloat, read through getLastSpeechTime to keep gloats at least 1000 ms apart.
    */
   private long lastSyncTime;
   /**
    * updatePosition checks the player's position for validity only when this throttle reports
    * elapsed, so the map queries do not run on every update.
    */
   private Throttle moveThrottle = new Throttle(500);
   /**
    * Written in computeSearchWindow during an execution shot and read back there for ordinary
    * shots; getAngleBounds returns the same object.
    */
   private HumanPlayer.AngleRange aimBounds = new HumanPlayer.AngleRange();
   private int armyCount;
   /**
    * Velocity captured at the last relocation. updatePosition skips the whole update while the
    * position and the velocity still equal what was recorded then.
    */
   private float offsetX;
   private float offsetY;
   /**
    * Its lock guards cash and trackedCounter. Values registered with it are read through suppliers
    * when syncAndGetCount calls verify.
    */
   private ChecksumRegistry propertyStore = new ChecksumRegistry();
   private volatile PlayerAssigner<AbstractPlayer> callbackTarget;
   /**
    * Set only when startDrivingRoute builds a route, and cleared at the start of every attempt and
    * whenever the driving state has no route; getDriveOrientation returns it only while a route
    * exists.
    */
   private volatile Orientation driveOrientation;

    /**
     * Milliseconds.
     */
    private static final int POINTING_REFRACTORY_PERIOD_SCALED = 1000;

    /**
     * Milliseconds.
     */
    private static final int DRAW_REQUEST_TIME_TOLERANCE = 100;

    /**
     * Delay in milliseconds before the check that runs after an execution's last shot; the worker
     * must be dead by then.
     */
    private static final int SKILL_EXECUTION_TIME = 3000;

    /**
     * Adds one overload per execution state. applyStateTransition picks the overload from the
     * runtime class of the next state. A null return means the state is not overridden, and
     * AbstractPlayer's own handling applies.
     */
    private abstract static class StateManagerHuman extends AbstractPlayer.StateManager {
        abstract CharacterState manageState(CharacterState currentState, HumanStateExecutionDrawWeapon drawing);

        abstract CharacterState manageState(CharacterState currentState, HumanStateExecutionPointing pointing);

        abstract CharacterState manageState(CharacterState currentState, HumanStateExecutionRunToSpot spot);

        abstract CharacterState manageState(CharacterState currentState, HumanStateExecutionShooting shooting);
    }

    /**
     * A shooting state on foot that remembers the worker being executed; computeSearchWindow aims
     * every shot of this state at that worker's hitbox.
     */
    private static class HumanStateExecutionShooting extends AbstractPlayer.StateShootingNoVehicle {
        private Gangster worker;

        public HumanStateExecutionShooting(AbstractPlayer player, WeaponType type, Gangster worker) {
            super(player, type);
            this.worker = worker;
        }
    }

    /**
     * An armed idle state used twice in an execution. With executionCompleted false it waits out
     * the pointing period before firing; with true it waits for the player to walk away after the
     * shot.
     */
    private static class HumanStateExecutionPointing extends AbstractPlayer.StateIdleWithWeaponNoVehicle {
        private Gangster worker;
        private Position workerOriginalPosition_;
        private volatile boolean executionCompleted;
        private Position playerPosition;
        private volatile long startTime;

        public HumanStateExecutionPointing(AbstractPlayer player, Gangster worker, Position workerOriginalPosition_,
                boolean executionCompleted) {
            super(player);
            this.worker = worker;
            this.workerOriginalPosition_ = workerOriginalPosition_;
            this.executionCompleted = executionCompleted;
            // The player position is copied from MapScreen's player, not from the constructor's
            // player argument, so later equals checks detect any movement of that player.
            playerPosition = new Position(MapScreen.getInstance().getPlayer().getCenterPosition());
            // Wall-clock milliseconds, compared against POINTING_REFRACTORY_PERIOD_SCALED in
            // manageState.
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * The drawing state of an execution; it carries the worker and where the worker stood, so
     * manageState can abort if the worker has moved.
     */
    private static class HumanStateExecutionDrawWeapon extends AbstractPlayer.StateDrawingNoVehicle {
        private Gangster worker;
        private Position workerOriginalPosition_;

        public HumanStateExecutionDrawWeapon(AbstractPlayer player, Gangster worker, Position workerOriginalPosition_) {
            super(player);
            this.worker = worker;
            this.workerOriginalPosition_ = workerOriginalPosition_;
        }
    }

    /**
     * An idle state entered while the player runs toward a worker. routeComplete is set by the
     * route's completion callback in orderRunToSpot.
     */
    private static class HumanStateExecutionRunToSpot extends AbstractPlayer.StateIdle {
        private boolean routeComplete;
        private Gangster worker;
        private Position workerOriginalPosition_;

        public HumanStateExecutionRunToSpot(AbstractPlayer player, Gangster worker) {
            super(player);
            this.worker = worker;
            // The worker's position is copied when the run starts; later equals checks against
            // this copy show whether the worker has moved since.
            workerOriginalPosition_ = new Position(worker.getCenterPosition());
        }
    }

    /**
     * Returns null for all of AbstractPlayer's states apart from idle, the two idle-with-weapon
     * states and driving, so AbstractPlayer resolves every other transition. The four execution
     * overloads drive the execution sequence.
     */
    private StateManagerHuman humanStateManager = new StateManagerHuman() {
        @Override
        CharacterState manageState(CharacterState currentState, StateShootingInVehicle sv) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState, StateOffscreen so) {
            return null;
        }

        @Override
        CharacterState manageState(
                CharacterState currentState, StateShootingNoVehicle sm) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState,
                                   StateDrawingInVehicle drawingInVehicle) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState,
                                   StateDrawingNoVehicle drawingNoVehicle) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState,
                                   StateHolsteringInVehicle holsteringInVehicle) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState,
                                   StateHolsteringNoVehicle holsteringNoVehicle) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState,
                                   StateTransacting transacting) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState,
                                   StateInjuryFlynching injuryFlynching) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState,
                                   StateHitByVehicle hitByVehicle) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState,
                                   StateDeadFalling deadFalling) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState,
                                   StateDeadDyingComplete deadDyingComplete) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState,
                                   StateWaitingForTransaction waitingForTransaction) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState, StateIdle idle) {
            // With a previous state present, the result comes from getTransition toward the
            // run-to-spot class; without one, a pending draw request is served.
            if (currentState != null) return getTransition(currentState, HumanStateExecutionRunToSpot.class);
            if (idle.drawWeaponRequested) {
                // The flag is cleared before the state is built, so a request fires once even when
                // createDrawingState returns null because canBuy is false.
                idle.drawWeaponRequested = false;
                // autoPlacement true keeps the camera from panning and hack true leaves the
                // drawing state's animation sequence unset.
                return (CharacterState) createDrawingState(null, null, null, true, true);
            }

            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState,
                                   StateIdleInVehicle stateIdleInVehicle) {
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState, StateIdleWithWeaponInVehicle siwv) {
            // Entering a weapon-ready state in a vehicle pauses MapScreen; the null return still
            // leaves the choice of state to AbstractPlayer.
            MapScreen.getInstance().setPaused(true, null);
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState,
                                   StateIdleWithWeaponNoVehicle siwm) {
            // The same pause applies on foot; it runs for every transition into this state,
            // including the fallbacks of an aborted execution.
            MapScreen.getInstance().setPaused(true, null);
            return null;
        }

        @Override
        CharacterState manageState(CharacterState currentState, StateDriving driving) {
            // Only the driver manages the route. A settled vehicle drops its route first, and
            // without a route driveOrientation is cleared, so getDriveOrientation reports nothing.
            if (driving.driver) {
                if (getVehicle().isSettled())
                    driving.setRoute(null);

                if (driving.getRoute() == null) {
                    /* Reset orientation */
                    driveOrientation = null;
                }
            }
            return null;
        }

        @Override
        CharacterState manageState(
                CharacterState currentState, HumanStateExecutionShooting shooting) {
            // With a previous state, getTransition supplies the next state. It is used at once
            // unless the previous state is an execution shot whose minimal animation is still
            // playing, so a shot in progress is not cut short.
            if (currentState != null) {
                CharacterState nextState = getTransition(currentState,
                        HumanStateExecutionShooting.class);

                if (!currentState.getClass().equals(HumanStateExecutionShooting.class)
                        || shooting.isMinimalAnimationComplete()) {

                    return nextState;
                }
            }

            // Stays in this state while the sequence still runs and the player stands still or the
            // animation is unfinished, or while fewer shots than the burst size are active.
            // Example: burst size 3 with 1 active shot keeps the execution firing.
            if (!shooting.isNoSequenceOrComplete() && (getRoute() == null && getVelocity().getX() == 0.0f
                    && getVelocity().getY() == 0.0f || !shooting.isMinimalAnimationComplete())
                    || shooting.getCurrentShotSequence().activeCount < getWeaponType().getBurstSize()) {

                // A follow-up shot starts only when the last sequence is complete, the burst is
                // not full and more than DRAW_REQUEST_TIME_TOLERANCE (100 ms) passed since it
                // began. Example: burst 3, 1 active, 150 ms elapsed fires again; at 80 ms it waits
                // another update.
                if (shooting.isNoSequenceOrComplete()
                        && shooting.getCurrentShotSequence().activeCount < getWeaponType().getBurstSize()
                        && System.currentTimeMillis() - shooting.getCurrentShotSequence().startTime > DRAW_REQUEST_TIME_TOLERANCE) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(84L), 'r', (char) (int) Math.abs(105.0), 'g',
                            (char) (int) Math.abs(103.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F),
                            'i', (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(110.0), (char) Math.abs(101), (char) (int) Math.abs(120L),
                            (char) (int) Math.abs(116L), (char) Math.abs(32), (char) (int) Math.abs(115.0F),
                            (char) (int) Math.abs(104.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0),
                            ' ', (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(32.0F), (char) Math.abs(98),
                            (char) (int) Math.abs(117.0), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(115.0),
                            (char) (int) Math.abs(116.0F), (char) (int) Math.abs(44.0F), ' ', 's',
                            (char) (int) Math.abs(101.0F), 'q', (char) Math.abs(117), 'e', (char) (int) Math.abs(110.0),
                            (char) Math.abs(99), (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(61.0F), ' '}) + shooting.getCurrentShotSequence());
                    // The follow-up reuses the sequence's targets and sequence and wraps them in a
                    // fresh execution shooting state for the same worker.
                    return (CharacterState) createShootingState(shooting.getCurrentShotSequence().players,
                            shooting.getCurrentShotSequence(),
                            new HumanStateExecutionShooting(shooting.character, getWeaponType(), shooting.worker));
                }
                // Waiting: null keeps the current shooting state.
                return null;
            }

            // Reached when the burst is full and the sequence is done or the player moved; a log
            // entry is written before the finishing steps.
            Log.debug(new String(new char[]{(char) (int) Math.abs(87.0), (char) (int) Math.abs(111L),
                    (char) (int) Math.abs(114L), 'k', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(32.0), 'e', (char) Math.abs(120), (char) (int) Math.abs(101.0F), 'c',
                    (char) (int) Math.abs(117.0F), (char) (int) Math.abs(116L), (char) Math.abs(105), 'o',
                    (char) (int) Math.abs(110.0F), ' ', (char) (int) Math.abs(115.0F), (char) Math.abs(104), 'o',
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F), 's', 'e', (char) (int) Math.abs(113L),
                    'u', (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0F), 'c', (char) (int) Math.abs(101L),
                    ' ', 'c', (char) (int) Math.abs(111L), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(112L),
                    (char) (int) Math.abs(108L), 'e', 't', 'e', (char) (int) Math.abs(44.0F), (char) Math.abs(32),
                    (char) Math.abs(114), (char) (int) Math.abs(101L), 't', (char) Math.abs(117),
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(110.0F), 'i', (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(116L), 'o',
                    (char) (int) Math.abs(32.0), 'i', 'd', (char) Math.abs(108), (char) (int) Math.abs(101L),
                    (char) Math.abs(32), 's', (char) Math.abs(116), 'a', (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(99.0F), 'e'}));
            // Runs SKILL_EXECUTION_TIME (3000 ms) later. A worker that is still alive makes onTick
            // throw before killWorkerExecution is reached; a dead worker is finalised by
            // killWorkerExecution.
            new ScheduledTask() {
                @Override
                public void onTick() {
                    if (!shooting.worker.isDead())
                        throw new IllegalStateException(new String(new char[]{(char) Math.abs(69), 'x',
                                (char) (int) Math.abs(101L), (char) (int) Math.abs(99.0), 'u',
                                (char) (int) Math.abs(116.0F), 'e', 'd', (char) Math.abs(32),
                                (char) (int) Math.abs(119.0), (char) (int) Math.abs(111.0), 'r', 'k', 'e',
                                (char) (int) Math.abs(114L), ' ', (char) Math.abs(119), (char) (int) Math.abs(97.0F),
                                (char) Math.abs(115), (char) (int) Math.abs(32.0), (char) (int) Math.abs(110L), 'o',
                                't', (char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0), (char) Math.abs(101),
                                (char) (int) Math.abs(97.0), 'd', (char) (int) Math.abs(32.0F), 'w',
                                (char) (int) Math.abs(104L), 'e', (char) (int) Math.abs(110.0F), (char) Math.abs(32),
                                (char) (int) Math.abs(116.0), (char) (int) Math.abs(114L), (char) Math.abs(121),
                                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L), (char) Math.abs(103),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0),
                                (char) (int) Math.abs(32L), 'f', 'i', (char) Math.abs(110), (char) Math.abs(97), 'l',
                                (char) (int) Math.abs(105L), (char) (int) Math.abs(122.0F),
                                (char) (int) Math.abs(101.0F), (char) Math.abs(44), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(119.0F), (char) Math.abs(111), 'r', 'k',
                                (char) (int) Math.abs(101.0F), 'r', ' ', '=', (char) (int) Math.abs(32.0)})
                                + String.valueOf(shooting.worker) + new String(new char[0]));
                    shooting.worker.killWorkerExecution();
                }
            }.scheduleIn(SKILL_EXECUTION_TIME);

            // A null original position and executionCompleted true skip the firing branch of the
            // pointing handler, so the state only waits for the player to move away.
            return new HumanStateExecutionPointing(shooting.character, shooting.worker, null, true);
        }

        @Override
        CharacterState manageState(
                CharacterState currentState, HumanStateExecutionPointing pointing) {
            // With a previous state, the next state comes from getTransition toward the execution
            // shooting class.
            if (currentState != null) return getTransition(currentState, HumanStateExecutionShooting.class);

            // Fire or give up once the pointing period is over.
            if (!pointing.executionCompleted
                    && System.currentTimeMillis() - pointing.startTime > POINTING_REFRACTORY_PERIOD_SCALED) {
                // Fires only if the worker is idle at the position recorded when the execution
                // began and the player has not moved since pointing started; Position.equals
                // compares the stored coordinates.
                if (pointing.worker.getCurrentState() instanceof StateIdle
                        && pointing.worker.getCenterPosition().equals(pointing.workerOriginalPosition_)
                        && pointing.playerPosition.equals(getCenterPosition())) {
                    Log.debug(new String(new char[]{(char) Math.abs(87), (char) (int) Math.abs(97.0F),
                            (char) (int) Math.abs(105L), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L),
                            (char) (int) Math.abs(110.0), 'g', ' ', 'c', (char) Math.abs(111), 'm',
                            (char) Math.abs(112), 'l', 'e', (char) (int) Math.abs(116.0F), (char) Math.abs(101),
                            (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F), 'f', 'i',
                            (char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F),
                            'g', (char) (int) Math.abs(32.0), (char) Math.abs(115), 'h', (char) (int) Math.abs(111L),
                            (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0), 'o',
                            'r', ' ', (char) (int) Math.abs(101L), (char) Math.abs(120), (char) Math.abs(101),
                            (char) Math.abs(99), (char) (int) Math.abs(117.0F), 't', (char) (int) Math.abs(105L),
                            (char) (int) Math.abs(111.0F), (char) Math.abs(110)}));

                    // The shot targets a one-element list holding the worker, with no existing
                    // shot sequence.
                    final List<AbstractPlayer> workers = new ArrayList<AbstractPlayer>();
                    workers.add(pointing.worker);

                    HumanStateExecutionShooting shooting = new HumanStateExecutionShooting(pointing.character, getWeaponType(), pointing.worker);
                    return (CharacterState) createShootingState(workers, null, shooting);
                } else {
                    Log.debug(new String(new char[]{'T', (char) (int) Math.abs(97.0F), 'r', 'g', 'e', (char) Math.abs(116),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(119L), (char) (int) Math.abs(111.0), 'r',
                            (char) Math.abs(107), (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0),
                            (char) Math.abs(32), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114L),
                            (char) Math.abs(32), (char) Math.abs(112), 'l', (char) (int) Math.abs(97L),
                            (char) (int) Math.abs(121.0), (char) Math.abs(101), (char) (int) Math.abs(114.0),
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(109L), (char) Math.abs(111),
                            (char) Math.abs(118), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F),
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(119.0F), 'h', (char) (int) Math.abs(105L),
                            (char) (int) Math.abs(108.0F), 'e', (char) (int) Math.abs(32.0), (char) (int) Math.abs(119L),
                            'a', 'i', 't', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F),
                            (char) (int) Math.abs(103.0F), ' ', 't', 'o', (char) Math.abs(32), (char) (int) Math.abs(102L),
                            (char) (int) Math.abs(105L), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101L), ',',
                            ' ', 'a', (char) (int) Math.abs(98.0), (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(114.0), 't', (char) Math.abs(105), 'n', (char) (int) Math.abs(103.0),
                            (char) Math.abs(32), (char) (int) Math.abs(101L), (char) (int) Math.abs(120.0),
                            (char) (int) Math.abs(101.0F), (char) Math.abs(99), 'u', (char) (int) Math.abs(116.0F), 'i',
                            (char) Math.abs(111), (char) (int) Math.abs(110.0)}));
                    // Otherwise the execution is dropped and the player keeps the weapon drawn.
                    return new AbstractPlayer.StateIdleWithWeaponNoVehicle(pointing.character);
                }
            }

            // Return to idle if the player has moved after the execution.
            if (pointing.executionCompleted && !pointing.playerPosition.equals(getCenterPosition())) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(80.0F), (char) (int) Math.abs(108.0),
                        (char) Math.abs(97), (char) (int) Math.abs(121.0F), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(114.0F), ' ', 'm', (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(118.0), (char) Math.abs(101), (char) (int) Math.abs(100L),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0F), 'f', (char) (int) Math.abs(116.0F),
                        (char) (int) Math.abs(101.0), (char) Math.abs(114), (char) Math.abs(32), 'e',
                        (char) (int) Math.abs(120.0), (char) (int) Math.abs(101.0), 'c', (char) (int) Math.abs(117L),
                        (char) Math.abs(116), 'i', (char) Math.abs(111), (char) (int) Math.abs(110.0F),
                        (char) Math.abs(44), (char) Math.abs(32), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(110.0F), 'd', (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F),
                        (char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(101.0F), 'x',
                        (char) (int) Math.abs(101L), 'c', (char) (int) Math.abs(117.0F), (char) Math.abs(116),
                        (char) (int) Math.abs(105.0), 'o', (char) (int) Math.abs(110L), ' ',
                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0)}));
                return new AbstractPlayer.StateIdleWithWeaponNoVehicle(pointing.character);
            }

            // Null keeps the pointing state while the pointing period is still running.
            return null;
        }

        @Override
        CharacterState manageState(
                CharacterState currentState, HumanStateExecutionRunToSpot spot) {
            // With a previous state, the next state comes from getTransition toward the execution
            // drawing class.
            if (currentState != null) return getTransition(currentState, HumanStateExecutionDrawWeapon.class);

            // Nothing happens until the route's completion callback has set routeComplete.
            if (spot.routeComplete) {
                if (spot.worker.getCurrentState() instanceof StateIdle
                        && spot.worker.getCenterPosition().equals(spot.workerOriginalPosition_)) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(82.0), 'e', (char) Math.abs(97),
                            (char) (int) Math.abs(99.0F), (char) (int) Math.abs(104.0), (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(100.0F), ' ', (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(120.0F), 'e', (char) (int) Math.abs(99.0F),
                            (char) (int) Math.abs(117.0), 't', (char) Math.abs(105), (char) (int) Math.abs(111.0), 'n',
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(112.0),
                            (char) Math.abs(111), (char) (int) Math.abs(116L), (char) (int) Math.abs(44L), ' ',
                            (char) (int) Math.abs(100L), 'r', 'a', (char) (int) Math.abs(119.0),
                            (char) (int) Math.abs(105L), (char) Math.abs(110), 'g', (char) (int) Math.abs(32.0),
                            (char) Math.abs(119), 'e', (char) (int) Math.abs(97L), 'p', (char) (int) Math.abs(111.0),
                            (char) (int) Math.abs(110.0F)}));

                    // The player turns to the worker's center before drawing, so the drawing
                    // animation faces the target.
                    faceTowards(new Position(spot.worker.getCenterX2(), spot.worker.getCenterY2()));

                    // The worker is passed as owner, autoPlacement true keeps the camera still and
                    // hack false sets the draw animation. When canBuy is false the cast yields
                    // null and AbstractPlayer resolves the state.
                    CharacterState characterState = (CharacterState) createDrawingState(null, spot.worker,
                            new HumanStateExecutionDrawWeapon(spot.character, spot.worker,
                                    spot.workerOriginalPosition_), true, false);
                    return characterState;
                } else {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(82L), 'e', (char) Math.abs(97), 'c',
                            (char) (int) Math.abs(104L), (char) (int) Math.abs(101.0F), 'd', (char) (int) Math.abs(32.0F),
                            'e', 'x', (char) (int) Math.abs(101L), 'c', (char) (int) Math.abs(117L), 't',
                            (char) (int) Math.abs(105L), 'o', 'n', ' ', (char) (int) Math.abs(115L),
                            (char) (int) Math.abs(112.0F), 'o', (char) (int) Math.abs(116L), ' ',
                            (char) (int) Math.abs(98.0), 'u', 't', (char) (int) Math.abs(32.0F), 't',
                            (char) (int) Math.abs(97.0), (char) Math.abs(114), 'g', (char) Math.abs(101),
                            (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(119.0), 'o',
                            (char) Math.abs(114), (char) (int) Math.abs(107L), (char) (int) Math.abs(101L), 'r', ' ',
                            (char) (int) Math.abs(109.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(118.0),
                            (char) Math.abs(101), (char) (int) Math.abs(100.0F), ',', (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(97.0), (char) (int) Math.abs(98.0F), (char) (int) Math.abs(111L),
                            (char) (int) Math.abs(114.0), (char) Math.abs(116), (char) (int) Math.abs(105.0), 'n', 'g',
                            (char) (int) Math.abs(32.0), 'e', 'x', (char) Math.abs(101), 'c', (char) (int) Math.abs(117.0),
                            't', 'i', 'o', (char) (int) Math.abs(110.0)}));
                    // No weapon was drawn on this path, so the player returns to plain idle rather
                    // than armed idle.
                    return new StateIdle(spot.character);
                }
            }

            return null;
        }

        @Override
        CharacterState manageState(
                CharacterState currentState,
                HumanStateExecutionDrawWeapon drawing) {
            // With a previous state this handler defers to AbstractPlayer.
            if (currentState != null) return null;

            // Waits until the draw animation sequence is absent or finished.
            if (!drawing.isNoSequenceOrComplete()) return null;

            String message;

            if (drawing.worker.getCurrentState() instanceof StateIdle
                    && drawing.worker.getCenterPosition().equals(drawing.workerOriginalPosition_)) {
                // Only point at the worker when the weapon needs no ammo or still has some.
                if (getWeaponType().getAmmo() == null || getAmmoCount(getWeaponType().getAmmo()) > 0) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(68.0F), 'r', (char) Math.abs(97), 'w',
                            (char) (int) Math.abs(32.0F), (char) Math.abs(115), (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(113.0F), 'u', (char) Math.abs(101), (char) (int) Math.abs(110.0),
                            'c', 'e', ' ', (char) (int) Math.abs(102L), (char) Math.abs(111),
                            (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0), 'e',
                            (char) (int) Math.abs(120L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(99.0F),
                            (char) (int) Math.abs(117.0F), (char) (int) Math.abs(116.0), (char) Math.abs(105),
                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(110L), (char) Math.abs(32), 'c',
                            'o', 'm', (char) (int) Math.abs(112L), 'l', 'e', 't', (char) (int) Math.abs(101.0F),
                            (char) Math.abs(44), (char) (int) Math.abs(32.0), 's', (char) Math.abs(116),
                            (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0F),
                            (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105L), (char) (int) Math.abs(110L),
                            (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F), 'r',
                            (char) (int) Math.abs(101L), 'a', 'd', (char) (int) Math.abs(121.0F)}));

                    // The speech is built from the worker's phrases, but each bubble is anchored
                    // to this player.
                    MapScreen.getInstance().sendMessage(createSpeech(drawing.worker.getPhrases(), new Mapper<String, SpeechBubble>() {

                        @Override
                        public SpeechBubble perform(String message) {
                            return new SpeechBubble(message, HumanPlayer.this);
                        }
                    }));

                    // Worker and player turn to face each other before pointing begins.
                    drawing.worker.faceTowards(HumanPlayer.this);
                    faceTowards(drawing.worker);

                    // executionCompleted false starts the pointing wait measured from this state's
                    // creation.
                    return new HumanStateExecutionPointing(drawing.character, drawing.worker, drawing.workerOriginalPosition_, false);
                } else {
                    // The out-of-ammo dialog is shown and a message kept for the shared log line
                    // below.
                    showInfoDialog();
                    message = new String(new char[]{(char) (int) Math.abs(68L), 'r', (char) (int) Math.abs(97.0F),
                            (char) (int) Math.abs(119.0), (char) (int) Math.abs(32L), 's',
                            (char) (int) Math.abs(101.0F), (char) Math.abs(113), 'u', (char) (int) Math.abs(101L),
                            (char) (int) Math.abs(110L), (char) (int) Math.abs(99.0F), (char) Math.abs(101),
                            (char) Math.abs(32), (char) Math.abs(102), 'o', (char) (int) Math.abs(114L),
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(120.0),
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(99L), 'u', (char) (int) Math.abs(116L),
                            'i', (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0F),
                            (char) (int) Math.abs(32L), 'c', (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(109.0F), (char) (int) Math.abs(112.0), (char) (int) Math.abs(108.0),
                            'e', 't', 'e', (char) (int) Math.abs(32.0), (char) (int) Math.abs(98.0F),
                            (char) Math.abs(117), (char) Math.abs(116), (char) (int) Math.abs(32.0),
                            (char) Math.abs(111), (char) Math.abs(117), (char) (int) Math.abs(116L),
                            (char) (int) Math.abs(32.0F), 'o', 'f', ' ', (char) (int) Math.abs(97L),
                            (char) (int) Math.abs(109L), 'm', (char) Math.abs(111), (char) Math.abs(44),
                            (char) (int) Math.abs(32.0F), (char) Math.abs(97), (char) (int) Math.abs(98.0F),
                            (char) (int) Math.abs(111L), 'r', (char) Math.abs(116), 'i', (char) (int) Math.abs(110.0F),
                            'g', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(120.0), 'e', (char) (int) Math.abs(99.0F),
                            (char) (int) Math.abs(117.0), (char) Math.abs(116), (char) (int) Math.abs(105.0),
                            (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0F)});
                }
            } else {
                // The worker left idle or moved, so only a message is prepared and the execution
                // ends below.
                message = new String(new char[]{(char) (int) Math.abs(68.0), (char) (int) Math.abs(114.0),
                        (char) (int) Math.abs(97.0), 'w', ' ', (char) (int) Math.abs(115L), (char) Math.abs(101),
                        (char) Math.abs(113), (char) (int) Math.abs(117L), 'e', (char) Math.abs(110), 'c',
                        (char) (int) Math.abs(101.0F), (char) Math.abs(32), (char) (int) Math.abs(102L),
                        (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0), (char) Math.abs(32),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(120.0), 'e', (char) (int) Math.abs(99.0),
                        (char) (int) Math.abs(117.0F), 't', (char) Math.abs(105), (char) Math.abs(111), 'n',
                        (char) (int) Math.abs(32.0F), 'c', (char) Math.abs(111), (char) (int) Math.abs(109L), 'p',
                        (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(116L),
                        (char) Math.abs(101), ' ', (char) (int) Math.abs(98L), (char) (int) Math.abs(117.0), 't',
                        ' ', (char) (int) Math.abs(116.0F), 'a', (char) (int) Math.abs(114L),
                        (char) (int) Math.abs(103L), (char) Math.abs(101), (char) (int) Math.abs(116L),
                        (char) (int) Math.abs(32L), (char) Math.abs(119), 'o', (char) (int) Math.abs(114L), 'k',
                        (char) (int) Math.abs(101.0F), 'r', ' ', (char) (int) Math.abs(109L), (char) Math.abs(111),
                        (char) Math.abs(118), (char) (int) Math.abs(101.0), (char) (int) Math.abs(100L),
                        (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(98.0F), (char) (int) Math.abs(111L), 'r', 't',
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(101.0), 'x', (char) Math.abs(101),
                        (char) (int) Math.abs(99L), (char) (int) Math.abs(117.0F), 't',
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0F)});
            }

            // Both failure paths end here. The execution is dropped and the player keeps the
            // weapon drawn.
            Log.debug(message);

            // Both failure paths land in armed idle on foot, which also pauses MapScreen through
            // the idle-with-weapon handler.
            return new AbstractPlayer.StateIdleWithWeaponNoVehicle(drawing.character);
        }
    };

	private long lastUpdateTime;

	/**
	 * findTargetPlayers clears and refills this one list on every call and returns it, so a list
	 * received from an earlier call changes on the next call.
	 */
	private List<AbstractPlayer> companions = new ArrayList<AbstractPlayer>();

	private Profile profile;

	private MapInstanceAbstract.MapQueryAbstract mapQuery;

	/**
	 * Its active flag is what isActive reports. assign sets it, and a drug sale holds it active
	 * from the payment until the deal ends.
	 */
	private ToggleTimer actionLock;

	private Position lastPosition;

	/**
	 * The player starts in an idle state with no owner, both map query fields point at the map's
	 * query, and listeners are registered for clash and pair events.
	 */
	public HumanPlayer(Profile user, MapInstanceAbstract mapInstance)
	{
		super(user, new AbstractPlayer.StateIdle(null), mapInstance);

		this.profile = user;

		// A chained assignment: mapQuery5 and mapQuery end up holding the same query object.
		mapQuery5 = mapQuery = mapInstance.getMapQuery();

		actionLock = new ToggleTimer(4000);
		// The first updatePosition compares against (0, 0) with zero velocity until
		// relocateToFreeSpace records a real position.
		lastPosition4 = new Position(0, 0);

		// Clashes with any character other than a pedestrian trigger resolveEngagement 3000 ms
		// later, giving the fight time to play out first.
		addListener(PlayerClashEvent.subscribe(new PlayerClashEvent.Handler()
		{
			@Override
			public void onPlayerClash(PlayerClashEvent event)
			{
				// Clashes with pedestrians are not resolved
				if(event.getPlayer() instanceof Pedestrian || event.getPlayer() instanceof RemotePedestrian) return;

				new ScheduledTask()
				{
					@Override
					public void onTick()
					{
						resolveEngagement();
					}
				}.scheduleIn(3000);
			}
		}, false));

		// A pair event resolves engagements at once, without the delay used for clashes.
		addListener(PlayerPairEvent.subscribe(new PlayerPairEvent.Handler()
		{
			@Override
			public void onPlayerPair(PlayerPairEvent event)
			{
				Log.debug(new String(new char[]{(char) (int) Math.abs(72.0), 'a', (char) Math.abs(110), (char) Math.abs(100),
						(char) (int) Math.abs(108.0F), (char) (int) Math.abs(105.0F), 'n', 'g',
						(char) (int) Math.abs(32L), 'f', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(103.0F),
						'h', (char) (int) Math.abs(116L), ' ', 'e', 'x', (char) (int) Math.abs(112.0),
						(char) (int) Math.abs(105.0), 'r', (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F),
						(char) (int) Math.abs(32L), (char) (int) Math.abs(101L), (char) (int) Math.abs(118L),
						(char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116L)}));
				resolveEngagement();
			}
		}, false));

		// Only logs when the profile already has a vehicle; the vehicle is not entered here.
		if(user.getVehicle() != null)
			Log.debug(new String(new char[]{(char) Math.abs(72), (char) Math.abs(117), (char) (int) Math.abs(109.0F), 'a',
					'n', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112L), (char) (int) Math.abs(108L), 'a',
					(char) (int) Math.abs(121.0F), (char) (int) Math.abs(101L), (char) Math.abs(114),
					(char) (int) Math.abs(32L), 'e', (char) (int) Math.abs(110.0F), 't', 'e', 'r',
					(char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), (char) Math.abs(103),
					(char) (int) Math.abs(32.0), (char) Math.abs(118), (char) (int) Math.abs(101L), 'h',
					(char) (int) Math.abs(105.0), 'c', (char) (int) Math.abs(108.0F), 'e', (char) (int) Math.abs(32.0),
					(char) Math.abs(111), (char) Math.abs(110), (char) (int) Math.abs(32L), (char) (int) Math.abs(99.0),
					'o', 'n', (char) (int) Math.abs(115.0), 't', 'r', (char) (int) Math.abs(117.0F),
					(char) (int) Math.abs(99.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0),
					(char) (int) Math.abs(111L), (char) Math.abs(110)}));
	}

	/**
	 * adaptiveMode true keeps (rowIndex, colIndex) as (x, y), and false swaps them.
	 * startDrivingRoute passes the position along the road first and the lane offset second:
	 * horizontally (500, 240) stays (500, 240), vertically it becomes (240, 500).
	 */
	private Route.WayPoint makeWayPoint(int rowIndex, int colIndex, boolean adaptiveMode)
	{
		return new Route.WayPoint(adaptiveMode ? rowIndex : colIndex, adaptiveMode ? colIndex : rowIndex);
	}

	/**
	 * Removes one round from the first ammo entry of the given type. A count of 1 removes the
	 * entry, so getAmmoCount then returns 0; larger counts drop by one, never below 0. A type with
	 * no entry changes nothing.
	 */
	private void consumeAmmo(AmmoType type)
	{
		Iterator<AmmoCount> iterator = getProfile().getAmmo().iterator();
		while(iterator.hasNext())
		{
			AmmoCount thisAmmo = iterator.next();
			if(!thisAmmo.getAmmo().equals(type)) continue;
			if(thisAmmo.getCount() == 1) iterator.remove();
			else thisAmmo.setCount(Math.max(0, thisAmmo.getCount() - 1));
			break;
		}

		// Ammo of the equipped weapon changed, update the HUD
		if(type.equals(getWeaponType().getAmmo()))
			MapScreen.getInstance().getMiniMap().requestRedraw();
	}

	/**
	 * Shown when the equipped weapon has no rounds left; the dialog cannot be suspended.
	 */
	private void showInfoDialog()
	{
		final TimedDialog dialog = new TimedDialog(new String(new char[]{'O', (char) Math.abs(117), 't',
				(char) (int) Math.abs(32L), 'o', (char) (int) Math.abs(102L), (char) (int) Math.abs(32.0), 'a',
				(char) (int) Math.abs(109.0F), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(111.0F),
				(char) Math.abs(33)}));
		dialog.setSuspendable(false);
		dialog.addToScreen();
	}

	/**
	 * The sprite theme name passed to SpriteFactory in createSpriteResource.
	 */
	public final static String				THEME_NAME				= new String(new char[]{'p', (char) Math.abs(108),
			(char) Math.abs(97), 'y', (char) (int) Math.abs(101L), (char) (int) Math.abs(114L),
			(char) (int) Math.abs(48.0F), (char) (int) Math.abs(49L)});

	private AbstractPlayer					referencePlayer;

	private long							timestamp;

	private int								counter;

	// Builds the drawing state; when drawing is allowed, the state picks a target to face once entered.
	private AbstractPlayer.IStateDrawing createDrawingState(final List<AbstractPlayer> players,
			final AbstractPlayer owner, final AbstractPlayer.IStateDrawing state, final boolean autoPlacement,
			final boolean hack) {
		// The log line ends with the player count, or a fixed text when the list is null.
		Log.debug(new String(new char[]{(char) (int) Math.abs(80L), (char) (int) Math.abs(108L),
				(char) Math.abs(97), 'y', 'e', (char) (int) Math.abs(114L), ' ', (char) Math.abs(100),
				(char) Math.abs(114), 'a', (char) Math.abs(119), (char) (int) Math.abs(105.0F), (char) Math.abs(110),
				'g', (char) (int) Math.abs(32.0), 'w', (char) (int) Math.abs(101.0F), 'a', (char) (int) Math.abs(112L),
				'o', 'n', ',', (char) (int) Math.abs(32L), 'e', (char) (int) Math.abs(110L), (char) Math.abs(101), 'm',
				'i', 'e', (char) (int) Math.abs(115L), (char) (int) Math.abs(32L), 'i', 'n',
				(char) (int) Math.abs(32.0F), (char) (int) Math.abs(118.0), (char) (int) Math.abs(105.0F),
				(char) (int) Math.abs(101.0F), 'w', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(111.0), 'r',
				't', (char) (int) Math.abs(32.0), 's', (char) Math.abs(105), (char) Math.abs(122), (char) Math.abs(101),
				(char) Math.abs(61)})
				+ (players != null ? String.valueOf(players.size()) : new String(new char[]{(char) (int) Math.abs(48L)}))
				+ new String(new char[]{(char) (int) Math.abs(46L)}));
		// Without a caller-supplied state, the state fits the situation: seated drawing in a
		// vehicle, or drawing on foot. An execution passes its own drawing state.
		final AbstractPlayer.IStateDrawing draw;
		if (state == null) {
			if (getVehicle() != null) {
				draw = new AbstractPlayer.StateDrawingInVehicle(getVehicle(), getSeat());
			} else {
				draw = new AbstractPlayer.StateDrawingNoVehicle(this);
			}
		} else {
			draw = state;
		}
		// Drawing needs canBuy. Otherwise the method logs and returns null, which drawTargets
		// ignores and manageState passes on as null.
		if (canBuy()) {
			final AbstractPlayer.CharacterState character = (AbstractPlayer.CharacterState) draw;
			// Everything in this callback runs once the drawing state has been entered, not when
			// it is built, and it edits the caller's players list.
			character.addAfterEnterCallback(new CallbackParam<AbstractPlayer.CharacterState>() {
				@Override
				public void perform(final AbstractPlayer.CharacterState param) {
					if (players != null) {
						for (final Iterator<AbstractPlayer> iter = players.iterator(); iter.hasNext();) {
							final AbstractPlayer player = iter.next();
							// Removes remote players in an assist relation: without a session,
							// those whose own mission is ASSIST; in an ASSIST session, those with
							// no mission or an ASSIST mission. All other remote players stay as
							// targets.
							if (player instanceof MultiplayerRemotePlayer) {
								final MultiplayerRemotePlayer mp = (MultiplayerRemotePlayer) player;
								if (MultiplayerManager.getInstance().getCurrentSession() != null
										|| mp.getMission() == null
										|| !mp.getMission().getMissionType().equals(MissionType.ASSIST)) {
									if (MultiplayerManager.getInstance().getCurrentSession() == null) {
										continue;
									}
									if (!MultiplayerManager.getInstance().getCurrentSession().getMissionType().equals(MissionType.ASSIST)
											|| mp.getMission() != null
											&& !mp.getMission().getMissionType().equals(MissionType.ASSIST)) {
										continue;
									}
								}
								Log.debug(new String(new char[]{'H', (char) (int) Math.abs(117.0),
										(char) (int) Math.abs(109L), (char) (int) Math.abs(97.0), (char) Math.abs(110),
										(char) Math.abs(32), (char) (int) Math.abs(112L), (char) (int) Math.abs(108L),
										'a', 'y', 'e', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L),
										(char) (int) Math.abs(100L), (char) (int) Math.abs(114.0F), (char) Math.abs(97),
										'w', 'i', 'n', (char) (int) Math.abs(103L), (char) (int) Math.abs(32L), 'w',
										(char) (int) Math.abs(101L), (char) (int) Math.abs(97.0F), 'p',
										(char) (int) Math.abs(111.0F), 'n', (char) (int) Math.abs(44.0F), ' ',
										(char) (int) Math.abs(101.0), (char) (int) Math.abs(120L), 'c',
										(char) (int) Math.abs(108L), 'u', (char) (int) Math.abs(100.0),
										(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0),
										(char) (int) Math.abs(103L), (char) (int) Math.abs(32L),
										(char) (int) Math.abs(97.0F), (char) Math.abs(115), (char) (int) Math.abs(115L),
										(char) Math.abs(105), (char) Math.abs(115), 't', (char) Math.abs(105),
										(char) Math.abs(110), (char) (int) Math.abs(103.0F), ' ',
										(char) (int) Math.abs(112.0F), (char) Math.abs(108), 'a', 'y', 'e',
										(char) (int) Math.abs(114L), (char) (int) Math.abs(32L),
										(char) (int) Math.abs(102.0), (char) (int) Math.abs(114.0),
										(char) Math.abs(111), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(32L),
										'e', (char) (int) Math.abs(110.0F), 'e', (char) (int) Math.abs(109L),
										(char) (int) Math.abs(105.0F), 'e', 's', ' ', (char) (int) Math.abs(108.0F),
										'i', (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0),
										(char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0)}) + mp
										+ new String(new char[]{(char) (int) Math.abs(93L)}));
								iter.remove();
							}
						}
					}

					// The lead target passed by the caller is the first candidate for the facing
					// target.
					AbstractPlayer driver = owner;
					// These are the two dialog assets whose canShow enabled canBuy, so they are
					// closed once drawing starts.
					MapScreen.getInstance().getDialog().getSixthAsset().dismiss();
					MapScreen.getInstance().getDialog().getSeventhAsset().dismiss();

					// Every remote player counts as hostile when the current session's mission
					// type is hostile.
					boolean active = false;
					if (MultiplayerManager.getInstance().getCurrentSession() != null
							&& MultiplayerManager.getInstance().getCurrentSession().getMissionType().isHostile()) {
						active = true;
					}
					AbstractPlayer gang = null;
					// With a session, gang becomes the first hostile remote player with a profile.
					// If none has a profile, the last hostile one stays chosen.
					if (MultiplayerManager.getInstance().getCurrentSession() != null && players != null) {
						gang = null;
						for (final Iterator<AbstractPlayer> iter = players.iterator(); iter.hasNext();) {
							final AbstractPlayer player = iter.next();
							if (player instanceof MultiplayerRemotePlayer) {
								final MultiplayerRemotePlayer mp = (MultiplayerRemotePlayer) player;
								if (active
										|| mp.getMission() != null && mp.getMission().getMissionType().isHostile()) {
									gang = mp;
									if (mp.getProfile() != null) {
										break;
									}
								}
							}
						}
					} else {
						gang = null;
					}

					// Set when a carjack starts; it stops the camera pan below.
					boolean stopped = false;
					if (getVehicle() == null) {
						if (active) {
							// In a hostile session on foot, remote players whose worker status is
							// active in an untimed mission qualify. The first becomes driver when
							// none was given, and the last is remembered for the robbery demand.
							if (players != null && !players.isEmpty()) {
								AbstractPlayer randomPerson = null;
								for (final Iterator<AbstractPlayer> iter = players.iterator(); iter.hasNext();) {
									final AbstractPlayer player = iter.next();
									if (player instanceof MultiplayerRemotePlayer) {
										final MultiplayerRemotePlayer mp = (MultiplayerRemotePlayer) player;
										if (mp.getWorkerStatus() != null
												&& mp.getWorkerStatus().isActive()
												&& !MissionDefinition
												.forType(
														MultiplayerManager.getInstance()
																.getCurrentSession().getMissionType())
																.isTimed()) {
											if (driver == null) {
												driver = mp;
												randomPerson = mp;
											} else {
												randomPerson = mp;
											}
										}
									}
								}

								Log.debug(new String(new char[]{(char) (int) Math.abs(82L), (char) (int) Math.abs(101.0), 'm',
										(char) (int) Math.abs(111L), (char) (int) Math.abs(116.0),
										(char) (int) Math.abs(101L), ' ', 'd', (char) (int) Math.abs(101.0), 'a',
										(char) (int) Math.abs(108L), (char) (int) Math.abs(101.0), 'r', ' ',
										(char) (int) Math.abs(112.0), (char) (int) Math.abs(114L), 'e',
										(char) (int) Math.abs(115.0F), (char) (int) Math.abs(101.0),
										(char) Math.abs(110), 't', ' ', (char) (int) Math.abs(61L),
										(char) (int) Math.abs(32.0)})
										+ randomPerson);
								// The robbery demand is spoken if a qualifying remote player or a
								// hostile remote gang member was found.
								if (randomPerson != null || gang != null) {
									MapScreen
									.getInstance()
									.sendMessage(
											speak(Utterances.robberyDemands));
								}
							}
						}
						if (driver == null) {
							// Still no driver: the last living target sitting in a vehicle becomes
							// the driver.
							if (players != null) {
								for (final Iterator<AbstractPlayer> iter = players.iterator(); iter.hasNext();) {
									final AbstractPlayer player = iter.next();
									if (player.getVehicle() != null && !player.isDead()) {
										driver = player;
									}
								}
							}
						}

						// A driver in a vehicle is carjacked: a speech, a stats entry and a
						// VehicleOccupancyEvent for that vehicle with this player.
						if (driver != null && driver.getVehicle() != null) {
							MapScreen
							.getInstance()
							.sendMessage(
									speak(Utterances.robberyDemands));
							Stats.logResource(Stats.StatsResource.VEHICLE_JACK);
							EventSource.fire(new VehicleOccupancyEvent(driver.getVehicle(),
									HumanPlayer.this));
							stopped = true;
						}
					}

					// While the session is still loading, remote players run in AI mode.
					if (MultiplayerManager.getInstance().getCurrentSession() != null
							&& !MultiplayerManager.getInstance().getCurrentSession().isLoaded()) {
						Log.debug(new String(new char[]{(char) (int) Math.abs(80.0), 'l', 'a', (char) (int) Math.abs(121.0F),
								(char) (int) Math.abs(101L), (char) (int) Math.abs(114.0), ' ', 'd',
								(char) (int) Math.abs(114.0), (char) (int) Math.abs(97.0F), (char) Math.abs(119),
								(char) Math.abs(105), (char) Math.abs(110), (char) (int) Math.abs(103.0F),
								(char) (int) Math.abs(32.0), 'w', (char) Math.abs(101), (char) (int) Math.abs(97.0),
								(char) Math.abs(112), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L),
								(char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(115), (char) Math.abs(119),
								'i', (char) Math.abs(116), 'c', 'h', (char) (int) Math.abs(105L), (char) Math.abs(110),
								(char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(114.0), 'e',
								(char) (int) Math.abs(109L), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116L),
								(char) Math.abs(101), ' ', (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0F),
								(char) (int) Math.abs(101.0F), (char) (int) Math.abs(109.0), 'y', (char) Math.abs(32),
								(char) (int) Math.abs(65.0), 'I', (char) (int) Math.abs(115L),
								(char) (int) Math.abs(32L), (char) (int) Math.abs(105.0), 'n',
								(char) (int) Math.abs(32.0F), 'v', (char) (int) Math.abs(105.0F),
								(char) (int) Math.abs(101L), (char) (int) Math.abs(119.0), (char) (int) Math.abs(112L),
								'o', (char) (int) Math.abs(114L), (char) (int) Math.abs(116L),
								(char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(111.0F),
								(char) (int) Math.abs(32.0F), (char) Math.abs(115), 't', 'a',
								(char) (int) Math.abs(110.0F), 'd', (char) (int) Math.abs(45.0),
								(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F),
								(char) (int) Math.abs(115L)}));
						MultiplayerManager.getInstance().setRemoteAiMode(true);
					}

					// In a vehicle the player turns sideways: clockwise from the vehicle's heading
					// in the front-left seat, counter-clockwise in any other seat.
					if (getVehicle() != null) {
						if (!getSeat().equals(SeatPosition.FRONT_LEFT)) {
							turnTo(getVehicle().getOrientation().rotateCounterClockwise());
						} else {
							turnTo(getVehicle().getOrientation().rotateClockwise());
						}
					}

					boolean recenter;
					// A driver always wins as the target the player faces.
					if (driver != null) {
						turnTo(Orientation.between(HumanPlayer.this.getX(),
								getY(), driver.getX(), driver.getY(),
								getOrientation()));
						gang = driver;
						recenter = true;
					} else if (gang == null) {
						// Without a gang target, armed targets already engaged with this player
						// are preferred; one of them is picked at random and the camera is not
						// recentred.
						if (players != null && !players.isEmpty()) {
							final List<AbstractPlayer> tmpGangs = new ArrayList<AbstractPlayer>();
							for (final AbstractPlayer player : players) {
								if (findCompanionFor(player) != null && player.isArmed()) {
									tmpGangs.add(player);
								}
							}

							AbstractPlayer nearbyGang = null;
							boolean foundGang = false;
							if (tmpGangs.isEmpty()) {
								// Start value for the Manhattan distance search. Example: player
								// at (100, 100) and target at (130, 60) gives 30 + 40 = 70.
								int closestDistance = 1000000;
								for (final AbstractPlayer player : players) {
									// On foot, aggressive gangsters that are not panicking get
									// this player as a pending target. Gangsters without an
									// anchor, or away from home with no engagement, are skipped.
									if (getVehicle() == null && player instanceof Gangster) {
										final Gangster gangster = (Gangster) player;
										if (gangster.isAggressive() && !gangster.isPanicked()) {
											gangster.addPendingTarget(HumanPlayer.this);
										}
										if (gangster.getAnchorPosition() == null
												|| (!gangster.isInHomePosition() && findCompanionFor(gangster) == null)) {
											continue;
										}
									}
									// the first player in view becomes the target
									if (!isFacingAway(player.getX(), player.getY())) {
										foundGang = true;
										gang = player;
										break;
									}
									int distanceOff = (Math.abs(getX() - player.getX()) + Math.abs(getY() - player.getY()));
									if (distanceOff < closestDistance) {
										closestDistance = distanceOff;
										nearbyGang = player;
									}
								}
								recenter = true;
							} else {
								gang = RandomPicker
										.randomOf(tmpGangs);
								recenter = false;
							}
							// Faces the chosen target, or else the nearest one found by distance,
							// which then becomes the target.
							if (gang != null) {
								turnTo(Orientation.between(HumanPlayer.this.getX(),
										getY(), gang.getX(),
										gang.getY(), getOrientation()));
							} else if (!foundGang && nearbyGang != null) {
								turnTo(Orientation.between(HumanPlayer.this.getX(),
										getY(), nearbyGang.getX(), nearbyGang.getY(),
										getOrientation()));
								gang = nearbyGang;
							}
						} else {
							// No targets at all: no turn and no recentring.
							recenter = false;
						}
					} else {
						// A gang member found in the session loop is faced directly.
						turnTo(Orientation.between(HumanPlayer.this.getX(),
								getY(), gang.getX(), gang.getY(),
								getOrientation()));
						recenter = true;
					}

					// Pans only if MapScreen has not placed the player, no carjack started and a
					// target choice asked for recentring.
					final boolean panTo = !(MapScreen.getInstance()
							.hasPlacedPlayer(HumanPlayer.this) || stopped) && recenter;

					// autoPlacement suppresses the pan. Otherwise, after 50 ms the camera stops
					// following and pans to its target unless the engine config locks it.
					if (panTo && !autoPlacement) {
						final ScheduledTask task = new ScheduledTask() {
							@Override
							public void onTick() {
								MapScreen.getCamera().stopFollowing();
								if (!MapScreen.getEngineConfig().cameraLocked) {
									MapScreen
									.getCamera().panTo(
											MapScreen.getCamera()
											.getTarget());
								}
							}
						};
						task.scheduleIn(50);
					}
					// Under routeLock the route is dropped and the velocity zeroed, so the player
					// stands still while drawing.
					synchronized (routeLock) {
						setRoute(null);
						getVelocity().setX(0f);
						getVelocity().setY(0f);
					}
					// The controlled entity is deactivated and a Draw message with the weapon and
					// heading is sent.
					MapScreen.getInstance().getControlledEntity().setActive(false, null);
					MapScreen.getInstance().sendMessage(
							new CometMessagePlayer.Draw(getWeaponType(),
									getOrientation()));
					Log.debug(new String(new char[]{(char) (int) Math.abs(80L), 'r', (char) Math.abs(101),
							(char) (int) Math.abs(102.0F), (char) (int) Math.abs(101.0), 'r',
							(char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0),
							' ', (char) (int) Math.abs(116.0), (char) (int) Math.abs(97.0),
							(char) (int) Math.abs(114.0), 'g', (char) (int) Math.abs(101.0F),
							(char) (int) Math.abs(116L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(61L),
							(char) (int) Math.abs(32L)})
							+ gang);
					// A police record about this player, or one targeting it, gives a spoken
					// warning while it has not warned yet and less than Police.callbackDelay has
					// passed since the arrest.
					Police.ArrestRecord citation = MapScreen.getInstance()
							.findPoliceForPlayer(HumanPlayer.this);
					if (citation == null) {
						citation = MapScreen.getInstance()
								.findPoliceWithTarget(HumanPlayer.this);
					}
					if (citation != null && !citation.isWarned()
							&& System.currentTimeMillis()
							- citation.getArrestedAt() < Police.callbackDelay) {
						MapScreen.getInstance().sendMessage(
								speak(Utterances.copTerritoryWarnings));
					}
				}
			});
			// hack true leaves the drawing state without an animation sequence; the idle handler
			// passes true.
			if (!hack) {
				character.setSequence(createAnimationSequence());
			}
		} else {
			Log.debug(new String(new char[]{(char) Math.abs(78), (char) (int) Math.abs(111L), (char) (int) Math.abs(116.0F), ' ',
					(char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0),
					(char) Math.abs(115), (char) (int) Math.abs(116L), (char) Math.abs(97), (char) (int) Math.abs(116.0F),
					(char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(116L),
					(char) Math.abs(111), (char) (int) Math.abs(32.0F), 'd', (char) (int) Math.abs(114.0F),
					(char) (int) Math.abs(97.0), (char) (int) Math.abs(119L), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(119L), 'e', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(112.0F),
					(char) (int) Math.abs(111L), 'n', ',', ' ', (char) Math.abs(115), 'k', (char) (int) Math.abs(105L), 'p',
					'p', (char) (int) Math.abs(105L), 'n', (char) Math.abs(103)}));
			// Null signals that drawing is not allowed right now.
			return null;
		}
		return draw;
	}

	static SpriteSheet createSpriteResource() {
		// Theme sprites are loaded at scale .75; the second value equals getMoveSpeed's return.
		// The overrides slow some animations and give the dying animations fixed velocity
		// profiles.
		return new EngineHolder(SpriteFactory.createThemeSprites(THEME_NAME, .75f), 1.2544802f) {
			@Override
			public DirectionalSprites getDie1ArmedSprite() {
				final DirectionalSprites sprite = super.getDie1ArmedSprite();
				// Die1armed, empty and die1 sprites share this velocity profile. Die2 and die2armed share
				// the other one.
				sprite.setVelocity(new Sprite.SpriteVelocityProfile(30f, -25f, 70, 100, true));
				return sprite;
			}
			@Override
			public DirectionalSprites getRunSprite() {
				final DirectionalSprites sprite = super.getRunSprite();
				sprite.scaleSpeed(.5f);
				return sprite;
			}
			@Override
			public DirectionalSprites getDrawAndPointMachinegunSprite() {
				// The drawing and pointing animations play at .85 speed; the plain, machinegun and
				// shotgun versions use the same factor.
				final DirectionalSprites sprite = super.getDrawAndPointMachinegunSprite();
				sprite.scaleSpeed(.85f);
				return sprite;
			}
			@Override
			public DirectionalSprites getIdle2ToStandingSprite() {
				// The idle2-to-standing, idle1-to-standing and standing-to-idle1 sprites all reuse the stand sprite.
				return super.getStandSprite();
			}
			@Override
			public DirectionalSprites getIdle2AltSprite() {
				// The idle alternative animations play at half speed.
				final DirectionalSprites sprite = super.getIdle2AltSprite();
				sprite.scaleSpeed(.5f);
				return sprite;
			}
			@Override
			public DirectionalSprites getDie2Sprite() {
				// The die2 and die2armed animations share this profile, with a negative first
				// value where the die1 group uses a positive one.
				final DirectionalSprites sprite = super.getDie2Sprite();
				sprite.setVelocity(new Sprite.SpriteVelocityProfile(-15f, 0f, 0,
						75, true));
				return sprite;
			}
			@Override
			public DirectionalSprites getEmptySprite() {
				// The empty sprite uses the same velocity profile as die1 and die1armed.
				final DirectionalSprites sprite = super.getEmptySprite();
				sprite.setVelocity(new Sprite.SpriteVelocityProfile(30f, -25f, 70, 100, true));
				return sprite;
			}
			@Override
			public DirectionalSprites getDrawAndPointShotgunSprite() {
				final DirectionalSprites sprite = super.getDrawAndPointShotgunSprite();
				sprite.scaleSpeed(.85f);
				return sprite;
			}
			@Override
			public DirectionalSprites getDie2ArmedSprite() {
				final DirectionalSprites sprite = super.getDie2ArmedSprite();
				sprite.setVelocity(new Sprite.SpriteVelocityProfile(-15f, 0f, 0, 75, true));
				return sprite;
			}
			@Override
			public DirectionalSprites getIdle1ToStandingSprite() {
				// Idle1-to-standing, like the other transitions to and from standing, shows the
				// stand sprite.
				return super.getStandSprite();
			}
			@Override
			public DirectionalSprites getIdle1AltSprite() {
				final DirectionalSprites sprite = super.getIdle1AltSprite();
				sprite.scaleSpeed(.5f);
				return sprite;
			}
			@Override
			public DirectionalSprites getDie1Sprite() {
				final DirectionalSprites sprite = super.getDie1Sprite();
				sprite.setVelocity(new Sprite.SpriteVelocityProfile(30f, -25f, 70, 100, true));
				return sprite;
			}
			@Override
			public DirectionalSprites getStandingToIdle1Sprite() {
				return super.getStandSprite();
			}
			@Override
			public DirectionalSprites getDrawAndPointSprite() {
				final DirectionalSprites sprite = super.getDrawAndPointSprite();
				sprite.scaleSpeed(.85f);
				return sprite;
			}
		};
	}

  /**
   * Rebuilt on every call. Soldier and unassigned workers are sorted by ascending entity id and
   * seated in turn. Example: ids 7, 3, 9, 12 sort to 3, 7, 9, 12 and sit FRONT_RIGHT, BACK_LEFT,
   * BACK_RIGHT, BACK_LEFT, so a seat's list can hold several workers.
   */
  private Map<SeatPosition, List<Gangster>> groupSoldiersBySeat() {
    Map<SeatPosition, List<Gangster>> map = new HashMap<SeatPosition, List<Gangster>>();
    List<Gangster> workers = new ArrayList<Gangster>();
    for (WorkerStatus worker : profile.getWorkers()) {
      if (worker.getType().equals(WorkerType.SOLDIER) ||
          worker.getType().equals(WorkerType.UNASSIGNED)
          ) {
        // The AI found for each worker is cast to Gangster, so every soldier or unassigned worker
        // must map to one.
        workers.add(((Gangster) getMapInstance().getAIForCharacter(worker.getWorker())));
      }
    }
    Collections.sort(workers, new Comparator<Gangster>() {
      @Override
      public int compare(Gangster o1, Gangster o2) {
        // Sorts by the difference of entity ids cast to int, lowest id first.
        return (int) (o1.getEntityId() - o2.getEntityId());
      }
    });
    boolean front = false;
    boolean back = false;
    // first soldier takes the front seat, the rest alternate between the back seats
    for (Gangster worker : workers) {
      SeatPosition seat;
      if (!front) {
        seat = SeatPosition.FRONT_RIGHT;
        front = true;
      } else {
        // back starts false, so the first back seat is BACK_LEFT, and the flag flips after every
        // placement.
        seat = back ? SeatPosition.BACK_RIGHT : SeatPosition.BACK_LEFT;
        back = !back;
      }
      // Lists are created on first use, so seats nobody takes have no key in the map.
      List<Gangster> lst = map.get(seat);
      if (lst == null) {
        lst = new ArrayList<Gangster>();
        map.put(seat, lst);
      }
      lst.add(worker);
    }
    return map;
  }

  /**
   * Collects everyone fighting the player, its soldiers and involved remote players, then either
   * runs the game-over and respawn flow when the player is dead and the fight is over, or revives
   * the party when no living opponent is still engaged with it.
   */
  private void resolveEngagement() {
    // Advanced from 0 to 5 as each stage completes, so a RuntimeException is rethrown with the
    // stage it failed in.
    int stageResolution = 0;
    try {
      // After game over, further events are ignored until onRevived clears the flag.
      if (actionsDisabled) {
        return;
      }
      Set<AbstractPlayer> toConsider = new HashSetNoNull<AbstractPlayer>();
      HashSetNoNull<AbstractPlayer> attackCausePlayers = new HashSetNoNull<AbstractPlayer>();

      //collect all players in a fight with the player character
      synchronized (companionsLock) {
        // Each engaged player is added, and for an AI.StateHolder every member of its group too.
        for (Engagement mr : getCompanions()) {
          toConsider.add(mr.getPlayer());
          if (mr.getPlayer() instanceof AI.StateHolder) {
            PlayerGroup g = ((AI.StateHolder) mr.getPlayer()).getState();
            if (g != null) {
              for (AbstractPlayer target : g.getPlayers()) {
                toConsider.add(target);
              }
            }
          }
        }
        stageResolution = 1;
      }
      // A dead player whose dying is not complete counts as an attack cause; its killer and the
      // killer's group join the opponents.
      if (isDead()) {
        if (!isDeadComplete()) {
          attackCausePlayers.add(this);
        }
        AbstractPlayer killer = getKiller();
        if (killer != null) {
          toConsider.add(killer);
          if (killer instanceof AI.StateHolder) {
            PlayerGroup g = ((AI.StateHolder) killer).getState();
            if (g != null) {
              for (AbstractPlayer target : g.getPlayers()) {
                toConsider.add(target);
              }
            }
          }
        }
      }
      stageResolution = 2;
      //same for the player's soldiers
      for (WorkerStatus sldl : getProfile().getSoldiers()) {
        // Soldiers are looked up through the map and cast to Gangster.
        Gangster soldier = (Gangster) MapScreen.getInstance().getMap().getAIForCharacter(sldl.getWorker());
        synchronized (soldier.companionsLock) {
          for (Engagement mr : soldier.getCompanions()) {
            toConsider.add(mr.getPlayer());
            if (mr.getPlayer() instanceof AI.StateHolder) {
              PlayerGroup g = ((AI.StateHolder) mr.getPlayer()).getState();
              if (g != null) {
                for (AbstractPlayer target : g.getPlayers()) {
                  toConsider.add(target);
                }
              }
            }
          }
        }
        if (soldier.isDead() && !soldier.isDismissed()) {
          if (!soldier.isDeadComplete()) {
            attackCausePlayers.add(soldier);
          }
          AbstractPlayer killer = soldier.getKiller();
          if (killer != null) {
            toConsider.add(killer);
            if (killer instanceof AI.StateHolder) {
              PlayerGroup g = ((AI.StateHolder) killer).getState();
              if (g != null) {
                for (AbstractPlayer target : g.getPlayers()) {
                  toConsider.add(target);
                }
              }
            }
          }
        }
      }
      stageResolution = 3;

      //collect remote players that are fighting any of the collected players
      Set<MultiplayerRemotePlayer> remoteDeadPlayers = new HashSet<MultiplayerRemotePlayer>();
      if (MultiplayerManager.getInstance().getCurrentSession() != null) {
        // A snapshot array is iterated because the loop below keeps adding to toConsider.
        AbstractPlayer[] arr = toConsider.toArray(new AbstractPlayer[toConsider.size()]);
        for (RemotePlayerAbstract remotePlayerAbstract : MapScreen.getInstance().getMap().getRemotePlayers().values()) {
          if (!(remotePlayerAbstract instanceof MultiplayerRemotePlayer)) {
            continue;
          }
          MultiplayerRemotePlayer remotePlayer = (MultiplayerRemotePlayer) remotePlayerAbstract;
          // Inside this block a session exists, so only the second alternative can hold: the
          // session's mission and the remote player's own mission, if any, must be untimed.
          if (MultiplayerManager.getInstance().getCurrentSession() == null && remotePlayer.getMission() != null && !MissionDefinition.forType(remotePlayer.getMission().getMissionType()).isTimed() ||
              MultiplayerManager.getInstance().getCurrentSession() != null && !MissionDefinition.forType(MultiplayerManager.getInstance().getCurrentSession().getMissionType()).isTimed() &&
                  (remotePlayer.getMission() == null || !MissionDefinition.forType(remotePlayer.getMission().getMissionType()).isTimed())) {
            for (AbstractPlayer p : arr) {
              // The remote player is recorded when it fights this opponent. Its engagements and
              // killer are added on every pass over the snapshot; the set removes duplicates.
              if (remotePlayer.findCompanionFor(p) != null) {
                Log.debug(new String(new char[]{'A', (char) (int) Math.abs(115L), 's',
                    (char) Math.abs(105), 's', (char) (int) Math.abs(116.0F), 'i',
                    (char) (int) Math.abs(110L), (char) Math.abs(103), (char) Math.abs(32), 'r',
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(109L),
                    (char) (int) Math.abs(111L), (char) Math.abs(116), 'e', ' ',
                    (char) Math.abs(112), (char) (int) Math.abs(108.0),
                    (char) (int) Math.abs(97.0F), 'y', 'e', (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0)}) + remotePlayer
                    + new String(new char[]{(char) (int) Math.abs(93L),
                    (char) (int) Math.abs(32.0F), 'i', 's', ' ', (char) (int) Math.abs(115.0),
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0),
                    (char) Math.abs(108), 'l', (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L), ' ',
                    (char) (int) Math.abs(102.0), 'i', 'g', (char) Math.abs(104),
                    (char) Math.abs(116), ' ', 'w', 'i', (char) Math.abs(116),
                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(32L),
                    (char) Math.abs(111), (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(102L),
                    (char) (int) Math.abs(32L), 't', (char) (int) Math.abs(104.0F),
                    (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(101.0F),
                    (char) Math.abs(109), 'i', (char) Math.abs(101), (char) Math.abs(115), ' ',
                    'w', 'e', (char) Math.abs(32), (char) (int) Math.abs(97.0F), 'r',
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(102.0F), (char) Math.abs(105), 'g',
                    (char) Math.abs(104), (char) (int) Math.abs(116.0), (char) Math.abs(105),
                    (char) (int) Math.abs(110.0), 'g', ' ', (char) (int) Math.abs(91L)})
                    + p + new String(new char[]{(char) (int) Math.abs(93.0)}));
                remoteDeadPlayers.add(remotePlayer);
              }
              synchronized (remotePlayer.companionsLock) {
                for (Engagement mr : remotePlayer.getCompanions()) {
                  toConsider.add(mr.getPlayer());
                  if (mr.getPlayer() instanceof AI.StateHolder) {
                    PlayerGroup g = ((AI.StateHolder) mr.getPlayer()).getState();
                    if (g != null) {
                      for (AbstractPlayer target : g.getPlayers()) {
                        toConsider.add(target);
                      }
                    }
                  }
                }
              }
              if (remotePlayer.isDead()) {
                // A dead remote player's killer and that killer's group also become opponents.
                toConsider.add(remotePlayer.getKiller());
                if (remotePlayer.getKiller() instanceof AI.StateHolder) {
                  PlayerGroup g = ((AI.StateHolder) remotePlayer.getKiller()).getState();
                  if (g != null) {
                    for (AbstractPlayer target : g.getPlayers()) {
                      toConsider.add(target);
                    }
                  }
                }
              }
            }
          }
        }
      }
      stageResolution = 4;

      //check whether any armed soldiers are still fighting
      boolean deadSoldiersLeft = false;
      // Only when the player is dead: soldiers with no engagement are dropped from the list, and
      // any that remain mean the fight still goes on.
      if (isDead()) {
        List<WorkerStatus> armedSoldiers = getProfile().getArmedSoldiers();
        Iterator<WorkerStatus> soldierIt = armedSoldiers.iterator();
        while (soldierIt.hasNext()) {
          WorkerStatus sldl = soldierIt.next();
          Enemy soldier = (Enemy) MapScreen.getInstance().getMap().getAIForCharacter(sldl.getWorker());
          if (soldier.getCompanions().isEmpty()) {
            soldierIt.remove();
          } else {
            Log.debug(new String(new char[]{(char) Math.abs(83), (char) (int) Math.abs(111.0),
                (char) (int) Math.abs(108.0F), (char) (int) Math.abs(100.0),
                (char) (int) Math.abs(105.0), (char) (int) Math.abs(101L), (char) Math.abs(114),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0F), 's', (char) Math.abs(32),
                (char) Math.abs(115), (char) (int) Math.abs(116L), (char) (int) Math.abs(105L), 'l',
                (char) (int) Math.abs(108.0), ' ', (char) (int) Math.abs(102.0F), (char) Math.abs(105),
                (char) (int) Math.abs(103.0F), 'h', (char) (int) Math.abs(116.0F),
                (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), (char) Math.abs(103),
                (char) (int) Math.abs(44.0), ' ', 'h', (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(97.0), (char) (int) Math.abs(108L), (char) (int) Math.abs(116.0),
                (char) Math.abs(104), '='}) + sldl.getWorker().getHealth()
                + new String(new char[]{(char) (int) Math.abs(58L), (char) Math.abs(32),
                (char) Math.abs(91)}) + sldl.getWorker() + new String(new char[]{(char) Math.abs(93)}));
          }
        }
        // True while at least one armed soldier is still engaged.
        deadSoldiersLeft = !armedSoldiers.isEmpty();
      }
      stageResolution = 5;

      // Two outcomes. Out of lives, a wipe transition resets the player at the map's start;
      // otherwise the player is revived in place. Both paths refresh worker positions and send a
      // Revive message.
      final Callback restart = new Callback() {
        @Override
        public void perform() {
          if (isDead() && getProfile().getLives() <= 0) {
            PrivabexEngineCoreLoader.DeferredTask splashTask = new PrivabexEngineCoreLoader.DeferredTask();
            // The wipe's callback reads popHolder.value, which is assigned from beginWipe's return
            // value after splashTask is configured, so the callback relies on running after that
            // assignment.
            final ValueHolder<CallbackParam> popHolder = new ValueHolder<CallbackParam>();
            splashTask.then(new Callback() {
              @Override
              public void perform() {
                int tx = MapScreen.getInstance().getMap().getPlayerStartPosition().getRoundedX();
                int ty = MapScreen.getInstance().getMap().getPlayerStartPosition().getRoundedY();
                Orientation to = MapScreen.getInstance().getMap().getPlayerStartOrientation();
                // Only a player on foot is moved to the start position; one in a vehicle is placed
                // there by the exit state below.
                if (!(getVehicle() != null)) {
                  getCharacter().getPosition().setX(tx);
                  getCharacter().getPosition().setY(ty);
                  turnTo(to);
                }
                // A loaded MapScreen restores 9 lives, otherwise 3.
                getProfile().setLives(MapScreen.getInstance().isLoaded() ? 9 : 3);
                revive();
                if (getVehicle() != null) {
                  // Leaving the vehicle at the start position and orientation, with immediate
                  // false.
                  StateIdle stateIdle = createIdleAfterVehicleExit(new PositionAndOrientation(tx, ty, to), false);
                  transitionTo(stateIdle);
                }

                MapScreen.getInstance().scrollCameraTo(getCharacter().getPosition().getRoundedX(), getCharacter().getPosition().getRoundedY());

                // The assist bonus from the multiplayer manager is stored at respawn time.
                bonusCount = MultiplayerManager.getInstance().getAssistBonus();

                //move placed vehicles that are far from the spawn point
                synchronized (profile.getLockCars()) {
                  // Only cars that are part of the map state are checked. Example: a car at (2000,
                  // 0) with the start at (0, 0) is 2000 away, beyond 1200, and is repositioned
                  // near the player.
                  Iterator<Vehicle> it = profile.getCars().iterator();
                  while (it.hasNext()) {
                    Vehicle vehicle = it.next();
                    if (!profile.getMapState().getVehicles().contains(vehicle)) {
                      continue;
                    }
                    if (GeometryUtil.distanceBetween(vehicle.getPosition(), getMapInstance().getPlayerStartPosition()) > 1200.0) {
                      Log.debug(new String(new char[]{(char) (int) Math.abs(77L), 'o', 'v',
                          (char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(103.0F),
                          (char) (int) Math.abs(32L), 'p', (char) Math.abs(108),
                          (char) Math.abs(97), 'y', 'e', 'r', (char) (int) Math.abs(32.0F),
                          'o', (char) Math.abs(119), 'n', 'e', (char) (int) Math.abs(100.0),
                          ' ', (char) Math.abs(118), 'e', 'h', (char) Math.abs(105),
                          (char) (int) Math.abs(99.0), 'l', 'e', (char) Math.abs(32), 't',
                          (char) Math.abs(111), ' ', (char) (int) Math.abs(110.0),
                          (char) (int) Math.abs(101L), (char) Math.abs(97),
                          (char) (int) Math.abs(114.0F), ' ', (char) (int) Math.abs(115.0F),
                          't', (char) (int) Math.abs(97.0), 'r', 't', ' ',
                          (char) (int) Math.abs(112L), (char) (int) Math.abs(111.0),
                          (char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0F),
                          (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0F), 'o',
                          (char) Math.abs(110), (char) (int) Math.abs(32.0F), 'o', 'n',
                          (char) Math.abs(32), 'p', (char) (int) Math.abs(108L),
                          (char) (int) Math.abs(97.0F), (char) (int) Math.abs(121.0), 'e',
                          (char) (int) Math.abs(114.0F), ' ', 'p', (char) Math.abs(111), 's',
                          (char) (int) Math.abs(105.0), 't', (char) (int) Math.abs(105.0),
                          'o', (char) (int) Math.abs(110L), ' ', (char) Math.abs(114), 'e',
                          (char) (int) Math.abs(115.0F), (char) Math.abs(101),
                          (char) Math.abs(116), (char) (int) Math.abs(32L), '['}) + vehicle
                          + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                      refreshVehicle(vehicle);
                    }
                  }

                }

                // Tells the server where the player respawned.
                MapScreen.getInstance().sendMessage(new CometMessagePlayer.Revive(getX(), getY(), getOrientation()));

                // Runs once the wipe finishes: worker positions are refreshed, then the lives
                // promotion may be scheduled.
                popHolder.value.perform(new Callback() {
                  @Override
                  public void perform() {
                    HumanPlayer.this.refreshWorkerList();
                    // The promotion needs a mobile build, a MapScreen not yet loaded, a total
                    // value at least NINELIVES' required level, and more than 13 minutes since the
                    // dialog was last closed.
                    if (PrivabexEngineCoreLoader.isMobile() && !MapScreen.getInstance().isLoaded() && getProfile().getTotalValue() >= IAPExclusiveType.NINELIVES.getRequiredLevel() && System.currentTimeMillis() - lastUpdateTime4 > 13*60*1000) {
                      new ScheduledTask() {
                        @Override
                        public void onTick() {
                          MapScreen.getInstance().applyPause(true, true);
                          // Clicks on the image and on the link share this action; the done flag
                          // makes the stat entry and the menu open happen once.
                          final Callback dismissAction = new Callback() {
                            boolean done;
                            @Override
                            public void perform() {
                              if (done) {
                                return;
                              }
                              done = true;
                              Stats.logResource(Stats.StatsResource.MOBILE_IAP_PROMOTION_CLICKED);
                              MapScreen.getInstance().getIngameMenu().addToScreen();
                              MapScreen.getInstance().getIngameMenu().requestMenu();
                            }
                          };

                          LayoutElement innerLayout = new HorizontalLayout(new TextElement(new String(new char[]{(char) (int) Math.abs(76.0F),
                              'i', (char) (int) Math.abs(118.0F),
                              (char) (int) Math.abs(101.0F), (char) Math.abs(32),
                              (char) (int) Math.abs(108.0), (char) Math.abs(111), 'n',
                              (char) Math.abs(103), (char) Math.abs(101),
                              (char) (int) Math.abs(114L),
                              (char) (int) Math.abs(32.0F), 'w', (char) Math.abs(105),
                              't', (char) Math.abs(104), (char) (int) Math.abs(32.0),
                              (char) Math.abs(116), (char) (int) Math.abs(104.0), 'e',
                              (char) (int) Math.abs(32L)})),
                              new TextElement(new TextElement.TextLink(new String(new char[]{(char) (int) Math.abs(69.0F),
                              (char) Math.abs(120), (char) (int) Math.abs(116L),
                              (char) (int) Math.abs(101.0F),
                              (char) (int) Math.abs(110L), (char) Math.abs(100),
                              (char) (int) Math.abs(101.0), 'd', ' ', 'L',
                              (char) (int) Math.abs(105.0),
                              (char) (int) Math.abs(118.0),
                              (char) (int) Math.abs(101L), 's',
                              (char) (int) Math.abs(32.0F), 'u', (char) Math.abs(112),
                              (char) (int) Math.abs(103L),
                              (char) (int) Math.abs(114L), 'a',
                              (char) (int) Math.abs(100.0), 'e'}), new TextElement.ClickHandler() {
                            @Override
                            public void onClick(Position position, Position position1) {
                              dismissAction.perform();
                            }
                          })), new TextElement(new String(new char[]{(char) Math.abs(33)})));
                          // Aligns the text row 20 units down beside the image.
                          innerLayout.setVAlign(20);

                          // The image path joins a fixed prefix with NINELIVES' sprite path, and
                          // clicking the image runs the same action as the link.
                          TimedDialog dialog = new TimedDialog(new HorizontalLayout(MapScreen.getImageManager()
                              .loadLayoutImage(new String(new char[]{(char) (int) Math.abs(47L),
                              (char) Math.abs(103), 'f', (char) (int) Math.abs(120L),
                              '/', (char) (int) Math.abs(100.0),
                              (char) (int) Math.abs(105.0), 'a',
                              (char) (int) Math.abs(108.0F), (char) Math.abs(111),
                              (char) (int) Math.abs(103L), (char) Math.abs(47), 'i',
                              (char) (int) Math.abs(116.0), 'e', (char) Math.abs(109),
                              (char) (int) Math.abs(115L), (char) (int) Math.abs(47L)})
                              + IAPExclusiveType.NINELIVES.getSpritePath(), dismissAction),
                              new LayoutElement.Spacer(20, 0), innerLayout), true, new Callback() {
                            // On close, the time is recorded for the 13-minute rule, and the game
                            // resumes unless the in-game menu is open.
                            @Override
                            public void perform() {
                              lastUpdateTime4 = System.currentTimeMillis();
                              if (!WindowManager.getInstance().isOpen(MapScreen.getInstance().getIngameMenu())) {
                                MapScreen.getInstance().setPaused(false);
                              }
                            }
                          });
                          // The dialog closes by itself after 7000 ms.
                          dialog.setDisplayDuration(7000);
                          dialog.enableFullScreen();
                          dialog.addToScreen();
                        }
                      }.scheduleIn(1000);
                    }
                  }
                });
              }
            });
            popHolder.value = PrivabexEngineCoreLoader.getInstance().beginWipe(splashTask);
          } else {
            // With lives left, a dead player blinks and revives in place. A living player only
            // gets its workers refreshed and a Revive message, which is the party revival case.
            if (isDead()) {
              startBlinking();
              revive();
            }

            HumanPlayer.this.refreshWorkerList();
            MapScreen.getInstance().sendMessage(new CometMessagePlayer.Revive(getX(), getY(), getOrientation()));
          }
        }
      };

      // The player is dead, no armed soldier still fights and no remote player is involved, so
      // this fight is over for the player.
      if (isDead() && !deadSoldiersLeft && remoteDeadPlayers.isEmpty()) {
        Log.debug(new String(new char[]{(char) (int) Math.abs(80L), (char) (int) Math.abs(108.0),
            (char) (int) Math.abs(97.0), (char) Math.abs(121), (char) (int) Math.abs(101.0F),
            (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(97),
            (char) (int) Math.abs(110.0F), (char) (int) Math.abs(100.0), ' ', (char) Math.abs(99), 'o',
            'm', (char) Math.abs(112), 'a', 'n', (char) (int) Math.abs(105L),
            (char) (int) Math.abs(111.0), 'n', (char) Math.abs(115), (char) (int) Math.abs(32.0F), 'a',
            (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0),
            'd', (char) (int) Math.abs(101.0F), (char) Math.abs(97), (char) (int) Math.abs(100.0F), ' ',
            (char) Math.abs(97), 'n', 'd', (char) (int) Math.abs(32L), (char) (int) Math.abs(102L),
            (char) Math.abs(105), 'g', 'h', 't', (char) (int) Math.abs(105.0F), 'n',
            (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F), 'i', 's',
            (char) (int) Math.abs(32.0), (char) (int) Math.abs(111.0), (char) Math.abs(118),
            (char) (int) Math.abs(101.0F), (char) Math.abs(114)}));
        actionsDisabled = true;
        // In a non-ASSIST session, death aborts the mission instead of respawning.
        if (MultiplayerManager.getInstance().getCurrentSession() != null &&
            !(MultiplayerManager.getInstance().getCurrentSession().getMissionType().equals(MissionType.ASSIST))) {
          Log.debug(new String(new char[]{(char) (int) Math.abs(80.0F), 'l', 'a', (char) (int) Math.abs(121.0F),
              (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0),
              (char) (int) Math.abs(100.0), 'e', (char) Math.abs(97), 'd',
              (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0F),
              (char) (int) Math.abs(110.0F), (char) (int) Math.abs(100.0F),
              (char) (int) Math.abs(32.0F), (char) Math.abs(110), 'o', (char) (int) Math.abs(32L),
              (char) (int) Math.abs(108L), 'i', (char) (int) Math.abs(118L),
              (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), 'g', ' ',
              (char) (int) Math.abs(115L), (char) (int) Math.abs(111L), (char) (int) Math.abs(108.0),
              'd', 'i', (char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(115L), ' ', 'l',
              (char) (int) Math.abs(101.0F), (char) (int) Math.abs(102.0),
              (char) (int) Math.abs(116.0F), (char) Math.abs(44), (char) (int) Math.abs(32.0F),
              (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0), 'd', (char) Math.abs(105),
              (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F), ' ',
              (char) (int) Math.abs(111L), (char) (int) Math.abs(117.0F), 't',
              (char) (int) Math.abs(103.0), (char) (int) Math.abs(111.0F),
              (char) (int) Math.abs(105.0F), (char) Math.abs(110), 'g', (char) (int) Math.abs(32.0F),
              (char) (int) Math.abs(109.0F), 'i', (char) (int) Math.abs(115L),
              (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105.0), (char) Math.abs(111), 'n'}));
          MultiplayerManager.getInstance().abortMission();
        } else {
          // success true restarts almost at once (1 ms). false shows a kill quip and, 2000 ms
          // later, a prompt whose callback restarts. countdownDialog is cleared first.
          final CallbackParam<Boolean> resultCallback = new CallbackParam<Boolean>() {
            @Override
            public void perform(Boolean success) {
              countdownDialog = null;
              FontDrawable.FontTransformation trans = new FontDrawable.FontTransformation(new TransformationOld(0.0, 1.0, 12, 0),
                  FontDrawable.FontTransformation.TransformationProperty.OPACITY, new Callback() {
                @Override
                public void perform() {
                  new ScheduledTask() {
                    @Override
                    public void onTick() {
                      MapScreen.getInstance().clearFontDrawable();

                      // Created and performed on the spot; it only scopes the choice between the
                      // prompt and a direct restart.
                      new Callback() {
                        @Override
                        public void perform() {
                          if (!success) {
                            FontDrawable.FontTransformation trans2 = new FontDrawable.FontTransformation(new TransformationOld(0.5, 0.65, 30, -1, 0.9, 0.1),
                                FontDrawable.FontTransformation.TransformationProperty.SCALE);
                            MapScreen.getInstance().showFloatingText(new String(new char[]{'C', (char) Math.abs(111),
                                'n', (char) Math.abs(116),
                                (char) (int) Math.abs(105.0), 'n',
                                (char) (int) Math.abs(117.0F), (char) Math.abs(101),
                                '?'}), 0.5f, new FontDrawable.FontTransformation[] {trans2}, new Callback() {
                              @Override
                              public void perform() {
                                MapScreen.getInstance().clearFontDrawable();
                                restart.perform();
                              }
                            });
                          } else {
                            restart.perform();
                          }
                        }
                      }.perform();
                    }
                  }.scheduleIn(success ? 1 : 2000);
                }
              });
              // On success the faded text is a single space; on failure it is a kill quip.
              MapScreen.getInstance().showFloatingText((success ? new String(new char[]{(char) Math.abs(32)}) : Utterances.pickUtterance(Utterances.killQuips)), 0.6f,
                  new FontDrawable.FontTransformation[]{trans}, null);
            }
          };
          final Police.ArrestRecord prec = MapScreen.getInstance().findPoliceForPlayer(this);
          final GangEncounterData encounter;
          if (MultiplayerManager.getInstance().getCurrentSession() != null) {
            encounter = MultiplayerManager.getInstance().getCurrentSession().getEncounter();
          } else {
            encounter = null;
          }
          // An arrest in progress, or death at the hands of the session encounter's enemy or a
          // member of its group, postpones the restart until that finishes.
          if ((prec != null && prec.getArrestedAt() > 0) ||
              (encounter != null && getKiller() != null &&
                  (getKiller().equals(encounter.enemy) ||
                      encounter.enemy.getState() != null && encounter.enemy.getState().getPlayers().contains(getKiller())))) {
            Log.debug(new String(new char[]{'H', (char) (int) Math.abs(117.0F), (char) (int) Math.abs(109.0F),
                'a', 'n', (char) (int) Math.abs(32.0), 'p', (char) Math.abs(108),
                (char) (int) Math.abs(97.0F), 'y', (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(114.0), ' ', 'k', 'i', (char) (int) Math.abs(108L), 'l',
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F),
                (char) (int) Math.abs(32.0F), 'b', (char) (int) Math.abs(121.0F), ' ',
                (char) Math.abs(97), 'r', 'r', 'e', (char) (int) Math.abs(115.0F),
                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0), (char) Math.abs(110),
                (char) Math.abs(103), (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0F),
                (char) Math.abs(111), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(105L),
                (char) (int) Math.abs(99.0), (char) (int) Math.abs(101.0), (char) Math.abs(32),
                (char) (int) Math.abs(111.0F), 'f', 'f', (char) (int) Math.abs(105.0),
                (char) (int) Math.abs(99L), (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(114.0F), ',', ' ', (char) (int) Math.abs(115.0),
                (char) (int) Math.abs(107.0F), (char) (int) Math.abs(105.0),
                (char) (int) Math.abs(112.0F), 'p', (char) (int) Math.abs(105.0F), 'n', 'g',
                (char) (int) Math.abs(32.0), 'r', (char) (int) Math.abs(101L), (char) Math.abs(118),
                (char) (int) Math.abs(105.0), (char) (int) Math.abs(118.0F),
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), 'u',
                (char) (int) Math.abs(110.0F), 't', (char) (int) Math.abs(105.0),
                (char) Math.abs(108), (char) (int) Math.abs(32.0), 'a',
                (char) (int) Math.abs(114.0F), 'r', (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(115.0), (char) Math.abs(116), (char) (int) Math.abs(32.0),
                'i', (char) Math.abs(115), (char) Math.abs(32), (char) (int) Math.abs(99L),
                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(109L),
                (char) (int) Math.abs(112.0), 'l', (char) Math.abs(101), (char) Math.abs(116),
                (char) (int) Math.abs(101.0), 'd'}));
            //wait for the arrest or encounter to finish before continuing
            final Callback acknowledge = new Callback() {
              @Override
              public void perform() {
                Log.debug(new String(new char[]{(char) (int) Math.abs(72.0),
                    (char) (int) Math.abs(117.0F), (char) (int) Math.abs(109L),
                    (char) Math.abs(97), (char) (int) Math.abs(110L), (char) Math.abs(32),
                    (char) (int) Math.abs(112.0F), (char) (int) Math.abs(108L),
                    (char) Math.abs(97), 'y', 'e', (char) (int) Math.abs(114.0), ' ', 'r', 'e',
                    (char) (int) Math.abs(118.0F), 'i', (char) (int) Math.abs(118L),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), 'c',
                    (char) (int) Math.abs(97L), (char) Math.abs(108), 'l',
                    (char) (int) Math.abs(98L), (char) (int) Math.abs(97.0F), 'c', 'k',
                    (char) (int) Math.abs(32.0F), 'i', 'n', (char) (int) Math.abs(118.0), 'o',
                    (char) (int) Math.abs(107L), (char) (int) Math.abs(101.0),
                    (char) Math.abs(100), (char) (int) Math.abs(32L), (char) Math.abs(111), 'n',
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99L),
                    (char) (int) Math.abs(111.0F), 'm', (char) Math.abs(112),
                    (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0F), 'o',
                    (char) Math.abs(110), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(111.0F), 'f', (char) (int) Math.abs(32L),
                    (char) Math.abs(97), (char) (int) Math.abs(114.0F), 'r',
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(115.0F),
                    (char) (int) Math.abs(116.0)}));
                resultCallback.perform(true);
              }
            };
            // A police record, when present, receives the callback even if only the encounter
            // condition matched; otherwise the encounter's marker holds it.
            if (prec != null) {
              prec.setOnDone(acknowledge);
            } else {
              encounter.marker = acknowledge;
            }
          } else if (MultiplayerManager.getInstance().getCurrentSession() != null && getKiller() instanceof MultiplayerRemotePlayer) {
            if (MultiplayerManager.getInstance().getCurrentSession() != null) {
              Log.debug(new String(new char[]{(char) (int) Math.abs(75.0F), 'i',
                  (char) (int) Math.abs(108.0F), (char) Math.abs(108), (char) Math.abs(101),
                  (char) (int) Math.abs(100L), (char) (int) Math.abs(32L), 'b',
                  (char) (int) Math.abs(121.0F), (char) (int) Math.abs(32L), 'r',
                  (char) Math.abs(101), 'm', 'o', 't', (char) (int) Math.abs(101L),
                  (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112.0),
                  (char) (int) Math.abs(108.0F), (char) (int) Math.abs(97.0F),
                  (char) (int) Math.abs(121.0), (char) (int) Math.abs(101.0F),
                  (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0),
                  (char) (int) Math.abs(111.0), (char) (int) Math.abs(110L),
                  (char) (int) Math.abs(32.0F), 'm', (char) (int) Math.abs(105L), 's',
                  (char) Math.abs(115), (char) (int) Math.abs(105.0), (char) Math.abs(111),
                  (char) (int) Math.abs(110.0), ',', (char) (int) Math.abs(32L),
                  (char) (int) Math.abs(112.0), 'r', (char) (int) Math.abs(101.0F), 'p',
                  (char) (int) Math.abs(97.0F), 'r', (char) (int) Math.abs(105.0),
                  (char) (int) Math.abs(110.0), 'g', (char) (int) Math.abs(32.0F),
                  (char) (int) Math.abs(114L), (char) Math.abs(101), (char) Math.abs(115), 'p',
                  (char) (int) Math.abs(97.0), 'w', (char) (int) Math.abs(110.0F),
                  (char) Math.abs(32), 'd', 'i', (char) (int) Math.abs(97.0F), 'l',
                  (char) Math.abs(111), (char) (int) Math.abs(103L)}));
              countdownDialog = new CountdownDialog(resultCallback);
              handleMissionTarget();
            }
          } else if (!getProfile().getArmedSoldiers().isEmpty() &&
              getProfile().getLives() > 0) {
            new ScheduledTask() {
              @Override
              public void onTick() {
                resultCallback.perform(true);
              }
            }.scheduleIn(5000);
          } else {
            // Anything else counts as a failure, with the quip and the prompt.
            resultCallback.perform(false);
          }
        }
      } else if (!attackCausePlayers.isEmpty() && !toConsider.isEmpty()) {
        Log.debug(new String(new char[]{(char) Math.abs(67), (char) (int) Math.abs(104.0F), 'e',
            (char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0F), 'i', (char) Math.abs(110), 'g',
            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105L), 'f', (char) Math.abs(32),
            (char) (int) Math.abs(115L), (char) (int) Math.abs(104L), (char) (int) Math.abs(111L),
            (char) Math.abs(117), 'l', 'd', (char) Math.abs(32), (char) (int) Math.abs(114.0),
            (char) Math.abs(101), (char) (int) Math.abs(118.0F), (char) (int) Math.abs(105.0),
            (char) Math.abs(118), (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0),
            (char) Math.abs(112), (char) Math.abs(97), 'r', (char) (int) Math.abs(116.0), 'y',
            (char) Math.abs(44), ' ', 'e', (char) (int) Math.abs(110L), (char) (int) Math.abs(101.0),
            'm', 'i', (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0), ' ', '('}) + toConsider.size()
            + new String(new char[]{')', ' ', (char) Math.abs(61), ' '}) + toConsider);
        //the party can be revived only if no living opponent is still engaged with any of them
        boolean canBeRevived = true;
        // Revival is blocked by any living opponent engaged with this player, with a soldier or
        // with a recorded remote player.
        Iterator<AbstractPlayer> axt = toConsider.iterator();
        while (axt.hasNext()) {
          AbstractPlayer target = axt.next();
          if (!target.isDead()) {
            if (target.findCompanionFor(this) != null) {
              canBeRevived = false;
              break;
            }
            for (WorkerStatus sldl : getProfile().getSoldiers()) {
              if (target.findCompanion(sldl.getWorker()) != null) {
                canBeRevived = false;
                break;
              }
            }
            for (MultiplayerRemotePlayer remotePlayer : remoteDeadPlayers) {
              if (target.findCompanionFor(remotePlayer) != null) {
                canBeRevived = false;
                break;
              }
            }
          }
        }
        if (canBeRevived) {
          Log.debug(new String(new char[]{(char) (int) Math.abs(78L), 'o', ' ', (char) (int) Math.abs(101L),
              (char) (int) Math.abs(110.0), 'e', 'm', (char) (int) Math.abs(105.0),
              (char) (int) Math.abs(101.0F), (char) Math.abs(115), (char) Math.abs(32),
              (char) (int) Math.abs(97.0), 'r', (char) (int) Math.abs(101.0F),
              (char) (int) Math.abs(32.0), 'f', (char) (int) Math.abs(105L), 'g',
              (char) (int) Math.abs(104.0F), 't', (char) (int) Math.abs(105L),
              (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0),
              (char) (int) Math.abs(32.0F), 'u', (char) (int) Math.abs(115L), ',',
              (char) Math.abs(32), (char) (int) Math.abs(114L), 'e', 'v', (char) (int) Math.abs(105L),
              'v', 'e', (char) (int) Math.abs(32.0), 'p', (char) Math.abs(97),
              (char) (int) Math.abs(114.0F), (char) (int) Math.abs(116L), 'y'}));
          // Revival uses the same restart callback as respawning.
          restart.perform();
        }
      }
    } catch (RuntimeException e) {
      // The wrapped exception keeps the original as cause and names the stage reached.
      throw new RuntimeException(new String(new char[]{'E', (char) (int) Math.abs(114.0), 'r',
          (char) (int) Math.abs(111.0F), 'r', (char) Math.abs(32), (char) Math.abs(104),
          (char) (int) Math.abs(97L), 'n', 'd', (char) (int) Math.abs(108.0), (char) (int) Math.abs(105L), 'n',
          'g', (char) (int) Math.abs(32.0), 'f', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(103.0F),
          (char) (int) Math.abs(104.0), (char) (int) Math.abs(116.0), (char) Math.abs(32),
          (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(100.0F),
          (char) (int) Math.abs(101.0), 'd', ' ', 'e', (char) (int) Math.abs(118.0F), 'e', 'n', 't',
          (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L), 'e', (char) (int) Math.abs(114.0),
          (char) Math.abs(114), (char) (int) Math.abs(111L), (char) (int) Math.abs(114L),
          (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(114.0),
          (char) Math.abs(97), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107L), 'i',
          (char) (int) Math.abs(110.0F), 'g', ' ', (char) (int) Math.abs(61.0), (char) (int) Math.abs(32.0F)})
          + stageResolution, e);
    }
  }

	/** The last recorded position of the player. */
	private Position lastPosition4;

	/** The map query used for collision checks. */
	private MapInstanceAbstract.MapQueryAbstract mapQuery5;

	/**
	 * Inclusive at both ends: isBetween(5, 5, 10) and isBetween(10, 5, 10) are both true.
	 */
	private boolean isBetween(int value, int a, int b) {
		return (value >= a) && (value <= b);
	}

	/**
	 * Looks up the car's map instance by effective id; a car without one is left where it is,
	 * otherwise spawnVehicle parks it on a road near the player.
	 */
	private void refreshVehicle(Vehicle v) {
		VehicleInstance vehicleReplacement = mapQuery2.getVehicle(v.getEffectiveId());
		if (vehicleReplacement == null) {
			return;
		}
		spawnVehicle(vehicleReplacement);
	}

	/**
	 * Repositions all workers.
	 *
	 * @param onlyIds
	 *            the only ids
	 */
	private void repositionWorkers(List<Long> onlyIds,
			boolean teleportToProximityEvenIfVisible) {
		Log.debug(new String(new char[]{(char) (int) Math.abs(82.0F), 'e', (char) (int) Math.abs(115.0F),
				(char) (int) Math.abs(101.0), (char) (int) Math.abs(116.0F), 't', (char) (int) Math.abs(105.0F), 'n',
				(char) (int) Math.abs(103L), ' ', 'w', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114L),
				(char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(115L)}));

		// Dismissed workers are skipped; every other worker is first revived near the player if
		// allowed, then pulled in when it strayed too far.
		for (WorkerStatus status : getProfile().getWorkers()) {

			Gangster worker = (Gangster) MapScreen.getInstance().getMap()
					.getAIForCharacter(status.getWorker());

			if (worker.isDismissed()) {
				continue;
			}

			// Respawn dead workers near the player.

			if (!teleportToProximityEvenIfVisible && worker.isDead()
					&& worker.isTargetingGangster()
					&& (onlyIds == null || onlyIds.contains(worker.getKiller() == null ? 1L
							: worker.getKiller().getEntityId()))
					&& (!equals(worker.getKiller()) || !PrivabexEngineCoreLoader.getInstance()
							.getViewportBounds()
							.intersects(worker.getBounds()))) {

				// Revival requires the teleport flag to be false, a dead worker targeting a
				// gangster, a killer in onlyIds (1L stands for no killer), and a killer other than
				// this player or the worker off screen.
				Position position = computeAlternatePosition(this, 120, 30,
						true, false);

				// With no free spot found, the worker is revived on the player's own position.
				if (position == null) {
					Log.debug(new String(new char[]{(char) (int) Math.abs(78.0), (char) (int) Math.abs(111.0),
							(char) (int) Math.abs(32L), (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0),
							(char) (int) Math.abs(118L), (char) Math.abs(105), (char) (int) Math.abs(118.0F),
							(char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(108.0), 'o',
							(char) (int) Math.abs(99.0), 'a', 't', (char) (int) Math.abs(105.0F),
							(char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F), (char) Math.abs(32),
							(char) (int) Math.abs(102.0), 'o', (char) (int) Math.abs(117L),
							(char) (int) Math.abs(110.0F), (char) (int) Math.abs(100.0), ' ',
							(char) (int) Math.abs(110.0), (char) (int) Math.abs(101.0), 'a', 'r',
							(char) (int) Math.abs(32L), 'p', (char) Math.abs(108), (char) (int) Math.abs(97L), 'y',
							(char) (int) Math.abs(101.0F), (char) Math.abs(114), ',', (char) (int) Math.abs(32.0F), 'p',
							(char) (int) Math.abs(117.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(116.0),
							(char) (int) Math.abs(105.0F), 'n', (char) Math.abs(103), ' ',
							(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0), ' ', 'p',
							(char) (int) Math.abs(108.0F), (char) Math.abs(97), (char) (int) Math.abs(121.0),
							(char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L), (char) (int) Math.abs(39L),
							(char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L), (char) Math.abs(112),
							(char) (int) Math.abs(111.0F), 's', (char) (int) Math.abs(105L), (char) Math.abs(116),
							(char) Math.abs(105), 'o', (char) (int) Math.abs(110L)}));
					position = new Position(getX(), getY());
				}

				Log.debug(new String(new char[]{'R', (char) (int) Math.abs(101L), (char) (int) Math.abs(118L),
						(char) (int) Math.abs(105.0), (char) Math.abs(118), 'i', (char) Math.abs(110),
						(char) Math.abs(103), (char) (int) Math.abs(32.0), 's', (char) (int) Math.abs(111L), 'l',
						(char) Math.abs(100), (char) (int) Math.abs(105.0), (char) (int) Math.abs(101.0F), 'r', ' ',
						(char) (int) Math.abs(91.0)}) + worker + new String(new char[]{(char) Math.abs(93)}));

				// Revived, moved and stopped, so it does not keep the velocity it had when it
				// died.
				worker.revive();
				worker.setX(position.getRoundedX());
				worker.setY(position.getRoundedY());
				worker.getVelocity().setX(0);
				worker.getVelocity().setY(0);
			}

			// Triggers when a living worker is farther than 1.5 viewport widths: with an 800-wide
			// viewport, beyond 1200.
			if (!worker.isDead()
					&& GeometryUtil.distance(getX(), getY(),
							worker.getX(), worker.getY()) > (PrivabexEngineCoreLoader.getInstance().getViewportBounds()
							.getWidth() * 1.5d)) {

				// The worker is way too far away.
				if (status.hasAmmo()) {
					// A worker with ammo is left alone while engaged, transacting or visible;
					// otherwise it goes back to its home position and idle orientation.
					if (worker.isEngaged()
							|| worker.isTransacting()
							|| PrivabexEngineCoreLoader.getInstance().getViewportBounds()
									.intersects(new Rectangle(status.getWorker().getPosition().getRoundedX(), status.getWorker().getPosition()
											.getRoundedY(), worker.getWidth(), worker
											.getHeight()))) {
						continue;
					}

					if (worker.isDead()) {
						worker.revive();
					}

					worker.setX(worker.getCharacter().getPositionHome().getRoundedX());
					worker.setY(worker.getCharacter().getPositionHome().getRoundedY());
					worker.turnTo(worker.getCharacter().getIdleOrientation());
				} else {

					// Reposition nearest.

					Position position = computeAlternatePosition(this, 120, 30,
							true, false);

					// A worker without ammo is moved next to the player, or left alone when no
					// free spot exists.
					if (position == null) {
						continue;
					}

					if (worker.isDead()) {
						worker.revive();
					}

					worker.setX(position.getRoundedX());
					worker.setY(position.getRoundedY());
				}

				// Both repositioning paths zero the velocity so the worker does not drift from its
				// new spot.
				worker.getVelocity().setX(0);
				worker.getVelocity().setY(0);
			}
		}
	}

	/**
	 * Relocate the player if the player is in a collision.
	 *
	 * @return true, if successful
	 */
	private boolean relocateToFreeSpace() {

		// Two passes look for free space: first the collision rectangles in order, then rings of
		// candidate positions around the player. On success, the player moves there, the position
		// and velocity are recorded, and the player blinks.
		boolean suitable = false;

		Rectangle disembarkQuad = null;

		// The rectangles are read in index order and the scan ends at the first null entry.
		if (getCollisionRects() != null) {
			for (int i = 0; i < getCollisionRects().length; i++) {
				disembarkQuad = getCollisionRects()[i];

				if (disembarkQuad == null) {
					break;
				}

				// Rectangles off the map or occupied are skipped; this player is passed so it does
				// not count against itself.
				if (getMapInstance().isRectangleOutsideBounds(disembarkQuad) || mapQuery5.isInOutOfBoundsArea(disembarkQuad.getMinX2(), disembarkQuad
						.getMinY2(), disembarkQuad.getWidth(), disembarkQuad
						.getHeight(), true, this, null)) {
					continue;
				}

				Log.debug(new String(new char[]{'R', 'e', 'p', (char) (int) Math.abs(111.0F), 's',
						(char) (int) Math.abs(105.0F), 't', (char) (int) Math.abs(105.0), 'o',
						(char) (int) Math.abs(110.0), 'i', (char) Math.abs(110), (char) (int) Math.abs(103.0),
						(char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0F),
						(char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0), (char) Math.abs(121),
						(char) Math.abs(101), (char) (int) Math.abs(114.0), (char) (int) Math.abs(32L),
						(char) Math.abs(117), (char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0F),
						(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0),
						(char) (int) Math.abs(112.0F), (char) (int) Math.abs(111.0F), 's', 'i',
						(char) (int) Math.abs(116.0), (char) Math.abs(105), 'o', (char) Math.abs(110),
						(char) (int) Math.abs(32.0F), 't', 'r', (char) (int) Math.abs(97L),
						(char) (int) Math.abs(105.0), (char) (int) Math.abs(108.0F)}));
				suitable = true;
				break;
			}

			Log.debug(new String(new char[]{(char) (int) Math.abs(67.0), (char) (int) Math.abs(111.0),
					(char) (int) Math.abs(117.0F), (char) (int) Math.abs(108.0), 'd', (char) Math.abs(32),
					(char) Math.abs(110), 'o', (char) (int) Math.abs(116.0F), (char) Math.abs(32),
					(char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F), (char) Math.abs(112),
					(char) (int) Math.abs(111.0F), 's', (char) Math.abs(105), (char) Math.abs(116),
					(char) (int) Math.abs(105.0F), 'o', (char) (int) Math.abs(110L), ' ', 'p',
					(char) (int) Math.abs(108.0F), (char) (int) Math.abs(97.0), 'y', 'e',
					(char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(117L), 's',
					(char) Math.abs(105), (char) (int) Math.abs(110L), (char) Math.abs(103),
					(char) (int) Math.abs(32.0), (char) Math.abs(112), (char) (int) Math.abs(111L),
					(char) (int) Math.abs(115L), 'i', (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0),
					'o', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0), 't', 'r', 'a',
					(char) (int) Math.abs(105.0F), (char) (int) Math.abs(108L)}));
		}

		if (!suitable) {
			// Radii 20, 40, …, 600: up to 30 rings, each searched with 30 as its next argument.
			int step = 20;

			for (int radius = step; radius <= 600; radius += step) {
				List<Position> positions = AbstractPlayer
						.findCandidatePositions(getMapInstance(),
								getCharacter().getPosition(), radius, 30, 0,
								false, getBounds2(), getBounds2()
										.getWidth(),
								getBounds2().getHeight(), true, mapQuery2);

				for (Position candidate : positions) {

					// Candidate positions are player positions, so the bounds' min corner is added
					// to get the collision box that must be free.
					disembarkQuad = new Rectangle(candidate.getRoundedX()
							+ getBounds2().getMinX2(), candidate
							.getRoundedY()
							+ getBounds2().getMinY2(), getBounds2()
							.getWidth(), getBounds2().getHeight());

					if (!getMapInstance().getMapQuery().isOffAccessibleMapOrOutofBounds(disembarkQuad.getMinX2(), disembarkQuad.getMinY2(), disembarkQuad.getWidth(), disembarkQuad.getHeight(), this, null)) {
						Log.debug(new String(new char[]{'R', (char) (int) Math.abs(101.0F), 'p', 'o', (char) Math.abs(115),
								(char) (int) Math.abs(105L), (char) Math.abs(116), (char) Math.abs(105),
								(char) Math.abs(111), (char) (int) Math.abs(110.0F), (char) Math.abs(105),
								(char) (int) Math.abs(110.0), 'g', (char) Math.abs(32), (char) (int) Math.abs(112.0),
								(char) (int) Math.abs(108L), (char) (int) Math.abs(97.0), (char) Math.abs(121),
								(char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(32.0F), (char) Math.abs(116),
								'o', (char) (int) Math.abs(32.0F), (char) Math.abs(110), 'e',
								(char) (int) Math.abs(97L), (char) (int) Math.abs(114.0F), 'e',
								(char) (int) Math.abs(115.0), 't', (char) Math.abs(32), (char) Math.abs(97), 'v',
								(char) Math.abs(97), (char) Math.abs(105), 'l', (char) (int) Math.abs(97L), 'b', 'l',
								'e', (char) (int) Math.abs(32.0F), 'p', (char) Math.abs(111),
								(char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0F), 't',
								(char) (int) Math.abs(105.0F), (char) Math.abs(111), 'n'}));
						suitable = true;
						break;
					}
				}

				if (suitable) {
					break;
				}
			}
		}

		if (suitable) {
			Log.debug(new String(new char[]{(char) Math.abs(82), 'e', (char) (int) Math.abs(112.0),
					(char) (int) Math.abs(111.0F), (char) Math.abs(115), 'i', (char) (int) Math.abs(116.0F),
					(char) (int) Math.abs(105L), 'o', (char) (int) Math.abs(110.0), (char) (int) Math.abs(105L), 'n',
					'g', (char) (int) Math.abs(32.0F), (char) Math.abs(116), (char) (int) Math.abs(111L), ' ',
					(char) (int) Math.abs(91.0F)}) + disembarkQuad + new String(new char[]{(char) Math.abs(93),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(40L), (char) (int) Math.abs(99.0),
					(char) (int) Math.abs(117.0), 'r', (char) (int) Math.abs(114L), (char) Math.abs(101), 'n',
					(char) (int) Math.abs(116.0F), (char) (int) Math.abs(32L), (char) Math.abs(61),
					(char) (int) Math.abs(32.0)}) + getCollisionBounds() + new String(new char[]{(char) (int) Math.abs(41.0F)}));

			// Reverses the offset: a free box at (520, 300) with bounds min (-10, -40) puts the
			// player at (530, 340).
			setX(disembarkQuad.getMinX2() - getBounds2().getMinX2());
			setY(disembarkQuad.getMinY2() - getBounds2().getMinY2());

			// Remember the new position and the current offset.

			lastPosition4.setX(getX());
			lastPosition4.setY(getY());

			// These match what updatePosition compares against to skip repeated moves into an
			// invalid position.
			offsetX = getVelocity().getX();
			offsetY = getVelocity().getY();

			// Blinking marks the jump for the player.
			startBlinking();

			return true;
		}

		return false;
	}

	/**
	 * False while drawing, holstering, dead or hurt, while the game is suspended, or when the flag
	 * passed by the caller is false.
	 */
	private boolean canStartTask(boolean taskHasNotAlreadyBeenStarted) {
		return !(isDrawing() || isHolstering() || isDead() || isHurt())
				&& !PrivabexEngineCoreLoader.getInstance().isGameSuspended()
				&& (taskHasNotAlreadyBeenStarted);
	}

	/**
	 * Builds a straight route along the vehicle's current road section in the given direction, one
	 * waypoint every 100 units. The current state must be StateDriving with this player as driver.
	 */
	private boolean startDrivingRoute(Orientation inputOrientation,
			Integer suggestedX) {

		// The cast throws for any other state, and a passenger's driving state raises
		// IllegalStateException.
		if (!((StateDriving) getCurrentState()).driver) {
			throw new IllegalStateException(new String(new char[]{'S', (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(116L), (char) (int) Math.abs(116.0), 'i', 'n', (char) (int) Math.abs(103.0),
					(char) Math.abs(32), 'r', (char) Math.abs(111), 'u', (char) Math.abs(116),
					(char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0F), 'o',
					(char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0), (char) Math.abs(112), 'l',
					(char) (int) Math.abs(97L), (char) (int) Math.abs(121.0), (char) (int) Math.abs(101.0F), 'r',
					(char) (int) Math.abs(39.0), (char) (int) Math.abs(115.0), (char) Math.abs(32), 'v', 'e', 'h',
					(char) (int) Math.abs(105.0F), (char) (int) Math.abs(99L), 'l', (char) Math.abs(101), ',',
					(char) (int) Math.abs(32L), 'b', (char) Math.abs(117), (char) (int) Math.abs(116L),
					(char) (int) Math.abs(32.0), 'p', 'l', (char) (int) Math.abs(97.0), 'y', (char) Math.abs(101),
					(char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(105L),
					(char) (int) Math.abs(115.0), ' ', 'n', 'o', (char) Math.abs(116), (char) (int) Math.abs(32L),
					(char) Math.abs(116), 'h', (char) Math.abs(101), (char) (int) Math.abs(32.0F), 'd',
					(char) Math.abs(114), 'i', (char) Math.abs(118), (char) (int) Math.abs(101.0F),
					(char) (int) Math.abs(114.0)}));
		}

		Log.debug(new String(new char[]{'S', 'e', (char) (int) Math.abs(116.0F), 't', (char) (int) Math.abs(105.0),
				(char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0), ' ', (char) Math.abs(97),
				(char) (int) Math.abs(117.0F), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111L),
				(char) Math.abs(45), 'r', 'o', (char) (int) Math.abs(117L), 't', (char) (int) Math.abs(101.0F), ' ',
				'f', (char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F),
				(char) Math.abs(118), 'e', (char) Math.abs(104), (char) Math.abs(105), 'c', (char) Math.abs(108),
				(char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), 'i', (char) Math.abs(110),
				(char) (int) Math.abs(32.0F), (char) (int) Math.abs(111L), (char) Math.abs(114), (char) Math.abs(105),
				'e', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(97L),
				(char) Math.abs(116), 'i', 'o', (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0)})
				+ inputOrientation);

		// driveOrientation is cleared before any early return, so a failed
		// call leaves no active orientation. Only a null orientation clears the state's route; the
		// other early returns leave it as it was.

		driveOrientation = null;

		if (inputOrientation == null) {
			((StateDriving) getCurrentState()).setRoute(null);
			return false;
		}

		// No road section for the vehicle in this direction ends the attempt with the current
		// route kept.
		final MapArea area = mapQuery2.getVehiclesCurrentRoadSection(getVehicle()
				.getBounds(), inputOrientation);

		if (area == null) {
			return false;
		}

		// The lane offset across the road, from computeOffsetInArea.
		final int tOffset = computeOffsetInArea(area, inputOrientation);
		// True when the area is wider than tall, so positions run along X.
		final boolean direction = (area.getWidth2() > area.getHeight2());

		final int areaStart = shapeDimension.apply(area.getShape(), direction);
		// Example: a horizontal area with minX 100 and width 800 gives start 100 and end 900.
		final int areaEnd = shapeDimension.apply(area.getShape(), direction)
				+ originYOrX.apply(area.getShape(), direction);

		final VehicleInstance v = getVehicle();
		// The vehicle's center along the road axis.
		final int originPosition = (direction ? v.getCenterX() : v
				.getCenterY());

		// Clamp the vehicle position to the bounds of the area.

		final int targetPosition = originPosition <= areaStart ? areaStart
				: originPosition >= areaEnd ? areaEnd : originPosition;

		int endPosition;

		// A suggested end less than 200 from the vehicle is pushed further, down the road for EAST
		// and SOUTH, up the road otherwise. Example: origin 500, suggestion 560, EAST: 60 short of
		// 200 adds 140 for 700.
		if (suggestedX != null) {
			endPosition = (int) suggestedX;

			final int distanceToNewPosition = endPosition - originPosition;

			if (Math.abs(distanceToNewPosition) < 200) {
				endPosition += (200 - Math.abs(distanceToNewPosition))
						* ((inputOrientation.equals(Orientation.EAST) || inputOrientation
								.equals(Orientation.SOUTH)) ? 1 : -1);
			}

		} else if (inputOrientation.equals(Orientation.WEST)
				|| inputOrientation.equals(Orientation.NORTH)) {
			// For WEST or NORTH the route ends 150 after the area start. A vehicle before the
			// start (clamped target above origin) cannot head this way, e.g. start 100, origin 50.
			endPosition = areaStart + 150;

			if (targetPosition > originPosition) {
				return false;
			}

		} else if ((inputOrientation.equals(Orientation.EAST) || inputOrientation
				.equals(Orientation.SOUTH))) {
			// For EAST or SOUTH the route ends 150 before the area end, and a vehicle past the end
			// cannot start.
			endPosition = areaEnd - 150;

			if (targetPosition < originPosition) {
				return false;
			}
		} else {
			// Only the four compass orientations are supported.
			throw new IllegalArgumentException(new String(new char[]{(char) (int) Math.abs(85L), 'n',
					(char) (int) Math.abs(115L), 'u', (char) (int) Math.abs(112.0), (char) (int) Math.abs(112.0),
					(char) Math.abs(111), (char) (int) Math.abs(114.0), 't', 'e', (char) Math.abs(100), ' ', 'o',
					(char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0F), 'e', (char) (int) Math.abs(110L),
					't', (char) Math.abs(97), 't', (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0), 'n',
					' '}) + inputOrientation);
		}

		List<Route.WayPoint> wps = new ArrayList<Route.WayPoint>();
		// Waypoints run from the lower to the higher bound, every 100 units, plus both ends: 300
		// to 650 gives 300, 400, 500, 600, 650. The strict < keeps a multiple of 100 from being
		// added twice, e.g. 300 to 700.
		wps.add(makeWayPoint(Math.min(targetPosition, endPosition), tOffset, direction));

		for (int k = 1; (Math.min(targetPosition, endPosition) + k * 100) < Math.max(targetPosition, endPosition); ++k) {
			wps.add(makeWayPoint(Math.min(targetPosition, endPosition) + k * 100, tOffset, direction));
		}

		wps.add(makeWayPoint(Math.max(targetPosition, endPosition), tOffset, direction));

		// Reverse path.

		if (targetPosition > endPosition) {
			// Travel toward lower coordinates reverses the order, so the vehicle reaches the
			// nearest point first.
			Collections.reverse(wps);
		}

		// Drop the leading waypoints that are close to the vehicle.

		for (Iterator<Route.WayPoint> it = wps.iterator(); it.hasNext();) {
			// Waypoints less than 200 from the vehicle's center are dropped from the front until
			// the first distant one.
			Route.WayPoint wp = it.next();
			if (GeometryUtil.distance(wp.getX(), wp.getY(),
					getVehicle().getCenterX(), getVehicle()
							.getCenterY()) < 200) {
				it.remove();
			} else {
				break;
			}
		}

		// A route shorter than that threshold fails, which also leaves driveOrientation null.
		if (wps.isEmpty()) {
			return false;
		}

		((StateDriving) getCurrentState()).setRoute(new Route(wps));
		// The orientation is recorded only once a route exists, matching what getDriveOrientation
		// requires.
		driveOrientation = inputOrientation;
		Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), 'u', (char) Math.abs(99), 'c',
				(char) (int) Math.abs(101.0F), (char) (int) Math.abs(115L), (char) (int) Math.abs(102.0),
				(char) (int) Math.abs(117.0F), (char) Math.abs(108), (char) (int) Math.abs(108L), 'y',
				(char) (int) Math.abs(32.0F), (char) Math.abs(115), (char) (int) Math.abs(101L), 't',
				(char) Math.abs(32), (char) (int) Math.abs(97L), (char) Math.abs(117), 't',
				(char) (int) Math.abs(111.0), (char) Math.abs(45), (char) (int) Math.abs(114L),
				(char) (int) Math.abs(111L), (char) (int) Math.abs(117L), 't', 'e', ' ', (char) (int) Math.abs(102L),
				(char) Math.abs(111), (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(118.0),
				(char) (int) Math.abs(101.0), (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0),
				(char) (int) Math.abs(99L), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0),
				(char) (int) Math.abs(32.0F), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F),
				(char) (int) Math.abs(32L), 'o', (char) (int) Math.abs(114.0), (char) (int) Math.abs(105L),
				(char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(116L), 'a', 't', 'i',
				(char) (int) Math.abs(111.0), 'n', (char) (int) Math.abs(32L)}) + inputOrientation);
		return true;
	}

    /**
     * Returned by getResourceName.
     */
    public static final String RESOURCE_NAME = new String(new char[]{'p', (char) Math.abs(108), (char) Math.abs(97), 'y',
            (char) (int) Math.abs(101L), (char) (int) Math.abs(114L), (char) (int) Math.abs(48.0F),
            (char) (int) Math.abs(49L)});

    @Override
    public String getResourceName() {
        return RESOURCE_NAME;
    }

    @Override
    public Rectangle getBoundingBox() {
        // All instances report EngineHolder's hit bounds.
        return EngineHolder.hitBounds;
    }

    public void setCallbackTarget(PlayerAssigner<AbstractPlayer> callback) {
        this.callbackTarget = callback;
    }

    @Override
    public AbstractPlayer getPlayer() {
        // Null while actionLock is inactive, whatever activePlayer holds.
        return isActive() ? activePlayer : null;
    }

    @Override
    public AbstractPlayer getLeader() {
        return this.isActive() ? this.targetPlayer : null;
    }

    @Override
    public boolean canInteractWith(AbstractPlayer player) {
        // An enemy qualifies unless it is a leader gangster, or a gangster of an enemy gang that
        // is neutral; enemies that are not gangsters always do.
        if (player instanceof Enemy) {
            if (player instanceof Gangster) {
                if (!((Gangster) player).isLeaderGangster()
                    && (((Gangster) player).getEnemyGangInstance() == null
                    || !((Gangster) player).isNeutral()))
                    return true;
            } else {
                return true;
            }
        }
        // Remote players qualify without a session when their mission is not ASSIST, always in a
        // hostile session, and in a non-hostile session when their own mission exists and is not
        // ASSIST.
        if (player instanceof MultiplayerRemotePlayer) {
            if (MultiplayerManager.getInstance().getCurrentSession() == null &&
                ((MultiplayerRemotePlayer) player).getMission() != null &&
                !((MultiplayerRemotePlayer) player).getMission().getMissionType().equals(
                    MissionType.ASSIST)) {
                return true;
            } else if (MultiplayerManager.getInstance().getCurrentSession() != null &&
                MultiplayerManager.getInstance()
                    .getCurrentSession().getMissionType().isHostile()) {
                return true;
            } else if (MultiplayerManager.getInstance().getCurrentSession() != null &&
                !MultiplayerManager.getInstance()
                    .getCurrentSession().getMissionType().isHostile()) {
                if (((MultiplayerRemotePlayer) player).getMission() != null &&
                    !((MultiplayerRemotePlayer) player).getMission().getMissionType().
                        equals(MissionType.ASSIST)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void assign(
        boolean active, AbstractPlayer player, AbstractPlayer target,
        int armour, int health) {

        // Sets what the PlayerHandle getters report; they show these values only while active is
        // true.
        actionLock.setActive(active);
        this.activePlayer = player;
        this.targetPlayer = target;
        this.armour = armour;
        this.health = health;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    /**
     * The killer must be a MultiplayerRemotePlayer, or the cast throws. A mission already marked
     * handled is only logged, and countdownDialog is not finished in that case.
     */
    void handleMissionTarget() {
        // The cast throws unless the killer is a MultiplayerRemotePlayer.
        MultiplayerMission activeMission = ((MultiplayerRemotePlayer)
            getKiller()).getMission();
        if (activeMission.isFinished()) {
            privabex.engine.client.MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(100L),
                    (char) (int) Math.abs(105L), 'e', (char) (int) Math.abs(67.0), (char) (int) Math.abs(111.0F), 'm',
                    (char) (int) Math.abs(112.0F), (char) (int) Math.abs(108L), (char) Math.abs(101),
                    (char) Math.abs(116), (char) (int) Math.abs(101.0F), 'd', 'I', (char) (int) Math.abs(110.0), 'c',
                    'o', 'm', (char) (int) Math.abs(105L), (char) Math.abs(110), (char) Math.abs(103),
                    (char) Math.abs(77), 'i', 's', (char) (int) Math.abs(115L), 'i', (char) Math.abs(111), 'n',
                    (char) Math.abs(68), 'r', 'o', 'p', (char) (int) Math.abs(76.0F), (char) (int) Math.abs(111L),
                    (char) (int) Math.abs(111L), (char) (int) Math.abs(116.0F), '(', (char) (int) Math.abs(41L), ' ',
                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0F),
                    (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0F), (char) Math.abs(100), ' ',
                    (char) (int) Math.abs(101.0F), 'v', 'e', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(104L), 'o', (char) (int) Math.abs(117.0),
                    (char) (int) Math.abs(103L), (char) Math.abs(104), ' ', (char) (int) Math.abs(97.0), 'l',
                    (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0F), 'a', (char) (int) Math.abs(100.0), 'y',
                    ' ', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(110.0),
                    ' ', (char) (int) Math.abs(102.0), (char) Math.abs(111), (char) (int) Math.abs(114.0F), ' ',
                    (char) (int) Math.abs(109L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(115L),
                    (char) (int) Math.abs(115L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(111.0), 'n',
                    (char) (int) Math.abs(32.0F), (char) Math.abs(91)}) + activeMission
                    + new String(new char[]{(char) (int) Math.abs(93L)}));
            return;
        }

        // A timed mission charges a loss and pays it into the mission; an untimed one only records
        // a stats entry.
        MissionDefinition mdef =
            MissionDefinition.forType(activeMission.getMissionType());
        if (mdef.isTimed()) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(68L), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(100L), (char) Math.abs(117), 'c', (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L),
                    (char) (int) Math.abs(32.0F), (char) Math.abs(99), 'a', 's', (char) Math.abs(104), ' ',
                    (char) Math.abs(102), 'r', (char) (int) Math.abs(111.0), (char) Math.abs(109), ' ',
                    (char) (int) Math.abs(112.0), (char) (int) Math.abs(108.0), (char) (int) Math.abs(97L),
                    (char) (int) Math.abs(121L), (char) (int) Math.abs(101.0F), (char) Math.abs(114),
                    (char) Math.abs(32), 'k', (char) Math.abs(105), 'l', (char) Math.abs(108), (char) Math.abs(101),
                    'd', (char) (int) Math.abs(32L), (char) (int) Math.abs(98L), (char) (int) Math.abs(121L),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0),
                    (char) Math.abs(109), 'o', 't', (char) Math.abs(101), (char) Math.abs(32),
                    (char) (int) Math.abs(112.0F), 'l', 'a', 'y', (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(114.0F), (char) Math.abs(32), (char) (int) Math.abs(111.0F), 'n', ' ',
                    (char) (int) Math.abs(104.0F), 'o', (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(105L), 'l', (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), 'm',
                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115.0F), (char) Math.abs(115),
                    (char) (int) Math.abs(105L), (char) Math.abs(111), 'n'}));
            // The loss depends on remaining health, the mission amount (chosen by whether the end
            // target has beefs) and the profile's total value; the health stat and cash both drop
            // by it.
            int loss = GameConstants.computeLoss(getRemainingHealth(),
                mdef.getAmount(activeMission.getEndTarget().getBeefs() > 0),
                getProfile().getTotalValue());
            adjustStat(-loss);
            dropCash(-1 * loss);
            activeMission.addCash(this, loss);
        } else {
            Stats.logResourceDetail(
                Stats.StatsResource.
                    MULTIPLAYER_NONHOSTILEMISSION_TARGETPLAYER_KILLED,
                activeMission.getMissionType().toString());
        }

        // countdownDialog must already be set; finishing with true restarts the player at once.
        countdownDialog.finish(true);
    }

    public void cancel() {

        // The flag is only read by showDistributorMenu, where it suppresses the distributor hint.
        this.attacking = true;
    }

    public void orderRunToSpot(final Gangster gangster) {
        // Only an idle player starts an execution run.
        if (!(getCurrentState() instanceof StateIdle))
            return;
        Log.debug(new String(new char[]{(char) (int) Math.abs(68L), 'i', 's', (char) Math.abs(109), 'i', 's',
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(105L), (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(103.0F), (char) Math.abs(32), 'w', (char) Math.abs(111),
                    (char) (int) Math.abs(114.0), 'k', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(91L)}) + gangster
                    + new String(new char[]{(char) (int) Math.abs(93.0F)}));
        // A reachable spot near the gangster, with 60 and 45 as the approach arguments; null means
        // no run starts.
        Position target = computeApproachPositionDefault(gangster,
            60, 45, false, false, true);
        if (target != null) {

            // Coordinates are shifted by the bounds' min corner because paths are computed for the
            // collision box, not the position.
            PathRequestManager.getInstance().requestPathWithFlag(getX() +
                getBounds2().getMinX2(),
                getY() + getBounds2().getMinY2(),
                target.getRoundedX() +
                    getBounds2().getMinX2(), target.getRoundedY() +
                    getBounds2().getMinY2(), this, true,
                    new CallbackParam<PathRequestManager.
                        PathResult>() {
                @Override
                public void perform(PathRequestManager.PathResult
                    info) {

                    List<Route.WayPoint> wayPoints =
                        info.getWayPoints();
                    // No waypoints means no path: the player stays idle.
                    if (wayPoints != null) {
                        final HumanStateExecutionRunToSpot spot;
                        // The route and the run-to-spot state are created under routeLock, so
                        // route updates cannot interleave with setRoute.
                        synchronized (routeLock) {
                            final Route route = new Route(
                                wayPoints);
                            Log.debug(new String(new char[]{(char) Math.abs(83), (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(116L), (char) (int) Math.abs(116L),
                                        (char) (int) Math.abs(105L), (char) (int) Math.abs(110L), 'g',
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(114.0F), 'o',
                                        (char) (int) Math.abs(117L), (char) (int) Math.abs(116.0),
                                        (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(116L), 'o', (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(114.0F), 'u', (char) Math.abs(110),
                                        (char) (int) Math.abs(32L), 'u', 'p', (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(116.0F), 'o', (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(119.0), (char) (int) Math.abs(111.0F),
                                        (char) (int) Math.abs(114.0F), (char) Math.abs(107),
                                        (char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111.0F),
                                        (char) Math.abs(32), (char) (int) Math.abs(112.0F),
                                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L),
                                        (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111L), 'r',
                                        (char) (int) Math.abs(109.0F), ' ', (char) (int) Math.abs(101.0F), 'x', 'e',
                                        (char) (int) Math.abs(99.0), (char) Math.abs(117),
                                        (char) (int) Math.abs(116.0F), 'i', (char) (int) Math.abs(111.0F),
                                        (char) (int) Math.abs(110.0)}));
                            spot = new HumanStateExecutionRunToSpot(
                                HumanPlayer.this, gangster);
                            route.setCompletionCallback(
                                new privabex.engine.client.util.Callback() {
                                @Override
                                public void perform() {
                                    // Completion flips the flag the run-to-spot handler waits for.
                                    spot.routeComplete = true;
                                }
                            });
                            setRoute(route);
                        }
                        // The transition happens after the lock is released.
                        transitionTo(spot);
                    }
                }
            }, false);
        }
    }

    public void shootTargets(
        List<AbstractPlayer> targets, ShotSequence shotSequence) {

        // Targets for which taunt returns true are removed from the caller's own list before the
        // shooting state is built.
        Iterator<AbstractPlayer> it = targets.iterator();
        while (it.hasNext()) {
            if (taunt(it.next()))
                it.remove();
        }
        IStateShooting state = createShootingState(targets, shotSequence);
        // A null state, as when unarmed, dead or out of ammo, leaves the current state unchanged.
        if (state != null) {
            transitionTo((CharacterState) state);
        }
    }

    public void drawTargets(List<AbstractPlayer> targets,
        AbstractPlayer leadTarget) {
        // Drawing goes through canBuy; when it refuses, nothing changes.
        IStateDrawing drawing = createDrawingState(targets,
            leadTarget, null, false, false);
        if (drawing != null)
            transitionTo((CharacterState) drawing);
    }

    @Override
    public boolean isAnimationDone() {
        // Also done whenever a session's mission definition has an alternative resource path.
        if (super.isAnimationDone())
            return true;
        return
            MultiplayerManager.getInstance().getCurrentSession() != null &&
            MissionDefinition.forType(MultiplayerManager.getInstance()
                    .getCurrentSession().getMissionType()).getAltResourcePath() != null;
    }

    public boolean taunt(AbstractPlayer target) {

        // Only enemies that are not leader gangsters can be taunted; true means a message was
        // logged and shootTargets drops that target.
        if (!(target instanceof Enemy))
            return false;

        if (target instanceof Gangster) {
            if (((Gangster) target).isLeaderGangster()
                )
                return false;

        }

        String taunt = null;
        AbstractPlayer.CharacterState state = target.getCurrentState();

        final Cooldown cooldown = target.stateMachine;

        // A gun shot within 200 ticks after the target's cooldown started always qualifies.
        if (cooldown != null &&
            privabex.engine.client.MapScreen.getGameEngine().getCurrentTick() -
            cooldown.startTime <
            200 && getWeaponType().equals(WeaponType.GUN)) {

            taunt = new String(new char[]{(char) (int) Math.abs(70.0), (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(114.0F), 'c', 'e', ' ', (char) (int) Math.abs(109.0F),
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(115.0F),
                        ' ', 'p', (char) (int) Math.abs(108.0F), 'a', (char) (int) Math.abs(121.0F),
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0), (char) (int) Math.abs(39.0),
                        (char) Math.abs(115), (char) (int) Math.abs(32.0), (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(104.0), 'o', (char) (int) Math.abs(116.0), (char) Math.abs(32),
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(100.0), 'o', (char) Math.abs(100), 'g', 'i',
                        (char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32.0), (char) Math.abs(101), 'n',
                        (char) Math.abs(101), (char) (int) Math.abs(109L), 'y'});
        } else if (state instanceof AbstractPlayer.IStateShooting &&
            ((AbstractPlayer.IStateShooting) state)
                .isMinimalAnimationComplete() == false
            && Math.random() < .35f) {
                taunt = new String(new char[]{(char) Math.abs(70), (char) Math.abs(111), 'r', (char) (int) Math.abs(99.0),
                        (char) Math.abs(101), (char) (int) Math.abs(32.0), 'm', (char) (int) Math.abs(105.0F),
                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(115L), ' ', (char) (int) Math.abs(112L),
                        (char) (int) Math.abs(108.0F), 'a', 'y', (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(114.0), '\'', (char) (int) Math.abs(115L), ' ', (char) Math.abs(115),
                        (char) (int) Math.abs(104L), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0),
                        (char) (int) Math.abs(32.0), (char) Math.abs(97), 't', ' ', 's', (char) (int) Math.abs(104.0F),
                        (char) (int) Math.abs(111.0F), 'o', 't', (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                        'g', (char) (int) Math.abs(32.0), (char) (int) Math.abs(101L), (char) Math.abs(110), 'e',
                        (char) (int) Math.abs(109.0), 'y'});

        } else if (state instanceof AbstractPlayer.StateInjuryFlynching
            && ((AbstractPlayer.StateInjuryFlynching) state)
            .isMinimalAnimationComplete() == false
            && Math.random() < .35f) {

            taunt = new String(new char[]{(char) (int) Math.abs(70.0F), (char) (int) Math.abs(111.0F),
                        (char) (int) Math.abs(114L), (char) Math.abs(99), (char) (int) Math.abs(101.0F),
                        (char) Math.abs(32), 'm', 'i', 's', (char) Math.abs(115), (char) (int) Math.abs(32.0F), 'p',
                        (char) (int) Math.abs(108L), (char) Math.abs(97), 'y', (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(39.0F), 's', (char) Math.abs(32),
                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(111L),
                        (char) Math.abs(116), (char) Math.abs(32), (char) Math.abs(97), 't', ' ',
                        (char) (int) Math.abs(102.0F), (char) (int) Math.abs(108L), (char) (int) Math.abs(121L),
                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(104L),
                        (char) Math.abs(105), 'n', (char) Math.abs(103), ' ', (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(110.0), 'e', (char) (int) Math.abs(109.0), 'y'});
        } else {

            // Otherwise a moving, non-animating target already engaged with this player qualifies.
            if (target.getVelocity().isMoving()
                && !target.isAnimationPlaying() &&
                findCompanionFor(target) != null) {

                taunt = new String(new char[]{(char) (int) Math.abs(70L), (char) (int) Math.abs(111L),
                        (char) Math.abs(114), 'c', 'e', (char) (int) Math.abs(32L), (char) (int) Math.abs(109.0),
                        (char) (int) Math.abs(105.0F), 's', (char) (int) Math.abs(115L), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(112.0), (char) (int) Math.abs(108L), (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(121L), 'e', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(39.0),
                        (char) Math.abs(115), (char) (int) Math.abs(32.0F), 's', 'h', 'o', (char) Math.abs(116), ' ',
                        (char) Math.abs(97), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(109L), 'o', 'v', (char) (int) Math.abs(105.0), 'n', 'g', ' ',
                        (char) Math.abs(101), (char) (int) Math.abs(110.0), (char) (int) Math.abs(101L), 'm',
                        (char) (int) Math.abs(121.0F)});
            }
        }

        if (taunt == null)
            return false;

        Log.debug(taunt);
        return true;
    }

    public int getAmmoCount(AmmoType type) {
        // Returns the count of the first entry of this type, or 0 when none exists.
        for (AmmoCount qty : getProfile().getAmmo()) {
            if (qty.getAmmo().equals(type))
                return qty.getCount();
        }
        return 0;
    }

    public void arrangeWorkers() {
        // The angle cache is rebuilt from scratch for the workers without ammo.
        costCache.clear();
        List<WorkerStatus> standing =
            new ArrayList<WorkerStatus>();

        for (WorkerStatus w :
            getProfile().getWorkers()) {
            if (!w.hasAmmo())
                standing.add(w);
        }
        Collections.sort(standing, new Comparator<WorkerStatus>() {
            @Override
            public int compare(WorkerStatus o1,
                               WorkerStatus o2) {
                // Sorted by descending effective id, so the highest id gets the first angle.
                return (int) (o2.getEffectiveId() - o1.getEffectiveId());
            }
        });

        // With no such workers the cache stays empty and the shot count keeps its previous value.
        if (standing.isEmpty())
            return;

        // angle increment
        int increment;
        int offset;
        // Up to four workers share 180 degrees starting at 90: three get 90, 180 and 270, and one
        // alone gets 90. More share 360: six get 30, 90, …, 330.
        if (standing.size() <= 4) {
            increment = standing.size() > 1
                ? 180 / (standing.size() - 1) : 0;
            offset = 90;
        } else {
            increment = 360 / standing.size();
            offset = increment / 2;
        }
        for (int i = 0; i < standing.size(); i++) {
            costCache.put(standing.get(i).getWorker().resolveId(),
                i * increment + offset);
        }

        // Example: 3 workers give 3*4+60 = 72; 23 or more reach the cap of 150.
        pendingStateIndex =
            Math.min(150, (standing.size() * 4 + 60));
    }

    @Override
    public void setAttackRecord(AttackRecord tracker) {
        this.attackRecord = tracker;
    }

    public AngleRange getAngleBounds() {
        // The live object, changed by each execution shot.
        return aimBounds;
    }

    public void forEachVehicle(CallbackParam<Vehicle> callback) {
        // The callback runs while the cars lock is held, so it must not wait on another thread
        // that needs that lock.
        synchronized (getProfile().getLockCars()) {
            for (Vehicle car : profile.getCars()) {
                callback.perform(car);
            }
        }
    }

    public int getShotCount() {
        return pendingStateIndex;
    }

    @Override
    public void setWeapon(final WeaponType weapon){
        if (hasWeapon(weapon)) {
            // An armed player with no companions holsters first, and the switch, selector close
            // and drawing the new weapon run only after holstering completes. Otherwise the weapon
            // switches at once.
            if (isArmed() && getCompanions().isEmpty()) {
                // holsterWeapon acts only when canSell holds; otherwise this callback never runs
                // and the weapon stays as it was.
                holsterWeapon(new Callback() {

                   @Override
                   public void perform() {
            HumanPlayer.super.setWeapon(weapon);
            privabex.engine.client.MapScreen.getInstance().getWeaponPanel().setExpanded(false);
                    runWhenSpritesReady(
                                     new Callback() {

                        @Override
                        public void perform() {
                    // Once sprites are loaded, MapScreen runs the default player turn to draw the
                    // new weapon.
                    privabex.engine.client.MapScreen.getInstance().runDefaultPlayerTurn();
                        }
                    });
                    }
                });
            } else {
                super.setWeapon(weapon);
                // With no callback, this only shows the shop dialog while sprites are still
                // loading.
                runWhenSpritesReady(null);
                privabex.engine.client.MapScreen.getInstance().getWeaponPanel().setExpanded(false);
            }
        }
    }

    public Object getCurrentObject() {
        // Hands out the hitLock object.
        return hitLock;
    }

    public PlayerAssigner<AbstractPlayer> getTargetPlayer() {
        return callbackTarget;
    }

    public HumanPlayer.CountdownDialog getCountdownDialog() {
        return countdownDialog;
    }

    public int getPlayerScore() {
        return getProfile().getLives();
    }

    public int getArmyCount() {
        return armyCount;
    }

    public Orientation getDriveOrientation() {
        // Null unless driving forward with a route.
        if (isDrivingVehicle() && ((StateDriving)getCurrentState()).getRoute() != null) {
            return driveOrientation;
        }
        return null;
    }

    private int releaseDelayTicks;

    Map<Long, Integer> getDamageByTarget() {
        return costCache;
    }

    @Override
    public SpriteSheet loadResource() {
        return createSpriteResource();
    }

    @Override
    public Rectangle getBounds2() {
        return bounds6;
    }

    @Override
    public void pruneEngagements() {
        // Companions are only released after a number of ticks have passed
        if (!getCompanions().isEmpty() && releaseDelayTicks++ > 300) {
            // The emptiness check runs first, so the counter only advances while companions exist.
            // It passes on the 302nd such call, when the value before the increment is 301.
            // It then starts again, so every later release waits as long.
            releaseDelayTicks = 0;
            super.pruneEngagements();
        }
    }

    @Override
    IStateShooting createShootingState(List<AbstractPlayer> players, ShotSequence queue) {
        return super.createShootingState(players, queue);
    }

    @Override
    IStateShooting createShootingState(List<AbstractPlayer> players, ShotSequence queue, IStateShooting current) {
        if (!isDead() && !isDyingOrDead() && isArmed() && (!(getCurrentState() instanceof IStateShooting) || ((IStateShooting)getCurrentState()).isMinimalAnimationComplete())) {
            // No rounds left for the weapon's ammo type shows the dialog and refuses to shoot.
            if (getWeaponType().getAmmo() != null && getAmmoCount(getWeaponType().getAmmo()) <= 0) {
                showInfoDialog();
                return null;
            }
            // Every allowed shot resets MapScreen's timer.
            privabex.engine.client.MapScreen.getInstance().resetTimer();
            // A machinegun burst starting fresh carries blinkCount shots over as pending. current
            // must not be null when the burst size exceeds 1 and the earlier checks pass.
            if (getWeaponType().getBurstSize() > 1 && current.getCurrentShotSequence().activeCount == 0 && blinkCount > 0) {
                current.getCurrentShotSequence().pendingCount = blinkCount;
            }
            return super.createShootingState(players, queue, current);
        }
        return null;
    }

    @Override
    void resetState() {
        // Unpauses MapScreen and records the death; at zero lives every track stops and trackPathJ
        // plays.
        Log.debug("Human player dieCompleted() running");
        super.resetState();
        privabex.engine.client.MapScreen.getInstance().setPaused(false, null);

        Stats.logResource(Stats.StatsResource.KILLED);

        if (getProfile().getLives() == 0) {
            privabex.engine.client.MapScreen.getGameEngine().getSoundManager().stopAllTracks();
            privabex.engine.client.MapScreen.getGameEngine().getSoundManager().playSound(privabex.engine.client.MapScreen.getGameEngine().getSoundManager().trackPathJ());
        }
    }

    public Set<Territory> getTerritories() {
        return visitedTerritories;
    }

    long getLastSpeechTime() {
        return lastSyncTime;
    }

    @Override
    protected void onShotSequenceEnd(ShotSequence sequence) {
        super.onShotSequenceEnd(sequence);
        // A gloat needs no execution in progress and a finished, locked sequence with one target
        // or legacy enabled, at least 1000 ms after the last gloat.
        if (!isExecuting() && sequence.isFinished() && sequence.isLocked() && (!sequence.hasMultipleTargets() || sequence.isLegacyEnabled())
                && System.currentTimeMillis() - getLastSpeechTime() > 1000L) {
            // Stamped at once so a second sequence ending within 1000 ms does not schedule another
            // gloat.
            lastSyncTime = System.currentTimeMillis();
            new ScheduledTask() {
                @Override
                public void onTick() {
                    int recentlyAttacked = 0;
                    Log.debug("All enemies dead, gloat");
                    // No gloating while one of the own workers is still under attack
                    for (WorkerStatus status : HumanPlayer.this.getProfile().getWorkers()) {
                        // Any worker shot within the last 1000 ms cancels the gloat; each worker's
                        // AI is cast to Enemy.
                        if (System.currentTimeMillis()
                                - ((Enemy) privabex.engine.client.MapScreen.getInstance().getMap().findAI(status.getWorker().resolveId())).getLastShotTime() < 1000L) {
                            recentlyAttacked = 1;
                            break;
                        }
                    }
                    if (recentlyAttacked == 0) {
                        CometMessagePlayer.Speech speech = HumanPlayer.this.speak(Utterances.killQuips);
                        HumanPlayer.this.lastSyncTime = System.currentTimeMillis();
                        privabex.engine.client.MapScreen.getInstance().sendMessage(speech);
                    }
                }
            }.scheduleIn(800);
        }
    }

    @Override
    protected void onStateChanged(CharacterState previous, CharacterState current) {
        super.onStateChanged(previous, current);

        boolean wasDead = isDeadState(previous);
        // The cursor shows progress while drawing or holstering, crosshairs on becoming armed, and
        // normal on leaving an armed or holstering state.
        if (current instanceof IStateDrawing||current instanceof IStateHolstering) {
            PrivabexEngineCoreLoader.getInstance().setMouseCursor(PrivabexEngineCoreLoader.MouseCursor.PROGRESS);
        } else if (!isArmedState(previous) && isArmedState(current)) {
            PrivabexEngineCoreLoader.getInstance().setMouseCursor(PrivabexEngineCoreLoader.MouseCursor.CROSSHAIRS);
        } else if ((previous instanceof IStateHolstering||isArmedState(previous)) &&
            !isArmedState(current)) {
            PrivabexEngineCoreLoader.getInstance().setMouseCursor(PrivabexEngineCoreLoader.MouseCursor.NORMAL);
        }
        // Only the transition into death counts, checked against the previous state.
        if (isDead() && !wasDead && this.getKiller() instanceof MultiplayerRemotePlayer) {
            Log.info("Killed by remote player " + "[" + getKiller() + "] on mission " + "[" + ((MultiplayerRemotePlayer)getKiller()).getMission() + "]");

            if (MultiplayerManager.getInstance().getCurrentSession() == null) {
                privabex.engine.client.MapScreen.getInstance().sendMessage(new CometMessagePlayer.ChangeMode(CometMessagePlayer.ChangeMode.Mode.TARGET_KILLED));
            }
        }


        // Leaving a completed execution's pointing state stops trackPathJ, the track resetState
        // starts at zero lives.
        if (previous instanceof HumanStateExecutionPointing && ((HumanStateExecutionPointing)previous).executionCompleted) {
            Log.debug("Stopping death music after execution");
            privabex.engine.client.MapScreen.getGameEngine().getSoundManager().stopTrack(privabex.engine.client.MapScreen.getGameEngine().getSoundManager().trackPathJ());
        }


        // Holstering inside a vehicle adds the sprite holder to the drawables and hides it.
        if (current instanceof StateHolsteringInVehicle) {
            PrivabexEngineCoreLoader.getInstance().addDrawable(getSpriteHolder());
            getSpriteHolder().setVisible(false);
        }

        // Leaving a vehicle alive refreshes the map region in the viewport.
        if (previous instanceof StateDriving && !(current instanceof StateDriving) && !isDeadState(current)) {
            this.getMapInstance().refreshRegion(PrivabexEngineCoreLoader.getInstance().getViewportBounds());
        }
    }

    @Override
    protected void onShotResolved(AbstractPlayer player, boolean hit, boolean finished) {

        sendShotMessage(player);

        if (getWeaponType().equals(WeaponType.MACHINEGUN)) {
            blinkCount++;
        }

        // The current state is cast to IStateShooting, so this runs only while shooting. A full
        // burst resets the counter and uses one round.
        if (((IStateShooting)getCurrentState()).getCurrentShotSequence().getCounter() >= getWeaponType().getBurstSize()) {
            blinkCount = 0;

            if (getWeaponType().getAmmo() != null) {
                consumeAmmo(getWeaponType().getAmmo());
            }

            if (getWeaponType().getAmmo() != null && getAmmoCount(getWeaponType().getAmmo()) <= 0) {
                showInfoDialog();
            }
        }


        if (player != null) {
            // A living target joins the fight and gets its health bar shown.
            if (!player.isDead()) {
                joinTransaction(player);
                if (!player.getSpriteHolder().isVisible()) {
                    Log.debug("Showing health bar for character " + "[" + player + "]");
                    player.getSpriteHolder().setVisible(true);
                }
            }

            // A dead enemy that is not a leader gangster, not engaged and not a RemoteGangster can
            // give a bonus.
            if (player instanceof Enemy && player.isDead()) {
                if (((player instanceof Gangster) && !((Gangster)player).isLeaderGangster()) || !(player instanceof Gangster)) {
                    final Enemy enemy = (Enemy)player;
                    if (!enemy.isEngaged() && !(player instanceof RemoteGangster)) {
                        Engagement engagement = findCompanionFor(enemy);
                        if (engagement != null) {
                            final int limit = engagement.getLimit();
                            // The bonus needs an engagement limit of at least the enemy's view
                            // range divided by the gun's damage.
                            if (limit >= (enemy.getViewRange() / WeaponType.GUN.getDamage())) {
                                new ScheduledTask() {

                                    @Override
                                    public void onTick() {
                                        // Example: limit 40 and entity value 25 give
                                        // round(40*25/100) = 10 points, 1500 ms after the kill,
                                        // with the icon 1000 ms later.
                                        final int round = Math.round((float)limit * enemy.getEntityValue()/ 100f);
                                        addPoints(round);
                                        final FloatingLabel lbl = new FloatingLabel(enemy, AssetInfo.OPTION_THREE);
                                        new ScheduledTask() {
                                            @Override
                                            public void onTick() {
                                                privabex.engine.client.MapScreen.getInstance().addDrawable(new FloatingBonusIcon(enemy, FloatingBonusType.RESPECT, round));
                                            }
                                        }.scheduleIn(1000);
                                        privabex.engine.client.MapScreen.getInstance().addDrawable(lbl);

                                        Stats.logResource(Stats.StatsResource.BONUS_FLAWLESS);
                                    }
                                }.scheduleIn(1500);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected AbstractPlayer.BodyBounds computeSearchWindow(List<AbstractPlayer> players) {
        int height = 0;
        int actualY = 0;

        // During an execution shot the aim is the worker's hitbox center, 29 units lower and 29
        // above its elevation; the same values go into aimBounds.
        if (getCurrentState() instanceof HumanStateExecutionShooting) {
            AbstractPlayer action = ((HumanStateExecutionShooting)getCurrentState()).worker;
            aimBounds.set(
             action.getHitbox().getCenterX() - PrivabexEngineCoreLoader.getInstance().getViewportX(),
             action.getHitbox().getCenterX() - PrivabexEngineCoreLoader.getInstance().getViewportY(),
             action.getHitbox().getCenterX(), action.getHitbox().getCenterY() + 29,
             action.getElevation() + 29);

            AbstractPlayer.BodyBounds bounds = new AbstractPlayer.BodyBounds(action.getHitbox().getCenterX(), action.getHitbox().getCenterY() + 29, action.getElevation() + 29);
            bounds.setOwner(action);
            return bounds;
        } else {
            // Other shots reuse the stored aim: getFirst holds x, getEnd y and getDepth z, in
            // variables named height, actualY and realZ.
            height = aimBounds.getFirst();
            actualY = aimBounds.getEnd();
        }
        final int realZ = aimBounds.getDepth();

        // Only the machinegun is inaccurate, at 97.
        int accuracy = getWeaponType().equals(WeaponType.MACHINEGUN) ? 97 : 100;

        // Inaccurate weapons scatter the shot randomly around the aim point
        if (accuracy < 100) {
            // factor = (1 - .97) * 100, about 3, so each axis moves by up to about 3 units in a
            // random direction.
            double factor = (1f - accuracy / 100f) * 100f;
            double randomX = Math.random() * factor;
            double randomY = factor * Math.random();
            float originalX = height;
            float originalY = actualY;
            height = (int)(height + (Math.random() > 0.5 ? 1 : -1) * randomX);
            actualY = (int)(actualY + (Math.random() > 0.5 ? 1 : -1) * randomY);
            Log.debug("Shot position before offset = [" + originalX + ", " + originalY + "], after offset = [" + height + ", " + actualY + "] (max radius=" + "200" + ", xdelta=" + randomX + ", ydelta=" + randomY + ")");
        }
        return new AbstractPlayer.BodyBounds(height, actualY, realZ);
    }

    @Override
    float getVehicleReach(VehicleInstance vehicle) {
        // Reach is the vehicle entity's radius times its speed.
        return vehicle.getEntityInfo().radius * vehicle.getEntityInfo().speed;
    }

    @Override
    public void onOrientationChanged(Orientation value, float rotationSpeed, Object source) {
        super.onOrientationChanged(value, rotationSpeed, source);

        // A fast turn by the driver from any source other than a player or a prop sprite cancels
        // the automatic route.
        if (rotationSpeed > 1 && getCurrentState() instanceof StateDriving && ((StateDriving)getCurrentState()).driver && !(source instanceof AbstractPlayer) && !(source instanceof PropSprite)) {
            ((StateDriving)getCurrentState()).setRoute(null);
        }
    }

    private ChecksumRegistry pcStore = new ChecksumRegistry();

	// Collects the players in view and in line of sight; when interacting, only those that can be
	// interacted with or carjacked.
    public List<AbstractPlayer> findTargetPlayers(boolean interacting) {

    	// The query is fetched once and kept.
    	if(mapQuery22 == null)
    		mapQuery22 = getMapInstance().getMapQuery();

        // Slot 1 is replaced for each candidate, so neither this player's vehicle nor the
        // candidate's blocks the sight line.
        VehicleInstance[] ignores = {getVehicle(), null};
    	// init the list.
		companions.clear();

		for(final AbstractPlayer player : getMapInstance().getAis()) {

			ignores[1] = player.getVehicle();
			// don't send interaction to yourself!
			// don't add the player if it's not even in view range.
			if(!player.equals(this) && MapScreen.getInstance().isRectInView(player.getHitbox())
					&& mapQuery22.getBlockedPosition(player.getCenterX3(), player.getCenterY(), player.getElevation(),
                    getCenterX3(), getCenterY(), getElevation(), ignores) == null) {

				// When interacting, only targets that can be interacted with or carjacked are
				// kept.
				if(!interacting || canInteractWith2(player) || isCarjackable(player))
					companions.add(player);
			}
		}

		// Remote players are checked in the same way as local AIs.
		for(final AbstractPlayer player : getMapInstance().getRemotePlayers().values()) {

			ignores[1] = player.getVehicle();
			// don't send interaction to yourself!
			// don't add the player if it's not even in view range.
			if(!player.equals(this) && MapScreen.getInstance().isRectInView(player.getHitbox())
					&& mapQuery22.getBlockedPosition(player.getCenterX3(), player.getCenterY(), player.getElevation(),
					getCenterX3(), getCenterY(), getElevation(), ignores) == null)
				if(!interacting || canInteractWith2(player) || isCarjackable(player)) companions.add(player);
		}

		ignores[1] = getVehicle();
		if(!equals(this) && mapQuery22.getBlockedPosition(getCenterX3(), getCenterY(), getElevation(),
				getCenterX3(), getCenterY(), getElevation(), ignores) == null && (!interacting || canInteractWith2(this) || isCarjackable(this))) {
			companions.add(this);
		}

		return companions;
    }

	@Override
	public AbstractPlayer.AttackRecord getAttackRecord() {
		return attackRecord;
	}

	@Override
	AbstractPlayer.CharacterState createDeathState(AbstractPlayer offender,
                                                   final WeaponType response, int attackStr) {

		// && binds tighter than ||. A life is lost with no session or on an
		// ASSIST mission. In other missions no life is lost.
		if(MultiplayerManager.getInstance().getCurrentSession() == null ||
                MultiplayerManager.getInstance().getCurrentSession() != null &&
                MultiplayerManager.getInstance().getCurrentSession().getMissionType().equals(MissionType.ASSIST)) {
            getProfile().setLives(getProfile().getLives() - 1);
        }

		// Closes the character popup after AbstractPlayer builds the death state.
		AbstractPlayer.CharacterState transit = super.createDeathState(offender, response, attackStr);
		final WindowManager wm = WindowManager.getInstance();
		if(wm.isOpen(MapScreen.getInstance().getCharacterPopup())) wm.close(MapScreen.getInstance().getCharacterPopup());
		return transit;
	}

    /*
	 Returns the last target rectangle that intersects the viewport.
 	 */
    public Rectangle findVisibleTarget() {

        if(getCollisionRects() != null) {
            // Scans from the last rectangle back, skipping nulls, and returns the first one in the
            // viewport.
            for(int ctr = getCollisionRects().length - 1; ctr >= 0; ctr--) {
                if(getCollisionRects()[ctr] != null && PrivabexEngineCoreLoader.getInstance().getViewportBounds()
                        .intersectsRectangle(getCollisionRects()[ctr])) {

                    return getCollisionRects()[ctr];
                }
            }
        }

        return null;
    }

    @Override
    void joinTransaction(AbstractPlayer initator) {

        // A leader gangster never joins this player's fights.
        if(initator instanceof Gangster && ((Gangster) initator).isLeaderGangster()) {
            Log.debug(new String(new char[]{'S', (char) (int) Math.abs(107.0), 'i', (char) (int) Math.abs(112.0),
                    (char) Math.abs(32), 'r', 'e', (char) (int) Math.abs(103L), (char) (int) Math.abs(105L),
                    (char) Math.abs(115), 't', (char) Math.abs(101), (char) (int) Math.abs(114.0F), ' ', 'f',
                    (char) Math.abs(105), 'g', (char) Math.abs(104), (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111.0), 'r', ' ',
                    (char) (int) Math.abs(111.0), 'w', 'n', (char) Math.abs(32), 'w', 'o', 'r', (char) Math.abs(107),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F)}));

            return;
        }

        super.joinTransaction(initator);
    }

    public int syncAndGetCount() {
        synchronized (propertyStore.getLock()) {
            // Verifies the key that incrementTrackedCounter and resetCounter register under; the
            // two methods use the same character sequence.
            propertyStore.verify(new String(new char[]{(char) Math.abs(112), (char) Math.abs(114), (char) (int) Math.abs(111L), 'd',
                    'u', (char) (int) Math.abs(99L), (char) (int) Math.abs(116L), (char) (int) Math.abs(83.0),
                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(108.0F), (char) Math.abs(100),
                    (char) (int) Math.abs(83.0F), 'i', (char) Math.abs(110), (char) (int) Math.abs(99L),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(76L), 'a', (char) (int) Math.abs(115.0F), 't',
                    'D', (char) (int) Math.abs(105.0), (char) Math.abs(115), 't', (char) (int) Math.abs(114.0), 'i',
                    (char) Math.abs(98), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(116.0F),
                    (char) (int) Math.abs(111.0), 'r'}));


            String msg = propertyStore.describeChanges();
            // Any change found is reported as an MTP client state for the MapScreen profile's id.
            if(msg != null) {

                msg = new String(new char[]{'[', (char) (int) Math.abs(112.0F), (char) Math.abs(114),
                        (char) (int) Math.abs(111.0F), (char) Math.abs(100), 'u', 'c', (char) (int) Math.abs(116.0),
                        (char) (int) Math.abs(83.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(108L), 'd',
                        'S', 'i', (char) (int) Math.abs(110L), (char) Math.abs(99), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(76.0F), 'a', (char) (int) Math.abs(115.0), 't', 'D',
                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(115L), (char) (int) Math.abs(116L),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(98L), 'u',
                        (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0F), ':'})
                        +msg+new String(new char[]{(char) (int) Math.abs(93.0)});

                PrivabexEngineCoreLoader.getInstance().addClientState(MapScreen.getInstance().getProfile().getId(), ClientState.StateID.MTP, msg);
            }
            return cash;
        }
    }

    public Profile getProfile() {
        return profile;
    }

    @Override
    AbstractPlayer.CharacterState resolveTransition(AbstractPlayer.CharacterState state, AbstractPlayer.CharacterState transit) {
        // The human manager gets the first say; null lets AbstractPlayer decide.
        CharacterState result =  applyStateTransition(state, transit, humanStateManager);
        return result == null ? super.resolveTransition(state, transit) : result;
    }

    @Override
    public AbstractPlayer.CharacterState updateOffscreenState(AbstractPlayer offense, PositionAndElevation elevation) {
        boolean banIssue = false;

        // With no session, an attack by a controlled enemy not yet engaged with this player counts
        // when this player already fights another enemy.
        if(MultiplayerManager.getInstance().getCurrentSession() == null && offense instanceof Enemy && ((Enemy) offense).hasController() && findCompanionFor(offense) == null) {
            boolean violator = false;
            // check whether any engaged player is an enemy
            synchronized (companionsLock) {
                for(AbstractPlayer.Engagement eng : getCompanions()) {
                    if(eng.getPlayer() instanceof Enemy) {
                        violator = true;
                        break;
                    }
                }
            }

            // Assigns and tests at once.
            if(banIssue = violator) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(70.0), 'i', 'g', (char) Math.abs(104), 't',
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105.0), (char) Math.abs(110), 'i',
                        (char) Math.abs(116), (char) (int) Math.abs(105L), (char) Math.abs(97),
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(100L),
                        (char) (int) Math.abs(32.0), (char) Math.abs(98), (char) Math.abs(121), (char) Math.abs(32),
                        (char) (int) Math.abs(114.0), (char) Math.abs(101), (char) (int) Math.abs(109.0F),
                        (char) Math.abs(111), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(112L), 'l', (char) Math.abs(97),
                        (char) Math.abs(121), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(119.0), (char) Math.abs(104), 'i', 'l',
                        (char) Math.abs(101), ' ', (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(32L), 'f',
                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(103.0), (char) (int) Math.abs(104L),
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(119),
                        (char) Math.abs(105), (char) (int) Math.abs(116.0F), 'h', ' ', 'A',
                        (char) (int) Math.abs(73.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(101.0F), 'm', (char) (int) Math.abs(121.0),
                        ',', (char) (int) Math.abs(32L), (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0F),
                        'p', (char) Math.abs(108), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0F),
                        (char) Math.abs(105), (char) Math.abs(115), 'h', 'i', 'n', (char) (int) Math.abs(103.0F), ' ',
                        (char) Math.abs(104), (char) (int) Math.abs(101.0F), 'a', 'l', (char) (int) Math.abs(116.0F),
                        (char) (int) Math.abs(104.0F)}));
            }
        }

        AbstractPlayer.CharacterState result = super.updateOffscreenState(offense, elevation);
        if(banIssue) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(82.0), (char) Math.abs(101), 'p',
                    (char) (int) Math.abs(108.0F), (char) Math.abs(101), (char) Math.abs(110), (char) Math.abs(105),
                    (char) (int) Math.abs(115.0F), (char) Math.abs(104), (char) (int) Math.abs(105.0F), 'n',
                    (char) (int) Math.abs(103.0F), (char) Math.abs(32), 'p', 'l', 'a', (char) (int) Math.abs(121L), 'e',
                    (char) Math.abs(114), (char) (int) Math.abs(39L), 's', ' ', (char) Math.abs(104), 'e',
                    (char) (int) Math.abs(97L), 'l', (char) (int) Math.abs(116L), (char) (int) Math.abs(104.0F)}));
            // After AbstractPlayer's update, this player and every enemy it fights get health
            // equal to their view range and blink, each with a Blink message.
            setHealth(getViewRange());
            //blink with the server
            startBlinking();
            MapScreen.getInstance().sendMessage(
                    new CometMessagePlayer.Blink(getEntityId(), getViewRange()));

            synchronized (companionsLock) {
                for (AbstractPlayer.Engagement eng : getCompanions()) {
                    if (eng.getPlayer() instanceof Enemy) {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(82L), (char) (int) Math.abs(101.0F), 'p',
                                (char) Math.abs(108), 'e', (char) Math.abs(110), (char) (int) Math.abs(105L),
                                (char) (int) Math.abs(115.0), 'h', (char) (int) Math.abs(105.0), 'n',
                                (char) Math.abs(103), ' ', 'A', (char) (int) Math.abs(73.0F),
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(101.0F), 'n',
                                (char) (int) Math.abs(101.0), (char) (int) Math.abs(109.0), (char) Math.abs(121),
                                (char) (int) Math.abs(39.0F), (char) (int) Math.abs(115L), ' ',
                                (char) (int) Math.abs(104L), (char) (int) Math.abs(101L), 'a', 'l', 't',
                                (char) Math.abs(104), (char) (int) Math.abs(32.0F), '['}) + eng.getPlayer()
                                + new String(new char[]{(char) (int) Math.abs(93.0)}));
                        eng.getPlayer().setHealth(eng.getPlayer().getViewRange());
                        eng.getPlayer().startBlinking();
                        MapScreen.getInstance().sendMessage(
                                new CometMessagePlayer.Blink(eng.getPlayer().getEntityId(), eng.getPlayer().getViewRange()));
                    }
                }
            }
        }

        return result;
    }

    public int computeOffsetInArea(MapArea collision, Orientation additive) {

        // Taller-than-wide roads use a scale of .88 for the sizes below.
        boolean vertical = collision.getHeight2() > collision.getWidth2();

        float sampleScale = vertical ? 0.88f : 1f;

        int vehicleHeightOrWidth = 10;
        // 10 scales to 9 on vertical roads (round 8.8) and 100 to 88.
        int scaledHeightOrWidth = Math.round(vehicleHeightOrWidth * sampleScale);

        int vehicleHeightOrWidth3 = 100;
        int scaledHeightOrWidth3 = Math.round(vehicleHeightOrWidth3 * sampleScale);

        int vehicleHeightOrWidth5 = 100;
        int scaledHeightOrWidth5 = Math.round(vehicleHeightOrWidth5 * sampleScale);

        // Half the road's width across traffic.
        int halfArea = originXOrY.apply(collision.getShape(), !vertical)/2;
        int halfArea2 = scaledHeightOrWidth/2;

        int aLat;

        // Space left beside the lane: half width minus half the lane and the margin.
        aLat = halfArea - halfArea2 - scaledHeightOrWidth3;

        // Too little space is only logged; the offset is still computed.
        if(aLat < scaledHeightOrWidth5) {
            Log.warn(new StringBuilder()
                    .append(new String(new char[]{'T', 'h', 'e', (char) (int) Math.abs(32.0F), 's',
                    (char) (int) Math.abs(112L), (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0), 'e', ' ',
                    (char) (int) Math.abs(102L), (char) (int) Math.abs(111.0F), 'r', (char) Math.abs(32),
                    (char) (int) Math.abs(108.0), 'a', (char) (int) Math.abs(110.0), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(32L), (char) Math.abs(116), 'h', 'e', (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0F), (char) Math.abs(97),
                    (char) Math.abs(100), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(40.0F)}))
                    .append(aLat)
                    .append(new String(new char[]{')', (char) Math.abs(32), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L), (char) Math.abs(108), 'e',
                    (char) Math.abs(115), 's', ' ', (char) Math.abs(116), (char) (int) Math.abs(104L),
                    (char) Math.abs(97), (char) (int) Math.abs(110L), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(104.0F), 'e', (char) Math.abs(32),
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L), 'q', (char) Math.abs(117),
                    (char) (int) Math.abs(101.0F), (char) Math.abs(115), 't', 'e', 'd', (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(108L), (char) (int) Math.abs(97L), (char) (int) Math.abs(110L), 'e', ' ', 'w',
                    (char) (int) Math.abs(105L), 'd', 't', (char) (int) Math.abs(104.0), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(40.0)}))
                    .append(scaledHeightOrWidth5)
                    .append(new String(new char[]{(char) (int) Math.abs(41.0)}))
                    .toString());
        }

        // The lane sits half that space away from the center line.
        int paddedLat = aLat / 2;

        // Orient can be assigned to any side of the road.
        int partialOffset;
        // EAST and NORTH take the plus side. Example: horizontal, minY 1000, height 400: 200 - 5 -
        // 100 = 95, halved to 47, EAST gives 1000+200+5+47 = 1252, WEST gives 1148.
        if(additive.equals(Orientation.EAST) || additive.equals(Orientation.NORTH))
            partialOffset = heightOrWidth.apply(collision.getShape(), !vertical)
                    + originXOrY.apply(collision.getShape(), !vertical)/2
                    + halfArea2
                    + paddedLat;

        else if(additive.equals(Orientation.WEST) || additive.equals(Orientation.SOUTH))
            partialOffset = heightOrWidth.apply(collision.getShape(), !vertical)
                    + originXOrY.apply(collision.getShape(), !vertical)/2
                    - halfArea2
                    - paddedLat;
        else
            throw new IllegalArgumentException();

        return partialOffset;
    }

    private int trackedCounter;

    private long lastActionTime;


    private List<AbstractPlayer> trackedPlayers = new ArrayList<>();

    static {
        // Replaces the selector with one giving the same results.
        HumanPlayer.coordinateSelector = new BiFunction<Position, Boolean, Integer>() {
            @Override
            public Integer apply(final Position first, final Boolean second) {
                return second ? first.getRoundedX() : first.getRoundedY();
            }
        };
    }

    SeatPosition findSeatOf(final Gangster subject) {
        // The grouping is rebuilt on every call.
        for (final Map.Entry<SeatPosition, List<Gangster>> entry : this.groupSoldiersBySeat().entrySet()) {
            for (final Gangster other : entry.getValue()) {
                if (subject.equals(other)) {
                    return entry.getKey();
                }
            }
        }
        // A worker with no seat makes this throw.
        throw new IllegalArgumentException(new String(new char[]{'C', (char) (int) Math.abs(104.0F), 'a',
                (char) (int) Math.abs(114.0), 'a', 'c', 't', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L),
                ' ', (char) Math.abs(105), 's', (char) (int) Math.abs(32L), (char) Math.abs(110), 'o',
                (char) (int) Math.abs(116.0), ' ', 'a', ' ', (char) Math.abs(119), (char) Math.abs(111),
                (char) (int) Math.abs(114.0F), 'k', (char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(119.0F), 'i', (char) (int) Math.abs(116.0), (char) (int) Math.abs(104.0),
                (char) (int) Math.abs(32.0F), (char) Math.abs(97), (char) Math.abs(32), (char) Math.abs(118), 'e',
                (char) Math.abs(104), 'i', 'c', (char) (int) Math.abs(108L), (char) Math.abs(101), ' ',
                (char) (int) Math.abs(115L), 'e', (char) (int) Math.abs(97L), (char) (int) Math.abs(116.0),
                (char) Math.abs(32), (char) (int) Math.abs(91.0F)}) + subject
                + new String(new char[]{(char) (int) Math.abs(93.0F)}));
    }

    @Override
    boolean isVehicleEntryBlocked() {
        // Always blocked for this player.
        return true;
    }

    public List<WeaponCount> getSortedWeapons(final boolean reversed) {
        // Sorts a copy, ascending by type id or descending when reversed; the profile's list keeps
        // its order.
        final List<WeaponCount> weapons = new ArrayList<>(this.getProfile().getWeapons());
        Collections.sort(weapons, new Comparator<WeaponCount>() {
            @Override
            public int compare(final WeaponCount first, final WeaponCount second) {
                return reversed ? (second.getWeapon().getTypeId() - first.getWeapon().getTypeId()) : (first.getWeapon().getTypeId() - second.getWeapon().getTypeId());
            }
        });
        return weapons;
    }

    @Override
    public int getIndex() {
        return this.isActive() ? this.health : 0;
    }

    @Override
    public int getCount() {
        return this.isActive() ? this.armour : 0;
    }

    @Override
    void onRevived() {
        // Faces south, disables MapScreen and lets resolveEngagement act again.
        this.turnTo(Orientation.SOUTH);
        MapScreen.getInstance().setEnabled(false);
        this.actionsDisabled = false;
    }

    @Override
    AbstractPlayer.StateIdleInVehicle enterVehicle(final VehicleInstance car, final boolean consumeSeat) {
        final StateIdleInVehicle state = super.enterVehicle(car, consumeSeat);
        // The steps run after the vehicle state is entered.
        state.addAfterEnterCallback(new CallbackParam<CharacterState>() {
            @Override
            public void perform(final CharacterState param) {
                Stats.logResource(Stats.StatsResource.VEHICLE_ENTER);
                car.updateBlockedDirections();
                // 250 ms later, a dialog shows the vehicle's name and an 83 by 15 health bar.
                new ScheduledTask() {
                    @Override
                    public void onTick() {
                        MenuDialogs.openItemDialogSimple(car.getVehicleEntity().getType(), null, 0, new CallbackParam<MenuDialogs.MenuContent>() {
                            @Override
                            public void perform(final MenuDialogs.MenuContent content) {
                                final LayoutElement.LayoutContainer layout = new StackLayout(new HorizontalLayout(new TextElement(car.getVehicleEntity().getType().getName())));
                                final MotionPreset metrics = car.getVehicleEntity().getType().getMotionPreset();
                                // A scratch rectangle reused by every draw.
                                final RectangleMutable temp = new RectangleMutable();
                                layout.add(new LayoutElement.DrawableElement(new Drawable() {
                                    @Override
                                    public boolean isLoading() {
                                        return false;
                                    }

                                    @Override
                                    public int getDepth() {
                                        return DrawableUtil.getDrawableY(this);
                                    }

                                    @Override
                                    public int getHeight() {
                                        return 15;
                                    }

                                    @Override
                                    public int getWidth() {
                                        return 83;
                                    }

                                    @Override
                                    public int getX() {
                                        return 0;
                                    }

                                    @Override
                                    public int getY() {
                                        return 0;
                                    }

                                    @Override
                                    public void appendIdentity(final StringBuilder builder) {
                                    }

                                    @Override
                                    public void draw(final ICanvas target, final int x, final int y, final Rectangle clip, final int alpha, final int extra) {
                                        // The bar compares the vehicle's health with the motion
                                        // preset's lifetime.
                                        PlayerNameplate.drawBar(target, x, y, clip, temp, 1.0f, car.getHealth(), metrics.lifetime, false);
                                    }
                                }));
                                layout.add(new LayoutElement.Spacer(160, 1));
                                new TimedDialog(new HorizontalLayout(content.buttons, new LayoutElement.Spacer(15, 0), layout)).addToScreen();
                            }
                        });
                    }
                }.scheduleIn(250);
                // An unowned car is taken as stolen.
                if (!HumanPlayer.this.getProfile().getCars().contains(car.getVehicleEntity())) {
                    Log.debug(new String(new char[]{'P', (char) (int) Math.abs(108L), (char) Math.abs(97), 'y', 'e',
                            (char) (int) Math.abs(114L), (char) Math.abs(32), 'i', (char) (int) Math.abs(115.0F),
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0F), 'c', (char) Math.abs(113), 'u',
                            (char) (int) Math.abs(105.0), 'r', (char) Math.abs(105), 'n', 'g',
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(97L), ' ', 'n', 'e',
                            (char) (int) Math.abs(119.0), ' ', (char) (int) Math.abs(118L), (char) (int) Math.abs(101L),
                            (char) (int) Math.abs(104.0F), (char) Math.abs(105), 'c', (char) (int) Math.abs(108.0F),
                            'e', (char) (int) Math.abs(32.0), (char) (int) Math.abs(91L)}) + car + new String(new char[]{(char) Math.abs(93)}));
                    synchronized (HumanPlayer.this.getProfile().getLockCars()) {
                        final Iterator<Vehicle> iter = HumanPlayer.this.getProfile().getCars().iterator();
                        while (iter.hasNext()) {
                            // Older stolen cars are removed first, so after this block the new car
                            // is the only stolen car in the list.
                            if (iter.next().isStolen()) {
                                Log.debug(new String(new char[]{(char) (int) Math.abs(82L), (char) (int) Math.abs(101.0),
                                        (char) Math.abs(109), (char) (int) Math.abs(111L), 'v',
                                        (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F),
                                        (char) Math.abs(103), (char) Math.abs(32), (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(120L), 'i', (char) (int) Math.abs(115.0),
                                        (char) (int) Math.abs(116.0), 'i', (char) (int) Math.abs(110.0),
                                        (char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(115L), 't',
                                        (char) (int) Math.abs(111L), 'l', (char) (int) Math.abs(101.0F),
                                        (char) Math.abs(110), (char) (int) Math.abs(32.0), (char) Math.abs(99),
                                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114L), ' ',
                                        (char) (int) Math.abs(102L), (char) (int) Math.abs(114L), 'o',
                                        (char) (int) Math.abs(109L), ' ', (char) (int) Math.abs(112.0F),
                                        (char) (int) Math.abs(108L), 'a', 'y', 'e', (char) (int) Math.abs(114L)}));
                                iter.remove();
                            }
                        }
                        car.getVehicleEntity().setStolen(true);
                        HumanPlayer.this.addVehicle(car.getVehicleEntity());
                        HumanPlayer.this.getProfile().getMapState().getVehicles().add(car.getVehicleEntity());
                    }
                }
                // Entering a car in reverse pauses MapScreen.
                if (car.isInReverse()) {
                    MapScreen.getInstance().setPaused(true, null);
                }
            }
        });
        return state;
    }

    public boolean canEnterVehicle(final VehicleInstance car, final boolean confirmed) {
        synchronized (this.getProfile().getLockCars()) {
            final Iterator<Vehicle> iter = this.profile.getCars().iterator();
            while (iter.hasNext()) {
                // Owned cars pass unless stolen, which needs confirmed; unowned cars never pass.
                if (iter.next().equals(car.getVehicleEntity())) {
                    return confirmed || !car.getVehicleEntity().isStolen();
                }
            }
        }
        return false;
    }

    @Override
    AbstractPlayer.StateIdle createIdleAfterVehicleExit(final PositionAndOrientation transform, final boolean immediate) {
        Stats.logResource(Stats.StatsResource.VEHICLE_EXIT);
        // Marks the player as waiting to move; updatePosition clears it.
        this.awaitingAction = true;
        final StateIdle state = super.createIdleAfterVehicleExit(transform, immediate);
        state.addAfterEnterCallback(new CallbackParam<CharacterState>() {
            @Override
            public void perform(final CharacterState param) {
                // Unpauses MapScreen once the idle state is entered.
                MapScreen.getInstance().setPaused(false, null);
            }
        });
        return state;
    }

    public boolean ownsVehicleType(final VehicleType type) {
        synchronized (this.getProfile().getLockCars()) {
            for (final Vehicle car : this.getProfile().getCars()) {
                // Compares by type id.
                if (car.getType().getTypeId() == type.getTypeId()) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean ownsProperty(final ProductType product) {
        // Cars, houses and weapons are checked in turn with equals against the product.
        synchronized (this.getProfile().getLockCars()) {
            for (final Vehicle car : this.getProfile().getCars()) {
                if (car.getType().equals(product)) {
                    return true;
                }
            }
        }
        for (final House house : this.getProfile().getHouses()) {
            if (house.getType().equals(product)) {
                return true;
            }
        }
        for (final WeaponCount weapon : this.getProfile().getWeapons()) {
            if (weapon.getWeapon().equals(product)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasWeapon(final WeaponType type) {
        for (final WeaponCount weapon : this.getProfile().getWeapons()) {
            if (weapon.getWeapon().equals(type)) {
                return true;
            }
        }
        return false;
    }

    public void holsterWeapon(final Callback callback) {
        // Holstering needs canSell; otherwise nothing happens and the callback never runs.
        if (this.canSell()) {
            AbstractPlayer.CharacterState state;
            AbstractPlayer.ICharacterState input;
            if (this.getVehicle() != null) {
                final StateHolsteringInVehicle temp = new StateHolsteringInVehicle(this.getVehicle(), this.getSeat());
                state = temp;
                input = temp;
            }
            else {
                final StateHolsteringNoVehicle temp2 = new StateHolsteringNoVehicle(this);
                state = temp2;
                input = temp2;
            }
            input.addAfterEnterCallback(new CallbackParam<CharacterState>() {
                @Override
                public void perform(final CharacterState param) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(80L), 'l', (char) (int) Math.abs(97L),
                            (char) (int) Math.abs(121L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L),
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(100L),
                            (char) (int) Math.abs(100.0F), (char) Math.abs(105), 'n', (char) (int) Math.abs(103.0),
                            (char) (int) Math.abs(32L), 'h', (char) (int) Math.abs(111L), (char) (int) Math.abs(108.0),
                            (char) (int) Math.abs(115.0F), (char) Math.abs(116), 'e', (char) (int) Math.abs(114.0F),
                            (char) (int) Math.abs(105.0F), 'n', 'g', ' ', (char) (int) Math.abs(115L),
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(113.0F), (char) (int) Math.abs(117L),
                            (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0), 'c', (char) (int) Math.abs(101.0)}));
                    MapScreen.getInstance().getDialog().getEighthAsset().dismiss();
                    MapScreen.getInstance().getDialog().getNinthAsset().dismiss();
                    MapScreen.getGameEngine().getSoundManager().stopDirTracks();
                    MapScreen.getInstance().setEnabled(false);
                    // The engagements are copied under the lock because disengage changes them.
                    final Engagement[] cloned;
                    synchronized (HumanPlayer.this.companionsLock) {
                        cloned = HumanPlayer.this.getCompanions().toArray(new Engagement[0]);
                    }
                    for (final Engagement engagement : cloned) {
                        if (engagement.getPlayer().isDead()) {
                            HumanPlayer.this.disengage(engagement.getPlayer());
                        }
                    }
                    MapScreen.getInstance().sendMessage(new CometMessagePlayer.Holster());
                }
            });
            final boolean shotgun = this.getWeaponKind().equals(WeaponSpriteSet.SHOTGUN);
            // The back sprite plays with two frames: the first takes 1 for a shotgun and 3
            // otherwise, and the second takes 1000 and runs the caller's callback.
            input.setSequence(new AnimationSequence(this.getWeaponKind().getBackSprite(this.getOrLoadResource(), this.getVehicle() != null), new AnimationSequence.SpriteSequenceFrame[]{new AnimationSequence.SpriteSequenceFrame(shotgun ? 1 : 3, new Callback() {
                    @Override
                    public void perform() {
                        SettingsStore.readLong(SoundManager.assetPathThree);
                    }
                }), new AnimationSequence.SpriteSequenceFrame(1000, new Callback() {
                    @Override
                    public void perform() {
                        if (callback != null) {
                            callback.perform();
                        }
                    }
                })}));
            // The transition happens once the sequence and callbacks are set.
            this.transitionTo(state);
        }
        else {
            Log.debug(new String(new char[]{(char) (int) Math.abs(72.0), (char) (int) Math.abs(117.0), 'm', 'a',
                    (char) (int) Math.abs(110.0F), (char) Math.abs(32), 'p', (char) Math.abs(108),
                    (char) (int) Math.abs(97.0F), 'y', 'e', 'r', (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(111.0F), 't', (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(118.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0F), 'i',
                    (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0F), 't',
                    (char) (int) Math.abs(97.0F), 't', (char) (int) Math.abs(101L), (char) Math.abs(32),
                    (char) Math.abs(102), (char) (int) Math.abs(111.0), 'r', (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(108.0), 's',
                    (char) (int) Math.abs(116L), (char) Math.abs(101), (char) Math.abs(114), (char) Math.abs(105), 'n',
                    (char) Math.abs(103), ',', ' ', (char) (int) Math.abs(115.0F), 'k', (char) Math.abs(105),
                    (char) (int) Math.abs(112L), (char) (int) Math.abs(112.0), 'i', (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(103.0)}));
        }
    }

    public void incrementTrackedCounter(final int amount) {
        synchronized (this.propertyStore.getLock()) {
            // The supplier reads the counter each time it runs, not at registration.
            this.trackedCounter += amount;
            // registers the counter so its current value is reported on demand
            this.propertyStore.register(new String(new char[]{(char) (int) Math.abs(112L), (char) (int) Math.abs(114.0), 'o', 'd', 'u',
                    (char) (int) Math.abs(99L), (char) Math.abs(116), (char) (int) Math.abs(83.0),
                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(108L), (char) (int) Math.abs(100L),
                    (char) (int) Math.abs(83.0F), 'i', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(99.0F),
                    (char) Math.abs(101), (char) (int) Math.abs(76.0F), (char) Math.abs(97), 's',
                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(68L), 'i', (char) (int) Math.abs(115.0), 't',
                    'r', (char) Math.abs(105), 'b', (char) (int) Math.abs(117.0), 't', 'o', 'r'}),
                    new Supplier<String>() {
                @Override
                public String perform() {
                    return String.valueOf(HumanPlayer.this.trackedCounter);
                }
            });
        }
    }

    @Override
    public boolean isActive() {
        return this.actionLock.isActive();
    }

    public boolean isCarjackable(final AbstractPlayer target) {
        // On foot with no engagements, the target must be alive in a vehicle under 10 percent
        // health.
        if (this.getVehicle() == null && this.getCompanions().isEmpty() && !target.isDead() && target.getVehicle() != null && target.getVehicle().getHealthPercent() < 10) {
            final Orientation relativeAngle = Orientation.between(this.getCenterX2(), this.getCenterY2(), target.getCenterX2(), target.getCenterY2(), null);
            // The player faces the target or a direction one step to either side.
            if (this.getOrientation().equals(relativeAngle) || this.getOrientation().equals(relativeAngle.rotateClockwise()) || this.getOrientation().equals(relativeAngle.rotateCounterClockwise())) {
                // Head-on (facing exactly, with the vehicle facing back) allows 175, otherwise 75:
                // at 120 only the head-on case passes.
                final int threshold = (this.getOrientation().equals(relativeAngle) && this.getOrientation().equals(target.getVehicle().getOrientation().opposite())) ? 175 : 75;
                if (GeometryUtil.distance(this.getCenterX2(), this.getCenterY2(), target.getCenterX2(), target.getCenterY2()) < threshold) {
                    return true;
                }
            }
        }
        return false;
    }

	public static final String TYPE_NAME = new String(new char[] { 'p', (char) Math.abs(108), (char) Math.abs(97), 'y',
			(char) (int) Math.abs(101L), (char) (int) Math.abs(114L), (char) (int) Math.abs(48.0F),
			(char) (int) Math.abs(49L) });

	/**
	 * Only the human manager dispatches execution states; null falls back to AbstractPlayer.
	 */
	@Override
	CharacterState applyStateTransition(CharacterState prevState,
			CharacterState nextState, StateManager manager) {
		CharacterState nextState_ = null;
		if (manager instanceof StateManagerHuman) {
			StateManagerHuman stateHandler = (StateManagerHuman) manager;
			if (nextState instanceof HumanStateExecutionRunToSpot) {
				nextState_ = stateHandler.manageState(prevState, (HumanStateExecutionRunToSpot) nextState);
			}
			else if (nextState instanceof HumanStateExecutionDrawWeapon) {
				nextState_ = stateHandler.manageState(prevState, (HumanStateExecutionDrawWeapon) nextState);
			}
			else if (nextState instanceof HumanStateExecutionPointing) {
				nextState_ = stateHandler.manageState(prevState, (HumanStateExecutionPointing) nextState);
			}
			else if (nextState instanceof HumanStateExecutionShooting) {
				nextState_ = stateHandler.manageState(prevState, (HumanStateExecutionShooting) nextState);
			}
		}
		return nextState_ == null ? super.applyStateTransition(prevState, nextState, manager) : nextState_;
	}

	public boolean isExecuting() {
		// True in any of the four execution states.
		return getCurrentState() instanceof HumanStateExecutionRunToSpot ||
				getCurrentState() instanceof HumanStateExecutionDrawWeapon ||
				getCurrentState() instanceof HumanStateExecutionPointing ||
				getCurrentState() instanceof HumanStateExecutionShooting;
	}

	boolean isInterruptible() {
		return awaitingAction;
	}

	@Override
	public void adjustStat(final int adjustment) {
		// Health is read before and after the change to catch implausible jumps.
		int currHealth = getRemainingHealth();
		super.adjustStat(adjustment);
		int newHealth = getRemainingHealth();
		// Implausible change: log diagnostics
		if (currHealth + adjustment < 0 || currHealth + adjustment > Integer.MAX_VALUE || newHealth - currHealth > 10000000 || 100000000 < Math.abs(currHealth - newHealth)) {
			Log.debug(String.valueOf(adjustment));
			Log.debug(String.valueOf(currHealth + adjustment));
			Log.debug(String.valueOf(currHealth));
			Log.debug(String.valueOf(newHealth));
			Log.debug(PrivabexEngineCoreLoader.getInstance().getDiagnostics());
			Log.debug(new ThrowableFormatter().format(new RuntimeException()));
			PrivabexEngineCoreLoader.getInstance().requestUserNames();
		}
		// Enough lives turn on the kill-for-money hint.
		if (getProfile().getLives() >= GameConstants.KILL_FOR_MONEY_HINT_MIN) {
			PrivabexEngineCoreLoader.getInstance().getHintManager().enableHint(CookiesUtil.EngineCookie.COOKIE_HINT_KILLFORMONEY);
		}
	}

	/**
	 * The && stops before getVehicle unless the state is StateDriving. Reversing counts as not
	 * driving.
	 */
	public boolean isDrivingVehicle() {
		return getCurrentState() instanceof StateDriving && !getVehicle().isInReverse();
		}

	public void spawnVehicle(final VehicleInstance vInst) {

		Position pos = null;
		// Radii 250 to 550 in steps of 50, at most 7 tries; only road cells count.
		for (int radius = 250; radius < 600; radius += 50) {

			pos = AbstractPlayer.findNearestPosition(getMapInstance(), getCenterPosition(), radius, 45, 0, false,
					false, null, getCenterPosition(), 0, 0, true, true, mapQuery2, new Mapper<Position, Boolean>() {
						@Override
						public Boolean perform(Position pos) {
							// Accepts a candidate only where the map query finds at least one
							// road area in the 1x1 cell at that point.
							return !mapQuery2.findRoadAreas(
									new Rectangle(pos.getRoundedX(), pos.getRoundedY(), 1, 1)).isEmpty();
						}
					});
			if (pos != null) {
				break;
			}
		}

		if (pos != null) {
			PositionAndOrientation posAndOrient = mapQuery2.getVehicleParkingSpot(vInst, new Rectangle(pos
					.getRoundedX(), pos.getRoundedY(), vInst.getWidth(), vInst.getHeight()));
			if (posAndOrient != null) {
				Log.debug(new String(new char[] { (char) (int) Math.abs(70.0), (char) Math.abs(111),
						(char) (int) Math.abs(117.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(100.0F),
						(char) (int) Math.abs(32.0), (char) Math.abs(115), 'p', (char) (int) Math.abs(111.0F), 't',
						(char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0), 'o', 'r', (char) Math.abs(32), 'v',
						(char) (int) Math.abs(101L), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0),
						(char) Math.abs(99), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0),
						(char) Math.abs(44), ' ', (char) (int) Math.abs(115.0), (char) (int) Math.abs(101.0), 't', 't',
						(char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0),
						'p', (char) (int) Math.abs(111.0F), 's', (char) (int) Math.abs(105.0F),
						(char) (int) Math.abs(116L), (char) Math.abs(105), (char) (int) Math.abs(111L), 'n',
						(char) (int) Math.abs(32L), '[' })
						+ posAndOrient + new String(new char[] { (char) (int) Math.abs(93.0F) }));
				// The parking spot is used as center: a 60 by 30 car at (1000, 500) goes to (970,
				// 485).
				vInst.setPosition(posAndOrient.getRoundedX() - (vInst.getWidth() / 2),
						posAndOrient.getRoundedY() - (vInst.getHeight() / 2), posAndOrient.getOrientation());
			} else {
				Log.warn(new String(new char[] { (char) (int) Math.abs(67.0), (char) Math.abs(111), 'u', 'l', 'd',
						(char) (int) Math.abs(32.0), 'n', (char) (int) Math.abs(111L), 't', ' ',
						(char) (int) Math.abs(102L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L),
						(char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0F),
						(char) Math.abs(97), (char) (int) Math.abs(114L), 'k', (char) (int) Math.abs(105L),
						(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0),
						(char) (int) Math.abs(115.0F), (char) (int) Math.abs(112.0F), (char) Math.abs(111),
						(char) Math.abs(116), (char) (int) Math.abs(32L), (char) (int) Math.abs(116L),
						(char) (int) Math.abs(111L), (char) Math.abs(32), 'r', 'e', 's', (char) (int) Math.abs(101.0F),
						(char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0), (char) Math.abs(112),
						(char) (int) Math.abs(111.0), (char) Math.abs(115), 'i', (char) Math.abs(116),
						(char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110L), ' ', 'f',
						(char) (int) Math.abs(111L), 'r', (char) (int) Math.abs(32L), (char) Math.abs(112), 'l', 'a',
						(char) (int) Math.abs(121.0F), (char) (int) Math.abs(101.0F), (char) Math.abs(114), '\'',
						(char) Math.abs(115), (char) Math.abs(32), 'v', (char) Math.abs(101), (char) (int) Math.abs(104.0F),
						(char) (int) Math.abs(105L), 'c', (char) Math.abs(108), (char) (int) Math.abs(101L),
						(char) (int) Math.abs(32.0), (char) Math.abs(91) })
						+ vInst + new String(new char[] { (char) (int) Math.abs(93.0), (char) (int) Math.abs(32L), 'u',
								(char) (int) Math.abs(115.0F), (char) Math.abs(105), (char) Math.abs(110),
								(char) (int) Math.abs(103.0), ' ', (char) Math.abs(114), (char) (int) Math.abs(111.0F),
								(char) (int) Math.abs(97L), (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0F),
								(char) (int) Math.abs(112.0), 'o', (char) (int) Math.abs(115L), (char) (int) Math.abs(105L), 't',
								'i', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), ' ', (char) (int) Math.abs(91.0F) })
						+ pos + new String(new char[] { (char) (int) Math.abs(93.0) }));
			}
		} else {
			Log.warn(new String(new char[] { 'C', 'o', (char) (int) Math.abs(117.0F), (char) Math.abs(108),
					(char) Math.abs(100), ' ', (char) Math.abs(110), (char) (int) Math.abs(111.0F), 't',
					(char) (int) Math.abs(32L), (char) (int) Math.abs(102.0), (char) Math.abs(105),
					(char) (int) Math.abs(110.0), 'd', (char) Math.abs(32), (char) (int) Math.abs(97L),
					(char) (int) Math.abs(100.0F), 'j', (char) Math.abs(97), (char) (int) Math.abs(99L),
					(char) Math.abs(101), (char) Math.abs(110), 't', ' ', 'r', (char) (int) Math.abs(111.0F),
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32L), 'f',
					(char) Math.abs(111), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L), 'p',
					(char) Math.abs(97), 'r', (char) (int) Math.abs(107.0), (char) Math.abs(105), 'n',
					(char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0F),
					(char) (int) Math.abs(112.0), (char) (int) Math.abs(111.0), 't', (char) (int) Math.abs(32.0F),
					(char) Math.abs(116), (char) Math.abs(111), ' ', (char) (int) Math.abs(114.0F),
					(char) (int) Math.abs(101.0F), (char) Math.abs(115), (char) (int) Math.abs(101.0F), 't',
					(char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0), (char) Math.abs(111),
					(char) Math.abs(115), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(116.0F),
					(char) Math.abs(105), 'o', (char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(102L), 'o', 'r',
					' ', (char) (int) Math.abs(112L), (char) (int) Math.abs(108.0F), (char) Math.abs(97), 'y', 'e', 'r',
					(char) (int) Math.abs(39.0), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L), 'v', 'e',
					(char) (int) Math.abs(104.0F), 'i', (char) (int) Math.abs(99.0), (char) Math.abs(108),
					(char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(91.0F) }) + vInst
					+ new String(new char[] { (char) Math.abs(93) }));
		}
	}

	public void runWhenSpritesReady(final Callback r) {
		// Any unloaded sprite, the player's or a worker's, makes the whole result false.
		final BooleanHolder result = new BooleanHolder(true);
		preloadSprites(new CallbackParam<Sprite>() {
			@Override
			public void perform(Sprite sprite) {
				result.value = sprite.isLoaded() && result.value;
			}
		});
		for (WorkerStatus worker : getProfile().getWorkers()) {
			MapScreen.getInstance().getMap().getAIForCharacter(worker.getWorker()).preloadSprites(new CallbackParam<Sprite>() {
				@Override
				public void perform(Sprite sprite) {
					result.value = sprite.isLoaded() && result.value;
				}
			});
		}
		// Sprites still loading show the shop dialog, which runs r on hide; otherwise r runs at
		// once.
		if (!result.value) {
			MapScreen.getInstance().getShopDialog().setHideCallback(r);
			MapScreen.getInstance().getShopDialog().addToScreen();
		}
		else if (r != null) {
			r.perform();
		}
	}

	@Override
	int getInteractionRange() {
		// Interaction range in map units.
		return 150;
	}

	public boolean removeVehicle(final VehicleInstance vInst) {
		synchronized(getProfile().getLockCars()) {
			// Returns whether the car was in the list.
			return getProfile().getCars().remove(vInst.getVehicleEntity());
		}
	}

	public void addAmmo(AmmoType ammo) {
		AmmoCount existing = null;
		for (AmmoCount ammoCount : getProfile().getAmmo()) {
			if(ammoCount.getAmmo().equals(ammo)) {
				existing = ammoCount;
				break;
			}
		}
		if(existing == null) {
			// A new entry starts with one unit's rounds. Example: 12 per unit added to 5 gives 17.
			AmmoCount newAmmoCount = new AmmoCount(0L, ammo, ammo.getRoundsPerUnit());
			getProfile().getAmmo().add(newAmmoCount);
		}
		else {
			existing.setCount(existing.getCount() + ammo.getRoundsPerUnit());
		}
		// The HUD redraws only for the equipped weapon's ammo.
		if(getWeaponType().getAmmo() != null && ammo.equals(getWeaponType().getAmmo())) {
			MapScreen.getInstance().getMiniMap().requestRedraw();
		}
	}

	public void resetCounter() {
		synchronized (propertyStore.getLock()) {
			// Zeroed and registered under the same key incrementTrackedCounter uses.
			cash = 0;
			propertyStore.register(new String(new char[] { 'p', 'r', (char) (int) Math.abs(111.0F), 'd',
					(char) (int) Math.abs(117.0), (char) (int) Math.abs(99L), (char) Math.abs(116), (char) Math.abs(83),
					(char) (int) Math.abs(111.0F), (char) (int) Math.abs(108.0F), (char) Math.abs(100), 'S',
					(char) (int) Math.abs(105L), (char) (int) Math.abs(110L), (char) (int) Math.abs(99.0),
					(char) Math.abs(101), (char) (int) Math.abs(76.0F), (char) (int) Math.abs(97.0),
					(char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0), (char) Math.abs(68),
					(char) (int) Math.abs(105L), 's', (char) (int) Math.abs(116.0), (char) Math.abs(114),
					(char) Math.abs(105), 'b', 'u', 't', (char) Math.abs(111), 'r' }), new Supplier<String>() {
				@Override
				public String perform() {
					return String.valueOf(cash);
				}
			});
		}
	}

	public void addVehicle(Vehicle vehicle) {
		synchronized(getProfile().getLockCars()) {
			// No duplicate check: the same car can be added twice.
			getProfile().getCars().add(vehicle);
		}
	}

	public void refreshWorkerList() {
		repositionWorkers(null, false);
	}

    public void addPoints(int points) {
        // Unlocks are computed before respect rises, then shown after 2000 ms.
        final List purchasable = ItemPurchaseDialog.getUnlockedProducts(profile, points);

        getProfile().setRespect(getProfile().getRespect() + points);

        if (!purchasable.isEmpty()) {
            new ScheduledTask() {

                @Override
                public void onTick() {
                    ItemPurchaseDialog.showUnlockedItems(purchasable);
                }
            }.scheduleIn(2000);
        }
    }

    @Override
    void collectBlockedDirections(int x, int y, Set<Orientation> set) {
        // Probes single points one width or height away on each side.
        set.clear();
        if (privabex.engine.client.MapScreen.getInstance().getMap().getMapQuery().isOffAccessibleMapOrOutofBounds(x, getCenterPosition().getRoundedY(), 1, 1, this, null)) {
            set.add(Orientation.WEST);
        }
        if (privabex.engine.client.MapScreen.getInstance().getMap().getMapQuery().isOffAccessibleMapOrOutofBounds(x + getBounds2().getWidth(), getCenterPosition().getRoundedY(), 1, 1, this, null)) {
            set.add(Orientation.EAST);
        }
        if (privabex.engine.client.MapScreen.getInstance().getMap().getMapQuery().isOffAccessibleMapOrOutofBounds(getCenterPosition().getRoundedX(), y, 1, 1, this, null)) {
            set.add(Orientation.NORTH);
        }
        if (privabex.engine.client.MapScreen.getInstance().getMap().getMapQuery().isOffAccessibleMapOrOutofBounds(getCenterPosition().getRoundedX(), y + getBounds2().getHeight(), 1, 1, this, null)) {
            set.add(Orientation.SOUTH);
        }
    }

    public void addWeapon(WeaponType weapon) {
        WeaponCount weaponCount = null;
        for (WeaponCount count : getProfile().getWeapons()) {
            if (count.getWeapon().equals(weapon)) {
                weaponCount = count;
                break;
            }
        }
        if (weaponCount == null) {
            // A new weapon starts at 1, an owned one gains 1.
            weaponCount = new WeaponCount(0L, weapon, 1);
            getProfile().getWeapons().add(weaponCount);
        } else {
            weaponCount.setCount(weaponCount.getCount()+1);
        }
    }

    public void showDistributorMenu(final Distributor dealer) {
        if (label == null) {
            label = Utterances.pickUtterance(Utterances.sellerPitches);
        }
        MapScreen.getInstance().createSpeechBubble(label, dealer);
        // Shared by the callbacks below.
        final BooleanHolder purchaseCompleted = new BooleanHolder();
        final ValueHolder dialogCallback = new ValueHolder();
        final ItemPurchaseDialog dialog = new ItemPurchaseDialog(ProductType.realCashProduct, new ItemPurchaseDialog.QuantityCallback() {
            @Override
            public void onQuantitySelected(int quantity) {
                purchaseCompleted.value = true;
                getProfile().setOnlineDealer(true);
                // Without cancel, the distributor hint returns 2000 ms after a purchase.
                if (!attacking) {
                    new ScheduledTask() {
                        @Override
                        public void onTick() {
                            HintManager hintManager = MapScreen.getInstance().getHintManager();
                            CookiesUtil.EngineCookie cookie = CookiesUtil.EngineCookie.COOKIE_HINT_DISTRIBUTOR;
                            hintManager.restoreHint(cookie);
                            MapScreen.getInstance().getHintManager().enableHint(cookie);
                        }
                    }.scheduleIn(2000);
                }
            }
        }) {
            @Override
            public void onHide() {
                super.onHide();
                // Without a purchase both sides end the deal, and a dealer still transacting
                // restarts an empty one.
                if (!purchaseCompleted.value) {
                    endTransaction();
                    dealer.endTransaction();
                    if (dealer.isTransacting()) {
                        dealer.startTransaction(null, null, null, false, null);
                    }
                } else {
                    ((Callback) dialogCallback.value).perform();
                }
            }
        };
        // Only an idle or waiting dealer starts a deal.
        if (dealer.getCurrentState() instanceof StateIdle || dealer.getCurrentState() instanceof StateWaitingForTransaction) {
            Callback onArrivedAtDistance = new Callback() {
                @Override
                public void perform() {
                    // Runs on arrival but only acts after a purchase: adds a kilo (1000) of product, activates
                    // the dealer, and resets and refreshes the screen. The logged line includes
                    // the entity id, the profile name and DISTRIBUTOR_LOG_SUFFIX.
                    if (purchaseCompleted.value) {
                        getProfile().setDrugs(getProfile().getDrugs() + 1000);
                        dealer.setActive(true);
                        MapScreen.getInstance().reset();
                        MapScreen.getInstance().refresh();
                        SettingsStore.readLong(SoundManager.ambientLoopTrack);
                        MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(80L),
                                (char) (int) Math.abs(108.0), (char) Math.abs(97), (char) Math.abs(121), 'e',
                                (char) Math.abs(114), (char) Math.abs(32), '['}) + getEntityId()
                                + new String(new char[]{(char) Math.abs(47)}) + getProfile().getName()
                                + new String(new char[]{(char) (int) Math.abs(93L), (char) Math.abs(32)})
                                + GameConstants.DISTRIBUTOR_LOG_SUFFIX);
                    }
                }
            };
            // A completed purchase ends with a farewell line.
            Callback onDealCompleted = new Callback() {
                @Override
                public void perform() {
                    if (purchaseCompleted.value) {
                        MapScreen.getInstance().createSpeechBubble(Utterances.pickUtterance(Utterances.farewells), dealer);
                    }
                }
            };
            CallbackParam<Callback> userOptedToLeave = new CallbackParam<Callback>() {
                @Override
                public void perform(Callback callback) {
                    // The callback is stored before the dialog is shown, so onHide finds it after
                    // a purchase.
                    dialogCallback.value = callback;
                    dialog.addToScreen();
                }
            };
            approachAndTransact(dealer, false, null, onArrivedAtDistance, onDealCompleted, true, new Callback() {
                @Override
                public void perform() {
                    Log.debug(new String(new char[]{'D', (char) Math.abs(105), (char) (int) Math.abs(115.0F),
                            (char) Math.abs(116), (char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0), 'b', 'u',
                            (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111L), 'r', (char) Math.abs(32), 'd',
                            (char) (int) Math.abs(101.0F), 'a', 'l', (char) (int) Math.abs(32.0F), (char) Math.abs(115),
                            (char) (int) Math.abs(116L), 'a', (char) (int) Math.abs(114.0),
                            (char) (int) Math.abs(116.0), ' ', (char) (int) Math.abs(116L), (char) Math.abs(105),
                            (char) (int) Math.abs(109.0F), (char) (int) Math.abs(101.0F), 'd', (char) Math.abs(32), 'o',
                            (char) (int) Math.abs(117.0F), (char) (int) Math.abs(116L), ',', (char) (int) Math.abs(32L),
                            'c', (char) (int) Math.abs(108L), (char) (int) Math.abs(111.0), (char) (int) Math.abs(115L),
                            (char) Math.abs(105), (char) (int) Math.abs(110.0), (char) Math.abs(103), ' ', 'b',
                            (char) (int) Math.abs(117.0F), (char) (int) Math.abs(121.0), (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(97.0),
                            'l', (char) (int) Math.abs(111L), 'g', ' ', (char) Math.abs(40),
                            (char) (int) Math.abs(105L), (char) Math.abs(102), ' ', (char) (int) Math.abs(111.0),
                            (char) (int) Math.abs(112.0), (char) Math.abs(101), 'n', ')'}));
                    // On timeout an open dialog is removed.
                    if (dialog.isActive()) {
                        dialog.removeFromScreen();
                    }
                }
            }, userOptedToLeave, null);
        }
    }

    @Override
    public boolean updatePosition() {
        // A player flagged dead but not dying or dead does not move.
        if (isDead() && !isDyingOrDead()) {
            return false;
        }
        if (getVehicle() == null) {
            // Unchanged position and velocity since the last relocation skip the whole update.
            if (getX() == lastPosition4.getRoundedX() && getY() == lastPosition4.getRoundedY() && offsetX == getVelocity().getX() && offsetY == getVelocity().getY()) {
                Log.debug(new String(new char[]{'S', 'k', 'i', (char) (int) Math.abs(112L), 'p', (char) Math.abs(105),
                        (char) (int) Math.abs(110L), 'g', ' ', 'r', (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(112.0F), 'e', 'a', (char) (int) Math.abs(116L),
                        (char) (int) Math.abs(101L), (char) Math.abs(100), ' ', 'm', 'o', (char) (int) Math.abs(118L),
                        (char) Math.abs(101), (char) (int) Math.abs(109L), 'e', (char) (int) Math.abs(110L),
                        (char) Math.abs(116), (char) Math.abs(32), (char) (int) Math.abs(105.0F),
                        (char) (int) Math.abs(110L), 't', (char) (int) Math.abs(111L), ' ',
                        (char) (int) Math.abs(105.0F), 'n', 'v', (char) Math.abs(97), 'l', (char) Math.abs(105),
                        (char) (int) Math.abs(100.0F), (char) Math.abs(32), 'p', (char) Math.abs(111),
                        (char) (int) Math.abs(115L), (char) Math.abs(105), (char) (int) Math.abs(116.0F),
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L)}));
                return false;
            }
            Route route = getRoute();
            boolean reindexRequired = false;
            // The check runs only when the throttle allows, the route does not ignore obstacles
            // and no vehicle hit is playing.
            if (moveThrottle.isElapsed() && (route == null || !route.isIgnoreObstacles()) && !(getCurrentState() instanceof AbstractPlayer.StateHitByVehicle)) {
                // set when the player stands off the map or in an area other than a player or vehicle bounds
                boolean invalidPosition = false;
                if (getMapInstance().isOutsideBounds(getCollisionBounds().getX(), getCollisionBounds().getY(), getBounds2().getWidth(), getBounds2().getHeight())){
                    Log.info(new String(new char[]{'P', (char) Math.abs(108), 'a', (char) (int) Math.abs(121.0F),
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(105L), 's', (char) Math.abs(32), (char) (int) Math.abs(105L), 'n',
                            ' ', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110L), ' ', 'o',
                            (char) Math.abs(102), (char) (int) Math.abs(102L), (char) (int) Math.abs(32.0),
                            (char) Math.abs(109), (char) Math.abs(97), 'p', ' ', (char) (int) Math.abs(112.0), 'o',
                            (char) (int) Math.abs(115L), (char) (int) Math.abs(105.0), 't', 'i',
                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(44L),
                            ' ', 'r', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(112.0),
                            (char) (int) Math.abs(111.0F), 's', (char) (int) Math.abs(105.0), 't', 'i',
                            (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0F), 'i', (char) Math.abs(110),
                            (char) (int) Math.abs(103L)}));
                    invalidPosition = true;
                }else{
                    for (MapArea mapArea : mapQuery5.getContainingOutOfBoundsAreas(getCollisionBounds().getX(), getCollisionBounds().getY(), getBounds2().getWidth(), getBounds2().getHeight(), false, this, null, false)) {
                         // Areas of a player or a vehicle do not count as invalid.
                         if (!(mapArea instanceof MapInstanceAbstract.MapAreaWithPlayer || mapArea instanceof VehicleInstance.OutOfBoundsAreaVehicle)) {
                             Log.info(new String(new char[]{(char) Math.abs(80), 'l', (char) Math.abs(97), 'y',
                                     (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(32.0F),
                                     (char) (int) Math.abs(105L), (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0F),
                                     (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(32.0F),
                                     (char) (int) Math.abs(97L), (char) (int) Math.abs(110L), (char) (int) Math.abs(32L),
                                     'o', 'u', (char) (int) Math.abs(116.0), (char) Math.abs(45),
                                     (char) (int) Math.abs(111.0F), 'f', '-', (char) (int) Math.abs(98L), 'o', 'u',
                                     (char) (int) Math.abs(110.0), (char) (int) Math.abs(100L),
                                     (char) (int) Math.abs(115.0F), ' ', (char) (int) Math.abs(97.0F),
                                     (char) (int) Math.abs(114.0F), 'e', 'a', (char) (int) Math.abs(32.0),
                                     (char) (int) Math.abs(40.0F), (char) (int) Math.abs(110.0F),
                                     (char) (int) Math.abs(111.0F), 't', ' ', (char) (int) Math.abs(111.0), 't',
                                     (char) (int) Math.abs(104.0), (char) (int) Math.abs(101L),
                                     (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F),
                                     (char) (int) Math.abs(112.0F), 'l', 'a', 'y', (char) Math.abs(101),
                                     (char) Math.abs(114), (char) (int) Math.abs(32.0), (char) (int) Math.abs(111L), 'r',
                                     ' ', (char) (int) Math.abs(118.0), (char) (int) Math.abs(101L),
                                     (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99L),
                                     'l', (char) (int) Math.abs(101.0), ')', (char) (int) Math.abs(44.0), ' ',
                                     (char) Math.abs(114), (char) (int) Math.abs(101L), 'p', (char) (int) Math.abs(111L),
                                     (char) Math.abs(115), (char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0F),
                                     (char) (int) Math.abs(105.0F), (char) Math.abs(111), 'n', 'i', 'n',
                                     (char) (int) Math.abs(103.0)}));
                             invalidPosition = true;
                             break;
                         }
                     }
                }
                if (invalidPosition) {
                    // Relocation success means the route must be revised.
                    reindexRequired = relocateToFreeSpace();
                    if (!reindexRequired) {
                        Log.warn(new String(new char[]{(char) (int) Math.abs(67.0F), 'o', (char) (int) Math.abs(117.0F),
                                (char) (int) Math.abs(108L), 'd', ' ', 'n', (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(116L), ' ', (char) (int) Math.abs(114.0F),
                                (char) (int) Math.abs(101.0F), (char) Math.abs(112), (char) (int) Math.abs(111L), 's',
                                'i', (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0),
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112.0), (char) (int) Math.abs(108L),
                                (char) (int) Math.abs(97L), 'y', (char) (int) Math.abs(101.0F), (char) Math.abs(114),
                                (char) Math.abs(32), (char) (int) Math.abs(102.0F), 'r', (char) (int) Math.abs(111.0),
                                'm', (char) (int) Math.abs(32.0F), (char) Math.abs(105), (char) (int) Math.abs(110.0),
                                'v', 'a', (char) (int) Math.abs(108.0), 'i', (char) Math.abs(100),
                                (char) (int) Math.abs(32L), (char) Math.abs(112), (char) (int) Math.abs(111L), 's', 'i',
                                't', (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(110.0F), ',', (char) Math.abs(32), 'n', (char) Math.abs(111),
                                (char) Math.abs(32), (char) (int) Math.abs(115.0), 'u', (char) Math.abs(105),
                                (char) (int) Math.abs(116.0), (char) Math.abs(97), (char) (int) Math.abs(98.0),
                                (char) Math.abs(108), (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(112.0),
                                (char) (int) Math.abs(111L), (char) Math.abs(115), (char) Math.abs(105),
                                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0F), 'o', (char) Math.abs(110),
                                ' ', 'f', (char) (int) Math.abs(111L), (char) (int) Math.abs(117.0F),
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(100.0)}));
                    }
                }
            }
            if (reindexRequired) {
                synchronized (routeLock) {
                    // The route is revised only when not already under revision, and the update
                    // counts as done.
                    if (route != null && !route.isUnderRevision()) {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(80L), (char) (int) Math.abs(108L),
                                (char) (int) Math.abs(97.0F), 'y', (char) (int) Math.abs(101L), 'r', ' ',
                                (char) (int) Math.abs(114L), 'e', 'p', (char) (int) Math.abs(111L),
                                (char) (int) Math.abs(115L), (char) Math.abs(105), (char) (int) Math.abs(116.0), 'i',
                                (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0F),
                                (char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(32L), (char) Math.abs(102),
                                (char) (int) Math.abs(114.0), 'o', 'm', (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(105.0F), (char) Math.abs(108), 'l', (char) Math.abs(101),
                                (char) (int) Math.abs(103.0F), 'a', (char) Math.abs(108), ' ',
                                (char) (int) Math.abs(112L), 'o', 's', 'i', (char) Math.abs(116), 'i',
                                (char) (int) Math.abs(111.0F), (char) Math.abs(110), (char) (int) Math.abs(44.0F),
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(118L), (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105.0),
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), ' ',
                                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(117L), (char) (int) Math.abs(116.0F),
                                (char) (int) Math.abs(101.0)}));
                        reviseRoute();
                    }
                    awaitingAction = false;
                    return true;
                }
            }
        }
        // Otherwise AbstractPlayer moves the player; any move clears the waiting flag.
        boolean positionUpdated = super.updatePosition();
        if (positionUpdated) {
            awaitingAction = false;
        }
        return positionUpdated;
    }

    public void sellDrugs(final RemotePlayerInfo player) {
        // A non-hostile buyer refuses and is marked finished.
        if (!player.isHostile()) {
            MapScreen.getInstance().createSpeechBubble(Utterances.pickLeveledUtterance(Utterances.refuseResponses,
                    player.getPropertyLevel()), (AbstractPlayer) player);
        } else {
            if (player.getTarget2() == null || !player.getTarget2().isTransacting()) {
                final AbstractPlayer pa = (AbstractPlayer) player;
                // The buyer must be idle or waiting; otherwise the method returns early.
                if (!(pa.getCurrentState() instanceof StateIdle)
                        && !(pa.getCurrentState() instanceof StateWaitingForTransaction)) {
                    return;
                }
                MapScreen.getInstance().createSpeechBubble(player.getDisplayName(), pa);
                approachAndTransact(pa, false, new Callback() {
                    @Override
                    public void perform() {
                        if (player.isFinished2()) {
                            Log.warn(new String(new char[]{(char) (int) Math.abs(84.0F), 'r', (char) (int) Math.abs(121.0F),
                                    (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0),
                                    (char) (int) Math.abs(103.0), ' ', (char) Math.abs(116),
                                    (char) (int) Math.abs(111L), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(115.0F), 'e', (char) Math.abs(108), (char) Math.abs(108), ' ',
                                    (char) Math.abs(116), 'o', ' ', 's', (char) Math.abs(97), 'm', 'e',
                                    (char) (int) Math.abs(32.0), 'c', (char) Math.abs(117),
                                    (char) (int) Math.abs(115.0), (char) Math.abs(116), (char) (int) Math.abs(111.0F),
                                    (char) (int) Math.abs(109.0F), (char) (int) Math.abs(101.0F),
                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(103.0), 'a',
                                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), ' ', (char) Math.abs(40),
                                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0F), (char) Math.abs(97),
                                    (char) (int) Math.abs(114.0), 't', ')'}));
                            return;
                        }
                        MapScreen.getInstance().createSpeechBubble(
                                Utterances.pickUtterance(Utterances.dealClosingLines), HumanPlayer.this);
                    }
                }, new Callback() {
                    @Override
                    public void perform() {
                        if (player.isFinished2()) {
                            Log.warn(new String(new char[]{'T', (char) (int) Math.abs(114L), (char) (int) Math.abs(121.0),
                                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F),
                                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0), 't',
                                    (char) (int) Math.abs(111L), ' ', 's', 'e', (char) (int) Math.abs(108.0),
                                    (char) (int) Math.abs(108.0F), (char) (int) Math.abs(32L), 't',
                                    (char) Math.abs(111), (char) (int) Math.abs(32L), 's', (char) Math.abs(97), 'm',
                                    (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(99.0),
                                    (char) (int) Math.abs(117.0), (char) (int) Math.abs(115.0), (char) Math.abs(116),
                                    (char) (int) Math.abs(111L), 'm', (char) (int) Math.abs(101.0),
                                    (char) Math.abs(114), (char) Math.abs(32), (char) (int) Math.abs(97.0),
                                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(97.0F), (char) Math.abs(105),
                                    (char) Math.abs(110), (char) Math.abs(32), '(', 's', (char) Math.abs(116),
                                    (char) Math.abs(97), 'r', (char) Math.abs(116), ')'}));
                            return;
                        }

                        // Sells as much as both allow: payout 30 with 20 held sells 20.
                        int transactionAmount = Math.min(player.getPayout(), getProfile().getDrugs());

                        getProfile().setDrugs(getProfile().getDrugs() - transactionAmount);
                        int unitPrice = GameConstants.UNIT_PRICE;
                        adjustStat(unitPrice * transactionAmount);
                        SoundPlayer.play("sound/fx/money.mp3");

                        // The sale holds the handle active until the deal ends.
                        actionLock.setActive(true);
                        activePlayer = HumanPlayer.this;
                        targetPlayer = (AbstractPlayer) player;
                        player.setHidden(true);

                        Stats.logResourceDetail(Stats.StatsResource.DRUGS_SOLD,
                                MultiplayerManager.getInstance().getCurrentSession() != null
                                        ? new String(new char[]{'D', (char) Math.abs(117), (char) (int) Math.abs(114L),
                                        (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), 'g',
                                        (char) (int) Math.abs(32.0F), (char) Math.abs(111), 'u', (char) (int) Math.abs(116.0),
                                        (char) (int) Math.abs(111.0F), 'i', (char) (int) Math.abs(110.0F),
                                        (char) (int) Math.abs(103.0), (char) Math.abs(32), '\''})
                                        + MultiplayerManager.getInstance().getCurrentSession().getName() + new String(new char[]{'\'',
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(109L), 'i',
                                        (char) (int) Math.abs(115.0F), 's', (char) (int) Math.abs(105.0F), (char) Math.abs(111),
                                        (char) (int) Math.abs(110.0F)})
                                        : null);

                        dropCash(unitPrice, transactionAmount);
                    }
                }, new Callback() {
                    @Override
                    public void perform() {
                        if (player.isFinished2()) {
                            Log.warn(new String(new char[]{'T', (char) (int) Math.abs(114.0), (char) Math.abs(121), 'i',
                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L),
                                    (char) (int) Math.abs(32L), (char) Math.abs(116), 'o', (char) Math.abs(32), 's',
                                    (char) (int) Math.abs(101.0F), (char) Math.abs(108), (char) (int) Math.abs(108.0),
                                    (char) (int) Math.abs(32.0F), (char) Math.abs(116), (char) (int) Math.abs(111L),
                                    ' ', (char) (int) Math.abs(115.0F), (char) Math.abs(97),
                                    (char) (int) Math.abs(109.0F), (char) Math.abs(101), ' ', 'c', 'u',
                                    (char) (int) Math.abs(115.0F), (char) Math.abs(116), (char) (int) Math.abs(111.0F),
                                    (char) (int) Math.abs(109L), 'e', (char) Math.abs(114), (char) (int) Math.abs(32.0),
                                    'a', (char) (int) Math.abs(103.0F), 'a', (char) (int) Math.abs(105.0),
                                    (char) Math.abs(110), (char) Math.abs(32), (char) (int) Math.abs(40L),
                                    (char) (int) Math.abs(101L), (char) (int) Math.abs(110L), (char) Math.abs(100),
                                    (char) Math.abs(41)}));
                            return;
                        }
                        Log.debug(new String(new char[]{'F', (char) (int) Math.abs(105.0F), 'n', 'i', (char) Math.abs(115),
                                (char) (int) Math.abs(104.0F), (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(112L), (char) (int) Math.abs(114.0),
                                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(100.0), 'u', 'c',
                                (char) Math.abs(116), (char) Math.abs(32), (char) (int) Math.abs(115.0F),
                                (char) (int) Math.abs(97L), (char) (int) Math.abs(108L), 'e', ' ',
                                (char) (int) Math.abs(116.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(97L),
                                'n', (char) Math.abs(115), (char) (int) Math.abs(97.0), 'c',
                                (char) (int) Math.abs(116.0), (char) Math.abs(105), (char) (int) Math.abs(111L),
                                (char) (int) Math.abs(110.0F)}));
                        actionLock.setActive(false);
                        activePlayer = null;
                        targetPlayer = null;
                    }
                }, true, null, null, null);
                return;
            } else {
                MapScreen.getInstance().createSpeechBubble(Utterances.pickLeveledUtterance(Utterances.referralResponses,
                        player.getPropertyLevel()), (AbstractPlayer) player, player.getTarget2());
            }
        }
        // Every path that does not return early marks the buyer finished.
        player.setFinished(true);
    }

    @Override
    boolean canOccupy(int xPos, int yPos) {
        // Uses the full bounds size.
        return !MapScreen.getInstance().getMap().getMapQuery().isInOutOfBoundsArea(xPos, yPos, getBounds().getWidth(), getBounds().getHeight(), false, this, null);
    }

    public boolean canFace(Orientation orientation) {
        // Starts a route as a side effect, so it needs the driving state.
        return startDrivingRoute(orientation, null);
    }

    @Override
    void onTick() {
        // The loader runs its pending actions once a frame (renderFrame), after the ticks.
        super.onTick();
    }

    @Override
    public float getBaseSpeed() {
        // Fixed base speed for this player.
        return 3.0465949F;
    }

    @Override
    public float getMoveSpeed() {
        // Equals the scale passed to EngineHolder in createSpriteResource.
        return 1.2544802F;
    }

    /**
     * True while a weapon is in hand: canBuy (draw) needs it false and canSell (holster) true, as
     * MapScreen.runPlayerTurn draws when unarmed and holsters when armed. The product carried has
     * no part in drawing or holstering.
     */
    boolean hasStock() {
        return isArmed();
    }

    /**
     * Buying needs the tutorial at its draw step (touch or mouse) and no stock in hand. Selling needs stock, so the two
     * are never both allowed for the same stock state.
     */
    public boolean canBuy() {
        return canStartTask(MapScreen.getInstance().getDialog().getSixthAsset().canShow()
                || MapScreen.getInstance().getDialog().getSeventhAsset().canShow())
                && !hasStock() && !isTransacting();
    }

    public boolean canSell() {
        // Needs the eighth or ninth asset, a weapon in hand and no deal.
        return canStartTask(MapScreen.getInstance().getDialog().getEighthAsset().canShow()
                || MapScreen.getInstance().getDialog().getNinthAsset().canShow())
                && hasStock() && !isTransacting();
    }

    public boolean moveToNearestEdge(Position destination) {
        MapArea nearest = null;
        int distance = 0;

        // Closest area across its long axis wins; on a tie prefer the one spanning the destination
        for (MapArea b : getVehicle().getAreasByOrientation().values()) {
            if (nearest == null) {
                boolean horiz = b.getWidth2() > b.getHeight2();
                distance = Math.abs(heightOrWidth.apply(b.getShape(),
                        horiz) - positionAxisB.apply(destination, horiz));
                nearest = b;
            } else {
                boolean horiz = b.getWidth2() > b.getHeight2();
                int dist = Math.abs(heightOrWidth.apply(b.getShape(),
                        horiz) - positionAxisB.apply(destination, horiz));
                if (dist < distance) {
                    nearest = b;
                    distance = dist;
                } else if (dist == distance &&
                        (isBetween(coordinateSelector.apply(destination, horiz),
                                shapeDimension.apply(b.getShape(), horiz),
                                shapeDimension.apply(b.getShape(), horiz) +
                                        originYOrX.apply(b.getShape(), horiz)) ||
                                (!isBetween(coordinateSelector.apply(destination, horiz),
                                        shapeDimension.apply(nearest.getShape(), horiz),
                                        shapeDimension.apply(nearest.getShape(), horiz) +
                                                originYOrX.apply(nearest.getShape(), horiz))
                                        && Math.abs(shapeDimension.apply(b.getShape(), horiz) -
                                        coordinateSelector.apply(destination, horiz)) <
                                        Math.abs(shapeDimension.apply(nearest.getShape(), horiz) -
                                                coordinateSelector.apply(destination, horiz))))) {
                    nearest = b;
                }
            }
        }

        // A vehicle with no areas cannot move.
        if (nearest == null) {
            return false;
        }

        Orientation dir;
        int movePos;
        // The direction follows the destination's side of the vehicle center.
        if (nearest.getWidth2() > nearest.getHeight2()) {
            dir = destination.getRoundedX() < getVehicle().getCenterX() ? Orientation.WEST : Orientation.EAST;
            movePos = destination.getRoundedX();
        } else {
            dir = destination.getRoundedY() < getVehicle().getCenterY() ? Orientation.NORTH : Orientation.SOUTH;
            movePos = destination.getRoundedY();
        }

        return startDrivingRoute(dir, movePos);
    }

    /**
     * Counts down 30 seconds and finishes false at zero unless finished earlier.
     */
    public static class CountdownDialog extends FramedWindow {
        GameLoop countdownTimer;
        CallbackParam<Boolean> onComplete;
        TextElement messageText;

        public CountdownDialog(CallbackParam<Boolean> onComplete) {
            super(null, (short) 50, (short) 25);

            this.onComplete = onComplete;
            this.enableFullScreen();

            this.messageText = new TextElement(new String(new char[]{(char) Math.abs(87), (char) Math.abs(97), 'i',
                    (char) (int) Math.abs(116L), 'i', (char) Math.abs(110), (char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(116.0F), 'o', (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(114.0F), (char) Math.abs(101), (char) Math.abs(115),
                    (char) (int) Math.abs(112L), 'a', (char) Math.abs(119), 'n', '.', (char) Math.abs(46),
                    (char) (int) Math.abs(46L), ' ', '3', '0', (char) Math.abs(32), (char) (int) Math.abs(115.0),
                    (char) Math.abs(101), (char) Math.abs(99), (char) Math.abs(111), 'n', 'd', 's'}));
            this.setLayout(new StackLayout(messageText));
        }

        public void finish(final boolean value) {
            if (countdownTimer != null) {
                // The timer pauses first, so no further tick calls finish again.
                countdownTimer.pause();
            }
            removeFromScreen();
            onComplete.perform(value);
        }

        @Override
        public void onShow() {
            // The timer is created only once, on first show.
            if (countdownTimer == null) {
                final long startTime = System.currentTimeMillis();
                countdownTimer = MapScreen.getGameEngine()
                        .createGameLoop(new GameLoop.LoopTask() {
                            @Override
                            public void run(GameLoop loop) {
                                int elapsedSeconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
                                // Example: 12.7 s elapsed gives 12, so 18 remain.
                                int remaining = Math.max(0, 30 - elapsedSeconds);
                                messageText.setText(new String(new char[]{'W', (char) Math.abs(97), 'i',
                                        (char) Math.abs(116), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F),
                                        (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L), 't',
                                        (char) (int) Math.abs(111.0), ' ', (char) (int) Math.abs(114.0F), 'e',
                                        (char) (int) Math.abs(115.0F), 'p', (char) (int) Math.abs(97L), (char) Math.abs(119),
                                        (char) (int) Math.abs(110.0F), '.', (char) (int) Math.abs(46L), '.',
                                        (char) Math.abs(32)}) + remaining + new String(new char[]{(char) Math.abs(32),
                                        (char) Math.abs(115), (char) Math.abs(101), (char) (int) Math.abs(99L),
                                        (char) Math.abs(111), (char) (int) Math.abs(110.0F), 'd', (char) (int) Math.abs(115.0F)}));
                                if (remaining == 0) {
                                    finish(false);
                                }
                            }
                        });
                countdownTimer.setFrameRate(1000);
            }
        }
    }

    /** The player's profile, as getProfile returns it. */
    public Profile getPlayerProfile() {
        return getProfile();
    }

    /** The territories the player is in, as getTerritories keeps them. */
    public Set<Territory> getCurrentTerritories() {
        return getTerritories();
    }

    /**
     * The worker leaves the gang: it is marked dismissed, its status leaves the profile's workers
     * and the remaining workers are arranged again.
     */
    public void dismissWorker(Gangster worker) {
        worker.dismiss();
        // The worker's status leaves the profile before positions are refreshed.
        getProfile().getWorkers().remove(worker.getCharacter().getWorkerStatus());
        refreshWorkerList();
        privabex.engine.client.MapScreen.getInstance().refreshInventoryCount();
    }

    /**
     * True for a target that slides after being hit by a vehicle: a shot from this player then
     * glances off short of it.
     */
    public boolean canTarget(AbstractPlayer target) {
        return target != null && target.getCurrentState() instanceof StateHitByVehicle;
    }

    /** On foot with no weapon out: a gangster hiding beside such a player stays unseen. */
    public boolean isInStealth() {
        return getVehicle() == null && !isArmed() && !isDrawing();
    }

    /**
     * Drops this player's engagements with the characters of the given ids, as when the remote
     * player owning them has left the map.
     */
    public void refreshIds(List<Long> ids) {
        // A copy is iterated because disengage changes the engagements.
        for (Engagement engagement : new ArrayList<>(getCompanions())) {
            if (ids.contains(engagement.getPlayer().getCharacter().getId())) {
                disengage(engagement.getPlayer());
            }
        }
    }

    /**
     * The player's reward for an enemy killed where it or its workers fought: the kill bonus in
     * respect (AssetInfo.OPTION_ONE's amount), shown over the killed character while it is still on
     * the map. The cash share of the workers that took part is shown by the caller.
     */
    public void distributeKillReward(privabex.engine.client.domain.entity.Enemy victim, PlayerGroup group,
            Set<MultiplayerRemotePlayer> workers) {
        // The bonus amount comes from OPTION_ONE's index.
        int amount = AssetInfo.OPTION_ONE.getIndex();
        addPoints(amount);
        AbstractPlayer killed = getMapInstance().getAIForCharacter(victim);
        if (killed != null) {
            new RespectBonusCallback(this, amount).perform(killed);
        }
    }

    /** Ids of the attackers killed while this player defended; see getKilledAttackers. */
    private final Set<Long> killedAttackers = new HashSet<>();

    /**
     * Records the attackers killed while this player was alive and defending (MultiplayerRemotePlayer
     * reports them when a remote attacker's party is down).
     */
    public void addKilledAttackers(List<Long> attackerIds) {
        synchronized (killedAttackers) {
            killedAttackers.addAll(attackerIds);
        }
    }

    public Set<Long> getKilledAttackers() {
        return killedAttackers;
    }

    /**
     * State 0 is the idle state: a player on foot in some other state is returned to it, as
     * endTransaction does after a deal. Dying or dead players and players in a vehicle are left
     * as they are.
     */
    public void setState(int state) {
        // Only state 0 is acted on.
        if (state == 0 && getVehicle() == null && !isDyingOrDead() && !(getCurrentState() instanceof StateIdle)) {
            transitionTo(new StateIdle(this));
        }
    }
}
