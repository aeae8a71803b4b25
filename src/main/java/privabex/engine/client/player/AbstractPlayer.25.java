package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.collision.CollisionDetection;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SettingsStore;
import privabex.engine.client.resource.WeaponSpriteSet;
import privabex.engine.client.sprite.AnimationSequence;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Throttle;

public abstract class AbstractPlayer implements CharacterPopup.Anchor, CollisionDetection.CollisionListener
{

  interface ICharacterState
  {

    void addAfterEnterCallback(CallbackParam<CharacterState> v);

    void setSequence(AnimationSequence sequence);

  }

  public static abstract class CharacterState
  {

    /**
     * Each callback list stays null until its first registration, so users must null-check it. The
     * lists are not synchronized.
     */
    private List<CallbackParam<CharacterState>> afterEnterList;
    private List<CallbackParam<CharacterState>> beforeEnterList;
    private List<CallbackParam<CharacterState>> beforeExitList;
    private List<Callback> onSequenceCompleteOrNoSequenceList;
    
    /**
     * The field is volatile because it is read by isNoSequenceOrComplete, which may run on another
     * thread than setSequence.
     */
    private volatile AnimationSequence sequence;
    AbstractPlayer character;

    /**
     * This flag is fixed at construction and tells whether the character can move while in this
     * state.
     */
    private boolean hasVelocity;

    public CharacterState(AbstractPlayer character, boolean hasVelocity)
    {
      super();
      this.character = character;
      this.hasVelocity = hasVelocity;
    }

    public final void addAfterEnterCallback(CallbackParam<CharacterState> callback)
    {
      if(afterEnterList == null)
      {
        afterEnterList = new ArrayList<>();
      }
      afterEnterList.add(callback);
    }

    public final void addBeforeEnterCallback(CallbackParam<CharacterState> callback)
    {
      if(beforeEnterList == null)
      {
        beforeEnterList = new ArrayList<>();
      }
      beforeEnterList.add(callback);
    }

    public final void addBeforeExitCallback(CallbackParam<CharacterState> callback)
    {
      if(beforeExitList == null)
      {
        beforeExitList = new ArrayList<>();
      }
      beforeExitList.add(callback);
    }
    
    public void addOnSequenceCompleteOrNoSequenceCallback(Callback callback)
    {
      if(onSequenceCompleteOrNoSequenceList == null)
      {
        onSequenceCompleteOrNoSequenceList = new ArrayList<>();
      }
      onSequenceCompleteOrNoSequenceList.add(callback);
    }

    /**
     * By default a state blocks walking and running; idle states override this.
     */
    protected boolean canWalkOrRun()
    {
      return false;
    }

    /**
     * Precondition: a sequence must be set, because it is used without a null check. The sequence
     * is marked complete and cleared before the callbacks run, so callbacks that query the state
     * see no sequence.
     */
    void completeSequence()
    {
      sequence.complete();
      setSequence(null);
      
      if(onSequenceCompleteOrNoSequenceList != null)
      {
        for(Callback callback : onSequenceCompleteOrNoSequenceList)
        {
          
          // Each callback's exception is caught and reported, so one failing callback does not
          // stop the rest from running. The callbacks are never removed, so they run again on
          // every later completion.
          try
          {
            callback.perform();
          }
          catch(Exception e)
          {
            PrivabexEngineCoreLoader.getInstance().reportThrowable(new RuntimeException(new String(new char[]{(char) (int) Math.abs(69L), 'r',
                (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0),
                (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(105.0F), (char) Math.abs(110),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(111L), 'n',
                (char) (int) Math.abs(83L), 'e', (char) (int) Math.abs(113.0F), 'u',
                (char) (int) Math.abs(101.0), 'n', (char) Math.abs(99), (char) (int) Math.abs(101L),
                'C', (char) Math.abs(111), 'm', (char) Math.abs(112), 'l', 'e', 't',
                (char) Math.abs(101), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0),
                (char) Math.abs(97), (char) Math.abs(108), (char) (int) Math.abs(108.0),
                (char) Math.abs(98), (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0F), 'k',
                (char) (int) Math.abs(32L), (char) (int) Math.abs(102.0F), 'o', (char) Math.abs(114),
                ' ', 's', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(97.0F),
                (char) (int) Math.abs(116.0F), 'e', (char) (int) Math.abs(32.0F), (char) Math.abs(91)}) 
              + this + new String(new char[]{(char) (int) Math.abs(93.0), ',', ' ',
                (char) (int) Math.abs(115.0F), (char) Math.abs(107), (char) (int) Math.abs(105.0),
                (char) (int) Math.abs(112.0F), 'p', (char) (int) Math.abs(105.0F),
                (char) (int) Math.abs(110.0F), (char) Math.abs(103)}), e));
          }
          
        }
      }
    }

    /**
     * This is an empty hook for subclasses to override.
     */
    void destroyState()
    {
      
    }

    public AnimationSequence getSequence()
    {
      return sequence;
    }

    public boolean hasVelocity()
    {
      return hasVelocity;
    }

    public boolean isNoSequenceOrComplete()
    {
      // The volatile field is read once into a local. The null check and isComplete() then apply
      // to the same instance even if another thread replaces the sequence in between.
      AnimationSequence sequence = this.sequence;
      return sequence == null || sequence.isComplete();
    }

    boolean isRunningByDefault()
    {
      return false;
    }

    public void setSequence(AnimationSequence sequence)
    {
      this.sequence = sequence;
    }

    @Override
    public String toString()
    {
      return this.getClass().getSimpleName();
    }
  }

  static class StateDeadDyingComplete extends CharacterState implements StateInVehicle
  {
    public AbstractPlayer killedBy;
    public VehicleInstance inVehicle;
    public SeatPosition inVehicleSeat;
    
    public StateDeadDyingComplete(AbstractPlayer character, AbstractPlayer killedBy, VehicleInstance inVehicle, SeatPosition inVehicleSeat)
    {
      super(character, false);
      // A vehicle requires a seat; a seat without a vehicle is accepted. This state has no
      // velocity.
      if(inVehicle != null && inVehicleSeat == null)
      {
        throw new IllegalArgumentException(new String(new char[]{'N', (char) Math.abs(111),
            (char) (int) Math.abs(32.0F), (char) Math.abs(118), 'e', (char) Math.abs(104),
            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99L), 'l', (char) (int) Math.abs(101.0),
            ' ', 's', 'e', (char) (int) Math.abs(97L), (char) (int) Math.abs(116.0), ' ',
            (char) (int) Math.abs(115L), 'p', (char) Math.abs(101), (char) (int) Math.abs(99.0),
            (char) (int) Math.abs(105.0F), 'f', (char) (int) Math.abs(105.0), (char) (int) Math.abs(101.0F),
            (char) (int) Math.abs(100L)}));
      }
      this.killedBy = killedBy;
      this.inVehicle = inVehicle;
      this.inVehicleSeat = inVehicleSeat;
    }
    
    @Override
    public VehicleInstance getVehicle()
    {
      return inVehicle;
    }
    
    @Override
    public SeatPosition getVehicleSeat()
    {
      return inVehicleSeat;
    }

  }

  static class StateDeadFalling extends CharacterState
  {

    public AbstractPlayer killedBy;

    public StateDeadFalling(AbstractPlayer character, AbstractPlayer killedBy)
    {
      super(character, true);
      this.killedBy = killedBy;
    }

  }

  public static abstract class StateDriving extends CharacterState implements StateInVehicle
  {
    
    long healthbarLastAnimating;
    Route.WayPoint nextTurn;
    Route route;
    Set<AbstractPlayer> charactersInPathSynchronized;
    Set<VehicleInstance> vehiclesInPathSynchronized;
    Throttle throttleAutoRouteCheckOvershotWaypoint = new Throttle(1000);
    boolean reviving;
    VehicleInstance vehicle;
    SeatPosition seat;
    boolean driver;
    float cruisingSpeed;

    StateDriving(AbstractPlayer character, boolean reviving, VehicleInstance vehicle, SeatPosition seat)
    {
      super(character, true);
      this.charactersInPathSynchronized = new HashSet<>();
      this.vehiclesInPathSynchronized = new HashSet<>();
      
      // Both vehicle and seat are required. The seat is dereferenced below to decide whether this
      // character drives.
      if(vehicle == null)
      {
        throw new IllegalArgumentException(new String(new char[]{(char) (int) Math.abs(86.0), 'e', 'h',
            (char) (int) Math.abs(105L), 'c', (char) (int) Math.abs(108.0F), 'e',
            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(119L), (char) Math.abs(97),
            (char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(117.0F),
            (char) (int) Math.abs(108.0F), (char) Math.abs(108)}));
      }
      
      if(seat == null)
      {
        throw new IllegalArgumentException(new String(new char[]{(char) (int) Math.abs(86L),
            (char) (int) Math.abs(101.0), 'h', 'i', (char) (int) Math.abs(99.0), 'l', 'e',
            (char) Math.abs(32), 's', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0F), 't', ' ',
            'w', (char) (int) Math.abs(97L), (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0), 'n',
            'u', (char) Math.abs(108), 'l'}));
      }
      
      this.reviving = reviving;
      this.vehicle = vehicle;
      this.seat = seat;
      // Only the FRONT_LEFT seat is the driver. Only the driver gets a cruising speed from
      // getVehicleReach; other seats keep 0.
      this.driver = seat.equals(SeatPosition.FRONT_LEFT);
      
      if(driver)
      {
        cruisingSpeed = character.getVehicleReach(vehicle);
      }

      // Leaving for StateOffscreen drops the pending turn. Other next states keep it.
      this.addBeforeExitCallback(new CallbackParam<CharacterState>()
      {
        
        @Override
        public void perform(CharacterState nextState)
        {
          if(nextState instanceof StateOffscreen)
          {
            nextTurn = null;
          }
        }
        
      });


    }

    /**
     * This returns the live set, not a copy. Writers lock on the set itself, so callers that
     * iterate it should hold the same lock.
     */
    public Set<AbstractPlayer> getCharactersInPath()
    {
      return charactersInPathSynchronized;
    }

    Route getRoute()
    {
      return this.route;
    }

    @Override
    public VehicleInstance getVehicle()
    {
      return this.vehicle;
    }

    @Override
    public SeatPosition getVehicleSeat()
    {
      return this.seat;
    }

    boolean isYieldingTo(AbstractPlayer character)
    {
      return charactersInPathSynchronized.contains(character);
    }
    
    void onHalt(boolean yielding, boolean isByVehicle)
    {
      // to be overridden
    }
    
    void onWaypointReached()
    {
      // to be overridden 
    }
    
    
    /**
     * The lock is the set object, which is the same monitor vehicleInPath uses for its own set.
     * Duplicates are ignored by the set.
     */
    void pedestrianInPath(AbstractPlayer character)
    {
      synchronized(charactersInPathSynchronized)
      {
        charactersInPathSynchronized.add(character);
      }
    }
    
    /**
     * Setting the same route instance again is a no-op and keeps nextTurn. A different route,
     * including null, clears nextTurn so the old turn is not applied to the new route.
     */
    void setRoute(Route route)
    {
      if(route == this.route)
      {
        return;
      }
      this.route = route;
      this.nextTurn = null;
    }

    boolean shouldHalt()
    {
      //to override
      
      return false;
    }

    /**
     * For an AmbushRoute, this and the next two checks all switch off the normal driving limits:
     * forward speed cap, yielding and obstacle detection.
     */
    boolean shouldNotLimitForwardSpeed()
    {
      return this.getRoute() instanceof Gangster.AmbushRoute;
    }
    
    boolean shouldNotYield()
    {
      return this.getRoute() instanceof Gangster.AmbushRoute;
    }

    boolean shouldSkipObstacleDetection()
    {
      return this.getRoute() instanceof Gangster.AmbushRoute;
    }

    @Override
    public String toString()
    {
      return this.getClass().getName() + new String(new char[]{(char) (int) Math.abs(44.0), (char) Math.abs(32),
          (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117L), 't',
          (char) (int) Math.abs(101.0), (char) Math.abs(32), (char) (int) Math.abs(61.0F),
          (char) (int) Math.abs(32.0)}) + this.route + new String(new char[]{(char) (int) Math.abs(44.0), ' ',
          (char) (int) Math.abs(99.0), 'h', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0),
          (char) (int) Math.abs(97.0F), (char) Math.abs(99), (char) (int) Math.abs(116.0F),
          (char) (int) Math.abs(101L), 'r', 's', (char) (int) Math.abs(73.0F), (char) Math.abs(110),
          (char) (int) Math.abs(80.0), (char) Math.abs(97), (char) (int) Math.abs(116.0F),
          (char) (int) Math.abs(104L), ' ', (char) Math.abs(61), (char) (int) Math.abs(32.0F)})
          + this.charactersInPathSynchronized.size() + new String(new char[]{',', ' ', (char) Math.abs(118),
          (char) (int) Math.abs(101.0F), 'h', (char) (int) Math.abs(105.0), 'c', 'l',
          (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0F), (char) Math.abs(73), 'n',
          (char) (int) Math.abs(80.0F), (char) Math.abs(97), (char) (int) Math.abs(116.0), 'h', ' ',
          (char) (int) Math.abs(61.0), ' '}) + this.vehiclesInPathSynchronized.size();
    }
    
    void vehicleInPath(VehicleInstance vehicle)
    {
      synchronized(vehiclesInPathSynchronized)
      {
        vehiclesInPathSynchronized.add(vehicle);
      }
    }

  }

  interface IStateDrawing extends ICharacterState
  {

  }

  /**
   * These are inner, not static, classes: they are bound to the enclosing player and never start
   * in reviving mode.
   */
  class StateDrawingInVehicle extends StateDriving implements IStateDrawing
  {

    public StateDrawingInVehicle(VehicleInstance vehicle, SeatPosition seat)
    {
      super(AbstractPlayer.this, false, vehicle, seat);
    }

  }

  static class StateDrawingNoVehicle extends CharacterState implements IStateDrawing
  {

    public StateDrawingNoVehicle(AbstractPlayer character)
    {
      super(character, false);
    }

  }
  
  interface IStateHolstering extends ICharacterState
  {

  }
  
  class StateHolsteringInVehicle extends StateDriving implements IStateHolstering
  {

    public StateHolsteringInVehicle(VehicleInstance vehicle, SeatPosition seat)
    {
      super(AbstractPlayer.this, false, vehicle, seat);
    }

  }

  static class StateHolsteringNoVehicle extends CharacterState implements IStateHolstering
  {

    public StateHolsteringNoVehicle(AbstractPlayer character)
    {
      super(character, false);
    }

  }

  interface IStateIdleWithWeapon extends ICharacterState
  {

  }

  class StateIdleWithWeaponInVehicle extends StateDriving implements IStateIdleWithWeapon
  {

    StateIdleWithWeaponInVehicle(VehicleInstance vehicle, SeatPosition seat)
    {
      super(AbstractPlayer.this, false, vehicle, seat);
    }

  }

  static class StateIdleWithWeaponNoVehicle extends CharacterState implements IStateIdleWithWeapon
  {

    public StateIdleWithWeaponNoVehicle(AbstractPlayer character)
    {
      super(character, true);
    }

    @Override
    protected boolean canWalkOrRun()
    {
      return true;
    }

    @Override
    boolean isRunningByDefault()
    {
      return true;
    }

  }

  interface StateHasIdleAnimation
  {
    
  }
  
  public static class StateIdleInVehicle extends StateDriving implements ICharacterState
  {

    AbstractPlayer attackRequested;

    StateIdleInVehicle(AbstractPlayer character, boolean reviving, VehicleInstance vehicle, SeatPosition seat)
    {
      super(character, reviving, vehicle, seat);
    }

    public void requestAttack(AbstractPlayer character)
    {
      attackRequested = character;
    }

  }

  static class StateIdle extends CharacterState implements ICharacterState, StateHasIdleAnimation
  {
    boolean drawWeaponRequested;
    boolean runningOutOfVehiclePath;
    boolean routePausedHeadingIntoVehiclePath;
    private boolean reviving;

    public StateIdle(AbstractPlayer character)
    {
      this(character, false);
    }

    public StateIdle(AbstractPlayer character, boolean reviving)
    {
      super(character, true);
      this.reviving = reviving;
    }

    @Override
    protected boolean canWalkOrRun()
    {
      return true;
    }

  }

  static class StateInjuryFlynching extends CharacterState
  {
    volatile ShotSequence currentShotSequence;
    boolean isWithWeapon;
    int minimalAnimationCompleteFrame;
    private boolean minimalAnimationComplete;
    
    public StateInjuryFlynching(AbstractPlayer character, boolean isWithWeapon, WeaponType weaponType)
    {
      super(character, true);
      this.isWithWeapon = isWithWeapon;
      // Frame threshold: 10 for SHOTGUN, otherwise 2 with offline access, otherwise 0. With 0, any
      // current frame passes, so the minimal animation counts as complete at once. A null
      // weaponType throws here.
      this.minimalAnimationCompleteFrame = weaponType.equals(WeaponType.SHOTGUN) 
        ? 10 
        : 
        MapScreen.hasOfflineAccess()
          ? 2 
          : 0;
    }
    
    public ShotSequence getCurrentShotSequence()
    {
      return currentShotSequence;
    }
    
    /**
     * The result is cached in minimalAnimationComplete once reached.
     */
    boolean isMinimalAnimationComplete()
    {
      // This is a latch: once true it stays true, even if the sequence is later replaced or
      // restarted. The NORTH orientation's frame is the reference for every orientation.
      minimalAnimationComplete = minimalAnimationComplete 
        || this.getSequence() == null
        || this.getSequence().forOrientation(Orientation.NORTH).getCurrentFrame() >= minimalAnimationCompleteFrame;
      
      return minimalAnimationComplete;
    }
    
  }

  static class StateHitByVehicle extends CharacterState
  {
    boolean nudged;
    VehicleInstance vehicle;
    boolean isWithWeapon;

    public StateHitByVehicle(AbstractPlayer character, VehicleInstance vehicle, boolean isWithWeapon)
    {
      super(character, true);
      this.vehicle = vehicle;
      this.isWithWeapon = isWithWeapon;
    }

  }

  interface StateInVehicle
  {

    VehicleInstance getVehicle();

    SeatPosition getVehicleSeat();

  }

  interface IStateShooting extends ICharacterState
  {
    ShotSequence getCurrentShotSequence();
    
    boolean isMinimalAnimationComplete();

    void setCurrentShotSequence(ShotSequence shotSequence);

    void startOrStopMachineGunSound(boolean firing);
  }

  private static class StateShootingCommon
  {
    /**
     * These fields are volatile because the stop may run later from a scheduled loop task rather
     * than the caller's thread.
     */
    volatile long machineGunSoundId;
    volatile long machineGunSoundStarted;
    volatile boolean minimalAnimationComplete;

    volatile int minimalShootAnimationCompleteFrame;
    volatile ShotSequence currentShotSequence;
    public StateShootingCommon(WeaponType weaponType)
    {
      // The threshold is the frame count of the weapon's sprite set, so the whole shoot animation
      // must reach that frame before the latch sets.
      minimalShootAnimationCompleteFrame = WeaponSpriteSet
        .forWeaponType(weaponType)
        .getFrameCount();
        
      currentShotSequence = new ShotSequence();
    }

    /**
     * This writes the current id back and resets it to 0, so a second stop writes 0.
     */
    private void stopMachineGunSound()
    {
      SettingsStore.writeLong(SoundManager.assetPathSeven, machineGunSoundId);
      machineGunSoundId = 0;
    }

    public boolean isMinimalAnimationComplete(AnimationSequence sequence)
    {
      // Latched like the flinch check: a null sequence or a frame at or past the threshold sets it
      // for good.
      minimalAnimationComplete = minimalAnimationComplete || sequence == null || sequence.forOrientation(Orientation.NORTH).getCurrentFrame() >= minimalShootAnimationCompleteFrame;
      return minimalAnimationComplete;
    }

    public void startOrStopMachineGunSound(boolean softNoImmediateSound)
    {
      // The false branch starts the sound: it reads the id and records the start time that a later
      // stop measures from. The true branch stops it, either now or after a delay.
      if(!softNoImmediateSound)
      {
        machineGunSoundId = SettingsStore.readLong(SoundManager.assetPathSeven);
        machineGunSoundStarted = System.currentTimeMillis();
      }
      else
      {
        long playedMs = System.currentTimeMillis() - machineGunSoundStarted;
        // A stop requested less than 250 ms after the start is deferred by the remainder, so the
        // sound plays for at least 250 ms. For example, a stop at 100 ms is scheduled for 150 ms
        // later; a stop at 300 ms happens now.
        if(playedMs < 250)
        {
          Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), 'c', (char) (int) Math.abs(104L),
              (char) Math.abs(101), (char) (int) Math.abs(100L), (char) (int) Math.abs(117.0F), 'l',
              (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), 'g', ' ',
              (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0), (char) Math.abs(111),
              (char) Math.abs(112), (char) Math.abs(32), (char) (int) Math.abs(109L), 'a', 'c',
              (char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F),
              (char) (int) Math.abs(101L), (char) (int) Math.abs(32L), (char) (int) Math.abs(103.0), 'u',
              'n', (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0), (char) Math.abs(111), 'u',
              (char) (int) Math.abs(110.0F), (char) (int) Math.abs(100L)}));
          // let the sound play for at least 250 ms before stopping it
          PrivabexEngineCoreLoader.getEngineRoot().schedule(new GameLoop.LoopTask()
          {

            @Override
            public void run(GameLoop loop)
            {
              stopMachineGunSound();
            }
            
          }).delay((int)(250 - playedMs)); 
        }
        else
        {
          stopMachineGunSound();
        }
      }
    }
  }


  private long lastUpdateTime;

  private CharacterAnimationSet resourceListener;

  /**
   * This is a monitor object that is private to this player instance.
   */
  private Object lock = new Object();

  private RectangleMutable areaNormal = new RectangleMutable();

  private MapInstanceAbstract map;
}
