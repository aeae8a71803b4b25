package privabex.engine.client.map;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.multiplayer.MultiplayerSession;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.LoadedImage;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.RemotePlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SoundPlayer;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.damage.Effect;
import privabex.engine.client.ui.dialog.tutorial.TutorialHitTarget;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StringUtil;

public abstract class MapInstanceAbstract {

    /**
     * Result of one trajectory. On every return path at most one of ricochetPosition and
     * propOrCharacter is set, and edgeOfRange is always set.
     */
    private static class TrajectoryHit{
        private Position ricochetPosition;
        private Position propOrCharacter;
        private int elevation;

        /**
         * This is set only after construction, and only for a direct character hit.
         */
        private boolean characterHitWasKilled;
        private AbstractPlayer character;
        private Position edgeOfRange;
        private int edgeOfRangeElevation;
        private TrajectoryHit(Position ricochetPosition, Position propOrCharacter, int elevation, AbstractPlayer character, VehicleInstance vehicleWithCharacterInside, Position edgeOfRange, int edgeOfRangeElevation){
            this.ricochetPosition = ricochetPosition;
            this.propOrCharacter = propOrCharacter;
            this.elevation = elevation;
            this.character = character;
            this.edgeOfRange = edgeOfRange;
            this.edgeOfRangeElevation = edgeOfRangeElevation;
        }
    }

    /**
     * Strongly typed data type for area intersections
     * 
     */
    public static class AreaIntersection{
        public MapArea area;
        public Position intersection;
        public Integer elevation;
        public AreaIntersection(MapArea area, Position intersection, Integer elevation){
            this.area = area;
            this.intersection = intersection;
            this.elevation = elevation;
        }
    }

    /** Remote players currently on the map, by id */
    private Map<Long, RemotePlayerAbstract> remotePlayers = Collections.unmodifiableMap(new HashMap<>());
    /** Query object for the current map */
    private MapQueryAbstract mapQuery;
    private MapMetadata metadata;
    private Gangster primaryGangster;
    private Gangster secondaryGangster;
    private Rectangle bounds;
    @Deprecated private boolean legacyFlag;
    private List<MapQueryAbstract.ElevationAreaAndShape>elevationAreas;
    private List<MapQueryAbstract.ElevationAreaAndShape>elevationShapes;
    private boolean active;
    /**
     * Multiplayer session data used when loading a multiplayer map.
     */
    MultiplayerSession multiplayerSession;
    private HumanPlayer humanPlayer;
    protected MapSectorData sectorData;


    /**
     * This class does not override equals, so instances compare by identity.
     */
    public static class CharacterAndHitPosition{
        private AbstractPlayer hit;
        private Position hitPositionMap;
        private int hitElevation;
        private CharacterAndHitPosition(AbstractPlayer hit, Position hitPositionMap, int hitElevation) {
            super();
            this.hit = hit;
            this.hitPositionMap = hitPositionMap;
            this.hitElevation = hitElevation;
        }
    }

    /**
     * Works out where one shot from the shooter toward the destination ends, and applies its
     * effects along the way: injury, vehicle damage, prop hits, wall deformation and tutorial
     * completion. The steps run in a fixed order. The path is clipped to the viewport, then
     * candidate targets are filtered, then a blocking area can shorten the path, then the tutorial
     * target is checked, then characters and shields, then ricochet areas. Each step uses the
     * endpoint left by the one before. The caller's target list is never modified, and a null list
     * disables character checks.
     */
    private TrajectoryHit calculateTrajectoryHit(final AbstractPlayer shooter, int destinationMapX, int destinationMapY, int shooterOriginalElevation, List<AbstractPlayer> potentialTargetsList ){
        Position relativeMuzzleFlashPoint = shooter.getSprites().getMuzzle(shooter.getWeapon(), shooter.getOrientation());
        int originXAbsolute = shooter.getX() + relativeMuzzleFlashPoint.getX();
        int originYAbsolute = shooter.getY() + relativeMuzzleFlashPoint.getY();
        // The same 29 offset is added to Y for trajectory points and to Z for heights throughout
        // this method. Every +29 and −29 below relies on it staying the same.
        int originZAbsolute = shooterOriginalElevation + 29;

        Position rendererIntersectionProbeRecycled = new Position(0, 0);
        Position viewportLocalPlayerRecycled = new Position(0, 0);
        Position viewportIntersectionRecycled = new Position(0, 0);

        RectangleMutable viewportScratch = new RectangleMutable();

        // Round bullet at renderer's viewport first
        double angle = GeometryUtil.angleBetween(destinationMapX, destinationMapY, originXAbsolute, originYAbsolute);
        // angleBetween takes the destination first and the origin second, and the probe starts at
        // the shifted origin Y.
        GeometryUtil.projectPoint(originXAbsolute, originYAbsolute + 29, angle, 1600, rendererIntersectionProbeRecycled);
        //distance param is arbitrary, just want to force the
        //hit location beyond this viewport
        int rendererProbeEndXArbitrary = rendererIntersectionProbeRecycled.getX();
        int rendererProbeEndYArbitrary = rendererIntersectionProbeRecycled.getY();

        // Start hit detection with renderer's viewport so we
        // don't let the bullet hit characters not on the screen
        viewportScratch.copyFrom(PrivabexEngineCoreLoader.getEngine().getViewportRectangle());
        // The viewport is shifted down by the same elevation + 29 that the origin Y is shifted by,
        // so both are compared in one coordinate space.
        viewportScratch.offset(0, shooter.getElevation() + 29);

        GeometryUtil.clipSegmentToRectangle(originXAbsolute, originYAbsolute + 29, rendererProbeEndXArbitrary, rendererProbeEndYArbitrary, viewportScratch, viewportLocalPlayerRecycled, viewportIntersectionRecycled);
        // clipSegmentToRectangle signals "no intersection" with Integer.MIN_VALUE in the X of its
        // output positions. The first output holds the first crossing and the second output holds
        // the second crossing.
        if(viewportLocalPlayerRecycled.getX() == Integer.MIN_VALUE){
            //none, or no valid ones because x/y is beyond the location of the source bullet,
            //simply project the point out 800px instead
            viewportScratch.copyFrom(viewportScratch);
            viewportScratch.shrink(1);
            // With the viewport shrunk by 1, an origin still inside it must produce a crossing, so
            // a missing one is a state error rather than something to recover from.
            if (viewportScratch.intersects(originXAbsolute, originYAbsolute + 29, 1, 1)){
                throw new IllegalStateException("No intersections between trajectory and viewport, source=" + originXAbsolute + "/" + originYAbsolute+", viewportReduced=["+viewportScratch+"], beyond="+rendererProbeEndXArbitrary+"/"+rendererProbeEndYArbitrary);
            }
            // The fallback projects from the destination, not the origin, 800 px along the same
            // angle.
            GeometryUtil.projectPoint(destinationMapX, destinationMapY + 29, angle, 800, viewportLocalPlayerRecycled);
        }else if (viewportIntersectionRecycled.getX() != Integer.MIN_VALUE){
            //we have two intersections, one in, one out
            //check for edge case, that we're not hitting something behind ourself
            viewportScratch.copyFrom(viewportScratch);
            viewportScratch.shrink(1);
            if (viewportScratch.intersects(originXAbsolute, originYAbsolute + 29, 1, 1)){
                throw new IllegalStateException("Multiple intersections between trajectory and viewport ("+viewportLocalPlayerRecycled+", "+viewportIntersectionRecycled+"), source=" + originXAbsolute + "/" + originYAbsolute+", viewportReduced=["+viewportScratch+"], beyond="+rendererProbeEndXArbitrary+"/"+rendererProbeEndYArbitrary);
            }
            // Two crossings mean the path enters and leaves the viewport, and the farther crossing
            // is kept as the exit. Example: crossings 100 px and 500 px from the origin keep the
            // 500 px one.
            if (GeometryUtil.squaredDistanceTo(viewportLocalPlayerRecycled, originXAbsolute, originYAbsolute + 29) < GeometryUtil.squaredDistanceTo(viewportIntersectionRecycled, originXAbsolute, originYAbsolute + 29)){
                viewportLocalPlayerRecycled.set(viewportIntersectionRecycled.getX(), viewportIntersectionRecycled.getY());
            }
        }
        int bulletPathEndpointCorrectedAbsoluteX = viewportLocalPlayerRecycled.getX();
        int bulletPathEndpointCorrectedAbsoluteY = viewportLocalPlayerRecycled.getY();

        // When the shooter's elevation changed since firing began, the viewport clip is redone
        // from an origin raised by the current elevation. The earlier endpoint is kept so the
        // correction below can measure how far X moved.
        if (shooter.getElevation() != shooterOriginalElevation) {
            // For localplayer changing vertical elevation in the air, we need to project the trajectory straight out
            // This is because the actual projection goes downwards with elevation and the final aim with the crosshair
            // becomes more and more offset
            int raisedOriginYAbsolute = originYAbsolute - shooter.getElevation();
            GeometryUtil.projectPoint(originXAbsolute, raisedOriginYAbsolute + 29, GeometryUtil.angleBetween(destinationMapX, destinationMapY - shooterOriginalElevation, originXAbsolute, raisedOriginYAbsolute), 1600, rendererIntersectionProbeRecycled);
            rendererProbeEndXArbitrary = rendererIntersectionProbeRecycled.getX();
            rendererProbeEndYArbitrary = rendererIntersectionProbeRecycled.getY();
            Rectangle viewportUnscaled = PrivabexEngineCoreLoader.getEngine().getViewportRectangle();
            GeometryUtil.clipSegmentToRectangle(originXAbsolute, raisedOriginYAbsolute + 29, rendererProbeEndXArbitrary, rendererProbeEndYArbitrary, viewportUnscaled, viewportLocalPlayerRecycled, viewportIntersectionRecycled);
            if(viewportLocalPlayerRecycled.getX() == Integer.MIN_VALUE){
                //none, or no valid ones because x/y is beyond the location of the source bullet,
                //simply project the point out 800px instead
                viewportScratch.copyFrom(viewportUnscaled);
                viewportScratch.shrink(1);
                if (viewportScratch.intersects(originXAbsolute, originYAbsolute + 29, 1, 1)){
                    throw new IllegalStateException("No intersections between trajectory and viewport, source=" + originXAbsolute + "/" + originYAbsolute+", viewportReduced=["+viewportScratch+"], beyond="+rendererProbeEndXArbitrary+"/"+rendererProbeEndYArbitrary);
                }
                GeometryUtil.projectPoint(destinationMapX, destinationMapY + 29, angle, 800, viewportLocalPlayerRecycled);
            }else if (viewportIntersectionRecycled.getX() != Integer.MIN_VALUE){
                //we have two intersections, one in, one out
                //check for edge case, that we're not hitting something behind ourself
                viewportScratch.copyFrom(viewportUnscaled);
                viewportScratch.shrink(1);
                if (viewportScratch.intersects(originXAbsolute, originYAbsolute + 29, 1, 1)){
                    throw new IllegalStateException("Multiple intersections between trajectory and viewport ("+viewportLocalPlayerRecycled+", "+viewportIntersectionRecycled+"), source=" + originXAbsolute + "/" + originYAbsolute+", viewportReduced=["+viewportScratch+"], beyond="+rendererProbeEndXArbitrary+"/"+rendererProbeEndYArbitrary);
                }
                if (GeometryUtil.squaredDistanceTo(viewportLocalPlayerRecycled, originXAbsolute, originYAbsolute + 29) < GeometryUtil.squaredDistanceTo(viewportIntersectionRecycled, originXAbsolute, originYAbsolute + 29)){
                    viewportLocalPlayerRecycled.set(viewportIntersectionRecycled.getX(), viewportIntersectionRecycled.getY());
                }
            }

            // If we are jumping up against terrain, estimate the new Y value manually to get some z-axis detection
            int deltaX = destinationMapX - originXAbsolute;
            // A vertical shot has no slope to follow, so the endpoint is left as it was.
            if (deltaX != 0){
                int deltaY = destinationMapY - originYAbsolute;
                int vpX = viewportLocalPlayerRecycled.getX() - bulletPathEndpointCorrectedAbsoluteX;
                int oldOriginY = bulletPathEndpointCorrectedAbsoluteY;
                // Extends the endpoint along the original aim slope by however far the raised
                // projection moved X. Example: deltaX 200, deltaY -100, vpX 40 gives round(40 *
                // -100 / 200) = -20, so Y moves up 20 and X moves by 40.
                int newOriginY = oldOriginY + Math.abs(Math.round((float)vpX * deltaY / deltaX)) * (deltaY < 0 ? -1 : 1);
                bulletPathEndpointCorrectedAbsoluteY = newOriginY;
                bulletPathEndpointCorrectedAbsoluteX += vpX;
            }
        }

        // Slope of the trajectory
        float trajSlope = Math.abs((destinationMapY - originYAbsolute) / (float)(destinationMapX - originXAbsolute));
        int shooterZAbsolute = shooter.getElevation() + 29;
        int edgeOfViewportAbsoluteZ = shooter.getElevation() + 29;

        // Adjust for trajectory elevation when elevating/descending and firing
        if (shooter.getElevation() != shooterOriginalElevation) {
            // The endpoint Z is interpolated along the trajectory only while elevation is
            // changing. Otherwise it stays at shooter elevation + 29.
            edgeOfViewportAbsoluteZ = MapQueryAbstract.getElevationAtTrajectoryPoint(shooter.getFootLocationX(), shooter.getFootLocationY(),
                    shooter.getElevation() + 29, destinationMapX, destinationMapY + 29, originZAbsolute, new Position(bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY));
        }

        CharacterAndHitPosition characterAndHitPositionViaVehicle = null;
        if(potentialTargetsList != null){
            // Works on a copy so the removals below never touch the caller's list.
            potentialTargetsList = new ArrayList<>(potentialTargetsList);
        }
        if(potentialTargetsList != null){
            Iterator<AbstractPlayer>ii = potentialTargetsList.iterator();
            while(ii.hasNext()){
                AbstractPlayer potentialTarget = ii.next();

                //check for blinking on remote players
                if(potentialTarget instanceof RemotePlayer && potentialTarget.isBlinking()){
                    Logger2.info("Remote player is blinking so ignore shot collision check, remote = ["+potentialTarget+"]");
                    ii.remove();
                }else if ( //check for targettable 
                        shooter.getFightWith(potentialTarget) == null && 
                        !potentialTarget.getPositionRectangleTargetableArea().intersectsWith(new Rectangle(destinationMapX, destinationMapY, 1, 1))
                ){
                    if(shooter instanceof HumanPlayer){
                        if(potentialTarget instanceof Gangster && ((Gangster)potentialTarget).isWorker()){
                            // equalsOrBothNull treats two characters on foot as sharing a vehicle,
                            // so a worker near an on-foot player is skipped as well.
                            if(!shooter.getFights().isEmpty() || StringUtil.equalsOrBothNull(shooter.getVehicle(), potentialTarget.getVehicle())){
                                //workers shouldn't jump in the middle of player's fights!
                                ii.remove();
                                continue;
                            }
                        }

                        if(potentialTarget instanceof RemotePlayer && ((RemotePlayer)potentialTarget).isOnNonHostileMission()){
                            ii.remove();
                            continue;
                        }
                    }

                    // A worker shooter never hits the human player or a remote player on a
                    // non-hostile mission.
                    if((shooter instanceof Gangster) && ((Gangster)shooter).isWorker()){
                        if(potentialTarget instanceof HumanPlayer){
                            ii.remove();
                            continue;
                        }
                        if(potentialTarget instanceof RemotePlayer && ((RemotePlayer)potentialTarget).isOnNonHostileMission()){
                            ii.remove();
                            continue;
                        }
                    }
                }
            }
            // While the shooter is in any fight, enemies not in a fight at all are dropped, unless
            // the noAggro setting is on.
            if(!shooter.getFights().isEmpty()){
                ii = potentialTargetsList.iterator();
                while(ii.hasNext()){
                    AbstractPlayer potentialTarget = ii.next();
                    if (potentialTarget instanceof privabex.engine.client.player.Enemy){
                        if(shooter.getFightWith(potentialTarget) == null && potentialTarget.getFights().isEmpty() && !PrivabexEngineCoreLoader.getSettings().noAggro){
                            ii.remove();
                        }
                    }
                }
            }
            ii = potentialTargetsList.iterator();
            while(ii.hasNext()){
                AbstractPlayer potentialTarget = ii.next();
                // Dead characters still inside a vehicle are never hit.
                if (potentialTarget.isDead() && potentialTarget.getVehicle() != null){
                    ii.remove();
                }
            }
        }

        MapQueryAbstract mqa = getQuery();

        // Check for blocking areas (buildings, walls, etc.)
        AreaIntersection blockingAreaHit = mqa.getBlockingArea(shooter.getFootLocationX(),
                shooter.getFootLocationY(), shooter.getElevation() + 29,
                bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY, edgeOfViewportAbsoluteZ,
                shooter.getVehicle() == null ? null : new VehicleInstance[]{shooter.getVehicle()}, false, 1, 1);

        AreaIntersection impactingBlockingAreaIntersection = null;

        if(blockingAreaHit != null){
            Position blockingAreaCollisionPosition = blockingAreaHit.intersection;
            if(blockingAreaHit.area instanceof VehicleInstance.BlockingAreaVehicle){
                Logger2.info("Shot blocked by vehicle");
                VehicleInstance vehicle = ((VehicleInstance.BlockingAreaVehicle)blockingAreaHit.area).getVehicle();

                //a character inside the occupied vehicle is hit at the vehicle's blocking point
                CharacterAndHitPosition characterInVehicle;
                // The character is hit through the vehicle only when the vehicle is occupied and
                // the intersecting character is inside this same vehicle. The hit position and
                // elevation are the vehicle's blocking point, not the character's.
                if(
                        (vehicle.getDriver() != null || vehicle.isOccupied()) 
                        && (characterInVehicle = mqa.getIntersectingCharacter(shooter.getFootLocationX(), shooter.getFootLocationY(), shooter.getElevation() + 29, bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY, edgeOfViewportAbsoluteZ, shooter, potentialTargetsList)) != null
                        && vehicle.equals(characterInVehicle.hit.getVehicle())
                ){
                    characterAndHitPositionViaVehicle = new CharacterAndHitPosition(characterInVehicle.hit, blockingAreaHit.intersection, blockingAreaHit.elevation);
                }else{
                    characterAndHitPositionViaVehicle = null;
                }

                // The spread divides by the slope, so vertical and horizontal trajectories keep
                // the exact blocking point.
                if(trajSlope != 0 && trajSlope != Float.NEGATIVE_INFINITY && trajSlope != Float.POSITIVE_INFINITY && trajSlope != Float.NaN){
                    // Ricochet from a random point near the impact, within the bullet's width along the trajectory
                    int rangeOfRandom = Math.min(blockingAreaHit.area.getShapeWidth(), Math.round(29 / trajSlope/*width of bullet*/));
                    if (rangeOfRandom != 0){
                        int newShotX;
                        int newShotY;

                        int counter = 0;
                        do{
                            //increment X first by random, then use calc to get Y
                            int randomPositionX = (int)Math.round(Math.random() * rangeOfRandom);
                            int randomPositionY = Math.min(blockingAreaHit.area.getShapeHeight(), Math.round(randomPositionX*trajSlope));
                            if (originXAbsolute > destinationMapX){
                                newShotX = blockingAreaCollisionPosition.getX() - randomPositionX;
                            }else{
                                newShotX = blockingAreaCollisionPosition.getX() + randomPositionX;
                            }
                            if (originYAbsolute > destinationMapY){
                                newShotY = blockingAreaCollisionPosition.getY() - randomPositionY;
                            }else{
                                newShotY = blockingAreaCollisionPosition.getY() + randomPositionY;
                            }
                            counter++;
                            // retry until the point differs from the origin and lies inside the blocking area
                        }while(counter <= 100 && !((newShotX != originXAbsolute || newShotY != originYAbsolute + 29) && blockingAreaHit.area.getShape().contains(newShotX, newShotY)));

                        // The random point is taken only when found in fewer than 100 attempts;
                        // otherwise the original blocking intersection stays.
                        if (counter < 100){
                            Logger2.info("originalx="+originXAbsolute+", originaly="+(originYAbsolute + 29)+", newx="+newShotX+", newy="+newShotY+".");
                            blockingAreaCollisionPosition = new Position(newShotX, newShotY);
                        }else{
                            Logger2.warn("problem calculating ricochet trajectory");
                        }
                    }
                }
            }else if(blockingAreaHit.area.getShape() instanceof Rectangle && blockingAreaCollisionPosition.getY() >= ((blockingAreaHit.area.getShapeY() + blockingAreaHit.area.getShapeHeight()) - 2)){
                // Shot hit the south facade; find where it meets the top, left or right edge behind it
                Logger2.info("Shot blocked by southfacing facade, finding opposing edge");

                Rectangle southWall = (Rectangle)blockingAreaHit.area.getShape();
                blockingAreaCollisionPosition = GeometryUtil.segmentIntersection(originXAbsolute, originYAbsolute + 29,
                        bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY, southWall.getX(), southWall.getY(),
                        southWall.getX() + southWall.getWidth(), southWall.getY());
                if(blockingAreaCollisionPosition != null){
                    Logger2.info("Blocked at top edge");
                }
                // The left edge is tested only when the shooter is right of it, and the right edge
                // only when the shooter is left of it.
                if(blockingAreaCollisionPosition == null && originXAbsolute > southWall.getX()){
                    blockingAreaCollisionPosition = GeometryUtil.segmentIntersection(originXAbsolute, originYAbsolute + 29,
                            bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY, southWall.getX(), southWall.getY(),
                            southWall.getX(), southWall.getY() + southWall.getHeight());

                    if(blockingAreaCollisionPosition != null){
                        Logger2.info("Blocked at left edge");
                    }
                }
                if(blockingAreaCollisionPosition == null && originXAbsolute < southWall.getX() + southWall.getWidth()){
                    blockingAreaCollisionPosition = GeometryUtil.segmentIntersection(originXAbsolute, originYAbsolute + 29,
                            bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY,
                            southWall.getX() + southWall.getWidth(), southWall.getY(),
                            southWall.getX() + southWall.getWidth(), southWall.getY() + southWall.getHeight());

                    if(blockingAreaCollisionPosition != null){
                        Logger2.info("Blocked at right edge");
                    }
                }

                if(blockingAreaCollisionPosition == null && blockingAreaHit.area.getShape().contains(bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY)){
                    blockingAreaCollisionPosition = new Position(bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY);
                    Logger2.info("Blocked at viewport edge");
                }
                // Remembering the blocking area here lets the ricochet filter below drop areas
                // whose bottom edge is far from this one's.
                if(blockingAreaCollisionPosition != null){
                    //if this southern edge calculation worked, treat it as the intersecting
                    //blocking area due to needing to define trajectory height (flat ground)
                    impactingBlockingAreaIntersection = blockingAreaHit;
                }else{
                    Logger2.info("Could not let shot pass through southern edge of blocking area, no opposing edge found");
                    blockingAreaCollisionPosition = blockingAreaHit.intersection;
                }

            }

            Logger2.info("Shot blocked at " + blockingAreaCollisionPosition.getX() + ", " + blockingAreaCollisionPosition.getY());

            int collisionEndpointX, collisionEndpointY;
            collisionEndpointX = blockingAreaCollisionPosition.getX();
            collisionEndpointY = blockingAreaCollisionPosition.getY();
            // From here on the path ends at the blocking point, so later character and ricochet
            // checks only see what lies before it.
            bulletPathEndpointCorrectedAbsoluteX = collisionEndpointX;
            bulletPathEndpointCorrectedAbsoluteY = collisionEndpointY;

            if (shooter.getElevation() != shooterOriginalElevation) {
                // The Z value is recomputed for the shortened endpoint, under the same
                // elevation-change rule as above.
                edgeOfViewportAbsoluteZ = MapQueryAbstract.getElevationAtTrajectoryPoint(shooter.getFootLocationX(), shooter.getFootLocationY(),
                        shooter.getElevation() + 29, destinationMapX, destinationMapY + 29, originZAbsolute, new Position(bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY));
            }
        }


        // This end is used in every result below and is changed afterwards only by a shield block.
        Position edgeOfRangeAtShotsEnd = new Position(bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY);

        /**
         * We know exactly where their gonna shoot on the map for the tutorial.
         * Ensure OK location for them to shoot in word
         */

        if(PrivabexEngineCore.getInstance().getTutorialTarget() != null){
            final TutorialHitTarget.TutorialTarget tutorialTarget = PrivabexEngineCore.getInstance().getTutorialTarget();
            int bottomRightX = tutorialTarget.getX() + tutorialTarget.getWidth();
            int bottomRightY = tutorialTarget.getY() + tutorialTarget.getHeight();
            int topLeftX = tutorialTarget.getX();
            int topLeftY = tutorialTarget.getY();
            int actualFiringPositionY = originYAbsolute;
            int bulletPathX = bulletPathEndpointCorrectedAbsoluteX;
            int bulletPathY = bulletPathEndpointCorrectedAbsoluteY - 29;
            // The path is tested against both diagonals of the tutorial target. The test uses the
            // unshifted origin Y and an endpoint moved back by 29.
            if(
                    GeometryUtil.segmentIntersection(topLeftX, topLeftY, bottomRightX, bottomRightY, originXAbsolute, actualFiringPositionY, 
                            bulletPathX, bulletPathY) != null 
                    || GeometryUtil.segmentIntersection(topLeftX, topLeftY + tutorialTarget.getHeight(),
                            tutorialTarget.getX() + tutorialTarget.getWidth(), tutorialTarget.getY(), originXAbsolute, actualFiringPositionY, bulletPathX, bulletPathY) != null
            ){
                Logger2.info("Tutorial target hit by trajectory");

                final String pathImpactTile = (humanPlayer.getX() < tutorialTarget.getX()) ?
                        "/gfx/effects/glassbreaking_east___w70_h70_n15.png" 
                        : "/gfx/effects/glassbreaking_west___w70_h70_n15.png"; 

                // The sound, step completion, hit flag and effect run only once the impact image
                // is ready. The hit result itself is returned immediately.
                PrivabexEngineCore.getPlatform().getImageManager().onReady(pathImpactTile, new ImageManager.ImageCallback() {

                    @Override
                    public void perform(LoadedImage image) {

                        SoundPlayer.play(SoundManager.SOUND_GLASS_BREAKING);
                        PrivabexEngineCore.getInstance().getTutorial().getCurrentStep().setCompleted();
                        tutorialTarget.setHit();

                        int x = tutorialTarget.getX() + tutorialTarget.getWidth() / 2;
                        int y = tutorialTarget.getY() + tutorialTarget.getHeight() / 2;

                        Sprite impactSprite = new Sprite(image, 0.5f);

                        Effect e = new Effect(new SpriteInstance(impactSprite), x, y, null);

                        // When the player is right of the target, the effect is moved left by the
                        // sprite width.
                        if(humanPlayer.getX() > tutorialTarget.getX()){
                            e.setX((x - impactSprite.getWidth()));
                        }

                        PrivabexEngineCore.getInstance().addAnimatedDrawable(e);
                    }
                });

                // The target centre is shifted by 29 to match the other shifted hit positions.
                Position tutorialTargetWithBoundingBoxAdjusted = new Position(tutorialTarget.getX() + tutorialTarget.getWidth()/2, 
                        tutorialTarget.getY() + tutorialTarget.getHeight()/2 + 29);
                
                // A tutorial hit ends the shot early, so no character, shield or ricochet checks
                // follow.
                return new TrajectoryHit(null, tutorialTargetWithBoundingBoxAdjusted, 
                        shooter.getElevation() == shooterOriginalElevation ? shooterZAbsolute : 
                            MapQueryAbstract.getElevationAtTrajectoryPoint(shooter.getFootLocationX(), shooter.getFootLocationY(),
                                shooter.getElevation() + 29, destinationMapX, destinationMapY + 29, originZAbsolute, tutorialTargetWithBoundingBoxAdjusted),
                        null, null, edgeOfRangeAtShotsEnd, edgeOfViewportAbsoluteZ);
            }
        }

        CharacterAndHitPosition collisionAgainstHumanoidCenteredTarget = null;
        if (potentialTargetsList  != null && !potentialTargetsList.isEmpty()){
            // Character intersection runs only when candidates remain after filtering.
            collisionAgainstHumanoidCenteredTarget = mqa.getIntersectingCharacter(
                    originXAbsolute, originYAbsolute+29, shooterZAbsolute, 
                    bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY, edgeOfViewportAbsoluteZ, 
                    shooter, potentialTargetsList);
        }

        //did not hit a human, but may have hit something in the vehicle
        if (collisionAgainstHumanoidCenteredTarget == null && characterAndHitPositionViaVehicle != null){
            collisionAgainstHumanoidCenteredTarget = characterAndHitPositionViaVehicle;
        }

        if (collisionAgainstHumanoidCenteredTarget != null){
            AbstractPlayer targetHitViaBulletPath = collisionAgainstHumanoidCenteredTarget.hit;

            //check for a shield between the shooter and the target
            boolean blockedByShield = false;
            // The shield is searched between the shooter's feet and the character's hit point,
            // before the body is damaged.
            AreaIntersection hitShieldLocation = mqa.getShieldPosition(shooter.getFootLocationX(), shooter.getFootLocationY(), shooter.getElevation() + 29,
                    collisionAgainstHumanoidCenteredTarget.hitPositionMap.getX(), collisionAgainstHumanoidCenteredTarget.hitPositionMap.getY(), 
                    collisionAgainstHumanoidCenteredTarget.hitElevation);

            //test against shield before the body, if the shield is hit then the bullet will not hit the body
            if (hitShieldLocation != null){
                ShieldEfficiency shieldEfficiency = shooter.getShieldEfficiency(targetHitViaBulletPath, hitShieldLocation.area);
                int shieldEfficiencyPercent = shieldEfficiency.getEfficiencyPercent();
                Logger2.info("Shield in trajectory, efficiency = " + shieldEfficiencyPercent + ", target = " + targetHitViaBulletPath);

                // The efficiency is a block chance in percent. Example: 75 blocks about three
                // shots in four.
                if (Math.random() < shieldEfficiencyPercent / 100.0f){

                    blockedByShield = true;

                    Logger2.info("Shot blocked by shield at " + collisionAgainstHumanoidCenteredTarget.hitPositionMap.getX() + ", " + collisionAgainstHumanoidCenteredTarget.hitPositionMap.getY());
                    shieldEfficiency.addShot();

                    //"hit" the shield
                    int collisionEndpointX, collisionEndpointY;
                    collisionEndpointX = collisionAgainstHumanoidCenteredTarget.hitPositionMap.getX();
                    collisionEndpointY = collisionAgainstHumanoidCenteredTarget.hitPositionMap.getY();
                    bulletPathEndpointCorrectedAbsoluteX = collisionEndpointX;
                    bulletPathEndpointCorrectedAbsoluteY = collisionEndpointY;
                    // On a block the path ends at the hit point. With no early return, the shot
                    // then falls through to ricochet selection.
                    edgeOfViewportAbsoluteZ = collisionAgainstHumanoidCenteredTarget.hitElevation;
                    edgeOfRangeAtShotsEnd = new Position(bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY);
                    //aim the rest of the trajectory at the shield
                    destinationMapX = hitShieldLocation.area.getShape().getBoundingBox().getMiddleX();
                    destinationMapY = hitShieldLocation.area.getShape().getBoundingBox().getMiddleY();
                }
            }

            if(!blockedByShield){

                VehicleInstance hitVehicle = null;
                // CharacterAndHitPosition does not override equals, so this is an identity check.
                // It is true only when the hit came from the vehicle fallback just above, not from
                // a direct character intersection.
                if(collisionAgainstHumanoidCenteredTarget.equals(characterAndHitPositionViaVehicle)){
                    VehicleInstance vehicle = targetHitViaBulletPath.getVehicle();
                    List<AreaIntersection> areasIntersectingBulletTrajectory = new ArrayList<>();
                    // Damage areas are looked up under the vehicle's current damage key, and null
                    // means the vehicle has none. Only the first intersecting area is hit.
                    List<?> damageAreas = vehicle.getDamageAreas().get(vehicle.getDamageAreaKey());
                    if(damageAreas != null){
                        mqa.hitWithRetry(damageAreas.toArray(new MapArea.DamagableArea[damageAreas.size()]),
                                originXAbsolute, originYAbsolute+29, shooterZAbsolute,
                                bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY, edgeOfViewportAbsoluteZ,
                                1, 1, false, false, false, 
                                areasIntersectingBulletTrajectory, new RectangleMutable());

                        if(!areasIntersectingBulletTrajectory.isEmpty()){
                            AreaIntersection intersection = areasIntersectingBulletTrajectory.get(0);
                            VehicleInstance.DamagableAreaVehicle vehicleDamageAreaHit = (VehicleInstance.DamagableAreaVehicle) intersection.area;
                            vehicleDamageAreaHit.hit(intersection.intersection, shooter, true);
                        }
                    }

                    hitVehicle = vehicle;
                }

                boolean skipBulletForPedestrianWithVehicle = false;
                if(targetHitViaBulletPath instanceof Pedestrian){
                    if(((Pedestrian)targetHitViaBulletPath).getVehicle() != null){
                        // A pedestrian inside a vehicle takes a hit only once its hit count
                        // reaches its threshold. Each shot adds 1, or with a 33% chance a random 1
                        // up to the remaining gap. Example: threshold 10 and count 4 add 1 to 6.
                        int magicAddedIncrement = 1;

                        //33% of the time, increase the hit count by a random amount up to the remaining threshold;
                        //the pedestrian inside the vehicle takes no damage until the hit count is reached
                        if(Math.random() < 0.33){
                            magicAddedIncrement = 
                                    (int) Math.max(1, Math.round(Math.random() * (((Pedestrian)targetHitViaBulletPath).getHitThreshold() - ((Pedestrian)targetHitViaBulletPath).getHitCount())));
                        }

                        Logger2.info("Increasing pedestrian driver hit count by " + magicAddedIncrement + " (was " + ((Pedestrian)targetHitViaBulletPath).getHitCount() + "/"+((Pedestrian)targetHitViaBulletPath).getHitThreshold()+")");
                        for(int i = 0; i < magicAddedIncrement; i++){
                            ((Pedestrian)targetHitViaBulletPath).incrementHitCount();
                        }
                        // Below the threshold the shot passes on to the ricochet checks as if no
                        // character were hit.
                        if(((Pedestrian)targetHitViaBulletPath).getHitCount() < ((Pedestrian)targetHitViaBulletPath).getHitThreshold()){
                            skipBulletForPedestrianWithVehicle = true;
                            //treat as if no hit until hit threshold reached
                            Logger2.info("Skipping hit on pedestrian inside vehicle, below threshold");
                        }
                    }
                }

                boolean skipBecauseSliding = false;
                if(shooter instanceof HumanPlayer){
                    // When canTarget returns true for the human player, the shot returns a
                    // ricochet position 90% of the way to the hit point. No injury is applied.
                    skipBecauseSliding = ((HumanPlayer)shooter).canTarget(targetHitViaBulletPath);
                    if(skipBecauseSliding){
                        //deflect the bullet short of the target instead of hitting it
                        Position userSourcePosition = new Position(originXAbsolute, originYAbsolute + 29);
                        int distanceToTracer = (int) GeometryUtil.distanceBetween(collisionAgainstHumanoidCenteredTarget.hitPositionMap, userSourcePosition);
                        float actualTracerDistance = GeometryUtil.distance(originXAbsolute, originYAbsolute + 29, collisionAgainstHumanoidCenteredTarget.hitPositionMap.getX(), collisionAgainstHumanoidCenteredTarget.hitPositionMap.getY()) * 0.9f;
                        Position relativeDestinationTracer = GeometryUtil.movePoint(userSourcePosition, distanceToTracer, actualTracerDistance);
                        int destinationTracerAbsZ;
                        if (shooter.getElevation() == shooterOriginalElevation) {
                            destinationTracerAbsZ = shooterZAbsolute;
                        } else {
                            destinationTracerAbsZ = MapQueryAbstract.getElevationAtTrajectoryPoint(shooter.getFootLocationX(), shooter.getFootLocationY(),
                                    shooter.getElevation() + 29, destinationMapX, destinationMapY + 29, originZAbsolute, relativeDestinationTracer);
                        }
                        return new TrajectoryHit(relativeDestinationTracer, null, destinationTracerAbsZ , null, hitVehicle, edgeOfRangeAtShotsEnd, edgeOfViewportAbsoluteZ);

                    }
                }
                if(!skipBulletForPedestrianWithVehicle && !skipBecauseSliding){
                    Position correctedAgainstPlayerCenteredCoordinates = collisionAgainstHumanoidCenteredTarget.hitPositionMap;
                    if(PrivabexEngineCore.isLoaded()){
                        Logger2.info("Adjusting hit position in worker to match renderer position");
                    }
                    // Injury is applied here, and its fatal flag is carried on the result.
                    boolean hitWasFatal = applyInjuryAndCheckDeath(shooter, targetHitViaBulletPath, collisionAgainstHumanoidCenteredTarget.hitPositionMap, collisionAgainstHumanoidCenteredTarget.hitElevation);

                    TrajectoryHit hit = new TrajectoryHit(null, correctedAgainstPlayerCenteredCoordinates, collisionAgainstHumanoidCenteredTarget.hitElevation,
                            targetHitViaBulletPath, hitVehicle, edgeOfRangeAtShotsEnd, edgeOfViewportAbsoluteZ);
                    hit.characterHitWasKilled = hitWasFatal;
                    return hit;
                }

            }

        }

        // Check for impacting ricochet areas (windows, vehicles, etc)
        List<AreaIntersection> impactingMixedRicochetIntersections = mqa._intersectingRicochetAreasMixedTrajectories;
        if(impactingMixedRicochetIntersections == null){
            mqa._intersectingRicochetAreasMixedTrajectories = new ArrayList<AreaIntersection>();
        }else{
            impactingMixedRicochetIntersections.clear();
        }

        List<AreaIntersection> mixedIntersections = mqa._intersectingRicochetAreasMixedTrajectories;
        mixedIntersections.addAll(mqa.getIntersectingRicochetAreas(originXAbsolute, originYAbsolute + 29, shooterZAbsolute, bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY, edgeOfViewportAbsoluteZ, true, false));
        // The first query shifts both ends by 29 and the second leaves them unshifted, each with
        // its own flag pair. Results from both go into one list, so the same area can appear
        // twice.
        mixedIntersections.addAll(mqa.getIntersectingRicochetAreas(originXAbsolute, originYAbsolute, shooterZAbsolute, bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY - 29, edgeOfViewportAbsoluteZ, false, true));
        impactingMixedRicochetIntersections = mixedIntersections;

        //when in a fight, drop the areas lying in front of the fight enemy,
        //need to shoot through these walls sometimes to get their enemy
        if(impactingMixedRicochetIntersections != null && !impactingMixedRicochetIntersections.isEmpty() && shooter instanceof HumanPlayer){
            if(!((HumanPlayer)shooter).getFights().isEmpty()){
                Iterator<AreaIntersection> ii = impactingMixedRicochetIntersections.iterator();
                while(ii.hasNext()){
                    AreaIntersection aaai = ii.next();
                    if(!aaai.area.getShape().contains(destinationMapX, destinationMapY)){
                        int distanceToBestFightEnemy = Integer.MAX_VALUE;
                        // The fight list is iterated under the shooter's fight lock.
                        synchronized(shooter.getLockFights()){
                            for(AbstractPlayer.Fight f : ((HumanPlayer)shooter).getFights()){
                                if(GeometryUtil.isLineInBox(originXAbsolute, originYAbsolute + 29, f.getEnemy().getAnchorX(), f.getEnemy().getAnchorY(), aaai.area.getShape().getBoundingBox())
                                ){
                                    distanceToBestFightEnemy = Math.min(distanceToBestFightEnemy, GeometryUtil.distance(shooter.getX(), shooter.getY(), f.getEnemy().getX(), f.getEnemy().getY()));
                                }
                            }
                        }

                        if(distanceToBestFightEnemy < Integer.MAX_VALUE){
                            // The nearest corner is picked per axis independently. Example: origin
                            // X 50 and an area spanning 100..200 give X 100.
                            int closestX = Math.abs(originXAbsolute - aaai.area.getShapeX()) 
                                    < Math.abs(originXAbsolute - (aaai.area.getShapeX() + aaai.area.getShapeWidth())) ? 
                                            aaai.area.getShapeX() : aaai.area.getShapeX() + aaai.area.getShapeWidth();

                            int closestY = Math.abs(originYAbsolute + 29 - aaai.area.getShapeY()) 
                                    < Math.abs(originYAbsolute + 29 - (aaai.area.getShapeY() + aaai.area.getShapeHeight())) ? 
                                            aaai.area.getShapeY() : aaai.area.getShapeY() + aaai.area.getShapeHeight();

                            if(GeometryUtil.distance(shooter.getX(), shooter.getY(), closestX, closestY) < distanceToBestFightEnemy){
                                ii.remove();
                            }
                        }
                    }
                }
            }
        }

        int minRange = Integer.MAX_VALUE;

        if(impactingMixedRicochetIntersections != null){
            // The nearest area with an elevation height acts as a wall. Any area whose nearest
            // corner is farther than it is dropped.
            AreaIntersection closest = null;
            //find the closest area that has an elevation height
            for(AreaIntersection aai : impactingMixedRicochetIntersections){
                if(aai.area instanceof MapArea.HasElevationHeight){
                    int distance = 
                            GeometryUtil.distance(originXAbsolute, originYAbsolute + 29,
                                    Math.abs(originXAbsolute - aai.area.getShapeX()) 
                                    < Math.abs(originXAbsolute - (aai.area.getShapeX() + aai.area.getShapeWidth())) ? 
                                            aai.area.getShapeX() : aai.area.getShapeX() + aai.area.getShapeWidth(),

                                            Math.abs(originYAbsolute + 29 - aai.area.getShapeY()) 
                                            < Math.abs(originYAbsolute + 29 - (aai.area.getShapeY() + aai.area.getShapeHeight())) ? 
                                                    aai.area.getShapeY() : aai.area.getShapeY() + aai.area.getShapeHeight());
                    if(distance < minRange){
                        closest = aai;
                        minRange = distance;
                    }
                }
            }
            Iterator<AreaIntersection> ii = impactingMixedRicochetIntersections.iterator();
            while(ii.hasNext()){
                AreaIntersection aai = ii.next();
                if(closest != null){
                    int distanceFromCurrentCollided = 
                            GeometryUtil.distance(originXAbsolute, originYAbsolute + 29,
                                    Math.abs(originXAbsolute - aai.area.getShapeX()) 
                                    < Math.abs(originXAbsolute - (aai.area.getShapeX() + aai.area.getShapeWidth())) ? 
                                            aai.area.getShapeX() : aai.area.getShapeX() + aai.area.getShapeWidth(),

                                            Math.abs(originYAbsolute + 29 - aai.area.getShapeY()) 
                                            < Math.abs(originYAbsolute + 29 - (aai.area.getShapeY() + aai.area.getShapeHeight())) ? 
                                                    aai.area.getShapeY() : aai.area.getShapeY() + aai.area.getShapeHeight());
                    if(distanceFromCurrentCollided > minRange){
                        //is past a colliding ricochet surface that has an elevation entry
                        ii.remove();
                        continue;
                    }
                }
                // Areas not containing the destination are dropped in three cases. One is when
                // they contain the origin. Another is when they lie within 100 px of the feet on
                // both axes, unless they are custom deformations. The last is when their bottom
                // edge differs from the south-facade blocking area's by more than half that area's
                // height.
                if (!aai.area.getShape().contains(destinationMapX, destinationMapY)){
                    if(aai.area.getShape().contains(originXAbsolute, originYAbsolute + 29)){
                        ii.remove();
                    }else{
                        int absX = shooter.getFootLocationX() < aai.intersection.getX() ? aai.intersection.getX() : shooter.getFootLocationX();
                        int oppositeFootX= shooter.getFootLocationX() < aai.intersection.getX() ? shooter.getFootLocationX() : aai.intersection.getX();

                        int absY = shooter.getFootLocationY() < aai.intersection.getY() ? aai.intersection.getY() : shooter.getFootLocationY();
                        int oppositeFootY = shooter.getFootLocationY() < aai.intersection.getY() ? shooter.getFootLocationY() : aai.intersection.getY();

                        if(absX - oppositeFootX < 100 && absY - oppositeFootY < 100 && !(aai.area instanceof MapArea.DamagableAreaCustomDeformation)){
                            ii.remove();
                        }else if(impactingBlockingAreaIntersection != null){
                            if(Math.abs((aai.area.getShapeY() + aai.area.getShapeHeight()) - (impactingBlockingAreaIntersection.area.getShapeY()  + impactingBlockingAreaIntersection.area.getShapeHeight())) > impactingBlockingAreaIntersection.area.getShapeHeight() / 2){
                                ii.remove();
                            }
                        }
                    }
                }
            }
        }

        if(impactingMixedRicochetIntersections != null && !impactingMixedRicochetIntersections.isEmpty()){
             //-- Pick ricochet target --
            Logger2.info("trajectory, picking between "+impactingMixedRicochetIntersections.size()+" target areas");

            // Choose something that has the player destination included
            AreaIntersection targetMatchingDestination = null;
            for (AreaIntersection entry : impactingMixedRicochetIntersections){
                if (entry.area.getShape().contains(destinationMapX, destinationMapY)){
                    targetMatchingDestination = entry;
                    break;
                }
            }

            
            // Was nothing found that matches the player destination?
            // Choose a ricochet position on the custom deformations
            if(targetMatchingDestination == null){
                for(AreaIntersection shapeAndArea : impactingMixedRicochetIntersections){
                    if(shapeAndArea.area instanceof MapArea.DamagableAreaCustomDeformation){
                        if(!sectorData.customDamageAreasAlreadyHit.contains(shapeAndArea.area.getShape())){
                            targetMatchingDestination = shapeAndArea;
                            break;
                        }
                    }
                }
            }

            if(targetMatchingDestination == null){
               //pick randomly
                targetMatchingDestination =
                    impactingMixedRicochetIntersections.get((int) Math.round(Math.random() * (impactingMixedRicochetIntersections.size() - 1)));
            }

            if(targetMatchingDestination != null){
                Position hitPoint = new Position(targetMatchingDestination.intersection.getX(),targetMatchingDestination.intersection.getY());

                // Props and vehicle damage areas return a prop-or-character position. Other
                // surfaces return a ricochet position.
                if(targetMatchingDestination.area instanceof MapArea.PropDamagableArea){
                    hitProp((MapArea.PropDamagableArea)targetMatchingDestination.area, hitPoint, targetMatchingDestination.elevation);
                    return new TrajectoryHit(null, hitPoint, targetMatchingDestination.elevation, null, null, edgeOfRangeAtShotsEnd, edgeOfViewportAbsoluteZ);
                }else if(targetMatchingDestination.area instanceof VehicleInstance.DamagableAreaVehicle){
                    ((VehicleInstance.DamagableAreaVehicle)targetMatchingDestination.area).hit(hitPoint, shooter, false);
                    return new TrajectoryHit(null, hitPoint, targetMatchingDestination.elevation, null, ((VehicleInstance.DamagableAreaVehicle)targetMatchingDestination.area).getVehicle(), edgeOfRangeAtShotsEnd, edgeOfViewportAbsoluteZ);
                }else{
                    //do hit right now
                    applyHitDeformation(shooter, targetMatchingDestination.intersection.getX(), targetMatchingDestination.intersection.getY(), targetMatchingDestination.elevation - 29);
                    //shift the destination to its render position
                    targetMatchingDestination.intersection.offset(0, 29);
                    return new TrajectoryHit(targetMatchingDestination.intersection, null, targetMatchingDestination.elevation, null, null, edgeOfRangeAtShotsEnd, edgeOfViewportAbsoluteZ);
                }
            }
        }else{
            if(blockingAreaHit != null){
                // With no ricochet area, the blocking surface is hit only when the trajectory Z
                // equals the ground elevation at the endpoint.
                if(edgeOfViewportAbsoluteZ == mqa.getElevationAbsoluteForPoint(bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY)){
                    // If no ricochet area was calculated, then hit the surface of the blocking area,
                    // but only when the calculated Z value matches the elevation at that point
                    applyHitDeformation(shooter, edgeOfRangeAtShotsEnd.getX(), edgeOfRangeAtShotsEnd.getY(), edgeOfViewportAbsoluteZ);
                    return new TrajectoryHit(new Position(bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY), null, edgeOfViewportAbsoluteZ, null, null, edgeOfRangeAtShotsEnd, edgeOfViewportAbsoluteZ);
                }
            }
        }

        // Nothing was hit, so the result carries only the path end and its Z.
        return new TrajectoryHit(null, null, edgeOfViewportAbsoluteZ, null, null, edgeOfRangeAtShotsEnd, edgeOfViewportAbsoluteZ);
    }
}
