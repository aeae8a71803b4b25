/*
 * An ejected shell casing: the constructor picks a launch angle, distance and vertical arc from
 * the player's weapon and facing, then kicks a small Box2D body. Each tick advances the arc. When
 * the arc reads 0 and the body has nearly stopped, tick hands a static PlacedSprite copy to
 * MapScreen and marks the casing removed. Both casing kinds share one static sprite sheet holding
 * 36 rotations each, built once on the core loader's task queue; draw does nothing until it is
 * ready. The clip's y follows the arc while physics moves the casing across the ground.
 */
package privabex.engine.client.sprite;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.dispatch.WorkerProxyRef;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.resource.WeaponSpriteSet;
import privabex.engine.client.sprite.effect.PlacedSprite;
import privabex.engine.client.sprite.effect.PositionedObject;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.Transition;

public class ShellCasing implements Drawable.DrawableAnimatedAndRemovable, Drawable.Sizable {

  /**
   * Shared by every casing; loading stops a second build from being queued while loaded is still
   * false.
   */
  private static PlatformBitmap rifleCasingImage;
  private static PlatformBitmap shotgunCasingImage;
  private static ICanvas spriteSheet;
  private static boolean loading;
  private static boolean loaded;

  private boolean removed;
  /**
   * Reused and overwritten by each getClip call, so callers must not keep the returned rectangle.
   */
  private RectangleMutable bounds = new RectangleMutable();
  WeaponType weaponType;
  /**
   * Top-left position in map pixels, rewritten by PhysicsBody.syncPosition through setOffsetX and
   * setOffsetY.
   */
  private int screenX;
  private int screenY;
  private int groundOffset;
  /**
   * Replaced by the completion callbacks, so it passes through three successive transitions.
   */
  Transition fallTransition;
  private PhysicsBody physics;

  private static void loadAssets() {
    if (!loaded && !loading) {
      loading = true;
      ImageManager imageManager = PrivabexEngineCoreLoader.getPlatform().getImageManager();
      String path;
      path = new String(new char[]{'/', 'g', 'f', (char) (int) Math.abs(120L), (char) (int) Math.abs(47.0),
          (char) (int) Math.abs(103.0), (char) (int) Math.abs(102L), (char) (int) Math.abs(120L),
          (char) Math.abs(95), (char) (int) Math.abs(117L), 'n', (char) (int) Math.abs(112.0F),
          (char) (int) Math.abs(97.0), (char) (int) Math.abs(99L), (char) (int) Math.abs(107.0),
          (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0), '/', 'u', (char) (int) Math.abs(110L),
          (char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0F), 'k',
          (char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(45.0), (char) (int) Math.abs(117.0F),
          (char) (int) Math.abs(105.0F), (char) (int) Math.abs(47L), (char) (int) Math.abs(99L), 'a',
          (char) (int) Math.abs(114L), (char) Math.abs(116), (char) Math.abs(114), 'i',
          (char) (int) Math.abs(100.0F), (char) (int) Math.abs(103.0), (char) Math.abs(101),
          (char) Math.abs(45), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(105.0),
          (char) (int) Math.abs(115L), (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0),
          (char) (int) Math.abs(108L), '.', (char) Math.abs(112), (char) (int) Math.abs(110L), 'g'});
      rifleCasingImage = imageManager.getReady(path);
      shotgunCasingImage = PrivabexEngineCoreLoader.getPlatform().getImageManager()
          .getReady(new String(new char[]{'/', (char) (int) Math.abs(103L), 'f', 'x', (char) (int) Math.abs(47.0F),
          (char) (int) Math.abs(103L), 'f', (char) Math.abs(120), (char) (int) Math.abs(95L),
          (char) (int) Math.abs(117.0), (char) (int) Math.abs(110L), (char) Math.abs(112),
          (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0), 'k', (char) (int) Math.abs(101.0),
          (char) (int) Math.abs(100L), '/', (char) (int) Math.abs(117.0), 'n', (char) (int) Math.abs(112.0F),
          (char) (int) Math.abs(97.0), 'c', (char) (int) Math.abs(107L), 'e', 'd', (char) Math.abs(45), 'u',
          'i', (char) (int) Math.abs(47.0F), (char) Math.abs(99), (char) Math.abs(97), 'r',
          (char) Math.abs(116), 'r', (char) (int) Math.abs(105L), 'd', (char) (int) Math.abs(103L), 'e',
          (char) (int) Math.abs(45L), 's', (char) Math.abs(104), (char) (int) Math.abs(111L),
          (char) (int) Math.abs(116.0F), (char) (int) Math.abs(103.0), (char) (int) Math.abs(117.0),
          (char) (int) Math.abs(110L), '.', 'p', 'n', (char) Math.abs(103)}));
      // 60 by 120: six 10 px columns by six rows per casing kind, rifle above and shotgun below.
      spriteSheet = PrivabexEngineCoreLoader.getPlatform().createCanvas(60, 120, true, false);
      // Pre-render both casing images at 36 rotations; the shotgun frames start at y 60
      PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
        @Override
        public void perform() {

          for (int angle = 0; angle < 360; angle += 10) {
            // Frame angle/10 goes to column (angle%60)/10 and row angle/60. Angle 70 gives x 10, y
            // 10, which is frame 7 at column 1, row 1, the cell draw reads back.
            int x = angle % spriteSheet.getWidth();
            int y = (angle / spriteSheet.getWidth()) * 10;
            spriteSheet.save();
            // Moves to the cell centre so the rotation turns the image about its middle.
            spriteSheet.translate(x + 5, y + 5);
            spriteSheet.rotate(Math.PI * angle / 180);

            // Zero at 0 and 180 degrees; it grows from there, divided by 90.
            double resizeFactor = Math.min(GeometryUtil.angularDistance(angle, 0), GeometryUtil.angularDistance(angle, 180)) / 90;

            double widthOverHeight = 0.88F;
            // Equals h*(1 - 0.12*f): f 0 keeps full height, and f 1 with h 10 gives 8.8, rounded
            // to 9.
            int newHeight = (int) Math.round(rifleCasingImage.getHeight() * resizeFactor * widthOverHeight + (rifleCasingImage.getHeight() - rifleCasingImage.getHeight() * resizeFactor));

            spriteSheet.drawImage(rifleCasingImage,
                          0 - rifleCasingImage.getWidth() / 2,
                          0 - newHeight / 2,
                          rifleCasingImage.getWidth(),
                          newHeight);

            spriteSheet.restore();
          }
          for (int angle = 0; angle < 360; angle += 10) {
            int x = angle % spriteSheet.getWidth();
            // Same layout, offset 60 px down for the shotgun frames.
            int y = (angle / spriteSheet.getWidth()) * 10 + 60;
            spriteSheet.save();
            spriteSheet.translate(x + 5, y + 5);
            spriteSheet.rotate(angle * Math.PI / 180);

            double resizeFactor = Math.min(GeometryUtil.angularDistance(angle, 0), GeometryUtil.angularDistance(angle, 180)) / 90;

            double widthOverHeight = 0.88F;
            int newHeight = (int) Math.round(shotgunCasingImage.getHeight() * resizeFactor * widthOverHeight + (shotgunCasingImage.getHeight() - shotgunCasingImage.getHeight() * resizeFactor));

            spriteSheet.drawImage(shotgunCasingImage,
                          0 - shotgunCasingImage.getWidth() / 2,
                          0 - newHeight / 2,
                          shotgunCasingImage.getWidth(),
                          newHeight);

            spriteSheet.restore();
          }
          // Set only after both loops, so isLoading and draw wait for a complete sheet.
          loaded = true;
          loading = false;
        }
      });
    }
  }

  public ShellCasing(final AbstractPlayer player) {
    loadAssets();

    weaponType = player.getWeaponType();
    Orientation orientation = player.getOrientation();
    Position position = WeaponSpriteSet.getFirePosition(weaponType, player.getOrLoadResource(), orientation);
    // Vertical centre of the player's hit bounds minus the weapon's hold y for EAST; the arc
    // starts from this value.
    final int startY = player.getHitBounds().getMinY2() + player.getHitBounds().getHeight() / 2 - WeaponSpriteSet.getHoldPosition(player.getWeaponType(), player.getOrLoadResource(), Orientation.EAST).getRoundedY();
    // The clip is still 10 wide here, so the casing is centred on the fire position: minus 5.
    screenX = player.getX() + position.getRoundedX() - getClip().getWidth() / 2;
    screenY = player.getY() + position.getRoundedY() - getClip().getHeight() / 2;
    groundOffset = player.getElevation();
    final boolean isShotgun = weaponType.equals(WeaponType.SHOTGUN);

    // The player's orientation turned clockwise twice; the launch angle and the body's starting
    // rotation come from it.
    int angle = orientation.rotateClockwise().rotateClockwise().getDegrees();
    final int travel;
    final int duration;
    final float radius;
    final int launchAngle;

    final double distance;
    if (isShotgun) {
      // Shotgun: a random offset within about ±15 degrees, distance 4 to 6, travel (15 to 25) *
      // distance/6. Distance 6 with a mid random gives 20. Radius later becomes the linear
      // damping.
      launchAngle = (int) (Math.random() * 30 - 15) + angle;
      distance = (Math.random() * 2 + 4);
      travel = (int) ((Math.random() * 10 + 15) * (distance / 6));
      duration = 12;
      radius = 4;
    }
    else {
      // Rifle: about ±10 degrees, a longer travel of (30 to 55) * distance/6, a longer duration
      // and lighter damping.
      launchAngle = (int) (Math.random() * 20 - 10) + angle;
      distance = (Math.random() * 2 + 4);
      travel = (int) ((Math.random() * 25 + 30) * (distance / 6));
      duration = 20;
      radius = 2;
    }
    // First stage eases from startY up by travel; the callback chain then eases down to 0 and
    // finally runs a short stage from 0 to travel/5.
    fallTransition = new Transition(startY, startY + travel, duration, 0, Easing.QUAD_OUT);
    fallTransition.setOnComplete(new Callback() {
      @Override
      public void perform() {
        fallTransition = new Transition(startY + travel, 0, duration, 0, Easing.QUAD_IN);
        fallTransition.setOnComplete(new Callback() {
          @Override
          public void perform() {
            // The landing sound needs a player not shooting (its shots would drown it), a collision object at the casing's
            // centre, and the player inside the viewport padded by 2.5 viewport sizes on each
            // side. Example: an 800 wide viewport is padded 2000 per side.
            if (PrivabexEngineCoreLoader.getPlatform().currentTimeMillis() - AbstractPlayer.getInstanceCounter() > 500 && !player.isShootingAnimationActive()) {
              // The test point is the casing's clip centre in map pixels.
              if (hasObstacleAt(getX() + getClip().getMinX2() + getClip().getWidth() / 2, getY() + getClip().getMinY2() + getClip().getHeight() / 2)) {
                Rectangle viewportRectangle = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
                int horizontalPadding = (int) (viewportRectangle.getWidth() * 2.5F);
                int verticalPadding = (int) (viewportRectangle.getHeight() * 2.5F);
                if (player.getBounds().intersectsRectangle(viewportRectangle.getMinX2() - horizontalPadding, viewportRectangle.getMinY2() - verticalPadding, viewportRectangle.getWidth() + horizontalPadding * 2, viewportRectangle.getHeight() + verticalPadding * 2)) {
                  // The sound is picked from the casing's own weapon type, fixed at creation.
                  if (weaponType.equals(WeaponType.SHOTGUN)) {
                    PrivabexEngineCoreLoader.getPlatform().getSoundManager().playSound("sound/fx/cartridge-shotgun.mp3");
                  }
                  else {
                    PrivabexEngineCoreLoader.getPlatform().getSoundManager().playSound("sound/fx/cartridge-pistol.mp3");
                  }
                }
              }
            }
            // Runs whether or not a sound played.
            fallTransition = new Transition(0, travel / 5, duration / 2, 1, Easing.QUAD_OUT);
          }

          /**
           * True over hard ground: a ground damagable area (cement, metal) under the point.
           */
          private boolean hasObstacleAt(int x, int y) {
            // Scans every damagable area of the current sector and stops at the first ground area
            // holding the point.
            for (MapArea.DamagableArea area : MapScreen.getInstance().getMap().getSectorData().metadataObjects.damagableAreas) {
              if (area.isGround() && area.getShape().containsPoint(x, y)) {
                return true;
              }
            }
            return false;
          }
        });
      }
    });

    // Adjusts the base body once and caches it, so later getBody calls reuse the same
    // configuration. The collision filter bits, lower friction and damping are set here; the body
    // is turned to angle, not launchAngle.
    physics = new PhysicsBody(this) {
      private Body cachedBody;

      @Override
      public Body getBody() {
        if (cachedBody == null) {
          cachedBody = super.getBody();
          cachedBody.getFixtureList().getFilterData().categoryBits = 32;
          cachedBody.getFixtureList().getFilterData().maskBits = 21;
          cachedBody.getFixtureList().setFriction(0.25f);
          cachedBody.setLinearDamping(radius);
          cachedBody.setAngularDamping(1);
          cachedBody.setTransform(cachedBody.getPosition(), (float) Math.toRadians(angle));
        }
        return cachedBody;
      }

      @Override
      boolean filterActive(boolean allowNonCollidable) {
        // Always active, so syncPosition keeps the body enabled whatever flag it is given.
        return true;
      }
    };

    synchronized (WorkerProxyRef.proxyClass) {
      // A vector of length distance in the launchAngle direction. Multiplying by mass makes the
      // impulse change the velocity by exactly that vector.
      Position position1 = GeometryUtil.offsetPosition(new Position(0, 0), launchAngle, distance);
      Vec2 vec = new Vec2(position1.getX(), position1.getY()).mul(physics.getBody().getMass());
      physics.getBody().applyLinearImpulse(vec, physics.getBody().getWorldCenter());
      // A random spin between -0.2 and 0.2, scaled by mass.
      physics.getBody().applyAngularImpulse(((float) (0.2F - Math.random() * 0.4F)) * physics.getBody().getMass());
    }
  }

  @Override
  public void setOffsetX(int x) {
    screenX = x;
  }

  @Override
  public boolean isLoading() {
    // True for every casing until the shared sheet is built.
    return !loaded;
  }

  @Override
  public void setOffsetY(int y) {
    screenY = y;
  }

  @Override
  public Rectangle getClip() {
    // A 10 by 10 box whose top sits 5 above the arc value: value 20 gives y 15. Before the arc
    // exists, y is 0.
    bounds.setBounds(0, (int) (fallTransition == null ? 0 : fallTransition.getValue() - 5), 10, 10);
    return bounds;
  }

  @Override
  public int getDepth() {
    return getY() - groundOffset;
  }

  @Override
  public void update() {
    MapScreen.getInstance().getGameState().destroyBody(physics.getBody());
  }

  @Override
  public DrawableAnimatedType getType() {
    return DrawableAnimatedType.CARTRIDGE;
  }

  @Override
  public int getHeight() {
    // The arc height plus the 10 px box, so the copy's size covers the raised casing.
    return (int) (fallTransition.getValue() + getClip().getHeight());
  }

  @Override
  public int getWidth() {
    return getClip().getWidth();
  }

  @Override
  public int getX() {
    return screenX;
  }

  @Override
  public int getY() {
    return screenY;
  }

  public PhysicsBody getPhysics() {
    return physics;
  }

  @Override
  public boolean isRemoved() {
    return removed;
  }

  @Override
  public void tick() {
    fallTransition.step();
    // Settles only once, when the arc reads exactly 0 and the pixel speed is under 0.2.
    if (!removed && fallTransition.getValue() == 0 && getPhysics().getSpeed() < 0.2) {

      // The copy draws through this casing's draw, so it uses the body's rotation when the copy is
      // drawn.
      PositionedObject casing = new PlacedSprite(new MapInstanceAbstract.DeformationGraphic(new MapInstanceAbstract.DeformationGraphicDrawCallback() {

        @Override
        public void draw(ICanvas canvas, int offsetX, int offsetY, Rectangle viewport) {
          ShellCasing.this.draw(canvas, offsetX, offsetY, viewport, -1, -1);
        }

        @Override
        public int getHeight() {
          return ShellCasing.this.getHeight();
        }

        @Override
        public int getWidth() {
          return ShellCasing.this.getWidth();
        }

      }), screenX, screenY, groundOffset);
      // Depth is the current tick plus 30000.
      casing.setDepth(PrivabexEngineCoreLoader.getPlatform().getCurrentTick() + 30000);
      MapScreen.getInstance().addEffect(casing);
      // Prevents another copy on later ticks.
      removed = true;
    }
  }

  @Override
  public void appendIdentity(StringBuilder identityBuilder) { }

  @Override
  public void draw(ICanvas canvas, int offsetX, int offsetY, Rectangle viewport, int canvasCenterX, int canvasCenterY) {
    if (!loaded) {
      return;
    }
    // Pick the pre-rendered frame closest to the body's rotation
    int angle = Math.min(35, (int) Math.round(((((int) Math.toDegrees(getPhysics().getBody().getAngle()) - 90.0) % 360.0 + 360.0) % 360.0) / 10.0));
    // Frame 27 gives column 3 (x 30) and row 4 (y 40), matching the cell built for angle 270.
    int x = (angle % 6) * getClip().getWidth();
    int y = (angle / 6) * getClip().getHeight();
    if (weaponType.equals(WeaponType.SHOTGUN)) {
      // Shotgun frames lie in the lower half of the sheet.
      y += 60;
    }
    CanvasDrawer.drawCanvasRegionScaled(spriteSheet, canvas, offsetX, offsetY, x, y, getClip().getWidth(), getClip().getHeight(), viewport, 100, 1.0);
  }
}
