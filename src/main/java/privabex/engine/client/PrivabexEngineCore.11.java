/*
 * Works out which map sections, character and pedestrian sprites, weapons and properties a
 * multiplayer session needs, and hands them to the asset loader as a game state. It also turns
 * touches, movement stops, loot and move markers into changes on the joypad, the player and the
 * animated drawables. Most shared state lives in the PrivabexEngineCoreLoader singleton, which
 * supplies the core instance, the platform, the pause flag and asset loading. loadGameState
 * records the pause flag before loading so that it can restore it when loading completes.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.RemoteMapState;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WeaponCount;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.resource.SoundPlayer;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.Loot;
import privabex.engine.client.sprite.MoveMarker;
import privabex.engine.client.ui.GameUi;
import privabex.engine.client.ui.dashboard.DashboardPanel;
import privabex.engine.client.ui.dashboard.GearSelector;
import privabex.engine.client.ui.dashboard.MiniMap;
import privabex.engine.client.ui.dialog.ingamemenu.PauseDialog;
import privabex.engine.client.ui.dialog.tutorial.Tutorial;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.VoidCallback;

public class PrivabexEngineCore  implements PauseDialog.GameInstanceInterface {

  private static Boolean cachedBoolean;

  private GameUi joypad;
  DashboardPanel dashboardPanel;
  private Tutorial tutorial;
  private MiniMap miniMap;
  private GearSelector gearSelector;
  private RectangleMutable viewportRectangle = new RectangleMutable();
  private List<Drawable.DrawableAnimatedAndRemovable> animatedDrawables2 = new ArrayList<>();
  private Timer gameTimer;

  /**
   * The last touch that startTouch accepted. Touches rejected during the tutorial leave it
   * unchanged.
   */
  private PrivabexEngineCoreLoader.ClickInfo previousClick;

  private ICanvas canvas;

  private boolean loaded;

  /**
   * Builds the asset set for a remote session. When mapState is null, the current map's name and
   * full area are used, no pedestrians or properties are added, and vehicle access comes from the
   * player's profile. Otherwise the map state decides the accessible area, listed players, AI
   * sprites, pedestrians, properties and vehicle access.
   */
  private AssetLoader.GameState createRemoteGameState(Collection<Profile> remotePlayers, RemoteMapState mapState) {

    String mapName = mapState != null ? mapState.getMapName() : getMap().getName();
    List<AssetLoader.MapSVGSectionIndex> mapSections = new ArrayList<>();

    Shape mapAreaAccessible;
    Rectangle boundingRectangleAccessible;

    if (mapState == null) {

      // Entire map is accessible so let's size it accordingly
      mapAreaAccessible = getMap().getMapArea();
      boundingRectangleAccessible = mapAreaAccessible.getBoundingBox();

    } else if (mapState.getAccessibleArea() == null) {

      // No accessible area given, so every map section is included
      boundingRectangleAccessible = null;

    } else {

      // Only an area of the map is accessible so let's size the assets accordingly
      mapAreaAccessible = mapState.getAccessibleArea().getShape();
      boundingRectangleAccessible = mapAreaAccessible.getBoundingBox();

    }

    Logger2.log("Getting asset loader game state for remote players, accessible map area = " + boundingRectangleAccessible);

    // Work out which map sections we will be displaying
    for (int i = 0; i < (getMap().getWidth() / getMap().getSectionWidth()); i++) {
      for (int j = 0; j < (getMap().getHeight() / getMap().getSectionHeight()); j++) {
        // A null bounding box includes every section. Otherwise a section is kept only if its
        // rectangle intersects the box. For example, i=1, j=0 with 500x500 sections tests x 500 to
        // 1000 and y 0 to 500. Indices are stored 1-based, so that section becomes (2, 1).
        if (boundingRectangleAccessible == null || boundingRectangleAccessible.intersectsWith(new Rectangle(getMap().getSectionWidth() * i, getMap().getSectionHeight() * j, getMap().getSectionWidth(), getMap().getSectionHeight()))) {
          mapSections.add(new AssetLoader.MapSVGSectionIndex(mapName, i + 1, j + 1));
        }
      }
    }

    // Work out which characters we will be displaying
    Set<BaseCharacter> accessibleCharacters = new HashSet<>();
    if (remotePlayers != null) {

      // Determine which weapons and sprites need to be loaded based on which remote players are accessible and which AI weapons and sprites are accessible based on the map state
      for (Profile remotePlayer : remotePlayers) {
        // A listed player gets one placeholder character per owned weapon, each with id 0 and
        // sprite "player01", so every weapon variant's assets load. Unlisted players, and all
        // players when mapState is null, are added as their own profile with only their current
        // weapon.
        if (mapState != null && mapState.getListedPlayers().contains(remotePlayer.getPlayerKey())) {
          for (WeaponCount playerWeapon : remotePlayer.getWeapons()) {
            Logger2.log("Adding remote human player (" + remotePlayer.getId() + ") with weapon " + playerWeapon.getWeaponType() + " to asset loader");
            BaseCharacter characterCount = new BaseCharacter(0L, remotePlayer.getPosition(), playerWeapon.getWeaponType(), remotePlayer.getOrientation(), remotePlayer.getHealth(), remotePlayer.getArmor());
            characterCount.setSpriteName("player01");
            accessibleCharacters.add(characterCount);
          }
        } else {
          Logger2.log("Adding remote human player (" + remotePlayer.getId() + ") with weapon " + remotePlayer.getWeapon() + " to asset loader");
          accessibleCharacters.add(remotePlayer);
        }
        // Workers are added for every remote player, whether or not that player is listed.
        for (WorkerStatus worker : remotePlayer.getWorkers()) {
          accessibleCharacters.add(worker.getCharacter());
          Logger2.log("Adding remote worker with sprite " + worker.getCharacter().getSpriteName() + " / weapon " + worker.getCharacter().getWeapon() + " to asset loader");
        }
      }
    }
    // Adds one Enemy per sprite under each weapon. Only the sprite and weapon vary between
    // entries, since the rest are fixed constructor values.
    if (mapState != null) {
      for (Map.Entry<WeaponType, ArrayList<String>> aiWeapon : mapState.getEnemySpritesByWeapon().entrySet()) {
        for (String aiSprite : aiWeapon.getValue()) {
          Logger2.log("Adding remote AI enemy with sprite " + aiSprite + " / weapon " + aiWeapon.getKey() + " to asset loader");
          accessibleCharacters.add(new Enemy(0L, aiSprite, new Position(0, 0), null, aiWeapon.getKey(), 90, Orientation.SOUTH, null, null, 100, 0, 0));
        }
      }
    }
    Logger2.log("Added " + accessibleCharacters.size() + " accessible enemy types for mission game state");

    Set<WeaponType> playerWeapons;
    // Without a profile, the player's weapon set falls back to GUN alone.
    if (getPlayer().getProfile() != null) {
      playerWeapons = new HashSet<>();
      for (WeaponCount playerWeaponCount : getPlayer().getProfile().getWeapons()) {
        Logger2.log("Adding player weapon to assets: " + playerWeaponCount.getWeaponType());
        playerWeapons.add(playerWeaponCount.getWeaponType());
      }
    } else {
      playerWeapons = new HashSet<>(Arrays.asList(new WeaponType[]{WeaponType.GUN}));
    }

    // Work out which pedestrians we will be displaying, based on the map state
    Set<BaseCharacter> accessiblePedestrians = new HashSet<>();
    if (mapState != null) {
      for (String incomingPedestrianSprite : mapState.getPedestrianSprites()) {
        // Pedestrians carry no weapon and zero health and armor. Only the sprite name
        // distinguishes them.
        BaseCharacter pedestrianCharacter = new BaseCharacter(0L, new Position(0, 0), null, Orientation.SOUTH, 0, 0);
        pedestrianCharacter.setSpriteName(incomingPedestrianSprite);
        accessiblePedestrians.add(pedestrianCharacter);
      }
    }
    Logger2.log("Added " + accessiblePedestrians.size() + " accessible pedestrian types for mission game state");

    // List all properties available
    Set properties = new HashSet<>();
    if (mapState != null) {
      properties.addAll(mapState.getProperties());
    }
    Logger2.log("Added " + properties.size() + " accessible properties for mission game state");

    // Vehicle access comes from the map state when one exists, otherwise from GameConstants
    // checked against the player's profile.
    boolean vehicleAccessible = mapState != null ? mapState.isVehicleAccessible() : GameConstants.isVehicleAccessible(getPlayer().getProfile());
    AssetLoader.GameState multiPlayerState = new AssetLoader.GameState(mapName, shouldShowTutorial(), mapSections, playerWeapons, accessibleCharacters, accessiblePedestrians, "player01", vehicleAccessible, properties);
    // Marks the state as multiplayer after construction, because the constructor takes no such
    // flag.
    multiPlayerState.setMultiplayer(true);
    return multiPlayerState;

  }

  @SuppressWarnings("UnnecessaryLocalVariable")
  public static boolean isLoaded() {
    boolean loaded = PrivabexEngineCoreLoader.isLoaded();
    return loaded;
  }

  public static boolean isWhitelabel() {
    return getParameters().whitelabel;
  }

  @SuppressWarnings("SameParameterValue")
  private void startTouch(PrivabexEngineCoreLoader.ClickInfo thisTouch) {

    // While the tutorial runs, touches are ignored until its controls step is reached
    if (!getParameters().noTutorial
      && tutorial != null
      && !tutorial.getControlsStep().isCurrentOrCompleted()) {
      return;
    }

    // The joypad is activated for this touch's id and placed at the touch's viewport coordinates.
    joypad.setActive(true, thisTouch.touchId);
    joypad.setTouchPosition(thisTouch.xViewport, thisTouch.yViewport);
    previousClick = thisTouch;
  }

  public static ImageManager getImageManager() {
    return PrivabexEngineCoreLoader.getPlatform().getImageManager();
  }

  @SuppressWarnings("unused")
  private void stopMovement() {

    // Passing null deactivates the joypad without tying it to any touch. Both velocity axes are
    // then zeroed so the player stops at once, before the loader resets the joypad input.
    joypad.setActive(false, null);

    getPlayer().getPosition().setxVelocity(0f);
    getPlayer().getPosition().setyVelocity(0f);

    PrivabexEngineCoreLoader.getInstance().resetInput(joypad);
  }

  public static PrivabexEngineCore getInstance() {
    return PrivabexEngineCoreLoader.getInstance().getCore();
  }

  /**
   * Loads the given state's assets through the loader with two callbacks. The first enters the
   * paused state only if the game is not already paused. The second resumes play only if the game
   * was unpaused when this method was called, then runs onCompleteAction if one was given.
   */
  private void loadGameState(AssetLoader.GameState gameState, final VoidCallback onCompleteAction) {

    // Captured before loading starts, so a pause set by the first callback is not mistaken for a
    // pause the user chose.
    final boolean wasPaused = PrivabexEngineCoreLoader.getInstance().isPaused();

    PrivabexEngineCoreLoader.getInstance().loadAssets(gameState, new VoidCallback() {

      @Override
      public void perform() {

        if (!PrivabexEngineCoreLoader.getInstance().isPaused()) {
          setPausedState(true, true);
        }

      }
    }, new VoidCallback() {
      @Override
      public void perform() {
        if (!wasPaused) {
          setPaused(false);
        }

        if (onCompleteAction != null) {
          onCompleteAction.perform();
        }

      }
    });
  }

  /**
   * When the player is in a vehicle, the loot's collect action is replaced: it plays the money
   * sound, credits the player and removes the loot. Outside a vehicle the loot keeps its existing
   * collect action. In both cases the loot is added to the animated drawables.
   */
  private void addLoot(Loot loot) {

    if (getPlayer().getVehicle() != null) {
      // A final local that the anonymous callback can capture.
      final Loot newLoot = loot;
      loot.setOnCollect(new VoidCallback() {
        @Override
        public void perform() {
          SoundPlayer.play("sound/fx/money.mp3");
          newLoot.collect(getPlayer());
          newLoot.remove();
        }
      });
    }

    addAnimatedDrawable(loot);

  }

  /**
   * Sends the exception to the platform logger's remote reporting.
   */
  public static void logException(Throwable exception) {
    getPlatform().getLogger().logExceptionToRemoteServer(exception);
  }

  /**
   * Adds a marker at canvas coordinates to the animated drawables. isClickedObject is passed on so
   * the marker can tell a click on an object from a plain move.
   */
  public void addMoveMarker(int xCanvas, int yCanvas, int markerSize, boolean isClickedObject) {

    PrivabexEngineCore.this.addAnimatedDrawable(new MoveMarker(xCanvas, yCanvas, markerSize, isClickedObject));

  }

  /**
   * The joypad doubles as the input controller, the same object that startTouch and stopMovement
   * update.
   */
  public GameUi getInputController() {
    return joypad;
  }
}
