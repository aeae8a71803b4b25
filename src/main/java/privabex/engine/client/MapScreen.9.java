package privabex.engine.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.domain.RemoteMapState;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WeaponCount;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.game.GameConstants;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.SoundEffect;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.resource.AudioPlayer;
import privabex.engine.client.sprite.Loot;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.ui.dialog.assetload.AssetLoadDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.camera.OffscreenArrow;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.BottomToggleBar;

/**
 * Builds and loads map game state for the engine and routes taps, target cancelling and loot
 * pickup to the overlay and player. It also serves as the host for the in-game menu.
 */
public class MapScreen implements InGameMenuDialog.InGameMenuHost {
  private static Boolean cachedDebugFlag;

  private boolean paused3;

  private OffscreenArrow overlay;

  BottomToggleBar mapRenderer;

  private AssetLoadDialog menuDialog;

  private TimedDialog dialog2;

  private BannerPanel playerState;

  /**
   * The last click accepted by applyTransition. It is only written after the overlay has been
   * moved to that click.
   */
  private PrivabexEngineCoreLoader.CachedClick lastTap;

  private boolean paused5;

  private int colCount;

  private long lastTime;

  private boolean dirty;

  private boolean busy;

  /**
   * Builds the asset-loader state for a map. With a null remote, the map name, restriction and
   * distributor flag come from the local map and player profile; otherwise they come from the
   * remote state. humanProfile may be null, in which case no profile-based enemies are added.
   */
  private AssetLoader.GameState buildGameState(Collection<Profile> humanProfile, RemoteMapState remote) {
    String path;
    Rectangle localRect;
    if (remote != null) {
      path = remote.getMapname();
    } else {
      path = getMap().getMapName();
    }

    List<AssetLoader.MapSVGSectionIndex> sis = new ArrayList<>();
    Shape tmpPoly;
    if (remote == null) {
      tmpPoly = getMap().getRestrictionShape();
      localRect = tmpPoly.getBounds();
    } else if (remote.getMapRestriction() == null) {
      localRect = null;
    } else {
      tmpPoly = remote.getMapRestriction().getShape();
      localRect = tmpPoly.getBounds();
    }
    Log.debug(new String(new char[]{'G', (char) (int) Math.abs(101L), 't', (char) (int) Math.abs(116.0F),
        (char) Math.abs(105), (char) (int) Math.abs(110L), (char) (int) Math.abs(103L),
        (char) (int) Math.abs(32L), 'a', (char) (int) Math.abs(115.0), 's', 'e', 't', (char) Math.abs(32), 'l',
        (char) (int) Math.abs(111.0F), 'a', 'd', (char) (int) Math.abs(101.0F), (char) Math.abs(114), ' ',
        (char) (int) Math.abs(103.0F), (char) Math.abs(97), (char) (int) Math.abs(109L), (char) Math.abs(101),
        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0),
        (char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0F),
        (char) (int) Math.abs(32.0), 'f', (char) Math.abs(111), (char) Math.abs(114), ' ',
        (char) (int) Math.abs(114.0), 'e', (char) (int) Math.abs(109L), (char) (int) Math.abs(111L),
        (char) (int) Math.abs(116.0F), 'e', (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0F),
        (char) (int) Math.abs(108L), (char) (int) Math.abs(97L), (char) Math.abs(121), 'e', 'r', 's',
        (char) (int) Math.abs(44.0), ' ', 'a', 'c', (char) (int) Math.abs(99L), (char) (int) Math.abs(101L),
        (char) (int) Math.abs(115.0F), (char) Math.abs(115), (char) (int) Math.abs(105L), 'b', 'l',
        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109.0), 'a', 'p',
        ' ', (char) Math.abs(97), 'r', (char) (int) Math.abs(101L), (char) (int) Math.abs(97.0),
        (char) (int) Math.abs(32.0), (char) (int) Math.abs(61.0F), ' '}) + localRect);
    // Section counts use integer division, so a partial strip at the right or bottom edge is never
    // loaded. With a width of 1000 and a section width of 300, only columns 0 to 2 are kept.
    // Column and row counts always come from the local map, even when path comes from the remote
    // state.
    for (int section = 0; section < getMap().getWidth() / getMap().getSectionWidth(); section++) {
      for (int page = 0; page < getMap().getHeight() / getMap().getSectionHeight(); page++) {
        // Each candidate is the section's own pixel rectangle. With 512x512 sections, section 2
        // and page 1 give x=1024, y=512, and are stored as index (path, 3, 2) because the index is
        // 1-based.
        if (localRect == null || localRect
            .intersectsRectangle(new Rectangle(getMap().getSectionWidth() * section,
                getMap().getSectionHeight() * page, getMap().getSectionWidth(),
                getMap().getSectionHeight()))) {
          sis.add(new AssetLoader.MapSVGSectionIndex(path, section + 1, page + 1));
        }
      }
    }

    // The set is raw because it mixes BaseCharacter, Profile and worker objects. Duplicates
    // collapse according to each type's equals and hashCode.
    Set enemies = new HashSet<>();
    if (humanProfile != null) {
      for (Profile profile : humanProfile) {
        // Hosting profiles are expanded into one BaseCharacter per owned weapon, so assets load
        // for every weapon they can switch to. Other profiles are added as-is with their current
        // weapon.
        if (remote != null && remote.getHostingProfileIds().contains(profile.getUserId())) {
          for (WeaponCount val : profile.getWeapons()) {
            String prefix = new String(new char[]{'A', (char) (int) Math.abs(100.0), (char) (int) Math.abs(100L),
                (char) (int) Math.abs(105L), (char) Math.abs(110), (char) Math.abs(103), ' ',
                (char) (int) Math.abs(114.0F), 'e', (char) (int) Math.abs(109.0F),
                (char) (int) Math.abs(111.0), 't', 'e', (char) Math.abs(32), (char) Math.abs(104),
                (char) (int) Math.abs(117L), (char) (int) Math.abs(109.0F), 'a', (char) Math.abs(110),
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112.0F),
                (char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(121.0),
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L), ' ', '('});
            Log.debug(prefix + profile.getId() + new String(new char[]{(char) (int) Math.abs(41.0), ' ',
                (char) (int) Math.abs(119.0), (char) (int) Math.abs(105L), 't',
                (char) (int) Math.abs(104.0), ' ', (char) Math.abs(119), (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(97.0), 'p', (char) (int) Math.abs(111.0), 'n', ' '}) + val.getWeaponType()
                + new String(new char[]{(char) Math.abs(32), (char) Math.abs(116),
                (char) (int) Math.abs(111.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97L),
                (char) (int) Math.abs(115L), (char) Math.abs(115), (char) (int) Math.abs(101L),
                (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0),
                (char) (int) Math.abs(108.0F), (char) (int) Math.abs(111.0F),
                (char) (int) Math.abs(97L), 'd', 'e', (char) (int) Math.abs(114.0F)}));
            BaseCharacter character = new BaseCharacter(0, profile.getPosition(), val.getWeaponType(),
                profile.getOrientation(), profile.getHealth(), profile.getArmor());
            // The human sprite is set so these characters load the same sprite assets as the local
            // player.
            character.setSpriteName(HumanPlayer.SPRITE_NAME);
            enemies.add(character);
          }
        } else {
          Log.debug(new String(new char[]{(char) (int) Math.abs(65.0F), (char) (int) Math.abs(100.0), 'd',
              (char) (int) Math.abs(105L), (char) Math.abs(110), 'g', (char) (int) Math.abs(32.0F), 'r',
              'e', 'm', (char) (int) Math.abs(111.0), (char) (int) Math.abs(116L),
              (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(104.0),
              (char) (int) Math.abs(117L), (char) (int) Math.abs(109L), (char) (int) Math.abs(97L),
              (char) Math.abs(110), (char) (int) Math.abs(32L), (char) Math.abs(112), 'l', 'a',
              (char) (int) Math.abs(121.0), 'e', 'r', (char) (int) Math.abs(32L), (char) Math.abs(40)})
              + profile.getId() + new String(new char[]{(char) (int) Math.abs(41L), ' ', 'w',
              (char) (int) Math.abs(105.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(104L),
              ' ', 'w', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0), (char) Math.abs(112),
              (char) Math.abs(111), (char) (int) Math.abs(110.0), ' '}) + profile.getWeapon()
              + new String(new char[]{(char) (int) Math.abs(32.0), (char) (int) Math.abs(116.0),
              (char) (int) Math.abs(111L), (char) (int) Math.abs(32L), 'a', (char) (int) Math.abs(115.0),
              (char) (int) Math.abs(115.0F), (char) (int) Math.abs(101.0), 't',
              (char) (int) Math.abs(32.0), 'l', (char) (int) Math.abs(111.0), (char) (int) Math.abs(97L),
              (char) (int) Math.abs(100.0), (char) Math.abs(101), (char) (int) Math.abs(114.0F)}));
          enemies.add(profile);
        }
        // Workers are added for every profile, whether it is hosting or not.
        for (WorkerStatus status : profile.getWorkers()) {
          enemies.add(status.getWorker());
          Log.debug(new String(new char[]{(char) (int) Math.abs(65.0), (char) (int) Math.abs(100L),
              (char) (int) Math.abs(100.0), (char) Math.abs(105), 'n', (char) (int) Math.abs(103.0F),
              (char) (int) Math.abs(32L), 'r', (char) (int) Math.abs(101L), (char) (int) Math.abs(109.0F),
              (char) Math.abs(111), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0F), ' ',
              (char) (int) Math.abs(119.0F), 'o', (char) (int) Math.abs(114.0F), (char) Math.abs(107),
              (char) Math.abs(101), (char) Math.abs(114), (char) Math.abs(32), 'w', 'i',
              (char) (int) Math.abs(116.0), (char) (int) Math.abs(104.0), (char) (int) Math.abs(32.0),
              (char) (int) Math.abs(115L), (char) (int) Math.abs(112.0), (char) (int) Math.abs(114.0F),
              'i', (char) (int) Math.abs(116.0F), 'e', (char) (int) Math.abs(32.0)}) + status.getWorker().getSpriteName()
              + new String(new char[]{(char) (int) Math.abs(32L), '/', (char) (int) Math.abs(32L), 'w',
              'e', 'a', (char) (int) Math.abs(112.0), 'o', (char) Math.abs(110),
              (char) (int) Math.abs(32.0)}) + status.getWorker().getWeapon()
              + new String(new char[]{(char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0), 'o',
              (char) Math.abs(32), (char) Math.abs(97), 's', (char) Math.abs(115), (char) Math.abs(101),
              't', (char) (int) Math.abs(32.0F), 'l', (char) (int) Math.abs(111L), 'a', 'd', 'e',
              (char) (int) Math.abs(114L)}));
        }
      }
    }

    if (remote != null) {
      // Keys are cast to WeaponType and values to ArrayList<String>. Any other entry types fail
      // with ClassCastException here.
      for (Map.Entry entry : remote.getAccessibleEnemyTypes().entrySet()) {
        for (String s : (ArrayList<String>) entry.getValue()) {
          Log.debug(new String(new char[]{(char) (int) Math.abs(65.0), 'd', (char) (int) Math.abs(100.0),
              (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0),
              ' ', (char) (int) Math.abs(114.0F), 'e', 'm', (char) Math.abs(111), (char) Math.abs(116),
              'e', (char) Math.abs(32), (char) (int) Math.abs(65.0), (char) (int) Math.abs(73.0),
              (char) (int) Math.abs(32.0), (char) (int) Math.abs(101L), (char) Math.abs(110),
              (char) (int) Math.abs(101.0F), (char) (int) Math.abs(109L), (char) (int) Math.abs(121.0),
              ' ', 'w', (char) (int) Math.abs(105L), (char) (int) Math.abs(116.0), 'h', ' ', 's',
              (char) (int) Math.abs(112.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(105L),
              (char) (int) Math.abs(116L), 'e', ' '}) + s + new String(new char[]{' ', '/',
              (char) Math.abs(32), (char) Math.abs(119), (char) (int) Math.abs(101.0), 'a', 'p', 'o',
              (char) Math.abs(110), (char) Math.abs(32)}) + entry.getKey() + new String(new char[]{' ',
              (char) (int) Math.abs(116L), (char) (int) Math.abs(111L), (char) (int) Math.abs(32.0F), 'a',
              (char) Math.abs(115), 's', (char) Math.abs(101), (char) (int) Math.abs(116L), ' ',
              (char) (int) Math.abs(108L), 'o', 'a', (char) Math.abs(100), 'e',
              (char) (int) Math.abs(114L)}));
          // The position, orientation and stats are placeholders. Only the sprite name and weapon
          // matter for choosing which assets to load.
          enemies.add(new privabex.engine.client.domain.entity.Enemy(0, s, new Position(0, 0), null,
              (WeaponType) entry.getKey(), 90, Orientation.SOUTH, null, null, 100, 0, 0));
        }
      }
    }

    Log.debug(new String(new char[]{'A', (char) (int) Math.abs(100.0), (char) (int) Math.abs(100L),
        (char) (int) Math.abs(101L), 'd', ' '}) + enemies.size() + new String(new char[]{' ',
        (char) (int) Math.abs(97L), (char) (int) Math.abs(99L), 'c', 'e', 's', (char) Math.abs(115),
        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(98.0), (char) (int) Math.abs(108.0F),
        (char) (int) Math.abs(101L), (char) Math.abs(32), (char) (int) Math.abs(101.0), 'n',
        (char) (int) Math.abs(101.0), (char) (int) Math.abs(109.0), (char) (int) Math.abs(121.0F),
        (char) Math.abs(32), (char) Math.abs(116), (char) (int) Math.abs(121.0), 'p',
        (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0), (char) Math.abs(32),
        (char) (int) Math.abs(102.0), (char) Math.abs(111), (char) Math.abs(114), (char) (int) Math.abs(32.0),
        (char) (int) Math.abs(109L), (char) (int) Math.abs(105L), (char) (int) Math.abs(115.0F),
        (char) Math.abs(115), (char) (int) Math.abs(105L), 'o', (char) (int) Math.abs(110L),
        (char) (int) Math.abs(32.0F), 'g', (char) (int) Math.abs(97.0), 'm', (char) (int) Math.abs(101.0),
        (char) Math.abs(32), (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0),
        (char) (int) Math.abs(97.0), 't', (char) (int) Math.abs(101L)}));
    Set<WeaponType> weapons;
    // A profile with an empty weapon list yields an empty set. GUN is used only when there is no
    // profile at all.
    if (getPlayer().getProfile() != null) {
      weapons = new HashSet<>();
      for (WeaponCount val : getPlayer().getProfile().getWeapons()) {
        Log.debug(new String(new char[]{(char) Math.abs(65), 'd', 'd', (char) (int) Math.abs(105L),
            (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L), (char) (int) Math.abs(32L), 'p',
            (char) Math.abs(108), (char) (int) Math.abs(97L), (char) Math.abs(121), 'e',
            (char) Math.abs(114), ' ', 'w', (char) Math.abs(101), (char) (int) Math.abs(97.0F),
            (char) (int) Math.abs(112.0), (char) (int) Math.abs(111L), (char) (int) Math.abs(110L),
            (char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(111.0F), ' ',
            (char) (int) Math.abs(97L), (char) (int) Math.abs(115L), 's', (char) Math.abs(101),
            (char) Math.abs(116), 's', (char) Math.abs(58), ' '}) + val.getWeaponType());
        weapons.add(val.getWeaponType());
      }
    } else {
      weapons = new HashSet<>(Arrays.asList(WeaponType.GUN));
    }
    Set<BaseCharacter> pedestrians = new HashSet<>();
    // Pedestrian types come only from the remote state; a local game loads none. Each pedestrian
    // is a zeroed character whose sprite name is all that is used.
    if (remote != null) {
      for (String s : remote.getAccessiblePedestrianTypes()) {
        BaseCharacter pedestrian = new BaseCharacter(0, new Position(0, 0), null, Orientation.SOUTH, 0, 0);
        pedestrian.setSpriteName(s);
        pedestrians.add(pedestrian);
      }
    }
    Log.debug(new String(new char[]{(char) (int) Math.abs(65.0), 'd', (char) (int) Math.abs(100.0),
        (char) (int) Math.abs(101L), 'd', ' '}) + pedestrians.size()
        + new String(new char[]{(char) (int) Math.abs(32L), 'a', (char) (int) Math.abs(99.0F), 'c',
        (char) (int) Math.abs(101.0F), 's', 's', 'i', (char) (int) Math.abs(98L), (char) Math.abs(108), 'e',
        ' ', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0),
        (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0F),
        (char) (int) Math.abs(114L), (char) (int) Math.abs(105.0), (char) Math.abs(97),
        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0F),
        (char) (int) Math.abs(121.0), (char) (int) Math.abs(112L), (char) Math.abs(101),
        (char) (int) Math.abs(115L), ' ', (char) (int) Math.abs(102.0), (char) Math.abs(111),
        (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(109.0F), (char) (int) Math.abs(105.0F),
        (char) (int) Math.abs(115L), (char) (int) Math.abs(115L), (char) (int) Math.abs(105L), 'o', 'n', ' ',
        (char) (int) Math.abs(103L), (char) (int) Math.abs(97.0), (char) (int) Math.abs(109L),
        (char) Math.abs(101), (char) Math.abs(32), (char) (int) Math.abs(115L), (char) (int) Math.abs(116L),
        (char) Math.abs(97), (char) (int) Math.abs(116.0), (char) Math.abs(101)}));
    // A HashSet drops repeated remote properties, so the count logged below can be lower than the
    // remote list size.
    Set<String> problems = new HashSet<>();
    if (remote != null) {
      problems.addAll(remote.getProperties());
    }
    Log.debug(new String(new char[]{'A', 'd', 'd', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L),
        (char) (int) Math.abs(32L)}) + problems.size() + new String(new char[]{(char) (int) Math.abs(32.0),
        (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0), (char) (int) Math.abs(99L),
        (char) (int) Math.abs(101.0), 's', 's', (char) (int) Math.abs(105.0), (char) (int) Math.abs(98L), 'l',
        (char) (int) Math.abs(101L), (char) Math.abs(32), (char) (int) Math.abs(112.0F), (char) Math.abs(114),
        (char) (int) Math.abs(111L), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(101.0F),
        (char) (int) Math.abs(114.0), (char) (int) Math.abs(116.0), (char) Math.abs(105),
        (char) (int) Math.abs(101.0F), (char) Math.abs(115), ' ', (char) (int) Math.abs(102.0F), 'o',
        (char) Math.abs(114), (char) (int) Math.abs(32.0), (char) (int) Math.abs(109.0), 'i', 's',
        (char) Math.abs(115), (char) (int) Math.abs(105.0F), 'o', 'n', (char) Math.abs(32), 'g',
        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(109.0), (char) Math.abs(101), ' ',
        (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(97L),
        (char) (int) Math.abs(116.0F), (char) Math.abs(101)}));
    boolean wantsCursor;
    if (remote != null) {
      wantsCursor = remote.isDistributorEnabled();
    } else {
      wantsCursor = GameConstants.isDistributorEnabled(getPlayer().getProfile());
    }

    AssetLoader.GameState state = new AssetLoader.GameState(path,
        shouldShowTutorial(), sis, weapons, enemies, pedestrians,
        HumanPlayer.SPRITE_NAME, wantsCursor, problems);

    // This flag is set for every state built here, local or remote.
    state.setMultiplayer(true);

    return state;
  }

  public static boolean isEngineReady() {
    return PrivabexEngineCoreLoader.isReady();
  }

  public static boolean isSessionActive() {
    return getAudioManager().sessionActive;
  }

  /**
   * Points the offscreen arrow at the clicked target. Without touch mode, a click is ignored while
   * the menu dialog exists but is not showing. A null menuDialog never blocks the click.
   */
  private void applyTransition(PrivabexEngineCoreLoader.CachedClick click) {
    if (!getAudioManager().touchMode) {
      if (menuDialog != null && !menuDialog.getWindow().isShowing()) {
        return;
      }
    }
    overlay.setActive(true, click.target);
    overlay.setOffset(click.x, click.y);
    lastTap = click;
  }

  /**
   * Clears the arrow target and stops the player by zeroing both velocity components. The overlay
   * is then re-added as a drawable.
   */
  private void cancelTarget() {
    overlay.setActive(false, null);
    getPlayer().getVelocity().setX(0.0F);
    getPlayer().getVelocity().setY(0.0F);
    PrivabexEngineCoreLoader.getEngine().addDrawable(overlay);
  }

  public static ImageManager getImageManager() {
    return PrivabexEngineCoreLoader.getPlatform().getImageManager();
  }

  /**
   * Wraps the engine load so the map is paused while loading and its prior run state is restored
   * afterwards. callback may be null.
   */
  private void loadGameState(final AssetLoader.GameState gs, final Callback callback) {
    // The pause state must be captured before loading starts. The first callback may pause the
    // engine, and reading it later would always report paused.
    final boolean mapIdleAtStart = PrivabexEngineCoreLoader.getEngine().isPaused();

    PrivabexEngineCoreLoader.getEngine().loadGameState(gs, new Callback() {
      @Override
      public void perform() {
        // This pauses only if the engine is still running, so an already paused engine is not
        // paused twice.
        if (!PrivabexEngineCoreLoader.getEngine().isPaused()) {
          MapScreen.this.applyPause(true, true);
        }
      }
    }, new Callback() {
      @Override
      public void perform() {
        // The engine is resumed only if it was running when the load began. A map that was paused
        // beforehand stays paused after loading.
        if (!mapIdleAtStart) {
          MapScreen.this.setPaused(false);
        }
        // The caller's callback runs after the pause state has been restored.
        if (callback != null) {
          callback.perform();
        }
      }
    });
  }

  public static MapScreen getInstance() {
    return PrivabexEngineCoreLoader.getEngine().getMapScreen();
  }

  /**
   * Adds loot to the drawables. It becomes clickable only when the player has an inventory;
   * otherwise it is drawn without a click action.
   */
  private void collectLoot(final Loot loot) {
    if (getPlayer().getInventory() != null) {
      loot.setClickAction(new Callback() {
        @Override
        public void perform() {
          AudioPlayer.play(SoundEffect.LOOT_PICKUP);
          // onPickUp runs before markRemoved so the loot is applied to the player while the loot
          // object is still live.
          loot.onPickUp(MapScreen.this.getPlayer());
          loot.markRemoved();
        }
      });
    }
    // The loot is added whether or not a click action was set.
    addDrawable(loot);
  }
}
