package privabex.engine.client.map;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.Route.WayPoint;
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.StoryEvent;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapArea.DamagableArea;
import privabex.engine.client.domain.map.MapArea.DamagableAreaCustomDeformation;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.domain2.EnemyGangInstance.EnemyGangRelationshipAction;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.platform.Timer.TimerRunnable;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.CharacterSpawn;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.resource.SoundPlayer;
import privabex.engine.client.resource.WeaponSprites;
import privabex.engine.client.sprite.CoverAreaInstance;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.damage.Deformation;
import privabex.engine.client.sprite.damage.Deformation.DeformationCustom;
import privabex.engine.client.sprite.damage.Effect;
import privabex.engine.client.sprite.damage.Effect.EffectOnCoverArea;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Logger2;

public abstract class MapInstanceAbstract {
    @Deprecated
    private boolean legacyFlag;
    private MapQueryAbstract mapQuery;
    private boolean active;
    private Map<Long, RemotePlayerAbstract> remotePlayers = Collections.unmodifiableMap(new HashMap<Long, RemotePlayerAbstract>());
    private Map<EnemyGangInstance, Map<EnemyGangRelationshipAction, Long>> gangRelationships = new HashMap<EnemyGangInstance, Map<EnemyGangRelationshipAction, Long>>();
    private MapMetadata metadata;
    protected MapSectorData sectorData;
    private HumanPlayer humanPlayer;

    private interface MapHitCallback {
        public void perform(DeformationGraphic deformationGraphic, Sprite effect, int deformationX, int deformationY, int deformationWidth, int deformationHeight, String effectAlignment, String customDeformationAlignment, DamagableArea area, String soundFile, int imageAreaX, int imageAreaY, int imageAreaWidth, int imageAreaHeight);
    }

    /**
     * Consolidates every damagable area at the hit point into one area, loads its deformation
     * graphic and damage effect asynchronously, and then places them. Nothing happens when no area
     * is found at the point.
     */
    private void applyHitDeformation(final AbstractPlayer player, final int xFinal, final int yFinal, final int yElevationIncludingMuzzleHeight) {
        final MapQueryAbstract query = getQuery();
        List<DamagableArea> possibleAreas = query.getDamagableAreaPreferCustomDamage(xFinal, yFinal);

        if (!possibleAreas.isEmpty()) {
            // Runs after the asynchronous loads and places the deformation, effect and sound.
            // Either graphic may be null.
            final MapHitCallback callback = new MapHitCallback() {
                public void perform(DeformationGraphic deformationGraphic, Sprite effect,
                        int deformationX, int deformationY, int deformationWidth, int deformationHeight,
                        String effectAlignment, String customDeformationAlignment, final DamagableArea areaConsolidatedFinal,
                        String soundFile, int imageAreaX, int imageAreaY, int imageAreaWidth, int imageAreaHeight) {

                    int effectX = xFinal;
                    int effectY = yFinal;
                    boolean coverArea = false;
                    
                    if (customDeformationAlignment != null) {
                        try {
                            if ((deformationGraphic != null && deformationGraphic.hasImage())) {
                                Logger2.log("Applying custom deformation [" + deformationGraphic + "]");
                                // Without an explicit image area, align the graphic within the hit area
                                if (imageAreaX <= 0) {
                                    // North bottom-aligns the graphic in the hit area. With
                                    // deformationY 100, height 40 and a graphic 16 high,
                                    // imageAreaY becomes 124. West right-aligns it, and every
                                    // other alignment uses the top-left corner.
                                    if ("north".equals(customDeformationAlignment)) {
                                        imageAreaY = deformationY + deformationHeight - deformationGraphic.getHeight();
                                        imageAreaX = deformationX;
                                    } else {
                                        if ("west".equals(customDeformationAlignment)) {
                                            imageAreaX = deformationX + deformationWidth - deformationGraphic.getWidth();
                                        } else {
                                            imageAreaX = deformationX;
                                        }
                                        imageAreaY = deformationY;
                                    }
                                }
                                // Custom deformations take the map elevation at their top-left
                                // corner. Random deformations use the muzzle-height elevation
                                // instead.
                                int yAbsolute = getQuery().getElevationAbsoluteForPoint(imageAreaX, imageAreaY);
                                Deformation customDeformation = new DeformationCustom(deformationGraphic, imageAreaX,
                                        imageAreaY, yAbsolute);

                                List<CoverAreaInstance> coverAreas = query.getCoverAreas(new Rectangle(imageAreaX,
                                        imageAreaY, deformationGraphic.getWidth(), deformationGraphic.getHeight()),
                                        false);

                                // Only the first cover area found is checked, and a shadow cover
                                // area does not count. This path never sets coverArea, so the
                                // effect stays a plain Effect.
                                if (!coverAreas.isEmpty() && !coverAreas.get(0).getCoverArea().isShadow()) {
                                    customDeformation.setOnCoverArea(true);
                                }

                                PrivabexEngineCore.getInstance().addDeformation(customDeformation);

                                // Built from the same shape x, y, width and height that are passed
                                // in, so it lines up with the bounding-box lookup before loading.
                                // Later hits on this area then get only an effect and a sound.
                                sectorData.customDamageAreasAlreadyHit.add(new Rectangle(deformationX,
                                        deformationY, deformationWidth, deformationHeight));
                            }

                            // The effect starts at the centre of the graphic, or of the image area
                            // when there is no graphic. North and west then pin it to the bottom
                            // or right edge of the hit area.
                            if (effect != null) {
                                effectX = deformationX
                                        + (deformationGraphic != null ? (deformationGraphic.getWidth() / 2) : (imageAreaWidth / 2));
                                effectY = deformationY
                                        + (deformationGraphic != null ? (deformationGraphic.getHeight() / 2) : (imageAreaHeight / 2));

                                if ("north".equals(customDeformationAlignment)) {
                                    effectY = deformationY + deformationHeight - effect.getFrameHeight();
                                } else if ("west".equals(customDeformationAlignment)) {
                                    effectX = deformationX + deformationWidth - effect.getFrameWidth();
                                }
                            }
                        } catch (IllegalStateException e) {
                            throw new RuntimeException("Error adding custom deformation, deformation graphic = " + deformationGraphic,
                                    e);
                        }
                    } else if (deformationGraphic != null) {
                        // Centred on the hit and clamped at 0. With xFinal 50 and a graphic 20
                        // wide, the graphic starts at 40.
                        int easyTopX = Math.max(0, xFinal - (deformationGraphic.getWidth() / 2));
                        int easyTopY = Math.max(0, yFinal - (deformationGraphic.getHeight() / 2));

                        // The offsets jitter the centred position: x moves by random * 20 - 10, so
                        // from -10 up to under +10, and y by random * 30 - 15, so from -15 up to
                        // under +15.
                        int minXOffset = 20;
                        int maxXOffset = 10;
                        int minYOffset = 30;
                        int maxYOffset = 15;

                        // Try random nearby positions until the whole graphic fits on a damagable area
                        for (int i = 0 ; i < 30 ; i++) {
                            int nextTopX = (int) (easyTopX + ((Math.random() * minXOffset) - maxXOffset));
                            int nextTopY = (int) (easyTopY + ((Math.random() * minYOffset) - maxYOffset));

                            // Only the top-left and bottom-right corners are tested. Each must lie
                            // in the hit area's shape or at a damagable area found for the same
                            // deformation filename.
                            boolean topLeftPointWithinDamagableArea = areaConsolidatedFinal.getShape().contains(nextTopX, nextTopY) ||
                                    getDamagableAreaAt(nextTopX, nextTopY, areaConsolidatedFinal.getDeformationFilename()) != null
                                    ;
                            boolean bottomRightPointWithinDamagableArea = areaConsolidatedFinal.getShape().contains(nextTopX
                                    + deformationGraphic.getWidth(), nextTopY + deformationGraphic.getHeight()) ||
                                    getDamagableAreaAt(nextTopX + deformationGraphic.getWidth(), nextTopY + deformationGraphic.getHeight(), areaConsolidatedFinal.getDeformationFilename()) != null
                                    ;
                            if (topLeftPointWithinDamagableArea && bottomRightPointWithinDamagableArea) {
                                easyTopX = nextTopX;
                                easyTopY = nextTopY;
                                break;
                            }
                        }

                        // Re-tested because the loop can run all 30 tries without a fit and leave
                        // the centred position. If that position fails too, no deformation is
                        // added, but the sound and the effect still play.
                        boolean topLeftPointWithinDamagableArea = areaConsolidatedFinal.getShape().contains(easyTopX, easyTopY) ||
                                getDamagableAreaAt(easyTopX, easyTopY, areaConsolidatedFinal.getDeformationFilename()) != null
                                ;
                        boolean bottomRightPointWithinDamagableArea = areaConsolidatedFinal.getShape().contains(easyTopX
                                + deformationGraphic.getWidth(), easyTopY + deformationGraphic.getHeight()) ||
                                getDamagableAreaAt(easyTopX + deformationGraphic.getWidth(), easyTopY + deformationGraphic.getHeight(), areaConsolidatedFinal.getDeformationFilename()) != null
                                ;

                        if (topLeftPointWithinDamagableArea && bottomRightPointWithinDamagableArea) {
                            Deformation deformation = new Deformation(deformationGraphic, easyTopX, easyTopY,
                                    yElevationIncludingMuzzleHeight);

                            List<CoverAreaInstance> coverAreas = query.getCoverAreas(new Rectangle(easyTopX, easyTopY,
                                    deformationGraphic.getWidth(), deformationGraphic.getHeight()),
                                    true);

                            // Any cover area counts here. It also switches the effect below to an
                            // EffectOnCoverArea with a null elevation.
                            if (!coverAreas.isEmpty()) {
                                deformation.setOnCoverArea(true);
                                coverArea = true;
                            }

                            PrivabexEngineCore.getInstance().addDeformation(deformation);
                        }
                    }

                    // The sound is delayed by a random 100 up to under 250 ms.
                    if (soundFile != null) {
                        TimerRunnable runnable = new TimerRunnable() {
                            public void run(Timer timer) {
                                SoundPlayer.play(soundFile);
                            }
                        };
                        PrivabexEngineCore.getPlatform().createTimer(runnable).schedule(
                                (int) (100 + (Math.random() * 150)));
                    }

                    // East places the frame right of the point and vertically centred. West places
                    // it to the left, and north places it above and to the left. Any other value
                    // centres the frame. Every position is clamped at 0; for example, effectX 100
                    // with a 40-wide frame becomes 80 when centred.
                    if (effect != null) {
                        if ("east".equals(effectAlignment)) {
                            effectY = Math.max(0, effectY - (effect.getFrameHeight() / 2));
                        } else if ("west".equals(effectAlignment)) {
                            effectX = Math.max(0, effectX - effect.getFrameWidth());
                            effectY = Math.max(0, effectY - (effect.getFrameHeight() / 2));
                        } else if ("north".equals(effectAlignment)) {
                            effectX = Math.max(0, effectX - effect.getFrameWidth());
                            effectY = Math.max(0, effectY - effect.getFrameHeight());
                        } else {
                            effectX = Math.max(0, effectX - (effect.getFrameWidth() / 2));
                            effectY = Math.max(0, effectY - (effect.getFrameHeight() / 2));
                        }

                        Effect tempEffect = coverArea ? new EffectOnCoverArea(new SpriteInstance(effect),
                                effectX, effectY, null) : new Effect(new SpriteInstance(effect),
                                effectX, effectY, yElevationIncludingMuzzleHeight);
                        PrivabexEngineCore.getInstance().addAnimatedDrawable(tempEffect);
                    }
                }
            };

            DamagableArea areaConsolidated = null;
            DamagableArea anyDeformationFile = null;
            DamagableArea lastDeformationFile = null;
            DamagableArea shotgunDeformationFile = null;
            String customDeformationAlignment = null;
            if (possibleAreas.size() == 1) {
                // A blocked single area leaves areaConsolidated null, so the hit produces no
                // deformation, effect or sound.
                if (!isDeformationBlocked(xFinal, yFinal, possibleAreas.get(0))) {
                    areaConsolidated = possibleAreas.get(0).duplicate(0, 0, possibleAreas.get(0).getElevation());

                    if (areaConsolidated.getDeformationFilename() != null) {
                        anyDeformationFile = areaConsolidated;
                        lastDeformationFile = anyDeformationFile;
                        // With a single area, the shotgun deformation is used only when the area
                        // also has a normal deformation file.
                        if (player.getWeaponSprites().equals(WeaponSprites.SHOTGUN)
                                && areaConsolidated.getDeformationShotgunFilename() != null) {
                            shotgunDeformationFile = anyDeformationFile;
                        }
                    }

                    // With a single area, a shotgun effect replaces the normal effect filename.
                    if (player.getWeaponSprites().equals(WeaponSprites.SHOTGUN)
                            && areaConsolidated.getEffectShotgunFilename() != null) {
                        areaConsolidated.setEffectFilename(areaConsolidated.getEffectShotgunFilename());
                    }
                }
            } else {
                MapArea smallestArea = null;
                String smallestAreaEffectFile = null;
                String smallestAreaSoundFile = null;
                String shotgunEffectFile = null;
                // The strict > keeps the first area on a tie in size. The anyDeformationFile is
                // the first area with a deformation file, lastDeformationFile is the last one, and
                // the shotgun fields take the last area that has them.
                for (DamagableArea damagableArea : possibleAreas) {
                    if (smallestArea == null
                            || (smallestArea.getShapeWidth() * smallestArea.getShapeHeight()) 
                            > (damagableArea.getShapeWidth() * damagableArea.getShapeHeight())) {
                        // The smallest overlapping area supplies effect and sound
                        smallestArea = damagableArea;
                        smallestAreaEffectFile = damagableArea.getEffectFilename();
                        smallestAreaSoundFile = damagableArea.getSoundFilename();
                    }
                    if (damagableArea.getEffectShotgunFilename() != null 
                            && player.getWeaponSprites().equals(WeaponSprites.SHOTGUN)) {
                        shotgunEffectFile = damagableArea.getEffectShotgunFilename();
                    }
                    if (damagableArea.getDeformationFilename() != null) {
                        if (anyDeformationFile == null) {
                            anyDeformationFile = damagableArea;
                        }
                        lastDeformationFile = damagableArea;
                    }
                    if (damagableArea.getDeformationShotgunFilename() != null) {
                        shotgunDeformationFile = damagableArea;
                    }
                }

                // The base is the first area with a deformation file, or the first possible area
                // when none has one. Its effect and sound are then replaced by the smallest area's
                // values, even when those are null.
                areaConsolidated = anyDeformationFile != null ? 
                        anyDeformationFile.duplicate(0, 0, anyDeformationFile.getElevation()) : possibleAreas.get(0)
                                .duplicate(0, 0, possibleAreas.get(0).getElevation());
                areaConsolidated.setEffectFilename(smallestAreaEffectFile);
                areaConsolidated.setSoundFilename(smallestAreaSoundFile);
                areaConsolidated.setSoundFilename(areaConsolidated.getSoundFilename() != null ? areaConsolidated.getSoundFilename()
                        : smallestAreaSoundFile);
                // The sound plays with roughly the occurrence percent as its chance. At 30, random
                // * 100 exceeds 30 about 70% of the time and the sound is dropped. A percent of 0
                // or less always keeps the sound.
                if (areaConsolidated.getSoundFilename() != null && areaConsolidated.getSoundOccurancePercent() > 0
                        && Math.random() * 100 > areaConsolidated.getSoundOccurancePercent()) {
                    areaConsolidated.setSoundFilename(null);
                }
                if (areaConsolidated.getDeformationFilename() != null) {
                    lastDeformationFile = areaConsolidated;
                }
                if (player.getWeaponSprites().equals(WeaponSprites.SHOTGUN)
                        && areaConsolidated.getDeformationShotgunFilename() != null && shotgunDeformationFile == null) {
                    shotgunDeformationFile = areaConsolidated;
                }

                areaConsolidated.setEffectFilename(areaConsolidated.getEffectFilename() != null ? areaConsolidated.getEffectFilename()
                        : smallestAreaEffectFile);
                if (player.getWeaponSprites().equals(WeaponSprites.SHOTGUN) && shotgunEffectFile != null) {
                    areaConsolidated.setEffectShotgunFilename(shotgunEffectFile);
                }
            }

            if (areaConsolidated != null) {
                final String effectAlignment = areaConsolidated.getEffectAlignment();

                // Only custom-deformation areas supply an alignment. A null alignment sends the
                // callback to the random-placement branch.
                customDeformationAlignment = areaConsolidated instanceof DamagableAreaCustomDeformation ?
                        ((DamagableAreaCustomDeformation) areaConsolidated).getAlignment() : customDeformationAlignment;

                // All four values are 0 when the area has no deformation image area.
                int imageAreaX = areaConsolidated instanceof DamagableAreaCustomDeformation
                        && ((DamagableAreaCustomDeformation) areaConsolidated).getDeformationImageArea() != null ?
                        ((DamagableAreaCustomDeformation) areaConsolidated).getDeformationImageArea().getShapeX() : 0;
                int imageAreaY = areaConsolidated instanceof DamagableAreaCustomDeformation
                        && ((DamagableAreaCustomDeformation) areaConsolidated).getDeformationImageArea() != null ?
                        ((DamagableAreaCustomDeformation) areaConsolidated).getDeformationImageArea().getShapeY() : 0;
                int imageAreaWidth = areaConsolidated instanceof DamagableAreaCustomDeformation
                        && ((DamagableAreaCustomDeformation) areaConsolidated).getDeformationImageArea() != null ?
                        ((DamagableAreaCustomDeformation) areaConsolidated).getDeformationImageArea().getShapeWidth() : 0;
                int imageAreaHeight = areaConsolidated instanceof DamagableAreaCustomDeformation
                        && ((DamagableAreaCustomDeformation) areaConsolidated).getDeformationImageArea() != null ?
                        ((DamagableAreaCustomDeformation) areaConsolidated).getDeformationImageArea().getShapeHeight() : 0;

                final DamagableArea areaConsolidatedFinal = areaConsolidated;
                final DamagableArea anyDeformationFileFinal = anyDeformationFile;
                final String customDeformationAlignmentFinal = customDeformationAlignment;
                final int newCustomDeformationImageAreaX = imageAreaX;
                final int newCustomDeformationImageAreaY = imageAreaY;
                final int newCustomDeformationImageAreaWidth = imageAreaWidth;
                final int newCustomDeformationImageAreaHeight = imageAreaHeight;

                // A deformation is loaded only if some area supplied a deformation file and this
                // area's bounding box has not already been hit. Otherwise the effect and sound are
                // loaded with no graphic, so neither placement branch in the callback runs.
                if ((lastDeformationFile != null || shotgunDeformationFile != null)
                        && !sectorData.customDamageAreasAlreadyHit.contains(areaConsolidated.getShape().getBoundingBox())) {
                    // The active field makes this report log at most once per instance.
                    if (PrivabexEngineCore.shouldShowTutorial()
                            && !PrivabexEngineCoreLoader.getInstance().getTutorialArea().contains(lastDeformationFile.getShape())
                            && !active) {
                        PrivabexEngineCore.logException(new RuntimeException("adding deformation outside tutorial area ("
                                + xFinal + "/" + yFinal + "), '" + lastDeformationFile.getDeformationFilename() + "', shape = "
                                + lastDeformationFile.getShape()));
                        active = true;
                    }
                    // Once the deformation graphic is loaded, load the effect and apply both
                    CallbackParam<DeformationGraphic> deformationLoaded = new CallbackParam<DeformationGraphic>() {
                        public void perform(final DeformationGraphic deformationGraphic) {
                            loadDamageEffect(areaConsolidatedFinal, player.getWeapon(), new CallbackParam<Sprite>() {
                                public void perform(Sprite param) {
                                    callback.perform(deformationGraphic, param, areaConsolidatedFinal.getShapeX(),
                                            areaConsolidatedFinal.getShapeY(), areaConsolidatedFinal.getShapeWidth(),
                                            areaConsolidatedFinal.getShapeHeight(), effectAlignment,
                                            customDeformationAlignmentFinal, anyDeformationFileFinal,
                                            areaConsolidatedFinal.getSoundFilename(), newCustomDeformationImageAreaX,
                                            newCustomDeformationImageAreaY, newCustomDeformationImageAreaWidth,
                                            newCustomDeformationImageAreaHeight);
                                }
                            });
                        }
                    };
                    // A shotgun deformation takes precedence over the normal one only when the
                    // player holds the shotgun.
                    if (player.getWeaponSprites().equals(WeaponSprites.SHOTGUN) && shotgunDeformationFile != null) {
                        applyShotgunDeformation(shotgunDeformationFile, deformationLoaded);
                    } else {
                        applyDeformation(lastDeformationFile, deformationLoaded);
                    }
                } else {
                    loadDamageEffect(areaConsolidated, player.getWeapon(), new CallbackParam<Sprite>() {
                        public void perform(Sprite param) {
                            callback.perform(null, param, areaConsolidatedFinal.getShapeX(), areaConsolidatedFinal.getShapeY(),
                                    areaConsolidatedFinal.getShapeWidth(), areaConsolidatedFinal.getShapeHeight(), effectAlignment,
                                    customDeformationAlignmentFinal, anyDeformationFileFinal, areaConsolidatedFinal.getSoundFilename(),
                                    newCustomDeformationImageAreaX, newCustomDeformationImageAreaY, newCustomDeformationImageAreaWidth,
                                    newCustomDeformationImageAreaHeight);
                        }
                    });
                }
            }
        }
    }

    /**
     * A null enemy set is replaced by an empty one, and null spawns are allowed. Every Enemy
     * player from the spawns is added through its DTO, and other players are ignored.
     */
    public static MapRestriction createMapRestriction(long id, int status, Shape shape,
            Set<Enemy> enemies, CharacterSpawn[] characterSpawns, List<StoryEvent> storyEvents) {
        MapRestriction mapRestriction = new MapRestriction(id, status, shape,
                enemies == null ? new HashSet<Enemy>() : enemies, storyEvents);
        for (int i = 0 ; characterSpawns != null && i < characterSpawns.length ; i++) {
            for (AbstractPlayer candidate : characterSpawns[i].getPlayers()) {
                if (candidate instanceof privabex.engine.client.player.Enemy) {
                    mapRestriction.getEnemies().add(((privabex.engine.client.player.Enemy) candidate).getDTO());
                }
            }
        }
        return mapRestriction;
    }

    public static class OffsetRoute extends Route {
        private static final long serialVersionUID = 1L;

        public OffsetRoute(List<WayPoint> waypoints) {
            super(waypoints);
        }

        @Deprecated
        OffsetRoute() { }
    }

    private Route offsetRoute(Route route, List<String> directionCandidates) {
        // Math.round makes the first and last candidates half as likely as the others. With three
        // candidates, random * 2 rounds to 0, 1 and 2 about 25%, 50% and 25% of the time. The list
        // must not be empty.
        int index = (int) Math.round(Math.random() * (directionCandidates.size() - 1));
        String randomDirection = directionCandidates.get(index);
        // The chosen direction is removed from the caller's list, so repeated calls try other
        // directions. The last remaining direction is kept and reused, which means the list must
        // be modifiable while it holds more than one entry.
        if (directionCandidates.size() > 1) {
            directionCandidates.remove(index);
        }
        // The offset is 25 to 34 pixels on each moved axis, so diagonal directions shift about 1.4
        // times farther.
        int offset = (int) (Math.random() * 10 + 25);

        // Unrecognized directions keep a south-east offset
        int adjustmentX = offset;
        int adjustmentY = offset;

        if (randomDirection.equals("NORTH")) {
            adjustmentX = offset * 0;
            adjustmentY = offset * -1;
        } else if (randomDirection.equals("NORTHEAST")) {
            adjustmentX = offset;
            adjustmentY = offset * -1;
        } else if (randomDirection.equals("EAST")) {
            adjustmentX = offset;
            adjustmentY = offset * 0;
        } else if (randomDirection.equals("SOUTHEAST")) {
            adjustmentX = offset;
            adjustmentY = offset;
        } else if (randomDirection.equals("SOUTH")) {
            adjustmentX = offset * 0;
            adjustmentY = offset;
        } else if (randomDirection.equals("SOUTHWEST")) {
            adjustmentX = offset * -1;
            adjustmentY = offset;
        } else if (randomDirection.equals("WEST")) {
            adjustmentX = offset * -1;
            adjustmentY = offset * 0;
        } else if (randomDirection.equals("NORTHWEST")) {
            adjustmentX = offset * -1;
            adjustmentY = offset * -1;
        }

        List<WayPoint> offsetWaypoints = new ArrayList<WayPoint>();
        MapQueryAbstract query = createQuery(this);
        for (WayPoint wayPoint : route.getWaypoints()) {
            int newX = wayPoint.getX() + adjustmentX;
            int newY = wayPoint.getY() + adjustmentY;

            Rectangle playerRectangle = HumanPlayer.BOUNDING_RECTANGLE;

            // A shifted waypoint that puts the player's bounding rectangle out of bounds is moved
            // to a nearby position. If none is found, the unshifted waypoint is used.
            if (query.isInOutOfBoundsArea(newX, newY, playerRectangle.getWidth(), playerRectangle.getHeight(), true, null, null)) {
                Position nearestPosition = AbstractPlayer.getPositionNear(PrivabexEngineCore.getInstance().getMap(),
                        new Position(newX, newY), 25, 10, 0, true, false, playerRectangle, null, 0, 0, true, false, query);
                if (nearestPosition == null) {
                    Logger2.log("Did not find a good offset position for waypoint, using unaltered waypoint");
                    newX = wayPoint.getX();
                    newY = wayPoint.getY();
                } else {
                    newX = nearestPosition.getX();
                    newY = nearestPosition.getY();
                }
            }

            offsetWaypoints.add(new WayPoint(newX, newY));
        }
        Logger2.log("Offset route to '" + randomDirection + "'");
        // The first and last waypoints are restored so the route still starts and ends where the
        // original does. The route must not be empty.
        offsetWaypoints.set(0, route.getWaypoints().get(0));
        offsetWaypoints.set(offsetWaypoints.size() - 1, route.getWaypoints().get(route.getWaypoints().size() - 1));
        Route offsetRoute = new OffsetRoute(offsetWaypoints);
        // The pedestrian route id and direction carry over to the offset route.
        offsetRoute.setPedestrianRouteId(route.getPedestrianRouteId());
        offsetRoute.setPedestrianRouteReversed(route.isPedestrianRouteReversed());
        return offsetRoute;
    }
}
