package privabex.engine.client.map;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.AccessibleCharacter;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.DealerSpot;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Prop;
import privabex.engine.client.domain.map.PropType;
import privabex.engine.client.domain2.CityHeat;
import privabex.engine.client.domain2.DealerSpotInstance;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerSession;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.LoadedImage;
import privabex.engine.client.player.CharacterSpawn;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.RemotePlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.enemies.AlternateEnemy;
import privabex.engine.client.player.enemies.DefaultEnemy;
import privabex.engine.client.player.enemy.Enemy01;
import privabex.engine.client.player.enemy.Enemy02;
import privabex.engine.client.player.enemy.Enemy03;
import privabex.engine.client.player.enemy.Enemy04;
import privabex.engine.client.player.enemy.Enemy05;
import privabex.engine.client.sprite.PropInstance;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Holder;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.collection.CollectionUtil;

public abstract class MapInstanceAbstract {
    private CityHeat cityHeat;
    private List<MapQueryAbstract.ElevationAreaAndShape> elevationAreas;
    private MapQueryAbstract query;
    private MapMetadata metadata;
    protected MapSectorData sectorData;
    MultiplayerSession multiplayerSession;
    private boolean initialized;
    private HumanPlayer humanPlayer;
    private Rectangle bounds;

    /**
     * Statistics of a pedestrian route: the share of middle and upper class pedestrians and the
     * pedestrian frequency. The class percentages may be NaN.
     */
    public static class PedestrianRouteStats {
    	private float middleClassPercent, upperClassPercent;
    	private float pedestriansPerMinuteOneDirection;
    	
		public float getMiddleClassPercent() {
			return middleClassPercent;
		}
		public float getPedestriansPerMinuteOneDirection() {
			return pedestriansPerMinuteOneDirection;
		}
		public float getUpperClassPercent() {
			return upperClassPercent;
		}
		private PedestrianRouteStats(float middleClassPercent, float upperClassPercent, float pedestriansPerMinuteOneDirection) {
			this.middleClassPercent = middleClassPercent;
			this.upperClassPercent = upperClassPercent;
			this.pedestriansPerMinuteOneDirection = pedestriansPerMinuteOneDirection;
		}
    }

    /**
     * Creates roaming enemies for the given route, optionally placed around a dealer spot and added to a gang.
     * Subsequent enemies follow an offset route. The total enemy level is balanced against the player's
     * strength, or against the assisted strength when assisting is active.
     */
    public List<privabex.engine.client.player.Enemy> spawnRoamingEnemies(DealerSpotInstance dealerSpot, Route route, boolean police, EnemyGangInstance gang, Integer maxEnemies, boolean noAssist) {
        // Police is replaced by a regular enemy where the route has no middle or upper class share
		if(police) {
			PedestrianRouteStats stats = getPedestrianRouteStats(route.getPedestrianRouteId());
			// Only both shares zero or both NaN count; one NaN with one zero keeps the police.
			if((stats.getMiddleClassPercent() == 0.0f && stats.getUpperClassPercent() == 0.0f)
					|| (Float.isNaN(stats.getMiddleClassPercent()) && Float.isNaN(stats.getUpperClassPercent()))) {
				PrivabexEngineCore.logWarning("Police being added but no properties are upgraded (route = " + route.getPedestrianRouteId() + ", middle class percent = " + stats.getMiddleClassPercent() + ", upper class percent = "+stats.getUpperClassPercent()+"), adding regular enemy instead");
				Logger2.info("Route stats object = ["+stats+"], middle percent = "+stats.getMiddleClassPercent()+", upper percent = "+stats.getUpperClassPercent());
				police = false;
			}
		}
		
		// Police shouldn't have a dealer spot
		if(police && dealerSpot != null) {
			PrivabexEngineCore.logWarning("Police being added with home spot specified, this is not supported, ignoring spot");
			dealerSpot = null;
		}
		
		List<privabex.engine.client.player.Enemy> result = new ArrayList<>();
        int playerLevel = humanPlayer.getProfile().getLevel();
        int heat = cityHeat.getHeat();
        int maxEnemyCount;
        int minEnemyLevel;
        if(PrivabexEngineCore.getSettings().getAssistedStrength() > 0 && !noAssist) {
            // Enemy count also covers remote players assisting in the mission
            int remoteAssists = 0;
            if(MultiplayerManager.getInstance().getSession() != null) {
                for(RemotePlayerAbstract rpa : getRemotePlayers().values()) {
                    // Only RemotePlayer instances on an ASSIST mission count.
                    if(rpa instanceof RemotePlayer && ((RemotePlayer)rpa).getMission().getType().equals(MissionType.ASSIST)) {
                        remoteAssists++;
                    }
                }
            }
            // At least 4 enemies; otherwise one per crew member, one for the player and one per
            // assisting remote player. Crew 5 with one assist gives 7.
            maxEnemyCount = Math.max(4, humanPlayer.getProfile().getCrew().size() + 1 + remoteAssists);
            // Assisted strength times a random factor in [0.55, 0.85): strength 100 gives a target
            // level of 55 to 85.
            minEnemyLevel = (int) Math.round(PrivabexEngineCore.getSettings().getAssistedStrength() * (Math.random() * 0.3 - 0.15 + 0.7f));
            Logger2.info("Adding new enemy/enemies adjusted to assisted strength (" + PrivabexEngineCore.getSettings().getAssistedStrength()+"), max. enemies = "+maxEnemyCount+", enemyLevel = "+minEnemyLevel+" (player level = "+playerLevel+")");
        } else {
            maxEnemyCount = 4;
            // Adjust maximum enemy number according to player configuration
            if(!humanPlayer.hasWeapon(WeaponType.MACHINEGUN) && humanPlayer.getProfile().getCrew().size() <= 1) {
                if(heat <= 30 && humanPlayer.getProfile().getWeapons().size() <= 1) {
                    maxEnemyCount = 1;
                } else {
                    maxEnemyCount = 2;
                }
            } else if(heat <= 80) {
                maxEnemyCount = 3;
            }
            
            if(dealerSpot == null) {
            	// Lower probability of getting multiple enemies
            	double chance = Math.random();
            	if(chance < 0.25) {
            		maxEnemyCount = 1;
            	} else if(chance < 0.90) {
            		maxEnemyCount = Math.min(2, maxEnemyCount);
            	}
            }
            // Players without a shotgun face somewhat weaker enemies
            if(!humanPlayer.hasWeapon(WeaponType.SHOTGUN)) {
                // Player level 20 counts as 18 here.
                playerLevel = (int) Math.round(playerLevel*0.9);
            }
            double fiftiethLevel;
            double levelCandidate;
            if(humanPlayer.getProfile().getCrew().size() > 3) {
                fiftiethLevel = Math.round(Math.random()*playerLevel);
                levelCandidate = playerLevel*0.8;
            } else if((humanPlayer.hasWeapon(WeaponType.MACHINEGUN) && humanPlayer.getProfile().getCrew().size() > 1) || humanPlayer.getProfile().getCrew().size() > 2) {
                fiftiethLevel = Math.round(Math.random()*(0.6*playerLevel));
                levelCandidate = playerLevel*0.7;
            } else {
                fiftiethLevel = Math.round(Math.random()*(playerLevel*0.65));
                levelCandidate = playerLevel*0.35;
            }
            // Random part plus fixed part. For player level 20 and a small crew: 0 to 13 plus 7,
            // giving a strength of 7 to 20.
            int enemyStrength = (int) (fiftiethLevel + levelCandidate);
            // Small chance of a "spiked" enemy level at dealer spots for stronger players
            if(dealerSpot != null && (heat > 80 || humanPlayer.getProfile().getCrew().size() > 2 || humanPlayer.getProfile().getReputation() > GameConstants.REPUTATION_THRESHOLD) && Math.random() > 0.98) {
                // Reached with a 2% chance, and only at dealer spots for high heat, a crew over 2
                // or high reputation.
                minEnemyLevel = (int) (enemyStrength*1.5);
                Logger2.info("Adding spiked enemy level ("+enemyStrength+" => "+minEnemyLevel+")");
            } else {
                minEnemyLevel = enemyStrength;
            }
        }
        // Adjust maximum # of enemies to compensate for tendency to produce too high enemy levels
        if(maxEnemyCount >= 2 && Math.random() > 0.75) {
            // The reduction never takes the count below 1: above 3 it drops by 1 or 2, at 3 by 1
            // or 2, at 2 by 0 or 1.
            int diff = (maxEnemyCount > 3 ? (Math.random() > 0.5 ? 1 : 2) : (maxEnemyCount == 3 ? (Math.random() > 0.5 ? 1 : 2) : (Math.random() > 0.5 ? 1 : 0)));
            maxEnemyCount -= diff;
        }
        
        // For police, the enemy count and the shotgun limit come from the route
        int maxPoliceShotguns;
        if(police) {
        	Holder<Integer> maxEnemyCountHolder = new Holder<>(0);
        	Holder<Integer> maxPoliceShotgunsHolder = new Holder<>(0);
        	// For police the count computed above is discarded and replaced by the route's value.
        	applyRouteDensity(route, maxEnemyCountHolder, maxPoliceShotgunsHolder);
        	maxEnemyCount = maxEnemyCountHolder.value;
        	maxPoliceShotguns = maxPoliceShotgunsHolder.value;
        } else {
        	maxPoliceShotguns = 0;
        }
        
        // Respect max enemies requested by the caller
        maxEnemyCount = (maxEnemies != null?Math.max(maxEnemyCount, maxEnemies):maxEnemyCount);

        // One list is passed to every offsetRoute call of this invocation.
        ArrayList<String> directions = new ArrayList<String>(Arrays.asList("NORTHEAST", "SOUTHEAST", "SOUTHWEST", "NORTHWEST"));
        Set<Position> alreadyTakenDealerSpots = new HashSet<Position>();
        List<Position> availableDealerSpots = (dealerSpot == null ? null : getDealerRoutePositions(dealerSpot));
        MapQueryAbstract mapQuery = getQuery();
        
        int enemyLevel = 0;
        int policeShotgunCount = 0;
        // A do-while always yields at least one enemy, even when the target level is zero or below
        // or maxEnemies is zero.
        do {
            Route enemyRoute;
            DealerSpot spot;
            // Omit stronger weapons for weaker players
            boolean omitShotgun = heat < 30 && humanPlayer.getProfile().getWeapons().size() < 2 && Math.random() < 0.65;
            List<WeaponType> possibleWeapons = new ArrayList<>();
            // The pistol is left out only for the last slot within the count when the remaining
            // level can afford a shotgun, no shotgun is omitted and the police shotgun limit is
            // not reached.
            if(result.size() < (maxEnemyCount - 1) || (minEnemyLevel - enemyLevel) < BaseCharacter.getLevelForWeapon(WeaponType.SHOTGUN, 75) || omitShotgun || (police && policeShotgunCount >= maxPoliceShotguns)) {
                possibleWeapons.add(WeaponType.GUN);
            }
            
            // Add shotgun if accessible for enemy
            if((minEnemyLevel - enemyLevel) >= BaseCharacter.getLevelForWeapon(WeaponType.SHOTGUN, 70) && !omitShotgun && (!police || policeShotgunCount < maxPoliceShotguns) && (police || !getAccessibleEnemySprites().get(WeaponType.SHOTGUN).isEmpty())) {
            	possibleWeapons.add(WeaponType.SHOTGUN);
            }
            // Add machine gun if accessible for enemy
            if((minEnemyLevel - enemyLevel) >= BaseCharacter.getLevelForWeapon(WeaponType.MACHINEGUN, 65) && !omitShotgun && !police && (police || !getAccessibleEnemySprites().get(WeaponType.MACHINEGUN).isEmpty())) {
                possibleWeapons.add(WeaponType.MACHINEGUN);
            }
            if(possibleWeapons.isEmpty()) {
            	Logger2.warn("Pool of applicable weapons is empty when adding new enemy, falling back to pistol. enemies size = "+result.size()+", maxenemies = "+maxEnemyCount+", enemyLevel = "+minEnemyLevel+", enemiesSum = "+enemyLevel+", omitharder = "+omitShotgun+", police = "+police+", policeshotguns = "+policeShotgunCount+", maxpoliceshotguns = "+maxPoliceShotguns);
            	possibleWeapons.add(WeaponType.GUN);
            }
            // Pick random weapon from applicable weapons
			WeaponType weapon = possibleWeapons.get((int) Math.round(Math.random() * (possibleWeapons.size() - 1)));
            if(weapon.equals(WeaponType.SHOTGUN) && police) {
            	policeShotgunCount++;
            }
            // Base accuracy is 65 to 89. A machine gun lowers it by 25, so 40 to 64. A shotgun
            // lowers it by 20, or by 10 for police.
            int accuracy = ((int) (65 + Math.random() * 25)) - (weapon.equals(WeaponType.MACHINEGUN) ? 25 : (weapon.equals(WeaponType.SHOTGUN) ? (police?10:20) : 0));
            // Decide on enemy character
            String enemySprite = null;
            if(police) {
            	// The first police officer is always the default type; later ones use the
            	// alternate type unless only one police type is set.
            	if(result.size() == 0 || PrivabexEngineCore.isSinglePoliceType()) {
            		enemySprite = DefaultEnemy.SPRITE_PREFIX;
            	} else {
            		enemySprite = AlternateEnemy.SPRITE_PREFIX;
            	}
            } else {
	            // Without an accessible sprite for the weapon, one matching sprite from the sector
	            // metadata is added and an error is reported, but the enemy is still created.
	            if(getAccessibleEnemySprites().get(weapon).isEmpty()) {
	            	List<String> matches = new ArrayList<>();
	            	for(Map.Entry<String, List<WeaponType>> entry : sectorData.metadataObjects.initialEnemySpriteNamesAndDefaultWeapons.entrySet()) {
	            		if(entry.getValue().contains(weapon)) {
	            			matches.add(entry.getKey());
	            		}
	            	}
	            	// No accessible sprite for this weapon: pick a random one from the sector metadata
					getAccessibleEnemySprites().get(weapon).add(matches.get((int)Math.round(Math.random()*(matches.size()-1))));
					PrivabexEngineCoreLoader.reportError(new IllegalStateException("Not expecting to have to load asset for adding enemy to map, weapon ="+weapon));
	            }
	            enemySprite = getAccessibleEnemySprites().get(weapon).get((int) Math.round(Math.random()*(getAccessibleEnemySprites().get(weapon).size()-1)));
            }
            Logger2.info("Adding roaming enemy '"+enemySprite+"' with weapon '"+weapon+"', spot = "+dealerSpot);

            // First enemy takes the given route, subsequent ones follow with offset
            if(result.isEmpty()) {
				enemyRoute = route;
				spot = dealerSpot;
            } else {
            	// Grab a free position near the dealer spot if one was specified
            	if(dealerSpot != null) {
            		Position availableSpot = null;
	                // Shuffled so followers take random free positions. availableSpot stays null
	                // only when the dealer route has no positions.
	                List<Position> randomized = new ArrayList<>(availableDealerSpots);
					new CollectionUtil<Position>().shuffle(randomized);
	            	for(int i=0;i<randomized.size(); i++) {
	            		availableSpot = randomized.get(i);
	            		if(!alreadyTakenDealerSpots.contains(availableSpot)) {
	            			break;
	            		}
	            	}
	            	if(availableSpot == null) {
	            		PrivabexEngineCoreLoader.getInstance().reportException(new RuntimeException("Could not find spot for accompanying enemy for drug spot ["+dealerSpot.getId()+"], taken = ["+alreadyTakenDealerSpots+"]"));
	            	}
	            	// Turn the orientation to a random side
	                double orientationLeft = Math.random();
	                Orientation orientation = dealerSpot.getOrientation();
	                // Followers face 90 degrees to one side of the dealer spot, picked at random.
	                orientation = (orientationLeft > 0.5 ? orientation.rotateLeft() : orientation.rotateRight());
	            	
	                	spot = new DealerSpot(availableSpot, mapQuery.getElevationAbsoluteForPoint(availableSpot.getX(), availableSpot.getY()), orientation, false);
	                
	                // Marked as taken so later followers in this call choose another position.
	                alreadyTakenDealerSpots.add(availableSpot);
            	} else {
            		spot = null;
            	}
            	enemyRoute = offsetRoute(route, directions);
            }
			privabex.engine.client.player.Enemy newEnemy = null;
            // The sprite prefix selects the enemy class. Police types get no dealer spot; an
            // unknown prefix throws.
            if(enemySprite.startsWith("enemy02")) {
    			newEnemy = new Enemy02(spot, enemyRoute, weapon, accuracy, enemySprite, this);
    		} else if(enemySprite.startsWith("enemy01")) {
    			newEnemy = new Enemy01(spot, enemyRoute, weapon, accuracy, enemySprite, this);
    		} else if(enemySprite.startsWith("enemy03")) {
    			newEnemy = new Enemy03(spot, enemyRoute, weapon, accuracy, enemySprite, this);
    		} else if(enemySprite.startsWith("enemy04")) {
    			newEnemy = new Enemy04(spot, enemyRoute, weapon, accuracy, enemySprite, this);
    		} else if(enemySprite.startsWith("enemy05")) {
    			newEnemy = new Enemy05(spot, enemyRoute, weapon, accuracy, enemySprite, this);
            } else if(enemySprite.startsWith(DefaultEnemy.SPRITE_PREFIX)) {
        		newEnemy = new DefaultEnemy(null, enemyRoute, weapon, accuracy, enemySprite, this);
        	} else if(enemySprite.startsWith(AlternateEnemy.SPRITE_PREFIX)) {
        		newEnemy = new AlternateEnemy(null, enemyRoute, weapon, accuracy, enemySprite, this);
        	} else {
                throw new UnsupportedOperationException("Enemy type '" + enemySprite + "' not recognized");
            }
			result.add(newEnemy);
			// Assign gang
			if(gang != null) {
				// Only Gangster types can join a gang. Any other type throws, with the accessible
				// characters of the profile and of the map in the message.
				if(newEnemy instanceof Gangster) {
					((Gangster)newEnemy).addToGang(gang);
				} else {
					String profileAccessible = "";
					for(AccessibleCharacter character : getHumanPlayer().getProfile().getAccessibleCharacters().getAll()) {
						profileAccessible += "[weapon="+character.getWeapon().getName()+", sprite="+character.getSprite()+"]";
					}
					String mapAccessible ="";
					for(Map.Entry<WeaponType, ArrayList<String>> entry : getAccessibleEnemySprites().entrySet()) {
						for(String sprite : entry.getValue()) {
							mapAccessible += "[weapon="+entry.getKey().getName()+", sprite="+sprite+"], ";
						}
					}
					throw new IllegalStateException("Trying to add enemy with gang for wrong enemy type ["+newEnemy.getClass().getName()+"], sprite = "+enemySprite+", police flag = ["+police+"], object = ["+newEnemy+"]"
							+ ", accessible character in profile = ["+profileAccessible+"], accessible enemy types in map instance = ["+mapAccessible+"]");
				}
			}

            enemyLevel += newEnemy.getDTO().getLevel();
            // Above 120% of the target, every accuracy is divided by the overshoot ratio, plus 5,
            // capped at 100, and the sum is recomputed. For target 50 and sum 70 the ratio is 1.4,
            // so accuracy 80 becomes 62.
            if(enemyLevel > minEnemyLevel * 1.2) {
            	Logger2.info("Generated enemies level ("+enemyLevel+") is higher than target enemy level ("+minEnemyLevel+"), adjusting accuracies");
            	float difference = (float)enemyLevel / (float)minEnemyLevel;
            	enemyLevel = 0;
            	for(privabex.engine.client.player.Enemy enemy : result) {
            		enemy.getDTO().setAccuracy(Math.min(100, (int)(enemy.getAccuracyPercent() / difference) + 5));
            		enemyLevel += enemy.getDTO().getLevel();
            	}
            	Logger2.info("Adjusted enemies level = "+enemyLevel);
            }
            // Generate enemies until the target strength or the maximum count is reached
        } while(!(enemyLevel >= minEnemyLevel || result.size() >= maxEnemyCount) && (maxEnemies == null || result.size() < maxEnemies));
        // If the enemy level is below the target, raise the accuracies of the enemies
        if(enemyLevel < minEnemyLevel) {
        	Logger2.info("Generated enemies level ("+enemyLevel+") is lower than target enemy level ("+minEnemyLevel+"), adjusting accuracies");
        	// The ratio is below 1 here, so dividing raises accuracy, capped at 100. For sum 40
        	// and target 50 the ratio is 0.8, so accuracy 60 becomes 75.
        	float difference = (float)enemyLevel / (float)minEnemyLevel;
        	enemyLevel = 0;
        	for(privabex.engine.client.player.Enemy enemy : result) {
        		enemy.getDTO().setAccuracy(Math.min(100, (int)(enemy.getAccuracyPercent() / difference)));
        		enemyLevel += enemy.getDTO().getLevel();
        	}
        	Logger2.info("Adjusted enemies level = "+enemyLevel);
        }
		// Several enemies share one group
		if(result.size() > 1) {
	        CharacterSpawn group = new CharacterSpawn();
			for(privabex.engine.client.player.Enemy enemy : result) {
				enemy.setGroup(group);
			}
			Logger2.info("Adding "+result.size()+" member group of roaming enemies");
		}
		return result;
    }

    public void addSaleSignProp(PropertyInstance property) {
        if(property.getMetadata().saleSign == null) {
            throw new IllegalArgumentException("Property metadata does not have a sales sign position ["+property+"]");
        }
        Logger2.info("Adding sale sign prop to property ["+property+"] at position ["+property.getMetadata().saleSign+"]");
        // The sale sign position is relative to the property's position.
        int x = property.getPosition().getX() + property.getMetadata().saleSign.getX();
        int y = property.getPosition().getY() + property.getMetadata().saleSign.getY();
        // The prop keeps the property's elevation offset.
        int level = property.getY() - property.getYWithElevation();
        final PropType type = PropType.PROPERTY_SALESIGN;
        // Create a prop that's centered at the sale sign location
        int propX = x - type.getFootprint().getX() - type.getFootprint().getWidth()/2;
        int propY = y - type.getFootprint().getY() - type.getFootprint().getHeight()/2;
        Prop prop = new Prop(type, propX, propY, level);
        final PropInstance sign = new PropInstance(prop);
        // The sign is attached and added to the map first; it is registered only in the callback
        // that runs after the area update.
        property.setPropInstance(sign);
        addProp(sign);
        updateArea(sign.getBounds(), new VoidCallback() {
			@Override
			public void perform() {
				PrivabexEngineCoreLoader.getInstance().registerProp(sign);
				
			}
		}, null, sign, null, null, null);
    }

    public Pedestrian createPedestrianOnFoot(Route route, Route secondRoute, HumanPlayer player, float speed) {
        return createPedestrian(route, secondRoute, null, player, speed);
    }
    
    void setSectorData(MapSectorData sectorData) {
    	this.sectorData = sectorData;
    }

    /**
     * Loads the damage effect of the area asynchronously; does nothing if the area has no effect.
     */
    public void loadDamageEffect(final MapArea.DamagableArea area, WeaponType weapon, final CallbackParam<Sprite> callback) {
		final String effectFilename;
		// A shotgun uses its own effect file only when the area sets one; otherwise the general
		// file is used.
		if(weapon.equals(WeaponType.SHOTGUN) && !StringUtil.isEmpty(area.getEffectShotgunFilename())) {
			effectFilename = area.getEffectShotgunFilename();
		} else {
			effectFilename = area.getEffectFilename();
		}
    	// With no effect file the callback is never called.
    	if(!StringUtil.isEmpty(effectFilename))
    	{
	        PrivabexEngineCore.getPlatform().getImageManager().onReady(effectFilename, new ImageManager.ImageCallback() {
	            @Override
	            public void perform(LoadedImage img) {
	            	// Without a frame width, the frame's width/height ratio is taken from the filename
	            	float widthHeightRatio = 1.0f;
	        		if(effectFilename.indexOf("ricochet_") >= 0) {
	        			widthHeightRatio = 0.5f;
	        		}	else if(effectFilename.indexOf("glassbreaking") >= 0 || effectFilename.indexOf("shatter") >= 0) {
	        			widthHeightRatio = 0.75f;
	        		}
	        		// An explicit frame width from the area takes precedence over the ratio taken
	        		// from the filename.
	        		callback.perform(area.getEffectFrameWidth() > 0 ? new Sprite(img, area.getEffectFrameWidth()) : new Sprite(img, widthHeightRatio));
	            }
	        });
        }
	}

}
