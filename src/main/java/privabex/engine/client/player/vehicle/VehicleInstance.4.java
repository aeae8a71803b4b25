package privabex.engine.client.player.vehicle;

import org.jbox2d.common.Vec2;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.RemoteVehicleInfo;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.geometry.Polygon;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.VehicleBodyDamageLevel;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.pathfinding.ObstacleGrid;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.Navigable;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Log;

/**
 * A vehicle on the map that tracks per-area body damage, hit sounds and drawn lights. It serves as
 * a popup anchor, a physics collision listener and an obstacle-grid shape key.
 */
public class VehicleInstance implements CharacterPopup.Anchor, MapPhysics.CollisionListener, ObstacleGrid.ShapeKey {

   private static final int SKID_QUICK_HIT_THRESHOLD = 15;
   private static final int SKID_HEAVY_HIT_THRESHOLD = 25;
   private static final int SKID_MEDIUM_HIT_THRESHOLD = 50;

   /**
    * This is static, so one render cache is shared by every vehicle instance.
    */
   static VehicleRenderCache vehicleHelper;
   private int health;
   private boolean damaged;
   private int hitCount;
   private int lastCountTime;
   private RemoteVehicleInfo remoteInfo;
   private boolean active;
   private MapPhysics.ContactData listener;
   /**
    * These are the times of the last three small-hit sounds, newest at index 0. They are not
    * ammunition counts.
    */
   private int[] ammoCounts = new int[3];
   private RectangleMutable boundsRect = new RectangleMutable();

   private Vehicle vehicle;
   private VehicleMetaData metaData;
   private BodyDamageTracker bodyDamage;

   /**
    * The damaged flag records whether lights are currently drawn. Turning on when already drawn,
    * or off when not drawn, does nothing. A null targetOrientation means every orientation.
    */
   private void switchLights(boolean turnOn, Orientation targetOrientation) {

      if (turnOn && damaged) return;
      if (!turnOn && !damaged){
         return;
      }

      // The flag ends true after drawing and false after removal. The early return below leaves it
      // unchanged.
      boolean shouldMarkAsCached = turnOn;

      if (turnOn) {
         Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), (char) (int) Math.abs(119L), 'i', 't',
                 (char) (int) Math.abs(99.0), 'h', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L),
                 (char) (int) Math.abs(103L), ' ', (char) Math.abs(108), (char) (int) Math.abs(105.0F), 'g',
                 (char) (int) Math.abs(104.0F), (char) Math.abs(116), 's', (char) (int) Math.abs(32.0),
                 (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F), (char) Math.abs(32), 'f', 'o',
                 (char) (int) Math.abs(114L), (char) Math.abs(32), (char) Math.abs(118), (char) (int) Math.abs(101L),
                 (char) (int) Math.abs(104.0), 'i', (char) (int) Math.abs(99L), (char) (int) Math.abs(108L),
                 (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0F)}) + this
                 + new String(new char[]{(char) (int) Math.abs(93L)})); //$NON-NLS$
         for (Orientation orientation : Orientation.values()) {
            // When a target is given, every other orientation is skipped.
            if (targetOrientation != null && !orientation.equals(targetOrientation)) {
               continue;
            }
            // Only orientations already in the render cache get lights. If an orientation has no
            // light positions, nothing is drawn for it.
            if (vehicleHelper.contains(this, orientation)) {
               VehicleMetaData.WheelLights lightPos = metaData.lightPositions.get(orientation);
               if (lightPos != null) {

                  ICanvas canvas = vehicleHelper.getCanvas();
                  Position position = vehicleHelper.touchAndGetPosition(this, orientation);

                  // Front lights
                  // Only draw if NOT heavily damaged
                  if (!bodyDamage.getDamageLevel(VehicleMetaData.VehicleBodyDamageArea.FRONT).equals(VehicleBodyDamageLevel.HEAVY)) {
                     drawSelectionOutline(orientation, canvas, position, lightPos.lightFrontLeft,
                             new String(new char[]{'#', (char) (int) Math.abs(102.0),
                             (char) (int) Math.abs(101L), (char) (int) Math.abs(102.0),
                             (char) (int) Math.abs(102.0), 'c', (char) (int) Math.abs(102.0F)}), false); //$NON-NLS$
                     drawSelectionOutline(orientation, canvas, position, lightPos.lightFrontRight,
                             new String(new char[]{'#', 'f', (char) (int) Math.abs(101.0F),
                             (char) (int) Math.abs(102.0), 'f', (char) Math.abs(99),
                             (char) (int) Math.abs(102.0)}), false); //$NON-NLS$
                  }

                  // Rear lights
                  // Only draw if NOT heavily damaged
                  if (!bodyDamage.getDamageLevel(VehicleMetaData.VehicleBodyDamageArea.REAR).equals(VehicleBodyDamageLevel.HEAVY)) {
                     // Rear lights pass true as the last argument, while front lights pass false.
                     drawSelectionOutline(orientation, canvas, position, lightPos.lightRearLeft,
                             new String(new char[]{'#', 'e', (char) (int) Math.abs(54L),
                             (char) (int) Math.abs(48.0), (char) (int) Math.abs(48.0F), '0',
                             (char) (int) Math.abs(48L)}), true); //$NON-NLS$
                     drawSelectionOutline(orientation, canvas, position, lightPos.lightRearRight,
                             new String(new char[]{(char) (int) Math.abs(35.0F), 'e', '6', (char) Math.abs(48),
                             (char) (int) Math.abs(48.0), (char) (int) Math.abs(48L),
                             (char) (int) Math.abs(48.0)}), true); //$NON-NLS$
                  }
               }
            }
         }
      } else {
         Log.debug(new String(new char[]{(char) (int) Math.abs(83.0), (char) Math.abs(119), (char) Math.abs(105),
                 (char) Math.abs(116), (char) (int) Math.abs(99L), (char) (int) Math.abs(104.0), 'i',
                 (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F), (char) Math.abs(32), 'l',
                 (char) (int) Math.abs(105.0F), (char) (int) Math.abs(103.0F), 'h', (char) (int) Math.abs(116.0),
                 (char) (int) Math.abs(115.0), ' ', 'o', (char) (int) Math.abs(102.0), (char) (int) Math.abs(102.0),
                 (char) (int) Math.abs(32.0F), 'f', (char) Math.abs(111), 'r', (char) Math.abs(32),
                 (char) Math.abs(118), (char) (int) Math.abs(101.0), (char) (int) Math.abs(104.0),
                 (char) (int) Math.abs(105.0F), 'c', 'l', 'e', (char) Math.abs(32), (char) Math.abs(91)}) + this
                 + new String(new char[]{(char) (int) Math.abs(93.0)})); //$NON-NLS$

         // Check current damage levels
         VehicleBodyDamageLevel frontDmg = bodyDamage.getDamageLevel(VehicleMetaData.VehicleBodyDamageArea.FRONT);
         VehicleBodyDamageLevel rearDmg = bodyDamage.getDamageLevel(VehicleMetaData.VehicleBodyDamageArea.REAR);

         // With both ends heavily damaged no lights were drawn, so there is nothing to remove
         if (frontDmg.equals(VehicleBodyDamageLevel.HEAVY) && rearDmg.equals(VehicleBodyDamageLevel.HEAVY)) {
            // In this case the flag stays true.
            return;
         }

         shouldMarkAsCached = false;
         // This drops every cached orientation of this vehicle, not only the target one.
         vehicleHelper.remove(this);
      }
      damaged = shouldMarkAsCached;
   }

   /**
    * Returns the point with the largest raw Y, and on ties the first one found. It returns null
    * for a polygon with no points. The cast fails for any Shape that is not a Polygon.
    */
   private Shape.Point findTopmostPoint(Shape polygon){
      Shape.Point rightmost = null;
      for(Shape.Point point : ((Polygon)polygon).getPoints()){
         if(rightmost == null || rightmost.getRawY() < point.getRawY()){
            rightmost = point;
         }
      }
      return rightmost;
   }

   /**
    * Returns null whenever the vehicle is stationary (speed exactly 0), so callers must handle
    * null.
    */
   private Orientation toOrientation(Vec2 vec2) {
      if (ensureNavigator().getSpeed() == 0.0) {
         return null;
      } else {
         return Orientation.fromVector(vec2.x, vec2.y);
      }
   }

   /**
    * Local control requires an active multiplayer session and a driver. The driver must not be a
    * blocked Navigable and must not be a remote player.
    */
   private boolean isLocallyControlled() {
      return MultiplayerManager.getInstance().getSession() != null &&
              getDriver() != null &&
              !(getDriver() instanceof Navigable && ((Navigable)getDriver()).isBlocked()) &&
              !(getDriver() instanceof RemotePlayerAbstract);
   }

   /**
    * Returns the point with the smallest getY, and on ties the first one found. It returns null
    * when there are no points.
    */
   private Shape.Point findBottommostPoint(Shape polygon){
      Shape.Point leftmost = null;
      for(Shape.Point point : ((Polygon)polygon).getPoints()){
         if(leftmost == null || leftmost.getY() > point.getY()){
            leftmost = point;
         }
      }
      return leftmost;
   }

   /**
    * Damage of 50 or more also takes the heavy branch, because the checks run from the highest
    * threshold down.
    */
   private void applyDamage(VehicleMetaData.VehicleBodyDamageArea hitArea, int damageAmount) {
      Log.debug(new String(new char[]{'A', 'p', 'p', (char) (int) Math.abs(108.0F), 'y', 'i', (char) Math.abs(110),
              (char) Math.abs(103), (char) (int) Math.abs(32L), (char) Math.abs(99), 'o', (char) Math.abs(108), 'l',
              (char) Math.abs(105), (char) (int) Math.abs(115.0F), (char) Math.abs(105), (char) (int) Math.abs(111.0),
              'n', (char) (int) Math.abs(32L), (char) (int) Math.abs(100L), (char) (int) Math.abs(97.0),
              (char) (int) Math.abs(109.0F), (char) (int) Math.abs(97.0F), (char) Math.abs(103), (char) Math.abs(101),
              ' ', (char) (int) Math.abs(116.0), (char) (int) Math.abs(111L), ' ', (char) (int) Math.abs(118L),
              (char) (int) Math.abs(101L), 'h', 'i', (char) (int) Math.abs(99.0), 'l', (char) (int) Math.abs(101L),
              ' '}) + metaData.type.name() + new String(new char[]{' ', '(', (char) Math.abs(104), 'e', 'a', 'l',
              (char) (int) Math.abs(116.0), 'h', ' '}) + getHealth() + new String(new char[]{(char) (int) Math.abs(41.0),
              ',', ' ', (char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F),
              (char) (int) Math.abs(97L), (char) (int) Math.abs(32.0)}) + hitArea
              + new String(new char[]{(char) (int) Math.abs(44.0F), (char) Math.abs(32), 'c', 'u',
              (char) (int) Math.abs(114.0F), (char) (int) Math.abs(114.0F), (char) Math.abs(101),
              (char) (int) Math.abs(110.0F), (char) Math.abs(116), ' ', 'h', (char) Math.abs(101),
              (char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0), (char) (int) Math.abs(116.0),
              (char) (int) Math.abs(104L), ' ', (char) Math.abs(61), (char) (int) Math.abs(32L)})
              + ((AreaHealth) bodyDamage.areaHealth.get(hitArea)).getRemaining() + new String(new char[]{(char) (int) Math.abs(32L), (char) Math.abs(105),
              (char) Math.abs(109), (char) (int) Math.abs(112.0), 'a', (char) Math.abs(99),
              (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0),
              (char) (int) Math.abs(111L), (char) (int) Math.abs(114L), 'c', (char) (int) Math.abs(101.0), ' ', '=',
              (char) Math.abs(32)}) + damageAmount + new String(new char[0]));

      // The level is read before the damage is applied, so a change of level can be detected
      // afterwards.
      VehicleBodyDamageLevel prevDmgRegion = bodyDamage.getDamageLevel(hitArea);

      AreaHealth areaHealth = (AreaHealth) bodyDamage.areaHealth.get(hitArea);
      areaHealth.applyDamage(damageAmount);

      VehicleBodyDamageLevel currentDmgRegion = bodyDamage.getDamageLevel(hitArea);
      if (damageAmount >= SKID_MEDIUM_HIT_THRESHOLD) {
         ensureNavigator().recordTapTime();
      }
      if (damageAmount >= SKID_HEAVY_HIT_THRESHOLD) {
         // The sound plays only when the vehicle is inside the viewport. The counters below are
         // updated either way.
         if (PrivabexEngineCoreLoader.getInstance().getViewportRectangle().intersects(getBounds())) {
            MapScreen.getPlatform().playSound(MapScreen.getPlatform().randomMusicTrackG());
         }
         // Reset on big hits so they are always heard immediately
         hitCount = 0;
      } else if (damageAmount >= SKID_QUICK_HIT_THRESHOLD) {
         if (PrivabexEngineCoreLoader.getInstance().getViewportRectangle().intersects(getBounds())) {
            MapScreen.getPlatform().playSound(MapScreen.getPlatform().randomMusicTrackD());
         }
         // Reset on big hits so they are always heard immediately
         hitCount = 0;
      } else {
         // Small hits only play a sound every third hit, and not too often
         int currentTime = MapScreen.getGameEngine().getTime();
         // A gap of more than 500 between small hits restarts the count, so only rapid runs of
         // hits can reach three.
         if (currentTime - lastCountTime > 500) {
            hitCount = 0;
         }
         ++hitCount;
         lastCountTime = currentTime;

         final int MAX_HIT_COUNT = 3;
         if (hitCount >= MAX_HIT_COUNT) {
            final int SFX_COOLDOWN = 700;
            final int SFX_COOLDOWN_HISTORY = 3000;
            // The first test requires more than 700 since the last sound. The second test, against
            // the third-last sound, allows at most three sounds in any 3000 window. Example: with
            // sounds at 0, 800 and 1600, a hit at 2400 is blocked because 2400 - 0 is not more
            // than 3000.
            if (currentTime - ammoCounts[0] > SFX_COOLDOWN && currentTime - ammoCounts[2] > SFX_COOLDOWN_HISTORY) {
               if (PrivabexEngineCoreLoader.getInstance().getViewportRectangle().intersects(getBounds())) {
                  MapScreen.getPlatform().playSound(MapScreen.getPlatform().randomMusicTrackJ());
               }
               // This shifts the history so index 2 always holds the third-newest play time.
               ammoCounts[2] = ammoCounts[1];
               ammoCounts[1] = ammoCounts[0];
               ammoCounts[0] = currentTime;
               // The counter resets only when a sound is allowed. A blocked third hit keeps
               // counting, so the next small hit tries again.
               hitCount = 0;
            }
         }
      }

      // All four areas are pushed to the vehicle, not just the hit one, so the entity always
      // mirrors the tracker.
      if (!prevDmgRegion.equals(currentDmgRegion)) {

         vehicle.setDamageFront(bodyDamage.getDamageLevel(VehicleMetaData.VehicleBodyDamageArea.FRONT));
         vehicle.setDamageRear(bodyDamage.getDamageLevel(VehicleMetaData.VehicleBodyDamageArea.REAR));
         vehicle.setDamageLeft(bodyDamage.getDamageLevel(VehicleMetaData.VehicleBodyDamageArea.LEFT));
         vehicle.setDamageRight(bodyDamage.getDamageLevel(VehicleMetaData.VehicleBodyDamageArea.RIGHT));

         // Overlays are drawn only once the render cache is ready. Otherwise only the entity's
         // damage fields are updated.
         if (vehicleHelper.isReady(this)) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(86.0), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(104.0F), 'i', (char) (int) Math.abs(99.0), 'l',
                    (char) (int) Math.abs(101.0F), (char) Math.abs(32), (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(114L), 'e', 'a', (char) (int) Math.abs(32.0F)}) + hitArea
                    + new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(99.0), 'h',
                    (char) Math.abs(97), 'n', (char) Math.abs(103), (char) (int) Math.abs(101.0), 'd',
                    (char) (int) Math.abs(32.0), (char) Math.abs(100), (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(109.0), 'a', (char) (int) Math.abs(103.0), (char) Math.abs(101), ' ',
                    (char) (int) Math.abs(108L), (char) Math.abs(101), (char) Math.abs(118), (char) Math.abs(101),
                    (char) Math.abs(108), (char) Math.abs(32), (char) (int) Math.abs(102.0),
                    (char) (int) Math.abs(114L), (char) Math.abs(111), (char) (int) Math.abs(109.0),
                    (char) (int) Math.abs(32.0)}) + prevDmgRegion + new String(new char[]{(char) (int) Math.abs(32L),
                    (char) Math.abs(116), (char) (int) Math.abs(111L), (char) (int) Math.abs(32.0F)}) + currentDmgRegion
                    + new String(new char[]{(char) Math.abs(44), (char) Math.abs(32), 'r', 'e',
                    (char) Math.abs(110), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(114L), 'i', 'n', (char) (int) Math.abs(103L),
                    (char) (int) Math.abs(32.0F), 'v', 'e', 'h', (char) (int) Math.abs(105L), 'c',
                    (char) Math.abs(108), (char) Math.abs(101), ' ', (char) (int) Math.abs(100L), 'a', 'm',
                    (char) Math.abs(97), 'g', (char) (int) Math.abs(101.0F)}));

            renderDamageOverlay(hitArea, currentDmgRegion, null);
            // This uses the same value as SKID_QUICK_HIT_THRESHOLD. Smaller hits that still change
            // the level get an overlay but no image load.
            if (damageAmount >= 15) {
               loadDamageImage(hitArea);
            }
         }
      }
   }
}
