/*
 * Keeps the state of a running game session (map, player, vehicles, arrests, canvases, UI parts)
 * and turns it into saves, and works out which assets a map needs before loading. saveGameState
 * copies the map's AI characters into the profile's map state and moves timers forward by the time
 * spent online. It then builds one GamestateUpdateRequest, uploads it to the platform when
 * connected, and sends it to the server through saveGameStateOnServer. The server's reply drives
 * highscore changes, stored credentials, local state cleanup and the mapping of temporary ids to
 * persistent ones. buildAssetLoaderState and the static range, platform and tutorial checks are
 * used without a running instance.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.ajax.AJAXCallback;
import privabex.engine.client.ajax.AJAXClient;
import privabex.engine.client.config.EngineConfig;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.PersistableSerializationHook;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.PropertyOwnership;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.entity.WeaponCount;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.entity.WorkerType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.command.GamestateUpdateRequest;
import privabex.engine.client.domain.message.command.GamestateUpdateResponse;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.engineaction.EngineAction;
import privabex.engine.client.event.general.GameSavedEvent;
import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Police;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.ui.dashboard.DashboardPanel;
import privabex.engine.client.ui.dashboard.DashboardV4;
import privabex.engine.client.ui.dashboard.MiniMap;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.ui.dialog.ingamemenu.PauseDialog;
import privabex.engine.client.ui.dialog.tutorial.TutorialHitTarget;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.timer.GametimeTracker;

public class PrivabexEngineCore implements PauseDialog.GameInstanceInterface {
   // ghetto caching
   private static Boolean cachedBoolean;

   private boolean initialized;
   DashboardPanel dashboardPanel;
   private EngineAction[] engineActions;
   private QuickMessageDialog quickMessageDialog;
   private TutorialHitTarget.TutorialTarget tutorialTarget;
   private DashboardV4 dashboard;
   private MiniMap miniMap;
   private ICanvas mainCanvas;
   private ICanvas bufferCanvas;
   private int screenWidth;
   private int screenHeight;
   private long lastUpdateTime;
   private boolean running;

   /**
    * Arrests still in progress; saveGameState leaves out any pending arrest UID that matches one
    * of these, so only finished arrest results are saved.
    */
   private List<Police.Arrest> arrests = new ArrayList<Police.Arrest>();

   /**
    * Reset after each successful platform upload in saveGameState, so it measures game time since
    * the last upload.
    */
   private GametimeTracker gametimeTracker = new GametimeTracker(false);
   private Set<CometMessagePlayer.AddChalkOutline> chalkOutlines = new HashSet<CometMessagePlayer.AddChalkOutline>();

   private List<VehicleInstance> vehicles = new ArrayList<VehicleInstance>();

   private MapInstanceAbstract map;

   private HumanPlayer player;

   /**
    * Reference time for saving: saveGameState adds the time elapsed since this moment to property
    * collection times and dealer home timestamps.
    */
   long startTime;

   private boolean loaded;

   /**
    * Read from the platform parameters on every call, without caching.
    */
   public static boolean isCocoonJs() {
      return getParameters().isCocoonJS;
   }

   /**
    * Shifts all collection timers so the most recent one lines up with now while keeping the gaps
    * between them. Example: saved times 10000 and 4000 give latest 10000, so the first becomes now
    * and the second becomes now minus 6000. The interval is reset to the property's max value.
    */
   private void forwardCollectionTimers(Profile profile) {
      // Starting at -1 means an empty ownership list, or one where every time is zero or less,
      // leaves all timers untouched.
      long latest = -1;
      for (PropertyOwnership ownership : profile.getPropertyOwnerships()) {
         latest = Math.max(latest, ownership.getCollectionTime());
      }
      if (latest > 0) {
         for (PropertyOwnership ownership : profile.getPropertyOwnerships()) {
            int savedProgress = ownership.getCollectionProgress();
            long delta = (latest - ownership.getCollectionTime());
            ownership.setCollectionTime(System.currentTimeMillis() - delta);
            ownership.setCollectionInterval(ownership.getProperty().getMaxValue());
            Logger2.log("Forwarded collection timer by " + (delta / 1000) + " second(s) for property [" + ownership.getProperty() + "], saved progress was " + savedProgress + "%, new = "
                  + ownership.getCollectionProgress() + "%");
         }
      }
   }

   /**
    * Requests the player to face the given orientation if the vehicle allows it; when {@code move} is false,
    * a matching facing request is cleared instead.
    *
    * @return the result of the facing request, or false if none was made
    */
   private boolean canMoveTowards(Orientation orientation, boolean move) {
      // Allowed by default when the requested direction equals the vehicle's orientation or that
      // orientation rotated by four steps; the diagonal cases below then replace this value rather
      // than add to it.
      boolean allowMove = orientation.equals(getPlayer().getVehicle().getOrientation())
            || orientation.equals(getPlayer().getVehicle().getOrientation().rotate(4));
      // For a diagonal vehicle orientation only two directions are allowed. Example: facing
      // NORTHEAST allows only SOUTH or WEST, so NORTHEAST itself is rejected here unless canReach
      // accepts it.
      if (getPlayer().getVehicle().getOrientation().equals(Orientation.NORTHEAST)) {
         allowMove = orientation.equals(Orientation.SOUTH) || orientation.equals(Orientation.WEST);
      } else if (getPlayer().getVehicle().getOrientation().equals(Orientation.NORTHWEST)) {
         allowMove = orientation.equals(Orientation.SOUTH) || orientation.equals(Orientation.EAST);
      } else if (getPlayer().getVehicle().getOrientation().equals(Orientation.SOUTHEAST)) {
         allowMove = orientation.equals(Orientation.NORTH) || orientation.equals(Orientation.WEST);
      } else if (getPlayer().getVehicle().getOrientation().equals(Orientation.SOUTHWEST)) {
         allowMove = orientation.equals(Orientation.NORTH) || orientation.equals(Orientation.EAST);
      }
      // A direction is refused only when both the orientation rule and the vehicle's own reach
      // check reject it.
      if (!allowMove && !getPlayer().getVehicle().canReach(orientation)) {
         return false;
      }
      // When moving, a facing request is made only if the player isn't already facing that way, so
      // repeating a press returns false. When releasing, facing is cleared only if it still
      // matches this direction, so releasing one key does not cancel another.
      if (move) {
         if (!orientation.equals(getPlayer().getFacing())) {
            return getPlayer().requestFacing(orientation);
         }
      } else {
         if (orientation.equals(getPlayer().getFacing())) {
            getPlayer().requestFacing(null);
         }
      }
      return false;
   }

   private boolean isEnemyRemovable(Enemy enemy) {
      // An enemy counts as removable only when it is dead, is permanently dead, has no group
      // members, and has either no map restriction or one that is not active on the map.
      boolean retained = !(enemy.isDead() && !enemy.isEnemyNotPermanentlyDead() && (enemy.getGroup() == null || enemy.getGroup().isEmpty())
            && (enemy.getMapRestriction() == null || !getMap().hasActiveRestriction(enemy.getMapRestriction().getId())));
      if (enemy instanceof Gangster) {
         Gangster gangster = (Gangster) enemy;
         // A gangster that leads a gang still present on the map is always kept, whatever its
         // death state.
         retained = retained || gangster.getGang() != null && gangster.getGang().getLeader().equals(gangster)
               && getMap().containsGang(gangster.getGang());
      }
      return !retained;
   }

   /**
    * mockSave syncs the map state but skips timer changes, upload and server save. allowServer is
    * passed on to the AJAX call. skipServer prevents the server save only while the platform is
    * connected, because the platform upload covers that case.
    */
   private void saveGameState(final boolean mockSave, final VoidCallback callback, final boolean allowServer, final boolean skipServer) {
      // With no map or no map state nothing is saved, and the callback is not called on this path.
      if (getMap() != null && getPlayer().getProfile().getMapState() != null) {
         // A real save is refused while a multiplayer mission is outgoing or its cleanup has not
         // finished; it is logged as an exception, and the callback is not called.
         if (!mockSave && (MultiplayerManager.getInstance().getOutgoingMission() != null || !MultiplayerManager.getInstance().isCleanupComplete())) {
            Logger2.log("Skipping save game state, outgoing mission=" + MultiplayerManager.getInstance().getOutgoingMission() + ", cleaned up = "
                  + MultiplayerManager.getInstance().isCleanupComplete());
            logException(new RuntimeException("Trying to save during outgoing mission (mission = " + (MultiplayerManager.getInstance().getOutgoingMission() != null)
                  + ", cleanup complete = " + MultiplayerManager.getInstance().isCleanupComplete() + ")"));
            return;
         }
         Logger2.log("Syncing to mapstate object");
         Set<privabex.engine.client.domain.entity.Enemy> enemyDTOs = new HashSet<privabex.engine.client.domain.entity.Enemy>();
         // Only Gangster AIs are saved: workers always, others only after reaching their home
         // location and when isEnemyRemovable says they must stay.
         for (AI ai : getMap().getAis()) {
            if (ai instanceof Gangster) {
               Gangster entity = (Gangster) ai;
               boolean allowSave = entity.isWorker() || (entity.isReachedHomeLocation() && !isEnemyRemovable(entity));
               if (allowSave) {
                  enemyDTOs.add(((Enemy) ai).getDTO());
               }
            }
         }
         // Every worker in the profile ends up in the saved set. Any worker missing from the map's
         // AIs is added from its WorkerStatus; the AI lookup by multiplayer id only feeds the
         // remote log message.
         for (WorkerStatus status : getPlayer().getProfile().getWorkers()) {
            if (!enemyDTOs.contains(status.getEnemy())) {
               AI linkedAi = null;
               for (AI instance : getMap().getAis()) {
                  if (instance.getMultiplayerId() == status.getEnemy().getMultiplayerId()) {
                     linkedAi = instance;
                     break;
                  }
               }

               sendRemoteLog("Worker not in map state when saving" + (mockSave ? " (mock save, not saving on server)" : "") + ", adding manually: " + status.getEnemy()
                     + ", in ai list: " + linkedAi + ", profile=" + getPlayer().getProfile() + "]");
               enemyDTOs.add(status.getEnemy());
               // Puts the worker status back on the DTO when it is missing, so the saved enemy
               // still carries its status.
               if (status.getEnemy().getWorkerStatus() == null) {
                  sendRemoteLog("Also restoring worker status on worker DTO");
                  status.getEnemy().setWorkerStatus(status);
               }
            }
         }

         getPlayer().getProfile().getMapState().setEnemies(enemyDTOs);
         // During the tutorial or a mock save, only the enemy sync above is kept; timers, upload
         // and server save are skipped, and the callback runs directly.
         if (!shouldShowTutorial() && !mockSave) {
            if (!getPlayer().getProfile().getPropertyOwnerships().isEmpty()) {
               // Add time while being online to first collect event
               if (PrivabexEngineCoreLoader.getInstance().isSaveTimeEnabled()) {
                  // Elapsed online time is added to each collection time. Example: startTime 60 s
                  // ago adds 60000 ms to every ownership.
                  long advanceTimeMS = System.currentTimeMillis() - startTime;
                  Logger2.log("Saving game, adding " + (advanceTimeMS / 1000) + " seconds to " + getPlayer().getProfile().getPropertyOwnerships().size()
                        + " property collection timestamp(s)");
                  for (PropertyOwnership ownership : getPlayer().getProfile().getPropertyOwnerships()) {
                     ownership.setCollectionTime(ownership.getCollectionTime() + advanceTimeMS);
                  }
               }

               // Each collection interval is reset to its property's max value, as
               // forwardCollectionTimers also does.
               for (PropertyOwnership ownership : getPlayer().getProfile().getPropertyOwnerships()) {
                  ownership.setCollectionInterval(ownership.getProperty().getMaxValue());
               }
            }

            if (PrivabexEngineCoreLoader.getInstance().isSaveTimeEnabled()) {
               // Worked out again from the clock, so it can differ by a few milliseconds from the
               // value used for property timers.
               long advanceTimeMS = System.currentTimeMillis() - startTime;
               Logger2.log("Saving game, adding " + (advanceTimeMS / 1000) + " seconds to dealer position held times");
               for (AI ai : map.getAis()) {
                  if (ai instanceof Gangster) {
                     Gangster dealer = (Gangster) ai;
                     if (dealer.isReachedHomeLocation()) {
                        dealer.advanceReachedHomeLocationTimestamp(advanceTimeMS);
                     }
                  }
               }
            }

            // For each gangster at home whose gang area (or, without a gang, its own position
            // rectangle) lies inside the map bounds, the seconds spent at home are written to its
            // DTO. Example: 125400 ms gives 125 seconds, because integer division drops the
            // remainder.
            for (AI ai : this.map.getAis()) {
               if (ai instanceof Gangster && ((Gangster) ai).isReachedHomeLocation() && map.getBounds()
                     .contains(((Gangster) ai).getGang() == null ? ai.getPositionRectangle() : ((Gangster) ai).getGang().getArea().getBounds())) {
                  long dealerHomeMS = System.currentTimeMillis() - ((Gangster) ai).getReachedHomeLocationMS();
                  long dealerHomeSeconds = dealerHomeMS / 1000;
                  ((Gangster) ai).getDTO().setReachedHomeSeconds(dealerHomeSeconds);
               }
            }

            Set<String> unprocessedArrestUids = new HashSet<String>();
            // Process pending arrest results
            for (String arrestUid : PrivabexEngineCoreLoader.getInstance().pendingArrestUids) {
               // True here means the arrest is still in progress, so its UID is kept out of the
               // request; a UID with no matching arrest is sent.
               boolean pendingComplete = false;
               for (Police.Arrest arrest : arrests) {
                  if (arrest.getUid().equals(arrestUid)) {
                     pendingComplete = true;
                     break;
                  }
               }
               Logger2.log("Arrest results with UID " + arrestUid + " pending during save, "
                     + (pendingComplete ? "still in progress, will be excluded from save" : " will be included in save"));
               if (!pendingComplete) {
                  unprocessedArrestUids.add(arrestUid);
               }
            }

            // One request holds the profile, both multiplayer states, the finished arrest UIDs and
            // the temporary ids, and it is used for both the platform upload and the server save.
            final GamestateUpdateRequest request = new GamestateUpdateRequest(getPlayer().getProfile(), MultiplayerManager.getInstance().getOutgoingState(),
                  MultiplayerManager.getInstance().getIncomingState(), unprocessedArrestUids, PrivabexEngineCoreLoader.getInstance().getUnpersistedIds());
            // Prepared once, before both the platform upload and the server call use it.
            AJAXClient.prepareRequest(request);

            if (getPlatform().isConnected()) {
               getPlatform().uploadState(request);
               gametimeTracker.reset();
            }

            // Only a registered user (id above zero) is saved on the server, since
            // saveGameStateOnServer rejects a request whose user id is 0.
            if (PrivabexEngineCoreLoader.getInstance().getUserId() > 0 && (!skipServer || !getPlatform().isConnected())) {
               // Everything in this callback, the caller's callback included, runs only after a
               // successful server reply; on failure none of it runs.
               saveGameStateOnServer(request, new CallbackParam<GamestateUpdateResponse>() {
                  @Override
                  public void perform(GamestateUpdateResponse response) {
                     EventBus.fire(new GameSavedEvent());

                     // Make sure we forget about results processed just now
                     for (String arrestUid : request.getArrestUids()) {
                        PrivabexEngineCoreLoader.getInstance().pendingArrestUids.remove(arrestUid);
                     }
                     // Gaining a highscore records a stat, sets the flag and cookie, and shows a
                     // modal dialog; losing it clears the flag and cookie and shows a notice. With
                     // no change, nothing happens.
                     if (!PrivabexEngineCoreLoader.getInstance().isHighscore() && response.isHighscore()) {
                        Stats.record(Stats.StatsResource.HIGHSCORE);
                        PrivabexEngineCoreLoader.getInstance().setHighscore(true);
                        CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_HASHIGHSCORE, "true");
                        Dialog dialog = new QuickMessageDialog("You have a highscore!", true, new VoidCallback() {
                           @Override
                           public void perform() {
                           }
                        });
                        dialog.setModalWithDarkness();
                        dialog.show();
                     } else if (PrivabexEngineCoreLoader.getInstance().isHighscore() && !response.isHighscore()) {
                        PrivabexEngineCoreLoader.getInstance().setHighscore(false);
                        CookiesUtil.removeCookie(CookiesUtil.EngineCookie.COOKIE_HASHIGHSCORE);
                        new QuickMessageDialog("Someone crossed out your name<br/>from the highscore list!").show();
                     }
                     // Credentials are stored when either the credentials or the session token is
                     // present in the reply.
                     if (response.getCredentials() != null || response.getSessionToken() != null) {
                        PrivabexEngineCoreLoader.getInstance().getPlayerState().storeCredentials(response.getCredentials(), response.getSessionToken());
                     }
                     if (callback != null) {
                        callback.perform();
                     }
                  }
               }, allowServer);
            } else {
               Logger2.log("Skipping game save on server (user id = " + PrivabexEngineCoreLoader.getInstance().getUserId() + ", skip flag=" + skipServer + ")");
               if (callback != null) {
                  callback.perform();
               }
            }
         } else {
            Logger2.log("Skipping game save (user id = " + PrivabexEngineCoreLoader.getInstance().getUserId() + ", is tutorial = " + shouldShowTutorial() + ", skip flag="
                  + mockSave + ")");
            if (callback != null) {
               callback.perform();
            }
         }
      } else {
         Logger2.log("Skipping save game state, map=" + getMap() + ", map state=" + getPlayer().getProfile().getMapState());
      }

   }

   public static AJAXClient getAjaxClient() {
      // Taken from the platform on each call.
      return getPlatform().getClient();
   }

   static void saveGameStateOnServer(final GamestateUpdateRequest request, final CallbackParam<GamestateUpdateResponse> onComplete, final boolean allowServer) {
      // Throws before any request is sent, so a caller must check for a registered user first.
      if (request.getUserId() == 0) {
         throw new IllegalArgumentException("Cannot save state on server for unregistered user");
      }
      Logger2.log("Saving profile (id=" + request.getProfile().getId() + ", cash=" + request.getProfile().getCash() + ")");
      getAjaxClient().invoke(request, new AJAXCallback<GamestateUpdateResponse, GamestateUpdateRequest>(request) {

         @Override
         public void processFailure(final Throwable t) {
            // On failure, when not running local-only and a local state exists for this user, a
            // version check call tests whether the server is reachable. Only if that check
            // succeeds is the local state deleted; if the check fails the local state is kept.
            // super.processFailure runs on every failure.
            if (!PrivabexEngineCoreLoader.getInstance().isLocalOnly() && PrivabexEngineCore.getPlatform().findLocalState(request.getUserId()) != null) {
               // Delete the local state only if the server turns out to be reachable
               PrivabexEngineCore.getAjaxClient().getUpgradeURLIfClientVersionIncompatible(EngineConfig.CLIENT_VERSION, PrivabexEngineCore.getUserAgent(),
                     new AJAXCallback<String, Void>(null) {
                  @Override
                  public void processFailure(Throwable error) {
                     Logger2.log("Server does not seem to be reachable, not deleting local state");
                  }

                  @Override
                  public String processResult(String result) {
                     Logger2.log("Checked online OK");
                     PrivabexEngineCore.sendRemoteLog("Deleting local state for user/profile " + request.getUserId() + "/" + request.getProfileId()
                           + " due to error on game save invocation: " + t);
                     PrivabexEngineCore.getPlatform().clearLocalState(request.getUserId());
                     return "Online check complete";
                  }
               });
            }

            super.processFailure(t);
         }

         @Override
         public String processResult(final GamestateUpdateResponse response) {
            Stats.record(Stats.StatsResource.GAMESTATE_SAVED);
            // Records the save time on the profile object held by the request.
            request.getProfile().setLastSaved(System.currentTimeMillis());

            // Temporary ids are cleared only when the profile had no persistent id (0) and the
            // reply maps the profile's temporary id to a persistent one.
            if (request.getUnpersistedIds() != null && !request.getUnpersistedIds().isEmpty() && request.getProfile().getId() == 0 && response.getPersistentIds()
                  .get(request.getProfile().getUnpersistedId()) != null) {
               // The main profile was just persisted, clear the temporary ids
               PrivabexEngineCoreLoader.getInstance().getUnpersistedIds().clear();
            }

            Logger2.log("Cleaning up local state after save");
            // Clears the local state of this user and also the one stored under user id 0, so an
            // earlier unregistered local state does not remain after a server save.
            PrivabexEngineCore.getPlatform().clearLocalState(request.getUserId());
            Logger2.log("Cleaning up local state after save for unregistered user, if present");
            PrivabexEngineCore.getPlatform().clearLocalState(0L);
            // Make sure we cover for any persistent "renaming" necessary
            PersistableSerializationHook.UnpersistedMapper.addPersistentIds(response.getPersistentIds());

            if (onComplete != null) {
               onComplete.perform(response);
            }
            return "Game state transferred to server";
         }
      }, allowServer);
   }

   /**
    * Checks a box, not a circle: each axis must differ by strictly less than the minimap viewport
    * size. Example: a difference equal to VIEWPORT_WIDTH returns false.
    */
   public static boolean isWithinMiniMapRange(int srcX, int srcY, int destX, int destY) {
      return Math.abs(srcX - destX) < MiniMap.VIEWPORT_WIDTH && Math.abs(srcY - destY) < MiniMap.VIEWPORT_HEIGHT;
   }

   public static boolean isWithinViewRange(int srcX, int srcY, int destX, int destY) {
      // Fixed box of 800 by 560 on each side. Example: differences 799 and 559 return true; a
      // difference of 800 on x returns false.
      return Math.abs(srcX - destX) < 800 && Math.abs(srcY - destY) < 560;
   }

   public static boolean isLoaderReady() {
      return PrivabexEngineCoreLoader.isLoaded();
   }

   public static boolean isTouchScreen() {
      // Worked out once: true when the touch screen parameter is set or when running under
      // CocoonJS.
      if (cachedBoolean == null) {
         cachedBoolean = getParameters().touchScreenEnvironment != null || isCocoonJs();
      }
      return cachedBoolean;
   }

   public static boolean isTouchScreenIos() {
      return getParameters().touchScreenIOS;
   }

   /**
    * profile may be null; in that case no recruited soldiers are added and the only weapon is GUN.
    * Map sections, enemy sprites and properties come from the map instance alone.
    */
   static AssetLoader.GameState buildAssetLoaderState(Profile profile, MapInstanceAbstract mapInstance, boolean tutorialMode) {
      boolean distributorEnabled = EngineConfig.isDistributorEnabled(profile);
      Logger2.log("Distributor enabled = " + distributorEnabled + ", player dealers = " + (profile == null ? "(null)" : "" + profile.getDealers().size()));
      List<AssetLoader.MapSVGSectionIndex> accessibleSections = new ArrayList<AssetLoader.MapSVGSectionIndex>();
      Rectangle accessibleArea = mapInstance.getBounds().getBoundingBox();
      // The accessible area's right edge is rounded up to a whole number of sub-sectors. Example:
      // x 100, width 1000 and sub-sector width 256 give ceil(1100 / 256) = 5, so 1280.
      double subSectorsWide = Math.ceil((accessibleArea.getX() + accessibleArea.getWidth()) / (float) mapInstance.getSubSectorWidth());
      double in_subSectorSize = mapInstance.getSubSectorWidth();
      Double.isNaN(in_subSectorSize);
      int accessSectorWidth = (int) (subSectorsWide * in_subSectorSize);
      double subSectorsHigh = Math.ceil((accessibleArea.getY() + accessibleArea.getHeight()) / (float) mapInstance.getSubSectorHeight());
      double in_subSectorSize2 = mapInstance.getSubSectorHeight();
      Double.isNaN(in_subSectorSize2);
      int accessSectorHeight = (int) (subSectorsHigh * in_subSectorSize2);

      // Keeps the area's x and y but uses the rounded extents as width and height, so the
      // rectangle reaches at least to the rounded edges.
      Rectangle mapAreaAccessible = new Rectangle(accessibleArea.getX(), accessibleArea.getY(), accessSectorWidth, accessSectorHeight);

      Logger2.log("Getting asset loader game state" + (tutorialMode ? " (tutorial)" : "") + ", accessible map area = " + accessibleArea);
      // limit it to the accessible part of the map only
      for (int x = 0; x < Math.ceil((float) mapInstance.getMapWidth() / mapInstance.getSvgDimensions().svgWidth); x++) {
         for (int y = 0; y < Math.ceil((float) mapInstance.getMapHeight() / mapInstance.getSvgDimensions().svgHeight); y++) {
            if (mapAreaAccessible.intersectsWith(
                  new Rectangle(mapInstance.getSvgDimensions().svgWidth * x, mapInstance.getSvgDimensions().svgHeight * y, mapInstance.getSvgDimensions().svgWidth,
                        mapInstance.getSvgDimensions().svgHeight))) {
               // Section indices are 1-based, so grid cell (0, 0) becomes section (1, 1).
               AssetLoader.MapSVGSectionIndex svgSectionIndex = new AssetLoader.MapSVGSectionIndex(mapInstance.getMapName(), x + 1, y + 1);
               // The contains check prevents the same section from being listed twice.
               if (!accessibleSections.contains(svgSectionIndex)) {
                  accessibleSections.add(svgSectionIndex);
               }
            }
         }
      }
      Logger2.log("Added " + accessibleSections.size() + " accessible map sections: [" + accessibleSections + "]");
      Set<BaseCharacter> enemies;
      enemies = new HashSet<BaseCharacter>();
      String enemyNames = "";
      for (Map.Entry<WeaponType, ArrayList<String>> entry : mapInstance.getAccessibleEnemySprites().entrySet()) {
         for (String name : entry.getValue()) {
            // Each enemy sprite name becomes a minimal Enemy DTO with id 0, position (0, 0), south
            // facing and its weapon type from the map entry.
            BaseCharacter enemy = new privabex.engine.client.domain.entity.Enemy(0L, name, new Position(0, 0), null, entry.getKey(), 90, Orientation.SOUTH,
                  null, null, 100, 0, 0);
            enemies.add(enemy);
            // Builds a comma-separated list of enemy names, used only for the log line.
            enemyNames +=
                  (!StringUtil.isNullOrEmpty(enemyNames) ? ", " : "") + enemy.getName();
         }
      }
      Logger2.log("Getting asset loader game state, accessible enemies = " + enemies.size() + "(" + enemyNames + ")");
      // Throw in army worker sprites that the player may have recruited
      if (profile != null) {
         for (WorkerStatus status : profile.getWorkers()) {
            // Only soldier workers are added, so their sprites load as well.
            if (status.getWorkerType().equals(WorkerType.SOLDIER)) {
               enemies.add(status.getEnemy());
            }
         }
      }
      for (Map.Entry<WeaponType, ArrayList<String>> entry : mapInstance.getAccessibleWeaponSprites().entrySet()) {
         for (String sprite : entry.getValue()) {
            // Weapon sprites are added to the same set as enemy characters, built in the same way.
            enemies.add(new privabex.engine.client.domain.entity.Enemy(0L, sprite, new Position(0, 0), null, entry.getKey(), 90, Orientation.SOUTH, null,
                  null, 100, 0, 0));
         }
      }

      Set<BaseCharacter> pedestrians = new HashSet<BaseCharacter>();
      for (Map.Entry<PropertyType.PropertyLevel, List<String>> entry : mapInstance.getPedestriansByPropertyLevel().entrySet()) {
         for (String pedestrian : entry.getValue()) {
            // Pedestrians carry only their name on an otherwise empty character.
            BaseCharacter pedestrianChar = new BaseCharacter(0L, new Position(0, 0), null, Orientation.SOUTH, 0, 0);
            pedestrianChar.setName(pedestrian);
            pedestrians.add(pedestrianChar);
         }
      }
      Logger2.log("Getting asset loader game state, accessible pedestrians = " + pedestrians.size());

      Set<WeaponType> accessibleWeapons;
      // Weapons come from the profile's weapon counts; without a profile only GUN is included.
      if (profile != null) {
         accessibleWeapons = new HashSet<WeaponType>();
         for (WeaponCount weaponCount : profile.getWeaponCounts()) {
            accessibleWeapons.add(weaponCount.getWeaponType());
         }
      } else {
         accessibleWeapons = new HashSet<WeaponType>(Arrays.asList(WeaponType.GUN));
      }

      Set<Property> accessibleProperties = new HashSet<Property>();
      for (PropertyInstance instance : mapInstance.getPropertyInstances()) {
         // Uses the unrounded accessible area, not the rectangle rounded to sub-sectors that is
         // used for map sections.
         if (accessibleArea.intersectsWith(instance.getImageArea())) {
            accessibleProperties.add(instance.getProperty());
         }
      }
      // The player sprite is always "player01".
      return new AssetLoader.GameState(mapInstance.getMapName(), tutorialMode, accessibleSections, accessibleWeapons, enemies, pedestrians, "player01", distributorEnabled,
            accessibleProperties);
   }

   public static boolean shouldShowTutorial() {
      // True unless the noTutorial parameter is set or the tutorial-complete cookie exists.
      return !getParameters().noTutorial && CookiesUtil.getCookie(CookiesUtil.EngineCookie.COOKIE_TUTORIALCOMPLETE) == null;
   }

}
