package privabex.engine.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.IAPExclusiveType;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.event.model.DelayEvent;
import privabex.engine.client.event.model.MissionEvent;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.pathfinding.PathRequestManager;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.camera.Camera;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.BottomToggleBar;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.sprite.DistanceMarker;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.ShapeTileLayer;
import privabex.engine.client.ambush.NamedTask;
import privabex.engine.client.ui.dialog.BaseDialog;
import privabex.engine.client.ui.dialog.assetload.AssetLoadDialog;
import privabex.engine.client.ui.dialog.assetload.TapArrowDialog;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.MapOverlay;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.w.Stopwatch;
import privabex.engine.client.util.w.TaskRegistry;

public class MapScreen implements InGameMenuDialog.InGameMenuHost
{
  
  
  //region - - - - - - - - - - - - Members - - - - - - - - - - - - - - - - - - - - -
  
  private boolean                     ready;
  private boolean                     dirty;
  private ShapeTileLayer cursorSprite;
  private long                        lastSyncTime;
  private long                        lastUpdateTime;
  private int                         actionCount;
  private boolean                     paused2;
  private boolean                     paused3;
  private BaseDialog activeDialog;
  BottomToggleBar mapRenderer;
  private NamedTask[] entities;
  private AssetLoadDialog menuDialog;
  private TapArrowDialog.TapArrowDrawable dialogContent;
  private BannerPanel playerState;
  private ICanvas canvas;
  private PrivabexEngineCoreLoader.CachedClick tap;
  private boolean				      paused5;
  private long                        lastSpawnTime;
  private InGameMenuDialog ingameMenu;
  private boolean                     initialized;
  private Map<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>> animationsByType = new HashMap<>();
  private List<Task> tasks = new ArrayList<>();
  private Stopwatch flag = new Stopwatch(false);
  private List<Drawable> drawables = new ArrayList<>();
  // True while the map is paused.
  boolean                             active2 = true;
  private int                         selectedIndex = -1;
  private int                         highlightedIndex = -1;
  private Set<CometMessagePlayer.AddChalkOutline> chalkOutlines = new HashSet<>();
  private List<DistanceMarker> sprites = new ArrayList<>();
  private Position position = new Position(0, 0);
  List<MultiplayerRemotePlayer> players = new ArrayList<>();
  private Throttle playerScanThrottle = new Throttle(1000);
  MapInstanceAbstract map;
  private Camera camera;
  private WindowManager dialogController;
  HumanPlayer player;
  // Time at which the map was last paused.
  long lastUpdateTime2;
  
  public int getActionCount() { return this.actionCount; }
  
  //endregion
  
  
  //region - - - - - - - - - - - - Properties - - - - - - - - - - - - - - - - - - - -
  
  @Override
  public Profile getProfile()
  {
    return player.getProfile();
  }
  
  @Override
  public HumanPlayer getPlayer() { return this.player; }
  
  public AssetLoadDialog getDialog()
  {
    return menuDialog;
  }
  
 
  public TapArrowDialog.TapArrowDrawable getSecondaryDialog()
  {
    return dialogContent;
  }
  
  @Override
  public boolean hasExclusive(IAPExclusiveType type)
  {
    return PrivabexEngineCoreLoader.getInstance().isExclusiveOwned(type);
  }
  
  //endregion
  
  
  //region - - - - - - - - - - - - Dialog Related - - - - - - - - - - - - - - - - - - - -
  
  void updateEntities()
  {
    // Entities run only while the map is unpaused. They run in array order, and the first one that
    // throws stops the rest of this pass; its exception is rethrown wrapped, with the entity's
    // name added to the message.
    if (active2) return;

    for (int ki = 0; ki < entities.length; ki++)
    {
      try
      {
        entities[ki].run();
      }
      catch (Exception e)
      {
        throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(69.0),
                (char) (int) Math.abs(114.0F), 'r', 'o', (char) (int) Math.abs(114L),
                (char) (int) Math.abs(32.0F), 'e', (char) (int) Math.abs(120.0F), (char) (int) Math.abs(101L),
                (char) (int) Math.abs(99L), 'u', (char) (int) Math.abs(116.0), (char) Math.abs(105),
                (char) (int) Math.abs(110.0F), 'g', (char) Math.abs(32), 'e', (char) Math.abs(110),
                (char) Math.abs(103), (char) (int) Math.abs(105.0), (char) Math.abs(110), 'e',
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0),
                (char) (int) Math.abs(116.0), (char) Math.abs(105), (char) Math.abs(111), 'n', ' ',
                (char) (int) Math.abs(39.0)}) + entities[ki].name + new String(new char[]{(char) (int) Math.abs(39.0F)}),
                e);
      }
    }
  }
  
  @Override
  public void refresh()
  {
    // The work is queued on the loader rather than run inline. When no banner exists yet, nothing
    // is updated, including the in-game menu.
    PrivabexEngineCoreLoader.getInstance().queueTask(new Callback()
    {
    @Override
    public void perform()
    {
      if (playerState == null)
      {
        return;
      }
      playerState.update(String.valueOf(player.getProfile().getBalance()), new Callback()
      {
        @Override public void perform()
        {
          // The banner is added back as a drawable only once its update has finished, so it is
          // drawn with the new balance.
          PrivabexEngineCoreLoader.getInstance().addDrawable(playerState);
        }
      });
      
      ingameMenu.setBalance(player.getProfile().getBalance());
      refreshIngameMenu();
    }
    });
  }
  
  @Override
  public void reloadGameState(Callback callback)
  {
    // The game state is rebuilt from the current profile and map, so reloading replays the
    // player's present state, not a saved copy.
    loadGameState(createGameState(getPlayer().getProfile(), map, shouldShowTutorial()), callback);
  }
  
  public void runDefaultPlayerTurn()
  {
    runPlayerTurn(null);
  }
  
  //endregion
  
  
  //region - - - - - - - - - - - - Drawables - - - - - - - - - - - - - - - - - - - -

  @Override
  public void addDrawable(Drawable.DrawableAnimatedAndRemovable d)
  {
    // The map is locked only when no list exists for this animated type. The second lookup inside
    // the lock makes two callers that race on a new type share one list instead of each storing
    // its own.
    List<Drawable.DrawableAnimatedAndRemovable> list = this.animationsByType.get(d.getAnimatedType());
    if (list == null)
      synchronized (this.animationsByType)
      {
        list = this.animationsByType.get(d.getAnimatedType());
        if (list == null)
        {
          list = new ArrayList<Drawable.DrawableAnimatedAndRemovable>();
          this.animationsByType.put(d.getAnimatedType(), list);
        }
      }

    // Each list is appended to under its own lock, so adds to different types don't block each
    // other.
    synchronized (list)
    {
      list.add(d);
    }
  }
  
  public List<MultiplayerRemotePlayer> findPlayersAt(int x, int y)
  {
    // The scan runs at most once per throttle period (1000 ms). Between scans the previous result
    // is returned unchanged, whatever x and y are passed.
    if (this.playerScanThrottle.isElapsed())
    {
      players.clear();
      // Only multiplayer remote players on foot are matched. Players in a vehicle are skipped even
      // when the point hits them.
      for (RemotePlayerAbstract p : this.map.getRemotePlayers().values())
      {
        if (p instanceof MultiplayerRemotePlayer)
        {
          MultiplayerRemotePlayer mp = (MultiplayerRemotePlayer) p;
          if (mp.getVehicle() == null)
          {
            if (p.containsPoint(x, y))
            {
              players.add(mp);
            }
          }
        }
      }
    }
    // The same list instance is returned on every call and is cleared on the next scan, so callers
    // should not hold it across calls.
    return players;
  }
  
  //endregion
  
  
  //region - - - - - - - - - - - - Map Related - - - - - - - - - - - - - - - - - - - -
  
  public void onEnterRectangle(final Rectangle rectangle)
  {
    Log.debug(new String(new char[]{(char) (int) Math.abs(67L), (char) (int) Math.abs(104L), (char) (int) Math.abs(97.0F),
            'n', 'g', (char) (int) Math.abs(105.0), 'n', 'g', ' ', (char) (int) Math.abs(109.0),
            (char) (int) Math.abs(97.0), (char) (int) Math.abs(112.0), (char) (int) Math.abs(32L),
            (char) (int) Math.abs(115.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(99.0),
            (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114L)}));
    // Entering the sector the map already shows is rejected with an exception, not ignored.
    if (this.map.getSector().equals(rectangle))
    {
      throw new IllegalStateException(new String(new char[]{'T', (char) (int) Math.abs(114.0F),
              (char) (int) Math.abs(121.0F), (char) (int) Math.abs(105L), (char) (int) Math.abs(110L),
              (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(111.0F), ' ',
              (char) (int) Math.abs(99L), (char) (int) Math.abs(104.0), 'a', (char) (int) Math.abs(110L),
              (char) Math.abs(103), 'e', ' ', (char) (int) Math.abs(109L), 'a', 'p', ' ',
              (char) (int) Math.abs(115L), 'e', (char) Math.abs(99), (char) (int) Math.abs(116.0F),
              (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0), ' ', 'b', 'u',
              (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(110L),
              (char) Math.abs(101), (char) (int) Math.abs(119L), (char) (int) Math.abs(32L), 's',
              (char) Math.abs(101), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(116.0F),
              (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F),
              (char) (int) Math.abs(105L), 's', (char) (int) Math.abs(32.0), (char) (int) Math.abs(115L),
              (char) (int) Math.abs(97.0), (char) (int) Math.abs(109.0F), (char) Math.abs(101), ' ',
              (char) (int) Math.abs(97.0), 's', ' ', (char) Math.abs(111), (char) (int) Math.abs(108L), 'd',
              (char) Math.abs(32), (char) (int) Math.abs(111.0), 'n', (char) (int) Math.abs(101L),
              (char) Math.abs(32), (char) (int) Math.abs(91.0F)}) + rectangle
              + new String(new char[]{(char) (int) Math.abs(93.0F)}));
    }

    // Pausing with forceUnpause set keeps the in-game menu from opening over the transition
    // window.
    applyPause(true, true);
    FramedWindow getPage = new FramedWindow(new StackLayout(
        new TextElement(new String(new char[]{'E',
            (char) (int) Math.abs(110.0F), 't', 'e', 'r', (char) (int) Math.abs(105.0F), 'n', 'g', ' ',
            (char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L),
            (char) (int) Math.abs(97L), (char) (int) Math.abs(46L), (char) (int) Math.abs(46.0F),
            (char) (int) Math.abs(46L)}))));
    // The blocking window is shown before the transition is scheduled, so input is held for the
    // whole 500 ms delay and the transition.
    getPage.setBlocking(true);
    getPage.show();
    final Callback action = new MapTransitionAction(this, rectangle, getPage);
    MapScreen.getGameEngine().schedule(new GameLoop.LoopTask()
    {
      @Override
      public void run(GameLoop loop)
      {
        // Outside a match the game state is synced first, and the transition runs as that sync's
        // callback. In a match it runs at once.
        if (MultiplayerManager.getInstance().getMatch() == null)
        {
          syncGamestate(false, action, false, true);
        }
        else
        {
          action.perform();
        }
      }
    }).delay(500);
  }
  
  //endregion
  
  
  //region - - - - - - - - - - - - Methods - - - - - - - - - - - - - - - - - - - -

  void clearTargetState()
  {
    if (mapRenderer != null)
    {
      mapRenderer.refreshVisibility();
    }
  }

  //endregion
  
  
  //region - - - - - - - - - - - - Input - - - - - - - - - - - - - - - - - - - - -
  
  public void checkIdleTimeout(boolean force, boolean entityTypes)
  {
    // Every guard must pass. Force skips only the map-idle check, and entityTypes skips only the
    // 30000 ms stopwatch check.
    if (!MapScreen.getGameEngine().isRunning()) return;
    if (PrivabexEngineCoreLoader.getInstance().isFastModeEnabled()) return;
    if (MultiplayerManager.getInstance().getMatch() != null) return;
    if (!MultiplayerManager.getInstance().isOnline()) return;
    if (!force)
    {
      if (PrivabexEngineCoreLoader.getInstance().isMapIdle()) return;
    }
    if (!player.getQueuedActions().isEmpty()) return;
    if (player.getActionState().isBusy()) return;
    // At least 45000 ms of loader time and 10000 ms since the player's last action are required
    // before an idle refresh.
    if (PrivabexEngineCoreLoader.getInstance().getElapsedTime() < 45000) return;
    if (PrivabexEngineCoreLoader.getTimer().now() - player.getLastActionTime() < 10000) return;
    if (!entityTypes)
    {
      if (this.flag.elapsed() < 30000) return;
    }
    
    refreshIfOpen();
  }
  
  // Moves the player towards a tapped map point, directly or via the route finder, and shows the tap marker.
  void handleTap(final int x, int y)
  {
    // A screenY of -1 means the tap maps to no usable point, and the marker is then shown as
    // unreachable.
    final int screenY = computeScreenY(x, y);
    final int offsetY = screenY - (y + camera.getOffsetY());
    Boolean reachable;
    if (screenY != -1)
    {
      // dx and dy run from the hitbox centre to the tap. For example, a hitbox at x=100 with width
      // 20 has its centre at 110. A tap at x=70 with camera offset 50 gives 120, so dx=10 and
      // targetX=110, which places the hitbox centre on the tap.
      int dx = camera.getOffsetX() + x - (getPlayer().getHitbox().getX() + getPlayer().getHitbox().getWidth() / 2);
      int dy = screenY - (getPlayer().getHitbox().getY() + getPlayer().getHitbox().getHeight() / 2);
      Rectangle hitbox = getPlayer().getHitbox();
      int targetX = hitbox.getX() + dx;
      int targetY = dy + hitbox.getY();
      MapInstanceAbstract.MapQueryAbstract query = map.getQuery();
      // An occupied target fails right away, without trying the route finder.
      if (!query.isOccupied(targetX, targetY, getPlayer().getHitbox().getWidth(), getPlayer().getHitbox().getHeight(), getPlayer(), null))
      {
        if (!getPlayer().isInVehicle())
        {
          // Walking cancels any pending multiplayer request before the new route is set.
          if (MultiplayerManager.getInstance().getPendingRequest() != null)
          {
            MultiplayerManager.getInstance().cancelPendingRequest();
          }
          if (!query.isPathBlocked(getPlayer().getFootX(), getPlayer().getFootY(), getPlayer().getLevel(), targetX, targetY,
              query.getLevelAt(targetX, targetY), getPlayer().getHitbox().getWidth(), getPlayer().getHitbox().getHeight(), true,
              getPlayer()))
          {
            // With a clear straight path, the route is just the start and target waypoints.
            reachable = Boolean.TRUE;
            List<Route.WayPoint> wayPoints = new ArrayList<>();
            wayPoints.add(new Route.WayPoint(getPlayer().getX() + getPlayer().getHitbox().getX(), getPlayer().getY() + getPlayer().getHitbox().getY()));
            wayPoints.add(new Route.WayPoint(targetX, targetY));
            Route route = new Route(wayPoints);
            getPlayer().setRoute(route);
          }
          else
          {
            Log.debug(new String(new char[]{'O', (char) Math.abs(98), 's', (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(114L), 'u', (char) Math.abs(99), (char) Math.abs(116),
                    (char) Math.abs(101), 'd', (char) Math.abs(32), (char) (int) Math.abs(112L),
                    (char) Math.abs(97), 't', (char) (int) Math.abs(104L), (char) Math.abs(44),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(117.0), (char) (int) Math.abs(115.0),
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L),
                    (char) Math.abs(32), (char) (int) Math.abs(114.0F), 'o', 'u',
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(102L), 'i',
                    (char) (int) Math.abs(110L), (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(114L)}));
            // null marks the result as pending. The marker is then drawn only in the route
            // finder's callback, which knows whether a route was found.
            reachable = null;
            PathRequestManager.getInstance()
                .requestPath(getPlayer().getX() + hitbox.getX(), getPlayer().getY() + hitbox.getY(), targetX, targetY, getPlayer(), true,
                new CallbackParam<PathRequestManager.PathResult>()
            {
              @Override
              public void perform(PathRequestManager.PathResult result)
              {
                List<Route.WayPoint> found = result.isFailed() ? null : result.getWayPoints();
                Route route = found != null ? new Route(found) : null;
                MapScreen.this.getPlayer().setRoute(route);
                MapScreen.this.spawnSprite(x + MapScreen.this.camera.getOffsetX(), screenY + 7, offsetY, route != null);
              }
            }, false);
          }
          // Both dialog buttons are reset on every move on foot, whether the route is direct or
          // still being found.
          this.menuDialog.getFirstButton().reset();
          this.menuDialog.getSecondButton().reset();
        }
        else if (getPlayer().moveVehicle(new Position(dx, dy)))
        {
          reachable = Boolean.TRUE;
        }
        else
        {
          reachable = Boolean.FALSE;
        }
      }
      else
      {
        reachable = Boolean.FALSE;
      }
    }
    else
    {
      reachable = Boolean.FALSE;
    }
    // A TRUE or FALSE result shows the marker now. The 7 px drop below screenY matches the marker
    // drawn in the route finder's callback.
    if (reachable != null)
    {
      spawnSprite(x + camera.getOffsetX(), screenY + 7, offsetY, reachable);
    }
  }
  
  
  /**
   * A plain pause opens the in-game menu. Only applyPause with forceUnpause skips it.
   */
  public void setPaused(boolean paused) { this.applyPause(paused, false); }
  
  public void togglePause()
  {
    // active2 is true while paused, so negating it flips the state.
    setPaused(!active2);
  }


  public void applyPause(boolean paused, boolean forceUnpause)
  {
    // In a multiplayer room the game is never actually paused; the request only shows or hides the
    // in-game menu.
    if (MultiplayerManager.getInstance().getRoom() != null && !PrivabexEngineCoreLoader.getInstance().isMapIdle())
    {
      if (paused)
      {
        if (this.ingameMenu != null && !forceUnpause)
        {
          this.ingameMenu.show();
        }
      }
      else if (!paused)
      {
        if (this.ingameMenu != null)
        {
          this.ingameMenu.hide();
        }
      }
      return;
    }

    if (paused)
    {
      // Pausing acts only when the loader reports the map not idle, and resuming only when it
      // reports idle. Any other call does nothing, so repeated calls are harmless.
      if (!PrivabexEngineCoreLoader.getInstance().isMapIdle())
      {
        TaskRegistry.pauseAll();
        
        this.active2 = true;
        // This timestamp is used on resume to report how long the map was paused.
        this.lastUpdateTime2 = System.currentTimeMillis();
        EventSource.post(new MissionEvent());
        if (this.ingameMenu != null && !forceUnpause)
        {
          this.ingameMenu.show();
        }
        // The cursor is managed here only without offline access.
        if (!hasOfflineAccess())
        {
          PrivabexEngineCoreLoader.getInstance().setMouseCursor(PrivabexEngineCoreLoader.MouseCursor.NORMAL);
        }

        // The window manager is paused last, after tasks, state, event and menu.
        dialogController.pause();
      }
    }
    else
    {
      if (PrivabexEngineCoreLoader.getInstance().isMapIdle())
      {
        TaskRegistry.resumeAll();
        
        this.active2 = false;
        // The delay is reported only once a pause time has been recorded. For example, a pause at
        // 10000 ms resumed at 13500 ms posts a 3500 ms delay.
        if (this.lastUpdateTime2 > 0)
        {
          EventSource.post(new DelayEvent(System.currentTimeMillis() - this.lastUpdateTime2));
        }
        if (this.ingameMenu != null)
        {
          WindowManager.getInstance().close(this.ingameMenu);
        }

        if (getPlayer() != null)
        {
          
          Log.debug(new String(new char[]{(char) (int) Math.abs(112L), (char) (int) Math.abs(108L),
                  (char) (int) Math.abs(97.0), 'y', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F),
                  ' ', (char) (int) Math.abs(112.0), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(115L),
                  (char) Math.abs(105), (char) (int) Math.abs(116.0F), 'i', (char) Math.abs(111),
                  (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(120L),
                  (char) (int) Math.abs(61.0F)}) + getPlayer().getX() + new String(new char[]{(char) (int) Math.abs(44L),
                  ' ', (char) (int) Math.abs(121L), (char) (int) Math.abs(61L)}) + getPlayer().getY()
                  + new String(new char[]{(char) Math.abs(44), (char) Math.abs(32), 's',
                  (char) (int) Math.abs(116.0F), 'a', (char) (int) Math.abs(116L), (char) (int) Math.abs(101L),
                  ' ', '=', (char) (int) Math.abs(32.0F)}) + getPlayer().getCurrentState());
          if (!hasOfflineAccess())
          {
            
            // While drawing or holstering, the cursor shows progress. Otherwise it switches to
            // crosshairs only when armed and is left as it is when unarmed.
            if (!(getPlayer().isDrawing() || getPlayer().isHolstering()))
            {
              if (getPlayer().isArmed())
              {
                PrivabexEngineCoreLoader.getInstance().setMouseCursor(PrivabexEngineCoreLoader.MouseCursor.CROSSHAIRS);
              }
            }
            else
            {
              PrivabexEngineCoreLoader.getInstance().setMouseCursor(PrivabexEngineCoreLoader.MouseCursor.PROGRESS);
            }
          }
        }

        // Any current overlay is updated after resume so it reflects the state that changed while
        // paused.
        if (MapOverlay.getCurrent() != null)
        {
          MapOverlay.getCurrent().update();
        }

      }
    }
  }
  //endregion

}
