package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.IAPExclusiveType;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.entity.WorkerType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.GangEncounterData;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.domain2.Territory;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.util.BiFunction;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.TransformationOld;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.util.collection.HashSetNoNull;
import privabex.engine.client.util.w.ScheduledTask;

public class HumanPlayer extends AbstractPlayer implements AbstractPlayer.PlayerHandle, AbstractPlayer.AttackRecordHolder {

  /**
   * With true this takes the x extent, with false the y extent; heightOrWidth below is the
   * opposite axis.
   */
  private static BiFunction<Shape, Boolean, Integer> shapeDimension = new BiFunction<Shape, Boolean, Integer>() {
    @Override
    public Integer apply(Shape shape, Boolean horizontally) {
      return horizontally ? shape.getMaxX() : shape.getMaxY();
    }
  };
  private static BiFunction<Shape, Boolean, Integer> heightOrWidth = new BiFunction<Shape, Boolean, Integer>() {
    @Override
    public Integer apply(Shape shape, Boolean horizontally) {
      return horizontally ? shape.getMaxY() : shape.getMaxX();
    }
  };
  /**
   * With true the minimum x, with false the minimum y; originYOrX below is the opposite axis.
   */
  private static BiFunction<Shape, Boolean, Integer> originXOrY = new BiFunction<Shape, Boolean, Integer>() {
    @Override
    public Integer apply(Shape shape, Boolean horizontally) {
      return horizontally ? shape.getMinX() : shape.getMinY();
    }
  };
  private static BiFunction<Shape, Boolean, Integer> originYOrX = new BiFunction<Shape, Boolean, Integer>() {
    @Override
    public Integer apply(Shape shape, Boolean horizontally) {
      return horizontally ? shape.getMinY() : shape.getMinX();
    }
  };


  private volatile int blinkCount;

  private boolean awaitingAction;
  private int bonusCount;
  private AbstractPlayer targetPlayer;

  private int cash;

  /**
   * Time in ms when the store promotion last closed; 0 until then.
   */
  private long lastUpdateTime4;

  /**
   * Holds the countdown dialog while a death by a remote player is pending.
   */
  private HumanPlayer.CountdownDialog executor;
  private boolean actionsDisabled;
  private long lastSyncTime;
  private float offsetX;
  private volatile PlayerAssigner<AbstractPlayer> callbackTarget;
  private Set<Territory> visitedTerritories = new HashSet<Territory>();
  private Profile profile;

  /**
   * Seats the player's SOLDIER and UNASSIGNED workers. The lowest entity id gets FRONT_RIGHT; the
   * rest alternate BACK_LEFT, BACK_RIGHT. E.g. five workers give FRONT_RIGHT, BACK_LEFT,
   * BACK_RIGHT, BACK_LEFT, BACK_RIGHT, so back seats can hold several. Seats with nobody are
   * absent; no workers gives an empty map.
   */
  private Map<SeatPosition, List<Gangster>> groupSoldiersBySeat() {
    Map<SeatPosition, List<Gangster>> map = new HashMap<SeatPosition, List<Gangster>>();
    List<Gangster> workers = new ArrayList<Gangster>();
    for (WorkerStatus worker : profile.getWorkers()) {
      if (worker.getType().equals(WorkerType.SOLDIER) ||
          worker.getType().equals(WorkerType.UNASSIGNED)
          ) {
        // Each selected worker must resolve to a Gangster on this map, or the cast throws.
        workers.add(((Gangster) getMapInstance().getPlayer(worker.getWorker())));
      }
    }
    // Sorting by entity id makes the seat order the same on every call.
    Collections.sort(workers, new Comparator<Gangster>() {
      @Override
      public int compare(Gangster o1, Gangster o2) {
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
        seat = back ? SeatPosition.BACK_RIGHT : SeatPosition.BACK_LEFT;
        back = !back;
      }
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
   * Decides whether the player and their soldiers may be revived. It gathers everyone fighting the
   * player, the soldiers, their killers and the whole group of any grouped opponent. In
   * multiplayer it also adds remote players engaged with those. If the player is dead with no
   * fight left, it runs the death flow; if only party members are down, it revives once no living
   * opponent is still engaged.
   */
  private void resolveEngagement() {
    // Marks how far the method got. The wrapping exception at 724 reports it, e.g. 3 means the
    // failure happened while scanning remote players.
    int stageResolution = 0;
    try {
      // This method only ever sets the flag to true (at 493). Once set, every later call returns
      // at once until something else clears it.
      if (actionsDisabled) {
        return;
      }
      Set<AbstractPlayer> toConsider = new HashSetNoNull<AbstractPlayer>();
      HashSetNoNull<AbstractPlayer> attackCausePlayers = new HashSetNoNull<AbstractPlayer>();

      //collect all players in a fight with the player character
      synchronized (companionsLock) {
        for (Engagement mr : getEngagements()) {
          toConsider.add(mr.getOpponent());
          // An opponent that belongs to a group pulls in every group member, so a member not
          // directly engaged still counts when deciding on a revive.
          if (mr.getOpponent() instanceof AI.StateHolder) {
            PlayerGroup g = ((AI.StateHolder) mr.getOpponent()).getGroup();
            if (g != null) {
              for (AbstractPlayer target : g.getPlayers()) {
                toConsider.add(target);
              }
            }
          }
        }
        stageResolution = 1;
      }
      if (isDead()) {
        if (!isFadedOut()) {
          // A dead player that has not faded out marks the party as needing a revive check at 671.
          attackCausePlayers.add(this);
        }
        AbstractPlayer killer = getKiller();
        if (killer != null) {
          toConsider.add(killer);
          if (killer instanceof AI.StateHolder) {
            PlayerGroup g = ((AI.StateHolder) killer).getGroup();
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
        Gangster soldier = (Gangster) MapScreen.getInstance().getMap().getPlayer(sldl.getWorker());
        // Each soldier's engagements are guarded by that soldier's own lock, not the player's.
        synchronized (soldier.companionsLock) {
          for (Engagement mr : soldier.getEngagements()) {
            toConsider.add(mr.getOpponent());
            if (mr.getOpponent() instanceof AI.StateHolder) {
              PlayerGroup g = ((AI.StateHolder) mr.getOpponent()).getGroup();
              if (g != null) {
                for (AbstractPlayer target : g.getPlayers()) {
                  toConsider.add(target);
                }
              }
            }
          }
        }
        // Despawned soldiers are skipped entirely; dead ones still on the map behave like the dead
        // player above.
        if (soldier.isDead() && !soldier.isDespawned()) {
          if (!soldier.isFadedOut()) {
            attackCausePlayers.add(soldier);
          }
          AbstractPlayer killer = soldier.getKiller();
          if (killer != null) {
            toConsider.add(killer);
            if (killer instanceof AI.StateHolder) {
              PlayerGroup g = ((AI.StateHolder) killer).getGroup();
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
      if (MultiplayerManager.getInstance().getSession() != null) {
        // The set is copied to an array first because the loop below adds to toConsider; iterating
        // the set itself while adding to it would throw ConcurrentModificationException.
        AbstractPlayer[] arr = toConsider.toArray(new AbstractPlayer[toConsider.size()]);
        for (RemotePlayerAbstract remotePlayerAbstract : MapScreen.getInstance().getMap().getRemotePlayers().values()) {
          if (!(remotePlayerAbstract instanceof MultiplayerRemotePlayer)) {
            continue;
          }
          MultiplayerRemotePlayer remotePlayer = (MultiplayerRemotePlayer) remotePlayerAbstract;
          // && binds tighter than ||, so a remote player is checked in two cases. Either no local
          // mission runs and the remote player is on an untimed mission, or the local mission is
          // untimed and the remote player has no mission or an untimed one. A timed mission on
          // either side excludes it.
          if (MultiplayerManager.getInstance().getCurrentMission() == null && remotePlayer.getMission() != null && !MissionDefinition.forType(remotePlayer.getMission().getType()).isTimed() ||
              MultiplayerManager.getInstance().getCurrentMission() != null && !MissionDefinition.forType(MultiplayerManager.getInstance().getCurrentMission().getType()).isTimed() &&
                  (remotePlayer.getMission() == null || !MissionDefinition.forType(remotePlayer.getMission().getType()).isTimed())) {
            for (AbstractPlayer p : arr) {
              // A remote player engaged with any collected player is recorded in
              // remoteDeadPlayers. As long as that set is non-empty the death flow at 479 is held
              // back, and it also blocks a party revive at 699.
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
              // This block sits outside the findCompanionFor test, so it runs for every collected
              // player, not only matching ones. The set absorbs the repeated additions.
              synchronized (remotePlayer.companionsLock) {
                for (Engagement mr : remotePlayer.getEngagements()) {
                  toConsider.add(mr.getOpponent());
                  if (mr.getOpponent() instanceof AI.StateHolder) {
                    PlayerGroup g = ((AI.StateHolder) mr.getOpponent()).getGroup();
                    if (g != null) {
                      for (AbstractPlayer target : g.getPlayers()) {
                        toConsider.add(target);
                      }
                    }
                  }
                }
              }
              if (remotePlayer.isDead()) {
                toConsider.add(remotePlayer.getKiller());
                if (remotePlayer.getKiller() instanceof AI.StateHolder) {
                  PlayerGroup g = ((AI.StateHolder) remotePlayer.getKiller()).getGroup();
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
      // Only checked while the player is dead: armed soldiers with no engagements are dropped from
      // the list, and any left means the fight is still going.
      if (isDead()) {
        List<WorkerStatus> armedSoldiers = getProfile().getArmedSoldiers();
        Iterator<WorkerStatus> soldierIt = armedSoldiers.iterator();
        while (soldierIt.hasNext()) {
          WorkerStatus sldl = soldierIt.next();
          // The worker is cast to Enemy here, while the loop at 177 casts the same kind of lookup
          // to Gangster; the map entry must satisfy whichever cast is used.
          Enemy soldier = (Enemy) MapScreen.getInstance().getMap().getPlayer(sldl.getWorker());
          if (soldier.getEngagements().isEmpty()) {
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
                (char) Math.abs(104), '='}) + sldl.getWorker().getState()
                + new String(new char[]{(char) (int) Math.abs(58L), (char) Math.abs(32),
                (char) Math.abs(91)}) + sldl.getWorker() + new String(new char[]{(char) Math.abs(93)}));
          }
        }
        deadSoldiersLeft = !armedSoldiers.isEmpty();
      }
      stageResolution = 5;

      // Shared restart step. With no lives left it goes through a splash: the player moves to the
      // map spawn, lives are reset and far-away placed vehicles are moved back. With lives left a
      // dead player blinks and respawns in place; a living one is only refreshed and announced.
      final Callback restart = new Callback() {
        @Override
        public void perform() {
          if (isDead() && getProfile().getLives() <= 0) {
            PrivabexEngineCoreLoader.DeferredTask splashTask = new PrivabexEngineCoreLoader.DeferredTask();
            final ValueHolder<CallbackParam> popHolder = new ValueHolder<CallbackParam>();
            splashTask.setCallback(new Callback() {
              @Override
              public void perform() {
                int tx = MapScreen.getInstance().getMap().getSpawnPosition().getRoundedX();
                int ty = MapScreen.getInstance().getMap().getSpawnPosition().getRoundedY();
                Orientation to = MapScreen.getInstance().getMap().getSpawnOrientation();
                // Outside a vehicle the character is moved to the spawn point before respawn. In a
                // vehicle, respawn comes first and an idle state then exits the vehicle at the
                // spawn position.
                if (!(getVehicle2() != null)) {
                  getCharacter().getPosition().setX(tx);
                  getCharacter().getPosition().setY(ty);
                  turnTo(to);
                }
                // Lives are refilled before respawn(): 9 when the screen reports loaded, 3
                // otherwise.
                getProfile().setLives(MapScreen.getInstance().isLoaded() ? 9 : 3);
                respawn();
                if (getVehicle2() != null) {
                  StateIdle stateIdle = createIdleAfterVehicleExit(new PositionAndOrientation(tx, ty, to), false);
                  transitionTo(stateIdle);
                }

                MapScreen.getInstance().scrollCameraTo(getCharacter().getPosition().getRoundedX(), getCharacter().getPosition().getRoundedY());

                bonusCount = PrivabexEngineCoreLoader.getEngineRoot().getBonusCount();

                //move placed vehicles that are far from the spawn point
                synchronized (profile.getLockCars()) {
                  Iterator<Vehicle> it = profile.getCars().iterator();
                  while (it.hasNext()) {
                    Vehicle vehicle = it.next();
                    if (!profile.getMapState().getPlacedVehicles().contains(vehicle)) {
                      continue;
                    }
                    if (GeometryUtil.distanceBetween(vehicle.getPosition(), getMapInstance().getSpawnPosition()) > 1200.0) {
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

                MapScreen.getInstance().sendMessage(new CometMessagePlayer.Revive(getX(), getY(), getOrientation()));

                // The follow-up work (worker list refresh and the store promotion) is handed to
                // the splash callback created at 466 rather than run directly.
                popHolder.value.perform(new Callback() {
                  @Override
                  public void perform() {
                    HumanPlayer.this.refreshWorkerList();
                    // The promotion shows only on mobile, when not loaded, at or above the
                    // NINELIVES required level, and at least 13*60*1000 = 780000 ms (13 minutes)
                    // after it last closed. lastUpdateTime4 starts at 0, so the first check always
                    // passes the time test.
                    if (MapScreen.getDevice().isMobile() && !MapScreen.getInstance().isLoaded() && getProfile().getTotalValue() >= IAPExclusiveType.NINELIVES.getRequiredLevel() && System.currentTimeMillis() - lastUpdateTime4 > 13*60*1000) {
                      new ScheduledTask() {
                        @Override
                        public void onTick() {
                          MapScreen.getInstance().applyPause(true, true);
                          final Callback dismissAction = new Callback() {
                            // Both the image and the link call this action. The flag makes the
                            // stats log and menu opening happen once per dialog.
                            boolean done;
                            @Override
                            public void perform() {
                              if (done) {
                                return;
                              }
                              done = true;
                              Stats.logResource(Stats.StatsResource.MOBILE_IAP_PROMOTION_CLICKED);
                              MapScreen.getInstance().getIngameMenu().open();
                              MapScreen.getInstance().getIngameMenu().showStore();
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
                          innerLayout.setVAlign(20);

                          TimedDialog dialog = new TimedDialog(new HorizontalLayout(MapScreen.getImageManager()
                              .createImageElement(new String(new char[]{(char) (int) Math.abs(47L),
                              (char) Math.abs(103), 'f', (char) (int) Math.abs(120L),
                              '/', (char) (int) Math.abs(100.0),
                              (char) (int) Math.abs(105.0), 'a',
                              (char) (int) Math.abs(108.0F), (char) Math.abs(111),
                              (char) (int) Math.abs(103L), (char) Math.abs(47), 'i',
                              (char) (int) Math.abs(116.0), 'e', (char) Math.abs(109),
                              (char) (int) Math.abs(115L), (char) (int) Math.abs(47L)})
                              + IAPExclusiveType.NINELIVES.getImageName(), dismissAction),
                              new LayoutElement.Spacer(20, 0), innerLayout), true, new Callback() {
                            @Override
                            public void perform() {
                              // Closing the dialog records the time for the 13-minute gap. The
                              // game stays paused if the dismiss action opened the in-game menu.
                              lastUpdateTime4 = System.currentTimeMillis();
                              if (!WindowManager.getInstance().isShowing(MapScreen.getInstance().getIngameMenu())) {
                                MapScreen.getInstance().setPaused(false);
                              }
                            }
                          });
                          // The dialog shows for 7000 ms, one second (scheduleIn(1000)) after the
                          // revive completes.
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
            // popHolder.value is assigned only here, after the splash callback was built. The
            // callback reads it at 385, so it must not run before this line returns, or value is
            // still null.
            popHolder.value = PrivabexEngineCoreLoader.getInstance().createSplashCallback(splashTask);
          } else {
            // With lives left, restart can run for a living player after a party revive; only a
            // dead player is respawned.
            if (isDead()) {
              startBlinking();
              respawn();
            }

            HumanPlayer.this.refreshWorkerList();
            MapScreen.getInstance().sendMessage(new CometMessagePlayer.Revive(getX(), getY(), getOrientation()));
          }
        }
      };

      // The death flow starts only when the player is dead, no armed soldier is still engaged and
      // no remote player is still fighting the party.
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
        // Set first so that later calls during the asynchronous death flow return at once.
        actionsDisabled = true;
        // In any mission except ASSIST, death aborts the mission instead of going through the
        // respawn flow.
        if (MultiplayerManager.getInstance().getCurrentMission() != null &&
            !(MultiplayerManager.getInstance().getCurrentMission().getType().equals(MissionType.ASSIST))) {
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
          // Called with true to skip the prompt: a blank text fades, then restart runs after 1 ms.
          // Called with false it shows a kill quip, waits 2000 ms, shows a prompt and restarts
          // once the prompt's callback fires.
          final CallbackParam<Boolean> resultCallback = new CallbackParam<Boolean>() {
            @Override
            public void perform(Boolean success) {
              // Clears the countdown dialog set at 656 once a result arrives.
              executor = null;
              FontDrawable.FontTransformation trans = new FontDrawable.FontTransformation(new TransformationOld(0.0, 1.0, 12, 0),
                  FontDrawable.FontTransformation.TransformationProperty.OPACITY, new Callback() {
                @Override
                public void perform() {
                  new ScheduledTask() {
                    @Override
                    public void onTick() {
                      // The respawning notification fires only when a life remains.
                      if (getProfile().getLives() > 0) {
                        MapScreen.getPlatform().onPlayerRespawning();
                      }
                      MapScreen.getInstance().clearFontDrawable();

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
              MapScreen.getInstance().showFloatingText((success ? new String(new char[]{(char) Math.abs(32)}) : Utterances.pickUtterance(Utterances.killQuips)), 0.6f,
                  new FontDrawable.FontTransformation[]{trans}, null);
            }
          };
          final Police.ArrestRecord prec = MapScreen.getInstance().findPoliceForPlayer(this);
          final GangEncounterData encounter1;
          if (MultiplayerManager.getInstance().getCurrentMission() != null) {
            encounter1 = MultiplayerManager.getInstance().getCurrentMission().getEncounter();
          } else {
            encounter1 = null;
          }
          // Death by police arrest (arrestedAt > 0) or by the mission encounter's enemy or its
          // group waits for that event to end before continuing.
          if ((prec != null && prec.getArrestedAt() > 0) ||
              (encounter1 != null &&
                  (getKiller().equals(encounter1.enemy) ||
                      encounter1.enemy.getGroup() != null && encounter1.enemy.getGroup().getPlayers().contains(getKiller())))) {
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
            // When an arrest record exists the acknowledgement goes to it, even if the encounter
            // was what matched.
            if (prec != null) {
              prec.setOnDone(acknowledge);
            } else {
              encounter1.marker = acknowledge;
            }
          } else if (MultiplayerManager.getInstance().getSession() != null && getKiller() instanceof MultiplayerRemotePlayer) {
            if (MultiplayerManager.getInstance().getCurrentMission() == null) {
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
              executor = new CountdownDialog(resultCallback);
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
            // Otherwise the failure path runs at once and the prompt is shown.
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
        Iterator<AbstractPlayer> axt = toConsider.iterator();
        while (axt.hasNext()) {
          AbstractPlayer target = axt.next();
          // Dead targets never block. The breaks at 696 and 702 leave only their inner loop, but
          // once the flag is false nothing sets it back.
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
          // Restart with a living player only refreshes workers and sends a Revive message.
          MapScreen.getPlatform().onPartyRevived();
          restart.perform();
        }
      }
    } catch (RuntimeException e) {
      // Any RuntimeException is rethrown with the stage number appended, keeping the original as
      // the cause.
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

}
