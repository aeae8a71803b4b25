package privabex.engine.client.player.vehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.RemoteVehicleInfo;
import privabex.engine.client.domain.Skidmark;
import privabex.engine.client.domain.geometry.Ellipse;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.domain.map.VehicleMetaData.VehicleBodyDamageArea;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.pathfinding.ObstacleGrid;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.physics.VehicleBody2;
import privabex.engine.client.platform.BaseCanvas;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.player.RemotePedestrian;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.ui.dialog.CharacterPopup;

/**
 * A vehicle on the map.
 */
public class VehicleInstance implements CharacterPopup.Anchor, MapPhysics.CollisionListener, ObstacleGrid.ShapeKey {
    
    /**
     * Shared by all vehicles, and it must be assigned before any wheel rims are drawn.
     */
    static VehicleRenderCache vehicleHelper;
    
    private SpriteInstance bodySprite;
    private SpriteInstance leftSideSprite;
    private SpriteInstance rightSideSprite;
    private SpriteInstance wheelSprite;
    private SpriteInstance damageSprite;
    private SpriteInstance fireSprite;
    private int lastSkidSoundTime;
    private int cellY;
    private int damageStage;
    /**
     * Compared with equals when choosing which trail may start the screech.
     */
    private SkidTrail leftSkidTrail = new SkidTrail();

    private Map<Orientation, MapArea> areasByOrientation = new HashMap<>();
    private List<Skidmark> skidmarks = new ArrayList<>();
    private Object lock = new Object();
    private float scale = 1f;
    private RectangleMutable bounds2 = new RectangleMutable();
    private Position offset = new Position(0,0);
    private RectangleMutable bounds4 = new RectangleMutable();
    /**
     * Holds marks queued by the skid and impact updates.
     */
    private List<Skidmark> pendingSkidmarks = new ArrayList<>();
    private VehicleMetaData metaData;
    private int[] colorKeyPixels;

    private void addImpactSkidmark(final VehicleBody2 cycleDelegate, final Position offset) {
        // Impact marks are laid only within 500 engine time units of the last contact.
        if (MapScreen.getGameEngine().getTime() - cycleDelegate.getLastContactTime() < 500) {
            int x = getX() + offset.getRoundedX();
            int y = getY() + offset.getRoundedY();
            int dist = GeometryUtil
                    .distance(x, y, cycleDelegate.getPosition().getRoundedX(), cycleDelegate.getPosition().getRoundedY());
            // The reach shrinks as a() grows. With 60 steps per second and a() at 31, maxDist is
            // (61 - 31) / 60 * 200 = 100. Once a() reaches stepsPerSecond + 1 the reach is 0 and
            // no mark can pass the check below.
            float maxDist = ((float) (MapPhysics.stepsPerSecond + 1) - cycleDelegate.getContact().a()) / MapPhysics.stepsPerSecond * 200.0f;
            // Points within 50 of the body are skipped, so a mark only appears when maxDist is
            // above 50.
            if (dist > 50f && dist < maxDist) {
                Skidmark skidmark = new Skidmark(new Position(x, y), -1, ensureNavigator().body.h());
                // Alpha falls linearly with distance. With maxDist 100 and dist 60 it is 0.4.
                // Because dist is always above 50 and below maxDist, it stays between 0 and
                // (maxDist - 50) / maxDist.
                skidmark.setBloodAlpha((maxDist - dist) / maxDist);
                pendingSkidmarks.add(skidmark);
            }
        }
    }

    /**
     * HumanPlayer, leader Gangster, MultiplayerRemotePlayer and RemotePedestrian keep their own
     * entity id. Every other player must be an AI, or the cast throws ClassCastException.
     */
    private static RemoteVehicleInfo.RemoteVehicleOccupantInfo buildOccupantInfo(final AbstractPlayer p) {
        if (p instanceof HumanPlayer || p instanceof Gangster && ((Gangster) p).isLeaderGangster() || p instanceof MultiplayerRemotePlayer || p instanceof RemotePedestrian) {
            return new RemoteVehicleInfo.RemoteVehicleOccupantInfo(p.getEntityId(), p.getSeat());
        }
        return new RemoteVehicleInfo.RemoteVehicleOccupantInfo(MultiplayerManager.getInstance().getEntityId((AI) p), p.getSeat());
    }

    private void updateSkidmarks(final SkidTrail skidTrail, final VehicleBody2 cycleDelegate, final Position offset) {
        int speedPercent = cycleDelegate.getSpeedPercent();
        // At 35 percent speed or less, with no damage stage left, the trail ends. A trail longer
        // than 3 marks that is not already active plays the closing sound, but only if more than
        // 2000 have passed since the last skid sound.
        if (speedPercent <= 35 && damageStage <= 0) {
            if (skidTrail.skidmarks.size() > 3 && !skidTrail.active && MapScreen.getGameEngine().getTime() - lastSkidSoundTime > 2000) {
                // Sounds play only when the vehicle's bounds overlap the viewport.
                if (PrivabexEngineCoreLoader.getInstance().getViewportRectangle().intersects(getBounds())) {
                    MapScreen.getPlatform().playSound(SoundManager.hudTrackE);
                }
                skidTrail.active = true;
                // Only a locally controlled vehicle records marks in skidmarks. Pending marks are
                // queued either way.
                if (isLocallyControlled()) {
                    skidmarks.add(new Skidmark(new Position(getCenterX(), getCenterY()), true));
                }
            }
            skidTrail.reset();
        } else {
            int x = getX() + offset.getRoundedX();
            int y = getY() + offset.getRoundedY();
            // A point far from the last mark starts a new trail, so no mark bridges the gap. The
            // first mark of a new trail is not queued yet, because its angle is only known once a
            // second point arrives.
            boolean lastPosObsolete = !skidTrail.isNearLastSkidmark(x, y);
            if (lastPosObsolete) {
                skidTrail.reset();
            }
            Skidmark skidmark = skidTrail.addSkidmark(new Position(x, y));
            if (!lastPosObsolete) {
                // When the second point arrives, the first mark takes the direction to it, turned
                // by a quarter turn, and is queued ahead of the second.
                if (skidTrail.skidmarks.size() == 2) {
                    Skidmark previousSkidmark = (Skidmark) skidTrail.skidmarks.get(0);
                    previousSkidmark.setAngle(GeometryUtil.angleRadiansBetween(previousSkidmark.getPosition(), skidmark.getPosition()) - Math.PI / 2f);
                    pendingSkidmarks.add(previousSkidmark);
                }
                pendingSkidmarks.add(skidmark);
                // Only the left trail starts the screech, so a vehicle with two trails plays it
                // once. The start needs speed 40 or more (or pending damage), but trails stop only
                // at 35 or less. Speeds 36 to 39 therefore keep laying marks without starting a
                // new screech.
                if (skidTrail.equals(leftSkidTrail) && !skidTrail.active && (speedPercent >= 40 || damageStage > 0)) {
                    if (PrivabexEngineCoreLoader.getInstance().getViewportRectangle().intersects(getBounds())) {
                        MapScreen.getPlatform().playSound(MapScreen.getPlatform().getSkidSound());
                    }
                    skidTrail.active = true;
                    lastSkidSoundTime = MapScreen.getGameEngine().getTime();
                    skidmark.setPlayTireScreechInRemoteGame(true);
                }
                if (isLocallyControlled()) {
                    skidmarks.add(skidmark);
                }
            }
            // damageStage counts down once per marking step. After damage, marks keep coming at
            // low speed until it reaches 0.
            if (damageStage > 0) {
                damageStage--;
            }
        }
    }

    /**
     * Returns early when off screen. NORTH, SOUTH and any other facing draw nothing. For each of
     * the six drawn facings, metaData.wheelRims must hold a list.
     */
    private void drawWheelRims() {
        if (!isOnScreen()) {
            return;
        }
        SpriteInstance spriteInstance = null;
        if (getOrientation().equals(Orientation.EAST)) {
            spriteInstance = bodySprite;
        } else if (getOrientation().equals(Orientation.SOUTHEAST)) {
            spriteInstance = leftSideSprite;
        } else if (getOrientation().equals(Orientation.NORTHEAST)) {
            spriteInstance = rightSideSprite;
        } else if (getOrientation().equals(Orientation.WEST)) {
            spriteInstance = wheelSprite;
        } else if (getOrientation().equals(Orientation.NORTHWEST)) {
            spriteInstance = fireSprite;
        } else if (getOrientation().equals(Orientation.SOUTHWEST)) {
            spriteInstance = damageSprite;
        } else {
            return;
        }
        ICanvas canvas = vehicleHelper.getCanvas();
        Position p = vehicleHelper.getPosition(this);
        for (Ellipse f : metaData.wheelRims.get(getOrientation())) {
            // Subtracting half the sprite size centres the sprite on the ellipse point. A point at
            // x 40 with a 10-wide sprite draws at 35.
            int x = Math.round(f.getX() - spriteInstance.getSprite().getWidth() / 2);
            int y = Math.round(f.getY() - spriteInstance.getSprite().getHeight() / 2);
            // The colour replacement is set before each draw and cleared right after. The canvas
            // comes from the static helper, so leaving it set would recolour whatever is drawn
            // next.
            if (colorKeyPixels != null) {
                ((BaseCanvas) canvas).setColorReplacement(metaData.colorKeyRGB, colorKeyPixels);
            }
            spriteInstance.draw(canvas, p.getRoundedX() + x, p.getRoundedY() + y);
            if (colorKeyPixels != null) {
                ((BaseCanvas) canvas).setColorReplacement(null, null);
            }
        }
    }

    /**
     * Maps the direction of an impact, relative to the vehicle's heading, to the damaged body area.
     */
    private VehicleBodyDamageArea getDamageArea(final Orientation previousOrientation, final Orientation currentOrientation) {
        if (currentOrientation.equals(Orientation.EAST)) {
            if (previousOrientation.equals(Orientation.EAST) || previousOrientation.equals(Orientation.SOUTHEAST) || previousOrientation.equals(Orientation.NORTHEAST)) {
                return VehicleBodyDamageArea.FRONT;
            }
            if (previousOrientation.equals(Orientation.SOUTH)) {
                return VehicleBodyDamageArea.RIGHT;
            } else if (previousOrientation.equals(Orientation.WEST) || previousOrientation.equals(Orientation.SOUTHWEST) || previousOrientation.equals(Orientation.NORTHWEST)) {
                return VehicleBodyDamageArea.REAR;
            } else if (previousOrientation.equals(Orientation.NORTH)) {
                return VehicleBodyDamageArea.LEFT;
            } else {
                throw new IllegalStateException(new String(new char[] { 'U', 'n', 'h', 'a', 'n', 'd', 'l', 'e', 'd', ' ', 'o', 'r', 'i', 'e', 'n', 't', 'a', 't', 'i', 'o', 'n', ' ' })+previousOrientation);
            }
        } else if (currentOrientation.equals(Orientation.WEST)) {
            if (previousOrientation.equals(Orientation.EAST) || previousOrientation.equals(Orientation.SOUTHEAST) || previousOrientation.equals(Orientation.NORTHEAST)) {
                return VehicleBodyDamageArea.REAR;
            }
            if (previousOrientation.equals(Orientation.SOUTH)) {
                return VehicleBodyDamageArea.LEFT;
            } else if (previousOrientation.equals(Orientation.WEST) || previousOrientation.equals(Orientation.SOUTHWEST) || previousOrientation.equals(Orientation.NORTHWEST)) {
                return VehicleBodyDamageArea.FRONT;
            } else if (previousOrientation.equals(Orientation.NORTH)) {
                return VehicleBodyDamageArea.RIGHT;
            } else {
                throw new IllegalStateException(new String(new char[] { 'U', 'n', 'h', 'a', 'n', 'd', 'l', 'e', 'd', ' ', 'o', 'r', 'i', 'e', 'n', 't', 'a', 't', 'i', 'o', 'n', ' ' })+previousOrientation);
            }
        } else if (currentOrientation.equals(Orientation.NORTH)) {
            if (previousOrientation.equals(Orientation.EAST)) {
                return VehicleBodyDamageArea.RIGHT;
            } else if (previousOrientation.equals(Orientation.SOUTH) || previousOrientation.equals(Orientation.SOUTHEAST) || previousOrientation.equals(Orientation.SOUTHWEST)) {
                return VehicleBodyDamageArea.REAR;
            }
            if (previousOrientation.equals(Orientation.WEST)) {
                return VehicleBodyDamageArea.LEFT;
            } else if (previousOrientation.equals(Orientation.NORTH) || previousOrientation.equals(Orientation.NORTHWEST) || previousOrientation.equals(Orientation.NORTHEAST)) {
                return VehicleBodyDamageArea.FRONT;
            } else {
                throw new IllegalStateException(new String(new char[] { 'U', 'n', 'h', 'a', 'n', 'd', 'l', 'e', 'd', ' ', 'o', 'r', 'i', 'e', 'n', 't', 'a', 't', 'i', 'o', 'n', ' ' })+previousOrientation);
            }
        } else if (currentOrientation.equals(Orientation.SOUTH)) {
            if (previousOrientation.equals(Orientation.EAST)) {
                return VehicleBodyDamageArea.LEFT;
            }
            if (previousOrientation.equals(Orientation.SOUTH) || previousOrientation.equals(Orientation.SOUTHEAST) || previousOrientation.equals(Orientation.SOUTHWEST)) {
                return VehicleBodyDamageArea.FRONT;
            }
            if (previousOrientation.equals(Orientation.WEST)) {
                return VehicleBodyDamageArea.RIGHT;
            } else if (previousOrientation.equals(Orientation.NORTH) || previousOrientation.equals(Orientation.NORTHWEST) || previousOrientation.equals(Orientation.NORTHEAST)) {
                return VehicleBodyDamageArea.REAR;
            } else {
                throw new IllegalStateException(new String(new char[] { 'U', 'n', 'h', 'a', 'n', 'd', 'l', 'e', 'd', ' ', 'o', 'r', 'i', 'e', 'n', 't', 'a', 't', 'i', 'o', 'n', ' ' })+previousOrientation);
            }
        } else if (currentOrientation.equals(Orientation.NORTHEAST)) {
            if (previousOrientation.equals(Orientation.NORTHEAST) || previousOrientation.equals(Orientation.NORTH) || previousOrientation.equals(Orientation.EAST)) {
                return VehicleBodyDamageArea.FRONT;
            }
            if (previousOrientation.equals(Orientation.SOUTHEAST)) {
                return VehicleBodyDamageArea.RIGHT;
            } else if (previousOrientation.equals(Orientation.SOUTHWEST) || previousOrientation.equals(Orientation.SOUTH) || previousOrientation.equals(Orientation.WEST)) {
                return VehicleBodyDamageArea.REAR;
            }
            if (previousOrientation.equals(Orientation.NORTHWEST)) {
                return VehicleBodyDamageArea.LEFT;
            } else {
                throw new IllegalStateException(new String(new char[] { 'U', 'n', 'h', 'a', 'n', 'd', 'l', 'e', 'd', ' ', 'o', 'r', 'i', 'e', 'n', 't', 'a', 't', 'i', 'o', 'n', ' ' })+previousOrientation);
            }
        } else if (currentOrientation.equals(Orientation.NORTHWEST)) {
            if (previousOrientation.equals(Orientation.SOUTHEAST) || previousOrientation.equals(Orientation.EAST) || previousOrientation.equals(Orientation.SOUTH)) {
                return VehicleBodyDamageArea.REAR;
            } else if (previousOrientation.equals(Orientation.SOUTHWEST)) {
                return VehicleBodyDamageArea.LEFT;
            } else if (previousOrientation.equals(Orientation.NORTHWEST) || previousOrientation.equals(Orientation.WEST) || previousOrientation.equals(Orientation.NORTH)) {
                return VehicleBodyDamageArea.FRONT;
            } else if (previousOrientation.equals(Orientation.NORTHEAST)) {
                return VehicleBodyDamageArea.RIGHT;
            } else {
                throw new IllegalStateException(new String(new char[] { 'U', 'n', 'h', 'a', 'n', 'd', 'l', 'e', 'd', ' ', 'o', 'r', 'i', 'e', 'n', 't', 'a', 't', 'i', 'o', 'n', ' ' })+previousOrientation);
            }
        } else if (currentOrientation.equals(Orientation.SOUTHEAST)) {
            if (previousOrientation.equals(Orientation.SOUTHEAST) || previousOrientation.equals(Orientation.EAST) || previousOrientation.equals(Orientation.SOUTH)) {
                return VehicleBodyDamageArea.FRONT;
            } else if (previousOrientation.equals(Orientation.SOUTHWEST)) {
                return VehicleBodyDamageArea.RIGHT;
            } else if (previousOrientation.equals(Orientation.NORTHWEST) || previousOrientation.equals(Orientation.WEST) || previousOrientation.equals(Orientation.NORTH)) {
                return VehicleBodyDamageArea.REAR;
            } else if (previousOrientation.equals(Orientation.NORTHEAST)) {
                return VehicleBodyDamageArea.LEFT;
            } else {
                throw new IllegalStateException(new String(new char[] { 'U', 'n', 'h', 'a', 'n', 'd', 'l', 'e', 'd', ' ', 'o', 'r', 'i', 'e', 'n', 't', 'a', 't', 'i', 'o', 'n', ' ' })+previousOrientation);
            }
        } else if (currentOrientation.equals(Orientation.SOUTHWEST)) {
            if (previousOrientation.equals(Orientation.SOUTHWEST) || previousOrientation.equals(Orientation.SOUTH) || previousOrientation.equals(Orientation.WEST)) {
                return VehicleBodyDamageArea.FRONT;
            }
            if (previousOrientation.equals(Orientation.NORTHWEST)) {
                return VehicleBodyDamageArea.RIGHT;
            } else if (previousOrientation.equals(Orientation.NORTHEAST) || previousOrientation.equals(Orientation.NORTH) || previousOrientation.equals(Orientation.EAST)) {
                return VehicleBodyDamageArea.REAR;
            }
            if (previousOrientation.equals(Orientation.SOUTHEAST)) {
                return VehicleBodyDamageArea.LEFT;
            } else {
                throw new IllegalStateException(new String(new char[] { 'U', 'n', 'h', 'a', 'n', 'd', 'l', 'e', 'd', ' ', 'o', 'r', 'i', 'e', 'n', 't', 'a', 't', 'i', 'o', 'n', ' ' })+previousOrientation);
            }
        } else {
            // A currentOrientation outside the eight compass directions throws with no message.
            throw new IllegalStateException();
        }
    }
    
}
